/*
 * Opens the records screen from main-menu item 11. Each RIGHT steps bankOffset through 0, 8 and 16
 * and wraps back to 0, with heads[11] following; LEFT wraps back to 16. Label 58 shows that
 * slice's bank label after each step.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RecordsTest {

   @Test
   public void leftAndRightCycleTheSlicesAndTheTitle() throws Exception {
      Emu.toMainMenu();
      Emu.choose(11);
      Emu.frames(2);
      assertEquals(11, MenuController.currentMenu);
      assertEquals(31, MenuController.heads[11]);
      final int[][] steps = {{Canvas.RIGHT, 8, 33}, {Canvas.RIGHT, 16, 34}, {Canvas.RIGHT, 0, 31}, {Canvas.LEFT, 16, 34}};
      for (int i = 0; i < steps.length; ++i) {
         Emu.press(steps[i][0]);
         assertEquals(steps[i][1], MenuController.bankOffset);
         assertEquals(steps[i][2], MenuController.heads[11]);
         assertEquals(Board.bankLabels[steps[i][1]], MenuController.itemLabels[58]);
      }
   }
}
