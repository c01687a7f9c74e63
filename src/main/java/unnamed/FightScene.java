/*
 * Runs a turn-based battle screen. load() builds resources and both teams over many calls,
 * update() moves the battle state machine on by one frame, draw() paints whatever the current
 * state needs, and onKeyPressed and commandAction turn input into state changes. The integer field
 * state picks the phase: command menu, enemy or ally targeting, skill and item lists, action
 * playback, enemy phase, results, scripted dialog, a shake sequence and an interlude screen. A
 * chosen action is kept in selectedIndex, activeIndex, savedIndex, targetIndex and targetSelected,
 * then resolved in state 4 through BattleEngine, whose per-hit rows land in damageNumbers for
 * drawing. An optional script read by loadScript drives boss phases, dialogs and forced state
 * jumps through runFlashCase, and calcReward turns a win into rewards and the result messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.GameMainCanvas;

/**
 * Fields hold the layout constants, the loaded images, both teams and the turn bookkeeping. The
 * fields for script data are declared near the end of the class.
 */
public final class FightScene extends BaseScreen implements Playable {
	/**
	 * Vertical centre line for unit rows. The two-row and three-row tables are offsets around it,
	 * so two units stand at 130 and 210.
	 */
	private static int CENTER_Y = 170;
	private static int[] twoRowY = new int[] {
		CENTER_Y - 40, CENTER_Y + 40 };
	private static int[] threeRowY = new int[] {
		CENTER_Y - 65, CENTER_Y, CENTER_Y + 65 };
	private int enemyCount;
	private int playerCount;
	/**
	 * Index into players of the hero whose turn it is. While state is 3 the same field instead
	 * points at the ally being chosen as a target.
	 */
	private int activeIndex;
	private int targetIndex;
	/**
	 * Keeps the acting hero while activeIndex is borrowed to pick an ally target. It is copied
	 * back after the action runs, or when the right soft key cancels.
	 */
	private int savedIndex;
	/**
	 * In state 1 this is one of -2 to 2 for the five commands laid out as a cross. In states 8 and
	 * 9 it is the zero-based position among the listed entries.
	 */
	private int menuCursor;
	private Image[] selectFrames;
	private Image frameBg;
	private Image frameCenter;
	private Image frameCorner;
	/**
	 * Number of entries per page in the item and skill lists. menuCursor / menuRows selects the
	 * page that is shown.
	 */
	private int menuRows = 3;
	private int menuItemCount;
	/**
	 * Skill or card index that the last paint of the skill or item list highlighted, or -1 when
	 * the list was empty. The key handlers read it afterwards, so it always reflects the most
	 * recent paint.
	 */
	private int selectedIndex;
	public static final int[] heroOffsetX = new int[] { 0, 0, 0, 0 };
	public static final int[] heroOffsetY = new int[] { 0, 0, 0, 0 };
	private static int HERO_MARGIN = 30;
	private static int ENEMY_X = 20;
	private int messageIndex = 0;
	private String[] messages;
	/**
	 * When true, draw shows only the message box and any key only dismisses it, whatever the
	 * current state is.
	 */
	private boolean showingMessage;
	/**
	 * Enemies that have already acted or been skipped this round. It is compared with enemyCount
	 * to end the enemy phase.
	 */
	private int enemyFightCount;
	private Image handImage;
	/**
	 * Heroes counted as done this round. Dead heroes that findFirstAlive skipped at the front of
	 * the team are included in this count.
	 */
	private int playerFightCount;
	/**
	 * True while a skill picked from the skill list waits for its target. State 4 then resolves
	 * the skill instead of a plain attack.
	 */
	private boolean targetSelected;
	private Fighter[] enemies;
	private Fighter[] players;
	private Image background;
	private BattleEngine battleLogic;
	private int state;
	/**
	 * Created together with the screen. reset stops it and drops it, and every use checks it for
	 * null first.
	 */
	private EffectPlayer effectPlayer = new EffectPlayer();
	private int enemyIndex;
	private Image digits1;
	private Image digits2;
	private Image digits3;
	private Image digits4;
	private Image enemyIcon;
	private Image wordImage;
	private Image word1Image;
	private Image redBar;
	private Image blueBar;
	private Image nameImage;
	private FlashAnimation hitSprite;
	/**
	 * Rows of four ints made by BattleEngine or by local actions: the amount, x, y and a display
	 * kind. draw makes them rise while damageFrame is between 0 and 6.
	 */
	private int[][] damageNumbers;
	private boolean battleLost;
	private int initIndex = 0;

	public static String[] heroNames = new String[] { "\u58a8\u79bb", "\u5b59\u68a6",
			"\u516c\u5b59\u9785", "\u8001\u58a8\u5b50" };
	/**
	 * Frame counts indexed by hero id minus 100. createPlayers copies them into each Fighter's
	 * startFrame.
	 */
	private static int[] heroFrameCounts = new int[] { 5, 5, 4, 5 };
	private static int[] enemyFrameCounts = new int[] {
			3, 5, 3, 3, 5, 4, 8, 2, 4, 1, 4, 4, 5, 6 };
	/**
	 * This table, enemyFrameCounts and enemyAttackModes are indexed by sprite id, not by enemy id.
	 * Several enemy ids share one sprite.
	 */
	private static int[] enemyOffsetX = new int[] {
			-30, -20, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0 };
	private int[] enemyAttackModes = new int[] { 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private int[] heroAttackModes = new int[] { 1, 1, 1, 1 };
	private Image selectWords;
	/**
	 * Rows of enemy id and level read from a boss script. createEnemies uses them instead of the
	 * stage table, and finishBattle clears them.
	 */
	private static int[][] bossData;
	private GameMainCanvas game;
	private Image selectFrameImage;
	private Image selectFrame;
	private Image redFrame;
	private Image redFrame1;
	/**
	 * Static, so it outlives reset. loadScript sets it from the script, and finishBattle clears it
	 * on both its win path and its loss path.
	 */
	public static boolean isBossFight = false;

	/**
	 * Returns the random-encounter table of a map as rows that begin with an enemy id. load passes
	 * the table through BattleEngine.chooseEnemies before building the enemies. Each call builds
	 * fresh arrays, so callers may change them.
	 */
	public static int[][] getStageEnemies(int mapId) {
		switch (mapId) {
			case 1:
				return new int[][] {
						{ 2, 1, 65 },
						{ 9, 1, 65 },
						{ 0, 1, 65 },
						{ 1, 1, 65 } };
			case 3:
				return new int[][] { { 1, 30, 45 } };
			case 5:
				return new int[][] {
						{ 17, 42, 50 },
						{ 7, 42, 50 } };
			case 15:
			case 16:
			case 17:
				return new int[][] { { 13, 15, 25 } };
			case 18:
			case 19:
			case 20:
				return new int[][] {
						{ 17, 40, 48 },
						{ 7, 40, 45 } };
			case 21:
				return new int[][] {
						{ 2, 1, 10 },
						{ 9, 1, 10 },
						{ 0, 1, 10 } };
			case 22:
				return new int[][] {
						{ 2, 1, 15 },
						{ 9, 1, 15 },
						{ 0, 1, 15 } };
			case 23:
				return new int[][] {
						{ 2, 1, 30 },
						{ 9, 1, 30 },
						{ 0, 1, 30 } };
			case 24:
				return new int[][] { { 18, 45, 55 } };
			case 25:
				return new int[][] {
						{ 19, 55, 60 },
						{ 20, 57, 60 } };
			case 26:
				return new int[][] { { 21, 70, 70 } };
			case 27:
				return new int[][] {
						{ 17, 65, 65 },
						{ 7, 65, 65 } };
			case 28:
				return new int[][] {
						{ 17, 65, 65 },
						{ 7, 65, 65 } };
			case 34:
				return new int[][] {
						{ 0, 20, 25 },
						{ 9, 20, 25 } };
			case 35:
				return new int[][] {
						{ 0, 20, 45 },
						{ 2, 20, 45 } };
		}
		// Maps not listed here have no encounter table and get null.
		return null;
	}

	/**
	 * Only stores the canvas. The images, the teams and the engine are created later, step by
	 * step, in load().
	 */
	public FightScene(GameMainCanvas gameMainCanvas) {
		this.game = gameMainCanvas;
	}

	// Flashes the top battle area red and black in turn.
	private void drawFlashBar(Graphics graphics, int color, int flashInterval) {
		// With interval 3 the timer values 0, 3, 6 and 9 fill with the colour and 2, 5 and 8 fill
		// black. With interval 2 the remainder is never 2, so only even timer values fill, all in
		// the colour.
		if (shakeTimer % flashInterval == 0) {
			graphics.setColor(color);
			graphics.fillRect(0, 0, 240, background.getHeight());
		} else if (shakeTimer % flashInterval == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, background.getHeight());
		}
	}

	/**
	 * Draws a label bar. The centre tile repeats across the width, half of leftCap shows at each
	 * end, and the text is centred in the bar. With no centre tile the given height is used for
	 * centring; otherwise the tile's own height replaces it. With width 110 and a 32 px tile, 110
	 * / 32 + 1 = 4 tiles cover 128 px and the clip trims the rest.
	 */
	private static void drawTextFrame(Graphics graphics, String text, Image leftCap, Image centerTile, int x, int y, int width, int height, int textColor) {
		int baseHeight = height;
		if (centerTile != null) {
			int tileCount = width / centerTile.getWidth() + 1;
			baseHeight = centerTile.getHeight();
			graphics.setClip(x, y, width, baseHeight);
			for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
				graphics.drawImage(centerTile, x + tileIndex * centerTile.getWidth(), y, 0);
			}
		}
		if (leftCap != null) {
			// The left clip keeps the right half of the cap image, and the right clip keeps its
			// left half. The two halves close the bar at each end.
			graphics.setClip(x, y, leftCap.getWidth() >> 1, baseHeight);
			graphics.drawImage(leftCap, x - leftCap.getWidth() / 2, y, 0);
			graphics.setClip(x + width - leftCap.getWidth() / 2, y, leftCap.getWidth() >> 1, baseHeight);
			graphics.drawImage(leftCap, x + width - leftCap.getWidth() / 2, y, 0);
		}
		// The clip goes back to the full 240 by 320 screen before the text is drawn, so the text
		// and later drawing are not cut to the last cap.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(textColor);
		graphics.drawString(text, x + (width - graphics.getFont().stringWidth(text)) / 2, y + (baseHeight - graphics.getFont().getHeight()) / 2, 0);
	}

	/**
	 * Paints the medicine picker. Only cards with a count above zero are listed, menuRows per
	 * page, around menuCursor. The highlighted card gets its description in the lower area, a
	 * framed name and a count row. selectedIndex is set here, so the confirm key acts on whatever
	 * the last paint highlighted.
	 */
	private void drawItemMenu(Graphics graphics) {
		graphics.setFont(GameUtils.defaultFont);
		drawTextFrame(graphics, "\u4f7f\u7528\u836f\u54c1", frameCorner, frameCenter, 0, 0, 240, 0, 15851107);
		menuItemCount = 0;
		int panelHeight = (menuRows + 2) * frameBg.getHeight();
		int menuTopY = (320 - panelHeight - 40) >> 1;
		drawPanelFrame(graphics, 60, menuTopY, 120, panelHeight, 3746344,
			selectFrames, selectFrame);
		menuTopY += 15;
		for (int itemIndex = 0; itemIndex < game.inventory.getCards().length; itemIndex++) {
			if (game.inventory.getCards()[itemIndex].count > 0) {
				menuItemCount++;
				// Paging example: with menuRows 3 and menuCursor 4, the page holds listed items
				// whose running count is greater than 3 and at most 6.
				if (menuItemCount > menuCursor / menuRows * menuRows && menuItemCount <= (menuCursor / menuRows + 1) * menuRows) {
					if (menuItemCount == menuCursor + 1) {
						GameUtils.drawClippedText(graphics, game.inventory
										.getCards()[itemIndex].description, 15, background.getHeight() + 5,
							220, 320 - background.getHeight() - 10,
							GameUtils.defaultFont, 16777215);
						String cardLabel = game.inventory.getCards()[itemIndex].name;
						// Row within the page: item 5 gives 5 % 3 = 2, so row 1. Item 6 gives 0,
						// which maps to the last row, 2.
						int slotY = menuTopY + (menuItemCount % menuRows == 0 ? menuRows - 1 : menuItemCount % menuRows - 1) * frameBg.getHeight();
						drawTextFrame(graphics, cardLabel, null, frameBg, 65, slotY, 110, 0, 15851107);
						selectedIndex = itemIndex;
						int countY = menuTopY + menuRows * frameBg.getHeight();
						drawTextFrame(graphics, "", null, frameBg, 65, countY, 110, 0, 16777215);
						// drawNumber returns the x where its digits end, so the suffix string is
						// drawn straight after the count.
						int countEndX = HelpScreen.drawNumber(graphics, digits2, game.inventory.getCards()[itemIndex].count, 100,
								countY + (frameBg.getHeight() - digits2.getHeight()) / 2, 11);
						graphics.setColor(16777215);
						graphics.drawString("\u4e2a", countEndX,
								countY + (frameBg.getHeight() - GameUtils.defaultFont.getHeight()) / 2, 0);
					} else {
						String cardLabel = game.inventory.getCards()[itemIndex].name;
						int slotY = menuTopY + (menuItemCount % menuRows == 0 ? menuRows - 1 : menuItemCount % menuRows - 1) * frameBg.getHeight();
						drawTextFrame(graphics, cardLabel, null, null, 65, slotY, 110, frameBg.getHeight(), 16777215);
					}
				}
			}
		}
		// With nothing owned, selectedIndex is -1, which keeps the confirm key in state 9 from
		// opening the ally picker.
		if (menuItemCount == 0) {
			selectedIndex = -1;
			graphics.setColor(255, 0, 0);
			drawTextFrame(graphics, "\u6c92\u6709\u836f\u54c1", null, frameBg, 65, menuTopY + menuRows * frameBg.getHeight(), 110, 0, 0xff0000);
		}
	}

	private int scrollOffset;
	private int shakeTimer;
	/**
	 * Base layer for most states. It draws the background offset by the shake, the lower panel, an
	 * optional red flash, the visible heroes and then the enemies, with the effect player on top.
	 * The single hitSprite is moved to each unit whose state is 3 and painted there, so several
	 * such units share its current frame.
	 */
	private void drawBattle(Graphics graphics) {
		graphics.drawImage(background, shakeX, shakeY, 0);
		drawPanelFrame(graphics, 0, background.getHeight(), 240, 320 - background.getHeight(), 3746344,
			selectFrames, selectFrame);
		// redFlash is a public static flag. Once set, the flash runs for 11 draws counted on
		// shakeTimer and then clears itself.
		if (redFlash) {
			shakeTimer++;
			drawFlashBar(graphics, 16711680, 3);
			if (shakeTimer > 10) {
				shakeTimer = 0;
				redFlash = false;
			}
		}
		int playerIndex = 0;
		while (playerIndex < playerCount) {
			if (players[playerIndex] != null && players[playerIndex].isVisible()) {
				players[playerIndex].paint(graphics);
				if (players[playerIndex].getState() == 3 && hitSprite != null) {
					// The hero hit effect sits 10 px left of the unit's right edge, at mid-height.
					// For enemies it goes half a width further out than the right edge, plus 5 px.
					hitSprite.moveTo(players[playerIndex].getX() - 10 + players[playerIndex].getWidth(), players[playerIndex].getY() + players[playerIndex].getHeight() / 2);
					hitSprite.setActive(true);
					hitSprite.paint(graphics);
				}
			}
			playerIndex++;
		}
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null && enemies[i].isVisible()) {
				enemies[i].paint(graphics);
				if (enemies[i].getState() == 3 && hitSprite != null) {
					hitSprite.moveTo(enemies[i].getX() + enemies[i].getWidth() / 2 + enemies[i].getWidth() + 5, enemies[i].getY() + enemies[i].getHeight() / 2);
					hitSprite.setActive(true);
					hitSprite.paint(graphics);
				}
			}
		}
		if (effectPlayer != null) {
			effectPlayer.draw(graphics);
		}
	}

	/**
	 * Fills the inside one pixel in from the rectangle's edge, then lets HelpScreen.drawFrame draw
	 * the border from the strip images over it.
	 */
	private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, int bgColor, Image[] sideStrips, Image cornerStrip) {
		graphics.setColor(bgColor);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
		HelpScreen.drawFrame(graphics, sideStrips, cornerStrip, x, y, width, height);
	}

	/**
	 * Draws messages[messageIndex] in a centred box, and draws nothing when messages is null. Text
	 * up to 200 px wide stays on one line. Wider text is wrapped: the height is multiplied by the
	 * line count from GameUtils.countLines and the box width is capped at 200.
	 */
	private void drawMessage(Graphics graphics) {
		if (messages == null) {
			return;
		}
		int textWidth = graphics.getFont().stringWidth(messages[messageIndex]);
		int textHeight = graphics.getFont().getHeight();
		int lineCount = 1;
		if (textWidth > 200) {
			lineCount = GameUtils.countLines(messages[messageIndex], 120, graphics.getFont());
			textHeight *= lineCount;
			textWidth = 200;
		}
		// For a 150 px line, panelX = (240 - 150 - 20) >> 1 = 35, and the box is 170 px wide.
		int panelX = (240 - textWidth - 20) >> 1;
		int panelY = (320 - textHeight - 60) >> 1;
		graphics.setColor(0, 0, 0);
		drawPanelFrame(graphics, panelX, panelY, textWidth + 20, textHeight + 20, 3746344,
			selectFrames, selectFrame);
		graphics.setColor(255, 255, 255);
		if (lineCount > 1) {
			GameUtils.drawClippedText(graphics, messages[messageIndex], 27, panelY + 10, 200, textHeight, graphics.getFont(), 0xffffff);
		} else {
			graphics.drawString(messages[messageIndex], panelX + 10, panelY + 10, 0);
		}
	}

	/**
	 * Only the right soft key does anything. From the target, skill or item states (2, 8, 9) it
	 * cancels back to the command menu. From the ally picker (state 3) it also restores
	 * activeIndex from savedIndex. The left command, and every command in state 7, is ignored.
	 */
	public final void commandAction(Command command) {
		if (state == 7) {
			return;
		}
		if (command != game.softKeys.getLeftCommand()) {
			if (command == game.softKeys.getRightCommand()) {
				switch (state) {
					case 2:
					case 8:
					case 9:
						targetSelected = false;
						state = 1;
						menuCursor = 0;
						break;
					case 3:
						state = 1;
						activeIndex = savedIndex;
						menuCursor = 0;
						targetSelected = false;
						break;
				}
			}
		}
	}

	private int damageFrame;
	private static boolean flashActive = false;
	/**
	 * Per-frame logic. Turn effects and the effect player advance in every state. The switch then
	 * handles the states with timed work: 4 resolves the queued action and passes the turn on, 10
	 * starts the next enemy's action, 13 runs the shake that defeats all enemies, and 14 waits out
	 * the interlude before the next script step.
	 */
	public final void update() {
		battleLogic.applyTurnEffects(players);
		battleLogic.applyTurnEffects(enemies);
		if (effectPlayer != null) {
			effectPlayer.update();
		}
		if ((hitSprite != null) && hitSprite.isVisible()) {
			hitSprite.nextFrame();
			// The hit effect switches off on its last frame and stays off until drawBattle
			// reactivates it.
			if (hitSprite.getFrame() >= (hitSprite.getFrameCount() - 1)) {
				hitSprite.setActive(false);
			}
		}
		switch (state) {
			default:
				return;
			case 4:
				// Player skill. Target scope 0 hits one unit and scope 1 hits a whole side.
				// effectType -1 aims at enemies; any other value aims at allies, using the ally
				// chosen in state 3 as activeIndex.
				if (targetSelected) {
					if (game.inventory.getSkills()[selectedIndex].getTargetScope(players[savedIndex].stats.skillLevels[selectedIndex]) == 0) {
						switch ((game.inventory.getSkills()[selectedIndex].effectType)) {
							case -1:
								damageNumbers = battleLogic.resolveSkillAttack(players[savedIndex], enemies[targetIndex], game.inventory.getSkills()[selectedIndex], effectPlayer);
								break;
							default:
								damageNumbers = battleLogic.resolveSkillAttack(players[savedIndex], players[activeIndex], game.inventory.getSkills()[selectedIndex], effectPlayer);
								break;
						}
					} else if (game.inventory.getSkills()[selectedIndex].getTargetScope(players[savedIndex].stats.skillLevels[selectedIndex]) == 1) {
						switch ((game.inventory.getSkills()[selectedIndex].effectType)) {
							case -1:
								damageNumbers = battleLogic.resolveGroupSkill(players[savedIndex], enemies, game.inventory.getSkills()[selectedIndex], effectPlayer);
								break;
							default:
								damageNumbers = battleLogic.resolveGroupSkill(players[savedIndex], players, game.inventory.getSkills()[selectedIndex], effectPlayer);
								break;
						}
					}
					// Once there is a result, the skill has run. Clearing selectedIndex and
					// targetSelected stops it from running again on the next frame, and
					// activeIndex goes back to the caster.
					if (damageNumbers != null) {
						selectedIndex = -1;
						targetSelected = false;
						activeIndex = savedIndex;
					}
				}
				// Enemy action from chooseEnemyAction. pendingAction[2] is the acting enemy and
				// pendingAction[0] is a skill index, or -1 for a plain attack. pendingAction[1] is
				// a hero index, 100 for the whole party, or a negative value naming an allied
				// enemy as -(index + 1), so -1 means enemy 0.
				if (hasPendingAction) {
					if (pendingAction[0] == -1) {
						damageNumbers = battleLogic.planAttack(enemies[pendingAction[2]], players[pendingAction[1]]);
					} else if (pendingAction[1] == 100) {
						damageNumbers = battleLogic.resolveGroupSkill(enemies[pendingAction[2]], players, game.inventory.getSkills()[pendingAction[0]], effectPlayer);
					} else if (pendingAction[1] >= 0 && pendingAction[1] != 100) {
						damageNumbers = battleLogic.resolveSkillAttack(enemies[pendingAction[2]], players[pendingAction[1]], game.inventory.getSkills()[pendingAction[0]], effectPlayer);
					} else {
						damageNumbers = battleLogic.resolveSkillAttack(enemies[pendingAction[2]], enemies[Math.abs(pendingAction[1]) - 1], game.inventory.getSkills()[pendingAction[0]], effectPlayer);
					}
				}
				// Plain attack by the saved hero against targetIndex, flagged when the target
				// screen was confirmed with no skill waiting.
				if (forcedAttack) {
					damageNumbers = battleLogic.planAttack(players[savedIndex], enemies[targetIndex]);
				}
				// damageSkipped lets the counter run for actions that did not go through the
				// engine here. Clearing the pending flags at once keeps the engine from being
				// called again on later frames while the numbers rise.
				if ((damageNumbers != null) || damageSkipped) {
					damageFrame++;
					hasPendingAction = false;
					forcedAttack = false;
				}
				// After seven counted frames the action is over. A script step gets the first
				// chance to take over; otherwise a win or a loss ends the battle, and if neither
				// happened the turn moves on.
				if (damageFrame > 6) {
					hasPendingAction = false;
					forcedAttack = false;
					damageSkipped = false;
					damageFrame = 0;
					damageNumbers = null;
					// runFlashCase returns true when it changed the state. In that case the win
					// and loss checks are skipped for this frame while scripting is still on.
					if (!flashActive || !runFlashCase()) {
						if (BattleEngine.isAllDead(enemies)) {
							if (messages != null) {
								messages = null;
							}
							for (int i = 0; i < players.length; i++) {
								BattleEngine.refreshUnitState(players[i]);
							}
							winBattle();
							return;
						}
						if (BattleEngine.isAllDead(players)) {
							for (int i = 0; i < players.length; i++) {
								BattleEngine.refreshUnitState(players[i]);
							}
							messages = new String[1];
							messages[0] = "\u6218\u6597\u5931\u8d25";
							battleLost = true;
							state = 6;
							messageIndex = 0;
							return;
						}
					}
					// A script step may have moved to dialog, the interlude, results or the exit.
					// The normal turn order must not overwrite that.
					if (state == 12 || state == 14 || state == 6 || state == 100) {
						return;
					}
					// Both sides are done. Guard bonuses from defending last one round, so they
					// are cleared before the next round starts.
					if ((playerFightCount >= playerCount) && (enemyFightCount >= enemyCount)) {
						for (int i = 0; i < players.length; i++) {
							players[i].stats.guardBonus = 0;
						}
						nextRound();
						enemyIndex = 0;
						return;
					}
					if (playerFightCount >= playerCount) {
						state = 10;
						return;
					}
					nextPlayer();
					return;
				} else {
					break;
				}
			case 7:
				return;
			case 10:
				if (showingMessage) {
					return;
				}
				if (enemyFightCount >= enemyCount) {
					for (int i = 0; i < players.length; i++) {
						players[i].stats.guardBonus = 0;
					}
					System.out.println("enemyFightNum >= enemyNum");
					nextRound();
					return;
				}
				// Walks forward from enemyIndex, skipping enemies at 0 HP or with status effect 2.
				// The first able enemy queues its action, and state 4 plays it. Every enemy,
				// whether it acts or is skipped, counts toward enemyFightCount, so the loop ends
				// in a new round once all have been counted.
				do {
					if ((enemies[enemyIndex].stats.getHp() > 0) && (enemies[enemyIndex].getStatusEffect() != 2)) {
						pendingAction = battleLogic.chooseEnemyAction(players, enemies, enemyIndex, game.inventory);
						hasPendingAction = true;
						enemyIndex++;
						enemyFightCount++;
						state = 4;
						return;
					}
					enemyIndex++;
					enemyFightCount++;
				} while (enemyFightCount < enemyCount);
				nextRound();
				return;
			// Shake sequence. Halfway through (frame 5 with shakeLimit 10), every enemy loses
			// 100000 HP and is put into unit state 4. After frame 10 the battle is won.
			// damageFrame 7 and state 4 are set first, but winBattle then switches to the result
			// state 6.
			case 13:
				shakeTimer++;
				if (shakeTimer > shakeLimit) {
					shakeTimer = 0;
					damageFrame = 7;
					state = 4;
					winBattle();
					return;
				}
				if (shakeTimer == shakeLimit / 2) {
					for (int k = 0; k < enemies.length; k++) {
						enemies[k].stats.adjustHp(-100000);
						enemies[k].setState(4);
						enemies[k].applyState();
					}
				}
				return;
			// Interlude. After 8 frames the enemies are revived if the script set allHp, and then
			// the next script step runs. If no step applies, the state falls back to 4.
			case 14:
				shakeTimer++;
				if (shakeTimer > 7) {
					shakeTimer = 0;
					if (allHpFlag) {
						int j = 0;
						while (j < enemies.length) {
							enemies[j].revive();
							j++;
						}
					}
					if (!runFlashCase()) {
						System.out.println("///////////////////////////////////");
						System.out.println("\u6218\u6597\u52a8\u753b \u6761\u4ef6\u8bbe\u7f6e\u51fa\u9519");
						System.out.println("///////////////////////////////////");
						state = 4;
					}
					return;
				}
				return;
		}
	}
	/**
	 * Draws a 61 by 6 white outline and tiles filledStyle across up to 60 px, in proportion to
	 * currentValue / maxValue. Nothing is drawn when maxValue is not positive or currentValue is
	 * negative. The w and h arguments and the two unused ones are not read.
	 */
	private static void drawStatBar(Graphics graphics, int x, int y, int w, int h, int unused1, int unused2, Image filledStyle, int maxValue, int currentValue) {
		if (maxValue <= 0) {
			return;
		}
		if (currentValue < 0) {
			return;
		}
		graphics.setColor(255, 255, 255);
		int barWidth = 61;
		graphics.drawRect(x, y, barWidth, 6);
		// A full bar is 60 px. A value short of the maximum by exactly 1 shows 54 px instead of 59
		// (as for 99 of 100). Otherwise 37 of 100 gives 37 * 60 / 100 = 22 px, and any positive
		// value shows at least 1 px.
		int filledWidth = (currentValue >= maxValue) ? 60 : (maxValue - currentValue < 2) ? 54 : (currentValue * 60) / maxValue;
		if ((currentValue > 0) && (filledWidth <= 0)) {
			filledWidth = 1;
		}
		int barHeight = 5;
		if (filledStyle != null) {
			int filledStyleWidth = filledStyle.getWidth();
			int repeatCount = filledWidth / filledStyleWidth + 1;
			graphics.setClip(x + 1, y + 1, filledWidth, barHeight);
			for (int i = 0; i < repeatCount; i++) {
				graphics.drawImage(filledStyle, x + 1 + i * filledStyleWidth, y + 1, 0);
			}
			graphics.setClip(0, 0, 320, 320);
		}
	}

	/**
	 * Opens the next scripted dialog. talkData[talkIndex] becomes the runner's lines, this screen
	 * is registered as its listener, and the view is placed at 320 minus the background height
	 * with speed 1. talkRunning lets state 12 forward keys to the view; start() later disposes it
	 * and advances talkIndex.
	 */
	private void startTalk() {
		StringTables stringTables = new StringTables();
		stringTables.talkBefore = talkData[talkIndex];
		ScriptRunner scriptRunner = new ScriptRunner(game);
		scriptRunner.tables = stringTables;
		scriptRunner.setStart(0);
		scriptRunner.setListener(this);
		talkView = new DialogView(game, scriptRunner);
		talkView.start();
		talkView.speed = 1;
		talkView.show();
		talkView.setY(320 - background.getHeight());
		talkRunning = true;
	}
	private DialogView talkView = null;
	private boolean talkRunning;

	/**
	 * Enters a scripted state together with the checks that state needs. 100 ends the battle, 12
	 * opens a dialog, 10 starts the enemy phase and 1 starts the player phase. States 10 and 1 go
	 * to results (6) when all enemies are dead, or to a loss when all heroes are. Reaching state 6
	 * refreshes the heroes and builds the reward messages.
	 */
	private void changeState(int fightState) {
		if (fightState == 100) {
			finishBattle();
			return;
		}
		state = fightState;
		if (state == 12) {
			startTalk();
			return;
		}
		if (state == 10) {
			if (BattleEngine.isAllDead(enemies)) {
				state = 6;
			} else if (BattleEngine.isAllDead(players)) {
				battleLost = true;
				finishBattle();
				return;
			} else {
				// The enemy phase starts at enemy 1 when there are three or more enemies, and at 0
				// otherwise. With three or more, enemy 0 therefore already counts as done. That
				// enemy's status effect is cleared, and playerFightCount is set to playerCount so
				// the round ends after the enemies.
				enemyIndex = enemyFightCount = enemies.length >= 3 ? 1 : 0;
				enemies[enemyIndex].setStatusEffect(0, 0);
				playerFightCount = playerCount;
			}
		} else if (state == 1) {
			if (BattleEngine.isAllDead(enemies)) {
				state = 6;
			} else {
				// findFirstAlive(-1, ...) gives the first living hero, or -1 if there is none. The
				// same value seeds playerFightCount, so dead heroes before it count as having
				// acted.
				playerFightCount = activeIndex = BattleEngine.findFirstAlive(-1, players);
				if (activeIndex == -1) {
					battleLost = true;
					finishBattle();
					return;
				}
			}
		}
		if (state == 6) {
			for (int i = 0; i < players.length; i++) {
				BattleEngine.refreshUnitState(players[i]);
			}
			calcReward();
			messageIndex = 0;
		}
	}
	private int flashIndex;
	/**
	 * Queues a battle script for the next load(). Step 4 reads the path through loadScript, and
	 * flashActive makes load, update and the turn loop consult the script.
	 */
	public static void setScriptFile(String relativePath) {
		flashActive = true;
		scriptPath = relativePath;
		System.out.println(new StringBuffer().append("txtFile").append(scriptPath)
				.toString());
	}
	/**
	 * Drops every image, both teams, the script data and the engine, stops the effect player, and
	 * sets flashActive and redFlash back to false before asking for garbage collection. It also
	 * returns GameMainCanvas.frameInterval to 60, after load set it to 120.
	 */
	public final void reset() {
		flashActive = false;
		redFlash = false;
		GameMainCanvas.frameInterval = 60;
		flashStates = null;
		background = null;
		bossSkills = null;
		int i = 0;
		// heroPortraits is walked without a null check, so reset expects load to have reached step
		// 6.
		while (i < heroPortraits.length) {
			heroPortraits[i] = null;
			i++;
		}
		heroPortraits = null;
		word1Image = null;
		selectFrameImage = null;
		redFrame = null;
		redFrame1 = null;
		digits1 = null;
		digits2 = null;
		digits3 = null;
		digits4 = null;
		handImage = null;
		selectWords = null;
		frameBg = null;
		frameCenter = null;
		frameCorner = null;
		enemyIcon = null;
		redBar = null;
		blueBar = null;
		nameImage = null;
		enemies = null;
		players = null;
		if (effectPlayer != null) {
			effectPlayer.reset();
			effectPlayer = null;
		}
		hitSprite = null;
		bossHp = null;
		dodgeChances = null;
		talkData = null;
		damageNumbers = null;
		messages = null;
		pendingAction = null;
		if (talkData != null) {
			talkData = null;
		}
		if (battleLogic != null) {
			battleLogic.clearPlans();
			battleLogic = null;
		}
		selectFrames = null;
		heroPortraits = null;
		selectFrame = null;
		word1Image = null;
		wordImage = null;
		selectFrameImage = null;
		redFrame = null;
		redFrame1 = null;
		digits1 = null;
		digits2 = null;
		digits3 = null;
		digits4 = null;
		handImage = null;
		selectWords = null;
		background = null;
		frameBg = null;
		frameCenter = null;
		frameCorner = null;
		enemyIcon = null;
		redBar = null;
		blueBar = null;
		nameImage = null;
		enemies = null;
		players = null;
		effectPlayer = null;
		hitSprite = null;
		bossData = null;
		flashStates = null;
		talkData = null;
		bossSkills = null;
		flashCases = null;
		attackSequences = null;
		bossHp = null;
		dodgeChances = null;
		damageNumbers = null;
		messages = null;
		pendingAction = null;
		talkView = null;
		System.gc();
	}

	/**
	 * Leaves the battle. After a loss the game goes to state 7. The exception is a boss fight lost
	 * while StoryScene.scriptIndex is 2: it grants 10 each of cards 1, 4 and 9 and goes to state
	 * 4, as a win does. After a win or a successful flight, every party member's stats are reset
	 * and anyone at 0 HP or less is raised to 1 HP.
	 */
	private void finishBattle() {
		if (battleLost) {
			bossData = null;
			if (StoryScene.scriptIndex == 2 && isBossFight) {
				game.inventory.addToSlot(game.inventory.findCard(1), 10, 0, 0, 0);
				game.inventory.addToSlot(game.inventory.findCard(4), 10, 0, 0, 0);
				game.inventory.addToSlot(game.inventory.findCard(9), 10, 0, 0, 0);
				isBossFight = false;
				game.changeState(4);
			} else {
				isBossFight = false;
				game.changeState(7);
			}
			isBossFight = false;
			return;
		}
		for (int i = 0; i < game.party.team.length; i++) {
			game.party.team[i].stats.reset();
			if (game.party.team[i].stats.getHp() <= 0) {
				game.party.team[i].stats.adjustHp(1);
			}
			// Hidden skills are negated again for members whose flag is above 0, when the script
			// hid skills, except id 102. createPlayers negated them at setup.
			if (game.party.memberFlags[i] > 0 && hideSkill && game.party.team[i].id != 102) {
				game.party.team[i].stats.negateSkillLevels();
			}
		}
		isBossFight = false;
		bossData = null;
		game.changeState(4);
	}

	private Image heroPortraits[];

	/**
	 * Moves the boss on to its next attack pattern. bossPhase goes up by one and, when
	 * attackSequences has that entry, the engine's tick and lastSpecialTick restart at 0 with the
	 * new pattern. Past the last entry, or with no script patterns, the engine gets null.
	 */
	private void nextBossPhase() {
		if (attackSequences == null) {
			battleLogic.setAttackSequence(null);
			return;
		}
		battleLogic.bossPhase++;
		if (battleLogic.bossPhase >= attackSequences.length) {
			System.out.println(new StringBuffer().append("boss \u653b\u51fb\u6570\u7ec4\u8d85\u9650 ")
					.append(battleLogic.bossPhase).toString());
			battleLogic.setAttackSequence(null);
			return;
		}
		System.out.println(new StringBuffer().append("boss \u653b\u51fb\u6570\u7ec4 \u8bbe\u7f6e \u5f53\u524d\u9636\u6bb5 \uff1a")
				.append(battleLogic.bossPhase).toString());
		battleLogic.tick = battleLogic.lastSpecialTick = 0;
		battleLogic.setAttackSequence(attackSequences[battleLogic.bossPhase]);
	}

	// Row position of a unit for a team of the given size.
	private static int getRowY(int unitCount, int unitIndex) {
		int y = 0;
		// Team sizes other than 1 to 3 leave y at 0. Three units at index 0 sit at 170 - 65 = 105,
		// and index 2 sits at 235.
		switch (unitCount) {
			default:
				break;
			case 1:
				y = CENTER_Y;
				break;
			case 2:
				y = twoRowY[unitIndex];
				break;
			case 3:
				y = threeRowY[unitIndex];
				break;
		}
		return y;
	}

	/**
	 * Display names indexed by enemy id, not by sprite id. createEnemies passes the name to
	 * Fighter.setup.
	 */
	private String[] enemyNames = new String[] { "\u5c71\u8d3c", "\u5c71\u8d3c\u5934\u76ee", "\u72fc",
			"", "", "\u6b27\u9633",
			"\u5468\u4e00\u592b", " \u58eb\u5175",
			"\u6c6a\u5927\u70ae", "\u91ce\u732a", " \u516c\u5b59\u660e",
			"\u6731\u6676", " \u5e9e\u6d93",
			" \u5bb6\u4e01", "\u62a4\u536b", " \u9e7f\u91ce\u5c71\u8d3c",
			" \u9e7f\u91ce\u5c71\u8d3c\u5934\u76ee", " \u58eb\u5175\u5934\u76ee", " \u5e7b\u5883\u6731\u6676",
			" \u5e7b\u6c6a\u5927\u70ae", " \u5e7b\u5510\u5927\u5934", "\u5e7b\u5883\u6b27\u9633",
			"\u82f1\u6770", "\u5510\u5927\u5934" };
	/**
	 * Grade per enemy id, 0, 1 or 2. The grade picks the stat formulas in createEnemies and the
	 * gold and drop rules in calcReward.
	 */
	public static int[] enemyGrades = new int[] { 0, 1, 0, 0, 0, 2, 2, 0, 2,
			0, 2, 2, 2, 0, 1, 0, 1, 1, 1, 1, 1,
			1, 2, 2 };

	/**
	 * Tries the next script step, with flashCases[flashIndex] as its condition. Case 1 needs a
	 * hero at 0 HP, case 2 needs enemy 0 at 0 HP, and case 3 needs a hero at or below half HP.
	 * Cases 4, 5 and 6 need the boss at or below 1/2, 3/4 and 1/4 of its maximum HP; other values
	 * have no condition. If the condition fails, nothing changes and false is returned. Otherwise
	 * the state becomes flashStates[flashIndex], its entry work runs, flashIndex advances and true
	 * is returned.
	 */
	private boolean runFlashCase() {
		if (flashActive && (flashStates != null)) {
			System.out.println(new StringBuffer().append("flashIndex").append(flashIndex)
					.toString());
			// The script is used up. Scripting switches off, so the normal win and loss checks
			// apply from now on.
			if (flashIndex >= flashStates.length) {
				flashIndex = 0;
				flashActive = false;
				return false;
			}
			System.out.println(new StringBuffer().append("flashCase[flashIndex]").append(flashCases[flashIndex])
					.toString());
			switch (flashCases[flashIndex]) {
				case 1: {
					int aliveCount = 0;
					for (int playerIndex = 0; playerIndex < players.length; playerIndex++) {
						if (players[playerIndex].stats.getHp() > 0) {
							aliveCount++;
						}
					}
					if (aliveCount == players.length) {
						return false;
					}
					break;
				}
				case 2:
					if (enemies[0].stats.getHp() > 0) {
						return false;
					}
					break;
				case 3: {
					int healthyCount = 0;
					int playerIndex = 0;
					while (playerIndex < players.length) {
						if (players[playerIndex].stats.getHp() > (players[playerIndex].stats
								.getHpMax() / 2)) {
							healthyCount++;
						}
						playerIndex++;
					}
					if (healthyCount == players.length) {
						return false;
					}
					break;
				}
				case 4: {
					int bossIndex;
					// The boss is enemy 1, the middle row, when three or more enemies are present,
					// and enemy 0 otherwise.
					if (enemies.length >= 3) {
						bossIndex = 1;
					} else {
						bossIndex = 0;
					}
					System.out.println(new StringBuffer()
							.append("enemy[0].property.getSprite_hp()").append(enemies[bossIndex].stats
									.getHp()).toString());
					System.out.println(new StringBuffer().append("enemy[0].property.getMax_hp()")
							.append(enemies[bossIndex].stats.getHpMax()).toString());
					// Phase trigger. HP is clamped to exactly the threshold and the boss is
					// reactivated in unit state 0, so a blow that went past the threshold, even to
					// 0, still passes through the phase. With 8000 maximum HP and 3000 left, case
					// 4 sets HP to 4000.
					if (enemies[bossIndex].stats.getHp() > (enemies[bossIndex].stats.getHpMax() / 2)) {
						return false;
					}
					nextBossPhase();
					enemies[bossIndex].stats.setHp(enemies[bossIndex].stats.getHpMax() / 2);
					enemies[bossIndex].setActive(true);
					enemies[bossIndex].setState(0);
					enemies[bossIndex].applyState();
					break;
				}
				case 5: {
					int bossIndex = 1;
					if (enemies.length >= 3) {
						bossIndex = 1;
					} else {
						bossIndex = 0;
					}
					if (enemies[bossIndex].stats.getHp() > ((3 * enemies[bossIndex].stats
							.getHpMax()) / 4)) {
						return false;
					}
					nextBossPhase();
					enemies[bossIndex].stats.setHp((3 * enemies[bossIndex].stats.getHpMax()) / 4);
					enemies[bossIndex].setActive(true);
					enemies[bossIndex].setState(0);
					enemies[bossIndex].applyState();
					break;
				}
				case 6: {
					int bossIndex;
					if (enemies.length >= 3) {
						bossIndex = 1;
					} else {
						bossIndex = 0;
					}
					if (enemies[bossIndex].stats.getHp() > (enemies[bossIndex].stats.getHpMax() / 4)) {
						return false;
					}
					nextBossPhase();
					enemies[bossIndex].stats.setHp(enemies[bossIndex].stats.getHpMax() / 4);
					enemies[bossIndex].setActive(true);
					enemies[bossIndex].setState(0);
					enemies[bossIndex].applyState();
					break;
				}
			}
			// Entry work follows changeState, except that a loss with no living hero sets state 7
			// here instead of calling finishBattle.
			state = flashStates[flashIndex];
			if (state == 12) {
				startTalk();
			} else if (state != 14) {
				if (state == 100) {
					finishBattle();
				} else if (state == 1) {
					if (BattleEngine.isAllDead(enemies)) {
						state = 6;
					} else {
						playerFightCount = activeIndex = BattleEngine.findFirstAlive(-1, players);
						if (activeIndex == -1) {
							battleLost = true;
							state = 7;
						}
					}
				}
			}
			if (state == 10) {
				if (BattleEngine.isAllDead(enemies)) {
					state = 6;
				}
			}
			if (state == 6) {
				for (int k = 0; k < players.length; k++) {
					BattleEngine.refreshUnitState(players[k]);
				}
				calcReward();
				messageIndex = 0;
			}
			flashIndex++;
			return true;
		}
		return false;
	}

	/**
	 * Loads one portrait per hero, named from the hero's id plus 100, so hero 0 uses hero100.png.
	 */
	private static Image[] loadPortraits(Fighter[] team) {
		Image[] images = new Image[team.length];
		for (int i = 0; i < team.length; i++) {
			StringBuffer path = new StringBuffer();
			path.append("/res/fightImg/hero");
			path.append((team[i].getId() + 100));
			path.append(".png");
			images[i] = GameUtils.loadImage(path.toString());
		}
		return images;
	}

	/**
	 * Builds the victory messages and applies the rewards. Gold is summed per enemy by grade.
	 * Experience is the enemies' total, cut to 75% when the highest enemy level is more than 5
	 * away from the lowest hero level, then multiplied by GameMainCanvas.attackLevel and split
	 * over all heroes. Drops are rolled from the strongest enemy, mission items come from enemy id
	 * 9, and messages ends up as the list shown in state 6.
	 */
	private void calcReward() {
		GameState inventory = game.inventory;
		MissionManager missions = game.missionManager;
		Fighter[] units = enemies;
		Fighter[] heroes = players;
		Vector reward = new Vector();
		reward.addElement("\u6218\u6597\u80dc\u5229");
		int gold = 0;
		int totalExp = 0;
		int strongest = 0;
		int maxLevel = 0;
		int minPlayerLevel = heroes[0].stats.getLevel();
		for (int i = 1; i < heroes.length; i++) {
			if (heroes[i].stats.getLevel() < minPlayerLevel) {
				minPlayerLevel = heroes[i].stats.getLevel();
			}
		}
		for (int i = 0; i < units.length; i++) {
			// Strongest enemy: a higher grade wins, equal grades are decided by the higher level,
			// and on a full tie the earlier enemy stays.
			if (units[i].grade > units[strongest].grade || (units[i].grade == units[strongest].grade && units[i].stats.getLevel() > units[strongest].stats.getLevel())) {
				strongest = i;
			}
			if (units[i].stats.getLevel() > maxLevel) {
				maxLevel = units[i].stats.getLevel();
			}
			totalExp += units[i].stats.getExp();
			switch (units[i].grade) {
				default:
					break;
				case 0:
					// At level 10, grade 0 gives 5 * 10 + 50 = 100 gold, grade 1 gives 100 and
					// grade 2 gives 250 + 1000 = 1250.
					gold += 5 * units[i].stats.getLevel() + 50;
					break;
				case 1:
					gold += 10 * units[i].stats.getLevel();
					break;
				case 2:
					gold += 25 * units[i].stats.getLevel() + 1000;
					break;
			}
		}
		System.out.println(new StringBuffer().append("\u7ecf\u9a8c\u500d\u6570").append(GameMainCanvas.attackLevel)
				.toString());
		int expAmount = totalExp;
		// Example: 500 total experience, highest enemy level 20 and lowest hero level 10 is a gap
		// over 5, so 500 * 75 / 100 = 375 before the multiplier.
		if (maxLevel < minPlayerLevel - 5 || maxLevel > minPlayerLevel + 5) {
			expAmount = (totalExp * 75) / 100;
		}
		if (gold > 0) {
			reward.addElement(new StringBuffer().append("\u5956\u52b1\u91d1\u94b1")
					.append(gold).toString());
			inventory.advanceRound(gold);
		}
		expAmount *= GameMainCanvas.attackLevel;
		if (expAmount > 0) {
			// Integer division over every hero, living or not: 375 over three heroes gives 125
			// each.
			expAmount /= heroes.length;
			for (int i = 0; i < heroes.length; i++) {
				reward.addElement(new StringBuffer().append(heroes[i].getName()).append("\u5956\u52b1\u7ecf\u9a8c")
						.append(expAmount).toString());
				int oldLevel = heroes[i].stats.getLevel();
				// gainExp reports a level-up. Each level gained is announced as 4 attribute points
				// and 1 skill point.
				if (heroes[i].stats.gainExp(expAmount)) {
					reward.addElement(new StringBuffer().append(heroes[i].getName())
							.append("\u5347\u7ea7\u5230").append(heroes[i].stats.getLevel()).append("\u7ea7")
							.toString());
					reward.addElement(new StringBuffer().append(heroes[i].getName())
							.append("\u83b7\u5f97\u5c5e\u6027\u70b9\uff1a").append(4 * (heroes[i].stats.getLevel() - oldLevel))
							.toString());
					reward.addElement(new StringBuffer().append(heroes[i].getName())
							.append("\u83b7\u5f97\u6280\u80fd\u70b9\uff1a").append(1 * (heroes[i].stats.getLevel() - oldLevel))
							.toString());
				} else if (heroes[i].stats.getLevel() >= PlayerStats.levelCap) {
					reward.addElement(new StringBuffer().append(heroes[i].getName())
							.append("\u7b49\u7ea7\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\uff0c\u4e0d\u80fd\u5347\u7ea7\uff01").toString());
				}
			}
		}
		int itemId1 = -1;
		int itemId2 = -1;
		int itemId3 = -1;
		System.out.println(new StringBuffer().append("enemy[index].enemyGrade")
				.append(units[strongest].grade).append("enemy[index].property.getGrade()")
				.append(units[strongest].stats.getLevel()).toString());
		switch (units[strongest].grade) {
			default:
				break;
			case 0:
				// Drop chance: GameUtils.randomInt(0, 100 / speedLevel) against 3 * (22 - level /
				// 7), so a level-14 enemy gives 60. A larger speedLevel narrows the roll range and
				// raises every roll that uses it. The item is looked up for the level rounded down
				// to a multiple of 7.
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId1 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId2 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				// A final argument of 1 grants the gear ids found above. The potion round uses 0
				// and takes card indexes from 0 to cards.length - 4.
				battleLogic.grantReward(itemId1, itemId2, itemId3, reward, 1, inventory);
				int potionId1 = -1;
				int potionId2 = -1;
				System.out.println(new StringBuffer().append(inventory.getCards().length).append("pack.getMedicine().length")
						.toString());
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					potionId1 = GameUtils.randomInt(0, inventory.getCards().length - 4);
					System.out.println(new StringBuffer().append(potionId1).append("id1")
							.toString());
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					potionId2 = GameUtils.randomInt(0, inventory.getCards().length - 4);
					System.out.println(new StringBuffer().append(potionId2).append("id2")
							.toString());
				}
				itemId3 = -1;
				battleLogic.grantReward(potionId1, potionId2, itemId3, reward, 0, inventory);
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 16) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u517d\u76ae X1");
					inventory.addToSlot(inventory.findComboGoods(3), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 4) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u77ff\u77f3 X1");
					inventory.addToSlot(inventory.findComboGoods(2), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 20) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u5b9d\u77f3 X1");
					inventory.addToSlot(inventory.findComboGoods(1), 1, 0, 0, 0);
					break;
				}
				break;
			case 1:
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId1 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId2 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId3 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				battleLogic.grantReward(itemId1, itemId2, itemId3, reward, 1, inventory);
				int elitePotionId1 = -1;
				int elitePotionId2 = -1;
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					elitePotionId1 = GameUtils.randomInt(0, inventory.getCards().length - 4);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					elitePotionId2 = GameUtils.randomInt(0, inventory.getCards().length - 4);
				}
				itemId3 = -1;
				battleLogic.grantReward(elitePotionId1, elitePotionId2, itemId3, reward, 0, inventory);
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					reward.addElement("\u83b7\u5f97\u5c5e\u6027\u91cd\u7f6e\u4e38 X1");
					inventory.addToSlot(inventory.findCard(8), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 64) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u517d\u76ae X1");
					inventory.addToSlot(inventory.findComboGoods(3), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 16) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u77ff\u77f3 X1");
					inventory.addToSlot(inventory.findComboGoods(2), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 80) {
					reward.addElement("\u83b7\u5f97\u52a3\u8d28\u5b9d\u77f3 X1");
					inventory.addToSlot(inventory.findComboGoods(1), 1, 0, 0, 0);
					break;
				}
				break;
			case 2:
				// Grade 2 always gives its first gear item without a roll, and always gives one of
				// each of the three crafting goods below.
				int bossGearId = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= (3 * (22 - (units[strongest].stats.getLevel() / 7)))) {
					itemId2 = BattleEngine.findItemId((units[strongest].stats.getLevel() / 7) * 7, inventory.getGoods());
				}
				battleLogic.grantReward(bossGearId, itemId2, itemId3, reward, 1, inventory);
				int bossPotionId1 = -1;
				int bossPotionId2 = -1;
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					bossPotionId1 = GameUtils.randomInt(0, inventory.getCards().length - 4);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					bossPotionId2 = GameUtils.randomInt(0, inventory.getCards().length - 4);
				}
				itemId3 = -1;
				battleLogic.grantReward(bossPotionId1, bossPotionId2, itemId3, reward, 0, inventory);
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 10) {
					reward.addElement("\u83b7\u5f97\u5c5e\u6027\u91cd\u7f6e\u4e38 X1");
					inventory.addToSlot(inventory.findCard(8), 1, 0, 0, 0);
				}
				if (GameUtils.randomInt(0, 100 / GameMainCanvas.speedLevel) <= 5) {
					reward.addElement("\u83b7\u5f97\u6f5c\u529b\u91cd\u7f6e\u4e38 X1");
					inventory.addToSlot(inventory.findCard(7), 1, 0, 0, 0);
				}
				reward.addElement("\u83b7\u5f97\u52a3\u8d28\u517d\u76ae X1");
				inventory.addToSlot(inventory.findComboGoods(3), 1, 0, 0, 0);
				reward.addElement("\u83b7\u5f97\u52a3\u8d28\u77ff\u77f3 X1");
				inventory.addToSlot(inventory.findComboGoods(2), 1, 0, 0, 0);
				reward.addElement("\u83b7\u5f97\u52a3\u8d28\u5b9d\u77f3 X1");
				inventory.addToSlot(inventory.findComboGoods(1), 1, 0, 0, 0);
				break;
		}
		// Enemy id 9 in the fight gives a mission-item roll for each of missions 31 and 50 that is
		// held and not yet ready. The roll succeeds at 50 or less from randomInt(0, 100) and does
		// not use speedLevel.
		boolean hasPig = false;
		int k = 0;
		while (k < units.length) {
			if (units[k].getId() == 9) {
				hasPig = true;
				break;
			}
			k++;
		}
		if (hasPig && missions.containsMission(31) && !missions.isMissionReady(31)) {
			if (GameUtils.randomInt(0, 100) <= 50) {
				reward.addElement("\u83b7\u5f97\u7269\u54c1 \u91ce\u732a\u7360\u7259 X1");
				inventory.addToSlot(inventory.findMissionGoods(1), 1, 0, 0, 0);
			}
		}
		if (hasPig && missions.containsMission(50) && !missions.isMissionReady(50)) {
			if (GameUtils.randomInt(0, 100) <= 50) {
				reward.addElement("\u83b7\u5f97\u7269\u54c1 \u91ce\u732a\u7360\u7259 X1");
				inventory.addToSlot(inventory.findMissionGoods(1), 1, 0, 0, 0);
			}
		}
		// The Vector is copied into messages, which state 6 pages through with onMessageKey.
		messages = new String[reward.size()];
		int j = 0;
		while (j < messages.length) {
			messages[j] = (String) reward.elementAt(j);
			j++;
		}
	}

	/**
	 * Loads the battle in small steps, one per call, and returns true only after the last step;
	 * initIndex remembers progress between calls. Order matters: step 0 creates the engine that
	 * loadScript needs in step 4, and the script sets isBossFight, bossData and hideSkill, which
	 * steps 5 and 6 read. Step 7 takes the team sizes once both teams exist. Indexes 8 and 9 match
	 * no case and only advance, so the eleventh call finishes.
	 */
	public final boolean load() {
		System.out.println(new StringBuffer().append("initIndex").append(initIndex).toString());
		switch (initIndex) {
			case 0:
				System.out.println(new StringBuffer().append("Fight====")
						.append(Runtime.getRuntime().freeMemory() / 1024L)
						.append("KB")
						.toString());
				battleLogic = new BattleEngine();
				String path;
				// Background chosen by map id. Maps not listed use the forest image.
				switch (MapScreen.mapId) {
					default:
						path = "/res/fightImg/forest.png";
						break;
					case 1:
					case 21:
					case 22:
					case 23:
						path = "/res/fightImg/forest.png";
						break;
					case 3:
					case 34:
					case 35:
						path = "/res/fightImg/village.png";
						break;
					case 5:
					case 8:
					case 9:
					case 15:
					case 16:
					case 17:
						path = "/res/fightImg/city.png";
						break;
				}
				background = GameUtils.loadImage(path);
				break;
			case 1:
				selectFrames = GameMainCanvas.uiImages;
				selectFrame = GameMainCanvas.frameImage;
				selectFrameImage = GameUtils
						.loadImage("/res/fightImg/selectframe.png");
				nameImage = GameUtils.loadImage("/res/fightImg/name.png");
				break;
			case 2:
				selectWords = GameUtils
						.loadImage("/res/fightImg/selectWords.png");
				redFrame = GameUtils.loadImage("/res/fightImg/redFrame.png");
				redFrame1 = GameUtils.loadImage("/res/fightImg/redFrame1.png");
				frameBg = GameUtils.loadImage("/res/fightImg/frameBg.png");
				frameCenter = GameUtils.loadImage("/res/fightImg/frameC.png");
				frameCorner = GameUtils
						.loadImage("/res/fightImg/frameConner.png");
				digits1 = GameUtils.loadImage("/res/fightImg/num1.png");
				nameImage = GameUtils.loadImage("/res/fightImg/name.png");
				break;
			case 3:
				digits2 = GameUtils.loadImage("/res/fightImg/num2.png");
				digits3 = GameUtils.loadImage("/res/fightImg/num3.png");
				digits4 = GameUtils.loadImage("/res/fightImg/num4.png");
				handImage = GameUtils.loadImage("/res/fightImg/hand.png");
				word1Image = GameUtils.loadImage("/res/fightImg/word1.png");
				wordImage = GameUtils.loadImage("/res/fightImg/word.png");
				redBar = GameUtils.loadImage("/res/fightImg/red.png");
				blueBar = GameUtils.loadImage("/res/fightImg/blue.png");
				nameImage = GameUtils.loadImage("/res/fightImg/name.png");
				break;
			case 4:
				// The script is read only when setScriptFile queued one before this load.
				if (flashActive) {
					loadScript();
				}
				break;
			case 5:
				hitSprite = new FlashAnimation("/res/fightImg/sprite/action.b",
						GameUtils.loadImage("/res/fightImg/sprite/action.png"));
				players = createPlayers(game.party);
				int i = 0;
				while (i < players.length) {
					BattleEngine.refreshUnitState(players[i]);
					i++;
				}
				nameImage = GameUtils.loadImage("/res/fightImg/name.png");
				break;
			case 6:
				if (!isBossFight) {
					enemies = createEnemies(BattleEngine.chooseEnemies(
							getStageEnemies(MapScreen.mapId), players[0]));
				}
				else {
					enemies = createEnemies(bossData);
				}
				heroPortraits = loadPortraits(players);
				nameImage = GameUtils.loadImage("/res/fightImg/name.png");
				break;
			case 7:
				enemyIcon = GameUtils.loadImage("/res/fightImg/enemy.png");
				playerCount = players.length;
				enemyCount = enemies.length;
				break;
			case 10:
				// A script whose first case is 0, meaning no condition, starts with its first
				// state. Otherwise the player phase begins with the first living hero, or the
				// battle is lost at once when none lives. The frame interval is set to 120 for the
				// battle.
				if (flashActive && flashStates != null && flashStates.length > 0 && flashCases[flashIndex] == 0 ) {
					changeState(flashStates[flashIndex]);
					flashIndex++;
				}
				else{
					state = 1;
					activeIndex = BattleEngine.findFirstAlive(-1, players);
					playerFightCount = activeIndex;
					if (activeIndex == -1) {
						battleLost = true;
						state = 7;
					}
				}
				menuCursor = 0;
				GameMainCanvas.frameInterval = 120;
				return true;
		}
		initIndex++;
		return false;
	}

	private int shakeX;

	/**
	 * Builds a Fighter for each party slot whose member flag is 1, in slot order, standing at x
	 * 210 in the rows from getRowY. Hero id minus 100 indexes the name, attack mode and frame
	 * tables, and id 103 reuses the 100.b sprite definition with its own image. The Fighter takes
	 * the party member's PlayerStats object itself, so HP and skill changes in battle act on the
	 * party's data.
	 */
	private Fighter[] createPlayers(ItemCalculator party) {
		int num = 0;
		System.out.println(new StringBuffer().append(" team.Player.length").append(party.team.length)
				.toString());
		for (int i = 0; i < party.memberFlags.length; i++) {
			if (party.memberFlags[i] == 1) {
				num++;
			}
		}
		Fighter[] units = new Fighter[num];
		int slotIndex = 0;
		int i = 0;
		while (i < party.memberFlags.length) {
			if (party.memberFlags[i] == 1) {
				if (party.team[i].id == 103) {
					units[slotIndex] = new Fighter("/res/fightImg/sprite/100.b",
							GameUtils.loadImage(new StringBuffer()
									.append("/res/fightImg/sprite/").append(party.team[i].id)
									.append(".png").toString()),
							party.team[i].id - 100);
				}
				else {
					units[slotIndex] = new Fighter(new StringBuffer()
							.append("/res/fightImg/sprite/").append(party.team[i].id)
							.append(".b").toString(),
							GameUtils.loadImage(new StringBuffer()
									.append("/res/fightImg/sprite/").append(party.team[i].id)
									.append(".png").toString()),
							party.team[i].id - 100);
				}
				units[slotIndex].stats = party.team[i].stats;
				units[slotIndex].setup(units[slotIndex].stats.getLevel(), party.team[i].name, true, 240 - HERO_MARGIN, getRowY(units.length, slotIndex));
				units[slotIndex].setActive(true);
				units[slotIndex].setName(heroNames[units[slotIndex].getId()]);
				units[slotIndex].attackMode = heroAttackModes[party.team[i].id - 100];
				units[slotIndex].startFrame = heroFrameCounts[party.team[i].id - 100];
				// When the script hid skills, every hero except id 102 has its skill levels
				// negated. finishBattle negates them again after a win.
				if (hideSkill && party.team[i].id != 102) {
					units[slotIndex].stats.negateSkillLevels();
				}
				slotIndex++;
			}
			i++;
		}
		return units;
	}

	/**
	 * Builds enemies from rows of id and level. Attack mode, frame count and x offset come from
	 * the sprite tables; name and grade come from the id tables. HP, experience, critical, dodge
	 * and attack follow grade and level: a grade-1, level-10 enemy gets 330 HP, 750 experience, 7
	 * critical, 7 dodge and 133 attack.
	 */
	private Fighter[] createEnemies(int[][] enemyData) {
		Fighter[] units = new Fighter[enemyData.length];
		for (int i = 0; i < enemyData.length; i++) {
			int enemyId;
			int spriteId;
			// Ids below 13 are their own sprite. Higher ids reuse an existing sprite through the
			// switch, and unknown ids fall back to sprite 0.
			if ((enemyId = enemyData[i][0]) < 13) {
				spriteId = enemyId;
			} else {
				switch (enemyId) {
					case 13:
					case 14:
					case 17:
						spriteId = 7;
						break;
					case 15:
						spriteId = 0;
						break;
					case 16:
						spriteId = 1;
						break;
					case 18:
						spriteId = 11;
						break;
					case 19:
						spriteId = 8;
						break;
					case 20:
					case 23:
						spriteId = 1;
						break;
					case 21:
					case 22:
						spriteId = 5;
						break;
					default:
						System.out.println("----\u654c\u4ebaId\u548c\u6587\u4ef6\u5bf9\u5e94\u51fa\u9519\u4e86-----");
						spriteId = 0;
						break;
				}
			}
			units[i] = new Fighter(new StringBuffer().append("/res/fightImg/sprite/").append(spriteId).append(".b").toString(),
					GameUtils.loadImage(new StringBuffer().append("/res/fightImg/sprite/").append(spriteId).append(".png").toString()),
					enemyData[i][0]);
			units[i].stats = new PlayerStats();
			PlayerStats.initPreset(enemyData[i][0], units[i].stats);
			units[i].setup(enemyData[i][1], enemyNames[enemyData[i][0]], false, ENEMY_X, getRowY(enemyData.length, i));
			units[i].setActive(true);
			units[i].attackMode = enemyAttackModes[spriteId];
			units[i].startFrame = enemyFrameCounts[spriteId];
			units[i].approachOffsetX = enemyOffsetX[spriteId];
			units[i].grade = enemyGrades[enemyData[i][0]];
			int level = enemyData[i][1];
			int grade = units[i].grade;
			int hpValue;
			switch (grade) {
				case 0:
					hpValue = level * 12 + 80;
					break;
				case 1:
					hpValue = level * 25 + 80;
					break;
				case 2:
					hpValue = level * 500 + 5000;
					break;
				default:
					hpValue = 0;
					break;
			}
			units[i].stats.setHpBase(hpValue);
			int expValue;
			switch (grade) {
				case 0:
					expValue = level * 50;
					break;
				case 1:
					expValue = level * 75;
					break;
				case 2:
					expValue = level * 1000;
					break;
				default:
					expValue = 0;
					break;
			}
			units[i].stats.setExp(expValue);
			int critValue;
			switch (grade) {
				case 0:
					critValue = 5;
					break;
				case 1:
					critValue = level / 5 + 5;
					break;
				case 2:
					critValue = level / 5 + 10;
					break;
				default:
					critValue = 0;
					break;
			}
			units[i].stats.setCritical(critValue);
			int dodgeValue;
			switch (grade) {
				case 0:
					dodgeValue = 5;
					break;
				case 1:
					dodgeValue = level / 5 + 5;
					break;
				case 2:
					dodgeValue = level / 5 + 10;
					break;
				default:
					dodgeValue = 0;
					break;
			}
			units[i].stats.setDodge(dodgeValue);
			int attackValue;
			switch (grade) {
				case 0:
					attackValue = level * 6 + 30;
					break;
				case 1:
					attackValue = level * 7 + 63;
					break;
				case 2:
					attackValue = level * 11 + 50;
					break;
				default:
					attackValue = 0;
					break;
			}
			units[i].stats.setAttack(attackValue);
			// Boss overrides from the script, matched by row. Listed skills get level 1, and a
			// positive hp replaces the formula HP. An hp of -1 starts that enemy dead and
			// inactive, and a positive dodge replaces the formula dodge.
			if (isBossFight) {
				if (bossSkills != null && bossSkills[i] != null) {
					for (int j = 0; j < bossSkills[i].length; j++) {
						units[i].stats.skillLevels[bossSkills[i][j]] = 1;
					}
				}
				System.out.println(new StringBuffer().append("bossHp[i]").append(bossHp[i]).toString());
				if (bossHp[i] > 0) {
					units[i].stats.setHpBase(bossHp[i]);
				}
				if (bossHp[i] == -1) {
					units[i].stats.setHp(0);
					units[i].setActive(false);
				}
				if (dodgeChances[i] > 0) {
					units[i].stats.setDodge(dodgeChances[i]);
				}
			}
			System.out.println(new StringBuffer().append("\u654c\u4ebaId").append(units[i].getId()).append(units[i].getName())
					.toString());
			System.out.println(new StringBuffer().append("\u654c\u4eba\u751f\u547d").append(units[i].stats.getHp()).toString());
			System.out.println(new StringBuffer().append("\u654c if(*)\u4eba\u653b\u51fb").append(units[i].stats.getAttack())
					.toString());
		}
		return units;
	}

	private int shakeY;

	/**
	 * Paints the current state; while a message box is open, only the box is drawn. State 1 shows
	 * the command cross with a red frame on the cursor: 0 centre, -1 top, 1 bottom, 2 right, -2
	 * left. States 2 and 3 show the hand over the target, and 4 shows status and the rising
	 * numbers. States 8 and 9 show the lists, 12 the dialog, 13 the shake and 14 a black interlude
	 * text.
	 */
	public final void draw(Graphics graphics) {
		graphics.setFont(GameUtils.defaultFont);
		if (showingMessage) {
			drawMessage(graphics);
			return;
		}
		switch (state) {
			case 0:
				return;
			case 1:
				drawBattle(graphics);
				drawActiveCursor(graphics);
				int x = (240 - selectFrameImage.getWidth()) >> 1;
				int y = (320 - selectFrameImage.getHeight() - 40) >> 1;
				graphics.drawImage(selectFrameImage, x, y, 0);
				switch (menuCursor) {
					case 0:
						graphics.drawImage(redFrame1, x + (selectFrameImage.getWidth() - redFrame1.getWidth()) / 2, y + (selectFrameImage.getHeight() - redFrame1.getHeight()) / 2, 0);
						break;
					case -1:
						graphics.drawImage(redFrame, x + (selectFrameImage.getWidth() - redFrame.getWidth()) / 2, y + 1, 0);
						break;
					case 1:
						graphics.drawImage(redFrame, x + (selectFrameImage.getWidth() - redFrame.getWidth()) / 2, y + selectFrameImage.getHeight() - redFrame.getHeight() - 1, 0);
						break;
					case 2:
						graphics.drawImage(redFrame, x + selectFrameImage.getWidth() - redFrame.getWidth() - 1, y + (selectFrameImage.getHeight() - redFrame.getHeight()) / 2, 0);
						break;
					case -2:
						graphics.drawImage(redFrame, x + 1, y + (selectFrameImage.getHeight() - redFrame.getHeight()) / 2, 0);
						break;
				}
				// selectWords holds five labels side by side. Label k is drawn at its cross
				// position: 0 top, 1 left, 2 centre, 3 right and 4 bottom.
				HelpScreen.drawScrollImageH(graphics, selectWords, 0, selectWords.getWidth() / 5, selectWords.getHeight(), x + (selectFrameImage.getWidth() - redFrame.getWidth()) / 2 + 5, y + 3);
				HelpScreen.drawScrollImageH(graphics, selectWords, 1, selectWords.getWidth() / 5, selectWords.getHeight(), x + 4, y + (selectFrameImage.getHeight() - redFrame.getHeight()) / 2 + 3);
				HelpScreen.drawScrollImageH(graphics, selectWords, 2, selectWords.getWidth() / 5, selectWords.getHeight(), x + (selectFrameImage.getWidth() - redFrame1.getWidth()) / 2 + 3, y + (selectFrameImage.getHeight() - redFrame1.getHeight()) / 2 + 4);
				HelpScreen.drawScrollImageH(graphics, selectWords, 3, selectWords.getWidth() / 5, selectWords.getHeight(), x + selectFrameImage.getWidth() - redFrame.getWidth() - 1 + 5, y + (selectFrameImage.getHeight() - redFrame.getHeight()) / 2 + 3);
				HelpScreen.drawScrollImageH(graphics, selectWords, 4, selectWords.getWidth() / 5, selectWords.getHeight(), x + (selectFrameImage.getWidth() - redFrame.getWidth()) / 2 + 5, y + selectFrameImage.getHeight() - redFrame.getHeight() - 1 + 3);
				return;
			case 2:
				drawBattle(graphics);
				graphics.drawImage(handImage, enemies[targetIndex].getX() + enemies[targetIndex].getWidth() + enemies[targetIndex]
						.getWidth() / 2 - 10, enemies[targetIndex].getY() - handImage.getHeight() - 5, 0);
				drawEnemyStatus(graphics, targetIndex, 0, background.getHeight());
				return;
			case 3:
				drawBattle(graphics);
				drawActiveCursor(graphics);
				return;
			case 4:
				drawBattle(graphics);
				// The status panel shows the enemy's target: a hero for plain attacks and
				// single-hero skills, or an allied enemy decoded from -(index + 1). Whole-party
				// skills (100) show no panel.
				if (hasPendingAction) {
					if (pendingAction[0] == -1) {
						drawPlayerStatus(graphics, pendingAction[1], 0, background.getHeight());
					} else if (pendingAction[1] != 100) {
						if (pendingAction[1] >= 0 && pendingAction[1] != 100) {
							drawPlayerStatus(graphics, pendingAction[1], 0, background.getHeight());
						} else {
							drawEnemyStatus(graphics, Math.abs(pendingAction[1]) - 1, 0, background
									.getHeight());
						}
					}
				}
				// Numbers rise 5 px per frame over damageFrame 0 to 6, 30 px in all. The display
				// kind in column 3 picks the word-strip row and which of frames 10 or 11 of the
				// digit strip goes before the digits. An amount of 0 in kinds 0 and 9 shows a word
				// instead of digits.
				if (damageFrame >= 0 && damageFrame <= 6 && damageNumbers != null) {
					int i = 0;
					while (i < damageNumbers.length) {
						if (damageNumbers[i] != null) {
							graphics.setColor(255, 0, 0);
							// A large amount near the right edge moves 50 px left. The shift is
							// written into the row itself, so it persists for the remaining
							// frames.
							if (damageNumbers[i][0] >= 1000 && damageNumbers[i][1] + 50 > 240) {
								damageNumbers[i][1] -= 50;
							}
							switch (damageNumbers[i][3]) {
								case 0:
									if (damageNumbers[i][0] == 0) {
										HelpScreen.drawScrollImageV(graphics, wordImage, 0, wordImage
												.getWidth(), wordImage.getHeight() / 7,
												damageNumbers[i][1], damageNumbers[i][2]
														- (damageFrame * 5));
									} else {
										HelpScreen
												.drawScrollImageH(graphics, digits1, 11,
														digits1.getWidth() / 12, digits1.getHeight(),
														damageNumbers[i][1] - 10, damageNumbers[i][2]
																- (damageFrame * 5));
										HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
												damageNumbers[i][1], damageNumbers[i][2]
														- (damageFrame * 5),
												12);
									}
									break;
								case 1:
									System.out.println("------\u753b\u52a0\u8840-----");
									HelpScreen.drawScrollImageH(graphics, digits1, 10,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 3:
									HelpScreen.drawScrollImageH(graphics, digits1, 10,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 2:
									HelpScreen.drawScrollImageH(graphics, digits1, 10,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 5:
									HelpScreen.drawScrollImageV(graphics, wordImage, 2, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- 20 - (damageFrame * 5));
									HelpScreen.drawScrollImageH(graphics, digits1, 10,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 6:
									HelpScreen.drawScrollImageV(graphics, wordImage, 5, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5));
									break;
								case 7:
									HelpScreen.drawScrollImageV(graphics, wordImage, 4, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- 20 - (damageFrame * 5));
									HelpScreen.drawScrollImageH(graphics, digits1, 11,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 8:
									System.out.println("------\u753b\u53cd\u5f39-----");
									HelpScreen.drawScrollImageV(graphics, wordImage, 3, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- 20 - (damageFrame * 5));
									HelpScreen.drawScrollImageH(graphics, digits1, 11,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 9:
									System.out.println("------\u753b\u5b9a\u8eab-----");
									HelpScreen.drawScrollImageV(graphics, wordImage, 6, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- 20 - (damageFrame * 5));
									if (damageNumbers[i][0] == 0) {
										HelpScreen.drawScrollImageV(graphics, wordImage, 0,
												wordImage.getWidth(), wordImage.getHeight() / 7,
												damageNumbers[i][1],
												damageNumbers[i][2] - (damageFrame * 5));
										break;
									}
									HelpScreen.drawScrollImageH(graphics, digits1, 11,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1],
											damageNumbers[i][2] - (damageFrame * 5), 12);
									break;
								case 10:
									System.out.println("------\u753b\u5438\u8840-----");
									HelpScreen.drawScrollImageV(graphics, wordImage, 1, wordImage
											.getWidth(), wordImage.getHeight() / 7,
											damageNumbers[i][1], damageNumbers[i][2]
													- 20 - (damageFrame * 5));
									HelpScreen.drawScrollImageH(graphics, digits1, 10,
											digits1.getWidth() / 12, digits1.getHeight(),
											damageNumbers[i][1] - 10, damageNumbers[i][2]
													- (damageFrame * 5));
									HelpScreen.drawNumber(graphics, digits1, damageNumbers[i][0],
											damageNumbers[i][1], damageNumbers[i][2]
													- (damageFrame * 5),
											12);
									break;
								case 4:
									graphics.drawString("\u53bb\u9664\u8ca0\u9762\u72c0\u614b", damageNumbers[i][0] - 30,
											damageNumbers[i][2] - (damageFrame * 5), 0);
									break;
							}
						}
						i++;
					}
				}
				return;
			case 6:
				drawBattle(graphics);
				drawMessage(graphics);
				return;
			case 7:
				return;
			case 8:
				drawBattle(graphics);
				graphics.setFont(GameUtils.defaultFont);
				drawTextFrame(graphics, "\u4f7f\u7528\u6280\u80fd", frameCorner, frameCenter, 0, 0, 240, 0, 15851107);
				menuItemCount = 0;
				int panelHeight = (menuRows + 1) * frameBg.getHeight();
				int menuTopY = (320 - panelHeight - 40) >> 1;
				drawPanelFrame(graphics, 60, menuTopY, 120, panelHeight, 3746344, selectFrames, selectFrame);
				menuTopY += 15;
				int[] skillLevels;
				// Lists the skills the hero has above level 0, walking from the last skill index
				// to the first, so higher indexes come first. Paging and the selectedIndex rule
				// work as in drawItemMenu.
				int skillIndex = (skillLevels = players[activeIndex].stats.skillLevels).length - 1;
				while (skillIndex >= 0) {
					if (skillLevels[skillIndex] > 0) {
						menuItemCount++;
						if (menuItemCount > menuCursor / menuRows * menuRows &&
								menuItemCount <= (menuCursor / menuRows + 1) * menuRows) {
							if (menuItemCount == menuCursor + 1) {
								graphics.setFont(GameUtils.defaultFont);
								int height;
								if ((height = GameUtils
										.drawTextBlock(graphics, game.inventory
												.getSkills()[skillIndex].getDescription(players[activeIndex].stats),
												5, background.getHeight() + 5, 260, 320
														- background.getHeight() - 10, 0xffffff,
												scrollOffset)) > 0) {
									// Long descriptions scroll 2 px per frame. Once past the text
									// height, the offset restarts at -(320 - background height -
									// 20), so the text comes back in from below.
									scrollOffset += 2;
									if (scrollOffset >= height) {
										scrollOffset = -320 + background.getHeight() + 20;
									}
								}
								drawTextFrame(graphics, game.inventory.getSkills()[skillIndex].name,
										null, frameBg, 65, menuTopY + (menuItemCount % menuRows == 0 ? menuRows - 1
																	 : menuItemCount % menuRows - 1) * frameBg.getHeight(), 110, 0, 15851107);
								selectedIndex = skillIndex;
							} else {
								drawTextFrame(graphics, game.inventory.getSkills()[skillIndex].name,
										null, null, 65, menuTopY + (menuItemCount % menuRows == 0 ? menuRows - 1
																		 : menuItemCount % menuRows - 1) * frameBg.getHeight(), 110, frameBg.getHeight(), 16777215);
							}
						}
					}
					skillIndex--;
				}
				if (menuItemCount == 0) {
					selectedIndex = -1;
					graphics.setColor(255, 0, 0);
					drawTextFrame(graphics, "\u6c92\u6709\u6280\u80fd", null,
							frameBg, 65, menuTopY + (menuRows - 1) * frameBg.getHeight(), 110, 0, 0xff0000);
				}
				return;
			// State 9 draws the battle first and then falls through into the item list shared with
			// state 11.
			case 9:
				drawBattle(graphics);
			case 11:
				drawItemMenu(graphics);
				return;
			case 12:
				drawBattle(graphics);
				if (talkView != null) {
					talkView.paint(graphics);
				}
				return;
			case 13:
				drawBattle(graphics);
				int dx = 3;
				int dy = 3;
				// On even timer values the background and every unit move by 3 px on each axis. On
				// odd values all offsets are cleared, and they are cleared again at the end of the
				// shake.
				if (shakeTimer % 2 == 0) {
					shakeX += dx;
					shakeY += dy;
					if (players != null) {
						for (int i = 0; i < players.length; i++) {
							players[i].move(dx, dy);
						}
					}
					if (enemies != null) {
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].move(dx, dy);
						}
					}
				} else {
					shakeX = 0;
					shakeY = 0;
					if (players != null) {
						for (int i = 0; i < players.length; i++) {
							players[i].resetOffset();
						}
					}
					if (enemies != null) {
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].resetOffset();
						}
					}
				}
				if (shakeTimer >= shakeLimit) {
					shakeX = 0;
					shakeY = 0;
					if (players != null) {
						for (int i = 0; i < players.length; i++) {
							players[i].resetOffset();
						}
					}
					if (enemies != null) {
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].resetOffset();
						}
					}
				}
				drawFlashBar(graphics, 0xff0000, 2);
				return;
			case 14:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("\u904e\u4e86\u4e00\u6703...", 10, 10, 0);
				return;
		}
	}

	/**
	 * Puts the hand above the active hero and shows that hero's status panel.
	 */
	private void drawActiveCursor(Graphics graphics) {
		graphics.drawImage(handImage, players[activeIndex].getX() + players[activeIndex].getWidth() / 2,
				players[activeIndex].getY() - handImage.getHeight() - 5, 0);
		drawPlayerStatus(graphics, activeIndex, 0, background.getHeight());
	}

	/**
	 * Only key 8 acts. It moves to the next non-empty message and calls finishBattle after the
	 * last one, so the result list advances one entry per press.
	 */
	private void onMessageKey(int keyCode) {
		switch (keyCode) {
			case 8:
				messageIndex++;
				if (messageIndex > messages.length - 1) {
					finishBattle();
					return;
				}
				do {
					if ((messages[messageIndex] != null)
							&& !messages[messageIndex].equals("")) {
						return;
					}
					messageIndex++;
				} while (messageIndex <= messages.length - 1);
				finishBattle();
				break;
		}
	}

	/**
	 * Passes the turn to the next hero, skipping heroes at 0 HP or in unit state 6; each skip
	 * counts in playerFightCount. When the count reaches playerCount, the enemy phase (state 10)
	 * starts from enemy 0.
	 */
	private void nextPlayer() {
		activeIndex++;
		playerFightCount++;
		state = 1;
		menuCursor = 0;
		System.out.println(new StringBuffer().append("22 playerFightNum").append(playerFightCount)
				.toString());
		System.out.println(new StringBuffer().append("22 playerIndex").append(activeIndex)
				.toString());
		if (playerFightCount >= playerCount) {
			activeIndex = 0;
			state = 10;
			enemyIndex = enemyFightCount = 0;
			return;
		}
		while (((players[activeIndex].stats.getHp() <= 0) || (players[activeIndex]
				.getState() == 6))) {
			activeIndex++;
			playerFightCount++;
			if (playerFightCount >= playerCount) {
				activeIndex = 0;
				state = 10;
				enemyIndex = enemyFightCount = 0;
				break;
			}
		}
	}

	/**
	 * Keys 1 and 6 move targetIndex backward and forward through the enemies with wrap-around,
	 * passing over enemies at 0 HP. The loops need at least one living enemy. Key 8 saves the hero
	 * in savedIndex and, unless a skill is waiting, flags a plain attack before moving to state 4.
	 */
	private void onTargetKey(int keyCode) {
		switch (keyCode) {
			case 1:
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = enemyCount - 1;
				}
				while (enemies[targetIndex].stats.getHp() <= 0) {
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = enemyCount - 1;
					}
				}
				return;
			case 6:
				targetIndex++;
				if (targetIndex >= enemyCount) {
					targetIndex = 0;
				}
				while (enemies[targetIndex].stats.getHp() <= 0) {
					targetIndex++;
					if (targetIndex >= enemyCount) {
						targetIndex = 0;
					}
				}
				return;
			case 8:
				savedIndex = activeIndex;
				if (!targetSelected) {
					forcedAttack = true;
				}
				state = 4;
				return;
		}
	}

	/**
	 * Starts a new round. The counters reset, statuses tick for both sides, and the first living
	 * hero not in unit state 6 gets the turn; if none qualifies, the enemy phase starts. This
	 * needs a living hero, because findFirstAlive's result indexes players. battleLogic.tick
	 * counts the rounds.
	 */
	private void nextRound() {
		enemyFightCount = 0;
		playerFightCount = 0;
		enemyIndex = 0;
		menuCursor = 0;
		state = 1;
		activeIndex = BattleEngine.findFirstAlive(-1, players);
		playerFightCount = activeIndex;
		battleLogic.tickStatus(players);
		battleLogic.tickStatus(enemies);
		while (players[activeIndex].getState() == 6) {
			activeIndex++;
			playerFightCount++;
			if (playerFightCount >= playerCount) {
				activeIndex = 0;
				state = 10;
				enemyFightCount = 0;
				enemyIndex = 0;
				break;
			}
		}
		battleLogic.tick++;
		System.out
				.println(new StringBuffer().append("/\u65b0\u7684 \u653b\u51fb \u5faa\u73af").append(activeIndex).toString());
	}

	/**
	 * Routes keys by state, and an open message box takes every key, closing on key 8. State 1
	 * moves and confirms the command cross, 2 chooses an enemy and 3 chooses an ally for a card.
	 * State 6 pages the results, 8 and 9 move through and confirm the skill and item lists, and 12
	 * passes keys to the dialog.
	 */
	public final void onKeyPressed(int keyCode) {
		if (showingMessage) {
			if (8 == keyCode) {
				messages = null;
				showingMessage = false;
			}
			return;
		}
		switch (state) {
			case 1:
				switch (keyCode) {
					case 8:
						// Cursor 0 opens enemy targeting for a plain attack, -2 the skill list, 1
						// the item list, -1 defends and 2 tries to flee.
						switch (menuCursor) {
							case 0:
								state = 2;
								targetIndex = BattleEngine.findFirstAlive(-1, enemies);
								return;
							case -2:
								state = 8;
								menuCursor = 0;
								selectedIndex = -1;
								return;
							case 1:
								state = 9;
								menuCursor = 0;
								selectedIndex = -1;
								return;
							case -1:
								// Defend adds no engine call. The guard bonus becomes defence
								// minus the current guard and defence bonuses, and the same amount
								// is shown as a display-kind-3 number above the hero.
								// damageSkipped lets state 4 run its frame count.
								damageSkipped = true;
								Fighter defender = players[activeIndex];
								int[][] defendInfo;
								(defendInfo = new int[1][4])[0][0] = defender.stats
										.getDefense() - defender.stats.guardBonus - defender.stats
										.defenseBonus;
								defendInfo[0][3] = 3;
								defender.stats.guardBonus = 0;
								System.out.println(new StringBuffer().append("\u52a0\u9632 \u539f\u6765").append(defender.stats
										.getDefense()).toString());
								defender.stats.guardBonus = defendInfo[0][0];
								System.out.println(new StringBuffer().append("\u52a0\u9632 \u53d8\u4e3a").append(defender.stats
										.getDefense()).toString());
								if (defender.isPlayer) {
									defendInfo[0][1] = defender.getX() + defender
											.getWidth() / 2;
								} else {
									defendInfo[0][1] = defender.getX() + defender
											.getWidth() + defender.getWidth() / 2;
								}
								defendInfo[0][2] = defender.getY() + defender
										.getHeight() - 40;
								damageNumbers = defendInfo;
								state = 4;
								return;
							// Boss fights cannot be fled and show a message instead. Otherwise a
							// roll of 0 from randomInt(0, 1) fails: it shows a message and passes
							// the turn on. Any other roll leaves through finishBattle as a
							// non-loss.
							case 2:
								if (isBossFight) {
									showingMessage = true;
									messages = new String[] { "\u4e0d\u80fd\u9003\u8dd1" };
									messageIndex = 0;
								} else if (GameUtils.randomInt(0, 1) == 0) {
									showingMessage = true;
									messages = new String[] { "\u9003\u8dd1\u5931\u8d25" };
									messageIndex = 0;
									nextPlayer();
								} else {
									finishBattle();
								}
								return;
						}
						return;
					case 1:
						// Keys 1 and 6 step along the vertical line -1, 0, 1 with wrap-around and
						// are ignored on the side commands. Keys 2 and 5 step by 2 along -2, 0, 2.
						// From 0, key 1 gives -1, and from -1 it wraps to 1.
						if (menuCursor == -2 || menuCursor == 2) {
							return;
						}
						menuCursor--;
						if (menuCursor < -1) {
							menuCursor = 1;
							return;
						}
						return;
					case 2:
						if (menuCursor == -1 || menuCursor == 1) {
							return;
						}
						menuCursor -= 2;
						if (menuCursor < -2) {
							menuCursor = 2;
							return;
						}
						return;
					case 5:
						if (menuCursor == -1 || menuCursor == 1) {
							return;
						}
						menuCursor += 2;
						if (menuCursor > 2) {
							menuCursor = -2;
							return;
						}
						return;
					case 6:
						if (menuCursor == -2 || menuCursor == 2) {
							return;
						}
						menuCursor++;
						if (menuCursor > 1) {
							menuCursor = -1;
							return;
						}
						return;
				}
				return;
			case 2:
				onTargetKey(keyCode);
				return;
			case 3:
				switch (keyCode) {
					case 1:
						activeIndex--;
						if (activeIndex < 0) {
							activeIndex = playerCount - 1;
						}
						return;
					case 6:
						activeIndex++;
						if (activeIndex >= playerCount) {
							activeIndex = 0;
						}
						return;
					case 8:
						// Using a card lowers its count by one. Kind 0 restores a percent of
						// maximum HP, so 50 on a 400 HP hero gives 200. Kind 1 restores a percent
						// of maximum MP, and kind 2 with effect mode 2 applies a status effect of
						// that amount. With no count left, or an effect that does not apply, a
						// message is shown and the turn returns to the command menu.
						if (!targetSelected) {
							Card medicine = game.inventory.getCards()[selectedIndex];
							Fighter user = players[activeIndex];
							int[][] effect = null;
							if (medicine.count > 0) {
								medicine.count--;
								int[][] result = new int[1][4];
								int amount = medicine.percent;
								boolean applied = true;
								switch (medicine.kind) {
									case 0:
										result[0][0] = user.stats.getHpMax() * amount / 100;
										user.stats.adjustHp(result[0][0]);
										result[0][3] = 1;
										break;
									case 1:
										result[0][0] = user.stats.getMpMax() * amount / 100;
										user.stats.adjustMp(result[0][0]);
										result[0][3] = 5;
										break;
									case 2:
										if (medicine.effectMode == 2) {
											result[0][3] = 6;
											user.setStatusEffect(-1, amount);
										} else {
											applied = false;
										}
										break;
									default:
										break;
								}
								if (applied) {
									if (user.isPlayer) {
										result[0][1] = user.getX() + user.getWidth() / 2;
									} else {
										result[0][1] = user.getX() + user.getWidth() + user.getWidth() / 2;
									}
									result[0][2] = user.getY() + 10;
									BattleEngine.refreshUnitState(user);
									effect = result;
								}
							}
							damageNumbers = effect;
							if (damageNumbers == null) {
								messages = new String[1];
								messages[0] = "  \u64cd\u4f5c\u5931\u8d25  ";
								showingMessage = true;
								messageIndex = 0;
								state = 1;
								menuCursor = 0;
								activeIndex = savedIndex;
								return;
							}
							activeIndex = savedIndex;
						}
						state = 4;
						return;
				}
				return;
			case 6:
				onMessageKey(keyCode);
				return;
			case 8:
				switch (keyCode) {
					case 1:
						menuCursor--;
						if (menuCursor < 0) {
							menuCursor = menuItemCount - 1;
						}
						scrollOffset = 0;
						return;
					case 6:
						menuCursor++;
						if (menuCursor > menuItemCount - 1) {
							menuCursor = 0;
						}
						scrollOffset = 0;
						return;
					// Checks the highlighted skill. Level 0 gives -4, too little MP gives -3, and
					// scope 2 with negative fatigue gives -2; a negative result shows its message
					// and stays in the list. Otherwise scope 0 goes to enemy targeting (2) or ally
					// targeting (3) by effectType, scope 1 goes straight to state 4, and scope 2
					// goes to enemy targeting.
					case 8:
						if (selectedIndex < 0 || selectedIndex >= game.inventory
								.getSkills().length) {
							return;
						}
						Fighter caster = players[activeIndex];
						Limits skill = game.inventory.getSkills()[selectedIndex];
						int result = -1;
						if (0 <= caster.stats.getLevel()) {
							if (caster.stats.skillLevels[skill.id] <= 0) {
								result = -4;
							}
							else if ((caster.stats.getMp() < skill
									.getCost(caster.stats.skillLevels[skill.id]))) {
								result = -3;
							}
							else {
								switch (skill.getTargetScope(caster.stats.skillLevels[skill.id])) {
									case 0:
										switch (skill.effectType) {
											case 0:
											case 2:
											case 3:
												result = 3;
												break;
											case -1:
											case -2:
											case -3:
											case -4:
												result = 2;
												break;
										}
										break;
									case 1:
										result = 4;
										break;
									case 2:
										if (caster.stats.fatigue < 0) {
											result = -2;
										}
										else {
											result = 2;
										}
										break;
								}
							}
						}
						else {
							result = -1;
						}
						state = result;
						if (state < 0) {
							switch (state) {
								case -1:
									messages = new String[] { "\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f" };
									break;
								case -2:
									messages = new String[] { "\u6012\u6c14\u503c\u4e0d\u8db3" };
									break;
								case -3:
									messages = new String[] { "\u5185\u529b\u4e0d\u8db3" };
									break;
								case -4:
									messages = new String[] { "\u6280\u80fd\u7b49\u7ea7\u4e3a\u96f6" };
									break;
							}
							messageIndex = 0;
							showingMessage = true;
							state = 8;
							return;
						}
						savedIndex = activeIndex;
						if (state == 2) {
							targetIndex = BattleEngine.findFirstAlive(-1, enemies);
						} else if (state == 3) {
							activeIndex = 0;
						}
						targetSelected = true;
						return;
				}
				return;
			case 9:
				switch (keyCode) {
					case 1:
						menuCursor--;
						if (menuCursor < 0) {
							menuCursor = menuItemCount - 1;
						}
						return;
					case 6:
						menuCursor++;
						if (menuCursor > menuItemCount - 1) {
							menuCursor = 0;
						}
						return;
					// A card is chosen only when the list was not empty. The acting hero is saved,
					// and ally choice starts at hero 0.
					case 8:
						if (selectedIndex >= 0) {
							savedIndex = activeIndex;
							activeIndex = 0;
							state = 3;
						}
						return;
				}
				return;
			case 12:
				if (talkRunning && talkView != null) {
					talkView.keyPressed(keyCode);
				}
				return;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * After a dialog started by startTalk, this disposes its view and moves talkIndex to the next
	 * talk block. It then applies the next scripted state, or returns to the command menu once the
	 * script is used up; flashStates must be loaded.
	 */
	public final void start() {
		talkRunning = false;
		if (talkView != null) {
			talkView.dispose();
			talkView = null;
			talkIndex++;
		}
		System.out.println(new StringBuffer().append("flashIndex").append(flashIndex)
				.toString());
		if (flashIndex > flashStates.length - 1) {
			flashActive = false;
			changeState(1);
			return;
		}
		changeState(flashStates[flashIndex]);
		flashIndex++;
	}

	public final void setPaused(boolean paused) {
	}

	public final void stop() {
	}

	/**
	 * Builds the rewards and opens the result messages from the first entry.
	 */
	private void winBattle() {
		calcReward();
		state = 6;
		messageIndex = 0;
	}

	private boolean hideSkill;
	private static String scriptPath;
	/**
	 * States the script jumps to, paired by index with the conditions in flashCases, and walked by
	 * flashIndex.
	 */
	private int[] flashStates;
	private String[][][] talkData;
	/**
	 * Condition code per script step, tested by runFlashCase.
	 */
	private int[] flashCases;
	private int[][] attackSequences;
	private int[] bossHp;
	private int[] dodgeChances;
	private boolean allHpFlag;
	public static boolean redFlash;
	private boolean hasPendingAction;
	/**
	 * Enemy action from chooseEnemyAction: skill index or -1, target, and acting enemy. It is read
	 * in state 4 while hasPendingAction is set.
	 */
	private int[] pendingAction;
	private boolean forcedAttack;
	private boolean damageSkipped;
	/**
	 * Length of the shake state in frames. Enemies are defeated at half of it.
	 */
	private int shakeLimit = 10;

	/**
	 * Status panel in the lower area. It shows the portrait with a name strip, whose frame is the
	 * hero id, then rows for level, HP and MP from rows 2, 0 and 1 of the four-row word1Image
	 * strip. digits3 shows the current value and digits4 the maximum, with bars under HP (redBar)
	 * and MP (blueBar).
	 */
	private void drawPlayerStatus(Graphics graphics, int index, int offsetX, int offsetY) {
		offsetY += 10;
		graphics.drawImage(heroPortraits[index], offsetX + 20, offsetY, 0);
		HelpScreen
				.drawScrollImageH(graphics, nameImage, players[index].getId(),
						nameImage.getWidth() / 4, nameImage.getHeight(),
						offsetX + 20
								+ (heroPortraits[index].getWidth() - (nameImage
								.getWidth() / 4)) / 2,
						offsetY + heroPortraits[index].getHeight() + 5);
		int textX = offsetX + 20 + heroPortraits[index].getWidth() + 20;
		int iconHeight = word1Image.getHeight() / 4;
		int iconWidth = word1Image.getWidth();
		HelpScreen.drawScrollImageV(graphics, word1Image, 2, iconWidth, iconHeight, textX, offsetY);
		HelpScreen.drawNumber(graphics, digits2, players[index].stats.getLevel(), textX + 60, offsetY + 3, 11);
		offsetY += iconHeight + 5;
		HelpScreen.drawScrollImageV(graphics, word1Image, 0, iconWidth, iconHeight, textX, offsetY);
		int hpEndX = HelpScreen.drawNumber(graphics, digits3, players[index].stats.getHp(), textX + 10 + iconWidth, offsetY, 11);
		hpEndX = HelpScreen.drawNumber(graphics, digits4, players[index].stats.getHpMax(), hpEndX + 5, offsetY, 11);
		drawStatBar(graphics, textX + 10 + iconWidth, offsetY + digits3.getHeight() + 1, 60, 6, -1
				, 0xffffff, redBar, players[index].stats.getHpMax(), players[index].stats.getHp());
		offsetY += iconHeight + 5;
		HelpScreen.drawScrollImageV(graphics, word1Image, 1, iconWidth, iconHeight, textX, offsetY);
		int mpEndX = HelpScreen.drawNumber(graphics, digits3, players[index].stats.getMp(), textX + 10 + iconWidth, offsetY, 11);
		mpEndX = HelpScreen.drawNumber(graphics, digits4, players[index].stats.getMpMax(), mpEndX + 5, offsetY, 11);
		drawStatBar(graphics, textX + 10 + iconWidth, offsetY + digits3.getHeight() + 1, 60, 6, -1
				, 0xffffff, blueBar, players[index].stats.getMpMax(), players[index].stats.getMp());
	}

	/**
	 * Enemy status panel. It matches the hero panel but uses the shared enemy icon with the name
	 * as text, and has no MP row.
	 */
	private void drawEnemyStatus(Graphics graphics, int unitIndex,int offsetX, int offsetY) {
		offsetY += 10;
		graphics.drawImage(enemyIcon, offsetX + 20, offsetY, 0);
		graphics.setColor(0xffffff);
		graphics.drawString(enemies[unitIndex].getName(),
				offsetX + 20
						+ (enemyIcon.getWidth() - graphics.getFont().stringWidth(enemies[unitIndex].getName()))
						/ 2, offsetY + enemyIcon.getHeight() + 5, 0);
		int textX = offsetX + 20 + (enemyIcon.getWidth() + 20);
		int iconHeight = word1Image.getHeight() >> 2;
		int iconWidth = word1Image.getWidth();
		HelpScreen.drawScrollImageV(graphics, word1Image, 2, iconWidth, iconHeight, textX, offsetY);
		HelpScreen.drawNumber(graphics, digits2, enemies[unitIndex].stats.getLevel(), textX + 60, offsetY + 3, 11);
		offsetY += iconHeight + 5;
		HelpScreen.drawScrollImageV(graphics, word1Image, 0, iconWidth, iconHeight, textX, offsetY);
		int hpEndX = HelpScreen.drawNumber(graphics, digits3, enemies[unitIndex].stats.getHp(), textX + 10 + iconWidth, offsetY, 11);
		hpEndX = HelpScreen.drawNumber(graphics, digits4, enemies[unitIndex].stats.getHpMax(), hpEndX + 5, offsetY, 11);
		drawStatBar(graphics, textX + 10 + iconWidth, offsetY + digits3.getHeight() + 1, 60, 6, -1
				, 0xffffff, redBar, enemies[unitIndex].stats.getHpMax(), enemies[unitIndex].stats.getHp());
	}

	private int talkIndex;
	private int[][] bossSkills;

	/**
	 * Reads the battle script at scriptPath through ResourceFile and clears the path. For a boss
	 * fight it fills bossData, bossSkills, bossHp and dodgeChances per index i, from the keys
	 * bossId, bossGrade, skill, hp and dodge followed by i, plus allHp. It then loads the attack
	 * patterns, the flashCase and flashState lists, HideSkill and the talk blocks.
	 */
	private void loadScript() {
		ResourceFile resourceFile = new ResourceFile(scriptPath);
		scriptPath = null;
		// isBossFight takes the script's isBoss value, so a non-boss script also clears a flag
		// that was set before.
		if (isBossFight = resourceFile.getValue("isBoss").equals("true")) {
			String bossIds[] = resourceFile.getStringArray("bossId");
			String bossLevels[] = resourceFile.getStringArray("bossGrade");
			int newBossData[][] = new int[bossIds.length][2];
			bossSkills = new int[bossIds.length][];
			bossHp = new int[bossIds.length];
			dodgeChances = new int[bossIds.length];
			for (int i = 0; i < bossIds.length; i++) {
				newBossData[i][0] = Integer.parseInt(bossIds[i]);
				newBossData[i][1] = Integer.parseInt(bossLevels[i]);
				bossSkills[i] = resourceFile.getIntArray(new StringBuffer()
						.append("skill").append(i).toString());
				// A skill list whose first entry is 0 means the boss has no extra skills.
				if (bossSkills[i] == null || bossSkills[i][0] == 0) {
					bossSkills[i] = null;
				}
				// An hp of -1 is kept as a marker, and createEnemies starts that enemy dead.
				if (resourceFile.getValue(new StringBuffer().append("hp").append(i)
						.toString()).equals("-1")) {
					System.out.println("aaaaaaaaaaaaaaaaaaa");
					bossHp[i] = -1;
				} else {
					bossHp[i] = resourceFile.getInt(new StringBuffer().append("hp").append(i)
							.toString());
				}
				if (resourceFile.getInt(new StringBuffer().append("dodge").append(i)
						.toString()) != 0) {
					dodgeChances[i] = resourceFile.getInt(new StringBuffer().append("dodge")
							.append(i).toString());
				}
			}
			bossData = newBossData;
			isBossFight = true;
			System.out.println(new StringBuffer().append("isBoss").append(isBossFight)
					.toString());
			if (resourceFile.getValue("allHp") != null) {
				allHpFlag = resourceFile.getValue("allHp").equals("true");
			}
		}
		int attackCount = resourceFile.getInt("attackNum");
		if (attackCount > 0) {
			attackSequences = new int[attackCount][];
			for (int k = 0; k < attackCount; k++) {
				attackSequences[k] = resourceFile.getIntArray(new StringBuffer()
						.append("attack").append(k).toString());
			}
			// The first pattern is the one for the engine's current bossPhase, and nextBossPhase
			// moves through the rest.
			battleLogic.setAttackSequence(attackSequences[battleLogic.bossPhase]);
		} else {
			battleLogic.setAttackSequence(null);
		}
		flashCases = resourceFile.getIntArray("flashCase");
		flashStates = resourceFile.getIntArray("flashState");
		hideSkill = resourceFile.getValue("HideSkill").equals("true");
		int talkCount = resourceFile.getInt("talkNum");
		if (talkCount > 0) {
			talkData = new String[talkCount][][];
			for (int k = 0; k < talkCount; k++) {
				int lineCount = resourceFile.getInt(new StringBuffer().append("num").append(k)
						.toString());
				talkData[k] = new String[lineCount][4];
				for (int c = 0; c < lineCount; c++) {
					talkData[k][c] = resourceFile.getStringArray(new StringBuffer()
							.append("").append(k).append(c).toString());
				}
			}
		}
	}
}
