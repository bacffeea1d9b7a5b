/*
 * Plays a part-based animation from SpriteTable. setTypeAndState picks a type and state and shows
 * that state's first frame; each advance call counts one tick and moves on once the frame's delay
 * is reached; draw assembles the current frame from its parts. A stateData row holds the frame
 * count and then the frame indices. A frameData row holds the delay, then the part count, then
 * four bytes per part from index 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class Actor2 {
    public short posX;
    public short posY;
    public byte variant;

    public boolean paused = false;
    public boolean looping = true;
    public boolean finished = false;
    char typeId;
    char step;
    short frameIndex;
    char tick;
    char frameDelay;
    char lastState;
    char state;

    public Actor2() {}

    public Actor2(char newType, char newState) {
        setTypeAndState(newType, newState);
    }

    private final void setFrame(int frame) {
        frameDelay = (char) SpriteTable.tables[typeId].frameData[frame][0];
        tick = 0;
        frameIndex = (short) frame;
    }

    final void setTypeAndState(char newType, char newState) {
        typeId = newType;
        state = newState;
        enterState(true);
        variant = (byte) newState;
    }

    private final void enterState(boolean reset) {
        short[] seq = SpriteTable.tables[typeId].stateData[state];
        short count = seq[0];
        step = 0;
        if (count != 0) {
            setFrame(seq[1]);
            finished = false;
        } else {
            frameIndex = -1;
        }
        lastState = state;
    }

    final void advance(boolean reset) {
        tick++;
        // A state written straight into the field is picked up here and restarts at its first
        // frame.
        if (state != lastState) {
            enterState(reset);
        } else if (tick == frameDelay) {
            short[] seq = SpriteTable.tables[typeId].stateData[state];
            step++;
            // finished turns true as the last frame starts showing: with a count of 3 it is set
            // when step reaches 2, and the next delay wraps step back to 0.
            if (step == seq[0] - 1) {
                finished = true;
            }
            if (step == seq[0]) {
                step = 0;
            }
            if (seq[0] != 0) {
                setFrame(seq[step + 1]);
            }
        }
    }

    final void draw(int x, int y, int flags, Graphics graphics) {
        if (typeId == 0) {
            x += 14;
            y += 37;
        } else if (typeId == 1) {
            x += 30;
            y += 28;
        } else if (typeId == 2) {
            x += 72;
            y += 71;
        }
        SpriteDef def = SpriteTable.tables[typeId];
        // a state without frames leaves no frame to draw
        if (frameIndex == -1) {
            return;
        }
        byte[] frame = def.frameData[frameIndex];
        for (int i = 0; i < frame[1]; i++) {
            CharRect part = def.parts[frame[6 + i * 4]];
            int partX = x + frame[8 + i * 4];
            // Bit 0 of the part's flip byte maps to 16384 and bit 1 to 32768; of the caller's
            // flags only the bits above 0xffff are kept beside them.
            int hFlip = (frame[7 + i * 4] & 1) != 0 ? 16384 : 0;
            int partY = y + frame[9 + i * 4];
            int vFlip = (frame[7 + i * 4] & 2) != 0 ? 32768 : 0;
            Resources.drawSprite(partX, partY, part.w, part.h,
                    part.x, part.y, hFlip | vFlip | flags & ~0xffff,
                    graphics, typeId);
        }
    }
}
