/*
 * Reads one level from a packed binary resource into a tile grid plus parallel public arrays, with
 * one group of arrays per object kind. loadLevel drops the shared screen buffer references, reads
 * the level through readLevel, then calls prepareScreenBuffer to rebuild a fixed-size off-screen
 * image. readLevel first calls clearLevelData. It then reads a header byte, jumps through an
 * offset table to the requested level, and reads the tile grid and one count per object kind. It
 * allocates every array from those counts and fills them entry by entry in stream order. Other
 * code reads the public fields directly after loading, and each load replaces the arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An instance holds only the most recently read level. Every array field is set to null and then
 * reallocated by the next readLevel call, so array references kept elsewhere no longer match the
 * current level afterwards.
 */
public class LevelLoader
{
    /**
     * Type codes for the byte read after each entry's leading short in readLevel. Because these
     * are final int fields initialised with constants, they are constant variables and can be used
     * as case labels there. Any code not listed makes readLevel throw.
     */
    protected final int kindNone = 0;
    protected final int kindStart = 1;
    protected final int kindExit = 2;
    protected final int kindSign = 3;
    protected final int kindHookedRope = 4;
    protected final int kindRope = 5;
    protected final int kindPlatform = 6;
    protected final int kindCrumble = 7;
    protected final int kindBlock = 8;
    protected final int kindWall = 9;
    protected final int kindVent = 10;
    protected final int kindSwitch = 11;
    protected final int kindTrigger = 12;
    protected final int kindSnake = 13;
    protected final int kindShooter = 14;
    protected final int kindBat = 15;

    /**
     * Codes 16 and 17 share the trap arrays, code 18 fills the single boss path, and code 19 fills
     * the light arrays.
     */
    protected final int kindTrap = 16;
    protected final int kindFireball = 17;
    protected final int kindBoss = 18;
    protected final int kindLight = 19;

    /**
     * Set from the first byte of the level resource on every readLevel call, whichever level index
     * was asked for.
     */
    public int levelCount = 0;

    /**
     * Set by kind 1 entries as tile index times 20. If a level has several start entries, the last
     * one read wins.
     */
    public int startX;
    public int startY;

    /**
     * Exit zone from the last kind 2 entry. Position and size are scaled by 20, but nextLevel is
     * the raw byte (0 to 255).
     */
    public int exitW;
    public int exitH;
    public int exitX;
    public int exitY;
    public int nextLevel;

    /**
     * Number of kind 6 entries in the header. Platform slot k is the k-th platform entry in stream
     * order.
     */
    public int platformCount;

    /**
     * X and Y start at path node 0, and PrevY starts equal to Y. W is always 20, and H is the
     * stored byte times 20.
     */
    public int platformX[];
    public int platformPrevY[];
    public int platformY[];
    public int platformH[];
    public int platformW[];
    public boolean platformFlag[];
    public int platformNodeCount[];
    public int platformPathX[][];
    public int platformPathY[][];
    public int platformId[];

    /**
     * Crumbling rows are kept in tile units. crumbleState[k] has one zero-initialised int per tile
     * of row k.
     */
    public int crumbleCount;
    public int crumbleX[];
    public int crumbleY[];
    public int crumbleLen[];
    public int crumbleTop[];
    public int crumbleState[][];

    /**
     * Block slot k is the k-th kind 8 entry. blockPrevY is allocated but not written by readLevel,
     * so it holds 0 after loading.
     */
    public int blockCount;
    public int blockX[];
    public int blockY[];
    public int blockPrevY[];
    public int blockW[];
    public int blockH[];
    public int blockBaseY[];
    public int blockPhase[];

    /**
     * Wall fields are raw bytes. wallGroup is a signed short, so values from -32768 to 32767 are
     * possible.
     */
    public int wallCount;
    public int wallX[];
    public int wallY[];
    public int wallW[];
    public int wallH[];
    public boolean wallOn[];
    public boolean wallFlash[];
    public int wallGroup[];

    /**
     * Trigger rectangles are scaled by 20. triggerGroup is a signed short and triggerMode is a raw
     * byte.
     */
    public int triggerCount;
    public int triggerX[];
    public int triggerY[];
    public int triggerW[];
    public int triggerH[];
    public int triggerMode[];
    public int triggerGroup[];

    /**
     * Switch positions are scaled by 20. switchGroup and switchMode are unscaled.
     */
    public int switchCount;
    public int switchX[];
    public int switchY[];
    public int switchMode[];
    public int switchGroup[];

    /**
     * Shared by kinds 4 and 5 in stream order. After readLevel, ropeCount already includes
     * hookCount, so it is the total slot count.
     */
    public int ropeX0[];
    public int ropeY0[];
    public int ropeSpan[];
    public int ropeAmp[];
    public int ropeDir[];
    public int ropeLen[];
    public boolean[] ropeHooked;
    public int ropeCount;
    public int hookCount;

    /**
     * signText holds the stored short plus 3.
     */
    public int signCount;
    public int signX[];
    public int signY[];
    public int signText[];

    /**
     * Vent fields are raw bytes. ventOn is true when the stored flag byte is 0.
     */
    public int ventW[];
    public int ventX[];
    public int ventY[];
    public int ventH[];
    public int ventGroup[];
    public int ventCount;
    public boolean ventOn[];

    /**
     * After readLevel, snakeCount includes shooterCount. Snakes and shooters share the enemy
     * arrays in the order their entries appear.
     */
    public int snakeCount;
    /**
     * Flat block of 5 ints per enemy, indexed enemy*5 + slot. readLevel writes only slot 4, and
     * only for shooters.
     */
    public int enemyBox[];
    public int enemyX[];
    public int enemyFacing[];
    public int enemyY[];
    public int enemyNodeCount[];
    public int enemyPathX[][];
    public int enemyPathY[][];
    public int enemyWait[];
    public int enemyPhase[];
    public int enemyRespawn[];
    public int enemyHealth[];
    public boolean enemyLoop[];
    public int shooterCount;
    public int enemyCooldown[];

    /**
     * Bat rectangles from kind 15 entries, all scaled by 20.
     */
    public int batCount;
    public int batX[];
    public int batY[];
    public int batW[];
    public int batH[];

    /**
     * After readLevel, trapCount includes fireballCount. Kinds 16 and 17 share these arrays in
     * stream order, and trapFireball tells them apart.
     */
    public int trapCount;
    public int trapNodeCount[];
    public int trapPathX[][];
    public int trapPathY[][];
    public int trapX[];
    public int trapY[];
    /**
     * Six extra coordinate pairs per trap. readLevel sets every one of them to the trap's path
     * node 0.
     */
    public int trailX1[];
    public int trailY1[];
    public int trailX2[];
    public int trailY2[];
    public int trailX3[];
    public int trailY3[];
    public int trailX4[];
    public int trailY4[];
    public int trailX5[];
    public int trailY5[];
    public int trailX6[];
    public int trailY6[];
    public int trapBox[];
    public boolean trapFireball[];
    public int fireballCount;

    /**
     * bossX and bossY are sized by bossCount, but readLevel writes only index 0. bossPathX and
     * bossPathY hold a single path of bossNodeCount points.
     */
    public int bossCount;
    public int bossBox[];
    public int bossX[];
    public int bossY[];
    public int bossPathX[];
    public int bossPathY[];
    public int bossNodeCount;

    /**
     * Light positions from kind 19 entries, scaled by 20.
     */
    public int lightX[];
    public int lightY[];
    public int lightCount;

    /**
     * Grid size read as two signed shorts. levelTiles holds width times height bytes in the order
     * they appear in the stream.
     */
    public int levelWidth;
    public int levelHeight;
    public byte levelTiles[];

    /**
     * Loads level i and then guarantees a fresh screen image. Both shared image references are
     * cleared before reading, so no part of the old screen buffer is reused.
     */
    protected void loadLevel(int i)
    {
        PitfallCaves.screenGraphics = null;
        PitfallCaves.tileImages = null;
        readLevel(new DataInputStream(ResourceLoader.openResource(1966109)), i);
        ResourceLoader.closeResource();
        // tileImages was set to null above, so this call always allocates a new image instead of
        // keeping the old one.
        prepareScreenBuffer();
    }

    /**
     * Ensures the shared image array holds a single 200 by 240 image with a Graphics object
     * drawing into it. An existing image of exactly that size is kept.
     */
    public void prepareScreenBuffer()
    {
        // Both cache coordinates are reset to -1 on every call, even when the image is reused.
        PitfallCaves.cacheTileX = -1;
        PitfallCaves.cacheTileY = -1;
        int width;
        int height;
        width = 200;
        height = 240;
        // A new image is made when none exists or its size differs from 200 by 240. For example,
        // after loadLevel the array is null, so the first test alone chooses allocation.
        if(PitfallCaves.tileImages == null || PitfallCaves.tileImages[0].getWidth() != width || PitfallCaves.tileImages[0].getHeight() != height)
        {
            PitfallCaves.tileImages = new Image[1];
            PitfallCaves.tileImages[0] = Image.createImage(width, height);
            // screenGraphics is taken from the new image so that later drawing goes into it and
            // not into a released image.
            PitfallCaves.screenGraphics = PitfallCaves.tileImages[0].getGraphics();
        }

    }

    /**
     * Parses level j from the stream into the fields. Any exception is caught at the end and
     * printed. Fields already filled keep their values, and arrays not yet reached stay null from
     * clearLevelData or at their defaults.
     */
    public void readLevel(DataInputStream datainputstream, int j)
    {
        // Clearing first means that when parsing fails early, untouched arrays are null rather
        // than left over from the previous level.
        clearLevelData();
        try
        {
            // The header byte is stored as levelCount. It comes from the stream, not from j.
            int header = datainputstream.read();
            // jump to this level's data through the offset table
            datainputstream.skip(j * 4);
            // The offset is counted from just after the table entry that was read. For j = 2,
            // bytes 1 to 8 are skipped, the int in bytes 9 to 12 is read, and the jump starts at
            // byte 13.
            datainputstream.skip(datainputstream.readInt());
            short width = datainputstream.readShort();
            short height = datainputstream.readShort();
            levelWidth = width;
            levelHeight = height;
            levelCount = header;
            levelTiles = null;
            // Allocated from the two shorts. A negative width or height gives a negative size,
            // which throws and ends loading in the catch block.
            levelTiles = new byte[levelWidth * levelHeight];
            for(int tile = 0; tile < width * height; tile++)
                levelTiles[tile] = datainputstream.readByte();

            // Two bytes after the tile grid are passed over without being stored.
            datainputstream.skipBytes(2);
            // Each count is one unsigned byte, 0 to 255. At the end of the stream read returns -1,
            // and the first array allocated with that size throws.
            signCount = datainputstream.read();
            hookCount = datainputstream.read();
            ropeCount = datainputstream.read();
            platformCount = datainputstream.read();
            crumbleCount = datainputstream.read();
            blockCount = datainputstream.read();
            wallCount = datainputstream.read();
            ventCount = datainputstream.read();
            switchCount = datainputstream.read();
            triggerCount = datainputstream.read();
            snakeCount = datainputstream.read();
            shooterCount = datainputstream.read();
            batCount = datainputstream.read();
            trapCount = datainputstream.read();
            fireballCount = datainputstream.read();
            bossCount = datainputstream.read();
            lightCount = datainputstream.read();
            // Kinds 4 and 5 share the rope arrays, so their two counts are added into one size.
            // Example: 3 + 2 gives 5 slots.
            ropeCount += hookCount;
            ropeX0 = new int[ropeCount];
            ropeY0 = new int[ropeCount];
            ropeAmp = new int[ropeCount];
            ropeLen = new int[ropeCount];
            ropeSpan = new int[ropeCount];
            ropeDir = new int[ropeCount];
            ropeHooked = new boolean[ropeCount];
            // Each array is sized exactly from its header count, and entries fill it by a running
            // index. A level with more entries of a kind than its header count overruns the array
            // and stops loading.
            platformH = new int[platformCount];
            platformW = new int[platformCount];
            platformX = new int[platformCount];
            platformPrevY = new int[platformCount];
            platformY = new int[platformCount];
            platformFlag = new boolean[platformCount];
            platformPathX = new int[platformCount][];
            platformPathY = new int[platformCount][];
            platformNodeCount = new int[platformCount];
            platformId = new int[platformCount];
            blockX = new int[blockCount];
            blockY = new int[blockCount];
            blockPrevY = new int[blockCount];
            blockW = new int[blockCount];
            blockH = new int[blockCount];
            blockBaseY = new int[blockCount];
            blockPhase = new int[blockCount];
            crumbleX = new int[crumbleCount];
            crumbleY = new int[crumbleCount];
            crumbleLen = new int[crumbleCount];
            crumbleTop = new int[crumbleCount];
            // Only the outer array is allocated here. Each crumble entry creates its own inner
            // array below.
            crumbleState = new int[crumbleCount][];
            ventW = new int[ventCount];
            ventX = new int[ventCount];
            ventY = new int[ventCount];
            ventH = new int[ventCount];
            ventOn = new boolean[ventCount];
            ventGroup = new int[ventCount];
            triggerX = new int[triggerCount];
            triggerY = new int[triggerCount];
            triggerW = new int[triggerCount];
            triggerH = new int[triggerCount];
            triggerMode = new int[triggerCount];
            triggerGroup = new int[triggerCount];
            switchX = new int[switchCount];
            switchY = new int[switchCount];
            switchMode = new int[switchCount];
            switchGroup = new int[switchCount];
            wallX = new int[wallCount];
            wallY = new int[wallCount];
            wallW = new int[wallCount];
            wallH = new int[wallCount];
            wallOn = new boolean[wallCount];
            wallGroup = new int[wallCount];
            wallFlash = new boolean[wallCount];
            signX = new int[signCount];
            signY = new int[signCount];
            signText = new int[signCount];
            // Kinds 13 and 14 share the enemy arrays, so both counts are summed.
            snakeCount += shooterCount;
            enemyX = new int[snakeCount];
            enemyY = new int[snakeCount];
            enemyFacing = new int[snakeCount];
            enemyRespawn = new int[snakeCount];
            // Path arrays are jagged, and each enemy entry allocates its own inner arrays with its
            // node count.
            enemyPathX = new int[snakeCount][];
            enemyPathY = new int[snakeCount][];
            enemyNodeCount = new int[snakeCount];
            enemyWait = new int[snakeCount];
            enemyPhase = new int[snakeCount];
            enemyHealth = new int[snakeCount];
            enemyLoop = new boolean[snakeCount];
            // enemyBox keeps 5 ints per enemy; entry r uses indices r*5 to r*5+4.
            enemyBox = new int[snakeCount * 5];
            enemyCooldown = new int[snakeCount];
            batX = new int[batCount];
            batY = new int[batCount];
            batW = new int[batCount];
            batH = new int[batCount];
            // Kinds 16 and 17 share the trap arrays, so both counts are summed.
            trapCount += fireballCount;
            trapNodeCount = new int[trapCount];
            trapPathX = new int[trapCount][];
            trapPathY = new int[trapCount][];
            trapX = new int[trapCount];
            trapY = new int[trapCount];
            trailX1 = new int[trapCount];
            trailY1 = new int[trapCount];
            trailX2 = new int[trapCount];
            trailY2 = new int[trapCount];
            trailX3 = new int[trapCount];
            trailY3 = new int[trapCount];
            trailX4 = new int[trapCount];
            trailY4 = new int[trapCount];
            trailX5 = new int[trapCount];
            trailY5 = new int[trapCount];
            trailX6 = new int[trapCount];
            trailY6 = new int[trapCount];
            // trapBox also keeps 5 ints per trap.
            trapBox = new int[trapCount * 5];
            trapFireball = new boolean[trapCount];
            // bossBox keeps 5 ints per boss state. Kind 18 writes slot 0, so
            // bossCount must be at least 1 when such an entry exists.
            bossBox = new int[bossCount * 5];
            bossX = new int[bossCount];
            bossY = new int[bossCount];
            lightX = new int[lightCount];
            lightY = new int[lightCount];
            // Start and exit entries are counted, but their fields hold only the last such entry's
            // values.
            int startCount = 0;
            int zoneCount = 0;
            // One write index per array group. A shared group uses one index for both kinds, so
            // kinds 4 and 5, for example, fill the rope slots in the order they appear.
            int ropeIndex = 0;
            int platformIndex = 0;
            int blockIndex = 0;
            int crumbleIndex = 0;
            int triggerIndex = 0;
            int wallIndex = 0;
            int ventIndex = 0;
            int switchIndex = 0;
            int signIndex = 0;
            int enemyIndex = 0;
            int batIndex = 0;
            int trapIndex = 0;
            int lightIndex = 0;
            // Number of entries is a signed short. Zero or a negative value skips the loop,
            // leaving every array at its zero defaults.
            short entryCount = datainputstream.readShort();
            for(int entry = 0; entry < entryCount; entry++)
            {
                // The leading short of each entry is read and discarded. Each case then consumes a
                // fixed layout, so a layout mismatch shifts every later entry.
                datainputstream.readShort();
                // If the stream ends here, read returns -1, which matches no case and goes to the
                // default branch.
                int objectType = datainputstream.read();
                // positions are stored in tiles and scaled by 20
                switch (objectType)
                {
                    case kindNone:
                        break;
                    case kindStart:
                        startX = datainputstream.read() * 20;
                        startY = datainputstream.read() * 20;
                        startCount++;
                        break;
                    case kindExit:
                        exitX = datainputstream.read() * 20;
                        exitY = datainputstream.read() * 20;
                        exitW = datainputstream.read() * 20;
                        exitH = datainputstream.read() * 20;
                        nextLevel = datainputstream.read();
                        zoneCount++;
                        break;
                    case kindSign:
                        signX[signIndex] = datainputstream.read() * 20;
                        signY[signIndex] = datainputstream.read() * 20;
                        // Example: a stored short of 5 gives 8.
                        signText[signIndex] = datainputstream.readShort() + 3;
                        signIndex++;
                        break;
                    case kindHookedRope:
                    case kindRope:
                        ropeX0[ropeIndex] = datainputstream.read() * 20;
                        ropeY0[ropeIndex] = datainputstream.read() * 20;
                        ropeAmp[ropeIndex] = datainputstream.read() * 20;
                        // The rope is stored by its left edge and width, but the center is kept.
                        // Example: x = 3, width = 2 gives 60 + 40/2 = 80.
                        ropeX0[ropeIndex] += ropeAmp[ropeIndex] / 2;
                        // ropeLen keeps the raw byte and ropeSpan is that value times 20. For
                        // example, 4 gives 80.
                        ropeLen[ropeIndex] = datainputstream.read();
                        ropeSpan[ropeIndex] = ropeLen[ropeIndex] * 20;
                        // Only the low bit of the byte is kept, so the direction is 0 or 1.
                        ropeDir[ropeIndex] = datainputstream.read() % 2;
                        // Kind 4 is hooked and kind 5 is not; otherwise both share the same
                        // layout.
                        if (objectType == kindHookedRope)
                            ropeHooked[ropeIndex] = true;
                        else
                            ropeHooked[ropeIndex] = false;
                        ropeIndex++;
                        break;
                    case kindPlatform:
                        platformH[platformIndex] = datainputstream.read() * 20;
                        // The width is not read from the stream and is always 20.
                        platformW[platformIndex] = 20;
                        // The flag is true when the stored byte is 0 and false for any other
                        // value.
                        platformFlag[platformIndex] = datainputstream.read() == 0;
                        platformNodeCount[platformIndex] = datainputstream.read();
                        platformPathX[platformIndex] = new int[platformNodeCount[platformIndex]];
                        platformPathY[platformIndex] = new int[platformNodeCount[platformIndex]];
                        for(int pointIndex = 0; pointIndex < platformNodeCount[platformIndex]; pointIndex++)
                        {
                            platformPathX[platformIndex][pointIndex] = datainputstream.read() * 20;
                            platformPathY[platformIndex][pointIndex] = datainputstream.read() * 20;
                        }

                        // Node 0 is read here, so a platform entry with zero nodes throws and
                        // stops loading.
                        platformX[platformIndex] = platformPathX[platformIndex][0];
                        platformPrevY[platformIndex] = platformPathY[platformIndex][0];
                        platformY[platformIndex] = platformPrevY[platformIndex];
                        // The group is read after the path points, so it follows them in the
                        // entry.
                        platformId[platformIndex] = datainputstream.readShort();
                        platformIndex++;
                        break;
                    case kindCrumble:
                        // Crumbling row fields are kept in tile units and are not scaled by 20.
                        crumbleX[crumbleIndex] = datainputstream.read();
                        crumbleY[crumbleIndex] = datainputstream.read();
                        crumbleLen[crumbleIndex] = datainputstream.read();
                        crumbleTop[crumbleIndex] = datainputstream.read();
                        // One slot per tile of the row. A length of 0 gives an empty array.
                        crumbleState[crumbleIndex] = new int[crumbleLen[crumbleIndex]];
                        crumbleIndex++;
                        break;
                    case kindBlock:
                    {
                        blockX[blockIndex] = datainputstream.read() * 20;
                        blockY[blockIndex] = datainputstream.read() * 20;
                        blockW[blockIndex] = datainputstream.read() * 20;
                        blockH[blockIndex] = datainputstream.read() * 20;
                        // The base keeps the stored y before the adjustment below, so for flag 0
                        // the current y sits 20 below blockBaseY.
                        blockBaseY[blockIndex] = blockY[blockIndex];
                        int periodFlag = datainputstream.read();
                        // Integer arithmetic gives 7500 for flag 0, 0 for flag 1 and -7500 for
                        // flag 2.
                        blockPhase[blockIndex] = 15000 * (1 - periodFlag) / 2;
                        // With flag 0 the block starts one tile below its stored base position.
                        if (periodFlag == 0)
                            blockY[blockIndex] += 20;
                        blockIndex++;
                        break;
                    }
                    case kindWall:
                        // Wall fields stay in the stream's own units and are not scaled by 20.
                        // Note the stream order: w, y, h, x.
                        wallW[wallIndex] = datainputstream.read();
                        wallY[wallIndex] = datainputstream.read();
                        wallH[wallIndex] = datainputstream.read();
                        wallX[wallIndex] = datainputstream.read();
                        // The flag is true when the stored byte is 0. No wall starts flashing.
                        wallOn[wallIndex] = datainputstream.read() == 0;
                        // Signed short, stored directly as the group value.
                        wallGroup[wallIndex] = datainputstream.readShort();
                        wallFlash[wallIndex] = false;
                        wallIndex++;
                        break;
                    case kindVent:
                        ventW[ventIndex] = datainputstream.read();
                        // Vent coordinates and size are not scaled by 20.
                        ventX[ventIndex] = datainputstream.read();
                        ventY[ventIndex] = datainputstream.read();
                        ventH[ventIndex] = datainputstream.read();
                        // The flag is true when the stored byte is 0. The trailing short goes
                        // straight into ventGroup.
                        ventOn[ventIndex] = datainputstream.read() == 0;
                        ventGroup[ventIndex] = datainputstream.readShort();
                        ventIndex++;
                        break;
                    case kindSwitch:
                        switchX[switchIndex] = datainputstream.read() * 20;
                        switchY[switchIndex] = datainputstream.read() * 20;
                        // The group short comes before the mode byte, the same order that trigger
                        // entries use.
                        switchGroup[switchIndex] = datainputstream.readShort();
                        switchMode[switchIndex] = datainputstream.read();
                        switchIndex++;
                        break;
                    case kindTrigger:
                        triggerX[triggerIndex] = datainputstream.read() * 20;
                        triggerY[triggerIndex] = datainputstream.read() * 20;
                        triggerW[triggerIndex] = datainputstream.read() * 20;
                        triggerH[triggerIndex] = datainputstream.read() * 20;
                        triggerGroup[triggerIndex] = datainputstream.readShort();
                        triggerMode[triggerIndex] = datainputstream.read();
                        triggerIndex++;
                        break;
                    case kindSnake:
                    case kindShooter:
                        // Node count is one unsigned byte. The path arrays and the loop below both
                        // use it.
                        enemyNodeCount[enemyIndex] = datainputstream.read();
                        enemyPathX[enemyIndex] = new int[enemyNodeCount[enemyIndex]];
                        enemyPathY[enemyIndex] = new int[enemyNodeCount[enemyIndex]];
                        for(int pointIndex = 0; pointIndex < enemyNodeCount[enemyIndex]; pointIndex++)
                        {
                            enemyPathX[enemyIndex][pointIndex] = 20 * datainputstream.read();
                            enemyPathY[enemyIndex][pointIndex] = 20 * datainputstream.read();
                        }

                        enemyX[enemyIndex] = enemyPathX[enemyIndex][0];
                        enemyY[enemyIndex] = enemyPathY[enemyIndex][0];
                        // Both node 0 and node 1 are read here, so an enemy needs at least two
                        // nodes. enemyFacing is 1 when the enemy starts moving toward larger x.
                        if (enemyPathX[enemyIndex][0] < enemyPathX[enemyIndex][1])
                            enemyFacing[enemyIndex] = 1;
                        else
                            enemyFacing[enemyIndex] = 0;
                        // Defaults for kind 13: respawn 6500, cooldown -666, health 1, phase, wait
                        // and loop cleared. The block below overrides some of these for kind 14.
                        enemyRespawn[enemyIndex] = 6500;
                        enemyCooldown[enemyIndex] = -666;
                        enemyPhase[enemyIndex] = 0;
                        enemyHealth[enemyIndex] = 1;
                        enemyWait[enemyIndex] = 0;
                        enemyLoop[enemyIndex] = false;
                        // Kind 14 instead gets a delay of 0, health 2, and its fifth
                        // state slot set to 1, with the timeout unset.
                        if (objectType == kindShooter)
                        {
                            enemyCooldown[enemyIndex] = 0;
                            enemyHealth[enemyIndex] = 2;
                            // Slot 4 of this enemy's block of five. For example, enemy 2 writes
                            // index 14.
                            enemyBox[enemyIndex * 5 + 4] = 1;
                            enemyRespawn[enemyIndex] = -666;
                        }
                        enemyIndex++;
                        break;
                    case kindBat:
                        batX[batIndex] = 20 * datainputstream.read();
                        batY[batIndex] = 20 * datainputstream.read();
                        batW[batIndex] = 20 * datainputstream.read();
                        batH[batIndex] = 20 * datainputstream.read();
                        batIndex++;
                        break;
                    case kindTrap:
                    case kindFireball:
                        // Same node layout as enemy paths: a count byte, then x and y byte pairs,
                        // each scaled by 20.
                        trapNodeCount[trapIndex] = datainputstream.read();
                        trapPathX[trapIndex] = new int[trapNodeCount[trapIndex]];
                        trapPathY[trapIndex] = new int[trapNodeCount[trapIndex]];
                        for(int pointIndex = 0; pointIndex < trapNodeCount[trapIndex]; pointIndex++)
                        {
                            trapPathX[trapIndex][pointIndex] = 20 * datainputstream.read();
                            trapPathY[trapIndex][pointIndex] = 20 * datainputstream.read();
                        }

                        // Every tracking position starts at the first node, so a trap needs at
                        // least one node.
                        trapX[trapIndex] = trapPathX[trapIndex][0];
                        trapY[trapIndex] = trapPathY[trapIndex][0];
                        trailX1[trapIndex] = trapPathX[trapIndex][0];
                        trailY1[trapIndex] = trapPathY[trapIndex][0];
                        trailX2[trapIndex] = trapPathX[trapIndex][0];
                        trailY2[trapIndex] = trapPathY[trapIndex][0];
                        trailX3[trapIndex] = trapPathX[trapIndex][0];
                        trailY3[trapIndex] = trapPathY[trapIndex][0];
                        trailX4[trapIndex] = trapPathX[trapIndex][0];
                        trailY4[trapIndex] = trapPathY[trapIndex][0];
                        trailX5[trapIndex] = trapPathX[trapIndex][0];
                        trailY5[trapIndex] = trapPathY[trapIndex][0];
                        trailX6[trapIndex] = trapPathX[trapIndex][0];
                        trailY6[trapIndex] = trapPathY[trapIndex][0];
                        // The fireball flag is the only stored difference between kind 16 and kind
                        // 17.
                        if (objectType == kindFireball)
                            trapFireball[trapIndex] = true;
                        else
                            trapFireball[trapIndex] = false;
                        trapIndex++;
                        break;
                    case kindBoss:
                        // Only one boss path is kept. A later kind 18 entry replaces the arrays.
                        bossNodeCount = datainputstream.read();
                        bossPathX = new int[bossNodeCount];
                        bossPathY = new int[bossNodeCount];
                        for(int pointIndex = 0; pointIndex < bossNodeCount; pointIndex++)
                        {
                            bossPathX[pointIndex] = 20 * datainputstream.read();
                            bossPathY[pointIndex] = 20 * datainputstream.read();
                        }

                        // Node 0 is read here, so the boss path needs at least one point.
                        bossX[0] = bossPathX[0];
                        bossY[0] = bossPathY[0];
                        // Index 4 is the fifth int of boss state 0, matching the slot 4 that
                        // shooters set in enemyBox.
                        bossBox[4] = 1;
                        break;
                    case kindLight:
                        lightX[lightIndex] = datainputstream.read() * 20;
                        lightY[lightIndex] = datainputstream.read() * 20;
                        lightIndex++;
                        break;
                    default:
                        // Thrown inside the try, so the catch below prints it. Entries after this
                        // one are never read.
                        throw new IllegalArgumentException((new StringBuffer()).append("objectType == ").append(objectType).append(" not supported").toString());
                }
            }

            // Reached only when every entry parses. On an exception the stream is left open here.
            datainputstream.close();
        }
        catch(Exception exception)
        {
            // Failure is not reported to the caller. loadLevel still goes on to
            // prepareScreenBuffer with whatever was read.
            exception.printStackTrace();
        }
    }

    /**
     * Sets every per-object array to null before a new level is read. Count fields, the tile grid,
     * start and exit fields and bossNodeCount are not reset here. readLevel overwrites those as it
     * reads them.
     */
    public void clearLevelData()
    {
        triggerX = null;
        triggerY = null;
        triggerW = null;
        triggerH = null;
        triggerMode = null;
        triggerGroup = null;
        switchX = null;
        switchY = null;
        switchMode = null;
        switchGroup = null;
        wallX = null;
        wallY = null;
        wallW = null;
        wallH = null;
        wallOn = null;
        wallGroup = null;
        wallFlash = null;
        ventW = null;
        ventX = null;
        ventY = null;
        ventH = null;
        ventOn = null;
        ventGroup = null;
        signY = null;
        signText = null;
        signX = null;
        ropeX0 = null;
        ropeY0 = null;
        ropeAmp = null;
        ropeLen = null;
        ropeSpan = null;
        ropeDir = null;
        ropeHooked = null;
        platformH = null;
        platformW = null;
        platformX = null;
        platformPrevY = null;
        platformY = null;
        platformFlag = null;
        platformPathX = null;
        platformPathY = null;
        platformNodeCount = null;
        platformId = null;
        blockX = null;
        blockY = null;
        blockPrevY = null;
        blockW = null;
        blockH = null;
        blockBaseY = null;
        blockPhase = null;
        crumbleX = null;
        crumbleY = null;
        crumbleLen = null;
        crumbleTop = null;
        crumbleState = null;
        enemyX = null;
        enemyY = null;
        enemyFacing = null;
        enemyRespawn = null;
        enemyPathX = null;
        enemyPathY = null;
        enemyNodeCount = null;
        enemyWait = null;
        enemyPhase = null;
        enemyHealth = null;
        enemyLoop = null;
        enemyBox = null;
        enemyCooldown = null;
        batX = null;
        batY = null;
        batW = null;
        batH = null;
        trailX2 = null;
        trapPathX = null;
        trapPathY = null;
        trapX = null;
        trapY = null;
        trailX1 = null;
        trailY1 = null;
        trailY2 = null;
        trailX3 = null;
        trailY3 = null;
        trailX4 = null;
        trailY4 = null;
        trailX5 = null;
        trailY5 = null;
        trailX6 = null;
        trailY6 = null;
        trapNodeCount = null;
        trapBox = null;
        trapFireball = null;
        // Boss and light arrays are cleared too, so a level without kind 18 entries leaves
        // bossPathX and bossPathY null.
        bossBox = null;
        bossX = null;
        bossY = null;
        bossPathX = null;
        bossPathY = null;
        lightX = null;
        lightY = null;
    }
}
