package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor's look.
 */
public final class View {
    public String type;

    public View(String type) {
        this.type = type;
    }

    public final void update(Actor actor) {
    }

    public final void draw(Graphics g, int x, int y, Actor actor) {
    }
}
