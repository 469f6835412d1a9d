package com.mivorio.dev378700.app441919;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. Screens keep the running one in a field of this type to cancel
 * it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
