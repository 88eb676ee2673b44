/*
 * Launches without passing the first-start screen (gameState 0) and accepts it with the left soft
 * key to reach the sound prompt on menu 1. It then checks, under the game lock, that startGame now
 * begins in state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest {

   @Test
   public void acceptingTheFirstStartScreenLeadsToTheSoundPromptAndSkipsItLater() throws Exception {
      Emu.launch("src/main/resources/META-INF/MANIFEST.MF");
      Emu.frames(3);
      assertEquals(0, GameCanvas.gameState);
      Emu.press(Emu.LEFT_SOFT);
      Emu.waitFor("the sound prompt", new Emu.Condition() {
         public boolean met() {
            return GameCanvas.gameState == 5 && MenuController.currentMenu == 1;
         }
      });
      synchronized (TOTFC.lock) {
         GameCanvas.startGame();
         assertEquals(1, GameCanvas.gameState);
      }
   }
}
