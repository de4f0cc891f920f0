/*
 * Passes stream metadata results back to an Audio105271 owner for one AudioItem: stream info goes
 * to Audio105271.showStreamInfo with that item, and errors at most record their html.
 */
package com.rennono.RatSounds;

final class Audio105271_StreamInfoListener implements StreamMetadataTask.TrackListener {
    /**
     * Owner and item are fixed at construction, so a late result still targets the item it was
     * started for.
     */
    final Audio105271 owner;
    final AudioItem item;

    Audio105271_StreamInfoListener(final Audio105271 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        Audio105271.showStreamInfo(this.owner, this.item, streamInfo);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in owner.lastHtml; any other code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastHtml = html;
                break;
        }
    }
}
