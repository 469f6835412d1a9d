/*
 * Posted on the activity's handler when an asset cannot be opened. It closes the progress dialog,
 * clears the pending lookup, and opens the info dialog with only the track's title and
 * description, with the other fields blanked.
 */
package com.mivorio.dev378700.app441919;

final class ShowTrackInfoRunnable implements Runnable {

    private final Audio56131 audio56131;
    private final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio56131 activity, AudioItem item) {
        audio56131 = activity;
        audioItem = item;
    }

    @Override
    public void run() {
        audio56131.removeDialog(Audio56131.DIALOG_GETTING_TRACK_INFO);
        audio56131.pendingTrackItem = null;
        audio56131.pendingTrackTask = null;
        audio56131.trackInfoTitle = audioItem.title;
        audio56131.trackInfoArtist = "";
        audio56131.trackInfoAlbum = "";
        audio56131.trackInfoYear = "";
        audio56131.trackInfoShoutcast = "";
        audio56131.trackInfoDescription = audioItem.description;
        audio56131.trackInfoScrollY = 0;
        audio56131.showingTrackInfo = true;
        audio56131.showDialog(Audio56131.DIALOG_TRACK_INFO);
    }

}
