// Stand-in for OpenFeint's Score (a game's server, not rebuilt): submits to the leaderboards that
// the OpenFeint stand-in keeps.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {

    public static abstract class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }

    private final long mScore;

    public Score(long score) {
        mScore = score;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        if (OpenFeint.getContext() == null) {
            cb.onFailure("OpenFeint is not initialised");
        } else {
            cb.onSuccess(OpenFeint.record(leaderboard.resourceID, mScore));
        }
    }
}
