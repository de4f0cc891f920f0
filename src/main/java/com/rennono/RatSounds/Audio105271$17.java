package com.rennono.RatSounds;

final class Audio105271$17 implements TrackInfoCallback
{
    final Audio105271 owner;
    final AudioItem item;
    
    Audio105271$17(final Audio105271 audio105271, final AudioItem audioItem) {
        this.owner = audio105271;
        this.item = audioItem;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio105271.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null; the
        // title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio105271.access$5100(this.owner);
        // All fields are written, and showingTrackInfo is set, before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        Audio105271.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
