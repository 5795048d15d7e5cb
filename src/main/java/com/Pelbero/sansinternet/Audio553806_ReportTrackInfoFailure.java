/*
 * A Runnable that removes dialog 3 from its owner and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Pelbero.sansinternet;

import android.widget.Toast;

final class Audio553806_ReportTrackInfoFailure implements Runnable {
	final Audio553806 owner;

    Audio553806_ReportTrackInfoFailure(Audio553806 audio) {
        owner = audio;
    }

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
