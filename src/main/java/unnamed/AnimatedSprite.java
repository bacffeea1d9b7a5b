/*
 * Animates one sprite sheet described by Bowling.game's per-sprite tables. setAnimation only
 * records a request, and the next update loads that sequence, then steps through its frames by
 * per-frame tick delays. draw shows the chosen frame by clipping to one frame's rectangle and
 * shifting the vertical strip image up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class AnimatedSprite {
    static short[] scratchShorts = null;
    static short[] shortBuffer = null;

    public boolean active = false;
    private Image image = null;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int displayFrame;
    public short posX;
    public short posY;

    public byte currentAnim;
    public byte requestedAnim;
    public byte spriteId;
    public byte seqLength;
    public byte seqIndex;
    public byte[] tickDelays;
    public byte[] frameIds;
    public byte tickCount;

    public boolean loops = true;
    public boolean finished = false;

    public AnimatedSprite() {
        currentAnim = -1;
        requestedAnim = 0;
    }

    public AnimatedSprite(byte id) {
        if (Bowling.game.columns[id] <= 0) {
            throw new IllegalArgumentException("Bad sprite parameter!");
        }

        image = Bowling.game.frameImages[id];
        columns = Bowling.game.columns[id];
        frameHeight = Bowling.game.frameHeights[id];
        frameWidth = Bowling.game.widths[id];
        displayFrame = 0;
        spriteId = id;
        // currentAnim -1 differs from requestedAnim 0, so the first update always loads sequence
        // 0.
        currentAnim = -1;
        requestedAnim = 0;
    }

    public final void update() {
        // Any exception in the table lookups or stepping is discarded, leaving whatever fields
        // were already set.
        try {
            if (currentAnim != requestedAnim) {
                frameIds = Bowling.game.frameSequences[spriteId][requestedAnim];
                tickDelays = Bowling.game.frameDelays[spriteId][requestedAnim];
                seqLength = Bowling.game.sequenceLengths[spriteId][requestedAnim];
                seqIndex = 0;
                tickCount = 0;
                displayFrame = frameIds[seqIndex];
                currentAnim = requestedAnim;
                finished = false;
            }
            tickCount++;
            if (tickCount >= tickDelays[seqIndex]) {
                seqIndex++;
                // Running past the last frame sets finished even when looping; a non-looping
                // sprite steps back and holds its last frame, so with length 3 the index goes 0,
                // 1, 2, 3 and back to 2.
                if (seqIndex >= seqLength) {
                    finished = true;
                    if (loops) {
                        seqIndex = 0;
                    } else {
                        seqIndex--;
                    }
                }
                tickCount = 0;
                displayFrame = frameIds[seqIndex];
            }
        } catch (Exception ex) {}
    }

    public final void setAnimation(byte anim) {
        requestedAnim = anim;
    }

    public final void draw(Graphics graphics, int camX, int camY, int extraX, int extraY) {
        int screenX = posX - camX;
        int screenY = posY - camY;

        if (image != null) {
            graphics.setClip(screenX, screenY, frameWidth, frameHeight);
            if (spriteId == 0 && currentAnim == 4) {
                // Sprite 0 in animation 4 shows frame displayFrame - 1 of Resources.pinImage
                // instead of its own image.
                graphics.drawImage(Resources.pinImage, screenX, screenY - (displayFrame - 1) * frameHeight, 0);
            } else {
                // With frameHeight 20 and displayFrame 3 the image is drawn 60 pixels up, so its
                // fourth frame fills the clip.
                graphics.drawImage(image, screenX, screenY - displayFrame * frameHeight, 0);
            }
        }
        // On level 9, sprite 17 repeats its frame three more times to the right, giving four
        // side-by-side copies.
        if (Bowling.game.level == 9 && spriteId == 17) {
            for (int k = 1; k < 4; k++) {
                graphics.setClip(screenX + k * frameWidth, screenY, frameWidth, frameHeight);
                graphics.drawImage(image, screenX + k * frameWidth, screenY - displayFrame * frameHeight, 0);
            }
        }
    }
}
