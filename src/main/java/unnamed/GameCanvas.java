package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: GameCanvas2 makes one and calls tick() and render(g) every frame. It holds the
 * screens (0 the ScreenSwitcher with 0 intro, 1 title, 2 end; 1 the pause menu; 2 the shop; 3 the
 * battle; 4 the field, drawn here), the dialog box, the command runner and the party's state.
 */
public final class GameCanvas {
    public GameCanvas2 canvas;
    /**
     * Only ids 0 to 3 have a screen object. Id 4, the field, is run and drawn by this class
     * itself.
     */
    public BaseScreen[] screens = new BaseScreen[4];
    public GameMenu pauseMenu;
    public ShopScreen shop;
    public BattleScreen battle;
    public DialogBox dialog;
    public TypewriterText typewriter;
    public int screenId = -1;

    // modalCount holds the field (its actors and the player) while a dialog, narration, battle or
    // paid-unlock flow runs; inputLockCount holds queued commands; pauseCount holds the player
    // while a script has paused the field.
    public int modalCount;
    public int inputLockCount;
    public int pauseCount;
    public boolean typing;
    // the answer to the last question: 0 for the first option ("是")
    public int lastChoice;
    /**
     * Each entry is one command split into words, run in order from index 0.
     */
    private Vector queue = new Vector();

    public Vector cards = new Vector();
    public Vector history = new Vector();
    public int gold;
    // [0] the last slot used, [1..3] the play time of each save slot
    public long[] counters = new long[4];
    public String bgmId;
    public int bgmLoops = -1;
    // battle: mode 1 may be fled; stage is what a defeat does (0 back to the field, 1 a revive
    // offer); result 0 lost or fled, 1 won
    public int mode;
    public int stage;
    public int result;
    public boolean unlockPending;

    // ---- battle start ----
    /**
     * Starts a battle, from a script's command or a random encounter: "battle MODE STAGE
     * BACKDROP MONSTER..." and after the monsters, optionally, "before ID..." and "after ID...",
     * the dialogLines shown before the fight and once one side is gone. MODE 1 may be fled;
     * STAGE is what a defeat does (0 back to the field, 1 the revive offer, else the game end);
     * BACKDROP names /effect/BACKDROP.png; MONSTER are ids of /monster.bin. The party joins first,
     * then the monsters, since the battle places everyone when its screen opens.
     */
    public final void startBattle(String[] command) {
        this.mode = Integer.parseInt(command[1]);
        this.stage = Integer.parseInt(command[2]);
        this.battle.backdropName = command[3];
        for (int i = 0; i < this.cards.size(); i++) {
            this.battle.addCombatant((Card) this.cards.elementAt(i));
        }
        RingBuffer texts = null;
        // Monster ids come only before the first "before" or "after". "battle 1 0 cave 3 3 before
        // 12 after 13" brings two monsters of id 3, one text before the fight and one after.
        for (int i = 4; i < command.length; i++) {
            if (command[i].equals("before")) {
                texts = this.battle.pendingDialogs;
            } else if (command[i].equals("after")) {
                texts = this.battle.closingDialogs;
            } else if (texts != null) {
                texts.enqueue(GameConfig.dialogLines[Integer.parseInt(command[i])]);
            } else {
                this.battle.addCombatant(BattleScreen.loadMonster(Integer.parseInt(command[i])));
            }
        }
        // The screen opens only after everyone has joined, since it places the combatants as it
        // opens.
        this.gotoScreen(3, 0);
    }

    public GameCanvas(GameCanvas2 canvas) {
        this.canvas = canvas;
        this.dialog = new DialogBox(this);
        this.typewriter = new TypewriterText(this);
        // the images every screen draws through GameUtils, GraphicsUtil, ListMenu and DialogBox
        Assets.loadSprite("/other/10.png", "ascii", Screen.asciiWidth, 16);
        Assets.loadSprite("/other/11.png", "textborder", 4);
        Assets.loadSprite("/other/14.png", "flag");
        Assets.loadSprite("/other/15.png", "border", 8);
        Assets.loadSprite("/other/16.png", "menub1");
        Assets.loadSprite("/other/17.png", "menub2", 2);
        Assets.loadSprite("/other/20.png", "hookicon", 2);
        Assets.loadSprite("/other/24.png", "itemicon", 12, 12);
        // the title and the menus show the slots' play times from the start
        this.loadCounters();
        this.screens[0] = new ScreenSwitcher(this);
        this.screens[1] = this.pauseMenu = new GameMenu(this);
        this.screens[2] = this.shop = new ShopScreen(this);
        this.screens[3] = this.battle = new BattleScreen(this);
        // Set before the flags load and before the first tick calls step.
        UpgradeManager.dialog = this;
        UpgradeManager.loadFlags();
        UpgradeManager.loadTotal();
        this.gotoScreen(0, 0);
    }

    public final void tick() {
        // Runs every frame, even while a dialog is open.
        UpgradeManager.step();
        // An open dialog takes this frame's update away from the field and the screens.
        if (!this.dialog.isClosed()) {
            this.dialog.update();
        } else if (this.screenId == 4) {
            this.updateField();
        } else if (this.screenId >= 0) {
            this.screens[this.screenId].update();
        }
        if (this.typing) {
            this.typewriter.advance();
        }
        // Each command is removed before it runs. An unqueued trigger it starts therefore puts its
        // commands at the front, ahead of the rest. A command that raises inputLockCount stops the
        // loop.
        while (this.inputLockCount == 0 && this.queue.size() > 0) {
            String[] command = (String[]) this.queue.elementAt(0);
            this.queue.removeElementAt(0);
            this.runCommand(command);
        }
    }

    public final void render(Graphics g) {
        if (this.screenId == 4) {
            this.renderField(g);
        } else if (this.screenId >= 0) {
            this.screens[this.screenId].render(g);
        }
        if (this.typing) {
            this.typewriter.render(g);
        }
        // The dialog is drawn last, over the screen and the narration.
        if (!this.dialog.isClosed()) {
            this.dialog.draw(g);
        }
    }

    /**
     * Switches to screen id with the given state; the state is set before the screen becomes
     * active, since setState calls onStateChanged first.
     */
    public final void gotoScreen(int id, int state) {
        // The screen being left is told with its own state. Leaving the field (4) tells nothing.
        if (this.screenId >= 0 && this.screenId < 4) {
            this.screens[this.screenId].setState(false, this.screens[this.screenId].state);
        }
        this.screenId = id;
        KeyInput.clear();
        if (id < 4) {
            this.screens[id].state = state;
            this.screens[id].setState(true, state);
        } else {
            this.resumeField();
        }
    }

    /**
     * Runs a command now, or, when queued, once nothing holds the command queue.
     */
    public final void changeScene(String[] command, boolean queued) {
        if (queued) {
            this.queue.addElement(command);
        } else {
            this.runCommand(command);
        }
    }

    private void runCommand(String[] command) {
        String name = command[0];
        if (name.equals("stage")) {
            this.gotoScreen(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
        } else if (name.equals("reset")) {
            this.canvas.reset();
        } else if (name.equals("trigger")) {
            this.runTrigger(Assets.getTrigger(Integer.parseInt(command[1])), false);
        } else {
            this.runFieldCommand(command);
        }
    }

    /**
     * Shows a message in the dialog box: speaker -1 for none.
     */
    public final void showMessage(int speaker, int icon, String text, String options, boolean timed) {
        this.dialog.open(speaker < 0 ? null : this.getActor(speaker).name, icon, text, options, timed);
    }

    /**
     * Shows the text at once, in a box of its own size, before a caller that holds the game's
     * thread (the title's exit waits a second, then quits). Always true: with no text the caller
     * goes on all the same.
     */
    public final boolean showDialog(String text) {
        if (text != null && text.length() > 0) {
            this.dialog.open(null, 0, text, null, true);
            // serviceRepaints draws the box now, before the caller goes on holding the thread.
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
        return true;
    }

    /**
     * Quits the program: GameCanvas2's loop ends and the MIDlet is destroyed.
     */
    public final void quit() {
        this.canvas.stop();
    }

    // ---- party, gold, items and save slots ----
    // gold stops here until the paid gold-cap unlock (UpgradeManager flag 5, mode 5); a new game
    // starts with 500, so a few sales or fights reach it
    public static final int GOLD_CAP = 550;

    /**
     * Adds gold; false when the gold cap stops it, and then nothing is added: UpgradeManager
     * mode 5 pays the amount in once the cap is lifted.
     */
    public final boolean addGold(int amount) {
        // Only gains are checked, and a gain that would cross the cap is refused whole: 500 + 100
        // adds nothing, not 50. Spending always goes through.
        if (amount > 0 && this.gold + amount > GOLD_CAP && !UpgradeManager.isFlagSet(5)) {
            return false;
        }
        this.gold += amount;
        return true;
    }

    /**
     * The hero of this class (from /hero.bin, tools/MakeData.java) joins the party, wearing its
     * items, which go into the bag. The first to join starts a new game (trigger 0 runs
     * "join 1;join 2"): the bag, gold and quest log start as /hero.bin gives them.
     */
    public final void joinParty(int classIndex) {
        try {
            // /hero.bin holds the starting gold, the bag as (id, count) pairs, the hero count,
            // then the heroes.
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/hero.bin"));
            int startGold = in.readInt();
            short[] bag = GameUtils.readPrefixedShorts(in);
            // The bag is always read to reach the heroes, but it applies only when no one has
            // joined yet.
            if (this.cards.size() == 0) {
                this.history.removeAllElements();
                Assets.clearItems();
                this.gold = startGold;
                for (int i = 0; i < bag.length; i += 2) {
                    Assets.addItem(bag[i], bag[i + 1]);
                }
            }
            for (int i = in.readInt(); i > 0; i--) {
                Card hero = Card.read(in);
                if (hero.classIndex == classIndex) {
                    short[] worn = hero.equipped;
                    // equipped is emptied first. Each id is then added to the bag and worn, so
                    // every bonus goes on once and wornCount matches.
                    hero.equipped = new short[3];
                    for (int slot = 0; slot < worn.length; slot++) {
                        if (worn[slot] > 0) {
                            Assets.addItem(worn[slot], 1);
                            hero.equipItem(Assets.getItem(worn[slot]), true);
                        }
                    }
                    this.cards.addElement(hero);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads counters: [0] the last slot used, [1..3] the play time of each slot, kept in the
     * "slots" record beside record1..3 so the title and the menu can show them at once.
     */
    private void loadCounters() {
        byte[] data = GameUtils.loadRecord("slots");
        try {
            // Any read error, a missing record included, leaves the counters not yet read at their
            // present values.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 4; i++) {
                this.counters[i] = in.readLong();
            }
        } catch (Exception e) {
            // no save yet
        }
    }

    private boolean saveCounters() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 4; i++) {
                out.writeLong(this.counters[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return GameUtils.saveRecord("slots", bytes.toByteArray(), bytes.size());
    }

    /**
     * Saves the game into record "record" + slot (1 to 3): play time, gold, the field (scene and
     * player cell), the party, the bag and the quest log. Null on success or the error text.
     */
    public final String saveSlot(int slot, DataOutputStream out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        // Read once, so the save and counters[slot] hold the same time.
        long time = GameUtils.getElapsedTime();
        try {
            // With a caller's stream, bytes stays empty and no record is written (see the size
            // check below).
            if (out == null) {
                out = new DataOutputStream(bytes);
            }
            out.writeLong(time);
            out.writeInt(this.gold);
            this.writeField(out);
            out.writeInt(this.cards.size());
            for (int i = 0; i < this.cards.size(); i++) {
                ((Card) this.cards.elementAt(i)).writeState(out);
            }
            Vector bagItems = new Vector();
            // Kinds 0 to 39 are saved; items of other kinds are not. Worn copies are inside count,
            // so they are saved too.
            Assets.fillItemList(ALL_KINDS, bagItems, -1);
            out.writeInt(bagItems.size());
            for (int i = 0; i < bagItems.size(); i++) {
                Item item = Assets.getItem(((ItemRef) bagItems.elementAt(i)).id);
                out.writeShort(item.id);
                out.writeShort(item.count);
            }
            out.writeInt(this.history.size());
            for (int i = 0; i < this.history.size(); i++) {
                HistoryEntry entry = (HistoryEntry) this.history.elementAt(i);
                out.writeByte(entry.kind);
                out.writeUTF(entry.text == null ? "" : entry.text);
            }
            out.flush();
        } catch (Exception e) {
            return "存档失败";
        }
        // The counters change only once the record is written.
        if (bytes.size() > 0 && !GameUtils.saveRecord("record" + slot, bytes.toByteArray(), bytes.size())) {
            return "存档失败";
        }
        this.counters[0] = slot;
        this.counters[slot] = time;
        this.saveCounters();
        return null;
    }

    // every item kind, for the bag a save holds
    private static final short[] ALL_KINDS = new short[40];

    static {
        for (short i = 0; i < ALL_KINDS.length; i++) {
            ALL_KINDS[i] = i;
        }
    }

    /**
     * Loads save slot 1 to 3 and enters the field where it was saved. Null on success or the
     * error text: nothing is changed when the slot is empty or cannot be read.
     */
    public final String loadSlot(int slot, DataInputStream in) {
        if (in == null) {
            byte[] data = GameUtils.loadRecord("record" + slot);
            if (data == null) {
                return "没有存档";
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
        }
        long time;
        int savedGold;
        int[] field;
        Vector party = new Vector();
        short[] bag;
        Vector log = new Vector();
        // Everything is read into locals first, so a broken save fails here before any state
        // changes.
        try {
            time = in.readLong();
            savedGold = in.readInt();
            field = this.readField(in);
            for (int i = in.readInt(); i > 0; i--) {
                party.addElement(Card.readState(in));
            }
            // Pairs of (id, count): a bag of 3 items reads 6 shorts.
            bag = new short[in.readInt() * 2];
            for (int i = 0; i < bag.length; i++) {
                bag[i] = in.readShort();
            }
            for (int i = in.readInt(); i > 0; i--) {
                int kind = in.readByte();
                log.addElement(new HistoryEntry(kind, in.readUTF()));
            }
        } catch (Exception e) {
            return "读档失败";
        }
        // clearItems also zeroes wornCount, which is then counted again from the cards' slots.
        Assets.clearItems();
        for (int i = 0; i < bag.length; i += 2) {
            Assets.addItem(bag[i], bag[i + 1]);
        }
        // wornCount counts the copies worn, which the cards' equipped slots tell
        for (int i = 0; i < party.size(); i++) {
            short[] worn = ((Card) party.elementAt(i)).equipped;
            // Empty slots hold 0, and getItem(0) gives null, so they are skipped.
            for (int j = 0; j < worn.length; j++) {
                Item item = Assets.getItem(worn[j]);
                if (item != null) {
                    item.wornCount++;
                }
            }
        }
        // the same Vectors stay, as screens may hold them
        this.cards.removeAllElements();
        for (int i = 0; i < party.size(); i++) {
            this.cards.addElement(party.elementAt(i));
        }
        this.history.removeAllElements();
        for (int i = 0; i < log.size(); i++) {
            this.history.addElement(log.elementAt(i));
        }
        this.gold = savedGold;
        GameUtils.setElapsedTime(time);
        this.counters[0] = slot;
        this.saveCounters();
        // A save made with no scene loaded (field[0] is 0) enters the field without loading one.
        this.enterField(field);
        return null;
    }

    /**
     * Adds (learned) or takes away a spell of the party card of that class.
     */
    public final void addSkill(int classIndex, boolean learned, int skillId) {
        for (int i = 0; i < this.cards.size(); i++) {
            Card card = (Card) this.cards.elementAt(i);
            if (card.classIndex != classIndex) {
                continue;
            }
            // Null actions count as none.
            short[] old = card.actions == null ? new short[0] : card.actions;
            int at = -1;
            for (int j = 0; j < old.length; j++) {
                if (old[j] == skillId) {
                    at = j;
                }
            }
            // Learning a known spell, or forgetting an unknown one, changes nothing.
            if (learned && at < 0) {
                card.actions = new short[old.length + 1];
                System.arraycopy(old, 0, card.actions, 0, old.length);
                card.actions[old.length] = (short) skillId;
            } else if (!learned && at >= 0) {
                card.actions = new short[old.length - 1];
                System.arraycopy(old, 0, card.actions, 0, at);
                System.arraycopy(old, at + 1, card.actions, at, old.length - at - 1);
            }
        }
    }

    // the field state a save holds: scene id, the player's cell x and y, heading
    private void writeField(DataOutputStream out) throws Exception {
        Actor player = this.sceneId > 0 ? this.getActor(0) : null;
        // With no scene, four zeros are saved, which enterField reads as no scene.
        GameUtils.writeIntArray(out, player == null ? new int[4]
                : new int[]{this.sceneId, player.column, player.row, player.baseType});
    }

    private int[] readField(DataInputStream in) throws Exception {
        int[] field = GameUtils.readPrefixedInts(in);
        // A record shorter than 4 fails the whole load, before anything changes.
        if (field.length < 4) {
            throw new Exception();
        }
        return field;
    }

    private void enterField(int[] field) {
        if (field[0] > 0) {
            this.loadScene(field[0], field[1], field[2], field[3]);
        }
        this.gotoScreen(4, 0);
    }

    // ---- the field (screen 4) ----
    public final GameCanvas actorTable = this;
    // the scene now loaded (0: none), from /scene/N.sce and its map /mapdata/N.map
    public int sceneId;
    private Actor[] actors = new Actor[0];
    // each actor's controller: the player's SnakeController, the others' ScriptRunner
    private Layer[] layers = new Layer[0];
    private SnakeController snake = new SnakeController(this);
    private ScriptRunner runner = new ScriptRunner(this);
    // the tile map (tile numbers of tileName, a sheet of 16 px tiles) and its collision grid
    private short[] tiles;
    private byte[] grid;
    private int mapColumns, mapRows;
    private String tileName;
    // (x, y, trigger) triples: stepping on the cell runs the trigger
    private short[] cellTriggers;
    // steps on encounter ground (grid value 1) until the encounter trigger runs
    public int encounterRate, encounterTrigger = -1, encounterSteps, encounterDue;
    // the rest of a trigger that left the field (a battle, a shop): it goes on back on the field
    private Vector held = new Vector();
    // narration draws on a screen the field leaves alone: cleared once when it starts
    private boolean clearScreen;
    public int cameraX, cameraY;

    public final Actor getActor(int index) {
        return this.actors[index];
    }

    /**
     * Loads scene id with the player on cell (x, y) facing dir, its actors running their scripts
     * and its music playing; the screen stays as it is.
     */
    public final void loadScene(int id, int x, int y, int dir) {
        DataInputStream in;
        String music;
        int[] head;
        String[][] names;
        int[][] numbers;
        RingBuffer[] scripts;
        // The old actors' images are freed only once both files have been read.
        try {
            GameUtils.openResource("/scene.bin", id);
            in = GameUtils.input;
            // the scene's name: nothing shows it
            GameUtils.readString(in);
            music = GameUtils.readString(in);
            // map, tile sheet, encounter rate (0: none), encounter trigger, actor count
            head = GameUtils.readIntArray(in);
            this.cellTriggers = GameUtils.readShortArray(in);
            names = new String[head[4]][];
            numbers = new int[head[4]][];
            scripts = new RingBuffer[head[4]];
            for (int i = 0; i < head[4]; i++) {
                // name, sprite, view type; x, y, heading, pose, speed, animation speed, mode,
                // talk trigger (-1: none); the command script (empty: none)
                names[i] = new String[]{GameUtils.readString(in), GameUtils.readString(in), GameUtils.readString(in)};
                numbers[i] = GameUtils.readIntArray(in);
                scripts[i] = GameUtils.readRecord(in);
            }
            in.close();
            GameUtils.openResource("/mapdata.bin", head[0]);
            in = GameUtils.input;
            this.mapColumns = in.readInt();
            this.mapRows = in.readInt();
            this.tiles = GameUtils.readPrefixedShorts(in);
            this.grid = new byte[this.mapColumns * this.mapRows];
            in.readFully(this.grid);
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("IO错误 scene " + id);
        }
        // Both streams were closed directly rather than through closeInput, so the shared
        // reference is cleared here.
        GameUtils.input = null;
        for (int i = 0; i < this.actors.length; i++) {
            Assets.unload(this.actors[i].label);
        }
        if (this.tileName != null) {
            Assets.unload(this.tileName);
        }
        this.sceneId = id;
        this.tileName = "tile_" + head[1];
        this.encounterRate = head[2];
        this.encounterTrigger = head[3];
        // Index 0 is the player; scene actor i is at i + 1, with its data at i - 1 of the arrays
        // read above.
        this.actors = new Actor[head[4] + 1];
        this.layers = new Layer[this.actors.length];
        // the player speaks with the first hero's name and walks at speed 2 (a cell in 4 frames)
        String playerName = this.cards.size() > 0 ? ((Card) this.cards.elementAt(0)).displayName : null;
        this.actors[0] = new Actor(0, playerName, x, y, (byte) dir, (byte) 0, (byte) 2, (byte) 2, new View("4*2*2"), "npc_0", this.snake, null, (byte) 0, null);
        this.layers[0] = this.snake;
        for (int i = 1; i < this.actors.length; i++) {
            int[] n = numbers[i - 1];
            // Only an actor with a talk trigger gets slots, and redirectActor reads the trigger
            // from slots[0].
            Object[] slots = n[7] >= 0 ? new Object[]{new Integer(n[7])} : null;
            this.actors[i] = new Actor(i, names[i - 1][0], n[0], n[1], (byte) n[2], (byte) n[3], (byte) n[4], (byte) n[5], new View(names[i - 1][2]), names[i - 1][1], this.runner, scripts[i - 1], (byte) n[6], slots);
            this.layers[i] = this.runner;
        }
        // The images are loaded before setPixels and start, which come next.
        this.loadSceneImages();
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].setPixels(this.mapColumns, this.mapRows, this.grid);
            this.layers[i].start(this.actors[i]);
        }
        this.bgmId = music;
        // -1 is passed as the loop count to SoundPlayer.play.
        this.bgmLoops = -1;
        SoundPlayer.play(this.bgmId, this.bgmLoops);
    }

    // loading skips what is still loaded; a battle or a reset may have freed them
    private void loadSceneImages() {
        Assets.loadSprite("/tile.bin", this.tileName, 16, 16);
        for (int i = 0; i < this.actors.length; i++) {
            Assets.loadSprite("/npc.bin", this.actors[i].label, 16, 16);
        }
    }

    /**
     * Back on the field: its music again, and the rest of a trigger a battle or shop held.
     */
    private void resumeField() {
        if (this.actors.length > 0) {
            this.loadSceneImages();
        }
        // The music restarts only when another track plays, such as a battle's.
        if (this.bgmId != null && !this.bgmId.equals(SoundPlayer.getCurrent())) {
            SoundPlayer.play(this.bgmId, this.bgmLoops);
        }
        // The held commands are put back at the front in reverse, so they keep their order ahead
        // of anything queued meanwhile.
        for (int i = this.held.size() - 1; i >= 0; i--) {
            this.queue.insertElementAt(this.held.elementAt(i), 0);
        }
        this.held.removeAllElements();
    }

    // the commands still queued belong to the trigger that leaves the field now
    private void holdQueue() {
        for (int i = 0; i < this.queue.size(); i++) {
            this.held.addElement(this.queue.elementAt(i));
        }
        this.queue.removeAllElements();
    }

    /**
     * The field's script commands.
     */
    private void runFieldCommand(String[] c) {
        String name = c[0];
        if (name.equals("scene")) {
            // gotoScreen(4) runs resumeField, which loads the new scene's images again, though
            // they are already loaded.
            this.loadScene(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
            this.gotoScreen(4, 0);
        } else if (name.equals("say")) {
            // The icon, c[3], is optional and defaults to 0.
            this.showMessage(Integer.parseInt(c[1]), c.length > 3 ? Integer.parseInt(c[3]) : 0, GameConfig.dialogLines[Integer.parseInt(c[2])], null, false);
        } else if (name.equals("ask")) {
            this.showMessage(Integer.parseInt(c[1]), Integer.parseInt(c[3]), GameConfig.dialogLines[Integer.parseInt(c[2])], c[4], false);
        } else if (name.equals("if")) {
            // "if choice N command..." or "if result N command...": the command runs when the
            // last answer (or the last battle's result) is N
            int value = c[1].equals("choice") ? this.lastChoice : this.result;
            if (value == Integer.parseInt(c[2])) {
                // "if choice 0 say 1 5" runs "say 1 5"; the rest may itself be another "if".
                String[] rest = new String[c.length - 3];
                System.arraycopy(c, 3, rest, 0, rest.length);
                this.runCommand(rest);
            }
        } else if (name.equals("narrate")) {
            // "narrate delay line...": each dialog line is a column of vertical text
            this.typewriter.setup(c.length - 2, Integer.parseInt(c[1]));
            for (int i = 2; i < c.length; i++) {
                this.typewriter.appendLine(GameConfig.dialogLines[Integer.parseInt(c[i])]);
            }
            this.clearScreen = true;
            this.typewriter.start();
        } else if (name.equals("log")) {
            this.addHistory(Integer.parseInt(c[1]), GameConfig.dialogLines[Integer.parseInt(c[2])]);
        } else if (name.equals("join")) {
            this.joinParty(Integer.parseInt(c[1]));
        } else if (name.equals("shop")) {
            // "shop 1 id..." sells those items to the player, "shop 0" buys from the player
            this.shop.buying = c[1].equals("1");
            this.shop.itemIds = new int[c.length - 2];
            for (int i = 2; i < c.length; i++) {
                this.shop.itemIds[i - 2] = Integer.parseInt(c[i]);
            }
            // Held before the screen changes, so the rest of the trigger waits until the field
            // comes back.
            this.holdQueue();
            this.gotoScreen(2, 0);
        } else if (name.equals("battle")) {
            this.holdQueue();
            this.startBattle(c);
        }
    }

    /**
     * A quest log line; a line already there takes the new kind (0 unknown, 1 open, 2 done).
     */
    public final void addHistory(int kind, String text) {
        for (int i = 0; i < this.history.size(); i++) {
            HistoryEntry entry = (HistoryEntry) this.history.elementAt(i);
            // Entries are matched by text; text must not be null.
            if (text.equals(entry.text)) {
                entry.kind = kind;
                return;
            }
        }
        this.history.addElement(new HistoryEntry(kind, text));
    }

    private void updateField() {
        // a dialog, narration, battle or paid flow holds the whole field
        if (this.modalCount > 0) {
            return;
        }
        // The loop stops once an actor's update leaves the field, so the actors after it do not
        // move under another screen.
        for (int i = 0; i < this.actors.length && this.screenId == 4; i++) {
            Actor actor = this.actors[i];
            if (this.layers[i].isReady(actor, this.pauseCount)) {
                this.layers[i].update(actor);
                actor.update();
            }
        }
    }

    private void renderField(Graphics g) {
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        // While narration types, the field is not redrawn at all.
        if (this.typing) {
            // the typewriter draws a character a frame on what is already there
            if (this.clearScreen) {
                this.clearScreen = false;
                g.setColor(0);
                g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
        if (this.actors.length == 0) {
            return;
        }
        Actor player = this.actors[0];
        // The +8 centres on the middle of the player's 16 px cell.
        this.cameraX = follow(player.pixelX + 8 - Screen.viewWidth / 2, this.mapColumns * 16, Screen.viewWidth);
        this.cameraY = follow(player.pixelY + 8 - Screen.viewHeight / 2, this.mapRows * 16, Screen.viewHeight);
        TiledImage sheet = Assets.getSprite(this.tileName);
        if (sheet != null) {
            int left = Math.max(0, this.cameraX / 16);
            int top = Math.max(0, this.cameraY / 16);
            // The +1 covers a tile only partly in view.
            int right = Math.min(this.mapColumns, (this.cameraX + Screen.viewWidth) / 16 + 1);
            int bottom = Math.min(this.mapRows, (this.cameraY + Screen.viewHeight) / 16 + 1);
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    sheet.drawTile(g, this.tiles[row * this.mapColumns + col], col * 16 - this.cameraX, row * 16 - this.cameraY);
                }
            }
        }
        // the lower actor stands in front
        boolean[] drawn = new boolean[this.actors.length];
        // Each pass draws the highest actor not yet drawn. Actors on the same row keep their index
        // order.
        for (int n = 0; n < this.actors.length; n++) {
            int next = -1;
            for (int i = 0; i < this.actors.length; i++) {
                if (!drawn[i] && (next < 0 || this.actors[i].pixelY < this.actors[next].pixelY)) {
                    next = i;
                }
            }
            drawn[next] = true;
            this.actors[next].draw(g, -this.cameraX, -this.cameraY);
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
    }

    // the camera's edge: centred on the player, kept on the map, a small map centred in the view
    private static int follow(int want, int mapSize, int viewSize) {
        if (mapSize <= viewSize) {
            // Negative for a small map: a 160 px map in a 176 px view gives -8, which centres the
            // map.
            return (mapSize - viewSize) / 2;
        }
        // A 320 px map in a 176 px view takes a wanted edge of 200 back to 144.
        return Math.max(0, Math.min(want, mapSize - viewSize));
    }

    /**
     * Runs a trigger's commands through the command queue, so each waits until nothing blocks
     * (a dialog, narration): queued after what is waiting, or else before it, as the next ones.
     */
    public final void runTrigger(RingBuffer trigger, boolean queued) {
        if (trigger == null) {
            return;
        }
        for (int i = 0; i < trigger.size; i++) {
            if (queued) {
                this.queue.addElement(trigger.getAt(i));
            } else {
                // Inserted at i, so the trigger runs next and in its own order: a queue of [a, b]
                // plus a trigger of [x, y] gives [x, y, a, b].
                this.queue.insertElementAt(trigger.getAt(i), i);
            }
        }
    }

    public final boolean checkCell(int x, int y) {
        // The first matching triple wins; a cell listed twice runs only its first trigger.
        for (int i = 0; this.cellTriggers != null && i + 2 < this.cellTriggers.length; i += 3) {
            if (this.cellTriggers[i] == x && this.cellTriggers[i + 1] == y) {
                this.runTrigger(Assets.getTrigger(this.cellTriggers[i + 2]), false);
                return true;
            }
        }
        return false;
    }

    /**
     * A step that ran no trigger: on encounter ground it counts towards a random encounter, due
     * after between half and one and a half times the scene's rate of steps.
     */
    public final void endTurn() {
        // Only steps onto grid value 1, the encounter ground, count.
        if (this.encounterRate <= 0 || this.actors[0].tileIndex != 1) {
            return;
        }
        if (this.encounterDue == 0) {
            // A rate of 10 gives a due count of 6 plus randomInt(10).
            this.encounterDue = this.encounterRate / 2 + 1 + GameUtils.randomInt(this.encounterRate);
        }
        this.encounterSteps++;
        if (this.encounterSteps >= this.encounterDue) {
            // Both are reset, so the next encounter rolls a new due count.
            this.encounterSteps = 0;
            this.encounterDue = 0;
            this.runTrigger(Assets.getTrigger(this.encounterTrigger), false);
        }
    }

    /**
     * The player walked into actor index: it turns to face the player (direction) and its talk
     * trigger runs.
     */
    public final void redirectActor(int index, int direction) {
        Actor actor = this.actors[index];
        actor.setGroup((byte) direction);
        // slots[0] must hold the talk trigger, which only actors loaded with one have.
        this.runTrigger(Assets.getTrigger(((Integer) actor.slots[0]).intValue()), false);
    }

    /**
     * A new player on the board: no script pause from the last scene holds it, and the encounter
     * count starts over.
     */
    public final void clearBoard() {
        this.pauseCount = 0;
        this.encounterSteps = 0;
        this.encounterDue = 0;
    }
}
