package com.garsanex.android.xgen;

import com.elravo.giservices.GIServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchStartsEngineAndServices() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        assertTrue(LaunchedApp.engineSaid("XGenEngineStarter.nativeOnResume()"));
        assertNotNull(GIServices.GetInstance());
        assertTrue(LaunchedApp.waitFor(() -> LaunchedApp.backend.requests().size() > 0));
    }

    @Test
    public void secondLaunchWorks() throws Exception {
        LaunchedApp.launch();
        assertTrue(LaunchedApp.engineSaid("XGenEngineStarter.nativeOnStart()"));
    }
}
