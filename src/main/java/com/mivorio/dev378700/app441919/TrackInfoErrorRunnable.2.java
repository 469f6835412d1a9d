package com.mivorio.dev378700.app441919;

import android.widget.Toast;

/**
 * Used when no item was pending; it closes the progress dialog and reports the failure in a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio56135 audio;

	TrackInfoErrorRunnable(Audio56135 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio56135.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
