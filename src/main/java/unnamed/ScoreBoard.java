/*
 * Keeps the bowling score sheet and shows it. recordThrow stores one ball for a 1-based frame,
 * sets its display symbol, picks a strike, spare or zero-count flash pair with a sound, and calls
 * recalcScores to fill cumulative frame totals. Slots 10 and 11 hold the tenth frame's bonus
 * balls. The states run as follows: state 1 shows the flash for 18 ticks, state 3 shows the frame
 * boxes for 12 ticks, state 2 hides them and state 0 clears everything. draw shows either the
 * active flash or a five-frame window of boxes near cursorFrame, with figures taken from logoImage
 * cells.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ScoreBoard extends Actor {
    /**
     * First ball per frame: pins knocked, -2 for a strike, -1 before it is thrown.
     */
    private int[] firstThrows;
    /**
     * Pins taken by the second ball alone, -3 for a spare, -1 before it is thrown.
     */
    private int[] secondThrows;
    /**
     * Running total through each frame, -1 until its bonus balls are known.
     */
    public int[] frameScores;
    private char[] firstSymbols;
    private char[] secondSymbols;
    private String emptyText;
    public AnimatedSprite[] frameBoxes;
    public AnimatedSprite dashSprite;
    public AnimatedSprite strikeSprite;
    public AnimatedSprite strikeOverlay;
    public AnimatedSprite dashOverlay;
    public AnimatedSprite strikeMark;
    public AnimatedSprite spareMark;

    /**
     * The flash pair chosen by the last recordThrow; null when that ball was not a strike, a spare
     * or a zero count.
     */
    private AnimatedSprite activeSprite = null;
    private AnimatedSprite activeOverlay = null;
    public boolean cursorEnabled;
    public int cursorFrame;
    public boolean scoreReady;
    /**
     * Counts ticks in state 1 and again in state 3.
     */
    private int flashTicks = 0;

    public ScoreBoard() {
        state = 0;
        nextState = 0;
        centerX = 13;
        centerY = 16;
    }

    public final void init() {
        sprite = new AnimatedSprite((byte) 2);
        sprite.active = false;

        firstThrows = new int[12];
        secondThrows = new int[12];
        frameScores = new int[12];
        frameBoxes = new AnimatedSprite[10];
        firstSymbols = new char[12];
        secondSymbols = new char[12];

        for (int i = 0; i < 10; i++) {
            frameBoxes[i] = new AnimatedSprite((byte) 2);
            frameBoxes[i].setAnimation((byte) 0);
            frameBoxes[i].active = false;
            frameBoxes[i].update();
        }
        frameBoxes[9].setAnimation((byte) 1);
        frameBoxes[9].update();

        dashSprite = new AnimatedSprite((byte) 3);
        dashSprite.setAnimation((byte) 0);
        dashSprite.update();
        dashSprite.posX = 36;
        dashSprite.posY = 33;
        dashSprite.active = false;

        strikeSprite = new AnimatedSprite((byte) 5);
        strikeOverlay = new AnimatedSprite((byte) 4);
        strikeSprite.setAnimation((byte) 0);
        strikeOverlay.setAnimation((byte) 0);
        strikeSprite.update();
        strikeSprite.posX = 31;
        strikeOverlay.posX = 41;
        strikeSprite.posY = 33;
        strikeOverlay.posY = 33;
        strikeSprite.active = false;
        strikeOverlay.active = false;

        dashOverlay = new AnimatedSprite((byte) 6);
        dashOverlay.update();
        dashOverlay.posX = 33;
        dashOverlay.posY = 68;
        dashOverlay.active = false;

        strikeMark = new AnimatedSprite((byte) 7);
        strikeMark.update();
        strikeMark.posX = 20;
        strikeMark.posY = 67;
        strikeMark.active = false;

        spareMark = new AnimatedSprite((byte) 8);
        spareMark.update();
        spareMark.posX = 24;
        spareMark.posY = 67;
        spareMark.active = false;

        emptyText = new String();
    }

    /**
     * -1 in every slot marks nothing thrown or scored, and the blank symbols draw nothing.
     */
    public final void reset() {
        for (int i = 0; i < 12; i++) {
            firstThrows[i] = -1;
            secondThrows[i] = -1;
            frameScores[i] = -1;
            firstSymbols[i] = ' ';
            secondSymbols[i] = ' ';
        }
        scoreReady = false;
    }

    public final void setCursor(int frame, boolean enabled) {
        cursorFrame = frame;
        cursorEnabled = enabled;
    }

    private void recalcScores(int frame) {
        try {
            // A strike's bonus reaches at most two frames ahead, so only frames frame - 2 to frame
            // can become scorable; running starts from the total of the frame just before them.
            int start = frame - 2;
            if (start < 0) {
                start = 0;
            }
            int running;
            if (start == 0) {
                running = 0;
            } else {
                running = frameScores[start - 1];
            }
            for (int j = start; j <= frame; j++) {
                // Frames already scored only carry their total forward.
                if (frameScores[j] != -1) {
                    running = frameScores[j];
                    continue;
                }
                // A frame is evaluated once it is a strike or has its second ball; the first frame
                // with neither ends the pass.
                if (firstThrows[j] == -2 || secondThrows[j] != -1) {
                    if (firstThrows[j] == -2) {
                        // Example: a strike followed by 7 and 2 gives 10 + 7 + 2 = 19, while three
                        // strikes in a row give the first one 30.
                        running += 10;
                        if (j + 1 <= frame) {
                            if (firstThrows[j + 1] == -2) {
                                running += 10;
                                if (j + 2 <= frame) {
                                    if (firstThrows[j + 2] == -2) {
                                        running += 10;
                                    } else {
                                        running += firstThrows[j + 2];
                                    }
                                    // Frames whose bonus balls are still missing stay at -1, and
                                    // the partial sum in running only serves the rest of this
                                    // pass.
                                    frameScores[j] = running;
                                }
                            } else {
                                if (secondThrows[j + 1] == -3) {
                                    running += 10;
                                    frameScores[j] = running;
                                } else {
                                    if (secondThrows[j + 1] != -1) {
                                        // The next frame's two balls are stored separately, so
                                        // their sum is that frame's pinfall.
                                        running += firstThrows[j + 1] + secondThrows[j + 1];
                                        frameScores[j] = running;
                                    }
                                }
                            }
                        }
                    } else {
                        // A spare adds 10 plus the next frame's first ball, a strike there
                        // counting as 10.
                        if (secondThrows[j] == -3) {
                            running += 10;
                            if (j + 1 <= frame) {
                                if (firstThrows[j + 1] == -2) {
                                    running += 10;
                                } else {
                                    running += firstThrows[j + 1];
                                }
                                frameScores[j] = running;
                            }
                        } else {
                            running += firstThrows[j] + secondThrows[j];
                            frameScores[j] = running;
                        }
                    }
                    continue;
                }
                break;
            }
            // Scoring counts as ready once the tenth frame has a total or either game flag is set.
            if (frameScores[9] != -1 || Bowling.game.bonusUnlocked || Bowling.game.forceEnd) {
                scoreReady = true;
            }
        } catch (Exception ex) {}
    }

    public final void recordThrow(int frame, boolean first, int pins) {
        // Frames arrive 1-based and are stored 0-based.
        frame--;
        activeSprite = null;
        activeOverlay = null;
        if (first) {
            if (pins == 10) {
                firstThrows[frame] = -2;
                firstSymbols[frame] = 'X';
                activeSprite = strikeSprite;
                activeOverlay = strikeMark;
                Game.playSound(1, 1);
            } else {
                firstThrows[frame] = pins;
                if (firstThrows[frame] == 0) {
                    firstSymbols[frame] = '-';
                    activeSprite = dashSprite;
                    activeOverlay = dashOverlay;
                    Game.playSound(13, 1);
                } else {
                    // Digit symbols are ASCII codes, so 48 + 7 gives '7'.
                    firstSymbols[frame] = (char) (48 + pins);
                }
            }
        } else {
            // On the second ball pins is the frame's total so far: 10 means a spare, and after a
            // first ball of 7 a value of 9 stores 2 and shows '2'.
            if (pins == 10) {
                secondThrows[frame] = -3;
                secondSymbols[frame] = '/';
                activeSprite = strikeSprite;
                activeOverlay = spareMark;
                Game.playSound(1, 1);
            } else {
                secondThrows[frame] = pins - firstThrows[frame];
                if (secondThrows[frame] == 0) {
                    secondSymbols[frame] = '-';
                    activeSprite = dashSprite;
                    activeOverlay = dashOverlay;
                    Game.playSound(13, 1);
                } else {
                    secondSymbols[frame] = (char) (48 + secondThrows[frame]);
                }
            }
        }
        recalcScores(frame);
    }

    public final void draw(Graphics graphics, int camX, int camY, int extraX, int extraY) {
        try {
            // While both flash sprites are active only they are drawn, with no camera offset, and
            // the board is skipped; a strike or spare also puts strikeOverlay behind them.
            if (activeSprite != null && activeSprite.active
                    && activeOverlay != null && activeOverlay.active) {
                if (activeSprite == strikeSprite) {
                    strikeOverlay.draw(graphics, 0, 0, extraX, extraY);
                }
                activeSprite.draw(graphics, 0, 0, extraX, extraY);
                activeSprite.update();
                activeOverlay.draw(graphics, 0, 0, extraX, extraY);
                activeOverlay.update();
                return;
            }
            int startIdx, endIdx;
            // The window covers five frames: cursorFrame 7 gives frames 2 to 6, values up to 5
            // give 0 to 4, and 10 or more give 5 to 9.
            if (cursorFrame <= 5) {
                startIdx = 0;
                endIdx = 5;
            } else if (cursorFrame >= 10) {
                startIdx = 5;
                endIdx = 10;
            } else {
                startIdx = cursorFrame - 5;
                endIdx = cursorFrame;
            }
            for (int j = startIdx; j < endIdx; j++) {
                if (frameBoxes[j].active) {
                    graphics.setColor(0, 36, 170);
                    graphics.setClip(0, 0, 128, 127);
                    graphics.drawLine(0, frameBoxes[j].posY, 0, frameBoxes[j].posY + 32);
                    graphics.drawLine(127, frameBoxes[j].posY, 127, frameBoxes[j].posY + 32);
                    drawFrameBox(graphics, j);
                }
            }
            graphics.setClip(0, 0, 128, 127);
            // Marks and scores are drawn only for frames before cursorFrame, so with cursorFrame 3
            // only frames 0 to 2 get them.
            if (endIdx > cursorFrame) {
                endIdx = cursorFrame;
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            for (int j = startIdx; j < endIdx; j++) {
                if (frameBoxes[j].active) {
                    int boxX = frameBoxes[j].posX - camX;
                    int boxY = frameBoxes[j].posY - camY + 1;
                    // Frames 1 to 9 use one digit cell; frame 10 goes through drawNumber for its
                    // two digits.
                    if (j + 1 < 10) {
                        drawDigitSprite(graphics, boxX + 4, boxY + 2, j + 1);
                    } else {
                        drawNumber(graphics, boxX + 3, boxY + 2, j + 1);
                    }
                    int rowY = boxY + 12;
                    if (j < 9) {
                        // In frames 1 to 9 a strike shows a single X in the right-hand cell.
                        if (firstSymbols[j] == 'X') {
                            drawDigitSprite(graphics, boxX + 16, rowY, 12);
                        } else {
                            drawSymbol(graphics, boxX + 4, rowY, firstSymbols[j]);
                            drawSymbol(graphics, boxX + 16, rowY, secondSymbols[j]);
                        }
                    } else {
                        // The tenth frame shows three marks: after a strike come the first bonus
                        // ball and then either a second bonus strike or that ball's second mark;
                        // otherwise the second mark comes before the bonus ball.
                        drawSymbol(graphics, boxX + 1, rowY, firstSymbols[9]);
                        if (firstSymbols[9] == 'X') {
                            drawSymbol(graphics, boxX + 10, rowY, firstSymbols[10]);
                            if (firstSymbols[10] == 'X') {
                                drawSymbol(graphics, boxX + 18, rowY, firstSymbols[11]);
                            } else {
                                drawSymbol(graphics, boxX + 18, rowY, secondSymbols[10]);
                            }
                        } else {
                            drawSymbol(graphics, boxX + 10, rowY, secondSymbols[9]);
                            drawSymbol(graphics, boxX + 18, rowY, firstSymbols[10]);
                        }
                    }
                    int scoreY = boxY + 22;
                    if (frameScores[j] != -1) {
                        drawNumber(graphics, boxX + 6, scoreY, frameScores[j]);
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private void drawNumber(Graphics graphics, int x, int y, int value) {
        // Only three digits fit, so totals of 1000 or more are not drawn.
        if (value >= 1000) {
            return;
        }
        int[] digits = new int[3];
        int digitX = x;
        int digitY = y;
        digits[0] = value / 100;
        digits[1] = (value - digits[0] * 100) / 10;
        digits[2] = value - digits[0] * 100 - digits[1] * 10;
        // Leading zero digits are skipped: 28 splits into 0, 2, 8 and draws 28, 105 draws all
        // three digits, and 0 draws a single 0.
        int first = 0;
        for (int k = 0; k < 3; k++) {
            if (digits[k] != 0) {
                first = k;
                break;
            }
        }
        if (value == 0) {
            first = 2;
        }
        for (; first < 3; first++) {
            drawDigitSprite(graphics, digitX, digitY, digits[first]);
            digitX += 6;
        }
        // drawDigitSprite narrows the clip, so it is reset to the board area afterwards.
        graphics.setClip(0, 0, 128, 127);
    }

    /**
     * logoImage is a vertical strip of 7-pixel cells: 0-9, then '-', '/' and 'X' at 10-12.
     */
    private void drawDigitSprite(Graphics graphics, int x, int y, int index) {
        // Shifting the strip up by index * 7 puts the wanted cell in the 5 by 7 clip; index 12
        // draws the strip 84 pixels up.
        graphics.setClip(x, y, 5, 7);
        graphics.drawImage(Bowling.game.logoImage, x, y - index * 7, 0);
    }

    private void drawSymbol(Graphics graphics, int x, int y, char c) {
        int pad = 0;
        int symbolIndex;
        if (c == '-') {
            symbolIndex = 10;
        } else if (c == '/') {
            symbolIndex = 11;
        } else if (c == 'X') {
            symbolIndex = 12;
        } else {
            // Blank slots hold a space, which is not a digit, so nothing is drawn for them.
            if (!Character.isDigit(c)) {
                return;
            }
            symbolIndex = Character.digit(c, 10);
        }
        drawDigitSprite(graphics, x, y, symbolIndex);
    }

    private void drawFrameBox(Graphics graphics, int j) {
        short x = frameBoxes[j].posX;
        short y = frameBoxes[j].posY;
        graphics.setColor(72, 255, 255);
        graphics.fillRect(x, y, 26, 32);
        graphics.setColor(0, 36, 170);
        graphics.drawRect(x, y, 25, 31);

        // Frames 1 to 9 get one mark cell on the right of the middle row; the tenth frame's cell
        // is wider and split at x + 17 for its extra mark.
        if (j != 9) {
            graphics.drawRect(x + 12, y + 11, 14, 10);
            graphics.fillRect(x + 12, y, 14, 11);
            graphics.drawLine(x, y + 11, x + 12, y + 11);
        } else {
            graphics.drawRect(x + 9, y + 11, 17, 10);
            graphics.drawLine(x + 17, y + 11, x + 17, y + 21);
            graphics.drawLine(x, y + 11, x + 15, y + 11);
            graphics.fillRect(x + 15, y, 11, 11);
        }
    }

    private void showBoxes() {
        int start, end;
        // This is the same window as in draw; at cursorFrame 10 the middle branch also gives
        // frames 5 to 9.
        if (cursorFrame <= 5) {
            start = 0;
            end = 5;
        } else if (cursorFrame > 10) {
            start = 5;
            end = 10;
        } else {
            start = cursorFrame - 5;
            end = cursorFrame;
        }
        for (int j = start; j < end; j++) {
            frameBoxes[j].active = true;
            // Each box starts one pixel less than sprite 2's width after the one before it.
            frameBoxes[j].posX = (short) ((j - start) * (Bowling.game.widths[2] - 1) + 1);
            frameBoxes[j].posY = 35;
        }
        Game.playSound(12, 1);
    }

    public final void onUpdate() {
        switch (state) {
            case 0 :
                sprite.active = false;
                for (int i = 0; i < 10; i++) {
                    frameBoxes[i].active = false;
                }
                activeSprite = null;
                activeOverlay = null;
                break;
            case 1 :
                // Without a flash pair the board goes straight to showing the boxes.
                if (activeSprite == null || activeOverlay == null) {
                    flashTicks = 0;
                    setState((byte) 3);
                    break;
                }
                // After 18 ticks the flash ends and the boxes follow, with the counter reset for
                // state 3.
                if (++flashTicks > 18) {
                    setState((byte) 3);
                    activeSprite.active = false;
                    activeOverlay.active = false;
                    flashTicks = 0;
                    Bowling.game.dirty = true;
                }
                break;
            case 2 :
                // State 2 lasts a single update before everything is cleared.
                setState((byte) 0);
                break;
            case 3 :
                if (++flashTicks > 12) {
                    setState((byte) 2);
                }
                break;
        }
    }

    public final void onStateChanged(byte newState) {
        // This switches on the current state, not newState, so it assumes setState has already
        // stored the new state.
        switch (state) {
            case 1 :
                if (activeSprite == null || activeOverlay == null) {
                    setState((byte) 3);
                    break;
                }
                // Activating the pair lets draw show the flash, and the tick count restarts.
                activeSprite.active = true;
                activeOverlay.active = true;
                flashTicks = 0;
                break;
            case 2 :
                for (int i = 0; i < 10; i++) {
                    frameBoxes[i].active = false;
                }
                break;
            case 3 :
                // Entering state 3 lays out and activates the current window of boxes and plays a
                // sound.
                showBoxes();
                break;
        }
    }
}
