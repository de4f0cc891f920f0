package com.rennono.RatSounds;

import android.widget.Toast;

final class Audio105271$19 implements Runnable
{
    final Audio105271 owner;
    
    Audio105271$19(final Audio105271 audio105271) {
        this.owner = audio105271;
    }
    
    @Override
    public void run() {
        // Only closes dialog 3 and shows a long toast; no track info fields change.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
