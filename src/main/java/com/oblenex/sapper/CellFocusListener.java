/*
 * Remembers the cell index that last gained focus and the one that last lost it. It plays the
 * border sound when the two differ in both row and column; for example, with 10 columns, indexes
 * 23 and 12 (row 2 col 3, row 1 col 2) trigger it.
 */
package com.oblenex.sapper;

import android.view.View;

final class CellFocusListener implements View.OnFocusChangeListener
{
	final GameActivity activity;

	CellFocusListener(GameActivity act)
	{
		activity = act;
	}

	@Override
	public final void onFocusChange(View sender, boolean hasFocus)
	{
		// Ids outside the range from cellId(rows, columns) up to cellId(0, 0) are not
		// board cells and are ignored.
		if (sender == null
			|| sender.getId() > activity.mineField.cellId(0, 0)
			|| sender.getId() < activity.mineField.cellId(activity.rows, activity.columns))
			return;
		int n = Board.idForIndex(sender.getId());
		// Also drops indexes beyond the miner's cell count.
		if (n < 0 || n >= activity.mineField.miner.cellCount())
			return;

		if (hasFocus)
			activity.focusedCell = n;
		else
			activity.unfocusedCell = n;

		int r0 = activity.focusedCell / activity.mineField.columns,
			c0 = activity.focusedCell % activity.mineField.columns,
			r1 = activity.unfocusedCell / activity.mineField.columns,
			c1 = activity.unfocusedCell % activity.mineField.columns;
		if (r0 == r1 || c0 == c1)
			return;

		((AnalyticsApplication)activity.getApplication()).getSoundPlayer().playSound(R.raw.border);
	} 
}
