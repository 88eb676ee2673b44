import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in the headless emulator, as the emulator starts it, and presses its keys. */
public final class Emu {

   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;

   private Emu() {
   }

   public interface Condition {
      boolean met();
   }

   /** One game per test class: surefire gives each class its own JVM and memory record stores. */
   public static void start() throws Exception {
      start("src/main/resources/META-INF/MANIFEST.MF");
   }

   /** Starts the game with the attributes of a jad or manifest file, past the first-start screen. */
   public static void start(final String attributes) throws Exception {
      launch(attributes);
      press(LEFT_SOFT);
      waitFor("the menus", new Condition() {
         public boolean met() {
            return GameCanvas.gameState == 5;
         }
      });
   }

   /** Starts the game and waits until startApp, which holds the lock, has chosen the first state. */
   public static void launch(final String attributes) throws Exception {
      Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", attributes, "TOTFC"});
      waitFor("the canvas", new Condition() {
         public boolean met() {
            return GameCanvas.game != null;
         }
      });
      synchronized (TOTFC.lock) {
      }
   }

   public static void waitFor(final String what, final Condition c) throws Exception {
      for (long end = System.currentTimeMillis() + 20000; !c.met(); Thread.sleep(10)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
      }
   }

   /** A game action (Canvas.FIRE, UP, ...) or a soft key, then the frames that it takes. */
   public static void press(final int key) throws Exception {
      GameCanvas.game.keyPressed(key < 0 ? key : GameCanvas.game.getKeyCode(key));
      frames(4);
   }

   /** Waits for n frames; the menus set the frame counter back to 0, so changes are counted. */
   public static void frames(final int n) throws Exception {
      int last = GameCanvas.game.frame;
      for (int seen = 0, waited = 0; seen < n; Thread.sleep(5)) {
         if (++waited > 4000) {
            throw new AssertionError("the game thread stopped");
         }
         if (GameCanvas.game.frame != last) {
            last = GameCanvas.game.frame;
            ++seen;
         }
      }
   }

   /** Moves the cursor down to the row of item in the current menu and confirms it. */
   public static void choose(final int item) throws Exception {
      for (int i = 0; i < 20 && MenuController.listItems[MenuController.listStarts[MenuController.currentMenu] + MenuController.currentCursor] != item; ++i) {
         press(Canvas.DOWN);
      }
      press(Canvas.FIRE);
   }

   /** From the sound prompt, answered off (the test machine has no sound), to the main menu. */
   public static void toMainMenu() throws Exception {
      start();
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      frames(4);
   }

   /** Back on the main menu, starting the game first if it is not running. */
   public static void mainMenu() throws Exception {
      if (GameCanvas.game == null) {
         toMainMenu();
      }
      GameCanvas.toMainMenu();
      waitFor("the main menu", new Condition() {
         public boolean met() {
            return GameCanvas.gameState == 5 && MenuController.currentMenu == 2 && MenuController.inputState == 1;
         }
      });
   }

   /** Waits until a board of this type and index runs. */
   public static void playing(final int type, final int index) throws Exception {
      waitFor("board " + type + "/" + index, new Condition() {
         public boolean met() {
            return GameCanvas.gameState == 4 && Board.stage == type && Board.level == index && Board.state == 3;
         }
      });
   }

   /** Stops the game thread, so that a test runs the frames itself. */
   public static void holdThread() throws Exception {
      ((TOTFC) MIDletBridge.getCurrentMIDlet()).paused = true;
      frames(0);
      Thread.sleep(200);
   }

   /** An empty board of a game type in play (story mode), Biggs at home in the middle column. */
   public static BiggsTongue emptyBoard(final int type) {
      Board.mode = 20;
      Board.lives = 3;
      Board.enter(type, 0, 0);
      for (int r = 0; r < Board.ROWS; ++r) {
         for (int c = 0; c < Board.cols; ++c) {
            Board.cells[r][c] = null;
         }
      }
      final BiggsTongue biggs = Board.sprite;
      biggs.curY = biggs.nextY = biggs.destY = BiggsTongue.homeY;
      biggs.flags = 0;
      Board.state = 3;
      Board.timeLeft = 1000;
      GameCanvas.gameState = 4;
      return biggs;
   }

   public static Actor put(final int r, final int c, final int subtype) {
      final int x = Board.boardLeft + GameCanvas.columnOffset(c);
      final Actor a = new Actor(0, subtype, 0, 59, x, Board.rowY(r), x, Board.rowY(r), 0, 0, 0);
      Board.cells[r][c] = a;
      return a;
   }

   /** With the thread held: n frames run by the test. */
   public static void ticks(final int n) {
      for (int i = 0; i < n; ++i) {
         GameCanvas.game.tick(0);
      }
   }

   /** With the thread held: a key, then its frame. */
   public static void key(final int action) {
      GameCanvas.game.keyPressed(action < 0 ? action : GameCanvas.game.getKeyCode(action));
      ticks(1);
   }
}
