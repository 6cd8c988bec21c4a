package unnamed;

/**
 * The base of an actor's controller on the field. It owns the walking: an actor moves a cell at
 * a time, animFrame cells (or, with heading 4, animFrame frames of waiting) at kind pixels a
 * frame; the cell it walks into is marked in the collision grid when the step begins, so two
 * actors never take the same cell.
 */
public class Layer {
    // Grid values from 7 up block; an actor marks its cell with 10 + its index, so what blocks a
    // step tells which actor was hit.
    public static final int ACTOR_MARK = 10;
    /**
     * By heading: 0 goes to row - 1, 1 to column + 1, 2 to row + 1, 3 to column - 1.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    public GameCanvas game;

    public Layer(GameCanvas game) {
        this.game = game;
    }

    public boolean start(Actor actor) {
        return true;
    }

    public void update(Actor actor) {
    }

    /**
     * A step is blocked: hitActor is the index of the actor in the way, or -1 for a wall. True
     * when the controller picked another heading to step in at once.
     */
    public boolean handleInput(Actor actor, int hitActor) {
        return false;
    }

    /**
     * The actor has reached a cell.
     */
    public void advance(Actor actor) {
    }

    /**
     * Whether the actor may act this frame while the field is paused pauseCount times: a script's
     * pause holds the player, whose controller is this base's.
     */
    public boolean isReady(Actor actor, int pauseCount) {
        // This base acts only while nothing pauses the field.
        return pauseCount == 0;
    }

    /**
     * Marks the actor's cell (from its pixel position) in the grid, keeping the old value in
     * tileIndex for writeTile.
     */
    public final void place(Actor actor) {
        // Cells are 16 pixels; pixelX 40 gives column 2.
        actor.column = (short) (actor.pixelX / 16);
        actor.row = (short) (actor.pixelY / 16);
        mark(actor);
    }

    private static void mark(Actor actor) {
        // Row-major grid: row 3, column 5, width 20 is index 65.
        int index = actor.row * actor.width + actor.column;
        actor.tileIndex = actor.pixels[index];
        // Fits the byte only while id stays at most 117.
        actor.pixels[index] = (byte) (ACTOR_MARK + actor.id);
    }

    /**
     * One frame of movement.
     */
    public final void refresh(Actor actor) {
        int targetX = actor.column * 16;
        int targetY = actor.row * 16;
        if (actor.pixelX != targetX || actor.pixelY != targetY) {
            // Mid-step: go on towards the cell already taken, whatever the heading says now.
            actor.pixelX += clampStep(targetX - actor.pixelX, actor.kind);
            actor.pixelY += clampStep(targetY - actor.pixelY, actor.kind);
            if (actor.pixelX == targetX && actor.pixelY == targetY) {
                // A finished step counts off one cell; the guard keeps animFrame from going below
                // 0.
                actor.solid = false;
                if (actor.animFrame > 0) {
                    actor.animFrame--;
                }
                this.advance(actor);
            }
            return;
        }
        if (actor.animFrame <= 0) {
            return;
        }
        if (actor.baseType < 0 || actor.baseType > 3) {
            // heading 4: waiting, animFrame counts frames
            actor.animFrame--;
            return;
        }
        int x = actor.column + DX[actor.baseType];
        int y = actor.row + DY[actor.baseType];
        // A locked actor passes whatever is in the grid, but the bounds check below still stops it
        // at the edge.
        if (!actor.locked && !GameUtils.isWalkable(actor, x, y)) {
            int hit = -1;
            // Off the grid counts as a wall.
            if (x >= 0 && x < actor.width && y >= 0 && y < actor.height) {
                int value = actor.pixels[y * actor.width + x];
                if (value >= ACTOR_MARK) {
                    hit = value - ACTOR_MARK;
                }
            }
            // Nothing moves and animFrame is unchanged, so the same step is tried again next
            // frame.
            if (!this.handleInput(actor, hit)) {
                return;
            }
            // The controller may have changed baseType; only the bounds are checked for the new
            // cell.
            x = actor.column + DX[actor.baseType];
            y = actor.row + DY[actor.baseType];
        }
        if (x < 0 || x >= actor.width || y < 0 || y >= actor.height) {
            return;
        }
        // Must run before mark, which overwrites tileIndex with the new cell's value.
        actor.writeTile();
        actor.column = (short) x;
        actor.row = (short) y;
        mark(actor);
        actor.solid = true;
        // The first pixels move this frame: at speed 4 a cell takes 4 frames.
        actor.pixelX += clampStep(x * 16 - actor.pixelX, actor.kind);
        actor.pixelY += clampStep(y * 16 - actor.pixelY, actor.kind);
        if (actor.pixelX == x * 16 && actor.pixelY == y * 16) {
            // a speed of a whole cell a frame arrives at once
            actor.solid = false;
            actor.animFrame--;
            this.advance(actor);
        }
    }

    private static int clampStep(int distance, int speed) {
        // Distance 10 at speed 4 moves 4; distance -3 moves -3.
        if (distance > speed) {
            return speed;
        }
        if (distance < -speed) {
            return -speed;
        }
        return distance;
    }
}
