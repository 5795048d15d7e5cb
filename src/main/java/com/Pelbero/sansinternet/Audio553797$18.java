package com.Pelbero.sansinternet;

/**
 * Fallback that shows the track-info dialog with only the item's title and description.
 */
final class Audio553797$18 implements Runnable {
   final Audio553797 outer;
   final AudioItem item;

   Audio553797$18(Audio553797 audio, AudioItem audioItem) {
      outer = audio;
      this.item = audioItem;
   }

   public final void run() {
      outer.removeDialog(3);
      Audio553797.access$5300(outer);
      Audio553797.access$5500(outer);
      outer.trackInfoTitle = this.item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      Audio553797.access$5100(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
