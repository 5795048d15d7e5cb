package com.Pelbero.sansinternet;

/**
 * Shows track info from the item alone: its title and description, with every other field empty.
 */
final class Audio553973_ShowUntaggedTrackInfo implements Runnable {
	final Audio553973 audio;
	final AudioItem item;

	Audio553973_ShowUntaggedTrackInfo(Audio553973 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the metadata callback with no result, but it shows only the title and
		// description; the item is cleared before the fields are set.
		audio.removeDialog(Audio553973.DIALOG_WAIT_FOR_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.clearPendingTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio553973.DIALOG_TRACK_INFO);
	}
}
