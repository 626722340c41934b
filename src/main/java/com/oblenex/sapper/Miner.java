/*
 * Holds a minesweeper board of Cell objects and applies the effect of opening a cell. The
 * constructor checks the size, builds the grid and asks the native nvMined routine for each cell's
 * adjacent-mine count, where -1 marks a mine. open then changes cell states, floods through zero
 * cells with openAround, plays sounds through the given SoundPlayer and records touched cells in
 * changedCells. On a win or loss it calls finish, which sets gameState and reveals the board.
 */
package com.oblenex.sapper;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;

public class Miner {

	/**
	 * Collects each cell that open or openAround turns from closed to opened; finish empties it.
	 */
	public ArrayList<Cell> changedCells = new ArrayList<Cell>();
	int rows;
	int cols;
	int mineCount;
	Cell[][] cells;
	int gameState; // not ready/ready/playing/lost/won   -1/0/1/2/3
	int openedCount;
	int flagCount;
	private native int[] nvMined(int rows, int cols, int mineCount);
	
	public Miner(int rows, int cols, int mineCount){
		// A board smaller than 2x2, or one with no mine-free cell, falls back to 4x4 with 2 mines.
		if(rows<2||cols<2||mineCount>=rows*cols){
			this.rows = 4; this.cols = 4; this.mineCount = 2;
		} else{ this.rows = rows; this.cols = cols; this.mineCount = mineCount; }
		
		this.gameState = -1;
		this.openedCount = 0;
		// The static block must have loaded the native library before placeMines calls nvMined.
		this.flagCount = 0;
		cells = new Cell[this.rows][this.cols];
		for(int r = 0; r < this.rows; r++)
			for(int c = 0; c < this.cols; c++){
				Cell cell = new Cell(r,c);
				cells[r][c] = cell;
			}
		placeMines();
	}
	
	final void placeMines(){
		// The native result holds one value per cell in row-major order, so index i maps to row
		// i/cols and column i%cols; on a 4x4 board, i=6 is row 1, column 2. A null or wrong-length
		// array leaves gameState at -1.
		int[] mined = nvMined(this.rows, this.cols, this.mineCount);
		if(mined!=null&&mined.length==cellCount()){
			for(int i=0; i<mined.length; i++)
				cells[i/cols][i%cols].adjacentMines = mined[i];
			gameState = 0;
		}
	}
	
	// cell states: -1 closed, 0 opened, 1 flagged, 2 wrongly flagged, 3 exploded
	public final void open(int idx, SoundPlayer player){
		if(idx>=0&&idx<cellCount()){
			int r = idx/cols;
			int c = idx%cols;
			if(gameState==0) gameState = 1;
			switch(cells[r][c].state){
			case -1:
				player.playSound(R.raw.open);
				openedCount +=1;
				cells[r][c].state = 0;
				changedCells.add(cells[r][c]);
				// A cell with no adjacent mines also opens its neighbours, and openAround returns
				// how many it opened so the count stays exact.
				if(cells[r][c].adjacentMines==0){
					player.playSound(R.raw.openaround);
					openedCount += openAround(r,c);
				} else if(cells[r][c].adjacentMines==-1){
					player.playSound(R.raw.boom);
					if(player.enabled){
						Vibrator v = (Vibrator) player.context.getSystemService(Context.VIBRATOR_SERVICE);
				        v.vibrate(600);
					}
					cells[r][c].state = 3;
					// The exploded cell was counted as opened just above, so it is taken back out
					// of the safe-cell count.
					openedCount -= 1;
					finish(false);
				}
				// On the 4x4 fallback with 2 mines, the game is won once 14 cells are open.
				if(openedCount + mineCount == cellCount()) finish(true);						
				break;
			case 1:
				player.playSound(R.raw.lock);
				break;
			default:			
				break;
			}
		}
	}
	
	private int openAround(int r, int c){
		int result = 0;
		for(int i=-1; i<2; i++)
			for(int j=-1; j<2; j++){
				// Only closed cells are opened, so flagged cells and already opened ones
				// (including the centre) are skipped, and the recursion cannot revisit a cell.
				if(inBounds(r+i,c+j)&&cells[r+i][c+j].state==-1){
					cells[r+i][c+j].state = 0;
					changedCells.add(cells[r+i][c+j]);
					result += 1;
					if(cells[r+i][c+j].adjacentMines==0)
						result += openAround(r+i,c+j);
				}
			}
		return result;
		
	}
	
	private boolean inBounds(int r, int c){
		return r>=0 && r<rows && c>=0 && c<cols;
	}
		
	private void finish(boolean won){
		if(won){
			// The state moves to won or lost only from playing; the board is then revealed, and
			// flags on non-mine cells become wrongly flagged.
			if(gameState==1) gameState = 3;
		} else{ if(gameState==1) gameState = 2; }
		for(int r=0; r<rows; r++)
			for(int c=0; c<cols; c++)
				if(cells[r][c].state==-1)
					cells[r][c].state = 0;
				else if(cells[r][c].state==1&&inBounds(r,c)&&cells[r][c].adjacentMines!=-1)
					cells[r][c].state = 2;
		changedCells.clear();
	}
	
	public final boolean isFlagged(int row, int col){
		return inBounds(row,col)&&cells[row][col].state == 1;
	}
	
	public final int cellCount(){
		return cols*rows;
	}
	
	public final Cell getCell(int row, int col){
		return inBounds(row, col) ? cells[row][col] : null;
	}
		
	static{ System.loadLibrary("sapper"); }

}
