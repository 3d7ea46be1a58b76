package com.rennono.CockatielSoundsOffline;

/**
 * Callback which shows the track info dialog with the looked-up info about
 * the artist/track, or with empty fields if nothing was found.
 */
final class Audio104576InfoCallback implements InfoCallback {

    private final AudioItem item;

    final Audio104576 owner;

    Audio104576InfoCallback(Audio104576 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        // The fetching dialog is closed before the info dialog is shown.
        owner.removeDialog(Audio104576.DIALOG_FETCHING_TRACK_INFO_PROGRESS);
        owner.updateTrackInfoSize();

        // the title always comes from the item the lookup was started for
        owner.infoTitle = item.title;

        // A null result clears the artist, album and year, so values from an earlier lookup are
        // not shown for this item.
        if (trackData != null) {
            owner.infoArtist = trackData.artist;
            owner.infoAlbum = trackData.album;
            owner.infoYear = trackData.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";

        owner.infoDescription = item.description;

        // Every info field must be set before prepTrackInfoDialog and showDialog, because the dialog
        // is built from them.
        owner.prepTrackInfoDialog();

        owner.showingTrackInfo = true;

        owner.updateTrackInfoStatusView();
        owner.showDialog(Audio104576.DIALOG_TRACK_INFO);
    }
}
