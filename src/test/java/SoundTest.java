import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

/** Music through the sound prompt and item 16, in the options and the pause menu, and item 18. */
public class SoundTest {

   private static void assertPlaying(final int track) {
      assertEquals(track, GameCanvas.playingTrack);
      assertEquals(Player.STARTED, GameCanvas.player.getState());
   }

   @Test
   public void soundAndEffectsToggleThroughTheMenus() throws Exception {
      Emu.start();
      Emu.press(Canvas.FIRE);
      Emu.frames(4);
      assertTrue(GameCanvas.soundOn);
      assertPlaying(0);
      // Options: sound off pauses the music, on starts the menu track again.
      Emu.choose(12);
      Emu.frames(2);
      Emu.press(Canvas.FIRE);
      assertFalse(GameCanvas.soundOn);
      assertFalse(GameCanvas.player.getState() == Player.STARTED);
      Emu.press(Canvas.FIRE);
      assertPlaying(0);
      // Effects off: a queued shake moves nothing, and the setting is kept.
      Emu.press(Canvas.DOWN);
      Emu.press(Canvas.FIRE);
      assertFalse(GameCanvas.effectsOn);
      GameCanvas.shake(1, 4, 4, 100, false);
      assertEquals(0, GameCanvas.computeOffset(1, 0) + GameCanvas.computeOffset(1, 1));
      GameCanvas.effectsOn = true;
      GameCanvas.game.load();
      assertFalse(GameCanvas.effectsOn);
      // In play, the pause menu's sound row plays track 8 and resuming goes back to the board's.
      Emu.mainMenu();
      Board.slotIndex = 127;
      Emu.choose(10);
      Emu.playing(18, 0);
      assertPlaying(3);
      Emu.press(Emu.RIGHT_SOFT);
      Emu.choose(16);
      assertFalse(GameCanvas.soundOn);
      Emu.press(Canvas.FIRE);
      assertPlaying(8);
      assertEquals(3, GameCanvas.backupTrack);
      Emu.press(Canvas.UP);
      Emu.press(Canvas.FIRE);
      Emu.frames(2);
      assertEquals(4, GameCanvas.gameState);
      assertPlaying(3);
      // Exit stops the music.
      Emu.mainMenu();
      Emu.press(Emu.RIGHT_SOFT);
      GameCanvas.game.keyPressed(GameCanvas.game.getKeyCode(Canvas.FIRE));
      Emu.waitFor("the music to stop", new Emu.Condition() {
         public boolean met() {
            return GameCanvas.player == null;
         }
      });
   }
}
