/*
 * Commands come from actor.controller.next() as string arrays with the command name first. Wait
 * and move commands store a step count in animFrame and a direction or type in baseType, then
 * stop. Every other command takes effect at once, and "over" sets moving, which ends the loop for
 * good. update() resumes the script only when the countdown is zero and the actor stands exactly
 * on its 16 px grid cell.
 */
package unnamed;

// Runs an actor's queued script commands until one of them needs time to complete.
public final class ScriptRunner extends Layer {

	public ScriptRunner(GameCanvas view) {
		super(view);
	}

	public final void runScript(Actor actor) {
		while (actor.controller != null && !actor.moving) {
			String[] args;
			if ((args = (String[]) actor.controller.next())[0].equals("wait")) {
				// The wait length is kept in animFrame with baseType 4.
				int delay = Integer.parseInt(args[1]) ;
				actor.baseType = 4;
				if (actor.enabled) {
					actor.setPhase((byte) 0);
				}
				actor.animFrame = (byte) delay;
				break;
			}
			if (args[0].equals("xmove") || args[0].equals("xmoveto")) {
				int distance;
				int steps;
				// xmove is relative and xmoveto is measured from the current column. A positive
				// distance gives baseType 1, and zero or negative gives 3. Example: xmoveto 5 from
				// column 2 gives baseType 1 and 3 steps.
				int direction = ((distance = Integer.parseInt(args[1])) - (steps = args[0].equals("xmoveto") ? actor.column : 0)) > 0 ? 1 : 3;
				actor.baseType = (byte) (direction);
				actor.setPhase((byte) 1);
				if (actor.enabled) {
					actor.setGroup(actor.baseType);
				}
				actor.animFrame = (byte) (Math.abs(distance - steps));
				break;
			}
			if (args[0].equals("ymove") || args[0].equals("ymoveto")) {
				int distance;
				distance = Integer.parseInt(args[1]) - (args[0].equals("ymoveto") ? actor.row : 0);
				// A positive distance gives baseType 2, and zero or negative gives 0; the step
				// count is stored in animFrame as for x.
				actor.baseType = distance > 0 ? (byte) 2 : (byte) 0;
				actor.setPhase((byte) 1);
				if (actor.enabled) {
					actor.setGroup(actor.baseType);
				}
				actor.animFrame = (byte) (Math.abs(distance));
				break;
			}
			if (args[0].equals("trigger")) {
				// Runs the trigger at once; the script goes on with its next command in the same
				// call.
				this.game.runTrigger(Assets.getTrigger(Integer.parseInt(args[1])), false);
				continue;
			}
			if (args[0].equals("cspeed")) {
				int idx = Integer.parseInt(args[1]);
				// The argument is an index into FrameTable.moveSpeeds, not a speed value.
				actor.kind = FrameTable.moveSpeeds[idx];
				continue;
			}
			if (args[0].equals("aspeed")) {
				int idx = Integer.parseInt(args[1]);
				actor.animSpeed = FrameTable.animSpeeds[idx];
				continue;
			}
			if (args[0].equals("turn")) {
				actor.setGroup((byte) Integer.parseInt(args[1]));
				continue;
			}
			if (args[0].equals("state")) {
				actor.setPhase((byte) Integer.parseInt(args[1]));
				continue;
			}
			if (args[0].equals("auto")) {
				actor.enabled = (byte) Integer.parseInt(args[1]) == 1;
				continue;
			}
			if (args[0].equals("free")) {
				// Any argument other than "0" sets locked.
				actor.locked = !args[1].equals("0");
				continue;
			}
			if (args[0].equals("pause")) {
				// pause and continue only raise and lower the game's pauseCount, so a script must
				// pair them.
				this.game.pauseCount++;
				continue;
			}
			if (args[0].equals("continue")) {
				this.game.pauseCount--;
				continue;
			}
			if (args[0].equals("action")) {
				actor.setState(actor.baseType);
				continue;
			}
			if (args[0].equals("over")) {
				actor.baseType = actor.group;
				if (actor.enabled) {
					actor.setPhase((byte) 0);
				}
				// Setting moving ends this loop and keeps later update calls from running any more
				// commands.
				actor.moving = true;
			}
		}
	}

	/**
	 * Takes the next command once the last one has run its course (its steps walked, its wait
	 * over).
	 */
	@Override
	public final void update(Actor actor) {
		// Position is compared with column and row times 16, so a move counts as done only once
		// the actor has fully reached its cell.
		if (actor.animFrame == 0 && actor.pixelX == actor.column * 16 && actor.pixelY == actor.row * 16) {
			this.runScript(actor);
		}
	}

	@Override
	public final boolean isReady(Actor actor, int steps) {
		// Always ready, whatever the step count.
		return true;
	}

}
