package com.Pelbero.sansinternet;

/**
 * Receives the Shoutcast lookup result for one audio item and hands it to the outer activity.
 */
final class Audio553797_StreamInfoCallback implements ShoutcastFetchTask.MediaCallback {
   final Audio553797 outer;
   final AudioItem item;

   /**
    * Each lookup gets its own callback, tied to the item it was started for.
    */
   Audio553797_StreamInfoCallback(Audio553797 audio, AudioItem audioItem) {
      outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(LoadedTrack info) {
      // The item captured at construction is passed on, not the activity's pending item, which may
      // have changed since.
      outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only ERROR_BAD_FIELDS and ERROR_NOT_STATUS_PAGE record the stream URL in lastBadHtml; any
      // other code is ignored.
      switch(code) {
      case ShoutcastFetchTask.ERROR_BAD_FIELDS:
      case ShoutcastFetchTask.ERROR_NOT_STATUS_PAGE:
         outer.lastBadHtml = uri;
      default:
      }
   }
}
