package com.obvavik.mohamedtablawi;

final class Audioplayer_1604665585_7e56843154ShowTrackRunnable implements Runnable {
	final Audioplayer_1604665585_7e56843154 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154ShowTrackRunnable(Audioplayer_1604665585_7e56843154 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1604665585_7e56843154.resetTrackState(this.player);
		Audioplayer_1604665585_7e56843154.hideLoadingIndicator(this.player);
		this.player.title = item.title;
		this.player.artist = "";
		this.player.album = "";
		this.player.genre = "";
		this.player.subtitle = "";
		this.player.url = item.url;
		Audioplayer_1604665585_7e56843154.refreshTrackDisplay(this.player);
		this.player.ready = true;
		this.player.showDialog(2);
	}
}
