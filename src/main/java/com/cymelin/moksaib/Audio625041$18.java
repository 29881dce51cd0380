package com.cymelin.moksaib;

final class Audio625041$18 implements Runnable {
	final Audio625041 this$0;
	final AudioItem val$item;

	Audio625041$18(Audio625041 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.clearTrackInfoViews();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
