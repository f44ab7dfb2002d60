/*
 * Runs the game on one 128 by 160 canvas: a thread repaints at frameRate, and each paint drives
 * the screen at the head of an eight-slot circular queue through init, update, paint and leave
 * steps in runScreen. enqueueScreen plus switchScreen change screens; paint then runs the leave
 * step, advances the head and inits the next screen on the following frame. Key events become bit
 * masks that paint latches into keysHeld for handlers to read and clear. A loading screen swaps
 * resources listed in a config table, one per frame, and dialog text, chapter data and a 16-byte
 * saved record feed the chapter, pause, results and minigame screens.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Shared generator for shuffling dialog choices, picking a random gender and rerolling the
	 * minigame target direction; each use masks nextInt() with 0x7fffffff before the modulo so the
	 * result is never negative.
	 */
	public static Random random = new Random();
	private static int saveCount = 0;
	private static int initFlag = 0;
	static {
		// Runs once when the class loads, so initFlag and saveCount are 1 before any method reads
		// them.
		initFlag = 0 | 1;
		saveCount++;
	}
	/**
	 * Character select wraps cycleIndex over this array's length, so cycleIndex stays 0 or 1 and
	 * becomes gender when confirmed.
	 */
	private static int[] cycleOptions = {0, 4};
	private static int cycleIndex;
	private static boolean inCharacterSelect;
	private static int selectTimer;
	/**
	 * menuText indices of the two names, indexed by gender; the partner name uses Math.abs(gender
	 * - 1), which turns 0 into 1 and 1 into 0.
	 */
	private static int[] nameTextIds = {77, 76};
	private static int leftIndicator;
	private static int rightIndicator;
	/**
	 * Text id boundaries: chapter level owns ids levelOffsets[level] up to levelOffsets[level + 1]
	 * - 1, loaded into gameText, and ids from 758 on are commonText. For level 1 that is ids
	 * 187..299, so gameText holds 113 strings and id 187 is gameText[0].
	 */
	private static int[] levelOffsets = {87, 187, 300, 431, 611, 758};
	/**
	 * Sprite slot for each backgroundIndex; drawDialogView clears the slots of indexes 0 to 3
	 * before loading one, so at most one of these backgrounds stays loaded.
	 */
	private static int[] backgroundSlots = {4, 6, 7, 5, 4};
	/**
	 * Dialog id handed to gameData.startChapter when the chapter screen starts, indexed by level
	 * 0..4.
	 */
	static final int[] chapterStartIds = {7, 1, 1, 1, 1};
	// item id, score variable, partner bonus
	private static int[][] itemEffects = {{24, 52, 170}, {10, 53, 125}, {21, 54, 100}, {19, 55, -124}, {31, 56, -99}};
	/**
	 * Parallel to itemFrames: setItemFrame finds an item id here and uses the frame at the same
	 * position.
	 */
	private static int[] itemIds = {24, 10, 21, 19, 31};
	/**
	 * -1 until a character is chosen; 0 and 1 select the names, theme color, portrait sprite set
	 * and which text stripMarkup keeps. Saved in byte 9 of the record.
	 */
	private static byte gender = -1;
	/**
	 * Fill for character select, the pause menu and score views; set to 1443321 when gender is 1
	 * and 16127103 otherwise.
	 */
	private static int themeColor = 16127103;
	static int normalPalette = 1;
	static int selectedPalette = 2;
	private static int rowColor = 1443321;
	private static String playerName;
	private static String partnerName;
	static boolean chapterLost;
	/**
	 * Per-partner scores read from dialog variables 37..39 during play; shownScores trails them by
	 * 10 per drawn frame so bars animate, and savedScores holds the values stored at the end of
	 * the last won chapter.
	 */
	private static int[] scores = new int[3];
	private static int[] shownScores = new int[3];
	private static boolean barSoundPlayed = false;
	private static String rowName1;
	private static String rowName2;
	private static String rowName3;
	/**
	 * Score as a percent of the maximum, 0..100 while variable 0 stays within 0 and variable 1;
	 * runResults divides it by 34 to get a grade from 0 to 2.
	 */
	static int scorePercent;
	/**
	 * Offset added to each partner score when scaling its bar; set to 2816, the starting value of
	 * variable 0.
	 */
	private static int scoreBase;
	/**
	 * Quarter band of the score, min(3, (percent + 1) / 25); -1 after chapter start makes the
	 * first comparison count as a change.
	 */
	private static int scoreLevel;
	private static boolean scoreEnabled;
	private static int cursorFrame;
	private static int lastCursorFrame;
	private static boolean selectionMade;
	private static boolean dialogActive;
	/**
	 * choices, choiceIds and choiceLines are parallel: shuffled text, the original option index
	 * passed to gameData, and the wrapped line count of each choice.
	 */
	private static String[] choices;
	private static int[] choiceIds;
	private static int[] choiceLines;
	/**
	 * selectedChoice indexes the shuffled arrays; firstVisibleChoice is the top choice in the list
	 * area and choiceScroll the line offset inside the selected one.
	 */
	private static int selectedChoice;
	private static int firstVisibleChoice;
	private static int choiceScroll;
	/**
	 * Lines that fit the 74-pixel list area, 74 / dialogLineHeight, and the pixel height of one
	 * line; runResults reuses dialogVisibleLines for a 106-pixel area.
	 */
	private static int dialogVisibleLines;
	private static int dialogLineHeight;
	/**
	 * previousSpeaker and speaker drive setSpeaker's frame swap; savedSpeaker and the other saved
	 * fields hold the view before the last advance so key 0 can show it again while choices are
	 * open.
	 */
	private static int previousSpeaker;
	private static int savedSpeaker = -1;
	private static boolean showingPrevious;
	private static int speaker;
	/**
	 * Current line of text when no choices are up, and its first shown line, moved in steps of
	 * dialogVisibleLines.
	 */
	private static String dialogText;
	private static int dialogScroll;
	/**
	 * Chapter index 0..4, saved in byte 8; it selects the text files, the text id range and the
	 * chapter start dialog.
	 */
	static int level;
	private static int[] savedScores = new int[3];
	/**
	 * One grade 0..2 per chapter, written by runResults and saved in bytes 10..14; drawGrades
	 * shows 67 minus the grade as a letter.
	 */
	private static byte[] chapterGrades = new byte[5];
	private static String[] gameText;
	private static String[] commonText;
	/**
	 * Both id lists are sorted ascending because findIndex binary-searches them; getSprite maps a
	 * portraitIds position to a sprite slot and setExpression offsets an expressionIds position by
	 * gender.
	 */
	private static int[] portraitIds = {40, 81, 153, 159};
	private static int[] expressionIds = {40, 81, 98, 153, 159};
	private static int[] itemFrames = {4, 4, 0, 1, 1};
	/**
	 * Sprite slot for each portraitIds position, one list per gender; getSprite picks
	 * girlSpriteIds when gender is 0.
	 */
	private static int[] girlSpriteIds = {10, 8, 11, 9};
	private static int[] boySpriteIds = {8, 10, 9, 11};
	private static Sprite leftSprite;
	private static Sprite rightSprite;
	private static Sprite expressionSprite;
	private static Sprite savedLeftSprite;
	private static Sprite savedRightSprite;
	static int leftFrame;
	static int rightFrame;
	private static int savedLeftFrame;
	private static int savedRightFrame;
	private static int lastExpression;
	private static int expression;
	private static int savedExpression;
	private static GameData gameData = new GameData();
	/**
	 * Ring of the last ten dialog ids, written and read only in debug mode; historyPos is the next
	 * slot to write and -1 marks an empty slot after clearHistory.
	 */
	private static int[] dialogHistory = new int[10];
	private static int historyPos;
	static boolean dialogJumped;
	private static int titleTextId;
	private static int loadProgress;
	/**
	 * Slots filled by the loading screen in resource-table order: the nth sprite group goes to
	 * sprites[n] and the nth sound to sounds[n].
	 */
	private static Sprite[] sprites = new Sprite[13];
	private static byte[][] rawData = new byte[0][];
	private static Image[] images = new Image[0];
	private static byte[][] sounds = new byte[9][];
	private static String[] menuText;
	private static byte[][][] byteTables = new byte[0][][];
	private static int[][][] shortTables = new int[0][][];
	private static int[][] intTables = new int[0][];
	/**
	 * Bit number tested in word 1 of each resource entry: a loading pass keeps only the entries
	 * whose bit for this value is set and loads the missing ones.
	 */
	private static int loadingScreen;
	private static int loadMask;
	private static boolean loadFlag;
	private static boolean loading;
	private static int loadDelay;
	public static int backgroundIndex;
	public static int scoreMode;
	public static int portraitMode;
	/**
	 * Route for the outcomes handled in state 18: startGame and character select set 4, and the
	 * main menu's new-game items set 0.
	 */
	private static int gameMode;
	/**
	 * True while the title splash is up; drawBackground then paints the splash instead of the
	 * menu.
	 */
	private static boolean introShowing = true;
	private static boolean altLink = false;
	private static int unlockCount;
	private static boolean reservedFlag = false;
	private static boolean afterLink;
	private static int resultStep;
	private static byte chapterGrade;
	private static boolean gameCompleted;
	private static boolean resultSoundPlayed;
	private static int[] menuIds;
	private static int[] menuTypes;
	private static String[] menuLabels;
	private static int menuSelection;
	private static int menuCount;
	private static int menuVisible;
	private static int menuFirst;
	private static int menuLastNormal;
	private static int menuPalette;
	private static int menuSelectedPalette;
	private static boolean playMenuMusic = true;
	private static boolean continueGame = true;
	private static boolean randomGender = false;
	private static int linkIconX;
	private static int linkIconY;
	private static int scrollX;
	private static int backgroundState = 0;
	private static boolean ready = true;
	private static boolean failed = false;
	private static long lastUpdateMs;
	/**
	 * State that resumeState returns to when the pause menu closes.
	 */
	private static int prevState;
	/**
	 * Overlay state read by update, including 7 idle, 8 timed transition, 9 playing, 10 and 16
	 * timed waits, 17 pause menu, 18 outcome dispatch, 19 scrolling text, 20 settled and 24
	 * minigame.
	 */
	private static int playState;
	private static int transitionTime;
	private static int stateTimer;
	private static int nextCode;
	private static boolean transitionDone = false;
	private static byte waitOutcome;
	private static boolean rebuildPauseMenu;
	private static boolean confirmingMainMenu;
	private static boolean confirmingExit;
	private static boolean pauseFlag;
	private static boolean showingHelp;
	private static boolean confirmingReload;
	private static boolean showingScore;
	private static boolean showingEmptyView;
	private static boolean resultShown;
	private static boolean resultDone;
	private static boolean paused;
	private static int gameStep;
	/**
	 * pauseTime holds the time the pause started until resumeState turns it into a duration and
	 * adds it to totalPauseTime.
	 */
	private static long pauseTime = 0L;
	private static long totalPauseTime = 0L;
	private static long frameCount = 0L;
	/**
	 * Null until the load pass reads the save record; once set, loadData does not read the record
	 * again.
	 */
	private static byte[] savedRecord;
	private static byte linkVisited = 0;
	private static byte altLinkVisited = 0;
	private static int minigameLevel = 0;
	private static boolean firstFinish = false;
	private static byte unlockState = -1;
	private static int debugValue = 50;
	/**
	 * Time of the last sound allowed in state 9, for the one-per-second limit in queueSound.
	 */
	private static long lastSoundMs = 0L;
	private static boolean soundBlocked = false;
	/**
	 * The single Player in use; every play, stop or release replaces or clears it.
	 */
	private static Player player = null;
	/**
	 * currentTrack is the track the player holds, or -1; requestedTrack is the last track asked
	 * for even while music is off; nextTrack is replayed by resumeState; resumeTrack is replayed
	 * by showNotify after a hide.
	 */
	private static int currentTrack = -1;
	private static int resumeTrack = -1;
	private static int requestedTrack = -1;
	private static int playingTrack = -1;
	private static int nextTrack = -1;
	private static boolean musicOn;
	/**
	 * Scrolling text state: the text, its wrap width, the visible frame height, the total scroll
	 * range in pixels and one line's height.
	 */
	private static String scrollText;
	private static int lineWidth;
	private static int frameHeight;
	private static int endHeight;
	private static int scrollLineHeight;
	/**
	 * scrollHeight is the scroll position in pixels from 0 to endHeight; scrollBy turns it into
	 * the first line currentY and the pixel offset positionY.
	 */
	private static int scrollHeight;
	private static int positionY;
	private static int currentY;
	private static int scrollVisibleLines;
	private static int fontIndex = 2;
	private static boolean inCutscene = false;
	private static boolean fromMinigame = false;
	/**
	 * Portrait id of the partner on the right; addAward and the score update pick variable 37, 38
	 * or 39 from it for ids 153, 159 and 81.
	 */
	private static int rightPortrait;
	/**
	 * backgroundIndex at the last accepted selection; an unchanged background lets the next draw
	 * repaint only the list.
	 */
	private static int lastBackground = -1;
	/**
	 * Indexed by backgroundIndex like backgroundSlots, giving the resTable entry that holds that
	 * background's data.
	 */
	private static final int[] bankIds = {9, 11, 12, 10, 9};
	private static boolean zeroSoundPlayed = false;
	// key sequences that toggle debug mode
	private static int[][] cheatCodes = {{2, 8, 128, 512, 2048}};
	/**
	 * For each cheat code, the position of the next key expected.
	 */
	private static int[] cheatProgress = new int[cheatCodes.length];
	private static int minigameScore = 0;
	private static int minigamePercent;
	/**
	 * timeLeft is seconds left of 60; startMs is when the round began, pushed forward by each
	 * pause so paused time is not counted; hintStartMs times the one-second hint.
	 */
	private static long timeLeft;
	private static long startMs;
	private static long hintStartMs;
	private static long pauseStartMs = 0L;
	private static boolean resumePending = false;
	private static boolean minigameRunning = false;
	private static boolean showHint = true;
	/**
	 * playerY and targetY are row offsets 7..65 inside the minigame columns, drawn at 50 plus the
	 * offset.
	 */
	private static int playerY;
	private static int targetY;
	private static int targetDir = 0;
	private static boolean minigameWon = false;
	private static boolean minigameStarted = false;
	private static boolean movingUp = false;
	private static boolean movingDown = false;
	private static boolean endSoundPlayed = false;
	/**
	 * Set after the first full minigame frame so later frames clear only around the name row
	 * instead of the whole screen.
	 */
	private static boolean partialRedraw = false;
	private static int hitCounter = 0;
	private static byte[] parseBuffer;
	private static int parsePos;
	private static Graphics gfx;
	/**
	 * Bit 0 keeps the run loop going and is cleared to quit; bit 1 is set while hidden and stops
	 * repaints and paint work.
	 */
	private static int runFlags;
	private static long frameStartMs;
	private static long lastFrameMs;
	private static long frameDelta;
	private static long screenStartMs;
	private static long keyPressMs;
	private static long paintMs;
	private static int tick;
	/**
	 * Head and tail of the screen queue, wrapped with & 7; the head is the running screen and one
	 * slot always stays empty, so at most seven entries fit.
	 */
	private static int screenQueueHead;
	private static int screenQueueTail;
	private static boolean screenSwitch;
	private static boolean firstFrame;
	private static int[] screenQueue;
	private static int returnScreen;
	/**
	 * keysPressed holds the latest press and keysDown the keys down including repeats; paint
	 * copies them into keysHeld and keysPrevious once per frame and handlers read those copies.
	 * keysReleased collects releases until the next paint.
	 */
	private static int keysPressed;
	private static int keysHeld;
	private static int keysRepeat;
	private static int keysDown;
	private static int keysPrevious;
	private static int keysReleased;
	/**
	 * True for 650 ms after an accepted fire press; further fire presses are dropped meanwhile.
	 */
	private static boolean keyDebounce = false;
	/**
	 * Guards against a nested paint step and skips the key latch while set.
	 */
	private static boolean inPaint;
	private static boolean needRedraw;
	private static boolean focusGained;
	private static boolean dirtyScreen;
	private static boolean dirtyList;
	private static boolean focusLost;
	/**
	 * Scratch ints owned by the running screen, allocated at its init and dropped at its leave
	 * step.
	 */
	private static int[] screenData;
	/**
	 * Toggled by the cheat sequence; enables the dialog history, the back key and the cheat
	 * screen.
	 */
	static boolean debugMode;
	private static boolean debugFlag;
	private static boolean running;
	private static boolean hidden;
	private static int paintCount = 0;
	/**
	 * Target frames per second; run sleeps out the rest of 1000 / frameRate ms, 83 ms at 12.
	 */
	private static int frameRate = 12;
	private static DataInputStream dataStream;
	private static String[] resNames;
	private static int[] resSizes;
	/**
	 * Five ints per entry: word 0 holds the type in its low byte and 0x100 once loaded; word 1 a
	 * bit per loading screen that needs it; word 2 the file index in its low 16 bits; word 3 the
	 * byte offset in that file. Types are 0 sprite start, 1 further part of the same sprite, 2
	 * sound, 3 raw, 4 byte table, 5 int table, 6 image, 7 short table and 8 parsed table.
	 */
	private static int[] resTable;
	private static int resCount;
	/**
	 * File index the open stream reads, or -1; filePos counts the bytes consumed from it.
	 */
	private static int currentFile = -1;
	/**
	 * 0 asks the loading screen for its free pass; n above 0 resumes loading at entry n - 1.
	 */
	private static int loadStep = 1;
	private static int filePos = 0;
	/**
	 * Running slot counters per resource type; they advance with each entry walked, so they
	 * restart at 0 whenever a walk restarts at entry 0.
	 */
	private static int spriteIndex = 0;
	private static int soundIndex = 0;
	private static int rawIndex = 0;
	private static int byteTableIndex = 0;
	private static int shortTableIndex = 0;
	private static int intTableIndex = 0;
	private static int imageIndex = 0;

	/**
	 * Binary search on a sorted array: returns the key's position, or -(insertion point + 1) when
	 * absent. low + high >> 1 parses as (low + high) >> 1. findIndex(portraitIds, 153): mid 1
	 * holds 81, so low becomes 2; mid 2 holds 153 and 2 is returned.
	 */
	private static int findIndex(int[] arr, int key) {
		int low = 0;
		int high = arr.length - 1;
		while (low <= high) {
			int mid = low + high >> 1;
			int midVal;
			if ((midVal = arr[mid]) < key) {
				low = mid + 1;
				continue;
			}
			if (midVal <= key) {
				return mid;
			}
			high = mid - 1;
		}
		return -(low + 1);
	}

	/**
	 * -1 hides an indicator. Any other value is a frame of sprite 3, drawn in a bottom corner by
	 * drawIndicators.
	 */
	private static void setIndicators(int left, int right) {
		if (leftIndicator == left && rightIndicator == right) {
			return;
		}
		leftIndicator = left;
		rightIndicator = right;
	}

	/**
	 * Paints the two corner frames at x 1 and x 119, y 151; callers draw it last so it sits above
	 * the screen content.
	 */
	private static void drawIndicators(Graphics g) {
		if (leftIndicator > -1) {
			sprites[3].paintFrame(g, leftIndicator, 1, 151, 0, 0, 0);
		}
		if (rightIndicator > -1) {
			sprites[3].paintFrame(g, rightIndicator, 119, 151, 0, 0, 0);
		}
	}

	/**
	 * Starts an empty menu with room for 20 items; visible above 0 and below the item count makes
	 * the list scroll, -1 shows every item. Rows use palette 0 and the selection palette 3.
	 */
	private static void initMenu(int visible, int palette, int unused) {
		clearMenu();
		menuIds = new int[20];
		menuTypes = new int[20];
		menuLabels = new String[20];
		menuSelection = 0;
		menuCount = 0;
		menuVisible = visible;
		menuFirst = 0;
		menuPalette = 0;
		menuSelectedPalette = 3;
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
	}

	/**
	 * Drops ids and types; labels stay until the next initMenu replaces them.
	 */
	private static void clearMenu() {
		menuCount = 0;
		menuIds = null;
		menuTypes = null;
		System.gc();
	}

	/**
	 * Appends at menuCount; callers add at most 20 items after each initMenu.
	 */
	private static void addMenuItem(String str, int id, int type) {
		menuLabels[menuCount] = str;
		menuIds[menuCount] = id;
		menuTypes[menuCount] = type;
		menuCount++;
		// menuLastNormal is the count up to the last item whose type is not 1; scrollMenuUp aligns
		// the window to it when the selection wraps to the end.
		if (type != 1) {
			menuLastNormal = menuCount;
		}
	}

	private static void scrollMenuUp() {
		dirtyScreen = true;
		if (menuCount > 1) {
			// Adding menuCount before subtracting keeps the modulo non-negative: with 9 items,
			// selection 0 wraps to 8.
			menuSelection = (menuSelection + menuCount - 1) % menuCount;
			if (menuVisible > 0 && menuVisible < menuCount) {
				// On a wrap to the last normal item the window shows the bottom rows: with 9
				// normal items and 4 visible, menuFirst becomes 5. Otherwise the selection is kept
				// at least one row below the top, and menuFirst never goes below 0.
				if (menuSelection == menuLastNormal - 1) {
					menuFirst = menuLastNormal - menuVisible;
				} else if (menuSelection < menuFirst + 1) {
					menuFirst = menuSelection - 1;
				}
				if (menuFirst < 0) {
					menuFirst = 0;
				}
			}
		}
	}

	private static void scrollMenuDown() {
		dirtyScreen = true;
		if (menuCount > 1) {
			// Keeps the selection above the last visible row: with 4 visible and menuFirst 0,
			// moving to item 3 sets menuFirst to 1. Wrapping to 0 resets the window, and menuFirst
			// never exceeds menuCount - menuVisible.
			menuSelection = (menuSelection + 1) % menuCount;
			if (menuVisible > 0 && menuVisible < menuCount) {
				if (menuSelection == 0) {
					menuFirst = 0;
				} else if (menuSelection > menuFirst + menuVisible - 2) {
					menuFirst = menuSelection - menuVisible + 2;
				}
				if (menuFirst > menuCount - menuVisible) {
					menuFirst = menuCount - menuVisible;
				}
			}
		}
	}

	private static void drawMenu(Graphics g, Sprite font, int x, int y, int spacing) {
		int oldPalette = font.getPalette();
		int count = menuCount;
		if (menuVisible > 0 && menuVisible < menuCount) {
			count = menuVisible;
		}
		// Centres count rows on y, 16 pixels apart: unary minus binds before <<, so 4 rows give
		// (-3 << 4) / 2 = -24 and rows land at y - 24, y - 8, y + 8 and y + 24.
		int offsetY = (-(count - 1) << 4) / 2;
		if (menuVisible > 0 && menuVisible < menuCount) {
			// scroll arrows above and below the list
			int upY = y + offsetY - 16;
			g.setClip(60, upY - 2 - 2, 8, 10);
			drawBackground(g);
			g.setColor(16711935);
			// The arrows shift 2 pixels on ticks 4..7 of every 8, and each arrow's clip is
			// repainted with the background first to erase its last position.
			int bounce = tick % 8 > 3 ? 2 : 0;
			g.fillTriangle(64, upY - 2 + bounce, 62, upY + 2 + bounce, 66, upY + 2 + bounce);
			int downY = y - offsetY + 16;
			g.setClip(60, downY - 2 - bounce - 2, 8, bounce + 4 + 4);
			drawBackground(g);
			int downBounce = tick % 8 > 3 ? bounce : 0;
			g.setColor(16711935);
			g.fillTriangle(64, downY + 2 - downBounce, 62, downY - 2 - downBounce, 66, downY - 2 - downBounce);
			g.setClip(0, 0, 128, 160);
		}
		// A dirty screen redraws every visible row; otherwise only the selected row is erased and
		// redrawn.
		if (dirtyScreen) {
			for (int item = menuFirst; item < menuFirst + count; item++) {
				font.updateStringSize(menuLabels[item]);
				// The selection uses menuSelectedPalette; types 5, 6 and 7 use palette 4, and type
				// 5 rows are skipped here because screen 2 draws them as a scrolling entry below.
				if (item == menuSelection) {
					font.setPalette(menuSelectedPalette);
					font.setCurrentPalette(menuSelectedPalette);
				} else if (menuTypes[item] != 5 && menuTypes[item] != 6 && menuTypes[item] != 7) {
					font.setPalette(menuPalette);
					font.setCurrentPalette(menuPalette);
				} else {
					font.setPalette(4);
					font.setCurrentPalette(4);
				}
				if (menuTypes[item] != 5) {
					if (menuTypes[item] == 7) {
						font.setPalette(4);
						font.setCurrentPalette(4);
					}
					font.drawString(g, menuLabels[item], 64, y + offsetY, 3);
				}
				offsetY += 16;
			}
		} else {
			font.updateStringSize(menuLabels[menuSelection]);
			int rowY = offsetY + (menuSelection - menuFirst << 4);
			font.setPalette(menuSelectedPalette);
			font.setCurrentPalette(menuSelectedPalette);
			int clipX = 0;
			int clipY = y + rowY - 8 - 1;
			int clipW = 128;
			// The erase width depends on the screen: the full width on screen 2, just the text on
			// screen 77, the left part on screen 80, else the centred text plus 14 pixels for the
			// cursor.
			if (screenQueue[screenQueueHead] != 2) {
				if (screenQueue[screenQueueHead] == 77) {
					clipX = 64 - (Sprite.textWidth >> 1);
					clipW = Sprite.textWidth;
				} else if (screenQueue[screenQueueHead] == 80) {
					clipW = Sprite.textWidth + 14;
				} else {
					clipX = 64 - (Sprite.textWidth >> 1) - 14;
					clipW = Sprite.textWidth + 14;
				}
			}
			drawClipped(clipX, clipY, clipW, 17);
			// Animation 380 of sprite 3 is the cursor beside the selected row, placed 10 pixels
			// left of the centred text.
			if (screenQueue[screenQueueHead] != 77) {
				if (screenQueue[screenQueueHead] == 80) {
					sprites[3].paintAnim(g, 380, 54, y + rowY, 0, 0, 0);
				} else {
					sprites[3].paintAnim(g, 380, 64 - (Sprite.textWidth >> 1) - 10, y + rowY, 0, 0, 0);
				}
				sprites[3].updateAnim(380, false);
			}
			if (screenQueue[screenQueueHead] == 80) {
				font.drawString(g, menuLabels[menuSelection], 64, y + rowY, 6);
			} else {
				if (menuTypes[menuSelection] == 7) {
					font.setPalette(4);
					font.setCurrentPalette(4);
				}
				font.drawString(g, menuLabels[menuSelection], 64, y + rowY, 3);
			}
			g.setClip(0, 0, 128, 160);
		}
		if (screenQueue[screenQueueHead] == 2) {
			// scrolling link entry on the main menu
			int linkY = (-(count - 1) << 4) / 2;
			for (int item = menuFirst; item < menuFirst + count; item++) {
				// Only type 5 items are drawn here, and only while Device.isAvailable(); the link
				// icon shows until linkVisited is set.
				if (menuTypes[item] == 5 && Device.isAvailable()) {
					int top = y - 1 + linkY - 8;
					if (!dirtyScreen) {
						drawClipped(0, top, 128, 16);
					}
					if (linkVisited == 0) {
						linkIconX = 106;
						linkIconY = y + linkY - 1;
						sprites[3].paintAnim(g, 396, linkIconX, linkIconY, 0, 0, 0);
						sprites[3].updateAnim(396, false);
					}
					if (item == menuSelection) {
						sprites[3].paintAnim(g, 380, 11, y + linkY, 0, 0, 0);
					}
					g.setClip(21, top, 85, 16);
					font.setPalette(4);
					font.setCurrentPalette(4);
					font.updateStringSize(menuLabels[item]);
					// The label moves one pixel left per draw inside the 21..106 clip; once its
					// right edge passes x 21 it restarts at x 106.
					if (scrollX-- < 21 - Sprite.textWidth) {
						scrollX = 106;
					}
					font.drawString(g, menuLabels[item], scrollX, y + linkY, 6);
					g.setClip(0, 0, 128, 160);
				}
				if (menuTypes[item] == 7) {
					font.setPalette(4);
					font.setCurrentPalette(4);
				}
				linkY += 16;
			}
		}
		// Restores the caller's font palette.
		font.setPalette(oldPalette);
		font.setCurrentPalette(oldPalette);
	}

	/**
	 * During the intro this paints the splash instead of the menu background. The main menu always
	 * uses backgroundState 0, so it never takes the theme color.
	 */
	private static void drawBackground(Graphics g) {
		if (introShowing) {
			g.setColor(255);
			g.fillRect(0, 0, 128, 160);
			sprites[1].paintFrame(g, 0, 64, 80, 0, 0, 0);
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			sprites[2].drawString(g, menuText[34], 64, 160, 33);
			return;
		}
		backgroundState = playState;
		if (screenQueue[screenQueueHead] == 2) {
			backgroundState = 0;
		}
		// Menu color 53503 by default; character select, and playStates 17 and 7 away from the
		// main menu, use themeColor instead.
		if (!inCharacterSelect && (backgroundState != 17 && backgroundState != 7 || screenQueue[screenQueueHead] == 2)) {
			g.setColor(53503);
		} else {
			g.setColor(themeColor);
		}
		g.fillRect(0, 0, 128, 160);
		if (screenQueue[screenQueueHead] == 2) {
			sprites[1].paintFrame(g, 0, 64, 80, 0, 0, 0);
		}
	}

	/**
	 * Erases a rectangle of the shared gfx by repainting the background into it, then restores the
	 * full clip.
	 */
	private static void drawClipped(int x, int y, int w, int h) {
		gfx.setClip(x, y, w, h);
		drawBackground(gfx);
		gfx.setClip(0, 0, 128, 160);
	}

	private static void resetInput() {
		ready = true;
		failed = false;
	}

	/**
	 * Per-frame state machine on playState for in-game overlays: the pause menu, timed waits and
	 * the end of a chapter. It also opens the pause menu on the left soft key and rebuilds the
	 * menu items whenever rebuildPauseMenu is set.
	 */
	private static void update() {
		// After resetInput, the first pass forces state 18 so its waitOutcome branch runs once.
		// The second pass drops ready, and states 10 and 16 need ready to be false before they
		// act.
		if (ready) {
			if (failed) {
				ready = false;
			} else {
				playState = 18;
				failed = true;
			}
		}
		switch (playState) {
			case 7:
				setIndicators(0, -1);
				break;
			case 8:
				// Counts transitionTime down by the time since the last update, but only when that
				// gap is under 500 ms, so a stall such as a hidden app does not use up the wait.
				// Below 0 the state moves to 9 with all key masks cleared.
				if (transitionTime >= 0 && System.currentTimeMillis() - lastUpdateMs < 500L
						&& (transitionTime -= (int) (System.currentTimeMillis() - lastUpdateMs)) < 0) {
					transitionTime = 0;
					playState = 9;
					keysPressed = 0;
					keysDown = 0;
					keysHeld = 0;
					keysPrevious = 0;
				}
				break;
			case 9:
				lastUpdateMs = System.currentTimeMillis();
				break;
			case 10:
				// stateTimer only ends the wait once the handshake is over. The outcome is then
				// picked through waitOutcome in state 18.
				if ((stateTimer -= (int) (System.currentTimeMillis() - lastUpdateMs)) < 0 && !ready) {
					waitOutcome = 1;
					resetInput();
				}
				break;
			case 16:
				// Same as state 10 but stops the sound and reports outcome 2.
				if ((stateTimer -= (int) (System.currentTimeMillis() - lastUpdateMs)) < 0 && !ready) {
					stopSound();
					waitOutcome = 2;
					resetInput();
				}
				break;
			case 17:
				// pause menu
				if (currentTrack != 4 && currentTrack != -1) {
					stopSound();
				}
				// Key masks come from keyMask: 0x41020 is fire, left soft key or 5, and 0x2000 is
				// the right soft key. 0x4004 is up or 2, 0x20100 down or 8, 0x8010 left or 4,
				// 0x10040 right or 6. Selection is ignored while a view without a menu is open.
				if ((keysHeld & 0x41020) != 0 && !showingHelp && !showingScore && !showingEmptyView) {
					// The music item toggles and returns before the switch, so turning music off
					// plays no click; its label swaps between menuText 40 and 41.
					if (menuIds[menuSelection] == 2) {
						if (musicOn = !musicOn) {
							queueSound(4);
						}
						menuLabels[menuSelection] = musicOn ? menuText[40] : menuText[41];
						dirtyScreen = true;
						return;
					}
					queueSound(4);
					dirtyScreen = true;
					// Menu ids: 0 resume, 3 scores, 4 an empty view, 5 help; 6 asks about the main
					// menu with 7 and 8 as Yes and No, 9 asks about exit with 10 and 11, and 90
					// asks about reload with 91 and 92.
					switch (menuIds[menuSelection]) {
						case 0:
							// Shifts startMs by the pause length so the minigame clock skips the
							// time spent here.
							startMs += System.currentTimeMillis() - pauseStartMs;
							pauseStartMs = 0L;
							dirtyScreen = true;
							dirtyList = false;
							resumeState();
							break;
						case 2:
							if (musicOn = !musicOn) {
								requestSoundNow(4);
								stopSound();
							}
							menuLabels[menuSelection] = musicOn ? menuText[40] : menuText[41];
							break;
						case 3:
							setIndicators(-1, 1);
							if (!showingScore) {
								showingScore = true;
								setIndicators(-1, 1);
								menuSelection = 0;
								needRedraw = true;
							}
							break;
						case 4:
							setIndicators(-1, 1);
							if (!showingEmptyView) {
								showingEmptyView = true;
								setIndicators(-1, 1);
								menuSelection = 0;
								needRedraw = true;
							}
							break;
						case 5:
							if (!showingHelp) {
								showingHelp = true;
								setIndicators(-1, 1);
								menuSelection = 0;
								setHelpPage(0);
								needRedraw = true;
							}
							break;
						case 6:
							initMenu(-1, 3, 0);
							addMenuItem(menuText[27], 7, 0);
							addMenuItem(menuText[26], 8, 0);
							menuSelection = 1;
							confirmingMainMenu = true;
							break;
						case 7:
							pauseTime = 0L;
							transitionTime = 0;
							playMenuMusic = true;
							// Back to the main menu through a loading screen with menu music,
							// clearing cutscene, minigame origin and score mode.
							openScreen(true, true);
							pauseStartMs = 0L;
							fromMinigame = false;
							inCutscene = false;
							scoreMode = 0;
							break;
						case 8:
							confirmingMainMenu = false;
							rebuildPauseMenu = true;
							break;
						case 9:
							initMenu(-1, 3, 0);
							addMenuItem(menuText[27], 10, 0);
							addMenuItem(menuText[26], 11, 0);
							menuSelection = 1;
							confirmingExit = true;
							break;
						case 10:
							// Clears bit 0 of runFlags, which ends the loop in run and destroys
							// the app.
							runFlags ^= 1;
							break;
						case 11:
							confirmingExit = false;
							rebuildPauseMenu = true;
							break;
						case 90:
							initMenu(-1, 3, 0);
							addMenuItem(menuText[27], 91, 0);
							addMenuItem(menuText[26], 92, 0);
							menuSelection = 1;
							confirmingReload = true;
							break;
						case 91:
							pauseTime = 0L;
							transitionTime = 0;
							// Queues a loading screen with mask 2 followed by screen 77 and leaves
							// the pause.
							loadingScreen = 2;
							loadFlag = false;
							loadMask = 0;
							enqueueScreen(0);
							enqueueScreen(77);
							paused = false;
							switchScreen();
							break;
						case 92:
							confirmingReload = false;
							rebuildPauseMenu = true;
							break;
						default:
							break;
					}
				} else if ((keysHeld & 0x2000) != 0) {
					dirtyScreen = true;
					dirtyList = false;
					if (showingHelp) {
						showingHelp = false;
						rebuildPauseMenu = true;
						setIndicators(2, 1);
					} else if (showingScore) {
						showingScore = false;
						rebuildPauseMenu = true;
						setIndicators(2, 1);
					} else if (showingEmptyView) {
						showingEmptyView = false;
						rebuildPauseMenu = true;
						setIndicators(2, 1);
					} else if (confirmingMainMenu) {
						confirmingMainMenu = false;
						rebuildPauseMenu = true;
					} else if (confirmingExit) {
						confirmingExit = false;
						rebuildPauseMenu = true;
					} else if (confirmingReload) {
						confirmingReload = false;
						rebuildPauseMenu = true;
					} else {
						startMs += System.currentTimeMillis() - pauseStartMs;
						pauseStartMs = 0L;
						resumeState();
					}
				}
				// Help has two pages: left and right wrap between 0 and 1, up and down scroll one
				// line while more lines remain below.
				if (showingHelp) {
					if ((keysHeld & 0x8010) != 0) {
						if (--menuSelection < 0) {
							menuSelection = 1;
						}
						setHelpPage(menuSelection);
					} else if ((keysHeld & 0x10040) != 0) {
						if (++menuSelection > 1) {
							menuSelection = 0;
						}
						setHelpPage(menuSelection);
					} else if ((keysHeld & 0x4004) != 0 && currentY > 0) {
						currentY--;
					} else if ((keysHeld & 0x20100) != 0 && Sprite.lineCount - currentY > scrollVisibleLines) {
						currentY++;
					}
					if (keysHeld != 0) {
						dirtyScreen = true;
					}
				} else if ((keysHeld & 0x4004) != 0) {
					scrollMenuUp();
				} else if ((keysHeld & 0x20100) != 0) {
					scrollMenuDown();
				}
				// Clearing all key masks makes each press act once, even though the state is still
				// 17 next frame.
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
				break;
			case 18:
				// waitOutcome records why the timed wait ended: 1 and 2 come from states 10 and
				// 16, and 3 from startGame.
				if (waitOutcome == 1) {
					// gameMode 4, set by startGame and character select, returns to the main menu
					// through a loading screen.
					if (gameMode == 4) {
						playMenuMusic = true;
						openScreen(true, true);
						break;
					}
					if (gameMode == 0) {
						if (((byte[]) null)[0] >= (saveCount > 4 ? 4 : saveCount)) {
							playState = 19;
							setIndicators(-1, 6);
							sprites[2].setPalette(0);
							sprites[2].setCurrentPalette(0);
							break;
						}
						playState = 20;
						loadingScreen = 2;
						loadFlag = false;
						loadMask = 0;
						enqueueScreen(0);
						enqueueScreen(62);
						switchScreen();
						break;
					}
					if (gameMode == 1) {
						playState = 20;
						loadingScreen = 2;
						loadFlag = false;
						loadMask = 0;
						enqueueScreen(0);
						enqueueScreen(62);
						switchScreen();
					}
					break;
				}
				if (waitOutcome == 2) {
					// Outside gameModes 0 and 1 the chapter screen reruns its init step and play
					// idles in state 7; otherwise a loading screen leads to screen 62.
					if (gameMode != 0 && gameMode != 1) {
						keysPressed = 0;
						keysDown = 0;
						keysHeld = 0;
						keysPrevious = 0;
						runScreen(0);
						playState = 7;
						break;
					}
					loadingScreen = 2;
					loadFlag = false;
					loadMask = 0;
					enqueueScreen(0);
					enqueueScreen(62);
					switchScreen();
					break;
				}
				if (waitOutcome == 3) {
					playState = 20;
					// startGame has already queued its loading and chapter screens and sets
					// gameMode 4, so in that case this only settles playState.
					if (gameMode != 1 && gameMode != 0) {
						break;
					}
					enqueueScreen(nextCode);
					switchScreen();
				}
				break;
			case 19:
				// Waits until the text has scrolled past its end, when scrollBy reports a wrap, or
				// until the right soft key skips it.
				if (!scrollBy(3) && (keysHeld & 0x2000) == 0) {
					break;
				}
				if (gameMode == 0) {
					if (((byte[]) null)[0] >= (saveCount > 4 ? 4 : saveCount) && unlockState < 0) {
						unlockState = 0;
					}
					saveGame();
				}
				loadingScreen = 2;
				loadFlag = false;
				loadMask = 0;
				enqueueScreen(0);
				enqueueScreen(62);
				// unlockCount grows by one per pass through here, up to 7.
				if (unlockCount < 7) {
					unlockCount++;
				}
				switchScreen();
				break;
			case 20:
				playState = 7;
				break;
			default:
				break;
		}
		lastUpdateMs = System.currentTimeMillis();
		// left soft key opens the pause menu
		if ((keysHeld & 0x1000) != 0 && !inCutscene && playState != 17 && playState != 16 && playState != 11
				&& playState != 23 && playState != 22 && playState != 10 && playState != 19) {
			// pauseTime records the start of the pause and prevState the state to resume.
			pauseTime = System.currentTimeMillis();
			setIndicators(2, 1);
			prevState = playState;
			playState = 17;
			dirtyScreen = true;
			paused = true;
			rebuildPauseMenu = true;
			needRedraw = true;
			if (sprites[3] != null) {
				Sprite.setAnimation(380, 0, true);
			}
			// Remembers a playing requested track in nextTrack so resumeState can restart it.
			if (isPlaying(requestedTrack)) {
				nextTrack = requestedTrack;
			}
			stopSound();
			keysPressed = 0;
			keysDown = 0;
			keysHeld = 0;
			keysPrevious = 0;
			frameRate = 12;
		}
		// Rebuilds the pause menu from scratch and closes every sub-view and confirmation.
		if (rebuildPauseMenu) {
			initMenu(-1, 3, 0);
			addMenuItem(menuText[75], 0, 0);
			// The scores item appears only once some score is non-zero, and not when paused from
			// the minigame (prevState 24) unless fromMinigame is set.
			if ((scores[0] != 0 || savedScores[0] != 0 || scores[1] != 0 || savedScores[1] != 0 || scores[2] != 0
					|| savedScores[2] != 0) && (prevState != 24 || fromMinigame)) {
				addMenuItem(menuText[85], 3, 0);
			}
			addMenuItem(musicOn ? menuText[40] : menuText[41], 2, 0);
			addMenuItem(menuText[21], 5, 0);
			addMenuItem(menuText[24], 6, 0);
			addMenuItem(menuText[23], 9, 0);
			showingHelp = false;
			showingScore = false;
			showingEmptyView = false;
			pauseFlag = false;
			confirmingMainMenu = false;
			confirmingExit = false;
			rebuildPauseMenu = false;
			confirmingReload = false;
		}
	}

	private static void drawPauseMenu(Graphics g) {
		g.setClip(0, 0, 128, 160);
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
		switch (playState) {
			case 17:
				g.setClip(0, 0, 128, 160);
				// Sub-views redraw only when dirtyScreen is set; the plain menu and confirmations
				// go through drawMenu, which handles the non-dirty case itself.
				if (dirtyScreen) {
					drawBackground(g);
				}
				if (showingHelp) {
					if (dirtyScreen) {
						drawHelp();
						dirtyScreen = false;
					}
				} else if (showingScore) {
					if (dirtyScreen) {
						drawScore(g);
						dirtyScreen = false;
					}
				} else if (showingEmptyView) {
					if (dirtyScreen) {
						dirtyScreen = false;
					}
				} else if (confirmingMainMenu) {
					sprites[2].drawPage(g, menuText[31], 64, 45, 93, -1, -1, 17, 0, true);
					drawMenu(g, sprites[2], 64, 107, 16);
				} else if (confirmingReload) {
					sprites[2].drawPage(g, menuText[30], 64, 25, 93, -1, -1, 17, 0, true);
					drawMenu(g, sprites[2], 64, 107, 16);
				} else if (confirmingExit) {
					sprites[2].setPalette(4);
					sprites[2].setCurrentPalette(4);
					sprites[2].drawString(g, menuText[23], 64, 10, 3);
					sprites[2].setPalette(0);
					sprites[2].setCurrentPalette(0);
					sprites[2].drawPage(g, menuText[32], 64, 45, 93, -1, -1, 17, 0, true);
					drawMenu(g, sprites[2], 64, 107, 16);
				} else {
					drawMenu(g, sprites[2], 64, 80, 16);
				}
				dirtyScreen = false;
				break;
			case 19:
				// State 19 shows the scrolling text on black, positioned by the last scrollBy.
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				drawScrollText(g, 64, 40, 2);
				break;
			default:
				break;
		}
		drawIndicators(g);
	}

	private static void resumeState() {
		// Only a return to states 9 or 7 adds the pause to totalPauseTime; other states leave
		// pauseTime as it is.
		if (prevState == 9 || prevState == 7) {
			pauseTime = System.currentTimeMillis() - pauseTime;
			totalPauseTime += pauseTime;
			pauseTime = 0L;
		}
		setIndicators(0, -1);
		// requestSound ignores -1, so nothing plays unless a track was remembered when pausing.
		requestSound(nextTrack);
		playState = prevState;
		paused = false;
	}

	private static void queueSound(int track) {
		try {
			if (playState == 9) {
				// at most one sound per second during play
				if (System.currentTimeMillis() - lastSoundMs >= 1000L) {
					lastSoundMs = System.currentTimeMillis();
					soundBlocked = false;
				} else {
					soundBlocked = true;
				}
			}
			// The current player is stopped first because only one Player is kept; any exception
			// is swallowed so a sound failure does not end the frame.
			if (!soundBlocked) {
				stopSound();
				requestSoundNow(track);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static boolean isPlaying(int track) {
		// True only when the player exists, holds this track and is in the STARTED state.
		if (player != null && currentTrack == track) {
			if (player.getState() == Player.STARTED) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static void releasePlayer() {
		// Frees the player without touching currentTrack, unlike stopSound.
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
			System.gc();
		}
	}

	private static void requestSound(int track) {
		if (track < 0) {
			return;
		}
		// With music off it only records requestedTrack and returns.
		if (!musicOn) {
			requestedTrack = track;
			return;
		}
		playingTrack = track;
		requestedTrack = track;
		playTrack(playingTrack);
		nextTrack = -1;
	}

	private static void requestSoundNow(int track) {
		if (track < 0) {
			return;
		}
		if (!musicOn) {
			requestedTrack = track;
			return;
		}
		playingTrack = track;
		requestedTrack = track;
		playTrack(playingTrack);
		nextTrack = -1;
	}

	private static void playTrack(int track) {
		if (track < 0) {
			return;
		}
		// While a track numbered below 4 is playing, requests for 4 or above are dropped, and a
		// request for the track already playing is ignored.
		if (track >= 4 && currentTrack < 4 && isPlaying(currentTrack)) {
			return;
		}
		if (track == currentTrack && isPlaying(currentTrack)) {
			return;
		}
		// With music off only currentTrack is set and no player is built.
		if (!musicOn) {
			currentTrack = track;
			return;
		}
		// stopSound sets currentTrack to -1, so the condition below holds and a new Player is
		// built from the stored bytes.
		stopSound();
		try {
			if (sounds[track] != null && currentTrack != track) {
				// pick the content type from the file header
				if (sounds[track][0] == 77 && sounds[track][1] == 84 && sounds[track][2] == 104 && sounds[track][3] == 100) {
					player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/midi");
				} else if (sounds[track][0] == 82 && sounds[track][1] == 73 && sounds[track][2] == 70 && sounds[track][3] == 70) {
					player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/x-wav");
				} else if (sounds[track][0] == 73 && sounds[track][1] == 68 && sounds[track][2] == 51 && sounds[track][3] == 3) {
					player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/aac");
				} else {
					// Data matching none of the three headers is handed over as AMR.
					player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/amr");
				}
			}
			if (player != null && currentTrack != track) {
				player.realize();
				player.prefetch();
			}
			currentTrack = track;
			// If the track has no data, player is null here, start throws, and the catch leaves no
			// player and currentTrack -1.
			player.start();
		} catch (Exception ex) {
			stopSound();
			player = null;
			currentTrack = -1;
		}
		// Starting a track below 4 also drops any track waiting in nextTrack.
		if (track < 4) {
			nextTrack = -1;
		}
	}

	private static void stopSound() {
		// Stops only a started player, then frees it; errors are ignored and both fields are reset
		// even when nothing was playing.
		if (currentTrack >= 0 && player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.deallocate();
				player.close();
			} catch (Exception ex) {}
		}
		player = null;
		currentTrack = -1;
	}

	private static boolean scrollBy(int delta) {
		boolean restart = false;
		// scrollHeight moves through 0..endHeight: passing the end wraps back by endHeight and
		// returns true, dropping below 0 jumps to the end.
		if ((scrollHeight += delta) > endHeight) {
			scrollHeight -= endHeight;
			restart = true;
		} else if (scrollHeight < 0) {
			scrollHeight = endHeight;
		}
		// During the first frameHeight pixels the text slides in from the bottom; afterwards
		// currentY is the first whole line and positionY the negative offset of that line. With
		// frameHeight 100, line height 12 and scrollHeight 130: currentY = 30 / 12 = 2 and
		// positionY = 24 - 130 + 100 = -6.
		if (scrollHeight < frameHeight) {
			currentY = 0;
			positionY = frameHeight - scrollHeight;
		} else {
			currentY = (scrollHeight - frameHeight) / scrollLineHeight;
			positionY = (scrollHeight - frameHeight) / scrollLineHeight * scrollLineHeight - scrollHeight + frameHeight;
		}
		return restart;
	}

	private static void drawScrollText(Graphics g, int x, int y, int font) {
		// Text is centred at x 64; at most scrollVisibleLines lines are drawn from line currentY,
		// shifted by positionY.
		sprites[font].drawPageLimited(g, scrollText, 64, y + positionY, lineWidth, currentY, scrollVisibleLines, 17, 2, false, 200);
	}

	private static void clearScore() {
		level = 0;
		// minigameLevel survives one clear after the game is completed, and gameCompleted is
		// reset; otherwise it returns to 0.
		if (!gameCompleted) {
			minigameLevel = 0;
		} else {
			gameCompleted = false;
		}
		for (int i = 0; i < 3; i++) {
			savedScores[i] = 0;
			scores[i] = 0;
			shownScores[i] = 0;
		}
		// Gender goes back to -1, and saveGame writes the cleared state at once.
		gender = -1;
		saveGame();
	}

	/**
	 * Record "LOVE" holds 16 bytes. Byte 0 is link visited and byte 1 alt link visited. Bytes 2..7
	 * hold three scores, low byte first, and byte 8 is level. Byte 9 is gender, bytes 10..14
	 * chapter grades and 15 minigameLevel. The first save adds record 1; later saves overwrite it.
	 * Errors are ignored.
	 */
	private static void saveGame() {
		byte[] buffer = new byte[16];
		System.out.println("---------------------------------------Save-------------------------------------------");
		// A save made while minigameLevel is 0 marks a first finish, which the results screen
		// shows once.
		if (minigameLevel == 0) {
			firstFinish = true;
		}
		// minigameLevel only rises, following the highest level saved.
		if (level > minigameLevel) {
			minigameLevel = level;
		}
		buffer[0] = linkVisited;
		buffer[1] = altLinkVisited;
		for (int i = 0; i < 3; i++) {
			// Each score is stored in 16 bits, low byte first; 300 becomes bytes 44 and 1, and
			// higher bits are dropped.
			buffer[2 + (i << 1)] = (byte) savedScores[i];
			buffer[2 + (i << 1) + 1] = (byte) (savedScores[i] >> 8);
			// The live and shown scores are reset to the saved ones, so score changes not copied
			// into savedScores are discarded here.
			shownScores[i] = savedScores[i];
			scores[i] = savedScores[i];
		}
		buffer[8] = (byte) level;
		buffer[9] = gender;
		for (int i = 0; i < chapterGrades.length; i++) {
			buffer[i + 10] = chapterGrades[i];
		}
		buffer[15] = (byte) minigameLevel;
		try {
			RecordStore store;
			// The first record added gets id 1, which later saves overwrite.
			if ((store = RecordStore.openRecordStore("LOVE", true)).getNumRecords() == 0) {
				store.addRecord(buffer, 0, 16);
			} else {
				store.setRecord(1, buffer, 0, 16);
			}
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	static void initData(int chapter) {
		// Variables 52..56 are the per-item score changes referenced from itemEffects. Variable 0
		// is the score and 1 its maximum, so the chapter starts at 2816 * 100 / 5632 = 50 percent,
		// matching scorePercent.
		gameData.setVar(52, 512);
		gameData.setVar(53, 256);
		gameData.setVar(54, 128);
		gameData.setVar(55, -256);
		gameData.setVar(56, -512);
		scorePercent = 50;
		scoreEnabled = true;
		scoreBase = 2816;
		gameData.setVar(0, 2816);
		gameData.setVar(1, 5632);
	}

	static void addAward(int item) {
		int index = 0;
		int[] effect;
		// Linear search of itemEffects by item id; an unknown item leaves everything unchanged.
		while (true) {
			if (index >= itemEffects.length) {
				effect = null;
				break;
			}
			if (itemEffects[index][0] == item) {
				effect = itemEffects[index];
				break;
			}
			index++;
		}
		if (effect == null) {
			return;
		}
		// The award applies only if the score stays between 0 and the maximum; then the partner
		// named by rightPortrait gets the bonus. Item 24 at 2816 adds variable 52 (512) for 3328,
		// and with rightPortrait 153 variable 37 gains 170. Out of range, neither the score nor
		// the bonus changes.
		int total = gameData.getVar(0) + gameData.getVar(effect[1]);
		if (total <= gameData.getVar(1) && total >= 0) {
			gameData.setVar(0, total);
			if (rightPortrait == 153) {
				gameData.setVar(37, gameData.getVar(37) + effect[2]);
				return;
			}
			if (rightPortrait == 159) {
				gameData.setVar(38, gameData.getVar(38) + effect[2]);
				return;
			}
			if (rightPortrait == 81) {
				gameData.setVar(39, gameData.getVar(39) + effect[2]);
			}
			return;
		}
	}

	private static boolean loadText(int progress) {
		try {
			// Called once per loading frame with a rising progress, it loads at most one piece per
			// call: the dialog data after 15, common text after 25, chapter text after 35, so the
			// pieces arrive on successive frames.
			if (progress > 35 && gameText == null) {
				// Files are numbered from 1: level 0 reads GAME_TEXT1 and dia1. The string count
				// is the chapter's id range, 100 for level 0.
				int index = level + 1;
				openResource(new StringBuffer().append("/GAME_TEXT").append(index).toString());
				int count;
				gameText = new String[count = levelOffsets[level + 1] - levelOffsets[level]];
				for (int i = 0; i < count; i++) {
					gameText[i] = stripMarkup(dataStream.readUTF());
				}
				closeDataStream(true);
			} else if (progress > 25 && commonText == null) {
				loadCommonText();
			} else if (progress > 15 && gameData.dialogs == null) {
				int index = level + 1;
				openResource(new StringBuffer().append("/dia").append(index).toString());
				byte[] data;
				readFully(data = new byte[dataStream.readInt()]);
				closeDataStream(true);
				gameData.load(data);
			}
			// Any exception returns false, which the loading screen counts as not done.
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static void loadCommonText() throws IOException {
		openResource("/GAME_TEXT_COMMON");
		// 24 strings, for text ids 758..781.
		commonText = new String[24];
		for (int i = 0; i < 24; i++) {
			commonText[i] = stripMarkup(dataStream.readUTF());
		}
		closeDataStream(true);
	}

	private static void unloadAll() {
		// Drops all dialog state and text so the loading screen can free memory; the chapter
		// screen rebuilds it at init.
		clearHistory();
		gameData.unload();
		commonText = null;
		gameText = null;
		choices = null;
		choiceIds = null;
		choiceLines = null;
		dialogText = null;
		leftSprite = null;
		rightSprite = null;
		savedLeftSprite = null;
		savedRightSprite = null;
	}

	// keeps only the text between gender markers that fits the chosen gender and inserts the player name for {N}
	private static String stripMarkup(String input) {
		StringBuffer output = new StringBuffer(200);
		int open = 91;
		int close = 124;
		int other = 93;
		// Markers are chars 91, 124 and 93. For A, 91, x, 124, y, 93, B, gender 1 keeps AxB and
		// any other gender keeps AyB: one marker opens a skipped part, another ends it, and the
		// third is dropped.
		if (gender == 1) {
			open = 124;
			close = 93;
			other = 91;
		}
		int depth = 0;
		for (int i = 0; i < input.length(); i++) {
			char c;
			if ((c = input.charAt(i)) == open) {
				depth++;
			} else if (depth > 0) {
				if (input.charAt(i) == close) {
					depth--;
				}
			} else if (c != other) {
				// {N} is replaced only when both following chars exist.
				if (c == '{' && i < input.length() - 2 && input.charAt(i + 1) == 'N' && input.charAt(i + 2) == '}') {
					output.append(playerName);
					i += 2;
				} else {
					output.append(c);
				}
			}
		}
		return output.toString();
	}

	private static String escapeCaret(String input) {
		StringBuffer output = new StringBuffer(200);
		int open = 0;
		for (int i = 0; i < input.length(); i++) {
			char c;
			// Each ^ toggles a flag and becomes a backslash followed by 3 when opening or 0 when
			// closing, so a^b^c turns into a\3b\0c.
			if ((c = input.charAt(i)) == '^') {
				open = open == 0 ? 1 : 0;
				output.append('\\').append(open != 0 ? 3 : 0);
			} else {
				output.append(c);
			}
		}
		return output.toString();
	}

	private static void clearHistory() {
		// Outside debug mode the history is left as it is.
		if (!debugMode) {
			return;
		}
		for (int i = 0; i < dialogHistory.length; i++) {
			dialogHistory[i] = -1;
		}
		historyPos = 0;
	}

	private static Sprite getSprite(int id) {
		// The id's position in portraitIds picks a slot from the current gender's list.
		int index = findIndex(portraitIds, id);
		if (gender == 0) {
			return sprites[girlSpriteIds[index]];
		}
		return sprites[boySpriteIds[index]];
	}

	/**
	 * rightPortrait is the id of the right-hand portrait, and it decides which score addAward
	 * raises.
	 */
	static void setPortraits(int left, int right) {
		leftSprite = getSprite(left);
		rightSprite = getSprite(right);
		rightPortrait = right;
	}

	static void setItemFrame(int item) {
		// Leaves the frame alone when any condition of the selected option carries flag 22;
		// otherwise the left frame becomes the item's entry in itemFrames.
		Layer[] conditions = gameData.current.getOption(choiceIds[selectedChoice]).conditions;
		for (int i = 0; i < conditions.length; i++) {
			if (conditions[i].hasFlag(22)) {
				return;
			}
		}
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == item) {
				leftFrame = itemFrames[i];
			}
		}
	}

	static void setSpeaker(int newSpeaker) {
		previousSpeaker = speaker;
		speaker = newSpeaker;
		expression = -1;
		// Only a change of speaker resets the frames: speaker 0 gets left 20 and right 0, and any
		// other speaker has them swapped by the three XORs to left 0 and right 20.
		if (previousSpeaker != newSpeaker) {
			leftFrame = 20;
			rightFrame = 0;
			if ((showingPrevious ? savedSpeaker : speaker) != 0) {
				leftFrame ^= rightFrame;
				rightFrame ^= leftFrame;
				leftFrame ^= rightFrame;
			}
			// When the player speaks with choices open, the selected choice is previewed again.
			if ((showingPrevious ? savedSpeaker : speaker) == 0 && choices != null) {
				gameData.previewChoice(choiceIds[selectedChoice]);
			}
		}
	}

	/**
	 * The expression index is offset by 5 unless gender is 0. Clearing speaker makes
	 * drawDialogView skip the two-portrait view. A redraw is forced only when the id changes.
	 */
	static void setExpression(int id) {
		if (id == -1) {
			expression = id;
			return;
		}
		// The findIndex position plus the gender offset: id 98 gives 2 for gender 0 and 7
		// otherwise.
		expression = (gender == 0 ? 0 : 5) + findIndex(expressionIds, id);
		speaker = -1;
		expressionSprite = getSprite(id);
		if (lastExpression != id) {
			lastExpression = id;
			dirtyScreen = true;
			dirtyList = false;
		}
	}

	private static String getText(int index) {
		// Ids below 758 must lie in the current chapter's range: in level 1, id 200 is
		// gameText[13]. Id 760 is commonText[2].
		if (index < 758) {
			return gameText[index - levelOffsets[level]];
		}
		return commonText[index - 758];
	}

	private static void drawDialogView(Graphics g) {
		// The top 17 rows hold the score bar; band 3 repaints it every frame, other bands only on
		// a full redraw.
		if (scoreEnabled && (dirtyScreen || scoreLevel == 3) && !inCutscene) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 17);
			drawRanking();
		}
		if (dirtyScreen || dirtyList) {
			try {
				if (sprites[backgroundSlots[backgroundIndex]] == null) {
					// only one background sprite is kept in memory
					for (int i = 0; i < 4; i++) {
						sprites[backgroundSlots[i]] = null;
					}
					// Each resTable entry is 5 ints, so entry is word 0 of this bank. Bank 12
					// takes its size up to the end of its file; other banks up to the next entry's
					// offset.
					int entry = bankIds[backgroundIndex] * 5;
					int size;
					if (bankIds[backgroundIndex] == 12) {
						size = resSizes[resTable[entry + 2] & 0xffff] - resTable[entry + 3];
					} else {
						size = resTable[(bankIds[backgroundIndex] + 1) * 5 + 3] - resTable[entry + 3];
					}
					// Reads the bank from the resource named resNames[2], skipping to the bank's
					// offset.
					openResource(new StringBuffer().append("/").append(resNames[2]).toString());
					sprites[backgroundSlots[backgroundIndex]] = new Sprite();
					dataStream.skip(resTable[entry + 3]);
					byte[] data = new byte[size];
					readFully(data);
					sprites[backgroundSlots[backgroundIndex]].load(data, 0);
				}
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("error : ").append(ex.toString()).toString());
			}
			if (!inCutscene) {
				// cursorFrame is 10 without a speaker, 8 for speaker 0 outside the previous view
				// and 7 otherwise, plus 2 when counter 29 is 1; a change forces the background
				// repaint below.
				cursorFrame = 10;
				if ((showingPrevious ? savedSpeaker : speaker) != -1) {
					cursorFrame = (showingPrevious ? savedSpeaker : speaker) == 0 && !showingPrevious ? 8 : 7;
					if (gameData.getCounter(29) == 1) {
						cursorFrame += 2;
					}
				}
				// The background is skipped only for a list-only redraw with the same cursorFrame
				// and portraitMode 0.
				if (!dirtyList || cursorFrame != lastCursorFrame || portraitMode != 0) {
					sprites[backgroundSlots[backgroundIndex]].paintFrame(g, 0, 0, 18, 0, 0, 0);
					lastCursorFrame = cursorFrame;
				}
				// Clears the list area y 77..150 and the bottom strip, then draws one-pixel rules
				// at y 17 and 77.
				g.setColor(-1);
				g.fillRect(0, 77, 128, 74);
				g.setColor(-1);
				g.fillRect(0, 151, 128, 9);
				g.setColor(16711680);
				g.fillRect(0, 17, 128, 1);
				g.fillRect(0, 77, 128, 1);
				int oldPalette = sprites[2].getPalette();
				sprites[2].setPalette(normalPalette);
				sprites[2].setCurrentPalette(normalPalette);
				drawList(g);
				sprites[2].setPalette(oldPalette);
				sprites[2].setCurrentPalette(oldPalette);
				// With a speaker both portraits are drawn: left at x 56 and right mirrored
				// (transform 1) at x 77 for gender 1 or 70 otherwise, then frame 7 to 10 of sprite
				// 12 marks who speaks.
				if ((showingPrevious ? savedSpeaker : speaker) != -1) {
					(showingPrevious ? savedLeftSprite : leftSprite).paintAnimFrame(gfx, showingPrevious ? savedLeftFrame : leftFrame, 0, 56, 77, 0, 0, 0);
					(showingPrevious ? savedRightSprite : rightSprite).paintAnimFrame(gfx, showingPrevious ? savedRightFrame : rightFrame, 0,
							64 + (gender == 1 ? 60 : 53) + 3 - 50, 77, 1, 0, 0);
					int counter = gameData.getCounter(29);
					int frame = (showingPrevious ? savedSpeaker : speaker) == 0 && !showingPrevious ? 8 : 7;
					if (counter == 1) {
						frame += 2;
					}
					sprites[12].paintFrame(gfx, frame, 64, 77, 0, 0, 0);
				}
			}
			dirtyScreen = false;
			dirtyList = false;
		}
		drawCursor();
	}

	private static void drawCursor() {
		// The animated prompt sits under the rule at y 81, or at the bottom during a cutscene or
		// score view; the minigame draws static frame 11 instead.
		if (!minigameRunning) {
			gfx.setColor(-1);
			if (!inCutscene && !showingScore) {
				sprites[12].paintAnim(gfx, 1, 64, 81, 0, 0, 0);
			} else {
				sprites[12].paintAnim(gfx, 1, 64, 158, 0, 0, 0);
			}
			sprites[12].updateAnim(1, false);
		}
		if (minigameRunning) {
			sprites[12].paintFrame(gfx, 11, 64, 81, 0, 0, 0);
		}
	}

	private static void drawRanking() {
		// During play a single bar shows scorePercent; in a cutscene or score view each partner
		// with a score gets a row 25 pixels apart with a bar animated toward its score.
		if (!inCutscene && !showingScore) {
			drawBar(3, 0, false, false);
		} else {
			String[] names = {rowName1, rowName2, rowName3};
			for (int i = 0; i < 3; i++) {
				if (scores[i] != 0 || savedScores[i] != 0) {
					// Even rows use 30617, odd rows the gender's color.
					rowColor = i % 2 == 0 ? 30617 : gender == 0 ? 16127103 : 1443321;
					gfx.setColor(12500670);
					gfx.fillRect(0, 36 + i * 25, 128, 24);
					gfx.setColor(rowColor);
					gfx.fillRect(1, 37 + i * 25, 126, 22);
					sprites[2].drawString(gfx, playerName, 10, 40 + i * 25, 20);
					sprites[2].drawString(gfx, names[i], 118, 40 + i * 25, 24);
					// Rising bars animate up; falling and equal ones take the falling path, which
					// stops at the score.
					if (scores[i] > shownScores[i]) {
						drawBar(50, i, true, true);
					} else if (scores[i] < shownScores[i]) {
						drawBar(50, i, true, false);
					} else if (scores[i] == shownScores[i]) {
						drawBar(50, i, true, false);
					}
				}
			}
		}
	}

	private static void drawList(Graphics g) {
		boolean hasChoices = choices != null;
		if (!hasChoices && dialogText == null) {
			return;
		}
		// Every expression except index 0 of expressionIds draws expressionSprite, and index 0
		// draws the left sprite; x is 88 in portraitMode 1, else 56 with frame 10 over it.
		if ((showingPrevious ? savedExpression : expression) >= 0) {
			if ((gender == 0 ? (showingPrevious ? savedExpression : expression) + 5
					: showingPrevious ? savedExpression : expression) > 5) {
				if (portraitMode == 1) {
					expressionSprite.paintAnimFrame(g, showingPrevious ? savedRightFrame : rightFrame, 0, 88, 77, 0, 0, 0);
				} else {
					expressionSprite.paintAnimFrame(g, showingPrevious ? savedRightFrame : rightFrame, 0, 56, 77, 0, 0, 0);
					sprites[12].paintFrame(g, 10, 64, 77, 0, 0, 0);
				}
			} else if (portraitMode == 1) {
				(showingPrevious ? savedLeftSprite : leftSprite).paintAnimFrame(g, showingPrevious ? savedLeftFrame : leftFrame, 0, 88, 77, 0, 0, 0);
			} else {
				(showingPrevious ? savedLeftSprite : leftSprite).paintAnimFrame(g, showingPrevious ? savedLeftFrame : leftFrame, 0, 56, 77, 0, 0, 0);
				sprites[12].paintFrame(g, 10, 64, 77, 0, 0, 0);
			}
		}
		int posY = 82;
		if (hasChoices && !showingPrevious) {
			int usedLines = 0;
			for (int i = firstVisibleChoice; i < choices.length; i++) {
				// Each choice takes its wrapped lines, cut to what is left of dialogVisibleLines;
				// the loop stops once the area is full.
				int lines = choiceLines[i] < dialogVisibleLines - usedLines ? choiceLines[i] : dialogVisibleLines - usedLines;
				if (i == selectedChoice) {
					g.setColor(themeColor);
					g.fillRect(0, posY - 2, 128, lines * dialogLineHeight);
				}
				// The bullet is hidden only while the selected choice is scrolled into its later
				// lines.
				if (i != selectedChoice || choiceScroll == 0) {
					sprites[12].paintFrame(g, 4, 0, posY, 0, 0, 0);
				}
				if (i == selectedChoice) {
					selectedPalette = 2;
					sprites[2].setPalette(selectedPalette);
					sprites[2].setCurrentPalette(selectedPalette);
					sprites[fontIndex].drawPage(g, choices[i], 8, posY, 114, choiceScroll, lines, 20, 2, true);
				} else {
					sprites[2].setPalette(normalPalette);
					sprites[2].setCurrentPalette(normalPalette);
					sprites[fontIndex].drawPage(g, choices[i], 8, posY, 114, choiceScroll, lines, 20, 2, true);
				}
				if ((usedLines += lines) >= dialogVisibleLines) {
					break;
				}
				posY += choiceLines[i] * dialogLineHeight;
			}
			// Side arrows mark more lines of the selected choice; bottom arrows mark choices above
			// (frame 1) and below (frame 0).
			if (choiceLines[selectedChoice] - choiceScroll > dialogVisibleLines) {
				sprites[12].paintFrame(g, 3, 127, 114, 0, 0, 0);
			}
			if (choiceScroll > 0) {
				sprites[12].paintFrame(g, 2, 1, 114, 0, 0, 0);
			}
			if (selectedChoice > 0 && selectedChoice < choices.length - 1) {
				sprites[12].paintFrame(g, 1, 59, 160, 0, 0, 0);
				sprites[12].paintFrame(g, 0, 59, 160, 0, 0, 0);
				return;
			}
			if (selectedChoice > 0) {
				sprites[12].paintFrame(g, 1, 64, 160, 0, 0, 0);
				return;
			}
			if (selectedChoice < choices.length - 1) {
				sprites[12].paintFrame(g, 0, 54, 160, 0, 0, 0);
				return;
			}
			return;
		}
		if (dialogText != null) {
			sprites[2].drawPage(g, dialogText, 8, 82, 114, dialogScroll, dialogVisibleLines, 20, 2, true);
			// Sprite.lineCount is read right after drawPage, so the arrow tests use this text's
			// line count.
			if (Sprite.lineCount - dialogScroll > dialogVisibleLines) {
				sprites[12].paintFrame(g, 3, 127, 114, 0, 0, 0);
			}
			if (dialogScroll > 0) {
				sprites[12].paintFrame(g, 2, 1, 114, 0, 0, 0);
			}
		}
	}

	private static void drawScore(Graphics g) {
		g.setColor(themeColor);
		g.fillRect(0, 0, 128, 160);
		sprites[2].drawPage(g, menuText[85], 64, 10, 128, -1, -1, 3, 0, true);
		// With scoreMode 1 the view counts as a cutscene, so drawRanking animates the bars and the
		// corner indicators hide.
		if (scoreMode == 1) {
			inCutscene = true;
			setIndicators(-1, -1);
		}
		drawRanking();
	}

	private static void drawBar(int y, int index, boolean isScore, boolean rising) {
		gfx.setColor(9658419);
		gfx.fillRect(12, y + index * 25, 104, 6);
		gfx.setColor(4211269);
		gfx.fillRect(13, y + 1 + index * 25, 102, 4);
		gfx.setColor(-256);
		if (isScore) {
			// In a cutscene shownScores moves 10 per call toward scores without passing them, and
			// the rise or fall sound plays once until barSoundPlayed is reset after the next
			// dialog step.
			if (inCutscene) {
				// animate the shown score towards the real one
				if (rising) {
					gfx.setColor(-256);
					if (!barSoundPlayed) {
						queueSound(8);
						barSoundPlayed = true;
					}
					shownScores[index] = shownScores[index] + 10 > scores[index] ? scores[index] : shownScores[index] + 10;
					int width;
					// Width is 104 * (scoreBase + shown) / maximum: with shown 0 and maximum 5632,
					// 104 * 2816 / 5632 = 52. The fill is width - 2 inside the 102-pixel track,
					// capped at 104 when rising and kept at least 2 when falling.
					if ((width = 104 * (scoreBase + shownScores[index]) / gameData.getVar(1)) > 104) {
						width = 104;
					}
					gfx.setColor(4211269);
					gfx.fillRect(13, 51 + index * 25, 102, 4);
					gfx.setColor(-256);
					gfx.fillRect(13, 51 + index * 25, width - 2, 4);
				} else {
					if (!barSoundPlayed) {
						queueSound(7);
						barSoundPlayed = true;
					}
					shownScores[index] = shownScores[index] - 10 < scores[index] ? scores[index] : shownScores[index] - 10;
					int width;
					if ((width = 104 * (scoreBase + shownScores[index]) / gameData.getVar(1)) < 2) {
						width = 2;
					}
					gfx.setColor(4211269);
					gfx.fillRect(13, 51 + index * 25, 102, 4);
					gfx.setColor(-256);
					gfx.fillRect(13, 51 + index * 25, width - 2, 4);
				}
			} else {
				int width = 104 * (scoreBase + shownScores[index]) / gameData.getVar(1);
				gfx.setColor(4211269);
				gfx.fillRect(13, y + 1 + index * 25, 102, 4);
				gfx.setColor(-256);
				gfx.fillRect(13, y + 1 + index * 25, width - 2, 4);
			}
		} else {
			// The play bar scales scorePercent: 50 gives width 52 and a 50-pixel fill.
			int width = 104 * scorePercent / 100;
			gfx.fillRect(13, y + 1 + index * 25, width - 2, 4);
		}
		sprites[12].paintFrame(gfx, 14, 5, y + 2 + index * 25, 0, 0, 0);
		sprites[12].paintFrame(gfx, 13, 120, y + 2 + index * 25, 0, 0, 0);
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
	}

	private static boolean loadData(int progress) {
		try {
			// Loading frames call this with a rising progress; progress 1 reads CONFIG, then at
			// most one of font table (above 15), menu text (above 25) and save record (above 35)
			// per call.
			if (progress == 1) {
				try {
					openResource("/CONFIG");
					byte count;
					// CONFIG holds a count byte, that many file names and file sizes, then a short
					// entry count followed by five ints per entry.
					resNames = new String[count = dataStream.readByte()];
					resSizes = new int[count];
					for (int i = 0; i < count; i++) {
						resNames[i] = dataStream.readUTF();
					}
					for (int i = 0; i < count; i++) {
						resSizes[i] = dataStream.readInt();
					}
					resTable = new int[(resCount = dataStream.readShort()) * 5];
					for (int i = 0; i < resTable.length; i++) {
						resTable[i] = dataStream.readInt();
					}
				} catch (Exception ex) {}
			} else if (progress > 15 && Sprite.fontTable == null) {
				openResource("/font_table");
				byte[] data;
				readFully(data = new byte[dataStream.readInt()]);
				Sprite.fontTable = (short[]) parseResource(data);
			} else if (progress > 25 && menuText == null) {
				try {
					openResource("/GAME_TEXT_MENU");
					menuText = new String[87];
					for (int i = 0; i < 87; i++) {
						menuText[i] = dataStream.readUTF();
					}
				} catch (Exception ex) {}
			} else if (progress > 35 && savedRecord == null) {
				savedRecord = new byte[16];
				boolean reset = false;
				try {
					RecordStore store;
					if ((store = RecordStore.openRecordStore("LOVE", true)).getNumRecords() == 0) {
						reset = true;
					} else {
						byte[] record;
						// A missing record or one not 16 bytes long resets the score, which also
						// saves a fresh record.
						if ((record = store.getRecord(1)).length != 16) {
							reset = true;
						} else {
							savedRecord = record;
							linkVisited = record[0];
							altLinkVisited = record[1];
							for (int i = 0; i < 3; i++) {
								// The low byte is read unsigned and the high byte signed, so bytes
								// 44 and 1 give 300.
								savedScores[i] = record[2 + (i << 1)] & 0xff | record[2 + (i << 1) + 1] << 8;
								shownScores[i] = savedScores[i];
								scores[i] = savedScores[i];
							}
							level = record[8];
							// Gender also fixes themeColor and, when set, both names; byte 9 must
							// be -1, 0 or 1 for the name lookup.
							themeColor = (gender = record[9]) == 1 ? 1443321 : 16127103;
							if (gender != -1) {
								playerName = menuText[nameTextIds[gender]];
								partnerName = menuText[nameTextIds[Math.abs(gender - 1)]];
							}
							System.out.println("---------------------------------------Load-------------------------------------------");
							for (int i = 0; i < chapterGrades.length; i++) {
								chapterGrades[i] = record[i + 10];
							}
							// minigameLevel is raised to at least the saved level.
							if ((minigameLevel = record[15]) < level) {
								minigameLevel = level;
							}
						}
					}
					store.closeRecordStore();
				} catch (Exception ex) {}
				if (reset) {
					clearScore();
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static void handleKeys() {
		int completed = -1;
		// A code advances on a frame whose held keys include the next expected mask; any other key
		// restarts it, and frames without keys leave it. The one code is keys 1, 3, 7, 9 and * in
		// turn, per keyMask, and completing it toggles debugMode.
		for (int i = 0; i < cheatCodes.length; i++) {
			int expected = cheatCodes[i][cheatProgress[i]];
			if ((keysHeld & expected) != 0) {
				if (++cheatProgress[i] >= cheatCodes[i].length) {
					completed = i;
					cheatProgress[i] = 0;
				}
			} else if (keysHeld != 0) {
				cheatProgress[i] = 0;
			}
		}
		if (completed == 0) {
			debugMode = !debugMode;
		}
		if (debugMode) {
			// In debug mode key 1 raises debugValue by 50 up to 300 and key 2 flips debugFlag,
			// which keeps chapterLost false when the chapter screen is left.
			if ((keysHeld & 2) != 0) {
				debugValue = debugValue + 50 < 300 ? debugValue + 50 : 300;
				return;
			}
			if ((keysHeld & 4) != 0) {
				debugFlag = !debugFlag;
			}
		}
	}

	private static void showCharacterSelect() {
		playMenuMusic = true;
		gameMode = 4;
		enqueueScreen(5);
		switchScreen();
	}

	/**
	 * Saves, then queues the loading screen with mask 5 + level, followed by chapter screen 6.
	 * waitOutcome 3 and nextCode 6 let state 18 go on to the chapter.
	 */
	private static void startGame() {
		saveGame();
		waitOutcome = 3;
		playState = 20;
		nextCode = 6;
		gameMode = 4;
		loadingScreen = 5 + level;
		loadFlag = false;
		loadMask = 0;
		enqueueScreen(0);
		enqueueScreen(6);
		switchScreen();
	}

	/**
	 * withLoading puts a loading screen with mask 2 before the main menu. playMusic sets
	 * playMenuMusic, which starts the menu music on entry.
	 */
	private static void openScreen(boolean withLoading, boolean playMusic) {
		playMenuMusic = playMusic;
		if (withLoading) {
			loadingScreen = 2;
			loadFlag = false;
			loadMask = 0;
			enqueueScreen(0);
		}
		enqueueScreen(2);
		switchScreen();
	}

	private static void runAbout(int step) {
		if (step == 0) {
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			String text;
			int versionPos;
			// If the about text holds {V} after its first char, it is replaced with the
			// MIDlet-Version property and menuText[57] is appended after separators; the loop runs
			// once.
			if ((versionPos = (text = escapeCaret(menuText[56])).indexOf("{V}")) > 0) {
				String version = GloftDOD2.instance.getAppProperty("MIDlet-Version");
				StringBuffer buffer = new StringBuffer(500).append(text.substring(0, versionPos)).append(version)
						.append(text.substring(versionPos + 3, text.length())).append('|');
				for (int i = 57; i < 58; i++) {
					buffer.append('|').append('|').append(escapeCaret(menuText[57]));
				}
				text = buffer.toString();
			}
			sprites[fontIndex].lineSpacing = 2;
			scrollLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getCharHeight(0);
			// The scroll window sits between a header and footer of 12 plus the line height each:
			// with line height 12 it is 160 - 48 = 112 pixels.
			int height = 160 - (12 + scrollLineHeight << 1);
			scrollText = text;
			lineWidth = 128;
			frameHeight = height;
			currentY = 0;
			scrollHeight = 0;
			scrollLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getCharHeight(0);
			scrollVisibleLines = frameHeight / scrollLineHeight + 2;
			// drawPage with a null Graphics only measures, returning the text height; adding
			// frameHeight lets the text scroll fully off before scrollBy wraps.
			endHeight = sprites[fontIndex].drawPage(null, scrollText, 0, 0, lineWidth, -1, -1, 20, 1, true) + frameHeight;
			setIndicators(-1, 1);
		}
		if (step == 1) {
			int delta = 0;
			// Up and down scroll 10 pixels per frame while held, read from keysPrevious because
			// repeats reach keysDown only; with no key the text drifts 1 pixel per frame, and the
			// right soft key returns to the menu without music.
			if ((keysPrevious & 0x4004) != 0) {
				delta = -10;
			} else if ((keysPrevious & 0x20100) != 0) {
				delta = 10;
			} else if ((keysHeld & 0x2000) != 0) {
				playMenuMusic = true;
				openScreen(false, false);
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			} else {
				delta = 1;
			}
			scrollBy(delta);
		}
		if (step == 2) {
			gfx.setColor(themeColor);
			gfx.fillRect(0, 0, 128, 160);
			sprites[2].setPalette(4);
			sprites[2].setCurrentPalette(4);
			sprites[2].drawString(gfx, menuText[22], 64, 12, 3);
			sprites[12].paintFrame(gfx, 0, 59, 150, 0, 0, 0);
			sprites[12].paintFrame(gfx, 1, 59, 150, 0, 0, 0);
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			// The clip keeps the scrolling text out of the header and footer.
			gfx.setClip(0, 12 + scrollLineHeight, 128, 160 - (12 + scrollLineHeight << 1));
			drawScrollText(gfx, 64, 12 + scrollLineHeight, fontIndex);
			gfx.setClip(0, 0, 128, 160);
			drawIndicators(gfx);
		}
		if (step == 3) {
			System.gc();
		}
	}

	private static void runSoundPrompt(int step) {
		if (step == 0) {
			initMenu(-1, 3, 0);
			addMenuItem(menuText[27], 0, 0);
			addMenuItem(menuText[26], 0, 0);
			// No (item 1) starts selected; Yes turns music on and No off, and either moves on with
			// switchScreen to the next queued screen.
			menuSelection = 1;
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			sprites[2].charSpacing = 0;
			sprites[2].lineSpacing = 1;
			setIndicators(2, -1);
			needRedraw = true;
			dirtyScreen = true;
		}
		if (step == 1) {
			if ((keysHeld & 0x20100) != 0) {
				scrollMenuDown();
			} else if ((keysHeld & 0x4004) != 0) {
				scrollMenuUp();
			} else if ((keysHeld & 0x41020) != 0) {
				switch (menuSelection) {
					case 0:
						musicOn = true;
						switchScreen();
						break;
					case 1:
						musicOn = false;
						switchScreen();
						break;
					default:
						break;
				}
			}
			keysPressed = 0;
			keysDown = 0;
			keysHeld = 0;
			keysPrevious = 0;
			needRedraw = true;
		}
		if (step == 2 && dirtyScreen) {
			gfx.setColor(53503);
			gfx.fillRect(0, 0, 128, 160);
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			sprites[2].drawString(gfx, menuText[3], 64, 55, 17);
			for (int i = 0; i < 2; i++) {
				int oldPalette = sprites[2].getPalette();
				if (i == menuSelection) {
					sprites[3].paintAnim(gfx, 380, 44, 92 + (i << 4), 0, 0, 0);
					sprites[2].setPalette(3);
					sprites[2].setCurrentPalette(3);
				}
				sprites[2].drawString(gfx, menuLabels[i], 64, 92 + (i << 4), 3);
				sprites[2].setPalette(oldPalette);
				sprites[2].setCurrentPalette(oldPalette);
			}
			drawIndicators(gfx);
			dirtyScreen = false;
		}
		if (step == 3) {
			sprites[2].setPalette(0);
			sprites[2].setCurrentPalette(0);
			clearMenu();
		}
	}

	private static void drawHelp() {
		sprites[2].setPalette(4);
		sprites[2].setCurrentPalette(4);
		sprites[2].drawString(gfx, menuText[21], 64, 12, 3);
		gfx.setColor(16483840);
		gfx.fillRect(6, 20, 115, 1);
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
		sprites[12].paintFrame(gfx, 2, 10, 9, 0, 0, 0);
		sprites[12].paintFrame(gfx, 3, 118, 9, 0, 0, 0);
		sprites[fontIndex].drawPage(gfx, scrollText, 64, 27, 120, currentY, scrollVisibleLines, 17, 2, true);
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
		// Page counter n / 2, then both arrows when text is hidden above and below, or the one
		// that applies.
		sprites[fontIndex].drawString(gfx, new StringBuffer().append(menuSelection + 1).append(" / ").append(2).toString(), 64, 150, 17);
		if (Sprite.lineCount - currentY > scrollVisibleLines && currentY > 0) {
			sprites[12].paintFrame(gfx, 0, 59, 150, 0, 0, 0);
			sprites[12].paintFrame(gfx, 1, 59, 150, 0, 0, 0);
			return;
		}
		if (Sprite.lineCount - currentY > scrollVisibleLines) {
			sprites[12].paintFrame(gfx, 0, 54, 150, 0, 0, 0);
			return;
		}
		if (currentY > 0) {
			sprites[12].paintFrame(gfx, 1, 64, 150, 0, 0, 0);
		}
	}

	private static void setHelpPage(int page) {
		scrollLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getCharHeight(0);
		// Pages are menuText 53 and 54, escaped then filtered by gender; scrolling resets, and 121
		// / line height lines fit.
		scrollText = stripMarkup(escapeCaret(menuText[page + 53]));
		currentY = 0;
		scrollVisibleLines = 121 / scrollLineHeight;
		dirtyScreen = true;
	}

	private static void runResults(int step) {
		if (step == 0) {
			paused = false;
			setIndicators(2, -1);
			resultSoundPlayed = false;
			dirtyScreen = true;
			resultShown = false;
			resultDone = false;
			playState = 7;
			resultStep = 0;
			initMenu(-1, 3, 0);
			addMenuItem(menuText[27], 0, 0);
			addMenuItem(menuText[26], 1, 0);
			menuSelection = 0;
			// Grade is scorePercent / 34: 0..33 gives 0, 34..67 gives 1 and 68..100 gives 2, shown
			// as letters C, B and A.
			chapterGrade = chapterGrades[level] = (byte) (scorePercent / 34);
			// The chapter's last three text ids hold the grade texts; level 0 with grade 2 reads
			// id 187 - 1 - 2 = 184. This runs before level advances below, since getText depends
			// on level.
			dialogText = getText(levelOffsets[level + 1] - 1 - chapterGrade);
			dialogScroll = 0;
			scrollLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getCharHeight(0);
			dialogVisibleLines = 106 / scrollLineHeight;
			// A won chapter keeps its scores and advances level, up to 4; winning level 4 sets
			// gameCompleted. A lost chapter keeps the old saved scores, since saveGame copies them
			// back.
			if (!chapterLost) {
				for (int i = 0; i < 3; i++) {
					savedScores[i] = scores[i];
				}
				if (level + 1 < 5) {
					level++;
				} else {
					gameCompleted = true;
				}
			}
			saveGame();
		}
		if (step == 1) {
			if (!dirtyScreen && !resultSoundPlayed) {
				queueSound(chapterLost ? 1 : 2);
				resultSoundPlayed = true;
			}
			if (!dirtyScreen && (keysHeld & 0x41020) != 0) {
				queueSound(4);
			}
			switch (resultStep) {
				case 0:
					if (!dirtyScreen && (keysHeld & 0x41020) != 0) {
						if (chapterLost) {
							// After a loss, Yes (item 0) replays returnScreen, the chapter, and No
							// returns to the main menu.
							if (menuSelection == 0) {
								enqueueScreen(returnScreen);
								switchScreen();
							} else {
								playMenuMusic = true;
								openScreen(true, true);
							}
						} else {
							dirtyScreen = true;
							resultStep = 1;
						}
					}
					if ((keysHeld & 0x4004) != 0) {
						if (chapterLost) {
							scrollMenuUp();
							break;
						}
						if (dialogScroll > 0) {
							dialogScroll--;
						}
						break;
					}
					if ((keysHeld & 0x20100) != 0) {
						if (chapterLost) {
							scrollMenuDown();
							break;
						}
						if (Sprite.lineCount - dialogScroll > dialogVisibleLines) {
							dialogScroll++;
						}
					}
					break;
				case 1:
					// Before the game is complete the minigame follows, marked fromMinigame so it
					// starts the next chapter; after the last chapter the score is cleared and the
					// grade summary shown.
					if (!dirtyScreen && (keysHeld & 0x41020) != 0) {
						if (!gameCompleted) {
							fromMinigame = true;
							enqueueScreen(65);
							switchScreen();
							break;
						}
						dirtyScreen = true;
						clearScore();
						resultStep = 2;
					}
					break;
				case 2:
					if (!dirtyScreen && (keysHeld & 0x41020) != 0) {
						// With a link device available, one more page leads to the link screen;
						// otherwise the about screen follows.
						if (Device.isAvailable()) {
							resultStep = 4;
							dirtyScreen = true;
							break;
						}
						unloadAll();
						System.gc();
						enqueueScreen(54);
						switchScreen();
					}
					break;
				case 4:
					if (!dirtyScreen && (keysHeld & 0x41020) != 0) {
						unloadAll();
						System.gc();
						afterLink = true;
						enqueueScreen(52);
						switchScreen();
					}
					break;
				default:
					break;
			}
			// Keys other than the soft keys, * and # (0x3c00) trigger a redraw.
			if ((keysHeld & ~0x3c00) != 0) {
				dirtyScreen = true;
			}
			keysPressed = 0;
			keysDown = 0;
			keysHeld = 0;
			keysPrevious = 0;
		}
		if (step == 2 && !screenSwitch && dirtyScreen) {
			drawBackground(gfx);
			switch (resultStep) {
				case 0: {
					if (chapterLost) {
						sprites[2].drawPage(gfx, getText(760), 64, 5, 120, -1, -1, 17, 0, true);
						sprites[2].drawPage(gfx, new StringBuffer(200).append(getText(772)).append(getText(773)).toString(), 64, 80, 120, -1,
								-1, 3, 0, true);
						drawMenu(gfx, sprites[2], 64, 140, 16);
						break;
					}
					String title = new StringBuffer(getText(764)).append(" ").append(getText(765)).toString();
					// firstFinish adds one line the first time after a save made while
					// minigameLevel was 0, then clears.
					if (firstFinish) {
						firstFinish = false;
						sprites[2].setPalette(3);
						sprites[2].setCurrentPalette(3);
						sprites[2].drawString(gfx, title, 64, 65, 17);
						sprites[2].drawString(gfx, getText(766), 64, 95, 17);
					} else {
						sprites[2].setPalette(3);
						sprites[2].setCurrentPalette(3);
						sprites[2].drawString(gfx, title, 64, 80, 17);
					}
					sprites[2].setPalette(0);
					sprites[2].setCurrentPalette(0);
					if (Sprite.lineCount - dialogScroll > dialogVisibleLines) {
						sprites[12].paintFrame(gfx, 0, 64, 160, 0, 0, 0);
					}
					if (dialogScroll > 0) {
						sprites[12].paintFrame(gfx, 1, 64, 160, 0, 0, 0);
					}
					break;
				}
				case 1: {
					sprites[2].setPalette(3);
					sprites[2].setCurrentPalette(3);
					sprites[2].drawString(gfx, menuText[59], 64, 5, 17);
					sprites[2].drawString(gfx, getText(762), 64, 43, 17);
					sprites[2].drawString(gfx, getText(761), 64, 43 + scrollLineHeight * 3, 17);
					sprites[2].setPalette(0);
					sprites[2].setCurrentPalette(0);
					sprites[2].drawPage(gfx, getText(769 - chapterGrade), 64, 43 + scrollLineHeight * 3 + scrollLineHeight, 120, -1, -1, 17, 0, true);
					// grade letter A, B or C
					sprites[2].drawString(gfx, String.valueOf((char) (67 - chapterGrade)), 64, 43 + scrollLineHeight, 17);
					break;
				}
				case 2:
					drawGrades();
					break;
				case 4: {
					sprites[2].drawPage(gfx, menuText[74], 64, 80, 120, -1, -1, 3, 0, true);
					break;
				}
				default:
					break;
			}
			drawIndicators(gfx);
			dirtyScreen = false;
		}
		if (step == 3) {
			clearMenu();
		}
	}

	private static void drawGrades() {
		sprites[2].setPalette(3);
		sprites[2].setCurrentPalette(3);
		sprites[2].drawString(gfx, getText(781), 64, 5, 17);
		sprites[2].setPalette(0);
		sprites[2].setCurrentPalette(0);
		int y = 32;
		for (int i = 0; i < 5; i++) {
			// Chapter titles are menuText 61..65; for the fifth, 66 is used when playerName is the
			// same String as the gender-0 name. Each letter is drawn at x 118 on the title's last
			// wrapped line, and the next title starts one line below it.
			if (i == 4 && playerName == menuText[nameTextIds[0]]) {
				sprites[2].drawPage(gfx, menuText[i + 61 + 1], 10, y, 106, -1, -1, 20, 0, true);
			} else {
				sprites[2].drawPage(gfx, menuText[i + 61], 10, y, 106, -1, -1, 20, 0, true);
			}
			int lastLineY = y + (Sprite.lineCount - 1) * scrollLineHeight;
			sprites[2].drawString(gfx, String.valueOf((char) (67 - chapterGrades[i])), 118, lastLineY, 24);
			y = lastLineY + scrollLineHeight;
		}
	}

	/**
	 * Reads a type byte and big-endian row and column counts, then the values. Type 73 gives ints,
	 * 83 shorts and 66 bytes; 66 and 83 with 0 columns both return a short[rows]. Header 83, 0, 3,
	 * 0, 0 followed by six bytes yields short[3]. Unknown types return null.
	 */
	private static Object parseResource(byte[] data) {
		setParseBuffer(data);
		byte type = (byte) readByte();
		short rows = readShortBE();
		short columns = readShortBE();
		Object result = null;
		switch (type) {
			case 66:
				if (columns > 0) {
					byte[][] bytes = new byte[rows][columns];
					for (int i = 0; i < bytes.length; i++) {
						for (int j = 0; j < bytes[i].length; j++) {
							bytes[i][j] = (byte) readByte();
						}
					}
					result = bytes;
					break;
				}
				result = readShorts(rows);
				break;
			case 73: {
				if (columns > 0) {
					int[][] ints = new int[rows][columns];
					for (int i = 0; i < ints.length; i++) {
						for (int j = 0; j < ints[i].length; j++) {
							ints[i][j] = readIntBE();
						}
					}
					result = ints;
					break;
				}
				int[] ints = new int[rows];
				for (int i = 0; i < ints.length; i++) {
					ints[i] = readIntBE();
				}
				result = ints;
				break;
			}
			case 83:
				if (columns > 0) {
					short[][] shorts = new short[rows][columns];
					for (int i = 0; i < shorts.length; i++) {
						for (int j = 0; j < shorts[i].length; j++) {
							shorts[i][j] = readShortBE();
						}
					}
					result = shorts;
					break;
				}
				result = readShorts(rows);
				break;
			default:
				break;
		}
		// The buffer is dropped after each parse, so the read helpers need setParseBuffer before
		// reuse.
		parseBuffer = null;
		return result;
	}

	private static short[] readShorts(int count) {
		short[] values = new short[count];
		for (int i = 0; i < values.length; i++) {
			values[i] = readShortBE();
		}
		return values;
	}

	static void setParseBuffer(byte[] buffer) {
		parseBuffer = buffer;
		parsePos = 0;
	}

	/**
	 * Reads are unsigned 0..255; a read past the end throws.
	 */
	static int readByte() {
		return parseBuffer[parsePos++] & 0xff;
	}

	private static int readIntBE() {
		return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
	}

	/**
	 * Casting to short restores the sign: bytes 255 and 254 give -2.
	 */
	private static short readShortBE() {
		return (short) (readByte() << 8 | readByte());
	}

	/**
	 * Little-endian variants, low byte first.
	 */
	static int readIntLE() {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	static short readShortLE() {
		return (short) (readByte() | readByte() << 8);
	}

	static void clearParseBuffer() {
		parseBuffer = null;
	}

	// step 0 = init, 1 = update, 2 = paint, 3 = leave
	private static void runScreen(int step) {
		// Each block handles one screen id and returns; an id with no block does nothing.
		if (screenQueue[screenQueueHead] == 5) {
			// character select
			if (step == 0) {
				inCharacterSelect = true;
				setIndicators(2, 1);
				needRedraw = true;
				dirtyScreen = true;
				selectTimer = 0;
			}
			if (step == 1) {
				// Left and right toggle between the two characters; confirm stores cycleIndex as
				// gender and starts the game, and the right soft key goes back.
				if ((keysHeld & 0x8010) != 0) {
					if (--cycleIndex < 0) {
						cycleIndex = cycleOptions.length - 1;
					}
				} else if ((keysHeld & 0x10040) != 0 && ++cycleIndex > cycleOptions.length - 1) {
					cycleIndex = 0;
				}
				if ((keysHeld & 0x41020) != 0) {
					queueSound(4);
					gender = (byte) cycleIndex;
					startGame();
				} else if ((keysHeld & 0x2000) != 0) {
					playMenuMusic = true;
					openScreen(false, true);
				}
				// 0x59070 covers confirm, left, right, their number keys and the left soft key, so
				// only these redraw.
				if ((keysHeld & 0x59070) != 0) {
					dirtyScreen = true;
				}
				if (dirtyScreen) {
					playerName = menuText[nameTextIds[cycleIndex]];
					partnerName = menuText[nameTextIds[Math.abs(cycleIndex - 1)]];
					themeColor = cycleIndex == 1 ? 1443321 : 16127103;
				}
				needRedraw = true;
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2 && dirtyScreen) {
				drawBackground(gfx);
				sprites[2].setPalette(0);
				sprites[2].setCurrentPalette(0);
				sprites[2].drawString(gfx, menuText[67], 64, 15, 17);
				gfx.setColor(16483840);
				gfx.fillRect(5, 35, 118, 1);
				sprites[12].paintFrame(gfx, 6, 64, 68, 0, 0, 0);
				// Preview sprite slot 10 for the first character and 8 for the second.
				sprites[cycleIndex == 0 ? 10 : 8].paintFrame(gfx, 0, 64, 110, 0, 0, 0);
				gfx.setColor(16483840);
				gfx.fillRect(5, 110, 118, 1);
				sprites[2].setPalette(3);
				sprites[2].setCurrentPalette(3);
				sprites[2].drawString(gfx, playerName, 64, 112, 17);
				drawIndicators(gfx);
				dirtyScreen = false;
			}
			if (step == 3) {
				inCharacterSelect = false;
				screenData = null;
				clearMenu();
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 6) {
			// chapter play
			if (step == 0) {
				queueSound(3);
				zeroSoundPlayed = false;
				clearHistory();
				// Role variables 41..44 and the score row names depend on whether gender is 0.
				boolean girl = gender == 0;
				// Partner scores restart from the saved values, not the live ones.
				gameData.setVar(37, savedScores[0]);
				gameData.setVar(38, savedScores[1]);
				gameData.setVar(39, savedScores[2]);
				gameData.setBool(0, girl);
				gameData.setVar(41, girl ? 1 : 0);
				gameData.setVar(42, girl ? 3 : 2);
				gameData.setVar(43, girl ? 0 : 1);
				gameData.setVar(44, girl ? 2 : 3);
				// Role variable 41 picks which names head the three score rows.
				if (gameData.getVar(41) == 0) {
					rowName1 = menuText[79];
					rowName2 = menuText[78];
					rowName3 = menuText[77];
				} else {
					rowName1 = menuText[78];
					rowName2 = menuText[79];
					rowName3 = menuText[76];
				}
				chapterLost = false;
				dialogActive = false;
				dialogText = null;
				speaker = -1;
				previousSpeaker = -1;
				setPortraits(40, 81);
				leftFrame = 0;
				rightFrame = 0;
				expression = -1;
				scoreLevel = -1;
				normalPalette = 1;
				sprites[2].setPalette(normalPalette);
				sprites[2].setCurrentPalette(normalPalette);
				// Line height and the 74-pixel list area set how many lines fit: with height 12,
				// six.
				dialogLineHeight = sprites[fontIndex].lineSpacing + sprites[fontIndex].getCharHeight(0);
				dialogVisibleLines = 74 / dialogLineHeight;
				// level selects the start dialog; initData then resets the score variables.
				int startId = chapterStartIds[level];
				gameData.startChapter(startId);
				initData(startId);
				Sprite.setAnimation(1, 5, true);
				// dirtyScreen stays false, and gameStep 0 waits one update before the first dialog
				// step.
				dirtyScreen = false;
				gameStep = 0;
				setIndicators(0, -1);
			}
			if (step == 1) {
				// Play starts on the first update; dialog steps run only in states 9, 10 and 16
				// and never while paused.
				if (playState == 7) {
					playState = 9;
				}
				if ((playState == 9 || playState == 10 || playState == 16) && !paused) {
					switch (gameStep) {
						case 0:
							gameStep = 1;
							break;
						case 1: {
							if (scoreEnabled) {
								// percent = var 0 * 100 / var 1; at 2816 of 5632 that is 50. The
								// band is min(3, (percent + 1) / 25): 23 gives 0, 24 gives 1 and
								// 74 or more gives 3.
								int percent = gameData.getVar(0) * 100 / gameData.getVar(1);
								boolean dropped = false;
								if (rightPortrait == 153) {
									scores[0] = gameData.getVar(37);
								} else if (rightPortrait == 159) {
									scores[1] = gameData.getVar(38);
								} else if (rightPortrait == 81) {
									scores[2] = gameData.getVar(39);
								}
								int newLevel = 3 < (percent + 1) / 25 ? 3 : (percent + 1) / 25;
								if (scoreLevel != newLevel) {
									scoreLevel = newLevel;
									// Falling into band 0 plays sound 5 and mutes the rise and
									// fall sounds until the next chapter start.
									if (newLevel == 0) {
										dirtyScreen = true;
										dropped = true;
										queueSound(5);
										zeroSoundPlayed = true;
									}
								}
								if (!zeroSoundPlayed && !dropped && scorePercent < percent) {
									queueSound(8);
								}
								if (!zeroSoundPlayed && !dropped && scorePercent > percent) {
									queueSound(7);
								}
								// Reaching 100 plays sound 6.
								if (!dropped && scorePercent < percent && percent == 100) {
									queueSound(6);
								}
								scorePercent = percent;
							}
							if (dialogActive) {
								// After a selection, an unchanged background lets the redraw touch
								// only the list.
								if (selectionMade) {
									selectionMade = false;
									if (lastBackground == backgroundIndex) {
										dirtyList = true;
									} else {
										lastBackground = backgroundIndex;
										dirtyList = false;
									}
								}
								boolean hasChoices = choices != null;
								boolean choosing = hasChoices && !showingPrevious;
								int oldChoice = selectedChoice;
								// In debug mode the right soft key opens the cheat screen.
								if (debugMode && (keysHeld & 0x2000) != 0) {
									gameStep = 3;
								}
								// Confirm (fire or 5) is ignored while a full redraw is pending. A
								// loss ends the chapter; with choices it either leaves the
								// previous view or selects; otherwise the line is done unless
								// scoreMode 1 keeps the score view open.
								if (!dirtyScreen && (keysHeld & 0x40020) != 0) {
									selectionMade = true;
									if (!hasChoices) {
										queueSound(4);
									}
									if (chapterLost) {
										gameStep = 2;
									} else if (hasChoices) {
										if (showingPrevious) {
											showingPrevious = false;
										} else {
											gameData.selectChoice(choiceIds[selectedChoice]);
											dialogActive = false;
										}
									} else {
										if (inCutscene) {
											inCutscene = false;
											scoreMode = 0;
										}
										if (scoreMode == 1) {
											if (scores[0] != 0 || savedScores[0] != 0 || scores[1] != 0 || savedScores[1] != 0 || scores[2] != 0
													|| savedScores[2] != 0) {
												drawScore(gfx);
											}
											lastBackground = -1;
											break;
										}
										setIndicators(0, -1);
										dialogActive = false;
									}
									// Debug mode records the id of each dialog left, unless it is
									// marked noHistory.
									if (!gameData.current.noHistory) {
										int id = gameData.current.id;
										if (debugMode) {
											dialogHistory[historyPos] = id;
											if (++historyPos >= dialogHistory.length) {
												historyPos = 0;
											}
										}
									}
								} else if ((keysHeld & 1) != 0 && scoreMode != 1) {
									if (hasChoices) {
										showingPrevious = !showingPrevious;
										sprites[2].splitText(dialogText, 114);
									}
								} else if ((keysHeld & 0x8010) != 0) {
									if (choosing) {
										if (choiceScroll > 0) {
											choiceScroll -= dialogVisibleLines;
										}
									} else if (dialogScroll > 0) {
										dialogScroll -= dialogVisibleLines;
									}
								} else if ((keysHeld & 0x10040) != 0) {
									if (choosing) {
										if (choiceLines[selectedChoice] - choiceScroll > dialogVisibleLines) {
											choiceScroll += dialogVisibleLines;
										}
									} else if (Sprite.lineCount - dialogScroll > dialogVisibleLines) {
										dialogScroll += dialogVisibleLines;
									}
								} else if ((keysHeld & 0x4004) != 0 && scoreMode != 1) {
									if (choosing && selectedChoice > 0) {
										selectedChoice--;
										if (firstVisibleChoice > selectedChoice) {
											firstVisibleChoice = selectedChoice;
										}
										choiceScroll = 0;
									}
								} else if ((keysHeld & 0x20100) != 0 && scoreMode != 1) {
									// Moving down advances the top choice until the choices from
									// it to the selection fit: with 5 lines visible and choices of
									// 2, 2 and 3 lines, selecting the third moves the top to 1,
									// since 2 + 2 + 3 = 7 but 2 + 3 = 5.
									if (choosing && selectedChoice < choices.length - 1) {
										selectedChoice++;
										while (firstVisibleChoice < selectedChoice) {
											int lines = 0;
											for (int i = firstVisibleChoice; i <= selectedChoice; i++) {
												lines += choiceLines[i];
											}
											if (lines <= dialogVisibleLines) {
												break;
											}
											firstVisibleChoice++;
										}
										choiceScroll = 0;
									}
								} else if ((keysHeld & 2) != 0 && scoreMode != 1) {
									// debug: go back to the previous dialog
									int previousId;
									if (!debugMode) {
										previousId = -1;
									} else {
										// Steps the ring back one slot; an empty slot (-1)
										// restores historyPos and jumps nowhere.
										int oldPos = historyPos;
										if (--historyPos < 0) {
											historyPos = dialogHistory.length - 1;
										}
										int id;
										if ((id = dialogHistory[historyPos]) == -1) {
											historyPos = oldPos;
										}
										previousId = id;
									}
									if (previousId != -1) {
										gameData.current = gameData.dialogs[previousId];
										dialogJumped = true;
										dialogActive = false;
									}
								}
								// Direction keys repaint only the list; other keys force a full
								// redraw. A changed selection is previewed.
								if (keysHeld != 0) {
									if ((keysHeld & 0x20100) == 0 && (keysHeld & 0x4004) == 0 && (keysHeld & 0x10040) == 0
											&& (keysHeld & 0x8010) == 0) {
										dirtyScreen = true;
									} else {
										dirtyList = true;
									}
									if (oldChoice != selectedChoice) {
										gameData.previewChoice(choiceIds[selectedChoice]);
									}
								}
								if (inCutscene && scoreMode == 1) {
									drawScore(gfx);
								}
								break;
							}
							// When no dialog is active the current view is saved first, so key 0
							// can show it while the next choices are open.
							savedExpression = expression;
							savedSpeaker = speaker;
							savedLeftSprite = leftSprite;
							savedLeftFrame = leftFrame;
							savedRightSprite = rightSprite;
							savedRightFrame = rightFrame;
							boolean hasChoices = gameData.getChoiceCount() > 0;
							// gameData.next() returning false with no choices ends the chapter.
							if (!gameData.next() && !hasChoices) {
								gameStep = 2;
							} else {
								if (hasChoices) {
									selectedChoice = 0;
									firstVisibleChoice = 0;
									choiceScroll = 0;
									int[] textIds;
									// Each choice is wrapped at 114 pixels and choiceLines takes
									// Sprite.lineCount right after; choiceIds keeps each choice's
									// original index.
									choices = new String[(textIds = gameData.getChoiceTexts(2)).length];
									choiceIds = new int[textIds.length];
									choiceLines = new int[textIds.length];
									sprites[2].setPalette(normalPalette);
									sprites[2].setCurrentPalette(normalPalette);
									for (int i = 0; i < textIds.length; i++) {
										choices[i] = getText(textIds[i]);
										choiceIds[i] = i;
										sprites[fontIndex].splitText(choices[i], 114);
										choiceLines[i] = Sprite.lineCount;
									}
									// shuffle the choices
									for (int i = 0; i <= choices.length >> 1; i++) {
										// Swaps positions 0 to length / 2 with random partners,
										// moving text, id and line count together so selectChoice
										// still receives the original option; three choices get
										// two swaps.
										int other = (random.nextInt() & 0x7fffffff) % choices.length;
										String text = choices[i];
										choices[i] = choices[other];
										choices[other] = text;
										int id = choiceIds[i];
										choiceIds[i] = choiceIds[other];
										choiceIds[other] = id;
										int lines = choiceLines[i];
										choiceLines[i] = choiceLines[other];
										choiceLines[other] = lines;
									}
									gameData.previewChoice(choiceIds[selectedChoice]);
								} else {
									choices = null;
									choiceIds = null;
									dialogScroll = 0;
									gameData.startText();
									dialogText = getText(gameData.getTextId());
								}
								dialogActive = true;
								showingPrevious = false;
								dirtyScreen = true;
							}
							// Allows the bar sound again for the next score change.
							barSoundPlayed = false;
							break;
						}
						case 2: {
							enqueueScreen(80);
							// The head still holds this screen, so returnScreen is 6 and a lost
							// chapter can be replayed.
							returnScreen = screenQueue[screenQueueHead];
							switchScreen();
							break;
						}
						case 3:
							// debug screen
							if ((keysHeld & 0x2000) != 0) {
								gameStep = 1;
								break;
							}
							if ((keysHeld & 0x800) != 0) {
								gameStep = 2;
								break;
							}
							if ((keysHeld & 0x400) != 0) {
								chapterLost = true;
								gameStep = 2;
								break;
							}
							if ((keysHeld & 0x3ff) != 0) {
								int chapter = -1;
								if ((keysHeld & 2) != 0) {
									chapter = 0;
								} else if ((keysHeld & 4) != 0) {
									chapter = 1;
								} else if ((keysHeld & 8) != 0) {
									chapter = 2;
								} else if ((keysHeld & 0x10) != 0) {
									chapter = 3;
								} else if ((keysHeld & 0x20) != 0) {
									chapter = 4;
								}
								if (chapter > -1) {
									level = chapter;
									startGame();
								}
							}
							break;
						default:
							break;
					}
				}
				// frameCount counts unpaused frames; update then runs the overlay state every
				// frame.
				if (!paused) {
					frameCount += 1L;
				}
				update();
			}
			if (step == 2) {
				switch (gameStep) {
					case 3: {
						gfx.setColor(0);
						gfx.fillRect(0, 0, 128, 160);
						StringBuffer buffer = new StringBuffer(500);
						buffer.append("\\4CHEAT SCREEN").append("||")
								.append("\\0#: LOSE CHAPTER").append("|").append("*: WIN CHAPTER").append("|")
								.append("1-5: GOTO CHAPTER 1-5").append("||")
								.append("\\1 PRESS 1 TO ROLLBACK DIALOGS IN GAME");
						sprites[fontIndex].drawPage(gfx, buffer.toString(), 64, 80, 128, -1, -1, 3, 0, true);
						break;
					}
					default:
						// The dialog view is skipped in the pause menu, the scrolling text and at
						// chapter end; drawPauseMenu runs when a dialog or the pause menu is up.
						if (playState != 17 && playState != 19 && gameStep != 2 && dialogActive) {
							gfx.setClip(0, 0, 128, 160);
							drawDialogView(gfx);
						}
						if (!dialogActive && playState != 17) {
							break;
						}
						drawPauseMenu(gfx);
						break;
				}
			}
			if (step == 3) {
				if (debugMode && debugFlag) {
					chapterLost = false;
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 0) {
			// loading screen
			if (step == 0) {
				// Entering the loading screen drops dialog data, text and the player and restarts
				// the loader.
				dirtyScreen = true;
				setIndicators(-1, -1);
				loadProgress = 0;
				loadStep = 0;
				screenData = null;
				unloadAll();
				releasePlayer();
				System.gc();
			}
			if (step == 1) {
				if (loadProgress < 50) {
					// The first ten frames only wait.
					if (loadProgress == 0 && loadDelay < 10) {
						loadDelay++;
					} else {
						int mask = loadingScreen;
						boolean done;
						if (loadStep == 0) {
							// first pass: free everything the next screen does not need
							spriteIndex = 0;
							soundIndex = 0;
							rawIndex = 0;
							byteTableIndex = 0;
							intTableIndex = 0;
							imageIndex = 0;
							shortTableIndex = 0;
							int index = 0;
							while (index < resCount) {
								int entry = index * 5;
								// A sprite is a type 0 entry followed by type 1 parts; part images
								// no longer needed are dropped and their loaded flag cleared, and
								// the sprite itself is freed when no part is used by this screen.
								if ((resTable[entry] & 0xff) == 0) {
									int keep = 0;
									int part = index;
									do {
										if (needsUnloading(part * 5, mask, false)) {
											if (sprites[spriteIndex] != null && sprites[spriteIndex].images != null) {
												sprites[spriteIndex].images[part - index] = null;
											}
											// &= 0xff keeps the type and clears the 0x100 loaded
											// flag.
											resTable[part * 5] &= 0xff;
										} else if ((resTable[part * 5 + 1] & 1 << mask) != 0) {
											keep |= 1 << part - index;
										}
										part++;
									} while (part < resCount && (resTable[part * 5] & 0xff) == 1);
									if (sprites[spriteIndex] != null && keep == 0) {
										sprites[spriteIndex] = null;
									}
									index = part;
									// Counters advance for every entry of their type, loaded or
									// not, so the nth entry of a type always maps to slot n.
									spriteIndex++;
								} else if ((resTable[entry] & 0xff) == 2) {
									if (needsUnloading(entry, mask, false)) {
										sounds[soundIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									soundIndex++;
								} else if ((resTable[entry] & 0xff) == 8) {
									if (needsUnloading(entry, mask, false)) {
										resTable[entry] &= 0xff;
									}
									index++;
								} else if ((resTable[entry] & 0xff) == 3) {
									if (needsUnloading(entry, mask, false)) {
										rawData[rawIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									rawIndex++;
								} else if ((resTable[entry] & 0xff) == 6) {
									if (needsUnloading(entry, mask, false)) {
										images[imageIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									imageIndex++;
								} else if ((resTable[entry] & 0xff) == 4) {
									if (needsUnloading(entry, mask, false)) {
										byteTables[byteTableIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									byteTableIndex++;
								} else if ((resTable[entry] & 0xff) == 7) {
									if (needsUnloading(entry, mask, false)) {
										shortTables[shortTableIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									shortTableIndex++;
								} else if ((resTable[entry] & 0xff) == 5) {
									if (needsUnloading(entry, mask, false)) {
										intTables[intTableIndex] = null;
										resTable[entry] &= 0xff;
									}
									index++;
									intTableIndex++;
								}
							}
							System.gc();
							spriteIndex = 0;
							soundIndex = 0;
							rawIndex = 0;
							byteTableIndex = 0;
							intTableIndex = 0;
							imageIndex = 0;
							shortTableIndex = 0;
							loadStep++;
							done = false;
						} else if (1 == loadingScreen && !loadData(loadProgress)) {
							done = false;
						} else if (nextCode != 6 || loadText(loadProgress)) {
							// later passes: load at most one missing resource per frame
							int index = loadStep - 1;
							boolean loadedOne = false;
							while (index < resCount && !loadedOne) {
								int entry = index * 5;
								if ((resTable[entry] & 0xff) == 0) {
									int parts = 0;
									int part = index;
									// Needed parts of a sprite are marked loaded and gathered as a
									// bit mask; loadChunk then reads the sprite once and builds
									// caches for those parts.
									do {
										if (needsLoading(part * 5, mask, false)) {
											parts |= 1 << part - index;
											resTable[part * 5] |= 0x100;
										}
										part++;
									} while (part < resCount && (resTable[part * 5] & 0xff) == 1);
									if (parts != 0) {
										loadChunk(index, parts, part);
										loadedOne = true;
									}
									index = part;
									spriteIndex++;
								} else {
									if (needsLoading(entry, mask, false)) {
										loadChunk(index, 0, index + 1);
										resTable[entry] |= 0x100;
										loadedOne = true;
									}
									index++;
									if ((resTable[entry] & 0xff) == 2) {
										soundIndex++;
									} else if ((resTable[entry] & 0xff) == 3) {
										rawIndex++;
									} else if ((resTable[entry] & 0xff) == 6) {
										imageIndex++;
									} else if ((resTable[entry] & 0xff) == 4) {
										byteTableIndex++;
									} else if ((resTable[entry] & 0xff) == 7) {
										shortTableIndex++;
									} else if ((resTable[entry] & 0xff) == 5) {
										intTableIndex++;
									}
								}
							}
							// Stopping early stores loadStep so the next frame resumes at the next
							// entry, with the counters still matching. Walking off the end closes
							// the stream, which resets loadStep to 0.
							if (index < resCount) {
								loadStep = index + 1;
								done = false;
							} else {
								closeDataStream(false);
								loading = false;
								done = true;
							}
						} else {
							done = false;
						}
						// Mask 0 jumps to 50 once loading ends; otherwise progress grows one per
						// frame and the screen switches when it reaches 50.
						if (loadingScreen == 0 && done) {
							loadProgress = 50;
						} else {
							loadProgress++;
						}
					}
					if (loadProgress != 0) {
						loadDelay = 0;
					}
				} else {
					switchScreen();
				}
			}
			if (step == 2) {
				if ((gameMode != 0 && gameMode != 2 || loadingScreen != 5 + nextCode - 6) && dirtyScreen) {
					gfx.setColor(0);
					gfx.fillRect(0, 0, 128, 160);
				}
				if (loadingScreen == 1) {
					if (dirtyScreen) {
						gfx.setColor(0);
						gfx.fillRect(0, 0, 128, 160);
						dirtyScreen = false;
					}
					if (sprites[0] != null) {
						sprites[0].paintFrame(gfx, 0, 64, 80, 0, 0, 0);
						gfx.setColor(-10066330);
						gfx.fillRect(32, 148, 64, 4);
						gfx.setColor(-48060);
						// Start-up bar: (progress << 6) / 50, 64 pixels at 50.
						gfx.fillRect(32, 148, (loadProgress << 6) / 50, 4);
					}
				} else if (loadingScreen != 0) {
					if (loadingScreen != 2) {
						// startGame sets loadingScreen to 5 + level and nextCode 6, so this shows
						// the chapter card: menuText[5], the chapter number and title 61 + level
						// (62 + level for gender 0 in the last chapter), then text 80 + level.
						if (loadingScreen == 5 + nextCode - 6 + level) {
							sprites[2].setPalette(0);
							sprites[2].setCurrentPalette(0);
							if (gameMode == 4) {
								if (dirtyScreen) {
									titleTextId = 61 + level;
									if (gender == 0 && level == 4) {
										titleTextId++;
									}
									sprites[2].setPalette(4);
									sprites[2].setCurrentPalette(4);
									if (titleTextId > -1) {
										sprites[2].drawPage(gfx,
												new StringBuffer().append(menuText[5]).append(" ").append(level + 1).append(": ")
														.append(menuText[titleTextId]).toString(), 64, 23, 126, -1, -1, 3, 0, true);
									}
									sprites[2].setPalette(0);
									sprites[2].setCurrentPalette(0);
									titleTextId = 80 + level;
									sprites[2].drawPage(gfx, menuText[titleTextId], 64, 80, 126, -1, -1, 3, 0, true);
									dirtyScreen = false;
								}
							} else if ((gameMode == 0 || gameMode == 2) && dirtyScreen) {
								gfx.setColor(themeColor);
								gfx.fillRect(0, 0, 128, 160);
								dirtyScreen = false;
							}
						} else if (dirtyScreen) {
							titleTextId = -1;
							sprites[2].setPalette(0);
							sprites[2].setCurrentPalette(0);
							if (titleTextId > -1) {
								sprites[2].drawPage(gfx, menuText[titleTextId], 64, 80, 107, -1, -1, 3, 0, true);
							}
							dirtyScreen = false;
						}
					}
					if (gameMode != 0 && gameMode != 2 || loadingScreen != 5 + nextCode - 6) {
						if (sprites[2] != null) {
							sprites[2].setPalette(0);
							sprites[2].setCurrentPalette(0);
							sprites[2].drawString(gfx, menuText[6], 64, 146, 33);
						}
						gfx.setColor(0);
						gfx.drawRect(5, 147, 116, 6);
						gfx.setColor(8519680);
						gfx.fillRect(6, 148, 115, 5);
						gfx.setColor(16777215);
						// Bar width (progress << 7) * 18 / 20 / 50 spans the 115-pixel track: 25
						// gives 57 and 50 gives 115.
						gfx.fillRect(6, 148, (loadProgress << 7) * 18 / 20 / 50, 5);
					} else {
						gfx.setColor(0);
						gfx.drawRect(5, 147, 116, 6);
						gfx.setColor(16617774);
						gfx.fillRect(6, 148, 115, 5);
						gfx.setColor(16706640);
						gfx.fillRect(6, 148, (loadProgress << 7) * 18 / 20 / 50, 5);
					}
					gfx.setClip(0, 0, 128, 160);
				}
			}
			if (step == 3) {
				System.gc();
				paintMs = System.currentTimeMillis();
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 1) {
			// start up
			if (step == 0) {
				screenStartMs = System.currentTimeMillis();
				dirtyScreen = true;
			}
			// On the first update after at least a millisecond, queues a loading screen with mask
			// 1, the sound prompt and the main menu.
			if (step == 1 && System.currentTimeMillis() - screenStartMs > 0L) {
				loadingScreen = 1;
				loadFlag = false;
				loadMask = 0;
				enqueueScreen(0);
				enqueueScreen(55);
				enqueueScreen(2);
				switchScreen();
			}
			if (step == 3) {
				// Device is set up with the canvas size when start-up is left.
				Device.init(GloftDOD2.instance, GloftDOD2.display, 128, 160);
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 2) {
			// main menu
			if (step == 0) {
				sprites[0] = null;
				if (!introShowing && sprites[3] != null) {
					Sprite.setAnimation(380, 0, true);
				}
				screenData = new int[3];
				paused = false;
				// Menu ids are the screen ids enqueued on confirm, except 76 continue, 69 and 70
				// the two new-game routes, 57 music, and 52 for both link entries.
				initMenu(4, 3, 0);
				// Continue appears only when a gender is set.
				if (gender != -1) {
					addMenuItem(menuText[7], 76, 0);
				}
				addMenuItem(menuText[8], 69, 0);
				addMenuItem(menuText[9], 70, 0);
				if (Device.isAvailable()) {
					int textId;
					switch (Device.getType()) {
						case 1:
							textId = 72;
							break;
						case 2:
							textId = 71;
							break;
						default:
							textId = 18;
							break;
					}
					// Type 5 marks the scrolling link entry drawn by drawMenu; its label depends
					// on Device.getType().
					addMenuItem(menuText[textId], 52, 5);
					Sprite.setAnimation(396, 1, true);
				}
				if (Device.hasAltLink()) {
					// Type 7 draws in palette 4; this item reuses id 52, so it is told apart below
					// by its label.
					addMenuItem(menuText[19], 52, 7);
				}
				System.out.println(new StringBuffer().append("record_DiffMinigame   :   ").append(minigameLevel).toString());
				addMenuItem(menuText[11], 65, 0);
				addMenuItem(musicOn ? menuText[40] : menuText[41], 57, 0);
				addMenuItem(menuText[21], 50, 0);
				addMenuItem(menuText[22], 54, 0);
				addMenuItem(menuText[23], 56, 0);
				if (introShowing) {
					screenData[0] = 0;
				} else {
					screenData[0] = 1;
				}
				// playMenuMusic requests the menu music once per entry.
				if (playMenuMusic) {
					requestSound(0);
					playMenuMusic = false;
				}
				setIndicators(introShowing ? -1 : 2, -1);
				needRedraw = true;
				dirtyScreen = true;
				sprites[0] = null;
			}
			if (step == 1) {
				if (introShowing) {
					// Leaving the intro re-queues screen 2 so its init runs again with the intro
					// off.
					if ((keysHeld & 0x40020) != 0) {
						introShowing = false;
						dirtyScreen = true;
						playMenuMusic = true;
						enqueueScreen(2);
						switchScreen();
						sprites[2].setPalette(0);
						sprites[2].setCurrentPalette(0);
						dirtyScreen = false;
					}
				} else if (screenData[0] == 0) {
					// The first frame after the intro only turns on the menu and the left
					// indicator.
					dirtyScreen = true;
					screenData[0] = 1;
					setIndicators(2, -1);
				} else {
					handleKeys();
					if ((keysHeld & 0x20100) != 0) {
						scrollMenuDown();
					} else if ((keysHeld & 0x4004) != 0) {
						scrollMenuUp();
					} else if ((keysHeld & 0x41020) != 0) {
						// Music toggles in place without a screen change.
						if (menuIds[menuSelection] == 57) {
							if (musicOn = !musicOn) {
								queueSound(4);
							} else {
								stopSound();
							}
							menuLabels[menuSelection] = musicOn ? menuText[40] : menuText[41];
							dirtyScreen = true;
							return;
						}
						// Help, about and exit give no click.
						if (menuIds[menuSelection] != 50 && menuIds[menuSelection] != 54 && menuIds[menuSelection] != 56) {
							queueSound(4);
						}
						if (menuIds[menuSelection] == 76) {
							startGame();
							return;
						}
						if (menuIds[menuSelection] == 70) {
							gameMode = 0;
							// A new game with no gender set and no minigame progress goes straight
							// to character select; otherwise the id becomes 64 and the
							// confirmation screen is queued below.
							if (gender == -1 && minigameLevel <= 0) {
								showCharacterSelect();
								return;
							}
							continueGame = true;
							randomGender = false;
							menuIds[menuSelection] = 64;
						}
						if (menuIds[menuSelection] == 69) {
							// The random route picks gender 0 or 1 and starts chapter 0 at once
							// when nothing is saved.
							randomGender = true;
							gameMode = 0;
							if (gender == -1 && minigameLevel <= 0) {
								playMenuMusic = true;
								gameMode = 4;
								gender = (byte) ((random.nextInt() & 0x7fffffff) % 2);
								level = 0;
								playerName = menuText[nameTextIds[gender]];
								partnerName = menuText[nameTextIds[Math.abs(gender - 1)]];
								themeColor = gender == 1 ? 1443321 : 16127103;
								startGame();
								return;
							}
							continueGame = true;
							menuIds[menuSelection] = 64;
						}
						if (menuIds[menuSelection] == 57) {
							return;
						}
						if (menuIds[menuSelection] == 52 || menuIds[menuSelection] == 78) {
							stopSound();
							playMenuMusic = true;
							altLink = false;
							// The label is compared by reference to menuText[19] to tell the
							// second link from the first.
							if (Device.hasAltLink() && menuLabels[menuSelection] == menuText[19]) {
								altLink = true;
							}
						}
						enqueueScreen(menuIds[menuSelection]);
						switchScreen();
					}
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
				needRedraw = true;
			}
			if (step == 2) {
				// While loadingScreen is 2 and the intro is still flagged, this paint only clears
				// the flag.
				if (loadingScreen == 2 && introShowing) {
					introShowing = false;
					return;
				}
				if (dirtyScreen) {
					drawBackground(gfx);
					if (screenData[0] == 1) {
						drawMenu(gfx, sprites[2], 64, 90, 16);
					}
					dirtyScreen = false;
					drawIndicators(gfx);
				} else if (introShowing) {
					// A null Graphics only measures the prompt; it blinks, shown on the first 10
					// ticks of every 20.
					sprites[2].drawPage(null, menuText[4], 0, 0, 128, -1, -1, 20, 1, true);
					drawBackground(gfx);
					if (tick % 20 < 10) {
						sprites[2].setPalette(3);
						sprites[2].setCurrentPalette(3);
						sprites[2].drawPage(gfx, menuText[4], 64, 125, 128, -1, -1, 3, 0, true);
					}
				} else {
					drawMenu(gfx, sprites[2], 64, 90, 16);
				}
			}
			if (step == 3) {
				screenData = null;
				clearMenu();
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 52) {
			// external link
			if (step == 0) {
				if (!altLink) {
					// The first link opens through Device and records the first visit in the save.
					Device.open(menuText[6], 0);
					if (linkVisited == 0) {
						linkVisited = 1;
						saveGame();
					}
				} else if (altLink) {
					Device.openAltLink();
					return;
				}
			}
			if (step == 1) {
				// Directions, the right soft key and confirm become the codes Device.handleKey
				// takes; when it returns true the screen ends.
				int key = 0;
				if ((keysHeld & 0x4004) != 0) {
					key = 21;
				} else if ((keysHeld & 0x20100) != 0) {
					key = 32;
				} else if ((keysHeld & 0x8010) != 0) {
					key = 23;
				} else if ((keysHeld & 0x10040) != 0) {
					key = 24;
				} else if ((keysHeld & 0x2000) != 0) {
					key = 26;
				} else if ((keysHeld & 0x41020) != 0) {
					key = 25;
				} else if ((keysHeld & 0x400) != 0) {
					key = 0;
				}
				if (Device.handleKey(key)) {
					playMenuMusic = true;
					openScreen(afterLink, true);
					afterLink = false;
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2) {
				Device.paint(gfx);
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 78) {
			// The second link screen records its first visit and returns to the main menu when
			// Device.handleKey reports the end.
			if (step == 0 && altLinkVisited == 0) {
				altLinkVisited = 1;
				saveGame();
			}
			if (step == 1) {
				int key = 0;
				if ((keysHeld & 0x4004) != 0) {
					key = 21;
				} else if ((keysHeld & 0x20100) != 0) {
					key = 32;
				} else if ((keysHeld & 0x8010) != 0) {
					key = 23;
				} else if ((keysHeld & 0x10040) != 0) {
					key = 24;
				} else if ((keysHeld & 0x2000) != 0) {
					key = 26;
				} else if ((keysHeld & 0x41020) != 0) {
					key = 25;
				} else if ((keysHeld & 0x400) != 0) {
					key = 0;
				}
				if (Device.handleKey(key)) {
					enqueueScreen(2);
					switchScreen();
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2) {
				Device.paint(gfx);
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 53) {
			if (step == 0) {
				setIndicators(2, -1);
				needRedraw = true;
			}
			if (step == 1) {
				// Confirm moves on to whatever is queued next.
				if ((keysHeld & 0x41020) != 0) {
					switchScreen();
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2 && needRedraw) {
				drawBackground(gfx);
				sprites[2].drawPage(gfx, menuText[18], 64, 80, 78, -1, -1, 3, 0, true);
				drawIndicators(gfx);
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 54) {
			runAbout(step);
			return;
		}
		if (screenQueue[screenQueueHead] == 55) {
			runSoundPrompt(step);
			return;
		}
		if (screenQueue[screenQueueHead] == 56) {
			// exit confirmation
			if (step == 0) {
				initMenu(-1, 3, 0);
				addMenuItem(menuText[27], 0, 0);
				addMenuItem(menuText[26], 1, 0);
				menuSelection = 1;
				setIndicators(2, 1);
				needRedraw = true;
				dirtyScreen = true;
			}
			if (step == 1) {
				if ((keysHeld & 0x20100) != 0) {
					scrollMenuDown();
				} else if ((keysHeld & 0x4004) != 0) {
					scrollMenuUp();
				} else if ((keysHeld & 0x41020) != 0) {
					// Yes (id 0) clears runFlags bit 0 and the app exits; No or the right soft key
					// returns to the main menu.
					switch (menuIds[menuSelection]) {
						case 0:
							runFlags ^= 1;
							menuSelection = 0;
							return;
						case 1:
							enqueueScreen(2);
							switchScreen();
							break;
						default:
							break;
					}
				} else if ((keysHeld & 0x2000) != 0) {
					enqueueScreen(2);
					switchScreen();
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
				needRedraw = true;
			}
			if (step == 2) {
				if (dirtyScreen) {
					drawBackground(gfx);
					sprites[2].setPalette(4);
					sprites[2].setCurrentPalette(4);
					sprites[2].drawString(gfx, menuText[23], 64, 10, 3);
					sprites[2].setPalette(0);
					sprites[2].setCurrentPalette(0);
					sprites[2].drawPage(gfx, menuText[32], 64, 45, 78, -1, -1, 17, 0, true);
					drawMenu(gfx, sprites[2], 64, 100, 16);
					drawIndicators(gfx);
					dirtyScreen = false;
				} else {
					drawMenu(gfx, sprites[2], 64, 100, 16);
				}
			}
			if (step == 3) {
				clearMenu();
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 50) {
			// help
			if (step == 0) {
				// Help pages work as in the pause menu; the right soft key returns to the main
				// menu without restarting music.
				screenData = new int[1];
				setIndicators(-1, 1);
				menuSelection = 0;
				setHelpPage(0);
			}
			if (step == 1) {
				if ((keysHeld & 0x8010) != 0) {
					if (--menuSelection < 0) {
						menuSelection = 1;
					}
					setHelpPage(menuSelection);
				} else if ((keysHeld & 0x10040) != 0) {
					if (++menuSelection > 1) {
						menuSelection = 0;
					}
					setHelpPage(menuSelection);
				} else if ((keysHeld & 0x4004) != 0 && currentY > 0) {
					currentY--;
				} else if ((keysHeld & 0x20100) != 0 && Sprite.lineCount - currentY > scrollVisibleLines) {
					currentY++;
				} else if ((keysHeld & 0x2000) != 0) {
					playMenuMusic = true;
					openScreen(false, false);
				}
				if (keysHeld != 0) {
					dirtyScreen = true;
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2) {
				if (dirtyScreen) {
					sprites[2].setPalette(0);
					sprites[2].setCurrentPalette(0);
					drawBackground(gfx);
					drawHelp();
					dirtyScreen = false;
				}
				drawIndicators(gfx);
			}
			if (step == 3) {
				screenData = null;
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 65) {
			// heart beat minigame
			if (step == 0) {
				// Each entry resets the round: both markers at 35, score 0, 60 seconds, and
				// playState 24, which the pause menu and hideNotify test through prevState.
				queueSound(3);
				if (minigameRunning) {
					minigameRunning = false;
				}
				minigameStarted = false;
				partialRedraw = false;
				showHint = true;
				targetY = 35;
				playerY = 35;
				minigameScore = 0;
				minigameWon = false;
				timeLeft = 60L;
				hitCounter = 0;
				endSoundPlayed = false;
				screenData = new int[1];
				setIndicators(4, -1);
				playState = 24;
			}
			if (step == 1) {
				// minigameLevel 0 shows a locked message that only the right soft key leaves.
				if (minigameLevel > 0) {
					if (!paused) {
						prevState = -1;
						if (minigameStarted) {
							setIndicators(-1, 1);
						}
						if (minigameWon || timeLeft == 0L) {
							setIndicators(4, -1);
						}
						if (minigameRunning) {
							setIndicators(0, 1);
							// The left soft key marks a pause; the next frame takes the paused
							// branch, which starts the pause clock and runs update in state 17.
							if ((keysHeld & 0x1000) != 0) {
								prevState = playState;
								paused = true;
								rebuildPauseMenu = true;
								resumePending = true;
							}
						}
						dirtyScreen = true;
						// The right soft key quits a started, unfinished round: on to the next
						// chapter when reached from the results, else back to the menu.
						if ((keysHeld & 0x2000) != 0) {
							minigameRunning = false;
							if (minigameStarted) {
								if (fromMinigame) {
									if (!minigameWon && timeLeft != 0L) {
										fromMinigame = false;
										startGame();
									}
								} else if (!minigameWon && timeLeft != 0L) {
									playMenuMusic = true;
									openScreen(false, false);
								}
							}
						}
						if ((keysHeld & 0x40020) != 0) {
							dirtyScreen = true;
							// A later fire or 5 press starts the clock once the intro text is
							// dismissed.
							if (!minigameRunning && minigameStarted && !minigameWon && timeLeft != 0L) {
								startMs = hintStartMs = System.currentTimeMillis();
								minigameRunning = true;
							}
						}
						// Confirm dismisses the intro, and after a finished round leads to the
						// next chapter or the menu.
						if ((keysHeld & 0x41020) != 0) {
							dirtyScreen = true;
							if (!minigameStarted) {
								minigameStarted = true;
							}
							if (fromMinigame) {
								if (minigameWon || timeLeft == 0L) {
									fromMinigame = false;
									startGame();
								}
							} else if (minigameWon || timeLeft == 0L) {
								playMenuMusic = true;
								openScreen(false, false);
							}
						}
						if (minigameRunning) {
							// holding the key moves the player up, releasing lets it fall
							if ((keysRepeat & 0x40020) != 0) {
								// The player stays between 7 and 65, moving one row per frame.
								if (playerY > 7) {
									playerY--;
								}
							} else if (playerY < 65) {
								playerY++;
							}
							// Folds any pending pause into startMs.
							if (pauseStartMs != 0L) {
								startMs += System.currentTimeMillis() - pauseStartMs;
								pauseStartMs = 0L;
							}
							// The direction is rerolled on every frame of each whole second
							// divisible by 3: 0 moves the target toward 7, 1 toward 65.
							if ((System.currentTimeMillis() - startMs) / 1000L % 3L == 0L) {
								targetDir = (random.nextInt() & 0x7fffffff) % 2;
							}
							// At 7 the target bounces, moving +1 per frame until past 15; at 65 it
							// moves -1 until below 50.
							if (targetDir == 0 && !movingUp && !movingDown) {
								if (targetY > 7) {
									targetY--;
								} else {
									movingUp = true;
								}
							}
							if (movingUp) {
								if (targetY > 15) {
									movingUp = false;
								}
								targetY++;
							}
							if (targetDir == 1 && !movingDown && !movingUp) {
								if (targetY < 65) {
									targetY++;
								} else {
									movingDown = true;
								}
							}
							if (movingDown) {
								if (targetY < 50) {
									movingDown = false;
								}
								targetY--;
							}
							// A hit is a frame with the markers less than 2 rows apart. Level 1
							// scores 1 per hit, level 2 scores 2 every third hit, levels 3 and 4
							// score 1 every second hit; the score caps at 80, which wins.
							if (Math.abs(playerY - targetY) < 2) {
								hitCounter++;
								if (minigameLevel == 1) {
									minigameScore++;
									hitCounter = 0;
								} else if (minigameLevel == 2 && hitCounter == 3) {
									minigameScore += 2;
									hitCounter = 0;
								} else if (minigameLevel == 3 && hitCounter == 2) {
									minigameScore++;
									hitCounter = 0;
								} else if (minigameLevel == 4 && hitCounter == 2) {
									minigameScore++;
									hitCounter = 0;
								}
								if (minigameScore > 80) {
									minigameScore = 80;
								}
							}
							if (minigameScore == 80) {
								minigameWon = true;
								minigameRunning = false;
								partialRedraw = false;
							}
							// timeLeft counts down from 60 seconds of unpaused time; reaching 0
							// ends the round.
							if (!minigameWon && (timeLeft = 60L - (System.currentTimeMillis() - startMs) / 1000L) <= 0L) {
								timeLeft = 0L;
								minigameRunning = false;
								partialRedraw = false;
							}
							// The hint cursor hides one second after the clock starts.
							if (System.currentTimeMillis() - hintStartMs > 1000L) {
								showHint = false;
							}
						}
					} else if (paused) {
						// On the first paused frame the pause clock starts and pending time is
						// folded in; update then drives the pause menu in state 17.
						if (resumePending) {
							if (pauseStartMs != 0L) {
								startMs += System.currentTimeMillis() - pauseStartMs;
								pauseStartMs = 0L;
							}
							pauseStartMs = System.currentTimeMillis();
							resumePending = false;
							setIndicators(2, 1);
						}
						playState = 17;
						update();
					}
				} else {
					if ((keysHeld & 0x2000) != 0) {
						openScreen(false, false);
					}
					setIndicators(-1, 1);
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
			}
			if (step == 2) {
				if (minigameLevel > 0) {
					if (!paused) {
						if (dirtyScreen) {
							// After the first full frame only the areas above y 33 and from y 44
							// down are cleared, keeping the name row.
							if (partialRedraw && !showHint) {
								sprites[2].setPalette(0);
								sprites[2].setCurrentPalette(0);
								gfx.setColor(30617);
								gfx.fillRect(0, 0, 128, 33);
								gfx.fillRect(0, 44, 128, 116);
							} else {
								sprites[2].setPalette(0);
								sprites[2].setCurrentPalette(0);
								gfx.setColor(30617);
								gfx.fillRect(0, 0, 128, 160);
							}
							// The percent freezes once the round ends: 60 of 80 gives 75.
							if (!minigameWon && timeLeft != 0L) {
								minigamePercent = 100 * minigameScore / 80;
							}
							if (!minigameStarted) {
								sprites[2].drawPage(gfx, menuText[12], 64, 80, 128, -1, -1, 3, 0, true);
							} else if (minigameWon) {
								if (!endSoundPlayed) {
									queueSound(2);
									endSoundPlayed = true;
								}
								sprites[2].drawPage(gfx, menuText[14], 64, 80, 118, -1, -1, 3, 0, true);
							} else if (!minigameWon && timeLeft == 0L) {
								// Results by percent: above 65 text 15, 36..65 text 16, 35 or less
								// text 17; the first plays sound 2, the others sound 1.
								if (minigamePercent < 100 && minigamePercent > 65) {
									if (!endSoundPlayed) {
										queueSound(2);
										endSoundPlayed = true;
									}
									sprites[2].drawPage(gfx, menuText[15], 64, 80, 118, -1, -1, 3, 0, true);
								} else if (minigamePercent <= 65 && minigamePercent > 35) {
									if (!endSoundPlayed) {
										queueSound(1);
										endSoundPlayed = true;
									}
									sprites[2].drawPage(gfx, menuText[16], 64, 80, 118, -1, -1, 3, 0, true);
								} else if (minigamePercent <= 35) {
									if (!endSoundPlayed) {
										queueSound(1);
										endSoundPlayed = true;
									}
									sprites[2].drawPage(gfx, menuText[17], 64, 80, 118, -1, -1, 3, 0, true);
								}
							} else {
								// Without names, the player takes the gender-1 name.
								if (playerName == null) {
									playerName = menuText[nameTextIds[1]];
									partnerName = menuText[nameTextIds[0]];
								}
								if (gender == 0) {
									if (!partialRedraw) {
										sprites[2].setPalette(4);
										sprites[2].setCurrentPalette(4);
										sprites[2].drawString(gfx, playerName, 34, 35, 17);
										sprites[2].setPalette(3);
										sprites[2].setCurrentPalette(3);
										sprites[2].drawString(gfx, partnerName, 94, 35, 17);
									}
								} else if (!partialRedraw) {
									sprites[2].setPalette(4);
									sprites[2].setCurrentPalette(4);
									sprites[2].drawString(gfx, playerName, 34, 35, 17);
									sprites[2].setPalette(3);
									sprites[2].setCurrentPalette(3);
									sprites[2].drawString(gfx, partnerName, 94, 35, 17);
								}
								sprites[2].setPalette(0);
								sprites[2].setCurrentPalette(0);
								gfx.setColor(0);
								// Two rounded columns at x 28..40 and 88..100 span y 49..120; the
								// centre gauge fills minigameScore of its 80 pixels from the
								// bottom.
								gfx.fillRect(88, 51, 13, 68);
								gfx.fillRect(90, 49, 9, 72);
								gfx.fillRect(89, 50, 11, 70);
								gfx.setColor(17561);
								gfx.fillRect(90, 50, 9, 70);
								gfx.fillRect(89, 51, 11, 68);
								gfx.setColor(0);
								gfx.fillRect(28, 51, 13, 68);
								gfx.fillRect(30, 49, 9, 72);
								gfx.fillRect(29, 50, 11, 70);
								gfx.setColor(39217);
								gfx.fillRect(30, 50, 9, 70);
								gfx.fillRect(29, 51, 11, 68);
								gfx.setColor(0);
								gfx.fillRect(62, 39, 4, 82);
								gfx.setColor(4211269);
								gfx.fillRect(63, 40, 2, 80);
								gfx.setColor(16711680);
								gfx.fillRect(63, 40 + (80 - minigameScore), 2, minigameScore);
								// A line joins the markers while they overlap.
								if (Math.abs(playerY - targetY) < 2 && minigameRunning) {
									gfx.setColor(15671771);
									gfx.fillRect(39, 50 + playerY - 2, 55, 2);
								}
								if (!minigameRunning) {
									sprites[2].drawString(gfx, menuText[4], 64, 80, 17);
								}
								if (minigameRunning) {
									sprites[2].setPalette(0);
									sprites[2].setCurrentPalette(0);
									sprites[2].drawString(gfx, String.valueOf(timeLeft), 64, 130, 17);
									sprites[2].drawString(gfx, new StringBuffer().append(String.valueOf(minigamePercent)).append(" %").toString(),
											64, 25, 17);
									gfx.setColor(16777215);
									// Markers sit at y 50 plus the offset, left for the player and
									// right for the target.
									gfx.fillRect(30, 50 + playerY - 7, 9, 12);
									gfx.fillRect(29, 50 + playerY - 6, 11, 10);
									sprites[12].paintFrame(gfx, 15, 34, 50 + playerY - 2, 0, 0, 0);
									gfx.setColor(16777215);
									gfx.fillRect(90, 50 + targetY - 7, 9, 12);
									gfx.fillRect(89, 50 + targetY - 6, 11, 10);
									sprites[12].paintFrame(gfx, 15, 94, 50 + targetY - 2, 0, 0, 0);
									partialRedraw = true;
									// While the hint shows, the next frame is drawn in full too.
									if (showHint) {
										drawCursor();
										partialRedraw = false;
									}
								}
							}
							dirtyScreen = false;
						}
						drawIndicators(gfx);
					} else {
						if (partialRedraw) {
							partialRedraw = false;
						}
						drawPauseMenu(gfx);
					}
				} else {
					gfx.setColor(30617);
					gfx.fillRect(0, 0, 128, 160);
					sprites[2].drawPage(gfx, menuText[13], 64, 80, 128, -1, -1, 3, 0, true);
					drawIndicators(gfx);
				}
			}
			if (step == 3) {
				screenData = null;
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 64) {
			// new game confirmation
			if (step == 0) {
				screenData = new int[1];
				initMenu(-1, 3, 0);
				addMenuItem(menuText[27], 0, 0);
				addMenuItem(menuText[26], 1, 0);
				menuSelection = 1;
				setIndicators(2, 1);
				needRedraw = true;
				dirtyScreen = true;
			}
			if (step == 1) {
				// screenData[0] 0 shows the question; 1 shows a page left with confirm.
				if (screenData[0] == 0) {
					if ((keysHeld & 0x20100) != 0) {
						scrollMenuDown();
					} else if ((keysHeld & 0x4004) != 0) {
						scrollMenuUp();
					} else if ((keysHeld & 0x41020) != 0) {
						queueSound(4);
						switch (menuIds[menuSelection]) {
							case 0:
								// Yes clears the saved game first, then starts with a random
								// gender or opens character select.
								clearScore();
								if (continueGame) {
									if (randomGender) {
										randomGender = false;
										gender = (byte) ((random.nextInt() & 0x7fffffff) % 2);
										playerName = menuText[nameTextIds[gender]];
										partnerName = menuText[nameTextIds[Math.abs(gender - 1)]];
										themeColor = gender == 1 ? 1443321 : 16127103;
										startGame();
									} else {
										showCharacterSelect();
									}
								} else {
									screenData[0] = 1;
									setIndicators(2, -1);
								}
								dirtyScreen = true;
								break;
							case 1: {
								if (continueGame) {
									enqueueScreen(2);
								} else {
									enqueueScreen(57);
								}
								switchScreen();
								break;
							}
							default:
								break;
						}
					} else if ((keysHeld & 0x2000) != 0) {
						if (continueGame) {
							enqueueScreen(2);
						} else {
							enqueueScreen(57);
						}
						switchScreen();
					}
				} else if ((keysHeld & 0x41020) != 0) {
					enqueueScreen(57);
					switchScreen();
				}
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keysPrevious = 0;
				needRedraw = true;
			}
			if (step == 2) {
				if (dirtyScreen) {
					drawBackground(gfx);
					if (screenData[0] == 0) {
						sprites[2].setPalette(0);
						sprites[2].setCurrentPalette(0);
						sprites[2].drawPage(gfx, menuText[73], 64, 21, 120, -1, -1, 17, 0, true);
						drawMenu(gfx, sprites[2], 64, 111, 16);
					}
					drawIndicators(gfx);
					dirtyScreen = false;
				} else if (screenData[0] == 0) {
					drawMenu(gfx, sprites[2], 64, 111, 16);
				}
			}
			if (step == 3) {
				clearMenu();
			}
			return;
		}
		if (screenQueue[screenQueueHead] == 80) {
			runResults(step);
			return;
		}
	}

	public static void shutdown() {
		// Releases the audio player and the per-screen data.
		releasePlayer();
		screenData = null;
		System.gc();
	}

	private static boolean enqueueScreen(int screen) {
		// Full when the tail would meet the head: with head 0 and tail 7, (7 + 1) & 7 is 0, so an
		// eighth entry is refused and false returned.
		if ((screenQueueTail + 1 & 7) == screenQueueHead) {
			return false;
		}
		screenQueue[screenQueueTail] = screen;
		screenQueueTail = ++screenQueueTail & 7;
		return true;
	}

	private static boolean switchScreen() {
		// Only flags the switch; paint runs the leave step, advances the head and inits the next
		// screen on the following frame. False when nothing is queued.
		if (screenQueueHead != screenQueueTail) {
			screenSwitch = true;
			return true;
		}
		return false;
	}

	public GameCanvas() {
		// The queue starts with the start-up screen; empty slots hold -1.
		setFullScreenMode(true);
		screenQueueHead = 0;
		screenQueueTail = 0;
		screenSwitch = false;
		firstFrame = true;
		screenQueue = new int[8];
		for (int i = 0; i < 8; i++) {
			screenQueue[i] = -1;
		}
		lastFrameMs = System.currentTimeMillis();
		tick = 0;
		enqueueScreen(1);
	}

	public final void run() {
		running = true;
		// Sets the run bit; the loop repaints and paces until the bit is cleared, then closes the
		// display and destroys the app.
		runFlags |= 1;
		while ((runFlags & 1) != 0) {
			if (!hidden) {
				frameStartMs = System.currentTimeMillis();
				// Repaints only while not hidden; serviceRepaints waits for paint, so the frame's
				// work is done before pacing.
				if ((runFlags & 2) == 0) {
					try {
						repaint();
						serviceRepaints();
					} catch (Throwable ex) {}
				}
				try {
					// Sleeps the rest of the frame budget: at 12 fps a 30 ms frame sleeps 53 ms.
					if ((frameDelta = (lastFrameMs = System.currentTimeMillis()) - frameStartMs) < 1000 / frameRate) {
						Thread.sleep(1000 / frameRate - frameDelta);
					}
				} catch (Exception ex) {}
			}
		}
		Display.getDisplay(GloftDOD2.instance).setCurrent(null);
		GloftDOD2.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		if (running) {
			frameDelta = System.currentTimeMillis() - paintMs;
			// a long gap between frames means the app was suspended
			if (screenQueue[screenQueueHead] >= 2 && frameDelta > 3000L) {
				hideNotify();
				showNotify();
			}
			paintMs = System.currentTimeMillis();
			if ((runFlags & 2) == 0) {
				gfx = graphics;
				if (!inPaint) {
					// Latches input once per frame: keysHeld takes this frame's press, pending
					// releases are removed from keysDown, and keysPressed becomes what is still
					// down.
					keysPrevious = keysDown;
					keysHeld = keysPressed;
					if (keysReleased != 0) {
						keysPressed = keysDown &= ~keysReleased;
					}
					keysReleased = 0;
				}
				// A lost focus turns into a gained focus next frame, which requests a redraw.
				if (focusGained) {
					focusGained = false;
					needRedraw = true;
				}
				if (focusLost) {
					focusLost = false;
					focusGained = true;
				}
				// A new screen runs its init step before its first update.
				if (firstFrame) {
					runScreen(0);
					firstFrame = false;
					paintCount = 0;
				}
				runScreen(1);
				// If the update cleared the run bit the frame ends here.
				if ((runFlags & 1) == 0) {
					paintCount++;
					needRedraw = false;
					return;
				}
				if (!inPaint) {
					inPaint = true;
					try {
						// The paint step is skipped on the frame that switches screens.
						if (!screenSwitch) {
							runScreen(2);
						}
					} catch (Exception ex) {}
					paintCount++;
					inPaint = false;
				}
				if (screenSwitch) {
					runScreen(3);
					System.gc();
					screenSwitch = false;
					firstFrame = true;
					if (screenQueueHead != screenQueueTail) {
						screenQueueHead = ++screenQueueHead & 7;
					}
				}
				tick++;
				needRedraw = false;
				// A press read this frame is consumed unless a different key arrived meanwhile.
				if ((keysHeld & keysPressed) != 0) {
					keysPressed = 0;
				}
			}
		}
	}

	public final void showNotify() {
		keysRepeat = 0;
		partialRedraw = false;
		// Acts only on a return from hidden: clears the hidden bit so repaints resume and
		// schedules a full redraw.
		if (hidden) {
			hidden = false;
			dirtyScreen = true;
			screenStartMs = System.currentTimeMillis();
			runFlags &= ~2;
			focusGained = true;
			needRedraw = true;
			focusLost = true;
			if (screenQueue[screenQueueHead] == 6 || screenQueue[screenQueueHead] == 65) {
				// Left indicator 0 is set only during play, so its presence means play was running.
				if (leftIndicator != 0 && rightIndicator != 0) {
					// With the pause menu already open, a confirmation falls back to its No item.
					if (playState == 17) {
						if (confirmingReload || confirmingMainMenu || confirmingExit) {
							menuSelection = 1;
						}
					} else if (playState == 16) {
						menuSelection = 0;
					}
				} else {
					// open the pause menu after an interruption
					setIndicators(2, 1);
					rebuildPauseMenu = true;
					needRedraw = true;
					frameRate = 12;
					prevState = playState;
					playState = 17;
					paused = true;
				}
			} else if (screenQueue[screenQueueHead] != 55 && screenQueue[screenQueueHead] != 56 && screenQueue[screenQueueHead] != 64
					&& screenQueue[screenQueueHead] != 82) {
				if (screenQueue[screenQueueHead] == 80) {}
			} else {
				menuSelection = 1;
			}
			// Track 2 always resumes, tracks 1 and 3 only when not paused, and menu music 0 only
			// on the main menu after a 500 ms wait.
			if (resumeTrack == 2 || resumeTrack == 1 && !paused) {
				requestSoundNow(resumeTrack);
			}
			if (resumeTrack == 3 && !paused) {
				requestSoundNow(resumeTrack);
			}
			if (resumeTrack == 0 && screenQueue[screenQueueHead] == 2) {
				try {
					Thread.sleep(500L);
				} catch (Exception ex) {}
				if (screenQueue[screenQueueHead] != 0 && resumeTrack == 0) {
					requestSoundNow(resumeTrack);
				}
			}
			// Keys pressed before hiding are discarded.
			resumeTrack = -1;
			keysPressed = 0;
			keysDown = 0;
			keysHeld = 0;
			keysPrevious = 0;
		}
	}

	public final void hideNotify() {
		frameRate = 12;
		// Starts the pause clock from the last paint time unless prevState is 24 or a pause is
		// already timed, and marks pauseTime.
		if (prevState != 24 && pauseStartMs == 0L) {
			pauseStartMs = paintMs;
		}
		if (pauseTime == 0L) {
			pauseTime = paintMs;
		}
		if (!hidden) {
			hidden = true;
			// Bit 1 stops repaints until showNotify; the playing track is remembered for the
			// return and stopped.
			runFlags |= 2;
			if (isPlaying(currentTrack)) {
				resumeTrack = currentTrack;
			}
			if (isPlaying(requestedTrack)) {
				nextTrack = requestedTrack;
			}
			stopSound();
			keysPressed = 0;
			keysDown = 0;
			keysHeld = 0;
			keysPrevious = 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Fire keys (-5 and 5) are accepted only when no fire press was accepted in the last 650
		// ms: presses at 0, 300 and 700 ms are taken, dropped and taken. Other keys always pass
		// and replace the pressed masks.
		if (System.currentTimeMillis() - keyPressMs > 650L && keyDebounce) {
			keyDebounce = false;
		}
		if (keyMask(keyCode) != 262144 && keyMask(keyCode) != 32) {
			keysPressed = keysDown = keyMask(keyCode);
			keysRepeat = keyMask(keyCode);
		} else if (!keyDebounce) {
			// fire keys are debounced
			keysPressed = keysDown = keyMask(keyCode);
			keysRepeat = keyMask(keyCode);
			keyDebounce = true;
			keyPressMs = System.currentTimeMillis();
			return;
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Repeats add to keysDown only, and not for the soft keys; keysHeld comes from keysPressed
		// and so ignores repeats, while keysPrevious sees them.
		if (keyCode != -6 && keyCode != -7) {
			keysDown |= keyMask(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		// Releases are applied at the next paint, after keysHeld is latched, so a quick tap is
		// still seen once.
		keysReleased |= keyMask(keyCode);
		keysRepeat = 0;
	}

	/**
	 * Each key maps to one bit, and the tests OR several bits together. The negative codes are the
	 * soft keys and directions.
	 */
	private static int keyMask(int keyCode) {
		switch (keyCode) {
			case -7:
				return 8192;
			case -6:
				return 4096;
			case -5:
				return 262144;
			case -4:
				return 65536;
			case -3:
				return 32768;
			case -2:
				return 131072;
			case -1:
				return 16384;
			case 23:
				return 524288;
			case 24:
				return 1048576;
			case KEY_POUND:
				return 1024;
			case KEY_STAR:
				return 2048;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	private static void openResource(String name) {
		try {
			// Only one data stream is open at a time; the previous one is closed first. Failures
			// are ignored.
			if (dataStream != null) {
				dataStream.close();
			}
			dataStream = new DataInputStream("".getClass().getResourceAsStream(name));
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void closeDataStream(boolean keepLoadState) {
		// false also resets the loader's counters, file and step, so the next pass starts over.
		if (!keepLoadState) {
			spriteIndex = 0;
			soundIndex = 0;
			rawIndex = 0;
			byteTableIndex = 0;
			intTableIndex = 0;
			currentFile = -1;
			filePos = 0;
			loadStep = 0;
			imageIndex = 0;
			shortTableIndex = 0;
		}
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
				return;
			} catch (IOException ex) {
				return;
			}
		}
	}

	private static void readFully(byte[] buffer) throws IOException {
		dataStream.readFully(buffer);
	}

	// a loaded resource that the given screen does not use
	private static boolean needsUnloading(int entry, int screen, boolean checkMask) {
		// Loaded (0x100) and not used by this screen's bit in word 1; with checkMask, also when
		// word 2 lacks bit loadMask + 16. For screen 2, a loaded entry whose word 1 lacks 0x4 is
		// freed.
		if ((resTable[entry] & 0x100) != 0 && ((resTable[entry + 1] & 1 << screen) == 0 || checkMask && (resTable[entry + 2] & 1 << loadMask + 16) == 0)) {
			return true;
		}
		return false;
	}

	// a resource that the given screen uses but is not loaded yet
	private static boolean needsLoading(int entry, int screen, boolean checkMask) {
		// The inverse: not loaded, needed by this screen, and with checkMask also allowed by bit
		// loadMask + 16 of word 2.
		if ((resTable[entry] & 0x100) == 0 && (resTable[entry + 1] & 1 << screen) != 0 && (!checkMask || (resTable[entry + 2] & 1 << loadMask + 16) != 0)) {
			return true;
		}
		return false;
	}

	private static void loadChunk(int index, int parts, int nextIndex) {
		// Size runs to the next entry's offset, or to the end of the file for the last entry or
		// one followed by offset 0: offsets 0 then 1200 give 1200 bytes, and an entry at 5000 in a
		// 5600-byte file gives 600.
		boolean isLast = nextIndex == resCount || resTable[nextIndex * 5 + 3] == 0;
		int entry = index * 5;
		int size;
		if (isLast) {
			size = resSizes[resTable[entry + 2] & 0xffff] - resTable[entry + 3];
		} else {
			size = resTable[nextIndex * 5 + 3] - resTable[entry + 3];
		}
		try {
			// A different file reopens the stream and resets filePos, since readAt can only move
			// forward.
			if ((resTable[entry + 2] & 0xffff) != currentFile) {
				currentFile = resTable[entry + 2] & 0xffff;
				openResource(new StringBuffer().append("/").append(resNames[currentFile]).toString());
				filePos = 0;
			}
			if ((resTable[entry] & 0xff) == 0) {
				// A sprite is read once; later calls only build caches for the requested parts.
				if (sprites[spriteIndex] == null) {
					sprites[spriteIndex] = new Sprite();
					sprites[spriteIndex].load(readAt(resTable[entry + 3], size), 0);
				}
				buildSpriteCache(parts);
				return;
			}
			if ((resTable[entry] & 0xff) == 8) {
				parseResource(readAt(resTable[entry + 3], size));
				return;
			}
			if ((resTable[entry] & 0xff) == 2) {
				sounds[soundIndex] = readAt(resTable[entry + 3], size);
				return;
			}
			if ((resTable[entry] & 0xff) == 3) {
				rawData[rawIndex] = readAt(resTable[entry + 3], size);
				return;
			}
			if ((resTable[entry] & 0xff) == 6) {
				byte[] data = readAt(resTable[entry + 3], size);
				images[imageIndex] = Image.createImage(data, 0, size);
				return;
			}
			if ((resTable[entry] & 0xff) == 4) {
				// Byte tables: a count byte, then per table a 2-byte big-endian length and that
				// many bytes.
				int pos = 0;
				byte[] data = readAt(resTable[entry + 3], size);
				pos++;
				byteTables[byteTableIndex] = new byte[data[0]][];
				for (int i = 0; i < byteTables[byteTableIndex].length; i++) {
					byteTables[byteTableIndex][i] = new byte[((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff)];
					System.arraycopy(data, pos, byteTables[byteTableIndex][i], 0, byteTables[byteTableIndex][i].length);
					pos += byteTables[byteTableIndex][i].length;
				}
			} else if ((resTable[entry] & 0xff) == 7) {
				// Short tables: a count byte, then per table a 16-bit length and unsigned 16-bit
				// big-endian values stored as ints.
				int pos = 0;
				byte[] data = readAt(resTable[entry + 3], size);
				pos++;
				int count = data[0] & 0xff;
				shortTables[shortTableIndex] = new int[count][];
				for (int i = 0; i < shortTables[shortTableIndex].length; i++) {
					int length = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					shortTables[shortTableIndex][i] = new int[length];
					for (int j = 0; j < length; j++) {
						shortTables[shortTableIndex][i][j] = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					}
				}
			} else if ((resTable[entry] & 0xff) == 5) {
				// Int tables: a 16-bit little-endian count, then 32-bit little-endian values.
				int pos = 0;
				byte[] data = readAt(resTable[entry + 3], size);
				pos++;
				int low = data[0] & 0xff;
				pos++;
				int count = low | (data[1] & 0xff) << 8;
				intTables[intTableIndex] = new int[count];
				for (int i = 0; i < count; i++) {
					intTables[intTableIndex][i] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16
							| (data[pos++] & 0xff) << 24;
				}
			}
			// Errors are swallowed; the entry keeps the loaded flag its caller sets.
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static byte[] readAt(int offset, int length) throws IOException {
		int skip;
		// Skips forward to offset by reading 5120-byte blocks, so entries in one file are read in
		// rising offset order.
		if ((skip = offset - filePos) > 0) {
			int chunk;
			for (int left = skip; left > 0; left -= chunk) {
				byte[] buffer = new byte[chunk = left > 5120 ? 5120 : left];
				readFully(buffer);
			}
			filePos += skip;
		}
		byte[] data;
		readFully(data = new byte[length]);
		filePos += length;
		return data;
	}

	private static void buildSpriteCache(int parts) {
		// Slots 4, 5 and 12 keep no cache. Slot 2 builds its requested palettes below 3, other
		// sprites palette 0 only. Module data is freed only when every palette was built, as with
		// a one-palette sprite.
		if (spriteIndex != 4 && spriteIndex != 5 && spriteIndex != 12) {
			if (spriteIndex != 2) {
				parts = 1;
			}
			int built = 0;
			for (int palette = 0; palette < sprites[spriteIndex].paletteCount; palette++) {
				if ((spriteIndex != 2 || palette < 3) && (parts & 1 << palette) != 0) {
					sprites[spriteIndex].buildCacheImages(palette, 0, -1, -1);
					built++;
				}
			}
			if (sprites[spriteIndex].paletteCount == built) {
				sprites[spriteIndex].freeModuleData();
			}
			return;
		}
	}
}
