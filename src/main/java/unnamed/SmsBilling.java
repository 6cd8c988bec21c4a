package unnamed;

import com.qq.sms.QQSMS;

import engine.GameMIDlet;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Purchases via SMS.
 */
public final class SmsBilling {

	/** QQ SMS object. */
	private static QQSMS sms;
	/** Serial number of the last message, kept in the record store. */
	private static int serial;

	/**
	 * Must run before any purchase builds a message. The serial is loaded so numbering continues
	 * across runs.
	 */
	public static void init(MIDlet s) {
		SmsBilling.sms = new QQSMS(s);
		//load the serial number
		serial = GameUtils.loadInt("serial");
	}

	/** Returns the SMS address and the message text. */
	private static String[] buildMessage(int size, int index) {
		String[] requestSMSParam = sms.requestSMS(size);
		String appId = "42";
		String footerText = GameConfig.footerText;
		String channelFirst = sms.getChannelFirst();
		String channelSecond = sms.getChannelSecond();
		String interChannel = sms.getInterChannel();
		String term = sms.getTerm();
		String qq = sms.getQQ();

		String rate;
		rate = "Z600";

		//at least two digits
		String first;
		first = index < 10 ? "0" + index : index + "";
		// The serial is saved before sending, so a failed send still uses up a number.
		serial++;

		GameUtils.saveInt("serial", serial);

		String three = String.valueOf(serial);
		// Padded to at least two digits: 7 becomes "07", while 123 is unchanged.
		if (serial < 10) {
			three = "0" + three;
		}

		// Space-separated fields in a fixed order; rate appears both third from the start and
		// last.
		StringBuffer msg = new StringBuffer();
		msg.append(requestSMSParam[0]).append(" ");
		msg.append(appId).append(" ");
		msg.append(footerText).append(" ");
		msg.append(rate).append(" ");
		msg.append(channelFirst).append(" ");
		msg.append(channelSecond).append(" ");
		msg.append(interChannel).append(" ");
		msg.append(term).append(" ");
		msg.append(qq).append(" ");
		msg.append(first).append(" ");
		msg.append(three).append(" ");
		msg.append(rate);

		String[] to = new String[2];
		to[0] = "sms://" + requestSMSParam[1];
		to[1] = msg.toString();
		return to;
	}

	/**
	 * Returns true without sending once the limit is reached. Otherwise it returns true only when
	 * every message was sent, and only then adds the cost to the total.
	 */
	public static boolean requestPurchase(int overallCost, int index) {
		if (UpgradeManager.reachedLimit()) {
			return true;
		}
		String addr = GameConfig.gameTitle;
		String msg = GameConfig.gameVersion;
		// The message count uses integer division: 600 / 200 sends 3 messages, and any remainder
		// is dropped.
		int num = overallCost / GameConfig.versionCode;
		if (GameConfig.vibrateOn) {
			// This mode sends a single message that carries the whole cost.
			num = 1;
			String[] buildMessage = buildMessage(overallCost, index);
			addr = buildMessage[0];
			msg = buildMessage[1];
		} else {
			if (GameConfig.soundOn) {
				// Only the first character of MIDlet-Version is appended.
				msg = msg + ":" + GameMIDlet.getProperty("MIDlet-Version").substring(0, 1);
				msg = msg + ":" + index;
				msg = msg + ":" + GameConfig.saveKey;
				msg = msg + ":" + GameConfig.logoPath;
			}
		}
		if (!sendSms(addr, msg)) {
			return false;
		}
		// send the remaining messages, giving up after more than three failures
		int i = 1;
		int times = 0;
		while (i < num) {
			if (sendSms(addr, msg)) {
				i++;
			} else {
				times++;
			}
			if (times > 3) {
				return false;
			}
		}
		UpgradeManager.addTotal(overallCost);
		return true;
	}

	/**
	 * Sends msg as a text message to addr (an sms:// address) through the phone's messaging API.
	 * False when it could not be sent: a host without an sms protocol (MicroEmulator has none)
	 * throws from Connector.open, so nothing is paid and nothing unlocks.
	 */
	private static boolean sendSms(String addr, String msg) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(addr);
			TextMessage text = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			text.setPayloadText(msg);
			conn.send(text);
			return true;
		} catch (Exception e) {
			// IOException (no sms protocol, send failed), SecurityException (the user refused),
			// IllegalArgumentException (not an address) and ClassCastException alike
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
