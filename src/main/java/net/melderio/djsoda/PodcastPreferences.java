package net.melderio.djsoda;

import android.content.Context;

/**
 * The stream or download preference, kept under "player_type" in the app's preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("net.melderio.djsoda.PodcastPreferences",
                Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
