/*
 * Runs on behalf of the outer activity when track info cannot be fetched: it removes the waiting
 * dialog and shows a long toast.
 */
package com.Pelbero.sansinternet;

import android.widget.Toast;

final class Audio553797_ReportTrackInfoFailure implements Runnable {
   final Audio553797 outer;

   Audio553797_ReportTrackInfoFailure(Audio553797 audio) {
      outer = audio;
   }

   public final void run() {
      outer.removeDialog(Audio553797.DIALOG_WAITING_TRACK_INFO);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
