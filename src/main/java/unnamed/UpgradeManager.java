/*
 * Drives a modal dialog sequence that shows level-limit or unlock messages, asks yes/no questions,
 * requests an SMS purchase and then records the unlock, with per-mode unlock flags and a running
 * total kept in game records. A caller calls start with a mode and an extra value, then calls step
 * repeatedly. Each step does nothing until the shared dialog reports its current message closed,
 * then runs the handler for the current state, which shows one message and picks the next state.
 * State 8 ends the sequence through finish, which releases the counts that start took, after which
 * isIdle returns true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UpgradeManager {
    /**
     * Unlock flags indexed by mode, persisted one byte per entry under the "kos" record.
     */
    private static boolean[] flags = new boolean[20];
    /**
     * Running sum written under the "limit" key on every addTotal and compared with
     * GameConfig.frameRate by reachedLimit.
     */
    private static int total = 0;
    /**
     * Shared screen for every message; it must be assigned before start or step runs, since both
     * dereference it.
     */
    public static GameCanvas dialog = null;
    /**
     * Current step: 0 is idle, 1 to 6 select a handler in step, and 8 finishes.
     */
    private static int state = 0;
    /**
     * Selects the unlock path and doubles as the flag index recorded on success.
     */
    private static int mode = -1;
    private static int extra = -1;
    /**
     * Set only when a mode 7 sequence completes its purchase; each start clears it.
     */
    public static boolean abandoned = false;

    /**
     * DataOutputStream.writeBoolean writes one byte per flag, so the stored record is 20 bytes,
     * each 1 or 0, in index order.
     */
    private static boolean saveFlags() throws IOException {
        boolean saved = false;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(20);
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        for(int i = 0; i < 20; ++i) {
            dataStream.writeBoolean(flags[i]);
        }

        byte[] data = byteStream.toByteArray();
        return saved = GameUtils.saveRecord("kos", data, data.length);
    }
    
    public static boolean loadFlags() {
        byte[] data = GameUtils.loadRecord("kos");
        if (data == null) {
        	return false;
        }

        try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);

			// Reads one flag per stored byte, so a 20-byte record from saveFlags restores every
			// flag in order.
			for(int i = 0; i < data.length; ++i) { 
			    flags[i] = dataStream.readBoolean();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
    }

    /**
     * The flag is set in memory first, so it stays set for this run even when saving fails and
     * false is returned.
     */
    public static boolean setFlagAndSave(int index) {
        boolean saved = false;
        flags[index] = true;

        try {
            saved = saveFlags();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return saved;
    }

    public static boolean isFlagSet(int index) {
        return flags[index];
    }

    /**
     * The new sum is saved at once, e.g. a total of 3 plus 2 stores 5.
     */
    public static void addTotal(int amount) {
        total += amount;
        saveTotal();
    }

    public static void loadTotal() {
        total = GameUtils.loadInt("limit");
    }

    private static void saveTotal() {
        GameUtils.saveInt("limit", total);
    }

    /**
     * Always false while GameConfig.debugMode is off, whatever the total.
     */
    public static boolean reachedLimit() {
        if(GameConfig.debugMode && (total >= GameConfig.frameRate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Raises both dialog counters once; finish lowers them once, so a sequence must run through to
     * state 8 to keep them balanced.
     */
    public static void start(int newMode, int newExtra) {
        state = 1;
        mode = newMode;
        extra = newExtra;
        abandoned = false;
        dialog.modalCount++;
        dialog.inputLockCount++;
    }

    // Advances the dialog sequence by one step once the screen is ready.
    public static void step() {
        if (state <= 0) {
            return;
        }

        // Waiting here ensures that lastChoice, read by the next handler, holds the answer to the
        // prompt just shown.
        if (dialog.dialog.isClosed() == false) {
            return;
        }

        switch(state) {
        case 1:
            showLevelLimit();
            return;
        case 2:
            askBreakthrough();
            return;
        case 3:
            showRenewPrompt();
            return;
        case 4:
            askConfirm();
            return;
        case 5:
            chargeFee();
            return;
        case 6:
            showUnlockResult();
            return;
        // State 8 reaches this branch and releases the dialog.
        default:
            finish();
        }
    }

    private static void finish() {
        dialog.modalCount--;
        dialog.inputLockCount--;
        state = 0;
    }

    /**
     * Reached only after a successful purchase. For example, mode 3 sets flags[3] and reports the
     * second entry of GameConfig.intList. Mode 5 also adds extra to gold when it is not negative.
     * Mode 7 sets no flag and only marks abandoned.
     */
    private static void showUnlockResult() {
        switch(mode) {
        case 0:
        case 1:
            dialog.showMessage(-1, 0, "存档开启", null, true);
            setFlagAndSave(mode);
            break;
        case 2:
            dialog.showMessage(-1, 0, "(系统提示：)您已经永久突破" + GameConfig.intList[0] + "级上限，祝您游戏愉快！", null, false);
            setFlagAndSave(mode);
            break;
        case 3:
            dialog.showMessage(-1, 0, "(系统提示：)您已经永久突破" + GameConfig.intList[1] + "级上限，祝您游戏愉快！", null, false);
            setFlagAndSave(mode);
            break;
        case 4:
            dialog.showMessage(-1, 0, "(系统提示：)您已经永久突破" + GameConfig.intList[2] + "级上限，祝您游戏愉快！", null, false);
            setFlagAndSave(mode);
            break;
        case 5:
            dialog.showMessage(-1, 0, GameConfig.soundNames[8], null, false);
            setFlagAndSave(mode);

            if (extra >= 0) {
            	dialog.gold += extra;
            }

            break;
        case 6:
        default:
            break;
        case 7:
        	abandoned = true;
        }

        state = 8;
    }

    private static void chargeFee() {
        // When the answer was not 是 (lastChoice non-zero) no purchase is requested and the
        // sequence ends without unlocking anything.
        if (dialog.lastChoice == 0) {
            boolean v = false;

            // Each mode maps to a fixed purchase code: modes 0 and 1 use 9, modes 2 to 4 use 11,
            // mode 5 uses 17, and mode 7 uses 2.
            switch(mode) {
            case 0:
            case 1:
                v = SmsBilling.requestPurchase(2, 9);
                break;
            case 2:
            case 3:
            case 4:
                v = SmsBilling.requestPurchase(2, 11);
                break;
            case 5:
                v = SmsBilling.requestPurchase(2, 17);
                break;
            case 7:
                v = SmsBilling.requestPurchase(2, 2);
                break;
            case 6:
            default:
                break;
            }

            // A failed request, or a mode with no code, skips the unlock and goes straight to
            // finishing.
            if (v == false) {
                dialog.showMessage(-1, 0, "短信发送失败", null, true);
                state = 8;

                return;
            }

            // Either message is shown, and both cases go on to state 6.
            if (reachedLimit()) {
                dialog.showMessage(-1, 0, GameConfig.soundNames[12], null, false);
            } else {
                dialog.showMessage(-1, 0, "成功缴费" + GameConfig.versionCode + "元", null, true);
            }

            state = 6;
        } else {
            state = 8;
        }
    }

    /**
     * Only modes 0 to 5 and 7 arrive here, and each moves on to state 5. Mode 6 and unknown modes
     * are sent to state 8 by showLevelLimit first.
     */
    private static void askConfirm() {
        switch(mode) {
        case 0:
        case 1:
            dialog.showMessage(-1, 0, "是否开启?", "是|否", false);
            state = 5;
            return;
        case 2:
        case 3:
        case 4:
            dialog.showMessage(-1, 0, "是否突破?", "是|否", false);
            state = 5;
            return;
        case 5:
            dialog.showMessage(-1, 0, "是否开启?", "是|否", false);
            state = 5;
            return;
        case 6:
        default:
            return;
        case 7:
        	dialog.showMessage(-1, 0, "是否复活?", "是|否", false);
            state = 5;
        }
    }

    private static void showRenewPrompt() {
        // Only the first answer to the prompt from askBreakthrough continues; any other answer
        // ends the sequence.
        if (dialog.lastChoice == 0) {
            switch(mode) {
            case 2:
            case 3:
            case 4:
                dialog.showMessage(-1, 0, GameConfig.soundNames[1], null, false);
                state = 4;
                return;
            case 5:
                dialog.showMessage(-1, 0, GameConfig.soundNames[7], null, false);
                state = 4;
                return;
            default:
                state = 8;
                return;
            }
        } else {
            state = 8;
        }
    }

    /**
     * Reached only for modes 2 to 5, which showLevelLimit sends to state 2.
     */
    private static void askBreakthrough() {
        switch(mode) {
        case 2:
        case 3:
        case 4:
            dialog.showMessage(-1, 0, "是否突破?", "是|否", false);
            state = 3;
            return;
        case 5:
            dialog.showMessage(-1, 0, "是否开启?", "是|否", false);
            state = 3;
            return;
        default:
            state = 8;
            return;
        }
    }

    /**
     * Modes 0, 1 and 7 go straight to the confirm step, state 4. Modes 2 to 5 pass through states
     * 2 and 3 first, so the player answers twice. Mode 6 and unknown modes end at once.
     */
    private static void showLevelLimit() {
        switch(mode) {
        case 0:
        case 1:
            dialog.showMessage(-1, 0, GameConfig.soundNames[11], null, false);
            state = 4;
            return;
        case 2:
            dialog.showMessage(-1, 0, "(系统提示: )角色已达到(" + GameConfig.intList[0] + ")等级上限", null, false);
            state = 2;
            return;
        case 3:
            dialog.showMessage(-1, 0, "(系统提示: )角色已达到(" + GameConfig.intList[1] + ")等级上限", null, false);
            state = 2;
            return;
        case 4:
            dialog.showMessage(-1, 0, "(系统提示: )角色已达到(" + GameConfig.intList[2] + ")等级上限", null, false);
            state = 2;
            return;
        case 5:
            dialog.showMessage(-1, 0, GameConfig.soundNames[6], null, false);
            state = 2;
            return;
        case 6:
        default:
            break;
        case 7:
            dialog.showMessage(-1, 0, GameConfig.soundNames[0], null, false);
            state = 4;
            return;
        }

        state = 8;
    }

    /**
     * True before the first start and again after finish.
     */
    public static boolean isIdle() {
        if (state <= 0) {
            return true;
        }

        return false;
    }
}
