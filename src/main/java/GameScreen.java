/*
 * Runs every screen of the game from one per-frame entry point, updateFrame, which switches on
 * GameCanvas.gameState: splash, sound prompt, stepwise menu and level loading, a table-driven menu
 * system, the rhythm play screen and its result sequence. All state is held in static fields
 * shared by these routines, so call order matters: loading steps must run in sequence, resetLevel
 * and initLevelStats prepare what updateLanes and the meter read, and setMenu prepares each menu
 * before updateMenu and drawMenu use it. Static int tables link levels to chart records, music
 * tracks, backgrounds and text ids, and a level's chart is decoded into per-lane columns of
 * levelData that the lane code scans every frame. Progress is packed into one byte record by
 * saveData and read back by loadSaveData.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every field and helper is static, so the single instance mainly serves as the canvas that
 * updateFrame runs on and as the object handed to MenuOverlay.init.
 */
public final class GameScreen extends GameCanvas
{
    /**
     * Set by runLevelStep step 0 and cleared by runMenuStep step 0. While it is true,
     * loadBitmapFont caches each loaded font in sprites under its entry id, so level sprites are
     * shared and released together by releaseLevelSprites.
     */
    static boolean inLevel = false;
    /**
     * Index of the chosen level. In story mode it selects a five-value stageTable record, in free
     * play a three-value levelInfo record (it is set from freePlayLevel), so it must stay below
     * the record count of whichever table the current mode reads.
     */
    static int currentLevel = 0;

    /**
     * There is one pack per music track, indexed by the track number from chartTable column 0.
     * Entry 0 is the menu's track.
     */
    static final String[] trackPaths =
    {
        "/4", "/5", "/6", "/7", "/8", "/9", "/10"
    };

    /**
     * Records of four values each. The first value of a record indexes trackNameIds, so it
     * must stay within 0..6.
     */
    static final int[] chartTable =
    {
        0,  0, 10, 0,
        0,  1,  5, 0,
        1,  2, 10, 0,
        1,  3,  5, 0,
        2,  4, 10, 0,
        2,  5,  5, 0,
        3,  6, 10, 0,
        3,  7,  5, 0,
        4,  8, 10, 0,
        4,  9,  5, 0,
        5, 10, 10, 0,
        5, 11,  5, 0,
        6, 12, 10, 0,
        6, 13,  5, 0,
        0, 14, 10, 0
    };

    /**
     * Index of the four-value levelPacks record shown by the level select. setMenu turns -1 into 0
     * before tables are indexed, and loadSaveData derives it from the saved current level.
     */
    static int currentPack = 0;

    // per pack: first level, last level and two extra values
    static final int[] levelPacks =
    {
         0,  1, 224, 234,
         2,  3, 225, 235,
         4,  5, 226, 236,
         6,  7, 227, 237,
         8,  9, 228, 238,
        10, 11, 229, 239,
        12, 13, 230, 240,
        14, 15, 231, 241,
        16, 17, 232, 242,
        18, 19, 233, 243
    };

    // Records of five values each
    static final int[] stageTable =
    {
        14,  59000, 0, -1, 120,
         2,  95000, 0, -1, 120,
         4,  90000, 1, -1, 120,
         8,  87000, 1, -1, 120,
         6,  95000, 0, -1, 120,
         0,  85500, 0, -1, 120,
         2,  95000, 1, -1, 120,
        10, 114000, 1, -1, 120,
        12,  85000, 1, -1, 120,
         4,  90000, 1, -1, 120,
        13,  86000, 0, -1, 120,
         3,  95000, 0, -1, 120,
         9,  87000, 1, -1, 120,
        11, 114000, 1, -1, 120,
         7,  95000, 1, -1, 120,
         5,  90000, 1, -1, 120,
         1,  85500, 0, -1, 120,
         9,  87000, 0, -1, 120,
        11, 114000, 1, -1, 120,
        13,  86000, 1, -1, 120
    };

    // Records of three values each
    static final int[] levelInfo =
    {
         0,  85500, 120,   1,  85500, 120,
         2,  95000, 120,   3,  95000, 120,
         4,  90000, 120,   5,  90000, 120,
         6,  95000, 120,   7,  95000, 120,
         8,  87000, 120,   9,  87000, 120,
        10, 114000, 120,  11, 114000, 120,
        12,  85000, 120,  13,  86000, 120
    };

    /**
     * With 100 values in stageTable this gives 20 story levels. Column 0 is a chartTable record,
     * column 1 the level length in milliseconds compared with songPosition, and column 2 the stage
     * id used for the background art and the song unlock. computeMaxSelectable and
     * checkAchievements use 19 as the last index, so they rely on this count.
     */
    static final int stageCount = stageTable.length / 5;

    // string ids of the difficulty labels
    static final int[] trackNameIds =
    {
        216, 217, 218, 219, 220, 221, 222
    };

    /**
     * Three values per levelInfo record give 14 free-play levels, two per song. It sizes
     * bestScores and bestRanks and the per-level blocks of the save record.
     */
    static final int levelCount;
    /**
     * Story levels listed here count as played as soon as they start; markPlayedBefore searches
     * this array for currentLevel.
     */
    static final int[] cellOffsets;
    /**
     * Indexed by lane 1 to 3 in updateLanes, together with the two tables below; a key from any of
     * the three tables counts for that lane. Entries 0 and 4 are not read there.
     */
    static final int[] laneMiddleKeys;
    static final int[] laneTopKeys;
    static final int[] laneBottomKeys;
    /**
     * Sixteen-slot font cache created in state 0. During a level, loadSprite fills slots 0 to 7 by
     * entry id, and releaseLevelSprites clears every slot when the menus load.
     */
    static BitmapFont[] sprites;
    static BitmapFont missSheet;
    /**
     * missSprite and secondMissSprite share missSheet and play animations 0 and 1 for the miss
     * labels drawn by drawMissStreak.
     */
    static AnimSprite missSprite;
    static AnimSprite secondMissSprite;
    /**
     * Frames left in which the help and page menus (types 11 and 12) are redrawn. updateFrame
     * counts it down once per frame and holds it at 3 while interrupted; runMenuFrame skips
     * drawing those menus once it reaches zero.
     */
    static int redrawFrames;
    static Image logoImage;
    /**
     * Milliseconds the splash has been shown; updateSplash switches to state 1 after 3500.
     */
    static int splashTimer;
    /**
     * One animated sprite per lane, index lane - 1, placed on laneAnchorX and laneAnchorY in
     * loading step 14. Animation 5 is treated as idle by the lane drawing code.
     */
    static AnimSprite[] laneSprites;
    static AnimSprite highlightSprite;
    /**
     * Flash shown at markerLane's anchor when a bonus note charges the meter; updateLanes draws it
     * until its animation is done.
     */
    static AnimSprite markerSprite;
    /**
     * Overlay on the bonus bar; drawBonusMeter chooses its animation from bonusMeterState.
     */
    static AnimSprite meterSprite;
    /**
     * True while the two character effect sprites advance and draw. Intro step 3 sets it and
     * updateEffects clears it once both effects finish; while it is set, updateTick and
     * updateBonus hold the fever timer.
     */
    static boolean effectsPlaying;
    /**
     * Chooses which icons drawSoftkeys draws in the bottom corners. 20 draws none, and -1 asks
     * runMenuFrame or updateGame to pick a default on their next frame.
     */
    static int softkeyMode;
    /**
     * Row of menuTable on screen. Change it through setMenu, which also stores the old selection
     * and runs the per-menu setup that other code relies on.
     */
    static int currentMenu;
    /**
     * Cursor of the current menu: an item pair index for list menus, otherwise a menu-specific
     * index such as a pack row, a badge, an option or a page.
     */
    static int selectedItem;
    /**
     * Per character, the effect choice tested by resetLevel and loading step 16; 5 and 6 select
     * different animation pairs for effectSpriteA and effectSpriteB.
     */
    static final int[] actorEffects;
    // per menu: [0] parent menu, [2] menu type, from [4] pairs of (text id, target menu)
    private static final int[][] menuTable;
    static final int[] badgeLayout;
    /**
     * False until the first menu load finishes. While false, loading shows text 0, step 2 loads
     * the title image and the finished load goes to the title screen instead of the menus.
     */
    static boolean introDone;
    /**
     * Menu that runMenuStep step 12 opens after loading; -1 means menu 0, and it goes back to -1
     * once used.
     */
    static int pendingMenu;
    /**
     * The three loading-screen texts are chosen by changeState when level loading starts and set
     * to null by clearText; drawLoadingScreen uses tipText being null to tell menu loading apart.
     */
    static String tipText;
    static String promptText;
    static String detailText;
    /**
     * Offset 0 to 3 that shakes the loading prompt; it is incremented and masked with 3 each
     * frame.
     */
    static int textTick;
    /**
     * Percent of the loading bar, 0 to 100. Each runMenuStep adds 6 and each runLevelStep adds 3,
     * a few level steps add 5 more, and the last step of either forces 100.
     */
    static int loadProgress;
    /**
     * Line shown while loading: text 0 before the first menu load, otherwise text 2 when nothing
     * else was set.
     */
    static String message;
    /**
     * First wrapped line shown in the dialog box; tickTextAdvance moves it forward by 10 lines per
     * page.
     */
    static int dialogFirstLine;
    /**
     * Milliseconds since the dialog text or page changed; both paging and the blinking "..."
     * prompt wait until it passes 500.
     */
    static int dialogTimer;
    /**
     * Text id of the dialog box, or -1 for none. With -1, updateDialog does nothing and updateMenu
     * lets the confirm key act directly.
     */
    static int dialogTextId;
    static int dialogLineCount;
    /**
     * Height of the sliding dialog box. 2 is collapsed and h/4 - h/16 + 20 is full, which is the
     * only height at which text is drawn in it.
     */
    static int dialogHeight;
    /**
     * One image per character, loaded in menu steps 8 to 10; indexed by storyCharacter in story
     * play and by freePlayCharacter in free play.
     */
    static BitmapFont[] actorSprites;
    /**
     * First list item drawn; moveSelection scrolls it, and drawImageMenu reuses it as a slide
     * offset.
     */
    static int topItem;
    /**
     * Milliseconds since a selection changed, or -1 when idle. Reaching 1000 sets it to -1, and
     * drawImageMenu draws the description only at -1.
     */
    static int textTimer;
    /**
     * 0 to 4 from the percentage of notes hit, set by setMenu when the result menu opens and shown
     * as text 252 + resultRank.
     */
    static int resultRank;
    /**
     * Milliseconds until runMenuFrame restarts music after sound was switched on; -1 means nothing
     * is pending.
     */
    static int actionDelay;
    /**
     * Toggles between 0 and 1 for blinking items, every 500 ms in menus and play and every 250 ms
     * while the level select shows a new result.
     */
    static int blinkPhase;
    static int blinkTimer;
    /**
     * Last selectedItem of each menu row, written by setMenu when a menu is left. Entry 2 starts
     * at -1, meaning no saved pack row.
     */
    static int[] savedSelections;
    /**
     * Horizontal offset of menu labels; setMenu sets -240 and runMenuFrame adds 40 per frame until
     * it reaches 0.
     */
    static int menuSlideX;
    static int targetScore;
    static int displayScore;
    /**
     * levelInfo record chosen in free play, 2 * freePlaySong + freePlayDifficulty;
     * activateSelection copies it into currentLevel when the stage is picked.
     */
    static int freePlayLevel;
    /**
     * Offset and step of the sliding extra-content label in drawList; the offset bounces between
     * -70 and 70.
     */
    static int marqueeX;
    static int marqueeStep;
    /**
     * Set when a choice is made. While it is set the chosen label blinks and confirmTimer counts
     * frames until the action runs once the timer passes 13.
     */
    static boolean confirming;
    static int confirmTimer;
    /**
     * Story chapter reached, saved at CHAPTER_OFFSET. Chapter c shows text ids from
     * chapterFirstPages[c - 1] up to, but not including, chapterFirstPages[c].
     */
    static byte storyChapter;
    /**
     * Twelve ascending text ids; entry c is both where chapter c ends and where chapter c + 1
     * begins.
     */
    static final int[] chapterFirstPages;
    /**
     * Text id of the story page on screen.
     */
    static int storyPage;
    /**
     * First wrapped line of the story page shown; four lines are visible at a time.
     */
    static int storyFirstLine;
    /**
     * Wrap result of the current story page; element 0 is read as its line count.
     */
    static short[] storyLines;
    /**
     * Per story level, best score and best percent of notes hit. A percent of 0 means never
     * cleared, which unlocking, completion, badges and the saved current level all test.
     */
    static int[] stageBestScores;
    static int[] stageBestRanks;
    /**
     * Per free-play level, indexed 2 * song + difficulty, the same best score and percent.
     */
    static int[] bestScores;
    static int[] bestRanks;
    /**
     * Highest unlocked pack. It is derived from maxSelectable / 2 and raised by one when the last
     * pack's levels are all cleared.
     */
    static int reachedPack;
    static boolean soundEnabled;
    /**
     * When set, updateCombo ignores misses, so neither the combo nor the meter changes on a miss.
     */
    static boolean ignoreMisses;
    /**
     * Consumed on the next play tick, which lifts the meter into the next band.
     */
    static boolean meterBoostPending;
    /**
     * Makes every story level selectable and every pack reachable; resetSaveData clears it.
     */
    static boolean allLevelsOpen;
    /**
     * Digits typed so far and the modulus that keeps the last four of them before a new digit is
     * appended, so at most five digits remain for dispatchCheatCode.
     */
    static int cheatCode;
    static int cheatCodeLimit;
    /**
     * Set at the start of each frame; drawDebugStats derives the frame rate from the gap to the
     * current time.
     */
    static long lastFrameTime;
    static String footerText;
    /**
     * Pairs of first and last text ids for each item page of the help pages, read as rangeBounds[2
     * * i] and rangeBounds[2 * i + 1] with i below itemLabels.length.
     */
    static final int[] rangeBounds;
    /**
     * Heading text id of each item page; its length is the number of item pages that follow the
     * pageCount text pages.
     */
    static final int[] itemLabels;
    /**
     * Number of text pages found by layoutText; breakCount counts the entries written to
     * pageBreaks.
     */
    static int pageCount;
    /**
     * Text id at which each help page starts; page p covers ids pageBreaks[p] up to pageBreaks[p +
     * 1].
     */
    static int[] pageBreaks;
    static int breakCount;
    /**
     * Title and body of each instruction page, stored in pairs at 2p and 2p + 1.
     */
    static String[] instructionTexts;
    /**
     * Highest page index for turnHelpPage; loadInstructionPages derives it, and the pause help
     * sets 3.
     */
    static int lastPage;
    static final int[] instructionLayout;
    static int scoreLimit;
    /**
     * One bit per badge, saved in bytes 9 to 12. newAchievementBits marks badges not yet seen and
     * is cleared when the badge menu is left for menu 0.
     */
    static int achievementBits;
    static int newAchievementBits;
    /**
     * Five badge images from entries 7 to 11, shared by the ten badges with different palettes.
     */
    static BitmapFont[] badgeImages;
    /**
     * 0 no question, 1 a notice waiting for confirm, 2 a yes/no question, 3 answered yes, 4
     * answered no, 5 notice dismissed. Values 1 and 2 replace normal menu input.
     */
    static int questionState;
    /**
     * 1 when the yes answer is chosen. setQuestion resets it to 0, as does any pointer press or
     * release.
     */
    static int yesSelected;
    /**
     * Softkey mode in force before a question, restored when the question is answered.
     */
    static int savedSoftkeyMode;
    /**
     * Difficulty chosen in menu 8. It picks the second value of each free-play pair and is used
     * directly as configIndex in free play.
     */
    static int freePlayDifficulty;
    /**
     * Song chosen in the song list, 0 to 6; it indexes trackNameIds, trackPaths and cachedAssets.
     */
    static int freePlaySong;
    /**
     * Character used in free play, taken from menu 1's saved choice when the song list is entered
     * from it.
     */
    static int freePlayCharacter;
    /**
     * Item chosen in menu 9; also used as the stage id that selects the background art.
     */
    static int freePlayStage;
    /**
     * Highest song index the song list lets the cursor reach.
     */
    static int lastOpenSong;
    /**
     * Page of the song list, 0 to 3, with two songs per page.
     */
    static int groupIndex;
    /**
     * When nonzero, updateGame only draws the frame rate instead of running play.
     */
    static int fpsMode;
    static int starCount;
    /**
     * Which levelConfig entry is read from data, and which score thresholds checkAchievements
     * uses.
     */
    static int configIndex;
    /**
     * Character chosen for story play, or -1 before a choice; expandText also uses text 18 +
     * storyCharacter for NAME.
     */
    static int storyCharacter;
    /**
     * Both fonts are loaded once from pack /1 by loadFonts; textFont draws nearly all text and
     * smallFont the score and combo digits.
     */
    static BitmapFont textFont;
    static BitmapFont smallFont;
    static AnimSprite effectSpriteA;
    static AnimSprite effectSpriteB;
    /**
     * volumeLevel at the end of a song, restored by finishStage after the result wait sets it to
     * 0.
     */
    static int savedVolume;
    /**
     * Points of the current level; the scoring helpers, the even-combo bonus and hold bonuses add
     * to it.
     */
    static int levelScore;
    /**
     * Set once the lead-in is over and the track has been started; resetLevel clears it.
     */
    static boolean songStarted;
    /**
     * Set when finishing a level unlocked a badge; the result menu then goes to menu 6.
     */
    static boolean newAchievement;
    /**
     * Three-value chart records, held only while loadLevelMap runs.
     */
    static int[] chartRecords;
    /**
     * 1 intro and countdown, 2 playing, 3 paused, 4 and 5 result sequence.
     */
    static int playPhase;
    /**
     * Phase that was running when pauseGame was called; resumeGame returns to it.
     */
    static int resumePhase;
    /**
     * Milliseconds, value and direction of the intro pulse that updateIntro steps every 100 ms.
     */
    static int introPulseTimer;
    static int introPulse;
    static int introPulseStep;
    static boolean showDebugStats;
    static boolean levelCleared;
    /**
     * Sprites of the fever strip built by buildFeverStrip; feverStripCount is their number.
     */
    static AnimSprite[] feverStripSprites;
    static int feverStripCount;
    /**
     * Which of the two background images drawPlayScreen and the HUD use.
     */
    static int backgroundIndex;
    /**
     * Forces drawPlayScreen to redraw the whole background and reset the cached HUD values,
     * instead of only the clipped play areas.
     */
    static boolean fullRedraw;
    /**
     * resultStep is the stage of updateResultSequence, 1 to 6, and resultTimer the milliseconds
     * spent in its timed stages.
     */
    static int resultStep;
    static int resultTimer;
    /**
     * Stage of updateIntro; resetLevel sets 2, then the intro runs 2, 3 and 4 until updateTick
     * moves play to phase 2.
     */
    static int introStep;
    static int scrollTargetY;
    static int scrollStep;
    /**
     * When true, markPlayedBefore saves. resetLevel sets it from keepSelection, so a restart from
     * the pause menu does not save.
     */
    static boolean saveOnStart;
    /**
     * Two screen-sized images built in loading step 4 and painted with the stage art and HUD
     * panels; play alternates between them.
     */
    static final Image[] backgrounds;
    /**
     * Output of setLanePoint and its helpers: a screen position and a size class 0 to 2 that
     * selects frames.
     */
    static int pointX;
    static int pointY;
    static int laneWidth;
    static int pointScale;
    /**
     * Step at which each path key point starts; segmentsPerStep converts a step to a segment
     * index.
     */
    static int[] curveSteps;
    static int segmentsPerStep;
    /**
     * Thirteen key points of the lane path, from y 90 at the first key to y 166 at the last.
     */
    static final int[] curveX;
    static final int[] curveY;
    static int curveIndex;
    /**
     * Screen point of step 19 for each lane, computed once by initPath; lane sprites, anchors and
     * hit markers are drawn there.
     */
    static int[] laneAnchorY;
    static int[] laneAnchorX;
    /**
     * Milliseconds since songStart; negative during the 2500 ms lead-in.
     */
    static long songPosition;
    /**
     * clockMillis at which songPosition is zero; -1 asks updateSongPosition to start a new
     * lead-in.
     */
    static long songStart;
    /**
     * songPosition at which the meter ran out, or -1 when the level was not failed; much of the
     * result code branches on it.
     */
    static long failTime;
    /**
     * timeUp makes each hit advance tileIndex; bonusToggled is true on the tick that feverActive
     * changes.
     */
    static boolean timeUp;
    static boolean bonusToggled;
    /**
     * Counters for the result panel: notesHit counts every hit, split into onTimeHits, lateHits
     * and earlyHits; missCount counts late misses; noteCount is the number of chart notes.
     */
    static int notesHit;
    static int onTimeHits;
    static int lateHits;
    static int earlyHits;
    static int missCount;
    static int noteCount;
    /**
     * Misses since the last hit; it scales the meter loss of each further miss.
     */
    static int missStreak;
    /**
     * Longest combo reached in the level.
     */
    static int bestCombo;
    static int currentCombo;
    /**
     * 1 to 3 from the meter percent against levelConfig[14] and [15]; it scales the even-combo
     * bonus.
     */
    static int meterLevel;
    /**
     * min(currentCombo / 8 + 1, 5), recomputed each frame by drawMessages and used by the scoring
     * helpers.
     */
    static int comboMultiplier;
    /**
     * 2 during a fever and 1 otherwise; it multiplies every score gain.
     */
    static int feverFactor;
    /**
     * Meter value on the GameCanvas.fullScale scale, capped at fullScale; falling below zero fails
     * the level.
     */
    static int satisfactionMeter;
    static int valueX;
    /**
     * Meter parameters derived from levelConfig by initLevelStats and read by
     * updateSatisfactionMeter and addBonusCharge.
     */
    static int feverGainScale;
    static int gainRange;
    static int lossRange;
    static int feverLossAdjust;
    static int lossStreakStep;
    static int bonusStreak;
    static int chargePerHit;
    /**
     * feverActive is set by startBonus and cleared when feverTimeLeft runs out; feverWasActive is
     * its value on the previous tick.
     */
    static boolean feverActive;
    static boolean feverWasActive;
    /**
     * Charge toward a fever, capped at fullScale; during a fever it instead mirrors the time left.
     */
    static int bonusMeter;
    /**
     * Milliseconds left in a fever, starting at 10000.
     */
    static int feverTimeLeft;
    /**
     * Per lane, rows 1 to 3 (row 0 is null), one byte per 100 ms column: 1 a note, 2 a hold trail
     * cell, low nibble 6 a bonus note, 0 empty.
     */
    static byte[][] levelData;
    /**
     * Number of columns in each levelData row.
     */
    static int mapLength;
    /**
     * High nibble of the last bonus note found: 1 the first note of a run, 0 a later one, 2 the
     * last.
     */
    static int bonusRunPosition;
    /**
     * Lane (1 to 3) where markerSprite is drawn.
     */
    static int markerLane;
    static short[] laneBuffer;
    static int tileIndex;
    /**
     * Tuning read from data entry configIndex; indices 2 to 15 feed the meter and fever values.
     */
    static int[] levelConfig;
    static int pieceCount;
    static int tickCount;
    /**
     * Per lane 1 to 3: laneKeyState holds this frame's key state, pieceTimer and pieceActive are
     * reset per level.
     */
    static int[] laneKeyState;
    /**
     * Per lane, what updateLanes found this frame: 1 early, 2 on time, 3 late, 0 nothing near, -1
     * inside a hold trail.
     */
    static int[] hitTiming;
    /**
     * Per lane, 1 while a note just hit may be held, 2 after a miss or release, 0 idle.
     */
    static int[] holdState;
    /**
     * Per lane, 5 while a hold is kept and 6 after a release inside the trail; it picks the
     * trail's palette.
     */
    static int[] trailState;
    static int[] pieceTimer;
    static boolean[] pieceActive;
    /**
     * Per lane, a ring of the last five hit columns, with lastHitSlot pointing at the newest; -1
     * marks an empty slot.
     */
    static int[][] hitColumns;
    static int[] lastHitSlot;
    /**
     * Misses and stray presses since the last hit; drawMissStreak uses their sum.
     */
    static int missesSinceHit;
    static int strayPressesSinceHit;
    /**
     * Column of levelData under the hit line.
     */
    static int viewColumn;
    static int dragY;
    /**
     * Milliseconds of the red border flash after several misses.
     */
    static int missFlashTimer;
    /**
     * -1, 0 or 1 for no, one or several misses; a change restarts the label animations.
     */
    static int missLabelBand;
    /**
     * Pause-menu row, 0 to 6, wrapping at both ends.
     */
    static int selectedRow;
    /**
     * Countdown, text id and remaining time of the rising popup and the combo message.
     */
    static int popupTimer;
    static int messageTimeLeft;
    static int popupTextId;
    /**
     * Text id of the current combo message, or -1 for none.
     */
    static int comboTextId;
    /**
     * Frames left to show text 31 after the bonus meter fills; -1 while it is not full.
     */
    static int readyPromptTimer;
    /**
     * Eased bar lengths that the HUD draws, moving toward the meter values each frame.
     */
    static int satisfactionBar;
    static int bonusBar;
    /**
     * 0 idle, 1 a charge flash is playing, 2 the meter is full and its loop plays.
     */
    static int bonusMeterState;
    static StringBuffer statsBuffer;
    static int helpPage;
    /**
     * Values last drawn in the HUD, or -1 to force a redraw; drawPlayScreen resets them on a full
     * redraw.
     */
    static int drawnSatisfactionBar;
    static int drawnScore;
    static int drawnBonusBar;
    static int drawnMultiplier;
    static int drawnLitPips;
    /**
     * Pause-menu submode: 0 the list, 1 help, 2 to 5 a yes/no question whose yes returns to the
     * main menu, returns to level or song select, exits or restarts.
     */
    static int actionMode;
    /**
     * Frames the fever warning text still shows.
     */
    static int warningTimer;
    /**
     * Text shown over the play screen after the song: 30 when time ran out, 21 when the meter
     * failed, -1 none.
     */
    static int endMessageId;
    static final int STAGE_SCORES_OFFSET;
    static final int LEVEL_PERCENTS_OFFSET;
    static final int CHAPTER_OFFSET;
    static final int LEVEL_SCORES_OFFSET;
    /**
     * True once a valid record was read or written; it gates the erase option and the completion
     * label.
     */
    static boolean hasSavedProgress;
    /**
     * Percent of story levels cleared, from updateCompletion.
     */
    static int completionPercent;
    /**
     * Sum of level scores from successful runs, saved in bytes 5 to 8.
     */
    static int overallScore;
    /**
     * Saved flag in byte 2; markPlayedBefore and finishStage set it to 1.
     */
    static int playedBefore;
    /**
     * Saved flag for the NEW! badge on the extra-content item; launching that content clears it.
     */
    static boolean newContentAvailable;
    static AnimSprite arrowUpSprite;
    static AnimSprite arrowDownSprite;
    static AnimSprite arrowLeftSprite;
    static AnimSprite arrowRightSprite;
    /**
     * Story level just cleared, whose stars animate on the level select.
     */
    static int clearedLevel;
    /**
     * Highest selectable story level, 0 to 19, from computeMaxSelectable.
     */
    static int maxSelectable;
    /**
     * Star sprites for the highlighted row and for other rows.
     */
    static AnimSprite selectedStarSprite;
    static AnimSprite starSprite;
    /**
     * Shared offset and direction for long names that slide; every long name drawn in a frame
     * moves it.
     */
    static int slideOffset;
    static int slideStep;
    /**
     * 1 browsing, 2 showing a new result, 3 waiting on the unlock notice, 4 and 5 waiting for
     * blinkLimit blinks.
     */
    static int levelSelectState;
    /**
     * Percent drawn as stars for the just-cleared level.
     */
    static int shownPercent;
    /**
     * Blinks counted while a level is about to start, and how many to wait for.
     */
    static int blinkCount;
    static int blinkLimit;
    /**
     * Milliseconds before the selected track's preview plays; the message strip shows while it is
     * between 0 and 1500.
     */
    static int previewDelay;
    /**
     * Track being previewed, so the same track is not restarted; -1 means none.
     */
    static int previewTrack;
    /**
     * Forty particles, one int each, laid out as described at reseedParticles.
     */
    static int[] particleData;
    /**
     * particleTimer counts draws until the next reseed; particleLife counts the reseeds left.
     */
    static int particleTimer;
    static int particleLife;
    /**
     * Set when the last uncleared story level is cleared; the result then leads to the final
     * chapter and the ending.
     */
    static boolean gameFinished;
    /**
     * 0 while the ending's particles run, 1 once input is allowed.
     */
    static int endingPhase;
    static int particleFrames;
    /**
     * Title image and menu background images; both are set to null when released.
     */
    static BitmapFont titleBackground;
    static int titleFrames;
    static BitmapFont menuBackground;
    /**
     * Loading step within states 5 and 7, starting at 0.
     */
    static int stateStep;
    /**
     * Stage whose art is in the backgrounds; lastStageId lets loading skip redrawing the same
     * stage.
     */
    static int stageId;
    static int lastStageId;
    /**
     * Graphics of backgrounds[0] and backgrounds[1], into which loading paints the stage art.
     */
    static Graphics bufferGraphics;
    static Graphics backBufferGraphics;
    /**
     * Sheet used for the badge cursor and the main menu's background frame.
     */
    static BitmapFont badgeCursor;
    /**
     * Number of character images to load and the next one; runMenuStep steps 8 to 10 load one
     * each.
     */
    static int actorCount;
    static int actorIndex;
    /**
     * Per lane, frame counter for the bonus note mark and whether it advanced this frame.
     */
    static int[] laneCounters;
    static boolean[] counterAdvanced;
    static int counterLane;
    /**
     * The single MIDI player; playMidi creates it and stopAndReleaseMidi closes it.
     */
    private static Player player;
    /**
     * Number of music slots, one per trackPaths entry.
     */
    public static int assetCount;
    /**
     * MIDI bytes of each track, read by ensureMidiLoaded from entry 0 of the track's pack; null
     * until loaded.
     */
    private static byte[][] cachedAssets;
    /**
     * Track the player was built for, or -1 when there is no player.
     */
    private static int currentMusic;
    /**
     * Loop count of the last playMidi call, reused by resumeMusic.
     */
    static int musicLoopCount;
    /**
     * Track stopped by pauseMusic, or -1 when nothing waits to resume.
     */
    static int pausedMusic;
    /**
     * Milliseconds until music resumes after an interruption; -1 or 0 when none.
     */
    static int resumeDelay;
    /**
     * Only changed through setVolume and starts at -1; the result wait ends at once when it is 0.
     */
    static int volumeLevel;
    static long promptAnswerTime;
    /**
     * True for story levels (stageTable records), false for free play (levelInfo records); most
     * lookups branch on it.
     */
    static boolean storyMode;
    /**
     * Whether music may play; playMidi and pauseMusic do nothing without it.
     */
    static boolean soundOn;
    /**
     * Saved in byte 4 and passed to Platform.openExtraContent.
     */
    static int retryCount;
    /**
     * Text pack passed to GameCanvas.loadResources; state 1 sets "/1".
     */
    static String textPackPath;
    /**
     * Choice reported by MenuOverlay; 0, 1 and 2 select texts 26, 28 and 27 for the extra-content
     * item.
     */
    static int extraContentLabel;
    /**
     * Softkey icons and arrows, the bar frames and the star sheet, loaded for the menus in step 6.
     */
    static BitmapFont iconSprite;
    static BitmapFont barSprite;
    static BitmapFont starSheet;

    /**
     * Runs once when the class loads. Values that depend on table lengths, such as levelCount and
     * the save offsets, are computed here from tables declared above, and the menu, badge and
     * layout tables are created.
     */
    static
    {
        levelCount = levelInfo.length / 3;
        cellOffsets = new int[]{0};
        laneMiddleKeys = new int[]{3, 3, 5, 4, 4};
        laneTopKeys = new int[]{7, 7, 1, 9, 9};
        laneBottomKeys = new int[]{13, 13, 2, 15, 15};
        redrawFrames = 0;
        // 20 makes drawSoftkeys draw nothing until a screen chooses a mode.
        softkeyMode = 20;
        currentMenu = 0;
        selectedItem = 0;
        actorEffects = new int[]{5, 6};
        menuTable = new int[][]
        {
            {-1, 42, 0, 1, 4, 1, 7, 8, 6, 5, 26, -1, 10, 10, 8, 12, 9, 11, 12, -1},
            {0, 4, 1, 3, 18, -1, 19, -1},
            {1, 17, 2, 2},
            {-1, 244, 3, 0},
            {0, 324, 4, 2},
            {0, 257, 5, 2},
            {-1, 321, 6, 0},
            {1, 7, 7, 3},
            {0, 7, 0, 2, 270, 1, 272, 1},
            {7, 7, 9, 3, 317, -1, 318, -1},
            {0, 10, 10, 2},
            {0, 9, 11, 2},
            {0, 8, 12, 2},
            {-1, -1, 13, 2},
            {-1, 336, 14, 2},
            {-1, 336, 15, 0}
        };
        badgeLayout = new int[]
        {
            10, 0, 0, 303, 313, 6,
            11, 0, 0, 304, 314, 7,
             7, 2, 0, 297, 307, 0,
             8, 2, 0, 300, 310, 3,
             9, 2, 2, 305, 315, 8,
             7, 3, 0, 298, 308, 1,
             8, 3, 0, 301, 311, 4,
             9, 3, 1, 306, 316, 9,
             7, 0, 0, 299, 309, 2,
             8, 0, 0, 302, 312, 5
        };
        introDone = false;
        message = null;
        actionDelay = -1;
        blinkPhase = 0;
        freePlayLevel = 0;
        marqueeX = 0;
        marqueeStep = 1;
        storyChapter = 0;
        chapterFirstPages = new int[]{337, 343, 349, 355, 359, 363, 369, 375, 380, 386, 391, 397};
        storyPage = 0;
        storyFirstLine = 0;
        lastFrameTime = 0L;
        footerText = "";
        rangeBounds = new int[]{200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215};
        itemLabels = new int[]{216, 223, 223, 218, 219, 220, 221, 222};
        pageCount = 0;
        // Room for 50 break entries; layoutText writes one at the start and one per page.
        pageBreaks = new int[50];
        breakCount = 0;
        lastPage = 0;
        instructionLayout = new int[]
        {
            29, 34, 35,
            30, 36, 36,
            31, 37, 37,
            32, 38, 38,
            32, 39, 39,
            33, 40, 40,
            33, 41, 41
        };
        achievementBits = 0;
        newAchievementBits = 0;
        questionState = 0;
        yesSelected = 0;
        groupIndex = 0;
        fpsMode = 0;
        songStarted = false;
        newAchievement = false;
        backgroundIndex = 0;
        fullRedraw = true;
        saveOnStart = true;
        backgrounds = new Image[2];
        segmentsPerStep = 0;
        curveX = new int[]{124, 122, 118, 111, 106, 101, 100, 101, 102, 104, 107, 107, 107};
        curveY = new int[]{90, 92, 95, 101, 108, 115, 123, 131, 139, 144, 150, 158, 166};
        curveIndex = 0;
        laneAnchorY = null;
        laneAnchorX = null;
        missStreak = 0;
        mapLength = 0;
        bonusRunPosition = 0;
        markerLane = 0;
        tickCount = 0;
        missFlashTimer = 0;
        missLabelBand = -1;
        statsBuffer = new StringBuffer(20);
        helpPage = 0;
        drawnSatisfactionBar = -1;
        drawnScore = -1;
        drawnBonusBar = -1;
        drawnMultiplier = -1;
        drawnLitPips = -1;
        actionMode = 0;
        warningTimer = 0;
        endMessageId = -1;
        // These bounds mark consecutive ranges: 17 leading slots, then one per stage, then four
        // per stage, then one per level, then one more. With 20 stages and 14 levels,
        // STAGE_SCORES_OFFSET is 37, LEVEL_PERCENTS_OFFSET is 117 (37 + 80), CHAPTER_OFFSET is 131
        // and LEVEL_SCORES_OFFSET is 132. Changing either table's length moves every later bound.
        STAGE_SCORES_OFFSET = 17 + stageCount;
        LEVEL_PERCENTS_OFFSET = STAGE_SCORES_OFFSET + (stageCount << 2);
        CHAPTER_OFFSET = LEVEL_PERCENTS_OFFSET + levelCount;
        LEVEL_SCORES_OFFSET = CHAPTER_OFFSET + 1;
        hasSavedProgress = false;
        completionPercent = 0;
        overallScore = 0;
        playedBefore = 0;
        newContentAvailable = true;
        slideOffset = 0;
        slideStep = 1;
        blinkCount = 0;
        blinkLimit = 4;
        previewDelay = 0;
        gameFinished = false;
        stateStep = 0;
        lastStageId = -1;
        bufferGraphics = null;
        backBufferGraphics = null;
        badgeCursor = null;
        actorCount = 0;
        actorIndex = 0;
        laneCounters = new int[]{0, 0, 0};
        counterAdvanced = new boolean[]{false, false, false};
        counterLane = 0;
        assetCount = 7;
        // One slot per track, filled on demand by ensureMidiLoaded.
        cachedAssets = new byte[assetCount][];
        // No player exists yet.
        currentMusic = -1;
        musicLoopCount = -1;
        pausedMusic = -1;
        resumeDelay = -1;
        volumeLevel = -1;
        promptAnswerTime = -1L;
        storyMode = false;
        soundOn = false;
        retryCount = 0;
        textPackPath = null;
        extraContentLabel = 0;
    }

    /**
     * Passes both arguments to GameCanvas unchanged.
     */
    GameScreen(Object first, Object second)
    {
        super(first, second);
    }

    /**
     * Loads entry resourceId of the open pack at cache offset 0; inside a level the result also
     * lands in sprites[resourceId].
     */
    private static BitmapFont loadSprite(int resourceId, boolean releaseSrc)
    {
        return loadBitmapFont(resourceId, 0, releaseSrc);
    }

    /**
     * Reads the entry from whatever pack is open at the time, so callers open and close the pack
     * around it.
     */
    private static BitmapFont loadBitmapFont(int entryId, int offset, boolean releaseSrc)
    {
        // Sprites are cached only while inLevel is set. In that case sprites must already be
        // allocated for offset + entryId. Outside a level, every call builds a new font.
        if (inLevel)
        {
            if (sprites[offset + entryId] != null)
            {
                return sprites[offset + entryId];
            }
        }

        BitmapFont newFont = new BitmapFont();
        newFont.load(GameCanvas.readEntry(entryId), 0);

        if (releaseSrc)
        {
            // With releaseSrc, every glyph gets setGlyphOffset(c, 0, -1, -1) and then finish is
            // called.
            for (int c = 0; c < newFont.glyphCount; c++)
                newFont.setGlyphOffset(c, 0, -1, -1);

            newFont.finish();
        }

        if (inLevel)
        {
            sprites[offset + entryId] = newFont;
        }

        return newFont;
    }

    private static void clearSprite(int index)
    {
        sprites[index] = null;
    }

    // Entries are records of three values: start, unused here, length
    private static int[] collectRange(int fileIndex, long start, long endTime) throws Exception
    {
        // fromIndex ends on the last record starting at or before start, and toIndex just after
        // the last record starting at or before endTime.
        int fromIndex = 0;
        int toIndex = 0;

        // deltaEncoded is true, so each record's start is stored as a difference from the previous
        // record's start.
        int[] entries = readCompressedInts(fileIndex, true);
        for (int c = 0; c < entries.length / 3; c++)
        {
            if (entries[c * 3] <= start)
            {
                fromIndex = c * 3;
            }

            // Records that start at or before endTime are clipped so that start + length does not go
            // past endTime. For example, start 100, length 50 and endTime 120 give a length of 20. The
            // clipping writes into the array that readCompressedInts returned.
            if (entries[c * 3] <= endTime)
            {
                toIndex = c * 3 + 3;

                if (endTime < entries[c * 3] + entries[c * 3 + 2])
                {
                    entries[c * 3 + 2] = (int)(endTime - entries[c * 3]);
                }
            }
        }

        // If no record starts at or before endTime both indexes stay 0 and the result is empty.
        int[] result = new int[toIndex - fromIndex];
        System.arraycopy(entries, fromIndex, result, 0, result.length);
        return result;
    }

    /**
     * Loads the splash image from the jar root and restarts its timer.
     */
    private static void loadSplashImage() throws Exception
    {
        logoImage = Image.createImage("/gameloft.png");

        splashTimer = 0;
    }

    private static void releaseSplash()
    {
        logoImage = null;
    }

    private static void updateSplash() throws Exception
    {
        // The splash still draws on the frame in which it ends.
        splashTimer += GameCanvas.frameDelta;
        if (splashTimer > 3500)
        {
            GameCanvas.gameState = 1;
        }

        drawSplash();
    }

    private static void drawSplash() throws Exception
    {
        // White background with the image centred; anchor 3 is HCENTER | VCENTER in MIDP Graphics.
        GameCanvas.setColor(0xffffff);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.drawImage(logoImage, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 3);
    }

    private static void updateSoundPrompt() throws Exception
    {
        // Keys 19 and 18 both move to screen 5 and record the current clock. They differ only in
        // soundOn. Without either key, the menu is redrawn every frame.
        if (GameCanvas.isKeyDown(19))
        {
            promptAnswerTime = GameCanvas.clockMillis;
            GameCanvas.gameState = 5;
            soundOn = false;
        }
        else if (GameCanvas.isKeyDown(18))
        {
            promptAnswerTime = GameCanvas.clockMillis;
            GameCanvas.gameState = 5;
            soundOn = true;
        }
        else
        {
            drawSoundPrompt();
        }
    }

    private static void drawSoundPrompt() throws Exception
    {
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        drawWrappedText(0, GameCanvas.getText(6), GameCanvas.screenWidth() >> 1, 20, 0x7e, GameCanvas.screenHeight(), 0, 0x11);
        drawMainText(1, GameCanvas.getText(7), GameCanvas.screenWidth() >> 1, 80, 3);
        drawMainText(0, GameCanvas.getText(8), 0, GameCanvas.screenHeight(), 0x24);
        drawMainText(0, GameCanvas.getText(9), GameCanvas.screenWidth() - 1, GameCanvas.screenHeight(), 0x28);
    }

    private static final void updateEffects()
    {
        // Once both effects are done, effectsPlaying is cleared and nothing more advances. Until then,
        // the effects advance only while effectsPlaying is set.
        if (effectSpriteA.isDone() && effectSpriteB.isDone())
        {
            effectsPlaying = false;
            return;
        }

        if (effectsPlaying)
        {
            effectSpriteA.update(GameCanvas.frameDelta);
            effectSpriteB.update(GameCanvas.frameDelta);
        }
    }

    private static final void updateEffectsUntilDone()
    {
        // Unlike updateEffects, this ignores effectsPlaying and advances each effect on its own until
        // it is done.
        if (!effectSpriteA.isDone())
        {
            effectSpriteA.update(GameCanvas.frameDelta);
        }

        if (!effectSpriteB.isDone())
        {
            effectSpriteB.update(GameCanvas.frameDelta);
        }
    }

    private static void drawCornerArt() throws Exception
    {
        if (feverActive)
        {
            // Palette 1 is used when feverActive is set, otherwise palette 0. Frames 0 and 1 are then
            // painted at both bottom corners.
            sprites[4].setPalette(1);
        }
        else
        {
            sprites[4].setPalette(0);
        }

        sprites[4].drawFrame(GameCanvas.graphics, 0, 0, GameCanvas.screenHeight(), 1);
        sprites[4].drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);

        sprites[4].drawFrame(GameCanvas.graphics, 1, 0, GameCanvas.screenHeight(), 1);
        sprites[4].drawFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
    }

    /**
     * Starts level loading from menus 2 (story level select), 3 (retry from the result) and 9
     * (stage choice); for menu 3 storyMode keeps its value.
     */
    private static void startLevelFromMenu()
    {
        switch (currentMenu)
        {
            case 2:
            case 3:
            case 9:
                if (currentMenu == 9)
                {
                    storyMode = false;
                }
                else if (currentMenu == 2)
                {
                    storyMode = true;
                }
                // The confirm blink is cleared so the loading screen and the next menu start
                // without it.
                confirming = false;
                confirmTimer = 0;
                // storyMode must be set before this call, because changeState reads it to
                // choose the detail text.
                changeState(7, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Runs only in state 6; the dialog is drawn after the menu so it lies on top.
     */
    private static void updateMenus() throws Exception
    {
        if (GameCanvas.gameState != 6)
        {
            return;
        }

        runMenuFrame();
        updateDialog();
    }

    private static void changeState(int screen, int step)
    {
        // Mode -1 lets the next screen pick its own softkeys, and clearText drops the previous
        // screen's texts.
        setSoftkeyMode(-1);
        clearText();

        GameCanvas.gameState = screen;
        stateStep = step;

        if (GameCanvas.gameState == 7 && stateStep == 0)
        {
            // This picks one of ten texts, 285..294, as long as frameRandom is not negative. In
            // Java the remainder keeps the sign of the dividend.
            tipText = GameCanvas.getText(285 + GameCanvas.frameRandom % 10);

            promptText = GameCanvas.getText(295);

            if (storyMode)
            {
                // This is a chained lookup. The currentLevel record of stageTable gives a chartTable
                // record, and that record's first value indexes trackNameIds. For example,
                // level 0 gives stageTable[0] = 14, then chartTable[56] = 0, then text 216.
                // currentLevel must stay below stageCount.
                detailText = GameCanvas.getText(trackNameIds[chartTable[stageTable[currentLevel * 5] * 4]]);
            }
            else
            {
                detailText = GameCanvas.getText(trackNameIds[freePlaySong]);
            }
        }

        // Restarts the shake offset and the loading bar.
        textTick = 0;
        loadProgress = 0;
    }

    /**
     * Also resets the canvas through GameCanvas.resetCanvas.
     */
    private static void clearText()
    {
        tipText = null;
        promptText = null;
        detailText = null;

        GameCanvas.resetCanvas();
    }

    private static void checkLevelStart()
    {
        // The level starts only after loading step 25 of state 7, and only while keyStates[5] is
        // negative.
        if (GameCanvas.gameState == 7 && stateStep >= 25 && GameCanvas.keyStates[5] < 0)
        {
            clearText();
            GameCanvas.gameState = 8;
        }
    }

    private static void drawLoadingScreen() throws Exception
    {
        GameCanvas.setColor(0x000000);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

        GameCanvas.setColor(0x0000ff);
        // The bar width is loadProgress percent of the screen width. For example, 50 on a 240-pixel
        // screen fills 120 pixels.
        GameCanvas.fillRect(0, 0x78, loadProgress * GameCanvas.screenWidth() / 100, 5);

        GameCanvas.setColor(0xffffff);
        // The outline is drawn after the fill so it frames the bar at y 120.
        GameCanvas.drawRect(0, 0x78, GameCanvas.screenWidth() - 1, 5);

        // Only level loading sets tipText, so menu loading takes the single centred message
        // branch.
        if (tipText != null)
        {
            if (GameCanvas.gameState == 7 && stateStep >= 25)
            {
                // Masked to 0 to 3 so the prompt shakes by up to 3 pixels.
                textTick = textTick + 1 & 3;
                drawMainText(0, promptText, (GameCanvas.screenWidth() >> 1) + textTick, 0x8c + textTick, 3);
            }
            else
            {
                drawMainText(0, message, GameCanvas.screenWidth() >> 1, 0x8c, 3);
            }

            drawWrappedText(0, detailText, GameCanvas.screenWidth() >> 1, 15, GameCanvas.screenWidth() - 2, GameCanvas.screenHeight(), 0, 3);
            drawWrappedText(0, tipText, GameCanvas.screenWidth() >> 1, 30, GameCanvas.screenWidth() - 2, GameCanvas.screenHeight(), 0, 0x11);
        }
        else
        {
            drawMainText(0, message, (GameCanvas.screenWidth() >> 1) + textTick, (GameCanvas.screenHeight() >> 1) + textTick, 3);
        }
    }

    private static void updateLoadingScreen() throws Exception
    {
        // Drawing comes first, so this frame still shows the texts before checkLevelStart can clear
        // them.
        drawLoadingScreen();
        setSoftkeyMode(-1);
        checkLevelStart();
    }

    /**
     * Collapses the box and removes its text.
     */
    private static void resetDialog() throws Exception
    {
        dialogHeight = 2;
        dialogTextId = -1;
    }

    private static void collapseDialog()
    {
        dialogHeight = 2;
    }

    /**
     * For type 2 menus and for id -1 the line count is 0, which lets tickTextAdvance act at once.
     */
    private static void setDialogText(int index)
    {
        dialogTextId = index;
        dialogFirstLine = 0;
        dialogTimer = 0;

        if (dialogTextId != -1 && menuTable[currentMenu][2] != 2)
        {
            // dialogLineCount is the line count that the layout returns first, for half the screen
            // width minus 4. tickTextAdvance counts it down in steps of 10.
            dialogLineCount = textFont.wrapText(expandText(dialogTextId), (GameCanvas.screenWidth() >> 1) - 4)[0];
        }
        else
        {
            dialogLineCount = 0;
        }
    }

    private static void tickTextAdvance() throws Exception
    {
        dialogTimer += GameCanvas.frameDelta;

        if (dialogTimer > 500 || dialogLineCount <= 10)
        {
            if (GameCanvas.keyStates[5] < 0 || GameCanvas.isKeyDown(18))
            {
                if (10 >= dialogLineCount - dialogFirstLine)
                {
                    confirmSelection();
                }
                else
                {
                    dialogFirstLine += 10;
                    dialogTimer = 0;
                }
            }
        }
    }

    private static void animateDialog() throws Exception
    {
        // The target is h/4 - h/16 + 20, and dialogHeight slides towards it in steps of one fifth of
        // the target, clamped at the end. With h = 320 the target is 80 and the step is 16, so
        // from 2 it goes 18, 34, 50, 66, then clamps to 80.
        if (dialogHeight < (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20)
        {
            dialogHeight += ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) / 5;

            if (dialogHeight > (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20)
            {
                dialogHeight = (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20;
            }
        }
        else if (GameCanvas.gameState == 6)
        {
            // Text advance runs only on screen 6, only when questionState is not 1 or 2, and only for
            // stages whose third meta value is not 2 unless levelSelectState is 1.
            if (questionState != 2 && questionState != 1 && (menuTable[currentMenu][2] != 2 || levelSelectState == 1))
            {
                tickTextAdvance();
            }
        }
    }

    /**
     * Does nothing while no dialog text is set.
     */
    private static void updateDialog() throws Exception
    {
        if (dialogTextId == -1)
        {
            return;
        }

        animateDialog();
        drawDialogText();
    }

    /**
     * Prepares the menus after loading: clears saved selections and the dialog, and restarts the
     * ending particles when the game was finished.
     */
    private static void resetMenus() throws Exception
    {
        resetSavedSelections();
        topItem = 0;
        textTimer = -1;
        actionDelay = -1;
        blinkPhase = 0;
        blinkTimer = 0;

        resetDialog();

        if (gameFinished)
        {
            resetEnding();
        }

        // When CheckHelper.isLoaded is false, the current row's text-26 item is hidden by setting
        // its text to -1, which changes menuTable for the rest of the run.
        if (!CheckHelper.isLoaded())
        {
            // Pairs follow the four header values of the stage entry
            int count = (menuTable[currentMenu].length - 4) / 2;

            for (int c = 0; c < count; c++)
            {
                if (!CheckHelper.isLoaded() && menuTable[currentMenu][4 + c * 2] == 26)
                {
                    menuTable[currentMenu][4 + c * 2] = -1;
                }
            }
        }
    }

    private static void resetSavedSelections()
    {
        if (savedSelections == null)
        {
            savedSelections = new int[16];
        }
        else
        {
            for (int c = 0; c < savedSelections.length; c++)
            {
                savedSelections[c] = 0;
            }
        }

        // -1 in slot 2 means no pack row was saved, so entering menu 2 from menu 1 uses the
        // computed default row.
        savedSelections[2] = -1;
    }

    /**
     * Switches to newMenu: stores the old selection, resets scrolling and slide offsets, then
     * applies the per-menu setup in the switch. Cases that break fall to a final
     * setDialogText(-1); cases that return set up their own dialog.
     */
    private static void setMenu(int newMenu) {
        int previousMenu = currentMenu;
        currentMenu = newMenu;
        // The selection is stored under the menu being left, which savedSelections[currentMenu]
        // reads when that menu is entered again.
        savedSelections[previousMenu] = selectedItem;
        if (currentMenu == 7 && previousMenu != 1) {
            // This is the inverse of freePlaySong = selectedItem + 2 * groupIndex. For example,
            // freePlaySong 5 with groupIndex 2 gives selectedItem 1.
            selectedItem = freePlaySong - 2 * groupIndex;
        } else if (currentMenu != 9) {
            selectedItem = 0;
        }
        topItem = 0;
        // Start values that runMenuFrame slides toward 0.
        menuSlideX = -240;
        targetScore = -50;
        displayScore = 50;
        GameCanvas.resetKeys();
        collapseDialog();
        // Sub-menus (parent not -1) use softkey mode 2, and a current pack or level of -1 becomes
        // 0 so the tables can be indexed.
        if (menuTable[currentMenu][0] != -1) {
            setSoftkeyMode(2);
            if (currentPack == -1) {
                currentPack = 0;
                currentLevel = 0;
            }
            if (currentLevel == -1) {
                currentLevel = 0;
            }
        } else if (GameCanvas.gameState == 6) {
            setSoftkeyMode(0);
        }
        switch (currentMenu) {
            case 0:
                // Without extra content the text-26 item is hidden for the rest of the run.
                if (!Platform.hasExtraContent()) {
                    int itemCount = (menuTable[currentMenu].length - 4) / 2;
                    for (int item = 0; item < itemCount; item++) {
                        if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                            menuTable[currentMenu][4 + item * 2 + 0] = -1;
                        }
                    }
                }
                if (previousMenu == 5) {
                    newAchievementBits = 0;
                }
                // Returning to the main menu forgets the story character.
                storyCharacter = -1;
                break;
            case 1:
                selectedItem = 0;
                if (textTimer == -1) {
                    textTimer = 0;
                }
                setDialogText(-1);
                return;
            case 2:
                {
                    stopMidi();
                    previewDelay = 1500;
                    previewTrack = -1;
                    // With no pack reached and levels locked the cursor starts on the first row.
                    if (reachedPack == 0 && !allLevelsOpen) {
                        selectedItem = 0;
                    }
                    computeMaxSelectable();
                    // For example, maxSelectable 5 gives oddLevel 1 and world group 2. If level 4
                    // has no progress yet, the cursor goes to level 4 at selection 0; otherwise it
                    // goes to level 5 at selection 1.
                    int oddLevel = maxSelectable % 2;
                    reachedPack = maxSelectable >> 1;
                    // Returning from menu 1 with a saved row restores it; otherwise the cursor
                    // goes to the newest unlocked level as in the example above.
                    if (previousMenu == 1 && savedSelections[2] != -1) {
                        selectedItem = savedSelections[currentMenu];
                    } else if (oddLevel == 1 && stageBestRanks[maxSelectable - 1] == 0) {
                        selectedItem = 0;
                        currentLevel = maxSelectable - 1;
                        currentPack = maxSelectable / 2;
                    } else {
                        selectedItem = oddLevel;
                        currentLevel = maxSelectable;
                        currentPack = maxSelectable / 2;
                    }
                    // State 1 is browsing. textTimer 1000 ends the wait in updateTransition on the
                    // next frame, and dialog text 0 is shown.
                    levelSelectState = 1;
                    textTimer = 1000;
                    setSoftkeyMode(2);
                    setDialogText(0);
                    return;
                }
            case 3:
                // failTime -1 means the run was not failed. A failed run drops its bonus, so
                // overallScore only grows on success.
                if (failTime != -1L) {
                    levelScore = 0;
                } else {
                    // Integer percent, truncated. For example, 45 of 50 gives 90 and rank 4, while
                    // 44 of 50 gives 88 and rank 3. noteCount must not be zero.
                    int percent = notesHit * 100 / noteCount;
                    overallScore += levelScore;
                    if (percent >= 90) {
                        resultRank = 4;
                    } else if (percent >= 80) {
                        resultRank = 3;
                    } else if (percent >= 50) {
                        resultRank = 2;
                    } else if (percent >= 30) {
                        resultRank = 1;
                    } else {
                        resultRank = 0;
                    }
                }
                setDialogText(-1);
                return;
            case 5:
                // Mode 3 draws the right-hand icon only.
                setSoftkeyMode(3);
                break;
            case 6:
                newAchievement = false;
                return;
            case 7:
                // Stops the menu music and waits 1500 ms before previewing; previewTrack -1 makes
                // the first preview always play.
                stopMidi();
                previewDelay = 1500;
                previewTrack = -1;
                // Sets lastOpenSong so the song list knows how far the cursor may go.
                computeLastTrack();
                // The free-play character is taken when the song list is entered from menu 1 and
                // kept when it is entered back from a level.
                if (previousMenu == 1) {
                    freePlayCharacter = savedSelections[1];
                }
                selectedItem = savedSelections[currentMenu];
                textTimer = 0;
                setDialogText(0);
                return;
            case 8:
                // Entering the difficulty menu switches to free play and restores its last choice.
                storyMode = false;
                selectedItem = savedSelections[currentMenu];
                break;
            case 9:
                {
                    // Each scene group holds two variants. For example, selectedItem 1, groupIndex 2
                    // and freePlayDifficulty 1 give group 5 and freePlayLevel 11, which later becomes
                    // currentLevel.
                    freePlaySong = selectedItem + 2 * groupIndex;
                    freePlayLevel = 2 * freePlaySong + freePlayDifficulty;
                    selectedItem = savedSelections[currentMenu];
                    break;
                }
            case 10:
                setDialogText(-1);
                return;
            case 11:
                // The instruction pages are built on entry, and redrawFrames 3 lets the static
                // page draw for the next frames.
                loadInstructionPages();
                setSoftkeyMode(3);
                redrawFrames = 3;
                break;
            case 12:
                // Help pages are laid out on entry and redrawn for three frames.
                layoutText();
                redrawFrames = 3;
                return;
            case 13:
                // storyChapter must be at least 1. chapterFirstPages[c - 1] is the first text id of
                // chapter c.
                storyPage = chapterFirstPages[storyChapter - 1];
                // Mode 7 draws the left-hand icon frame 5.
                setSoftkeyMode(7);
                return;
            case 14:
                setDialogText(-1);
                // The ending hides the softkeys until it allows input.
                setSoftkeyMode(20);
                return;
            case 15:
                break;
            default:
                return;
        }
        setDialogText(-1);
    }

    private static void updateTransition() throws Exception {
        // Counts textTimer on menus 2, 7 and 9 and stops it at 1000; on menu 7 the song under the
        // cursor is committed when it stops.
        if ((currentMenu == 2 || currentMenu == 7 || currentMenu == 9) && textTimer > -1) {
            textTimer += GameCanvas.frameDelta;
            if (textTimer >= 1000) {
                textTimer = -1;
                if (currentMenu == 7) {
                    freePlaySong = selectedItem + 2 * groupIndex;
                }
            }
        }
    }

    /**
     * Saves before state -1, in which updateFrame only stops the music.
     */
    private static void exitGame() throws Exception {
        GameCanvas.resetKeys();
        saveData();
        GameCanvas.gameState = -1;
    }

    /**
     * Saves and frees menu resources, marks the new content as seen, then hands control to
     * Platform and state 13, where updateExtraContent forwards keys to MenuOverlay.
     */
    private static void launchExtraContent() throws Exception {
        setSoftkeyMode(20);
        saveData();
        stopAllMusic();
        releaseMenuSprites();
        newContentAvailable = false;
        GameCanvas.resetKeys();
        GameCanvas.resetCanvas();
        Platform.openExtraContent(GameCanvas.getText(2), retryCount);
        GameCanvas.gameState = 13;
    }

    /**
     * Runs the action of the selected item for the current menu. Cases that break instead of
     * returning fall through to launchExtraContent at the end, which case 0 does for the text-26
     * item and case 15 always does.
     */
    private static void activateSelection() throws Exception {
        switch (currentMenu) {
            case 0:
                // Text 12 opens the yes/no quit question; runMenuFrame exits the game when it is
                // answered yes.
                if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == 12) {
                    if (questionState != 2 && questionState != 1) {
                        setQuestion(2);
                        return;
                    }
                    return;
                }
                if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == 26) {
                    break;
                }
                // Other items only start the confirm blink; drawList opens the item's target menu
                // after 14 frames.
                confirming = true;
                return;
            case 1:
                // From the character menu, story play opens the next chapter when the reached pack
                // equals storyChapter and chapters remain, otherwise the level select; free play
                // opens the song list.
                resetCanvasState();
                if (storyMode) {
                    computeMaxSelectable();
                    reachedPack = maxSelectable / 2;
                    if (reachedPack == storyChapter && storyChapter < 10) {
                        storyChapter++;
                        setMenu(13);
                        return;
                    }
                    setMenu(2);
                    return;
                }
                setMenu(7);
                return;
            case 2:
                confirming = true;
                // The first confirm starts the blink; with blinkLimit 4 and a toggle every 500 ms,
                // updateLevelMenu starts the level after about two seconds.
                if (levelSelectState != 5) {
                    blinkCount = 0;
                    setSoftkeyMode(-2);
                    levelSelectState = 5;
                    return;
                }
                return;
            case 3:
            case 6:
                // A failed result offers retry (item 0) or the main menu.
                if (failTime != -1L) {
                    if (selectedItem == 0) {
                        startLevelFromMenu();
                        return;
                    }
                    setMenu(0);
                    return;
                }
                // A new badge is shown before returning to level or song selection.
                if (newAchievement) {
                    setMenu(6);
                    return;
                }
                if (storyMode) {
                    // Finishing the game plays chapter 11, which ends in the ending menu.
                    if (gameFinished) {
                        storyChapter = 11;
                        setMenu(13);
                        return;
                    }
                    if (failTime == -1L) {
                        clearedLevel = currentLevel;
                        shownPercent = 0;
                        levelSelectState = 2;
                    } else {
                        levelSelectState = 1;
                    }
                    computeMaxSelectable();
                    reachedPack = maxSelectable / 2;
                    if (reachedPack == storyChapter && storyChapter < 10) {
                        storyChapter++;
                        setMenu(13);
                    } else {
                        setMenu(2);
                    }
                } else {
                    setMenu(7);
                }
                GameCanvas.resetKeys();
                return;
            case 5:
                // The badge menu follows its item's target menu directly.
                setMenu(menuTable[currentMenu][4 + selectedItem * 2 + 1]);
                return;
            case 7:
                // The first confirm blinks; after confirmTimer passes 13, updateMenu calls back
                // here with confirming set and the stage menu opens.
                if (confirming) {
                    confirming = false;
                    setMenu(9);
                    return;
                }
                confirming = true;
                setSoftkeyMode(20);
                return;
            case 8:
                // The chosen difficulty is kept before moving to the item's target menu.
                freePlayDifficulty = selectedItem;
                setMenu(menuTable[currentMenu][4 + selectedItem * 2 + 1]);
                return;
            case 9:
                // The chosen stage sets the background, and the free-play level becomes
                // currentLevel before loading.
                freePlayStage = selectedItem;
                currentLevel = freePlayLevel;
                startLevelFromMenu();
                return;
            case 10:
                confirmOption();
                return;
            case 13:
                // scroll the story text; move to the next page once it has scrolled out
                storyFirstLine += 4;
                if (storyFirstLine >= storyLines[0]) {
                    storyFirstLine = 0;
                    storyPage++;
                    // chapterFirstPages[storyChapter] is where the next chapter begins, so a
                    // chapter's pages run up to just before it. Chapter 11 therefore needs the
                    // array to have at least 12 entries.
                    if (storyPage >= chapterFirstPages[storyChapter]) {
                        if (gameFinished) {
                            setMenu(14);
                            return;
                        }
                        setMenu(2);
                        return;
                    }
                }
                return;
            case 14:
                // Leaving the ending stops its particles and clears gameFinished, then shows the
                // extra-content page if there is one.
                GameCanvas.resetKeys();
                stopEnding();
                if (Platform.hasExtraContent()) {
                    setMenu(15);
                    return;
                }
                setMenu(0);
                return;
            case 15:
                break;
            default:
                return;
        }
        launchExtraContent();
    }

    /**
     * Moves the list cursor one item down or up with keys 2 and 1 (vertical) or 4 and 3, stepping
     * over a hidden item, and scrolls topItem so the cursor stays visible. Type 0 lists stop at
     * the ends and other types wrap. Returns whether a key moved it.
     */
    private static boolean moveSelection(boolean vertical) throws Exception {
        boolean moved = false;
        // visibleIndex may reach maxVisible, so a type 0 list keeps five rows in view, matching
        // the five rows drawList draws.
        int maxVisible = 8;
        if (menuTable[currentMenu][2] == 0) {
            maxVisible = 4;
        }
        if (vertical && GameCanvas.isKeyPressed(2) || !vertical && GameCanvas.isKeyPressed(4)) {
            moved = true;
            selectedItem++;
            // A hidden item directly after the cursor is stepped over.
            if (selectedItem < menuTable[currentMenu].length - 4 >> 1 && menuTable[currentMenu][4 + selectedItem * 2 + 0] == -1) {
                selectedItem++;
            }
            if (selectedItem >= menuTable[currentMenu].length - 4 >> 1) {
                if (menuTable[currentMenu][2] == 0) {
                    selectedItem = (menuTable[currentMenu].length - 4 >> 1) - 1;
                } else {
                    selectedItem = 0;
                }
            }
            // visibleIndex is zero-based and counts only shown items from topItem, so scrolling
            // starts once the selection lies more than maxVisible shown rows below the top.
            int visibleIndex = -1;
            for (int item = topItem; item <= selectedItem; item++) {
                if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            // Each scroll step also steps over a hidden item at the new top, then the visible
            // count is recomputed.
            while (visibleIndex > maxVisible) {
                topItem++;
                if (menuTable[currentMenu][4 + topItem * 2 + 0] == -1) {
                    topItem++;
                }
                visibleIndex = -1;
                for (int item = topItem; item <= selectedItem; item++) {
                    if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                        visibleIndex++;
                    }
                }
            }
        } else if (vertical && GameCanvas.isKeyPressed(1) || !vertical && GameCanvas.isKeyPressed(3)) {
            moved = true;
            selectedItem--;
            if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == -1) {
                selectedItem--;
            }
            if (selectedItem < 0) {
                if (menuTable[currentMenu][2] == 0) {
                    selectedItem = 0;
                } else {
                    selectedItem = (menuTable[currentMenu].length - 4 >> 1) - 1;
                }
            }
            // Moving up scrolls topItem back until the cursor is at or below it.
            while (selectedItem < topItem) {
                topItem--;
            }
        }
        return moved;
    }

    /**
     * Left and right step through every item with wraparound, hidden ones included, and restart
     * textTimer so the new description waits again.
     */
    private static boolean cycleSelection() throws Exception {
        boolean moved = false;
        if (GameCanvas.isKeyPressed(4)) {
            moved = true;
            selectedItem++;
            if (selectedItem >= menuTable[currentMenu].length - 4 >> 1) {
                selectedItem = 0;
            }
            textTimer = 0;
        }
        if (GameCanvas.isKeyPressed(3)) {
            moved = true;
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = (menuTable[currentMenu].length - 4 >> 1) - 1;
            }
            textTimer = 0;
        }
        return moved;
    }

    /**
     * Handles one frame of input by menu type, then the shared confirm (key 18 or a negative
     * keyStates[5]) and back (key 19) keys.
     */
    private static void updateMenu() throws Exception {
        switch (menuTable[currentMenu][2]) {
            case 0:
                {
                    // While the confirm blink runs, type 0 lists take no cursor input; drawList
                    // finishes the action.
                    if (confirming) {
                        break;
                    }
                    moveSelection(true);
                    if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == -1) {
                        // If the cursor lands on a hidden item the type 0 input runs again in the
                        // same frame.
                        updateMenu();
                    }
                    break;
                }
            case 1:
                {
                    cycleSelection();
                    break;
                }
            case 2:
                updateLevelMenu();
                // While the level is about to start, the shared keys are not handled.
                if (levelSelectState == 5) {
                    return;
                }
                break;
            case 3:
                toggleRetryChoice();
                break;
            case 5:
                moveBadgeCursor();
                break;
            case 7:
                if (confirming) {
                    // The song list waits 14 frames of blinking, then activateSelection runs with
                    // confirming still set.
                    if (confirmTimer++ > 13) {
                        activateSelection();
                        confirmTimer = 0;
                    }
                    return;
                }
                updateSongList();
                break;
            case 9:
                {
                    moveSelection(true);
                    break;
                }
            case 10:
                moveOptionsCursor();
                break;
            case 11:
                turnHelpPage();
                break;
            case 12:
                scrollPages();
                break;
            case 14:
                if (endingPhase == 0) {
                    return;
                }
                break;
            default:
                break;
        }
        // The shared confirm is skipped while a dialog text is shown, since tickTextAdvance
        // handles confirm then, and in the badge menu, which has no action.
        if ((GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) && dialogTextId == -1 && menuTable[currentMenu][2] != 5) {
            confirmSelection();
        }
        // Back goes to the parent row; from the character choice in free play it goes to the
        // difficulty menu (8), and from the level or song lists it restarts the menu music first.
        if (GameCanvas.isKeyPressed(19) && menuTable[currentMenu][0] != -1) {
            if (menuTable[currentMenu][2] == 1 && !storyMode) {
                setMenu(8);
                return;
            }
            if (menuTable[currentMenu][2] == 2 || menuTable[currentMenu][2] == 7) {
                playMidi(0, -1, 0L);
            }
            setMenu(menuTable[currentMenu][0]);
        }
    }

    /**
     * Rows with items (length above 5) may set storyMode and storyCharacter first; the action
     * itself is activateSelection in both branches.
     */
    private static void confirmSelection() throws Exception {
        if (menuTable[currentMenu].length > 5) {
            // The item with text 4 starts story play.
            if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == 4) {
                storyMode = true;
            }
            // storyCharacter is recorded only for choice menus (type 1) in level mode; it later
            // picks the story images.
            if (menuTable[currentMenu][2] == 1 && storyMode) {
                storyCharacter = selectedItem;
            }
            activateSelection();
            return;
        }
        activateSelection();
    }

    private static void drawBackground() throws Exception {
        // Clears the whole screen to one colour with a full clip; on the title state (10) and the
        // main menu it also draws badgeCursor frame 1 and the menu background.
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.graphics.setColor(2818098);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        if (GameCanvas.gameState == 10 || currentMenu == 0 && GameCanvas.gameState == 6) {
            badgeCursor.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
            menuBackground.drawFrame(GameCanvas.graphics, 0, 64, 0, 0);
        }
    }

    /**
     * Draws up to five visible items from topItem, 15 pixels apart from y 65, then the scroll
     * arrows.
     */
    private static void drawList() throws Exception {
        int row = 0;
        int item;
        for (item = topItem; item < menuTable[currentMenu].length - 4 >> 1 && row < 5; item++) {
            if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                String label;
                // Text 4 shows the completion percent once there is saved progress.
                if (menuTable[currentMenu][4 + item * 2 + 0] == 4) {
                    if (hasSavedProgress && completionPercent != 0) {
                        label = new StringBuffer().append(GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0])).append(" ").append(completionPercent)
                                .append("%").toString();
                    } else {
                        label = GameCanvas.getText(5);
                    }
                } else if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                    // extraContentLabel picks the label text; values other than 0, 1 and 2 use the
                    // item's own id.
                    if (extraContentLabel == 0) {
                        label = GameCanvas.getText(26);
                    } else if (extraContentLabel == 2) {
                        label = GameCanvas.getText(27);
                    } else if (extraContentLabel == 1) {
                        label = GameCanvas.getText(28);
                    } else {
                        label = GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0]);
                    }
                } else {
                    label = GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0]);
                }
                if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                    // this item slides back and forth
                    marqueeX += marqueeStep;
                    if (marqueeX > 70) {
                        marqueeStep = -1;
                    } else if (marqueeX < -70) {
                        marqueeStep = 1;
                    }
                    if (newContentAvailable) {
                        // While new content is available the label is clipped to a 98-pixel strip
                        // so its slide stays inside; the clip is reset right after.
                        GameCanvas.graphics.setClip(0, row * 15 + 65 - 10, 98, 20);
                    }
                    drawString(1, textFont, label, 16 + menuSlideX + marqueeX, row * 15 + 65, 20);
                    int badgeX = GameCanvas.screenWidth() - 30;
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    if (newContentAvailable && blinkPhase != 0) {
                        GameCanvas.setColor(16711680);
                        // The badge is as wide as the measured NEW! text plus 3.
                        GameCanvas.fillRect(badgeX + 2, row * 15 + 65 + textFont.height - 1, measureText("NEW!", textFont) + 3, 9);
                        drawString(0, textFont, "NEW!", badgeX + 3, row * 15 + 65, 20);
                    }
                } else if (item == selectedItem) {
                    if (!confirming) {
                        drawString(1, textFont, label, 16 + menuSlideX, row * 15 + 65, 20);
                    } else {
                        // For type 0 lists the blink is counted here: frames where confirmTimer %
                        // 6 is 3 to 5 use palette 0, and once the timer passes 13 the item's
                        // target menu opens.
                        confirmTimer++;
                        if (confirmTimer % 6 > 2) {
                            drawString(0, textFont, label, 16 + menuSlideX, row * 15 + 65, 20);
                        } else {
                            drawString(1, textFont, label, 16 + menuSlideX, row * 15 + 65, 20);
                        }
                        if (confirmTimer > 13) {
                            confirming = false;
                            confirmTimer = 0;
                            setMenu(menuTable[currentMenu][4 + selectedItem * 2 + 1]);
                        }
                    }
                } else {
                    drawString(0, textFont, label, 16 + menuSlideX, row * 15 + 65, 20);
                }
                row++;
            }
        }
        // The up arrow shows when items are scrolled off the top, the down arrow when items remain
        // after the last row drawn; both reuse arrowUpSprite with animations 0 and 1.
        if (topItem > 0) {
            arrowUpSprite.setAnimation(0, -1);
            arrowUpSprite.setPosition(46, 144);
            arrowUpSprite.draw();
        }
        if (item < menuTable[currentMenu].length - 4 >> 1) {
            arrowUpSprite.setAnimation(1, -1);
            arrowUpSprite.setPosition(64, 140);
            arrowUpSprite.draw();
        }
    }

    private static void updateTextTimer() {
        if (textTimer != -1) {
            textTimer += GameCanvas.frameDelta;
            if (textTimer >= 1000) {
                textTimer = -1;
            }
        }
    }

    private static void resetCanvasState() {
        GameCanvas.resetCanvas();
    }

    /**
     * Draws the selected character's image and, once textTimer has stopped at -1, its description
     * from text 22 + selectedItem.
     */
    private static void drawImageMenu() throws Exception {
        updateTextTimer();
        // topItem is reused here as a slide offset that shrinks by 6 per frame and stops at 0.
        topItem -= 6;
        if (topItem < 0) {
            topItem = 0;
        }
        if (selectedItem < actorSprites.length) {
            actorSprites[selectedItem].drawFrame(GameCanvas.graphics, 0, 113, 115, 0);
            // Height is forced to full so the description box does not slide.
            dialogHeight = (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20;
            if (textTimer == -1) {
                drawCenteredBlock(0, expandText(22 + selectedItem), GameCanvas.screenWidth() >> 1, 138, GameCanvas.screenWidth() - 4, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
            }
        }
    }

    private static void drawStoryPage() throws Exception {
        int imageIndex;
        if (storyChapter != 1 && storyChapter != 6 && storyChapter != 8 && storyChapter != 10) {
            if (storyChapter == 5) {
                imageIndex = storyCharacter;
            } else {
                // Images alternate between 0 and 1 page by page. Chapters 1, 6, 8 and 10 start on
                // storyCharacter's image, the other chapters start on the opposite one, and chapter
                // 5 always shows storyCharacter's image. For example, with storyCharacter 0, the
                // second page of chapter 2 gives (0 + 1 + 1) % 2 = 0.
                imageIndex = (storyCharacter + 1 + (storyPage - chapterFirstPages[storyChapter - 1])) % 2;
            }
        } else {
            imageIndex = (storyCharacter + (storyPage - chapterFirstPages[storyChapter - 1])) % 2;
        }
        actorSprites[imageIndex].drawFrame(GameCanvas.graphics, 0, 113, 92, 0);
        textFont.setPalette(0);
        String text = GameCanvas.getText(storyPage);
        // Wrapping is recomputed each frame, and activateSelection reads storyLines[0] as the line
        // count to know when the page ends.
        storyLines = textFont.wrapText(text, 126);
        // Four lines are shown from storyFirstLine.
        textFont.drawWrapped(GameCanvas.graphics, text, storyLines, 64, 122, storyFirstLine, 4, 3);
    }

    private static void drawMenuBody() throws Exception {
        switch (menuTable[currentMenu][2]) {
            case 0:
                // On menu 8 the highlighted item is copied into freePlayDifficulty each frame, so
                // the choice follows the cursor.
                if (currentMenu == 8) {
                    freePlayDifficulty = selectedItem;
                }
                drawList();
                return;
            case 1:
                drawImageMenu();
                return;
            case 2:
                drawLevelSelect();
                return;
            case 3:
                drawStatusPanel();
                return;
            case 4:
                drawTitleHeader();
                return;
            case 5:
                drawBadges();
                return;
            case 6:
                drawInfoMenu();
                return;
            case 7:
                drawSongList();
                return;
            case 9:
                drawTitleHeader();
                return;
            case 10:
                drawOptions();
                return;
            case 11:
                drawInstructionPage();
                return;
            case 12:
                drawPageBody();
                return;
            case 13:
                drawStoryPage();
                return;
            case 14:
                drawEnding();
                return;
            case 15:
                drawExtraContentPage();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the highlight bar under the selected item, using the same row arithmetic as drawList;
     * during a question it draws nothing.
     */
    private static void drawListCursor() throws Exception {
        if (menuTable[currentMenu].length == 5) {
            return;
        }
        if (questionState != 2 && questionState != 1) {
            String label;
            if (menuTable[currentMenu][4 + selectedItem * 2 + 0] == 4) {
                if (hasSavedProgress && completionPercent != 0) {
                    label = new StringBuffer().append(GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0])).append("\t").append(completionPercent).append("%")
                            .toString();
                } else {
                    label = GameCanvas.getText(5);
                }
            } else {
                label = GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0]);
            }
            int visibleIndex = -1;
            for (int item = topItem; item <= selectedItem; item++) {
                if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            // Rows are 15 pixels apart from y 65, and the bar sits 3 pixels above the text.
            int cursorY = visibleIndex * 15 + 65 - 3;
            measureText(label, textFont);
            drawCursorBar(cursorY);
            return;
        }
    }

    private static void drawLabel(String text, BitmapFont font, int style, int x, int y) throws Exception {
        drawString(style, font, text, x, y, 20);
    }

    /**
     * Draws the choice bar, the selected item's label and animated left and right arrows for type
     * 1 menus.
     */
    private static void drawChoiceHeader() throws Exception {
        if (menuTable[currentMenu].length == 5) {
            return;
        }
        String label = GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0]);
        drawBar(1, 115);
        drawLabel(label, textFont, 1, 2, 25);
        arrowLeftSprite.setPosition(15, 60);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.setPosition(110, 60);
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
        GameCanvas.setColor(7557028);
        // A divider line is drawn at y 246.
        GameCanvas.drawLine(0, 246, GameCanvas.screenWidth(), 246);
    }

    private static void drawMenuOverlay() throws Exception {
        switch (menuTable[currentMenu][2]) {
            case 0:
                drawListCursor();
                return;
            case 1:
                drawChoiceHeader();
                return;
            case 2:
                drawNavigationArrows();
                return;
            case 3:
                drawBottomButtons();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 10:
                drawOptionsCursor();
                break;
            default:
                break;
        }
    }

    private static void drawMenu() throws Exception {
        drawBackground();
        drawMenuTitle();
        // For level select and choice menus the body is drawn before the overlay so arrows and
        // headers stay on top; other types draw the overlay, such as the cursor bar, first so the
        // text covers it.
        if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 1) {
            drawMenuOverlay();
            drawMenuBody();
        } else {
            drawMenuBody();
            drawMenuOverlay();
        }
        drawSoftkeys();
    }

    /**
     * One menu frame: picks softkeys if none are set, advances blink and slide animations, draws,
     * restarts music when actionDelay runs out, then handles input or the open question.
     */
    private static void runMenuFrame() throws Exception {
        if (softkeyMode == -1) {
            // Level and song lists default to mode 2, other menus to mode 0.
            if (currentMenu != 2 && currentMenu != 7) {
                setSoftkeyMode(0);
            } else {
                setSoftkeyMode(2);
            }
        }
        blinkTimer += GameCanvas.frameDelta;
        // Level select in state 2 blinks every 250; everything else blinks every 500, and in state
        // 5 each toggle is counted in blinkCount.
        if (menuTable[currentMenu][2] == 2 && levelSelectState == 2) {
            if (blinkTimer >= 250) {
                // The & 1 keeps blinkPhase toggling between 0 and 1.
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
            if (menuTable[currentMenu][2] == 2 && levelSelectState == 5) {
                blinkCount++;
            }
        }
        // menuSlideX starts at -240 in setMenu and lands exactly on 0 after six steps of 40;
        // targetScore starts at -50 and lands on 0 after two steps of 25. A start that is not a
        // multiple of its step would pass 0 and keep moving.
        if (menuSlideX != 0) {
            menuSlideX += 40;
        }
        if (targetScore != 0) {
            targetScore += 25;
        }
        if (displayScore != 0) {
            displayScore += 25;
        }
        updateTransition();
        if (questionState != 2 && questionState != 1) {
            // Types 11 and 12 redraw only while redrawFrames is positive; setMenu sets it to 3
            // for both.
            if (menuTable[currentMenu][2] != 11 && menuTable[currentMenu][2] != 12 || redrawFrames > 0) {
                drawMenu();
            }
        } else {
            drawBackground();
        }
        // Counts down from 100 after sound is switched on; the level and song lists are skipped
        // because they start their own previews.
        if (actionDelay > 0) {
            actionDelay -= GameCanvas.frameDelta;
            if (actionDelay <= 0) {
                if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 7) {
                    if (currentMenu == 10) {
                        playMidi(0, -1, 0L);
                    } else if (storyMode) {
                        playTrackOnce(chartTable[stageTable[currentLevel * 5 + 0] * 4 + 0]);
                    } else {
                        // Scenes take three entries in levelInfo and tracks four in chartTable.
                        // For example, group 3 with variant 1 is scene 7, which reads
                        // levelInfo[21].
                        playTrackOnce(chartTable[levelInfo[(2 * freePlaySong + freePlayDifficulty) * 3 + 0] * 4 + 0]);
                    }
                }
                actionDelay = -1;
            }
        }
        // While a question is open its input and panel replace normal menu input; the text id and
        // the yes action depend on the menu type.
        if (questionState != 2 && questionState != 1) {
            updateMenu();
        } else {
            updateQuestionInput();
            if (menuTable[currentMenu][2] == 0) {
                // Main menu: text 283, and yes exits the game.
                drawAnswerPanel(283);
                if (questionState == 3) {
                    exitGame();
                    return;
                }
            } else if (menuTable[currentMenu][2] == 10) {
                // Options: question 2 asks with text 282; yes erases the save and then shows
                // notice 284 as question 1.
                if (questionState == 2) {
                    drawAnswerPanel(282);
                } else if (questionState == 1) {
                    drawAnswerPanel(284);
                    selectedItem = 0;
                }
                if (questionState == 3) {
                    resetSaveData();
                    setQuestion(1);
                    return;
                }
            } else if (menuTable[currentMenu][2] == 2) {
                // Level select shows the unlock notice 326; updateLevelMenu reacts when it becomes
                // 5.
                drawAnswerPanel(326);
                return;
            }
        }
    }

    /**
     * Creates zeroed per-level arrays sized from the tables; loadSaveData fills them, so it must
     * run after this.
     */
    private static void allocateProgress() {
        stageBestScores = new int[stageCount];
        stageBestRanks = new int[stageCount];
        bestScores = new int[levelCount];
        bestRanks = new int[levelCount];
        reachedPack = 0;
    }

    private static boolean isWorldComplete() {
        // The last pack has nothing after it to unlock, so it never counts as complete.
        if (reachedPack >= levelPacks.length / 4 - 1) {
            return false;
        }
        int completed = 0;
        // Counts levels of reachedPack with a best percent above 0; for example pack 2 covers
        // levels 4 and 5 and needs both.
        for (int level = levelPacks[reachedPack * 4 + 0]; level <= levelPacks[reachedPack * 4 + 1]; level++) {
            if (stageBestRanks[level] > 0) {
                completed++;
            }
        }
        if (completed == levelPacks[reachedPack * 4 + 1] - levelPacks[reachedPack * 4 + 0] + 1) {
            return true;
        }
        return false;
    }

    /**
     * Clears every typed-code flag and sets the digit limit.
     */
    private static void resetFlags() {
        soundEnabled = false;
        ignoreMisses = false;
        meterBoostPending = false;
        allLevelsOpen = false;
        cheatCode = 0;
        cheatCodeLimit = 1;
        // Four multiplications by 10 leave cheatCodeLimit at 10000.
        for (int digit = 1; digit < 5; digit++) {
            cheatCodeLimit *= 10;
        }
    }

    /**
     * Only while playing: moves songStart back by the level length so a following tick ends the
     * song, and counts every note as hit with 10000 extra points.
     */
    private static void applyCheatWin() {
        if (GameCanvas.gameState == 8 && playPhase == 2) {
            if (storyMode) {
                // Both tables are indexed by currentLevel, but with their own strides: five
                // entries per level and three per scene.
                songStart = GameCanvas.clockMillis - stageTable[currentLevel * 5 + 1];
            } else {
                songStart = GameCanvas.clockMillis - levelInfo[currentLevel * 3 + 1];
            }
            notesHit = noteCount;
            levelScore += 10000;
        }
    }

    /**
     * In state 8 and phase 2, resets the meter and calls updateSatisfactionMeter(false).
     */
    private static void applyCheatFail() {
        if (GameCanvas.gameState == 8 && playPhase == 2) {
            // A meter at 0 followed by one miss update drops below zero, which fails the level.
            satisfactionMeter = 0;
            updateSatisfactionMeter(false);
        }
    }

    private static void enableLock() {
        ignoreMisses = true;
    }

    private static void disableLock() {
        ignoreMisses = false;
    }

    private static void requestMeterBoost() {
        meterBoostPending = true;
    }

    private static void appendDigit(int digit) {
        // For example 12345 followed by 6 keeps 2345 and gives 23456.
        cheatCode %= cheatCodeLimit;
        cheatCode = cheatCode * 10 + digit;
    }

    private static void readCheatKeys() {
        // A limit of 0 turns input off; resetFlags sets it to 10000.
        if (cheatCodeLimit == 0)
            return;

        // Each digit has its own key and four digits also accept a second key; several keys
        // pressed in one frame append in the order checked, and key 16 runs the code.
        if (GameCanvas.isKeyPressed(6))
            appendDigit(0);

        if (GameCanvas.isKeyPressed(7))
            appendDigit(1);

        if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1))
            appendDigit(2);

        if (GameCanvas.isKeyPressed(9))
            appendDigit(3);

        if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3))
            appendDigit(4);

        if (GameCanvas.isKeyPressed(11))
            appendDigit(5);

        if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4))
            appendDigit(6);

        if (GameCanvas.isKeyPressed(13))
            appendDigit(7);

        if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2))
            appendDigit(8);

        if (GameCanvas.isKeyPressed(15))
            appendDigit(9);

        if (GameCanvas.isKeyPressed(16))
            dispatchCheatCode();
    }

    /**
     * Runs the code typed so far; a recognised code clears the input.
     */
    private static void dispatchCheatCode() {
        switch (cheatCode) {
            case 13131:
                enableLock();
                cheatCode = 0;
                return;
            case 31313:
                disableLock();
                cheatCode = 0;
                return;
            case 33333:
                requestMeterBoost();
                cheatCode = 0;
                return;
            case 37373:
                showDebugStats = !showDebugStats;
                cheatCode = 0;
                return;
            case 39393:
                levelCleared = !levelCleared;
                cheatCode = 0;
                return;
            case 99779:
                applyCheatFail();
                cheatCode = 0;
                return;
            case 19191:
                startBonus();
                cheatCode = 0;
                return;
            case 79797:
                allLevelsOpen = true;
                // Marks every story level except the last as cleared with percent 1 where nothing
                // is recorded.
                for (int i = 0; i < stageCount - 1; i++) {
                    if (stageBestRanks[i] <= 0) {
                        stageBestRanks[i] = 1;
                    }
                }

                cheatCode = 0;
                return;
            case 77997:
                applyCheatWin();
                cheatCode = 0;
                return;
            case 99999:
                soundEnabled = !soundEnabled;
                cheatCode = 0;
                return;
            default:
                return;

        }

    }

    private static void drawDebugStats() throws Exception {
        // Shows total and free memory in kilobytes and an approximate frame rate; the added 1
        // keeps the divisor above zero.
        Runtime runtime = Runtime.getRuntime();
        statsBuffer.delete(0, statsBuffer.length());
        statsBuffer.append("M: ");
        statsBuffer.append(runtime.totalMemory() >> 10);
        statsBuffer.append("F: ");
        statsBuffer.append(runtime.freeMemory() >> 10);
        statsBuffer.append("FPS: ");
        long deltaTime = (System.currentTimeMillis() - lastFrameTime) + 1L;
        lastFrameTime = System.currentTimeMillis();
        statsBuffer.append(1000L / deltaTime);
        GameCanvas.graphics.setColor(16711680);
        GameCanvas.graphics.drawString(statsBuffer.toString(), 10, 10, 20);
        GameCanvas.graphics.drawString(footerText, 10, 25, 20);
    }

    private static void toggleRetryChoice() throws Exception {
        if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(3)) {
            // Keeps selectedItem at 0 or 1 whatever its previous value.
            selectedItem = (selectedItem + 1) & 1;

        }
    }

    /**
     * Draws the result panel: level and stage names, progress percent, and on success the hit
     * counts, timing ratio, level and overall scores and the rank text; a failed run shows the
     * retry choice instead.
     */
    private static void drawStatusPanel() throws Exception {
        int rowY = 55;
        String levelName = null;
        if (storyMode) {
            levelName = GameCanvas.getText(
                    trackNameIds[chartTable[(stageTable[currentLevel * 5 + 0] * 4) + 0]]);
        } else {
            levelName = GameCanvas.getText(trackNameIds[freePlaySong]);
        }

        // Names longer than 25 characters drift sideways and reverse once past 60 px either way.
        // drawItemPage shares the same offset and speed.
        if (levelName.length() > 25) {
            slideOffset += slideStep;
            if (slideOffset > 60 || slideOffset < -60) {
                slideStep = -slideStep;
            }

            drawFontText(1, textFont, levelName, 64 + slideOffset, 30, 33);
        } else {
            drawFontText(1, textFont, levelName, 64, 30, 33);
        }

        String nameText = null;
        if (storyMode) {
            // The story stage name is the pack's fourth value; free play uses the item chosen in
            // menu 9.
            nameText = GameCanvas.getText(levelPacks[currentPack * 4 + 3]);
        } else {
            nameText = GameCanvas.getText(menuTable[9][4 + freePlayStage * 2 + 0]);
        }

        drawFontText(0, textFont, nameText, 64, 42, 33);
        drawFontText(0, textFont, GameCanvas.getText(245), 11, 55, 36);
        // 100% on success; otherwise the fail time as a percent of the level length, e.g. 45000 of
        // 90000 ms gives 50%.
        if (failTime == -1L) {
            drawFontText(0, textFont, "100%", 115, 55, 40);
        } else {
            if (storyMode) {
                drawFontText(0, textFont, new StringBuffer().append(failTime * 100L / stageTable[currentLevel * 5 + 1])
                        .append("%").toString(), 115, 55, 40);
            } else {
                drawFontText(0, textFont, new StringBuffer().append(failTime * 100L / levelInfo[currentLevel * 3 + 1])
                        .append("%").toString(), 115, 55, 40);
            }

        }

        rowY += 11;
        if (failTime == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(246), 11, 66, 36);
            drawFontText(0, textFont, new StringBuffer().append(notesHit).append("/").append(noteCount).toString(), 115, 66,
                    40);
            rowY += 11;
        }

        if (failTime == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(247), 11, rowY, 36);
            drawFontText(0, textFont, new StringBuffer().append(onTimeHits).append("/").append(notesHit).toString(), 115, rowY,
                    40);
            rowY += 11;
        }

        drawFontText(0, textFont, GameCanvas.getText(248), 11, rowY, 36);
        // notesHit of 0 is guarded so the on-time percent shows 0 instead of dividing by zero.
        drawFontText(0, textFont, new StringBuffer().append((notesHit == 0) ? 0 : ((onTimeHits * 100) / notesHit))
                .append("%").toString(), 115, rowY, 40);
        rowY += 11;
        if (failTime == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(249), 11, rowY, 36);
            drawFontText(0, textFont, formatNumber(levelScore), 115, rowY, 40);
            rowY += 11;
        }

        if (failTime == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(275), 11, rowY, 36);
            drawFontText(0, textFont, formatNumber(overallScore), 115, rowY, 40);
        }

        if (failTime != -1L) {
            drawFontText(6, textFont, GameCanvas.getText(251), 64, 80, 33);
            if (selectedItem == 0) {
                drawFontText(1, textFont, GameCanvas.getText(0), 64, 102, 33);
            } else {
                drawFontText(1, textFont, GameCanvas.getText(1), 64, 102, 33);
            }

        } else {
            drawFontText(1, textFont, GameCanvas.getText(250), 64, 122, 33);
            drawFontText(1, textFont, GameCanvas.getText(252 + resultRank), 64, 131, 33);
        }

    }

    private static void drawBottomButtons() throws Exception {
        // Only failed results get the retry bar and arrows.
        if (failTime == -1L) {
            return;
        }

        if (failTime != -1L) {
            drawBar(1, 108);
        }

        barSprite.drawFrame(GameCanvas.graphics, 3, 42, 90, 0);
        arrowLeftSprite.setPosition(20, 90);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.setPosition(107, 90);
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
    }

    /**
     * Works out where the pages of the help text break.
     */
    private static void layoutText() {
        int pageLines = 0;
        boolean hasMarker = false;
        short prevLines = 0;
        // Help texts 44 to 197 are packed into pages of at most 11 lines; page p runs from
        // pageBreaks[p] up to pageBreaks[p + 1].
        pageBreaks[0] = 44;
        breakCount = 1;
        pageCount = 0;
        for (int textIndex = 44; textIndex < 198; textIndex++) {
            String textPart;
            textPart = expandText(textIndex);
            // A line-break text counts as one line.
            if (textPart.equals("\\N") || textPart.equals("\\n")) {
                if (++pageLines > 11) {
                    // If the previous text started with the \1 marker, the break moves back one
                    // text so that text starts the new page together with the next one, carrying
                    // its line count.
                    if (hasMarker) {
                        pageBreaks[breakCount++] = textIndex - 1;
                        pageLines = prevLines;
                    } else {
                        pageBreaks[breakCount++] = textIndex + 1;
                        pageLines = 0;
                    }

                    pageCount++;
                }

                continue;
            }

            short[] widthInfo = textFont.wrapText(textPart, GameCanvas.screenWidth());
            if (pageLines + widthInfo[0] > 11) {
                if (hasMarker) {
                    pageBreaks[breakCount++] = textIndex - 1;
                    pageLines = prevLines + widthInfo[0];
                } else {
                    pageBreaks[breakCount++] = textIndex;
                    pageLines = widthInfo[0];
                }

                pageCount++;
            } else {
                pageLines += widthInfo[0];
            }

            prevLines = widthInfo[0];
            hasMarker = textPart.startsWith("\\1");
        }

        // A last partial page ends at 198, one past the last id.
        if (pageLines != 0) {
            pageBreaks[breakCount++] = 198;
            pageCount++;
        }

    }

    private static void requestRedraw() {
        redrawFrames = 3;
    }

    private static void scrollPages() {
        // Pages run from 0 through pageCount - 1 text pages and then itemLabels.length item pages;
        // the cursor stops at both ends and requests a redraw.
        if (GameCanvas.isKeyPressed(4)) {
            selectedItem++;
            if (selectedItem > pageCount - 1 + itemLabels.length) {
                selectedItem = pageCount - 1 + itemLabels.length;
            }

            redrawFrames = 3;
        } else if (GameCanvas.isKeyPressed(3)) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 0;
            }

            redrawFrames = 3;
        }

    }

    /**
     * Draws heading 198, the item's label and texts rangeBounds[2i] to rangeBounds[2i + 1], each
     * placed 11 pixels per wrapped line below the previous one.
     */
    private static void drawItemPage(int index) throws Exception {
        int startY = 36;
        String keyText = GameCanvas.getText(198);
        drawMainText(0, keyText, GameCanvas.screenWidth() >> 1, 36, 17);
        startY += 11;
        keyText = GameCanvas.getText(itemLabels[index]);
        if (keyText.length() > 25) {
            slideOffset += slideStep;
            if (slideOffset > 60 || slideOffset < -60) {
                slideStep = -slideStep;
            }

            startY = 47 + 11 * (drawWrappedText(1, keyText, GameCanvas.screenWidth() >> 1, 47,
                    GameCanvas.screenWidth() - 2, 0, 0, 17) - 1);
        } else {
            drawMainText(1, keyText, GameCanvas.screenWidth() >> 1, 47, 17);
        }

        startY += 11;
        for (int textId = rangeBounds[index << 1]; textId <= rangeBounds[(index << 1) + 1]; textId++) {
            String pageText = GameCanvas.getText(textId);
            short[] widthInfo = textFont.wrapText(pageText, GameCanvas.screenWidth());
            drawWrappedText(0, pageText, GameCanvas.screenWidth() >> 1, startY,
                    GameCanvas.screenWidth() - 2, 18, 0, 17);
            startY += 11 * widthInfo[0];
        }

    }

    private static void drawPageBody() throws Exception {
        drawStringIfLoaded(1, textFont, GameCanvas.getText(42), 64, 35, 33);
        // Indexes at or past pageCount are item pages.
        if (selectedItem >= pageCount) {
            drawItemPage(selectedItem - pageCount);
        } else {
            int startY = 36;
            for (int textId = pageBreaks[selectedItem]; textId < pageBreaks[selectedItem + 1]; textId++) {
                int palette = 0;
                // Text 0 would start in palette 1; other texts use palette 0 unless they begin
                // with the \1 marker.
                if (textId == 0) {
                    palette = 1;
                }

                String lineText = expandText(textId);
                if (lineText.equals("\\N") || lineText.equals("\\n")) {
                    // Line-break texts add 9 pixels instead of drawing.
                    startY += 9;
                    continue;
                }

                if (lineText.startsWith("\\1")) {
                    palette = 1;
                    lineText = lineText.substring(2);
                } else {
                    textFont.setPalette(palette);
                }

                short[] widthInfo = textFont.wrapText(lineText, GameCanvas.screenWidth());
                drawWrappedText(palette, lineText, GameCanvas.screenWidth() >> 1, startY,
                        GameCanvas.screenWidth(), 18, 0, 17);
                startY += 10 * widthInfo[0];
            }

        }

        // Back and forward arrows show when a page exists on that side.
        if (selectedItem != 0) {
            arrowLeftSprite.setAnimation(2, -1);
            arrowLeftSprite.setPosition(64, 148);
            arrowLeftSprite.draw();
        }

        if (!(selectedItem < pageCount - 1 + itemLabels.length) || !(selectedItem < 152)) {
            return;
        }

        arrowRightSprite.setAnimation(3, -1);
        arrowRightSprite.setPosition(64, 148);
        arrowRightSprite.draw();
    }

    /**
     * Builds the instruction pages from instructionLayout and sets the softkeys for paging.
     */
    private static void loadInstructionPages() {
        helpPage = 0;
        setSoftkeyMode(3);
        setDialogText(-1);
        instructionTexts = new String[28];
        int textIndex = 0;
        // instructionLayout holds triples: title id, first body line and last body line. Body lines are
        // joined with "\n". instructionTexts stores title and body in pairs, so 28 slots allow 14
        // entries.
        for (int entryIndex = 0; entryIndex < instructionLayout.length; entryIndex += 3) {
            int titleId = instructionLayout[entryIndex];
            instructionTexts[textIndex++] = GameCanvas.getText(titleId);
            String bodyText = null;
            for (int lineId = instructionLayout[entryIndex + 1]; lineId <= instructionLayout[entryIndex + 2]; lineId++) {
                bodyText = new StringBuffer().append((bodyText == null) ? "" : new StringBuffer()
                        .append(bodyText).append("\n").toString()).append(GameCanvas.getText(lineId)).toString();
            }

            // For the entry titled 30, the first "3" in the body after position 0 is replaced by
            // "1.5".
            if (titleId == 30) {
                int splitIndex = bodyText.indexOf("3");
                if (splitIndex > 0) {
                    bodyText = new StringBuffer().append(bodyText.substring(0, splitIndex)).append("1.5")
                            .append(bodyText.substring(splitIndex + 1)).toString();
                }

            }

            instructionTexts[textIndex++] = bodyText;
        }

        // With 7 entries textIndex ends at 14, so lastPage is 6.
        lastPage = (textIndex - 1) >> 1;
    }

    private static void turnHelpPage() throws Exception {
        // Right and left move one page and wrap at both ends.
        if (GameCanvas.isKeyPressed(4)) {
            helpPage++;
            if (helpPage > lastPage) {
                helpPage = 0;
            }

            redrawFrames = 3;
        } else if (GameCanvas.isKeyPressed(3)) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = lastPage;
            }

            redrawFrames = 3;
        }

    }

    private static void drawInstructionPage() throws Exception {
        // Title at the top with arrows either side, body centred around y 73.
        measureText(instructionTexts[helpPage << 1], textFont);
        drawFontText(1, textFont, instructionTexts[helpPage << 1], 64, 16, 17);
        drawCenteredBlock(0, instructionTexts[(helpPage << 1) + 1], GameCanvas.screenWidth() >> 1, 73, GameCanvas.screenWidth() - 2, 18, 0);
        arrowLeftSprite.setPosition(20, 16);
        arrowRightSprite.setPosition(106, 16);
        arrowLeftSprite.draw();
        arrowRightSprite.draw();
    }

    /**
     * Reads entries 7 to 11 of the open pack; runMenuStep step 11 calls it before closing pack
     * /13.
     */
    private static void loadBadgeImages() throws Exception {
        badgeImages = new BitmapFont[5];
        for (int imageSlot = 0; imageSlot < 5; imageSlot++) {
            badgeImages[imageSlot] = new BitmapFont();
            badgeImages[imageSlot].load(GameCanvas.readEntry(7 + imageSlot), 0);
            badgeImages[imageSlot].setAnchor(0);
        }

    }

    private static void releaseBadgeImages() {
        for (int imageSlot = 0; imageSlot < 5; imageSlot++) {
            badgeImages[imageSlot] = null;
        }

        badgeImages = null;
    }

    /**
     * Ten badges in two rows of five: down and up move by 5 when that stays in range, left and
     * right by 1 without wrapping.
     */
    private static void moveBadgeCursor() {
        if (GameCanvas.isKeyPressed(2)) {
            if (selectedItem + 5 < 10) {
                selectedItem += 5;
            }
        } else if (GameCanvas.isKeyPressed(1)) {
            if (selectedItem - 5 >= 0) {
                selectedItem -= 5;
            }
        } else if (GameCanvas.isKeyPressed(3)) {
            if (selectedItem > 0) {
                selectedItem--;
            }
        } else if (GameCanvas.isKeyPressed(4)) {
            if (selectedItem < 9) {
                selectedItem++;
            }
        }

    }

    private static void drawBadges() throws Exception {
        for (int badgeIndex = 0; badgeIndex < 10; badgeIndex++) {
            int columnIndex = badgeIndex % 5;
            int rowIndex = badgeIndex / 5;
            // Badges are 23 pixels apart across and 25 down, from (5, 25).
            int drawX = 5 + columnIndex * 23;
            int drawY = 25 + rowIndex * 25;
            // badgeLayout holds six ints per badge: [0] image id (7 to 11, so minus 7 gives the
            // badgeImages slot), [1] unlocked style, [3] unlocked text, [4] locked text and [5]
            // achievement bit number.
            int imageSlot = badgeLayout[badgeIndex * 6 + 0] - 7;
            if ((achievementBits & (1 << badgeLayout[badgeIndex * 6 + 5])) != 0) {
                badgeImages[imageSlot].setPalette(badgeLayout[badgeIndex * 6 + 1]);
                if (selectedItem == badgeIndex) {
                    drawCenteredBlock(0, GameCanvas.getText(badgeLayout[badgeIndex * 6 + 3]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            } else {
                badgeImages[imageSlot].setPalette(1);
                if (selectedItem == badgeIndex) {
                    drawCenteredBlock(0, GameCanvas.getText(badgeLayout[badgeIndex * 6 + 4]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            }

            if (selectedItem == badgeIndex) {
                badgeCursor.drawFrame(GameCanvas.graphics, 0, drawX + 8, drawY + 8, 0);
            }

            // A new badge (its bit set in newAchievementBits) blinks with the menu's blinkPhase.
            if ((newAchievementBits & (1 << badgeLayout[badgeIndex * 6 + 5])) == 0 || blinkPhase == 0) {
                badgeImages[imageSlot].drawFrame(GameCanvas.graphics, 0, drawX, drawY, 0);
            }
        }

    }

    /**
     * Shows the character image, centred using its frame width, and text 322 below it.
     */
    private static void drawInfoMenu() throws Exception {
        int spriteIndex = 0;
        if (storyMode) {
            spriteIndex = storyCharacter;
        } else {
            spriteIndex = freePlayCharacter;
        }

        actorSprites[spriteIndex].drawFrame(GameCanvas.graphics, 0,
                (GameCanvas.screenWidth() + actorSprites[spriteIndex].frameWidth(0)) >> 1, 110, 0);
        drawWrappedText(0, GameCanvas.getText(322), GameCanvas.screenWidth() >> 1, 118, 126, 160, 0, 17);
    }

    /**
     * Sets newly earned badge bits from the level score, story progress and best percents, saves,
     * and returns whether any bit was new.
     */
    private static boolean checkAchievements() {
        boolean unlockedAny = false;
        if (configIndex == 0) {
            // Thresholds are strict. Bits 0 to 2 apply only when configIndex is 0 and bits 3 to 5
            // only when it is 1. Each new bit is also set in newAchievementBits.
            if (levelScore > 8000 && (achievementBits & 1) == 0) {
                achievementBits |= 1;
                newAchievementBits |= 1;
                unlockedAny = true;
            }

            if (levelScore > 12000 && (achievementBits & 2) == 0) {
                achievementBits |= 2;
                newAchievementBits |= 2;
                unlockedAny = true;
            }

            if (levelScore > 15000 && (achievementBits & 4) == 0) {
                achievementBits |= 4;
                newAchievementBits |= 4;
                unlockedAny = true;
            }
        } else if (configIndex == 1) {
            if (levelScore > 15000 && (achievementBits & 8) == 0) {
                achievementBits |= 8;
                newAchievementBits |= 8;
                unlockedAny = true;
            }

            if (levelScore > 18000 && (achievementBits & 16) == 0) {
                achievementBits |= 16;
                newAchievementBits |= 16;
                unlockedAny = true;
            }

            if (levelScore > 22000 && (achievementBits & 32) == 0) {
                achievementBits |= 32;
                newAchievementBits |= 32;
                unlockedAny = true;
            }
        }

        computeMaxSelectable();
        // Only the second level of a pack counts: currentLevel / 2 is the pack index, so level 9
        // gives 4 and sets bit 64, and level 19 gives 9 and also sets bit 128.
        if (currentLevel % 2 == 1) {
            int completedCount = currentLevel / 2;
            if (completedCount >= 4 && (achievementBits & 64) == 0) {
                achievementBits |= 64;
                newAchievementBits |= 64;
                unlockedAny = true;
            }

            if (completedCount >= 9 && (achievementBits & 128) == 0) {
                achievementBits |= 128;
                newAchievementBits |= 128;
                unlockedAny = true;
            }
        }

        // Requires all of stageBestRanks[0] to stageBestRanks[19] to be positive.
        if ((achievementBits & 256) == 0) {
            boolean allSeen = true;
            int checkIndex = 19;
            while (checkIndex >= 0) {
                if (stageBestRanks[checkIndex] <= 0) {
                    allSeen = false;
                }

                checkIndex--;
            }

            if (allSeen) {
                achievementBits |= 256;
                newAchievementBits |= 256;
                unlockedAny = true;
            }
        }

        if ((achievementBits & 512) == 0) {
            boolean allHighRating = true;
            int checkIndex = 19;
            while (checkIndex >= 0) {
                // Bit 512 needs every story level's best percent to rate 4 or more, that is at
                // least 80.
                if (ratingFromPercent(stageBestRanks[checkIndex]) < 4) {
                    allHighRating = false;
                    break;
                }

                checkIndex--;
            }

            if (allHighRating) {
                achievementBits |= 512;
                newAchievementBits |= 512;
                unlockedAny = true;
            }
        }

        saveData();
        return unlockedAny;
    }

    /**
     * Opens a question, remembering the softkeys to restore when it is answered.
     */
    private static void setQuestion(int questionIndex) throws Exception {
        questionState = questionIndex;
        yesSelected = 0;
        collapseDialog();
        savedSoftkeyMode = softkeyMode;
        setSoftkeyMode(0);
    }

    private static void updateQuestionInput() throws Exception {
        if (GameCanvas.pointerWentDown || GameCanvas.pointerWentUp) {
            yesSelected = 0;
        }

        animateDialog();
        // questionState 1 waits for key 18 or a negative keyStates[5], then becomes 5. Case 2
        // confirms as 3 when yesSelected is nonzero and 4 otherwise. Cases 3 to 5 return to the saved
        // screen, and any other value stays on this screen.
        switch (questionState) {
            case 1:
                if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.isKeyPressed(18)) {
                    return;
                }

                questionState = 5;
                break;

            case 2:
                animateDialog();
                if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(4)) {
                    yesSelected = (yesSelected + 1) & 1;
                    return;
                } else if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
                    if (yesSelected != 0) {
                        questionState = 3;
                    } else {
                        questionState = 4;
                    }
                } else {
                    return;
                }
                break;

            case 3:
            case 4:
            case 5:
                break;

            default:
                return;
        }

        setSoftkeyMode(savedSoftkeyMode);
    }

    /**
     * Draws the box from baseline - 9, at mid-screen for questions or at y 112 otherwise, and its
     * text once the box is fully open.
     */
    private static void drawChoiceText(int textResId, boolean centered) throws Exception {
        int baseline = 0;
        if (centered) {
            baseline = GameCanvas.screenHeight() >> 1;
        } else {
            baseline = 112;
        }

        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, baseline - 9, GameCanvas.screenWidth(), dialogHeight + 9);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(0, baseline - 9, GameCanvas.screenWidth() - 1, dialogHeight + 9);
        // The box grows through dialogHeight. Text appears only at full height, which is 46 + 4 = 50
        // for a screen height of 160, and never for id -1.
        if (dialogHeight != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 || textResId == -1) {
            return;
        }

        if (centered && (questionState == 2 || questionState == 3 || questionState == 4)) {
            drawCenteredBlock(0, expandText(textResId), GameCanvas.screenWidth() >> 1, baseline + 9, GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        } else {
            drawCenteredBlock(0, expandText(textResId), GameCanvas.screenWidth() >> 1,
                    baseline + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 >> 1), GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        }

    }

    private static void drawAnswerPanel(int textResId) throws Exception {
        drawChoiceText(textResId, true);
        if (dialogHeight != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) {
            return;
        }

        // Arrows and the answer label sit 29 pixels below mid-screen.
        int baseline = GameCanvas.screenHeight() >> 1;
        // Only questionState 2 draws the arrows and the choice label. In state 6 the labels are texts
        // 0 and 1, otherwise 37 and 38.
        if (questionState == 2) {
            int actionY = baseline + 27 + 2;
            arrowLeftSprite.setPosition(40, actionY - 1);
            arrowLeftSprite.update(GameCanvas.frameDelta);
            arrowLeftSprite.draw();
            arrowRightSprite.setPosition(87, actionY - 1);
            arrowRightSprite.update(GameCanvas.frameDelta);
            arrowRightSprite.draw();
            barSprite.drawFrame(GameCanvas.graphics, 3, 42, actionY - 2, 0);
            int labelId = 0;
            if (GameCanvas.gameState == 6) {
                labelId = (yesSelected == 0) ? 1 : 0;
            } else {
                labelId = (yesSelected == 0) ? 38 : 37;
            }

            int palette = 1;
            if (confirming) {
                palette = (confirmTimer % 6 > 2) ? 0 : 1;
            }

            drawStringIfLoaded(palette, textFont, GameCanvas.getText(labelId), 64, actionY, 17);
        }

    }

    private static void computeLastTrack() {
        if (maxSelectable == 0) {
            computeMaxSelectable();
        }

        lastOpenSong = 0;
        // lastOpenSong becomes the largest first chartTable value over levels 0 to maxSelectable.
        for (int levelIndex = maxSelectable; levelIndex >= 0; levelIndex--) {
            lastOpenSong = GameCanvas.maxOf(chartTable[(stageTable[levelIndex * 5 + 0] * 4) + 0], lastOpenSong);
        }

    }

    /**
     * Updates the level select.
     */
    private static void updateSongList() throws Exception {
        if (GameCanvas.isKeyPressed(2)) {
            // The selection index is selectedItem + 2 * groupIndex, in pairs. The last pair
            // (groupIndex 3) has only one slot, so indices run 0 to 6, matching the seven
            // trackPaths. Moving right is allowed only while the index is below lastOpenSong.
            if ((groupIndex * 2 + selectedItem) < lastOpenSong) {
                int boundary = 3 == groupIndex ? 1 : 2;
                selectedItem++;
                if (selectedItem >= boundary) {
                    groupIndex++;
                    if (groupIndex >= 4) {
                        groupIndex = 3;
                        selectedItem--;
                        return;
                    } else {
                        selectedItem = 0;
                    }
                }

                // Each move waits 3000 ms before previewing and shows the song's dialog text 258 +
                // selectedItem.
                previewDelay = 3000;
                textTimer = 0;
                setDialogText(258 + selectedItem);
            }

        } else if (GameCanvas.isKeyPressed(1)) {
            selectedItem--;
            if (selectedItem < 0) {
                groupIndex--;
                if (groupIndex < 0) {
                    groupIndex = 0;
                    selectedItem = 0;
                    return;
                } else {
                    selectedItem = 1;
                }
            }

            previewDelay = 3000;
            textTimer = 0;
            setDialogText(258 + selectedItem);
        }

        // When the wait ends the song under the cursor becomes the free-play song and level.
        if (previewDelay > 0) {
            previewDelay -= GameCanvas.frameDelta;
            if (previewDelay <= 0) {
                freePlaySong = selectedItem + 2 * groupIndex;
                freePlayLevel = 2 * freePlaySong + freePlayDifficulty;
                // previewTrack stops the same track from restarting. The old track is unloaded
                // before the new one, and the resource is opened only when nothing is cached for
                // that index.
                if (previewTrack != freePlaySong) {
                    if (currentMusic != 0) {
                        unloadMidi(currentMusic);
                        stopAndReleaseMidi();
                    }

                    if (cachedAssets[freePlaySong] == null) {
                        GameCanvas.openPack(trackPaths[freePlaySong]);
                        ensureMidiLoaded(freePlaySong);
                        GameCanvas.closePack();
                    }

                    playMidi(freePlaySong, 1, 0L);
                    previewTrack = freePlaySong;
                }
            }
        }

    }

    // Milliseconds cycling through 0..399 in drawPlayScreen; past 200 backgroundIndex is 1.
    static int backgroundTimer;

  /**
   * Lists two levels per page; groupIndex selects the page and selectedItem the row within it.
   */
  private static void drawSongList() throws Exception {
    int x = GameCanvas.screenWidth() >> 4;
    int y = 35;
    int increment = barSprite.frameHeight(2) + 10;

    for (int i = 0; i < 2; i++) {
      int listIndex = i + groupIndex * 2;
      // Songs past lastOpenSong are skipped and take no row.
      if (listIndex > lastOpenSong) {
        continue;
      }

      String name = GameCanvas.getText(trackNameIds[listIndex]);
      AnimSprite ratingSprite = starSprite;

      if (i == selectedItem) {
        barSprite.drawFrame(GameCanvas.graphics, 2, 0, y, 0);
        ratingSprite = selectedStarSprite;
      }

      // Stars come from the best percent of the song at the chosen difficulty.
      int rating = ratingFromPercent(bestRanks[2 * listIndex + freePlayDifficulty]);
      for (int j = 0; j < rating; j++) {
        ratingSprite.setPosition(x + j * 8, y + 4);
        ratingSprite.draw();
      }

      int selected;
      if (i == selectedItem) {
        selected = 1;
        if (confirming) {
          selected = (confirmTimer % 6) <= 2 ? 1 : 0;
        }
      } else {
        selected = 0;
      }

      // long names scroll back and forth
      if (name.length() > 25) {
        slideOffset += slideStep;
        if (slideOffset > 60 || slideOffset < -60) {
          slideStep = -slideStep;
        }
        drawFontText(selected, textFont, name, x + menuSlideX + slideOffset, y + 10, 20);
      } else {
        drawFontText(selected, textFont, name, x + menuSlideX, y + 10, 20);
      }
      y += increment;
    }

    int frame = -1;

    if (groupIndex > 0) {
      arrowUpSprite.setPosition(46, 148);
      arrowUpSprite.update(GameCanvas.frameDelta);
      arrowUpSprite.draw();
      // The down arrow copies this step so the two arrows animate together.
      frame = arrowUpSprite.currentStep;
    }
    if (groupIndex < 3 && groupIndex * 2 + selectedItem < lastOpenSong) {
      arrowDownSprite.setPosition(64, 142);
      if (frame != -1) {
        arrowDownSprite.setStep(frame);
      } else {
        arrowDownSprite.update(GameCanvas.frameDelta);
      }
      arrowDownSprite.draw();
    }
    // The message strip shows during the last 1500 ms of the preview wait.
    if (previewDelay > 0 && previewDelay < 1500) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 73, 128, 14);
      drawMainText(1, message, 64, 80, 3);
    }
  }

  /**
   * Draws two bars, the selected item's label between them and up and down arrows.
   */
  private static void drawTitleHeader() throws Exception {
    drawBar(1, 105);
    drawBar(1, 30);

    measureText(GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0]), textFont);
    drawFontText(0, textFont, GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0]), 64, 80, 17);

    arrowUpSprite.setPosition(60, 70);
    arrowUpSprite.update(GameCanvas.frameDelta);
    arrowUpSprite.draw();

    arrowDownSprite.setPosition(60, 90);
    arrowDownSprite.update(GameCanvas.frameDelta);
    arrowDownSprite.draw();
  }

  /**
   * Decodes a resource holding a 16-bit little-endian count and that many variable-length ints: a
   * byte below 0x80 is the value, otherwise its low 7 bits start a big-endian run of 7-bit groups
   * ending at a byte without the top bit. For example 0x81 0x05 gives 133.
   */
  private static int[] readCompressedInts(int resId, boolean deltaEncoded) throws Exception {
    int offset = 0;
    byte[] buffer = GameCanvas.readEntry(resId);
    int v = buffer[offset++] & 0xFF;
    int count = v | (buffer[offset++] & 0xFF) << 8;

    int[] numbers = new int[count];
    for (int i = 0; i < numbers.length; i++) {
      int value = buffer[offset++] & 0xFF;
      if ((value & 0x80) != 0) {
        value &= 0x7F;

        // multi-byte vint
        while (true) {
          v = buffer[offset++] & 0xFF;
          value <<= 7;
          value += v & 0x7F;
          if ((v & 0x80) == 0) {
            break;
          }
        }
      }

      // every third value is stored relative to the one three places before
      if (deltaEncoded && i > 0 && i % 3 == 0) {
        numbers[i] = value + numbers[i - 3];
      } else {
        numbers[i] = value;
      }
    }

    return numbers;
  }

  /**
   * Builds levelData from the level's chart records: records with a lane below 5 place notes and
   * trails, and lane 6 records mark spans in which notes become bonus notes. Times are
   * milliseconds and each column covers 100 ms.
   */
  private static void loadLevelMap() throws Exception {
    int chartId;
    int length;
    if (storyMode) {
      chartId = chartTable[stageTable[currentLevel * 5 + 0] * 4 + 1];
      length = stageTable[currentLevel * 5 + 1];
    } else {
      chartId = chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 1];
      length = levelInfo[currentLevel * 3 + 1];
    }

    // Records are clipped to the level length.
    chartRecords = collectRange(chartId, 0L, length);
    // The last record's start plus length gives the map end; for example 88000 and 500 give 885 +
    // 5 = 890 columns.
    int mapEnd = chartRecords[chartRecords.length - 3] + chartRecords[chartRecords.length - 1];

    mapLength = mapEnd / 100 + 5;
    levelData = new byte[4][mapLength];
    // Row 0 is dropped at once; lanes use rows 1 to 3.
    levelData[0] = null;
    noteCount = 0;

    boolean inRun = false;
    int lastRunX = 0;
    int lastLane = 0;
    // runEnd starts at 1, so before any lane 6 record only a note in column 0 can be a bonus note.
    int runEnd = 1, count = chartRecords.length / 3;
    for (int i = 0; i < count; i++) {
      int x = chartRecords[i * 3 + 0];
      int lane = chartRecords[i * 3 + 1];
      int dx = chartRecords[i * 3 + 2];
      // Lane 0 of the chart maps to row 1.
      if (lane < 5) {
        ++lane;
        // Lengths under 100 ms still cover one column.
        if ((dx = dx / 100) < 1) {
          dx = 1;
        }

        x = x / 100;
        // A note before runEnd is a bonus note: 22 starts a run and 6 continues it, and the first
        // plain note after a run turns the run's last note into 38. The high nibble (1, 0, 2) is
        // read back as bonusRunPosition.
        if (runEnd > x) {
          if (!inRun) {
            levelData[lane][x] = 22;
          } else {
            levelData[lane][x] = 6;
          }
          lastRunX = x;
          lastLane = lane;
          inRun = true;
        } else {
          levelData[lane][x] = 1;
          if (inRun) {
            inRun = false;
            levelData[lastLane][lastRunX] = 38;
          }
        }
        ++noteCount;

        // Columns after the head, up to its length, become trail cells (2).
        for (int offset = 1; offset < dx; offset++) {
          levelData[lane][x + offset] = 2;
        }
      } else if (lane == 6) {
        // Rounds the end of the span up to a column; e.g. start 1000 and length 450 give (1450 +
        // 99) / 100 = 15.
        runEnd = (x + dx + 100 - 1) / 100;
      }
    }
    chartRecords = null;
  }

  /**
   * Counts how many frames of animation 0 of sprites[5], taking every second step and overlapping
   * each by 8 pixels, are needed to span the screen width, then places that many sprites at y 82
   * with matching steps.
   */
  private static void buildFeverStrip() {
    int x = 0;
    int i = 0;
    feverStripCount = 0;

    int padding = 8;
    while (x < GameCanvas.screenWidth()) {
      x += sprites[5].frameWidth(sprites[5].getStepFrame(0, i)) - padding;

      i = (i + 2) % sprites[5].getStepCount(0);
      ++feverStripCount;
    }

    feverStripSprites = new AnimSprite[feverStripCount];
    x = 0;
    i = 0;
    for (int j = 0; j < feverStripCount; j++) {
      feverStripSprites[j] = new AnimSprite(sprites[5], x, 82);
      feverStripSprites[j].setAnimation(0, -1);
      feverStripSprites[j].setStep(i);

      x += sprites[5].frameWidth(sprites[5].getStepFrame(0, i)) - padding;
      i = (i + 2) % sprites[5].getStepCount(0);
    }
  }

  private static void clearFeverStrip() {
    for (int i = 0; i < feverStripCount; i++) {
      feverStripSprites[i] = null;
    }
    feverStripCount = 0;
    feverStripSprites = null;
  }

  private static void updateFeverStrip() {
    for (int i = 0; i < feverStripCount; i++) {
      feverStripSprites[i].update(GameCanvas.frameDelta);
    }
  }

  /**
   * Five one-pixel colour bands from y 83 to 87 lie under the strip sprites.
   */
  private static void drawFeverStrip() {
    GameCanvas.graphics.setColor(0x38000);
    GameCanvas.graphics.fillRect(0, 83, 128, 1);
    GameCanvas.graphics.setColor(0x8800);
    GameCanvas.graphics.fillRect(0, 84, 128, 1);
    GameCanvas.graphics.setColor(0xB800);
    GameCanvas.graphics.fillRect(0, 85, 128, 1);
    GameCanvas.graphics.setColor(0x8E800);
    GameCanvas.graphics.fillRect(0, 86, 128, 1);
    GameCanvas.graphics.setColor(0x68F868);
    GameCanvas.graphics.fillRect(0, 87, 128, 1);

    for (int i = 0; i < feverStripCount; i++) {
      feverStripSprites[i].draw();
    }
  }

  private static void drawPlayScreen() throws Exception {
    // backgroundTimer cycles through 0..399, so each background is used for half the cycle.
    if (backgroundTimer > 200) {
      backgroundIndex = 1;
    } else {
      backgroundIndex = 0;
    }
    backgroundTimer = (backgroundTimer + GameCanvas.frameDelta) % 400;

    if (playPhase == 4) {
      fullRedraw = true;
    }
    // Without a full redraw only the areas below the HUD are restored in clipped strips, and the
    // drawImage after this block paints under the last clip.
    if (!fullRedraw) {
      GameCanvas.setClip(0, 0x10, GameCanvas.screenWidth(), 0x48);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.setClip(0, 0x5c, GameCanvas.screenWidth(), 0x44);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.setClip(0x34, 0x58, 0x16, 4);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.setClip(0, 0x58, 0xf, 4);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.setClip(0x71, 0x58, 0xf, 4);
    } else {
      // A full redraw clears the cached HUD values so every part redraws this frame.
      fullRedraw = false;
      drawnScore = -1;
      drawnSatisfactionBar = -1;
      drawnBonusBar = -1;
      drawnMultiplier = -1;
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

    // Phase 5 shows only the background.
    if (playPhase == 5) {
      return;
    }
    if (feverActive && feverWasActive) {
      drawWarning();
    }
    if (feverActive) {
      drawFeverStrip();
    }
    drawTimeBar();

    // During the result phase (4) the lanes are not scanned; only the three anchors are drawn.
    if (playPhase != 4) {
      updateLanes();
    } else {
      for (int i = 1; i < 4; i++) {
        sprites[1].setPalette(i - 1);
        sprites[1].drawFrame(GameCanvas.graphics, 1, laneAnchorX[i] - 1, laneAnchorY[i], 0);
      }
    }

    drawCornerArt();
    if (effectsPlaying) {
      drawEffects();
    }

    drawMissStreak();
    drawHud();
    // Counts the miss flash timer down by frame time; while it lasts the border alternates black and
    // red every two frames and the rest of the frame is skipped, and when it runs out the next
    // frame does a full redraw.
    if (missFlashTimer > 0) {
      missFlashTimer -= GameCanvas.frameDelta;
      if (missFlashTimer > 0) {
        if ((GameCanvas.frameCounter % 4) < 2) {
          GameCanvas.graphics.setColor(0);
        } else {
          GameCanvas.graphics.setColor(0xff0000);
        }
        GameCanvas.graphics.drawRect(0, 0, 127, 159);
        GameCanvas.graphics.drawRect(1, 1, 125, 157);
        return;
      }
      fullRedraw = true;
    }
  }

  /**
   * Starts the result sequence at step 1 and keeps the volume for finishStage to restore.
   */
  private static void endSong() throws Exception {
    playPhase = 4;
    savedVolume = volumeLevel;
    // failTime of -1 is the only case that sets up particles, matching the extra result step in
    // updateResultSequence.
    if (failTime == -1L) {
      setParticleLife();
      initParticles();
    }

    resultTimer = 0;
    resultStep = 1;
  }

  /**
   * Result sequence: state 1 waits 3 s, 2 clears rows, 3 resets the timer, 4 waits 3 s (1.5 s when
   * failTime is set), 5 waits 0.75 s, 6 finishes; key 5 skips each wait.
   */
  private static void updateResultSequence() throws Exception {
    // The character effects play on, except during the opening wait.
    if (resultStep != 1) {
      updateEffectsUntilDone();
    }

    switch (resultStep) {
      case 1:
        drawTimeBar();
        resultTimer += GameCanvas.frameDelta;
        if (resultTimer > 3000 || GameCanvas.keyStates[5] < 0) {
          resultStep = 2;
        }
        break;
      case 2:
        // Clears the lane buffer and the combo message before the timed wait.
        clearLaneBuffer();
        comboTextId = -1;
        resultStep = 3;
        break;
      case 3:
        resultTimer = 0;
        resultStep = 4;
        break;
      case 4:
        resultTimer += GameCanvas.frameDelta;
        // With volumeLevel at 0 this wait ends at once.
        if ((failTime == -1L && resultTimer >= 3000) || failTime != -1L && resultTimer >= 1500 || volumeLevel == 0 || GameCanvas.keyStates[5] < 0) {
          setVolume(0);
          // State 5 runs only when failTime is -1; otherwise the sequence goes straight to
          // finishing.
          if (failTime == -1L) {
            resultStep = 5;
            resultTimer = 0;
            break;
          }
          resultStep = 6;
          break;
        }
        break;
      case 5:
        resultTimer += GameCanvas.frameDelta;
        if (resultTimer > 750 || GameCanvas.keyStates[5] < 0) {
          resultStep = 6;
          comboTextId = -1;
          resultTimer = 0;
        }
        break;
      case 6:
        finishStage();
        break;
    }
  }

  /**
   * Stores new bests and badges for a successful run, then loads the menus (state 5) with the
   * result menu pending.
   */
  private static void finishStage() throws Exception {
    playedBefore = 1;
    setVolume(savedVolume);

    if (failTime == -1L) {
      if (storyMode) {
        // Clearing a story level for the first time while every other one is already cleared
        // finishes the game.
        if (stageBestRanks[currentLevel] == 0) {
          int count = 0;
          for (int i = 0; i < stageCount; i++) {
            if (stageBestRanks[i] > 0) {
              count++;
            }
          }
          if (count == stageCount - 1) {
            gameFinished = true;
          }
        }

        // Completion is a whole percentage of notes collected, e.g. 45 of 60 gives 75; it relies
        // on noteCount from loadLevelMap being non-zero, and only a better result is stored.
        if (stageBestRanks[currentLevel] < notesHit * 100 / noteCount) {
          stageBestRanks[currentLevel] = notesHit * 100 / noteCount;
        }
        if (stageBestScores[currentLevel] < levelScore) {
          stageBestScores[currentLevel] = levelScore;
        }
      } else {
        // Free-play bests are stored per song and difficulty at 2 * song + difficulty.
        if (bestRanks[freePlaySong * 2 + freePlayDifficulty] < notesHit * 100 / noteCount) {
          bestRanks[freePlaySong * 2 + freePlayDifficulty] = notesHit * 100 / noteCount;
        }

        if (bestScores[freePlaySong * 2 + freePlayDifficulty] < levelScore) {
          bestScores[freePlaySong * 2 + freePlayDifficulty] = levelScore;
        }
      }

      newAchievement = checkAchievements();
    }
    pendingMenu = 3;
    changeState(5, 0);

    releaseParticles();
  }

  /**
   * Sets scrollTargetY and playedBefore the first time, saving when saveOnStart is set; story
   * levels listed in cellOffsets always count as played.
   */
  private static void markPlayedBefore() {
    scrollTargetY = -1;
    if (storyMode) {
      for (int i = 0; i < cellOffsets.length; i++) {
        if (cellOffsets[i] == currentLevel) {
          scrollTargetY = i;
          playedBefore = 1;
          if (saveOnStart) {
            saveData();
          }
          return;
        }
      }
    }

    if (playedBefore == 0) {
      scrollTargetY = 0;
      playedBefore = 1;
      if (saveOnStart) {
        saveData();
      }
    }
  }

  /**
   * Step 2 resets the pulse and forces a full redraw, step 3 starts the effects, and step 4 runs
   * ticks with the countdown until updateTick moves play to phase 2.
   */
  private static void updateIntro() throws Exception {
    switch (introStep) {
      case 2:
        introPulse = 0;
        introPulseStep = 1;
        introPulseTimer = 0;
        fullRedraw = true;
        introStep = 3;
        drawPlayScreen();
        return;
      case 3:
        effectsPlaying = true;
        drawPlayScreen();
        introStep = 4;
        return;
      case 4:
        // Every 100 ms introPulse moves by one, rising from 0 to 5 and then falling; the update
        // stops once it reaches -1.
        introPulseTimer += GameCanvas.frameDelta;
        if (introPulse != -1 && introPulseTimer >= 100) {
          introPulse += introPulseStep;
          if (introPulse == 5) {
            introPulseStep = -1;
          }
          introPulseTimer = 0;
        }

        updateTick();
        drawPlayScreen();
        drawCountdown();
        break;
      default:
        break;
    }
  }

  /**
   * Resumes from the pause menu into the phase saved in resumePhase by pauseGame.
   */
  private static void resumeGame() throws Exception {
    fullRedraw = true;
    GameCanvas.resetKeys();

    // Phase 1 restarts the lead-in; other phases shift songStart so songPosition continues from
    // where it was paused.
    if (resumePhase != 1) {
      songStart = GameCanvas.clockMillis - songPosition;

      if (soundOn) {
        if (savedVolume > 0) {
          setVolume(savedVolume);
        }

        if (resumePhase < 4) {
          if (pausedMusic >= 0) {
            resumeMusic();
          } else if (soundOn) {
            // Without a paused track, the level's track is restarted 100 ms past the saved
            // position, or from 0 if the song had not begun.
            if (songPosition > 0L) {
              if (storyMode) {
                playMidi(chartTable[stageTable[currentLevel * 5 + 0] * 4 + 0], 1, songPosition + 100L);
              } else {
                playMidi(chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 0], 1, songPosition + 100L);
              }
            } else {
              if (storyMode) {
                playMidi(chartTable[stageTable[currentLevel * 5 + 0] * 4 + 0], 1, 0L);
              } else {
                playMidi(chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 0], 1, 0L);
              }
            }
          }
          Thread.yield();
        }
      }
    } else {
      songStart = -1L;
      songPosition = -1L;
    }
    setSoftkeyMode(6);
    playPhase = resumePhase;
  }

  /**
   * Runs one frame of play by playPhase; key 18, or the canvas being hidden or interrupted,
   * pauses.
   */
  private static void updateGame() throws Exception {
    if (GameCanvas.gameState != 8) {
      return;
    }
    if (softkeyMode == -1) {
      setSoftkeyMode(6);
    }
    // the canvas was hidden or interrupted: stop the track and pause
    if (GameCanvas.hidden || GameCanvas.interrupted) {
      GameCanvas.resetKeys();
      if (storyMode) {
        stopTrack(chartTable[stageTable[currentLevel * 5 + 0] * 4 + 0]);
      } else {
        stopTrack(chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 0]);
      }
      if (playPhase != 3) {
        pauseGame();
      }
    }
    blinkTimer += GameCanvas.frameDelta;
    if (blinkTimer >= 500) {
      blinkPhase = blinkPhase + 1 & 1;
      blinkTimer = 0;
    }
    if (fpsMode == 0) {
      switch (playPhase) {
        case 1:
          updateIntro();
          break;
        case 2:
          // A pending boost lifts the meter to the next band: to full from the top band, otherwise
          // to the high or mid threshold plus one percent.
          if (meterBoostPending) {
            if (satisfactionPercent() >= highThreshold()) {
              satisfactionMeter = GameCanvas.maxFixed / 100;
            } else if (satisfactionPercent() >= midThreshold()) {
              satisfactionMeter = GameCanvas.toFixed(highThreshold() + 1) / 100;
            } else {
              satisfactionMeter = GameCanvas.toFixed(midThreshold() + 1) / 100;
            }
            meterBoostPending = false;
          }
          updateTick();
          checkBonusTrigger();
          updateLaneAnimations();
          updateFeverStrip();
          drawPlayScreen();
          break;
        case 3:
          // Pause submodes: 1 help, then questions whose yes returns to the main menu (2), to
          // level or song select (3), exits (4) or restarts the level (5); a no returns to the
          // pause list.
          switch (actionMode) {
            case 1:
              drawMenuBackground();
              drawHelp();
              turnHelpPage();
              if (GameCanvas.isKeyPressed(19)) {
                GameCanvas.resetKeys();
                setSoftkeyMode(0);
                actionMode = 0;
              }
              break;
            case 2:
              updateQuestionInput();
              drawMenuBackground();
              if (questionState == 2) {
                drawAnswerPanel(36);
                break;
              }
              if (questionState == 3) {
                changeState(5, 0);
                pendingMenu = 0;
                return;
              }
              if (questionState == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 3:
              updateQuestionInput();
              drawMenuBackground();
              if (questionState == 2) {
                drawAnswerPanel(35);
                break;
              }
              if (questionState == 3) {
                changeState(5, 0);
                if (storyMode) {
                  pendingMenu = 2;
                  levelSelectState = 1;
                  return;
                }
                pendingMenu = 7;
                return;
              }
              if (questionState == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 4:
              updateQuestionInput();
              drawMenuBackground();
              if (questionState == 2) {
                drawAnswerPanel(33);
                break;
              }
              if (questionState == 3) {
                exitGame();
                return;
              }
              if (questionState == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 5:
              updateQuestionInput();
              drawMenuBackground();
              if (questionState == 2) {
                drawAnswerPanel(34);
                break;
              }
              if (questionState == 3) {
                GameCanvas.resetKeys();
                resetLevel(false);
                setSoftkeyMode(6);
                return;
              }
              if (questionState == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            default:
              updatePauseMenu();
              drawPauseMenu();
              break;
          }
          break;
        case 4:
        case 5:
          updateResultSequence();
          updateTick();
          drawPlayScreen();
          drawEndMessage();
          updateParticleOffsets();
          break;
        default:
          break;
      }
    } else {
      drawMainText(0, GameCanvas.fps / 100 + " fps", GameCanvas.screenWidth(), 200, 24);
    }
    // Key 18 pauses unless the game is already paused.
    if (GameCanvas.isKeyPressed(18) && playPhase != 3) {
      pauseGame();
    }
  }

  /**
   * Saves the phase, opens the pause list at row 0, and stops and releases the player while
   * pausedMusic keeps the track for resumeMusic.
   */
  private static void pauseGame() throws Exception {
    selectedRow = 0;

    // The interrupted phase is kept so resumeGame can return to it.
    resumePhase = playPhase;
    playPhase = 3;

    setSoftkeyMode(0);
    GameCanvas.resetKeys();
    actionMode = 0;
    pauseMusic();
    stopAndReleaseMidi();
  }

  private static void initPath() {
    // With 13 segments over 26 steps each segment spans two steps, so curveSteps holds 0, 2, 4,
    // ... 24 and the span in setPathPoint is never zero.
    segmentsPerStep = GameCanvas.toFixed(13) / 26;
    curveSteps = new int[13];
    for (int i = 0; i < 13; i++) {
      curveSteps[i] = i * 26 / 13;
    }
    // Lane anchors are computed only once; later calls keep them.
    if (laneAnchorY == null || laneAnchorX == null) {
      laneAnchorX = new int[5];
      laneAnchorY = new int[5];
      for (int i = 0; i < 5; i++) {
        setLanePoint(i, 19);
        laneAnchorX[i] = pointX;
        laneAnchorY[i] = pointY;
      }
    }
  }

  private static void updateLaneWidth() {
    // Width grows with pointY; for example pointY 86 gives 42 + 5848 / 76 = 118.
    laneWidth = 42 + pointY * 68 / 76;
  }

  private static void setEdgePoint(int lane, int step) {
    // For the outer lanes 0 and 4: from step 5 on y is 154, and below that y rises, e.g. step 0
    // gives 76 + 858 / 6 = 219. x is fixed at 17 or 222.
    if (step >= 6) {
      pointY = 154;
    } else {
      pointY = 76 + (step - 11) * 78 / -6;
    }
    pointScale = 2;
    if (lane == 0) {
      pointX = 17;
      return;
    }
    pointX = 222;
  }

  private static void setMiddlePoint(int lane, int step) {
    // Lane 2 takes y from the path and spreads lanes by a fifth of the width around the screen
    // centre; lane 2 itself sits at the centre.
    setPathPoint(step);
    updateLaneWidth();
    lane -= 2;
    pointX = lane * (laneWidth / 5) + (GameCanvas.screenWidth() >> 1);
  }

  // interpolates the point for the given step between the path's key points
  private static void setPathPoint(int step) {
    int segment;
    // Each segment spans two steps, so from step 24 on the last key point is used.
    if ((segment = GameCanvas.fromFixed(step * segmentsPerStep)) >= 12) {
      pointX = curveX[12];
      pointY = curveY[12];
      pointScale = 2;
      return;
    }
    curveIndex = segment + 1;
    int span = curveSteps[curveIndex] - curveSteps[segment];
    int offset = step - curveSteps[segment];
    int dx = curveX[curveIndex] - curveX[segment];
    int dy = curveY[curveIndex] - curveY[segment];
    // Linear interpolation between two key points; e.g. step 3 is half of segment 1, giving x 122
    // - 4 / 2 = 120 and y 92 + 3 / 2 = 93.
    pointX = curveX[segment] + offset * dx / span;
    pointY = curveY[segment] + offset * dy / span;
    int scale;
    // The size class is segment / 3, capped at 2.
    pointScale = (scale = segment * 3 / 9) > 2 ? 2 : scale;
  }

  private static void setLanePoint(int lane, int step) {
    // Lanes 0 and 4 use the edge formula with 29 - step, lane 3 the path, lane 1 the path mirrored
    // across the screen width, and lane 2 the centre spread.
    switch (lane) {
      case 0:
        setEdgePoint(lane, 29 - step);
        return;
      case 1:
        setPathPoint(step);
        pointX = GameCanvas.screenWidth() - pointX;
        return;
      case 3:
        setPathPoint(step);
        return;
      case 4:
        setEdgePoint(lane, 29 - step);
        return;
      default:
        setMiddlePoint(lane, step);
        return;
    }
  }

  private static void initLanes() throws Exception {
    // hitColumns keeps row 0 unallocated, like levelData; the level is reset before the path and
    // lane points are computed.
    laneBuffer = new short[26];
    laneKeyState = new int[5];
    hitTiming = new int[5];
    holdState = new int[5];
    pieceTimer = new int[5];
    pieceActive = new boolean[5];
    hitColumns = new int[4][5];
    hitColumns[0] = null;
    trailState = new int[4];
    resetLevel(true);
    initPath();
    endMessageId = -1;
  }

    /**
     * Restores per-level state. songStart -1 makes updateSongPosition start a new 2500 ms lead-in, and
     * hitColumns -1 means no column has been hit.
     */
    private static void resetLevel(boolean keepSelection) throws Exception {
        songStarted = false;
        songStart = -1L;
        comboTextId = -1;
        failTime = -1L;
        for (int idx = 0; idx < 5; idx++) {
            laneKeyState[idx] = 0;
            hitTiming[idx] = 0;
            holdState[idx] = 0;
            pieceTimer[idx] = -1;
            pieceActive[idx] = false;
        }

        // A new lastHitSlot array starts each lane's ring at slot 0.
        lastHitSlot = new int[4];
        for (int lane = 1; lane < 4; lane++) {
            for (int slot = 0; slot < 5; slot++) {
                hitColumns[lane][slot] = -1;
            }
        }

        viewColumn = 0;
        pieceCount = 0;
        GameCanvas.resetKeys();
        newAchievement = false;
        timeUp = false;
        bonusToggled = false;
        songStarted = false;
        effectsPlaying = false;
        notesHit = 0;
        onTimeHits = 0;
        lateHits = 0;
        earlyHits = 0;
        missCount = 0;
        bestCombo = 0;
        currentCombo = 0;
        meterLevel = 1;
        feverFactor = 1;
        levelScore = 0;
        feverActive = false;
        feverWasActive = false;
        bonusMeter = 0;
        bonusMeterState = 0;
        bonusStreak = 0;
        // Integer division: a decoded 250 gives a chargePerHit of 2.
        chargePerHit = GameCanvas.toFixed(levelConfig[13]) / 100;
        tileIndex = 0;
        popupTimer = 0;
        messageTimeLeft = 0;
        popupTextId = 0;
        playPhase = 1;
        // Set before markPlayedBefore, which runs next.
        saveOnStart = keepSelection;
        markPlayedBefore();
        introStep = 2;
        songPosition = -1L;
        songStart = -1L;
        comboTextId = -1;
        readyPromptTimer = 0;
        bonusBar = 0;
        initLevelStats();
        clearLaneBuffer();
        resetLaneAnimations();
        missStreak = 0;
        comboMultiplier = 1;
        missFlashTimer = 0;
        missesSinceHit = 0;
        strayPressesSinceHit = 0;
        int activeIndex;
        if (storyMode) {
            activeIndex = storyCharacter;
        } else {
            activeIndex = freePlayCharacter;
        }

        // Picks the character's two effect animations, as loading step 16 does.
        if (actorEffects[activeIndex] == 5) {
            effectSpriteA.setAnimation(3, 1);
            effectSpriteB.setAnimation(2, 1);
        } else if (actorEffects[activeIndex] == 6) {
            effectSpriteA.setAnimation(1, 1);
            effectSpriteB.setAnimation(0, 1);
        }
    }

    private static void addLateHit(int lane) throws Exception {
        missesSinceHit = 0;
        strayPressesSinceHit = 0;
        if (storyMode) {
            // Score per hit is 30 * comboMultiplier * feverFactor divided by the level's divisor,
            // chartTable[entry * 4 + 2]. Multiplying before dividing limits integer truncation,
            // e.g. 30 * 1 * 1 / 3 = 10. The divisor must be nonzero or this throws
            // ArithmeticException. levelInfo has 3 ints per level and stageTable has 5.
            levelScore += 30 * comboMultiplier * feverFactor / chartTable[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            levelScore += 30 * comboMultiplier * feverFactor / chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        lateHits++;
        countHit(lane);
    }

    private static void addEarlyHit(int lane) throws Exception {
        missesSinceHit = 0;
        strayPressesSinceHit = 0;
        if (storyMode) {
            levelScore += 30 * comboMultiplier * feverFactor / chartTable[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            levelScore += 30 * comboMultiplier * feverFactor / chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        earlyHits++;
        countHit(lane);
    }

    private static void addOnTimeHit(int lane) throws Exception {
        missesSinceHit = 0;
        strayPressesSinceHit = 0;
        // On-time hits are worth 50 against 30 for early or late ones, with the same divisor.
        if (storyMode) {
            levelScore += 50 * comboMultiplier * feverFactor / chartTable[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            levelScore += 50 * comboMultiplier * feverFactor / chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        onTimeHits++;
        countHit(lane);
    }

    /**
     * Every hit counts toward notesHit and extends the combo, which may raise bestCombo.
     */
    private static void countHit(int lane) {
        notesHit++;
        updateCombo(true, lane);
        if (bestCombo < currentCombo) {
            bestCombo = currentCombo;
        }
    }

    /**
     * Ends the song once songPosition passes the level length, unless the result sequence already
     * runs.
     */
    private static void updateSongPosition() throws Exception {
        if (songStart == -1L) {
            songStart = GameCanvas.clockMillis + 2500;
        }
        songPosition = GameCanvas.clockMillis - songStart;
        int limit;
        if (storyMode) {
            limit = stageTable[currentLevel * 5 + 1];
        } else {
            limit = levelInfo[currentLevel * 3 + 1];
        }

        if (songPosition > limit && playPhase != 4) {
            endMessageId = 30;
            stopMidi();
            endSong();
            return;
        }

    }

    private static void updateCombo(boolean add, int lane) {
        // While ignoreMisses, misses leave the combo intact, but hits still count.
        if (ignoreMisses && !add) {
            return;
        }

        updateSatisfactionMeter(add);
        if (add) {
            if (timeUp) {
                tileIndex++;
            }

            currentCombo++;
            // Even-combo check: the subtraction leaves currentCombo mod 2. Every second hit in a row
            // adds meterLevel * 50 << 1. Multiplication binds tighter than the shift, so this is
            // (meterLevel * 50) * 2, e.g. 100 points when meterLevel is 1.
            if (currentCombo - currentCombo / 2 * 2 == 0) {
                levelScore += meterLevel * 50 << 1;
            }

            // Milestones at 10, 25, 50 and 100 show a message, picking between two ids by frame
            // parity, and set messageTimeLeft to 1800.
            if (currentCombo == 10) {
                comboTextId = 22 + GameCanvas.frameCounter % 2;
                messageTimeLeft = 1800;
            } else {
                if (currentCombo == 25) {
                    comboTextId = 24 + GameCanvas.frameCounter % 2;
                    messageTimeLeft = 1800;
                    return;
                }

                if (currentCombo == 50) {
                    comboTextId = 26;
                    messageTimeLeft = 1800;
                    return;
                }

                if (currentCombo == 100) {
                    comboTextId = 27 + GameCanvas.frameCounter % 2;
                    messageTimeLeft = 1800;
                    return;
                }
            }
        } else {
            currentCombo = 0;
        }
    }

    /**
     * Each frame: moves viewColumn, reads each lane's keys, finds the nearest unhit note and
     * scores presses, holds and releases, then draws anchors, lane sprites, the bonus marker and
     * 49 rows of notes and trails along each lane's path.
     */
    private static void updateLanes() throws Exception {
        int notePassing = 0;
        // Needs viewColumn >= 2 because viewColumn - 1 is read and the loop below also reaches
        // back to viewColumn - 2. Needs < mapLength - 1 so viewColumn + 1 stays inside levelData.
        if (viewColumn > 1 && viewColumn < mapLength - 1) {
            // A note under or just past the hit line makes the view step one column per frame so
            // no column is skipped while it passes.
            for (int lane = 1; lane < 4; lane++) {
                if (levelData[lane][viewColumn] == 1 || levelData[lane][viewColumn - 1] == 1 || (levelData[lane][viewColumn - 1] & 15) == 6) {
                    notePassing = 1;
                }
            }
        }

        // While a note is passing, advance one column per frame; otherwise follow the clock.
        if (notePassing != 0) {
            viewColumn++;
        } else {
            // With 100 ms per column, 2350 ms after songStart gives column 23. songStart starts 2500
            // ms ahead of the first check, so this is negative during the lead-in.
            viewColumn = (int) ((GameCanvas.clockMillis - songStart) / 100L);
        }

        dragY = viewColumn;
        // The bounds keep viewColumn - 1 and viewColumn + 1 inside levelData. Offsets of -2, +2,
        // +3 and +4 are each range-checked where they are read.
        if (viewColumn > 0 && viewColumn < mapLength - 1 && playPhase != 1) {
            // Each lane listens to three key tables, and any of them counts. The chain sets
            // laneKeyState to 1 for pressed this frame, -1 for released, 2 for held and 0 for idle.
            // Press beats release, and release beats held.
            for (int lane = 1; lane < 4; lane++) {
                if (GameCanvas.isKeyPressed(laneMiddleKeys[lane]) || GameCanvas.isKeyPressed(laneTopKeys[lane]) || GameCanvas.isKeyPressed(laneBottomKeys[lane])) {
                    laneKeyState[lane] = 1;
                } else if (GameCanvas.isKeyReleased(laneMiddleKeys[lane]) || GameCanvas.isKeyReleased(laneTopKeys[lane]) || GameCanvas.isKeyReleased(laneBottomKeys[lane])) {
                    laneKeyState[lane] = -1;
                } else if (GameCanvas.isKeyDown(laneMiddleKeys[lane]) || GameCanvas.isKeyDown(laneTopKeys[lane]) || GameCanvas.isKeyDown(laneBottomKeys[lane])) {
                    laneKeyState[lane] = 2;
                } else {
                    laneKeyState[lane] = 0;
                }

                byte bonusHit = 0;
                int target = 0;
                int lastHit;

                // Nearest-note search, first match wins. Plain notes (cell == 1) are checked
                // before bonus notes (low nibble 6), and in this order: on time at viewColumn or
                // +1 (action 2), late at -1 or -2 (action 3), early at +2 or +3 (action 1).
                // lastHit is the lane's newest hit column, so the same note cannot score twice.
                if ((lastHit = hitColumns[lane][lastHitSlot[lane]]) != viewColumn && levelData[lane][viewColumn] == 1) {
                    hitTiming[lane] = 2;
                    target = viewColumn;
                } else if (lastHit != viewColumn + 1 && levelData[lane][viewColumn + 1] == 1) {
                    hitTiming[lane] = 2;
                    target = viewColumn + 1;
                } else if (lastHit != viewColumn - 1 && levelData[lane][viewColumn - 1] == 1) {
                    hitTiming[lane] = 3;
                    target = viewColumn - 1;
                } else if (lastHit != viewColumn - 2 && viewColumn - 2 >= 0 && levelData[lane][viewColumn - 2] == 1) {
                    hitTiming[lane] = 3;
                    target = viewColumn - 2;
                } else if (lastHit != viewColumn + 2 && viewColumn + 2 < mapLength && levelData[lane][viewColumn + 2] == 1) {
                    hitTiming[lane] = 1;
                    target = viewColumn + 2;
                    if (hitColumns[lane][lastHitSlot[lane]] != target) {
                        setLaneAnimation(lane, 5);
                    }
                } else if (viewColumn + 3 < mapLength && levelData[lane][viewColumn + 3] == 1) {
                    setLaneAnimation(lane, 5);
                    hitTiming[lane] = 1;
                    target = viewColumn + 3;
                } else if (lastHit != viewColumn && (levelData[lane][viewColumn] & 15) == 6) {
                    hitTiming[lane] = 2;
                    bonusRunPosition = levelData[lane][viewColumn] >> 4;
                    bonusHit = 1;
                    target = viewColumn;
                } else if (lastHit != viewColumn + 1 && (levelData[lane][viewColumn + 1] & 15) == 6) {
                    hitTiming[lane] = 2;
                    bonusRunPosition = levelData[lane][viewColumn + 1] >> 4;
                    bonusHit = 1;
                    target = viewColumn + 1;
                } else if (lastHit != viewColumn - 1 && (levelData[lane][viewColumn - 1] & 15) == 6) {
                    hitTiming[lane] = 3;
                    bonusRunPosition = levelData[lane][viewColumn - 1] >> 4;
                    bonusHit = 1;
                    target = viewColumn - 1;
                } else if (lastHit != viewColumn - 2 && viewColumn - 2 >= 0 && (levelData[lane][viewColumn - 2] & 15) == 6) {
                    hitTiming[lane] = 3;
                    bonusRunPosition = levelData[lane][viewColumn - 2] >> 4;
                    bonusHit = 1;
                    target = viewColumn - 2;
                } else if (lastHit != viewColumn + 2 && viewColumn + 2 < mapLength && (levelData[lane][viewColumn + 2] & 15) == 6) {
                    hitTiming[lane] = 1;
                    bonusRunPosition = levelData[lane][viewColumn + 2] >> 4;
                    bonusHit = 1;
                    target = viewColumn + 2;
                    if (hitColumns[lane][lastHitSlot[lane]] != target) {
                        setLaneAnimation(lane, 5);
                    }
                } else if (viewColumn + 3 < mapLength && (levelData[lane][viewColumn + 3] & 15) == 6) {
                    hitTiming[lane] = 1;
                    setLaneAnimation(lane, 5);
                    bonusRunPosition = levelData[lane][viewColumn + 3] >> 4;
                    bonusHit = 1;
                    target = viewColumn + 3;
                } else if (levelData[lane][viewColumn - 1] != 2 && levelData[lane][viewColumn] != 2 && levelData[lane][viewColumn + 1] != 2
                        && (viewColumn + 2 >= mapLength || levelData[lane][viewColumn + 2] != 2) && (viewColumn + 3 >= mapLength || levelData[lane][viewColumn + 3] != 2)) {
                    hitTiming[lane] = 0;
                    trailState[lane] = 0;
                    if (laneSprites[lane - 1].animation == 1) {
                        setLaneAnimation(lane, 6);
                    }
                } else {
                    hitTiming[lane] = -1;
                }


                boolean noteAhead = false;

                if (viewColumn + 2 < mapLength && (levelData[lane][viewColumn + 2] == 1 || (levelData[lane][viewColumn + 2] & 15) == 6)
                        || viewColumn + 3 < mapLength && (levelData[lane][viewColumn + 3] == 1 || (levelData[lane][viewColumn + 3] & 15) == 6)
                        || viewColumn + 4 < mapLength && (levelData[lane][viewColumn + 4] == 1 || (levelData[lane][viewColumn + 4] & 15) == 6)) {
                    noteAhead = true;
                }

                // The release case falls through into case 0 after updating the hold, so a release
                // also runs the late-miss check.
                switch (laneKeyState[lane]) {
                    case -1:
                        // Releasing exactly at the end of a held trail (previous cell 2, current
                        // not) gives a 20-based bonus. Releasing inside the trail marks trailState
                        // 6, which changes the trail's palette.
                        if (holdState[lane] == 1 && levelData[lane][viewColumn - 1] == 2 && levelData[lane][viewColumn] != 2) {
                            if (storyMode) {
                                levelScore += 20 * comboMultiplier * feverFactor / chartTable[stageTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                levelScore += 20 * comboMultiplier * feverFactor / chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else if (levelData[lane][viewColumn] == 2) {
                            trailState[lane] = 6;
                        }

                        holdState[lane] = 2;
                        if (laneSprites[lane - 1].animation == 1) {
                            setLaneAnimation(lane, 6);
                        }
                    case 0:
                        // A note found two columns late in a lane with no hit in the last two
                        // columns counts as missed.
                        if (hitTiming[lane] == 3 && target == viewColumn - 2 && viewColumn - hitColumns[lane][lastHitSlot[lane]] > 2) {
                            ++missesSinceHit;
                            registerMiss();
                            ++missCount;
                            holdState[lane] = 2;
                        } else if (hitTiming[lane] != -1 && levelData[lane][viewColumn + 1] != 2) {
                            holdState[lane] = 0;
                        }
                        break;
                    case 1:
                        switch (hitTiming[lane]) {
                            // Pressing inside a trail is a miss.
                            case -1:
                                registerMiss();
                                holdState[lane] = 2;
                                break;
                            case 0:
                                // A press with nothing near counts in strayPressesSinceHit (shown by
                                // drawMissStreak) and breaks the combo.
                                ++strayPressesSinceHit;
                                registerMiss();
                                if (!noteAhead) {
                                    setLaneAnimation(lane, 3);
                                }

                                holdState[lane] = 2;
                                break;
                            case 1:
                                // A hit records its column in the lane's ring so the note is not
                                // found again, then scores it.
                                if (hitColumns[lane][lastHitSlot[lane]] != target) {
                                    lastHitSlot[lane] = ++lastHitSlot[lane] % 5;
                                    hitColumns[lane][lastHitSlot[lane]] = target;
                                    holdState[lane] = 1;
                                    addEarlyHit(lane);
                                    if (bonusHit != 0 && !feverActive) {
                                        bonusStreak++;
                                        // The last note of a bonus run triggers chargeBonus on every
                                        // hit. Other bonus notes trigger it on every second one,
                                        // counted by bonusStreak.
                                        if (bonusRunPosition == 2 || bonusStreak % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            markerLane = lane;
                                        }
                                    }

                                    // The lane shows a plain hit animation when no trail cell
                                    // follows within four columns, otherwise the hold animation 1.
                                    if (isLaneFree(lane)) {
                                        setLaneAnimation(lane, 0);
                                    } else {
                                        setLaneAnimation(lane, 1);
                                    }

                                    pieceTimer[lane] = 0;
                                }
                                break;

                            case 2:
                                if (hitColumns[lane][lastHitSlot[lane]] != target) {
                                    lastHitSlot[lane] = ++lastHitSlot[lane] % 5;
                                    holdState[lane] = 1;
                                    hitColumns[lane][lastHitSlot[lane]] = target;
                                    addOnTimeHit(lane);
                                    if (bonusHit != 0 && !feverActive) {
                                        bonusStreak++;
                                        if (bonusRunPosition == 2 || bonusStreak % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            markerLane = lane;
                                        }
                                    }

                                    if (isLaneFree(lane)) {
                                        setLaneAnimation(lane, 4);
                                    } else {
                                        setLaneAnimation(lane, 1);
                                    }

                                    pieceTimer[lane] = 0;
                                }
                                break;
                            case 3:
                                if (hitColumns[lane][lastHitSlot[lane]] != target) {
                                    lastHitSlot[lane] = ++lastHitSlot[lane] % 5;
                                    hitColumns[lane][lastHitSlot[lane]] = target;
                                    holdState[lane] = 1;
                                    addLateHit(lane);
                                    if (bonusHit != 0 && !feverActive) {
                                        bonusStreak++;
                                        if (bonusRunPosition == 2 || bonusStreak % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            markerLane = lane;
                                        }
                                    }

                                    if (isLaneFree(lane)) {
                                        setLaneAnimation(lane, 0);
                                    } else {
                                        setLaneAnimation(lane, 1);
                                    }

                                    pieceTimer[lane] = 0;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        // While held: nothing near ends the hold, staying inside a trail after a
                        // hit scores 20-based points each frame, and a late note reached while not
                        // holding counts a miss.
                        if (hitTiming[lane] == 0) {
                            holdState[lane] = 2;
                        } else if (holdState[lane] == 1 && hitTiming[lane] == -1) {
                            trailState[lane] = 5;
                            if (storyMode) {
                                levelScore += 20 * comboMultiplier * feverFactor / chartTable[stageTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                levelScore += 20 * comboMultiplier * feverFactor / chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else {
                            if (holdState[lane] == 2 && hitTiming[lane] == 3) {
                                registerMiss();
                                ++missesSinceHit;
                                ++missCount;
                            }

                            holdState[lane] = 2;
                        }
                }

                // The last note of a bonus run found two columns late restarts the every-second-bonus
                // count.
                if (bonusRunPosition == 2 && target == viewColumn - 2) {
                    bonusStreak = 0;
                }
            }
        }

        if (playPhase != 1) {
            for (int lane = 1; lane < 4; lane++) {
                // Anchors are drawn for lanes whose sprite is idle (5) or finished, and for all
                // lanes near the map end.
                if (viewColumn > mapLength - 2 || laneSprites[lane - 1].animation == 5 || laneSprites[lane - 1].isDone()) {
                    if (feverActive) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(lane - 1);
                    }

                    sprites[1].drawFrame(GameCanvas.graphics, 1, laneAnchorX[lane] - 1, laneAnchorY[lane], 0);
                }
            }
        }

        if (viewColumn > 0 && viewColumn < mapLength - 1 && playPhase != 1) {
            for (int lane = 1; lane < 4; lane++) {
                int animation = laneSprites[lane - 1].animation;
                // A finished sprite returns to the idle animation 5.
                if (laneSprites[lane - 1].isDone()) {
                    laneSprites[lane - 1].setAnimation(5, -1);
                }

                if (animation != 5) {
                    int layer = lane - 1;
                    if (feverActive) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(layer);
                    }

                    laneSprites[layer].draw();
                }
            }
        }

        if (!markerSprite.isDone()) {
            markerSprite.update(GameCanvas.frameDelta);
            if (feverActive) {
                sprites[1].setPalette(3);
            } else {
                sprites[1].setPalette(markerLane - 1);
            }

            markerSprite.setPosition(laneAnchorX[markerLane], laneAnchorY[markerLane]);
            markerSprite.draw();
        }

        int palette = 0;
        int near = 1;

        // Draws 49 rows, from viewColumn - 28 to viewColumn + 20. distance = step - 21, so near
        // stays 1 for steps 0..24 (distance up to 3) and drops to 0 from step 25 on, because it is
        // never set back.
        for (int step = 0; step <= 48; step++) {
            int row = viewColumn + step - 28;
            int distance;
            if ((distance = step - 21) > 3) {
                near = 0;
            }

            if (row >= 0 && row < levelData[1].length && playPhase != 1) {
                for (int lane = 1; lane < 4; lane++) {
                    boolean hasNote = levelData[lane][row] == 1 || (levelData[lane][row] & 15) == 6;
                    boolean isBonus = (levelData[lane][row] & 15) == 6;
                    if (hasNote) {
                        boolean alreadyHit = false;
                        if (distance < 28) {
                            int start = 0;
                            // If the ring has wrapped (the slot after the newest is filled) the
                            // search starts at the newest; all five slots are checked either way.
                            if (hitColumns[lane][(lastHitSlot[lane] + 1) % 5] != -1) {
                                start = lastHitSlot[lane];
                            }

                            for (int slot = 0; slot < 5; slot++) {
                                if (hitColumns[lane][(start + slot) % 5] == row) {
                                    alreadyHit = true;
                                    break;
                                }
                            }
                        }

                        // Find the end of the hold trail that follows this note.
                        int end;
                        for (end = row + 1; end < levelData[lane].length && levelData[lane][end] == 2; end++) {
                        }

                        int length;
                        if ((length = end - row) > 1) {
                            int tailPosition;
                            // The tail step is 26 minus the note's distance plus trail length, at
                            // least 0; e.g. distance 5 and length 4 give 17.
                            if ((tailPosition = 26 - (distance + length)) < 0) {
                                tailPosition = 0;
                            }

                            setLanePoint(lane, tailPosition);
                            // setLanePoint is followed by reads of pointScale, pointY and
                            // pointX. The tail's values are copied here before the second call
                            // changes them.
                            int tailFrame = pointScale;
                            int tailY = pointY;
                            int tailX = pointX;
                            // The head of a hit or near note is pinned at the anchor step 19.
                            if (alreadyHit || near != 0) {
                                setLanePoint(lane, 19);
                            } else {
                                setLanePoint(lane, 26 - distance);
                            }

                            int headY = pointY;
                            if (feverActive) {
                                palette = 7;
                            } else if (alreadyHit && trailState[lane] == 5) {
                                switch (lane) {
                                    case 1:
                                        palette = 1;
                                        break;
                                    case 2:
                                        palette = 3;
                                        break;
                                    case 3:
                                        palette = 5;
                                    default:
                                        break;
                                }
                            } else if (near == 0 && (!alreadyHit || trailState[lane] != 6 && holdState[lane] != 2)) {
                                switch (lane) {
                                    case 1:
                                        palette = 0;
                                        break;
                                    case 2:
                                        palette = 2;
                                        break;
                                    case 3:
                                        palette = 4;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                palette = 6;
                            }

                            // Trails are drawn by clipping a full-lane frame of sprites[2] to the
                            // span between tail and head, then the tail cap frame 2 + size class.
                            if (headY - tailY > 0) {
                                if (lane == 2) {
                                    sprites[2].setPalette(palette);
                                    GameCanvas.setClip(0, tailY, GameCanvas.screenWidth(), headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 76, 0);
                                } else if (lane == 3) {
                                    sprites[2].setPalette(palette);
                                    int clipWidth;
                                    if (tailX < GameCanvas.screenWidth() - 20) {
                                        clipWidth = GameCanvas.screenWidth() - 20;
                                    } else {
                                        clipWidth = tailX;
                                    }

                                    GameCanvas.setClip(0, tailY, clipWidth, headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                                } else if (lane == 1) {
                                    sprites[2].setPalette(palette);
                                    int clipX;
                                    if (tailX > 20) {
                                        clipX = 20;
                                    } else {
                                        clipX = tailX;
                                    }

                                    GameCanvas.setClip(clipX, tailY, GameCanvas.screenWidth(), headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 1, 0, GameCanvas.screenHeight(), 1);
                                }

                                GameCanvas.setClip(0, 87, 128, 73);
                                sprites[2].drawFrame(GameCanvas.graphics, 2 + tailFrame, tailX, tailY, 0);
                            }
                        }

                        // Unhit notes past step 21 get a head at step 26 - distance; e.g. distance
                        // 7 gives step 19, the anchor.
                        if (!alreadyHit && step > 21) {
                            setLanePoint(lane, 26 - distance);
                            GameCanvas.setClip(0, 87, 128, 73);
                            drawNoteHead(lane - 1, pointX, pointY);
                            if (isBonus && !feverActive) {
                                counterLane = lane;
                                drawBonusNoteMark(lane - 1, pointX, pointY - 3);
                            }

                            if (hitTiming[lane] == 1 || hitTiming[lane] == 2 || hitTiming[lane] == 3) {
                                // While a note is in range, the text 3 + lane is drawn at the
                                // lane's anchor.
                                drawFontText(1, textFont, "" + (3 + lane), laneAnchorX[lane], laneAnchorY[lane] + 5, 3);
                            }
                        }
                    }
                }
            }
        }

        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    private static void updateFeverChange() {
        // bonusToggled is true for exactly one tick after feverActive changes. The XOR must read
        // feverWasActive before feverWasActive takes the new value.
        bonusToggled = feverActive ^ feverWasActive;
        feverWasActive = feverActive;
    }

    /**
     * One play tick: tracks fever changes, the song clock, the fever timer and effects, and starts
     * the track once the lead-in ends.
     */
    private static void updateTick() throws Exception {
        updateFeverChange();
        updateSongPosition();
        if (feverActive && !effectsPlaying) {
            updateBonus();
        }

        if (effectsPlaying) {
            updateEffects();
        }

        // Runs once per level, on the first tick once the lead-in is over. songStarted blocks
        // repeats until resetLevel clears it.
        if (!songStarted && songPosition >= 0L) {
            playPhase = 2;
            long currentTimeMillis = System.currentTimeMillis();
            if (storyMode) {
                playTrackOnce(chartTable[(stageTable[currentLevel * 5 + 0] * 4 + 0)]);
            } else {
                playTrackOnce(chartTable[levelInfo[currentLevel * 3 + 0] * 4 + 0]);
            }

            songStarted = true;
            // Shift the start time by how long starting the level took.
            songStart = GameCanvas.clockMillis + (System.currentTimeMillis() - currentTimeMillis);
            songPosition = 0L;
        }

        tickCount++;
    }

    /**
     * A miss also clears the bonus count used for chargeBonus.
     */
    private static void registerMiss() {
        bonusStreak = 0;
        updateCombo(false, -1);
    }

    /**
     * Both effect sprites draw at their own positions.
     */
    private static void drawEffects() {
        effectSpriteA.draw();
        effectSpriteB.draw();
    }

    private static void drawMissStreak() throws Exception {
        // Exactly one miss shows a centred label. Two or more show two labels. missLabelBand
        // restarts the animations only when the count crosses between these bands.
        if (missesSinceHit + strayPressesSinceHit < 2 && missesSinceHit + strayPressesSinceHit > 0) {
            if (missLabelBand != 0) {
                missLabelBand = 0;
                missSprite.setAnimation(0, -1);
            }

            missSprite.setPosition(64, (GameCanvas.screenHeight() >> 1) - 18 - 25);

            missSprite.draw();
            missSprite.update(GameCanvas.frameDelta);
        } else if (missesSinceHit + strayPressesSinceHit >= 2) {
            if (missLabelBand != 1) {
                missLabelBand = 1;
                missSprite.setAnimation(0, -1);
                secondMissSprite.setAnimation(1, -1);
            }

            missSprite.setPosition(39, (GameCanvas.screenHeight() >> 1) - 18 - 20);
            missSprite.draw();
            missSprite.update(GameCanvas.frameDelta);
            secondMissSprite.setPosition(89, (GameCanvas.screenHeight() >> 1) - 18 - 20);

            secondMissSprite.draw();
            secondMissSprite.update(GameCanvas.frameDelta);
        } else {
            missLabelBand = -1;
        }

        if (missesSinceHit != 0) {
            // Text 3 shows while misses since the last hit are nonzero, shaking by one pixel on
            // odd frames.
            drawFontText(1, textFont, GameCanvas.getText(3), 64, (GameCanvas.screenHeight() >> 1) - 18 + GameCanvas.frameCounter % 2, 3);
        }

        // More than two misses set missFlashTimer to 100.
        if (missesSinceHit + strayPressesSinceHit > 2) {
            missFlashTimer = 100;
        }

    }

    /**
     * A fever doubles scores for 10000 ms; updateBonus counts it down.
     */
    private static void startBonus() {
        feverActive = true;
        feverFactor = 2;
        feverTimeLeft = 10000;
    }

    /**
     * Ignored during a fever; adds charge and plays the meter flash unless the meter already shows
     * full (state 2).
     */
    private static void chargeBonus() {
        if (feverActive) {
            return;
        }
        addBonusCharge();
        markerSprite.setAnimation(8, 1);
        if (bonusMeterState != 2) {
            bonusMeterState = 1;
        }
    }

    private static void addBonusCharge() {
        // Charge grows with bonusStreak, e.g. a streak of 3 with chargePerHit 2 adds 6; values at
        // or above fullScale become exactly fullScale, which checkBonusTrigger needs.
        bonusMeter += bonusStreak * chargePerHit;
        if (bonusMeter + 1 > GameCanvas.fullScale) {
            bonusMeter = GameCanvas.fullScale;
        }
    }

    private static void updateBonus() throws Exception {
        if (feverActive && !effectsPlaying) {
            // During a fever bonusMeter mirrors the time left, scaled from 10000 ms to fullScale;
            // at 0 the fever ends and the factor returns to 1.
            feverTimeLeft -= GameCanvas.frameDelta;
            bonusMeter = GameCanvas.fromFixed(GameCanvas.toFixed(GameCanvas.fullScale) / 10000 * feverTimeLeft);
            if (feverTimeLeft <= 0) {
                bonusMeter = 0;
                feverFactor = 1;
                feverActive = false;
                bonusMeterState = 0;
            }
        }
    }

    /**
     * Clears all 26 entries.
     */
    private static void clearLaneBuffer() {
        for (int i = 25; i >= 0; i--) {
            laneBuffer[i] = 0;
        }
    }

    /**
     * Percent at or above which meterLevel is 3; midThreshold below is the percent for 2.
     */
    private static int highThreshold() {
        return levelConfig[15];
    }

    private static int midThreshold() {
        return levelConfig[14];
    }

    private static int satisfactionPercent() {
        return GameCanvas.fromFixed(satisfactionMeter * 100);
    }

    /**
     * Converts levelConfig percentages into meter parameters: [2] start value, [3] and [4] the hit
     * gain range, [5] and [6] the miss loss range, [7] the streak step, [11] and [12] the fever
     * scales.
     */
    private static void initLevelStats() {
        satisfactionMeter = GameCanvas.toFixed(levelConfig[2]) / 100;
        valueX = GameCanvas.toFixed(levelConfig[8]);
        feverGainScale = GameCanvas.toFixed(levelConfig[11]) / 100;
        feverLossAdjust = GameCanvas.toFixed(levelConfig[12]) / 100;
        gainRange = GameCanvas.toFixed(levelConfig[4] - levelConfig[3]);
        lossRange = GameCanvas.toFixed(levelConfig[6] - levelConfig[5]);
        lossStreakStep = GameCanvas.fixedDiv(GameCanvas.toFixed(levelConfig[7]), GameCanvas.toFixed(100));
        feverActive = false;
        pieceCount = 0;
        failTime = -1L;
    }

    /** Updates the satisfaction meter for a hit or a miss. */
    private static void updateSatisfactionMeter(boolean hit) {
        if (hit) {
            // Hit gain is [3] plus gainRange times the room left to full, so it shrinks as the
            // meter fills; a fever scales it by feverGainScale.
            int gain = GameCanvas.toFixed(levelConfig[3]) + GameCanvas.fixedMul(gainRange, GameCanvas.fullScale - satisfactionMeter);
            if (feverActive) {
                gain = GameCanvas.fromFixed(gain * feverGainScale);
            }
            satisfactionMeter += GameCanvas.fixedDiv(gain, GameCanvas.toFixed(100));
            missStreak = 0;
        } else {
            // Miss loss is [5] plus lossRange times the current meter, grown by the miss streak; a
            // fever adds feverLossAdjust of it.
            int loss = GameCanvas.toFixed(levelConfig[5]) + GameCanvas.fixedMul(lossRange, satisfactionMeter);
            int adjust = GameCanvas.fixedMul(GameCanvas.toFixed(missStreak), lossStreakStep);
            int totalLoss = loss + GameCanvas.fixedMul(loss, adjust);
            if (feverActive) {
                totalLoss += GameCanvas.fromFixed(totalLoss * feverLossAdjust);
            }
            satisfactionMeter -= GameCanvas.fixedDiv(totalLoss, GameCanvas.toFixed(100));
            missStreak++;
        }
        if (satisfactionMeter > GameCanvas.fullScale) {
            satisfactionMeter = GameCanvas.fullScale;
        }
        // levelConfig[15] and [14] are percentages, as the speed cheat in updateGame reads them.
        if (satisfactionPercent() >= levelConfig[15]) {
            meterLevel = 3;
        } else if (satisfactionPercent() >= levelConfig[14]) {
            meterLevel = 2;
        } else {
            meterLevel = 1;
        }
        if (satisfactionMeter < 0) {
            satisfactionMeter = 0;
            // Only the first fail sets failTime and ends the song; errors from stopping are
            // ignored so endMessageId is still set.
            if (failTime == -1L) {
                failTime = songPosition;
                try {
                    stopMidi();
                    endSong();
                } catch (Exception ex) {
                }
                endMessageId = 21;
                return;
            }
        } else if (satisfactionMeter > GameCanvas.fullScale) {
            satisfactionMeter = GameCanvas.fullScale;
        }
    }

    /**
     * Puts all three lane sprites on the idle animation 5.
     */
    private static void resetLaneAnimations() {
        for (int i = 0; i <= 2; i++) {
            laneSprites[i].setAnimation(5, -1);
        }
    }

    private static boolean isLaneFree(int lane) {
        // True when no trail cell lies in the five columns from viewColumn.
        if (levelData[lane][viewColumn] != 2 && levelData[lane][viewColumn + 1] != 2 && levelData[lane][viewColumn + 2] != 2 && levelData[lane][viewColumn + 3] != 2
                && levelData[lane][viewColumn + 4] != 2) {
            return true;
        }
        return false;
    }

    private static void updateLaneAnimations() {
        for (int i = 0; i <= 2; i++) {
            laneSprites[i].update(GameCanvas.frameDelta);
        }
    }

    /**
     * Animation 1 plays in direction -1, others forward; restarting the same forward animation
     * first resets it with (-1, 1).
     */
    private static void setLaneAnimation(int lane, int animation) {
        int direction = 1;
        if (animation == 1) {
            direction = -1;
        }
        if (laneSprites[lane - 1].animation == animation && direction > 0) {
            laneSprites[lane - 1].setAnimation(-1, 1);
        }
        laneSprites[lane - 1].setAnimation(animation, direction);
    }

    private static void checkBonusTrigger() throws Exception {
        // The bonus starts only on a completely full meter, in playPhase 2, and never while one is
        // running.
        if (GameCanvas.isKeyPressed(6) && bonusMeter == GameCanvas.fullScale && playPhase == 2 && !feverActive) {
            startBonus();
        }
    }

    /**
     * Item 1 asks to erase when a save exists; item 0 toggles sound, restarting music after 100 ms
     * when turned on, or stopping it and saving when turned off.
     */
    private static void confirmOption() throws Exception {
        if (selectedItem == 1) {
            if (hasSavedProgress && questionState != 2 && questionState != 1) {
                setQuestion(2);
                return;
            }
        } else if (selectedItem == 0) {
            soundOn = !soundOn;
            if (soundOn) {
                actionDelay = 100;
                return;
            }
            stopAllMusic();
            saveData();
        }
    }

    /**
     * Two items: 0 toggles sound, 1 erases the saved game. Item 1 is skipped when there is no saved
     * progress, and moving past either end wraps.
     */
    private static void moveOptionsCursor() throws Exception {
        if (GameCanvas.isKeyPressed(2)) {
            selectedItem++;
            if (!hasSavedProgress && selectedItem == 1) {
                selectedItem++;
            }
            if (selectedItem < 2) {
                return;
            }
        } else {
            if (!GameCanvas.isKeyPressed(1)) {
                return;
            }
            selectedItem--;
            if (!hasSavedProgress && selectedItem == 1) {
                selectedItem--;
            }
            if (selectedItem >= 0) {
                return;
            }
            if (hasSavedProgress) {
                selectedItem = 1;
                return;
            }
        }
        selectedItem = 0;
    }

    /**
     * Draws the sound row with its on or off text and the erase row below it.
     */
    private static void drawOptions() throws Exception {
        int x = GameCanvas.screenWidth() >> 4;
        String soundText;
        if (soundOn) {
            soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(280)).toString();
        } else {
            soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(281)).toString();
        }
        // Row spacing matches drawOptionsCursor, which places the cursor at 45 + row * lineHeight.
        int lineHeight = barSprite.frameHeight(0) + 3;
        int y = 0 * lineHeight + 45 + 3;
        if (selectedItem == 0) {
            drawString(1, textFont, soundText, x + menuSlideX, y, 20);
        } else {
            drawString(0, textFont, soundText, x + menuSlideX, y, 20);
        }
        String eraseText = GameCanvas.getText(279);
        int nextY = y + lineHeight;
        if (selectedItem == 1) {
            drawString(1, textFont, eraseText, x + menuSlideX, nextY, 20);
            return;
        }
        if (hasSavedProgress) {
            drawString(0, textFont, eraseText, x + menuSlideX, nextY, 20);
            return;
        }
        // An item that cannot be chosen is drawn in grey.
        drawString(2, textFont, eraseText, x + menuSlideX, nextY, 20);
    }

    /**
     * The cursor bar follows selectedItem, hidden while a question is open.
     */
    private static void drawOptionsCursor() {
        if (questionState != 2 && questionState != 1) {
            barSprite.drawFrame(GameCanvas.graphics, 1, 0, selectedItem * (barSprite.frameHeight(0) + 3) + 45, 0);
            return;
        }
    }

    /**
     * Draws seven rows 14 pixels apart from y 20 with the cursor bar; the selected row blinks
     * while confirming. Texts are 15, 5, 6, the sound row (13 with 11 or 12), 8, 9 and 10.
     */
    private static void drawPauseMenu() throws Exception {
        if (actionMode != 1 && actionMode != 6) {
            drawMenuBackground();
            barSprite.drawFrame(GameCanvas.graphics, 1, 0, 17 + selectedRow * 14, 0);
            int palette0 = selectedRow == 0 ? 1 : 0;
            if (confirming && palette0 == 1 && confirmTimer % 6 > 2) {
                palette0 = 0;
            }
            drawString(palette0, textFont, GameCanvas.getText(15), 15, 20, 20);
            int palette1 = selectedRow == 1 ? 1 : 0;
            if (confirming && palette1 == 1 && confirmTimer % 6 > 2) {
                palette1 = 0;
            }
            drawString(palette1, textFont, GameCanvas.getText(5), 15, 34, 20);
            int palette2 = selectedRow == 2 ? 1 : 0;
            if (confirming && palette2 == 1 && confirmTimer % 6 > 2) {
                palette2 = 0;
            }
            drawString(palette2, textFont, GameCanvas.getText(6), 15, 48, 20);
            int palette3 = selectedRow == 3 ? 1 : 0;
            if (confirming && selectedRow == 3 && confirmTimer % 6 > 2) {
                palette3 = 0;
            }
            String soundText;
            if (soundOn) {
                soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(11)).toString();
            } else {
                soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(12)).toString();
            }
            drawString(palette3, textFont, soundText, 15, 62, 20);
            int palette4 = selectedRow == 4 ? 1 : 0;
            if (confirming && selectedRow == 4 && confirmTimer % 6 > 2) {
                palette4 = 0;
            }
            drawString(palette4, textFont, GameCanvas.getText(8), 15, 76, 20);
            int palette5 = selectedRow == 5 ? 1 : 0;
            if (confirming && selectedRow == 5 && confirmTimer % 6 > 2) {
                palette5 = 0;
            }
            drawString(palette5, textFont, GameCanvas.getText(9), 15, 90, 20);
            int palette6 = selectedRow == 6 ? 1 : 0;
            if (confirming && selectedRow == 6 && confirmTimer % 6 > 2) {
                palette6 = 0;
            }
            drawString(palette6, textFont, GameCanvas.getText(10), 15, 104, 20);
            return;
        }
    }

    private static void drawMenuBackground() throws Exception {
        drawBackground();
    }

    private static void setSoftkeyMode(int mode) {
        softkeyMode = mode;
    }

    /**
     * Draws the icons for softkeyMode in the bottom corners: frame 2 on the left for modes 0 to 2,
     * frame 2 on the right for 1 and 4, frame 3 on the right for 2 and 3, frame 5 on the left for
     * 7 and frame 4 on the left for 6.
     */
    private static void drawSoftkeys() {
        if (iconSprite == null && GameCanvas.screenMode != 0 || softkeyMode == 20) {
            return;
        }
        if (softkeyMode == 0 || softkeyMode == 1 || softkeyMode == 2) {
            iconSprite.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenHeight() - iconSprite.frameHeight(2), 0);
        }
        if (softkeyMode == 1 || softkeyMode == 4) {
            iconSprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth() - iconSprite.frameWidth(2), GameCanvas.screenHeight() - iconSprite.frameHeight(2), 0);
        }
        if (softkeyMode == 7) {
            iconSprite.drawFrame(GameCanvas.graphics, 5, 0, GameCanvas.screenHeight() - iconSprite.frameHeight(5), 0);
        }
        if (softkeyMode == 2 || softkeyMode == 3) {
            iconSprite.drawFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth() - iconSprite.frameWidth(3), GameCanvas.screenHeight() - iconSprite.frameHeight(3), 0);
        }
        if (softkeyMode == 6) {
            iconSprite.drawFrame(GameCanvas.graphics, 4, 0, GameCanvas.screenHeight() - iconSprite.frameHeight(4), 0);
        }
    }

    /**
     * Eases the bar toward the meter scaled to 42 pixels, then redraws the face and bar only when
     * the bar changed; the face frame is bar * 4 / 42, capped at 3.
     */
    private static void drawSatisfactionHud() throws Exception {
        int percent = satisfactionPercent();
        int target = GameCanvas.fromFixed(satisfactionMeter * 42);
        satisfactionBar += GameCanvas.fromFixed((target - satisfactionBar) * GameCanvas.smoothing);
        if (satisfactionBar != drawnSatisfactionBar) {
            drawnSatisfactionBar = satisfactionBar;
            GameCanvas.setClip(31, 0, 53, 16);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            int face;
            if ((face = satisfactionBar * 4 / 42) >= 4) {
                face = 3;
            }
            sprites[0].drawFrame(GameCanvas.graphics, 1 + face, 3, 3, 0);
            sprites[0].drawFrame(GameCanvas.graphics, 8, 3 + satisfactionBar, 3, 0);
        }
        // The score is redrawn only when levelScore changed.
        String scoreText = new StringBuffer().append(levelScore).toString();
        if (drawnScore != levelScore) {
            drawnScore = levelScore;
            GameCanvas.setClip(2, 3, 27, 9);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            drawString(0, smallFont, scoreText, 26 - scoreText.length(), 6, 10);
        }
        // A red frame warns when satisfaction is too low.
        if (percent <= 3 && pieceCount > percent) {
            GameCanvas.setColor(16711680);
            GameCanvas.drawRect(0, 0, GameCanvas.screenWidth() - 1, GameCanvas.screenHeight() - 1);
        }
    }

    /**
     * Draws the frame of the time bar, three pixels wide from y 20 to 71, into the given Graphics.
     */
    private static void drawTimeBarFrame(Graphics graphics) {
        graphics.setColor(12097624);
        graphics.fillRect(0, 20, 3, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 21, 1, 50);
        graphics.setColor(12097624);
        graphics.fillRect(1, 21, 1, 50);
        graphics.setColor(0);
        graphics.fillRect(2, 21, 1, 50);
        graphics.setColor(12097624);
        graphics.fillRect(0, 71, 3, 1);
    }

    private static void fillTimeBar() {
        GameCanvas.graphics.setColor(50919);
        GameCanvas.graphics.fillRect(1, 21, 1, 50);
    }

    private static void drawTimeBar() throws Exception {
        drawTimeBarFrame(GameCanvas.graphics);
        int fill;
        if (songPosition < 0L) {
            fill = 0;
        } else {
            int duration;
            if (storyMode) {
                // Song tables hold 5 ints per level in stageTable and 3 in levelInfo. Entry 1 of
                // each is the duration.
                duration = stageTable[currentLevel * 5 + 1];
            } else {
                duration = levelInfo[currentLevel * 3 + 1];
            }
            // Fill height is songPosition/duration times the track length. With a 6 px marker the
            // track is 44 px, so halfway gives 22 px.
            fill = GameCanvas.fromFixed(GameCanvas.fixedMul(GameCanvas.fixedDiv(GameCanvas.toFixed((int) songPosition), GameCanvas.toFixed(duration)), GameCanvas.toFixed(50 - sprites[0].frameHeight(12))));
        }
        if (fill < 0) {
            fill = 0;
        } else if (fill > 50 - sprites[0].frameHeight(12)) {
            fill = 50 - sprites[0].frameHeight(12);
        }
        GameCanvas.setClip(0, 21 + (50 - sprites[0].frameHeight(12)) - fill, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        fillTimeBar();
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        sprites[0].drawFrame(GameCanvas.graphics, 12, 0, 71 - fill, 0);
    }

    /**
     * Paints the full bar in four bands inside the clip set by drawBonusMeter.
     */
    private static void fillBonusBar() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(94, 4, 30, 6);
        GameCanvas.graphics.setColor(2682928);
        GameCanvas.graphics.fillRect(95, 5, 29, 1);
        GameCanvas.graphics.setColor(15263896);
        GameCanvas.graphics.fillRect(95, 6, 29, 2);
        GameCanvas.graphics.setColor(2682928);
        GameCanvas.graphics.fillRect(95, 8, 29, 1);
    }

    /**
     * Eases bonusBar toward the meter, redraws the bar area when it changes or a meter animation
     * runs, shows the ready prompt while full, then drives meterSprite from bonusMeterState.
     */
    private static void drawBonusMeter() throws Exception {
        int target = GameCanvas.fromFixed(bonusMeter * GameCanvas.fullScale);
        bonusBar += GameCanvas.fromFixed((target - bonusBar) * GameCanvas.smoothing);
        int barX = 92 + (32 - GameCanvas.fromFixed(32 * (GameCanvas.toFixed(bonusBar) / GameCanvas.fullScale)));
        if (bonusBar != drawnBonusBar || bonusMeterState == 1 || bonusMeterState == 2) {
            GameCanvas.setClip(90, 0, 38, 11);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
        }
        GameCanvas.graphics.setClip(barX, 4, 32, 6);
        if (meterSprite.isDone() && (bonusBar != drawnBonusBar || bonusMeterState == 1 || bonusMeterState == 2)) {
            GameCanvas.graphics.setClip(barX, 4, 32, 6);
            fillBonusBar();
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        // When full, text 31 shows for 40 frames and text 32 stays after that.
        if (bonusMeter == GameCanvas.fullScale && playPhase != 4) {
            if (readyPromptTimer == -1) {
                readyPromptTimer = 40;
                bonusMeterState = 2;
            }
            if (readyPromptTimer > 0) {
                readyPromptTimer--;
                drawStringIfLoaded(0, textFont, GameCanvas.getText(31), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 2, 3);
            } else {
                drawStringIfLoaded(0, textFont, GameCanvas.getText(32), GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 2) - 18 + 8, 3);
            }
        } else {
            readyPromptTimer = -1;
        }
        if (bonusMeterState == 0) {
            if (meterSprite.animation > 0) {
                meterSprite.setAnimation(-1, 1);
                return;
            }
        } else {
            if (bonusMeterState == 1) {
                if (meterSprite.animation != 0) {
                    meterSprite.setAnimation(0, 1);
                    return;
                }
                if (!meterSprite.isDone()) {
                    meterSprite.update(GameCanvas.frameDelta);
                    meterSprite.draw();
                    return;
                }
                bonusMeterState = 0;
                meterSprite.setAnimation(-1, 1);
                return;
            }
            if (bonusMeterState == 2) {
                if (meterSprite.animation != 1) {
                    meterSprite.setAnimation(1, 0);
                    return;
                }
                GameCanvas.graphics.setClip(barX, 4, 32, 5);
                meterSprite.update(GameCanvas.frameDelta);
                meterSprite.draw();
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
        }
    }

    /**
     * Draws the combo count, then, only when the multiplier or lit pip count changed, seven
     * mirrored pip pairs whose frames show the multiplier. litPips is the combo, capped at 35,
     * modulo 8.
     */
    private static void drawCombo() throws Exception {
        String comboText = new StringBuffer().append(currentCombo).toString();
        drawString(0, smallFont, comboText, 124 - comboText.length(), 21, 10);
        int litPips = (currentCombo > 35 ? 35 : currentCombo) % 8;
        int multiplier;
        if ((multiplier = comboMultiplier * feverFactor) == drawnMultiplier && drawnLitPips == litPips) {
            return;
        }
        drawnMultiplier = multiplier;
        drawnLitPips = litPips;
        GameCanvas.setClip(15, 88, 98, 4);
        GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        // Multipliers 10 and 8 become 8 and 7 and then everything drops by one, giving frame
        // groups 0 to 4 for 1 to 5, 5 for 6, 6 for 8 and 7 for 10.
        if (multiplier == 10) {
            multiplier -= 2;
        } else if (multiplier == 8) {
            multiplier--;
        }
        multiplier--;
        for (int i = 0; i < 7; i++) {
            int x = 100 - i * sprites[0].frameWidth(13);
            int frame = 13 + (multiplier << 1) + 1;
            if (i < litPips || comboMultiplier == 5) {
                frame--;
            }
            sprites[0].drawFrame(GameCanvas.graphics, frame, x, 89, 0);
            sprites[0].drawFrame(GameCanvas.graphics, frame, GameCanvas.screenWidth() - x, 89, 1);
        }
    }

    /**
     * Up and down wrap over rows 0 to 6; confirm blinks 14 frames, then row 0 resumes, 1 asks to
     * restart, 2 opens help, 3 toggles sound, 4 asks to return to level select, 5 to the main menu
     * and 6 to exit.
     */
    private static void updatePauseMenu() throws Exception {
        if (confirming) {
            confirmTimer++;
            if (confirmTimer > 13) {
                confirming = false;
                confirmTimer = 0;
                if (selectedRow == 6) {
                    actionMode = 4;
                    setQuestion(2);
                    return;
                }
                if (selectedRow == 1) {
                    setQuestion(2);
                    actionMode = 5;
                    return;
                }
                if (selectedRow == 4) {
                    actionMode = 3;
                    setQuestion(2);
                    return;
                }
                if (selectedRow == 5) {
                    actionMode = 2;
                    setQuestion(2);
                    return;
                }
                if (selectedRow == 3) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        actionDelay = 100;
                        return;
                    }
                    stopAllMusic();
                    return;
                }
                if (selectedRow == 2) {
                    setSoftkeyMode(3);
                    selectedItem = 0;
                    helpPage = 0;
                    GameCanvas.resetKeys();
                    // Help pages 0 to 3 show texts 66 to 69.
                    savedSoftkeyMode = softkeyMode;
                    actionMode = 1;
                    lastPage = 3;
                    return;
                }
                if (selectedRow == 0) {
                    resumeGame();
                    return;
                }
            }
        } else {
            if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
                confirming = true;
                return;
            }
            if (GameCanvas.isKeyPressed(1)) {
                selectedRow = selectedRow == 0 ? 6 : selectedRow - 1;
                return;
            }
            if (GameCanvas.isKeyPressed(2)) {
                selectedRow = selectedRow == 6 ? 0 : selectedRow + 1;
            }
        }
    }

    private static void drawPopup() throws Exception {
        if (playPhase == 3) {
            return;
        }
        if (popupTimer > 0) {
            setTextColors(2, 19);
            // The popup rises 2 pixels per frame as popupTimer counts down by 2.
            drawString(0, textFont, GameCanvas.getText(popupTextId), pointX, pointY - 9 - (2000 - popupTimer), 3);
            popupTimer -= 2;
        }
    }

    /**
     * Only the palette is applied; the second argument is not read.
     */
    private static void setTextColors(int palette, int unused) {
        textFont.setPalette(palette);
    }

    private static void drawWarning() {
        // While bonusToggled is set (the frame the fever changes), the timer stays at 20. After it
        // clears, the warning lingers for 19 more frames.
        if (bonusToggled) {
            warningTimer = 20;
        }
        if (warningTimer-- > 0) {
            drawString(1, textFont, GameCanvas.getText(16), GameCanvas.screenWidth() >> 1, 30, 17);
        }
    }

    /**
     * Draws the end text; the fail message 21 also flashes the screen border.
     */
    private static void drawEndMessage() throws Exception {
        if (endMessageId == -1) {
            return;
        }
        drawString(0, textFont, GameCanvas.getText(endMessageId), GameCanvas.screenWidth() >> 1, 78, 33);
        if (endMessageId == 21) {
            if (GameCanvas.frameCounter % 4 < 2) {
                GameCanvas.graphics.setColor(16777215);
            } else {
                GameCanvas.graphics.setColor(16711680);
            }
            GameCanvas.graphics.drawRect(0, 0, 127, 159);
        }
    }

    private static void drawCountdown() throws Exception {
        // songPosition is negative before the song starts. The three-line intro shows until the last
        // 500 units, then text 20 shows.
        if (-songPosition > 500L) {
            int y = GameCanvas.screenHeight() / 5;
            textFont.setPalette(0);
            textFont.drawString(GameCanvas.graphics, GameCanvas.getText(19), GameCanvas.screenWidth() >> 1, y, 3);
            y += 9;
            textFont.drawString(GameCanvas.graphics, GameCanvas.getText(18), GameCanvas.screenWidth() >> 1, y, 3);
            y += 9;
            textFont.drawString(GameCanvas.graphics, GameCanvas.getText(17), GameCanvas.screenWidth() >> 1, y, 3);
            return;
        }
        textFont.drawString(GameCanvas.graphics, GameCanvas.getText(20), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() / 3, 3);
    }

    /**
     * Shows the combo message while messageTimeLeft lasts, then sets comboMultiplier from the
     * combo and draws the total multiplier when above 1; for example a combo of 17 gives 3, and 6
     * during a fever.
     */
    private static void drawMessages() throws Exception {
        if (messageTimeLeft > 0 && comboTextId == 29) {
            drawString(1, textFont, GameCanvas.getText(comboTextId), GameCanvas.screenWidth() >> 1,
                    (GameCanvas.screenHeight() >> 1) - 18 + messageTimeLeft % 2, 3);
            messageTimeLeft -= GameCanvas.frameDelta;
        } else if (messageTimeLeft > 0 && comboTextId != -1) {
            drawString(1, textFont, GameCanvas.getText(comboTextId), GameCanvas.screenWidth() >> 1, 78, 33);
            messageTimeLeft -= GameCanvas.frameDelta;
        } else if (failTime == -1L && playPhase != 4) {
            comboTextId = -1;
        }
        int capped;
        int total = (capped = Math.min(currentCombo / 8 + 1, 5)) * feverFactor;
        comboMultiplier = capped;
        if (total > 1) {
            drawString(1, textFont, new StringBuffer().append(total).append("X").toString(), 90, 102, 0);
        }
    }

    /**
     * Draws help title 65 and page text 66 + helpPage with arrows.
     */
    private static void drawHelp() throws Exception {
        measureText(GameCanvas.getText(65), textFont);
        drawString(1, textFont, GameCanvas.getText(65), 64, 20, 17);
        drawCenteredBlock(0, GameCanvas.getText(helpPage + 66), GameCanvas.screenWidth() >> 1, 65, GameCanvas.screenWidth() - 2, 18, 0);
        arrowLeftSprite.setPosition(20, 20);
        arrowRightSprite.setPosition(106, 20);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
    }

    private static void drawHud() throws Exception {
        // drawCombo runs before drawMessages, so it shows the multiplier computed on the previous
        // frame.
        drawCombo();
        drawPopup();
        drawMessages();
        drawSatisfactionHud();
        drawTimeBar();
        drawBonusMeter();
    }

    private static void loadFonts() throws Exception {
        // Loads both fonts only once. Resource "/1" must be open during createFont and closed
        // afterward.
        if (textFont != null) {
            return;
        }
        GameCanvas.openPack("/1");
        textFont = createFont(3, 4);
        BitmapFont.centerX = GameCanvas.screenWidth() >> 1;
        textFont.setTracking(0);
        smallFont = createFont(5, 6);
        smallFont.style = 1;
        smallFont.setTracking(0);
        GameCanvas.closePack();
    }

    private static void drawMainText(int palette, String text, int x, int y, int anchor) throws Exception {
        drawFontText(palette, textFont, text, x, y, anchor);
    }

    private static void drawFontText(int palette, BitmapFont font, String text, int x, int y, int anchor) throws Exception {
        if (text == null) {
            return;
        }
        // Text that starts with \N or \n is not drawn.
        if (!text.startsWith("\\N") && !text.startsWith("\\n")) {
            if (text.startsWith("\\1")) {
                font.setPalette(1);
                text = text.substring(2);
            } else {
                font.setPalette(palette);
            }
            font.drawString(GameCanvas.graphics, text, x, y, anchor);
            return;
        }
    }

    /**
     * Wraps s to width and draws it with 11-pixel lines on help pages, 12 during level loading and
     * 10 elsewhere; lineSpacing is not read. Returns the line count.
     */
    static private int drawWrappedText(int color, String s, int x, int y, int width, int lineSpacing, int extraLines, int anchor) throws Exception {
        textFont.setPalette(color);
        short[] lineBreaks = textFont.wrapText(s, width);
        if (gameState == 6 && menuTable[currentMenu][2] == 12 || (gameState == 8 && playPhase == 3 && actionMode == 1)) {
            textFont.drawWrapped(graphics, s, lineBreaks, x, y, extraLines, 11, anchor);
        } else if (gameState == 7) {
            textFont.drawWrapped(graphics, s, lineBreaks, x, y, extraLines, 12, anchor);
        } else {
            textFont.drawWrapped(graphics, s, lineBreaks, x, y, extraLines, 10, anchor);
        }
        return lineBreaks[0];
    }

    static private int measureText(String s, BitmapFont font) {
        font.measureWidth(s);
        // The width comes from state filled in by measureWidth, so it has to be read before another
        // measureWidth.
        return BitmapFont.getTextWidth();

    }

    static private void drawString(int color, BitmapFont font, String s, int x, int y, int pos) {
        font.setPalette(color);
        font.drawString(graphics, s, x, y, pos);

    }

    /**
     * Skips drawing when the font has not been loaded yet.
     */
    static private void drawStringIfLoaded(int color, BitmapFont font, String text, int x, int y, int anchor) throws Exception {
        if (font == null) {
            return;
        }

        drawString(color, font, text, x, y, anchor);
    }

    /**
     * Strips a leading backslash-1 marker without changing the palette and draws with 10-pixel
     * lines.
     */
    static private void drawPlainText(int color, String text, int x, int y, int width, int lineSpacing, int extraLines, int anchor) throws Exception {
        if (text.startsWith("\\1")) {
            text = text.substring(2);
        }

        short[] lineLengths = textFont.wrapText(text, width);
        textFont.setPalette(color);
        textFont.drawWrapped(graphics, text, lineLengths, x, y, extraLines, 10, anchor);

    }

    // draws the text vertically centred on y, at most 10 lines tall
    static private void drawCenteredBlock(int color, String s, int x, int y, int width, int lineSpacing, int extraLines) throws Exception {
        int lines = textFont.wrapText(s, width)[0];
        int visibleLines = 10;
        if (lines - extraLines < 10) {
            lines -= extraLines;
        }
        if (10 > lines) {
            visibleLines = lines;
        }

        drawWrappedText(color, s, x, y - (9 * visibleLines >> 1), width, lineSpacing, extraLines, 17);

    }


    /**
     * Replaces every NAME with text 18 + storyCharacter and every VERSION with the app's
     * MIDlet-Version property, then turns each | into a newline.
     */
    private static String expandText(int id) {
        String text = getText(id);

        // parse strings
        String characterName = getText(18 + storyCharacter);

        String keyword = "NAME";

        for (int keyPos = text.indexOf(keyword); keyPos != -1; keyPos = (text = text.substring(0, keyPos) + characterName + text.substring(keyPos + keyword.length())).indexOf(keyword))
            ;

        keyword = "VERSION";
        for (int keyPos = text.indexOf(keyword); keyPos != -1; keyPos = (text = text.substring(0, keyPos) + midlet.getAppProperty("MIDlet-Version") + text.substring(keyPos + keyword.length())).indexOf(keyword))
            ;

        return text.replace('|', '\n');
    }


    /**
     * Groups thousands with commas, e.g. 1234567 gives 1,234,567, 1005 gives 1,005 and 0 gives 0.
     */
    private static String formatNumber(int value) {
        String s = "";

        for (boolean hasHigherDigits = value / 1000 > 0; hasHigherDigits; hasHigherDigits = (value /= 1000) / 1000 > 0) {

            int digitGroup = value % 1000;

            if (digitGroup < 10) {
                s = ",00" + digitGroup + s;

            } else if (digitGroup < 100) {
                s = ",0" + digitGroup + s;

            } else {
                s = "," + value % 1000 + s;

            }
        }

        if (value != 0 || s.equals("")) {
            s = String.valueOf(value) + s;
        }


        return s;
    }


    /**
     * Record layout: byte 0 is the version (101), 1 the newContentAvailable flag, 2 the setting value, 3 the
     * current level and 4 the saved option. Bytes 5..8, 9..12 and 13..16 hold overallScore,
     * achievementBits and newAchievementBits. From 17 there is one score byte per level, followed by the
     * level points, stage scores, stage points and stored-flag blocks at their offsets.
     */
    private static void loadSaveData() {
        byte[]  data = loadRecord("DJ_LEGENDS");

        // Without a record a fresh one is written and read back, and state 2 is set.
        if (data == null) {
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");

            gameState = 2;

        } else if (data[0] == 101) {
            // record version 101
            hasSavedProgress = true;

        } else {
            // A record of another version is replaced by a fresh one.
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");
        }

        // Only the value 1 turns newContentAvailable on.
        newContentAvailable = data[1] == 1;
        retryCount = data[4];
        playedBefore = data[2];
        currentLevel = data[3];

        overallScore      = data[5] & 0xFF;
        overallScore    |= ((data[6]  & 0xFF) << 8);
        overallScore    |= ((data[7]  & 0xFF) << 16);
        overallScore    |= ((data[8]  & 0xFF) << 24);

        achievementBits = data[9] & 0xFF;
        achievementBits |= (data[10] & 0xFF) << 8;
        achievementBits |= (data[11] & 0xFF) << 16;
        achievementBits |= (data[12] & 0xFF) << 24;

        newAchievementBits = data[13] & 0xFF;
        newAchievementBits |= (data[14] & 0xFF) << 8;
        newAchievementBits |= (data[15] & 0xFF) << 16;
        newAchievementBits |= (data[16] & 0xFF) << 24;


        // find the pack of the current level
        for (int i = 0; i < levelPacks.length / 4; i++) {
            // Pack i covers levels 2i and 2i+1. If no pack matches, currentPack keeps its value.
            if (currentLevel >= levelPacks[(i * 4) + 0] && currentLevel <= levelPacks[(i * 4) + 1]) {
                currentPack = i;
                break;
            }
        }

        // level variables

        for (int i = 0; i < stageCount; i++) {
            // Percents are read as signed bytes, which holds values up to 100.
            stageBestRanks[i] = data[i + 17];
            stageBestScores[i]          = data[STAGE_SCORES_OFFSET + (i * 4)] & 0xFF;
            stageBestScores[i]      |= (data[STAGE_SCORES_OFFSET + (i * 4) + 1] & 0xFF) << 8;
            stageBestScores[i]      |= (data[STAGE_SCORES_OFFSET + (i * 4) + 2] & 0xFF) << 16;
            stageBestScores[i]      |= (data[STAGE_SCORES_OFFSET + (i * 4) + 3] & 0xFF) << 24;
        }

        for (int i = 0; i < levelCount; i++) {
            bestRanks[i]  = data[LEVEL_PERCENTS_OFFSET + i];
            bestScores[i]           = data[LEVEL_SCORES_OFFSET + (i * 4)] & 0xFF;
            bestScores[i]       |= (data[LEVEL_SCORES_OFFSET + (i * 4) + 1] & 0xFF) << 8;
            bestScores[i]       |= (data[LEVEL_SCORES_OFFSET + (i * 4) + 2] & 0xFF) << 16;
            bestScores[i]       |= (data[LEVEL_SCORES_OFFSET + (i * 4) + 3] & 0xFF) << 24;
        }

        storyChapter = data[CHAPTER_OFFSET];

        // highest value of the levels up to the last unlocked pack

        for (int i = 0; i <= levelPacks[(reachedPack * 4) + 1]; i++) {

            // Column 2 of each level row. lastOpenSong is not cleared here, so it keeps the larger
            // of its old value and the table values, then drops by one.
            if (lastOpenSong < stageTable[(i * 5) + 2]) {
                lastOpenSong = stageTable[(i * 5) + 2];
            }
        }

        // The decrement turns the highest column 2 value into the last song index the song list
        // allows.
        lastOpenSong--;

        updateCompletion();
    }


    /**
     * Writes the whole record, LEVEL_SCORES_OFFSET + 85 bytes, which is 217 with the current
     * tables.
     */
    private static void saveData() {
        // Write Data
        byte[] data = new byte[LEVEL_SCORES_OFFSET + 84 + 1];

        data[0] = 101;

        data[1] = (byte) (newContentAvailable ? 1 : 0);
        data[2] = (byte) playedBefore;


        // save current level: the first unplayed one of the last unlocked pack
        for (int i = levelPacks[(reachedPack * 4) + 0]; i <= levelPacks[(reachedPack * 4) + 1]; i++) {
            if (stageBestRanks[i] == 0) {
                data[3] = (byte) i;
                break;
            }
        }

        data[4] = (byte) retryCount;


        data[5]  = (byte)  (overallScore & 0xFF);
        // Multi-byte values are written little-endian, as loadSaveData reads them.
        data[6]  = (byte) ((overallScore & 0xFF00) >> 8);
        data[7]  = (byte) ((overallScore & 0xFF0000) >> 16);
        data[8]  = (byte) ((overallScore & 0xFF000000) >> 24);

        // achievements - 4
        data[9]   = (byte) (achievementBits & 0xFF);
        data[10]  = (byte) ((achievementBits & 0xFF00) >> 8);
        data[11]  = (byte) ((achievementBits & 0xFF0000) >> 16);
        data[12]  = (byte) ((achievementBits & 0xFF000000) >> 24);

        // bonus marks 4
        data[13]  = (byte) (newAchievementBits & 0xFF);
        data[14]  = (byte) ((newAchievementBits & 0xFF00) >> 8);
        data[15]  = (byte) ((newAchievementBits & 0xFF0000) >> 16);
        data[16]  = (byte) ((newAchievementBits & 0xFF000000) >> 24);

        for (int i = 0; i < stageCount; i++) {
            data[i + 17] = (byte) stageBestRanks[i];
            data[STAGE_SCORES_OFFSET + (i * 4)] = (byte) (stageBestScores[i] & 0xFF);
            data[STAGE_SCORES_OFFSET + (i * 4) + 1] = (byte) ((stageBestScores[i] & 0xFF00) >> 8);
            data[STAGE_SCORES_OFFSET + (i * 4) + 2] = (byte) ((stageBestScores[i] & 0xFF0000) >> 16);
            data[STAGE_SCORES_OFFSET + (i * 4) + 3] = (byte) ((stageBestScores[i] & 0xFF000000) >> 24);
        }
        for (int i = 0; i < levelCount; i++) {
            data[i + LEVEL_PERCENTS_OFFSET] = (byte) bestRanks[i];
            data[LEVEL_SCORES_OFFSET + (i * 4)] = (byte) (bestScores[i] & 0xFF);
            data[LEVEL_SCORES_OFFSET + (i * 4) + 1] = (byte) ((bestScores[i] & 0xFF00) >> 8);
            data[LEVEL_SCORES_OFFSET + (i * 4) + 2] = (byte) ((bestScores[i] & 0xFF0000) >> 16);
            data[LEVEL_SCORES_OFFSET + (i * 4) + 3] = (byte) ((bestScores[i] & 0xFF000000) >> 24);
        }

        data[CHAPTER_OFFSET] = storyChapter;



        saveRecord("DJ_LEGENDS", data);

        hasSavedProgress = true;
        updateCompletion();
    }


    /**
     * Clears all progress, sets badge palettes, writes the empty record and then marks that no
     * progress is saved.
     */
    private static void resetSaveData() {
        // Handles resetting saved data
        for (int i = 0; i < stageBestRanks.length; i++) {
            stageBestScores[i] = 0;
            stageBestRanks[i] = 0;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
            bestRanks[i] = 0;
        }
        storyChapter    = 0;
        reachedPack  = 0;
        lastOpenSong       = 0;
        currentLevel   = 0;
        currentPack     = 0;
        groupIndex   = 0;
        overallScore        = 0;
        storyCharacter      = -1;
        playedBefore   = 0;
        maxSelectable = 0;
        freePlaySong     = 0;
        freePlayDifficulty        = 0;
        requestRedraw();
        achievementBits = 0;
        newAchievementBits = 0;

        // A stage whose column 3 holds a badge index sets that badge's palette; the current table
        // has -1 in every record.
        for (int i = 0; i < stageCount; i++) {
            if (stageTable[(i * 5) + 3] != -1) {
                if ((achievementBits & (1 << stageTable[(i * 5) + 3])) != 0) {
                    badgeImages[stageTable[(i * 5) + 3]].setPalette(0);
                } else {
                    badgeImages[stageTable[(i * 5) + 3]].setPalette(1);
                }
            }
        }

        // saveData sets hasSavedProgress to true, so it has to be cleared after this call, not before.
        saveData();
        allLevelsOpen = false;
        hasSavedProgress = false;
    }



    /**
     * Recomputes completionPercent from the story best percents.
     */
    private static void updateCompletion() {
        int completed = stageCount;

        for (int i = 0; i < stageCount; i++) {
            if (stageBestRanks[i] == 0) {
                completed--;
            }
        }

        // Integer percent of levels with a nonzero score, for example 7 of 20 gives 35.
        // stageCount must be above 0.
        completionPercent    = completed * 100 / stageCount;
    }


    /**
     * Plays the track once from the start.
     */
    private static void playTrackOnce(int track) {

        playMidi(track, 1, 0L);
    }


    private static int ratingFromPercent(int percent) {
        // 85 gives 4, 29 gives 1 and 0 gives 0. Any nonzero percent below 30, negative ones
        // included, gives 1.
        return percent >= 90 ? 5 : (percent >= 80 ? 4 : (percent >= 50 ? 3 : (percent >= 30 ? 2 : (percent != 0 ? 1 : 0))));
    }




    private static void updateLevelSelectFrame() throws Exception {
        updateLevelMenu();
    }

    // Level select

    private static void computeMaxSelectable() {
        // Result is the highest cleared level plus one, at least 2 once anything is cleared, 1
        // when nothing is, and at most 19; for example clearing level 6 gives 7.
        maxSelectable = -1;
        // Find out which level the user is up to
        if (allLevelsOpen) {

            // All unlocked, allow to select
            maxSelectable = 19;
            return;

        }

        // 19 is the last level of the last pack in levelPacks.
        for (int i = 19; i >= 0; i--) {
            if (stageBestRanks[i] > 0) {
                maxSelectable = i;
                break;
            }
        }
        if (maxSelectable == -1) {
            // first level
            maxSelectable = 1;
        } else if (maxSelectable < 2) {
            maxSelectable = 2;
        } else {
            maxSelectable++;
        }

        if (maxSelectable > 19) {
            maxSelectable = 19;
        }
    }


    /**
     * Draws the current pack's rows from topItem, with stars from the best percent (or from
     * shownPercent for the just-cleared level) and the highlight on currentLevel.
     */
    private static void drawLevelSelect() throws Exception {
        int i = levelPacks[currentPack * 4]   + topItem;
        int y = 35;
        int lineHeight = barSprite.frameHeight(2) + 10;


        while (i <= levelPacks[(currentPack * 4) + 1]) {
            // Rows past maxSelectable are skipped and take up no line.
            if (i <= maxSelectable) {
                AnimSprite spr = starSprite;
                int starN = 0;

                if (levelSelectState == 2 && i == clearedLevel) {
                    starN = ratingFromPercent(shownPercent);
                } else {
                    starN = ratingFromPercent(stageBestRanks[i]);
                }

                // Column 0 of a level row is a song index. Column 0 of that song's four-value row
                // picks both the difficulty label here and the entry in trackPaths, so it must
                // stay in 0..6.
                String s = getText(trackNameIds[chartTable[(stageTable[(i * 5) + 0] * 4) + 0]]);

                // On selected state
                int labelColor = 0;
                if (i == currentLevel) {
                    barSprite.drawFrame(graphics, 2, 0, y, 0);
                    spr = selectedStarSprite;
                    labelColor = 1;

                    // blink the chosen level
                    if (confirming && confirmTimer++ % 6 < 2) {
                        labelColor = 0;
                    }

                }

                for (int star = 0; star < starN; star++) {
                    spr.setPosition(5 + star * 8, y + 4);
                    spr.draw();
                }

                if (s.length() > 25) {

                    // long names scroll back and forth
                    slideOffset += slideStep;

                    if (slideOffset > 60 || slideOffset < -60) {
                        slideStep = -slideStep;
                    }

                    drawString(labelColor, textFont, s, 5 + menuSlideX + slideOffset, y + 10, 4);

                } else {

                    drawString(labelColor, textFont, s, 5 + menuSlideX, y + 10, 4);

                }


                y += lineHeight;
            }
            i++;
        }

        selectedStarSprite.update(frameDelta);
        starSprite.update(frameDelta);

    }

    /**
     * Hidden while a level is starting or the unlock notice waits; the down arrow shows when a
     * later pack is reachable.
     */
    private static void drawNavigationArrows() throws Exception {

        if (levelSelectState == 5 || levelSelectState == 3) {
            return;
        }

        if (menuTable[currentMenu].length == 5) {
            return;
        }

        int arrowStep = -1;

        // pack up
        if (currentPack > 0) {
            arrowUpSprite.setPosition(46, 148);
            arrowUpSprite.update(frameDelta);
            arrowUpSprite.draw();
            arrowStep = arrowUpSprite.currentStep;
        }

        // pack down
        if (!allLevelsOpen && currentPack < reachedPack || allLevelsOpen && currentPack < (levelPacks.length / 4) - 1) {
            arrowDownSprite.setPosition(64, 142);
            // Copies the up arrow's arrowStep so both arrows animate in step.
            if (arrowStep != -1) {
                arrowDownSprite.setStep(arrowStep);
            } else {
                arrowDownSprite.update(frameDelta);
            }

            arrowDownSprite.draw();
        }

        if (previewDelay > 0 && previewDelay < 1500) {
            graphics.setColor(0);
            graphics.fillRect(0, 73, 128, 14);
            drawMainText(1, message, 64, 80, 3);
        }
    }


    private static void updateLevelMenu() throws Exception {

        setSoftkeyMode(2);

        // cursor input
        if (levelSelectState != 5 && !confirming) {
            // Pack index times two plus the row is the current level, so moving down stops at
            // maxSelectable. Passing row 1 wraps to row 0 of the next pack.
            if (isKeyPressed(2) && currentPack * 2 + selectedItem < maxSelectable) {
                selectedItem++;

                if (selectedItem >= 2) {
                    selectedItem = 0;
                    currentPack++;
                }
                currentLevel = levelPacks[(currentPack * 4) + 0] + selectedItem;

                textTimer = 0;

                // show the level title
                previewDelay = 3000;


            }

            if (isKeyPressed(1)) {
                if (selectedItem > 0) {
                    selectedItem--;
                } else if (selectedItem == 0 && currentPack > 0) {
                    currentPack--;
                    selectedItem = 1;
                }

                if (selectedItem != 0 || currentPack != 0) {
                    textTimer = 0;
                    // currentLevel still holds the level from before the move, so the sound id
                    // follows that level. Pressing up at the very first level plays nothing.
                    setDialogText(258 + currentLevel);
                }
                currentLevel = levelPacks[(currentPack * 4) + 0] + selectedItem;

                // show the level title
                previewDelay = 3000;

            }
        }

        // State 1 previews the level's track when the wait runs out, state 2 settles the new
        // result and checks the pack, state 3 unlocks the next pack once the notice is dismissed,
        // and states 4 and 5 wait for blinkLimit blinks.
        switch (levelSelectState) {
        case 1:

            if (previewDelay > 0) {
                previewDelay  -= frameDelta;

                // play the music of the selected level once the title is gone
                if (previewDelay <= 0 && previewTrack != chartTable[(stageTable[(currentLevel * 5) + 0] * 4) + 0]) {
                    previewTrack = chartTable[(stageTable[(currentLevel * 5) + 0] * 4) + 0];
                    if (currentMusic != 0) {
                        unloadMidi(currentMusic);
                        stopAndReleaseMidi();
                    }

                    if (cachedAssets[previewTrack] == null) {
                        openPack(trackPaths[previewTrack]);
                        ensureMidiLoaded(previewTrack);
                        closePack();
                    }

                    playMidi(chartTable[(stageTable[(currentLevel * 5) + 0] * 4) + 0], 1, 0L);
                    return;
                }
            }
            break;
        case 2:
            shownPercent += 2;

            // advance
            shownPercent = stageBestRanks[clearedLevel] + 1;

            if (shownPercent > stageBestRanks[clearedLevel]) {
                if (isWorldComplete()) {
                    levelSelectState = 3;
                    setQuestion(1);
                    return;
                }
                levelSelectState = 1;
                return;
            }
            break;
        case 3:
            // Unlocked
            if (questionState == 5) {

                levelSelectState = 1;
                // Unlocking opens menu 4 with dialog text 327 + reachedPack and saves.
                reachedPack++;
                currentPack = reachedPack;

                currentLevel = levelPacks[(currentPack * 4) + 0];

                setMenu(4);

                setDialogText(327 + reachedPack);

                textTimer = 0;

                saveData();
                return;
            }
            break;
        case 4:
            if (blinkCount == blinkLimit) {
                textTimer = 1000;

                saveData();

                levelSelectState = 1;
                return;

            }
            break;
        case 5:
            setSoftkeyMode(20);
            if (blinkCount == blinkLimit) {
                startLevelFromMenu();
            }
            break;
        default:
            break;
        }

    }


    private static void drawCursorBar(int y) {
        barSprite.drawFrame(graphics, 1, 0, y, 0);
    }




    /**
     * Creates the particle array on first use and reseeds it.
     */
    private static void initParticles() {
        if (particleData == null) {
            particleData = new int[40];
        }

        reseedParticles();
        setParticleLife();

    }



    /**
     * Reseeds allowed: 4 in the result phase, 2 while playing, 0 in the intro and 8 otherwise,
     * such as in the ending menu.
     */
    private static void setParticleLife() {

        if (playPhase == 4) {
            particleLife = 4;
        } else if (playPhase == 2) {
            particleLife = 2;
        } else if (playPhase == 1) {
            particleLife = 0;
        } else {
            particleLife = 8;
        }
    }

    private static void clearParticleLife() {

        particleLife = 0;


    }



    // each particle packs x offset, y offset, x speed and y speed into one byte each
    private static void reseedParticles() {
        // Each reseed uses one life; once none are left the particles keep moving from their last
        // values.
        particleLife--;
        if (particleLife <= 0) {
            return;
        }

        for (int i = 0; i < particleData.length; i++) {
            // Offsets come from randomInt(0, 6) and speeds from randomInt(1, 10), one byte each.
            particleData[i]  &= 0xFFFFFF00;
            particleData[i]  |= (randomInt(0, 6) & 0xFF);

            particleData[i]  &= 0xFFFF00FF;
            particleData[i]  |= (randomInt(0, 6) & 0xFF) << 8;

            particleData[i]  &= 0xFF00FFFF;
            particleData[i]  |= (randomInt(1, 10) & 0xFF) << 16;

            particleData[i]  &= 0xFFFFFF;
            particleData[i]  |= (randomInt(1, 10) & 0xFF) << 24;

        }
        // Ten draws pass before the next reseed.
        particleTimer = 10;

    }


    private static void releaseParticles() {
        particleData = null;
    }



    private static void updateParticleOffsets() throws Exception {


        if (particleLife <= 0) {
            return;
        }

        if (particleData != null && (gameState == 6 || playPhase == 4 || playPhase == 2)) {
            // move each offset by its speed
            for (int i = 0; i < particleData.length; i++) {
                // Each axis adds its speed byte to its offset byte, kept to 8 bits, so offsets
                // wrap past 255.
                particleData[i] = particleData[i] & 0xFFFFFF00 | ((particleData[i] & 0xFF) + ((particleData[i] & 0xFF0000) >> 16)) & 0xFF;
                particleData[i] = particleData[i] & 0xFFFF00FF | ((((particleData[i] & 0xFF00) >> 8) + ((particleData[i] & 0xFF000000) >> 24)) & 0xFF) << 8;
            }
            drawParticles();
            return;
        }

    }

    private static void drawParticles() throws Exception {

        setColor(0xFFFFFF);

        // one quarter of the particles per screen direction
        for (int i = 0; i < particleData.length; i++) {

            // Indices 30 to 39 move right and down, 20 to 29 left and down, 10 to 19 right and up
            // and 0 to 9 left and up, from 6 pixels above and left of the centre.
            if (i >= 30) {
                fillRect((screenWidth() >> 1) - 6 + (particleData[i] & 0xFF), (screenHeight() >> 1) - 6 + ((particleData[i] & 0xFF00) >> 8), 2, 2);

            } else if (i >= 20) {
                fillRect((screenWidth() >> 1) - 6 - (particleData[i] & 0xFF), (screenHeight() >> 1) - 6 + ((particleData[i] & 0xFF00) >> 8), 2, 2);
            } else if (i >= 10) {
                fillRect((screenWidth() >> 1) - 6 + (particleData[i] & 0xFF), (screenHeight() >> 1) - 6 - ((particleData[i] & 0xFF00) >> 8), 2, 2);
            } else {
                fillRect((screenWidth() >> 1) - 6 - (particleData[i] & 0xFF), (screenHeight() >> 1) - 6 - ((particleData[i] & 0xFF00) >> 8), 2, 2);
            }
        }

        particleTimer--;
        if (particleTimer <= 0) {
            reseedParticles();
        }

    }

    /**
     * Restarts the ending: phase 0, fresh particles and the frame timer at 0.
     */
    private static void resetEnding() throws Exception {

        endingPhase = 0;

        initParticles();
        setParticleLife();
        particleFrames = 0;

    }

    private static void stopEnding() {
        gameFinished = false;
        releaseParticles();
    }

    private static void drawEnding() throws Exception {
        drawEndingText();

        // After 3000 ms of particles the ending allows input (endingPhase 1, which lets updateMenu
        // run) and the prompt appears.
        if (endingPhase == 0) {
            updateParticleOffsets();

            particleFrames += frameDelta;
            if (particleFrames >= 3000) {
                endingPhase = 1;
                setSoftkeyMode(0);
            }
        }

    }


    private static void drawEndingText() throws Exception {
        // The box height is forced to full so the text draws at once.
        dialogHeight = (screenHeight() >> 2) - (screenHeight() >> 4) + 20;

        drawCenteredBlock(0, expandText(24), screenWidth() >> 1, 80, 126, 160, 0);

        if (particleFrames >= 3000) {
            drawMainText(0, expandText(295), screenWidth() >> 1, 120, 3);
        }

    }


    private static void drawExtraContentPage() throws Exception {
        dialogHeight = (screenHeight() >> 2) - (screenHeight() >> 4) + 20;

        drawCenteredBlock(0, expandText(25), screenWidth() >> 1, 80, 126, 160, 0);

        if (blinkPhase == 0) {
            drawMainText(0, getText(295), screenWidth() >> 1, screenHeight() - 18, 3);
        }
    }

    private static void releaseBackground() {
        titleBackground = null;

    }


    private static void updateTitleScreen()
        throws Exception {

        // An interruption restarts the 2000 ms wait before music resumes.
        if (interrupted) {
            resumeDelay = 2000;

        }

        if (resumeDelay > 0) {
            resumeDelay -= frameDelta;
            if (resumeDelay <= 0) {
                resumeMusic();

            }
        }

        titleFrames++;

        // Return before drawing, because drawTitleScreen draws titleBackground, which was just
        // released.
        if (keyStates[5] < 0) {

            releaseBackground();
            gameState = 6;
            return;
        }

        drawTitleScreen();
    }



    private static void drawTitleScreen() throws Exception {

        titleBackground.drawFrame(graphics, 0, 0, 0, 0);

        // blinking prompt
        if (((titleFrames >> 2) & 1) == 0) {
            drawMainText(0, getText(295), screenWidth() >> 1, 142, 3);
        }

        drawMainText(0, getText(50), screenWidth() >> 1, 151, 17);

    }

    // Loads the level step by step; returns the next step and advances the progress value.
    private static int runLevelStep(int step) throws Exception {
        int index;
        BitmapFont loader;
        switch (step) {
            case 0:
                loadProgress = 0;
                inLevel = true;
                releaseMenuSprites();
                stopMidi();
                stopAndReleaseMidi();
                if (storyMode) {
                    // stageTable holds five ints per level and levelInfo three. Column 0 of the
                    // four-int chartTable row gives the music track.
                    index = stageTable[currentLevel * 5 + 0];
                    index = chartTable[index * 4 + 0];
                } else {
                    index = levelInfo[currentLevel * 3 + 0];
                    index = chartTable[index * 4 + 0];
                }

                // keep only the music of the chosen stage
                for (int slot = 0; slot < assetCount; slot++) {
                    if (slot != index) {
                        unloadMidi(slot);
                    }
                }
                break;
            case 1:
                GameCanvas.releaseResources();
                GameCanvas.loadResources(textPackPath, 2);
                break;
            case 2:
                GameCanvas.openPack("/3");
                break;
            case 3:
                if (storyMode) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = chartTable[index * 4 + 2];
                    configIndex = -1;
                    // Column 2 of the stage's chartTable row maps 10, 5 and 1 to 0, 1 and 2; any
                    // other value leaves configIndex at -1.
                    if (index == 10) {
                        configIndex = 0;
                    } else if (index == 5) {
                        configIndex = 1;
                    } else if (index == 1) {
                        configIndex = 2;
                    }
                } else {
                    // The normal layout uses freePlayDifficulty (the difficulty) as the config index.
                    configIndex = freePlayDifficulty;
                }

                // The level config is read from data entry configIndex.
                levelConfig = (int[]) GameCanvas.readData(configIndex);
                break;
            case 4:
                if (backgrounds[0] == null) {
                    backgrounds[0] = Image.createImage(GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    backgrounds[1] = Image.createImage(GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    bufferGraphics = backgrounds[0].getGraphics();
                    backBufferGraphics = backgrounds[1].getGraphics();
                }

                if (storyMode) {
                    stageId = stageTable[currentLevel * 5 + 2];
                } else {
                    stageId = freePlayStage;
                }

                // same stage as before: skip redrawing the backgrounds
                if (lastStageId == stageId) {
                    // Setting step to 11 makes the next step 12, so the stage art steps are not
                    // run again.
                    step = 11;
                } else {
                    lastStageId = stageId;
                }

                actorIndex = 0;
                break;
            case 5:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry((stageId << 1) + 2), 0);
                loader.drawFrame(bufferGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 6:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry((stageId << 1) + 2 + 1), 0);
                loader.drawFrame(backBufferGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 7:
                // Adds 5 to the progress on top of the usual 3; steps 8, 9 and 20 do nothing but
                // advance.
                loadProgress += 5;
                break;
            case 10:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry(6), 0);
                loader.drawFrame(bufferGraphics, 2, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 2, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(bufferGraphics, 0, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(backBufferGraphics, 3, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(backBufferGraphics, 3, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(backBufferGraphics, 1, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(backBufferGraphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.release();
                break;
            case 11:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry(7), 0);
                loader.drawFrame(bufferGraphics, 0, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(backBufferGraphics, 1, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(backBufferGraphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.release();
                GameCanvas.closePack();
                break;
            case 12:
                GameCanvas.openPack("/2");
                break;
            case 13:
                loadSprite(0, false);
                sprites[0].prepare(0);
                break;
            case 14:
                loadSprite(1, false);
                sprites[1].prepare(0);
                initPath();
                laneSprites = new AnimSprite[3];
                // Lane sprites are placed from laneAnchorY/laneAnchorX entries 1 to 3, read after
                // initPath has run.
                laneSprites[2] = new AnimSprite(sprites[1], laneAnchorX[3] - 1, laneAnchorY[3]);
                laneSprites[2].setAnimation(0, 1);
                laneSprites[1] = new AnimSprite(sprites[1], laneAnchorX[2] - 1, laneAnchorY[2]);
                laneSprites[1].setAnimation(0, 1);
                laneSprites[0] = new AnimSprite(sprites[1], laneAnchorX[1] - 1, laneAnchorY[1]);
                laneSprites[0].setAnimation(0, 1);
                highlightSprite = new AnimSprite(sprites[1], 0, 0);
                highlightSprite.setAnimation(7, -1);
                markerSprite = new AnimSprite(sprites[1], 0, 0);
                loadProgress += 5;
                break;
            case 15:
                loadSprite(2, false);
                sprites[2].prepare(0);
                break;
            case 16:
                loadSprite(3, false);
                // Both effect sprites are created at (screenWidth, screenHeight).
                effectSpriteA = new AnimSprite(sprites[3], GameCanvas.screenWidth(), GameCanvas.screenHeight());
                effectSpriteB = new AnimSprite(sprites[3], GameCanvas.screenWidth(), GameCanvas.screenHeight());

                if (storyMode) {
                    index = storyCharacter;
                } else {
                    index = freePlayCharacter;
                }

                if (actorEffects[index] == 5) {
                    effectSpriteA.setAnimation(3, 1);
                    effectSpriteB.setAnimation(2, 1);
                } else if (actorEffects[index] == 6) {
                    effectSpriteA.setAnimation(1, 1);
                    effectSpriteB.setAnimation(0, 1);
                }

                sprites[3].prepare(0);
                break;
            case 17:
                loadSprite(4, true);
                break;
            case 18:
                loadSprite(5, false);
                sprites[5].prepare(0);
                break;
            case 19:
                // The fever strip needs sprites[5], loaded in step 18.
                buildFeverStrip();
                loadSprite(6, true);
                meterSprite = new AnimSprite(sprites[6], GameCanvas.screenWidth(), 2);
                meterSprite.setAnimation(-1, 1);
                missSheet = loadSprite(7, true);
                missSprite = new AnimSprite(missSheet, 0, 0);
                missSprite.setAnimation(0, -1);
                secondMissSprite = new AnimSprite(missSheet, 0, 0);
                secondMissSprite.setAnimation(1, -1);
                break;
            case 21:
                GameCanvas.closePack();
                break;
            case 22:
                // HUD panels are painted into both backgrounds once, so background redraws during
                // play also restore them.
                drawHudPanels(backgrounds[0].getGraphics());
                drawHudPanels(backgrounds[1].getGraphics());
                fullRedraw = true;
                break;
            case 23:
                if (storyMode) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = chartTable[index * 4 + 0];
                } else {
                    index = levelInfo[currentLevel * 3 + 0];
                    index = chartTable[index * 4 + 0];
                }

                // The track is loaded only if it differs from the current one; step 0 unloaded
                // every other cached track.
                if (currentMusic != index) {
                    unloadMidi(currentMusic);
                    stopAndReleaseMidi();
                    GameCanvas.openPack(trackPaths[index]);
                    ensureMidiLoaded(index);
                    GameCanvas.closePack();
                }
                break;
            case 24:
                GameCanvas.openPack("/11");
                // The chart comes from pack /11, and initLanes runs resetLevel, which needs
                // levelConfig from step 3.
                loadLevelMap();
                initLanes();
                GameCanvas.closePack();
                break;
            case 25:
                // Particles are prepared with no reseeds left.
                initParticles();
                clearParticleLife();
                break;
            default:
                break;
        }

        step++;
        loadProgress += 3;
        if (loadProgress > 100 || step == 26) {
            loadProgress = 100;
        }

        return step;
    }

    private static void drawHudPanels(Graphics graphics) {
        sprites[0].drawFrame(graphics, 11, 110, 15, 0);
        sprites[0].drawFrame(graphics, 9, 3, 3, 0);
        sprites[0].drawFrame(graphics, 0, 4, 3, 0);
        sprites[0].drawFrame(graphics, 10, GameCanvas.screenWidth(), 2, 0);
    }

    // Loads the menu step by step; returns the next step and advances the progress value.
    private static int runMenuStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopAndReleaseMidi();
                loadProgress = 0;
                inLevel = false;
                // Level sprites are dropped, and the text pack is released before step 1 reloads
                // it.
                releaseLevelSprites();
                if (!introDone) {
                    message = GameCanvas.getText(0);
                }
                GameCanvas.releaseResources();
                break;

            case 1:
                GameCanvas.loadResources(textPackPath, 1);
                // maxSelectable is needed before the menus use it.
                computeMaxSelectable();

                if (message == null) {
                    message = GameCanvas.getText(2);
                }

                pieceCount = 0;
                break;

            case 2:
                if (!introDone) {
                    GameCanvas.openPack("/12");
                    // The title image is loaded only for the first menu load.
                    titleBackground = loadSprite(0, true);
                    GameCanvas.closePack();
                }
                break;
            case 3:
                GameCanvas.openPack("/13");
                break;
            case 4:
                menuBackground = loadSprite(0, true);
                break;
            case 5:
                if (badgeCursor == null)
                    badgeCursor = loadSprite(1, true);

                break;
            case 6:
                if (iconSprite == null)
                    iconSprite = loadSprite(2, true);

                BitmapFont icons = iconSprite;
                arrowLeftSprite = new AnimSprite(icons, 0, 0);
                arrowLeftSprite.setAnimation(2, -1);
                arrowRightSprite = new AnimSprite(icons, 0, 0);
                arrowRightSprite.setAnimation(3, -1);
                arrowDownSprite = new AnimSprite(icons, 108, 110);
                arrowDownSprite.setAnimation(1, -1);
                arrowUpSprite = new AnimSprite(icons, 108, 55);
                arrowUpSprite.setAnimation(0, -1);

                starSheet = loadSprite(3, true);

                selectedStarSprite = new AnimSprite(starSheet, 0, 0);
                selectedStarSprite.setAnimation(0, -1);
                starSprite = new AnimSprite(starSheet, 0, 0);
                starSprite.setAnimation(1, -1);

                barSprite = loadSprite(4, true);
                break;

            case 7:
                if (actorSprites == null) {
                    // The actor count is the length of menuTable row 1, minus four leading ints,
                    // divided by two ints per actor. When the sprites are already loaded,
                    // actorIndex = actorCount makes steps 8 to 10 load nothing.
                    actorSprites = new BitmapFont[(menuTable[1].length - 4) / 2];
                    actorCount = actorSprites.length;
                    actorIndex = 0;
                    break;
                }

                actorCount = actorSprites.length;
                actorIndex = actorCount;
                break;

            case 8:
            case 9:
            case 10:
                // one actor sprite per step
                if (actorIndex < actorCount) {
                    // Character i uses entry 5 + i of pack /13.
                    actorSprites[actorIndex] = loadSprite(5 + actorIndex, true);
                    actorIndex++;
                }
                break;

            case 11:
                // The badge images come from the same pack, which is then closed.
                loadBadgeImages();
                GameCanvas.closePack();
                break;

            case 12:
                resetMenus();
                if (pendingMenu == -1) {
                    setMenu(0);
                } else {
                    setMenu(pendingMenu);
                }

                pendingMenu = -1;
                break;
            case 13:
                GameCanvas.openPack(trackPaths[0]);
                // The menu always uses track 0, whose pack is trackPaths[0]. Bytes already
                // cached for track 0 are reused.
                if (currentMusic != 0) {
                    unloadMidi(currentMusic);
                    stopAndReleaseMidi();
                    ensureMidiLoaded(0);
                }
                GameCanvas.closePack();

                // The ending's particles are set up only from slot 0 and only before introDone is set;
                // state 5 sets it when loading ends.
                if (currentMenu == 0 && !introDone && currentMenu != 1) {
                    resetEnding();
                }
                break;
            case 14:
                if (GameCanvas.interrupted) {
                    resumeDelay = 2000;
                    // After an interruption the menu starts no music now. Setting currentMusic to 0
                    // lets pauseMusic record track 0 when a player exists, and state 6 resumes it
                    // once resumeDelay's 2000 has run out.
                    currentMusic = 0;
                    pauseMusic();
                    break;
                }

                playMidi(0, -1, 0L);
                break;
            default:
                break;
        }

        step++;
        loadProgress += 6;

        if (loadProgress > 100 || step == 15) {
            loadProgress = 100;
        }

        return step;
    }

    /**
     * Frees the menu background, character images and badge images.
     */
    private static void releaseMenuSprites() {
        menuBackground = null;
        actorSprites = null;
        releaseBadgeImages();
    }

    /**
     * Drops every level sprite and the fever strip, then clears every cache slot.
     */
    private static void releaseLevelSprites() {
        laneSprites = null;
        missSheet = null;
        missSprite = null;
        secondMissSprite = null;
        highlightSprite = null;
        markerSprite = null;
        meterSprite = null;
        effectSpriteA = null;
        effectSpriteB = null;
        clearFeverStrip();

        for (int k = sprites.length - 1; k >= 0; k--) {
            clearSprite(k);
        }
    }

    private static void drawDialogText() throws Exception {
        // Dialog kind 9 gets no dialog text, and neither does kind 2 unless levelSelectState is 1.
        if (menuTable[currentMenu][2] == 2 && levelSelectState != 1 || menuTable[currentMenu][2] == 9) {
            return;
        }
        GameCanvas.setColor(7557028);
        GameCanvas.drawLine(0, 253, GameCanvas.screenWidth(), 253);
        if (dialogHeight == (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) {
            if (menuTable[currentMenu][2] == 6) {
                textFont.setPalette(1);
                textFont.drawString(GameCanvas.graphics, expandText(dialogTextId), 64, 140, 0);
            }

            if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 7) {
                drawCenteredBlock(0, expandText(dialogTextId), GameCanvas.screenWidth() >> 2,
                        112 + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 >> 1),
                        (GameCanvas.screenWidth() >> 1) - 4,
                        (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, dialogFirstLine);
                if (dialogTimer > 500 && blinkPhase == 0) {
                    // The "..." prompt appears only when dialogTimer passes 500 during blinkPhase 0.
                    // On a 160 px screen it sits at 112 + 50 - 6 = 156.
                    drawMainText(0, "...", (GameCanvas.screenWidth() >> 1) - 4,
                            112 + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) - 6, 24);
                    return;
                }
            } else {
                if (levelSelectState == 3) {
                    return;
                }

                int textOffset;
                if (storyMode) {
                    // The alternate layout picks the text the same way configIndex is chosen:
                    // chartTable column 2 equal to 10 gives offset 0, any other value 2.
                    if (chartTable[stageTable[currentLevel * 5 + 0] * 4 + 2] == 10) {
                        textOffset = 0;
                    } else {
                        textOffset = 2;
                    }
                } else if (freePlayDifficulty == 0) {
                    textOffset = 0;
                } else {
                    textOffset = 2;
                }

                // Texts 270 and 272 label the difficulty, and 274 labels the best score.
                drawMainText(0, GameCanvas.getText(textOffset + 270), 2, 95, 20);
                drawMainText(0, GameCanvas.getText(274), 2, 106, 20);
                if (storyMode) {
                    drawMainText(0, formatNumber(stageBestScores[currentLevel]), GameCanvas.screenWidth() - 8, 106, 24);
                    return;
                }
                // Each lane has two scores, one per difficulty. For example, selectedItem 1, groupIndex
                // 1 and freePlayDifficulty 1 give 2 × (1 + 2) + 1 = 7.
                drawMainText(0, formatNumber(bestScores[2 * (selectedItem + 2 * groupIndex) + freePlayDifficulty]),
                        GameCanvas.screenWidth() - 8, 106, 24);
            }
        }
    }

    /**
     * Picks the title per menu: the pack number for type 4, fixed texts for menus 8, 7, 1 and 9,
     * the pack's title and subtitle on the level select, otherwise the row's title id, where -1
     * draws nothing.
     */
    private static void drawMenuTitle() throws Exception {
        String subtitle = null;
        if (currentMenu == 0) {
            return;
        }
        String title;
        if (menuTable[currentMenu][2] == 4) {
            // Text 325 followed by the pack number counted from 1.
            title = new StringBuffer().append(GameCanvas.getText(325)).append(" ").append(currentPack + 1).toString();
        } else if (menuTable[currentMenu][2] == 0 && currentMenu == 8) {
            title = GameCanvas.getText(16);
        } else if (currentMenu == 7) {
            title = GameCanvas.getText(14);
        } else if (currentMenu == 1) {
            title = GameCanvas.getText(13);
        } else if (currentMenu == 9) {
            title = GameCanvas.getText(15);
        } else if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 7) {
            if (menuTable[currentMenu][2] == 1 && !storyMode) {
                title = GameCanvas.getText(7);
            } else if (menuTable[currentMenu][2] == 9) {
                title = GameCanvas.getText(menuTable[currentMenu][4 + selectedItem * 2 + 0]);
                // An empty subtitle, unlike null, still makes drawFontText run below.
                subtitle = "";
            } else {
                if (menuTable[currentMenu][1] == -1) {
                    return;
                }
                title = GameCanvas.getText(menuTable[currentMenu][1]);
            }
        } else if (menuTable[currentMenu][2] == 2 && storyMode) {
            // levelPacks holds four ids per lane; ids 2 and 3 of a lane are its title and subtitle
            // text.
            title = GameCanvas.getText(levelPacks[currentPack * 4 + 2]);
            subtitle = GameCanvas.getText(levelPacks[currentPack * 4 + 3]);
        } else {
            title = GameCanvas.getText(levelPacks[currentPack * 4 + 2]);
        }

        // Help pages draw the title without the header bar.
        if (menuTable[currentMenu][2] == 12) {
            drawPlainText(1, title, 64, 3, GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 4, 0, 17);
        } else {
            drawBar(0, 10);
            drawPlainText(1, title, 64, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 4, 0, 17);
        }

        if (subtitle != null) {
            drawFontText(0, textFont, subtitle, 64, 22, 17);
        }
    }

    private static void drawBar(int style, int y) {
        drawBarBands(style, 0, y);
    }

    // Draws a 128 px wide bar made of three colour bands.
    private static void drawBarBands(int style, int x, int y) {
        if (style == 0) {
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(4198560);
            GameCanvas.graphics.fillRect(x, y, 128, 2);
        } else if (style == 1) {
            GameCanvas.graphics.setColor(16316664);
            GameCanvas.graphics.fillRect(x, y, 128, 3);
            y += 3;
            GameCanvas.graphics.setColor(1574944);
            GameCanvas.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameCanvas.graphics.setColor(10506424);
            GameCanvas.graphics.fillRect(x, y, 128, 2);
        }
    }

    // builds a BitmapFont from an image entry and its frame data
    private static BitmapFont createFont(int picNum, int dataNum) {
        return buildFont(picNum, dataNum);
    }

    /**
     * Image from entry picNum and glyph data from data index dataNum; loadFonts calls this with
     * pack /1 open.
     */
    private static BitmapFont buildFont(int picNum, int dataNum) {
        BitmapFont font = new BitmapFont();
        short[] fontValues = (short[]) GameCanvas.readData(dataNum);
        font.load(GameCanvas.readEntry(picNum), 0);
        font.setFontData(fontValues);
        return font;
    }

    private static void drawBonusNoteMark(int palette, int x, int y) {
        sprites[1].setPalette(palette);
        y += 5;
        x--;
        // counterLane is 1-based. count is the value stored by the increment below, so frames 19 to
        // 22 cycle once per frame. The counter wraps at 10000, a multiple of 4, so the cycle stays
        // unbroken.
        int count = laneCounters[counterLane - 1] + 1;

        // the counter advances once per frame
        if (!counterAdvanced[counterLane - 1]) {
            laneCounters[counterLane - 1] = (laneCounters[counterLane - 1] + 1) % 10000;
            counterAdvanced[counterLane - 1] = true;
        }

        sprites[1].drawFrame(GameCanvas.graphics, count % 4 + 19, x, y, 0);
    }

    /**
     * Draws frame 0 of sprites[1] in the given palette.
     */
    private static void drawNoteHead(int paletteIndex, int x, int y) {
        if (feverActive) {
            // Compact view always draws with palette 3, whatever paletteIndex is passed.
            paletteIndex = 3;
        }

        sprites[1].setPalette(paletteIndex);
        sprites[1].drawFrame(GameCanvas.graphics, 0, x, y, 0);
    }

    /**
     * Every track pack keeps its MIDI at entry 0, so the track's pack must be open.
     */
    private static void ensureMidiLoaded(int track) {
        if (cachedAssets[track] == null) {
            cachedAssets[track] = GameCanvas.readEntry(0);
        }
    }

    private static void unloadMidi(int track) {
        // currentMusic is -1 after the player is released, so -1 here means no track and is
        // ignored.
        if (track != -1) {
            // The cached bytes are dropped; the player, if any, is not touched here.
            cachedAssets[track] = null;
        }
    }

    /**
     * Releases the player and sets currentMusic to -1 so the next playMidi builds a new one.
     * Exceptions are swallowed.
     */
    private static void stopAndReleaseMidi() {
        if (player != null) {
            try {
                player.deallocate();
                player.close();
                player = null;
                currentMusic = -1;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing without soundOn or before the track's bytes are cached. A different track
     * gets a new player built from the cached bytes. The same track is stopped and moved to
     * mediaTime instead, so mediaTime applies only in that case.
     */
    private static void playMidi(int track, int loopCount, long mediaTime) {
        if (!soundOn) {
            return;
        }
        if (cachedAssets[track] == null) {
            return;
        }
        try {
            ByteArrayInputStream stream = null;
            if (currentMusic != track) {
                // Switching tracks stops and releases the old player first.
                if (player != null) {
                    stopMidi();
                    stopAndReleaseMidi();
                }

                stream = new ByteArrayInputStream(cachedAssets[track]);
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                stream.close();
            } else {
                player.stop();
                player.setMediaTime(mediaTime);
            }

            player.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // At volume level 0 the player is left unstarted, yet currentMusic and the loop count
            // below are still recorded.
            if (control.getLevel() != 0) {
                player.start();
            }

            currentMusic = track;
            // musicLoopCount keeps the loop count so resumeMusic can rebuild the player with the same
            // looping.
            musicLoopCount = loopCount;
        } catch (Exception ex) {
        }
    }

    /**
     * Stops only if the given track is the one loaded.
     */
    private static void stopTrack(int track) {
        if (currentMusic == track) {
            stopMidi();
        }
    }

    private static void stopMidi() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
        }
    }

    private static void stopAllMusic() throws Exception {
        stopMidi();
    }

    /**
     * Stops the player and remembers its track, only when sound is on and a player exists.
     */
    static void pauseMusic() throws Exception {
        // pausedMusic remembers the paused track; resumeMusic treats -1 as nothing to resume.
        if (soundOn && currentMusic >= 0 && player != null) {
            pausedMusic = currentMusic;
            player.stop();
        }
    }

    /**
     * With a live player it restarts; otherwise the track is replayed, during play from 100 ms
     * past songPosition.
     */
    private static void resumeMusic() throws Exception {
        if (pausedMusic >= 0 && soundOn) {
            if (player != null) {
                player.start();
            } else if (GameCanvas.gameState == 8 && songPosition > 0L) {
                playMidi(pausedMusic, musicLoopCount, songPosition + 100L);
            } else {
                playMidi(pausedMusic, musicLoopCount, 0L);
            }

            pausedMusic = -1;
        }
    }

    private static void setVolume(int value) {
        volumeLevel = value;
    }

    /**
     * Per-frame entry point: dispatches on gameState, draws softkeys except while loading, reads
     * typed codes, and draws debug stats last so they sit on top; exceptions are printed and the
     * frame continues.
     */
    final void updateFrame() throws Exception {
        lastFrameTime = System.currentTimeMillis();

        try {
            // redrawFrames counts down by one per frame and is held at 3 while interrupted.
            if (redrawFrames > 0)
                redrawFrames--;

            if (GameCanvas.interrupted)
                redrawFrames = 3;

            switch (GameCanvas.gameState) {
                case -1:
                    stopAllMusic();
                    break;
                case 0:
                    // State 0 sets the font mode, loads the index of pack /0 and the splash, and
                    // creates the sprite cache before the splash state 11.
                    BitmapFont.setMode(1);
                    BitmapFont.setRange(0, 50);
                    GameCanvas.loadIndex("/0");
                    loadSplashImage();
                    sprites = new BitmapFont[16];
                    GameCanvas.gameState = 11;
                    return;
                case 1:
                    // State 1 prepares progress arrays, flags, fonts and the save before the sound
                    // prompt (12); allocateProgress must precede loadSaveData.
                    GameCanvas.gameState = 12;
                    storyMode = true;
                    allocateProgress();
                    resetFlags();
                    loadFonts();
                    textPackPath = "/1";
                    loadSaveData();
                    MenuOverlay.init(GameCanvas.midlet, this, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    extraContentLabel = MenuOverlay.getSelection();
                    GameCanvas.gameState = 12;
                    releaseSplash();
                    GameCanvas.loadResources(textPackPath, 0);
                    storyCharacter = -1;
                    break;

                case 5:
                    // menu loading
                    stateStep = runMenuStep(stateStep);
                    setSoftkeyMode(-1);
                    updateLoadingScreen();

                    // The first finished menu load goes to the title screen (10); later ones open
                    // the menus directly.
                    if (stateStep >= 15) {
                        if (!introDone) {
                            GameCanvas.gameState = 10;
                            introDone = true;
                        } else {
                            GameCanvas.gameState = 6;
                            setSoftkeyMode(-1);
                        }
                        loadProgress = 0;
                        stateStep = 0;

                        if (promptAnswerTime != -1L)
                            promptAnswerTime = -1L;
                    }
                    break;

                case 6:
                    // An interruption restarts the 2000 ms wait unless a level start is blinking.
                    if (GameCanvas.interrupted && blinkCount <= 0)
                        resumeDelay = 2000;

                    // music resumes once the delay after an interruption has run out
                    if (resumeDelay > 0) {
                        resumeDelay -= GameCanvas.frameDelta;

                        if (resumeDelay <= 0) {
                            resumeMusic();
                        }
                    }

                    updateMenus();
                    break;

                case 7:
                    // level loading
                    stateStep = runLevelStep(stateStep);
                    updateLoadingScreen();
                    break;

                case 8:
                    // These flags are cleared every frame, so drawBonusNoteMark advances each lane's
                    // counter at most once per frame however often it draws.
                    counterAdvanced[0] = false;
                    counterAdvanced[1] = false;
                    counterAdvanced[2] = false;
                    updateGame();
                    break;

                case 10:
                    updateTitleScreen();
                    break;

                case 11:
                    updateSplash();
                    break;

                case 12:
                    updateSoundPrompt();
                    break;

                case 13:
                    updateExtraContent();
                    break;
                default:
                    break;
            }

            if (GameCanvas.gameState != 5 && GameCanvas.gameState != 7)
                drawSoftkeys();

            readCheatKeys();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (showDebugStats)
            drawDebugStats();
    }

    /**
     * Maps keys 1 to 4 to codes 21 to 24, keys 18 and 5 to 25 and key 19 to 26, passes the code (0
     * for none) to MenuOverlay, and returns to menu loading when it reports done.
     */
    private static void updateExtraContent() throws Exception {
        int key = 0;
        if (GameCanvas.isKeyPressed(1)) {
            key = 21;
        } else if (GameCanvas.isKeyPressed(2)) {
            key = 22;
        } else if (GameCanvas.isKeyPressed(3)) {
            key = 23;
        } else if (GameCanvas.isKeyPressed(4)) {
            key = 24;
        } else if (GameCanvas.isKeyPressed(18)) {
            key = 25;
        } else if (GameCanvas.isKeyPressed(5)) {
            key = 25;
        } else if (GameCanvas.isKeyPressed(19)) {
            key = 26;
        }
        boolean done = MenuOverlay.handleKey(key);
        MenuOverlay.paint(GameCanvas.graphics);
        if (done) {
            changeState(5, 0);
        }
    }
}
