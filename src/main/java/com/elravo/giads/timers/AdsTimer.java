/*
 * Rate-limits ad placements per rolling day: each placement keeps a view count, the time its day
 * began and its last view, plus a list of waits where the entry at the current view count is the
 * minimum gap since the last view. Placements are registered first, then PlacementsRegistered
 * restores saved counters from a JSON file in the cache directory, and each Shown updates and
 * rewrites that file. A placement may name a dependency, whose qualification and timer are also
 * checked and whose count is also advanced. All times are whole seconds from the system clock.
 */
package com.elravo.giads.timers;

import android.content.Context;

import com.elravo.giads.GIAds;
import com.elravo.giservices.utils.GILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsTimer {

    // Ads core
    private GIAds ads;

    // Default intervals strategy
    private final int[] defaultIntervals = new int[] {
            0, 0, 60, 0, 420, 0, 1680, 0, 5100, 0, 13560, 0, 33540, 0, 32040
    };
    /**
     * In-house waits in seconds: the first view at once, then one, two and three hours after the
     * previous view; after four views the placement waits for its day to end.
     */
    private final int[] inhouseIntervals = new int[]{
            0, 60 * 60,
            60 * 60 * 2,
            60 * 60 * 3
    };
    /**
     * Keyed by placement id; only ids present here are written to or restored from the file.
     */
    private Map<String, PlacementTimerState> placements;

    /**
     * A counting day is 86400 seconds measured from the first view of that day, not from midnight.
     */
    private long dayLengthSeconds;
    public AdsTimer(GIAds ads) {
        this.ads = ads;
        placements = new HashMap<String, PlacementTimerState>();
        dayLengthSeconds = 60 * 60 * 24;
    }

    /**
     * Uses the default strategy, whose 15 waits allow two views back to back, then a third 60
     * seconds after the second, and so on.
     */
    public void EnsurePlacement(String id) {
        if (GetPlacement(id) != null) {
            GILogger.d("Placement already registered: " + id);
            return;
        }

        RegisterPlacement(id, AdPlacementStrategy.GAMEPLAY_SMALL, null);
    }

    public void RegisterPlacement(String id, AdPlacementStrategy strategy, int[] customIntervals) {
        // A second registration of an id is ignored, so the first strategy and intervals stay.
        if (GetPlacement(id) != null) {
            GILogger.d("Placement already registered: " + id);
            return;
        }

        // These two strategies replace whatever intervals were passed; any other strategy must
        // supply a non-null array.
        if (strategy == AdPlacementStrategy.GAMEPLAY_SMALL) {
            customIntervals = defaultIntervals;
        }

        if (strategy == AdPlacementStrategy.GI_INHOUSE) {
            customIntervals = inhouseIntervals;
        }

        GILogger.d("Registering placement: " + id + " with strategy: " + strategy);
        PlacementTimerState state = new PlacementTimerState();
        state.id = id;
        state.viewCount = 0;
        state.firstWatch = 0;
        state.lastWatch = 0;
        state.intervals = new LinkedList<PlacementInterval>();
        for (int i = 0; i < customIntervals.length; i++) {
            PlacementInterval interval = new PlacementInterval();
            interval.seconds = customIntervals[i];
            state.intervals.add(interval);
        }
        placements.put(id, state);
        state.applySettings(this, ads.GetServices().GetSettings());
    }

    public void OnSettingsUpdated() {
        // Reapplies the current settings to every registered placement, working from a snapshot
        // list of the states.
        List<PlacementTimerState> states = new ArrayList<>(placements.values());

        for (int i=0; i< states.size(); i++) {
            states.get(i).applySettings(this, ads.GetServices().GetSettings());
        }
    }

    /**
     * Must run after all placements are registered, because loading only restores counters for ids
     * already in the map.
     */
    public void PlacementsRegistered() {
        loadPlacements(ads.GetContext());
    }

    /**
     * Overwrites the file with each placement's id, view count and first and last view times;
     * intervals and dependencies are not stored, and any failure is only logged.
     */
    private void savePlacements(Context ctx) {
        try {
            JSONObject object = new JSONObject();
            JSONArray arr = new JSONArray();
            for (Map.Entry<String, PlacementTimerState> stringPlacementTimerStateEntry : placements.entrySet()) {
                JSONObject placementObject = new JSONObject();
                placementObject.put("id", stringPlacementTimerStateEntry.getValue().id);
                placementObject.put("vc", stringPlacementTimerStateEntry.getValue().viewCount);
                placementObject.put("fw", stringPlacementTimerStateEntry.getValue().firstWatch);
                placementObject.put("lw", stringPlacementTimerStateEntry.getValue().lastWatch);
                arr.put(placementObject);
            }
            object.put("placements", arr);
            GILogger.d("Saving placements: " + object.toString());
            File file = new File(ctx.getCacheDir().getAbsolutePath(), "giads_timers.txt");
            PrintWriter pw = new PrintWriter(new FileOutputStream(file, false));
            pw.println(object.toString());
            pw.close();
        } catch (Exception ex) {
            GILogger.d("Failed to save adstimers: " + ex.getMessage());
        }
    }

    /**
     * Joins all lines and parses them as one JSON object; saved ids that are not registered are
     * skipped, and a missing file or bad data is logged, keeping whatever was restored before the
     * error.
     */
    private void loadPlacements(Context ctx) {
        try {
            File file = new File(ctx.getCacheDir().getAbsolutePath(), "giads_timers.txt");
            BufferedReader br = new BufferedReader(new FileReader(file));
            String st;
            String all = "";
            while ((st = br.readLine()) != null) {
                all += st;
            }
            GILogger.d("Readed placements data: "+all);
            br.close();
            JSONObject jo = new JSONObject(all);
            JSONArray arr = jo.getJSONArray("placements");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject placementData = arr.getJSONObject(i);
                PlacementTimerState placement = GetPlacement(placementData.getString("id"));
                if (placement != null) {
                    placement.viewCount = placementData.getInt("vc");
                    placement.firstWatch = placementData.getLong("fw");
                    placement.lastWatch = placementData.getLong("lw");
                }
            }
        } catch (Exception ex) {
            GILogger.d("Failed to read cache list: " + ex.getMessage());
        }
    }

    /**
     * Moves stored times back so each placement becomes ready about 10 seconds from now. Example:
     * at view count 2 with a 60-second wait, lastWatch becomes now minus 50, leaving 10 seconds; a
     * placement past its last interval instead gets its day start set 10 seconds short of a full
     * day.
     */
    public void OnCheat() {
        for (Map.Entry<String, PlacementTimerState> stringPlacementTimerStateEntry : placements.entrySet()) {
            // Don't modify ready placements
            if (GetTimeToNext(stringPlacementTimerStateEntry.getValue().id) <= 10) {
                continue;
            }

            if (stringPlacementTimerStateEntry.getValue().viewCount >= stringPlacementTimerStateEntry.getValue().intervals.size()) {
                stringPlacementTimerStateEntry.getValue().firstWatch = GetTime() - dayLengthSeconds + 10;
            } else {
                stringPlacementTimerStateEntry.getValue().lastWatch = GetTime() - stringPlacementTimerStateEntry.getValue().intervals.get(stringPlacementTimerStateEntry.getValue().viewCount).seconds + 10;
            }
        }
    }

    public PlacementTimerState GetPlacement(String id) {
        if (placements.containsKey(id)) {
            return placements.get(id);
        }
        return null;
    }

    /**
     * Unix time in whole seconds, the unit of every stored timestamp.
     */
    public long GetTime() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public void Shown(String id) {

        PlacementTimerState placement = GetPlacement(id);
        if (placement == null) {
            GILogger.d("Unknown placement: " + id);
            return;
        }

        // Reset the day
        if (GetTime() - placement.firstWatch >= dayLengthSeconds) {
            // With firstWatch at 0, as after registration or a reset in GetTimeToNext, this always
            // starts a new day at the current view.
            placement.firstWatch = GetTime();
            placement.viewCount = 0;
        }

        placement.lastWatch = GetTime();
        placement.viewCount += 1;

        // A view of a dependent placement also counts as a view of its dependency; the file is
        // saved once, at the end of the chain.
        if (placement.dependency != null && placement.dependency.isEmpty() == false) {
            Shown(placement.dependency);
        } else {
            GILogger.d("Saving placements");
            savePlacements(ads.GetContext());
        }
    }

    /**
     * Both the qualification chain and the timer, including any dependency's wait, must allow a
     * view.
     */
    public boolean CanShow(String id) {
        if (Qualify(id) == false) {
            return false;
        }
        return GetTimeToNext(id) <= 0;
    }

    /**
     * An unknown id, or any failing placement along the dependency chain, makes this return false.
     */
    public boolean Qualify(String id) {
        PlacementTimerState placement = GetPlacement(id);
        if (placement != null) {
            if (placement.dependency != null && placement.dependency.isEmpty() == false) {
                if (Qualify(placement.dependency) == false) {
                    return false;
                }
            }
            return placement.qualify(ads.GetUser());
        }

        return false;
    }

    public int GetTodayAmount(String id) {
        PlacementTimerState placement = GetPlacement(id);
        if (placement != null) {
            return placement.viewCount;
        }

        return 0;
    }

    /**
     * Returns seconds until the next view is allowed, 0 or less meaning ready, and 0 for unknown
     * ids; the result is never below the dependency's own wait. Example: default intervals at view
     * count 2, last view 20 seconds ago, gives 60 - 20 = 40.
     */
    public long GetTimeToNext(String id) {
        PlacementTimerState placement = GetPlacement(id);
        if (placement != null) {
            long minTime = 0;
            if (placement.dependency != null && placement.dependency.isEmpty() == false) {
                minTime = GetTimeToNext(placement.dependency);
            }
            long timeSinceFirstWatch = GetTime() - placement.firstWatch;
            // An expired day is cleared here as a side effect of the query, so a later Shown
            // starts a fresh day.
            if (timeSinceFirstWatch >= dayLengthSeconds) {
                placement.viewCount = 0;
                placement.lastWatch = 0;
                placement.firstWatch = 0;
            }

            // All waits are used up, so the placement waits for the day begun at firstWatch to
            // end.
            if (placement.viewCount >= placement.intervals.size()) {
                return Math.max(dayLengthSeconds - timeSinceFirstWatch, minTime);
            }

            long timeFromLastShown = GetTime() - placement.lastWatch;
            long interval = placement.intervals.get(placement.viewCount).seconds;
            if (timeFromLastShown >= interval) {
                // Ready as far as this placement goes, though a dependency's remaining wait still
                // applies.
                return minTime;
            }

            return Math.max(interval - timeFromLastShown, minTime);
        }

        return 0;
    }
}
