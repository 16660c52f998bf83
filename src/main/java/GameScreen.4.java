import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static boolean initFlag = false;
    static int currentLevel = 0;
    static final String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    static final int countStep = GameScreen.wideStages.length / 5;
    static final int[] itemTextIds = {216, 217, 218, 219, 220, 221, 222};
    static final int stageTotal;
    static final int[] levelOrder;
    static SpriteSheet[] sprites;
    static boolean gameOver;
    static int currentState;
    static int currentSlot;
    static int cursor;
    static final int[] scoreTable;
    private static final int[][] fontWidths;
    static final int[] rankTable;
    static int pendingStage;
    static int scrollX;
    static String message;
    static int blinkPhase;
    static int blinkTimer;
    static int textOffsetX;
    static int bonusPoints;
    static boolean flashEnabled;
    static int animTick;
    static int[] bestTimes;
    static int[] levelSeen;
    static int[] bestScores;
    static int[] bestRanks;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean speedDirty;
    static int comboCount;
    static int difficulty;
    static int currentIndex;
    static int pageCount2;
    static int groupIndex;
    static int debugMode;
    static SpriteSheet textFont;
    static int panelWidth;
    static int maxCombo;
    static boolean flagOne;
    static int[] levelData;
    static int phase;
    static int dragCount;
    static int holdTicks;
    static int holdLimit;
    static int holdStep;
    static Sprite[] listItems;
    static int listItemCount;
    static int backgroundIndex;
    static int cursorX;
    static boolean backgroundDrawn;
    static int bonusCount2;
    static int lastRowIndex;
    static int introState;
    static int bestStreak;
    static boolean saveEnabled;
    static final Image[] backgrounds;
    static int pointX;
    static int pointY;
    static int laneWidth;
    static int pointScale;
    static int[] pathDistances;
    static int pathStep;
    static final int[] pathXs;
    static final int[] pathYs;
    static int pathSegment;
    static int[] laneY;
    static int[] laneX;
    static long savedMusicTime;
    static long deadline;
    static long fadeStart;
    static int collectedCount;
    static int missCount;
    static int goodCount;
    static int greatCount;
    static int perfectCount;
    static int columnCount;
    static int score;
    static int displayedScore;
    static int comboTimer;
    static int comboDisplay;
    static int lifeValue;
    static int lifeTarget;
    static int noteSpeed;
    static int songTime;
    static int songLength;
    static int noteCursor;
    static int lastNoteIndex;
    static int nextNoteTime;
    static int hitWindow;
    static boolean isCompactView;
    static boolean vibrateOn;
    static int trackStart;
    static int trackEnd;
    static byte[][] laneMap;
    static int mapLength;
    static short[] noteTimes;
    static int keyMask;
    static int keyLatch;
    static int[] laneState;
    static int[] laneAction;
    static int[] laneTarget;
    static int[] laneOffsets;
    static int[] laneHazard;
    static boolean[] laneActive;
    static int[][] laneColors;
    static int holdStart;
    static int holdEnd;
    static int finishScore;
    static int dropTimer;
    static int streakCount;
    static int maxStreak;
    static int lastRow;
    static int highlightRow;
    static int highlightCol;
    static int highlightX;
    static int highlightY;
    static int menuTimer;
    static int actionMode;
    static int menuScroll;
    static int activeLane;
    static final int noteWindow;
    static int selectionDone;
    static Sprite upArrow;
    static Sprite downArrow;
    static Sprite highlightSprite;
    static Sprite listSprite;
    static int scrollOffset;
    static int scrollSpeed;
    static int returnToList;
    static int bonusCount;
    static int pendingDelay;
    static boolean allCleared;
    static int menuOffset;
    static int exitCode;
    static int lastLevelIndex;
    static boolean storyMode;
    static boolean useAltLayout;
    static SpriteSheet menuFont;

  /**
   * Lists two levels per page; groupIndex selects the page and cursor the row within it.
   */
  private static void drawLevelList() throws Exception {
    int x = GameCanvas.screenWidth() >> 4;
    int y = 35;
    int increment = menuFont.getLineHeight(2) + 10;

    for (int i = 0; i < 2; i++) {
      int levelIndex = i + groupIndex * 2;
      if (levelIndex > pageCount2) {
        continue;
      }

      String name = GameCanvas.getText(itemTextIds[levelIndex]);
      Sprite selectedBox = listSprite;

      if (i == cursor) {
        menuFont.paint(GameCanvas.graphics, 2, 0, y, 0);
        selectedBox = highlightSprite;
      }

      // Best ranks are stored two per level, one per difficulty.
      int rating = ratingFromScore(bestRanks[2 * levelIndex + difficulty]);
      for (int j = 0; j < rating; j++) {
        selectedBox.setPosition(x + j * 8, y + 4);
        selectedBox.draw();
      }

      int selected;
      if (i == cursor) {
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
        scrollOffset += scrollSpeed;
        if ((scrollOffset) > 60 || (scrollOffset) < -60) {
          scrollSpeed = -scrollSpeed;
        }
        drawTextAt(selected, textFont, name, x + textOffsetX + scrollOffset, y + 10, 20);
      } else {
        drawTextAt(selected, textFont, name, x + textOffsetX, y + 10, 20);
      }
      y += increment;
    }

    int frame = -1;

    if (groupIndex > 0) {
      upArrow.setPosition(46, 148);
      upArrow.update(GameCanvas.frameDelta);
      upArrow.draw();
      frame = upArrow.currentFrame;
    }
    if (groupIndex < 3 && groupIndex * 2 + cursor < pageCount2) {
      downArrow.setPosition(64, 142);
      // Keeps the down arrow on the same frame as the up arrow when both are shown.
      if (frame != -1) {
        downArrow.setFrame(frame);
      } else {
        downArrow.update(GameCanvas.frameDelta);
      }
      downArrow.draw();
    }
    // The message shows only while the delay lies strictly between 0 and 1500.
    if (pendingDelay > 0 && pendingDelay < 0x5dc) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 73, 128, 14);
      drawText(1, message, 64, 80, 3);
    }
  }

  private static void drawTitleHeader() throws Exception {
    drawBar(1, 105);
    drawBar(1, 30);

    measureText(GameCanvas.getText(fontWidths[currentSlot][4 + cursor * 2 + 0]), textFont);
    drawTextAt(0, textFont, GameCanvas.getText(fontWidths[currentSlot][4 + cursor * 2 + 0]), 64, 80, 17);

    upArrow.setPosition(60, 70);
    upArrow.update(GameCanvas.frameDelta);
    upArrow.draw();

    downArrow.setPosition(60, 90);
    downArrow.update(GameCanvas.frameDelta);
    downArrow.draw();
  }

  /**
   * Reads a resource holding a 16-bit little-endian count followed by that many variable-length
   * unsigned values.
   */
  private static int[] readCompressedInts(int resId, boolean deltaEncoded) throws Exception {
    int offset = 0;
    byte[] buffer = readBytes(resId);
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
    if (storyMode) {
      level = stageData[wideStages[currentLevel * 5 + 0] * 4 + 1];
      length = wideStages[currentLevel * 5 + 1];
    } else {
      level = stageData[stages[currentLevel * 3 + 0] * 4 + 1];
      length = stages[currentLevel * 3 + 1];
    }

    levelData = loadSequence(level, 0L, length);
    // The last triple's x plus its length gives the end of the map; the extra 5 cells leave room
    // past the final note.
    int doodadCount = levelData[levelData.length - 3] + levelData[levelData.length - 1];

    mapLength = doodadCount / 100 + 5;
    laneMap = new byte[4][mapLength];
    // Row 0 is left unallocated, so only lane indexes of 1 and up are written after the shift
    // below.
    laneMap[0] = null;
    columnCount = 0;

    boolean inDoodad = false;
    int lastDoodadX = 0;
    int lastLane = 0;
    int leftMovementX = 1, count = levelData.length / 3;
    for (int i = 0; i < count; i++) {
      int x = levelData[i * 3 + 0];
      int lane = levelData[i * 3 + 1];
      int dx = levelData[i * 3 + 2];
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
            laneMap[lane][x] = 22;
          } else {
            laneMap[lane][x] = 6;
          }
          lastDoodadX = x;
          lastLane = lane;
          inDoodad = true;
        } else {
          laneMap[lane][x] = 1;
          if (inDoodad) {
            inDoodad = false;
            laneMap[lastLane][lastDoodadX] = 38;
          }
        }
        ++columnCount;

        // Cells after the head, up to the note's length, are marked 2.
        for (int dx2 = 1; dx2 < dx; dx2++) {
          laneMap[lane][x + dx2] = 2;
        }
      } else if (lane == 6) {
        // Rounds the end of the lane-6 span up to whole cells: x 250 and length 180 give (250 +
        // 180 + 99) / 100 = 5.
        leftMovementX = (x + dx + 100 - 1) / 100;
      }
    }
    // The raw triples are only needed to build the grid.
    levelData = null;
  }

  /**
   * The first pass counts how many overlapping items it takes to span the screen width; the second
   * pass must step through the entries the same way so the positions match.
   */
  private static void buildItemList() {
    int x = 0;
    int i = 0;
    listItemCount = 0;

    int padding = 8;
    while (x < GameCanvas.screenWidth()) {
      int index = sprites[5].getEntryValue(0, i);
      // Neighbouring items overlap by the padding, 8 pixels.
      x += sprites[5].getEntrySize(index) - padding;

      // Steps through every second entry, wrapping at the entry count.
      i = (i + 2) % sprites[5].getEntryCount(0);
      ++listItemCount;
    }

    listItems = new Sprite[listItemCount];
    x = 0;
    i = 0;
    for (int j = 0; j < listItemCount; j++) {
      listItems[j] = new Sprite(sprites[5], x, 82);
      listItems[j].setRange(0, -1);
      listItems[j].setFrame(i);

      int index = sprites[5].getEntryValue(0, i);
      x += sprites[5].getEntrySize(index) - padding;
      i = (i + 2) % sprites[5].getEntryCount(0);
    }
  }

  private static void clearItemList() {
    for (int i = 0; i < listItemCount; i++) {
      listItems[i] = null;
    }
    listItemCount = 0;
    listItems = null;
  }

  private static void updateItems() {
    for (int i = 0; i < listItemCount; i++) {
      listItems[i].update(GameCanvas.frameDelta);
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

    for (int i = 0; i < listItemCount; i++) {
      listItems[i].draw();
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

    if (phase == 4) {
      backgroundDrawn = true;
    }
    if (!backgroundDrawn) {
      GameCanvas.fillBand(0, 0x10, GameCanvas.screenWidth(), 0x48);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.fillBand(0, 0x5c, GameCanvas.screenWidth(), 0x44);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.fillBand(0x34, 0x58, 0x16, 4);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.fillBand(0, 0x58, 0xf, 4);
      GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
      GameCanvas.fillBand(0x71, 0x58, 0xf, 4);
    } else {
      backgroundDrawn = false;
      highlightCol = -1;
      highlightRow = -1;
      highlightX = -1;
      highlightY = -1;
      GameCanvas.fillBand(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 0x14);
    GameCanvas.fillBand(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

    if (phase == 5) {
      return;
    }
    if (isCompactView && vibrateOn) {
      drawStatusText();
    }
    if (isCompactView) {
      drawPanelStripes();
    }
    drawTimerBar();

    if (phase != 4) {
      drawStatusStrip();
    } else {
      for (int i = 1; i < 4; i++) {
        sprites[1].selectFrame(i - 1);
        sprites[1].paint(GameCanvas.graphics, 1, laneX[i] - 1, laneY[i], 0);
      }
    }

    drawLayers();
    if (gameOver) {
      drawGauge();
    }

    int i = 0;
    drawNotes();
    drawHud();
    // Counts the finish timer down by frame time; while it lasts the border alternates black and
    // red every two frames and the rest of the frame is skipped, and when it runs out the next
    // frame does a full redraw.
    if (finishScore > 0) {
      finishScore -= GameCanvas.frameDelta;
      if (finishScore > 0) {
        if ((GameCanvas.frameIndex % 4) < 2) {
          GameCanvas.graphics.setColor(0);
        } else {
          GameCanvas.graphics.setColor(0xff0000);
        }
        GameCanvas.graphics.drawRect(0, 0, 127, 159);
        GameCanvas.graphics.drawRect(1, 1, 125, 157);
        return;
      }
      backgroundDrawn = true;
    }
  }

  private static void enterPlaying() throws Exception {
    phase = 4;
    panelWidth = lastLevelIndex;
    // fadeStart of -1 is the only case that sets up particles, matching the extra result step in
    // updatePhase.
    if (fadeStart == -1L) {
      setParticleLife();
      initParticles();
    }

    lastRowIndex = 0;
    bonusCount2 = 1;
  }

  /**
   * Result sequence: state 1 waits 3 s, 2 clears rows, 3 resets the timer, 4 waits 3 s (1.5 s when
   * fadeStart is set), 5 waits 0.75 s, 6 finishes; key 5 skips each wait.
   */
  private static void updatePhase() throws Exception {
    // The time limit is not enforced during the opening wait.
    if (bonusCount2 != 1) {
      enforceTimeLimit();
    }

    switch (bonusCount2) {
      case 1:
        drawTimerBar();
        lastRowIndex += GameCanvas.frameDelta;
        if (lastRowIndex > 3000 || GameCanvas.keyStates[5] < 0) {
          bonusCount2 = 2;
        }
        break;
      case 2:
        clearRowBuffer();
        lastRow = -1;
        bonusCount2 = 3;
        break;
      case 3:
        lastRowIndex = 0;
        bonusCount2 = 4;
        break;
      case 4:
        lastRowIndex += GameCanvas.frameDelta;
        // With lastLevelIndex at 0 this wait ends at once.
        if ((fadeStart == -1L && lastRowIndex >= 3000) || fadeStart != -1L && lastRowIndex >= 1500 || lastLevelIndex == 0 || GameCanvas.keyStates[5] < 0) {
          setVolume(0);
          // State 5 runs only when fadeStart is -1; otherwise the sequence goes straight to
          // finishing.
          if (fadeStart == -1L) {
            bonusCount2 = 5;
            lastRowIndex = 0;
            break;
          }
          bonusCount2 = 6;
          break;
        }
        break;
      case 5:
        lastRowIndex += GameCanvas.frameDelta;
        if (lastRowIndex > 750 || GameCanvas.keyStates[5] < 0) {
          bonusCount2 = 6;
          lastRow = -1;
          lastRowIndex = 0;
        }
        break;
      case 6:
        finishStage();
        break;
    }
  }

  private static void finishStage() throws Exception {
    selectionDone = 1;
    setVolume(panelWidth);

    if (fadeStart == -1L) {
      if (storyMode) {
        // The current level still has no result here, so when every other story level already has
        // one, this clear completes the set.
        if (levelSeen[currentLevel] == 0) {
          int count = 0;
          for (int i = 0; i < countStep; i++) {
            if (levelSeen[i] > 0) {
              count++;
            }
          }
          if (count == countStep - 1) {
            allCleared = true;
          }
        }

        // Completion is a whole percentage of notes collected, e.g. 45 of 60 gives 75; it relies
        // on columnCount from loadLevelMap being non-zero, and only a better result is stored.
        if (levelSeen[currentLevel] < collectedCount * 100 / columnCount) {
          levelSeen[currentLevel] = collectedCount * 100 / columnCount;
        }
        if (bestTimes[currentLevel] < maxCombo) {
          bestTimes[currentLevel] = maxCombo;
        }
      } else {
        // Free-play records are kept per level and difficulty, two entries per level.
        if (bestRanks[currentIndex * 2 + difficulty] < collectedCount * 100 / columnCount) {
          bestRanks[currentIndex * 2 + difficulty] = collectedCount * 100 / columnCount;
        }

        if (bestScores[currentIndex * 2 + difficulty] < maxCombo) {
          bestScores[currentIndex * 2 + difficulty] = maxCombo;
        }
      }

      flagOne = checkAchievements();
    }
    pendingStage = 3;
    setStage(5, 0);

    releaseParticles();
  }

  private static void findSelection() {
    bestStreak = -1;
    if (storyMode) {
      for (int i = 0; i < levelOrder.length; i++) {
        if (levelOrder[i] == currentLevel) {
          bestStreak = i;
          selectionDone = 1;
          if (saveEnabled) {
            saveData();
          }
          return;
        }
      }
    }

    if (selectionDone == 0) {
      bestStreak = 0;
      selectionDone = 1;
      if (saveEnabled) {
        saveData();
      }
    }
  }

  private static void updateIntro() throws Exception {
    switch (introState) {
      case 2:
        holdLimit = 0;
        holdStep = 1;
        holdTicks = 0;
        backgroundDrawn = true;
        introState = 3;
        drawFrame();
        return;
      case 3:
        gameOver = true;
        drawFrame();
        introState = 4;
        return;
      case 4:
        // Every 100 ms holdLimit moves by one, rising from 0 to 5 and then falling; the update
        // stops once it reaches -1.
        holdTicks += GameCanvas.frameDelta;
        if (holdLimit != -1 && holdTicks >= 100) {
          holdLimit += holdStep;
          if (holdLimit == 5) {
            holdStep = -1;
          }
          holdTicks = 0;
        }

        drawMainMenu();
        drawFrame();
        drawBorderFlash();
        break;
      default:
        break;
    }
  }

  /**
   * Resumes from the pause menu into the phase saved in dragCount by pauseGame.
   */
  private static void updateState2() throws Exception {
    backgroundDrawn = true;
    GameCanvas.resetInput();

    if (dragCount != 1) {
      // Shifts the deadline back by the saved music time so the elapsed time carries on from where
      // it stopped.
      deadline = GameCanvas.nowMillis - savedMusicTime;

      if (useAltLayout) {
        if (panelWidth > 0) {
          setVolume(panelWidth);
        }

        if (dragCount < 4) {
          if (exitCode >= 0) {
            resumeMusic();
          } else if (useAltLayout) {
            if (savedMusicTime > 0L) {
              if (storyMode) {
                // Restarts the track 100 ms past the saved position.
                loadSequence(stageData[wideStages[currentLevel * 5 + 0] * 4 + 0], 1, savedMusicTime + 100L);
              } else {
                loadSequence(stageData[stages[currentLevel * 3 + 0] * 4 + 0], 1, savedMusicTime + 100L);
              }
            } else {
              if (storyMode) {
                loadSequence(stageData[wideStages[currentLevel * 5 + 0] * 4 + 0], 1, 0L);
              } else {
                loadSequence(stageData[stages[currentLevel * 3 + 0] * 4 + 0], 1, 0L);
              }
            }
          }
          Thread.yield();
        }
      }
    } else {
      // Resuming into phase 1 drops any saved timing.
      deadline = -1L;
      savedMusicTime = -1L;
    }
    setState(6);
    phase = dragCount;
  }

  private static void updateGame() throws Exception {
    if (GameCanvas.canvasState != 8) {
      return;
    }
    if (currentState == -1) {
      setState(6);
    }
    // the canvas was hidden or interrupted: stop the track and pause
    if (GameCanvas.hidden || GameCanvas.interrupted) {
      GameCanvas.clearKeys();
      if (storyMode) {
        stopTrack(stageData[wideStages[currentLevel * 5 + 0] * 4 + 0]);
      } else {
        stopTrack(stageData[stages[currentLevel * 3 + 0] * 4 + 0]);
      }
      if (phase != 3) {
        pauseGame();
      }
    }
    blinkTimer += GameCanvas.frameDelta;
    // blinkPhase toggles between 0 and 1 every 500 ms.
    if (blinkTimer >= 500) {
      blinkPhase = blinkPhase + 1 & 1;
      blinkTimer = 0;
    }
    if (debugMode == 0) {
      switch (phase) {
        case 1:
          updateIntro();
          break;
        case 2:
          // The speed is recomputed only after a change is flagged, then clamped to three levels
          // by the two speed thresholds.
          if (speedDirty) {
            if (speedLevel() >= upperSpeedLevel()) {
              noteSpeed = GameCanvas.maxFixed / 100;
            } else if (speedLevel() >= lowerSpeedLevel()) {
              noteSpeed = GameCanvas.toFixed(upperSpeedLevel() + 1) / 100;
            } else {
              noteSpeed = GameCanvas.toFixed(lowerSpeedLevel() + 1) / 100;
            }
            speedDirty = false;
          }
          drawMainMenu();
          handleInput();
          updateNotes();
          updateItems();
          drawFrame();
          break;
        case 3:
          switch (actionMode) {
            case 1:
              drawPauseMenu();
              drawHelpPage();
              updateHelpPage();
              if (GameCanvas.isKeyPressed(19)) {
                GameCanvas.clearKeys();
                setState(0);
                actionMode = 0;
              }
              break;
            case 2:
              updateConfirm();
              drawPauseMenu();
              if (comboCount == 2) {
                drawAnswerPanel(36);
                break;
              }
              if (comboCount == 3) {
                setStage(5, 0);
                pendingStage = 0;
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setState(0);
                refreshPauseMenu();
              }
              break;
            case 3:
              updateConfirm();
              drawPauseMenu();
              if (comboCount == 2) {
                drawAnswerPanel(35);
                break;
              }
              if (comboCount == 3) {
                setStage(5, 0);
                if (storyMode) {
                  pendingStage = 2;
                  returnToList = 1;
                  return;
                }
                pendingStage = 7;
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setState(0);
                refreshPauseMenu();
              }
              break;
            case 4:
              updateConfirm();
              drawPauseMenu();
              if (comboCount == 2) {
                drawAnswerPanel(33);
                break;
              }
              if (comboCount == 3) {
                restartLevel();
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setState(0);
                refreshPauseMenu();
              }
              break;
            case 5:
              updateConfirm();
              drawPauseMenu();
              if (comboCount == 2) {
                drawAnswerPanel(34);
                break;
              }
              if (comboCount == 3) {
                GameCanvas.resetInput();
                resetLevel(false);
                setState(6);
                return;
              }
              if (comboCount == 4) {
                actionMode = 0;
                setState(0);
                refreshPauseMenu();
              }
              break;
            default:
              updatePauseMenu();
              refreshPauseMenu();
              break;
          }
          break;
        case 4:
        case 5:
          updatePhase();
          drawMainMenu();
          drawFrame();
          drawResults();
          drawResultPrompt();
          break;
        default:
          break;
      }
    } else {
      drawText(0, "" + GameCanvas.fps / 100 + " fps", GameCanvas.screenWidth(), 200, 24);
    }
    // Key 18 pauses from any phase except the pause phase itself.
    if (GameCanvas.isKeyPressed(18) && phase != 3) {
      pauseGame();
    }
  }

  private static void pauseGame() throws Exception {
    dropTimer = 0;

    // The interrupted phase is kept so updateState2 can return to it.
    dragCount = phase;
    phase = 3;

    setState(0);
    GameCanvas.resetInput();
    actionMode = 0;
    pauseMusic();
    stopAndReleaseMidi();
  }

  private static void initPath() {
    // With 13 segments over 26 steps each segment spans two steps, so pathDistances holds 0, 2, 4,
    // ... 24 and the span in setPathPoint is never zero.
    pathStep = GameCanvas.toFixed(13) / 26;
    pathDistances = new int[13];
    for (int i = 0; i < 13; i++) {
      pathDistances[i] = i * 26 / 13;
    }
    // Lane anchor points are computed once, at step 19, and kept across calls.
    if (laneY == null || laneX == null) {
      laneX = new int[5];
      laneY = new int[5];
      for (int i = 0; i < 5; i++) {
        setLanePoint(i, 19);
        laneX[i] = pointX;
        laneY[i] = pointY;
      }
    }
  }

  private static void updateLaneWidth() {
    // Lane width grows with pointY: at y 76 it is 42 + 68 = 110.
    laneWidth = 42 + pointY * 68 / 76;
  }

  private static void setEdgePoint(int lane, int step) {
    if (step >= 6) {
      pointY = 154;
    } else {
      // Joins the fixed bottom line at step 5: 76 + (-6 * 78) / -6 = 154; step 0 gives 76 + 143 =
      // 219.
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
    setPathPoint(step);
    updateLaneWidth();
    lane -= 2;
    // After the shift the middle lane sits at offset 0, the horizontal centre of the screen.
    pointX = lane * (laneWidth / 5) + (GameCanvas.screenWidth() >> 1);
  }

  // interpolates the point for the given step between the path's key points
  private static void setPathPoint(int step) {
    int segment;
    if ((segment = GameCanvas.fromFixed(step * pathStep)) >= 12) {
      pointX = pathXs[12];
      pointY = pathYs[12];
      pointScale = 2;
      return;
    }
    pathSegment = segment + 1;
    int span = pathDistances[pathSegment] - pathDistances[segment];
    int offset = step - pathDistances[segment];
    int dx = pathXs[pathSegment] - pathXs[segment];
    int dy = pathYs[pathSegment] - pathYs[segment];
    pointX = pathXs[segment] + offset * dx / span;
    pointY = pathYs[segment] + offset * dy / span;
    int scale;
    // The scale is segment / 3, capped at 2.
    pointScale = (scale = segment * 3 / 9) > 2 ? 2 : scale;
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
    // laneColors keeps row 0 unallocated, like laneMap; the level is reset before the path and
    // lane points are computed.
    noteTimes = new short[26];
    laneState = new int[5];
    laneAction = new int[5];
    laneTarget = new int[5];
    laneHazard = new int[5];
    laneActive = new boolean[5];
    laneColors = new int[4][5];
    laneColors[0] = null;
    laneOffsets = new int[4];
    resetLevel(true);
    initPath();
    activeLane = -1;
  }
}
