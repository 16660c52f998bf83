// Part of the GameScreen class: the game's state fields and the per-frame logic for the lanes,
// the combo counter and the score display. These members are used here but declared in other
// parts of the class:
//   static final int[] levelParams;
//   static final int[] altLevelTable;
//   static final int[] levelTable;
//   private static void advanceStage();
//   private static void updateCompact();
//   private static void selectLevel(int value);
//   private static void findSelection();
//   private static void enterPlaying() throws Exception;
//   private static void setPathPosition(int lane, int position);
//   private static void advanceRound();
//   private static void clearRowBuffer();
//   private static void loadMeterValues();
//   private static void adjustSatisfaction(boolean add);
//   private static void resetReels();
//   private static boolean isColumnFree(int column);
//   private static void setReelDirection(int column, int direction);
//   private static void drawTextAt(int i, BitmapFont font, String text, int x, int y, int align);
//   private static void drawCounter(int i, int x, int y);
//   private static void drawTile(int i, int x, int y);
//   private static void stopMidi();
public final class GameScreen extends GameCanvas {
    static int currentLevel = 0;
    static final String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    static int selectionIndex = 0;
    /**
     * altLevelTable holds 5 ints per level.
     */
    static final int altLevelCount = altLevelTable.length / 5;
    static final int[] laneKeyTable;
    static final int[] laneLeftIds;
    static final int[] colOffsets;
    static final int[] indexTable;
    static BitmapFont[] sprites;
    static AnimatedSprite scoreLabelA;
    static AnimatedSprite floorLayer;
    static int pendingState;
    static AnimatedSprite[] doorLayers;
    static AnimatedSprite bonusSprite;
    static boolean gameOver;
    static final int[] levelBonus;
    static int viewOffset;
    static int viewExtent;
    static int[] layoutValues;
    static boolean comboLocked;
    static int laneIndexA;
    static int laneIndexB;
    static BitmapFont textFont;
    static AnimatedSprite effectSpriteA;
    static AnimatedSprite effectSpriteB;
    static int bestScoreSeen;
    static boolean crashHandled;
    static boolean flagOne;
    static int phase;
    static int introState;
    static boolean flashSelection;
    static int lastTapX;
    static int lastTapY;
    static int holdLimit;
    static int[] iconX;
    static int[] iconY;
    static long savedMusicTime;
    static long deadline;
    static long fadeStart;
    static boolean bonusActive;
    static boolean hintShown;
    static int collectedCount;
    static int bonusCount;
    static int coinCount;
    static int backCount;
    static int scoreTotal;
    static int extraCount;
    static int adjustCount;
    static int maxCombo;
    static int combo;
    static int comboMultiplier;
    static int speedLevel;
    static int energyLevel;
    static int streakCount;
    static int bestStreak;
    static int streakBonus;
    static int bonusTimer2;
    static int progressRate;
    static boolean isCompactView;
    static boolean vibrateOn;
    static int frameCountA;
    static int frameCountB;
    static byte[][] laneMap;
    static int countStep;
    static int bonusSpriteLevel;
    static int flashLevel;
    static int bonusHits;
    static int[] configValues;
    static int alertLevel;
    static int frameCounter2;
    static int[] laneOffsets;
    static int[] laneAction;
    static int[] laneState;
    static int[] laneHazard;
    static int[] laneTarget;
    static boolean[] laneActive;
    static int[][] laneColors;
    static int[] laneHead;
    static int hitCount;
    static int cursorX2;
    static int columnIndex;
    static int idleFrames;
    static int finishScore;
    static int displayState;
    static int auxA;
    static int dropTimer;
    static int auxB;
    static int messageId;
    static int meterDisplay;
    static int spawnFlag;
    static int flagTwo;
    static int lastDrawIndex;
    static int pulseLane;
    static int pendingCount;
    static boolean useAltLayout;

    /**
     * Restores per-level state. deadline -1 makes checkDeadline start a new 2500 ms lead-in, and
     * laneColors -1 means no column has been hit.
     */
    private static void resetLevel(boolean keepSelection) throws Exception {
        crashHandled = false;
        deadline = -1L;
        messageId = -1;
        fadeStart = -1L;
        for (int idx = 0; idx < 5; idx++) {
            laneOffsets[idx] = 0;
            laneAction[idx] = 0;
            laneState[idx] = 0;
            laneTarget[idx] = -1;
            laneActive[idx] = false;
        }

        laneHead = new int[4];
        // Only lanes 1..3 are played; index 0 of the lane arrays is left alone here.
        for (int lane = 1; lane < 4; lane++) {
            for (int slot = 0; slot < 5; slot++) {
                laneColors[lane][slot] = -1;
            }
        }

        columnIndex = 0;
        alertLevel = 0;
        GameCanvas.resetInput();
        flagOne = false;
        bonusActive = false;
        hintShown = false;
        crashHandled = false;
        gameOver = false;
        collectedCount = 0;
        bonusCount = 0;
        coinCount = 0;
        backCount = 0;
        scoreTotal = 0;
        maxCombo = 0;
        combo = 0;
        comboMultiplier = 1;
        energyLevel = 1;
        bestScoreSeen = 0;
        isCompactView = false;
        vibrateOn = false;
        frameCountA = 0;
        flagTwo = 0;
        bonusTimer2 = 0;
        // Integer division: a decoded 250 gives a progressRate of 2.
        progressRate = GameCanvas.decodeValue(configValues[13]) / 100;
        bonusHits = 0;
        auxA = 0;
        dropTimer = 0;
        auxB = 0;
        phase = 1;
        // Set before findSelection, which runs next.
        flashSelection = keepSelection;
        findSelection();
        introState = 2;
        savedMusicTime = -1L;
        deadline = -1L;
        messageId = -1;
        meterDisplay = 0;
        spawnFlag = 0;
        loadMeterValues();
        clearRowBuffer();
        resetReels();
        adjustCount = 0;
        speedLevel = 1;
        finishScore = 0;
        hitCount = 0;
        cursorX2 = 0;
        int activeIndex;
        if (useAltLayout) {
            activeIndex = laneIndexB;
        } else {
            activeIndex = laneIndexA;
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
        hitCount = 0;
        cursorX2 = 0;
        if (useAltLayout) {
            // Score per hit is 30 * speedLevel * energyLevel divided by the level's divisor,
            // levelParams[entry * 4 + 2]. Multiplying before dividing limits integer truncation,
            // e.g. 30 * 1 * 1 / 3 = 10. The divisor must be nonzero or this throws
            // ArithmeticException. levelTable has 3 ints per level and altLevelTable has 5.
            bestScoreSeen += 30 * speedLevel * energyLevel / levelParams[(altLevelTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            bestScoreSeen += 30 * speedLevel * energyLevel / levelParams[levelTable[currentLevel * 3 + 0] * 4 + 2];
        }

        coinCount++;
        countHit(lane);
    }

    private static void addLaneB(int lane) throws Exception {
        hitCount = 0;
        cursorX2 = 0;
        if (useAltLayout) {
            bestScoreSeen += 30 * speedLevel * energyLevel / levelParams[(altLevelTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            bestScoreSeen += 30 * speedLevel * energyLevel / levelParams[levelTable[currentLevel * 3 + 0] * 4 + 2];
        }

        backCount++;
        countHit(lane);
    }

    private static void addLaneC(int lane) throws Exception {
        hitCount = 0;
        cursorX2 = 0;
        if (useAltLayout) {
            bestScoreSeen += 50 * speedLevel * energyLevel / levelParams[(altLevelTable[currentLevel * 5 + 0] * 4 + 2)];
        } else {
            bestScoreSeen += 50 * speedLevel * energyLevel / levelParams[levelTable[currentLevel * 3 + 0] * 4 + 2];
        }

        bonusCount++;
        countHit(lane);
    }

    private static void countHit(int lane) {
        collectedCount++;
        updateCombo(true, lane);
        if (maxCombo < combo) {
            maxCombo = combo;
        }
    }

    private static void checkDeadline() throws Exception {
        // -1 means not started. The first call schedules column 0 2500 ms from now.
        if (deadline == -1L) {
            deadline = GameCanvas.gameTime + 2500;
        }
        savedMusicTime = GameCanvas.gameTime - deadline;
        int limit;
        if (useAltLayout) {
            limit = altLevelTable[currentLevel * 5 + 1];
        } else {
            limit = levelTable[currentLevel * 3 + 1];
        }

        // Ends the level once elapsed time passes the level's limit, read from its table at index
        // 1. Phase 4 is excluded.
        if (savedMusicTime > limit && phase != 4) {
            lastDrawIndex = 30;
            stopMidi();
            enterPlaying();
            return;
        }

    }

    private static void updateCombo(boolean add, int lane) {
        // While comboLocked, misses leave the combo intact, but hits still count.
        if (comboLocked && !add) {
            return;
        }

        adjustSatisfaction(add);
        if (add) {
            if (bonusActive) {
                bonusHits++;
            }

            combo++;
            // Even-combo check: the subtraction leaves combo mod 2. Every second hit in a row adds
            // comboMultiplier * 50 << 1. Multiplication binds tighter than the shift, so this is
            // (comboMultiplier * 50) * 2, e.g. 100 points when the multiplier is 1.
            if (combo - combo / 2 * 2 == 0) {
                bestScoreSeen += comboMultiplier * 50 << 1;
            }

            // Milestones at 10, 25, 50 and 100 show a message, picking between two ids by frame
            // parity, and set dropTimer to 1800.
            if (combo == 10) {
                messageId = 22 + GameCanvas.frameCount % 2;
                dropTimer = 1800;
            } else {
                if (combo == 25) {
                    messageId = 24 + GameCanvas.frameCount % 2;
                    dropTimer = 1800;
                    return;
                }

                if (combo == 50) {
                    messageId = 26;
                    dropTimer = 1800;
                    return;
                }

                if (combo == 100) {
                    messageId = 27 + GameCanvas.frameCount % 2;
                    dropTimer = 1800;
                    return;
                }
            }
        } else {
            combo = 0;
        }
    }

    private static void updateLanes() throws Exception {
        int ahead = 0;
        // Needs columnIndex >= 2 because columnIndex - 1 is read and the loop below also reaches
        // back to columnIndex - 2. Needs < countStep - 1 so columnIndex + 1 stays inside laneMap.
        if (columnIndex > 1 && columnIndex < countStep - 1) {
            for (int lane = 1; lane < 4; lane++) {
                if (laneMap[lane][columnIndex] == 1 || laneMap[lane][columnIndex - 1] == 1 || (laneMap[lane][columnIndex - 1] & 15) == 6) {
                    ahead = 1;
                }
            }
        }

        // While a note is passing, advance one column per frame; otherwise follow the clock.
        if (ahead != 0) {
            columnIndex++;
        } else {
            // With 100 ms per column, 2350 ms after deadline gives column 23. deadline starts 2500
            // ms ahead of the first check, so this is negative during the lead-in.
            columnIndex = (int) ((GameCanvas.gameTime - deadline) / 100L);
        }

        idleFrames = columnIndex;
        // The bounds keep columnIndex - 1 and columnIndex + 1 inside laneMap. Offsets of -2, +2,
        // +3 and +4 are each range-checked where they are read.
        if (columnIndex > 0 && columnIndex < countStep - 1 && phase != 1) {
            // Each lane listens to three key tables, and any of them counts. The chain sets
            // laneOffsets to 1 for pressed this frame, -1 for released, 2 for held and 0 for idle.
            // Press beats release, and release beats held.
            for (int lane = 1; lane < 4; lane++) {
                if (GameCanvas.isKeyPressed(laneLeftIds[lane]) || GameCanvas.isKeyPressed(colOffsets[lane]) || GameCanvas.isKeyPressed(indexTable[lane])) {
                    laneOffsets[lane] = 1;
                } else if (GameCanvas.isKeyReleased(laneLeftIds[lane]) || GameCanvas.isKeyReleased(colOffsets[lane]) || GameCanvas.isKeyReleased(indexTable[lane])) {
                    laneOffsets[lane] = -1;
                } else if (GameCanvas.isKeyDown(laneLeftIds[lane]) || GameCanvas.isKeyDown(colOffsets[lane]) || GameCanvas.isKeyDown(indexTable[lane])) {
                    laneOffsets[lane] = 2;
                } else {
                    laneOffsets[lane] = 0;
                }

                byte bonusHit = 0;
                int target = 0;
                int lastHit;

                // Nearest-note search, first match wins. Plain notes (cell == 1) are checked
                // before bonus notes (low nibble 6), and in this order: on time at columnIndex or
                // +1 (action 2), late at -1 or -2 (action 3), early at +2 or +3 (action 1).
                // lastHit is the lane's newest hit column, so the same note cannot score twice.
                if ((lastHit = laneColors[lane][laneHead[lane]]) != columnIndex && laneMap[lane][columnIndex] == 1) {
                    laneAction[lane] = 2;
                    target = columnIndex;
                } else if (lastHit != columnIndex + 1 && laneMap[lane][columnIndex + 1] == 1) {
                    laneAction[lane] = 2;
                    target = columnIndex + 1;
                } else if (lastHit != columnIndex - 1 && laneMap[lane][columnIndex - 1] == 1) {
                    laneAction[lane] = 3;
                    target = columnIndex - 1;
                } else if (lastHit != columnIndex - 2 && columnIndex - 2 >= 0 && laneMap[lane][columnIndex - 2] == 1) {
                    laneAction[lane] = 3;
                    target = columnIndex - 2;
                } else if (lastHit != columnIndex + 2 && columnIndex + 2 < countStep && laneMap[lane][columnIndex + 2] == 1) {
                    laneAction[lane] = 1;
                    target = columnIndex + 2;
                    if (laneColors[lane][laneHead[lane]] != target) {
                        setReelDirection(lane, 5);
                    }
                } else if (columnIndex + 3 < countStep && laneMap[lane][columnIndex + 3] == 1) {
                    setReelDirection(lane, 5);
                    laneAction[lane] = 1;
                    target = columnIndex + 3;
                } else if (lastHit != columnIndex && (laneMap[lane][columnIndex] & 15) == 6) {
                    laneAction[lane] = 2;
                    // Bonus cells keep their level in the high bits; the low nibble 6 only marks
                    // the cell as a bonus.
                    bonusSpriteLevel = laneMap[lane][columnIndex] >> 4;
                    bonusHit = 1;
                    target = columnIndex;
                } else if (lastHit != columnIndex + 1 && (laneMap[lane][columnIndex + 1] & 15) == 6) {
                    laneAction[lane] = 2;
                    bonusSpriteLevel = laneMap[lane][columnIndex + 1] >> 4;
                    bonusHit = 1;
                    target = columnIndex + 1;
                } else if (lastHit != columnIndex - 1 && (laneMap[lane][columnIndex - 1] & 15) == 6) {
                    laneAction[lane] = 3;
                    bonusSpriteLevel = laneMap[lane][columnIndex - 1] >> 4;
                    bonusHit = 1;
                    target = columnIndex - 1;
                } else if (lastHit != columnIndex - 2 && columnIndex - 2 >= 0 && (laneMap[lane][columnIndex - 2] & 15) == 6) {
                    laneAction[lane] = 3;
                    bonusSpriteLevel = laneMap[lane][columnIndex - 2] >> 4;
                    bonusHit = 1;
                    target = columnIndex - 2;
                } else if (lastHit != columnIndex + 2 && columnIndex + 2 < countStep && (laneMap[lane][columnIndex + 2] & 15) == 6) {
                    laneAction[lane] = 1;
                    bonusSpriteLevel = laneMap[lane][columnIndex + 2] >> 4;
                    bonusHit = 1;
                    target = columnIndex + 2;
                    if (laneColors[lane][laneHead[lane]] != target) {
                        setReelDirection(lane, 5);
                    }
                } else if (columnIndex + 3 < countStep && (laneMap[lane][columnIndex + 3] & 15) == 6) {
                    laneAction[lane] = 1;
                    setReelDirection(lane, 5);
                    bonusSpriteLevel = laneMap[lane][columnIndex + 3] >> 4;
                    bonusHit = 1;
                    target = columnIndex + 3;
                } else if (laneMap[lane][columnIndex - 1] != 2 && laneMap[lane][columnIndex] != 2 && laneMap[lane][columnIndex + 1] != 2
                        && (columnIndex + 2 >= countStep || laneMap[lane][columnIndex + 2] != 2) && (columnIndex + 3 >= countStep || laneMap[lane][columnIndex + 3] != 2)) {
                    laneAction[lane] = 0;
                    laneHazard[lane] = 0;
                    if (doorLayers[lane - 1].animation == 1) {
                        setReelDirection(lane, 6);
                    }
                } else {
                    laneAction[lane] = -1;
                }


                boolean needAction = false;

                // True when a note or bonus lies 2 to 4 columns ahead. A stray press then skips
                // the reel direction 3 change.
                if (columnIndex + 2 < countStep && (laneMap[lane][columnIndex + 2] == 1 || (laneMap[lane][columnIndex + 2] & 15) == 6)
                        || columnIndex + 3 < countStep && (laneMap[lane][columnIndex + 3] == 1 || (laneMap[lane][columnIndex + 3] & 15) == 6)
                        || columnIndex + 4 < countStep && (laneMap[lane][columnIndex + 4] == 1 || (laneMap[lane][columnIndex + 4] & 15) == 6)) {
                    needAction = true;
                }

                switch (laneOffsets[lane]) {
                    case -1:
                        // Releasing exactly at the end of a held trail (previous cell 2, current
                        // not) gives a 20-based bonus. Releasing inside the trail marks laneHazard
                        // 6, which changes the trail's palette.
                        if (laneState[lane] == 1 && laneMap[lane][columnIndex - 1] == 2 && laneMap[lane][columnIndex] != 2) {
                            if (useAltLayout) {
                                bestScoreSeen += 20 * speedLevel * energyLevel / levelParams[altLevelTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                bestScoreSeen += 20 * speedLevel * energyLevel / levelParams[levelTable[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else if (laneMap[lane][columnIndex] == 2) {
                            laneHazard[lane] = 6;
                        }

                        laneState[lane] = 2;
                        if (doorLayers[lane - 1].animation == 1) {
                            setReelDirection(lane, 6);
                        }
                    // case -1 has no break, so a release also runs these checks in the same frame.
                    case 0:
                        // A late note two columns back that was last hit more than two columns ago
                        // has passed unhit. It counts as a miss and breaks the combo.
                        if (laneAction[lane] == 3 && target == columnIndex - 2 && columnIndex - laneColors[lane][laneHead[lane]] > 2) {
                            ++hitCount;
                            resetCombo();
                            ++scoreTotal;
                            laneState[lane] = 2;
                        } else if (laneAction[lane] != -1 && laneMap[lane][columnIndex + 1] != 2) {
                            laneState[lane] = 0;
                        }
                        break;
                    case 1:
                        switch (laneAction[lane]) {
                            // Pressing inside a hold trail without a hit only breaks the combo.
                            case -1:
                                resetCombo();
                                laneState[lane] = 2;
                                break;
                            case 0:
                                // A press with nothing near counts in cursorX2 (shown by
                                // drawScoreHud) and breaks the combo.
                                ++cursorX2;
                                resetCombo();
                                if (!needAction) {
                                    setReelDirection(lane, 3);
                                }

                                laneState[lane] = 2;
                                break;
                            case 1:
                                if (laneColors[lane][laneHead[lane]] != target) {
                                    // The head is pre-incremented and then wrapped, so it cycles
                                    // 0..4 over the five-slot ring of recent hit columns. The new
                                    // column is written at the new head, and the oldest entry is
                                    // overwritten.
                                    laneHead[lane] = ++laneHead[lane] % 5;
                                    laneColors[lane][laneHead[lane]] = target;
                                    laneState[lane] = 1;
                                    addLaneB(lane);
                                    if (bonusHit != 0 && !isCompactView) {
                                        bonusTimer2++;
                                        // Level-2 bonuses trigger advanceRound on every hit. Other
                                        // bonuses trigger it on every second one, counted by
                                        // bonusTimer2.
                                        if (bonusSpriteLevel == 2 || bonusTimer2 % 2 == 0) {
                                            advanceRound();
                                            bonusSprite.setAnimation(8, 1);
                                            flashLevel = lane;
                                        }
                                    }

                                    if (isColumnFree(lane)) {
                                        setReelDirection(lane, 0);
                                    } else {
                                        setReelDirection(lane, 1);
                                    }

                                    laneTarget[lane] = 0;
                                }
                                break;

                            case 2:
                                if (laneColors[lane][laneHead[lane]] != target) {
                                    laneHead[lane] = ++laneHead[lane] % 5;
                                    laneState[lane] = 1;
                                    laneColors[lane][laneHead[lane]] = target;
                                    addLaneC(lane);
                                    if (bonusHit != 0 && !isCompactView) {
                                        bonusTimer2++;
                                        if (bonusSpriteLevel == 2 || bonusTimer2 % 2 == 0) {
                                            advanceRound();
                                            bonusSprite.setAnimation(8, 1);
                                            flashLevel = lane;
                                        }
                                    }

                                    if (isColumnFree(lane)) {
                                        setReelDirection(lane, 4);
                                    } else {
                                        setReelDirection(lane, 1);
                                    }

                                    laneTarget[lane] = 0;
                                }
                                break;
                            case 3:
                                if (laneColors[lane][laneHead[lane]] != target) {
                                    laneHead[lane] = ++laneHead[lane] % 5;
                                    laneColors[lane][laneHead[lane]] = target;
                                    laneState[lane] = 1;
                                    addLaneA(lane);
                                    if (bonusHit != 0 && !isCompactView) {
                                        bonusTimer2++;
                                        if (bonusSpriteLevel == 2 || bonusTimer2 % 2 == 0) {
                                            advanceRound();
                                            bonusSprite.setAnimation(8, 1);
                                            flashLevel = lane;
                                        }
                                    }

                                    if (isColumnFree(lane)) {
                                        setReelDirection(lane, 0);
                                    } else {
                                        setReelDirection(lane, 1);
                                    }

                                    laneTarget[lane] = 0;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        if (laneAction[lane] == 0) {
                            laneState[lane] = 2;
                        } else if (laneState[lane] == 1 && laneAction[lane] == -1) {
                            laneHazard[lane] = 5;
                            if (useAltLayout) {
                                bestScoreSeen += 20 * speedLevel * energyLevel / levelParams[altLevelTable[currentLevel * 5 + 0] * 4 + 2];
                            } else {
                                bestScoreSeen += 20 * speedLevel * energyLevel / levelParams[levelTable[currentLevel * 3 + 0] * 4 + 2];
                            }
                        } else {
                            if (laneState[lane] == 2 && laneAction[lane] == 3) {
                                resetCombo();
                                ++hitCount;
                                ++scoreTotal;
                            }

                            laneState[lane] = 2;
                        }
                }

                // A level-2 bonus found two columns late restarts the every-second-bonus count.
                if (bonusSpriteLevel == 2 && target == columnIndex - 2) {
                    bonusTimer2 = 0;
                }
            }
        }

        if (phase != 1) {
            for (int lane = 1; lane < 4; lane++) {
                if (columnIndex > countStep - 2 || doorLayers[lane - 1].animation == 5 || doorLayers[lane - 1].isFinished()) {
                    if (isCompactView) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(lane - 1);
                    }

                    sprites[1].drawFrame(GameCanvas.graphics, 1, iconY[lane] - 1, iconX[lane], 0);
                }
            }
        }

        if (columnIndex > 0 && columnIndex < countStep - 1 && phase != 1) {
            for (int lane = 1; lane < 4; lane++) {
                int animation = doorLayers[lane - 1].animation;
                // The door's animation is read before it switches to 5, so a door still paints on
                // the frame its animation finishes.
                if (doorLayers[lane - 1].isFinished()) {
                    doorLayers[lane - 1].setAnimation(5, -1);
                }

                if (animation != 5) {
                    int layer = lane - 1;
                    if (isCompactView) {
                        sprites[1].setPalette(3);
                    } else {
                        sprites[1].setPalette(layer);
                    }

                    doorLayers[layer].paint();
                }
            }
        }

        if (!bonusSprite.isFinished()) {
            bonusSprite.advance(GameCanvas.frameDelta);
            if (isCompactView) {
                sprites[1].setPalette(3);
            } else {
                sprites[1].setPalette(flashLevel - 1);
            }

            bonusSprite.setPosition(iconY[flashLevel], iconX[flashLevel]);
            bonusSprite.paint();
        }

        int palette = 0;
        int near = 1;

        // Draws 49 rows, from columnIndex - 28 to columnIndex + 20. distance = step - 21, so near
        // stays 1 for steps 0..24 (distance up to 3) and drops to 0 from step 25 on, because it is
        // never set back.
        for (int step = 0; step <= 48; step++) {
            int row = columnIndex + step - 28;
            int distance;
            if ((distance = step - 21) > 3) {
                near = 0;
            }

            if (row >= 0 && row < laneMap[1].length && phase != 1) {
                for (int lane = 1; lane < 4; lane++) {
                    boolean hasNote = laneMap[lane][row] == 1 || (laneMap[lane][row] & 15) == 6;
                    boolean isBonus = (laneMap[lane][row] & 15) == 6;
                    if (hasNote) {
                        boolean alreadyHit = false;
                        if (distance < 28) {
                            int start = 0;
                            // The ring is full once the slot after the head is filled. Either
                            // start still scans all five slots.
                            if (laneColors[lane][(laneHead[lane] + 1) % 5] != -1) {
                                start = laneHead[lane];
                            }

                            for (int slot = 0; slot < 5; slot++) {
                                if (laneColors[lane][(start + slot) % 5] == row) {
                                    alreadyHit = true;
                                    break;
                                }
                            }
                        }

                        // Find the end of the hold trail that follows this note.
                        int end;
                        for (end = row + 1; end < laneMap[lane].length && laneMap[lane][end] == 2; end++) {
                        }

                        int length;
                        // A note followed by hold cells has length > 1. Tail position example:
                        // distance 10 and length 5 give 26 - 15 = 11, clamped at 0.
                        if ((length = end - row) > 1) {
                            int tailPosition;
                            if ((tailPosition = 26 - (distance + length)) < 0) {
                                tailPosition = 0;
                            }

                            setPathPosition(lane, tailPosition);
                            // setPathPosition is followed by reads of holdLimit, lastTapY and
                            // lastTapX. The tail's values are copied here before the second call
                            // changes them.
                            int tailFrame = holdLimit;
                            int tailY = lastTapY;
                            int tailX = lastTapX;
                            if (alreadyHit || near != 0) {
                                setPathPosition(lane, 19);
                            } else {
                                setPathPosition(lane, 26 - distance);
                            }

                            int headY = lastTapY;
                            if (isCompactView) {
                                palette = 7;
                            } else if (alreadyHit && laneHazard[lane] == 5) {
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
                            } else if (near == 0 && (!alreadyHit || laneHazard[lane] != 6 && laneState[lane] != 2)) {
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
                                    GameCanvas.setClip(0, tailY, GameCanvas.getScreenWidth(), headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 76, 0);
                                } else if (lane == 3) {
                                    sprites[2].setPalette(palette);
                                    int clipWidth;
                                    if (tailX < GameCanvas.getScreenWidth() - 20) {
                                        clipWidth = GameCanvas.getScreenWidth() - 20;
                                    } else {
                                        clipWidth = tailX;
                                    }

                                    GameCanvas.setClip(0, tailY, clipWidth, headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 1, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
                                } else if (lane == 1) {
                                    sprites[2].setPalette(palette);
                                    int clipX;
                                    if (tailX > 20) {
                                        clipX = 20;
                                    } else {
                                        clipX = tailX;
                                    }

                                    GameCanvas.setClip(clipX, tailY, GameCanvas.getScreenWidth(), headY - tailY);
                                    sprites[2].drawFrame(GameCanvas.graphics, 1, 0, GameCanvas.getScreenHeight(), 1);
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
                            setPathPosition(lane, 26 - distance);
                            GameCanvas.setClip(0, 87, 128, 73);
                            drawTile(lane - 1, lastTapX, lastTapY);
                            if (isBonus && !isCompactView) {
                                pulseLane = lane;
                                drawCounter(lane - 1, lastTapX, lastTapY - 3);
                            }

                            if (laneAction[lane] == 1 || laneAction[lane] == 2 || laneAction[lane] == 3) {
                                // While a hit window is open, the lane's icon shows 3 + lane, e.g.
                                // "4" for lane 1.
                                drawTextAt(1, textFont, "" + (3 + lane), iconY[lane], iconX[lane] + 5, 3);
                            }
                        }
                    }
                }
            }
        }

        GameCanvas.setClip(0, 0, 128, 160);
    }

    private static void updateToggle() {
        // hintShown is true for exactly one tick after isCompactView changes. The XOR must read
        // vibrateOn before vibrateOn takes the new value.
        hintShown = isCompactView ^ vibrateOn;
        vibrateOn = isCompactView;
    }

    private static void updateTick() throws Exception {
        updateToggle();
        checkDeadline();
        if (isCompactView && !gameOver) {
            updateCompact();
        }

        if (gameOver) {
            advanceStage();
        }

        // Runs once per level, on the first tick once the lead-in is over. crashHandled blocks
        // repeats until resetLevel clears it.
        if (!crashHandled && savedMusicTime >= 0L) {
            phase = 2;
            long currentTimeMillis = System.currentTimeMillis();
            if (useAltLayout) {
                selectLevel(levelParams[(altLevelTable[currentLevel * 5 + 0] * 4 + 0)]);
            } else {
                selectLevel(levelParams[levelTable[currentLevel * 3 + 0] * 4 + 0]);
            }

            crashHandled = true;
            // Shift the start time by how long starting the level took.
            deadline = GameCanvas.gameTime + (System.currentTimeMillis() - currentTimeMillis);
            savedMusicTime = 0L;
        }

        frameCounter2++;
    }

    /**
     * A miss also clears the bonus count used for advanceRound.
     */
    private static void resetCombo() {
        bonusTimer2 = 0;
        updateCombo(false, -1);
    }

    private static void resetEffects() {
        effectSpriteA.paint();
        effectSpriteB.paint();
    }

    private static void drawScoreHud() {
        // Exactly one miss shows a centred label. Two or more show two labels. displayState
        // restarts the animations only when the count crosses between these bands.
        if (hitCount + cursorX2 < 2 && hitCount + cursorX2 > 0) {
            if (displayState != 0) {
                displayState = 0;
                scoreLabelA.setAnimation(0, -1);
            }

            scoreLabelA.setPosition(64, (GameCanvas.getScreenHeight() >> 1) - 18 - 25);

            scoreLabelA.paint();
            scoreLabelA.advance(GameCanvas.frameDelta);
        } else if (hitCount + cursorX2 >= 2) {
            if (displayState != 1) {
                displayState = 1;
                scoreLabelA.setAnimation(0, -1);
                floorLayer.setAnimation(1, -1);
            }

            scoreLabelA.setPosition(39, (GameCanvas.getScreenHeight() >> 1) - 18 - 20);
            scoreLabelA.paint();
            scoreLabelA.advance(GameCanvas.frameDelta);
            floorLayer.setPosition(89, (GameCanvas.getScreenHeight() >> 1) - 18 - 20);

            floorLayer.paint();
            floorLayer.advance(GameCanvas.frameDelta);
        } else {
            displayState = -1;
        }

        if (hitCount != 0) {
            drawTextAt(1, textFont, "" + GameCanvas.getDisplayValue(3), 64, (GameCanvas.getScreenHeight() >> 1) - 18 + GameCanvas.frameCount % 2 * 1, 3);
        }

        // More than two misses set finishScore to 100.
        if (hitCount + cursorX2 > 2) {
            finishScore = 100;
        }

    }
}
