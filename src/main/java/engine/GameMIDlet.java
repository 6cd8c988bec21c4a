package engine;

import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
  protected void startApp() {}
  protected void pauseApp() {}
  public void destroyApp(boolean u) {}
  public static String getProperty(String n) { return null; }
}
