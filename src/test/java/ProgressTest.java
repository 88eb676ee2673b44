/*
 * Drives end-of-board screens and saved progress with the game thread held, so each test runs
 * frames itself through Emu.ticks and Emu.key. Each board comes from Emu.emptyBoard and ends
 * through clearStage. All tests share one held game, so each sets the Board fields it reads before
 * acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Results, unlocks, the level list and the progress kept in the record store. */
public class ProgressTest {

   @BeforeClass
   public static void startHeld() throws Exception {
      Emu.toMainMenu();
      Emu.holdThread();
   }

   /** Clears the running stage and lets Biggs fly off to the results. */
   private static void clearStage() {
      Emu.put(0, 0, 0);
      Board.pickupCount = 1000;
      Emu.ticks(40);
   }

   private static void confirmUntilPlay() {
      // Confirms at most six times and stops once gameState leaves 5, so a screen that stays in
      // the menus cannot loop forever.
      for (int i = 0; i < 6 && GameCanvas.gameState == 5; ++i) {
         Emu.key(Canvas.FIRE);
         Emu.ticks(2);
      }
   }

   @Test
   public void resultsCountTheBonusAndANewRecordBlinks() {
      Emu.emptyBoard(17);
      Board.mode = 127;
      Board.score = 20000;
      clearStage();
      // These counts are set after the board is cleared. Two ticks later, results menu 12 is up,
      // the score has grown from 20000 to 20250, and that new record sits in bank slot 8.
      Board.pickupCount = 10;
      Board.bonusPickupCount = 2;
      Board.lives = 3;
      Emu.ticks(2);
      assertEquals(12, MenuController.currentMenu);
      assertEquals(10, MenuController.itemTargets[49]);
      assertEquals(20250, Board.score);
      assertTrue(MenuController.recordBlink);
      assertEquals(20250, Board.bank[8]);
      assertEquals(8, Board.bankLabels[8]);
      boolean shown = false;
      boolean hidden = false;
      // Over six ticks, label 76 must both show 63 and hide as -1.
      for (int i = 0; i < 6; ++i) {
         Emu.ticks(1);
         shown |= MenuController.itemLabels[76] == 63;
         hidden |= MenuController.itemLabels[76] == -1;
      }
      assertTrue(shown && hidden);
      confirmUntilPlay();
      assertEquals(17, Board.stage);
      assertEquals(1, Board.level);
   }

   @Test
   public void theThirdStoryBoardUnlocksTheLevelListWithANotice() {
      // From rank 0, clearing story stage 20 at level 2 raises the rank to 10; after the results,
      // two FIRE keys reach dialog 103 on menu 14.
      Board.rank = 0;
      Emu.emptyBoard(20);
      Board.level = 2;
      clearStage();
      assertEquals(10, Board.rank);
      Emu.ticks(10);
      Emu.key(Canvas.FIRE);
      Emu.key(Canvas.FIRE);
      assertEquals(103, MenuController.dialogId);
      assertEquals(14, MenuController.currentMenu);
   }

   @Test
   public void aClearedLevelIsMarkedAndTheNextOneUnlocked() {
      Board.rank = 12;
      // Clearing level 11 in mode 127 marks it as completed and shows dialog 109. Confirming
      // raises the rank from 12 to 13 and plays level 12, after which the level list starts at 10
      // with 13 rows.
      Board.completed[11] = false;
      Emu.emptyBoard(16);
      Board.mode = 127;
      Board.level = Board.selectedIndex = 11;
      clearStage();
      assertEquals(109, MenuController.dialogId);
      assertTrue(Board.completed[11]);
      confirmUntilPlay();
      assertEquals(13, Board.rank);
      assertEquals(16, Board.stage);
      assertEquals(12, Board.level);
      Board.selectedIndex = 11;
      MenuController.showPage(16);
      assertEquals(10, MenuController.levelBase);
      assertEquals(13, MenuController.levelCount);
   }

   @Test
   public void recordsKeepTheirOrder() {
      // After clearProgress, a score of 4500 for stage 18 enters at slot 20, between the stored
      // 5000 and 4000; a score of 500 enters neither stage 18 nor stage 16.
      Board.clearProgress();
      Board.score = 4500;
      assertTrue(Board.scoreFor(18));
      assertEquals(5000, Board.bank[19]);
      assertEquals(4500, Board.bank[20]);
      assertEquals(4000, Board.bank[21]);
      assertEquals(2000, Board.bank[23]);
      Board.score = 500;
      assertFalse(Board.scoreFor(18));
      assertFalse(Board.scoreFor(16));
   }

   @Test
   public void progressIsSavedAndReadBackAndResetClearsIt() throws Exception {
      Board.clearProgress();
      Board.rank = 23;
      Board.tier = 20;
      Board.completed[4] = true;
      Board.extra = 7;
      Board.bank[0] = 99999;
      GameCanvas.effectsOn = false;
      GameCanvas.game.save();
      Board.clearProgress();
      GameCanvas.effectsOn = true;
      // State 1 and one tick read the saved record back, restoring the fields that were cleared
      // after save.
      GameCanvas.gameState = 1;
      Emu.ticks(1);
      assertEquals(23, Board.rank);
      assertEquals(20, Board.tier);
      assertTrue(Board.completed[4]);
      assertEquals(7, Board.extra);
      assertEquals(99999, Board.bank[0]);
      assertFalse(GameCanvas.effectsOn);
      // Options, reset progress, confirmed.
      GameCanvas.toMainMenu();
      Emu.ticks(3);
      // Item 12 opens the options; two DOWNs and FIRE pick the reset row, which asks on menu 13
      // before FIRE confirms.
      while (MenuController.listItems[MenuController.listStarts[2] + MenuController.currentCursor] != 12) {
         Emu.key(Canvas.DOWN);
      }
      Emu.key(Canvas.FIRE);
      Emu.ticks(2);
      Emu.key(Canvas.DOWN);
      Emu.key(Canvas.DOWN);
      Emu.key(Canvas.FIRE);
      Emu.ticks(2);
      assertEquals(13, MenuController.currentMenu);
      Emu.key(Canvas.FIRE);
      Emu.ticks(2);
      assertEquals(0, Board.rank);
      Board.rank = 5;
      // Calling load after the reset gives rank 0 and a bank[0] of 8000, with one record left in
      // the store.
      GameCanvas.game.load();
      assertEquals(0, Board.rank);
      assertEquals(8000, Board.bank[0]);
      assertTrue(RecordStore.openRecordStore("totfc", false).getNumRecords() == 1);
   }
}
