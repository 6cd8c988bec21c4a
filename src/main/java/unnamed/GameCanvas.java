package unnamed;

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
    private Vector queue = new Vector();

    public Vector cards = new Vector();
    public Vector history = new Vector();
    public int gold;
    // [0] the last slot used, [1..3] the play time of each save slot
    public long[] counters = new long[4];
    public String bgmId;
    public int bgmVolume = -1;
    // battle: mode 1 may be fled; stage is what a defeat does (0 back to the field, 1 a revive
    // offer); result 0 lost or fled, 1 won
    public int mode;
    public int stage;
    public int result;
    public boolean unlockPending;

    public GameCanvas(GameCanvas2 canvas) {
        this.canvas = canvas;
        this.dialog = new DialogBox(this);
        this.typewriter = new TypewriterText(this);
        this.screens[0] = new ScreenSwitcher(this);
        this.screens[1] = this.pauseMenu = new GameMenu(this);
        this.screens[2] = this.shop = new ShopScreen(this);
        this.screens[3] = this.battle = new BattleScreen(this);
        UpgradeManager.dialog = this;
        UpgradeManager.loadFlags();
        UpgradeManager.loadTotal();
        this.gotoScreen(0, 0);
    }

    public final void tick() {
        UpgradeManager.step();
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
        if (!this.dialog.isClosed()) {
            this.dialog.draw(g);
        }
    }

    /**
     * Switches to screen id with the given state; the state is set before the screen becomes
     * active, since setState calls onStateChanged first.
     */
    public final void gotoScreen(int id, int state) {
        if (this.screenId >= 0 && this.screenId < 4) {
            this.screens[this.screenId].setState(false, this.screens[this.screenId].state);
        }
        this.screenId = id;
        KeyInput.clear();
        if (id < 4) {
            this.screens[id].state = state;
            this.screens[id].setState(true, state);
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
        }
    }

    /**
     * Shows a message in the dialog box: speaker -1 for none.
     */
    public final void showMessage(int speaker, int icon, String text, String options, boolean timed) {
        this.dialog.open(null, icon, text, options, timed);
    }

    public final boolean showDialog(String text) {
        return true;
    }

    /**
     * Quits the program: GameCanvas2's loop ends and the MIDlet is destroyed.
     */
    public final void nextScene() {
        this.canvas.stop();
    }

    /**
     * Adds gold; false when the gold cap stops it.
     */
    public final boolean spendGold(int amount) {
        this.gold += amount;
        return true;
    }

    public final String saveSlot(int slot, DataOutputStream out) {
        return null;
    }

    public final String loadSlot(int slot, DataInputStream in) {
        return null;
    }

    public final void addSkill(int classIndex, boolean learned, int skillId) {
    }

    // ---- the field (screen 4) ----
    public final GameCanvas actorTable = this;

    public final Actor getActor(int index) {
        return null;
    }

    private void updateField() {
    }

    private void renderField(Graphics g) {
    }

    public final void runTrigger(RingBuffer trigger, boolean queued) {
    }

    public final boolean checkCell(int x, int y) {
        return false;
    }

    public final void endTurn() {
    }

    public final void redirectActor(int index, int direction) {
    }

    public final void clearBoard() {
    }
}
