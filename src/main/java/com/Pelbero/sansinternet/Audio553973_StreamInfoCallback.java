package com.Pelbero.sansinternet;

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
		// Only codes -3 and -1 keep the uri as lastBadHtml; any other error code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml=uri;
			break;
		}
	}
}
