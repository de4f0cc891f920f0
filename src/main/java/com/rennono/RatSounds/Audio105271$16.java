package com.rennono.RatSounds;

final class Audio105271$16 implements StreamMetadataTask.TrackListener {
    final Audio105271 owner;
    final AudioItem item;

    Audio105271$16(final Audio105271 audio105271, final AudioItem audioItem) {
        this.owner = audio105271;
        this.item = audioItem;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        Audio105271.access$3300(this.owner, this.item, streamInfo);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in owner.lastBad7Html; any other code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBad7Html = html;
                break;
        }
    }
}
