/*
 * A single-value enum; STREAM is the only playback kind.
 */
package com.mivorio.dev378700.app441919;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
