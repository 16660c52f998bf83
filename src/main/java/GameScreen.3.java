public final class GameScreen extends GameCanvas {
    static int currentLevel = 0;
    static final String[] resourcePaths = { "/4", "/5", "/6", "/7", "/8", "/9", "/10" };
    static int textRow = 0;
    static final int[] glyphIds = { 0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238,
            10, 11, 229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243 };
    /**
     * Each levelStats row takes five ints, as the currentLevel * 5 indexing shows.
     */
    static final int rowCount = GameScreen.levelStats.length / 5;
    static final int[] difficultyTextIds = { 216, 217, 218, 219, 220, 221, 222 };
    static final int fixedLimit;
    static final int[] colOffsets;
    static final int[] laneLeftIds;
    static final int[] cellOffsets;
    static final int[] rowOffsets;
    static int menuSlot;
    static boolean optionEnabled;
    static int difficulty;
    static int currentSlot;
    static int cursor;
    static final int[] indexTable;
    private static final int[][] fontWidths;
    static final int[] buttonLayout;
    static int dialogStep;
    static BitmapFont[] actorSprites;
    static int idleTimer;
    static int answerChoice;
    static int groupIndex;
    static int frameCounter;
    static boolean flashEnabled;
    static int animTick;
    static int[] levelSeen;
    static boolean debugFlag;
    static boolean comboLocked;
    static boolean skipEnabled;
    static boolean allUnlocked;
    static int keyBuffer;
    static int keyBufferLimit;
    static long lastFrameTime;
    static String footerText;
    static final int[] rangeBounds;
    static final int[] itemLabels;
    static int pageCount;
    static int[] pageBreaks;
    static int breakCount;
    static String[] titleText;
    static int lastTitle;
    static final int[] menuLayout;
    static int hideNewBadges;
    static int achievementBits;
    static int bonusPoints;
    static BitmapFont[] buttons;
    static int comboCount;
    static int attempts;
    static int returnScreen;
    static int laneIndexA;
    static int currentIndex;
    static int actorIndex;
    static int blinkPhase;
    static int columnCount;
    static int holdTicks;
    static int lastRowIndex;
    static int maxCorrect;
    static int cmdIndex;
    static int altActorIndex;
    static BitmapFont textFont;
    static int laneIndexB;
    static int bestScoreSeen;
    static int phase;
    static int dragX;
    static int dragY;
    static int lastTapX;
    static int lastTapY;
    static boolean showAltInfo;
    static boolean musicOn;
    static int bestStreak;
    static int pendingDelay;
    static int flashTick;
    static int dragCount;
    static int clickCount;
    static int slotCount;
    static int alarm;
    static int stageTimer;
    static int blinkTimer;
    static int holdCounter;
    static long fadeCounter;
    static int collectedCount;
    static int bonusCount;
    static int totalCount;
    static int resetFlag;
    static int scoreLimit;
    static StringBuffer statsBuffer;
    static int menuPage;
    static final int starLimit;
    static int elapsedTime;
    static int pendingAction;
    static Sprite leftArrow;
    static Sprite exitButton;
    static int maxSelectable;
    static int scrollOffset;
    static int scrollSpeed;
    static int messageTimer;
    static int currentMusic;
    static BitmapFont cursorSprite;
    private static byte[][] cachedAssets;
    private static int midiCurrent;
    static int pendingMidi;
    static boolean useAltLayout;
    static BitmapFont menuFont;

    /**
     ** 在状态 8 且阶段为 2 时重置并调用 adjustSatisfaction(false)
     */
    private static void applyCheatReset() {
        // Outside state 8 and phase 2 the code is used up with no effect.
        if (GameCanvas.gameState == 8 && phase == 2) {
            resetFlag = 0;
            adjustSatisfaction(false);
        }
    }

    private static void enableLock() {
        comboLocked = true;
    }

    private static void disableLock() {
        comboLocked = false;
    }

    private static void enableSkip() {
        skipEnabled = true;
    }

    private static void appendDigit(int digit) {
        // Keeps only the newest digits before shifting in the next one. With a limit of 10000,
        // buffer 12345 plus digit 6 becomes 2345 * 10 + 6 = 23456, so the buffer always holds the
        // last five digits entered.
        keyBuffer %= keyBufferLimit;
        keyBuffer = keyBuffer * 10 + digit;
    }

    private static void readCheatKeys() {
        // A zero limit would make the modulo in appendDigit throw, so no digit is read until a
        // limit is set.
        if (keyBufferLimit == 0)
            return;

        // Digits 2, 4, 6 and 8 also come from key codes 1, 3, 4 and 2.
        if (GameCanvas.keyPressed(6))
            appendDigit(0);

        if (GameCanvas.keyPressed(7))
            appendDigit(1);

        if (GameCanvas.keyPressed(8) || GameCanvas.keyPressed(1))
            appendDigit(2);

        if (GameCanvas.keyPressed(9))
            appendDigit(3);

        if (GameCanvas.keyPressed(10) || GameCanvas.keyPressed(3))
            appendDigit(4);

        if (GameCanvas.keyPressed(11))
            appendDigit(5);

        if (GameCanvas.keyPressed(12) || GameCanvas.keyPressed(4))
            appendDigit(6);

        if (GameCanvas.keyPressed(13))
            appendDigit(7);

        if (GameCanvas.keyPressed(14) || GameCanvas.keyPressed(2))
            appendDigit(8);

        if (GameCanvas.keyPressed(15))
            appendDigit(9);

        if (GameCanvas.keyPressed(16))
            dispatchCheatCode();
    }

    /**
     ** 执行已输入的作弊码，识别后清空输入
     */
    private static void dispatchCheatCode() {
        // Only a recognised code clears the buffer. Any other value stays and keeps rolling as
        // more digits arrive.
        switch (keyBuffer) {
            case 13131:
                enableLock();
                keyBuffer = 0;
                return;
            case 31313:
                disableLock();
                keyBuffer = 0;
                return;
            case 33333:
                enableSkip();
                keyBuffer = 0;
                return;
            case 37373:
                showAltInfo = !showAltInfo;
                keyBuffer = 0;
                return;
            case 39393:
                musicOn = !musicOn;
                keyBuffer = 0;
                return;
            case 99779:
                applyCheatReset();
                keyBuffer = 0;
                return;
            case 19191:
                startTimer();
                keyBuffer = 0;
                return;
            case 79797:
                allUnlocked = true;
                // Stops before the last row. Rows that already hold a positive value keep it.
                for (int i = 0; i < rowCount - 1; i++) {
                    if (levelSeen[i] <= 0) {
                        levelSeen[i] = 1;
                    }
                }

                keyBuffer = 0;
                return;
            case 77997:
                recordDragStart();
                keyBuffer = 0;
                return;
            case 99999:
                debugFlag = !debugFlag;
                keyBuffer = 0;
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
        if (GameCanvas.keyPressed(4) || GameCanvas.keyPressed(3)) {
            // Keeps cursor at 0 or 1 whatever its previous value.
            cursor = (cursor + 1) & 1;

        }
    }

    private static void drawStatusPanel() throws Exception {
        int displayIndex2 = 55;
        String levelName = null;
        if (useAltLayout) {
            levelName = GameCanvas.getText(
                    difficultyTextIds[levelTable[(levelStats[currentLevel * 5 + 0] * 4) + 0] - 0]);
        } else {
            levelName = GameCanvas.getText(difficultyTextIds[currentIndex]);
        }

        // Names longer than 25 characters drift sideways and reverse once past 60 px either way.
        // drawItemRow shares the same offset and speed.
        if (levelName.length() > 25) {
            scrollOffset += scrollSpeed;
            if (scrollOffset > 60 || scrollOffset < -60) {
                scrollSpeed = -scrollSpeed;
            }

            drawTextAt(1, textFont, levelName, 64 + scrollOffset, 30, 33);
        } else {
            drawTextAt(1, textFont, levelName, 64, 30, 33);
        }

        String nameText = null;
        if (useAltLayout) {
            nameText = GameCanvas.getText(glyphIds[textRow * 4 + 3]);
        } else {
            nameText = GameCanvas.getText(fontWidths[9][4 + blinkPhase * 2 + 0]);
        }

        drawTextAt(0, textFont, nameText, 64, 42, 33);
        drawTextAt(0, textFont, GameCanvas.getText(245), 11, 55, 36);
        // A value of -1 marks the finished state. The percentage then reads 100% and the extra
        // count rows appear. Otherwise it is progress times 100 over the level target, so 150 of
        // 600 gives 25%.
        if (fadeCounter == -1L) {
            drawTextAt(0, textFont, "100%", 115, 55, 40);
        } else {
            if (useAltLayout) {
                drawTextAt(0, textFont, new StringBuffer().append("").append(fadeCounter * 100L / levelStats[currentLevel * 5 + 1])
                        .append("%").toString(), 115, 55, 40);
            } else {
                drawTextAt(0, textFont, new StringBuffer().append("").append(fadeCounter * 100L / levelCounts[currentLevel * 3 + 1])
                        .append("%").toString(), 115, 55, 40);
            }

        }

        // Rows are 11 px apart. Rows that are skipped while unfinished let the rows below move up,
        // so the rate row sits at 66 when unfinished and 88 when finished.
        displayIndex2 += 11;
        if (fadeCounter == -1L) {
            drawTextAt(0, textFont, GameCanvas.getText(246), 11, 66, 36);
            drawTextAt(0, textFont, new StringBuffer().append("").append(collectedCount).append("/").append(totalCount).toString(), 115, 66,
                    40);
            displayIndex2 += 11;
        }

        if (fadeCounter == -1L) {
            drawTextAt(0, textFont, GameCanvas.getText(247), 11, displayIndex2, 36);
            drawTextAt(0, textFont, new StringBuffer().append("").append(bonusCount).append("/").append(collectedCount).toString(), 115, displayIndex2,
                    40);
            displayIndex2 += 11;
        }

        drawTextAt(0, textFont, GameCanvas.getText(248), 11, displayIndex2, 36);
        // No collected items shows 0% instead of dividing by zero. For example, 7 of 20 gives 35%.
        drawTextAt(0, textFont, new StringBuffer().append("").append((collectedCount == 0) ? 0 : ((bonusCount * 100) / collectedCount))
                .append("%").toString(), 115, displayIndex2, 40);
        displayIndex2 += 11;
        if (fadeCounter == -1L) {
            drawTextAt(0, textFont, GameCanvas.getText(249), 11, displayIndex2, 36);
            drawTextAt(0, textFont, formatNumber(bestScoreSeen), 115, displayIndex2, 40);
            displayIndex2 += 11;
        }

        if (fadeCounter == -1L) {
            drawTextAt(0, textFont, GameCanvas.getText(275), 11, displayIndex2, 36);
            drawTextAt(0, textFont, formatNumber(elapsedTime), 115, displayIndex2, 40);
        }

        if (fadeCounter != -1L) {
            drawTextAt(0 + 6, textFont, GameCanvas.getText(251), 64, 80, 33);
            if (cursor == 0) {
                drawTextAt(1, textFont, GameCanvas.getText(0), 64, 102, 33);
            } else {
                drawTextAt(1, textFont, GameCanvas.getText(1), 64, 102, 33);
            }

        } else {
            drawTextAt(1, textFont, GameCanvas.getText(250), 64, 122, 33);
            drawTextAt(1, textFont, GameCanvas.getText(252 + answerChoice), 64, 131, 33);
        }

    }

    private static void drawBottomButtons() throws Exception {
        if (fadeCounter == -1L) {
            return;
        }

        if (fadeCounter != -1L) {
            drawBar(1, 108);
        }

        menuFont.draw(GameCanvas.graphics, 3, 42, 90, 0);
        leftArrow.setPosition(20, 90);
        leftArrow.update(GameCanvas.frameDelta);
        leftArrow.paint();
        exitButton.setPosition(107, 90);
        exitButton.update(GameCanvas.frameDelta);
        exitButton.paint();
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

            short[] widthInfo = textFont.measureLines(textPart, GameCanvas.screenWidth());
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
        menuSlot = 3;
    }

    private static void scrollPages() {
        if (GameCanvas.keyPressed(4)) {
            cursor++;
            // Positions past pageCount - 1 select the item entries, so the upper bound adds
            // itemLabels.length.
            if (cursor > pageCount - 1 + itemLabels.length) {
                cursor = pageCount - 1 + itemLabels.length;
            }

            menuSlot = 3;
        } else if (GameCanvas.keyPressed(3)) {
            cursor--;
            if (cursor < 0) {
                cursor = 0;
            }

            menuSlot = 3;
        }

    }

    private static void drawItemRow(int index) throws Exception {
        int startY = 36;
        String keyText = GameCanvas.getText(198);
        drawText(0, keyText, GameCanvas.screenWidth() >> 1, 36, 17);
        startY += 11;
        keyText = GameCanvas.getText(itemLabels[index]);
        if (keyText.length() > 25) {
            scrollOffset += scrollSpeed;
            if (scrollOffset > 60 || scrollOffset < -60) {
                scrollSpeed = -scrollSpeed;
            }

            // A long label is drawn wrapped. The next row starts below its last line.
            startY = 47 + 11 * (drawTextWidth(1, keyText, GameCanvas.screenWidth() >> 1, 47,
                    GameCanvas.screenWidth() - 2, 0, 0, 17) - 1);
        } else {
            drawText(1, keyText, GameCanvas.screenWidth() >> 1, 47, 17);
        }

        startY += 11;
        // rangeBounds holds two ints per item: the first and last text id, both inclusive.
        for (int pageIndex = rangeBounds[index << 1]; pageIndex <= rangeBounds[(index << 1) + 1]; pageIndex++) {
            String pageText = GameCanvas.getText(pageIndex);
            short[] widthInfo = textFont.measureLines(pageText, GameCanvas.screenWidth());
            drawTextWidth(0, pageText, GameCanvas.screenWidth() >> 1, startY,
                    GameCanvas.screenWidth() - 2, 18, 0, 17);
            startY += 11 * widthInfo[0];
        }

    }

    private static void drawPageBody() throws Exception {
        drawTextWithFont(1, textFont, GameCanvas.getText(42), 64, 35, 33);
        // Cursor values from pageCount up show item entries, indexed from 0.
        if (cursor >= pageCount) {
            drawItemRow(cursor - pageCount);
        } else {
            int startY = 36;
            for (int pageIndex = pageBreaks[cursor]; pageIndex < pageBreaks[cursor + 1]; pageIndex++) {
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
                    textFont.setStyle(italicIndex);
                }

                short[] widthInfo = textFont.measureLines(lineText, GameCanvas.screenWidth());
                drawTextWidth(italicIndex, lineText, GameCanvas.screenWidth() >> 1, startY,
                        GameCanvas.screenWidth(), 18, 0, 17);
                startY += 10 * widthInfo[0];
            }

        }

        // The left arrow is hidden on the first page.
        if (cursor != 0) {
            leftArrow.setAnimation(2, -1);
            leftArrow.setPosition(64, 148);
            leftArrow.paint();
        }

        if (!(cursor < pageCount - 1 + itemLabels.length) || !(cursor < 152)) {
            return;
        }

        exitButton.setAnimation(3, -1);
        exitButton.setPosition(64, 148);
        exitButton.paint();
    }

    private static void loadMenuLabels() {
        menuPage = 0;
        setScreen(3);
        setFrame(-1);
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
        lastTitle = (textIndex - 1) >> 1;
    }

    private static void moveMenuSelection() throws Exception {
        if (GameCanvas.keyPressed(4)) {
            menuPage++;
            // Paging wraps around at both ends.
            if (menuPage > lastTitle) {
                menuPage = 0;
            }

            menuSlot = 3;
        } else if (GameCanvas.keyPressed(3)) {
            menuPage--;
            if (menuPage < 0) {
                menuPage = lastTitle;
            }

            menuSlot = 3;
        }

    }

    private static void drawMenuPage() throws Exception {
        measureText(titleText[menuPage << 1], textFont);
        drawTextAt(1, textFont, titleText[menuPage << 1], 64, 16, 17);
        drawCenteredText(0, titleText[(menuPage << 1) + 1], GameCanvas.screenWidth() >> 1, 73, GameCanvas.screenWidth() - 2, 18, 0);
        leftArrow.setPosition(20, 16);
        exitButton.setPosition(106, 16);
        leftArrow.paint();
        exitButton.paint();
    }

    private static void createButtons() throws Exception {
        buttons = new BitmapFont[5];
        for (int buttonIndex = 0; buttonIndex < 5; buttonIndex++) {
            buttons[buttonIndex] = new BitmapFont();
            // Button images are ids 7 to 11 in order.
            buttons[buttonIndex].load(GameCanvas.loadImage(7 + buttonIndex), 0);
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
        if (GameCanvas.keyPressed(2)) {
            // The cursor moves over a 2 x 5 grid of 0 to 9. Keys 2 and 1 jump a row by 5, while
            // keys 3 and 4 step one and can cross into the other row.
            if (cursor + 5 < 10) {
                cursor += 5;
            }
        } else if (GameCanvas.keyPressed(1)) {
            if (cursor - 5 >= 0) {
                cursor -= 5;
            }
        } else if (GameCanvas.keyPressed(3)) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (GameCanvas.keyPressed(4)) {
            if (cursor < 9) {
                cursor++;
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
                buttons[buttonSlot].setStyle(buttonLayout[buttonIndex * 6 + 1]);
                if (cursor == buttonIndex) {
                    drawCenteredText(0, GameCanvas.getText(buttonLayout[buttonIndex * 6 + 3]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            } else {
                buttons[buttonSlot].setStyle(1);
                if (cursor == buttonIndex) {
                    drawCenteredText(0, GameCanvas.getText(buttonLayout[buttonIndex * 6 + 4]), 64,
                            108, 126, (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
                }
            }

            if (cursor == buttonIndex) {
                cursorSprite.draw(GameCanvas.graphics, 0, drawX + 8, drawY + 8, 0);
            }

            // The icon is skipped while its bit is set in bonusPoints and hideNewBadges is
            // nonzero.
            if ((bonusPoints & (1 << buttonLayout[buttonIndex * 6 + 5])) == 0 || hideNewBadges == 0) {
                buttons[buttonSlot].draw(GameCanvas.graphics, 0, drawX, drawY, 0);
            }
        }

    }

    private static void drawTitle() throws Exception {
        int spriteIndex = 0;
        if (useAltLayout) {
            spriteIndex = altActorIndex;
        } else {
            spriteIndex = actorIndex;
        }

        actorSprites[spriteIndex].draw(GameCanvas.graphics, 0,
                (GameCanvas.screenWidth() + actorSprites[cursor].getWidth(0)) >> 1, 110, 0);
        drawTextWidth(0, GameCanvas.getText(322), GameCanvas.screenWidth() >> 1, 118, 126, 160, 0, 17);
    }

    private static boolean checkAchievements() {
        boolean unlockedAny = false;
        if (cmdIndex == 0) {
            // Thresholds are strict. Bits 0 to 2 apply only when cmdIndex is 0 and bits 3 to 5
            // only when it is 1. Each new bit is also set in bonusPoints.
            if (bestScoreSeen > 8000 && (achievementBits & 1) == 0) {
                achievementBits |= 1;
                bonusPoints |= 1;
                unlockedAny = true;
            }

            if (bestScoreSeen > 12000 && (achievementBits & 2) == 0) {
                achievementBits |= 2;
                bonusPoints |= 2;
                unlockedAny = true;
            }

            if (bestScoreSeen > 15000 && (achievementBits & 4) == 0) {
                achievementBits |= 4;
                bonusPoints |= 4;
                unlockedAny = true;
            }
        } else if (cmdIndex == 1) {
            if (bestScoreSeen > 15000 && (achievementBits & 8) == 0) {
                achievementBits |= 8;
                bonusPoints |= 8;
                unlockedAny = true;
            }

            if (bestScoreSeen > 18000 && (achievementBits & 16) == 0) {
                achievementBits |= 16;
                bonusPoints |= 16;
                unlockedAny = true;
            }

            if (bestScoreSeen > 22000 && (achievementBits & 32) == 0) {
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
        resetQuestion();
        // The screen to return to is saved before switching to screen 0.
        returnScreen = difficulty;
        setScreen(0);
    }

    private static void updateQuestionInput() throws Exception {
        if (GameCanvas.anyKeyDown || GameCanvas.anyKeyUp) {
            attempts = 0;
        }

        refreshInput();
        // comboCount 1 waits for key 18 or a negative keyStates[5], then becomes 5. Case 2
        // confirms as 3 when attempts is nonzero and 4 otherwise. Cases 3 to 5 return to the saved
        // screen, and any other value stays on this screen.
        switch (comboCount) {
            case 1:
                if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.keyPressed(18)) {
                    return;
                }

                comboCount = 5;
                break;

            case 2:
                refreshInput();
                if (GameCanvas.keyPressed(3) || GameCanvas.keyPressed(4)) {
                    attempts = (attempts + 1) & 1;
                    return;
                } else if (GameCanvas.keyPressed(18) || GameCanvas.keyStates[5] < 0) {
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

        setScreen(returnScreen);
    }

    private static void drawChoiceText(int textResId, boolean highlight) throws Exception {
        int baseline = 0;
        if (highlight) {
            baseline = GameCanvas.screenHeight() >> 1;
        } else {
            baseline = 112;
        }

        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, baseline - 9, GameCanvas.screenWidth(), dialogStep + 9);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(0, baseline - 9, GameCanvas.screenWidth() - 1, dialogStep + 9);
        // The box grows through dialogStep. Text appears only at full height, which is 46 + 4 = 50
        // for a screen height of 160, and never for id -1.
        if (dialogStep != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 || textResId == -1) {
            return;
        }

        if (highlight && (comboCount == 2 || comboCount == 3 || comboCount == 4)) {
            drawCenteredText(0, loadMidletText(textResId), GameCanvas.screenWidth() >> 1, baseline + 9, GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        } else {
            drawCenteredText(0, loadMidletText(textResId), GameCanvas.screenWidth() >> 1,
                    baseline + ((GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 >> 1), GameCanvas.screenWidth() - 4,
                    (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20 - 4, 0);
        }

    }

    private static void drawAnswerPanel(int answerText) throws Exception {
        drawChoiceText(answerText, true);
        if (dialogStep != (GameCanvas.screenHeight() >> 2) - (GameCanvas.screenHeight() >> 4) + 20) {
            return;
        }

        int baseline = GameCanvas.screenHeight() >> 1;
        // Only comboCount 2 draws the arrows and the choice label. In state 6 the labels are texts
        // 0 and 1, otherwise 37 and 38.
        if (comboCount == 2) {
            int actionY = baseline + 27 + 2;
            leftArrow.setPosition(40, actionY - 1);
            leftArrow.update(GameCanvas.frameDelta);
            leftArrow.paint();
            exitButton.setPosition(87, actionY - 1);
            exitButton.update(GameCanvas.frameDelta);
            exitButton.paint();
            menuFont.draw(GameCanvas.graphics, 3, 42, actionY - 2, 0);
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

            drawTextWithFont(italicIndex, textFont, GameCanvas.getText(labelId), 64, actionY, 17);
        }

    }

    private static void computeScore() {
        // A zero value is recomputed first, and since zero is also a valid result, it is
        // recomputed on each call in that case.
        if (maxSelectable == 0) {
            computeMaxSelectable();
        }

        columnCount = 0;
        // columnCount becomes the largest first levelTable value over levels 0 to maxSelectable.
        for (int levelIndex = maxSelectable; levelIndex >= 0; levelIndex--) {
            columnCount = GameCanvas.maxOf((levelTable[(levelStats[levelIndex * 5 + 0] * 4) + 0] - 0), columnCount);
        }

    }

    /**
     ** 更新关卡选择逻辑
     */
    private static void updateLevelSelect() throws Exception {
        if (GameCanvas.keyPressed(2)) {
            // The selection index is cursor + 2 * holdTicks, in pairs. The last pair (holdTicks 3)
            // has only one slot, so indices run 0 to 6, matching the seven resourcePaths. Moving
            // right is allowed only while the index is below columnCount.
            if ((holdTicks * 2 + cursor) < columnCount) {
                int boundary = 3 == holdTicks ? 1 : 2;
                cursor++;
                if (cursor >= boundary) {
                    holdTicks++;
                    if (holdTicks >= 4) {
                        holdTicks = 3;
                        cursor--;
                        return;
                    } else {
                        cursor = 0;
                    }
                }

                // The track switches only after 3000 ms with no further moves, so scrolling
                // quickly through entries loads nothing.
                messageTimer = 3000;
                idleTimer = 0;
                setFrame(258 + cursor);
            }

        } else if (GameCanvas.keyPressed(1)) {
            cursor--;
            if (cursor < 0) {
                holdTicks--;
                if (holdTicks < 0) {
                    holdTicks = 0;
                    cursor = 0;
                    return;
                } else {
                    cursor = 1;
                }
            }

            messageTimer = 3000;
            idleTimer = 0;
            setFrame(258 + cursor);
        }

        if (messageTimer > 0) {
            messageTimer -= GameCanvas.frameDelta;
            if (messageTimer <= 0) {
                currentIndex = cursor + 2 * holdTicks;
                frameCounter = 2 * currentIndex + laneIndexA;
                // currentMusic stops the same track from restarting. The old track is unloaded
                // before the new one, and the resource is opened only when nothing is cached for
                // that index.
                if (currentMusic != currentIndex) {
                    if (midiCurrent != 0) {
                        unloadMidi(midiCurrent);
                        stopAndReleaseMidi();
                    }

                    if (cachedAssets[currentIndex] == null) {
                        GameCanvas.openResource(resourcePaths[currentIndex]);
                        ensureMidiLoaded(currentIndex);
                        GameCanvas.closeResource();
                    }

                    playMidi(currentIndex, 1, 0L);
                    currentMusic = currentIndex;
                }
            }
        }

    }
}
