/*
 * Plays short effects through a SoundPool and music through one MediaPlayer, both bound to a
 * single stream type. setStreamType and setEnabled rebuild both objects with release followed by
 * initSoundPool. Because release keeps loadedIds, the new pool reloads every effect loaded before.
 * Effects must go through loadSound before playSound finds them, and tracks added with addTrack
 * play through playTrack and playNextTrack.
 */
package com.oblenex.sapper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Random;

public final class SoundPlayer
{
	public static int defaultStreamType = AudioManager.STREAM_MUSIC;
	public static boolean defaultRepeat = false;
	/**
	 * The stream types setStreamType accepts, in the order of AppSettings.streamList.
	 */
	public static final int[] streamTypes = {0, 1, 2, 3, 4, 5};

	Context context = null;
	boolean enabled = true;

	private int streamType = defaultStreamType;



	private SoundPool pool = null;
	/**
	 * Maps a raw resource id to the pool's sample id; it outlives release so initSoundPool can
	 * reload every entry.
	 */
	SparseIntArray loadedIds = new SparseIntArray();
	boolean playEnabled = true;
	private int soundVolume = -1; // Custom volume value for pooled sounds
	private int lastStreamId = 0; // The pool's stream of the sound played last


	MediaPlayer player = null;
	private ArrayList tracks = new ArrayList();
	private boolean musicEnabled = true;

	private int musicVolume = -1; // Custom volume value for MediaPlayer

	private boolean shuffle = false;
	boolean loop = defaultRepeat;
	/**
	 * True from a successful playTrack until completion or release; playTrack refuses a new track
	 * while it is set.
	 */
	boolean playing = false;

	private int currentTrack = -1;


	public SoundPlayer(Context ctx, boolean enable, int stream)
	{
		context = ctx;
		enabled = enable;
		// setStreamType already creates the player and pool, so the following initSoundPool call
		// finds the pool and returns. Both exist even when enable is false.
		setStreamType(stream);
		initSoundPool();
	} 


	private void initSoundPool()
	{
		initPlayer();

		if (pool != null)
			return; // Assume that everything is initialized

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			pool = new SoundPool(10, streamType, 0);
		else
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setLegacyStreamType(streamType)
				.build();

			pool = new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.setMaxStreams(10)
				.build();
		}

		for (int i = 0; i < loadedIds.size(); i++)
			loadSound(loadedIds.keyAt(i));
	} 


	private float getEffectiveVolume()
	{
		// -1 gives 0.8; a set volume of 50 gives 0.5.
		return soundVolume == -1 ? 0.8f : 1f * soundVolume / 100f;
	}


	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initPlayer()
	{
		if (player != null)
			return;
		playing = false;
		player = new MediaPlayer();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			player.setAudioStreamType(streamType);
		else
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setLegacyStreamType(streamType)
				.build();
			player.setAudioAttributes(attributes);
			player.setAudioSessionId(0);
		}

		player.setOnCompletionListener(new SoundCompletionListener(this));
	}


	private void applyMusicVolume()
	{
		if (player == null)
			return;
		// -1 gives 0.3, quieter than the 0.8 default for effects; 40 gives 0.4.
		float vol = musicVolume == -1 ? 0.3f : 1f * musicVolume / 100f;
		player.setVolume(vol, vol);
	}


	public final void release()
	{
		if (player != null)
		{
			if (player.isPlaying())
			{
				player.pause();
				player.stop();
			}
			player.release();
			playing = false;
			player = null;
		}

		if (pool == null)
			return;
		for (int i = 0; i < loadedIds.size(); i++)
			pool.stop(loadedIds.valueAt(i));
		pool.release();
		pool = null;
	}


	public final void setStreamType(int stream)
	{
		// Only the array's length is used: a value from 0 to 5 is taken as the stream type itself,
		// and anything else, such as 7 or -1, falls back to defaultStreamType.
		streamType = stream < 0 || stream >= streamTypes.length ? defaultStreamType : stream;
		// Read before release drops the player. It is true only for a track that is actually
		// sounding, not paused. Afterwards playNextTrack starts the following track rather than
		// resuming, because the new player begins with playing false.
		boolean restore = player != null && playing ? player.isPlaying() : false;
		release();
		initSoundPool();
		if (restore)
			playNextTrack();
	} 


	public final void bindVolumeControl(Activity activity)
	{
		if (activity != null)
			activity.setVolumeControlStream(streamType);
	} 


	public final void setEnabled(boolean enable)
	{
		enabled = enable;
		if (enabled)
			initSoundPool();
		else
			release();
	} 


	public final void playNextTrack()
	{
		if (!enabled || !musicEnabled || tracks.isEmpty())
			return;
		// A track marked playing but paused resumes. Otherwise an index is chosen, and playTrack
		// does nothing while playing is still true.
		if (player != null && playing && !player.isPlaying())
			player.start();
		else
		{
			// An out-of-range index resets to -1 so sequential play starts at 0. For example, with
			// 3 tracks index 2 wraps to 0, and shuffle with 2 or more tracks never repeats the
			// current one.
			if (currentTrack < 0 || currentTrack >= tracks.size())
				currentTrack = -1; // Handle errors
			if (shuffle && tracks.size() > 1)
			{
				Random rand = new Random();
				int i = currentTrack;
				do
					i = rand.nextInt(tracks.size());
				while (i == currentTrack);
				currentTrack = i;
			}
			else
			{
				currentTrack++;
				if (currentTrack >= tracks.size())
					currentTrack = 0;
			}

			playTrack(currentTrack);
		}

	}


	public final void loadSound(int resId)
	{
		if (pool == null || resId <= 0)
			return;
		// The pool loads asynchronously; whichever branch runs, resId ends up mapped to the newest
		// sample id.
		int id = pool.load(context, resId, 1);
		if (loadedIds.indexOfKey(resId) == -1)
			loadedIds.put(resId, id);
		else
			loadedIds.append(resId, id);
	} 


	public final void playSound(int resId)
	{
		if (!enabled || !playEnabled || loadedIds.indexOfKey(resId) == -1)
			return;
		playLoadedSound(loadedIds.get(resId));
	}


	final void playLoadedSound(int id)
	{
		if (id <= 0 || pool == null)
			return;
		float vol = getEffectiveVolume();
		// The stream id is kept so setSoundVolume can change the last sound while it plays.
		lastStreamId = pool.play(id, vol, vol, 1, 0, 1f);
	}


	// Values outside 0..100 restore the default volume. See also getEffectiveVolume().
	public final void setSoundVolume(int volume)
	{
		soundVolume = volume < 0 || volume > 100 ? -1 : volume;

		if (pool != null)
		{
			float vol = getEffectiveVolume();
			// Only the last played stream is adjusted; later sounds take the new volume in
			// playLoadedSound.
			pool.setVolume(lastStreamId, vol, vol);
		}
	} 


	public final void playTrack(int i)
	{
		if (!enabled || !musicEnabled || playing || i < 0 || i >= tracks.size())
			return;
		SoundClip clip = (SoundClip)tracks.get(i);
		if (clip.path == null && clip.resId == 0)
			return;

		if (player == null)
			initPlayer();
		boolean ready = clip.path != null ? clip.playFromPath()
			: clip.resId > 0 ? clip.playFromResource()
			: false;
		if (!ready)
			return;

		// playing is set only after prepare succeeds, so a failed load leaves the player free for
		// another track.
		playing = true;
		currentTrack = i;
		applyMusicVolume();
		player.start();
	}


	public final int addTrack(int resId)
	{
		// Returns the new track's index, 0 for the first, or -1 for a non-positive id.
		if (resId <= 0 || !tracks.add(new SoundClip(this, resId)))
			return -1;
		return tracks.size() - 1;
	} 


	public final void setMusicVolume(int volume)
	{
		musicVolume = volume < 0 || volume > 100 ? -1 : volume;
		applyMusicVolume();
	}
}
