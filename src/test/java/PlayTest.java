/*
 * Enters boards from the menus while the game thread runs, waiting with Emu.playing for the
 * expected stage and level. Board progress fields are set first so that the menus offer the rows a
 * test needs. All tests share one running game, so each starts from Emu.mainMenu. The pause tests
 * also check that the board holds still under menu 4 and that resuming keeps the same actors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Every way into a game from the menus, and pause with its rows. */
public class PlayTest {

   @Test
   public void playStartsTheStoryWithItsFirstTutorial() throws Exception {
      Emu.mainMenu();
      // With extra at 0, item 7 goes straight to stage 15, level 0; the next test shows that a
      // nonzero extra opens menu 5 instead.
      Board.extra = 0;
      Emu.choose(7);
      Emu.playing(15, 0);
      assertEquals(20, Board.mode);
      assertEquals(BiggsTongue.homeY, Board.sprite.curY);
   }

   @Test
   public void storyContinuesOrStartsAnew() throws Exception {
      Emu.mainMenu();
      // On menu 5, item 26 continues story stage 20 at level extra, with extraValue as the score.
      // Item 27 asks on menu 13 and, once confirmed, starts over at stage 15 with extra reset to
      // 0.
      Board.extra = 5;
      Board.extraValue = 1234;
      Emu.choose(7);
      assertEquals(5, MenuController.currentMenu);
      Emu.choose(26);
      Emu.playing(20, 5);
      assertEquals(1234, Board.score);
      Emu.mainMenu();
      Emu.choose(7);
      Emu.choose(27);
      assertEquals(13, MenuController.currentMenu);
      Emu.press(Canvas.FIRE);
      Emu.playing(15, 0);
      assertEquals(0, Board.extra);
   }

   @Test
   public void challengeStartsContinuesOrStartsAnew() throws Exception {
      Emu.mainMenu();
      // A bonus of 0 starts stage 17 at once. A nonzero bonus opens menu 6, where item 28
      // continues at level bonus and item 29, once confirmed, starts over at level 0 in mode 127.
      Board.tier = 20;
      Board.bonus = 0;
      Emu.choose(9);
      Emu.playing(17, 0);
      Emu.mainMenu();
      Board.bonus = 3;
      Emu.choose(9);
      assertEquals(6, MenuController.currentMenu);
      Emu.choose(28);
      Emu.playing(17, 3);
      Emu.mainMenu();
      Emu.choose(9);
      Emu.choose(29);
      Emu.press(Canvas.FIRE);
      Emu.playing(17, 0);
      assertEquals(127, Board.mode);
   }

   @Test
   public void endlessLevelListAndTutorialRowsStartTheirBoards() throws Exception {
      Emu.mainMenu();
      Board.slotIndex = 127;
      Emu.choose(10);
      Emu.playing(18, 0);
      Emu.mainMenu();
      Board.rank = 12;
      Board.selectedIndex = 0;
      Emu.choose(8);
      // With rank 12 the level list has a second page, and RIGHT moves levelBase to 10.
      Emu.press(Canvas.RIGHT);
      assertEquals(10, MenuController.levelBase);
      Emu.choose(67);
      Emu.playing(16, 11);
      Emu.mainMenu();
      Emu.choose(34);
      Emu.choose(37);
      Emu.playing(15, 2);
      assertFalse(GameCanvas.inGame);
   }

   @Test
   public void pauseResumesTheSameBoardAndItsRowsDoWhatTheySay() throws Exception {
      Emu.mainMenu();
      Board.rank = 12;
      Emu.choose(8);
      Emu.choose(66);
      Emu.playing(16, 0);
      // The lowest actor tells a resumed board, which keeps its actors, from a restarted one,
      // which builds new ones.
      final Actor lowest = Board.actorAt(0);
      Emu.press(Emu.RIGHT_SOFT);
      assertEquals(4, MenuController.currentMenu);
      // Board.frameCounter must stay put under menu 4 while the canvas frames still advance.
      final int frame = Board.frameCounter;
      Emu.frames(6);
      assertEquals("the board waits while paused", frame, Board.frameCounter);
      Emu.press(Canvas.FIRE);
      Emu.frames(2);
      assertEquals(4, GameCanvas.gameState);
      assertTrue(Board.actorAt(0) == lowest);
      // Restart, confirmed, starts the board again.
      Emu.press(Emu.RIGHT_SOFT);
      Emu.choose(23);
      Emu.press(Canvas.FIRE);
      Emu.playing(16, 0);
      assertFalse(Board.actorAt(0) == lowest);
      // Level list, then a row of it.
      Emu.press(Emu.RIGHT_SOFT);
      Emu.choose(32);
      assertEquals(10, MenuController.currentMenu);
      Emu.choose(67);
      Emu.playing(16, 1);
      // Main menu, confirmed.
      Emu.press(Emu.RIGHT_SOFT);
      Emu.choose(22);
      Emu.press(Canvas.FIRE);
      Emu.waitFor("the main menu", new Emu.Condition() {
         public boolean met() {
            return MenuController.currentMenu == 2 && Board.sprite == null;
         }
      });
   }

   @Test
   public void pauseInATutorialResumesAndOffersTheTutorials() throws Exception {
      Emu.mainMenu();
      Emu.choose(34);
      Emu.choose(35);
      Emu.playing(15, 0);
      Emu.press(Emu.LEFT_SOFT);
      assertEquals(4, MenuController.currentMenu);
      Emu.press(Canvas.FIRE);
      Emu.frames(2);
      assertEquals(4, GameCanvas.gameState);
      Emu.press(Emu.LEFT_SOFT);
      Emu.choose(34);
      assertEquals(8, MenuController.currentMenu);
      Emu.choose(36);
      Emu.playing(15, 1);
   }

   @Test
   public void skipLeavesAStorySideBoardForTheNextStoryBoard() throws Exception {
      Emu.mainMenu();
      Board.extra = 3;
      Emu.choose(7);
      Emu.choose(26);
      Emu.playing(20, 3);
      // Finishing story level 3 under the game lock enters the pending stage 16 board. Pause item
      // 25, once confirmed, then leaves that board for story level 4.
      assertEquals(16, Board.pendingWorld);
      synchronized (TOTFC.lock) {
         GameCanvas.finishLevel(true);
      }
      Emu.playing(16, 0);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.choose(25);
      Emu.press(Canvas.FIRE);
      Emu.playing(20, 4);
   }

   @Test
   public void pauseAppOpensThePauseMenu() throws Exception {
      Emu.mainMenu();
      Board.slotIndex = 127;
      Emu.choose(10);
      Emu.playing(18, 0);
      ((TOTFC) org.microemu.MIDletBridge.getCurrentMIDlet()).pauseApp();
      Emu.frames(2);
      assertEquals(4, MenuController.currentMenu);
      assertEquals(5, GameCanvas.gameState);
   }
}
