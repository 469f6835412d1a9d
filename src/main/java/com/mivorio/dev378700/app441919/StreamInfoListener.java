/*
 * Receives the result of a stream metadata lookup for one item. Success passes the info to the
 * activity's showTrackInfoDialog, and a bad-page or unreachable error stores the returned html in
 * lastBadHtml.
 */
package com.mivorio.dev378700.app441919;

final class StreamInfoListener implements StreamInfoTask.RemoteTrackInfoListener {
	final Audio56135 audio;
	final AudioItem item;

	StreamInfoListener(Audio56135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public void onError(String html, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
			audio.lastBadHtml = html;
		}
	}
}
