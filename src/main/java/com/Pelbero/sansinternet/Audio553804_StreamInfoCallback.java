package com.Pelbero.sansinternet;

/**
 * Passes shoutcast info for the given item to the owner's track info dialog once it loads.
 */
final class Audio553804_StreamInfoCallback implements ShoutcastFetchTask.MediaCallback {

	Audio553804_StreamInfoCallback(Audio553804 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack shoutcastInfo) {
		// The item given at construction is passed on, so the info always belongs to the track the
		// lookup started for.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String uri, int status) {
		// Only these two statuses keep the stream URI on the owner; every other error is
		// dropped.
		switch (status) {
			case ShoutcastFetchTask.ERROR_NOT_STATUS_PAGE:
			case ShoutcastFetchTask.ERROR_BAD_FIELDS:
				owner.lastBadHtml = uri;
				break;
		}
	}

	final Audio553804 owner;
	final AudioItem item;


}
