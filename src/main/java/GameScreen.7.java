/**
 * Holds the level-select menu, the saved record, the result particles and the intro and title
 * screens, all in static state.
 */
public final class GameScreen extends GameCanvas {

    static int                   m_currentLevel     = 0;
    /**
     * Indexed by the song value that also picks the difficulty label, so this table and
     * m_difficulty need the same length.
     */
    static final String[]        RESIDS_MIDI        = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};
    static int                   m_packSelect       = 0;

    // per pack: first level, last level and two extra values
    static final int[]           m_levelInfos2      = {0, 1, 224, 234, 2, 3, 225, 235, 4, 5, 226, 236, 6, 7, 227, 237, 8, 9, 228, 238, 10, 11,
                                                        229, 239, 12, 13, 230, 240, 14, 15, 231, 241, 16, 17, 232, 242, 18, 19, 233, 243};

    // qualified access, the table is declared further on
    static final int             m_levelCount       = GameScreen.m_levelTable.length / 5;

    // string ids of the difficulty labels
    static final int[]           m_difficulty       = {216, 217, 218, 219, 220, 221, 222};

    static final int             m_stageCount;
    static final int[]           m_lookupTable;
    static final int[]           m_indexTable;
    static int                   m_counter;
    static int                   m_timer;
    static boolean               m_isActive;
    static int                   m_selection;
    static int                   m_pageIndex;
    static int                   m_packOffsetY;
    private static final int[][] m_pageData;
    static final int[]           m_offsetTable;
    static String                m_titleText;
    static int                   m_cursorY;
    static int                   m_textTop;
    static int                   vPos;
    static int                   g_idleTimer;
    static int                   m_hintState;
    static int                   m_textX;
    static int                   m_lastKey;
    static boolean               m_levelChosen;
    static int                   m_blinkCounter;
    static byte                  m_storedFlags;
    static int[]                 m_levelPoints;
    static int[]                 m_levelScores;
    static int[]                 m_stagePoints;
    static int[]                 m_stageScores;
    static int                   m_unlockedPacks;
    static boolean               m_allUnlocked;
    static int                   achievementBits;
    static int                   bonusScore;
    static BitmapFont[]          m_buttons;
    static int                   m_scoreBonus;
    static int                   m_listTop;
    static int                   m_listOffset;
    static int                   m_maxScore;
    static int                   m_selectedItem;
    static int                   m_nameIndex;
    static BitmapFont            m_common;
    static int                   m_resultType;
    static int                   m_resultStep;

    // offsets inside the saved record
    static final int             OFFSET_LEVEL_POINTS;
    static final int             OFFSET_STAGE_SCORES;
    static final int             OFFSET_STORED_FLAGS;
    static final int             OFFSET_STAGE_POINTS;

    static boolean               dataLoaded;
    static int                   completionPercent;
    static int                   clearFlag;
    static int                   m_settingValue;
    static boolean               audio;
    static Sprite                m_imgUpDown;
    static Sprite                m_imgUpDown2;
    static int                   m_previousLevel;
    static int                   m_maxSelectableLevel;
    static Sprite                m_sprStar2;
    static Sprite                m_sprStar1;
    static int                   lastOffset;
    static int                   m_offsetX;
    static int                   m_levelSelectState;
    static int                   m_animatedScore;
    static int                   m_transitionPos;
    static int                   m_transitionTarget;
    static int                   m_titleTimer;
    static int                   m_currentMIDI;
    static int[]                 m_magic;
    static int                   m_particleTimer;
    static int                   m_magicX;
    static boolean               m_introActive;
    static int                   introTalk;
    static int                   m_introTimer;
    static BitmapFont            m_imgBackground;
    static int                   m_frameCount;
    static int                   m_menuFrame;
    static int                   m_menuTimer;
    static int                   m_menuStep;
    private static byte[][]      cachedAssets;
    private static int           m_loadedMidi;
    static int                   m_midiState;
    static int                   m_resumeDelay;
    static int                   m_midiVolume;
    static int                   m_savedOption;
    static BitmapFont            m_sprHighlight;


    static private int drawWrappedText(int color, String s, int x, int y, int width, int lineSpacing, int extraLines, int anchor) throws Exception {
        m_common.setColor(color);
        short[] arraystring = m_common.computeWidths(s, width);
        // Layout style 11 is used for page type 12 in state 6 and for step 1 of result type 3,
        // style 12 in state 7, and style 10 everywhere else.
        if (m_state == 6 && m_pageData[m_pageIndex][2] == 12 || (m_state == 8 && m_resultType == 3 && m_resultStep == 1)) {
            m_common.drawLayout(m_graphics, s, arraystring, x, y, extraLines, 11, anchor);
        } else if (m_state == 7) {
            m_common.drawLayout(m_graphics, s, arraystring, x, y, extraLines, 12, anchor);
        } else {
            m_common.drawLayout(m_graphics, s, arraystring, x, y, extraLines, 10, anchor);
        }
        // Element 0 of the width array is the line count, which drawCenteredBlock relies on.
        return arraystring[0];
    }

    static private int measureText(String s, BitmapFont font) {
        font.setText(s);
        // The width comes from state filled in by setText, so it has to be read before another
        // setText.
        return BitmapFont.getTextWidth();

    }

    static private void drawString(int color, BitmapFont font, String s, int x, int y, int pos) {
        font.setColor(color);
        font.draw(m_graphics, s, x, y, pos);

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

        short[] lineLengths = m_common.computeWidths(text, width);
        m_common.setColor(color);
        m_common.drawLayout(m_graphics, text, lineLengths, x, y, extraLines, 10, anchor);

    }

    // draws the text vertically centred on y, at most 10 lines tall
    static private void drawCenteredBlock(int color, String s, int x, int y, int width, int lineSpacing, int extraLines) throws Exception {
        int lines = m_common.computeWidths(s, width)[0];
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
        String text = getString(id);

        // parse strings
        String s = getString(18 + m_nameIndex);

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
     * Record layout: byte 0 is the version (101), 1 the audio flag, 2 the setting value, 3 the
     * current level and 4 the saved option. Bytes 5..8, 9..12 and 13..16 hold clearFlag,
     * achievementBits and bonusScore. From 17 there is one score byte per level, followed by the
     * level points, stage scores, stage points and stored-flag blocks at their offsets.
     */
    private static void loadSaveData() {
        byte[]  data = loadRecord("DJ_LEGENDS");

        if (data == null) {
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");

            // Only a missing record sets state 2. A record with another version is also reset and
            // reloaded but leaves the state as it is.
            m_state = 2;

        } else if (data[0] == 101) {
            // record version 101
            dataLoaded = true;

        } else {
            new StringBuffer().append("Invalid RMS data, expected version 101 (stored version is ")
                              .append(data[0]).append(")");
            resetSaveData();
            data = loadRecord("DJ_LEGENDS");
        }

        // Only the value 1 turns audio on.
        audio = data[1] == 1;
        m_savedOption = data[4];
        m_settingValue = data[2];
        m_currentLevel = data[3];

        clearFlag      = data[5] & 0xFF;
        clearFlag    |= ((data[6]  & 0xFF) << 8);
        clearFlag    |= ((data[7]  & 0xFF) << 16);
        clearFlag    |= ((data[8]  & 0xFF) << 24);

        achievementBits = data[9] & 0xFF;
        achievementBits |= (data[10] & 0xFF) << 8;
        achievementBits |= (data[11] & 0xFF) << 16;
        achievementBits |= (data[12] & 0xFF) << 24;

        bonusScore = data[13] & 0xFF;
        bonusScore |= (data[14] & 0xFF) << 8;
        bonusScore |= (data[15] & 0xFF) << 16;
        bonusScore |= (data[16] & 0xFF) << 24;


        // find the pack of the current level
        for (int i = 0; i < m_levelInfos2.length / 4; i++) {
            // Pack i covers levels 2i and 2i+1. If no pack matches, m_packSelect keeps its value.
            if (m_currentLevel >= m_levelInfos2[(i * 4) + 0] && m_currentLevel <= m_levelInfos2[(i * 4) + 1]) {
                new StringBuffer().append("Pack Found = ").append(i);
                m_packSelect = i;
                break;
            }
        }

        // level variables

        for (int i = 0; i < m_levelCount; i++) {
            // A level score is one signed byte, so only 0..127 come back unchanged.
            m_levelScores[i] = data[i + 17];
            // Little-endian. Each byte is masked with 0xFF before shifting so its sign does not
            // spread into the higher bytes. The top byte shifted by 24 restores the sign.
            m_levelPoints[i]          = ((data[(OFFSET_LEVEL_POINTS + (i * 4))] & 0xFF));
            m_levelPoints[i]      |= (((data[(OFFSET_LEVEL_POINTS + (i * 4) + 1)] & 0xFF) << 8));
            m_levelPoints[i]      |= (((data[(OFFSET_LEVEL_POINTS + (i * 4) + 2)] & 0xFF) << 16));
            m_levelPoints[i]      |= (((data[(OFFSET_LEVEL_POINTS + (i * 4) + 3)] & 0xFF) << 24));
        }

        for (int i = 0; i < m_stageCount; i++) {
            m_stageScores[i]  = data[OFFSET_STAGE_SCORES + i];
            m_stagePoints[i]           = ((data[(OFFSET_STAGE_POINTS + (i * 4))] & 0xFF));
            m_stagePoints[i]       |= (((data[(OFFSET_STAGE_POINTS + (i * 4) + 1)] & 0xFF) << 8));
            m_stagePoints[i]       |= (((data[(OFFSET_STAGE_POINTS + (i * 4) + 2)] & 0xFF) << 16));
            m_stagePoints[i]       |= (((data[(OFFSET_STAGE_POINTS + (i * 4) + 3)] & 0xFF) << 24));
        }

        m_storedFlags = data[OFFSET_STORED_FLAGS];

        // highest value of the levels up to the last unlocked pack

        for (int i = 0; i <= m_levelInfos2[(m_unlockedPacks * 4) + 1]; i++) {

            // Column 2 of each level row. m_maxScore is not cleared here, so it keeps the larger
            // of its old value and the table values, then drops by one.
            if (m_maxScore < m_levelTable[(i * 5) + 2]) {
                m_maxScore = m_levelTable[(i * 5) + 2];
            }
        }

        m_maxScore--;

        updateCompletion();
    }


    private static void saveData() {
        // Write Data
        byte[] data = new byte[OFFSET_STAGE_POINTS + 84 + 1];

        data[0] = 101;

        data[1] = (byte) (audio ? 1 : 0);
        data[2] = (byte) m_settingValue;


        // save current level: the first unplayed one of the last unlocked pack
        for (int i = m_levelInfos2[(m_unlockedPacks * 4) + 0]; i <= m_levelInfos2[(m_unlockedPacks * 4) + 1]; i++) {
            if (m_levelScores[i] == 0) {
                data[3] = (byte) i;
                break;
            }
        }

        data[4] = (byte) m_savedOption;


        data[5]  = (byte)  (clearFlag & 0xFF);
        data[6]  = (byte) ((clearFlag & 0xFF00) >> 8);
        data[7]  = (byte) ((clearFlag & 0xFF0000) >> 16);
        // The arithmetic shift fills the top bits with the sign, but the byte cast keeps only the
        // low eight bits, so negative values still round-trip.
        data[8]  = (byte) ((clearFlag & 0xFF000000) >> 24);

        // achievements - 4
        data[9]   = (byte) (achievementBits & 0xFF);
        data[10]  = (byte) ((achievementBits & 0xFF00) >> 8);
        data[11]  = (byte) ((achievementBits & 0xFF0000) >> 16);
        data[12]  = (byte) ((achievementBits & 0xFF000000) >> 24);

        // bonus marks 4
        data[13]  = (byte) (bonusScore & 0xFF);
        data[14]  = (byte) ((bonusScore & 0xFF00) >> 8);
        data[15]  = (byte) ((bonusScore & 0xFF0000) >> 16);
        data[16]  = (byte) ((bonusScore & 0xFF000000) >> 24);

        for (int i = 0; i < m_levelCount; i++) {
            data[i + 17] = (byte) m_levelScores[i];
            data[(OFFSET_LEVEL_POINTS + (i * 4))] = (byte) (m_levelPoints[i] & 0xFF);
            data[(OFFSET_LEVEL_POINTS + (i * 4) + 1)] = (byte) ((m_levelPoints[i] & 0xFF00) >> 8);
            data[(OFFSET_LEVEL_POINTS + (i * 4) + 2)] = (byte) ((m_levelPoints[i] & 0xFF0000) >> 16);
            data[(OFFSET_LEVEL_POINTS + (i * 4) + 3)] = (byte) ((m_levelPoints[i] & 0xFF000000) >> 24);
        }
        for (int i = 0; i < m_stageCount; i++) {
            data[i + OFFSET_STAGE_SCORES] = (byte) m_stageScores[i];
            data[(OFFSET_STAGE_POINTS + (i * 4))] = (byte) (m_stagePoints[i] & 0xFF);
            data[(OFFSET_STAGE_POINTS + (i * 4) + 1)] = (byte) ((m_stagePoints[i] & 0xFF00) >> 8);
            data[(OFFSET_STAGE_POINTS + (i * 4) + 2)] = (byte) ((m_stagePoints[i] & 0xFF0000) >> 16);
            data[(OFFSET_STAGE_POINTS + (i * 4) + 3)] = (byte) ((m_stagePoints[i] & 0xFF000000) >> 24);
        }

        data[OFFSET_STORED_FLAGS] = m_storedFlags;



        saveRecord("DJ_LEGENDS", data);

        dataLoaded = true;
        updateCompletion();
    }


    private static void resetSaveData() {
        // Handles resetting saved data
        for (int i = 0; i < m_levelScores.length; i++) {
            m_levelPoints[i] = 0;
            m_levelScores[i] = 0;
        }
        for (int i = 0; i < m_stagePoints.length; i++) {
            m_stagePoints[i] = 0;
            m_stageScores[i] = 0;
        }
        m_storedFlags    = 0;
        m_unlockedPacks  = 0;
        m_maxScore       = 0;
        m_currentLevel   = 0;
        m_packSelect     = 0;
        m_selectedItem   = 0;
        clearFlag        = 0;
        m_nameIndex      = -1;
        m_settingValue   = 0;
        m_maxSelectableLevel = 0;
        m_listOffset     = 0;
        m_listTop        = 0;
        resetScrolling();
        achievementBits = 0;
        bonusScore = 0;

        // achievementBits is 0 here, so every level that has a button (column 3 not -1) gets
        // colour 1.
        for (int i = 0; i < m_levelCount; i++) {
            if (m_levelTable[(i * 5) + 3] != -1) {
                if ((achievementBits & (1 << m_levelTable[(i * 5) + 3])) != 0) {
                    m_buttons[m_levelTable[(i * 5) + 3]].setColor(0);
                } else {
                    m_buttons[m_levelTable[(i * 5) + 3]].setColor(1);
                }
            }
        }

        // saveData sets dataLoaded to true, so it has to be cleared after this call, not before.
        saveData();
        m_allUnlocked = false;
        dataLoaded = false;
    }



    private static void updateCompletion() {
        int completed = m_levelCount;

        for (int i = 0; i < m_levelCount; i++) {
            if (m_levelScores[i] == 0) {
                completed--;
            }
        }

        // Integer percent of levels with a nonzero score, for example 7 of 20 gives 35.
        // m_levelCount must be above 0.
        completionPercent    = completed * 100 / m_levelCount;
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




    private static void updateGame() throws Exception {
        updateLevelMenu();
    }

    // Level select

    private static void computeMaxSelectable() {
        m_maxSelectableLevel = -1;
        // Find out which level the user is up to
        if (m_allUnlocked) {

            // All unlocked, allow to select
            m_maxSelectableLevel = 19;
            return;

        }

        // 19 is the last level of the last pack in m_levelInfos2.
        for (int i = 19; i >= 0; i--) {
            if (m_levelScores[i] > 0) {
                m_maxSelectableLevel = i;
                break;
            }
        }
        // With no scored level the result is 1. A highest scored level of 0 or 1 gives 2, and a
        // highest of 5 gives 6. The result is capped at 19 below.
        if (m_maxSelectableLevel == -1) {
            // first level
            m_maxSelectableLevel = 1;
        } else if (m_maxSelectableLevel < 2) {
            m_maxSelectableLevel = 2;
        } else {
            m_maxSelectableLevel++;
        }

        if (m_maxSelectableLevel > 19) {
            m_maxSelectableLevel = 19;
        }
    }


    private static void drawLevelList() throws Exception {
        int i = m_levelInfos2[m_packSelect * 4]   + vPos;
        int y = 35;
        int lineHeight = m_sprHighlight.getFrameHeight(2) + 10;

        int menuOffset = 0;

        while (i <= m_levelInfos2[(m_packSelect * 4) + 1]) {
            // Rows past m_maxSelectableLevel are skipped and take up no line.
            if (i <= m_maxSelectableLevel) {
                Sprite spr = m_sprStar1;
                int starN = 0;

                if (m_levelSelectState == 2 && i == m_previousLevel) {
                    starN = ratingFromScore(m_animatedScore);
                } else {
                    starN = ratingFromScore(m_levelScores[i]);
                }

                // Column 0 of a level row is a song index. Column 0 of that song's four-value row
                // picks both the difficulty label here and the entry in RESIDS_MIDI, so it must
                // stay in 0..6.
                String s = getString(m_difficulty[m_songInfo[(m_levelTable[(i * 5) + 0] * 4) + 0] - 0]);

                // On selected state
                int labelColor = 0;
                if (i == m_currentLevel) {
                    m_sprHighlight.drawFrame(m_graphics, 2, 0, y, 0);
                    spr = m_sprStar2;
                    labelColor = 1;

                    // blink the chosen level
                    if (m_levelChosen && m_blinkCounter++ % 6 < 2) {
                        labelColor = 0;
                    }

                }

                for (int star = 0; star < starN; star++) {
                    spr.setPosition(5 + star * 8, y + 4);
                    spr.nextFrame();
                }

                if (s.length() > 25) {

                    // long names scroll back and forth
                    lastOffset += m_offsetX;

                    // The offset reverses once it passes 60 either way. Every long row drawn in a
                    // frame advances the same offset.
                    if (lastOffset > 60 || lastOffset < -60) {
                        m_offsetX = -m_offsetX;
                    }

                    drawString(labelColor, m_common, s, 5 + m_textX + lastOffset, y + 10, 4);

                } else {

                    drawString(labelColor, m_common, s, 5 + m_textX, y + 10, 4);

                }


                y += lineHeight;
            }
            i++;
        }

        m_sprStar2.update(g_frame);
        m_sprStar1.update(g_frame);

    }

    private static void drawNavigationArrows() throws Exception {

        if (m_levelSelectState == 5 || m_levelSelectState == 3) {
            return;
        }

        if (m_pageData[m_pageIndex].length == 5) {
            return;
        }

        int frame = -1;

        // pack up
        if (m_packSelect > 0) {
            m_imgUpDown.setPosition(46, 148);
            m_imgUpDown.update(g_frame);
            m_imgUpDown.nextFrame();
            frame = m_imgUpDown.currentFrame;
        }

        // pack down
        if (m_allUnlocked == false && m_packSelect < m_unlockedPacks || m_allUnlocked == true && m_packSelect < (m_levelInfos2.length / 4) - 1) {
            m_imgUpDown2.setPosition(64, 142);
            // Copies the up arrow's frame so both arrows animate in step.
            if (frame != -1) {
                m_imgUpDown2.setFrame(frame);
            } else {
                m_imgUpDown2.update(g_frame);
            }

            m_imgUpDown2.nextFrame();
        }

        // The title strip appears only once the 3000 countdown has dropped below 1500, and stays
        // until it runs out.
        if (m_titleTimer > 0 && m_titleTimer < 1500) {
            m_graphics.setColor(0);
            m_graphics.fillRect(0, 73, 128, 14);
            drawCenteredText(1, m_titleText, 64, 80, 3);
        }
    }


    private static void updateLevelMenu() throws Exception {

        setScreen(2);

        // cursor input
        if (m_levelSelectState != 5 && m_levelChosen == false) {
            // Pack index times two plus the row is the current level, so moving down stops at
            // m_maxSelectableLevel. Passing row 1 wraps to row 0 of the next pack.
            if (isKeyPressed(2) && m_packSelect * 2 + m_packOffsetY < m_maxSelectableLevel) {
                m_packOffsetY++;

                if (m_packOffsetY >= 2) {
                    m_packOffsetY = 0;
                    m_packSelect++;
                }
                m_currentLevel = m_levelInfos2[(m_packSelect * 4) + 0] + m_packOffsetY;

                g_idleTimer = 0;

                // show the level title
                m_titleTimer = 3000;


            }

            if (isKeyPressed(1)) {
                if (m_packOffsetY > 0) {
                    m_packOffsetY--;
                } else if (m_packOffsetY == 0 && m_packSelect > 0) {
                    m_packSelect--;
                    m_packOffsetY = 1;
                }

                if (m_packOffsetY != 0 || m_packSelect != 0) {
                    g_idleTimer = 0;
                    // m_currentLevel still holds the level from before the move, so the sound id
                    // follows that level. Pressing up at the very first level plays nothing.
                    playSfx(258 + m_currentLevel);
                }
                m_currentLevel = m_levelInfos2[(m_packSelect * 4) + 0] + m_packOffsetY;

                // show the level title
                m_titleTimer = 3000;

            }
        }

        switch (m_levelSelectState) {
        case 1:

            if (m_titleTimer > 0) {
                m_titleTimer  -= g_frame;

                // play the music of the selected level once the title is gone
                if (m_titleTimer <= 0 && m_currentMIDI != m_songInfo[(m_levelTable[(m_currentLevel * 5) + 0] * 4) + 0]) {
                    m_currentMIDI = m_songInfo[(m_levelTable[(m_currentLevel * 5) + 0] * 4) + 0];
                    if (m_loadedMidi != 0) {
                        unloadMidi(m_loadedMidi);
                        stopAndReleaseMidi();
                    }

                    // A null slot means the track still has to be loaded.
                    if (cachedAssets[m_currentMIDI] == null) {
                        loadResource(RESIDS_MIDI[m_currentMIDI]);
                        ensureMidiLoaded(m_currentMIDI);
                        commit();
                    }

                    playMidi(m_songInfo[(m_levelTable[(m_currentLevel * 5) + 0] * 4) + 0], 1, 0L);
                    return;
                }
            }
            break;
        case 2:
            m_animatedScore += 2;

            // advance
            m_animatedScore = m_levelScores[m_previousLevel] + 1;

            if (m_animatedScore > m_levelScores[m_previousLevel]) {
                if (isStageComplete()) {
                    m_levelSelectState = 3;
                    setQuestion(1);
                    return;
                }
                m_levelSelectState = 1;
                return;
            }
            break;
        case 3:
            // Unlocked
            if (m_scoreBonus == 5) {

                m_levelSelectState = 1;
                m_unlockedPacks++;
                m_packSelect = m_unlockedPacks;

                m_currentLevel = m_levelInfos2[(m_packSelect * 4) + 0];

                new StringBuffer().append("> Pack Unlocked = ").append(m_unlockedPacks);

                setState(4);

                playSfx(327 + m_unlockedPacks);

                g_idleTimer = 0;

                saveData();
                return;
            }
            break;
        case 4:
            // Saves only once the transition has reached its target.
            if (m_transitionPos == m_transitionTarget) {
                g_idleTimer = 1000;

                saveData();

                m_levelSelectState = 1;
                return;

            }
            break;
        case 5:
            setScreen(20);
            if (m_transitionPos == m_transitionTarget) {
                exitLevelSelect();
            }
            break;
        default:
            break;
        }

    }


    private static void drawMenuLabel(int y) {
        m_sprHighlight.drawFrame(m_graphics, 1, 0, y, 0);
    }




    private static void initParticles() {
        if (m_magic == null) {
            m_magic = new int[40];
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

        if (m_resultType == 4) {
            m_magicX = 4;
        } else if (m_resultType == 2) {
            m_magicX = 2;
        } else if (m_resultType == 1) {
            m_magicX = 0;
        } else {
            m_magicX = 8;
        }
    }

    private static void clearParticleLife() {

        m_magicX = 0;


    }



    // each particle packs x offset, y offset, x speed and y speed into one byte each
    private static void updateParticles() {
        // The life is lowered before the test, so a life of 4 gives three reseeds and a life of 1
        // or 0 gives none. Once it is 0, updateParticleOffsets neither moves nor draws anything.
        m_magicX--;
        if (m_magicX <= 0) {
            return;
        }

        for (int i = 0; i < m_magic.length; i++) {
            m_magic[i]  &= 0xFFFFFF00;
            m_magic[i]  |= (((byte) randomInt(0, 6)) & 0xFF);

            m_magic[i]  &= 0xFFFF00FF;
            m_magic[i]  |= (((byte) randomInt(0, 6)) & 0xFF) << 8;

            m_magic[i]  &= 0xFF00FFFF;
            m_magic[i]  |= (((byte) randomInt(1, 10)) & 0xFF) << 16;

            m_magic[i]  &= 0xFFFFFF;
            m_magic[i]  |= (((byte) randomInt(1, 10)) & 0xFF) << 24;

        }
        m_particleTimer = 10;

    }


    private static void releaseParticles() {
        m_magic = null;
    }



    private static void updateParticleOffsets() throws Exception {


        if (m_magicX <= 0) {
            return;
        }

        if (m_magic != null && (m_state == 6 || m_resultType == 4 || m_resultType == 2)) {
            // move each offset by its speed
            for (int i = 0; i < m_magic.length; i++) {
                // Each offset byte grows by its speed byte and wraps within 0..255, because the
                // sum is masked before it goes back into its slot. Example: offset 250 plus speed
                // 9 gives 3.
                m_magic[i] = m_magic[i] & 0xFFFFFF00 | ((m_magic[i] & 0xFF) + ((m_magic[i] & 0xFF0000) >> 16)) & 0xFF;
                m_magic[i] = m_magic[i] & 0xFFFF00FF | ((((m_magic[i] & 0xFF00) >> 8) + ((m_magic[i] & 0xFF000000) >> 24)) & 0xFF) << 8;
            }
            drawParticles();
            return;
        }

    }

    private static void drawParticles() throws Exception {

        setColor(0xFFFFFF);

        // one quarter of the particles per screen direction
        for (int i = 0; i < m_magic.length; i++) {

            // Each group of ten is mirrored into one quadrant around a point 6 px up and left of
            // the screen centre. Indices 30..39 draw right and down, 20..29 left and down, 10..19
            // right and up, and 0..9 left and up.
            if (i >= 30) {
                fillRect((getScreenWidth() >> 1) - 6 + (m_magic[i] & 0xFF), (getScreenHeight() >> 1) - 6 + ((m_magic[i] & 0xFF00) >> 8), 2, 2);

            } else if (i >= 20) {
                fillRect((getScreenWidth() >> 1) - 6 - (m_magic[i] & 0xFF), (getScreenHeight() >> 1) - 6 + ((m_magic[i] & 0xFF00) >> 8), 2, 2);
            } else if (i >= 10) {
                fillRect((getScreenWidth() >> 1) - 6 + (m_magic[i] & 0xFF), (getScreenHeight() >> 1) - 6 - ((m_magic[i] & 0xFF00) >> 8), 2, 2);
            } else {
                fillRect((getScreenWidth() >> 1) - 6 - (m_magic[i] & 0xFF), (getScreenHeight() >> 1) - 6 - ((m_magic[i] & 0xFF00) >> 8), 2, 2);
            }
        }

        m_particleTimer--;
        if (m_particleTimer <= 0) {
            updateParticles();
        }

    }

    private static void resetIntro() throws Exception {

        introTalk = 0;

        initParticles();
        setParticleLife();
        m_introTimer = 0;

    }

    private static void stopIntro() {
        m_introActive = false;
        releaseParticles();
    }

    private static void updateIntro() throws Exception {
        drawIntro();

        // Particles move only while the first intro page is up. After 3000 the second line appears
        // and the screen switches.
        if (introTalk == 0) {
            updateParticleOffsets();

            m_introTimer += g_frame;
            if (m_introTimer >= 3000) {
                introTalk = 1;
                setScreen(0);
            }
        }

    }


    private static void drawIntro() throws Exception {
        m_textTop = (getScreenHeight() >> 2) - (getScreenHeight() >> 4) + 20;

        drawCenteredBlock(0, loadMidletText(24), (getScreenWidth()) >> 1, 80, 126, 160, 0);

        if (m_introTimer >= 3000) {
            drawCenteredText(0, loadMidletText(295), getScreenWidth() >> 1, 120, 3);
        }

    }


    private static void drawTitle() throws Exception {
        m_textTop = (getScreenHeight() >> 2) - (getScreenHeight() >> 4) + 20;

        drawCenteredBlock(0, loadMidletText(25),   (getScreenWidth()) >> 1, 80, 126, 160, 0);

        if (m_hintState == 0) {
            drawCenteredText(0, getString(295), getScreenWidth() >> 1, getScreenHeight() - 18, 3);
        }
    }

    private static void releaseBackground() {
        m_imgBackground = null;

    }


    private static void updateMainLoop()
        throws Exception {

        // Every skip request restarts the 2000 countdown before the music resumes.
        if (g_skipRequested) {
            m_resumeDelay = 2000;

        }

        if (m_resumeDelay > 0) {
            m_resumeDelay -= g_frame;
            if (m_resumeDelay <= 0) {
                resumeMusic();

            }
        }

        m_frameCount++;

        // Return before drawing, because drawMainScreen draws m_imgBackground, which was just
        // released.
        if (m_keyStates[5] < 0) {

            releaseBackground();
            m_state = 6;
            return;
        }

        drawMainScreen();
    }



    private static void drawMainScreen() throws Exception {

        m_imgBackground.drawFrame(m_graphics, 0, 0, 0, 0);

        // blinking prompt
        if (((m_frameCount >> 2) & 1) == 0) {
            drawCenteredText(0, getString(295), getScreenWidth() >> 1, 142, 3);
        }

        drawCenteredText(0, getString(50), getScreenWidth() >> 1, 151, 17);

    }

}
