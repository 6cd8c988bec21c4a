package unnamed;

/**
 * The base of an actor's controller on the field.
 */
public class Layer {
    public GameCanvas game;

    public Layer(GameCanvas game) {
        this.game = game;
    }

    public boolean start(Actor actor) {
        return true;
    }

    public void update(Actor actor) {
    }

    public boolean handleInput(Actor actor, int hitActor) {
        return false;
    }

    public void advance(Actor actor) {
    }

    public boolean isReady(Actor actor, int steps) {
        return true;
    }

    public final void place(Actor actor) {
    }

    public final void refresh(Actor actor) {
    }
}
