/*
 * Runnable that ends a failed track info lookup for an Audio105271 owner.
 */
package com.rennono.RatSounds;

import android.widget.Toast;

final class Audio105271_TrackInfoError implements Runnable
{
    final Audio105271 owner;
    
    Audio105271_TrackInfoError(final Audio105271 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Only closes the wait dialog and shows a long toast; no track info fields change.
        this.owner.removeDialog(Audio105271.DIALOG_TRACK_INFO_WAIT);
        // The owner serves as the Context, so the toast text comes from its resources.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
