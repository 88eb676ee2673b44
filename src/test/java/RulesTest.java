/*
 * Checks the board's rules by running the game in the emulator with its thread held, so each test
 * advances the game itself. The class-setup method reaches the main menu and holds the thread
 * before any test runs. Each test builds a fresh board with Emu.emptyBoard, places pieces with
 * Emu.put(row, column, kind), sends keys and runs ticks. It then reads the shared static state of
 * Board and of the tongue actor, which every test stores in the biggs field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, one frame at a time: the game thread is held and the test ticks. */
public class RulesTest {

   private static BiggsTongue biggs;

   @BeforeClass
   public static void startHeld() throws Exception {
      Emu.toMainMenu();
      Emu.holdThread();
   }

   @Test
   public void tongueGrabsTheLowestPieceAndSpitPlacesItBelowAnother() {
      // The returned actor is kept in the static field so the assertions can read its mouth,
      // column and flags.
      biggs = Emu.emptyBoard(20);
      Emu.put(0, 3, 1);
      final Actor low = Emu.put(1, 3, 2);
      Emu.put(0, 4, 0);
      // Twenty-five ticks give the tongue time to reach column 3 and come back, taking the piece
      // at row 1, the lowest one there.
      Emu.key(Canvas.FIRE);
      Emu.ticks(25);
      // Identity, not equality: the exact actor placed at row 1 must now be in the mouth.
      assertTrue(biggs.mouthActor == low);
      assertNull(Board.cells[1][3]);
      Emu.key(Canvas.RIGHT);
      // Four ticks move the tongue one column, from 3 to 4.
      Emu.ticks(4);
      assertEquals(4, biggs.boardX);
      Emu.key(Canvas.FIRE);
      Emu.ticks(20);
      assertNull(biggs.mouthActor);
      // Column 4 holds only row 0, so the spit piece takes row 1 and settles at that row's y.
      assertTrue(Board.cells[1][4] == low);
      assertEquals(Board.rowY(1), low.curY);
      // Kinds 2 and 0 do not match, so nothing scores.
      assertEquals(0, Board.score);
   }

   @Test
   public void threeTouchingPiecesPopAndScoreTwoDoNot() {
      // The first pass (third = 0) puts two kind-1 pieces next to a kind-0 piece. The second pass
      // makes all three kind 1. Each pass grabs row 1 of column 3 and spits it back into the same
      // column.
      for (int third = 0; third < 2; ++third) {
         biggs = Emu.emptyBoard(20);
         Emu.put(0, 3, 1);
         Emu.put(1, 3, 1);
         Emu.put(0, 4, third);
         Emu.key(Canvas.FIRE);
         Emu.ticks(25);
         Emu.key(Canvas.FIRE);
         Emu.ticks(25);
         if (third == 1) {
            // Three matching pieces give a score of 30 and a pickup count of 3, and columns 3 and
            // 4 end up empty.
            assertEquals(30, Board.score);
            assertEquals(3, Board.pickupCount);
            assertNull(Board.actorAt(3));
            assertNull(Board.actorAt(4));
         } else {
            assertEquals(0, Board.score);
            // The unmatched piece is back in row 1 of column 3.
            assertNotNull(Board.cells[1][3]);
         }
      }
   }

   @Test
   public void piecesBelowAGapMoveUp() {
      biggs = Emu.emptyBoard(20);
      // Row 1 of column 2 is left empty, so the piece at row 2 must close the gap.
      Emu.put(0, 2, 0);
      final Actor a = Emu.put(2, 2, 1);
      Emu.ticks(8);
      assertTrue(Board.cells[1][2] == a);
      assertEquals(Board.rowY(1), a.curY);
   }

   @Test
   public void aFullColumnRefusesTheSpit() {
      biggs = Emu.emptyBoard(20);
      // A story column is full with its lowest piece on the second row from the bottom.
      for (int r = 0; r <= Board.ROWS - 2; ++r) {
         // Kinds alternate 0 and 1, so no two neighbours in the column match.
         Emu.put(r, 2, r % 2);
      }
      Emu.put(0, 3, 2);
      // The tongue grabs this kind-3 piece, moves left to the full column and tries to spit.
      Emu.put(1, 3, 3);
      Emu.key(Canvas.FIRE);
      Emu.ticks(25);
      final Actor held = biggs.mouthActor;
      Emu.key(Canvas.LEFT);
      Emu.ticks(4);
      Emu.key(Canvas.FIRE);
      Emu.ticks(10);
      assertTrue(biggs.mouthActor == held);
      // The column's lowest piece has not moved from the second row from the bottom.
      assertEquals(Board.ROWS - 2, Board.actorAt(2).boardY);
   }

   @Test
   public void aDropPushesEveryColumnDownAndPullingDownDropsAtOnce() {
      biggs = Emu.emptyBoard(20);
      final Actor a = Emu.put(0, 0, 0);
      // With one unit of time left, the next tick runs a drop.
      Board.timeLeft = 1;
      Emu.ticks(1);
      assertEquals(1, Board.drops);
      // The drop moves the piece from row 0 to row 1 and fills row 0 of every column.
      assertTrue(Board.cells[1][0] == a);
      for (int c = 0; c < Board.cols; ++c) {
         assertNotNull(Board.cells[0][c]);
      }
      // Holding DOWN forces a second drop within twelve ticks, moving the piece to row 2.
      Emu.key(Canvas.DOWN);
      Emu.ticks(12);
      assertEquals(2, Board.drops);
      assertTrue(Board.cells[2][0] == a);
      assertEquals(0, biggs.flags & 0x20L);
   }

   @Test
   public void piecesReachingBiggsCollapseHimUntilTheLivesRunOut() {
      // Lives run 2, then 1. The drop pushes the full column 0 onto the last row, and the collapse
      // starts.
      for (int lives = 2; lives >= 1; --lives) {
         biggs = Emu.emptyBoard(20);
         Board.lives = lives;
         for (int r = 0; r < Board.ROWS - 1; ++r) {
            Emu.put(r, 0, r % 2);
         }
         Board.timeLeft = 1;
         Emu.ticks(1);
         assertTrue((biggs.flags & 0x100000L) != 0);
         assertEquals(7, Board.state);
         Emu.ticks(70);
         // With two lives one is lost and play resumes in state 1. With one life the game ends on
         // menu 14.
         if (lives == 2) {
            assertEquals(1, Board.lives);
            assertEquals(1, Board.state);
         } else {
            assertEquals(9, Board.state);
            assertEquals(14, MenuController.currentMenu);
            assertTrue(MenuController.dialogId >= 110 && MenuController.dialogId <= 114);
         }
      }
   }

   @Test
   public void aPieceSpatOntoTheLastRowCollapsesBiggs() {
      // The fill is the same as in aFullColumnRefusesTheSpit, but on stage 17 the spit is taken
      // onto the last row and the collapse follows within two ticks.
      biggs = Emu.emptyBoard(17);
      for (int r = 0; r < Board.ROWS - 1; ++r) {
         Emu.put(r, 2, r % 2);
      }
      Emu.put(0, 3, 2);
      Emu.put(1, 3, 3);
      Emu.key(Canvas.FIRE);
      Emu.ticks(25);
      Emu.key(Canvas.LEFT);
      Emu.ticks(4);
      Emu.key(Canvas.FIRE);
      Emu.ticks(2);
      assertEquals(7, Board.state);
      assertTrue((biggs.flags & 0x100000L) != 0);
   }

   @Test
   public void aClearedStageShowsTheResultsAndThenTheNextBoard() {
      biggs = Emu.emptyBoard(20);
      Emu.put(0, 0, 0);
      // A pickup count of 1000 makes the first tick end the stage.
      Board.pickupCount = 1000;
      Emu.ticks(1);
      assertEquals(8, Board.state);
      Emu.ticks(40);
      assertEquals(5, GameCanvas.gameState);
      assertEquals(12, MenuController.currentMenu);
      // Up to four FIRE presses step through the results. The loop stops as soon as gameState
      // leaves 5.
      for (int i = 0; i < 4 && GameCanvas.gameState == 5; ++i) {
         Emu.key(Canvas.FIRE);
         Emu.ticks(2);
      }
      Emu.ticks(2);
      assertEquals(20, Board.stage);
      assertEquals(1, Board.level);
      assertEquals(1, Board.state);
   }

   @Test
   public void aCritterInTheColumnTakesTheTongueAndIsEaten() {
      biggs = Emu.emptyBoard(20);
      Emu.put(0, 3, 0);
      final int x = Board.boardLeft + GameCanvas.columnOffset(3);
      // The critter stands at column 3's x and row 5's y, so it lies in the tongue's path.
      final Actor critter = new Actor(1, 5, 0, 23, x, Board.rowY(5), x, Board.rowY(5), 0, 0, 0);
      critter.boardY = 127;
      Board.addActor(critter);
      Emu.key(Canvas.FIRE);
      Emu.ticks(25);
      // The tongue takes the critter instead of the piece: one inventory item, 100 points, and the
      // row-0 piece stays.
      assertEquals(1, Board.inventory.count);
      assertEquals(100, Board.score);
      assertNotNull(Board.cells[0][3]);
   }

   @Test
   public void theReadyTextIsCentredOnTheScreen() {
      Emu.emptyBoard(20);
      Board.state = 2;
      Board.timeLeft = 24;
      // Clearing the particles first means only the ready text's glyphs are counted.
      ParticleSystem.freeAll();
      Emu.ticks(1);
      int left = GameCanvas.width;
      int right = 0;
      for (int i = 0; i < ParticleSystem.MAX_PARTICLES; ++i) {
         if (ParticleSystem.type[i] == 1) {
            // Each type-1 particle is one glyph. Its x is stored with 8 fraction bits, and its
            // character code is kept in color.
            final int x = ParticleSystem.targetValue[i] >> 8;
            left = Math.min(left, x);
            right = Math.max(right, x + GameCanvas.charWidth((char) ParticleSystem.color[i]));
         }
      }
      assertTrue(right > left);
      // The text's midpoint must lie within 2 pixels of the screen centre.
      assertTrue(Math.abs((left + right) / 2 - GameCanvas.centerX) <= 2);
   }
}
