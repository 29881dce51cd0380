package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625042$19 implements Runnable {
	final Audio625042 this$0;

	Audio625042$19(Audio625042 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
