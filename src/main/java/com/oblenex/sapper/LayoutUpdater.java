/*
 * Runnable that moves the active zone to the given layout params and rewrites the accessibility
 * descriptions. The map gets the rows, columns and mines, and the zone names the descriptions of
 * its start and end cells.
 */
package com.oblenex.sapper;

import android.widget.RelativeLayout;

import java.util.Locale;

final class LayoutUpdater implements Runnable
{
	final GameActivity activity;

	private final RelativeLayout.LayoutParams params;
	private final int startRow, startCol, endRow, endCol;

	LayoutUpdater(GameActivity act, RelativeLayout.LayoutParams pr, int r0, int c0, int r1, int c1)
	{
		activity = act;
		params = pr;
		startRow = r0;
		startCol = c0;
		endRow = r1;
		endCol = c1;
	}

	@Override
	public final void run()
	{
		activity.activZone.setLayoutParams(params);
		activity.mapField.setContentDescription(String.format(Locale.getDefault(),
			activity.fieldInfo, activity.rows, activity.columns, activity.mines));
		activity.activZone.setContentDescription(String.format(activity.fieldPosition,
			activity.mineField.getCell(startRow, startCol).description,
			activity.mineField.getCell(endRow, endCol).description));
		// Only when the scroll size equals the view size in both dimensions does the map
		// description also take in the zone's text through fieldFullInfo.
		if (activity.scrollWidth != activity.viewWidth || activity.scrollHeight != activity.viewHeight)
			return;
		activity.mapField.setContentDescription(String.format(activity.fieldFullInfo,
			activity.mapField.getContentDescription(),
			activity.activZone.getContentDescription()));
	}
}
