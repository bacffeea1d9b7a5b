/*
 * Drives a pose animation, an Actor2 of type 0, through the stages of a throw. State 1 handles
 * aiming. State 3 plays pose 3 and moves to state 4 once it finishes; state 4 keeps pose 4
 * playing; state 5 waits for the animation to finish before moving to state 6. On entry, each
 * state sets in onStateChanged the pose it starts with.
 */
package unnamed;

/**
 * Handles aiming before a throw: left/right keys slide posX within 22..107, and animation plays the
 * matching pose.
 */
class ThrowController extends Actor {
    /**
     * posX minus the starting column 64, so the clamped range 22..107 gives -42 to 43.
     */
    public int aimOffset;
    public int ticks = 0;
    public static final byte IDLE_STATE = 0;
    boolean charging = false;

    public ThrowController() {
        state = IDLE_STATE;
        nextState = IDLE_STATE;
        centerX = 21;
        centerY = 19;
    }

    public final void init() {
        animation = new Actor2('\0', '\0');
        animation.setTypeAndState('\0', '\0');
    }

    public final void onUpdate() {
        switch (state) {
            case 1 :
                // variant holds the last pose set through setTypeAndState.
                byte variant = animation.variant;
                // keyMask 4 steers left with pose 2, and keyMask 8 steers right with pose 1.
                if (Game.keyMask == 4 || Game.keyMask == 8) {
                    int newVariant;
                    if (Game.keyMask == 4) {
                        newVariant = 2;
                    } else {
                        newVariant = 1;
                    }
                    if (variant != newVariant) {
                        animation.setTypeAndState('\0', (char) newVariant);
                    }
                    if (Game.keyMask == 4) {
                        posX -= 3;
                        if (posX < 22) {
                            posX = 22;
                        }
                    } else {
                        posX += 3;
                        if (posX > 107) {
                            posX = 107;
                        }
                    }
                    aimOffset = posX - 64;
                    Bowling.game.dirty = true;
                    charging = true;
                    // Without a held key the mask is cleared, so one press moves 3 pixels once,
                    // while a held key keeps moving on each update.
                    if (!Game.keyHeld) {
                        Game.keyMask = 0;
                    }
                    return;
                }
                // charging records that a move happened, so releasing the key returns to pose 0
                // only once.
                if (!Game.keyHeld && charging) {
                    animation.setTypeAndState('\0', '\0');
                    Bowling.game.dirty = true;
                    charging = false;
                }
                break;
            case 3:
                if (animation.finished) {
                    setState((byte) 4);
                }
                break;
            case 4:
                // Restarting pose 4 through setTypeAndState clears finished; the check only runs
                // while pose 4 was set that way.
                if (animation.variant == 4 && animation.finished) {
                    animation.setTypeAndState('\0', (char) 4);
                }
                break;
            case 5:
                if (animation.finished) {
                    setState((byte) 6);
                }
                break;
        }
    }

    public final void onStateChanged(byte newState) {
        switch (newState) {
            case IDLE_STATE :
                animation.paused = false;
                break;
            case 1 :
                // Aiming starts at column 64, row 110, which makes aimOffset 0.
                posX = 64;
                posY = 110;
                aimOffset = posX - 64;
                animation.setTypeAndState('\0', '\0');
                Bowling.game.dirty = true;
                break;
            case 2 :
                animation.setTypeAndState('\0', '\0');
                break;
            case 3 :
                // Writing state directly leaves variant unchanged; Actor2.advance notices the
                // changed state and restarts from the first frame of pose 3.
                animation.state = '\003';
                animation.looping = false;
                Bowling.game.dirty = true;
                break;
            case 4 :
                animation.setTypeAndState('\0', (char) 4);
                animation.looping = true;
                break;
            case 5 :
                animation.setTypeAndState('\0', (char) 4);
                break;
            case 6 :
                animation.setTypeAndState('\0', (char) 4);
                break;
        }
    }
}
