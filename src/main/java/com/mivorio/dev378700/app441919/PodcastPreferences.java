/*
 * Reads the stored player type from the app's private preferences file, falling back to STREAM.
 */
package com.mivorio.dev378700.app441919;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM until another is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev378700.app441919.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, for example after a constant is renamed.
        return PlayerType.valueOf(name);
    }
}
