/*
 * Displays the pair-matching board as a grid of image views and turns taps into moves on a
 * GameBoard. The constructor builds the tile matrix, seeded from preferences plus the level or
 * restored from a saved string, creates one ImageView per interior cell, and makes sure a pair can
 * be removed. A first tap marks a tile and a second asks GameBoard.findPath for a connection. On
 * success the cells are zeroed, a PathView is drawn and, 250 ms later, clearMatchedTiles hides the
 * tiles, applies the level's shift rule and reshuffles if no pair is left. The tiles array,
 * firstPoint/secondPoint, pairsLeft and inputEnabled are the state shared across these steps.
 */
package com.pet.connect.board;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.onet.pet.connect.R;
import com.pet.connect.activity.GameActivity;
import com.pet.connect.audio.SoundEffects.SoundId;
import com.pet.connect.prefs.PrefsManager;
import com.pet.connect.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lint is silenced because this view only offers the game-activity constructor, not the standard
 * View constructors.
 */
@SuppressLint("ViewConstructor")
public final class BoardView extends GridLayout implements View.OnClickListener {

	/**
	 * Indexed by padded coordinates, so tiles[row][column] matches game.board[row][column]; the
	 * outer ring stays null because only the interior cells get views.
	 */
	private ImageView[][] tiles;
	public GameBoard game;
	public GameActivity activity;

	// padded board positions of the selected tiles
	private Point firstPoint;
	/**
	 * Set by the second tap; like firstPoint, x holds the padded row and y the padded column, not
	 * screen coordinates. Both are nulled after a failed match and at the end of the shift step in
	 * clearMatchedTiles.
	 */
	private Point secondPoint;
	private BoardSettings boardConfig;
	/**
	 * Cleared while a matched pair waits for clearMatchedTiles and set again at its end; onClick
	 * ignores taps while it is false.
	 */
	public boolean inputEnabled = true;
	private Resources resources;
	/**
	 * Prefix of the drawable names, so tile value 7 is looked up as icon7.
	 */
	private String iconPrefix = "icon";
	/**
	 * Starts at rows*columns/2 minus half the empty cells and drops by one per match; reaching
	 * zero ends the level in clearMatchedTiles.
	 */
	private int pairsLeft; // pairs still on the board
	/**
	 * Copied from the activity; it offsets the seed and selects the shift rule applied after each
	 * match.
	 */
	private int level;
	private String packageName;
	/**
	 * True once playSelectionAnimation has started animations on two tiles; onClick clears them on
	 * a match and resets the flag.
	 */
	private boolean animating;
	/**
	 * Drawable id used as the normal tile background, chosen once from the board width.
	 */
	private int emptyBackground;
	/**
	 * Pixel size of each grid cell, taken from the board settings.
	 */
	private int slotWidth, slotHeight;

	// cached padded size
	private int paddedRows;
	private int paddedColumns;
	/**
	 * Number of zero cells found while the views were built; half of it is taken off pairsLeft.
	 */
	private int emptyCount;
	/**
	 * Limits crash logging to the first failing tile of a pass, so one broken image is not logged
	 * once per cell.
	 */
	private boolean errorReported;

	/**
	 * rows and columns are the unpadded board size.
	 */
	public BoardView(int rows, int columns, GameActivity activity) {
		super(activity);

		// The board matrix carries one extra ring on each side; a 6 by 8 board is stored as 8 by
		// 10.
		this.paddedRows = rows + 2;
		this.paddedColumns = columns + 2;

		this.level = activity.level;
		this.activity = activity;

		this.packageName = activity.getPackageName();
		this.resources = activity.getResources();

		this.boardConfig = activity.boardSettings;

		// tile background depends on the board width
		emptyBackground = activity.boardWidth >= 1000 ? R.drawable.border_icon_1_4
				: R.drawable.border_icon_min_1_4;

		// Integer division drops a leftover odd cell, so a 5 by 5 board gives 12 pairs.
		pairsLeft = rows * columns / 2;
		this.slotWidth = boardConfig.slotWidth;
		this.slotHeight = boardConfig.slotHeight;

		// create new board with required tiles
		BoardMatrix board;
		// Seeding is on unless the preference is stored as false.
		boolean useMySeed = PrefsManager.getInstance(activity).preferences.
				getBoolean("USE_MY_SEED", true);
		// The stored seed plus the level gives each level its own repeatable layout; seed 1000 at
		// level 3 uses 1003.
		long globalSeed = PrefsManager.getInstance(activity).getOrCreateSeed()
				+ level;
		if (useMySeed) // my seed
			board = new BoardMatrix(rows, columns, globalSeed);
		else
			board = new BoardMatrix(rows, columns); // no seed

		// The flag is cleared first, so only the board built right after loading a save is
		// restored and later boards are generated.
		if (activity.levelFromSave) {
			activity.levelFromSave = false;
			// The parsed matrix replaces the generated cells only when it has a row count other
			// than one; a single-row result keeps the generated board.
			int[][] matrix =
					AppUtils.parseBoard(activity.savedState.getString("matrix"));
			// ignore not full matrix
			if (matrix.length != 1)
				board.cells = matrix;
		}

		// GameBoard receives the same seed as the matrix when seeding is on.
		if (useMySeed) // my seed
			game = new GameBoard(board, this, globalSeed);
		else
			game = new GameBoard(board, this);

		// set gridlayout params
		this.setRowCount(rows);
		// The grid uses the unpadded size; children are added row by row below, so each view takes
		// its cell by the order it is added.
		this.setColumnCount(columns);

		this.tiles = new ImageView[paddedRows][paddedColumns];

		// Loops only over the interior; the padding ring gets no view.
		for (int row = 1; row < paddedRows - 1; row++) {
			for (int column = 1; column < paddedColumns - 1; column++) {

				final ImageView view = new ImageView(this.getContext());
				tiles[row][column] = view;
				// The "row column" tag in padded coordinates is how onClick finds the tapped cell.
				tiles[row][column].setTag(row + " " + column);
				tiles[row][column].setBackgroundResource(emptyBackground);
				tiles[row][column].setOnClickListener(this);

				LayoutParams gridParams = new LayoutParams();
				gridParams.width = slotWidth;
				gridParams.height = slotHeight;
				tiles[row][column].setLayoutParams(gridParams);

				this.addView(tiles[row][column]);

				// Zero in game.board marks an empty cell.
				int tile = game.board[row][column];
				if (tile == 0) { // empty
					emptyCount++;

					// INVISIBLE rather than GONE keeps the empty cell's slot so the grid does not
					// collapse.
					tiles[row][column].setVisibility(View.INVISIBLE);
				} else
					try {
						// Picasso scales the resolved drawable to the view's size.
						Picasso.with(getContext()).load(getTileDrawable(tile)).fit().into(tiles[row][column], null);
					} catch (Exception e) {
						// Only the first failure of this loop is logged, with the slot size and
						// cell position.
						if (!errorReported){
							errorReported=true;
							Crashlytics.logException(e);
							Crashlytics.log("create " + slotWidth + "|" + slotHeight + " " +
									row + "|" + column);
						}
					}
			}
		}
		// Reset so refreshTiles can log its own first failure.
		errorReported=false;

		// empty tiles are not pairs to solve
		pairsLeft -= (emptyCount / 2);

		// Reshuffles before the first tap if the generated or restored layout has no removable
		// pair.
		ensurePlayable();
	}

	/**
	 * Runs 250 ms after a successful match, posted from onClick; it reads firstPoint and
	 * secondPoint, so they must still hold the matched pair when it runs.
	 */
	private void clearMatchedTiles(PathView view) {
		try {
			// INVISIBLE keeps the cell's space so the grid does not shift.
			tiles[firstPoint.x][firstPoint.y].setVisibility(View.INVISIBLE);
			tiles[secondPoint.x][secondPoint.y].setVisibility(View.INVISIBLE);
		}catch (Exception e){
			Crashlytics.logException(e);
		}

		try {
			// The path overlay is removed in both branches below.
			activity.rootLayout.removeView(view);

			// solved
			if (pairsLeft == 0) {
				// With no pairs left the activity is asked for the next level; inputEnabled is not
				// set back here.
				activity.playEffect(SoundId.nextGame);
				try {
					// The score animation is loaded once and kept on the activity for reuse.
					if (activity.animation == null) {
						activity.animation = AnimationUtils.loadAnimation(activity,
								R.anim.game_score);
					}
					activity.levelText.startAnimation(activity.animation);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				activity.initBoard(level + 1);
			} else {
				// Removes the "clicked" background that onClick put on the first tile.
				tiles[firstPoint.x][firstPoint.y].setBackgroundResource(emptyBackground);

				final GameBoard board = game;
				// moveType starts as the level and picks the shift applied after each match: level
				// 1 never shifts; levels 2 to 9 call the shiftLevel of the same number every time;
				// 10 to 17 call shiftLevel(level - 8) on even move counts only; 18 to 45 alternate
				// two shifts by parity; 46 to 54 cycle by moveCount % 3, 55 to 60 by % 4, 61 to 65
				// by % 5, 66 to 69 by % 6 and 70 by % 9. A remainder with no branch makes no
				// shift.
				int moveType = level;
				while (true) {
					// The matched points are stored on the board before each shift call.
					board.lastFirstPoint = firstPoint;
					board.lastSecondPoint = secondPoint;
					// moveCount drives the parity and remainder choices below. Example: at level
					// 20, move 4 is even so shiftLevel5 runs, and move 5 runs shiftLevel2.
					board.moveCount++;
					switch (moveType) {
						case 1:
							break;
						case 2:
							board.shiftLevel2();
							break;
						case 3:
							board.shiftLevel3();
							break;
						case 4:
							board.shiftLevel4();
							break;
						case 5:
							board.shiftLevel5();
							break;
						case 6:
							board.shiftLevel6();
							break;
						case 7:
							board.shiftLevel7();
							break;
						case 8:
							board.shiftLevel8();
							break;
						case 9:
							board.shiftLevel9();
							break;
						case 10:
							if (board.moveCount % 2 == 0)
								board.shiftLevel2();
							break;
						case 11:
							if (board.moveCount % 2 == 0)
								board.shiftLevel3();
							break;
						case 12:
							if (board.moveCount % 2 == 0)
								board.shiftLevel4();
							break;
						case 13:
							if (board.moveCount % 2 == 0)
								board.shiftLevel5();
							break;
						case 14:
							if (board.moveCount % 2 == 0)
								board.shiftLevel6();
							break;
						case 15:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							break;
						case 16:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							break;
						case 17:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							break;
						case 18:
							if (board.moveCount % 2 == 0)
								board.shiftLevel3();
							else
								board.shiftLevel2();
							break;
						case 19:
							if (board.moveCount % 2 == 0)
								board.shiftLevel4();
							else
								board.shiftLevel2();
							break;
						case 20:
							if (board.moveCount % 2 == 0)
								board.shiftLevel5();
							else
								board.shiftLevel2();
							break;
						case 21:
							if (board.moveCount % 2 == 0)
								board.shiftLevel6();
							else
								board.shiftLevel2();
							break;
						case 22:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							else
								board.shiftLevel2();
							break;
						case 23:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel2();
							break;
						case 24:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel2();
							break;
						case 25:
							if (board.moveCount % 2 == 0)
								board.shiftLevel4();
							else
								board.shiftLevel3();
							break;
						case 26:
							if (board.moveCount % 2 == 0)
								board.shiftLevel5();
							else
								board.shiftLevel3();
							break;
						case 27:
							if (board.moveCount % 2 == 0)
								board.shiftLevel6();
							else
								board.shiftLevel3();
							break;
						case 28:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							else
								board.shiftLevel3();
							break;
						case 29:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel3();
							break;
						case 30:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel3();
							break;
						case 31:
							if (board.moveCount % 2 == 0)
								board.shiftLevel5();
							else
								board.shiftLevel4();
							break;
						case 32:
							if (board.moveCount % 2 == 0)
								board.shiftLevel6();
							else
								board.shiftLevel4();
							break;
						case 33:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							else
								board.shiftLevel4();
							break;
						case 34:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel4();
							break;
						case 35:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel4();
							break;
						case 36:
							if (board.moveCount % 2 == 0)
								board.shiftLevel6();
							else
								board.shiftLevel5();
							break;
						case 37:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							else
								board.shiftLevel5();
							break;
						case 38:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel5();
							break;
						case 39:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel5();
							break;
						case 40:
							if (board.moveCount % 2 == 0)
								board.shiftLevel7();
							else
								board.shiftLevel6();
							break;
						case 41:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel6();
							break;
						case 42:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel6();
							break;
						case 43:
							if (board.moveCount % 2 == 0)
								board.shiftLevel8();
							else
								board.shiftLevel7();
							break;
						case 44:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel7();
							break;
						case 45:
							if (board.moveCount % 2 == 0)
								board.shiftLevel9();
							else
								board.shiftLevel8();
							break;

						case 46:
							// At level 46, moveCount 7 gives remainder 1, which has no branch, so
							// the board stays still; 8 runs shiftLevel2 and 9 runs shiftLevel3.
							board.remainder = board.moveCount % 3;
							if (board.remainder == 2)
								board.shiftLevel2();
							else if (board.remainder == 0)
								board.shiftLevel3();
							break;
						case 47:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel2();
							else if (board.remainder == 2)
								board.shiftLevel3();
							else if (board.remainder == 0)
								board.shiftLevel4();
							break;
						case 48:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel3();
							else if (board.remainder == 2)
								board.shiftLevel4();
							else if (board.remainder == 0)
								board.shiftLevel5();
							break;
						case 49:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel4();
							else if (board.remainder == 2)
								board.shiftLevel5();
							else if (board.remainder == 0)
								board.shiftLevel6();
							break;
						case 50:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel5();
							else if (board.remainder == 2)
								board.shiftLevel6();
							else if (board.remainder == 0)
								board.shiftLevel7();
							break;
						case 51:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel6();
							else if (board.remainder == 2)
								board.shiftLevel7();
							else if (board.remainder == 0)
								board.shiftLevel8();
							break;
						case 52:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel7();
							else if (board.remainder == 2)
								board.shiftLevel8();
							else if (board.remainder == 0)
								board.shiftLevel9();
							break;
						case 53:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel8();
							else if (board.remainder == 2)
								board.shiftLevel9();
							break;
						case 54:
							board.remainder = board.moveCount % 3;
							if (board.remainder == 1)
								board.shiftLevel9();
							else if (board.remainder == 0)
								board.shiftLevel2();
							break;

						case 55:
							// Like level 46, level 55 leaves remainder 1 without a shift; level 56
							// uses all four remainders.
							board.remainder = board.moveCount % 4;
							if (board.remainder == 2)
								board.shiftLevel2();
							else if (board.remainder == 3)
								board.shiftLevel3();
							else if (board.remainder == 0)
								board.shiftLevel4();
							break;
						case 56:
							board.remainder = board.moveCount % 4;
							if (board.remainder == 1)
								board.shiftLevel2();
							else if (board.remainder == 2)
								board.shiftLevel3();
							else if (board.remainder == 3)
								board.shiftLevel4();
							else if (board.remainder == 0)
								board.shiftLevel5();
							break;

						case 57:
							board.remainder = board.moveCount % 4;
							if (board.remainder == 1)
								board.shiftLevel3();
							else if (board.remainder == 2)
								board.shiftLevel4();
							else if (board.remainder == 3)
								board.shiftLevel5();
							else if (board.remainder == 0)
								board.shiftLevel6();
							break;
						case 58:
							board.remainder = board.moveCount % 4;
							if (board.remainder == 1)
								board.shiftLevel4();
							else if (board.remainder == 2)
								board.shiftLevel5();
							else if (board.remainder == 3)
								board.shiftLevel6();
							else if (board.remainder == 0)
								board.shiftLevel7();
							break;
						case 59:
							board.remainder = board.moveCount % 4;
							if (board.remainder == 1)
								board.shiftLevel5();
							else if (board.remainder == 2)
								board.shiftLevel6();
							else if (board.remainder == 3)
								board.shiftLevel7();
							else if (board.remainder == 0)
								board.shiftLevel8();
							break;
						case 60:
							board.remainder = board.moveCount % 4;
							if (board.remainder == 1)
								board.shiftLevel6();
							else if (board.remainder == 2)
								board.shiftLevel7();
							else if (board.remainder == 3)
								board.shiftLevel8();
							else if (board.remainder == 0)
								board.shiftLevel9();
							break;
						case 61:
							board.remainder = board.moveCount % 5;
							if (board.remainder == 2)
								board.shiftLevel2();
							else if (board.remainder == 3)
								board.shiftLevel3();
							else if (board.remainder == 4)
								board.shiftLevel4();
							else if (board.remainder == 0)
								board.shiftLevel5();
							break;
						case 62:
							board.remainder = board.moveCount % 5;
							if (board.remainder == 1)
								board.shiftLevel2();
							else if (board.remainder == 2)
								board.shiftLevel3();
							else if (board.remainder == 3)
								board.shiftLevel4();
							else if (board.remainder == 4)
								board.shiftLevel5();
							else if (board.remainder == 0)
								board.shiftLevel6();
							break;
						case 63:
							board.remainder = board.moveCount % 5;
							if (board.remainder == 1)
								board.shiftLevel3();
							else if (board.remainder == 2)
								board.shiftLevel4();
							else if (board.remainder == 3)
								board.shiftLevel5();
							else if (board.remainder == 4)
								board.shiftLevel6();
							else if (board.remainder == 0)
								board.shiftLevel7();
							break;
						case 64:
							board.remainder = board.moveCount % 5;
							if (board.remainder == 1)
								board.shiftLevel4();
							else if (board.remainder == 2)
								board.shiftLevel5();
							else if (board.remainder == 3)
								board.shiftLevel6();
							else if (board.remainder == 4)
								board.shiftLevel7();
							else if (board.remainder == 0)
								board.shiftLevel8();
							break;
						case 65:
							board.remainder = board.moveCount % 5;
							if (board.remainder == 1)
								board.shiftLevel5();
							else if (board.remainder == 2)
								board.shiftLevel6();
							else if (board.remainder == 3)
								board.shiftLevel7();
							else if (board.remainder == 4)
								board.shiftLevel8();
							else if (board.remainder == 0)
								board.shiftLevel9();
							break;
						case 66:
							board.remainder = board.moveCount % 6;
							if (board.remainder == 2)
								board.shiftLevel2();
							else if (board.remainder == 3)
								board.shiftLevel3();
							else if (board.remainder == 4)
								board.shiftLevel4();
							else if (board.remainder == 5)
								board.shiftLevel5();
							else if (board.remainder == 0)
								board.shiftLevel6();
							break;
						case 67:
							board.remainder = board.moveCount % 6;
							if (board.remainder == 1)
								board.shiftLevel2();
							else if (board.remainder == 2)
								board.shiftLevel3();
							else if (board.remainder == 3)
								board.shiftLevel4();
							else if (board.remainder == 4)
								board.shiftLevel5();
							else if (board.remainder == 5)
								board.shiftLevel6();
							else if (board.remainder == 0)
								board.shiftLevel7();
							break;
						case 68:
							board.remainder = board.moveCount % 6;
							if (board.remainder == 1)
								board.shiftLevel3();
							else if (board.remainder == 2)
								board.shiftLevel4();
							else if (board.remainder == 3)
								board.shiftLevel5();
							else if (board.remainder == 4)
								board.shiftLevel6();
							else if (board.remainder == 5)
								board.shiftLevel7();
							else if (board.remainder == 0)
								board.shiftLevel8();
							break;
						case 69:
							board.remainder = board.moveCount % 6;
							if (board.remainder == 1)
								board.shiftLevel4();
							else if (board.remainder == 2)
								board.shiftLevel5();
							else if (board.remainder == 3)
								board.shiftLevel6();
							else if (board.remainder == 4)
								board.shiftLevel7();
							else if (board.remainder == 5)
								board.shiftLevel8();
							else if (board.remainder == 0)
								board.shiftLevel9();
							break;
						case 70:
							// Remainder 1 leaves the board still, 2 to 8 run shiftLevel2 to
							// shiftLevel8, and 0 runs shiftLevel9.
							board.remainder = board.moveCount % 9;
							if (board.remainder == 2)
								board.shiftLevel2();
							else if (board.remainder == 3)
								board.shiftLevel3();
							else if (board.remainder == 4)
								board.shiftLevel4();
							else if (board.remainder == 5)
								board.shiftLevel5();
							else if (board.remainder == 6)
								board.shiftLevel6();
							else if (board.remainder == 7)
								board.shiftLevel7();
							else if (board.remainder == 8)
								board.shiftLevel8();
							else if (board.remainder == 0)
								board.shiftLevel9();
							break;
						default:
							// other levels pick one of the first nine movements
							moveType = board.random.nextInt(9) + 1;
							continue;
					}
					// Leaves the while loop after any matched case.
					break;
				}

				// Reshuffles if the shift left no removable pair.
				ensurePlayable();

				// Cleared only after the shift step, which stores these points on the board.
				firstPoint = null;
				secondPoint = null;

				// accept clicks again
				inputEnabled = true;
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}

	}

	/**
	 * Redraws every interior view from game.board: non-zero cells reload their image, reset the
	 * background and become visible, and zero cells are hidden. errorReported is not cleared here,
	 * so after one logged failure, later failures in this view are not logged.
	 */
	private void refreshTiles() {
		for (int row = 1; row < paddedRows - 1; row++)
			for (int column = 1; column < paddedColumns - 1; column++)
				try{
					int tile = game.board[row][column];
					if (tile != 0) { // not empty
						Picasso.with(getContext()).load(getTileDrawable(tile)).fit().into(tiles[row][column], null);
						tiles[row][column].setBackgroundResource(emptyBackground);
						tiles[row][column].setVisibility(View.VISIBLE);
					} else {
						tiles[row][column].setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					if (!errorReported) {
						errorReported = true;
						Crashlytics.logException(e);
						Crashlytics.log("changePosition " + slotWidth + "|" +
								slotHeight + " " + row + "|" + column);
					}
				}
	}

	/**
	 * While findAvailablePair finds nothing, gathers the non-zero values in row order, clears the
	 * whole padded matrix, then puts each value into a random free interior cell. Each used cell
	 * is removed from the pool, so no cell is filled twice. It uses a fresh unseeded Random, so
	 * reshuffles differ between runs even when seeding is on.
	 */
	private void ensurePlayable() {
		boolean refresh = false;
		// reshuffle the remaining tiles until there is a pair to remove
		while (game.findAvailablePair() == null) {
			final GameBoard board = game;
			final ArrayList<Integer> remaining = new ArrayList<>();
			for (int row = 1; row < board.paddedRows - 1; row++)
				for (int column = 1; column < board.paddedColumns - 1; column++)
					if (board.board[row][column] != 0)
						remaining.add(board.board[row][column]);

			board.board = new int[board.paddedRows][board.paddedColumns];

			// 1-based numbers of the cells inside the padding
			final ArrayList<Integer> freeCells = new ArrayList<>();
			// Interior cells are numbered 1 to rows*columns row by row.
			for (int cell = 1; cell <= board.rows * board.columns; cell++)
				freeCells.add(cell);

			final Random random = new Random();
			for (int index = 0; index < remaining.size(); index++) {
				int pick = random.nextInt(freeCells.size());
				int cell = freeCells.get(pick);
				// Maps a 1-based cell number to padded coordinates. With 6 columns, cell 6 takes
				// the remainder-zero branch and lands at row 1, column 6; cell 7 gives row 2,
				// column 1; cell 14 gives row 3, column 2.
				if (cell % board.columns == 0)
					board.board[cell / board.columns][board.columns] = remaining.get(index);
				else
					board.board[cell / board.columns + 1][cell - cell / board.columns
							* board.columns] = remaining.get(index);
				freeCells.remove(pick);
			}
			// The views are refreshed once, after the loop ends with a playable layout.
			refresh = true;
		}

		if (refresh)
			refreshTiles();
	}

	/**
	 * Resolves the drawable resource id of a tile by its name.
	 *
	 * @param tile
	 * @return Drawable id
	 */
	public final int getTileDrawable(int tile) {
		// Fetched again if either value is null, so the lookup below still works.
		if (packageName == null) {
			packageName = activity.getPackageName();
		}
		if (resources == null) {
			resources = activity.getResources();
		}
		// getIdentifier returns 0 when no drawable with that name exists.
		return resources.getIdentifier("drawable/" + iconPrefix + tile, "drawable",
				packageName);
	}

	/**
	 * The points are padded coordinates. Each tile gets its own Animation instance from a separate
	 * load, and animating is set so onClick clears both animations when the pair is matched.
	 */
	public final void playSelectionAnimation(Point first, Point second) {
		try {
			Animation a1 =
					AnimationUtils.loadAnimation(activity, R.anim
					.board_slot);

			tiles[first.x][first.y].startAnimation(a1);

			a1 =
					AnimationUtils.loadAnimation(activity, R.anim
					.board_slot);

			tiles[second.x][second.y].startAnimation(a1);
			animating = true;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

	}

	public final int getSolvedPairs() {
		try {
			// Interior pairs minus pairsLeft. Because pairsLeft starts reduced by half the empty
			// cells, those cells count as solved: a 6 by 8 board with 4 empty cells returns 2
			// before any tap.
			return ((paddedRows - 2) * (paddedColumns - 2) / 2 - pairsLeft);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return 0;
	}

	/**
	 * Returns the live array, indexed by padded coordinates.
	 */
	public final ImageView[][] getImg() {
		return tiles;
	}

	/**
	 * Writes the whole padded matrix, border included, row by row as space-separated numbers; a 2
	 * by 2 board yields 16 numbers, and trim drops the final space.
	 */
	public final String getMatrixBoard() {
		final StringBuilder toSave = new StringBuilder();
		final int[][] board = game.board;
		// loop padded
		for (int row = 0; row < paddedRows; row++)
			for (int column = 0; column < paddedColumns; column++) {
				toSave.append(board[row][column]);
				toSave.append(" ");
			}
		return toSave.toString().trim();
	}

	@Override
	public final void onClick(View view) {
		// Ignores taps while a matched pair is waiting for clearMatchedTiles.
		if (!inputEnabled)
			return;

		// get padded position
		final String tag = view.getTag().toString();
		final int spaceIndex = tag.lastIndexOf(" ");
		final int paddedRow = Integer.parseInt(tag.substring(0, spaceIndex));
		final int paddedColumn = Integer.parseInt(tag.substring
				(spaceIndex + 1));

		// First tap: the tile is highlighted and remembered until a second tap arrives.
		if (firstPoint == null) {
			activity.playEffect(SoundId.click);

			ImageView firstView = tiles[paddedRow][paddedColumn];
			firstView.setBackgroundResource(R.drawable.clicked);
			firstPoint = new Point(paddedRow, paddedColumn);
		} else {
			// Second tap: every second tap, including one on the same tile, goes to findPath.
			secondPoint = new Point(paddedRow, paddedColumn);

			// Null means the two cells cannot be connected; otherwise its start and end points are
			// used to draw the path.
			PointPair pointPair =
					game.findPath(firstPoint.x, firstPoint.y, secondPoint.x,
							secondPoint.y);
			if (pointPair != null) {
				// Points are added whenever a path is found, before the emptiness check below.
				activity.score += 20;
				activity.updateScoreText();
				try {
					if (activity.animation == null) {
						activity.animation = AnimationUtils.loadAnimation(activity,
								R.anim.game_score);
					}
					activity.scoreText.startAnimation(activity.animation);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				// Both cells must still hold tiles. Zeroing them in game.board at once means later
				// path searches see them as empty.
				if (!game.isEmpty(firstPoint) && !game.isEmpty(secondPoint)) {
					inputEnabled =
							false; // wait till animating has finished

					game.board[firstPoint.x][firstPoint.y] = 0;
					game.board[secondPoint.x][secondPoint.y] = 0;
					pairsLeft--;
					activity.playEffect(SoundId.right);

					// draw the connecting path
					final PathView pathView = new PathView(getContext(),
							firstPoint, secondPoint, pointPair.startPoint,
							pointPair.endPoint, boardConfig, paddedRows);
					activity.rootLayout.addView(pathView);

					// Stops the selection animations on both tiles before they are hidden.
					if (animating) {
						try {
							tiles[firstPoint.x][firstPoint.y].clearAnimation();
							tiles[secondPoint.x][secondPoint.y].clearAnimation();
							animating = false;
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}

					// The path stays on screen during the delay, and input stays off until
					// clearMatchedTiles hides the tiles and shifts the board.
					new Handler().postDelayed(() -> clearMatchedTiles(pathView),
							250);
				}
			} else {
				// No path: the first tile's highlight is removed and both selections are dropped,
				// so the next tap starts a new pair.
				activity.playEffect(SoundId.wrong);
				tiles[firstPoint.x][firstPoint.y].setBackgroundResource(emptyBackground);
				firstPoint = null;
				secondPoint = null;
			}
		}
	}

}
