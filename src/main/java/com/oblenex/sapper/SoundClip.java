/*
 * One track source for SoundPlayer: a file path or a raw resource id. Each play method loads the
 * source into the owner's shared MediaPlayer and prepares it synchronously. It returns false when
 * there is no player or any step throws, and leaves starting playback to SoundPlayer.playTrack.
 */
package com.oblenex.sapper;

import android.content.res.AssetFileDescriptor;

final class SoundClip
{
	final SoundPlayer owner;

	String path;
	int resId;

	public SoundClip(SoundPlayer player, int resource)
	{
		owner = player;
		path = null;
		resId = 0;
		// A non-positive resource keeps resId 0, which playTrack treats as having no source.
		if (resource > 0)
			resId = resource;
	}


	final boolean playFromPath()
	{
		if (owner.player == null)
			return false;
		try
		{
			owner.player.setDataSource(path);
			owner.player.prepare();
			return true;
		}
		catch (final Exception e) { return false; }
	}


	final boolean playFromResource()
	{
		if (owner.player == null)
			return false;
		try
		{
			AssetFileDescriptor descriptor = owner.context.getResources().openRawResourceFd(resId);
			if (descriptor != null)
			{
				try
				{
					owner.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					owner.player.prepare();
				}
				finally
				{
					// Closed once prepared, or when a step fails, since the player no longer reads
					// through this descriptor.
					descriptor.close();
				}
			}
			else
				return false;
			return true;
		}
		catch (final Exception e) { return false; }
	}
}
