/*
 * Receives the tag data read for one non-stream item and fills the activity's track info fields.
 * Title and description come from the item; artist, album and year come from the info, or are
 * blank when it is null. It then drops the progress dialog, clears the lookup state and shows the
 * track info dialog.
 */
package com.mivorio.dev378700.app441919;

final class TagInfoListener implements TrackInfoCallback {
	final Audio56135 audio;
	final AudioItem item;

	TagInfoListener(Audio56135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio56135.DIALOG_PROGRESS);
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoTaskRunning = null;
		audio.showDialog(Audio56135.DIALOG_TRACKINFO);
	}
}
