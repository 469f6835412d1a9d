/*
 * Stores the Runnable passed to its constructor; no method here runs it.
 */
package com.mivorio.dev378700.app441919;

/** Holds the tick that blinks the time display. */
public class BlinkHelper {
    private final Runnable tick;

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }
}
