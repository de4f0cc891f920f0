/*
 * Handles a finished track info lookup for one item: it closes the wait dialog, clears the owner's
 * task, fills the owner's trackInfo fields from the result and the item, and shows the track info
 * dialog.
 */
package com.rennono.RatSounds;

final class Audio105271_TrackInfoCallback implements TrackInfoCallback
{
    final Audio105271 owner;
    final AudioItem item;
    
    Audio105271_TrackInfoCallback(final Audio105271 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog also drops the saved wait dialog, so the next wait creates it afresh.
        this.owner.removeDialog(Audio105271.DIALOG_TRACK_INFO_WAIT);
        Audio105271.clearTrackInfoTask(this.owner);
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
        // Always blanked on this path, so no text from an earlier lookup remains in the dialog.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio105271.resetTrackInfoScroll(this.owner);
        // All fields are written, and showingTrackInfo is set, before the info dialog is shown.
        this.owner.showingTrackInfo = true;
        Audio105271.getUiHandler(this.owner);
        this.owner.showDialog(Audio105271.DIALOG_TRACK_INFO);
    }
}
