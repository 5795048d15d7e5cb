/*
 * Shows the track-info dialog for an item without tags: it removes the waiting dialog, clears the
 * pending task and item, takes the title and description from the item and sets the artist, album,
 * year and Shoutcast fields to empty strings.
 */
package com.Pelbero.sansinternet;

final class Audio553797_ShowUntaggedTrackInfo implements Runnable {
   final Audio553797 outer;
   final AudioItem item;

   Audio553797_ShowUntaggedTrackInfo(Audio553797 audio, AudioItem audioItem) {
      outer = audio;
      this.item = audioItem;
   }

   public final void run() {
      outer.removeDialog(Audio553797.DIALOG_WAITING_TRACK_INFO);
      outer.clearTrackInfoTask();
      outer.clearPendingTrackInfoItem();
      outer.trackInfoTitle = this.item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      outer.resetTrackInfoScroll();
      outer.showingTrackInfo = true;
      outer.showDialog(Audio553797.DIALOG_TRACK_INFO);
   }
}
