/*
 * Drives the running game from the main menu into two dialogs on menu 14. It checks that a dialog
 * with more than one page pages with DOWN and UP, and that the right soft key closes each dialog
 * back to the menu that opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DialogTest {

   @Test
   public void helpPagesAndAboutCloses() throws Exception {
      Emu.toMainMenu();
      Emu.choose(34);
      Emu.choose(14);
      Emu.frames(2);
      assertEquals(14, MenuController.currentMenu);
      assertEquals(173, MenuController.dialogId);
      // The DOWN and UP checks below need at least two pages; with one page there would be no page
      // 1 to reach.
      assertTrue(MenuController.totalPages > 1);
      Emu.press(Canvas.DOWN);
      assertEquals(1, MenuController.page);
      Emu.press(Canvas.UP);
      assertEquals(0, MenuController.page);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.frames(2);
      assertEquals(8, MenuController.currentMenu);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.frames(2);
      Emu.choose(13);
      Emu.frames(2);
      assertEquals(174, MenuController.dialogId);
      assertEquals(14, MenuController.currentMenu);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.frames(2);
      assertEquals(2, MenuController.currentMenu);
   }
}
