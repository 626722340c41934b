/*
 * Toggles the flag on a closed or flagged cell on a long press, keeping flagCount and changedCells
 * in step, then redraws that cell, updates the counters and announces it. It returns false,
 * leaving the press unconsumed, when the game is inactive or locked at gameState -1. Otherwise it
 * returns true, even when an open cell is pressed and nothing changes.
 */
package com.oblenex.sapper;

import android.view.View;
import android.widget.ImageButton;

final class CellLongClickListener implements View.OnLongClickListener
{
	final GameActivity activity;

	CellLongClickListener(GameActivity act)
	{
		activity = act;
	}

	@Override
	public final boolean onLongClick(View sender)
	{
		if (!activity.gameActive)
			return false;
		if (activity.mineField.miner.gameState == -1)
		{
			((AnalyticsApplication)activity.getApplication()).getSoundPlayer().playSound(R.raw.lock);
			return false;
		}
		else
		{
			int n = Board.idForIndex(sender.getId());
			Cell c = activity.mineField.getCellAt(n);
			// Taken before the toggle, so both flagging and unflagging redraw, while open cells
			// skip the redraw.
			boolean mark = c.state == -1 || c.state == 1; 
			Miner miner = activity.mineField.miner;
			SoundPlayer player = ((AnalyticsApplication)activity.getApplication()).getSoundPlayer();
			// Toggle the flag on a closed cell
			if (n >= 0 && n < miner.cellCount())
			{
				int row = n / miner.cols,
					col = n % miner.cols;
				switch (miner.cells[row][col].state)
				{
				case -1:
					player.playSound(R.raw.check_on);
					miner.cells[row][col].state = 1;
					// flagCount changes by exactly one per toggle; each toggled cell is also
					// appended to changedCells.
					miner.flagCount++;
					miner.changedCells.add(miner.cells[row][col]);
					break;
				case 1:
					player.playSound(R.raw.check_off);
					miner.cells[row][col].state = -1;
					miner.flagCount--;
					miner.changedCells.add(miner.cells[row][col]);
					break;
				default:
					break;
				}
			}
			if (mark)
			{
				GameActivity.redrawCell(activity, (ImageButton)sender, c);
				activity.updateCounters();
				if (!((AnalyticsApplication)activity.getApplication()).getGameSettings().blindMode)
					SpeechController.speakWithId(activity.context, activity.getString(R.string.cell_open, sender.getContentDescription()), "info");
			}
		}
		return true;
	} 
}
