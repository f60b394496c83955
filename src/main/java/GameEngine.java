import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game on a fixed 128x128 area, and screenId chooses which one.
 */
public final class GameEngine extends FullCanvas implements Runnable {
    public Thread gameThread;
    public String message = "";
    public String detailText = "";
    public String bodyText = "";
    public int mode = 1;
    public static boolean[] flags = new boolean[3];
    public static boolean[] toggles = new boolean[2];
    public int frameCounter = 0;
    public int counter;
    public boolean active;
    public MainMidlet midlet;
    public HighScore engine;
    public static TileMap map;
    public Timer timer;
    public static boolean isReady = false;
    public static byte[] bossTiles = new byte[10];
    public static SoundPlayer battleState;
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    public static Sprite player;
    public static Image fontTiny;
    public static Image fontSmall;
    public static Image fontLarge;
    public static Image background;
    public static Image cursorImage;
    public static Image cursor;
    public static Image bannerImage;
    public static Image imageBanner;
    public static Image iconImage;
    public static Image[] effectImages;
    public static Image[] hpBarImages;
    public static String[] dialogLines;
    public static boolean battleOver;
    public static boolean dialogOpen;
    public static boolean confirmOpen;
    public static boolean loaded;
    public static boolean active2;
    public static boolean paused;
    public static int[] stats;
    public static int[] allyStats;
    public static int[] charges;
    public static int[] hitPoints;
    public static int[] enemyFlags;
    public static int[][] monsterData;
    public static int pageMode;
    public static int activeCharacter;
    public static int itemCount;
    public static int turnState;
    public static int menuCursor = 0;
    public static int scrollOffset;
    public static int cursor2;
    public static int animTimer;
    public static int dialogIndex;
    public static int armorCharges;
    public static int maxRows = 4;
    public static int largeStep = 8;
    public static int amount;
    public static int saveSlot;
    public static int linesPerPage = 10;
    public static int columnCount = 8;
    public static int battleRound;
    public static int animFrame;
    public static int screenId;
    public static int selectedIndex;
    public static int gold;
    public static int actionTimer;
    public static int battleResult;
    public static int cursorX;
    public static int cursorY;
    public static int cursorPos;
    public static int itemKind;
    public static int eventId;
    public static int difficulty;
    public static int frameLimit;
    public static int frameDelay;
    public static int lastState;
    public static int animKind;
    public static int actionType;
    public static int lastDamage;
    public static int facing;
    public static int enemyHp;
    public static int enemyMp;
    public static int altShieldCount;
    public static int enemyAttack;
    public static int reserved;
    public static int encounterId;
    public static int backgroundType;
    public static int plotStep;
    public static String[] menuLabels;
    public static String[] itemNames;
    public static String[] itemPrices;

    public GameEngine(MainMidlet midlet) {
        this.midlet = midlet;
        // Index 2 holds the sound toggle label, and the sound popup reads it to decide which word
        // to show.
        menuLabels = new String[]{"Load Game", "New Game", "Sound Off", "Instructions", "High Score", "About", "Exit"};
        // itemNames and itemPrices are parallel arrays in the same nine-slot order as charges.
        // Menus index all three with the same slot.
        itemNames = new String[]{"Potion", "Mi-Potion", "Hi-Potion", "Ether", "Mi-Ether", "Hi-Ether", "Elixer", "Revive", "Full Revive"};
        itemPrices = new String[]{"30", "200", "500", "30", "200", "500", "3000", "2000", "5000"};
        plotStep = 0;
        difficulty = 0;
        active2 = false;
        paused = false;
        releaseResources();
        try {
            // If one load fails, the loads after it are skipped.
            fontTiny = loadImage(384L);
            fontSmall = loadImage(4481L);
            fontLarge = loadImage(15388L);
        } catch (Exception ex) {
            // missing images leave the fonts unset
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        // Helpers draw through this static field, so it has to be set before anything is drawn.
        GameEngine.graphics = graphics;
        // Cursor drawing narrows the clip to 7x7, so each paint resets it to the full 128x128
        // screen before drawing.
        graphics.setClip(0, 0, 128, 128);
        // Each pair of screen ids shares one drawScreen layout. Ids 90 and 91 draw the field and
        // the battle, and any other id draws nothing.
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
     * pageMode 1 lists the active character's skills, and any other value lists the owned items.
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
        // Oitar's stats are read at indices 1..9 and Ling's at 11..19. For example, Ling's HP is
        // getStat(11) and his maximum HP is getStat(15).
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
            // The highlight and the description appear only once at least one skill is unlocked:
            // for Oitar after encounterId 4, for Ling after allyStats[3] is 10. This is the same
            // condition as the description check further down.
            if (encounterId > 4 && activeCharacter == 1 || allyStats[3] > 10 && activeCharacter == 2) {
                graphics.setColor(150, 150, 150);
                graphics.fillRect(3, 48 + cursor2 * 7, 121, 8);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(4, 49 + cursor2 * 7, 119, 6);
            }

            if (activeCharacter == 1) {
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
                drawText(graphics, dialogLines[(cursor2 + 1) * 2 - 2], 7, 103, 1, 0);
                drawText(graphics, dialogLines[(cursor2 + 1) * 2 - 1], 7, 109, 1, 0);
            }
        } else {
            if (itemCount != 0) {
                // Rows 0 to 4 are in the left column. From row 5 the right column starts again at
                // the top, so its y is 45 + 7*(cursor2 - 5).
                if (cursor2 < 5) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(3, 45 + 7 * cursor2, 60, 8);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(4, 46 + 7 * cursor2, 58, 6);
                } else {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(64, 45 + 7 * (cursor2 - 5), 62, 8);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(65, 46 + 7 * (cursor2 - 5), 60, 6);
                }
            }
            drawText(graphics, "ITEM", 4, 35, 3, 0);
            // the first five owned items fill the left column, the rest the right one
            boolean leftColumn = true;
            int row = 0;
            for (int slot = 0; slot < 9; ++slot) {
                if (leftColumn) {
                    if (charges[slot] != 0) {
                        drawText(graphics, itemNames[slot], 4, 47 + 7 * row, 1, 0);
                        drawText(graphics, new StringBuffer().append("x").append(charges[slot]).toString(), 50, 47 + 7 * row, 1, 0);
                        ++row;
                        // Only the left column is capped at five rows. Nine slots leave at most
                        // four entries for the right column.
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
                drawText(graphics, dialogLines[(findNthActiveSlot(cursor2 + 1) + 1) * 2 - 2], 7, 103, 1, 0);
                drawText(graphics, dialogLines[(findNthActiveSlot(cursor2 + 1) + 1) * 2 - 1], 7, 109, 1, 0);
            }
        }
    }

    /**
     * cursorPos 0 is the field view, 1 the menus and the map, and 2 the shop. itemKind then picks
     * the sub-state within each.
     */
    private void drawCurrentScreen() {
        if (cursorPos == 0) {
            map.drawMap(graphics, player);
            if (dialogOpen) {
                // Velocity is zeroed on every paint while a dialog is open, which holds the player
                // still until it closes.
                player.setVelocity(0, 0);
                drawBevelTile(graphics, 0, 83, 128, 7, 1);
                drawBevelTile(graphics, 0, 90, 128, 38, 2);
                // Entry 0 is the title. The rest are centred at x 64 from y 95 in 7 px steps, so
                // dialogLines needs at least one entry.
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

            // actionTimer goes down once per paint, so the notice stays up for that many repaints.
            // An eventId outside 1 to 5 shows an empty banner.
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
            if (itemKind == 9 || itemKind == 10 || itemKind >= 13 && itemKind <= 17) {
                this.drawStatusMenu();
                if (itemKind == 9 || itemKind >= 13 && itemKind <= 17) {
                    if (itemKind >= 13 && itemKind <= 17) {
                        drawBevelTile(graphics, 10, 25, 108, 60, 4);
                        if (itemKind != 15 && itemKind != 16) {
                            if (itemKind == 17) {
                                drawText(graphics, "Not Enough MP", 64, 56, 2, 1);
                            } else {
                                drawText(graphics, "Can only use", 64, 44, 2, 1);
                                drawText(graphics, "in battle", 64, 59, 2, 1);
                            }
                        } else {
                            drawText(graphics, "Choose Target", 64, 39, 2, 1);
                            // Tile styles 5 and 6 swap between kinds 15 and 16, so the two target
                            // buttons look different depending on which one is chosen.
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
                if (itemKind != 4) {
                    graphics.setColor(111, 96, 73);
                    graphics.fillRect(0, 0, 128, 128);
                    drawBevelTile(graphics, 1, 1, 85, 115, 20);
                    drawBevelTile(graphics, 87, 1, 40, 115, 20);
                    drawBevelTile(graphics, 1, 117, 126, 10, 20);
                    int tileY = 4;

                    // y runs 4, 17, ... 95 in 13 px steps, which gives eight buttons, one for each
                    // label drawn below. tileIndex counts them so the entry in selectedIndex gets
                    // the other tile style.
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
                        // offset is 0 for Oitar and 52 for Ling. Integer division turns 52 into
                        // 10, so one value both shifts Ling's panel 52 px down and moves his stat
                        // indices from 1..9 to 11..19.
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

                    drawTextLines(new String[]{"Map", "Skill", "Item", "Save", "Load", "Menu", "Sound", "Exit"}, 107, 7, 1, 2, 13, 8);
                    // difficulty is shown as a count of seconds split into h:m:s, with no zero
                    // padding. For example, 3725 shows as "1:2:5".
                    drawText(graphics, new StringBuffer().append("").append(difficulty / 3600).append(":").append(difficulty / 60 % 60).append(":").append(difficulty % 60).toString(), 107, 108, 2, 1);
                    drawText(graphics, "Select", 3, 119, 2, 0);
                    drawText(graphics, "Back", 125, 119, 2, 2);
                } else {
                    // the full map is drawn once, then only the blinking prompt and the position marker
                    if (cursor2 == 1) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 128, 128);
                        // Background types not listed keep the 30-column by 35-row default.
                        // map.tiles is read as [row][column], so it needs at least that many rows
                        // and columns for the current type.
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
                                setTileColor(backgroundType, map.tiles[row][column]);
                                switch (backgroundType) {
                                    case 1:
                                        graphics.fillRect(5 + column * 6, 1 + row * 6, 5, 5);
                                        break;
                                    case 2:
                                    case 4:
                                    case 5:
                                    case 7:
                                        graphics.fillRect(5 + column * 4, 0 + row * 4, 3, 3);
                                        break;
                                    case 3:
                                        // The 50x50 map uses 2-pixel cells, so it spans 100 px
                                        // from x 15 and y 8 and still fits the 128 px screen.
                                        graphics.fillRect(15 + column * 2, 8 + row * 2, 1, 1);
                                        break;
                                    default:
                                        graphics.fillRect(5 + column * 4, 8 + row * 3, 3, 2);
                                }
                            }
                        }

                        // Moving cursor2 past 1 means later paints skip the full map redraw. The
                        // map drawn earlier stays on screen, because only the prompt strip and the
                        // marker are painted again.
                        ++cursor2;
                    }

                    // With animFrame % 4 at 2 or 3 the strip is cleared, and at 0 or 1 the prompt
                    // shows. In the cleared phase the colour stays black, so the position marker
                    // blinks along with the prompt.
                    if (animFrame % 4 > 1) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 121, 128, 10);
                    } else {
                        drawText(graphics, "Press any key", 64, 121, 2, 1);
                        graphics.setColor(130, 130, 130);
                    }

                    switch (backgroundType) {
                        case 1:
                            // cursorX and cursorY are divided by 16 to turn pixel positions into
                            // map cells, and the row is shifted down by one. For example, in the
                            // 4-pixel layout cursorX 80 gives cell 5, which lands at x = 5 + 5*4 =
                            // 25.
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
                    // Odd kinds put the cursor at y 16, next to Oitar's panel, and even kinds at y
                    // 68, next to Ling's. For example, kind 5 gives 68 - 52 = 16.
                    graphics.setClip(60, 68 - 52 * (itemKind % 2), 7, 7);
                    graphics.drawImage(cursorImage, 60, 68 - 52 * (itemKind % 2), 20);
                } else if (itemKind >= 1 && itemKind <= 4 || itemKind == 11 || itemKind == 12) {
                    graphics.setClip(0, 0, 128, 128);
                    drawBevelTile(graphics, 10, 25, 108, 60, 9);
                    // Kinds 1 and 2 swap tile styles 5 and 6 between YES and NO in the same way as
                    // the target choice.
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
            // Even kinds are the Buy tab and odd kinds the Sell tab, so the tab cursor sits at x
            // 53 or x 88. The image is drawn 7 px left of the clip, so the visible part is the
            // strip 7 to 14 px from the image's left edge.
            graphics.setClip(53 + itemKind % 2 * 35, 2, 7, 7);
            graphics.drawImage(cursorImage, 53 + itemKind % 2 * 35 - 7, 2, 20);
            if (itemKind >= 22 && itemKind <= 25 || itemKind % 2 == 0 && itemKind >= 22 && itemKind <= 25) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(150, 150, 150);
                graphics.fillRect(3, 27 + cursor2 * 7, 45, 8);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(4, 28 + cursor2 * 7, 43, 6);
            }

            if (itemKind % 2 == 0) {
                // The buy list shows all nine slots in order, so cursor2 is the slot index itself.
                // For example, 3 Hi-Potions cost 3*500 = 1500 G. The price strings are parsed on
                // every paint, so each entry in itemPrices must be a decimal integer.
                drawText(graphics, new StringBuffer().append(amount * Integer.parseInt(itemPrices[cursor2])).append(" G").toString(), 120, 97, 2, 2);
                for (int slot = 0; slot < 9; ++slot) {
                    int rowY = 29 + 7 * slot;
                    drawText(graphics, itemNames[slot], 5, rowY, 1, 0);
                    drawText(graphics, itemPrices[slot], 73, rowY, 1, 2);
                    int countX = 107;
                    if (cursor2 == slot) {
                        // Only the selected row shows the amount chosen. Every other row shows 0
                        // against the number owned.
                        drawText(graphics, new StringBuffer().append(amount).append("/").append(charges[slot]).toString(), countX, rowY, 1, 1);
                    } else {
                        String countText = new StringBuffer().append("0/").append(charges[slot]).toString();
                        drawText(graphics, countText, countX, rowY, 1, 1);
                    }
                }
            } else {
                graphics.setClip(88, 2, 7, 7);
                // The image is drawn 7 px left of the clip here too, so the same strip of
                // cursorImage shows as on the Buy tab.
                graphics.drawImage(cursorImage, 81, 2, 20);
                if (itemCount != 0) {
                    // selling pays half the price
                    drawText(graphics, new StringBuffer().append(amount * Integer.parseInt(itemPrices[findOccupiedSlot(cursor2)]) / 2).append(" G").toString(), 120, 97, 2, 2);
                    int row = 0;
                    int slot = 0;

                    while (slot < 9) {
                        if (charges[slot] != 0) {
                            int rowY = 29 + 7 * row;
                            drawText(graphics, itemNames[slot], 5, rowY, 1, 0);
                            drawText(graphics, itemPrices[slot], 73, rowY, 1, 2);
                            int countX = 107;
                            String countText;
                            if (cursor2 == row) {
                                countText = new StringBuffer().append(amount).append("/").append(charges[slot]).toString();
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
                graphics.setClip(118, 27 + 7 * cursor2, 7, 7);
                // These two clips pick different strips of cursorImage: the first shows the strip
                // 7 px from the image's left edge, the second its leftmost 7 px. Together they
                // bracket the count column on the selected row.
                graphics.drawImage(cursorImage, 111, 27 + 7 * cursor2, 20);
                graphics.setClip(88, 27 + 7 * cursor2, 7, 7);
                graphics.drawImage(cursorImage, 88, 27 + 7 * cursor2, 20);
            } else if (itemKind >= 26 && itemKind <= 30) {
                drawBevelTile(graphics, 10, 25, 108, 60, 9);
                // Kinds 26 and 27 ask for an amount of at least 1. Kind 28 reports a purchase, 29
                // a sale and 30 a lack of gold.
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

}
