/*
 * Posted when no item is pending: closes the progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev378700.app441919;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audio56131 audio56131;

    TrackInfoErrorRunnable(Audio56131 activity) {
        audio56131 = activity;
    }

    @Override
    public void run() {
        audio56131.removeDialog(Audio56131.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio56131, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
