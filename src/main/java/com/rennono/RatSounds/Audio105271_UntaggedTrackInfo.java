/*
 * Shows track info for an item without tags: it closes the wait dialog, clears the owner's task,
 * fills the owner's fields from the item's title and description and opens the track info dialog.
 */
package com.rennono.RatSounds;

final class Audio105271_UntaggedTrackInfo implements Runnable
{
    final Audio105271 owner;
    final AudioItem item;
    
    Audio105271_UntaggedTrackInfo(final Audio105271 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(Audio105271.DIALOG_TRACK_INFO_WAIT);
        Audio105271.clearTrackInfoTask(this.owner);
        // Here getUiHandler runs before the fields are filled, whereas in
        // Audio105271_TrackInfoCallback it runs after showingTrackInfo is set; artist, album and
        // year are always empty.
        Audio105271.getUiHandler(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio105271.resetTrackInfoScroll(this.owner);
        // Set before showDialog, so the flag is already true while the dialog is being built.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio105271.DIALOG_TRACK_INFO);
    }
}
