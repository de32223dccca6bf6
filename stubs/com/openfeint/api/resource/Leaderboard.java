// Stand-in for OpenFeint's Leaderboard (a game's server, not rebuilt).
package com.openfeint.api.resource;

public class Leaderboard {
    public final String resourceID;

    public Leaderboard(String id) {
        resourceID = id;
    }
}
