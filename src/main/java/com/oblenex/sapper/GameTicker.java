/*
 * Polling loop that runs until activity.running turns false, sleeping 100 ms after each active
 * pass; it posts elapsed time only while gameState is 1.
 */
package com.oblenex.sapper;

final class GameTicker implements Runnable
{
	final GameActivity activity;

	GameTicker(GameActivity act)
	{
		activity = act;
	}

	// Update time info, follow scrolling of the field and repeat zooming while a zoom button is held.
	@Override
	public final void run()
	{
		while (activity.running)
		{
			if (!activity.gameActive)
				continue;
			if (activity.mineField.miner.gameState == 1)
				GameActivity.postElapsedTime(activity);

			if (activity.savedScrollX != activity.scrollView.getScrollX()
				|| activity.savedScrollY != activity.scrollView.getScrollY())
			{
				activity.scrollY = activity.scrollView.getScrollY();
				activity.scrollX = activity.scrollView.getScrollX();

				boolean blindMode = ((AnalyticsApplication)activity.getApplication()).getGameSettings().blindMode;
				// Blind mode refreshes the viewport on every scroll change. Otherwise touchPending
				// defers the refresh to the first pass where the scroll position has stopped
				// moving.
				if (blindMode)
					activity.updateViewport();
				else
					activity.touchPending = true;
				activity.savedScrollX = activity.scrollX;
				activity.savedScrollY = activity.scrollY;
			}
			else if (activity.touchPending)
			{
				activity.touchPending = false;
				activity.updateViewport();
			}

			if (activity.zoomPressTime > 0
				&& (int)(System.currentTimeMillis() - activity.zoomPressTime) >= activity.getResources().getInteger(R.integer.zoom_time_start))
			{
				activity.changeZoom(activity.zoomDirection, activity.getResources().getInteger(R.integer.zoom_step) * 2);
				// Moving zoomPressTime forward sets the repeat rate. For example, with a start of
				// 500 and a step of 200, zooms fire at about 500, 700 and 900 ms of holding.
				activity.zoomPressTime += activity.getResources().getInteger(R.integer.zoom_time_step);
			}

			try { Thread.sleep(100); } catch (final Exception e) {}
		}
	} 
}
