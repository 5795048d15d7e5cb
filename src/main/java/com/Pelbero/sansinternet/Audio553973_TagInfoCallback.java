package com.Pelbero.sansinternet;

/**
 * Fills the track info fields from one item's tag metadata and opens the track-info dialog.
 */
final class Audio553973_TagInfoCallback implements DialogCallback {
	final Audio553973 audio;
	final AudioItem item;

	Audio553973_TagInfoCallback(Audio553973 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		// The wait dialog is closed before the info panel fills. A null result leaves artist, album
		// and year empty instead of null.
		audio.removeDialog(Audio553973.DIALOG_WAIT_FOR_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, so none from an earlier stream shows.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The pending item is cleared only once every field is set.
		audio.clearPendingTrackInfoItem();
		// showingTrackInfo is set before the track-info dialog opens, so the dialog opens with the
		// info panel in its shown state.
		audio.showDialog(Audio553973.DIALOG_TRACK_INFO);
	}
}
