package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public final class QQSMS {
    public QQSMS(MIDlet midlet) {
    }

    public String[] requestSMS(int size) {
        return null;
    }

    public String getChannelFirst() {
        return null;
    }

    public String getChannelSecond() {
        return null;
    }

    public String getInterChannel() {
        return null;
    }

    public String getTerm() {
        return null;
    }

    public String getQQ() {
        return null;
    }
}
