package com.rennono.CockatielSoundsOffline;

/**
 * Passes the probe results for a track on to the Activity.
 */
final class Audio104576TrackListener implements ProbeTask.PlaylistListener {

    private final AudioItem item;
    final Audio104576 owner;

    Audio104576TrackListener(Audio104576 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The item is the one this listener was created for, not whatever is current when the
        // result arrives.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int code) {
        // only these result codes keep the returned text
        switch (code) {
            case ProbeTask.STATUS_NO_STATUS_LINE:
            case ProbeTask.STATUS_NO_ANSWER:
                // This overwrites any earlier text. Other codes leave lastBadHtml untouched.
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }

    }
}
