package com.oblenex.sapper;

import android.content.res.AssetFileDescriptor;

final class SoundClip
{
	final SoundPlayer owner;

	String path;
	int resId;

	public SoundClip(SoundPlayer sLink, int rid)
	{
		owner = sLink;
		path = null;
		resId = 0;
		if (rid > 0)
			resId = rid;
	}


	/**
	 * Sets the source and prepares synchronously. Returns false when the player is missing or any
	 * step throws, and playback is not started.
	 */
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
			// openRawResourceFd can return null, for example for a compressed resource; that case
			// reports failure.
			AssetFileDescriptor mp3 = owner.context.getResources().openRawResourceFd(resId);
			if (mp3 != null)
			{
				try
				{
					owner.player.setDataSource(mp3.getFileDescriptor(), mp3.getStartOffset(), mp3.getLength());
					owner.player.prepare();
				}
				finally
				{
					// Closed once prepared, or when a step fails, since the player no longer reads
					// through this descriptor.
					mp3.close();
				}
			}
			else
				return false;
			return true;
		}
		catch (final Exception e) { return false; }
	}
}
