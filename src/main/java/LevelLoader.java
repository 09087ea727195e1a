import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class LevelLoader
{
    protected final int kind0 = 0;
    protected final int kind1 = 1;
    protected final int kind2 = 2;
    protected final int kind3 = 3;
    protected final int kind4 = 4;
    protected final int kind5 = 5;
    protected final int kind6 = 6;
    protected final int kind7 = 7;
    protected final int kind8 = 8;
    protected final int kind9 = 9;
    protected final int kind10 = 10;
    protected final int kind11 = 11;
    protected final int kind12 = 12;
    protected final int kind13 = 13;
    protected final int kind14 = 14;
    protected final int kind15 = 15;

    protected final int kind16 = 16;
    protected final int kind17 = 17;
    protected final int kind18 = 18;
    protected final int kind19 = 19;

    public int levelId = 0;

    public int startX;
    public int startY;

    public int zoneW;
    public int zoneH;
    public int zoneX;
    public int zoneY;
    public int zoneFlag;

    public int platformCount;

    public int platformStartX[];
    public int platformStartY[];
    public int platformCurY[];
    public int platformX[];
    public int platformWidth[];
    public boolean platformFlag[];
    public int platformPathLength[];
    public int platformPathX[][];
    public int platformPathY[][];
    public int platformSpeed[];

    public int ladderCount;
    public int ladderX[];
    public int ladderY[];
    public int ladderLength[];
    public int ladderTop[];
    public int ladderRungs[][];

    public int hazardCount;
    public int hazardX[];
    public int hazardY[];
    public int hazardDelta[];
    public int hazardW[];
    public int hazardH[];
    public int hazardBaseY[];
    public int hazardPeriod[];

    public int itemCount;
    public int itemX[];
    public int itemY[];
    public int itemSpriteA[];
    public int itemSpriteB[];
    public boolean itemTaken[];
    public boolean itemActive[];
    public int itemScore[];

    public int doorCount;
    public int doorX[];
    public int doorY[];
    public int doorW[];
    public int doorH[];
    public int doorState[];
    public int doorId[];

    public int springCount;
    public int springX[];
    public int springY[];
    public int springType[];
    public int springForce[];

    public int blockCenterX[];
    public int blockY[];
    public int blockSlotY[];
    public int blockWidth[];
    public int blockVariant[];
    public int blockSlot[];
    public boolean[] blockVertical;
    public int blockCount;
    public int blockExtraCount;

    public int ropeCount;
    public int ropeX[];
    public int ropeY[];
    public int ropeLength[];

    public int enemyType[];
    public int enemyX[];
    public int enemyY[];
    public int enemyRange[];
    public int stunTimer[];
    public int enemyCount;
    public boolean enemyFlag[];

    public int rangeCount;
    public int rangeStates[];
    public int rangeStartX[];
    public int rangeDir[];
    public int rangeStartY[];
    public int rangeNodeCount[];
    public int rangeXs[][];
    public int rangeYs[][];
    public int rangeDamage[];
    public int rangeOffset[];
    public int rangeTimeout[];
    public int rangeSpeedStep[];
    public boolean rangeLoop[];
    public int rangeExtra;
    public int rangeDelay[];

    public int spawnCount;
    public int spawnX[];
    public int spawnY[];
    public int spawnW[];
    public int spawnH[];

    public int pathCount;
    public int pathNodeCount[];
    public int pathXs[][];
    public int pathYs[][];
    public int pathStartX[];
    public int pathStartY[];
    public int pathPrevX[];
    public int pathPrevY[];
    public int pathCurX[];
    public int pathCurY[];
    public int pathNextX[];
    public int pathNextY[];
    public int pathLastX[];
    public int pathLastY[];
    public int pathEndX[];
    public int pathEndY[];
    public int pathMidX[];
    public int pathMidY[];
    public int pathStates[];
    public boolean pathLooping[];
    public int pathCountExtra;

    public int markerStateCount;
    public int markerStates[];
    public int markerStartX[];
    public int markerStartY[];
    public int markerX[];
    public int markerY[];
    public int markerCount;

    public int tileX[];
    public int tileY[];
    public int tileCount;

    public int levelWidth;
    public int levelHeight;
    public byte levelTiles[];

    /**
     * Drops the old screen buffer first, so prepareScreenBuffer always finds it null and builds a
     * new image after the level data is read.
     */
    protected void loadLevel(int i)
    {
        PitfallCaves.screenGraphics = null;
        PitfallCaves.tileImages = null;
        // The level data is a single resource holding every level. readLevel picks the requested
        // one by index i.
        readLevel(new DataInputStream(ResourceLoader.openResource(1966109)), i);
        ResourceLoader.closeResource();
        prepareScreenBuffer();
    }

    public void prepareScreenBuffer()
    {
        // -1 marks that nothing has been drawn into the buffer yet, so the next draw has to fill
        // it.
        PitfallCaves.cacheTileX = -1;
        PitfallCaves.cacheTileY = -1;
        int width;
        int height;
        width = 200;
        height = 240;
        // The image is recreated only when there is none or its size differs from 200 x 240.
        // Otherwise the existing Image and its Graphics are reused.
        if(PitfallCaves.tileImages == null || PitfallCaves.tileImages[0].getWidth() != width || PitfallCaves.tileImages[0].getHeight() != height)
        {
            PitfallCaves.tileImages = new Image[1];
            PitfallCaves.tileImages[0] = Image.createImage(width, height);
            PitfallCaves.screenGraphics = PitfallCaves.tileImages[0].getGraphics();
        }

    }

    /**
     * Reads level j from a stream laid out as: one header byte, a table of 4-byte offsets, then
     * the level records. Each record holds its size, the tile bytes, 2 skipped bytes, 17 count
     * bytes and a list of typed object entries. Any exception is caught and printed, so a short or
     * malformed stream leaves this level partly filled rather than failing the caller.
     */
    public void readLevel(DataInputStream datainputstream, int j)
    {
        // Old arrays are released before new ones are allocated. Count fields and levelTiles are
        // not reset here; they are overwritten further down.
        clearLevelData();
        try
        {
            // The header byte is stored as levelId. It comes from the stream, not from j.
            int k = datainputstream.read();
            // jump to this level's data through the offset table
            datainputstream.skip(j * 4);
            // The offset is relative to the position right after it was read. Example: j = 2 skips
            // 8 table bytes, reads the int at bytes 9 to 12, then skips that many bytes onward
            // from byte 13.
            datainputstream.skip(datainputstream.readInt());
            short word0 = datainputstream.readShort();
            short word1 = datainputstream.readShort();
            levelWidth = word0;
            levelHeight = word1;
            levelId = k;
            levelTiles = null;
            // Tiles are stored row by row, one byte each. A 30 x 12 level reads 360 bytes.
            levelTiles = new byte[levelWidth * levelHeight];
            for(int l = 0; l < word0 * word1; l++)
                levelTiles[l] = datainputstream.readByte();

            // These 2 bytes sit between the tiles and the counts and are not used.
            datainputstream.skipBytes(2);
            // Each count is one unsigned byte (0 to 255). At end of stream read() gives -1, and
            // the array allocation below then throws, which the catch handles.
            ropeCount = datainputstream.read();
            blockExtraCount = datainputstream.read();
            blockCount = datainputstream.read();
            platformCount = datainputstream.read();
            ladderCount = datainputstream.read();
            hazardCount = datainputstream.read();
            itemCount = datainputstream.read();
            enemyCount = datainputstream.read();
            springCount = datainputstream.read();
            doorCount = datainputstream.read();
            rangeCount = datainputstream.read();
            rangeExtra = datainputstream.read();
            spawnCount = datainputstream.read();
            pathCount = datainputstream.read();
            pathCountExtra = datainputstream.read();
            markerStateCount = datainputstream.read();
            tileCount = datainputstream.read();
            // Kinds 4 and 5 share the block arrays, so their two counts are added into one size.
            // Example: 3 + 2 gives 5 slots.
            blockCount += blockExtraCount;
            blockCenterX = new int[blockCount];
            blockY = new int[blockCount];
            blockWidth = new int[blockCount];
            blockSlot = new int[blockCount];
            blockSlotY = new int[blockCount];
            blockVariant = new int[blockCount];
            blockVertical = new boolean[blockCount];
            platformX = new int[platformCount];
            platformWidth = new int[platformCount];
            platformStartX = new int[platformCount];
            platformStartY = new int[platformCount];
            platformCurY = new int[platformCount];
            platformFlag = new boolean[platformCount];
            platformPathX = new int[platformCount][];
            platformPathY = new int[platformCount][];
            platformPathLength = new int[platformCount];
            platformSpeed = new int[platformCount];
            hazardX = new int[hazardCount];
            hazardY = new int[hazardCount];
            hazardDelta = new int[hazardCount];
            hazardW = new int[hazardCount];
            hazardH = new int[hazardCount];
            hazardBaseY = new int[hazardCount];
            hazardPeriod = new int[hazardCount];
            ladderX = new int[ladderCount];
            ladderY = new int[ladderCount];
            ladderLength = new int[ladderCount];
            ladderTop = new int[ladderCount];
            ladderRungs = new int[ladderCount][];
            enemyType = new int[enemyCount];
            enemyX = new int[enemyCount];
            enemyY = new int[enemyCount];
            enemyRange = new int[enemyCount];
            enemyFlag = new boolean[enemyCount];
            stunTimer = new int[enemyCount];
            doorX = new int[doorCount];
            doorY = new int[doorCount];
            doorW = new int[doorCount];
            doorH = new int[doorCount];
            doorState = new int[doorCount];
            doorId = new int[doorCount];
            springX = new int[springCount];
            springY = new int[springCount];
            springType = new int[springCount];
            springForce = new int[springCount];
            itemX = new int[itemCount];
            itemY = new int[itemCount];
            itemSpriteA = new int[itemCount];
            itemSpriteB = new int[itemCount];
            itemTaken = new boolean[itemCount];
            itemScore = new int[itemCount];
            itemActive = new boolean[itemCount];
            ropeX = new int[ropeCount];
            ropeY = new int[ropeCount];
            ropeLength = new int[ropeCount];
            // Kinds 13 and 14 share the range arrays, so both counts are summed.
            rangeCount += rangeExtra;
            rangeStartX = new int[rangeCount];
            rangeStartY = new int[rangeCount];
            rangeDir = new int[rangeCount];
            rangeTimeout = new int[rangeCount];
            rangeXs = new int[rangeCount][];
            rangeYs = new int[rangeCount][];
            rangeNodeCount = new int[rangeCount];
            rangeDamage = new int[rangeCount];
            rangeOffset = new int[rangeCount];
            rangeSpeedStep = new int[rangeCount];
            rangeLoop = new boolean[rangeCount];
            // rangeStates keeps 5 ints per range; entry r uses indices r*5 to r*5+4.
            rangeStates = new int[rangeCount * 5];
            rangeDelay = new int[rangeCount];
            spawnX = new int[spawnCount];
            spawnY = new int[spawnCount];
            spawnW = new int[spawnCount];
            spawnH = new int[spawnCount];
            // Kinds 16 and 17 share the path arrays, so both counts are summed.
            pathCount += pathCountExtra;
            pathNodeCount = new int[pathCount];
            pathXs = new int[pathCount][];
            pathYs = new int[pathCount][];
            pathStartX = new int[pathCount];
            pathStartY = new int[pathCount];
            pathPrevX = new int[pathCount];
            pathPrevY = new int[pathCount];
            pathCurX = new int[pathCount];
            pathCurY = new int[pathCount];
            pathNextX = new int[pathCount];
            pathNextY = new int[pathCount];
            pathLastX = new int[pathCount];
            pathLastY = new int[pathCount];
            pathEndX = new int[pathCount];
            pathEndY = new int[pathCount];
            pathMidX = new int[pathCount];
            pathMidY = new int[pathCount];
            // pathStates also keeps 5 ints per path.
            pathStates = new int[pathCount * 5];
            pathLooping = new boolean[pathCount];
            // markerStates keeps 5 ints per marker state. Kind 18 writes slot 0, so
            // markerStateCount must be at least 1 when such an entry exists.
            markerStates = new int[markerStateCount * 5];
            markerStartX = new int[markerStateCount];
            markerStartY = new int[markerStateCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            // Each index counts the entries filled so far for its kind. A kind that appears more
            // often than its header count runs past its array and throws.
            int startCount = 0;
            int zoneCount = 0;
            int blockIndex = 0;
            int platformIndex = 0;
            int hazardIndex = 0;
            int ladderIndex = 0;
            int doorIndex = 0;
            int itemIndex = 0;
            int enemyIndex = 0;
            int springIndex = 0;
            int ropeIndex = 0;
            int rangeIndex = 0;
            int spawnIndex = 0;
            int pathIndex = 0;
            int tileIndex = 0;
            // word0 is reused here as the number of object entries.
            word0 = datainputstream.readShort();
            for(int l1 = 0; l1 < word0; l1++)
            {
                // Every entry starts with a 2-byte value that is read and then discarded.
                datainputstream.readShort();
                int entryPad = 0;
                int objectType = datainputstream.read();
                // positions are stored in tiles and scaled by 20
                switch (objectType)
                {
                    case 0:
                        // Kind 0 has no fields beyond its type byte.
                        break;
                    case 1:
                        // Only one start point is kept. A later kind 1 entry overwrites an earlier
                        // one.
                        startX = datainputstream.read() * 20;
                        startY = datainputstream.read() * 20;
                        startCount++;
                        break;
                    case 2:
                        zoneX = datainputstream.read() * 20;
                        zoneY = datainputstream.read() * 20;
                        zoneW = datainputstream.read() * 20;
                        zoneH = datainputstream.read() * 20;
                        // The zone flag is a plain byte and is not scaled.
                        zoneFlag = datainputstream.read();
                        zoneCount++;
                        break;
                    case 3:
                        ropeX[ropeIndex] = datainputstream.read() * 20;
                        ropeY[ropeIndex] = datainputstream.read() * 20;
                        // The stored length is extended by 3. A stored 5 becomes 8.
                        ropeLength[ropeIndex] = datainputstream.readShort() + 3;
                        ropeIndex++;
                        break;
                    case 4:
                    case 5:
                        blockCenterX[blockIndex] = datainputstream.read() * 20;
                        blockY[blockIndex] = datainputstream.read() * 20;
                        blockWidth[blockIndex] = datainputstream.read() * 20;
                        // The block is stored by its left edge and width, but the center is kept.
                        // Example: x = 3, width = 2 gives 60 + 40/2 = 80.
                        blockCenterX[blockIndex] += blockWidth[blockIndex] / 2;
                        blockSlot[blockIndex] = datainputstream.read();
                        blockSlotY[blockIndex] = blockSlot[blockIndex] * 20;
                        // Only the low bit of the byte is kept, so the variant is 0 or 1.
                        blockVariant[blockIndex] = datainputstream.read() % 2;
                        // Kind 4 is vertical and kind 5 is not; otherwise both share the same
                        // layout.
                        if (objectType == 4)
                            blockVertical[blockIndex] = true;
                        else
                            blockVertical[blockIndex] = false;
                        blockIndex++;
                        break;
                    case 6:
                        platformX[platformIndex] = datainputstream.read() * 20;
                        // Platforms are always one tile (20) wide; the width is not read from the
                        // stream.
                        platformWidth[platformIndex] = 20;
                        // The flag is true when the stored byte is 0.
                        platformFlag[platformIndex] = datainputstream.read() == 0;
                        platformPathLength[platformIndex] = datainputstream.read();
                        platformPathX[platformIndex] = new int[platformPathLength[platformIndex]];
                        platformPathY[platformIndex] = new int[platformPathLength[platformIndex]];
                        for(int pointIndex = 0; pointIndex < platformPathLength[platformIndex]; pointIndex++)
                        {
                            platformPathX[platformIndex][pointIndex] = datainputstream.read() * 20;
                            platformPathY[platformIndex][pointIndex] = datainputstream.read() * 20;
                        }

                        // Index 0 is read from the path, so every platform path needs at least one
                        // point.
                        platformStartX[platformIndex] = platformPathX[platformIndex][0];
                        platformStartY[platformIndex] = platformPathY[platformIndex][0];
                        platformCurY[platformIndex] = platformStartY[platformIndex];
                        // The speed is read after the path points, so it follows them in the
                        // entry.
                        platformSpeed[platformIndex] = datainputstream.readShort();
                        platformIndex++;
                        break;
                    case 7:
                        // Ladder fields are kept in tile units and are not scaled by 20.
                        ladderX[ladderIndex] = datainputstream.read();
                        ladderY[ladderIndex] = datainputstream.read();
                        ladderLength[ladderIndex] = datainputstream.read();
                        ladderTop[ladderIndex] = datainputstream.read();
                        // One slot per ladder unit of length. A length of 0 gives an empty array.
                        ladderRungs[ladderIndex] = new int[ladderLength[ladderIndex]];
                        ladderIndex++;
                        break;
                    case 8:
                    {
                        hazardX[hazardIndex] = datainputstream.read() * 20;
                        hazardY[hazardIndex] = datainputstream.read() * 20;
                        hazardW[hazardIndex] = datainputstream.read() * 20;
                        hazardH[hazardIndex] = datainputstream.read() * 20;
                        hazardBaseY[hazardIndex] = hazardY[hazardIndex];
                        int periodFlag = datainputstream.read();
                        // Integer math: flag 0 gives 15000/2 = 7500, flag 1 gives 0, flag 2 gives
                        // -7500.
                        hazardPeriod[hazardIndex] = 15000 * (1 - periodFlag) / 2;
                        // With flag 0 the hazard starts one tile below its stored base position.
                        if (periodFlag == 0)
                            hazardY[hazardIndex] += 20;
                        hazardIndex++;
                        break;
                    }
                    case 9:
                        // Item fields stay in the stream's own units and are not scaled by 20.
                        // Note the stream order: spriteA, y, spriteB, x.
                        itemSpriteA[itemIndex] = datainputstream.read();
                        itemY[itemIndex] = datainputstream.read();
                        itemSpriteB[itemIndex] = datainputstream.read();
                        itemX[itemIndex] = datainputstream.read();
                        // The flag is true when the stored byte is 0. Every item starts inactive.
                        itemTaken[itemIndex] = datainputstream.read() == 0;
                        itemScore[itemIndex] = datainputstream.readShort();
                        itemActive[itemIndex] = false;
                        itemIndex++;
                        break;
                    case 10:
                        enemyType[enemyIndex] = datainputstream.read();
                        // Enemy coordinates and range are not scaled by 20.
                        enemyX[enemyIndex] = datainputstream.read();
                        enemyY[enemyIndex] = datainputstream.read();
                        enemyRange[enemyIndex] = datainputstream.read();
                        // The flag is true when the stored byte is 0. The trailing short goes
                        // straight into stunTimer.
                        enemyFlag[enemyIndex] = datainputstream.read() == 0;
                        stunTimer[enemyIndex] = datainputstream.readShort();
                        enemyIndex++;
                        break;
                    case 11:
                        springX[springIndex] = datainputstream.read() * 20;
                        springY[springIndex] = datainputstream.read() * 20;
                        // The force short comes before the type byte in the stream.
                        springForce[springIndex] = datainputstream.readShort();
                        springType[springIndex] = datainputstream.read();
                        springIndex++;
                        break;
                    case 12:
                        doorX[doorIndex] = datainputstream.read() * 20;
                        doorY[doorIndex] = datainputstream.read() * 20;
                        doorW[doorIndex] = datainputstream.read() * 20;
                        doorH[doorIndex] = datainputstream.read() * 20;
                        // The id is a short and the state a byte, read in that order.
                        doorId[doorIndex] = datainputstream.readShort();
                        doorState[doorIndex] = datainputstream.read();
                        doorIndex++;
                        break;
                    case 13:
                    case 14:
                        rangeNodeCount[rangeIndex] = datainputstream.read();
                        rangeXs[rangeIndex] = new int[rangeNodeCount[rangeIndex]];
                        rangeYs[rangeIndex] = new int[rangeNodeCount[rangeIndex]];
                        for(int pointIndex = 0; pointIndex < rangeNodeCount[rangeIndex]; pointIndex++)
                        {
                            rangeXs[rangeIndex][pointIndex] = 20 * datainputstream.read();
                            rangeYs[rangeIndex][pointIndex] = 20 * datainputstream.read();
                        }

                        rangeStartX[rangeIndex] = rangeXs[rangeIndex][0];
                        rangeStartY[rangeIndex] = rangeYs[rangeIndex][0];
                        // Both node 0 and node 1 are read here, so a range needs at least two
                        // nodes. dir is 1 when the range starts moving toward larger x.
                        if (rangeXs[rangeIndex][0] < rangeXs[rangeIndex][1])
                            rangeDir[rangeIndex] = 1;
                        else
                            rangeDir[rangeIndex] = 0;
                        // The defaults belong to kind 13. -666 appears to act as an unset marker
                        // for the delay and timeout.
                        rangeTimeout[rangeIndex] = 6500;
                        rangeDelay[rangeIndex] = -666;
                        rangeOffset[rangeIndex] = 0;
                        rangeSpeedStep[rangeIndex] = 1;
                        rangeDamage[rangeIndex] = 0;
                        rangeLoop[rangeIndex] = false;
                        // Kind 14 instead gets an active delay of 0, a step of 2, and its fifth
                        // state slot set to 1, with the timeout unset.
                        if (objectType == 14)
                        {
                            rangeDelay[rangeIndex] = 0;
                            rangeSpeedStep[rangeIndex] = 2;
                            rangeStates[rangeIndex * 5 + 4] = 1;
                            rangeTimeout[rangeIndex] = -666;
                        }
                        rangeIndex++;
                        break;
                    case 15:
                        spawnX[spawnIndex] = 20 * datainputstream.read();
                        spawnY[spawnIndex] = 20 * datainputstream.read();
                        spawnW[spawnIndex] = 20 * datainputstream.read();
                        spawnH[spawnIndex] = 20 * datainputstream.read();
                        spawnIndex++;
                        break;
                    case 16:
                    case 17:
                        pathNodeCount[pathIndex] = datainputstream.read();
                        pathXs[pathIndex] = new int[pathNodeCount[pathIndex]];
                        pathYs[pathIndex] = new int[pathNodeCount[pathIndex]];
                        for(int pointIndex = 0; pointIndex < pathNodeCount[pathIndex]; pointIndex++)
                        {
                            pathXs[pathIndex][pointIndex] = 20 * datainputstream.read();
                            pathYs[pathIndex][pointIndex] = 20 * datainputstream.read();
                        }

                        // Every tracking position starts at the first node, so a path needs at
                        // least one node.
                        pathStartX[pathIndex] = pathXs[pathIndex][0];
                        pathStartY[pathIndex] = pathYs[pathIndex][0];
                        pathPrevX[pathIndex] = pathXs[pathIndex][0];
                        pathPrevY[pathIndex] = pathYs[pathIndex][0];
                        pathCurX[pathIndex] = pathXs[pathIndex][0];
                        pathCurY[pathIndex] = pathYs[pathIndex][0];
                        pathNextX[pathIndex] = pathXs[pathIndex][0];
                        pathNextY[pathIndex] = pathYs[pathIndex][0];
                        pathLastX[pathIndex] = pathXs[pathIndex][0];
                        pathLastY[pathIndex] = pathYs[pathIndex][0];
                        pathEndX[pathIndex] = pathXs[pathIndex][0];
                        pathEndY[pathIndex] = pathYs[pathIndex][0];
                        pathMidX[pathIndex] = pathXs[pathIndex][0];
                        pathMidY[pathIndex] = pathYs[pathIndex][0];
                        // Kind 17 loops and kind 16 does not; otherwise both share the same
                        // layout.
                        if (objectType == 17)
                            pathLooping[pathIndex] = true;
                        else
                            pathLooping[pathIndex] = false;
                        pathIndex++;
                        break;
                    case 18:
                        // Only one marker list is kept. A later kind 18 entry replaces the arrays.
                        markerCount = datainputstream.read();
                        markerX = new int[markerCount];
                        markerY = new int[markerCount];
                        for(int pointIndex = 0; pointIndex < markerCount; pointIndex++)
                        {
                            markerX[pointIndex] = 20 * datainputstream.read();
                            markerY[pointIndex] = 20 * datainputstream.read();
                        }

                        // Node 0 is read here, so the marker list needs at least one point.
                        markerStartX[0] = markerX[0];
                        markerStartY[0] = markerY[0];
                        markerStates[4] = 1;
                        break;
                    case 19:
                        tileX[tileIndex] = datainputstream.read() * 20;
                        tileY[tileIndex] = datainputstream.read() * 20;
                        tileIndex++;
                        break;
                    default:
                        // An unknown type stops parsing, because its field length is unknown and
                        // the rest of the stream could not be aligned. The catch below then
                        // reports it.
                        throw new IllegalArgumentException((new StringBuffer()).append("objectType == ").append(objectType).append(" not supported").toString());
                }
            }

            // The stream is closed only when parsing succeeds. loadLevel still calls closeResource
            // afterwards either way.
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Drops references to every per-object array so the old level's memory can be reclaimed before
     * the next allocation. Counts, levelTiles, the start point and the zone are left as they are.
     */
    public void clearLevelData()
    {
        doorX = null;
        doorY = null;
        doorW = null;
        doorH = null;
        doorState = null;
        doorId = null;
        springX = null;
        springY = null;
        springType = null;
        springForce = null;
        itemX = null;
        itemY = null;
        itemSpriteA = null;
        itemSpriteB = null;
        itemTaken = null;
        itemScore = null;
        itemActive = null;
        enemyType = null;
        enemyX = null;
        enemyY = null;
        enemyRange = null;
        enemyFlag = null;
        stunTimer = null;
        ropeY = null;
        ropeLength = null;
        ropeX = null;
        blockCenterX = null;
        blockY = null;
        blockWidth = null;
        blockSlot = null;
        blockSlotY = null;
        blockVariant = null;
        blockVertical = null;
        platformX = null;
        platformWidth = null;
        platformStartX = null;
        platformStartY = null;
        platformCurY = null;
        platformFlag = null;
        platformPathX = null;
        platformPathY = null;
        platformPathLength = null;
        platformSpeed = null;
        hazardX = null;
        hazardY = null;
        hazardDelta = null;
        hazardW = null;
        hazardH = null;
        hazardBaseY = null;
        hazardPeriod = null;
        ladderX = null;
        ladderY = null;
        ladderLength = null;
        ladderTop = null;
        ladderRungs = null;
        rangeStartX = null;
        rangeStartY = null;
        rangeDir = null;
        rangeTimeout = null;
        rangeXs = null;
        rangeYs = null;
        rangeNodeCount = null;
        rangeDamage = null;
        rangeOffset = null;
        rangeSpeedStep = null;
        rangeLoop = null;
        rangeStates = null;
        rangeDelay = null;
        spawnX = null;
        spawnY = null;
        spawnW = null;
        spawnH = null;
        pathCurX = null;
        pathXs = null;
        pathYs = null;
        pathStartX = null;
        pathStartY = null;
        pathPrevX = null;
        pathPrevY = null;
        pathCurY = null;
        pathNextX = null;
        pathNextY = null;
        pathLastX = null;
        pathLastY = null;
        pathEndX = null;
        pathEndY = null;
        pathMidX = null;
        pathMidY = null;
        pathNodeCount = null;
        pathStates = null;
        pathLooping = null;
        markerStates = null;
        markerStartX = null;
        markerStartY = null;
        markerX = null;
        markerY = null;
        tileX = null;
        tileY = null;
    }
}
