/*
 * Callback for stream lookups: data is passed to showTrackInfo. Bad-page or unreachable errors
 * store the returned html in lastBadHtml, which isNewBadHtml later compares with item URIs, and
 * other error types change nothing.
 */
package com.mivorio.dev378700.app441919;

final class StreamMetadataListener implements StreamInfoTask.RemoteTrackInfoListener {

    private final Audio56131 audio56131;
    private final AudioItem audioItem;

    StreamMetadataListener(Audio56131 activity, AudioItem item) {
        audio56131 = activity;
        audioItem = item;
    }

    @Override
    public void onInfo(ShoutcastInfo data) {
        audio56131.showTrackInfo(audioItem, data);
    }

    @Override
    public void onError(String html, int errorType) {
        if (errorType == StreamInfoTask.ERROR_BAD_HTML || errorType == StreamInfoTask.ERROR_UNREACHABLE) {
            audio56131.lastBadHtml = html;
        }
    }

}
