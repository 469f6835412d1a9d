/*
 * Gives AudioService the soundboard action prefix and otherwise inherits all of its playback
 * behavior.
 */
package com.mivorio.dev378700.app441919;

/** The player the screens bind; it answers to the soundboard actions. */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.mivorio.dev378700.app441919.soundboard.action.";
    }
}
