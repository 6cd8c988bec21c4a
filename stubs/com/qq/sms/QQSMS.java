/*
 * STAND-IN, not the real SDK: com.qq.sms.QQSMS is an outside SMS-billing SDK that the game was
 * built against and that no registry serves. This plain stand-in has only the members the game
 * calls (unnamed.SmsBilling). It bills nothing and never reports a payment: it only hands back
 * the SMS parameters, read from the MIDlet's own properties (the JAD or the jar's manifest), which
 * SmsBilling puts into the text it sends itself through the phone's messaging API. A property
 * that is not set gives null.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public final class QQSMS {
    private final MIDlet midlet;

    public QQSMS(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The command that starts the text ([0], property QQSMS-Command) and the number to send it to
     * ([1], property QQSMS-Number). size is the price asked for; the stand-in has one number for
     * every price.
     */
    public String[] requestSMS(int size) {
        return new String[] {this.midlet.getAppProperty("QQSMS-Command"), this.midlet.getAppProperty("QQSMS-Number")};
    }

    public String getChannelFirst() {
        return this.midlet.getAppProperty("QQSMS-Channel-First");
    }

    public String getChannelSecond() {
        return this.midlet.getAppProperty("QQSMS-Channel-Second");
    }

    public String getInterChannel() {
        return this.midlet.getAppProperty("QQSMS-Inter-Channel");
    }

    public String getTerm() {
        return this.midlet.getAppProperty("QQSMS-Term");
    }

    public String getQQ() {
        return this.midlet.getAppProperty("QQSMS-QQ");
    }
}
