/*
 * Receives metadata from the asset or remote lookup started in onPrepareDialog. It closes the
 * progress dialog, clears the pending lookup and fills the trackInfo fields: title and description
 * come from the item, and artist, album and year from the result, or empty strings when the result
 * is null. Then it opens the info dialog.
 */
package com.mivorio.dev378700.app441919;

final class TrackInfoListener implements TrackInfoCallback {

    private final Audio56131 audio56131;
    private final AudioItem audioItem;

    TrackInfoListener(Audio56131 activity, AudioItem item) {
        audio56131 = activity;
        audioItem = item;
    }

    @Override
    public void onTrackInfo(TrackInfo data) {
        audio56131.removeDialog(Audio56131.DIALOG_GETTING_TRACK_INFO);
        audio56131.pendingTrackItem = null;
        audio56131.trackInfoTitle = audioItem.title;
        if (data != null) {
            audio56131.trackInfoArtist = data.artist;
            audio56131.trackInfoAlbum = data.album;
            audio56131.trackInfoYear = data.year;
        } else {
            audio56131.trackInfoArtist = "";
            audio56131.trackInfoAlbum = "";
            audio56131.trackInfoYear = "";
        }
        audio56131.trackInfoShoutcast = "";
        audio56131.trackInfoDescription = audioItem.description;
        audio56131.trackInfoScrollY = 0;
        audio56131.showingTrackInfo = true;
        audio56131.pendingTrackTask = null;
        audio56131.showDialog(Audio56131.DIALOG_TRACK_INFO);
    }

}
