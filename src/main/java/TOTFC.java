/*
 * Serves as the MIDlet entry point: it builds the game once and runs a fixed-rate loop on its own
 * thread. startApp does one-time setup under the shared lock, reading JAD switches, creating the
 * GameCanvas, showing it and starting the thread. pauseApp routes the game into a pause or confirm
 * menu depending on the current state. run calls canvas.tick about every 83 ms until gameThread no
 * longer refers to the running thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TOTFC extends MIDlet implements Runnable {

   public static boolean running = false;
   public static String gameName;
   public static String gameVersion;
   public volatile Thread gameThread;
   public volatile boolean paused;
   public long frameStartTime;
   public long frameTime;
   public GameCanvas canvas;
   /**
    * Read from JAD properties by isPropertyOn during the first startApp.
    */
   public static boolean cheatEnabled;
   public static boolean soundSupported;
   public static boolean vibrateSupported;
   public static final Runtime runtime;
   /**
    * Monitor shared by startApp, pauseApp and exitGame so lifecycle changes do not interleave.
    */
   public static final Object lock;
   public boolean started = false;

   static {
      runtime = Runtime.getRuntime();
      lock = new Object();
   }

   public void startApp() throws MIDletStateChangeException {
      running = true;
      synchronized (TOTFC.lock) {
         // Later calls return here, which skips both the setup and the input and pause resets
         // below.
         if (started) {
            return;
         }
         started = true;
         if (gameThread == null) {
            GameCanvas.initialize();
            Board.reset();
            MenuController.yieldCpu();
            ParticleSystem.init();
            Sprite.yieldCpu();
            Actor.yieldCpu();
            BiggsTongue.yieldCpu();
            cheatEnabled = isPropertyOn("Enable-Cheat");
            soundSupported = isPropertyOn("Sound-Support");
            vibrateSupported = isPropertyOn("Vibrate-Support");
            // MIDlet-Version is a required MIDlet attribute, which toUpperCase relies on being
            // present.
            gameVersion = getAppProperty("MIDlet-Version").toUpperCase();
            gameName = getAppProperty("MIDlet-Name");
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            gameThread = new Thread(this);
            gameThread.start();
            GameCanvas.startGame();
            GameCanvas.logMessage("Heap at TOTFC ctor exit (after Engine constructor): " + runtime.freeMemory());
         }
         GameCanvas.suppressInput = false;
         paused = false;
      }
   }

   public void pauseApp() {
      running = false;
      synchronized (TOTFC.lock) {
         ++GameCanvas.pauseCount;
         try {
            // In play (gameState 4), outside board states 8 and 9, the pause submenu opens. In
            // state 6 a confirm dialog opens that returns to state 6.
            if (GameCanvas.gameState == 4 && Board.state != 8 && Board.state != 9) {
               MenuController.enterSubmenu(4);
            } else if (GameCanvas.gameState == 6) {
               MenuController.openConfirm(22);
               MenuController.returnState = 6;
               GameCanvas.gameState = 5;
            } else if (GameCanvas.gameState == 5 && Board.stage == 15 && MenuController.currentMenu != 15 && MenuController.currentMenu != 13 && MenuController.currentMenu != 8 && MenuController.currentMenu != 4) {
               MenuController.leaving = true;
               MenuController.pushHistory();
               MenuController.selectItem(4);
               MenuController.updateMenu();
            }
         } catch (Exception ex) {
            GameCanvas.lastError = ex.toString();
            GameCanvas.lastEvent = "hideNotify";
            ex.printStackTrace();
         }
         if (GameCanvas.gameState >= 3) {
            GameCanvas.game.frame = 0;
         }
         canvas.repaint();
         // Board states 7, 1 and 8 get an effectively endless timeout unless the confirm path set
         // returnState to 6.
         if ((Board.state == 7 || Board.state == 1 || Board.state == 8) && MenuController.returnState != 6) {
            GameCanvas.timeout = Integer.MAX_VALUE;
         }
         GameCanvas.suppressInput = false;
         paused = false;
      }
   }

   public void destroyApp(final boolean b) throws MIDletStateChangeException {
   }

   /**
    * notifyDestroyed is still reached when stopping the music throws.
    */
   public final void exitGame() {
      synchronized (TOTFC.lock) {
         try {
            GameCanvas.stopMusic();
            destroyApp(false);
         } catch (Exception ex) {
            System.out.println("Trouble exiting game: " + ex.toString());
         }
         notifyDestroyed();
      }
   }

   public void run() {
      final Thread currentThread = Thread.currentThread();
      try {
         // The loop ends once gameThread is replaced or cleared.
         while (currentThread == gameThread) {
            frameStartTime = System.currentTimeMillis();
            if (!paused) {
               if (canvas != null) {
                  canvas.tick(frameStartTime);
               }
               frameTime = System.currentTimeMillis() - frameStartTime;
               // Pads each frame to 83 ms, about 12 per second. A 30 ms tick waits 53 ms, while a
               // tick of 83 ms or more only yields.
               if (frameTime < 83L) {
                  synchronized (this) {
                     // A notify on this object can end the wait early.
                     wait(83 - frameTime);
                  }
               } else {
                  Thread.yield();
               }
            } else {
               Thread.yield();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * A missing key reads as off, and only the exact value "OFF" disables, so "off" or "ON" both
    * count as on.
    */
   public boolean isPropertyOn(final String s) {
      final String appProperty = getAppProperty(s);
      return appProperty != null && !appProperty.equals("OFF");
   }
}
