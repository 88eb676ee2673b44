/*
 * Checks that DOWN and UP move the cursor on the sound prompt and that the left soft key answers
 * it. It also checks that four main-menu items each open their own menu, and that the right soft
 * key returns to menu 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {

   @Test
   public void keysMoveConfirmAndGoBack() throws Exception {
      Emu.start();
      Emu.press(Canvas.DOWN);
      assertEquals(1, MenuController.currentCursor);
      Emu.press(Canvas.UP);
      assertEquals(0, MenuController.currentCursor);
      Emu.press(Canvas.DOWN);
      // "Off" with the left soft key: sound stays off and the main menu follows.
      Emu.press(Emu.LEFT_SOFT);
      Emu.frames(4);
      assertFalse(GameCanvas.soundOn);
      assertEquals(2, MenuController.currentMenu);
      Board.rank = 10;
      // Each pair is a main-menu item and the menu it opens; the final assert expects levelCount
      // to match the rank of 10 set just before.
      final int[][] rows = {{12, 3}, {34, 8}, {8, 10}, {11, 11}};
      for (int i = 0; i < rows.length; ++i) {
         Emu.choose(rows[i][0]);
         Emu.frames(2);
         assertEquals(rows[i][1], MenuController.currentMenu);
         Emu.press(Emu.RIGHT_SOFT);
         Emu.frames(2);
         assertEquals(2, MenuController.currentMenu);
      }
      assertEquals(10, MenuController.levelCount);
   }
}
