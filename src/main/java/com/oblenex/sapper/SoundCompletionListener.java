/*
 * When a track ends, stops and resets the shared player so it can take a new source, clears
 * playing and, if looping, starts the next track.
 */
package com.oblenex.sapper;

import android.media.MediaPlayer;

final class SoundCompletionListener implements MediaPlayer.OnCompletionListener
{
	final SoundPlayer owner;

	SoundCompletionListener(SoundPlayer s)
	{
		owner = s;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		owner.player.stop();
		owner.player.reset();
		owner.playing = false;
		if (owner.loop)
			owner.playNextTrack();
	}
}
