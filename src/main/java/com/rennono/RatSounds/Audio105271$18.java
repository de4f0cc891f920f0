package com.rennono.RatSounds;

final class Audio105271$18 implements Runnable
{
    final Audio105271 owner;
    final AudioItem item;
    
    Audio105271$18(final Audio105271 audio105271, final AudioItem audioItem) {
        this.owner = audio105271;
        this.item = audioItem;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio105271.access$5300(this.owner);
        // Here access$5500 runs before the fields are filled, whereas in $17 it runs after
        // showingTrackInfo is set; artist, album and year are always empty.
        Audio105271.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio105271.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
