/*
 * Moves an actor around a grid as a Layer, using four directions numbered 0 to 3. Two directions
 * are opposite when they differ by 2 modulo 4. start resets the actor's flags and clears the
 * board. update turns key codes into a direction and picks the phase and group to show.
 * handleInput either turns the actor toward an open side, when targetIndex is negative, or halts
 * it and sends the indexed actor the opposite way. advance acts once after each moving update. The
 * fields flipped, solid and facing carry state between these calls.
 */
package unnamed;

public final class SnakeController extends Layer {

    public SnakeController(GameCanvas canvas) {
        super(canvas);
    }

    @Override
    public final boolean start(Actor snake) {
        // facing -1 means no saved direction is waiting, and flipped true keeps advance idle until
        // update chooses a moving phase.
        snake.dead = false;
        snake.flipped = true;
        game.clearBoard();
        snake.solid = false;
        snake.facing = -1;
        return super.start(snake);
    }

    @Override
    public final void update(Actor snake) {
        // A dead flag reverses the actor for one update and then clears. For example, baseType 1
        // becomes (1 + 2) % 4 = 3, shown in the moving phase.
        if (snake.dead) {
            snake.animFrame = 1;
            snake.baseType = (byte) ((snake.baseType + 2) % 4);
            snake.setGroup(snake.baseType);
            snake.setPhase((byte) 1);
            snake.dead = false;
        } else {
            byte input = KeyInput.pollAction();
            byte previous = snake.baseType;
            // animFrame selects the phase set at the end of update: 1 shows phase 1 with the
            // direction's group and clears flipped so advance runs; 0 shows phase 0.
            snake.animFrame = 1;
            // Only actor 0 answers codes 7 and 1. It goes to screen 1, stands still and sets input
            // to -1, so no direction branch below can match.
            if (input == 7 || input == 1) {
                if (snake.id == 0) {
                    game.gotoScreen(1, 0);
                    snake.animFrame = 0;
                    KeyInput.consume();
                    input = -1;
                }
            }
            // Code 0 on actor 0 opens scene trigger 1 only when hints are on, and holds the actor
            // still either way.
            if (snake.id == 0 && input == 0) {
                if (GameConfig.hintsOn) {
                    game.changeScene(new String[]{"trigger", String.valueOf(1)}, false);
                }
                snake.animFrame = 0;
                KeyInput.consume();
            } else if (input == 2) {
                snake.baseType = 0;
            } else if (input == 5) {
                snake.baseType = 1;
            } else if (input == 3) {
                snake.baseType = 2;
            } else if (input == 4) {
                snake.baseType = 3;
            } else if (!snake.solid) {
                snake.animFrame = 0;
            }
            // A solid actor may not reverse. With previous 1 and a new baseType of 3, (1 + 2) % 4
            // equals 3, so the turn is undone, the actor stops and the key is dropped.
            if (snake.solid && snake.baseType == (previous + 2) % 4) {
                snake.solid = false;
                snake.baseType = previous;
                snake.animFrame = 0;
                KeyInput.consume();
            }

            // A direction saved in facing by handleInput replaces the one chosen above, forces a
            // move, and is cleared so it applies once.
            if (snake.facing >= 0) {
                snake.baseType = snake.facing;
                snake.animFrame = 1;
                snake.facing = -1;
            }
            if (snake.animFrame == 0) {
                snake.setPhase((byte) 0);
            } else {
                snake.setPhase((byte) 1);
                snake.setGroup(snake.baseType);
                snake.flipped = false;
            }
        }
    }

    @Override
    public final boolean handleInput(Actor snake, int targetIndex) {
        byte turnDir = -1;
        // With no target, the actor turns toward an open side if findTurnDirection finds one. Its
        // previous direction is kept in facing for update to take back, the group changes at once,
        // and the call returns true.
        if (targetIndex < 0 && (turnDir = findTurnDirection(snake)) >= 0) {
            snake.facing = snake.baseType;
            snake.baseType = turnDir;
            snake.hidden = false;
            snake.setGroup(turnDir);
            return true;
        }
        // Otherwise the actor halts: solid is cleared, phase 0 is shown and flipped is set, so
        // advance does nothing.
        if (targetIndex >= 0 || turnDir < 0) {
            snake.solid = false;
            snake.flipped = true;
            snake.setPhase((byte) 0);
        }
        Actor victim;
        // A target whose slots are non-null is redirected opposite to this actor; for example,
        // actor direction 3 gives (3 + 2) % 4 = 1.
        if (targetIndex >= 0 && (victim = game.actorTable.getActor(targetIndex)).slots != null) {
            game.redirectActor(targetIndex, (snake.baseType + 2) % 4);
        }
        return false;
    }

    @Override
    public final void advance(Actor snake) {
        // flipped is false only after update chose a moving phase, so setting it here limits
        // advance to once per such update.
        if (!snake.flipped) {
            snake.flipped = true;
            // When checkCell reports true for the actor's cell, the actor stops and input is
            // dropped instead of ending the turn.
            if (game.checkCell(snake.column, snake.row)) {
                snake.solid = false;
                snake.facing = -1;
                KeyInput.consume();
                return;
            }
            game.endTurn();
        }
    }

    /**
     * For the current direction, tests two cells on each side: the cell beside the actor and the
     * diagonal one next to it. Returns the open side's direction, the larger number when both are
     * open, or -1 when neither is open or baseType is outside 0 to 3. For example, baseType 0 with
     * both sides open gives max(3, 1) = 3.
     */
    private static byte findTurnDirection(Actor snake) {
        short column = snake.column;
        short row = snake.row;
        int left = -1, right = -1;
        switch (snake.baseType) {
            case 0:
                if (GameUtils.isWalkable(snake, column - 1, row) && GameUtils.isWalkable(snake, column - 1, row - 1)) {
                    left = 3;
                }
                if (GameUtils.isWalkable(snake, column + 1, row) && GameUtils.isWalkable(snake, column + 1, row - 1)) {
                    right = 1;
                }
                break;
            case 1:
                if (GameUtils.isWalkable(snake, column, row - 1) && GameUtils.isWalkable(snake, column + 1, row - 1)) {
                    left = 0;
                }
                if (GameUtils.isWalkable(snake, column, row + 1) && GameUtils.isWalkable(snake, column + 1, row + 1)) {
                    right = 2;
                }
                break;
            case 2:
                if (GameUtils.isWalkable(snake, column + 1, row) && GameUtils.isWalkable(snake, column + 1, row + 1)) {
                    left = 1;
                }
                if (GameUtils.isWalkable(snake, column - 1, row) && GameUtils.isWalkable(snake, column - 1, row + 1)) {
                    right = 3;
                }
                break;
            case 3:
                if (GameUtils.isWalkable(snake, column, row + 1) && GameUtils.isWalkable(snake, column - 1, row + 1)) {
                    left = 2;
                }
                if (GameUtils.isWalkable(snake, column, row - 1) && GameUtils.isWalkable(snake, column - 1, row - 1)) {
                    right = 0;
                }
                break;
            default:
                break;
        }
        if (left < 0 && right < 0) {
            return -1;
        }
        return (byte) Math.max(left, right);
    }
}
