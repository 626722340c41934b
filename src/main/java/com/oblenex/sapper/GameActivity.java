/*
 * Runs one minesweeper game screen: it reads the level size from the starting intent, builds a
 * Board and a table of ImageButton cells, and draws a scaled-down map of the whole field onto a
 * background view. The cell size, or zoom level, drives applyCellScale. That method sizes the
 * scroll window and the field, then calls updateViewport, which sizes the active-zone marker over
 * the map and posts a LayoutUpdater for the visible rows and columns. A daemon thread runs
 * GameTicker, and the gameActive flag, switched by startTimer and stopTimer, gates onClick,
 * onTouch and onOptionsItemSelected. Lifecycle handlers open a pause dialog while gameState is 1
 * and restart the activity when the blind-mode setting no longer matches the quick button's
 * visibility. Zoom changes are shown live and written to shared preferences only by the OK button.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

// The main activity. Controls the game course.
public class GameActivity extends Activity implements View.OnClickListener,
																											View.OnTouchListener {
	/**
	 * levelName comes from the starting intent and selects both the title string and the per-level
	 * cell-size key; the three field strings are loaded near the end of onCreate.
	 */
	String levelName, timerFormat, timerBlindFormat,
				 fieldInfo, fieldPosition, fieldFullInfo;
	/**
	 * rows, columns and mines first hold the intent extras and are then replaced by the Board's
	 * corrected values. viewWidth and viewHeight are the on-screen window; scrollWidth and
	 * scrollHeight are the full field plus a border on both sides.
	 */
	int rows, columns, mines, viewWidth, viewHeight, scrollWidth, scrollHeight;
	/**
	 * zoomLevel is the cell size before density scaling, and changeZoom keeps it between 10 and
	 * 100. scrollX and scrollY are the offsets that updateViewport maps onto the overview.
	 */
	int zoomLevel, zoomDirection, scrollX, scrollY, savedScrollX, savedScrollY;
	/**
	 * areaWidth and areaHeight are the pixel size of the overview map; the available sizes are the
	 * screen space left after the borders and the info block.
	 */
	private int areaWidth, areaHeight, availableWidth, availableHeight;
	/**
	 * Set true when the timer thread is created and false in onDestroy.
	 */
	boolean running;
	/**
	 * gameActive is false while paused, and every input handler ignores input then; quickMode is
	 * true only while the quick button is held down.
	 */
	boolean gameActive, quickMode;
	Board mineField;
	Context context;
	Tracker tracker;
	String screenName;
	private Button newGameButton;
	/**
	 * Created at most once per activity by startTimer; later calls only reactivate the game.
	 */
	private Thread timerThread;
	private Runnable
					timerRunnable = new GameTicker(this);
	/**
	 * Built on the thread that constructs the activity, so the runnables posted from
	 * postElapsedTime and updateViewport run on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * All times are System.currentTimeMillis values: the game start, a pause stamp, and the moment
	 * a zoom button went down, which is 0 while no zoom button is held.
	 */
	long startTime = 0, pausedTime = 0, pauseTime = 0, zoomPressTime = 0;
	/**
	 * The stored size for this level; cancelling the zoom panel returns to it.
	 */
	private int savedZoomLevel;
	/**
	 * -1 means no cell.
	 */
	int focusedCell = -1, unfocusedCell = -1;
	/**
	 * cellSize is the on-screen pixel size (density times zoomLevel), baseCellSize is the pixel
	 * size of one cell on the overview map, and mapWidth and mapHeight are the full grid in
	 * on-screen pixels.
	 */
	private int cellSize, baseCellSize, mapWidth, mapHeight;
	private int borderSize, fieldBorderSize;
	/**
	 * The two directions are signs that changeZoom multiplies with the step; the rest are resource
	 * ids read when needed.
	 */
	private final int directionDown = -1,
										directionUp = 1,
										borderSizeRes = R.dimen.border_size,
										fieldBorderSizeRes = R.dimen.field_border_size,
										infoBlockSizeRes = R.dimen.info_block_size,
										infoBlockLandSizeRes = R.dimen.info_block_land_size,
										mapHeightRes = R.dimen.map_height,
										zoomStepRes = R.integer.zoom_step,
										zoomTimeStartRes = R.integer.zoom_time_start,
										zoomTimeStepRes = R.integer.zoom_time_step;
	/**
	 * quickHidden records whether onCreate hid the quick button, and onResume compares it with the
	 * current blind setting. zooming tells applyCellScale to resize the cell buttons that already
	 * exist.
	 */
	private boolean quickHidden = false, zooming = false;
	/**
	 * dialogShowing blocks a second new-game dialog and stops onPause and onResume from
	 * re-stamping the pause or reopening the pause dialog.
	 */
	boolean dialogShowing = false, touchPending = false;
	// User interface and background elements.
	BoardBackgroundView cellView;
	RelativeLayout mapField;
	ImageView activZone;
	TwoDScrollView scrollView;
	private LinearLayout fieldLayout;
	TableLayout fieldTable;
	private RelativeLayout gamePanel;
	TextView timerView;
	private RelativeLayout.LayoutParams activZoneParams;
	private TextView closedCellsView, unmarkedMinesView;
	private RelativeLayout zoomPanel;
	ImageButton zoomOutButton, zoomInButton;
	Button zoomOkButton;
	private ImageButton menuButton, quickCheckedButton;
	private NewGameDialog newGameDialog;
	private PauseDialog pauseDialog;
	RecordsDialog recordsDialog;
	private Menu optionsMenu;

	// Return the game time in seconds with one decimal place.
	private static String formatTime(long time) {
		// Seven characters with three decimals, zero-padded: 12345 ms gives "012.345", and
		// dropping the last two characters leaves "012.3". The default locale may use a comma as
		// the decimal separator.
		final String timeFormat = String.format(Locale.getDefault(), "%07.3f",
																						((float) time) / 1000);
		return timeFormat.substring(0, timeFormat.length() - 2);
	}

	// Update the closed cell and unmarked mine counters.
	final void updateCounters() {
		// Closed count is total minus opened minus flagged; for example, 81 cells with 10 opened
		// and 3 flagged gives 68. flagsUnspent goes negative when there are more flags than mines.
		final int closedCount = mineField.miner.cellCount() - mineField.miner.openedCount - mineField.miner.flagCount;
		final int flagsUnspent = mines - mineField.miner.flagCount;
		// The spoken summary is built only when blindMode is false. Math.abs chooses the plural
		// form, so -1 takes the same form as 1, while the signed number is the one formatted.
		if (!((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
			final String closedText = ((AnalyticsApplication)getApplication()).resources.getQuantityString(R.plurals.close_cells,
																								Math.abs(closedCount),
																								closedCount),
									unmarkedText = ((AnalyticsApplication)getApplication()).resources.getQuantityString(R.plurals.unmarked_mines,
																								Math.abs(flagsUnspent),
																								flagsUnspent);
			((TableLayout) findViewById(R.id.tlGameInfo)).setContentDescription(closedText + "; " + unmarkedText);
		}
		closedCellsView.setText(String.valueOf(closedCount));
		unmarkedMinesView.setText(String.valueOf(flagsUnspent));
	}

	// Change the cell size.
	final void applyCellScale(final int scale) {
		// Calculate the cell size and field dimensions.
		cellSize = (int) (((AnalyticsApplication)getApplication()).getGameSettings().density * scale);
		// The offsets reset so the overview marker starts at the top-left after each resize; the
		// scroll view itself is not moved here.
		scrollY = 0; scrollX = 0;
		// For example, 16 columns at cellSize 60 give mapWidth 960, and with fieldBorderSize 4,
		// scrollWidth is 968.
		mapWidth = columns * cellSize;
		scrollWidth = mapWidth + (fieldBorderSize * 2);
		mapHeight = rows * cellSize;
		scrollHeight = mapHeight + (fieldBorderSize * 2);
		// Set the field to the available size.
		viewWidth = scrollWidth; viewHeight = scrollHeight;
		// A positive surplus becomes equal margins on both sides. A field that does not fit is
		// clipped to the available size with no surplus. For example, availableWidth 1000 and
		// viewWidth 968 give a surplus of 32, so each side gets 16 plus borderSize.
		int widthOver = availableWidth - viewWidth,
				heightOver = availableHeight - viewHeight;
		if (widthOver < 0) {viewWidth = availableWidth; widthOver = 0;}
		if (heightOver < 0) {viewHeight = availableHeight; heightOver = 0;}
		// Center the field on the screen.
		final int viewMarginX = widthOver / 2 + borderSize, viewMarginY = heightOver / 2 + borderSize;
		// Three nested sizes: the scroll view is the visible window, fieldLayout holds the full
		// field with padding as the border, and the table is exactly the map size.
		LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
		scrollViewParams.width = viewWidth; scrollViewParams.height = viewHeight;
		scrollViewParams.setMargins(viewMarginX, viewMarginY, viewMarginX, viewMarginY);
		scrollView.setLayoutParams(scrollViewParams);
		FrameLayout.LayoutParams fieldLayoutParams = (FrameLayout.LayoutParams) fieldLayout.getLayoutParams();
		fieldLayoutParams.width = scrollWidth; fieldLayoutParams.height = scrollHeight;
		fieldLayout.setLayoutParams(fieldLayoutParams);
		fieldLayout.setPadding(fieldBorderSize, fieldBorderSize, fieldBorderSize, fieldBorderSize);
		LinearLayout.LayoutParams fieldTableParams = (LinearLayout.LayoutParams) fieldTable.getLayoutParams();
		fieldTableParams.width = mapWidth; fieldTableParams.height = mapHeight;
		fieldTable.setLayoutParams(fieldTableParams);
		// Set the new cell size.
		if (zooming) {
			for (int rowNumber = 0; rowNumber < fieldTable.getChildCount(); rowNumber++) {
				final TableRow row = (TableRow) fieldTable.getChildAt(rowNumber);
				for (int cellNumber = 0; cellNumber < row.getChildCount(); cellNumber++) {
					final ImageButton cell = (ImageButton) row.getChildAt(cellNumber);
					final TableRow.LayoutParams cellParams = (TableRow.LayoutParams) cell.getLayoutParams();
					cellParams.width = cellSize; cellParams.height = cellSize;
					cell.setLayoutParams(cellParams);
				}
				// Rows are reset to wrap content so they follow the new cell size.
				TableLayout.LayoutParams rowParams = (TableLayout.LayoutParams) row.getLayoutParams();
				rowParams.width = TableLayout.LayoutParams.WRAP_CONTENT;
				rowParams.height = TableLayout.LayoutParams.WRAP_CONTENT;
				row.setLayoutParams(rowParams);
			}
		}
		// If field is full size, then no need to show the activ zone indicator.
		if (scrollWidth == viewWidth && scrollHeight == viewHeight) activZone.setVisibility(View.INVISIBLE);
		else activZone.setVisibility(View.VISIBLE);
		// Refreshes the marker and the visible range for the reset offsets.
		updateViewport();
	}

	// Changing zoom level.
	final void changeZoom(final int direction, final int step) {
		// Zooming is not possible beyond the boundary values.
		if ((zoomLevel <= 10 && direction == directionDown) || (zoomLevel >= 100 && direction == directionUp)) return;
		// Apply new zoom level.
		zooming = true;
		// If a step larger than the resource step crosses a bound, the difference is taken back.
		// For example, with a resource step of 5, going down by 10 from level 15 gives 5, which is
		// below 10, so 5 + (5 - 10) * -1 = 10.
		zoomLevel += direction * step;
		if (zoomLevel < 10 || zoomLevel > 100) zoomLevel += (getResources().getInteger(zoomStepRes) - step) * direction;
		// ZoomButtonUpdater receives the direction and runs through runOnUiThread; zooming is
		// cleared right after it is handed over.
		runOnUiThread(new ZoomButtonUpdater(this, direction));
		zooming = false;
	}

	// Change cell appearance.
	final void drawCell(final ImageButton btnCell, final Cell miCell, final boolean maskOnly) {
		// If button have an appropriate state, then no need to change it.
		if (!btnCell.getTag().equals(miCell.getDisplayValue())) {
			// The right and bottom edges are inclusive. With cellSize 10 and column 3, the left
			// and right edges are 30 and 39.
			cellView.cellLeft = miCell.col * cellView.cellSize;
			cellView.cellTop = miCell.row * cellView.cellSize;
			cellView.cellRight = cellView.cellLeft + cellView.cellSize - 1;
			cellView.cellBottom = cellView.cellTop + cellView.cellSize - 1;
			// State 0 is split by adjacentMines, where -1 takes the mine colours; states 1 and 2
			// share the checked colours, state 3 takes the boom colours, and any other value takes
			// the closed colours.
			switch (miCell.state) {
			case 0:
				if (miCell.adjacentMines == -1) {
					cellView.fillColor = cellView.mineColor;
					cellView.borderColor = cellView.mineBorderColor;
				} else {
					cellView.fillColor = cellView.openColor;
					cellView.borderColor = cellView.openBorderColor;
				}
				break;
			case 1:
			case 2:
				cellView.fillColor = cellView.checkedColor;
				cellView.borderColor = cellView.checkedBorderColor;
				break;
			case 3:
				cellView.fillColor = cellView.boomColor;
				cellView.borderColor = cellView.boomBorderColor;
				break;
			default:
				cellView.fillColor = cellView.closeColor;
				cellView.borderColor = cellView.closeBorderColor;
				break;
			}
			// The one-pixel border stroke covers the whole rectangle, and the fill is inset by one
			// pixel so the border stays visible. With cellSize 10 at column 3, the fill spans 31
			// to 38.
			final Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(cellView.borderColor);
			cellView.canvas.drawRect(cellView.cellLeft, cellView.cellTop,
																cellView.cellRight, cellView.cellBottom, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(cellView.fillColor);
			cellView.canvas.drawRect(cellView.cellLeft + 1, cellView.cellTop + 1,
																cellView.cellRight - 1, cellView.cellBottom - 1, paint);
			// Cross out the cell.
			if (miCell.state == 2) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(Color.BLACK);
				paint.setAntiAlias(true);
				// A single diagonal from bottom-left to top-right, inset two pixels from the
				// edges.
				cellView.canvas.drawLine(cellView.cellLeft + 2, cellView.cellBottom - 2,
																	cellView.cellRight - 2, cellView.cellTop + 2, paint);
			}
			// Redraw the background unless the caller redraws it once for a batch of cells.
			if (!maskOnly) cellView.invalidate();
			// Update the correct button state.
			mineField.updateButton(btnCell, miCell);
		}
	}

	// Change a cell appearance and redraw the background.
	static void redrawCell(final GameActivity activity, final ImageButton btnCell, final Cell miCell) {
		// A static wrapper that always invalidates, for callers that redraw one cell at a time.
		activity.drawCell(btnCell, miCell, false);
	}

	// The viewport position.
	final void updateViewport() {
		// Map-pixel distances from the window to each edge, with the border removed, are scaled by
		// area/map to overview pixels. For example, with mapHeight 1600, areaHeight 200,
		// fieldBorderSize 4, scrollY 804 and viewHeight 400: upAzone is 800, giving a top margin
		// of 100; downAzone is 400, giving a bottom margin of 50; so the marker is 50 high, which
		// matches 400 * 200 / 1600.
		final int upAzone = scrollY - fieldBorderSize,
							downAzone = mapHeight - upAzone - viewHeight,
							leftAzone = scrollX - fieldBorderSize,
							rightAzone = mapWidth - leftAzone - viewWidth,
							visibleTop = upAzone < 0 ? 0 : upAzone,
							visibleLeft = leftAzone < 0 ? 0 : leftAzone,
							activMarginTop = areaHeight * visibleTop / mapHeight,
							activMarginBottom = areaHeight * (downAzone < 0 ? 0 : downAzone) / mapHeight,
							activMarginLeft = areaWidth * visibleLeft / mapWidth,
							activMarginRight = areaWidth * (rightAzone < 0 ? 0 : rightAzone) / mapWidth,
							activWidth = areaWidth - activMarginLeft - activMarginRight,
							activHeight = areaHeight - activMarginTop - activMarginBottom;
		activZoneParams.width = activWidth;
		activZoneParams.height = activHeight;
		activZoneParams.setMargins(activMarginLeft, activMarginTop, activMarginRight, activMarginBottom);
		// Determine which field is visible on the screen.
		final int startRow = visibleTop / cellSize;
		final int startColumn = visibleLeft / cellSize;
		int endRow = (int) Math.ceil((viewHeight + visibleTop) / cellSize);
		if (endRow >= rows) endRow = rows - 1;
		int endColumn = (int) Math.ceil((viewWidth + visibleLeft) / cellSize);
		if (endColumn >= columns) endColumn = columns - 1;
		// Update the playing field state from the visible area.
		handler.post(new LayoutUpdater(this, activZoneParams, startRow, startColumn, endRow, endColumn));
	}

	// Update the timer view.
	final void updateTimer(final long time) {
		// Uses the same tenth-of-a-second formatting as the ticker path; the spoken description is
		// set only when blindMode is false.
		final String timeFormat = formatTime(time);
		if (!((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
			timerView.setContentDescription(String.format(timerBlindFormat, timeFormat));
		}
		timerView.setText(String.format(timerFormat, timeFormat));
	}

	// Run a timer.
	final void startTimer() {
		// Only the first call creates the thread; it is a daemon thread, so it does not keep the
		// process alive. Later calls just reactivate input and scrolling.
		if (timerThread == null) {
			running = true;
			gameActive = true;
			timerThread = new Thread(timerRunnable);
			timerThread.setDaemon(true);
			timerThread.start();
		} else {
			gameActive = true;
			scrollView.setEnabled(true);
		}
	}

	// Stop the timer.
	private void stopTimer() {
		// The thread is not stopped: only input and scrolling are switched off. Nothing happens if
		// the timer was never started.
		if (timerThread != null) {
			scrollView.setEnabled(false);
			gameActive = false;
		}
	}

	// Post the elapsed game time to the timer view.
	static void postElapsedTime(final GameActivity activity) {
		// Elapsed time is measured from startTime, and the text is handed to a DescriptionUpdater
		// posted through handler, so the view change runs on the handler's thread whichever thread
		// calls this.
		final String timeFormat = formatTime(System.currentTimeMillis() - activity.startTime);
		activity.handler.post(new DescriptionUpdater(activity, timeFormat));
	}

	// Turn the quick mode off.
	static void releaseQuickMode(final GameActivity activity) {
		// Clears the flag without touching the panel colours that onTouch sets.
		activity.quickMode = false;
	}

	// Redraw the changed cells, or the whole field if no changes are listed.
	static void refreshField(final GameActivity activity) {
		// An empty change list means a full redraw: each cell is drawn with maskOnly true and the
		// background is invalidated once, so a 16x16 field makes 256 drawCell calls and a single
		// invalidate.
		if (activity.mineField.miner.changedCells.isEmpty()) {
			for (int rowNumber = 0; rowNumber < activity.rows; rowNumber++) {
				for (int cellNumber = 0; cellNumber < activity.columns; cellNumber++) {
					activity.drawCell((ImageButton) activity.fieldTable.findViewById(activity.mineField.cellId(rowNumber, cellNumber)),
														activity.mineField.getCell(rowNumber, cellNumber), true);
				}
			}
			activity.cellView.invalidate();
			return;
		}
		// A listed cell redraws and invalidates one by one.
		final int size = activity.mineField.miner.changedCells.size();
		for (int cellNumber = 0; cellNumber < size; cellNumber++) {
			final Cell miCell = (Cell) activity.mineField.miner.changedCells.get(cellNumber);
			activity.drawCell((ImageButton) activity.fieldTable.findViewById(activity.mineField.cellId(miCell.row, miCell.col)),
												miCell, false);
		}
		// Clearing the list afterwards keeps the next refresh from drawing the same cells again.
		activity.mineField.miner.changedCells.clear();
	}

	// Back key handler.
	@Override
	public void onBackPressed() {
		// If the zoom panel is enabled, then cancel it.
		if (zoomPanel.getVisibility() == View.VISIBLE) {
			// Toggling the zoom item through onOptionsItemSelected cancels zooming and restores
			// the saved size. Nothing happens before the options menu exists, or while the game is
			// inactive.
			if (optionsMenu != null) onOptionsItemSelected(optionsMenu.findItem(R.id.menu_zoom));
		// Or exit the game.
		} else {
			// The game is deactivated first. A game in progress (gameState 1) stamps the pause
			// time and shows the pause dialog; any other state closes the activity.
			stopTimer();
			if (mineField.miner.gameState == 1) {
				pauseTime = System.currentTimeMillis();
				pauseDialog.showPauseDialog(this);
		} else finish();
		}
	}

	// Button's handler.
	@Override
	public void onClick(final View buttonView) {
		// All buttons are ignored while the game is inactive.
		if (gameActive) {
			switch (buttonView.getId()) {
			case R.id.btnMenu:
				// Serves as the on-screen replacement for a hardware menu key.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, null);
				break;
			case R.id.btnNewGame:
				stopTimer();
				// The pause is stamped only for a game in progress.
				if (mineField.miner.gameState == 1) pauseTime = System.currentTimeMillis();
				// Show the dialog only once.
				if (!newGameDialog.activity.dialogShowing) {
					newGameDialog.activity.dialogShowing = true;
					newGameDialog.show(getFragmentManager(), "NEW_GAME_DIALOG");
				}
				break;
			case R.id.btnZoomOk: {
				// Save the cell size for the level or for all levels.
				final AppSettings config = ((AnalyticsApplication)getApplication()).getGameSettings();
				final int sizeKey;
				// Custom levels share one key; other levels look up a string resource named
				// "key_<levelName>_cell_size". getIdentifier returns 0 when no such resource
				// exists, and 0 matches no branch below, so nothing is stored in that case.
				if (config.isCustomLevel) {
					sizeKey = R.string.key_all_cell_size;
				} else {
					sizeKey = config.context.getResources()
													.getIdentifier("key_" + levelName + "_cell_size", "string", config.context.getPackageName());
				}
				if (sizeKey == R.string.key_all_cell_size) {
					config.customSize = zoomLevel;
					// The value 40 is saved as "default" and any other level as its decimal text;
					// for example, 55 is saved as "55". The matching config field is updated too,
					// so sizeForLevel sees the change at once.
					PreferenceManager.getDefaultSharedPreferences(config.context).edit()
							.putString(config.context.getString(sizeKey), zoomLevel != 40 ? String.valueOf(zoomLevel) : "default").apply();
				} else if (sizeKey == R.string.key_trainee_cell_size) {
					config.traineeSize = zoomLevel;
					PreferenceManager.getDefaultSharedPreferences(config.context).edit()
							.putString(config.context.getString(sizeKey), zoomLevel != 40 ? String.valueOf(zoomLevel) : "default").apply();
				} else if (sizeKey == R.string.key_beginner_cell_size) {
					config.beginnerSize = zoomLevel;
					PreferenceManager.getDefaultSharedPreferences(config.context).edit()
							.putString(config.context.getString(sizeKey), zoomLevel != 40 ? String.valueOf(zoomLevel) : "default").apply();
				} else if (sizeKey == R.string.key_intermediate_cell_size) {
					config.intermediateSize = zoomLevel;
					PreferenceManager.getDefaultSharedPreferences(config.context).edit()
							.putString(config.context.getString(sizeKey), zoomLevel != 40 ? String.valueOf(zoomLevel) : "default").apply();
				} else if (sizeKey == R.string.key_expert_cell_size) {
					config.expertSize = zoomLevel;
					PreferenceManager.getDefaultSharedPreferences(config.context).edit()
							.putString(config.context.getString(sizeKey), zoomLevel != 40 ? String.valueOf(zoomLevel) : "default").apply();
				}
				// Updating savedZoomLevel stops a later cancel from reverting. Unchecking the item
				// lets the next menu selection open the panel again.
				savedZoomLevel = zoomLevel;
				zoomPanel.setVisibility(View.GONE);
				gamePanel.setVisibility(View.VISIBLE);
				if (optionsMenu != null) optionsMenu.findItem(R.id.menu_zoom).setChecked(false);
				break;
			}
			default:
				break;
			}
		}
	}

	// Activity startup handler.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is requested before the layout is inflated.
		setRequestedOrientation(((AnalyticsApplication)getApplication()).getGameSettings().orientation);
		getActionBar().hide();
		setContentView(R.layout.game);
		context = getApplicationContext();
		timerView = (TextView) findViewById(R.id.tvTimer);
		mapField = (RelativeLayout) findViewById(R.id.rlMapField);
		activZone = (ImageView) findViewById(R.id.ivMapActivZone);
		menuButton = (ImageButton) findViewById(R.id.btnMenu);
		closedCellsView = (TextView) findViewById(R.id.tvClosedCells);
		unmarkedMinesView = (TextView) findViewById(R.id.tvUnmarkedMines);
		scrollView = (TwoDScrollView) findViewById(R.id.tdsField);
		fieldLayout = (LinearLayout) findViewById(R.id.llField);
		fieldTable = (TableLayout) findViewById(R.id.tlField);
		gamePanel = (RelativeLayout) findViewById(R.id.rlGamePanel);
		quickCheckedButton = (ImageButton) findViewById(R.id.btnQuickChecked);
		newGameButton = (Button) findViewById(R.id.btnNewGame);
		zoomPanel = (RelativeLayout) findViewById(R.id.rlZoomPanel);
		zoomOutButton = (ImageButton) findViewById(R.id.btnZoomOut);
		zoomOkButton = (Button) findViewById(R.id.btnZoomOk);
		zoomInButton = (ImageButton) findViewById(R.id.btnZoomIn);
		// Create dialogs.
		newGameDialog = new NewGameDialog(this);
		newGameDialog.setCancelable(false);
		pauseDialog = new PauseDialog(this);
		pauseDialog.setCancelable(false);
		recordsDialog = new RecordsDialog(this);
		recordsDialog.setCancelable(false);

		// Create a new minefield from the selected level options.
		final Intent level = getIntent();
		// Missing size extras default to 0; the Board's corrected values replace these below.
		levelName = level.getStringExtra("level_name");
		rows = level.getIntExtra("level_rows", 0);
		columns = level.getIntExtra("level_cols", 0);
		mines = level.getIntExtra("level_mines", 0);
		// The level name is also the name of the string resource shown in the title.
		setTitle(getString(R.string.activity_title,
								getString(getResources().getIdentifier(levelName, "string", getPackageName()))));
		final CellClickListener clickListener = new CellClickListener(this);
		final CellLongClickListener longClickListener = new CellLongClickListener(this);
		final CellFocusListener focusListener = new CellFocusListener(this);
		// The fifth argument is the negated sound setting.
		mineField = new Board((AnalyticsApplication)getApplication(), rows, columns, mines,
														!((AnalyticsApplication)getApplication()).getGameSettings().soundEnabled,
														clickListener, longClickListener, focusListener);
		// Get the field size as corrected by the board.
		rows = mineField.rows;
		columns = mineField.columns;
		mines = mineField.mineCount;
		borderSize = getResources().getDimensionPixelSize(borderSizeRes);
		fieldBorderSize = getResources().getDimensionPixelSize(fieldBorderSizeRes);
		// Get the available area size.
		if (((AnalyticsApplication)getApplication()).getGameSettings().isPortrait) {
			availableWidth = ((AnalyticsApplication)getApplication()).getGameSettings().screenWidth
											- borderSize * 2;
			availableHeight = ((AnalyticsApplication)getApplication()).getGameSettings().screenHeight
												- getResources().getDimensionPixelSize(infoBlockSizeRes)
												- borderSize * 2;
		} else {
			availableWidth = ((AnalyticsApplication)getApplication()).getGameSettings().screenWidth
												- getResources().getDimensionPixelSize(infoBlockLandSizeRes)
												- borderSize * 2;
			availableHeight = ((AnalyticsApplication)getApplication()).getGameSettings().screenHeight
												- borderSize * 2;
		}
		// Calculate field sizes.
		baseCellSize = getResources().getDimensionPixelSize(mapHeightRes) / rows;
		areaWidth = baseCellSize * columns;
		areaHeight = baseCellSize * rows;
		if (areaWidth > (areaHeight * 2)) {
			baseCellSize = getResources().getDimensionPixelSize(mapHeightRes) * 2 / columns;
			areaWidth = baseCellSize * columns; areaHeight = baseCellSize * rows;
		}
		// Apply the field size.
		RelativeLayout.LayoutParams mapFieldLayoutParams = (RelativeLayout.LayoutParams) mapField.getLayoutParams();
		mapFieldLayoutParams.width = areaWidth;
		mapFieldLayoutParams.height = areaHeight;
		mapField.setLayoutParams(mapFieldLayoutParams);
		// Create a background for the playing field.
		cellView = new BoardBackgroundView(context, areaWidth, areaHeight, baseCellSize);
		// Index 0 places the background below the active-zone marker.
		mapField.addView(cellView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																																	RelativeLayout.LayoutParams.MATCH_PARENT));
		// Restore the saved cell size.
		activZoneParams = (RelativeLayout.LayoutParams) activZone.getLayoutParams();
		savedZoomLevel = ((AnalyticsApplication)getApplication()).getGameSettings().sizeForLevel(levelName);
		// zooming is false here, so only the containers are sized; the buttons below are created
		// at cellSize.
		applyCellScale(savedZoomLevel);
		zoomLevel = savedZoomLevel;
		// Set listeners for buttons.
		newGameButton.setOnClickListener(this);
		zoomOkButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		mapField.setOnTouchListener(this);
		quickCheckedButton.setOnTouchListener(this);
		zoomOutButton.setOnTouchListener(this);
		zoomInButton.setOnTouchListener(this);
		quickMode = false;
		zooming = false;
		savedScrollX = 0; savedScrollY = 0;
		timerFormat = getString(R.string.timer_info);
		timerBlindFormat = getString(R.string.timer_info_blind);
		// startTime is still 0 here, so the timer shows zero.
		updateTimer(startTime);

		// Create the playing field.
		for (int rowNumber = 0; rowNumber < rows; rowNumber++) {
			TableRow tblRow = new TableRow(this);
			for (int cellNumber = 0; cellNumber < columns; cellNumber++) {
				// Create elements.
				final int lastIndex = mineField.miner.cellCount() - 1;
				final int cellIndex = mineField.index(rowNumber, cellNumber);
				final int lastRow = mineField.rows - 1;
				// The Board's cellSize gives each new button its size.
				mineField.cellSize = cellSize;
				final ImageButton btnCell = new ImageButton(mineField.context);
				btnCell.setId(mineField.cellId(rowNumber, cellNumber));
				btnCell.setFocusable(true);
				// Link the focus order through the whole field.
				if (cellIndex > 0) {
					btnCell.setNextFocusLeftId(Board.idForIndex(cellIndex - 1));
					if (rowNumber == 0) btnCell.setNextFocusUpId(mineField.cellId(lastRow, cellNumber - 1));
					else btnCell.setNextFocusUpId(mineField.cellId(rowNumber - 1, cellNumber));
				} else {
					btnCell.setNextFocusLeftId(Board.idForIndex(lastIndex));
				}
				if (cellIndex < lastIndex) {
					btnCell.setNextFocusRightId(Board.idForIndex(cellIndex + 1));
					if (rowNumber == lastRow) btnCell.setNextFocusDownId(mineField.cellId(0, cellNumber + 1));
					else btnCell.setNextFocusDownId(mineField.cellId(rowNumber + 1, cellNumber));
				} else {
					btnCell.setNextFocusRightId(Board.idForIndex(0));
				}
				btnCell.setLayoutParams(new TableRow.LayoutParams(mineField.cellSize, mineField.cellSize));
				btnCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				btnCell.setPadding(0, 0, 0, 0);
				// Set elements properties.
				final Cell miCell = mineField.getCell(rowNumber, cellNumber);
				// The spoken position is positionText filled with a label from Board.COLUMN_LABELS
				// at this row number and the 1-based column number.
				miCell.description = String.format(mineField.positionText,
															Board.COLUMN_LABELS[rowNumber], cellNumber + 1);
				// updateButton sets the button's image and tag, which drawCell later compares.
				mineField.updateButton(btnCell, miCell);
				// Set event listeners.
				btnCell.setOnClickListener(mineField.clickListener);
				btnCell.setOnLongClickListener(mineField.longClickListener);
				btnCell.setOnFocusChangeListener(mineField.focusListener);
				// Add cell to a row.
				tblRow.addView(btnCell);
			}
			// Add a row to a table.
			fieldTable.addView(tblRow);
		}

		// Get button's texts.
		fieldInfo = getString(R.string.field_info);
		fieldPosition = getString(R.string.field_position);
		fieldFullInfo = getString(R.string.field_full_info);

		// Set interface correct values.
		updateViewport();
		updateCounters();

		// Hide the menu button if it has a hardware key.
		if (ViewConfiguration.get(context).hasPermanentMenuKey()) menuButton.setVisibility(View.GONE);
		// Hide the toggle mode button if mode is not blind.
		if (((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
			// quickHidden records the visibility that onResume checks against the blind setting.
			quickCheckedButton.setVisibility(View.VISIBLE);
			quickHidden = false;
		} else {
			quickCheckedButton.setVisibility(View.GONE);
			quickHidden = true;
			// Shift the button to the center.
			if (((AnalyticsApplication)getApplication()).getGameSettings().isPortrait) {
				// In portrait with the quick button gone, the right alignment is removed (a rule
				// value of 0) and the new-game button is centred.
				final RelativeLayout.LayoutParams newGameButtonParams = (RelativeLayout.LayoutParams) newGameButton.getLayoutParams();
				newGameButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				newGameButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				newGameButton.setLayoutParams(newGameButtonParams);
			}
		}

		// Set up tracking.
		screenName = getTitle().toString()+" (Blind Mode "+(((AnalyticsApplication)getApplication()).getGameSettings().blindMode ? "off)" : "on)");
		tracker = ((AnalyticsApplication)getApplication()).getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Bind the volume keys and play the new game sound.
		((AnalyticsApplication)getApplication()).getSoundPlayer().bindVolumeControl(this);
		((AnalyticsApplication)getApplication()).getSoundPlayer().playSound(R.raw.newgame);
	}

	// Create a parameters menu.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is kept so onBackPressed, onPause and the zoom OK button can reach the zoom
		// item.
		getMenuInflater().inflate(R.menu.game, menu);
		optionsMenu = menu;
		MenuItem blindModeMenu = menu.findItem(R.id.menu_blind);
		// The blind-mode item is shown only while a screen reader is enabled.
		blindModeMenu.setVisible(((AnalyticsApplication)getApplication()).getGameSettings().isScreenReaderEnabled());
		blindModeMenu.setChecked(((AnalyticsApplication)getApplication()).getGameSettings().blindMode);
		MenuItem soundMenu = menu.findItem(R.id.menu_sound);
		soundMenu.setChecked(((AnalyticsApplication)getApplication()).getGameSettings().soundEnabled);
		return super.onCreateOptionsMenu(menu);
	}

	// Activity destroy handler.
	@Override
	protected void onDestroy() {
		// Cleared before super, so the ticker thread can see that the activity is ending.
		running = false;
		super.onDestroy();
	}

	// Menu item selection handler.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns false and does nothing while the game is inactive.
		boolean superReturn = false;
		if (gameActive) {
			switch (item.getItemId()) {
			case R.id.menu_about:
				startActivity(new Intent(context, AboutActivity.class));
				break;
			case R.id.menu_settings:
				startActivity(new Intent(context, SettingsActivity.class));
				break;
			case R.id.menu_records:
				// Pauses the game and stamps the pause time, as the new-game button does, before
				// the records dialog opens.
				stopTimer();
				if (mineField.miner.gameState == 1) pauseTime = System.currentTimeMillis();
				recordsDialog.showRecordsDialog(this);
				break;
			case R.id.menu_blind:
				// The setter reports whether the change was accepted. On success, the activity
				// restarts with its own intent, which begins a fresh game in the new mode.
				if (((AnalyticsApplication)getApplication()).getGameSettings().setBlindMode(!item.isChecked())) {
					item.setChecked(!item.isChecked());
					final Intent level = getIntent();
					finish();
					startActivity(level);
				}
				break;
			case R.id.menu_sound:
				// On success, the sound player follows the stored setting rather than the menu
				// item.
				if (((AnalyticsApplication)getApplication()).getGameSettings().setSoundEnabled(!item.isChecked())) {
					item.setChecked(!item.isChecked());
					((AnalyticsApplication)getApplication()).getSoundPlayer().setEnabled(((AnalyticsApplication)getApplication()).getGameSettings().soundEnabled);
				}
				break;
			case R.id.menu_zoom:
				// The check is toggled first, so a checked item means the panel is opening.
				item.setChecked(!item.isChecked());
				// The zooming mode starts.
				if (item.isChecked()) {
					// Zooming always starts from the stored size, not from any earlier unsaved
					// preview.
					savedZoomLevel = ((AnalyticsApplication)getApplication()).getGameSettings().sizeForLevel(levelName);
					zoomLevel = savedZoomLevel;
					zoomPressTime = 0;
					zoomOutButton.setContentDescription(getString(R.string.zoom_out,
																					zoomLevel - getResources().getInteger(zoomStepRes)));
					zoomOkButton.setText(getString(R.string.cell_size, zoomLevel, getString(R.string.ok)));
					zoomInButton.setContentDescription(getString(R.string.zoom_in,
																					zoomLevel + getResources().getInteger(zoomStepRes)));
					// The zoom icons are scaled to 70% of the new-game button height; for example,
					// 100 px becomes 70 px.
					final int zoomButtonSize = (int)(newGameButton.getHeight() * 0.7);
					Bitmap zoomOutImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
					zoomOutImage = Bitmap.createScaledBitmap(zoomOutImage, zoomButtonSize, zoomButtonSize, false);
					zoomOutButton.setImageBitmap(zoomOutImage);
					Bitmap zoomInImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
					zoomInImage = Bitmap.createScaledBitmap(zoomInImage, zoomButtonSize, zoomButtonSize, false);
					zoomInButton.setImageBitmap(zoomInImage);
					gamePanel.setVisibility(View.GONE);
					zoomPanel.setVisibility(View.VISIBLE);
				// Cancel zooming.
				} else {
					// Cancel rescales only when the preview differs, with zooming set so the
					// existing buttons are resized too.
					if (savedZoomLevel != zoomLevel) {
						zooming = true;
						applyCellScale(savedZoomLevel);
						zooming = false;
						zoomLevel = savedZoomLevel;
					}
					zoomPanel.setVisibility(View.GONE);
					gamePanel.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			// super is called for every item handled while active.
			superReturn = super.onOptionsItemSelected(item);
		}
		return superReturn;
	}

	// Activity pause handler.
	@Override
	public void onPause() {
		// An open zoom panel is cancelled, so an unsaved preview size is dropped.
		if (zoomPanel.getVisibility() == View.VISIBLE && optionsMenu != null) onOptionsItemSelected(optionsMenu.findItem(R.id.menu_zoom));
		stopTimer();
		// The pause is stamped only when no dialog has already stamped it.
		if (mineField.miner.gameState == 1 && !dialogShowing) pauseTime = System.currentTimeMillis();
		super.onPause();
	}

	// Options menu preparing handler.
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem blindModeMenu = menu.findItem(R.id.menu_blind);
		blindModeMenu.setVisible(((AnalyticsApplication)getApplication()).getGameSettings().isScreenReaderEnabled());
		blindModeMenu.setChecked(((AnalyticsApplication)getApplication()).getGameSettings().blindMode);
		MenuItem soundMenu = menu.findItem(R.id.menu_sound);
		soundMenu.setChecked(((AnalyticsApplication)getApplication()).getGameSettings().soundEnabled);
		return super.onPrepareOptionsMenu(menu);
	}

	// Activity resume handler.
	@Override
	public void onResume() {
		super.onResume();
		// Restart the activity if the blind mode changes.
		if ((!((AnalyticsApplication)getApplication()).getGameSettings().blindMode && !quickHidden) || (((AnalyticsApplication)getApplication()).getGameSettings().blindMode && quickHidden)) {
			final Intent level = getIntent();
			finish();
			startActivity(level);
		} else {
			// A size changed elsewhere, such as in settings, is applied with the existing buttons
			// resized.
			if (((AnalyticsApplication)getApplication()).getGameSettings().sizeForLevel(levelName) != savedZoomLevel) {
				zoomLevel = ((AnalyticsApplication)getApplication()).getGameSettings().sizeForLevel(levelName);
				zooming = true;
				applyCellScale(zoomLevel);
				zooming = false;
				savedZoomLevel = zoomLevel;
			}
			// A game in progress resumes through the pause dialog; otherwise the timer starts, and
			// its first call creates the thread.
			if (mineField.miner.gameState == 1 && !dialogShowing)
				pauseDialog.showPauseDialog(this);
			else startTimer();
		}
	}

	// Touch events handler.
	@Override
	public boolean onTouch(final View view, final MotionEvent motion) {
		// Active touches are consumed by default; the map case can hand one back.
		boolean superReturn = false;
		if (gameActive) {
			superReturn = true;
			switch (view.getId()) {
			// Move the visible field area by touch.
			case R.id.rlMapField:
				// When the whole field fits, nothing can scroll, so the touch is not consumed.
				if (scrollWidth == viewWidth && scrollHeight == viewHeight) {
					superReturn = false;
					break;
				}
				switch (motion.getAction()) {
				// The new-game button is disabled until the finger lifts, so the two cannot act
				// together.
				case MotionEvent.ACTION_DOWN:
					view.playSoundEffect(SoundEffectConstants.CLICK);
					newGameButton.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The release point picks a quadrant: the left half scrolls to the left edge,
					// otherwise to the right edge (child width minus window width), and the same
					// split applies vertically. For example, with areaWidth 200, a release at x
					// 150 goes right.
					if (motion.getX() < areaWidth / 2) scrollX = 0;
					else scrollX = scrollView.getChildAt(0).getWidth() - scrollView.getWidth();
					if (motion.getY() < areaHeight / 2) scrollY = 0;
					else scrollY = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
					scrollView.scrollTo(scrollX, scrollY);
					// The offsets are saved, and the marker is recomputed from them before its
					// description is spoken.
					savedScrollX = scrollX; savedScrollY = scrollY;
					updateViewport();
					if (!((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
						SpeechController.speakWithId(context, view.findViewById(R.id.ivMapActivZone).getContentDescription().toString(), "checked");
					}
					newGameButton.setEnabled(true);
					// performClick keeps accessibility click handling in step with the touch.
					superReturn = view.performClick();
					break;
				}
				break;
			// Enable and disable the quick blind mode.
			case R.id.btnQuickChecked:
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Quick mode lasts only while the button is held, and the info panel colour
					// shows it.
					quickMode = true;
					findViewById(R.id.rlInfoPanel).setBackgroundResource(R.color.quickModeActiveColor);
					quickCheckedButton.setBackgroundResource(R.drawable.bg_button_pressed);
					newGameButton.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					quickMode = false;
					findViewById(R.id.rlInfoPanel).setBackgroundResource(R.color.quickModeColor);
					quickCheckedButton.setBackgroundResource(R.drawable.bg_button_default);
					newGameButton.setEnabled(true);
					superReturn = view.performClick();
					break;
				}
				break;
			// Zooming.
			case R.id.btnZoomOut:
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The press time and direction are recorded on touch-down.
					zoomPressTime = System.currentTimeMillis();
					zoomDirection = directionDown;
					zoomOutButton.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A release sooner than the start delay makes a single step; a longer hold
					// makes no step on release.
					if ((System.currentTimeMillis() - zoomPressTime) < getResources().getInteger(zoomTimeStartRes)) {
						changeZoom(directionDown, getResources().getInteger(zoomStepRes));
					}
					// Zero marks that no zoom button is held.
					zoomPressTime = 0;
					zoomOutButton.setPressed(false);
					if (!((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
						// Speaks the resulting size only when blindMode is false.
						SpeechController.speakWithId(context, getString(R.string.cell_size_blind, zoomLevel), "resize");
					}
					break;
				}
				break;
			// Mirrors the zoom-out case with the opposite direction.
			case R.id.btnZoomIn:
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					zoomPressTime = System.currentTimeMillis();
					zoomDirection = directionUp;
					zoomInButton.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The same timing rule applies: only a short press steps up here.
					if ((System.currentTimeMillis() - zoomPressTime) < getResources().getInteger(zoomTimeStartRes)) {
						changeZoom(directionUp, getResources().getInteger(zoomStepRes));
					}
					zoomPressTime = 0;
					zoomInButton.setPressed(false);
					if (!((AnalyticsApplication)getApplication()).getGameSettings().blindMode) {
						SpeechController.speakWithId(context, getString(R.string.cell_size_blind, zoomLevel), "resize");
					}
					break;
				}
				break;
			}
		}
		return superReturn;
	}
}
