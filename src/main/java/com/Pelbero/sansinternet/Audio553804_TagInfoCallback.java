/*
 * A callback for tag metadata that removes dialog 3 and clears the track-info task. It then fills
 * the owner's track-info fields from the item and the metadata, resets the scroll, clears the
 * pending item and shows dialog 2.
 */
package com.Pelbero.sansinternet;

final class Audio553804_TagInfoCallback implements DialogCallback {
	final Audio553804 owner;
	final AudioItem item;

    Audio553804_TagInfoCallback(Audio553804 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
		{
			owner.removeDialog(3);
			owner.clearTrackInfoTask();
			owner.trackInfoTitle = item.title;
			// Null metadata blanks artist, album and year, so values from an earlier track are not
			// left showing.
			if (trackMetadata != null) {
				owner.trackInfoArtist = trackMetadata.artist;
				owner.trackInfoAlbum = trackMetadata.album;
				owner.trackInfoYear = trackMetadata.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.clearPendingTrackInfoItem();
			owner.showDialog(2);
		}
}
