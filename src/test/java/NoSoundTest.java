/*
 * Starts from a jad that leaves sound unsupported and confirms the sound prompt with FIRE. It
 * checks that sound counts as on and the main menu appears, yet no player exists and playingTrack
 * stays -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class NoSoundTest {

   @Test
   public void withoutSoundSupportNoMusicStarts() throws Exception {
      Emu.start("src/test/resources/nosound.jad");
      assertFalse(TOTFC.soundSupported);
      Emu.press(Canvas.FIRE);
      Emu.frames(4);
      assertTrue(GameCanvas.soundOn);
      assertEquals(2, MenuController.currentMenu);
      assertNull(GameCanvas.player);
      assertEquals(-1, GameCanvas.playingTrack);
   }
}
