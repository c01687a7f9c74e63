/*
 * Plays a scripted cutscene on top of the map screen. It loads a numbered script of steps and runs
 * each step's '&'-separated commands, then waits in a mode until that step's walk, pan, animation,
 * dialog or panel finishes before it runs the next step. Control runs from load through
 * advanceStep into runActions. That method changes NPCs, party, inventory, camera and missions at
 * once, or sets mode and the fields that mode reads. Callers drive update and draw each tick and
 * pass keys and soft-key commands in, and each path calls advanceStep when its mode completes.
 * After the last step the exit commands run and the world takes over; reset then hands the leader
 * sprite back and releases the NPCs and the script.
 */
package unnamed;

import com.GameMainCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StoryScene extends BaseScreen implements Playable
{
    /**
     * Map screen whose sprites, layer stack, block layer and static camera every command and walk
     * works on.
     */
    private MapScreen        world;
    private GameMainCanvas   canvas;
    /**
     * Parsed script; its props hold stepNum, the optional init and exit command arrays, and one
     * array per step named step1, step2 and so on.
     */
    private ScriptFile       script;
    private DialogView    dialog;
    /**
     * Selects the script file /res/flash/<scriptIndex>.txt read by load; the nextIndex command
     * changes it for the next scene.
     */
    public static int        scriptIndex;
    /**
     * What the current step waits for: 0 and 1 dialog, 3 walking, 4 spinning NPC, 5 red flash, 6
     * black hold, 7 action sequence, 8 image view, 9 camera pan, 10 attack flash, 11 closing bars,
     * 12 menu panel, 13 text box, 14 choice dialog.
     */
    private int              mode;
    private BaseScreen        subPanel;
    private ItemPanel     itemPanel;
    private String           blankText;
    private Image            tanImage;
    private int              blankX;
    private int              blankY;
    private boolean          showPlayer;
    /**
     * Number of the next step to run, counted from 1; advanceStep runs step stepNum and then
     * increments it.
     */
    private int              stepNum;
    private int              stepCount;
    /**
     * Ticks since the effect command started the NPC effect animation.
     */
    private int              effectTick;
    /**
     * One slot per NPC table row, filled by addNpc; a slot may hold the party leader's own sprite.
     */
    private NpcSprite[]      npcs;
    /**
     * Meaning depends on mode: a world pixel target for walks, a camera target for winMove, and a
     * per-tick pixel step for attack.
     */
    private int              targetX;
    private int              targetY;
    /**
     * Pixels moved per tick by walks and camera pans.
     */
    private int              moveSpeed;
    private int              npcIndex;
    /**
     * NPC slots walked together by groupWalk; null or a single entry means a one-NPC walk.
     */
    private int[]            routeIndices;
    private int[]            effectIndices;
    /**
     * Position in routeIndices of the walker that moves next.
     */
    private int              routePos;
    private Sprite           arrowSprite;
    /**
     * Tick counter of the current mode or action sequence; the value 1000 marks a fully shown text
     * box in mode 13.
     */
    private int              frame;
    private int              blankLimit;
    /**
     * Slot of the NPC a walk heads for, or -1 when the walk has a fixed tile target.
     */
    private int              followIndex;
    private String[][]       npcTable;
    /**
     * Set by a walk method when the block layer stopped its step, so stepMovement can try the
     * other axis in the same call.
     */
    private boolean          blockedFlag;
    /**
     * When true, stepMovement tries the horizontal axis before the vertical one.
     */
    private boolean          walkFlipped;
    private boolean          effectActive;
    private boolean          actionFlag;
    /**
     * Blocked steps in a row; any successful step resets it to 0.
     */
    private int              blockCount;
    /**
     * Axis switches caused by blocking during this walk; above 5 the walk is abandoned.
     */
    private int              retryCount;
    private int              actionType;
    private Image            lineImage;
    private Image            upperHeadImage;
    private Image            lowerHeadImage;
    private Image            tanImage2;
    /**
     * Up to three flash animations layered by the action sequences and the attack commands.
     */
    private FlashAnimation      flash;
    private FlashAnimation      flash2;
    private FlashAnimation      flash3;
    /**
     * Chooses the NPC effect: 1 turns the NPCs from down to up, 3 makes them blink; the column
     * animation runs for any type.
     */
    private int              effectType;
    /**
     * Public static, so one value is shared by all scenes; start reads it and clears it, and load
     * clears it.
     */
    public static boolean        choiceFlag;
    /**
     * Menu type for mode 12, -1 while no setUi command has run.
     */
    private int          uiType;
    private MenuScreen    uiPanel;
    private TextBox          textBox;
    /**
     * Step that start jumps to after a chooseTalk dialog when choiceFlag stays false.
     */
    private int              firstChoiceStep;
    
    /**
     * Loads the script at once, so scriptIndex must be set before construction; uiType starts at
     * -1 so no menu panel is built until setUi supplies a type.
     */
    public StoryScene(final GameMainCanvas canvas, final MapScreen world) {
        this.effectIndices = null;
        this.uiType = -1;
        this.canvas = canvas;
        this.world = world;
        this.load();
    }
    
    /**
     * Reads stepNum as the step count, hides the world sprites, runs the optional init commands
     * and then runs step 1 when there is at least one step. It always returns true; with a step
     * count of 0 no step runs from here.
     */
    public final boolean load() {
        // Scripts are numbered files: scriptIndex 12 loads /res/flash/12.txt.
        this.script = new ScriptFile("/res/flash/" + StoryScene.scriptIndex + ".txt");
        this.stepCount = this.script.props.getInt("stepNum");
        final Image arrowImage = GameUtils.loadImage("/res/clewinfo/hua1.png");
        (this.arrowSprite = new Sprite(arrowImage, arrowImage.getWidth() >> 2, arrowImage.getHeight())).setFrameSequence(new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 });
        // World sprites stay hidden for the whole scene; advanceStep shows them again after the
        // last step.
        for (int i = 0; i < this.world.sprites.length; ++i) {
            this.world.sprites[i].setVisible(false);
        }
        this.npcTable = this.script.getNpcTable();
        // Slots stay null until an addNpc command fills them; without an NPC table npcs stays
        // null.
        if (this.npcTable != null) {
            this.npcs = new NpcSprite[this.npcTable.length];
        }
        if (this.script.props.getStringArray("init") != null) {
            this.runActions(this.script.props.getStringArray("init"));
        }
        // Set after init, so step numbering starts at 1 whatever init changed; choiceFlag and
        // effectActive are cleared for the same reason.
        this.stepNum = 1;
        StoryScene.choiceFlag = false;
        this.effectActive = false;
        if (this.stepCount > 0) {
            this.advanceStep();
        }
        return true;
    }
    
    /**
     * Runs one step's commands in order. Each entry is split on '&' into a name and its arguments,
     * and tile arguments become pixels through << 4, a factor of 16. Commands that change game
     * state take effect at once; commands that set mode make the scene wait, and when several set
     * mode the last one wins because every entry still runs in this call.
     */
    private void runActions(final String[] actions) {
        // A step without commands is skipped: stepNum is bumped so advanceStep runs the following
        // step, then restored because the caller increments it again. With stepNum 3 and no step3,
        // step4 runs and stepNum ends at 5.
        if (actions == null) {
            ++this.stepNum;
            this.advanceStep();
            --this.stepNum;
            return;
        }
        for (int i = 0; i < actions.length; ++i) {
            final String[] split;
            // addNpc&slot builds or reuses the sprite for one NPC table row and puts it into the
            // map's layer stack.
            if ((split = GameUtils.split(actions[i], "&"))[0].equals("addNpc")) {
                final int slot = Integer.parseInt(split[1]);
                // A one-column row names only an id: id 100 reuses the party leader's sprite, and
                // other ids are placed on the leader's row 16 pixels to the right per id above
                // 100, so id 102 starts 32 pixels right of the leader.
                if (this.npcTable[slot].length == 1) {
                    final int id = Integer.parseInt(this.npcTable[slot][0]);
                    System.out.println("ab" + id);
                    if (id == 100) {
                        this.npcs[slot] = this.canvas.party.team[this.canvas.party.leaderIndex];
                    }
                    else {
                        this.createNpc(slot, this.npcId(slot), this.npcTileX(slot), this.npcTileY(slot), this.npcDirection(slot), this.npcColumns(slot), this.npcRows(slot), this.npcImage(slot));
                        this.npcs[slot].setPosition(this.canvas.party.team[this.canvas.party.leaderIndex].getX() + 16 * (id - 100), this.canvas.party.team[this.canvas.party.leaderIndex].getY());
                    }
                    this.npcs[slot].setVisible(true);
                    this.canvas.party.team[this.canvas.party.leaderIndex].setVisible(true);
                    this.world.canvasLayers.insert(this.npcs[slot], 2);
                }
                else if (this.npcTable[slot].length == 9) {
                    this.createNpc(slot, this.npcId(slot), this.npcTileX(slot), this.npcTileY(slot), this.npcDirection(slot), this.npcColumns(slot), this.npcRows(slot), this.npcImage(slot));
                    this.npcs[slot].setPosition(this.canvas.party.team[this.canvas.party.leaderIndex].getX() + (Integer.parseInt(this.npcTable[slot][8]) - 100 << 4), this.canvas.party.team[this.canvas.party.leaderIndex].getY());
                    this.npcs[slot].setVisible(true);
                    int layerIndex;
                    // Ids 100, 39 and 41 go to layer index 1; other NPCs go to index 2, or to size
                    // - 1 when the layer stack holds two entries or fewer.
                    if (this.npcs[slot].id == 100 || this.npcs[slot].id == 39 || this.npcs[slot].id == 41) {
                        layerIndex = 1;
                    }
                    else {
                        if (this.world.canvasLayers.getSize() <= 2) {
                            layerIndex = this.world.canvasLayers.getSize() - 1;
                        }
                        else {
                            layerIndex = 2;
                        }
                    }
                    this.world.canvasLayers.insert(this.npcs[slot], layerIndex);
                }
                else {
                    this.createNpc(slot, this.npcId(slot), this.npcTileX(slot), this.npcTileY(slot), this.npcDirection(slot), this.npcColumns(slot), this.npcRows(slot), this.npcImage(slot));
                }
                int layerIndex;
                if (this.npcs[slot].id == 100 || this.npcs[slot].id == 39 || this.npcs[slot].id == 41) {
                    layerIndex = 1;
                }
                else {
                    if (this.world.canvasLayers.getSize() <= 2) {
                        layerIndex = this.world.canvasLayers.getSize() - 1;
                    }
                    else {
                        layerIndex = 2;
                    }
                }
                this.world.canvasLayers.insert(this.npcs[slot], layerIndex);
            }
            else if (split[0].equals("removeNpc")) {
                this.npcs[Integer.parseInt(split[1])].setVisible(false);
                this.world.canvasLayers.remove(this.npcs[Integer.parseInt(split[1])]);
            }
            else if (split[0].equals("delTeam")) {
                this.canvas.party.deleteMember(Integer.parseInt(split[1]));
            }
            else if (split[0].equals("addTeam") || split[0].equals("inTeam")) {
                this.canvas.party.addMember(Integer.parseInt(split[1]));
                if (Integer.parseInt(split[1]) == this.canvas.party.leaderIndex) {
                    this.canvas.party.team[this.canvas.party.leaderIndex].setVisible(true);
                    this.world.canvasLayers.insert(this.canvas.party.team[this.canvas.party.leaderIndex], 2);
                }
            }
            else if (split[0].equals("removeTeam")) {
                this.canvas.party.removeMember(Integer.parseInt(split[1]));
            }
            else if (split[0].equals("winX")) {
                MapScreen.cameraX = Integer.parseInt(split[1]) << 4;
            }
            else if (split[0].equals("winY")) {
                MapScreen.cameraY = Integer.parseInt(split[1]) << 4;
            }
            else if (split[0].equals("groupWalk")) {
                this.targetX = Integer.parseInt(split[1]) << 4;
                this.targetY = Integer.parseInt(split[2]) << 4;
                this.moveSpeed = Integer.parseInt(split[3]);
                this.routeIndices = new int[Integer.parseInt(split[4])];
                for (int l = 0; l < this.routeIndices.length; ++l) {
                    this.routeIndices[l] = Integer.parseInt(split[l + 5]);
                }
                this.followIndex = -1;
                this.mode = 3;
            }
            else if (split[0].equals("walk")) {
                if (split.length == 5) {
                    this.targetX = Integer.parseInt(split[1]) << 4;
                    this.targetY = Integer.parseInt(split[2]) << 4;
                    this.moveSpeed = Integer.parseInt(split[3]);
                    this.npcIndex = Integer.parseInt(split[4]);
                    this.followIndex = -1;
                }
                else {
                    this.followIndex = Integer.parseInt(split[1]);
                    this.targetX = this.npcs[this.followIndex].getX();
                    this.targetY = this.npcs[this.followIndex].getY();
                    this.moveSpeed = Integer.parseInt(split[2]);
                    this.npcIndex = Integer.parseInt(split[3]);
                }
                this.mode = 3;
            }
            else if (split[0].equals("talk")) {
                this.startDialog(this.script.getDialog(split[1]));
                this.mode = 0;
            }
            else if (split[0].equals("actionTalk")) {
                this.startDialog(this.script.getDialog(split[1]));
                this.mode = 1;
            }
            else if (split[0].equals("getExperience")) {
                this.canvas.party.team[this.canvas.party.leaderIndex].stats.gainExp(Integer.parseInt(split[1]));
            }
            else if (split[0].equals("getMedicine")) {
                this.canvas.inventory.addToSlot(this.canvas.inventory.findCard(Integer.parseInt(split[1])), 1, 0, 0, 0);
            }
            else if (split[0].equals("ComboGoods")) {
                this.canvas.inventory.addToSlot(this.canvas.inventory.findComboGoods(Integer.parseInt(split[1])), 1, 0, 0, 0);
            }
            else if (split[0].equals("removeMedicine")) {
                this.canvas.inventory.removeFromSlot(this.canvas.inventory.findCard(Integer.parseInt(split[1])), 1, 0);
            }
            else if (split[0].equals("getTrick")) {
                this.canvas.inventory.addToSlot(this.canvas.inventory.findSkill(Integer.parseInt(split[1])), 1, 0, 0, 0);
            }
            else if (split[0].equals("removeTrick")) {
                this.canvas.inventory.removeFromSlot(this.canvas.inventory.findSkill(Integer.parseInt(split[1])), 1, 0);
            }
            else if (split[0].equals("getMissionGoods")) {
                this.canvas.inventory.addToSlot(this.canvas.inventory.findMissionGoods(Integer.parseInt(split[1])), 1, 0, 0, 0);
            }
            else if (split[0].equals("removeMissionGoods")) {
                this.canvas.inventory.removeFromSlot(this.canvas.inventory.findMissionGoods(Integer.parseInt(split[1])), 1, 0);
            }
            else if (split[0].equals("getMission")) {
                this.canvas.missionManager.acceptMission(Integer.parseInt(split[1]));
            }
            else if (split[0].equals("completeMission")) {
                this.canvas.missionManager.completeMission(Integer.parseInt(split[1]));
            }
            else if (split[0].equals("getEquipment")) {
                // getEquipment&id&type passes different slot arguments for type 0, for types above
                // 6 and for types 1 to 6.
                final int equipType;
                if ((equipType = Integer.parseInt(split[2])) == 0) {
                    this.canvas.inventory.addToSlot(this.canvas.inventory.findItem(1, Integer.parseInt(split[1])), 0, 0, 0, 0);
                }
                else if (equipType > 6) {
                    this.canvas.inventory.addToSlot(this.canvas.inventory.findItem(1, Integer.parseInt(split[1])), 5, equipType, 10, 75);
                }
                else {
                    this.canvas.inventory.addToSlot(this.canvas.inventory.findItem(1, Integer.parseInt(split[1])), 0, equipType, 1, 0);
                }
            }
            else {
                if (split[0].equals("removeEquipment")) {
                    continue;
                }
                if (split[0].equals("openBox")) {
                    // openBox activates only the first chest whose index matches and marks
                    // eventFlags at index - 1, so box indices count from 1; with no match nothing
                    // changes.
                    final int boxIndex = Integer.parseInt(split[1]);
                    for (int j = 0; j < this.world.chests.length; ++j) {
                        if (this.world.chests[j].getIndex() == boxIndex) {
                            this.world.chests[j].activate();
                            this.canvas.eventFlags[boxIndex - 1] = 1;
                            break;
                        }
                    }
                }
                else if (split[0].equals("getMoney")) {
                    // Money is added and removed through the same advanceRound call, with the
                    // amount negated for removeMoney.
                    this.canvas.inventory.advanceRound(Integer.parseInt(split[1]));
                }
                else if (split[0].equals("getSkillPoint")) {
                    this.canvas.party.team[this.canvas.party.leaderIndex].stats.addVictories(Integer.parseInt(split[1]));
                }
                else if (split[0].equals("removeMoney")) {
                    this.canvas.inventory.advanceRound(-Integer.parseInt(split[1]));
                }
                else if (split[0].equals("fight")) {
                    // fight and map leave the scene through changeState; later commands of the
                    // same step still run in this loop.
                    FightScene.setScriptFile("/res/fightImg/" + split[1] + ".txt");
                    this.canvas.changeState(6);
                }
                else if (split[0].equals("map")) {
                    MapScreen.mapId = Integer.parseInt(split[1]);
                    this.canvas.changeState(4);
                }
                else if (split[0].equals("dir")) {
                    this.npcs[Integer.parseInt(split[1])].setDirection(Integer.parseInt(split[2]));
                }
                else if (split[0].equals("surface")) {
                    // surface spins an NPC through its sheet rows in mode 4.
                    this.npcIndex = Integer.parseInt(split[1]);
                    this.frame = 0;
                    this.mode = 4;
                }
                else if (split[0].equals("imgString")) {
                    // The tile position is turned into screen pixels with the camera as it is now;
                    // mode 8 then waits for key code 8.
                    this.blankText = split[1];
                    this.blankX = (Integer.parseInt(split[2]) << 4) - MapScreen.cameraX;
                    this.blankY = (Integer.parseInt(split[3]) << 4) - MapScreen.cameraY;
                    this.mode = 8;
                    this.frame = 0;
                }
                else if (split[0].equals("winMove")) {
                    // winMove pans the camera to a tile target at moveSpeed pixels per tick in
                    // mode 9.
                    this.mode = 9;
                    this.targetX = Integer.parseInt(split[1]) << 4;
                    this.targetY = Integer.parseInt(split[2]) << 4;
                    this.moveSpeed = Integer.parseInt(split[3]);
                }
                else if (split[0].equals("effect")) {
                    // effect&n followed by n slots animates those NPCs on every update until
                    // iseffect&0 clears effectActive; it sets no mode, so the step's other
                    // commands decide what is awaited.
                    this.effectIndices = new int[Integer.parseInt(split[1])];
                    for (int j = 0; j < this.effectIndices.length; ++j) {
                        this.effectIndices[j] = Integer.parseInt(split[j + 2]);
                    }
                    this.effectTick = 0;
                    this.effectActive = true;
                }
                else if (split[0].equals("action")) {
                    // action starts one of the fixed sequences handled in update and paintAction,
                    // chosen by actionType; frame counts its ticks from 0.
                    this.actionType = Integer.parseInt(split[1]);
                    this.actionFlag = true;
                    this.mode = 7;
                    this.frame = 0;
                }
                else if (split[0].equals("drawBlank")) {
                    // drawBlank without text blanks the screen: on the last step it holds black
                    // for blankLimit ticks in mode 6, otherwise it runs the closing and opening
                    // bars of mode 11. With text it shows the text box of mode 13.
                    this.frame = 0;
                    if (split.length == 2) {
                        this.blankText = "";
                        if (this.stepNum == this.stepCount) {
                            this.blankLimit = 5;
                            this.mode = 6;
                        }
                        else {
                            this.mode = 11;
                        }
                    }
                    else {
                        this.blankText = split[1];
                        this.effectTick = 0;
                        this.mode = 13;
                    }
                }
                else if (split[0].equals("changeFrame")) {
                    this.npcs[Integer.parseInt(split[1])].setFrame(Integer.parseInt(split[2]));
                }
                else if (split[0].equals("attack")) {
                    // attack replaces an NPC with a flash at its screen position. Non-zero targets
                    // become a per-tick step spread over frameCount - 1 ticks: a difference of 80
                    // pixels over a 9-frame animation gives 80 / 8 = 10 pixels per tick. A zero x
                    // field leaves both values as given, used directly as the step.
                    this.npcIndex = Integer.parseInt(split[1]);
                    (this.flash = new FlashAnimation("/res/flash/" + split[2] + ".b", "/res/flash/" + split[2] + ".png")).moveTo(this.npcs[this.npcIndex].getX() - MapScreen.cameraX, this.npcs[this.npcIndex].getY() - MapScreen.cameraY);
                    this.npcs[this.npcIndex].setVisible(false);
                    this.targetX = Integer.parseInt(split[3]);
                    this.targetY = Integer.parseInt(split[4]);
                    if (this.targetX != 0) {
                        this.targetX = (this.targetX << 4) - MapScreen.cameraX;
                        this.targetY = (this.targetY << 4) - MapScreen.cameraY;
                        this.targetX = (this.targetX - this.npcs[this.npcIndex].getX()) / (this.flash.getFrameCount() - 1);
                        this.targetY = (this.targetY - this.npcs[this.npcIndex].getY()) / (this.flash.getFrameCount() - 1);
                    }
                    this.mode = 10;
                }
                else if (split[0].equals("attack1")) {
                    // attack1 plays the same kind of flash without movement, lowered by the
                    // flash's own y offset.
                    this.npcIndex = Integer.parseInt(split[1]);
                    (this.flash = new FlashAnimation("/res/flash/" + split[2] + ".b", "/res/flash/" + split[2] + ".png")).moveTo(this.npcs[this.npcIndex].getX() - MapScreen.cameraX, this.npcs[this.npcIndex].getY() + this.flash.getOffsetY() - MapScreen.cameraY);
                    this.npcs[this.npcIndex].setVisible(false);
                    this.targetX = 0;
                    this.targetY = 0;
                    this.mode = 10;
                }
                else if (split[0].equals("npcMove")) {
                    this.npcIndex = Integer.parseInt(split[1]);
                    // npcMove shifts by pixels; npcPosition below places at tile coordinates
                    // instead.
                    this.npcs[this.npcIndex].move(Integer.parseInt(split[2]), Integer.parseInt(split[3]));
                }
                else if (split[0].equals("npcPosition")) {
                    this.npcs[Integer.parseInt(split[1])].setPosition(Integer.parseInt(split[2]) << 4, Integer.parseInt(split[3]) << 4);
                }
                else if (split[0].equals("nextIndex")) {
                    // nextIndex chooses the script that the next load reads; the world's intro
                    // scene, when present, is updated at once.
                    StoryScene.scriptIndex = Integer.parseInt(split[1]);
                    if (this.world.introScene != null) {
                        this.world.introScene.update();
                    }
                }
                else if (split[0].equals("effectType")) {
                    this.effectType = Integer.parseInt(split[1]);
                }
                else if (split[0].equals("inFight")) {
                    this.canvas.party.joinFight(Integer.parseInt(split[1]));
                }
                else if (split[0].equals("outFight")) {
                    this.canvas.party.leaveFight(Integer.parseInt(split[1]));
                }
                else if (split[0].equals("showPlayer")) {
                    // showPlayer decides whether the leader's map sprite is shown again when the
                    // scene ends.
                    this.showPlayer = split[1].equals("true");
                }
                else if (split[0].equals("moveBlank")) {
                    this.mode = 11;
                    this.frame = 0;
                }
                else if (split[0].equals("flashScreen")) {
                    this.mode = 5;
                    this.frame = 0;
                }
                else if (split[0].equals("iseffect")) {
                    if (Integer.parseInt(split[1]) == 0) {
                        this.effectActive = false;
                    }
                }
                else if (split[0].equals("setUi")) {
                    // setUi shows a MenuScreen of this type, built on first need by draw, key or
                    // command handling.
                    this.uiType = Integer.parseInt(split[1]);
                    this.mode = 12;
                }
                else if (split[0].equals("drawBlankBox")) {
                    // drawBlankBox shows text in mode 13 like drawBlank with text, but leaves
                    // effectTick untouched.
                    this.blankText = split[1];
                    this.mode = 13;
                    this.frame = 0;
                }
                else if (split[0].equals("chooseTalk")) {
                    // chooseTalk opens a dialog whose outcome start reads: if choiceFlag is still
                    // false when start runs, play jumps to step firstChoiceStep.
                    this.mode = 14;
                    this.startDialog(this.script.getDialog(split[1]));
                    this.firstChoiceStep = Integer.parseInt(split[2]);
                }
                else if (split[0].equals("nextStep")) {
                    // nextStep&n makes step n + 1 run next, because advanceStep increments stepNum
                    // after this loop returns: nextStep&5 continues at step 6.
                    this.stepNum = Integer.parseInt(split[1]);
                }
                else if (split[0].equals("openHorse")) {
                    // openHorse sets two global unlock flags and saves the game at once.
                    GameMainCanvas.avoidSwitchUnlocked = true;
                    GameMainCanvas.horseUnlocked = true;
                    this.canvas.saveGameData();
                }
                else {
                    // Unknown command names are printed to the console and skipped; later commands
                    // still run.
                    System.out.println("////////---" + split[0] + "---////////////////////");
                    System.out.println("the action is error! please check it!");
                    System.out.println("/////////////////////////////////////");
                }
            }
        }
    }
    
    /**
     * Wraps the lines as the talkBefore table of a ScriptRunner starting at entry 0, with this
     * scene as its listener, shows them in a new DialogView and places the speaker arrow.
     * advanceStep disposes each dialog before the next step runs.
     */
    private void startDialog(final String[][] lines) {
        final StringTables tables = new StringTables();
        tables.talkBefore = lines;
        final ScriptRunner runner = new ScriptRunner(this.canvas);
        runner.tables = tables;
        runner.setStart(0);
        runner.setListener(this);
        this.dialog = new DialogView(this.canvas, runner);
        this.dialog.start();
        this.updateArrow();
    }
    
    // Scrolls the camera and keeps it inside the map for a 240x320 screen.
    private void scrollCamera(final int dx, final int dy) {
        MapScreen.cameraY += dy;
        // Clamping needs the map to be at least screen size on that axis: on a 480-pixel-wide map
        // cameraX 250 becomes 480 - 240 = 240 and -4 becomes 0, while on a smaller map the camera
        // keeps the unclamped value.
        if ((MapScreen.cameraX += dx) < 0 && this.world.mapLayer.getWidth() > 240) {
            MapScreen.cameraX = 0;
        }
        if (MapScreen.cameraY < 0 && this.world.mapLayer.getHeight() > 320) {
            MapScreen.cameraY = 0;
        }
        if (MapScreen.cameraX + 240 > this.world.mapLayer.getWidth() && this.world.mapLayer.getWidth() >= 240) {
            MapScreen.cameraX = this.world.mapLayer.getWidth() - 240;
        }
        if (MapScreen.cameraY + 320 > this.world.mapLayer.getHeight() && this.world.mapLayer.getHeight() >= 320) {
            MapScreen.cameraY = this.world.mapLayer.getHeight() - 320;
        }
    }
    
    /**
     * Frame index is direction * columns + column, so each sheet row is one facing. The column
     * moves on only when walkTick is a multiple of 4 at entry, and each call raises walkTick by
     * one or two: from 0 it goes 2, 3, 4, 6, 7, 8, so the column changes on every third call.
     */
    private static void animateWalk(final NpcSprite npcSprite) {
        if (npcSprite.walkTick % 4 == 0) {
            npcSprite.setFrame(npcSprite.direction * npcSprite.columns + (npcSprite.getFrame() + 1) % npcSprite.columns);
            ++npcSprite.walkTick;
        }
        if (npcSprite.walkTick % 4 != 0) {
            npcSprite.setFrame(npcSprite.direction * npcSprite.columns + npcSprite.getFrame() % npcSprite.columns);
            ++npcSprite.walkTick;
        }
    }
    
    /**
     * Shows the first column of the current facing's row, the standing pose.
     */
    private static void resetWalkFrame(final NpcSprite npcSprite) {
        npcSprite.setFrame(npcSprite.direction * npcSprite.columns);
    }
    
    /**
     * A call in a new direction only turns and restarts walkTick, so movement starts on the next
     * call. Facing codes used by these four methods: 0 down, 1 up, 2 left, 3 right.
     */
    private void walkUp(final NpcSprite npcSprite) {
        if (npcSprite.direction != 1) {
            npcSprite.setDirection(1);
            npcSprite.walkTick = 0;
            return;
        }
        animateWalk(npcSprite);
        // Movement stops near the map top, once y is no more than one sprite height.
        if (npcSprite.getY() > npcSprite.getHeight()) {
            npcSprite.move(0, -this.moveSpeed);
            // Hitting the block layer undoes the step, sets blockedFlag and counts the block;
            // stepMovement uses both to choose another axis.
            if (npcSprite.collidesWith(this.world.blockLayer, false)) {
                npcSprite.move(0, this.moveSpeed);
                this.blockedFlag = true;
                ++this.blockCount;
                return;
            }
            // The camera follows only while the walker is in the upper half of the 320-pixel
            // screen and the camera can still scroll up. In a group walk each walker scrolls speed
            // / n, so the n walkers moved in one update scroll about one speed in total: speed 4
            // with two walkers scrolls 2 each.
            if (npcSprite.getY() - MapScreen.cameraY < 160 && MapScreen.cameraY > 0) {
                if (this.routeIndices == null || this.routeIndices.length <= 1) {
                    this.scrollCamera(0, -this.moveSpeed);
                }
                else {
                    this.scrollCamera(0, -this.moveSpeed / this.routeIndices.length);
                }
            }
            this.blockCount = 0;
        }
    }
    
    /**
     * Same pattern as walkUp for facing 3, limited by the map's right edge, with the camera
     * following once the walker is past screen x 120, the middle of the 240-pixel width.
     */
    private void walkRight(final NpcSprite npcSprite) {
        if (npcSprite.direction != 3) {
            npcSprite.setDirection(3);
            npcSprite.walkTick = 0;
            return;
        }
        animateWalk(npcSprite);
        if (npcSprite.getX() < this.world.mapLayer.getWidth() - npcSprite.getWidth()) {
            npcSprite.move(this.moveSpeed, 0);
            if (npcSprite.collidesWith(this.world.blockLayer, false)) {
                npcSprite.move(-this.moveSpeed, 0);
                this.blockedFlag = true;
                ++this.blockCount;
                return;
            }
            if (npcSprite.getX() - MapScreen.cameraX > 120 && MapScreen.cameraX < this.world.mapLayer.getWidth() - 240) {
                if (this.routeIndices == null || this.routeIndices.length <= 1) {
                    this.scrollCamera(this.moveSpeed, 0);
                }
                else {
                    this.scrollCamera(this.moveSpeed / this.routeIndices.length, 0);
                }
            }
            this.blockCount = 0;
        }
    }
    
    /**
     * Same pattern for facing 0, limited by map height minus sprite height, with the camera
     * following below screen y 160.
     */
    private void walkDown(final NpcSprite npcSprite) {
        if (npcSprite.direction != 0) {
            npcSprite.direction = 0;
            npcSprite.walkTick = 0;
            return;
        }
        animateWalk(npcSprite);
        if (npcSprite.getY() < this.world.mapLayer.getHeight() - npcSprite.getHeight()) {
            npcSprite.move(0, this.moveSpeed);
            if (npcSprite.collidesWith(this.world.blockLayer, false)) {
                npcSprite.move(0, -this.moveSpeed);
                this.blockedFlag = true;
                ++this.blockCount;
                return;
            }
            if (npcSprite.getY() - MapScreen.cameraY > 160 && MapScreen.cameraY < this.world.mapLayer.getHeight() - 320) {
                if (this.routeIndices == null || this.routeIndices.length <= 1) {
                    this.scrollCamera(0, this.moveSpeed);
                }
                else {
                    this.scrollCamera(0, this.moveSpeed / this.routeIndices.length);
                }
            }
            this.blockCount = 0;
        }
    }
    
    /**
     * Same pattern for facing 2, stopping once x is no more than one sprite width, with the camera
     * following left of screen x 120.
     */
    private void walkLeft(final NpcSprite npcSprite) {
        if (npcSprite.direction != 2) {
            npcSprite.direction = 2;
            npcSprite.walkTick = 0;
            return;
        }
        animateWalk(npcSprite);
        if (npcSprite.getX() > npcSprite.getWidth()) {
            npcSprite.move(-this.moveSpeed, 0);
            if (npcSprite.collidesWith(this.world.blockLayer, false)) {
                npcSprite.move(this.moveSpeed, 0);
                this.blockedFlag = true;
                ++this.blockCount;
                return;
            }
            if (npcSprite.getX() - MapScreen.cameraX < 120 && MapScreen.cameraX > 0) {
                if (this.routeIndices == null || this.routeIndices.length <= 1) {
                    this.scrollCamera(-this.moveSpeed, 0);
                }
                else {
                    this.scrollCamera(-this.moveSpeed / this.routeIndices.length, 0);
                }
            }
            this.blockCount = 0;
        }
    }
    
    /**
     * Column helpers for an NPC table row: 0 id, 2 and 3 tile position, 4 facing, 5 and 6 sheet
     * columns and rows; values are parsed on each call.
     */
    private int npcId(final int slot) {
        return Integer.parseInt(this.npcTable[slot][0]);
    }
    
    private int npcTileX(final int slot) {
        return Integer.parseInt(this.npcTable[slot][2]);
    }
    
    private int npcTileY(final int slot) {
        return Integer.parseInt(this.npcTable[slot][3]);
    }
    
    private int npcDirection(final int slot) {
        return Integer.parseInt(this.npcTable[slot][4]);
    }
    
    private int npcColumns(final int slot) {
        return Integer.parseInt(this.npcTable[slot][5]);
    }
    
    private int npcRows(final int slot) {
        return Integer.parseInt(this.npcTable[slot][6]);
    }
    
    /**
     * Column 7 names an image under /res/npc, loaded on each call.
     */
    private Image npcImage(final int slot) {
        return GameUtils.loadImage("/res/npc/" + this.npcTable[slot][7] + ".png");
    }
    
    /**
     * Frame size is the image size divided by columns and rows, so a 96x128 sheet with 4 columns
     * and 4 rows gives 24x32 frames. The collision box is the bottom 10 pixels of the frame, so
     * only that strip meets the block layer. Id 1000 uses a 9-pixel x offset and 15-pixel rows; an
     * NPC that shares the leader's id hides the leader sprite so one copy shows.
     */
    private void createNpc(final int slot, final int id, final int tileX, final int tileY, final int direction, final int columns, final int rows, final Image image) {
        this.npcs[slot] = new NpcSprite(image, image.getWidth() / columns, image.getHeight() / rows);
        this.npcs[slot].defineCollisionRectangle(0, this.npcs[slot].getHeight() - 10, this.npcs[slot].getWidth(), 10);
        this.npcs[slot].id = id;
        this.npcs[slot].name = this.npcTable[slot][1];
        this.npcs[slot].columns = columns;
        this.npcs[slot].rows = rows;
        if (id == 1000) {
            this.npcs[slot].setPosition((tileX << 4) + 9, tileY * 15);
        }
        else {
            this.npcs[slot].setPosition(tileX << 4, tileY << 4);
        }
        this.npcs[slot].setDirection(direction);
        this.npcs[slot].setVisible(true);
        if (this.npcs[slot].id == this.canvas.party.team[this.canvas.party.leaderIndex].id) {
            this.canvas.party.team[this.canvas.party.leaderIndex].setVisible(false);
        }
    }
    
    /**
     * Fills the whole screen when frame % period is 0, 1 or 2: with period 4 three ticks of every
     * four are covered, with period 5 three of every five.
     */
    private void drawFlashOverlay(final Graphics graphics, final int color, final int period, final int lastLitFrame) {
        if (this.frame % period <= 2) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
        }
    }
    
    /**
     * Paints only the overlay of the current mode; modes 3, 4 and 9 add nothing, so the walk, spin
     * or pan beneath stays visible.
     */
    public final void draw(final Graphics graphics) {
        switch (this.mode) {
            case 9:
            case 3:
                return;
            case 5:
                // Mode 5 covers the screen with red, 0xFF0000, three ticks of every four.
                this.drawFlashOverlay(graphics, 16711680, 4, 2);
                return;
            case 8:
                graphics.setColor(0);
                // tan.png is loaded on first use and kept, then drawn 30 pixels right of the
                // position converted by imgString.
                if (this.tanImage == null) {
                    this.tanImage = GameUtils.loadImage("/res/flash/tan.png");
                }
                if (this.tanImage != null) {
                    graphics.drawImage(this.tanImage, this.blankX + 30, this.blankY, 0);
                }
                return;
            case 4:
                return;
            case 6:
                // Centres blankText on black, 40 pixels above the middle; text wider than 200
                // pixels is wrapped from x 25. Three lines of a 16-pixel font start at y (320 - 48
                // - 40) / 2 = 116.
                drawBlackBackground(graphics, this);
                int lineCount;
                if ((lineCount = GameUtils.countLines(this.blankText, 200, graphics.getFont())) > 1) {
                    GameUtils.drawClippedText(graphics, this.blankText, 25, (320 - lineCount * graphics.getFont().getHeight() - 40) >> 1, 200, 320, graphics.getFont(), 16777215);
                    return;
                }
                graphics.drawString(this.blankText, (240 - graphics.getFont().stringWidth(this.blankText)) >> 1, (320 - graphics.getFont().getHeight() - 40) >> 1, 0);
                return;
            case 13:
                drawBlackBackground(graphics, this);
                // The text box is built on first paint because it needs the Graphics font; once
                // draw reports all text shown, frame becomes 1000 so key or command input may
                // close it, and the prompt appears at the bottom.
                if (this.textBox == null) {
                    this.textBox = new TextBox();
                    this.textBox.setText(this.blankText, graphics.getFont(), 20, 30, 200, 260);
                }
                if (this.textBox != null && this.textBox.draw(graphics, 16777215)) {
                    this.frame = 1000;
                    graphics.drawString("按任意键继续...", (240 - graphics.getFont().stringWidth("按任意键继续...")) >> 1, 320 - graphics.getFont().getHeight() - 5, 0);
                    return;
                }
                return;
            case 12:
                // Mode 12 builds its MenuScreen from uiType on first need; with uiType -1 nothing
                // is painted.
                if (this.uiPanel == null && this.uiType != -1) {
                    this.uiPanel = new MenuScreen(this.world, this.uiType);
                }
                if (this.uiPanel == null) {
                    return;
                }
                this.uiPanel.paint(graphics);
                return;
            case 11:
                // Bars close from top and bottom 20 pixels per tick and meet at frame 8, each 160
                // high; from frame 10 the top bar shrinks to 160 - 20 * (frame - 10), 20 pixels at
                // frame 17, the last frame before the step ends.
                graphics.setColor(0);
                if (this.frame <= 9) {
                    graphics.fillRect(0, 0, 240, 20 * this.frame);
                    graphics.fillRect(0, 320 - 20 * this.frame, 240, 20 * this.frame);
                    return;
                }
                graphics.fillRect(0, 0, 240, 160 - 20 * (this.frame - 10));
                graphics.fillRect(0, 160 + 20 * (this.frame - 9), 240, 160 - 20 * (this.frame - 10));
                return;
            case 0:
            case 14:
                // The arrow is painted first, so the dialog covers it where they overlap.
                if (this.arrowSprite != null) {
                    this.arrowSprite.paint(graphics);
                }
                if (this.dialog != null) {
                    this.dialog.paint(graphics);
                    return;
                }
                return;
            case 1:
                // actionFlag stays set after an action that played flashes, so an actionTalk that
                // follows still shows them beneath the dialog.
                if (this.actionFlag) {
                    if (this.flash != null) {
                        this.flash.paint(graphics);
                    }
                    if (this.flash2 != null) {
                        this.flash2.paint(graphics);
                    }
                    if (this.flash3 != null) {
                        this.flash3.paint(graphics);
                    }
                }
                if (this.arrowSprite != null) {
                    this.arrowSprite.paint(graphics);
                }
                if (this.dialog != null) {
                    this.dialog.paint(graphics);
                    return;
                }
                return;
            case 10:
                if (this.flash != null) {
                    this.flash.paint(graphics);
                    return;
                }
                return;
            case 7:
                paintAction(graphics, this);
                return;
        }
    }

    /**
     * Fills the 240x320 screen with black.
     */
    private static void drawBlackBackground(final Graphics graphics, final StoryScene scene) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Paints the scripted cutscene selected by the "action" command.
    private static void paintAction(final Graphics graphics, final StoryScene scene) {
        switch (scene.actionType) {
            case 2:
                paintAction2(graphics, scene);
                return;
            case 3:
                paintAction3(graphics, scene);
                return;
            case 7:
                paintAction7(graphics, scene);
                return;
            case 8:
                paintAction8(graphics, scene);
                return;
            case 11:
                // Action 11 creates its HeroMoveScene in whichever of draw or update runs first;
                // the right soft key in commandAction closes it.
                if (scene.subPanel == null) {
                    scene.subPanel = new HeroMoveScene(scene.canvas);
                }
                scene.subPanel.draw(graphics);
                return;
            case 22:
                paintAction22(graphics, scene);
                return;
            case 27:
                if (scene.flash != null) {
                    scene.flash.paint(graphics);
                }
                return;
            case 57:
                // The item panel is likewise created by whichever of draw or update runs first and
                // loaded before use.
                if (scene.itemPanel == null) {
                    scene.itemPanel = new ItemPanel(scene.canvas, 1);
                    scene.itemPanel.load();
                }
                scene.itemPanel.draw(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Layers up to three flashes, then covers the screen with black three ticks of four while
     * frame is below 10, the waiting phase in update, or above 75.
     */
    private static void paintAction2(final Graphics graphics, final StoryScene scene) {
        if (scene.flash != null) {
            scene.flash.paint(graphics);
        }
        if (scene.flash2 != null) {
            scene.flash2.paint(graphics);
        }
        if (scene.flash3 != null) {
            scene.flash3.paint(graphics);
        }
        if (scene.frame < 10 || scene.frame > 75) {
            scene.drawFlashOverlay(graphics, 0, 4, 2);
        }
    }

    /**
     * Draws two bands, each with a portrait, over 55 ticks; the four images load once, on the
     * first call. With a 20-pixel line image the upper band starts at y 160 - 25 = 135 and the
     * lower at 135 + 50 = 185.
     */
    private static void paintAction3(final Graphics graphics, final StoryScene scene) {
        if (scene.lineImage == null) {
            scene.lineImage = GameUtils.loadImage("/res/flash/line.png");
            scene.tanImage2 = GameUtils.loadImage("/res/flash/tan.png");
            scene.upperHeadImage = GameUtils.loadImage("/res/npc/head/3.png");
            scene.lowerHeadImage = GameUtils.loadImage("/res/npc/head/4.png");
        }
        final int upperY = 160 - (scene.lineImage.getHeight() + 5);
        final int lowerY = upperY + (scene.lineImage.getHeight() + 30);
        // Ticks 0-9: the upper band wipes in from the right edge 30 pixels per tick, clipped to
        // the revealed part; the line tile is drawn 240 / width + 1 times so a partial tile fills
        // the rest.
        if (scene.frame <= 9) {
            graphics.setClip(240 - 30 * scene.frame, upperY, 30 * scene.frame, scene.lineImage.getHeight() + 5);
            graphics.setColor(0);
            graphics.fillRect(240 - 30 * scene.frame, upperY, 30 * scene.frame, scene.lineImage.getHeight() + 5);
            for (int i = 0; i < 240 / scene.lineImage.getWidth() + 1; ++i) {
                graphics.drawImage(scene.lineImage, 240 - i * scene.lineImage.getWidth(), upperY + 5, 0);
            }
            return;
        }
        // Ticks 10-12: the clip is reset and the upper portrait slides in from the right 40 pixels
        // per tick.
        if (scene.frame > 9 && scene.frame < 13) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, upperY, 240, scene.lineImage.getHeight() + 10);
            for (int j = 0; j < 240 / scene.lineImage.getWidth() + 1; ++j) {
                graphics.drawImage(scene.lineImage, 240 - j * scene.lineImage.getWidth(), upperY + 5, 0);
            }
            graphics.drawImage(scene.upperHeadImage, 240 - 40 * (scene.frame - 9), upperY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            return;
        }
        // Ticks 13-20: the upper portrait rests at x 120 while the lower band wipes in from the
        // left, clipped 30 pixels wider each tick.
        if (scene.frame >= 13 && scene.frame < 21) {
            graphics.setColor(0);
            graphics.fillRect(0, upperY, 240, scene.lineImage.getHeight() + 10);
            for (int k = 0; k < 240 / scene.lineImage.getWidth() + 1; ++k) {
                graphics.drawImage(scene.lineImage, 240 - k * scene.lineImage.getWidth(), upperY + 5, 0);
            }
            graphics.drawImage(scene.upperHeadImage, 120, upperY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            graphics.setClip(0, lowerY, 30 * (scene.frame - 13), scene.lineImage.getHeight() + 5);
            graphics.setColor(0);
            graphics.fillRect(0, lowerY, 30 * (scene.frame - 13), scene.lineImage.getHeight() + 5);
            for (int l = 0; l < 240 / scene.lineImage.getWidth() + 1; ++l) {
                graphics.drawImage(scene.lineImage, l * scene.lineImage.getWidth(), lowerY + 5, 0);
            }
            return;
        }
        // Ticks 21-24: the lower portrait slides in from the left 16 pixels per tick, reaching x
        // 48.
        if (scene.frame >= 21 && scene.frame < 25) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, upperY, 240, scene.lineImage.getHeight() + 5);
            for (int i = 0; i < 240 / scene.lineImage.getWidth() + 1; ++i) {
                graphics.drawImage(scene.lineImage, 240 - i * scene.lineImage.getWidth(), upperY + 5, 0);
            }
            graphics.drawImage(scene.upperHeadImage, 120, upperY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            graphics.setColor(0);
            graphics.fillRect(0, lowerY, 240, scene.lineImage.getHeight() + 5);
            for (int i = 0; i < 240 / scene.lineImage.getWidth() + 1; ++i) {
                graphics.drawImage(scene.lineImage, i * scene.lineImage.getWidth(), lowerY + 5, 0);
            }
            graphics.drawImage(scene.lowerHeadImage, 16 * (scene.frame - 21), lowerY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            return;
        }
        // Ticks 25-54: both bands and portraits hold still.
        if (scene.frame >= 25 && scene.frame < 55) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, upperY, 240, scene.lineImage.getHeight() + 5);
            for (int i = 0; i < 240 / scene.lineImage.getWidth() + 1; ++i) {
                graphics.drawImage(scene.lineImage, 240 - i * scene.lineImage.getWidth(), upperY + 5, 0);
            }
            graphics.drawImage(scene.upperHeadImage, 120, upperY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            graphics.setColor(0);
            graphics.fillRect(0, lowerY, 240, scene.lineImage.getHeight() + 5);
            for (int i = 0; i < 240 / scene.lineImage.getWidth() + 1; ++i) {
                graphics.drawImage(scene.lineImage, i * scene.lineImage.getWidth(), lowerY + 5, 0);
            }
            graphics.drawImage(scene.lowerHeadImage, 50, lowerY + scene.lineImage.getHeight() + 5 - scene.upperHeadImage.getHeight(), 0);
            // The two tan.png images blink from tick 29 to 36, shown on even ticks only, and stay
            // shown before and after.
            if (scene.frame <= 28 || scene.frame >= 37 || scene.frame % 2 == 0) {
                graphics.drawImage(scene.tanImage2, 120 - scene.tanImage2.getWidth() + 10, upperY - 10, 0);
                graphics.drawImage(scene.tanImage2, 50 + scene.lowerHeadImage.getWidth() - 10, lowerY - 10, 0);
            }
        }
    }

    /**
     * Paints flash2 beneath flash and, after tick 10, adds a red cover three ticks of five.
     */
    private static void paintAction7(final Graphics graphics, final StoryScene scene) {
        if (scene.flash2 != null) {
            scene.flash2.paint(graphics);
        }
        if (scene.flash != null) {
            scene.flash.paint(graphics);
        }
        if (scene.frame > 10) {
            scene.drawFlashOverlay(graphics, 16711680, 5, 2);
        }
    }

    /**
     * Paints three flashes with flash3 lowest, and a red cover three ticks of five while frame is
     * 10 or less, the lead-in counted in update.
     */
    private static void paintAction8(final Graphics graphics, final StoryScene scene) {
        if (scene.flash3 != null) {
            scene.flash3.paint(graphics);
        }
        if (scene.flash2 != null) {
            scene.flash2.paint(graphics);
        }
        if (scene.flash != null) {
            scene.flash.paint(graphics);
        }
        if (scene.frame <= 10) {
            scene.drawFlashOverlay(graphics, 16711680, 5, 2);
        }
    }

    /**
     * Same layering as action 2 with a red cover; frame passes 75 in action 22's last phase, which
     * keeps counting while its final flash plays.
     */
    private static void paintAction22(final Graphics graphics, final StoryScene scene) {
        if (scene.flash != null) {
            scene.flash.paint(graphics);
        }
        if (scene.flash2 != null) {
            scene.flash2.paint(graphics);
        }
        if (scene.flash3 != null) {
            scene.flash3.paint(graphics);
        }
        if (scene.frame < 10 || scene.frame > 75) {
            scene.drawFlashOverlay(graphics, 16711680, 4, 2);
        }
    }
    
    /**
     * Disposes the current dialog, then either runs step stepNum and increments stepNum, or ends
     * the scene once stepNum is past stepCount. Commands run before the increment, so during
     * runActions stepNum still names the running step; drawBlank uses this to spot the last step.
     */
    public final void advanceStep() {
        if (this.dialog != null) {
            this.dialog.dispose();
            this.dialog = null;
        }
        if (this.stepNum > this.stepCount) {
            // Ending runs the optional exit commands first, so they can still change party,
            // inventory or map state.
            if (this.script.props.getStringArray("exit") != null) {
                this.runActions(this.script.props.getStringArray("exit"));
            }
            for (int i = 0; i < this.world.sprites.length; ++i) {
                // Map sprites with id 100 or more are hidden unless they are the leader's and
                // showPlayer is set; all other map sprites are shown again.
                if (this.world.sprites[i].id >= 100 && (this.canvas.party.team[this.canvas.party.leaderIndex].id != this.world.sprites[i].id || !this.showPlayer)) {
                    this.world.sprites[i].setVisible(false);
                }
                else {
                    this.world.sprites[i].setVisible(true);
                }
            }
            // When a scripted NPC doubled the leader, the leader sprite goes back into the layers
            // at index 1 if the world has a top layer, otherwise at 0; only the first match
            // counts.
            for (int j = 0; this.npcs != null && j < this.npcs.length; ++j) {
                if (this.npcs[j] != null && this.npcs[j].id == this.canvas.party.team[this.canvas.party.leaderIndex].id) {
                    if (this.world.topLayer != null) {
                        this.world.canvasLayers.insert(this.canvas.party.team[this.canvas.party.leaderIndex], 1);
                        break;
                    }
                    this.world.canvasLayers.insert(this.canvas.party.team[this.canvas.party.leaderIndex], 0);
                    break;
                }
            }
            this.world.exitFlash();
            return;
        }
        this.runActions(this.script.props.getStringArray("step" + this.stepNum));
        ++this.stepNum;
    }

    
    /**
     * Moves one walker one step toward the target and advances the script when it arrives or gives
     * up. In a group walk each call first moves on to the next slot in routeIndices, wrapping to
     * 0, so repeated calls take the walkers in turn.
     */
    private void stepMovement() {
        if (this.routeIndices != null && this.routeIndices.length > 1) {
            if (++this.routePos >= this.routeIndices.length) {
                this.routePos = 0;
            }
            this.npcIndex = this.routeIndices[this.routePos];
        }
        // After more than five axis switches caused by blocking, the walk is abandoned and the
        // next step runs.
        if (this.retryCount > 5) {
            this.advanceStep();
            this.retryCount = 0;
            return;
        }
        // Arrival is loose: within two steps plus the sprite's own size on each axis. With speed 4
        // and a 24x32 sprite, x within 31 and y within 39 pixels of the target is enough.
        if (Math.abs(this.npcs[this.npcIndex].getX() - this.targetX) < 2 * this.moveSpeed + this.npcs[this.npcIndex].getWidth() && Math.abs(this.npcs[this.npcIndex].getY() - this.targetY) < 2 * this.moveSpeed + this.npcs[this.npcIndex].getHeight()) {
            // For a walk to an NPC the followed one takes the opposite facing: a walker facing
            // down (0) turns it up (1), a walker facing left (2) turns it right (3).
            if (this.followIndex >= 0) {
                final NpcSprite walker = this.npcs[this.npcIndex];
                final NpcSprite followed = this.npcs[this.followIndex];
                // The followed NPC turns to face the walker.
                switch (walker.direction) {
                    case 0: {
                        followed.setDirection(1);
                        break;
                    }
                    case 1: {
                        followed.setDirection(0);
                        break;
                    }
                    case 2: {
                        followed.setDirection(3);
                        break;
                    }
                    case 3: {
                        followed.setDirection(2);
                        break;
                    }
                }
            }
            // Reapplies each walker's facing and clears routeIndices, which also stops the group
            // loop in update.
            if (this.routeIndices != null && this.routeIndices.length > 1) {
                for (int i = 0; i < this.routeIndices.length; ++i) {
                    this.npcs[this.routeIndices[i]].setDirection(this.npcs[this.routeIndices[i]].direction);
                }
                this.routeIndices = null;
            }
            else {
                this.npcs[this.npcIndex].setDirection(this.npcs[this.npcIndex].direction);
            }
            // Shows the standing frame for the walker that arrived.
            resetWalkFrame(this.npcs[this.npcIndex]);
            if (this.routeIndices != null && this.routeIndices.length > 1) {
                for (int j = 0; j < this.routeIndices.length; ++j) {
                    resetWalkFrame(this.npcs[this.routeIndices[j]]);
                }
            }
            this.advanceStep();
            return;
        }
        final int x = this.npcs[this.npcIndex].getX();
        final int y = this.npcs[this.npcIndex].getY();
        // Cleared for this call; a walk method sets it when the block layer stops its step.
        this.blockedFlag = false;
        // Two blocked steps in a row switch the axis order and count one retry.
        if (this.blockCount > 1) {
            ++this.retryCount;
            this.blockCount = 0;
            this.walkFlipped = !this.walkFlipped;
        }
        // Vertical first: a step is taken only while the gap exceeds moveSpeed, so targetY - y
        // below -moveSpeed walks up and above moveSpeed walks down. The horizontal axis is tried
        // in the same call only if no vertical step applies or that step was blocked.
        if (!this.walkFlipped) {
            if (this.targetY - y < this.moveSpeed && Math.abs(this.targetY - y) > this.moveSpeed) {
                this.walkUp(this.npcs[this.npcIndex]);
                if (!this.blockedFlag) {
                    return;
                }
            }
            else if (this.targetY - y > this.moveSpeed && Math.abs(this.targetY - y) > this.moveSpeed) {
                this.walkDown(this.npcs[this.npcIndex]);
                if (!this.blockedFlag) {
                    return;
                }
            }
            if (this.targetX - x > this.moveSpeed && Math.abs(this.targetX - x) > this.moveSpeed) {
                this.walkRight(this.npcs[this.npcIndex]);
                return;
            }
            if (this.targetX - x < this.moveSpeed && Math.abs(this.targetX - x) > this.moveSpeed) {
                this.walkLeft(this.npcs[this.npcIndex]);
            }
            return;
        }
        // Flipped order: horizontal first, then vertical when no horizontal step applies or it was
        // blocked.
        if (this.targetX - x > this.moveSpeed && Math.abs(this.targetX - x) > this.moveSpeed) {
            this.walkRight(this.npcs[this.npcIndex]);
            if (!this.blockedFlag) {
                return;
            }
        }
        else if (this.targetX - x < this.moveSpeed && Math.abs(this.targetX - x) > this.moveSpeed) {
            this.walkLeft(this.npcs[this.npcIndex]);
            if (!this.blockedFlag) {
                return;
            }
        }
        if (this.targetY - y < this.moveSpeed && Math.abs(this.targetY - y) > this.moveSpeed) {
            this.walkUp(this.npcs[this.npcIndex]);
            return;
        }
        if (this.targetY - y > this.moveSpeed && Math.abs(this.targetY - y) > this.moveSpeed) {
            this.walkDown(this.npcs[this.npcIndex]);
        }
    }
    
    /**
     * Advances one tick: the NPC effect runs first whatever the mode, then the mode's timer or
     * animation, which calls advanceStep when it completes.
     */
    public final void update() {
        if (this.effectActive) {
            ++this.effectTick;
            // effectType 1 faces the listed NPCs down for ticks 1-9 and up from tick 10; every
            // listed NPC steps its column on even ticks; effectType 3 hides them on ticks
            // divisible by 5, a blink.
            if (this.effectIndices.length != 0 && this.effectIndices != null) {
                for (int i = 0; i < this.effectIndices.length; ++i) {
                    if (this.effectType == 1 && this.effectTick < 10) {
                        this.npcs[this.effectIndices[i]].direction = 0;
                    }
                    else if (this.effectType == 1 && this.effectTick >= 10) {
                        this.npcs[this.effectIndices[i]].direction = 1;
                    }
                    if (this.npcs[this.effectIndices[i]] != null && this.effectTick % 2 == 0) {
                        final NpcSprite npcSprite = this.npcs[this.effectIndices[i]];
                        npcSprite.setFrame(npcSprite.direction * npcSprite.columns + (npcSprite.getFrame() + 1) % npcSprite.columns);
                    }
                    if (this.effectType == 3 && this.effectTick % 5 != 0) {
                        this.npcs[this.effectIndices[i]].setVisible(true);
                    }
                    else if (this.effectType == 3) {
                        this.npcs[this.effectIndices[i]].setVisible(false);
                    }
                }
            }
        }
        modeSwitch: {
            switch (this.mode) {
                // Mode 9 pans x before y and snaps to the target rather than overshooting; the
                // step ends on the tick after both match. From cameraX 0 to 40 at speed 16 it goes
                // 16, 32, 40, then advances.
                case 9: {
                    if (MapScreen.cameraX == this.targetX && MapScreen.cameraY == this.targetY) {
                        this.advanceStep();
                        break;
                    }
                    if (MapScreen.cameraX > this.targetX) {
                        if ((MapScreen.cameraX -= this.moveSpeed) <= this.targetX) {
                            MapScreen.cameraX = this.targetX;
                        }
                    }
                    else if (MapScreen.cameraX < this.targetX) {
                        if ((MapScreen.cameraX += this.moveSpeed) >= this.targetX) {
                            MapScreen.cameraX = this.targetX;
                        }
                    }
                    else if (MapScreen.cameraY < this.targetY) {
                        if ((MapScreen.cameraY += this.moveSpeed) >= this.targetY) {
                            MapScreen.cameraY = this.targetY;
                        }
                    }
                    else if (MapScreen.cameraY > this.targetY && (MapScreen.cameraY -= this.moveSpeed) <= this.targetY) {
                        MapScreen.cameraY = this.targetY;
                    }
                    break;
                }
                case 3: {
                    // A group walk moves every walker once per tick, stopping early when
                    // stepMovement clears routeIndices on arrival.
                    if (this.routeIndices != null && this.routeIndices.length > 1) {
                        for (int j = 0; j < this.routeIndices.length; ++j) {
                            this.stepMovement();
                            if (this.routeIndices == null) {
                                break;
                            }
                        }
                    }
                    else {
                        this.stepMovement();
                    }
                    break;
                }
                // Dialog modes only animate the speaker arrow here; key presses drive the dialog
                // itself.
                case 0:
                case 1:
                case 14: {
                    if (this.arrowSprite != null) {
                        this.arrowSprite.nextFrame();
                        break;
                    }
                    break;
                }
                // Plays the attack flash, moving the hidden NPC and the flash together by the
                // per-tick step; on the last frame the NPC reappears where the flash ended and the
                // next step runs.
                case 10: {
                    if (this.flash != null) {
                        if (this.flash.getFrame() >= this.flash.getFrameCount() - 1) {
                            this.flash.setActive(false);
                            this.flash = null;
                            this.npcs[this.npcIndex].setVisible(true);
                            this.advanceStep();
                            break;
                        }
                        this.flash.nextFrame();
                        this.npcs[this.npcIndex].move(this.targetX, this.targetY);
                        this.flash.move(this.targetX, this.targetY);
                        break;
                    }
                    break;
                }
                // Mode 11 lasts 18 ticks: the step ends when frame passes 17.
                case 11: {
                    ++this.frame;
                    if (this.frame > 17) {
                        this.advanceStep();
                    }
                    break;
                }
                case 7: {
                    switch (this.actionType) {
                        // Waits ten ticks, then creates a flash in place of NPC 0, moves NPC 0 10
                        // pixels right and NPC 1 50 pixels left onto NPC 0's row facing right, and
                        // advances; frame stays at 10.
                        case 2: {
                            if (this.frame < 10) {
                                ++this.frame;
                                break modeSwitch;
                            }
                            if (this.frame >= 10 && this.frame < 12) {
                                this.npcs[0].setVisible(false);
                                (this.flash = new FlashAnimation("/res/flash/lao.b", "/res/flash/lao.png")).setActive(true);
                                this.npcs[0].move(10, 0);
                                this.npcs[1].move(-50, 0);
                                this.npcs[1].setDirection(3);
                                this.npcs[1].setPosition(this.npcs[1].getX(), this.npcs[0].getY());
                                this.flash.moveTo(this.npcs[0].getX() - MapScreen.cameraX + this.flash.getOffsetX(), this.npcs[0].getY() - MapScreen.cameraY + this.flash.getOffsetY());
                                this.npcs[1].setVisible(true);
                                this.advanceStep();
                                break modeSwitch;
                            }
                            break;
                        }
                        // Counts the 55 ticks of the band animation drawn by paintAction3.
                        case 3: {
                            ++this.frame;
                            if (this.frame >= 55) {
                                this.advanceStep();
                                break modeSwitch;
                            }
                            break;
                        }
                        // Tick 0 places a flash at world point 160,272; the flash then drifts 3
                        // left and 4 up per tick while frame stays 1. Five frames before its end a
                        // second flash replaces NPC 2, and when that one finishes frame jumps to
                        // 11. Ticks 11-30 hold, then NPC 2 reappears, the first flash freezes on
                        // its last frame nudged by 15,20, and the step ends.
                        case 7: {
                            if (this.frame == 0) {
                                (this.flash = new FlashAnimation("/res/flash/meng.b", "/res/flash/meng.png")).setActive(true);
                                this.flash.moveTo(160 - MapScreen.cameraX + this.flash.getOffsetX(), 272 - MapScreen.cameraY + this.flash.getOffsetY());
                                this.frame = 1;
                                break modeSwitch;
                            }
                            if (this.frame > 0 && this.frame < 10) {
                                this.flash.nextFrame();
                                this.flash.move(-3, -4);
                                if (this.flash.getFrame() == this.flash.getFrameCount() - 5) {
                                    (this.flash2 = new FlashAnimation("/res/flash/pangjuan.b", "/res/flash/pangjuan.png")).setActive(true);
                                    this.flash2.setMode(1);
                                    this.npcs[2].setVisible(false);
                                    this.flash2.moveTo(this.npcs[2].getX() - MapScreen.cameraX - 20, this.npcs[2].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                }
                                if (this.flash2 != null) {
                                    this.flash2.nextFrame();
                                }
                                this.actionFlag = true;
                                if (this.flash2 != null && this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    this.frame = 11;
                                    break modeSwitch;
                                }
                                break;
                            }
                            ++this.frame;
                            if (this.frame > 30) {
                                this.flash2.setActive(false);
                                this.npcs[2].setVisible(true);
                                this.flash.setFrame(this.flash.getFrameCount() - 1);
                                this.flash.move(15, 20);
                                this.advanceStep();
                                break modeSwitch;
                            }
                            break;
                        }
                        // Doubles GameMainCanvas.frameInterval at tick 0 and halves it on
                        // completion, restoring it. Ticks 1-9 count a lead-in; at 4 the second
                        // flash starts and NPC 0 is hidden. From 10 the second flash plays, and
                        // four frames before its end a third flash replaces NPC 2. When the second
                        // ends NPC 0 returns 20 pixels right of NPC 2 facing left, all flashes are
                        // dropped and the step ends.
                        case 8: {
                            if (this.frame == 0) {
                                GameMainCanvas.frameInterval <<= 1;
                                (this.flash2 = new FlashAnimation("/res/flash/moli.b", "/res/flash/moli.png")).setActive(false);
                                this.flash2.moveTo(this.npcs[2].getX() - MapScreen.cameraX + this.flash2.getOffsetX() + 20, this.npcs[2].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                this.frame = 1;
                                break modeSwitch;
                            }
                            if (this.frame > 0 && this.frame < 10) {
                                ++this.frame;
                                if (this.frame == 4) {
                                    this.flash2.setActive(true);
                                    this.npcs[0].setVisible(false);
                                    break modeSwitch;
                                }
                                break;
                            }
                            if (this.frame >= 10) {
                                ++this.frame;
                                this.flash2.nextFrame();
                                this.actionFlag = true;
                                if (this.flash2.getFrame() == this.flash2.getFrameCount() - 4) {
                                    (this.flash3 = new FlashAnimation("/res/flash/pangjuan.b", "/res/flash/pangjuan.png")).setActive(true);
                                    this.flash3.setMode(1);
                                    this.npcs[2].setVisible(false);
                                    this.flash3.moveTo(this.npcs[2].getX() - MapScreen.cameraX - 20, this.npcs[2].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                }
                                if (this.flash3 != null) {
                                    this.flash3.nextFrame();
                                }
                                if (this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    this.npcs[0].setVisible(true);
                                    this.npcs[0].setPosition(this.npcs[2].getX() + 20, this.npcs[2].getY());
                                    this.npcs[0].setDirection(2);
                                    this.flash2.setActive(false);
                                    this.flash3.setActive(false);
                                    this.npcs[2].setVisible(true);
                                    if (this.flash != null) {
                                        this.flash.setActive(false);
                                        this.flash = null;
                                    }
                                    this.flash2 = null;
                                    this.flash3 = null;
                                    this.advanceStep();
                                    GameMainCanvas.frameInterval /= 2;
                                    break modeSwitch;
                                }
                            }
                            break;
                        }
                        // Runs the HeroMoveScene every tick until the right soft key closes it in
                        // commandAction.
                        case 11: {
                            if (this.subPanel == null) {
                                this.subPanel = new HeroMoveScene(this.canvas);
                            }
                            this.subPanel.update();
                            break modeSwitch;
                        }
                        // Multiplies frameInterval by 4 at tick 10 and halves it twice, when the
                        // zhou flash ends and at the very end, so 4 / 2 / 2 restores the original.
                        // Needs flash already set by an earlier command, such as action 2.
                        case 22: {
                            if (this.frame < 10) {
                                ++this.frame;
                                break modeSwitch;
                            }
                            if (this.frame >= 10 && this.frame < 12) {
                                GameMainCanvas.frameInterval <<= 2;
                                this.npcs[0].setVisible(false);
                                this.npcs[1].setDirection(3);
                                this.npcs[1].setPosition(this.npcs[1].getX(), this.npcs[0].getY());
                                this.flash.moveTo(this.npcs[0].getX() - MapScreen.cameraX + this.flash.getOffsetX(), this.npcs[0].getY() - MapScreen.cameraY + this.flash.getOffsetY());
                                this.frame = 12;
                                (this.flash2 = new FlashAnimation("/res/flash/zhou.b", "/res/flash/zhou.png")).setActive(true);
                                this.flash2.moveTo(this.npcs[0].getX() - MapScreen.cameraX + this.flash.getOffsetX() / 2, this.npcs[0].getY() - MapScreen.cameraY + this.flash.getOffsetY());
                                break modeSwitch;
                            }
                            // Ticks 12-14: both flashes play until the second ends, then frame
                            // jumps to 15.
                            if (this.frame > 11 && this.frame < 15) {
                                this.actionFlag = false;
                                this.flash.nextFrame();
                                this.flash2.nextFrame();
                                if (this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    this.flash2.setActive(false);
                                    this.flash2 = null;
                                    this.flash.setFrame(0);
                                    GameMainCanvas.frameInterval /= 2;
                                    this.frame = 15;
                                    break modeSwitch;
                                }
                                break;
                            }
                            // Frames 15 to 18 each do one thing and jump ahead: a flash stands in
                            // for NPC 1 shifted 20 pixels right, NPC 1 moves back when it ends,
                            // then another flash is created at NPC 0 and frame jumps into the 30s.
                            if (this.frame == 15) {
                                (this.flash2 = new FlashAnimation("/res/flash/pangjuan.b", "/res/flash/pangjuan.png")).setActive(true);
                                this.npcs[1].setVisible(false);
                                this.npcs[1].move(20, 0);
                                this.flash2.move(20, 0);
                                this.flash2.moveTo(this.npcs[1].getX() - MapScreen.cameraX, this.npcs[1].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                this.frame = 16;
                                break modeSwitch;
                            }
                            if (this.frame == 16) {
                                this.flash2.nextFrame();
                                if (this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    System.out.println("aaaaaaaaaaaaa");
                                    this.npcs[1].move(-20, 0);
                                    this.flash2.setActive(false);
                                    this.flash2 = null;
                                    this.npcs[1].setVisible(true);
                                    this.npcs[1].setDirection(3);
                                    this.frame = 17;
                                    break modeSwitch;
                                }
                                break;
                            }
                            if (this.frame == 17) {
                                System.out.println("bbbbbbbbbb");
                                (this.flash2 = new FlashAnimation("/res/flash/dao.b", "/res/flash/dao.png")).moveTo(this.npcs[0].getX() - MapScreen.cameraX, this.npcs[0].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                this.frame = 18;
                                break modeSwitch;
                            }
                            if (this.frame == 18) {
                                if (this.frame <= 19) {
                                    this.flash.nextFrame();
                                }
                                else {
                                    this.flash.setFrame(0);
                                }
                                System.out.println("nnnnnnn");
                                this.flash2.move(-4, 0);
                                this.flash2.nextFrame();
                                this.frame = 30;
                                break modeSwitch;
                            }
                            // Ticks 30-39 slide flash2 6 pixels left per tick; at 35 a third flash
                            // appears right of NPC 1, and at 39 flash2 is dropped.
                            if (this.frame >= 30 && this.frame < 40) {
                                System.out.println("11111");
                                ++this.frame;
                                if (this.frame == 35) {
                                    (this.flash3 = new FlashAnimation("/res/flash/ru.b", "/res/flash/ru.png")).setActive(true);
                                    this.flash3.moveTo(this.npcs[1].getX() - MapScreen.cameraX + this.npcs[1].getWidth() + this.flash3.getOffsetX(), this.npcs[1].getY() - MapScreen.cameraY + this.flash2.getOffsetY() - 20);
                                }
                                if (this.flash3 != null) {
                                    this.flash3.nextFrame();
                                }
                                if (this.frame == 39) {
                                    this.flash2.setActive(false);
                                    this.flash2 = null;
                                }
                                if (this.flash2 != null) {
                                    this.flash2.move(-6, 0);
                                    this.flash2.nextFrame();
                                    break modeSwitch;
                                }
                                break;
                            }
                            // From 40 the third flash plays to its end, then a new flash2 starts
                            // at NPC 0 and frame jumps to 51.
                            if (this.frame >= 40 && this.frame < 50) {
                                System.out.println("2222222");
                                this.flash3.nextFrame();
                                if (this.flash3.getFrame() >= this.flash3.getFrameCount() - 1) {
                                    this.frame = 51;
                                    this.flash3.setActive(false);
                                    this.flash3 = null;
                                    (this.flash2 = new FlashAnimation("/res/flash/xiaoyao.b", "/res/flash/xiaoyao.png")).moveTo(this.npcs[0].getX() - MapScreen.cameraX, this.npcs[0].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                    break modeSwitch;
                                }
                                break;
                            }
                            // Ticks 51 onward: flash runs up to its last frame while flash2 slides
                            // left; when flash2 ends frame jumps to 61 and NPC 1 is hidden.
                            if (this.frame > 50 && this.frame < 60) {
                                System.out.println("333333333");
                                if (this.flash.getFrame() < this.flash.getFrameCount() - 1) {
                                    this.flash.nextFrame();
                                }
                                this.flash2.nextFrame();
                                this.flash2.move(-6, 0);
                                if (this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    this.frame = 61;
                                    this.flash.setFrame(0);
                                    this.flash2.setActive(false);
                                    this.flash2 = null;
                                }
                                if (this.frame > 55) {
                                    this.npcs[1].setVisible(false);
                                    break modeSwitch;
                                }
                                break;
                            }
                            // Four holding ticks, 61 to 64; then a last flash replaces NPC 1 and
                            // frame jumps to 71, and once that flash ends frameInterval is halved
                            // the second time and the step ends.
                            if (this.frame > 60 && this.frame < 65) {
                                ++this.frame;
                                break modeSwitch;
                            }
                            if (this.frame >= 65 && this.frame < 70) {
                                (this.flash2 = new FlashAnimation("/res/flash/pangjuan.b", "/res/flash/pangjuan.png")).setActive(true);
                                this.npcs[1].setVisible(false);
                                this.npcs[1].move(20, 0);
                                this.flash2.moveTo(this.npcs[1].getX() - MapScreen.cameraX, this.npcs[1].getY() - MapScreen.cameraY + this.flash2.getOffsetY());
                                this.frame = 71;
                                break modeSwitch;
                            }
                            if (this.frame >= 71) {
                                ++this.frame;
                                this.flash2.nextFrame();
                                if (this.flash2.getFrame() >= this.flash2.getFrameCount() - 1) {
                                    this.flash2.setActive(false);
                                    this.flash2 = null;
                                    GameMainCanvas.frameInterval /= 2;
                                    this.advanceStep();
                                    break modeSwitch;
                                }
                            }
                            break;
                        }
                        // The flash stands in for NPC 2 and both move 2 left and 4 up per tick, so
                        // NPC 2 reappears where the flash is; the step ends three frames before
                        // the flash's last frame.
                        case 27: {
                            if (this.frame == 0) {
                                (this.flash = new FlashAnimation("/res/flash/meng.b", "/res/flash/meng.png")).setActive(true);
                                this.npcs[2].setVisible(false);
                                this.flash.moveTo(this.npcs[2].getX() - MapScreen.cameraX + this.flash.getOffsetX(), this.npcs[2].getY() - MapScreen.cameraY + this.flash.getOffsetY());
                                this.frame = 10;
                                break modeSwitch;
                            }
                            this.flash.nextFrame();
                            this.flash.move(-2, -4);
                            this.npcs[2].move(-2, -4);
                            if (this.flash.getFrame() >= this.flash.getFrameCount() - 3) {
                                this.flash.setActive(false);
                                this.npcs[2].setVisible(true);
                                this.flash = null;
                                this.advanceStep();
                                break modeSwitch;
                            }
                            break;
                        }
                        // The panel is dropped once finished, so a later action 57 starts a fresh
                        // one.
                        case 57: {
                            if (this.itemPanel == null) {
                                (this.itemPanel = new ItemPanel(this.canvas, 1)).load();
                            }
                            this.itemPanel.update();
                            if (this.itemPanel.isFinished()) {
                                this.itemPanel = null;
                                this.advanceStep();
                            }
                            break modeSwitch;
                        }
                    }
                    break modeSwitch;
                }
                // Holds for blankLimit + 2 ticks: with limit 5, frame counts 0 to 6 and the step
                // ends on the tick that sees 6.
                case 6: {
                    if (this.frame > this.blankLimit) {
                        this.frame = 0;
                        this.advanceStep();
                        break;
                    }
                    ++this.frame;
                    break;
                }
                // frame is compared before the increment, so the red flash lasts 12 ticks, frame 0
                // to 11.
                case 5: {
                    if (this.frame++ > 10) {
                        this.advanceStep();
                        break;
                    }
                    break;
                }
                // Runs 9 * rows + 2 ticks; with 4 rows that is 38 ticks, turning at frames 1, 9,
                // 17, 25 and 33 and wrapping from the last row back to 0.
                case 4: {
                    if (this.frame > 9 * this.npcs[this.npcIndex].rows) {
                        this.frame = 0;
                        this.advanceStep();
                        break;
                    }
                    ++this.frame;
                    // Turns the NPC to the next row every 8 ticks.
                    if (this.frame % 8 == 1) {
                        ++this.npcs[this.npcIndex].direction;
                        if (this.npcs[this.npcIndex].direction >= this.npcs[this.npcIndex].rows) {
                            this.npcs[this.npcIndex].direction = 0;
                        }
                        this.npcs[this.npcIndex].setDirection(this.npcs[this.npcIndex].direction);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * If a scripted NPC doubled the leader, the leader sprite is shown at that NPC's position and
     * facing and the world menu is shown. Then every NPC is hidden and taken out of the layers,
     * the NPC table is dropped and the script's properties are closed; load builds them again for
     * another scene.
     */
    public final void reset() {
        for (int i = 0; this.npcs != null && i < this.npcs.length; ++i) {
            if (this.npcs[i] != null && this.npcs[i].id == this.canvas.party.team[this.canvas.party.leaderIndex].id) {
                System.out.println("canvas.team.Player[canvas.team.leader].ID" + this.canvas.party.team[this.canvas.party.leaderIndex].id);
                this.canvas.party.team[this.canvas.party.leaderIndex].setVisible(true);
                MapScreen.direction = this.npcs[i].direction;
                this.world.showMenu();
                this.canvas.party.team[this.canvas.party.leaderIndex].setPosition(this.npcs[i].getX(), this.npcs[i].getY());
            }
            if (this.npcs[i] != null) {
                this.npcs[i].setVisible(false);
                this.world.canvasLayers.remove(this.npcs[i]);
                this.npcs[i] = null;
            }
        }
        this.npcs = null;
        this.npcTable = null;
        if (this.script != null) {
            this.script.props.close();
            this.script.props = null;
            this.script = null;
        }
        this.world.resetLeaderFrame();
    }
    
    // Shows the arrow above the NPC who is currently speaking.
    private void updateArrow() {
        if (this.dialog == null || this.dialog.runner == null) {
            if (this.arrowSprite != null) {
                this.arrowSprite.setVisible(false);
            }
            return;
        }
        // Speaker and NPC ids match directly or through three fixed pairs, 39 with 100, 40 with
        // 101 and 49 with 102, in either direction; the first NPC that matches wins.
        final int speaker = this.dialog.runner.currentSpeaker();
        int speakerIndex = -1;
        for (int i = 0; this.npcs != null && i < this.npcs.length; ++i) {
            if (this.npcs[i] != null) {
                if (this.npcs[i].id == 100 && speaker == 39) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == 101 && speaker == 40) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == 102 && speaker == 49) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == 39 && speaker == 100) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == 40 && speaker == 101) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == 49 && speaker == 102) {
                    speakerIndex = i;
                    break;
                }
                if (this.npcs[i].id == speaker) {
                    speakerIndex = i;
                    break;
                }
            }
        }
        // The arrow shows only when the runner's speaker mode is 1, 5 pixels right of and 15 above
        // the NPC's top-left corner in screen coordinates.
        if (speakerIndex >= 0 && this.npcs[speakerIndex] != null && this.dialog.runner.speakerMode() == 1) {
            this.arrowSprite.setVisible(true);
            this.arrowSprite.setPosition(this.npcs[speakerIndex].getX() + 5 - MapScreen.cameraX, this.npcs[speakerIndex].getY() - 15 - MapScreen.cameraY);
            return;
        }
        this.arrowSprite.setVisible(false);
    }
    
    /**
     * Routes keys by mode; walks, spins, flashes and action sequences run on their own and ignore
     * keys.
     */
    public final void onKeyPressed(final int keyCode) {
        switch (this.mode) {

            case 0:
            case 1:
            case 14:
                if (this.dialog != null) {
                    // Each key goes to the dialog first, then the arrow follows the new speaker.
                    this.dialog.keyPressed(keyCode);
                    this.updateArrow();
                }
                break;
            case 13:
                // Keys are ignored until the text box has shown all its text and set frame to
                // 1000.
                if (this.frame == 1000) {
                    this.frame = 0;
                    this.textBox.dispose();
                    this.textBox = null;
                    this.advanceStep();
                }
                break;
            case 8:
                // Only key code 8 closes the imgString view.
                if (keyCode == 8) {
                    this.advanceStep();
                }
                break;
            case 12:
                if (this.uiPanel == null && this.uiType != -1) {
                    this.uiPanel = new MenuScreen(this.world, this.uiType);
                }
                if (this.uiPanel != null) {
                    this.uiPanel.handleKey(keyCode);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 7:
                break;
        }
    }
    
    public final void onKeyReleased(final int keyCode) {
    }
    
    /**
     * A finished text box is closed first and nothing else happens. Otherwise the command goes to
     * any item panel and menu panel, and during action 11 the right soft key also closes the
     * HeroMoveScene and runs the next step.
     */
    public final void commandAction(final Command command) {
        if (this.mode == 13 && this.frame == 1000) {
            this.frame = 0;
            this.textBox.dispose();
            this.textBox = null;
            this.advanceStep();
            return;
        }
        if (this.itemPanel != null) {
            this.itemPanel.commandAction(command);
        }
        // The menu panel is built here as well when setUi has chosen a type, as a command can
        // arrive before the first paint.
        if (this.uiPanel == null && this.uiType != -1) {
            this.uiPanel = new MenuScreen(this.world, this.uiType);
        }
        if (this.uiPanel != null) {
            this.uiPanel.commandAction(command);
        }
        if (this.mode == 7 && command == this.canvas.softKeys.getRightCommand() && this.subPanel != null && this.actionType == 11) {
            this.subPanel.reset();
            this.subPanel = null;
            this.advanceStep();
        }
    }
    
    /**
     * After chooseTalk, choiceFlag false sends play to firstChoiceStep and true keeps the next
     * step. In other modes a set choiceFlag steps back one, so the step just run repeats: stepNum
     * 4 becomes 3 and step 3 runs again. The flag is cleared either way, so it answers once.
     */
    public final void start() {
        if (this.mode == 14) {
            if (!StoryScene.choiceFlag) {
                this.stepNum = this.firstChoiceStep;
            }
            StoryScene.choiceFlag = false;
        }
        else if (StoryScene.choiceFlag) {
            --this.stepNum;
            if (this.stepNum < 0) {
                this.stepNum = 0;
            }
            StoryScene.choiceFlag = false;
        }
        this.advanceStep();
    }
    
    public final void setPaused(final boolean paused) {
    }
    
    public final void stop() {
    }
}
