/*
 * Moves the ball down the lane. launch derives a per-step sideways change (accel), a forward step
 * (speed) and a curve (spin) from start, target and power. Each onUpdate call in states 2, 3, 4
 * and 6 then takes up to ten substeps and projects the result through syncState. Leaving the lane
 * sideways leads to state 6, and passing the far end leads to state 5. State 7 blinks the ball and
 * then starts the impact sprite, whose end in draw also leads to state 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Ball motion uses fixed point with 12 fractional bits (4096 = 1.0) and is projected to screen
 * coordinates through Game.computeOffsets.
 */
class Ball extends Actor {
    public int accel;
    public int speed;
    public int spin;
    public int posX2;
    public int posY2;
    public int screenX;
    public int screenY;
    public AnimatedSprite impactSprite;
    public AnimatedSprite trailSprite;
    private int counter = 0;
    private void clearTimers() {}

    public Ball() {
        state = 0;
        nextState = 0;
        centerX = 8;
        centerY = 8;
        try {
            clearTimers();
        } catch (Exception e) {}
    }

    public final void init() {
        sprite = new AnimatedSprite((byte) 1);
        width = 10;
        height = 8;

        impactSprite = new AnimatedSprite((byte) 9);
        impactSprite.active = false;
        impactSprite.setAnimation((byte) 0);
        impactSprite.update();

        trailSprite = new AnimatedSprite((byte) 10);
        trailSprite.active = false;
        trailSprite.setAnimation((byte) 0);
        trailSprite.update();
    }

    public final void launch(int startX, short target, short spinIn, short power) {
        // startX is in whole units; the target is scaled by 40960 (10.0) into the same fixed-point
        // units before the difference is taken.
        posX2 = startX << 12;
        posY2 = 0;
        int dx = target * 40960 - posX2;
        int maxSpeed =  Game.fixedDiv(4096000, 40960);
        int powerScaled = power << 12;
        accel = Game.fixedMul(dx, powerScaled);
        accel = Game.fixedDiv(accel, 8192000);
        speed = Game.fixedMul(maxSpeed, powerScaled);
        speed = Game.fixedDiv(speed, 819200);
        // Rolls the ball along its launch path until depth reaches 204800 (50.0), so it starts
        // already part way down.
        while (posY2 < 204800) {
            posX2 += accel;
            posY2 += speed;
        }
        // 24576 is 6.0, so a power of 6 gives zero spin whatever spinIn is, and lower powers flip
        // its sign.
        spin = (spinIn * (powerScaled - 24576));
        spin = Game.fixedDiv(spin, 12582912);
        syncState();
    }

    /**
     * Game.computeOffsets works through shared static fields, so all four must be loaded before the
     * call and read back straight after.
     */
    private void syncState() {
        Game.laneX = posX2;
        Game.laneDepth = posY2;
        Game.screenX = screenX;
        Game.screenY = screenY;
        Game.computeOffsets();
        posX2 = Game.laneX;
        posY2 = Game.laneDepth;
        screenX = Game.screenX;
        screenY = Game.screenY;
        posX = (short) screenX;
        posY = (short) screenY;
    }

    public final void onUpdate() {
        // The deeper test comes first, so depth past 2048000 picks animation 2; neither branch
        // returns to 0, which only onStateChanged(1) does.
        if (posY2 > 2048000) {
            sprite.setAnimation((byte) 2);
        } else if (posY2 > 1024000) {
            sprite.setAnimation((byte) 1);
        }

        switch (state) {
            case 2 :
                advanceSteps();
                syncState();
                break;
            case 3 :
                advanceSteps();
                syncState();
                break;
            case 4 :
                advanceSteps();
                syncState();
                break;
            case 6 :
                for (int step = 0; step < 10; step++) {
                    posY2 += speed;
                    // screenY here is the value from the last syncState, since it is refreshed
                    // only after the loop; on level 1 the ball is hidden once it projects below
                    // row 56, without leaving state 6.
                    if (Bowling.game.level == 1 && screenY > 56) {
                        onStateChanged((byte) 4);
                    }
                    if (posY2 > 4096000) {
                        setState((byte) 5);
                        break;
                    }
                }
                syncState();
                break;
            case 7 :
                // For counter 1 to 7 the ball shows on odd counts and hides on even ones; from 8
                // on it stays hidden and the impact animation is requested on every call, which
                // restarts it only when the animation number changes.
                if (++counter < 8){
                    if (counter % 2 == 0) {
                        sprite.active = false;
                    } else {
                        sprite.active = true;
                    }
                } else {
                    sprite.active = false;
                    impactSprite.setAnimation((byte) 1);
                    impactSprite.posX = (short) (screenX - 12);
                    impactSprite.posY = (short) (screenY - 12);
                    impactSprite.active = true;
                }
                break;
        }
    }

    private void advanceSteps() {
        for (int step = 0; step < 10; step++) {
            // Crossing depth 2867200 (700.0) in state 2 switches to state 3 without ending the
            // substeps; the gutter and far-end checks below do end them.
            if (posY2 >= 2867200 && state == 2) {
                setState((byte) 3);
            }
            if (posX2 < -262144 || posX2 > 262144) {
                setState((byte) 6);
                break;
            }
            if (posY2 > 4096000) {
                setState((byte) 5);
                break;
            }
            posY2 += speed;
            posX2 += accel;
            if (posY2 > 1024000) {
                accel += spin;
            }
        }
    }

    public final void onStateChanged(byte newState) {
        switch (newState) {
            case 0 :
                sprite.active = false;
                impactSprite.active = false;
                trailSprite.active = false;
                break;
            case 1 :
                sprite.setAnimation((byte) 0);
                posX2 = 0;
                posY2 = -819200;
                syncState();
                break;
            case 4 :
                sprite.active = false;
                break;
            case 6 :
                // Snaps to ±372736 (91.0) on the side the ball left by and drops all sideways
                // motion, so it rolls straight.
                if (posX2 < 0) {
                    posX2 = -372736;
                } else {
                    posX2 = 372736;
                }
                accel = 0;
                spin = 0;
                Game.playSound(4, 1);
                break;
            case 7 :
                sprite.active = true;
                posX = (short) screenX;
                posY = (short) screenY;
                counter = 0;
                break;
        }
    }

    public final void draw(Graphics graphics, int camX, int camY, int extraX, int extraY) {
        impactSprite.update();
        trailSprite.update();

        // These sprites advance once per draw call. finished is set at the end of a sequence even
        // for looping sprites, so the impact ends after one pass and the ball then moves to state
        // 5.
        if (impactSprite.active) {
            impactSprite.draw(graphics, camX, camY, extraX, extraY);
            if (impactSprite.finished) {
                impactSprite.setAnimation((byte) 0);
                impactSprite.active = false;
                Bowling.game.dirty = true;
                setState((byte) 5);
            }
        }

        if (trailSprite.active) {
            trailSprite.draw(graphics, camX, camY, extraX, extraY);
            if (trailSprite.finished) {
                trailSprite.setAnimation((byte) 0);
                trailSprite.active = false;
            }
        }
    }
}
