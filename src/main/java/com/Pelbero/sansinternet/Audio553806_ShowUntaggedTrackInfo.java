/*
 * A Runnable that shows dialog 2 for an item without tags. It clears the owner's pending
 * track-info task and item, then fills the title and description from the item and blanks every
 * other field before the dialog opens.
 */
package com.Pelbero.sansinternet;

final class Audio553806_ShowUntaggedTrackInfo implements Runnable {

	Audio553806_ShowUntaggedTrackInfo(Audio553806 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio553806 owner;
	final AudioItem item;
}
