// Stand-in for OpenFeint (a game's server and its UI, not rebuilt): remembers that it was
// initialised, and from which context, and keeps each leaderboard's best score.
package com.openfeint.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OpenFeint {
    private static Context sContext;
    private static final Map<String, Long> sBest = new HashMap<String, Long>();

    public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /** Records score on the leaderboard and tells whether it beat the best so far. */
    public static synchronized boolean record(String leaderboardId, long score) {
        Long best = sBest.get(leaderboardId);
        if (best != null && score <= best) {
            return false;
        }
        sBest.put(leaderboardId, score);
        return true;
    }
}
