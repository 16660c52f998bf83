public final class GameScreen extends GameCanvas {
    static int selectedLevel = 0;
    static final String[] resourceFolders = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    static int selectedWorld = 0;
    // first and last level index of each world group, four entries per group
    static final int[] worldRanges = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};
    /**
     * Each level takes five entries in levelTable, so the count is the table length over five. The
     * null cast only names the type: reading a static field through a null reference does not
     * throw.
     */
    static final int levelCount = ((GameScreen) null).levelTable.length / 5;
    static final int sceneCount;
    static final int[] lookupTable;
    static final int[] offsetTable;
    static int refreshCounter;
    static int rowMarker;
    static int softkeyState;
    static int currentMenu;
    static int selection;
    static final int[] menuParams;
    // per menu: [0] parent menu, [2] menu type, from [4] pairs of (text id, target menu)
    private static final int[][] menuTable;
    static int startMode;
    static int dialogState;
    static int textBoxHeight;
    static BitmapFont[] menuImages;
    static int scrollTop;
    static int transitionTimer;
    static int rank;
    static int musicDelay;
    static int blinkState;
    static int blinkTimer;
    static int[] savedSelections;
    static int slideX;
    static int slideTop;
    static int slideBottom;
    static int freeSceneIndex;
    static int marqueeOffset;
    static int marqueeDirection;
    static boolean confirming;
    static int confirmTicks;
    static byte storyChapter;
    static final int[] chapterTextStart;
    static int storyTextId;
    static int storyLineOffset;
    static short[] storyLines;
    static int[] levelScores;
    static int[] levelProgress;
    static int[] sceneScores;
    static int[] sceneProgress;
    static int currentWorldGroup;
    static boolean sessionStarted;
    static boolean sessionPaused;
    static boolean sessionEnded;
    static boolean keepSelection;
    static int totalScore;
    static int scoreDivisor;
    static int titleX;
    static int titleY;
    static int titleWidth;
    static int titleHeight;
    static int iconX;
    static int optionIndex;
    static int dialogMode;
    static int iconY;
    static int iconFrame;
    static int sceneVariant;
    static int sceneGroup;
    static int previousSelection;
    static int chosenScene;
    static int sceneOffset;
    static int chosenOption;
    static BitmapFont menuFont;
    static int scoreTick;
    static int bonusPoints;
    static boolean pendingNotice;
    static int resultState;
    static int listOffset;
    static int listLength;
    static int itemWidth;
    static int itemHeight;
    static int columnCount;
    static int rowCount;
    static int frameCount;
    static int frameIndex;
    static int animationTimer;
    static int animationStep;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static long elapsedTime;
    static long failureTime;
    static int collectedCount;
    static int totalCount;
    static int slotIndex;
    static int slotCount;
    static int slotScroll;
    static int slotTimer;
    static final int listVisibleRows;
    static final int listRowSpacing;
    static boolean hasSavedProgress;
    static int savedPercent;
    static int totalPoints;
    static int unlockCount;
    static boolean newContentAvailable;
    static Animation scrollArrows;
    static Animation leftArrow;
    static Animation rightArrow;
    static int highlightedLevel;
    static int maxUnlocked;
    static int levelSelectState;
    static int levelSelectTimer;
    static int levelSelectBlinks;
    static int previewDelay;
    static int previewLevel;
    static int endingTimer;
    static boolean gameFinished;
    static int endingProgress;
    static int creditsOffset;
    static BitmapFont backgroundRight;
    static BitmapFont backgroundLeft;
    static int cacheSize;
    public static int displayMode;
    static int soundVolume;
    static int noticeTimer;
    static int saveSlot;
    static boolean levelMode;
    static int extraContentId;
    static int extraItemState;

    private static void setMenu(int newMenu) {
        int previousMenu = currentMenu;
        currentMenu = newMenu;
        // The outgoing selection is stored under the previous menu before any branch below
        // overwrites selection.
        savedSelections[previousMenu] = selection;
        if (currentMenu == 7 && previousMenu != 1) {
            // This is the inverse of sceneGroup = selection + 2 * sceneOffset. For example,
            // sceneGroup 5 with sceneOffset 2 gives selection 1.
            selection = sceneGroup - 2 * sceneOffset;
        } else if (currentMenu != 9) {
            selection = 0;
        }
        scrollTop = 0;
        slideX = -240;
        slideTop = -50;
        slideBottom = 50;
        GameCanvas.resetKeys();
        prepareMenu();
        if (menuTable[currentMenu][0] != -1) {
            setScreen(2);
            if (selectedWorld == -1) {
                selectedWorld = 0;
                selectedLevel = 0;
            }
            if (selectedLevel == -1) {
                selectedLevel = 0;
            }
        } else if (GameCanvas.gameState == 6) {
            setScreen(0);
        }
        switch (currentMenu) {
            case 0:
                if (!Platform.hasExtraContent()) {
                    // Items follow a four-entry header as pairs. For example, a row of length 12
                    // holds 4 items. Hiding sets the text id to -1, which list drawing and
                    // navigation skip. This changes the shared menuTable row for the rest of the
                    // run.
                    int itemCount = (menuTable[currentMenu].length - 4) / 2;
                    for (int item = 0; item < itemCount; item++) {
                        if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                            menuTable[currentMenu][4 + item * 2 + 0] = -1;
                        }
                    }
                }
                if (previousMenu == 5) {
                    optionIndex = 0;
                }
                chosenOption = -1;
                break;
            case 1:
                selection = 0;
                // A timer left idle at -1 is restarted from 0.
                if (transitionTimer == -1) {
                    transitionTimer = 0;
                }
                setCommandMode(-1);
                return;
            case 2:
                {
                    stopMenuMusic();
                    previewDelay = 1500;
                    previewLevel = -1;
                    if (currentWorldGroup == 0 && !keepSelection) {
                        selection = 0;
                    }
                    computeMaxUnlocked();
                    // For example, maxUnlocked 5 gives oddLevel 1 and world group 2. If level 4
                    // has no progress yet, the cursor goes to level 4 at selection 0; otherwise it
                    // goes to level 5 at selection 1.
                    int oddLevel = maxUnlocked % 2;
                    currentWorldGroup = maxUnlocked >> 1;
                    // The saved cursor is reused only when returning from menu 1 and a selection
                    // was stored for menu 2.
                    if (previousMenu == 1 && savedSelections[2] != -1) {
                        selection = savedSelections[currentMenu];
                    } else if (oddLevel == 1 && levelProgress[maxUnlocked - 1] == 0) {
                        selection = 0;
                        selectedLevel = maxUnlocked - 1;
                        selectedWorld = maxUnlocked / 2;
                    } else {
                        selection = oddLevel;
                        selectedLevel = maxUnlocked;
                        selectedWorld = maxUnlocked / 2;
                    }
                    levelSelectState = 1;
                    transitionTimer = 1000;
                    setScreen(2);
                    setCommandMode(0);
                    return;
                }
            case 3:
                // failureTime -1 means the run was not failed. A failed run drops its bonus, so
                // totalPoints only grows on success.
                if (failureTime != -1L) {
                    bonusPoints = 0;
                } else {
                    // Integer percent, truncated. For example, 45 of 50 gives 90 and rank 4, while
                    // 44 of 50 gives 88 and rank 3. totalCount must not be zero.
                    int percent = collectedCount * 100 / totalCount;
                    totalPoints += bonusPoints;
                    if (percent >= 90) {
                        rank = 4;
                    } else if (percent >= 80) {
                        rank = 3;
                    } else if (percent >= 50) {
                        rank = 2;
                    } else if (percent >= 30) {
                        rank = 1;
                    } else {
                        rank = 0;
                    }
                }
                setCommandMode(-1);
                return;
            case 5:
                setScreen(3);
                break;
            case 6:
                pendingNotice = false;
                return;
            case 7:
                stopMenuMusic();
                previewDelay = 1500;
                previewLevel = -1;
                initFreeScenes();
                previousSelection = selection;
                selection = savedSelections[currentMenu];
                transitionTimer = 0;
                setCommandMode(0);
                return;
            case 8:
                levelMode = false;
                selection = savedSelections[currentMenu];
                break;
            case 9:
                {
                    // Each scene group holds two variants. For example, selection 1, sceneOffset 2
                    // and sceneVariant 1 give group 5 and freeSceneIndex 11, which later becomes
                    // selectedLevel.
                    sceneGroup = selection + 2 * sceneOffset;
                    freeSceneIndex = 2 * sceneGroup + sceneVariant;
                    selection = savedSelections[currentMenu];
                    new StringBuffer().append("setGenericMenu(MENU_FREE_SCENE): s_levelIdx = ").append(selectedLevel);
                    break;
                }
            case 10:
                setCommandMode(-1);
                return;
            case 11:
                initOptionsPage();
                setScreen(3);
                break;
            case 12:
                initHelpPage();
                refreshCounter = 3;
                return;
            case 13:
                // storyChapter must be at least 1. chapterTextStart[c - 1] is the first text id of
                // chapter c.
                storyTextId = chapterTextStart[storyChapter - 1];
                setScreen(7);
                return;
            case 14:
                setCommandMode(-1);
                setScreen(20);
                return;
            case 15:
                break;
            default:
                return;
        }
        setCommandMode(-1);
    }

    private static void updateTransition() throws Exception {
        // -1 means the timer is idle. Otherwise it accumulates frame time until it reaches 1000.
        if ((currentMenu == 2 || currentMenu == 7 || currentMenu == 9) && transitionTimer > -1) {
            transitionTimer += GameCanvas.frameTime;
            if (transitionTimer >= 1000) {
                transitionTimer = -1;
                if (currentMenu == 7) {
                    sceneGroup = selection + 2 * sceneOffset;
                }
            }
        }
    }

    private static void exitGame() throws Exception {
        clearKeys();
        // Progress is saved before gameState is set to -1.
        saveProgress();
        GameCanvas.gameState = -1;
    }

    private static void launchExtraContent() throws Exception {
        setScreen(20);
        // Progress is saved and sound and resources are released before control passes to the
        // extra content.
        saveProgress();
        stopSounds();
        releaseResources();
        newContentAvailable = false;
        clearKeys();
        GameCanvas.resetState();
        Platform.openExtraContent(GameCanvas.getText(2), extraContentId);
        GameCanvas.gameState = 13;
    }

    private static void activateSelection() throws Exception {
        switch (currentMenu) {
            case 0:
                // Text id 12 opens dialog 2, but only while no dialog of mode 1 or 2 is already
                // showing.
                if (menuTable[currentMenu][4 + selection * 2 + 0] == 12) {
                    if (dialogMode != 2 && dialogMode != 1) {
                        showDialog(2);
                        return;
                    }
                    return;
                }
                // Text id 26 falls through to launchExtraContent after the switch.
                if (menuTable[currentMenu][4 + selection * 2 + 0] == 26) {
                    break;
                }
                // The blink finishes in drawList, which moves to the item's target menu after more
                // than 13 ticks.
                confirming = true;
                return;
            case 1:
                resetCanvasState();
                if (levelMode) {
                    computeMaxUnlocked();
                    currentWorldGroup = maxUnlocked / 2;
                    // A chapter plays when the reached world group equals the chapter number.
                    // Chapters go no higher than 10 here; chapter 11 is set only once the game is
                    // finished.
                    if (currentWorldGroup == storyChapter && storyChapter < 10) {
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
                // State 5 is entered once; repeated presses while in it change nothing.
                if (levelSelectState != 5) {
                    levelSelectBlinks = 0;
                    setScreen(-2);
                    levelSelectState = 5;
                    return;
                }
                return;
            case 3:
            case 6:
                if (failureTime != -1L) {
                    if (selection == 0) {
                        startLevel();
                        return;
                    }
                    setMenu(0);
                    return;
                }
                if (pendingNotice) {
                    setMenu(6);
                    return;
                }
                if (levelMode) {
                    if (gameFinished) {
                        storyChapter = 11;
                        setMenu(13);
                        return;
                    }
                    if (failureTime == -1L) {
                        highlightedLevel = selectedLevel;
                        levelSelectTimer = 0;
                        levelSelectState = 2;
                    } else {
                        levelSelectState = 1;
                    }
                    computeMaxUnlocked();
                    currentWorldGroup = maxUnlocked / 2;
                    if (currentWorldGroup == storyChapter && storyChapter < 10) {
                        storyChapter++;
                        setMenu(13);
                    } else {
                        setMenu(2);
                    }
                } else {
                    setMenu(7);
                }
                clearKeys();
                return;
            case 5:
                setMenu(menuTable[currentMenu][4 + selection * 2 + 1]);
                return;
            case 7:
                // The first press starts the confirm blink. updateMenu calls back in after the
                // blink, and that second call clears the flag and opens menu 9.
                if (confirming) {
                    confirming = false;
                    setMenu(9);
                    return;
                }
                confirming = true;
                setScreen(20);
                return;
            case 8:
                sceneVariant = selection;
                setMenu(menuTable[currentMenu][4 + selection * 2 + 1]);
                return;
            case 9:
                chosenScene = selection;
                selectedLevel = freeSceneIndex;
                startLevel();
                return;
            case 10:
                confirmSlotMenu();
                return;
            case 13:
                // scroll the story text; move to the next page once it has scrolled out
                storyLineOffset += 4;
                if (storyLineOffset >= storyLines[0]) {
                    storyLineOffset = 0;
                    storyTextId++;
                    // chapterTextStart[storyChapter] is where the next chapter begins, so a
                    // chapter's pages run up to just before it. Chapter 11 therefore needs the
                    // array to have at least 12 entries.
                    if (storyTextId >= chapterTextStart[storyChapter]) {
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
                clearKeys();
                unlockEnding();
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
        if (menuTable[currentMenu][2] == 0) {
            maxVisible = 4;
        }
        if (vertical && GameCanvas.isKeyPressed(2) || !vertical && GameCanvas.isKeyPressed(4)) {
            moved = true;
            selection++;
            // Only one hidden entry is skipped per move. For type 0 menus, updateMenu repeats the
            // move while the selection still sits on a hidden item.
            if (selection < menuTable[currentMenu].length - 4 >> 1 && menuTable[currentMenu][4 + selection * 2 + 0] == -1) {
                selection++;
            }
            // Type 0 menus stop at the last item; all other types wrap to the first.
            if (selection >= menuTable[currentMenu].length - 4 >> 1) {
                if (menuTable[currentMenu][2] == 0) {
                    selection = (menuTable[currentMenu].length - 4 >> 1) - 1;
                } else {
                    selection = 0;
                }
            }
            // visibleIndex is zero-based and counts only shown items from scrollTop, so scrolling
            // starts once the selection lies more than maxVisible shown rows below the top.
            int visibleIndex = -1;
            for (int item = scrollTop; item <= selection; item++) {
                if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            while (visibleIndex > maxVisible) {
                scrollTop++;
                if (menuTable[currentMenu][4 + scrollTop * 2 + 0] == -1) {
                    scrollTop++;
                }
                visibleIndex = -1;
                for (int item = scrollTop; item <= selection; item++) {
                    if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                        visibleIndex++;
                    }
                }
            }
        } else if (vertical && GameCanvas.isKeyPressed(1) || !vertical && GameCanvas.isKeyPressed(3)) {
            moved = true;
            selection--;
            if (menuTable[currentMenu][4 + selection * 2 + 0] == -1) {
                selection--;
            }
            if (selection < 0) {
                if (menuTable[currentMenu][2] == 0) {
                    selection = 0;
                } else {
                    selection = (menuTable[currentMenu].length - 4 >> 1) - 1;
                }
            }
            // Moving up scrolls just far enough to keep the selection at or below the top row.
            while (selection < scrollTop) {
                scrollTop--;
            }
        }
        return moved;
    }

    private static boolean cycleSelection() throws Exception {
        boolean moved = false;
        if (GameCanvas.isKeyPressed(4)) {
            moved = true;
            selection++;
            if (selection >= menuTable[currentMenu].length - 4 >> 1) {
                selection = 0;
            }
            // Resetting to 0 restarts the delay; drawImageMenu draws the text box only after the
            // timer returns to -1.
            transitionTimer = 0;
        }
        if (GameCanvas.isKeyPressed(3)) {
            moved = true;
            selection--;
            if (selection < 0) {
                selection = (menuTable[currentMenu].length - 4 >> 1) - 1;
            }
            transitionTimer = 0;
        }
        return moved;
    }

    private static void updateMenu() throws Exception {
        switch (menuTable[currentMenu][2]) {
            case 0:
                {
                    if (confirming) {
                        break;
                    }
                    moveSelection(true);
                    if (menuTable[currentMenu][4 + selection * 2 + 0] == -1) {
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
                updateLevelSelect();
                if (levelSelectState == 5) {
                    return;
                }
                break;
            case 3:
                updateResultMenu();
                break;
            case 5:
                updateSliderMenu();
                break;
            case 7:
                if (confirming) {
                    // Post-increment means activation happens on the fifteenth frame (when the
                    // counter reaches 14), and then the counter restarts.
                    if (confirmTicks++ > 13) {
                        activateSelection();
                        confirmTicks = 0;
                    }
                    return;
                }
                updateFreeScenes();
                break;
            case 9:
                {
                    moveSelection(true);
                    break;
                }
            case 10:
                updateSlotMenu();
                break;
            case 11:
                updateOptionsPage();
                break;
            case 12:
                updateHelpPage();
                break;
            case 14:
                if (endingProgress == 0) {
                    return;
                }
                break;
            default:
                break;
        }
        if ((GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) && dialogState == -1 && menuTable[currentMenu][2] != 5) {
            confirmSelection();
        }
        // Root menus (parent -1) ignore this key. Choice menus outside level mode go to menu 8
        // instead of their parent.
        if (GameCanvas.isKeyPressed(19) && menuTable[currentMenu][0] != -1) {
            if (menuTable[currentMenu][2] == 1 && !levelMode) {
                setMenu(8);
                return;
            }
            if (menuTable[currentMenu][2] == 2 || menuTable[currentMenu][2] == 7) {
                playMidi(0, -1, 0L);
            }
            setMenu(menuTable[currentMenu][0]);
        }
    }

    private static void confirmSelection() throws Exception {
        // A row of length 5 has no complete item pair, so its selection entries are not read.
        if (menuTable[currentMenu].length > 5) {
            if (menuTable[currentMenu][4 + selection * 2 + 0] == 4) {
                levelMode = true;
            }
            // chosenOption is recorded only for choice menus (type 1) in level mode; it later
            // picks the story images.
            if (menuTable[currentMenu][2] == 1 && levelMode) {
                chosenOption = selection;
            }
            activateSelection();
            return;
        }
        activateSelection();
    }

    private static void drawBackground() throws Exception {
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.graphics.setColor(2818098);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        if (GameCanvas.gameState == 10 || currentMenu == 0 && GameCanvas.gameState == 6) {
            backgroundLeft.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
            backgroundRight.drawFrame(GameCanvas.graphics, 0, 64, 0, 0);
        }
    }

    private static void drawList() throws Exception {
        int row = 0;
        int unused = 0;
        int item;
        for (item = scrollTop; item < menuTable[currentMenu].length - 4 >> 1 && row < 5; item++) {
            if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                String label;
                if (menuTable[currentMenu][4 + item * 2 + 0] == 4) {
                    if (hasSavedProgress && savedPercent != 0) {
                        label = new StringBuffer().append(GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0])).append(" ").append(savedPercent)
                                .append("%").toString();
                    } else {
                        label = GameCanvas.getText(5);
                    }
                } else if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                    if (extraItemState == 0) {
                        label = GameCanvas.getText(26);
                    } else if (extraItemState == 2) {
                        label = GameCanvas.getText(27);
                    } else if (extraItemState == 1) {
                        label = GameCanvas.getText(28);
                    } else {
                        label = GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0]);
                    }
                } else {
                    label = GameCanvas.getText(menuTable[currentMenu][4 + item * 2 + 0]);
                }
                if (menuTable[currentMenu][4 + item * 2 + 0] == 26) {
                    // this item slides back and forth
                    marqueeOffset += marqueeDirection;
                    if (marqueeOffset > 70) {
                        marqueeDirection = -1;
                    } else if (marqueeOffset < -70) {
                        marqueeDirection = 1;
                    }
                    if (newContentAvailable) {
                        // On a 128-wide screen the badge starts at x 98, the same as the clip
                        // width, so the sliding text stays clear of the badge.
                        GameCanvas.graphics.setClip(0, row * 15 + 65 - 10, 98, 20);
                    }
                    drawString(1, menuFont, label, 16 + slideX + marqueeOffset, row * 15 + 65, 20);
                    int badgeX = GameCanvas.getScreenWidth() - 30;
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    if (newContentAvailable && blinkState != 0) {
                        GameCanvas.setColor(16711680);
                        GameCanvas.fillRect(badgeX + 2, row * 15 + 65 + menuFont.height - 1, stringWidth("NEW!", menuFont) + 3, 9);
                        drawString(0, menuFont, "NEW!", badgeX + 3, row * 15 + 65, 20);
                    }
                } else if (item == selection) {
                    if (!confirming) {
                        drawString(1, menuFont, label, 16 + slideX, row * 15 + 65, 20);
                    } else {
                        // The label alternates style every three frames: remainders 3 to 5 use
                        // style 0, and 0 to 2 use style 1.
                        confirmTicks++;
                        if (confirmTicks % 6 > 2) {
                            drawString(0, menuFont, label, 16 + slideX, row * 15 + 65, 20);
                        } else {
                            drawString(1, menuFont, label, 16 + slideX, row * 15 + 65, 20);
                        }
                        if (confirmTicks > 13) {
                            confirming = false;
                            confirmTicks = 0;
                            setMenu(menuTable[currentMenu][4 + selection * 2 + 1]);
                        }
                    }
                } else {
                    drawString(0, menuFont, label, 16 + slideX, row * 15 + 65, 20);
                }
                row++;
            }
        }
        if (scrollTop > 0) {
            scrollArrows.setAnimation(0, -1);
            scrollArrows.setPosition(46, 144);
            scrollArrows.draw();
        }
        // item is where the loop stopped. If entries remain past it, the down arrow is shown.
        if (item < menuTable[currentMenu].length - 4 >> 1) {
            scrollArrows.setAnimation(1, -1);
            scrollArrows.setPosition(64, 140);
            scrollArrows.draw();
        }
    }

    private static void updateTextTimer() {
        if (transitionTimer != -1) {
            transitionTimer += GameCanvas.frameTime;
            if (transitionTimer >= 1000) {
                transitionTimer = -1;
            }
        }
    }

    private static void resetCanvasState() {
        GameCanvas.resetState();
    }

    private static void drawImageMenu() throws Exception {
        updateTextTimer();
        // scrollTop is reused here as a slide offset that shrinks by 6 per frame and stops at 0.
        scrollTop -= 6;
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        if (selection < menuImages.length) {
            menuImages[selection].drawFrame(GameCanvas.graphics, 0, 113, 115, 0);
            // For a screen height of 160 this is 40 - 10 + 20 = 50. The box itself is drawn 4
            // shorter.
            textBoxHeight = (GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20;
            if (transitionTimer == -1) {
                drawTextBox(0, describeOption(22 + selection), GameCanvas.getScreenWidth() >> 1, 138, GameCanvas.getScreenWidth() - 4, (GameCanvas.getScreenHeight() >> 2) - (GameCanvas.getScreenHeight() >> 4) + 20 - 4, 0);
            }
        }
    }

    private static void drawStoryPage() throws Exception {
        int unused = 0;
        int imageIndex;
        if (storyChapter != 1 && storyChapter != 6 && storyChapter != 8 && storyChapter != 10) {
            if (storyChapter == 5) {
                imageIndex = chosenOption;
            } else {
                // Images alternate between 0 and 1 page by page. Chapters 1, 6, 8 and 10 start on
                // chosenOption's image, the other chapters start on the opposite one, and chapter
                // 5 always shows chosenOption's image. For example, with chosenOption 0, the
                // second page of chapter 2 gives (0 + 1 + 1) % 2 = 0.
                imageIndex = (chosenOption + 1 + (storyTextId - chapterTextStart[storyChapter - 1])) % 2;
            }
        } else {
            imageIndex = (chosenOption + (storyTextId - chapterTextStart[storyChapter - 1])) % 2;
        }
        menuImages[imageIndex].drawFrame(GameCanvas.graphics, 0, 113, 92, 0);
        menuFont.setPalette(0);
        String text = GameCanvas.getText(storyTextId);
        // Text is rewrapped every frame; storyLines[0] is read by the page-advance step in
        // activateSelection.
        storyLines = menuFont.wrapText(text, 126);
        menuFont.drawWrapped(GameCanvas.graphics, text, storyLines, 64, 122, storyLineOffset, 4, 3);
    }

    private static void drawMenuBody() throws Exception {
        switch (menuTable[currentMenu][2]) {
            case 0:
                if (currentMenu == 8) {
                    sceneVariant = selection;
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
                drawResultMenu();
                return;
            case 4:
                drawPlainList();
                return;
            case 5:
                drawSliderMenu();
                return;
            case 6:
                drawInfoMenu();
                return;
            case 7:
                drawFreeScenes();
                return;
            case 9:
                drawPlainList();
                return;
            case 10:
                drawSlotMenu();
                return;
            case 11:
                drawOptionsPage();
                return;
            case 12:
                drawHelpPage();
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
        if (menuTable[currentMenu].length == 5) {
            return;
        }
        if (dialogMode != 2 && dialogMode != 1) {
            String label;
            if (menuTable[currentMenu][4 + selection * 2 + 0] == 4) {
                if (hasSavedProgress && savedPercent != 0) {
                    label = new StringBuffer().append(GameCanvas.getText(menuTable[currentMenu][4 + selection * 2 + 0])).append("\t").append(savedPercent).append("%")
                            .toString();
                } else {
                    label = GameCanvas.getText(5);
                }
            } else {
                label = GameCanvas.getText(menuTable[currentMenu][4 + selection * 2 + 0]);
            }
            int visibleIndex = -1;
            for (int item = scrollTop; item <= selection; item++) {
                if (menuTable[currentMenu][4 + item * 2 + 0] != -1) {
                    visibleIndex++;
                }
            }
            // Matches the row position used in drawList (row * 15 + 65), raised by 3.
            int cursorY = visibleIndex * 15 + 65 - 3;
            stringWidth(label, menuFont);
            drawSelectionAt(cursorY);
            return;
        }
    }

    private static void drawLabel(String text, BitmapFont font, int style, int x, int y) throws Exception {
        drawString(style, font, text, x, y, 20);
    }

    private static void drawChoiceHeader() throws Exception {
        if (menuTable[currentMenu].length == 5) {
            return;
        }
        String label = GameCanvas.getText(menuTable[currentMenu][4 + selection * 2 + 0]);
        drawTitleBar(1, 115);
        drawLabel(label, menuFont, 1, 2, 25);
        leftArrow.setPosition(15, 60);
        leftArrow.update(GameCanvas.frameTime);
        leftArrow.draw();
        rightArrow.setPosition(110, 60);
        rightArrow.update(GameCanvas.frameTime);
        rightArrow.draw();
        GameCanvas.setColor(7557028);
        GameCanvas.drawLine(0, 246, GameCanvas.getScreenWidth(), 246);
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
                drawLevelFooter();
                return;
            case 3:
                drawResultFooter();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 10:
                drawSlotFooter();
                break;
            default:
                break;
        }
    }

    private static void drawMenu() throws Exception {
        drawBackground();
        drawBackdrop();
        // Choice and level-select menus draw the overlay after the body so it sits on top; all
        // other types draw it underneath.
        if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 1) {
            drawMenuOverlay();
            drawMenuBody();
        } else {
            drawMenuBody();
            drawMenuOverlay();
        }
        drawSoftkeyBar();
    }

    private static void runMenuFrame() throws Exception {
        if (softkeyState == -1) {
            if (currentMenu != 2 && currentMenu != 7) {
                setScreen(0);
            } else {
                setScreen(2);
            }
        }
        blinkTimer += GameCanvas.frameTime;
        // Level select in state 2 blinks every 250; everything else blinks every 500, and in state
        // 5 each toggle is counted in levelSelectBlinks.
        if (menuTable[currentMenu][2] == 2 && levelSelectState == 2) {
            if (blinkTimer >= 250) {
                // The & 1 keeps blinkState toggling between 0 and 1.
                blinkState = blinkState + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkState = blinkState + 1 & 1;
            blinkTimer = 0;
            if (menuTable[currentMenu][2] == 2 && levelSelectState == 5) {
                levelSelectBlinks++;
            }
        }
        // slideX starts at -240 in setMenu and lands exactly on 0 after six steps of 40; slideTop
        // starts at -50 and lands on 0 after two steps of 25. A start that is not a multiple of
        // its step would pass 0 and keep moving.
        if (slideX != 0) {
            slideX += 40;
        }
        if (slideTop != 0) {
            slideTop += 25;
        }
        if (slideBottom != 0) {
            slideBottom += 25;
        }
        updateTransition();
        if (dialogMode != 2 && dialogMode != 1) {
            // Types 11 and 12 redraw only while refreshCounter is positive; setMenu sets it to 3
            // for menu 12.
            if (menuTable[currentMenu][2] != 11 && menuTable[currentMenu][2] != 12 || refreshCounter > 0) {
                drawMenu();
            }
        } else {
            drawBackground();
        }
        // The delay fires once and then parks at -1. Level-select menus (types 2 and 7) start no
        // track here.
        if (musicDelay > 0) {
            musicDelay -= GameCanvas.frameTime;
            if (musicDelay <= 0) {
                if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 7) {
                    if (currentMenu == 10) {
                        playMidi(0, -1, 0L);
                    } else if (levelMode) {
                        playTrack(trackTable[levelTable[selectedLevel * 5 + 0] * 4 + 0]);
                    } else {
                        // Scenes take three entries in sceneTable and tracks four in trackTable.
                        // For example, group 3 with variant 1 is scene 7, which reads
                        // sceneTable[21].
                        playTrack(trackTable[sceneTable[(2 * sceneGroup + sceneVariant) * 3 + 0] * 4 + 0]);
                    }
                }
                musicDelay = -1;
            }
        }
        if (dialogMode != 2 && dialogMode != 1) {
            updateMenu();
        } else {
            updateDialog();
            if (menuTable[currentMenu][2] == 0) {
                drawDialog(283);
                // In a list menu, dialog mode 3 ends the game instead of returning to the menu.
                if (dialogMode == 3) {
                    exitGame();
                    return;
                }
            } else if (menuTable[currentMenu][2] == 10) {
                if (dialogMode == 2) {
                    drawDialog(282);
                } else if (dialogMode == 1) {
                    drawDialog(284);
                    selection = 0;
                }
                if (dialogMode == 3) {
                    applySlotAction();
                    showDialog(1);
                    return;
                }
            } else if (menuTable[currentMenu][2] == 2) {
                drawDialog(326);
                return;
            }
        }
    }

    private static void allocateProgress() {
        levelScores = new int[levelCount];
        levelProgress = new int[levelCount];
        sceneScores = new int[sceneCount];
        sceneProgress = new int[sceneCount];
        currentWorldGroup = 0;
    }

    private static boolean isWorldComplete() {
        // With 40 entries there are 10 groups, and the last group (9) is never reported complete.
        if (currentWorldGroup >= worldRanges.length / 4 - 1) {
            return false;
        }
        int completed = 0;
        // For example, group 2 spans levels 4 to 5 and counts as complete only when both have
        // progress above 0. Entries 2 and 3 of each group are not read here.
        for (int level = worldRanges[currentWorldGroup * 4 + 0]; level <= worldRanges[currentWorldGroup * 4 + 1]; level++) {
            if (levelProgress[level] > 0) {
                completed++;
            }
        }
        if (completed == worldRanges[currentWorldGroup * 4 + 1] - worldRanges[currentWorldGroup * 4 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void resetFlags() {
        sessionStarted = false;
        sessionPaused = false;
        sessionEnded = false;
        keepSelection = false;
        totalScore = 0;
        scoreDivisor = 1;
        // Four multiplications by 10 leave scoreDivisor at 10000.
        for (int digit = 1; digit < 5; digit++) {
            scoreDivisor *= 10;
        }
    }

    private static void applyTimeBonus() {
        if (GameCanvas.gameState == 8 && resultState == 2) {
            if (levelMode) {
                // Both tables are indexed by selectedLevel, but with their own strides: five
                // entries per level and three per scene.
                elapsedTime = GameCanvas.currentTime - levelTable[selectedLevel * 5 + 1];
            } else {
                elapsedTime = GameCanvas.currentTime - sceneTable[selectedLevel * 3 + 1];
            }
            // Setting collected equal to the total makes the rank calculation for menu 3 come out
            // at 100 percent.
            collectedCount = totalCount;
            bonusPoints += 10000;
        }
    }
}
