package com.Pelbero.sansinternet;

/**
 * Hands loaded shoutcast info for the captured item to the track info dialog.
 */
final class Audio553973_StreamInfoCallback implements ShoutcastFetchTask.MediaCallback {
	final Audio553973 audio;
	final AudioItem item;

	Audio553973_StreamInfoCallback(Audio553973 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the uri as lastBadHtml; any other error code is ignored.
		switch (code) {
		case ShoutcastFetchTask.ERROR_BAD_FIELDS:
		case ShoutcastFetchTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml=uri;
			break;
		}
	}
}
