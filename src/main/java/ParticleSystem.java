/*
 * Runs a fixed pool of 64 particles kept in parallel static arrays indexed by slot, where a type
 * of -1 marks a free slot and positions, velocities and accelerations are 8.8 fixed point. Callers
 * get slots through spawn or its wrappers: spawnWave turns an effect code into a batch of
 * particles, and spawnPattern lays out one glyph particle per character of GameCanvas's current
 * text. update advances each live slot once per call, counting up negative ages as start delays,
 * freeing expired or off-screen particles and applying per-type floor, bounce and wrap rules, then
 * bumps frameCount. render draws one layer per call and for several types also steers or damps the
 * particle, so drawing a layer twice in one frame would apply that steering twice. The remaining
 * helpers draw primitive shapes and look up or blend colours.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
    /**
     * Length of every per-slot array; allocate recycles a live slot once none are free, so
     * spawning never fails for lack of room.
     */
    public static final int MAX_PARTICLES = 64;

    // Positions, velocities and accelerations are 8.8 fixed point.
    public static byte[] type = new byte[MAX_PARTICLES];
    /**
     * Draw layer matched against render's layer argument; layer 3 is special: it is never culled
     * off screen, never landed on the floor by the default update rule, and never chosen for
     * recycling by allocate.
     */
    public static byte[] layer = new byte[MAX_PARTICLES];
    /**
     * Number of active updates; update frees the slot on the first call where age has reached it.
     */
    public static short[] lifeSpan = new short[MAX_PARTICLES];
    /**
     * Frames lived since activation. A negative value is a start delay: update only counts it up
     * and render skips the slot until it reaches 0.
     */
    public static short[] age = new short[MAX_PARTICLES];

    public static int[] x = new int[MAX_PARTICLES];
    public static int[] y = new int[MAX_PARTICLES];

    public static int[] velX = new int[MAX_PARTICLES];
    public static int[] velY = new int[MAX_PARTICLES];

    public static int[] accelX = new int[MAX_PARTICLES];
    public static int[] accelY = new int[MAX_PARTICLES];

    /**
     * Usually an RGB colour, but glyph types keep their character here, types 22 and 23 keep the
     * parent slot index, and types 24, 26, 28 to 31 keep offsets, frame selectors or radii.
     */
    public static int[] color = new int[MAX_PARTICLES];
    /**
     * Per-type extra value: a fixed-point destination x or bounce line for glyph types, a second
     * colour for many shape types, a pixel offset for types 5 and 24, or a flag for type 31.
     */
    public static int[] targetValue = new int[MAX_PARTICLES];

    /**
     * Counts update calls; drives the icon animation of type 31 and the one-in-ten spawning in
     * spawnWave code 60.
     */
    public static int frameCount = 0;

    /**
     * Does nothing; slots are only marked free by freeAll.
     */
    public static void init()
    {

    }

    /**
     * Marks every slot free; the other fields keep their old values until spawn overwrites them on
     * reuse.
     */
    public static final void freeAll()
    {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            free(i);
        }
    }

    /**
     * Only the type is reset, so an index kept elsewhere, such as a type 22 trail's parent index
     * in color, still reads the old slot data.
     */
    public static final void free(int i)
    {
        type[i] = -1;
    }

    // Returns a free slot, or recycles the oldest particle that is not on layer 3.
    public static final int allocate()
    {
        // idx tracks the oldest recyclable slot seen so far; replacing it needs a strictly greater
        // age, so among equal ages the lowest index wins.
        int idx = -1;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // The first free slot is returned at once, even when an older recyclable slot exists
            // elsewhere.
            if(type[i] < 0) {
                return i;
            }
            else if(layer[i] != 3) {
                if(idx == -1) {
                    idx = i;
                }
                else if(age[i] > age[idx]) {
                    idx = i;
                }
            }
        }

        // Reached only when every slot is live and on layer 3; slot 63 is then taken over anyway.
        if(idx == -1) {
            idx = MAX_PARTICLES - 1;
        }

        // The victim is marked free before handing it out; spawn then writes every field of it.
        free(idx);
        return idx;
    }

    /**
     * Same as spawn with color and targetValue both 0, for types that read neither or have them
     * filled in afterwards.
     */
    public static final int spawnDefault(int type, int layer, int lifeSpan, int x, int y, int velX, int velY, int accelX, int accelY)
    {
        return spawn(type, layer, lifeSpan, x, y, velX, velY, accelX, accelY, 0, 0);
    }

    /**
     * Takes a slot from allocate, which may recycle another live particle, and writes every
     * per-slot field with age 0. Values are narrowed by the casts, so a type above 127 or a
     * lifeSpan above 32767 wraps. Returns the slot so callers can add start delays by lowering
     * age.
     */
    public static final int spawn(int type, int layer, int lifeSpan, int x, int y, int velX, int velY, int accelX, int accelY, int color, int targetValue)
    {
        int i = allocate();

        ParticleSystem.type[i] = (byte) type;
        ParticleSystem.layer[i] = (byte) layer;
        ParticleSystem.lifeSpan[i] = (short) lifeSpan;
        ParticleSystem.age[i] = 0;

        ParticleSystem.x[i] = x;
        ParticleSystem.y[i] = y;
        ParticleSystem.velX[i] = velX;
        ParticleSystem.velY[i] = velY;
        ParticleSystem.accelX[i] = accelX;
        ParticleSystem.accelY[i] = accelY;
        ParticleSystem.color[i] = color;
        ParticleSystem.targetValue[i] = targetValue;
        return i;
    }

    // Spawns one particle per character of the current text, centered on x.
    public static final int spawnPattern(int type, int layer, int x, int y)
    {
        // i stays 0 if the text is empty or the type is not handled; otherwise it ends as the slot
        // of the last character.
        int i = 0;
        // drawMode 2 is set before any width is measured, the same mode each glyph type sets
        // before drawing.
        GameCanvas.drawMode = 2;
        // Glyphs overlap by 2 pixels: each character advances by its width minus 2.
        int spacing = -2;
        int totalWidth = 0;
        for (int j = 0; j < GameCanvas.charCount; j++) {
            // totalWidth is in pixels. Example: three characters 8 pixels wide give 3 * (8 - 2) =
            // 18.
            totalWidth += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
        }
        // x arrives in fixed point and is turned into pixels before centring; spawnX is the
        // string's left edge in pixels. With x = 160 << 8 and totalWidth 18, spawnX = 160 - 9 =
        // 151.
        int spawnX = (x >> 8) - (totalWidth >> 1);
        // Keeps the string on screen; the right-edge check runs last, so for text wider than the
        // screen it wins and spawnX ends negative.
        if(spawnX < 0) {
            spawnX = 0;
        }
        if(spawnX > GameCanvas.width - totalWidth) {
            spawnX = GameCanvas.width - totalWidth;
        }

        // type selects layout and motion; each case spawns one particle per character and stores
        // the character in color for render to draw.
        switch(type) {
            case 70:
            {
                // Frees any type 0 glyphs already live, so a new bouncing string replaces the
                // previous one instead of overlapping it.
                for (int j = 0; j < MAX_PARTICLES; j++) {
                    if(ParticleSystem.type[j] == 0) {
                        ParticleSystem.type[j] = -1;
                    }
                }

                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // Each glyph is thrown up at 12 pixels per frame under 4 pixels per frame
                    // squared of gravity; targetValue keeps the start y as the line render bounces
                    // it on.
                    i = spawn(0, layer, 16, spawnX << 8, y, 0, -3072, 0, 1024, GameCanvas.chars[j], y);
                    // Character j waits j frames and its lifeSpan shrinks by j, so letters start
                    // in turn but expire together: for j = 3, age -3 and lifeSpan 13 give 3 delay
                    // updates plus 13 active ones, 16 in all.
                    age[i] -= j;
                    lifeSpan[i] -= j;
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                }
                break;
            }

            case 71:
            {
                //center pattern
                int centerX = spawnX + totalWidth / 2 << 8;
                // centerX above parses as (spawnX + totalWidth / 2) << 8, because + binds tighter
                // than <<, so it is the string's middle in fixed point.
                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // Every glyph starts at the centre moving at half the distance to its own
                    // place per frame; targetValue holds that place's fixed-point x, which render
                    // case 1 steers onto.
                    i = spawn(1, layer, 12, centerX, y, (spawnX << 8) - centerX >> 1, 0, 0, 0,
                        GameCanvas.chars[j], spawnX << 8);
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                }
                break;
            }

            case 72:
            case 77:
            {
                //sequence
                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // Type 2 glyphs stay put and shake; render switches them to falling once age
                    // passes half the lifeSpan.
                    i = spawn(2, layer, 16, spawnX << 8, y, 0, 0, 0, 0, GameCanvas.chars[j], 0);
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                    // Code 77 starts the glyph at age 8, half its lifeSpan of 16, so it skips the
                    // shaking and starts falling at once.
                    if(type == 77) {
                        age[i] = (short) (lifeSpan[i] >> 1);
                    }
                }
                break;
            }

            case 73:
            case 74:
            {
                //slide in from the side
                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // Code 73 starts each glyph one screen width plus j pixels to the right of its
                    // place and moves it left at 32 pixels per frame; code 74 mirrors this from
                    // the left. targetValue is the resting x in fixed point, where render case 3
                    // or 4 eases it in.
                    i = spawn(type == 73 ? 3 : 4, layer, 32,
                        (type == 73 ? spawnX + GameCanvas.width + j : spawnX - GameCanvas.width - j) << 8, y,
                        (type == 73 ? -32 : 32) << 8, 0, 0, 0, GameCanvas.chars[j], spawnX << 8);
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                }
                break;
            }

            case 75:
            {
                // Unlike case 71, centerX here stays in pixels since no shift follows.
                int centerX = spawnX + totalWidth / 2;
                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // targetValue is the glyph's pixel offset from the string centre, which render
                    // case 5 uses as the radius of its swing.
                    i = spawn(5, layer, 16, spawnX << 8, y, 0, 0, 0, 0, GameCanvas.chars[j], spawnX - centerX);
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                }
                break;
            }

            case 76:
            {
                //random
                for (int j = 0; j < MAX_PARTICLES; j++) {
                    // Frees existing type 6 glyphs first, as case 70 does for type 0.
                    if(ParticleSystem.type[j] == 6) {
                        ParticleSystem.type[j] = -1;
                    }
                }

                for (int j = 0; j < GameCanvas.charCount; j++) {
                    // Each type 6 glyph rests at its place in the string; render draws it
                    // displaced towards Board.targetX and Board.targetY by an amount that shrinks
                    // with age.
                    i = spawn(6, layer, 16, spawnX << 8, y, 0, 0, 0, 0, GameCanvas.chars[j], GameCanvas.random(360));
                    spawnX += GameCanvas.charWidth(GameCanvas.chars[j]) + spacing;
                }
                break;
            }

            default:
                break;
        }

        return i;
    }

    /**
     * Same as spawnWave with value 0, so palette effects use palette 0 and number effects show 0.
     */
    public static final int spawnWaveAt(int type, int layer, int x, int y)
    {
        return spawnWave(type, layer, x, y, 0);
    }

    /**
     * Effect dispatcher: type is an effect code, and most codes expand into a burst of particle
     * types with random velocities. value selects a palette, a count, a number to show or a size
     * depending on the code. Returns the slot last stored in i; code 57 never sets it and returns
     * 0, and unknown codes spawn one plain particle of that type.
     */
    public static final int spawnWave(int type, int layer, int x, int y, int value)
    {
        int color1 = 0;
        int color2 = 0;
        int i = 0;

        // The three shades of palette value are looked up for every code whether or not the case
        // uses them; palette 5 gives -1 for each.
        int dark = paletteColor(value, 0);
        int mid = paletteColor(value, 1);
        int light = paletteColor(value, 2);

        int j;

        switch(type) {
            case 40:
            {
                // Ten shards: the first five are type 15 spirals and the rest type 16 streaks,
                // alternating between the dark/mid and mid/light colour pairs.
                for (j = 0; j < 10; j++)
                {
                    color1 = j % 2 == 0 ? dark : mid;
                    color2 = j % 2 == 0 ? mid : light;
                    int velX = randomSigned(3584);
                    // Vertical speed is biased upward by one pixel per frame, and each shard
                    // starts one frame's travel away from the centre.
                    int velY = randomSigned(1792) - 256;
                    i = spawn(j < 5 ? 15 : 16, layer, GameCanvas.randomRange(6, 12), x + velX, y + velY, velX, velY, 0, 128, color1, color2);

                    // The first three shards start at ages 0, -1 and -2, so they appear on
                    // consecutive frames.
                    if(j < 3) {
                        ParticleSystem.age[i] = (short) -j;
                    }

                    // With the second shard only, a flash (type 21) delayed by one frame and an
                    // expanding ring (type 18) are added; i points at the ring until the next
                    // shard.
                    if(j == 1) {
                        int dots = spawn(21, layer, 4, x, y, 0, 0, 0, 0, color1, color2);
                        ParticleSystem.age[dots] = -1;
                        i = spawn(18, layer, 7, x, y, 1536, 1536, 0, 0, color1, color2);
                    }
                }

                for (j = 0; j < 2; j++)
                {
                    int velX = randomSigned(768);
                    int velY = randomSigned(768);

                    // Two star sparkles drifting under light gravity; the second starts one frame
                    // later.
                    i = spawnDefault(17, layer, GameCanvas.randomRange(6, 10), x + 2 * velX, y + 2 * velY, velX, velY, 0, 64);
                    ParticleSystem.age[i] -= j;
                }

                // One call in three chains code 50 on layer 0 with Board.spawnY as its value,
                // which type 20 draws as its colour when non-zero.
                if(GameCanvas.random(3) == 0) {
                    spawnWave(50, 0, x, y, Board.spawnY);
                }
                break;
            }

            case 41:
            {
                // Five pairs of a type 25 blob and a type 15 spiral share a start point; the
                // spiral moves twice as fast, and both lose a quarter of their horizontal speed
                // per frame as acceleration and drift up by a quarter pixel per frame squared.
                for (j = 0; j < 5; j++)
                {
                    color1 = j % 2 == 0 ? dark : mid;
                    color2 = j % 2 == 0 ? mid : light;
                    int velX = randomSigned(1280);
                    int velY = randomSigned(1280);
                    spawn(25, layer, GameCanvas.randomRange(4, 10), x + 2 * velX, y + 2 * velY, velX, velY, -velX >> 2, -64, color1, color2);
                    spawn(15, layer, GameCanvas.randomRange(4, 10), x + 2 * velX, y + 2 * velY, 2 * velX, 2 * velY, -velX >> 2, -64, color1, color2);
                }

                int dots = spawn(21, layer, 4, x, y, 0, 0, 0, 0, mid, light);
                ParticleSystem.age[dots] = -1;

                // After the loop color1 and color2 still hold the j = 4 pair, dark and mid, so the
                // ring uses those.
                i = spawn(18, layer, 7, x, y, 1536, 1536, 0, 0, color1, color2);
                for (j = 0; j < 2; j++)
                {
                    int velX = randomSigned(768);
                    int velY = randomSigned(768);

                    i = spawnDefault(17, layer, GameCanvas.randomRange(6, 10), x + 2 * velX, y + 2 * velY, velX, velY, 0, 64);
                    ParticleSystem.age[i] -= j;
                }

                if(GameCanvas.random(3) == 0) {
                    spawnWave(50, 0, x, y, Board.spawnY);
                }
                break;
            }

            case 42:
            {
                // Fixed yellow ring and flash, independent of value.
                spawn(18, layer, 4, x, y, 2048, 2048, 0, 0, 0xFFFF33, 0xFFFF80);
                i = spawn(21, layer, 4, x, y, 0, 0, 0, 0, 0xFFFF33, 0xFFFF80);

                for (j = 0; j < 8; j++)
                {
                    int velX = randomSigned(1024);
                    int velY = randomSigned(1024);
                    i = spawnDefault(17, layer, 5, x + 2 * velX, y + 2 * velY, velX, velY, 0, 256);
                    // j >> 2 delays the last four stars by one frame: j = 0..3 give 0, j = 4..7
                    // give -1.
                    ParticleSystem.age[i] -= j >> 2;
                }
                break;
            }

            case 43:
                // Codes 43 to 48 replace GameCanvas's current text and lay it out through
                // spawnPattern; 43, 44 and 48 load fixed text entries and 45 to 47 show the number
                // value.
                GameCanvas.clearText();
                GameCanvas.loadText(12);
                i = spawnPattern(71, layer, x, y);
                break;

            case 44:
                GameCanvas.clearText();
                GameCanvas.loadText(11);
                i = spawnPattern(75, layer, x, y);
                break;

            case 45:
                GameCanvas.clearText();
                GameCanvas.loadNumber(value);
                i = spawnPattern(70, layer, x, y);
                break;

            case 46:
                GameCanvas.clearText();
                GameCanvas.loadNumber(value);
                i = spawnPattern(72, layer, x, y);
                break;

            case 47:
                GameCanvas.clearText();
                GameCanvas.loadNumber(value);
                i = spawnPattern(77, layer, x, y);
                break;

            case 48:
                GameCanvas.clearText();
                GameCanvas.loadText(14);
                i = spawnPattern(76, layer, x, y);
                break;

            case 49:
            {
                // Twelve shards thrown upward only, since velY is never positive, in palette 6
                // whatever value is; the first four use the darker pair.
                for (j = 0; j < 12; j++)
                {
                    int velX = randomSigned(2048);
                    int velY = -GameCanvas.random(2560);
                    color1 = j < 4 ? paletteColor(6, 0) : paletteColor(6, 1);
                    color2 = j < 4 ? paletteColor(6, 1) : paletteColor(6, 2);
                    spawn(j < 6 ? 15 : 16, layer, GameCanvas.randomRange(6, 12), x + velX, y + velY, velX, velY, 0, 512, color1, color2);
                }
                i = spawn(18, layer, 7, x, y, 1536, 1536, 0, 0, color1, color2);
                break;
            }

            case 50:
                // A type 20 particle lasting 100 frames, falling at roughly 0.5 to 2 pixels per
                // frame with a random sideways push; value becomes its colour, 0 meaning render's
                // default colours.
                i = spawn(20, layer, 100, x, y, 0, GameCanvas.randomRange(128, 512), GameCanvas.random(2048) - 1024, 0, value, 0);
                break;

            case 51:
            {
                // value is a pixel radius, shifted into fixed point before a random offset is
                // picked in each axis. The particle goes on layer 0 whatever layer is passed.
                int offsetX = randomSigned(value << 8);
                int offsetY = randomSigned(value << 8);
                int innerColor = paletteColor(6, 0);
                i = spawn(19, 0, 4, x + offsetX, y + offsetY, 0, 0, 0, 0, paletteColor(6, 1), innerColor);
                break;
            }

            case 52:
            {
                // Three grey blob and spiral pairs built as in code 41.
                for (j = 0; j < 3; j++)
                {
                    int velX = randomSigned(1280);
                    int velY = randomSigned(1280);
                    spawn(25, layer, GameCanvas.randomRange(4, 10), x + 2 * velX, y + 2 * velY, velX, velY, -velX >> 2, -64, 0x666666, 0x888888);
                    i = spawn(15, layer, GameCanvas.randomRange(4, 10), x + 2 * velX, y + 2 * velY, 2 * velX, 2 * velY, -velX >> 2, -64, 0x666666, 0x888888);
                }

                for (j = 0; j < 7; j++)
                {
                    int velX = randomSigned(2560);
                    int velY = randomSigned(2560);
                    // Type 24 particles do not move; their color and targetValue get the random
                    // offset in pixels instead of colours, and render draws trailing circles along
                    // it.
                    i = spawnDefault(24, layer, 4, x + (velX >> 1), y + (velY >> 1), 0, 0, 0, 0);
                    ParticleSystem.color[i] = velX >> 8;
                    ParticleSystem.targetValue[i] = velY >> 8;
                }

                for (j = 0; j < 7; j++)
                {
                    int velX = randomSigned(2560);
                    int velY = randomSigned(2560);
                    // Seven type 13 particles moving outward in a fixed colour pair.
                    i = spawn(13, layer, GameCanvas.randomRange(4, 8), x + velX, y + velY, velX, velY, 0, 0, 15574348, 0x333333);
                }
                break;
            }

            case 53:
            {
                // Width of icon frame 436, from the same frameTable column render uses to centre
                // icons.
                short width = GameCanvas.frameTable[436][2];
                // Moves left one frame width per update; lifeSpan is 5 plus the steps needed to
                // reach GameCanvas.leftX. Example: pixel x 100, leftX 20 and a 16-pixel frame give
                // 5 + 80 / 16 = 10. update stops it at leftX and leaves a type 22 particle at each
                // step before that.
                i = spawnDefault(91, layer, 5 + ((x >> 8) - GameCanvas.leftX) / width, x, y, -width << 8, 0, 0, 0);
                break;
            }

            case 54:
            {
                short width = GameCanvas.frameTable[436][2];
                // Mirror of code 53, moving right towards the screen width minus rightPad.
                i = spawnDefault(92, layer, 5 + (GameCanvas.width - GameCanvas.rightPad - (x >> 8)) / width, x, y, width << 8, 0, 0, 0);
                break;
            }

            case 55:
            {
                // Sixteen pale yellow blob and spiral pairs, each thrown upward at between about 5
                // and 10 pixels per frame.
                for (j = 0; j < 16; j++)
                {
                    int velX = randomSigned(1280);
                    int velY = -(GameCanvas.random(1280) + 1280);
                    spawn(25, layer, GameCanvas.randomRange(4, 10), x + 2 * velX, y + 2 * velY, velX, velY, -velX >> 2, -64, 0xFFFF88, 0xEEEE44);
                    i = spawn(15, layer, GameCanvas.randomRange(4, 10), x + 1 * velX, y + 1 * velY, 2 * velX, 2 * velY, -velX >> 2, -64, 0xFFFF88, 0xEEEE44);
                }
                break;
            }

            case 56:
            {
                color1 = paletteColor(6, 0);
                color2 = paletteColor(6, 1);
                int add = 5;

                // lifeSpan is 5, 6 or 7 depending on which group value falls in; any other value
                // keeps 5.
                if (value == 0 || value == 3 || value == 5)
                {
                    add = 5;
                }

                if (value == 1 || value == 7 || value == 6)
                {
                    add = 6;
                }

                if (value == 2 || value == 8 || value == 4)
                {
                    add = 7;
                }
                int velX = randomSigned(512);
                int velY = randomSigned(512);

                // value goes into color, which render case 26 adds to icon frame 443; the particle
                // is on layer 0 whatever layer is passed.
                i = spawn(26, 0, add, x, y, velX, velY, 0, 0, value, 0);
                break;
            }

            case 57:
            {
                // Each call adds one star on a circle around x, y at an angle that advances with
                // the game's frame counter, so repeated calls trace the circle.
                int tick = GameCanvas.game.frame;
                // radius is the larger half of Actor.sizes[2]: for 7 it is 7 - 3 = 4.
                int radius = Actor.sizes[2] - (Actor.sizes[2] >> 1);
                // A flash is added only on frames divisible by 10.
                if(tick % 10 == 0) {
                    spawn(21, 0, 4, x, y, 0, 0, 0, 0, 0xFFFF33, 0xFFFF80);
                }
                spawnDefault(17, 0, 4, x + radius * GameCanvas.sin(tick << 5), y + radius * GameCanvas.cos(tick << 5), 0, 0, 0, 0);
                break;
            }

            case 58:
            {
                // A yellow ring, then eight sparks thrown upward in value's accent colour, then
                // eight twinkles; in both loops j >> 2 delays the second group of four by one
                // frame.
                i = spawn(18, layer, 7, x, y, 1536, 1536, 0, 0, 0xFFFF33, 0xFFFF80);

                for (j = 0; j < 8; j++)
                {
                    int velX = randomSigned(1792);
                    int velY = -GameCanvas.random(1792);
                    i = spawn(27, layer, GameCanvas.randomRange(6, 12), x + velX, y + velY, velX, velY, 0, 128, accentColor(value), 0);
                    ParticleSystem.age[i] -= j >> 2;
                }

                for (j = 0; j < 8; j++)
                {
                    int velX = randomSigned(1024);
                    int velY = randomSigned(1024);
                    i = spawnDefault(14, layer, 5, x + 2 * velX, y + 2 * velY, velX, velY, 0, 256);
                    ParticleSystem.age[i] -= j >> 2;
                }
                break;
            }

            case 59:
            {
                for (j = 0; j < 2; j++)
                {
                    // Two twinkles at random points in a box Actor.sizes[2] by Actor.sizes[3]
                    // pixels centred on x, y.
                    i = spawnDefault(14, layer, 5, x + (randomSigned(Actor.sizes[2] << 8) >> 1), y + (randomSigned(Actor.sizes[3] << 8) >> 1), 0, 0, 0, 0);
                }
                break;
            }

            case 60:
            {
                // value is the number of clouds. Each cloud is three particles copied from the
                // first one's slot: the same lifeSpan, position, base radius (color) and swell
                // (targetValue), on layers 1, 0 and 3, so render cases 28 to 30 each draw one puff
                // on its own layer.
                int count = value;
                for (j = 0; j < count; j++)
                {
                    i = spawn(28, 1, GameCanvas.randomRange(6, 12), x + randomSigned(4096), y + randomSigned(3072), 0, 0, 0, 0, GameCanvas.randomRange(8, 12), GameCanvas.randomRange(16, 24));
                    spawn(29, 0, lifeSpan[i], ParticleSystem.x[i], ParticleSystem.y[i], 0, 0, 0, 0, color[i], targetValue[i]);
                    spawn(30, 3, lifeSpan[i], ParticleSystem.x[i], ParticleSystem.y[i], 0, 0, 0, 0, color[i], targetValue[i]);
                }

                // Tested against this class's frameCount, so a type 31 particle is added only when
                // update has run a multiple of 10 times. color 0 to 3 picks its animation, and
                // targetValue 1 means update neither bounces it nor frees it on contact.
                if(frameCount % 10 == 0)
                {
                    int velX = randomSigned(1536);
                    int velY = randomSigned(1536);
                    i = spawn(31, 0, 8, x + 2 * velX, y + 2 * velY, velX, velY, -velX >> 2, -velY >> 2, GameCanvas.randomRange(0, 3), 1);
                }

                if(GameCanvas.random(2) == 0)
                {
                    int velX = randomSigned(1280);
                    int velY = randomSigned(1280);
                    // Half the calls add a pale spiral on layer 3, which update never culls.
                    i = spawn(15, 3, GameCanvas.randomRange(4, 10), x + 4 * velX, y + 2 * velY, 2 * velX, 2 * velY, -velX >> 2, -64, 15262169, 15461355);
                }

                if(GameCanvas.random(2) == 0)
                {
                    int velX = randomSigned(1536);
                    int velY = randomSigned(1536);
                    i = spawnDefault(17, 0, GameCanvas.randomRange(6, 10), x + 2 * velX, y + 2 * velY, velX, velY, 0, 64);
                }
                break;
            }

            case 61:
            {
                // A single shard thrown up and to the left from a random point near x, y.
                int startX = x + randomSigned(1024);
                int startY = y + randomSigned(1024);
                int velX = -GameCanvas.randomRange(1024, 2048);
                int velY = -GameCanvas.randomRange(1024, 2048);
                i = spawn(16, layer, GameCanvas.randomRange(6, 12), startX + velX, startY + 2 * velY, velX, velY, 0, 512, mid, light);
                // A small type 12 streak is added only when the randomised startX is divisible by
                // 3.
                if(startX % 3 == 0) {
                    spawn(12, layer, 6, startX, startY, randomSigned(1024), randomSigned(1024), 0, 128, mid, light);
                }
                break;
            }

            default:
            {
                // Unknown codes spawn that particle type directly, at rest for 10 frames.
                i = spawnDefault(type, layer, 10, x, y, 0, 0, 0, 0);
                break;
            }
        }
        return i;
    }


    public static final void update()
    {
        // Each slot goes through a fixed order: skip if free, count down a delay, expire, cull,
        // integrate, apply type rules, then age.
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            if(type[i] == -1)
            {
                continue;
            }

            // A delayed particle neither moves nor ages towards its lifeSpan until age reaches 0.
            if(age[i] < 0)
            {
                age[i]++;
                continue;
            }

            // Expiry is checked before movement, so after its delay a particle moves exactly
            // lifeSpan times unless a rule resets its age.
            if(age[i] >= lifeSpan[i])
            {
                free(i);
                continue;
            }

            // particles on layer 3 are never culled off screen
            if(!((((x[i] >> 8) >= -GameCanvas.margin && (x[i] >> 8) <= (GameCanvas.width + GameCanvas.margin))
                && ((y[i] >> 8) >= -GameCanvas.spawnRangeY && (y[i] >> 8) <= (GameCanvas.height + GameCanvas.height)))
                || layer[i] == 3))
            {
                // The kept area reaches GameCanvas.margin past each side in x and runs from
                // -spawnRangeY to twice the screen height in y; anything outside it not on layer 3
                // is freed.
                free(i);
                continue;
            }

            // Acceleration is added to velocity first, so the new velocity moves the particle this
            // same update. Example: velY -3072 with accelY 1024 moves y by -2048, 8 pixels up.
            velX[i] += accelX[i];
            velY[i] += accelY[i];

            x[i] += velX[i];
            y[i] += velY[i];

            // Codes 90 and above are the edge runners spawned by spawnWave codes 53 and 54.
            if(type[i] >= 90)
            {
                switch(type[i])
                {
                    case 91:
                    {
                        // Once at or past leftX the runner is pinned there, stops, and leaves no
                        // more trail until its lifeSpan ends.
                        if(x[i] <= GameCanvas.leftX << 8)
                        {
                            velX[i] = 0;
                            x[i] = GameCanvas.leftX << 8;
                            break;
                        }
                        // Each moving step leaves a type 22 particle whose color holds this slot's
                        // index, so render can follow this runner. The spawn may recycle any slot,
                        // including one this loop has not reached yet.
                        spawn(22, 0, 5, x[i], y[i], 0, 0, 0, 0, i, 0);
                        break;
                    }
                    case 92:
                    {
                        // Mirror of 91 against the screen width minus rightPad.
                        if(x[i] >= (GameCanvas.width - GameCanvas.rightPad) << 8)
                        {
                            velX[i] = 0;
                            x[i] = (GameCanvas.width - GameCanvas.rightPad) << 8;
                            break;
                        }
                        spawn(23, 0, 5, x[i], y[i], 0, 0, 0, 0, i, 0);
                        break;
                    }
                    default:
                        break;
                }
            }

            switch(type[i])
            {
                case 14:
                {
                    // Each slot has its own floor, 10 to 14 pixels above the bottom by i % 5, so
                    // resting particles do not line up.
                    if(y[i] >> 8 > GameCanvas.height - 10 - (i % 5))
                    {
                        y[i] = (GameCanvas.height - 10 - (i % 5)) << 8;
                        // Bounces back at half speed: velY 1024 becomes -512.
                        velY[i] = -velY[i] >> 1;
                    }
                    break;
                }

                case 18:
                {
                    // Undoes this update's move, so the ring stays put; render uses its velocity
                    // only as a size factor.
                    x[i] -= velX[i];
                    y[i] -= velY[i];
                    break;
                }

                case 31:
                {
                    // With targetValue 0 the particle bounces off its floor and its age restarts,
                    // so it does not expire while it keeps bouncing.
                    if((targetValue[i]) == 0 && y[i] >> 8 > GameCanvas.height - 10 - (i % 5))
                    {
                        age[i] = 0;
                        velY[i] *= -1;
                    }

                    // Tests a one-pixel box at the particle against Board.sprite's hitbox.
                    if(GameCanvas.hitTest((Board.sprite.getHitbox()), (x[i] >> 8), (y[i] >> 8),
                        (x[i] >> 8) + 1, (y[i] >> 8) + 1))
                    {
                        // On contact bit 0x800000 of the sprite's flags is cleared and bit 0x100
                        // set; only a particle with targetValue 0 is used up.
                        Board.sprite.flags &= (~0x800000L);
                        Board.sprite.flags |= 0x100L;

                        if((targetValue[i]) == 0)
                        {
                            ParticleSystem.free(i);
                        }
                    }
                }
                // falls through to the wrap-around check
                case 32:
                case 33:
                {
                    // wrap back to the left edge once past the right side
                    if(x[i] >> 8 > GameCanvas.width + 20)
                    {
                        // Re-enters at least 20 pixels left of the screen at a random height, with
                        // age reset so it does not expire.
                        x[i] = (-20 - GameCanvas.random(20)) << 8;
                        y[i] = GameCanvas.random(GameCanvas.spawnRangeY) << 8;
                        age[i] = 0;
                    }
                    break;
                }

                default:
                {
                    // Particles not on layer 3 land on their slot's floor: vertical motion stops
                    // and horizontal speed halves on each update spent there, 1024 then 512 then
                    // 256.
                    if(layer[i] != 3 && y[i] >> 8 > GameCanvas.height - 10 - (i % 5))
                    {
                        y[i] = (GameCanvas.height - 10 - (i % 5)) << 8;
                        velY[i] = 0;
                        velX[i] = velX[i] >> 1;
                    }

                    break;
                }
            }


            // Also reached after a type 31 contact free; the slot's type is already -1, so only
            // its age changes.
            age[i]++;
        }
        // Counted once per update call, however many slots are live.
        frameCount++;
    }

    public static final void render(Graphics g, int layer)
    {
        // Graphics state is reset here and again after each glyph or icon draw; shape cases set
        // their own colour.
        GameCanvas.resetGraphics(g);
        // frame is declared outside the loop, so a case that sets no frame uses the value left by
        // an earlier particle in this call.
        int frame = -1;
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            if(type[i] == -1)
            {
                continue;
            }

            // Only particles on the requested layer are drawn, so each layer in use needs its own
            // call.
            if(ParticleSystem.layer[i] != layer)
            {
                continue;
            }

            if(age[i] < 0)
            {
                continue;
            }

            // velX2 and velY2 hold the particle's pixel position; vel2X, vel2Y and accelX2,
            // accelY2 hold velocity and acceleration cut to whole pixels.
            int velX2 = x[i] >> 8;
            int velY2 = y[i] >> 8;

            int vel2X = (velX[i] >> 8);
            int vel2Y = (velY[i] >> 8);

            int accelX2 = (accelX[i] >> 8);
            int accelY2 = (accelY[i] >> 8);
            int angle = 0;
            int radius = 0;

            switch(type[i])
            {
                case 0:
                {
                    // bounce on the target line
                    if((y[i]) > (targetValue[i]))
                    {
                        // Clamps to the line and reflects at three quarters speed: velY 2048
                        // becomes -1536. This happens only while the layer is drawn.
                        y[i] = (targetValue[i]);
                        velY[i] = (-(velY[i] * 3) >> 2);
                    }

                    // Recomputed after the clamp so the glyph is never drawn below its line.
                    velY2 = y[i] >> 8;
                    GameCanvas.drawMode = 2;

                    // The first four frames blend the two colours by age 0 to 3; age 10 uses one
                    // flash colour, and every other age a fixed pair.
                    if(age[i] < 4)
                    {
                        GameCanvas.setColorPair(
                            setColorBlend(g, 0xFF6600, 0xFFDD00, age[i], 4),
                            setColorBlend(g, 0xFF6600, 0xFF8800, age[i], 4)
                        );
                    }
                    else if(age[i] == 10)
                    {
                        GameCanvas.setColor(0xFFFF80);
                    }
                    else
                    {
                        GameCanvas.setColorPair(0xFFDD00, 0xFF8800);
                    }
                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], velX2, velY2);

                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 1:
                {
                    // Sets velocity to 1.5 times the remaining distance, which overshoots by half,
                    // so the error flips sign and halves each frame. Example: 8 pixels short gives
                    // a step of 12, leaving 4 past, then 2 short, then 1 past.
                    if(x[i] > targetValue[i] || x[i] < targetValue[i])
                    {
                        velX[i] = ((targetValue[i]) - (x[i])) + (((targetValue[i]) - (x[i])) >> 1);
                    }

                    // Snaps once the step is under 2 pixels, an error below about 1.3 pixels, so
                    // the glyph ends exactly on its target; in the example that happens at 1 pixel
                    // past.
                    if(velX[i] < 512 && velX[i] > -512)
                    {
                        velX[i] = 0;
                        x[i] = targetValue[i];
                    }

                    GameCanvas.drawMode = 2;
                    GameCanvas.setColorPair(15531912, 3136727);
                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], velX2, velY2);
                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 2:
                {
                    // shake while the first half of the life runs, then fall
                    int size2 = (lifeSpan[i] >> 1) - age[i];
                    // size counts down from lifeSpan / 2 to 0: with lifeSpan 16 it is 8 at age 0
                    // and 3 at age 5.
                    int size = size2 > 0 ? size2 : 0;
                    // Random jitter of up to size pixels centred on the glyph; only the drawn
                    // position moves, the stored one stays.
                    int addX2 = (size > 0) ? GameCanvas.random(size) - (size >> 1) : 0;
                    int addY2 = (size > 0) ? GameCanvas.random(size) - (size >> 1) : 0;

                    int velX3 = velX2 + addX2;
                    int velY3 = velY2 + addY2;

                    // When the shake ends, gravity of 2 pixels per frame squared is switched on
                    // and update makes the glyph fall.
                    if(size == 0)
                    {
                        accelY[i] = 512;
                    }

                    GameCanvas.drawMode = 2;
                    GameCanvas.setColorPair(0xFF0000, 0xFF0000);
                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], velX3, velY3);

                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 3:
                case 4:
                {
                    // Type 3 arrives from the right. In the first half of its life it eases in
                    // once within 10 pixels of its target by moving half the remaining distance
                    // per frame; after the half it accelerates away left at 8 pixels per frame
                    // squared.
                    if(type[i] == 3)
                    {
                        if(age[i] > (lifeSpan[i]) >> 1)
                        {
                            accelX[i] = -2048;
                        }
                        else if(x[i] < (targetValue[i]) + 2560)
                        {
                            velX[i] = ((targetValue[i]) - (x[i])) >> 1;
                        }
                    }
                    else
                    {
                        // Type 4 mirrors this, arriving from the left and leaving to the right.
                        if(age[i] > (lifeSpan[i]) >> 1)
                        {
                            accelX[i] = 2048;
                        }
                        else if(x[i] > (targetValue[i]) - 2560)
                        {
                            velX[i] = ((targetValue[i]) - (x[i])) >> 1;
                        }
                    }

                    GameCanvas.drawMode = 2;

                    GameCanvas.setColorPair(15728611, 14022523);
                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], velX2, velY2);

                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 5:
                {
                    if(age[i] <= 8)
                    {
                        // angle falls linearly from 360 to 0 over the first 8 frames: age 2 gives
                        // 270.
                        angle = (360 - 360 * (age[i]) / 8);
                    }
                    else
                    {
                        angle = 0;
                    }

                    // dist eases from 450 down to 90: age 0 gives 360 * 360 / 360 + 90 = 450, age
                    // 4 gives 180 * 180 / 360 + 90 = 180, and from age 8 on it stays 90.
                    int dist = (angle * angle) / 360;
                    dist += 90;

                    GameCanvas.drawMode = 2;
                    GameCanvas.setColorPair(16777124, 16748964);

                    // The glyph is drawn on a circle of radius targetValue pixels around a point
                    // targetValue pixels left of its place; the stored position does not change.
                    int x2 = velX2 + (-targetValue[i] + (targetValue[i] * GameCanvas.sin(dist) >> 8));
                    int y2 = velY2 + (targetValue[i] * GameCanvas.cos(dist) >> 8);

                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], x2, y2);
                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 6:
                {
                    if(age[i] < 0)
                    {
                        break;
                    }

                    // home in on the target, faster as the particle ages
                    int diffX = (Board.targetX << 8) - x[i];
                    int diffY = (Board.targetY << 8) - y[i];

                    // The drawn position starts at Board.targetX, Board.targetY and settles onto
                    // the glyph's own place: the offset is the full distance at age 0, a half at
                    // age 1, a fifth at age 2 and a tenth at age 3.
                    int stepX = diffX / (age[i] * age[i] + 1);
                    int stepY = diffY / (age[i] * age[i] + 1);

                    int x2 = (x[i] + stepX) >> 8;
                    int y2 = (y[i] + stepY) >> 8;

                    GameCanvas.drawMode = 2;
                    GameCanvas.setColorPair(0xFFDD00, 0xFF8800);
                    GameCanvas.drawChar(g, (char) ParticleSystem.color[i], x2, y2);

                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 10:
                {
                    // A 2 by 2 dot with a tail one frame's travel long behind it.
                    g.setColor(ParticleSystem.color[i]);
                    fillRows(g, velX2, velY2, 2);
                    g.drawLine(velX2, velY2, velX2 - vel2X, velY2 - vel2Y);
                    break;
                }

                case 11:
                {
                    g.setColor(ParticleSystem.color[i]);
                    fillRows(g, velX2, velY2, 2);
                    g.drawLine(velX2, velY2, velX2 - vel2X, velY2 - vel2Y);
                    // Draws targetValue extra segments, each stepping back by undoing one frame of
                    // velocity and acceleration, so the trail bends along the particle's path.
                    for (int j = 0; j < targetValue[i]; j++)
                    {
                        velX2 -= vel2X;
                        velY2 -= vel2Y;
                        vel2X -= accelX2;
                        vel2Y -= accelY2;
                        g.drawLine(velX2, velY2, velX2 - vel2X, velY2 - vel2Y);
                    }
                    break;
                }

                case 12:
                {
                    // Colour fades from color to targetValue over the lifeSpan, and the tail
                    // shortens with age: at age 3 it is a quarter of one frame's travel.
                    setColorBlend(g, ParticleSystem.color[i], ParticleSystem.targetValue[i], age[i], lifeSpan[i]);
                    g.drawLine(velX2, velY2, velX2 - (vel2X / (age[i] + 1)), velY2 - (vel2Y / (age[i] + 1)));
                    break;
                }

                case 13:
                {
                    // (dx, dy) is the velocity turned a quarter turn, so the stroke lies across
                    // the direction of motion.
                    int dx = -vel2Y;
                    int dy = vel2X;
                    setColorBlend(g, ParticleSystem.color[i], ParticleSystem.targetValue[i], age[i], lifeSpan[i]);
                    g.drawLine(velX2, velY2, velX2 + dx, velY2 + dy);
                    if(age[i] < lifeSpan[i])
                    {
                        g.drawLine(velX2 - 1, velY2, velX2 - 1 + dx, velY2 + dy);
                        g.drawLine(velX2 + 1, velY2, velX2 + 1 + dx, velY2 + dy);
                        g.drawLine(velX2, velY2 - 1, velX2 + dx, velY2 - 1 + dy);
                        g.drawLine(velX2, velY2 + 1, velX2 + dx, velY2 + 1 + dy);
                    }

                    // Velocity and acceleration lose an eighth on each drawn frame, 2048 becoming
                    // 1792; the damping happens only while the layer is drawn.
                    velX[i] -= velX[i] >> 3;
                    velY[i] -= velY[i] >> 3;
                    accelX[i] -= accelX[i] >> 3;
                    accelY[i] -= accelY[i] >> 3;
                    break;
                }

                case 14:
                {
                    // grows during the first half of the life, shrinks during the second
                    radius = age[i];
                    // Triangular radius: for lifeSpan 5, ages 0 to 4 give 0, 1, 3, 2, 1, since
                    // from age 2 on it is lifeSpan minus age.
                    if(age[i] >= (lifeSpan[i] >> 1))
                    {
                        radius -= (lifeSpan[i]);
                    }
                    if(radius < 0)
                    {
                        radius *= -1;
                    }
                    g.setColor(16119184);

                    // Even slots draw a plus sign of that radius; odd slots draw a diagonal cross
                    // one pixel smaller, or a 2 by 2 dot at radius 1.
                    if(i % 2 == 0)
                    {
                        g.drawLine(velX2, velY2 - radius, velX2, velY2 + radius);
                        g.drawLine(velX2 - radius, velY2, velX2 + radius, velY2);
                        break;
                    }

                    if(radius == 1)
                    {
                        ParticleSystem.fillRows(g, velX2, velY2, 2);
                        break;
                    }

                    if(radius > 0)
                    {
                        radius -= 1;
                    }
                    g.drawLine(velX2 - radius, velY2 - radius, velX2 + radius, velY2 + radius);
                    g.drawLine(velX2 - radius, velY2 + radius, velX2 + radius, velY2 - radius);
                    break;
                }

                case 15:
                case 16:
                {
                    if(type[i] == 15)
                    {
                        // spiral trail
                        int dir = (vel2X > 0) ? 30 : -30;
                        // dist is the remaining life capped at 8, so the spiral arm shrinks over
                        // the last 8 frames; dir sets the turning direction from the sign of the
                        // horizontal speed.
                        int dist = lifeSpan[i] - age[i] > 8 ? 8 : lifeSpan[i] - age[i];

                        // The drawn vectors are two arm points one rotation step apart, at age + i
                        // and age + i + 1, so slots start at different phases.
                        vel2X = dist * GameCanvas.sin((age[i] + i) * dir) >> 8;
                        vel2Y = dist * GameCanvas.cos((age[i] + i) * dir) >> 8;

                        accelX2 = dist * GameCanvas.sin((age[i] + i + 1) * dir) >> 8;
                        accelY2 = dist * GameCanvas.cos((age[i] + i + 1) * dir) >> 8;
                    }

                    g.setColor(ParticleSystem.color[i]);
                    g.drawLine(velX2, velY2, velX2 - vel2X, velY2 - vel2Y);

                    // The thick body and tip are drawn always for type 15 and for type 16 on all
                    // but its last frame, which keeps only the thin line.
                    if(age[i] < lifeSpan[i] - 1 || type[i] == 15)
                    {
                        g.setColor(ParticleSystem.targetValue[i]);
                        g.drawLine(velX2, velY2 - 1, velX2 - vel2X, velY2 - vel2Y);

                        g.setColor(ParticleSystem.color[i]);
                        g.drawLine(velX2 + 1, velY2, velX2 - vel2X, velY2 - vel2Y);
                        g.drawLine(velX2 - 1, velY2, velX2 - vel2X, velY2 - vel2Y);
                        g.drawLine(velX2, velY2 + 1, velX2 - vel2X, velY2 - vel2Y);

                        // The tip adds the difference between the velocity and acceleration
                        // vectors, extending the streak along its curve.
                        int tipX = velX2 - vel2X;
                        int tipY = velY2 - vel2Y;
                        g.drawLine(tipX, tipY, tipX - (vel2X - accelX2), tipY - (vel2Y - accelY2));
                    }

                    velX[i] -= velX[i] >> 3;
                    velY[i] -= velY[i] >> 3;
                    accelX[i] -= accelX[i] >> 3;
                    accelY[i] -= accelY[i] >> 3;
                    break;
                }

                case 17:
                {
                    // five-pointed star
                    angle = (i + age[i]) * 10 * (i % 2 == 0 ? -1 : 1);
                    // Spins by 10 per frame in a direction set by slot parity; radius is the
                    // remaining life capped at 4, so the star shrinks in its last frames.
                    radius = lifeSpan[i] - age[i];
                    if(radius > 4)
                    {
                        radius = 4;
                    }

                    g.setColor(0xFFFF80);

                    int pointX = radius * GameCanvas.sin(angle);
                    int pointY = radius * GameCanvas.cos(angle);

                    // Visits vertex (2j mod 5) * 72 for j = 1 to 5, that is 144, 288, 72, 216 then
                    // 0, so each line skips a vertex and the five lines close into a star.
                    for (int j = 1; j <= 5; j++)
                    {
                        int nextX = radius * GameCanvas.sin(72 * (j * 2 % 5) + angle);
                        int nextY = radius * GameCanvas.cos(72 * (j * 2 % 5) + angle);
                        g.drawLine(velX2 + (pointX >> 8), velY2 + (pointY >> 8), velX2 + (nextX >> 8), velY2 + (nextY >> 8));
                        pointX = nextX;
                        pointY = nextY;
                    }

                    // Only a full-size star, radius 4, gets a filled 4 by 4 centre.
                    if(radius > 3)
                    {
                        ParticleSystem.fillRows(g, velX2, velY2, radius);
                    }
                    break;
                }

                case 18:
                {
                    setColorBlend(g, ParticleSystem.color[i], ParticleSystem.targetValue[i], age[i], lifeSpan[i]);
                    // The ring has age + 4 points and radii of age * (1 + speed in pixels): a
                    // speed of 6 pixels at age 1 gives 7. update keeps the ring in place, and the
                    // damping below shrinks the speed term on each drawn frame.
                    int points = age[i] + 4;
                    int radiusX = age[i] + age[i] * vel2X;
                    int radiusY = age[i] + age[i] * vel2Y;
                    angle = age[i];
                    int angleChange = 360 / points;
                    int pointX = radiusX * GameCanvas.sin(angle);
                    int pointY = radiusY * GameCanvas.cos(angle);
                    for (int j = 0; j < points + (points >> 1); j++)
                    {
                        // Even steps advance by a random gap that narrows as life runs out, the +
                        // 1 keeping the bound above 0, and draw a segment; odd steps advance up to
                        // two spacings without drawing, breaking the ring into irregular arcs.
                        angle += j % 2 == 0
                            ? GameCanvas.random(angleChange * (lifeSpan[i] - age[i]) / lifeSpan[i] + 1)
                            : GameCanvas.random(angleChange * 2);

                        int nextX = radiusX * GameCanvas.sin(angle);
                        int nextY = radiusY * GameCanvas.cos(angle);
                        if(j % 2 == 0)
                        {
                            g.drawLine(velX2 + (pointX >> 8), velY2 + (pointY >> 8), velX2 + (nextX >> 8), velY2 + (nextY >> 8));
                        }

                        pointX = nextX;
                        pointY = nextY;
                    }

                    velX[i] -= velX[i] >> 3;
                    velY[i] -= velY[i] >> 3;
                    break;
                }

                case 19:
                {
                    // Radius is half the remaining life plus 2, capped at 4: with lifeSpan 4 it is
                    // 4, 3, 3, 2 over ages 0 to 3.
                    radius = (lifeSpan[i] - age[i] >> 1) + 2;
                    if(radius > 4)
                    {
                        radius = 4;
                    }

                    g.setColor(ParticleSystem.targetValue[i]);
                    ParticleSystem.drawCircle(g, velX2, velY2, radius);

                    // An inner disc one pixel smaller and one pixel up-left, then one white pixel
                    // a further step up-left, give a highlight.
                    radius--;
                    velX2--;
                    velY2--;

                    g.setColor(ParticleSystem.color[i]);
                    ParticleSystem.drawCircle(g, velX2, velY2, radius);

                    velX2--;
                    velY2--;
                    g.setColor(0xFFFFFF);
                    g.drawLine(velX2, velY2, velX2, velY2);
                    break;
                }

                case 20:
                {
                    // Freed once it has stopped in both axes, in whole pixels, within 20 pixels of
                    // the bottom, which follows update landing it and halving its sideways speed
                    // away.
                    if(vel2X == 0 && vel2Y == 0 && velY2 > GameCanvas.height - 20)
                    {
                        free(i);
                        break;
                    }

                    // sway from side to side while falling
                    if(vel2X < -(4 - GameCanvas.random(4)))
                    {
                        // Horizontal acceleration flips whenever the sideways speed passes a
                        // random threshold of up to 4 pixels either way, so the particle swings
                        // while it falls.
                        accelX[i] = 128;
                    }
                    if(vel2X >= 4 - GameCanvas.random(4))
                    {
                        accelX[i] = -128;
                    }

                    if(ParticleSystem.color[i] != 0)
                    {
                        g.setColor(ParticleSystem.color[i]);
                    }
                    else
                    {
                        g.setColor(4288563);
                    }

                    // The drawn angle follows the sideways speed: vel2X -4 gives -90 and vel2X 0
                    // gives -178; two 4-pixel strokes are drawn 100 either side of it.
                    angle = (vel2X + 4) * -22 - 90;
                    int length = 4;
                    int leftX = length * GameCanvas.sin(angle - 100) >> 8;
                    int leftY = length * GameCanvas.cos(angle - 100) >> 8;
                    int rightX = length * GameCanvas.sin(angle + 100) >> 8;
                    int rightY = length * GameCanvas.cos(angle + 100) >> 8;

                    g.drawLine(velX2, velY2, velX2 + leftX, velY2 + leftY);
                    g.drawLine(velX2, velY2 - 1, velX2 + leftX, velY2 + leftY);
                    g.drawLine(velX2, velY2 + 1, velX2 + leftX, velY2 + leftY);
                    g.drawLine(velX2, velY2, velX2 + rightX, velY2 + rightY);
                    g.drawLine(velX2, velY2 - 1, velX2 + rightX, velY2 + rightY);

                    // The last stroke takes a second default colour when color is 0, shading one
                    // side.
                    if(ParticleSystem.color[i] != 0)
                    {
                        g.setColor(ParticleSystem.color[i]);
                    }
                    else
                    {
                        g.setColor(9280581);
                    }
                    g.drawLine(velX2, velY2 + 1, velX2 + rightX, velY2 + rightY);
                    break;
                }

                case 21:
                {
                    // Arm length is four times the remaining life: 16 pixels at age 0 of a 4-frame
                    // flash, then 12, 8, 4.
                    int length = (lifeSpan[i] - age[i]) * 4;
                    int halfLength = length >> 1;
                    if(length > 3)
                    {
                        // The outer lines use the one-third blend point and the centre cross the
                        // two-thirds point between color and targetValue; the vertical arm spans
                        // twice the horizontal one.
                        setColorBlend(g, ParticleSystem.color[i], ParticleSystem.targetValue[i], 1, 3);
                        g.drawLine(velX2 - 1, velY2 - (length >> 1), velX2 - 1, velY2 + (length >> 1));
                        g.drawLine(velX2 + 1, velY2 - (length >> 1), velX2 + 1, velY2 + (length >> 1));
                        g.drawLine(velX2 - (halfLength >> 1), velY2 - 1, velX2 + (halfLength >> 1), velY2 - 1);
                        g.drawLine(velX2 - (halfLength >> 1), velY2 + 1, velX2 + (halfLength >> 1), velY2 + 1);
                    }

                    setColorBlend(g, ParticleSystem.color[i], ParticleSystem.targetValue[i], 2, 3);
                    g.drawLine(velX2, velY2 - length, velX2, velY2 + length);
                    g.drawLine(velX2 - halfLength, velY2, velX2 + halfLength, velY2);
                    break;
                }

                case 22:
                case 23:
                {
                    // On the frame its age has reached lifeSpan a fixed end frame is used, for
                    // type 23 alternating by slot parity; before that the frame alternates between
                    // 436 and 437 with age.
                    if(age[i] >= (lifeSpan[i]))
                    {
                        frame = type[i] == 22 ? 432 : 428 + i % 2;
                    }
                    else
                    {
                        frame = 436 + age[i] % 2;
                    }

                    // color holds the index of the parent particle
                    int y3 = (y[ParticleSystem.color[i]] >> 8) + targetValue[ParticleSystem.color[i]];

                    // Drawn at its own x but at the parent's current y plus the parent's
                    // targetValue, so the trail follows the runner's vertical offset; frameTable
                    // columns 2 and 3 centre the icon.
                    GameCanvas.drawIcon(g, frame,
                        velX2 - (GameCanvas.frameTable[frame][2] >> 1),
                        y3 - (GameCanvas.frameTable[frame][3] >> 1)
                    );
                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 24:
                {
                    // Radius is twice the remaining life plus 3: 11 at age 0 of a 4-frame
                    // particle, down to 5.
                    radius = 2 * (lifeSpan[i] - age[i]) + 3;

                    g.setColor(14902322);
                    ParticleSystem.drawCircle(g, velX2, velY2, radius);

                    // Two more circles step back along the stored offset by a third each, and the
                    // offsets shrink by a quarter per drawn frame, pulling the circles together.
                    int x2 = velX2 - color[i] / 3;
                    int y2 = velY2 - targetValue[i] / 3;
                    g.setColor(15574348);
                    ParticleSystem.drawCircle(g, x2, y2, radius);

                    int x3 = x2 - color[i] / 3;
                    int y3 = y2 - targetValue[i] / 3;
                    g.setColor(16445379);
                    ParticleSystem.drawCircle(g, x3, y3, radius);

                    color[i] -= color[i] >> 2;
                    targetValue[i] -= targetValue[i] >> 2;
                    break;
                }

                case 25:
                {
                    // Radius is half the remaining life plus 3, capped at 6.
                    radius = (lifeSpan[i] - age[i] >> 1) + 3;
                    if(radius > 6)
                    {
                        radius = 6;
                    }

                    // a negative color picks a random palette color each frame
                    int outerColor;
                    for (outerColor = color[i]; outerColor < 0; outerColor = paletteColor(GameCanvas.random(9), 1)) {}
                    g.setColor(outerColor);
                    ParticleSystem.drawCircle(g, velX2, velY2, radius);

                    radius--;
                    velX2--;
                    velY2--;

                    int innerColor;
                    for (innerColor = targetValue[i]; innerColor < 0; innerColor = paletteColor(GameCanvas.random(9), 2)) {}
                    g.setColor(innerColor);
                    ParticleSystem.drawCircle(g, velX2, velY2, radius);
                    break;
                }

                case 26:
                {
                    // color, set from spawnWave code 56's value, offsets the icon frame from 443.
                    frame = 443 + color[i];
                    int spriteX = velX2 - (GameCanvas.frameTable[frame][2] >> 1);
                    int spriteY = velY2 - (GameCanvas.frameTable[frame][3] >> 1);
                    // Icons more than half of Board.viewHeight above the top edge are skipped.
                    if(spriteY > -(Board.viewHeight >> 1))
                    {
                        GameCanvas.drawIcon(g, frame, spriteX, spriteY);
                        GameCanvas.resetGraphics(g);
                    }
                    break;
                }

                case 27:
                {
                    // Spark size is half the remaining life plus 4; about one frame in three
                    // flickers white.
                    int size = (lifeSpan[i] - age[i] >> 1) + 4;
                    g.setColor(color[i]);
                    if(GameCanvas.random(3) == 0)
                    {
                        g.setColor(0xFFFFFF);
                    }
                    drawSpark(g, velX2, velY2, size);
                    break;
                }

                case 28:
                case 29:
                case 30:
                {
                    // three stacked cloud puffs, one type per puff
                    radius = color[i] + targetValue[i] * GameCanvas.sin(age[i] * 180 / lifeSpan[i]) >> 8;
                    // The radius parses as (color + targetValue * sin(age * 180 / lifeSpan)) >> 8,
                    // since + binds tighter than >>; the angle runs from 0 to 180 over the life,
                    // so the puff swells and shrinks. Each type computes all three puffs but draws
                    // only its own.
                    g.setColor(13553358);
                    if(type[i] == 28)
                    {
                        ParticleSystem.drawCircle(g, velX2, velY2, radius);
                    }

                    int radius2 = radius - radius / 8;
                    // Each smaller puff shrinks by an eighth, then a quarter, and is shifted by a
                    // small random amount, upward, from the one before.
                    int x2 = velX2 + (GameCanvas.random(1 + (radius2 >> 3)) - (radius2 >> 4));
                    int y2 = velY2 - GameCanvas.random(1 + (radius2 >> 3));
                    g.setColor(15262169);
                    if(type[i] == 29)
                    {
                        ParticleSystem.drawCircle(g, x2, y2, radius2);
                    }

                    int radius3 = radius2 - (radius2 >> 2);
                    int x3 = x2 + (GameCanvas.random(1 + (radius3 >> 2)) - (radius3 >> 3));
                    int y3 = y2 - GameCanvas.random(1 + (radius3 >> 1));
                    g.setColor(15461355);
                    if(type[i] == 30)
                    {
                        ParticleSystem.drawCircle(g, x3, y3, radius3);
                    }
                    break;
                }

                case 31:
                {
                    // color selects the animation: 0 cycles through 14 frames from 262, while 1,
                    // 2, 7 and 8 cycle through 3 frames each; other values set no frame.
                    if(color[i] == 0)
                    {
                        frame = 262 + ParticleSystem.frameCount % 14;
                    }
                    else if(color[i] == 1)
                    {
                        frame = 292 - ParticleSystem.frameCount % 3;
                    }
                    else if(color[i] == 7)
                    {
                        frame = 372 - ParticleSystem.frameCount % 3;
                    }
                    else if(color[i] == 2)
                    {
                        frame = 308 + ParticleSystem.frameCount % 3;
                    }
                    else if(color[i] == 8)
                    {
                        frame = 388 + ParticleSystem.frameCount % 3;
                    }

                    GameCanvas.drawIcon(g, frame,
                        velX2 - (GameCanvas.frameTable[frame][2] >> 1),
                        velY2 - (GameCanvas.frameTable[frame][3] >> 1)
                    );
                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 32:
                case 33:
                {
                    if(type[i] == 33)
                    {
                        frame = 237;
                    }
                    if(type[i] == 32)
                    {
                        frame = 238;
                    }
                    GameCanvas.drawIcon(g, frame,
                        velX2 - (GameCanvas.frameTable[frame][2] >> 1),
                        velY2 - (GameCanvas.frameTable[frame][3] >> 1));
                    GameCanvas.resetGraphics(g);
                    break;
                }

                case 34:
                {
                    // A disc of radius 4 under one of radius 3, centred 2 pixels up-left of the
                    // position, then a short highlight stroke; each disc is one pixel shorter than
                    // it is wide.
                    int size = 4;
                    int startX = velX2 - (size >> 1);
                    int startY = velY2 - (size >> 1);

                    g.setColor(12470338);
                    g.fillArc(startX - size, startY - size, size * 2, (size * 2) - 1, 0, 360);

                    size--;
                    g.setColor(15423062);
                    g.fillArc(startX - size, startY - size, size * 2, (size * 2) - 1, 0, 360);

                    g.setColor(16026250);
                    g.drawLine(startX - 1, startY - size + 1, startX - 2, startY - size + 1 + 1);
                    break;
                }

                case 91:
                case 92:
                {
                    int baseX;
                    if(type[i] == 91)
                    {
                        // Frames alternate with age; the base x moves left by half of frame 434's
                        // width for type 91, or right by half of frame 430's for type 92, before
                        // the current frame is centred on it.
                        frame = 434 + age[i] % 2;
                        baseX = velX2 - (GameCanvas.frameTable[434][2] >> 1);
                    }
                    else
                    {
                        frame = 430 + age[i] % 2;
                        baseX = velX2 + (GameCanvas.frameTable[430][2] >> 1);
                    }

                    int spriteX = baseX - (GameCanvas.frameTable[frame][2] >> 1);
                    int spriteY = velY2 - (GameCanvas.frameTable[frame][3] >> 1);
                    // After the first frame targetValue is raised to at least Board.minOffsetY; it
                    // offsets the icon vertically, and the runner's trail particles read it too.
                    if(age[i] > 0 && targetValue[i] < Board.minOffsetY)
                    {
                        targetValue[i] = Board.minOffsetY;
                    }

                    GameCanvas.drawIcon(g, frame, spriteX, spriteY + targetValue[i]);
                    GameCanvas.resetGraphics(g);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Fills an h by h square centred on x, y with h horizontal lines; for h = 2 at (10, 10) it
     * covers x 9 to 10 and y 9 to 10. An h of 0 or less draws nothing.
     */
    public static final void fillRows(Graphics g, int x, int y, int h)
    {
        int startX = (x - (h >> 1));
        int startY = y - (h >> 1);
        int i = 0;
        while(i < h)
        {
            g.drawLine(startX, startY + i, startX + h - 1, startY + i);
            i++;
        }
    }

    /**
     * Filled circle of radius h centred on x, y, as a full 360-degree fillArc.
     */
    public static final void drawCircle(Graphics g, int x, int y, int h)
    {
        g.fillArc(x - h, y - h, h * 2, h * 2, 0, 360);
    }

    /**
     * Draws up to h parallel copies of a random stroke (dx, dy) centred on x, y; the count comes
     * from GameCanvas.random(h).
     */
    public static final void drawSpark(Graphics g, int x, int y, int h)
    {

        int dx = GameCanvas.random(h * 2) - h;
        int dy = GameCanvas.random(h * 2) - h;
        int startX = (x - (dx >> 1));
        int startY = y - (dy >> 1);

        int count = GameCanvas.random(h);

        // An even dx stacks the copies row by row, an odd dx column by column; Java's % keeps the
        // sign, so a negative odd dx gives -1 and takes the column branch.
        if(dx % 2 == 0)
        {
            for(int i = startY; i < startY + count; i++)
            {
                g.drawLine(startX, i, startX + dx, i + dy);
            }
        }
        else
        {
            for(int i = startX; i < startX + count; i++)
            {
                g.drawLine(i, startY, i + dx, startY + dy);
            }
        }
    }

    /**
     * Fills a centre square of side addOffset / 2, then draws sectors filled arcs, each sweep
     * degrees wide from a circle of radius addOffset whose centre sits addOffset from x, y at the
     * current rotation; rotation advances 360 / sectors each time, so sectors must not be 0.
     */
    public static final void drawRing(Graphics g, int x, int y, int addOffset, int sectors, int sweep, int rotation)
    {
        int angleStep = 360 / sectors;

        int addX = x + ( (addOffset) * GameCanvas.sin(rotation) >> 8);
        int addY = y + ( (addOffset) * GameCanvas.cos(rotation) >> 8);

        fillRows(g, x, y, (addOffset>> 1));

        for(int i = 0; i < sectors; i++)
        {
            // The start angle -rotation - 90 - sweep / 2 centres each arc's sweep on a direction
            // set by rotation.
            g.fillArc(addX - (addOffset), addY - (addOffset), addOffset * 2, addOffset * 2, -rotation - 90 - (sweep >> 1), sweep);
            rotation += angleStep;
            addX = x + ( (addOffset) * GameCanvas.sin(rotation) >> 8);
            addY = y + ( (addOffset) * GameCanvas.cos(rotation) >> 8);
        }
    }

    /**
     * Returns shade colorType of a palette: 0, 1, or any other value for the third. Palette 5
     * yields -1, which type 25 treats as a request for a random palette, and palette 4 or any
     * unlisted one yields 0.
     */
    public static final int paletteColor(int palette, int colorType)
    {
        switch(palette)
        {
            case 0:
                return colorType == 0 ? 3571395 :
                    colorType == 1 ? 5551615 : 16777215;
            case 1:
                return colorType == 0 ? 7253779 :
                    colorType == 1 ? 11923976 : 16777215;
            case 2:
                return colorType == 0 ? 14500971 :
                    colorType == 1 ? 16741271 : 16777215;
            case 3:
                return colorType == 0 ? 9993545 :
                    colorType == 1 ? 14791793 : 16769960;
            case 5:
                return -1;
            case 6:
                return colorType == 0 ? 1876770 :
                    colorType == 1 ? 3129909 : 5239365;
            case 7:
                return colorType == 0 ? 11820321 :
                    colorType == 1 ? 15827520 : 16777215;
            case 8:
                return colorType == 0 ? 8802735 :
                    colorType == 1 ? 12811987 : 16777215;
            default:
                return 0;
        }
    }

    /**
     * One highlight colour per palette, used for spawnWave code 58's sparks; unlisted palettes,
     * including 0 to 2, get the default.
     */
    public static final int accentColor(int palette)
    {
        switch(palette)
        {
            case 3:
                return 15893186;
            case 4:
                return 7985397;
            case 5:
                return 10250168;
            case 6:
                return 16777057;
            case 7:
                return 14935013;
            case 8:
                return 16769096;
            case 9:
                return 16732880;
            case 10:
                return 7202047;
            case 11:
                return 16382291;
            default:
                return 16776960;
        }
    }

    /**
     * Sets g to the colour age / length of the way from startColor to endColor and returns it;
     * equal colours skip the arithmetic, otherwise length must not be 0.
     */
    public static final int setColorBlend(Graphics g, int startColor, int endColor, int age, int length)
    {
        if(startColor == endColor)
        {
            g.setColor(startColor);
            return startColor;
        }

        // Channels are unpacked from 0xRRGGBB; any bits above 24 are dropped by the masks.
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = (startColor >> 0) & 0xFF;

        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = (endColor >> 0) & 0xFF;

        return blendColor(g, startRed, startGreen, startBlue, endRed, endGreen, endBlue, age, length);
    }

    /**
     * Per-channel steps are truncated integer divisions, so the end colour is reached only when
     * each difference divides evenly. Example: green from 0x66 (102) to 0xDD (221) over 4 moves 29
     * a step, giving 189 at age 3 and 218 at age 4.
     */
    public static final int blendColor(Graphics g, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int age, int length)
    {
        int colorR = (endRed - startRed) / (length);
        int colorG = (endGreen - startGreen) / (length);
        int colorB = (endBlue - startBlue) / (length);

        g.setColor(startRed + (colorR * (age)), startGreen + (colorG * (age)), startBlue + (colorB * (age)));
        // Packs the same channels back into one int; each stays within 0 to 255 while age lies
        // between 0 and length.
        return ((startRed + (colorR*(age)) << 16)) + ((startGreen+ (colorG*(age)) << 8)) + (startBlue + (colorB*(age)) << 0);
    }

    /**
     * Centred random offset: GameCanvas.random over twice the range, shifted down by range;
     * randomSigned(1024) gives up to about 4 pixels either way in fixed point.
     */
    public static final int randomSigned(int range)
    {
        return GameCanvas.random(2 * (range)) - (range);
    }
}
