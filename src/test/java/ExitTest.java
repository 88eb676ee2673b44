/*
 * Checks the exit prompt. The right soft key on the main menu opens menu 13, and a second right
 * soft key cancels back to menu 2 with the MIDlet still current. On the reopened prompt, the left
 * soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void backAsksAndConfirmingEndsTheMidlet() throws Exception {
      Emu.toMainMenu();
      Emu.press(Emu.RIGHT_SOFT);
      assertEquals(13, MenuController.currentMenu);
      assertEquals(46, MenuController.heads[13]);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.frames(2);
      assertEquals(2, MenuController.currentMenu);
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof TOTFC);
      Emu.press(Emu.RIGHT_SOFT);
      // The key bypasses Emu.press, because press waits for frames after the key.
      GameCanvas.game.keyPressed(Emu.LEFT_SOFT);
      Emu.waitFor("the MIDlet to end", new Emu.Condition() {
         public boolean met() {
            return !(MIDletBridge.getCurrentMIDlet() instanceof TOTFC);
         }
      });
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TOTFC);
   }
}
