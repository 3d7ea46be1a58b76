/*
 * Closes the fetching progress dialog and shows the track info dialog using only the item's own
 * title and description. The artist, album, year and shoutcast fields are cleared.
 */
package com.rennono.CockatielSoundsOffline;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio104576ShowInfoTask implements Runnable {

    private final AudioItem item;

    final Audio104576 owner;

    Audio104576ShowInfoTask(Audio104576 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio104576.DIALOG_FETCHING_TRACK_INFO_PROGRESS);
        owner.updateTrackInfoSize();
        owner.updateTrackInfoStatusView();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";

        owner.infoShoutcast = "";

        owner.infoDescription = item.description;

        // Runs after every info field is assigned, so no values from an earlier track carry over.
        owner.prepTrackInfoDialog();

        owner.showingTrackInfo = true;

        owner.showDialog(Audio104576.DIALOG_TRACK_INFO);
    }
}
