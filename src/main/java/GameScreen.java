import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
{
    static boolean inLevel = false;
    static int currentLevel = 0;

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
    static Sprite mapSprite;
    static Sprite cursorSprite;
    static int hudOffset;
    static Image logoImage;
    static int splashTimer;
    static Sprite[] effectSprites;
    static Sprite highlightSprite;
    static Sprite markerSprite;
    static Sprite pointerSprite;
    static boolean fadeStart;
    static int timerLimit;
    static int modeIndex;
    static int levelIndex;
    static final int[] levelBonus;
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
    static Sprite effectSpriteA;
    static Sprite effectSpriteB;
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
    static Sprite[] floatingSprites;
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
    static Sprite arrowUpSprite;
    static Sprite arrowDownSprite;
    static Sprite arrowLeftSprite;
    static Sprite arrowRightSprite;
    static int hintX;
    static int hintY;
    static Sprite hintSprite;
    static Sprite selectSprite;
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
        newFont.load(GameCanvas.readResource(textCode), 0);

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
                fromIndex = c;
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
        splashTimer += GameCanvas.frameTime;
        // Frame time builds up until it passes 3500. The splash is still drawn on the frame that
        // requests screen 1.
        if (splashTimer > 3500)
        {
            GameCanvas.nextScreen = 1;
        }

        drawSplash();
    }

    private static void drawSplash() throws Exception
    {
        GameCanvas.setColor(0xffffff);
        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        GameCanvas.drawImage(logoImage, GameCanvas.getWidth() >> 1, GameCanvas.getHeight() >> 1, 3);
    }

    private static void handleSplashInput() throws Exception
    {
        // Keys 19 and 18 both move to screen 5 and record the current clock. They differ only in
        // isConnected. Without either key, the menu is redrawn every frame.
        if (GameCanvas.isKeyDown(19))
        {
            timerDeadline = GameCanvas.clockMillis;
            GameCanvas.nextScreen = 5;
            isConnected = false;
        }
        else if (GameCanvas.isKeyDown(18))
        {
            timerDeadline = GameCanvas.clockMillis;
            GameCanvas.nextScreen = 5;
            isConnected = true;
        }
        else
        {
            drawStartMenu();
        }
    }

    private static void drawStartMenu() throws Exception
    {
        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        drawTextWidth(0, GameCanvas.getText(6), GameCanvas.getWidth() >> 1, 20, 0x7e, GameCanvas.getHeight(), 0, 0x11);
        drawText(1, GameCanvas.getText(7), GameCanvas.getWidth() >> 1, 80, 3);
        // The last argument reads as MIDP Graphics anchor bits: 0x24 is BOTTOM|LEFT and 0x28 is
        // BOTTOM|RIGHT. This matches the bottom corners given as positions.
        drawText(0, GameCanvas.getText(8), 0, GameCanvas.getHeight(), 0x24);
        drawText(0, GameCanvas.getText(9), GameCanvas.getWidth() - 1, GameCanvas.getHeight(), 0x28);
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
            effectSpriteA.update(GameCanvas.frameTime);
            effectSpriteB.update(GameCanvas.frameTime);
        }
    }

    private static final void updateEffectsFrozen()
    {
        // Unlike updateEffects, this ignores fadeStart and advances each effect on its own until
        // it is done.
        if (!effectSpriteA.isDone())
        {
            effectSpriteA.update(GameCanvas.frameTime);
        }

        if (!effectSpriteB.isDone())
        {
            effectSpriteB.update(GameCanvas.frameTime);
        }
    }

    private static void drawButtonsLayer() throws Exception
    {
        if (softKeysAlt)
        {
            // Frame 1 is used when softKeysAlt is set, otherwise frame 0. Modules 0 and 1 are then
            // painted at both bottom corners.
            sprites[4].setFrame(1);
        }
        else
        {
            sprites[4].setFrame(0);
        }

        sprites[4].paint(GameCanvas.overlayImages, 0, 0, GameCanvas.getHeight(), 1);
        sprites[4].paint(GameCanvas.overlayImages, 0, GameCanvas.getWidth(), GameCanvas.getHeight(), 0);

        sprites[4].paint(GameCanvas.overlayImages, 1, 0, GameCanvas.getHeight(), 1);
        sprites[4].paint(GameCanvas.overlayImages, 1, GameCanvas.getWidth(), GameCanvas.getHeight(), 0);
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
        if (GameCanvas.nextScreen != 6)
        {
            return;
        }

        updateFrame2();
    }

    private static void changeState(int screen, int step)
    {
        // Old message and texts are dropped before the new screen is set. The screen 7 texts below
        // are then built fresh.
        resetMessage(-1);
        clearText();

        GameCanvas.nextScreen = screen;
        stateStep = step;

        if (GameCanvas.nextScreen == 7 && stateStep == 0)
        {
            // This picks one of ten texts, 285..294, as long as randomSeed is not negative. In
            // Java the remainder keeps the sign of the dividend.
            headerText = GameCanvas.getText(285 + GameCanvas.randomSeed % 10);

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
        if (GameCanvas.nextScreen == 7 && stateStep >= 25 && GameCanvas.keyHeld[5] < 0)
        {
            clearText();
            GameCanvas.nextScreen = 8;
        }
    }

    private static void drawDialog() throws Exception
    {
        GameCanvas.setColor(0x000000);
        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());

        GameCanvas.setColor(0x0000ff);
        // The bar width is textBaseX percent of the screen width. For example, 50 on a 240-pixel
        // screen fills 120 pixels.
        GameCanvas.fillRect(0, 0x78, textBaseX * GameCanvas.getWidth() / 100, 5);

        GameCanvas.setColor(0xffffff);
        GameCanvas.drawRect(0, 0x78, GameCanvas.getWidth() - 1, 5);

        if (headerText != null)
        {
            if (GameCanvas.nextScreen == 7 && stateStep >= 25)
            {
                // Addition binds tighter than &, so this is (textTick + 1) & 3. The offset cycles
                // through 0..3 and makes the text jitter by up to 3 pixels.
                textTick = textTick + 1 & 3;
                drawText(0, subtitleText, (GameCanvas.getWidth() >> 1) + textTick, 0x8c + textTick, 3);
            }
            else
            {
                drawText(0, message, GameCanvas.getWidth() >> 1, 0x8c, 3);
            }

            drawTextWidth(0, detailText, GameCanvas.getWidth() >> 1, 15, GameCanvas.getWidth() - 2, GameCanvas.getHeight(), 0, 3);
            drawTextWidth(0, headerText, GameCanvas.getWidth() >> 1, 30, GameCanvas.getWidth() - 2, GameCanvas.getHeight(), 0, 0x11);
        }
        else
        {
            // Without a header, the message uses the current textTick offset but does not advance
            // it. changeState resets the offset to 0.
            drawText(0, message, (GameCanvas.getWidth() >> 1) + textTick, (GameCanvas.getHeight() >> 1) + textTick, 3);
        }
    }

    private static void updateDialog() throws Exception
    {
        // Drawing comes first, so this frame still shows the texts before checkStageEnd can clear
        // them.
        drawDialog();
        resetMessage(-1);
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
            dialogWidth = textFont.layoutWidths(loadMidletText(dialogTarget), (GameCanvas.getWidth() >> 1) - 4)[0];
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
        dialogTimer += GameCanvas.frameTime;

        // A key press takes effect only after more than 500 units of frame time have built up
        // since the last advance. Short texts, 10 or less, skip this wait.
        if (dialogTimer > 500 || dialogWidth <= 10)
        {
            if (GameCanvas.keyHeld[5] < 0 || GameCanvas.isKeyDown(18))
            {
                // When 10 or fewer units remain, the text is finished and the selection is
                // handled. Otherwise the text advances by 10. For a width of 35, the tick goes 0,
                // 10, 20, 30, and the next press selects. dialogTimer is reset only when the text
                // advances.
                if (10 >= dialogWidth - dialogTick)
                {
                    handleSelect();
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
        if (dialogPos < (GameCanvas.getHeight() >> 2) - (GameCanvas.getHeight() >> 4) + 20)
        {
            dialogPos += ((GameCanvas.getHeight() >> 2) - (GameCanvas.getHeight() >> 4) + 20) / 5;

            if (dialogPos > (GameCanvas.getHeight() >> 2) - (GameCanvas.getHeight() >> 4) + 20)
            {
                dialogPos = (GameCanvas.getHeight() >> 2) - (GameCanvas.getHeight() >> 4) + 20;
            }
        }
        else if (GameCanvas.nextScreen == 6)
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
            loadDialogData();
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
}
