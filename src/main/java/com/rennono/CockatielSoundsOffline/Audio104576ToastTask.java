package com.rennono.CockatielSoundsOffline;

import android.widget.Toast;

/**
 * Closes the pending dialog and tells the user that no track info could be fetched.
 */
final class Audio104576ToastTask implements Runnable {
    final Audio104576 owner;

    Audio104576ToastTask(Audio104576 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The fetching dialog is closed first, so it does not stay open behind the toast.
        owner.removeDialog(Audio104576.DIALOG_FETCHING_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
