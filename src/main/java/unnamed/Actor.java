/*
 * Base for animated actors, run by one update call per tick. update waits out delay, applies the
 * state queued by setState through onStateChanged, advances sprite (or else animation) to the
 * position minus the center offset, and then calls onUpdate. A setState made inside onUpdate
 * therefore takes effect on the next tick.
 */
package unnamed;

abstract class Actor {
  public byte kind;
  public short posX;
  public short posY;
  public short width;
  public short height;
  public AnimatedSprite sprite = null;
  public Actor2 animation = null;
  public short centerX = 0;
  public short centerY = 0;
  public short delay = 0;
  protected byte state;
  protected byte nextState;

  public final void update() {
    // A delay of n makes n-1 calls return early, and a delay of 0 is put back to 0 after the
    // decrement.
    --this.delay;
    if (this.delay > 0) {
      return;
    }

    this.delay = 0;
    if (this.state != this.nextState) {
      this.state = this.nextState;
      this.onStateChanged(this.state);
    }

    if (this.sprite != null) {
      this.sprite.update();
      this.sprite.posX = (short) (this.posX - this.centerX);
      this.sprite.posY = (short) (this.posY - this.centerY);
    } else if (this.animation != null) {
      this.animation.advance(true);
      this.animation.posX = (short) (this.posX - this.centerX);
      this.animation.posY = (short) (this.posY - this.centerY);
    }

    this.onUpdate();
  }

  public final void setState(byte newState) {
    this.nextState = newState;
    this.delay = 0;
  }

  public abstract void onStateChanged(byte newState);

  public abstract void onUpdate();
}
