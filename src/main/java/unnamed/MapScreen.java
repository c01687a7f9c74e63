/*
 * Runs the map exploration screen: it builds one map in fifteen incremental load steps, then each
 * frame moves the party leader on foot or on a horse, scrolls a camera shared through static
 * fields, rolls random encounters, reorders layers by depth and checks exit gates. draw paints the
 * LayerManager and then stacks overlays on top: NPC markers, gate labels, reward, tip and notice
 * boxes, the title plate, and any story scene or menu. Key and command handlers open chests, start
 * NPC talks, mount or dismount and open menus. A talk sets the NPC's mission state, and the dialog
 * later calls start and stop back to settle the mission or open a shop or forge screen.
 */
package unnamed;

import com.GameMainCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

// 游戏地图场景类 - 处理游戏主场景的地图显示、角色移动和交互
public final class MapScreen extends BaseScreen implements Playable {

	/**
	 * Both soft-key commands are installed by showMenu, and commandAction tells them apart by
	 * object identity, so these shared static instances must be the very objects passed to the
	 * soft-key bar.
	 */
	private static Command shopCommand = new Command("商城", Command.ITEM, 1);
	private static Command menuCommand = new Command("菜单", Command.ITEM, 1);
	public GameMainCanvas game;
	/**
	 * Base ground layer, built from 16x16 tiles at load step 5 and added last to the LayerManager,
	 * so it is painted beneath everything else.
	 */
	public MapLayer mapLayer;
	/**
	 * Middle tile layer. isBlocked tests the leader against it, and dismounting tests the horse
	 * spot against it, so any non-empty tile here acts as a wall.
	 */
	public MapLayer blockLayer;
	/**
	 * Top tile layer, painted over sprites. update moves it to index 0 while the leader overlaps
	 * it and back behind the sprites otherwise.
	 */
	public MapLayer topLayer;
	/**
	 * Index order after loading: topLayer at 0, the leader at 1, then NPCs, chests, gates,
	 * blockLayer and mapLayer. A lower index is painted on top.
	 */
	public LayerManager canvasLayers = null;
	private TileMap tileMapData;
	/**
	 * NPCs of the current map with the party leader always appended as the last element. Code
	 * throughout reads sprites[length - 1] as the leader and skips it in NPC loops, so that order
	 * must be kept.
	 */
	public NpcSprite[] sprites = null;
	/**
	 * Index into sprites of the NPC being talked to. startTalk sets it, and start and stop use it
	 * after the dialog ends.
	 */
	private int talkIndex;
	/**
	 * 0 means free play on the map, 1 means menuScreen is showing, 2 means a StoryScene is
	 * running. update, draw and the key handlers branch on it.
	 */
	public int currentScene;
	private MenuScreen menuScreen;
	/**
	 * Results of the last isFreeAbove, isFreeBelow, isFreeLeft and isFreeRight probes; each probe
	 * resets its own flag to true before testing.
	 */
	private boolean canMoveUp;
	private boolean canMoveDown;
	private boolean canMoveLeft;
	private boolean canMoveRight;
	/**
	 * Remember whether the leader's frame sequence was swapped while sliding around a corner. The
	 * move methods then call setFrameSequence only when these flags change, not every frame, since
	 * setting a sequence again restarts it.
	 */
	private boolean movingDownRight;
	private boolean movingUpRight;
	private boolean movingUpLeft;
	private boolean movingDownLeft;
	/**
	 * Facing shared across screens: 0 down, 1 up, 2 left, 3 right. The horse uses it directly as
	 * its walking mode and direction + 4 as its standing mode.
	 */
	public static int direction;
	private FlashAnimation flashAnimation = null;
	/**
	 * 0 while walking on foot, 1 while riding the horse shown by flashAnimation.
	 */
	private int currentMode;
	/**
	 * Top-left corner of the 240x320 view in map pixels. It is static so a gate can set it for the
	 * next map before the screen state changes.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Item given by the last opened chest, or null when that chest gave money or experience; draw
	 * then falls back to type.
	 */
	private Item currentItem = null;
	private Random randomGenerator = new Random();
	/**
	 * Drawn once when the screen is built, so every drug chest opened during this MapScreen's life
	 * gives the same count.
	 */
	private int drugCount = Math.abs(randomGenerator.nextInt()) % 5 + 1;
	/**
	 * abs(nextInt() % 5) is 0 to 4, so this is 200, 400, 600, 800 or 1000, again fixed for the
	 * whole screen and used for both money and experience chests.
	 */
	private int rewardAmount = (Math
			.abs(randomGenerator.nextInt() % 5) + 1) * 200;
	/**
	 * Kind of the non-item chest reward for the text box: 1 for money, 0 for experience, -1 before
	 * any such chest.
	 */
	private int type = -1;
	private boolean showDialog = false;
	/**
	 * True while the leader's probe rectangle touches an unopened chest; isBlocked sets it as a
	 * side effect of every movement probe.
	 */
	private boolean isTouchingBox = false;
	public ActorSprite[] chests = null;
	/**
	 * Exits of the current map. Each has an optional list of quest ids that keep it shut, an
	 * optional storyRange, and a required level.
	 */
	private SwitchPoint[] gate;
	private boolean isGetItem = false;
	/**
	 * Starts true so the map name box shows on arrival, until tipCountdown runs out or a key or
	 * command hides it.
	 */
	private boolean showMapName = true;
	private boolean showMissionTip = false;
	private boolean showNotice;
	private String noticeText;
	/**
	 * Counts update frames in free play; at zero the map name and mission tip boxes are hidden.
	 * With 20 frames the name shows for about twenty ticks.
	 */
	private int tipCountdown = 20;
	/**
	 * 1-based index of the chest last touched, or -1. It lets the confirm key open a chest the
	 * leader has just stepped away from, and any other key clears it.
	 */
	private int boxId = -1;
	/**
	 * talkMarkFrame cycles 0..3 and blinkPhase 0..2, each advancing once every three update frames
	 * counted by frameTick; alternatingStep only flips sign.
	 */
	private int talkMarkFrame;
	private int blinkPhase;
	private int alternatingStep;
	private int frameTick;
	private Image talkMarkImage;
	private Image textOnlyMarkImage;
	private Image activeMarkImage;
	/**
	 * houbeijing is a vertical strip of nine label images, one per world-map gate; houtu is the
	 * plate drawn behind each label.
	 */
	private Image houbeijing;
	private Image houtu;
	// a random fight comes after 2 * encounterMin steps, at encounterChance percent a step, and surely after 2 * encounterMax
	private int encounterMax = 50;
	private int encounterMin = 20;
	private int encounterChance = 50;
	/**
	 * Incremented by each 4-pixel step on foot; compared with the encounter bounds. exitFlash and
	 * switching the avoid mode off reset it.
	 */
	private int stepCount = 0;
	public StoryScene cartoon;
	public IntroScene introScene;
	/**
	 * Map being shown, 1 to 35. It is static because gates write it before changing state, and
	 * load picks every resource by it.
	 */
	public static int mapId = 1;
	private DialogView dialog = null;
	/**
	 * Display names indexed by mapId; index 0 is a placeholder so the indexes line up with mapId
	 * values 1 to 35.
	 */
	private String[] mapNames = { "null", "大地图", "西村", "鹿野村", "白云庄", "卫城", "墨家学院",
			"云梦山清溪鬼谷", "墨家学院室内", "将军府", "吴大款府", "朱晶府", "武器店", "药店", "客栈", "大梁城一",
			"大梁城二", "大梁城三", "乱军军营前", "乱军军营中", "乱军军营内", "后山一", "后山二", "后山三", "幻境一", "幻境二",
			"幻境三", "马陵山一", "马陵山二", "白云居民房", "铁匠铺", "鹿野村贼屋", "周一夫宅", "鬼谷室内", "鹿野村外围一",
			"鹿野村外围二" };
	private Image zitu;
	/**
	 * Stage counter for load; each call runs one stage and advances it.
	 */
	private int loadStep = 0;
	/**
	 * True while a direction key is held, so the first frame of a walk can set the walking
	 * sequence and a release can restore the standing frame.
	 */
	private boolean isWalking;

	public MapScreen(GameMainCanvas game) {
		this.game = game;
	}

	/**
	 * Starts a story scene owned by this screen. The map name box is hidden so it does not cover
	 * the story, and scene 2 routes update, draw and keys to cartoon.
	 */
	public final void enterFlash() {
		System.out.println("initFlash");
		this.cartoon = new StoryScene(this.game, this);
		this.showMapName = false;
		this.currentScene = 2;
	}

	/**
	 * Ends the story scene and returns to free play. Clearing stepCount means at least 2 *
	 * encounterMin new steps must pass before a random fight.
	 */
	public final void exitFlash() {
		if (this.cartoon != null) {
			this.cartoon.reset();
			this.cartoon = null;
		}

		this.stepCount = 0;
		this.currentScene = 0;
	}

	/**
	 * Loads the map one stage per call, returns false until stage 14 and then true, so the caller
	 * must keep calling it (for example once per frame) until it reports true. Stages must run in
	 * order: the layers need tileMapData from stage 4, stage 9 needs the leader appended before
	 * stages 11 and 14 use sprites, and stages 11 to 14 fill the LayerManager made in stage 8.
	 */
	public final boolean load() {
		this.zitu = GameUtils.loadImage("/res/words.png");
		System.out.println("initIndex" + this.loadStep);
		if (this.loadStep == 0) {
			this.introScene = new IntroScene(this.game, this);
			// Stage 0: all movement flags start true, so the first probes and slides begin from an
			// unblocked state.
			this.canMoveUp = this.canMoveDown = this.canMoveLeft = this.canMoveRight = this.movingDownRight = this.movingUpRight = this.movingUpLeft = this.movingDownLeft = true;
		} else {
			if (this.loadStep == 1) {
				// Stage 1: if the horse was ridden when the world map was left, and the leader is
				// still party member 1, remount at once; otherwise start on foot.
				if (GameMainCanvas.isFlagD
						&& mapId == 1
						&& this.game.party.leaderIndex == 1) {
					this.showHorse(
							"/res/npc/horse.sprite",
							GameUtils.loadImage("/res/npc/horse.png"));
				} else {
					this.currentMode = 0;
				}
			} else {
				if (this.loadStep == 2) {
					// Stage 2: install soft keys and restart the marker animation counters.
					this.showMenu();
					this.talkMarkFrame = 0;
					// Starting at phase 1 means blinking markers begin hidden, because draw shows
					// them only on even phases.
					this.blinkPhase = 1;
					this.frameTick = 0;
					this.alternatingStep = 5;
				}
				if (this.loadStep == 3) {
					// Stage 3: the three NPC marker images used by draw.
					this.talkMarkImage = GameUtils
							.loadImage("/res/clewinfo/hua.png");
					this.textOnlyMarkImage = GameUtils.loadImage("/res/clewinfo/zhu.png");
					this.activeMarkImage = GameUtils.loadImage("/res/clewinfo/zi.png");
				} else {
					if (this.loadStep == 4) {
						try {
							// Stage 4: pick the tile data by mapId; the world map also loads the
							// gate label sheet and its plate.
							switch (mapId) {
							case 1:
								this.houbeijing = GameUtils
										.loadImage("/res/Map/1.png");
								this.houtu = GameUtils
										.loadImage("/res/Map/2.png");
								this.tileMapData = TileMap
										.load("/res/Map/worldmap.bin");
								break;
							case 2:
								this.tileMapData = TileMap
										.load("/res/Map/xicun.bin");
								break;
							case 3:
								this.tileMapData = TileMap
										.load("/res/Map/luyecun.bin");
								break;
							case 4:
								this.tileMapData = TileMap
										.load("/res/Map/baiyunzhuang.bin");
								break;
							case 5:
								this.tileMapData = TileMap
										.load("/res/Map/weicheng.bin");
								break;
							case 6:
								this.tileMapData = TileMap
										.load("/res/Map/mojiaxueyuang.bin");
								break;
							case 7:
								this.tileMapData = TileMap
										.load("/res/Map/yunmengguigu.bin");
								break;
							case 8:
								this.tileMapData = TileMap
										.load("/res/Map/mojiazaiyuangshilei.bin");
								break;
							case 9:
								this.tileMapData = TileMap
										.load("/res/Map/jiangjunfu.bin");
								break;
							case 10:
								this.tileMapData = TileMap
										.load("/res/Map/wufudayuang.bin");
								break;
							case 11:
								this.tileMapData = TileMap
										.load("/res/Map/zhujinzai.bin");
								break;
							case 12:
								this.tileMapData = TileMap
										.load("/res/Map/wuqidian.bin");
								break;
							case 13:
								this.tileMapData = TileMap
										.load("/res/Map/yaodian.bin");
								break;
							case 14:
								this.tileMapData = TileMap
										.load("/res/Map/kezai.bin");
								break;
							case 15:
								this.tileMapData = TileMap
										.load("/res/Map/daliangcheng1.bin");
								break;
							case 16:
								this.tileMapData = TileMap
										.load("/res/Map/daliangcheng2.bin");
								break;
							case 17:
								this.tileMapData = TileMap
										.load("/res/Map/daliangcheng3.bin");
								break;
							case 18:
								this.tileMapData = TileMap
										.load("/res/Map/junyingqian.bin");
								break;
							case 19:
								this.tileMapData = TileMap
										.load("/res/Map/junyingzhong.bin");
								break;
							case 20:
								this.tileMapData = TileMap
										.load("/res/Map/junyingnei.bin");
								break;
							case 21:
								this.tileMapData = TileMap
										.load("/res/Map/houshang1.bin");
								break;
							case 22:
								this.tileMapData = TileMap
										.load("/res/Map/houshang2.bin");
								break;
							case 23:
								this.tileMapData = TileMap
										.load("/res/Map/houshang3.bin");
								break;
							case 24:
								this.tileMapData = TileMap
										.load("/res/Map/huangjin1.bin");
								break;
							case 25:
								this.tileMapData = TileMap
										.load("/res/Map/huangjin2.bin");
								break;
							case 26:
								this.tileMapData = TileMap
										.load("/res/Map/huangjin3.bin");
								break;
							case 27:
								this.tileMapData = TileMap
										.load("/res/Map/malingshang.bin");
								break;
							case 28:
								this.tileMapData = TileMap
										.load("/res/Map/malingshang2.bin");
								break;
							case 29:
								// Maps 29, 30 and 31 share one tile file and differ only by their
								// gates, NPCs and chests.
								this.tileMapData = TileMap
										.load("/res/Map/fang.bin");
								break;
							case 30:
								this.tileMapData = TileMap
										.load("/res/Map/fang.bin");
								break;
							case 31:
								this.tileMapData = TileMap
										.load("/res/Map/fang.bin");
								break;
							case 32:
								this.tileMapData = TileMap
										.load("/res/Map/yifuzai.bin");
								break;
							case 33:
								this.tileMapData = TileMap
										.load("/res/Map/guigushinei.bin");
								break;
							case 34:
								this.tileMapData = TileMap
										.load("/res/Map/luyecunqian1.bin");
								break;
							case 35:
								this.tileMapData = TileMap
										.load("/res/Map/luyecunqian2.bin");
							}
						} catch (Exception e) {
							;
						}
					} else {
						if (this.loadStep == 5) {
							// Stage 5: setScreenState(0) drops any menu and returns to free play
							// before the base layer is built.
							this.setScreenState(0);
							this.mapLayer = new MapLayer(
									this.tileMapData.getWidth(),
									this.tileMapData.getHeight(),
									this.tileMapData.getTileImage(), 16, 16,
									this.tileMapData.getBaseLayer());
						} else {
							if (this.loadStep == 6) {
								// Stage 6: middle layer from the same tile image and size, used
								// for collision.
								this.blockLayer = new MapLayer(
										this.tileMapData.getWidth(),
										this.tileMapData.getHeight(),
										this.tileMapData.getTileImage(), 16,
										16, this.tileMapData.getMiddleLayer());
							} else {
								if (this.loadStep == 7) {
									// Stage 7: top layer that can cover the leader.
									this.topLayer = new MapLayer(
											this.tileMapData.getWidth(),
											this.tileMapData.getHeight(),
											this.tileMapData.getTileImage(),
											16, 16,
											this.tileMapData.getTopLayer());
								} else {
									if (this.loadStep == 8) {
										// Stage 8: a fresh LayerManager and the exits of this map.
										this.canvasLayers = new LayerManager();
										System.out.println("layermanger"
												+ this.canvasLayers.getSize());
										switch (mapId) {
										case 1:
											// The world map builds its nine gates by hand, each
											// with its own label image. The count must stay nine,
											// because draw cuts houbeijing into nine strips
											// indexed by gate.
											this.gate = new SwitchPoint[9];
											Image image = GameUtils
													.loadImage("/res/Map/daliangcheng_map.png");
											this.gate[0] = new SwitchPoint(image,
													60, 44, 17, 4, 320, 250,
													200, 50, 200, 200, 0);
											image = GameUtils
													.loadImage("/res/Map/luyecun_map.png");
											this.gate[1] = new SwitchPoint(image,
													60, 30, 34, 4, 80, 520, 0,
													300, 10, 20, 0);
											// Quest ids that keep this gate closed: while the
											// leader's questId is in the list and that mission's
											// status is not 3, entering only shows the mission
											// tip.
											this.gate[1].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14, 15, 16, 17, 18,
													19 };
											image = GameUtils
													.loadImage("/res/Map/xicun_map.png");
											this.gate[2] = new SwitchPoint(image,
													48, 32, 2, 6, 300, 30, 120,
													0, 10, 220, 0);
											this.gate[2].ids = new int[] { 1, 2,
													3, 4, 5, 6 };
											image = GameUtils
													.loadImage("/res/Map/xueyuang_map.png");
											this.gate[3] = new SwitchPoint(image,
													60, 29, 6, 6, 250, 270, 80,
													0, 10, 550, 0);
											image = GameUtils
													.loadImage("/res/Map/baiyunzhuang_map.png");
											this.gate[4] = new SwitchPoint(image,
													42, 30, 4, 4, 130, 280, 50,
													50, 280, 90, 0);
											this.gate[4].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14 };
											image = GameUtils
													.loadImage("/res/Map/weicheng_map.png");
											this.gate[5] = new SwitchPoint(image,
													54, 49, 5, 4, 325, 560, 160,
													320, 180, 550, 0);
											this.gate[5].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14, 15, 16, 17, 18,
													19, 20, 21, 22, 23, 24, 25 };
											image = GameUtils
													.loadImage("/res/Map/junyin_map.png");
											this.gate[6] = new SwitchPoint(image,
													34, 27, 18, 6, 520, 15, 360,
													0, 400, 20, 0);
											this.gate[6].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14, 15, 16, 17, 18,
													19, 20, 21 };
											image = GameUtils
													.loadImage("/res/Map/malingshang_map.png");
											this.gate[7] = new SwitchPoint(image,
													46, 25, 27, 4, 176, 390, 0,
													160, 420, 235, 0);
											this.gate[7].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14, 15, 16, 17, 18,
													19, 20, 21, 22, 23, 24, 25,
													26 };
											// Entry is refused unless every party member is at
											// least level 65.
											this.gate[7].requiredLevel = 65;
											image = GameUtils
													.loadImage("/res/Map/yunmengshang_map.png");
											this.gate[8] = new SwitchPoint(image,
													27, 39, 7, 4, 48, 220, 0, 0, 425,
													535, 0);
											this.gate[8].ids = new int[] { 1, 2,
													3, 4, 5, 6, 7, 8, 9, 10, 11,
													12, 13, 14, 15, 16, 17, 18,
													19, 20, 21, 22, 23 };
											break;
										case 2:
											// Other maps read their gates from MissionManager with
											// a shared marker image; some cases then override ids
											// or storyRange of gate 0.
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 2);
											break;
										case 3:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 3);
											break;
										case 4:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 4);
											break;
										case 5:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 5);
											break;
										case 6:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 6);
											this.gate[0].ids = new int[] { 1 };
											break;
										case 7:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 7);
											break;
										case 8:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 8);
											this.gate[0].ids = new int[] { 100 };
											break;
										case 9:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 9);
											break;
										case 10:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 10);
											break;
										case 11:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 11);
											break;
										case 12:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 12);
											break;
										case 13:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 13);
											break;
										case 14:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 14);
											break;
										case 15:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 15);
											break;
										case 16:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 16);
											break;
										case 17:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 17);
											break;
										case 18:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 18);
											break;
										case 19:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 19);
											break;
										case 20:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 20);
											break;
										case 21:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 21);
											break;
										case 22:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 22);
											break;
										case 23:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 23);
											this.gate[0].ids = new int[] { 0, 102 };
											break;
										case 24:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 24);
											break;
										case 25:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 25);
											// Pairs of bounds on StoryScene.scriptIndex: this exit
											// opens only while scriptIndex is between 999 and 1006
											// inclusive.
											this.gate[0].storyRange = new int[] {
													999, 1006 };
											break;
										case 26:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 26);
											break;
										case 27:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 27);
											break;
										case 28:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 28);
											break;
										case 29:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 29);
											break;
										case 30:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 30);
											this.gate[0].ids = new int[] { 103,
													104, 105 };
											break;
										case 31:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 31);
											break;
										case 32:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 32);
											break;
										case 33:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 33);
											break;
										case 34:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 34);
											break;
										case 35:
											this.gate = MissionManager
													.loadSwitchPoints(
															GameUtils.loadImage("/res/misc/point.png"), 35);
										}
									} else {
										if (this.loadStep == 9) {
											// Stage 9: NPCs exist only on the maps listed;
											// elsewhere sprites keeps its value and appendLeader
											// turns a null array into a one-element array holding
											// the leader.
											switch (mapId) {
											case 2:
												this.sprites = MissionManager.loadNpcs(2);
												break;
											case 4:
												this.sprites = MissionManager.loadNpcs(4);
												break;
											case 5:
												this.sprites = MissionManager.loadNpcs(5);
												break;
											case 6:
												this.sprites = MissionManager.loadNpcs(6);
												break;
											case 7:
												this.sprites = MissionManager.loadNpcs(7);
												break;
											case 10:
												this.sprites = MissionManager
														.loadNpcs(10);
												break;
											case 12:
												this.sprites = MissionManager
														.loadNpcs(12);
												break;
											case 13:
												this.sprites = MissionManager
														.loadNpcs(13);
												break;
											case 14:
												this.sprites = MissionManager
														.loadNpcs(14);
												break;
											case 15:
												this.sprites = MissionManager
														.loadNpcs(15);
												break;
											case 16:
												this.sprites = MissionManager
														.loadNpcs(16);
												break;
											case 17:
												this.sprites = MissionManager
														.loadNpcs(17);
												break;
											case 21:
												this.sprites = MissionManager
														.loadNpcs(21);
												break;
											case 23:
												this.sprites = MissionManager
														.loadNpcs(23);
												// On map 23 the first NPC starts on frame 3 instead
												// of its default.
												this.sprites[0].setFrame(3);
												break;
											case 30:
												this.sprites = MissionManager
														.loadNpcs(30);
												break;
											case 34:
												this.sprites = MissionManager
														.loadNpcs(34);
											}

											// Must run here, before stages 11, 12 and 14 read
											// sprites, which all assume the leader is the last
											// element.
											this.appendLeader();
										} else {
											if (this.loadStep == 10) {
												Image boxImage = GameUtils
														.loadImage("/res/misc/box.png");
												// Stage 10: chests for maps that have them; chests
												// already opened in earlier visits are hidden using
												// eventFlags.
												switch (mapId) {
												case 3:
													this.chests = MissionManager
															.loadBoxes(boxImage, 3);
													this.hideOpenedBoxes(this.chests);
													break;
												case 5:
													this.chests = MissionManager
															.loadBoxes(boxImage, 5);
													this.hideOpenedBoxes(this.chests);
													break;
												case 8:
													this.chests = MissionManager
															.loadBoxes(boxImage, 8);
													this.hideOpenedBoxes(this.chests);
													break;
												case 10:
													this.chests = MissionManager
															.loadBoxes(boxImage, 10);
													this.hideOpenedBoxes(this.chests);
													break;
												case 11:
													this.chests = MissionManager
															.loadBoxes(boxImage, 11);
													this.hideOpenedBoxes(this.chests);
													break;
												case 18:
													this.chests = MissionManager
															.loadBoxes(boxImage, 18);
													this.hideOpenedBoxes(this.chests);
													break;
												case 19:
													this.chests = MissionManager
															.loadBoxes(boxImage, 19);
													this.hideOpenedBoxes(this.chests);
													break;
												case 20:
													this.chests = MissionManager
															.loadBoxes(boxImage, 20);
													this.hideOpenedBoxes(this.chests);
													break;
												case 21:
													this.chests = MissionManager
															.loadBoxes(boxImage, 21);
													this.hideOpenedBoxes(this.chests);
													break;
												case 22:
													this.chests = MissionManager
															.loadBoxes(boxImage, 22);
													this.hideOpenedBoxes(this.chests);
													break;
												case 23:
													this.chests = MissionManager
															.loadBoxes(boxImage, 23);
													this.hideOpenedBoxes(this.chests);
													break;
												case 24:
													this.chests = MissionManager
															.loadBoxes(boxImage, 24);
													this.hideOpenedBoxes(this.chests);
													break;
												case 25:
													this.chests = MissionManager
															.loadBoxes(boxImage, 25);
													this.hideOpenedBoxes(this.chests);
													break;
												case 26:
													this.chests = MissionManager
															.loadBoxes(boxImage, 26);
													this.hideOpenedBoxes(this.chests);
													break;
												case 34:
													this.chests = MissionManager
															.loadBoxes(boxImage, 34);
													this.hideOpenedBoxes(this.chests);
													break;
												case 35:
													this.chests = MissionManager
															.loadBoxes(boxImage, 35);
													this.hideOpenedBoxes(this.chests);
													break;
												default:
													// An empty array, not null, so later loops over
													// chests run zero times on maps without chests.
													this.chests = new ActorSprite[0];
												}
											} else {
												if (this.loadStep == 11) {
													// Stage 11: LayerManager.append adds to the bottom,
													// so topLayer lands at index 0 and the sprites
													// follow in array order, leader last.
													this.canvasLayers
															.append(this.topLayer);
													System.out.println("npc.length"
															+ this.sprites.length);

													for (int i = 0; i < this.sprites.length; ++i) {
														this.canvasLayers
																.append(this.sprites[i]);
													}
												} else {
													if (this.loadStep == 12) {
														// Stage 12: while introScene.startDueScene() reports
														// true, every sprite, leader included, is hidden.
														// Chests are then added below the sprites.
														if (this.introScene.startDueScene()) {
															for (int i = 0; i < this.sprites.length; ++i) {
																this.sprites[i]
																		.setVisible(false);
															}
														}

														for (int i = 0; i < this.chests.length; ++i) {
															this.canvasLayers
																	.append(this.chests[i]);
														}
													} else {
														if (this.loadStep == 13) {
															// Stage 13: gates, then the collision and base
															// layers, finishing the paint order from top to
															// bottom.
															for (int i = 0; i < this.gate.length; ++i) {
																this.canvasLayers
																		.append(this.gate[i]);
															}

															this.canvasLayers
																	.append(this.blockLayer);
															this.canvasLayers
																	.append(this.mapLayer);
														} else {
															if (this.loadStep == 14) {
																// Stage 14: LayerManager.insert removes a layer
																// already present before inserting it, so this moves
																// the leader from the end of the sprite run to index
																// 1, just under topLayer. Free memory is printed in
																// kilobytes (>> 10).
																this.canvasLayers
																		.insert(this.sprites[this.sprites.length - 1],
																				1);
																System.out.println(mapId
																		+ "current momory: "
																		+ (Runtime
																				.getRuntime()
																				.freeMemory() >> 10));
																return true;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Reached by stages 0 to 13; only stage 14 returns true without advancing.
		++this.loadStep;
		return false;
	}

	public final void showMenu() {
		// Puts the menu and shop commands on the soft keys; commandAction handles them.
		this.game.softKeys.setCommands(this.game,
				GameUtils.defaultFont, menuCommand,
				shopCommand);
	}

	private void hideOpenedBoxes(ActorSprite[] boxes) {
		for (int i = 0; i < boxes.length; ++i) {
			// eventFlags holds one entry per chest, indexed by chest index minus 1; a 1 there
			// means already opened, so the chest is activated and hidden and cannot be looted
			// twice.
			if (this.game.eventFlags[boxes[i].getIndex() - 1] == 1) {
				boxes[i].activate();
				boxes[i].visible = false;
			}
		}

	}

	private void appendLeader() {
		System.out.println("[gamecanvas.team.leader"
				+ this.game.party.leaderIndex);
		// Resets the leader to the standing frame for the current direction. While riding, stage 1
		// has hidden the leader, so it is shown only in walking mode.
		this.resetLeaderFrame();
		if (this.currentMode == 0) {
			this.game.party.team[this.game.party.leaderIndex]
					.setVisible(true);
		}

		NpcSprite[] merged;
		if (this.sprites != null) {
			int size;
			// Builds an array one longer, copies the NPCs in, puts the leader in the last slot,
			// and copies that into a fresh sprites array.
			merged = new NpcSprite[size = this.sprites.length + 1];

			for (int i = 0; i < this.sprites.length; ++i) {
				merged[i] = this.sprites[i];
			}

			merged[size - 1] = this.game.party.team[this.game.party.leaderIndex];
			this.sprites = null;
			this.sprites = new NpcSprite[size];

			for (int i = 0; i < merged.length; ++i) {
				this.sprites[i] = merged[i];
			}

			System.gc();
			// Both branches set moveMode 0 on the leader's sprite.
			this.sprites[this.sprites.length - 1].moveMode = 0;
		} else {
			this.sprites = new NpcSprite[1];
			this.sprites[0] = this.game.party.team[this.game.party.leaderIndex];
			this.sprites[0].moveMode = 0;
		}

	}

	private void hideNotices() {
		// Any key or command closes the notice, mission tip, map name and reward boxes.
		this.showNotice = false;
		this.showMissionTip = false;
		this.showMapName = false;
		this.isGetItem = false;
	}

	public final void draw(Graphics g) {
		// The LayerManager paints the 240x320 window whose top-left is the camera, at screen
		// origin; the black fill shows wherever the map is smaller than the screen.
		this.canvasLayers.setViewWindow(cameraX, cameraY, 240, 320);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 320);
		this.canvasLayers.paint(g, 0, 0);
		// Stops before the last element so the leader never gets an NPC marker.
		for (int i = 0; i < this.sprites.length - 1; ++i) {
			// & binds tighter than &&, so this is visible && (active, not talk-ready, repeatFlag
			// not 1, and mission not yet taken or still at status 0). Such an NPC gets a marker
			// showing it has something to offer.
			if (this.sprites[i].isVisible()
					&& this.sprites[i].activeFlag
					& this.sprites[i].getPlayState() != 2
					& this.sprites[i].repeatFlag != 1
					& (!this.game.missionManager
							.containsMission(this.sprites[i].missionId) || this.game.missionManager
							.getMissionStatus(this.sprites[i].missionId) == 0)) {
				if (this.sprites[i].textOnly) {
					// blinkPhase goes 0,1,2 with each phase lasting three update frames, so even
					// phases show the marker for six of every nine frames.
					if (this.blinkPhase % 2 == 0) {
						g.drawImage(this.textOnlyMarkImage,
								this.sprites[i].getX() - cameraX + 10,
								this.sprites[i].getY()
										- this.textOnlyMarkImage.getHeight()
										- cameraY - 5, 0);
					}
				} else {
					// The clip is one third of the image wide and the image is drawn one third to
					// the left, so only the middle third appears. For a 48-pixel-wide image: clip
					// x = sx + 5, width 16, image at sx - 11, showing columns 16 to 31.
					g.setClip(this.sprites[i].getX() - cameraX
							+ 5,
							this.sprites[i].getY()
									- this.activeMarkImage.getHeight()
									- cameraY,
							this.activeMarkImage.getWidth() / 3,
							this.activeMarkImage.getHeight());
					if (this.blinkPhase % 2 == 0) {
						g.drawImage(this.activeMarkImage,
								this.sprites[i].getX() - cameraX + 5
										- this.activeMarkImage.getWidth() / 3,
								this.sprites[i].getY()
										- this.activeMarkImage.getHeight()
										- cameraY, 0);
					}
				}
			}

			// A talk-ready NPC other than the leader gets the animated talk bubble, one of four
			// frames laid out across the image.
			if (this.sprites[i].isVisible()
					&& (this.sprites[i].getPlayState() == 2
					& this.sprites[i] != this.game.party.team[this.game.party.leaderIndex])) {
				// Shifting the image left by talkMarkFrame quarters puts frame 0..3 under the
				// clip. The clip uses half the image height and the draw uses an eighth of its
				// width, which match when each of the four frames is square.
				g.setClip(this.sprites[i].getX()
						- cameraX + this.sprites[i].getWidth() / 2
						- this.talkMarkImage.getHeight() / 2,
						this.sprites[i].getY()
								- this.talkMarkImage.getHeight()
								- cameraY,
						this.talkMarkImage.getWidth() / 4,
						this.talkMarkImage.getHeight());
				g.drawImage(
						this.talkMarkImage,
						this.sprites[i].getX() - cameraX
								+ this.sprites[i].getWidth() / 2
								- this.talkMarkImage.getWidth() / 8
								- this.talkMarkFrame * this.talkMarkImage.getWidth() / 4,
						this.sprites[i].getY()
								- this.talkMarkImage.getHeight()
								- cameraY, 0);
			}
		}

		g.setClip(0, 0, 240, 320);
		// 大地图上各入口的名称牌，隔帧上下浮动
		if (mapId == 1) {
			// Odd phases draw every plate and label 1 pixel higher.
			if (this.blinkPhase % 2 == 0) {
				for (int i = 0; i < this.gate.length; ++i) {
					g.drawImage(
							this.houtu,
							this.gate[i].getX() - cameraX,
							this.gate[i].getY() - cameraY - 20, 0);
					// Strip i of the nine stacked labels names gate i.
					HelpScreen.drawScrollImageV(
							g,
							this.houbeijing,
							i,
							this.houbeijing.getWidth(),
							this.houbeijing.getHeight() / 9,
							this.gate[i].getX()
									- cameraX + 5,
							this.gate[i].getY()
									- cameraY - 20 + 3);
				}
			} else {
				for (int i = 0; i < this.gate.length; ++i) {
					g.drawImage(this.houtu,
							this.gate[i].getX() - cameraX,
							this.gate[i].getY() - cameraY - 20 - 1, 0);
					HelpScreen.drawScrollImageV(
							g,
							this.houbeijing,
							i,
							this.houbeijing.getWidth(),
							this.houbeijing.getHeight() / 9,
							this.gate[i].getX()
									- cameraX + 5,
							this.gate[i].getY()
									- cameraY - 20 + 3 - 1);
				}
			}
		}

		// The horse is drawn in screen coordinates over the layers, since it is not part of the
		// LayerManager.
		if (this.currentMode == 1 && this.flashAnimation != null) {
			this.flashAnimation.paint(g);
		}

		if (this.showDialog && this.dialog != null) {
			this.dialog.paint(g);
		}

		// Reward box for the chest just opened; it looks up the chest by boxId and stays until a
		// key or command calls hideNotices.
		if (this.isGetItem) {
			for (int i = 0; i < this.chests.length; ++i) {
				if (this.chests[i].getIndex() == this.boxId) {
					int boxHeight = GameUtils.defaultFont.getHeight() + 20;
					String text = "";
					// Money and experience chests leave currentItem null and set type instead.
					// Drug items (type 0) show drugCount and other items show a count of 1.
					if (this.currentItem == null) {
						switch (this.type) {
						case 0:
							text = "获得经验：" + this.rewardAmount;
							break;
						case 1:
							text = "获得金钱：" + this.rewardAmount;
							break;
						}
					} else if (this.currentItem.type == 0) {
						text = "获得：" + this.currentItem.name + "×" + this.drugCount;
					} else {
						text = "获得：" + this.currentItem.name + "×1";
					}

					// The box spans x 20 to 220 at y 106, and the text is centred: with text 120
					// pixels wide, x = 20 + (200 - 120) / 2 = 60.
					g.setColor(58, 41, 40);
					g.fillRect(20, 106, 200, boxHeight);
					HelpScreen.drawFrame(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 20,
							106, 200, boxHeight);
					GameUtils.drawClippedText(g, text,
							20 + (200 - GameUtils.defaultFont.stringWidth(text)) / 2,
							106 + (boxHeight - GameUtils.defaultFont.getHeight()) / 2,
							300, GameUtils.defaultFont.getHeight(),
							GameUtils.defaultFont, 16777215);
				}
			}
		}

		// Map name box in the same spot and style as the reward box.
		if (this.showMapName) {
			int boxHeight = GameUtils.defaultFont.getHeight() + 20;
			g.setColor(58, 41, 40);
			g.fillRect(20, 106, 200, boxHeight);
			HelpScreen.drawFrame(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 20,
					106, 200, boxHeight);
			GameUtils.drawClippedText(g, this.mapNames[mapId],
					20 + (200 - GameUtils.defaultFont.stringWidth(this.mapNames[mapId])) / 2,
					106 + (boxHeight - GameUtils.defaultFont.getHeight()) / 2,
					300, GameUtils.defaultFont.getHeight(),
					GameUtils.defaultFont, 16777215);
		}

		if (this.showMissionTip) {
			String tip;
			// Quest 0 and quest 100 have fixed hint texts; any other quest names the unfinished
			// mission and points to the task list.
			if (this.game.party.team[this.game.party.leaderIndex].questId == 0) {
				tip = "再去见见儒家隐者吧！";
			} else if (this.game.party.team[this.game.party.leaderIndex].questId == 100) {
				tip = "请点击左软键,选择人物，进入装备界面装备木剑，并且进入物品的秘籍界面学习墨家止戈剑。";
			} else {
				tip = "还未完成任务：" + this.game.missionManager.getMissionName(this.game.party.team[this.game.party.leaderIndex].questId)
						+ "。请点击左软键菜单到任务列表里查看。";
			}

			// Tip text is wrapped to 170 pixels, and the box grows by one font height per wrapped
			// line plus 20 pixels of padding.
			int boxHeight = GameUtils.countLines(tip, 170, GameUtils.defaultFont)
					* GameUtils.defaultFont.getHeight() + 20;
			g.setColor(58, 41, 40);
			g.fillRect(20, 106, 200, boxHeight);
			HelpScreen.drawFrame(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 20,
					106, 200, boxHeight);
			g.setColor(0xFFFFFF);
			GameUtils
					.drawClippedText(
							g,
							tip,
							35,
							111,
							170,
							GameUtils.defaultFont.getHeight()
									* GameUtils.countLines(tip, 170,
											GameUtils.defaultFont),
							GameUtils.defaultFont, 16777215);
		}

		// Title plate sized to the map name plus 10 pixels of margin on each side.
		int titleWidth = GameUtils.defaultFont.stringWidth(this.mapNames[mapId]) + 20;
		int titleHeight = GameUtils.defaultFont.getHeight() + 10;
		int titleX = 0;
		if (mapId == 1) {
			// Shift binds looser than minus, so this is (240 - titleWidth) >> 1, centring the
			// plate: an 80-pixel plate starts at x = 80. Other maps keep it at the left edge.
			titleX = 240 - titleWidth >> 1;
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(titleX, 0, titleWidth, titleHeight);
		HelpScreen.drawFrameAt(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, titleX, 0,
				titleWidth, titleHeight);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtils.defaultFont);
		g.drawString(this.mapNames[mapId], titleX + 10, 5, 0);
		g.drawImage(this.zitu, 5, 295, 0);
		if (this.currentScene == 2 && this.cartoon != null) {
			this.cartoon.draw(g);
		}

		if (this.currentScene == 1) {
			this.menuScreen.paint(g);
		}

		// Notices are drawn last so they sit above the story scene and the menu.
		if (this.showNotice) {
			int lines = GameUtils.countLines(this.noticeText, 180, GameUtils.defaultFont);
			int boxHeight = g.getFont().getHeight() * lines + 40;
			// Vertically centred: for one line with a 16-pixel font, boxHeight = 56 and boxY =
			// (320 - 56) >> 1 = 132.
			int boxY = 320 - boxHeight >> 1;
			g.setColor(58, 41, 40);
			g.fillRect(20, boxY, 200, boxHeight);
			HelpScreen.drawFrame(g, GameMainCanvas.uiImages, GameMainCanvas.frameImage, 20,
					boxY, 200, boxHeight);
			g.setColor(0xFFFFFF);
			// A single line is drawn centred across the screen; longer text is wrapped to 180
			// pixels starting at x 30.
			if (lines == 1) {
				g.drawString(this.noticeText,
						240 - GameUtils.defaultFont.stringWidth(this.noticeText) >> 1,
						boxY + 20, 0);
				return;
			}

			GameUtils.drawClippedText(g, this.noticeText, 30, boxY + 20, 180,
					GameUtils.defaultFont.getHeight() * lines,
					GameUtils.defaultFont, 16777215);
		}
	}

	public final void update() {
		// Movement input is ignored while a dialog is on screen; the rest of update still runs.
		if (!this.showDialog || this.dialog == null) {
			switch (this.currentMode) {
			case 0:
				if (this.currentScene == 0) {
					// keyStates bits match the MIDP GameCanvas flags: 2 up, 64 down, 32 right, 4
					// left. Only the first held key in that order is handled each frame, so
					// diagonals never happen.
					if ((this.game.keyStates & 2) != 0) {
						// The walking sequence is set only on a new direction or the first frame
						// of a walk; setting it every frame would keep restarting the animation.
						if (direction != 1 || !this.isWalking) {
							this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].up);
						}

						direction = 1;
						this.isWalking = true;
						this.moveUp();
					} else if ((this.game.keyStates & 64) != 0) {
						if (direction != 0 || !this.isWalking) {
							this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].down);
						}

						direction = 0;
						this.moveDown();
						this.isWalking = true;
					} else if ((this.game.keyStates & 32) != 0) {
						if (direction != 3 || !this.isWalking) {
							this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].right);
						}

						direction = 3;
						this.moveRight();
						this.isWalking = true;
					} else if ((this.game.keyStates & 4) != 0) {
						if (direction != 2 || !this.isWalking) {
							this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].left);
						}

						direction = 2;
						this.moveLeft();
						this.isWalking = true;
					}
				}
				break;
			case 1:
				// 骑马状态下移动马匹并滚动视窗
				if (this.currentScene == 0) {
					if ((this.game.keyStates & 2) != 0) {
						if (!this.isWalking || direction != 1) {
							direction = 1;
							this.flashAnimation.setMode(direction);
						}

						// The horse moves 8 pixels a frame in screen coordinates. It stops while
						// its y is within its height minus 20 of the screen top.
						this.flashAnimation.nextFrame();
						if (this.flashAnimation.getY() > this.flashAnimation.getHeight() - 20) {
							this.flashAnimation.move(0, -8);
							this.isWalking = true;
							if (cameraY > 0
									& this.flashAnimation.getY() <= 160 + this.flashAnimation.getHeight()) {
								this.flashAnimation.move(0, 8);
								if ((cameraY -= 8) < 0) {
									cameraY = 0;
								}
							}
						}
					} else if ((this.game.keyStates & 64) != 0) {
						if (!this.isWalking || direction != 0) {
							direction = 0;
							this.flashAnimation.setMode(direction);
						}

						this.flashAnimation.nextFrame();
						if (this.flashAnimation.getY() < 320) {
							this.flashAnimation.move(0, 8);
							this.isWalking = true;
							// Mirror of moving up: below the line the horse stays put and the
							// camera scrolls down, clamped so the view never passes the bottom of
							// mapLayer.
							if (this.flashAnimation.getY() > 160 + this.flashAnimation.getHeight()
									& cameraY < (this.tileMapData.getHeight() << 4) - 320) {
								this.flashAnimation.move(0, -8);
								if ((cameraY += 8) + 320 > this.mapLayer.getHeight()) {
									cameraY = this.mapLayer.getHeight() - 320;
								}
							}
						}
					} else if ((this.game.keyStates & 32) != 0) {
						if (!this.isWalking || direction != 3) {
							direction = 3;
							this.flashAnimation.setMode(direction);
						}

						this.flashAnimation.nextFrame();
						// Right-hand limit keeps half the horse on screen. Once the horse passes x
						// 120 the camera takes over the movement until it reaches the right edge.
						if (this.flashAnimation.getX() < 240 - this.flashAnimation.getWidth() / 2) {
							this.flashAnimation.move(8, 0);
							this.isWalking = true;
							if (cameraX < (this.tileMapData.getWidth() << 4) - 240
									& this.flashAnimation.getX() > 120) {
								this.flashAnimation.move(-8, 0);
								if ((cameraX += 8) + 240 > this.mapLayer.getWidth()) {
									cameraX = this.mapLayer.getWidth() - 240;
								}
							}
						}
					} else if ((this.game.keyStates & 4) != 0) {
						if (!this.isWalking || direction != 2) {
							direction = 2;
							this.flashAnimation.setMode(direction);
						}

						this.flashAnimation.nextFrame();
						// Left limit is half the horse width from the screen edge; at or left of x
						// 120 the camera scrolls left instead, clamped at 0.
						if (this.flashAnimation.getX() > this.flashAnimation.getWidth() / 2) {
							this.isWalking = true;
							this.flashAnimation.move(-8, 0);
							if (cameraX > 0
									& this.flashAnimation.getX() <= 120) {
								this.flashAnimation.move(8, 0);
								if ((cameraX -= 8) < 0) {
									cameraX = 0;
								}
							}
						}
					}
				}
				break;
			}
		}

		if (this.currentScene == 0) {
			// While introScene.startDueScene() reports true the rest of free play is skipped: no
			// encounters, NPC updates, layer sorting or gates.
			if (this.introScene != null && this.introScene.startDueScene()) {
				return;
			}

			// 随机遇敌
			if (FightScene.getStageEnemies(mapId) != null
					&& ((mapId != 15 && mapId != 16 && mapId != 17) || this.game.missionManager
							.containsMission(6))
					&& !GameMainCanvas.isFlagC
					&& this.stepCount >= 2 * this.encounterMin
					&& (this.stepCount > 2 * this.encounterMax || GameUtils.randomInt(0, 100) <= this.encounterChance)) {
				// Beyond the existing rule, maps 15, 16 and 17 only have encounters once mission 6
				// is in the manager, and nothing happens while isFlagC is set. State 6 is entered
				// with stepCount unchanged.
				this.game.changeState(6);
			}

			// Mission conditions are checked every free-play frame, before the NPCs update.
			this.game.missionManager.checkCondition();

			for (int i = 0; i < this.sprites.length; ++i) {
				this.sprites[i].updateSprite();
			}

			// 按纵坐标排序图层，靠下的精灵绘制在前
			int count = this.sprites.length;
			// When topLayer holds index 0 the sprites sit at 1..count; otherwise at 0..count-1.
			// Each pass moves the layer with the largest y to the front of the remaining range, so
			// lower sprites are painted over higher ones.
			if (this.canvasLayers.getLayerAt(0) == this.topLayer) {
				for (int i = 1; i < count; ++i) {
					int maxIndex = i;
					for (int j = i + 1; j < count + 1; ++j) {
						if (this.canvasLayers.getLayerAt(maxIndex).getY() < this.canvasLayers.getLayerAt(j).getY()) {
							maxIndex = j;
						}
					}

					Layer layer = this.canvasLayers.getLayerAt(maxIndex);
					this.canvasLayers.remove(layer);
					this.canvasLayers.insert(layer, i);
				}
			} else {
				for (int i = 0; i < count - 1; ++i) {
					int maxIndex = i;
					for (int j = i + 1; j < count; ++j) {
						if (this.canvasLayers.getLayerAt(maxIndex).getY() < this.canvasLayers.getLayerAt(j).getY()) {
							maxIndex = j;
						}
					}

					Layer layer = this.canvasLayers.getLayerAt(maxIndex);
					this.canvasLayers.remove(layer);
					this.canvasLayers.insert(layer, i);
				}
			}

			// A pixel-level overlap with topLayer moves it to index 0 so roofs and trees cover the
			// leader. Otherwise it is re-inserted at sprites.length, which after its removal is
			// just behind all sprites.
			if (this.sprites[this.sprites.length - 1].collidesWith(
					this.topLayer, true)) {
				this.canvasLayers.remove(this.topLayer);
				this.canvasLayers.insert(this.topLayer, 0);
			} else if (this.canvasLayers.getLayerAt(0) == this.topLayer) {
				this.canvasLayers.insert(this.topLayer,
						this.sprites.length);
			}

			// An NPC touching the leader's rectangle stops walking; the others are set back to
			// play state 0 every frame.
			for (int i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != this.game.party.team[this.game.party.leaderIndex]) {
					if (this.sprites[i].collidesWith(
							this.game.party.team[this.game.party.leaderIndex], false)) {
						this.sprites[i].stopWalking();
					} else {
						this.sprites[i].setPlayState(0);
					}
				}
			}

			// Once the countdown reaches zero it stays there and keeps both boxes hidden on every
			// later frame.
			if (this.tipCountdown <= 0) {
				this.showMapName = false;
				this.showMissionTip = false;
				this.tipCountdown = 0;
			} else {
				--this.tipCountdown;
			}

			// The marker animations run at a third of the frame rate: talkMarkFrame cycles 0..3
			// and blinkPhase 0..2.
			if (this.frameTick++ % 3 == 0) {
				this.talkMarkFrame = (this.talkMarkFrame + 1) % 4;
				this.blinkPhase = (this.blinkPhase + 1) % 3;
				this.alternatingStep = -this.alternatingStep;
			}

			// A mounted leader uses the horse rectangle for gate checks; on foot, switchChange
			// uses the leader's own collision rectangle.
			if (this.currentMode == 1) {
				if (this.flashAnimation != null && this.gate != null) {
					search: for (int i = 0; i < this.gate.length
							&& (this.flashAnimation != null && this.gate != null); ++i) {
						// Converts the horse's screen position to map coordinates by adding the
						// camera, then tests a strip 20 pixels high and 20 narrower than the horse
						// against the gate.
						if (this.gate[i] != null
								&& FlashAnimation.intersects(this.gate[i],
										this.flashAnimation.getX() + cameraX - 10 + 10,
										this.flashAnimation.getY() + cameraY
												+ this.flashAnimation.getHeight() / 2 - 5 - 20,
										this.flashAnimation.getWidth() - 20, 20)) {
							if (this.gate[i].ids != null) {
								for (int j = 0; j < this.gate[i].ids.length; ++j) {
									// A gate listing the leader's current quest stays shut until
									// that mission's status is 3. The labelled break leaves the
									// whole gate scan.
									if (this.game.party.team[this.game.party.leaderIndex].questId == this.gate[i].ids[j] && this.game.missionManager.getMissionStatus(this.game.party.team[this.game.party.leaderIndex].questId) != 3) {
										this.showMissionTip = true;
										break search;
									}
								}
							}

							// Every member, not only the leader, must reach the gate's level; a
							// requiredLevel of 0 or less disables the check.
							boolean levelReached = true;
							if (this.gate[i].requiredLevel > 0) {
								for (int j = 0; j < this.game.party.team.length; ++j) {
									if (this.game.party.team[j].stats
											.getLevel() < this.gate[i].requiredLevel) {
										levelReached = false;
										break;
									}
								}
							}

							if (!levelReached) {
								this.showNotice = true;
								this.noticeText = "本地图需队列成员等级全部达到"
										+ this.gate[i].requiredLevel
										+ "级才可以进入！";
								// At script index 55 the refusal also says where to go next.
								if (StoryScene.scriptIndex == 55) {
									this.noticeText = this.noticeText
											+ "先去找鬼谷子先生继续修炼吧!";
								}
								break;
							}

							// Entering: the target map, facing and spawn point come from the gate,
							// and gate directions 4, 5, 6, 7 map onto direction 1, 0, 2, 3.
							mapId = this.gate[i].getMapId();
							this.game.party.team[this.game.party.leaderIndex].facing = this.gate[i]
									.getDirection();
							switch (this.gate[i].getDirection()) {
							case 4:
								direction = 1;
								break;
							case 5:
								direction = 0;
								break;
							case 6:
								direction = 2;
								break;
							case 7:
								direction = 3;
							}

							this.game.party.team[this.game.party.leaderIndex]
									.setPosition(
											this.gate[i].getSpawnX(),
											this.gate[i].getSpawnY());
							// The rider arrives on foot in the new map, so the remount flag is
							// cleared before the state change.
							GameMainCanvas.isFlagD = false;
							cameraX = this.gate[i].getCameraX();
							cameraY = this.gate[i].getCameraY();
							this.game.changeState(4);
						}
					}
				}
			} else {
				this.switchChange();
			}

			// Gate animations advance every free-play frame and also during story scenes.
			for (int i = 0; i < this.gate.length; ++i) {
				this.gate[i].nextFrame();
			}

			if (this.currentMode == 1 && this.flashAnimation != null) {
				this.flashAnimation.nextFrame();
			}

			// Dialog logic runs after the world has moved, and the return skips nothing further in
			// this branch.
			if (this.showDialog && this.dialog != null) {
				this.dialog.update();
				return;
			}
		} else if (this.currentScene == 2) {
			if (this.cartoon != null) {
				this.cartoon.update();
			}

			for (int i = 0; i < this.gate.length; ++i) {
				this.gate[i].nextFrame();
			}
		}
	}

	/**
	 * Drops chests, gates and marker images so the heap can reclaim them; draw and update read
	 * gate and chests, so they must not run again until load has rebuilt them.
	 */
	public final void reset() {
		this.chests = null;
		this.gate = null;
		this.talkMarkImage = null;
		this.textOnlyMarkImage = null;
		this.activeMarkImage = null;
		System.out.println("end memory is:  "
				+ (Runtime.getRuntime().freeMemory() >> 10));
	}

	/**
	 * Tests the leader's current collision rectangle, which the isFree probes reshape, against the
	 * collision layer and then each chest. A chest blocks like a wall; touching one also records
	 * it in boxId, with isTouchingBox true only while it is unopened.
	 */
	private boolean isBlocked() {
		if (!this.game.party.team[this.game.party.leaderIndex].collidesWith(
				this.blockLayer, false)) {
			for (int i = 0; i < this.chests.length; ++i) {
				if (this.game.party.team[this.game.party.leaderIndex].collidesWith(
						this.chests[i], false)) {
					if (this.chests[i].getPlayState() == 0) {
						this.isTouchingBox = true;
						this.boxId = this.chests[i].getIndex();
					} else {
						this.isTouchingBox = false;
					}

					return true;
				}

				// Cleared for each chest not touched, so after a scan without contact the flag is
				// false.
				this.isTouchingBox = false;
			}

			return false;
		}

		return true;
	}

	/**
	 * Gate check for a leader on foot: the first gate touched is tested against quest ids, story
	 * range and level in that order, and a passing gate moves the leader to its spawn point on
	 * another map. Each refusal returns at once with a tip or notice.
	 */
	private void switchChange() {
		for (int i = 0; i < this.gate.length; ++i) {
			if (this.game.party.team[this.game.party.leaderIndex].collidesWith(
					this.gate[i], false)) {
				if (this.gate[i].ids != null) {
					for (int j = 0; j < this.gate[i].ids.length; ++j) {
						if (this.game.party.team[this.game.party.leaderIndex].questId == this.gate[i].ids[j] && this.game.missionManager.getMissionStatus(this.game.party.team[this.game.party.leaderIndex].questId) != 3) {
							this.showMissionTip = true;
							return;
						}
					}
				}

				boolean open = false;
				if (this.gate[i].storyRange != null) {
					// storyRange holds [low, high] pairs read two at a time: with {999, 1006},
					// scriptIndex 1000 opens the gate and 1010 keeps it shut with the notice
					// below.
					for (int j = 0; j < this.gate[i].storyRange.length / 2; ++j) {
						if (StoryScene.scriptIndex >= this.gate[i].storyRange[j << 1] && StoryScene.scriptIndex <= this.gate[i].storyRange[(j << 1) + 1]) {
							open = true;
							break;
						}
					}
				} else {
					open = true;
				}

				if (!open) {
					this.showNotice = true;
					this.noticeText = "暂时不能进入！";
					return;
				}

				// Same level rule as for the horse: all party members must reach requiredLevel.
				boolean levelReached = true;
				if (this.gate[i].requiredLevel > 0) {
					for (int j = 0; j < this.game.party.team.length; ++j) {
						if (this.game.party.team[j].stats.getLevel() < this.gate[i].requiredLevel) {
							levelReached = false;
							break;
						}
					}
				}

				if (!levelReached) {
					this.showNotice = true;
					this.noticeText = "本地图需队列成员等级全部达到" + this.gate[i].requiredLevel + "级才可以进入！";
					return;
				}

				// Unlike the horse path, isFlagD is left alone here, since the leader is already
				// on foot.
				mapId = this.gate[i].getMapId();
				this.game.party.team[this.game.party.leaderIndex].facing = this.gate[i].getDirection();
				switch (this.gate[i].getDirection()) {
				case 4:
					direction = 1;
					break;
				case 5:
					direction = 0;
					break;
				case 6:
					direction = 2;
					break;
				case 7:
					direction = 3;
				}

				this.game.party.team[this.game.party.leaderIndex]
						.setPosition(this.gate[i].getSpawnX(),
								this.gate[i].getSpawnY());
				cameraX = this.gate[i].getCameraX();
				cameraY = this.gate[i].getCameraY();
				this.game.changeState(4);
			}
		}

	}

	/**
	 * Moves the leader 4 pixels down. If the way down is blocked but left is free, it slides left
	 * instead, which lets the leader glide around corners; if both are blocked it only animates in
	 * place.
	 */
	private void moveDown() {
		if (!this.isFreeBelow() & !this.isFreeLeft()) {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else if (!this.isFreeBelow()) {
			if (this.movingDownRight) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].left);
			}

			this.moveLeft();
			this.movingDownRight = false;
			this.movingUpLeft = true;
		} else if (this.game.party.team[this.game.party.leaderIndex].getY() < 16
				* this.tileMapData.getHeight()
				- this.game.party.team[this.game.party.leaderIndex].getHeight()) {
			// Reached only when the probe below is clear and the sprite's top is above map height
			// minus sprite height, which keeps the whole sprite on the map.
			this.movingDownRight = true;
			if (this.movingUpLeft) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].down);
				this.movingUpLeft = false;
			}

			// Every successful 4-pixel step feeds the random encounter counter.
			++this.stepCount;
			this.game.party.team[this.game.party.leaderIndex].move(0, 4);
			// The camera follows once the leader is more than 160 pixels down the screen, until it
			// reaches the map bottom; e.g. a map 30 tiles high stops at 30 * 16 - 320 = 160.
			if (this.game.party.team[this.game.party.leaderIndex].getY()
					- cameraY > 160
					& cameraY < (this.tileMapData.getHeight() << 4) - 320) {
				cameraY += 4;
			}

			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		}

	}

	/**
	 * Moves up 4 pixels, or slides right when only the way up is blocked. The top edge is y > 0,
	 * and the camera follows while the leader is in the upper half of the screen.
	 */
	private void moveUp() {
		if (!this.isFreeAbove() & !this.isFreeRight()) {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else if (!this.isFreeAbove()) {
			if (this.movingUpRight) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].right);
			}

			this.moveRight();
			this.movingUpRight = false;
			this.movingDownLeft = true;
		} else if (this.game.party.team[this.game.party.leaderIndex].getY() > 0) {
			this.movingUpRight = true;
			if (this.movingDownLeft) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].up);
				this.movingDownLeft = false;
			}

			++this.stepCount;
			this.game.party.team[this.game.party.leaderIndex].move(0, -4);
			if (cameraY > 0
					& this.game.party.team[this.game.party.leaderIndex].getY()
							- cameraY <= 160) {
				cameraY -= 4;
			}

			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		}

	}

	/**
	 * Moves left 4 pixels, or slides up when only the way left is blocked. It also runs isBlocked
	 * on the normal feet rectangle, so a wall already touching the feet stops the step.
	 */
	private void moveLeft() {
		if (!this.isFreeLeft() & !this.isFreeAbove()) {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else if (!this.isFreeLeft()) {
			if (this.movingDownLeft) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].up);
			}

			this.moveUp();
			this.movingDownLeft = false;
			this.movingDownRight = true;
		} else if (!this.isBlocked() & this.game.party.team[this.game.party.leaderIndex]
				.getX() > 0) {
			this.movingDownLeft = true;
			if (this.movingDownRight) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].left);
				this.movingDownRight = false;
			}

			++this.stepCount;
			this.game.party.team[this.game.party.leaderIndex].move(-4, 0);
			if (cameraX > 0
					& this.game.party.team[this.game.party.leaderIndex].getX()
							- cameraX <= 120) {
				cameraX -= 4;
			}

			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		}

	}

	/**
	 * Moves right 4 pixels, or slides down when only the way right is blocked, keeping the
	 * sprite's right edge within the map width in pixels.
	 */
	private void moveRight() {
		if (!this.isFreeRight() & !this.isFreeBelow()) {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else if (!this.isFreeRight()) {
			if (this.movingUpLeft) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].down);
			}

			this.moveDown();
			this.movingUpLeft = false;
			this.movingUpRight = true;
		} else if (!this.isBlocked()
				& this.game.party.team[this.game.party.leaderIndex].getX() < 16
						* this.tileMapData.getWidth()
						- this.game.party.team[this.game.party.leaderIndex]
								.getWidth()) {
			this.movingUpLeft = true;
			if (this.movingUpRight) {
				this.game.party.team[this.game.party.leaderIndex].setFrameSequence(this.game.party.team[this.game.party.leaderIndex].right);
				this.movingUpRight = false;
			}

			++this.stepCount;
			this.game.party.team[this.game.party.leaderIndex].move(4, 0);
			// The camera follows once the leader is past x 120 on screen, stopping at map width
			// minus 240.
			if (cameraX < (this.tileMapData.getWidth() << 4) - 240
					& this.game.party.team[this.game.party.leaderIndex].getX()
							- cameraX > 120) {
				cameraX += 4;
			}

			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		} else {
			this.game.party.team[this.game.party.leaderIndex].nextFrame();
		}

	}

	/**
	 * Each probe swaps in a test rectangle, asks isBlocked, then restores the normal collision
	 * rectangle: a strip 5 pixels high at the sprite's feet. Every collision test outside the
	 * probes assumes that strip.
	 */
	private boolean isFreeBelow() {
		this.canMoveDown = true;
		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() + 4,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 4);
		if (this.isBlocked()) {
			this.canMoveDown = false;
		}

		// Restoring the feet strip is required, because the layer sorting, NPC contact and gate
		// checks all collide with the leader afterwards.
		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 5);
		return this.canMoveDown;
	}

	/**
	 * The probe is the feet strip stretched 4 pixels upward, 9 pixels high in all, reaching the
	 * spot the next 4-pixel step lands on.
	 */
	private boolean isFreeAbove() {
		this.canMoveUp = true;
		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 4 - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 9);
		if (this.isBlocked()) {
			this.canMoveUp = false;
		}

		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 5);
		return this.canMoveUp;
	}

	/**
	 * The feet strip shifted 4 pixels left, one step ahead of the next move.
	 */
	private boolean isFreeLeft() {
		this.canMoveLeft = true;
		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(-4,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 5);
		if (this.isBlocked()) {
			this.canMoveLeft = false;
		}

		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 5);
		return this.canMoveLeft;
	}

	/**
	 * The strip starts 4 pixels right and is 4 pixels wider, covering x from 4 to width + 8 within
	 * the sprite's frame.
	 */
	private boolean isFreeRight() {
		this.canMoveRight = true;
		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(4,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth() + 4, 5);
		if (this.isBlocked()) {
			this.canMoveRight = false;
		}

		this.game.party.team[this.game.party.leaderIndex].defineCollisionRectangle(0,
				this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
				this.game.party.team[this.game.party.leaderIndex].getWidth(), 5);
		return this.canMoveRight;
	}

	/**
	 * Handles key presses by scene. In free play it routes to the dialog if one is up, else to
	 * walking or riding actions, then tries to open a chest. Menus and story scenes get the keys
	 * raw.
	 */
	public final void onKeyPressed(int keyCode) {
		this.hideNotices();
		if (this.currentScene == 0) {
			if (this.showDialog && this.dialog != null) {
				this.dialog.keyPressed(keyCode);
			} else {
				switch (this.currentMode) {
				case 0:
					switch (keyCode) {
					// Code 8 starts a talk with a talk-ready NPC; the same code also opens chests
					// below.
					case 8:
						this.startTalk();
						break;
					case 35:
						// 切换避怪
						if (GameMainCanvas.avoidSwitchUnlocked) {
							// 35 and 42 match the MIDP Canvas KEY_POUND and KEY_STAR codes. Pound
							// flips isFlagC, which the encounter check in update honours; turning
							// it off also restarts the step count from zero.
							if (GameMainCanvas.isFlagC = !GameMainCanvas.isFlagC) {
								this.showNotice = true;
								this.noticeText = "开启避怪";
							} else {
								this.showNotice = true;
								this.stepCount = 0;
								this.noticeText = "取消避怪";
							}
						}
						break;
					case 42:
						// On the world map, party member 0 cannot ride: a two-line script explains
						// this in a dialog whose listener is this screen.
						if (mapId == 1 && this.game.party.leaderIndex == 0) {
							String[][] talk = {
									{ "1", "102", "可惜我从未学过骑马，不然岂不是能更快往返…！", "2" },
									{ "0", "0", "公孙鞅不能骑马，但避怪功能可以按键开启。！", "8" } };
							StringTables tables = new StringTables();
							tables.talkBefore = talk;
							ScriptRunner runner = new ScriptRunner(this.game);
							runner.tables = tables;
							runner.setStart(0);
							runner.setListener(this);
							this.dialog = new DialogView(this.game, runner);
							this.dialog.start();
							this.showDialog = true;
							break;
						}

						// Party member 1 mounts on the world map once horseUnlocked is set.
						if (GameMainCanvas.horseUnlocked && mapId == 1
								&& this.game.party.leaderIndex == 1) {
							this.showHorse("/res/npc/horse.sprite",
									GameUtils.loadImage("/res/npc/horse.png"));
						}
						break;
					}
					break;
				case 1:
					if (this.flashAnimation != null) {
						switch (keyCode) {
						case 42:
							// 下马前检查落脚处是否有障碍
							if (!FlashAnimation.intersects(this.blockLayer,
									this.flashAnimation.getX() + cameraX - 10,
									this.flashAnimation.getY() + cameraY
											- this.flashAnimation.getHeight() / 2 - 5
											+ this.game.party.team[this.game.party.leaderIndex].getHeight() - 5,
									this.game.party.team[this.game.party.leaderIndex].getWidth(), 5)) {
								// The spot is clear: show the leader again, set the standing
								// frame, move the leader under the horse in map coordinates, then
								// drop the horse.
								GameMainCanvas.isFlagD = false;
								this.game.party.team[this.game.party.leaderIndex]
										.setVisible(true);
								this.resetLeaderFrame();
								this.syncHeroPositionWithHorse();
								this.flashAnimation = null;
								this.currentMode = 0;
								break;
							}

							// Dismounting is refused while the leader's feet would land on the
							// collision layer.
							this.showNotice = true;
							this.noticeText = "此处不能下马";
							break;
						}
					}
					break;
				}
			}

			// boxId survives the step away from a chest, so the confirm key opens the last touched
			// chest even when the leader is no longer touching it.
			if (this.isTouchingBox || this.boxId != -1) {
				if (keyCode == 8) {
					for (int i = 0; i < this.chests.length; ++i) {
						if (this.chests[i].getIndex() == this.boxId) {
							// The chest is hidden the first time it is opened and the reward box
							// shown; a hidden chest gives no box.
							if (this.chests[i].visible) {
								this.isGetItem = true;
								this.chests[i].visible = false;
							} else {
								this.isGetItem = false;
							}
						}

						if (this.chests[i].getIndex() == this.boxId
								&& this.chests[i].getPlayState() == 0) {
							// abs(nextInt() % 7) is 0 to 6, and 2 and 3 fold into 0, so a drug
							// comes with odds 3/7, and equipment, a book, money and experience
							// each with 1/7.
							int rewardType = Math.abs(this.randomGenerator.nextInt() % 7);
							System.out.println("type" + rewardType);
							if (rewardType == 2 || rewardType == 3) {
								rewardType = 0;
							}

							// Item ids drawn for each kind: drugs 1..6, equipment 1..5, books
							// 1..3; only the one matching rewardType is used.
							int drugId = Math.abs(this.randomGenerator.nextInt() % 6) + 1;
							int equipId = Math.abs(this.randomGenerator.nextInt() % 5) + 1;
							int bookId = Math.abs(this.randomGenerator.nextInt() % 3) + 1;
							this.currentItem = null;
							switch (rewardType) {
							case 0:
								this.currentItem = this.game.inventory
										.findItem(rewardType, drugId);
								this.game.inventory.addToSlot(this.currentItem, this.drugCount, 0, 0, 0);
								break;
							case 1:
								this.currentItem = this.game.inventory
										.findItem(rewardType, equipId);
								this.game.inventory.addToSlot(this.currentItem, 0, 0, 0, 0);
								break;
							case 4:
								this.currentItem = this.game.inventory
										.findItem(rewardType, bookId);
								this.game.inventory.addToSlot(this.currentItem, 1, 0, 0, 0);
								break;
							case 5:
								// Money and experience give the fixed rewardAmount, between 200
								// and 1000, and set type for the text box.
								this.game.inventory.advanceRound(this.rewardAmount);
								this.type = 1;
								break;
							case 6:
								this.game.party.team[this.game.party.leaderIndex].stats
										.gainExp(this.rewardAmount);
								this.type = 0;
								break;
							}

							this.chests[i].activate();
							// Marks the chest opened in eventFlags, so hideOpenedBoxes hides it
							// when the map loads again.
							this.game.eventFlags[this.chests[i].getIndex() - 1] = 1;
						}
					}
				}
			}

			// Any other key forgets the remembered chest.
			if (keyCode != 8) {
				this.boxId = -1;
				System.out.println("boxID" + this.boxId);
				return;
			}
		} else if (this.currentScene == 1) {
			this.menuScreen.handleKey(keyCode);
		} else if (this.currentScene == 2 && this.cartoon != null) {
			this.cartoon.onKeyPressed(keyCode);
		}
	}

	/**
	 * Switches the leader to the plain frame table and shows the standing frame for direction; any
	 * other direction value leaves the sprite as it is.
	 */
	public final void resetLeaderFrame() {
		switch (direction) {
		case 0:
			this.game.party.team[this.game.party.leaderIndex]
					.setFrameSequence(NpcSprite.INDEX_TABLE);
			this.game.party.team[this.game.party.leaderIndex]
					.setFrame(this.game.party.team[this.game.party.leaderIndex].downFrame);
			return;
		case 1:
			this.game.party.team[this.game.party.leaderIndex]
					.setFrameSequence(NpcSprite.INDEX_TABLE);
			this.game.party.team[this.game.party.leaderIndex]
					.setFrame(this.game.party.team[this.game.party.leaderIndex].upFrame);
			break;
		case 2:
			this.game.party.team[this.game.party.leaderIndex]
					.setFrameSequence(NpcSprite.INDEX_TABLE);
			this.game.party.team[this.game.party.leaderIndex]
					.setFrame(this.game.party.team[this.game.party.leaderIndex].leftFrame);
			return;
		case 3:
			this.game.party.team[this.game.party.leaderIndex]
					.setFrameSequence(NpcSprite.INDEX_TABLE);
			this.game.party.team[this.game.party.leaderIndex]
					.setFrame(this.game.party.team[this.game.party.leaderIndex].rightFrame);
			return;
		}

	}

	/**
	 * Places the leader under the horse: horse screen position plus camera gives map coordinates,
	 * shifted by the offsets the dismount check also uses.
	 */
	private void syncHeroPositionWithHorse() {
		this.game.party.team[this.game.party.leaderIndex].setPosition(this.flashAnimation.getX() + cameraX - 10, this.flashAnimation.getY() + cameraY - this.flashAnimation.getHeight() / 2 - 5);
	}

	/**
	 * Starts a talk with the first NPC in play state 2, reading its talk file into four tables and
	 * choosing the talk section from its mission's status and type. Completing a mission here
	 * gives rewards and takes costs right away. talkIndex records the NPC so start and stop can
	 * finish the exchange.
	 */
	private void startTalk() {
		for (int i = 0; i < this.sprites.length; ++i) {
			// Only one talk starts per press; the leader, though in sprites, never qualifies.
			if (this.sprites[i].getPlayState() == 2 & this.sprites[i] != this.game.party.team[this.game.party.leaderIndex]) {
				this.sprites[i].setPlayState(1);

				NpcSprite npc = this.sprites[i];
				int talkId = this.sprites[i].talkId;
				// Each section has a length key and a lines key, and each line splits on "|" into
				// one row; a length of 0 leaves that table null.
				ResourceFile file = new ResourceFile("/res/data/talk"
						+ talkId + ".txt");
				StringTables tables = new StringTables();

				int count;
				if ((count = file.getInt("talkbeforelen")) != 0) {
					tables.talkBefore = new String[count][];
					String[] lines = file.getStringArray("talkbefore");

					for (int j = 0; j < count; ++j) {
						tables.talkBefore[j] = GameUtils.split(lines[j], "|");
					}
				} else {
					tables.talkBefore = null;
				}

				if ((count = file.getInt("talkwaitlen")) != 0) {
					tables.talkWait = new String[count][];
					String[] lines = file.getStringArray("talkwait");

					for (int j = 0; j < count; ++j) {
						tables.talkWait[j] = GameUtils.split(lines[j], "|");
					}
				} else {
					tables.talkWait = null;
				}

				if ((count = file.getInt("talkmissionoverlen")) != 0) {
					tables.talkMissionOver = new String[count][];
					String[] lines = file.getStringArray("talkmissionover");

					for (int j = 0; j < count; ++j) {
						tables.talkMissionOver[j] = GameUtils.split(lines[j], "|");
					}
				} else {
					tables.talkMissionOver = null;
				}

				if ((count = file.getInt("talkmissionendlen")) != 0) {
					tables.talkMissionEnd = new String[count][];
					String[] lines = file.getStringArray("talkmissionend");

					for (int j = 0; j < count; ++j) {
						tables.talkMissionEnd[j] = GameUtils.split(lines[j], "|");
					}
				} else {
					tables.talkMissionEnd = null;
				}

				file.close();
				npc.talkTables = tables;
				ScriptRunner runner = new ScriptRunner(this.game);
				runner.tables = this.sprites[i].talkTables;
				// A known mission starts the script at its stored status, so the dialog resumes
				// where the mission stands.
				if (this.game.missionManager.containsMission(this.sprites[i].missionId)) {
					runner.setStart(this.game.missionManager
							.findMission(this.sprites[i].missionId).status);
				} else {
					runner.setStart(0);
				}

				runner.setListener(this);
				this.dialog = new DialogView(this.game, runner);
				this.dialog.start();
				this.dialog.show();
				if (this.sprites[i].missionId != 0) {
					try {
						// A repeatable NPC or a mission already held reuses the manager's copy;
						// otherwise the mission is loaded fresh and added, and start removes it
						// again if the offer is declined.
						if (this.game.missionManager
								.containsMission(this.sprites[i].missionId)
								|| this.sprites[i].repeatFlag != 0) {
							this.sprites[i].mission = this.game.missionManager
									.findMission(this.sprites[i].missionId);
							System.out.println("这是从管理器里加载");
						} else {
							this.sprites[i].mission = MissionManager
									.loadMission(this.sprites[i].missionId);
							this.game.missionManager
									.addMission(this.sprites[i].mission);
							System.out.println("这是重新加载");
						}
					} catch (NullPointerException e) {
						this.sprites[i].mission = null;
					}
				}

				if (this.sprites[i].mission != null) {
					// Status 0 is the offer, 1 accepted, 2 goods handed over and 3 done. The
					// second argument of setTalk picks the talk section: 0 for an offer, 1 while
					// waiting, 2 on completion, 3 afterwards.
					switch (this.sprites[i].mission.status) {
					case 0:
						switch (this.sprites[i].mission.type) {
						case 0:
							this.dialog.runner.setTalk(
									this.sprites[i].talkTables, 0);
							break;
						case 1:
							// For a type-1 mission the end NPC hands over its goods already while
							// the mission is still being offered.
							if (this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 0);
								this.giveMissionGoods(this.sprites[i]);
							} else if (this.sprites[i].mission.startNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 0);
							}
							break;
						case 2:
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 0);
							}

							if (this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 0);
							}
							break;
						case 3:
							this.dialog.runner.setTalk(
									this.sprites[i].talkTables, 0);
							break;
						case 4:
							this.dialog.runner.setTalk(
									this.sprites[i].talkTables, 0);
						}

						this.game.missionManager
								.updateMission(this.sprites[i].mission);
						break;
					case 1:
						switch (this.sprites[i].mission.type) {
						case 0:
							// A type-0 mission completes as soon as the costs can be paid: status
							// 3, rewards given, costs taken, and the completion talk shown.
							if (this.canAfford(this.sprites[i])) {
								this.dialog.runner.setStart(2);
								this.dialog.show();
								this.sprites[i].mission.status = 3;
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 2);
								this.giveRewards(this.sprites[i]);
								this.takeCost(this.sprites[i]);
							} else {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 1);
							}
							break;
						case 1:
							// Type 1 completes at the start NPC; the end NPC only repeats the
							// waiting talk.
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id) {
								this.sprites[i].mission.status = 3;
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 2);
								this.giveRewards(this.sprites[i]);
								this.takeCost(this.sprites[i]);
							} else if (this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 1);
							}
							break;
						case 2:
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 1);
							} else if (this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								// Type 2 has two stages: the end NPC hands over the goods and sets
								// status 2, and the start NPC then completes it.
								this.sprites[i].mission.status = 2;
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 1);
								this.giveMissionGoods(this.sprites[i]);
							}
							break;
						}

						this.game.missionManager
								.updateMission(this.sprites[i].mission);
						break;
					case 2:
						switch (this.sprites[i].mission.type) {
						case 2:
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id) {
								this.sprites[i].mission.status = 3;
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 2);
								this.giveRewards(this.sprites[i]);
								this.takeCost(this.sprites[i]);
							} else if (this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 2);
							}
							break;
						}

						this.game.missionManager
								.updateMission(this.sprites[i].mission);
						break;
					case 3:
						switch (this.sprites[i].mission.type) {
						case 0:
							// A finished type-0 mission with a nonzero level goes back to status
							// 0, so it can be offered again.
							if (this.sprites[i].mission.level != 0) {
								this.sprites[i].mission.status = 0;
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 0);
							} else {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 3);
							}
							break;
						case 1:
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id
									|| this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 3);
							}
							break;
						case 2:
							if (this.sprites[i].mission.startNpcId == this.sprites[i].id
									|| this.sprites[i].mission.endNpcId == this.sprites[i].id) {
								this.dialog.runner.setTalk(
										this.sprites[i].talkTables, 3);
							}
							break;
						case 3:
							this.dialog.runner.setTalk(
									this.sprites[i].talkTables, 3);
							break;
						case 4:
							this.dialog.runner.setTalk(
									this.sprites[i].talkTables, 3);
						}

						this.game.missionManager
								.updateMission(this.sprites[i].mission);
					}
				} else {
					// Without a mission the runner simply plays the NPC's tables from the start
					// set above.
					runner.setTable(this.sprites[i].talkTables);
				}

				this.talkIndex = i;
				return;
			}
		}

	}

	/**
	 * Each reward row is [kind, id, amount]: kinds 0 to 4 add that many of item id from the
	 * matching inventory category, 5 adds money through advanceRound, and 6 gives experience to
	 * the leader only.
	 */
	private void giveRewards(NpcSprite npc) {
		for (int i = 0; i < npc.mission.rewards.length; ++i) {
			switch (npc.mission.rewards[i][0]) {
			case 0: {
				Item item = this.game.inventory.findItem(
						0, npc.mission.rewards[i][1]);
				this.game.inventory.addToSlot(item, npc.mission.rewards[i][2], 0, 0, 0);
				break;
			}
			case 1: {
				Item item = this.game.inventory.findItem(
						1, npc.mission.rewards[i][1]);
				this.game.inventory.addToSlot(item, npc.mission.rewards[i][2], 0, 0, 0);
				break;
			}
			case 2: {
				Item item = this.game.inventory.findItem(
						2, npc.mission.rewards[i][1]);
				this.game.inventory.addToSlot(item, npc.mission.rewards[i][2], 0, 0, 0);
				break;
			}
			case 3: {
				Item item = this.game.inventory.findItem(
						3, npc.mission.rewards[i][1]);
				this.game.inventory.addToSlot(item, npc.mission.rewards[i][2], 0, 0, 0);
				break;
			}
			case 4: {
				Item item = this.game.inventory.findItem(4, npc.mission.rewards[i][1]);
				this.game.inventory.addToSlot(item, npc.mission.rewards[i][2], 0, 0, 0);
				break;
			}
			case 5:
				this.game.inventory.advanceRound(npc.mission.rewards[i][2]);
				System.out.println("money=" + this.game.inventory.getMoney());
				break;
			case 6:
				this.game.party.team[this.game.party.leaderIndex].stats.gainExp(npc.mission.rewards[i][2]);
				break;
			}
		}
	}

	/**
	 * Hands the player every cost row's item as category 3, with id and count from columns 1 and
	 * 2, whatever category column 0 names.
	 */
	private void giveMissionGoods(NpcSprite npc) {
		for (int i = 0; i < npc.mission.costs.length; ++i) {
			Item item = this.game.inventory.findItem(
					3, npc.mission.costs[i][1]);
			this.game.inventory.addToSlot(item, npc.mission.costs[i][2], 0, 0, 0);
		}

	}

	/**
	 * Cost rows are [category, id, count]. Equipment (category 1) is taken by id with
	 * takeEquipment; other categories remove count units of the matching item.
	 */
	private void takeCost(NpcSprite npc) {
		for (int i = 0; i < npc.mission.costs.length; ++i) {
			if (npc.mission.costs[i][0] == 1) {
				this.game.inventory.takeEquipment(1,
						npc.mission.costs[i][1], 0, 0, 0, 0);
			} else {
				Item item = this.game.inventory
						.findItemInCategory(
								npc.mission.costs[i][0],
								npc.mission.costs[i][1]);
				this.game.inventory.removeFromSlot(item,
						npc.mission.costs[i][2], 0);
			}
		}

	}

	/**
	 * Mirrors takeCost: equipment only has to be present, and any other cost needs the item to
	 * exist with at least the required count. An empty cost list is always affordable.
	 */
	private boolean canAfford(NpcSprite npc) {
		for (int i = 0; i < npc.mission.costs.length; ++i) {
			if (npc.mission.costs[i][0] == 1) {
				if (this.game.inventory.getGoodsAt(1,
						npc.mission.costs[i][1], 0, 0, 0, 0) == null) {
					return false;
				}
			} else {
				Item item = this.game.inventory
						.findItemInCategory(
								npc.mission.costs[i][0],
								npc.mission.costs[i][1]);
				if (item == null) {
					return false;
				}

				if (item.count < npc.mission.costs[i][2]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Listener callback registered in startTalk; it settles a mission left at status 0 by the
	 * talk, then clears the talk state. The early returns keep the dialog and talk tables in place
	 * when the talk itself has no decision.
	 */
	public final void start() {
		if (this.sprites[this.talkIndex].mission != null
				&& this.sprites[this.talkIndex].mission.status == 0) {
			// A type-1 offer at its start NPC, or a type-2 offer at its end NPC, needs no decision
			// here.
			if ((this.sprites[this.talkIndex].mission.type == 1) & (this.sprites[this.talkIndex].mission.startNpcId == this.sprites[this.talkIndex].id)) {
				return;
			}

			if ((this.sprites[this.talkIndex].mission.type == 2) & (this.sprites[this.talkIndex].mission.endNpcId == this.sprites[this.talkIndex].id)) {
				return;
			}

			// Type 3 pays rewards only when the dialog result is 1, yet is marked done either way;
			// type 4 always pays and finishes.
			if (this.sprites[this.talkIndex].mission.type == 3) {
				if (this.dialog.getResult() == 1) {
					this.giveRewards(this.sprites[this.talkIndex]);
				}

				this.sprites[this.talkIndex].mission.status = 3;
				this.game.missionManager
						.updateMission(this.sprites[this.talkIndex].mission);
				return;
			}

			if (this.sprites[this.talkIndex].mission.type == 4) {
				this.giveRewards(this.sprites[this.talkIndex]);
				this.sprites[this.talkIndex].mission.status = 3;
				this.game.missionManager
						.updateMission(this.sprites[this.talkIndex].mission);
				return;
			}

			// Main missions are accepted without asking; side missions only on dialog result 0.
			// Acceptance stores the mission id as the leader's questId, which the gates check.
			if (this.sprites[this.talkIndex].mission.isMain) {
				this.sprites[this.talkIndex].mission.status = 1;
				this.sprites[this.sprites.length - 1].questId = this.sprites[this.talkIndex].mission.id;
				this.game.missionManager
						.updateMission(this.sprites[this.talkIndex].mission);
			} else if (this.dialog.getResult() == 0) {
				this.sprites[this.talkIndex].mission.status = 1;
				System.out.println("published");
				this.sprites[this.sprites.length - 1].questId = this.sprites[this.talkIndex].mission.id;
				this.game.missionManager
						.updateMission(this.sprites[this.talkIndex].mission);
			} else {
				// A declined side mission is removed from the manager again, undoing the
				// addMission in startTalk.
				this.game.missionManager
						.removeMission(this.sprites[this.talkIndex].missionId);
			}
		}

		if (this.talkIndex >= 0 && this.talkIndex <= this.sprites.length - 1) {
			this.sprites[this.talkIndex].setPlayState(0);
		}

		// Ends the talk: the NPC returns to state 0 and the dialog and its tables are released.
		if (this.dialog != null) {
			this.dialog.dispose();
			this.dialog = null;
		}

		this.sprites[this.talkIndex].mission = null;
		this.sprites[this.talkIndex].talkTables = null;
		System.gc();
	}

	/**
	 * 1, 2, 5 and 6 match the MIDP Canvas UP, LEFT, RIGHT and DOWN game actions. Releasing one
	 * stops walking: on foot the standing frame returns, and the horse switches to its standing
	 * mode direction + 4.
	 */
	public final void onKeyReleased(int gameAction) {
		if (gameAction == 5 || gameAction == 2 || gameAction == 1 || gameAction == 6) {
			switch (this.currentMode) {
			case 0:
				if (this.isWalking) {
					this.resetLeaderFrame();
				}

				this.isWalking = false;
				return;
			case 1:
				this.isWalking = false;
				System.out.println(" isWalk=false" + direction);
				this.flashAnimation.setMode(direction + 4);
				break;
			}
		}

	}

	/**
	 * Routes soft-key commands by scene. In free play the menu and shop commands open a MenuScreen
	 * unless a dialog is showing; otherwise the open menu or story scene handles the command.
	 */
	public final void commandAction(Command command) {
		this.hideNotices();
		switch (this.currentScene) {
		case 0:
			if (command == menuCommand && !this.showDialog) {
				this.setScreenState(1);
				// setScreenState has just cleared menuScreen, so a new MenuScreen in state 0 is
				// made on every open.
				if (this.menuScreen == null) {
					this.menuScreen = new MenuScreen(this, 0);
				}

				// While riding, the leader's map position is moved under the horse first.
				if (this.currentMode == 1
						&& this.flashAnimation != null) {
					this.syncHeroPositionWithHorse();
				}
			}

			if (command == shopCommand && !this.showDialog) {
				// 商城: MenuScreen's state 16 lists the offers of /res/UI/Money.txt
				this.setScreenState(1);
				this.menuScreen = new MenuScreen(this, 16);
				return;
			}
			break;
		case 1:
			if (this.menuScreen != null) {
				this.menuScreen.commandAction(command);
				return;
			}
			break;
		case 2:
			if (this.cartoon != null) {
				this.cartoon.commandAction(command);
			}
			break;
		}

	}

	/**
	 * Mounts the horse: hides the leader, places the horse in screen coordinates derived from the
	 * leader's map position, shows its standing frame and sets isFlagD so load step 1 can remount
	 * after a map reload.
	 */
	private void showHorse(String spritePath, Image image) {
		this.flashAnimation = new FlashAnimation(spritePath, image);
		this.game.party.team[this.game.party.leaderIndex].setVisible(false);
		this.flashAnimation.moveTo(this.game.party.team[this.game.party.leaderIndex]
				.getX()
				+ this.flashAnimation.getWidth()
				/ 2
				- cameraX,
				this.game.party.team[this.game.party.leaderIndex].getY()
						+ this.flashAnimation.getHeight() / 2 + 5
						- cameraY);
		// direction + 4 is the standing mode for the current facing; update switches to direction
		// itself while moving.
		this.flashAnimation.setMode(direction + 4);
		this.flashAnimation.setFrame(0);
		this.currentMode = 1;
		GameMainCanvas.isFlagD = true;
	}

	/**
	 * Any open menu is dropped whenever the scene changes, so a menu must be created after this
	 * call, never before.
	 */
	public final void setScreenState(int scene) {
		if (this.menuScreen != null) {
			this.menuScreen = null;
		}

		this.currentScene = scene;
	}

	/**
	 * Sets showDialog, which stops walking input and makes update run the dialog; key presses then
	 * go to the dialog.
	 */
	public final void setPaused(boolean paused) {
		this.showDialog = paused;
	}

	/**
	 * Listener callback after an NPC's dialog: a nonzero menuType opens a service screen when the
	 * dialog result is 0. menuType 1 opens MenuScreen state 11, 3 state 10 and 4 state 9; type 2
	 * opens 12 on result 0 and 13 otherwise.
	 */
	public final void stop() {
		if (this.sprites[this.talkIndex].menuType != 0) {
			switch (this.sprites[this.talkIndex].menuType) {
			case 1:
				if (this.dialog != null && this.dialog.getResult() == 0) {
					System.out.println("choose" + this.dialog.getResult());
					// setScreenState(1) clears menuScreen first, so the null check below always
					// creates the new screen.
					this.setScreenState(1);
					if (this.menuScreen == null) {
						this.menuScreen = new MenuScreen(this, 11);
						return;
					}
				}
				break;
			case 2:
				if (this.dialog.getResult() == 0) {
					System.out.println("锻造UI");
					this.setScreenState(1);
					if (this.menuScreen == null) {
						this.menuScreen = new MenuScreen(this, 12);
						return;
					}
					break;
				}

				System.out.println("合成UI");
				this.setScreenState(1);
				if (this.menuScreen == null) {
					this.menuScreen = new MenuScreen(this, 13);
					return;
				}
				break;
			case 3:
				if (this.dialog != null && this.dialog.getResult() == 0) {
					System.out.println("choose" + this.dialog.getResult());
					this.setScreenState(1);
					if (this.menuScreen == null) {
						this.menuScreen = new MenuScreen(this, 10);
					}
				}
				break;
			case 4:
				if (this.dialog != null && this.dialog.getResult() == 0) {
					System.out.println("choose" + this.dialog.getResult());
					this.setScreenState(1);
					if (this.menuScreen == null) {
						this.menuScreen = new MenuScreen(this, 9);
						return;
					}
				}
				break;
			}
		}

	}

}
