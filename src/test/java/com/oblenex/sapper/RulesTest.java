/*
 * Checks the game's model classes without starting any screen: Miner's mine laying, flood fill,
 * win and loss, RecordList ordering and trimming, StatisticsManager reading a damaged XML file,
 * TtsSettings clamping, equality and Parcel round trip, OptionList lookup, and SoundPlayer's
 * gating of playback. Each test builds its own objects, so the tests need no order. Cells are
 * reached through getCell, which the neighbour loops rely on to return null off the board, and
 * through the cells array with a flat index i read as row i / cols and column i % cols.
 */
package com.oblenex.sapper;

import android.media.SoundPool;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The rules the screens rest on: the board, the records, the speech settings, the sound player.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Sound is off through the second argument; the board tests pass this player to open.
	 */
	private final SoundPlayer silent = new SoundPlayer(RuntimeEnvironment.getApplication(), false, 3);

	/**
	 * Counts cells in one state over a flat index; on 16 columns, index 37 is row 2, column 5.
	 */
	private static int count(Miner miner, int state) {
		int n = 0;
		for (int i = 0; i < miner.cellCount(); i++)
			n += miner.cells[i / miner.cols][i % miner.cols].state == state ? 1 : 0;
		return n;
	}

	@Test
	public void minesAreLaidWithTheirNeighbourCounts() {
		// Expert size, 16 by 30 with 99 mines; adjacentMines of -1 marks a mine, and every other
		// cell must hold the number of mines around it.
		Miner miner = new Miner(16, 30, 99);
		int mines = 0;
		for (int r = 0; r < 16; r++)
			for (int c = 0; c < 30; c++) {
				if (miner.getCell(r, c).adjacentMines == -1) {
					mines++;
					continue;
				}
				int around = 0;
				// The 3x3 loop also visits the cell itself, which adds nothing because it is not a
				// mine; off-board neighbours come back null, so a corner cell is checked against
				// three.
				for (int dr = -1; dr <= 1; dr++)
					for (int dc = -1; dc <= 1; dc++)
						if (miner.getCell(r + dr, c + dc) != null && miner.getCell(r + dr, c + dc).adjacentMines == -1)
							around++;
				assertEquals(around, miner.getCell(r, c).adjacentMines);
			}
		assertEquals(99, mines);
		// A newly built board reports gameState 0.
		assertEquals(0, miner.gameState);
		// A board with no safe cell, or smaller than 2x2, becomes 4x4 with 2 mines.
		Miner small = new Miner(3, 3, 9);
		assertEquals(16, small.cellCount());
		assertEquals(2, small.mineCount);
	}

	@Test
	public void floodFillOpensTheEmptyRegionAndItsBorderOnly() {
		Miner miner = new Miner(16, 16, 40);
		int zero = -1;
		// Lays the mines again until some cell has no neighbouring mine; the loop does not bound
		// the number of tries.
		while (zero < 0) {
			miner.placeMines();
			for (int i = 0; i < 256 && zero < 0; i++)
				if (miner.cells[i / 16][i % 16].adjacentMines == 0)
					zero = i;
		}
		// Opening a zero cell spreads, so openedCount must match both the cells in state 0 and the
		// cells listed in changedCells.
		miner.open(zero, silent);
		assertEquals(miner.openedCount, count(miner, 0));
		assertEquals(miner.openedCount, miner.changedCells.size());
		// Each changed cell must be safe and touch an opened zero cell, itself included, so the
		// fill stops one ring past the empty region.
		for (Cell cell : miner.changedCells) {
			assertTrue(cell.adjacentMines >= 0);
			boolean besideOpenZero = false;
			for (int dr = -1; dr <= 1; dr++)
				for (int dc = -1; dc <= 1; dc++) {
					Cell next = miner.getCell(cell.row + dr, cell.col + dc);
					if (next != null && next.state == 0 && next.adjacentMines == 0)
						besideOpenZero = true;
					// An opened empty cell leaves no closed neighbour.
					if (cell.adjacentMines == 0 && next != null)
						assertEquals(0, next.state);
				}
			assertTrue(besideOpenZero);
		}
	}

	@Test
	public void openingEverySafeCellWinsAndAMineLoses() {
		// Opening every non-mine cell of 8 by 8 wins: 64 cells less 10 mines gives the 54 opened
		// cells, and gameState becomes 3.
		Miner won = new Miner(8, 8, 10);
		for (int i = 0; i < 64; i++)
			if (won.cells[i / 8][i % 8].adjacentMines != -1)
				won.open(i, silent);
		assertEquals(3, won.gameState);
		assertEquals(54, won.openedCount);

		Miner lost = new Miner(8, 8, 10);
		// Takes the first mine to open, the last other mine to flag and the last safe cell to
		// flag; with 10 mines on 64 cells all three exist.
		int mine = -1, flaggedMine = -1, safe = -1;
		for (int i = 0; i < 64; i++)
			if (lost.cells[i / 8][i % 8].adjacentMines == -1) {
				if (mine < 0)
					mine = i;
				else
					flaggedMine = i;
			} else
				safe = i;
		lost.cells[safe / 8][safe % 8].state = 1;
		lost.cells[flaggedMine / 8][flaggedMine % 8].state = 1;
		// Hitting a mine sets gameState 2 without counting the hit as opened; afterwards the hit
		// mine is in state 3, the flagged safe cell in 2, the flagged mine still in 1, and no cell
		// is left in state -1.
		lost.open(mine, silent);
		assertEquals(2, lost.gameState);
		assertEquals(0, lost.openedCount);
		assertEquals(3, lost.cells[mine / 8][mine % 8].state);
		assertEquals(2, lost.cells[safe / 8][safe % 8].state);
		assertEquals(1, lost.cells[flaggedMine / 8][flaggedMine % 8].state);
		assertEquals(0, count(lost, -1));
		// A flagged cell does not open.
		Miner flagged = new Miner(8, 8, 10);
		flagged.cells[0][0].state = 1;
		// Index 0 is row 0, column 0, the cell just flagged.
		flagged.open(0, silent);
		assertEquals(1, flagged.cells[0][0].state);
		assertEquals(0, flagged.openedCount);
	}

	@Test
	public void recordsSortByTimeThenNewestAndTrim() {
		// Records order by elapsed time, and on a tie the later timestamp goes first; addRecord
		// returns the new position, so 3000 at 300 lands at 0 ahead of 3000 at 200, 7000 lands at
		// 3, and null gives -1.
		RecordList list = new RecordList("beginner", 8, 8, 10);
		assertEquals(0, list.addRecord(new Record(100, 5000)));
		assertEquals(0, list.addRecord(new Record(200, 3000)));
		assertEquals(0, list.addRecord(new Record(300, 3000)));
		assertEquals(3, list.addRecord(new Record(400, 7000)));
		assertEquals(-1, list.addRecord(null));
		assertEquals(300, ((Record) list.records.get(0)).timestamp);
		assertEquals(200, ((Record) list.records.get(1)).timestamp);
		assertEquals(0, new RecordComparator().compare(new Record(1, 2), new Record(1, 2)));
		// takeRecordAt removes as it returns: index 2 holds 5000 at timestamp 100, two records
		// remain, and index 2 then gives null.
		assertEquals(100, list.takeRecordAt(2).timestamp);
		assertEquals(2, list.records.size());
		assertNull(list.takeRecordAt(2));
	}

	@Test
	public void damagedStatisticsKeepWhatWasReadBeforeTheDamage() throws Exception {
		// Mounted storage lets the manager find its folder; the file written is the one load(true)
		// reads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "BlindDroidMinesweeper");
		folder.mkdirs();
		FileWriter writer = new FileWriter(new File(folder, "statistics-bdmode.xml"));
		// Trainee holds one good record, one with a non-numeric time and one with a non-numeric
		// date; expert lacks rows; beginner breaks off inside a tag.
		writer.write("<statistics><level name=\"Trainee\" rows=\"6\" cols=\"6\" mines=\"6\">"
			+ "<record date=\"10\">4000</record><record date=\"11\">abc</record><record date=\"x\">3000</record></level>"
			+ "<level name=\"expert\" cols=\"30\" mines=\"99\"><record date=\"12\">9000</record></level>"
			+ "<level name=\"beginner\" rows=\"8\" cols=\"8\" mines=\"10\"><record date=\"13\">5000</rec");
		writer.close();
		StatisticsManager manager = new StatisticsManager(RuntimeEnvironment.getApplication());
		// load reports failure, yet trainee, written as Trainee, is found with its one good
		// record, while the level without rows and the cut-off level are absent.
		assertFalse(manager.load(true));
		RecordList trainee = manager.findLevel("trainee");
		assertEquals(1, trainee.records.size());
		assertEquals(4000, ((Record) trainee.records.get(0)).elapsedTime);
		assertNull(manager.findLevel("expert"));
		assertNull(manager.findLevel("beginner"));
		// The other mode's file is missing.
		assertFalse(manager.load(false));
		// The failed load of the other mode leaves none of the earlier levels.
		assertNull(manager.findLevel("trainee"));
	}

	@Test
	public void speechSettingsClampCompareAndTravelInAParcel() {
		TtsSettings settings = new TtsSettings(RuntimeEnvironment.getApplication());
		// Setters clamp: rate 450 reads 300, pitch -5 reads -1, volume 150 reads 100, then -3
		// reads back as 100 while 0 is kept.
		settings.setRate(450);
		settings.setPitch(-5);
		settings.setVolume(150);
		settings.setDriver("");
		settings.setVoice("eng-USA");
		assertEquals(300, settings.rate);
		assertEquals(-1, settings.pitch);
		assertEquals(100, settings.getVolume());
		settings.setVolume(-3);
		assertEquals(100, settings.getVolume());
		settings.setVolume(0);
		assertEquals(0, settings.getVolume());
		// After setDriver with an empty string, the settings match TtsService.NO_DRIVER.
		assertTrue(settings.matchesDriver(TtsService.NO_DRIVER));
		Parcel parcel = Parcel.obtain();
		settings.writeToParcel(parcel, 0);
		// The parcel must be rewound to 0 before CREATOR can read back what writeToParcel wrote.
		parcel.setDataPosition(0);
		TtsSettings copy = (TtsSettings) TtsSettings.CREATOR.createFromParcel(parcel);
		assertEquals(settings, copy);
		copy.setDriver("org.example.tts");
		assertNotEquals(settings, copy);
		assertFalse(settings.matchesDriver("org.example.tts"));
		// copyFrom brings the copy back to the original; the voice then differs both as another
		// code and as NO_VOICE, so equals compares the voice.
		copy.copyFrom(settings);
		copy.setVoice("fra-FRA");
		assertNotEquals(settings, copy);
		copy.setVoice(TtsService.NO_VOICE);
		assertNotEquals(settings, copy);
	}

	@Test
	public void optionListFindsTheLastMatchingKeyOrTheDefault() {
		OptionList list = new OptionList();
		// indexOf returns the last entry with the key, so the duplicate a gives 2, and returns the
		// second argument when no key matches; labels keep insertion order, duplicates included.
		list.add(new OptionEntry("a", "A"));
		list.add(new OptionEntry("b", "B"));
		list.add(new OptionEntry("a", "A again"));
		assertEquals(2, list.indexOf("a", -1));
		assertEquals(1, list.indexOf("b", -1));
		assertEquals(-1, list.indexOf("c", -1));
		assertEquals("[A, B, A again]", list.getLabels().toString());
	}

	@Test
	public void soundPlayerPlaysOnlyLoadedSoundsWhileEnabledOnAKnownStream() throws Exception {
		// Built with sound on; the private streamType starts at defaultStreamType and
		// setStreamType replaces it.
		SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication(), true, 9);
		java.lang.reflect.Field stream = SoundPlayer.class.getDeclaredField("streamType");
		stream.setAccessible(true);
		assertEquals(SoundPlayer.defaultStreamType, stream.getInt(player));
		player.setStreamType(4);
		assertEquals(4, stream.getInt(player));
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("pool");
		field.setAccessible(true);
		// Only lock is loaded, so playing boom plays nothing while lock plays.
		player.loadSound(R.raw.lock);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(player));
		player.playSound(R.raw.boom);
		assertFalse(pool.wasResourcePlayed(R.raw.boom));
		player.playSound(R.raw.lock);
		assertTrue(pool.wasResourcePlayed(R.raw.lock));
		// Turning sound off drops the pool and the player, and a play call reaches no pool;
		// turning it on builds a new pool, whose shadow is fetched again, and lock plays again
		// with no further loadSound.
		player.setEnabled(false);
		assertNull(field.get(player));
		assertNull(player.player);
		player.playSound(R.raw.lock);
		player.setEnabled(true);
		pool = shadowOf((SoundPool) field.get(player));
		player.playSound(R.raw.lock);
		assertTrue(pool.wasResourcePlayed(R.raw.lock));
	}
}
