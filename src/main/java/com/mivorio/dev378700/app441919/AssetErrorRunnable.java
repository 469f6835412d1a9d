/*
 * Fallback for when an asset track's file cannot be opened. It closes the progress dialog, clears
 * the activity's pending lookup state and shows the track info dialog with only the item's title
 * and description, other fields blank.
 */
package com.mivorio.dev378700.app441919;

final class AssetErrorRunnable implements Runnable {
	final Audio56135 audio;
	final AudioItem item;

	AssetErrorRunnable(Audio56135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio56135.DIALOG_PROGRESS);
		audio.pendingTrackItem = null;
		audio.infoTaskRunning = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio56135.DIALOG_TRACKINFO);
	}
}
