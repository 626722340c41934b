/*
 * Handles a tap on a board cell according to its state. A closed cell is opened, or in quick mode
 * flagged through a long click. An open numbered cell whose flagged neighbours equal its mine
 * count opens its closed neighbours, and other taps end without a refresh. After an opening the
 * listener redraws the field, updates the counters and speech, then handles a win or a loss. A
 * loss sets gameState to -1, so later taps only play the lock sound.
 */
package com.oblenex.sapper;

import android.view.View;

final class CellClickListener implements View.OnClickListener
{
	final GameActivity activity;

	CellClickListener(GameActivity act)
	{
		activity = act;
	}

	@Override
	public final void onClick(View sender)
	{
		if (!activity.gameActive)
			return;
		if (activity.mineField.miner.gameState == -1)
			((AnalyticsApplication)activity.getApplication()).getSoundPlayer().playSound(R.raw.lock);
		else
		{
			int n = Board.idForIndex(sender.getId());
			boolean cont;
			Cell c = activity.mineField.getCellAt(n);
			switch (c.state)
			{
			case -1: // Closed cell
				if (activity.quickMode)
				{
					sender.performLongClick();
					cont = false;
					break;
				}
				if (activity.mineField.miner.gameState == 0)
					activity.startTime = System.currentTimeMillis();
				cont = true;
				break;
			case 0: // Opened cell: open the closed neighbours once all its mines are flagged
				cont = false;
				if (c.adjacentMines > 0)
				{
					Miner miner = activity.mineField.miner;
					int flagged = 0;
					// Counts flags among the eight neighbours: columns col-1 and col+1 on each of
					// the three rows, and col itself only on the rows above and below.
					for (int d = -1; d < 2; d++)
					{
						if (miner.isFlagged(c.row + d, c.col - 1))
							flagged++;
						if (d != 0 && miner.isFlagged(c.row + d, c.col))
							flagged++;
						if (miner.isFlagged(c.row + d, c.col + 1))
							flagged++;
					}
					if (c.adjacentMines == flagged)
					{
						SoundPlayer player = ((AnalyticsApplication)activity.getApplication()).getSoundPlayer();
						int row = n / miner.cols,
							col = n % miner.cols;
						for (int d = -1; d < 2; d++)
						{
							// Neighbours for which getCell gives null are skipped, so edge cells
							// open only on-board neighbours. For example, a 2 with two flagged
							// neighbours opens up to six others.
							if (miner.getCell(row + d, col - 1) != null && miner.getCell(row + d, col - 1).state == -1)
								miner.open((row + d) * miner.cols + (col - 1), player);
							if (d != 0 && miner.getCell(row + d, col) != null && miner.getCell(row + d, col).state == -1)
								miner.open((row + d) * miner.cols + col, player);
							if (miner.getCell(row + d, col + 1) != null && miner.getCell(row + d, col + 1).state == -1)
								miner.open((row + d) * miner.cols + (col + 1), player);
						}
						cont = true;
					}
				}
				if (!cont)
					((AnalyticsApplication)activity.getApplication()).getSoundPlayer().playSound(R.raw.lock);
				break;
			case 1: // Flagged cell
				if (activity.quickMode)
					sender.performLongClick();
				// fall through
			default:
				cont = false;
				break;
			}

			// In quick mode the tapped cell is never opened here; only the chord above opens
			// cells.
			if (!activity.quickMode)
				activity.mineField.miner.open(n, ((AnalyticsApplication)activity.getApplication()).getSoundPlayer());
			if (!cont)
				return;
			GameActivity.refreshField(activity);
			activity.updateCounters();
			if (!((AnalyticsApplication)activity.getApplication()).getGameSettings().blindMode)
				SpeechController.speakWithId(activity.context, activity.getString(R.string.cell_open, sender.getContentDescription()), "open");

			if (activity.mineField.miner.gameState == 3) // Won
			{
				activity.pausedTime = System.currentTimeMillis();
				activity.updateTimer(activity.pausedTime - activity.startTime);
				activity.recordsDialog.showRecordsDialog(activity);
			}
			else if (activity.mineField.miner.gameState == 2) // Lost
			{
				activity.pausedTime = System.currentTimeMillis();
				((AnalyticsApplication)activity.getApplication()).getSoundPlayer().playTrack(AppSettings.soundLose);
				activity.mineField.miner.gameState = -1;
			}
		}
	}
}
