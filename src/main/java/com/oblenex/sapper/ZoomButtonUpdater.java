/*
 * Runnable that refreshes the zoom controls for activity.zoomLevel. Zoom out is disabled at 10 or
 * below and zoom in at 100 or above. An enabled button's description names the level it leads to,
 * the current level minus or plus zoom_step, while a disabled one names the current level. It then
 * applies the cell scale and plays a click on the button matching direction -1 or 1; any other
 * direction stays silent.
 */
package com.oblenex.sapper;

import android.view.SoundEffectConstants;

final class ZoomButtonUpdater implements Runnable
{
	final GameActivity activity;
	private final int direction;

	ZoomButtonUpdater(GameActivity act, int dir)
	{
		activity = act;
		direction = dir;
	}

	@Override
	public final void run()
	{
		if (activity.zoomLevel <= 10)
		{
			activity.zoomOutButton.setContentDescription(activity.getString(R.string.zoom_out, activity.zoomLevel));
			activity.zoomOutButton.setEnabled(false);
		}
		else
		{
			activity.zoomOutButton.setContentDescription(activity.getString(R.string.zoom_out, activity.zoomLevel - activity.getResources().getInteger(R.integer.zoom_step)));
			activity.zoomOutButton.setEnabled(true);
		}

		activity.zoomOkButton.setText(activity.getString(R.string.cell_size, activity.zoomLevel, activity.getString(R.string.ok)));

		if (activity.zoomLevel >= 100)
		{
			activity.zoomInButton.setContentDescription(activity.getString(R.string.zoom_in, activity.zoomLevel));
			activity.zoomInButton.setEnabled(false);
		}
		else
		{
			activity.zoomInButton.setContentDescription(activity.getString(R.string.zoom_in, activity.zoomLevel + activity.getResources().getInteger(R.integer.zoom_step)));
			activity.zoomInButton.setEnabled(true);
		}

		activity.applyCellScale(activity.zoomLevel);

		if (direction == -1)
			activity.zoomOutButton.playSoundEffect(SoundEffectConstants.CLICK);
		else if (direction == 1)
			activity.zoomInButton.playSoundEffect(SoundEffectConstants.CLICK);
	}
}
