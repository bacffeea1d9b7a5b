/*
 * Bowler is an Actor whose kind, set by setKind, picks its sprite, its draw offset and its hit
 * box, and decides how checkHit reacts to a ball. onUpdate runs the per-tick timers and motion and
 * requests the next state. onStateChanged, called by Actor.update a tick later, places the actor
 * and picks its animation. States 1-3 cycle on finished animations, 12 and 16 feed the arc of 14
 * and 15, 18-20 and 21-22 show and hide on timers, and 23 counts down into 24 and then 0.
 */
package unnamed;

class Bowler extends Actor {
  /**
   * Raised by setKind after the sprite has been rebuilt.
   */
  public boolean changed;
  /**
   * Reused per state: the column picked in states 6, 8 and 18/19, the arc family in 12-16 (below 3
   * or not), and the pass count in 23.
   */
  public int variant;
  /**
   * Target that state 5 jumps to on its next update.
   */
  public byte queuedState;
  /**
   * Tick counter shared by the timed states, each of which resets it on entry or just before use.
   */
  private int frame;
  private int targetX;
  private int targetY;

  public Bowler() {
    this.changed = false;
  }

  // Store the kind and set up the sprite and hit box for it.
  public final void setKind(byte newKind) {
    // checkHit switches on this kind as well; a kind outside 0-8 keeps the previous sprite and box
    // but still sets changed.
    this.kind = newKind;
    switch (this.kind) {
      case 0:
        this.enterStart();
        break;
      case 1:
        this.enterCharge();
        break;
      case 2:
        this.enterSpin();
        break;
      case 3:
        this.enterSwing();
        break;
      case 4:
        this.enterLaunch();
        break;
      case 5:
        this.enterRoll();
        break;
      case 6:
        this.enterHit();
        break;
      case 7:
        this.enterReset();
        break;
      case 8:
        this.enterFinish();
    }

    this.changed = true;
  }

  /**
   * centerX/centerY are subtracted from the position when Actor.update places the sprite, and
   * width/height are half-extents for overlaps, so here the box runs from posX-18 to posX+18 and
   * from posY-5 to posY+5.
   */
  private void enterStart() {
    this.sprite = new AnimatedSprite((byte) 11);
    this.centerX = 20;
    this.centerY = 4;
    this.width = 18;
    this.height = 5;
  }

  private void enterCharge() {
    this.sprite = new AnimatedSprite((byte) 12);
    this.sprite.loops = false;
    this.centerX = 9;
    this.centerY = 8;
    this.width = 8;
    this.height = 5;
  }

  private void enterSwing() {
    this.sprite = new AnimatedSprite((byte) 13);
    this.centerX = 19;
    this.centerY = 4;
    this.width = 17;
    this.height = 4;
  }

  private void enterSpin() {
    this.sprite = new AnimatedSprite((byte) 14);
    this.centerX = 13;
    this.centerY = 13;
    this.width = 13;
    this.height = 4;
  }

  private void enterLaunch() {
    this.sprite = new AnimatedSprite((byte) 15);
    this.centerX = 18;
    this.centerY = 18;
    this.width = 18;
    this.height = 18;
    this.frame = 0;
  }

  private void enterRoll() {
    this.sprite = new AnimatedSprite((byte) 16);
    this.centerX = 6;
    this.centerY = 5;
    this.width = 8;
    this.height = 6;
  }

  private void enterHit() {
    this.sprite = new AnimatedSprite((byte) 17);
    this.centerX = 52;
    this.centerY = 4;
    this.width = 50;
    this.height = 4;
  }

  private void enterFinish() {
    this.sprite = new AnimatedSprite((byte) 18);
    this.centerX = 13;
    this.centerY = 8;
    this.width = 14;
    this.height = 8;
  }

  private void enterReset() {
    // Kind 7 gets a hidden placeholder sprite and no box, because its hit test ignores overlap;
    // variant 5 matches the pass count that state 23 starts from.
    this.sprite = new AnimatedSprite((byte) 1);
    this.sprite.active = false;
    this.variant = 5;
  }

  private void computeTarget() {
    // Position along a quadratic path in 20.12 fixed point: y += v*t + a*t^2.
    int step = this.frame;
    int velocity;
    int accel;
    // Variants above 2 start at y 36 and move (variant-2)*3 px per frame, so variant 5 moves 9.
    // The others start at y 53 and move (variant+1)*3, so variant 0 moves 3. Velocity and
    // acceleration are drawn again on every call.
    if (this.variant > 2) {
      this.targetX = 12 + (this.variant - 2) * 3 * step;
      this.targetY = 36;
      velocity = -8192;
      accel = Game.randomRange(4096, 8192);
    } else {
      this.targetX = 12 + (this.variant + 1) * 3 * step;
      this.targetY = 53;
      velocity = Game.randomRange(20480, -16384);
      accel = Game.randomRange(4096, 16384);
    }

    int time = step << 12;
    int timeSquared = Game.fixedMul(time, time);
    // Adding 2048 and masking the low 12 bits rounds to the nearest whole unit before the shift:
    // 6144 (1.5) becomes 8192, which gives 2.
    int rise = Game.fixedMul(velocity, time) + Game.fixedMul(accel, timeSquared) + 2048 & -4096;
    this.targetY += rise >> 12;
  }

  // Advance the state each frame and move the actor.
  public final void onUpdate() {
    // States 1-3 loop, and each advances only when its animation finishes; state 4 re-enters the
    // loop at randomInt(3)+1.
    switch (this.state) {
      case 1:
        if (this.sprite.finished) {
          this.setState((byte) 2);
        }
        break;
      case 2:
        if (this.sprite.finished) {
          this.setState((byte) 3);
        }
        break;
      case 3:
        if (this.sprite.finished) {
          this.setState((byte) 1);
        }
        break;
      case 4:
        this.setState((byte) (Game.randomInt(3) + 1));
        break;
      case 5:
        this.setState(this.queuedState);
        break;
      // State 10 never leaves itself. It walks right 2 px a tick, and past x 139 it hides, jumps
      // back to x 13 and waits through delay 10 before walking again.
      case 10:
        this.sprite.active = true;
        this.posX = (short) (this.posX + 2);
        if (this.posX > 139) {
          this.sprite.active = false;
          this.posX = 13;
          this.delay = 10;
        }
        break;
      case 12:
        this.setState((byte) 14);
        this.frame = 0;
        // delay is set after setState, so the switch to 14 waits 2 ticks.
        this.delay = 2;
        break;
      case 14:
        // Frames 0 and 1 are placed while the sprite is still hidden. It shows from frame 2, and
        // once frame reaches 10, state 15 plays the non-looping animation 1.
        this.computeTarget();
        this.posX = (short) this.targetX;
        this.posY = (short) this.targetY;
        if (this.frame > 1) {
          this.sprite.active = true;
        }

        if (++this.frame >= 10) {
          this.setState((byte) 15);
        }
        break;
      case 15:
        if (this.sprite.finished) {
          this.sprite.active = false;
          // Low variants go back through 12, which re-rolls variant as randomInt(3); the others go
          // through 16, which re-rolls it as randomInt(3)+3. As a result the actor keeps to the
          // same arc family.
          if (this.variant < 3) {
            this.setState((byte) 12);
          } else {
            this.setState((byte) 16);
          }
        }
        break;
      case 16:
        this.setState((byte) 14);
        this.frame = 0;
        this.delay = 2;
        break;
      case 17:
      case 25:
        // A 32-frame loop. Below frame 16 the actor moves right 5 px a tick, rising 2 px below
        // frame 8 and falling after; above 16 it comes back left the same way. Over frames 0-31, x
        // and y each net to zero.
        ++this.frame;
        if (this.frame >= 32) {
          this.frame = 0;
        }

        if (this.frame < 16) {
          if (this.frame < 8) {
            this.posY = (short) (this.posY - 2);
          } else {
            this.posY = (short) (this.posY + 2);
          }

          this.posX = (short) (this.posX + 5);
        } else {
          if (this.frame < 24) {
            this.posY = (short) (this.posY + 2);
          } else {
            this.posY = (short) (this.posY - 2);
          }

          this.posX = (short) (this.posX - 5);
        }
        break;
      case 18:
        // Post-increment from 0 passes when frame is 25, so states 18 and 19 each last 26 updates;
        // state 20 pre-increments and lasts 25.
        if (this.frame++ > 24) {
          this.setState((byte) 19);
        }
        break;
      case 19:
        if (this.frame++ > 24) {
          this.setState((byte) 20);
        }
        break;
      case 20:
        ++this.frame;
        if (this.frame > 24) {
          this.setState((byte) 18);
        }
        break;
      case 21:
        // By the same counting, state 21 shows for 20 updates and state 22 hides for 19.
        if (this.frame++ > 18) {
          this.setState((byte) 22);
        }
        break;
      case 22:
        ++this.frame;
        if (this.frame > 18) {
          this.setState((byte) 21);
        }
        break;
      case 23:
        // Counts down 24 frames per pass. Entry sets variant 5, so after 5 passes (120 updates)
        // the actor reaches state 24, the only state in which a kind 7 hit counts, and it returns
        // to 0 on the next update.
        --this.frame;
        if (this.frame <= 0) {
          --this.variant;
          this.frame = 24;
          if (this.variant == 0) {
            this.setState((byte) 24);
          }
        }
        break;
      case 24:
        this.setState((byte) 0);
    }

  }

  // React to a state change by configuring the sprite and position.
  public final void onStateChanged(byte newState) {
    // Switches on state, which Actor.update has already set equal to newState.
    switch (this.state) {
      case 0:
        this.sprite.active = false;
        break;
      case 1:
        this.sprite.setAnimation((byte) 2);
        break;
      case 2:
        this.sprite.setAnimation((byte) 1);
        break;
      case 3:
        this.sprite.setAnimation((byte) 0);
        break;
      case 4:
        if (this.variant == 0) {
          this.posX = 45;
        } else {
          this.posX = 82;
        }

        this.posY = 72;
        break;
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
      default:
        break;
      case 6:
        // Picks one of three x columns at random; states 8 and 18/19 repeat this pattern with
        // other coordinates.
        this.variant = Game.randomInt(3);
        if (this.variant == 0) {
          this.posX = 52;
        } else if (this.variant == 1) {
          this.posX = 64;
        } else {
          this.posX = 76;
        }

        this.posY = 72;
        this.sprite.setAnimation((byte) 0);
        break;
      case 8:
        this.variant = Game.randomInt(3);
        if (this.variant == 0) {
          this.posX = 46;
        } else if (this.variant == 1) {
          this.posX = 63;
        } else {
          this.posX = 79;
        }

        this.posY = 71;
        this.sprite.setAnimation((byte) 0);
        this.sprite.active = true;
        break;
      case 10:
        this.posX = 13;
        this.posY = 75;
        this.sprite.setAnimation((byte) 0);
        this.sprite.active = true;
        break;
      case 12:
        this.sprite.active = false;
        this.variant = Game.randomInt(3);
        break;
      case 14:
        this.sprite.loops = true;
        this.sprite.setAnimation((byte) 0);
        break;
      case 15:
        // Moves down 1 px and makes the animation non-looping before state 15's onUpdate waits for
        // it to finish.
        this.posY = (short) (this.posY + 1);
        this.sprite.loops = false;
        this.sprite.setAnimation((byte) 1);
        break;
      case 16:
        this.variant = Game.randomInt(3);
        this.variant += 3;
        break;
      case 17:
        this.frame = 0;
        this.posX = 36;
        this.posY = 23;
        break;
      case 18:
      case 19:
        if (this.variant == 0) {
          this.posX = 42;
        } else if (this.variant == 1) {
          this.posX = 63;
        } else {
          this.posX = 84;
        }

        this.posY = 62;
        this.frame = 0;
        this.sprite.setAnimation((byte) 0);
        this.sprite.active = true;
        break;
      case 20:
        this.sprite.active = false;
        this.frame = 0;
        break;
      case 21:
        this.posX = 64;
        this.posY = 75;
        this.sprite.setAnimation((byte) 0);
        this.sprite.active = true;
        this.frame = 0;
        break;
      case 22:
        this.sprite.active = false;
        this.frame = 0;
        break;
      case 23:
        // Starts the five passes of 24 frames that onUpdate counts down.
        this.variant = 5;
        this.frame = 24;
        break;
      case 25:
        this.frame = 0;
        this.posX = 28;
        this.posY = 60;
    }

  }

  // AABB overlap test between this actor and the passed-in ball.
  public final boolean overlaps(Ball ball) {
    // The comparisons are strict, so a ball exactly on the edge misses: with posX 64 and width 8,
    // screenX 57 to 71 counts.
    return ball.screenX > this.posX - this.width && ball.screenX < this.posX + this.width && ball.screenY > this.posY - this.height && ball.screenY < this.posY + this.height;
  }

  // Resolve a ball hit for this actor's kind.
  // Returns true if a collision registered, posting the matching event.
  public final boolean checkHit(Ball ball) {
    // Most hitting kinds send the ball to state 4, place the impact sprite 12 px up and left of
    // the ball, and play a kind-specific sound. The moving kinds count only in their active
    // states.
    boolean hit = false;
    boolean touching = this.overlaps(ball);
    switch (this.kind) {
      case 0:
        // Kind 0 hits only when the ball is outside the box but has screenY between 68 and 76
        // inclusive.
        if (ball.screenY > 76 || ball.screenY < 68 || touching) {
          return false;
        }

        ball.setState((byte) 4);
        Game.playSound(4, 1);
        hit = true;
        break;
      case 1:
        if (touching && this.state != 1) {
          ball.setState((byte) 4);
          Game.playSound(4, 1);
          hit = true;
        }
        break;
      case 2:
        if (touching) {
          ball.setState((byte) 4);
          ball.impactSprite.setAnimation((byte) 1);
          ball.impactSprite.posX = (short) (ball.screenX - 12);
          ball.impactSprite.posY = (short) (ball.screenY - 12);
          ball.impactSprite.active = true;
          Game.playSound(5, 1);
          hit = true;
        }
        break;
      case 3:
        if (touching) {
          // Adds to the ball's accel on every overlapping call, with no state change or sound.
          ball.accel += 1024;
          hit = true;
        }

        return hit;
      case 4:
        if (this.state != 15 && this.state != 17 || !touching) {
          return hit;
        }

        ball.setState((byte) 4);
        ball.impactSprite.setAnimation((byte) 1);
        ball.impactSprite.posX = (short) (ball.screenX - 12);
        ball.impactSprite.posY = (short) (ball.screenY - 12);
        ball.impactSprite.active = true;
        Game.playSound(5, 1);
        hit = true;
        return hit;
      case 5:
        if (this.state != 18 && this.state != 19 || !touching) {
          return hit;
        }

        ball.setState((byte) 4);
        ball.impactSprite.setAnimation((byte) 1);
        ball.impactSprite.posX = (short) (ball.screenX - 12);
        ball.impactSprite.posY = (short) (ball.screenY - 12);
        ball.impactSprite.active = true;
        Game.playSound(8, 1);
        hit = true;
        return hit;
      case 6:
        if (this.state != 21 || !touching) {
          return hit;
        }

        ball.setState((byte) 4);
        ball.impactSprite.setAnimation((byte) 1);
        ball.impactSprite.posX = (short) (ball.screenX - 12);
        ball.impactSprite.posY = (short) (ball.screenY - 12);
        ball.impactSprite.active = true;
        Game.playSound(9, 1);
        hit = true;
        break;
      case 7:
        // Overlap is ignored here: any call during state 24 resets the view and moves the ball to
        // state 7.
        if (this.state != 24) {
          return hit;
        }

        Bowling.game.resetView();
        ball.setState((byte) 7);
        Game.playSound(7, 1);
        hit = true;
        break;
      case 8:
        if (this.state != 25 || !touching) {
          return hit;
        }

        ball.setState((byte) 4);
        ball.impactSprite.setAnimation((byte) 1);
        ball.impactSprite.posX = (short) (ball.screenX - 12);
        ball.impactSprite.posY = (short) (ball.screenY - 12);
        ball.impactSprite.active = true;
        Game.playSound(6, 1);
        hit = true;
    }

    return hit;
  }
}
