/*
 * Runs one frame per tick under TOTFC.lock: it reads the key last stored by keyPressed, runs the
 * first-start screen, the menus or a board frame depending on gameState, then advances particles
 * and shake channels and repaints. paint takes the same lock and draws either the board or a plain
 * background, with the menu on top in state 5. Settings, Board progress and the score records go
 * to the single record of store "totfc" in a fixed field order that load must read back in the
 * same order. Text comes from "/strings.txt" as "id=text" lines and is wrapped to a width, with
 * '|' forcing a line break.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas: the game loop that TOTFC ticks, key input, drawing and text helpers, the frame
 * tables, sound, effects and the saved progress. gameState 1 builds the menus, 3 returns to the
 * main menu, 4 is play and 5 the menus.
 */
public class GameCanvas extends Canvas {

   /**
    * Set by the constructor. The static helpers that use it (shake, computeOffset, resetGame) need
    * the canvas to exist first.
    */
   public static GameCanvas game;
   public static int width;
   public static int height;
   public static short centerX;
   public static int centerY;
   public static int viewWidth;
   public static int leftX;
   public static int rightPad;
   public static int margin = 16;
   public static int spawnRangeY;
   /**
    * 0 is the first-start screen, chosen by startGame when the store "first" is absent.
    */
   public static int gameState;
   /** 1 fire, 2 up, 3 right, 4 down, 5 left, 13 left soft key, 14 right soft key */
   public static int keyCode;
   public static boolean suppressInput;
   public static int pauseCount;
   public static int timeout;
   public static String lastError;
   public static String lastEvent;
   public static boolean inGame;
   public static boolean soundOn;
   public static boolean effectsOn = true;
   /** the track last asked for, the track to fall back to from track 8, and the one playing */
   public static int savedTrack;
   public static int backupTrack;
   public static int playingTrack = -1;
   public static int pendingScreen;
   public static boolean resumePending;
   /**
    * The only player. stopMusic closes it and sets it to null before a new one is created.
    */
   public static Player player;
   public static int cursorMode;
   public static int drawMode;
   /** the characters of the text last loaded */
   public static char[] chars = new char[256];
   /**
    * The number of valid entries in chars. append stops adding once it reaches chars.length (256).
    */
   public static int charCount;
   /** frame ids of each animation */
   public static short[][] frames;
   /** [frame][2] is a frame's width, [3] its height */
   public static short[][] frameTable;
   /**
    * One animation of 12 frames with ids 440..451, the last twelve entries of frameTable.
    */
   public static short[][] spinnerFrames;
   /**
    * Indexed by string id 0..199. An id with no line reads as "" through text().
    */
   private static String[] texts;
   private static Font font;
   private static Random rnd = new Random();
   private static int textColor;
   private static int outlineColor;
   private static int backdrop;
   /**
    * Five shake channels. tick lowers each frame count by one, and computeOffset reads amplitude
    * and period while the count is above zero.
    */
   private static final int[] shakeFrames = new int[5];
   private static final int[] shakeAmp = new int[5];
   private static final int[] shakePeriod = new int[5];
   /** placeholder colours of the missing art, chosen by frame id */
   private static final int[] COLOURS = {0xE03030, 0x30B040, 0x3060E0, 0xE0C020, 0xB040C0, 0x30C0C0, 0xF08020, 0xF0F0F0};

   /**
    * Counts ticks. It sets the phase of every shake.
    */
   public int frame;
   /**
    * Non-null only while save or load is running.
    */
   public RecordStore recordStore;
   public final Store store = new Store();
   private final TOTFC midlet;

   /** Leaving through the exit confirmation ends the MIDlet. */
   public class Store {
      public void open() {
         quit();
      }
   }

   /**
    * Static tables: the font, the strings by id and the frame tables. Biggs has animations 0..13,
    * and each actor animation base + subtype shows that subtype's box.
    */
   public static void initialize() {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      texts = new String[200];
      // The whole stream is read into bytes before decoding, so multi-byte UTF-8 characters are
      // never split. A line "28=OK" gives texts[28] = "OK".
      try {
         final InputStream in = GameCanvas.class.getResourceAsStream("/strings.txt");
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         for (int c = in.read(); c != -1; c = in.read()) {
            out.write(c);
         }
         in.close();
         final String all = new String(out.toByteArray(), "UTF-8");
         for (int start = 0, end; start < all.length(); start = end + 1) {
            end = all.indexOf('\n', start);
            if (end < 0) {
               end = all.length();
            }
            // The '=' is searched from the line start but may lie on a later line. The eq < end
            // check rejects that case, and lines without '=' are skipped.
            final int eq = all.indexOf('=', start);
            if (eq > start && eq < end) {
               // A non-numeric id, or one of 200 or more, throws. The catch below then ends the
               // reading, and entries already stored stay.
               texts[Integer.parseInt(all.substring(start, eq))] = all.substring(eq + 1, end);
            }
         }
      } catch (Exception ex) {
         logMessage("strings: " + ex);
      }
      // By default animation a has a single frame whose id is a.
      frames = new short[104][];
      for (int a = 0; a < frames.length; ++a) {
         frames[a] = new short[]{(short) a};
      }
      // These are the actor animation bases. base + s maps to frame 14 + s for every base, so a
      // subtype looks the same in any state. For example, 59 + 2 shows frame 16.
      final int[] bases = {23, 32, 59, 68, 83, 98};
      for (int b = 0; b < bases.length; ++b) {
         for (int s = 0; s < 6; ++s) {
            frames[bases[b] + s] = new short[]{(short) (14 + s)};
         }
      }
      frameTable = new short[452][];
      for (int f = 0; f < frameTable.length; ++f) {
         // Frames 0..13 are 16 px squares, 14..19 are 14 px (the width of Actor.sizes), and the
         // rest are 8 px.
         final int size = f < 14 ? 16 : f < 20 ? 14 : 8;
         frameTable[f] = new short[]{0, 0, (short) size, (short) size};
      }
      spinnerFrames = new short[1][12];
      for (int i = 0; i < 12; ++i) {
         spinnerFrames[0][i] = (short) (440 + i);
      }
   }

   public GameCanvas(final TOTFC midlet) {
      this.midlet = midlet;
      game = this;
      // Full-screen mode is set first, so getWidth and getHeight below report the full-screen
      // size.
      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      centerX = (short) (width / 2);
      centerY = height / 2;
      viewWidth = width;
      spawnRangeY = height;
      MenuController.menuCenterY = centerY;
      MenuController.lowerMenuY = height * 3 / 5;
      MenuController.panelWidth = width - 16;
      MenuController.toggleWidth = width - 40;
      MenuController.numberWidth = width - 40;
      MenuController.headerWidth = width - 32;
      MenuController.headerHeight = height / 3;
      MenuController.popupWidth = width - 24;
      // lineHeight reads the static font, so initialize() must run before this constructor.
      MenuController.popupHeight = height - 4 * lineHeight();
      MenuController.noticeWidth = width - 32;
      MenuController.noticeHeight = height / 3;
      Board.cellW = 16;
      Board.pad = 8;
      Board.spacing = 14;
      // Centres the seven 16 px columns. For example, width 176 gives (176 - 112) / 2 = 32, and
      // column c is centred at 32 + 16c + 8.
      Board.boardLeft = (width - Board.cols * Board.cellW) / 2;
      Board.groundY = 20;
      Board.offsetX = Board.boardLeft;
      Board.offsetY = Board.groundY;
      Board.viewHeight = height;
      BiggsTongue.homeY = (short) (height - 16);
      BiggsTongue.baseSpeed = 8;
      BiggsTongue.defaultSpeed = 8;
      BiggsTongue.dragSpeed = 12;
      BiggsTongue.hitOffsetX = -3;
      BiggsTongue.hitOffsetY = -8;
      BiggsTongue.hitWidth = 6;
      // groundY - 7 = 13, the top edge of a row-0 piece's hitbox (rowY(0) = 20, dy -7).
      BiggsTongue.grabThreshold = (byte) (Board.groundY - 7);
      BiggsTongue.hitbox = new byte[]{-8, -8, 16, 16};
   }

   /** The first-start screen (state 0) shows until accepting it creates the record store "first". */
   public static void startGame() {
      gameState = 1;
      try {
         // With createIfNecessary false, a missing store throws, so the first-start state 0 is
         // chosen.
         RecordStore.openRecordStore("first", false).closeRecordStore();
      } catch (Exception ex) {
         gameState = 0;
      }
   }

   /** One frame: keys, menus or board, particles and effects, then a repaint. */
   public void tick(final long now) {
      // paint takes the same lock, so a drawing never sees a frame half updated.
      synchronized (TOTFC.lock) {
         ++frame;
         switch (gameState) {
            case 0:
               MenuController.openSaveStore();
               // The key is cleared every frame, so a press on this screen is not carried into a
               // later state.
               keyCode = 0;
               break;
            case 1:
               MenuController.buildMenus();
               // Menus are built before the saved progress is read. Display switches to the menus
               // on the next frame.
               load();
               gameState = 5;
               break;
            case 3:
               // state is zeroed before reset(), so reset takes its clearing branch rather than
               // the stage-end branch that needs state 8.
               Board.state = 0;
               Board.reset();
               inGame = false;
               MenuController.enterSubmenu(2);
               playTrack(0);
               break;
            case 4:
               play();
               break;
            case 5:
               if (keyCode != 0) {
                  MenuController.handleKeyPress(false);
               }
               MenuController.updateMenu();
               break;
         }
         // Particles and shake countdowns advance in every gameState.
         ParticleSystem.update();
         for (int i = 0; i < 5; ++i) {
            if (shakeFrames[i] > 0) {
               --shakeFrames[i];
            }
         }
      }
      // Outside the lock. serviceRepaints waits for paint, so each tick produces at most one
      // finished drawing.
      repaint();
      serviceRepaints();
   }

   /** Turns keys into Biggs's moves and runs the board; a soft key pauses. */
   private static void play() {
      // No board, or game over: the next frame returns to the main menu.
      if (Board.sprite == null || Board.state == 9) {
         toMainMenu();
         return;
      }
      final BiggsTongue b = Board.sprite;
      final int k = keyCode;
      // The key is taken once and cleared, so a press acts on a single frame only.
      keyCode = 0;
      // Either soft key opens pause submenu 4, except during the stage-end results.
      if ((k == 13 || k == 14) && Board.state != 8) {
         MenuController.enterSubmenu(4);
         return;
      }
      if (Board.state == 3) {
         // Flag 0x20 marks Biggs as busy. Most moves need it clear.
         final boolean free = (b.flags & 0x20L) == 0;
         // Left or right may also re-aim while a horizontal move (flags 4 or 8) is still running.
         if ((k == 5 || k == 3) && (free || (b.flags & 0xCL) != 0)) {
            b.aim(k == 5);
         } else if (k == 1 && free) {
            // Fire swallows the piece held in the mouth, or else starts a flick of the tongue.
            if (b.mouthActor != null) {
               b.swallowActor(b.mouthActor);
            } else {
               b.startFlick();
            }
         } else if (k == 4 && free) {
            // The holding-down move: a hop up and back that drops the board.
            b.flags |= 0x1000021L;
            // destY sits 8 px above home, so the hop ends there before returning.
            b.destY = (short) (BiggsTongue.homeY - 8);
            b.speed = BiggsTongue.baseSpeed;
         }
      }
      // The board frame can replace or drop Biggs, for example by re-entering after a lost life.
      // The checks below then no longer apply.
      Board.tick();
      if (Board.sprite != b) {
         return;
      }
      // A horizontal move ends on its column.
      if ((b.flags & 0x4L) != 0 && b.nextX <= b.destX || (b.flags & 0x8L) != 0 && b.nextX >= b.destX) {
         // Flag 4 moves left and 8 right, as in Actor.update. Once nextX passes destX the move
         // snaps to it, and flags 4, 8 and 0x20 are cleared.
         b.snapToDest();
         b.flags &= ~0x2CL;
         b.boardX = b.getColumn();
         // State 4 while holding a piece, otherwise 0.
         b.setState(b.mouthActor != null ? 4 : 0);
      }
      Board.currentColumn = b.boardX;
      if (b.mouthActor != null) {
         // A held piece follows Biggs sideways.
         b.mouthActor.curX = b.mouthActor.nextX = b.curX;
      }
   }

   protected void paint(final Graphics g) {
      synchronized (TOTFC.lock) {
         g.setClip(0, 0, width, height);
         // In state 5 with a board present, the menu is drawn over the board, as a pause menu is.
         if (Board.sprite != null && (gameState == 4 || gameState == 5)) {
            drawBoard(g);
         } else {
            drawBackground(g);
         }
         if (gameState == 5) {
            MenuController.drawMenu(g);
         }
         if (gameState == 0) {
            drawString(g, TOTFC.gameName, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE, false, 0xFFFFFF);
            drawSoftKeys(g, 1, 0);
         }
      }
   }

   /**
    * Draw order sets the layering: tongue, grid, free actors, Biggs, then particle layers 0..3 and
    * the top line. The inGrid test keeps an actor that is also in cells from being drawn twice.
    */
   private static void drawBoard(final Graphics g) {
      Board.sprite.drawTongue(g, 0);
      for (int r = 0; r < Board.cells.length; ++r) {
         for (int c = 0; c < Board.cols; ++c) {
            if (Board.cells[r][c] != null) {
               Board.cells[r][c].draw(g);
            }
         }
      }
      for (int i = 0; i < Board.actors.length; ++i) {
         if (Board.actors[i] != null && !Board.inGrid(Board.actors[i])) {
            Board.actors[i].draw(g);
         }
      }
      Board.sprite.draw(g);
      for (int layer = 0; layer < 4; ++layer) {
         ParticleSystem.render(g, layer);
      }
      resetGraphics(g);
      // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
      drawNumberLabel(g, 100, Board.level + 1, 2, 2, 20, false, 0xFFFFFF);
      drawValue(g, Board.score, width - 2, 2, 24, 0xFFFFFF);
   }

   protected void keyPressed(final int code) {
      int action = 0;
      try {
         // -6 and -7 are treated as the soft keys. getGameAction can throw on an invalid code,
         // leaving action 0.
         action = code == -6 || code == -7 ? 0 : getGameAction(code);
      } catch (Exception ex) {
      }
      final int k = code == -6 ? 13 : code == -7 ? 14 : action == FIRE ? 1 : action == UP ? 2 : action == RIGHT ? 3 : action == DOWN ? 4 : action == LEFT ? 5 : 0;
      // An unmapped key leaves a pending keyCode untouched instead of overwriting it with 0.
      if (k != 0) {
         keyCode = k;
      }
   }

   protected void keyRepeated(final int code) {
      keyPressed(code);
   }

   /** Hidden, by a call for instance: the game pauses as it does on pauseApp. */
   protected void hideNotify() {
      // Pauses the game the same way the MIDlet's pauseApp does.
      midlet.pauseApp();
   }

   /** Back to the main menu, from the sound prompt, a confirmed leave or a finished game. */
   public static void toMainMenu() {
      gameState = 3;
   }

   public void quit() {
      midlet.exitGame();
   }

   /** Closes an in-game dialog back to play. */
   public void onLeave() {
      gameState = 4;
   }

   /** The next queued dialog id, or -1: nothing queues dialogs in play. */
   public int pick() {
      return -1;
   }

   public static void logMessage(final String s) {
      System.out.println(s);
   }

   // ---- progress, records and settings in the record store ----

   public void save() {
      Board.unsaved = false;
      try {
         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(soundOn);
         out.writeBoolean(effectsOn);
         out.writeInt(Board.rank);
         out.writeInt(Board.tier);
         out.writeInt(Board.slotIndex);
         out.writeInt(Board.nextStage);
         out.writeInt(Board.extra);
         out.writeInt(Board.extraValue);
         out.writeInt(Board.bonus);
         out.writeInt(Board.sub);
         for (int i = 0; i < 60; ++i) {
            out.writeBoolean(Board.completed[i]);
            out.writeBoolean(Board.cleared[i]);
         }
         for (int i = 0; i < 24; ++i) {
            out.writeInt(Board.bank[i]);
            out.writeInt(Board.bankLabels[i]);
         }
         final byte[] data = bytes.toByteArray();
         // Creates the store if needed. RMS record ids start at 1, so the first save adds record 1
         // and later saves overwrite it.
         recordStore = RecordStore.openRecordStore("totfc", true);
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         logMessage("save: " + ex);
      }
      recordStore = null;
   }

   public void load() {
      try {
         recordStore = RecordStore.openRecordStore("totfc", false);
         // The record bytes are copied out, so the store is closed before the fields are parsed.
         final DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
         recordStore.closeRecordStore();
         // If anything throws, reading stops there. Fields read before the failure keep their
         // loaded values, and the rest keep their defaults.
         soundOn = in.readBoolean();
         effectsOn = in.readBoolean();
         Board.rank = in.readInt();
         Board.tier = in.readInt();
         Board.slotIndex = in.readInt();
         Board.nextStage = in.readInt();
         Board.extra = in.readInt();
         Board.extraValue = in.readInt();
         Board.bonus = in.readInt();
         Board.sub = in.readInt();
         for (int i = 0; i < 60; ++i) {
            Board.completed[i] = in.readBoolean();
            Board.cleared[i] = in.readBoolean();
         }
         for (int i = 0; i < 24; ++i) {
            Board.bank[i] = in.readInt();
            Board.bankLabels[i] = in.readInt();
         }
      } catch (Exception ex) {
         // No store yet: the first start keeps the defaults.
      }
      recordStore = null;
   }

   /** Clears progress and records, in memory and in the store. */
   public static void resetGame() {
      // Needs the canvas instance to exist, through game.
      Board.clearProgress();
      game.save();
   }

   // ---- music and effects ----

   /** Starts track n, if sound is on. */
   public static void playTrack(final int n) {
      // Recorded before the sound check, so the wanted track is known even while sound is off.
      savedTrack = n;
      if (!soundOn || !TOTFC.soundSupported) {
         return;
      }
      stopMusic();
      try {
         // Every track opens the same resource. n only sets the loop count: 8 plays once, and any
         // other value loops without end (-1).
         player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/music.mid"), "audio/midi");
         player.setLoopCount(n == 8 ? 1 : -1);
         player.start();
         playingTrack = n;
      } catch (Exception ex) {
         logMessage("music: " + ex);
         player = null;
      }
   }

   public static void pauseMusic() {
      try {
         if (player != null) {
            // stop() keeps the player and its position. stopMusic is the method that releases it.
            player.stop();
         }
      } catch (Exception ex) {
      }
   }

   public static void stopMusic() {
      if (player != null) {
         player.close();
      }
      player = null;
      playingTrack = -1;
   }

   /**
    * Shakes channel ch by amp pixels with the given period for the given frames; vibrate also
    * buzzes the phone where Vibrate-Support is on.
    */
   public static void shake(final int ch, final int amp, final int period, final int frames, final boolean vibrate) {
      // ch must be 0..4. A later call on the same channel replaces the earlier shake.
      shakeFrames[ch] = frames;
      shakeAmp[ch] = amp;
      shakePeriod[ch] = period;
      if (vibrate && effectsOn && TOTFC.vibrateSupported) {
         // Buzzes for frames * 83 + 200 ms; for example 6 frames gives 698 ms.
         Display.getDisplay(game.midlet).vibrate(frames * 83 + 200);
      }
   }

   /** The current offset of channel ch on an axis (0 x, 1 y). */
   public static int computeOffset(final int ch, final int axis) {
      if (!effectsOn || shakeFrames[ch] == 0) {
         return 0;
      }
      // sin is scaled by 256, so >> 8 brings the result back to pixels. The phase advances
      // 360/period degrees a frame, and axis 1 adds 90°. For example, amp 4, period 8, frame 2
      // gives 90°, so 4 * 256 >> 8 = 4.
      return shakeAmp[ch] * sin(game.frame * 360 / shakePeriod[ch] + axis * 90) >> 8;
   }

   public static void clearEffects() {
      for (int i = 0; i < 5; ++i) {
         shakeFrames[i] = 0;
      }
   }

   /** 2 after a collapse tints the backdrop; entering a board sets 0. */
   public static void setBackdrop(final int m) {
      backdrop = m;
   }

   /** Stage end: the story goes on to its next board, or is complete after board 34, its last unlock. */
   public static void finishLevel(final boolean won) {
      // Won before board 34: the next board from enter's pendingWorld and startStage starts with
      // the running score. Otherwise gameOverShown ensures the completion dialog opens only once.
      if (won && Board.level + 1 < 34) {
         Board.enter(Board.pendingWorld, Board.startStage, Board.score);
      } else if (!Board.gameOverShown) {
         Board.nextStage = 127;
         Board.extra = 0;
         Board.gameOverShown = true;
         MenuController.openDialog(116, 3);
      }
   }

   /** After the last stage of a run: the story goes on, a tutorial or level run returns to its list. */
   public static void advanceStage() {
      if (Board.mode == 20) {
         Board.enter(Board.pendingWorld, Board.startStage, Board.score);
         return;
      }
      // A tutorial returns to submenu 8, and any other run to submenu 10.
      final int menu = Board.stage == 15 ? 8 : 10;
      // state is zeroed so reset() clears the board instead of preparing the stage-end walk.
      Board.state = 0;
      Board.reset();
      inGame = false;
      MenuController.showPage(16);
      MenuController.enterSubmenu(menu);
      MenuController.returnState = 3;
   }

   // ---- math ----

   public static int sin(final int deg) {
      // An 8-bit fixed-point value truncated toward zero. For example, sin(90) = 256, while
      // sin(30) gives 127 because the double result falls just under 128.
      return (int) (Math.sin(Math.toRadians(deg)) * 256);
   }

   public static int cos(final int deg) {
      return (int) (Math.cos(Math.toRadians(deg)) * 256);
   }

   public static int random(final int n) {
      // n of 0 or less returns 0 without calling nextInt, which would throw.
      return n <= 0 ? 0 : rnd.nextInt(n);
   }

   public static int randomRange(final int a, final int b) {
      // Returns a value in [a, b). If b <= a it returns a.
      return a + random(b - a);
   }

   /** Rectangles are {left, top, right, bottom}. */
   public static boolean intersects(final int[] a, final int[] b) {
      // Strict comparisons, so rectangles that only share an edge (right 10, left 10) do not
      // intersect.
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   public static boolean hitTest(final int[] r, final int x1, final int y1, final int x2, final int y2) {
      return intersects(r, new int[]{x1, y1, x2, y2});
   }

   /** x of a column's centre from the board's left edge. */
   public static int columnOffset(final int column) {
      // Column 0 is centred pad (8) px from the left edge, and each further column adds cellW
      // (16).
      return column * Board.cellW + Board.pad;
   }

   // ---- drawing ----

   public static void drawIcon(final Graphics g, final int frame, final int x, final int y) {
      final short[] f = frameTable[frame];
      // The colour cycles through the eight entries by frame id. The border is drawn one pixel
      // smaller so it stays inside the filled area.
      g.setColor(COLOURS[frame % COLOURS.length]);
      g.fillRect(x, y, f[2], f[3]);
      g.setColor(0);
      g.drawRect(x, y, f[2] - 1, f[3] - 1);
   }

   /** A box filled with fill (when filled) inside a border of width bw. */
   public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int fill, final int border, final int bw, final boolean filled) {
      if (filled) {
         g.setColor(fill);
         g.fillRect(x, y, w, h);
      }
      g.setColor(border);
      // Draws bw nested outlines, each inset one pixel more, giving a border bw pixels thick.
      for (int i = 0; i < bw; ++i) {
         g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
      }
   }

   public static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
      drawFrame(g, x, y, w, h, 16044941, 15122803, 3, true);
   }

   public static void drawBackdrop(final Graphics g, final int x, final int y, final int w, final int h) {
      drawFrame(g, x, y, w, h, 0xFFF0C8, 9005646, 1, true);
   }

   public static void drawBackground(final Graphics g) {
      // Backdrop 2 draws red, and any other value blue.
      g.setColor(backdrop == 2 ? 0x502020 : 0x203050);
      g.fillRect(0, 0, width, height);
   }

   /** Soft key labels: left 1 OK, 2 continue; right 0 back, 3 resume; -1 none. */
   public static void drawSoftKeys(final Graphics g, final int left, final int right) {
      if (left > 0) {
         // Left label uses text 28 for 1 and 27 otherwise. Right label uses 47 for 3 and 44
         // otherwise.
         drawLabel(g, left == 1 ? 28 : 27, 2, height - lineHeight(), 20, false, 0xFFFFFF);
      }
      if (right >= 0) {
         drawLabel(g, right == 3 ? 47 : 44, width - 2, height - lineHeight(), 24, false, 0xFFFFFF);
      }
   }

   public static void resetDrawMode() {
      drawMode = 0;
   }

   public static void resetGraphics(final Graphics g) {
      g.setClip(0, 0, width, height);
      g.setFont(font);
   }

   public static void setColor(final int c) {
      textColor = outlineColor = c;
   }

   public static void setColorPair(final int c, final int outline) {
      textColor = c;
      outlineColor = outline;
   }

   /** One character; drawMode 2 outlines it. */
   public static void drawChar(final Graphics g, final char c, final int x, final int y) {
      g.setFont(font);
      // The outline is drawn one pixel off in four directions first, so the character in textColor
      // lands on top of it.
      if (drawMode == 2) {
         g.setColor(outlineColor);
         g.drawChar(c, x - 1, y, 20);
         g.drawChar(c, x + 1, y, 20);
         g.drawChar(c, x, y - 1, 20);
         g.drawChar(c, x, y + 1, 20);
      }
      g.setColor(textColor);
      g.drawChar(c, x, y, 20);
   }

   // ---- text by id ----

   private static String text(final int id) {
      // Ids out of range, or with no loaded line, read as "".
      return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
   }

   public static void loadText(final int id) {
      append(text(id));
   }

   public static void loadNumber(final int n) {
      append(String.valueOf(n));
   }

   private static void append(final String s) {
      // Characters past the 256-entry buffer are dropped without notice.
      for (int i = 0; i < s.length() && charCount < chars.length; ++i) {
         chars[charCount++] = s.charAt(i);
      }
   }

   public static void clearText() {
      charCount = 0;
   }

   public static int charWidth(final char c) {
      return font.charWidth(c);
   }

   public static int textWidth(final int id) {
      return font.stringWidth(text(id));
   }

   public static int lineHeight() {
      return font.getHeight();
   }

   /** Text id broken into lines no wider than w; '|' breaks a line. */
   private static Vector wrap(final int id, final int w) {
      // Scans ahead from start, remembering the last space. When the text from start through the
      // current character grows wider than w, the line ends at that space, and start skips past
      // the space. A word with no earlier space on the line stays whole even when wider than w.
      // '|' ends a line and is skipped.
      final Vector lines = new Vector();
      final String s = text(id);
      int start = 0;
      while (start < s.length()) {
         int end = start;
         int cut = -1;
         while (end < s.length() && s.charAt(end) != '|') {
            if (s.charAt(end) == ' ') {
               cut = end;
            }
            // cut > start keeps a space at the very start of a line from producing an empty line.
            if (font.substringWidth(s, start, end - start + 1) > w && cut > start) {
               end = cut;
               break;
            }
            ++end;
         }
         lines.addElement(s.substring(start, end));
         start = end + 1;
      }
      return lines;
   }

   /** The number of lines text id takes at width w. */
   public static int lineCount(final int id, final int w) {
      return wrap(id, w).size();
   }

   public static int pageCount(final int id, final int w, final int h) {
      final int perPage = Math.max(1, h / lineHeight());
      // Ceiling division with a minimum of one page. For example, 7 lines at 3 per page gives 3
      // pages.
      return Math.max(1, (lineCount(id, w) + perPage - 1) / perPage);
   }

   public static void drawLabel(final Graphics g, final int id, final int x, final int y, final int anchor, final boolean selected, final int colour) {
      drawString(g, text(id), x, y, anchor, selected, colour);
   }

   private static void drawString(final Graphics g, final String s, final int x, final int y, final int anchor, final boolean selected, final int colour) {
      g.setFont(font);
      if (selected) {
         // The highlight is 3 px wider than the text on each side. Its left edge depends on
         // whether the anchor centres, right-aligns or left-aligns.
         final int w = font.stringWidth(s) + 6;
         final int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w + 3 : x - 3;
         g.setColor(colour);
         g.fillRect(left, y - 1, w, font.getHeight() + 1);
      }
      // Selected text is white on the fill. Otherwise cursorMode 1 replaces the given colour.
      g.setColor(selected ? 0xFFFFFF : cursorMode == 1 ? 0x802010 : colour);
      g.drawString(s, x, y, anchor);
   }

   public static void drawText(final Graphics g, final int id, final int x, final int y, final int width, final int maxLines, final int anchor) {
      final Vector lines = wrap(id, width);
      // Lines beyond maxLines are not drawn.
      for (int i = 0; i < lines.size() && i < maxLines; ++i) {
         drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight(), anchor, false, 9005646);
      }
   }

   /** One page of text id wrapped to w: flags 4 aligns left at x, 8 right, otherwise centred. */
   public static void drawPage(final Graphics g, final int id, final int x, final int y, final int w, final int h, final int flags, final int page) {
      final Vector lines = wrap(id, w);
      final int perPage = Math.max(1, h / lineHeight());
      // Anchor 20 is TOP|LEFT, 24 TOP|RIGHT and 17 TOP|HCENTER.
      final int anchor = (flags & 4) != 0 ? 20 : (flags & 8) != 0 ? 24 : 17;
      for (int i = page * perPage; i < lines.size() && i < (page + 1) * perPage; ++i) {
         drawString(g, (String) lines.elementAt(i), x, y + (i - page * perPage) * lineHeight(), anchor, false, 9005646);
      }
   }

   public static void drawValue(final Graphics g, final int n, final int x, final int y, final int anchor, final int colour) {
      drawString(g, String.valueOf(n), x, y, anchor, false, colour);
   }

   public static void drawNumberLabel(final Graphics g, final int id, final int n, final int x, final int y, final int anchor, final boolean selected, final int colour) {
      // Draws the string for id, a space, then the number, such as the level label in the board's
      // top line.
      drawString(g, text(id) + " " + n, x, y, anchor, selected, colour);
   }
}
