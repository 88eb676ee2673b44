/**
 * A board piece. Category 0 pieces hang in the grid and match by subtype (0..4); category 1 is a
 * critter (subtype 5) that flies across below them and blocks the tongue in its column. Its
 * animation is a base (23 critter, 32 grabbed, 59 in the grid, 68 spat, 83 critter grabbed, 98
 * spat from the mouth) plus the subtype.
 */
public class Actor extends Sprite {

   /** {dx, dy, width, height} of every piece's hitbox around its centre */
   public static final int[] sizes = {-7, -7, 14, 14};
   public int category;
   public int subtype;
   public int traits;

   public Actor(final int category, final int subtype, final int traits, final int anim, final int x, final int y, final int destX, final int destY, final int flags, final int speed, final int timer) {
      super();
      this.category = category;
      this.subtype = subtype;
      this.traits = traits;
      this.curX = this.nextX = (short) x;
      this.curY = this.nextY = (short) y;
      this.destX = (short) destX;
      this.destY = (short) destY;
      this.flags = flags;
      this.speed = (byte) speed;
      this.timer = (short) timer;
      this.boardX = (byte) ((x - Board.boardLeft) / Board.cellW);
      this.boardY = (byte) Math.max(0, Math.min(Board.ROWS - 1, (y - Board.groundY) / Board.spacing));
      setAnimation(anim);
   }

   public void setAnimation(final int base) {
      this.animId = (short) (base + this.subtype);
      this.frameIndex = 0;
   }

   /** Also flies a critter across, and settles a spat piece where it arrives. */
   public void update() {
      super.update();
      if ((this.flags & 0xCL) != 0) {
         this.nextX += (this.flags & 0x8L) != 0 ? this.speed : -this.speed;
         this.boardX = (byte) ((this.nextX - Board.boardLeft) / Board.cellW);
         if (this.nextX > GameCanvas.width + 8 || this.nextX < -8) {
            Board.removeActor(this);
         }
      }
      if ((this.flags & 0x2000L) != 0 && this.speed == 0) {
         this.flags &= ~0x3021L;
         setAnimation(59);
         Board.settle(this);
      }
   }

   /**
    * The tongue has pulled this actor to the mouth, overshoot pixels past it. A piece is held; a
    * critter is eaten.
    */
   public void release(final int overshoot) {
      final BiggsTongue biggs = Board.sprite;
      if (this.category == 1) {
         biggs.mouthActor = null;
         biggs.flags |= 0x200000L;
         biggs.timer = 4;
         biggs.setState(10);
         ++Board.inventory.count;
         Board.score += 100;
         ParticleSystem.spawnWave(46, 3, biggs.curX << 8, (biggs.curY - 16) << 8, 100);
         return;
      }
      this.curY = this.nextY = this.destY = (short) (biggs.curY + BiggsTongue.hitOffsetY + overshoot);
      biggs.setState(4);
   }

   public void die() {
      this.flags |= 0x120L;
      this.timer = 2;
   }

   public void onDeath() {
      this.flags &= ~0x100L;
      ParticleSystem.spawnWave(42, 0, this.curX << 8, this.curY << 8, 0);
      Board.removeActor(this);
   }

   public void onPop() {
      this.flags &= ~0x200L;
      ParticleSystem.spawnWave(40, 0, this.curX << 8, this.curY << 8, this.subtype);
      if (Board.inGrid(this)) {
         Board.cells[this.boardY][this.boardX] = null;
      }
      Board.removeActor(this);
   }

   /** {left, top, right, bottom} */
   public int[] getHitbox() {
      final int left = this.curX + sizes[0];
      final int top = this.curY + sizes[1];
      return new int[]{left, top, left + sizes[2], top + sizes[3]};
   }

   public int axisOffset(final int axis) {
      return GameCanvas.computeOffset(2, axis);
   }

   public String getLabel() {
      return "ACTOR, ";
   }

   public String getDetails() {
      return this.category + "/" + this.subtype;
   }
}
