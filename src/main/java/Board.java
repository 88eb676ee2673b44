/**
 * The game model, all static: the grid of pieces hanging from the top, Biggs below them, the
 * counters of the running stage and the progress that is kept. stage is the game type (14 none,
 * 15 tutorial, 16 level list, 17 challenge, 18 endless, 20 story), level the index inside it and
 * mode 20 (the story) or 127. state: 1 Biggs enters, 2 ready, 3 play, 7 collapsed, 8 stage end,
 * 9 game over.
 */
public class Board {

   public static final int ROWS = 9;
   public static Actor[][] cells = new Actor[ROWS][7];
   public static Actor[] actors = new Actor[15];
   public static BiggsTongue sprite;
   public static BiggsTongue scoreSprite;
   /** [0] the drawn y offset of each column, [1] its jolt, which [0] follows as it dies down */
   public static int[][] offsets = new int[2][7];
   public static int cols = 7;
   public static int boardLeft;
   public static int cellW;
   public static int pad;
   public static short groundY;
   public static int spawnRow;
   public static int spawnShift;
   public static byte stage = 14;
   public static byte level;
   public static byte mode;
   public static int state;
   public static int frameCounter;
   public static int powerFlags;
   public static int timeLeft;
   public static int hitCount;
   public static int bonus;
   public static int sub;
   public static int score;
   public static int startScore;
   public static int savedScore;
   public static int lives;
   public static int pickupCount;
   public static byte bonusPickupCount;
   /** critters eaten in this stage */
   public static final Board inventory = new Board();
   public byte count;
   public static int drops;
   public static int maxDrops;
   public static int offsetX;
   public static int offsetY;
   /** the height of a row */
   public static int spacing;
   public static int currentColumn;
   public static int scoreOffsetY = 12;
   public static int stageCount;
   public static boolean[] cleared = new boolean[60];
   public static boolean[] completed = new boolean[60];
   public static boolean gameOverShown;
   /** progress changed at a stage end and is not saved yet */
   public static boolean unsaved;
   public static int pendingWorld;
   public static int startStage;
   public static int prevStage;
   public static int prevLevel;
   public static int nextStage = 20;
   public static int extra;
   public static int extraValue;
   public static int rank;
   public static int tier;
   public static int slotIndex;
   public static byte selectedIndex;
   public static int[] bank = new int[24];
   public static int[] bankLabels = new int[24];
   public static int targetX;
   public static int targetY;
   public static int viewHeight;
   public static int minOffsetY;
   public static int spawnY;
   private static int quota;
   private static int colours;
   private static final boolean[][] marks = new boolean[ROWS][7];

   static {
      clearProgress();
   }

   /** Clears the levels reached, the continue points and the records. */
   public static void clearProgress() {
      rank = tier = slotIndex = extra = extraValue = bonus = sub = 0;
      nextStage = 20;
      for (int i = 0; i < 60; ++i) {
         completed[i] = cleared[i] = false;
      }
      for (int i = 0; i < 24; ++i) {
         bank[i] = 1000 * (8 - i % 8);
         bankLabels[i] = 10;
      }
   }

   /**
    * After the results of a stage end, Biggs stands at home again, descending, so that his update
    * moves on to what follows. Otherwise the board is cleared.
    */
   public static void reset() {
      if (state == 8 && !gameOverShown && sprite != null) {
         if (stage == 16 && level + 1 >= rank && rank < 60) {
            ++rank;
            GameCanvas.game.save();
         }
         stageCount = rank;
         sprite.curY = sprite.nextY = sprite.destY = BiggsTongue.homeY;
         sprite.flags = 2L;
         return;
      }
      clearBoard();
      GameCanvas.setBackdrop(0);
      sprite = scoreSprite = null;
      state = 0;
      stage = 14;
      lives = 3;
      gameOverShown = false;
      unsaved = false;
   }

   private static void clearBoard() {
      for (int r = 0; r < ROWS; ++r) {
         for (int c = 0; c < cols; ++c) {
            cells[r][c] = null;
         }
      }
      for (int i = 0; i < actors.length; ++i) {
         actors[i] = null;
      }
      ParticleSystem.freeAll();
   }

   /** Starts a board of game type at index with score sc. */
   public static void enter(final int type, final int index, final int sc) {
      clearBoard();
      stage = (byte) type;
      level = (byte) index;
      score = startScore = sc;
      state = 1;
      frameCounter = powerFlags = drops = hitCount = pickupCount = 0;
      bonusPickupCount = 0;
      inventory.count = 0;
      gameOverShown = false;
      timeLeft = 24;
      if (lives <= 0) {
         lives = 3;
      }
      if (type != 15) {
         GameCanvas.inGame = true;
      }
      colours = type == 15 ? 3 : type == 18 ? 5 : 4;
      quota = type == 15 ? 9 + 3 * index : type == 18 ? Integer.MAX_VALUE : 24 + 3 * index;
      maxDrops = 20;
      for (int r = 0; r < (type == 15 ? 2 : 3 + index % 3); ++r) {
         for (int c = 0; c < cols; ++c) {
            cells[r][c] = new Actor(0, GameCanvas.random(colours), 0, 59, columnX(c), rowY(r), columnX(c), rowY(r), 0, 0, 0);
         }
      }
      sprite = scoreSprite = new BiggsTongue(-16);
      GameCanvas.setBackdrop(0);
      if (type == 16) {
         selectedIndex = (byte) index;
         stageCount = rank;
      }
      if (type == 17 && mode == 127) {
         bonus = index;
         sub = sc;
      }
      if (mode == 20) {
         if (type == 20) {
            nextStage = 20;
            extra = index;
            extraValue = sc;
            GameCanvas.game.save();
         }
         // The story board after this one; every fourth is followed by a level (16) or a
         // challenge stage (17), which pause can skip.
         prevStage = 20;
         prevLevel = type == 15 ? 0 : extra + 1;
         final boolean side = type == 20 && index % 4 == 3;
         pendingWorld = side ? 16 + index / 4 % 2 : prevStage;
         startStage = side ? index / 4 : prevLevel;
      }
      GameCanvas.playTrack(1 + type % 4);
   }

   public static int rowY(final int r) {
      return groundY + r * spacing;
   }

   private static int columnX(final int c) {
      return boardLeft + GameCanvas.columnOffset(c);
   }

   /** One frame of play. */
   public static void tick() {
      ++frameCounter;
      for (int c = 0; c < cols; ++c) {
         offsets[0][c] = offsets[1][c];
         if (offsets[1][c] > 0) {
            --offsets[1][c];
         }
      }
      final BiggsTongue b = sprite;
      b.update();
      if (sprite != b) {
         return;
      }
      for (int r = 0; r < ROWS; ++r) {
         for (int c = 0; c < cols; ++c) {
            if (cells[r][c] != null) {
               cells[r][c].update();
            }
         }
      }
      for (int i = 0; i < actors.length; ++i) {
         if (actors[i] != null && !inGrid(actors[i])) {
            actors[i].update();
         }
      }
      compact();
      switch (state) {
         case 2:
            if (timeLeft-- == 24) {
               ParticleSystem.spawnWave(43, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8, 0);
            }
            if (timeLeft <= 0) {
               ParticleSystem.spawnWave(44, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8, 0);
               state = 3;
               timeLeft = dropInterval();
            }
            break;
         case 3:
            if (pickupCount >= quota) {
               stageClear();
               break;
            }
            if (--timeLeft <= 0) {
               addRow();
            }
            // A piece on the last row, pushed or spat there, has reached Biggs.
            for (int c = 0; c < cols && state == 3; ++c) {
               if (cells[ROWS - 1][c] != null) {
                  b.mouthActor = null;
                  b.collapse();
                  state = 7;
                  frameCounter = 0;
               }
            }
            if (stage != 15 && frameCounter % 150 == 0 && actorCount() == 0) {
               final int y = rowY(ROWS - 2);
               final Actor critter = new Actor(1, 5, 0, 23, -8, y, -8, y, 8, 2, 0);
               critter.boardY = 127;
               addActor(critter);
            }
            break;
         case 7:
            if (frameCounter == 20) {
               b.flags |= 1L;
               b.destY = -24;
               b.speed = BiggsTongue.baseSpeed;
            }
            if (frameCounter == 60) {
               fail();
            }
            break;
      }
   }

   private static int dropInterval() {
      return Math.max(60, (stage == 15 ? 240 : 150) - 5 * level - 3 * drops);
   }

   private static int actorCount() {
      int n = 0;
      for (int i = 0; i < actors.length; ++i) {
         if (actors[i] != null) {
            ++n;
         }
      }
      return n;
   }

   /** A new row at the top pushes every column down. */
   private static void addRow() {
      timeLeft = dropInterval();
      ++drops;
      if (stage == 18 && drops % 10 == 0) {
         ++level;
      }
      for (int c = 0; c < cols; ++c) {
         for (int r = ROWS - 1; r > 0; --r) {
            if (cells[r - 1][c] != null) {
               moveTo(cells[r - 1][c], r, 2L);
            }
         }
         final Actor a = new Actor(0, GameCanvas.random(colours), 0, 59, columnX(c), rowY(-1), columnX(c), rowY(0), 2, 4, 0);
         a.boardY = 0;
         cells[0][c] = a;
      }
   }

   /** Moves a grid piece to row r, sliding it with the direction flag (1 up, 2 down). */
   private static void moveTo(final Actor a, final int r, final long dir) {
      cells[a.boardY][a.boardX] = null;
      cells[r][a.boardX] = a;
      a.boardY = (byte) r;
      a.destY = (short) rowY(r);
      // A piece still flying to its place keeps its flight.
      if ((a.flags & 0x2000L) == 0) {
         a.flags = a.flags & ~3L | dir;
         a.speed = 4;
      }
   }

   /** Pieces below a gap move up into it. */
   private static void compact() {
      for (int c = 0; c < cols; ++c) {
         for (int r = 0, top = 0; r < ROWS; ++r) {
            final Actor a = cells[r][c];
            if (a != null && (a.flags & 0x200L) == 0) {
               if (r > top) {
                  moveTo(a, top, 1L);
               }
               ++top;
            } else if (a != null) {
               top = r + 1;
            }
         }
      }
   }

   private static void stageClear() {
      state = 8;
      unsaved = true;
      if (stage == 16) {
         completed[level] = cleared[level] = true;
      }
      sprite.mouthActor = null;
      sprite.flags = 0x21L;
      sprite.destY = -24;
      sprite.speed = BiggsTongue.baseSpeed;
      sprite.setState(9);
   }

   /** After a collapse: another try while lives last, else the game is over. */
   private static void fail() {
      if (stage == 18) {
         state = 8;
         unsaved = true;
         MenuController.buildResults(18);
         return;
      }
      if (--lives > 0) {
         enter(stage, level, startScore);
         return;
      }
      state = 9;
      if (stage == 16) {
         MenuController.buildResults(16);
      } else {
         MenuController.openDialog(110 + GameCanvas.random(5), 2);
      }
   }

   /** The lowest piece of a column, or null. */
   public static Actor actorAt(final int column) {
      for (int r = ROWS - 1; r >= 0; --r) {
         if (cells[r][column] != null) {
            return cells[r][column];
         }
      }
      return null;
   }

   /** Puts a spat piece below the column's lowest piece, where it flies to. */
   public static void placeActor(final Actor actor) {
      final Actor lowest = actorAt(actor.boardX);
      final int r = lowest == null ? 0 : lowest.boardY + 1;
      actor.boardY = (byte) r;
      actor.destY = (short) rowY(r);
      cells[r][actor.boardX] = actor;
   }

   /** A spat piece has arrived: three or more touching pieces of its colour pop. */
   public static void settle(final Actor actor) {
      final int n = mark(actor.boardY, actor.boardX, actor.subtype);
      for (int r = 0; r < ROWS; ++r) {
         for (int c = 0; c < cols; ++c) {
            if (marks[r][c] && n >= 3) {
               cells[r][c].flags |= 0x220L;
               cells[r][c].timer = 3;
            }
            marks[r][c] = false;
         }
      }
      if (n < 3) {
         return;
      }
      ++hitCount;
      pickupCount += n;
      final int points = 10 * n * hitCount;
      score += points;
      ParticleSystem.spawnWave(45, 3, actor.curX << 8, actor.curY << 8, points);
      if (n >= 5) {
         ++bonusPickupCount;
         targetX = GameCanvas.width - 16;
         targetY = 4;
         ParticleSystem.spawnWave(48, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8, 0);
      }
   }

   private static int mark(final int r, final int c, final int subtype) {
      if (r < 0 || r >= ROWS || c < 0 || c >= cols || marks[r][c] || cells[r][c] == null || cells[r][c].subtype != subtype || (cells[r][c].flags & 0x2200L) != 0) {
         return 0;
      }
      marks[r][c] = true;
      return 1 + mark(r - 1, c, subtype) + mark(r + 1, c, subtype) + mark(r, c - 1, subtype) + mark(r, c + 1, subtype);
   }

   public static boolean inGrid(final Actor a) {
      return a.boardY >= 0 && a.boardY < ROWS && a.boardX >= 0 && a.boardX < cols && cells[a.boardY][a.boardX] == a;
   }

   public static void addActor(final Actor actor) {
      for (int i = 0; i < actors.length; ++i) {
         if (actors[i] == null) {
            actors[i] = actor;
            return;
         }
      }
   }

   public static void removeActor(final Actor actor) {
      for (int i = 0; i < actors.length; ++i) {
         if (actors[i] == actor) {
            actors[i] = null;
         }
      }
   }

   public static void addFlags(final int flags) {
      powerFlags |= flags;
   }

   /**
    * Enters a finished run's score into the eight records of its game type (20 story, 17
    * challenge, 18 endless), labelled 8; true when it made the list.
    */
   public static boolean scoreFor(final int type) {
      final int base = type == 20 ? 0 : type == 17 ? 8 : type == 18 ? 16 : -1;
      if (base < 0 || score <= bank[base + 7]) {
         return false;
      }
      int i = base + 7;
      for (; i > base && bank[i - 1] < score; --i) {
         bank[i] = bank[i - 1];
         bankLabels[i] = bankLabels[i - 1];
      }
      bank[i] = score;
      bankLabels[i] = 8;
      return true;
   }
}
