/*
 * Runs the full-screen flow for buying one item by SMS, from the price and offer text through
 * sending, failure or success, up to handing over the reward. A small state machine in `state`
 * ties the methods together: `commandAction` reacts to soft keys and starts sends, `update` polls
 * the `MyMidlet` send flags and moves between states, and `draw` renders whichever state is
 * current. Progress is kept in the static `GameMainCanvas.itemCounts`, so a purchase that needs
 * several messages resumes on a new screen. On success `applyReward` changes shared game statics
 * and party stats and then saves.
 */
package unnamed;

import com.GameMainCanvas;
import com.MyMidlet;
import com.Player;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SmsSendScreen extends BaseScreen {
    private GameMainCanvas game;
    private int width = 240;
    private int height = 320;

    /**
     * Parallel arrays (prices, labels, descriptions, rates) read at `itemIndex`; the price is the
     * number of messages required.
     */
    private ItemTable itemInfo;
    /**
     * 0 offer text, 1 sending, 2 send failed, 3 sent and done, 4 permission prompt, -1 left the
     * screen.
     */
    private int state;

    public int itemIndex;
    private boolean sendFinished;
    private boolean returnToMenu = true;
    private int scrollOffset;
    /**
     * True until the first permission message has gone through; it decides whether the left key
     * first leads to the prompt in state 4.
     */
    private boolean free = true;
    private String message = "";
    private String prefixText = "短信点播信息搜索业务看使用技巧,获送";
    // Variant of the last equipment set handed out as a reward
    private int variant = 0;

    public SmsSendScreen(GameMainCanvas game, int itemIndex, ItemTable itemInfo) {
        this.game = game;
        this.itemIndex = itemIndex;
        this.itemInfo = itemInfo;
        // A count above zero means earlier messages for this item were already sent, so the free
        // permission step is skipped and the flow resumes the paid sequence.
        if (GameMainCanvas.itemCounts[this.itemIndex] > 0) {
            free = false;
        }
        load();
    }

    public final boolean isSendFinished() {
        return sendFinished;
    }

    /**
     * Always reports success; nothing is loaded.
     */
    public final boolean load() {
        return true;
    }

    public final void draw(Graphics graphics) {
        int textOffset;

        // Colour 0 clears the 240x320 area to black, and 16777215 (0xFFFFFF) sets white for the
        // text that follows.
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);

        // `message` is rebuilt on every frame from the current price, so it follows `free` as soon
        // as `update` clears it; the free variant adds a sentence about the first message being
        // free.
        if (free) {
            message = new StringBuffer()
                    .append("，1元/条，合计")
                    .append(this.itemInfo.prices[this.itemIndex])
                    .append("元（不含通信费），点击“确定”开始享受服务，返回则不扣费。")
                    .append("客服电话:13800000000。")
                    .append("第一条免费短信是用来接收免费游戏信息。")
                    .toString();
        } else {
            message = new StringBuffer()
                    .append("，1元/条，合计")
                    .append(this.itemInfo.prices[this.itemIndex])
                    .append("元（不含通信费），客服电话:13800000000。")
                    .toString();
        }

        switch (this.state) {
            case 0:
                String displayText = "";
                System.out.println(new StringBuffer().append(message).append(free).toString());

                if (this.itemInfo.prices[this.itemIndex] == 0) {
                    displayText = new StringBuffer()
                            .append(this.itemInfo.labels[this.itemIndex])
                            .append(this.itemInfo.descriptions[this.itemIndex])
                            .toString();
                } else if (this.itemInfo.prices[this.itemIndex] == 1) {
                    // Single-message items have fixed offer names per index; indexes above 13
                    // leave `displayText` empty.
                    switch (this.itemIndex) {
                        case 0:
                            // When the game's `currentState` is 6, indexes 0 and 1 are offered
                            // under different names than in other states.
                            if (this.game.currentState == 6) {
                                displayText = new StringBuffer()
                                        .append(prefixText)
                                        .append(" 死亡复活（超爽）（贴心）,只需要发送")
                                        .append(this.itemInfo.prices[this.itemIndex])
                                        .append("条短信")
                                        .append(message).toString();
                            } else {
                                displayText = new StringBuffer()
                                        .append(prefixText)
                                        .append("超爽无敌药（超爽）,只需要发送")
                                        .append(this.itemInfo.prices[this.itemIndex])
                                        .append("条短信")
                                        .append(message).toString();
                            }
                            break;
                        case 1:
                            if (this.game.currentState == 6) {
                                displayText = new StringBuffer()
                                        .append(prefixText)
                                        .append("“灭”技（超爽）（贴心）,只需要发送")
                                        .append(this.itemInfo.prices[this.itemIndex])
                                        .append("条短信")
                                        .append(message).toString();
                            } else {
                                displayText = new StringBuffer()
                                        .append(prefixText)
                                        .append("提高等级（超爽）,只需要发送")
                                        .append(this.itemInfo.prices[this.itemIndex])
                                        .append("条短信")
                                        .append(message).toString();
                            }
                            break;
                        case 2:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("掉落翻倍（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 3:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("技能点（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 4:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("超值炫酷套装,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 5:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("获取超爽白花花银两,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 6:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("属性点（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 7:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("开通记录存储（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 8:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("双倍经验（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 9:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("等级上限（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 10:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("避怪。骑马（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 11:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("人品大爆发（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 12:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("优惠大礼包（超爽）,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                        case 13:
                            displayText = new StringBuffer()
                                    .append(prefixText)
                                    .append("消除装备等级限制,只需要发送")
                                    .append(this.itemInfo.prices[this.itemIndex])
                                    .append("条短信")
                                    .append(message).toString();
                            break;
                    }
                } else {
                    // Items costing more than one message also show progress, for example price 3
                    // with `itemCounts` 1 gives "sent 1, need 2 more".
                    displayText = new StringBuffer()
                            .append(prefixText)
                            .append(this.itemInfo.labels[this.itemIndex])
                            .append(",只需要发送")
                            .append(this.itemInfo.prices[this.itemIndex])
                            .append("条短信")
                            .append(message).append("\n")
                            .append("您已经发送了")
                            .append(GameMainCanvas.itemCounts[this.itemIndex])
                            .append("条。您还需要发送")
                            .append(this.itemInfo.prices[this.itemIndex] - GameMainCanvas.itemCounts[this.itemIndex])
                            .append("条。").toString();
                }

                // The text box is 230 wide and 320 minus font height minus 30 tall. While
                // `drawTextBlock` returns a positive value the text scrolls 2 pixels per frame;
                // once `scrollOffset` reaches that value it is set to minus the box height (-274
                // with a 16-pixel font), so the text starts again from below the box.
                if ((textOffset = GameUtils.drawTextBlock(
                        graphics, displayText, 5, 5, 230,
                        320 - graphics.getFont().getHeight() - 30, 16777215, this.scrollOffset)) > 0) {
                    this.scrollOffset += 2;
                    if (this.scrollOffset >= textOffset) {
                        this.scrollOffset =
                                -(320 - graphics.getFont().getHeight() - 30);
                    }
                }

                // The left confirm label is drawn only for items that cost something.
                if (this.itemInfo.prices[this.itemIndex] != 0) {
                    graphics.drawString("确定", 5, this.height
                                    - graphics.getFont().getHeight() - 5,
                            0);
                }
                graphics.drawString(
                        "返回",
                        this.width - graphics.getFont().stringWidth("返回") - 5,
                        this.height - graphics.getFont().getHeight() - 5,
                        0);
                break;

            case 1:
                // Shown while `update` waits for the send flags to change.
                GameUtils.drawClippedText(graphics, "正在发送，请稍后", 20, 20,
                        this.width - 40, this.height - 40,
                        GameUtils.defaultFont, 16777215);
                break;

            case 2:
                // "Continue sending" on the left resends from state 2; the right key leaves the
                // screen.
                GameUtils.drawClippedText(graphics, "发送失败，请检查网络", 20, 20,
                        this.width - 40, this.height - 40,
                        GameUtils.defaultFont, 16777215);
                graphics.drawString("继续发送", 5, this.height
                                - graphics.getFont().getHeight() - 5,
                        0);
                graphics.drawString(
                        "返回",
                        this.width - graphics.getFont().stringWidth("返回") - 5,
                        this.height - graphics.getFont().getHeight() - 5,
                        0);
                break;

            case 3:
                // Only the right key is drawn here; it is the key that grants the reward in
                // `commandAction`.
                GameUtils.drawClippedText(graphics, "发送成功，数据已保存", 20, 20,
                        this.width - 40, this.height - 40,
                        GameUtils.defaultFont, 16777215);
                graphics.drawString(
                        "返回",
                        this.width - graphics.getFont().stringWidth("返回") - 5,
                        this.height - graphics.getFont().getHeight() - 5,
                        0);
                break;

            case 4:
                // Permission prompt before the first message; only the left key is drawn, and
                // `commandAction` acts only on the left command in this state.
                GameUtils.drawClippedText(graphics,
                        "龙腾战国传奇请求许可接收游戏信息，是否继续？", 20, 20, this.width - 40,
                        this.height - 40, GameUtils.defaultFont, 16777215);
                graphics.drawString("确定", 5, this.height
                                - graphics.getFont().getHeight() - 5,
                        0);
                break;
        }
    }

    /**
     * Grants the effect tied to `rewardId`, normally the item just paid for, while 14 and 15 are
     * bonus bundles given at spending thresholds. Each case changes shared statics or party
     * members, and the game is saved at the end.
     */
    private void applyReward(int rewardId) {
        switch (rewardId) {
            case 0:
                this.game.inventory.addToSlot(
                        this.game.inventory.findCard(9), 10, 0, 0, 0);
                GameMainCanvas.money += 10;
                break;

            case 1:
                for (int index = 0; index < game.party.team.length; index++) {
                    int step;

                    // Adds up to 4 levels without passing `levelCap`: level 40 with cap 50 gains
                    // 4, level 48 gains 2. Level 46 also gains 4, since 50 is not below 50 and the
                    // cap minus the level is 4 as well.
                    if (this.game.party.team[index].stats.getLevel() + 4 < PlayerStats.levelCap) {
                        step = 4;
                    } else {
                        step = PlayerStats.levelCap - this.game.party.team[index].stats.getLevel();
                    }

                    this.game.party.team[index].stats.setLevel(this.game.party.team[index].stats.getLevel() + step);
                    // `npcStats[index]` mirrors the changes to the party member: column 1 levels,
                    // column 0 points, column 2 victories, as the other cases also write them.
                    GameMainCanvas.npcStats[index][1] += step;
                    // Each level gained also gives 4 points (step shifted left by 2), so 2 levels
                    // give 8.
                    this.game.party.team[index].stats.addPoints(step << 2);
                    this.game.party.team[index].stats.addVictories(step);
                }
                break;

            case 2:
                // Doubles the value on every purchase, so buying it twice multiplies it by 4.
                GameMainCanvas.speedLevel <<= 1;
                break;

            case 3:
                for (int index = 0; index < game.party.team.length; index++) {
                    this.game.party.team[index].stats.addVictories(15);
                    GameMainCanvas.npcStats[index][2] += 15;
                }
                break;

            case 4:
                // The next variant comes from the last variant recorded in `equipmentList`, which
                // stores them as strings. An empty list gives 1, so 1 % 5 + 7 = 8; a last entry of
                // 8 gives 9 % 5 + 7 = 11. The result always lies in 7..11.
                variant = ((GameMainCanvas.equipmentList.size() == 0) ? 0
                        : Integer.parseInt((String) GameMainCanvas.equipmentList.elementAt(GameMainCanvas.equipmentList.size() - 1))) + 1;
                variant = (variant % 5) + 7;
                // The same variant goes into five goods spaced 11 slots apart.
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[9], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[20], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[31], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[42], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[53], 5, variant, 10, 75);
                // Recording the variant makes the next set purchase derive a different variant
                // from this one.
                GameMainCanvas.equipmentList.addElement(Integer.toString(variant));
                break;

            case 5:
                this.game.inventory.advanceRound(50000);
                GameMainCanvas.gold += 50000;
                break;

            case 6:
                for (int index = 0; index < game.party.team.length; index++) {
                    this.game.party.team[index].stats.addPoints(15);
                    GameMainCanvas.npcStats[index][0] += 15;
                }
                break;

            case 7:
                // Sets the first of the three `stateFlags` that is still 0; once all three are 1,
                // only the save runs.
                for (int index = 0; index < 3; index++) {
                    if (this.game.stateFlags[index] == 0) {
                        this.game.stateFlags[index] = 1;
                        break;
                    }
                }
                // Saves and returns here, so the common save at the end of the method is not
                // reached for this case.
                this.game.saveGameData();
                return;

            case 8:
                GameMainCanvas.attackLevel <<= 1;
                break;

            case 9:
                PlayerStats.levelCap = 70;
                break;

            case 10:
                GameMainCanvas.isFlagC = true;
                GameMainCanvas.isFlagD = true;
                break;

            case 11:
                GameMainCanvas.defenseLevel <<= 1;
                break;

            case 12:
                this.game.inventory.advanceRound(3000);
                GameMainCanvas.gold += 3000;
                GameMainCanvas.attackLevel <<= 1;
                GameMainCanvas.isFlagC = true;
                GameMainCanvas.isFlagD = true;
                GameMainCanvas.defenseLevel <<= 1;

                // Same set-variant logic as case 4, combined with the gold, doubling and flag
                // effects of other cases, plus one level on four item indexes.
                variant = ((GameMainCanvas.equipmentList.size() == 0) ? 0
                        : Integer.parseInt((String) GameMainCanvas.equipmentList.elementAt(GameMainCanvas.equipmentList.size() - 1))) + 1;
                variant = (variant % 5) + 7;
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[9], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[20], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[31], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[42], 5, variant, 10, 75);
                this.game.inventory.addToSlot(this.game.inventory.getGoods()[53], 5, variant, 10, 75);
                GameMainCanvas.equipmentList.addElement(Integer.toString(variant));
                GameMainCanvas.itemLevels[10]++;
                GameMainCanvas.itemLevels[4]++;
                GameMainCanvas.itemLevels[8]++;
                GameMainCanvas.itemLevels[11]++;
                break;

            case 13:
                GameMainCanvas.isPlaying = true;
                GameMainCanvas.turnCount += 5;
                break;

            case 14:
                this.game.inventory.advanceRound(50000);
                GameMainCanvas.gold += 50000;
                // Bonus at 10 of cumulative spending: each member gets 10 points and 5 victories,
                // mirrored in `npcStats` columns 0 and 2.
                for (int index = 0; index < game.party.team.length; index++) {
                    this.game.party.team[index].stats.addPoints(10);
                    this.game.party.team[index].stats.addVictories(5);
                    GameMainCanvas.npcStats[index][0] += 10;
                    GameMainCanvas.npcStats[index][2] += 5;
                }

                this.game.inventory.addToSlot(
                        this.game.inventory.findCard(9), 5, 0, 0, 0);
                GameMainCanvas.money += 5;
                break;

            case 15:
                // Bonus at 30 of cumulative spending, twice the size of the 10 bonus.
                System.out.println("用了30块钱了送东西给你啦");
                this.game.inventory.advanceRound(100000);
                GameMainCanvas.gold += 100000;
                for (int index = 0; index < game.party.team.length; index++) {
                    this.game.party.team[index].stats
                            .addPoints(20);
                    this.game.party.team[index].stats
                            .addVictories(10);
                    GameMainCanvas.npcStats[index][0] +=
                            20;
                    GameMainCanvas.npcStats[index][2] +=
                            10;
                }

                this.game.inventory.addToSlot(
                        this.game.inventory.findCard(9), 15, 0, 0, 0);
                GameMainCanvas.money += 15;
                break;
        }
        // Persists every reward except case 7, which saved and returned earlier.
        game.saveGameData();
    }

    /**
     * Called each frame; only state 1 acts, turning the `MyMidlet` send flags into the next state.
     */
    public final void update() {
        switch (state) {
            case 0:
                break;

            case 1:
                // Both flags true counts as a successful send; `sendoff` true with `sendOver`
                // false counts as a failure, and state 1 stays put while `sendoff` is false.
                if (MyMidlet.sendOver && MyMidlet.sendoff) {
                    state = 3;
                    // A successful permission message only switches to paid mode and goes back to
                    // the offer; it does not count toward the price.
                    if (free) {
                        state = 0;
                        free = false;
                        System.out.println(new StringBuffer().append(message)
                                .append(free).toString());
                        return;
                    }

                    // Each paid message is counted in the shared static, so progress outlives this
                    // screen. With price 2 the first success returns to state 0 for another send,
                    // and the second leaves state 3 in place.
                    GameMainCanvas.itemCounts[this.itemIndex]++;
                    if (GameMainCanvas.itemCounts[this.itemIndex] < this.itemInfo.prices[this.itemIndex]) {
                        state = 0;
                    }
                } else {
                    if (!MyMidlet.sendOver && MyMidlet.sendoff) {
                        this.state = 2;
                    }
                }
                break;
        }
    }

    /**
     * Clears the midlet's sending flag and marks the screen as finished, which callers read
     * through `isSendFinished`.
     */
    public final void reset() {
        MyMidlet.isSendMesage = false;
        this.sendFinished = true;
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Maps soft-key commands to transitions of the current state; states 1 and -1 ignore all keys.
     */
    public final void commandAction(Command command) {
        // Indexes 14 and 15 are the bonus bundles granted inside state 3, so the left key cannot
        // start a purchase of them.
        if (command == this.game.softKeys.getLeftCommand() && (itemIndex == 14 || itemIndex == 15)) {
            return;
        }

        switch (this.state) {
            case 0:
                // Any key on the offer screen restarts scrolling from the top.
                this.scrollOffset = 0;
                // In free mode the left key goes to the permission prompt first; otherwise it
                // sends a paid message right away.
                if (this.free) {
                    if (command == this.game.softKeys.getLeftCommand()) {
                        this.state = 4;
                    }
                } else if (command == this.game.softKeys.getLeftCommand()) {
                    this.state = 1;
                    MyMidlet.message = "55";
                    MyMidlet.address = "106600000";
                    MyMidlet.sendMsg();
                }

                // The right key leaves without granting anything; messages already counted stay in
                // `itemCounts`.
                if (command == this.game.softKeys.getRightCommand()) {
                    this.returnToMenu = true;
                    this.state = -1;
                    reset();
                }
                break;

            // Retry resends with the message and address that are still stored in `MyMidlet`.
            case 2:
                if (command == this.game.softKeys.getLeftCommand()) {
                    this.state = 1;
                    MyMidlet.sendMsg();
                } else if (command == this.game.softKeys.getRightCommand()) {
                    this.returnToMenu = true;
                    this.state = -1;
                    reset();
                }
                break;

            case 3:
                if (command == this.game.softKeys.getRightCommand()) {
                    // Cumulative spending grows by `Player.price` times the item's message count.
                    // Because of the else-if, one confirmation grants at most one bonus: going
                    // from 0 to 35 at once gives the 10 bonus now and the 30 bonus after the next
                    // purchase.
                    GameMainCanvas.experience += Player.price * this.itemInfo.prices[this.itemIndex];
                    if (GameMainCanvas.experience >= 10 && GameMainCanvas.itemCounts[14] == 0) {
                        this.applyReward(14);
                        // `itemCounts` slots 14 and 15 act as once-only markers, so each bonus is
                        // granted a single time.
                        GameMainCanvas.itemCounts[14] = 1;
                    } else if (GameMainCanvas.experience >= 30 && GameMainCanvas.itemCounts[15] == 0) {
                        this.applyReward(15);
                        GameMainCanvas.itemCounts[15] = 1;
                    }

                    // The counter is reset so the item can be bought again from zero, the purchase
                    // level is raised, and then the reward is applied and saved.
                    this.returnToMenu = false;
                    GameMainCanvas.itemCounts[this.itemIndex] = 0;
                    GameMainCanvas.itemLevels[this.itemIndex]++;
                    this.applyReward(this.itemIndex);
                    this.state = -1;
                    reset();
                }
                break;

            case 4:
                if (command == this.game.softKeys.getLeftCommand()) {
                    // The permission message text comes from `Player.getSmsNumber` applied to the
                    // item's rate.
                    MyMidlet.message = Player.getSmsNumber(this.itemInfo.rates[this.itemIndex]);
                    MyMidlet.address = "106600000000";
                    this.state = 1;
                    MyMidlet.sendMsg();
                }
                break;
        }
        // Logs the resulting state after each command.
        System.out.println(new StringBuffer().append("sendStatesendState")
                .append(this.state).toString());
    }
}
