/*
 * Runs a small tile-map role-playing game on a 128x128 full-screen canvas, keeping almost all game
 * state in static fields that drawing, key handling and a timer tick share. A java.util.Timer
 * created by setScreen(11) fires every 83 ms. Each tick advances animFrame and playTime, moves the
 * player on the map screen, steps battle turns and asks for repaints, while paint and the key
 * callbacks each branch on screenId. Screen changes go through enterScreen, which shows a loading
 * screen, drops images, then calls setScreen on a short-lived thread that builds the new screen
 * with initLevel or initBattle. Images, maps and monster tables come from bundled resource files,
 * and run() performs one HTTP form POST for the score upload on gameThread.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending the Nokia FullCanvas lets it draw over the whole display. Implementing Runnable lets
 * run() serve as the body of the score upload thread kept in gameThread.
 */
public final class GameEngine extends FullCanvas implements Runnable {
    /**
     * The thread running run(). run() compares the current thread with this field at each step and
     * returns quietly once they differ, so clearing the field (as the cancel key on screen 51
     * does) or replacing it abandons a request in progress.
     */
    public Thread gameThread;
    /**
     * Status line drawn by drawScreen(6). While phase is 1 it is overwritten with "Loading ..." on
     * every paint.
     */
    public String message = "";
    /**
     * Second text on screen 51, drawn in the large font at y 44 unless counter is 1; run() puts
     * the rank or "Please wait..." here.
     */
    public String detailText = "";
    /**
     * Longer text on screen 51, word-wrapped near 21 characters by drawScreen(6). It holds the
     * server text after the '|' or, after a failure, the "email" application property.
     */
    public String bodyText = "";
    // 1 = send phone number, 2 = verify password, 3 = upload score
    public int mode = 1;
    // --- Engine state ---
    public static boolean[] enemyHitFlags = new boolean[3];
    /**
     * One flag per party member, set by resolveTurn when a magic attack hits that member;
     * drawBattleScene uses it to show the damage and clears both flags once animTimer is 0.
     */
    public static boolean[] heroHitFlags = new boolean[2];
    public int frameCounter = 0;
    /**
     * Sent as the "f" field of a mode 3 upload and set to 0 after a mode 3 reply. drawScreen(6)
     * reads it: 1 hides detailText and lifts bodyText 12 pixels, 2 hides bodyText.
     */
    public int counter = 1;
    public boolean requestFailed;
    public MainMidlet midlet;
    /**
     * Holds the phone number, password, player name, the two times in scores[0] and scores[1], and
     * the saved game in stats. setScreen(11) replaces the default instance with one built from the
     * "gid" and "uid" application properties.
     */
    public HighScore highScore;
    /**
     * Current stage map, rebuilt by initLevel and set to null by releaseResources. handleAction
     * and updateStageTiles edit tiles[row][column] directly to open paths and flip switches.
     */
    public static TileMap map;
    public Timer timer;
    /**
     * True once bossTiles holds the stage 7 switch cells read on entry. initLevel clears it on a
     * normal entry to stage 7 so a new snapshot is taken, while resuming after a battle keeps the
     * snapshot made before the fight.
     */
    public static boolean bossTilesSaved = false;
    /**
     * Ten tile values copied from fixed map cells before a battle on backgroundType 7.
     */
    // tile values written onto the stage 7 map
    public static byte[] bossTiles = new byte[10];
    /**
     * Created in setScreen(11). Every play, stop and enable call sits in a try block, so a sound
     * call made before it exists ends in a caught exception rather than a crash.
     */
    public static SoundPlayer soundPlayer;
    /**
     * paint stores the Graphics it receives here so the static drawing helpers can reach it; it
     * only holds a usable handle during a paint call.
     */
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * The walking sprite, created by initLevel and set to null by releaseResources. Its x and y
     * are pixels; dividing by 16 gives the tile column and row.
     */
    public static Sprite player;
    /**
     * Three bitmap fonts read once in the constructor. drawText cuts glyphs of 5x5, 7x7 and 13x10
     * pixels out of them, ten glyphs per row.
     */
    public static Image fontTiny;
    public static Image fontSmall;
    public static Image fontLarge;
    // Image Storage
    public static Image background;
    /**
     * Drawn through small clips so one image holds several 7x7 frames; the x offset of the draw
     * picks the frame.
     */
    public static Image cursorImage;
    public static Image partyImage;
    public static Image barImage;
    public static Image damageImage;
    public static Image iconImage;
    /**
     * Three effect images loaded by initBattle. Index 1 is drawn once over a hit target, while 0
     * and 2 are drawn as three randomly scattered copies on each paint.
     */
    public static Image[] effectImages;
    /**
     * One image per enemy position, chosen in initBattle from column 0 of that enemy's monsterData
     * row.
     */
    public static Image[] monsterImages;
    /**
     * Text shared by dialogs, scrolling screens and skill and item descriptions. In dialogs
     * element 0 is the title; onKeyPress compares it with == against string literals, so titles
     * must be assigned from those same literals, as loadDialog and handleAction do.
     */
    public static String[] dialogLines;
    /**
     * Set when every enemy HP slot or both party HP values reach 0, or by a successful escape;
     * drawBattleScene shows the result once animTimer is also 0.
     */
    public static boolean battleOver;
    /**
     * While set, the map screen draws the dialog box, holds the player still and routes FIRE, 5
     * and the left soft key to closing the dialog.
     */
    public static boolean dialogOpen;
    /**
     * Marks a dialog that asks a question (shop or save point). The left soft key then opens the
     * shop or the menu, and the menu's Save entry only writes a save while this is still true.
     */
    public static boolean confirmOpen;
    /**
     * Set by advanceState(int) when an exit leads to another stage; the next timer tick saves the
     * player position and re-enters screen 90.
     */
    public static boolean stageChanged;
    /**
     * Makes the next initLevel put the player back at cursorX/cursorY instead of at a stage
     * entrance. Battles set it before they start, and initLevel clears it after use.
     */
    public static boolean resumeInPlace;
    /**
     * The timer tick skips all game updates and repaints while this is true; setScreen, the menus
     * and hideNotify set it.
     */
    public static boolean paused;
    /**
     * First party member: [0] HP, [1] MP, [2] experience, [3] level. Maxima, attack, defence and
     * the next level threshold come from the level through getStat codes 5 to 9.
     */
    public static int[] stats;
    /**
     * Second party member with the same four-value layout as stats; getStat codes 11 to 19 read
     * it.
     */
    public static int[] allyStats;
    // item counts
    public static int[] charges;
    /**
     * Eight story counters saved with the game. [0] and [1] mark one-time gifts on stages 1 and 2,
     * and [2] is the stage 3 flower chain, raised from 0 to 4 in order.
     */
    public static int[] storyFlags;
    /**
     * Two ints per enemy position i (0 to 2): element 2*i is the row in monsterData and 2*i+1 its
     * current HP. A 0 in element 1, 3 or 5 means that enemy is down.
     */
    public static int[] enemySlots;
    /**
     * Column 0 is the key used for sprites, behavior, attack and HP rolls. Column 1 is the HP
     * maximum, and column 2 is base damage.
     */
    // per-level monster table
    public static int[][] monsterData;
    /**
     * In battle 0 shows the command wheel, 1 the skill list and 2 the item list; drawStatusMenu
     * also uses 1 to list skills instead of items outside battle.
     */
    public static int pageMode;
    /**
     * 1 for the first party member, 2 for the second; selects whose stats, skills and descriptions
     * the lists show.
     */
    public static int activeCharacter;
    /**
     * Number of nonzero slots in charges, or 9 while the shop's buy list shows every item; list
     * cursors wrap at this value.
     */
    public static int itemCount;
    /**
     * 0 and 1 are the two party members' turns, 2 to 4 the turns of enemy positions 0 to 2, and 5
     * or 6 hand play back to member 0 or 1 at the next turn step.
     */
    public static int turnState;
    /**
     * Selected battle command: 0 Attack, 1 Special, 2 Item, 3 Run.
     */
    public static int menuCursor = 0;
    /**
     * initBattle sets this to 3.
     */
    public static int enemyCount;
    /**
     * Cursor in whichever list is open. Battle code also reuses it to hold random rolls and the
     * target chosen by advanceState.
     */
    public static int listCursor;
    /**
     * Counts down on timer ticks while a battle animation plays. Battle input is ignored until it
     * reaches 0, and drawBattleScene picks frames from its value.
     */
    public static int animTimer;
    /**
     * 0 while choosing a command, 1 to 3 for enemy positions 0 to 2, 4 for the first party member
     * and 5 for the second.
     */
    public static int targetIndex;
    // Shield turns; set to 3 when the shield is cast
    public static int armorCharges;
    /**
     * Step per key in pixels: smallStep for the slower key types, largeStep for type 1.
     */
    public static int smallStep = 4;
    public static int largeStep = 8;
    /**
     * Amount chosen in the shop; reset to 0 after each purchase, sale or step back.
     */
    public static int quantity;
    /**
     * Pixel offset of the scrolling text: 0 or negative, in steps of linesPerPage * lineHeight,
     * which is 80.
     */
    public static int scrollY;
    /**
     * Scrolling moves linesPerPage rows of lineHeight pixels each, 80 per page.
     */
    public static int linesPerPage = 10;
    public static int lineHeight = 8;
    /**
     * Id of a skill chosen but not yet aimed (13, 15, 16 or 17), or 0. handleBattleKey treats 13
     * and above as a pending skill when a target is confirmed.
     */
    public static int battleRound;
    /**
     * Raised on every timer tick and wrapped to 0 at 9999; blinking text, cursor wobble and the
     * playTime clock all derive from it.
     */
    public static int animFrame;
    /**
     * Current screen: 11 title splash, 12 title menu, 20 closing screen, 21 about, 30 and 31
     * loading, 50 high score, 51 score upload, 60 instructions, 61 story, 90 map and 91 battle.
     */
    public static int screenId;
    /**
     * Row in the title menu (0 to 6) or in the in-game menu (0 to 7).
     */
    public static int selectedIndex;
    /**
     * Capped at 9999999 wherever battles or sales add to it.
     */
    public static int gold;
    /**
     * Paints left for the "Received" banner; set to 15 and lowered by one on each map paint.
     */
    public static int actionTimer;
    /**
     * How the coming battle was started: 2 random (set by initLevel), 1 the boss dialog, 3 and 4
     * scripted fights; initBattle turns it into 10 on stage 7. Victory rewards depend on it.
     */
    public static int battleResult;
    /**
     * Player pixel position saved before battles, stage changes and teleports; initLevel creates
     * the sprite there and the full map view draws its marker from it.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * On screen 90: 0 walking, 1 in-game menu, 2 shop. In the battle lists it selects an error
     * overlay from 1 to 3.
     */
    public static int cursorPos;
    /**
     * State of the in-game menu and the shop, read by onMenuKey and drawCurrentScreen. Battle code
     * also stores a revive item's strength in it, 1 or 2.
     */
    public static int itemKind;
    /**
     * Which "Received" banner to show, 1 to 5.
     */
    public static int eventId;
    /**
     * Seconds of play, raised every 12 ticks, which at 83 ms a tick is close to one second.
     */
    public static int playTime;
    /**
     * Drives the rotation of the four command icons. Turning the wheel sets it to 0, the tick adds
     * 5 while it is below 10, and battle keys are ignored until it reaches 10; initBattle starts
     * it at 15 so the wheel is still.
     */
    public static int frameLimit;
    /**
     * Paints left on the result panel; starts at 30 and drops by one on each paint.
     */
    public static int resultTimer;
    /**
     * Who is acting in the current animation: party index 0 or 1, or an enemy's turnState 2 to 4;
     * set to -1 when animTimer reaches 0.
     */
    public static int lastState;
    /**
     * Target of the current animation: 1 and 2 for the party members, 3 to 5 for enemy positions 0
     * to 2.
     */
    public static int animKind;
    /**
     * Kind of the current battle animation: 1 plain hit, 2 critical, 3 to 7 enemy specials, 13 to
     * 21 party skills and items; set to -1 when animTimer reaches 0.
     */
    public static int actionType;
    /**
     * The number drawn over whoever was hit last.
     */
    public static int lastDamage;
    /**
     * Direction the command wheel turns: 0 after the left key, 1 after the right key.
     */
    public static int facing;
    /**
     * turnState saved when a skill is chosen, so the caster is recorded as lastState once the
     * target is confirmed.
     */
    public static int pendingTurn;
    /**
     * Hits on the first member still to be halved; the guard skill (15) sets 3.
     */
    public static int heroGuard;
    /**
     * Same as heroGuard for the second member.
     */
    public static int allyGuard;
    /**
     * Experience each member gets from a won battle, computed by initBattle.
     */
    public static int expGain;
    public static int reserved;
    /**
     * Story progress counter that unlocks tiles, skills and dialogs, rising from 1 to about 54. -1
     * tells initLevel to restore the save and -2 to start a new game.
     */
    public static int encounterId;
    /**
     * Current stage, 1 to 7; selects the map, the tile set, the monster table and the battle
     * backdrop.
     */
    public static int backgroundType;
    /**
     * Side-quest counter from 0 to 12 raised by talking to certain characters in order; at 12
     * every battle gives 500 experience.
     */
    public static int plotStep;
    /**
     * Title menu entries in selectedIndex order; entry 2 is rewritten by toggleSound.
     */
    public static String[] menuLabels;
    public static String[] itemNames;
    /**
     * Parsed with Integer.parseInt on every shop paint and purchase, so each entry must be a
     * decimal integer string.
     */
    public static String[] itemPrices;

    /**
     * Sets up the menu and shop tables and loads the three fonts; the timer, sound player and save
     * data are created later by setScreen(11).
     */
    public GameEngine(MainMidlet midlet) {
        this.midlet = midlet;
        menuLabels = new String[]{"Load Game", "New Game", "Sound Off", "Instructions", "High Score", "About", "Exit"};
        itemNames = new String[]{"Potion", "Mi-Potion", "Hi-Potion", "Ether", "Mi-Ether", "Hi-Ether", "Elixer", "Revive", "Full Revive"};
        itemPrices = new String[]{"30", "200", "500", "30", "200", "500", "3000", "2000", "5000"};
        plotStep = 0;
        playTime = 0;
        resumeInPlace = false;
        paused = false;
        // Drops all shared images and map state before the fonts load, so a new canvas starts from
        // empty shared fields.
        releaseResources();
        try {
            // Each font is read from /d.dat at a fixed byte offset. loadImage returns null after a
            // read error, so a missing font leaves the field null.
            fontTiny = loadImage(384L);
            fontSmall = loadImage(4481L);
            fontLarge = loadImage(15388L);
        } catch (Exception ex) {
            // missing images leave the fonts unset
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        // Every drawing helper reads the static field, so it has to be set before anything is
        // drawn.
        GameEngine.graphics = graphics;
        // All layout in this class assumes a 128x128 screen.
        graphics.setClip(0, 0, 128, 128);
        // Screens 30/31 show loading text, 11/12 the title, 20/21 the closing and about pages,
        // 50/51 the score pages, 60/61 the scrolling text, 90 the map and 91 the battle.
        switch (screenId) {
            case 11:
            case 12:
                this.drawScreen(2);
                break;
            case 20:
            case 21:
                this.drawScreen(1);
                break;
            case 30:
            case 31:
                this.drawScreen(4);
                break;
            case 50:
                this.drawScreen(5);
                break;
            case 51:
                this.drawScreen(6);
                break;
            case 60:
            case 61:
                this.drawScreen(3);
                break;
            case 90:
                this.drawCurrentScreen();
                break;
            case 91:
                this.drawBattleScene();
            default:
                break;
        }
    }

    /**
     * Draws the status panel used by the in-game menu and by the battle skill and item lists:
     * name, level, HP, MP and experience of activeCharacter, then either the skill list (pageMode
     * 1) or the item grid, with a two-line description at the bottom.
     */
    private void drawStatusMenu() {
        graphics.setColor(111, 96, 73);
        graphics.fillRect(0, 0, 128, 128);
        drawBevelTile(graphics, 1, 1, 126, 32, 20);
        drawBevelTile(graphics, 1, 34, 126, 61, 20);
        drawBevelTile(graphics, 1, 96, 126, 20, 20);
        drawBevelTile(graphics, 1, 117, 126, 10, 20);
        drawText(graphics, "Use", 3, 119, 2, 0);
        drawText(graphics, "Back", 125, 119, 2, 2);
        graphics.setClip(0, 0, 128, 128);
        drawText(graphics, "STATUS", 4, 2, 3, 0);
        // getStat codes 1 to 9 read the first member and 11 to 19 the second, so adding 10
        // switches member.
        int statOffset;
        if (activeCharacter == 1) {
            drawText(graphics, "Name : Oitar", 5, 19, 1, 0);
            statOffset = 0;
        } else {
            drawText(graphics, "Name : Ling", 5, 19, 1, 0);
            statOffset = 10;
        }

        drawText(graphics, new StringBuffer().append("LEVEL ").append(getStat(4 + statOffset)).toString(), 5, 13, 1, 0);
        drawText(graphics, new StringBuffer().append("HP : ").append(getStat(1 + statOffset)).append("/").append(getStat(5 + statOffset)).toString(), 55, 13, 1, 0);
        drawText(graphics, new StringBuffer().append("MP : ").append(getStat(2 + statOffset)).append("/").append(getStat(6 + statOffset)).toString(), 55, 19, 1, 0);
        drawText(graphics, new StringBuffer().append("EXP: ").append(getStat(3 + statOffset)).append("/").append(getStat(9 + statOffset)).toString(), 55, 25, 1, 0);
        drawText(graphics, "DESC", 3, 95, 2, 0);
        if (pageMode == 1) {
            // The highlight bar is drawn only when at least one skill is unlocked: the first
            // member needs encounterId above 4, the second a level above 10.
            if (encounterId > 4 && activeCharacter == 1 || allyStats[3] > 10 && activeCharacter == 2) {
                graphics.setColor(150, 150, 150);
                graphics.fillRect(3, 48 + listCursor * 7, 121, 8);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(4, 49 + listCursor * 7, 119, 6);
            }

            if (activeCharacter == 1) {
                // Skills unlock one by one: the first member's at encounterId 5, 30, 31 and 45,
                // the second's at levels 11 and 36. handleBattleKey and onMenuKey wrap their
                // cursors with the same limits.
                if (encounterId > 4) {
                    drawText(graphics, "Bone Crusher", 10, 50, 1, 0);
                    drawText(graphics, "70 MP", 90, 50, 1, 0);
                }

                if (encounterId > 29) {
                    drawText(graphics, "Wolf Fang", 10, 57, 1, 0);
                    drawText(graphics, "100 MP", 90, 57, 1, 0);
                }

                if (encounterId > 30) {
                    drawText(graphics, "Stone Skin", 10, 64, 1, 0);
                    drawText(graphics, "130 MP", 90, 64, 1, 0);
                }

                if (encounterId > 44) {
                    drawText(graphics, "Leech Life", 10, 71, 1, 0);
                    drawText(graphics, "160 MP", 90, 71, 1, 0);
                }
            } else {
                if (allyStats[3] > 10) {
                    drawText(graphics, "Heal", 10, 50, 1, 0);
                    drawText(graphics, "150 MP", 90, 50, 1, 0);
                }

                if (allyStats[3] > 35) {
                    drawText(graphics, "Revive", 10, 57, 1, 0);
                    drawText(graphics, "1000 MP", 90, 57, 1, 0);
                }
            }

            drawText(graphics, "SKILL", 4, 35, 3, 0);
            if (encounterId > 4 && activeCharacter == 1 || allyStats[3] > 10 && activeCharacter == 2) {
                // dialogLines holds two lines per entry, entry n at 2n and 2n+1; (listCursor + 1)
                // * 2 - 2 is 2 * listCursor. With listCursor 1 the lines are 2 and 3.
                drawText(graphics, dialogLines[(listCursor + 1) * 2 - 2], 7, 103, 1, 0);
                drawText(graphics, dialogLines[(listCursor + 1) * 2 - 1], 7, 109, 1, 0);
            }
        } else {
            if (itemCount != 0) {
                // Rows 0 to 4 are in the left column. From row 5 the right column starts again at
                // the top, so its y is 45 + 7*(listCursor - 5).
                if (listCursor < 5) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(3, 45 + 7 * listCursor, 60, 8);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(4, 46 + 7 * listCursor, 58, 6);
                } else {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(64, 45 + 7 * (listCursor - 5), 62, 8);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(65, 46 + 7 * (listCursor - 5), 60, 6);
                }
            }
            drawText(graphics, "ITEM", 4, 35, 3, 0);
            // the first five owned items fill the left column, the rest the right one
            boolean leftColumn = true;
            int row = 0;
            // Only slots with a nonzero count are listed, so the row on screen and the slot index
            // differ whenever an earlier slot is empty.
            for (int slot = 0; slot < 9; ++slot) {
                if (leftColumn) {
                    if (charges[slot] != 0) {
                        drawText(graphics, itemNames[slot], 4, 47 + 7 * row, 1, 0);
                        drawText(graphics, new StringBuffer().append("x").append(charges[slot]).toString(), 50, 47 + 7 * row, 1, 0);
                        ++row;
                        // After five owned items the list moves to the right column and restarts
                        // at the top row.
                        if (row > 4) {
                            leftColumn = false;
                            row = 0;
                        }
                    }
                } else if (charges[slot] != 0) {
                    drawText(graphics, itemNames[slot], 65, 47 + 7 * row, 1, 0);
                    drawText(graphics, new StringBuffer().append("x").append(charges[slot]).toString(), 112, 47 + 7 * row, 1, 0);
                    ++row;
                }
            }

            if (itemCount != 0) {
                drawText(graphics, dialogLines[(findNthActiveSlot(listCursor + 1) + 1) * 2 - 2], 7, 103, 1, 0);
                drawText(graphics, dialogLines[(findNthActiveSlot(listCursor + 1) + 1) * 2 - 1], 7, 109, 1, 0);
            }
        }
    }

    /**
     * Paints screen 90 according to cursorPos: 0 the walking map with any dialog and banner, 1 the
     * in-game menu and its popups, 2 the shop.
     */
    private void drawCurrentScreen() {
        if (cursorPos == 0) {
            // The map draws itself and the player sprite; everything below is drawn over it.
            map.drawMap(graphics, player);
            if (dialogOpen) {
                // Clearing velocity on every paint keeps the player still for as long as the
                // dialog stays open.
                player.setVelocity(0, 0);
                drawBevelTile(graphics, 0, 83, 128, 7, 1);
                drawBevelTile(graphics, 0, 90, 128, 38, 2);
                int lineCount = dialogLines.length;
                drawText(graphics, dialogLines[0], 5, 80, 2, 0);
                int lineY = 88;
                String[] lines = dialogLines;

                for (int line = 1; line < lineCount; ++line) {
                    lineY += 7;
                    drawText(graphics, lines[line], 64, lineY, 1, 1);
                }

                if (confirmOpen) {
                    drawText(graphics, "Ok", 3, 120, 1, 0);
                    drawText(graphics, "No", 125, 120, 1, 2);
                }
            }

            // The banner lasts actionTimer paints. The timer repaints this screen every tick, so
            // 15 is roughly 15 ticks, about 1.2 seconds.
            if (actionTimer > 0) {
                drawBevelTile(graphics, 10, 2, 108, 13, 3);
                String notice = "";
                switch (eventId) {
                    case 1:
                        notice = "Potion Received";
                        break;
                    case 2:
                        notice = "Revive Received";
                        break;
                    case 3:
                        notice = "Full Revive Received";
                        break;
                    case 4:
                        notice = "Element Stone Received";
                        break;
                    case 5:
                        notice = "Death Flower Received";
                }

                drawText(graphics, notice, 64, 6, 1, 1);
                --actionTimer;
            }
        } else if (cursorPos == 1) {
            // 9 is the item list, 10 the skill list, and 13 to 17 are messages drawn over those
            // lists.
            if (itemKind == 9 || itemKind == 10 || itemKind >= 13 && itemKind <= 17) {
                this.drawStatusMenu();
                if (itemKind == 9 || itemKind >= 13 && itemKind <= 17) {
                    if (itemKind >= 13 && itemKind <= 17) {
                        drawBevelTile(graphics, 10, 25, 108, 60, 4);
                        // 13 and 14 report items or skills usable only in battle, 17 a lack of MP,
                        // and 15 and 16 ask which member to heal, 15 highlighting the first name
                        // and 16 the second.
                        if (itemKind != 15 && itemKind != 16) {
                            if (itemKind == 17) {
                                drawText(graphics, "Not Enough MP", 64, 56, 2, 1);
                            } else {
                                drawText(graphics, "Can only use", 64, 44, 2, 1);
                                drawText(graphics, "in battle", 64, 59, 2, 1);
                            }
                        } else {
                            drawText(graphics, "Choose Target", 64, 39, 2, 1);
                            if (itemKind == 15) {
                                drawBevelTile(graphics, 15, 61, 46, 13, 5);
                                drawBevelTile(graphics, 65, 61, 46, 13, 6);
                            } else {
                                drawBevelTile(graphics, 15, 61, 46, 13, 6);
                                drawBevelTile(graphics, 65, 61, 46, 13, 5);
                            }

                            drawText(graphics, "Oitar", 38, 64, 2, 1);
                            drawText(graphics, "Ling", 88, 64, 2, 1);
                        }
                    }
                }
            } else {
                // Every other menu state shows the main menu panel; state 4 is the full map view
                // below.
                if (itemKind != 4) {
                    graphics.setColor(111, 96, 73);
                    graphics.fillRect(0, 0, 128, 128);
                    drawBevelTile(graphics, 1, 1, 85, 115, 20);
                    drawBevelTile(graphics, 87, 1, 40, 115, 20);
                    drawBevelTile(graphics, 1, 117, 126, 10, 20);
                    int tileY = 4;

                    // Eight right-column buttons 13 pixels apart, from y 4 to 95; the one at
                    // selectedIndex is drawn in highlighted style 7.
                    for (int tileIndex = 0; tileY <= 95; ++tileIndex) {
                        if (selectedIndex != tileIndex) {
                            drawBevelTile(graphics, 88, tileY, 38, 12, 8);
                        } else {
                            drawBevelTile(graphics, 88, tileY, 38, 12, 7);
                        }

                        tileY += 13;
                    }

                    drawBevelTile(graphics, 3, 13, 80, 50, 7);
                    drawBevelTile(graphics, 3, 65, 80, 50, 7);
                    drawText(graphics, "Status", 4, 2, 3, 0);

                    for (int offset = 0; offset <= 52; offset += 52) {
                        // The second pass uses offset 52; 52 / 5 is 10 in integer division, the
                        // getStat shift to the second member, and 52 is also the vertical gap
                        // between the two panels.
                        int statOffset = offset / 5;
                        if (offset == 0) {
                            drawText(graphics, "Oitar", 20, 16, 2, 0);
                        } else {
                            drawText(graphics, "Ling", 20, 68, 2, 0);
                        }

                        drawText(graphics, new StringBuffer().append("LEVEL ").append(getStat(4 + statOffset)).toString(), 9, 25 + offset, 1, 0);
                        drawText(graphics, new StringBuffer().append("HP   : ").append(getStat(1 + statOffset)).append("/").append(getStat(5 + statOffset)).toString(), 9, 31 + offset, 1, 0);
                        drawText(graphics, new StringBuffer().append("MP  : ").append(getStat(2 + statOffset)).append("/").append(getStat(6 + statOffset)).toString(), 9, 37 + offset, 1, 0);
                        drawText(graphics, new StringBuffer().append("ATK  : ").append(getStat(7 + statOffset)).toString(), 9, 43 + offset, 1, 0);
                        drawText(graphics, new StringBuffer().append("DEF  : ").append(getStat(8 + statOffset)).toString(), 9, 49 + offset, 1, 0);
                        drawText(graphics, new StringBuffer().append("EXP  : ").append(getStat(3 + statOffset)).append("/").append(getStat(9 + statOffset)).toString(), 9, 55 + offset, 1, 0);
                    }

                    // The labels follow selectedIndex 0 to 7 in the order onMenuKey acts on them.
                    drawTextLines(new String[]{"Map", "Skill", "Item", "Save", "Load", "Menu", "Sound", "Exit"}, 107, 7, 1, 2, 13, 8);
                    // playTime is shown as a count of seconds split into h:m:s, with no zero
                    // padding. For example, 3725 shows as "1:2:5".
                    drawText(graphics, new StringBuffer().append("").append(playTime / 3600).append(":").append(playTime / 60 % 60).append(":").append(playTime % 60).toString(), 107, 108, 2, 1);
                    drawText(graphics, "Select", 3, 119, 2, 0);
                    drawText(graphics, "Back", 125, 119, 2, 2);
                } else {
                    // the full map is drawn once, then only the blinking prompt and the position marker
                    if (listCursor == 1) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 128, 128);
                        // Sizes must match the arrays loadMap builds: 20x20 for stage 1, 50x50 for
                        // stage 3, 35 rows by 30 columns for stage 6, otherwise 30x30. Larger
                        // values would index past the map.
                        int columns = 30;
                        int rows = 35;
                        switch (backgroundType) {
                            case 1:
                                columns = 20;
                                rows = 20;
                                break;
                            case 2:
                            case 4:
                            case 5:
                            case 7:
                                columns = 30;
                                rows = 30;
                                break;
                            case 3:
                                columns = 50;
                                rows = 50;
                        }

                        for (int row = 0; row < rows; ++row) {
                            for (int column = 0; column < columns; ++column) {
                                // One filled square per tile, coloured from the stage and tile
                                // value.
                                setTileColor(backgroundType, map.tiles[row][column]);
                                switch (backgroundType) {
                                    case 1:
                                        // Each stage uses its own scale to fit the screen: 6
                                        // pixels per tile on stage 1, 4 on the 30x30 stages, 2 on
                                        // stage 3, and 4 by 3 on stage 6.
                                        graphics.fillRect(5 + column * 6, 1 + row * 6, 5, 5);
                                        break;
                                    case 2:
                                    case 4:
                                    case 5:
                                    case 7:
                                        graphics.fillRect(5 + column * 4, 0 + row * 4, 3, 3);
                                        break;
                                    case 3:
                                        graphics.fillRect(15 + column * 2, 8 + row * 2, 1, 1);
                                        break;
                                    default:
                                        graphics.fillRect(5 + column * 4, 8 + row * 3, 3, 2);
                                }
                            }
                        }

                        // Moving listCursor past 1 means later paints skip the full map redraw. The
                        // map drawn earlier stays on screen, because only the prompt strip and the
                        // marker are painted again.
                        ++listCursor;
                    }

                    // The prompt blinks on a four-tick cycle. On the blank half the colour stays
                    // black from the strip fill, so the position marker below is also drawn black
                    // and blinks with it.
                    if (animFrame % 4 > 1) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 121, 128, 10);
                    } else {
                        drawText(graphics, "Press any key", 64, 121, 2, 1);
                        graphics.setColor(130, 130, 130);
                    }

                    // Pixel position over 16 gives the tile, and the row gets +1. On stage 1 a
                    // cursorX of 48 is column 3, drawn at x 5 + 3 * 6 = 23.
                    switch (backgroundType) {
                        case 1:
                            graphics.fillRect(5 + cursorX / 16 * 6, 1 + (cursorY / 16 + 1) * 6, 5, 5);
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 7:
                            graphics.fillRect(5 + cursorX / 16 * 4, 0 + (cursorY / 16 + 1) * 4, 3, 3);
                            break;
                        case 3:
                            graphics.fillRect(15 + cursorX / 16 * 2, 8 + (cursorY / 16 + 1) * 2, 1, 1);
                            break;
                        default:
                            graphics.fillRect(5 + cursorX / 16 * 4, 8 + (cursorY / 16 + 1) * 3, 3, 2);
                    }

                    return;
                }

                if (itemKind >= 5 && itemKind <= 8) {
                    // States 5 to 8 choose a member: odd values put the cursor by the upper panel
                    // (y 16) for the first member, even values by the lower one (y 68) for the
                    // second.
                    graphics.setClip(60, 68 - 52 * (itemKind % 2), 7, 7);
                    graphics.drawImage(cursorImage, 60, 68 - 52 * (itemKind % 2), 20);
                } else if (itemKind >= 1 && itemKind <= 4 || itemKind == 11 || itemKind == 12) {
                    graphics.setClip(0, 0, 128, 128);
                    drawBevelTile(graphics, 10, 25, 108, 60, 9);
                    // 1 and 2 are the yes/no question with YES or NO highlighted, 3 the sound
                    // popup, 11 the saved message and 12 the notice to save at a save point.
                    if (itemKind <= 2) {
                        if (itemKind == 1) {
                            drawBevelTile(graphics, 18, 69, 40, 13, 5);
                            drawBevelTile(graphics, 70, 69, 40, 13, 6);
                        } else {
                            drawBevelTile(graphics, 18, 69, 40, 13, 6);
                            drawBevelTile(graphics, 70, 69, 40, 13, 5);
                        }

                        drawText(graphics, "Are you", 64, 34, 3, 1);
                        drawText(graphics, "sure?", 64, 49, 3, 1);
                        drawText(graphics, "YES", 37, 72, 2, 1);
                        drawText(graphics, "NO", 91, 72, 2, 1);
                    } else if (itemKind == 3) {
                        drawText(graphics, "Sound", 64, 44, 3, 1);
                        // The reference comparison works because toggleSound stores these same
                        // literals; the popup names the state just switched to.
                        if (menuLabels[2] == "Sound On") {
                            drawText(graphics, "Off", 64, 59, 3, 1);
                        } else {
                            drawText(graphics, "On", 64, 59, 3, 1);
                        }
                    } else if (itemKind != 11 && itemKind != 12) {
                        drawText(graphics, "Please Wait", 64, 50, 2, 1);
                    } else if (itemKind == 11) {
                        drawText(graphics, "Data Save", 64, 50, 2, 1);
                    } else {
                        drawText(graphics, "Please Save", 64, 44, 2, 1);
                        drawText(graphics, "At Save Point", 64, 59, 2, 1);
                    }
                }
            }
        } else if (cursorPos == 2) {
            // Shop screen. itemKind 20/21 select the Buy or Sell tab, 22/23 the item list, 24/25
            // the amount, 26 to 30 result messages; even values belong to buying and odd ones to
            // selling.
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(111, 96, 73);
            graphics.fillRect(0, 0, 128, 128);
            drawBevelTile(graphics, 1, 1, 126, 11, 20);
            drawBevelTile(graphics, 1, 117, 126, 10, 20);
            drawBevelTile(graphics, 1, 13, 47, 10, 30);
            drawBevelTile(graphics, 50, 13, 31, 10, 30);
            drawBevelTile(graphics, 83, 13, 46, 10, 30);
            drawBevelTile(graphics, 1, 24, 47, 70, 31);
            drawBevelTile(graphics, 50, 24, 31, 70, 31);
            drawBevelTile(graphics, 83, 24, 46, 70, 31);
            drawBevelTile(graphics, 1, 95, 61, 10, 30);
            drawBevelTile(graphics, 63, 95, 64, 10, 30);
            drawBevelTile(graphics, 1, 106, 61, 10, 30);
            drawBevelTile(graphics, 63, 106, 64, 10, 30);
            drawText(graphics, "SHOP", 2, 1, 3, 0);
            drawText(graphics, "Buy", 65, 3, 2, 0);
            drawText(graphics, "Sell", 100, 3, 2, 0);
            drawText(graphics, "Item", 10, 15, 2, 0);
            drawText(graphics, "Price", 52, 15, 2, 0);
            drawText(graphics, "No.", 100, 15, 2, 0);
            drawText(graphics, "Amount", 5, 97, 2, 0);
            drawText(graphics, "Gold Left", 5, 108, 2, 0);
            drawText(graphics, new StringBuffer().append(gold).append(" G").toString(), 120, 108, 2, 2);
            if (itemKind == 24 || itemKind == 25) {
                if (itemKind == 24) {
                    drawText(graphics, "Buy", 3, 119, 2, 0);
                } else {
                    drawText(graphics, "Sell", 3, 119, 2, 0);
                }
            } else {
                drawText(graphics, "Select", 3, 119, 2, 0);
            }

            drawText(graphics, "Back", 125, 119, 2, 2);
            // Even itemKind puts the tab cursor at x 53 (Buy), odd at 88 (Sell). cursorImage is a
            // strip of 7x7 frames, so drawing it 7, 14 or 21 pixels left of the clip shows a
            // different frame.
            graphics.setClip(53 + itemKind % 2 * 35, 2, 7, 7);
            graphics.drawImage(cursorImage, 53 + itemKind % 2 * 35 - 7, 2, 20);
            // The highlight bar marks the selected row while a list or an amount is active.
            if (itemKind >= 22 && itemKind <= 25 || itemKind % 2 == 0 && itemKind >= 22 && itemKind <= 25) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(150, 150, 150);
                graphics.fillRect(3, 27 + listCursor * 7, 45, 8);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(4, 28 + listCursor * 7, 43, 6);
            }

            if (itemKind % 2 == 0) {
                // The buy list shows all nine slots in order, so listCursor is the slot index
                // itself. For example, 3 Hi-Potions cost 3*500 = 1500 G. The price strings are parsed on
                // every paint, so each entry in itemPrices must be a decimal integer.
                drawText(graphics, new StringBuffer().append(quantity * Integer.parseInt(itemPrices[listCursor])).append(" G").toString(), 120, 97, 2, 2);
                for (int slot = 0; slot < 9; ++slot) {
                    int rowY = 29 + 7 * slot;
                    drawText(graphics, itemNames[slot], 5, rowY, 1, 0);
                    drawText(graphics, itemPrices[slot], 73, rowY, 1, 2);
                    int countX = 107;
                    if (listCursor == slot) {
                        drawText(graphics, new StringBuffer().append(quantity).append("/").append(charges[slot]).toString(), countX, rowY, 1, 1);
                    } else {
                        String countText = new StringBuffer().append("0/").append(charges[slot]).toString();
                        drawText(graphics, countText, countX, rowY, 1, 1);
                    }
                }
            } else {
                graphics.setClip(88, 2, 7, 7);
                graphics.drawImage(cursorImage, 81, 2, 20);
                if (itemCount != 0) {
                    // selling pays half the price
                    drawText(graphics, new StringBuffer().append(quantity * Integer.parseInt(itemPrices[findOccupiedSlot(listCursor)]) / 2).append(" G").toString(), 120, 97, 2, 2);
                    int row = 0;
                    int slot = 0;

                    // Only held items are listed, so row counts screen rows while slot walks all
                    // nine slots.
                    while (slot < 9) {
                        if (charges[slot] != 0) {
                            int rowY = 29 + 7 * row;
                            drawText(graphics, itemNames[slot], 5, rowY, 1, 0);
                            drawText(graphics, itemPrices[slot], 73, rowY, 1, 2);
                            int countX = 107;
                            String countText;
                            if (listCursor == row) {
                                countText = new StringBuffer().append(quantity).append("/").append(charges[slot]).toString();
                            } else {
                                countText = new StringBuffer().append("0/").append(charges[slot]).toString();
                            }

                            drawText(graphics, countText, countX, rowY, 1, 1);
                            ++row;
                        }

                        ++slot;
                    }
                }
            }

            if (itemKind == 24 || itemKind == 25) {
                // Two arrows flank the count of the selected row while the amount is being set.
                graphics.setClip(118, 27 + 7 * listCursor, 7, 7);
                graphics.drawImage(cursorImage, 111, 27 + 7 * listCursor, 20);
                graphics.setClip(88, 27 + 7 * listCursor, 7, 7);
                graphics.drawImage(cursorImage, 88, 27 + 7 * listCursor, 20);
            } else if (itemKind >= 26 && itemKind <= 30) {
                // 26 and 27 mean no amount was chosen, 28 a purchase, 29 a sale and 30 too little
                // gold.
                drawBevelTile(graphics, 10, 25, 108, 60, 9);
                if (itemKind != 26 && itemKind != 27) {
                    if (itemKind == 28) {
                        drawText(graphics, "Item Bought", 64, 57, 2, 1);
                    } else if (itemKind == 29) {
                        drawText(graphics, "Item Sold", 64, 57, 2, 1);
                    } else if (itemKind == 30) {
                        drawText(graphics, "Sorry! You dont", 64, 47, 2, 1);
                        drawText(graphics, "have enough gold", 64, 62, 2, 1);
                    }
                } else {
                    drawText(graphics, "Please have at", 64, 47, 2, 1);
                    drawText(graphics, "least 1 amount", 64, 62, 2, 1);
                }
            }
        }

    }


    // FullCanvas game loop. Holds a static flag array and the shared Graphics handle, and draws
    // bevelled box borders in several styles.

    // Draws a framed box at (x, y) of the given size; style selects the colour scheme and bevel depth.
    private static void drawBevelTile(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        // Clips the shared field to the whole screen, then draws nested filled rectangles on the
        // given Graphics. Styles 1 to 11, 20, 30 and 31 are defined; any other value draws
        // nothing.
        GameEngine.graphics.setClip(0, 0, 128, 128);
        if (style == 1) {
            graphics.setColor(120, 104, 75);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(160, 140, 105);
            graphics.fillRect(x, y + 1, width, height - 2);
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y + 2, width, height - 4);
        } else if (style == 2) {
            graphics.setColor(216, 195, 158);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(219, 199, 170);
            graphics.fillRect(x, y + 1, width, height - 2);
        } else if (style >= 3 && style <= 9) {
            if (style == 3) {
                graphics.setColor(101, 86, 63);
            } else {
                graphics.setColor(240, 240, 240);
            }
            graphics.fillRect(x, y, width, height);
            switch (style) {
                case 3:
                case 8: {
                    graphics.setColor(189, 169, 140);
                    break;
                }
                case 4:
                case 5:
                case 7:
                case 9: {
                    graphics.setColor(101, 86, 63);
                    break;
                }
                case 6: {
                    graphics.setColor(219, 199, 170);
                    break;
                }
            }
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            switch (style) {
                case 3:
                case 4:
                case 5:
                case 7: {
                    graphics.setColor(219, 199, 170);
                    break;
                }
                case 6:
                case 8: {
                    graphics.setColor(101, 86, 63);
                    break;
                }
                case 9: {
                    graphics.setColor(189, 169, 140);
                    break;
                }
            }
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        } else if (style == 20) {
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(189, 169, 140);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        } else if (style >= 30 && style <= 31) {
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y, width, height);
            if (style == 30) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(219, 199, 170);
            }
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        } else if (style == 10 || style == 11) {
            if (style == 10) {
                graphics.setColor(120, 104, 75);
            } else {
                graphics.setColor(8, 81, 156);
            }
            graphics.fillRect(x, y, width, height);
            if (style == 10) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(66, 134, 198);
            }
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            if (style == 10) {
                graphics.setColor(160, 140, 105);
            } else {
                graphics.setColor(132, 186, 247);
            }
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
            if (style == 10) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(66, 134, 198);
            }
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
            if (style == 10) {
                graphics.setColor(120, 104, 75);
            } else {
                graphics.setColor(8, 81, 156);
            }
            graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        }
    }


    /**
     * Paints the battle screen: the tiled backdrop, then the result panel once the battle is over
     * and the last animation has finished, or else the party, enemies and command wheel (pageMode
     * 0), or the status panel for the skill and item lists.
     */
    private void drawBattleScene() {
        graphics.setClip(0, 0, 128, 128);

        // horizontal offset of the background tile inside the tile strip
        int offset = 0;
        // The offset picks a 16-pixel column of the backdrop strip per stage: 0 for stages 1, 3
        // and 4, and 16, 32, 48 and 64 for stages 2, 6, 5 and 7.
        if (backgroundType != 3 && backgroundType != 4) {
            if (backgroundType == 2) {
                offset = 16;
            } else if (backgroundType == 6) {
                offset = 32;
            } else if (backgroundType == 5) {
                offset = 48;
            } else if (backgroundType == 7) {
                offset = 64;
            }
        } else {
            offset = 0;
        }

        // The chosen 16x16 cell is repeated 8 by 8 to fill the screen.
        for (int tileX = 0; tileX < 128; tileX += 16) {
            for (int tileY = 0; tileY < 128; tileY += 16) {
                graphics.setClip(tileX, tileY, 16, 16);
                graphics.drawImage(background, tileX - offset, tileY, 20);
            }
        }

        // The panel waits for animTimer 0 so the final hit's animation is seen first; the timer
        // keeps lowering animTimer after battleOver is set.
        if (battleOver && animTimer == 0) {
            // resultTimer drops by one on every result frame below, so the sound starts on just the
            // one frame where it equals 30.
            if (resultTimer == 30) {
                // Both halves together reduce to "enemySlots[1], [3] and [5] are all 0". In that
                // case sound 7 plays only if stats[0] or allyStats[0] is nonzero. Any enemy left
                // standing plays sound 6 instead.
                if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || allyStats[0] != 0 || stats[0] != 0)
                        && (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || allyStats[0] == 0 && stats[0] == 0)) {
                    if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                        playSound(7);
                    }
                } else {
                    playSound(6);
                }
            }

            --resultTimer;
            drawBevelTile(graphics, 10, 10, 108, 108, 10);
            drawText(graphics, "RESULT", 64, 20, 3, 1);
            // The defeat text needs an enemy left and both members down, the victory text all
            // enemies down and a member standing. When neither side is wholly down the battle
            // ended by escape, and the retreat text shows.
            if ((enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) || (allyStats[0] == 0 && stats[0] == 0)) {
                if ((enemySlots[1] != 0 || enemySlots[3] != 0 || enemySlots[5] != 0) && (allyStats[0] == 0 && stats[0] == 0)) {
                    String[] defeatLines = new String[]{"After fighting", "with all your", "might, You ", "realise you are", "too powerless", "against the ", "power of the", "dark side as", "you exhale your", "last breath."};
                    drawTextLines(defeatLines, 64, 34, 1, 2, 7, 10);
                } else if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                    if (battleResult != 10) {
                        drawBevelTile(graphics, 20, 81, 88, 24, 7);
                        String[] victoryLines = new String[]{"After a fiery", "fight, Victory", "is once again", "yours while you", "showed your", "enemy no mercy"};
                        drawTextLines(victoryLines, 64, 34, 1, 2, 7, 6);
                        drawText(graphics, "Exp gain : " + expGain, 64, 84, 2, 1);
                        drawText(graphics, "Gold gain : " + goldGain, 64, 94, 2, 1);
                    } else {
                        String[] finalLines = new String[]{"After a long", "fight with", "master of the", "dark force you", "manage to defeat", "him. But then", "you realise that", "what you seek is", "not here so you", "continue on to", "your journey..."};
                        drawTextLines(finalLines, 64, 34, 1, 2, 7, 11);
                    }
                }
            } else {
                String[] retreatLines = new String[]{"KNOWING YOU", "CANNOT WIN", "THIS ONE SIDED", "BATTLE, YOU", "DECIDED TO", "RETREAT FROM", "THIS BATTLE"};
                drawTextLines(retreatLines, 64, 41, 1, 2, 7, 7);
            }

            // After 30 paints the outcome is applied and the screen changes.
            if (resultTimer == 0) {
                if (battleResult != 10) {
                    if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                        // Random and scripted fights (2 to 4) give the computed experience and
                        // gold and bring a downed member back with 1 HP. Only battleResult 3
                        // advances encounterId, which is how each skeleton or gargoyle victory
                        // unlocks the next step.
                        if (battleResult >= 2 && battleResult <= 4) {
                            stats[2] += expGain;
                            allyStats[2] += expGain;
                            if (stats[0] == 0) {
                                stats[0] = 1;
                            }

                            if (allyStats[0] == 0) {
                                allyStats[0] = 1;
                            }

                            gold += goldGain;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }

                            if (battleResult == 3) {
                                ++encounterId;
                            }
                        } else {
                            // The boss fight (battleResult 1) gives 1000 gold and sets both
                            // members' experience to their next threshold, so the loops below
                            // raise each by one level.
                            gold += 1000;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }

                            stats[2] = getStat(9);
                            allyStats[2] = getStat(19);
                            ++encounterId;
                        }

                        // level up while the experience reaches the next threshold
                        while (stats[2] >= getStat(9)) {
                            // Each level refills HP and MP to the new maxima, with the same
                            // formulas as getStat 5 and 6. The threshold is level*(level-1)*5+10:
                            // 10 at level 1, 20 at 2, 40 at 3, so 25 experience at level 1 ends at
                            // level 3.
                            ++stats[3];
                            stats[0] = stats[3] * stats[3] + 30;
                            stats[1] = stats[3] * stats[3] / 2 + 10;
                        }

                        while (allyStats[2] >= getStat(19)) {
                            // Same loop for the second member, whose HP and MP formulas match
                            // getStat 15 and 16.
                            ++allyStats[3];
                            allyStats[0] = allyStats[3] * allyStats[3] / 2 + 15;
                            allyStats[1] = allyStats[3] * allyStats[3] + 30;
                        }

                        // 49510 is 100*99*5+10, the threshold at level 100, so the level stays at
                        // 100.
                        if (stats[3] > 100) {
                            stats[3] = 100;
                            stats[2] = 49510;
                        }

                        if (allyStats[3] > 100) {
                            allyStats[3] = 100;
                            allyStats[2] = 49510;
                        }

                        // A win returns to the map; resumeInPlace puts the player back where the
                        // battle began.
                        enterScreen(90);
                    } else if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || allyStats[0] == 0 && stats[0] == 0) {
                        // Both members down: the high score screen follows.
                        enterScreen(50);
                    } else {
                        // Escape: downed members get 1 HP back and play continues on the map.
                        if (stats[0] == 0) {
                            stats[0] = 1;
                        }

                        if (allyStats[0] == 0) {
                            allyStats[0] = 1;
                        }

                        enterScreen(90);
                    }
                } else {
                    // In the final fight a win stores playTime as the new time through HighScore,
                    // then the high score screen opens directly through setScreen.
                    if (allyStats[0] != 0 || stats[0] != 0) {
                        highScore.saveScore(playTime, 0, highScore.playerName, highScore.phoneNumber);
                    }

                    setScreen(50);
                }
            }
        } else if (pageMode == 0) {
            // party members
            short[] heroX = {5, 30};
            short[] heroY = {70, 85};
            for (int hero = 0; hero < 2; hero++) {
                // During frames 2-3 of a plain or critical attack, or frames 5-6 of skills 13 to
                // 16, the acting member (lastState) is drawn in its attack pose, the column 33
                // pixels to the right in partyImage.
                if ((actionType != 1 && actionType != 2 || animTimer != 2 && animTimer != 3)
                        && (actionType < 13 || actionType > 16 || animTimer > 6 || animTimer < 5) || lastState != hero) {
                    // A member being hit, by an enemy's plain hit, special or magic, or marked in
                    // heroHitFlags, takes the else branch, which adds the damage panel.
                    if ((actionType != 1 && actionType != 2 || animTimer != 2 || animKind != hero + 1)
                            && (actionType != 3 && actionType != 6 && actionType != 7 || animTimer > 4 || animTimer < 3 || animKind != hero + 1)
                            && (actionType != 4 || animTimer > 4 || animTimer < 3 || getStat(1 + hero * 10) == 0) && !heroHitFlags[hero]) {
                        // A member with 0 HP is not drawn unless an animation still shows it; the
                        // only work done for it is a pending revive.
                        if (getStat(1 + hero * 10) == 0 && !heroHitFlags[hero] && (animTimer == 0 || animKind != hero + 1 || actionType == 21)
                                && (actionType != 3 && actionType != 6 && actionType != 7 || animTimer > 6 || animTimer < 5 || animKind != hero + 1)
                                && (actionType != 4 || animTimer > 6 || animTimer < 5 || getStat(1 + hero * 10) == 0)
                                && (actionType != 15 && actionType != 16 || animTimer > 4 || animTimer < 1 || getStat(1 + hero * 10) == 0)) {
                            // give HP back to a member whose HP is zero
                            if ((actionType == 21 && animKind == hero + 1 || actionType == 18 && lastState == hero + 1) && animTimer == 1) {
                                // A revive lands on the paint where animTimer is 1: item use sets
                                // actionType 21 with animKind, the second member's revive skill
                                // sets 18. The member revived is whichever has 0 HP, checked for
                                // the first member first.
                                if (stats[0] == 0) {
                                    // itemKind 1 (the Revive item) and the skill give 20% of the
                                    // maximum HP, the other revive item gives all of it. At level
                                    // 5 the maximum is 55, so 20% gives 11.
                                    if (actionType == 21 && itemKind != 1) {
                                        stats[0] = getStat(5);
                                    } else {
                                        stats[0] = getStat(5) * 20 / 100;
                                    }
                                } else if (actionType == 21 && itemKind != 1) {
                                    allyStats[0] = getStat(15);
                                } else {
                                    allyStats[0] = getStat(15) * 20 / 100;
                                }
                            }
                        } else {
                            graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                            // partyImage holds one 33x47 frame per member: the row is chosen by
                            // hero at 47 px per row, and the acting pose is the next column.
                            graphics.drawImage(partyImage, heroX[hero], heroY[hero] - 47 * hero, 20);
                            // Effect 1 covers the member during frames 5-6 of the enemy specials
                            // 3, 6 and 7 aimed at it, and of magic (4), which hits both members.
                            if ((actionType == 3 || actionType == 6 || actionType == 7) && (animTimer == 6 || animTimer == 5) && animKind == hero + 1
                                    || actionType == 4 && (animTimer == 6 || animTimer == 5)) {
                                graphics.setClip(heroX[hero] + 5, heroY[hero] + 12, 40, 50);
                                graphics.drawImage(effectImages[1], heroX[hero] + 5, heroY[hero] + 12, 20);
                            }

                            // Effect 0 sparkles during item healing (20) and the heal skill (17);
                            // effect 2 during the guard skill (15) and on the caster of the drain
                            // (16).
                            int effect = -1;
                            if (actionType == 20 && animTimer > 0 && animKind == hero + 1 || actionType == 17 && animTimer >= 0 && animTimer <= 5 && animKind == hero + 1) {
                                effect = 0;
                            }

                            if (actionType == 15 && animTimer <= 4 && animTimer >= 1 && animKind == hero + 1 || actionType == 16 && animTimer <= 4 && animTimer >= 1 && lastState == hero) {
                                effect = 2;
                            }

                            if (effect != -1) {
                                for (int n = 0; n < 3; n++) {
                                    // Three copies at new random offsets on each paint, which
                                    // makes the effect flicker.
                                    int dx = Math.abs(random.nextInt() % 18) + 1;
                                    int dy = Math.abs(random.nextInt() % 32) + 1;
                                    graphics.setClip(heroX[hero] + dx, heroY[hero] + dy, 13, 16);
                                    graphics.drawImage(effectImages[effect], heroX[hero] + dx, heroY[hero] + dy, 20);
                                }
                            }
                        }
                    } else {
                        graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                        graphics.drawImage(partyImage, heroX[hero], heroY[hero] - 47 * hero, 20);
                        if ((actionType == 3 || actionType == 6 || actionType == 7 || actionType == 4) && animTimer == 4) {
                            graphics.setClip(heroX[hero] + 5, heroY[hero] + 12, 40, 50);
                            graphics.drawImage(effectImages[1], heroX[hero] + 5, heroY[hero] + 12, 20);
                        }

                        // damageImage holds two 15-pixel rows; odd actionType values shift it up
                        // 15 so the lower row shows. The number is lastDamage, moved by a pixel
                        // every other frame.
                        if (actionType == 1 || actionType == 2 || (actionType == 3 || actionType == 6 || actionType == 7 || actionType == 4) && animTimer == 3) {
                            graphics.setClip(heroX[hero] + animFrame % 2, heroY[hero] + 13 + animFrame % 2, 34, 15);
                            graphics.drawImage(damageImage, heroX[hero] + animFrame % 2, heroY[hero] + 13 + animFrame % 2 + actionType % 2 * -15, 20);
                            drawText(graphics, "" + lastDamage, heroX[hero] + 13 + animFrame % 2, heroY[hero] + 17 + animFrame % 2, 2, 1);
                        }
                    }
                } else {
                    graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                    // Attack pose: the image is shifted 33 pixels left so the clip shows the
                    // second column.
                    graphics.drawImage(partyImage, heroX[hero] - 33, heroY[hero] - 47 * hero, 20);
                }
            }

            // enemies
            short[] enemyX = {30, 90, 60};
            short[] enemyY = {5, 30, 15};
            for (int enemy = 0; enemy < 3; enemy++) {
                // An enemy whose turnState is in lastState takes the last branch during its own
                // plain attack (frames 2-3) or special (frames 4-6), which draws it with the
                // damage panel or shield sparkle.
                if ((actionType != 1 && actionType != 2 || animTimer != 2 && animTimer != 3 || lastState != enemy + 2)
                        && (actionType < 3 || actionType > 7 || animTimer > 6 || animTimer < 4 || lastState != enemy + 2)) {
                    // An enemy hit by a party attack, by skill 13 or 16, or by the all-enemy skill
                    // 14 takes the else branch, which adds the damage number or effect.
                    if ((actionType != 1 && actionType != 2 || animTimer != 2 || animKind != enemy + 3)
                            && (actionType != 14 || animTimer > 4 || animTimer < 3 || enemySlots[enemy * 2 + 1] == 0 && !enemyHitFlags[enemy])
                            && (actionType != 13 && actionType != 16 || animTimer > 4 || animTimer < 3 || animKind != enemy + 3)) {
                        // An enemy whose enemySlots[enemy*2+1] is 0 stays drawn only while
                        // enemyHitFlags[enemy] is set or an animation is still running on it.
                        if (enemySlots[enemy * 2 + 1] != 0 || enemyHitFlags[enemy] || animTimer != 0 && animKind == enemy + 3
                                || (actionType == 5 || actionType == 6) && animTimer > 0 && enemySlots[enemy * 2 + 1] != 0
                                || actionType == 14 && animTimer <= 6 && animTimer >= 5 && (enemySlots[enemy * 2 + 1] != 0 || enemyHitFlags[enemy])
                                || (actionType == 13 || actionType == 16) && animTimer <= 6 && animTimer >= 5 && animKind == enemy + 3) {
                            // enemySlots[enemy*2] selects the monsterData row. Column 0 of that
                            // row chooses the sprite and its vertical shift.
                            clipSprite(enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), monsterData[enemySlots[enemy * 2]][0]);
                            graphics.drawImage(monsterImages[enemy], enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), 20);
                            int effect = -1;
                            // Effect 0 scatters over enemies during a drain (actionType 6) and
                            // effect 2 during a shield cast (5).
                            if (actionType == 6 && animTimer > 0 && animTimer <= 3) {
                                effect = 0;
                            }

                            if (actionType == 5 && animTimer > 0 && animTimer <= 6) {
                                effect = 2;
                            }

                            if (effect != -1) {
                                for (int n = 0; n < 3; n++) {
                                    int dx = Math.abs(random.nextInt() % 22) + 1;
                                    int dy = Math.abs(random.nextInt() % 21) + 1;
                                    graphics.setClip(enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 13, 16);
                                    graphics.drawImage(effectImages[effect], enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 20);
                                }
                            }

                            // Effect 1 covers enemies at frames 5-6 of skills 13, 14 and 16.
                            if (actionType == 14 && animTimer == 5 || (actionType == 13 || actionType == 16) && animKind == enemy + 3 && animTimer == 5 || actionType == 14 && animTimer == 6
                                    || (actionType == 13 || actionType == 16) && animTimer <= 6 && animTimer >= 5 && animKind == enemy + 3) {
                                graphics.setClip(enemyX[enemy] + 10, enemyY[enemy] + 17, 40, 50);
                                graphics.drawImage(effectImages[1], enemyX[enemy] + 10, enemyY[enemy] + 17, 20);
                            }
                        }
                    } else {
                        clipSprite(enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), monsterData[enemySlots[enemy * 2]][0]);
                        graphics.drawImage(monsterImages[enemy], enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), 20);
                        // The damage number shows on every frame of this state except frame 4 of
                        // skills 13, 14 and 16, where effect 1 is drawn instead.
                        if (actionType != 14 && actionType != 13 && actionType != 16 || animTimer != 4) {
                            graphics.setClip(enemyX[enemy] + 3 + animFrame % 2, enemyY[enemy] + 20 + animFrame % 2, 34, 15);
                            graphics.drawImage(damageImage, enemyX[enemy] + 3 + animFrame % 2, enemyY[enemy] + 20 + animFrame % 2 + actionType % 2 * -15, 20);
                            drawText(graphics, "" + lastDamage, enemyX[enemy] + 17 + animFrame % 2, enemyY[enemy] + 24 + animFrame % 2, 2, 1);
                        } else {
                            graphics.setClip(enemyX[enemy] + 10, enemyY[enemy] + 17, 40, 50);
                            graphics.drawImage(effectImages[1], enemyX[enemy] + 10, enemyY[enemy] + 17, 20);
                        }
                    }
                } else {
                    clipSprite(enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), monsterData[enemySlots[enemy * 2]][0]);
                    graphics.drawImage(monsterImages[enemy], enemyX[enemy], enemyY[enemy] + spriteOffsetY(monsterData[enemySlots[enemy * 2]][0]), 20);
                    // The acting enemy; during a shield cast effect 2 scatters over it.
                    if (actionType == 5) {
                        for (int n = 0; n < 3; n++) {
                            int dx = Math.abs(random.nextInt() % 22) + 1;
                            int dy = Math.abs(random.nextInt() % 21) + 1;
                            graphics.setClip(enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 13, 16);
                            graphics.drawImage(effectImages[2], enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 20);
                        }
                    }
                }
            }

            // status panel and command menu
            if (animTimer == 0 && (turnState == 0 || turnState == 1)) {
                int showArrow = 0;
                int arrowX = 0;
                int arrowY = 0;
                // Arrow spots per target: 1 over enemy position 0, 3 over position 2, 2 over
                // position 1, 4 and 5 over the two members. Drawing 21 pixels left of the clip
                // shows the fourth cursor frame.
                if (targetIndex == 1) {
                    arrowX = 43;
                    arrowY = 1;
                    showArrow = 1;
                } else if (targetIndex == 3) {
                    arrowX = 75;
                    arrowY = 7;
                    showArrow = 1;
                } else if (targetIndex == 2) {
                    arrowX = 104;
                    arrowY = 22;
                    showArrow = 1;
                } else if (targetIndex == 4) {
                    arrowX = 15;
                    arrowY = 60;
                    showArrow = 1;
                } else if (targetIndex == 5) {
                    arrowX = 40;
                    arrowY = 76;
                    showArrow = 1;
                }

                if (showArrow == 1) {
                    graphics.setClip(arrowX, arrowY + animFrame % 2, 7, 7);
                    graphics.drawImage(cursorImage, arrowX - 21, arrowY + animFrame % 2, 20);
                }

                Object unusedRef = null;
                int member;
                String name;
                // animTimer is 0 inside this block, so the panel shows the second member exactly
                // when turnState is not 0 and lastState is not 0; after an animation lastState is
                // -1, so turnState 1 selects the second member.
                if (lastState != 0 && (animTimer != 0 || turnState != 0)) {
                    name = "Ling";
                    member = 1;
                } else {
                    name = "Oitar";
                    member = 0;
                }

                drawText(graphics, name, 64, 90, 2, 0);
                drawText(graphics, getStat(1 + member * 10) + "/" + getStat(5 + member * 10), 64, 98, 2, 0);
                graphics.setClip(64, 105, 49, 6);
                // barImage stacks both bars. Rows 0-5 hold the first; with the image drawn at
                // 113, the clip at 119 shows rows 6-10 for the second.
                graphics.drawImage(barImage, 64, 105, 20);
                drawText(graphics, getStat(2 + member * 10) + "/" + getStat(6 + member * 10), 64, 112, 2, 0);
                graphics.setClip(64, 119, 49, 5);
                graphics.drawImage(barImage, 64, 113, 20);
                if (lastState != 0 && (animTimer != 0 || turnState != 0)) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(240, 240, 240);
                    // White covers the empty part of each 47-pixel bar. With 30 of 60 HP,
                    // 30*100/60 = 50 and 50*47/100 = 23, so white starts at x 88 and is 24 wide.
                    // The maxima from getStat are at least 10, never 0.
                    graphics.fillRect(65 + getStat(11) * 100 / getStat(15) * 47 / 100, 106, 47 - getStat(11) * 100 / getStat(15) * 47 / 100, 4);
                    graphics.fillRect(65 + getStat(12) * 100 / getStat(16) * 47 / 100, 120, 47 - getStat(12) * 100 / getStat(16) * 47 / 100, 3);
                } else {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(65 + getStat(1) * 100 / getStat(5) * 47 / 100, 106, 47 - getStat(1) * 100 / getStat(5) * 47 / 100, 4);
                    graphics.fillRect(65 + getStat(2) * 100 / getStat(6) * 47 / 100, 120, 47 - getStat(2) * 100 / getStat(6) * 47 / 100, 3);
                }

                if (animTimer == 0 && (turnState == 0 || turnState == 1)) {
                    // the four command icons rotate while frameLimit is below 10
                    if (frameLimit < 10) {
                        // While frameLimit is 0 or 5 the four icons are drawn part way between
                        // spots, moving toward the diamond in the direction set by facing.
                        if (facing == 0) {
                            graphics.setClip(47 + frameLimit, 53 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 47 + frameLimit - ((menuCursor + 3) % 4 + 1) % 4 * 16, 53 + frameLimit, 20);
                            graphics.setClip(55 - frameLimit, 45 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 - frameLimit - ((menuCursor + 2) % 4 + 1) % 4 * 16, 45 + frameLimit, 20);
                            graphics.setClip(63 - frameLimit, 53 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 63 - frameLimit - ((menuCursor + 1) % 4 + 1) % 4 * 16, 53 - frameLimit, 20);
                            graphics.setClip(55 + frameLimit, 61 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 + frameLimit - ((menuCursor + 0) % 4 + 1) % 4 * 16, 61 - frameLimit, 20);
                        } else {
                            graphics.setClip(47 + frameLimit, 53 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 47 + frameLimit - ((menuCursor + 3) % 4 + 3) % 4 * 16, 53 - frameLimit, 20);
                            graphics.setClip(55 + frameLimit, 45 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 + frameLimit - ((menuCursor + 2) % 4 + 3) % 4 * 16, 45 + frameLimit, 20);
                            graphics.setClip(63 - frameLimit, 53 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 63 - frameLimit - ((menuCursor + 1) % 4 + 3) % 4 * 16, 53 + frameLimit, 20);
                            graphics.setClip(55 - frameLimit, 61 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 - frameLimit - ((menuCursor + 0) % 4 + 3) % 4 * 16, 61 - frameLimit, 20);
                        }
                    } else {
                        // At rest the bottom icon is menuCursor itself and the others follow it:
                        // +1 on the right, +2 on top, +3 on the left. iconImage holds one 16-pixel
                        // icon per command.
                        graphics.setClip(55, 45, 16, 16);
                        graphics.drawImage(iconImage, 55 - ((menuCursor + 2) % 4) * 16, 45, 20);
                        graphics.setClip(47, 53, 16, 16);
                        graphics.drawImage(iconImage, 47 - ((menuCursor + 3) % 4) * 16, 53, 20);
                        graphics.setClip(63, 53, 16, 16);
                        graphics.drawImage(iconImage, 63 - ((menuCursor + 1) % 4) * 16, 53, 20);
                        graphics.setClip(55, 61, 16, 16);
                        graphics.drawImage(iconImage, 55 - ((menuCursor + 0) % 4) * 16, 61, 20);
                    }

                    if (menuCursor == 0) {
                        drawText(graphics, "Attack", 62, 80, 2, 1);
                    } else if (menuCursor == 1) {
                        drawText(graphics, "Special", 62, 80, 2, 1);
                    } else if (menuCursor == 2) {
                        drawText(graphics, "Item", 62, 80, 2, 1);
                    } else {
                        drawText(graphics, "Run", 62, 80, 2, 1);
                    }
                }
            }

            // Animation bookkeeping only lives while animTimer runs; clearing it after drawing
            // readies the next action.
            if (animTimer == 0) {
                actionType = -1;
                animKind = -1;
                lastState = -1;
                enemyHitFlags[0] = enemyHitFlags[1] = enemyHitFlags[2] = false;
                heroHitFlags[0] = heroHitFlags[1] = false;
            }
        } else {
            graphics.setClip(0, 0, 128, 128);
            drawStatusMenu();
            // cursorPos 2 reports too little MP, and 1 or 3 a revive with no one to revive;
            // handleBattleKey clears it on the next key.
            if (cursorPos >= 1 && cursorPos <= 3) {
                graphics.setClip(0, 0, 128, 128);
                drawBevelTile(graphics, 5, 30, 118, 60, 9);
                if (cursorPos == 1 || cursorPos == 3) {
                    drawText(graphics, "No One Need", 64, 49, 2, 1);
                    drawText(graphics, "To be revive", 64, 62, 2, 1);
                } else {
                    drawText(graphics, "Not Enough Mana", 64, 54, 2, 1);
                }

            }
        }
    }
    /**
     * Total gold rolled by initBattle for the current fight.
     */
    public static int goldGain;



    /**
     * Switches screens through a loading screen. The order matters: screenId becomes 30 (31 for
     * the map or battle) before releaseResources, so a paint or tick arriving in between draws the
     * loading text and not a screen whose images were just dropped.
     */
    public final void enterScreen(final int nextScreen) {
        playSound(1);
        GameEngine.paused = false;
        GameEngine.screenId = 30;
        releaseResources();
        if(nextScreen == 90 || nextScreen == 91) GameEngine.screenId = 31;
        // switch screens on a separate thread so the loading screen can be painted first
        new Thread(){
            // The 50 ms pause lets the calling key or tick handler return and the loading screen
            // paint before setScreen starts loading.
            public final void run(){
                try{
                    Thread.currentThread();
                    Thread.sleep(50L);
                }catch(Exception ex){
                }
                GameEngine.this.setScreen(screen);
            }
            {
                // The instance initialiser copies nextScreen into the thread's own field for run()
                // to read.
                this.screen = nextScreen;
            }
            public int screen;
        }.start();
    }

    /**
     * Draws the framed text screens. screenID is the layout: 1 closing/about, 2 title, 3 scrolling
     * text, 4 loading, 5 high score, 6 score upload; the field screenId tells apart the two
     * screens that share a layout.
     */
    private void drawScreen(int screenID) {
        drawBevelTile(graphics, 0, 0, 128, 128, 11);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(5, 5, 118, 118);
        if(screenID == 1){
            // The closing screen silences sound on every paint; the tick closes the application
            // two seconds later.
            if(GameEngine.screenId == 20) stopAllSounds();
            drawText(graphics, "Thanks for playing", 63, 34, 2, 1);
            drawText(graphics, "Ghost", 63, 48, 3, 1);
            drawText(graphics, "Hunter", 63, 64, 3, 1);

            drawText(graphics, "Powered by Examplesoft", 64, 82, 2, 1);
            drawText(graphics, "www.examplesoft.example", 64, 92, 2, 1);
            if(GameEngine.screenId == 21) drawText(graphics, "Back", 124, 115, 2, 2);
        }else if(screenID == 2){
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the title picture; the 20
            // used elsewhere is TOP | LEFT.
            if(GameEngine.background != null)
                graphics.drawImage(background, 64, 0, 17);
            if(GameEngine.screenId != 11){
                drawText(graphics, GameEngine.menuLabels[GameEngine.selectedIndex], 64, 90, 3, 1);
                // Blinks on a ten-tick cycle; on the other half the arrows sit one pixel further
                // out.
                if(GameEngine.animFrame % 10 < 5){
                    drawText(graphics, "(Press 5 to enter)", 64, 108, 2, 1);
                    graphics.setClip(4, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 4, 90, 20);

                    graphics.setClip(115, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 108, 90, 20);
                }else{
                    graphics.setClip(3, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 3, 90, 20);
                    graphics.setClip(116, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 109, 90, 20);
                }
            }else{
                graphics.setClip(0, 0, 128, 128);
                if(GameEngine.animFrame % 10 < 5){
                    drawText(graphics, "Press Any Key", 64, 108, 2, 1);
                }
            }
        }else if(screenID == 3){
            if(GameEngine.screenId == 60){
                drawText(graphics, "Instructions", 64, 10, 3, 1);
            }else
                drawText(graphics, "Story Lines", 64, 10, 3, 1);

            int lastLine;
            int line;
            for(lastLine = (-GameEngine.scrollY / GameEngine.lineHeight) + GameEngine.linesPerPage; lastLine > GameEngine.dialogLines.length; lastLine = GameEngine.dialogLines.length);
            // Each line sits at 25 + 8 * line + scrollY, so the first line of the page lands at y
            // 25; a line that follows an empty line is drawn one pixel higher.
            for(line = -GameEngine.scrollY / GameEngine.lineHeight; line < lastLine; line++)
                if(line != 0 && GameEngine.dialogLines[line - 1].equals("")){
                    drawText(graphics, GameEngine.dialogLines[line], 64, 25 + GameEngine.lineHeight * line + GameEngine.scrollY - 1, 2, 1);
                }else
                    drawText(graphics, GameEngine.dialogLines[line], 64, 25 + GameEngine.lineHeight * line + GameEngine.scrollY, 2, 1);

            // The up arrow shows when scrolled down and the down arrow when lines remain below,
            // both in the same cell with different frames. With 16 lines, (10-1) - 0 = 9 < 15
            // shows the down arrow on the first page; at scrollY -80, 19 is not below 15.
            if(GameEngine.scrollY < 0){
                graphics.setClip(60, 108, 7, 7);
                graphics.drawImage(GameEngine.cursorImage, 46, 108, 20);
            }
            if((GameEngine.linesPerPage - 1) - (GameEngine.scrollY / GameEngine.lineHeight) < GameEngine.dialogLines.length - 1){
                graphics.setClip(60, 108, 7, 7);
                graphics.drawImage(GameEngine.cursorImage, 39, 108, 20);
            }
            if(GameEngine.screenId == 60){
                drawText(graphics, "Back", 124, 115, 2, 2);
            }else drawText(graphics, "Next", 4, 115, 2, 0);

        }else if(screenID == 4){
            String loadingText = "Loading ...";
            // animFrame % 12 / 3 runs from 0 to 3, so the text grows from "Loading " to "Loading
            // ..." once every 12 ticks.
            drawText(graphics, loadingText.substring(0, loadingText.length() - 3 + GameEngine.animFrame % 12 / 3), 15, 64, 3, 0);
        }else if(screenID == 5){
            drawText(graphics, "High Score", 64, 10, 3, 1);


            // Times are seconds shown as h:m:s without padding.
            drawText(graphics, "Best Time : " + highScore.scores[0] / 3600 + ":" + highScore.scores[0] / 60 % 60 + ":" + highScore.scores[0] % 60, 64, 30, 2, 1);

            drawText(graphics, "Last Time : " + highScore.scores[1] / 3600 + ":" + highScore.scores[1] / 60 % 60 + ":" + highScore.scores[1] % 60, 64, 37, 2, 1);


            drawText(graphics, "Upload", 4, 115, 2, 0);
            drawText(graphics, "Back", 124, 115, 2, 2);

        }else if(screenID == 6){
            // In phase 1 only the waiting text shows, in the large font; in phase 2 the request
            // texts and the Cancel label appear.
            if(phase == 1)
                message = "Loading ...";

            // In phase 1 the text is centered in the larger font; other phases draw it 30 pixels
            // higher.
            drawText(graphics, message, 63, 64 - (phase != 1 ? 30 : 0), phase != 1 ? 2 : 3, 1);


            if(phase == 2){
                if(counter != 1)
                    drawText(graphics, detailText, 63, 44, 3, 1);

                if(counter != 2)
                    try{
                        // wrap the body text at the last space within 21 characters
                        int h = 0;
                        int r = 0;
                        int lineY;
                        int textLength;
                        // lineY moves down 10 pixels per wrapped line. If lastIndexOf finds no space
                        // after h, substring throws, and the catch below drops the rest of the
                        // text.
                        for(textLength = bodyText.length(), lineY = 0; h < textLength; lineY += 10){
                            if(h + 21 < textLength){
                                r = bodyText.lastIndexOf(' ', h + 21);
                                // Example: a 30-character text with its last space within reach at
                                // index 18 prints characters 0 to 17, then restarts at 19 and
                                // prints the remaining 11.
                                drawText(graphics, bodyText.substring(h, r), 63, 59 + lineY - (counter != 1 ? 0 : 12), 2, 1);

                                h = r + 1;
                                continue;
                            }

                            drawText(graphics, bodyText.substring(h), 63, 59 + lineY - (counter != 1 ? 0 : 12), 2, 1);

                            h = textLength;
                        }

                    }catch(Exception ex){
                    }
                drawText(graphics, "Cancel", 124, 115, 2, 2);
            }
        }
    }

    /**
     * On the map a key release goes in as type 2, which marks the player blocked; the move and
     * encounter roll in onKeyPress still run for it.
     */
    public final void keyReleased(int key) {
        if(GameEngine.screenId == 90 && GameEngine.cursorPos == 0)
            onKeyPress(key, 2);
    }

    /**
     * Builds the resources of nextScreen on the calling thread, the enterScreen thread except for
     * the final battle's direct call, then switches screenId and forces a paint.
     */
    public final void setScreen(int nextScreen) {
        switch(nextScreen){
        case 11:
            GameEngine.paused = true;
            // The timer is created once; later visits to the splash reuse it.
            if(timer == null){
                timer = new Timer();
                // game tick, roughly 12 times per second
                timer.schedule(new TimerTask(){
                    public final void run(){
                        if(++GameEngine.animFrame == 9999) GameEngine.animFrame = 0;
                        // Every 100 ticks, about 8.3 seconds, a garbage collection is requested.
                        if(GameEngine.animFrame % 100 == 0)
                            System.gc();
                        // At 83 ms per tick, 12 ticks come to about one second, so playTime
                        // rises roughly once per second.
                        if(GameEngine.animFrame % 12 == 0){
                            GameEngine.playTime++;
                        }
                        if(!GameEngine.paused){
                            if(GameEngine.screenId == 90){
                                // When stageChanged is set, the player position is saved to
                                // cursorX/cursorY and screen 90 is re-entered through the loading
                                // screen, and the update is skipped for this tick.
                                if(GameEngine.stageChanged){
                                    // The position is copied before enterScreen sets player to
                                    // null, so initLevel can choose the entrance from where the
                                    // player left.
                                    GameEngine.cursorX = GameEngine.player.x;
                                    GameEngine.cursorY = GameEngine.player.y;
                                    GameEngine.stageChanged = false;
                                    GameEngine.this.enterScreen(90);
                                    GameEngine.this.repaint();
                                    return;
                                }
                                // Moves the sprite by its velocity; repaint plus serviceRepaints
                                // draws the frame within this tick.
                                GameEngine.player.update();
                                GameEngine.this.repaint();
                                GameEngine.this.serviceRepaints();
                            }else if(GameEngine.screenId == 91){
                                // frameLimit steps 0, 5, 10 over two ticks, so a wheel turn
                                // animates for two frames.
                                if(GameEngine.frameLimit < 10)
                                    GameEngine.frameLimit += 5;
                                // Until the battle is decided, turns and animations advance here;
                                // after it, the else branch keeps lowering animTimer so the result
                                // panel can appear.
                                if(!GameEngine.battleOver){
                                    if(GameEngine.stats[0] == 0 && GameEngine.allyStats[0] == 0)
                                        GameEngine.battleOver = true;
                                    else{
                                        // Plain and critical hits (animTimer 4) count down every 6
                                        // ticks and skills (8) every 3 ticks, so both last about 2
                                        // seconds.
                                        if(GameEngine.actionType == 1 || GameEngine.actionType == 2){
                                            if(GameEngine.animFrame % 6 == 0)
                                                if(GameEngine.animTimer > 0) GameEngine.animTimer--;
                                        }else if(GameEngine.actionType >= 3){
                                            if(GameEngine.animFrame % 3 == 0)
                                                if(GameEngine.animTimer > 0) GameEngine.animTimer--;
                                        }
                                        // Every 6 ticks after an animation, enemy turns 2 to 4 are
                                        // played by advanceState, and 5 or 6 hand the turn back to
                                        // member 0 or 1.
                                        if(GameEngine.animFrame % 6 == 0)
                                            if(GameEngine.turnState > 1 && GameEngine.animTimer == 0){
                                                if(GameEngine.turnState == 5 || GameEngine.turnState == 6){
                                                    if(GameEngine.turnState == 5) GameEngine.turnState = 0;
                                                    else GameEngine.turnState = 1;
                                                }else GameEngine.this.advanceState();
                                            }
                                        // The battle also ends once enemySlots[1], [3] and [5] are
                                        // all zero.
                                        if(GameEngine.enemySlots[1] == 0 && GameEngine.enemySlots[3] == 0 && GameEngine.enemySlots[5] == 0)
                                            GameEngine.battleOver = true;
                                        if(GameEngine.allyStats[0] == 0 && GameEngine.stats[0] == 0)
                                            GameEngine.battleOver = true;
                                    }
                                }else if(GameEngine.animTimer > 0)
                                    GameEngine.animTimer--;
                                GameEngine.this.repaint();
                            }else if(GameEngine.screenId == 30 || GameEngine.screenId == 31){
                                GameEngine.this.repaint();
                                GameEngine.this.serviceRepaints();
                            }else if(GameEngine.screenId == 11 || GameEngine.screenId == 12){
                                GameEngine.this.repaint();
                            }else if(GameEngine.screenId == 20){
                                // Sleeping on the timer thread keeps the closing screen up two
                                // seconds before the MIDlet shuts down.
                                try{
                                    Thread.currentThread();
                                    Thread.sleep(2000L);
                                }catch(Exception ex){
                                }
                                GameEngine.this.midlet.destroyApp(false);
                                GameEngine.this.midlet.notifyDestroyed();
                            }
                        }
                    }
                }, 0L, 83L);
            }
            GameEngine.soundPlayer = new SoundPlayer();
            highScore = new HighScore();
            // If reading either application property throws, a HighScore with the gid read so far
            // and an empty uid is used.
            String gid = "";
            try{
                gid = midlet.getAppProperty("gid");
                String uid = midlet.getAppProperty("uid");
                highScore = new HighScore(gid, uid);
            }catch(Exception ex){
                highScore = new HighScore(gid, "");
            }
            frameCounter = 1;
            // phase 1 makes drawScreen(6) show "Loading ...".
            phase = 1;
            try{
                // The title picture loads, then the sleep keeps the splash up two seconds before
                // this canvas is shown.
                GameEngine.background = loadImage(13116L);
                Thread.currentThread();
                Thread.sleep(2000L);
            }catch(Exception ex){
                System.out.println(new StringBuffer().append("Image not found\n").append(ex).toString());
            }
            GameEngine.playSound(0);
            GameEngine.animFrame = 0;
            // The splash logo is dropped so it can be collected before the game canvas becomes
            // current.
            midlet.splash.logo = null;
            midlet.splash = null;
            System.gc();
            midlet.display.setCurrent(midlet.game);
            break;
        case 12:
            GameEngine.paused = true;
            if(GameEngine.screenId != 11){
                GameEngine.playSound(0);
            }
            // stats[18] of the save is encounterId; 0 is read as no saved game, so the cursor
            // starts on New Game and Load Game is skipped.
            highScore.loadStats();
            if(highScore.stats[18] == 0){
                selectedIndex = 1;
            }else selectedIndex = 0;
            try{
                GameEngine.background = loadImage(13116L);
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
                System.out.println(new StringBuffer().append("Image not found\n").append(ex).toString());
            }
            GameEngine.animFrame = 0;
            break;
        case 20:
        case 21:
        case 50:
        case 51:
            GameEngine.paused = true;
            break;
        case 60:
        case 61:
            GameEngine.paused = true;
            // loadDialog with 60 or 61 picks the instructions or the story text.
            loadDialog(nextScreen);
            GameEngine.scrollY = 0;
            try{
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
            }
            GameEngine.animFrame = 0;
            break;
        case 91:
            // initBattle reads backgroundType and battleResult, so both must be set before the
            // battle screen is entered.
            initBattle();
            nextScreen = 91;
            GameEngine.playSound(8);
            break;
        case 90:
            initLevel();
            try{
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
            }
            nextScreen = 90;
            break;
        }

        // The screen goes live only after its data is loaded, so ticks and paints do not meet a
        // half-built screen.
        GameEngine.paused = false;
        GameEngine.screenId = nextScreen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Routes a key press by screenId to the title menu, the score screens, the scrolling text, the
     * map (walking or menu and shop) or the battle.
     */
    public final void keyPressed(int key) {
        switch(GameEngine.screenId){
        case 11:
        case 12:
            onSubMenuKey(key);
            break;
        case 21:
        case 50:
            // Key code -7 leaves these screens. On screen 50, -6 opens the score upload form at the
            // step HighScore's stored phone number and player id call for; other keys are ignored.
            if(key == -7)
                enterScreen(12);
            else if(key == -6 && GameEngine.screenId == 50){
                // Picks the upload step: with no phone number one is sent, with no player name a
                // password is verified, otherwise the score is uploaded.
                mode = highScore.phoneNumber.equals("") ? 1 : highScore.playerName.equals("") ? 2 : 3;
                midlet.showLogin();
            }
            break;
        case 51:
            if(key == -7){
                enterScreen(50);
                // Clearing gameThread makes a running request stop at its next check.
                gameThread = null;
            }
            break;
        case 60:
        case 61:
            onScrollKey(key);
            break;
        case 90:
            if(GameEngine.cursorPos == 0){
                onKeyPress(key, 3);
                return;
            }
            if(GameEngine.cursorPos == 1 || GameEngine.cursorPos == 2){
                onMenuKey(key);
                return;
            }
            break;
        case 91:
            handleBattleKey(key);
            break;
        }

    }

    /**
     * Held keys on the map arrive as type 1, which moves by largeStep.
     */
    public final void keyRepeated(int key) {
        if(GameEngine.screenId == 90 && GameEngine.cursorPos == 0){
            onKeyPress(key, 1);
            return;
        }
    }
    /**
     * drawScreen(6) shows only the waiting text when this is 1 and the request texts when it is 2;
     * setScreen(11) sets 1.
     */
    public int phase = 0;


    // --- Constants ---
    private static final int TYPE_CREATURE = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * animTimer start value for skills and items; the tick lowers it every 3 ticks.
     */
    private static final int FRAMES_PER_UNIT = 8;
    /**
     * animKind values naming the first and second party member as the revive target.
     */
    private static final int ANIM_HERO_EFFECT = 1;
    private static final int ANIM_MONSTER_EFFECT = 2;
    /**
     * Sound numbers passed to playSound, one for plain hits and one for skills and impacts.
     */
    private static final int SND_SWISH = 3;
    private static final int SND_IMPACT = 5;
    public boolean stateFlag;
    public static Image sharedImage;
    public static boolean statusFlag;

	// Battle input: command menu, spell menu and item menu

	private void handleBattleKey(int key){

		// No input once the battle is decided or while the command wheel is still turning.
		if (battleOver) {
            return;
		}
		
		if (frameLimit < 10) {
			return;
		}

		// Hero is animating, ignore combat keys

		if (animTimer != 0){
			return;
		}

		// Key codes 50, 52, 53, 54 and 56 are the 2, 4, 5, 6 and 8 keys, and -6 and -7 the left
		// and right soft keys. getGameAction values 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and
		// FIRE.
		int gameKey = getGameAction(key);

		if (pageMode == 0){

			// Command menu: Attack, Magic, Item, Escape

			if (turnState == 0 || turnState == 1){

				// Cancelling an enemy target only works while no skill is pending; a skill's MP is
				// already paid when it is chosen.
				if (key == -7){

					// Cancel target selection

					if (targetIndex >= 1
							&& targetIndex <= 3
							&& battleRound <= 2){

						targetIndex = 0;
						return;

					}

				} else if ((gameKey == 8) || (key == 53) || (key == -6)){

					// No target yet, so confirm acts on the selected command.
					if (targetIndex == 0){

						// Attack only selects the first living enemy; a second confirm resolves
						// the hit below.
						if (menuCursor == 0
								&& targetIndex == 0){

							/*
							 * Attack: select the first living enemy
							 */

							if (enemySlots[1] != 0){

								targetIndex = 1;
								return;

							}

							if (enemySlots[3] != 0){

								targetIndex = 2;
								return;

							}

							if (enemySlots[5] != 0){

								targetIndex = 3;
								return;

							}

						} else if (menuCursor == 1){

							/*
							 * Magic
							 */

							listCursor = 0;

							pageMode = 1;

							// The acting member is 1 on turnState 0 and 2 on turnState 1.
							activeCharacter = turnState + 1;

							if (turnState == 0){

								loadDialog(1);
								return;

							}

							loadDialog(2);
							return;

						} else if (menuCursor == 2){

							/*
							 * Item
							 */

							itemCount = countOccupiedSlots();

							listCursor = 0;

							loadDialog(3);

							pageMode = 2;

							activeCharacter = turnState + 1;

							cursorPos = 0;

							return;

						} else if (menuCursor == 3){

							/*
							 * Escape
							 */

							listCursor = (Math.abs(random.nextInt() % 10) + 1);

							// listCursor doubles here as a 1..10 roll. Escape ends the battle only
							// when battleResult is 2 and the roll is 5 or less; otherwise the turn
							// passes on.
							if (listCursor <= 5
									&& battleResult == 2){

								battleOver = true;
								return;

							}

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								targetIndex = 0;
								return;

							}

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								targetIndex = 0;
								return;

							}

							// Handing the turn to the enemies starts with the first living one:
							// turnState 2 if position 0 lives, else 3 if position 1 lives, else 4.
							// The same hand-over follows every party action below.
							turnState = 2;
							targetIndex = 0;

							if (enemySlots[1] == 0){

								if (enemySlots[3] != 0){

									turnState = 3;
									return;

								}

								turnState = 4;
								return;

							}

						}

					} else if (targetIndex < 1
							|| targetIndex > 3) {

						// Target is the hero (4) or the ally (5)

						if (battleRound >= 13){

							/*
							 * Support spell
							 */

							lastState = pendingTurn;

							// lastState takes the turnState saved in pendingTurn when the spell was
							// chosen. battleRound holds the pending spell id (13, 15, 16 or 17).
							// Both are cleared here, so the next target choice is a plain attack
							// or an item again.
							actionType = battleRound;
							pendingTurn = 0;
							battleRound = 0;

							// Spell 15 sets heroGuard to 3 on the hero or allyGuard to 3 on the
							// ally. The other support spells heal instead.
							if (actionType == 15){

								if (targetIndex == 4){

									heroGuard = 3;//hero's guard up

								} else {

									allyGuard = 3;//ally's guard up

								}

							} else if (targetIndex == 4){

								//hp recovery
								stats[0] = stats[0] + getStat(5) * 20 / 100;

								// Healing is capped at the maximum; the heal adds 20% of it, so at
								// level 5 the first member gains 55 * 20 / 100 = 11 HP.
								if (stats[0] > getStat(5)){
									stats[0] = getStat(5);
								}

							} else {

								//hp recovery
								allyStats[0] = allyStats[0] + getStat(15) * 20 / 100;

								if (allyStats[0] > getStat(15)){
									allyStats[0] = getStat(15);
								}

							}

							// animKind is 1 for the hero and 2 for the ally. Enemy targets use
							// targetIndex + 2, which gives 3..5.
							animKind = targetIndex - 3;
							animTimer = FRAMES_PER_UNIT;

							// Hand the turn on to the ally or to the enemies

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								targetIndex = 0;

							} else {

								turnState = 2;
								targetIndex = 0;

								if (enemySlots[1] == 0){

									if (enemySlots[3] != 0){

										turnState = 3;

									} else {

										turnState = 4;

									}

								}

							}

							playSound(SND_IMPACT);

							return;

						}

						// listCursor counts held items only, so it is mapped to a charges slot
						// first.
						int itemSlot = findOccupiedSlot(listCursor);

						// 1 restores HP, 0 restores MP
						int restoresHp = 1;
						int amount = 0;

						// Slots 0 to 2 restore 100, 500 or 1000 HP and slots 3 to 5 the same
						// amounts of MP; slot 6 restores both fully. Revive items do not reach
						// this code, since the item menu uses them at once.
						if (itemSlot < 6){

							if (itemSlot == 0
									|| itemSlot == 3){

								amount = 100;

							}

							if (itemSlot == 1
									|| itemSlot == 4){

								amount = 500;

							}

							if (itemSlot == 2
									|| itemSlot == 5){

								amount = 1000;

							}

							if (itemSlot > 2){

								restoresHp = 0;

							}

							if (targetIndex == 4){

								if (restoresHp != 0){

									stats[0] = stats[0] + amount;

									if (stats[0] > getStat(5)){
										stats[0] = getStat(5);
									}

								} else {

									stats[1] = stats[1] + amount;

									if (stats[1] > getStat(6)){
										stats[1] = getStat(6);
									}

								}

							} else if (restoresHp != 0){

								allyStats[0] = allyStats[0] + amount;

								if (allyStats[0] > getStat(15)){
									allyStats[0] = getStat(15);
								}

							} else {

								allyStats[1] = allyStats[1] + amount;

								if (allyStats[1] > getStat(16)){
									allyStats[1] = getStat(16);
								}

							}

							// Remove from inventory
							charges[itemSlot]--;

						} else if (itemSlot == 6){

							// Full recovery

							if (targetIndex == 4){

								stats[0] = getStat(5);
								stats[1] = getStat(6);

							} else {

								allyStats[0] = getStat(15);
								allyStats[1] = getStat(16);

							}

							charges[itemSlot]--;

						}

						itemCount = countOccupiedSlots();

						animTimer = FRAMES_PER_UNIT;

						// actionType 20 shows effect 0 on the member that animKind 1 or 2 selects.
						actionType = 20;

						animKind = targetIndex - 3;

						targetIndex = 0;

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							targetIndex = 0;

						} else {

							turnState = 2;
							targetIndex = 0;

							if (enemySlots[1] == 0){

								if (enemySlots[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						playSound(SND_IMPACT);

						return;

					} else if (battleRound >= 13){

						/*
						 * Attack spell on the chosen enemy
						 */

						lastState = pendingTurn;

						actionType = battleRound;
						pendingTurn = 0;
						battleRound = 0;

						int damage = 0;

						if (actionType == 13){

							// enemySlots keeps two ints per enemy slot: index slot*2-2 is the row
							// in monsterData and slot*2-1 is that enemy's HP. Column 3 of the row is
							// subtracted from the hit. This spell doubles the stat first, so a
							// stat of 40 against 15 gives 80-15 = 65.
							damage = getStat(7) * 2
									- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							if (armorCharges != 0){

								damage /= 2;
								armorCharges--;

							}

							if (damage < 1){

								damage = 1;

							}

							enemySlots[targetIndex * 2 - 1] = enemySlots[targetIndex * 2 - 1] - damage;

							if (enemySlots[targetIndex * 2 - 1] < 0){

								enemySlots[targetIndex * 2 - 1] = 0;

							}

						} else if (actionType == 16){

							// Drains the damage into the hero's HP

							damage = getStat(7)
									- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							if (armorCharges != 0){

								damage /= 2;
								armorCharges--;

							}

							if (damage < 1){

								damage = 1;

							}

							enemySlots[targetIndex * 2 - 1] = enemySlots[targetIndex * 2 - 1] - damage;

							if (enemySlots[targetIndex * 2 - 1] < 0){

								enemySlots[targetIndex * 2 - 1] = 0;

							}

							// Drain: the hit, normal attack less the enemy's column 3, is also
							// added to the first member's HP, capped at the maximum.
							stats[0] = stats[0] + damage;

							if (stats[0] > getStat(5)){
								stats[0] = getStat(5);
							}

						}

						lastDamage = damage;

						animKind = targetIndex + 2;

						animTimer = FRAMES_PER_UNIT;

						playSound(SND_IMPACT);

						if (enemySlots[1] == 0
								&& enemySlots[3] == 0
								&& enemySlots[5] == 0){

							battleOver = true;

						}

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							targetIndex = 0;

						} else {

							turnState = 2;
							targetIndex = 0;

							if (enemySlots[1] == 0){

								if (enemySlots[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						return;

					} else {

						/*
						 * Physical attack, 20% chance of a critical hit
						 */

						int damage;

						// A roll of 1 to 8 is a plain hit, 9 or 10 a critical worth 1.5 times
						// attack. With attack 40 and enemy value 15 that is 25, or 40 + 20 - 15 =
						// 45.
						if ((Math.abs(random.nextInt() % 10) + 1) <= 8){

							if (turnState == 0){

								damage = getStat(7)
										- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							} else {

								damage = getStat(17)
										- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							}

							actionType = 1;

						} else {

							if (turnState == 0){

								damage = getStat(7) + getStat(7) / 2
										- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							} else {

								damage = getStat(17) + getStat(17) / 2
										- monsterData[enemySlots[targetIndex * 2 - 2]][3];

							}

							actionType = 2;

						}

						// Each hit while allyGuard is nonzero is halved and uses up one
						// count. The result is then raised to at least 1, so 25 becomes 12, and 1
						// becomes 0 and then 1.
						if (armorCharges != 0){

							damage /= 2;
							armorCharges--;

						}

						if (damage < 1){

							damage = 1;

						}

						enemySlots[targetIndex * 2 - 1] = enemySlots[targetIndex * 2 - 1] - damage;

						if (enemySlots[targetIndex * 2 - 1] < 0){

							enemySlots[targetIndex * 2 - 1] = 0;

						}

						if (enemySlots[1] == 0
								&& enemySlots[3] == 0
								&& enemySlots[5] == 0){

							battleOver = true;

						}

						// lastState records the attacker so its attack pose is drawn; a plain
						// attack animates for 4 steps.
						lastState = turnState;

						animKind = targetIndex + 2;

						animTimer = 4;

						lastDamage = damage;

						playSound(SND_SWISH);

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							targetIndex = 0;

						} else {

							turnState = 2;
							targetIndex = 0;

							if (enemySlots[1] == 0){

								if (enemySlots[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						return;

					}

				} else if (gameKey == 2 || key == 52){

					// Left turns the wheel one way and restarts its animation; with a target
					// chosen it cycles targets instead.
					facing = 0;

					if (targetIndex == 0){

						frameLimit = 0;

					}

					if (targetIndex == 0
							&& --menuCursor < 0){

						menuCursor = 3;

						return;

					}

					if (targetIndex != 0
							&& targetIndex != 4
							&& targetIndex != 5){

						// Previous living enemy

						do {

							// Enemies are cycled 1, 2, 3 and back, skipping those at 0 HP; the
							// loop relies on at least one enemy having HP above 0.
							switch (targetIndex){

								case 1:
									targetIndex = 2;
									break;

								case 2:
									targetIndex = 3;
									break;

								case 3:
									targetIndex = 1;
									break;

								default:
									break;

							}

						} while (enemySlots[targetIndex * 2 - 1] <= 0);

						return;

					}

					if ((targetIndex == 4 || targetIndex == 5)
							&& allyStats[0] != 0
							&& stats[0] != 0){

						// Switch between hero and ally

						if (targetIndex == 4){

							// Party targets can only be swapped when both members are alive.
							targetIndex = 5;
							return;

						}

						targetIndex = 4;
						return;

					}

				} else if (gameKey == 5 || key == 54){

					facing = 1;

					if (targetIndex == 0){

						frameLimit = 0;

					}

					if (targetIndex == 0
							&& ++menuCursor > 3){

						menuCursor = 0;

						return;

					}

					if (targetIndex != 0
							&& targetIndex != 4
							&& targetIndex != 5){

						// Next living enemy

						do {

							// Right cycles the other way, 1, 3, 2, so from target 1 left gives 2
							// and right gives 3.
							switch (targetIndex){

								case 1:
									targetIndex = 3;
									break;

								case 2:
									targetIndex = 1;
									break;

								case 3:
									targetIndex = 2;
									break;

								default:
									break;

							}

						} while (enemySlots[targetIndex * 2 - 1] <= 0);

						return;

					}

					if ((targetIndex == 4 || targetIndex == 5)
							&& allyStats[0] != 0
							&& stats[0] != 0){

						// Switch between hero and ally

						if (targetIndex == 4){

							targetIndex = 5;
							return;

						}

						targetIndex = 4;
						return;

					}

				}

			}

		} else if (pageMode == 1){

			// Magic menu

			if (cursorPos == 2 || cursorPos == 3){
				// Any key dismisses the "not enough MP" or "no one to revive" overlay.
				cursorPos = 0;
				return;
			}

			if ((gameKey == 8)
					|| (key == 53)
					|| (key == -6)){

				if ((allyStats[3] > 10
						&& activeCharacter == 2)
						|| (encounterId > 4
								&& activeCharacter == 1)){

					// Hero spells need encounterId above 4 and ally spells need allyStats[3]
					// above 10. Otherwise confirm does nothing.
					if (activeCharacter == 1){

						if (listCursor == 0){

							// Single enemy spell

							if (stats[1] >= 70){

								// Costs are paid on choosing: 70, 100, 130 and 160 MP for the four
								// skills. The single-target ones then wait for a target with
								// battleRound set.
								battleRound = 13;
								pendingTurn = turnState;

								if (enemySlots[1] != 0){

									targetIndex = 1;

								} else if (enemySlots[3] != 0){

									targetIndex = 2;

								} else if (enemySlots[5] != 0){

									targetIndex = 3;

								}

								stats[1] = stats[1] - 70;

							} else {
								cursorPos = 2;
							}

						} else if (listCursor == 1){

							// Spell on every enemy

							if (stats[1] >= 100){

								int damage;

								// The all-enemy skill resolves at once: each living enemy takes
								// attack minus its column 3, each hit halved while armorCharges
								// lasts, and the number shown is the first enemy's.
								for (int enemy = 0; enemy < enemyCount; enemy++){

									if (turnState == 0){

										damage = getStat(7)
												- monsterData[enemySlots[((enemy
														+ 1) * 2) - 2]][3];

									} else {

										damage = getStat(17)
												- monsterData[enemySlots[((enemy
														+ 1) * 2) - 2]][3];

									}

									if (armorCharges != 0){

										damage /= 2;
										armorCharges--;

									}

									if (damage < 1){

										damage = 1;

									}

									if (enemySlots[((enemy + 1) * 2) - 1] != 0){

										enemySlots[((enemy + 1) * 2) - 1] = enemySlots[((enemy + 1) * 2) - 1] - damage;
										// Marks the enemy so drawBattleScene keeps it on screen
										// through the animation even when this hit took its HP to
										// 0.
										enemyHitFlags[enemy] = true;

									}

									if (enemySlots[((enemy + 1) * 2) - 1] < 0){

										enemySlots[((enemy + 1) * 2) - 1] = 0;

									}

									if (enemy == 0){

										lastDamage = damage;

									}

								}

								actionType = 14;

								lastState = turnState;

								animTimer = FRAMES_PER_UNIT;

								playSound(SND_SWISH);

								if (allyStats[0] != 0
										&& turnState == 0){

									turnState = 1;
									targetIndex = 0;

								} else {

									turnState = 2;
									targetIndex = 0;

									if (enemySlots[1] == 0){

										if (enemySlots[3] != 0){

											turnState = 3;

										} else {

											turnState = 4;

										}

									}

								}

								stats[1] = stats[1] - 100;

							} else {
								cursorPos = 2;
							}

						} else if (listCursor == 2){

							// Support spell on hero or ally

							if (stats[1] >= 130){

								battleRound = 15;
								pendingTurn = turnState;

								// The guard skill is aimed at the first member when alive, else
								// the second, and can be swapped before confirming.
								if (stats[0] != 0){

									targetIndex = 4;

								} else {

									targetIndex = 5;

								}

								stats[1] = stats[1] - 130;

							} else {
								cursorPos = 2;
							}

						} else if (stats[1] >= 160){

							// Draining spell on a single enemy

							battleRound = 16;
							pendingTurn = turnState;

							if (enemySlots[1] != 0){

								targetIndex = 1;

							} else if (enemySlots[3] != 0){

								targetIndex = 2;

							} else if (enemySlots[5] != 0){

								targetIndex = 3;

							}

							stats[1] = stats[1] - 160;

						} else {
							cursorPos = 2;
						}

						// With a skill armed the command wheel returns in target mode; after a
						// failure the overlay stays up.
						if (cursorPos != 2){

							pageMode = 0;

							return;

						}

					} else {

						// Ally spells

						if (listCursor == 0){

							// The second member's heal costs 150 MP; revive costs 1000 and only
							// works while the first member is down, acting at once without a
							// target.
							if (allyStats[1] >= 150){

								battleRound = 17;
								pendingTurn = turnState;

								if (stats[0] != 0){

									targetIndex = 4;

								} else {

									targetIndex = 5;

								}

								allyStats[1] = allyStats[1] - 150;

							} else {
								cursorPos = 2;
							}

						} else if (allyStats[1] >= 1000 && stats[0] == 0){

							// Only usable while the hero is down

							actionType = 18;

							lastState = turnState;
							animTimer = FRAMES_PER_UNIT;

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								targetIndex = 0;

							} else {

								turnState = 2;
								targetIndex = 0;

								if (enemySlots[1] == 0){

									if (enemySlots[3] != 0){

										turnState = 3;

									} else {

										turnState = 4;

									}

								}

							}

							allyStats[1] = allyStats[1] - 1000;

							playSound(SND_IMPACT);

						} else if (stats[0] != 0){

							// 3 shows "No One Need To be revive", 2 "Not Enough Mana".
							cursorPos = 3;

						} else {

							cursorPos = 2;

						}

						if (cursorPos != 2 && cursorPos != 3){

							pageMode = 0;

							return;

						}

					}

				}

			} else if (key == -7){

				pageMode = 0;

				return;

			} else if (gameKey == 1
					|| (key == 50)){

				if (((allyStats[3] > 10
						&& activeCharacter == 2)
						|| (encounterId > 4
								&& activeCharacter == 1))
						&& --listCursor < 0){

					// Wrap to the last spell learned so far

					if (activeCharacter == 1){

						// The number of hero spells grows with encounterId: one up to 29, two at
						// 30, three from 31 to 44, and four from 45. The right key below keeps the
						// same limits.
						if (encounterId > 30
								&& encounterId < 45){

							listCursor = 2;

							return;

						}

						if (encounterId == 30){

							listCursor = 1;

							return;

						}

						if (encounterId < 30){

							listCursor = 0;

							return;

						}

						listCursor = 3;

						return;

					}

					if (allyStats[3] > 35){

						listCursor = 1;

						return;

					}

					listCursor = 0;

					return;

				}

			} else if ((gameKey == 6
					|| (key == 56))
					&& ((allyStats[3] > 10
							&& activeCharacter == 2)
							|| (encounterId > 4
									&& activeCharacter == 1))){

				// DOWN moves through the same unlocked entries as UP, wrapping to 0 past the last
				// one.
				if (activeCharacter == 1){

					listCursor++;

					if (listCursor > 3){

						listCursor = 0;

						return;

					}

					if (listCursor > 2
							&& encounterId < 45){

						listCursor = 0;

						return;

					}

					if (listCursor > 1
							&& encounterId <= 30){

						listCursor = 0;

						return;

					}

					if (listCursor > 0
							&& encounterId <= 29){

						listCursor = 0;

						return;

					}

				} else if (allyStats[3] > 35
						&& ++listCursor > 1){

					listCursor = 0;

					return;

				}

			}

		} else if (pageMode == 2){

			// Item menu

			if (cursorPos == 1){
				// Dismisses the "No One Need To be revive" overlay.
				cursorPos = 0;
				return;
			}

			if ((gameKey == 8)
					|| (key == 53)
					|| (key == -6)){

				if (itemCount > 0){

					int itemSlot = findOccupiedSlot(listCursor);

					// Slots 0 to 6 need a target: the command wheel reopens aimed at the first
					// member if alive, else at the second.
					if (itemSlot != 7 && itemSlot != 8){

						// Choose hero or ally as the target

						if (stats[0] != 0){

							targetIndex = 4;

						} else {

							targetIndex = 5;

						}

						pageMode = 0;

					} else if (getStat(1) != 0
							&& getStat(11) != 0){

						// A revive item with both members standing only shows the overlay.
						cursorPos = 1;

					} else {

						// Otherwise the item is spent at once on the downed member; itemKind
						// carries its strength to the revive code in drawBattleScene.
						charges[itemSlot]--;

						pageMode = 0;

						animTimer = FRAMES_PER_UNIT;

						actionType = 21;

						if (getStat(1) == 0){

							animKind = ANIM_HERO_EFFECT;

						} else {

							animKind = ANIM_MONSTER_EFFECT;

						}

						if (itemSlot == 7){

							itemKind = TYPE_CREATURE;

						} else {

							itemKind = TYPE_ITEM;

						}

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							targetIndex = 0;

						} else {

							turnState = 2;
							targetIndex = 0;

							if (enemySlots[1] == 0){

								if (enemySlots[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

					}

				}

			} else if (key == -7){

				pageMode = 0;

			} else if (gameKey == 1
					|| (key == 50)){

				// UP and DOWN wrap within the held items.
				if (--listCursor < 0){

					listCursor = itemCount - 1;

				}

			} else if ((gameKey == 6
					|| (key == 56))
					&& ++listCursor > itemCount - 1){

				listCursor = 0;

			}

			if (gameKey == 2
					|| (key == 52)){

				// Left from row 7 or 8 goes to row 0 or 1; right from rows 1 to 6 goes to 8 when
				// nine items are held, and to 7 whenever eight are held.
				if (listCursor == 7){

					listCursor = 0;

					return;

				}

				if (listCursor == 8){

					listCursor = 1;

					return;

				}

			} else if (gameKey == 5
					|| (key == 54)){

				if (listCursor > 0
						&& listCursor < 7
						&& itemCount == 9){

					listCursor = 8;

					return;

				}

				if (itemCount == 8){

					listCursor = 7;

				}

			}

		}

	}

    public static boolean[] checkPoint = new boolean[3];
    public static boolean[] engineNum = new boolean[2];
    public boolean running;
    public String txt = "";
    public static boolean gameOver;
    public static int menuIndex;
    public static int pageCount;
    public static int cursor3;

    /**
     * Map-screen keys. type is 3 for a press, 1 for a repeat and 2 for a release; only presses
     * open the menu, use teleporters or close dialogs, and repeats move by the larger step.
     */
    private void onKeyPress(int keyCode, int type)
    {
        if (!gameOver && animFrame >= 0)
        {
            int action = getGameAction(keyCode);
            // Used below to keep the walk animation running while the same direction is held.
            int currentFrameIndex = player.frame;
            // MENU KEY, on the press (type 3) alone
            if (keyCode == -6 && type == 3 && !confirmOpen && !dialogOpen)
            {
                cursorPos = 1; itemKind = selectedIndex = 0; repaint();
                return;
            }
            else if (keyCode == -7)
            {
                // The right soft key closes a question dialog or does nothing on the open map; a
                // plain dialog needs FIRE, 5 or the left soft key to close.
                if (!dialogOpen || confirmOpen)
                {
                    confirmOpen = dialogOpen = false;
                    repaint();
                    return;
                }
            }
            // Accepting a question: the shop opens on its Buy tab with all nine items, the save
            // point opens the menu. confirmOpen stays set, which is what lets the menu's Save
            // entry work.
            if (keyCode == -6 && confirmOpen)
            {
                if (dialogLines[0] == "SHOP KEEPER")
                {
                    selectedIndex = 0;
                    listCursor = 0;
                    itemCount = 9;
                    itemKind = 20;
                    cursorPos = 2; paused = true; repaint(); return;
                }
                else if (dialogLines[0] == "Save Point NPC")
                {
                    cursorPos = 1; itemKind = selectedIndex = 0;
                    paused = true; repaint();
                    return;
                }
            }
            else
            {
                // Teleporter pads: each pad sends the player to its paired position, on the press
                // (type 3) alone
                if ((keyCode == 53 || action == FIRE) && type == 3 && !dialogOpen && backgroundType == 5)
                {
                    // Pad positions are exact pixel coordinates; standing anywhere else, the press
                    // only repaints. On stage 5 every press without a dialog ends here.
                    cursorX = player.x;
                    cursorY = player.y;
                    if (cursorX == 16 && cursorY == 438)
                        player.setPosition(112, 150);
                    else if (cursorX == 128 && cursorY == 358)
                        player.setPosition(304, 278);
                    else if (cursorX == 16 && cursorY == 214)
                        player.setPosition(304, 86);
                    else if (cursorX == 16 && cursorY == 102)
                        player.setPosition(448, 70);
                    else if (cursorX == 80 && cursorY == 182)
                        player.setPosition(240, 310);
                    else if (cursorX == 112 && cursorY == 150)
                        player.setPosition(256, 134);
                    else if (cursorX == 208 && cursorY == 198)
                        player.setPosition(96, 38);
                    else if (cursorX == 192 && cursorY == 102)
                        player.setPosition(368, 166);
                    else if (cursorX == 320 && cursorY == 438)
                        player.setPosition(384, 310);
                    else if (cursorX == 352 && cursorY == 422)
                        player.setPosition(448, 246);
                    else if (cursorX == 240 && cursorY == 310)
                        player.setPosition(80, 182);
                    else if (cursorX == 304 && cursorY == 278)
                        player.setPosition(176, 342);
                    else if (cursorX == 320 && cursorY == 246)
                        player.setPosition(384, 358);
                    else if (cursorX == 384 && cursorY == 310)
                        player.setPosition(320, 438);
                    else if (cursorX == 416 && cursorY == 214)
                        player.setPosition(16, 102);
                    else if (cursorX == 384 && cursorY == 358)
                        player.setPosition(128, 358);
                    else if (cursorX == 448 && cursorY == 246)
                        player.setPosition(16, 214);
                    else if (cursorX == 368 && cursorY == 166)
                        player.setPosition(320, 246);
                    else if (cursorX == 448 && cursorY == 166)
                        player.setPosition(352, 422);
                    else if (cursorX == 448 && cursorY == 70)
                        player.setPosition(240, 22);
                    else if (cursorX == 336 && cursorY == 38)
                        player.setPosition(256, 166);
                    else if (cursorX == 304 && cursorY == 86)
                        player.setPosition(448, 166);
                    else if (cursorX == 240 && cursorY == 22)
                        player.setPosition(192, 102);
                    else if (cursorX == 96 && cursorY == 38)
                        player.setPosition(16, 438);
                    else if (cursorX == 176 && cursorY == 342)
                        player.setPosition(448, 166);
                    else if (cursorX == 256 && cursorY == 166)
                        player.setPosition(336, 38);
                    else if (cursorX == 256 && cursorY == 134)
                        player.setPosition(416, 214);
                    repaint();
                    return;
                }
                if ((keyCode == -6 || action == FIRE || keyCode == 53) && !confirmOpen && dialogOpen)
                {
                    if (type == 3)
                    {
                        if (dialogLines[0] == "BOSS")
                        {
                            // The position is stored before the switch to screen 91.
                            // battleResult records which encounter started it: 1 for the boss,
                            // 4 for the two-space name, 3 for the others.
                            battleResult = 1;
                            cursorX = player.x;
                            cursorY = player.y;
                            // battleResult 1 makes a win give 1000 gold and a level; on stage 7
                            // initBattle replaces it with 10 for the final fight.
                            resumeInPlace = true;
                            // Remember the tiles of this stage before the battle starts
                            if (backgroundType == 7)
                            {
                                // Ten fixed cells of the current map, one per bossTiles slot. The
                                // indices must stay inside the map, and the copy in the next
                                // branch must list the same cells.
                                bossTiles[0] = map.tiles[23][24];
                                bossTiles[1] = map.tiles[26][26];
                                bossTiles[2] = map.tiles[20][18];
                                bossTiles[3] = map.tiles[12][19];
                                bossTiles[4] = map.tiles[23][28];
                                bossTiles[5] = map.tiles[17][15];
                                bossTiles[6] = map.tiles[12][11];
                                bossTiles[7] = map.tiles[13][4];
                                bossTiles[8] = map.tiles[12][15];
                                bossTiles[9] = map.tiles[5][27];
                            }
                            enterScreen(91);
                        }
                        else if (dialogLines[0] == "  " || dialogLines[0] == "Skeleton" || dialogLines[0] == "Gargoyle Stone")
                        {
                            // "  " is the title handleAction sets after the flower on stage 3, and
                            // 4 marks that fight. Skeletons and gargoyles use 3, so each of those
                            // wins raises encounterId.
                            if (dialogLines[0] == "  ")
                                battleResult = 4;
                            else
                                battleResult = 3;
                            cursorX = player.x;
                            cursorY = player.y;
                            resumeInPlace = true;
                            if (backgroundType == 7)
                            {
                                bossTiles[0] = map.tiles[23][24];
                                bossTiles[1] = map.tiles[26][26];
                                bossTiles[2] = map.tiles[20][18];
                                bossTiles[3] = map.tiles[12][19];
                                bossTiles[4] = map.tiles[23][28];
                                bossTiles[5] = map.tiles[17][15];
                                bossTiles[6] = map.tiles[12][11];
                                bossTiles[7] = map.tiles[13][4];
                                bossTiles[8] = map.tiles[12][15];
                                bossTiles[9] = map.tiles[5][27];
                            }
                            enterScreen(91);
                        }
                        else if (dialogLines[0] == "Yeap")
                        {
                            // Only at encounterId 28 does this advance, which opens the stage 4
                            // tile that updateStageTiles unlocks at 29.
                            if (encounterId == 28)
                            {
                                encounterId++;
                                updateStageTiles();
                            }
                        }
                        else if (dialogLines[0] == "     ")
                        {
                            // The old record is removed before the new one is written. The save
                            // holds encounterId 31, while the live value becomes -1 for screen 90,
                            // the same value the title menu's first entry uses.
                            HighScore.deleteDatabase();
                            encounterId = 31;
                            HighScore.saveStats(stats, allyStats, charges, gold, encounterId, backgroundType, storyFlags, playTime);
                            encounterId = -1;
                            enterScreen(90);
                        }
                        // Only a press closes the dialog; repeats and releases just repaint.
                        confirmOpen = dialogOpen = false;
                    }
                    cursor3 = 0;
                    repaint();
                    return;
                }
                if ((action == LEFT || keyCode == 52 || action == RIGHT || keyCode == 54 ||
                        action == UP || keyCode == 50 || action == DOWN || keyCode == 56) && !dialogOpen)
                {
                    // A release marks the player blocked, and any other key type clears the mark.
                    if (type == 2)
                        player.blocked = true;
                    else
                        player.blocked = false;

                    // Movement is applied only when rollChance returns 2. Otherwise the key just
                    // sets player.blocked.
                    if (rollChance() == 2)
                    {
                        // type 1 moves at the fast speed
                        if (action == LEFT || keyCode == 52)
                        {
                            // The step is largeStep (8) for type 1 and smallStep (4) for the other
                            // types, as initialised.
                            if (type == 1)
                                player.setVelocity(-largeStep, 0);
                            else
                                player.setVelocity(-smallStep, 0);
                            // Frames come in pairs per direction: 0-1 left, 4-5 right, 2-3 up, 6-7
                            // down. The frame jumps to the first of the pair only when not already
                            // in it, so a held key keeps the walk going.
                            if ((currentFrameIndex != 0) && (currentFrameIndex != 1))
                            {
                                player.frame = 0;
                            }
                        }
                        else if (action == RIGHT || keyCode == 54)
                        {
                            if (type == 1)
                                player.setVelocity(largeStep, 0);
                            else
                                player.setVelocity(smallStep, 0);
                            if ((currentFrameIndex != 4) && (currentFrameIndex != 5))
                            {
                                player.frame = 4;
                            }
                        }
                        else if (action == UP || keyCode == 50)
                        {
                            if (type == 1)
                                player.setVelocity(0, -largeStep);
                            else
                                player.setVelocity(0, -smallStep);
                            if ((currentFrameIndex != 2) && (currentFrameIndex != 3))
                            {
                                player.frame = 2;
                            }
                        }
                        else if (action == DOWN || keyCode == 56)
                        {
                            if (type == 1)
                                player.setVelocity(0, largeStep);
                            else
                                player.setVelocity(0, smallStep);
                            if ((currentFrameIndex != 6) && (currentFrameIndex != 7))
                            {
                                player.frame = 6;
                            }
                        }

                        // Type 1 returns early with frameDelay 1; every other type gets 2.
                        if (type == 1)
                        {
                            player.frameDelay = 1;
                            return;
                        }
                        player.frameDelay = 2;
                    }
                }
            }
        }
    }

    /**
     * In-game menu (cursorPos 1) and shop (cursorPos 2) as a state machine on itemKind: 0 main
     * list, 1/2 yes/no, 3 sound, 4 map, 5 to 8 member choice, 9 items, 10 skills, 11 to 17
     * messages and heal target, and 20 to 30 for the shop.
     */
    private void onMenuKey(int keyCode)
    {
        if (!gameOver && animFrame >= 0)
        {
            if (cursorPos == 1)
            {
                int action = getGameAction(keyCode);
                // Any key closes the map view and the menu; the remaining branches find nothing to
                // do for state 4.
                if (itemKind == 4)
                {
                    selectedIndex = 0;
                    cursorPos = 0;
                    paused = false;
                    confirmOpen = false;
                    dialogOpen = false;
                    repaint();
                }
                // Sound and save messages close on any key.
                if (itemKind == 3 || itemKind == 11 || itemKind == 12)
                { itemKind = 0; paused = true; repaint(); return; }
                if (itemKind == 13 || itemKind == 14 || itemKind == 17)
                {
                    if (itemKind == 14 || itemKind == 17)
                        itemKind = 10;
                    else
                        itemKind = 9;
                    repaint(); return;
                }
                if (keyCode == -7) { // Right Soft Key (Back)

                    // Back closes the menu from the main list, returns the lists and member choice
                    // to the main list, and the heal target choice to the skill list.
                    if (itemKind == 0)
                    {
                        cursorPos = 0; selectedIndex = 0; paused = false;
                        confirmOpen = dialogOpen = false;
                        repaint();
                    }
                    else if (itemKind >= 5 && itemKind <= 8)
                    {
                        itemKind = 0; System.gc();
                    }
                    else if (itemKind == 9 || itemKind == 10)
                    {
                        itemKind = 0;
                    }
                    else if (itemKind == 15 || itemKind == 16)
                        itemKind = 10;
                    repaint();
                    return;
                }
                else if (keyCode == -6 || action == FIRE || keyCode == 53)
                {
                    if (itemKind == 0)
                    {
                        // Exit (7), Menu (5) and Load (4) ask for confirmation with NO
                        // preselected.
                        if (selectedIndex == 7 || selectedIndex == 5 || selectedIndex == 4)
                        {
                            itemKind = 2;
                        }
                        else if (selectedIndex == 6)
                        {
                            itemKind = 3;
                            toggleSound();
                        }
                        else if (selectedIndex == 3)
                        {
                            // Saving only works when the menu was opened from the save point,
                            // which leaves confirmOpen set; the old record is deleted before the
                            // new one is written.
                            if (confirmOpen)
                            {
                                HighScore.deleteDatabase();
                                HighScore.saveStats(stats, allyStats, charges, gold, encounterId, backgroundType, storyFlags, playTime);
                                itemKind = 11;
                            }
                            else
                                itemKind = 12;
                        }
                        else if (selectedIndex == 2 || selectedIndex == 1)
                        {
                            if (selectedIndex == 2)
                                itemKind = 5;
                            else
                                itemKind = 7;
                        }
                        else if (selectedIndex == 0)
                        {
                            // The position is kept for the map marker, and listCursor 1 triggers
                            // one full map paint.
                            cursorX = player.x;
                            cursorY = player.y;
                            itemKind = 4;
                            paused = false;
                            listCursor = 1;
                        }
                    }
                    else if (itemKind == 1)
                    {
                        // YES: Exit shows the closing screen, Load reloads the saved game, Menu
                        // returns to the title.
                        if (selectedIndex == 7)
                        {
                            enterScreen(20);
                        }
                        else if (selectedIndex == 4)
                        {
                            highScore.loadStats();
                            // Same rule as the title menu: a stats[18] of 0 selects encounterId -2
                            // and anything else -1, before entering screen 90.
                            if (highScore.stats[18] == 0)
                            {
                                encounterId = -2;
                            }
                            else
                            {
                                encounterId = -1;
                            }
                            enterScreen(90);
                            selectedIndex = 0;
                        }
                        else
                        {
                            enterScreen(12);
                        }
                    }
                    else if (itemKind == 2)
                    {
                        itemKind = 0;
                    }
                    else if (itemKind >= 5 && itemKind <= 8)
                    {
                        // Odd states 5 and 7 pick the first member, even 6 and 8 the second; 5 and
                        // 6 open items, 7 and 8 skills.
                        if (itemKind == 5 || itemKind == 7)
                            activeCharacter = 1;
                        else
                            activeCharacter = 2;
                        if (itemKind == 5 || itemKind == 6)
                        {
                            itemCount = countOccupiedSlots();
                            listCursor = 0;
                            loadDialog(3);
                            pageMode = 2;
                            itemKind = 9;
                        }
                        else
                        {
                            pageMode = 1;
                            listCursor = 0;
                            if (activeCharacter == 1)
                            {
                                loadDialog(1);
                            }
                            else
                                loadDialog(2);
                            itemKind = 10;
                        }
                    }
                    else if (itemKind == 9 && itemCount != 0)
                    {
                        // listCursor counts only occupied slots, and findOccupiedSlot turns it into
                        // the slot index in charges. Slots 0-2 add 100, 500 or 1000 to the
                        // first stat and slots 3-5 the same to the second. Slot 6 refills both,
                        // and higher slots only show message 13.
                        int index = findOccupiedSlot(listCursor);
                        boolean hp = true;
                        int amount = 0;
                        if (index < 6)
                        {
                            if (index == 0 || index == 3)
                                amount = 100;
                            if (index == 1 || index == 4)
                                amount = 500;
                            if (index == 2 || index == 5)
                                amount = 1000;
                            if (index > 2) hp = false;
                            if (activeCharacter == 1)
                            {
                                if (hp)
                                {
                                    // An item is spent only when the stat is below its cap, and
                                    // the result is clamped. For example, 950 with a cap of 1000
                                    // plus slot 1 gives 1450, stored as 1000. When a stack reaches
                                    // zero the list shrinks, so listCursor goes back to the top.
                                    if (stats[0] != getStat(5))
                                    {
                                        stats[0] += amount;
                                        if (stats[0] > getStat(5))
                                            stats[0] = getStat(5);
                                        if ((--charges[index]) == 0)
                                            listCursor = 0;
                                    }
                                }
                                else
                                {
                                    if (stats[1] != getStat(6))
                                    {
                                        stats[1] += amount;
                                        if (stats[1] > getStat(6))
                                            stats[1] = getStat(6);
                                        if ((--charges[index]) == 0)
                                            listCursor = 0;
                                    }
                                }
                            }
                            else
                            {
                                if (hp)
                                {
                                    if (allyStats[0] != getStat(15))
                                    {
                                        allyStats[0] += amount;
                                        if (allyStats[0] > getStat(15))
                                            allyStats[0] = getStat(15);
                                        if ((--charges[index]) == 0)
                                            listCursor = 0;
                                    }
                                }
                                else
                                {
                                    if (allyStats[1] != getStat(16))
                                    {
                                        allyStats[1] += amount;
                                        if (allyStats[1] > getStat(16))
                                            allyStats[1] = getStat(16);
                                        if ((--charges[index]) == 0)
                                            listCursor = 0;
                                    }
                                }
                            }
                        }
                        else if (index == 6)
                        {
                            if (activeCharacter == 1)
                            {
                                if (stats[0] != getStat(5) || stats[1] != getStat(6))
                                {
                                    stats[0] = getStat(5);
                                    stats[1] = getStat(6);
                                    if ((--charges[index]) == 0)
                                        listCursor = 0;
                                }
                            }
                            else
                            {
                                if (allyStats[0] != getStat(15) || allyStats[1] != getStat(16))
                                {
                                    allyStats[0] = getStat(15);
                                    allyStats[1] = getStat(16);
                                    if ((--charges[index]) == 0)
                                        listCursor = 0;
                                }
                            }
                        }
                        else
                            itemKind = 13;
                        // Recounted after every use, since a stack may have reached zero and left
                        // the list.
                        itemCount = countOccupiedSlots();
                    }
                    else if ((itemKind == 10 && allyStats[3] > 10 && activeCharacter == 2) || (encounterId > 4 && activeCharacter == 1))
                    {
                        // The first entry for character 2 costs 150 of allyStats[1]. With less,
                        // the screen moves to message 17 instead of the target choice.
                        if (activeCharacter == 2 && listCursor == 0)
                        {
                            if (allyStats[1] >= 150)
                                itemKind = 15;
                            else itemKind = 17;
                        }
                        else
                            itemKind = 14;
                    }
                    else if (itemKind == 15 || itemKind == 16)
                    {
                        // Target 15 is the first member, 16 the second. The heal gives 40% of the
                        // maximum and costs the second member 150 MP, only when the target is not
                        // already full; at a maximum of 55 it adds 22.
                        if (itemKind == 15)
                        {
                            if (stats[0] != getStat(5))
                            {
                                stats[0] += ((getStat(5) * 40) / 100);
                                if (stats[0] > getStat(5))
                                    stats[0] = getStat(5);
                                allyStats[1] -= 150;
                            }
                        }
                        else
                        {
                            if (allyStats[0] != getStat(15))
                            {
                                allyStats[0] += ((getStat(15) * 40) / 100);
                                if (allyStats[0] > getStat(15))
                                    allyStats[0] = getStat(15);
                                allyStats[1] -= 150;
                            }
                        }
                        itemKind = 10;
                    }
                    repaint();
                    return;
                }
                else if (action == UP || keyCode == 50)
                {
                    if (itemKind == 0)
                    {
                        selectedIndex--;
                        if (selectedIndex < 0)
                        {
                            selectedIndex = 7;
                        }
                    }
                    else if (itemKind >= 5 && itemKind <= 8)
                    {
                        // UP and DOWN swap 5 with 6 and 7 with 8, moving the cursor between the
                        // two members.
                        if (itemKind % 2 == 0)
                            itemKind--;
                        else
                            itemKind++;
                    }
                    else if (itemKind == 9 && itemCount != 0)
                    {
                        listCursor--;
                        if (listCursor < 0)
                            listCursor = itemCount - 1;
                    }
                    else if ((itemKind == 10 && allyStats[3] > 10 && activeCharacter == 2) || (encounterId > 4 && activeCharacter == 1))
                    {
                        listCursor--;
                        if (listCursor < 0)
                        {
                            if (activeCharacter == 1)
                            {
                                // Character 1's skill list grows with encounterId: below 30 it has
                                // one entry, at exactly 30 two, from 31 to 44 three, and from 45
                                // up four. Wrapping upward lands on the last unlocked entry. The
                                // DOWN handler uses the same thresholds, so both must change
                                // together.
                                if (((encounterId > 30) && (encounterId < 45)))
                                    listCursor = 2;
                                else if ((encounterId == 30))
                                    listCursor = 1;
                                else if ((encounterId < 30))
                                    listCursor = 0;
                                else listCursor = 3;
                            }
                            else
                            {
                                // Character 2 has two entries when allyStats[3] is over 35,
                                // otherwise one.
                                if (allyStats[3] > 35)
                                    listCursor = 1;
                                else
                                    listCursor = 0;
                            }
                        }
                    }
                    repaint();
                    return;
                }
                else if (action == DOWN || keyCode == 56)
                {
                    if (itemKind == 0)
                    {
                        selectedIndex++;
                        if (selectedIndex > 7)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else if (itemKind >= 5 && itemKind <= 8)
                    {
                        if (itemKind % 2 == 0)
                            itemKind--;
                        else
                            itemKind++;
                    }
                    else if (itemKind == 9 && itemCount != 0)
                    {
                        if (++listCursor > itemCount - 1)
                        {
                            listCursor = 0;
                        }
                    }
                    else if ((itemKind == 10 && allyStats[3] > 10 && activeCharacter == 2) || (encounterId > 4 && activeCharacter == 1))
                    {
                        if (activeCharacter == 1)
                        {
                            listCursor++;
                            // Mirror of the UP wrap: a cursor past the last unlocked entry goes
                            // back to 0. With encounterId 30 cursor 2 resets, but with 31 it stays.
                            if (listCursor > 3)
                                listCursor = 0;
                            else if (listCursor > 2 && encounterId < 45)
                                listCursor = 0;
                            else if (listCursor > 1 && encounterId < 31)
                                listCursor = 0;
                            else if (listCursor > 0 && encounterId < 30)
                                listCursor = 0;
                        }
                        else
                        {
                            if (allyStats[3] > 35)
                            {
                                listCursor++;
                                if (listCursor > 1)
                                    listCursor = 0;
                            }
                        }
                    }
                    repaint();
                    return;
                }
                else if (action == LEFT || keyCode == 52)
                {
                    // Left and right toggle the yes/no choice and the heal target.
                    if ((itemKind == 1 || itemKind == 2))
                    {
                        if (itemKind == 1)
                            itemKind = 2;
                        else
                            itemKind = 1;
                    }
                    else if ((itemKind == 15 || itemKind == 16))
                    {
                        if (itemKind == 15)
                            itemKind = 16;
                        else
                            itemKind = 15;
                    }
                    repaint();
                    return;
                }
                else if (action == RIGHT || keyCode == 54)
                {
                    if ((itemKind == 1 || itemKind == 2))
                    {
                        if (itemKind == 1)
                            itemKind = 2;
                        else
                            itemKind = 1;
                    }
                    else if ((itemKind == 15 || itemKind == 16))
                    {
                        if (itemKind == 15)
                            itemKind = 16;
                        else
                            itemKind = 15;
                    }
                    repaint();
                    return;
                }
            }
            else
            {
                int action = getGameAction(keyCode);
                // Shop messages close on any key, back to the Buy tab (26, 28, 30) or the Sell tab
                // (27, 29).
                if (itemKind == 26 || itemKind == 28 || itemKind == 30)
                {
                    itemKind = 20;
                    repaint();
                    return;
                }
                else if (itemKind == 27 || itemKind == 29)
                {
                    itemKind = 21;
                    repaint();
                    return;
                }
                if (keyCode == -7) {
                    // Back steps out one level: amount to list with the amount cleared, list to
                    // tab, tab out of the shop.
                    if (itemKind == 20 || itemKind == 21)
                    {
                        cursorPos = 0; selectedIndex = 0;
                        confirmOpen = dialogOpen = false;
                        paused = false;
                        repaint();
                        return;
                    }
                    if (itemKind >= 22 && itemKind <= 30)
                    {
                        if (itemKind == 22)
                            itemKind = 20;
                        else if (itemKind == 23)
                            itemKind = 21;
                        else if (itemKind == 24 || itemKind == 25)
                        {
                            if (itemKind == 24)
                                itemKind = 22;
                            else
                                itemKind = 23;
                            quantity = 0;
                        }
                        repaint();
                        return;
                    }
                }
                else if (action == LEFT || keyCode == 52)
                {
                    if ((itemKind == 20 || itemKind == 21))
                    {
                        if (itemKind % 2 == 0)
                            itemKind += 1;
                        else
                            itemKind -= 1;
                        // Switching tabs recounts: the sell list shows only held items, the buy
                        // list all nine.
                        if (itemKind == 21)
                            itemCount = countOccupiedSlots();
                        else
                            itemCount = 9;
                        repaint();
                        return;
                    }
                    else if ((itemKind == 22 || itemKind == 23))
                    {
                        listCursor--;
                        if (listCursor < 0)
                            listCursor = itemCount - 1;
                        repaint();
                        return;
                    }
                    else if ((itemKind == 24 || itemKind == 25))
                    {
                        // The amount stays at 0 or above.
                        quantity--;
                        if (quantity < 0)
                            quantity = 0;
                        repaint();
                        return;
                    }
                }
                else if (action == RIGHT || keyCode == 54)
                {
                    if ((itemKind == 20 || itemKind == 21))
                    {
                        if (itemKind % 2 == 0)
                            itemKind += 1;
                        else
                            itemKind -= 1;
                        if (itemKind == 21)
                            itemCount = countOccupiedSlots();
                        else
                            itemCount = 9;
                        repaint();
                        return;
                    }
                    else if ((itemKind == 22 || itemKind == 23))
                    {
                        if (++listCursor > itemCount - 1)
                        {
                            listCursor = 0;
                        }
                        repaint();
                        return;
                    }
                    else if ((itemKind == 24 || itemKind == 25))
                    {
                        if (itemKind == 24)
                        {
                            quantity++;
                            // In buy mode listCursor indexes charges directly, since all nine
                            // slots are shown. The quantity is capped so the stack stays at 99 or
                            // below: holding 95 allows 4.
                            if (quantity > (99 - charges[listCursor]))
                                quantity = (99 - charges[listCursor]);
                        }
                        else
                        {
                            quantity++;
                            // In sell mode listCursor counts occupied slots only, so it is mapped
                            // to the slot before reading the count. The quantity never exceeds what
                            // is held.
                            if (quantity > charges[findOccupiedSlot(listCursor)])
                                quantity = charges[findOccupiedSlot(listCursor)];
                        }
                        repaint();
                        return;
                    }
                }
                else if (action == UP || keyCode == 50)
                {
                    if ((itemKind == 22 || itemKind == 23))
                    {
                        listCursor--;
                        if (listCursor < 0)
                            listCursor = itemCount - 1;
                        repaint();
                        return;
                    }
                }
                else if (action == DOWN || keyCode == 56)
                {
                    if ((itemKind == 22 || itemKind == 23))
                    {
                        if (++listCursor > itemCount - 1)
                        {
                            listCursor = 0;
                        }
                        repaint();
                        return;
                    }
                }
                else if (action == FIRE || keyCode == 53 || keyCode == -6) {
                    if (itemKind == 20)
                    {
                        listCursor = 0;
                        itemKind = 22;
                    }
                    else if (itemKind == 21)
                    {
                        itemCount = countOccupiedSlots();
                        if (itemCount != 0)
                        {
                            listCursor = 0;
                            itemKind = 23;
                        }
                    }
                    else if (itemKind == 22)
                    {
                        itemKind = 24;
                    }
                    else if (itemKind == 23)
                    {
                        itemKind = 25;
                    }
                    else if (itemKind == 24)
                    {
                        // Buying needs more gold than the total; with exactly the total the "not
                        // enough gold" message shows. At 50 G one Potion at 30 leaves 20.
                        if (quantity == 0)
                        {
                            itemKind = 26;
                            quantity = 0;
                        }
                        else if (gold > (quantity * Integer.parseInt(itemPrices[listCursor])))
                        {
                            gold -= (quantity * Integer.parseInt(itemPrices[listCursor]));
                            charges[listCursor] += quantity; itemKind = 28; quantity = 0;
                        }
                        else
                        { itemKind = 30; quantity = 0; }
                    }
                    else if (itemKind == 25)
                    {
                        if (quantity == 0)
                        {
                            itemKind = 27;
                            quantity = 0;
                        }
                        else
                        {
                            // Items sell for half their price
                            gold += (quantity * Integer.parseInt(itemPrices[findOccupiedSlot(listCursor)])) / 2;
                            if (gold > 9999999)
                                gold = 9999999;
                            // The count read before this line already capped quantity at what is
                            // held, and the list is recounted because a stack may reach zero.
                            charges[findOccupiedSlot(listCursor)] -= quantity; itemKind = 29;
                            itemCount = countOccupiedSlots();
                            quantity = 0;
                        }
                    }
                    repaint();
                }
            }
        }
    }

    /**
     * Keys on the scrolling text screens: the soft keys leave them, UP and DOWN page through.
     */
    private void onScrollKey(int keyCode)
    {
        // The left soft key on the story page starts the new game; encounterId was set to -2 on
        // the title menu.
        if (keyCode == -6 && screenId == 61)
        {
            enterScreen(90);
            return;
        }
        if (keyCode == -7 && screenId == 60)
        {
            enterScreen(12);
            return;
        }
        int action = getGameAction(keyCode);
        if (action == DOWN || keyCode == 56)
        {
            // DOWN moves one 80-pixel page while lines remain: with 16 lines, 10 - 0 < 16 allows
            // the first move, then 10 + 10 = 20 is not below 16.
            if (linesPerPage - scrollY / lineHeight < dialogLines.length)
                scrollY -= (linesPerPage * lineHeight);
        }
        else if (action == UP || keyCode == 50)
        {
            if (scrollY < 0)
                scrollY += (linesPerPage * lineHeight);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Title screen keys: any key leaves the splash; on the menu, keys move the cursor or run the
     * selected entry.
     */
    private void onSubMenuKey(int keyCode)
    {
        int action = getGameAction(keyCode);

        if (screenId == 11) { enterScreen(12); return; }
        if (action == UP || keyCode == 50 || action == LEFT || keyCode == 52)
        {
            selectedIndex--;
            // When stats[18] is 0, entry 0 is skipped and the cursor wraps between 1 and the last
            // entry in both directions. The in-game menu uses the same field to choose
            // encounterId -2 over -1.
            if (highScore.stats[18] == 0)
            {
                if (selectedIndex < 1)
                {
                    selectedIndex = menuLabels.length - 1;
                }
            }
            else
            {
                if (selectedIndex < 0)
                {
                    selectedIndex = menuLabels.length - 1;
                }
            }
        }
        else if (action == DOWN || keyCode == 56 || action == RIGHT || keyCode == 54)
        {
            selectedIndex++;
            // Wrapping past the end lands on entry 1 when there is no save, so Load Game is never
            // selected then.
            if (selectedIndex > menuLabels.length - 1)
            {
                if (highScore.stats[18] == 0)
                    selectedIndex = 1;
                else
                    selectedIndex = 0;
            }
        }
        else if (action == FIRE || keyCode == 53)
        {
            // Entries 0 and 1 both set encounterId: -1 before screen 90, -2 before screen 61.
            // selectedIndex is reset after the screen switch.
            if (selectedIndex == 0)
            {
                encounterId = -1;
                enterScreen(90);
                selectedIndex = 0;
            }
            else if (selectedIndex == 1)
            {
                encounterId = -2;
                enterScreen(61);
                selectedIndex = 0;
            }
            else if (selectedIndex == 2)
                toggleSound();
            else if (selectedIndex == 3)
                enterScreen(60);
            else if (selectedIndex == 4)
                enterScreen(50);
            else if (selectedIndex == 5)
                enterScreen(21);
            else
                enterScreen(20);
        }
        repaint();
    }

	public static int auxValue;

	// Values 1-9 derive from stats, 11-19 from allyStats; index 3 holds the level
	private static int getStat(int type) {
		// Codes 1 to 4 and 11 to 14 return the stored HP, MP, experience and level; the rest
		// derive from the level. For the first member at level 5: max HP 55, max MP 22, attack 18,
		// defence 8, next threshold 110. Unlisted codes return 0.
		switch (type) {
		case 1:
			return stats[0];
		case 2:
			return stats[1];
		case 3:
			return stats[2];
		case 4:
			return stats[3];
		case 5:
			return stats[3] * stats[3] + 30;
		case 6:
			return stats[3] * stats[3] / 2 + 10;
		case 7:
			return stats[3] * stats[3] / 3 + 10;
		case 8:
			// resolveTurn repeats the defence formulas of codes 8 and 18 inline, so both places
			// have to change together.
			return stats[3] * stats[3] / 8 + 5;
		case 9:
			return stats[3] * (stats[3] - 1) * 5 + 10;
		case 11:
			return allyStats[0];
		case 12:
			return allyStats[1];
		case 13:
			return allyStats[2];
		case 14:
			return allyStats[3];
		case 15:
			return allyStats[3] * allyStats[3] / 2 + 15;
		case 16:
			return allyStats[3] * allyStats[3] + 30;
		case 17:
			return allyStats[3] * allyStats[3] / 5 + 5;
		case 18:
			return allyStats[3] * allyStats[3] / 10 + 2;
		case 19:
			return allyStats[3] * (allyStats[3] - 1) * 5 + 10;
		default:
			return 0;
		}
	}

	// Clips the screen to the frame size used for the given type
	private static void clipSprite(int x, int y, int type) {
		// Frame size per monster key; keys not listed leave the previous clip, and keys 8 and 500
		// share 49x72.
		switch (type) {
		case 1:
		case 3:
		case 5:
		case 10:
		case 20:
		case 45:
		case 51:
			graphics.setClip(x, y, 48, 70);
			return;
		case 8:
		case 500:
			graphics.setClip(x, y, 49, 72);
			break;
		case 25:
			graphics.setClip(x, y, 46, 62);
			return;
		case 30:
		case 40:
		case 50:
		case 60:
		case 100:
			graphics.setClip(x, y, 50, 70);
			return;
		case 75:
		case 150:
			graphics.setClip(x, y, 37, 70);
			return;
		default:
			break;
		}
	}

	// Encodes a value for an application/x-www-form-urlencoded body
	private static String formEncode(String s) {
		// Percent-encodes every byte of the default-charset bytes except letters, digits and -_.*,
		// so a space becomes %20. A null value is sent as the text "null".
		if (s == null) s = "null";
		byte[] b = s.getBytes();
		StringBuffer out = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				out.append((char) c);
			} else {
				out.append('%');
				// Each byte becomes two upper-case hex digits: "a b" is sent as "a%20b".
				out.append("0123456789ABCDEF".charAt(c >> 4));
				out.append("0123456789ABCDEF".charAt(c & 0x0F));
			}
		}
		return out.toString();
	}

	/**
	 * Monsters with key 5 are drawn 5 pixels lower.
	 */
	private static int spriteOffsetY(int type) {
		if (type == 5) {
			return 5;
		}
		return 0;
	}

	// Moves between backgrounds 1-7 depending on the exit taken
	public static void advanceState(int tile) {
		// Maps an exit tile on the current stage to the next stage. Stage 3 tile 9 leads to 4 or 5
		// by player.x below 160, stage 6 tile 13 to 4 or 5 by x below 256; tiles not listed leave
		// the stage as it is.
		int next = backgroundType;
		switch (backgroundType) {
		case 1:
			if (tile == 3 || tile == 4)
					next = 2;
			break;
		case 2:
			if (tile == 10 ) 
					next = 1;
			else if (tile == 9) 
				next = 3;
			break; 
		case 3:
			if (tile == 10) 
				next = 2;
			else if (tile == 9) 
				if (player.x < 160) next = 4;
			  else next = 5;
			break;
		case 4:
			if (tile == 2) 
				next = 3;
			else if (tile == 9) 
				next = 6;
			break;
		case 5:
			if (tile == 8) 
				next = 6;
			else if (tile == 9) 
				next = 3;
			break;
		case 6:
			if (tile == 13 && player.x < 256) 
				next = 4;
			else if (tile == 13) 
				next = 5;
			else if (tile == 10) 
				next = 7;
			break;
		case 7:
			if (tile == 10) 
				next = 6;
			break;
		}
		// Only a real change sets stageChanged; the next tick copies the player position and
		// re-enters screen 90, and initLevel picks the entrance from that old position.
		if (next != backgroundType) {
			backgroundType = next;
			stageChanged = true;
		}	
	}


	/**
	 * Runs one server request for the current mode. requestFailed stays false while it runs; any
	 * failure sets it true for the steps after the request.
	 */
	public final void run() {
		// Texts are reset and shown before any network work starts.
		message = "Connecting...";
		detailText = "";
		bodyText = "";
		repaint();
		requestFailed = false;
		// Each check below returns quietly if gameThread no longer refers to this thread.
		Thread me = Thread.currentThread();
		String url = "";
		String body = "";

		try {
			url = midlet.getAppProperty("url");
			// Mode 1 sends the phone number, mode 2 adds the password and the "gid" property, mode
			// 3 sends the platform name, player name, gid, the stamp, the last time in seconds and
			// counter.
			if (mode == 1) {
				body = "pn=" + formEncode(highScore.phoneNumber);
			}
			else if (mode==2) {
				body = "pn=" + formEncode(highScore.phoneNumber) + "&pw=" + formEncode(highScore.password)+"&gid="+formEncode(midlet.getAppProperty("gid"));
			}
			else {
				body = "pm=" + formEncode(System.getProperty("microedition.platform"))+"&uid="+formEncode(highScore.playerName)+"&gid="+formEncode(midlet.getAppProperty("gid"))+"&vc="+formEncode(String.valueOf(highScore.stamp))+"&sc="+highScore.scores[1]+"&f="+counter;
			}
		} catch (Exception e) {
			// Any failure while building the request shows the "email" application property as
			// help text and skips the connection.
			message = "Authentication Failed";
			try {
				bodyText = midlet.getAppProperty("email");
			} catch (Exception e2) {}
			repaint();
			requestFailed=true;
		}
		if (!requestFailed) {
			HttpConnection conn = null;
			OutputStream os = null;
			InputStream in = null;
			try {
				conn = (HttpConnection) Connector.open(url);
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("IF-Modified-Since","20 Nov 2001 16:33:19 GMT");
				conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Language", "en-US");conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				if (me!=gameThread) return;
				
				try {
					os = conn.openOutputStream();
					if (me!=gameThread) return;
					if (body!=null) os.write(body.getBytes());
				} catch (IOException ioe) {
					// Write errors become one IOException so the outer catch shows "Connection
					// error.".
					throw new IOException("Connection error.");
				} finally {
					try {
						if (os != null) os.close();
						os=null;
					} catch (IOException ex) {os=null;}
				}
				if (me!=gameThread) return;
				// Only an HTTP 200 reply is read; any other code is handled as a connection error.
				if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
					message = "Retrieving data...";
					repaint();
					in = conn.openInputStream();
					if (me!=gameThread) return;
					if (in!=null) {
						try {
							StringBuffer temp = new StringBuffer();
							int ch;
							// The reply is read byte by byte into chars, so only single-byte text
							// comes through unchanged.
							while ( (ch = in.read()) != -1) {
								temp.append((char)ch);
							}
							if (mode==3) counter=0;

							String status = temp.toString();
							try {
								// A reply has the form status|text: the number before the bar is
								// the status and the rest becomes bodyText. "42|Well done" gives
								// rank 42; without a bar the whole reply is parsed as the number.
								int sta = status.indexOf('|');
								if (sta!=-1) {
									status = temp.toString().substring(0,sta);
									bodyText = temp.toString().substring(sta+1);
								}
							} catch (Exception e) {
								System.out.println("Data passing error!!!");
							}
							// A non-numeric status throws and ends in the catch below with "Failed
							// to retrive data.".
							int rank =Integer.parseInt(status);
							// Status 0 means refused and clears the stored phone number and
							// password. Above 100 shows "over 100"; otherwise mode 1 confirms the
							// SMS, mode 2 stores bodyText as the player name and mode 3 shows the
							// rank.
							if (rank == 0) {
								highScore.phoneNumber = "";
								highScore.password = "";
								if (mode==1) message = "Invalid phone number";
								else message = "Authentication Failed";
								try {
									bodyText = midlet.getAppProperty("email");
								} catch (Exception e2) {}
								requestFailed = true;
							}
							else if (rank > 100) {
								message = "Your Ranking:";
								detailText = "over 100";
							}
							else if (mode==1) {
								message = "Successfully send";
								bodyText = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
							}
							else if (mode==2) {
								message = "Successfully verified";
								detailText = "Please wait...";
								highScore.playerName = bodyText;
							}
							else if (mode==3) {
								message = "Your Ranking:";
								detailText = status.toString();
							}
							
							// The second argument is 1 only after a mode 3 upload with a nonzero
							// status.
							highScore.saveScore(highScore.scores[1],(mode==3 && rank!=0)?1:0, highScore.playerName,highScore.phoneNumber);
						} catch (Exception e) {
							message = "Failed to retrive data.";
							try {
								bodyText = midlet.getAppProperty("email");
							} catch (Exception e2) {}
							requestFailed = true;
						}
						repaint();
					}
					else {
						message = "Connection error.";
						try {
							bodyText = midlet.getAppProperty("email");
						} catch (Exception e2) {}
						requestFailed = true;
					}
				} else {
					message = "Connection error.";
					try {
						bodyText = midlet.getAppProperty("email");
					} catch (Exception e2) {}
					requestFailed = true;
				}
				
			} catch (Exception ex) {
				message = "Connection error.";
				try {
					bodyText = midlet.getAppProperty("email");
				} catch (Exception e2) {}
				requestFailed = true;
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (in != null) {
						in.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (Exception ex) {
				}
			}
			repaint();
		}
		if (me!=gameThread) return;
		// A failed phone or password step forgets the credentials so the next attempt starts over.
		if (requestFailed && mode<3) {
			highScore.phoneNumber = "";
			highScore.password = "";
			highScore.saveScore(highScore.scores[1],0, highScore.playerName,highScore.phoneNumber);
		}


		// How long the message stays: 3 s by default, 10 s after a failed phone step, 5 s after a
		// failed verification, none after a successful one.
		int delay = 3000;
		if (mode == 1) {
			if (requestFailed) delay = 10000;
		}
		else if (mode == 2) {
			if (requestFailed) delay = 5000;
			else delay = 0;
		}
		try {
			Thread.currentThread().sleep(delay);
		} catch (Exception ex) {
		}
		if (me!=gameThread) return;
		// A successful verification starts the upload at once on a new thread; every other outcome
		// returns to the high score screen.
		if (mode==2 && !requestFailed) {
			// verified: continue with the score upload
			mode = 3;
			gameThread = new Thread(this);
			gameThread.start();
		}
		else {
			enterScreen(50);
			repaint();
		}
		

		System.gc();
	}

	/**
	 * Separate generator used only for the encounter rolls.
	 */
	public Random encounterRandom = new Random(System.currentTimeMillis());

	/**
	 * Rolled on each move key: 1 to 100, and above 95, about one move in twenty outside stage 1,
	 * starts a battle and returns 1 so the move is not applied.
	 */
	private int rollChance() {
		int chance = Math.abs(encounterRandom.nextInt() % 100)+1;

		if (chance > 95 && backgroundType != 1) {
			// The position and resumeInPlace bring the player back here after the fight;
			// battleResult stays 2 from initLevel, so the enemies are random.
			cursorX = GameEngine.player.x;
			cursorY = GameEngine.player.y;
			resumeInPlace = true;	
			if (backgroundType == 7) {
				bossTiles[0] = map.tiles[23][24];
				bossTiles[1] = map.tiles[26][26];
				bossTiles[2] = map.tiles[20][18];
				bossTiles[3] = map.tiles[12][19];
				bossTiles[4] = map.tiles[23][28];
				bossTiles[5] = map.tiles[17][15];
				bossTiles[6] = map.tiles[12][11];
				bossTiles[7] = map.tiles[13][4];
				bossTiles[8] = map.tiles[12][15];
				bossTiles[9] = map.tiles[5][27];
			}
			enterScreen(91);
			return 1;
		}
		else {
			return 2;
		}
	}

   public static int selectIndex;

   /**
    * Reacts to the action tile the player touched on the current stage: opens dialogs, advances
    * story counters, gives items and flips tiles, using the player's pixels copied to
    * cursorX/cursorY. The three flags are applied at the end: statusPrompt is the save point,
    * confirmPrompt the shop, exitPrompt the "BOSS" dialog whose confirmation starts the boss
    * fight.
    */
   public static void handleAction(int tile) {
      boolean statusPrompt = false;
      boolean confirmPrompt = false;
      boolean exitPrompt = false;
      cursorX = player.x;
      cursorY = player.y;
      if (backgroundType == 1) {
         // Only stages 1 to 3 set blocked on every tile, including tiles with no matching
         // branch.
         player.blocked = true;
         // Stage 1 tile 5: the save point left of x 64, above y 128 the crystal, below it another
         // character.
         if (tile == 5) {
            if (cursorX < 64) {
               statusPrompt = true;
            } else if (cursorY < 128) {
               if (plotStep == 10) {
                  plotStep = 11;
               }

               loadDialog(101);
            } else {
               loadDialog(108);
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 6) {
            if (cursorX < 48) {
               // The plotStep chain: 0 to 1 at the right-side character below, 1 to 6 by talking
               // repeatedly on stage 3 (tile 6, x 256 and up), 6 to 9 at the shop keeper here, 9
               // to 10 at the right-side character, 10 to 11 at the crystal, 11 to 12 at the
               // right-side character. At 12 initBattle gives 500 experience per fight.
               if (plotStep == 6) {
                  plotStep = 7;
               } else if (plotStep == 7) {
                  plotStep = 8;
               } else if (plotStep == 8) {
                  plotStep = 9;
               }

               confirmPrompt = true;
            } else if (cursorX > 192) {
               // This spot starts the chain (0 to 1) and also takes 9 to 10 and 11 to 12. The step
               // from 10 to 11 happens at tile 5.
               if (plotStep == 0) {
                  plotStep = 1;
               } else if (plotStep == 9) {
                  plotStep = 10;
               } else if (plotStep == 11) {
                  plotStep = 12;
               }

               // This is a one-time gift. storyFlags[0] goes from 0 to 1, so this branch cannot
               // fire again, and charges[0] is never raised past 99.
               if (storyFlags[0] == 0 && charges[0] != 99) {
                  actionTimer = 15;
                  eventId = 1;
                  loadDialog(106);
                  ++storyFlags[0];
                  ++charges[0];
               } else if (plotStep == 12) {
                  loadDialog(150);
               } else {
                  loadDialog(110);
               }
            } else if (cursorX > 158 && cursorY < 64) {
               loadDialog(103);
               dialogLines[0] = "Yap";
            } else if (cursorX > 80 && cursorY < 64) {
               loadDialog(103);
            } else {
               loadDialog(107);
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 7) {
            if (cursorX < 160) {
               // Talking to the old man raises encounterId to at least 2, which makes
               // updateStageTiles open two tiles on stage 1.
               encounterId = Math.max(encounterId, 2);
               updateStageTiles();
               loadDialog(109);
            } else {
               loadDialog(102);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 2) {
         player.blocked = true;
         if (tile == 3) {
            loadDialog(111);
            dialogOpen = true;
            playSound(2);
         } else if (tile == 6) {
            if (encounterId < 3) {
               loadDialog(112);
            } else {
               // After the bar is found (encounterId 3) the hole opens: encounterId 4 sets tile
               // [3][3] to 4.
               encounterId = Math.max(encounterId, 4);
               updateStageTiles();
               loadDialog(113);
            }

            dialogOpen = true;
         } else if (tile == 7) {
            exitPrompt = true;
         } else if (tile == 2) {
            // encounterId below 3 makes this a one-time trigger. Setting 3 is what lets tile 6
            // on this stage move on to 4.
            if (cursorX >= 416 && cursorY >= 388 && encounterId < 3) {
               encounterId = 3;
               loadDialog(116);
            } else {
               loadDialog(115);
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 8) {
            if (cursorX < 96 && cursorY > 384) {
               loadDialog(117);
            } else if (cursorY < 208) {
               loadDialog(118);
               // Same one-time pattern as stage 1, using storyFlags[1] as the marker and charges[7]
               // capped at 99.
               if (charges[7] != 99 && storyFlags[1] == 0) {
                  actionTimer = 15;
                  eventId = 2;
                  ++charges[7];
                  ++storyFlags[1];
               }
            } else if (cursorX > 272) {
               loadDialog(119);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 3) {
         player.blocked = true;
         if (tile == 8) {
            if (cursorX > 352) {
               statusPrompt = true;
            } else if (cursorX < 200) {
               // encounterId 5 is the quest start and 21 means all four stones; both advance one
               // step, and 22 opens a tile on this stage.
               if (encounterId == 5) {
                  loadDialog(124);
                  ++encounterId;
               } else if (encounterId == 21) {
                  loadDialog(125);
                  ++encounterId;
                  updateStageTiles();
               } else if (encounterId < 21) {
                  loadDialog(124);
               } else {
                  loadDialog(125);
               }
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 7) {
            if (cursorX > 640) {
               loadDialog(127);
            } else if (cursorY < 208) {
               loadDialog(126);
            } else {
               // This only counts after the first step at tile 6. At any other value it just
               // shows dialog 128.
               if (storyFlags[2] == 1) {
                  ++storyFlags[2];
               }

               loadDialog(128);
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 6) {
            if (cursorX < 256) {
               // storyFlags[2] is a stage 3 counter that must be raised in order. It goes 0 to 1
               // here, 1 to 2 at tile 7 in the lower area, 2 to 3 at tile 4 inside the box,
               // and 3 to 4 here again together with charges[8].
               if (storyFlags[2] == 0) {
                  loadDialog(122);
                  ++storyFlags[2];
               } else if (charges[8] != 99 && storyFlags[2] == 3) {
                  actionTimer = 15;
                  eventId = 3;
                  loadDialog(123);
                  ++storyFlags[2];
                  ++charges[8];
               } else if (storyFlags[2] >= 3) {
                  loadDialog(123);
               } else {
                  loadDialog(122);
               }
            } else {
               loadDialog(121);
               if (plotStep == 1) {
                  plotStep = 2;
               } else if (plotStep == 2) {
                  plotStep = 3;
               } else if (plotStep == 3) {
                  plotStep = 4;
               } else if (plotStep == 4) {
                  plotStep = 5;
               } else if (plotStep == 5) {
                  plotStep = 6;
               }
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 2) {
            // Stone progress is packed in encounterId: 6 none, 7 to 10 one stone, 11 to 16 two, 17
            // to 20 three, 21 all four, each value a fixed set. The four rocks are told apart by
            // cursorX below 144, 512, 640 or beyond. From 6 they give 7, 8, 9 or 10; from 7 the
            // other three give 11, 12 and 13.
            int nextEncounter = encounterId;
            if (cursorX < 144) {
               if (encounterId == 6) {
                  nextEncounter = 7;
               } else if (encounterId == 8) {
                  nextEncounter = 11;
               } else if (encounterId == 9) {
                  nextEncounter = 12;
               } else if (encounterId == 10) {
                  nextEncounter = 13;
               } else if (encounterId == 15) {
                  nextEncounter = 17;
               } else if (encounterId == 14) {
                  nextEncounter = 18;
               } else if (encounterId == 16) {
                  nextEncounter = 19;
               } else if (encounterId == 20) {
                  nextEncounter = 21;
               }
            } else if (cursorX < 512) {
               if (encounterId == 6) {
                  nextEncounter = 8;
               } else if (encounterId == 7) {
                  nextEncounter = 11;
               } else if (encounterId == 9) {
                  nextEncounter = 15;
               } else if (encounterId == 10) {
                  nextEncounter = 14;
               } else if (encounterId == 12) {
                  nextEncounter = 17;
               } else if (encounterId == 13) {
                  nextEncounter = 18;
               } else if (encounterId == 16) {
                  nextEncounter = 20;
               } else if (encounterId == 19) {
                  nextEncounter = 21;
               }
            } else if (cursorX < 640) {
               if (encounterId == 6) {
                  nextEncounter = 9;
               } else if (encounterId == 7) {
                  nextEncounter = 12;
               } else if (encounterId == 8) {
                  nextEncounter = 15;
               } else if (encounterId == 10) {
                  nextEncounter = 16;
               } else if (encounterId == 11) {
                  nextEncounter = 17;
               } else if (encounterId == 13) {
                  nextEncounter = 19;
               } else if (encounterId == 14) {
                  nextEncounter = 20;
               } else if (encounterId == 18) {
                  nextEncounter = 21;
               }
            } else if (encounterId == 6) {
               nextEncounter = 10;
            } else if (encounterId == 7) {
               nextEncounter = 13;
            } else if (encounterId == 8) {
               nextEncounter = 14;
            } else if (encounterId == 9) {
               nextEncounter = 16;
            } else if (encounterId == 11) {
               nextEncounter = 18;
            } else if (encounterId == 12) {
               nextEncounter = 19;
            } else if (encounterId == 15) {
               nextEncounter = 20;
            } else if (encounterId == 17) {
               nextEncounter = 21;
            }

            // The banner only appears for a new stone; touching a rock again changes nothing.
            if (nextEncounter != encounterId) {
               actionTimer = 15;
               eventId = 4;
               encounterId = nextEncounter;
            }

            loadDialog(129);
            dialogOpen = true;
            playSound(2);
         } else if (tile == 4 && cursorY > 256 && cursorY < 400 && cursorX > 256 && cursorX < 384) {
            // The "  " title makes confirming this dialog start a fight with battleResult 4 in
            // onKeyPress.
            if (storyFlags[2] == 2) {
               loadDialog(130);
               dialogLines[0] = "  ";
               actionTimer = 15;
               eventId = 5;
               ++storyFlags[2];
            } else {
               loadDialog(130);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 4) {
         if (tile == 5) {
            loadDialog(134);
            dialogOpen = true;
            playSound(2);
         } else if (tile == 6) {
            // The Old Magi moves 22 to 23; each skeleton win (battleResult 3) then adds one, and
            // updateStageTiles opens more of the map from 23 to 30.
            if (encounterId == 22) {
               ++encounterId;
               updateStageTiles();
            }

            loadDialog(131);
            dialogOpen = true;
            playSound(2);
         } else if (tile == 7) {
            if (cursorX < 200) {
               if (encounterId == 28) {
                  loadDialog(133);
               } else {
                  loadDialog(136);
               }
            } else {
               confirmPrompt = true;
            }

            dialogOpen = true;
         } else if (tile == 8) {
            exitPrompt = true;
         }
      } else if (backgroundType == 5) {
         if (tile == 6) {
            exitPrompt = true;
         } else if (tile == 7) {
            if (cursorY > 200) {
               loadDialog(137);
            } else if (cursorX < 304) {
               loadDialog(138);
            } else {
               statusPrompt = true;
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 6) {
         if (tile == 15) {
            if (encounterId <= 30) {
               loadDialog(141);
            } else {
               loadDialog(142);
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 14) {
            statusPrompt = true;
         } else if (tile == 6) {
            loadDialog(144);
            if (cursorY > 374) {
               if (encounterId == 31) {
                  encounterId = 32;
                  updateStageTiles();
               }
            } else if (cursorY >= 310) {
               if (encounterId <= 44) {
                  dialogLines = new String[]{"     ", "Foolish Mortal!", "Time be back!", "Mosters revive!"};
               }
            } else if (cursorY >= 230) {
               if (cursorX > 352) {
                  if (encounterId == 35) {
                     encounterId = 36;
                     updateStageTiles();
                  }
               } else if (encounterId == 33) {
                  encounterId = 34;
                  updateStageTiles();
               }
            } else if (cursorY > 54) {
               if (encounterId == 41) {
                  encounterId = 42;
                  updateStageTiles();
               }
            } else if (encounterId == 39) {
               encounterId = 40;
               updateStageTiles();
            }

            dialogOpen = true;
            playSound(2);
         } else if (tile == 5) {
            loadDialog(145);
            dialogOpen = true;
            playSound(2);
         } else if (tile == 8) {
            exitPrompt = true;
         }
      } else if (backgroundType == 7) {
         if (tile != 4 && tile != 5) {
            if (tile == 8) {
               loadDialog(147);
               if (cursorX <= 80 && cursorY > 262) {
                  if (encounterId == 48) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 80 && cursorY > 134) {
                  if (encounterId == 46) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 80) {
                  if (encounterId == 45) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 160) {
                  if (encounterId == 49) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 192) {
                  if (encounterId == 53) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 224) {
                  if (encounterId == 47) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 272) {
                  if (encounterId == 50) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (player.x <= 320) {
                  if (encounterId == 51) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (encounterId == 52) {
                  loadDialog(148);
                  ++encounterId;
                  updateStageTiles();
               }

               dialogOpen = true;
               playSound(2);
            } else if (tile == 9) {
               exitPrompt = true;
            }
         } else {
            // Switches at fixed positions toggle tiles of the map
            byte toggled = 0;
            if (cursorX == 240 && cursorY == 422) {
               toggled = 1;
               map.tiles[23][24] = 7;
            } else if (cursorX == 272 && cursorY == 422) {
               map.tiles[23][24] = 0;
               toggled = 1;
            } else if (cursorX == 368 && cursorY == 374) {
               toggled = 1;
               map.tiles[26][26] = 0;
            } else if (cursorX == 432 && cursorY == 374) {
               toggled = 1;
               map.tiles[20][18] = 0;
            } else if (cursorX == 432 && cursorY == 294) {
               toggled = 1;
               map.tiles[12][19] = 0;
            } else if (cursorX == 416 && cursorY == 86) {
               map.tiles[23][28] = 0;
               toggled = 1;
            } else if (cursorX == 48 && cursorY == 86) {
               map.tiles[17][15] = 7;
               toggled = 1;
            } else if (cursorX == 80 && cursorY == 86) {
               map.tiles[17][15] = 0;
               toggled = 1;
            } else if (cursorX == 48 && cursorY == 150) {
               map.tiles[12][11] = 0;
               toggled = 1;
            } else if (cursorX == 80 && cursorY == 150) {
               map.tiles[12][11] = 7;
               toggled = 1;
            } else if (cursorX == 192 && cursorY == 198) {
               map.tiles[13][4] = 0;
               toggled = 1;
            } else if (cursorX == 192 && cursorY == 86) {
               map.tiles[13][4] = 7;
               toggled = 1;
            } else if (cursorX == 32 && cursorY == 214) {
               map.tiles[12][15] = 7;
               toggled = 1;
            } else if (cursorX == 384 && cursorY == 246) {
               map.tiles[12][15] = 0;
               toggled = 1;
            } else if (cursorX == 288 && cursorY == 86) {
               map.tiles[5][27] = 0;
               toggled = 1;
            }

            if (toggled != 0) {
               loadDialog(144);
               dialogOpen = true;
               playSound(2);
            }
         }
      }

      if (statusPrompt) {
         loadDialog(100);
         stats[0] = getStat(5);
         stats[1] = getStat(6);
         allyStats[0] = getStat(15);
         allyStats[1] = getStat(16);
         dialogOpen = true;
         confirmOpen = true;
      }

      if (confirmPrompt) {
         dialogOpen = true;
         confirmOpen = true;
         loadDialog(105);
      }

      if (exitPrompt) {
         loadDialog(114);
         dialogOpen = true;
         playSound(2);
      }

   }

   /**
    * This rebuilds the stage for backgroundType. encounterId -1 restores a save and -2 starts a
    * new game. Otherwise resumeInPlace decides between resuming at cursorX/cursorY and picking an
    * entrance from where the player stood.
    */
   private void initLevel() {
      cursorPos = 0;
      itemKind = 0;
      eventId = 0;
      actionTimer = 0;
      quantity = 0;
      battleResult = 2;
      confirmOpen = false;
      stageChanged = false;
      dialogOpen = false;

      try {
         Sprite.loadSheet();
      } catch (Exception ignored) {
      }

      player = new Sprite(cursorX, cursorY, 128, 128, 4, 2, 0, 10);
      player.frame = 6;
      if (encounterId == -1) {
         // Restore a saved game
         this.highScore.stats = null;
         if (this.highScore.stats == null) {
            this.highScore.loadStats();
         }

         // Save layout: 0-3 stats, 4-7 allyStats, 8 gold, 9-17 charges (nine values), 18
         // encounterId, 19 backgroundType, 20-27 storyFlags (eight values), 29 playTime.
         stats = new int[]{this.highScore.stats[0], this.highScore.stats[1], this.highScore.stats[2], this.highScore.stats[3]};
         allyStats = new int[]{this.highScore.stats[4], this.highScore.stats[5], this.highScore.stats[6], this.highScore.stats[7]};
         gold = this.highScore.stats[8];
         charges = new int[]{this.highScore.stats[9], this.highScore.stats[10], this.highScore.stats[11], this.highScore.stats[12], this.highScore.stats[13], this.highScore.stats[14], this.highScore.stats[15], this.highScore.stats[16], this.highScore.stats[17]};
         encounterId = this.highScore.stats[18];
         backgroundType = this.highScore.stats[19];
         storyFlags = new int[]{this.highScore.stats[20], this.highScore.stats[21], this.highScore.stats[22], this.highScore.stats[23], this.highScore.stats[24], this.highScore.stats[25], this.highScore.stats[26], this.highScore.stats[27]};
         playTime = this.highScore.stats[29];
         this.highScore.stats = null;
         if (backgroundType == 1) {
            player.setPosition(64, 154);
         } else if (backgroundType == 3) {
            player.setPosition(528, 534);
         } else if (backgroundType == 5) {
            player.setPosition(432, 38);
         } else if (backgroundType == 6) {
            player.setPosition(256, 502);
         }
      } else if (encounterId == -2) {
         // Start a new game
         backgroundType = 1;
         encounterId = 1;
         gold = 50;
         // Array lengths must match a restored game: 4 stats, 4 allyStats, 9 charges and 8
         // storyFlags. Action handling indexes charges up to 8 and storyFlags up to 2.
         stats = new int[]{31, 10, 0, 1};
         allyStats = new int[]{15, 31, 0, 1};
         charges = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
         storyFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
         playTime = 0;
         player.setPosition(32, 26);
      } else if (!resumeInPlace) {
         switch(backgroundType) {
         case 1:
            player.setPosition(144, 10);
            break;
         case 2:
            cursorX = 48;
            if (player.y < 200) {
               player.frame = 2;
               player.setPosition(48, 438);
            } else {
               player.setPosition(48, 10);
            }
            break;
         case 3:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(48, 762);
            } else if (player.y > 200 && player.x < 50) {
               player.setPosition(16, 10);
            } else {
               player.setPosition(752, 10);
            }
            break;
         case 4:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(32, 438);
            } else {
               player.setPosition(432, 10);
            }
            break;
         case 5:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(160, 438);
            } else {
               player.setPosition(32, 10);
            }
            break;
         case 6:
            if (player.y > 100) {
               player.setPosition(240, 6);
            } else if (player.y < 100 && player.x > 256) {
               player.frame = 2;
               player.setPosition(208, 518);
            } else {
               player.frame = 2;
               player.setPosition(272, 518);
            }
            break;
         case 7:
            player.frame = 2;
            // Clearing bossTilesSaved makes the tile snapshot below run again on this entry.
            bossTilesSaved = false;
            player.setPosition(192, 438);
         }
      } else if (resumeInPlace) {
         // This resumes in place with velocity cleared. resumeInPlace is reset further down, so
         // resuming applies to one load only.
         player.setPosition(cursorX, cursorY);
         player.setVelocity(0, 0);
      }

      try {
         int imageId = 0;
         if (backgroundType == 1) {
            imageId = 12074;
         } else if (backgroundType == 2) {
            imageId = 11061;
         } else if (backgroundType == 3) {
            imageId = 9983;
         } else if (backgroundType == 4) {
            imageId = 8839;
         } else if (backgroundType == 5) {
            imageId = 7919;
         } else if (backgroundType == 6) {
            imageId = 6050;
         } else if (backgroundType == 7) {
            imageId = 4918;
         }

         background = loadImage(imageId);
      } catch (Exception ignored) {
      }

      resumeInPlace = false;
      battleOver = false;
      map = new TileMap();
      animFrame = 0;
      byte[] walkableIds;
      byte[] targetIds;
      if (backgroundType == 1) {
         walkableIds = new byte[]{0, 3, 4};
         targetIds = new byte[]{5, 6, 7, 3, 4};
      } else if (backgroundType == 2) {
         walkableIds = new byte[]{0, 1, 4, 9, 10};
         targetIds = new byte[]{2, 3, 6, 7, 8, 9, 10};
      } else if (backgroundType == 3) {
         walkableIds = new byte[]{0, 9, 10};
         targetIds = new byte[]{2, 4, 6, 7, 8, 9, 10};
      } else if (backgroundType == 4) {
         walkableIds = new byte[]{0, 2, 9};
         targetIds = new byte[]{2, 5, 6, 7, 8, 9};
      } else if (backgroundType == 5) {
         walkableIds = new byte[]{0, 3, 8, 9};
         targetIds = new byte[]{6, 7, 8, 9};
      } else if (backgroundType == 6) {
         walkableIds = new byte[]{0, 9, 10, 11, 13};
         targetIds = new byte[]{5, 6, 8, 10, 13, 14, 15};
      } else {
         walkableIds = new byte[]{0, 10};
         targetIds = new byte[]{4, 5, 8, 9, 10};
      }

      byte[][] layout = this.loadMap(backgroundType);
      switch(backgroundType) {
      case 1:
         map.setup(background, 11, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 2:
         map.setup(background, 11, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 3:
         map.setup(background, 11, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 4:
         map.setup(background, 10, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 5:
         map.setup(background, 10, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 6:
         map.setup(background, 18, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
         break;
      case 7:
         map.setup(background, 12, 1, null, 0, 0, 16, 16, layout, walkableIds, targetIds, null, 50, 128, 128);
      }

      // Remember the original state of the switchable tiles on the last stage
      if (!bossTilesSaved && backgroundType == 7) {
         bossTiles[0] = map.tiles[23][24];
         bossTiles[1] = map.tiles[26][26];
         bossTiles[2] = map.tiles[20][18];
         bossTiles[3] = map.tiles[12][19];
         bossTiles[4] = map.tiles[23][28];
         bossTiles[5] = map.tiles[17][15];
         bossTiles[6] = map.tiles[12][11];
         bossTiles[7] = map.tiles[13][4];
         bossTiles[8] = map.tiles[12][15];
         bossTiles[9] = map.tiles[5][27];
         bossTilesSaved = true;
      }

      updateStageTiles();
      System.gc();
      paused = false;
   }

   static {
      bossTiles = new byte[10];
      enemyHitFlags = new boolean[3];
   }


    // Initializes enemy data and battle state
    private void initBattle() {
        enemyHitFlags[2] = false;
        enemyHitFlags[1] = false;
        enemyHitFlags[0] = false;
        frameLimit = 15;
        heroGuard = 0;
        allyGuard = 0;
        battleRound = 0;
        resultTimer = 30;
        pageMode = 0;
        armorCharges = 0;
        menuCursor = 0;
        battleOver = false;
        cursorPos = 0;
        animTimer = 0;
        listCursor = Math.abs(random.nextInt() % 2) + 1;
        if (listCursor == 1) {
            turnState = 0;
        } else {
            turnState = 2;
        }
        enemySlots = new int[]{0, 0, 0, 0, 0, 0};
        switch (backgroundType) {
            case 2: {
                loadLevelData(1);
                break;
            }
            case 3:
            case 4: {
                loadLevelData(2);
                break;
            }
            case 5: {
                loadLevelData(3);
                break;
            }
            case 6: {
                loadLevelData(4);
                break;
            }
            case 7: {
                loadLevelData(5);
                break;
            }
        }
        if (battleResult == 2) {
            // Three enemies with randomly chosen types
            enemyCount = 3;
            for (int i = 0; i < enemyCount * 2; i += 2) {
                listCursor = Math.abs(random.nextInt() % 10) + 1;
                if (listCursor > 5) {
                    enemySlots[i] = 0;
                    enemySlots[i + 1] = monsterData[0][1];
                } else if (listCursor > 2) {
                    enemySlots[i] = 1;
                    enemySlots[i + 1] = monsterData[1][1];
                } else {
                    enemySlots[i] = 2;
                    enemySlots[i + 1] = monsterData[2][1];
                }
            }
        } else {
            // Fixed enemy sets depending on backgroundType and battleResult
            enemyCount = 3;
            if ((backgroundType == 4 || backgroundType == 6) && battleResult == 3
                    || backgroundType == 3) {
                enemySlots[0] = 2;
                enemySlots[1] = monsterData[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = monsterData[2][1];
                enemySlots[4] = 2;
                enemySlots[5] = monsterData[2][1];
            } else if (backgroundType == 4 || backgroundType == 5
                    || backgroundType == 2 || backgroundType == 6) {
                enemySlots[0] = 2;
                enemySlots[1] = monsterData[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = monsterData[2][1];
                enemySlots[4] = 3;
                enemySlots[5] = monsterData[3][1];
            } else if (backgroundType == 7) {
                enemySlots[0] = 3;
                enemySlots[1] = monsterData[3][1];
                enemySlots[2] = 3;
                enemySlots[3] = monsterData[3][1];
                enemySlots[4] = 4;
                enemySlots[5] = monsterData[4][1];
                battleResult = 10;
            }
        }
        int[] spriteIds = new int[3];
        int[] spriteParams = new int[3];
        for (int i = 0; i < 3; i++) {
            switch (monsterData[enemySlots[i * 2]][0]) {
                case 1:
                case 3: {
                    spriteIds[i] = 4080;
                    spriteParams[i] = 397;
                    break;
                }
                case 5: {
                    spriteIds[i] = 2479;
                    spriteParams[i] = 317;
                    break;
                }
                case 8:
                case 25:
                case 45: {
                    spriteIds[i] = 1195;
                    spriteParams[i] = 308;
                    break;
                }
                case 10:
                case 20:
                case 51: {
                    spriteIds[i] = 2800;
                    spriteParams[i] = 480;
                    break;
                }
                case 30:
                case 40:
                case 60: {
                    spriteIds[i] = 1946;
                    spriteParams[i] = 529;
                    break;
                }
                case 50:
                case 100: {
                    spriteIds[i] = 1507;
                    spriteParams[i] = 435;
                    break;
                }
                case 75:
                case 150: {
                    spriteIds[i] = 3691;
                    spriteParams[i] = 385;
                    break;
                }
                case 500: {
                    spriteIds[i] = 3284;
                    spriteParams[i] = 403;
                    break;
                }
                default:
            }
        }
        try {
            partyImage = loadImage(17525L);
            monsterImages = new Image[3];
            monsterImages[0] = loadImage(spriteIds[0]);
            monsterImages[1] = loadImage(spriteIds[1]);
            monsterImages[2] = loadImage(spriteIds[2]);
            background = loadImage(0L);
            barImage = loadImage(16288L);
            iconImage = loadImage(18734L);
            cursorImage = loadImage(15235L);
            damageImage = loadImage(16425L);
            effectImages = new Image[3];
            effectImages[0] = loadImage(16993L);
            effectImages[1] = loadImage(16855L);
            effectImages[2] = loadImage(16689L);
        } catch (Exception ignored) {
        }
        goldGain = 0;
        expGain = 0;
        for (int i = 0; i < enemyCount * 2; i += 2) {
            expGain = (expGain + monsterData[enemySlots[i]][0]) * 2;
            // Each enemy adds 1 to key * 10 gold. A key of 0 would throw on the modulo.
            goldGain = goldGain + Math.abs(random.nextInt() % (monsterData[enemySlots[i]][0] * 10)) + 1;
        }
        if (plotStep == 12) {
            expGain = 500;
        }
        paused = false;
    }

    // Returns the index of the targetPos-th nonzero slot in charges
    private static int findNthActiveSlot(final int targetPos) {
        int activeCount = -1;
        for (int i = 0; i < 9; i++) {
            if (charges[i] != 0) activeCount++;

            if (activeCount + 1 == targetPos) {
                activeCount = i;
                break;
            }
        }
        return activeCount;
    }

    // Moves to the next unit and decides what they do
    public final void advanceState() {
        // States 2, 3 and 4 are enemy turns. The chosen target stays in listCursor and is copied to
        // animKind below.
        if (turnState == 2) {
            listCursor = chooseAttack();
            resolveTurn(listCursor);
        } else if (turnState == 3) {
            listCursor = chooseAttack();
            resolveTurn(listCursor);
        } else if (turnState == 4) {
            listCursor = chooseAttack();
            resolveTurn(listCursor);
        }
        lastState = turnState;
        animKind = listCursor;
        // initBattle sets enemyCount to 3, so only states 0 to 3 may step to a later enemy. State
        // 4 goes straight to 5 or 6.
        if (turnState < 1 + enemyCount) {
            if (turnState == 2 && enemySlots[3] != 0) {
                turnState = 3;
            } else if (turnState != 2 || enemySlots[3] != 0 || enemySlots[5] == 0) {
                if (turnState == 3 && enemySlots[5] != 0) {
                    turnState = 4;
                } else if (stats[0] != 0) {
                    turnState = 5;
                } else {
                    turnState = 6;
                }
            } else {
                turnState = 4;
            }
        } else if (stats[0] != 0) {
            turnState = 5;
        } else {
            turnState = 6;
        }
    }

    // Decides how much damage an attack hits for
    private void resolveTurn(int target) {
        boolean usedMagic = false;
        boolean usedAbility = false;
        // Slot (turnState - 1) * 2 - 2 holds the acting enemy's table row, and the next slot holds
        // its HP. turnState 2, 3 and 4 read slots 0/1, 2/3 and 4/5. Any other turnState indexes
        // outside enemySlots.
        int damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2];
        switch (monsterData[enemySlots[(turnState - 1) * 2 - 2]][0]) {
            case 1:
            case 3:
            case 5:
            case 8:
            case 25:
            case 45: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 9) {
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                }
                break;
            }
            case 10:
            case 20:
            case 51: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                } else if (hitRoll > 7) {
                    actionType = 3;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2];
                }
                break;
            }
            case 30:
            case 40:
            case 60: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                } else if (hitRoll > 6) {
                    usedMagic = true;
                    actionType = 4;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                }
                break;
            }
            case 50:
            case 100: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                } else if (hitRoll > 6) {
                    if (armorCharges == 0) {
                        damage = 0; // No damage when the shield is cast
                        animTimer = FRAMES_PER_UNIT;
                        actionType = 5;
                        armorCharges = 3;
                    }
                    playSound(SND_IMPACT);
                }
                break;
            }
            case 75:
            case 150: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                } else if (hitRoll > 6) {
                    usedAbility = true;
                    actionType = 6;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                }
                break;
            }
            case 500: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(SND_SWISH);
                } else if (hitRoll > 7) {
                    usedAbility = true;
                    actionType = 6;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                } else if (hitRoll > 6) { // Shielding spell
                    if (armorCharges == 0) {
                        damage = 0; // No damage when the shield is cast
                        animTimer = FRAMES_PER_UNIT;
                        actionType = 5;
                        armorCharges = 3;
                    }
                    playSound(SND_IMPACT);
                } else if (hitRoll > 5) {
                    usedMagic = true;
                    actionType = 4;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                } else if (hitRoll > 4) {
                    actionType = 3;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                    damage = monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] + monsterData[enemySlots[(turnState - 1) * 2 - 2]][2];
                } else if (hitRoll > 3) {
                    actionType = 7;
                    animTimer = FRAMES_PER_UNIT;
                    playSound(SND_IMPACT);
                    damage = 9999;
                }
                break;
            }
        }
        // Magic hits every side still above zero. Otherwise only the side named by target is hit: 1
        // for stats, 2 for allyStats.
        if (stats[0] != 0 && (usedMagic || target == 1)) {
            int dealt = damage - (stats[3] * stats[3] / 8 + 5);
            if (usedMagic) heroHitFlags[0] = true;
            if (damage == monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] && !usedMagic && !usedAbility) {
                actionType = 1;
                animTimer = 4;
                playSound(SND_SWISH);
            }
            if (dealt < 1) {
                dealt = 1;
            }
            // Halving comes after the floor, so a 1-point hit becomes 0. It is skipped while
            // actionType is 5, and each halved hit uses up one heroGuard count.
            if (heroGuard != 0 && actionType != 5) {
                dealt /= 2;
                heroGuard--;
            }
            lastDamage = dealt;
            stats[0] -= dealt;
            if (stats[0] < 0) {
                stats[0] = 0;
            }
        }
        if (allyStats[0] != 0 && (usedMagic || target == 2)) {
            int dealt = damage - (allyStats[3] * allyStats[3] / 10 + 2);
            if (usedMagic) heroHitFlags[1] = true;
            if (damage == monsterData[enemySlots[(turnState - 1) * 2 - 2]][2] && !usedMagic && !usedAbility) {
                actionType = 1;
                animTimer = 4;
                playSound(SND_SWISH);
            }
            if (dealt < 1) {
                dealt = 1;
            }
            if (allyGuard != 0 && actionType != 5) {
                dealt /= 2;
                allyGuard--;
            }
            lastDamage = dealt;
            allyStats[0] -= dealt;
            if (allyStats[0] < 0) {
                allyStats[0] = 0;
            }
        }
        if (allyStats[0] == 0 && stats[0] == 0) {
            battleOver = true;
        }
        // Heals the acting enemy by half the damage, capped at its maximum
        if (usedAbility) {
            enemySlots[(turnState - 1) * 2 - 1] = enemySlots[(turnState - 1) * 2 - 1] + damage / 2;
            if (enemySlots[(turnState - 1) * 2 - 1] > monsterData[enemySlots[(turnState - 1) * 2 - 2]][1]) {
                enemySlots[(turnState - 1) * 2 - 1] = monsterData[enemySlots[(turnState - 1) * 2 - 2]][1];
            }
        }
    }

    // Sets the drawing color from type and tile index
    private static void setTileColor(int type, int tile) {
        int key = (type - 1) * 20 + tile;
        switch (key) {
            case 0:
            case 40:
            case 60:
                graphics.setColor(109, 183, 71);
                break;
            case 1:
                graphics.setColor(36, 101, 19);
                break;
            case 2:
                graphics.setColor(110, 102, 110);
                break;
            case 3:
            case 4:
                graphics.setColor(189, 154, 132);
                break;
            case 5:
            case 6:
            case 7:
            case 28:
            case 46:
            case 47:
            case 48:
            case 66:
            case 67:
            case 116:
            case 117:
                graphics.setColor(253, 92, 65);
                break;
            case 8:
            case 9:
            case 10:
                graphics.setColor(158, 1, 1);
                break;
            case 20:
                graphics.setColor(172, 143, 91);
                break;
            case 21:
                graphics.setColor(133, 105, 56);
                break;
            case 22:
                graphics.setColor(217, 203, 176);
                break;
            case 23:
            case 24:
                graphics.setColor(132, 113, 78);
                break;
            case 25:
                graphics.setColor(96, 49, 49);
                break;
            case 26:
                graphics.setColor(163, 21, 21);
                break;
            case 27:
                graphics.setColor(192, 213, 140);
                break;
            case 29:
            case 30:
                graphics.setColor(52, 120, 34);
                break;
            case 41:
            case 42:
            case 63:
                graphics.setColor(161, 111, 80);
                break;
            case 43:
            case 45:
            case 61:
                graphics.setColor(40, 105, 7);
                break;
            case 44:
            case 64:
                graphics.setColor(251, 138, 138);
                break;
            case 49:
            case 50:
                graphics.setColor(119, 221, 255);
                break;
            case 62:
            case 69:
            case 109:
            case 110:
            case 113:
            case 130:
                graphics.setColor(165, 232, 254);
                break;
            case 65:
            case 106:
                graphics.setColor(240, 240, 240);
                break;
            case 68:
                graphics.setColor(248, 48, 40);
                break;
            case 80:
                graphics.setColor(155, 143, 124);
                break;
            case 81:
            case 85:
                graphics.setColor(61, 103, 50);
                break;
            case 82:
            case 84:
                graphics.setColor(187, 47, 47);
                break;
            case 83:
                graphics.setColor(0, 222, 255);
                break;
            case 86:
            case 108:
            case 114:
            case 115:
            case 129:
                graphics.setColor(255, 0, 0);
                break;
            case 87:
                graphics.setColor(255, 127, 107);
                break;
            case 88:
            case 89:
                graphics.setColor(193, 247, 255);
                break;
            case 100:
                graphics.setColor(240, 174, 104);
                break;
            case 101:
            case 102:
            case 103:
                graphics.setColor(134, 90, 43);
                break;
            case 104:
            case 105:
                graphics.setColor(30, 60, 81);
                break;
            case 107:
                graphics.setColor(57, 44, 41);
                break;
            case 111:
                graphics.setColor(121, 123, 173);
                break;
            case 112:
                graphics.setColor(52, 55, 122);
                break;
            case 120:
                graphics.setColor(228, 202, 153);
                break;
            case 121:
            case 122:
            case 123:
                graphics.setColor(100, 87, 62);
                break;
            case 124:
            case 125:
                graphics.setColor(133, 119, 93);
                break;
            case 126:
                graphics.setColor(68, 68, 68);
                break;
            case 127:
                graphics.setColor(230, 215, 215);
                break;
            case 128:
            case 131:
                graphics.setColor(123, 149, 73);
                break;
        }
    }

    // Picks a random target (1 or 2), avoiding a side that is already at zero
    private int chooseAttack() {
        int i = Math.abs(random.nextInt() % 2) + 1;
        if (stats[0] == 0) return 2;
        if (allyStats[0] == 0) return 1;
        return i;
    }

    private void loadLevelData(int levelIndex) {
        if (levelIndex != 5) {
            monsterData = new int[4][4];
        } else {
            monsterData = new int[5][4];
        }
        InputStream resourceAsStream = this.getClass().getResourceAsStream("b.a");
        StringBuffer buffer = new StringBuffer();
        try {
            if (resourceAsStream != null) {
                int currentLevel = 0;
                int row = 0;
                int col = 0;
                int byteRead;
                while ((byteRead = resourceAsStream.read()) != -1) {
                    if (byteRead == '\n') {
                        if (++currentLevel == levelIndex) {
                            break;
                        }
                        col = 0;
                        row = 0;
                        buffer = new StringBuffer();
                    } else if (byteRead == 'x') {
                        monsterData[row][col++] = Integer.parseInt(buffer.toString());
                        buffer = new StringBuffer();
                        if (col == 4) {
                            ++row;
                            col = 0;
                        }
                    } else {
                        buffer.append((char) byteRead);
                    }
                }
                resourceAsStream.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static int timeFlag;

    /* LOAD DIALOG */
    private static void loadDialog(int id) {
        if (id == 60) {
            dialogLines = new String[]{"Oitar, who is a half", "ghost, yearns to be", "fully human.", "Accompanied by his", "companion, Ling,",
                    "he begins his search", "for the Potion of", "Exodas which could",
                    "complete his human", "form.", "", "KEY CONFIGURATION", "Keypad 2-Move Up",
                    "Keypad 4-Move Left", "Keypad 6-Move Right", "Keypad 8-Move Down"};
            return;
        }
        if (id == 61) {
            dialogLines = new String[]{"After travelling", "far and wide, Oitar", "finally arrives at",
                    "a village which", "seems to hold the",
                    "information he", "seeks. Information",
                    "that could help him", "in his search for",
                    "the potion which", "would transform him",
                    "into a full human.", "Accompanied by his",
                    "sidekick Ling,", "Oitar now has", "to search for",
                    "the village elder", "for further advice."};
            return;
        }
        if (id == 109) {
            dialogLines = new String[]{"Old Wise Man", "The information you seek",
                    "lies at the ruins beyond",
                    "the graveyard and the", "jungle. Do be careful."};
            return;
        }
        if (id == 100) {
            dialogLines = new String[]{"Save Point NPC", "Would you like to", "take a rest?"};
            return;
        }
        if (id == 105) {
            dialogLines = new String[]{"SHOP KEEPER", "", "Psst!! Want to buy ", "any cheap potion?"};
            return;
        }
        if (id == 114) {
            dialogLines = new String[]{"BOSS", "", "Die! Mortal!!"};
            return;
        }
        if (id == 101) {
            dialogLines = new String[]{"Crystal", "", "MMmmmmmm..........."};
            return;
        }
        if (id == 102) {
            dialogLines = new String[]{"Joo", "Huh? I am not the old man", "you are looking for! He is",
                    "staying south west of the", "village"};
            return;
        }
        if (id == 103) {
            dialogLines = new String[]{"MJ", "", "You May Not Pass"};
            return;
        }
        if (id == 106) {
            dialogLines = new String[]{"Francis", "She loves me...she loves", "me not... What??? Here,",
                    "take this and leave me", "alone. Sigh..."};
            return;
        }
        if (id == 107) {
            dialogLines = new String[]{"Poh", "", "We just got married and", "I love her very much"};
            return;
        }
        if (id == 108) {
            dialogLines = new String[]{"Unknown girl", "", "............................"};
            return;
        }
        if (id == 110) {
            dialogLines = new String[]{"Francis", "", "Go Away!"};
            return;
        }
        if (id == 111) {
            dialogLines = new String[]{"", "", "The Door is locked!"};
            return;
        }
        if (id == 112) {
            dialogLines = new String[]{"", "", "MMm what is this hole", "For??"};
            return;
        }
        if (id == 113) {
            dialogLines = new String[]{"", "", "Something opens"};
            return;
        }
        if (id == 115) {
            dialogLines = new String[]{"", "", "Nothing here"};
            return;
        }
        if (id == 116) {
            dialogLines = new String[]{"", "", "There is a bar here"};
            return;
        }
        if (id == 117) {
            dialogLines = new String[]{"ICE", "I would advice you", "to train here and",
                    "prepare yourself before", "venturing any further."};
            return;
        }
        if (id == 118) {
            dialogLines = new String[]{"Chew", "", "Thanks for paying", "respect"};
            return;
        }
        if (id == 119) {
            dialogLines = new String[]{"Ivan", "", "I lost something", "here."};
            return;
        }
        if (id == 121) {
            dialogLines = new String[]{"K. K.", "", "I miss someone so much."};
            return;
        }
        if (id == 122) {
            dialogLines = new String[]{"Lyna", "I want to add the flower", "of death to my collection",
                    "but the old granny guarding", "it wont let me pass."};
            return;
        }
        if (id == 123) {
            dialogLines = new String[]{"Lyna", "Thank you for your help.", "Here, take one. You",
                    "might need it."};
            return;
        }
        if (id == 124) {
            dialogLines = new String[]{"Ian", "I am looking for the four",
                    "element stones for my", "research, can you help",
                    "me look for it?"};
            return;
        }
        if (id == 125) {
            dialogLines = new String[]{"Ian", "Thanks", "My wife says you may",
                    "pass."};
            return;
        }
        if (id == 126) {
            dialogLines = new String[]{"Ann", "If you can help my", "husband finish his",
                    "research, i will let you",
                    "pass."};
            return;
        }
        if (id == 127) {
            dialogLines = new String[]{"Irene", "I cannot return to my", "village because there is",
                    "a werewolf there. Can you",
                    "help me?"};
            return;
        }
        if (id == 128) {
            dialogLines = new String[]{"Elva", "It's too dangerous for her",
                    "to get the flower alone",
                    "the flower is between", "the rocks."};
            return;
        }
        if (id == 129) {
            dialogLines = new String[]{"", "", "There is something",
                    "strange about this rock"};
            return;
        }
        if (id == 130) {
            dialogLines = new String[]{"", "", "MMmm.... These flower",
                    "look unique."};
            return;
        }
        if (id == 131) {
            dialogLines = new String[]{"Old Magi", "Kill all the skeletons", "and you may pass."};
            return;
        }
        if (id == 133) {
            dialogLines = new String[]{"Yeap", "Great! You have passed",
                    "the test. I wish you",
                    "all the best."};
            return;
        }
        if (id == 134) {
            dialogLines = new String[]{"Skeleton", "", "Kill! Kill! Kill!"};
            return;
        }
        if (id == 136) {
            dialogLines = new String[]{"Yeap", "", "There are still some",
                    "skeletons left."};
            return;
        }
        if (id == 137) {
            dialogLines = new String[]{"Nich", "Get on the blue", "box, press",
                    "5 and you'll be ",
                    "teleported to a new location. "};
            return;
        }
        if (id == 138) {
            dialogLines = new String[]{"Michael", "", "You may not pass!"};
            return;
        }
        if (id == 141) {
            dialogLines = new String[]{"Soldier", "", "You may not pass!"};
            return;
        }
        if (id == 142) {
            dialogLines = new String[]{"Soldier", "", "Good luck!"};
            return;
        }
        if (id == 144) {
            dialogLines = new String[]{"", "", "Something changes"};
            return;
        }
        if (id == 145) {
            dialogLines = new String[]{"Gargoyle Stone", "", "....."};
            return;
        }
        if (id == 147) {
            dialogLines = new String[]{"", "", "Hmm... this is not the",
                    "correct sequence."};
            return;
        }
        if (id == 148) {
            dialogLines = new String[]{"", "", "The stone glows.",
                    "I must be near now."};
            return;
        }
        if (id == 150) {
            dialogLines = new String[]{"CHEAT ENABLE", "", "CHEATER!!!"};
            return;
        }
        if (id == 1) {
            dialogLines = new String[]{"Strong attack that crushes",
                    "enemy bones",
                    "Berserking wolf claw which",
                    "will damage all enemies",
                    "This skill will make your",
                    "skin as hard as stone",
                    "Beside its high damage, this",
                    "skill can also steal life"};
            return;
        }
        if (id == 2) {
            dialogLines = new String[]{"Soothing aura that will",
                    "heal vitality",
                    "Call upon the gods to grant",
                    "your companion another life"};
            return;
        }
        if (id == 3) {
            dialogLines = new String[]{"Replenishes a small",
                    "amount of HP",
                    "Replenishes a medium",
                    "amount of HP",
                    "Replenishes a large",
                    "amount of HP",
                    "Restore a small portion of",
                    "your mp",
                    "Restore a moderate portion",
                    "of your mp",
                    "Restore a large portion of",
                    "your mp",
                    "Fully restore your hp",
                    "and mp",
                    "Revive a target with a",
                    "small portion of life",
                    "Revive a target and",
                    "restore his hp"};
        }
    }

    /* LOAD MAPS */
    // Reads line number mapId of the map file; each character is one tile value.
    private byte[][] loadMap(int mapId) {
        byte[][] map = null;
        String seq = "";

        InputStream is = this.getClass().getResourceAsStream("a" + "." + "a");
        StringBuffer bf = new StringBuffer();
        char c;
        int r = 0;
        try {
            if (is != null) {
                int byteRead;
                while ((byteRead = is.read()) != -1) {
                    if (byteRead != '\n') {
                        bf.append((char) byteRead);
                    } else {
                        r++;
                        if (r == mapId) {
                            break;
                        }
                        bf = new StringBuffer();
                    }
                }

                seq = bf.toString();
                is.close();
            }
        } catch (IOException ioe) {
        }

        int seqIndex = 0;

        int col = 30;
        int row = 30;
        if (mapId == 1) {
            row = 20;
            col = 20;
        }
        if (mapId == 3) {
            row = 50;
            col = 50;
        }
        if (mapId == 6) {
            row = 35;
            col = 30;
        }

        map = new byte[row][col];

        for (r = 0; r < row; r++) {
            for (int j = 0; j < col; j++) {
                c = seq.charAt(seqIndex);
                switch (c) {
                    case 'a': {
                        map[r][j] = 10;
                        break;
                    }
                    case 'b': {
                        map[r][j] = 11;
                        break;
                    }
                    case 'c': {
                        map[r][j] = 12;
                        break;
                    }
                    case 'd': {
                        map[r][j] = 13;
                        break;
                    }
                    case 'e': {
                        map[r][j] = 14;
                        break;
                    }
                    case 'f': {
                        map[r][j] = 15;
                        break;
                    }
                    case 'g': {
                        map[r][j] = 16;
                        break;
                    }
                    case 'h': {
                        map[r][j] = 17;
                        break;
                    }
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        map[r][j] = (byte) (c - '0');
                        break;
                }
                seqIndex++;
            }
        }
        return map;
    }


    // Reapplies the tile changes of the current stage that the story progress has already unlocked.
    private static void updateStageTiles() {
        if (backgroundType == 1) {
            if (encounterId >= 02) {
                map.tiles[1][9] = map.tiles[1][10] = 0;
            }
        } else if (backgroundType == 2) {
            if (encounterId >= 04) {
                map.tiles[3][3] = 4;
                if (encounterId >= 05) {
                    map.tiles[1][3] = 0;
                }
            }
        } else if (backgroundType == 3) {
            if (encounterId >= 22) {
                map.tiles[4][25] = 0;
                if (encounterId >= 30) {
                    map.tiles[2][47] = 0;
                }
            }
        } else if (backgroundType == 4) {
            if (encounterId >= 23) {
                map.tiles[23][6] = map.tiles[23][7] = 0;
                if (encounterId >= 24) {
                    map.tiles[26][11] = map.tiles[28][19] = map.tiles[27][19] = 0;
                    if (encounterId >= 25) {
                        map.tiles[21][28] = map.tiles[20][10] = map.tiles[20][9] = 0;
                        if (encounterId >= 26) {
                            map.tiles[13][6] = map.tiles[8][12] = 0;
                            if (encounterId >= 27) {
                                map.tiles[10][18] = map.tiles[5][12] = map.tiles[4][12] = 0;
                                if (encounterId >= 28) {
                                    map.tiles[3][8] = 0;
                                    if (encounterId >= 29) {
                                        map.tiles[5][1] = 0;
                                        if (encounterId >= 30) {
                                            map.tiles[1][27] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (backgroundType == 5) {
            if (encounterId >= 31) {
                map.tiles[2][6] = 0;
            }
        } else if (backgroundType == 6) {
            if (encounterId >= 31) {
                map.tiles[32][17] = 11;
                map.tiles[32][13] = 11;

                map.tiles[30][17] = 15;
                map.tiles[30][13] = 15;

                if (encounterId >= 32) {
                    map.tiles[24][22] = 5;
                    if (encounterId >= 33) {
                        map.tiles[24][22] = 0;
                        if (encounterId >= 34) {
                            map.tiles[24][26] = 5;
                            if (encounterId >= 35) {
                                map.tiles[24][26] = 0;
                                if (encounterId >= 36) {
                                    map.tiles[13][20] = 5;
                                    if (encounterId >= 37) {
                                        map.tiles[13][20] = 0;
                                        map.tiles[1][19] = 5;
                                        if (encounterId >= 38) {
                                            map.tiles[1][19] = 0;
                                            map.tiles[24][7] = 5;
                                            if (encounterId >= 39) {
                                                map.tiles[24][7] = 0;
                                                if (encounterId >= 40) {
                                                    map.tiles[13][27] = 5;
                                                    if (encounterId >= 41) {
                                                        map.tiles[13][27] = 0;
                                                        if (encounterId >= 42) {
                                                            map.tiles[24][15] = 5;
                                                            if (encounterId >= 43) {
                                                                map.tiles[24][15] = 0;
                                                                map.tiles[4][15] = 5;
                                                                if (encounterId >= 44) {
                                                                    map.tiles[4][15] = 0;
                                                                    if (encounterId >= 45) {
                                                                        map.tiles[1][15] = 0;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (backgroundType == 7) {
            if (encounterId >= 46) {
                map.tiles[6][4] = 11;
                if (encounterId >= 47) {
                    map.tiles[10][4] = 11;
                    if (encounterId >= 48) {
                        map.tiles[24][13] = 11;
                        if (encounterId >= 49) {
                            map.tiles[21][4] = 11;
                            if (encounterId >= 50) {
                                map.tiles[26][9] = 11;
                                if (encounterId >= 51) {
                                    map.tiles[27][16] = 11;
                                    if (encounterId >= 52) {
                                        map.tiles[6][19] = 11;
                                        if (encounterId >= 53) {
                                            map.tiles[21][24] = 11;
                                            if (encounterId >= 54) {
                                                map.tiles[6][11] = 11;
                                                map.tiles[9][15] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            map.tiles[23][24] = bossTiles[0];
            map.tiles[26][26] = bossTiles[1];
            map.tiles[20][18] = bossTiles[2];
            map.tiles[12][19] = bossTiles[3];
            map.tiles[23][28] = bossTiles[4];
            map.tiles[17][15] = bossTiles[5];
            map.tiles[12][11] = bossTiles[6];
            map.tiles[13][4] = bossTiles[7];
            map.tiles[12][15] = bossTiles[8];
            map.tiles[5][27] = bossTiles[9];
        }
    }

    private static void playSound(int n) {
        stopAllSounds();
        try {
            soundPlayer.play(n, 50, 1, 1);
        } catch (Exception e) {
        }

    }

    private static void toggleSound() {
        try {
            if (soundPlayer.enabled) {
                stopAllSounds();
                soundPlayer.enabled = false;
                menuLabels[2] = "Sound On";
            } else {
                soundPlayer.enabled = true;
                menuLabels[2] = "Sound Off";
            }
        } catch (Exception e) {
        }

    }

    private static void stopAllSounds() {
        for (int i = 0; i < 9; i++) {
            try {
                soundPlayer.stop(i, 0);
            } catch (Exception e) {
                
            }

        }
    }

    private void drawTextLines(String[] strs, int x, int y, int anchor, int size, int inc, int numlines) {
        for (int i = 0; i < numlines; i++) {
            drawText(graphics, strs[i], x, y + (i * inc), size, anchor);
        }
    }

    // Reads a length-prefixed image from the data file, starting at the given offset.
    public static Image loadImage(long offset) {
        byte[] by = null;
        int len = 0;
        try {
            InputStream inputstream = "/d.dat".getClass().getResourceAsStream("/d.dat");
            DataInputStream data = new DataInputStream(inputstream);
            data.skipBytes((int) offset);
            len = (inputstream.read() & 0xff) << 24 | (inputstream.read() & 0xff) << 16 |
                    (inputstream.read() & 0xff) << 8 | inputstream.read() & 0xff;
            by = new byte[len];
            data.readFully(by, 0, len);
            inputstream.close();
            System.gc();
        } catch (Exception exception1) {
            exception1.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(by, 0, len);
    }


    private static int countOccupiedSlots() {
        int n = 0;
        for (int i = 0; i < 9; i++) {
            if (charges[i] != 0) {
                n++;
            }
        }
        return n;
    }

    private static int findOccupiedSlot(int n) {
        int count = -1;
        for (int i = 0; i < 9; i++) {
            if (charges[i] != 0) {
                count++;
            }
            if (count == n) {
                count = i;
                break;
            }
        }
        return count;
    }

    private static void releaseResources() {
        background = null;
        cursorImage = null;
        dialogLines = null;
        partyImage = null;
        barImage = null;
        effectImages = null;
        monsterImages = null;
        iconImage = null;
        damageImage = null;
        effectImages = null;
        monsterImages = null;
        map = null;
        player = null;
        System.gc();
    }

    public final void showNotify() {
        paused = false;
        this.repaint();
    }

    public final void hideNotify() {
        paused = true;
        this.repaint();
    }


    /*---------- CHARACTERS ---------- */
    private void drawText(Graphics g, String s, int x, int y, int size, int anchor) {
        // size: 1 = tiny, 2 = small, other = large
        // anchor: 0 = left, 1 = center, other = right
        if (anchor == 2) {
            x--;
        }

        // save the previous clipping region of the buffer
        int pCX = g.getClipWidth(); // save clip width
        int pCY = g.getClipHeight(); // save clip height

        int startX = x;
        for (int i = 0, z = s.length(); i < z; i++) {
            x += charWidth(s.charAt(i), size);
        }

        // Setup the proper x positions for different text anchors
        switch (anchor) { // anchor
            case 0: { // LEFT
                x = startX;
                break;
            }
            case 1: { // CENTER
                x = startX - ((x - startX) / 2);
                break;
            }
            default: { // RIGHT
                x = startX - (x - startX); // RIGHT
                break;
            }
        }

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int index = charIndex(ch);
            int w = charWidth(s.charAt(i), size);

            if (size == 1) {
                g.setClip(x, y, 5, 5);
            } else if (size == 2) {
                g.setClip(x, y, 7, 7);
            } else {
                g.setClip(x, y, 13, 10);
            }

            int col = index / 10;
            int row = index - (col * 10);
            if (size == 1) {
                g.drawImage(fontTiny, x - (row * 5), y - (col * 5), 20);
            } else if (size == 2) {
                g.drawImage(fontSmall, x - (row * 7), y - (col * 7), 20);
            } else {
                g.drawImage(fontLarge, x - (row * 13), y - (col * 10), 20);
            }
            x += w;
        }

        // reset the clipping region of the buffer
        g.setClip(0, 0, pCX, pCY);
    }

    private static int charWidth(char c, int size) {
        if (size == 1) { // tiny font
            switch (c) {
                case 'm':
                case 'w':
                case 'W':
                case 'M':
                case '@':
                case '#':
                case '*':
                case '/':
                    return 6;
                case 'j':
                case 'J':
                case ',':
                case '[':
                case ']':
                    return 3;
                case 'I':
                case 'i':
                case '.':
                case ':':
                case '\'':
                case '!':
                    return 2;
                case '&':
                    return 5;
                default:
                    return 4;
            }
        } else if (size == 2) { // small font
            switch (c) {
                case '#':
                case '&':
                case '*':
                case '/':
                case 'M':
                case 'T':
                case 'W':
                case 'm':
                case 't':
                case 'w':
                    return 7;
                case '1':
                case 'I':
                case 'J':
                case 'j':
                case 'i':
                    return 5;
                case ',':
                case '[':
                case ']':
                    return 4;
                case '.':
                case ':':
                case '\'':
                case '!':
                    return 3;
                default:
                    return 6;
            }
        } else if (size == 3) { // large font
            switch (c) {
                case 'm':
                case 'M':
                    return 12;
                case 'w':
                case 'W':
                    return 13;
                case '*':
                case '0':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    return 7;
                case '-':
                case '/':
                    return 5;
                case '1':
                case 'i':
                case 'j':
                case 'I':
                case 'J':
                case '?':
                    return 6;
                case 'A':
                case 'B':
                case 'C':
                case 'K':
                case 'R':
                case 'a':
                case 'b':
                case 'c':
                case 'k':
                case 'r':
                    return 9;
                case 'e':
                case 'f':
                case 's':
                case 'l':
                case 'p':
                case 'F':
                case 'P':
                case 'S':
                case 'L':
                case 'E':
                case 'T':
                case 't':
                case '#':
                    return 8;
                case '[':
                case ']':
                case ',':
                case ':':
                case '\'':
                case '.':
                case '!':
                    return 4;
                default:
                    return 10;
            }
        }
        return 0;
    }

    private static int charIndex(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }

        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }

        if (c >= '1' && c <= '9') {
            return 26 + c - '1';
        }

        if (c == '0') {
            return 35;
        }

        if (c == ':') {
            return 36;
        }

        if (c == '-') {
            return 37;
        }

        if (c == '(') {
            return 38;
        }

        if (c == ')') {
            return 39;
        }

        if (c == '.') {
            return 40;
        }

        if (c == '/') {
            return 41;
        }

        if (c == '&') {
            return 42;
        }

        if (c == '"' || c == '\'') {
            return 43;
        }

        if (c == '@') {
            return 44;
        }

        if (c == '!') {
            return 45;
        }

        if (c == ',') {
            return 46;
        }

        if (c == '?') {
            return 47;
        }

        if (c == '*') {
            return 48;
        }

        if (c == '#') {
            return 49;
        }

        return 50;
    }
}
