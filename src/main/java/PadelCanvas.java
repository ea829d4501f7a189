/*
 * Runs a padel game on a canvas of fixed size, 176 by 208. run() performs one frame and re-queues
 * itself with callSerially; it latches keys and calls drawState with update set, while paint calls
 * drawState to draw, and both branch on the static mode. Every mode change goes through
 * enterState, which parks the game in mode 7 until two frames pass without a new key press. Menu
 * screens are read from a binary script whose entries drive drawing, cursor movement and the
 * per-screen actions in updateMenuInput and handleMenuNav, with tournament data kept in Bracket. A
 * match loads a court image, sprite sets and the BallQueue and AiController objects, projects
 * court coordinates onto the screen through a camera that follows the ball, keeps tennis-style
 * point, game and set scores, and plays MIDI music through one shared Player.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class PadelCanvas extends Canvas implements Runnable {
    /**
     * Path of the loaded player, compared by reference in playMusic; null forces the next
     * playMusic call to build a new player.
     */
    static String currentMusicPath = null;
    static Player musicPlayer = null;
    public String[] songPaths;
    public static PadelCanvas instance;
    public static long now;
    public static int frameMillis;
    /**
     * Top-level mode read by drawState for both update and paint: 0 intro, 2 title, 3 loading a
     * menu screen, 4 menus, 5 starting a match, 6 in a match, 7 waiting between modes.
     */
    public static int mode;
    /**
     * Match sub-state inside mode 6: 0 start, 4 playing, 1 paused, 2 ending, 3 returning to the
     * menus. enterState puts it back to 0.
     */
    public static int nextState;
    /**
     * Mode that mode 7 switches to once its wait is over.
     */
    public static int returnState;
    /**
     * Consecutive frames without a new key press while in mode 7.
     */
    public static int fadeCounter;
    private Image[] uiImages;
    private Image[] cursorImages;
    /**
     * blinkOn flips every 500 ms in updateBlink and gates drawBlinkText.
     */
    private boolean blinkOn = true;
    private long lastBlinkTime = System.currentTimeMillis();
    /**
     * Frames left for delayFrames; -1 means the timer is not armed yet.
     */
    private int waitFrames;
    /**
     * True from the moment a point is scored until the player continues; the score table is shown
     * meanwhile.
     */
    public boolean pointEnded;
    /**
     * Set while the score table is drawn; updateInGame skips the AI and the point check while it
     * is true.
     */
    public boolean scoreShown;
    public static int frameCount;
    /**
     * Frames until the menu music is restarted by updateMenuInput.
     */
    private int messageTimer;
    /**
     * True once playSongForState has started the song, so later calls do not restart it.
     */
    public static boolean songStarted;
    private long lastFrameTime;
    /**
     * Difficulty picked on screens 11 and 26, counted from 1.
     */
    public int levelIndex;
    /**
     * Set by the exit item of the main menu; run then stops re-queueing and calls
     * PadelMidlet.midlet.exitGame.
     */
    private boolean exitRequested;
    /**
     * Canvas whose class loads sprite resources in loadSpriteSet; initSprites must set it before
     * any sprite set is loaded.
     */
    private static PadelCanvas resourceOwner;
    public static String[] spriteNames;
    /**
     * Per sprite set: the decoded images, the part records of six shorts each, and the animations
     * as [animation][sequence] arrays with four shorts per frame.
     */
    public static Image[][] spriteFrames;
    public static short[][] spriteParts;
    public static short[][][][] spriteAnimations;
    /**
     * Bounds applied to every sprite draw while clipEnabled is true.
     */
    public static short clipWidth;
    public static short clipHeight;
    public static boolean clipEnabled;
    // 14 ints per sprite slot; slots are numbered from 1
    public static int[] spriteState;
    public static int spriteCount;
    /**
     * Coordinate format of sprite positions: 1 stores them as given, any other value shifts them
     * left by 8 bits.
     */
    public static int spriteFormat;
    private Font[] fonts;
    /**
     * Four width bytes per font: widest of all, widest uppercase, widest lowercase, widest digit.
     */
    private byte[] fontMetrics;
    private byte fontCount;
    /**
     * Keys released since the last latch; latchKeys clears it every frame.
     */
    public short keysCurrent;
    /**
     * Keys currently down: a bit is set on press and cleared at the latch after its release, or
     * earlier by consumeKey.
     */
    public short keysNext;
    /**
     * Snapshot of keysNext taken at the start of this frame, read by isHeld.
     */
    public short keysHeld;
    /**
     * Set on every press to all keys down at that moment; emptied at each latch.
     */
    public short pressedNext;
    /**
     * Snapshot of pressedNext taken at the start of this frame, read by isPressed and hasPressed.
     */
    public short keysPressed;
    /**
     * Font used by every text helper; selectFont sets it, and drawWrappedPanel changes it per
     * line.
     */
    private Font font;
    /**
     * Four ints per screen starting at entryIndex(screen): absolute file offset of its entries,
     * entry count, string count and the flag that allows going back.
     */
    private int[] scriptOffsets;
    /**
     * Current screen's entries, 25 values each: field 0 is the type, 1 a one-based string index, 2
     * a target screen, 9 the wrap flag of an option and 23 its choice count.
     */
    private int[] scriptEntries;
    /**
     * One value per entry; for an option entry it is the chosen index.
     */
    private int[] scriptValues;
    /**
     * Current screen's strings; entries refer to them by one-based index.
     */
    private String[] scriptStrings;
    /**
     * Middle row used to stagger the menu rows by 5 pixels each.
     */
    int columnBase;
    /**
     * Start offset of each wrapped line, as produced by wrapText, with the text length after the
     * last line.
     */
    int[] wrapOffsets;
    /**
     * Texts of the left and right columns of a type 12 panel.
     */
    String[] resultLabels;
    int panelX;
    private boolean flashOn;
    private long flashTime;
    private int panelWidth;
    private int panelHeight;
    /**
     * Absolute index of the highlighted entry, not its row on the page.
     */
    private int cursorIndex;
    /**
     * Number of lines that wrapText produced.
     */
    private int wrapLineCount;
    /**
     * Lines shown per page of a wrapped text panel.
     */
    private int visibleLines;
    /**
     * Index of the first entry on the current menu page; it moves only by whole pages.
     */
    private int scrollOffset;
    /**
     * First wrapped line shown; it moves by visibleLines.
     */
    private int wrapScroll;
    /**
     * Offset in scriptEntries of the banner message entry, of type 1 or 2, or -1 when the screen
     * has none.
     */
    private int dialogIndex;
    /**
     * Screens visited, indexed by stackDepth, so the back key can return to them.
     */
    private int[] screenStack;
    /**
     * Rows per menu page: 5, or fewer when the screen has fewer entries.
     */
    private int visibleRows;
    /**
     * Byte length of the script resource, read from its first four bytes.
     */
    private int dataLength;
    /**
     * Number of screens named in the script header.
     */
    private int headerCount;
    /**
     * While a screen is read it is a running offset into the entries; afterwards it holds the
     * count of entries the cursor can reach.
     */
    private int entryCount;
    /**
     * Menu screen now shown.
     */
    private int screen;
    /**
     * Screen to enter next; it is -1 only during construction.
     */
    private int nextScreen;
    /**
     * Current depth of screenStack.
     */
    private int stackDepth;
    /**
     * A selection made this frame; updateMenuInput acts on it and then clears it.
     */
    private boolean actionPressed;
    private String dataPath;
    /**
     * First bracket row shown; it moves by 2.
     */
    int scrollPos;
    /**
     * Pairs of bracket rows that fit in the table.
     */
    int visibleRowCount;
    /**
     * Rows in the bracket level being shown.
     */
    int totalRows;
    /**
     * Half the width of the ball icon; positions the banner icon and its text.
     */
    int ballHalfWidth;
    int tableWidth;
    int tableX;
    int clipAreaX;
    int clipAreaWidth;
    int rowHeight;
    int tableHeight;
    /**
     * Top of the content area below any banner; usableHeight is the rest of the screen height.
     */
    int topMargin;
    int usableHeight;
    int tableY;
    /**
     * Y of row 0 of the bracket list after scrolling.
     */
    int listY;
    /**
     * Frame box around the bracket table, 5 pixels larger than the table on each side.
     */
    int boxLeft;
    int boxWidth;
    int boxTop;
    int boxHeight;
    /**
     * One badge cell: the full width of a badge sheet by an eighth of its height.
     */
    int scoreCellHeight;
    int scoreCellWidth;
    /**
     * Arrow image sizes; each height is half its image, one of two frames stacked in it.
     */
    int arrowWidth;
    int arrowHeight;
    int arrowVWidth;
    int arrowVHeight;
    int cursorHWidth;
    int cursorHHeight;
    /**
     * Banner height, 13% of the screen height.
     */
    int bannerHeight;
    /**
     * Current top of the banner; it slides from -bannerHeight down to bannerTargetY.
     */
    int bannerY;
    /**
     * ARGB pixels of the banner gradient, one row per banner line.
     */
    int[] bannerPixels;
    int bannerTargetY;
    /**
     * Paints left during which each arrow is drawn highlighted after a press.
     */
    int leftArrowTimer;
    int rightArrowTimer;
    int topArrowTimer;
    int bottomArrowTimer;
    /**
     * Screen centre, used for the wait message.
     */
    int centerY;
    int centerX;
    public byte[] animTable;
    /**
     * Court image of the current match.
     */
    private Image courtImage;
    private int courtWidth;
    private int courtHeight;
    /**
     * Camera goal that smoothCamera moves toward.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Camera position; the court image is drawn at its negation.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Camera range computed in loadCourt.
     */
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    /**
     * Size in pixels of the court rectangle inside the court image.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Offset of the court rectangle inside the court image.
     */
    public int worldInsetX;
    public int worldInsetY;
    /**
     * Index of the last box added; -1 when the list is empty.
     */
    public int boxCount;
    public int[] boxMinX;
    public int[] boxMinY;
    public int[] boxMaxX;
    public int[] boxMaxY;
    /**
     * Games per set: row 0 the player, row 1 the CPU, for three sets.
     */
    public byte[][] setScores;
    /**
     * Court from 1 to 4; -1 before the first match.
     */
    public int courtIndex;
    /**
     * finishPoint scores the point once this reaches 2; ballHit sets it to 0 and finishPoint to
     * -1.
     */
    public int pointCounter;
    /**
     * Games played in the set; it drives the serve order and the start of a tiebreak.
     */
    public int serveCount;
    public boolean serveDone;
    public int aiPhase;
    public int notBounced;
    public boolean ballLaunched;
    /**
     * Side credited when the point ends: 0 the player, 1 the CPU.
     */
    public int lastWinner;
    public int pendingPoints;
    public int serverSide;
    /**
     * Counts the serve updates made during a tiebreak.
     */
    public int deuceToggle;
    public boolean matchOver;
    public boolean tiebreak;
    /**
     * Points in the current game, or in the tiebreak.
     */
    public int playerPoints;
    public int cpuPoints;
    /**
     * Set being played, from 0 to 2.
     */
    public int setIndex;
    /**
     * Sets won in the current match; the result screens also show these counts.
     */
    public int gamesWonByPlayer;
    public int gamesWonByCpu;
    /**
     * Time the last point was scored; play may continue a second later.
     */
    public long resultTime;
    public BallQueue scene;
    public AiController manager;
    public int ballSpriteId;
    public int shadowSpriteId;
    /**
     * Match sub-state remembered by togglePause.
     */
    private int savedState;
    /**
     * Scratch sort keys for drawing the four players and the ball in depth order.
     */
    public static int[] depthOrder;
    int[] menuColumnWidths;

    /**
     * Only drops the shared reference; the player is not stopped or closed here. stopPlayer is the
     * method that releases its resources.
     */
    private static void releasePlayer() {
        try {
            musicPlayer = null;
        } catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Returns the path unchanged, so songPaths holds plain classpath paths that begin with '/'.
     */
    private static String resourcePath(String path) {
        return path;
    }

    /**
     * Steps a player down through the MIDP states one at a time. Each if re-reads the state after
     * the previous call, so a started player is stopped, then deallocated from PREFETCHED, then
     * closed from REALIZED. Clearing currentMusicPath, also when a call throws, makes the next
     * playMusic build a new player instead of restarting this one.
     */
    private static void stopPlayer() {
        if(musicPlayer != null) {
            try {
                if(musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                if(musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }

                if(musicPlayer.getState() == Player.REALIZED) {
                    musicPlayer.close();
                }

                currentMusicPath = null;
            } catch (Exception e) {
                currentMusicPath = null;
            }
        }

    }

    /**
     * Closes any current player first, then opens the resource as audio/midi and realizes and
     * prefetches it, so the start in playMusic does not wait for loading. currentMusicPath records
     * the path before the player is created.
     */
    private static void loadMusic(String path) {
        stopPlayer();

        try {
            currentMusicPath = path;
            // The leading '/' makes this an absolute classpath lookup, whichever class is used to
            // do it.
            musicPlayer = Manager.createPlayer((new Object()).getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception e) {
        }

    }

    /**
     * A path reference other than the loaded one, including the null left by stopPlayer, loads and
     * starts a new player. The same reference only restarts the player when it is not already
     * playing. References are compared, not contents; playSongIndex always passes the one string
     * kept in songPaths.
     */
    private static void playMusic(String path) {
        try {
            if(currentMusicPath != path) {
                loadMusic(path);
                musicPlayer.start();
                System.currentTimeMillis();
            } else if(musicPlayer.getState() != Player.STARTED) {
                if(musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                musicPlayer.start();
                System.currentTimeMillis();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sets up the single song entry; every call of playSongForState in this class passes index 0.
     */
    private void initSongs() {
        this.songPaths = new String[1];
        releasePlayer();
        this.songPaths[0] = resourcePath("/padel.mid");
    }

    private void playSongIndex(int index) {
        // Music plays only when Bracket.musicOff is 0, which is also the condition in
        // playSongForState.
        if(Bracket.musicOff == 0) {
            playMusic(this.songPaths[index]);
        }

    }

    /**
     * Calls stopPlayer once; stopSongIfPlaying uses it to halt the music before an exit or a
     * match.
     */
    private void stopPlayerLoop() {
        for(int i = 0; i < 1; ++i) {
            stopPlayer();
        }

    }

    /**
     * Resets the sprite tables for up to 15 sprite sets and 10 slots of 14 ints each, 140 in
     * total. Writing -1 into field 7, the set index, marks each slot as free for allocSprite; all
     * other fields start at 0.
     */
    private static void initSprites(int format, PadelCanvas owner) {
        resourceOwner = owner;
        spriteFormat = format;
        spriteNames = new String[15];
        spriteFrames = new Image[15][];
        spriteParts = new short[15][];
        spriteAnimations = new short[15][][][];
        spriteState = new int[140];

        for(int slot = 0; slot < 10; ++slot) {
            spriteState[slot * 14 + 7] = -1;
        }

        spriteCount = 0;
        clipEnabled = true;
    }

    /**
     * loadGameAssets sets clipWidth and clipHeight to the canvas size.
     */
    private static void setClipWidth(int width) {
        clipWidth = (short)width;
    }

    private static void setClipHeight(int height) {
        clipHeight = (short)height;
    }

    /**
     * Reads two bytes, retrying partial reads until both have arrived or read returns -1; a byte
     * that was not read stays 0. With bigEndian set the first byte is the high one, so the bytes
     * 0x01 0x02 give 258. The low byte is masked with 0xff so that a value such as 0x80 is not
     * sign-extended over the high byte.
     */
    private static short readShort(InputStream in, boolean bigEndian) throws IOException {
        byte[] buffer = new byte[2];
        int offset = 0;

        for(int read = 0; offset < buffer.length && read != -1; offset += read) {
            read = in.read(buffer, offset, buffer.length - offset);
        }

        byte high = bigEndian ? buffer[0] : buffer[1];
        return (short)((short)((high << 8) & 0xff00) | (bigEndian ? buffer[1] : buffer[0]) & 0xff);
    }

    /**
     * Loads a sprite set file into slot unless that slot already holds the same path; in that case
     * nothing is read and the palette argument has no effect. The stream holds, in order: a
     * palette count and length-prefixed palette blocks, one skipped short, the part and animation
     * counts, ten skipped bytes, the image count and length-prefixed PNG images, then the part
     * records and the animation tree. All shorts are big-endian.
     */
    private static void loadSpriteSet(String path, int slot, int palette) throws IOException {
        // The path alone is the cache key, so loading the same file into the same slot with
        // another palette keeps the old colours.
        if(spriteNames[slot] == null || !spriteNames[slot].equals(path)) {
            InputStream in = resourceOwner.getClass().getResourceAsStream(path);
            spriteNames[slot] = path;
            short paletteCount = readShort(in, true);
            byte[][] palettes = new byte[paletteCount][];

            for(int index = 0; index < paletteCount; ++index) {
                palettes[index] = new byte[readShort(in, true)];
                int offset = 0;

                for(int read = 0; offset < palettes[index].length && read != -1; offset += read) {
                    read = in.read(palettes[index], offset, palettes[index].length - offset);
                }
            }

            // This short is read only to move past it.
            readShort(in, true);
            short partCount = readShort(in, true);
            short animCount = readShort(in, true);

            // skip may move fewer bytes than asked, so the loop repeats until ten bytes have been
            // consumed in total.
            for(int skipped = 0; skipped < 10; skipped = (int)(skipped + in.skip(10 - skipped))) {
            }

            short imageCount = readShort(in, true);
            spriteFrames[slot] = new Image[imageCount];
            int imageIndex = 0;

            while(imageIndex < imageCount) {
                short size = readShort(in, true);
                byte[] data = new byte[size];
                int offset = 0;

                for(int read = 0; offset < data.length && read != -1; offset += read) {
                    read = in.read(data, offset, data.length - offset);
                }

                // put the chosen palette over the PNG's "PLTE" chunk
                int pos = 0;

                // The scan stops at the first match by setting pos past the end. The copy starts
                // four bytes before the tag, where a PNG chunk keeps its length field, so the
                // stored palette block overwrites the chunk in place from its length field onward
                // and the array keeps its size.
                while(pos < size - 4) {
                    if(data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
                        System.arraycopy(palettes[palette], 0, data, pos - 4, palettes[palette].length);
                        pos = size;
                        continue;
                    }

                    ++pos;
                }

                // A PNG the platform cannot decode becomes an IOException that ends the load;
                // loadGameAssets catches it.
                try {
                    spriteFrames[slot][imageIndex] = Image.createImage(data, 0, size);
                    ++imageIndex;
                } catch (Exception e) {
                    throw new IOException();
                }
            }

            // Each part takes six shorts: width, height, x offset, y offset, image index and the
            // source y inside that image. The file stores them as image index and source y, then
            // width and height as single bytes, then the two offsets, hence the shuffled indices
            // below.
            spriteParts[slot] = new short[partCount * 6];

            for(int part = 0; part < partCount; ++part) {
                int base = part * 6;
                spriteParts[slot][base + 4] = readShort(in, true);
                spriteParts[slot][base + 5] = readShort(in, true);
                spriteParts[slot][base + 0] = (short)in.read();
                spriteParts[slot][base + 1] = (short)in.read();
                spriteParts[slot][base + 2] = readShort(in, true);
                spriteParts[slot][base + 3] = readShort(in, true);
            }

            // Asks for a collection so the palette blocks and PNG byte arrays can be freed before
            // the animation arrays are allocated.
            System.gc();
            spriteAnimations[slot] = new short[animCount][][];

            for(int anim = 0; anim < animCount; ++anim) {
                // Each animation starts with a sequence count byte followed by one byte that is
                // read and dropped.
                short sequenceCount = (short)in.read();
                in.read();
                spriteAnimations[slot][anim] = new short[sequenceCount][];

                for(int sequence = 0; sequence < sequenceCount; ++sequence) {
                    // The frame count sits in the upper four bits of its byte, so a byte of 0x30
                    // means 3 frames; the next byte is dropped.
                    short frameCount = (short)(in.read() >> 4);
                    in.read();
                    spriteAnimations[slot][anim][sequence] = new short[frameCount * 4];

                    for(int frame = 0; frame < frameCount; ++frame) {
                        int base = frame * 4;
                        spriteAnimations[slot][anim][sequence][base + 0] = readShort(in, true);
                        spriteAnimations[slot][anim][sequence][base + 1] = readShort(in, true);
                        short packed = readShort(in, true);
                        // Shifting left and then arithmetically right by 18 keeps the low 14 bits
                        // with their sign, giving the part index that drawSpriteAnim uses; a
                        // packed value of 0x0005 gives 5.
                        spriteAnimations[slot][anim][sequence][base + 2] = (short)(packed << 18 >> 18);
                        // The short is sign-extended to int before the shift, so this stores -1
                        // when the packed value's top bit is set and 0 otherwise.
                        spriteAnimations[slot][anim][sequence][base + 3] = (short)(packed >> 30);
                    }
                }
            }

            in.close();
            System.gc();
        }

    }

    /**
     * Draws width by height pixels taken from the part's image at (0, sourceY), at the given
     * position plus both offsets and the part's own offsets. The clip is set to exactly that
     * rectangle and, while clipEnabled is true, narrowed to the clipWidth by clipHeight area, so
     * neighbouring frames packed in the same tall image do not show. Drawing failures are
     * swallowed.
     */
    private static void drawSpriteRegion(Graphics g, int set, int part, int offsetX, int offsetY, int x, int y, int width, int height, int anchor) {
        Image image = spriteFrames[set][spriteParts[set][part + 4]];
        short sourceY = spriteParts[set][part + 5];
        int drawX = x + offsetX + spriteParts[set][part + 2];
        int drawY = y + offsetY + spriteParts[set][part + 3];
        g.setClip(drawX, drawY, width, height);
        if(clipEnabled) {
            g.clipRect(0, 0, clipWidth, clipHeight);
        }

        try {
            // Transform 0 is Sprite.TRANS_NONE for drawRegion, so the region is drawn without
            // mirroring.
            g.drawRegion(image, 0, sourceY, width, height, spriteTransform(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }

    }

    /**
     * part is an index into spriteParts that is already multiplied by 6; the part's stored width
     * and height become the size of the drawn region.
     */
    private static void drawSpriteFrame(Graphics g, int set, int part, int offsetX, int offsetY, int x, int y, int anchor) {
        drawSpriteRegion(g, set, part, offsetX, offsetY, x, y, spriteParts[set][part + 0], spriteParts[set][part + 1], anchor);
    }

    /**
     * frame is the frame number multiplied by 4. The frame record supplies the x and y offsets
     * and, multiplied by 6, the part to draw.
     */
    private static void drawSpriteAnim(Graphics g, int set, int anim, int sequence, int frame, int x, int y, int anchor) {
        drawSpriteFrame(g, set, spriteAnimations[set][anim][sequence][frame + 2] * 6, spriteAnimations[set][anim][sequence][frame + 0], spriteAnimations[set][anim][sequence][frame + 1], x, y, anchor);
    }

    /**
     * Allocates a slot at 0,0 with animation 0 and speed 15 from the given set and leaves it
     * paused, so it does not animate until setAnim is called. Returns the id from allocSprite,
     * which is 0 when no slot is free.
     */
    public static int spawnSprite(int set) {
        int id = allocSprite(0, 0, 0, 15, set);
        setSpritePause(id, 1);
        return id;
    }

    /**
     * Finds the first free slot, one whose set field is -1, and returns its 1-based id, or 0 when
     * all ten are in use. The loop's increment runs once more after the match, which turns the
     * 0-based slot into the id the setters expect: a free slot 0 gives id 1.
     */
    private static int allocSprite(int x, int y, int anim, int speed, int set) {
        boolean found = false;
        int slot = 0;

        for(; slot < 10 && !found; ++slot) {
            found = spriteState[slot * 14 + 7] == -1;
        }

        if(found) {
            ++spriteCount;
            setSpriteX(slot, x);
            setSpriteY(slot, y);
            setSpriteSpeed(slot, speed);
            setAnim(slot, anim);
            setSpriteSet(slot, set);
            setSpriteVisible(slot, 1);
            setSpritePause(slot, 0);
            setSpriteFlipX(slot, 0);
            setSpriteFlipY(slot, 0);
        } else {
            // No free slot: id 0 signals the failure and spriteCount is not increased.
            slot = 0;
        }

        return slot;
    }

    /**
     * Returns the number of sequences in the sprite's current animation, looked up through the set
     * and animation fields of its slot.
     */
    public static int animLength(int id) {
        return spriteAnimations[spriteState[(id - 1) * 14 + 7]][spriteState[(id - 1) * 14 + 4]].length;
    }

    /**
     * Unless spriteFormat is 1, positions are stored as fixed point with 8 fraction bits: x = 5 is
     * stored as 1280. The constructor sets spriteFormat to 170, so the shift applies.
     */
    private static void setSpriteX(int id, int value) {
        int index = (id - 1) * 14 + 0;
        spriteState[index] = value;
        if(spriteFormat != 1) {
            spriteState[index] <<= 8;
        }

    }

    private static void setSpriteY(int id, int value) {
        int index = (id - 1) * 14 + 1;
        spriteState[index] = value;
        if(spriteFormat != 1) {
            spriteState[index] <<= 8;
        }

    }

    /**
     * Only a real change recomputes the delay, so calling this every frame with the same speed
     * does not restart the countdown.
     */
    private static void setSpriteSpeed(int id, int speed) {
        if(spriteState[(id - 1) * 14 + 3] != speed) {
            spriteState[(id - 1) * 14 + 3] = speed;
            computeFrameDelay(id, speed);
        }

    }

    /**
     * Turns a speed into a frame delay of 15 divided by the speed, with the speed capped at 15,
     * rounded up when the remainder is at least half the speed. Speed 4 gives 15 / 4 = 3 with
     * remainder 3 >= 2, so 4 ticks; speed 7 gives 2 with remainder 1 < 3, so 2 ticks; speed 15 or
     * more gives 1. The speed must be at least 1 because it is the divisor.
     */
    private static void computeFrameDelay(int id, int speed) {
        int limited = Math.min(speed, 15);
        int delay = 15 / limited;
        if(15 % limited >= limited / 2) {
            ++delay;
        }

        spriteState[(id - 1) * 14 + 2] = delay;
    }

    private static void setFrameDelay(int id, int delay) {
        spriteState[(id - 1) * 14 + 2] = delay;
    }

    /**
     * Switching to a different animation restarts it at sequence 0, frame 0 with a fresh delay;
     * setting the current animation again leaves playback where it is. In both cases the sprite is
     * un-paused and made visible.
     */
    public static void setAnim(int id, int anim) {
        if(spriteState[(id - 1) * 14 + 4] != anim) {
            spriteState[(id - 1) * 14 + 4] = anim;
            setSpritePart(id, 0);
            setSpriteFrame(id, 0);
            computeFrameDelay(id, spriteState[(id - 1) * 14 + 3]);
        }

        setSpritePause(id, 0);
        setSpriteVisible(id, 1);
    }

    public static void setAnimPart(int id, int anim, int speed) {
        setAnim(id, anim);
        setSpriteSpeed(id, speed);
    }

    public static void setSpritePart(int id, int part) {
        spriteState[(id - 1) * 14 + 5] = part;
    }

    private static void setSpriteFrame(int id, int frame) {
        spriteState[(id - 1) * 14 + 6] = frame;
    }

    /**
     * Storing the set also removes the -1 free marker; the following setAnim(id, 0) resets the
     * animation if the slot held another one.
     */
    private static void setSpriteSet(int id, int set) {
        spriteState[(id - 1) * 14 + 7] = set;
        setAnim(id, 0);
    }

    private static void setSpriteVisible(int id, int value) {
        spriteState[(id - 1) * 14 + 8] = value;
    }

    private static void setSpritePause(int id, int value) {
        spriteState[(id - 1) * 14 + 9] = value;
    }

    private static void setSpriteFlipX(int id, int value) {
        spriteState[(id - 1) * 14 + 13] = value;
    }

    private static void setSpriteFlipY(int id, int value) {
        spriteState[(id - 1) * 14 + 12] = value;
    }

    private static int spriteTransform() {
        return 0;
    }

    /**
     * Draws the current frame of a sprite from its set, animation, sequence (field 5) and frame
     * (field 6, multiplied by 4 to index the frame record). The stored position fields are not
     * read; x and y come from the caller.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        drawSpriteAnim(g, spriteState[(id - 1) * 14 + 7], spriteState[(id - 1) * 14 + 4], spriteState[(id - 1) * 14 + 5], spriteState[(id - 1) * 14 + 6] * 4, x, y, anchor);
    }

    /**
     * Counts the frame delay down by one per call while the sprite is not paused. When it reaches
     * 0 the frame moves forward or back and the delay is reloaded from the speed. Returns true
     * only on the call where playback wraps past the end, or the start, of the animation.
     */
    private static boolean stepSprite(int id, boolean forward) {
        boolean finished = false;
        if(spriteState[(id - 1) * 14 + 9] == 0) {
            setFrameDelay(id, spriteState[(id - 1) * 14 + 2] - 1);
            if(spriteState[(id - 1) * 14 + 2] <= 0) {
                finished = forward ? stepFrame(id) : backFrame(id);
                computeFrameDelay(id, spriteState[(id - 1) * 14 + 3]);
            }
        }

        return finished;
    }

    public static boolean nextFrame(int id) {
        return stepSprite(id, true);
    }

    private static boolean stepFrame(int id) {
        boolean finished = false;
        if(spriteState[(id - 1) * 14 + 9] == 0) {
            int frame;
            // Each frame record has four shorts, so length / 4 - 1 is the last frame of the
            // current sequence; reaching it hands over to stepPart.
            if((frame = spriteState[(id - 1) * 14 + 6]) == spriteAnimations[spriteState[(id - 1) * 14 + 7]][spriteState[(id - 1) * 14 + 4]][spriteState[(id - 1) * 14 + 5]].length / 4 - 1) {
                finished = stepPart(id);
            } else {
                setSpriteFrame(id, frame + 1);
            }
        }

        return finished;
    }

    /**
     * Moves to the next sequence of the animation and restarts at its frame 0.
     */
    private static boolean stepPart(int id) {
        boolean finished = false;
        int part;
        // After the last sequence, playback wraps to sequence 0, frame 0, and reports the end.
        if((part = spriteState[(id - 1) * 14 + 5]) == spriteAnimations[spriteState[(id - 1) * 14 + 7]][spriteState[(id - 1) * 14 + 4]].length - 1) {
            setSpritePart(id, 0);
            setSpriteFrame(id, 0);
            finished = true;
        } else {
            setSpritePart(id, part + 1);
            setSpriteFrame(id, 0);
        }

        return finished;
    }

    /**
     * Plays backward: at frame 0 it moves to the previous sequence, otherwise it goes back one
     * frame.
     */
    private static boolean backFrame(int id) {
        boolean finished = false;
        if(spriteState[(id - 1) * 14 + 6] == 0) {
            finished = backPart(id);
        } else {
            setSpriteFrame(id, spriteState[(id - 1) * 14 + 6] - 1);
        }

        return finished;
    }

    /**
     * Steps to the previous sequence and puts the frame on that sequence's last frame; from
     * sequence 0 it wraps to the last sequence and reports true. Nothing moves while the sprite is
     * paused.
     */
    private static boolean backPart(int id) {
        boolean finished = false;
        if(spriteState[(id - 1) * 14 + 9] == 0) {
            int part;
            if((part = spriteState[(id - 1) * 14 + 5]) == 0) {
                setSpritePart(id, spriteAnimations[spriteState[(id - 1) * 14 + 7]][spriteState[(id - 1) * 14 + 4]].length - 1);
                finished = true;
            } else {
                setSpritePart(id, part - 1);
            }

            setSpriteFrame(id, spriteAnimations[spriteState[(id - 1) * 14 + 7]][spriteState[(id - 1) * 14 + 4]][spriteState[(id - 1) * 14 + 5]].length / 4 - 1);
        }

        return finished;
    }

    /**
     * Makes room for five fonts with four metric bytes each, then registers the default font as
     * font 0; the constructor adds the small system font as font 1.
     */
    private void initFonts() {
        this.fonts = new Font[5];
        this.fontMetrics = new byte[20];
        this.fontCount = 0;
        this.addFont(Font.getDefaultFont());
    }

    /**
     * Stores the font and measures the widest character in three ranges, writing the bytes at
     * fontCount * 4: offset 2 for lowercase, 1 for uppercase, 3 for digits and 0 for the widest of
     * all. The loops stop before 'z', 'Z' and '9', so those three characters are not measured.
     * Returns the new font's index; at most five fonts fit the arrays.
     */
    private int addFont(Font newFont) {
        this.fonts[this.fontCount] = newFont;
        int lowerWidth = 0;

        for(char c = 'a'; c < 'z'; ++c) {
            lowerWidth = Math.max(lowerWidth, newFont.charWidth(c));
        }

        this.fontMetrics[this.fontCount * 4 + 2] = (byte)lowerWidth;
        int maxWidth = lowerWidth;
        int upperWidth = 0;

        for(char c = 'A'; c < 'Z'; ++c) {
            upperWidth = Math.max(upperWidth, newFont.charWidth(c));
        }

        this.fontMetrics[this.fontCount * 4 + 1] = (byte)upperWidth;
        if(upperWidth > maxWidth) {
            maxWidth = upperWidth;
        }

        int digitWidth = 0;

        for(char c = '0'; c < '9'; ++c) {
            digitWidth = Math.max(digitWidth, newFont.charWidth(c));
        }

        this.fontMetrics[this.fontCount * 4 + 3] = (byte)digitWidth;
        if(digitWidth > maxWidth) {
            maxWidth = digitWidth;
        }

        this.fontMetrics[this.fontCount * 4 + 0] = (byte)maxWidth;
        ++this.fontCount;
        return this.fontCount - 1;
    }

    /**
     * Clears every key bitmask, dropping pressed, held and released state alike; resetKeys does
     * the same.
     */
    private void clearKeys() {
        this.keysCurrent = 0;
        this.keysNext = 0;
        this.pressedNext = 0;
        this.keysHeld = 0;
        this.keysPressed = 0;
    }

    /**
     * Maps a key code to a bit. Key code -7 gives 0x40 and -6 gives 0x20, '#' gives 0x8000, and
     * the digits 0, 1, 2, 3, 4, 5, 6 and 8 give 0x800, 0x1000, 0x2000, 0x4000, 0x80, 0x100, 0x200
     * and 0x400. Any other key falls back to its game action: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE
     * 0x10. A press ORs the bit into keysNext and copies the result into pressedNext; a release
     * ORs it into keysCurrent, which latchKeys treats as the release set.
     */
    private void updateKeyState(int keyCode, boolean pressed) {
        short keys = pressed ? this.keysNext : this.keysCurrent;
        boolean mapped = false;
        switch(keyCode) {
            case -7:
                keys = (short)(0x40 | keys);
                mapped = true;
                break;
            case -6:
                keys = (short)(0x20 | keys);
                mapped = true;
                break;
            case KEY_POUND:
                // 0xffff8000 cast to short leaves only bit 15 set, the sign bit; isHeld(32768)
                // still matches because the short is sign-extended before the AND.
                keys = (short)(0xffff8000 | keys);
                mapped = true;
                break;
            case KEY_NUM0:
                keys = (short)(0x800 | keys);
                mapped = true;
                break;
            case KEY_NUM1:
                keys = (short)(0x1000 | keys);
                mapped = true;
                break;
            case KEY_NUM2:
                keys = (short)(0x2000 | keys);
                mapped = true;
                break;
            case KEY_NUM3:
                keys = (short)(0x4000 | keys);
                mapped = true;
                break;
            case KEY_NUM4:
                keys = (short)(0x80 | keys);
                mapped = true;
                break;
            case KEY_NUM5:
                keys = (short)(0x100 | keys);
                mapped = true;
                break;
            case KEY_NUM6:
                keys = (short)(0x200 | keys);
                mapped = true;
                break;
            case KEY_NUM8:
                keys = (short)(0x400 | keys);
                mapped = true;
                break;
            default:
                break;
        }

        // Only codes left unmapped above are asked for a game action, so a digit key whose game
        // action is also a direction sets only its digit bit. Callers therefore test combined
        // masks such as 132 = 0x80 | 4, which makes 4 and LEFT act alike.
        if(!mapped) {
            switch(this.getGameAction(keyCode)) {
                case UP:
                    keys = (short)(1 | keys);
                    break;
                case LEFT:
                    keys = (short)(4 | keys);
                    break;
                case RIGHT:
                    keys = (short)(8 | keys);
                    break;
                case DOWN:
                    keys = (short)(2 | keys);
                    break;
                case FIRE:
                    keys = (short)(0x10 | keys);
                    break;
                default:
                    break;
            }
        }

        // keysNext and pressedNext keep gathering presses until the next latchKeys.
        if(pressed) {
            this.keysNext = keys;
            this.pressedNext = keys;
        } else {
            this.keysCurrent = keys;
        }

    }

    /**
     * Tests the snapshot taken at the start of this frame. A key stays held from its press until
     * the frame after its release, or until consumeKey removes it.
     */
    private boolean isHeld(int mask) {
        return (this.keysHeld & mask) != 0;
    }

    /**
     * True only in the frame after a press event. pressedNext also carries keys that were already
     * held at that press, so holding one key and pressing another reports both.
     */
    private boolean isPressed(int mask) {
        return (this.keysPressed & mask) != 0;
    }

    /**
     * Removes keys from the pending state, not from this frame's snapshot: isHeld still sees them
     * in the current frame, but they are missing from the next latch. Menu code relies on this so
     * that a key held down moves the cursor only once.
     */
    private void consumeKey(int mask) {
        this.keysNext &= ~((short)mask);
        this.keysCurrent &= ~((short)mask);
    }

    /**
     * Called once per frame before the update. It snapshots keysNext and pressedNext, then drops
     * released keys from keysNext, empties pressedNext (x &= ~x is 0) and clears the release set.
     * A key pressed and released within one frame is therefore still seen as held for one frame.
     */
    private void latchKeys() {
        this.keysHeld = this.keysNext;
        this.keysPressed = this.pressedNext;
        this.keysNext &= ~this.keysCurrent;
        this.pressedNext &= ~this.pressedNext;
        this.keysCurrent = 0;
    }

    /**
     * True after any new press in the last frame; used by the title prompt and by the wait in mode
     * 7.
     */
    private boolean hasPressed() {
        return this.keysPressed != 0;
    }

    private void resetKeys() {
        this.keysCurrent = 0;
        this.keysNext = 0;
        this.pressedNext = 0;
        this.keysHeld = 0;
        this.keysPressed = 0;
    }

    /**
     * Reloads the bracket list for Bracket.currentLevel: takes the row count from
     * Bracket.levelLength, scrolls back to the top and recomputes the table geometry. It must run
     * after Bracket.currentLevel changes.
     */
    private void beginSelection() {
        this.totalRows = Bracket.levelLength();
        this.scrollPos = 0;
        this.computeLayout(this.totalRows);
    }

    /**
     * Applies the effect of a chosen menu entry for the current screen. handleMenuKeys sets
     * actionPressed and moves cursorIndex, and this method reads both by screen number. Screens
     * whose case has no action test hand over to handleMenuNav every frame. actionPressed is
     * cleared at the end, so each selection fires once.
     */
    private void updateMenuInput() {
        switch(this.screen) {
            case 1:
                if(this.actionPressed) {
                    // Any action on the main menu resets Bracket.scratchA to 0.
                    Bracket.scratchA = 0;
                    switch(this.cursorIndex) {
                        case 0:
                            // Item 0 only sets the layout and then falls into the default block,
                            // whose branches test other cursor values and do nothing for it. Item
                            // 1 opens screen 10 or 11 depending on whether a tournament is active,
                            // item 2 opens screen 2, and item 4 stops the music and asks run to
                            // exit.
                            this.setLayoutForState(this.cursorIndex);
                        default:
                            if(this.cursorIndex == 1 && this.actionPressed) {
                                if(Bracket.tournamentActive) {
                                    this.jumpToScreen(10);
                                } else {
                                    this.jumpToScreen(11);
                                }
                            } else if(this.cursorIndex == 4 && this.actionPressed) {
                                this.stopSongIfPlaying();
                                this.exitRequested = true;
                            } else if(this.cursorIndex == 2 && this.actionPressed) {
                                this.jumpToScreen(2);
                            }
                    }
                }
                break;
            case 2:
                // The first entry of screen 2 is an option whose value is copied into
                // Bracket.musicOff every frame, so a change takes effect at once; the value 1
                // stops the music.
                Bracket.musicOff = this.scriptValues[0];
                switch(this.cursorIndex) {
                    case 0:
                        if(Bracket.musicOff == 1) {
                            this.stopSongIfPlaying();
                        }
                        break;
                    case 3:
                        if(this.actionPressed) {
                            // Item 3 stores the settings through Bracket.save.
                            Bracket.save();
                        }
                }
                break;
            case 3:
                if(this.cursorIndex == 0 && this.actionPressed) {
                    // Screen 3 is the pause menu. Item 0 resumes the saved match state. Item 1
                    // quits to the main menu after a friendly match and to screen 12 otherwise,
                    // going through match state 2.
                    this.togglePause(false);
                } else if(this.cursorIndex == 1 && this.actionPressed) {
                    if(Bracket.friendlyMatch) {
                        this.nextScreen = 1;
                    } else {
                        this.nextScreen = 12;
                    }

                    // State 2 becomes 3 on the next updateState, and state 3 disposes of the court
                    // and jumps to nextScreen.
                    this.setState(2);
                }
                break;
            case 10:
                if(this.actionPressed) {
                    switch(this.cursorIndex) {
                        case 0:
                            // Continuing a tournament: when the level already equals roundCount
                            // the final screen 16 is shown, otherwise screen 12. The stored
                            // difficulty and the first team of level 0 are restored.
                            if(Bracket.roundCount == Bracket.level) {
                                this.jumpToScreen(16);
                            } else {
                                this.jumpToScreen(12);
                            }

                            this.levelIndex = Bracket.difficulty;
                            Bracket.playerTeam = Bracket.values[0][0];
                            break;
                        case 1:
                            Bracket.tournamentActive = false;
                            Bracket.lastMatchWon = false;
                            // Item 1 abandons the tournament and clears the bracket.
                            Bracket.resetBracket();
                    }
                }
                break;
            case 11:
                if(this.actionPressed) {
                    // Screen 11 picks the difficulty: cursor 0 gives level 1. Screen 26 below does
                    // the same without storing the value in Bracket.
                    this.levelIndex = this.cursorIndex + 1;
                    Bracket.difficulty = this.levelIndex;
                    Bracket.playerTeam = 0;
                    this.setLayoutForState(0);
                }
                break;
            case 12:
                if(this.actionPressed) {
                    switch(this.cursorIndex) {
                        case 1:
                            this.setLayoutForState(1);
                            Bracket.currentLevel = Bracket.level;
                            // Item 1 of screen 12 shows the bracket from the latest level. The
                            // layout is set before beginSelection so that computeLayout uses the
                            // smaller usableHeight below the banner.
                            this.beginSelection();
                    }
                }
                break;
            case 13:
                if(this.actionPressed) {
                    switch(this.cursorIndex) {
                        case 1:
                            Bracket.tournamentActive = true;
                            Bracket.lastMatchWon = true;
                            // Both branches fill the level with 2 and 0, the same
                            // player-then-opponent argument order initScreen uses for screen 22;
                            // only the final round also jumps to screen 15. The bracket is saved
                            // in both cases.
                            if(Bracket.level < Bracket.roundCount - 1) {
                                Bracket.fillLevel(2, 0);
                            } else {
                                Bracket.fillLevel(2, 0);
                                this.jumpToScreen(15);
                            }

                            Bracket.save();
                            break;
                        case 2:
                            // Item 2 leaves the tournament only when the last match was lost.
                            if(!Bracket.lastMatchWon) {
                                Bracket.tournamentActive = false;
                            }
                    }
                }
                break;
            case 14:
                this.handleMenuNav();
                break;
            case 17:
                this.handleMenuNav();
                break;
            case 18:
                if(this.actionPressed) {
                    // On screen 18 a selection resets the bracket; otherwise left and right change
                    // the team through handleMenuNav.
                    Bracket.resetBracket();
                } else {
                    this.handleMenuNav();
                }
                break;
            case 19:
                this.handleMenuNav();
                break;
            case 20:
                this.handleMenuNav();
                break;
            case 21:
                this.handleMenuNav();
                break;
            case 22:
                this.handleMenuNav();
                break;
            case 23:
                this.handleMenuNav();
                break;
            case 24:
                this.handleMenuNav();
                break;
            case 25:
                this.handleMenuNav();
                break;
            case 26:
                if(this.actionPressed) {
                    this.levelIndex = this.cursorIndex + 1;
                    Bracket.playerTeam = 0;
                    this.setLayoutForState(0);
                }
        }

        // Cleared here so that a selection made in handleMenuKeys is acted on only once.
        if(this.actionPressed) {
            this.actionPressed = false;
        }

        // Outside the pause menu the music is restarted every 303 frames, about 20 seconds at the
        // 66 ms frame pace. The countdown runs only while a song has been started; when it
        // expires, songStarted is cleared so that playSongForState starts the song again.
        if(this.screen != 3 && songStarted) {
            --this.messageTimer;
            if(this.messageTimer < 0) {
                this.messageTimer = 303;
                songStarted = false;
                this.playSongForState(0);
            }
        }

    }

    /**
     * Handles arrow navigation on screens that show data rather than a menu list. Each mask pairs
     * a digit bit with a direction bit from updateKeyState: 8193 is 2 or UP, 1026 is 8 or DOWN,
     * 132 is 4 or LEFT, 520 is 6 or RIGHT, and 272 is 5 or FIRE. Each move sets one arrow timer to
     * 2, so the matching arrow is drawn highlighted for two paints.
     */
    private void handleMenuNav() {
        switch(this.screen) {
            case 14:
                // The bracket scrolls two rows, one pair, at a time, and scrolling down is allowed
                // while rows remain beyond the visible pairs. With 8 rows and 3 visible pairs,
                // scrollPos goes from 0 to 2, where 8 - 2 - 6 = 0 stops it.
                if(this.isPressed(8193)) {
                    if(this.scrollPos > 0) {
                        this.scrollPos -= 2;
                        this.leftArrowTimer = 0;
                        this.rightArrowTimer = 0;
                        this.bottomArrowTimer = 0;
                        this.topArrowTimer = 2;
                    }
                } else if(this.isPressed(1026)) {
                    if(this.totalRows - this.scrollPos - (this.visibleRowCount << 1) > 0) {
                        this.scrollPos += 2;
                        this.leftArrowTimer = 0;
                        this.rightArrowTimer = 0;
                        this.bottomArrowTimer = 2;
                        this.topArrowTimer = 0;
                    }
                } else if(this.isPressed(132)) {
                    // Left goes to the previous level and rebuilds the list for it.
                    if(Bracket.currentLevel > 0) {
                        Bracket.currentLevel--;
                        this.beginSelection();
                        this.leftArrowTimer = 2;
                        this.rightArrowTimer = 0;
                        this.bottomArrowTimer = 0;
                        this.topArrowTimer = 0;
                    }
                } else if(this.isPressed(520)) {
                    // The level can go forward only up to level, the last level reached. Once
                    // currentLevel reaches roundCount, the final screen is shown instead of a
                    // list.
                    if(Bracket.currentLevel < Bracket.level) {
                        Bracket.currentLevel++;
                        if(Bracket.currentLevel < Bracket.roundCount) {
                            this.beginSelection();
                            this.leftArrowTimer = 0;
                            this.rightArrowTimer = 2;
                            this.bottomArrowTimer = 0;
                            this.topArrowTimer = 0;
                        } else {
                            this.jumpToScreen(17);
                        }
                    }
                } else if(this.isPressed(272)) {
                    // Selection moves on to the final screen 16 when every round has been played,
                    // and to screen 12 otherwise.
                    if(Bracket.roundCount == Bracket.level) {
                        this.jumpToScreen(16);
                    } else {
                        this.jumpToScreen(12);
                    }
                }
                break;
            case 17:
                // Left on the champion screen goes back to the bracket of the last round.
                // setLayoutForState runs while screen is still 17, which selects the layout below
                // the banner.
                if(this.isPressed(132)) {
                    this.setLayoutForState(1);
                    Bracket.currentLevel = Bracket.roundCount - 1;
                    this.beginSelection();
                    this.jumpToScreen(14);
                }
                break;
            case 18:
                if(this.isPressed(132)) {
                    this.leftArrowTimer = 2;
                    this.rightArrowTimer = 0;
                    // playerTeam cycles through the 16 team labels, wrapping from 0 to 15 and from
                    // 15 back to 0.
                    Bracket.playerTeam--;
                    if(Bracket.playerTeam < 0) {
                        Bracket.playerTeam = 15;
                    }
                } else if(this.isPressed(520)) {
                    this.leftArrowTimer = 0;
                    this.rightArrowTimer = 2;
                    Bracket.playerTeam++;
                    if(Bracket.playerTeam == 16) {
                        Bracket.playerTeam = 0;
                    }
                }
                break;
            case 19:
                // scratchA wraps through 16 values in the same way as the team choice.
                if(this.isPressed(132)) {
                    this.leftArrowTimer = 2;
                    this.rightArrowTimer = 0;
                    Bracket.scratchA--;
                    if(Bracket.scratchA < 0) {
                        Bracket.scratchA = 15;
                    }
                } else if(this.isPressed(520)) {
                    this.leftArrowTimer = 0;
                    this.rightArrowTimer = 2;
                    Bracket.scratchA++;
                    if(Bracket.scratchA == 16) {
                        Bracket.scratchA = 0;
                    }
                }
                break;
            case 20:
                // scratchB wraps like scratchA but steps over the value scratchA holds, so the two
                // never match: with scratchA 3 and scratchB 4, one press of left gives 3 and then
                // 2.
                if(this.isPressed(132)) {
                    this.leftArrowTimer = 2;
                    this.rightArrowTimer = 0;
                    Bracket.scratchB--;
                    if(Bracket.scratchB < 0) {
                        Bracket.scratchB = 15;
                    }
                    if(Bracket.scratchB == Bracket.scratchA) {
                        Bracket.scratchB--;
                        if(Bracket.scratchB < 0) {
                            Bracket.scratchB = 15;
                        }
                    }
                } else if(this.isPressed(520)) {
                    this.leftArrowTimer = 0;
                    this.rightArrowTimer = 2;
                    Bracket.scratchB++;
                    if(Bracket.scratchB >= 16) {
                        Bracket.scratchB = 0;
                    }
                    if(Bracket.scratchB == Bracket.scratchA) {
                        Bracket.scratchB++;
                        if(Bracket.scratchB >= 16) {
                            Bracket.scratchB = 0;
                        }
                    }
                } else if(this.isPressed(272)) {
                    this.jumpToScreen(23);
                }
                break;
            case 21:
                if(this.isPressed(272)) {
                    // Keys are reset first so that the selection press does not reach the match;
                    // mode 5 then loads the game world.
                    this.resetKeys();
                    this.enterState(5);
                }
                break;
            case 22:
                if(this.isPressed(272)) {
                    // After a result the next round is offered while levels remain, and the final
                    // screen 15 otherwise.
                    if(Bracket.level < Bracket.roundCount) {
                        this.jumpToScreen(12);
                    } else {
                        this.jumpToScreen(15);
                    }
                }
                break;
            case 23:
                if(this.isPressed(272)) {
                    this.resetKeys();
                    this.enterState(5);
                }
                break;
            case 24:
                if(this.isPressed(272)) {
                    this.jumpToScreen(1);
                }
                break;
            case 25:
                if(this.isPressed(272)) {
                    Bracket.tournamentActive = false;
                    Bracket.save();
                    this.jumpToScreen(1);
                }
        }

    }

    /**
     * Per-screen setup that enterScreen runs after reading the entries. It also places the banner
     * one banner height above the screen so that drawTextPanelCenter slides it down.
     */
    private void initScreen() {
        this.leftArrowTimer = 0;
        this.rightArrowTimer = 0;
        switch(this.screen) {
            case 1:
                // Entering the main menu clears the friendly-match flag, which screen 23 sets.
                Bracket.friendlyMatch = false;
                break;
            case 2:
                this.scriptValues[0] = Bracket.musicOff;
                break;
            case 4:
                if(Bracket.musicOff == 0) {
                    this.playSongForState(0);
                }
                break;
            case 5:
                // Under a PadelMidlet flag, the text of the first entry on screen 5 gets an extra
                // paragraph ('&&' gives a line break and a blank line in wrapText) saying that #
                // opens the menu during a match. This matches the pause key that updateState uses
                // under the same flag.
                if(PadelMidlet.nokia6680) {
                    int index = this.scriptEntries[1] - 1;
                    this.scriptStrings[index] = new StringBuffer().append(this.scriptStrings[index]).append("&&Pulsa # para el men\u00fa durante el partido.").toString();
                }
                break;
            case 14:
                this.leftArrowTimer = 0;
                this.rightArrowTimer = 0;
                this.topArrowTimer = 0;
                this.bottomArrowTimer = 0;
                break;
            case 20:
                // scratchB starts on a value different from scratchA, the same rule handleMenuNav
                // keeps on screen 20.
                if(Bracket.scratchA == 0) {
                    Bracket.scratchB = 1;
                } else {
                    Bracket.scratchB = 0;
                }
                break;
            case 21:
                this.gamesWonByPlayer = 0;
                this.gamesWonByCpu = 0;
                break;
            case 22:
                Bracket.tournamentActive = true;
                Bracket.lastMatchWon = true;
                // Arriving at the result screen records the match: the sets won by each side go
                // into the bracket level, and the bracket is saved.
                Bracket.fillLevel(this.gamesWonByPlayer, this.gamesWonByCpu);
                Bracket.save();
                break;
            case 23:
                Bracket.friendlyMatch = true;
                this.gamesWonByPlayer = 0;
                this.gamesWonByCpu = 0;
        }

        this.bannerY = -this.bannerHeight;
    }

    /**
     * Paints a menu screen: clears it to black, centres the background image, adds the content for
     * the current screen, then draws the script panel with drawDialog on top.
     */
    private void drawScreen(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.uiImages[0], this.getWidth() / 2 - this.uiImages[0].getWidth() / 2, this.getHeight() / 2 - this.uiImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        switch(this.screen) {
            case 13:
                this.clearClip(g);
                break;
            case 14:
                this.drawBracket(g);
                break;
            case 15:
            case 17:
                this.drawChampion(g);
                break;
            case 18:
                this.drawTeamChoice(g);
                break;
            case 19:
                this.drawPlayerBadge(g);
                break;
            case 20:
                this.drawCpuBadge(g);
                break;
            case 21:
                this.drawStartGame(g);
                break;
            case 22:
                this.drawResultScreen(g);
                break;
            case 23:
                this.drawStartScreen(g);
                break;
            case 24:
                this.drawEndScreen(g);
                break;
            case 25:
                this.drawLostScreen(g);
        }

        this.drawDialog(g);
    }

    private void drawLostScreen(Graphics g) {
        this.drawMatchBoard(g);
        this.drawCenteredText("HAS PERDIDO", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    private void drawStartScreen(Graphics g) {
        this.drawMatchBoard(g);
        this.drawCenteredText("INICIAR PARTIDO", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    private void drawEndScreen(Graphics g) {
        this.drawMatchBoard(g);
        this.drawCenteredText("FIN PARTIDO", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    /**
     * Shows both teams of a friendly match with their result counts. When a badge and its label do
     * not fit into the half-screen space above the centre label, only two text lines are drawn.
     * Otherwise badges sit above and below the centre, each with a 'Resultado:' line under it.
     */
    private void drawMatchBoard(Graphics g) {
        int labelHeight = this.fontHeight(this.font) + 6;
        int space = (this.getHeight() >> 1) - (labelHeight >> 1);
        int blockHeight;
        // blockHeight is one badge cell, 3 pixels and one padded text line; space is the height
        // left above the centred label.
        if((blockHeight = this.scoreCellHeight + labelHeight + 3) > space) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            this.drawCenteredText(new StringBuffer().append(Bracket.labels[Bracket.scratchA]).append(": ").append(this.gamesWonByPlayer).toString(), this.getWidth() >> 1, space >> 1, g);
            this.drawCenteredText(new StringBuffer().append(Bracket.labels[Bracket.scratchB]).append(": ").append(this.gamesWonByCpu).toString(), this.getWidth() >> 1, this.getHeight() - (space >> 1), g);
            return;
        }

        int top = space - blockHeight >> 1;
        int left = this.getWidth() - this.scoreCellWidth >> 1;
        g.setClip(left, top, this.scoreCellWidth, this.scoreCellHeight);
        // Each badge sheet holds 8 badges stacked vertically. team / 8 picks the sheet, and the
        // sheet is shifted up by team % 8 cells under a clip of one cell, so team 11 is the fourth
        // cell of uiImages[9].
        g.drawImage(this.uiImages[8 + Bracket.scratchA / 8], left, top - Bracket.scratchA % 8 * this.scoreCellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawCenteredText(new StringBuffer().append("Resultado: ").append(this.gamesWonByPlayer).toString(), this.getWidth() >> 1, top + this.scoreCellHeight + 3 + (this.fontHeight(this.font) >> 1) + 3, g);
        // The lower block mirrors the upper one: it ends as far from the bottom as the upper one
        // starts from the top.
        int bottom = this.getHeight() - top - blockHeight;
        g.setClip(left, bottom, this.scoreCellWidth, this.scoreCellHeight);
        g.drawImage(this.uiImages[8 + Bracket.scratchB / 8], left, bottom - Bracket.scratchB % 8 * this.scoreCellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawCenteredText(new StringBuffer().append("Resultado: ").append(this.gamesWonByCpu).toString(), this.getWidth() >> 1, bottom + this.scoreCellHeight + 3 + (this.fontHeight(this.font) >> 1) + 3, g);
    }

    private void drawResultScreen(Graphics g) {
        this.drawResultRow(g, Bracket.level - 1);
        this.drawCenteredText("RESULTADO", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    /**
     * Same layout as drawMatchBoard for one bracket level: the player's team against the opponent
     * in column 1 of Bracket.values for that row, with that level's scores.
     */
    private void drawResultRow(Graphics g, int row) {
        int labelHeight = this.fontHeight(this.font) + 6;
        int space = this.getHeight() - labelHeight >> 1;
        int blockHeight;
        if((blockHeight = this.scoreCellHeight + labelHeight + 3) > space) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            this.drawCenteredText(new StringBuffer().append(Bracket.labels[Bracket.playerTeam]).append(": ").append(Bracket.scores[row][0]).toString(), this.getWidth() >> 1, space >> 1, g);
            this.drawCenteredText(new StringBuffer().append(Bracket.labels[Bracket.values[row][1]]).append(": ").append(Bracket.scores[row][1]).toString(), this.getWidth() >> 1, this.getHeight() - (space >> 1), g);
            return;
        }

        int top = space - blockHeight >> 1;
        int left = this.getWidth() - this.scoreCellWidth >> 1;
        g.setClip(left, top, this.scoreCellWidth, this.scoreCellHeight);
        g.drawImage(this.uiImages[8 + Bracket.playerTeam / 8], left, top - Bracket.playerTeam % 8 * this.scoreCellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawCenteredText(new StringBuffer().append("Resultado: ").append(Bracket.scores[row][0]).toString(), this.getWidth() >> 1, top + this.scoreCellHeight + 3 + (this.fontHeight(this.font) >> 1) + 3, g);
        int bottom = this.getHeight() - top - blockHeight;
        g.setClip(left, bottom, this.scoreCellWidth, this.scoreCellHeight);
        g.drawImage(this.uiImages[8 + Bracket.values[row][1] / 8], left, bottom - Bracket.values[row][1] % 8 * this.scoreCellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawCenteredText(new StringBuffer().append("Resultado: ").append(Bracket.scores[row][1]).toString(), this.getWidth() >> 1, bottom + this.scoreCellHeight + 3 + (this.fontHeight(this.font) >> 1) + 3, g);
    }

    private void drawStartGame(Graphics g) {
        this.drawResultRow(g, Bracket.level);
        this.drawCenteredText("INICIO", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    private void drawMessageIfVisible(Graphics g, String text) {
        switch(this.screen) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return;
            default:
                this.drawTextPanelCenter(text, g);
        }
    }

    private void drawCpuBadge(Graphics g) {
        this.drawSideBadge(Bracket.scratchB, g);
    }

    private void drawPlayerBadge(Graphics g) {
        this.drawSideBadge(Bracket.scratchA, g);
    }

    /**
     * Draws one team badge centred in the usable area with its name below it, and arrows halfway
     * between each screen edge and the badge. Each arrow image holds two frames of arrowHeight
     * stacked; the left arrow shows the lower frame and the right arrow the upper one. While an
     * arrow timer is above 0, image 3 replaces image 4, and the timer counts down once per paint.
     */
    private void drawSideBadge(int team, Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        int badgeX = this.getWidth() - this.scoreCellWidth >> 1;
        int badgeY = this.topMargin + (this.usableHeight - this.scoreCellHeight >> 1);
        g.setClip(badgeX, badgeY, this.scoreCellWidth, this.scoreCellHeight);
        g.drawImage(this.uiImages[8 + team / 8], badgeX, badgeY - team % 8 * this.scoreCellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(3473408);
        g.setColor(255, 255, 255);
        this.drawCenteredText(Bracket.labels[team], badgeX + (this.scoreCellWidth >> 1), badgeY + this.scoreCellHeight + 3 + 3 + (this.fontHeight(this.font) >> 1), g);
        int arrowX = badgeX - this.arrowWidth >> 1;
        int arrowY = this.topMargin + (this.usableHeight - this.arrowHeight >> 1);
        g.setClip(arrowX, arrowY, this.arrowWidth, this.arrowHeight);
        if(this.leftArrowTimer > 0) {
            g.drawImage(this.uiImages[3], arrowX, arrowY - this.arrowHeight, Graphics.TOP | Graphics.LEFT);
            --this.leftArrowTimer;
        } else {
            g.drawImage(this.uiImages[4], arrowX, arrowY - this.arrowHeight, Graphics.TOP | Graphics.LEFT);
        }

        int rightX = this.getWidth() - arrowX - this.arrowWidth;
        g.setClip(rightX, arrowY, this.arrowWidth, this.arrowHeight);
        if(this.rightArrowTimer > 0) {
            g.drawImage(this.uiImages[3], rightX, arrowY, Graphics.TOP | Graphics.LEFT);
            --this.rightArrowTimer;
        } else {
            g.drawImage(this.uiImages[4], rightX, arrowY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    private void drawTeamChoice(Graphics g) {
        this.drawSideBadge(Bracket.playerTeam, g);
    }

    private void drawChampion(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.uiImages[0], this.getWidth() / 2 - this.uiImages[0].getWidth() / 2, this.getHeight() / 2 - this.uiImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        this.drawCenteredText("\u00a1CAMPEON!", this.getWidth() >> 1, this.getHeight() >> 1, g);
    }

    /**
     * Sizes the bracket table for rows shown in pairs. The width is 90% of the screen, 158 of 176
     * pixels starting at x 9; each row is a font height plus 4 pixels (twice 1% of 208); a pair
     * takes two rows plus a 5 pixel gap. visibleRowCount counts the pairs that fit below the top
     * margin after room for two scroll arrows. With 8 rows, a row height of 18 and 130 pixels
     * free, 3 pairs fit and the table is 6 * 18 + 2 * 5 = 118 pixels high.
     */
    private void computeLayout(int rows) {
        this.tableWidth = this.getWidth() * 90 / 100;
        this.tableX = this.getWidth() - this.tableWidth >> 1;
        this.clipAreaX = this.tableX;
        this.clipAreaWidth = this.tableWidth;
        this.rowHeight = this.fontHeight(this.font) + (this.getHeight() * 1 / 100 << 1);
        this.visibleRowCount = (this.usableHeight - (this.arrowVHeight << 1) - 2) / ((this.rowHeight << 1) + 5);
        if(this.visibleRowCount << 1 < rows) {
            this.tableHeight = (this.visibleRowCount << 1) * this.rowHeight + (this.visibleRowCount - 1) * 5;
        } else {
            // When all rows fit, one 5 pixel gap separates consecutive pairs: 4 rows give 4 *
            // rowHeight + 5.
            this.tableHeight = rows * this.rowHeight + ((rows >> 1) - 1) * 5;
        }

        this.tableY = (this.usableHeight - this.tableHeight >> 1) + this.topMargin;
        this.boxLeft = this.clipAreaX - 5;
        this.boxWidth = this.clipAreaWidth + 10;
        this.boxTop = this.tableY - 5;
        this.boxHeight = this.tableHeight + 10;
    }

    /**
     * Fills the frame box, then clips to the table and fills alternating row stripes from listY.
     * The 5 pixel gap after every odd row keeps pairs together, and rows scrolled outside the
     * table are clipped away.
     */
    private void drawRows(Graphics g, int rows) {
        g.setColor(3473408);
        g.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);
        g.setClip(this.clipAreaX, this.tableY, this.clipAreaWidth, this.tableHeight);
        int gap = 0;

        for(byte row = 0; row < rows; ++row) {
            if(row % 2 == 0) {
                g.setColor(13484224);
            } else {
                g.setColor(14867162);
            }

            g.fillRect(this.tableX, this.listY + row * this.rowHeight + gap, this.tableWidth, this.rowHeight);
            if(row % 2 > 0) {
                gap += 5;
            }
        }

    }

    private void drawBracket(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // listY moves the list up by the scrolled rows and their pair gaps: scrollPos 2 with
        // rowHeight 18 starts the list 18 * 2 + 5 = 41 pixels above tableY.
        this.listY = this.tableY - this.scrollPos * this.rowHeight - 5 * (this.scrollPos >> 1);
        this.drawRows(g, this.totalRows);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // Scroll arrows appear only when there are more pairs than fit, and each only when there
        // is somewhere to scroll in its direction; a timer set by handleMenuNav shows the pressed
        // image for two paints.
        if(this.totalRows >> 1 > this.visibleRowCount) {
            g.setClip(this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop - this.arrowVHeight, this.arrowVWidth, this.arrowVHeight);
            if(this.scrollPos != 0) {
                if(this.topArrowTimer == 0) {
                    g.drawImage(this.uiImages[5], this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop - this.arrowVHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.uiImages[6], this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop - this.arrowVHeight, Graphics.TOP | Graphics.LEFT);
                    --this.topArrowTimer;
                }
            }

            g.setClip(this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop + this.boxHeight, this.arrowVWidth, this.arrowVHeight);
            if(this.totalRows - this.scrollPos - (this.visibleRowCount << 1) != 0) {
                if(this.bottomArrowTimer == 0) {
                    g.drawImage(this.uiImages[5], this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop + this.boxHeight - this.arrowVHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.uiImages[6], this.boxLeft + this.boxWidth - this.arrowVWidth - 5, this.boxTop + this.boxHeight - this.arrowVHeight, Graphics.TOP | Graphics.LEFT);
                    --this.bottomArrowTimer;
                }
            }
        }

        g.setClip(this.boxLeft + 5, this.boxTop + this.boxHeight, this.cursorHWidth << 1, this.cursorHHeight);
        // The level arrows below the table appear only where navigation is possible: left when not
        // at level 0, right while currentLevel is below Bracket.level. The right arrow shows the
        // lower frame of its two-frame image.
        if(Bracket.currentLevel != 0) {
            if(this.leftArrowTimer == 0) {
                g.drawImage(this.uiImages[10], this.boxLeft + 5, this.boxTop + this.boxHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.uiImages[11], this.boxLeft + 5, this.boxTop + this.boxHeight, Graphics.TOP | Graphics.LEFT);
                --this.leftArrowTimer;
            }
        }

        if(Bracket.level != Bracket.currentLevel) {
            if(this.rightArrowTimer == 0) {
                g.drawImage(this.uiImages[10], this.boxLeft + 5 + this.cursorHWidth, this.boxTop + this.boxHeight - this.cursorHHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.uiImages[11], this.boxLeft + 5 + this.cursorHWidth, this.boxTop + this.boxHeight - this.cursorHHeight, Graphics.TOP | Graphics.LEFT);
                --this.rightArrowTimer;
            }
        }

        g.setClip(this.clipAreaX, this.tableY, this.clipAreaWidth, this.tableHeight);
        int gap = 0;

        for(byte row = 0; row < this.totalRows; ++row) {
            if(row == 0) {
                g.setColor(0);
            } else {
                g.setColor(8544352);
            }

            String text;
            // A level not yet played shows centred team names; a played level shows each name at
            // the left and its score at the right edge. Row 0 is drawn in a different colour from
            // the others.
            if(Bracket.level == Bracket.currentLevel) {
                text = Bracket.labels[Bracket.values[Bracket.currentLevel][row]];
                this.drawText(g, text, (this.tableWidth - this.font.stringWidth(text) >> 1) + this.tableX, this.listY + row * this.rowHeight + (this.rowHeight >> 1) + gap);
            } else {
                this.drawText(g, Bracket.labels[Bracket.values[Bracket.currentLevel][row]], this.tableX, this.listY + row * this.rowHeight + (this.rowHeight >> 1) + gap);
                text = "" + Bracket.scores[Bracket.currentLevel][row];
                this.drawText(g, text, this.tableX + this.tableWidth - this.font.stringWidth(text), this.listY + row * this.rowHeight + (this.rowHeight >> 1) + gap);
            }

            if(row % 2 > 0) {
                gap += 5;
            }
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    private void clearClip(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * A load failure leaves a null entry in the array.
     */
    private void loadUiImage(String path, int index) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }

        // The cursor is recognised by comparing the reference with the literal. loadCursorImage
        // passes the same literal, and equal string literals are one object in Java, so that image
        // lands in cursorImages[0] instead of replacing the background in uiImages[0].
        if(path == "/cursor.png") {
            this.cursorImages[0] = image;
        } else {
            this.uiImages[index] = image;
        }

    }

    /**
     * Allocates fresh image arrays and loads every menu image into the fixed slots that the
     * drawing code indexes: 0 the background, 3 to 6, 10 and 11 the arrow images, 7 the ball icon,
     * 8 and 9 the badge sheets. The title and intro images, slots 1 and 2, are loaded only while
     * nextScreen is -1, which happens only during construction.
     */
    private void loadUiImages() {
        this.uiImages = new Image[12];
        this.cursorImages = new Image[1];
        this.loadUiImage("/menu.png", 0);
        if(this.nextScreen == -1) {
            this.loadUiImage("/titulo.png", 1);
            this.loadUiImage("/vtsp.png", 2);
        }

        this.loadUiImage("/cursor_h_r.png", 3);
        this.loadUiImage("/cursor_h_v.png", 4);
        this.loadUiImage("/cursor_v_r.png", 5);
        this.loadUiImage("/cursor_v_v.png", 6);
        this.loadUiImage("/cursor_h2_r.png", 10);
        this.loadUiImage("/cursor_h2_v.png", 11);
        this.loadUiImage("/pelota.png", 7);
        this.loadUiImage("/escudos_1.png", 8);
        this.loadUiImage("/escudos_2.png", 9);
        // Resets the music restart countdown to its full 303 frames.
        this.messageTimer = 303;
        this.loadCursorImage();
    }

    private void loadCursorImage() {
        this.loadUiImage("/cursor.png", 0);
    }

    /**
     * Drops all menu images before a match so the court image has room; loadUiImages must run
     * again before any menu is drawn.
     */
    private void releaseUiImages() {
        for(int i = 0; i < 12; ++i) {
            if(this.uiImages[i] != null) {
                this.uiImages[i] = null;
            }
        }

        this.uiImages = null;
        System.gc();
    }

    /**
     * Sets topMargin and usableHeight for the current screen. Screens 1 and 13 with layout 0, and
     * screens 11 and 26 with any layout, use the full height; screens 12 and 17 with layout 1 use
     * the area below the banner, which starts at bannerTargetY + bannerHeight = 33 pixels on a 208
     * pixel screen. Other combinations leave both values as they were.
     */
    private void setLayoutForState(int layout) {
        switch(this.screen) {
            case 1:
                switch(layout) {
                    case 0:
                        this.topMargin = this.getHeight() * 0 / 100;
                        this.usableHeight = this.getHeight() - this.topMargin;
                    default:
                        return;
                }
            case 11:
            case 26:
                this.topMargin = this.getHeight() * 0 / 100;
                this.usableHeight = this.getHeight() - this.topMargin;
                return;
            case 12:
            case 17:
                switch(layout) {
                    case 1:
                        this.topMargin = this.bannerTargetY + this.bannerHeight;
                        this.usableHeight = this.getHeight() - this.topMargin;
                    default:
                        return;
                }
            case 13:
                switch(layout) {
                    case 0:
                        this.topMargin = this.getHeight() * 0 / 100;
                        this.usableHeight = this.getHeight() - this.topMargin;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Draws a box with a black shadow offset 4 pixels down and right, a filled body and an
     * outline; the outline rectangle covers one pixel more than the fill in each direction.
     */
    private static void drawShadowBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(x + 4, y + 4, width, height);
        g.setColor(3473408);
        g.fillRect(x, y, width, height);
        g.setColor(11429225);
        g.drawRect(x, y, width, height);
    }

    /**
     * centerY is the vertical centre of the text: the box is padded 3 pixels around the string,
     * and drawText centres the line on centerY.
     */
    private void drawCenteredText(String text, int centerX, int centerY, Graphics g) {
        int left = centerX - (this.font.stringWidth(text) >> 1);
        PadelCanvas.drawShadowBox(left - 3, centerY - (this.fontHeight(this.font) >> 1) - 3, this.font.stringWidth(text) + 6, this.fontHeight(this.font) + 6, g);
        g.setColor(255, 255, 255);
        this.drawText(g, text, left, centerY);
    }

    /**
     * Draws the sliding banner with a message and the ball icon, then moves the banner 8 pixels
     * down per paint until it rests at bannerTargetY. Starting at -27 it reaches 6 after five
     * paints: -19, -11, -3, 5, then 13 clamped to 6.
     */
    private void drawTextPanelCenter(String text, Graphics g) {
        // drawRGB with alpha draws the gradient strip with its own transparency across the whole
        // width. Only the rows below the top of the screen are drawn, as the host does not clip
        // rows above it.
        int top = Math.max(this.bannerY, 0);
        // The source offset skips the banner rows above the screen, and the drawn height shrinks
        // by the same count: at bannerY -11 the first 11 rows are skipped and 16 of the 27 rows
        // are drawn.
        g.drawRGB(this.bannerPixels, (top - this.bannerY) * this.getWidth(), this.getWidth(), 0, top, this.getWidth(), this.bannerHeight + this.bannerY - top, true);
        g.setColor(255, 255, 255);
        // The text starts four ball half-widths from the left edge, leaving room for the ball icon
        // drawn one half-width in; both are placed around the banner's middle line.
        this.drawAlignedText(g, text, this.ballHalfWidth << 2, this.bannerY, this.font.stringWidth(text), this.bannerHeight, 1, 4);
        g.drawImage(this.uiImages[7], this.ballHalfWidth, this.bannerY + (this.bannerHeight >> 1) - this.ballHalfWidth, Graphics.TOP | Graphics.LEFT);
        if(this.bannerY < this.bannerTargetY) {
            this.bannerY += 8;
            if(this.bannerY > this.bannerTargetY) {
                this.bannerY = this.bannerTargetY;
            }
        }

    }

    /**
     * Builds one ARGB row and repeats it for every banner line. The colour part is fixed at
     * 0x241200 and the alpha byte falls from left to right. The column counter runs from the
     * screen width down to 1, and column * (0xFF0000 / width), masked to its third byte and
     * shifted into the top byte, gives alpha 0xFE at the left edge and 0x01 at the right for a
     * width of 176.
     */
    private void buildBannerGradient() {
        int index = 0;
        this.bannerPixels = new int[this.getWidth() * this.bannerHeight];

        for(int line = 0; line < this.bannerHeight; ++line) {
            for(int column = this.getWidth(); column > 0; --column) {
                int color = (column * (16711680 / this.getWidth()) & 0xff0000) << 8 | 0x241200;
                this.bannerPixels[index] = color;
                ++index;
            }
        }

    }

    /**
     * Derives layout sizes from the screen size and the image sizes, so it needs loadUiImages
     * first. The banner top and height are 3% and 13% of the height, 6 and 27 pixels; a badge cell
     * is one eighth of a badge sheet; arrows and level cursors are half of their two-frame images.
     */
    private void computeSizes() {
        this.bannerTargetY = this.getHeight() * 3 / 100;
        this.bannerHeight = this.getHeight() * 13 / 100;
        this.centerX = this.getWidth() >> 1;
        this.centerY = this.getHeight() >> 1;
        this.scoreCellWidth = this.uiImages[8].getWidth();
        this.scoreCellHeight = this.uiImages[8].getHeight() / 8;
        this.arrowWidth = this.uiImages[3].getWidth();
        this.arrowHeight = this.uiImages[3].getHeight() >> 1;
        this.arrowVWidth = this.uiImages[5].getWidth();
        this.arrowVHeight = this.uiImages[5].getHeight() >> 1;
        this.cursorHWidth = this.uiImages[10].getWidth();
        this.cursorHHeight = this.uiImages[10].getHeight() >> 1;
        this.ballHalfWidth = this.uiImages[7].getWidth() >> 1;
    }

    /**
     * buildBannerGradient uses bannerHeight, so it must run after computeSizes.
     */
    private void initLayout() {
        Bracket.load();
        this.computeSizes();
        this.buildBannerGradient();
    }

    /**
     * Reads exactly 16 team names, each ended by '@', into Bracket.labels, taking one char per
     * byte; reading stops after the sixteenth '@'.
     */
    private void loadTeamNames() {
        Bracket.labels = new String[16];
        InputStream in = this.getClass().getResourceAsStream("/nbEquipos.txt");
        StringBuffer buffer = new StringBuffer();
        int count = 0;

        try {
            // team names are separated by '@'
            do {
                char c;
                if((c = (char)in.read()) != '@') {
                    buffer.append(c);
                } else {
                    Bracket.labels[count] = buffer.toString();
                    ++count;
                    buffer.delete(0, buffer.length());
                }
            } while(count < 16);

            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Points the menu system at a script resource and resets the screen, the stack and the entry
     * state; loadScriptTable must follow before any screen is entered.
     */
    private void beginScript(String path) {
        this.dataPath = path;
        this.screen = 1;
        this.dataLength = 0;
        this.stackDepth = 0;
        this.resetFlags();
    }

    /**
     * Clears the per-screen script data before a new screen is read; a null wrapOffsets makes
     * drawWrappedPanel wrap the new text.
     */
    private void resetFlags() {
        this.scriptEntries = null;
        this.scriptStrings = null;
        this.scriptValues = null;
        this.wrapOffsets = null;
        this.resultLabels = null;
        this.flashOn = true;
        this.flashTime = System.currentTimeMillis();
        this.scrollOffset = 0;
        this.cursorIndex = 0;
        this.wrapLineCount = 0;
        this.visibleLines = 0;
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.wrapScroll = 0;
        this.dialogIndex = -1;
        this.visibleRows = -1;
        this.headerCount = 0;
        this.actionPressed = false;
    }

    /**
     * Reads the script resource twice: first its 4-byte big-endian total length, then the whole
     * file into one array of that length. It then finds the 'nhdr' tag, whose following bytes give
     * the number of screens, sizes the offset table and the screen stack from that count, and
     * parses the 10-byte records up to the 'nehdr' tag. Read errors are swallowed, leaving the
     * table as far as it was parsed.
     */
    private void loadScriptTable() {
        int tableEnd = 0;
        int tableStart = 0;

        try {
            InputStream in = this.getClass().getResourceAsStream(this.dataPath);
            byte[] header = new byte[4];
            int offset = 0;

            for(int read = 0; offset < header.length && read != -1; offset += read) {
                read = in.read(header, offset, header.length - offset);
            }

            // Big-endian length: the bytes 00 00 01 00 give 256.
            this.dataLength = (header[0] & 255) << 24 | (header[1] & 255) << 16 | (header[2] & 255) << 8 | header[3] & 255;
            in.close();
            // Opened again because the first stream was closed after the header; data holds the
            // file from its first byte, so every position below counts from the file start.
            InputStream dataIn = this.getClass().getResourceAsStream(this.dataPath);
            byte[] data = new byte[this.dataLength];
            int dataOffset = 0;

            for(int read = 0; dataOffset < data.length && read != -1; dataOffset += read) {
                read = dataIn.read(data, dataOffset, data.length - dataOffset);
            }

            dataIn.close();

            // locate the "nhdr" header table and the "nehdr" end marker
            for(int pos = 0; pos < this.dataLength; ++pos) {
                if((char)data[pos] == 'n' && (char)data[pos + 1] == 'h' && (char)data[pos + 2] == 'd' && (char)data[pos + 3] == 'r') {
                    pos += 4;
                    // Records start three bytes after the tag, past one byte and the two-byte
                    // screen count.
                    tableStart = pos + 3;
                    this.headerCount = (data[pos + 1] & 255) << 8 | data[pos + 2] & 255;
                    // Each screen gets four ints, with one spare group, because screen ids start
                    // at 1 and entryIndex(n) is (n - 1) * 4 + 1.
                    this.scriptOffsets = new int[(this.headerCount + 1) * 4];
                    this.screenStack = new int[(this.headerCount + 1) * 4];
                }

                if(tableStart > 0 && (char)data[pos] == 'n' && (char)data[pos + 1] == 'e' && (char)data[pos + 2] == 'h' && (char)data[pos + 3] == 'd' && (char)data[pos + 4] == 'r') {
                    pos += 5;
                    // tableEnd lands two bytes into the end tag, so tableEnd + 4, the base of
                    // every record offset, is the byte right after the tag.
                    tableEnd = pos + 4 - 7;
                    break;
                }
            }

            // The first record's fields go to slot 1. After each record, its first byte b sends
            // the next record to slot b * 4 + 1, which is entryIndex(b + 1).
            int slot = 1;
            if(tableEnd > 0) {
                for(int pos = tableStart; pos < tableEnd - tableStart; pos += 10) {
                    // Slot fields: the entry data offset turned into an absolute file position,
                    // then the entry count, the string count, and a byte that handleMenuKeys reads
                    // as 'back allowed' when it is 1.
                    this.scriptOffsets[slot] = ((data[pos + 1] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 8 | data[pos + 4] & 255) + (tableEnd + 4);
                    this.scriptOffsets[slot + 1] = (data[pos + 5] & 255) << 8 | data[pos + 6] & 255;
                    this.scriptOffsets[slot + 2] = (data[pos + 7] & 255) << 8 | data[pos + 8] & 255;
                    this.scriptOffsets[slot + 3] = data[pos + 9] & 255;
                    slot = data[pos] * 4 + 1;
                }
            }
        } catch (IOException e) {
        }

        System.gc();
    }

    /**
     * Loads one screen from the script. It reads the whole file again, collects the screen's
     * zero-terminated strings and 25-byte entries, measures item and option widths to size the
     * panel, and runs initScreen. It needs a Graphics because selectFont sets the font on it,
     * which is why screens are entered from paint. The screen id is written to screenStack at the
     * current depth so handleMenuKeys can return to it.
     */
    private void enterScreen(Graphics g, int newScreen) {
        int stringIndex = 0;
        this.screen = newScreen;
        this.screenStack[this.stackDepth] = this.screen;
        int entry = entryIndex(newScreen);
        this.resetFlags();
        InputStream in = this.getClass().getResourceAsStream(this.dataPath);

        try {
            byte[] data = new byte[this.dataLength];
            int offset = 0;

            for(int read = 0; offset < data.length && read != -1; offset += read) {
                read = in.read(data, offset, data.length - offset);
            }

            in.close();
            // The entry block starts 5 bytes past the stored offset, and the strings begin 6 bytes
            // further, past the 'nstrs' tag and one more byte.
            int start = this.scriptOffsets[entry] + 5;
            this.scriptEntries = new int[this.scriptOffsets[entry + 1] * 25];
            this.scriptStrings = new String[this.scriptOffsets[entry + 2]];
            this.scriptValues = new int[this.scriptOffsets[entry + 1]];

            for(int i = 0; i < this.scriptStrings.length; ++i) {
                this.scriptStrings[i] = "";
            }

            int pos = start + ("nstrs".length() + 1);

            // zero-terminated strings
            while(stringIndex < this.scriptOffsets[entry + 2]) {
                // Each byte is taken as a Latin-1 character; an empty string is only its
                // terminator.
                if(data[pos] != 0) {
                    for(; data[pos] != 0; ++pos) {
                        this.scriptStrings[stringIndex] = this.scriptStrings[stringIndex] + (char)(data[pos] & 255);
                    }
                }

                if(data[pos] == 0) {
                    ++stringIndex;
                }

                ++pos;
            }

            this.entryCount = 0;

            // 25 values per menu entry
            while(this.entryCount / 25 < this.scriptOffsets[entry + 1]) {
                for(int i = 0; i < 25; ++i) {
                    // Entry bytes are copied as signed values, so a field above 127 reads as
                    // negative.
                    this.scriptEntries[this.entryCount + i] = data[pos + i];
                }

                this.font = selectFont(g);
                // Type 3 is a plain item and type 5 an option whose string lists its choices
                // separated by '@@t'; both widen panelWidth to fit their text plus the cursor
                // image. For type 5 the number of choices goes into field 23. A type 1 or 2 entry
                // is the message shown in the banner.
                if(this.scriptEntries[this.entryCount] == 3) {
                    if(this.font.stringWidth(this.scriptStrings[this.scriptEntries[this.entryCount + 1] - 1]) + this.cursorImages[0].getWidth() > this.panelWidth) {
                        this.panelWidth = this.font.stringWidth(this.scriptStrings[this.scriptEntries[this.entryCount + 1] - 1]) + this.cursorImages[0].getWidth();
                    }
                } else if(this.scriptEntries[this.entryCount] == 5) {
                    String[][] options = splitText(this.scriptStrings[this.scriptEntries[this.entryCount + 1] - 1], "@@t", 1, 0);
                    this.scriptEntries[this.entryCount + 23] = Integer.parseInt(options[0][0]);

                    for(int i = 1; i < Integer.parseInt(options[0][0]) + 1; ++i) {
                        if(this.font.stringWidth(options[i][0]) + this.cursorImages[0].getWidth() > this.panelWidth) {
                            this.panelWidth = this.font.stringWidth(options[i][0]) + this.cursorImages[0].getWidth();
                        }
                    }
                } else if(this.scriptEntries[this.entryCount] == 1 || this.scriptEntries[this.entryCount] == 2) {
                    // When several type 1 or 2 entries exist, the last one is kept.
                    this.dialogIndex = this.entryCount;
                }

                this.entryCount += 25;
                pos += 25;
            }

            // entryCount becomes a number of entries; the message entry is not a selectable row,
            // so it is taken off the count.
            this.entryCount /= 25;
            this.visibleRows = 5;
            if(this.dialogIndex != -1) {
                --this.entryCount;
            }

            // At most five rows show at once; a screen with fewer entries shrinks the panel to
            // their count.
            if(this.entryCount <= 5 && this.entryCount < 5) {
                this.visibleRows = this.entryCount;
            }

            // The menu panel is exactly one font height per visible row.
            this.panelHeight = this.visibleRows * fontHeight(this.font);
            this.initScreen();
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Draws the script panel of the current screen. Rows are staggered by 5 pixels each around
     * columnBase, the middle row: with 5 rows columnBase is 2 and the rows shift by 10, 5, 0, -5
     * and -10 pixels. The type of the first entry picks the panel: 3 or 5 a menu box below the
     * banner, 10 a wrapped text page, 12 two text columns. A type 1 or 2 message is drawn in the
     * banner first.
     */
    private void drawDialog(Graphics g) {
        if(this.visibleRows % 2 == 0) {
            this.columnBase = this.visibleRows / 2 - 1;
        } else {
            this.columnBase = this.visibleRows / 2;
        }

        this.panelX = this.getWidth() - this.panelWidth >> 1;
        int indentX = this.panelX + this.columnBase * 5;
        g.setColor(255, 144, 12);
        // margin is the space to the right of the widest row, less 6 pixels; mirroring it on the
        // left gives a box symmetric about the screen centre.
        int margin = this.getWidth() - (indentX + this.panelWidth) - 6;
        int width = this.getWidth() - (margin << 1);
        int height = this.panelHeight;
        // Text pages take the whole screen less 10 pixels on each side and 15 at the top and
        // bottom: 156 by 178.
        if(this.scriptEntries[0] == 10 || this.scriptEntries[0] == 12) {
            width = this.getWidth() - 20;
            height = this.getHeight() - 30;
        }

        if(this.dialogIndex != -1 && (this.scriptEntries[this.dialogIndex] == 1 || this.scriptEntries[this.dialogIndex] == 2)) {
            this.drawMessageIfVisible(g, this.scriptStrings[this.scriptEntries[this.dialogIndex + 1] - 1]);
        }

        if(this.scriptEntries[0] != 3 && this.scriptEntries[0] != 5) {
            if(this.scriptEntries[0] == 10) {
                this.font = selectFont(g);
                this.drawWrappedPanel(this.getWidth() / 2 - width / 2, this.getHeight() / 2 - height / 2, width, height, true, true, g);
            } else if(this.scriptEntries[0] == 12) {
                int halfWidth = width / 2;
                this.font = selectFont(g);
                // Both columns share one height, the wrapped line count plus one line plus 3
                // pixels; the right column gets the width left after halving.
                int tableHeight = (this.wrapLineCount + 1) * fontHeight(this.font) + 3;
                this.drawTextPanel(this.resultLabels[0], this.getWidth() / 2 - width / 2, this.getHeight() / 2 - tableHeight / 2, halfWidth, tableHeight, false, g);
                this.drawTextPanel(this.resultLabels[1], this.getWidth() / 2 - width / 2 + halfWidth, this.getHeight() / 2 - tableHeight / 2, width - halfWidth, tableHeight, true, g);
                g.setClip(this.getWidth() / 2 - width / 2, this.getHeight() / 2 - tableHeight / 2, this.getWidth() / 2 - width / 2 + width, tableHeight + 1);
                g.setColor(11429225);
                g.drawRect(this.getWidth() / 2 - width / 2, this.getHeight() / 2 - tableHeight / 2, width, tableHeight);
            } else if(this.scriptEntries[0] == 8) {
                this.font = selectFont(g);
            }
        } else {
            // The menu box is centred in the area below the banner: with topSpace 6 and
            // bannerHeight 27 the area starts at 33, so its centre is at 33 + 175 / 2 = 120.
            int topSpace = this.getHeight() * 3 / 100;
            this.font = selectFont(g);
            this.drawMenuBox(this.getWidth() / 2 - width / 2, (this.getHeight() - (topSpace + this.bannerHeight)) / 2 + (topSpace + this.bannerHeight) - height / 2, width, height, g);
        }

        this.updateFlash();
    }

    /**
     * Alternates flashOn, on for 100 ms and off for 200 ms, checked once per paint.
     */
    private void updateFlash() {
        if(this.flashOn) {
            if(System.currentTimeMillis() > this.flashTime + 100L) {
                this.flashOn = false;
                this.flashTime = System.currentTimeMillis();
            }
        } else if(System.currentTimeMillis() > this.flashTime + 200L) {
            this.flashOn = true;
            this.flashTime = System.currentTimeMillis();
        }

    }

    /**
     * Moves the menu cursor and handles back and select. Up and down step one entry and scroll by
     * a whole page when they cross a page edge: with 5 rows, down from entry 4 sets scrollOffset
     * to 5, and entry 5 becomes the top row. Each handled key is consumed, so holding it moves the
     * cursor only once.
     */
    private void handleMenuKeys() {
        int entry = entryIndex(this.screen);
        this.adjustOption();
        if(this.isHeld(8193)) {
            if(this.cursorIndex % this.visibleRows == 0 && this.cursorIndex > 0) {
                this.scrollOffset -= this.visibleRows;
            }

            if(this.cursorIndex > 0) {
                --this.cursorIndex;
            }

            this.consumeKey(8193);
        } else if(this.isHeld(1026)) {
            if((this.cursorIndex + 1) % this.visibleRows == 0 && this.cursorIndex < this.entryCount - 1) {
                this.scrollOffset += this.visibleRows;
            }

            if(this.cursorIndex < this.entryCount - 1) {
                ++this.cursorIndex;
            }

            this.consumeKey(1026);
        } else if(!this.isHeld(272) && !this.isHeld(64)) {
            // The back key (bit 0x20) on screen 12 returns straight to the main menu and empties
            // the stack; on other screens it pops one screen only when the screen's header byte
            // allows it.
            if(this.isHeld(32)) {
                if(this.screen == 12) {
                    this.resetKeys();
                    this.stackDepth = 0;
                    this.jumpToScreen(1);
                } else if(this.stackDepth > 0 && this.scriptOffsets[entry + 3] == 1) {
                    this.resetKeys();
                    --this.stackDepth;
                    this.jumpToScreen(this.screenStack[this.stackDepth]);
                }

                this.consumeKey(32);
            }
        } else if(!this.isSelectable(this.cursorIndex * 25)) {
            // With 5, FIRE or the 0x40 key held, selection fires when the highlighted entry's type
            // is 3, 5, 6, 8, 10 or 11, the types for which isSelectable returns false.
            // actionPressed lets updateMenuInput act on it.
            int selected = this.cursorIndex * 25;
            this.actionPressed = true;
            // An entry with a target screen in field 2 and 0 in field 6 also pushes the stack and
            // opens that screen.
            if(this.scriptEntries[selected + 2] != 0 && this.scriptEntries[selected + 6] == 0) {
                this.resetKeys();
                ++this.stackDepth;
                this.jumpToScreen(this.scriptEntries[selected + 2]);
            }

            this.consumeKey(64);
            this.consumeKey(272);
        }

    }

    /**
     * Every screen change goes through mode 3: this records the target, resets the music
     * countdown, starts the song if it is not already started, and waits in mode 7 for two idle
     * frames. The screen itself is read in paint by enterPendingScreen.
     */
    private void jumpToScreen(int target) {
        this.nextScreen = target;
        this.messageTimer = 303;
        this.playSongForState(0);
        this.enterState(3);
        this.resetKeys();
    }

    /**
     * Left and right change the highlighted entry. For an option (type 5) they step its value
     * between 0 and 1, wrapping around only when field 9 is 1. For a text page (type 10) they turn
     * the page by visibleLines, staying within the wrapped lines.
     */
    private void adjustOption() {
        if(this.cursorIndex >= 0 && this.scriptEntries != null) {
            if(this.scriptEntries[this.cursorIndex * 25] == 5) {
                if(this.isHeld(132)) {
                    if(this.scriptValues[this.cursorIndex] > 0) {
                        --this.scriptValues[this.cursorIndex];
                    } else if(this.scriptEntries[this.cursorIndex * 25 + 9] == 1) {
                        this.scriptValues[this.cursorIndex] = 1;
                    }

                    this.consumeKey(132);
                } else if(this.isHeld(520)) {
                    if(this.scriptValues[this.cursorIndex] < 1) {
                        ++this.scriptValues[this.cursorIndex];
                    } else if(this.scriptEntries[this.cursorIndex * 25 + 9] == 1) {
                        this.scriptValues[this.cursorIndex] = 0;
                    }

                    this.consumeKey(520);
                }
            } else if(this.scriptEntries[this.cursorIndex * 25] == 10) {
                if(this.isHeld(132)) {
                    if(this.wrapScroll > 0) {
                        this.wrapScroll -= this.visibleLines;
                    }

                    this.consumeKey(132);
                } else if(this.isHeld(520)) {
                    if(this.wrapScroll + this.visibleLines < this.wrapLineCount) {
                        this.wrapScroll += this.visibleLines;
                    }

                    this.consumeKey(520);
                }
            }
        }

    }

    /**
     * Draws the visible rows of the menu: the highlighted row in white and the others in a second
     * colour, with option rows showing their current choice. The cursor image sits at each row's
     * staggered x, and the text starts one and a half cursor widths to its right. Two horizontal
     * lines mark the top and bottom of the box.
     */
    private void drawMenuBox(int x, int y, int width, int height, Graphics g) {
        int row = 0;
        fontHeight(this.font);
        g.setColor(3473408);
        g.fillRect(x - 5, y - 5, width + 10, height + 10);
        int lineHeight = fontHeight(this.font);

        for(; row < this.visibleRows; ++row) {
            // cursorIndex % visibleRows is the highlighted row on the current page, because
            // scrollOffset only ever moves by whole pages or goes back to 0.
            if(row == this.cursorIndex % this.visibleRows) {
                g.setColor(16777215);
            } else {
                g.setColor(14124940);
            }

            if(row + this.scrollOffset < this.entryCount) {
                if(this.scriptEntries[(row + this.scrollOffset) * 25] == 3) {
                    this.drawAlignedText(g, this.scriptStrings[this.scriptEntries[(row + this.scrollOffset) * 25 + 1] - 1], this.panelX + (this.columnBase - row) * 5 + this.cursorImages[0].getWidth() * 3 / 2, y + row * lineHeight, this.font.stringWidth(this.scriptStrings[this.scriptEntries[(row + this.scrollOffset) * 25 + 1] - 1]), lineHeight, 1, 4);
                } else if(this.scriptEntries[(row + this.scrollOffset) * 25] == 5) {
                    // Choice i is element i + 1 of the splitText result, because element 0 holds
                    // the count.
                    this.drawAlignedText(g, splitText(this.scriptStrings[this.scriptEntries[(row + this.scrollOffset) * 25 + 1] - 1], "@@t", 1, 0)[this.scriptValues[row + this.scrollOffset] + 1][0], this.panelX + (this.columnBase - row) * 5 + this.cursorImages[0].getWidth() * 3 / 2, y + row * lineHeight, this.font.stringWidth(this.scriptStrings[this.scriptEntries[(row + this.scrollOffset) * 25 + 1] - 1]), fontHeight(this.font), 1, 4);
                }
            }

            if(row == this.cursorIndex % this.visibleRows) {
                g.drawImage(this.cursorImages[0], this.panelX + (this.columnBase - row) * 5, y + row * lineHeight + (lineHeight >> 1) - (this.cursorImages[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(11429225);
        drawBoxLines(x, y, width, height, g);
    }

    /**
     * The lines sit 3 pixels inside the top and bottom edges of the filled area, which reaches 5
     * pixels past the box.
     */
    private static void drawBoxLines(int x, int y, int width, int height, Graphics g) {
        g.drawLine(x, y - 5 + 2, x + width - 1, y - 5 + 2);
        g.drawLine(x, y + height + 5 - 2 - 1, x + width - 1, y + 5 + height - 2 - 1);
    }

    /**
     * Draws the current screen's first text as a page of wrapped lines, wrapping it only once per
     * screen. When all lines fit and fitHeight is set, the panel shrinks to the lines plus one and
     * is re-centred; otherwise two line heights are kept free and the page starting at wrapScroll
     * fills the rest. A line drawn in bold also loses its first character. A blinking hint shows
     * which page directions remain.
     */
    private void drawWrappedPanel(int x, int y, int width, int height, boolean fitHeight, boolean bordered, Graphics g) {
        int lineHeight = fontHeight(this.font);
        String text = this.scriptStrings[this.scriptEntries[1] - 1];
        if(this.wrapOffsets == null) {
            this.wrapLineCount = this.wrapText(this.font, text, width - 6);
        }

        // '&' separates lines in the text but is shown as a space; the offsets from wrapText still
        // fit because replace keeps the length.
        String display = text.replace('&', ' ');
        if(this.wrapLineCount * fontHeight(this.font) > height) {
            this.visibleLines = height / fontHeight(this.font) - 2;
        } else {
            this.visibleLines = this.wrapLineCount;
            if(fitHeight) {
                height = (this.wrapLineCount + 1) * fontHeight(this.font);
                y = this.getHeight() / 2 - height / 2;
            }
        }

        g.setClip(x, y, width + 1, height + 1);
        g.setColor(3473408);
        g.fillRect(x, y, width, height);
        if(bordered) {
            g.setColor(11429225);
            g.drawRect(x, y, width, height);
        }

        g.setColor(14124940);

        for(int line = 0; line < this.visibleLines; ++line) {
            if(line + this.wrapScroll < this.wrapLineCount) {
                int skip = 0;
                // a line containing '^' is drawn in bold
                if(display.substring(this.wrapOffsets[line + this.wrapScroll], this.wrapOffsets[line + 1 + this.wrapScroll]).indexOf("^") >= 0) {
                    ++skip;
                    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                } else {
                    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                }

                g.setFont(this.font);
                this.drawText(g, display.substring(this.wrapOffsets[line + this.wrapScroll] + skip, this.wrapOffsets[line + 1 + this.wrapScroll]), x + 3, y + lineHeight + line * fontHeight(this.font));
            }
        }

        // The hint depends on the page: the first page offers only forward with 6, middle pages
        // both directions, and the last page only back with 4.
        if(this.wrapScroll + this.visibleLines < this.wrapLineCount) {
            String hint;
            if(this.wrapScroll / this.visibleLines <= 0) {
                hint = "pulsa  6 >";
            } else {
                hint = "< 4  pulsa  6 >";
            }

            this.drawBlinkText(g, hint, width / 2 + x - this.font.stringWidth(hint) / 2, y + height - 2, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        if(this.wrapScroll / this.visibleLines > 0) {
            String hint = "< 4  pulsa";
            this.drawBlinkText(g, hint, width / 2 + x - this.font.stringWidth(hint) / 2, y + height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Draws text lines separated by '&' into one column, using wrapLineCount as the number of
     * separators: each line before the last ends at the next '&', and the last line runs to the
     * end of the text.
     */
    private void drawTextPanel(String text, int x, int y, int width, int height, boolean centered, Graphics g) {
        int lineStart = 0;
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(3473408);
        g.fillRect(x, y, width, height);
        this.visibleLines = this.wrapLineCount;
        g.setColor(14124940);

        for(int line = 0; line < this.visibleLines + 1; ++line) {
            g.setFont(this.font);
            int lineEnd = 0;
            if(line < this.visibleLines) {
                lineEnd = findSubstring(text, "&", lineStart);
            } else if(line + 1 >= this.visibleLines) {
                lineEnd = text.length();
            }

            int textX;
            if(centered) {
                textX = x + width / 2;
            } else {
                textX = x + 3;
            }

            this.drawText(g, text.substring(lineStart, lineEnd), textX, y + 4 + line * fontHeight(this.font));
            lineStart = lineEnd + 1;
        }

    }

    /**
     * Returns the first index at or after from where part occurs, or -1. The loop visits every
     * position but keeps only the first hit: with 'ab&cd', '&' and 0 it returns 2.
     */
    private static int findSubstring(String text, String part, int from) {
        int found = -1;
        int length = part.length();
        int end = text.length() - length + 1;

        for(int pos = from; pos < end; ++pos) {
            if(text.substring(pos, pos + length).compareTo(part) == 0 && found == -1) {
                found = pos;
            }
        }

        return found;
    }

    /**
     * Splits text into lines narrower than maxWidth and records each line's start in wrapOffsets,
     * with the text length after the last start as an end marker; returns the number of lines. A
     * '&' starts a new line right after it. When a line grows too wide, the break goes after its
     * last space and pos is set back to that space, so the next line restarts at the following
     * character; without a space, the current character starts the next line. Up to 199 lines fit
     * the array.
     */
    private int wrapText(Font wrapFont, String text, int maxWidth) {
        int pos = 0;
        int lastSpace = 0;
        String line = "";
        this.wrapOffsets = new int[200];
        this.wrapOffsets[0] = 0;
        int lines = 1;

        for(; pos < text.length(); ++pos) {
            if(text.charAt(pos) == ' ') {
                lastSpace = pos;
            }

            if(text.charAt(pos) == '&') {
                this.wrapOffsets[lines] = pos + 1;
                line = "";
                lastSpace = 0;
                ++lines;
            }

            line = line + text.charAt(pos);
            if(wrapFont.stringWidth(line) >= maxWidth) {
                if(lastSpace > 0) {
                    this.wrapOffsets[lines] = lastSpace + 1;
                    pos = lastSpace;
                } else {
                    this.wrapOffsets[lines] = pos;
                }

                line = "";
                lastSpace = 0;
                ++lines;
            }
        }

        this.wrapOffsets[lines] = text.length();
        return lines;
    }

    private static void drawRawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws only during the visible half of the 500 ms blink that run drives through updateBlink.
     */
    private void drawBlinkText(Graphics g, String text, int x, int y, int anchor) {
        if(this.blinkOn) {
            drawRawString(g, text, x, y, anchor);
        }

    }

    private static String[][] splitText(String text, String separator, int columns, int column) {
        String[][] parts = new String[20][columns];
        int count = 1;
        int found;

        // parts[0][0] holds the number of parts
        for(int pos = 0; pos < text.length(); pos = found + 2, pos++) {
            if((found = text.indexOf(separator, pos)) <= 0) {
                parts[count][column] = text.substring(pos, text.length());
                break;
            }

            parts[count][column] = text.substring(pos, found);
            ++count;
        }

        parts[0][0] = "" + count;
        return parts;
    }

    /**
     * Every panel uses the small plain system font; selecting it also sets it on the Graphics.
     */
    private static Font selectFont(Graphics g) {
        Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(menuFont);
        return menuFont;
    }

    private boolean isSelectable(int entry) {
        return this.scriptEntries[entry] != 3 && this.scriptEntries[entry] != 10 && this.scriptEntries[entry] != 6 && this.scriptEntries[entry] != 5 && this.scriptEntries[entry] != 11 && this.scriptEntries[entry] != 8;
    }

    /**
     * Draws left-aligned text vertically centred on y: with a height of 0, verticalAlign 1 moves y
     * up by half a font height and then down 2 pixels, so a 14 pixel font starts 5 pixels above y.
     */
    private void drawText(Graphics g, String text, int x, int y) {
        this.drawAlignedText(g, text, x, y, this.font.stringWidth(text), 0, 1, 4);
    }

    /**
     * horizontalAlign takes Graphics anchor bits: HCENTER (1) moves x to the middle of width,
     * RIGHT (8) sets x to width itself, and LEFT (4) keeps x; the same bit is used as the
     * drawString anchor. verticalAlign 1 centres the font height inside height plus 2 pixels, and
     * 32 (BOTTOM) puts it at the bottom plus 2; the anchor stays TOP either way.
     */
    private void drawAlignedText(Graphics g, String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign) {
        g.setFont(this.font);
        switch(horizontalAlign) {
            case 1:
                x += width / 2;
                break;
            case 8:
                x = width;
                break;
            default:
                break;
        }

        switch(verticalAlign) {
            case 1:
                y += (height - fontHeight(this.font)) / 2 + 2;
                break;
            case 32:
                y += height - fontHeight(this.font) + 2;
                break;
            default:
                break;
        }

        g.drawString(text, x, y, Graphics.TOP | horizontalAlign);
    }

    /**
     * Outline first, then a fill one pixel inside it, so the whole frame covers width by height.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(11429225);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(3473408);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    private static int fontHeight(Font heightFont) {
        return heightFont.getHeight();
    }

    /**
     * Converts a 1-based screen id to its group of four in scriptOffsets: screen 1 is at 1, screen
     * 3 at 9.
     */
    private static int entryIndex(int screenId) {
        return (screenId - 1) * 4 + 1;
    }

    /**
     * Adds delta and clamps only in the direction of travel: 10 + 5 with max 12 gives 12, but a
     * value already above max with a negative delta is not pulled down to max.
     */
    public static int stepTowards(int value, int delta, int min, int max) {
        int result = value + delta;
        if(delta > 0 && result > max) {
            result = max;
        } else if(delta < 0 && result < min) {
            result = min;
        }

        return result;
    }

    /**
     * Fills the 48-entry animTable; indices that are not assigned keep 0.
     */
    private void initTable() {
        this.animTable = new byte[48];
        this.animTable[0] = 7;
        this.animTable[1] = 0;
        this.animTable[2] = 1;
        this.animTable[3] = 2;
        this.animTable[4] = 3;
        this.animTable[5] = 6;
        this.animTable[6] = 8;
        this.animTable[7] = 9;
        this.animTable[8] = 10;
        this.animTable[11] = 13;
        this.animTable[12] = 14;
        this.animTable[13] = 15;
        this.animTable[14] = 16;
        this.animTable[15] = 17;
        this.animTable[18] = 20;
        this.animTable[19] = 21;
        this.animTable[20] = 22;
        this.animTable[21] = 23;
        this.animTable[22] = 4;
        this.animTable[23] = 5;
        this.animTable[24] = 7;
        this.animTable[25] = 0;
        this.animTable[26] = 1;
        this.animTable[27] = 2;
        this.animTable[28] = 3;
        this.animTable[29] = 6;
        this.animTable[30] = 8;
        this.animTable[31] = 9;
        this.animTable[32] = 10;
        this.animTable[35] = 14;
        this.animTable[36] = 13;
        this.animTable[37] = 15;
        this.animTable[38] = 16;
        this.animTable[39] = 17;
        this.animTable[42] = 20;
        this.animTable[43] = 21;
        this.animTable[44] = 22;
        this.animTable[45] = 23;
        this.animTable[46] = 4;
        this.animTable[47] = 5;
    }

    /**
     * Picks a court and sets the camera limits for it. The first match uses court 1; later matches
     * draw a random court from 1 to 4 that differs from the previous one. Menu images are released
     * before the court image is loaded. The limits come from the court rectangle, 116 by 171
     * pixels placed at 54, 63 in the court image.
     */
    private void loadCourt() {
        try {
            if(this.courtIndex == -1) {
                this.courtIndex = 1;
            } else {
                Random random;
                int pick;
                // nextInt() % 4 lies between -3 and 3, so the absolute value plus 1 gives 1 to 4.
                if((pick = Math.abs((random = new Random(System.currentTimeMillis())).nextInt() % 4) + 1) == this.courtIndex) {
                    while(pick == this.courtIndex) {
                        this.courtIndex = Math.abs(random.nextInt() % 4) + 1;
                    }
                } else {
                    this.courtIndex = pick;
                }
            }

            System.gc();
            this.releaseUiImages();
            this.courtImage = Image.createImage("/campo" + this.courtIndex + ".png");
            this.courtWidth = this.courtImage.getWidth();
            this.courtHeight = this.courtImage.getHeight();
        } catch (Exception e) {
        }

        this.cameraTargetX = 0 + (-this.screenWidth() + this.courtWidth) / 2;
        this.cameraTargetY = 0 + (-this.screenHeight() + this.courtImage.getHeight()) / 2;
        this.worldWidth = 116;
        this.worldHeight = 171;
        this.worldInsetX = 54;
        this.worldInsetY = 63;
        this.cameraMinX = 0;
        // The camera must move far enough right to show the court's right edge, 54 + 116 - 176 =
        // -6, so the lower limit stays 0; it may move at most 54 pixels and at most the court
        // image width less the screen width.
        if(this.cameraMinX < this.worldInsetX + this.worldWidth - this.screenWidth()) {
            this.cameraMinX = this.worldInsetX + this.worldWidth - this.screenWidth();
        }

        this.cameraMaxX = this.courtWidth - this.screenWidth();
        if(this.cameraMaxX > this.worldInsetX) {
            this.cameraMaxX = this.worldInsetX;
        }

        this.cameraMinY = 0;
        // Vertically the camera must show the bottom edge, 63 + 171 - 208 = 26, and may move down
        // at most to 63 - 17 = 46 or to the image height less the screen height, whichever is
        // smaller.
        if(this.cameraMinY < this.worldInsetY + this.worldHeight - this.screenHeight()) {
            this.cameraMinY = this.worldInsetY + this.worldHeight - this.screenHeight();
        }

        this.cameraMaxY = this.courtHeight - this.screenHeight();
        if(this.cameraMaxY > this.worldInsetY - this.worldHeight / 10) {
            this.cameraMaxY = this.worldInsetY - this.worldHeight / 10;
        }

        this.cameraTargetX = this.cameraMaxX;
        this.cameraTargetY = -this.cameraMaxY;
        this.boxCount = -1;
        this.boxMinX = new int[20];
        this.boxMinY = new int[20];
        this.boxMaxX = new int[20];
        this.boxMaxY = new int[20];
        // Snapping the camera onto its target means a match starts without a slide from the
        // previous position.
        this.centerCamera();
        this.cameraX = this.cameraTargetX;
        this.cameraY = this.cameraTargetY;
    }

    private void clearCourtData() {
        this.courtImage = null;
        this.boxMinX = null;
        this.boxMinY = null;
        this.boxMaxX = null;
        this.boxMaxY = null;
    }

    /**
     * Moves the camera a quarter of the remaining distance per frame: from 0 toward 40 it goes to
     * 10, 17 and then 22.
     */
    private void smoothCamera() {
        this.cameraX += this.cameraTargetX - this.cameraX >> 2;
        this.cameraY += this.cameraTargetY - this.cameraY >> 2;
    }

    /**
     * Aims the camera by the ball. The ball position is fixed point with 8 fraction bits on a 0 to
     * 1024 court scale and maps linearly between the camera limits, so a ball at 512 aims at the
     * midpoint. Without a visible ball, or when the ball cannot be read from the scene, the camera
     * aims at the middle of its limits.
     */
    private void centerCamera() {
        Ball ball = null;

        try {
            ball = this.scene.balls[this.scene.currentBall];
        } catch (Exception e) {
        }

        if(ball != null && !ball.visible) {
            ball = null;
        }

        if(ball != null) {
            this.cameraTargetX = (ball.posX >> 8) * (this.cameraMaxX - this.cameraMinX) / 1024 + this.cameraMinX;
            this.cameraTargetY = (ball.posY >> 8) * (this.cameraMaxY - this.cameraMinY) / 1024 + this.cameraMinY;
        } else {
            this.cameraTargetX = (this.cameraMaxX - this.cameraMinX) / 2 + this.cameraMinX;
            this.cameraTargetY = (this.cameraMaxY - this.cameraMinY) / 2 + this.cameraMinY;
        }

    }

    private void drawCourt(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.courtImage, -this.cameraX, -this.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Appends a box and returns its index. boxCount starts at -1, so the first box is 0; at most
     * 20 boxes fit until loadCourt starts a new list.
     */
    public final int addBox(int minX, int minY, int maxX, int maxY) {
        ++this.boxCount;
        this.boxMinX[this.boxCount] = minX;
        this.boxMinY[this.boxCount] = minY;
        this.boxMaxX[this.boxCount] = maxX;
        this.boxMaxY[this.boxCount] = maxY;
        return this.boxCount;
    }

    /**
     * Returns the first of count boxes, starting at first, that contains the point with its edges
     * included, or -1. The loop index has already moved past the match when the loop stops, hence
     * index - 1.
     */
    public final int findBox(int x, int y, int first, int count) {
        boolean found = false;
        int end = first + count;

        int index;
        for(index = first; index < end && !found; ++index) {
            found = this.boxMinX[index] <= x && x <= this.boxMaxX[index] && this.boxMinY[index] <= y && y <= this.boxMaxY[index];
        }

        return found ? index - 1 : -1;
    }

    /**
     * Projects a court position on the 0 to 1024 scale to screen x: it is scaled to 116 by 171
     * pixels, widened with depth by perspectiveX and shifted by the camera.
     */
    public final int toScreenX(int x, int y) {
        return perspectiveX(x * this.worldWidth / 1024, y * this.worldHeight / 1024) + -this.cameraX;
    }

    /**
     * Spreads x away from the centre line at 58 as y grows. spread runs from 0 at y 0 to 6 at y
     * 171, and the distance from the centre grows by spread * distance / 58. The centre lands at
     * 112, the inset 54 plus 58, so at y 0 the court spans 54 to 170 and at y 171 it spans 48 to
     * 176.
     */
    private static int perspectiveX(int x, int y) {
        int spread = 6 * y / 171;
        int distance;
        if(x > 58) {
            distance = x - 58;
            return 112 + distance + spread * distance / 58;
        } else {
            distance = 58 - x;
            return 112 - distance - spread * distance / 58;
        }
    }

    /**
     * The vertical projection has no perspective: the position is scaled to 171 pixels, placed at
     * the inset 63 and shifted by the camera.
     */
    public final int toScreenY(int y) {
        return y * this.worldHeight / 1024 + this.worldInsetY - this.cameraY;
    }

    /**
     * Clears all scoring state for a new match and starts three empty sets.
     */
    private void resetMatchState() {
        this.serveDone = false;
        this.pointCounter = 0;
        this.lastWinner = 0;
        this.deuceToggle = 0;
        this.matchOver = false;
        this.tiebreak = false;
        this.gamesWonByPlayer = 0;
        this.gamesWonByCpu = 0;
        this.serverSide = 0;
        this.pendingPoints = 0;
        this.setIndex = 0;
        this.playerPoints = 0;
        this.cpuPoints = 0;
        this.setScores = new byte[2][3];
    }

    /**
     * Checked every playing frame while the score is hidden; finishPoint decides whether the point
     * is over.
     */
    private void checkServeEnd() {
        if(!this.pointEnded) {
            this.finishPoint();
        }

    }

    /**
     * Ends a point once pointCounter reaches 2. The side in lastWinner scores (1 the CPU,
     * otherwise the player), all four players get command 1 and wake, a won game is added to the
     * set, the server is updated and the AI is told which side to take. pointCounter becomes -1,
     * so nothing is counted again until ballHit sets it to 0, and resultTime starts the one-second
     * pause before the player may continue.
     */
    private void finishPoint() {
        if(this.pointCounter >= 2) {
            if(this.lastWinner == 1) {
                ++this.cpuPoints;
            } else {
                ++this.playerPoints;
            }

            for(int side = 0; side < 2; ++side) {
                for(int player = 0; player < 2; ++player) {
                    this.manager.cells[side][player].onCommand(1);
                    this.manager.cells[side][player].wake();
                }
            }

            int winner;
            if((winner = this.checkGameWon()) != -1) {
                this.addPointToSet(winner);
            }

            this.updateServeSide();
            if(this.serverSide == 0) {
                this.manager.setChosenSide(0, 1);
                this.manager.setChosenSide(1, 1);
            } else {
                this.manager.setChosenSide(0, 0);
                this.manager.setChosenSide(1, 0);
            }

            this.pointEnded = true;
            this.resultTime = System.currentTimeMillis();
            this.pointCounter = -1;
        }
    }

    /**
     * Chooses the serving team. In normal games it follows the parity of serveCount: odd gives
     * team 0 and even team 1, so the serve changes every game. In a tiebreak the call made when
     * serveCount is 0 swaps the server; after that deuceToggle counts the calls and the server
     * swaps on the first of them and then on every call from the third on.
     */
    private void updateServeSide() {
        if(!this.tiebreak) {
            if(this.serveCount % 2 == 1) {
                this.manager.servingTeam = 0;
            } else {
                this.manager.servingTeam = 1;
            }
        } else if(this.serveCount == 0) {
            if(this.manager.servingTeam == 0) {
                this.manager.servingTeam = 1;
            } else {
                this.manager.servingTeam = 0;
            }
        } else {
            if(this.deuceToggle == 0 || this.deuceToggle >= 2) {
                if(this.manager.servingTeam == 0) {
                    this.manager.servingTeam = 1;
                } else {
                    this.manager.servingTeam = 0;
                }
            }

            ++this.deuceToggle;
        }

    }

    /**
     * Maps points to tennis calls: 0 '00', 1 '15', 2 '30', 3 '40', anything higher 'AD'. Every
     * result is two characters wide, which the columns of the score table depend on.
     */
    private static String scoreText(int points) {
        String text = "AD";
        if(points == 0) {
            text = "00";
        } else if(points <= 2) {
            text = "" + points * 15;
        } else if(points == 3) {
            text = "40";
        }

        return text;
    }

    /**
     * Builds three strings: a summary, and one fixed-width row per side for the table with a
     * 3-character label, 2 characters of points and 2 characters per set, 11 in all to match
     * menuColumnWidths. With 3 or more points each, a one-point lead shows AD against 40 and a tie
     * shows DEUCE; a tiebreak shows plain numbers padded to two characters. With 4 points to 3 for
     * the player and team 1 serving, the summary is 'AD - 40' and the rows start 'PL1AD' and
     * 'CPU40'.
     */
    private String[] buildScoreStrings() {
        String[] lines = new String[3];
        int difference = Math.abs(this.playerPoints - this.cpuPoints);
        String playerScore = scoreText(this.playerPoints);
        String cpuScore = scoreText(this.cpuPoints);
        String playerLabel = "PL1";
        String cpuLabel = "CPU";
        // When team 1 serves the player's score comes first in the summary, otherwise the CPU's.
        boolean sideOneServing = this.manager.servingTeam == 1;
        String summary;
        String playerRow;
        String cpuRow;
        if(!this.tiebreak) {
            if(this.playerPoints >= 3 && this.cpuPoints >= 3) {
                if(this.playerPoints > 3 && difference == 1) {
                    if(sideOneServing) {
                        summary = playerScore + " - 40";
                    } else {
                        summary = "40 - " + playerScore;
                    }

                    playerRow = playerLabel + playerScore;
                    cpuRow = cpuLabel + "40";
                } else if(this.cpuPoints > 3 && difference == 1) {
                    if(sideOneServing) {
                        summary = "40 - " + cpuScore;
                    } else {
                        summary = cpuScore + " - 40";
                    }

                    playerRow = playerLabel + "40";
                    cpuRow = cpuLabel + cpuScore;
                } else if(this.playerPoints > 4 && this.cpuPoints > 4) {
                    summary = "DEUCE";
                    playerRow = playerLabel + "40";
                    cpuRow = cpuLabel + "40";
                } else {
                    summary = "DEUCE";
                    playerRow = playerLabel + "40";
                    cpuRow = cpuLabel + "40";
                }
            } else {
                if(sideOneServing) {
                    summary = playerScore + " - " + cpuScore;
                } else {
                    summary = cpuScore + " - " + playerScore;
                }

                playerRow = playerLabel + playerScore;
                cpuRow = cpuLabel + cpuScore;
            }
        } else {
            summary = "" + this.playerPoints + " - " + this.cpuPoints;
            if(this.playerPoints < 10) {
                playerLabel = playerLabel + " ";
            }

            playerRow = playerLabel + this.playerPoints;
            if(this.cpuPoints < 10) {
                cpuLabel = cpuLabel + " ";
            }

            cpuRow = cpuLabel + this.cpuPoints;
        }

        // Set scores below 10 get a leading space so each takes two characters: 6 games become '
        // 6'.
        for(int set = 0; set < 3; ++set) {
            if(this.setScores[0][set] < 10) {
                playerRow = playerRow + " ";
            }

            playerRow = playerRow + this.setScores[0][set];
            if(this.setScores[1][set] < 10) {
                cpuRow = cpuRow + " ";
            }

            cpuRow = cpuRow + this.setScores[1][set];
        }

        lines[0] = summary;
        lines[1] = playerRow;
        lines[2] = cpuRow;
        return lines;
    }

    /**
     * Decides whether the point just played ended a game. In a normal game a side needs more than
     * 3 points and a lead of 2: 4-2 wins, 4-3 does not. In a tiebreak it needs 7 or more and a
     * lead of 2. On a win both point counts reset and lastWinner, the side that took the last
     * point, is returned; otherwise -1.
     */
    private int checkGameWon() {
        boolean won = false;
        int winner = -1;
        int difference = Math.abs(this.playerPoints - this.cpuPoints);
        if(!this.tiebreak) {
            if(this.playerPoints > 3 && difference >= 2) {
                won = true;
            } else if(this.cpuPoints > 3 && difference >= 2) {
                won = true;
            } else if(difference == 0 && this.playerPoints > 2) {
                // deuce, the game goes on
            }
        } else if((this.playerPoints >= 7 || this.cpuPoints >= 7) && difference >= 2) {
            won = true;
        }

        if(won) {
            winner = this.lastWinner;
            this.cpuPoints = 0;
            this.playerPoints = 0;
        }

        return winner;
    }

    /**
     * Adds a game for side, 0 being the player, to the current set. The set goes on while both
     * sides have fewer than 6 games or the lead is under 2, unless the total is 13, a 7-6 finish;
     * at 6-6 serveCount is at least 11, so a tiebreak starts. Otherwise the set ends: serveCount
     * restarts, the next set begins (at most the third), the sets are counted and the match may
     * end.
     */
    private void addPointToSet(int side) {
        ++this.setScores[side][this.setIndex];
        int difference = Math.abs(this.setScores[0][this.setIndex] - this.setScores[1][this.setIndex]);
        if((this.setScores[0][this.setIndex] < 6 && this.setScores[1][this.setIndex] < 6 || difference < 2) && this.setScores[0][this.setIndex] + this.setScores[1][this.setIndex] != 13) {
            if(this.serveCount >= 11 && difference == 0) {
                this.serveCount = 0;
                this.tiebreak = true;
                this.updateServeSide();
            }
        } else {
            this.serveCount = 0;
            if(this.setIndex + 1 < 3) {
                ++this.setIndex;
            }

            this.countSets();
            this.tiebreak = false;
        }

        if(this.tiebreak && difference > 2 && (this.cpuPoints >= 7 || this.playerPoints >= 7)) {
            if(this.setScores[0][this.setIndex - 1] > this.setScores[1][this.setIndex - 1]) {
                this.setScores[0][this.setIndex - 1] = 7;
                this.setScores[1][this.setIndex - 1] = 6;
            } else {
                this.setScores[0][this.setIndex - 1] = 6;
                this.setScores[1][this.setIndex - 1] = 7;
            }
        }

        ++this.serveCount;
    }

    /**
     * Counts the sets won by each side over all three sets. A set at 0-0 counts for neither side,
     * and a set in progress counts for whichever side leads it: 6-4, 3-6 and 0-0 give one set
     * each.
     */
    private void countSets() {
        this.gamesWonByPlayer = 0;
        this.gamesWonByCpu = 0;

        for(int set = 0; set < 3; ++set) {
            if(this.setScores[0][set] > this.setScores[1][set]) {
                if(this.setScores[0][set] != 0) {
                    ++this.gamesWonByPlayer;
                }
            } else if(this.setScores[1][set] != 0) {
                ++this.gamesWonByCpu;
            }
        }

        // Two sets won end the match.
        if(this.gamesWonByPlayer == 2 || this.gamesWonByCpu == 2) {
            this.endMatch();
        }

    }

    /**
     * Picks the screen shown after the match: 24 after a friendly match, 25 when the CPU won more
     * sets, and 22 otherwise. State 2 then leads back to the menus through state 3.
     */
    private void endMatch() {
        if(Bracket.friendlyMatch) {
            this.nextScreen = 24;
        } else if(this.gamesWonByPlayer < this.gamesWonByCpu) {
            this.nextScreen = 25;
        } else {
            this.nextScreen = 22;
        }

        this.setState(2);
    }

    /**
     * Loads the three sprite sets for a match and creates the ball and shadow sprites, after
     * setting the sprite clip to the canvas size. The court decides the palette column (courts 1
     * to 4 map to 1, 0, 2 and 3) and a random kit from 0 to 3 picks the row, giving palette index
     * kit * 4 + column. The back players take the next kit, so the two teams differ. An IO failure
     * stops the loading silently.
     */
    private void loadGameAssets() {
        try {
            setClipWidth(this.getWidth());
            setClipHeight(this.getHeight());
            int courtPalette = this.courtIndex - 1;
            if(this.courtIndex == 1) {
                courtPalette = 1;
            }

            if(this.courtIndex == 2) {
                courtPalette = 0;
            }

            int kit = Math.abs((new Random(System.currentTimeMillis())).nextInt() % 4);
            loadSpriteSet("/playerfront.bin", 0, kit * 4 + courtPalette);
            loadSpriteSet("/playerback.bin", 1, (kit + 1) % 4 * 4 + courtPalette);
            loadSpriteSet("/pelota.bin", 2, 0);
            // Both ids are spawned paused from set 2. setAnim then un-pauses them.
            this.ballSpriteId = spawnSprite(2);
            setAnim(this.ballSpriteId, 1);
            this.shadowSpriteId = spawnSprite(2);
            setAnim(this.shadowSpriteId, 0);
        } catch (IOException e) {
        }

    }

    /**
     * animTable is filled before BallQueue and AiController are built with this canvas; the
     * controller starts in state 5 and the scores are reset last.
     */
    private void createSceneObjects() {
        this.initTable();
        this.scene = new BallQueue(this);
        this.manager = new AiController(this);
        this.manager.setState(5, 0);
        this.resetMatchState();
    }

    private void releaseSceneObjects() {
        this.clearCourtData();
        this.scene.release();
        this.scene = null;
        this.manager.release();
        this.manager = null;
    }

    /**
     * Builds a match: first the court, which also releases the menu images, then the sprite
     * tables, the sprite sets and the game objects.
     */
    private void initGameWorld() {
        this.loadCourt();
        initSprites(spriteFormat, this);
        this.loadGameAssets();
        this.createSceneObjects();
    }

    /**
     * Pausing remembers the running state and switches to state 1 unless the match is already
     * paused; every other call restores the remembered state.
     */
    private void togglePause(boolean pause) {
        if(pause && nextState != 1) {
            this.savedState = nextState;
            this.setState(1);
        } else {
            this.setState(this.savedState);
        }

    }

    private void disposeCourt() {
        this.releaseSceneObjects();
        System.gc();
    }

    /**
     * One frame of play. State 0 moves straight to 4. In state 4 the ball queue advances and the
     * camera follows; while no score is shown the AI moves and the end of the point is checked.
     * After a point, 5 or FIRE held at least one second after the result starts the next point and
     * clears the keys.
     */
    private void updateInGame(int state) {
        switch(state) {
            case 0:
                this.setState(4);
                break;
            case 4:
                this.scene.tick();
                this.centerCamera();
                this.smoothCamera();
                if(!this.scoreShown) {
                    this.manager.updateAll();
                    this.checkServeEnd();
                }

                if(this.pointEnded && this.isHeld(272) && System.currentTimeMillis() - this.resultTime > 1000L) {
                    this.pointEnded = false;
                    this.sendAiEvent(3);
                    this.setState(4);
                    this.clearKeys();
                }
        }

    }

    /**
     * Draws the match: black in state 0; in state 4 the court, then the four players and the ball
     * in order of their y so that lower ones cover higher ones, and after a point the score table
     * unless the match is paused.
     */
    private void drawStateAt(Graphics g, int state) {
        switch(state) {
            case 0:
                fillColorRect(g, 0, 0, 0, this.screenWidth(), this.screenHeight());
                break;
            case 4:
                this.drawCourt(g);
                if(depthOrder == null) {
                    depthOrder = new int[5];
                }

                // Positions are fixed point with 8 fraction bits; the integer part is the sort
                // key.
                depthOrder[0] = this.manager.cells[0][0].posY >> 8;
                depthOrder[1] = this.manager.cells[0][1].posY >> 8;
                depthOrder[2] = this.manager.cells[1][0].posY >> 8;
                depthOrder[3] = this.manager.cells[1][1].posY >> 8;
                depthOrder[4] = this.scene.balls[this.scene.currentBall].posY >> 8;
                int nearest = -1;

                // draw back to front
                for(int drawn = 0; drawn < 5; ++drawn) {
                    int lowest = 65535;

                    for(int i = 0; i < 5; ++i) {
                        if(depthOrder[i] < lowest) {
                            nearest = i;
                            lowest = depthOrder[i];
                        }
                    }

                    // Setting the drawn item to 65535 keeps it out of later passes. Indices 0 to 3
                    // map to cells[index >> 1][index & 1], and index 4 to the ball queue.
                    depthOrder[nearest] = 65535;
                    switch(nearest) {
                        case 4:
                            this.scene.draw(g);
                            break;
                        default:
                            this.manager.cells[nearest >> 1][nearest & 1].draw(g);
                    }
                }

                g.setClip(0, 0, this.getWidth(), this.getHeight());
                // scoreShown stays true while the result is up and is cleared once play resumes,
                // which lets updateInGame run the AI again.
                if(this.pointEnded) {
                    if(nextState != 1) {
                        this.drawScoreTable(g, 16);
                    }
                } else {
                    this.scoreShown = false;
                }
        }

    }

    /**
     * Called by Racer after every shot. The bounce count restarts, and the side that made the
     * shot, told by the ball's direction, wins the point if the ball bounces twice: a negative
     * velY comes from the near half (team 1, the player, lastWinner 0), a positive one from the
     * computer's half.
     */
    public final void ballHit(int shotType) {
        this.pointCounter = 0;
        this.lastWinner = this.scene.currentBall().velY < 0 ? 0 : 1;
    }

    /**
     * Forwards an event number to the AI controller; updateInGame sends 3 when a new point starts.
     */
    public final void sendAiEvent(int event) {
        this.manager.onEvent(event);
    }

    /**
     * Draws the score: both side rows with their set columns at the start of a game (both at 0) or
     * while paused, and only the summary otherwise. placement 1 centres the table vertically; any
     * other value puts it a fifth of the way down, 41 pixels on a 208 pixel screen. Setting
     * scoreShown keeps the AI still until play resumes.
     */
    private void drawScoreTable(Graphics g, int placement) {
        this.scoreShown = true;
        String[] lines = this.buildScoreStrings();
        int lineCount;
        boolean summaryOnly;
        if(this.playerPoints == 0 && this.cpuPoints == 0 || nextState == 1) {
            lines[0] = null;
            lineCount = 2;
            summaryOnly = false;
        } else {
            lines[1] = null;
            lines[2] = null;
            lineCount = 1;
            summaryOnly = true;
        }

        g.setFont(this.fonts[0]);
        int lineHeight = fontHeight(this.fonts[0]);
        int top;
        if(placement == 1) {
            top = (this.getHeight() - lineHeight * (lineCount + 1)) / 2;
        } else {
            top = this.getHeight() / 5;
        }

        if(summaryOnly) {
            // The summary box is a quarter wider than its text and centred.
            int width = this.fonts[0].stringWidth(lines[0]) * 5 / 4;
            int left = (this.getWidth() - width) / 2;
            drawFrame(g, left, top, width, lineHeight + 8);
            g.setColor(16777215);
            this.drawAlignedText(g, lines[0], left, top + 4, width, lineHeight, 1, 1);
            return;
        }

        // The table is 11 widths of 'M' wide, one per row character. Each column gets as many
        // widths as its menuColumnWidths count, 3 for the label and 2 for the points and each set,
        // and its substring is centred in it.
        int charWidth = this.fonts[0].stringWidth("M");
        int width = charWidth * 11;
        drawFrame(g, (this.getWidth() - width) / 2, top, width, lineHeight * lineCount + 16);
        g.setColor(16777215);
        int lineIndex = 0;

        for(int row = 0; row < lineCount; ++row) {
            while(lines[lineIndex] == null) {
                ++lineIndex;
            }

            int start = 0;
            int x = (this.getWidth() - width) / 2;

            for(int column = 0; column < this.menuColumnWidths.length; ++column) {
                this.drawAlignedText(g, lines[lineIndex].substring(start, start + this.menuColumnWidths[column]), x, top + 4 + (lineHeight + 8) * row, this.menuColumnWidths[column] * charWidth, lineHeight, 1, 1);
                start += this.menuColumnWidths[column];
                x += this.menuColumnWidths[column] * charWidth;
            }

            ++lineIndex;
        }

        int lineX = (this.getWidth() - width) / 2;
        g.setColor(11429225);
        // A separator under the first row and a vertical line after each column; the vertical
        // lines are sized for two rows.
        g.drawLine(lineX, top + lineHeight + 8, lineX + width, top + lineHeight + 8);

        for(int column = 0; column < this.menuColumnWidths.length; ++column) {
            int columnWidth = this.menuColumnWidths[column] * charWidth;
            g.drawLine(lineX + columnWidth, top, lineX + columnWidth, top + lineHeight * 2 + 16 - 1);
            lineX += columnWidth;
        }

    }

    /**
     * Update for mode 6. State 3 leaves the match: the court and game objects are freed, the menu
     * images reloaded and nextScreen entered. Otherwise the pause key, the 0x20 bit or '#' under a
     * PadelMidlet flag, pauses the match with the main menu noted as the next screen; state 2
     * moves on to 3; paused frames run the pause menu on screen 3.
     */
    private void updateState() {
        if(nextState == 3) {
            this.disposeCourt();
            this.loadUiImages();
            this.jumpToScreen(this.nextScreen);
        } else {
            if((this.isHeld(32) && !PadelMidlet.nokia6680 || this.isHeld(32768) && PadelMidlet.nokia6680) && nextState != 1) {
                this.nextScreen = 1;
                this.togglePause(true);
            }

            if(nextState != 1) {
                switch(nextState) {
                    case 2:
                        this.setState(3);
                        break;
                    default:
                        this.updateInGame(nextState);
                        break;
                }
            } else if(this.screen == 3) {
                // Here updateMenuInput runs before handleMenuKeys, so a selection made in the
                // pause menu takes effect in the following frame.
                this.updateMenuInput();
                this.handleMenuKeys();
            }
        }

    }

    /**
     * Paint for mode 6. The first paint after pausing loads screen 3, the pause menu, and setting
     * nextScreen to 3 keeps it from being reloaded on later paints. While ending, the saved state
     * is drawn; while leaving, a wait message shows.
     */
    private void drawPhase(Graphics g) {
        switch(nextState) {
            case 1:
                if(this.nextScreen != 3) {
                    this.nextScreen = 3;
                    this.screen = 3;
                    this.loadCursorImage();
                    this.enterScreen(g, this.nextScreen);
                }

                this.drawDialog(g);
                this.drawScoreTable(g, 16);
                break;
            case 2:
                this.drawStateAt(g, this.savedState);
                break;
            case 3:
                this.drawWaitScreen(g, false);
                break;
            case 5:
                this.drawStateAt(g, nextState);
                break;
            default:
                this.drawStateAt(g, nextState);
        }

    }

    /**
     * Runs during paint in mode 3: reads the pending screen, then moves to mode 4, the menus,
     * after the usual two idle frames.
     */
    private void enterPendingScreen(Graphics g) {
        this.enterScreen(g, this.nextScreen);
        this.enterState(4);
        this.resetKeys();
    }

    /**
     * Title screen with a blinking prompt drawn twice: a black copy one pixel right and down as a
     * shadow, then the white text.
     */
    private void drawPressKeyScreen(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.uiImages[1], this.getWidth() / 2 - this.uiImages[1].getWidth() / 2, this.getHeight() / 2 - this.uiImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(menuFont());
        g.setColor(0);
        this.drawBlinkText(g, "Pulsa una tecla", this.getWidth() / 2 + 1, this.getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(16777215);
        this.drawBlinkText(g, "Pulsa una tecla", this.getWidth() / 2, this.getHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.uiImages[2], this.getWidth() / 2 - this.uiImages[2].getWidth() / 2, this.getHeight() / 2 - this.uiImages[2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Intro update: 5, FIRE or the 0x40 key skips to the title at once; otherwise delayFrames
     * moves on after about five seconds.
     */
    private void waitForInput() {
        this.delayFrames(2, 5000);
        if(this.isHeld(272) || this.isHeld(64)) {
            this.enterState(2);
            this.consumeKey(272);
            this.consumeKey(64);
        }

    }

    /**
     * The game world is built before the keys are reset, and mode 6 follows after two idle frames.
     */
    private void startNewGame() {
        this.initGameWorld();
        this.resetKeys();
        this.enterState(6);
    }

    private void drawWaitScreen(Graphics g, boolean withBackground) {
        if(withBackground) {
            g.drawImage(this.uiImages[0], this.getWidth() / 2 - this.uiImages[0].getWidth() / 2, this.getHeight() / 2 - this.uiImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }

        this.drawCenteredText("Espera, por favor...", this.centerX, this.centerY, g);
    }

    private static Font menuFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Construction order matters: nextScreen is -1 while loadUiImages runs so the title and intro
     * images are loaded, computeSizes inside initLayout needs those images, and the script table
     * must be read before any screen is entered. The game starts in mode 7 with mode 0, the intro,
     * as its target.
     */
    public PadelCanvas(PadelMidlet owner) {
        System.currentTimeMillis();
        this.waitFrames = -1;
        this.pointEnded = false;
        this.scoreShown = false;
        this.flashOn = true;
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.cursorIndex = 0;
        this.wrapLineCount = 0;
        this.visibleLines = 0;
        this.scrollOffset = 0;
        this.wrapScroll = 0;
        this.dialogIndex = -1;
        this.scrollPos = 0;
        this.visibleRowCount = 0;
        this.totalRows = 0;
        this.topMargin = 0;
        this.usableHeight = 0;
        this.scoreCellHeight = 0;
        this.scoreCellWidth = 0;
        this.arrowWidth = 0;
        this.arrowHeight = 0;
        this.arrowVWidth = 0;
        this.arrowVHeight = 0;
        this.cursorHWidth = 0;
        this.cursorHHeight = 0;
        this.leftArrowTimer = 0;
        this.rightArrowTimer = 0;
        this.topArrowTimer = 0;
        this.bottomArrowTimer = 0;
        this.courtIndex = -1;
        // Widths, in characters, of the score table columns built by buildScoreStrings: 3 for the
        // label, then 2 each for the points and the three sets.
        this.menuColumnWidths = new int[]{3, 2, 2, 2, 2};
        this.loadTeamNames();
        this.levelIndex = 1;
        instance = this;
        this.setFullScreenMode(true);
        this.initFonts();
        this.addFont(menuFont());
        this.nextScreen = -1;
        this.loadUiImages();
        this.initLayout();
        PadelMidlet.midlet.loadRecord();
        this.beginScript("/menusBody.bin");
        this.loadScriptTable();
        this.nextScreen = 1;
        spriteFormat = 170;
        songStarted = false;
        this.clearKeys();
        this.enterState(0);
        this.initSongs();
    }

    /**
     * Branches on mode: with update set it runs the logic for run(), otherwise the drawing for
     * paint. Mode 0 is the intro, 2 the title, 3 loads a screen, 4 the menus, 5 starts a match and
     * 6 plays it; mode 7 waits between modes, and mode 1 does nothing.
     */
    private void drawState(boolean update, Graphics g) {
        switch(mode) {
            case 0:
                if(update) {
                    this.drawTitle();
                } else {
                    this.drawSplash(g);
                }
                break;
            case 1:
            default:
                break;
            case 2:
                if(update) {
                    this.showLoadingTick();
                } else {
                    this.drawPressKeyState(g);
                }
                break;
            case 3:
                if(!update) {
                    this.drawEnterScreen(g);
                }
                break;
            case 4:
                if(update) {
                    this.updateCourt();
                } else {
                    this.drawMainScreen(g);
                }
                break;
            case 5:
                if(update) {
                    this.updateResult();
                } else {
                    this.drawWaitState(g);
                }
                break;
            case 6:
                if(update) {
                    this.updateState();
                } else {
                    this.drawPhase(g);
                }
                break;
            case 7:
                // wait two idle frames before switching state
                if(!this.hasPressed() && !this.hasPressed()) {
                    // When fadeCounter reaches 2 the target mode is entered with the keys cleared.
                    ++fadeCounter;
                    if(fadeCounter == 2) {
                        mode = returnState;
                        this.resetKeys();
                    }
                } else {
                    // Any new press starts the count again, so only two idle frames in a row
                    // complete the switch.
                    fadeCounter = 0;
                }
        }

    }

    private static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * The canvas reports a fixed 176 by 208 size; every layout computation in this class uses
     * these values, whatever the display size is.
     */
    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

    /**
     * Screen size used by the camera and court code; it equals the canvas size.
     */
    private int screenWidth() {
        return this.getWidth() - 0;
    }

    private int screenHeight() {
        return this.getHeight() - 0;
    }

    /**
     * Key events only record bits; run latches them at the start of the next frame.
     */
    public final void keyPressed(int keyCode) {
        this.updateKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        this.updateKeyState(keyCode, false);
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    /**
     * Starts the first frame on a new thread; from then on run re-queues itself with callSerially.
     */
    public final void startThread() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Runs one frame. After a 20 ms sleep it tops the frame up to 66 ms since the previous one,
     * about 15 frames per second: if 40 ms have passed it sleeps 26 more. It then latches the
     * keys, runs the update and asks for a repaint. callSerially runs the next frame after pending
     * repaints are served, so paint happens between updates, and the frames stop being scheduled
     * once an exit is requested.
     */
    public final void run() {
        ++frameCount;
        this.updateBlink();

        try {
            Thread.yield();
        } catch (Exception e) {
        }

        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }

        now = System.currentTimeMillis();
        if(this.lastFrameTime != 0L) {
            frameMillis = (int)(now - this.lastFrameTime);
            if(frameMillis < 66) {
                try {
                    Thread.sleep(66 - frameMillis);
                } catch (Exception e) {
                }
            }
        }

        this.lastFrameTime = System.currentTimeMillis();
        this.latchKeys();
        this.drawState(true, (Graphics)null);
        this.repaint();
        if(!this.exitRequested) {
            Display.getDisplay(PadelMidlet.midlet).callSerially(this);
        }

        if(this.exitRequested) {
            PadelMidlet.midlet.exitGame();
        }

    }

    public final void paint(Graphics g) {
        this.drawState(false, g);
    }

    private void drawTitle() {
        this.waitForInput();
    }

    private void drawSplash(Graphics g) {
        this.drawIntro(g);
    }

    /**
     * Title update: starts the music once, moves to the menus on any new press, and otherwise
     * after about five seconds.
     */
    private void showLoadingTick() {
        this.playSongForState(0);
        if(this.hasPressed()) {
            this.enterState(3);
        }

        this.delayFrames(3, 5000);
    }

    private void drawPressKeyState(Graphics g) {
        this.drawPressKeyScreen(g);
    }

    private void drawEnterScreen(Graphics g) {
        this.enterPendingScreen(g);
    }

    /**
     * Menu update: handleMenuKeys runs first, so a selection sets actionPressed and
     * updateMenuInput acts on it in the same frame.
     */
    private void updateCourt() {
        this.handleMenuKeys();
        this.updateMenuInput();
    }

    private void drawMainScreen(Graphics g) {
        this.drawScreen(g);
    }

    /**
     * Stops the music before the match is loaded.
     */
    private void updateResult() {
        this.stopSongIfPlaying();
        this.startNewGame();
    }

    private void drawWaitState(Graphics g) {
        this.drawWaitScreen(g, true);
    }

    /**
     * Frame timer. The first call arms it with millis / 66 frames, 75 for 5000 ms; later calls
     * count down, and the call that finds 0 enters state. enterState sets the counter to -1, but
     * the re-arm on the following line sets it to the full count again, so the next mode's timer
     * starts at 75.
     */
    private void delayFrames(int state, int millis) {
        if(this.waitFrames <= 0) {
            if(this.waitFrames == 0) {
                this.enterState(state);
            }

            this.waitFrames = millis / 66;
        } else {
            --this.waitFrames;
        }

    }

    /**
     * Starts a mode change: mode 7 waits for two idle frames and then enters state. The match
     * sub-state goes back to 0 and the frame timer is disarmed.
     */
    private void enterState(int state) {
        mode = 7;
        returnState = state;
        nextState = 0;
        this.waitFrames = -1;
        fadeCounter = 0;
    }

    /**
     * Changes only the match sub-state, without the wait of mode 7, and disarms the frame timer.
     */
    private void setState(int state) {
        nextState = state;
        this.waitFrames = -1;
    }

    /**
     * Starts the song only while music is on and only once, until stopSongIfPlaying or the restart
     * countdown clears songStarted.
     */
    private void playSongForState(int index) {
        if(!songStarted && Bracket.musicOff == 0) {
            this.playSongIndex(index);
            songStarted = true;
        }

    }

    private void stopSongIfPlaying() {
        if(songStarted) {
            this.stopPlayerLoop();
            songStarted = false;
            this.messageTimer = 0;
        }

    }

    /**
     * Toggles blinkOn every 500 ms; run calls this each frame.
     */
    private void updateBlink() {
        if(this.blinkOn) {
            if(System.currentTimeMillis() > this.lastBlinkTime + 500L) {
                this.blinkOn = false;
                this.lastBlinkTime = System.currentTimeMillis();
            }
        } else if(System.currentTimeMillis() > this.lastBlinkTime + 500L) {
            this.blinkOn = true;
            this.lastBlinkTime = System.currentTimeMillis();
        }

    }
}
