import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameEngine {
    static boolean inLevel = false;
    static int currentLevel = 0;
    /**
     * There is one pack per music track, indexed by the track number from spriteTable column 0.
     * Entry 0 is the menu's track.
     */
    static final String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    static int addScoreLaneC = 0;
    static final int[] glyphIds = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
            229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};
    /**
     * stageTable holds five ints per stage.
     */
    static final int stageCount = stageTable.length / 5;
    static final int[] extraTextIds = {216, 217, 218, 219, 220, 221, 222};
    static final int itemCount;
    static final int[] itemValues;
    static BitmapFont[] sprites;
    static BitmapFont mapSprite;
    static AnimSprite scoreLabelA;
    static AnimSprite floorLayer;
    static int pendingAction;
    static int tickCount;
    static AnimSprite[] doorLayers;
    static AnimSprite arrowLayer;
    static AnimSprite bonusSprite;
    static AnimSprite exitLayer;
    static int selectedIndex;
    static int currentSlot;
    static int cursor;
    static final int[] levelBonus;
    private static final int[][] levelTable;
    static final int[] levelParams;
    static boolean introDone;
    static int pendingSelect;
    static int cursorPos;
    static String message;
    static int dialogY;
    static int idleTime;
    static int textIndex;
    static int dialogStep;
    static BitmapFont[] actorSprites;
    static int dialogLines;
    static int blinkPhase;
    static int scrollY;
    static int[] bestTimes;
    static int[] bestScores;
    static long lastFrameTime;
    static String pendingText;
    static int menuIndex;
    static int difficulty;
    static int laneIndexA;
    static int roundOffsetB;
    static int groupIndex;
    static int menuCount;
    static int cmdIndex;
    static int laneIndexB;
    static BitmapFont textFont;
    static AnimSprite effectSpriteA;
    static AnimSprite effectSpriteB;
    static int lastKey;
    static boolean needsReset;
    static boolean backgroundDrawn;
    static int markerX;
    static int markerY;
    static final Image[] backgrounds;
    static int itemIndex;
    static int[] iconX;
    static int[] iconY;
    static long savedMusicTime;
    static int itemOffset;
    static int itemTotal;
    static int bonusCount;
    static int rewardValue;
    static int rewardCount;
    static boolean isCompactView;
    static int[] configValues;
    static int bonusCount3;
    static int animFrame;
    static final int panelWidth;
    static final int panelHeight;
    static AnimSprite upArrow;
    static AnimSprite downArrow;
    static AnimSprite downArrow2;
    static AnimSprite exitButton;
    static AnimSprite highlightSprite;
    static AnimSprite listSprite;
    static int particleCount;
    static int phase2;
    static int particleIndex;
    static int messageTimer;
    static BitmapFont background;
    static BitmapFont backgroundImage;
    static int stateStep;
    static int stageId;
    static int lastStageId;
    static Graphics frontGraphics;
    static Graphics backGraphics;
    static BitmapFont cursorSprite;
    static int actorCount;
    static int actorIndex;
    static int[] tileCounts;
    static boolean[] flagsDrawn;
    static int pulseLane;
    private static Player midiPlayer;
    public static int activeSlot;
    private static byte[][] cachedAssets;
    private static int midiCurrent;
    static int cleanupFlag;
    static int exitCode;
    static int exitTimer;
    static int lastLevelIndex;
    static long timerDeadline;
    static boolean useAltLayout;
    static boolean isConnected;
    static int savedState;
    static String currentResourcePath;
    static int difficulty3;
    static BitmapFont menuIcon;
    static BitmapFont menuFont;
    static BitmapFont overlayDialog;

    // Loads the level step by step; returns the next step and advances the progress value.
    private static int runIntroStep(int step) throws Exception {
        int index;
        BitmapFont loader;
        switch (step) {
            case 0:
                cursorPos = 0;
                inLevel = true;
                resetStageData();
                stopMidi();
                stopAndReleaseMidi();
                if (useAltLayout) {
                    // stageTable holds five ints per level and laneTable three. Column 0 of the
                    // four-int spriteTable row gives the music track.
                    index = stageTable[currentLevel * 5 + 0];
                    index = spriteTable[index * 4 + 0];
                } else {
                    index = laneTable[currentLevel * 3 + 0];
                    index = spriteTable[index * 4 + 0];
                }

                // keep only the music of the chosen stage
                for (int slot = 0; slot < activeSlot; slot++) {
                    if (slot != index) {
                        unloadMidi(slot);
                    }
                }
                break;
            case 1:
                GameEngine.releaseResources();
                GameEngine.loadResources(currentResourcePath, 2);
                break;
            case 2:
                GameEngine.openPack("/3");
                break;
            case 3:
                if (useAltLayout) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = spriteTable[index * 4 + 2];
                    cmdIndex = -1;
                    // Column 2 of the stage's spriteTable row maps 10, 5 and 1 to 0, 1 and 2; any
                    // other value leaves cmdIndex at -1.
                    if (index == 10) {
                        cmdIndex = 0;
                    } else if (index == 5) {
                        cmdIndex = 1;
                    } else if (index == 1) {
                        cmdIndex = 2;
                    }
                } else {
                    // The normal layout uses difficulty directly as the config index.
                    cmdIndex = difficulty;
                }

                configValues = (int[]) GameEngine.readData(0 + cmdIndex);
                break;
            case 4:
                if (backgrounds[0] == null) {
                    // The two 128×160 buffers and their Graphics are created once and kept across
                    // levels; later loads redraw into them.
                    backgrounds[0] = Image.createImage(128, 160);
                    backgrounds[1] = Image.createImage(128, 160);
                    frontGraphics = backgrounds[0].getGraphics();
                    backGraphics = backgrounds[1].getGraphics();
                }

                if (useAltLayout) {
                    index = stageTable[currentLevel * 5 + 2];
                    stageId = index;
                } else {
                    stageId = roundOffsetB;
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
                loader.load(GameEngine.readEntry((stageId << 1) + 2), 0);
                loader.draw(frontGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 6:
                loader = new BitmapFont();
                loader.load(GameEngine.readEntry((stageId << 1) + 2 + 1), 0);
                loader.draw(backGraphics, 0, 0, 0, 0);
                loader.release();
                break;
            case 7:
                new BitmapFont();
                // Steps 7 and 14 add five extra progress points on top of the usual three.
                cursorPos += 5;
                break;
            case 10:
                loader = new BitmapFont();
                loader.load(GameEngine.readEntry(6), 0);
                loader.draw(frontGraphics, 2, 0, GameEngine.screenHeight(), 1);
                loader.draw(frontGraphics, 2, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.draw(frontGraphics, 0, 0, GameEngine.screenHeight(), 1);
                loader.draw(frontGraphics, 0, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.draw(backGraphics, 3, 0, GameEngine.screenHeight(), 1);
                loader.draw(backGraphics, 3, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.draw(backGraphics, 1, 0, GameEngine.screenHeight(), 1);
                loader.draw(backGraphics, 1, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.release();
                break;
            case 11:
                loader = new BitmapFont();
                loader.load(GameEngine.readEntry(7), 0);
                loader.draw(frontGraphics, 0, 0, GameEngine.screenHeight(), 1);
                loader.draw(frontGraphics, 0, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.draw(backGraphics, 1, 0, GameEngine.screenHeight(), 1);
                loader.draw(backGraphics, 1, GameEngine.screenWidth(), GameEngine.screenHeight(), 0);
                loader.release();
                GameEngine.closePack();
                break;
            case 12:
                GameEngine.openPack("/2");
                break;
            case 13:
                loadSprite(0, false);
                sprites[0].prepare(0);
                break;
            case 14:
                loadSprite(1, false);
                sprites[1].prepare(0);
                initPath();
                doorLayers = new AnimSprite[3];
                // Door sprites are placed from iconX/iconY entries 1 to 3, read after initPath has
                // run.
                doorLayers[2] = new AnimSprite(sprites[1], iconY[3] - 1, iconX[3]);
                doorLayers[2].setAnimation(0, 1);
                doorLayers[1] = new AnimSprite(sprites[1], iconY[2] - 1, iconX[2]);
                doorLayers[1].setAnimation(0, 1);
                doorLayers[0] = new AnimSprite(sprites[1], iconY[1] - 1, iconX[1]);
                doorLayers[0].setAnimation(0, 1);
                new AnimSprite(sprites[1], 0, 0);
                arrowLayer = new AnimSprite(sprites[1], 0, 0);
                arrowLayer.setAnimation(7, -1);
                bonusSprite = new AnimSprite(sprites[1], 0, 0);
                cursorPos += 5;
                break;
            case 15:
                loadSprite(2, false);
                sprites[2].prepare(0);
                break;
            case 16:
                loadSprite(3, false);
                effectSpriteA = new AnimSprite(sprites[3], GameEngine.screenWidth(), GameEngine.screenHeight());
                effectSpriteB = new AnimSprite(sprites[3], GameEngine.screenWidth(), GameEngine.screenHeight());

                if (useAltLayout) {
                    index = laneIndexB;
                } else {
                    index = laneIndexA;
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
                exitLayer = new AnimSprite(sprites[6], GameEngine.screenWidth(), 2);
                exitLayer.setAnimation(-1, 1);
                mapSprite = loadSprite(7, true);
                scoreLabelA = new AnimSprite(mapSprite, 0, 0);
                scoreLabelA.setAnimation(0, -1);
                floorLayer = new AnimSprite(mapSprite, 0, 0);
                floorLayer.setAnimation(1, -1);
                break;
            case 21:
                GameEngine.closePack();
                break;
            case 22:
                drawTitleLayers(backgrounds[0].getGraphics());
                drawTitleLayers(backgrounds[1].getGraphics());
                backgroundDrawn = true;
                break;
            case 23:
                if (useAltLayout) {
                    index = stageTable[currentLevel * 5 + 0];
                    index = spriteTable[index * 4 + 0];
                } else {
                    index = laneTable[currentLevel * 3 + 0];
                    index = spriteTable[index * 4 + 0];
                }

                // Music is swapped only when the stage needs a different track. The old track's
                // bytes are dropped and its player released, then the new track's pack is opened
                // so ensureMidiLoaded reads entry 0 from it.
                if (midiCurrent != index) {
                    unloadMidi(midiCurrent);
                    stopAndReleaseMidi();
                    GameEngine.openPack(resourcePaths[index]);
                    ensureMidiLoaded(index);
                    GameEngine.closePack();
                }
                break;
            case 24:
                GameEngine.openPack("/11");
                loadLevelMap();
                initGameData();
                GameEngine.closePack();
                break;
            case 25:
                initParticles();
                clearParticleLife();
                break;
            default:
                break;
        }

        step++;
        cursorPos += 3;
        // Progress is a percentage. A full run of 26 steps adds 26 × 3 = 78, plus 5 each in steps
        // 7 and 14, for only 88. The last step therefore forces 100, and the skip from step 4
        // leaves it lower still.
        if (cursorPos > 100 || step == 26) {
            cursorPos = 100;
        }

        return step;
    }

    private static void drawTitleLayers(Graphics graphics) {
        sprites[0].draw(graphics, 11, 110, 15, 0);
        sprites[0].draw(graphics, 9, 3, 3, 0);
        sprites[0].draw(graphics, 0, 4, 3, 0);
        sprites[0].draw(graphics, 10, GameEngine.screenWidth(), 2, 0);
    }

    // Loads the menu step by step; returns the next step and advances the progress value.
    private static int runMenuStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopAndReleaseMidi();
                cursorPos = 0;
                inLevel = false;
                clearLayers();
                if (!introDone) {
                    message = GameEngine.getText(0);
                }
                GameEngine.releaseResources();
                break;

            case 1:
                GameEngine.loadResources(currentResourcePath, 1);
                selectLevel();

                if (message == null) {
                    message = GameEngine.getText(2);
                }

                bonusCount3 = 0;
                break;

            case 2:
                if (!introDone) {
                    GameEngine.openPack("/12");
                    background = loadSprite(0, true);
                    GameEngine.closePack();
                }
                break;
            case 3:
                GameEngine.openPack("/13");
                break;
            case 4:
                backgroundImage = loadSprite(0, true);
                break;
            case 5:
                if (cursorSprite == null)
                    cursorSprite = loadSprite(1, true);

                break;
            case 6:
                if (menuIcon == null)
                    menuIcon = loadSprite(2, true);

                BitmapFont icons = menuIcon;
                downArrow2 = new AnimSprite(icons, 0, 0);
                downArrow2.setAnimation(2, -1);
                exitButton = new AnimSprite(icons, 0, 0);
                exitButton.setAnimation(3, -1);
                downArrow = new AnimSprite(icons, 108, 110);
                downArrow.setAnimation(1, -1);
                upArrow = new AnimSprite(icons, 108, 55);
                upArrow.setAnimation(0, -1);

                overlayDialog = loadSprite(3, true);

                highlightSprite = new AnimSprite(overlayDialog, 0, 0);
                highlightSprite.setAnimation(0, -1);
                listSprite = new AnimSprite(overlayDialog, 0, 0);
                listSprite.setAnimation(1, -1);

                menuFont = loadSprite(4, true);
                break;

            case 7:
                if (actorSprites == null) {
                    // The actor count is the length of levelTable row 1, minus four leading ints,
                    // divided by two ints per actor. When the sprites are already loaded,
                    // actorIndex = actorCount makes steps 8 to 10 load nothing.
                    actorSprites = new BitmapFont[(levelTable[1].length - 4) / 2];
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
                GameEngine.closePack();
                break;

            case 12:
                initMenu();
                // -1 means no state was requested. The value is reset after use, so the next menu
                // load starts at state 0.
                if (pendingSelect == -1) {
                    setState(0);
                } else {
                    setState(pendingSelect);
                }

                pendingSelect = -1;
                break;
            case 13:
                GameEngine.openPack(resourcePaths[0]);
                // The menu always uses track 0, whose pack is resourcePaths[0]. Bytes already
                // cached for track 0 are reused.
                if (midiCurrent != 0) {
                    unloadMidi(midiCurrent);
                    stopAndReleaseMidi();
                    ensureMidiLoaded(0);
                }
                GameEngine.closePack();

                // The intro is shown only from slot 0 and only before introDone is set; state 5
                // sets it when loading ends.
                if (currentSlot == 0 && !introDone && currentSlot != 1) {
                    showIntro();
                }
                break;
            case 14:
                if (GameEngine.interrupted) {
                    exitTimer = 2000;
                    // After an interruption the menu starts no music now. Setting midiCurrent to 0
                    // lets pauseMusic record track 0 when a player exists, and state 6 resumes it
                    // once exitTimer's 2000 has run out.
                    midiCurrent = 0;
                    pauseMusic();
                    break;
                }

                playMidi(0, -1, 0L);
                break;
            default:
                break;
        }

        step++;
        cursorPos += 6;

        // Fifteen steps add 15 × 6 = 90, so the final step forces the bar to 100.
        if (cursorPos > 100 || step == 15) {
            cursorPos = 100;
        }

        return step;
    }

    private static void resetStageData() {
        backgroundImage = null;
        actorSprites = null;
        releaseButtons();
    }

    private static void clearLayers() {
        doorLayers = null;
        mapSprite = null;
        scoreLabelA = null;
        floorLayer = null;
        arrowLayer = null;
        bonusSprite = null;
        exitLayer = null;
        effectSpriteA = null;
        effectSpriteB = null;
        clearItemList();

        // Every sprite slot is released, highest index first, after the layers that use them are
        // nulled.
        for (int k = sprites.length - 1; k >= 0; k--) {
            releaseSprite(k);
        }
    }

    private static void drawDialogText() throws Exception {
        // Dialog kind 9 gets no dialog text, and neither does kind 2 unless phase2 is 1.
        if (levelTable[currentSlot][2] == 2 && phase2 != 1 || levelTable[currentSlot][2] == 9) {
            return;
        }
        GameEngine.setColor(7557028);
        GameEngine.drawLine(0, 253, GameEngine.screenWidth(), 253);
        // Text is drawn only once the dialog has reached its full height, which is 40 - 10 + 20 =
        // 50 on a 160 px screen.
        if (dialogStep == (GameEngine.screenHeight() >> 2) - (GameEngine.screenHeight() >> 4) + 20) {
            if (levelTable[currentSlot][2] == 6) {
                textFont.setPalette(1);
                textFont.drawString(GameEngine.graphics, loadMidletText(textIndex), 64, 140, 0);
            }

            if (levelTable[currentSlot][2] != 2 && levelTable[currentSlot][2] != 7) {
                // Because + binds tighter than >>, the y value is 112 + (50 >> 1) = 137 on a 160
                // px screen, the middle of a 50 px box starting at 112.
                drawCenteredText(0, loadMidletText(textIndex), GameEngine.screenWidth() >> 2,
                        112 + ((GameEngine.screenHeight() >> 2) - (GameEngine.screenHeight() >> 4) + 20 >> 1),
                        (GameEngine.screenWidth() >> 1) - 4,
                        (GameEngine.screenHeight() >> 2) - (GameEngine.screenHeight() >> 4) + 20 - 4, dialogY);
                if (idleTime > 500 && blinkPhase == 0) {
                    // The "..." prompt appears only when idleTime passes 500 during blinkPhase 0.
                    // On a 160 px screen it sits at 112 + 50 - 6 = 156.
                    drawText(0, "...", (GameEngine.screenWidth() >> 1) - 4,
                            112 + ((GameEngine.screenHeight() >> 2) - (GameEngine.screenHeight() >> 4) + 20) - 6, 24);
                    return;
                }
            } else {
                if (phase2 == 3) {
                    return;
                }

                int textOffset;
                if (useAltLayout) {
                    // The alternate layout picks the text the same way cmdIndex is chosen:
                    // spriteTable column 2 equal to 10 gives offset 0, any other value 2.
                    if (spriteTable[stageTable[currentLevel * 5 + 0] * 4 + 2] == 10) {
                        textOffset = 0;
                    } else {
                        textOffset = 2;
                    }
                } else if (difficulty == 0) {
                    textOffset = 0;
                } else {
                    textOffset = 2;
                }

                // textOffset selects text 270 or 272.
                drawText(0, GameEngine.getText(textOffset + 270), 2, 95, 20);
                drawText(0, GameEngine.getText(274), 2, 106, 20);
                if (useAltLayout) {
                    drawText(0, formatNumber(bestTimes[currentLevel]), GameEngine.screenWidth() - 8, 106, 24);
                    return;
                }
                // Each lane has two scores, one per difficulty. For example, cursor 1, groupIndex
                // 1 and difficulty 1 give 2 × (1 + 2) + 1 = 7.
                drawText(0, formatNumber(bestScores[2 * (cursor + 2 * groupIndex) + difficulty]),
                        GameEngine.screenWidth() - 8, 106, 24);
            }
        }
    }

    private static void drawStageLabel() throws Exception {
        String subtitle = null;
        if (currentSlot == 0) {
            return;
        }
        String title;
        // Checks run in this order, so kind 4 and then the slot-specific titles take precedence
        // over the kind-based titles below.
        if (levelTable[currentSlot][2] == 4) {
            title = new StringBuffer().append(GameEngine.getText(325)).append(" ").append(addScoreLaneC + 1).toString();
        } else if (levelTable[currentSlot][2] == 0 && currentSlot == 8) {
            title = GameEngine.getText(16);
        } else if (currentSlot == 7) {
            title = GameEngine.getText(14);
        } else if (currentSlot == 1) {
            title = GameEngine.getText(13);
        } else if (currentSlot == 9) {
            title = GameEngine.getText(15);
        } else if (levelTable[currentSlot][2] != 2 && levelTable[currentSlot][2] != 7) {
            if (levelTable[currentSlot][2] == 1 && !useAltLayout) {
                title = GameEngine.getText(7);
            } else if (levelTable[currentSlot][2] == 9) {
                title = GameEngine.getText(levelTable[currentSlot][4 + cursor * 2 + 0]);
                // An empty subtitle, unlike null, still makes drawTextAt run below.
                subtitle = "";
            } else {
                if (levelTable[currentSlot][1] == -1) {
                    return;
                }
                title = GameEngine.getText(levelTable[currentSlot][1]);
            }
        } else if (levelTable[currentSlot][2] == 2 && useAltLayout) {
            // glyphIds holds four ids per lane; ids 2 and 3 of a lane are its title and subtitle
            // text.
            title = GameEngine.getText(glyphIds[addScoreLaneC * 4 + 2]);
            subtitle = GameEngine.getText(glyphIds[addScoreLaneC * 4 + 3]);
        } else {
            title = GameEngine.getText(glyphIds[addScoreLaneC * 4 + 2]);
        }

        if (levelTable[currentSlot][2] == 12) {
            drawTextSkipMarker(1, title, 64, 3, GameEngine.screenWidth(), GameEngine.screenHeight() >> 4, 0, 17);
        } else {
            drawBar(0, 10);
            drawTextSkipMarker(1, title, 64, 1, 128, GameEngine.screenHeight() >> 4, 0, 17);
        }

        if (subtitle != null) {
            drawTextAt(0, textFont, subtitle, 64, 22, 17);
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
            GameEngine.graphics.setColor(4198560);
            GameEngine.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameEngine.graphics.setColor(16316664);
            GameEngine.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameEngine.graphics.setColor(4198560);
            GameEngine.graphics.fillRect(x, y, 128, 2);
        } else if (style == 1) {
            GameEngine.graphics.setColor(16316664);
            GameEngine.graphics.fillRect(x, y, 128, 3);
            y += 3;
            GameEngine.graphics.setColor(1574944);
            GameEngine.graphics.fillRect(x, y, 128, 4);
            y += 4;
            GameEngine.graphics.setColor(10506424);
            GameEngine.graphics.fillRect(x, y, 128, 2);
        }
    }

    // builds a BitmapFont from an image entry and its frame data
    private static BitmapFont createSprite(int picNum, int dataNum) {
        return buildSprite(picNum, dataNum);
    }

    private static BitmapFont buildSprite(int picNum, int dataNum) {
        BitmapFont font = new BitmapFont();
        short[] tData = (short[]) GameEngine.readData(dataNum);
        font.load(GameEngine.readEntry(picNum), 0);
        font.setFrameData(tData);
        return font;
    }

    private static void drawCounter(int frame, int x, int y) {
        sprites[1].setPalette(frame);
        y += 5;
        x--;
        // pulseLane is 1-based. count is the value stored by the increment below, so frames 19 to
        // 22 cycle once per frame. The counter wraps at 10000, a multiple of 4, so the cycle stays
        // unbroken.
        int count = tileCounts[pulseLane - 1] + 1;

        // the counter advances once per frame
        if (!flagsDrawn[pulseLane - 1]) {
            tileCounts[pulseLane - 1] = (tileCounts[pulseLane - 1] + 1) % 10000;
            flagsDrawn[pulseLane - 1] = true;
        }

        sprites[1].draw(GameEngine.graphics, count % 4 + 19, x, y, 0);
    }

    private static void drawTile(int frame, int x, int y) {
        if (isCompactView) {
            // Compact view always draws with palette 3, whatever frame is passed.
            frame = 3;
        }

        sprites[1].setPalette(frame);
        sprites[1].draw(GameEngine.graphics, 0, x, y, 0);
    }

    private static void ensureMidiLoaded(int track) {
        if (cachedAssets[track] == null) {
            // This reads entry 0 of whichever pack is open, so the caller must open the track's
            // pack first. The bytes stay cached until unloadMidi is called.
            cachedAssets[track] = GameEngine.readEntry(0);
        }
    }

    private static void unloadMidi(int track) {
        // midiCurrent is -1 after the player is released, so -1 here means no track and is
        // ignored.
        if (track != -1) {
            cachedAssets[track] = null;
        }
    }

    /**
     * Releases the player and sets midiCurrent to -1 so the next playMidi builds a new one.
     * Exceptions are swallowed.
     */
    private static void stopAndReleaseMidi() {
        if (midiPlayer != null) {
            try {
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
                midiCurrent = -1;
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
            if (midiCurrent != track) {
                if (midiPlayer != null) {
                    stopMidi();
                    stopAndReleaseMidi();
                }

                stream = new ByteArrayInputStream(cachedAssets[track]);
                midiPlayer = Manager.createPlayer(stream, "audio/midi");
                midiPlayer.realize();
                stream.close();
            } else {
                midiPlayer.stop();
                midiPlayer.setMediaTime(mediaTime);
            }

            midiPlayer.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
            // At volume level 0 the player is left unstarted, yet midiCurrent and the loop count
            // below are still recorded.
            if (control.getLevel() != 0) {
                midiPlayer.start();
            }

            midiCurrent = track;
            // cleanupFlag keeps the loop count so resumeMusic can rebuild the player with the same
            // looping.
            cleanupFlag = loopCount;
        } catch (Exception ex) {
            ;
        }
    }

    private static void stopMidi() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
            }
        } catch (Exception ex) {
            ;
        }
    }

    private static void stopAllMusic() throws Exception {
        stopMidi();
    }

    static void pauseMusic() throws Exception {
        // exitCode remembers the paused track; resumeMusic treats -1 as nothing to resume.
        if (isConnected && midiCurrent >= 0 && midiPlayer != null) {
            exitCode = midiCurrent;
            midiPlayer.stop();
        }
    }

    private static void resumeMusic() throws Exception {
        if (exitCode >= 0 && isConnected) {
            if (midiPlayer != null) {
                midiPlayer.start();
            } else if (GameEngine.gameState == 8 && savedMusicTime > 0L) {
                playMidi(exitCode, cleanupFlag, savedMusicTime + 100L);
            } else {
                playMidi(exitCode, cleanupFlag, 0L);
            }

            // Cleared so that another resume does nothing until the next pause.
            exitCode = -1;
        }
    }

    private static void setVolume(int value) {
        lastLevelIndex = value;
    }

    final void updateFrame() throws Exception {
        lastFrameTime = System.currentTimeMillis();

        try {
            // pendingAction counts down by one per frame and is held at 3 while interrupted.
            if (pendingAction > 0)
                pendingAction--;

            if (GameEngine.interrupted)
                pendingAction = 3;

            switch (GameEngine.gameState) {
                case -1:
                    stopAllMusic();
                    break;
                case 0:
                    BitmapFont.setMode(1);
                    BitmapFont.setRange(0, 50);
                    GameEngine.loadIndex("/0");
                    loadConfig();
                    sprites = new BitmapFont[16];
                    // State 0 does one-time setup only, then hands over to state 11.
                    GameEngine.gameState = 11;
                    return;
                case 1:
                    GameEngine.gameState = 12;
                    useAltLayout = true;
                    initArrays();
                    initState();
                    loadImages();
                    currentResourcePath = "/1";
                    loadSaveData();
                    MenuOverlay.init(GameEngine.midlet, this, 128, 160);
                    difficulty3 = MenuOverlay.getSelection();
                    GameEngine.gameState = 12;
                    initDisplay();
                    GameEngine.loadResources(currentResourcePath, 0);
                    laneIndexB = -1;
                    break;

                case 5:
                    // menu loading
                    stateStep = runMenuStep(stateStep);
                    setScreen(-1);
                    processInput();

                    if (stateStep >= 15) {
                        // The first finished menu load goes to state 10 and sets introDone; later
                        // loads go straight to state 6.
                        if (!introDone) {
                            GameEngine.gameState = 10;
                            introDone = true;
                        } else {
                            GameEngine.gameState = 6;
                            setScreen(-1);
                        }
                        cursorPos = 0;
                        stateStep = 0;

                        if (timerDeadline != -1L)
                            timerDeadline = -1L;
                    }
                    break;

                case 6:
                    // An interruption with no message on screen sets a 2000 delay, counted down by
                    // frameDelta, before music resumes.
                    if (GameEngine.interrupted && messageTimer <= 0)
                        exitTimer = 2000;

                    // music resumes once the delay after an interruption has run out
                    if (exitTimer > 0) {
                        exitTimer -= GameEngine.frameDelta;

                        if (exitTimer <= 0) {
                            resumeMusic();
                        }
                    }

                    updateGame();
                    break;

                case 7:
                    // level loading
                    stateStep = runIntroStep(stateStep);
                    processInput();
                    break;

                case 8:
                    // These flags are cleared every frame, so drawCounter advances each lane's
                    // counter at most once per frame however often it draws.
                    flagsDrawn[0] = false;
                    flagsDrawn[1] = false;
                    flagsDrawn[2] = false;
                    updateMain();
                    break;

                case 10:
                    updateMainLoop();
                    break;

                case 11:
                    updateStartup();
                    break;

                case 12:
                    updateSetup();
                    break;

                case 13:
                    handleInput2();
                    break;
                default:
                    break;
            }

            // Side icons are left off during the loading states 5 and 7.
            if (GameEngine.gameState != 5 && GameEngine.gameState != 7)
                drawSideIcons();

            readCheatKeys();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (needsReset)
            drawDebugStats();
    }

    private static void handleInput2() throws Exception {
        int key = 0;
        if (GameEngine.isKeyPressed(1)) {
            key = 21;
        } else if (GameEngine.isKeyPressed(2)) {
            key = 32;
        } else if (GameEngine.isKeyPressed(3)) {
            key = 23;
        } else if (GameEngine.isKeyPressed(4)) {
            key = 24;
        } else if (GameEngine.isKeyPressed(18)) {
            key = 25;
        } else if (GameEngine.isKeyPressed(5)) {
            key = 25;
        } else if (GameEngine.isKeyPressed(19)) {
            key = 26;
        }
        boolean done = MenuOverlay.handleKey(key);
        MenuOverlay.paint(GameEngine.graphics);
        if (done) {
            // When the overlay reports done, control returns to menu loading in state 5.
            switchState(5, 0);
        }
    }
}
