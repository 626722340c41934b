/*
 * One board cell: state is -1 closed, 0 open or 1 flagged, and getDisplayValue shows an open cell
 * with 3 adjacent mines as 103.
 */
package com.oblenex.sapper;

public final class Cell
{
	public String description;

	public int row, col, state, adjacentMines;

	public Cell(int r, int c)
	{
		row = r;
		col = c;
		state = -1;
		adjacentMines = 0;
	}

	public final int getDisplayValue()
	{
		return state == 0 ? 100 + adjacentMines
			: state;
	}

	@Override
	public final String toString()
	{
		return "{r: "+row+", c: "+col+", s: '"+description+"', cs: "+state+", ms: "+adjacentMines+"}";
	}
}
