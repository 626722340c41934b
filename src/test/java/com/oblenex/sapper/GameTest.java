/*
 * Robolectric tests of the game screen on real boards. Each test opens the main screen, then
 * GameActivity for a level through Launch. It drives cells through their buttons, touches, menu
 * items and dialogs, and reads Miner and Cell state, the counters, the minimap bitmap, the sound
 * pool and the saved statistics file. Mine placement varies, so helpers re-lay mines until a
 * wanted cell exists. Dialogs are checked across recreation by rebuilding the activity through its
 * controller. tearDown clears the game's running flag after each test.
 */
package com.oblenex.sapper;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The game screen, on boards laid by the real Miner and libsapper.
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private AnalyticsApplication app;
	private GameActivity game;
	private ActivityController<GameActivity> controller;

	@Before
	public void setUp() throws Exception {
		Launch.reset();
		// Records are saved under external storage, so it is marked mounted before any game
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (game != null)
			game.running = false;
	}

	private GameActivity start(String level) throws Exception {
		Launch.startLauncher();
		controller = Robolectric.buildActivity(GameActivity.class, Launch.levelIntent(level)).setup();
		game = controller.get();
		// Launch.draw runs on every new or rebuilt screen before the tests read view sizes, the
		// minimap or scroll positions.
		Launch.draw(game);
		// The start track of the main screen ends.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return game;
	}

	private ImageButton button(int index) {
		// Buttons are found by Board.idForIndex, with indexes running row by row. On expert, with
		// 30 columns, index 29 is A30 and index 30 is B1.
		return (ImageButton) game.fieldTable.findViewById(Board.idForIndex(index));
	}

	private Cell cell(int index) {
		return game.mineField.getCellAt(index);
	}

	// The cell and its neighbours on the board.
	private java.util.List<Cell> block(Cell c) {
		java.util.List<Cell> cells = new java.util.ArrayList<Cell>();
		// getCell returns null outside the board and those cells are skipped, so a corner cell
		// yields 4 cells and an inner cell 9.
		for (int r = c.row - 1; r <= c.row + 1; r++)
			for (int col = c.col - 1; col <= c.col + 1; col++)
				if (game.mineField.miner.getCell(r, col) != null)
					cells.add(game.mineField.miner.getCell(r, col));
		return cells;
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private ShadowSoundPool pool() throws Exception {
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("pool");
		field.setAccessible(true);
		// The pool field of SoundPlayer is private, so reflection reads it to reach Robolectric's
		// shadow and its record of played sounds.
		return shadowOf((SoundPool) field.get(app.getSoundPlayer()));
	}

	// Lays mines again until a cell passes the check; returns its index.
	private int layUntil(java.util.function.IntPredicate wanted) {
		for (;;) {
			// Each pass re-lays the whole board and scans cells from index 0. The predicate must
			// be one some layout can satisfy, or the loop does not end.
			game.mineField.miner.placeMines();
			for (int i = 0; i < game.mineField.miner.cellCount(); i++)
				if (wanted.test(i))
					return i;
		}
	}

	private int minimapPixel(Cell c) {
		Bitmap bitmap = Bitmap.createBitmap(game.cellView.getWidth(), game.cellView.getHeight(), Bitmap.Config.ARGB_8888);
		game.cellView.draw(new Canvas(bitmap));
		int size = game.cellView.cellSize;
		// Samples the center of the cell's square, whose side is cellSize pixels. With size 4, the
		// cell at row 2, col 3 is read at (14, 10).
		return bitmap.getPixel(c.col * size + size / 2, c.row * size + size / 2);
	}

	private void touch(View view, int action, float x, float y) {
		// The event goes straight to the activity's onTouch, not through view dispatch; the meta
		// state is 0.
		game.onTouch(view, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void drag(float x0, float y0, float x1, float y1) {
		long time = SystemClock.uptimeMillis();
		game.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// A down, a halfway move, a final move and an up go through dispatchTouchEvent, so the
		// scroll view's interception and touch-slop check take part.
		game.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		game.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x1, y1, 0));
		game.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private void press(View button) {
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
	}

	private DialogFragment dialog(String tag) {
		ShadowLooper.idleMainLooper();
		return (DialogFragment) game.getFragmentManager().findFragmentByTag(tag);
	}

	private void press(String tag, int which) {
		((AlertDialog) dialog(tag).getDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	// The screen is built anew, as when the device turns.
	private void rebuild() {
		// Idling first lets dialogs already asked for be added before recreate saves the screen,
		// so they come back on the new activity.
		ShadowLooper.idleMainLooper();
		controller.recreate();
		game = controller.get();
		Launch.draw(game);
	}

	private Menu menu() {
		Menu menu = new PopupMenu(game, game.timerView).getMenu();
		game.onCreateOptionsMenu(menu);
		return menu;
	}

	// Opens every safe closed cell by tapping it.
	private void openAllSafeCells() {
		// Closed cells have state -1 and mines have adjacentMines -1. The loop stops once
		// gameState reaches 3, and cells opened by a flood fill fail the state test and are not
		// tapped.
		for (int i = 0; i < game.mineField.miner.cellCount() && game.mineField.miner.gameState != 3; i++)
			if (cell(i).state == -1 && cell(i).adjacentMines != -1)
				button(i).performClick();
	}

	@Test
	public void fieldShowsCellsTimerCountersAndMinimap() throws Exception {
		// Each row gives level name, rows, columns and mines; for example, expert expects 16 rows
		// of 30 buttons and 99 unmarked mines.
		for (String[] level : new String[][] {{"trainee", "6", "6", "6"}, {"beginner", "8", "8", "10"}, {"expert", "16", "30", "99"}}) {
			start(level[0]);
			int rows = Integer.parseInt(level[1]), cols = Integer.parseInt(level[2]);
			assertEquals(rows, game.fieldTable.getChildCount());
			for (int i = 0; i < rows * cols; i++)
				assertNotNull(button(i));
			assertEquals("A1, closed", button(0).getContentDescription().toString());
			// The last cell joins the row letter and column number; on beginner, row 8 is 'H',
			// giving "H8, closed".
			assertEquals((char) ('A' + rows - 1) + "" + cols + ", closed", button(rows * cols - 1).getContentDescription().toString());
			assertEquals("000.0 s", text(R.id.tvTimer));
			assertEquals(String.valueOf(rows * cols), text(R.id.tvClosedCells));
			assertEquals(level[3], text(R.id.tvUnmarkedMines));
			assertEquals(game.cellView.closeColor, minimapPixel(cell(0)));
			// Stops this level's game before the next level starts in the same test.
			game.running = false;
		}
	}

	@Test
	public void tapFloodFillsEmptyCellsAndRedrawsThem() throws Exception {
		start("beginner");
		Miner miner = game.mineField.miner;
		// A cell with no mines around makes the first tap flood, so every cell of its block must
		// end open with state 0.
		int zero = layUntil(i -> cell(i).adjacentMines == 0);
		button(zero).performClick();
		Cell c = cell(zero);
		assertEquals(1, miner.gameState);
		assertTrue(miner.openedCount > 1);
		for (Cell next : block(c))
			assertEquals(0, next.state);
		// The closed counter is 64 minus the opened cells on the 8 by 8 beginner board.
		assertEquals(String.valueOf(64 - miner.openedCount), text(R.id.tvClosedCells));
		assertEquals(c.description + ", 0 mines around", button(zero).getContentDescription().toString());
		assertEquals(game.cellView.openColor, minimapPixel(c));
		assertTrue(pool().wasResourcePlayed(R.raw.openaround));
	}

	@Test
	public void tapOnNumberOpensNeighboursOnlyWhenFlagsMatch() throws Exception {
		start("beginner");
		int number = layUntil(i -> cell(i).adjacentMines == 1);
		button(number).performClick();
		Cell c = cell(number);
		pool().clearPlayed();
		// Tapping an opened number with no flags around only plays the lock sound. After each mine
		// in its block is flagged by a long press, the same tap opens the rest. Mines then keep
		// state 1 and all other cells state 0.
		button(number).performClick();
		assertTrue(pool().wasResourcePlayed(R.raw.lock));
		for (Cell next : block(c))
			if (next.adjacentMines == -1)
				button(game.mineField.index(next.row, next.col)).performLongClick();
		button(number).performClick();
		for (Cell next : block(c))
			assertEquals(next.adjacentMines == -1 ? 1 : 0, next.state);
	}

	@Test
	public void openingAMineEndsTheGame() throws Exception {
		start("beginner");
		Miner miner = game.mineField.miner;
		int safe = layUntil(i -> cell(i).adjacentMines > 0);
		// The loop keeps the highest-index mine and the highest safe cell other than the first
		// tap, which becomes the wrong flag.
		int wrongFlag = -1, mine = -1;
		for (int i = 0; i < 64; i++)
			if (cell(i).adjacentMines == -1)
				mine = i;
			else if (i != safe)
				wrongFlag = i;
		button(safe).performClick();
		button(wrongFlag).performLongClick();
		button(mine).performClick();
		// After the blast, the mine shows state 3, the wrong flag state 2, and no cell stays
		// closed.
		assertEquals(3, cell(mine).state);
		assertEquals(2, cell(wrongFlag).state);
		for (int i = 0; i < 64; i++)
			assertTrue(cell(i).state != -1);
		assertEquals(game.cellView.boomColor, minimapPixel(cell(mine)));
		assertTrue(pool().wasResourcePlayed(R.raw.boom));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(AppSettings.soundLose, playingTrack());
		// gameState -1 follows the loss; later taps only play the lock sound.
		assertEquals(-1, miner.gameState);
		pool().clearPlayed();
		button(safe).performClick();
		assertTrue(pool().wasResourcePlayed(R.raw.lock));
	}

	// The track the sound player is playing, or -2 when none plays.
	private int playingTrack() throws Exception {
		if (!app.getSoundPlayer().player.isPlaying())
			return -2;
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("currentTrack");
		field.setAccessible(true);
		return field.getInt(app.getSoundPlayer());
	}

	@Test
	public void openingTheLastSafeCellWinsAndRecordsTheTime() throws Exception {
		start("trainee");
		openAllSafeCells();
		// The win sets pausedTime, which freezes the clock; the next looper idle must leave the
		// timer text unchanged.
		assertTrue(game.pausedTime > 0);
		DialogFragment records = dialog("RECORDS_DIALOG");
		assertNotNull(records);
		assertEquals(AppSettings.soundWin, playingTrack());
		String frozen = text(R.id.tvTimer);
		ShadowLooper.idleMainLooper();
		assertEquals(frozen, text(R.id.tvTimer));
		ListView list = (ListView) records.getDialog().findViewById(R.id.lvRecords);
		assertEquals(1, list.getAdapter().getCount());
		File saved = new File(Environment.getExternalStorageDirectory(), "BlindDroidMinesweeper/statistics.xml");
		String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("name=\"trainee\""));
		// The saved time is pausedTime minus startTime, stored at place 1 since the file held no
		// records.
		assertTrue(xml.contains(">" + (game.pausedTime - game.startTime) + "</record>"));
		assertTrue(xml.contains("place=\"1\""));
	}

	// Saves ten trainee records, the first one `first` ms long and each a second longer; returns their folder.
	private File saveTraineeRecords(int first) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "BlindDroidMinesweeper");
		folder.mkdirs();
		StringBuilder xml = new StringBuilder("<statistics><level name=\"trainee\" rows=\"6\" cols=\"6\" mines=\"6\">");
		for (int i = 0; i < 10; i++)
			xml.append("<record date=\"").append(1000 + i).append("\">").append(first + i * 1000).append("</record>");
		FileWriter writer = new FileWriter(new File(folder, "statistics.xml"));
		writer.write(xml.append("</level></statistics>").toString());
		writer.close();
		return folder;
	}

	@Test
	public void winEntersRecordListKeepsTenAndShowsThePushedOutEntry() throws Exception {
		File folder = saveTraineeRecords(100000);
		start("trainee");
		openAllSafeCells();
		DialogFragment records = dialog("RECORDS_DIALOG");
		ListView list = (ListView) records.getDialog().findViewById(R.id.lvRecords);
		// A win faster than all ten gives 11 rows: the new record first and highlighted, and the
		// 109000 ms record last as the pushed-out row. The file keeps only places 1 to 10.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(game.pausedTime - game.startTime, ((Record) list.getAdapter().getItem(0)).elapsedTime);
		assertEquals(109000, ((Record) list.getAdapter().getItem(10)).elapsedTime);
		assertEquals(0xFFFFE082, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
		String saved = new String(Files.readAllBytes(new File(folder, "statistics.xml").toPath()), StandardCharsets.UTF_8);
		assertFalse(saved.contains(">109000<"));
		assertTrue(saved.contains(">108000<"));
		assertTrue(saved.contains("place=\"10\"") && !saved.contains("place=\"11\""));
		press("RECORDS_DIALOG", AlertDialog.BUTTON_POSITIVE);
		// Menu Records shows the saved list and adds nothing.
		game.onOptionsItemSelected(menu().findItem(R.id.menu_records));
		list = (ListView) dialog("RECORDS_DIALOG").getDialog().findViewById(R.id.lvRecords);
		// Reopened from the menu, the list holds only the ten saved entries, with no pushed-out
		// row.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(game.pausedTime - game.startTime, ((Record) list.getAdapter().getItem(0)).elapsedTime);
	}

	@Test
	public void winOutsideAFullListPlaysTheTriumphTrack() throws Exception {
		saveTraineeRecords(1000);
		start("trainee");
		// A cell with mines around opens alone, so the first tap starts the clock before startTime
		// is moved back.
		int first = layUntil(i -> cell(i).adjacentMines > 0);
		button(first).performClick();
		// The game has run longer than all ten saved records.
		game.startTime -= 20000;
		openAllSafeCells();
		ListView list = (ListView) dialog("RECORDS_DIALOG").getDialog().findViewById(R.id.lvRecords);
		// With saved times of 1 to 10 s and a run over 20 s, the list stays at ten and the tick
		// track plays instead of the win track.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(AppSettings.soundTick, playingTrack());
	}

	@Test
	public void longPressFlagsAndQuickButtonMakesTapsFlag() throws Exception {
		start("beginner");
		button(0).performLongClick();
		assertEquals(1, cell(0).state);
		assertEquals("9", text(R.id.tvUnmarkedMines));
		assertEquals("A1, flagged", button(0).getContentDescription().toString());
		button(0).performLongClick();
		assertEquals(-1, cell(0).state);
		assertEquals("10", text(R.id.tvUnmarkedMines));
		View quick = game.findViewById(R.id.btnQuickChecked);
		// While the quick button is held down, a tap flags instead of opening; the up event clears
		// quickMode.
		touch(quick, MotionEvent.ACTION_DOWN, 1, 1);
		button(5).performClick();
		assertEquals(1, cell(5).state);
		touch(quick, MotionEvent.ACTION_UP, 1, 1);
		assertFalse(game.quickMode);
	}

	@Test
	public void clockRunsAndBackPausesItBehindTheDialog() throws Exception {
		start("beginner");
		int safe = layUntil(i -> cell(i).adjacentMines > 0);
		button(safe).performClick();
		// Moving startTime back 5000 ms, after a short real sleep and an idle, makes the timer
		// read 5.x s.
		game.startTime -= 5000;
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertTrue(text(R.id.tvTimer), text(R.id.tvTimer).startsWith("005."));
		game.onBackPressed();
		assertFalse(game.gameActive);
		assertNotNull(dialog("PAUSE_DIALOG"));
		// Ten seconds of pause
		game.startTime -= 10000;
		game.pauseTime -= 10000;
		press("PAUSE_DIALOG", AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.gameActive);
		// Both times move back 10 s during the pause, and resuming must exclude the pause, so
		// elapsed stays near 5 s rather than 15.
		long elapsed = System.currentTimeMillis() - game.startTime;
		assertTrue(elapsed >= 5000 && elapsed < 9000);
		game.onBackPressed();
		press("PAUSE_DIALOG", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void newGameDialogRestartsLeavesOrResumes() throws Exception {
		start("beginner");
		int safe = layUntil(i -> cell(i).adjacentMines > 0);
		button(safe).performClick();
		button(0).performLongClick();
		game.findViewById(R.id.btnNewGame).performClick();
		assertFalse(game.gameActive);
		// On the new game dialog, negative resumes the same game, positive lays a new 10-mine
		// board with all counters reset, and neutral leaves the screen.
		press("NEW_GAME_DIALOG", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.gameActive);
		assertEquals(0, cell(safe).state);
		game.findViewById(R.id.btnNewGame).performClick();
		press("NEW_GAME_DIALOG", AlertDialog.BUTTON_POSITIVE);
		Miner miner = game.mineField.miner;
		int mines = 0;
		for (int i = 0; i < 64; i++) {
			assertEquals(-1, cell(i).state);
			mines += cell(i).adjacentMines == -1 ? 1 : 0;
		}
		assertEquals(10, mines);
		assertEquals(0, miner.gameState);
		assertEquals("000.0 s", text(R.id.tvTimer));
		assertEquals("64", text(R.id.tvClosedCells));
		assertEquals("10", text(R.id.tvUnmarkedMines));
		assertTrue(button(safe).getContentDescription().toString().endsWith("closed"));
		assertEquals(game.cellView.closeColor, minimapPixel(cell(safe)));
		game.findViewById(R.id.btnNewGame).performClick();
		press("NEW_GAME_DIALOG", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(game.isFinishing());
	}

	@Test
	public void zoomChangesCellSizeAndOkStoresIt() throws Exception {
		start("beginner");
		Menu menu = menu();
		game.onOptionsItemSelected(menu.findItem(R.id.menu_zoom));
		assertEquals(View.VISIBLE, game.findViewById(R.id.rlZoomPanel).getVisibility());
		int step = app.getResources().getInteger(R.integer.zoom_step);
		press(game.zoomInButton);
		// The level is expected to start at size 40, so one zoom-in gives 40 plus zoom_step.
		assertEquals(40 + step, game.zoomLevel);
		// Button width is the zoom level times the display density, truncated to int.
		assertEquals((int) (app.getGameSettings().density * (40 + step)), button(0).getLayoutParams().width);
		game.findViewById(R.id.btnZoomOk).performClick();
		assertEquals(View.GONE, game.findViewById(R.id.rlZoomPanel).getVisibility());
		assertEquals(String.valueOf(40 + step), PreferenceManager.getDefaultSharedPreferences(app).getString("key_all_cell_size", null));
		assertEquals(40 + step, app.getGameSettings().sizeForLevel("beginner"));
		// Cancelling restores the stored size; the size stays within 10..100.
		game.onOptionsItemSelected(menu.findItem(R.id.menu_zoom));
		for (int i = 0; i < 20; i++) {
			press(game.zoomOutButton);
		}
		// Twenty zoom-out presses reach the lower bound of 10, where the zoom-out button is
		// disabled.
		assertEquals(10, game.zoomLevel);
		assertFalse(game.zoomOutButton.isEnabled());
		game.onOptionsItemSelected(menu.findItem(R.id.menu_zoom));
		// Opening the zoom panel again restores the stored size and drops the unconfirmed 10.
		assertEquals(40 + step, game.zoomLevel);
		assertEquals((int) (app.getGameSettings().density * (40 + step)), button(0).getLayoutParams().width);
		// Without the common size, OK stores the size of this level.
		app.getGameSettings().isCustomLevel = false;
		game.onOptionsItemSelected(menu.findItem(R.id.menu_zoom));
		press(game.zoomInButton);
		game.findViewById(R.id.btnZoomOk).performClick();
		// With isCustomLevel false, OK writes key_beginner_cell_size instead of key_all_cell_size.
		assertEquals(String.valueOf(40 + step), PreferenceManager.getDefaultSharedPreferences(app).getString("key_beginner_cell_size", null));
		assertEquals(40 + step, app.getGameSettings().sizeForLevel("beginner"));
	}

	@Test
	public void minimapTouchAndFocusScrollTheFieldAndRowWrapPlaysBorder() throws Exception {
		start("expert");
		View map = game.findViewById(R.id.rlMapField);
		int before = ((android.widget.RelativeLayout.LayoutParams) game.activZone.getLayoutParams()).leftMargin;
		touch(map, MotionEvent.ACTION_DOWN, 1, 1);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() - 1, map.getHeight() - 1);
		// Releasing the touch at the minimap's far corner scrolls the field to its right edge and
		// moves the active-zone frame right.
		assertEquals(game.scrollView.getChildAt(0).getWidth() - game.scrollView.getWidth(), game.scrollView.getScrollX());
		assertTrue(game.scrollView.getScrollY() > 0);
		assertTrue(((android.widget.RelativeLayout.LayoutParams) game.activZone.getLayoutParams()).leftMargin > before);
		// A drag scrolls the field both ways, kept inside it.
		drag(300, 200, 100, 50);
		// The first drag would push the field 200 px further right and 150 down, but scrollX is
		// already at its maximum, so scrollTo clamps it.
		assertEquals(game.scrollView.getChildAt(0).getWidth() - game.scrollView.getWidth(), game.scrollView.getScrollX());
		int y = game.scrollView.getScrollY();
		drag(100, 50, 300, 100);
		// Dragging 200 right and 50 down moves the view back by exactly that: scrollX drops 200
		// from the maximum and scrollY drops 50.
		assertEquals(game.scrollView.getChildAt(0).getWidth() - game.scrollView.getWidth() - 200, game.scrollView.getScrollX());
		assertEquals(y - 50, game.scrollView.getScrollY());
		// Focus moves through the cells as with a keyboard or a screen reader.
		button(0).requestFocusFromTouch();
		// Focusing the first cell makes requestChildFocus scroll left and up until the cell's
		// drawing rect is in view.
		assertTrue(game.scrollView.getScrollX() < button(0).getWidth());
		assertTrue(game.scrollView.getScrollY() < button(0).getHeight());
		pool().clearPlayed();
		button(28).requestFocus();
		button(29).requestFocus();
		assertFalse(pool().wasResourcePlayed(R.raw.border));
		button(30).requestFocus();
		// On expert's 30 columns, focus from 28 to 29 stays in row A, but 29 to 30 crosses into
		// row B and plays the border sound.
		assertTrue(pool().wasResourcePlayed(R.raw.border));
	}

	@Test
	public void gameMenuItemsDoWhatTheyName() throws Exception {
		start("beginner");
		Menu menu = menu();
		game.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		game.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		game.onOptionsItemSelected(menu.findItem(R.id.menu_records));
		assertNotNull(dialog("RECORDS_DIALOG"));
		press("RECORDS_DIALOG", AlertDialog.BUTTON_POSITIVE);
		game.onOptionsItemSelected(menu.findItem(R.id.menu_sound));
		assertFalse(app.getGameSettings().soundEnabled);
		assertFalse(app.getSoundPlayer().enabled);
		game.onOptionsItemSelected(menu.findItem(R.id.menu_blind));
		// Blind mode from the game menu finishes the screen and starts exactly one new activity
		// for the same level.
		assertTrue(game.isFinishing());
		Intent restarted = shadowOf(game).getNextStartedActivity();
		assertEquals("beginner", restarted.getStringExtra("level_name"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void dialogsComeBackOnARebuiltScreenAndActOnIt() throws Exception {
		start("beginner");
		int safe = layUntil(i -> cell(i).adjacentMines > 0);
		button(safe).performClick();
		game.onBackPressed();
		rebuild();
		// Each dialog returns on the rebuilt screen, and its buttons act on the new activity.
		press("PAUSE_DIALOG", AlertDialog.BUTTON_POSITIVE);
		game.onOptionsItemSelected(menu().findItem(R.id.menu_records));
		rebuild();
		press("RECORDS_DIALOG", AlertDialog.BUTTON_POSITIVE);
		game.findViewById(R.id.btnNewGame).performClick();
		rebuild();
		// The rebuilt screen has its own board, so a safe cell is laid and opened before positive
		// restarts it; the cell is then closed and dialogShowing is cleared.
		safe = layUntil(i -> cell(i).adjacentMines > 0);
		button(safe).performClick();
		press("NEW_GAME_DIALOG", AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, cell(safe).state);
		assertFalse(game.dialogShowing);
	}
}
