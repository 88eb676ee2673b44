/*
 * Starts the MIDlet and checks its capability flags and version string. It then waits for the game
 * canvas to become current and checks that the frame counter advances. Next it checks the sound
 * prompt's menu state, paints one frame off-screen and counts the panel-coloured pixels on the
 * centre row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

   @Test
   public void startDrawsTheSoundPrompt() throws Exception {
      Emu.start();
      assertTrue(TOTFC.soundSupported && TOTFC.vibrateSupported);
      assertEquals("1.0.0", TOTFC.gameVersion);
      Emu.waitFor("the canvas to show", new Emu.Condition() {
         public boolean met() {
            return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == GameCanvas.game;
         }
      });
      final int frame = GameCanvas.game.frame;
      Emu.frames(3);
      assertTrue(GameCanvas.game.frame > frame);
      assertEquals(1, MenuController.currentMenu);
      assertEquals(30, MenuController.heads[1]);
      final Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
      GameCanvas.game.paint(image.getGraphics());
      final int[] row = new int[GameCanvas.width];
      image.getRGB(row, 0, row.length, 0, GameCanvas.centerY, row.length, 1);
      int panel = 0;
      for (int i = 0; i < row.length; ++i) {
         // Masking drops the alpha byte so only the RGB value is compared.
         panel += (row[i] & 0xFFFFFF) == 16044941 ? 1 : 0;
      }
      assertTrue("the prompt's panel is drawn", panel > GameCanvas.width / 2);
   }
}
