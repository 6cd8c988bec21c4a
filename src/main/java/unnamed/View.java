package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor's look: type "h*p*f" is a sheet of 16 px tiles with a row per heading (h rows), and in
 * each row p poses of f frames (pose 0 standing, 1 walking). "1*1*1" is a single still tile, such
 * as a sign; its kind and speed are raw values, not FrameTable indexes. The sheet is the sprite
 * named by the actor's label.
 */
public final class View {
    public String type;
    public int headings, poses, frames;

    public View(String type) {
        this.type = type;
        // A type lacking either '*' throws here.
        int a = type.indexOf('*');
        int b = type.indexOf('*', a + 1);
        this.headings = Integer.parseInt(type.substring(0, a));
        this.poses = Integer.parseInt(type.substring(a + 1, b));
        this.frames = Integer.parseInt(type.substring(b + 1));
    }

    /**
     * Steps the frame every animSpeed updates; an action (the script's "action") plays the
     * walking frames of its heading once.
     */
    public final void update(Actor actor) {
        actor.animTimer++;
        if (actor.animTimer < actor.animSpeed) {
            return;
        }
        actor.animTimer = 0;
        actor.frameIndex += actor.step;
        if (actor.frameIndex >= this.frames) {
            // Wrapping ends an action, so its walking frames play once.
            actor.frameIndex = 0;
            actor.hasTarget = false;
        }
    }

    public final void draw(Graphics g, int x, int y, Actor actor) {
        TiledImage sheet = Assets.getSprite(actor.label);
        if (sheet == null) {
            return;
        }
        // A state id is heading * 100 + pose: 301 is heading 3, pose 1.
        int group = actor.state.id / 100;
        int pose = actor.state.id % 100;
        if (actor.hasTarget) {
            group = actor.stateIndex;
            pose = 1;
        }
        // Each heading is a run of poses * frames tiles: for "4*2*2", heading 3, pose 1, frame 1
        // gives 3*4 + 1*2 + 1 = 15. The modulos keep any id inside the sheet.
        int tile = (group % this.headings) * this.poses * this.frames + (pose % this.poses) * this.frames + actor.frameIndex % this.frames;
        // Sheets taller than a cell stand on the cell's bottom edge.
        sheet.drawTile(g, tile, x + (16 - sheet.getWidth()) / 2, y + 16 - sheet.getHeight());
    }
}
