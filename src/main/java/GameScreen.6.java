import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	static int levelIndex = 0;

	static final String[] resourcePaths = {"/4", "/5", "/6", "/7", "/8", "/9", "/10"};

	static final int configCount;

	static final int[] layoutTable;

	static final int[] timingTable;

	static BitmapFont[] hudSprites;

	static Animation[] laneAnimations;

	static Animation gainAnimation;

	static Animation meterAnimation;

	static boolean paused;

	static int softkeyMode;

	static int menuCursor;

	static int soundVolume;

	static int menuOffsetX;

	static boolean selectionConfirmed;

	static int confirmTimer;

	static int resultValue;

	static boolean optionFlag;

	static boolean redrawFlag;

	static int subMenuState;

	static int menuMode;

	static int previousSoftkeyMode;

	static BitmapFont mainFont;

	static BitmapFont digitFont;

	static int score;

	static int playState;

	static int backgroundIndex;

	static final Image[] backgrounds;

	static int popupX;

	static int popupY;

	static long songTime;

	static long gameOverTime;

	static boolean showWarning;

	static int missCount;

	static int missStreak;

	static int combo;

	static int satisfactionLevel;

	static int comboMultiplier;

	static int bonusMultiplier;

	static int satisfaction;

	static int hitBonus;

	static int bonusGainFactor;

	static int gainRange;

	static int lossRange;

	static int bonusLossFactor;

	static int missPenaltyRate;

	static int progressStep;

	static int progressScale;

	static boolean bonusActive;

	static int bonusMeter;

	static int bonusTimeLeft;

	static byte[][] noteMap;

	static int noteRows;

	static int noteCols;

	static int noteIndex;

	static short[] laneBuffer;

	static int laneCount;

	static int[] levelConfig;

	static int alertLevel;

	static int viewRow;

	static int viewStart;

	static int viewEnd;

	static int viewColumn;

	static int cursorColumn;

	static int cursorRow;

	static int cursorTimer;

	static int pauseSelection;

	static int popupTimer;

	static int messageTimer;

	static int popupTextId;

	static int messageTextId;

	static int bonusReadyTimer;

	static int satisfactionBar;

	static int bonusBar;

	static int bonusMeterState;

	static int helpPage;

	static int lastSatisfactionBar;

	static int lastScore;

	static int lastBonusBar;

	static int lastMultiplier;

	static int lastComboStep;

	static int pauseState;

	static int warningTimer;

	static int endMessageId;

	static final int maxLanes;

	static boolean resumeAvailable;

	static Animation leftArrow;

	static Animation rightArrow;

	static int savedMenuCursor;

	static int savedSoftkeyMode;

	static int savedState;

	static boolean altTable;

	static boolean soundOn;

	static BitmapFont softkeySprite;

	static BitmapFont cursorSprite;

	private static void startBonus() {
		bonusActive = true;
		bonusMultiplier = 2;
		bonusTimeLeft = 10000;
	}

	private static void chargeBonus() {
		// Charging is ignored while a bonus runs, so the drain in updateBonus is not disturbed.
		if (bonusActive) {
			return;
		}
		addProgress();
		gainAnimation.setAnimation(8, 1);
		// A meter already in the ready state (2) is not dropped back to the charging animation.
		if (bonusMeterState != 2) {
			bonusMeterState = 1;
		}
	}

	private static void addProgress() {
		bonusMeter += progressStep * progressScale;
		// Clamps to exactly fullScale, because the bonus trigger and the ready display test
		// bonusMeter == fullScale.
		if (bonusMeter + 1 > GameCanvas.fullScale) {
			bonusMeter = GameCanvas.fullScale;
		}
	}

	private static void updateBonus() throws Exception {
		if (bonusActive && !paused) {
			bonusTimeLeft -= GameCanvas.frameTime;
			// Drains the meter linearly over the 10000 units set by startBonus. With 5000 left the
			// meter is half of fullScale.
			bonusMeter = GameCanvas.fromFixed(GameCanvas.toFixed(GameCanvas.fullScale) / 10000 * bonusTimeLeft);
			if (bonusTimeLeft <= 0) {
				bonusMeter = 0;
				bonusMultiplier = 1;
				bonusActive = false;
				bonusMeterState = 0;
			}
		}
	}

	private static void clearLaneBuffer() {
		// laneBuffer must hold at least 26 entries.
		for (int i = 25; i >= 0; i--) {
			laneBuffer[i] = 0;
		}
	}

	private static int highThreshold() {
		return levelConfig[15];
	}

	private static int midThreshold() {
		return levelConfig[14];
	}

	private static int satisfactionPercent() {
		return GameCanvas.fromFixed(satisfaction * 100);
	}

	private static void initLevelStats() {
		satisfaction = GameCanvas.toFixed(levelConfig[2]) / 100;
		hitBonus = GameCanvas.toFixed(levelConfig[8]);
		bonusGainFactor = GameCanvas.toFixed(levelConfig[11]) / 100;
		bonusLossFactor = GameCanvas.toFixed(levelConfig[12]) / 100;
		gainRange = GameCanvas.toFixed(levelConfig[4] - levelConfig[3]);
		lossRange = GameCanvas.toFixed(levelConfig[6] - levelConfig[5]);
		missPenaltyRate = GameCanvas.fixedDiv(GameCanvas.toFixed(levelConfig[7]), GameCanvas.toFixed(100));
		bonusActive = false;
		alertLevel = 0;
		gameOverTime = -1L;
	}

	/** 根据击中或失误更新满意度 */
	private static void updateSatisfactionMeter(boolean hit) {
		if (hit) {
			int baseGain;
			int gain = (baseGain = GameCanvas.toFixed(levelConfig[3])) + GameCanvas.fixedMul(gainRange, GameCanvas.fullScale - satisfaction);
			if (bonusActive) {
				gain = GameCanvas.fromFixed(gain * bonusGainFactor);
			}
			new StringBuffer().append("Gain = ").append(GameCanvas.fromFixed(gain));
			satisfaction += GameCanvas.fixedDiv(gain, GameCanvas.toFixed(100));
			new StringBuffer().append("Satisfaction = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(satisfaction, GameCanvas.toFixed(100))));
			missStreak = 0;
		} else {
			int baseLoss;
			// Loss uses levelConfig[5] and [6] the same way, then grows by missStreak times
			// levelConfig[7] percent. For example, [5]=2, [6]=6, 50%, streak 3 and [7]=10 give 4 *
			// 1.3 = 5.2 points.
			int loss = (baseLoss = GameCanvas.toFixed(levelConfig[5])) + GameCanvas.fixedMul(lossRange, satisfaction);
			int adjust = GameCanvas.fixedMul(GameCanvas.toFixed(missStreak), missPenaltyRate);
			new StringBuffer().append("Before adjust = ").append(GameCanvas.fromFixed(loss));
			new StringBuffer().append("Adjust = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(adjust, GameCanvas.toFixed(100)))).append("%");
			int totalLoss = loss + GameCanvas.fixedMul(loss, adjust);
			if (bonusActive) {
				totalLoss += GameCanvas.fromFixed(totalLoss * bonusLossFactor);
			}
			new StringBuffer().append("Loss = ").append(GameCanvas.fromFixed(totalLoss));
			satisfaction -= GameCanvas.fixedDiv(totalLoss, GameCanvas.toFixed(100));
			new StringBuffer().append("Satisfaction = ").append(GameCanvas.fromFixed(GameCanvas.fixedMul(satisfaction, GameCanvas.toFixed(100))));
			missStreak++;
		}
		if (satisfaction > GameCanvas.fullScale) {
			satisfaction = GameCanvas.fullScale;
		}
		// levelConfig[15] and [14] are compared with satisfaction as stored, so they must be in
		// the same fixed-point units as satisfaction.
		if (satisfaction >= levelConfig[15]) {
			satisfactionLevel = 3;
		} else if (satisfaction >= levelConfig[14]) {
			satisfactionLevel = 2;
		} else {
			satisfactionLevel = 1;
		}
		if (satisfaction < 0) {
			satisfaction = 0;
			// The -1 sentinel from initLevelStats makes the game-over path run only once, even
			// though later misses keep pushing satisfaction below zero.
			if (gameOverTime == -1L) {
				gameOverTime = songTime;
				try {
					stopMusic();
					finishGame();
				} catch (Exception ex) {
					new StringBuffer().append("updateSatisfactionMeter Exception: ").append(ex.toString());
				}
				endMessageId = 21;
				return;
			}
		} else if (satisfaction > GameCanvas.fullScale) {
			satisfaction = GameCanvas.fullScale;
		}
	}

	private static void resetLaneAnimations() {
		for (int i = 0; i <= 2; i++) {
			laneAnimations[i].setAnimation(5, -1);
		}
	}

	private static boolean isLaneFree(int lane) {
		// Requires viewColumn + 4 to stay inside the row. A lane is free only when none of the
		// five visible cells holds 2.
		if (noteMap[lane][viewColumn] != 2 && noteMap[lane][viewColumn + 1] != 2 && noteMap[lane][viewColumn + 2] != 2 && noteMap[lane][viewColumn + 3] != 2
				&& noteMap[lane][viewColumn + 4] != 2) {
			return true;
		}
		return false;
	}

	private static void updateLaneAnimations() {
		for (int i = 0; i <= 2; i++) {
			laneAnimations[i].update(GameCanvas.frameTime);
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
		if (laneAnimations[lane - 1].current == animation && direction > 0) {
			laneAnimations[lane - 1].setAnimation(-1, 1);
		}
		laneAnimations[lane - 1].setAnimation(animation, direction);
	}

	private static void checkBonusTrigger() throws Exception {
		// The bonus starts only on a completely full meter, in playState 2, and never while one is
		// running.
		if (GameCanvas.isKeyPressed(6) && bonusMeter == GameCanvas.fullScale && playState == 2 && !bonusActive) {
			startBonus();
		}
	}

	private static void confirmMenuItem() throws Exception {
		if (menuCursor == 1) {
			if (resumeAvailable && menuMode != 2 && menuMode != 1) {
				setGameState(2);
				return;
			}
		} else if (menuCursor == 0) {
			soundOn = !soundOn;
			if (soundOn) {
				soundVolume = 100;
				return;
			}
			// Turning sound off mutes and then saves the options.
			muteSound();
			saveOptions();
		}
	}

	/**
	 * Two items: 0 toggles sound, 1 resumes. Item 1 is skipped when there is nothing to resume,
	 * and moving past either end wraps.
	 */
	private static void moveMenuCursor() throws Exception {
		if (GameCanvas.isKeyPressed(2)) {
			menuCursor++;
			if (!resumeAvailable && menuCursor == 1) {
				menuCursor++;
			}
			if (menuCursor < 2) {
				return;
			}
		} else {
			if (!GameCanvas.isKeyPressed(1)) {
				return;
			}
			menuCursor--;
			if (!resumeAvailable && menuCursor == 1) {
				menuCursor--;
			}
			if (menuCursor >= 0) {
				return;
			}
			if (resumeAvailable) {
				menuCursor = 1;
				return;
			}
		}
		menuCursor = 0;
	}

	private static void drawMenuItems() throws Exception {
		int x = GameCanvas.screenWidth() >> 4;
		int row = 0;
		String soundText;
		if (soundOn) {
			soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(280)).toString();
		} else {
			soundText = new StringBuffer().append(GameCanvas.getText(276)).append(" ").append(GameCanvas.getText(281)).toString();
		}
		// Row spacing matches drawMenuCursor, which places the cursor at 45 + row * lineHeight.
		int lineHeight = cursorSprite.frameHeight(0) + 3;
		int y = 0 * lineHeight + 45 + 3;
		if (menuCursor == 0) {
			drawText(1, mainFont, soundText, x + menuOffsetX, y, 20);
		} else {
			drawText(0, mainFont, soundText, x + menuOffsetX, y, 20);
		}
		String resumeText = GameCanvas.getText(279);
		int nextY = y + lineHeight;
		if (menuCursor == 1) {
			drawText(1, mainFont, resumeText, x + menuOffsetX, nextY, 20);
			return;
		}
		if (resumeAvailable) {
			drawText(0, mainFont, resumeText, x + menuOffsetX, nextY, 20);
			return;
		}
		// 不可选时用灰色绘制
		drawText(2, mainFont, resumeText, x + menuOffsetX, nextY, 20);
	}

	private static void drawMenuCursor() {
		if (menuMode != 2 && menuMode != 1) {
			cursorSprite.drawFrame(GameCanvas.graphics, 1, 0, menuCursor * (cursorSprite.frameHeight(0) + 3) + 45, 0);
			return;
		}
	}

	private static void drawPauseMenu() throws Exception {
		// Not drawn while the help page (state 1) or state 6 is showing. Rows sit 14 px apart from
		// y 20, and the cursor is drawn 3 px above each row.
		if (pauseState != 1 && pauseState != 6) {
			drawMenuBackground();
			int offset = 0;
			cursorSprite.drawFrame(GameCanvas.graphics, 1, 0, 17 + pauseSelection * 14, 0);
			int palette0 = pauseSelection == 0 ? 1 : 0;
			// While confirming, the selected item uses palette 0 whenever confirmTimer mod 6 is
			// 3..5. It flashes every 3 frames.
			if (selectionConfirmed && palette0 == 1 && confirmTimer % 6 > 2) {
				palette0 = 0;
			}
			drawText(palette0, mainFont, GameCanvas.getText(15), 15, 20, 20);
			int palette1 = pauseSelection == 1 ? 1 : 0;
			if (selectionConfirmed && palette1 == 1 && confirmTimer % 6 > 2) {
				palette1 = 0;
			}
			drawText(palette1, mainFont, GameCanvas.getText(5), 15, 34, 20);
			int palette2 = pauseSelection == 2 ? 1 : 0;
			if (selectionConfirmed && palette2 == 1 && confirmTimer % 6 > 2) {
				palette2 = 0;
			}
			drawText(palette2, mainFont, GameCanvas.getText(6), 15, 48, 20);
			int palette3 = pauseSelection == 3 ? 1 : 0;
			if (selectionConfirmed && pauseSelection == 3 && confirmTimer % 6 > 2) {
				palette3 = 0;
			}
			String soundText;
			if (soundOn) {
				soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(11)).toString();
			} else {
				soundText = new StringBuffer().append(GameCanvas.getText(13)).append(" ").append(GameCanvas.getText(12)).toString();
			}
			drawText(palette3, mainFont, soundText, 15, 62, 20);
			int palette4 = pauseSelection == 4 ? 1 : 0;
			if (selectionConfirmed && pauseSelection == 4 && confirmTimer % 6 > 2) {
				palette4 = 0;
			}
			drawText(palette4, mainFont, GameCanvas.getText(8), 15, 76, 20);
			int palette5 = pauseSelection == 5 ? 1 : 0;
			if (selectionConfirmed && pauseSelection == 5 && confirmTimer % 6 > 2) {
				palette5 = 0;
			}
			drawText(palette5, mainFont, GameCanvas.getText(9), 15, 90, 20);
			int palette6 = pauseSelection == 6 ? 1 : 0;
			if (selectionConfirmed && pauseSelection == 6 && confirmTimer % 6 > 2) {
				palette6 = 0;
			}
			drawText(palette6, mainFont, GameCanvas.getText(10), 15, 104, 20);
			return;
		}
	}

	private static void drawMenuBackground() throws Exception {
		drawBackground();
	}

	private static void setSoftkeyMode(int mode) {
		softkeyMode = mode;
	}

	private static void drawSoftkeys() {
		// Nothing is drawn in mode 20, or when the sprite is missing in a non-zero screen mode.
		if (softkeySprite == null && GameCanvas.screenMode != 0 || softkeyMode == 20) {
			return;
		}
		if (softkeyMode == 0 || softkeyMode == 1 || softkeyMode == 2) {
			softkeySprite.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenHeight() - softkeySprite.frameHeight(2), 0);
		}
		if (softkeyMode == 1 || softkeyMode == 4) {
			softkeySprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.screenWidth() - softkeySprite.frameWidth(2), GameCanvas.screenHeight() - softkeySprite.frameHeight(2), 0);
		}
		if (softkeyMode == 7) {
			softkeySprite.drawFrame(GameCanvas.graphics, 5, 0, GameCanvas.screenHeight() - softkeySprite.frameHeight(5), 0);
		}
		if (softkeyMode == 2 || softkeyMode == 3) {
			softkeySprite.drawFrame(GameCanvas.graphics, 3, GameCanvas.screenWidth() - softkeySprite.frameWidth(3), GameCanvas.screenHeight() - softkeySprite.frameHeight(3), 0);
		}
		if (softkeyMode == 6) {
			softkeySprite.drawFrame(GameCanvas.graphics, 4, 0, GameCanvas.screenHeight() - softkeySprite.frameHeight(4), 0);
		}
	}

	private static void drawSatisfactionHud() throws Exception {
		int percent = satisfactionPercent();
		int offset = 0;
		int target = GameCanvas.fromFixed(satisfaction * 42);
		// The bar eases toward its target by the smoothing fraction each frame. It is redrawn only
		// when it changes, with the background restored under it first.
		satisfactionBar += GameCanvas.fromFixed((target - satisfactionBar) * GameCanvas.smoothing);
		if (satisfactionBar != lastSatisfactionBar) {
			lastSatisfactionBar = satisfactionBar;
			GameCanvas.clipRect(31, 0, 53, 16);
			GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
			GameCanvas.clipRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			int face;
			// Face frame from bar width. For example, 21 px gives 21*4/42 = 2, and the full 42 px
			// would give 4, so it is capped to 3.
			if ((face = satisfactionBar * 4 / 42) >= 4) {
				face = 3;
			}
			hudSprites[0].drawFrame(GameCanvas.graphics, 1 + face, 3, 3, 0);
			hudSprites[0].drawFrame(GameCanvas.graphics, 8, 3 + satisfactionBar, 3, 0);
		}
		String scoreText = new StringBuffer().append("").append(score).toString();
		if (lastScore != score) {
			lastScore = score;
			GameCanvas.clipRect(2, 3, 27, 9);
			GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
			GameCanvas.clipRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			drawText(0, digitFont, scoreText, 26 - scoreText.length(), 6, 10);
		}
		// 满意度过低时画红框警告
		if (percent <= 3 && alertLevel > percent) {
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
		if (songTime < 0L) {
			fill = 0;
		} else {
			int offset = 0;
			int duration;
			if (altTable) {
				// Song tables hold 5 ints per level in songDataA and 3 in songDataB. Entry 1 of
				// each is the duration.
				duration = songDataA[levelIndex * 5 + 1];
			} else {
				duration = songDataB[levelIndex * 3 + 1];
			}
			int ratio;
			// Fill height is songTime/duration times the track length. With a 6 px marker the
			// track is 44 px, so halfway gives 22 px.
			fill = GameCanvas.fromFixed(GameCanvas.fixedMul(ratio = GameCanvas.fixedDiv(GameCanvas.toFixed((int) songTime), GameCanvas.toFixed(duration)), GameCanvas.toFixed(50 - hudSprites[0].frameHeight(12))));
		}
		if (fill < 0) {
			fill = 0;
		} else if (fill > 50 - hudSprites[0].frameHeight(12)) {
			fill = 50 - hudSprites[0].frameHeight(12);
		}
		// Clipping from the top of the filled part makes the bar fill upward from the bottom.
		GameCanvas.clipRect(0, 21 + (50 - hudSprites[0].frameHeight(12)) - fill, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		fillTimeBar();
		GameCanvas.clipRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		hudSprites[0].drawFrame(GameCanvas.graphics, 12, 0, 71 - fill, 0);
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
		int target = GameCanvas.fromFixed(bonusMeter * GameCanvas.fullScale);
		bonusBar += GameCanvas.fromFixed((target - bonusBar) * GameCanvas.smoothing);
		// The bar grows leftward from a right edge of 124. A full bar starts at x 92, a half bar
		// at 108.
		int barX = 92 + (32 - GameCanvas.fromFixed(32 * (GameCanvas.toFixed(bonusBar) / GameCanvas.fullScale)));
		if (bonusBar != lastBonusBar || bonusMeterState == 1 || bonusMeterState == 2) {
			GameCanvas.clipRect(90, 0, 38, 11);
			GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
		}
		GameCanvas.graphics.setClip(barX, 4, 32, 6);
		if (meterAnimation.isFinished() && (bonusBar != lastBonusBar || bonusMeterState == 1 || bonusMeterState == 2)) {
			GameCanvas.graphics.setClip(barX, 4, 32, 6);
			fillBonusBar();
		}
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		if (bonusMeter == GameCanvas.fullScale && playState != 4) {
			// -1 means the ready prompt has not started. On the first full frame it shows text 31
			// for 40 frames, then text 32. Resetting to -1 when the meter is not full replays it
			// on the next fill.
			if (bonusReadyTimer == -1) {
				bonusReadyTimer = 40;
				bonusMeterState = 2;
			}
			if (bonusReadyTimer > 0) {
				bonusReadyTimer--;
				drawOutlinedText(0, mainFont, GameCanvas.getText(31), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 2, 3);
			} else {
				drawOutlinedText(0, mainFont, GameCanvas.getText(32), GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 2) - 18 + 8, 3);
			}
		} else {
			bonusReadyTimer = -1;
		}
		// State 0 clears the animation. State 1 plays animation 0 once, then returns to 0. State 2
		// keeps animation 1 running, clipped to the bar. A frame that switches animation only
		// starts it and draws nothing.
		if (bonusMeterState == 0) {
			if (meterAnimation.current > 0) {
				meterAnimation.setAnimation(-1, 1);
				return;
			}
		} else {
			if (bonusMeterState == 1) {
				if (meterAnimation.current != 0) {
					meterAnimation.setAnimation(0, 1);
					return;
				}
				if (!meterAnimation.isFinished()) {
					meterAnimation.update(GameCanvas.frameTime);
					meterAnimation.draw();
					return;
				}
				bonusMeterState = 0;
				meterAnimation.setAnimation(-1, 1);
				return;
			}
			if (bonusMeterState == 2) {
				if (meterAnimation.current != 1) {
					meterAnimation.setAnimation(1, 0);
					return;
				}
				GameCanvas.graphics.setClip(barX, 4, 32, 5);
				meterAnimation.update(GameCanvas.frameTime);
				meterAnimation.draw();
				GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			}
		}
	}

	private static void drawCombo() throws Exception {
		String comboText = new StringBuffer().append("").append(combo).toString();
		drawText(0, digitFont, comboText, 124 - comboText.length(), 21, 10);
		int capped;
		// Lit pip count is combo mod 8, capped at combo 35. At comboMultiplier 5 every pip is lit
		// anyway.
		int step = (capped = combo > 35 ? 35 : combo) % 8;
		int multiplier;
		if ((multiplier = comboMultiplier * bonusMultiplier) == lastMultiplier && lastComboStep == step) {
			return;
		}
		lastMultiplier = multiplier;
		lastComboStep = step;
		GameCanvas.clipRect(15, 88, 98, 4);
		GameCanvas.graphics.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
		GameCanvas.clipRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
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
			int x = 100 - i * hudSprites[0].frameWidth(13);
			int frame = 13 + (multiplier << 1) + 1;
			if (i < step || comboMultiplier == 5) {
				frame--;
			}
			hudSprites[0].drawFrame(GameCanvas.graphics, frame, x, 89, 0);
			hudSprites[0].drawFrame(GameCanvas.graphics, frame, GameCanvas.screenWidth() - x, 89, 1);
		}
	}

	private static void updatePauseMenu() throws Exception {
		// A confirmed entry blinks for 14 frames (confirmTimer 0..13) before its action runs.
		if (selectionConfirmed) {
			confirmTimer++;
			if (confirmTimer > 13) {
				selectionConfirmed = false;
				confirmTimer = 0;
				if (pauseSelection == 6) {
					pauseState = 4;
					setGameState(2);
					return;
				}
				if (pauseSelection == 1) {
					setGameState(2);
					pauseState = 5;
					return;
				}
				if (pauseSelection == 4) {
					pauseState = 3;
					setGameState(2);
					return;
				}
				if (pauseSelection == 5) {
					pauseState = 2;
					setGameState(2);
					return;
				}
				if (pauseSelection == 3) {
					soundOn = !soundOn;
					if (soundOn) {
						soundVolume = 100;
						return;
					}
					muteSound();
					return;
				}
				if (pauseSelection == 2) {
					setSoftkeyMode(3);
					menuCursor = 0;
					helpPage = 0;
					GameCanvas.resetKeys();
					previousSoftkeyMode = softkeyMode;
					pauseState = 1;
					subMenuState = 3;
					return;
				}
				if (pauseSelection == 0) {
					resumeGame();
					return;
				}
			}
		} else {
			if (GameCanvas.isKeyPressed(18) || GameCanvas.keyStates[5] < 0) {
				selectionConfirmed = true;
				return;
			}
			if (GameCanvas.isKeyPressed(1)) {
				// Selection wraps within the seven entries 0..6.
				pauseSelection = pauseSelection == 0 ? 6 : pauseSelection - 1;
				return;
			}
			if (GameCanvas.isKeyPressed(2)) {
				pauseSelection = pauseSelection == 6 ? 0 : pauseSelection + 1;
			}
		}
	}

	private static void drawPopup() throws Exception {
		if (playState == 3) {
			return;
		}
		if (popupTimer > 0) {
			setTextColors(2, 19);
			// The popup rises 2 px per frame, because popupTimer drops by 2 and y follows 2000 -
			// popupTimer.
			drawText(0, mainFont, GameCanvas.getText(popupTextId), popupX, popupY - 9 - (2000 - popupTimer), 3);
			popupTimer -= 2;
		}
	}

	private static void drawWarning() {
		// While showWarning is set, the timer stays at 20. After it clears, the warning lingers
		// for 19 more frames.
		if (showWarning) {
			warningTimer = 20;
		}
		if (warningTimer-- > 0) {
			drawText(1, mainFont, GameCanvas.getText(16), GameCanvas.screenWidth() >> 1, 30, 17);
		}
	}

	private static void drawEndMessage() throws Exception {
		if (endMessageId == -1) {
			return;
		}
		drawText(0, mainFont, GameCanvas.getText(endMessageId), GameCanvas.screenWidth() >> 1, 78, 33);
		// Id 21 is the satisfaction game over. It also flashes the screen border white and red
		// every 2 frames.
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
		// songTime is negative before the song starts. The three-line intro shows until the last
		// 500 units, then text 20 shows.
		if (-songTime > 500L) {
			int y = GameCanvas.screenHeight() / 5;
			mainFont.setPalette(0);
			mainFont.drawString(GameCanvas.graphics, GameCanvas.getText(19), GameCanvas.screenWidth() >> 1, y, 3);
			y += 9;
			mainFont.drawString(GameCanvas.graphics, GameCanvas.getText(18), GameCanvas.screenWidth() >> 1, y, 3);
			y += 9;
			mainFont.drawString(GameCanvas.graphics, GameCanvas.getText(17), GameCanvas.screenWidth() >> 1, y, 3);
			return;
		}
		mainFont.drawString(GameCanvas.graphics, GameCanvas.getText(20), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() / 3, 3);
	}

	private static void drawMessages() throws Exception {
		if (messageTimer > 0 && messageTextId == 29) {
			// Text 29 shakes by 1 px as the remaining timer alternates between odd and even.
			drawText(1, mainFont, new StringBuffer().append("").append(GameCanvas.getText(messageTextId)).toString(), GameCanvas.screenWidth() >> 1,
					(GameCanvas.screenHeight() >> 1) - 18 + messageTimer % 2 * 1, 3);
			messageTimer -= GameCanvas.frameTime;
		} else if (messageTimer > 0 && messageTextId != -1) {
			drawText(1, mainFont, GameCanvas.getText(messageTextId), GameCanvas.screenWidth() >> 1, 78, 33);
			messageTimer -= GameCanvas.frameTime;
		} else if (gameOverTime == -1L && playState != 4) {
			messageTextId = -1;
		}
		int step;
		int capped;
		// The multiplier is combo/8 + 1, capped at 5, then times the bonus multiplier. Combo 16
		// gives 3, and combo 40 with a bonus gives 5 * 2 = 10, shown as "10X".
		int total = (capped = Math.min(step = combo / 8 + 1, 5)) * bonusMultiplier;
		comboMultiplier = capped;
		if (total > 1) {
			drawText(1, mainFont, new StringBuffer().append(total).append("X").toString(), 90, 102, 0);
		}
	}

	private static void drawHelp() throws Exception {
		layoutText(GameCanvas.getText(65), mainFont);
		drawText(1, mainFont, GameCanvas.getText(65), 64, 20, 17);
		drawTextBlock(0, GameCanvas.getText(helpPage + 66), GameCanvas.screenWidth() >> 1, 65, GameCanvas.screenWidth() - 2, 18, 0);
		leftArrow.setPosition(20, 20);
		rightArrow.setPosition(106, 20);
		leftArrow.update(GameCanvas.frameTime);
		leftArrow.draw();
		rightArrow.update(GameCanvas.frameTime);
		rightArrow.draw();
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
		if (mainFont != null) {
			return;
		}
		GameCanvas.openResource("/1");
		mainFont = loadFont(3, 4);
		BitmapFont.centerX = GameCanvas.screenWidth() >> 1;
		mainFont.setTracking(0);
		digitFont = loadFont(5, 6);
		digitFont.style = 1;
		digitFont.setTracking(0);
		GameCanvas.closeResource();
	}

	private static void drawMainText(int palette, String text, int x, int y, int anchor) throws Exception {
		drawFontText(palette, mainFont, text, x, y, anchor);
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
}
