/*
 * Runs a full-screen in-game menu as a state machine. The int screenState picks what
 * enterScreenState builds, what paint draws, and how handleKey and commandAction respond.
 * Sub-screens cover a six-entry main menu, party selection, stat points, equipment, the bag,
 * skills, quests, a system menu with save slots and help, shops with a quantity box, two crafting
 * benches, and an unlock list that hands off to an SmsSendScreen. Most screens share one
 * StatusPanel header, one ListPanel body and a scrolling message bar placed by layoutPanels, plus
 * a modal popup that takes input first while it is shown. Static helpers at the end write int
 * matrices, int arrays and item lists as length-prefixed blocks and read them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.GameMainCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen{

	/**
	 * Owning map screen; game.game reaches the shared state this class reads and changes:
	 * inventory, party, music flag, save slots, mission manager and soft-key commands.
	 */
	private MapScreen              game;
	/**
	 * Current sub-screen: 0 main menu, 1 stat points, 2 equipment, 3 bag, 4 skill list, 5 quests,
	 * 6 system menu, 7 party pick, 8 bench item picker, 9 to 11 shops, 12 and 13 benches, 14
	 * quantity box, 15 skill upgrade, 16 unlock list, 17 save slots, 18 help pages, 19 SMS
	 * sending.
	 */
	private int                    screenState;
	/**
	 * Where an intermediate screen goes next: the target (1 to 4) chosen before party selection,
	 * the bench (12 or 13) that opened the picker, or the unlock list that started SMS sending.
	 * resetState leaves it untouched, so it survives screen changes.
	 */
	private int                    returnState;
	/**
	 * Taken once from game.game.inventory in the constructor. Every item list, money change and
	 * slot edit in this class goes through it.
	 */
	private GameState              inventory;
	private StatusPanel            headerPanel;
	private ListPanel              listMenu;
	private PlayerStats            playerStats;
	/**
	 * Three member ids for the party list, with -1 for an empty entry. openPartySelect rebuilds it
	 * and resetState nulls it.
	 */
	private int[]                  partyIds;
	/**
	 * Entry of partyIds chosen on the party screen. It can differ from the list cursor when entry
	 * 1 is empty.
	 */
	private int                    partyIndex;
	private SmsSendScreen          smsScreen;
	/**
	 * Loaded by openUnlockList and kept across resetState. Only openTownMenu releases it.
	 */
	private ItemTable              purchaseTable;
	private HelpScreen             subScreen;
	private int                    leftSoftKeyX;
	private int                    leftSoftKeyY;
	private int                    softKeyWidth;
	private int                    softKeyHeight;
	private int                    rightSoftKeyX;
	private int                    rightSoftKeyY;
	private int                    panelWidth;
	private int                    messageBarY;
	private int                    messageBarHeight;
	private int                    panelY;
	private int                    panelHeight;
	private int                    textY;
	private int                    textWidth;
	private Image                  titleImage;
	private Image                  selectImage;
	/**
	 * Number of rows in the main-menu title strip. titleImage holds all rows stacked, each
	 * getHeight() / tabCount pixels tall.
	 */
	private int                    tabCount;
	private int                    menuX;
	private int                    menuY;
	private int                    menuWidth;
	private int                    menuHeight;
	private int                    titleX;                  // ((240 - titleImage.width) / 2)
	private int                    titleY;                  // (menuY + itemGap)
	private int                    itemGap;            // ((menuHeight - titleImage.height) / (tabCount + 1))
	private int                    selectX;
	private int                    selectY;          // (titleY - ((selectImage.height - (titleImage.height / tabCount)) / 2))
	private SpriteAnimation        systemMenuSprite;
	private int                    subMenuY;
	private int                    subMenuHeight;
	private int                    subMenuWidth;
	private int                    subMenuX;
	private Image                  softButtonImage;
	/**
	 * Pixels the message has moved left from the right screen edge. It grows by 5 each painted
	 * frame and wraps in drawFrame.
	 */
	private int                    scrollOffset;
	/**
	 * Scratch rectangles for a split panel: [0] the whole panel, [1] the lower part, [2] the
	 * divider line stored as x1, y1, x2, y2.
	 */
	private int[][]                panelRects;
	/**
	 * Quantity being chosen in the quantity box (state 14), kept between 0 and the limit handleKey
	 * applies.
	 */
	private int                    pendingAmount;
	/**
	 * Reused array. In state 6 it holds the sprite row for each of the four system entries; in
	 * state 14 it holds unit price, amount and total.
	 */
	private int[]                  rowValues;
	private Image                  unitImage;
	private Image                  leftRightImage;
	private Image                  numberImage;
	private Image                  orImage;
	/**
	 * Screen to return to when the quantity box closes through finishAction.
	 */
	private int                    savedState;
	/**
	 * The three items placed on a bench. They are out of the bag until a craft consumes them or
	 * cancelCraft returns them, and each index matches a statTable row while crafting.
	 */
	private Item[]                 craftSlots;
	private Limits[]               skillList;
	private int                    selectedId;
	private int                    cursorIndex;
	private Item[]                 items;
	/**
	 * Quantity-box action, as commandAction carries it out: 0 buys, 1 sells, 2 discards.
	 * finishAction sets it back to 0, so shop entries default to buying.
	 */
	private int                    actionType;
	/**
	 * Set after a bag item is used, so that dismissing the result popup rebuilds the list at
	 * savedCursor and savedScroll.
	 */
	private boolean                pendingReset;
	private int                    oldItemCount;
	private int                    savedCursor;
	private int                    savedScroll;
	private int                    selectedIndex;
	/**
	 * Last value from handlePopupInput: 0 no popup, 1 key absorbed, 2 choice confirmed, 3 message
	 * closed.
	 */
	private int                    inputResult;
	/**
	 * On the equipment screen, which choice popup is open (0 for a listed item, 1 for an equipped
	 * slot). On the benches it becomes 1 after a successful craft, so closing the popup clears the
	 * slots.
	 */
	private int                    subMode;
	/**
	 * Net points added on the stat screen since the last commit. It can fall back to 0 when points
	 * are taken away again.
	 */
	private int                    pointsSpent;
	private String                 message;
	private boolean                showingMessageOnly;
	/**
	 * Popup text lines and geometry, all computed by setPopup and read by drawFrame.
	 */
	private String[]               popupLines;
	private int                    popupInnerWidth;
	private int                    popupLineHeight;
	private int                    popupWidth;
	private int                    popupHeight;
	private int                    popupX;
	private int                    popupY;
	private int                    popupTextY;
	private String[]               slotLabels;
	/**
	 * 0 no popup, 1 a message closed by key 8, 2 a choice list navigated with keys 1 and 6.
	 */
	private byte                   popupType;
	private int                    popupSelection;
	/**
	 * Row [0] holds list labels (null when the list shows items) and row [1] the message-bar text
	 * for each row.
	 */
	private String[][]             listLabels;
	/**
	 * Passed to drawFrame as splitPanel in state 2. It is true while the item list for a slot is
	 * shown.
	 */
	private boolean                confirmMode;
	/**
	 * When true, layoutPanels places the body at y = 10 instead of below the header.
	 */
	private boolean                headerHidden;
	private String                 hintText;
	/**
	 * Makes showEquipInfo add a scroll bar only once until resetState clears it.
	 */
	private byte                   scrollBarAdded;
	/**
	 * Points still free on the stat screen. It starts from stat (0, 3) and moves opposite to
	 * pointsSpent.
	 */
	private int                    remainingPoints;
	/**
	 * Reused per screen: stat rows in state 1, equipment rows with a difference column in state 2,
	 * and slot contents (type, kind, color, or -1 for empty) on the benches.
	 */
	private int[][]                statTable;
	private Mission[]              questList;

	/**
	 * Places the 50x30 soft-key boxes 3 pixels inside the bottom corners of a 240x320 screen, then
	 * builds the first screen. For example, leftSoftKeyY = 320 - 30 - 3 = 287 and rightSoftKeyX =
	 * 240 - 50 - 3 = 187.
	 */
	public MenuScreen(MapScreen game, int screenState)
	{
		this.partyIndex = 0;
		// Placeholder slot labels; refreshSlotLabels overwrites them when the save screen opens.
		this.slotLabels = new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" };
		this.game = game;
		this.inventory = game.game.inventory;
		this.screenState = screenState;
		this.softKeyWidth = 50;
		this.softKeyHeight = 30;
		this.leftSoftKeyX = 3;
		this.leftSoftKeyY = 320 - this.softKeyHeight - 3;
		this.rightSoftKeyX = 240 - this.softKeyWidth - 3;
		this.rightSoftKeyY = 320 - this.softKeyHeight - 3;
		this.enterScreenState();
	}

	/**
	 * Scans the party for the member with this id. It returns null when none matches, which leaves
	 * playerStats null for the screen built next.
	 */
	private final PlayerStats findPartyMember(int id)
	{
		for(int i = 0; i < this.game.game.party.team.length; ++i) {
			if(this.game.game.party.team[i] != null && this.game.game.party.team[i].id == id) {
				return this.game.game.party.team[i].stats;
			}
		}

		return null;
	}

	/**
	 * Builds the fields for the current screenState. Each case sets panel size and header before
	 * setupMenu and setMessage run, because those read headerPanel, panelY, listMenu and items.
	 */
	private final void enterScreenState()
	{
		switch(this.screenState) {
		case 0:
			if(this.titleImage == null) {
				this.titleImage = GameUtils.loadImage("/res/UI/caidantext1img.png");
				this.selectImage = GameUtils.loadImage("/res/UI/caidanChooseimg.png");
			}

			// The main menu keeps its images across repeated entries; only the selection in
			// handleKey drops them.
			this.tabCount = 6;
			this.menuWidth = 76;
			this.menuHeight = 170;
			this.menuX = (240 - this.menuWidth) / 2;
			this.menuY = (320 - this.menuHeight) / 2;
			this.titleX = (240 - this.titleImage.getWidth()) / 2;
			// Spreads the tabCount + 1 gaps over the space the title strip leaves free. With a
			// 78-pixel strip: (170 - 78) / 7 = 13, menuY = 75 and titleY = 88.
			this.itemGap = (this.menuHeight - this.titleImage.getHeight()) / (this.tabCount + 1);
			this.titleY = this.menuY + this.itemGap;
			this.selectX = (240 - this.selectImage.getWidth()) / 2;
			// Centers the cursor image vertically on the first title row.
			this.selectY = this.titleY - (this.selectImage.getHeight() - this.titleImage.getHeight() / this.tabCount) / 2;
			return;
		case 1: {
			this.headerPanel = new StatusPanel(3);
			// Portrait file number from the member id: 101 uses head3, 102 uses head2, and any
			// other id uses head1.
			int head = 1;
			if(this.selectedId == 101) {
				head = 3;
			}

			if(this.selectedId == 102) {
				head = 2;
			}

			this.headerPanel.setHeadImage(GameUtils.loadImage("/res/ac/head" + head + ".png"));
			this.headerPanel.setData(this.playerStats);
			this.panelWidth = 220;
			this.headerPanel.setWidth(this.panelWidth);
			this.panelHeight = 155;
			this.layoutPanels();
			this.setupMenu(null, null, 0, 0, 5, false);
			// The free-point pool is stat column 3 of row 0.
			this.remainingPoints = this.playerStats.getStat(0, 3);
			PlayerStats stats = this.playerStats;
			// Each row is a base value followed by derived values for stats 1 to 5; the last row
			// carries two derived values. adjustStat edits column 0 and recomputes the rest.
			this.statTable = new int[][]{{stats.getStat(1, 0), stats.getStat(1, 3)}, {stats.getStat(2, 0), stats.getStat(2, 3)},
					{stats.getStat(3, 0), stats.getStat(3, 2)}, {stats.getStat(4, 0), stats.getStat(4, 2)},
					{stats.getStat(5, 0), stats.getStat(5, 4), stats.getStat(5, 2)}};
			this.listMenu.setValue(this.statTable, this.remainingPoints);
			this.hintText = "\u5de6\u53f3\u952e\u52a0\u70b9 \u4e0a\u4e0b\u952e\u9009\u62e9\u9700\u8981\u52a0\u7684\u5c5e\u6027 \u4e2d\u952e\u786e\u8ba4\u52a0\u70b9";
			this.setMessage(this.hintText);
			return;
		}
		case 2:
			this.openEquipScreen();
			return;
		case 3: {
			// The bag opens on tab 0, listing counted items of category 0.
			this.items = this.inventory.getCountedItems(0);
			Image tabImage = GameUtils.loadImage("/res/ac/gt.png");
			Image tabActiveImage = GameUtils.loadImage("/res/ac/gtAc.png");
			this.headerPanel = new StatusPanel(2);
			this.panelWidth = 220;
			this.headerPanel.setWidth(this.panelWidth);
			this.headerPanel.setImages(tabImage, tabActiveImage, 4, 0);
			this.panelHeight = 185;
			this.layoutPanels();
			this.setupMenu(this.items, null, 0, 0, 1, true);
			return;
		}
		case 4:
			this.initTitleBar(5);
			// Skills learned by the chosen member; upgradeSkill indexes this with the list cursor.
			this.skillList = this.inventory.getLearnedSkills(this.playerStats);
			this.setupMenu(null, null, 0, 0, 8, false);
			this.listMenu.setSkills(this.skillList, this.playerStats);
			this.setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u4e2d\u952e\u8fdb\u5165\u5347\u7ea7\u754c\u9762");
			return;
		case 5:
			// Quest screen starts on mission category 0; the list's left and right keys switch
			// categories in handleKey.
			this.questList = this.game.game.missionManager.getMissions(0);
			this.initTitleBar(8);
			this.setupMenu(null, null, 0, 0, 12, true);
			this.setQuestMessage(this.questList);
			this.listMenu.setTasks(this.questList);
			return;
		case 6:
			this.cursorIndex = 0;
			if(this.selectImage == null) {
				this.selectImage = GameUtils.loadImage("/res/ac/choose.png");
			}

			// Sprite row for each system-menu entry. paint swaps entry 2 between rows 2 and 3 to
			// follow the music flag.
			this.rowValues = new int[]{0, 1, 2, 4};
			if(this.systemMenuSprite == null) {
				this.systemMenuSprite = new SpriteAnimation(GameUtils.loadImage("/res/ac/systemMenu.png"), 0, 5, 0);
			}

			this.subMenuHeight = 110;
			this.subMenuWidth = 90;
			// The shift binds looser than the subtraction, so this is (320 - 110) >> 1 = 105, and
			// x is (240 - 90) >> 1 = 75.
			this.subMenuY = 320 - this.subMenuHeight >> 1;
			this.subMenuX = 240 - this.subMenuWidth >> 1;
			return;
		case 7:
			this.openPartySelect();
			return;
		case 9:
			this.openWeaponShop();
			return;
		case 10:
			this.openEquipmentShop();
			return;
		case 11:
			this.openMedicineShop();
			return;
		case 12:
			this.initTitleBar(6);
			this.setupMenu(null, null, 0, 0, 11, false);
			this.message = "\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599";
			this.setMessage(this.message);
			return;
		case 13:
			this.initTitleBar(7);
			this.setupMenu(null, null, 0, 0, 10, false);
			this.message = "\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599";
			this.setMessage(this.message);
			return;
		case 16:
			this.openUnlockList();
			return;
		case 17:
			// Slot labels must be current before drawFrame paints them in showSlots mode.
			this.refreshSlotLabels();
			this.initTitleBar(0);
			this.setMessage("\u4e0a\uff0c\u4e0b\u952e\u9009\u62e9\u9700\u8981\u7684\u5b58\u6863\u70b9 \u4e2d\u952e\u786e\u8ba4");
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current screen. Most states go through drawFrame with flags for money, split
	 * panel, save slots and soft keys; the main menu, system menu and quantity box add their own
	 * drawing.
	 */
	public final void paint(Graphics graphics)
	{
		switch(this.screenState){

		case 0:
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 2042410);
			if(this.selectImage == null){
				this.selectImage = GameUtils.loadImage("/res/UI/caidanChooseimg.png");
			}
			// 画光标
			graphics.drawImage(this.selectImage, this.selectX, this.selectY + this.cursorIndex * (13 + this.itemGap), 0);
			if(this.titleImage == null){
				this.titleImage = GameUtils.loadImage("/res/UI/caidantext1img.png");
			}
			// Row pitch is 13 + itemGap for both the cursor and the titles, so each title row is
			// taken as 13 pixels tall.
			for(int row = 0; row < this.tabCount; ++row) {
				HelpScreen.drawScrollImageV(graphics, this.titleImage, row, this.titleImage.getWidth(), this.titleImage.getHeight() / this.tabCount, this.titleX, this.titleY + (13 + this.itemGap) * row);
			}
			return;

		case 1:
		case 8:
		case 12:
		case 13:
			// The bench picker and both benches share the same plain frame, with both soft keys
			// shown.
			drawFrame(graphics, false, false, false, 0, true, true);
			return;
		case 2:
			drawFrame(graphics, true, this.confirmMode, false, 155, false, true);
			return;
		case 3:                    // 物品栏
			drawFrame(graphics, true, false, false, 0, false, true);
			return;
		case 4:                     // 升级技能界面
			// The split sits one font line plus 10 pixels below the header top.
			drawFrame(graphics, false, true, false, this.headerPanel.getY() + GameUtils.defaultFont.getHeight() + 10, false, true);
			return;
		case 5:
			drawFrame(graphics, false, false, false, 0, false, true);
			return;
		case 6: {
			// 系统菜单
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.subMenuX, this.subMenuY, this.subMenuWidth, this.subMenuHeight, 2042410);
			// Centers both the cursor image and the sprite rows inside the 90-pixel box.
			int cursorX = this.subMenuX + (this.subMenuWidth - this.selectImage.getWidth() >> 1);
			int rowX = this.subMenuX + (this.subMenuWidth - this.systemMenuSprite.getFrameWidth() >> 1);
			int rowY = this.subMenuY + 12;
			graphics.drawImage(this.selectImage, cursorX, rowY - 2 + this.cursorIndex * (this.systemMenuSprite.getFrameHeight() + 13), 0);

			for(int row = 0; row < 4; ++row) {
				this.systemMenuSprite.setRow(this.rowValues[row]);
				// Entry 2 shows sprite row 2 when music is on and row 3 when it is off.
				if(row == 2) {
					if(this.game.game.musicOn) {
						this.systemMenuSprite.setRow(2);
					} else {
						this.systemMenuSprite.setRow(3);
					}
				}

				this.systemMenuSprite.setPosition(rowX, rowY + row * (this.systemMenuSprite.getFrameHeight() + 13));
				this.systemMenuSprite.draw(graphics);
			}

			return;
		}
		case 7:
			drawFrame(graphics, false, false, false, 0, false, true);
			return;
		case 9:    // 购买东西的商店
		case 10:
		case 11:
		case 16:
			drawFrame(graphics, true, false, false, 0, true, true);
			return;
		case 14: {    // 数量选择界面
			drawFrame(graphics, true, false, false, 0, true, true);
			// Images for the quantity box are loaded the first time it is drawn and then kept.
			if(this.unitImage == null) {
				this.unitImage = GameUtils.loadImage("/res/ac/danwei.png");
			}

			if(this.leftRightImage == null) {
				this.leftRightImage = GameUtils.loadImage("/res/ac/lr.png");
			}

			if(this.numberImage == null) {
				this.numberImage = GameUtils.loadImage("/res/ac/num.png");
			}

			if(this.orImage == null) {
				this.orImage = GameUtils.loadImage("/res/ac/or.png");
			}

			if(this.rowValues == null) {
				this.rowValues = new int[3];
			}

			// Box size for buy and sell; the discard case shrinks it to 60 pixels tall at y 130.
			int boxHeight = 110;
			int boxY = 105;
			// Row the left and right arrows point at: the amount row (1) for buy or sell, row 0 in
			// the one-row discard box.
			int arrowRow = 0;
			switch(this.actionType) {
			case 0:
			case 1: {
				int basePrice = this.items[this.listMenu.getSelectedIndex()].price;
				// Unit price comes from calcPrice, flagged as a sale when actionType is 1. The
				// total is unit times amount, for example 30 x 4 = 120.
				this.rowValues[0] = ItemCalculator.calcPrice(basePrice, this.actionType == 1);
				this.rowValues[1] = this.pendingAmount;
				this.rowValues[2] = this.rowValues[0] * this.pendingAmount;
				drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 60, 105, 120, 110, 3746344);

				for(int row = 0; row < 3; ++row) {
					HelpScreen.drawScrollImageH(graphics, this.unitImage, row, this.unitImage.getWidth() / 3, this.unitImage.getHeight(), 75, 120 + row * (this.unitImage.getHeight() + 15));
					// The number image is read as 11 equal frames, so one digit is getWidth() / 11
					// wide. centeredOffset centers the number in a five-digit field.
					HelpScreen.drawNumber(graphics, this.numberImage, this.rowValues[row], 95 + this.unitImage.getWidth() / 3 + centeredOffset(this.rowValues[row], this.numberImage.getWidth() / 11), 120 + row * (this.unitImage.getHeight() + 15), 11);
				}
				arrowRow = 1;
				break;
			}
			// Discard shows only the amount row and has no price.
			case 2:
				boxHeight = 60;
				boxY = 130;
				drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 60, 130, 120, 60, 3746344);
				HelpScreen.drawScrollImageH(graphics, this.unitImage, 1, this.unitImage.getWidth() / 3, this.unitImage.getHeight(), 75, 145);
				HelpScreen.drawNumber(graphics, this.numberImage, this.pendingAmount, 95 + this.unitImage.getWidth() / 3 + centeredOffset(this.pendingAmount, this.numberImage.getWidth() / 11), 145, 11);
				break;
			default:
				break;
			}

			// The arrows flank the number: the right one sits three digit widths past the left
			// edge of the number field.
			HelpScreen.drawScrollImageH(graphics, this.leftRightImage, 0, this.leftRightImage.getWidth() >> 1, this.leftRightImage.getHeight(), 105 + this.unitImage.getWidth() / 3 - this.leftRightImage.getWidth() / 2 + 2, boxY + 15 + arrowRow * (this.unitImage.getHeight() + 15));
			HelpScreen.drawScrollImageH(graphics, this.leftRightImage, 1, this.leftRightImage.getWidth() >> 1, this.leftRightImage.getHeight(), 105 + this.unitImage.getWidth() / 3 + this.numberImage.getWidth() / 11 * 3 + 2, boxY + 15 + arrowRow * (this.unitImage.getHeight() + 15));
			// The two halves of orImage sit in the bottom-left and bottom-right corners of the
			// box.
			HelpScreen.drawScrollImageH(graphics, this.orImage, 0, this.orImage.getWidth() >> 1, this.orImage.getHeight(), 65, boxY + boxHeight - 5 - this.orImage.getHeight());
			HelpScreen.drawScrollImageH(graphics, this.orImage, 1, this.orImage.getWidth() >> 1, this.orImage.getHeight(), 175 - this.orImage.getWidth() / 2, boxY + boxHeight - 5 - this.orImage.getHeight());
			return;
		}
		case 15:
			drawFrame(graphics, false, true, false, this.headerPanel.getY() + GameUtils.defaultFont.getHeight() + 10, false, true);
			return;
		case 17:     // 存档点界面
			drawFrame(graphics, false, false, true, 0, true, true);
			return;
		case 18:
			if(this.subScreen != null) {
				this.subScreen.draw(graphics);
			}
			return;
		case 19:
			// The SMS screen advances only from paint: it is drawn and updated each frame, and
			// when sending is finished control returns to returnState.
			if(this.smsScreen != null) {
				this.smsScreen.draw(graphics);
				this.smsScreen.update();
				if(this.smsScreen.isSendFinished()) {
					this.smsScreen = null;
					this.screenState = this.returnState;
					System.out.println("temState" + this.returnState);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Paints the shared frame: black background, header, body panel (split into two colors by a
	 * divider when splitPanel is set), list, scrolling message bar, optional money line, optional
	 * save slots, soft keys and any popup. showRightKey is forced on before use.
	 */
	private void drawFrame(Graphics graphics, boolean showMoney, boolean splitPanel, boolean showSlots, int splitOffset, boolean showLeftKey, boolean showRightKey)
	{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		if(this.headerPanel != null) {
			this.headerPanel.paint(graphics);
		}

		if(splitPanel) {
			if(this.panelRects == null) {
				this.panelRects = new int[3][4];
			}

			// Panel is centered horizontally; 220 wide gives left = 10.
			int left = 240 - this.panelWidth >> 1;
			this.panelRects[2][0] = left;
			this.panelRects[1][0] = left;
			this.panelRects[0][0] = left;
			this.panelRects[0][1] = this.panelY;
			this.panelRects[0][2] = this.panelRects[1][2] = this.panelWidth;
			this.panelRects[0][3] = this.panelHeight;
			// The lower part starts splitOffset below the panel top and fills the remaining
			// height.
			int splitY = this.panelY + splitOffset;
			this.panelRects[2][3] = splitY;
			this.panelRects[2][1] = splitY;
			this.panelRects[1][1] = splitY;
			// The divider ends 5 pixels before the right edge of the panel.
			this.panelRects[2][2] = this.panelRects[0][0] + this.panelWidth - 5;
			this.panelRects[1][3] = this.panelHeight - splitOffset;
			int[][] rects = this.panelRects;
			graphics.setColor(3746344);
			graphics.fillRect(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
			graphics.setColor(5510159);
			graphics.fillRect(rects[1][0], rects[1][1], rects[0][2], rects[1][3]);
			graphics.setColor(13739935);
			graphics.drawLine(rects[2][0], rects[2][1], rects[2][2], rects[2][3]);
			HelpScreen.drawFrame(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
		}else {
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 240 - this.panelWidth >> 1, this.panelY, this.panelWidth, this.panelHeight, 3746344);
		}

		if(this.listMenu != null) {
			this.listMenu.paint(graphics);
		}

		graphics.setColor(3942696);
		graphics.fillRect(0, this.messageBarY, 240, this.messageBarHeight);
		graphics.setColor(5651509);
		graphics.drawLine(0, this.messageBarY, 240, this.messageBarY);
		graphics.drawLine(0, this.messageBarY + this.messageBarHeight, 240, this.messageBarY + this.messageBarHeight);
		// 绿色字
		graphics.setColor(65280);
		graphics.setFont(GameUtils.defaultFont);
		// The text has fully left the screen once the offset reaches 240 + textWidth. A 100-pixel
		// message wraps at 340, after 68 frames of 5 pixels.
		if(this.scrollOffset >= 240 + this.textWidth) {
			this.scrollOffset = 0;
		}

		// With no item list and no message, a fixed fallback text is shown.
		if(this.items == null && this.message == null) {
			this.message = "\u80cc\u5305\u4e2d\u6ca1\u6709\u7269\u54c1\uff01";
		}

		// Unless showingMessageOnly is set, an item list puts the selected item's name in the bar
		// instead of the message.
		if(!this.showingMessageOnly) {
			graphics.drawString(this.items == null ? this.message : this.items[this.listMenu.getSelectedIndex()].name, 240 - this.scrollOffset, this.textY, 20);
		} else {
			graphics.drawString(this.message, 240 - this.scrollOffset, this.textY, 20);
		}

		this.scrollOffset += 5;
		// The money line reuses titleImage for the coin icon and selectImage for the digit strip,
		// loading both only when selectImage is null.
		if(showMoney){
			if(this.selectImage == null) {
				this.titleImage = GameUtils.loadImage("/res/ac/yuanbao.png");
				this.selectImage = GameUtils.loadImage("/res/ac/num.png");
			}

			// The icon ends 10 pixels left of the screen center, and the number starts at x 115.
			int moneyX = 120 - this.titleImage.getWidth() - 10;
			int moneyY = 320 - this.titleImage.getHeight() - 10;
			graphics.drawImage(this.titleImage, moneyX, moneyY, 0);
			HelpScreen.drawNumber(graphics, this.selectImage, this.inventory.getMoney(), 115, moneyY, 11);
		}

		// Save-slot mode repaints the whole screen, covering the header, panel and bar drawn
		// above. It then draws three 135x42 boxes 52 pixels apart and highlights the one at
		// selectedIndex.
		if(showSlots){
			graphics.setColor(4986901);
			graphics.fillRect(0, 0, 240, 320);
			if(GameMainCanvas.uiImages == null) {
				GameMainCanvas.loadUiImages();
			}

			HelpScreen.drawFrame(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 0, 0, 240, 320);
			// Centers the 135-pixel boxes in the panel: with a width of 220 that is 42 pixels in
			// from the header's x.
			int slotX = this.headerPanel.getX() + (this.panelWidth - 135 >> 1);
			int slotY = this.panelY + 15;
			graphics.setFont(GameUtils.defaultFont);

			for(int slot = 0; slot < this.slotLabels.length; ++slot) {
				drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, slotX, slotY + slot * 52, 135, 42, 3746344);
				if(slot == this.selectedIndex) {
					graphics.setColor(15851107);
				} else {
					graphics.setColor(16777215);
				}

				graphics.drawString(this.slotLabels[slot], (135 - GameUtils.defaultFont.stringWidth(this.slotLabels[slot]) >> 1) + slotX, (42 - GameUtils.defaultFont.getHeight() >> 1) + slotY + slot * 52, 0);
			}
		}

		// the right soft key is always drawn
		showRightKey = true;
		// softButtonImage holds two labels side by side: frame 0 for the left key and frame 1 for
		// the right key.
		if(this.softButtonImage == null) {
			this.softButtonImage = GameUtils.loadImage("/res/UI/softButtonText.png");
		}

		// The soft-key boxes are drawn with color 0 before their labels are placed in the center.
		if(showLeftKey) {
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.leftSoftKeyX, this.leftSoftKeyY, this.softKeyWidth, this.softKeyHeight, 0);
			HelpScreen.drawScrollImageH(graphics, this.softButtonImage, 0, this.softButtonImage.getWidth() / 2, this.softButtonImage.getHeight(), this.leftSoftKeyX + (this.softKeyWidth - this.softButtonImage.getWidth() / 2) / 2, this.leftSoftKeyY + (this.softKeyHeight - this.softButtonImage.getHeight()) / 2);
		}

		if(showRightKey) {
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.rightSoftKeyX, this.rightSoftKeyY, this.softKeyWidth, this.softKeyHeight, 0);
			HelpScreen.drawScrollImageH(graphics, this.softButtonImage, 1, this.softButtonImage.getWidth() / 2, this.softButtonImage.getHeight(), this.rightSoftKeyX + (this.softKeyWidth - this.softButtonImage.getWidth() / 2) / 2, this.rightSoftKeyY + (this.softKeyHeight - this.softButtonImage.getHeight()) / 2);
		}

		// Popups are drawn last so they cover everything else. Type 1 stacks its lines
		// popupLineHeight - 5 apart from popupTextY; type 2 also draws a box behind the selected
		// row.
		switch(this.popupType) {
		case 1:
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.popupX, this.popupY, this.popupWidth, this.popupHeight, 3746344);

			for(int line = 0; line < this.popupLines.length; ++line) {
				graphics.setFont(GameUtils.defaultFont);
				graphics.setColor(16777215);
				graphics.drawString(this.popupLines[line], this.popupX + (this.popupWidth - this.popupInnerWidth >> 1) + (this.popupInnerWidth - GameUtils.defaultFont.stringWidth(this.popupLines[line]) >> 1), this.popupTextY + line * (this.popupLineHeight - 5), 0);
			}

			return;
		case 2:
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.popupX, this.popupY, this.popupWidth, this.popupHeight, 3746344);
			// The selection box is popupInnerWidth wide, centered in the popup and moved down by
			// popupSelection rows.
			drawTiledRect(graphics, GameMainCanvas.uiImages, GameMainCanvas.frameImage, this.popupX + (this.popupWidth - this.popupInnerWidth >> 1), this.popupY + 5 + this.popupSelection * this.popupLineHeight, this.popupInnerWidth, this.popupLineHeight, 3746344);

			for(int line = 0; line < this.popupLines.length; ++line) {
				graphics.setFont(GameUtils.defaultFont);
				graphics.setColor(16777215);
				graphics.drawString(this.popupLines[line], this.popupX + (this.popupWidth - this.popupInnerWidth >> 1) + (this.popupInnerWidth - GameUtils.defaultFont.stringWidth(this.popupLines[line]) >> 1), this.popupY + 5 + (this.popupLineHeight - GameUtils.defaultFont.getHeight() >> 1) + line * this.popupLineHeight, 0);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Fills the rectangle with the color, then draws the tiled border over it.
	 */
	private static void drawTiledRect(Graphics graphics, Image[] frameImages, Image cornerImage, int x, int y, int width, int height, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		HelpScreen.drawFrame(graphics, frameImages, cornerImage, x, y, width, height);
	}

	/**
	 * Left padding that centers a number in a field five digits wide plus 5 pixels.
	 */
	private static int centeredOffset(int value, int digitWidth)
	{
		int length = Integer.toString(value).length();
		int fieldWidth = Integer.toString(99999).length() * digitWidth + 5;
		// With 8-pixel digits and the value 120: field 5 x 8 + 5 = 45, number 3 x 8 + 1 = 25, so
		// the padding is (45 - 25) >> 1 = 10.
		return fieldWidth - (length * digitWidth + 1) >> 1;
	}

	/**
	 * Routes a key to the current screen. Keys 1 and 6 step a cursor back and forward, usually
	 * wrapping; 2 and 5 lower and raise the quantity; 8 confirms. Screens that call
	 * handlePopupInput let a visible popup take the key first.
	 */
	public final void handleKey(int key)
	{
		switch(this.screenState) {
		case 0:
			switch(key) {
			// Cursor wraps: stepping back from 0 goes to the last row, and stepping forward from
			// the last row goes back to 0.
			case 1:
				if(this.cursorIndex == 0) {
					this.cursorIndex = this.tabCount - 1;
					return;
				}

				--this.cursorIndex;
				return;
			case 2:
			case 5:
				return;
			case 6:
				if(this.cursorIndex == this.tabCount - 1) {
					this.cursorIndex = 0;
					return;
				}

				++this.cursorIndex;
				return;
			// Drops the main-menu images, then opens the entry. Entries 0 to 3 go through party
			// selection with returnState set to screens 1 to 4; entry 4 opens quests and entry 5
			// the system menu.
			case 8:
				this.titleImage = null;
				this.selectImage = null;
				switch(this.cursorIndex) {
				case 0:
					this.returnState = 1;
					this.screenState = 7;
					break;
				case 1:
					this.returnState = 2;
					this.screenState = 7;
					break;
				case 2:
					this.returnState = 3;
					this.screenState = 7;
					break;
				case 3:
					this.returnState = 4;
					this.screenState = 7;
					break;
				case 4:
					this.screenState = 5;
					break;
				case 5:
					this.screenState = 6;
					break;
				default:
					break;
				}
				this.enterScreenState();
				return;
			default:
				return;
			}
		case 1:
			// ListPanel returns an action code. Here 2 lowers the selected stat, 3 raises it, and
			// 4 commits without leaving the screen.
			switch(this.listMenu.handleKey(key)) {
			case 2:
				// A stat can be lowered only while it is above the member's stored value, so
				// committed points can't be taken back.
				if(this.statTable[this.listMenu.getSelectedIndex()][0] > this.playerStats.getStat(this.listMenu.getSelectedIndex() + 1, 0) && (this.remainingPoints != 0 || this.pointsSpent > 0)) {
					this.adjustStat(this.listMenu.getSelectedIndex(), -1);
				}
				return;
			case 3:
				// A stat can be raised only while points remain and pointsSpent is below the pool
				// stored in stat (0, 3).
				if(this.remainingPoints != 0 && this.pointsSpent != this.playerStats.getStat(0, 3)) {
					this.adjustStat(this.listMenu.getSelectedIndex(), 1);
				}
				return;
			case 4:
				this.commitStats(false);
				return;
			default:
				return;
			}
		case 2:
			// Popup result for the equipment screen: 1 means the popup absorbed the key, 2 means a
			// choice was confirmed; any other positive value just returns.
			this.inputResult = this.handlePopupInput(key);
			if(this.inputResult > 0) {
				if(this.inputResult != 2) {
					return;
				}

				this.listMenu.setSelecting(false);
				// subMode 0 is the three-entry popup for an item in the slot list. Entry 0 calls
				// useGoods, entry 1 sells one unit and entry 2 discards one unit.
				switch(this.subMode) {
				case 0:
					switch(this.popupSelection) {
					case 0:
						// useGoods result 1 shows a popup, the longer one when
						// GameMainCanvas.isPlaying is set. Result 2 stores selectedId in equipIds
						// for the slot and rebuilds the slot view.
						switch(this.inventory.useGoods((Equipment)this.items[this.listMenu.getSelectedIndex()], this.listMenu.getSelectedIndex(), this.selectedIndex, this.playerStats, this.selectedId, false)) {
						case 1:
							// While isPlaying, commandAction's left-key branch can equip the item
							// anyway and spends one of GameMainCanvas.turnCount.
							if(!GameMainCanvas.isPlaying) {
								this.setPopup(new String[]{"\u7b49\u7ea7\u4e0d\u591f!"}, 0, 0, 15, 1);
							} else {
								this.setPopup(new String[]{"\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f!", "\u662f\u5426\u4f7f\u7528\u8d8a\u7ea7\u7279\u6743", "\u60a8\u5f53\u524d\u5171\u6709" + GameMainCanvas.turnCount + "\u6b21", "\u662f           \u5426"}, 0, 0, 10, 1);
							}
							return;
						case 2:
							this.playerStats.equipIds[this.selectedIndex] = this.selectedId;
							this.openEquipScreen();
							return;
						default:
							return;
						}
					case 1:
						// After selling, the slot's goods, difference rows, list and scroll bar
						// are all rebuilt, because the sold item may have disappeared.
						ItemCalculator.sellItem(this.items[this.listMenu.getSelectedIndex()], 1, this.listMenu.getSelectedIndex(), this.inventory);
						this.items = this.inventory.getGoodsByCategory(this.selectedIndex);
						this.listMenu.setValues(this.listStatRows(0), this.playerStats.equipIds);
						this.listMenu.setItemList(this.items, 0, 2);
						this.listMenu.setScrollBar(new ListSelection());
						this.popupSelection = 0;
						return;
					case 2:
						this.inventory.tryDiscard(this.items[this.listMenu.getSelectedIndex()], 1, this.listMenu.getSelectedIndex());
						this.items = this.inventory.getGoodsByCategory(this.selectedIndex);
						this.listMenu.setValues(this.listStatRows(0), this.playerStats.equipIds);
						this.listMenu.setItemList(this.items, 0, 2);
						this.listMenu.setScrollBar(new ListSelection());
						this.popupSelection = 0;
						return;
					default:
						return;
					}
				// subMode 1 is the popup for an equipped slot: entry 0 opens that slot's item
				// list, and entry 1 unequips and stores the returned id.
				case 1:
					switch(this.popupSelection) {
					case 0:
						this.selectedIndex = this.listMenu.getSelectedIndex();
						this.showEquipInfo();
						return;
					case 1:
						// refreshEquipRows then overwrites columns 0 and 1 from the updated stats
						// before the list reads them.
						this.playerStats.equipIds[this.selectedIndex] = this.inventory.unequip(this.selectedIndex, this.playerStats, this.selectedId);
						this.refreshEquipRows();
						this.listMenu.setValues(this.statTable, this.playerStats.equipIds);
						this.listMenu.setSubIndex(this.playerStats.suitIndex);
						this.popupSelection = 0;
						return;
					default:
						return;
					}
				default:
					return;
				}
			}

			// List codes here: 1 only refreshes the bar; 2 opens the item list for the slot; 4 and
			// 6 open the item and slot popups; 7 recomputes the difference column for the newly
			// selected item.
			switch(this.listMenu.handleKey(key)) {
			case 1:
				this.setMessage((String)null);
				return;
			case 2:
				this.selectedIndex = this.listMenu.getSelectedIndex();
				this.showEquipInfo();
				this.setMessage((String)null);
				return;
			case 4:
				// This popup is moved 20 pixels right and 20 up from the panel center.
				this.setPopup(new String[]{"\u88c5\u5907", "\u6dd8\u6c70\u51fa\u552e", "\u4e22\u5f03"}, 20, -20, 0, 2);
				this.subMode = 0;
				return;
			case 6:
				this.selectedIndex = this.listMenu.getSelectedIndex();
				this.setPopup(new String[]{"\u88c5\u5907", "\u5378\u8f7d"}, 0, 0, 0, 2);
				this.subMode = 1;
				return;
			case 7:
				this.listMenu.setValues(this.listStatRows(this.listMenu.getSelectedIndex()), this.playerStats.equipIds);
				this.setMessage((String)null);
				return;
			default:
				return;
			}
		// Bag screen. A popup takes keys first; otherwise the list, then the header tabs, get
		// them.
		case 3:
			this.inputResult = this.handlePopupInput(key);
			if(this.inputResult > 0) {
				// Closing the result popup after an item use restores the list at the cursor and
				// scroll saved before the use.
				if(this.inputResult == 3 && this.pendingReset) {
					this.listMenu.setItemList(this.items, this.headerPanel.getSelected(), 0);
					this.listMenu.setSelectedIndex(this.savedCursor);
					this.listMenu.setScrollOffset(this.savedScroll);
					this.pendingReset = false;
					return;
				}

				if(this.inputResult != 2) {
					return;
				}

				this.listMenu.setSelecting(false);
				switch(this.headerPanel.getSelected()) {
				case 0:
				case 1:
					switch(this.popupSelection) {
					case 0: {
						// The count, cursor and scroll are saved before using the item, so the
						// position can be restored if the stack runs out.
						this.oldItemCount = this.items.length;
						this.savedCursor = this.listMenu.getSelectedIndex();
						this.savedScroll = this.listMenu.getScrollOffset();
						if(this.headerPanel.getSelected() == 0) {
							Card card = (Card)this.items[this.listMenu.getSelectedIndex()];
							// Card kind 0 reads HP and any other kind reads MP. The before value
							// appears in the result popup.
							int before = card.kind == 0 ? this.playerStats.getHp() : this.playerStats.getMp();
							// A false return from applyEffect shows a one-line popup and leaves
							// the list as it was.
							if(!this.inventory.applyEffect(this.playerStats, this.items[this.listMenu.getSelectedIndex()], this.listMenu.getSelectedIndex(), this.selectedId)) {
								this.setPopup(new String[]{"\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528!"}, 0, 0, 15, 1);
								return;
							}

							Card usedCard = (Card)this.items[this.listMenu.getSelectedIndex()];
							this.items = this.inventory.getCountedItems(0);
							if(this.items != null) {
								// If the used card was the last of its stack, the list is one
								// shorter, so cursor and scroll step back by one. For example, 5
								// items with the cursor on 4 becomes 4 items with the cursor on 3.
								this.savedCursor = this.oldItemCount > this.items.length ? this.savedCursor - 1 : this.savedCursor;
								this.savedScroll = this.oldItemCount > this.items.length ? this.savedScroll - 1 : this.savedScroll;
							}

							// effectMode 0 and 1 show a fixed one-line popup. Any other mode shows
							// the member's name, the value before and after, and the matching
							// maximum.
							switch(usedCard.effectMode) {
							case 0:
								this.setPopup(new String[]{"\u6280\u80fd\u70b9\u5df2\u91cd\u7f6e!"}, 0, 0, 15, 1);
								this.pendingReset = true;
								return;
							case 1:
								this.setPopup(new String[]{"\u5c5e\u6027\u70b9\u5df2\u91cd\u7f6e!"}, 0, 0, 15, 1);
								this.pendingReset = true;
								return;
							default: {
								int after = 0;
								String maxLine = null;
								switch(usedCard.kind) {
								case 0:
									after = this.playerStats.getHp();
									maxLine = "\u6700\u5927\u751f\u547d\u503c:" + this.playerStats.getHpMax();
									break;
								case 1:
									after = this.playerStats.getMp();
									maxLine = "\u6700\u5927\u5185\u529b\u503c:" + this.playerStats.getMpMax();
									break;
								default:
									break;
								}

								// heroNames is indexed by selectedId - 100.
								this.setPopup(new String[]{FightScene.heroNames[this.selectedId - 100], before + "\u2192" + after, maxLine}, 0, 0, 2, 1);
								this.pendingReset = true;
								return;
							}
							}
						}

						// 学习技能书
						Item skillItem = this.items[this.listMenu.getSelectedIndex()];
						int learnResult;
						// A skill book teaches only the member whose id equals learnerId. A skill
						// whose level is already above 0 is refused; otherwise it is set to level
						// 1 and one book is removed.
						if(((Limits)skillItem).learnerId == this.selectedId) {
							if(this.playerStats.skillLevels[skillItem.id] > 0) {
								learnResult = 1;
							} else {
								this.playerStats.skillLevels[skillItem.id] = 1;
								this.inventory.removeFromSlot(skillItem, 1, 0);
								learnResult = 3;
							}
						} else {
							learnResult = 0;
						}

						switch(learnResult) {
						case 0:
							this.setPopup(new String[]{"\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd!"}, 0, 0, 15, 1);
							return;
						case 1:
							this.setPopup(new String[]{"\u4e0d\u80fd\u91cd\u590d\u5b66\u4e60!"}, 0, 0, 15, 1);
							return;
						case 2:
							this.setPopup(new String[]{"\u6280\u80fd\u5df2\u5b66\u6ee1!"}, 0, 0, 15, 1);
							return;
						default:
							// After learning, the tab-1 list is reloaded from category 2 and the
							// cursor is shifted the same way as for used cards.
							this.items = this.inventory.getCountedItems(2);
							if(this.items != null) {
								this.savedCursor = this.oldItemCount > this.items.length ? this.savedCursor - 1 : this.savedCursor;
								this.savedScroll = this.oldItemCount > this.items.length ? this.savedScroll - 1 : this.savedScroll;
							}

							this.listMenu.setItemList(this.items, this.headerPanel.getSelected(), 0);
							this.listMenu.setSelectedIndex(this.savedCursor);
							return;
						}
					}
					// Popup entries 1 and 2 open the quantity box to sell (1) or discard (2).
					case 1:
						this.enterActionMode(1);
						return;
					case 2:
						this.enterActionMode(2);
						return;
					default:
						return;
					}
				// Tabs 2 and 3 offer only two entries, so index 0 sells and index 1 discards.
				case 2:
				case 3:
					switch(this.popupSelection) {
					case 0:
						this.enterActionMode(1);
						return;
					case 1:
						this.enterActionMode(2);
						return;
					default:
						return;
					}
				default:
					return;
				}
			}

			// With no popup open, the list gets the key first. Confirming opens a popup whose
			// entries depend on the tab, and any other unhandled key is offered to the header
			// tabs.
			switch(this.listMenu.handleKey(key)) {
			case 1:
				this.setMessage((String)null);
				return;
			case 2:
				switch(this.headerPanel.getSelected()) {
				case 0:
					this.setPopup(new String[]{"\u4f7f\u7528\u836f\u54c1", "\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03"}, 0, 0, 0, 2);
					return;
				case 1:
					this.setPopup(new String[]{"\u5b66\u4e60\u6280\u80fd", "\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03"}, 0, 0, 0, 2);
					return;
				case 2:
				case 3:
					this.setPopup(new String[]{"\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03"}, 0, 0, 0, 2);
					return;
				default:
					return;
				}
			default:
				// Tabs 0 to 3 load counted items of categories 0, 2, 3 and 4.
				if(this.headerPanel.handleKey(key)) {
					switch(this.headerPanel.getSelected()) {
					case 0:
						this.items = this.inventory.getCountedItems(0);
						break;
					case 1:
						this.items = this.inventory.getCountedItems(2);
						break;
					case 2:
						this.items = this.inventory.getCountedItems(3);
						break;
					case 3:
						this.items = this.inventory.getCountedItems(4);
						break;
					default:
						break;
					}

					this.listMenu.setItemList(this.items, this.headerPanel.getSelected(), 0);
					this.setMessage((String)null);
				}
				return;
			}
		case 4:      // 升级技能界面
			// Confirming a skill moves to state 15, where the next confirm runs upgradeSkill.
			switch(this.listMenu.handleKey(key)) {
			case 2:
				this.screenState = 15;
				this.setMessage("\u4e2d\u952e\u8fdb\u884c\u5347\u7ea7\u6280\u80fd\uff0c\u6280\u80fd\u70b9\u4e0d\u591f\u4e0d\u80fd\u5347\u7ea7\uff01");
				return;
			default:
				return;
			}
		case 5:
			switch(this.listMenu.handleKey(key)) {
			case 1:
				this.setQuestMessage(this.questList);
				return;
			// Code 7 reloads missions for the category the list's subIndex now shows.
			case 7:
				System.out.println("left,left" + this.listMenu.getSubIndex());
				this.questList = this.game.game.missionManager.getMissions(this.listMenu.getSubIndex());
				this.listMenu.setTasks(this.questList);
				this.setQuestMessage(this.questList);
				return;
			default:
				return;
			}
		case 6:
			// 系统菜单
			switch(key) {
			// Four entries, wrapping in both directions.
			case 1:
				if(this.cursorIndex == 0) {
					this.cursorIndex = 3;
					return;
				}

				--this.cursorIndex;
				return;
			case 6:
				if(this.cursorIndex == 3) {
					this.cursorIndex = 0;
					return;
				}

				++this.cursorIndex;
				return;
			// Entry 0 opens help page 2, entry 1 opens the save slots, entry 2 toggles music, and
			// entry 3 passes state 7 to game.changeState.
			case 8:
				switch(this.cursorIndex) {
				case 0:
					this.subScreen = new HelpScreen(this.game.game);
					this.subScreen.loadSection(2);
					this.screenState = 18;
					return;
				case 1:
					this.screenState = 17;
					this.enterScreenState();
					return;
				case 2:
					if(this.game.game.musicOn) {
						this.game.game.musicOn = false;
						GameMainCanvas.stopMusic();
						return;
					}
					this.game.game.musicOn = true;
					this.game.game.restartMusic();
					return;
				case 3:
					this.game.game.changeState(7);
					return;
				default:
					return;
				}
			default:
				return;
			}
		case 7:
			switch(this.listMenu.handleKey(key)) {
			case 2: {
				// If entry 1 is empty, cursor row 1 means entry 2. For example, ids {5, -1, 7}
				// with the cursor on row 1 picks 7.
				this.partyIndex = this.partyIds[1] == -1 && this.listMenu.getSelectedIndex() == 1 ? 2 : this.listMenu.getSelectedIndex();
				// The ids are kept in a local because resetState nulls partyIds before the chosen
				// id is read.
				int[] ids = this.partyIds;
				// The reset clears everything from the party list; returnState then selects which
				// screen is built for the chosen member.
				this.resetState();
				this.screenState = this.returnState;
				this.playerStats = null;
				this.selectedId = ids[this.partyIndex];
				this.playerStats = this.findPartyMember(this.selectedId);
				this.enterScreenState();
				return;
			}
			default:
				return;
			}
		case 8:
			// Picker tabs 0 to 4 list goods of that category, and tab 5 lists counted items of
			// category 4. Confirming in the list places the item through setupCraftScreen(0).
			if(this.headerPanel.handleKey(key)) {
				switch(this.headerPanel.getSelected()) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					this.items = this.inventory.getGoodsByCategory(this.headerPanel.getSelected());
					this.listMenu.setItemList(this.items, 1, 1);
					this.setMessage((String)null);
					return;
				case 5:
					this.items = this.inventory.getCountedItems(4);
					this.listMenu.setItemList(this.items, 4, 1);
					this.setMessage((String)null);
					return;
				default:
					return;
				}
			} else {
				switch(this.listMenu.handleKey(key)) {
				case 1:
					this.setMessage((String)null);
					return;
				case 2:
					this.setupCraftScreen(0);
					return;
				default:
					return;
				}
			}
		case 9:
		case 10:
		case 11:
			// Shops: row moves show row [1] of listLabels in the bar. Confirming opens the
			// quantity box with actionType unchanged, which is 0 (buy) after finishAction.
			if(this.handlePopupInput(key) <= 0) {
				switch(this.listMenu.handleKey(key)) {
				case 1:
					this.setMessage(this.listLabels[1][this.listMenu.getSelectedIndex()]);
					return;
				case 2:
					// The shop state is saved so finishAction can return to it.
					this.savedState = this.screenState;
					this.screenState = 14;
					return;
				default:
					return;
				}
			}

			return;
		case 12:
		case 13:
			this.inputResult = this.handlePopupInput(key);
			if(this.inputResult > 0) {
				// Closing the success popup after a craft drops the slot contents without
				// returning them, because the craft used them up.
				if(this.inputResult == 3 && this.subMode == 1) {
					this.statTable = null;
					this.craftSlots = null;
					this.listMenu.setSlotTable(this.statTable);
				}
				return;
			}

			switch(this.listMenu.handleKey(key)) {
			// Confirming a bench slot opens the picker (state 8). The header becomes a six-tab
			// bar: on bench 12, slot 0 starts on tab 0 and other slots on tab 5; bench 13 always
			// starts on tab 5.
			case 2: {
				int previousState = this.screenState;
				this.subMode = 0;
				Image tabImage = GameUtils.loadImage("/res/ac/sysGoodsa.png");
				Image tabActiveImage = GameUtils.loadImage("/res/ac/sysGoods.png");
				this.headerPanel.setMode(2);
				this.headerPanel.setImages(tabImage, tabActiveImage, 6, 0);
				this.selectedIndex = this.listMenu.getSelectedIndex();
				switch(previousState) {
				case 12:
					this.headerPanel.setSelected(this.selectedIndex != 0 ? 5 : 0);
					break;
				case 13:
					this.headerPanel.setSelected(5);
					break;
				default:
					break;
				}

				this.listMenu.setupCompact();
				// Tab 5 is the materials list; tabs 0 to 4 list goods by that category.
				if(this.headerPanel.getSelected() > 4) {
					this.items = this.inventory.getCountedItems(4);
					this.listMenu.setItemList(this.items, 4, 1);
				} else {
					this.items = this.inventory.getGoodsByCategory(this.headerPanel.getSelected());
					this.listMenu.setItemList(this.items, 1, 1);
				}

				this.listMenu.setScrollBar(new ListSelection());
				// setupCraftScreen uses this to return to the right bench and choose its panel
				// layout.
				this.returnState = previousState;
				this.setMessage((String)null);
				this.screenState = 8;
				return;
			}
			default:
				return;
			}
		case 14:        // 数量选择界面
			switch(key) {
			// Key 2 lowers the amount, never below 0.
			case 2:
				if(this.pendingAmount - 1 < 0) {
					this.pendingAmount = 0;
					return;
				}

				--this.pendingAmount;
				return;
			// Key 5 raises the amount up to a limit: buying allows 50 of type 1 and 99 of anything
			// else; selling or discarding allows the owned count. With 3 owned, pressing four
			// times stops at 3.
			case 5: {
				int limit = 0;
				switch(this.actionType) {
				case 0:
					limit = this.items[this.listMenu.getSelectedIndex()].type == 1 ? 50 : 99;
					break;
				case 1:
				case 2:
					limit = this.items[this.listMenu.getSelectedIndex()].count;
					break;
				default:
					break;
				}

				if(this.pendingAmount + 1 > limit) {
					this.pendingAmount = limit;
					return;
				}

				++this.pendingAmount;
				return;
			}
			default:
				return;
			}
		case 15:
			// In the skill-upgrade state, confirming in the list tries the upgrade unless a popup
			// is open.
			if(this.handlePopupInput(key) <= 0) {
				switch(this.listMenu.handleKey(key)) {
				case 2:
					this.upgradeSkill();
					return;
				default:
					return;
				}
			}

			return;
		case 16:
			// In the unlock list, row moves show each row's description, and confirming tries the
			// purchase.
			if(this.handlePopupInput(key) <= 0) {
				switch(this.listMenu.handleKey(key)) {
				case 1:
					this.setMessage(this.listLabels[1][this.listMenu.getSelectedIndex()]);
					return;
				case 2:
					this.openUnlockMenu();
					return;
				default:
					return;
				}
			}

			return;
		case 17:
			// Three save slots, wrapping. Saving is allowed only for a slot whose stateFlags entry
			// is above 0; it writes the slot, shows a popup, saves the game data and refreshes the
			// labels.
			if(this.handlePopupInput(key) <= 0) {
				switch(key) {
				case 1:
					if(this.selectedIndex - 1 < 0) {
						this.selectedIndex = 2;
						return;
					}

					--this.selectedIndex;
					return;
				case 6:
					if(this.selectedIndex + 1 > 2) {
						this.selectedIndex = 0;
						return;
					}

					++this.selectedIndex;
					return;
				case 8:
					if(this.game.game.stateFlags[this.selectedIndex] > 0) {
						this.game.game.saveGame(this.selectedIndex);
						this.setPopup(new String[]{"\u4fdd\u5b58\u6210\u529f!"}, 0, 0, 15, 1);
						this.game.game.saveGameData();
						this.refreshSlotLabels();
					}
					return;
				default:
					return;
				}
			}
			return;
		case 18:
			// Any key turns the help pages; only the right soft key leaves.
			if(this.subScreen != null) {
				this.subScreen.turnPage(key);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Labels each of the three slots: one fixed text when its flag is 0, the stored name when
	 * present and not "no", otherwise a second fixed text.
	 */
	private void refreshSlotLabels()
	{
		for(int slot = 0; slot < 3; ++slot) {
			if(this.game.game.stateFlags[slot] == 0) {
				this.slotLabels[slot] = "\u5c1a\u672a\u5f00\u542f";
			} else if(this.game.game.saveSlotNames[slot] != null && !this.game.game.saveSlotNames[slot].equals("no")) {
				this.slotLabels[slot] = this.game.game.saveSlotNames[slot];
			} else {
				this.slotLabels[slot] = "\u6ca1\u6709\u8bb0\u5f55";
			}
		}

	}

	private final void setupCraftScreen(int mode)
	{
		// Puts the header back to the bench title: frame 7 for bench 13, otherwise 6.
		this.headerPanel.setMode(1);
		this.headerPanel.setImages(GameUtils.loadImage("/res/ac/titleText.png"), (Image)null, 10, this.returnState == 13 ? 7 : 6);
		this.headerPanel.setSelected(0);
		// First placement creates three empty rows, where -1 marks an empty slot, and a matching
		// slot array.
		if(this.statTable == null) {
			this.statTable = new int[][]{{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
			this.craftSlots = new Item[this.statTable.length];
		}

		// mode 1 returns without placing an item
		if(mode != 1) {
			// Mode 0 places the picked item into slot selectedIndex. Mode 1, from the right soft
			// key, only returns.
			int type = this.items[this.listMenu.getSelectedIndex()].type;
			// Whatever the slot already held goes back to the bag first, using the same argument
			// pattern as cancelCraft.
			switch(this.statTable[this.selectedIndex][0]) {
			case 1: {
				Equipment previous = (Equipment)this.craftSlots[this.selectedIndex];
				this.inventory.addToSlot(previous, previous.forgeLevel, previous.effectType + 1, previous.baseValue, previous.tier);
				break;
			}
			case 4:
				this.inventory.addToSlot(this.craftSlots[this.selectedIndex], 1, 0, 0, 0);
				break;
			default:
				break;
			}

			// The slot row takes the new item's type, kind and color; type 1 is read as Equipment
			// and any other type as BonusItem.
			this.statTable[this.selectedIndex][0] = type;
			this.statTable[this.selectedIndex][1] = type == 1 ? ((Equipment)this.items[this.listMenu.getSelectedIndex()]).kind : ((BonusItem)this.items[this.listMenu.getSelectedIndex()]).kind;
			this.statTable[this.selectedIndex][2] = type == 1 ? ((Equipment)this.items[this.listMenu.getSelectedIndex()]).color : ((BonusItem)this.items[this.listMenu.getSelectedIndex()]).color;
			this.craftSlots[this.selectedIndex] = null;
			switch(this.statTable[this.selectedIndex][0]) {
			case 1:
				this.craftSlots[this.selectedIndex] = this.items[this.listMenu.getSelectedIndex()];
				this.inventory.removeFromSlot(this.items[this.listMenu.getSelectedIndex()], 1, this.listMenu.getSelectedIndex());
				break;
			case 4:
				// A material slot holds a one-count copy of the combo goods with the same id, and
				// one unit is removed from the bag.
				this.craftSlots[this.selectedIndex] = this.inventory.findComboGoods(this.items[this.listMenu.getSelectedIndex()].id).copyWithCount(1);
				this.inventory.removeFromSlot(this.items[this.listMenu.getSelectedIndex()], 1, this.listMenu.getSelectedIndex());
				break;
			default:
				break;
			}
		}

		// Bench 13 gets the equipment panel and bench 12 the item panel.
		if(this.returnState == 13) {
			this.listMenu.setEquipPanel(this.statTable, this.craftSlots);
		} else {
			this.listMenu.setItemPanel(this.statTable, this.craftSlots);
		}

		this.listMenu.setCursorVisible(false);
		this.listMenu.setSelectedIndex(this.selectedIndex);
		// The item list is dropped so the bar shows the bench hint instead of an item name.
		this.items = null;
		this.setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599");
		this.listMenu.setScrollBar((ListSelection)null);
		this.screenState = this.returnState;
	}

	// 升级技能
	private final void upgradeSkill()
	{
		// upgrade receives the points in stat (0, 4). Result 0 returns to the skill list with
		// refreshed levels; 1 and 2 show popups and stay in state 15.
		Limits skill = this.skillList[this.listMenu.getSelectedIndex()];
		switch(skill.upgrade(this.playerStats.getStat(0, 4), this.playerStats)) {
		case 0:
			this.screenState = 4;
			this.listMenu.setSkills(this.skillList, this.playerStats);
			this.setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u4e2d\u952e\u8fdb\u5165\u5347\u7ea7\u754c\u9762\uff01");
			return;
		case 1:
			this.setPopup(new String[]{"\u6280\u80fd\u70b9\u4e0d\u591f!"}, 0, 0, 15, 1);
			return;
		case 2:
			this.setPopup(new String[]{"\u6280\u80fd\u8fbe\u5230\u6700\u9ad8\u7ea7!"}, 0, 0, 15, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the quantity box for the given action and remembers the current screen for
	 * finishAction.
	 */
	private final void enterActionMode(int type)
	{
		this.savedState = this.screenState;
		this.screenState = 14;
		this.actionType = type;
	}

	/**
	 * Handles a key while a popup is open. It returns 0 when none is open, 1 when the key only
	 * moved or was ignored, 2 when a choice was confirmed (popupSelection holds it), and 3 when a
	 * message was closed.
	 */
	private final int handlePopupInput(int key)
	{
		switch(this.popupType) {
		case 1:
			// A message popup closes only on key 8; any other key is absorbed.
			if(key == 8) {
				this.popupType = 0;
				if(this.listMenu != null) {
					this.listMenu.setSelecting(false);
				}

				return 3;
			}

			return 1;
		case 2:
			switch(key) {
			case 1:
				if(this.popupSelection - 1 < 0) {
					this.popupSelection = this.popupLines.length - 1;
				} else {
					--this.popupSelection;
				}

				return 1;
			case 6:
				// The choice selection wraps at both ends of popupLines.
				if(this.popupSelection + 1 >= this.popupLines.length) {
					this.popupSelection = 0;
				} else {
					++this.popupSelection;
				}

				return 1;
			case 8:
				this.popupType = 0;
				return 2;
			default:
				return 1;
			}
		default:
			return 0;
		}
	}

	/**
	 * Moves the selected stat by delta, updates remainingPoints and pointsSpent by opposite
	 * amounts, recomputes the derived columns that depend on that row, and pushes the table to the
	 * list.
	 */
	private final void adjustStat(int row, int delta)
	{
		this.statTable[this.listMenu.getSelectedIndex()][0] += delta;
		this.remainingPoints -= delta;
		this.pointsSpent += delta;
		// row + 1 is the stat number. Every case recomputes row 4's two values plus 10, because
		// both read several base values.
		switch(row + 1) {
		case 1:
			this.statTable[row][1] = PlayerStats.scaleTimesEleven(this.statTable[row][0]);
			// Row 4's first value uses bases 4, 3 and 0; its second uses bases 4, 2, 3 and 1.
			this.statTable[4][1] = PlayerStats.calcDodge(this.statTable[4][0], this.statTable[3][0], this.statTable[0][0]) + 10;
			this.statTable[4][2] = PlayerStats.calcCritical(this.statTable[4][0], this.statTable[2][0], this.statTable[3][0], this.statTable[1][0]) + 10;
			break;
		case 2:
			this.statTable[row][1] = PlayerStats.scaleTimesElevenSecond(this.statTable[row][0]);
			this.statTable[4][1] = PlayerStats.calcDodge(this.statTable[4][0], this.statTable[3][0], this.statTable[0][0]) + 10;
			this.statTable[4][2] = PlayerStats.calcCritical(this.statTable[4][0], this.statTable[2][0], this.statTable[3][0], this.statTable[1][0]) + 10;
			break;
		case 3:
			this.statTable[row][1] = PlayerStats.sumWeighted(this.statTable[row][0], this.statTable[3][0], this.statTable[4][0]);
			this.statTable[4][1] = PlayerStats.calcDodge(this.statTable[4][0], this.statTable[3][0], this.statTable[0][0]) + 10;
			this.statTable[4][2] = PlayerStats.calcCritical(this.statTable[4][0], this.statTable[2][0], this.statTable[3][0], this.statTable[1][0]) + 10;
			break;
		case 4:
			// Row 2's derived value also reads bases 3 and 4, so raising either of those refreshes
			// it too.
			this.statTable[2][1] = PlayerStats.sumWeighted(this.statTable[2][0], this.statTable[3][0], this.statTable[4][0]);
			this.statTable[row][1] = PlayerStats.triple(this.statTable[row][0]);
			this.statTable[4][1] = PlayerStats.calcDodge(this.statTable[4][0], this.statTable[3][0], this.statTable[0][0]) + 10;
			this.statTable[4][2] = PlayerStats.calcCritical(this.statTable[4][0], this.statTable[2][0], this.statTable[3][0], this.statTable[1][0]) + 10;
			break;
		case 5:
			this.statTable[2][1] = PlayerStats.sumWeighted(this.statTable[2][0], this.statTable[3][0], this.statTable[4][0]);
			this.statTable[row][1] = PlayerStats.calcDodge(this.statTable[4][0], this.statTable[3][0], this.statTable[0][0]) + 10;
			this.statTable[row][2] = PlayerStats.calcCritical(this.statTable[4][0], this.statTable[2][0], this.statTable[3][0], this.statTable[1][0]) + 10;
			break;
		default:
			break;
		}

		this.listMenu.setValue(this.statTable, this.remainingPoints);
	}

	/**
	 * Sets the bar text and restarts its scroll. Null clears it to the fallback text when there
	 * are no items.
	 */
	private final void setMessage(String text)
	{
		if(text == null) {
			this.message = null;
			if(this.items == null) {
				this.message = "\u80cc\u5305\u4e2d\u6ca1\u6709\u7269\u54c1\uff01";
			}
		} else if(this.message == null) {
			this.message = text;
		} else if(!this.message.equals(text)) {
			this.message = null;
			this.message = text;
		}

		// textWidth is measured from what drawFrame will actually show, the selected item's name
		// or the message, so the wrap point matches the drawn text.
		if(!this.showingMessageOnly) {
			String shown = this.items == null ? this.message : this.items[this.listMenu.getSelectedIndex()].name;
			this.textWidth = GameUtils.defaultFont.stringWidth(shown);
		} else {
			this.textWidth = GameUtils.defaultFont.stringWidth(text);
		}

		this.scrollOffset = 0;
	}

	/**
	 * Shows the selected mission's description, or a fixed text when there are no missions, and
	 * restarts the scroll.
	 */
	private final void setQuestMessage(Mission[] missions)
	{
		if(missions == null) {
			this.message = "\u6ca1\u6709\u63a5\u4efb\u52a1";
		} else {
			this.message = null;
			this.message = missions[this.listMenu.getSelectedIndex()].description;
		}

		this.textWidth = GameUtils.defaultFont.stringWidth(this.message);
		this.scrollOffset = 0;
	}

	/**
	 * Builds a popup centered in the body panel. Lines are spaced font height plus lineSpacing, or
	 * plus 13 when lineSpacing is 0. The width is the widest line plus 15, plus 18 for the border.
	 */
	private final void setPopup(String[] lines, int offsetX, int offsetY, int lineSpacing, int type)
	{
		for(int i = 0; i < lines.length; ++i) {
			System.out.println(lines[i]);
		}

		this.popupSelection = 0;
		this.popupLines = lines;
		if(lineSpacing != 0) {
			this.popupLineHeight = GameUtils.defaultFont.getHeight() + lineSpacing;
		} else {
			this.popupLineHeight = GameUtils.defaultFont.getHeight() + 13;
		}

		// Each width includes 15 pixels of padding.
		int[] widths = new int[lines.length];

		for(int i = 0; i < lines.length; ++i) {
			widths[i] = GameUtils.defaultFont.stringWidth(lines[i]) + 15;
		}

		// sort descending so the widest line comes first
		for(int i = 0; i < widths.length; ++i) {
			// Sorts widths so the widest ends up at index 0, using popupInnerWidth as the swap
			// variable.
			for(int j = widths.length - 1; j > i; --j) {
				if(widths[j] > widths[i]) {
					this.popupInnerWidth = widths[i];
					widths[i] = widths[j];
					widths[j] = this.popupInnerWidth;
				}
			}
		}

		this.popupInnerWidth = widths[0];
		this.popupWidth = this.popupInnerWidth + 18;
		if(lineSpacing != 0) {
			this.popupHeight = lines.length * this.popupLineHeight + lineSpacing;
		} else {
			this.popupHeight = lines.length * this.popupLineHeight + 13;
		}

		this.popupX = (240 - this.panelWidth >> 1) + (this.panelWidth - this.popupWidth >> 1) + offsetX;
		this.popupY = this.panelY + (this.panelHeight - this.popupHeight >> 1) + offsetY;
		// Centers the block of text lines, measured in font heights, inside the popup.
		this.popupTextY = this.popupY + (this.popupHeight - GameUtils.defaultFont.getHeight() * lines.length >> 1);
		this.popupType = (byte)type;
	}

	/**
	 * Clears screen-specific fields so the next screen starts fresh, then suggests a collection.
	 * It keeps returnState, savedState, selectedId, screenState, purchaseTable and the
	 * sub-screens.
	 */
	private final void resetState()
	{
		this.cursorIndex = 0;
		this.softButtonImage = null;
		this.headerPanel = null;
		this.listMenu = null;
		this.message = null;
		this.scrollBarAdded = 0;
		this.systemMenuSprite = null;
		this.items = null;
		this.panelRects = null;
		this.popupLines = null;
		this.titleImage = null;
		this.selectImage = null;
		this.statTable = null;
		this.hintText = null;
		this.showingMessageOnly = false;
		this.partyIds = null;
		this.listLabels = null;
		this.subMode = 0;
		this.selectedIndex = 0;
		this.popupType = 0;
		this.playerStats = null;
		this.craftSlots = null;
		this.pointsSpent = 0;
		this.rowValues = null;
		this.craftSlots = null;
		this.remainingPoints = 0;
		Runtime.getRuntime().gc();
	}

	/**
	 * Leaves the menu through game.showMenu. In scene 2 it advances the cartoon step; otherwise it
	 * sets the map's screen state to 0.
	 */
	private final void exitToMenu()
	{
		this.resetState();
		this.game.showMenu();
		if(this.game.currentScene == 2) {
			this.game.cartoon.advanceStep();
			return;
		}

		this.game.setScreenState(0);
	}

	/**
	 * Returns to the main menu without calling enterScreenState. paint reloads the images the
	 * reset dropped, and the layout fields from the last state-0 entry stay in place.
	 */
	private final void goToStartState()
	{
		this.resetState();
		this.screenState = 0;
	}

	/**
	 * Goes to party selection with returnState unchanged, so the same target screen opens for the
	 * next member chosen.
	 */
	private final void reopenMainMenu()
	{
		this.resetState();
		this.screenState = 7;
		this.enterScreenState();
	}

	/**
	 * Writes the free pool and each row's base value back to the member only when points were
	 * spent, then refreshes the header. Passing reopen also returns to party selection.
	 */
	private final void commitStats(boolean reopen)
	{
		if(this.pointsSpent > 0) {
			this.playerStats.setStat(0, 3, this.remainingPoints);

			for(int row = 0; row < this.statTable.length; ++row) {
				this.playerStats.setStat(row + 1, 0, this.statTable[row][0]);
			}

			this.headerPanel.setData(this.playerStats);
			this.pointsSpent = 0;
		}

		if(reopen) {
			this.reopenMainMenu();
		}

	}

	private final void finishAction(int type)
	{
		// Returns to the saved screen and clears the amount and action, so a later shop confirm
		// buys again.
		this.screenState = this.savedState;
		this.pendingAmount = 0;
		this.actionType = 0;
		this.listMenu.setSelecting(false);
		// a sale (1) changes the bag as a discard (2) does; a purchase (0) leaves the shop's list
		if(type != 0) {
			// Buying (type 0) leaves the shop's list alone. Selling or discarding reloads the list
			// for the item's type: counted types 0, 2, 3 and 4 under the current tab, and type 1
			// by equipment kind in the slot-list style.
			switch(this.items[this.listMenu.getSelectedIndex()].type) {
			case 0:
			case 2:
			case 3:
			case 4:
				this.items = this.inventory.getCountedItems(this.items[this.listMenu.getSelectedIndex()].type);
				this.listMenu.setItemList(this.items, this.headerPanel.getSelected(), 0);
				break;
			case 1:
				this.items = this.inventory.getGoodsByCategory(((Equipment)this.items[this.listMenu.getSelectedIndex()]).kind);
				this.listMenu.setItemList(this.items, this.selectedIndex, this.subMode);
				return;
			default:
				break;
			}
		}

	}

	/**
	 * Returns to the system menu and releases the unlock table, which resetState leaves in place.
	 */
	private final void openTownMenu()
	{
		this.resetState();
		this.screenState = 6;
		if(this.purchaseTable != null) {
			this.purchaseTable.release();
			this.purchaseTable = null;
		}

		this.enterScreenState();
	}

	/**
	 * Soft-key commands. While the SMS screen is up it receives every command; otherwise the left
	 * key confirms and the right key goes back.
	 */
	public final void commandAction(Command command)
	{
		if(this.screenState == 19) {
			if(this.smsScreen != null) {
				this.smsScreen.commandAction(command);
			}
			return;
		}

		if(command == this.game.game.softKeys.getLeftCommand()) {
			// use a level privilege to equip an item above the player's level
			if(this.screenState == 2 && this.listMenu.mode == 4 && this.popupSelection == 0 && GameMainCanvas.isPlaying) {
				// A forced equip: the popup closes, useGoods runs with its last flag true, and the
				// slot records the member before the view is rebuilt.
				this.popupType = 0;
				if(this.items == null) {
					this.items = this.inventory.getGoodsByCategory(this.selectedIndex);
				}

				this.inventory.useGoods((Equipment)this.items[this.listMenu.getSelectedIndex()], this.listMenu.getSelectedIndex(), this.selectedIndex, this.playerStats, this.selectedId, true);
				this.playerStats.equipIds[this.selectedIndex] = this.selectedId;
				this.openEquipScreen();
				// Each forced equip spends one of GameMainCanvas.turnCount. Reaching 0 clears
				// isPlaying, so later failures show the short popup.
				if(--GameMainCanvas.turnCount == 0) {
					GameMainCanvas.isPlaying = false;
				}
			}

			// Any popup still open blocks the left key; only the save screen lets it close the
			// popup.
			if(this.popupType != 0) {
				if(this.screenState == 17) {
					this.popupType = 0;
				}
				return;
			}

			switch(this.screenState) {
			case 1:
				this.commitStats(true);
				return;
			case 4:
				if(this.items != null) {
					this.screenState = 15;
					this.listMenu.mode = 9;
					this.setMessage("\u4e2d\u952e\u6216\u786e\u8ba4\u8fdb\u884c\u5347\u7ea7\u6280\u80fd\uff0c\u6280\u80fd\u70b9\u4e0d\u591f\u4e0d\u80fd\u5347\u7ea7\uff01");
				}
				return;
			case 5:
				this.goToStartState();
				return;
			case 6:
				return;
			case 12: {
				// 锻造
				if(this.craftSlots != null) {
					// Upgrade rule: slot 0 is equipment with forgeLevel below 5 and effectType
					// below 6, and slots 1 and 2 are materials. Kind 2 equipment needs material
					// kinds 0 and 2; other kinds need 1 and 2.
					Item[] slots = this.craftSlots;
					int forged = 0;
					if(slots[0] != null && slots[1] != null && slots[2] != null && slots[0].type == 1) {
						Equipment equipment = (Equipment)slots[0];
						if(slots[1].type == 4 && slots[2].type == 4 && equipment.forgeLevel < 5 && equipment.effectType < 6) {
							BonusItem first = (BonusItem)slots[1];
							BonusItem second = (BonusItem)slots[2];
							if(equipment.kind == 2 && first.kind == 0 && second.kind == 2) {
								// Uses the same arguments as a bag return, but with forgeLevel + 1
								// and the tier raised by the average power of the two materials.
								// Powers 4 and 7 add (11 >> 1) = 5.
								this.inventory.addToSlot(equipment, equipment.forgeLevel + 1, equipment.effectType + 1, equipment.baseValue, equipment.tier + (first.power + second.power >> 1));
								forged = 1;
							} else if(equipment.kind != 2 && first.kind == 1 && second.kind == 2) {
								this.inventory.addToSlot(equipment, equipment.forgeLevel + 1, equipment.effectType + 1, equipment.baseValue, equipment.tier + (first.power + second.power >> 1));
								forged = 1;
							}
						}
					}

					// subMode 1 makes closing this popup drop the slots, which the craft consumed.
					// A failure leaves them placed.
					if(forged != 0) {
						this.setPopup(new String[]{"\u953b\u9020\u6210\u529f!"}, 0, 0, 15, 1);
						this.subMode = 1;
						return;
					}
				}

				this.setPopup(new String[]{"\u4e0d\u80fd\u953b\u9020!"}, 0, 0, 15, 1);
				return;
			}
			case 13: {
				// 合成
				if(this.craftSlots != null) {
					// Merging depends on how many slots are filled: two pieces of equipment, or
					// three materials.
					Synthesizer synthesizer = new Synthesizer();
					int filled = 0;
					int[] pair = {-1, -1};
					for(int i = 0; i < this.craftSlots.length; ++i) {
						if(this.craftSlots[i] != null) {
							++filled;
						}
					}

					switch(filled) {
					case 2:
						// The empty slot decides the pair. For example, slots {A, null, B} give
						// pair 0 and 2.
						if(this.craftSlots[0] == null) {
							pair[0] = 1;
							pair[1] = 2;
						}

						if(this.craftSlots[1] == null) {
							pair[0] = 0;
							pair[1] = 2;
						}

						if(this.craftSlots[2] == null) {
							pair[0] = 0;
							pair[1] = 1;
						}

						if(this.craftSlots[pair[0]].type == 1 && this.craftSlots[pair[1]].type == 1
								&& synthesizer.tryMerge((Equipment)this.craftSlots[pair[0]], (Equipment)this.craftSlots[pair[1]], this.inventory)) {
							this.setPopup(new String[]{"\u5408\u6210\u6210\u529f!"}, 0, 0, 15, 1);
							this.subMode = 1;
							return;
						}
						break;
					case 3:
						// Three materials whose first two ids match and are below 11 are handled
						// by the same-id rule only. The spawn attempt runs when the first two
						// differ and the first id is at least 10.
						if(this.craftSlots[0].type == 4 && this.craftSlots[1].type == 4 && this.craftSlots[2].type == 4) {
							if(this.craftSlots[0].id == this.craftSlots[1].id && this.craftSlots[0].id < 11) {
								if(this.craftSlots[1].id == this.craftSlots[2].id) {
									// Slot counts are 1 from copyWithCount, so tripling gives 3.
									// Three materials with an id from 1 to 6 yield one of id + 3,
									// for example three of id 2 give one of id 5.
									this.craftSlots[0].count = this.craftSlots[0].count * 3;
									Item material = this.craftSlots[0];
									int upgraded = 0;
									if(material.type == 4) {
										switch(material.id) {
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 6:
											if(material.count >= 3) {
												this.inventory.addToSlot(this.inventory.findComboGoods(material.id + 3), 1, 0, 0, 0);
												upgraded = 1;
											}
											break;
										default:
											break;
										}
									}

									if(upgraded != 0) {
										this.setPopup(new String[]{"\u5408\u6210\u6210\u529f!"}, 0, 0, 15, 1);
										this.subMode = 1;
										return;
									}

									// Restores the temporary count when nothing was made.
									this.craftSlots[0].count = 1;
								}
								break;
							}

							if(this.craftSlots[0].id >= 10 && synthesizer.spawnIfSorted(this.craftSlots, this.inventory)) {
								this.setPopup(new String[]{"\u5408\u6210\u6210\u529f!"}, 0, 0, 15, 1);
								this.subMode = 1;
								return;
							}
						}
						break;
					default:
						break;
					}
				}

				this.setPopup(new String[]{"\u4e0d\u80fd\u5408\u6210"}, 0, 0, 15, 1);
				return;
			}
			case 14:
				// A zero amount does nothing; the box stays open.
				if(this.pendingAmount != 0) {
					switch(this.actionType) {
					case 0: {
						// 购买
						Item item = this.items[this.listMenu.getSelectedIndex()];
						// Buying checks bag space first, then money. The cost is taken through
						// advanceRound(-cost). Type 1 items are added one at a time, each as its
						// own entry; other types are added as one stack of the amount.
						int amount = this.pendingAmount;
						int result;
						if(this.inventory.wouldOverflow(item, amount)) {
							result = 1;
						} else {
							int price = ItemCalculator.calcPrice(item.price, false);
							int cost = price * amount;
							if(this.inventory.getMoney() >= cost) {
								this.inventory.advanceRound(-cost);
								switch(item.type) {
								case 1:
									for(int i = 0; i < amount; ++i) {
										this.inventory.addToSlot(item, 0, 0, 0, 0);
									}
									break;
								default:
									this.inventory.addToSlot(item, amount, 0, 0, 0);
									break;
								}
								result = 0;
							} else {
								result = 2;
							}
						}

						// Result 0 succeeded, 1 means the bag would overflow, 2 means not enough
						// money. finishAction runs first in each case so the popup appears over
						// the shop list.
						switch(result) {
						case 0:
							this.finishAction(this.actionType);
							return;
						case 1:
							this.finishAction(this.actionType);
							this.setPopup(new String[]{"\u80cc\u5305\u5df2\u6ee1!"}, 0, 0, 15, 1);
							return;
						case 2:
							this.finishAction(this.actionType);
							this.setPopup(new String[]{"\u4f59\u989d\u4e0d\u8db3!"}, 0, 0, 15, 1);
							return;
						default:
							return;
						}
					}
					case 1:
						// A failed sale or discard still closes the box, then shows a popup.
						if(ItemCalculator.sellItem(this.items[this.listMenu.getSelectedIndex()], this.pendingAmount, this.listMenu.getSelectedIndex(), this.inventory)) {
							this.finishAction(this.actionType);
							return;
						}

						this.finishAction(this.actionType);
						this.setPopup(new String[]{"\u8be5\u7269\u54c1\u4e0d\u80fd\u5356\u51fa!"}, 0, 0, 15, 1);
						return;
					case 2:
						if(this.inventory.tryDiscard(this.items[this.listMenu.getSelectedIndex()], this.pendingAmount, this.listMenu.getSelectedIndex())) {
							this.finishAction(this.actionType);
							return;
						}

						this.finishAction(this.actionType);
						this.setPopup(new String[]{"\u8be5\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!"}, 0, 0, 15, 1);
						return;
					default:
						return;
					}
				}
				return;
			case 15:
				this.upgradeSkill();
				return;
			case 16:
				this.openUnlockMenu();
				return;
			case 17:
				if(this.game.game.stateFlags[this.selectedIndex] > 0) {
					this.game.game.saveGame(this.selectedIndex);
					this.setPopup(new String[]{"\u4fdd\u5b58\u6210\u529f!"}, 0, 0, 15, 1);
					this.game.game.saveGameData();
					this.refreshSlotLabels();
					return;
				}
				return;
			default:
				return;
			}
		}

		// The right key closes a choice popup, is blocked by a message popup, and otherwise steps
		// back one level.
		if(command == this.game.game.softKeys.getRightCommand()) {
			System.out.println("tishiState" + this.popupType);
			if(this.popupType == 2) {
				this.popupType = 0;
				if(this.listMenu != null) {
					this.listMenu.setSelecting(false);
				}
				return;
			}

			if(this.popupType != 0) {
				return;
			}

			System.out.println("state" + this.screenState);
			switch(this.screenState) {
			case 0:
			case 9:
			case 10:
			case 11:
			case 16:
				this.exitToMenu();
				return;
			case 1:
			case 3:
			case 4:
				this.reopenMainMenu();
				return;
			case 2:
				// List mode 2 is the slot view that openEquipScreen builds, so from there the key
				// returns to party selection. From a slot's item list it returns to the slot view.
				if(this.listMenu.mode == 2) {
					this.reopenMainMenu();
					return;
				}

				this.openEquipScreen();
				return;
			case 5:
			case 6:
			case 7:
				this.goToStartState();
				return;
			case 8:
				// Leaves the picker for the bench without placing anything.
				this.setupCraftScreen(1);
				return;
			case 12:
			case 13:
				this.cancelCraft();
				return;
			case 14:
				this.finishAction(this.actionType);
				return;
			case 15:
				// Back to the skill list, restoring list mode 8, the mode state 4 builds.
				this.screenState = 4;
				this.listMenu.mode = 8;
				return;
			case 17:
				this.openTownMenu();
				return;
			case 18:
				this.subScreen.release();
				this.subScreen = null;
				this.openTownMenu();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Starts an SMS purchase for the selected unlock entry unless it is refused.
	 */
	private final void openUnlockMenu()
	{
		int member;
		if(this.listMenu.getSelectedIndex() == 1) {
			// Entry 1 is refused when any party member is at or above PlayerStats.levelCap; the
			// loop stops at the first such member.
			for(member = 0; member < this.game.game.party.team.length && (this.game.game.party.team[member] == null || this.game.game.party.team[member].stats.getLevel() < PlayerStats.levelCap); ++member) {
			}

			if(member < this.game.game.party.team.length) {
				this.setPopup(new String[]{"\u961f\u5217\u4e2d\u6709", "\u6210\u5458\u5df2\u8fbe", "\u5230\u7b49\u7ea7\u6700\u5927"}, 0, 0, 15, 1);
				return;
			}
		}

		// An entry whose limit is not 100 is refused once its limit is at or below the stored
		// itemLevels value.
		if(this.purchaseTable.limits[this.listMenu.getSelectedIndex()] != 100 && this.purchaseTable.limits[this.listMenu.getSelectedIndex()] <= GameMainCanvas.itemLevels[this.listMenu.getSelectedIndex()]) {
			this.setPopup(new String[]{"\u5df2\u7ecf\u5f00\u901a\u7684\u529f\u80fd"}, 0, 0, 15, 1);
			return;
		}

		// paint returns to this list when the SMS screen finishes.
		this.returnState = this.screenState;
		this.screenState = 19;
		this.smsScreen = new SmsSendScreen(this.game.game, this.listMenu.getSelectedIndex(), this.purchaseTable);
	}

	private final void cancelCraft()
	{
		// Cancel works only with no popup open. It returns each placed item to the bag and then
		// leaves the menu.
		if(this.popupType == 0) {
			// return the items still placed in the craft slots
			if(this.craftSlots != null) {
				for(int i = 0; i < this.craftSlots.length; ++i) {
					if(this.craftSlots[i] != null) {
						switch(this.craftSlots[i].type) {
						case 1: {
							Equipment equipment = (Equipment)this.craftSlots[i];
							// Equipment goes back with its forge level, effect, base value and
							// tier; materials go back as one unit.
							this.inventory.addToSlot(equipment, equipment.forgeLevel, equipment.effectType + 1, equipment.baseValue, equipment.tier);
							break;
						}
						case 4:
							this.inventory.addToSlot(this.craftSlots[i], 1, 0, 0, 0);
							break;
						default:
							break;
						}
					}
				}
			}

			this.exitToMenu();
		}
	}

	/**
	 * Places the body under the header, or at y 10 when the header is hidden, then centers the
	 * message bar between the body and the soft keys.
	 */
	private final void layoutPanels()
	{
		if(!this.headerHidden) {
			this.panelY = this.headerPanel.getY() + this.headerPanel.getHeight() + 10;
		} else {
			this.panelY = 10;
		}

		this.messageBarHeight = GameUtils.defaultFont.getHeight() + 6;
		int halfHeight = this.messageBarHeight >> 1;
		this.textY = this.messageBarHeight - GameUtils.defaultFont.getHeight() >> 1;
		// With font height 16, panelY 10 and panelHeight 230: bar height 22, and messageBarY = 240
		// + (47 >> 1) - 11 = 252, which puts textY at 255.
		this.messageBarY = this.panelY + this.panelHeight + (this.leftSoftKeyY - (this.panelY + this.panelHeight) >> 1) - halfHeight;
		this.textY += this.messageBarY;
	}

	private final void openWeaponShop()
	{
		// Descriptions are built only when listLabels is null. Row [0] stays null, so setupMenu
		// lists the items themselves.
		this.items = this.inventory.getAvailableGoods(2, 49);
		if(this.listLabels == null) {
			this.listLabels = new String[2][this.items.length];
			for(int i = 0; i < this.listLabels[1].length; ++i) {
				this.listLabels[1][i] = Equipment.describe((Equipment)this.items[i]);
			}
		}

		this.initTitleBar(1);
		// The bar shows the row description rather than the item name.
		this.showingMessageOnly = true;
		this.setupMenu(this.items, this.listLabels, 1, 1, 1, true);
	}

	private final void openMedicineShop()
	{
		this.items = this.inventory.getAvailableCards();
		// The medicine shop always rebuilds its labels, using item names as the bar text.
		this.listLabels = null;
		this.listLabels = new String[2][this.items.length];
		for(int i = 0; i < this.listLabels[1].length; ++i) {
			this.listLabels[1][i] = this.items[i].name;
		}

		this.initTitleBar(3);
		this.setupMenu(this.items, this.listLabels, 0, 1, 1, true);
	}

	private final void openEquipmentShop()
	{
		this.items = this.inventory.getSellableGoods(49);
		if(this.listLabels == null) {
			this.listLabels = new String[2][this.items.length];
			for(int i = 0; i < this.listLabels[1].length; ++i) {
				this.listLabels[1][i] = Equipment.describe((Equipment)this.items[i]);
			}
		}

		this.initTitleBar(9);
		this.showingMessageOnly = true;
		this.setupMenu(this.items, this.listLabels, 1, 1, 1, true);
	}

	private final void openUnlockList()
	{
		if(this.purchaseTable == null) {
			this.purchaseTable = new ItemTable();
		}

		// Fills both label rows from the table: the list labels and the matching descriptions.
		this.purchaseTable.load(0);
		this.listLabels = new String[2][this.purchaseTable.count];
		for(int i = 0; i < this.purchaseTable.count; ++i) {
			this.listLabels[0][i] = this.purchaseTable.labels[i];
			this.listLabels[1][i] = this.purchaseTable.descriptions[i];
		}

		this.initTitleBar(2);
		this.setupMenu(null, this.listLabels, 0, 1, 3, true);
	}

	/**
	 * Shows the member's equipment slots. The header and list are reused when they already exist,
	 * for example when coming back from a slot's item list.
	 */
	private final void openEquipScreen()
	{
		this.items = null;
		this.confirmMode = false;
		// The hint is set only once, so a hint already set by the party screen is kept.
		if(this.hintText == null) {
			this.hintText = "\u4e0a\u4e0b\u952e\u9009\u62e9\u9700\u8981\u88c5\u5907\u7684\u4f4d\u7f6e \u4e2d\u952e\u8fdb\u5165\u9009\u62e9 ";
		}

		if(this.headerPanel == null) {
			this.headerPanel = new StatusPanel(3);
			int head = 1;
			if(this.selectedId == 101) {
				head = 3;
			}

			if(this.selectedId == 102) {
				head = 2;
			}

			this.headerPanel.setHeadImage(GameUtils.loadImage("/res/ac/head" + head + ".png"));
			this.panelWidth = 220;
			this.headerPanel.setWidth(this.panelWidth);
		}

		this.headerPanel.setData(this.playerStats);
		this.headerPanel.setVisible(true);
		this.panelHeight = 155;
		this.headerHidden = false;
		this.layoutPanels();
		this.refreshEquipRows();
		// When returning from the item list, setLayout switches the existing list back to mode 0
		// at the restored panel size.
		if(this.listMenu == null) {
			this.setupMenu(null, null, 0, 0, 2, false);
		} else {
			this.listMenu.setLayout(0, this.headerPanel.getX(), this.panelY, this.panelWidth, this.panelHeight);
		}

		this.listMenu.setValues(this.statTable, this.playerStats.equipIds);
		this.listMenu.setSubIndex(this.playerStats.suitIndex);
		this.setMessage(this.hintText);
		this.listMenu.setSelectedIndex(this.selectedIndex);
	}

	private final void refreshEquipRows()
	{
		// The first call creates six rows with a zero third column and returns. Later calls
		// refresh only columns 0 and 1.
		if(this.statTable == null) {
			this.statTable = new int[][]{{this.playerStats.getStat(1, 3), this.playerStats.getStat(1, 4), 0}, {this.playerStats.getStat(2, 3), this.playerStats.getStat(2, 4), 0},
					{this.playerStats.getStat(3, 2), this.playerStats.getStat(3, 3), 0}, {this.playerStats.getStat(4, 2), this.playerStats.getStat(4, 3), 0},
					{this.playerStats.getDodge(), 0, 0}, {this.playerStats.getCritical(), 0, 0}};
			return;
		}

		this.statTable[0][0] = this.playerStats.getStat(1, 3);
		this.statTable[0][1] = this.playerStats.getStat(1, 4);
		this.statTable[1][0] = this.playerStats.getStat(2, 3);
		this.statTable[1][1] = this.playerStats.getStat(2, 4);
		this.statTable[2][0] = this.playerStats.getStat(3, 2);
		this.statTable[2][1] = this.playerStats.getStat(3, 3);
		this.statTable[3][0] = this.playerStats.getStat(4, 2);
		this.statTable[3][1] = this.playerStats.getStat(4, 3);
		this.statTable[4][0] = this.playerStats.getDodge();
		this.statTable[5][0] = this.playerStats.getCritical();
	}

	/**
	 * Hides the header and grows the body to 230 pixels, then lists the goods for slot
	 * selectedIndex with their stat differences.
	 */
	private final void showEquipInfo()
	{
		this.confirmMode = true;
		this.headerPanel.setVisible(false);
		this.headerHidden = true;
		this.panelHeight = 230;
		this.layoutPanels();
		this.items = null;
		this.items = this.inventory.getGoodsByCategory(this.selectedIndex);
		this.listMenu.setLayout(1, this.headerPanel.getX(), this.panelY, this.panelWidth, this.panelHeight);
		this.listMenu.setValues(this.listStatRows(0), this.playerStats.equipIds);
		this.listMenu.setItemList(this.items, 0, 2);
		this.setMessage((String)null);
		// The scroll bar is added only the first time until resetState.
		if(this.scrollBarAdded == 0) {
			this.scrollBarAdded = 1;
			this.listMenu.setScrollBar(new ListSelection());
		}
	}

	/**
	 * Fills column 0 with the member's totals and column 2 with what equipping items[index] would
	 * change. With no items, column 2 is all zeros.
	 */
	private final int[][] listStatRows(int index)
	{
		this.statTable[0][0] = this.playerStats.getHpMax();
		this.statTable[0][1] = this.playerStats.getStat(1, 4);
		this.statTable[1][0] = this.playerStats.getMpMax();
		this.statTable[1][1] = this.playerStats.getStat(2, 4);
		this.statTable[2][0] = this.playerStats.getAttack();
		this.statTable[2][1] = this.playerStats.getStat(3, 3);
		this.statTable[3][0] = this.playerStats.getDefense();
		this.statTable[3][1] = this.playerStats.getStat(4, 3);
		this.statTable[4][0] = this.playerStats.getDodge();
		this.statTable[5][0] = this.playerStats.getCritical();
		if(this.items != null) {
			Equipment candidate = (Equipment)this.items[index];
			// The item already in the candidate's slot, if any, is subtracted, giving a
			// difference. An empty slot leaves the candidate's full bonus.
			Equipment current = this.inventory.getGoodsInSlot(candidate.kind, this.playerStats.equipIds[candidate.kind]);
			if(current != null) {
				// difference against the currently equipped item
				this.statTable[0][2] = PlayerStats.scaleTimesEleven(candidate.bone) + candidate.vitality - (PlayerStats.scaleTimesEleven(current.bone) + current.vitality);
				this.statTable[1][2] = PlayerStats.scaleTimesElevenSecond(candidate.spirit) + candidate.innerPower - (PlayerStats.scaleTimesElevenSecond(current.spirit) + current.innerPower);
				this.statTable[2][2] = PlayerStats.sumWeighted(candidate.outerPower, candidate.talent, candidate.agility) + candidate.attack - (PlayerStats.sumWeighted(current.outerPower, current.talent, current.agility) + current.attack);
				this.statTable[3][2] = PlayerStats.triple(candidate.talent) + candidate.defense - (PlayerStats.triple(current.talent) + current.defense);
				this.statTable[4][2] = PlayerStats.calcDodge(candidate.agility, candidate.talent, candidate.bone) - PlayerStats.calcDodge(current.agility, current.talent, current.bone);
				this.statTable[5][2] = PlayerStats.calcCritical(candidate.agility, candidate.outerPower, candidate.talent, candidate.spirit) - PlayerStats.calcCritical(current.agility, current.outerPower, current.talent, current.spirit);
			} else {
				this.statTable[0][2] = PlayerStats.scaleTimesEleven(candidate.bone) + candidate.vitality;
				this.statTable[1][2] = PlayerStats.scaleTimesElevenSecond(candidate.spirit) + candidate.innerPower;
				this.statTable[2][2] = PlayerStats.sumWeighted(candidate.outerPower, candidate.talent, candidate.agility) + candidate.attack;
				this.statTable[3][2] = PlayerStats.triple(candidate.talent) + candidate.defense;
				this.statTable[4][2] = PlayerStats.calcDodge(candidate.agility, candidate.talent, candidate.bone);
				this.statTable[5][2] = PlayerStats.calcCritical(candidate.agility, candidate.outerPower, candidate.talent, candidate.spirit);
			}
		} else {
			this.statTable[0][2] = 0;
			this.statTable[1][2] = 0;
			this.statTable[2][2] = 0;
			this.statTable[3][2] = 0;
			this.statTable[4][2] = 0;
			this.statTable[5][2] = 0;
		}

		return this.statTable;
	}

	private final void openPartySelect()
	{
		this.initTitleBar(4);
		this.setupMenu(null, null, 0, 0, 7, false);
		// Team index 1 goes to entry 0, index 0 to entry 1, and any later index to entry 2. Only
		// members with a positive memberFlags value are listed.
		this.partyIds = new int[]{-1, -1, -1};
		for(int i = 0; i < this.game.game.party.team.length; ++i) {
			if(this.game.game.party.team[i] != null && this.game.game.party.memberFlags[i] > 0) {
				if(i == 1) {
					this.partyIds[0] = this.game.game.party.team[i].id;
				} else if(i == 0) {
					this.partyIds[1] = this.game.game.party.team[i].id;
				} else {
					this.partyIds[2] = this.game.game.party.team[i].id;
				}
			}
		}

		// move the first available member to the top entry
		if(this.partyIds[0] == -1) {
			// Moves the first listed member up to entry 0. For example, {-1, A, -1} becomes {A,
			// -1, -1}.
			if(this.partyIds[1] != -1) {
				this.partyIds[0] = this.partyIds[1];
				this.partyIds[1] = -1;
			} else if(this.partyIds[2] != -1) {
				this.partyIds[0] = this.partyIds[2];
				this.partyIds[2] = -1;
			}
		}

		this.listMenu.setPartyIds(this.partyIds);
		this.hintText = "\u4e0a\u4e0b\u952e\u9009\u62e9\u4eba\u7269 \u4e2d\u952e\u786e\u8ba4";
		this.setMessage(this.hintText);
	}

	/**
	 * Builds a one-title header; titleIndex goes to setImages as its last argument. It uses a
	 * 220-wide, 185-tall body.
	 */
	private final void initTitleBar(int titleIndex)
	{
		Image titleText = GameUtils.loadImage("/res/ac/titleText.png");
		this.panelWidth = 220;
		this.headerPanel = new StatusPanel(1);
		this.headerPanel.setWidth(this.panelWidth);
		this.headerPanel.setImages(titleText, null, 10, titleIndex);
		this.panelHeight = 185;
		this.layoutPanels();
	}

	private final void setupMenu(Item[] menuItems, String[][] labels, int listType, int listStyle, int listMode, boolean withScrollBar)
	{
		// The list fills the body rectangle that layoutPanels computed.
		this.listMenu = new ListPanel(this.headerPanel.getX(), this.panelY, this.panelWidth, this.panelHeight, listMode);
		if(menuItems != null) {
			this.listMenu.setItemList(menuItems, listType, listStyle);
		} else if(labels != null && labels[0] != null) {
			this.listMenu.setLabels(labels[0]);
		}

		// The bar starts with row [1][0] of the labels, or the default text when there are none.
		// It is set after the list exists because setMessage may read its selection.
		if(labels == null) {
			this.setMessage((String)null);
		} else {
			this.setMessage(labels[1][0]);
		}

		if(withScrollBar) {
			this.listMenu.setScrollBar(new ListSelection());
		}
	}

	/**
	 * Builds an instance with every field at its default and no screen set up.
	 */
	public MenuScreen()
	{
	}

	/**
	 * Writes the row count, then each row's length and values, as big-endian ints. {{1, 2}, {3}}
	 * takes 4 + 4 + 8 + 4 + 4 = 24 bytes. A null matrix returns null.
	 */
	private static byte[] encodeIntMatrix(int[][] matrix)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		if(matrix != null) {
			int length = matrix.length;

			try {
				output.writeInt(length);

				for(int row = 0; row < length; ++row) {
					output.writeInt(matrix[row].length);

					for(int column = 0; column < matrix[row].length; ++column) {
						output.writeInt(matrix[row][column]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buffer.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Reads what encodeIntMatrix wrote. If the data ends early, the exception is printed and the
	 * partly filled matrix is returned.
	 */
	private static int[][] decodeIntMatrix(byte[] data)
	{
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);
		int[][] matrix = null;

		try {
			int length = input.readInt();
			matrix = new int[length][];

			for(int row = 0; row < length; ++row) {
				int[] values = new int[input.readInt()];

				for(int column = 0; column < values.length; ++column) {
					values[column] = input.readInt();
				}

				matrix[row] = values;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return matrix;
	}

	/**
	 * Writes the length, then each value, as ints. {5, 6} takes 12 bytes, and a null array returns
	 * null.
	 */
	private static byte[] encodeIntArray(int[] values)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		if(values != null) {
			int length = values.length;

			try {
				output.writeInt(length);

				for(int i = 0; i < length; ++i) {
					output.writeInt(values[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buffer.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Reverse of encodeIntArray; truncated data yields a partly filled array.
	 */
	private static int[] decodeIntArray(byte[] data)
	{
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);
		int[] values = null;

		try {
			int length = input.readInt();
			values = new int[length];

			for(int i = 0; i < length; ++i) {
				values[i] = input.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Each item takes 5 bytes: a byte holding the low 8 bits of its id, then an int count, after
	 * an int item count.
	 */
	private static byte[] encodeItemArray(Item[] itemList)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		if(itemList != null) {
			int length = itemList.length;

			try {
				output.writeInt(length);

				for(int i = 0; i < length; ++i) {
					output.writeByte(itemList[i].id);
					output.writeInt(itemList[i].count);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buffer.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Reads an int block length followed by that many bytes. A length of 0, which writeIntMatrix
	 * writes for null, returns null.
	 */
	public static int[][] readIntMatrix(DataInputStream stream)
	{
		try {
			int length = stream.readInt();
			if(length == 0) {
				return null;
			} else {
				byte[] data = new byte[length];
				stream.read(data);
				return decodeIntMatrix(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same block format as readIntMatrix, decoded as an int array.
	 */
	public static int[] readIntArray(DataInputStream stream)
	{
		try {
			int length = stream.readInt();
			if(length == 0) {
				return null;
			} else {
				byte[] data = new byte[length];
				stream.read(data);
				return decodeIntArray(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a block from writeItemArray and adds each count to the bag, looking up each id in the
	 * given category. A length of 0 adds nothing.
	 */
	public static void readItemList(DataInputStream stream, int category, GameState inventory)
	{
		try {
			int length = stream.readInt();
			if(length == 0) {
				return;
			} else {
				byte[] data = new byte[length];
				stream.read(data);
				ByteArrayInputStream buffer = new ByteArrayInputStream(data);
				DataInputStream itemStream = new DataInputStream(buffer);

				try {
					int count = itemStream.readInt();

					for(int i = 0; i < count; ++i) {
						inventory.addToSlot(inventory.findItem(category, itemStream.readByte()), itemStream.readInt(), 0, 0, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the encoded matrix as an int length and then its bytes, or just 0 for a null matrix,
	 * so readIntMatrix can tell the two cases apart.
	 */
	public static void writeIntMatrix(DataOutputStream stream, int[][] matrix)
	{
		try {
			byte[] data = encodeIntMatrix(matrix);
			if(data == null) {
				stream.writeInt(0);
			} else {
				stream.writeInt(data.length);
				stream.write(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same length-prefixed block as writeIntMatrix, with 0 standing for a null array.
	 */
	public static void writeIntArray(DataOutputStream stream, int[] values)
	{
		try {
			byte[] data = encodeIntArray(values);
			if(data == null) {
				stream.writeInt(0);
			} else {
				stream.writeInt(data.length);
				stream.write(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Length-prefixed item block for readItemList, with 0 standing for a null list.
	 */
	public static void writeItemArray(DataOutputStream stream, Item[] itemList)
	{
		try {
			byte[] data = encodeItemArray(itemList);
			if(data == null) {
				stream.writeInt(0);
			} else {
				stream.writeInt(data.length);
				stream.write(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
