import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas
{
    static boolean inLevel = false;
    static int currentLevel = 0;

    /**
     * There is one pack per music track, indexed by the track number from laneData column 0.
     * Entry 0 is the menu's track.
     */
    static final String[] levelPaths =
    {
        "/4", "/5", "/6", "/7", "/8", "/9", "/10"
    };

    /**
     * Records of four values each. The first value of a record indexes difficultyTextIds, so it
     * must stay within 0..6.
     */
    static final int[] laneData =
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

    static int levelCursor = 0;

    // per pack: first level, last level and two extra values
    static final int[] glyphIds =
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
     * stageTable must be declared above this line, because static initializers run in textual
     * order. That gives 20 records here.
     */
    static final int stageCount = stageTable.length / 5;

    // string ids of the difficulty labels
    static final int[] difficultyTextIds =
    {
        216, 217, 218, 219, 220, 221, 222
    };

    static final int levelCount;
    static final int[] cellOffsets;
    static final int[] laneLeftIds;
    static final int[] colOffsets;
    static final int[] indexTable;
    static BitmapFont[] sprites;
    static BitmapFont menuIcon;
    static AnimSprite mapSprite;
    static AnimSprite cursorSprite;
    static int hudOffset;
    static Image logoImage;
    static int splashTimer;
    static AnimSprite[] effectSprites;
    static AnimSprite highlightSprite;
    static AnimSprite markerSprite;
    static AnimSprite pointerSprite;
    static boolean fadeStart;
    static int timerLimit;
    static int modeIndex;
    static int levelIndex;
    static final int[] levelBonus;
    // per menu: [0] parent menu, [2] menu type, from [4] pairs of (text id, target menu)
    private static final int[][] stageMeta;
    static final int[] buttonLayout;
    static boolean introDone;
    static int selectedIndex;
    static String headerText;
    static String subtitleText;
    static String detailText;
    static int textTick;
    static int textBaseX;
    static String message;
    static int dialogTick;
    static int dialogTimer;
    static int dialogTarget;
    static int dialogWidth;
    static int dialogPos;
    static BitmapFont[] actorSprites;
    static int idleTimer;
    static int answerChoice;
    static int answerTimer;
    static int actionDelay;
    static int blinkPhase;
    static int blinkTimer;
    static int[] addScoreLaneA;
    static int scoreValue;
    static int targetScore;
    static int displayScore;
    static int lineCount;
    static int levelProgress;
    static int multiplier;
    static boolean flashEnabled;
    static int animTick;
    static byte pauseFlag;
    static final int[] stageLevelCounts;
    static int selectionRow;
    static int selectionColumn;
    static short[] frameWidths;
    static int[] bestTimes;
    static int[] levelSeen;
    static int[] bestScores;
    static int[] bestRanks;
    static int recordCount;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean isPaused;
    static boolean gameOver;
    static int totalScore;
    static int totalTime;
    static long lastFrameTime;
    static String footerText;
    static final int[] rangeBounds;
    static final int[] itemLabels;
    static int pageCount;
    static int[] pageBreaks;
    static int breakCount;
    static String[] titleText;
    static int lastHit;
    static final int[] menuLayout;
    static int scoreLimit;
    static int achievementBits;
    static int bonusPoints;
    static BitmapFont[] buttons;
    static int comboCount;
    static int attempts;
    static int cursorColumn;
    static int cursorRow;
    static int currentIndex;
    static int itemCount;
    static int menuTop;
    static int menuScroll;
    static int groupIndex;
    static int maxStars;
    static int starCount;
    static int rankIndex;
    static int rewardIndex;
    static BitmapFont textFont;
    static BitmapFont smallFont;
    static AnimSprite effectSpriteA;
    static AnimSprite effectSpriteB;
    static int effectX;
    static int effectY;
    static boolean comboLocked;
    static boolean allUnlocked;
    static int[] bonusCount3;
    static int elapsedTime;
    static int scrollSpeed;
    static int bonusTimer;
    static int holdTimer;
    static int countdown;
    static boolean timerRunning;
    static boolean levelCleared;
    static AnimSprite[] floatingSprites;
    static int floatingCount;
    static int backgroundIndex;
    static boolean showIntro;
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollStep;
    static boolean needsRepaint;
    static final Image[] backgrounds;
    static int backgroundX;
    static int backgroundY;
    static int backgroundWidth;
    static int backgroundHeight;
    static int[] layerOffsets;
    static int layerCount;
    static final int[] curveX;
    static final int[] curveY;
    static int curveIndex;
    static int[] pathX;
    static int[] pathY;
    static long startTime;
    static long pauseStart;
    static long pausedTotal;
    static boolean timeUp;
    static boolean hurryMode;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    static int cellWidth;
    static int cellHeight;
    static int boardState;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int labelX;
    static int labelY;
    static int valueX;
    static int valueY;
    static int iconX;
    static int iconY;
    static int arrowX;
    static int arrowY;
    static int footerX;
    static int footerY;
    static boolean softKeysAlt;
    static boolean softKeysVisible;
    static int leftSoftKey;
    static int rightSoftKey;
    static byte[][] levelData;
    static int rowCount;
    static int columnCount;
    static int tileCount;
    static short[] tileMap;
    static int tileIndex;
    static int[] tileFlags;
    static int pieceCount;
    static int pieceIndex;
    static int[] pieceX;
    static int[] pieceY;
    static int[] pieceType;
    static int[] pieceState;
    static int[] pieceTimer;
    static boolean[] pieceActive;
    static int[][] pieceFrames;
    static int[] pieceScores;
    static int dragStartX;
    static int dragStartY;
    static int dragX;
    static int dragY;
    static int dragCount;
    static int lastRowIndex;
    static int selectedRow;
    static int selectedColumn;
    static int moveCount;
    static int moveLimit;
    static int swapTimer;
    static int swapFrom;
    static int swapTo;
    static int fallTimer;
    static int clearTimer;
    static StringBuffer statsBuffer;
    static int highlightType;
    static int highlightX;
    static int highlightY;
    static int highlightCol;
    static int highlightRow;
    static int hoverIndex;
    static int actionMode;
    static int flashTimer;
    static int lastDrawIndex;
    static final int USER_ROWS;
    static final int USER_COLS;
    static final int USER_SCORE;
    static final int USER_SLOTS;
    static boolean debugFlag;
    static int bonusScore;
    static int placedScore;
    static int chainScore;
    static boolean showHints;
    static AnimSprite arrowUpSprite;
    static AnimSprite arrowDownSprite;
    static AnimSprite arrowLeftSprite;
    static AnimSprite arrowRightSprite;
    static int hintX;
    static int hintY;
    static AnimSprite hintSprite;
    static AnimSprite selectSprite;
    static int placeCount;
    static int placeRepeat;
    static int dialogMode;
    static int dialogStyle;
    static int messageTimer;
    static int pauseTimer;
    static int scrollOffset;
    static int maxUnlocked;
    static int[] unlockedLevels;
    static int dialogCount;
    static int dialogIndex;
    static boolean hasDialog;
    static int clickSlot;
    static int particleFrames;
    static BitmapFont bonusSprite;
    static int bonusFrame;
    static BitmapFont exitLayer;
    static int stateStep;
    static int stageId;
    static int lastStageId;
    static Graphics bufferGraphics;
    static Graphics screenGraphics;
    static BitmapFont overlayDialog;
    static int actorCount;
    static int actorIndex;
    static int[] soundQueue;
    static boolean[] soundPending;
    static int soundCount;
    private static Player player;
    public static int assetCount;
    private static byte[][] cachedAssets;
    private static int currentMusic;
    static int pendingMusic;
    static int musicLoop;
    static int lastSound;
    static int soundPriority;
    static long timerDeadline;
    static boolean altLayoutActive;
    static boolean isConnected;
    static int retryCount;
    static String errorText;
    static int loadStep;
    static BitmapFont floorLayer;
    static BitmapFont scoreLabel;
    static BitmapFont doorLayer;

    static
    {
        int[] levelInfoIds = {258, 260, 261, 263, 264, 267, 268};
        // levelInfo holds records of three values, which gives 14 levels here.
        levelCount = levelInfo.length / 3;
        cellOffsets = new int[]{0};
        laneLeftIds = new int[]{3, 3, 5, 4, 4};
        colOffsets = new int[]{7, 7, 1, 9, 9};
        indexTable = new int[]{13, 13, 2, 15, 15};
        int[] thresholds = {120, 170, 200};
        hudOffset = 0;
        int[] scores = {20000, 10000, 5000};
        int[] starLevels = {2, 4};
        timerLimit = 20;
        modeIndex = 0;
        levelIndex = 0;
        levelBonus = new int[]{5, 6};
        stageMeta = new int[][]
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
        buttonLayout = new int[]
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
        lineCount = 0;
        levelProgress = 0;
        multiplier = 1;
        pauseFlag = 0;
        stageLevelCounts = new int[]{337, 343, 349, 355, 359, 363, 369, 375, 380, 386, 391, 397};
        selectionRow = 0;
        selectionColumn = 0;
        byte[] charDecoder = {9, 9, 8, 9, 9, 4, 9, 9, 3, 3, 3, 3, 15};
        lastFrameTime = 0L;
        footerText = "";
        rangeBounds = new int[]{200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215};
        itemLabels = new int[]{216, 223, 223, 218, 219, 220, 221, 222};
        pageCount = 0;
        pageBreaks = new int[50];
        breakCount = 0;
        lastHit = 0;
        menuLayout = new int[]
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
        bonusPoints = 0;
        comboCount = 0;
        attempts = 0;
        groupIndex = 0;
        maxStars = 0;
        comboLocked = false;
        allUnlocked = false;
        backgroundIndex = 0;
        showIntro = true;
        needsRepaint = true;
        backgrounds = new Image[2];
        layerCount = 0;
        curveX = new int[]{124, 122, 118, 111, 106, 101, 100, 101, 102, 104, 107, 107, 107};
        curveY = new int[]{90, 92, 95, 101, 108, 115, 123, 131, 139, 144, 150, 158, 166};
        curveIndex = 0;
        pathX = null;
        pathY = null;
        boardState = 0;
        rowCount = 0;
        columnCount = 0;
        tileCount = 0;
        pieceIndex = 0;
        dragCount = 0;
        lastRowIndex = -1;
        int[] achievementText = {276, 279};
        short[] dataValues = {350, 0, 5, 17, 0, 350, 5, 0};
        statsBuffer = new StringBuffer(20);
        highlightType = 0;
        highlightX = -1;
        highlightY = -1;
        highlightCol = -1;
        highlightRow = -1;
        hoverIndex = -1;
        actionMode = 0;
        flashTimer = 0;
        lastDrawIndex = -1;
        // These bounds mark consecutive ranges: 17 leading slots, then one per stage, then four
        // per stage, then one per level, then one more. With 20 stages and 14 levels, USER_ROWS is
        // 37, USER_COLS is 117 (37 + 80), USER_SCORE is 131 and USER_SLOTS is 132. Changing either
        // table's length moves every later bound.
        USER_ROWS = 17 + stageCount;
        USER_COLS = USER_ROWS + (stageCount << 2);
        USER_SCORE = USER_COLS + levelCount;
        USER_SLOTS = USER_SCORE + 1;
        debugFlag = false;
        bonusScore = 0;
        placedScore = 0;
        chainScore = 0;
        showHints = true;
        placeCount = 0;
        placeRepeat = 1;
        messageTimer = 0;
        pauseTimer = 4;
        scrollOffset = 0;
        hasDialog = false;
        stateStep = 0;
        lastStageId = -1;
        bufferGraphics = null;
        screenGraphics = null;
        overlayDialog = null;
        actorCount = 0;
        actorIndex = 0;
        int[] drawOrder = {0, 2, 1, 3, 5, 7, 3, 6};
        soundQueue = new int[]{0, 0, 0};
        soundPending = new boolean[]{false, false, false};
        soundCount = 0;
        assetCount = 7;
        // assetCount must be set first, because this array takes its size from it.
        cachedAssets = new byte[assetCount][];
        currentMusic = -1;
        pendingMusic = -1;
        musicLoop = -1;
        lastSound = -1;
        soundPriority = -1;
        timerDeadline = -1L;
        altLayoutActive = false;
        isConnected = false;
        retryCount = 0;
        errorText = null;
        (new String[1])[0] = "/1";
        loadStep = 0;
    }

    GameScreen(Object first, Object second)
    {
        super(first, second);
    }

    private static BitmapFont loadSprite(int resourceId, boolean releaseSrc)
    {
        return loadBitmapFont(resourceId, 0, releaseSrc);
    }

    private static BitmapFont loadBitmapFont(int textCode, int offset, boolean releaseSrc)
    {
        // Sprites are cached only while inLevel is set. In that case sprites must already be
        // allocated for offset + textCode. Outside a level, every call builds a new font.
        if (inLevel)
        {
            if (sprites[offset + textCode] != null)
            {
                return sprites[offset + textCode];
            }
        }

        BitmapFont newFont = null;
        newFont = new BitmapFont();
        newFont.load(GameCanvas.readEntry(textCode), 0);

        if (releaseSrc)
        {
            // Before finish, every glyph gets the offset values (0, -1, -1).
            for (int c = 0; c < newFont.glyphCount; c++)
                newFont.setGlyphOffset(c, 0, -1, -1);

            newFont.finish();
        }

        if (inLevel)
        {
            sprites[offset + textCode] = newFont;
        }

        return newFont;
    }

    private static void clearSprite(int index)
    {
        // This drops the cached entry, so the next in-level load reads the resource again.
        sprites[index] = null;
    }

    // Entries are records of three values: start, unused here, length
    private static int[] collectRange(int fileIndex, long start, long size) throws Exception
    {
        int fromIndex = 0;
        int toIndex = 0;

        int[] entries = readCompressedInts(fileIndex, true);
        for (int c = 0; c < entries.length / 3; c++)
        {
            // This keeps the last record whose start is at or before start. If no record
            // qualifies, both bounds stay 0 and the result is empty.
            if (entries[c * 3] <= start)
            {
                fromIndex = c * 3;
            }

            // Records that start at or before size are clipped so that start + length does not go
            // past size. For example, start 100, length 50 and size 120 give a length of 20. The
            // clipping writes into the array that readCompressedInts returned.
            if (entries[c * 3] <= size)
            {
                toIndex = c * 3 + 3;

                if (size < entries[c * 3] + entries[c * 3 + 2])
                {
                    entries[c * 3 + 2] = (int)(size - entries[c * 3]);
                }
            }
        }

        int[] result = new int[toIndex - fromIndex];
        System.arraycopy(entries, fromIndex, result, 0, result.length);
        return result;
    }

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
        splashTimer += GameCanvas.frameDelta;
        // Frame time builds up until it passes 3500. The splash is still drawn on the frame that
        // requests screen 1.
        if (splashTimer > 3500)
        {
            GameCanvas.gameState = 1;
        }

        drawSplash();
    }

    private static void drawSplash() throws Exception
    {
        GameCanvas.setColor(0xffffff);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.drawImage(logoImage, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 3);
    }

    private static void handleSplashInput() throws Exception
    {
        // Keys 19 and 18 both move to screen 5 and record the current clock. They differ only in
        // isConnected. Without either key, the menu is redrawn every frame.
        if (GameCanvas.isKeyDown(19))
        {
            timerDeadline = GameCanvas.clockMillis;
            GameCanvas.gameState = 5;
            isConnected = false;
        }
        else if (GameCanvas.isKeyDown(18))
        {
            timerDeadline = GameCanvas.clockMillis;
            GameCanvas.gameState = 5;
            isConnected = true;
        }
        else
        {
            drawStartMenu();
        }
    }

    private static void drawStartMenu() throws Exception
    {
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        drawWrappedText(0, GameCanvas.getText(6), GameCanvas.screenWidth() >> 1, 20, 0x7e, GameCanvas.screenHeight(), 0, 0x11);
        drawMainText(1, GameCanvas.getText(7), GameCanvas.screenWidth() >> 1, 80, 3);
        // The last argument reads as MIDP Graphics anchor bits: 0x24 is BOTTOM|LEFT and 0x28 is
        // BOTTOM|RIGHT. This matches the bottom corners given as positions.
        drawMainText(0, GameCanvas.getText(8), 0, GameCanvas.screenHeight(), 0x24);
        drawMainText(0, GameCanvas.getText(9), GameCanvas.screenWidth() - 1, GameCanvas.screenHeight(), 0x28);
    }

    private static final void updateEffects()
    {
        // Once both effects are done, fadeStart is cleared and nothing more advances. Until then,
        // the effects advance only while fadeStart is set.
        if (effectSpriteA.isDone() && effectSpriteB.isDone())
        {
            fadeStart = false;
            return;
        }

        if (fadeStart)
        {
            effectSpriteA.update(GameCanvas.frameDelta);
            effectSpriteB.update(GameCanvas.frameDelta);
        }
    }

    private static final void updateEffectsFrozen()
    {
        // Unlike updateEffects, this ignores fadeStart and advances each effect on its own until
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

    private static void drawButtonsLayer() throws Exception
    {
        if (softKeysAlt)
        {
            // Frame 1 is used when softKeysAlt is set, otherwise frame 0. Modules 0 and 1 are then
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

    private static void updateModeSwitch()
    {
        switch (modeIndex)
        {
            case 2:
            case 3:
            case 9:
                // Mode 9 always clears the alternate layout and mode 2 always sets it. Mode 3
                // keeps whatever value it already had.
                if (modeIndex == 9)
                {
                    altLayoutActive = false;
                }
                else if (modeIndex == 2)
                {
                    altLayoutActive = true;
                }
                flashEnabled = false;
                animTick = 0;
                // altLayoutActive must be set before this call, because changeState reads it to
                // choose the detail text.
                changeState(7, 0);
                break;

            default:
                break;
        }
    }

    private static void checkAndUpdate() throws Exception
    {
        if (GameCanvas.gameState != 6)
        {
            return;
        }

        runMenuFrame();
        updateDialogIf();
    }

    private static void changeState(int screen, int step)
    {
        // Old message and texts are dropped before the new screen is set. The screen 7 texts below
        // are then built fresh.
        setSoftkeyMode(-1);
        clearText();

        GameCanvas.gameState = screen;
        stateStep = step;

        if (GameCanvas.gameState == 7 && stateStep == 0)
        {
            // This picks one of ten texts, 285..294, as long as frameRandom is not negative. In
            // Java the remainder keeps the sign of the dividend.
            headerText = GameCanvas.getText(285 + GameCanvas.frameRandom % 10);

            subtitleText = GameCanvas.getText(295);

            if (altLayoutActive)
            {
                // This is a chained lookup. The currentLevel record of stageTable gives a laneData
                // record, and that record's first value indexes difficultyTextIds. For example,
                // level 0 gives stageTable[0] = 14, then laneData[56] = 0, then text 216.
                // currentLevel must stay below stageCount.
                detailText = GameCanvas.getText(difficultyTextIds[laneData[stageTable[currentLevel * 5] * 4]]);
            }
            else
            {
                detailText = GameCanvas.getText(difficultyTextIds[currentIndex]);
            }
        }

        // The text animation restarts on every state change, whatever screen is chosen.
        textTick = 0;
        textBaseX = 0;
    }

    private static void clearText()
    {
        headerText = null;
        subtitleText = null;
        detailText = null;

        GameCanvas.resetCanvas();
    }

    private static void checkStageEnd()
    {
        // The stage ends only after step 25 of screen 7, and only while keyHeld[5] is negative.
        if (GameCanvas.gameState == 7 && stateStep >= 25 && GameCanvas.keyStates[5] < 0)
        {
            clearText();
            GameCanvas.gameState = 8;
        }
    }

    private static void drawDialog() throws Exception
    {
        GameCanvas.setColor(0x000000);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

        GameCanvas.setColor(0x0000ff);
        // The bar width is textBaseX percent of the screen width. For example, 50 on a 240-pixel
        // screen fills 120 pixels.
        GameCanvas.fillRect(0, 0x78, textBaseX * GameCanvas.screenWidth() / 100, 5);

        GameCanvas.setColor(0xffffff);
        GameCanvas.drawRect(0, 0x78, GameCanvas.screenWidth() - 1, 5);

        if (headerText != null)
        {
            if (GameCanvas.gameState == 7 && stateStep >= 25)
            {
                // Addition binds tighter than &, so this is (textTick + 1) & 3. The offset cycles
                // through 0..3 and makes the text jitter by up to 3 pixels.
                textTick = textTick + 1 & 3;
                drawMainText(0, subtitleText, (GameCanvas.screenWidth() >> 1) + textTick, 0x8c + textTick, 3);
            }
            else
            {
                drawMainText(0, message, GameCanvas.screenWidth() >> 1, 0x8c, 3);
            }

            drawWrappedText(0, detailText, GameCanvas.screenWidth() >> 1, 15, GameCanvas.screenWidth() - 2, GameCanvas.screenHeight(), 0, 3);
            drawWrappedText(0, headerText, GameCanvas.screenWidth() >> 1, 30, GameCanvas.screenWidth() - 2, GameCanvas.screenHeight(), 0, 0x11);
        }
        else
        {
            // Without a header, the message uses the current textTick offset but does not advance
            // it. changeState resets the offset to 0.
            drawMainText(0, message, (GameCanvas.screenWidth() >> 1) + textTick, (GameCanvas.screenHeight() >> 1) + textTick, 3);
        }
    }

    private static void updateDialog() throws Exception
    {
        // Drawing comes first, so this frame still shows the texts before checkStageEnd can clear
        // them.
        drawDialog();
        setSoftkeyMode(-1);
        checkStageEnd();
    }

    private static void resetDialog() throws Exception
    {
        dialogPos = 2;
        dialogTarget = -1;
    }

    private static void holdDialog()
    {
        dialogPos = 2;
    }

    private static void selectAnswer(int index)
    {
        dialogTarget = index;
        dialogTick = 0;
        dialogTimer = 0;

        if (dialogTarget != -1 && stageMeta[modeIndex][2] != 2)
        {
            // dialogWidth comes from the first width returned by the layout, using half the screen
            // width minus 4. tickTextAdvance counts it down in steps of 10.
            dialogWidth = textFont.wrapText(loadMidletText(dialogTarget), (GameCanvas.screenWidth() >> 1) - 4)[0];
        }
        else
        {
            // With no target, or with a stage whose third meta value is 2, the width is 0. The
            // first press then selects immediately.
            dialogWidth = 0;
        }
    }

    private static void tickTextAdvance() throws Exception
    {
        dialogTimer += GameCanvas.frameDelta;

        // A key press takes effect only after more than 500 units of frame time have built up
        // since the last advance. Short texts, 10 or less, skip this wait.
        if (dialogTimer > 500 || dialogWidth <= 10)
        {
            if (GameCanvas.keyStates[5] < 0 || GameCanvas.isKeyDown(18))
            {
                // When 10 or fewer units remain, the text is finished and the selection is
                // handled. Otherwise the text advances by 10. For a width of 35, the tick goes 0,
                // 10, 20, 30, and the next press selects. dialogTimer is reset only when the text
                // advances.
                if (10 >= dialogWidth - dialogTick)
                {
                    confirmSelection();
                }
                else
                {
                    dialogTick += 10;
                    dialogTimer = 0;
                }
            }
        }
    }

    private static void animateDialogWidth() throws Exception
    {
        // The target is h/4 - h/16 + 20, and dialogPos slides towards it in steps of one fifth of
        // the target, clamped at the end. With h = 320 the target is 80 and the step is 16, so
        // from 2 it goes 18, 34, 50, 66, then clamps to 80.
        if (dialogPos < (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20)
        {
            dialogPos += ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) / 5;

            if (dialogPos > (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20)
            {
                dialogPos = (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20;
            }
        }
        else if (GameCanvas.gameState == 6)
        {
            // Text advance runs only on screen 6, only when comboCount is not 1 or 2, and only for
            // stages whose third meta value is not 2 unless dialogMode is 1.
            if (comboCount != 2 && comboCount != 1 && (stageMeta[modeIndex][2] != 2 || dialogMode == 1))
            {
                tickTextAdvance();
            }
        }
    }

    private static void updateDialogIf() throws Exception
    {
        if (dialogTarget == -1)
        {
            return;
        }

        animateDialogWidth();
        drawDialogText();
    }

    private static void resetStage() throws Exception
    {
        resetLaneFlags();
        idleTimer = 0;
        answerChoice = -1;
        actionDelay = -1;
        blinkPhase = 0;
        blinkTimer = 0;

        resetDialog();

        if (hasDialog)
        {
            resetIntro();
        }

        if (!CheckHelper.isLoaded())
        {
            // Pairs follow the four header values of the stage entry
            int count = (stageMeta[modeIndex].length - 4) / 2;

            for (int c = 0; c < count; c++)
            {
                // The repeated isLoaded check makes no difference inside the loop, because nothing
                // in the loop changes its result.
                if (!CheckHelper.isLoaded() && stageMeta[modeIndex][4 + c * 2] == 26)
                {
                    stageMeta[modeIndex][4 + c * 2] = -1;
                }
            }
        }
    }

    private static void resetLaneFlags()
    {
        if (addScoreLaneA == null)
        {
            // The array is allocated on first use and zeroed on later calls. Slot 2 is set to -1
            // in both cases.
            addScoreLaneA = new int[16];
        }
        else
        {
            for (int c = 0; c < addScoreLaneA.length; c++)
            {
                addScoreLaneA[c] = 0;
            }
        }

        addScoreLaneA[2] = -1;
    }

    private static void setMenu(int newMenu) {
        int previousMenu = modeIndex;
        modeIndex = newMenu;
        // The outgoing selection is stored under the previous menu before any branch below
        // overwrites selection.
        addScoreLaneA[previousMenu] = levelIndex;
        if (modeIndex == 7 && previousMenu != 1) {
            // This is the inverse of currentIndex = levelIndex + 2 * groupIndex. For example,
            // currentIndex 5 with groupIndex 2 gives levelIndex 1.
            levelIndex = currentIndex - 2 * groupIndex;
        } else if (modeIndex != 9) {
            levelIndex = 0;
        }
        idleTimer = 0;
        scoreValue = -240;
        targetScore = -50;
        displayScore = 50;
        GameCanvas.resetKeys();
        holdDialog();
        if (stageMeta[modeIndex][0] != -1) {
            setSoftkeyMode(2);
            if (levelCursor == -1) {
                levelCursor = 0;
                currentLevel = 0;
            }
            if (currentLevel == -1) {
                currentLevel = 0;
            }
        } else if (GameCanvas.gameState == 6) {
            setSoftkeyMode(0);
        }
        switch (modeIndex) {
            case 0:
                if (!Platform.hasExtraContent()) {
                    // Items follow a four-entry header as pairs. For example, a row of length 12
                    // holds 4 items. Hiding sets the text id to -1, which list drawing and
                    // navigation skip. This changes the shared stageMeta row for the rest of the
                    // run.
                    int itemCount = (stageMeta[modeIndex].length - 4) / 2;
                    for (int item = 0; item < itemCount; item++) {
                        if (stageMeta[modeIndex][4 + item * 2 + 0] == 26) {
                            stageMeta[modeIndex][4 + item * 2 + 0] = -1;
                        }
                    }
                }
                if (previousMenu == 5) {
                    bonusPoints = 0;
                }
                rewardIndex = -1;
                break;
            case 1:
                levelIndex = 0;
                // A timer left idle at -1 is restarted from 0.
                if (answerChoice == -1) {
                    answerChoice = 0;
                }
                selectAnswer(-1);
                return;
            case 2:
                {
                    stopMidi();
                    scrollOffset = 1500;
                    maxUnlocked = -1;
                    if (recordCount == 0 && !gameOver) {
                        levelIndex = 0;
                    }
                    computeMaxSelectable();
                    // For example, hintY 5 gives oddLevel 1 and world group 2. If level 4
                    // has no progress yet, the cursor goes to level 4 at selection 0; otherwise it
                    // goes to level 5 at selection 1.
                    int oddLevel = hintY % 2;
                    recordCount = hintY >> 1;
                    // The saved cursor is reused only when returning from menu 1 and a selection
                    // was stored for menu 2.
                    if (previousMenu == 1 && addScoreLaneA[2] != -1) {
                        levelIndex = addScoreLaneA[modeIndex];
                    } else if (oddLevel == 1 && levelSeen[hintY - 1] == 0) {
                        levelIndex = 0;
                        currentLevel = hintY - 1;
                        levelCursor = hintY / 2;
                    } else {
                        levelIndex = oddLevel;
                        currentLevel = hintY;
                        levelCursor = hintY / 2;
                    }
                    dialogMode = 1;
                    answerChoice = 1000;
                    setSoftkeyMode(2);
                    selectAnswer(0);
                    return;
                }
            case 3:
                // pausedTotal -1 means the run was not failed. A failed run drops its bonus, so
                // placedScore only grows on success.
                if (pausedTotal != -1L) {
                    effectY = 0;
                } else {
                    // Integer percent, truncated. For example, 45 of 50 gives 90 and rank 4, while
                    // 44 of 50 gives 88 and rank 3. cellHeight must not be zero.
                    int percent = boardLeft * 100 / cellHeight;
                    placedScore += effectY;
                    if (percent >= 90) {
                        answerTimer = 4;
                    } else if (percent >= 80) {
                        answerTimer = 3;
                    } else if (percent >= 50) {
                        answerTimer = 2;
                    } else if (percent >= 30) {
                        answerTimer = 1;
                    } else {
                        answerTimer = 0;
                    }
                }
                selectAnswer(-1);
                return;
            case 5:
                setSoftkeyMode(3);
                break;
            case 6:
                allUnlocked = false;
                return;
            case 7:
                stopMidi();
                scrollOffset = 1500;
                maxUnlocked = -1;
                computeScore();
                // The free-play character is taken when the song list is entered from menu 1 and
                // kept when it is entered back from a level.
                if (previousMenu == 1) {
                    itemCount = addScoreLaneA[1];
                }
                levelIndex = addScoreLaneA[modeIndex];
                answerChoice = 0;
                selectAnswer(0);
                return;
            case 8:
                altLayoutActive = false;
                levelIndex = addScoreLaneA[modeIndex];
                break;
            case 9:
                {
                    // Each scene group holds two variants. For example, levelIndex 1, groupIndex 2
                    // and cursorRow 1 give group 5 and lineCount 11, which later becomes
                    // currentLevel.
                    currentIndex = levelIndex + 2 * groupIndex;
                    lineCount = 2 * currentIndex + cursorRow;
                    levelIndex = addScoreLaneA[modeIndex];
                    new StringBuffer().append("setGenericMenu(MENU_FREE_SCENE): s_levelIdx = ").append(currentLevel);
                    break;
                }
            case 10:
                selectAnswer(-1);
                return;
            case 11:
                loadMenuLabels();
                setSoftkeyMode(3);
                hudOffset = 3;
                break;
            case 12:
                layoutText();
                hudOffset = 3;
                return;
            case 13:
                // pauseFlag must be at least 1. stageLevelCounts[c - 1] is the first text id of
                // chapter c.
                selectionRow = stageLevelCounts[pauseFlag - 1];
                setSoftkeyMode(7);
                return;
            case 14:
                selectAnswer(-1);
                setSoftkeyMode(20);
                return;
            case 15:
                break;
            default:
                return;
        }
        selectAnswer(-1);
    }

    private static void updateTransition() throws Exception {
        // -1 means the timer is idle. Otherwise it accumulates frame time until it reaches 1000.
        if ((modeIndex == 2 || modeIndex == 7 || modeIndex == 9) && answerChoice > -1) {
            answerChoice += GameCanvas.frameDelta;
            if (answerChoice >= 1000) {
                answerChoice = -1;
                if (modeIndex == 7) {
                    currentIndex = levelIndex + 2 * groupIndex;
                }
            }
        }
    }

    private static void exitGame() throws Exception {
        GameCanvas.resetKeys();
        // Progress is saved before gameState is set to -1.
        saveData();
        GameCanvas.gameState = -1;
    }

    private static void launchExtraContent() throws Exception {
        setSoftkeyMode(20);
        // Progress is saved and sound and resources are released before control passes to the
        // extra content.
        saveData();
        stopAllMusic();
        resetStageData();
        showHints = false;
        GameCanvas.resetKeys();
        GameCanvas.resetCanvas();
        Platform.openExtraContent(GameCanvas.getText(2), retryCount);
        GameCanvas.gameState = 13;
    }

    private static void activateSelection() throws Exception {
        switch (modeIndex) {
            case 0:
                // Text id 12 opens dialog 2, but only while no dialog of mode 1 or 2 is already
                // showing.
                if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == 12) {
                    if (comboCount != 2 && comboCount != 1) {
                        setQuestion(2);
                        return;
                    }
                    return;
                }
                // Text id 26 falls through to launchExtraContent after the switch.
                if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == 26) {
                    break;
                }
                // The blink finishes in drawList, which moves to the item's target menu after more
                // than 13 ticks.
                flashEnabled = true;
                return;
            case 1:
                resetCanvasState();
                if (altLayoutActive) {
                    computeMaxSelectable();
                    recordCount = hintY / 2;
                    // A chapter plays when the reached world group equals the chapter number.
                    // Chapters go no higher than 10 here; chapter 11 is set only once the game is
                    // finished.
                    if (recordCount == pauseFlag && pauseFlag < 10) {
                        pauseFlag++;
                        setMenu(13);
                        return;
                    }
                    setMenu(2);
                    return;
                }
                setMenu(7);
                return;
            case 2:
                flashEnabled = true;
                // State 5 is entered once; repeated presses while in it change nothing.
                if (dialogMode != 5) {
                    messageTimer = 0;
                    setSoftkeyMode(-2);
                    dialogMode = 5;
                    return;
                }
                return;
            case 3:
            case 6:
                if (pausedTotal != -1L) {
                    if (levelIndex == 0) {
                        updateModeSwitch();
                        return;
                    }
                    setMenu(0);
                    return;
                }
                if (allUnlocked) {
                    setMenu(6);
                    return;
                }
                if (altLayoutActive) {
                    if (hasDialog) {
                        pauseFlag = 11;
                        setMenu(13);
                        return;
                    }
                    if (pausedTotal == -1L) {
                        hintX = currentLevel;
                        dialogStyle = 0;
                        dialogMode = 2;
                    } else {
                        dialogMode = 1;
                    }
                    computeMaxSelectable();
                    recordCount = hintY / 2;
                    if (recordCount == pauseFlag && pauseFlag < 10) {
                        pauseFlag++;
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
                setMenu(stageMeta[modeIndex][4 + levelIndex * 2 + 1]);
                return;
            case 7:
                // The first press starts the confirm blink. updateMenu calls back in after the
                // blink, and that second call clears the flag and opens menu 9.
                if (flashEnabled) {
                    flashEnabled = false;
                    setMenu(9);
                    return;
                }
                flashEnabled = true;
                setSoftkeyMode(20);
                return;
            case 8:
                cursorRow = levelIndex;
                setMenu(stageMeta[modeIndex][4 + levelIndex * 2 + 1]);
                return;
            case 9:
                menuTop = levelIndex;
                currentLevel = lineCount;
                updateModeSwitch();
                return;
            case 10:
                confirmMenuItem();
                return;
            case 13:
                // scroll the story text; move to the next page once it has scrolled out
                selectionColumn += 4;
                if (selectionColumn >= frameWidths[0]) {
                    selectionColumn = 0;
                    selectionRow++;
                    // stageLevelCounts[pauseFlag] is where the next chapter begins, so a
                    // chapter's pages run up to just before it. Chapter 11 therefore needs the
                    // array to have at least 12 entries.
                    if (selectionRow >= stageLevelCounts[pauseFlag]) {
                        if (hasDialog) {
                            setMenu(14);
                            return;
                        }
                        setMenu(2);
                        return;
                    }
                }
                return;
            case 14:
                GameCanvas.resetKeys();
                stopIntro();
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

    private static boolean moveSelection(boolean vertical) throws Exception {
        boolean moved = false;
        int maxVisible = 8;
        if (stageMeta[modeIndex][2] == 0) {
            maxVisible = 4;
        }
        if (vertical && GameCanvas.isKeyPressed(2) || !vertical && GameCanvas.isKeyPressed(4)) {
            moved = true;
            levelIndex++;
            // Only one hidden entry is skipped per move. For type 0 menus, updateMenu repeats the
            // move while the selection still sits on a hidden item.
            if (levelIndex < stageMeta[modeIndex].length - 4 >> 1 && stageMeta[modeIndex][4 + levelIndex * 2 + 0] == -1) {
                levelIndex++;
            }
            // Type 0 menus stop at the last item; all other types wrap to the first.
            if (levelIndex >= stageMeta[modeIndex].length - 4 >> 1) {
                if (stageMeta[modeIndex][2] == 0) {
                    levelIndex = (stageMeta[modeIndex].length - 4 >> 1) - 1;
                } else {
                    levelIndex = 0;
                }
            }
            // visibleIndex is zero-based and counts only shown items from idleTimer, so scrolling
            // starts once the selection lies more than maxVisible shown rows below the top.
            int visibleIndex = -1;
            for (int item = idleTimer; item <= levelIndex; item++) {
                if (stageMeta[modeIndex][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            while (visibleIndex > maxVisible) {
                idleTimer++;
                if (stageMeta[modeIndex][4 + idleTimer * 2 + 0] == -1) {
                    idleTimer++;
                }
                visibleIndex = -1;
                for (int item = idleTimer; item <= levelIndex; item++) {
                    if (stageMeta[modeIndex][4 + item * 2 + 0] != -1) {
                        visibleIndex++;
                    }
                }
            }
        } else if (vertical && GameCanvas.isKeyPressed(1) || !vertical && GameCanvas.isKeyPressed(3)) {
            moved = true;
            levelIndex--;
            if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == -1) {
                levelIndex--;
            }
            if (levelIndex < 0) {
                if (stageMeta[modeIndex][2] == 0) {
                    levelIndex = 0;
                } else {
                    levelIndex = (stageMeta[modeIndex].length - 4 >> 1) - 1;
                }
            }
            // Moving up scrolls just far enough to keep the selection at or below the top row.
            while (levelIndex < idleTimer) {
                idleTimer--;
            }
        }
        return moved;
    }

    private static boolean cycleSelection() throws Exception {
        boolean moved = false;
        if (GameCanvas.isKeyPressed(4)) {
            moved = true;
            levelIndex++;
            if (levelIndex >= stageMeta[modeIndex].length - 4 >> 1) {
                levelIndex = 0;
            }
            // Resetting to 0 restarts the delay; drawImageMenu draws the text box only after the
            // timer returns to -1.
            answerChoice = 0;
        }
        if (GameCanvas.isKeyPressed(3)) {
            moved = true;
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = (stageMeta[modeIndex].length - 4 >> 1) - 1;
            }
            answerChoice = 0;
        }
        return moved;
    }

    private static void updateMenu() throws Exception {
        switch (stageMeta[modeIndex][2]) {
            case 0:
                {
                    if (flashEnabled) {
                        break;
                    }
                    moveSelection(true);
                    if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == -1) {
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
                if (dialogMode == 5) {
                    return;
                }
                break;
            case 3:
                toggleOption();
                break;
            case 5:
                moveCursorByFive();
                break;
            case 7:
                if (flashEnabled) {
                    // Post-increment means activation happens on the fifteenth frame (when the
                    // counter reaches 14), and then the counter restarts.
                    if (animTick++ > 13) {
                        activateSelection();
                        animTick = 0;
                    }
                    return;
                }
                updateLevelSelect();
                break;
            case 9:
                {
                    moveSelection(true);
                    break;
                }
            case 10:
                moveMenuCursor();
                break;
            case 11:
                moveMenuSelection();
                break;
            case 12:
                scrollPages();
                break;
            case 14:
                if (clickSlot == 0) {
                    return;
                }
                break;
            default:
                break;
        }
        if ((GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) && dialogTarget == -1 && stageMeta[modeIndex][2] != 5) {
            confirmSelection();
        }
        // Root menus (parent -1) ignore this key. Choice menus outside level mode go to menu 8
        // instead of their parent.
        if (GameCanvas.isKeyPressed(19) && stageMeta[modeIndex][0] != -1) {
            if (stageMeta[modeIndex][2] == 1 && !altLayoutActive) {
                setMenu(8);
                return;
            }
            if (stageMeta[modeIndex][2] == 2 || stageMeta[modeIndex][2] == 7) {
                playMidi(0, -1, 0L);
            }
            setMenu(stageMeta[modeIndex][0]);
        }
    }

    private static void confirmSelection() throws Exception {
        // A row of length 5 has no complete item pair, so its selection entries are not read.
        if (stageMeta[modeIndex].length > 5) {
            if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == 4) {
                altLayoutActive = true;
            }
            // rewardIndex is recorded only for choice menus (type 1) in level mode; it later
            // picks the story images.
            if (stageMeta[modeIndex][2] == 1 && altLayoutActive) {
                rewardIndex = levelIndex;
            }
            activateSelection();
            return;
        }
        activateSelection();
    }

    private static void drawBackground() throws Exception {
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.graphics.setColor(2818098);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        if (GameCanvas.gameState == 10 || modeIndex == 0 && GameCanvas.gameState == 6) {
            overlayDialog.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
            exitLayer.drawFrame(GameCanvas.graphics, 0, 64, 0, 0);
        }
    }

    private static void drawList() throws Exception {
        int row = 0;
        int unused = 0;
        int item;
        for (item = idleTimer; item < stageMeta[modeIndex].length - 4 >> 1 && row < 5; item++) {
            if (stageMeta[modeIndex][4 + item * 2 + 0] != -1) {
                String label;
                if (stageMeta[modeIndex][4 + item * 2 + 0] == 4) {
                    if (debugFlag && bonusScore != 0) {
                        label = new StringBuffer().append(GameCanvas.getText(stageMeta[modeIndex][4 + item * 2 + 0])).append(" ").append(bonusScore)
                                .append("%").toString();
                    } else {
                        label = GameCanvas.getText(5);
                    }
                } else if (stageMeta[modeIndex][4 + item * 2 + 0] == 26) {
                    if (loadStep == 0) {
                        label = GameCanvas.getText(26);
                    } else if (loadStep == 2) {
                        label = GameCanvas.getText(27);
                    } else if (loadStep == 1) {
                        label = GameCanvas.getText(28);
                    } else {
                        label = GameCanvas.getText(stageMeta[modeIndex][4 + item * 2 + 0]);
                    }
                } else {
                    label = GameCanvas.getText(stageMeta[modeIndex][4 + item * 2 + 0]);
                }
                if (stageMeta[modeIndex][4 + item * 2 + 0] == 26) {
                    // this item slides back and forth
                    levelProgress += multiplier;
                    if (levelProgress > 70) {
                        multiplier = -1;
                    } else if (levelProgress < -70) {
                        multiplier = 1;
                    }
                    if (showHints) {
                        // On a 128-wide screen the badge starts at x 98, the same as the clip
                        // width, so the sliding text stays clear of the badge.
                        GameCanvas.graphics.setClip(0, row * 15 + 65 - 10, 98, 20);
                    }
                    drawString(1, textFont, label, 16 + scoreValue + levelProgress, row * 15 + 65, 20);
                    int badgeX = GameCanvas.screenWidth() - 30;
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    if (showHints && blinkPhase != 0) {
                        GameCanvas.setColor(16711680);
                        GameCanvas.fillRect(badgeX + 2, row * 15 + 65 + textFont.height - 1, measureText("NEW!", textFont) + 3, 9);
                        drawString(0, textFont, "NEW!", badgeX + 3, row * 15 + 65, 20);
                    }
                } else if (item == levelIndex) {
                    if (!flashEnabled) {
                        drawString(1, textFont, label, 16 + scoreValue, row * 15 + 65, 20);
                    } else {
                        // The label alternates style every three frames: remainders 3 to 5 use
                        // style 0, and 0 to 2 use style 1.
                        animTick++;
                        if (animTick % 6 > 2) {
                            drawString(0, textFont, label, 16 + scoreValue, row * 15 + 65, 20);
                        } else {
                            drawString(1, textFont, label, 16 + scoreValue, row * 15 + 65, 20);
                        }
                        if (animTick > 13) {
                            flashEnabled = false;
                            animTick = 0;
                            setMenu(stageMeta[modeIndex][4 + levelIndex * 2 + 1]);
                        }
                    }
                } else {
                    drawString(0, textFont, label, 16 + scoreValue, row * 15 + 65, 20);
                }
                row++;
            }
        }
        if (idleTimer > 0) {
            arrowUpSprite.setAnimation(0, -1);
            arrowUpSprite.setPosition(46, 144);
            arrowUpSprite.draw();
        }
        // item is where the loop stopped. If entries remain past it, the down arrow is shown.
        if (item < stageMeta[modeIndex].length - 4 >> 1) {
            arrowUpSprite.setAnimation(1, -1);
            arrowUpSprite.setPosition(64, 140);
            arrowUpSprite.draw();
        }
    }

    private static void updateTextTimer() {
        if (answerChoice != -1) {
            answerChoice += GameCanvas.frameDelta;
            if (answerChoice >= 1000) {
                answerChoice = -1;
            }
        }
    }

    private static void resetCanvasState() {
        GameCanvas.resetCanvas();
    }

    private static void drawImageMenu() throws Exception {
        updateTextTimer();
        // idleTimer is reused here as a slide offset that shrinks by 6 per frame and stops at 0.
        idleTimer -= 6;
        if (idleTimer < 0) {
            idleTimer = 0;
        }
        if (levelIndex < actorSprites.length) {
            actorSprites[levelIndex].drawFrame(GameCanvas.graphics, 0, 113, 115, 0);
            // For a screen height of 160 this is 40 - 10 + 20 = 50. The box itself is drawn 4
            // shorter.
            dialogPos = (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20;
            if (answerChoice == -1) {
                drawCenteredBlock(0, loadMidletText(22 + levelIndex), GameCanvas.screenWidth() >> 1, 138, GameCanvas.screenWidth() - 4, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
            }
        }
    }

    private static void drawStoryPage() throws Exception {
        int unused = 0;
        int imageIndex;
        if (pauseFlag != 1 && pauseFlag != 6 && pauseFlag != 8 && pauseFlag != 10) {
            if (pauseFlag == 5) {
                imageIndex = rewardIndex;
            } else {
                // Images alternate between 0 and 1 page by page. Chapters 1, 6, 8 and 10 start on
                // rewardIndex's image, the other chapters start on the opposite one, and chapter
                // 5 always shows rewardIndex's image. For example, with rewardIndex 0, the
                // second page of chapter 2 gives (0 + 1 + 1) % 2 = 0.
                imageIndex = (rewardIndex + 1 + (selectionRow - stageLevelCounts[pauseFlag - 1])) % 2;
            }
        } else {
            imageIndex = (rewardIndex + (selectionRow - stageLevelCounts[pauseFlag - 1])) % 2;
        }
        actorSprites[imageIndex].drawFrame(GameCanvas.graphics, 0, 113, 92, 0);
        textFont.setPalette(0);
        String text = GameCanvas.getText(selectionRow);
        // Text is rewrapped every frame; frameWidths[0] is read by the page-advance step in
        // activateSelection.
        frameWidths = textFont.wrapText(text, 126);
        textFont.drawWrapped(GameCanvas.graphics, text, frameWidths, 64, 122, selectionColumn, 4, 3);
    }

    private static void drawMenuBody() throws Exception {
        switch (stageMeta[modeIndex][2]) {
            case 0:
                if (modeIndex == 8) {
                    cursorRow = levelIndex;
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
                drawButtons();
                return;
            case 6:
                drawInfoMenu();
                return;
            case 7:
                drawLevelList();
                return;
            case 9:
                drawTitleHeader();
                return;
            case 10:
                drawMenuItems();
                return;
            case 11:
                drawMenuPage();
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
                drawCredits();
                break;
            default:
                break;
        }
    }

    private static void drawListCursor() throws Exception {
        if (stageMeta[modeIndex].length == 5) {
            return;
        }
        if (comboCount != 2 && comboCount != 1) {
            String label;
            if (stageMeta[modeIndex][4 + levelIndex * 2 + 0] == 4) {
                if (debugFlag && bonusScore != 0) {
                    label = new StringBuffer().append(GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0])).append("\t").append(bonusScore).append("%")
                            .toString();
                } else {
                    label = GameCanvas.getText(5);
                }
            } else {
                label = GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0]);
            }
            int visibleIndex = -1;
            for (int item = idleTimer; item <= levelIndex; item++) {
                if (stageMeta[modeIndex][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            // Matches the row position used in drawList (row * 15 + 65), raised by 3.
            int cursorY = visibleIndex * 15 + 65 - 3;
            measureText(label, textFont);
            drawMenuLabel(cursorY);
            return;
        }
    }

    private static void drawLabel(String text, BitmapFont font, int style, int x, int y) throws Exception {
        drawString(style, font, text, x, y, 20);
    }

    private static void drawChoiceHeader() throws Exception {
        if (stageMeta[modeIndex].length == 5) {
            return;
        }
        String label = GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0]);
        drawBar(1, 115);
        drawLabel(label, textFont, 1, 2, 25);
        arrowLeftSprite.setPosition(15, 60);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.setPosition(110, 60);
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
        GameCanvas.setColor(7557028);
        GameCanvas.drawLine(0, 246, GameCanvas.screenWidth(), 246);
    }

    private static void drawMenuOverlay() throws Exception {
        switch (stageMeta[modeIndex][2]) {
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
                drawMenuCursor();
                break;
            default:
                break;
        }
    }

    private static void drawMenu() throws Exception {
        drawBackground();
        drawStageLabel();
        // Choice and level-select menus draw the overlay after the body so it sits on top; all
        // other types draw it underneath.
        if (stageMeta[modeIndex][2] != 2 && stageMeta[modeIndex][2] != 1) {
            drawMenuOverlay();
            drawMenuBody();
        } else {
            drawMenuBody();
            drawMenuOverlay();
        }
        drawSoftkeys();
    }

    private static void runMenuFrame() throws Exception {
        if (timerLimit == -1) {
            if (modeIndex != 2 && modeIndex != 7) {
                setSoftkeyMode(0);
            } else {
                setSoftkeyMode(2);
            }
        }
        blinkTimer += GameCanvas.frameDelta;
        // Level select in state 2 blinks every 250; everything else blinks every 500, and in state
        // 5 each toggle is counted in messageTimer.
        if (stageMeta[modeIndex][2] == 2 && dialogMode == 2) {
            if (blinkTimer >= 250) {
                // The & 1 keeps blinkPhase toggling between 0 and 1.
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
            if (stageMeta[modeIndex][2] == 2 && dialogMode == 5) {
                messageTimer++;
            }
        }
        // scoreValue starts at -240 in setMenu and lands exactly on 0 after six steps of 40;
        // targetScore starts at -50 and lands on 0 after two steps of 25. A start that is not a
        // multiple of its step would pass 0 and keep moving.
        if (scoreValue != 0) {
            scoreValue += 40;
        }
        if (targetScore != 0) {
            targetScore += 25;
        }
        if (displayScore != 0) {
            displayScore += 25;
        }
        updateTransition();
        if (comboCount != 2 && comboCount != 1) {
            // Types 11 and 12 redraw only while hudOffset is positive; setMenu sets it to 3
            // for both.
            if (stageMeta[modeIndex][2] != 11 && stageMeta[modeIndex][2] != 12 || hudOffset > 0) {
                drawMenu();
            }
        } else {
            drawBackground();
        }
        // The delay fires once and then parks at -1. Level-select menus (types 2 and 7) start no
        // track here.
        if (actionDelay > 0) {
            actionDelay -= GameCanvas.frameDelta;
            if (actionDelay <= 0) {
                if (stageMeta[modeIndex][2] != 2 && stageMeta[modeIndex][2] != 7) {
                    if (modeIndex == 10) {
                        playMidi(0, -1, 0L);
                    } else if (altLayoutActive) {
                        selectLevel(laneData[stageTable[currentLevel * 5 + 0] * 4 + 0]);
                    } else {
                        // Scenes take three entries in levelInfo and tracks four in laneData.
                        // For example, group 3 with variant 1 is scene 7, which reads
                        // levelInfo[21].
                        selectLevel(laneData[levelInfo[(2 * currentIndex + cursorRow) * 3 + 0] * 4 + 0]);
                    }
                }
                actionDelay = -1;
            }
        }
        if (comboCount != 2 && comboCount != 1) {
            updateMenu();
        } else {
            updateQuestionInput();
            if (stageMeta[modeIndex][2] == 0) {
                drawAnswerPanel(283);
                // In a list menu, dialog mode 3 ends the game instead of returning to the menu.
                if (comboCount == 3) {
                    exitGame();
                    return;
                }
            } else if (stageMeta[modeIndex][2] == 10) {
                if (comboCount == 2) {
                    drawAnswerPanel(282);
                } else if (comboCount == 1) {
                    drawAnswerPanel(284);
                    levelIndex = 0;
                }
                if (comboCount == 3) {
                    resetSaveData();
                    setQuestion(1);
                    return;
                }
            } else if (stageMeta[modeIndex][2] == 2) {
                drawAnswerPanel(326);
                return;
            }
        }
    }

    private static void allocateProgress() {
        bestTimes = new int[stageCount];
        levelSeen = new int[stageCount];
        bestScores = new int[levelCount];
        bestRanks = new int[levelCount];
        recordCount = 0;
    }

    private static boolean isWorldComplete() {
        // With 40 entries there are 10 groups, and the last group (9) is never reported complete.
        if (recordCount >= glyphIds.length / 4 - 1) {
            return false;
        }
        int completed = 0;
        // For example, group 2 spans levels 4 to 5 and counts as complete only when both have
        // progress above 0. Entries 2 and 3 of each group are not read here.
        for (int level = glyphIds[recordCount * 4 + 0]; level <= glyphIds[recordCount * 4 + 1]; level++) {
            if (levelSeen[level] > 0) {
                completed++;
            }
        }
        if (completed == glyphIds[recordCount * 4 + 1] - glyphIds[recordCount * 4 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void resetFlags() {
        soundEnabled = false;
        vibrationEnabled = false;
        isPaused = false;
        gameOver = false;
        totalScore = 0;
        totalTime = 1;
        // Four multiplications by 10 leave totalTime at 10000.
        for (int digit = 1; digit < 5; digit++) {
            totalTime *= 10;
        }
    }

    private static void applyTimeBonus() {
        if (GameCanvas.gameState == 8 && elapsedTime == 2) {
            if (altLayoutActive) {
                // Both tables are indexed by currentLevel, but with their own strides: five
                // entries per level and three per scene.
                pauseStart = GameCanvas.clockMillis - stageTable[currentLevel * 5 + 1];
            } else {
                pauseStart = GameCanvas.clockMillis - levelInfo[currentLevel * 3 + 1];
            }
            // Setting collected equal to the total makes the rank calculation for menu 3 come out
            // at 100 percent.
            boardLeft = cellHeight;
            effectY += 10000;
        }
    }

    /**
     ** 在状态 8 且阶段为 2 时重置并调用 updateSatisfactionMeter(false)
     */
    private static void applyCheatReset() {
        // Outside state 8 and phase 2 the code is used up with no effect.
        if (GameCanvas.gameState == 8 && elapsedTime == 2) {
            labelY = 0;
            updateSatisfactionMeter(false);
        }
    }

    private static void enableLock() {
        vibrationEnabled = true;
    }

    private static void disableLock() {
        vibrationEnabled = false;
    }

    private static void enableSkip() {
        isPaused = true;
    }

    private static void appendDigit(int digit) {
        // Keeps only the newest digits before shifting in the next one. With a limit of 10000,
        // buffer 12345 plus digit 6 becomes 2345 * 10 + 6 = 23456, so the buffer always holds the
        // last five digits entered.
        totalScore %= totalTime;
        totalScore = totalScore * 10 + digit;
    }

    private static void readCheatKeys() {
        // A zero limit would make the modulo in appendDigit throw, so no digit is read until a
        // limit is set.
        if (totalTime == 0)
            return;

        // Digits 2, 4, 6 and 8 also come from key codes 1, 3, 4 and 2.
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
     ** 执行已输入的作弊码，识别后清空输入
     */
    private static void dispatchCheatCode() {
        // Only a recognised code clears the buffer. Any other value stays and keeps rolling as
        // more digits arrive.
        switch (totalScore) {
            case 13131:
                enableLock();
                totalScore = 0;
                return;
            case 31313:
                disableLock();
                totalScore = 0;
                return;
            case 33333:
                enableSkip();
                totalScore = 0;
                return;
            case 37373:
                timerRunning = !timerRunning;
                totalScore = 0;
                return;
            case 39393:
                levelCleared = !levelCleared;
                totalScore = 0;
                return;
            case 99779:
                applyCheatReset();
                totalScore = 0;
                return;
            case 19191:
                startBonus();
                totalScore = 0;
                return;
            case 79797:
                gameOver = true;
                // Stops before the last row. Rows that already hold a positive value keep it.
                for (int i = 0; i < stageCount - 1; i++) {
                    if (levelSeen[i] <= 0) {
                        levelSeen[i] = 1;
                    }
                }

                totalScore = 0;
                return;
            case 77997:
                applyTimeBonus();
                totalScore = 0;
                return;
            case 99999:
                soundEnabled = !soundEnabled;
                totalScore = 0;
                return;
            default:
                return;

        }

    }

    private static void drawDebugStats() throws Exception {
        Runtime runtime = Runtime.getRuntime();
        statsBuffer.delete(0, statsBuffer.length());
        statsBuffer.append("M: ");
        // Shifting by 10 shows the memory figures in KiB.
        statsBuffer.append(runtime.totalMemory() >> 10);
        statsBuffer.append("F: ");
        statsBuffer.append(runtime.freeMemory() >> 10);
        statsBuffer.append("FPS: ");
        // The added 1 keeps the divisor nonzero when two frames share a millisecond. For example,
        // 33 ms gives 1000 / 34 = 29 FPS.
        long deltaTime = (System.currentTimeMillis() - lastFrameTime) + 1L;
        lastFrameTime = System.currentTimeMillis();
        statsBuffer.append(1000L / deltaTime);
        GameCanvas.graphics.setColor(16711680);
        GameCanvas.graphics.drawString(statsBuffer.toString(), 10, 10, 20);
        GameCanvas.graphics.drawString(footerText, 10, 25, 20);
    }

    private static void toggleOption() throws Exception {
        if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(3)) {
            // Keeps levelIndex at 0 or 1 whatever its previous value.
            levelIndex = (levelIndex + 1) & 1;

        }
    }

    private static void drawStatusPanel() throws Exception {
        int displayIndex2 = 55;
        String levelName = null;
        if (altLayoutActive) {
            levelName = GameCanvas.getText(
                    difficultyTextIds[laneData[(stageTable[currentLevel * 5 + 0] * 4) + 0] - 0]);
        } else {
            levelName = GameCanvas.getText(difficultyTextIds[currentIndex]);
        }

        // Names longer than 25 characters drift sideways and reverse once past 60 px either way.
        // drawItemRow shares the same offset and speed.
        if (levelName.length() > 25) {
            placeCount += placeRepeat;
            if (placeCount > 60 || placeCount < -60) {
                placeRepeat = -placeRepeat;
            }

            drawFontText(1, textFont, levelName, 64 + placeCount, 30, 33);
        } else {
            drawFontText(1, textFont, levelName, 64, 30, 33);
        }

        String nameText = null;
        if (altLayoutActive) {
            nameText = GameCanvas.getText(glyphIds[levelCursor * 4 + 3]);
        } else {
            nameText = GameCanvas.getText(stageMeta[9][4 + menuTop * 2 + 0]);
        }

        drawFontText(0, textFont, nameText, 64, 42, 33);
        drawFontText(0, textFont, GameCanvas.getText(245), 11, 55, 36);
        // A value of -1 marks the finished state. The percentage then reads 100% and the extra
        // count rows appear. Otherwise it is progress times 100 over the level target, so 150 of
        // 600 gives 25%.
        if (pausedTotal == -1L) {
            drawFontText(0, textFont, "100%", 115, 55, 40);
        } else {
            if (altLayoutActive) {
                drawFontText(0, textFont, new StringBuffer().append("").append(pausedTotal * 100L / stageTable[currentLevel * 5 + 1])
                        .append("%").toString(), 115, 55, 40);
            } else {
                drawFontText(0, textFont, new StringBuffer().append("").append(pausedTotal * 100L / levelInfo[currentLevel * 3 + 1])
                        .append("%").toString(), 115, 55, 40);
            }

        }

        // Rows are 11 px apart. Rows that are skipped while unfinished let the rows below move up,
        // so the rate row sits at 66 when unfinished and 88 when finished.
        displayIndex2 += 11;
        if (pausedTotal == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(246), 11, 66, 36);
            drawFontText(0, textFont, new StringBuffer().append("").append(boardLeft).append("/").append(cellHeight).toString(), 115, 66,
                    40);
            displayIndex2 += 11;
        }

        if (pausedTotal == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(247), 11, displayIndex2, 36);
            drawFontText(0, textFont, new StringBuffer().append("").append(boardTop).append("/").append(boardLeft).toString(), 115, displayIndex2,
                    40);
            displayIndex2 += 11;
        }

        drawFontText(0, textFont, GameCanvas.getText(248), 11, displayIndex2, 36);
        // No collected items shows 0% instead of dividing by zero. For example, 7 of 20 gives 35%.
        drawFontText(0, textFont, new StringBuffer().append("").append((boardLeft == 0) ? 0 : ((boardTop * 100) / boardLeft))
                .append("%").toString(), 115, displayIndex2, 40);
        displayIndex2 += 11;
        if (pausedTotal == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(249), 11, displayIndex2, 36);
            drawFontText(0, textFont, formatNumber(effectY), 115, displayIndex2, 40);
            displayIndex2 += 11;
        }

        if (pausedTotal == -1L) {
            drawFontText(0, textFont, GameCanvas.getText(275), 11, displayIndex2, 36);
            drawFontText(0, textFont, formatNumber(placedScore), 115, displayIndex2, 40);
        }

        if (pausedTotal != -1L) {
            drawFontText(0 + 6, textFont, GameCanvas.getText(251), 64, 80, 33);
            if (levelIndex == 0) {
                drawFontText(1, textFont, GameCanvas.getText(0), 64, 102, 33);
            } else {
                drawFontText(1, textFont, GameCanvas.getText(1), 64, 102, 33);
            }

        } else {
            drawFontText(1, textFont, GameCanvas.getText(250), 64, 122, 33);
            drawFontText(1, textFont, GameCanvas.getText(252 + answerTimer), 64, 131, 33);
        }

    }

    private static void drawBottomButtons() throws Exception {
        if (pausedTotal == -1L) {
            return;
        }

        if (pausedTotal != -1L) {
            drawBar(1, 108);
        }

        scoreLabel.drawFrame(GameCanvas.graphics, 3, 42, 90, 0);
        arrowLeftSprite.setPosition(20, 90);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.setPosition(107, 90);
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
    }

    /**
     ** 计算帮助文本的分页位置
     */
    private static void layoutText() {
        // Splits text ids 44 to 197 into pages of at most 11 lines. Page i covers ids
        // pageBreaks[i] up to but not including pageBreaks[i + 1], so pageBreaks[0] is 44 and the
        // last entry is 198.
        int accumulatedWidth = 0;
        boolean hasMarker = false;
        short prevWidth = 0;
        pageBreaks[0] = 44;
        breakCount = 1;
        pageCount = 0;
        for (int textIndex = 44; textIndex < 198; textIndex++) {
            String textPart;
            String rawTextPart = textPart = loadMidletText(textIndex);
            if (textPart.equals("\\N") || textPart.equals("\\n")) {
                // A blank-line entry counts as one line. If it overflows a page after a plain
                // line, the break goes past it so no page starts with a blank.
                if (++accumulatedWidth > 11) {
                    // An entry starting with "\1" is a heading. On overflow right after one, the
                    // break moves back to include it, so the heading opens the next page and its
                    // line count carries over.
                    if (hasMarker) {
                        pageBreaks[breakCount++] = textIndex - 1;
                        accumulatedWidth = prevWidth;
                    } else {
                        pageBreaks[breakCount++] = textIndex + 1;
                        accumulatedWidth = 0;
                    }

                    pageCount++;
                }

                continue;
            }

            short[] widthInfo = textFont.wrapText(textPart, GameCanvas.screenWidth());
            // Example: 8 lines so far plus a 4-line entry gives 12, which is more than 11. The
            // page breaks before this entry and the count restarts at 4.
            if (accumulatedWidth + widthInfo[0] > 11) {
                if (hasMarker) {
                    pageBreaks[breakCount++] = textIndex - 1;
                    accumulatedWidth = prevWidth + widthInfo[0];
                } else {
                    pageBreaks[breakCount++] = textIndex;
                    accumulatedWidth = widthInfo[0];
                }

                pageCount++;
            } else {
                accumulatedWidth += widthInfo[0];
            }

            prevWidth = widthInfo[0];
            hasMarker = rawTextPart.startsWith("\\1");
        }

        // Lines left over after the loop still form a final page ending at 198.
        if (accumulatedWidth != 0) {
            pageBreaks[breakCount++] = 198;
            pageCount++;
        }

    }

    private static void requestRedraw() {
        hudOffset = 3;
    }

    private static void scrollPages() {
        if (GameCanvas.isKeyPressed(4)) {
            levelIndex++;
            // Positions past pageCount - 1 select the item entries, so the upper bound adds
            // itemLabels.length.
            if (levelIndex > pageCount - 1 + itemLabels.length) {
                levelIndex = pageCount - 1 + itemLabels.length;
            }

            hudOffset = 3;
        } else if (GameCanvas.isKeyPressed(3)) {
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = 0;
            }

            hudOffset = 3;
        }

    }

    private static void drawItemRow(int index) throws Exception {
        int startY = 36;
        String keyText = GameCanvas.getText(198);
        drawMainText(0, keyText, GameCanvas.screenWidth() >> 1, 36, 17);
        startY += 11;
        keyText = GameCanvas.getText(itemLabels[index]);
        if (keyText.length() > 25) {
            placeCount += placeRepeat;
            if (placeCount > 60 || placeCount < -60) {
                placeRepeat = -placeRepeat;
            }

            // A long label is drawn wrapped. The next row starts below its last line.
            startY = 47 + 11 * (drawWrappedText(1, keyText, GameCanvas.screenWidth() >> 1, 47,
                    GameCanvas.screenWidth() - 2, 0, 0, 17) - 1);
        } else {
            drawMainText(1, keyText, GameCanvas.screenWidth() >> 1, 47, 17);
        }

        startY += 11;
        // rangeBounds holds two ints per item: the first and last text id, both inclusive.
        for (int pageIndex = rangeBounds[index << 1]; pageIndex <= rangeBounds[(index << 1) + 1]; pageIndex++) {
            String pageText = GameCanvas.getText(pageIndex);
            short[] widthInfo = textFont.wrapText(pageText, GameCanvas.screenWidth());
            drawWrappedText(0, pageText, GameCanvas.screenWidth() >> 1, startY,
                    GameCanvas.screenWidth() - 2, 18, 0, 17);
            startY += 11 * widthInfo[0];
        }

    }

    private static void drawPageBody() throws Exception {
        drawStringIfLoaded(1, textFont, GameCanvas.getText(42), 64, 35, 33);
        // Cursor values from pageCount up show item entries, indexed from 0.
        if (levelIndex >= pageCount) {
            drawItemRow(levelIndex - pageCount);
        } else {
            int startY = 36;
            for (int pageIndex = pageBreaks[levelIndex]; pageIndex < pageBreaks[levelIndex + 1]; pageIndex++) {
                int italicIndex = 0;
                if (pageIndex == 0) {
                    italicIndex = 1;
                }

                String lineText = loadMidletText(pageIndex);
                if (lineText.equals("\\N") || lineText.equals("\\n")) {
                    startY += 9;
                    continue;
                }

                // The "\1" prefix is stripped and the line is drawn in style 1.
                if (lineText.startsWith("\\1")) {
                    italicIndex = 1;
                    lineText = lineText.substring(2);
                } else {
                    textFont.setPalette(italicIndex);
                }

                short[] widthInfo = textFont.wrapText(lineText, GameCanvas.screenWidth());
                drawWrappedText(italicIndex, lineText, GameCanvas.screenWidth() >> 1, startY,
                        GameCanvas.screenWidth(), 18, 0, 17);
                startY += 10 * widthInfo[0];
            }

        }

        // The left arrow is hidden on the first page.
        if (levelIndex != 0) {
            arrowLeftSprite.setAnimation(2, -1);
            arrowLeftSprite.setPosition(64, 148);
            arrowLeftSprite.draw();
        }

        if (!(levelIndex < pageCount - 1 + itemLabels.length) || !(levelIndex < 152)) {
            return;
        }

        arrowRightSprite.setAnimation(3, -1);
        arrowRightSprite.setPosition(64, 148);
        arrowRightSprite.draw();
    }

    private static void loadMenuLabels() {
        highlightType = 0;
        setSoftkeyMode(3);
        selectAnswer(-1);
        titleText = new String[28];
        int textIndex = 0;
        // menuLayout holds triples: title id, first body line and last body line. Body lines are
        // joined with "\n". titleText stores title and body in pairs, so 28 slots allow 14
        // entries.
        for (int entryIndex = 0; entryIndex < menuLayout.length; entryIndex += 3) {
            int titleId = menuLayout[entryIndex];
            titleText[textIndex++] = GameCanvas.getText(titleId);
            String bodyText = null;
            for (int lineId = menuLayout[entryIndex + 1]; lineId <= menuLayout[entryIndex + 2]; lineId++) {
                bodyText = new StringBuffer().append((bodyText == null) ? "" : new StringBuffer()
                        .append(bodyText).append("\n").toString()).append(GameCanvas.getText(lineId)).toString();
            }

            // For title 30, the first "3" after the start of the body becomes "1.5".
            if (titleId == 30) {
                int splitIndex = bodyText.indexOf("3");
                if (splitIndex > 0) {
                    bodyText = new StringBuffer().append(bodyText.substring(0, splitIndex)).append("1.5")
                            .append(bodyText.substring(splitIndex + 1)).toString();
                }

            }

            titleText[textIndex++] = bodyText;
        }

        // Gives the last entry index. For example, 14 entries give 27 >> 1 = 13. An empty layout
        // gives -1.
        lastHit = (textIndex - 1) >> 1;
    }

    private static void moveMenuSelection() throws Exception {
        if (GameCanvas.isKeyPressed(4)) {
            highlightType++;
            // Paging wraps around at both ends.
            if (highlightType > lastHit) {
                highlightType = 0;
            }

            hudOffset = 3;
        } else if (GameCanvas.isKeyPressed(3)) {
            highlightType--;
            if (highlightType < 0) {
                highlightType = lastHit;
            }

            hudOffset = 3;
        }

    }

    private static void drawMenuPage() throws Exception {
        measureText(titleText[highlightType << 1], textFont);
        drawFontText(1, textFont, titleText[highlightType << 1], 64, 16, 17);
        drawCenteredBlock(0, titleText[(highlightType << 1) + 1], GameCanvas.screenWidth() >> 1, 73, GameCanvas.screenWidth() - 2, 18, 0);
        arrowLeftSprite.setPosition(20, 16);
        arrowRightSprite.setPosition(106, 16);
        arrowLeftSprite.draw();
        arrowRightSprite.draw();
    }

    private static void createButtons() throws Exception {
        buttons = new BitmapFont[5];
        for (int buttonIndex = 0; buttonIndex < 5; buttonIndex++) {
            buttons[buttonIndex] = new BitmapFont();
            // Button images are ids 7 to 11 in order.
            buttons[buttonIndex].load(GameCanvas.readEntry(7 + buttonIndex), 0);
            buttons[buttonIndex].setAnchor(0);
        }

    }

    private static void releaseButtons() {
        for (int buttonIndex = 0; buttonIndex < 5; buttonIndex++) {
            buttons[buttonIndex] = null;
        }

        buttons = null;
    }

    private static void moveCursorByFive() {
        if (GameCanvas.isKeyPressed(2)) {
            // The cursor moves over a 2 x 5 grid of 0 to 9. Keys 2 and 1 jump a row by 5, while
            // keys 3 and 4 step one and can cross into the other row.
            if (levelIndex + 5 < 10) {
                levelIndex += 5;
            }
        } else if (GameCanvas.isKeyPressed(1)) {
            if (levelIndex - 5 >= 0) {
                levelIndex -= 5;
            }
        } else if (GameCanvas.isKeyPressed(3)) {
            if (levelIndex > 0) {
                levelIndex--;
            }
        } else if (GameCanvas.isKeyPressed(4)) {
            if (levelIndex < 9) {
                levelIndex++;
            }
        }

    }

    private static void drawButtons() throws Exception {
        for (int buttonIndex = 0; buttonIndex < 10; buttonIndex++) {
            int columnIndex = buttonIndex % 5;
            int rowIndex = buttonIndex / 5;
            // Two rows of five. For example, button 7 is column 2, row 1, so it sits at x = 51, y
            // = 50.
            int drawX = 5 + columnIndex * 23;
            int drawY = 25 + rowIndex * 25;
            // buttonLayout holds six ints per button: [0] image id (7 to 11, so minus 7 gives the
            // buttons slot), [1] unlocked style, [3] unlocked text, [4] locked text and [5]
            // achievement bit number.
            int buttonSlot = buttonLayout[buttonIndex * 6 + 0] - 7;
            if ((achievementBits & (1 << buttonLayout[buttonIndex * 6 + 5])) != 0) {
                buttons[buttonSlot].setPalette(buttonLayout[buttonIndex * 6 + 1]);
                if (levelIndex == buttonIndex) {
                    drawCenteredBlock(0, GameCanvas.getText(buttonLayout[buttonIndex * 6 + 3]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            } else {
                buttons[buttonSlot].setPalette(1);
                if (levelIndex == buttonIndex) {
                    drawCenteredBlock(0, GameCanvas.getText(buttonLayout[buttonIndex * 6 + 4]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            }

            if (levelIndex == buttonIndex) {
                overlayDialog.drawFrame(GameCanvas.graphics, 0, drawX + 8, drawY + 8, 0);
            }

            // A new badge (its bit set in bonusPoints) blinks with the menu's blinkPhase.
            if ((bonusPoints & (1 << buttonLayout[buttonIndex * 6 + 5])) == 0 || blinkPhase == 0) {
                buttons[buttonSlot].drawFrame(GameCanvas.graphics, 0, drawX, drawY, 0);
            }
        }

    }

    private static void drawInfoMenu() throws Exception {
        int spriteIndex = 0;
        if (altLayoutActive) {
            spriteIndex = rewardIndex;
        } else {
            spriteIndex = itemCount;
        }

        actorSprites[spriteIndex].drawFrame(GameCanvas.graphics, 0,
                (GameCanvas.screenWidth() + actorSprites[spriteIndex].frameWidth(0)) >> 1, 110, 0);
        drawWrappedText(0, GameCanvas.getText(322), GameCanvas.screenWidth() >> 1, 118, 126, 160, 0, 17);
    }

    private static boolean checkAchievements() {
        boolean unlockedAny = false;
        if (rankIndex == 0) {
            // Thresholds are strict. Bits 0 to 2 apply only when rankIndex is 0 and bits 3 to 5
            // only when it is 1. Each new bit is also set in bonusPoints.
            if (effectY > 8000 && (achievementBits & 1) == 0) {
                achievementBits |= 1;
                bonusPoints |= 1;
                unlockedAny = true;
            }

            if (effectY > 12000 && (achievementBits & 2) == 0) {
                achievementBits |= 2;
                bonusPoints |= 2;
                unlockedAny = true;
            }

            if (effectY > 15000 && (achievementBits & 4) == 0) {
                achievementBits |= 4;
                bonusPoints |= 4;
                unlockedAny = true;
            }
        } else if (rankIndex == 1) {
            if (effectY > 15000 && (achievementBits & 8) == 0) {
                achievementBits |= 8;
                bonusPoints |= 8;
                unlockedAny = true;
            }

            if (effectY > 18000 && (achievementBits & 16) == 0) {
                achievementBits |= 16;
                bonusPoints |= 16;
                unlockedAny = true;
            }

            if (effectY > 22000 && (achievementBits & 32) == 0) {
                achievementBits |= 32;
                bonusPoints |= 32;
                unlockedAny = true;
            }
        }

        computeMaxSelectable();
        // Bits 6 and 7 are checked only on odd levels. For example, level 9 gives 9 / 2 = 4
        // completed, which meets the first threshold.
        if (currentLevel % 2 == 1) {
            int completedCount = currentLevel / 2;
            if (completedCount >= 4 && (achievementBits & 64) == 0) {
                achievementBits |= 64;
                bonusPoints |= 64;
                unlockedAny = true;
            }

            if (completedCount >= 9 && (achievementBits & 128) == 0) {
                achievementBits |= 128;
                bonusPoints |= 128;
                unlockedAny = true;
            }
        }

        // Requires all of levelSeen[0] to levelSeen[19] to be positive.
        if ((achievementBits & 256) == 0) {
            boolean allSeen = true;
            int checkIndex = 19;
            while (checkIndex >= 0) {
                if (levelSeen[checkIndex] <= 0) {
                    allSeen = false;
                }

                checkIndex--;
            }

            if (allSeen) {
                achievementBits |= 256;
                bonusPoints |= 256;
                unlockedAny = true;
            }
        }

        if ((achievementBits & 512) == 0) {
            boolean allHighRating = true;
            int checkIndex = 19;
            while (checkIndex >= 0) {
                if (ratingFromScore(levelSeen[checkIndex]) < 4) {
                    allHighRating = false;
                    break;
                }

                checkIndex--;
            }

            if (allHighRating) {
                achievementBits |= 512;
                bonusPoints |= 512;
                unlockedAny = true;
            }
        }

        // Saves on every call, even when nothing new was unlocked.
        saveData();
        return unlockedAny;
    }

    private static void setQuestion(int questionIndex) throws Exception {
        new StringBuffer().append("Set Question = ").append(questionIndex);
        comboCount = questionIndex;
        attempts = 0;
        holdDialog();
        // The screen to return to is saved before switching to screen 0.
        cursorColumn = timerLimit;
        setSoftkeyMode(0);
    }

    private static void updateQuestionInput() throws Exception {
        if (GameCanvas.pointerWentDown || GameCanvas.pointerWentUp) {
            attempts = 0;
        }

        animateDialogWidth();
        // comboCount 1 waits for key 18 or a negative keyStates[5], then becomes 5. Case 2
        // confirms as 3 when attempts is nonzero and 4 otherwise. Cases 3 to 5 return to the saved
        // screen, and any other value stays on this screen.
        switch (comboCount) {
            case 1:
                if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.isKeyPressed(18)) {
                    return;
                }

                comboCount = 5;
                break;

            case 2:
                animateDialogWidth();
                if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(4)) {
                    attempts = (attempts + 1) & 1;
                    return;
                } else if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
                    if (attempts != 0) {
                        comboCount = 3;
                    } else {
                        comboCount = 4;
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

        setSoftkeyMode(cursorColumn);
    }

    private static void drawChoiceText(int textResId, boolean highlight) throws Exception {
        int baseline = 0;
        if (highlight) {
            baseline = GameCanvas.screenHeight() >> 1;
        } else {
            baseline = 112;
        }

        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, baseline - 9, GameCanvas.screenWidth(), dialogPos + 9);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(0, baseline - 9, GameCanvas.screenWidth() - 1, dialogPos + 9);
        // The box grows through dialogPos. Text appears only at full height, which is 46 + 4 = 50
        // for a screen height of 160, and never for id -1.
        if (dialogPos != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 || textResId == -1) {
            return;
        }

        if (highlight && (comboCount == 2 || comboCount == 3 || comboCount == 4)) {
            drawCenteredBlock(0, loadMidletText(textResId), GameCanvas.screenWidth() >> 1, baseline + 9, GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        } else {
            drawCenteredBlock(0, loadMidletText(textResId), GameCanvas.screenWidth() >> 1,
                    baseline + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 >> 1), GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        }

    }

    private static void drawAnswerPanel(int answerText) throws Exception {
        drawChoiceText(answerText, true);
        if (dialogPos != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) {
            return;
        }

        int baseline = GameCanvas.screenHeight() >> 1;
        // Only comboCount 2 draws the arrows and the choice label. In state 6 the labels are texts
        // 0 and 1, otherwise 37 and 38.
        if (comboCount == 2) {
            int actionY = baseline + 27 + 2;
            arrowLeftSprite.setPosition(40, actionY - 1);
            arrowLeftSprite.update(GameCanvas.frameDelta);
            arrowLeftSprite.draw();
            arrowRightSprite.setPosition(87, actionY - 1);
            arrowRightSprite.update(GameCanvas.frameDelta);
            arrowRightSprite.draw();
            scoreLabel.drawFrame(GameCanvas.graphics, 3, 42, actionY - 2, 0);
            int labelId = 0;
            if (GameCanvas.gameState == 6) {
                labelId = (attempts == 0) ? 1 : 0;
            } else {
                labelId = (attempts == 0) ? 38 : 37;
            }

            int italicIndex = 1;
            if (flashEnabled) {
                // When flashing, the label uses style 0 for three ticks out of every six.
                italicIndex = (animTick % 6 > 2) ? 0 : 1;
            }

            drawStringIfLoaded(italicIndex, textFont, GameCanvas.getText(labelId), 64, actionY, 17);
        }

    }

    private static void computeScore() {
        // A zero value is recomputed first, and since zero is also a valid result, it is
        // recomputed on each call in that case.
        if (hintY == 0) {
            computeMaxSelectable();
        }

        menuScroll = 0;
        // menuScroll becomes the largest first laneData value over levels 0 to hintY.
        for (int levelIndex = hintY; levelIndex >= 0; levelIndex--) {
            menuScroll = GameCanvas.maxOf((laneData[(stageTable[levelIndex * 5 + 0] * 4) + 0] - 0), menuScroll);
        }

    }

    /**
     ** 更新关卡选择逻辑
     */
    private static void updateLevelSelect() throws Exception {
        if (GameCanvas.isKeyPressed(2)) {
            // The selection index is levelIndex + 2 * groupIndex, in pairs. The last pair (groupIndex 3)
            // has only one slot, so indices run 0 to 6, matching the seven levelPaths. Moving
            // right is allowed only while the index is below menuScroll.
            if ((groupIndex * 2 + levelIndex) < menuScroll) {
                int boundary = 3 == groupIndex ? 1 : 2;
                levelIndex++;
                if (levelIndex >= boundary) {
                    groupIndex++;
                    if (groupIndex >= 4) {
                        groupIndex = 3;
                        levelIndex--;
                        return;
                    } else {
                        levelIndex = 0;
                    }
                }

                // The track switches only after 3000 ms with no further moves, so scrolling
                // quickly through entries loads nothing.
                scrollOffset = 3000;
                answerChoice = 0;
                selectAnswer(258 + levelIndex);
            }

        } else if (GameCanvas.isKeyPressed(1)) {
            levelIndex--;
            if (levelIndex < 0) {
                groupIndex--;
                if (groupIndex < 0) {
                    groupIndex = 0;
                    levelIndex = 0;
                    return;
                } else {
                    levelIndex = 1;
                }
            }

            scrollOffset = 3000;
            answerChoice = 0;
            selectAnswer(258 + levelIndex);
        }

        if (scrollOffset > 0) {
            scrollOffset -= GameCanvas.frameDelta;
            if (scrollOffset <= 0) {
                currentIndex = levelIndex + 2 * groupIndex;
                lineCount = 2 * currentIndex + cursorRow;
                // maxUnlocked stops the same track from restarting. The old track is unloaded
                // before the new one, and the resource is opened only when nothing is cached for
                // that index.
                if (maxUnlocked != currentIndex) {
                    if (currentMusic != 0) {
                        unloadMidi(currentMusic);
                        stopAndReleaseMidi();
                    }

                    if (cachedAssets[currentIndex] == null) {
                        GameCanvas.openPack(levelPaths[currentIndex]);
                        ensureMidiLoaded(currentIndex);
                        GameCanvas.closePack();
                    }

                    playMidi(currentIndex, 1, 0L);
                    maxUnlocked = currentIndex;
                }
            }
        }

    }

    // Milliseconds cycling through 0..399 in drawFrame; past 200 backgroundIndex is 1.
    static int cursorX;

  /**
   * Lists two levels per page; groupIndex selects the page and levelIndex the row within it.
   */
  private static void drawLevelList() throws Exception {
    int x = GameCanvas.screenWidth() >> 4;
    int y = 35;
    int increment = scoreLabel.frameHeight(2) + 10;

    for (int i = 0; i < 2; i++) {
      int listIndex = i + groupIndex * 2;
      if (listIndex > menuScroll) {
        continue;
      }

      String name = GameCanvas.getText(difficultyTextIds[listIndex]);
      AnimSprite selectedBox = selectSprite;

      if (i == levelIndex) {
        scoreLabel.drawFrame(GameCanvas.graphics, 2, 0, y, 0);
        selectedBox = hintSprite;
      }

      // Best ranks are stored two per level, one per difficulty.
      int rating = ratingFromScore(bestRanks[2 * listIndex + cursorRow]);
      for (int j = 0; j < rating; j++) {
        selectedBox.setPosition(x + j * 8, y + 4);
        selectedBox.draw();
      }

      int selected;
      if (i == levelIndex) {
        selected = 1;
        if (flashEnabled) {
          // While flashing, the selected name is lit for 3 of every 6 animation ticks.
          selected = (animTick % 6) <= 2 ? 1 : 0;
        }
      } else {
        selected = 0;
      }

      // long names scroll back and forth
      if (name.length() > 25) {
        placeCount += placeRepeat;
        if ((placeCount) > 60 || (placeCount) < -60) {
          placeRepeat = -placeRepeat;
        }
        drawFontText(selected, textFont, name, x + scoreValue + placeCount, y + 10, 20);
      } else {
        drawFontText(selected, textFont, name, x + scoreValue, y + 10, 20);
      }
      y += increment;
    }

    int frame = -1;

    if (groupIndex > 0) {
      arrowUpSprite.setPosition(46, 148);
      arrowUpSprite.update(GameCanvas.frameDelta);
      arrowUpSprite.draw();
      frame = arrowUpSprite.currentStep;
    }
    if (groupIndex < 3 && groupIndex * 2 + levelIndex < menuScroll) {
      arrowDownSprite.setPosition(64, 142);
      // Keeps the down arrow on the same frame as the up arrow when both are shown.
      if (frame != -1) {
        arrowDownSprite.setStep(frame);
      } else {
        arrowDownSprite.update(GameCanvas.frameDelta);
      }
      arrowDownSprite.draw();
    }
    // The message shows only while the delay lies strictly between 0 and 1500.
    if (scrollOffset > 0 && scrollOffset < 0x5dc) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 73, 128, 14);
      drawMainText(1, message, 64, 80, 3);
    }
  }

  private static void drawTitleHeader() throws Exception {
    drawBar(1, 105);
    drawBar(1, 30);

    measureText(GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0]), textFont);
    drawFontText(0, textFont, GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0]), 64, 80, 17);

    arrowUpSprite.setPosition(60, 70);
    arrowUpSprite.update(GameCanvas.frameDelta);
    arrowUpSprite.draw();

    arrowDownSprite.setPosition(60, 90);
    arrowDownSprite.update(GameCanvas.frameDelta);
    arrowDownSprite.draw();
  }

  /**
   * Reads a resource holding a 16-bit little-endian count followed by that many variable-length
   * unsigned values.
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
   * Turns the stage's (x, lane, length) triples into a per-lane grid of cells, one cell per 100
   * units of x.
   */
  private static void loadLevelMap() throws Exception {
    int level;
    int length;
    if (altLayoutActive) {
      level = laneData[stageTable[currentLevel * 5 + 0] * 4 + 1];
      length = stageTable[currentLevel * 5 + 1];
    } else {
      level = laneData[levelInfo[currentLevel * 3 + 0] * 4 + 1];
      length = levelInfo[currentLevel * 3 + 1];
    }

    bonusCount3 = collectRange(level, 0L, length);
    // The last triple's x plus its length gives the end of the map; the extra 5 cells leave room
    // past the final note.
    int doodadCount = bonusCount3[bonusCount3.length - 3] + bonusCount3[bonusCount3.length - 1];

    rowCount = doodadCount / 100 + 5;
    levelData = new byte[4][rowCount];
    // Row 0 is left unallocated, so only lane indexes of 1 and up are written after the shift
    // below.
    levelData[0] = null;
    cellHeight = 0;

    boolean inDoodad = false;
    int lastDoodadX = 0;
    int lastLane = 0;
    int leftMovementX = 1, count = bonusCount3.length / 3;
    for (int i = 0; i < count; i++) {
      int x = bonusCount3[i * 3 + 0];
      int lane = bonusCount3[i * 3 + 1];
      int dx = bonusCount3[i * 3 + 2];
      if (lane < 5) {
        ++lane;
        // A note always covers at least its own cell, even when its length is under 100.
        if ((dx = dx / 100) < 1) {
          dx = 1;
        }

        x = x / 100;
        // Notes starting before the bound set by the last lane-6 record are marked as a run: 22
        // for the first, 6 for the rest, and the last one is rewritten to 38 once a plain note
        // ends the run.
        if (leftMovementX > x) {
          if (!inDoodad) {
            levelData[lane][x] = 22;
          } else {
            levelData[lane][x] = 6;
          }
          lastDoodadX = x;
          lastLane = lane;
          inDoodad = true;
        } else {
          levelData[lane][x] = 1;
          if (inDoodad) {
            inDoodad = false;
            levelData[lastLane][lastDoodadX] = 38;
          }
        }
        ++cellHeight;

        // Cells after the head, up to the note's length, are marked 2.
        for (int dx2 = 1; dx2 < dx; dx2++) {
          levelData[lane][x + dx2] = 2;
        }
      } else if (lane == 6) {
        // Rounds the end of the lane-6 span up to whole cells: x 250 and length 180 give (250 +
        // 180 + 99) / 100 = 5.
        leftMovementX = (x + dx + 100 - 1) / 100;
      }
    }
    // The raw triples are only needed to build the grid.
    bonusCount3 = null;
  }

  /**
   * The first pass counts how many overlapping items it takes to span the screen width; the second
   * pass must step through the entries the same way so the positions match.
   */
  private static void buildItemList() {
    int x = 0;
    int i = 0;
    floatingCount = 0;

    int padding = 8;
    while (x < GameCanvas.screenWidth()) {
      int index = sprites[5].getStepFrame(0, i);
      // Neighbouring items overlap by the padding, 8 pixels.
      x += sprites[5].frameWidth(index) - padding;

      // Steps through every second entry, wrapping at the entry count.
      i = (i + 2) % sprites[5].getStepCount(0);
      ++floatingCount;
    }

    floatingSprites = new AnimSprite[floatingCount];
    x = 0;
    i = 0;
    for (int j = 0; j < floatingCount; j++) {
      floatingSprites[j] = new AnimSprite(sprites[5], x, 82);
      floatingSprites[j].setAnimation(0, -1);
      floatingSprites[j].setStep(i);

      int index = sprites[5].getStepFrame(0, i);
      x += sprites[5].frameWidth(index) - padding;
      i = (i + 2) % sprites[5].getStepCount(0);
    }
  }

  private static void clearItemList() {
    for (int i = 0; i < floatingCount; i++) {
      floatingSprites[i] = null;
    }
    floatingCount = 0;
    floatingSprites = null;
  }

  private static void updateItems() {
    for (int i = 0; i < floatingCount; i++) {
      floatingSprites[i].update(GameCanvas.frameDelta);
    }
  }

  private static void drawPanelStripes() {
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

    for (int i = 0; i < floatingCount; i++) {
      floatingSprites[i].draw();
    }
  }

  private static void drawFrame() throws Exception {
    // cursorX cycles through 0..399, so each background is used for half the cycle.
    if ((cursorX) > 200) {
      backgroundIndex = 1;
    } else {
      backgroundIndex = 0;
    }
    cursorX = (cursorX + GameCanvas.frameDelta) % 400;

    if (elapsedTime == 4) {
      showIntro = true;
    }
    if (!showIntro) {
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
      showIntro = false;
      highlightY = -1;
      highlightX = -1;
      highlightCol = -1;
      highlightRow = -1;
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

    if (elapsedTime == 5) {
      return;
    }
    if (softKeysAlt && softKeysVisible) {
      drawWarning();
    }
    if (softKeysAlt) {
      drawPanelStripes();
    }
    drawTimeBar();

    if (elapsedTime != 4) {
      updateLanes();
    } else {
      for (int i = 1; i < 4; i++) {
        sprites[1].setPalette(i - 1);
        sprites[1].drawFrame(GameCanvas.graphics, 1, pathY[i] - 1, pathX[i], 0);
      }
    }

    drawButtonsLayer();
    if (fadeStart) {
      resetEffects();
    }

    int i = 0;
    drawScoreHud();
    drawHud();
    // Counts the finish timer down by frame time; while it lasts the border alternates black and
    // red every two frames and the rest of the frame is skipped, and when it runs out the next
    // frame does a full redraw.
    if (dragCount > 0) {
      dragCount -= GameCanvas.frameDelta;
      if (dragCount > 0) {
        if ((GameCanvas.frameCounter % 4) < 2) {
          GameCanvas.graphics.setColor(0);
        } else {
          GameCanvas.graphics.setColor(0xff0000);
        }
        GameCanvas.graphics.drawRect(0, 0, 127, 159);
        GameCanvas.graphics.drawRect(1, 1, 125, 157);
        return;
      }
      showIntro = true;
    }
  }

  private static void enterPlaying() throws Exception {
    elapsedTime = 4;
    effectX = soundPriority;
    // pausedTotal of -1 is the only case that sets up particles, matching the extra result step in
    // updatePhase.
    if (pausedTotal == -1L) {
      setParticleLife();
      initParticles();
    }

    scrollY = 0;
    scrollX = 1;
  }

  /**
   * Result sequence: state 1 waits 3 s, 2 clears rows, 3 resets the timer, 4 waits 3 s (1.5 s when
   * pausedTotal is set), 5 waits 0.75 s, 6 finishes; key 5 skips each wait.
   */
  private static void updatePhase() throws Exception {
    // The time limit is not enforced during the opening wait.
    if (scrollX != 1) {
      updateEffectsFrozen();
    }

    switch (scrollX) {
      case 1:
        drawTimeBar();
        scrollY += GameCanvas.frameDelta;
        if (scrollY > 3000 || GameCanvas.keyStates[5] < 0) {
          scrollX = 2;
        }
        break;
      case 2:
        clearLaneBuffer();
        swapTimer = -1;
        scrollX = 3;
        break;
      case 3:
        scrollY = 0;
        scrollX = 4;
        break;
      case 4:
        scrollY += GameCanvas.frameDelta;
        // With soundPriority at 0 this wait ends at once.
        if ((pausedTotal == -1L && scrollY >= 3000) || pausedTotal != -1L && scrollY >= 1500 || soundPriority == 0 || GameCanvas.keyStates[5] < 0) {
          setVolume(0);
          // State 5 runs only when pausedTotal is -1; otherwise the sequence goes straight to
          // finishing.
          if (pausedTotal == -1L) {
            scrollX = 5;
            scrollY = 0;
            break;
          }
          scrollX = 6;
          break;
        }
        break;
      case 5:
        scrollY += GameCanvas.frameDelta;
        if (scrollY > 750 || GameCanvas.keyStates[5] < 0) {
          scrollX = 6;
          swapTimer = -1;
          scrollY = 0;
        }
        break;
      case 6:
        finishStage();
        break;
    }
  }

  private static void finishStage() throws Exception {
    chainScore = 1;
    setVolume(effectX);

    if (pausedTotal == -1L) {
      if (altLayoutActive) {
        // The current level still has no result here, so when every other story level already has
        // one, this clear completes the set.
        if (levelSeen[currentLevel] == 0) {
          int count = 0;
          for (int i = 0; i < stageCount; i++) {
            if (levelSeen[i] > 0) {
              count++;
            }
          }
          if (count == stageCount - 1) {
            hasDialog = true;
          }
        }

        // Completion is a whole percentage of notes collected, e.g. 45 of 60 gives 75; it relies
        // on cellHeight from loadLevelMap being non-zero, and only a better result is stored.
        if (levelSeen[currentLevel] < boardLeft * 100 / cellHeight) {
          levelSeen[currentLevel] = boardLeft * 100 / cellHeight;
        }
        if (bestTimes[currentLevel] < effectY) {
          bestTimes[currentLevel] = effectY;
        }
      } else {
        // Free-play records are kept per level and difficulty, two entries per level.
        if (bestRanks[currentIndex * 2 + cursorRow] < boardLeft * 100 / cellHeight) {
          bestRanks[currentIndex * 2 + cursorRow] = boardLeft * 100 / cellHeight;
        }

        if (bestScores[currentIndex * 2 + cursorRow] < effectY) {
          bestScores[currentIndex * 2 + cursorRow] = effectY;
        }
      }

      allUnlocked = checkAchievements();
    }
    selectedIndex = 3;
    changeState(5, 0);

    releaseParticles();
  }

  private static void findSelection() {
    scrollTargetY = -1;
    if (altLayoutActive) {
      for (int i = 0; i < cellOffsets.length; i++) {
        if (cellOffsets[i] == currentLevel) {
          scrollTargetY = i;
          chainScore = 1;
          if (needsRepaint) {
            saveData();
          }
          return;
        }
      }
    }

    if (chainScore == 0) {
      scrollTargetY = 0;
      chainScore = 1;
      if (needsRepaint) {
        saveData();
      }
    }
  }

  private static void updateIntro() throws Exception {
    switch (scrollTargetX) {
      case 2:
        holdTimer = 0;
        countdown = 1;
        bonusTimer = 0;
        showIntro = true;
        scrollTargetX = 3;
        drawFrame();
        return;
      case 3:
        fadeStart = true;
        drawFrame();
        scrollTargetX = 4;
        return;
      case 4:
        // Every 100 ms holdTimer moves by one, rising from 0 to 5 and then falling; the update
        // stops once it reaches -1.
        bonusTimer += GameCanvas.frameDelta;
        if (holdTimer != -1 && bonusTimer >= 100) {
          holdTimer += countdown;
          if (holdTimer == 5) {
            countdown = -1;
          }
          bonusTimer = 0;
        }

        updateTick();
        drawFrame();
        drawCountdown();
        break;
      default:
        break;
    }
  }

  /**
   * Resumes from the pause menu into the phase saved in scrollSpeed by pauseGame.
   */
  private static void updateState2() throws Exception {
    showIntro = true;
    GameCanvas.resetKeys();

    if (scrollSpeed != 1) {
      // Shifts the deadline back by the saved music time so the elapsed time carries on from where
      // it stopped.
      pauseStart = GameCanvas.clockMillis - startTime;

      if (isConnected) {
        if (effectX > 0) {
          setVolume(effectX);
        }

        if (scrollSpeed < 4) {
          if (musicLoop >= 0) {
            resumeMusic();
          } else if (isConnected) {
            if (startTime > 0L) {
              if (altLayoutActive) {
                // Restarts the track 100 ms past the saved position.
                playMidi(laneData[stageTable[currentLevel * 5 + 0] * 4 + 0], 1, startTime + 100L);
              } else {
                playMidi(laneData[levelInfo[currentLevel * 3 + 0] * 4 + 0], 1, startTime + 100L);
              }
            } else {
              if (altLayoutActive) {
                playMidi(laneData[stageTable[currentLevel * 5 + 0] * 4 + 0], 1, 0L);
              } else {
                playMidi(laneData[levelInfo[currentLevel * 3 + 0] * 4 + 0], 1, 0L);
              }
            }
          }
          Thread.yield();
        }
      }
    } else {
      // Resuming into phase 1 drops any saved timing.
      pauseStart = -1L;
      startTime = -1L;
    }
    setSoftkeyMode(6);
    elapsedTime = scrollSpeed;
  }

  private static void updateGame() throws Exception {
    if (GameCanvas.gameState != 8) {
      return;
    }
    if (timerLimit == -1) {
      setSoftkeyMode(6);
    }
    // the canvas was hidden or interrupted: stop the track and pause
    if (GameCanvas.hidden || GameCanvas.interrupted) {
      GameCanvas.resetKeys();
      if (altLayoutActive) {
        stopTrack(laneData[stageTable[currentLevel * 5 + 0] * 4 + 0]);
      } else {
        stopTrack(laneData[levelInfo[currentLevel * 3 + 0] * 4 + 0]);
      }
      if (elapsedTime != 3) {
        pauseGame();
      }
    }
    blinkTimer += GameCanvas.frameDelta;
    // blinkPhase toggles between 0 and 1 every 500 ms.
    if (blinkTimer >= 500) {
      blinkPhase = blinkPhase + 1 & 1;
      blinkTimer = 0;
    }
    if (maxStars == 0) {
      switch (elapsedTime) {
        case 1:
          updateIntro();
          break;
        case 2:
          // The speed is recomputed only after a change is flagged, then clamped to three levels
          // by the two speed thresholds.
          if (isPaused) {
            if (satisfactionPercent() >= highThreshold()) {
              labelY = GameCanvas.maxFixed / 100;
            } else if (satisfactionPercent() >= midThreshold()) {
              labelY = GameCanvas.toFixed(highThreshold() + 1) / 100;
            } else {
              labelY = GameCanvas.toFixed(midThreshold() + 1) / 100;
            }
            isPaused = false;
          }
          updateTick();
          checkBonusTrigger();
          updateLaneAnimations();
          updateItems();
          drawFrame();
          break;
        case 3:
          switch (actionMode) {
            case 1:
              drawMenuBackground();
              drawHelp();
              moveMenuSelection();
              if (GameCanvas.isKeyPressed(19)) {
                GameCanvas.resetKeys();
                setSoftkeyMode(0);
                actionMode = 0;
              }
              break;
            case 2:
              updateQuestionInput();
              drawMenuBackground();
              if (comboCount == 2) {
                drawAnswerPanel(36);
                break;
              }
              if (comboCount == 3) {
                changeState(5, 0);
                selectedIndex = 0;
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 3:
              updateQuestionInput();
              drawMenuBackground();
              if (comboCount == 2) {
                drawAnswerPanel(35);
                break;
              }
              if (comboCount == 3) {
                changeState(5, 0);
                if (altLayoutActive) {
                  selectedIndex = 2;
                  dialogMode = 1;
                  return;
                }
                selectedIndex = 7;
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 4:
              updateQuestionInput();
              drawMenuBackground();
              if (comboCount == 2) {
                drawAnswerPanel(33);
                break;
              }
              if (comboCount == 3) {
                exitGame();
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setSoftkeyMode(0);
                drawPauseMenu();
              }
              break;
            case 5:
              updateQuestionInput();
              drawMenuBackground();
              if (comboCount == 2) {
                drawAnswerPanel(34);
                break;
              }
              if (comboCount == 3) {
                GameCanvas.resetKeys();
                resetLevel(false);
                setSoftkeyMode(6);
                return;
              }
              if (comboCount == 4) {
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
          updatePhase();
          updateTick();
          drawFrame();
          drawEndMessage();
          updateParticleOffsets();
          break;
        default:
          break;
      }
    } else {
      drawMainText(0, "" + GameCanvas.fps / 100 + " fps", GameCanvas.screenWidth(), 200, 24);
    }
    // Key 18 pauses from any phase except the pause phase itself.
    if (GameCanvas.isKeyPressed(18) && elapsedTime != 3) {
      pauseGame();
    }
  }

  private static void pauseGame() throws Exception {
    selectedRow = 0;

    // The interrupted phase is kept so updateState2 can return to it.
    scrollSpeed = elapsedTime;
    elapsedTime = 3;

    setSoftkeyMode(0);
    GameCanvas.resetKeys();
    actionMode = 0;
    pauseMusic();
    stopAndReleaseMidi();
  }

  private static void initPath() {
    // With 13 segments over 26 steps each segment spans two steps, so layerOffsets holds 0, 2, 4,
    // ... 24 and the span in setPathPoint is never zero.
    layerCount = GameCanvas.toFixed(13) / 26;
    layerOffsets = new int[13];
    for (int i = 0; i < 13; i++) {
      layerOffsets[i] = i * 26 / 13;
    }
    // Lane anchor points are computed once, at step 19, and kept across calls.
    if (pathX == null || pathY == null) {
      pathY = new int[5];
      pathX = new int[5];
      for (int i = 0; i < 5; i++) {
        setLanePoint(i, 19);
        pathY[i] = backgroundX;
        pathX[i] = backgroundY;
      }
    }
  }

  private static void updateLaneWidth() {
    // Lane width grows with backgroundY: at y 76 it is 42 + 68 = 110.
    backgroundWidth = 42 + backgroundY * 68 / 76;
  }

  private static void setEdgePoint(int lane, int step) {
    if (step >= 6) {
      backgroundY = 154;
    } else {
      // Joins the fixed bottom line at step 5: 76 + (-6 * 78) / -6 = 154; step 0 gives 76 + 143 =
      // 219.
      backgroundY = 76 + (step - 11) * 78 / -6;
    }
    backgroundHeight = 2;
    if (lane == 0) {
      backgroundX = 17;
      return;
    }
    backgroundX = 222;
  }

  private static void setMiddlePoint(int lane, int step) {
    setPathPoint(step);
    updateLaneWidth();
    lane -= 2;
    // After the shift the middle lane sits at offset 0, the horizontal centre of the screen.
    backgroundX = lane * (backgroundWidth / 5) + (GameCanvas.screenWidth() >> 1);
  }

  // interpolates the point for the given step between the path's key points
  private static void setPathPoint(int step) {
    int segment;
    if ((segment = GameCanvas.fromFixed(step * layerCount)) >= 12) {
      backgroundX = curveX[12];
      backgroundY = curveY[12];
      backgroundHeight = 2;
      return;
    }
    curveIndex = segment + 1;
    int span = layerOffsets[curveIndex] - layerOffsets[segment];
    int offset = step - layerOffsets[segment];
    int dx = curveX[curveIndex] - curveX[segment];
    int dy = curveY[curveIndex] - curveY[segment];
    backgroundX = curveX[segment] + offset * dx / span;
    backgroundY = curveY[segment] + offset * dy / span;
    int scale;
    // The scale is segment / 3, capped at 2.
    backgroundHeight = (scale = segment * 3 / 9) > 2 ? 2 : scale;
  }

  private static void setLanePoint(int lane, int step) {
    switch (lane) {
      case 0:
        // The outer lanes run their step count in reverse from 29.
        setEdgePoint(lane, 29 - step);
        return;
      case 1:
        setPathPoint(step);
        // Lane 1 is lane 3 mirrored across the screen.
        backgroundX = GameCanvas.screenWidth() - backgroundX;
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
    // pieceFrames keeps row 0 unallocated, like levelData; the level is reset before the path and
    // lane points are computed.
    tileMap = new short[26];
    pieceX = new int[5];
    pieceY = new int[5];
    pieceType = new int[5];
    pieceTimer = new int[5];
    pieceActive = new boolean[5];
    pieceFrames = new int[4][5];
    pieceFrames[0] = null;
    pieceState = new int[4];
    resetLevel(true);
    initPath();
    lastDrawIndex = -1;
  }

    /**
     * Restores per-level state. pauseStart -1 makes checkDeadline start a new 2500 ms lead-in, and
     * pieceFrames -1 means no column has been hit.
     */
    private static void resetLevel(boolean keepSelection) throws Exception {
        comboLocked = false;
        pauseStart = -1L;
        swapTimer = -1;
        pausedTotal = -1L;
        for (int idx = 0; idx < 5; idx++) {
            pieceX[idx] = 0;
            pieceY[idx] = 0;
            pieceType[idx] = 0;
            pieceTimer[idx] = -1;
            pieceActive[idx] = false;
        }

        pieceScores = new int[4];
        // Only lanes 1..3 are played; index 0 of the lane arrays is left alone here.
        for (int lane = 1; lane < 4; lane++) {
            for (int slot = 0; slot < 5; slot++) {
                pieceFrames[lane][slot] = -1;
            }
        }

        dragX = 0;
        pieceCount = 0;
        GameCanvas.resetKeys();
        allUnlocked = false;
        timeUp = false;
        hurryMode = false;
        comboLocked = false;
        fadeStart = false;
        boardLeft = 0;
        boardTop = 0;
        boardWidth = 0;
        boardHeight = 0;
        cellWidth = 0;
        panelX = 0;
        panelY = 0;
        panelWidth = 1;
        labelX = 1;
        effectY = 0;
        softKeysAlt = false;
        softKeysVisible = false;
        leftSoftKey = 0;
        clearTimer = 0;
        footerX = 0;
        // Integer division: a decoded 250 gives a footerY of 2.
        footerY = GameCanvas.toFixed(tileFlags[13]) / 100;
        tileIndex = 0;
        selectedColumn = 0;
        moveCount = 0;
        moveLimit = 0;
        elapsedTime = 1;
        // Set before findSelection, which runs next.
        needsRepaint = keepSelection;
        findSelection();
        scrollTargetX = 2;
        startTime = -1L;
        pauseStart = -1L;
        swapTimer = -1;
        swapFrom = 0;
        fallTimer = 0;
        initLevelStats();
        clearLaneBuffer();
        resetLaneAnimations();
        boardState = 0;
        panelHeight = 1;
        dragCount = 0;
        dragStartX = 0;
        dragStartY = 0;
        int activeIndex;
        if (altLayoutActive) {
            activeIndex = rewardIndex;
        } else {
            activeIndex = itemCount;
        }

        // Only bonus types 5 and 6 change the effect sprites. Other values keep the previous
        // level's animations.
        if (levelBonus[activeIndex] == 5) {
            effectSpriteA.setAnimation(3, 1);
            effectSpriteB.setAnimation(2, 1);
        } else if (levelBonus[activeIndex] == 6) {
            effectSpriteA.setAnimation(1, 1);
            effectSpriteB.setAnimation(0, 1);
        }
    }

    private static void addLaneA(int lane) throws Exception {
        dragStartX = 0;
        dragStartY = 0;
        if (altLayoutActive) {
            // Score per hit is 30 * panelHeight * labelX divided by the level's divisor,
            // laneData[entry * 4 + 2]. Multiplying before dividing limits integer truncation,
            // e.g. 30 * 1 * 1 / 3 = 10. The divisor must be nonzero or this throws
            // ArithmeticException. levelInfo has 3 ints per level and stageTable has 5.
            effectY += 30 * panelHeight * labelX / laneData[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            effectY += 30 * panelHeight * labelX / laneData[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        boardWidth++;
        countHit(lane);
    }

    private static void addLaneB(int lane) throws Exception {
        dragStartX = 0;
        dragStartY = 0;
        if (altLayoutActive) {
            effectY += 30 * panelHeight * labelX / laneData[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            effectY += 30 * panelHeight * labelX / laneData[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        boardHeight++;
        countHit(lane);
    }

    private static void addLaneC(int lane) throws Exception {
        dragStartX = 0;
        dragStartY = 0;
        if (altLayoutActive) {
            effectY += 50 * panelHeight * labelX / laneData[(stageTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            effectY += 50 * panelHeight * labelX / laneData[levelInfo[currentLevel * 3 + 0] * 4 + 2];
        }

        boardTop++;
        countHit(lane);
    }

    private static void countHit(int lane) {
        boardLeft++;
        updateCombo(true, lane);
        if (panelX < panelY) {
            panelX = panelY;
        }
    }

    private static void checkDeadline() throws Exception {
        // -1 means not started. The first call schedules column 0 2500 ms from now.
        if (pauseStart == -1L) {
            pauseStart = GameCanvas.clockMillis + 2500;
        }
        startTime = GameCanvas.clockMillis - pauseStart;
        int limit;
        if (altLayoutActive) {
            limit = stageTable[currentLevel * 5 + 1];
        } else {
            limit = levelInfo[currentLevel * 3 + 1];
        }

        // Ends the level once elapsed time passes the level's limit, read from its table at index
        // 1. Phase 4 is excluded.
        if (startTime > limit && elapsedTime != 4) {
            lastDrawIndex = 30;
            stopMidi();
            enterPlaying();
            return;
        }

    }

    private static void updateCombo(boolean add, int lane) {
        // While vibrationEnabled, misses leave the combo intact, but hits still count.
        if (vibrationEnabled && !add) {
            return;
        }

        updateSatisfactionMeter(add);
        if (add) {
            if (timeUp) {
                tileIndex++;
            }

            panelY++;
            // Even-combo check: the subtraction leaves panelY mod 2. Every second hit in a row adds
            // panelWidth * 50 << 1. Multiplication binds tighter than the shift, so this is
            // (panelWidth * 50) * 2, e.g. 100 points when the multiplier is 1.
            if (panelY - panelY / 2 * 2 == 0) {
                effectY += panelWidth * 50 << 1;
            }

            // Milestones at 10, 25, 50 and 100 show a message, picking between two ids by frame
            // parity, and set moveCount to 1800.
            if (panelY == 10) {
                swapTimer = 22 + GameCanvas.frameCounter % 2;
                moveCount = 1800;
            } else {
                if (panelY == 25) {
                    swapTimer = 24 + GameCanvas.frameCounter % 2;
                    moveCount = 1800;
                    return;
                }

                if (panelY == 50) {
                    swapTimer = 26;
                    moveCount = 1800;
                    return;
                }

                if (panelY == 100) {
                    swapTimer = 27 + GameCanvas.frameCounter % 2;
                    moveCount = 1800;
                    return;
                }
            }
        } else {
            panelY = 0;
        }
    }

    private static void updateLanes() throws Exception {
        int ahead = 0;
        // Needs dragX >= 2 because dragX - 1 is read and the loop below also reaches
        // back to dragX - 2. Needs < rowCount - 1 so dragX + 1 stays inside levelData.
        if (dragX > 1 && dragX < rowCount - 1) {
            for (int lane = 1; lane < 4; lane++) {
                if (levelData[lane][dragX] == 1 || levelData[lane][dragX - 1] == 1 || (levelData[lane][dragX - 1] & 15) == 6) {
                    ahead = 1;
                }
            }
        }

        // While a note is passing, advance one column per frame; otherwise follow the clock.
        if (ahead != 0) {
            dragX++;
        } else {
            // With 100 ms per column, 2350 ms after pauseStart gives column 23. pauseStart starts 2500
            // ms ahead of the first check, so this is negative during the lead-in.
            dragX = (int) ((GameCanvas.clockMillis - pauseStart) / 100L);
        }

        dragY = dragX;
        // The bounds keep dragX - 1 and dragX + 1 inside levelData. Offsets of -2, +2,
        // +3 and +4 are each range-checked where they are read.
        if (dragX > 0 && dragX < rowCount - 1 && elapsedTime != 1) {
            // Each lane listens to three key tables, and any of them counts. The chain sets
            // pieceX to 1 for pressed this frame, -1 for released, 2 for held and 0 for idle.
            // Press beats release, and release beats held.
            for (int lane = 1; lane < 4; lane++) {
                if (GameCanvas.isKeyPressed(laneLeftIds[lane]) || GameCanvas.isKeyPressed(colOffsets[lane]) || GameCanvas.isKeyPressed(indexTable[lane])) {
                    pieceX[lane] = 1;
                } else if (GameCanvas.isKeyReleased(laneLeftIds[lane]) || GameCanvas.isKeyReleased(colOffsets[lane]) || GameCanvas.isKeyReleased(indexTable[lane])) {
                    pieceX[lane] = -1;
                } else if (GameCanvas.isKeyDown(laneLeftIds[lane]) || GameCanvas.isKeyDown(colOffsets[lane]) || GameCanvas.isKeyDown(indexTable[lane])) {
                    pieceX[lane] = 2;
                } else {
                    pieceX[lane] = 0;
                }

                byte bonusHit = 0;
                int target = 0;
                int lastHit;

                // Nearest-note search, first match wins. Plain notes (cell == 1) are checked
                // before bonus notes (low nibble 6), and in this order: on time at dragX or
                // +1 (action 2), late at -1 or -2 (action 3), early at +2 or +3 (action 1).
                // lastHit is the lane's newest hit column, so the same note cannot score twice.
                if ((lastHit = pieceFrames[lane][pieceScores[lane]]) != dragX && levelData[lane][dragX] == 1) {
                    pieceY[lane] = 2;
                    target = dragX;
                } else if (lastHit != dragX + 1 && levelData[lane][dragX + 1] == 1) {
                    pieceY[lane] = 2;
                    target = dragX + 1;
                } else if (lastHit != dragX - 1 && levelData[lane][dragX - 1] == 1) {
                    pieceY[lane] = 3;
                    target = dragX - 1;
                } else if (lastHit != dragX - 2 && dragX - 2 >= 0 && levelData[lane][dragX - 2] == 1) {
                    pieceY[lane] = 3;
                    target = dragX - 2;
                } else if (lastHit != dragX + 2 && dragX + 2 < rowCount && levelData[lane][dragX + 2] == 1) {
                    pieceY[lane] = 1;
                    target = dragX + 2;
                    if (pieceFrames[lane][pieceScores[lane]] != target) {
                        setLaneAnimation(lane, 5);
                    }
                } else if (dragX + 3 < rowCount && levelData[lane][dragX + 3] == 1) {
                    setLaneAnimation(lane, 5);
                    pieceY[lane] = 1;
                    target = dragX + 3;
                } else if (lastHit != dragX && (levelData[lane][dragX] & 15) == 6) {
                    pieceY[lane] = 2;
                    // Bonus cells keep their level in the high bits; the low nibble 6 only marks
                    // the cell as a bonus.
                    columnCount = levelData[lane][dragX] >> 4;
                    bonusHit = 1;
                    target = dragX;
                } else if (lastHit != dragX + 1 && (levelData[lane][dragX + 1] & 15) == 6) {
                    pieceY[lane] = 2;
                    columnCount = levelData[lane][dragX + 1] >> 4;
                    bonusHit = 1;
                    target = dragX + 1;
                } else if (lastHit != dragX - 1 && (levelData[lane][dragX - 1] & 15) == 6) {
                    pieceY[lane] = 3;
                    columnCount = levelData[lane][dragX - 1] >> 4;
                    bonusHit = 1;
                    target = dragX - 1;
                } else if (lastHit != dragX - 2 && dragX - 2 >= 0 && (levelData[lane][dragX - 2] & 15) == 6) {
                    pieceY[lane] = 3;
                    columnCount = levelData[lane][dragX - 2] >> 4;
                    bonusHit = 1;
                    target = dragX - 2;
                } else if (lastHit != dragX + 2 && dragX + 2 < rowCount && (levelData[lane][dragX + 2] & 15) == 6) {
                    pieceY[lane] = 1;
                    columnCount = levelData[lane][dragX + 2] >> 4;
                    bonusHit = 1;
                    target = dragX + 2;
                    if (pieceFrames[lane][pieceScores[lane]] != target) {
                        setLaneAnimation(lane, 5);
                    }
                } else if (dragX + 3 < rowCount && (levelData[lane][dragX + 3] & 15) == 6) {
                    pieceY[lane] = 1;
                    setLaneAnimation(lane, 5);
                    columnCount = levelData[lane][dragX + 3] >> 4;
                    bonusHit = 1;
                    target = dragX + 3;
                } else if (levelData[lane][dragX - 1] != 2 && levelData[lane][dragX] != 2 && levelData[lane][dragX + 1] != 2
                        && (dragX + 2 >= rowCount || levelData[lane][dragX + 2] != 2) && (dragX + 3 >= rowCount || levelData[lane][dragX + 3] != 2)) {
                    pieceY[lane] = 0;
                    pieceState[lane] = 0;
                    if (effectSprites[lane - 1].animation == 1) {
                        setLaneAnimation(lane, 6);
                    }
                } else {
                    pieceY[lane] = -1;
                }


                boolean needAction = false;

                // True when a note or bonus lies 2 to 4 columns ahead. A stray press then skips
                // the reel direction 3 change.
                if (dragX + 2 < rowCount && (levelData[lane][dragX + 2] == 1 || (levelData[lane][dragX + 2] & 15) == 6)
                        || dragX + 3 < rowCount && (levelData[lane][dragX + 3] == 1 || (levelData[lane][dragX + 3] & 15) == 6)
                        || dragX + 4 < rowCount && (levelData[lane][dragX + 4] == 1 || (levelData[lane][dragX + 4] & 15) == 6)) {
                    needAction = true;
                }

                switch (pieceX[lane]) {
                    case -1:
                        // Releasing exactly at the end of a held trail (previous cell 2, current
                        // not) gives a 20-based bonus. Releasing inside the trail marks pieceState
                        // 6, which changes the trail's palette.
                        if (pieceType[lane] == 1 && levelData[lane][dragX - 1] == 2 && levelData[lane][dragX] != 2) {
                            if (altLayoutActive) {
                                effectY += 20 * panelHeight * labelX / laneData[stageTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                effectY += 20 * panelHeight * labelX / laneData[levelInfo[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else if (levelData[lane][dragX] == 2) {
                            pieceState[lane] = 6;
                        }

                        pieceType[lane] = 2;
                        if (effectSprites[lane - 1].animation == 1) {
                            setLaneAnimation(lane, 6);
                        }
                    // case -1 has no break, so a release also runs these checks in the same frame.
                    case 0:
                        // A late note two columns back that was last hit more than two columns ago
                        // has passed unhit. It counts as a miss and breaks the combo.
                        if (pieceY[lane] == 3 && target == dragX - 2 && dragX - pieceFrames[lane][pieceScores[lane]] > 2) {
                            ++dragStartX;
                            resetCombo();
                            ++cellWidth;
                            pieceType[lane] = 2;
                        } else if (pieceY[lane] != -1 && levelData[lane][dragX + 1] != 2) {
                            pieceType[lane] = 0;
                        }
                        break;
                    case 1:
                        switch (pieceY[lane]) {
                            // Pressing inside a hold trail without a hit only breaks the combo.
                            case -1:
                                resetCombo();
                                pieceType[lane] = 2;
                                break;
                            case 0:
                                // A press with nothing near counts in dragStartY (shown by
                                // drawScoreHud) and breaks the combo.
                                ++dragStartY;
                                resetCombo();
                                if (!needAction) {
                                    setLaneAnimation(lane, 3);
                                }

                                pieceType[lane] = 2;
                                break;
                            case 1:
                                if (pieceFrames[lane][pieceScores[lane]] != target) {
                                    // The head is pre-incremented and then wrapped, so it cycles
                                    // 0..4 over the five-slot ring of recent hit columns. The new
                                    // column is written at the new head, and the oldest entry is
                                    // overwritten.
                                    pieceScores[lane] = ++pieceScores[lane] % 5;
                                    pieceFrames[lane][pieceScores[lane]] = target;
                                    pieceType[lane] = 1;
                                    addLaneB(lane);
                                    if (bonusHit != 0 && !softKeysAlt) {
                                        footerX++;
                                        // Level-2 bonuses trigger chargeBonus on every hit. Other
                                        // bonuses trigger it on every second one, counted by
                                        // footerX.
                                        if (columnCount == 2 || footerX % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            tileCount = lane;
                                        }
                                    }

                                    if (isLaneFree(lane)) {
                                        setLaneAnimation(lane, 0);
                                    } else {
                                        setLaneAnimation(lane, 1);
                                    }

                                    pieceTimer[lane] = 0;
                                }
                                break;

                            case 2:
                                if (pieceFrames[lane][pieceScores[lane]] != target) {
                                    pieceScores[lane] = ++pieceScores[lane] % 5;
                                    pieceType[lane] = 1;
                                    pieceFrames[lane][pieceScores[lane]] = target;
                                    addLaneC(lane);
                                    if (bonusHit != 0 && !softKeysAlt) {
                                        footerX++;
                                        if (columnCount == 2 || footerX % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            tileCount = lane;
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
                                if (pieceFrames[lane][pieceScores[lane]] != target) {
                                    pieceScores[lane] = ++pieceScores[lane] % 5;
                                    pieceFrames[lane][pieceScores[lane]] = target;
                                    pieceType[lane] = 1;
                                    addLaneA(lane);
                                    if (bonusHit != 0 && !softKeysAlt) {
                                        footerX++;
                                        if (columnCount == 2 || footerX % 2 == 0) {
                                            chargeBonus();
                                            markerSprite.setAnimation(8, 1);
                                            tileCount = lane;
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
                        if (pieceY[lane] == 0) {
                            pieceType[lane] = 2;
                        } else if (pieceType[lane] == 1 && pieceY[lane] == -1) {
                            pieceState[lane] = 5;
                            if (altLayoutActive) {
                                effectY += 20 * panelHeight * labelX / laneData[stageTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                effectY += 20 * panelHeight * labelX / laneData[levelInfo[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else {
                            if (pieceType[lane] == 2 && pieceY[lane] == 3) {
                                resetCombo();
                                ++dragStartX;
                                ++cellWidth;
                            }

                            pieceType[lane] = 2;
                        }
                }

                // A level-2 bonus found two columns late restarts the every-second-bonus count.
                if (columnCount == 2 && target == dragX - 2) {
                    footerX = 0;
                }
            }
        }

        if (elapsedTime != 1) {
            for (int lane = 1; lane < 4; lane++) {
                if (dragX > rowCount - 2 || effectSprites[lane - 1].animation == 5 || effectSprites[lane - 1].isDone()) {
                    if (softKeysAlt) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(lane - 1);
                    }

                    sprites[1].drawFrame(GameCanvas.graphics, 1, pathY[lane] - 1, pathX[lane], 0);
                }
            }
        }

        if (dragX > 0 && dragX < rowCount - 1 && elapsedTime != 1) {
            for (int lane = 1; lane < 4; lane++) {
                int animation = effectSprites[lane - 1].animation;
                // The door's animation is read before it switches to 5, so a door still paints on
                // the frame its animation finishes.
                if (effectSprites[lane - 1].isDone()) {
                    effectSprites[lane - 1].setAnimation(5, -1);
                }

                if (animation != 5) {
                    int layer = lane - 1;
                    if (softKeysAlt) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(layer);
                    }

                    effectSprites[layer].draw();
                }
            }
        }

        if (!markerSprite.isDone()) {
            markerSprite.update(GameCanvas.frameDelta);
            if (softKeysAlt) {
                sprites[1].setPalette(3);
            } else {
                sprites[1].setPalette(tileCount - 1);
            }

            markerSprite.setPosition(pathY[tileCount], pathX[tileCount]);
            markerSprite.draw();
        }

        int palette = 0;
        int near = 1;

        // Draws 49 rows, from dragX - 28 to dragX + 20. distance = step - 21, so near
        // stays 1 for steps 0..24 (distance up to 3) and drops to 0 from step 25 on, because it is
        // never set back.
        for (int step = 0; step <= 48; step++) {
            int row = dragX + step - 28;
            int distance;
            if ((distance = step - 21) > 3) {
                near = 0;
            }

            if (row >= 0 && row < levelData[1].length && elapsedTime != 1) {
                for (int lane = 1; lane < 4; lane++) {
                    boolean hasNote = levelData[lane][row] == 1 || (levelData[lane][row] & 15) == 6;
                    boolean isBonus = (levelData[lane][row] & 15) == 6;
                    if (hasNote) {
                        boolean alreadyHit = false;
                        if (distance < 28) {
                            int start = 0;
                            // The ring is full once the slot after the head is filled. Either
                            // start still scans all five slots.
                            if (pieceFrames[lane][(pieceScores[lane] + 1) % 5] != -1) {
                                start = pieceScores[lane];
                            }

                            for (int slot = 0; slot < 5; slot++) {
                                if (pieceFrames[lane][(start + slot) % 5] == row) {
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
                        // A note followed by hold cells has length > 1. Tail position example:
                        // distance 10 and length 5 give 26 - 15 = 11, clamped at 0.
                        if ((length = end - row) > 1) {
                            int tailPosition;
                            if ((tailPosition = 26 - (distance + length)) < 0) {
                                tailPosition = 0;
                            }

                            setLanePoint(lane, tailPosition);
                            // setLanePoint is followed by reads of backgroundHeight, backgroundY and
                            // backgroundX. The tail's values are copied here before the second call
                            // changes them.
                            int tailFrame = backgroundHeight;
                            int tailY = backgroundY;
                            int tailX = backgroundX;
                            if (alreadyHit || near != 0) {
                                setLanePoint(lane, 19);
                            } else {
                                setLanePoint(lane, 26 - distance);
                            }

                            int headY = backgroundY;
                            if (softKeysAlt) {
                                palette = 7;
                            } else if (alreadyHit && pieceState[lane] == 5) {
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
                            } else if (near == 0 && (!alreadyHit || pieceState[lane] != 6 && pieceType[lane] != 2)) {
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

                                // Restricts drawing to the lane area of a 128x160 screen. The clip
                                // is reset to the full screen at the end of the method so later
                                // drawing is not cut off.
                                GameCanvas.setClip(0, 87, 128, 73);
                                sprites[2].drawFrame(GameCanvas.graphics, 2 + tailFrame, tailX, tailY, 0);
                            }
                        }

                        // Only unhit notes with step > 21 (distance of at least 1) get a head
                        // tile.
                        if (!alreadyHit && step > 21) {
                            setLanePoint(lane, 26 - distance);
                            GameCanvas.setClip(0, 87, 128, 73);
                            drawTile(lane - 1, backgroundX, backgroundY);
                            if (isBonus && !softKeysAlt) {
                                soundCount = lane;
                                drawCounter(lane - 1, backgroundX, backgroundY - 3);
                            }

                            if (pieceY[lane] == 1 || pieceY[lane] == 2 || pieceY[lane] == 3) {
                                // While a hit window is open, the lane's icon shows 3 + lane, e.g.
                                // "4" for lane 1.
                                drawFontText(1, textFont, "" + (3 + lane), pathY[lane], pathX[lane] + 5, 3);
                            }
                        }
                    }
                }
            }
        }

        GameCanvas.setClip(0, 0, 128, 160);
    }

    private static void updateToggle() {
        // hurryMode is true for exactly one tick after softKeysAlt changes. The XOR must read
        // softKeysVisible before softKeysVisible takes the new value.
        hurryMode = softKeysAlt ^ softKeysVisible;
        softKeysVisible = softKeysAlt;
    }

    private static void updateTick() throws Exception {
        updateToggle();
        checkDeadline();
        if (softKeysAlt && !fadeStart) {
            updateBonus();
        }

        if (fadeStart) {
            updateEffects();
        }

        // Runs once per level, on the first tick once the lead-in is over. comboLocked blocks
        // repeats until resetLevel clears it.
        if (!comboLocked && startTime >= 0L) {
            elapsedTime = 2;
            long currentTimeMillis = System.currentTimeMillis();
            if (altLayoutActive) {
                selectLevel(laneData[(stageTable[currentLevel * 5 + 0] * 4 + 0)]);
            } else {
                selectLevel(laneData[levelInfo[currentLevel * 3 + 0] * 4 + 0]);
            }

            comboLocked = true;
            // Shift the start time by how long starting the level took.
            pauseStart = GameCanvas.clockMillis + (System.currentTimeMillis() - currentTimeMillis);
            startTime = 0L;
        }

        pieceIndex++;
    }

    /**
     * A miss also clears the bonus count used for chargeBonus.
     */
    private static void resetCombo() {
        footerX = 0;
        updateCombo(false, -1);
    }

    private static void resetEffects() {
        effectSpriteA.draw();
        effectSpriteB.draw();
    }

    private static void drawScoreHud() throws Exception {
        // Exactly one miss shows a centred label. Two or more show two labels. lastRowIndex
        // restarts the animations only when the count crosses between these bands.
        if (dragStartX + dragStartY < 2 && dragStartX + dragStartY > 0) {
            if (lastRowIndex != 0) {
                lastRowIndex = 0;
                mapSprite.setAnimation(0, -1);
            }

            mapSprite.setPosition(64, (GameCanvas.screenHeight() >> 1) - 18 - 25);

            mapSprite.draw();
            mapSprite.update(GameCanvas.frameDelta);
        } else if (dragStartX + dragStartY >= 2) {
            if (lastRowIndex != 1) {
                lastRowIndex = 1;
                mapSprite.setAnimation(0, -1);
                cursorSprite.setAnimation(1, -1);
            }

            mapSprite.setPosition(39, (GameCanvas.screenHeight() >> 1) - 18 - 20);
            mapSprite.draw();
            mapSprite.update(GameCanvas.frameDelta);
            cursorSprite.setPosition(89, (GameCanvas.screenHeight() >> 1) - 18 - 20);

            cursorSprite.draw();
            cursorSprite.update(GameCanvas.frameDelta);
        } else {
            lastRowIndex = -1;
        }

        if (dragStartX != 0) {
            drawFontText(1, textFont, "" + GameCanvas.getText(3), 64, (GameCanvas.screenHeight() >> 1) - 18 + GameCanvas.frameCounter % 2 * 1, 3);
        }

        // More than two misses set dragCount to 100.
        if (dragStartX + dragStartY > 2) {
            dragCount = 100;
        }

    }

    private static void startBonus() {
        softKeysAlt = true;
        labelX = 2;
        rightSoftKey = 10000;
    }

    private static void chargeBonus() {
        // Charging is ignored while a bonus runs, so the drain in updateBonus is not disturbed.
        if (softKeysAlt) {
            return;
        }
        addProgress();
        markerSprite.setAnimation(8, 1);
        // A meter already in the ready state (2) is not dropped back to the charging animation.
        if (clearTimer != 2) {
            clearTimer = 1;
        }
    }

    private static void addProgress() {
        leftSoftKey += footerX * footerY;
        // Clamps to exactly fullScale, because the bonus trigger and the ready display test
        // bonusMeter == fullScale.
        if (leftSoftKey + 1 > GameCanvas.fullScale) {
            leftSoftKey = GameCanvas.fullScale;
        }
    }

    private static void updateBonus() throws Exception {
        if (softKeysAlt && !fadeStart) {
            rightSoftKey -= GameCanvas.frameDelta;
            // Drains the meter linearly over the 10000 units set by startBonus. With 5000 left the
            // meter is half of fullScale.
            leftSoftKey = GameCanvas.fromFixed(GameCanvas.toFixed(GameCanvas.fullScale) / 10000 * rightSoftKey);
            if (rightSoftKey <= 0) {
                leftSoftKey = 0;
                labelX = 1;
                softKeysAlt = false;
                clearTimer = 0;
            }
        }
    }

    private static void clearLaneBuffer() {
        // laneBuffer must hold at least 26 entries.
        for (int i = 25; i >= 0; i--) {
            tileMap[i] = 0;
        }
    }

    private static int highThreshold() {
        return tileFlags[15];
    }

    private static int midThreshold() {
        return tileFlags[14];
    }

    private static int satisfactionPercent() {
        return GameCanvas.fromFixed(labelY * 100);
    }

    private static void initLevelStats() {
        labelY = GameCanvas.toFixed(tileFlags[2]) / 100;
        valueX = GameCanvas.toFixed(tileFlags[8]);
        valueY = GameCanvas.toFixed(tileFlags[11]) / 100;
        arrowX = GameCanvas.toFixed(tileFlags[12]) / 100;
        iconX = GameCanvas.toFixed(tileFlags[4] - tileFlags[3]);
        iconY = GameCanvas.toFixed(tileFlags[6] - tileFlags[5]);
        arrowY = GameCanvas.fixedDiv(GameCanvas.toFixed(tileFlags[7]), GameCanvas.toFixed(100));
        softKeysAlt = false;
        pieceCount = 0;
        pausedTotal = -1L;
    }

    /** 根据击中或失误更新满意度 */
    private static void updateSatisfactionMeter(boolean hit) {
        if (hit) {
            int baseGain;
            int gain = (baseGain = GameCanvas.toFixed(tileFlags[3])) + GameCanvas.fixedMul(iconX, GameCanvas.fullScale - labelY);
            if (softKeysAlt) {
                gain = GameCanvas.fromFixed(gain * valueY);
            }
            new StringBuffer().append("Gain = ").append(GameCanvas.fromFixed(gain));
            labelY += GameCanvas.fixedDiv(gain, GameCanvas.toFixed(100));
            new StringBuffer().append("Satisfaction = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(labelY, GameCanvas.toFixed(100))));
            boardState = 0;
        } else {
            int baseLoss;
            // Loss uses levelConfig[5] and [6] the same way, then grows by missStreak times
            // levelConfig[7] percent. For example, [5]=2, [6]=6, 50%, streak 3 and [7]=10 give 4 *
            // 1.3 = 5.2 points.
            int loss = (baseLoss = GameCanvas.toFixed(tileFlags[5])) + GameCanvas.fixedMul(iconY, labelY);
            int adjust = GameCanvas.fixedMul(GameCanvas.toFixed(boardState), arrowY);
            new StringBuffer().append("Before adjust = ").append(GameCanvas.fromFixed(loss));
            new StringBuffer().append("Adjust = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(adjust, GameCanvas.toFixed(100)))).append("%");
            int totalLoss = loss + GameCanvas.fixedMul(loss, adjust);
            if (softKeysAlt) {
                totalLoss += GameCanvas.fromFixed(totalLoss * arrowX);
            }
            new StringBuffer().append("Loss = ").append(GameCanvas.fromFixed(totalLoss));
            labelY -= GameCanvas.fixedDiv(totalLoss, GameCanvas.toFixed(100));
            new StringBuffer().append("Satisfaction = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(labelY, GameCanvas.toFixed(100))));
            boardState++;
        }
        if (labelY > GameCanvas.fullScale) {
            labelY = GameCanvas.fullScale;
        }
        // levelConfig[15] and [14] are percentages, as the speed cheat in updateGame reads them.
        if (satisfactionPercent() >= tileFlags[15]) {
            panelWidth = 3;
        } else if (satisfactionPercent() >= tileFlags[14]) {
            panelWidth = 2;
        } else {
            panelWidth = 1;
        }
        if (labelY < 0) {
            labelY = 0;
            // The -1 sentinel from initLevelStats makes the game-over path run only once, even
            // though later misses keep pushing satisfaction below zero.
            if (pausedTotal == -1L) {
                pausedTotal = startTime;
                try {
                    stopMidi();
                    enterPlaying();
                } catch (Exception ex) {
                    new StringBuffer().append("updateSatisfactionMeter Exception: ").append(ex.toString());
                }
                lastDrawIndex = 21;
                return;
            }
        } else if (labelY > GameCanvas.fullScale) {
            labelY = GameCanvas.fullScale;
        }
    }

    private static void resetLaneAnimations() {
        for (int i = 0; i <= 2; i++) {
            effectSprites[i].setAnimation(5, -1);
        }
    }

    private static boolean isLaneFree(int lane) {
        // Requires viewColumn + 4 to stay inside the row. A lane is free only when none of the
        // five visible cells holds 2.
        if (levelData[lane][dragX] != 2 && levelData[lane][dragX + 1] != 2 && levelData[lane][dragX + 2] != 2 && levelData[lane][dragX + 3] != 2
                && levelData[lane][dragX + 4] != 2) {
            return true;
        }
        return false;
    }

    private static void updateLaneAnimations() {
        for (int i = 0; i <= 2; i++) {
            effectSprites[i].update(GameCanvas.frameDelta);
        }
    }

    /**
     * Lanes are 1-based here. Animation 1 plays backward.
     */
    private static void setLaneAnimation(int lane, int animation) {
        int direction = 1;
        if (animation == 1) {
            direction = -1;
        }
        // Replaying the current animation forward first resets it, so it restarts from the
        // beginning.
        if (effectSprites[lane - 1].animation == animation && direction > 0) {
            effectSprites[lane - 1].setAnimation(-1, 1);
        }
        effectSprites[lane - 1].setAnimation(animation, direction);
    }

    private static void checkBonusTrigger() throws Exception {
        // The bonus starts only on a completely full meter, in playState 2, and never while one is
        // running.
        if (GameCanvas.isKeyPressed(6) && leftSoftKey == GameCanvas.fullScale && elapsedTime == 2 && !softKeysAlt) {
            startBonus();
        }
    }

    private static void confirmMenuItem() throws Exception {
        if (levelIndex == 1) {
            if (debugFlag && comboCount != 2 && comboCount != 1) {
                setQuestion(2);
                return;
            }
        } else if (levelIndex == 0) {
            isConnected = !isConnected;
            if (isConnected) {
                actionDelay = 100;
                return;
            }
            // Turning sound off mutes and then saves the options.
            stopAllMusic();
            saveData();
        }
    }

    /**
     * Two items: 0 toggles sound, 1 resumes. Item 1 is skipped when there is nothing to resume,
     * and moving past either end wraps.
     */
    private static void moveMenuCursor() throws Exception {
        if (GameCanvas.isKeyPressed(2)) {
            levelIndex++;
            if (!debugFlag && levelIndex == 1) {
                levelIndex++;
            }
            if (levelIndex < 2) {
                return;
            }
        } else {
            if (!GameCanvas.isKeyPressed(1)) {
                return;
            }
            levelIndex--;
            if (!debugFlag && levelIndex == 1) {
                levelIndex--;
            }
            if (levelIndex >= 0) {
                return;
            }
            if (debugFlag) {
                levelIndex = 1;
                return;
            }
        }
        levelIndex = 0;
    }

    private static void drawMenuItems() throws Exception {
        int x = GameCanvas.screenWidth() >> 4;
        int row = 0;
        String soundText;
        if (isConnected) {
            soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(280)).toString();
        } else {
            soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(281)).toString();
        }
        // Row spacing matches drawMenuCursor, which places the cursor at 45 + row * lineHeight.
        int lineHeight = scoreLabel.frameHeight(0) + 3;
        int y = 0 * lineHeight + 45 + 3;
        if (levelIndex == 0) {
            drawString(1, textFont, soundText, x + scoreValue, y, 20);
        } else {
            drawString(0, textFont, soundText, x + scoreValue, y, 20);
        }
        String resumeText = GameCanvas.getText(279);
        int nextY = y + lineHeight;
        if (levelIndex == 1) {
            drawString(1, textFont, resumeText, x + scoreValue, nextY, 20);
            return;
        }
        if (debugFlag) {
            drawString(0, textFont, resumeText, x + scoreValue, nextY, 20);
            return;
        }
        // 不可选时用灰色绘制
        drawString(2, textFont, resumeText, x + scoreValue, nextY, 20);
    }

    private static void drawMenuCursor() {
        if (comboCount != 2 && comboCount != 1) {
            scoreLabel.drawFrame(GameCanvas.graphics, 1, 0, levelIndex * (scoreLabel.frameHeight(0) + 3) + 45, 0);
            return;
        }
    }

    private static void drawPauseMenu() throws Exception {
        // Not drawn while the help page (state 1) or state 6 is showing. Rows sit 14 px apart from
        // y 20, and the cursor is drawn 3 px above each row.
        if (actionMode != 1 && actionMode != 6) {
            drawMenuBackground();
            int offset = 0;
            scoreLabel.drawFrame(GameCanvas.graphics, 1, 0, 17 + selectedRow * 14, 0);
            int palette0 = selectedRow == 0 ? 1 : 0;
            // While confirming, the selected item uses palette 0 whenever confirmTimer mod 6 is
            // 3..5. It flashes every 3 frames.
            if (flashEnabled && palette0 == 1 && animTick % 6 > 2) {
                palette0 = 0;
            }
            drawString(palette0, textFont, GameCanvas.getText(15), 15, 20, 20);
            int palette1 = selectedRow == 1 ? 1 : 0;
            if (flashEnabled && palette1 == 1 && animTick % 6 > 2) {
                palette1 = 0;
            }
            drawString(palette1, textFont, GameCanvas.getText(5), 15, 34, 20);
            int palette2 = selectedRow == 2 ? 1 : 0;
            if (flashEnabled && palette2 == 1 && animTick % 6 > 2) {
                palette2 = 0;
            }
            drawString(palette2, textFont, GameCanvas.getText(6), 15, 48, 20);
            int palette3 = selectedRow == 3 ? 1 : 0;
            if (flashEnabled && selectedRow == 3 && animTick % 6 > 2) {
                palette3 = 0;
            }
            String soundText;
            if (isConnected) {
                soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(11)).toString();
            } else {
                soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(12)).toString();
            }
            drawString(palette3, textFont, soundText, 15, 62, 20);
            int palette4 = selectedRow == 4 ? 1 : 0;
            if (flashEnabled && selectedRow == 4 && animTick % 6 > 2) {
                palette4 = 0;
            }
            drawString(palette4, textFont, GameCanvas.getText(8), 15, 76, 20);
            int palette5 = selectedRow == 5 ? 1 : 0;
            if (flashEnabled && selectedRow == 5 && animTick % 6 > 2) {
                palette5 = 0;
            }
            drawString(palette5, textFont, GameCanvas.getText(9), 15, 90, 20);
            int palette6 = selectedRow == 6 ? 1 : 0;
            if (flashEnabled && selectedRow == 6 && animTick % 6 > 2) {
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
        timerLimit = mode;
    }

    private static void drawSoftkeys() {
        // Nothing is drawn in mode 20, or when the sprite is missing in a non-zero screen mode.
        if (floorLayer == null && GameCanvas.screenMode != 0 || timerLimit == 20) {
            return;
        }
        if (timerLimit == 0 || timerLimit == 1 || timerLimit == 2) {
            floorLayer.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenHeight() - floorLayer.frameHeight(2), 0);
        }
        if (timerLimit == 1 || timerLimit == 4) {
            floorLayer.drawFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth() - floorLayer.frameWidth(2), GameCanvas.screenHeight() - floorLayer.frameHeight(2), 0);
        }
        if (timerLimit == 7) {
            floorLayer.drawFrame(GameCanvas.graphics, 5, 0, GameCanvas.screenHeight() - floorLayer.frameHeight(5), 0);
        }
        if (timerLimit == 2 || timerLimit == 3) {
            floorLayer.drawFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth() - floorLayer.frameWidth(3), GameCanvas.screenHeight() - floorLayer.frameHeight(3), 0);
        }
        if (timerLimit == 6) {
            floorLayer.drawFrame(GameCanvas.graphics, 4, 0, GameCanvas.screenHeight() - floorLayer.frameHeight(4), 0);
        }
    }

    private static void drawSatisfactionHud() throws Exception {
        int percent = satisfactionPercent();
        int offset = 0;
        int target = GameCanvas.fromFixed(labelY * 42);
        // The bar eases toward its target by the smoothing fraction each frame. It is redrawn only
        // when it changes, with the background restored under it first.
        swapTo += GameCanvas.fromFixed((target - swapTo) * GameCanvas.smoothing);
        if (swapTo != highlightX) {
            highlightX = swapTo;
            GameCanvas.setClip(31, 0, 53, 16);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            int face;
            // Face frame from bar width. For example, 21 px gives 21*4/42 = 2, and the full 42 px
            // would give 4, so it is capped to 3.
            if ((face = swapTo * 4 / 42) >= 4) {
                face = 3;
            }
            sprites[0].drawFrame(GameCanvas.graphics, 1 + face, 3, 3, 0);
            sprites[0].drawFrame(GameCanvas.graphics, 8, 3 + swapTo, 3, 0);
        }
        String scoreText = new StringBuffer().append("").append(effectY).toString();
        if (highlightY != effectY) {
            highlightY = effectY;
            GameCanvas.setClip(2, 3, 27, 9);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            drawString(0, smallFont, scoreText, 26 - scoreText.length(), 6, 10);
        }
        // 满意度过低时画红框警告
        if (percent <= 3 && pieceCount > percent) {
            GameCanvas.setColor(16711680);
            GameCanvas.drawRect(0, 0, GameCanvas.screenWidth() - 1, GameCanvas.screenHeight() - 1);
        }
    }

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
        if (startTime < 0L) {
            fill = 0;
        } else {
            int offset = 0;
            int duration;
            if (altLayoutActive) {
                // Song tables hold 5 ints per level in songDataA and 3 in songDataB. Entry 1 of
                // each is the duration.
                duration = stageTable[currentLevel * 5 + 1];
            } else {
                duration = levelInfo[currentLevel * 3 + 1];
            }
            int ratio;
            // Fill height is songTime/duration times the track length. With a 6 px marker the
            // track is 44 px, so halfway gives 22 px.
            fill = GameCanvas.fromFixed(GameCanvas.fixedMul(ratio = GameCanvas.fixedDiv(GameCanvas.toFixed((int) startTime), GameCanvas.toFixed(duration)), GameCanvas.toFixed(50 - sprites[0].frameHeight(12))));
        }
        if (fill < 0) {
            fill = 0;
        } else if (fill > 50 - sprites[0].frameHeight(12)) {
            fill = 50 - sprites[0].frameHeight(12);
        }
        // Clipping from the top of the filled part makes the bar fill upward from the bottom.
        GameCanvas.setClip(0, 21 + (50 - sprites[0].frameHeight(12)) - fill, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        fillTimeBar();
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        sprites[0].drawFrame(GameCanvas.graphics, 12, 0, 71 - fill, 0);
    }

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

    private static void drawBonusMeter() throws Exception {
        int target = GameCanvas.fromFixed(leftSoftKey * GameCanvas.fullScale);
        fallTimer += GameCanvas.fromFixed((target - fallTimer) * GameCanvas.smoothing);
        // The bar grows leftward from a right edge of 124. A full bar starts at x 92, a half bar
        // at 108.
        int barX = 92 + (32 - GameCanvas.fromFixed(32 * (GameCanvas.toFixed(fallTimer) / GameCanvas.fullScale)));
        if (fallTimer != highlightCol || clearTimer == 1 || clearTimer == 2) {
            GameCanvas.setClip(90, 0, 38, 11);
            GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
        }
        GameCanvas.graphics.setClip(barX, 4, 32, 6);
        if (pointerSprite.isDone() && (fallTimer != highlightCol || clearTimer == 1 || clearTimer == 2)) {
            GameCanvas.graphics.setClip(barX, 4, 32, 6);
            fillBonusBar();
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        if (leftSoftKey == GameCanvas.fullScale && elapsedTime != 4) {
            // -1 means the ready prompt has not started. On the first full frame it shows text 31
            // for 40 frames, then text 32. Resetting to -1 when the meter is not full replays it
            // on the next fill.
            if (swapFrom == -1) {
                swapFrom = 40;
                clearTimer = 2;
            }
            if (swapFrom > 0) {
                swapFrom--;
                drawStringIfLoaded(0, textFont, GameCanvas.getText(31), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 2, 3);
            } else {
                drawStringIfLoaded(0, textFont, GameCanvas.getText(32), GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 2) - 18 + 8, 3);
            }
        } else {
            swapFrom = -1;
        }
        // State 0 clears the animation. State 1 plays animation 0 once, then returns to 0. State 2
        // keeps animation 1 running, clipped to the bar. A frame that switches animation only
        // starts it and draws nothing.
        if (clearTimer == 0) {
            if (pointerSprite.animation > 0) {
                pointerSprite.setAnimation(-1, 1);
                return;
            }
        } else {
            if (clearTimer == 1) {
                if (pointerSprite.animation != 0) {
                    pointerSprite.setAnimation(0, 1);
                    return;
                }
                if (!pointerSprite.isDone()) {
                    pointerSprite.update(GameCanvas.frameDelta);
                    pointerSprite.draw();
                    return;
                }
                clearTimer = 0;
                pointerSprite.setAnimation(-1, 1);
                return;
            }
            if (clearTimer == 2) {
                if (pointerSprite.animation != 1) {
                    pointerSprite.setAnimation(1, 0);
                    return;
                }
                GameCanvas.graphics.setClip(barX, 4, 32, 5);
                pointerSprite.update(GameCanvas.frameDelta);
                pointerSprite.draw();
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
        }
    }

    private static void drawCombo() throws Exception {
        String comboText = new StringBuffer().append("").append(panelY).toString();
        drawString(0, smallFont, comboText, 124 - comboText.length(), 21, 10);
        int capped;
        // Lit pip count is combo mod 8, capped at combo 35. At comboMultiplier 5 every pip is lit
        // anyway.
        int step = (capped = panelY > 35 ? 35 : panelY) % 8;
        int multiplier;
        if ((multiplier = panelHeight * labelX) == highlightRow && hoverIndex == step) {
            return;
        }
        highlightRow = multiplier;
        hoverIndex = step;
        GameCanvas.setClip(15, 88, 98, 4);
        GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        // Folds the possible products 1,2,3,4,5,6,8,10 onto frame indexes 0..7 with no gaps: 10
        // becomes 7, 8 becomes 6, and the rest become value - 1.
        if (multiplier == 10) {
            multiplier -= 2;
        } else if (multiplier == 8) {
            multiplier--;
        }
        multiplier--;
        int offset = 0;
        for (int i = 0; i < 7; i++) {
            int x = 100 - i * sprites[0].frameWidth(13);
            int frame = 13 + (multiplier << 1) + 1;
            if (i < step || panelHeight == 5) {
                frame--;
            }
            sprites[0].drawFrame(GameCanvas.graphics, frame, x, 89, 0);
            sprites[0].drawFrame(GameCanvas.graphics, frame, GameCanvas.screenWidth() - x, 89, 1);
        }
    }

    private static void updatePauseMenu() throws Exception {
        // A confirmed entry blinks for 14 frames (confirmTimer 0..13) before its action runs.
        if (flashEnabled) {
            animTick++;
            if (animTick > 13) {
                flashEnabled = false;
                animTick = 0;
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
                    isConnected = !isConnected;
                    if (isConnected) {
                        actionDelay = 100;
                        return;
                    }
                    stopAllMusic();
                    return;
                }
                if (selectedRow == 2) {
                    setSoftkeyMode(3);
                    levelIndex = 0;
                    highlightType = 0;
                    GameCanvas.resetKeys();
                    cursorColumn = timerLimit;
                    actionMode = 1;
                    lastHit = 3;
                    return;
                }
                if (selectedRow == 0) {
                    updateState2();
                    return;
                }
            }
        } else {
            if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
                flashEnabled = true;
                return;
            }
            if (GameCanvas.isKeyPressed(1)) {
                // Selection wraps within the seven entries 0..6.
                selectedRow = selectedRow == 0 ? 6 : selectedRow - 1;
                return;
            }
            if (GameCanvas.isKeyPressed(2)) {
                selectedRow = selectedRow == 6 ? 0 : selectedRow + 1;
            }
        }
    }

    private static void drawPopup() throws Exception {
        if (elapsedTime == 3) {
            return;
        }
        if (selectedColumn > 0) {
            setTextColors(2, 19);
            // The popup rises 2 px per frame, because popupTimer drops by 2 and y follows 2000 -
            // popupTimer.
            drawString(0, textFont, GameCanvas.getText(moveLimit), backgroundX, backgroundY - 9 - (2000 - selectedColumn), 3);
            selectedColumn -= 2;
        }
    }

    private static void setTextColors(int palette, int unused) {
        textFont.setPalette(palette);
    }

    private static void drawWarning() {
        // While hurryMode is set (the frame the fever changes), the timer stays at 20. After it
        // clears, the warning lingers for 19 more frames.
        if (hurryMode) {
            flashTimer = 20;
        }
        if (flashTimer-- > 0) {
            drawString(1, textFont, GameCanvas.getText(16), GameCanvas.screenWidth() >> 1, 30, 17);
        }
    }

    private static void drawEndMessage() throws Exception {
        if (lastDrawIndex == -1) {
            return;
        }
        drawString(0, textFont, GameCanvas.getText(lastDrawIndex), GameCanvas.screenWidth() >> 1, 78, 33);
        // Id 21 is the satisfaction game over. It also flashes the screen border white and red
        // every 2 frames.
        if (lastDrawIndex == 21) {
            if (GameCanvas.frameCounter % 4 < 2) {
                GameCanvas.graphics.setColor(16777215);
            } else {
                GameCanvas.graphics.setColor(16711680);
            }
            GameCanvas.graphics.drawRect(0, 0, 127, 159);
        }
    }

    private static void drawCountdown() throws Exception {
        // songTime is negative before the song starts. The three-line intro shows until the last
        // 500 units, then text 20 shows.
        if (-startTime > 500L) {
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

    private static void drawMessages() throws Exception {
        if (moveCount > 0 && swapTimer == 29) {
            // Text 29 shakes by 1 px as the remaining timer alternates between odd and even.
            drawString(1, textFont, new StringBuffer().append("").append(GameCanvas.getText(swapTimer)).toString(), GameCanvas.screenWidth() >> 1,
                    (GameCanvas.screenHeight() >> 1) - 18 + moveCount % 2 * 1, 3);
            moveCount -= GameCanvas.frameDelta;
        } else if (moveCount > 0 && swapTimer != -1) {
            drawString(1, textFont, GameCanvas.getText(swapTimer), GameCanvas.screenWidth() >> 1, 78, 33);
            moveCount -= GameCanvas.frameDelta;
        } else if (pausedTotal == -1L && elapsedTime != 4) {
            swapTimer = -1;
        }
        int step;
        int capped;
        // The multiplier is combo/8 + 1, capped at 5, then times the bonus multiplier. Combo 16
        // gives 3, and combo 40 with a bonus gives 5 * 2 = 10, shown as "10X".
        int total = (capped = Math.min(step = panelY / 8 + 1, 5)) * labelX;
        panelHeight = capped;
        if (total > 1) {
            drawString(1, textFont, new StringBuffer().append(total).append("X").toString(), 90, 102, 0);
        }
    }

    private static void drawHelp() throws Exception {
        measureText(GameCanvas.getText(65), textFont);
        drawString(1, textFont, GameCanvas.getText(65), 64, 20, 17);
        drawCenteredBlock(0, GameCanvas.getText(highlightType + 66), GameCanvas.screenWidth() >> 1, 65, GameCanvas.screenWidth() - 2, 18, 0);
        arrowLeftSprite.setPosition(20, 20);
        arrowRightSprite.setPosition(106, 20);
        arrowLeftSprite.update(GameCanvas.frameDelta);
        arrowLeftSprite.draw();
        arrowRightSprite.update(GameCanvas.frameDelta);
        arrowRightSprite.draw();
    }

    /**
     * drawCombo runs before drawMessages, which recomputes comboMultiplier, so the pips always use
     * the previous frame's multiplier.
     */
    private static void drawHud() throws Exception {
        drawCombo();
        drawPopup();
        drawMessages();
        drawSatisfactionHud();
        drawTimeBar();
        drawBonusMeter();
    }

    private static void loadFonts() throws Exception {
        // Loads both fonts only once. Resource "/1" must be open during loadFont and closed
        // afterward.
        if (textFont != null) {
            return;
        }
        GameCanvas.openPack("/1");
        textFont = createSprite(3, 4);
        BitmapFont.centerX = GameCanvas.screenWidth() >> 1;
        textFont.setTracking(0);
        smallFont = createSprite(5, 6);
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
        // 以 \N 或 \n 开头的文字不绘制
        if (!text.startsWith("\\N") && !text.startsWith("\\n")) {
            // A "\1" prefix forces palette 1 and is stripped before drawing.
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

    static private int drawWrappedText(int color, String s, int x, int y, int width, int lineSpacing, int extraLines, int anchor) throws Exception {
        textFont.setPalette(color);
        short[] arraystring = textFont.wrapText(s, width);
        // Layout style 11 is used for page type 12 in state 6 and for step 1 of result type 3,
        // style 12 in state 7, and style 10 everywhere else.
        if (gameState == 6 && stageMeta[modeIndex][2] == 12 || (gameState == 8 && elapsedTime == 3 && actionMode == 1)) {
            textFont.drawWrapped(graphics, s, arraystring, x, y, extraLines, 11, anchor);
        } else if (gameState == 7) {
            textFont.drawWrapped(graphics, s, arraystring, x, y, extraLines, 12, anchor);
        } else {
            textFont.drawWrapped(graphics, s, arraystring, x, y, extraLines, 10, anchor);
        }
        // Element 0 of the width array is the line count, which drawCenteredBlock relies on.
        return arraystring[0];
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

    static private void drawStringIfLoaded(int color, BitmapFont font, String text, int x, int y, int anchor) throws Exception {
        if (font == null) {
            return;
        }

        drawString(color, font, text.substring(0), x, y, anchor);
    }

    static private void drawPlainText(int color, String text, int x, int y, int width, int lineSpacing, int extraLines, int anchor) throws Exception {
        // A leading backslash-1 marker is removed before layout.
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

        // Moves the block up by half its height at 9 px per line. 4 lines give y - 18, and the
        // 10-line cap gives y - 45. extraLines is removed from the count only when that leaves
        // fewer than 10 lines.
        drawWrappedText(color, s, x, y - (9 * visibleLines >> 1), width, lineSpacing, extraLines, 17);

    }


    private static String loadMidletText(int id) {
        String text = getText(id);

        // parse strings
        String s = getText(18 + rewardIndex);

        String keyword = "NAME";

        // Each pass searches again from the start of the rebuilt text, so the loop ends only once
        // the inserted name holds no "NAME".
        for (int keyPos = text.indexOf(keyword); keyPos != -1; keyPos = (text = text.substring(0, keyPos) + s + text.substring(keyPos + keyword.length())).indexOf(keyword))
            ;

        keyword = "VERSION";
        for (int keyPos = text.indexOf(keyword); keyPos != -1; keyPos = (text = text.substring(0, keyPos) + midlet.getAppProperty("MIDlet-Version") + text.substring(keyPos + keyword.length())).indexOf(keyword))
            ;

        return text.replace('|', '\n');
    }


    private static String formatNumber(int value) {
        String s = "";

        // Takes three digits per pass from the right and pads them to three places. 1234567 gives
        // "1,234,567", 1005 gives "1,005", 1000 gives "1,000" and 0 gives "0". A negative value
        // never enters the loop, so it prints with no separators.
        for (boolean digitLong = value / 1000 > 0; digitLong; digitLong = (value /= 1000) / 1000 > 0) {

            int digit = value % 1000;

            if (digit < 10) {
                s = ",00" + digit + s;

            } else if (digit < 100) {
                s = ",0" + digit + s;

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
     * Record layout: byte 0 is the version (101), 1 the showHints flag, 2 the setting value, 3 the
     * current level and 4 the saved option. Bytes 5..8, 9..12 and 13..16 hold placedScore,
     * achievementBits and bonusPoints. From 17 there is one score byte per level, followed by the
     * level points, stage scores, stage points and stored-flag blocks at their offsets.
     */
    private static void loadSaveData() {
        byte[]  data = loadRecord("DJ_LEGENDS");

        if (data == null) {
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");

            // Only a missing record sets state 2. A record with another version is also reset and
            // reloaded but leaves the state as it is.
            gameState = 2;

        } else if (data[0] == 101) {
            // record version 101
            debugFlag = true;

        } else {
            new StringBuffer().append("Invalid RMS data, expected version 101 (stored version is ")
                              .append(data[0]).append(")");
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");
        }

        // Only the value 1 turns showHints on.
        showHints = data[1] == 1;
        retryCount = data[4];
        chainScore = data[2];
        currentLevel = data[3];

        placedScore      = data[5] & 0xFF;
        placedScore    |= ((data[6]  & 0xFF) << 8);
        placedScore    |= ((data[7]  & 0xFF) << 16);
        placedScore    |= ((data[8]  & 0xFF) << 24);

        achievementBits = data[9] & 0xFF;
        achievementBits |= (data[10] & 0xFF) << 8;
        achievementBits |= (data[11] & 0xFF) << 16;
        achievementBits |= (data[12] & 0xFF) << 24;

        bonusPoints = data[13] & 0xFF;
        bonusPoints |= (data[14] & 0xFF) << 8;
        bonusPoints |= (data[15] & 0xFF) << 16;
        bonusPoints |= (data[16] & 0xFF) << 24;


        // find the pack of the current level
        for (int i = 0; i < glyphIds.length / 4; i++) {
            // Pack i covers levels 2i and 2i+1. If no pack matches, levelCursor keeps its value.
            if (currentLevel >= glyphIds[(i * 4) + 0] && currentLevel <= glyphIds[(i * 4) + 1]) {
                new StringBuffer().append("Pack Found = ").append(i);
                levelCursor = i;
                break;
            }
        }

        // level variables

        for (int i = 0; i < stageCount; i++) {
            // A level score is one signed byte, so only 0..127 come back unchanged.
            levelSeen[i] = data[i + 17];
            // Little-endian. Each byte is masked with 0xFF before shifting so its sign does not
            // spread into the higher bytes. The top byte shifted by 24 restores the sign.
            bestTimes[i]          = ((data[(USER_ROWS + (i * 4))] & 0xFF));
            bestTimes[i]      |= (((data[(USER_ROWS + (i * 4) + 1)] & 0xFF) << 8));
            bestTimes[i]      |= (((data[(USER_ROWS + (i * 4) + 2)] & 0xFF) << 16));
            bestTimes[i]      |= (((data[(USER_ROWS + (i * 4) + 3)] & 0xFF) << 24));
        }

        for (int i = 0; i < levelCount; i++) {
            bestRanks[i]  = data[USER_COLS + i];
            bestScores[i]           = ((data[(USER_SLOTS + (i * 4))] & 0xFF));
            bestScores[i]       |= (((data[(USER_SLOTS + (i * 4) + 1)] & 0xFF) << 8));
            bestScores[i]       |= (((data[(USER_SLOTS + (i * 4) + 2)] & 0xFF) << 16));
            bestScores[i]       |= (((data[(USER_SLOTS + (i * 4) + 3)] & 0xFF) << 24));
        }

        pauseFlag = data[USER_SCORE];

        // highest value of the levels up to the last unlocked pack

        for (int i = 0; i <= glyphIds[(recordCount * 4) + 1]; i++) {

            // Column 2 of each level row. menuScroll is not cleared here, so it keeps the larger
            // of its old value and the table values, then drops by one.
            if (menuScroll < stageTable[(i * 5) + 2]) {
                menuScroll = stageTable[(i * 5) + 2];
            }
        }

        menuScroll--;

        updateCompletion();
    }


    private static void saveData() {
        // Write Data
        byte[] data = new byte[USER_SLOTS + 84 + 1];

        data[0] = 101;

        data[1] = (byte) (showHints ? 1 : 0);
        data[2] = (byte) chainScore;


        // save current level: the first unplayed one of the last unlocked pack
        for (int i = glyphIds[(recordCount * 4) + 0]; i <= glyphIds[(recordCount * 4) + 1]; i++) {
            if (levelSeen[i] == 0) {
                data[3] = (byte) i;
                break;
            }
        }

        data[4] = (byte) retryCount;


        data[5]  = (byte)  (placedScore & 0xFF);
        data[6]  = (byte) ((placedScore & 0xFF00) >> 8);
        data[7]  = (byte) ((placedScore & 0xFF0000) >> 16);
        // The arithmetic shift fills the top bits with the sign, but the byte cast keeps only the
        // low eight bits, so negative values still round-trip.
        data[8]  = (byte) ((placedScore & 0xFF000000) >> 24);

        // achievements - 4
        data[9]   = (byte) (achievementBits & 0xFF);
        data[10]  = (byte) ((achievementBits & 0xFF00) >> 8);
        data[11]  = (byte) ((achievementBits & 0xFF0000) >> 16);
        data[12]  = (byte) ((achievementBits & 0xFF000000) >> 24);

        // bonus marks 4
        data[13]  = (byte) (bonusPoints & 0xFF);
        data[14]  = (byte) ((bonusPoints & 0xFF00) >> 8);
        data[15]  = (byte) ((bonusPoints & 0xFF0000) >> 16);
        data[16]  = (byte) ((bonusPoints & 0xFF000000) >> 24);

        for (int i = 0; i < stageCount; i++) {
            data[i + 17] = (byte) levelSeen[i];
            data[(USER_ROWS + (i * 4))] = (byte) (bestTimes[i] & 0xFF);
            data[(USER_ROWS + (i * 4) + 1)] = (byte) ((bestTimes[i] & 0xFF00) >> 8);
            data[(USER_ROWS + (i * 4) + 2)] = (byte) ((bestTimes[i] & 0xFF0000) >> 16);
            data[(USER_ROWS + (i * 4) + 3)] = (byte) ((bestTimes[i] & 0xFF000000) >> 24);
        }
        for (int i = 0; i < levelCount; i++) {
            data[i + USER_COLS] = (byte) bestRanks[i];
            data[(USER_SLOTS + (i * 4))] = (byte) (bestScores[i] & 0xFF);
            data[(USER_SLOTS + (i * 4) + 1)] = (byte) ((bestScores[i] & 0xFF00) >> 8);
            data[(USER_SLOTS + (i * 4) + 2)] = (byte) ((bestScores[i] & 0xFF0000) >> 16);
            data[(USER_SLOTS + (i * 4) + 3)] = (byte) ((bestScores[i] & 0xFF000000) >> 24);
        }

        data[USER_SCORE] = pauseFlag;



        saveRecord("DJ_LEGENDS", data);

        debugFlag = true;
        updateCompletion();
    }


    private static void resetSaveData() {
        // Handles resetting saved data
        for (int i = 0; i < levelSeen.length; i++) {
            bestTimes[i] = 0;
            levelSeen[i] = 0;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
            bestRanks[i] = 0;
        }
        pauseFlag    = 0;
        recordCount  = 0;
        menuScroll       = 0;
        currentLevel   = 0;
        levelCursor     = 0;
        groupIndex   = 0;
        placedScore        = 0;
        rewardIndex      = -1;
        chainScore   = 0;
        hintY = 0;
        currentIndex     = 0;
        cursorRow        = 0;
        requestRedraw();
        achievementBits = 0;
        bonusPoints = 0;

        // achievementBits is 0 here, so every level that has a button (column 3 not -1) gets
        // colour 1.
        for (int i = 0; i < stageCount; i++) {
            if (stageTable[(i * 5) + 3] != -1) {
                if ((achievementBits & (1 << stageTable[(i * 5) + 3])) != 0) {
                    buttons[stageTable[(i * 5) + 3]].setPalette(0);
                } else {
                    buttons[stageTable[(i * 5) + 3]].setPalette(1);
                }
            }
        }

        // saveData sets debugFlag to true, so it has to be cleared after this call, not before.
        saveData();
        gameOver = false;
        debugFlag = false;
    }



    private static void updateCompletion() {
        int completed = stageCount;

        for (int i = 0; i < stageCount; i++) {
            if (levelSeen[i] == 0) {
                completed--;
            }
        }

        // Integer percent of levels with a nonzero score, for example 7 of 20 gives 35.
        // stageCount must be above 0.
        bonusScore    = completed * 100 / stageCount;
    }


    private static void selectLevel(int level) {
        int levelTrack = level;

        playMidi(level, 1, 0L);
    }


    private static int ratingFromScore(int score) {
        // 85 gives 4, 29 gives 1 and 0 gives 0. Any nonzero score below 30, negative ones
        // included, gives 1.
        return score >= 90 ? 5 : (score >= 80 ? 4 : (score >= 50 ? 3 : (score >= 30 ? 2 : (score != 0 ? 1 : 0))));
    }




    private static void updateLevelSelectFrame() throws Exception {
        updateLevelMenu();
    }

    // Level select

    private static void computeMaxSelectable() {
        hintY = -1;
        // Find out which level the user is up to
        if (gameOver) {

            // All unlocked, allow to select
            hintY = 19;
            return;

        }

        // 19 is the last level of the last pack in glyphIds.
        for (int i = 19; i >= 0; i--) {
            if (levelSeen[i] > 0) {
                hintY = i;
                break;
            }
        }
        // With no scored level the result is 1. A highest scored level of 0 or 1 gives 2, and a
        // highest of 5 gives 6. The result is capped at 19 below.
        if (hintY == -1) {
            // first level
            hintY = 1;
        } else if (hintY < 2) {
            hintY = 2;
        } else {
            hintY++;
        }

        if (hintY > 19) {
            hintY = 19;
        }
    }


    private static void drawLevelSelect() throws Exception {
        int i = glyphIds[levelCursor * 4]   + idleTimer;
        int y = 35;
        int lineHeight = scoreLabel.frameHeight(2) + 10;

        int menuOffset = 0;

        while (i <= glyphIds[(levelCursor * 4) + 1]) {
            // Rows past hintY are skipped and take up no line.
            if (i <= hintY) {
                AnimSprite spr = selectSprite;
                int starN = 0;

                if (dialogMode == 2 && i == hintX) {
                    starN = ratingFromScore(dialogStyle);
                } else {
                    starN = ratingFromScore(levelSeen[i]);
                }

                // Column 0 of a level row is a song index. Column 0 of that song's four-value row
                // picks both the difficulty label here and the entry in levelPaths, so it must
                // stay in 0..6.
                String s = getText(difficultyTextIds[laneData[(stageTable[(i * 5) + 0] * 4) + 0] - 0]);

                // On selected state
                int labelColor = 0;
                if (i == currentLevel) {
                    scoreLabel.drawFrame(graphics, 2, 0, y, 0);
                    spr = hintSprite;
                    labelColor = 1;

                    // blink the chosen level
                    if (flashEnabled && animTick++ % 6 < 2) {
                        labelColor = 0;
                    }

                }

                for (int star = 0; star < starN; star++) {
                    spr.setPosition(5 + star * 8, y + 4);
                    spr.draw();
                }

                if (s.length() > 25) {

                    // long names scroll back and forth
                    placeCount += placeRepeat;

                    // The offset reverses once it passes 60 either way. Every long row drawn in a
                    // frame advances the same offset.
                    if (placeCount > 60 || placeCount < -60) {
                        placeRepeat = -placeRepeat;
                    }

                    drawString(labelColor, textFont, s, 5 + scoreValue + placeCount, y + 10, 4);

                } else {

                    drawString(labelColor, textFont, s, 5 + scoreValue, y + 10, 4);

                }


                y += lineHeight;
            }
            i++;
        }

        hintSprite.update(frameDelta);
        selectSprite.update(frameDelta);

    }

    private static void drawNavigationArrows() throws Exception {

        if (dialogMode == 5 || dialogMode == 3) {
            return;
        }

        if (stageMeta[modeIndex].length == 5) {
            return;
        }

        int frame = -1;

        // pack up
        if (levelCursor > 0) {
            arrowUpSprite.setPosition(46, 148);
            arrowUpSprite.update(frameDelta);
            arrowUpSprite.draw();
            frame = arrowUpSprite.currentStep;
        }

        // pack down
        if (gameOver == false && levelCursor < recordCount || gameOver == true && levelCursor < (glyphIds.length / 4) - 1) {
            arrowDownSprite.setPosition(64, 142);
            // Copies the up arrow's frame so both arrows animate in step.
            if (frame != -1) {
                arrowDownSprite.setStep(frame);
            } else {
                arrowDownSprite.update(frameDelta);
            }

            arrowDownSprite.draw();
        }

        // The title strip appears only once the 3000 countdown has dropped below 1500, and stays
        // until it runs out.
        if (scrollOffset > 0 && scrollOffset < 1500) {
            graphics.setColor(0);
            graphics.fillRect(0, 73, 128, 14);
            drawMainText(1, message, 64, 80, 3);
        }
    }


    private static void updateLevelMenu() throws Exception {

        setSoftkeyMode(2);

        // cursor input
        if (dialogMode != 5 && flashEnabled == false) {
            // Pack index times two plus the row is the current level, so moving down stops at
            // hintY. Passing row 1 wraps to row 0 of the next pack.
            if (isKeyPressed(2) && levelCursor * 2 + levelIndex < hintY) {
                levelIndex++;

                if (levelIndex >= 2) {
                    levelIndex = 0;
                    levelCursor++;
                }
                currentLevel = glyphIds[(levelCursor * 4) + 0] + levelIndex;

                answerChoice = 0;

                // show the level title
                scrollOffset = 3000;


            }

            if (isKeyPressed(1)) {
                if (levelIndex > 0) {
                    levelIndex--;
                } else if (levelIndex == 0 && levelCursor > 0) {
                    levelCursor--;
                    levelIndex = 1;
                }

                if (levelIndex != 0 || levelCursor != 0) {
                    answerChoice = 0;
                    // currentLevel still holds the level from before the move, so the sound id
                    // follows that level. Pressing up at the very first level plays nothing.
                    selectAnswer(258 + currentLevel);
                }
                currentLevel = glyphIds[(levelCursor * 4) + 0] + levelIndex;

                // show the level title
                scrollOffset = 3000;

            }
        }

        switch (dialogMode) {
        case 1:

            if (scrollOffset > 0) {
                scrollOffset  -= frameDelta;

                // play the music of the selected level once the title is gone
                if (scrollOffset <= 0 && maxUnlocked != laneData[(stageTable[(currentLevel * 5) + 0] * 4) + 0]) {
                    maxUnlocked = laneData[(stageTable[(currentLevel * 5) + 0] * 4) + 0];
                    if (currentMusic != 0) {
                        unloadMidi(currentMusic);
                        stopAndReleaseMidi();
                    }

                    // A null slot means the track still has to be loaded.
                    if (cachedAssets[maxUnlocked] == null) {
                        openPack(levelPaths[maxUnlocked]);
                        ensureMidiLoaded(maxUnlocked);
                        closePack();
                    }

                    playMidi(laneData[(stageTable[(currentLevel * 5) + 0] * 4) + 0], 1, 0L);
                    return;
                }
            }
            break;
        case 2:
            dialogStyle += 2;

            // advance
            dialogStyle = levelSeen[hintX] + 1;

            if (dialogStyle > levelSeen[hintX]) {
                if (isWorldComplete()) {
                    dialogMode = 3;
                    setQuestion(1);
                    return;
                }
                dialogMode = 1;
                return;
            }
            break;
        case 3:
            // Unlocked
            if (comboCount == 5) {

                dialogMode = 1;
                recordCount++;
                levelCursor = recordCount;

                currentLevel = glyphIds[(levelCursor * 4) + 0];

                new StringBuffer().append("> Pack Unlocked = ").append(recordCount);

                setMenu(4);

                selectAnswer(327 + recordCount);

                answerChoice = 0;

                saveData();
                return;
            }
            break;
        case 4:
            // Saves only once the transition has reached its target.
            if (messageTimer == pauseTimer) {
                answerChoice = 1000;

                saveData();

                dialogMode = 1;
                return;

            }
            break;
        case 5:
            setSoftkeyMode(20);
            if (messageTimer == pauseTimer) {
                updateModeSwitch();
            }
            break;
        default:
            break;
        }

    }


    private static void drawMenuLabel(int y) {
        scoreLabel.drawFrame(graphics, 1, 0, y, 0);
    }




    private static void initParticles() {
        if (unlockedLevels == null) {
            unlockedLevels = new int[40];
        }

        updateParticles();
        setParticleLife();

    }



    /**
     * Result type 4 gives a life of 4, type 2 gives 2, type 1 gives 0 so no particles show, and
     * any other type gives 8. initParticles calls this after its first update, so the value set
     * here is the budget for later reseeds.
     */
    private static void setParticleLife() {

        if (elapsedTime == 4) {
            dialogIndex = 4;
        } else if (elapsedTime == 2) {
            dialogIndex = 2;
        } else if (elapsedTime == 1) {
            dialogIndex = 0;
        } else {
            dialogIndex = 8;
        }
    }

    private static void clearParticleLife() {

        dialogIndex = 0;


    }



    // each particle packs x offset, y offset, x speed and y speed into one byte each
    private static void updateParticles() {
        // The life is lowered before the test, so a life of 4 gives three reseeds and a life of 1
        // or 0 gives none. Once it is 0, updateParticleOffsets neither moves nor draws anything.
        dialogIndex--;
        if (dialogIndex <= 0) {
            return;
        }

        for (int i = 0; i < unlockedLevels.length; i++) {
            unlockedLevels[i]  &= 0xFFFFFF00;
            unlockedLevels[i]  |= (((byte) randomInt(0, 6)) & 0xFF);

            unlockedLevels[i]  &= 0xFFFF00FF;
            unlockedLevels[i]  |= (((byte) randomInt(0, 6)) & 0xFF) << 8;

            unlockedLevels[i]  &= 0xFF00FFFF;
            unlockedLevels[i]  |= (((byte) randomInt(1, 10)) & 0xFF) << 16;

            unlockedLevels[i]  &= 0xFFFFFF;
            unlockedLevels[i]  |= (((byte) randomInt(1, 10)) & 0xFF) << 24;

        }
        dialogCount = 10;

    }


    private static void releaseParticles() {
        unlockedLevels = null;
    }



    private static void updateParticleOffsets() throws Exception {


        if (dialogIndex <= 0) {
            return;
        }

        if (unlockedLevels != null && (gameState == 6 || elapsedTime == 4 || elapsedTime == 2)) {
            // move each offset by its speed
            for (int i = 0; i < unlockedLevels.length; i++) {
                // Each offset byte grows by its speed byte and wraps within 0..255, because the
                // sum is masked before it goes back into its slot. Example: offset 250 plus speed
                // 9 gives 3.
                unlockedLevels[i] = unlockedLevels[i] & 0xFFFFFF00 | ((unlockedLevels[i] & 0xFF) + ((unlockedLevels[i] & 0xFF0000) >> 16)) & 0xFF;
                unlockedLevels[i] = unlockedLevels[i] & 0xFFFF00FF | ((((unlockedLevels[i] & 0xFF00) >> 8) + ((unlockedLevels[i] & 0xFF000000) >> 24)) & 0xFF) << 8;
            }
            drawParticles();
            return;
        }

    }

    private static void drawParticles() throws Exception {

        setColor(0xFFFFFF);

        // one quarter of the particles per screen direction
        for (int i = 0; i < unlockedLevels.length; i++) {

            // Each group of ten is mirrored into one quadrant around a point 6 px up and left of
            // the screen centre. Indices 30..39 draw right and down, 20..29 left and down, 10..19
            // right and up, and 0..9 left and up.
            if (i >= 30) {
                fillRect((screenWidth() >> 1) - 6 + (unlockedLevels[i] & 0xFF), (screenHeight() >> 1) - 6 + ((unlockedLevels[i] & 0xFF00) >> 8), 2, 2);

            } else if (i >= 20) {
                fillRect((screenWidth() >> 1) - 6 - (unlockedLevels[i] & 0xFF), (screenHeight() >> 1) - 6 + ((unlockedLevels[i] & 0xFF00) >> 8), 2, 2);
            } else if (i >= 10) {
                fillRect((screenWidth() >> 1) - 6 + (unlockedLevels[i] & 0xFF), (screenHeight() >> 1) - 6 - ((unlockedLevels[i] & 0xFF00) >> 8), 2, 2);
            } else {
                fillRect((screenWidth() >> 1) - 6 - (unlockedLevels[i] & 0xFF), (screenHeight() >> 1) - 6 - ((unlockedLevels[i] & 0xFF00) >> 8), 2, 2);
            }
        }

        dialogCount--;
        if (dialogCount <= 0) {
            updateParticles();
        }

    }

    private static void resetIntro() throws Exception {

        clickSlot = 0;

        initParticles();
        setParticleLife();
        particleFrames = 0;

    }

    private static void stopIntro() {
        hasDialog = false;
        releaseParticles();
    }

    private static void drawEnding() throws Exception {
        drawIntro();

        // Particles move only while the first intro page is up. After 3000 the second line appears
        // and the screen switches.
        if (clickSlot == 0) {
            updateParticleOffsets();

            particleFrames += frameDelta;
            if (particleFrames >= 3000) {
                clickSlot = 1;
                setSoftkeyMode(0);
            }
        }

    }


    private static void drawIntro() throws Exception {
        dialogPos = (screenHeight() >> 2) - (screenHeight() >> 4) + 20;

        drawCenteredBlock(0, loadMidletText(24), (screenWidth()) >> 1, 80, 126, 160, 0);

        if (particleFrames >= 3000) {
            drawMainText(0, loadMidletText(295), screenWidth() >> 1, 120, 3);
        }

    }


    private static void drawCredits() throws Exception {
        dialogPos = (screenHeight() >> 2) - (screenHeight() >> 4) + 20;

        drawCenteredBlock(0, loadMidletText(25),   (screenWidth()) >> 1, 80, 126, 160, 0);

        if (blinkPhase == 0) {
            drawMainText(0, getText(295), screenWidth() >> 1, screenHeight() - 18, 3);
        }
    }

    private static void releaseBackground() {
        bonusSprite = null;

    }


    private static void updateMainLoop()
        throws Exception {

        // Every skip request restarts the 2000 countdown before the music resumes.
        if (interrupted) {
            lastSound = 2000;

        }

        if (lastSound > 0) {
            lastSound -= frameDelta;
            if (lastSound <= 0) {
                resumeMusic();

            }
        }

        bonusFrame++;

        // Return before drawing, because drawMainScreen draws bonusSprite, which was just
        // released.
        if (keyStates[5] < 0) {

            releaseBackground();
            gameState = 6;
            return;
        }

        drawMainScreen();
    }



    private static void drawMainScreen() throws Exception {

        bonusSprite.drawFrame(graphics, 0, 0, 0, 0);

        // blinking prompt
        if (((bonusFrame >> 2) & 1) == 0) {
            drawMainText(0, getText(295), screenWidth() >> 1, 142, 3);
        }

        drawMainText(0, getText(50), screenWidth() >> 1, 151, 17);

    }

    // Loads the level step by step; returns the next step and advances the progress value.
    private static int runIntroStep(int step) throws Exception {
        int index;
        BitmapFont loader;
        switch (step) {
            case 0:
                textBaseX = 0;
                inLevel = true;
                resetStageData();
                stopMidi();
                stopAndReleaseMidi();
                if (altLayoutActive) {
                    // stageTable holds five ints per level and levelInfo three. Column 0 of the
                    // four-int laneData row gives the music track.
                    index = stageTable[currentLevel * 5 + 0];
                    index = laneData[index * 4 + 0];
                } else {
                    index = levelInfo[currentLevel * 3 + 0];
                    index = laneData[index * 4 + 0];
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
                GameCanvas.loadResources(errorText, 2);
                break;
            case 2:
                GameCanvas.openPack("/3");
                break;
            case 3:
                if (altLayoutActive) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = laneData[index * 4 + 2];
                    rankIndex = -1;
                    // Column 2 of the stage's laneData row maps 10, 5 and 1 to 0, 1 and 2; any
                    // other value leaves rankIndex at -1.
                    if (index == 10) {
                        rankIndex = 0;
                    } else if (index == 5) {
                        rankIndex = 1;
                    } else if (index == 1) {
                        rankIndex = 2;
                    }
                } else {
                    // The normal layout uses cursorRow (the difficulty) as the config index.
                    rankIndex = cursorRow;
                }

                tileFlags = (int[]) GameCanvas.readData(0 + rankIndex);
                break;
            case 4:
                if (backgrounds[0] == null) {
                    // The two 128×160 buffers and their Graphics are created once and kept across
                    // levels; later loads redraw into them.
                    backgrounds[0] = Image.createImage(128, 160);
                    backgrounds[1] = Image.createImage(128, 160);
                    bufferGraphics = backgrounds[0].getGraphics();
                    screenGraphics = backgrounds[1].getGraphics();
                }

                if (altLayoutActive) {
                    index = stageTable[currentLevel * 5 + 2];
                    stageId = index;
                } else {
                    stageId = menuTop;
                }

                // same stage as before: skip redrawing the backgrounds
                if (lastStageId == stageId) {
                    // Same stage as the last load: the backgrounds already hold its art. Setting
                    // 11 here makes the increment below return step 12, which skips the background
                    // draws in steps 5 to 11.
                    step = 11;
                } else {
                    lastStageId = stageId;
                }

                actorIndex = 0;
                break;
            case 5:
                loader = new BitmapFont();
                // Each stage owns two consecutive entries starting at 2, one per back buffer. For
                // example, stageId 3 reads entry 8 here and entry 9 in step 6.
                loader.load(GameCanvas.readEntry((stageId << 1) + 2), 0);
                loader.drawFrame(bufferGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 6:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry((stageId << 1) + 2 + 1), 0);
                loader.drawFrame(screenGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 7:
                new BitmapFont();
                // Steps 7 and 14 add five extra progress points on top of the usual three.
                textBaseX += 5;
                break;
            case 10:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry(6), 0);
                loader.drawFrame(bufferGraphics, 2, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 2, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(bufferGraphics, 0, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(screenGraphics, 3, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(screenGraphics, 3, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(screenGraphics, 1, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(screenGraphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.release();
                break;
            case 11:
                loader = new BitmapFont();
                loader.load(GameCanvas.readEntry(7), 0);
                loader.drawFrame(bufferGraphics, 0, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(bufferGraphics, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
                loader.drawFrame(screenGraphics, 1, 0, GameCanvas.screenHeight(), 1);
                loader.drawFrame(screenGraphics, 1, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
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
                effectSprites = new AnimSprite[3];
                // Door sprites are placed from pathX/pathY entries 1 to 3, read after initPath has
                // run.
                effectSprites[2] = new AnimSprite(sprites[1], pathY[3] - 1, pathX[3]);
                effectSprites[2].setAnimation(0, 1);
                effectSprites[1] = new AnimSprite(sprites[1], pathY[2] - 1, pathX[2]);
                effectSprites[1].setAnimation(0, 1);
                effectSprites[0] = new AnimSprite(sprites[1], pathY[1] - 1, pathX[1]);
                effectSprites[0].setAnimation(0, 1);
                new AnimSprite(sprites[1], 0, 0);
                highlightSprite = new AnimSprite(sprites[1], 0, 0);
                highlightSprite.setAnimation(7, -1);
                markerSprite = new AnimSprite(sprites[1], 0, 0);
                textBaseX += 5;
                break;
            case 15:
                loadSprite(2, false);
                sprites[2].prepare(0);
                break;
            case 16:
                loadSprite(3, false);
                effectSpriteA = new AnimSprite(sprites[3], GameCanvas.screenWidth(), GameCanvas.screenHeight());
                effectSpriteB = new AnimSprite(sprites[3], GameCanvas.screenWidth(), GameCanvas.screenHeight());

                if (altLayoutActive) {
                    index = rewardIndex;
                } else {
                    index = itemCount;
                }

                if (levelBonus[index] == 5) {
                    effectSpriteA.setAnimation(3, 1);
                    effectSpriteB.setAnimation(2, 1);
                } else if (levelBonus[index] == 6) {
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
                buildItemList();
                loadSprite(6, true);
                pointerSprite = new AnimSprite(sprites[6], GameCanvas.screenWidth(), 2);
                pointerSprite.setAnimation(-1, 1);
                menuIcon = loadSprite(7, true);
                mapSprite = new AnimSprite(menuIcon, 0, 0);
                mapSprite.setAnimation(0, -1);
                cursorSprite = new AnimSprite(menuIcon, 0, 0);
                cursorSprite.setAnimation(1, -1);
                break;
            case 21:
                GameCanvas.closePack();
                break;
            case 22:
                drawTitleLayers(backgrounds[0].getGraphics());
                drawTitleLayers(backgrounds[1].getGraphics());
                showIntro = true;
                break;
            case 23:
                if (altLayoutActive) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = laneData[index * 4 + 0];
                } else {
                    index = levelInfo[currentLevel * 3 + 0];
                    index = laneData[index * 4 + 0];
                }

                // Music is swapped only when the stage needs a different track. The old track's
                // bytes are dropped and its player released, then the new track's pack is opened
                // so ensureMidiLoaded reads entry 0 from it.
                if (currentMusic != index) {
                    unloadMidi(currentMusic);
                    stopAndReleaseMidi();
                    GameCanvas.openPack(levelPaths[index]);
                    ensureMidiLoaded(index);
                    GameCanvas.closePack();
                }
                break;
            case 24:
                GameCanvas.openPack("/11");
                loadLevelMap();
                initLanes();
                GameCanvas.closePack();
                break;
            case 25:
                initParticles();
                clearParticleLife();
                break;
            default:
                break;
        }

        step++;
        textBaseX += 3;
        // Progress is a percentage. A full run of 26 steps adds 26 × 3 = 78, plus 5 each in steps
        // 7 and 14, for only 88. The last step therefore forces 100, and the skip from step 4
        // leaves it lower still.
        if (textBaseX > 100 || step == 26) {
            textBaseX = 100;
        }

        return step;
    }

    private static void drawTitleLayers(Graphics graphics) {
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
                textBaseX = 0;
                inLevel = false;
                clearLayers();
                if (!introDone) {
                    message = GameCanvas.getText(0);
                }
                GameCanvas.releaseResources();
                break;

            case 1:
                GameCanvas.loadResources(errorText, 1);
                computeMaxSelectable();

                if (message == null) {
                    message = GameCanvas.getText(2);
                }

                pieceCount = 0;
                break;

            case 2:
                if (!introDone) {
                    GameCanvas.openPack("/12");
                    bonusSprite = loadSprite(0, true);
                    GameCanvas.closePack();
                }
                break;
            case 3:
                GameCanvas.openPack("/13");
                break;
            case 4:
                exitLayer = loadSprite(0, true);
                break;
            case 5:
                if (overlayDialog == null)
                    overlayDialog = loadSprite(1, true);

                break;
            case 6:
                if (floorLayer == null)
                    floorLayer = loadSprite(2, true);

                BitmapFont icons = floorLayer;
                arrowLeftSprite = new AnimSprite(icons, 0, 0);
                arrowLeftSprite.setAnimation(2, -1);
                arrowRightSprite = new AnimSprite(icons, 0, 0);
                arrowRightSprite.setAnimation(3, -1);
                arrowDownSprite = new AnimSprite(icons, 108, 110);
                arrowDownSprite.setAnimation(1, -1);
                arrowUpSprite = new AnimSprite(icons, 108, 55);
                arrowUpSprite.setAnimation(0, -1);

                doorLayer = loadSprite(3, true);

                hintSprite = new AnimSprite(doorLayer, 0, 0);
                hintSprite.setAnimation(0, -1);
                selectSprite = new AnimSprite(doorLayer, 0, 0);
                selectSprite.setAnimation(1, -1);

                scoreLabel = loadSprite(4, true);
                break;

            case 7:
                if (actorSprites == null) {
                    // The actor count is the length of stageMeta row 1, minus four leading ints,
                    // divided by two ints per actor. When the sprites are already loaded,
                    // actorIndex = actorCount makes steps 8 to 10 load nothing.
                    actorSprites = new BitmapFont[(stageMeta[1].length - 4) / 2];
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
                    // Only steps 8 to 10 load sprites, so at most three actors get one. Their
                    // sprite entries start at 5.
                    actorSprites[actorIndex] = loadSprite(5 + actorIndex, true);
                    actorIndex++;
                }
                break;

            case 11:
                createButtons();
                GameCanvas.closePack();
                break;

            case 12:
                resetStage();
                // -1 means no state was requested. The value is reset after use, so the next menu
                // load starts at state 0.
                if (selectedIndex == -1) {
                    setMenu(0);
                } else {
                    setMenu(selectedIndex);
                }

                selectedIndex = -1;
                break;
            case 13:
                GameCanvas.openPack(levelPaths[0]);
                // The menu always uses track 0, whose pack is levelPaths[0]. Bytes already
                // cached for track 0 are reused.
                if (currentMusic != 0) {
                    unloadMidi(currentMusic);
                    stopAndReleaseMidi();
                    ensureMidiLoaded(0);
                }
                GameCanvas.closePack();

                // The intro is shown only from slot 0 and only before introDone is set; state 5
                // sets it when loading ends.
                if (modeIndex == 0 && !introDone && modeIndex != 1) {
                    resetIntro();
                }
                break;
            case 14:
                if (GameCanvas.interrupted) {
                    lastSound = 2000;
                    // After an interruption the menu starts no music now. Setting currentMusic to 0
                    // lets pauseMusic record track 0 when a player exists, and state 6 resumes it
                    // once lastSound's 2000 has run out.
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
        textBaseX += 6;

        // Fifteen steps add 15 × 6 = 90, so the final step forces the bar to 100.
        if (textBaseX > 100 || step == 15) {
            textBaseX = 100;
        }

        return step;
    }

    private static void resetStageData() {
        exitLayer = null;
        actorSprites = null;
        releaseButtons();
    }

    private static void clearLayers() {
        effectSprites = null;
        menuIcon = null;
        mapSprite = null;
        cursorSprite = null;
        highlightSprite = null;
        markerSprite = null;
        pointerSprite = null;
        effectSpriteA = null;
        effectSpriteB = null;
        clearItemList();

        // Every sprite slot is released, highest index first, after the layers that use them are
        // nulled.
        for (int k = sprites.length - 1; k >= 0; k--) {
            clearSprite(k);
        }
    }

    private static void drawDialogText() throws Exception {
        // Dialog kind 9 gets no dialog text, and neither does kind 2 unless dialogMode is 1.
        if (stageMeta[modeIndex][2] == 2 && dialogMode != 1 || stageMeta[modeIndex][2] == 9) {
            return;
        }
        GameCanvas.setColor(7557028);
        GameCanvas.drawLine(0, 253, GameCanvas.screenWidth(), 253);
        // Text is drawn only once the dialog has reached its full height, which is 40 - 10 + 20 =
        // 50 on a 160 px screen.
        if (dialogPos == (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) {
            if (stageMeta[modeIndex][2] == 6) {
                textFont.setPalette(1);
                textFont.drawString(GameCanvas.graphics, loadMidletText(dialogTarget), 64, 140, 0);
            }

            if (stageMeta[modeIndex][2] != 2 && stageMeta[modeIndex][2] != 7) {
                // Because + binds tighter than >>, the y value is 112 + (50 >> 1) = 137 on a 160
                // px screen, the middle of a 50 px box starting at 112.
                drawCenteredBlock(0, loadMidletText(dialogTarget), GameCanvas.screenWidth() >> 2,
                        112 + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 >> 1),
                        (GameCanvas.screenWidth() >> 1) - 4,
                        (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, dialogTick);
                if (dialogTimer > 500 && blinkPhase == 0) {
                    // The "..." prompt appears only when dialogTimer passes 500 during blinkPhase 0.
                    // On a 160 px screen it sits at 112 + 50 - 6 = 156.
                    drawMainText(0, "...", (GameCanvas.screenWidth() >> 1) - 4,
                            112 + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) - 6, 24);
                    return;
                }
            } else {
                if (dialogMode == 3) {
                    return;
                }

                int textOffset;
                if (altLayoutActive) {
                    // The alternate layout picks the text the same way rankIndex is chosen:
                    // laneData column 2 equal to 10 gives offset 0, any other value 2.
                    if (laneData[stageTable[currentLevel * 5 + 0] * 4 + 2] == 10) {
                        textOffset = 0;
                    } else {
                        textOffset = 2;
                    }
                } else if (cursorRow == 0) {
                    textOffset = 0;
                } else {
                    textOffset = 2;
                }

                // textOffset selects text 270 or 272.
                drawMainText(0, GameCanvas.getText(textOffset + 270), 2, 95, 20);
                drawMainText(0, GameCanvas.getText(274), 2, 106, 20);
                if (altLayoutActive) {
                    drawMainText(0, formatNumber(bestTimes[currentLevel]), GameCanvas.screenWidth() - 8, 106, 24);
                    return;
                }
                // Each lane has two scores, one per difficulty. For example, levelIndex 1, groupIndex
                // 1 and cursorRow 1 give 2 × (1 + 2) + 1 = 7.
                drawMainText(0, formatNumber(bestScores[2 * (levelIndex + 2 * groupIndex) + cursorRow]),
                        GameCanvas.screenWidth() - 8, 106, 24);
            }
        }
    }

    private static void drawStageLabel() throws Exception {
        String subtitle = null;
        if (modeIndex == 0) {
            return;
        }
        String title;
        // Checks run in this order, so kind 4 and then the slot-specific titles take precedence
        // over the kind-based titles below.
        if (stageMeta[modeIndex][2] == 4) {
            title = new StringBuffer().append(GameCanvas.getText(325)).append(" ").append(levelCursor + 1).toString();
        } else if (stageMeta[modeIndex][2] == 0 && modeIndex == 8) {
            title = GameCanvas.getText(16);
        } else if (modeIndex == 7) {
            title = GameCanvas.getText(14);
        } else if (modeIndex == 1) {
            title = GameCanvas.getText(13);
        } else if (modeIndex == 9) {
            title = GameCanvas.getText(15);
        } else if (stageMeta[modeIndex][2] != 2 && stageMeta[modeIndex][2] != 7) {
            if (stageMeta[modeIndex][2] == 1 && !altLayoutActive) {
                title = GameCanvas.getText(7);
            } else if (stageMeta[modeIndex][2] == 9) {
                title = GameCanvas.getText(stageMeta[modeIndex][4 + levelIndex * 2 + 0]);
                // An empty subtitle, unlike null, still makes drawFontText run below.
                subtitle = "";
            } else {
                if (stageMeta[modeIndex][1] == -1) {
                    return;
                }
                title = GameCanvas.getText(stageMeta[modeIndex][1]);
            }
        } else if (stageMeta[modeIndex][2] == 2 && altLayoutActive) {
            // glyphIds holds four ids per lane; ids 2 and 3 of a lane are its title and subtitle
            // text.
            title = GameCanvas.getText(glyphIds[levelCursor * 4 + 2]);
            subtitle = GameCanvas.getText(glyphIds[levelCursor * 4 + 3]);
        } else {
            title = GameCanvas.getText(glyphIds[levelCursor * 4 + 2]);
        }

        if (stageMeta[modeIndex][2] == 12) {
            drawPlainText(1, title, 64, 3, GameCanvas.screenWidth(), GameCanvas.screenHeight() >> 4, 0, 17);
        } else {
            drawBar(0, 10);
            drawPlainText(1, title, 64, 1, 128, GameCanvas.screenHeight() >> 4, 0, 17);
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
        // Style 0 is 4 + 4 + 2 = 10 px tall and style 1 is 3 + 4 + 2 = 9 px; any other style draws
        // nothing.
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
    private static BitmapFont createSprite(int picNum, int dataNum) {
        return buildSprite(picNum, dataNum);
    }

    private static BitmapFont buildSprite(int picNum, int dataNum) {
        BitmapFont font = new BitmapFont();
        short[] tData = (short[]) GameCanvas.readData(dataNum);
        font.load(GameCanvas.readEntry(picNum), 0);
        font.setFontData(tData);
        return font;
    }

    private static void drawCounter(int frame, int x, int y) {
        sprites[1].setPalette(frame);
        y += 5;
        x--;
        // soundCount is 1-based. count is the value stored by the increment below, so frames 19 to
        // 22 cycle once per frame. The counter wraps at 10000, a multiple of 4, so the cycle stays
        // unbroken.
        int count = soundQueue[soundCount - 1] + 1;

        // the counter advances once per frame
        if (!soundPending[soundCount - 1]) {
            soundQueue[soundCount - 1] = (soundQueue[soundCount - 1] + 1) % 10000;
            soundPending[soundCount - 1] = true;
        }

        sprites[1].drawFrame(GameCanvas.graphics, count % 4 + 19, x, y, 0);
    }

    private static void drawTile(int frame, int x, int y) {
        if (softKeysAlt) {
            // Compact view always draws with palette 3, whatever frame is passed.
            frame = 3;
        }

        sprites[1].setPalette(frame);
        sprites[1].drawFrame(GameCanvas.graphics, 0, x, y, 0);
    }

    private static void ensureMidiLoaded(int track) {
        if (cachedAssets[track] == null) {
            // This reads entry 0 of whichever pack is open, so the caller must open the track's
            // pack first. The bytes stay cached until unloadMidi is called.
            cachedAssets[track] = GameCanvas.readEntry(0);
        }
    }

    private static void unloadMidi(int track) {
        // currentMusic is -1 after the player is released, so -1 here means no track and is
        // ignored.
        if (track != -1) {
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
                ;
            }
        }
    }

    /**
     * Does nothing without isConnected or before the track's bytes are cached. A different track
     * gets a new player built from the cached bytes. The same track is stopped and moved to
     * mediaTime instead, so mediaTime applies only in that case.
     */
    private static void playMidi(int track, int loopCount, long mediaTime) {
        if (!isConnected) {
            return;
        }
        if (cachedAssets[track] == null) {
            return;
        }
        try {
            ByteArrayInputStream stream = null;
            if (currentMusic != track) {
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
            VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // At volume level 0 the player is left unstarted, yet currentMusic and the loop count
            // below are still recorded.
            if (control.getLevel() != 0) {
                player.start();
            }

            currentMusic = track;
            // pendingMusic keeps the loop count so resumeMusic can rebuild the player with the same
            // looping.
            pendingMusic = loopCount;
        } catch (Exception ex) {
            ;
        }
    }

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
            ;
        }
    }

    private static void stopAllMusic() throws Exception {
        stopMidi();
    }

    static void pauseMusic() throws Exception {
        // musicLoop remembers the paused track; resumeMusic treats -1 as nothing to resume.
        if (isConnected && currentMusic >= 0 && player != null) {
            musicLoop = currentMusic;
            player.stop();
        }
    }

    private static void resumeMusic() throws Exception {
        if (musicLoop >= 0 && isConnected) {
            if (player != null) {
                player.start();
            } else if (GameCanvas.gameState == 8 && startTime > 0L) {
                playMidi(musicLoop, pendingMusic, startTime + 100L);
            } else {
                playMidi(musicLoop, pendingMusic, 0L);
            }

            // Cleared so that another resume does nothing until the next pause.
            musicLoop = -1;
        }
    }

    private static void setVolume(int value) {
        soundPriority = value;
    }

    final void updateFrame() throws Exception {
        lastFrameTime = System.currentTimeMillis();

        try {
            // hudOffset counts down by one per frame and is held at 3 while interrupted.
            if (hudOffset > 0)
                hudOffset--;

            if (GameCanvas.interrupted)
                hudOffset = 3;

            switch (GameCanvas.gameState) {
                case -1:
                    stopAllMusic();
                    break;
                case 0:
                    BitmapFont.setMode(1);
                    BitmapFont.setRange(0, 50);
                    GameCanvas.loadIndex("/0");
                    loadSplashImage();
                    sprites = new BitmapFont[16];
                    // State 0 does one-time setup only, then hands over to state 11.
                    GameCanvas.gameState = 11;
                    return;
                case 1:
                    GameCanvas.gameState = 12;
                    altLayoutActive = true;
                    allocateProgress();
                    resetFlags();
                    loadFonts();
                    errorText = "/1";
                    loadSaveData();
                    MenuOverlay.init(GameCanvas.midlet, this, 128, 160);
                    loadStep = MenuOverlay.getSelection();
                    GameCanvas.gameState = 12;
                    releaseSplash();
                    GameCanvas.loadResources(errorText, 0);
                    rewardIndex = -1;
                    break;

                case 5:
                    // menu loading
                    stateStep = runMenuStep(stateStep);
                    setSoftkeyMode(-1);
                    updateDialog();

                    if (stateStep >= 15) {
                        // The first finished menu load goes to state 10 and sets introDone; later
                        // loads go straight to state 6.
                        if (!introDone) {
                            GameCanvas.gameState = 10;
                            introDone = true;
                        } else {
                            GameCanvas.gameState = 6;
                            setSoftkeyMode(-1);
                        }
                        textBaseX = 0;
                        stateStep = 0;

                        if (timerDeadline != -1L)
                            timerDeadline = -1L;
                    }
                    break;

                case 6:
                    // An interruption with no message on screen sets a 2000 delay, counted down by
                    // frameDelta, before music resumes.
                    if (GameCanvas.interrupted && messageTimer <= 0)
                        lastSound = 2000;

                    // music resumes once the delay after an interruption has run out
                    if (lastSound > 0) {
                        lastSound -= GameCanvas.frameDelta;

                        if (lastSound <= 0) {
                            resumeMusic();
                        }
                    }

                    checkAndUpdate();
                    break;

                case 7:
                    // level loading
                    stateStep = runIntroStep(stateStep);
                    updateDialog();
                    break;

                case 8:
                    // These flags are cleared every frame, so drawCounter advances each lane's
                    // counter at most once per frame however often it draws.
                    soundPending[0] = false;
                    soundPending[1] = false;
                    soundPending[2] = false;
                    updateGame();
                    break;

                case 10:
                    updateMainLoop();
                    break;

                case 11:
                    updateSplash();
                    break;

                case 12:
                    handleSplashInput();
                    break;

                case 13:
                    handleInput2();
                    break;
                default:
                    break;
            }

            // Side icons are left off during the loading states 5 and 7.
            if (GameCanvas.gameState != 5 && GameCanvas.gameState != 7)
                drawSoftkeys();

            readCheatKeys();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (timerRunning)
            drawDebugStats();
    }

    private static void handleInput2() throws Exception {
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
            // When the overlay reports done, control returns to menu loading in state 5.
            changeState(5, 0);
        }
    }
}
