/*
 * Runs a turn-based battle: it places the fighters, picks who acts by the speed each has left in
 * the round, drives either the hero command menu or a monster's action script, plays the chosen
 * action's effect frames, then applies the hit, skill or item and settles rewards once a side is
 * gone. Cards flagged ally are the monsters the AI plays and the rest are the heroes, so allyCount
 * and enemyCount count them in that sense. The addCombatant calls must come before
 * onStateChanged(true), which lays out the sides from the counts they build. After that each
 * update call moves phaseState from 0 (choosing) to 1, 2 or 3 (attack, skill, item), then to 4
 * (waiting for animations) and back to 0. Notices, toasts and dialogs pause the turn flow until
 * they are read or time out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * drawItem, paintCell, paintCellExtra and isSelectable are public and read menuController's
 * current depth and lists, so they paint whatever list the hero menu is showing.
 */
public final class BattleScreen extends BaseScreen {

    /**
     * Screen effect state set by effect frame events: 2 shakes the backdrop, 3 to 6 paint a
     * one-frame colour overlay, 7 to 10 toggle a solid flash, 11 and 12 toggle which fighters are
     * hidden. render returns it to 0 once handled.
     */
    private int sceneState;
    /**
     * Counts render calls since the last setScene, so the shake steps one offset pair per rendered
     * frame.
     */
    private int sceneTick;

    /**
     * Passed to Assets.fillItemList whenever the hero opens the item list.
     */
    private static final short[] slotOrder = {
        0, 1, 2, 3, 4, 5
    };

    public String backdropName;

    /**
     * Messages shown one at a time before any turn runs; update shows the next only when no notice
     * is waiting and the previous dialog has closed.
     */
    public RingBuffer pendingDialogs   = new RingBuffer(20);

    /**
     * Messages shown by finishBattle once one side is gone, one per call and before the battle is
     * settled.
     */
    public RingBuffer closingDialogs = new RingBuffer(20);

    /**
     * Every fighter in the order addCombatant received them, so a card's slot equals its index
     * here. It is only cleared when the screen closes, never dequeued, which keeps slots valid for
     * the whole battle.
     */
    private RingBuffer combatants = new RingBuffer(10);

    /**
     * Fighters still in play on each side. Both are rebuilt in handleSpecialEvent before each turn
     * is chosen, and pickCombatantIndex relies on them matching the living, unfled cards.
     */
    private int enemyCount;

    private int allyCount;

    /**
     * The four lists the hero menu can show, in the order menuController gets them: 0 commands, 1
     * skills, 2 items, 3 target candidates. Their position is the list index getListIndex returns.
     */
    private Vector categoryList = new Vector();

    private Vector skillList  = new Vector();

    private Vector itemList   = new Vector();

    private Vector candidateList = new Vector();

    private Vector noticeTargets = new Vector();

    /**
     * Top y of the menu lists: four text lines plus 5 pixels above the bottom of the view.
     */
    private final short menuTop = (short)(Screen.viewHeight - 4 * Screen.lineHeight - 5);

    /**
     * Each layout row holds seven numbers for the list at the same index; menuTop is the last of
     * each.
     */
    private ListMenu menuController = new ListMenu(
            new Vector[] { categoryList, skillList, itemList, candidateList },
            new short[][] {
                {34, 4, 0, 1, 1, 4, menuTop},
                {228, 4, 0, 1, 0, 6, menuTop},
                {228, 4, 0, 1, 0, 6, menuTop},
                {127, 3, 0, 1, 0, 45, menuTop}
    });

    /**
     * Height of the hero status panel at the bottom; drawMenuBar places the command bar 23 pixels
     * above it.
     */
    private int menuHeight = 54;

    // x/y pairs; the block for a side of n fighters starts at n * n - n
    private short[] allyPositions = {
        45,  178,
        65,  129,
        65,  226,
        65,  129,
        35,  178,
        65,  226
    };

    /**
     * Same layout as allyPositions for the heroes; their x values sit at the right of the view,
     * while the ally (monster) side stands at the left.
     */
    private short[] enemyPositions = {
        194, 178,
        175, 129,
        181, 226,
        175, 129,
        204, 178,
        181, 226
    };

    /**
     * The fighter whose turn is being chosen: the hero whose menu is open, or the monster inside
     * chooseEnemyAction. resetSelection clears it as soon as prepareAction has built the action,
     * so a null value with phaseState 0 means a new turn must be picked.
     */
    private Card activeTarget;

    /**
     * The fighter carrying out the current action. It stays set through phases 1 to 4 after
     * activeTarget is cleared, so advanceAction and the apply methods can still reach the
     * attacker.
     */
    private Card actingCombatant;

    /**
     * Set only by a successful retreat, which also zeroes enemyCount so handleSpecialEvent ends
     * the battle.
     */
    private boolean playerFled;
    /**
     * Set once settleBattle has run, so the outcome is settled only once and update can release
     * the queue lock.
     */
    private boolean battleOver;
    /**
     * True while this battle holds one count of game.inputLockCount; update drops it when the last
     * notice after the battle is read.
     */
    private boolean holdingQueue;
    /**
     * 0 choosing, 1 attack, 2 skill, 3 item, 4 waiting for every target to be ready before the
     * turn ends.
     */
    private int phaseState;
    /**
     * The item or skill id of the action in progress; it is 0 for a plain attack.
     */
    private int phaseParam;

    /**
     * One-line messages; update shows them one at a time as a toast for 10 updates each, and the
     * turn flow stops meanwhile.
     */
    private RingBuffer battleLog = new RingBuffer(30);

    /**
     * Paged messages in the bottom box; render shows up to four, and one press of key 6 removes a
     * page of four.
     */
    private RingBuffer notices = new RingBuffer(20);

    private String toastText;

    /**
     * Targets of the current action, filled by prepareAction. actionResults is parallel to it, so
     * a target group may hold at most four fighters.
     */
    private Vector actors = new Vector(4);

    /**
     * Per target: 0 miss, 1 hit, 2 or 3 critical (2 when the attacker is on the ally side). Skills
     * and items always store 1.
     */
    private int[] actionResults = new int[4];

    /**
     * The music playing when the battle opened, played again when it closes.
     */
    private String bgmName;

    /**
     * Per hero, per menu list: the last chosen row, used to restore the cursor. Indexed by the
     * hero's position in game.cards, so at most four heroes.
     */
    private int[][] lastRows;

    /**
     * Five dx, dy pairs, one per rendered frame while sceneState is 2; the last pair puts the
     * backdrop back at 0, 0.
     */
    private static byte[] shakeOffsets = {
        -2,-2, 2,-2,
        -2, 2, 2,-2,
        0, 0
    };

    /**
     * Current effect frame: 5-byte entries that drawEffectFrames reads, or null before any effect
     * has played.
     */
    private byte[] effectFrames;

    /**
     * 0 places effect entries relative to the first target and chooses lanes relative to it; other
     * values use absolute positions and lanes.
     */
    private int effectKind;

    private int effectTarget;

    /**
     * Updates left for the current toast; while above zero, update does nothing else.
     */
    private int toastTimer;

    /**
     * Counts updates since the last resetSelection and drives every blink and bob in the drawing
     * code.
     */
    private int frameCounter;

    /**
     * Index of the next effect frame to play; it passes the frame count once the effect has
     * finished.
     */
    private int effectTick;

    /**
     * Set when the normal battle music started while opening dialogs may be pending, so update
     * starts it once more when they are gone.
     */
    private boolean bgmStarted;

    /**
     * While true, render leaves the solid flashColor fill in place of the backdrop.
     */
    private boolean screenFlash;

    private int flashColor;

    /**
     * 0 shows every fighter, 1 hides the acting fighter, 2 hides the acting fighter's whole side.
     */
    private int viewMode;

    /**
     * Hero turn mode: 0 uses the menu, 1 attacks the first monster at once, 2 tries to retreat at
     * once.
     */
    private int menuMode;

    /**
     * Revive prompt state in offerRevive: 0 nothing asked, 1 waiting for UpgradeManager to become
     * idle.
     */
    private int stageSlot;

    /**
     * Starts at -1. settleBattle sets it to the screen that UpgradeManager.start gets when a capped
     * fighter qualifies.
     */
    private int stageCounter = -1;

    /**
     * Side sizes when the battle opened. prepareAction finds home positions with these, because
     * the layout was built from them and the live counts drop as fighters fall.
     */
    private int startAllyCount;

    private int startEnemyCount;

    /**
     * Frames spent on the attack approach in phase 1; update sets it to 1 on the first frame and
     * the end of the turn resets it.
     */
    public int actionStep;

    /**
     * Labels for the four command rows; drawMenuBar draws the bar from menufont tiles instead of
     * this text.
     */
    private static String[] menuLabels = {"攻击", "技能", "物品", "撤退"};

    /**
     * The effect id last given to loadEffectImage, unloaded when the next one is loaded; -1 before
     * any.
     */
    private int currentEffect = -1;

    /**
     * Names of sprites this screen loaded for effects, unloaded together by releaseLoadedEffects.
     */
    private RingBuffer loadedImageNames = new RingBuffer(20);

    /**
     * True from the first advanceAction call of an action until update resets it in phase 4.
     */
    private boolean actionStarted;

    /**
     * Set when prepareAction has already loaded an attack's effect, so advanceAction does not load
     * it a second time.
     */
    private boolean effectStarted;

    public BattleScreen(GameCanvas game) {
        super(game);
        // The int array appears to give the list each command row opens: attack goes straight to
        // targets (3), skill and item to their lists (1 and 2), retreat to none (-1).
        GameUtils.fillMenuItems(this.categoryList, menuLabels, null, new int[] {3, 1, 2, -1});
        GameUtils.fillMenuItems(this.noticeTargets, new String[] {""}, null, new int[] {-1});
        this.menuController.padding = 2;
    }

    /**
     * Called with true when the battle opens and false when it closes. Opening loads sprites, lays
     * out and activates the fighters and queues the entry notices; closing unloads those sprites
     * and clears the fighters and side counts for the next battle.
     */
    public final void onStateChanged(boolean created) {
        if (created) {
            // Saved before stopping, so the music can be restored in the close branch.
            this.bgmName = SoundPlayer.getCurrent();
            SoundPlayer.stop();
        }

        if (created) {
            // The caller sets backdropName to a bare name before opening; it is prefixed here.
            // Opening twice without closing would prefix it again.
            this.backdropName = new StringBuffer().append("effect_").append(this.backdropName).toString();
            Assets.loadSprite("/effect.bin", this.backdropName);
        } else {
            // Effect sprites go first, then the backdrop, so nothing loaded for the battle is
            // kept.
            this.releaseLoadedEffects();
            Assets.unload(this.backdropName);
            this.backdropName = null;
            System.gc();
        }
        System.gc();
        if (created) {
            loadBattleImages();
        }

        for (int i = 0; i < this.combatants.size; i++) {
            Card card = (Card)this.combatants.getAt(i);
            if (created) {
                if (card.ally) {
                    // The last number differs by side: 2 for the monsters on the ally side, 3 for
                    // heroes.
                    Assets.loadSprite("/fighter.bin", card.spriteName, 2);
                } else {
                    Assets.loadSprite("/fighter.bin", card.spriteName, 3);
                }
            } else {
                Assets.unload(card.spriteName);
            }
            System.gc();
        }

        if (created) {
            // The battle holds the command queue until its last notices are read, so the screen
            // change settleBattle queues (and a script's commands after its battle) wait for it.
            this.game.inputLockCount++;
            this.holdingQueue = true;
            // Four heroes by five lists; a new battle starts every remembered cursor at row 0.
            this.lastRows = new int[4][5];
            resetSelection(0, 0);
            this.battleLog.clear();
            this.notices.clear();
            this.stageSlot = 0;
            // Index of the fighter within its own side, counted separately for each side.
            int allySlotIdx = 0, enemySlotIdx = 0;
            for (int i = 0; i < this.combatants.size; i++) {
                Card card;
                if ((card = (Card)this.combatants.getAt(i)).ally) {
                    // Index of the first coordinate in allyPositions; for two fighters the second
                    // gets 2 + 2 = 4, the pair 65, 226.
                    int posBase = this.allyCount * this.allyCount - this.allyCount + 2 * allySlotIdx;
                    card.laneIndex = allySlotIdx;
                    // With two fighters the second skips lane 1, so the pair stand in lanes 0 and
                    // 2; a lone fighter is put in lane 1, the middle row.
                    if (this.allyCount == 2 && allySlotIdx == 1) allySlotIdx++;
                    card.lane = allySlotIdx++;
                    if (this.allyCount == 1) card.lane = 1;
                    card.setPosition(this.allyPositions[posBase], this.allyPositions[posBase + 1]);
                    this.notices.enqueue(new StringBuffer().append(card.displayName).append("出现").toString());
                } else {
                    int posBase = this.enemyCount * this.enemyCount - this.enemyCount + 2 * enemySlotIdx;
                    card.laneIndex = enemySlotIdx;
                    if (this.enemyCount == 2 && enemySlotIdx == 1) enemySlotIdx++;
                    card.lane = enemySlotIdx++;
                    if (this.enemyCount == 1) card.lane = 1;
                    card.setPosition(this.enemyPositions[posBase], this.enemyPositions[posBase + 1]);
                }
                card.setActive(true);
                // Fills each fighter's remaining speed (stat 10, slot 4) from its effective speed,
                // so every fighter can act in the first round.
                card.setStat(10, 4, card.getEffectiveStat(10), true);
            }
            this.notices.enqueue("进入战斗");
            this.screenFlash = false;
            this.startAllyCount = this.allyCount;
            this.startEnemyCount = this.enemyCount;
            this.menuMode = 0;
        } else {
            this.pendingDialogs.clear();
            this.closingDialogs.clear();
            this.combatants.clear();
            this.allyCount = 0;
            this.enemyCount = 0;
            this.playerFled = false;
            this.battleOver = false;
        }

        System.gc();

        if (created) {
            // Mode 1 is also the only mode that allows retreating; it plays its own music and
            // never restarts it in update.
            if (this.game.mode == 1) {
                SoundPlayer.play("2.mid", -1);
                this.bgmStarted = false;
                return;
            }
            if (this.pendingDialogs.size > 0) {}
            SoundPlayer.play("1.mid", -1);
            this.bgmStarted = true;
            return;
        }
        // With no saved music the player stops, so the battle music never outlives the screen.
        if (this.bgmName != null) {
            SoundPlayer.play(this.bgmName, -1);
            return;
        }
        SoundPlayer.stop();
    }

    /**
     * Enters a phase and ends the current choice: activeTarget is dropped and frameCounter
     * restarts at 0.
     */
    private void resetSelection(int newPhase, int param) {
        this.phaseState = newPhase;
        this.phaseParam = param;
        this.activeTarget = null;
        this.frameCounter = 0;
    }

    private void setScene(int state) {
        this.sceneState = state;
        this.sceneTick = 0;
    }

    /**
     * Must be called before onStateChanged(true); the counts it builds decide the layout and the
     * first turn.
     */
    public final void addCombatant(Card card) {
        // Taken before enqueue, so the slot equals the card's index in combatants.
        card.slot = this.combatants.size;
        if (card.ally) {
            this.allyCount++;
        } else {
            this.enemyCount++;
        }
        card.active = true;
        card.fled = false;
        this.combatants.enqueue(card);
    }

    /**
     * Makes monster id of /monster.bin (tools/MakeData.java: an int count, then the monsters
     * in Card.read's form, its drops as id, chance pairs and its actions as the script
     * chooseEnemyAction runs). It joins the side the AI plays, which the battle calls ally.
     */
    public static Card loadMonster(int id) {
        Card monster = null;
        GameUtils.openResource("/monster.bin", -1);
        try {
            GameUtils.input.readInt();
            for (int i = 0; i <= id; i++) {
                monster = Card.read(GameUtils.input);
            }
        } catch (Exception e) {
            throw new RuntimeException("monster " + id);
        } finally {
            GameUtils.closeInput();
        }
        // Monsters from the file always join the ally side; an id below 0 leaves monster null
        // here.
        monster.ally = true;
        return monster;
    }

    /**
     * Fills target with the fighters of one side that match the dead flag and have not fled. Their
     * nextList is reset to 0, and handleBattleInput later reads it as a row cursor.
     */
    private void collectCombatants(Vector target, boolean ally, boolean dead) {
        target.removeAllElements();
        for (int i = 0; i < this.combatants.size; i++) {
            Card card;
            if ((card = (Card)this.combatants.getAt(i)).ally == ally
                    && card.dead == dead
                    && !card.fled) {
                card.nextList = 0;
                target.addElement(card);
            }
        }
    }

    /**
     * Picks uniformly among the living, unfled fighters of one side and returns the card's slot.
     * With count 3 and a roll of 1, the second matching card is returned. It throws if the count
     * is larger than the number of such fighters.
     */
    private int pickCombatantIndex(boolean ally) {
        int count = ally ? this.allyCount : this.enemyCount;
        int target = GameUtils.randomInt(count);
        for (int i = 0; i < this.combatants.size; i++) {
            Card card;
            if ((card = (Card)this.combatants.getAt(i)).ally == ally && !card.fled && !card.dead) {
                if (target == 0) return card.slot;
                target--;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Returns the slot of the first living, unfled fighter of the side in combatants order,
     * throwing if there is none.
     */
    private int findFirstCombatant(boolean ally) {
        for (int i = 0; i < this.combatants.size; i++) {
            Card card;
            if ((card = (Card)this.combatants.getAt(i)).ally == ally && !card.fled && !card.dead) {
                return card.slot;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Sets game.result and queues the outcome notices. A win is tested here as enemyCount > 0:
     * enemyCount counts the heroes, the side that is not ally (the AI's). When the player flees,
     * enemyCount is 0. A lost stage-0 battle goes back to the field, any other to the game end.
     */
    private void settleBattle() {
        // Exactly one of the two scene changes is queued: the second condition is the negation of
        // the first.
        if (this.playerFled || this.enemyCount > 0 || this.game.stage == 0) {
            this.game.changeScene(new String[] { "stage", String.valueOf(4), "0" }, true);
        }
        if (!this.playerFled && this.enemyCount == 0 && this.game.stage != 0) {
            this.game.changeScene(new String[] { "stage", String.valueOf(0), String.valueOf(2) }, true);
        }

        if (this.playerFled) {
            this.game.result = 0;
            this.notices.enqueue("逃离战斗");
            return;
        }

        if (this.enemyCount > 0) {
            this.game.result = 1;
            this.notices.enqueue("敌人全灭，战斗胜利");
            SoundPlayer.play("3.mid", 1);

            // Only fighters on the ally side count for rewards, dead ones included; a monster that
            // fled gives nothing.
            int totalExp = 0;
            int totalGold = 0;
            IntList enemyDrops = new IntList(20);

            for (int i = 0; i < this.combatants.size; i++) {
                Card member;
                if ((member = (Card)this.combatants.getAt(i)).ally && !member.fled) {
                    totalExp += member.getStat(1, 0);
                    totalGold += member.getStat(18, 0);
                    int dropIdx = 0;
                    // drops holds id, chance pairs with chance in percent: a pair 7, 30 drops item
                    // 7 when the roll 0 to 99 is below 30.
                    while (member.drops != null && dropIdx < member.drops.length) {
                        if (GameUtils.randomInt(100) < member.drops[dropIdx + 1]) {
                            enemyDrops.add(member.drops[dropIdx]);
                        }
                        dropIdx += 2;
                    }
                }
            }

            if (GameConfig.hintsOn && UpgradeManager.isFlagSet(6)) {
                this.notices.enqueue(new StringBuffer().append("获得经验").append(totalExp).append("*2").toString());
                totalExp *= 2;
            } else {
                this.notices.enqueue(new StringBuffer().append("获得经验").append(totalExp).toString());
            }

            // Set to 1 only when a capped hero qualifies for the next unlock; it then sends
            // stageCounter to UpgradeManager.start.
            int levelUpCount = 0;
            for (int i = 0; i < this.combatants.size; i++) {
                Card ally;
                if (!(ally = (Card)this.combatants.getAt(i)).ally) {
                    int level = ally.getStat(0, 0);

                    int[] levelData;
                    // The level table starts with its base level and then holds 8 values per
                    // level, so the cap is its last level: base 1 with 80 values gives 1 + 10 - 1
                    // = 10.
                    int maxLevelCap = (levelData = GameConfig.intTable[ally.classIndex - 1])[0] + (levelData.length - 1) / 8 - 1;

                    boolean canTrainUnion = false;
                    // The caps of intList apply in order of flags 2, 3 and 4: the first unset flag
                    // whose cap is nonzero lowers the cap and names the stageCounter value.
                    if (GameConfig.touchOn) {
                        if (!UpgradeManager.isFlagSet(2)) {
                            if (GameConfig.intList[0] != 0) {
                                maxLevelCap = GameConfig.intList[0];
                                this.stageCounter = 2;
                                canTrainUnion = true;
                            }
                        } else if (!UpgradeManager.isFlagSet(3)) {
                            if (GameConfig.intList[1] != 0) {
                                maxLevelCap = GameConfig.intList[1];
                                this.stageCounter = 3;
                                canTrainUnion = true;
                            }
                        } else if (!UpgradeManager.isFlagSet(4) && GameConfig.intList[2] != 0) {
                            maxLevelCap = GameConfig.intList[2];
                            this.stageCounter = 4;
                            canTrainUnion = true;
                        }
                    }

                    if (level < maxLevelCap) {
                        // Passing false adds the amount, the same form applyGroupHits uses with a
                        // negative MP cost; a capped hero gets no experience.
                        ally.setStat(1, 4, totalExp, false);
                    } else if (canTrainUnion && GameUtils.randomInt(1) == 0) {
                        levelUpCount = 1;
                    }

                    // Called for every hero, but levelUp only acts once the stored experience
                    // reaches the requirement, so at most one level is gained per battle.
                    levelUp(ally, level + 1, levelData);
                }
            }

            if (GameConfig.hintsOn && UpgradeManager.isFlagSet(6)) {
                this.notices.enqueue(new StringBuffer().append("获得金钱").append(totalGold).append("*2").toString());
                totalGold *= 2;
            } else {
                this.notices.enqueue(new StringBuffer().append("获得金钱").append(totalGold).toString());
            }
            boolean goldAdded = this.game.addGold(totalGold);

            for (int i = 0; i < enemyDrops.size; i++) {
                // A drop rolled more than once is handled once per roll, each time checked against
                // the count of 99.
                Item drop = Assets.getItem(enemyDrops.get(i));
                this.notices.enqueue(new StringBuffer().append("获得(").append(drop.name).toString());
                if (drop.count >= 99) {
                    this.notices.enqueue("已达该物品上限");
                } else {
                    Assets.addItem(drop.id, 1);
                }
            }

            // Without an unlock, the flow of step 5 starts only when addGold returned false, and
            // it gets the gold amount.
            if (levelUpCount == 0) {
                if (!goldAdded) {
                    UpgradeManager.start(5, totalGold);
                }
                return;
            }
            UpgradeManager.start(this.stageCounter, -1);
        } else {
            this.game.result = 0;
            this.notices.enqueue("我方全灭，战斗失败");
        }
    }

    /**
     * Raises one hero by one level when its stored experience (stat 1, slot 4) has reached the
     * requirement (stat 1, slot 0); otherwise it does nothing.
     */
    private void levelUp(Card ally, int newLevel, int[] levelData) {
        if (ally.getStat(1, 4) >= ally.getStat(1, 0)) {
            // each level occupies 8 values after the leading base level
            int offset = (newLevel - levelData[0]) * 8 + 1;
            // Reaching level 2 from a table whose base is 1 reads the block at 9 to 16.
            ally.setStat(0, 0, newLevel, true);
            // Keeps what is left over past the requirement: 130 stored against 100 needed leaves
            // 30.
            ally.setStat(1, 4, ally.getStat(1, 4) % ally.getStat(1, 0), true);
            ally.setStat(1, 0, levelData[offset], true);
            // These calls pass false, so the table's values are added to each stat's base.
            ally.setStat(2, 0, levelData[offset + 1], false);
            ally.setStat(4, 0, levelData[offset + 2], false);
            ally.setStat(6, 0, levelData[offset + 3], false);
            ally.setStat(7, 0, levelData[offset + 4], false);
            ally.setStat(8, 0, levelData[offset + 5], false);
            ally.setStat(12, 0, levelData[offset + 6], false);
            ally.setStat(10, 0, levelData[offset + 7], false);

            // Recomputes slot 3 of each stat row from row 2 on as (base + bonus) * percent / 100,
            // for example (100 + 20) * 110 / 100 = 132.
            for (int i = 2; i < ally.statRows.length; i++) {
                int[] row;
                (row = ally.statRows[i])[3] = (row[0] + row[1]) * row[2] / 100;
            }
            // Current HP and MP take the new maximums, so a level-up heals fully and revives.
            ally.setStat(3, 0, ally.getStat(2, 3), true);
            ally.setStat(5, 0, ally.getStat(4, 3), true);
            ally.dead = false;
            this.notices.enqueue(new StringBuffer().append(ally.displayName).append("(等级提升").toString());

            // Pairs of level, skill id; every pair matching the new level teaches its skill. This
            // table is read by classIndex, while the level table uses classIndex - 1.
            short[] unionTable = GameConfig.shortTable[ally.classIndex];
            int currentLevel = ally.getStat(0, 0);
            for (int i = 0; i < unionTable.length; i += 2) {
                if (unionTable[i] == currentLevel) {
                    Item skill = Assets.getItem(unionTable[i + 1]);
                    this.game.addSkill(ally.classIndex, true, skill.id);
                    this.notices.enqueue(new StringBuffer().append("领悟(").append(skill.name).toString());
                }
            }
        }
    }

    /**
     * Returns the position in game.cards, or -1. That -1 would overflow the lastRows array, so
     * this must only get hero cards.
     */
    private int indexOfCombatant(Card target) {
        for (int i = 0; i < this.game.cards.size(); i++) {
            if (this.game.cards.elementAt(i) == target) return i;
        }
        return -1;
    }

    /**
     * Runs on a hero's turn once no dialog is open. In menuMode 0 it feeds keys to menuController
     * and acts on a confirmed row (result 2) of the list at the current depth; the other modes
     * attack or retreat without the menu.
     */
    private void handleBattleInput() {
        if (!this.game.dialog.isClosed()) return;

        if (this.menuMode == 0) {
            if (this.menuController.depth == 0) {
                // Key repeat is on only at the command row.
                this.menuController.turbo = true;
            } else {
                this.menuController.turbo = false;
            }

            int actionResult = this.menuController.handleInput();
            int currentMenuIdx = this.menuController.depth;
            int itemIdx       = this.menuController.getListIndex(currentMenuIdx);
            int menuItemIdx      = this.menuController.getItemIndex(currentMenuIdx);
            Object selectedItemObj  = this.menuController.getItem(currentMenuIdx);
            // Kept because retreating and prepareAction clear activeTarget, while the cursor
            // bookkeeping below still needs this hero's index.
            Card _self = this.activeTarget;

            switch (itemIdx) {
            case 0:
                if (actionResult != 2) break;
                switch (menuItemIdx) {
                    case 0:
                        collectCombatants(this.candidateList, true, false);
                        break;
                    case 1:
                        // A hero with no skills cannot open the list; pendingSteps of 1 is set
                        // instead.
                        if (this.activeTarget.actions.length < 1) {
                            this.menuController.pendingSteps = 1;
                            break;
                        }
                        Assets.fillSkillList(this.activeTarget.actions, this.skillList, 3);
                        for (int i = 0; i < this.skillList.size(); i++) {
                            Item skillItem;
                            // A skill whose MP cost (effects[2]) is above the hero's current MP
                            // (stat 5) gets nextList -1; it stays listed, paintCell draws it apart
                            // and confirming it does nothing.
                            if ((skillItem = Assets.getItem(((ItemRef)this.skillList.elementAt(i)).id)).effects[2] > this.activeTarget.getStat(5, 0)) {
                                skillItem.nextList = -1;
                            }
                        }
                        break;
                    case 2:
                        Assets.fillItemList(slotOrder, this.itemList, 3);
                        break;
                    case 3:
                        if (this.game.mode == 1) {
                            // Succeeds when the roll 0 to 99 is below the hero's stat 13. Either
                            // way activeTarget is cleared, so the turn is used up.
                            if (GameUtils.randomInt(100) < this.activeTarget.getEffectiveStat(13)) {
                                this.playerFled = true;
                                this.enemyCount = 0;
                            } else {
                                this.battleLog.enqueue("逃跑失败");
                            }
                            this.activeTarget = null;
                        }
                        break;
                    default: break;
                }
                break;
            case 1:
            case 2: {
                if (actionResult != 2) break;
                Item selectedItem = (Item)selectedItemObj;
                if (selectedItem.nextList == -1) break;
                // Skill kinds are offset by 20. A range of 0 or 1 targets living heroes, 2 or 3
                // fallen heroes, and 4 or above the ally side; an odd range hits the whole group,
                // marked on the next list.
                int targetRange = (itemIdx == 1) ? (selectedItem.kind - 20) : selectedItem.kind;
                collectCombatants(this.candidateList, targetRange > 3, targetRange == 2 || targetRange == 3);
                this.menuController.setMarked(this.menuController.depth + 1, selectedItem.kind % 2 > 0);
                // With no valid target, pendingSteps is set to 1 and no action is built.
                if (this.candidateList.size() < 1) {
                    this.menuController.pendingSteps = 1;
                }
                break;
            }
            case 3:
                if (actionResult != 2) break;
                // The command row chosen at depth 0 tells which kind of action this target list
                // finishes.
                int subMenuType = this.menuController.getItemIndex(0);
                if (subMenuType == 0) {
                    prepareAction(1, ((Card)selectedItemObj).slot, false, 0);
                    break;
                }
                if (subMenuType > 0) {
                    Item selectedItem = (Item)this.menuController.getItem(currentMenuIdx - 1);
                    int rangeType = (subMenuType == 1) ? (selectedItem.kind - 20) : selectedItem.kind;
                    int targetSlot = ((Card)selectedItemObj).slot;
                    // An odd range hits a whole side: -1 means the hero's own side and -2 the
                    // other side, as prepareAction reads them.
                    if (rangeType % 2 == 1) {
                        targetSlot = rangeType > 3 ? -2 : -1;
                    }
                    prepareAction(subMenuType == 2 ? 3 : 2, targetSlot, rangeType == 2 || rangeType == 3, selectedItem.id);
                }
                break;
            default:
                break;
            }

            // remember the last cursor position of each menu per hero
            if (actionResult != 0) {
                int charIdx = indexOfCombatant(_self);
                // On confirm, the chosen row's nextList names the list it opens, clamped to 0 for
                // rows with -1. If this hero chose a different row than last time, the row is
                // stored and the new list opens at 0; if it chose the same row, the new list opens
                // at the row remembered for it, so picking Skill twice returns to the same skill.
                if (actionResult == 2) {
                    int rowCursor;
                    if (selectedItemObj instanceof Item) {
                        rowCursor = ((Item)selectedItemObj).nextList;
                    } else {
                        rowCursor = ((Card)selectedItemObj).nextList;
                    }
                    if (rowCursor < 0) rowCursor = 0;
                    if (this.lastRows[charIdx][itemIdx] != menuItemIdx) {
                        this.lastRows[charIdx][itemIdx] = menuItemIdx;
                        this.menuController.setItemIndex(rowCursor, 0);
                    } else {
                        this.menuController.setItemIndex(rowCursor, this.lastRows[charIdx][rowCursor]);
                    }
                }
                if (actionResult == 3) {
                    this.lastRows[charIdx][itemIdx] = menuItemIdx;
                }
            }
            return;
        }

        if (this.menuMode == 1) {
            // menuMode 1 attacks the first monster at once with no menu.
            prepareAction(1, findFirstCombatant(true), false, 0);
            return;
        }

        // Here menuMode is 2: it attempts a retreat each call, and outside mode 1 nothing happens
        // and the turn waits.
        if (this.game.mode == 1) {
            if (GameUtils.randomInt(100) < this.activeTarget.getEffectiveStat(13)) {
                this.playerFled = true;
                this.enemyCount = 0;
            } else {
                this.battleLog.enqueue("逃跑失败");
            }
            this.activeTarget = null;
        }
    }

    /**
     * Runs a monster's turn from its action script: it may flee, then takes the next entry,
     * chooses the action type and target, and builds the action as the acting fighter. actionIndex
     * walks the script and wraps to the start.
     */
    private void chooseEnemyAction(Card enemy) {
        if (this.game.mode == 1
                && GameUtils.randomInt(100) < enemy.getEffectiveStat(13)) {
            enemy.fled = true;
            this.battleLog.enqueue(new StringBuffer().append(enemy.displayName).append("逃走了").toString());
            return;
        }

        short actionId;
        if ((actionId = enemy.actions[enemy.actionIndex]) < 0) {
            if (actionId == -1) {
                enemy.fled = true;
                this.battleLog.enqueue(new StringBuffer().append(enemy.displayName).append("逃走了").toString());
                return;
            }
            // a negative entry picks one of the following entries at random
            int skipCount = -actionId;
            // With actions 5, -2, 7, 8, 0 and actionIndex 1, the entry is 7 or 8 and actionIndex
            // moves to 3, so after the step below the script goes on at 4.
            int newIndex  = enemy.actionIndex + GameUtils.randomInt(skipCount) + 1;
            enemy.actionIndex += skipCount;
            actionId = enemy.actions[newIndex];
        }

        // Entry 0 is a plain attack and any other entry a skill id; the default target is a random
        // hero.
        int actionType = (actionId == 0) ? 1 : 2;
        int targetSlot = pickCombatantIndex(false);

        if (actionType == 2) {
            Item skillItem;
            // A skill the monster cannot pay for in MP turns into a plain attack on the random
            // hero.
            if ((skillItem = Assets.getItem(actionId)).effects[2] > enemy.getStat(5, 0)) {
                actionType = 1;
            }
            else if (skillItem.kind < 22) {
                // Kinds below 22 aim at the monster's own side: one random member, or -1 for all
                // of it on an odd kind. Other kinds aim at the heroes: one random hero, or -2 for
                // all.
                targetSlot = (skillItem.kind % 2 == 0) ? pickCombatantIndex(true) : -1;
            }
            else {
                targetSlot = (skillItem.kind % 2 == 0) ? pickCombatantIndex(false) : -2;
            }
        }
        // Advances past the entry just used and wraps to 0 at the end of the script.
        enemy.actionIndex = ++enemy.actionIndex % enemy.actions.length;
        this.activeTarget = enemy;
        prepareAction(actionType, targetSlot, false, actionId);
    }

    /**
     * Builds the action of activeTarget: collects the targets into actors with their results, sets
     * the actor's drawing position and enters the phase given by type. targetSlot is a slot, -1
     * for the actor's own side or -2 for the other; mcmd picks fallen targets instead of living
     * ones.
     */
    private void prepareAction(int type, int targetSlot, boolean mcmd, int unType) {

        this.viewMode = 0;
        this.actors.removeAllElements();
        // Read for every type; a plain attack passes id 0 and does not use it.
        Item itemData = Assets.getItem(unType);

        switch (type) {
            case 2:
                this.battleLog.enqueue(itemData.name);
                break;
            case 3:
                this.battleLog.enqueue(itemData.name);
                break;
            default:
                break;
        }

        for (int i = 0; i < this.combatants.size; i++) {
            Card combatant = (Card) this.combatants.getAt(i);

            // Fled fighters are never targets, and only fallen or only living ones match, as mcmd
            // asks.
            if (!((targetSlot == -1 && this.activeTarget.ally == combatant.ally)
                || (targetSlot == -2 && this.activeTarget.ally != combatant.ally)
                || targetSlot == combatant.slot)
                || combatant.dead != mcmd || combatant.fled) {
                continue;
            }

            this.actors.addElement(combatant);
            int slotIndex = this.actors.size() - 1;

            if (type == 1) {
                // The target's evasion, stat 12, is cut by the attacker's stat 7 percent. For
                // example 80 - 80*25/100 = 60; a roll above 60 hits.
                int hitRate = combatant.getEffectiveStat(12) - combatant.getEffectiveStat(12) * this.activeTarget.getEffectiveStat(7) / 100;
                if (GameUtils.randomInt(100) > hitRate) {
                    // On a hit, a roll below the attacker's stat 11 makes it critical.
                    if (type == 1 && GameUtils.randomInt(100) < this.activeTarget.getEffectiveStat(11)) {
                        this.actionResults[slotIndex] = this.activeTarget.ally ? 2 : 3;
                    } else {
                        this.actionResults[slotIndex] = 1;
                    }
                } else {
                    this.actionResults[slotIndex] = 0;
                    combatant.setAnimation(3);
                }

                // Chooses the effect the way update does in phase 1: ally-side attackers use 2 or
                // 3, heroes classIndex * 2 + 2 or + 3, the odd one for a critical. Hero class 1
                // gives 4 or 5.
                int soundIdx = this.actionResults[0] < 2 ? 1 : 0;

                int effectFrame;
                if (this.activeTarget.ally) {
                    effectFrame = soundIdx != 0 ? 2 : 3;
                } else {
                    effectFrame = soundIdx != 0
                            ? this.activeTarget.classIndex * 2 + 2
                            : this.activeTarget.classIndex * 2 + 3;
                }
                // Loaded here only once per action, and advanceAction then skips its own load.
                if (!this.effectStarted) {
                    loadEffectImage(effectFrame);
                    this.effectStarted = true;
                }
            } else {
                this.actionResults[slotIndex] = 1;
            }
        }
        this.activeTarget.actionType = type;
        // A plain attack needs at least one target, since actors' first element is read.
        if (type == 1) {
            int actionXOffset = this.activeTarget.ally ? 50 : 0;
            Card primaryActor = (Card)this.actors.elementAt(0);
            if (this.activeTarget.ally) {
                // An ally-side attacker stands 50 pixels left of its target's home, taken from the
                // starting layout: with two heroes and the target's laneIndex 1 the pair is 181,
                // 226, so it stands at 131, 226.
                int targetIdx = this.startEnemyCount * this.startEnemyCount - this.startEnemyCount + 2 * primaryActor.laneIndex;
                this.activeTarget.drawX = this.enemyPositions[targetIdx] - actionXOffset;
                this.activeTarget.drawY = this.enemyPositions[targetIdx + 1] + 0;
            } else {
                this.activeTarget.drawX = this.activeTarget.baseX;
                this.activeTarget.drawY = this.activeTarget.baseY;
            }
        } else {
            if (this.activeTarget.ally) {
                // For skills and items an ally-side actor steps 8 pixels right of its home, while
                // a hero stays at its home.
                int homeIdx = this.startAllyCount * this.startAllyCount - this.startAllyCount + 2 * this.activeTarget.laneIndex;
                this.activeTarget.drawX = this.allyPositions[homeIdx] + 8;
                this.activeTarget.drawY = this.allyPositions[homeIdx + 1] + 0;
            } else {
                int attackerIdx = this.startEnemyCount * this.startEnemyCount - this.startEnemyCount + 2 * this.activeTarget.laneIndex;
                this.activeTarget.drawX = this.enemyPositions[attackerIdx];
                this.activeTarget.drawY = this.enemyPositions[attackerIdx + 1];
            }
        }

        // Ends the choice: activeTarget is cleared and phaseParam keeps the item or skill id for
        // the later phases.
        resetSelection(type, unType);
    }

    /**
     * Advances the battle by one step. Toasts, open dialogs, opening dialogs and notices each
     * return early, so the turn flow only runs when all are clear; then it either picks the next
     * turn or drives the current phase.
     */
    public final void update() {
        this.frameCounter++;

        // Mode keys work only when nothing is waiting to be read. Key 8 toggles between menu and
        // auto attack; key 9 switches from menu to auto retreat, and from any other mode back to
        // menu.
        if (this.notices.size == 0 && this.pendingDialogs.size == 0) {
            if (KeyInput.isPressed(8)) {
                KeyInput.clear();
                this.menuMode = (this.menuMode == 0) ? 1 : 0;
            }
            if (KeyInput.isPressed(9)) {
                KeyInput.clear();
                this.menuMode = (this.menuMode == 0) ? 2 : 0;
            }
        }

        // The next log line waits until the current toast has run out.
        if (this.battleLog.size > 0 && this.toastTimer == 0) {
            this.toastTimer = 10;
            this.toastText = (String) this.battleLog.dequeue();
        }

        if (this.toastTimer > 0) {
            this.toastTimer--;
            if (this.toastTimer == 0) {
                this.toastText = null;
            }
            return;
        }

        if (!this.game.dialog.isClosed()) return;

        if (this.notices.size == 0 && this.pendingDialogs.size > 0) {
            String triggerText = (String) this.pendingDialogs.dequeue();
            this.game.showMessage(-1, 0, triggerText, null, false);
            return;
        }

        // Placed after the dialog checks, so the music restarts only once the opening dialogs are
        // gone.
        if (this.bgmStarted && this.pendingDialogs.size == 0) {
            this.bgmStarted = false;
            SoundPlayer.play("1.mid", -1);
        }

        if (this.notices.size > 0) {
            if (KeyInput.isPressed(6)) {
                KeyInput.clear();

                for (int i = 0; i < 4 && this.notices.size > 0; i++) {
                    this.notices.dequeue();
                }
            }
            return;
        }

        if (this.battleOver && this.notices.size == 0) {
            // released once: frames may still come while a paid-unlock flow holds the queue
            if (this.holdingQueue) {
                this.holdingQueue = false;
                this.game.inputLockCount--;
            }
            return;
        }

        // No turn in progress: handleSpecialEvent rebuilds the counts and picks who acts, or ends
        // the battle.
        if (this.activeTarget == null && this.phaseState == 0) {
            if (handleSpecialEvent()) {
                return;
            }
        } else {

            // Holds the effect id of the current phase; it stays 0 in phases 0 and 4, so no effect
            // is advanced then.
            int soundIdx = 0;
            boolean playedEffect = true;

            switch (this.phaseState) {
                case 0:
                    if (this.activeTarget != null) {
                        handleBattleInput();
                    }
                    break;

                case 1:
                    // The first attack frame starts the approach and resets the attacker's
                    // moveTick.
                    if (this.actionStep == 0) {
                        this.actionStep = 1;
                        this.actingCombatant.moveTick = 0;
                    }

                    boolean isHit = this.actionResults[0] < 2;

                    if (this.actingCombatant.ally) {
                        soundIdx = isHit ? 2 : 3;
                    } else {
                        soundIdx = isHit
                                ? this.actingCombatant.classIndex * 2 + 2
                                : this.actingCombatant.classIndex * 2 + 3;
                    }
                    break;

                case 2:
                    // Skills and items play the effect stored in effects[1] of their item.
                    soundIdx = Assets.getItem(this.phaseParam).effects[1];
                    break;
                case 3:
                    soundIdx = Assets.getItem(this.phaseParam).effects[1];
                    break;
                default:
                    break;
            }

            if (soundIdx != 0) {
                playedEffect = advanceAction(true, soundIdx);
            } else {
                // With no effect to play, the action is reset so the next one loads its effect
                // afresh.
                this.actionStarted = false;
                this.effectTick = 0;
            }

            for (int i = 0; i < this.actors.size(); i++) {
                Card actor;
                // Phase 4 only ends once every target reports isReady.
                if (!(actor = (Card)this.actors.elementAt(i)).isReady()) {
                    playedEffect = false;
                }
            }

            if (this.phaseState == 4 && playedEffect) {
                for (int i = 0; i < this.actors.size(); i++) {
                    Card target;
                    target = (Card)this.actors.elementAt(i);
                    target.animStep = 0;
                    target.animTimer = 0;
                    // A target whose HP (stat 3) is exactly 0 is marked fallen and logged; the
                    // message differs by side.
                    if (target.getStat(3, 0) != 0) continue;

                    target.dead = true;
                    target.guarding = false;
                    if (target.ally) {
                        this.battleLog.enqueue(new StringBuffer().append(target.displayName).append("被消灭").toString());
                    } else {
                        this.battleLog.enqueue(new StringBuffer().append(target.displayName).append("无法战斗").toString());
                    }
                }
                // Back to phase 0 with no activeTarget, so the next update picks the next turn.
                setScene(0);
                resetSelection(0, 0);
                this.actionStep = 0;
            }
        }
    }

    /**
     * Plays one frame of the current action's effect or, once its frames are used up, applies the
     * action and enters phase 4. It returns false whenever it reached the effect this call, which
     * keeps update from ending phase 4 in that same frame.
     */
    private boolean advanceAction(boolean firstFrame, int effectId) {
        // In phase 1 the effect waits until actionStep reaches 7 for an ally-side attacker; since
        // update sets it to 1, that takes six calls. A hero's attack plays at once.
        int totalFrames = this.actingCombatant.ally ? 7 : 1;

        // a melee attacker first spends some frames moving before the effect plays
        if (this.phaseState != 1 || ++this.actionStep >= totalFrames) {
            if (this.effectTick + 0 >= Assets.getFrameCount(effectId)) {
                switch (this.phaseState) {
                    case 1:
                        // A missed attack applies nothing, but the attacker's pose still changes.
                        if (this.actionResults[0] > 0) applySingleHit();
                        this.actingCombatant.pose = 5;
                        break;
                    case 2: applyGroupHits(); break;
                    case 3: applyItemUse(); break;
                    default: break;
                }
                this.actingCombatant.actionType = 0;
                resetSelection(4, 0);
            } else {
                this.effectKind = Assets.getEffectKind(effectId);
                this.effectTarget = Assets.getEffectTarget(effectId);
                this.effectFrames = Assets.getFrameData(effectId, this.effectTick + 0);

                int frameEvent;
                // A positive frame event becomes the sceneState; a negative one sets the animation
                // -event on every hit target.
                if ((frameEvent = Assets.getFrameEvent(effectId, this.effectTick + 0)) > 0) {
                    setScene(frameEvent);
                }
                if (frameEvent < 0) {
                    for (int i = 0; i < this.actors.size(); i++) {
                        Card actor = (Card)this.actors.elementAt(i);
                        if (this.actionResults[i] > 0) {
                            actor.setAnimation(-frameEvent);
                        }
                        else if (this.phaseState != 1) {
                            actor.setAnimation(4);
                        }
                    }
                }
            }
            firstFrame = false;
            this.effectTick++;
        }

        // On the first call of an action the effect images are loaded unless prepareAction already
        // did, and effectStarted is cleared for the next action.
        if (!this.actionStarted) {
            if (!this.effectStarted) {
                loadEffectImage(effectId);
            }
            this.effectStarted = false;
            this.actionStarted = true;
        }
        return firstFrame;
    }

    /**
     * Rebuilds both side counts from the cards, then starts the next turn or ends the battle.
     * Returns true when update must stop for this frame.
     */
    private boolean handleSpecialEvent() {
        Card _self;

        for (int i = 0; i < this.combatants.size; i++) {
            if ((_self = (Card)this.combatants.getAt(i)).active) {
                // An active fighter that has fallen or fled leaves the count; on the ally side its
                // guard is also dropped.
                if (_self.dead || _self.fled) {
                    _self.active = false;
                    if (_self.ally) {
                        _self.guarding = false;
                        this.allyCount--;
                    } else {
                        this.enemyCount--;
                    }
                }
            }

            // A fighter that is back on its feet, such as one revived by an item, joins its count
            // again; on the ally side it also guards.
            if (!_self.dead && !_self.active && !_self.fled) {
                _self.active = true;
                if (_self.ally) {
                    _self.guarding = true;
                    this.allyCount++;
                } else {
                    this.enemyCount++;
                }
            }
        }

        // While both sides remain the turn goes on. Otherwise offerRevive may offer a revive first,
        // and then finishBattle drains the closing dialogs before settling once.
        if (this.enemyCount > 0 && this.allyCount > 0) {
            selectNextActor();
        }
        else if (offerRevive()) {
            return true;
        }
        else if (finishBattle()) {
            return true;
        }
        return false;

    }

    /**
     * Shows one closing dialog per call and returns true while any remain; then settles the battle
     * once and returns false.
     */
    private boolean finishBattle() {
        if (!this.battleOver) {
            if (this.closingDialogs.size > 0) {
                String dlgText = (String) this.closingDialogs.dequeue();
                this.game.showMessage(-1, 0, dlgText, null, false);
                return true;
            }

            this.battleOver = true;
            settleBattle();
            this.actingCombatant = null;
        }
        return false;
    }

    private boolean offerRevive() {
        // Only in stage 1 with cheatsOn, and only when the heroes have lost rather than fled. The
        // first call starts UpgradeManager step 7 and later calls return true until it is idle.
        if (GameConfig.cheatsOn && this.enemyCount == 0 && !this.playerFled && this.game.stage == 1) {

            if (this.stageSlot == 0) {
                this.stageSlot = 1;
                UpgradeManager.start(7, -1);
                return true;
            }
            if (this.stageSlot == 1) {
                if (UpgradeManager.isIdle()) {
                    this.stageSlot = 0;
                    // When UpgradeManager.abandoned is set, it adds one of item 26 and makes the
                    // first hero use item 5 on every fallen member of its side; otherwise it
                    // returns false and the battle is lost.
                    if (UpgradeManager.abandoned) {
                        this.activeTarget = (Card)this.game.cards.elementAt(0);
                        this.menuMode = 0;
                        Assets.addItem(26, 1);
                        prepareAction(3, -1, true, 5);
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the turn to the living, unfled fighter with the most speed left (stat 10, slot 4);
     * ties go to the earlier card. With speeds 5, 0 and 8 the third acts. An ally-side fighter is
     * run by chooseEnemyAction, a hero gets the menu.
     */
    private void selectNextActor() {
        Card next;
        while (true) {
            next = (Card)this.combatants.getAt(0);
            for (int i = 1; i < this.combatants.size; i++) {
                Card other;
                if (!(other = (Card)this.combatants.getAt(i)).dead && !other.fled
                        && (other.getStat(10, 4) > next.getStat(10, 4) || next.dead || next.fled)) {
                    next = other;
                }
            }
            // When the best speed left is 0, every fighter is refilled from its effective speed
            // and the search repeats; at least one fighter that can act must have a nonzero speed
            // or this never ends.
            if (next.getStat(10, 4) != 0) {
                break;
            }
            // nobody has speed left: start a new round
            for (int i = 0; i < this.combatants.size; i++) {
                Card other;
                (other = (Card)this.combatants.getAt(i)).setStat(10, 4, other.getEffectiveStat(10), true);
                other.setActive(false);
            }
        }
        // The chosen fighter's speed is spent, so each fighter acts once per round.
        next.setStat(10, 4, 0, true);
        if (next.ally) {
            try {
                // Blocks the calling thread for 300 ms before a monster acts.
                Thread.sleep(300L);
            } catch (Exception interrupted) {}
            chooseEnemyAction(next);
        } else {
            this.activeTarget = next;
            this.menuController.reset();
            // The command bar opens at the row this hero chose last.
            this.menuController.setItemIndex(0, this.lastRows[indexOfCombatant(this.activeTarget)][0]);
        }
        this.actingCombatant = next;
    }

    /**
     * Applies an attack to its one target with the result code, so attack can tell a normal hit
     * from a critical.
     */
    private void applySingleHit() {
        Card target;
        (target = (Card)this.actors.elementAt(0)).attack(this.actingCombatant, this.actionResults[0]);
        target.setAnimation(5);
    }

    /**
     * Applies the skill to every hit target, then takes its MP cost from the caster: a cost of 12
     * passes -12 with false.
     */
    private void applyGroupHits() {
        Item unTool = Assets.getItem(this.phaseParam);
        for (int i = 0; i < this.actors.size(); i++) {
            Card target = (Card)this.actors.elementAt(i);
            if (this.actionResults[i] > 0) {
                target.applyItemTo(this.actingCombatant, unTool);
                target.setAnimation(5);
            }
        }

        this.actingCombatant.setStat(5, 0, -unTool.effects[2], false);
    }

    /**
     * Applies the item to every target and then takes one from the inventory.
     */
    private void applyItemUse() {
        Item unTool = Assets.getItem(this.phaseParam);
        for (int i = 0; i < this.actors.size(); i++) {
            Card target = (Card)this.actors.elementAt(i);
            target.applyItem(unTool);
            target.setAnimation(5);
        }
        Assets.addItem(unTool.id, -1);
    }

    /**
     * Draws one column per hero in game.cards, 78 pixels apart, with portrait, HP bar and number,
     * and MP bar and number.
     */
    private void drawCombatantPanel(Graphics g) {
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        GameUtils.drawPanel(g, 4, Screen.viewHeight - this.menuHeight + 2, Screen.viewWidth - 8, this.menuHeight - 5, 0);

        TiledImage numSprite   = Assets.getSprite("fightnums");
        int panelY = Screen.viewHeight - this.menuHeight - 3;

        for (int i = 0; i < this.game.cards.size(); i++) {
            int cardX = 5 + i * 78;

            Card hero;
            int currentHp = (hero = (Card)this.game.cards.elementAt(i)).getStat(3, 0);
            int maxHp      = hero.getStat(2, 3);
            IconBank.getIcon(hero.portrait + 20).draw(g, cardX + 5, panelY + 6);

            Assets.getSprite("barback").draw(g, cardX - 1, panelY + 38);
            if (currentHp > 0) {
                // Below 30 percent HP the bar blinks, drawn thin in every other group of four
                // frames: 25 of 100 gives 25, which blinks.
                if (currentHp * 100 / maxHp < 30 && (this.frameCounter / 4 % 2) == 1) {
                    GameUtils.drawThinBar(hero, g, cardX + 11, panelY + 40, 50, 3);
                } else {
                    GameUtils.drawBar(hero, true, g, cardX + 11, panelY + 40, 50, 3);
                }
            }

            // Numbers are right-aligned at cardX + 60 by their digit count: 57 has 2 digits and
            // starts two digit widths to the left.
            int digit = (currentHp / 100 > 0) ? 3 : ((currentHp / 10 > 0) ? 2 : 1);
            GameUtils.drawStatWithIcon(hero, true, true, g, numSprite, cardX + 60 - numSprite.getWidth() * digit, panelY + 37);

            int currentMp = hero.getStat(5, 0);
            GameUtils.drawBar(hero, false, g, cardX + 11, panelY + 48, 50, 3);

            int digit2 = (currentMp / 100 > 0) ? 3 : ((currentMp / 10 > 0) ? 2 : 1);
            GameUtils.drawStatWithIcon(hero, false, true, g, numSprite, cardX + 60 - numSprite.getWidth() * digit2, panelY + 45);
        }

        GameUtils.drawFancyBorder(g, 4, Screen.viewHeight - this.menuHeight + 2, Screen.viewWidth - 8, this.menuHeight - 5, 0, 0);
    }

    /**
     * Draws the current effect frame's entries that belong to one lane. Entries are drawn from
     * last to first, so earlier entries end on top; an entry whose image has no sprite is skipped.
     */
    private void drawEffectFrames(Graphics g, int targetLane)
    {

        if (this.effectFrames == null) {
            return;
        }

        // each frame entry is 5 bytes: image, tile, x, y, lane
        int frameCount = this.effectFrames.length / 5;
        for (int f = frameCount - 1; f >= 0; f--)
        {

            if (this.effectFrames[f * 5 + 4] != targetLane) continue;

            Card target = (Card)this.actors.elementAt(0);

            int x = this.effectFrames[f * 5 + 2];
            int y = this.effectFrames[f * 5 + 3];
            TiledImage sprite;
            // Target mode 0 with kind 0 places entries relative to the first target's position and
            // its sprite's middle height; mode 0 with any other kind uses the raw x, y.
            if (this.effectTarget == 0) {
                sprite = Assets.getSprite(target.spriteName);
                if (this.effectKind == 0) {
                    x += target.baseX + target.drawX;
                    y += target.baseY + target.drawY - sprite.getHeight() / 2;
                } else {
                    x += 0;
                    y += 0;
                }
            } else {
                if (this.effectKind == 0) {
                    // A target with no draw position set is placed at its base; otherwise at
                    // drawX, drawY.
                    if (target.drawX == 0 && target.drawY == 0) {
                        x += target.baseX;
                        y += target.baseY;
                    } else {
                        x += target.drawX;
                        y += target.drawY;
                    }
                } else {
                    // Screen-wide effects use a fixed point per side: 90, 150 for the ally side
                    // and 155, 150 for heroes.
                    if (target.ally) {
                        x += 90;
                        y += 150;
                    } else {
                        x += 155;
                        y += 150;
                    }
                }
            }

            if ((sprite = loadEffectSprite(this.effectFrames[f * 5])) != null) {
                sprite.drawTile(g, this.effectFrames[f * 5 + 1], x, y);
            }
        }
    }

    /**
     * Draws one lane of one side in reverse card order, following viewMode, and puts a bobbing
     * cursor over the hero whose menu is open.
     */
    private void drawCombatants(Graphics g, int lane, boolean ally)
    {

        for (int i = this.combatants.size - 1; i >= 0; i--)
        {
            Card combatant;
            if ((combatant = (Card)this.combatants.getAt(i)).lane != lane)
            {
                continue;
            }

            // viewMode 1 hides the acting fighter and viewMode 2 hides every fighter on its side.
            if ((this.viewMode < 2 || this.actingCombatant.ally != combatant.ally) && (this.viewMode != 1 || combatant != this.actingCombatant))
            {
                if (combatant.ally)
                {
                    if (ally) {
                        combatant.draw(g);
                    }
                }
                else
                {
                    if (!ally)
                    {
                        combatant.draw(g);

                        if (combatant == this.activeTarget)
                        {
                            TiledImage targetSprite   = Assets.getSprite(combatant.spriteName);
                            int targetHeight = targetSprite.getHeight();
                            TiledImage cursorSprite = Assets.getSprite("cursor1");
                            int cursorWidth = cursorSprite.getWidth() / 2;
                            // The cursor sits above the sprite's top and bobs 0 to 2 pixels every
                            // four frames.
                            cursorSprite.drawTile(g, 0, combatant.baseX + combatant.offsetX - cursorWidth, combatant.baseY + combatant.offsetY - cursorSprite.getHeight() - targetHeight + (this.frameCounter / 4 % 3));
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints one frame: first the scene events that change flash or view mode, then background,
     * fighters and effects lane by lane, the hero panel, menu bar, toast, notices, menu lists and
     * any overlay. Each call advances sceneTick.
     */
    public final void render(Graphics g)
    {

        if (this.sceneState == 7 || this.sceneState == 10 || this.sceneState == 8 || this.sceneState == 9)
        {
            // Each flash event toggles the flash, so a pair of events turns it on and off; the
            // colour comes from the event number.
            this.screenFlash = !this.screenFlash;
            this.flashColor = this.sceneState;
            setScene(0);
        }

        if (this.sceneState == 11 || this.sceneState == 12)
        {
            // Each view event toggles: from any hidden mode back to 0, otherwise 11 hides the
            // actor and 12 its side.
            this.viewMode = this.viewMode > 0 ? 0 : (this.sceneState != 11 ? 2 : 1);
            setScene(0);
        }

        if (Screen.fixedSize)
        {
            Screen.translateToCanvas(g);
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);

        switch (this.flashColor)
        {
            case 7:
                g.setColor(0);
                break;
            case 8:
                g.setColor(0xFFFFFF);
                break;
            case 9:
                g.setColor(0xFF0000);
                break;
            case 10:
                g.setColor(255);
                break;
            default:
                break;
        }
        // The fill covers the whole view; while the flash is on, no backdrop is drawn over it.
        g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);

        if (!this.screenFlash)
        {
            if (this.sceneState == 2)
            {
                if (this.sceneTick * 2 >= shakeOffsets.length)
                {
                    setScene(0);
                }
                else
                {
                    // Tick 0 uses the first pair, -2, -2; at tick 5 the pairs run out and the
                    // scene returns to 0.
                    drawBackdrop(g, shakeOffsets[this.sceneTick * 2], shakeOffsets[this.sceneTick * 2 + 1]);
                }
            }
            // A separate test, so the frame that ends the shake still draws the backdrop at rest.
            if (this.sceneState != 2)
            {
                drawBackdrop(g, 0, 0);
            }
        }

        // Lanes -1 to 2 are drawn in order, lower rows after upper ones, so nearer fighters
        // overlap farther ones; each lane's effects are drawn after both sides.
        for (int i = 0; i < 4; i++)
        {
            drawCombatants(g, i - 1, true);

            drawCombatants(g, i - 1, false);

            if (this.phaseState != 0)
            {
                Card actor = (Card)this.actors.elementAt(0);

                if (this.effectKind == 0)
                {
                    // With kind 0, lanes are relative to the first target's lane, so an entry with
                    // lane 0 lies among the fighters of the lane before that target's.
                    drawEffectFrames(g, i - actor.lane);
                }
                else
                {
                    drawEffectFrames(g, i);
                }
            }
        }

        drawCombatantPanel(g);

        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);

        if (this.activeTarget != null)
        {
            drawMenuBar(g, true);
        }
        else
        {
            drawMenuBar(g, false);
        }

        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);

        if (this.toastText != null)
        {
            GameUtils.drawPanel(g, 4, 2, Screen.viewWidth - 8, Screen.fontHeight + 5, 0);
            GameUtils.drawText(this.toastText, Screen.viewWidth - 8, 0, 1, g, (Screen.viewWidth - GameUtils.textWidth(this.toastText)) / 2, 4);
            GameUtils.drawFancyBorder(g, 4, 2, Screen.viewWidth - 8, Screen.fontHeight + 5, 0, 0);
        }

        if (this.notices.size > 0)
        {
            int dlgW = Screen.viewWidth - 8;
            int dlgH = Screen.viewHeight - Screen.lineHeight * 4 - 8;
            GameUtils.drawPanel(g, 4, dlgH, dlgW, Screen.lineHeight * 4 + 5, 0);
            g.setColor(0xFFFFFF);

            for (int i = 0; i < 4 && i < this.notices.size; i++)
            {
                GameUtils.drawText((String)this.notices.getAt(i), dlgW, 0, 1, g, 10, dlgH + 4 + i * Screen.lineHeight);
            }
            GameUtils.drawFancyBorder(g, 4, dlgH, dlgW, Screen.lineHeight * 4 + 5, 0, 0);

            // The flag bobs 0 to 3 pixels with frameCounter to show more text is waiting.
            Assets.getSprite("flag").draw(g, Screen.viewWidth / 2 - 5, Screen.viewHeight - 12 + (this.frameCounter % 4));
        }

        if (this.activeTarget != null)
        {
            this.menuController.paintList(this, g);
        }

        int overlayColor = 0;
        boolean showOverlay = false;
        switch (this.sceneState)
        {
            case 3:
                overlayColor = 0;
                showOverlay = true;
                break;
            case 4:
                overlayColor = 0xFFFFFF;
                showOverlay = true;
                break;
            case 5:
                overlayColor = 0xFF0000;
                showOverlay = true;
                break;
            case 6:
                overlayColor = 255;
                showOverlay = true;
                break;
            default:
                break;
        }
        // Overlay scenes fill the whole view for a single frame before the scene returns to 0.
        if (showOverlay)
        {
            g.setColor(overlayColor);
            g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
            g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
            setScene(0);
        }

        this.sceneTick++;
        if (Screen.fixedSize)
        {
            Screen.drawLetterbox(g);
        }

        GameUtils.drawHookIcons(g, Screen.viewHeight);
    }

    /**
     * Draws the extras for a list level: level 0 gets the highlighted command bar; skill and item
     * lists show the item's description; the target list shows target cursors and, for ally-side
     * targets, a label with HP bars. Returns true when it drew the level.
     */
    public final boolean drawItem(Graphics g, int index)
    {
        int currentMenuIdx = this.menuController.depth;
        int itemIdx = this.menuController.getListIndex(currentMenuIdx);
        if (index == 0)
        {
            drawMenuBar(g, true);
            return true;
        }
        if (itemIdx == 2 || itemIdx == 1)
        {
            Item itemData;
            if ((itemData = (Item)this.menuController.getItem(index)) != null)
            {
                GameUtils.drawMenuBar(g, 2, 0, Screen.viewWidth - 6);
                GameUtils.drawText(itemData.description, Screen.viewWidth - 16, 0, 1, g, 8, 2);
            }
            return false;
        }
        if (itemIdx == 3)
        {
            Card hero;
            if ((hero = (Card)this.menuController.getItem(currentMenuIdx)) != null)
            {
                TiledImage cursorSprite = Assets.getSprite("cursor");
                int targetIdx = this.menuController.getItemIndex(currentMenuIdx);

                for (int i = 0; i < this.candidateList.size(); i++)
                {
                    Card candidate = (Card)this.candidateList.elementAt(i);

                    // A whole-group action marks every candidate; otherwise only the row under the
                    // cursor.
                    if (this.menuController.isMarked(currentMenuIdx) || i == targetIdx)
                    {
                        TiledImage candidateSprite = Assets.getSprite(candidate.spriteName);
                        int cursorOffset = this.frameCounter / 2 % 4;
                        // Ally-side candidates get tile 1 right of the sprite and heroes tile 0
                        // left of it, moving 0 to 3 pixels every two frames.
                        cursorSprite.drawTile(g, hero.ally ? 1 : 0, hero.ally
                                ? candidate.baseX + candidateSprite.getWidth() / 2 + cursorOffset
                                : candidate.baseX - 24 - cursorSprite.getWidth() - cursorOffset,
                                candidate.baseY - candidateSprite.getHeight() / 2);
                    }
                }

                g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                String label;
                if (hero.ally)
                {
                    boolean isAll = this.menuController.isMarked(index);

                    label = isAll ? "全体法术" : hero.displayName;

                    Vector affectedList = this.menuController.getList(index);

                    // The label is as wide as five wide characters plus 6 pixels.
                    int barMaxWidth = GameUtils.textWidth("一二三四五") + 6;

                    int hpBarY = Screen.lineHeight + 4;

                    GameUtils.drawMenuBar(g, 2, 1, barMaxWidth - 3);
                    GameUtils.drawText(label, 0, 0, 0, g, 5, 2);

                    if (isAll) {
                        for (int i = 0; i < affectedList.size(); i++) {
                            Card member = (Card) affectedList.elementAt(i);
                            int maxHp = member.getStat(2, 3);
                            int curHp = member.getStat(3, 0);
                            // The bar is HP as a share of barMaxWidth - 1: with 79 pixels, 30 of
                            // 120 HP gives 19; bars are stacked 5 pixels apart.
                            int barWidth = curHp * (barMaxWidth - 1) / maxHp;
                            drawHpBar(g, barWidth, barMaxWidth - 1, 2, hpBarY + 1 + i * 5);
                        }
                    } else {
                        int maxHp = hero.getStat(2, 3);
                        int curHp = hero.getStat(3, 0);
                        int barWidth = curHp * (barMaxWidth - 1) / maxHp;
                        drawHpBar(g, barWidth, barMaxWidth - 1, 2, hpBarY + 1);
                    }

                    g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a dark outline, a red track of totalWidth and a gold fill of barWidth, each 2 pixels
     * tall.
     */
    private static void drawHpBar(Graphics g, int barWidth, int totalWidth, int x, int y)
    {
        g.setColor(0x370606);
        g.drawRect(x - 1, y - 1, totalWidth + 1, 3);
        g.setColor(0x99160C);
        g.fillRect(x, y, totalWidth, 2);
        g.setColor(0xE8C862);
        g.fillRect(x, y, barWidth, 2);
    }

    /**
     * Paints only skill rows marked unaffordable (nextList -1), with icon and name in a muted
     * colour, and returns true for them; every other row returns false.
     */
    public final boolean paintCell(Graphics g, int row, Object item, int selected, int x, int y) {
        int rowIdx = this.menuController.getListIndex(row);
        Item itemData;
        if (rowIdx != 1 || (itemData = (Item)item) == null || itemData.nextList != -1) {return false;}
        short[] itemIcons = itemData.effects;
        int iconOffset = 0;
        if (itemIcons != null) {
            Assets.getSprite("itemicon").drawTile(g, itemIcons[0], x - 1, y + 1);
            iconOffset = Assets.getSprite("itemicon").getWidth() + 2;
        }
        if (Screen.outlinedText) {
            g.setColor(0x8394B8);
        }
        else {
            g.setColor(0x1E283B);
        }
        GraphicsUtil.drawText(g, itemData.name, x + iconOffset, y, Screen.outlinedText);
        return true;
    }

    /**
     * Right-aligns a number in the row: the MP cost for skills, the count for items.
     */
    public final void paintCellExtra(Graphics g, int row, Object item, int selected, int x, int y)
    {
        int rowIdx = this.menuController.getListIndex(row);
        int rightAlign = this.menuController.itemWidth - this.menuController.padding - 6;
        if (rowIdx == 1)
        {
            Item itemData;
            g.setColor(0xFFFFFF);
            itemData = (Item)item;
            GameUtils.drawNumber(itemData.effects[2], false, 2, g, x + rightAlign, y);
        }
        else if (rowIdx == 2)
        {
            Item itemData;
            GameUtils.drawNumber((itemData = (Item)item).count, false, 2, g, x + rightAlign, y);
        }
    }

    /**
     * Only the list at the current depth is selectable.
     */
    public final boolean isSelectable(int index)
    {
        int selectedRow = this.menuController.depth;
        if (selectedRow != index) return false;
        return true;
    }

    /**
     * Draws the four-column command bar above the hero panel. menufont holds two tiles per
     * command, even for normal and odd for selected, and the selected one is used only while a
     * hero's menu is open.
     */
    private void drawMenuBar(Graphics g, boolean moveDown)
    {
        int barWidth = Screen.viewWidth - 8;
        int barHeight = Screen.viewHeight - this.menuHeight - 23;
        int colWidth = barWidth / 4;
        GameUtils.drawPanel(g, 4, barHeight, barWidth, Screen.fontHeight + 5, 0);
        GameUtils.drawFancyBorder(g, 4, barHeight, barWidth, Screen.fontHeight + 5, 0, 3);
        TiledImage actionSprite = Assets.getSprite("menufont");
        if (moveDown) {
            int selectedIdx = this.menuController.getItemIndex(0);
            for (int i = 0; i < 4; i++) {
                int textX = 12 + colWidth * i;
                if (i == selectedIdx) {
                    actionSprite.drawTile(g, i * 2 + 1, textX, barHeight + 1);
                } else {
                    actionSprite.drawTile(g, i * 2, textX, barHeight + 1);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                int textX = 12 + colWidth * i;
                actionSprite.drawTile(g, i * 2, textX, barHeight + 1);
            }
        }
    }

    private void drawBackdrop(Graphics g, int offsetX, int offsetY) {
        Assets.getSprite(this.backdropName).draw(g, offsetX, offsetY);
    }

    /**
     * Returns the sprite for an effect image. A resident image comes from GameUtils; when it is
     * missing it is loaded and recorded, but this call still returns null, so that frame skips it.
     * Any other image is returned only if this screen loaded it.
     */
    private TiledImage loadEffectSprite(int effectId) {
        if (GameUtils.isEffectResident(effectId)) {
            TiledImage result;
            if ((result = GameUtils.getEffectSprite(effectId)) == null) {
                String effectName = Assets.names[effectId];
                Assets.loadSprite("/effect.bin", effectName, Assets.counts[effectId]);

                System.gc();
                this.loadedImageNames.enqueue(effectName);
            }
            return result;
        }
        String effectName = Assets.names[effectId];
        for (int i = 0; i < this.loadedImageNames.size; i++) {
            if (((String)this.loadedImageNames.getAt(i)).equals(effectName)) {
                return Assets.getSprite(effectName);
            }
        }
        return null;
    }

    /**
     * Unloads every sprite this screen loaded for effects, emptying the record.
     */
    private void releaseLoadedEffects() {
        while (this.loadedImageNames.size > 0) {
            String name = (String)this.loadedImageNames.dequeue();
            Assets.unload(name);
        }
        System.gc();
    }

    /**
     * Prepares the images of one effect: drops the previous effect's images, lets GameUtils load
     * it if it can, and otherwise loads each image named by byte 0 of every 5-byte entry in every
     * frame, recording each so it is freed later.
     */
    private void loadEffectImage(int effectId) {
        this.releaseLoadedEffects();

        if (this.currentEffect >= 0) {
            GameUtils.unloadEffect(this.currentEffect, false);
        }
        this.currentEffect = effectId;

        if (GameUtils.isNearlyFull()) {
            GameUtils.unloadUnused();
        }

        if (GameUtils.isLoaded(effectId)) {
            return;
        }

        if (GameUtils.loadEffect(effectId)) {
            return;
        }

        int frameCount = Assets.getFrameCount(effectId);
        int f = 0;
        while (f < frameCount) {
            byte[] frameData = Assets.getFrameData(effectId, f);
            if (frameData != null) {
                int d = 0;
                while (d < frameData.length) {
                    int effectIdx = frameData[d];

                    String name = Assets.names[effectIdx];
                    TiledImage existing = Assets.getSprite(name);
                    if (existing == null) {
                        Assets.loadSprite("/effect.bin", name, Assets.counts[effectIdx]);
                        System.gc();
                        this.loadedImageNames.enqueue(name);
                    }
                    d += 5;
                }
            }
            f++;
        }
    }

    /**
     * Loads the effect data once per run, while Assets.data is null, then loads the battle
     * interface sprites with their tile layouts.
     */
    public static void loadBattleImages() {
        if (Assets.data == null) {
            GameUtils.openResource("/effect.bin", -1);
            Assets.loadData(GameUtils.input);
            GameUtils.closeInput();
            System.gc();
        }

        Assets.loadSprite("/other/23.png",  "cursor", 2);
        Assets.loadSprite("/other/43.png",  "subhp", 10);
        System.gc();
        Assets.loadSprite("/other/44.png",  "addhp", 10);
        Assets.loadSprite("/other/45.png",  "submp", 10);
        Assets.loadSprite("/other/46.png",  "addmp", 10);
        Assets.loadSprite("/other/36.png",  "fightnums", 10);
        Assets.loadSprite("/other/37.png",  "barback");
        Assets.loadSprite("/other/52.png",  "miss");
        System.gc();

        Assets.loadSprite("/other/38.png",  "menufont", 34, 19);
        Assets.loadSprite("/other/19.png",  "cursor1");
        System.gc();
    }

    /**
     * Clears Assets and then unloads each interface sprite by name, menuborder included.
     */
    public static void releaseBattleImages() {
        Assets.clear();
        System.gc();
        Assets.unload("cursor");
        Assets.unload("cursor1");
        Assets.unload("subhp");
        Assets.unload("addhp");
        Assets.unload("submp");
        Assets.unload("addmp");
        Assets.unload("fightnums");
        Assets.unload("barback");
        Assets.unload("menufont");
        Assets.unload("miss");
        Assets.unload("menuborder");
    }
}
