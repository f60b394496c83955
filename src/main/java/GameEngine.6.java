import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas, so both soft keys reach the handlers as key codes -6 and -7. Nearly
 * all state is static and shared between the handlers; screenId, cursorPos and itemKind decide
 * which screen a key belongs to. Digit keys 2, 4, 5, 6 and 8 (codes 50 to 56) mirror UP, LEFT,
 * FIRE, RIGHT and DOWN.
 */
public final class GameEngine extends FullCanvas implements Runnable
{
    public static boolean[] checkPoint = new boolean[3];
    public static boolean[] engineNum = new boolean[2];
    public boolean running;
    public String txt = "";
    public HighScore engine;
    public static TileMap currentStageTiles;
    /**
     * Ten tile values copied from fixed map cells before a battle on function 7.
     */
    public static byte[] pathTiles = new byte[10];
    public static PlayerEntity playerEntity;
    public static Image fontLarge;
    public static Image bannerImage;
    public static Image iconImage;
    public static String[] dialogueList;
    public static boolean gameOver;
    public static boolean dialogOpen;
    public static boolean confirmOpen;
    public static boolean active2;
    public static boolean pause;
    public static int[] player;
    public static int[] enemyStats;
    public static int[] menuItems1;
    public static int[] serverStats;
    public static int pageMode;
    public static int character;
    public static int itemCount;
    public static int cursor2;
    public static int menuIndex;
    public static int pageCount;
    /**
     * Step per key in pixels: maxDent for the slower key types, dent for type 1.
     */
    public static int maxDent = 4;
    public static int dent = 8;
    public static int quantity;
    public static int scrollOffset;
    /**
     * Scrolling moves linesPerPage rows of marginLeft pixels each, 80 per page.
     */
    public static int linesPerPage = 10;
    public static int marginLeft = 8;
    public static int animFrame;
    public static int screenId;
    public static int xPos;
    public static int ingredients;
    public static int cursor3;
    public static int victorySequence;
    public static int playerX;
    public static int playerY;
    public static int cursorPos;
    public static int itemKind;
    public static int mana;
    public static int bossGame;
    public static int function;
    public static String[] menuItems3;
    public static String[] shopDetails;

    private void onKeyPress(int keyCode, int type)
    {
        // Keys are ignored after game over or while animFrame is negative.
        if (!gameOver && animFrame >= 0)
        {
            int action = getGameAction(keyCode);
            int currentFrameIndex = playerEntity.frame;
            // MENU KEY
            if (keyCode == -6 && !confirmOpen && !dialogOpen)
            {
                // cursorPos 1 selects the in-game menu branch of onMenuKey, and itemKind 0 its top
                // list; the shop uses cursorPos 2.
                cursorPos = 1; itemKind = xPos = 0; repaint();
                return;
            }
            else if (keyCode == -7)
            {
                // With a dialog open and no confirm, the right soft key falls through and matches
                // nothing below. Such a dialog closes only through the select keys further down.
                if (!dialogOpen || confirmOpen)
                {
                    confirmOpen = dialogOpen = false;
                    repaint();
                    return;
                }
            }
            // Left soft key on a confirm prompt. The shop keeper opens the buy tab (itemKind 20)
            // with all nine stock rows. The save point opens the in-game menu, whose save entry
            // writes only while confirmOpen is still set.
            if (keyCode == -6 && confirmOpen)
            {
                if (dialogueList[0] == "SHOP KEEPER")
                {
                    xPos = 0;
                    cursor2 = 0;
                    itemCount = 9;
                    itemKind = 20;
                    cursorPos = 2; pause = true; repaint(); return;
                }
                else if (dialogueList[0] == "Save Point NPC")
                {
                    cursorPos = 1; itemKind = xPos = 0;
                    pause = true; repaint();
                    return;
                }
            }
            else
            {
                // Teleporter pads: each pad sends the player to its paired position
                if ((keyCode == 53 || action == FIRE) && !dialogOpen && function == 5)
                {
                    playerX = playerEntity.x;
                    playerY = playerEntity.y;
                    if (playerX == 16 && playerY == 438)
                        playerEntity.setPosition(112, 150);
                    else if (playerX == 128 && playerY == 358)
                        playerEntity.setPosition(304, 278);
                    else if (playerX == 16 && playerY == 214)
                        playerEntity.setPosition(304, 86);
                    else if (playerX == 16 && playerY == 102)
                        playerEntity.setPosition(448, 70);
                    else if (playerX == 80 && playerY == 182)
                        playerEntity.setPosition(240, 310);
                    else if (playerX == 112 && playerY == 150)
                        playerEntity.setPosition(256, 134);
                    else if (playerX == 208 && playerY == 198)
                        playerEntity.setPosition(96, 38);
                    else if (playerX == 192 && playerY == 102)
                        playerEntity.setPosition(368, 166);
                    else if (playerX == 320 && playerY == 438)
                        playerEntity.setPosition(384, 310);
                    else if (playerX == 352 && playerY == 422)
                        playerEntity.setPosition(448, 246);
                    else if (playerX == 240 && playerY == 310)
                        playerEntity.setPosition(80, 182);
                    else if (playerX == 304 && playerY == 278)
                        playerEntity.setPosition(176, 342);
                    else if (playerX == 320 && playerY == 246)
                        playerEntity.setPosition(384, 358);
                    else if (playerX == 384 && playerY == 310)
                        playerEntity.setPosition(320, 438);
                    else if (playerX == 416 && playerY == 214)
                        playerEntity.setPosition(16, 102);
                    else if (playerX == 384 && playerY == 358)
                        playerEntity.setPosition(128, 358);
                    else if (playerX == 448 && playerY == 246)
                        playerEntity.setPosition(16, 214);
                    else if (playerX == 368 && playerY == 166)
                        playerEntity.setPosition(320, 246);
                    else if (playerX == 448 && playerY == 166)
                        playerEntity.setPosition(352, 422);
                    else if (playerX == 448 && playerY == 70)
                        playerEntity.setPosition(240, 22);
                    else if (playerX == 336 && playerY == 38)
                        playerEntity.setPosition(256, 166);
                    else if (playerX == 304 && playerY == 86)
                        playerEntity.setPosition(448, 166);
                    else if (playerX == 240 && playerY == 22)
                        playerEntity.setPosition(192, 102);
                    else if (playerX == 96 && playerY == 38)
                        playerEntity.setPosition(16, 438);
                    else if (playerX == 176 && playerY == 342)
                        playerEntity.setPosition(448, 166);
                    else if (playerX == 256 && playerY == 166)
                        playerEntity.setPosition(336, 38);
                    else if (playerX == 256 && playerY == 134)
                        playerEntity.setPosition(416, 214);
                    repaint();
                    return;
                }
                if ((keyCode == -6 || action == FIRE || keyCode == 53) && !confirmOpen && dialogOpen)
                {
                    // Only type 3 acts on the dialog and closes it. Other types still reset
                    // cursor3 and repaint.
                    if (type == 3)
                    {
                        if (dialogueList[0] == "BOSS")
                        {
                            // The position is stored before the switch to screen 91.
                            // victorySequence records which encounter started it: 1 for the boss,
                            // 4 for the two-space name, 3 for the others.
                            victorySequence = 1;
                            playerX = playerEntity.x;
                            playerY = playerEntity.y;
                            active2 = true;
                            // Remember the tiles of this stage before the battle starts
                            if (function == 7)
                            {
                                // Ten fixed cells of the current map, one per pathTiles slot. The
                                // indices must stay inside the map, and the copy in the next
                                // branch must list the same cells.
                                pathTiles[0] = currentStageTiles.tiles[23][24];
                                pathTiles[1] = currentStageTiles.tiles[26][26];
                                pathTiles[2] = currentStageTiles.tiles[20][18];
                                pathTiles[3] = currentStageTiles.tiles[12][19];
                                pathTiles[4] = currentStageTiles.tiles[23][28];
                                pathTiles[5] = currentStageTiles.tiles[17][15];
                                pathTiles[6] = currentStageTiles.tiles[12][11];
                                pathTiles[7] = currentStageTiles.tiles[13][4];
                                pathTiles[8] = currentStageTiles.tiles[12][15];
                                pathTiles[9] = currentStageTiles.tiles[5][27];
                            }
                            enterScreen(91);
                        }
                        else if (dialogueList[0] == "  " || dialogueList[0] == "Skeleton" || dialogueList[0] == "Gargoyle Stone")
                        {
                            if (dialogueList[0] == "  ")
                                victorySequence = 4;
                            else
                                victorySequence = 3;
                            playerX = playerEntity.x;
                            playerY = playerEntity.y;
                            active2 = true;
                            if (function == 7)
                            {
                                // Same ten cells as the boss branch; keep both in sync.
                                pathTiles[0] = currentStageTiles.tiles[23][24];
                                pathTiles[1] = currentStageTiles.tiles[26][26];
                                pathTiles[2] = currentStageTiles.tiles[20][18];
                                pathTiles[3] = currentStageTiles.tiles[12][19];
                                pathTiles[4] = currentStageTiles.tiles[23][28];
                                pathTiles[5] = currentStageTiles.tiles[17][15];
                                pathTiles[6] = currentStageTiles.tiles[12][11];
                                pathTiles[7] = currentStageTiles.tiles[13][4];
                                pathTiles[8] = currentStageTiles.tiles[12][15];
                                pathTiles[9] = currentStageTiles.tiles[5][27];
                            }
                            enterScreen(91);
                        }
                        else if (dialogueList[0] == "Yeap")
                        {
                            // Only advances from 28 to 29. Confirming at any other value changes
                            // nothing but still closes the dialog.
                            if (bossGame == 28)
                            {
                                bossGame++;
                                updateStageTiles();
                            }
                        }
                        else if (dialogueList[0] == "     ")
                        {
                            // The old record is removed before the new one is written. The save
                            // holds bossGame 31, while the live value becomes -1 for screen 90,
                            // the same value the title menu's first entry uses.
                            HighScore.deleteDatabase();
                            bossGame = 31;
                            HighScore.saveStats(player, enemyStats, menuItems1, ingredients, bossGame, function, serverStats, mana);
                            bossGame = -1;
                            enterScreen(90);
                        }
                        confirmOpen = dialogOpen = false;
                    }
                    cursor3 = 0;
                    repaint();
                    return;
                }
                if ((action == LEFT || keyCode == 52 || action == RIGHT || keyCode == 54 ||
                        action == UP || keyCode == 50 || action == DOWN || keyCode == 56) && !dialogOpen)
                {
                    if (type == 2)
                        playerEntity.moving = true;
                    else
                        playerEntity.moving = false;

                    // Movement is applied only when rollChance returns 2. Otherwise the key just
                    // sets the moving flag.
                    int rnd = rollChance();
                    if (rnd == 2)
                    {
                        // type 1 moves at the fast speed
                        if (action == LEFT || keyCode == 52)
                        {
                            // The step is dent (8) for type 1 and maxDent (4) for the other types,
                            // as initialised.
                            if (type == 1)
                                playerEntity.setVelocity(-dent, 0);
                            else
                                playerEntity.setVelocity(-maxDent, 0);
                            // Each direction owns two frames: left 0-1, up 2-3, right 4-5, down
                            // 6-7. The frame is reset only when the facing changes, so a repeated
                            // key in the same direction keeps the current frame.
                            if ((currentFrameIndex != 0) && (currentFrameIndex != 1))
                            {
                                playerEntity.frame = 0;
                            }
                        }
                        else if (action == RIGHT || keyCode == 54)
                        {
                            if (type == 1)
                                playerEntity.setVelocity(dent, 0);
                            else
                                playerEntity.setVelocity(maxDent, 0);
                            if ((currentFrameIndex != 4) && (currentFrameIndex != 5))
                            {
                                playerEntity.frame = 4;
                            }
                        }
                        else if (action == UP || keyCode == 50)
                        {
                            if (type == 1)
                                playerEntity.setVelocity(0, -dent);
                            else
                                playerEntity.setVelocity(0, -maxDent);
                            if ((currentFrameIndex != 2) && (currentFrameIndex != 3))
                            {
                                playerEntity.frame = 2;
                            }
                        }
                        else if (action == DOWN || keyCode == 56)
                        {
                            if (type == 1)
                                playerEntity.setVelocity(0, dent);
                            else
                                playerEntity.setVelocity(0, maxDent);
                            if ((currentFrameIndex != 6) && (currentFrameIndex != 7))
                            {
                                playerEntity.frame = 6;
                            }
                        }

                        // Type 1 returns early with moveMode 1; every other type gets moveMode 2.
                        if (type == 1)
                        {
                            playerEntity.moveMode = 1;
                            return;
                        }
                        playerEntity.moveMode = 2;
                    }
                }
            }
        }
    }

    private void onMenuKey(int keyCode)
    {
        if (!gameOver && animFrame >= 0)
        {
            if (cursorPos == 1)
            {
                int action = getGameAction(keyCode);
                // There is no return here, so the same key is still tested against the handlers
                // below with itemKind 4.
                if (itemKind == 4)
                {
                    xPos = 0;
                    cursorPos = 0;
                    pause = false;
                    confirmOpen = false;
                    dialogOpen = false;
                    repaint();
                }
                // Messages 3, 11 and 12 close on any key and return to the top list with the game
                // still paused.
                if (itemKind == 3 || itemKind == 11 || itemKind == 12)
                { itemKind = 0; pause = true; repaint(); return; }
                // Message 13 returns to the item list (9); 14 and 17 return to the skill list
                // (10).
                if (itemKind == 13 || itemKind == 14 || itemKind == 17)
                {
                    if (itemKind == 14 || itemKind == 17)
                        itemKind = 10;
                    else
                        itemKind = 9;
                    repaint(); return;
                }
                if (keyCode == -7) { // Right Soft Key (Back)

                    if (itemKind == 0)
                    {
                        cursorPos = 0; xPos = 0; pause = false;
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
                        // Entries 4, 5 and 7 need a yes/no step. itemKind 2 is the default,
                        // LEFT/RIGHT swap it with 1, and only 1 acts on fire.
                        if (xPos == 7 || xPos == 5 || xPos == 4)
                        {
                            itemKind = 2;
                        }
                        else if (xPos == 6)
                        {
                            itemKind = 3;
                            toggleSound();
                        }
                        else if (xPos == 3)
                        {
                            // Saving works only when the menu was opened from the save point,
                            // which leaves confirmOpen set; otherwise message 12 is shown.
                            if (confirmOpen)
                            {
                                HighScore.deleteDatabase();
                                HighScore.saveStats(player, enemyStats, menuItems1, ingredients, bossGame, function, serverStats, mana);
                                itemKind = 11;
                            }
                            else
                                itemKind = 12;
                        }
                        else if (xPos == 2 || xPos == 1)
                        {
                            // Entry 2 opens the item screens (5/6) and entry 1 the skill screens
                            // (7/8). Odd kinds pick character 1 and even kinds character 2.
                            if (xPos == 2)
                                itemKind = 5;
                            else
                                itemKind = 7;
                        }
                        else if (xPos == 0)
                        {
                            playerX = playerEntity.x;
                            playerY = playerEntity.y;
                            itemKind = 4;
                            pause = false;
                            // Resuming stores the player position and leaves itemKind 4 so the
                            // next key closes the menu.
                            cursor2 = 1;
                        }
                    }
                    else if (itemKind == 1)
                    {
                        // Confirmed actions: entry 7 goes to screen 20, entry 4 reloads the save
                        // and enters screen 90, and entry 5 goes to screen 12.
                        if (xPos == 7)
                        {
                            enterScreen(20);
                        }
                        else if (xPos == 4)
                        {
                            engine.loadStats();
                            // Same rule as the title menu: a stats[18] of 0 selects bossGame -2
                            // and anything else -1, before entering screen 90.
                            if (engine.stats[18] == 0)
                            {
                                bossGame = -2;
                            }
                            else
                            {
                                bossGame = -1;
                            }
                            enterScreen(90);
                            xPos = 0;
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
                        if (itemKind == 5 || itemKind == 7)
                            character = 1;
                        else
                            character = 2;
                        if (itemKind == 5 || itemKind == 6)
                        {
                            itemCount = countOccupiedSlots();
                            cursor2 = 0;
                            loadDialog(3);
                            pageMode = 2;
                            itemKind = 9;
                        }
                        else
                        {
                            pageMode = 1;
                            cursor2 = 0;
                            if (character == 1)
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
                        // cursor2 counts only occupied slots, and findOccupiedSlot turns it into
                        // the slot index in menuItems1. Slots 0-2 add 100, 500 or 1000 to the
                        // first stat and slots 3-5 the same to the second. Slot 6 refills both,
                        // and higher slots only show message 13.
                        int index = findOccupiedSlot(cursor2);
                        boolean hp = true;
                        int clothings = 0;
                        if (index < 6)
                        {
                            if (index == 0 || index == 3)
                                clothings = 100;
                            if (index == 1 || index == 4)
                                clothings = 500;
                            if (index == 2 || index == 5)
                                clothings = 1000;
                            if (index > 2) hp = false;
                            if (character == 1)
                            {
                                if (hp)
                                {
                                    // An item is spent only when the stat is below its cap, and
                                    // the result is clamped. For example, 950 with a cap of 1000
                                    // plus slot 1 gives 1450, stored as 1000. When a stack reaches
                                    // zero the list shrinks, so cursor2 goes back to the top.
                                    if (player[0] != getStat(5))
                                    {
                                        player[0] += clothings;
                                        if (player[0] > getStat(5))
                                            player[0] = getStat(5);
                                        if ((--menuItems1[index]) == 0)
                                            cursor2 = 0;
                                    }
                                }
                                else
                                {
                                    if (player[1] != getStat(6))
                                    {
                                        player[1] += clothings;
                                        if (player[1] > getStat(6))
                                            player[1] = getStat(6);
                                        if ((--menuItems1[index]) == 0)
                                            cursor2 = 0;
                                    }
                                }
                            }
                            else
                            {
                                if (hp)
                                {
                                    if (enemyStats[0] != getStat(15))
                                    {
                                        enemyStats[0] += clothings;
                                        if (enemyStats[0] > getStat(15))
                                            enemyStats[0] = getStat(15);
                                        if ((--menuItems1[index]) == 0)
                                            cursor2 = 0;
                                    }
                                }
                                else
                                {
                                    if (enemyStats[1] != getStat(16))
                                    {
                                        enemyStats[1] += clothings;
                                        if (enemyStats[1] > getStat(16))
                                            enemyStats[1] = getStat(16);
                                        if ((--menuItems1[index]) == 0)
                                            cursor2 = 0;
                                    }
                                }
                            }
                        }
                        else if (index == 6)
                        {
                            if (character == 1)
                            {
                                if (player[0] != getStat(5) || player[1] != getStat(6))
                                {
                                    player[0] = getStat(5);
                                    player[1] = getStat(6);
                                    if ((--menuItems1[index]) == 0)
                                        cursor2 = 0;
                                }
                            }
                            else
                            {
                                if (enemyStats[0] != getStat(15) || enemyStats[1] != getStat(16))
                                {
                                    enemyStats[0] = getStat(15);
                                    enemyStats[1] = getStat(16);
                                    if ((--menuItems1[index]) == 0)
                                        cursor2 = 0;
                                }
                            }
                        }
                        else
                            itemKind = 13;
                        // Recount after every use so the cursor bounds in the UP/DOWN handlers
                        // match the shorter list.
                        itemCount = countOccupiedSlots();
                    }
                    else if ((itemKind == 10 && enemyStats[3] > 10 && character == 2) || (bossGame > 4 && character == 1))
                    {
                        // The first entry for character 2 costs 150 of enemyStats[1]. With less,
                        // the screen moves to message 17 instead of the target choice.
                        if (character == 2 && cursor2 == 0)
                        {
                            if (enemyStats[1] >= 150)
                                itemKind = 15;
                            else itemKind = 17;
                        }
                        else
                            itemKind = 14;
                    }
                    else if (itemKind == 15 || itemKind == 16)
                    {
                        if (itemKind == 15)
                        {
                            // Heals 40% of the target's maximum with integer division, so a
                            // maximum of 37 gives 1480 / 100 = 14. The 150 cost is taken only when
                            // the target was not already full.
                            if (player[0] != getStat(5))
                            {
                                player[0] += ((getStat(5) * 40) / 100);
                                if (player[0] > getStat(5))
                                    player[0] = getStat(5);
                                enemyStats[1] -= 150;
                            }
                        }
                        else
                        {
                            if (enemyStats[0] != getStat(15))
                            {
                                enemyStats[0] += ((getStat(15) * 40) / 100);
                                if (enemyStats[0] > getStat(15))
                                    enemyStats[0] = getStat(15);
                                enemyStats[1] -= 150;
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
                        xPos--;
                        if (xPos < 0)
                        {
                            xPos = 7;
                        }
                    }
                    else if (itemKind >= 5 && itemKind <= 8)
                    {
                        // Odd kinds step to their even partner and even kinds back, so 5 and 6, or
                        // 7 and 8, swap whichever arrow is pressed.
                        if (itemKind % 2 == 0)
                            itemKind--;
                        else
                            itemKind++;
                    }
                    else if (itemKind == 9 && itemCount != 0)
                    {
                        cursor2--;
                        if (cursor2 < 0)
                            cursor2 = itemCount - 1;
                    }
                    else if ((itemKind == 10 && enemyStats[3] > 10 && character == 2) || (bossGame > 4 && character == 1))
                    {
                        cursor2--;
                        if (cursor2 < 0)
                        {
                            if (character == 1)
                            {
                                // Character 1's skill list grows with bossGame: below 30 it has
                                // one entry, at exactly 30 two, from 31 to 44 three, and from 45
                                // up four. Wrapping upward lands on the last unlocked entry. The
                                // DOWN handler uses the same thresholds, so both must change
                                // together.
                                if (((bossGame > 30) && (bossGame < 45)))
                                    cursor2 = 2;
                                else if ((bossGame == 30))
                                    cursor2 = 1;
                                else if ((bossGame < 30))
                                    cursor2 = 0;
                                else cursor2 = 3;
                            }
                            else
                            {
                                // Character 2 has two entries when enemyStats[3] is over 35,
                                // otherwise one.
                                if (enemyStats[3] > 35)
                                    cursor2 = 1;
                                else
                                    cursor2 = 0;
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
                        xPos++;
                        if (xPos > 7)
                        {
                            xPos = 0;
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
                        if (++cursor2 > itemCount - 1)
                        {
                            cursor2 = 0;
                        }
                    }
                    else if ((itemKind == 10 && enemyStats[3] > 10 && character == 2) || (bossGame > 4 && character == 1))
                    {
                        if (character == 1)
                        {
                            cursor2++;
                            // Mirror of the UP wrap: a cursor past the last unlocked entry goes
                            // back to 0. With bossGame 30 cursor 2 resets, but with 31 it stays.
                            if (cursor2 > 3)
                                cursor2 = 0;
                            else if (cursor2 > 2 && bossGame < 45)
                                cursor2 = 0;
                            else if (cursor2 > 1 && bossGame < 31)
                                cursor2 = 0;
                            else if (cursor2 > 0 && bossGame < 30)
                                cursor2 = 0;
                        }
                        else
                        {
                            if (enemyStats[3] > 35)
                            {
                                cursor2++;
                                if (cursor2 > 1)
                                    cursor2 = 0;
                            }
                        }
                    }
                    repaint();
                    return;
                }
                else if (action == LEFT || keyCode == 52)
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
                // Result messages close on any key. Buy results (26, 28, 30) return to the buy tab
                // 20; sell results (27, 29) return to the sell tab 21.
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
                    if (itemKind == 20 || itemKind == 21)
                    {
                        cursorPos = 0; xPos = 0;
                        confirmOpen = dialogOpen = false;
                        pause = false;
                        repaint();
                        return;
                    }
                    // 22 and 23 are the buy and sell lists, and 24 and 25 their quantity pickers.
                    // Backing out of a picker clears the quantity.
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
                        // The buy tab always shows nine rows; the sell tab shows only occupied
                        // slots.
                        if (itemKind == 21)
                            itemCount = countOccupiedSlots();
                        else
                            itemCount = 9;
                        repaint();
                        return;
                    }
                    else if ((itemKind == 22 || itemKind == 23))
                    {
                        cursor2--;
                        if (cursor2 < 0)
                            cursor2 = itemCount - 1;
                        repaint();
                        return;
                    }
                    else if ((itemKind == 24 || itemKind == 25))
                    {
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
                        if (++cursor2 > itemCount - 1)
                        {
                            cursor2 = 0;
                        }
                        repaint();
                        return;
                    }
                    else if ((itemKind == 24 || itemKind == 25))
                    {
                        if (itemKind == 24)
                        {
                            quantity++;
                            // In buy mode cursor2 indexes menuItems1 directly, since all nine
                            // slots are shown. The quantity is capped so the stack stays at 99 or
                            // below: holding 95 allows 4.
                            if (quantity > (99 - menuItems1[cursor2]))
                                quantity = (99 - menuItems1[cursor2]);
                        }
                        else
                        {
                            quantity++;
                            // In sell mode cursor2 counts occupied slots only, so it is mapped to
                            // the slot before reading the count. The quantity never exceeds what
                            // is held.
                            if (quantity > menuItems1[findOccupiedSlot(cursor2)])
                                quantity = menuItems1[findOccupiedSlot(cursor2)];
                        }
                        repaint();
                        return;
                    }
                }
                else if (action == UP || keyCode == 50)
                {
                    if ((itemKind == 22 || itemKind == 23))
                    {
                        cursor2--;
                        if (cursor2 < 0)
                            cursor2 = itemCount - 1;
                        repaint();
                        return;
                    }
                }
                else if (action == DOWN || keyCode == 56)
                {
                    if ((itemKind == 22 || itemKind == 23))
                    {
                        if (++cursor2 > itemCount - 1)
                        {
                            cursor2 = 0;
                        }
                        repaint();
                        return;
                    }
                }
                else if (action == FIRE || keyCode == 53 || keyCode == -6) {
                    if (itemKind == 20)
                    {
                        cursor2 = 0;
                        itemKind = 22;
                    }
                    else if (itemKind == 21)
                    {
                        itemCount = countOccupiedSlots();
                        // The sell list opens only when something is held.
                        if (itemCount != 0)
                        {
                            cursor2 = 0;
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
                        // A zero quantity goes to message 26 (buy) or 27 (sell) without changing
                        // funds or stock.
                        if (quantity == 0)
                        {
                            itemKind = 26;
                            quantity = 0;
                        }
                        else if (ingredients > (quantity * Integer.parseInt(shopDetails[cursor2])))
                        {
                            ingredients -= (quantity * Integer.parseInt(shopDetails[cursor2]));
                            menuItems1[cursor2] += quantity; itemKind = 28; quantity = 0;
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
                            ingredients += (quantity * Integer.parseInt(shopDetails[findOccupiedSlot(cursor2)])) / 2;
                            // Half of the total is rounded down, so 3 items at 25 add 37. The
                            // balance is capped at 9999999 after each sale.
                            if (ingredients > 9999999)
                                ingredients = 9999999;
                            // Recount so the sell list and its cursor bounds shrink when a stack
                            // is sold out.
                            menuItems1[findOccupiedSlot(cursor2)] -= quantity; itemKind = 29;
                            itemCount = countOccupiedSlots();
                            quantity = 0;
                        }
                    }
                    repaint();
                }
            }
        }
    }

    private void onScrollKey(int keyCode)
    {
        // The left soft key leaves screen 61 for 90; the right soft key leaves screen 60 for 12.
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
            if (linesPerPage - scrollOffset / marginLeft < dialogueList.length)
                scrollOffset -= (linesPerPage * marginLeft);
        }
        else if (action == UP || keyCode == 50)
        {
            if (scrollOffset < 0)
                scrollOffset += (linesPerPage * marginLeft);
        }
        repaint();
        // Forces the paint to finish before the handler returns.
        serviceRepaints();
    }

    private void onSubMenuKey(int keyCode)
    {
        int index = 0;
        int action = getGameAction(keyCode);

        // Screen 11 closes on any key.
        if (screenId == 11) { enterScreen(12); return; }
        // UP and LEFT move the same way, as do DOWN and RIGHT.
        if (action == UP || keyCode == 50 || action == LEFT || keyCode == 52)
        {
            xPos--;
            // When stats[18] is 0, entry 0 is skipped and the cursor wraps between 1 and the last
            // entry in both directions. The in-game menu uses the same field to choose bossGame -2
            // over -1.
            if (engine.stats[18] == 0)
            {
                if (xPos < 1)
                {
                    xPos = menuItems3.length - 1;
                }
            }
            else
            {
                if (xPos < 0)
                {
                    xPos = menuItems3.length - 1;
                }
            }
        }
        else if (action == DOWN || keyCode == 56 || action == RIGHT || keyCode == 54)
        {
            xPos++;
            if (xPos > menuItems3.length - 1)
            {
                if (engine.stats[18] == 0)
                    xPos = 1;
                else
                    xPos = 0;
            }
        }
        else if (action == FIRE || keyCode == 53)
        {
            // Entries 0 and 1 both go through bossGame: -1 before screen 90, -2 before screen 61.
            // xPos is reset after the screen switch.
            if (xPos == 0)
            {
                bossGame = -1;
                enterScreen(90);
                xPos = 0;
            }
            else if (xPos == 1)
            {
                bossGame = -2;
                enterScreen(61);
                xPos = 0;
            }
            else if (xPos == 2)
                toggleSound();
            else if (xPos == 3)
                enterScreen(60);
            else if (xPos == 4)
                enterScreen(50);
            else if (xPos == 5)
                enterScreen(21);
            else
                enterScreen(20);
        }
        repaint();
    }
}
