/*
 * Receives the fetched tag metadata for one AudioItem and loads it into the outer activity's
 * track-info fields, always taking the title and description from the item itself.
 */
package com.Pelbero.sansinternet;

/**
 * Fills the track-info fields from fetched metadata, then swaps the waiting dialog for the
 * track-info dialog.
 */
final class Audio553797_TagInfoCallback implements DialogCallback {
   final Audio553797 outer;
   final AudioItem item;

   Audio553797_TagInfoCallback(Audio553797 audio, AudioItem audioItem) {
      outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata trackMetadata) {
      outer.removeDialog(Audio553797.DIALOG_WAITING_TRACK_INFO);
      outer.clearTrackInfoTask();
      outer.trackInfoTitle = this.item.title;
      // Null metadata leaves artist, album and year as empty strings, so values from an earlier
      // track are not shown.
      if(trackMetadata != null) {
         outer.trackInfoArtist = trackMetadata.artist;
         outer.trackInfoAlbum = trackMetadata.album;
         outer.trackInfoYear = trackMetadata.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      // Tag results carry no stream information, so this field is always blank here.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      outer.resetTrackInfoScroll();
      outer.showingTrackInfo = true;
      outer.clearPendingTrackInfoItem();
      outer.showDialog(Audio553797.DIALOG_TRACK_INFO);
   }
}
