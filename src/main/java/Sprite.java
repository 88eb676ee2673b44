/*
 * Base for board sprites, holding position, timer, animation frame and flag state, and supplying
 * shared per-update movement and drawing. Each update first commits nextX/nextY to curX/curY, then
 * counts the timer down and applies vertical motion, so a change written to next shows one update
 * later. Subclasses extend update and supply axis offsets, death and pop hooks, and debug text.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

   public byte facing;

   public static void yieldCpu() {
      Thread.yield();
   }

   public long flags;
   public short animId;
   public byte frameIndex;
   /**
    * Drops by one per update and stops at 0. Timed states end when it reaches 0.
    */
   public short timer;
   public short curX;
   public short curY;
   public short nextX;
   public short nextY;
   public short destX;
   public short destY;
   public byte boardX;
   public byte boardY;
   public byte speed;

   public void update() {
      this.curX = this.nextX;
      this.curY = this.nextY;
      if (this.timer > 0) {
         --this.timer;
      }
      if ((this.flags & 0x100L) != 0x0L && this.timer == 0) {
         this.onDeath();
      }
      if ((this.flags & 0x200L) != 0x0L && this.timer == 0) {
         this.onPop();
      }
      // Rising continues until curY reaches destY. curY 100, destY 80 and speed 8 go through 92,
      // 84 and 76, then snap to 80 on the update where 76 is committed.
      if ((this.flags & 0x1L) != 0x0L) {
         if (this.curY <= this.destY) {
            this.snapToDest();
         } else {
            this.nextY -= this.speed;
         }
      }
      if ((this.flags & 0x2L) != 0x0L) {
         if (this.curY >= this.destY) {
            this.snapToDest();
         } else {
            this.nextY += this.speed;
         }
      }
   }

   public void draw(final Graphics graphics) {
      // Skips drawing every 4th board frame while flashing, which makes a blink, and draws nothing
      // at all while popping.
      if ((this.flags & 0x40L) != 0x0L && Board.frameCounter % 4 == 0 || (this.flags & 0x200L) != 0x0L) {
         return;
      }
      final short frame = GameCanvas.frames[this.animId][this.frameIndex];
      final int offsetX = this.axisOffset(0);
      int offsetY = this.axisOffset(1);
      // boardY 127 marks an off-grid sprite, which takes no column offset.
      if (this.boardY != 127) {
         offsetY += Board.offsets[0][this.boardX];
      }
      // Centres the frame on curX/curY by subtracting half its width and height.
      GameCanvas.drawIcon(graphics, frame, this.curX + offsetX - (GameCanvas.frameTable[frame][2] >> 1), this.curY + offsetY - (GameCanvas.frameTable[frame][3] >> 1));
      // Each draw advances the animation one frame, wrapping to 0.
      if (++this.frameIndex >= GameCanvas.frames[this.animId].length) {
         this.frameIndex = 0;
      }
   }

   public abstract int axisOffset(final int p0);

   public void snapToDest() {
      this.curX = this.nextX = this.destX;
      this.curY = this.nextY = this.destY;
      this.speed = 0;
   }

   public abstract void onDeath();

   public abstract void onPop();

   public abstract String getLabel();

   /**
    * Always starts with "DEFAULT | ", and every label ends in " | ", which subclasses rely on to
    * trim the last separator.
    */
   public String describeFlags() {
      String s = "DEFAULT | ";
      if ((this.flags & 0x1L) != 0x0L) {
         s += "ASCENDING | ";
      }
      if ((this.flags & 0x2L) != 0x0L) {
         s += "DESCENDING | ";
      }
      if ((this.flags & 0x4L) != 0x0L) {
         s += "WESTWARD | ";
      }
      if ((this.flags & 0x8L) != 0x0L) {
         s += "EASTWARD | ";
      }
      if ((this.flags & 0x20L) != 0x0L) {
         s += "IMMOBILE | ";
      }
      if ((this.flags & 0x40L) != 0x0L) {
         s += "FLASHING | ";
      }
      if ((this.flags & 0x100L) != 0x0L) {
         s += "DYING | ";
      }
      if ((this.flags & 0x200L) != 0x0L) {
         s += "POPPING | ";
      }
      return s;
   }

   public abstract String getDetails();

   public String toString() {
      String s = "";
      s = s + ", X: " + this.curX;
      s = s + ", Y: " + this.curY;
      s = s + ", nextX: " + this.nextX;
      s = s + ", nextY: " + this.nextY;
      s = s + ", destX: " + this.destX;
      s = s + ", destY: " + this.destY;
      s = s + ", boardX: " + this.boardX;
      s = s + ", boardY: " + this.boardY;
      s = s + ", speed: " + this.speed;
      s = s + ", timer: " + this.timer;
      s = s + ", frame: " + this.frameIndex;
      // Reads as label, flag names, details, then the fields, each field starting with ", ".
      s = this.getLabel() + this.describeFlags() + this.getDetails() + s;
      return s;
   }
}
