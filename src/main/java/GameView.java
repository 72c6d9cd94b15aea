/*
 * Runs one level of a vertically scrolling game: it loads the tile map, tile images, cell
 * attributes and object records from packed archives, builds the actors, and then each tick moves
 * the camera, player and actors and draws the map, actors and HUD. It also draws the stats,
 * result, rank and unlock screens shown after a level. All state is static and shared with the
 * rest of the game; positions are fixed point with 1024 units per pixel, and tiles are 12 pixels
 * square. loadLevel must run before cacheTiles, loadCellAttributes and cacheLevelTiles, which all
 * read its tiles array, and cacheLevelTiles must run before spawnObjects, which walks the
 * objectData it loads. spawnObjects runs first without create, to mark sprites and size
 * scrollMarkers, then with create after resetLevelState has allocated the actor lists. Each frame,
 * update advances the world by levelMode and paint draws the background from a wrapping buffer
 * image that updateView keeps in step with the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gestiona la logica de la partida: lectura del mapa del nivel, render del escenario,
 * actualizacion de entidades, camara, spawns y pantallas de resultados.
 */
final class GameView {
    /** Primera columna/fila de tiles guardada en el buffer de fondo. */
    private static int bufferTileX;
    private static int bufferTileY;
    /** Desplazamiento circular (en tiles) dentro del buffer de fondo. */
    private static int bufferWrapX;
    private static int bufferWrapY;
    /**
     * Array unidimensional de indices de tiles del nivel actual.
     */
    private static byte[] tiles;
    /**
     * Cursor into levelData. readByte returns the byte here and advances it; the packed transform
     * block in loadLevel moves it directly.
     */
    private static int readPos;
    /**
     * Raw level record while loadLevel parses it; set back to null as soon as layer parsing ends.
     */
    private static byte[] levelData;
    /**
     * Per-cell 2-bit transform passed to drawRegion, in the same layout as tiles. It is null when
     * every cell's transform is 0, which makes the draw code use plain drawImage.
     */
    private static byte[] tileTransforms;
    /**
     * Sparkle frame counters for type-2 cells, one row for each screen row plus one.
     * drawBackground indexes it by map row modulo that count, so rows that far apart share a
     * counter. 0 means idle; otherwise it holds the shown frame plus 1.
     */
    private static byte[][] tileAnimFrames;
    /**
     * Per-tile attribute table from the level pack; the entry for tile index t sits at offset t +
     * 4.
     */
    private static byte[] tileAttributeData;
    /**
     * Camera y and row count that update passes to wrapScroll while loopScrollActive is set, in
     * place of 0 and loopRowCount.
     */
    static int loopTriggerY;
    static int loopRows;
    /**
     * While set, update runs the end countdown on endCountdown and countdownOutcome and skips the
     * normal wrap at loopRowCount.
     */
    static boolean endCountdownActive = false;
    /**
     * When the countdown reaches -1 with this set, the level ends once Player.specialEntity is
     * null or has risen above the view by its sprite height.
     */
    static boolean awaitSpecialExit = false;
    static boolean loopScrollActive = false;
    static int endCountdown;
    static int countdownOutcome;
    static int spareCounter;
    static int tileSet;
    /**
     * Variant that resetLevelState applies to sprite 32.
     */
    static int levelPalette;
    /**
     * Rows that the normal wrapScroll calls in update move the world by, read from the level
     * header.
     */
    private static int loopRowCount;
    /**
     * Twelve bytes appended after every tile image's data in cacheTiles; null again after step 9.
     */
    private static byte[] imageTrailer;
    /**
     * Set the first time wrapScroll shifts the world; resetLevelState clears it.
     */
    static boolean hasLooped;
    /**
     * False makes updateBackgroundBuffer repaint the whole buffer; updateView sets it after each
     * update, and unloadLevel clears it.
     */
    static boolean backgroundReady;
    /**
     * Treated by redrawTiles and drawBackground as a wrapping buffer one tile wider than the
     * screen and one tile taller than the play area; drawBackground blits it in up to four pieces.
     */
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    private static short layerCount;
    /**
     * Map size in tiles after any repetition, copied from mapWidth and mapHeight in
     * cacheLevelTiles; the sparkle bounds and camera limits use it.
     */
    private static short columnCount;
    private static short rowCount;
    /**
     * Width and height in tiles of the current tiles array; cacheLevelTiles multiplies them when
     * it repeats the map.
     */
    private static short mapWidth;
    private static short mapHeight;
    /**
     * One image per tile index; entries for indices the map never uses stay null.
     */
    private static Image[] tileImages = null;
    /**
     * Camera position in whole pixels, recomputed from camX and camY before buffer and background
     * work.
     */
    static int viewX;
    static int viewY;
    /**
     * Moves toward 76 while flying and toward 51 on the ground, by 10 per painted frame: from 51
     * it runs 61, 71, then 76.
     */
    private static int overlayLevel = 76;
    /**
     * Copies of the map side by side and stacked down, read by cacheLevelTiles; 1 and 1 leave the
     * map as loaded.
     */
    private static int repeatX = 1;
    private static int repeatY = 1;
    /**
     * Scratch buffer in cacheTiles: a palette block first, then the 33 header bytes, then each
     * tile's data chunk.
     */
    private static byte[] chunkBuffer;
    /**
     * Tile pack record read at step 0 and consumed in order through packPos by steps 1 to 9.
     */
    private static byte[] tilePackData;
    /**
     * Marks which tile indices the map uses, so only those get an image.
     */
    private static boolean[] tileUsed;
    private static int tileImageCount;
    /**
     * The 33 header bytes followed by the chosen palette block; every tile image built by
     * cacheTiles starts with it.
     */
    private static byte[] imageHeader;
    private static int packPos;
    /**
     * Range of tile images built by the current cacheTiles step, end exclusive.
     */
    private static int sliceStart = 0;
    private static int sliceEnd = 0;
    /**
     * Attribute byte for each map cell; bits 5 to 7 hold the cell type that getCellType and
     * getCellTypeAt return.
     */
    private static byte[] cellAttributes;
    /**
     * Distancia vertical entre la camara y el jugador.
     */
    static int playerScreenOffset;
    /**
     * Picks the per-tick logic, camera and drawing: 0 and 5 use updateFollowCamera, 1
     * updateFreeFlight and snapCamera, 3 updateScrollCamera, 4 updateLandingCamera and 6
     * updateDuelCamera. update changes it when an exit completes, and Snapshot.restore puts a
     * saved value back.
     */
    static byte levelMode;
    /**
     * Mode read from the level header, kept unchanged while levelMode changes during the level.
     */
    static byte initialLevelMode;
    /**
     * Tiempo maximo del nivel en ticks.
     */
    static short levelTime;
    /**
     * Per sprite slot: -1 makes loadSprites skip it. spawnObjects(false) resets every entry to -1
     * and then sets 1 for each sprite the level needs, and unloadLevel frees the slots set to 1.
     */
    private static short[] spriteLoadFlags = new short[62];
    /**
     * Per image record: the sprite slot its images load into, or -1 to skip the record in
     * loadSpriteImages.
     */
    private static short[] spriteImageIds = new short[62];
    /**
     * Pares de sprite e imagen por cada tipo de objeto del mapa.
     */
    static short[] kindSprites = {0, 0, 9, 9, 19, 19, 20, 20, -1, -1, -1, -1, 12, 12, 13, 13, -1, -1, -1, -1, -1,
            -1, 14, 14, 16, 16, -1, -1, 0, 0, 2, 2, 23, 23, 25, 25, 26, 26, -1, -1, 31, 31, 41, 41, 21, 21, 22, 22, 11,
            11, 42, 42, 10, 10};
    /**
     * Name text id for an enemy label, indexed by object kind; -1 means no name label, and
     * drawEntities then skips the name phase.
     */
    private static int[] kindLabelTexts = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1};
    static int scrollMarkerCount;
    /**
     * Y of each scroll marker object in fixed point; the counting pass of spawnObjects sizes it
     * and the creating pass fills it.
     */
    static int[] scrollMarkers;
    /**
     * Set by updateEntities when any living airborne enemy is in a state other than 1 or 33.
     */
    static boolean enemiesAlive;
    /**
     * Set by updateEntities when a living enemy is above the hero and within 60 pixels across;
     * forced false while exiting toward modes 3, 4 or 6.
     */
    static boolean enemyAhead;
    static int entityCount;
    /**
     * Every live actor, sorted by depth and then y for drawing; addEntity refuses more than 255.
     */
    static Actor[] entities = null;
    private static int enemyListCount;
    /**
     * Kind-50 actors in insertion order, up to 50, shown with labels by drawEntities.
     */
    static Actor[] enemies = null;
    /**
     * While set, paint fills the play area white whenever flashTimer is above 30.
     */
    static boolean flashActive;
    static int flashTimer;
    static int markerCount;
    /**
     * Kind-15 actors, at most 2; extra ones stay only in the main list.
     */
    static Actor[] markers = null;
    private static int pickupCount;
    /**
     * Kind-16 actors, at most 5.
     */
    private static Actor[] pickups = null;
    /**
     * Ten slots, allocated empty in resetLevelState and dropped by releaseEntities.
     */
    static Actor[] reservedSlots = null;
    /**
     * Projectiles in the list, with per-type counts keyed by state[1]; addEntity and
     * removeEntityByIndex keep them in step.
     */
    static int projectileCount;
    static int enemyMissileCount;
    static int planeMissileCount;
    static int bomberBombCount;
    static int bombCount;
    static Actor[] projectiles = null;
    static int selectedPlane = 0;
    static int planeOption = 0;
    static int shopCursor;
    static int shopScroll;
    static int shopPage = 0;
    /**
     * Stars needed for each of the seven planes, from loadPlaneStats.
     */
    static short[] planeStarsNeeded;
    /**
     * Per plane and upgrade level, six stat bytes; the first three summed give the speed rating
     * used by minSpeed and maxSpeed.
     */
    static short[][][] planeStats;
    static int[][] planeUpgradePrices;
    /**
     * Range of each rating over all planes and levels, set by loadPlaneStats; the speed rating is
     * stats 0 to 2 added together.
     */
    static int minSpeed = 0;
    static int minArmor = 0;
    static int minAcceleration = 0;
    static int minFuel = 0;
    static int maxSpeed = 0;
    static int maxArmor = 0;
    static int maxAcceleration = 0;
    static int maxFuel = 0;
    static byte[] planeUpgrades;
    static int totalScore;
    /**
     * Best star count per level index; finishLevel only ever raises an entry.
     */
    static short[] levelStars;
    /**
     * Starts the end sequence; update turns it into an endDelay of 40 ticks, or 2 on level 9, once
     * any earlier delay has run out.
     */
    static boolean levelEnding;
    /**
     * Set when the plane starts flying out after a win; while set, playLevelMusic and
     * stopLevelMusic do nothing.
     */
    static boolean exitSequence;
    /**
     * Countdown toward the end of the level: 2 shows the end message, 1 leaves the level.
     */
    static int endDelay;
    static boolean bossMusic;
    static boolean alarmMusic;
    /**
     * Pins camY to lockedCamY inside followCamera and stops the automatic climb in update.
     */
    static boolean cameraLocked;
    /**
     * True while updateEntities walks the list; addEntity then queues into deferredEntities so the
     * list is not shifted under the loop.
     */
    private static boolean deferAdds;
    static int deferredCount;
    static Actor[] deferredEntities;
    static Player player;
    static Actor targetMarker;
    /**
     * Camera top-left in fixed point; setCamera and followCamera always leave it on a whole pixel.
     */
    static int camX;
    static int lockedCamY;
    static int camY;
    /**
     * camY at the start of the tick; wrapScroll shifts it together with camY.
     */
    static int prevCamY;
    /**
     * Largest camera x and y, from cacheLevelTiles.
     */
    private static int maxCamX;
    private static int maxCamY;
    /**
     * Right edge of the view at the rightmost camera position; enemy bullets more than 12 pixels
     * past it are dropped.
     */
    static int viewRight;
    /**
     * World size in fixed point, from the repeated map size.
     */
    static int worldWidth;
    static int worldHeight;
    /**
     * Play area height in fixed point: the screen less the first two frame heights of HUD sprite
     * 61.
     */
    static int viewportHeight;
    static boolean newRankReached;
    static boolean overlayShown;
    static boolean spareFlag;
    /**
     * Level being played. Level 0 sets tutorialCompleted in finishLevel, level 9 sets
     * gameCompleted, and several rules below single out levels 4 and 9.
     */
    static int levelIndex;
    /**
     * Level choice that picks the player sprite in spawnObjects: none for 4, sprite 4 for 9, else
     * the selected plane.
     */
    static int highlightedLevel;
    static int highestLevel;
    static boolean tutorialCompleted;
    static boolean gameCompleted;
    static boolean tutorialActive;
    static int tutorialText;
    static int tutorialTimer;
    static int tutorialWait;
    static int tutorialHudMask;
    private static int activeEnemyCount;
    /**
     * Shake that followCamera adds to the camera, then halves and negates each call so it dies
     * out.
     */
    static int screenShakeX;
    static int screenShakeY;
    static boolean frameFlag;
    static boolean pausePending;
    /**
     * Object record of the level; kept after cacheLevelTiles so both spawnObjects passes can read
     * it.
     */
    static byte[] objectData;
    static boolean scriptedEvents;
    /**
     * Set by the counting pass of spawnObjects when the level holds a subtype 29 or subtype 12
     * enemy.
     */
    static boolean carrierPresent;
    static boolean mothershipPresent;
    private static int visibleEnemyCapacity;
    /**
     * Living enemies gathered at the start of each updateEntities pass, in list order; the array
     * is allocated once with room for 50.
     */
    static Actor[] visibleEnemies;
    static int visibleEnemyCount;
    /**
     * Ticks of the current level; mode 1 ends the level when it equals levelTime, and
     * drawBackground derives cloud frames from it.
     */
    static int tickCount;
    static int scrollStep;
    static boolean linkSettled, bombBurstSound, keepVariant;
    static int spawnCounter, upgradeMode, planeScrollTimer, planeScrollStep;
    /**
     * Holds a Snapshot; its restore method writes the captured values back.
     */
    static Snapshot checkpointSnapshot;
    static boolean bonusFlag;

    static {
        // visibleEnemies is allocated here once with capacity 50; releaseEntities only clears its
        // slots and never reallocates it.
        levelEnding = false;
        exitSequence = false;
        bossMusic = false;
        alarmMusic = false;
        player = null;
        targetMarker = null;
        newRankReached = false;
        overlayShown = false;
        spareFlag = false;
        tutorialCompleted = false;
        gameCompleted = false;
        visibleEnemyCapacity = 50;
        visibleEnemies = new Actor[50];
        visibleEnemyCount = 0;
    }

    /**
     * Parses record levelId * 3 of the level pack: a header of mode, time, tile set, palette, loop
     * rows and layer count, then each layer's cells and optional transforms. Only layer 0 becomes
     * the map; later layers are read only to move the cursor. It always returns true; a record
     * shorter than its header claims makes readByte run past the array.
     */
    static boolean loadLevel(int levelId) {
        Pack.open("l", Engine.levelPack);
        levelData = Pack.read(levelId * 3);
        Pack.close();
        // The first four bytes are skipped, and the byte after them is read and dropped.
        readPos = 4;
        readByte(levelData);
        initialLevelMode = levelMode = (byte) readByte(levelData);
        // The time byte counts units of 15 ticks: a stored 20 gives 300.
        levelTime = (short) (((byte) readByte(levelData) & 0xff) * 15);
        scrollStep = 1;
        tileSet = readByte(levelData);
        levelPalette = readByte(levelData);
        // Rows the world moves by when the camera wraps, see wrapScroll.
        loopRowCount = readByte(levelData);
        layerCount = readByte(levelData);
        for (int layer = 0; layer < layerCount; layer++) {
            int transformed = readByte(levelData) == 1 ? 1 : 0;
            // 16-bit little-endian, low byte first: bytes 0x28, 0x01 give 40 + 256 = 296 tiles.
            short width = (short) (readByte(levelData) + (readByte(levelData) << 8));
            short height = (short) (readByte(levelData) + (readByte(levelData) << 8));
            // Two more header bytes per layer are skipped.
            readByte(levelData);
            readByte(levelData);
            int size;
            byte[] layerTiles = new byte[size = width * height];
            for (int i = 0; i < size; i++) {
                short value;
                // A stored 255 is not copied, so that cell keeps 0.
                if ((value = readByte(levelData)) != 255) {
                    layerTiles[i] = (byte) value;
                }
            }
            byte[] transforms = null;
            int transformCount = 0;
            if (transformed != 0) {
                transforms = new byte[size];
                transformCount = size;
                // Cuatro transformaciones de 2 bits por byte
                int packedCount = size >> 2;
                // Zero bytes are skipped because a new array already holds 0. size >> 2 drops any
                // remainder, so when size is not a multiple of 4 the last cells keep transform 0.
                for (int i = 0; i < packedCount; i++) {
                    if (levelData[readPos + i] != 0) {
                        for (int k = 0; k < 4; k++) {
                            // (3 - k) << 1 picks bits 7-6 for k = 0 down to bits 1-0 for k = 3, so
                            // a byte 0x1B yields 0, 1, 2, 3 in four cells.
                            transforms[(i << 2) + k] = (byte) (levelData[readPos + i] >> (3 - k << 1) & 3);
                        }
                    }
                }
                // The cursor moves over the whole packed block, including the skipped zero bytes.
                readPos += packedCount;
            }
            // Only the first layer becomes the map and sets mapWidth and mapHeight.
            if (layer == 0) {
                mapWidth = width;
                mapHeight = height;
                tiles = layerTiles;
                tileTransforms = transforms;
                // If no cell has a transform the array is dropped, so drawTile and drawBackground
                // take the drawImage path.
                int anyTransform = 0;
                for (int i = 0; i < transformCount; i++) {
                    if (tileTransforms[i] != 0) {
                        anyTransform = 1;
                        break;
                    }
                }
                if (anyTransform == 0) {
                    tileTransforms = null;
                }
            }
        }
        // The raw record is not needed once layer 0 has been copied out.
        levelData = null;
        return true;
    }

    /**
     * Reads the byte at readPos as 0 to 255 and advances the cursor; a stored -1 comes back as
     * 255.
     */
    private static short readByte(byte[] data) {
        short value = data[readPos];
        readPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Carga las imagenes de tiles por partes: el paso 0 lee la cabecera y los pasos 1 a 9
     * crean cada uno una fraccion de las imagenes.
     */
    static void cacheTiles(int packIndex, int variant, int step) {
        // Step 0 reads the record, keeps one palette block, the 33-byte header and the 12-byte
        // trailer, and marks the tile indices the map uses, so tiles must already hold the map.
        if (step == 0) {
            Pack.open("t", Engine.tilePack);
            tilePackData = Pack.read(packIndex);
            Pack.close();
            packPos = 0;
            // The low seven bits give how many palette blocks follow.
            int variantCount = tilePackData[packPos++] & 0x7f;
            // A variant past the end falls back to the last block; with no blocks at all nothing
            // is copied into the header's palette area.
            if (variant >= variantCount) {
                variant = variantCount - 1;
            }
            short paletteSize;
            // Every palette block has this 16-bit little-endian size, and the header buffer leaves
            // 33 bytes in front of it.
            chunkBuffer = new byte[paletteSize = (short) ((tilePackData[packPos++] & 0xff)
                    + ((tilePackData[packPos++] & 0xff) << 8))];
            imageHeader = new byte[paletteSize + 33];
            imageTrailer = new byte[12];
            // Every block is read to keep packPos moving; only the chosen one is copied to offset
            // 33.
            for (int i = 0; i < variantCount; i++) {
                packPos = pushBytes(tilePackData, chunkBuffer, packPos);
                if (i == variant) {
                    System.arraycopy(chunkBuffer, 0, imageHeader, 33, paletteSize);
                }
            }
            // The buffer is reused for the 33 header bytes that follow the palette blocks.
            chunkBuffer = new byte[33];
            packPos = pushBytes(tilePackData, chunkBuffer, packPos);
            packPos = pushBytes(tilePackData, imageTrailer, packPos);
            System.arraycopy(chunkBuffer, 0, imageHeader, 0, 33);
            // A count byte gives the number of tile images in the pack; both arrays are sized by
            // it.
            tileUsed = new boolean[tileImageCount = tilePackData[packPos++] & 0xff];
            tileImages = new Image[tileImageCount];
            // Map indices are masked to 0..255, the same range the count byte can name.
            for (int i = 0; i < tiles.length; i++) {
                tileUsed[tiles[i] & 0xff] = true;
            }
            return;
        }
        // Steps 1 to 9 split the images at 1/16, 1/8, 1/4, 3/8, 1/2, 5/8, 3/4 and 7/8 of the
        // count; with 80 images step 1 covers 0-5, step 3 covers 10-20 and step 9 covers 70-80.
        // Since packPos is read in order, the steps must run 1 to 9 in sequence, each once. Any
        // other step number leaves the range empty and builds nothing.
        sliceStart = tileImageCount;
        sliceEnd = tileImageCount;
        switch (step) {
            case 1:
                sliceStart = 0;
                sliceEnd >>= 4;
                break;
            case 2:
                sliceStart >>= 4;
                sliceEnd >>= 3;
                break;
            case 3:
                sliceStart >>= 3;
                sliceEnd >>= 2;
                break;
            case 4:
                sliceStart >>= 2;
                sliceEnd = sliceEnd * 3 >> 3;
                break;
            case 5:
                sliceStart = sliceStart * 3 >> 3;
                sliceEnd >>= 1;
                break;
            case 6:
                sliceStart >>= 1;
                sliceEnd = sliceEnd * 5 >> 3;
                break;
            case 7:
                sliceStart = sliceStart * 5 >> 3;
                sliceEnd = sliceEnd * 3 >> 2;
                break;
            case 8:
                sliceStart = sliceStart * 3 >> 2;
                sliceEnd = sliceEnd * 7 >> 3;
                break;
            case 9:
                sliceStart = sliceStart * 7 >> 3;
                break;
            default:
                break;
        }
        // Every chunk is read whether used or not, so packPos always lands on the next chunk's
        // size field.
        for (int tile = sliceStart; tile < sliceEnd; tile++) {
            short chunkSize;
            chunkBuffer = new byte[chunkSize = (short) ((tilePackData[packPos++] & 0xff)
                    + ((tilePackData[packPos++] & 0xff) << 8))];
            packPos = pushBytes(tilePackData, chunkBuffer, packPos);
            // Unused tiles are skipped and their slot in tileImages stays null.
            if (tileUsed[tile]) {
                // Each image is the header, the chosen palette, the tile's own chunk and the
                // shared trailer, in that order.
                byte[] png = new byte[imageHeader.length + chunkBuffer.length + imageTrailer.length];
                System.arraycopy(imageHeader, 0, png, 0, imageHeader.length);
                System.arraycopy(chunkBuffer, 0, png, imageHeader.length, chunkSize);
                System.arraycopy(imageTrailer, 0, png, imageHeader.length + chunkSize, imageTrailer.length);
                tileImages[tile] = Image.createImage(png, 0, png.length);
            }
        }
        // After the last step the pack buffers are released; steps 1 to 8 would need step 0 run
        // again first.
        if (step == 9) {
            chunkBuffer = null;
            tilePackData = null;
            tileUsed = null;
            imageHeader = null;
            imageTrailer = null;
        }
        // Collects after every step, since each step allocates one array per built image.
        System.gc();
    }

    /**
     * Copies exactly target.length bytes from source at offset and returns the offset just past
     * them.
     */
    private static int pushBytes(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    /**
     * Turns the fixed-point camera into pixels and brings the background buffer in line; after
     * this first call backgroundReady lets later calls repaint only the tiles that scrolled in.
     */
    static void updateView() {
        viewX = camX >> 10;
        viewY = camY >> 10;
        updateBackgroundBuffer();
        backgroundReady = true;
    }

    /**
     * Blits the wrapping buffer so that map pixel (viewX, viewY) lands at the screen's top-left,
     * then draws per-cell extras for cell types 1, 2 and 3 over it, all clipped to the play area
     * above the HUD.
     */
    private static void drawBackground(Graphics graphics) {
        viewX = camX >> 10;
        viewY = camY >> 10;
        // (bufferWrapX, bufferWrapY) is the buffer slot that holds tile (bufferTileX,
        // bufferTileY); the buffer is ((Game.width + 11) / 12 + 1) tiles wide, and likewise one
        // tile taller than the play area.
        int wrapPixelX = bufferWrapX * 12;
        int wrapPixelY = bufferWrapY * 12;
        // Buffer pixel that holds map pixel viewX: the wrap offset plus how far the view is past
        // the buffer's first tile.
        int srcX = (bufferWrapX - bufferTileX) * 12 + viewX;
        int srcY = (bufferWrapY - bufferTileY) * 12 + viewY;
        // One buffer width is taken off when the position passes the buffer's right edge.
        if (srcX > ((Game.width + 12 - 1) / 12 + 1) * 12) {
            srcX -= ((Game.width + 12 - 1) / 12 + 1) * 12;
        }
        if (srcY > ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1)
                * 12) {
            srcY -= ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1)
                    * 12;
        }
        // The view is split in two only when srcX is at or past the wrap column and the view would
        // run past the buffer's right edge; 1 means a single blit fits on that axis.
        int fitsX = srcX >= wrapPixelX && srcX > ((Game.width + 12 - 1) / 12 + 1) * 12 - Game.width ? 0 : 1;
        int fitsY = srcY >= wrapPixelY
                && srcY > ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12
                + 1) * 12 - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) ? 0 : 1;
        if (fitsX != 0) {
            if (fitsY != 0) {
                // Single blit: the image is placed at (-srcX, -srcY) so the wanted buffer pixel
                // lands on the screen origin.
                drawBackgroundRegion(0, 0, Game.width,
                        Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]), 0 - srcX,
                        0 - srcY, graphics);
            } else {
                // Rows from srcY to the buffer's bottom fill the top of the screen; the rest comes
                // from the buffer's top and is drawn from screen y splitY.
                int splitY = ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1)
                        / 12 + 1) * 12 - srcY;
                drawBackgroundRegion(0, 0, Game.width, splitY, 0 - srcX, 0 - srcY, graphics);
                drawBackgroundRegion(0, splitY, Game.width,
                        Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) - splitY,
                        0 - srcX, splitY, graphics);
            }
        } else if (fitsY != 0) {
            // Split across: with a 176-pixel screen the buffer is 16 tiles, 192 pixels, so srcX =
            // 100 shows buffer 100-192 on screen 0-92 and buffer 0-84 on screen 92-176.
            int splitX = ((Game.width + 12 - 1) / 12 + 1) * 12 - srcX;
            drawBackgroundRegion(0, 0, splitX,
                    Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]), 0 - srcX, 0 - srcY,
                    graphics);
            drawBackgroundRegion(splitX, 0, Game.width - splitX,
                    Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]), splitX, 0 - srcY,
                    graphics);
        } else {
            // Both axes wrap, so four blits cover the four quadrants.
            int splitX = ((Game.width + 12 - 1) / 12 + 1) * 12 - srcX;
            int splitY = ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12
                    + 1) * 12 - srcY;
            drawBackgroundRegion(0, 0, splitX, splitY, 0 - srcX, 0 - srcY, graphics);
            drawBackgroundRegion(splitX, 0, Game.width - splitX, splitY, splitX, 0 - srcY, graphics);
            drawBackgroundRegion(0, splitY, splitX,
                    Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) - splitY, 0 - srcX,
                    splitY, graphics);
            drawBackgroundRegion(splitX, splitY, Game.width - splitX,
                    Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) - splitY, splitX,
                    splitY, graphics);
        }
        graphics.setClip(0, 0, Game.width, Game.height);
        viewX = camX >> 10;
        viewY = camY >> 10;
        // Extras are clipped to the play area so they never cover the HUD strip.
        graphics.setClip(0, 0, Game.width, Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]));
        // First map column and row in view and the pixel offset into them.
        int firstCol = viewX / 12;
        int row = viewY / 12;
        int offsetX = viewX % 12;
        int offsetY = viewY % 12;
        // Player position relative to the camera in pixels, for the cloud distance test.
        int playerDx = player.posX - camX >> 10;
        int playerDy = player.posY - camY + 24 >> 10;
        // Cloud frame that advances once every three ticks: with 4 frames, ticks 0-2 show frame 0
        // and tick 12 starts the cycle again.
        int cloudFrame = tickCount % (Game.sprites[35].frameCounts[0] * 3) / 3;
        int y = 0;
        // Rows and columns run one tile past the screen so the partly shown edge tiles are
        // covered.
        for (; row < mapHeight && y < Game.height + 12; row++, y += 12) {
            int rowStart = row % mapHeight * mapWidth;
            int x = 0;
            for (int col = firstCol; col < mapWidth && x < Game.width + 12; col++, x += 12) {
                byte cellType;
                // Type 1 cells get a cloud sprite in mode 6 or while the player is on the ground.
                if ((cellType = getCellType(col + rowStart)) == 1 && (6 == levelMode || !Player.flying)) {
                    // Only within 72 pixels of the player on both axes, measured from the cell's
                    // screen corner, except in modes 4 and 6 where every such cell is drawn.
                    if ((playerDx - x + offsetX > 0 ? playerDx - x + offsetX : -(playerDx - x + offsetX)) < 72
                            && (playerDy - y + offsetY > 0 ? playerDy - y + offsetY : -(playerDy - y + offsetY)) < 72
                            || 4 == levelMode || 6 == levelMode) {
                        Game.sprites[35].draw(graphics, 0, cloudFrame, x - offsetX, y - offsetY, 0);
                    }
                } else if (cellType == 2) {
                    if (row >= 0 && col >= 0 && col < columnCount) {
                        // Sparkle counters are shared by rows Game.height / 12 + 1 apart, which is
                        // at least the number of rows on screen.
                        if (tileAnimFrames[row % (Game.height / 12 + 1)][col] > 0) {
                            // A running sparkle advances one frame per painted frame and returns
                            // to idle after the sprite's last frame.
                            tileAnimFrames[row % (Game.height / 12 + 1)][col]++;
                            Sprite sparkle;
                            short frames = (sparkle = Game.sprites[24]).frameCounts[0];
                            if (tileAnimFrames[row % (Game.height / 12 + 1)][col] > frames) {
                                tileAnimFrames[row % (Game.height / 12 + 1)][col] = 0;
                            } else {
                                sparkle.draw(graphics, 0, tileAnimFrames[row % (Game.height / 12 + 1)][col] - 1,
                                        x - offsetX + 6, y - offsetY + 6, 0);
                            }
                        } else if (0 + (Game.random.nextInt() & 0x7fffffff) % 1001 <= 1) {
                            tileAnimFrames[row % (Game.height / 12 + 1)][col] = 1;
                        }
                    }
                } else if (cellType == 3) {
                    // Type 3 cells are animated: the tile alternates between its own index and the
                    // next one, each for 6 values of Game.frameCount.
                    int tileIndex = tiles[col + rowStart] & 0xff;
                    int drawX = x - offsetX;
                    int drawY = y - offsetY;
                    if (Game.frameCount % 12 < 6) {
                        tileIndex++;
                    }
                    if (tileTransforms != null) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawRegion(tileImages[tileIndex], 0, 0, 12, 12, tileTransforms[col + rowStart], drawX,
                                drawY, 20);
                    } else {
                        graphics.drawImage(tileImages[tileIndex], drawX, drawY, 20);
                    }
                }
            }
        }
        graphics.setClip(0, 0, Game.width, Game.height);
    }

    /**
     * Repinta en el buffer de fondo solo las columnas o filas que entran en pantalla;
     * si el salto es mayor que el buffer, lo repinta entero.
     */
    static void updateBackgroundBuffer() {
        int fullRedraw;
        // Horizontal pass first, then vertical, each repainting only the strip that scrolled in;
        // either one can fall back to a full repaint.
        if ((fullRedraw = !backgroundReady ? 1 : 0) == 0) {
            int deltaX;
            // deltaX is how far the view's left edge is past the buffer's first column, in pixels.
            if ((deltaX = viewX - bufferTileX * 12) < 0) {
                int cols;
                // Columns needed on the left, rounded up: deltaX = -5 needs 1. A jump of a whole
                // buffer width or more repaints everything.
                if ((cols = (-deltaX + 11) / 12) >= (Game.width + 12 - 1) / 12 + 1) {
                    fullRedraw = 1;
                } else {
                    // The buffer origin moves left and the wrap column moves with it, wrapping
                    // below 0, so the new columns take the slots of the ones that fell off the
                    // right.
                    bufferTileX -= cols;
                    if ((bufferWrapX -= cols) < 0) {
                        bufferWrapX += (Game.width + 12 - 1) / 12 + 1;
                    }
                    // When the buffer reaches past the map's bottom, its last row is left out of
                    // the repaint.
                    int clipRow = 0;
                    if (bufferTileY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                            + 12 - 1) / 12 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    redrawTiles(bufferTileX, bufferTileY, cols,
                            (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12
                                    + 1 - clipRow);
                }
            } else if (deltaX > ((Game.width + 12 - 1) / 12 + 1) * 12 - Game.width) {
                int cols;
                if ((cols = (deltaX - 1) / 12) >= (Game.width + 12 - 1) / 12 + 1) {
                    fullRedraw = 1;
                } else {
                    bufferTileX += cols;
                    if ((bufferWrapX += cols) >= (Game.width + 12 - 1) / 12 + 1) {
                        bufferWrapX -= (Game.width + 12 - 1) / 12 + 1;
                    }
                    int clipRow = 0;
                    if (bufferTileY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                            + 12 - 1) / 12 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    // New columns are painted at the right end of the buffer's range.
                    redrawTiles(bufferTileX + ((Game.width + 12 - 1) / 12 + 1) - cols, bufferTileY, cols,
                            (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12
                                    + 1 - clipRow);
                }
            }
        }
        if (fullRedraw == 0) {
            int deltaY;
            // Same scheme vertically, measured against the play area height.
            if ((deltaY = viewY - bufferTileY * 12) < 0) {
                int rows;
                if ((rows = (-deltaY + 11) / 12) >= (Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1) {
                    fullRedraw = 1;
                } else {
                    bufferTileY -= rows;
                    if ((bufferWrapY -= rows) < 0) {
                        bufferWrapY += (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                + 12 - 1) / 12 + 1;
                    }
                    // Rows added at the top are painted across the full buffer width, with no
                    // bottom clip.
                    redrawTiles(bufferTileX, bufferTileY, (Game.width + 12 - 1) / 12 + 1, rows);
                }
            } else if (deltaY > ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1)
                    / 12 + 1) * 12 - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]))) {
                int rows;
                if ((rows = (deltaY - 1) / 12) >= (Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1) {
                    fullRedraw = 1;
                } else {
                    bufferTileY += rows;
                    if ((bufferWrapY += rows) >= (Game.height
                            - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1) {
                        bufferWrapY -= (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                + 12 - 1) / 12 + 1;
                    }
                    int clipRow = 0;
                    if (bufferTileY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                            + 12 - 1) / 12 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    // New rows go at the bottom of the range, one fewer when the buffer runs past
                    // the map.
                    redrawTiles(bufferTileX, bufferTileY + ((Game.height
                            - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1) - rows,
                            (Game.width + 12 - 1) / 12 + 1, rows - clipRow);
                }
            }
        }
        // A full repaint starts the buffer at the view, then pulls its origin back inside the map
        // and puts the surplus into the wrap offset, so the view still maps to the same buffer
        // pixels. With mapWidth 20, a 16-tile buffer and view column 6, the origin becomes 4 and
        // the wrap 2.
        if (fullRedraw != 0) {
            bufferTileX = viewX / 12;
            bufferTileY = viewY / 12;
            bufferWrapX = 0;
            bufferWrapY = 0;
            if (bufferTileX > mapWidth - ((Game.width + 12 - 1) / 12 + 1)) {
                bufferWrapX = bufferTileX - (mapWidth - ((Game.width + 12 - 1) / 12 + 1));
                bufferTileX = mapWidth - ((Game.width + 12 - 1) / 12 + 1);
            }
            if (bufferTileY > mapHeight - ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                    + 12 - 1) / 12 + 1)) {
                bufferWrapY = bufferTileY - (mapHeight - ((Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1));
                bufferTileY = mapHeight - ((Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1);
            }
            redrawTiles(bufferTileX, bufferTileY, (Game.width + 12 - 1) / 12 + 1,
                    (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1);
        }
    }

    /**
     * Paints cols x rows map tiles starting at (col, row) into the buffer at their wrapped slots.
     * The range is first clipped to the tiles the buffer currently holds, and nothing is drawn
     * when it ends up empty.
     */
    private static void redrawTiles(int col, int row, int cols, int rows) {
        if (cols > 0 && rows > 0) {
            int endCol = col + cols;
            int endRow = row + rows;
            if (col < bufferTileX) {
                col = bufferTileX;
            }
            if (endCol > bufferTileX + ((Game.width + 12 - 1) / 12 + 1)) {
                endCol = bufferTileX + ((Game.width + 12 - 1) / 12 + 1);
            }
            if (row < bufferTileY) {
                row = bufferTileY;
            }
            if (endRow > bufferTileY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                    + 12 - 1) / 12 + 1)) {
                endRow = bufferTileY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                        + 12 - 1) / 12 + 1);
            }
            if (col < endCol && row < endRow) {
                int bufferW = ((Game.width + 12 - 1) / 12 + 1) * 12;
                int bufferH = ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1)
                        / 12 + 1) * 12;
                backgroundGraphics.setClip(0, 0, bufferW, bufferH);
                int rowStart = row * mapWidth;
                // Slot of a tile = (tile - buffer origin + wrap) modulo the buffer size in tiles,
                // times 12 pixels.
                int startX = (col + (bufferWrapX - bufferTileX)) % ((Game.width + 12 - 1) / 12 + 1) * 12;
                int startY = (row + (bufferWrapY - bufferTileY)) % ((Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 12 - 1) / 12 + 1) * 12;
                // Columns are made relative to the start of the map row, so a column that reaches
                // mapWidth restarts at column 0 of the same row.
                int rowBase = col - col % mapWidth;
                int lastCol = endCol - rowBase;
                int firstCol = col - rowBase;
                // A single column walks down, wrapping drawY once it reaches the buffer height.
                if (cols == 1) {
                    int drawY = startY;
                    for (int r = row; r < endRow; r++) {
                        if (drawY >= ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                + 12 - 1) / 12 + 1) * 12) {
                            drawY -= ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                    + 12 - 1) / 12 + 1) * 12;
                        }
                        drawTile(backgroundGraphics, firstCol + rowStart, startX, drawY);
                        rowStart += mapWidth;
                        drawY += 12;
                    }
                    return;
                }
                // A single row walks across, wrapping both the map column and drawX.
                if (rows == 1) {
                    int drawX = startX;
                    for (int c = firstCol; c < lastCol; c++) {
                        if (c == mapWidth) {
                            c = 0;
                            lastCol -= mapWidth;
                        }
                        if (drawX >= ((Game.width + 12 - 1) / 12 + 1) * 12) {
                            drawX -= ((Game.width + 12 - 1) / 12 + 1) * 12;
                        }
                        drawTile(backgroundGraphics, c + rowStart, drawX, startY);
                        drawX += 12;
                    }
                    return;
                }
                // General block: each column is painted top to bottom, with the same wraps as
                // above.
                int drawX = startX;
                for (int c = firstCol; c < lastCol; c++) {
                    if (c == mapWidth) {
                        c = 0;
                        lastCol -= mapWidth;
                    }
                    if (drawX >= ((Game.width + 12 - 1) / 12 + 1) * 12) {
                        drawX -= ((Game.width + 12 - 1) / 12 + 1) * 12;
                    }
                    int cellRowStart = rowStart;
                    int drawY = startY;
                    for (int r = row; r < endRow; r++) {
                        if (drawY >= ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                + 12 - 1) / 12 + 1) * 12) {
                            drawY -= ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                                    + 12 - 1) / 12 + 1) * 12;
                        }
                        drawTile(backgroundGraphics, c + cellRowStart, drawX, drawY);
                        cellRowStart += mapWidth;
                        drawY += 12;
                    }
                    drawX += 12;
                }
                return;
            }
            return;
        }
    }

    /**
     * Draws the whole buffer at (drawX, drawY) through a clip rectangle; a clip of zero or
     * negative height draws nothing.
     */
    private static void drawBackgroundRegion(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY,
            Graphics graphics) {
        if (clipH <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(backgroundImage, drawX, drawY, 20);
    }

    /**
     * Draws one map cell at (x, y); an index outside tiles draws nothing, so that buffer slot
     * keeps whatever it held before.
     */
    private static void drawTile(Graphics graphics, int index, int x, int y) {
        if (index >= 0 && index < tiles.length) {
            int tileIndex = tiles[index] & 0xff;
            // The buffer keeps the type-3 image current when the tile was painted; drawBackground
            // draws type-3 cells again every frame on top of it.
            if (getCellType(index) == 3 && Game.frameCount % 12 < 6) {
                tileIndex++;
            }
            if (tileTransforms != null) {
                graphics.drawRegion(tileImages[tileIndex], 0, 0, 12, 12, tileTransforms[index], x, y, 20);
                return;
            }
            graphics.drawImage(tileImages[tileIndex], x, y, 20);
            return;
        }
    }

    /**
     * True when x, in fixed point, is at least 4 tiles (48 pixels) from the left edge and more
     * than 4 tiles from the right: with mapWidth 20, pixels 48 to 191.
     */
    static boolean isWithinScrollArea(int x) {
        if (x >> 10 < 48) {
            return false;
        }
        if (x >> 10 >= (mapWidth - 4) * 12) {
            return false;
        }
        return true;
    }

    /**
     * Returns the type of the cell at (x, y), with tile coordinates taken as x / 12 and y / 12;
     * any position outside the map reads as type 1.
     */
    static byte getCellTypeAt(int x, int y) {
        if (x >> 10 >= 0 && x >> 10 < mapWidth * 12) {
            int tileX = x / 12;
            int tileY = y / 12;
            if (tileX >= 0 && tileX < mapWidth) {
                if (tileY < 0) {
                    return 1;
                }
                if (tileY >= mapHeight) {
                    return 1;
                }
                int index = mapWidth * tileY + tileX;
                // Type is bits 5 to 7: attribute 0x65 gives 3, and a negative byte such as 0xE0
                // gives 7 because the mask removes the sign bits.
                return (byte) (7 & cellAttributes[index] >> 5);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Same rule as getCellTypeAt by array index: out of range reads as type 1.
     */
    private static byte getCellType(int index) {
        if (index < 0) {
            return 1;
        }
        if (index >= tiles.length) {
            return 1;
        }
        return (byte) (7 & cellAttributes[index] >> 5);
    }

    /**
     * Builds one attribute byte per map cell by looking each tile index up in record levelIndex *
     * 3 + 1, skipping that record's first 4 bytes. It sizes the array to tiles, so running it
     * after cacheLevelTiles covers the repeated map.
     */
    static void loadCellAttributes() {
        Pack.open("l", Engine.levelPack);
        tileAttributeData = Pack.read(levelIndex * 3 + 1);
        Pack.close();
        cellAttributes = new byte[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            int tileIndex = tiles[i] & 0xff;
            cellAttributes[i] = tileAttributeData[tileIndex + 4];
        }
    }

    /**
     * Inserta la entidad manteniendo la lista ordenada por profundidad y despues por y.
     */
    static boolean addEntity(Actor entity) {
        // Null and a full list of 255 are refused with false.
        if (entity == null) {
            return false;
        }
        if (entityCount == 255) {
            return false;
        }
        // During updateEntities the actor is only queued, and added after the pass; the queue has
        // room for 64.
        if (deferAdds) {
            deferredEntities[deferredCount++] = entity;
            return true;
        }
        // Binary search for the insert point, by depth and then y. With depths 3, 7, 7, 9, the 7s
        // at y 100 and 200, a new depth-7 actor at y 150 ends with low = 2, between the two 7s. An
        // equal key inserts before the match.
        int low = 0;
        int high = entityCount - 1;
        int insertAt;
        while (true) {
            if (low > high) {
                insertAt = low;
                break;
            }
            int mid = low + high >> 1;
            Actor current = entities[mid];
            int diff;
            if ((diff = current.depth != entity.depth ? current.depth - entity.depth
                    : current.posY - entity.posY) < 0) {
                low = mid + 1;
                continue;
            }
            if (diff <= 0) {
                insertAt = mid;
                break;
            }
            high = mid - 1;
        }
        // Later actors move up one slot to open the gap.
        for (int i = entityCount; i > insertAt; i--) {
            entities[i] = entities[i - 1];
        }
        entities[insertAt] = entity;
        entityCount++;
        // Kinds 50, 70, 15 and 16 also go into side lists capped at 50, 10, 2 and 5; once a cap is
        // reached, the actor is only in the main list.
        if (entity.kind == 50) {
            if (entity != null && enemyListCount != 50) {
                enemies[enemyListCount++] = entity;
                Player.liveEnemies++;
                // Refreshes activeEnemyCount; it is counted again below for every kind.
                countActiveEnemies();
            }
        }
        if (entity.kind == 70) {
            if (entity != null && projectileCount != 10) {
                projectiles[projectileCount++] = entity;
                // The projectile counters are keyed by state[1]: 0 counts as a plane missile, 1 and
                // 3 as a bomb, 2 as a bomber's bomb, 4 and 5 as an enemy missile.
                switch (entity.state[1]) {
                    case 0:
                        planeMissileCount++;
                        break;
                    case 1:
                    case 3:
                        bombCount++;
                        break;
                    case 2:
                        bomberBombCount++;
                        break;
                    case 4:
                    case 5:
                        enemyMissileCount++;
                        break;
                    default:
                        break;
                }
            }
        }
        if (entity.kind == 15) {
            if (entity != null && markerCount != 2) {
                markers[markerCount++] = entity;
            }
        }
        if (entity.kind == 16) {
            if (entity != null && pickupCount != 5) {
                pickups[pickupCount++] = entity;
            }
        }
        countActiveEnemies();
        return true;
    }

    /**
     * Removes the actor at index while keeping the order of the rest, then takes it out of the
     * side list its kind uses and undoes the projectile count that addEntity made.
     */
    private static void removeEntityByIndex(int index) {
        Actor removed = entities[index];
        index++;
        for (; index < entityCount; index++) {
            entities[index - 1] = entities[index];
        }
        entityCount--;
        // The vacated last slot is cleared so the list holds no stale reference.
        entities[entityCount] = null;
        if (removed.kind == 50) {
            for (int i = 0; i < enemyListCount; i++) {
                if (enemies[i] == removed) {
                    i++;
                    for (; i < enemyListCount; i++) {
                        enemies[i - 1] = enemies[i];
                    }
                    enemyListCount--;
                    enemies[enemyListCount] = null;
                    countActiveEnemies();
                    break;
                }
            }
        }
        if (removed.kind == 70) {
            for (int i = 0; i < projectileCount; i++) {
                if (projectiles[i] == removed) {
                    i++;
                    for (; i < projectileCount; i++) {
                        projectiles[i - 1] = projectiles[i];
                    }
                    // Same state[1] mapping as addEntity, so the counts stay balanced as long as
                    // state[1] does not change between add and remove.
                    switch (removed.state[1]) {
                        case 0:
                            planeMissileCount--;
                            break;
                        case 1:
                        case 3:
                            bombCount--;
                            break;
                        case 2:
                            bomberBombCount--;
                            break;
                        case 4:
                        case 5:
                            enemyMissileCount--;
                            break;
                        default:
                            break;
                    }
                    projectileCount--;
                    projectiles[projectileCount] = null;
                    break;
                }
            }
        }
        if (removed.kind == 15) {
            for (int i = 0; i < markerCount; i++) {
                if (markers[i] == removed) {
                    i++;
                    for (; i < markerCount; i++) {
                        markers[i - 1] = markers[i];
                    }
                    markerCount--;
                    markers[markerCount] = null;
                    break;
                }
            }
        }
        if (removed.kind == 16) {
            for (int i = 0; i < pickupCount; i++) {
                if (pickups[i] == removed) {
                    i++;
                    for (; i < pickupCount; i++) {
                        pickups[i - 1] = pickups[i];
                    }
                    pickupCount--;
                    pickups[pickupCount] = null;
                    break;
                }
            }
        }
        // Kind 60 also clears Player.specialEntity.
        if (60 == removed.kind) {
            Player.specialEntity = null;
        }
    }

    /**
     * Finds the actor by identity and removes it; false when it is not in the list.
     */
    static boolean removeEntity(Actor entity) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                removeEntityByIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Lee la repeticion del mapa, repite los tiles si hace falta y calcula los limites del mundo.
     */
    static void cacheLevelTiles(int levelId) {
        // Record levelId * 3 + 2 holds the repeat counts at bytes 4 and 5 and the objects that
        // spawnObjects reads, so objectData is kept.
        Pack.open("l", Engine.levelPack);
        objectData = Pack.read(levelId * 3 + 2);
        Pack.close();
        repeatX = ByteUtil.readUByte(objectData, 4);
        repeatY = ByteUtil.readUByte(objectData, 5);
        short cols = (short) (repeatX * mapWidth);
        short rows = (short) (repeatY * mapHeight);
        // World size in fixed point: 20 columns become 240 pixels, 245760 units.
        worldWidth = cols * 12 << 10;
        // Play height is the screen height less the HUD sprite's first two frame heights.
        viewportHeight = Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10;
        worldHeight = rows * 12 << 10;
        // Sparkle counters for each screen row plus one, all starting idle.
        tileAnimFrames = new byte[Game.height / 12 + 1][];
        for (int i = 0; i < Game.height / 12 + 1; i++) {
            tileAnimFrames[i] = new byte[cols];
            for (int k = 0; k < cols; k++) {
                tileAnimFrames[i][k] = 0;
            }
        }
        if (repeatX != 1 || repeatY != 1) {
            int layerSize;
            // The copies are laid side by side and stacked down, so each row of the repeated map
            // is repeatX copies of one row, read row-major with the widened width.
            byte[] repeated = new byte[(layerSize = mapWidth * mapHeight) * repeatX * repeatY];
            for (int row = 0; row < mapHeight; row++) {
                for (int copyY = 0; copyY < repeatY; copyY++) {
                    for (int copyX = 0; copyX < repeatX; copyX++) {
                        // With mapWidth 10, mapHeight 5, repeatX 2 and repeatY 3, row 2 of copy
                        // (1, 2) starts at (2 * 5 + 2) * 20 + 10 = 250.
                        int offset = (copyY * mapHeight + row) * cols + copyX * mapWidth;
                        System.arraycopy(tiles, row * mapWidth, repeated, offset, mapWidth);
                    }
                }
            }
            tiles = null;
            tiles = repeated;
            // From here mapWidth and mapHeight describe the repeated map for every later lookup.
            mapWidth = cols;
            mapHeight = rows;
            System.gc();
        }
        columnCount = mapWidth;
        rowCount = mapHeight;
        // Largest camera x is the map width less the screen, never below 0: 240 - 176 = 64 pixels.
        maxCamX = 0 >= columnCount * 12 - Game.width << 10 ? 0 : columnCount * 12 - Game.width << 10;
        // Largest camera y leaves the play area plus one tile of map below the view.
        maxCamY = rowCount * 12 - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) - 12
                << 10;
        viewRight = maxCamX + (Game.width << 10);
        // Rounded down to a whole pixel.
        maxCamY &= ~0x3ff;
    }

    /**
     * Loads each sprite in [from, to) that is not loaded yet and whose flag is not -1. Flags start
     * at 0 and become -1 only when spawnObjects(false) resets them, so before that every missing
     * sprite in range is loaded.
     */
    static void loadSprites(int from, int to) {
        Pack.open("s", Engine.spriteArchive);
        for (; from < to; from++) {
            if (spriteLoadFlags[from] != -1 && Game.sprites[from] == null) {
                byte[] data = Pack.read(from);
                Game.sprites[from] = new Sprite();
                Game.sprites[from].load(data, 0);
            }
        }
        Pack.close();
    }

    /**
     * For each image record in [from, to) with a target slot, loads its images into that sprite
     * and applies its variant; the sprite must already exist, so loadSprites runs first.
     */
    static void loadSpriteImages(int from, int to) {
        Pack.open("i", Engine.imageArchive);
        for (; from < to; from++) {
            short spriteIndex;
            if ((spriteIndex = spriteImageIds[from]) != -1) {
                byte[] data = Pack.read(from);
                Game.sprites[spriteIndex].loadImages(data);
                GameScreens.applySpriteVariant(spriteIndex);
            }
        }
        Pack.close();
    }

    /**
     * Resets per-level state and reallocates the entity lists and ring buffers at their fixed
     * capacities. Entities 255, enemies 50, projectiles 10, markers 2, pickups 5, deferred 64,
     * shots and wingman shots 54, and enemy bullets 70.
     */
    static void resetLevelState() {
        Game.damageFlash = 0;
        Input.fireHeld = false;
        Input.bombHeld = false;
        Input.pauseHeld = false;
        Input.soundToggled = false;
        Player.invulnerable = false;
        Actor.spawnDelay = 50;
        Actor.frozen = false;
        Game.hudVisible = true;
        GameScreens.resetSession();
        overlayShown = false;
        Enemy.alerted = false;
        Enemy.bossAwake = false;
        Player.bombsUsed = 0;
        flashActive = false;
        Game.bonusTimer = 0;
        Game.bonusScore = 0;
        endCountdownActive = false;
        awaitSpecialExit = false;
        enemiesAlive = false;
        enemyAhead = false;
        Game.objectiveA = false;
        Game.objectiveB = false;
        // activeWave -1 means no wave; update treats any value of 0 or more as a running wave.
        Actor.activeWave = -1;
        Actor.fireLocked = false;
        Actor.fireUnlockPending = false;
        // cameraTimer -1 means no message is shown when an exit completes in update.
        Player.cameraTimer = -1;
        Player.comboTimer = 0;
        Player.exiting = false;
        Player.comboCount = 0;
        Player.comboLimit = 50;
        Actor.bombUsed = false;
        // Message slots are recreated each level: 30 of 7 ints.
        Game.messages = new int[30][7];
        Player.bonusX = 0;
        Player.bonusY = 0;
        screenShakeX = 0;
        screenShakeY = 0;
        hasLooped = false;
        Player.flying = true;
        Player.boosting = false;
        Actor.landingRequested = false;
        Player.respawnTimer = 0;
        Player.liveEnemies = 0;
        levelEnding = false;
        exitSequence = false;
        cameraLocked = false;
        tutorialWait = 0;
        // 153 is the same text id that update restores when a tutorial lock ends.
        tutorialText = 153;
        Player.speed = 0;
        Player.boostTimer = 0;
        Player.weaponLevels = new int[4];
        for (int i = 0; i < 4; i++) {
            Player.weaponLevels[i] = 0;
        }
        Player.heat = 0;
        Player.fuelUsed = 0;
        projectileCount = 0;
        enemyMissileCount = 0;
        planeMissileCount = 0;
        bomberBombCount = 0;
        bombCount = 0;
        projectiles = new Actor[10];
        Game.resetMessages();
        entityCount = 0;
        // Fresh arrays for every list, so no actor from an earlier level stays reachable through
        // them.
        entities = new Actor[255];
        markerCount = 0;
        markers = new Actor[2];
        pickupCount = 0;
        pickups = new Actor[5];
        enemyListCount = 0;
        Player.liveEnemies = 0;
        enemies = new Actor[50];
        reservedSlots = new Actor[10];
        for (int i = 0; i < 10; i++) {
            reservedSlots[i] = null;
        }
        deferredCount = 0;
        deferredEntities = new Actor[64];
        Player.shotHead = 0;
        Player.shotTail = 0;
        Player.shotCount = 0;
        // Player shot rings of 54 and the enemy bullet ring of 70 start empty, with head equal to
        // tail.
        Player.shotX = new int[54];
        Player.shotActive = new boolean[54];
        Player.shotY = new int[54];
        Player.wingmanShotHead = 0;
        Player.wingmanShotTail = 0;
        Player.wingmanShotX = new int[54];
        Player.wingmanShotActive = new boolean[54];
        Player.wingmanShotY = new int[54];
        Enemy.bulletHead = 0;
        Enemy.bulletTail = 0;
        Enemy.bulletX = new int[70];
        Enemy.bulletSolid = new boolean[70];
        Enemy.bulletActive = new boolean[70];
        Enemy.bulletY = new int[70];
        Enemy.bulletDx = new int[70];
        Enemy.bulletDy = new int[70];
        Player.selectedWeapon = Player.defaultWeapon;
        Player.score = 0;
        tickCount = 0;
        bossMusic = false;
        alarmMusic = false;
        scriptedEvents = true;
        carrierPresent = false;
        mothershipPresent = false;
        tutorialActive = false;
        tutorialHudMask = 0;
        bonusFlag = false;
        endDelay = 0;
        // Sprite 32 takes the palette from the level header, so loadLevel must run before this.
        Game.sprites[32].variant = levelPalette;
        Game.sprites[32].animation.setVariant(levelPalette);
        Game.sprites[32].animation.reset(false);
        Game.statPlanes = 0;
        Game.statBombers = 0;
        Game.statTanks = 0;
        Game.statShips = 0;
        Game.statTurrets = 0;
        Game.statBuildings = 0;
        Game.statBonus = 0;
        Game.statRescued = 0;
        Game.statHidden = 0;
        Game.alarmTriggered = false;
    }

    /**
     * Sets playerScreenOffset, the fixed-point distance from the camera's top to the player, plus
     * state for some modes; mode 6 and any other mode keep the previous offset.
     */
    static void initCameraOffset() {
        switch (levelMode) {
            case 0:
                {
                    // Mode 0 keeps the plane a fifth of the play area from the bottom, but at
                    // least its own height plus 12 pixels: with 180 pixels and a 30-pixel plane
                    // the margin is 42 and the offset 138 pixels.
                    int margin = (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 5;
                    int planeSprite;
                    // Level 9 measures sprite 4 instead of the selected plane.
                    if (9 == levelIndex) {
                        planeSprite = 4;
                    } else {
                        planeSprite = Player.planeSprites[selectedPlane];
                    }
                    if (margin < Game.sprites[planeSprite].heights[0] + 12) {
                        margin = Game.sprites[planeSprite].heights[0] + 12;
                    }
                    playerScreenOffset = Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                            - margin << 10;
                    return;
                }
            case 1:
                // Mode 1 centres the player vertically and resets heading, turn rate and the
                // selected target.
                Player.turnRate = 0;
                Actor.selectedTarget = null;
                playerScreenOffset = (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                        << 10) / 2;
                Player.heading = 0;
                return;
            case 3:
                // Mode 3 also centres the player and starts a 30-tick intro timer.
                playerScreenOffset = (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2
                        << 10;
                Player.introTimer = 30;
                return;
            case 4:
                // Mode 4 puts the player two thirds of the way down the play area and sets both
                // cruise speeds to 4.5 pixels.
                playerScreenOffset = Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                        - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 3 << 10;
                Player.cruiseSpeedX = 4608;
                Player.cruiseSpeedY = 4608;
                return;
            case 5:
                {
                    // Mode 5 is mode 0 with the tutorial flag on and a margin of plane height plus
                    // 6.
                    tutorialActive = true;
                    int margin;
                    if ((margin = (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 5)
                            < Game.sprites[Player.planeSprites[selectedPlane]].heights[0] + 6) {
                        margin = Game.sprites[Player.planeSprites[selectedPlane]].heights[0] + 6;
                    }
                    playerScreenOffset = Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])
                            - margin << 10;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Dispatches to the camera rule for levelMode; modes 0 and 5 share the follow camera, and any
     * other value leaves the camera where it is.
     */
    static void updateCamera() {
        switch (levelMode) {
            case 0:
                updateFollowCamera();
                return;
            case 1:
                snapCamera();
                return;
            case 3:
                updateScrollCamera();
                return;
            case 4:
                updateLandingCamera();
                return;
            case 5:
                updateFollowCamera();
                return;
            case 6:
                updateDuelCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Recorre los objetos del nivel. Sin create solo marca los sprites a cargar;
     * con create crea las entidades y los disparadores.
     */
    static void spawnObjects(boolean create, boolean countTotals) {
        // Objects start at byte 7: bytes 4 and 5 are the repeat counts and byte 6 the object
        // count.
        int pos = 2;
        pos += 4;
        short objectCount = ByteUtil.readUByte(objectData, 6);
        pos++;
        int kindIndex = 0;
        // Both passes rebuild scrollMarkerCount; the counting pass then sizes scrollMarkers, which
        // the creating pass fills, so the counting pass must run first.
        scrollMarkerCount = 0;
        if (!create) {
            // The counting pass clears every load flag and image mapping before marking what this
            // level uses.
            for (int i = 0; i < 62; i++) {
                spriteLoadFlags[i] = -1;
            }
            for (int i = 0; i < 62; i++) {
                spriteImageIds[i] = -1;
            }
        }
        // created holds each record's actor at the record's index, null for records that built
        // nothing; the linking step looks hosts up in it by record number.
        Actor[] created = null;
        if (create) {
            created = new Actor[objectCount];
            // Scripts name actors by serial, counted from the first one this pass creates.
            Actor.serialCounter = 0;
        }
        // Both passes walk the same byte stream, so every branch must move pos by exactly the same
        // amount whether or not it builds an actor; an enemy skipped for a checkpoint goes through
        // the counting code for its bytes.
        for (int index = 0; index < objectCount; index++) {
            short objectType = ByteUtil.readUByte(objectData, pos);
            pos++;
            // Positions are stored in tiles and turned into the tile's centre pixel: tile 3
            // becomes 42.
            short px = (short) (ByteUtil.readShort(objectData, pos) * 12 + 6);
            pos += 2;
            short py = (short) (ByteUtil.readShort(objectData, pos) * 12 + 6);
            pos += 2;
            short anim;
            short spriteId;
            short layer;
            // Types 100 to 121 carry no animation, kind or layer bytes; they get layer 49 and no
            // sprite.
            if (objectType >= 100 && objectType <= 121) {
                anim = 0;
                spriteId = -1;
                layer = 49;
            } else {
                // Other records carry animation, kind, one skipped byte and layer.
                anim = ByteUtil.readUByte(objectData, pos);
                pos++;
                short kind = ByteUtil.readUByte(objectData, pos);
                pos++;
                pos++;
                layer = ByteUtil.readUByte(objectData, pos);
                pos++;
                // The kind picks a (sprite, image) pair in kindSprites. The player record (type
                // 0) in level group 4 marks nothing.
                kindIndex = kind << 1;
                spriteId = kindSprites[kindIndex];
                short imageId = kindSprites[kindIndex + 1];
                if (objectType != 0 || 4 != highlightedLevel) {
                    spriteLoadFlags[spriteId] = 1;
                    spriteImageIds[imageId] = spriteId;
                }
            }
            switch (objectType) {
                case 0:
                    if (create) {
                        int planeSprite;
                        // The plane sprite follows highlightedLevel: none for 4, sprite 4 for 9,
                        // otherwise the selected plane; both wingmen get the same sprite.
                        switch (highlightedLevel) {
                            case 4:
                                player = new Player(px << 10, py << 10, -1, layer);
                                planeSprite = -1;
                                break;
                            case 9:
                                player = new Player(px << 10, py << 10, 4, layer);
                                planeSprite = 4;
                                break;
                            default:
                                player = new Player(px << 10, py << 10, Player.planeSprites[selectedPlane], layer);
                                planeSprite = Player.planeSprites[selectedPlane];
                                break;
                        }
                        Actor.setHero(player);
                        player.setMode(0);
                        // A resumed run starts at the checkpoint height.
                        if (Player.resuming) {
                            player.posY = Player.checkpointY;
                        }
                        // The camera starts with the player centred across and two thirds of the
                        // way down the play area.
                        camX = player.posX - (Game.width / 2 << 10);
                        camY = player.posY - (2 * (Game.height
                                - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) / 3 << 10);
                        setCamera(camX, camY);
                        // Player, target marker, right wingman, left wingman and runway are added
                        // in that order.
                        addEntity(player);
                        created[index] = player;
                        (targetMarker = new Actor(71, player.posX, player.posY - (viewportHeight / 4 & ~0x3ff), 34, 102))
                                .behavior = 1;
                        addEntity(targetMarker);
                        // Indicator and label animations are set up here; mode 1 also gets a
                        // centred crosshair and a label from sprite 36.
                        player.indicator = new Animation(Game.sprites[17]);
                        player.indicator.setAnimation((short) 2);
                        if (1 == levelMode) {
                            (Actor.crosshair = new Animation(Game.sprites[40])).setAnimation((short) 0);
                            Actor.crosshair.setPosition(Game.width / 2, (Game.height
                                    - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) / 2);
                            player.label = new Animation(Game.sprites[36]);
                            player.label.setAnimation((short) 3);
                        } else {
                            player.label = new Animation(Game.sprites[17]);
                            player.label.setAnimation((short) 2);
                        }
                        player.leftGunAnim = new Animation(Game.sprites[30]);
                        player.rightGunAnim = new Animation(Game.sprites[30]);
                        (Actor.wingmanLeft = new Player(1, px << 10, py << 10, planeSprite, layer + 1, 1)).leftGunAnim =
                                new Animation(Game.sprites[30]);
                        Actor.wingmanLeft.rightGunAnim = new Animation(Game.sprites[30]);
                        // Wingman state: [0] = 8, [2] = 2, [3] = the player's top speed, [4] = 20,
                        // with a one-point path.
                        Actor.wingmanLeft.state[0] = 8;
                        Actor.wingmanLeft.state[3] = Player.maxSpeed;
                        Actor.wingmanLeft.state[4] = 20;
                        Actor.wingmanLeft.state[2] = 2;
                        Actor.wingmanLeft.pathXs = new int[1];
                        Actor.wingmanLeft.pathYs = new int[1];
                        Actor.wingmanLeft.pathTicks = new int[1];
                        Actor.wingmanLeft.pathIndex = 0;
                        Actor.wingmanLeft.indicator = new Animation(Game.sprites[17]);
                        Actor.wingmanLeft.indicator.setAnimation((short) 2);
                        Actor.wingmanLeft.label = new Animation(Game.sprites[17]);
                        Actor.wingmanLeft.label.setAnimation((short) 2);
                        (Actor.wingmanRight = new Player(1, px << 10, py << 10, planeSprite, layer + 1, 1)).leftGunAnim =
                                new Animation(Game.sprites[30]);
                        Actor.wingmanRight.rightGunAnim = new Animation(Game.sprites[30]);
                        Actor.wingmanRight.state[0] = 8;
                        Actor.wingmanRight.state[3] = Player.maxSpeed;
                        Actor.wingmanRight.state[4] = 20;
                        Actor.wingmanRight.state[2] = 2;
                        Actor.wingmanRight.pathXs = new int[1];
                        Actor.wingmanRight.pathYs = new int[1];
                        Actor.wingmanRight.pathTicks = new int[1];
                        Actor.wingmanRight.pathIndex = 0;
                        Actor.wingmanRight.indicator = new Animation(Game.sprites[17]);
                        Actor.wingmanRight.indicator.setAnimation((short) 2);
                        Actor.wingmanRight.label = new Animation(Game.sprites[17]);
                        Actor.wingmanRight.label.setAnimation((short) 2);
                        addEntity(Actor.wingmanRight);
                        addEntity(Actor.wingmanLeft);
                        // The runway sits 52 pixels below the start point.
                        Actor runway;
                        (runway = new Actor(10, px << 10, (py << 10) + 53248, 29, 6)).setAnimation(0);
                        Actor.runway = runway;
                        addEntity(runway);
                        // The player moves to the world's centre column after the camera was set
                        // from the record's x.
                        player.posX = worldWidth / 2;
                    }
                    break;
                case 40:
                    // When resuming, only objects whose y is above the checkpoint y are created.
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor entity;
                        (entity = new Actor(objectType, px << 10, py << 10, spriteId, layer)).setAnimation(anim);
                        addEntity(entity);
                        created[index] = entity;
                    }
                    break;
                case 50:
                case 51:
                case 55:
                case 56:
                    {
                        if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                            // Enemy records carry subtype, 16-bit hit points, reward and speed
                            // bytes; group types 55 and 56 add group size, delay and a 16-bit
                            // leader index.
                            short subtype = ByteUtil.readUByte(objectData, pos);
                            pos++;
                            int hitPoints = ByteUtil.readUShort(objectData, pos);
                            pos += 2;
                            short reward = ByteUtil.readUByte(objectData, pos);
                            pos++;
                            short speed = ByteUtil.readUByte(objectData, pos);
                            pos++;
                            short groupSize = 0;
                            short groupDelay = 0;
                            int leaderIndex = 0;
                            if (55 == objectType || 56 == objectType) {
                                groupSize = ByteUtil.readUByte(objectData, pos);
                                pos++;
                                groupDelay = ByteUtil.readUByte(objectData, pos);
                                pos++;
                                leaderIndex = ByteUtil.readUShort(objectData, pos);
                                pos += 2;
                                // A group counts its other members here; the record itself is
                                // counted by its subtype below.
                                if (countTotals) {
                                    Game.countedEnemies += groupSize - 1;
                                }
                            }
                            Enemy enemy = new Enemy(objectType, px << 10, py << 10, spriteId, layer, subtype);
                            // Type 56 starts 12 pixels beyond the side edge it is nearer to.
                            if (56 == objectType) {
                                if (enemy.posX > worldWidth / 2) {
                                    enemy.posX = worldWidth + 12288;
                                } else {
                                    enemy.posX = -12288;
                                }
                            }
                            enemy.state[1] = subtype;
                            enemy.state[0] = 0;
                            enemy.state[2] = hitPoints;
                            enemy.state[3] = hitPoints;
                            enemy.state[7] = reward;
                            enemy.state[4] = 0;
                            // Speed byte to fixed point at three quarters of a pixel per unit: 8
                            // gives 6144, 6 pixels.
                            enemy.state[5] = (speed << 10) * 12 / 16;
                            // kindIndex / 2 is the kind, so only kind 0 gets a name text.
                            enemy.state[12] = kindLabelTexts[kindIndex / 2];
                            enemy.state[11] = 0;
                            // state[13] faces away from the side of the world the enemy starts
                            // on.
                            enemy.state[13] = enemy.posX > worldWidth / 2 ? -1 : 1;
                            if (55 == objectType || 56 == objectType) {
                                enemy.state[15] = groupSize;
                                enemy.state[16] = groupDelay;
                                enemy.state[17] = leaderIndex;
                                enemy.state[18] = 0;
                            }
                            enemy.indicator = new Animation(Game.sprites[17]);
                            enemy.indicator.setAnimation((short) 1);
                            // Subtypes in this group follow waypoints; 8 and 29 also read a child
                            // count, 5 and 19 get one child, and 8, 29, 5 and 19 read a start flag
                            // and a host index further on.
                            switch (subtype) {
                                case 1:
                                case 5:
                                case 8:
                                case 14:
                                case 18:
                                case 19:
                                case 20:
                                case 29:
                                    {
                                        if (subtype == 8 || 29 == subtype) {
                                            enemy.setAnimation(anim);
                                            short childCount = ByteUtil.readUByte(objectData, pos);
                                            pos++;
                                            enemy.children = new Actor[childCount];
                                            int[][] points = enemy.gunPlaces();
                                            int pointCount = enemy.gunPlaceCount();
                                            for (int c = 0; c < childCount; c++) {
                                                int childKind;
                                                int childSprite;
                                                // Children are matched to gun places from the last
                                                // one backwards, and field 4 of the place picks the
                                                // child: 1 gives kind 16 on sprite 21, 2 gives kind
                                                // 17 on sprite 22, anything else kind 21 on sprite
                                                // 26.
                                                if (1 == points[pointCount - 1 - c][4]) {
                                                    childKind = 16;
                                                    childSprite = 21;
                                                } else if (2 == points[pointCount - 1 - c][4]) {
                                                    childKind = 17;
                                                    childSprite = 22;
                                                } else {
                                                    childKind = 21;
                                                    childSprite = 26;
                                                }
                                                Actor child;
                                                (child = new Enemy(px << 10, py << 10, childSprite, layer)).parent = enemy;
                                                child.indicator = new Animation(Game.sprites[17]);
                                                child.indicator.setAnimation((short) 2);
                                                child.state[2] = 80;
                                                child.state[8] = 0;
                                                child.state[9] = 0;
                                                child.state[1] = childKind;
                                                child.state[14] = 0;
                                                enemy.children[c] = child;
                                            }
                                            if (countTotals) {
                                                Game.countedSquads++;
                                            }
                                        }
                                        if (subtype == 5) {
                                            enemy.state[8] = 5;
                                            enemy.setAnimation(anim);
                                            Actor child;
                                            (child = new Enemy(px << 10, py << 10, 21, layer + 1)).parent = enemy;
                                            child.indicator = new Animation(Game.sprites[17]);
                                            child.indicator.setAnimation((short) 2);
                                            child.state[8] = 5;
                                            child.state[6] = 0;
                                            child.state[1] = 16;
                                            child.state[14] = 0;
                                            child.state[2] = 80;
                                            child.posX = enemy.posX;
                                            // The child sits 32 pixels below its host.
                                            child.posY = enemy.posY + 32768;
                                            enemy.children = new Actor[1];
                                            enemy.children[0] = child;
                                            if (countTotals) {
                                                Game.countedCarriers++;
                                            }
                                        }
                                        if (subtype == 19) {
                                            enemy.state[8] = 0;
                                            enemy.setAnimation(anim);
                                            Actor child;
                                            (child = new Enemy(px << 10, py << 10, 22, layer + 1)).parent = enemy;
                                            child.indicator = new Animation(Game.sprites[17]);
                                            child.indicator.setAnimation((short) 2);
                                            child.state[8] = 0;
                                            child.state[6] = 0;
                                            child.state[1] = 17;
                                            child.state[14] = 0;
                                            child.state[2] = 80;
                                            int[][] points = enemy.gunPlaces();
                                            int pointCount = enemy.gunPlaceCount();
                                            // The child takes the third-last gun place, then the
                                            // last place of type 2 if there is one.
                                            child.posX = points[pointCount - 3][0];
                                            child.posY = points[pointCount - 3][1];
                                            enemy.children = new Actor[1];
                                            enemy.children[0] = child;
                                            enemy.trailX = new int[2][];
                                            enemy.trailY = new int[2][];
                                            int[][] allPoints = enemy.gunPlaces();
                                            int allCount = enemy.gunPlaceCount();
                                            int lastMarked = -1;
                                            for (int p = 1; p < allCount; p++) {
                                                if (allPoints[p][4] == 2) {
                                                    lastMarked = p;
                                                }
                                            }
                                            if (lastMarked != -1) {
                                                child.posX = allPoints[lastMarked][0];
                                                child.posY = allPoints[lastMarked][1];
                                            }
                                            // Two trails of 10 samples each start filled with the
                                            // positions of the last two gun places.
                                            for (int t = 1; t <= 2; t++) {
                                                enemy.trailX[t - 1] = new int[10];
                                                enemy.trailY[t - 1] = new int[10];
                                                for (int k = 0; k <= 9; k++) {
                                                    enemy.trailX[t - 1][k] = allPoints[allCount - t][0];
                                                    enemy.trailY[t - 1][k] = allPoints[allCount - t][1];
                                                }
                                            }
                                            if (countTotals) {
                                                Game.countedSquads++;
                                            }
                                        }
                                        // startsAtPosition 1 makes the enemy's own position
                                        // waypoint 0.
                                        int startsAtPosition = 0;
                                        // Subtypes 1 and 18 get state[6] = 60 and animation 0 and
                                        // are counted; 14 clears state[9]; 20 gets 60 and
                                        // animation 0 without counting; 8, 29, 19 and 5 read the
                                        // start flag and a 16-bit host index into state[14].
                                        if (enemy.state[1] != 1 && enemy.state[1] != 18) {
                                            if (enemy.state[1] == 14) {
                                                enemy.state[9] = 0;
                                                if (countTotals) {
                                                    Game.countedEnemies++;
                                                }
                                            } else if (8 != enemy.state[1] && 29 != enemy.state[1]
                                                    && 19 != enemy.state[1] && 5 != enemy.state[1]) {
                                                if (20 == enemy.state[1]) {
                                                    enemy.state[6] = 60;
                                                    enemy.setAnimation(0);
                                                }
                                            } else {
                                                if (0 == ByteUtil.readUByte(objectData, pos)) {
                                                    startsAtPosition = 0;
                                                } else {
                                                    startsAtPosition = 1;
                                                }
                                                pos++;
                                                enemy.state[14] = ByteUtil.readUShort(objectData, pos);
                                                pos += 2;
                                            }
                                        } else {
                                            enemy.state[6] = 60;
                                            enemy.setAnimation(0);
                                            if (countTotals) {
                                                Game.countedEnemies++;
                                            }
                                        }
                                        // Two bytes are skipped before the waypoint count.
                                        pos += 2;
                                        int waypointCount = ByteUtil.readUByte(objectData, pos) + startsAtPosition;
                                        pos++;
                                        if (waypointCount > 0) {
                                            enemy.pathXs = new int[waypointCount];
                                            enemy.pathYs = new int[waypointCount];
                                            enemy.pathTicks = new int[waypointCount];
                                            if (startsAtPosition == 0) {
                                                enemy.pathIndex = 0;
                                                if (enemy.state[1] != 20 && enemy.state[1] != 1
                                                        && enemy.state[1] != 18) {
                                                    enemy.state[9] = 0;
                                                }
                                            } else {
                                                enemy.state[9] = 1;
                                                enemy.pathIndex = 1;
                                                enemy.pathXs[0] = enemy.posX;
                                                enemy.pathYs[0] = enemy.posY;
                                            }
                                            // Each waypoint is 5 bytes: x and y in tiles, turned
                                            // into centre pixels in fixed point, then a tick byte.
                                            for (int w = startsAtPosition; w < waypointCount; w++) {
                                                enemy.pathXs[w] = ByteUtil.readUShort(objectData, pos) * 12 + 6 << 10;
                                                enemy.pathYs[w] = ByteUtil.readUShort(objectData, pos + 2) * 12 + 6
                                                        << 10;
                                                pos += 4;
                                                enemy.pathTicks[w] = objectData[pos++] & 0xff;
                                            }
                                        } else {
                                            // pathIndex -1 marks an enemy with no path.
                                            enemy.pathIndex = -1;
                                        }
                                        // Subtype 14 faces its current waypoint, snapped down to
                                        // 15 degrees: an angle of 97 gives 90 and animation 16.
                                        if (enemy.state[1] == 14 && enemy.pathIndex >= 0) {
                                            enemy.state[8] = Game.angleOf(enemy.pathXs[enemy.pathIndex] - enemy.posX >> 10,
                                                    enemy.pathYs[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                                            enemy.setAnimation(10 + enemy.state[8] / 15);
                                            enemy.state[10] = enemy.state[8];
                                        }
                                        break;
                                    }
                                case 2:
                                case 6:
                                case 9:
                                case 15:
                                case 22:
                                case 24:
                                case 26:
                                case 27:
                                    // Subtypes 2, 6, 9 and 15 take this branch; 6 reads a byte
                                    // into state[8] and 9 gets two children on sprite 21.
                                    if (22 != subtype && 24 != subtype && 27 != subtype && 26 != subtype) {
                                        if (6 == subtype) {
                                            enemy.state[8] = ByteUtil.readUByte(objectData, pos);
                                            pos++;
                                            if (countTotals) {
                                                Game.countedEnemies++;
                                            }
                                        } else if (9 == subtype) {
                                            enemy.children = new Actor[2];
                                            for (int c = 0; c < 2; c++) {
                                                Actor child;
                                                (child = new Enemy(px << 10, py << 10, 21, layer)).parent = enemy;
                                                child.indicator = new Animation(Game.sprites[17]);
                                                child.indicator.setAnimation((short) 2);
                                                child.state[2] = 80;
                                                child.state[8] = 0;
                                                child.state[9] = 0;
                                                child.state[1] = 16;
                                                child.state[14] = 0;
                                                enemy.children[c] = child;
                                            }
                                            if (countTotals) {
                                                Game.countedEnemies++;
                                            }
                                        }
                                    } else {
                                        // Subtypes 22, 24, 26 and 27 each have one extra byte,
                                        // skipped.
                                        pos++;
                                        if (22 != subtype && 24 != subtype) {
                                            if (27 == subtype || 26 == subtype) {
                                                // Subtypes 26 and 27 remember their start position
                                                // and start with speed 0.
                                                enemy.state[10] = enemy.posX;
                                                enemy.state[9] = enemy.posY;
                                                enemy.state[5] = 0;
                                                if (countTotals) {
                                                    Game.countedEnemies++;
                                                }
                                            }
                                        } else {
                                            // Subtypes 22 and 24 get an animation from sprite 27
                                            // and count as turrets.
                                            enemy.anim = new Animation(Game.sprites[27]);
                                            enemy.anim.setAnimation((short) 0);
                                            if (countTotals) {
                                                Game.countedTurrets++;
                                            }
                                        }
                                        // Subtypes 22 and 26 also get a child on sprite 21, 32
                                        // pixels below.
                                        if (22 == subtype || 26 == subtype) {
                                            Actor child;
                                            (child = new Enemy(px << 10, py << 10, 21, layer + 1)).parent = enemy;
                                            child.indicator = new Animation(Game.sprites[17]);
                                            child.indicator.setAnimation((short) 2);
                                            child.state[8] = 5;
                                            child.state[6] = 60;
                                            child.state[1] = 16;
                                            child.state[14] = 0;
                                            child.state[2] = 80;
                                            child.posX = enemy.posX;
                                            child.posY = enemy.posY + 32768;
                                            enemy.children = new Actor[1];
                                            enemy.children[0] = child;
                                        }
                                    }
                                    // Every subtype in this group ends with state[6] = 60 and
                                    // animation 0, replacing any earlier setting.
                                    enemy.state[6] = 60;
                                    enemy.setAnimation(0);
                                    break;
                                case 4:
                                    {
                                        // Subtype 4 gets one child on sprite 22, 32 pixels below,
                                        // and counts as a carrier.
                                        enemy.setAnimation(anim);
                                        Actor child;
                                        (child = new Enemy(px << 10, py << 10, 22, layer + 1)).parent = enemy;
                                        child.indicator = new Animation(Game.sprites[17]);
                                        child.indicator.setAnimation((short) 2);
                                        child.state[8] = 0;
                                        child.state[9] = 0;
                                        child.state[1] = 17;
                                        child.state[14] = 0;
                                        child.state[2] = 80;
                                        child.posX = enemy.posX;
                                        child.posY = enemy.posY + 32768;
                                        enemy.children = new Actor[1];
                                        enemy.children[0] = child;
                                        if (countTotals) {
                                            Game.countedCarriers++;
                                        }
                                        break;
                                    }
                                case 12:
                                    enemy.state[8] = 0;
                                    enemy.state[9] = 0;
                                    // Subtype 12 is centred across the world and kept as
                                    // Player.mothership.
                                    enemy.posX = worldWidth / 2;
                                    Player.mothership = enemy;
                                    enemy.anim = new Animation(Game.sprites[15]);
                                    enemy.anim.setAnimation((short) 0);
                                    break;
                                case 13:
                                case 25:
                                    // Subtypes 13 and 25 start with state[8] = 270; 13 becomes
                                    // Player.landingCarrier and 25 Player.duelBoss, both centred
                                    // across.
                                    scriptedEvents = true;
                                    enemy.state[8] = 270;
                                    enemy.state[9] = -1;
                                    if (13 == subtype) {
                                        Player.landingCarrier = enemy;
                                        enemy.setAnimation(17);
                                        enemy.posX = worldWidth / 2;
                                        break;
                                    }
                                    if (25 == subtype) {
                                        enemy.posX = worldWidth / 2;
                                        enemy.state[6] = 60;
                                        enemy.state[5] = 1;
                                        Player.duelBoss = enemy;
                                    }
                                    break;
                                case 16:
                                    // Subtypes 16 and 17 count as ground targets; 16 ends with
                                    // state[8] = 5.
                                    enemy.state[8] = 0;
                                    enemy.state[9] = 0;
                                    enemy.state[8] = 5;
                                    enemy.state[6] = 60;
                                    enemy.state[14] = 1;
                                    enemy.setAnimation(anim);
                                    if (countTotals) {
                                        Game.countedGround++;
                                    }
                                    break;
                                case 17:
                                    enemy.state[8] = 0;
                                    enemy.state[6] = 60;
                                    enemy.state[14] = 0;
                                    if (countTotals) {
                                        Game.countedGround++;
                                    }
                                    break;
                                case 28:
                                    // Subtype 28 is centred with a one-point path at y 12 pixels;
                                    // state[14] and state[8] start as random signs, each 1 or -1.
                                    enemy.posX = worldWidth / 2;
                                    enemy.pathXs = new int[1];
                                    enemy.pathYs = new int[1];
                                    enemy.pathXs[0] = enemy.posX;
                                    enemy.state[6] = 0;
                                    enemy.pathYs[0] = 12288;
                                    enemy.state[10] = 90;
                                    enemy.state[9] = (Game.height
                                            - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) / 2;
                                    if (0 + (Game.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                        enemy.state[14] = 1;
                                    } else {
                                        enemy.state[14] = -1;
                                    }
                                    if (0 + (Game.random.nextInt() & 0x7fffffff) % 2 > 0) {
                                        enemy.state[8] = 1;
                                    } else {
                                        enemy.state[8] = -1;
                                    }
                                    enemy.anim = new Animation(Game.sprites[43]);
                                    enemy.anim.setAnimation((short) 0);
                                    if (countTotals) {
                                        Game.countedEnemies++;
                                    }
                                    break;
                                default:
                                    // Subtype 0 reads a 16-bit angle and uses animation 10 + angle
                                    // / 45, so 200 gives 14; type 50 with sprite set 9 between 45
                                    // and 135 exclusive, or set 10 between 68 and 112 inclusive,
                                    // uses animation 12 instead.
                                    if (subtype == 0) {
                                        enemy.state[8] = ByteUtil.readUShort(objectData, pos);
                                        pos += 2;
                                        int direction = enemy.state[8] / 45;
                                        if (50 == objectType && 9 == enemy.spriteSet && enemy.state[8] > 45
                                                && enemy.state[8] < 135) {
                                            enemy.setAnimation(12);
                                        } else if (50 == objectType && 10 == enemy.spriteSet && enemy.state[8] >= 68
                                                && enemy.state[8] <= 112) {
                                            enemy.setAnimation(12);
                                        } else {
                                            enemy.setAnimation(direction + 10);
                                        }
                                    } else {
                                        enemy.setAnimation(0);
                                    }
                                    enemy.state[6] = 60;
                                    if (countTotals) {
                                        Game.countedEnemies++;
                                    }
                                    break;
                            }
                            // Every enemy, whatever its subtype, is added to the list and kept in
                            // created for linking.
                            addEntity(enemy);
                            created[index] = enemy;
                            break;
                        }
                        // Sin crear: salta los datos y marca los sprites necesarios
                        short subtype = ByteUtil.readUByte(objectData, pos);
                        pos++;
                        pos += 2;
                        pos++;
                        pos++;
                        if (55 == objectType || 56 == objectType) {
                            pos++;
                            pos++;
                            pos += 2;
                        }
                        if (subtype != 14 && subtype != 1 && subtype != 20 && subtype != 18 && subtype != 5
                                && subtype != 8 && subtype != 29 && subtype != 19) {
                            if (subtype == 0) {
                                pos += 2;
                            } else if (subtype == 6) {
                                pos++;
                            } else if (27 != subtype && 26 != subtype) {
                                if (subtype != 22 && 24 != subtype) {
                                    if (12 == subtype) {
                                        // Subtype 12 also needs sprite 15 and sets
                                        // mothershipPresent.
                                        mothershipPresent = true;
                                        spriteLoadFlags[15] = 1;
                                        spriteImageIds[15] = 15;
                                    } else if (28 == subtype) {
                                        spriteLoadFlags[43] = 1;
                                        spriteImageIds[43] = 43;
                                    }
                                } else {
                                    spriteLoadFlags[27] = 1;
                                    spriteImageIds[27] = 27;
                                    pos++;
                                }
                            } else {
                                pos++;
                            }
                        } else {
                            if (subtype == 5 || subtype == 19) {
                                pos++;
                                pos += 2;
                            }
                            if (subtype == 8 || 29 == subtype) {
                                // A child count above 2 also needs sprites 26 and 27.
                                if (ByteUtil.readUByte(objectData, pos) > 2) {
                                    spriteLoadFlags[26] = 1;
                                    spriteImageIds[26] = 26;
                                    spriteLoadFlags[27] = 1;
                                    spriteImageIds[27] = 27;
                                }
                                if (29 == subtype) {
                                    carrierPresent = true;
                                }
                                pos += 2;
                                pos += 2;
                            }
                            pos += 2;
                            short waypointCount = ByteUtil.readUByte(objectData, pos);
                            pos++;
                            pos += waypointCount * 5;
                        }
                        // Subtypes with children need sprite 22 (29, 8, 19, 4) or sprite 21 (29,
                        // 8, 5).
                        if (29 == subtype || 8 == subtype || 19 == subtype || 4 == subtype) {
                            spriteLoadFlags[22] = 1;
                            spriteImageIds[22] = 22;
                        }
                        if (29 != subtype && 8 != subtype && 5 != subtype) {
                            break;
                        }
                        spriteLoadFlags[21] = 1;
                        spriteImageIds[21] = 21;
                        break;
                    }
                case 101:
                case 102:
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 116:
                case 120:
                    // Among these area types, 116, 101, 108 and 109 add a scroll marker: its y in
                    // fixed point in the creating pass, only a count in the other. 120 needs
                    // sprite 38 and 109 sprite 41; 106 adds no marker.
                    if (objectType != 106) {
                        if (116 != objectType && 101 != objectType && 108 != objectType && 109 != objectType) {
                            if (objectType == 120) {
                                spriteLoadFlags[38] = 1;
                                spriteImageIds[38] = 38;
                            }
                        } else if (create) {
                            // The marker is stored before the checkpoint test, so it exists even
                            // when the area itself is skipped.
                            scrollMarkers[scrollMarkerCount] = py << 10;
                            scrollMarkerCount++;
                        } else {
                            scrollMarkerCount++;
                        }
                    }
                    if (!create && 109 == objectType) {
                        spriteLoadFlags[41] = 1;
                        spriteImageIds[41] = 41;
                    }
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        // Areas keep width and height in pixels in state[1] and state[2]; type 120
                        // goes on layer 50.
                        int areaLayer = -1;
                        if (objectType == 120) {
                            areaLayer = 50;
                        }
                        Actor area;
                        (area = new Actor(objectType, px << 10, py << 10, -1, areaLayer, 0)).state[1] =
                                ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        area.state[2] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        addEntity(area);
                        // Types 101, 103, 107, 109 and 116 start with state[3] = -1.
                        if (101 == objectType || 103 == objectType || 107 == objectType || 109 == objectType
                                || 116 == objectType) {
                            area.state[3] = -1;
                        }
                        created[index] = area;
                        break;
                    }
                    // A skipped area still moves over its 4 size bytes.
                    pos += 4;
                    break;
                case 117:
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor special;
                        // Type 117 becomes Player.specialEntity with its size and three bytes in
                        // state[4] to state[6], 7 bytes in all.
                        Player.specialEntity = special = new Actor(objectType, px << 10, py << 10, -1, -1, 0);
                        special.state[1] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        special.state[2] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        special.state[4] = objectData[pos++] & 0xff;
                        special.state[5] = objectData[pos++] & 0xff;
                        special.state[6] = objectData[pos++] & 0xff;
                        addEntity(special);
                        created[index] = special;
                        break;
                    }
                    pos += 7;
                    spriteLoadFlags[14] = 1;
                    spriteImageIds[14] = 14;
                    break;
                case 118:
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor bossWave;
                        (bossWave = new Actor(objectType, px << 10, py << 10, -1, -1, 0)).state[1] =
                                ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        bossWave.state[2] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        // Type 118 also carries a 16-bit value in state[4] and counts as 3
                        // enemies.
                        bossWave.state[4] = ByteUtil.readUShort(objectData, pos);
                        pos += 2;
                        bossWave.state[3] = -1;
                        addEntity(bossWave);
                        created[index] = bossWave;
                        if (countTotals) {
                            Game.countedEnemies += 3;
                        }
                        break;
                    }
                    spriteLoadFlags[19] = 1;
                    spriteImageIds[19] = 19;
                    spriteLoadFlags[44] = 1;
                    spriteImageIds[44] = 44;
                    pos += 6;
                    break;
                case 119:
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor host;
                        (host = new Actor(objectType, px << 10, py << 10, -1, -1, 0)).state[1] =
                                ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        host.state[2] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        host.state[4] = 0;
                        // Type 119 gets ten child slots that the linking step below fills,
                        // counting them in state[4].
                        host.children = new Actor[10];
                        addEntity(host);
                        created[index] = host;
                        break;
                    }
                    pos += 4;
                    break;
                case 121:
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor lockArea;
                        (lockArea = new Actor(objectType, px << 10, py << 10, -1, -1, 0)).state[1] =
                                ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        lockArea.state[2] = ByteUtil.readUShort(objectData, pos) * 12;
                        pos += 2;
                        lockArea.state[3] = -1;
                        // Type 121 reads one byte and a 16-bit text id; ids 154, 157 and 159 are
                        // moved to the next id.
                        lockArea.state[4] = objectData[pos] & 0xff;
                        pos++;
                        lockArea.state[5] = ByteUtil.readUShort(objectData, pos);
                        pos += 2;
                        switch (lockArea.state[5]) {
                            case 154:
                            case 157:
                            case 159:
                                lockArea.state[5]++;
                                break;
                            default:
                                break;
                        }
                        addEntity(lockArea);
                        created[index] = lockArea;
                        break;
                    }
                    pos += 7;
                    break;
                default:
                    if (create && (!Player.resuming || py << 10 < Player.checkpointY)) {
                        Actor entity;
                        (entity = new Actor(objectType, px << 10, py << 10, spriteId, layer)).setAnimation(anim);
                        addEntity(entity);
                        created[index] = entity;
                    }
                    break;
            }
        }
        if (create) {
            // Triggers follow the objects and are read only by the creating pass.
            Actor.waveSizes = new short[Actor.triggerCount = objectData[pos++]];
            Actor.waveTriggers = new short[Actor.triggerCount];
            Actor.spawnXs = new int[Actor.triggerCount][];
            Actor.spawnYs = new int[Actor.triggerCount][];
            Actor.waveCommands = new int[Actor.triggerCount][][];
            for (int t = 0; t < Actor.triggerCount; t++) {
                // Each trigger: type, x and y in tiles, ranges in tiles, two 16-bit wave values,
                // three bytes, then its spawn points and actions.
                short triggerType = (short) (objectData[pos++] & 0xff);
                short tx = (short) (ByteUtil.readUShort(objectData, pos) * 12 + 6);
                pos += 2;
                short ty = (short) (ByteUtil.readUShort(objectData, pos) * 12 + 6);
                pos += 2;
                int rangeX = ByteUtil.readUShort(objectData, pos) * 12;
                pos += 2;
                int rangeY = ByteUtil.readUShort(objectData, pos) * 12;
                pos += 2;
                Actor.waveSizes[t] = ByteUtil.readShort(objectData, pos);
                pos += 2;
                Actor.waveTriggers[t] = ByteUtil.readShort(objectData, pos);
                pos += 2;
                // The trigger actor keeps its ranges in pixels, its own index in state[3] and the
                // three bytes in state[4] to state[6].
                Actor trigger;
                (trigger = new Actor(triggerType, tx << 10, ty << 10, -1, -1, 10)).state[1] = rangeX;
                trigger.state[2] = rangeY;
                trigger.state[3] = t;
                trigger.state[4] = ByteUtil.readUByte(objectData, pos);
                pos++;
                trigger.state[5] = ByteUtil.readUByte(objectData, pos);
                pos++;
                trigger.state[6] = ByteUtil.readUByte(objectData, pos);
                pos++;
                addEntity(trigger);
                // Spawn points are signed 16-bit pixel values, 5 bytes each: the byte after y is
                // skipped.
                int pathCount = objectData[pos++] & 0xff;
                Actor.spawnXs[t] = new int[pathCount];
                Actor.spawnYs[t] = new int[pathCount];
                for (int p = 0; p < pathCount; p++) {
                    Actor.spawnXs[t][p] = ByteUtil.readShort(objectData, pos) << 10;
                    pos += 2;
                    Actor.spawnYs[t][p] = ByteUtil.readShort(objectData, pos) << 10;
                    pos += 3;
                }
                // Each action is a type byte and a 16-bit value, then more fields depending on the
                // type, in an array of six ints.
                int actionCount = objectData[pos++] & 0xff;
                Actor.waveCommands[t] = new int[actionCount][6];
                for (int a = 0; a < actionCount; a++) {
                    int[] action;
                    (action = Actor.waveCommands[t][a])[0] = ByteUtil.readUByte(objectData, pos);
                    pos++;
                    action[1] = ByteUtil.readShort(objectData, pos);
                    pos += 2;
                    switch (action[0]) {
                        // Type 10 reads two more values; text ids 139, 143, 146, 149 and 239 are
                        // moved to the next id, and scriptedEvents is set.
                        case 10:
                            action[2] = ByteUtil.readShort(objectData, pos);
                            pos += 2;
                            switch (action[2]) {
                                case 139:
                                case 143:
                                case 146:
                                case 149:
                                case 239:
                                    action[2]++;
                                    break;
                                default:
                                    break;
                            }
                            action[3] = ByteUtil.readShort(objectData, pos);
                            pos += 2;
                            scriptedEvents = true;
                            break;
                        // Types 6 and 8 carry nothing more.
                        case 6:
                        case 8:
                            break;
                        default:
                            // The other types keep their parameter, actor serial, point and value.
                            for (int k = 2; k < 6; k++) {
                                action[k] = ByteUtil.readShort(objectData, pos);
                                pos += 2;
                            }
                            break;
                    }
                }
            }
        }
        // Links children to hosts using the index in state[14] or state[17], which refer to
        // positions in this call's created array. A host that was skipped for a checkpoint is left
        // null there, and its children stay unlinked.
        if (create) {
            // Enlaza los enemigos con su portador o su lider
            int sideCount = 0;
            for (int i = 0; i < objectCount; i++) {
                Actor current;
                if ((current = created[i]) != null) {
                    if (55 != current.kind && 56 != current.kind) {
                        // Only subtypes 5, 8, 29 and 19 have hosts, and record 0 is never treated
                        // as a host because state[14] must be above 0.
                        if (50 == current.kind && (5 == current.state[1] || 8 == current.state[1]
                                || 29 == current.state[1] || 19 == current.state[1]) && current.state[14] > 0
                                && created[current.state[14]] != null) {
                            Actor host = created[current.state[14]];
                            // A type 119 host takes the enemy into its next child slot and marks
                            // it with state[4] = 2, a value updateEntities leaves alone.
                            if (119 == host.kind) {
                                host.children[host.state[4]] = current;
                                host.state[4]++;
                                current.state[4] = 2;
                            } else if (50 == host.kind && 29 == host.state[1]) {
                                // Enemies hosted by a subtype 29 enemy take a side: the first 48
                                // pixels left of centre, any later ones 48 pixels right, set level
                                // with the host by sprite heights, aimed at y -144 pixels at 0.75
                                // pixel per tick.
                                if (1 == ++sideCount) {
                                    current.posX = worldWidth / 2 - 49152;
                                } else {
                                    current.posX = worldWidth / 2 + 49152;
                                }
                                current.posY = host.posY + (Game.sprites[12].animHeight(3, 0)
                                        - Game.sprites[23].animHeight(12, 0) << 10);
                                current.pathXs[0] = current.posX;
                                current.pathYs[0] = -147456;
                                current.state[5] = 768;
                            }
                        }
                    } else if (created[current.state[17]] != null) {
                        Actor leader;
                        (leader = created[current.state[17]]).children[leader.state[4]] = current;
                        leader.state[4]++;
                    }
                }
            }
            return;
        }
        // The counting pass ends by sizing the marker array for the creating pass.
        scrollMarkers = new int[scrollMarkerCount];
    }

    /**
     * Drops every actor reference and the per-level arrays; resetLevelState must run before the
     * next level's update, since the lists and bullet rings are now null.
     */
    static void releaseEntities() {
        Game.messages = null;
        for (int i = 0; i < entityCount; i++) {
            entities[i] = null;
        }
        for (int i = 0; i < visibleEnemyCapacity; i++) {
            visibleEnemies[i] = null;
        }
        entityCount = 0;
        entities = null;
        Actor.crosshair = null;
        Actor.wingmanLeft = null;
        Actor.wingmanRight = null;
        Actor.lastHit = null;
        Actor.followTarget = null;
        Actor.hero = null;
        targetMarker = null;
        player = null;
        enemyListCount = 0;
        Player.liveEnemies = 0;
        enemies = null;
        markerCount = 0;
        markers = null;
        pickupCount = 0;
        pickups = null;
        reservedSlots = null;
        projectileCount = 0;
        enemyMissileCount = 0;
        planeMissileCount = 0;
        bomberBombCount = 0;
        bombCount = 0;
        projectiles = null;
        Player.mothership = null;
        Player.specialEntity = null;
        Player.landingCarrier = null;
        Player.duelBoss = null;
        deferredCount = 0;
        deferredEntities = null;
        Enemy.bulletActive = null;
        Enemy.bulletX = null;
        Enemy.bulletSolid = null;
        Enemy.bulletY = null;
        Enemy.bulletDx = null;
        Enemy.bulletDy = null;
        Player.shotActive = null;
        Player.shotX = null;
        Player.shotY = null;
        Player.wingmanShotActive = null;
        Player.wingmanShotX = null;
        Player.wingmanShotY = null;
        System.gc();
    }

    /**
     * Resets audio, frees the map, background buffer and tile images, releases the actors, and
     * unloads both the sprites this level marked and a fixed set of shared ones.
     */
    static void unloadLevel() {
        Engine.unloadAudio();
        // soundMode 1 turns on only the first option, 2 only the second, 3 both, any other value
        // neither.
        Engine.setSoundOptions(GameScreens.soundMode == 1 || GameScreens.soundMode == 3,
                GameScreens.soundMode == 2 || GameScreens.soundMode == 3);
        backgroundReady = false;
        tiles = null;
        backgroundImage = null;
        backgroundGraphics = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        objectData = null;
        releaseEntities();
        // Only slots that spawnObjects marked with 1 are unloaded in this loop.
        for (int i = 0; i < 62; i++) {
            if (spriteLoadFlags[i] == 1 && Game.sprites[i] != null) {
                Game.sprites[i].animation = null;
                Game.sprites[i] = null;
            }
        }
        Game.sprites[8] = null;
        Game.sprites[37] = null;
        Game.sprites[36] = null;
        Game.sprites[17] = null;
        Game.sprites[18] = null;
        Game.sprites[33] = null;
        Game.sprites[34] = null;
        Game.sprites[35] = null;
        Game.sprites[39] = null;
        Game.sprites[57] = null;
        Game.sprites[58] = null;
        Game.sprites[60] = null;
        Game.sprites[40] = null;
        Game.sprites[47] = null;
        Game.sprites[29] = null;
        Game.sprites[45] = null;
        Game.sprites[24] = null;
        Game.sprites[28] = null;
        Game.sprites[30] = null;
        Game.sprites[32] = null;
        Game.sprites[48] = null;
        System.gc();
    }

    /**
     * Reads seven plane records: a stars byte, then for each of three upgrade levels six stat
     * bytes and a 32-bit price, 31 bytes in all. It also records the smallest and largest value of
     * each rating over all 21 entries.
     */
    static void loadPlaneStats() {
        planeStarsNeeded = new short[7];
        planeStats = new short[7][3][6];
        planeUpgradePrices = new int[7][3];
        Pack.open("p", Engine.planePack);
        for (int plane = 0; plane < 7; plane++) {
            int offset = 0;
            byte[] data = Pack.read(plane);
            planeStarsNeeded[plane] = ByteUtil.readUByte(data, 0);
            offset++;
            for (int level = 0; level < 3; level++) {
                for (int stat = 0; stat < 6; stat++) {
                    planeStats[plane][level][stat] = ByteUtil.readUByte(data, offset);
                    offset++;
                }
                planeUpgradePrices[plane][level] = ByteUtil.readInt(data, offset);
                offset += 4;
                // The first entry seeds every minimum and maximum, so values left from an earlier
                // call do not carry over.
                if (plane == 0 && level == 0 || minSpeed > planeStats[plane][level][0]
                        + planeStats[plane][level][1] + planeStats[plane][level][2]) {
                    minSpeed = planeStats[plane][level][0] + planeStats[plane][level][1]
                            + planeStats[plane][level][2];
                }
                if (plane == 0 && level == 0 || minArmor > planeStats[plane][level][3]) {
                    minArmor = planeStats[plane][level][3];
                }
                if (plane == 0 && level == 0 || minAcceleration > planeStats[plane][level][4]) {
                    minAcceleration = planeStats[plane][level][4];
                }
                if (plane == 0 && level == 0 || minFuel > planeStats[plane][level][5]) {
                    minFuel = planeStats[plane][level][5];
                }
                if (plane == 0 && level == 0 || maxSpeed < planeStats[plane][level][0]
                        + planeStats[plane][level][1] + planeStats[plane][level][2]) {
                    maxSpeed = planeStats[plane][level][0] + planeStats[plane][level][1]
                            + planeStats[plane][level][2];
                }
                if (plane == 0 && level == 0 || maxArmor < planeStats[plane][level][3]) {
                    maxArmor = planeStats[plane][level][3];
                }
                if (plane == 0 && level == 0 || maxAcceleration < planeStats[plane][level][4]) {
                    maxAcceleration = planeStats[plane][level][4];
                }
                if (plane == 0 && level == 0 || maxFuel < planeStats[plane][level][5]) {
                    maxFuel = planeStats[plane][level][5];
                }
            }
        }
        Pack.close();
    }

    /**
     * Clamps to 0..maxCamX and 0..maxCamY, the upper bound applied last, and truncates to a whole
     * pixel: 5000 becomes 4096.
     */
    static void setCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x > maxCamX) {
            x = maxCamX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > maxCamY) {
            y = maxCamY;
        }
        camX = x;
        camY = y;
        camX &= ~0x3ff;
        camY &= ~0x3ff;
    }

    /**
     * Stops the track playLevelMusic would start: boss first, then alarm, then the level's own
     * track, so the two tables must stay in step. Does nothing during the exit sequence or when
     * endDelay is 1.
     */
    static void stopLevelMusic() {
        if (!exitSequence && 1 != endDelay) {
            if (bossMusic) {
                Engine.stopSound(32768);
                return;
            }
            if (alarmMusic) {
                Engine.stopSound(32775);
                return;
            }
            // Levels 0, 3 and 7 share one track, 1, 5 and 8 another, 2, 6 and 9 a third; level 4
            // has its own.
            switch (levelIndex) {
                case 0:
                    Engine.stopSound(32770);
                    return;
                case 1:
                    Engine.stopSound(32771);
                    return;
                case 2:
                    Engine.stopSound(32772);
                    return;
                case 3:
                    Engine.stopSound(32770);
                    return;
                case 4:
                    Engine.stopSound(32774);
                    return;
                case 5:
                    Engine.stopSound(32771);
                    return;
                case 6:
                    Engine.stopSound(32772);
                    return;
                case 7:
                    Engine.stopSound(32770);
                    return;
                case 8:
                    Engine.stopSound(32771);
                    return;
                case 9:
                    Engine.stopSound(32772);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Only in soundMode 1: stops the first of the two end jingles that update starts (32777, then
     * 32776) that is playing, otherwise the level track; at most one sound per call.
     */
    static void stopMusic() {
        if (GameScreens.soundMode == 1) {
            if (Engine.isPlaying(32777)) {
                Engine.stopSound(32777);
                return;
            }
            if (Engine.isPlaying(32776)) {
                Engine.stopSound(32776);
                return;
            }
            stopLevelMusic();
        }
    }

    /**
     * Only in soundMode 2: stops the first playing sound in the list and returns; the second group
     * is checked only when Engine.isPlaying(-1) is false.
     */
    static void stopEffects() {
        if (GameScreens.soundMode == 2) {
            if (Engine.isPlaying(8202)) {
                Engine.stopSound(8202);
                return;
            }
            if (Engine.isPlaying(8204)) {
                Engine.stopSound(8204);
                return;
            }
            if (Engine.isPlaying(8205)) {
                Engine.stopSound(8205);
                return;
            }
            if (Engine.isPlaying(8207)) {
                Engine.stopSound(8207);
                return;
            }
            if (!Engine.isPlaying(-1)) {
                if (Engine.isPlaying(8209)) {
                    Engine.stopSound(8209);
                    return;
                }
                if (Engine.isPlaying(8210)) {
                    Engine.stopSound(8210);
                    return;
                }
                if (Engine.isPlaying(8211)) {
                    Engine.stopSound(8211);
                    return;
                }
                if (Engine.isPlaying(8212)) {
                    Engine.stopSound(8212);
                    return;
                }
                if (Engine.isPlaying(8213)) {
                    Engine.stopSound(8213);
                    return;
                }
                if (Engine.isPlaying(8214)) {
                    Engine.stopSound(8214);
                    return;
                }
                if (Engine.isPlaying(8216)) {
                    Engine.stopSound(8216);
                    return;
                }
                if (Engine.isPlaying(8217)) {
                    Engine.stopSound(8217);
                    return;
                }
                if (Engine.isPlaying(8218)) {
                    Engine.stopSound(8218);
                }
            }
        }
    }

    /**
     * Runs both; each does nothing unless its own sound mode is set.
     */
    static void stopAllSounds() {
        stopMusic();
        stopEffects();
    }

    static void playLevelMusic() {
        if (!exitSequence && 1 != endDelay) {
            if (bossMusic) {
                // Looping tracks pass -1 as the count, while the one-shot sounds in update pass 1.
                Engine.playSound(32768, -1);
                return;
            }
            if (alarmMusic) {
                Engine.playSound(32775, -1);
                return;
            }
            switch (levelIndex) {
                case 0:
                    Engine.playSound(32770, -1);
                    return;
                case 1:
                    Engine.playSound(32771, -1);
                    return;
                case 2:
                    Engine.playSound(32772, -1);
                    return;
                case 3:
                    Engine.playSound(32770, -1);
                    return;
                case 4:
                    Engine.playSound(32774, -1);
                    return;
                case 5:
                    Engine.playSound(32771, -1);
                    return;
                case 6:
                    Engine.playSound(32772, -1);
                    return;
                case 7:
                    Engine.playSound(32770, -1);
                    return;
                case 8:
                    Engine.playSound(32771, -1);
                    return;
                case 9:
                    Engine.playSound(32772, -1);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Acerca la camara a la posicion pedida con suavizado y aplica el temblor.
     */
    private static void followCamera(int x, int y) {
        // While locked, y is pinned to lockedCamY and camY jumps there, so only x eases.
        if (cameraLocked) {
            y = lockedCamY;
            camY = lockedCamY;
        }
        if (x < 0) {
            x = 0;
        }
        if (x > maxCamX) {
            x = maxCamX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > maxCamY) {
            y = maxCamY;
        }
        // Moves three quarters of the way to the target: (4 * cam + 12 * target) / 16. From 1000
        // toward 2000 pixels it lands on 1750.
        camX = 4 * camX + x * 12 >> 4;
        camY = 4 * camY + y * 12 >> 4;
        // Shake is added after clamping, so it can push the view past the edges by its size.
        camX += screenShakeX;
        camY += screenShakeY;
        // Shake is halved and its sign flipped each call: 8192 becomes -4096, then 2048.
        screenShakeX = -(2 * screenShakeX) >> 2;
        screenShakeY = -(2 * screenShakeY) >> 2;
        camX &= ~0x3ff;
        camY &= ~0x3ff;
    }

    /**
     * One game tick. It first runs the end sequence on endDelay; otherwise it advances by
     * levelMode: scroll, camera, background, actors and effects, switching mode when an exit
     * completes. A tick that handles endDelay 1 does nothing else.
     */
    static void update() {
        frameFlag = false;
        prevCamY = camY;
        int finished;
        checkEnd: {
            // endDelay 2 shows the end message and starts the jingle; the decrement below then
            // makes it 1, so the next tick leaves the level. From levelEnding this counts down
            // from 40 on most levels and from 2 on level 9.
            if (endDelay == 2) {
                if (!tutorialActive) {
                    if (levelIndex != 1 && levelIndex != 4 && levelIndex != 5) {
                        Game.showMessage(168 + (levelIndex - 1), 1, 0);
                        stopMusic();
                        stopEffects();
                        Engine.playSound(8211, 1);
                        Engine.playSound(32776, 1);
                    } else if (levelIndex == 4 && 5000 > Player.score) {
                        Game.showMessage(198, 1, 0);
                        stopMusic();
                        stopEffects();
                        Engine.playSound(32777, 1);
                    } else {
                        Game.showMessage(168 + (levelIndex - 1), 0, 0);
                        stopMusic();
                        stopEffects();
                        Engine.playSound(8211, 1);
                        Engine.playSound(32776, 1);
                    }
                } else {
                    Game.showMessage(152, 1, 0);
                    stopMusic();
                    stopEffects();
                    Engine.playSound(8211, 1);
                    Engine.playSound(32776, 1);
                }
            } else if (endDelay == 1) {
                endDelay = 0;
                // Levels other than 4 and 9 fly out: the plane heads for y -48 pixels at its
                // current x with the camera locked. Level 4 under 5000 points sets state 85;
                // otherwise 4 and 9 finish at once.
                if (levelIndex != 4 && levelIndex != 9) {
                    exitSequence = true;
                    Player.exiting = true;
                    Player.cameraTimer = -1;
                    Player.nextMode = 0;
                    Player.exitX = player.posX;
                    Player.exitY = -49152;
                    cameraLocked = true;
                    lockedCamY = camY;
                    Player.startHeightChange();
                } else if (levelIndex == 4 && 5000 > Player.score) {
                    Game.setState(85);
                } else {
                    finishLevel();
                }
                finished = 1;
                break checkEnd;
            }
            if (endDelay > 0) {
                endDelay--;
            }
            // levelEnding becomes the countdown only once endDelay has run out.
            if (levelEnding && endDelay <= 0) {
                if (levelIndex == 9) {
                    endDelay = 2;
                } else {
                    endDelay = 40;
                }
                Player.startHeightChange();
                levelEnding = false;
            }
            finished = 0;
        }
        if (finished != 0) {
            return;
        }
        tickCount++;
        switch (levelMode) {
            case 0:
            case 5:
                // fireLocked lasts exactly one tick after fireUnlockPending is set.
                Actor.fireLocked = false;
                if (Actor.fireUnlockPending) {
                    Actor.fireUnlockPending = false;
                    Actor.fireLocked = true;
                }
                // During an exit the plane snaps onto the exit column once within 6 pixels, and
                // the screen offset snaps onto exitY the same way, moving the player by the same
                // amount.
                if (Player.exiting && Player.exitX - 6144 <= player.posX && Player.exitX + 6144 >= player.posX) {
                    Actor.hero.posX = Player.exitX;
                }
                if (Player.exiting && Player.exitY - 6144 <= playerScreenOffset
                        && Player.exitY + 6144 >= playerScreenOffset) {
                    player.posY += -playerScreenOffset + Player.exitY;
                    playerScreenOffset = Player.exitY;
                }
                // Heading for mode 4, a flying plane on the exit column requests landing and plays
                // a sound.
                if (Player.exiting && Player.exitX - 6144 <= player.posX && Player.exitX + 6144 >= player.posX
                        && 4 == Player.nextMode && Player.flying && 2 != Player.heroState) {
                    Actor.landingRequested = true;
                    if (Player.flying) {
                        Engine.playSound(8213, 1);
                    } else {
                        Engine.playSound(8214, 1);
                    }
                }
                // The exit completes on the exit point once the next mode is ready: mode 0 at
                // once; 3 when the mothership is no more than 6 pixels above mid-view; 4 when the
                // landing carrier is alive and above worldHeight less 252 pixels; 6 when the duel
                // boss is in the view's lower half or the camera has come close enough to it.
                if (Player.exiting && Player.exitX - 6144 <= player.posX && Player.exitX + 6144 >= player.posX
                        && Player.exitY - 6144 <= playerScreenOffset && Player.exitY + 6144 >= playerScreenOffset
                        && (Player.nextMode == 0 || 3 == Player.nextMode && Player.mothership != null
                        && Player.mothership.posY >= camY + ((Game.height
                        - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2 - 6 << 10)
                        || 4 == Player.nextMode && Player.landingCarrier != null && Player.landingCarrier.isAlive()
                        && Player.landingCarrier.posY < worldHeight - 258048 || 6 == Player.nextMode
                        && Player.duelBoss != null && (Player.duelBoss.posY - camY
                        >= (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2 << 10
                        || camY - 768 <= Player.duelBoss.posY + 98304
                        - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)
                        + (Game.sprites[41].animHeight(0, 0) << 10) / 2))) {
                    Player.exiting = false;
                    if (-1 != Player.cameraTimer) {
                        Game.showMessage(Player.cameraTimer, 1, 0);
                    }
                    // levelMode switches here; modes 4 and 6 show their messages, and 6 also puts
                    // the hero on sprite 41 facing 90.
                    switch (levelMode = Player.nextMode) {
                        case 4:
                            Game.showMessage(162, 1, 0);
                            break;
                        case 6:
                            Game.showMessage(163, 1, 0);
                            Player.duelStarted = true;
                            Actor.hero.spriteSet = 41;
                            Actor.hero.setAnimation(0);
                            Actor.hero.frameTicks = 0;
                            Actor.hero.animDone = false;
                            Actor.hero.subFrame = 0;
                            Player.heading = 90;
                            break;
                        default:
                            break;
                    }
                }
                // With loopScrollActive the wrap uses loopTriggerY and loopRows and moves only the
                // player and a few kinds.
                if (loopScrollActive) {
                    wrapScroll(loopTriggerY, loopRows, false);
                }
                if (endCountdownActive) {
                    // The countdown is checked at two steps. At 0 a failure message plays when
                    // countdownOutcome is positive. At -1 that outcome fails the level; otherwise
                    // both linked targets get state[1]=3.
                    if (--endCountdown <= 0) {
                        if (endCountdown == 0) {
                            if (countdownOutcome > 0) {
                                Game.showMessage(247, 1, 0);
                                stopMusic();
                                stopEffects();
                                Engine.playSound(32777, 1);
                            }
                        } else {
                            if (endCountdown == -1) {
                                if (countdownOutcome > 0) {
                                    stopMusic();
                                    stopEffects();
                                    Game.setState(85);
                                    endCountdownActive = false;
                                } else {
                                    Actor.linkPartner.state[1] = 3;
                                    Actor.linkPartner.target.state[1] = 3;
                                    if (!awaitSpecialExit) {
                                        endCountdownActive = false;
                                    }
                                }
                            }
                            if (awaitSpecialExit) {
                                if (Player.specialEntity != null) {
                                    if (Player.specialEntity.posY < camY - (Game.sprites[14].heights[0] << 10)) {
                                        levelEnding = true;
                                        endCountdownActive = false;
                                    }
                                } else {
                                    levelEnding = true;
                                    endCountdownActive = false;
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise the map wraps whenever the camera reaches the top, moving every
                    // actor.
                    wrapScroll(0, loopRowCount, true);
                }
                // Once the player is more than 36 pixels above the view, the level finishes.
                if (player.posY - camY < -36864) {
                    finishLevel();
                }
                // While a scripted shake runs, every fourth tick sets a new shake of 3 pixels per
                // unit of scriptShakeX and scriptShakeY, which followCamera then damps.
                if (Actor.scriptShakeTicks-- > 0 && (Actor.scriptShakeTicks & 3) == 1) {
                    screenShakeX = 12288 * Actor.scriptShakeX >> 2;
                    screenShakeY = 12288 * Actor.scriptShakeY >> 2;
                }
                scroll: {
                    // During a scripted wave the camera follows the script instead of climbing:
                    // fixed steps while scrollSteps lasts, and followTarget placed at the given
                    // percentages of the view when following.
                    if (Actor.activeWave >= 0 && !loopScrollActive) {
                        if (Actor.scrollSteps-- > 0) {
                            setCamera(camX + Actor.scrollStepX, camY + Actor.scrollStepY);
                        }
                        if (Actor.cameraFollowing) {
                            int targetX = Actor.followTarget.posX - (Game.width * Actor.followPercentX / 100 << 10);
                            int targetY = Actor.followTarget.posY;
                            setCamera(targetX, targetY - ((Game.height
                                    - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]))
                                    * Actor.followPercentY / 100 << 10));
                        } else {
                            followCamera(camX, camY);
                        }
                    } else if (!cameraLocked && (player.flags & 0x200) == 0) {
                        // Heading for the duel, climbing stops once the view's top is above the
                        // boss's y plus 96 pixels less the play height.
                        if (Player.exiting && 6 == Player.nextMode) {
                            int top = camY - 768;
                            int limit = Player.duelBoss.posY + 98304;
                            if (top < limit - (Game.height
                                    - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)) {
                                break scroll;
                            }
                        }
                        // The plane climbs 0.75 pixel per tick; heading for mode 4 it stops once
                        // the hero is more than 216 pixels above the world's bottom.
                        if (!Player.exiting || 4 != Player.nextMode || Actor.hero.posY >= worldHeight - 221184) {
                            player.posY -= 768;
                        }
                    }
                }
                // Flag 0x200 on the player stops the horizontal move here, the climb above and the
                // player tick in updateEntities.
                if ((player.flags & 0x200) == 0) {
                    movePlayerHorizontally();
                }
                updateFollowCamera();
                updateView();
                updateEntities();
                Game.updateEffects();
                // When a tutorial lock's wait has run out, the camera is released, remaining group
                // enemies are killed, and the kind-106 gate gets state[4] = 1 once no kind-100
                // actors are left.
                if (tutorialActive && (cameraLocked && tutorialTimer - tutorialWait <= 0 && !exitSequence)) {
                    cameraLocked = false;
                    tutorialText = 153;
                    tutorialTimer = 0;
                    tutorialWait = 0;
                    for (int i = 0; i < entityCount; i++) {
                        if (entities[i] != null && entities[i] != player
                                && (entities[i].kind == 56 || entities[i].kind == 55) && entities[i].isAlive()) {
                            ((Enemy) entities[i]).state[0] = 0;
                            ((Enemy) entities[i]).dead = true;
                            ((Enemy) entities[i]).state[15] = 0;
                        }
                    }
                    if (1 == tutorialHudMask) {
                        tutorialHudMask = 0;
                    }
                    int triggerCount = 0;
                    Actor gate = null;
                    for (int i = 0; i < entityCount; i++) {
                        Actor entity;
                        if ((entity = entities[i]) != null && 100 == entity.kind) {
                            triggerCount++;
                        }
                        if (entity != null && 106 == entity.kind) {
                            gate = entity;
                        }
                    }
                    if (triggerCount == 0) {
                        gate.state[4] = 1;
                    }
                }
                break;
            case 1:
                updateFreeFlight();
                updateEntities();
                // Mode 1 ends when no enemies are alive or tickCount reaches levelTime exactly.
                if (Player.liveEnemies != 0 && tickCount != levelTime) {
                    break;
                }
                levelEnding = true;
                break;
            case 3:
                // Mode 3 always wraps and climbs and does not update effects.
                wrapScroll(0, loopRowCount, true);
                player.posY -= 768;
                movePlayerHorizontally();
                updateScrollCamera();
                updateView();
                updateEntities();
                break;
            case 4:
                wrapScroll(0, loopRowCount, true);
                updateLandingCamera();
                updateView();
                updateEntities();
                Game.updateEffects();
                break;
            case 6:
                wrapScroll(0, loopRowCount, true);
                updateDuelCamera();
                updateView();
                updateEntities();
                Game.updateEffects();
                break;
            default:
                break;
        }
        Game.updateMessages();
        // lastY keeps the hero's y for the next tick.
        Player.lastY = Actor.hero.posY;
    }

    static void movePlayerHorizontally() {
        // state[0] gives the direction; speed grows by 0.75 pixel a tick up to Player.maxSpeed,
        // shrinks while the frame is 4, 5, 15 or 16, and stays as it is while state[0] is 0.
        if (0 != player.state[0]) {
            if (4 != player.frame && 5 != player.frame && 15 != player.frame && 16 != player.frame) {
                Player.speed += 768;
                if (Player.maxSpeed < Player.speed) {
                    Player.speed = Player.maxSpeed;
                }
            } else if ((Player.speed -= 768) < 0) {
                Player.speed = 0;
            }
        }
        player.posX += player.state[0] * Player.speed;
        // The plane is kept in the view with half its width plus 2 pixels of margin on each side.
        if (player.posX < camX + (Game.sprites[player.spriteSet].widths[0] << 10) / 2 + 2048) {
            player.posX = camX + (Game.sprites[player.spriteSet].widths[0] << 10) / 2 + 2048;
        }
        if (player.posX > camX + (Game.width << 10) - (Game.sprites[player.spriteSet].widths[0] << 10) / 2
                - 2048) {
            player.posX = camX + (Game.width << 10) - (Game.sprites[player.spriteSet].widths[0] << 10) / 2
                    - 2048;
        }
    }

    /**
     * Encuadra a la vez al jugador y al jefe del duelo.
     */
    private static void updateDuelCamera() {
        // edgeX and edgeY are the hero sprite's far edge on the side away from the boss; when the
        // hero is level with the boss on an axis, the boss's coordinate is used.
        int bossX = Player.duelBoss.posX;
        int bossY = Player.duelBoss.posY;
        int edgeX = bossX;
        int edgeY = bossY;
        if (Actor.hero.posX > bossX) {
            edgeX = Actor.hero.posX + (Game.sprites[Actor.hero.spriteSet].animWidth(
                    Actor.hero.frame, Actor.hero.subFrame) << 10) / 2;
        } else if (Actor.hero.posX < bossX) {
            edgeX = Actor.hero.posX - (Game.sprites[Actor.hero.spriteSet].animWidth(
                    Actor.hero.frame, Actor.hero.subFrame) << 10) / 2;
        }
        if (Actor.hero.posY > bossY) {
            edgeY = Actor.hero.posY + (Game.sprites[Actor.hero.spriteSet].animHeight(
                    Actor.hero.frame, Actor.hero.subFrame) << 10) / 2;
        } else if (Actor.hero.posY < bossY) {
            edgeY = Actor.hero.posY - (Game.sprites[Actor.hero.spriteSet].animHeight(
                    Actor.hero.frame, Actor.hero.subFrame) << 10) / 2;
        }
        // On each axis the boss is centred unless the hero's far edge would leave the view, which
        // then shifts just enough. Screen 176, boss at 500, hero edge at 620: overflow 620 - 500 -
        // 88 = 32, so camX = 500 - 56 = 444 and the edge lands on 176. With the edge more than
        // half a screen left of the boss, camX becomes the edge.
        setCamera(bossX - ((Game.width << 10) / 2 - (0 >= edgeX - bossX - (Game.width << 10) / 2 ? 0
                : edgeX - bossX - (Game.width << 10) / 2) >= bossX - edgeX
                ? (Game.width << 10) / 2 - (0 >= edgeX - bossX - (Game.width << 10) / 2 ? 0
                : edgeX - bossX - (Game.width << 10) / 2) : bossX - edgeX),
                bossY - ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10) / 2 - (0
                >= edgeY - bossY - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)
                / 2 ? 0
                : edgeY - bossY - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)
                / 2) >= bossY - edgeY
                ? (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10) / 2 - (0
                >= edgeY - bossY - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)
                / 2 ? 0
                : edgeY - bossY - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)
                / 2) : bossY - edgeY));
        // setCamera has already placed the camera, so following from that same point adds only the
        // shake and the vertical lock.
        followCamera(camX, camY);
    }

    private static void updateLandingCamera() {
        // Across on the hero, and down on the player at playerScreenOffset below the view's top.
        setCamera(Actor.hero.posX - (Game.width / 2 << 10), player.posY - (playerScreenOffset & ~0x3ff));
        followCamera(camX, camY);
    }

    private static void updateScrollCamera() {
        // The player is centred across and kept playerScreenOffset below the view's top, then
        // shake and lock are applied.
        setCamera(player.posX - (Game.width / 2 << 10), player.posY - (playerScreenOffset & ~0x3ff));
        followCamera(camX, camY);
    }

    private static void snapCamera() {
        // The same target as updateScrollCamera but without followCamera, so no shake or lock is
        // applied.
        setCamera(player.posX - (Game.width / 2 << 10), player.posY - (playerScreenOffset & ~0x3ff));
    }

    /**
     * Moves the player 3.75 pixels along Player.heading, rounded to whole pixels, and keeps it
     * inside a border; y is subtracted, so a positive sine moves up.
     */
    private static void updateFreeFlight() {
        int moveX = Game.cos(Player.heading) * 3840 / 1000;
        int moveY = Game.sin(Player.heading) * 3840 / 1000;
        // A fraction above half a pixel rounds up: cos 707 gives 2714 units, the remainder 666 is
        // over 512, so 3226, which truncates to 3072, 3 pixels.
        if (moveX % 1024 > 512) {
            moveX += 512;
        }
        if (moveY % 1024 > 512) {
            moveY += 512;
        }
        int stepX = moveX >> 10 << 10;
        int stepY = moveY >> 10 << 10;
        int radius = Game.sprites[40].heights[6] << 10;
        // The border is 240 pixels plus half of sprite 40's frame-6 height from each edge, and the
        // player keeps another full frame-6 height inside it.
        if (player.posX + stepX - radius < 240 + Game.sprites[40].heights[6] / 2 << 10) {
            player.posX = (240 + Game.sprites[40].heights[6] / 2 << 10) + radius;
        } else if (player.posX + stepX + radius > worldWidth - (240 + Game.sprites[40].heights[6] / 2 << 10)) {
            player.posX = worldWidth - (240 + Game.sprites[40].heights[6] / 2 << 10) - radius;
        } else {
            player.posX += stepX;
        }
        if (player.posY - stepY - radius < 240 + Game.sprites[40].heights[6] / 2 << 10) {
            player.posY = (240 + Game.sprites[40].heights[6] / 2 << 10) + radius;
        } else if (player.posY - stepY + radius > worldHeight - (240 + Game.sprites[40].heights[6] / 2 << 10)) {
            player.posY = worldHeight - (240 + Game.sprites[40].heights[6] / 2 << 10) - radius;
        } else {
            player.posY -= stepY;
        }
        snapCamera();
        updateView();
    }

    private static void updateFollowCamera() {
        int playerX;
        // setCamera places the camera on the target and followCamera blends from that same point,
        // so the result is the clamped target plus shake, with the vertical lock applied.
        setCamera((playerX = player.posX) - (Game.width / 2 << 10), player.posY - (playerScreenOffset & ~0x3ff));
        followCamera(playerX - (Game.width / 2 << 10), player.posY - (playerScreenOffset & ~0x3ff));
    }

    /**
     * Cuando la camara llega a triggerY desplaza todo el escenario hacia abajo para repetir el mapa.
     */
    private static void wrapScroll(int triggerY, int rows, boolean moveAll) {
        // Runs when camY is at or above triggerY; 20 rows move everything 240 pixels, 245760
        // units.
        if (camY <= triggerY) {
            hasLooped = true;
            int shift = rows * 12 << 10;
            camY += shift;
            prevCamY += shift;
            // Shot and bullet rings are shifted from tail to head, their live range.
            for (int i = Player.shotTail; i != Player.shotHead; i = (i + 1) % 54) {
                Player.shotY[i] += shift;
            }
            for (int i = Player.wingmanShotTail; i != Player.wingmanShotHead; i = (i + 1) % 54) {
                Player.wingmanShotY[i] += shift;
            }
            for (int i = Enemy.bulletTail; i != Enemy.bulletHead; i = (i + 1) % 70) {
                Enemy.bulletY[i] += shift;
            }
            // With moveAll every actor moves, and its bounds and hit boxes are marked stale.
            if (moveAll) {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        entities[i].posY += shift;
                        entities[i].prevY += shift;
                        entities[i].boundsStale = true;
                        entities[i].hitBoxesStale = true;
                        // Projectile trails are kept in pixels and move by rows * 12, except
                        // states 2, 3 and 6, which keep a fixed-point y in state[3]; other actors'
                        // trails are fixed point.
                        if (entities[i].kind == 70) {
                            if (2 != entities[i].state[1] && 3 != entities[i].state[1] && 6 != entities[i].state[1]) {
                                for (int t = 0; t < entities[i].trailY.length; t++) {
                                    for (int k = 0; k <= 9; k++) {
                                        entities[i].trailY[t][k] += rows * 12;
                                    }
                                }
                            } else {
                                entities[i].state[3] += rows * 12288;
                            }
                        } else if (null != entities[i].trailY) {
                            for (int t = 0; t < entities[i].trailY.length; t++) {
                                for (int k = 0; k < entities[i].trailY[t].length; k++) {
                                    entities[i].trailY[t][k] += rows * 12288;
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Otherwise only the player and kinds 30 and 60 move, along with their path points.
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && (entities[i] == player || entities[i].kind == 30
                        || entities[i].kind == 60)) {
                    entities[i].posY += shift;
                    entities[i].boundsStale = true;
                    entities[i].hitBoxesStale = true;
                    if (entities[i].pathYs != null) {
                        for (int k = 0; k < entities[i].pathYs.length; k++) {
                            entities[i].pathYs[k] += shift;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts living type-50 enemies, leaving out the player and state[0] values 1 and 33.
     */
    private static void countActiveEnemies() {
        activeEnemyCount = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i] != player && 50 == entities[i].kind && entities[i].isAlive()
                    && 1 != entities[i].state[0] && 33 != entities[i].state[0]) {
                activeEnemyCount++;
            }
        }
    }

    /**
     * Ticks every actor but the player with additions deferred, gathers visible enemies and the
     * enemy flags, and removes dead actors; then ticks the player and moves enemy bullets, and
     * finally runs one sort pass and adds the queued actors.
     */
    private static void updateEntities() {
        Enemy.threatAbove = false;
        visibleEnemyCount = 0;
        deferAdds = true;
        boolean anyAlive = false;
        boolean anyAhead = false;
        // Wingman state[7] is worked out again each pass from the ground enemies below.
        Actor.wingmanLeft.state[7] = 0;
        Actor.wingmanRight.state[7] = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i] != player) {
                entities[i].hitBoxesStale = true;
                entities[i].boundsStale = true;
                if (entities[i].isAlive() && 50 == entities[i].kind) {
                    // Gathered before tick, so an enemy that dies during this tick is still in the
                    // list.
                    visibleEnemies[visibleEnemyCount++] = entities[i];
                }
                entities[i].tick();
                if (50 == entities[i].kind && entities[i].isAlive()) {
                    // Enemies on screen drop state[4] back to 0, except the value 2 set for type
                    // 119 children.
                    if (entities[i].isOnScreen() && 2 != entities[i].state[4]) {
                        entities[i].state[4] = 0;
                    }
                    if (!((Enemy) entities[i]).isGrounded() && 1 != entities[i].state[0]
                            && 33 != entities[i].state[0]) {
                        anyAlive = true;
                    }
                    if (((Enemy) entities[i]).isGrounded()) {
                        // A ground enemy is ahead when the player is on the ground, the enemy is
                        // above the hero and within 60 pixels across, its state[0] is not 34 and
                        // its subtype not 13.
                        if (!Player.flying && 34 != entities[i].state[0] && 13 != entities[i].state[1]
                                && entities[i].posY < Actor.hero.posY
                                && entities[i].posX > Actor.hero.posX - 61440
                                && entities[i].posX < Actor.hero.posX + 61440) {
                            anyAhead = true;
                        }
                        // A wingman's state[7] is set when a ground enemy covers the point a
                        // quarter of the play height above it.
                        if (entities[i].collidesAt(Actor.wingmanLeft.posX,
                                Actor.wingmanLeft.posY - (viewportHeight / 4 & ~0x3ff))) {
                            Actor.wingmanLeft.state[7] = 1;
                        }
                        if (entities[i].collidesAt(Actor.wingmanRight.posX,
                                Actor.wingmanRight.posY - (viewportHeight / 4 & ~0x3ff))) {
                            Actor.wingmanRight.state[7] = 1;
                        }
                    } else {
                        // threatAbove means an on-screen flying enemy more than 48 pixels above
                        // the hero, not subtype 22 or 24 and not in state 1 or 33.
                        if (entities[i].isOnScreen() && 22 != entities[i].state[1] && 24 != entities[i].state[1]
                                && entities[i].posY < Actor.hero.posY - 49152 && entities[i].state[0] != 1
                                && entities[i].state[0] != 33) {
                            Enemy.threatAbove = true;
                        }
                        if (Player.flying && 12 != entities[i].state[1] && 1 != entities[i].state[0]
                                && 33 != entities[i].state[0] && entities[i].posY < Actor.hero.posY
                                && entities[i].posX > Actor.hero.posX - 61440
                                && entities[i].posX < Actor.hero.posX + 61440) {
                            anyAhead = true;
                        }
                    }
                }
                if (entities[i] != null && entities[i].dead) {
                    // i-- keeps the loop on the actor that moved into this slot.
                    removeEntityByIndex(i);
                    i--;
                }
            }
        }
        if ((player.flags & 0x200) == 0) {
            player.tick();
            if (Enemy.bulletHead != Enemy.bulletTail) {
                // Bullets live inside the view widened by 24 pixels at the top and 12 elsewhere;
                // the x test uses -12 pixels and viewRight rather than the camera.
                int top = camY - 24576;
                int right = viewRight + 12288;
                int bottom = camY + viewportHeight + 12288;
                for (short b = Enemy.bulletTail; b != Enemy.bulletHead; b = (short) ((b + 1) % 70)) {
                    if (Enemy.bulletActive[b]) {
                        Enemy.bulletX[b] += Enemy.bulletDx[b];
                        Enemy.bulletY[b] += Enemy.bulletDy[b];
                        // A solid bullet also dies on a type 1 cell.
                        if (Enemy.bulletX[b] >= -12288 && Enemy.bulletY[b] >= top && Enemy.bulletX[b] <= right
                                && Enemy.bulletY[b] <= bottom && (!Enemy.bulletSolid[b]
                                || 1 != getCellTypeAt(Enemy.bulletX[b] >> 10, Enemy.bulletY[b] >> 10))) {
                            // A bullet hits at most one target: the hero unless heroState is 1,
                            // else the left wingman, else the right, each wingman skipped while in
                            // state 8.
                            if (1 != Player.heroState && Actor.hero.collidesAt(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                Player.damage(1);
                                Enemy.bulletActive[b] = false;
                            } else if (Actor.wingmanLeft.state[0] != 8
                                    && Actor.wingmanLeft.collidesAt(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                Actor.wingmanLeft.hit(1);
                                Enemy.bulletActive[b] = false;
                            } else if (Actor.wingmanRight.state[0] != 8
                                    && Actor.wingmanRight.collidesAt(Enemy.bulletX[b], Enemy.bulletY[b])) {
                                Actor.wingmanRight.hit(1);
                                Enemy.bulletActive[b] = false;
                            }
                        } else {
                            Enemy.bulletActive[b] = false;
                            // The tail moves only past a dead bullet sitting at it, so freed slots
                            // are reclaimed in order.
                            if (b == Enemy.bulletTail) {
                                Enemy.bulletTail = (short) ((Enemy.bulletTail + 1) % 70);
                            }
                        }
                    } else if (b == Enemy.bulletTail) {
                        Enemy.bulletTail = (short) ((Enemy.bulletTail + 1) % 70);
                    }
                }
            }
        }
        enemiesAlive = anyAlive;
        enemyAhead = anyAhead;
        if (Player.exiting && (4 == Player.nextMode || 3 == Player.nextMode || 6 == Player.nextMode)) {
            enemyAhead = false;
        }
        // Una pasada de ordenacion por y dentro de la misma profundidad
        Actor previous = entities[0];
        // Each out-of-order neighbour moves back one slot per pass, so y 5, 3, 1 at one depth
        // becomes 3, 1, 5 and settles over later ticks.
        int i = 1;
        while (i < entityCount) {
            Actor current;
            if ((current = entities[i]) != null && current.depth == previous.depth && current.posY < previous.posY) {
                entities[i] = previous;
                entities[i - 1] = current;
                i--;
            }
            i++;
            previous = current;
        }
        deferAdds = false;
        // Queued actors get the normal sorted insert now that the loop is over.
        for (int k = 0; k < deferredCount; k++) {
            addEntity(deferredEntities[k]);
            deferredEntities[k] = null;
        }
        deferredCount = 0;
    }

    /**
     * Stops sound, sets the two objectives from this run's counters, raises the level's stars,
     * updates the rank flag and totals, switches state and saves.
     */
    private static void finishLevel() {
        stopMusic();
        stopEffects();
        switch (levelIndex) {
            case 1:
                if (Game.statPlanes + Game.statBombers >= 15) {
                    Game.objectiveA = true;
                }
                if (Game.statShips >= 6) {
                    Game.objectiveB = true;
                }
                break;
            case 2:
                if (Game.statBuildings >= 12) {
                    Game.objectiveA = true;
                }
                if (Game.statTanks + Game.statShips + Game.statTurrets >= 15) {
                    Game.objectiveB = true;
                }
                break;
            case 3:
                if (Game.statPlanes + Game.statBombers >= 15) {
                    Game.objectiveA = true;
                }
                if (Game.statBuildings >= 25) {
                    Game.objectiveB = true;
                }
                break;
            case 4:
                if (Game.statTanks + Game.statShips >= 10) {
                    Game.objectiveA = true;
                }
                if (Game.statTurrets >= 20) {
                    Game.objectiveB = true;
                }
                break;
            case 5:
                if (Game.statPlanes + Game.statBombers >= 20) {
                    Game.objectiveA = true;
                }
                if (Game.statBonus >= 10) {
                    Game.objectiveB = true;
                }
                break;
            case 6:
                if (Game.statBonus >= 10) {
                    Game.objectiveA = true;
                }
                if (Game.statRescued >= 25) {
                    Game.objectiveB = true;
                }
                break;
            case 7:
                if (!Game.alarmTriggered) {
                    Game.objectiveA = true;
                }
                if (Game.statBonus >= 20) {
                    Game.objectiveB = true;
                }
                break;
            case 8:
                if (Game.statBuildings >= 25) {
                    Game.objectiveA = true;
                }
                if (Game.statTurrets >= 12) {
                    Game.objectiveB = true;
                }
                break;
            case 9:
                if (!Game.alarmTriggered) {
                    Game.objectiveA = true;
                }
                if (Game.statPlanes + Game.statBombers >= 25) {
                    Game.objectiveB = true;
                }
                break;
            default:
                break;
        }
        byte newStars = 0;
        byte stars;
        // Stars are 1 plus one per objective and only ever go up; level 0 earns none.
        if (levelIndex != 0 && (stars = (byte) (1 + (Game.objectiveA ? 1 : 0) + (Game.objectiveB ? 1 : 0)))
                > levelStars[levelIndex]) {
            newStars = (byte) (stars - levelStars[levelIndex]);
            levelStars[levelIndex] = stars;
        }
        newRankReached = false;
        // A new rank is flagged when the total crosses a multiple of 5 below 25: 9 stars plus 2
        // goes from rank 1 to rank 2.
        if (GameScreens.starTotal < 25 && GameScreens.starTotal / 5 != (GameScreens.starTotal + newStars) / 5) {
            newRankReached = true;
        }
        // The total is rebuilt from all ten levels.
        GameScreens.starTotal = 0;
        for (int i = 0; i < 10; i++) {
            GameScreens.starTotal += levelStars[i];
        }
        if (levelIndex != 4 && levelIndex != 9 && levelIndex != 0) {
            GameScreens.missionWonWithPlane[selectedPlane] = 1;
        }
        totalScore += Player.score;
        // State 95 follows a numbered level, 55 the level-0 run.
        if (levelIndex > 0) {
            Game.setState(95);
        } else {
            Game.setState(55);
        }
        if (levelIndex != 0) {
            Game.totalPlanes += Game.statPlanes + Game.statBombers;
            Game.totalTanks += Game.statTanks;
            Game.totalShips += Game.statShips;
            Game.totalTurrets += Game.statTurrets;
            Game.totalHidden += Game.statHidden;
            Game.totalBuildings += Game.statBuildings;
            Game.totalBonus += Game.statBonus;
            Game.totalRescued += Game.statRescued;
            Game.levelsPlayed++;
            Game.accumulatedScore += Player.score;
            // The bonus count grows by one per level, up to 5, except on levels 0 and 4.
            if (Game.bonusUnlocked && Game.bonusCount < 5 && levelIndex != 4 && levelIndex != 0) {
                Game.bonusCount++;
            }
        }
        if (levelIndex == 0) {
            tutorialCompleted = true;
        }
        if (levelIndex == 9) {
            gameCompleted = true;
        }
        // saveGame runs while levelIndex holds the next level, capped at 9, and highestLevel has
        // been raised to it; the played index is put back afterwards.
        int playedLevel = levelIndex;
        if (levelIndex < 9) {
            levelIndex++;
        }
        if (highestLevel < levelIndex) {
            highestLevel = levelIndex;
        }
        GameScreens.saveGame(false);
        levelIndex = playedLevel;
    }

    static void clearEnemyLabels() {
        // Hides every enemy label by zeroing its state[11] timer.
        for (int i = enemyListCount - 1; i >= 0; i--) {
            enemies[i].state[11] = 0;
        }
    }

    static void paint(Graphics graphics) {
        // Draws the frame by levelMode: background, actors, HUD and effects, plus messages in
        // modes 0, 4, 5 and 6; the overlay and the white flash come last.
        switch (levelMode) {
            case 0:
            case 5:
            case 6:
                drawBackground(graphics);
                // overlayLevel moves 10 per frame toward 76 in the air and 51 on the ground; the
                // outer test holds whenever flying or overlayLevel is above 0.
                if (Player.flying || !Player.flying && overlayLevel > 0) {
                    if (Player.flying) {
                        if (overlayLevel < 66) {
                            overlayLevel += 10;
                        } else {
                            overlayLevel = 76;
                        }
                    } else if (overlayLevel > 61) {
                        overlayLevel -= 10;
                    } else {
                        overlayLevel = 51;
                    }
                }
                // damageFlash counts down once per painted frame in these modes.
                if (Game.damageFlash > 0) {
                    Game.damageFlash--;
                }
                drawEntities(graphics);
                drawHud(graphics);
                Game.drawEffects(graphics);
                Game.drawMessages(graphics);
                break;
            case 1:
                drawBackground(graphics);
                drawEntities(graphics);
                drawHud(graphics);
                Game.drawEffects(graphics);
                break;
            case 3:
                drawBackground(graphics);
                drawEntities(graphics);
                drawHud(graphics);
                Game.drawEffects(graphics);
                break;
            case 4:
                drawBackground(graphics);
                drawEntities(graphics);
                drawHud(graphics);
                Game.drawEffects(graphics);
                Game.drawMessages(graphics);
                break;
            default:
                break;
        }
        Game.drawOverlay(graphics);
        if (flashActive) {
            // While flashTimer is above 30 the play area is filled white; setColor(-1) takes the
            // low 24 bits, 0xFFFFFF.
            if (flashTimer > 30) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, Game.width,
                        Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]));
            }
            // In mode 0 a HUD frame is drawn over the flash, frame 11 while up is held and frame 3
            // otherwise.
            if (levelMode == 0) {
                if (Game.keyHeld(Player.UP, Player.UP) || Game.isKeyPressed(Player.UP, Player.UP)) {
                    Game.sprites[61].draw(graphics, 11, 0, Game.height, 0);
                    return;
                }
                Game.sprites[61].draw(graphics, 3, 0, Game.height, 0);
            }
        }
    }

    /**
     * Draws visible actors in list order, the runway and the grounded hero at their depth, then
     * enemy labels, the hero overlay and enemy bullets.
     */
    private static void drawEntities(Graphics graphics) {
        int playerDrawn = 0;
        int runwayDrawn = 0;
        for (int i = 0; i < entityCount; i++) {
            // Off-view actors are still drawn when they are projectiles or subtype 8 or 19 enemies
            // near the view, the landing carrier in mode 4, subtype 29 enemies no more than 120
            // pixels above the view, or enemies in state 1 or 33.
            if (entities[i] != null && (entities[i].isInViewport() || 70 == entities[i].kind && entities[i].isNearView()
                    || 50 == entities[i].kind && (8 == entities[i].state[1] || 19 == entities[i].state[1])
                    && entities[i].isNearView()
                    || 4 == levelMode && Player.landingCarrier == entities[i]
                    || 50 == entities[i].kind && 29 == entities[i].state[1] && entities[i].posY > camY - 122880
                    || 50 == entities[i].kind && (1 == entities[i].state[0] || 33 == entities[i].state[0]))) {
                // On the ground the runway is drawn once, just before the first drawn actor deeper
                // than 39, and never from its own slot.
                if (runwayDrawn == 0) {
                    if (!Player.flying && entities[i] == Actor.runway) {
                        continue;
                    }
                    if (entities[i].depth > 39) {
                        runwayDrawn = 1;
                        if (!Player.flying && Actor.runway != null) {
                            Actor.runway.drawByType(graphics);
                        }
                    }
                }
                // The hero's shadow is drawn just before the first drawn actor deeper than 5; on
                // the ground the hero itself is drawn there too, while in the air it is drawn from
                // its own slot.
                if (playerDrawn == 0) {
                    if (!Player.flying && entities[i] == Actor.hero) {
                        continue;
                    }
                    if (entities[i].depth > 5) {
                        playerDrawn = 1;
                        Actor.hero.drawShadow(graphics);
                        if (!Player.flying) {
                            Actor.hero.drawByType(graphics);
                        }
                    }
                }
                // Slots already handled above are skipped.
                if (!Player.flying && (entities[i] == Actor.hero && playerDrawn != 0
                        || entities[i] == Actor.runway && runwayDrawn != 0)) {
                    if (entities[i] == Actor.runway) {
                    }
                } else if (entities[i] != Actor.runway) {
                    entities[i].drawByType(graphics);
                }
            }
        }
        for (int i = 0; i < enemyListCount; i++) {
            if (enemies[i] != null) {
                Enemy enemy = (Enemy) enemies[i];
                // A label shows while state[11] is above 0 (health percentage) or between -40 and
                // -11 (name text). Its line is revealed over phases 0 to 5.
                if (enemy.state[0] != 1 && enemy.state[0] != 33 && enemy.state[0] != 34
                        && ((enemy.state[11] > 0 || enemy.state[11] < -10) && enemy.state[11] >= -40)) {
                    // Label lines are red, 0xFF0000.
                    graphics.setColor(16711680);
                    int[] box = enemy.getBounds();
                    int labelX;
                    int labelY;
                    // Flying enemies anchor at their position, lowered by half the frame height
                    // except sprite sets 41 and 26; ground ones at the centre of their bounds.
                    if (!enemy.isGrounded()) {
                        labelX = enemy.posX - camX >> 10;
                        if (41 != enemy.spriteSet && 26 != enemy.spriteSet) {
                            labelY = enemy.posY + (Game.sprites[enemy.spriteSet].animHeight(enemy.frame, 0) / 2 << 10)
                                    - camY >> 10;
                        } else {
                            labelY = enemy.posY - camY >> 10;
                        }
                    } else {
                        labelX = (box[0] + box[2]) / 2 - camX >> 10;
                        labelY = (box[1] + box[3]) / 2 - camY >> 10;
                    }
                    int hidden = 0;
                    String label = "";
                    int phase = 0;
                    Engine.setFont(1);
                    Engine.setTextStyle(0);
                    // Health shows as a whole percent, at least 1: 37 of 120 gives 30, and 0 gives
                    // 1.
                    if (enemy.state[11] > 0) {
                        label = new StringBuffer().append("")
                                .append(1 >= enemy.state[2] * 100 / enemy.state[3] ? 1
                                        : enemy.state[2] * 100 / enemy.state[3])
                                .append("%").toString();
                        phase = enemy.state[11];
                    } else if (enemy.state[11] < 0) {
                        if (enemy.state[12] < 0) {
                            continue;
                        }
                        label = Engine.getText(enemy.state[12]);
                        // The name phase runs from 1 at -11 to 30 at -40.
                        phase = -enemy.state[11] - 10;
                    }
                    int labelWidth;
                    int lineWidth = (labelWidth = Engine.stringWidth(label)) + 5;
                    // state[13] < 0 draws the leader line to the left, otherwise to the right.
                    if (enemy.state[13] < 0) {
                        if (phase <= 5) {
                            // Reveal: hidden = (line + 16) * (6 - phase) / 6, so phase 0 hides
                            // all, 3 half, and 6 or more skips the clip; the clip grows from the
                            // enemy's side.
                            hidden = (lineWidth + 16) * (6 - phase) / 6;
                            graphics.setClip(labelX - (lineWidth + 16) + hidden, labelY, lineWidth + 16 - hidden, 12);
                        }
                        graphics.drawLine(labelX, labelY, labelX - 16, labelY + 11);
                        graphics.drawLine(labelX - 16, labelY + 11, labelX - 16 - lineWidth, labelY + 11);
                        String visible = label;
                        int width = labelWidth;
                        // Characters are dropped from the start of the text until it fits the
                        // shown width; the right-hand version drops them from the end.
                        while (width > (0 >= labelWidth - hidden ? 0 : labelWidth - hidden)) {
                            if ((0 >= visible.length() - 1 ? 0 : visible.length() - 1) == 0) {
                                visible = "";
                                width = 0;
                                continue;
                            }
                            width = Engine.stringWidth(visible = visible.substring(1, visible.length()));
                        }
                        if (visible.length() > 0) {
                            Engine.drawEncoded(graphics, Engine.encode(visible),
                                    labelX - 16 - lineWidth + labelWidth, labelY + 11, 40);
                        }
                        graphics.setClip(0, 0, Game.width, Game.height);
                    } else {
                        if (phase <= 5) {
                            hidden = (lineWidth + 16) * (6 - phase) / 6;
                            graphics.setClip(labelX, labelY, lineWidth + 16 - hidden, 12);
                        }
                        graphics.drawLine(labelX, labelY, labelX + 16, labelY + 11);
                        graphics.drawLine(labelX + 16, labelY + 11, labelX + 16 + lineWidth, labelY + 11);
                        String visible = label;
                        int width = labelWidth;
                        while (width > (0 >= labelWidth - hidden ? 0 : labelWidth - hidden)) {
                            if ((0 >= visible.length() - 1 ? 0 : visible.length() - 1) == 0) {
                                visible = "";
                                width = 0;
                                continue;
                            }
                            width = Engine.stringWidth(visible = visible.substring(0,
                                    0 >= visible.length() - 1 ? 0 : visible.length() - 1));
                        }
                        if (visible.length() > 0) {
                            Engine.drawEncoded(graphics, Engine.encode(visible),
                                    labelX + 16 + lineWidth - labelWidth, labelY + 11, 36);
                        }
                        graphics.setClip(0, 0, Game.width, Game.height);
                    }
                }
            }
        }
        // Fallbacks for when no drawn actor passed the depth limits.
        if (!Player.flying && runwayDrawn == 0 && Actor.runway != null) {
            Actor.runway.drawByType(graphics);
        }
        if (!Player.flying && playerDrawn == 0) {
            Actor.hero.drawByType(graphics);
        }
        Actor.hero.drawOverlay(graphics);
        Enemy.drawBullets(graphics);
    }

    /**
     * Title, panel and seven counter rows with labels in one column and values in another; row 4
     * is left empty.
     */
    static void drawStatsScreen(Graphics graphics) {
        graphics.setClip(0, 0, Game.width, Game.height);
        GameScreens.drawBackground(graphics);
        Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
        Engine.setFont(1);
        Engine.setTextStyle(1);
        Engine.drawString(graphics, new StringBuffer().append(Engine.getText(177 + levelIndex)).append(" ")
                .append(Engine.getText(296)).toString(), Game.width >> 1,
                10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, Graphics.HCENTER);
        int panelX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
        int panelY = 20 + Game.sprites[51].heights[36];
        int panelW = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
        GameScreens.drawPanel(graphics, panelX, panelY, panelW,
                Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2]);
        Engine.setFont(1);
        Engine.setTextStyle(1);
        int labelX = panelX + 35;
        // Values start where a seven-digit number would end at the panel's inner right edge.
        int valueX = panelX + panelW - 10 - Engine.glyphWidth(Engine.encode("0000000"));
        // The first row is placed so that eight text lines are centred in the panel.
        int top = (Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2]
                - 8 * Engine.lineHeight) / 2;
        Engine.drawString(graphics, Engine.getText(275), labelX, 20 + Game.sprites[51].heights[36] + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statPlanes + Game.statBombers)
                .toString(), valueX, 20 + Game.sprites[51].heights[36] + top, 0);
        Engine.drawString(graphics, Engine.getText(276), labelX,
                Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statTanks).toString(), valueX,
                Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, Engine.getText(277), labelX,
                2 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statShips).toString(), valueX,
                2 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, Engine.getText(278), labelX,
                3 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statTurrets).toString(), valueX,
                3 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, Engine.getText(279), labelX,
                5 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statBuildings).toString(), valueX,
                5 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, Engine.getText(280), labelX,
                6 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statBonus).toString(), valueX,
                6 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, Engine.getText(281), labelX,
                7 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        Engine.drawString(graphics, new StringBuffer().append("").append(Game.statRescued).toString(), valueX,
                7 * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + top, 0);
        GameScreens.drawSideIcons(graphics, 2, 11);
    }

    /**
     * Shows the score, the level badge with one star per earned star, the two objective texts each
     * with frame 0 or 1 of sprite 60, and any new medals.
     */
    static void drawResultScreen(Graphics graphics) {
        GameScreens.drawBackground(graphics);
        Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
        int titleY = 10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2;
        Engine.setFont(1);
        Engine.setTextStyle(1);
        Engine.drawString(graphics, new StringBuffer().append(Engine.getText(177 + levelIndex)).append(" ")
                .append(Engine.getText(267)).toString(), Game.width >> 1, titleY, Graphics.HCENTER);
        int panelX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
        int panelY = 20 + Game.sprites[51].heights[36];
        int panelW = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
        int panelH = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2];
        GameScreens.drawPanel(graphics, panelX, panelY, panelW, panelH);
        // Objective texts are paired per level: 248 + 2 * (level - 1) and the next id, so level 3
        // uses 252 and 253.
        int objectiveTextA = 248 + (levelIndex - 1 << 1);
        int textWidthA = Game.width - 2 * (panelX + 8);
        int linesA = Engine.countLines(objectiveTextA,
                textWidthA - 3 * Game.sprites[60].widths[Game.objectiveA ? 0 : 1] / 2);
        int objectiveTextB = 249 + (levelIndex - 1 << 1);
        int textWidthB = Game.width - 2 * (panelX + 8);
        int linesB = Engine.countLines(objectiveTextB,
                textWidthB - 3 * Game.sprites[60].widths[Game.objectiveB ? 0 : 1] / 2);
        int compact = 0;
        // Compact layout when the rows plus the medal height would not fit the panel; rows then
        // move up.
        if ((linesA + 7 + linesB) * GameScreens.rowHeight + Game.sprites[57].heights[16] > panelH) {
            compact = 1;
        }
        Engine.setTextStyle(1);
        Engine.drawString(graphics, new StringBuffer().append(Engine.getText(268)).append(" ")
                .append(Player.score).toString(), Game.width >> 1, panelY, Graphics.HCENTER);
        Game.sprites[57].draw(graphics, 6 + levelIndex - 1, (Game.width - Game.sprites[57].widths[6]) / 2,
                panelY + (compact != 0 ? 1 : 2) * Engine.lineHeight, 0);
        int badgeX = (Game.width - Game.sprites[57].widths[6]) / 2;
        // Stars are spread evenly over the badge: gap = (badge width - 3 star widths) / 4.
        int starGap = (Game.sprites[57].widths[6 + levelIndex - 1] - 3 * Game.sprites[57].widths[15]) / 4;
        int badgeY = panelY + (compact != 0 ? 1 : 2) * Engine.lineHeight;
        int starY = badgeY + (Game.sprites[57].heights[6 + levelIndex - 1] - Game.sprites[57].heights[15]) / 2;
        int starCount = 1 + (Game.objectiveA ? 1 : 0) + (Game.objectiveB ? 1 : 0);
        for (int s = 0; s < starCount; s++) {
            Game.sprites[57].draw(graphics, 15, badgeX + 1 + starGap + (starGap + Game.sprites[57].widths[15]) * s,
                    starY, 0);
        }
        int textA = 248 + (levelIndex - 1 << 1);
        int textAY = panelY + (compact != 0 ? 3 : 4) * GameScreens.rowHeight;
        int paragraphWidthA = Game.width - 2 * (panelX + 8);
        Engine.drawTextBox(graphics, textA, panelX + 8, textAY,
                paragraphWidthA - 3 * Game.sprites[60].widths[Game.objectiveA ? 0 : 1] / 2,
                linesA * GameScreens.rowHeight, 0, 0);
        Game.sprites[60].draw(graphics, Game.objectiveA ? 0 : 1,
                Game.width - panelX - 8 - Game.sprites[60].widths[Game.objectiveA ? 0 : 1],
                panelY + (compact != 0 ? 3 : 4) * GameScreens.rowHeight, 0);
        int textB = 249 + (levelIndex - 1 << 1);
        int textBY = panelY + ((compact != 0 ? 3 : 4) + linesA) * GameScreens.rowHeight;
        int paragraphWidthB = Game.width - 2 * (panelX + 8);
        Engine.drawTextBox(graphics, textB, panelX + 8, textBY,
                paragraphWidthB - 3 * Game.sprites[60].widths[Game.objectiveB ? 0 : 1] / 2,
                linesB * GameScreens.rowHeight, 0, 0);
        Game.sprites[60].draw(graphics, Game.objectiveB ? 0 : 1,
                Game.width - panelX - 8 - Game.sprites[60].widths[Game.objectiveB ? 0 : 1],
                panelY + ((compact != 0 ? 3 : 4) + linesA) * GameScreens.rowHeight, 0);
        int medalsWidth = 0;
        GameScreens.findNewAchievements();
        // The medal row is measured first so it can be centred.
        for (int m = 0; m < GameScreens.achievementCount; m++) {
            if (GameScreens.newAchievements[m] == 1) {
                medalsWidth += 10 + Game.sprites[57].widths[m + 16];
            }
        }
        int medalX = (Game.width - medalsWidth) / 2;
        int medalY = panelY + ((compact != 0 ? 5 : 7) + linesA + linesB) * GameScreens.rowHeight;
        for (int m = 0; m < GameScreens.achievementCount; m++) {
            if (GameScreens.newAchievements[m] == 1) {
                Game.sprites[57].draw(graphics, m + 16, medalX, medalY, 0);
                medalX += 10 + Game.sprites[57].widths[m + 16];
            }
        }
        Game.sprites[54].draw(graphics, 8, Game.width / 2, Game.height, 0);
        // The button is drawn pressed while the touch area under the pointer is 23.
        if (Input.state >= 0 && 23 == Input.downArea
                || Input.state < 0 && 23 == Input.upArea) {
            Game.sprites[54].draw(graphics, 27, Game.width / 2, Game.height, 0);
        }
        Engine.setTextStyle(1);
        Engine.drawString(graphics, Engine.getText(296), Game.width >> 1,
                Game.height - 4 * GameScreens.rowHeight / 3, Graphics.HCENTER);
        if (medalsWidth > 0) {
            Engine.drawTextBox(graphics, 304, panelX + 8,
                    panelY + ((compact != 0 ? 3 : 5) + linesA + linesB) * GameScreens.rowHeight,
                    Game.width - 2 * (panelX + 8), 1 * GameScreens.rowHeight, 0, Graphics.HCENTER);
        }
        GameScreens.drawSideIcons(graphics, 0, 18);
    }

    /**
     * Rank and reward come from min(starTotal, 25) / 5: 17 stars give rank 3, text 204, medal
     * frame 3, reward frame 4 and reward text 112.
     */
    static void drawRankScreen(Graphics graphics) {
        graphics.setClip(0, 0, Game.width, Game.height);
        GameScreens.drawBackground(graphics);
        Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
        Engine.setFont(2);
        Engine.drawString(graphics, Engine.getText(298), Game.width >> 1,
                10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, Graphics.HCENTER);
        int panelX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
        int panelY = 20 + Game.sprites[51].heights[36];
        int panelW = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
        int panelH = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2];
        GameScreens.drawPanel(graphics, panelX, panelY, panelW, panelH);
        Engine.setFont(1);
        Engine.setTextStyle(0);
        int introLines = Engine.countLines(299,
                Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10));
        int rankFrame = 0 + (GameScreens.starTotal <= 25 ? GameScreens.starTotal : 25) / 5;
        int rewardFrame = (GameScreens.starTotal <= 25 ? GameScreens.starTotal : 25) / 5 + 1;
        int contentBottom = panelY + Engine.lineHeight + (introLines + 2) * Engine.lineHeight
                + Game.sprites[57].heights[rankFrame];
        int compact = 0;
        // Compact layout drops the blank lines when the reward would not fit.
        if (contentBottom + Engine.lineHeight + Engine.lineHeight + Game.sprites[49].offsetY(rewardFrame)
                + Game.sprites[49].heights[rewardFrame] > panelH) {
            compact = 1;
        }
        Engine.drawTextBox(graphics, 299, (Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10,
                panelY + (compact != 0 ? 0 : Engine.lineHeight),
                Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10),
                introLines * Engine.lineHeight, 0, Graphics.HCENTER);
        int rankText = 201 + (GameScreens.starTotal <= 25 ? GameScreens.starTotal : 25) / 5;
        int rankX = (Game.width - Engine.textWidth(rankText) - Engine.stringWidth("    ")
                - Game.sprites[57].widths[rankFrame]) / 2;
        int rankY = panelY + (compact != 0 ? 0 : Engine.lineHeight)
                + (introLines + (compact != 0 ? 0 : 1)) * Engine.lineHeight
                + (Game.sprites[57].heights[rankFrame] - Engine.lineHeight) / 2;
        Engine.setTextStyle(1);
        Engine.drawString(graphics, Engine.getText(rankText), rankX, rankY, 0);
        Game.sprites[57].draw(graphics, rankFrame,
                rankX + Engine.textWidth(rankText) + Engine.stringWidth("     "),
                panelY + (compact != 0 ? 0 : Engine.lineHeight)
                        + (introLines + (compact != 0 ? 0 : 1)) * Engine.lineHeight, 0);
        Engine.setTextStyle(0);
        int rewardTitleY = panelY + (compact != 0 ? 0 : Engine.lineHeight)
                + (introLines + 1 + (compact != 0 ? 0 : 1)) * Engine.lineHeight
                + Game.sprites[57].heights[rankFrame];
        Engine.drawString(graphics, Engine.getText(300), Game.width >> 1, rewardTitleY, Graphics.HCENTER);
        Engine.setTextStyle(1);
        int rewardText = 109 + (GameScreens.starTotal <= 25 ? GameScreens.starTotal : 25) / 5;
        int rewardX = (Game.width - Game.sprites[49].widths[rewardFrame] - Engine.textWidth(rewardText)
                - Engine.stringWidth(" ")) / 2;
        int rewardY = rewardTitleY + (compact != 0 ? 0 : Engine.lineHeight) + Engine.lineHeight
                + (Game.sprites[49].heights[rewardFrame] - Engine.lineHeight) / 2;
        Engine.drawString(graphics, Engine.getText(rewardText), rewardX, rewardY, 0);
        Game.sprites[49].draw(graphics, rewardFrame,
                rewardX + Engine.textWidth(rewardText) + Engine.stringWidth(" ")
                        + Game.sprites[49].offsetX(rewardFrame),
                rewardTitleY + (compact != 0 ? 0 : Engine.lineHeight) + Engine.lineHeight
                        + Game.sprites[49].offsetY(rewardFrame), 0);
        GameScreens.drawSideIcons(graphics, 0, 18);
    }

    /**
     * Shows the unlock picture, heading text and medal, then a text that scrolls from
     * GameScreens.scrollOffset.
     */
    static void drawUnlockScreen(Graphics graphics) {
        graphics.setClip(0, 0, Game.width, Game.height);
        GameScreens.drawBackground(graphics);
        Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
        Engine.setFont(2);
        Engine.drawString(graphics, Engine.getText(302), Game.width >> 1,
                10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, Graphics.HCENTER);
        int panelX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
        int panelY = 20 + Game.sprites[51].heights[36];
        int panelW = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
        int panelH = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2];
        GameScreens.drawPanel(graphics, panelX, panelY, panelW, panelH);
        Game.sprites[48].draw(graphics, 0, (Game.width - Game.sprites[51].widths[36]) / 2 + 10,
                20 + Game.sprites[51].heights[36] + 10, 0);
        Engine.setFont(1);
        Engine.setTextStyle(1);
        Engine.drawTextBox(graphics, 229,
                (Game.width - Game.sprites[51].widths[36]) / 2 + 10 + Game.sprites[48].widths[0],
                20 + Game.sprites[51].heights[36] + 10 + Engine.lineHeight,
                Game.width - ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) - Game.sprites[48].widths[0],
                2 * Engine.lineHeight, 0, Graphics.HCENTER);
        int medalX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10 + Game.sprites[48].widths[0]
                + (Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10)
                - Game.sprites[48].widths[0] - Game.sprites[57].widths[29]) / 2;
        Game.sprites[57].draw(graphics, 29, medalX,
                20 + Game.sprites[51].heights[36] + 10 + 3 * Engine.lineHeight, 0);
        Engine.setFont(1);
        Engine.setTextStyle(0);
        int textTop = 20 + Game.sprites[51].heights[36] + 10 + Game.sprites[48].heights[0];
        int textHeight = panelY + panelH - textTop;
        int textLines = Engine.countLines(303,
                Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10));
        Engine.drawTextBox(graphics, 303, (Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10, textTop,
                Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10 + 10), textHeight,
                GameScreens.scrollOffset, Graphics.HCENTER);
        int visibleLines;
        // Arrows appear only when the text is longer than the visible lines: the top one needs an
        // offset above 0, the bottom one more text below, and touch areas 3 and 4 show them
        // pressed.
        if ((visibleLines = textHeight / Engine.lineHeight) < textLines) {
            if (GameScreens.scrollOffset > 0) {
                if (Input.state >= 0 && 3 == Input.downArea
                        || Input.state < 0 && 3 == Input.upArea) {
                    Game.sprites[51].draw(graphics, 62, panelX + panelW - 4, panelY + 3 * Game.sprites[51].heights[0],
                            0);
                } else {
                    Game.sprites[51].draw(graphics, 0, panelX + panelW - 4, panelY + 3 * Game.sprites[51].heights[0],
                            0);
                }
            }
            if (GameScreens.scrollOffset + visibleLines < textLines) {
                if (Input.state >= 0 && 4 == Input.downArea
                        || Input.state < 0 && 4 == Input.upArea) {
                    Game.sprites[51].draw(graphics, 63, panelX + panelW - 4,
                            panelY + panelH - 3 * Game.sprites[51].heights[0], 0);
                } else {
                    Game.sprites[51].draw(graphics, 1, panelX + panelW - 4,
                            panelY + panelH - 3 * Game.sprites[51].heights[0], 0);
                }
            }
        }
        GameScreens.drawSideIcons(graphics, 0, 18);
    }

    /**
     * Draws HUD frames of sprite 61 from the screen bottom: base, the sound icon in state 90,
     * gauges, the direction pad with a knob for the held keys, and the bomb button.
     */
    private static void drawHud(Graphics graphics) {
        // bombIconTimer counts down once per painted frame; while at or above 0 the bomb button
        // shows frame 18.
        Input.bombIconTimer--;
        Game.sprites[61].draw(graphics, 0, 0, Game.height, 0);
        Game.sprites[61].draw(graphics, 1, 0, Game.height, 0);
        if (Game.state == 90) {
            if (Input.soundToggled) {
                Game.sprites[61].draw(graphics, 15, Game.width - 2, 2, 0);
            } else {
                Game.sprites[61].draw(graphics, 7, Game.width - 2, 2, 0);
            }
        }
        if (!Player.exiting && Game.hudVisible) {
            Game.sprites[61].draw(graphics, 3, 0, Game.height, 0);
            Game.sprites[61].draw(graphics, 4, 0, Game.height, 0);
            Game.sprites[61].draw(graphics, 5, 0, Game.height, 0);
            Game.sprites[61].draw(graphics, 6, 0, Game.height, 0);
            // Fuel gauge while flying in mode 0 or 5 with no countdown running, and in the
            // tutorial only once mask bit 8 is set.
            if (levelMode != 1 && levelMode != 6 && Player.flying && levelMode != 3 && levelMode != 6
                    && levelMode != 4 && !endCountdownActive && (!tutorialActive || (tutorialHudMask & 8) != 0)) {
                Game.sprites[61].draw(graphics, 17, 0, Game.height, 0);
                // Bar height shrinks with fuel used out of 450: 225 used shows half.
                int fuelHeight = Game.sprites[61].height(17) * (450 - Player.fuelUsed) / 450;
                graphics.setClip(0, Game.height - Game.sprites[61].offsetY(17), Game.width, fuelHeight);
                Game.sprites[61].draw(graphics, 9, 0, Game.height, 0);
                graphics.setClip(0, 0, Game.width, Game.height);
            }
            if (levelMode != 1 && levelMode != 3 && levelMode != 4
                    && (!tutorialActive || (tutorialHudMask & 8) != 0 && Player.flying)) {
                Game.sprites[61].draw(graphics, 16, 0, Game.height, 0);
                // Heat bar, likewise out of 70.
                int heatHeight = Game.sprites[61].height(8) * (70 - Player.heat) / 70;
                graphics.setClip(0, Game.height - Game.sprites[61].offsetY(16), Game.width, heatHeight);
                Game.sprites[61].draw(graphics, 8, 0, Game.height, 0);
                graphics.setClip(0, 0, Game.width, Game.height);
            }
            if (levelMode != 1 && levelMode != 6) {
                if (Game.keyHeld(Player.LEFT, Player.LEFT) || Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
                    Game.sprites[61].draw(graphics, 13, 0, Game.height, 0);
                }
                if (Game.keyHeld(Player.RIGHT, Player.RIGHT) || Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
                    Game.sprites[61].draw(graphics, 14, 0, Game.height, 0);
                }
                if (Game.keyHeld(Player.UP, Player.UP) || Game.isKeyPressed(Player.UP, Player.UP)) {
                    Game.sprites[61].draw(graphics, 11, 0, Game.height, 0);
                }
                if (Game.keyHeld(Player.DOWN, Player.DOWN) || Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
                    Game.sprites[61].draw(graphics, 12, 0, Game.height, 0);
                }
                // Knob direction from the held keys, diagonals first: up-left 225, down-left 135,
                // up-right 315, down-right 45, then right 0, left 180, down 90, up 270; -1 with
                // none held.
                int angle = -1;
                if (!Game.keyHeld(Player.LEFT, Player.LEFT) && !Game.isKeyPressed(Player.LEFT, Player.LEFT)
                        || !Game.keyHeld(Player.UP, Player.UP) && !Game.isKeyPressed(Player.UP, Player.UP)) {
                    if (!Game.keyHeld(Player.LEFT, Player.LEFT) && !Game.isKeyPressed(Player.LEFT, Player.LEFT)
                            || !Game.keyHeld(Player.DOWN, Player.DOWN)
                            && !Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
                        if (!Game.keyHeld(Player.RIGHT, Player.RIGHT) && !Game.isKeyPressed(Player.RIGHT, Player.RIGHT)
                                || !Game.keyHeld(Player.UP, Player.UP) && !Game.isKeyPressed(Player.UP, Player.UP)) {
                            if (!Game.keyHeld(Player.RIGHT, Player.RIGHT)
                                    && !Game.isKeyPressed(Player.RIGHT, Player.RIGHT)
                                    || !Game.keyHeld(Player.DOWN, Player.DOWN)
                                    && !Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
                                if (!Game.keyHeld(Player.RIGHT, Player.RIGHT)
                                        && !Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
                                    if (!Game.keyHeld(Player.LEFT, Player.LEFT)
                                            && !Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
                                        if (!Game.keyHeld(Player.DOWN, Player.DOWN)
                                                && !Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
                                            if (Game.keyHeld(Player.UP, Player.UP)
                                                    || Game.isKeyPressed(Player.UP, Player.UP)) {
                                                angle = 270;
                                            }
                                        } else {
                                            angle = 90;
                                        }
                                    } else {
                                        angle = 180;
                                    }
                                } else {
                                    angle = 0;
                                }
                            } else {
                                angle = 45;
                            }
                        } else {
                            angle = 315;
                        }
                    } else {
                        angle = 135;
                    }
                } else {
                    angle = 225;
                }
                if (-1 != angle) {
                    // The knob is drawn at the pad's centre plus half its free travel along the
                    // angle; angle 0 moves it right by half of the pad width less the knob width.
                    Game.sprites[61].draw(graphics, 20,
                            -Game.sprites[61].offsetX(5) + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)) / 2
                                    - Game.sprites[61].width(19) / 2 + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)
                                    - Game.sprites[61].width(19)) * Game.cos(angle) / 1000 / 2,
                            Game.height - Game.sprites[61].offsetY(3) / 2 - Game.sprites[61].width(19) / 2
                                    + (-Game.sprites[61].offsetX(6) + Game.sprites[61].width(6)
                                    - -Game.sprites[61].offsetX(5) - Game.sprites[61].width(19))
                                    * Game.sin(angle) / 1000 / 2, 0);
                }
            } else {
                if (Game.keyHeld(Player.LEFT, Player.LEFT) || Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
                    Game.sprites[61].draw(graphics, 13, 0, Game.height, 0);
                }
                if (Game.keyHeld(Player.RIGHT, Player.RIGHT) || Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
                    Game.sprites[61].draw(graphics, 14, 0, Game.height, 0);
                }
                // Modes 1 and 6 only steer left or right: 180 or 0.
                int angle = -1;
                if (!Game.keyHeld(Player.RIGHT, Player.RIGHT) && !Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
                    if (Game.keyHeld(Player.LEFT, Player.LEFT) || Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
                        angle = 180;
                    }
                } else {
                    angle = 0;
                }
                if (-1 != angle) {
                    Game.sprites[61].draw(graphics, 22,
                            -Game.sprites[61].offsetX(5) + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)) / 2
                                    - Game.sprites[61].width(19) / 2 + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)
                                    - Game.sprites[61].width(19)) * Game.cos(angle) / 1000 / 2,
                            Game.height - Game.sprites[61].offsetY(3) / 2 - Game.sprites[61].width(19) / 2
                                    + (-Game.sprites[61].offsetX(6) + Game.sprites[61].width(6)
                                    - -Game.sprites[61].offsetX(5) - Game.sprites[61].width(19))
                                    * Game.sin(angle) / 1000 / 2, 0);
                }
            }
            // Bomb button outside modes 3, 4 and 6, and in the tutorial only with mask bit 2.
            if (levelMode != 4 && levelMode != 6 && levelMode != 3 && (!tutorialActive || (tutorialHudMask & 2) != 0)) {
                if (Input.bombIconTimer >= 0) {
                    Game.sprites[61].draw(graphics, 18, 0, Game.height, 0);
                } else {
                    Game.sprites[61].draw(graphics, 10, 0, Game.height, 0);
                }
            }
            // Idle knob frame when no direction key is held: 19, or 21 in modes 1 and 6.
            if (!Game.keyHeld(Player.UP, Player.UP) && !Game.keyHeld(Player.DOWN, Player.DOWN)
                    && !Game.keyHeld(Player.LEFT, Player.LEFT) && !Game.keyHeld(Player.RIGHT, Player.RIGHT)) {
                if (levelMode != 1 && levelMode != 6) {
                    Game.sprites[61].draw(graphics, 19,
                            -Game.sprites[61].offsetX(5) + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)) / 2
                                    - Game.sprites[61].width(19) / 2,
                            Game.height - Game.sprites[61].offsetY(3) / 2 - Game.sprites[61].width(19) / 2, 0);
                } else {
                    Game.sprites[61].draw(graphics, 21,
                            -Game.sprites[61].offsetX(5) + (-Game.sprites[61].offsetX(6)
                                    + Game.sprites[61].width(6) - -Game.sprites[61].offsetX(5)) / 2
                                    - Game.sprites[61].width(19) / 2,
                            Game.height - Game.sprites[61].offsetY(3) / 2 - Game.sprites[61].width(19) / 2, 0);
                }
            }
            if ((levelMode == 1 || levelMode == 6) && !Game.keyHeld(Player.LEFT, Player.LEFT)
                    && !Game.keyHeld(Player.RIGHT, Player.RIGHT)) {
                Game.sprites[61].draw(graphics, 21,
                        -Game.sprites[61].offsetX(5) + (-Game.sprites[61].offsetX(6) + Game.sprites[61].width(6)
                                - -Game.sprites[61].offsetX(5)) / 2 - Game.sprites[61].width(19) / 2,
                        Game.height - Game.sprites[61].offsetY(3) / 2 - Game.sprites[61].width(19) / 2, 0);
            }
        }
    }

    /** Silences the level before it is paused, restarted or left. */
    static void silenceLevel() {
        // stopMusic stops at most one sound and only in soundMode 1, so the level track is stopped
        // directly as well.
        stopAllSounds();
        stopLevelMusic();
    }

    /** Puts the two wingmen at their places beside the plane. */
    static void placeWingmen() {
        // 36 pixels either side and 20 pixels below the player.
        Actor.wingmanLeft.posX = player.posX - 36864;
        Actor.wingmanRight.posX = player.posX + 36864;
        Actor.wingmanLeft.posY = Actor.wingmanRight.posY = player.posY + 20480;
    }

    /**
     * The state of a run saved at a checkpoint: the score, the fuel, this run's counters, the
     * alarm and the secret bonus, and the level mode there. A retry puts them back.
     */
    static class Snapshot {

        /**
         * Field initialisers read the globals when the Snapshot is constructed, so it holds the
         * values of that moment.
         */
        private final int score = Player.score, fuelUsed = Player.fuelUsed, mode = levelMode;
        private final int[] stats = {Game.statPlanes, Game.statBombers, Game.statTanks, Game.statShips,
                Game.statTurrets, Game.statBuildings, Game.statBonus, Game.statRescued, Game.statHidden};
        private final boolean alarm = Game.alarmTriggered, bonus = Game.bonusUnlocked;

        /**
         * Writes back only the values captured here; actors, camera and positions are left as they
         * are. The alarm flag is also written to Enemy.alerted and alarmMusic.
         */
        void restore() {
            Player.score = score;
            Player.fuelUsed = fuelUsed;
            levelMode = (byte) mode;
            Game.statPlanes = stats[0];
            Game.statBombers = stats[1];
            Game.statTanks = stats[2];
            Game.statShips = stats[3];
            Game.statTurrets = stats[4];
            Game.statBuildings = stats[5];
            Game.statBonus = stats[6];
            Game.statRescued = stats[7];
            Game.statHidden = stats[8];
            Game.alarmTriggered = Enemy.alerted = alarmMusic = alarm;
            Game.bonusUnlocked = bonus;
        }
    }
}
