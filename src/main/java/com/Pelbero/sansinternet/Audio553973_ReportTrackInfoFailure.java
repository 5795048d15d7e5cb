/*
 * Runnable that closes the wait-for-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Pelbero.sansinternet;

import android.widget.Toast;

final class Audio553973_ReportTrackInfoFailure implements Runnable {
	final Audio553973 audio;

	Audio553973_ReportTrackInfoFailure(Audio553973 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio553973.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
