/*
 * The start command's host: Robolectric stands in for the device. It starts the services backend
 * stand-in on 127.0.0.1, points GIServices at it, then takes XGenMainActivity through create,
 * start, resume, pause, stop and destroy, printing the app's log lines and the engine stand-in's
 * lines to the console. Run it with: mvn -q test -Dtest=AppHost
 */
package standin;

import android.os.Looper;
import android.util.Log;

import com.elravo.giservices.GIServices;
import com.garsanex.android.xgen.XGenMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ServicesBackend backend = new ServicesBackend();
        GIServices.SetServer(backend.start());
        ActivityController<XGenMainActivity> app = Robolectric.buildActivity(XGenMainActivity.class);
        app.create().start().resume().visible().windowFocusChanged(true);
        // Lets the services' first requests reach the backend and their answers come back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.pause().stop().destroy();
        Log.d("AppHost", "backend requests: " + backend.requests());
        backend.stop();
    }
}
