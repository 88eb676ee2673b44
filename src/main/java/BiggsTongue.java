/*
 * Runs a sprite parked below the board grid (boardY 127) that steps between columns, flicks a
 * tongue upward to catch an actor from its column, and spits actors back up into a column.
 * startFlick sets the flick flag (0x10000). Each update then lengthens the tongue and hands the
 * first actor it touches to grabActor. When the flick reaches destLength it becomes a drag
 * (0x20000), which shortens the tongue and pulls mouthActor down with it until release is called.
 * swallowActor sends the held or a given actor rising into the column and starts a two-update spit
 * state. All states live in the flags bitmask shared with Sprite. Finishing a vertical descent
 * also moves the Board on to its next state, level or stage.
 */
import javax.microedition.lcdui.Graphics;

public class BiggsTongue extends Sprite {

   /**
    * Actor currently held on the tongue. grabActor sets it, the drag pulls it down, and
    * swallowActor clears it. It is also dropped when it is a flagged category 0 actor and the
    * board leaves state 3.
    */
   public Actor mouthActor;
   /**
    * Picks the animation variant in setState and the movement flag in aim. True selects the base
    * animation id and the 0x4 flag.
    */
   public boolean facingRight;
   public static byte baseSpeed;
   public static byte tongueId;
   public static byte defaultSpeed;
   public static byte dragSpeed;
   public static byte hitOffsetX;
   public static byte hitOffsetY;
   public static byte hitWidth;
   public static short tipSize;
   public static byte grabThreshold;
   public static short homeY;
   public static byte tongueHeight;
   /**
    * Holds {dx, dy, width, height}, which getHitbox adds to curX/curY.
    */
   public static byte[] hitbox;
   /**
    * Pixels of tongue extending upward from curY + hitOffsetY. It grows by dragSpeed per update
    * during a flick and shrinks by the same during a drag.
    */
   public short tongueLength;
   /**
    * Length at which a flick turns into a drag. startFlick aims it at grabThreshold, and grabActor
    * cuts it to the grabbed actor's bottom edge.
    */
   public short destLength;
   public byte stage;
   public byte maxLength;

   public static void yieldCpu() {
      Thread.yield();
   }

   /**
    * Starts in the middle column at homeY with nothing moving. With 8 columns, boardX is 4 and x
    * is boardLeft + 4 * cellW + pad.
    */
   public BiggsTongue() {
      super();
      super.facing = 0;
      this.flags = 0L;
      this.facingRight = true;
      this.setState(0);
      super.boardX = (byte) (Board.cells[0].length / 2);
      super.boardY = 127;
      super.curX = this.nextX = super.destX = (short) (Board.boardLeft + super.boardX * Board.cellW + Board.pad);
      super.curY = this.nextY = super.destY = BiggsTongue.homeY;
      this.timer = 0;
      this.tongueLength = 0;
      this.destLength = 0;
      super.speed = 0;
      this.mouthActor = null;
      this.maxLength = 0;
      this.stage = 0;
   }

   /**
    * Starts at y and moves down at baseSpeed to homeY.
    */
   public BiggsTongue(final int y) {
      this();
      this.flags = 2L;
      this.setState(9);
      this.nextY = (short) y;
      this.curY = this.nextY;
      super.speed = BiggsTongue.baseSpeed;
   }

   public void update() {
      // Runs first so cur positions, the timer and vertical movement are current before the checks
      // below. Timed flags therefore clear on the update where timer reaches 0.
      super.update();
      Object fx = null;
      // Arrival at the bottom of a descent. While holding down (0x1000000), arrival starts the
      // board drop instead: 0x2000000 runs for 6 updates and the board clock, hit count and bonus
      // are zeroed.
      if ((this.flags & 0x2L) != 0L && super.curY >= super.destY) {
         if ((this.flags & 0x1000000L) != 0x0L) {
            GameCanvas.shake(2, 2, 3, 6, false);
            GameCanvas.shake(4, 2, 3, 6, false);
            GameCanvas.shake(1, 2, 3, 6, false);
            Board.powerFlags |= 0x400;
            this.setState(12);
            this.flags &= ~0x1000002L;
            this.flags |= 0x2000000L;
            this.timer = 6;
            Board.powerFlags |= 1;
            Board.timeLeft = 0;
            Board.hitCount = 0;
            Board.bonus = 0;
         }
         // Board state 1 ends on landing by moving to state 2. State 8 chooses between the next
         // level, the end of the stage and a completion dialog.
         if (Board.state == 1) {
            this.flags &= ~0x2L;
            this.setState(0);
            GameCanvas.shake(4, 2, 4, 7, false);
            Board.state = 2;
         } else if (Board.state == 8) {
            // Stage 20 has 4 levels, stage 16 has stageCount and stage 17 has 20. For example,
            // stage 20 at level 2 enters level 3, while at level 3 it reaches finishLevel. In mode
            // 20 the pending world is entered instead of the next level.
            if (Board.stage == 20 && Board.level + 1 < 4 || Board.stage == 16 && Board.level + 1 < Board.stageCount || Board.stage == 17 && Board.level + 1 < 20) {
               if (Board.mode == 20) {
                  Board.enter(Board.pendingWorld, Board.startStage, Board.score);
               } else {
                  Board.enter(Board.stage, ++Board.level, Board.score);
               }
            } else if (Board.stage == 20 && Board.level + 1 >= 4) {
               GameCanvas.finishLevel(true);
            } else {
               // For level 16, allCleared stays true only if all 60 cleared entries are set; the
               // loop stops at the first unset one.
               boolean allCleared = true;
               if (Board.stage == 16) {
                  for (int i = 0; i < 60; ++i) {
                     allCleared = Board.cleared[i];
                     if (!Board.cleared[i]) {
                        break;
                     }
                  }
               }
               // Final level of stages 20, 16 and 17, where stage 16 also needs every cleared
               // entry set. The dialog opens only once, since gameOverShown blocks repeats.
               if (Board.stage == 20 && Board.level + 1 == 4 || Board.stage == 16 && Board.level + 1 == 60 && allCleared || Board.stage == 17 && Board.level + 1 == 20) {
                  if (!Board.gameOverShown) {
                     if (Board.stage == 16 && Board.mode == 127) {
                        MenuController.openDialog(117, 3);
                     } else if (Board.stage == 17 && Board.mode == 127) {
                        MenuController.openDialog(118, 3);
                     } else {
                        MenuController.openDialog(116, 3);
                     }
                     Board.gameOverShown = true;
                  }
               } else {
                  GameCanvas.advanceStage();
               }
            }
         }
      }
      // Arrival at the top of an ascent. A held-down sprite turns straight round and descends to
      // homeY at baseSpeed.
      if ((this.flags & 0x1L) != 0L && super.curY <= super.destY) {
         this.flags &= ~0x1L;
         if ((this.flags & 0x1000000L) != 0x0L) {
            this.flags |= 0x2L;
            super.destY = BiggsTongue.homeY;
            super.speed = BiggsTongue.baseSpeed;
            this.setState(9);
         }
         if (Board.state == 7) {
            Board.frameCounter = 44;
         } else if (Board.state == 8) {
            MenuController.buildResults(Board.stage);
         }
      }
      // Horizontal moves are not stopped at destX here. Only crossing a board edge snaps to destX,
      // which also zeroes speed so later updates add nothing.
      if ((this.flags & 0x4L) != 0x0L) {
         this.nextX -= super.speed;
         if (this.nextX < Board.boardLeft + Board.pad) {
            this.snapToDest();
         }
      }
      if ((this.flags & 0x8L) != 0x0L) {
         this.nextX += super.speed;
         if (this.nextX > Board.boardLeft + Board.cols * Board.cellW - Board.pad) {
            this.snapToDest();
         }
      }
      // Each timed state ends once Sprite.update has counted timer down to 0, returning to
      // animation 0. The drop and spit states also clear immobile (0x20).
      if ((this.flags & 0x80L) != 0x0L && this.timer == 0) {
         this.flags &= ~0x80L;
         this.setState(0);
      }
      if ((this.flags & 0x200000L) != 0x0L && this.timer == 0) {
         this.flags &= ~0x200000L;
         this.setState(0);
      }
      if ((this.flags & 0x2000000L) != 0x0L && this.timer == 0) {
         GameCanvas.clearEffects();
         Board.addFlags(1 << 11);
         this.flags &= ~0x2000020L;
         this.setState(0);
      }
      if ((this.flags & 0x40000L) != 0x0L && this.timer == 0) {
         this.flags &= ~0x40020L;
         this.setState(0);
      }
      // Retract. The held actor moves down by the same step, so it stays at the tip. The overshoot
      // at zero is passed to release: length 3 with dragSpeed 5 passes -2.
      if ((this.flags & 0x20000L) != 0x0L) {
         this.tongueLength -= BiggsTongue.dragSpeed;
         if (this.mouthActor != null) {
            this.mouthActor.curY += BiggsTongue.dragSpeed;
         }
         if (this.tongueLength <= 0) {
            this.flags &= ~0x20020L;
            if (this.mouthActor != null) {
               this.mouthActor.release(this.tongueLength);
            } else {
               this.setState(0);
            }
            this.tongueLength = 0;
         }
      }
      // Extend the tongue and grab the first actor it touches
      if ((this.flags & 0x10000L) != 0x0L) {
         this.tongueLength += BiggsTongue.dragSpeed;
         // Tongue rectangle as {left, top, right, bottom}, whose top rises as tongueLength grows.
         // For example, curY 200, hitOffsetY -10 and length 30 give a top of 160.
         final int[] tongue = {this.curX + BiggsTongue.hitOffsetX, super.curY + BiggsTongue.hitOffsetY - this.tongueLength, this.curX + BiggsTongue.hitOffsetX + BiggsTongue.hitWidth, super.curY + BiggsTongue.hitOffsetY};
         boolean isReservedColumn = false;
         if (!isReservedColumn) {
            // Category 1 actors in this column are checked first. Any such actor, even one the
            // tongue misses, skips the column lookup below, and only the first one hit is grabbed.
            for (int i = 0; i < 15; ++i) {
               final Actor actor = Board.actors[i];
               if (actor != null && actor.category == 1 && (actor.boardX == super.boardX || actor.boardX == Integer.MAX_VALUE)) {
                  isReservedColumn = true;
                  final int[] hitbox = actor.getHitbox();
                  if (GameCanvas.intersects(hitbox, tongue)) {
                     this.grabActor(actor, hitbox[3]);
                     break;
                  }
               }
            }
         }
         if (!isReservedColumn) {
            final Actor actorAt = Board.actorAt(super.boardX);
            // Actors at or above grabThreshold are out of reach, matching the length startFlick
            // aims for.
            if (actorAt != null && actorAt.curY > BiggsTongue.grabThreshold) {
               final int[] hitbox2 = actorAt.getHitbox();
               if (GameCanvas.intersects(hitbox2, tongue)) {
                  this.grabActor(actorAt, hitbox2[3]);
               }
            }
         }
         // The flick turns into a drag at destLength whether or not anything was grabbed.
         if (this.tongueLength >= this.destLength) {
            this.tongueLength = this.destLength;
            this.flags &= ~0x10000L;
            this.flags |= 0x20000L;
         }
      }
      // A held category 0 actor flagged 0x1000000 costs 250 points every 6th frame while the board
      // stays in state 3. Once the state changes, the tongue lets go of it.
      if (this.mouthActor != null && this.mouthActor.category == 0 && (this.mouthActor.flags & 0x1000000L) != 0x0L) {
         if (Board.state == 3) {
            if (Board.frameCounter % 6 == 0) {
               if (Board.stage == 20 || Board.stage == 15) {
                  if (Board.drops < Board.maxDrops) {
                     ParticleSystem.spawn(16, 3, 20, (Board.offsetX + GameCanvas.columnOffset(Board.currentColumn)) << 8, (Board.offsetY + Board.drops * Board.spacing) << 8, 0, 0, 0, GameCanvas.randomRange(512, 768), ParticleSystem.paletteColor(6, 1), ParticleSystem.paletteColor(6, 2));
                  }
               }
               Board.score -= 250;
               ParticleSystem.spawnWave(47, 3, this.curX << 8, (Board.scoreSprite.curY - Board.scoreOffsetY) << 8, -250);
            }
            ParticleSystem.spawnWave(56, 0, this.curX << 8, super.curY << 8, GameCanvas.game.frame % 5);
         } else {
            this.mouthActor = null;
         }
      }
      if ((this.flags & 0x100L) != 0x0L) {
         ParticleSystem.spawnWave(60, 0, this.curX << 8, super.curY << 8, 2);
      }
   }

   public int axisOffset(final int axis) {
      return GameCanvas.computeOffset(1, axis);
   }

   public void onDeath() {
   }

   public void onPop() {
   }

   /**
    * Turns offset and size into edges. curX 50, curY 200 and hitbox {-8, -16, 16, 20} give {42,
    * 184, 58, 204}.
    */
   public int[] getHitbox() {
      final int left = this.curX + BiggsTongue.hitbox[0];
      final int top = super.curY + BiggsTongue.hitbox[1];
      final int right = left + BiggsTongue.hitbox[2];
      final int bottom = top + BiggsTongue.hitbox[3];
      return new int[]{left, top, right, bottom};
   }

   /**
    * Animations 6 to 9 have a single version. Other ids come in pairs where the next id is the
    * facing-left variant, so setState(2) gives 3 when facingRight is false. frameIndex restarts on
    * every call.
    */
   public void setState(final int state) {
      if (state == 6 || state == 7 || state == 9 || state == 8) {
         super.animId = (short) state;
      } else {
         super.animId = (short) (state + (this.facingRight ? 0 : 1));
      }
      super.frameIndex = 0;
   }

   /**
    * Only mode 0 draws. It fills a body one pixel narrower on each side, then a one-pixel outline
    * down both sides and across the top, all spanning tongueLength upward from curY + hitOffsetY.
    * The held actor is drawn over the tongue.
    */
   public void drawTongue(final Graphics graphics, final int mode) {
      GameCanvas.drawBackground(graphics);
      switch (mode) {
         case 0:
            graphics.setColor(15423062);
            graphics.fillRect(this.curX + BiggsTongue.hitOffsetX + 1, super.curY + BiggsTongue.hitOffsetY - this.tongueLength, BiggsTongue.hitWidth - 2, this.tongueLength);
            graphics.setColor(10173746);
            graphics.fillRect(this.curX + BiggsTongue.hitOffsetX, super.curY + BiggsTongue.hitOffsetY - this.tongueLength, 1, this.tongueLength);
            graphics.fillRect(this.curX + BiggsTongue.hitOffsetX + BiggsTongue.hitWidth - 1, super.curY + BiggsTongue.hitOffsetY - this.tongueLength, 1, this.tongueLength);
            graphics.fillRect(this.curX + BiggsTongue.hitOffsetX + 1, super.curY + BiggsTongue.hitOffsetY - this.tongueLength - 1, BiggsTongue.hitWidth - 2, 1);
            if (this.mouthActor != null) {
               this.mouthActor.draw(graphics);
               if (this.mouthActor.category == 1) {
                  int x = this.mouthActor.curX;
                  // Places the particle from the held actor's current frame using half that
                  // frame's height. Facings 0 to 2 shift it by a further 4 and 8.
                  int y = this.mouthActor.curY + 4 - GameCanvas.frameTable[GameCanvas.frames[this.mouthActor.animId][this.mouthActor.frameIndex]][3] / 2;
                  if (this.mouthActor.facing == 1 || this.mouthActor.facing == 0 || this.mouthActor.facing == 2) {
                     x += 4;
                     y += 8;
                  }
                  ParticleSystem.spawnDefault(34, 0, 0, x << 8, y << 8, 0, 0, 0, 0);
               }
            }
            break;
      }
   }

   /**
    * bottom is that of the actor's hitbox, so the tongue stops at it. curY 200, hitOffsetY -10
    * and a bottom of 120 give a length of 70. An actor that already has 0x20 dies instead of being
    * held.
    */
   public void grabActor(final Actor actor, final int bottom) {
      this.destLength = (short) (super.curY + BiggsTongue.hitOffsetY - bottom);
      if ((actor.flags & 0x20L) == 0x0L) {
         if (actor.category == 0) {
            actor.setAnimation(32);
         } else if (actor.category == 1) {
            actor.setAnimation(83);
         }
         // boardY 127 marks an actor off the grid, which has no column offset to set.
         if (actor.boardY != 127) {
            Board.offsets[1][actor.boardX] = 4;
         }
         // Keeps off-grid positions from indexing cells.
         if (actor.boardX >= 0 && actor.boardX < Board.cells[0].length && actor.boardY >= 0 && actor.boardY < Board.cells.length) {
            Board.cells[actor.boardY][actor.boardX] = null;
         }
         Board.removeActor(actor);
         // 0x4f clears ascending, descending, both horizontal moves and flashing. The actor is
         // then marked immobile plus 0x1000 and pinned at its current Y.
         actor.flags &= ~0x4fL;
         actor.flags |= 0x1020L;
         actor.nextY = actor.destY = actor.curY;
         actor.frameIndex = 0;
         actor.speed = 0;
         actor.timer = 0;
         this.mouthActor = actor;
      } else {
         actor.die();
      }
   }

   public void swallowActor(final Actor actor) {
      // No swallow happens during a flick or while the previous spit is still running.
      if (actor == null || (this.flags & 0x10000L) != 0x0L || (this.flags & 0x40000L) != 0x0L) {
         return;
      }
      // The actor Board.actorAt returns for this column, if any, becomes the height the swallowed
      // actor rises to.
      final Actor columnActor = Board.actorAt(super.boardX);
      actor.boardX = super.boardX;
      actor.boardY = 0;
      actor.speed = BiggsTongue.dragSpeed;
      actor.curX = actor.nextX = actor.destX = (short) (Board.boardLeft + super.boardX * Board.cellW + Board.pad);
      if (columnActor != null) {
         // Returns early when the column's actor sits on row cells.length - 3 (or - 2 on stages 20
         // and 18, e.g. row 8 of 10) and is not subtype 4, and the traits of the two actors match
         // one of the listed combinations.
         if (actor.category == 0 && columnActor.boardY == Board.cells.length - ((Board.stage != 20 && Board.stage != 18) ? 3 : 2) && columnActor.subtype != 4
               && (actor.traits == 0 || (actor.traits & 8) == 8 || (actor.traits & 1) == 1 && (columnActor.traits & 2) != 2 || (actor.traits & 2) == 2 && (columnActor.traits & 8) != 8)) {
            return;
         }
         actor.destY = columnActor.curY;
      } else if (Board.spawnRow < 0) {
         final Actor actor2 = new Actor(actor.category, actor.subtype, 0, 59, actor.curX, Board.spawnRow + Board.groundY + Board.spawnShift, actor.curX, Board.spawnRow + Board.groundY + Board.spawnShift, 0, 0, 0);
         if (Board.spawnShift != 0) {
            actor2.setAnimation(23);
         }
         Board.addActor(actor2);
         Board.cells[actor2.boardY][actor2.boardX] = actor2;
         actor.destY = Board.groundY;
      } else {
         actor.destY = Board.groundY;
      }
      // The held actor keeps its own Y, while any other actor starts from the tongue's Y.
      if (actor == this.mouthActor) {
         actor.setAnimation(98);
         this.mouthActor = null;
      } else {
         actor.setAnimation(68);
         actor.curY = super.curY;
      }
      // 0x1 makes Sprite.update raise it toward destY at dragSpeed.
      actor.flags |= 0x2001L;
      actor.nextY = actor.curY;
      Board.placeActor(actor);
      // Spit lasts two updates: timer 2 becomes 1, then 0, and update then clears 0x40000.
      this.timer = 2;
      this.flags |= 0x40000L;
      this.setState(6);
   }

   public void collapse() {
      // Sets 0x100000 plus immobile. The 0x600 power flags and hit reset apply only while
      // powerFlags bit value 1 is clear.
      this.flags |= 0x100020L;
      this.setState(8);
      GameCanvas.shake(1, 0, 3, 0, true);
      GameCanvas.setBackdrop(2);
      if ((Board.powerFlags & 1) == 0x0) {
         Board.powerFlags |= 0x600;
         Board.hitCount = 0;
      }
      ParticleSystem.spawnWaveAt(55, 0, this.curX << 8, super.curY << 8);
   }

   /**
    * true sets 0x4, which update applies by lowering nextX, and false sets 0x8. The walking
    * animation restarts only when not already showing, so repeated calls keep its frame.
    */
   public void aim(final boolean facingRight) {
      this.facingRight = facingRight;
      this.timer = 0;
      if (this.facingRight && super.animId != 2 || !this.facingRight && super.animId != 3) {
         this.setState(2);
      }
      super.speed = BiggsTongue.defaultSpeed;
      this.flags |= (this.facingRight ? 4 : 8) | 0x20;
      // While not yet past destX, the target steps one more cell in the direction of the move,
      // clamped to the board edge that move heads for.
      if (this.facingRight && this.curX <= super.destX) {
         super.destX -= Board.cellW;
         if (super.destX < Board.boardLeft + Board.pad) {
            super.destX = (short) (Board.boardLeft + Board.pad);
         }
      } else if (!this.facingRight && this.curX >= super.destX) {
         super.destX += Board.cellW;
         if (super.destX > Board.boardLeft + Board.cols * Board.cellW - Board.pad) {
            super.destX = (short) (Board.boardLeft + Board.cols * Board.cellW - Board.pad);
         }
      }
   }

   /**
    * Counts cell boundaries from boardLeft + cellW that lie at or left of curX. boardLeft 10,
    * cellW 20 and curX 55 pass 30 and 50 and return 2; any curX below boardLeft + cellW gives 0.
    */
   public byte getColumn() {
      byte column = 0;
      for (int x = Board.boardLeft + Board.cellW; x <= this.curX; x += Board.cellW, ++column) {
      }
      return column;
   }

   public String getLabel() {
      return "BIGGS, ";
   }

   public String describeFlags() {
      String s = super.describeFlags();
      if ((this.flags & 0x10000L) != 0x0L) {
         s += "TONGUE FLICK | ";
      }
      if ((this.flags & 0x20000L) != 0x0L) {
         s += "TONGUE DRAG | ";
      }
      if ((this.flags & 0x40000L) != 0x0L) {
         s += "SPIT | ";
      }
      if ((this.flags & 0x200000L) != 0x0L) {
         s += "CHOMPING | ";
      }
      if ((this.flags & 0x800000L) != 0x0L) {
         s += "SCARED | ";
      }
      if ((this.flags & 0x1000000L) != 0x0L) {
         s += "HOLDING DOWN | ";
      }
      if ((this.flags & 0x2000000L) != 0x0L) {
         s += "DROPPING BOARD | ";
      }
      // The base string from Sprite and every label end in " | ", so dropping 3 characters removes
      // one separator. "DEFAULT | SPIT | " becomes "DEFAULT | SPIT, ".
      s = s.substring(0, s.length() - 3) + ", ";
      return s;
   }

   public String getDetails() {
      return "" + super.animId;
   }

   /**
    * Ignored during a flick or a spit. destLength is set so the tip stops at grabThreshold: curY
    * 200, hitOffsetY -10 and grabThreshold 40 give 150.
    */
   public void startFlick() {
      if ((this.flags & 0x10000L) == 0x0L && (this.flags & 0x40000L) == 0x0L) {
         this.timer = 0;
         this.flags |= 0x10020L;
         this.setState(6);
         this.destLength = (short) (super.curY + BiggsTongue.hitOffsetY - BiggsTongue.grabThreshold);
      }
   }

   public String toString() {
      String s = super.toString();
      s = s + ", tongue: " + this.tongueLength;
      s = s + ", dest-tongue: " + this.destLength;
      if (this.mouthActor != null) {
         s = s + ", In-Mouth: " + this.mouthActor.toString();
      }
      return s;
   }
}
