/*
 * Runs the game on a J2ME canvas. A background thread calls update on the current screen about
 * every frameInterval milliseconds and repaints the 240x320 area. Key presses and soft-key
 * commands go to that same screen unless the game is paused or input is disabled. changeState puts
 * the loading screen in front and gives it the next screen to build. initNpcs must run before
 * startGame or loadGame, because both use the party it creates. Values kept across games live in
 * record "game2", slot labels in "game", and each full save in a numbered record whose read order
 * mirrors its write order.
 */
package com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.BaseScreen;
import unnamed.CoverScreen;
import unnamed.FightScene;
import unnamed.GameState;
import unnamed.GameUtils;
import unnamed.ItemCalculator;
import unnamed.ItemPanel;
import unnamed.LoadingScreen;
import unnamed.MapScreen;
import unnamed.MenuScreen;
import unnamed.MissionManager;
import unnamed.NpcSprite;
import unnamed.PlayerStats;
import unnamed.RecordStoreHelper;
import unnamed.SoftKeyManager;
import unnamed.SoundPlayer;
import unnamed.StoryScene;
import unnamed.SplashScreen;

/**
 * 游戏画布类
 * 游戏的主类
 */
public final class GameMainCanvas
    extends GameCanvas
    implements Runnable, CommandListener {
    /**
     * Target length of one loop pass in milliseconds; run sleeps for whatever is left, so 60 gives
     * at most about 16 frames a second.
     */
    public static int frameInterval = 60;
    /**
     * These three levels are stored in record "game2". On load, a stored value that is zero or
     * negative is raised back to 1.
     */
    public static int speedLevel = 1;
    public static int attackLevel = 1;
    public static int defenseLevel = 1;
    /**
     * Both are reset to false by startGame and restored per save slot by loadGame.
     */
    public static boolean horseUnlocked = false;
    public static boolean avoidSwitchUnlocked = false;
    /**
     * Persisted in "game2" as two booleans, in this order.
     */
    public static boolean isFlagC = false;
    public static boolean isFlagD = false;
    /**
     * Sized 38 and recreated empty by each new game; a slot load replaces it with an array of
     * whatever length was saved.
     */
    public int[] eventFlags = new int[38];
    /**
     * Both 16-entry arrays are written to and read back from "game2". When itemLevels[9] is above
     * zero on load, PlayerStats.levelCap becomes 70.
     */
    public static int[] itemCounts =
        new int[16];
    public static int[] itemLevels =
        new int[16];
    /**
     * One label per save slot, with "no" for an empty one; saveGame sets a slot's label to
     * GameUtils.currentTimeString().
     */
    public String[] saveSlotNames = new String[3];
    /**
     * All three entries are forced to 1 by the constructor, initNpcs and loadGameData, whatever
     * was stored.
     */
    public int[] stateFlags = new int[3];
    /**
     * One row for each of party members 0..2. startGame reads the columns as extra points, extra
     * levels and extra victories; team[3] has no row and gets none.
     */
    public static int[][] npcStats = new int[3][3];
    /**
     * Passed as the second argument when card 9 is added to the inventory, on a new game and on
     * each slot load.
     */
    public static int money = 0;
    /**
     * Holds decimal strings. Each entry is parsed and passed to five goods in startGame and
     * loadGame, and a non-numeric entry makes Integer.parseInt throw there.
     */
    public static Vector equipmentList = new Vector();
    /**
     * Passed to inventory.advanceRound when a new game starts.
     */
    public static int gold = 0;
    public static boolean isPlaying;
    public static int experience;
    public static int turnCount;
    private Thread gameThread = null;
    /**
     * isRendering gates update and repaint inside the loop, and isLoopRunning keeps the thread
     * alive; startRendering sets both together.
     */
    private boolean isRendering;
    private boolean isLoopRunning;
    /**
     * Required for any track to play; fight music is not even created when this is off.
     */
    public boolean musicOn;
    /**
     * While the loading screen is current, prevScreen keeps the screen it replaced and nextScreen
     * the one built for the new state. States 2 and unknown ids leave nextScreen null.
     */
    public static BaseScreen prevScreen = null;
    public static BaseScreen nextScreen = null;
    public static BaseScreen currentScreen = null;
    /**
     * Created once in the constructor and reused for every state change.
     */
    private BaseScreen loadingScreen;
    /**
     * Key-state snapshot taken once per frame by run so screens can poll it; it is zero while
     * paused or while input is disabled.
     */
    public int keyStates;
    /**
     * currentState selects both the screen and the music. lastState keeps the value from before
     * the latest changeState and starts at -1.
     */
    public int currentState;
    public int lastState = -1;
    public SoftKeyManager softKeys;
    public GameState inventory = null;
    public ItemCalculator party = null;
    /**
     * Filled only once, by loadUiImages, and shared through static access.
     */
    public static Image[] uiImages = null;
    public static Image frameImage = null;
    public MissionManager missionManager = null;
    public static String[] npcNames = new String[] {
        "",
        "药店商人",
        "防具商人",
        "武器商人",
        "小强",
        "赵婶",
        "小唐",
        "铁牛",
        "士兵",
        "狗",
        "高渔夫",
        "鸡",
        "小磊子",
        "陈大姐",
        "周望京",
        "陈小刀",
        "婉娘",
        "小安",
        "娟娟",
        "老杨",
        "柳正",
        "黄菜农",
        "农夫李三水",
        "书生小毛",
        "播种农夫",
        "石大姐",
        "守院老人",
        "曹爹",
        "钱掌柜",
        "董士长",
        "何打铁",
        "勇弟",
        "渔夫黑马",
        "吴大款",
        "何其虚",
        "矩子",
        "庞涓",
        "欧阳",
        "英杰",
        "墨离",
        "孙梦",
        "墨离",
        "士兵",
        "唐大头",
        "羊根宝",
        "汪大炮",
        "墨家弟子",
        "儒家隐者",
        "公孙明",
        "公孙鞅",
        "白云庄大夫",
        "山贼",
        "宝箱",
        "鬼谷子",
        "参将",
        "周一夫",
        "朱晶",
        "戴老师",
        "护卫",
        "君鹏"
    };
    /**
     * Only one track exists at a time; every new selection stops and drops the old one first.
     */
    private static SoundPlayer bgMusic;
    /**
     * Set by pauseGame and hideNotify. Only key -6 or the left soft-key command clears it, and
     * both restart the music.
     */
    private boolean isPaused;

    public GameMainCanvas() {
        super(false);
        setFullScreenMode(true);
        GameUtils.inputEnabled = true;
        GameUtils.screenEnabled = true;
        this.softKeys = new SoftKeyManager();
        this.softKeys.init(this);
        this.currentState = 1;
        // The splash must exist before startRendering, because the new thread calls
        // currentScreen.update and draw straight away.
        currentScreen = new SplashScreen(this);
        currentScreen.load();
        this.loadingScreen = new LoadingScreen(this);
        // Started before the record-store reads below, so the splash keeps drawing while they run
        // on this thread.
        startRendering();
        loadGameData();
        // Whatever loadGameData read, all three flags end up as 1.
        if (this.stateFlags[0] != 1) {
            this.stateFlags[0] = 1;
        }
        if (this.stateFlags[1] != 1) {
            this.stateFlags[1] = 1;
        }
        if (this.stateFlags[2] != 1) {
            this.stateFlags[2] = 1;
        }
        // Slot labels are read last; with no "game" record, all three labels become "no".
        loadSaveSlots();
    }

    /**
     * Builds the four party members with their walk-frame tables and collision boxes, then the
     * party, the UI images and the mission manager. startGame and loadGame both depend on what it
     * creates.
     */
    public final void initNpcs() {
        this.stateFlags[1] = 1;
        this.stateFlags[2] = 1;
        this.stateFlags[0] = 1;
        NpcSprite npcHero =
            new NpcSprite(GameUtils.loadImage("/res/npc/11.png"), 21, 44);
        NpcSprite npcPartner =
            new NpcSprite(GameUtils.loadImage("/res/npc/14.png"), 19, 47);
        NpcSprite npcLeader =
            new NpcSprite(GameUtils.loadImage("/res/npc/12.png"), 16, 43);
        npcHero.moveMode = 2;
        npcLeader.moveMode = 2;
        npcPartner.moveMode = 2;
        // Each frame index repeats four times, so one walk cycle of four images takes 16 ticks.
        // Hero and partner share these same array objects, so editing one member's table changes
        // the other's.
        int[] upFrames = { 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9 };
        int[] downFrames = { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4 };
        int[] leftFrames =
        { 11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14 };
        int[] rightFrames =
        { 16, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19 };
        npcPartner.up = npcHero.up =
            upFrames;
        npcPartner.down = npcHero.down =
            downFrames;
        npcPartner.left = npcHero.left =
            leftFrames;
        npcPartner.right = npcHero.right =
            rightFrames;
        // Extra frame index for each direction, one below the first walking frame of that table:
        // 0, 5, 10 and 15.
        npcPartner.downFrame = 0;
        npcHero.downFrame = 0;
        npcPartner.upFrame = 5;
        npcHero.upFrame = 5;
        npcPartner.leftFrame = 10;
        npcHero.leftFrame = 10;
        npcPartner.rightFrame = 15;
        npcHero.rightFrame = 15;
        // The leader has its own ten-step tables over twelve frames, three per direction,
        // alternating each direction's base frame with its two neighbours.
        npcLeader.up =
            new int[] { 3, 3, 4, 4, 4, 3, 3, 5, 5, 5 };
        npcLeader.down =
            new int[] { 0, 0, 1, 1, 1, 0, 0, 2, 2, 2 };
        npcLeader.left =
            new int[] { 6, 6, 7, 7, 7, 6, 6, 8, 8, 8 };
        npcLeader.right =
            new int[] { 9, 9, 10, 10, 10, 9, 9, 11, 11, 11 };
        // The collision box is a 5-pixel strip along the bottom, inset 2 pixels at each side; a
        // sprite 21 wide and 44 high would get x=2, y=39, width 17.
        npcHero.defineCollisionRectangle(
            2,
            npcHero.getHeight() -
            5,
            npcHero.getWidth() -
            4,
            5);
        npcLeader.defineCollisionRectangle(
            2,
            npcLeader.getHeight() -
            5,
            npcLeader.getWidth() -
            4,
            5);
        // The partner's strip sits 2 pixels higher, running from height-7 to height-3.
        npcPartner.defineCollisionRectangle(
            2,
            npcPartner.getHeight() -
            7,
            npcPartner.getWidth() -
            4,
            5);
        // Ids 100 to 103 are the values that PlayerStats.initPreset and joinFight receive.
        npcHero.id = 100;
        npcHero.stats = new PlayerStats();
        npcLeader.stats = new PlayerStats();
        npcPartner.stats = new PlayerStats();
        npcLeader.id = 101;
        npcPartner.id = 102;
        // the fourth member (103) is built here, not in startGame, so that a game continued from
        // the cover has the member whose flag and stats the save holds
        NpcSprite npcExtra =
            new NpcSprite(GameUtils.loadImage("/res/npc/11.png"), 21, 44);
        npcExtra.stats = new PlayerStats();
        npcExtra.id = 103;
        // The array order fixes the team indexes: team[0] is the partner (102), team[1] the hero
        // (100), team[2] the leader (101) and team[3] the extra member (103). The index-based
        // changes in startGame rely on this order.
        this.party = new ItemCalculator(new NpcSprite[]
            {
            npcPartner, npcHero, npcLeader, npcExtra});
        loadUiImages();
        this.missionManager = new MissionManager(this);
    }

    /**
     * Resets everything to the opening state: a fresh inventory with starting goods and 2000
     * money, map 9 at camera 0,0, values carried over from "game2", and four members rebuilt from
     * presets. It then opens the item panel (state 8). party must already exist.
     */
    public final void startGame(int difficulty) {
        this.eventFlags = new int[38];
        createInventory();
        // Opening stock is four goods from findItem and three cards, with 5, 5 and 2 as the cards'
        // second argument.
        this.inventory.addToSlot(this.inventory.findItem(1, 12), 0, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findItem(1, 23), 0, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findItem(1, 34), 0, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findItem(1, 45), 0, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findCard(1), 5, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findCard(4), 5, 0, 0, 0);
        this.inventory.addToSlot(this.inventory.findCard(9), 2, 0, 0, 0);
        this.inventory.setMoney(2000);
        StoryScene.scriptIndex = 0;
        MapScreen.mapId = 9;
        MapScreen.cameraY = 0;
        MapScreen.cameraX = 0;
        // Card 9 is added again, this time with the carried-over money as its second argument.
        this.inventory.addToSlot(this.inventory.findCard(9), money, 0, 0, 0);
        System.out.println(inventory.getMoney() + "packpackmoneymoney");
        this.inventory.advanceRound(gold);
        if (equipmentList != null) {
            for (int i = 0; i < equipmentList.size(); i++) {
                System.out.println(Integer.parseInt(
                    (String) equipmentList.elementAt(i)) +
                                   "Integer.parseInt((String) preNumEquipment.elementAt(i))" +
                                   i);
                // Goods 9, 20, 31, 42 and 53, eleven apart, each receive 5, the parsed entry, 10
                // and 75; for example, entries "2" and "4" make ten addToSlot calls.
                this.inventory.addToSlot(this.inventory.getGoods()[9], 5,
                                         Integer.parseInt(
                    (String) equipmentList.elementAt(i)), 10, 75);
                this.inventory.addToSlot(this.inventory.getGoods()[20], 5,
                                         Integer.parseInt(
                    (String) equipmentList.elementAt(i)), 10, 75);
                this.inventory.addToSlot(this.inventory.getGoods()[31], 5,
                                         Integer.parseInt(
                    (String) equipmentList.elementAt(i)), 10, 75);
                this.inventory.addToSlot(this.inventory.getGoods()[42], 5,
                                         Integer.parseInt(
                    (String) equipmentList.elementAt(i)), 10, 75);
                this.inventory.addToSlot(this.inventory.getGoods()[53], 5,
                                         Integer.parseInt(
                    (String) equipmentList.elementAt(i)), 10, 75);
            }
        }
        // Each member is reset from its id's preset, placed at (70,80) and given 4 points and 1
        // victory before any carried-over bonus is applied.
        for (int i = 0; i < this.party.team.length; i++) {
            PlayerStats.initPreset(this.party.team[i].id,
                                   this.party.team[i].stats);
            this.party.team[i].setPosition(70, 80);
            this.party.team[i].stats.addPoints(4);
            this.party.team[i].stats.addVictories(1);
            System.out.println(money + "medicineMessage" + "packCountMoney" +
                               gold);
            // npcStats has three rows, so only team[0..2] get bonuses. For example, row {3,2,0} on
            // team[1] adds 3 more points and raises the level by 2.
            if (npcStats != null && i <= npcStats.length - 1) {
                if (npcStats[i][0] != 0) {
                    this.party.team[i].stats.addPoints(
                        npcStats[i][0]);
                }
                System.out.println(npcStats[i][0] + "setProperPoint");
                if (npcStats[i][1] != 0) {
                    System.out.println(npcStats[i][1] + "setGrade");

                }
                // Runs even when the stored level bonus is 0, which leaves the level unchanged.
                this.party.team[i].stats.setLevel(this.party.
                    team[i].stats.getLevel() + npcStats[i][1]);
                if (npcStats[i][2] != 0) {
                    System.out.println(npcStats[i][2] + "setSkillPoint");

                }
                this.party.team[i].stats.addVictories(npcStats[i][2]);
            }
        }
        // Starting skills are set by fixed index and depend on the team order built in initNpcs;
        // team[1] gets none here.
        this.party.team[2].stats.skillLevels[1] = 1;
        this.party.team[2].stats.skillLevels[2] = 1;
        this.party.team[0].stats.skillLevels[0] = 1;
        this.party.team[0].stats.skillLevels[5] = 1;
        this.party.team[3].stats.skillLevels[1] = 1;
        this.party.team[3].stats.skillLevels[2] = 1;
        this.party.team[3].stats.skillLevels[0] = 1;
        this.party.team[3].stats.skillLevels[5] = 1;
        this.party.team[3].stats.skillLevels[11] = 1;
        this.party.team[3].stats.skillLevels[12] = 1;
        // team[3], the member with id 103, gets large combat values and is then made to join the
        // fight.
        this.party.team[3].stats.setAttack(1000);
        this.party.team[3].stats.hitBonus = 50;
        this.party.team[3].stats.lifeStealPercent = 15;
        this.party.team[3].stats.reflectPercent = 20;
        this.party.team[3].stats.stunChance = 10;
        avoidSwitchUnlocked = false;
        horseUnlocked = false;
        this.party.joinFight(103);
        // State 8 opens ItemPanel with argument 0.
        changeState(8);
    }

    public final void createInventory() {
        this.inventory = new GameState();
    }

    /**
     * Loads the four arrow images and the frame image once; later calls do nothing because
     * uiImages is already set.
     */
    public static void loadUiImages() {
        if (uiImages == null) {
            uiImages = new Image[4];
            uiImages[0] = GameUtils.loadImage("/res/UI/up.png");
            uiImages[1] = GameUtils.loadImage("/res/UI/down.png");
            uiImages[2] = GameUtils.loadImage("/res/UI/right.png");
            uiImages[3] = GameUtils.loadImage("/res/UI/left.png");
            frameImage = GameUtils.loadImage("/res/ac/kuang5.png");
        }
    }

    /**
     * 切换游戏状态
     */
    public final void changeState(int newState) {
        // Input is switched off and the loading screen becomes current before the target screen is
        // built, so no key reaches a screen that is still being built. lastState records the state
        // being left, for music selection.
        try {
        	GameUtils.inputEnabled=false;
            prevScreen = currentScreen;
            currentScreen = this.loadingScreen;
            this.lastState = this.currentState;
            this.currentState = newState;
            BaseScreen screen;
            // Ids 1, 7, 4, 6 and 8 build the splash, cover, map, fight and item-panel screens; 2
            // and any other id give a null next screen.
            switch (newState) {
                case 1:
                    screen = new SplashScreen(this);
                    break;

                case 2:
                    screen = null;
                    break;

                case 7:
                    screen = new CoverScreen(this);
                    break;

                case 4:
                	screen = new MapScreen(this);
                    break;
                case 6:
            		screen = new FightScene(this);

                    break;
                case 8:
                    screen = new ItemPanel(this, 0);
                    break;

                default:
                    screen = null;
                    break;
            }
            nextScreen = screen;
            this.loadingScreen.load();
        } catch (Exception exception) {
            // If a screen constructor throws, nextScreen keeps its earlier value, the loading
            // screen stays current and input stays disabled.
            exception.printStackTrace();
        }
    }

    /**
     * Overrides GameCanvas.flushGraphics with a repaint of the fixed 240x320 area. serviceRepaints
     * blocks until paint has run, so each loop pass finishes its frame before the sleep is timed.
     */
    public final void flushGraphics() {
        repaint(0, 0, 240, 320);
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Screen drawing is skipped while paused or while screenEnabled is off; in the second case
        // nothing is drawn at all in this pass.
        if (!isPaused && GameUtils.screenEnabled) {
            currentScreen.draw(g);
        }
        if (isPaused) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            // Subtraction binds before the shift, so x is (240 - text width) / 2; a string 100
            // pixels wide starts at x=70.
            g.drawString("游戏暂停中",
                          240 -
                          g.getFont().stringWidth(
                "游戏暂停中") >> 1,
                          160, 0);
            // The label sits at the bottom-left, 5 pixels in from the edges, and names the action
            // of key -6.
            g.drawString("继续", 5, 320 - g.getFont().getHeight() - 5,
                          0);
        }
    }

    protected final void keyPressed(int keyCode) {

        // While paused, every key is swallowed; only -6 resumes play and restarts the music.
        if (isPaused) {
            if (keyCode == -6) {
                isPaused = false;
                playStateMusic();
            }
            return;
        }
        if (GameUtils.inputEnabled) {
            // '#' (avoid monsters) and '*' (horse) have no game action: MapScreen reads their key codes
            if (keyCode == -6 || keyCode == -7 || keyCode == 35 || keyCode == 42) {
            	 if (!isPaused) {
                     currentScreen.onKeyPressed(keyCode);
                 }
                 this.softKeys.handleKey(keyCode);
            }else{
                // Other keys reach the screen as game actions, while -6, -7, '#' and '*' arrive as
                // raw codes, so screens receive both kinds through onKeyPressed. softKeys always
                // gets the raw code.
                int gameAction = getGameAction(keyCode);
                if (!isPaused) {
                    currentScreen.onKeyPressed(gameAction);
                }
                this.softKeys.handleKey(keyCode);
            }
           

        }
    }

    protected final void keyReleased(int keyCode) {

        // With input disabled, screens still get a release event, with 0 in place of a game
        // action.
        if (GameUtils.inputEnabled) {
            int gameAction = getGameAction(keyCode);
            currentScreen.onKeyReleased(gameAction);
        } else {
            currentScreen.onKeyReleased(0);
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        System.out.println("commandAction" + cmd);
        // While paused, only the left soft-key command resumes; every other command is dropped.
        if (isPaused) {
            if (cmd == this.softKeys.getLeftCommand()) {
                System.out.println("softButtons" + cmd);
                isPaused = false;
                playStateMusic();
            }
            return;
        }
        if (GameUtils.inputEnabled) {
            currentScreen.commandAction(cmd);
        }
    }

    /**
     * Fixed-step loop: update and paint, then sleep for what is left of frameInterval. A 25 ms
     * frame sleeps 35 ms, and one of 60 ms or more does not sleep.
     */
    public final void run() {
        while (this.isLoopRunning) {
            long startTime = System.currentTimeMillis();
            if (this.isRendering) {
                // The snapshot is taken before update so the screen reads this frame's keys; it is
                // zeroed while paused or while input is off.
                this.keyStates = (isPaused || !GameUtils.inputEnabled) ? 0 : getKeyStates();
                if (!isPaused && GameUtils.screenEnabled) {
                    currentScreen.update();
                }
                flushGraphics();
            }
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                if (elapsed < frameInterval) {
                    synchronized (this) {
                        try {
                            Thread.sleep(frameInterval - elapsed);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startRendering() {
        // Guard so that a second call does not start another loop thread.
        if (!this.isRendering) {
            this.isRendering = true;
            this.isLoopRunning = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Writes the cross-game record "game2" in exactly the order loadGameData reads it: item
     * counts, item levels, state flags, the bonus matrix, two flags, three levels, experience,
     * money and gold, then the equipment count and its strings.
     */
    public final void saveGameData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        MenuScreen.writeIntArray(dos, itemCounts);
        MenuScreen.writeIntArray(dos, itemLevels);
        MenuScreen.writeIntArray(dos, this.stateFlags);
        MenuScreen.writeIntMatrix(dos, npcStats);
        try {
            dos.writeBoolean(isFlagC);
            dos.writeBoolean(isFlagD);
            dos.writeInt(speedLevel);
            dos.writeInt(attackLevel);
            dos.writeInt(defenseLevel);
            dos.writeInt(experience);
            dos.writeInt(money);
            dos.writeInt(gold);
            String[] levEquipment = new String[equipmentList.size()];
            dos.writeInt(equipmentList.size());
            // Each entry is cast to String, so the vector may hold only strings.
            for (int i = 0; i < levEquipment.length; i++) {
                levEquipment[i] =
                    (String) equipmentList.elementAt(i);
                dos.writeUTF(
                    levEquipment[i]);
                System.out.println(levEquipment[i] + "levEquipment[i]" + i);
            }
            RecordStoreHelper.saveRecord(baos.toByteArray(), "game2");
            dos.close();
            baos.close();
            RecordStoreHelper.closeStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads "game2" in the order saveGameData wrote it. With no record, counts, flags and bonuses
     * go back to defaults and the equipment list is emptied.
     */
    private void loadGameData() {
        byte[] data = RecordStoreHelper.loadRecord("game2");
        if (data == null) {
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = 0;
            }
            for (int i = 0; i < this.stateFlags.length; i++) {
                this.stateFlags[i] = 1;
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    npcStats[i][j] = 0;
                }
            }
            equipmentList = new Vector();
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        itemCounts = MenuScreen.readIntArray(dis);
        itemLevels = MenuScreen.readIntArray(dis);
        // A positive level at index 9 raises the PlayerStats level cap to 70.
        if (itemLevels[9] > 0) {
            PlayerStats.levelCap = 70;
        }
        // The stored flags still have to be read to move the stream past them, even though every
        // one is then set to 1.
        this.stateFlags = MenuScreen.readIntArray(dis);
        for (int i = 0; i < this.stateFlags.length; i++) {
            this.stateFlags[i] = 1;
        }
        npcStats = MenuScreen.readIntMatrix(dis);
        try {
            isFlagC = dis.readBoolean();
            isFlagD = dis.readBoolean();
            speedLevel = dis.readInt();
            attackLevel = dis.readInt();
            defenseLevel = dis.readInt();
            // Levels below 1 are raised to 1; a stored 0 or -2 becomes 1.
            if (speedLevel <= 0) {
                speedLevel = 1;
            }
            if (attackLevel <= 0) {
                attackLevel = 1;
            }
            if (defenseLevel <= 0) {
                defenseLevel = 1;
            }
            experience = dis.readInt();
            money = dis.readInt();
            gold = dis.readInt();
            // The stored count sizes the array, and the old list is cleared first, so loading
            // twice does not duplicate entries.
            String[] levEquipments = new String[dis.readInt()];
            equipmentList.removeAllElements();
            for (int i = 0; i < levEquipments.length; i++) {
                levEquipments[i] = dis.readUTF();
                equipmentList.addElement(levEquipments[i]);
                System.out.println(levEquipments[i]);
            }
            dis.close();
            bais.close();
            RecordStoreHelper.closeStore();
        } catch (IOException ex) {
            // On a read failure, the fields read so far keep their new values and the rest keep
            // their old ones.
            ex.printStackTrace();
        }
    }

    /**
     * Reads the three slot labels from record "game"; with no record, all three become "no".
     */
    private void loadSaveSlots() {
        try {
            byte[] bytes = RecordStoreHelper.loadRecord("game");
            if (bytes == null) {
                for (int idx = 0; idx < this.saveSlotNames.length; idx++) {
                    this.saveSlotNames[idx] = "no";
                }
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            for (int idx = 0; idx < this.saveSlotNames.length; idx++) {
                this.saveSlotNames[idx] = dis.readUTF();
                if (this.saveSlotNames[idx] == null) {
                    this.saveSlotNames[idx] = "no";
                }
            }
            try {
                dis.close();
                bais.close();
                RecordStoreHelper.closeStore();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes all three labels back to "game", turning any null label into "no" first so that
     * writeUTF gets a string.
     */
    private void saveSlotData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (int idx = 0; idx < 3; idx++) {
            try {
                if (this.saveSlotNames[idx] == null) {
                    this.saveSlotNames[idx] = "no";
                }
                dos.writeUTF(this.saveSlotNames[idx]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        RecordStoreHelper.saveRecord(baos.toByteArray(), "game");
        try {
            dos.close();
            baos.close();
            RecordStoreHelper.closeStore();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores a slot in exactly the order saveGame writes it. party, inventory and missionManager
     * must already exist, and the team must be the same length as when it was saved, because one
     * stats block is read per member.
     */
    public final void loadGame(int slot) {
        try {
            byte[] data = RecordStoreHelper.loadRecord(slot);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // The stored value came from currentIndex(), so the position, facing and applyState
            // below go to the member that was current at save time.
            this.party.leaderIndex = dis.readInt();
            this.party.team[this.party.currentIndex()].setPosition(dis.
                readInt(), dis.readInt());
            MapScreen.cameraX = dis.readInt();
            MapScreen.cameraY = dis.readInt();
            this.party.team[this.party.currentIndex()].facing = dis.readInt();
            MapScreen.direction =
                this.party.team[this.party.currentIndex()].facing;
            this.party.team[this.party.currentIndex()].applyState();
            for (int idx = 0; idx < this.party.team.length; idx++) {
                PlayerStats.readFrom(dis, this.party.team[idx].stats);
            }
            this.party.memberFlags = MenuScreen.readIntArray(dis);
            this.eventFlags = MenuScreen.readIntArray(dis);
            this.missionManager.setRecords(MenuScreen.readIntMatrix(dis));
            GameState.load(dis, this.inventory);
            // As in startGame, the money card and equipment goods from "game2" are added on top of
            // the restored inventory each time a slot is loaded.
            this.inventory.addToSlot(this.inventory.findCard(9), money, 0, 0,
                                     0);
            if (equipmentList != null) {
                for (int i = 0; i < equipmentList.size(); i++) {
                    this.inventory.addToSlot(this.inventory.getGoods()[9], 5,
                                             Integer.parseInt(
                        (String) equipmentList.
                        elementAt(i)), 10, 75);
                    this.inventory.addToSlot(this.inventory.getGoods()[20], 5,
                                             Integer.parseInt(
                        (String) equipmentList.
                        elementAt(i)), 10, 75);
                    this.inventory.addToSlot(this.inventory.getGoods()[31], 5,
                                             Integer.parseInt(
                        (String) equipmentList.
                        elementAt(i)), 10, 75);
                    this.inventory.addToSlot(this.inventory.getGoods()[42], 5,
                                             Integer.parseInt(
                        (String) equipmentList.
                        elementAt(i)), 10, 75);
                    this.inventory.addToSlot(this.inventory.getGoods()[53], 5,
                                             Integer.parseInt(
                        (String) equipmentList.
                        elementAt(i)), 10, 75);
                }
            }
            // The trailing fields are read in their own try, so a failure here still leaves
            // everything above restored and lets the streams close.
            try {
                StoryScene.scriptIndex = dis.readInt();

                horseUnlocked = dis.readBoolean();
                avoidSwitchUnlocked = dis.readBoolean();
                MapScreen.mapId = dis.readInt();
                int mainMissionId = dis.readInt();
                System.out.println("get readInt MainMissionID" + mainMissionId);
                // A positive id accepts the main mission again and sets it as the leader's quest;
                // zero or a negative id sets both to 0.
                if (mainMissionId > 0) {
                    this.missionManager.acceptMission(mainMissionId);
                    this.missionManager.setMainMissionId(mainMissionId);
                    this.party.team[this.party.leaderIndex].questId =
                        mainMissionId;
                } else {
                    this.missionManager.setMainMissionId(0);
                    this.party.team[this.party.leaderIndex].questId =
                        0;
                }
                System.out.println("get MainMissionID" + mainMissionId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dis.close();
            bais.close();
            RecordStoreHelper.closeStore();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the current member's index, position, camera and direction, every member's stats,
     * party and event flags, mission records and the inventory, then the story, unlock and mission
     * fields. slot serves as both the record id and the index into the three labels.
     */
    public final boolean saveGame(int slot) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.party.currentIndex());
            dos.writeInt(this.party.team[this.party.currentIndex()].
                         getX());
            dos.writeInt(this.party.team[this.party.currentIndex()].
                         getY());
            dos.writeInt(MapScreen.cameraX);
            dos.writeInt(MapScreen.cameraY);
            dos.writeInt(MapScreen.direction);
            for (int idx = 0; idx < this.party.team.length; idx++) {
                PlayerStats.writeTo(dos, this.party.team[idx].stats);
            }
            MenuScreen.writeIntArray(dos, this.party.memberFlags);
            MenuScreen.writeIntArray(dos, this.eventFlags);
            MenuScreen.writeIntMatrix(dos, this.missionManager.getRecords());
            GameState.save(dos, this.inventory);
            try {
                dos.writeInt(StoryScene.scriptIndex);
                dos.writeBoolean(horseUnlocked);
                dos.writeBoolean(avoidSwitchUnlocked);
                dos.writeInt(MapScreen.mapId);
                dos.writeInt(this.missionManager.getMainMissionId());
                System.out.println("save MainMissionID" +
                                   this.missionManager.getMainMissionId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            RecordStoreHelper.saveRecord(baos.toByteArray(), slot);
            dos.close();
            baos.close();
            RecordStoreHelper.closeStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached even if writing threw, so the label changes to the current time and true is
        // returned in every case.
        this.saveSlotNames[slot] = GameUtils.currentTimeString();
        saveSlotData();
        return true;
    }

    /**
     * Music stops at once; the pause overlay appears from the next paint.
     */
    public final void pauseGame() {
        stopMusic();
        isPaused = true;
    }

    /**
     * Stops any playing track, then picks one from currentState: menu music for states 7, 8 and 2,
     * map music for 4, fight music for 6 only when musicOn is set, and nothing otherwise.
     */
    public final void playStateMusic() {
        if (bgMusic != null) {
            bgMusic.stop();
        }
        bgMusic = null;
        System.out.println("currentState" + this.currentState);
        System.out.println("lastState" + this.lastState);
        if (this.currentState != this.lastState) {
            bgMusic = null;
        }
        switch (this.currentState) {
            case 7: {
                bgMusic = new SoundPlayer("/res/sound/menu.mid", "audio/midi",
                                          -1);
                break;
            }

            case 8: {
                bgMusic = new SoundPlayer("/res/sound/menu.mid", "audio/midi",
                                          -1);
                break;
            }

            case 2: {
                bgMusic = new SoundPlayer("/res/sound/menu.mid", "audio/midi",
                                          -1);
                break;
            }

            case 4: {
                bgMusic = new SoundPlayer("/res/sound/map.mid", "audio/midi",
                                          -1);
                break;
            }

            case 6: {
                if (this.musicOn) {
                    bgMusic = new SoundPlayer("/res/sound/fight.mid", "audio/midi",
                                              -1);
                }
                break;
            }

        }
        startMusic();
    }

    /**
     * Plays only if a track was created and musicOn is set.
     */
    private void startMusic() {
        System.out.println("music start " + this.musicOn);
        if (bgMusic != null && this.musicOn) {
            bgMusic.play();
        }
    }

    public final void restartMusic() {
        playStateMusic();
    }

    /**
     * Static, so it can be called without an instance; the player is dropped so that the next
     * playStateMusic builds a new one.
     */
    public static void stopMusic() {
        if (bgMusic != null) {
            bgMusic.stop();
        }
        bgMusic = null;
    }

    protected final void showNotify() {
        System.out.println("showNotify--------------");
        // Music resumes on show only when MyMidlet.isSendMesage is set; otherwise the game stays
        // paused until the resume key.
        if (MyMidlet.isSendMesage) {
            playStateMusic();
        }
    }

    protected final void hideNotify() {
        System.out.println("hideNotify--------------" + "isPause" +
                           isPaused);
        stopMusic();
        // Hiding always stops the music, but pauses the game only when MyMidlet.isSendMesage is
        // false.
        if (!MyMidlet.isSendMesage) {
            isPaused = true;
        }
    }
}
