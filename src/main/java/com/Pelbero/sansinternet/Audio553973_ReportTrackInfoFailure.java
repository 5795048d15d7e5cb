package com.Pelbero.sansinternet;

import android.widget.Toast;

final class Audio553973_ReportTrackInfoFailure implements Runnable {
	final Audio553973 audio;

	Audio553973_ReportTrackInfoFailure(Audio553973 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Closes dialog 3 and shows a long toast, since 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
