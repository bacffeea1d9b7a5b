/*
 * Drives an actor through numbered states and positions it from per-level tables. setLevel must
 * run first: it creates the sprite and stores the level number used to pick a row from each of the
 * three tables. onUpdate waits in state 2 until the sprite animation ends, then moves to state 3.
 * For states 2 to 5, onStateChanged positions the actor through syncWithState, which sends the
 * shot and target pairs through Game.computeOffsets and copies the resulting target into posX and
 * posY.
 */
package unnamed;

class ShotController extends Actor {

    /**
     * Ten rows, one per level, copied into posX and posY for state 6. Level 1 uses { 63, 17 }.
     */
    public static short[][] levelBoundsTable = {
            { 63, 17 }, { 60, 14 }, { 66, 14 }, { 57, 11 }, { 63, 11 },
            { 69, 11 }, { 54, 8  }, { 60, 8  }, { 66, 8  }, { 72, 8  }
    };

    /**
     * Starting shot coordinates for state 4, which are then projected through syncWithState. For
     * level 3, the row at index 2 gives shotX 81920 and shotY 3604480.
     */
    public static int[][] levelOffsetTable = {
            { 0, 3358720 }, { -81920, 3604480 }, { 81920, 3604480 },
            { -163840, 3850240 }, { 0, 3850240 }, { 163840, 3850240 },
            { -245760, 4096000 }, { -81920, 4096000 }, { 81920, 4096000 },
            { 245760, 4096000 }
    };

    /**
     * Position pairs for state 1, placed directly without projection.
     */
    public static short[][] levelSizeTable = {
            { 64, 15 }, { 57, 13 }, { 71, 13 }, { 50, 11 }, { 64, 11 },
            { 78, 11 }, { 43, 10 }, { 57, 10 }, { 71, 10 }, { 85, 10 }
    };

    public byte levelIndex; // 1-based, tables are indexed with levelIndex - 1

    /**
     * This pair is exchanged with Game.screenX and Game.screenY, and shotX and shotY with
     * Game.laneX and Game.laneDepth.
     */
    public int targetX;
    public int targetY;
    public int shotX;
    public int shotY;

    /**
     * Passed unchanged to setAnimation as the animation id in state 2.
     */
    public byte curveMode;
    public int shotCount;

    public byte spinMode;
    private int pendingCount = 0;

    /**
     * Creates no sprite, so setLevel must run before any state change that uses it.
     */
    public ShotController() {
        state = 0;
        nextState = 0;
        centerX = 8;
        centerY = 7;
    }

    /**
     * lvl must be 1 to 10, because every table has ten rows and other values make the lookups
     * throw.
     */
    public final void setLevel(byte lvl) {
        sprite = new AnimatedSprite((byte)0);
        width = 6;
        height = 6;
        levelIndex = lvl;
    }

    // Runs the shot position through Game's projection and places the actor at the result
    public final void syncWithState() {
        // Game's static fields carry the input and output of computeOffsets, so they are written
        // right before the call and read straight after it.
        Game.laneX = shotX;
        Game.laneDepth = shotY;
        Game.screenX = targetX;
        Game.screenY = targetY;
        Game.computeOffsets();

        shotX = Game.laneX;
        shotY = Game.laneDepth;
        targetX = Game.screenX;
        targetY = Game.screenY;
        // The casts keep only the low 16 bits, so targets beyond the short range wrap around.
        posX = (short)targetX;
        posY = (short)targetY;
    }

    public final void onUpdate() {
        switch (state) {
            case 2:
                // Stays in state 2 until the current animation finishes.
                if (!sprite.finished) {
                    break;
                }
                setState((byte)3);
                // Animation 3 is followed by animation 5, and any other finished animation by
                // animation 6.
                if(sprite.currentAnim == 3) {
                    sprite.setAnimation((byte)5);
                }else{
                    sprite.setAnimation((byte)6);
                }
                break;
        }
    }

    public final void onStateChanged(byte prevState) {
        switch (prevState) {
            case 0:
                sprite.active = false;
                break;

            case 1:
                posX = levelSizeTable[levelIndex - 1][0];
                posY = levelSizeTable[levelIndex - 1][1];
                sprite.setAnimation((byte)1);
                break;

            case 2:
                sprite.setAnimation(curveMode);
                syncWithState();
                break;

            // States 3 and 5 only re-project the current coordinates and leave the animation
            // unchanged.
            case 3:
                syncWithState();
                break;

            case 4:
                sprite.setAnimation((byte)2);
                // Clears the counter and loads the level's starting coordinates before they are
                // projected.
                shotCount = 0;
                shotX = levelOffsetTable[levelIndex - 1][0];
                shotY = levelOffsetTable[levelIndex - 1][1];
                syncWithState();
                break;

            case 5:
                syncWithState();
                break;

            case 6:
                sprite.setAnimation((byte)0);
                posX = levelBoundsTable[levelIndex - 1][0];
                posY = levelBoundsTable[levelIndex - 1][1];
                break;

            default:
                break;
        }
    }
}
