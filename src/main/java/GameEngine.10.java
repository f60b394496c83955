import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose game state lives in static fields, so every static helper here reads
 * and writes the same single game instance.
 */
public final class GameEngine extends FullCanvas implements Runnable {

    // tile values written onto the stage 7 map
    public static byte[] bossTiles = new byte[10];

    public static TileMap map;
    public static Graphics graphics;
    public static Image fontTiny;
    public static Image fontSmall;
    public static Image fontLarge;
    public static Image background;
    public static Image cursorImage;
    public static Image bannerImage;
    public static Image imageBanner;
    public static Image iconImage;
    public static Image[] effectImages;
    public static Image[] hpBarImages;
    public static String[] dialogLines;
    public static boolean dialogOpen;
    public static boolean paused;
    public static int cursor2;
    public static int backgroundType;
    public static int timeFlag;
    public static int encounterId;

    /**
     * Only the first nine entries are scanned by the slot helpers. A non-zero entry counts as an
     * occupied slot.
     */
    public static int[] charges;
    public static int dialogIndex;

    public static boolean[] flags = new boolean[3];
    public String message = "";
    /**
     * Entry 2 holds the sound toggle label, which toggleSound rewrites.
     */
    public static String[] menuLabels;

    public static Image cursor;
    public static SoundPlayer battleState;
    public static Sprite player;

    /* LOAD DIALOG */
    private static void loadDialog(int id) {
        // An id with no entry leaves dialogLines unchanged.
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
        // For ids 1-3, each entry is described by two consecutive strings, so entry k uses
        // elements 2k and 2k + 1.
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
        // Map lines are counted from 1. The first line of the resource is map 1, the second map 2,
        // and so on.
        byte[][] map = null;
        String seq = "";

        // The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
        // class's package. loadImage uses an absolute path instead.
        InputStream is = this.getClass().getResourceAsStream("a" + "." + "a");
        StringBuffer bf = new StringBuffer();
        char c;
        int r = 0;
        try {
            if (is != null) {
                int rowMap;
                while ((rowMap = is.read()) != -1) {
                    if (rowMap != '\n') {
                        // Each byte read becomes one character of the current line, so the map
                        // file is read as single-byte text.
                        bf.append((char) rowMap);
                    } else {
                        r++;
                        // The loop stops before the buffer is cleared, so the buffer still holds
                        // the wanted line. Without a match, it ends holding whatever followed the
                        // last newline.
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

        // Maps are 30 x 30 unless listed below. The chosen line must supply at least row * col
        // characters, for example 900 for the default or 2500 for map 3, or charAt throws.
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

        // Tiles are consumed row by row. With 30 columns, cell [2][5] comes from character 2 * 30
        // + 5 = 65 of the line.
        for (r = 0; r < row; r++) {
            for (int j = 0; j < col; j++) {
                c = seq.charAt(seqIndex);
                // Letters a-h become 10-17 and digits 1-9 their own value. Any other character,
                // '0' included, leaves the cell at the array default of 0.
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
        // Changes are cumulative. Each nested threshold is only tested once every earlier one has
        // passed, so reaching a later encounter reapplies all earlier changes too.
        if (backgroundType == 1) {
            // 02, 04 and 05 are octal literals in Java, equal to their decimal values only because
            // they are below 8. A literal such as 08 would not compile.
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
                    // Each step places a 5 and the next step clears it again, so only the tile for
                    // the furthest step reached holds 5. At encounterId 37, [13][20] is back to 0
                    // and [1][19] holds 5.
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
            // These ten cells are overwritten on every call for stage 7, regardless of
            // encounterId. They take whatever bossTiles holds, which is 0 until something assigns
            // it.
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
        // Every channel is stopped first, so starting a sound never layers it over another.
        // Playback failures are ignored.
        stopAllSounds();
        try {
            battleState.play2(n, 50, 1, 1);
        } catch (Exception e) {
        }

    }

    private static void toggleSound() {
        try {
            // The label always names the action the next selection performs, so it reads "Sound
            // Off" while sound is enabled.
            if (battleState.enabled) {
                stopAllSounds();
                battleState.enabled = false;
                menuLabels[2] = "Sound On";
            } else {
                battleState.enabled = true;
                menuLabels[2] = "Sound Off";
            }
        } catch (Exception e) {
        }

    }

    private static void stopAllSounds() {
        // Channels 0-8 are stopped one by one, each in its own try, so a failure on one channel
        // does not keep the rest playing.
        for (int i = 0; i < 9; i++) {
            try {
                battleState.stop2(i, 0);
            } catch (Exception e) {
                
            }

        }
    }

    /**
     * numlines must not exceed strs.length. Line i is drawn at y + i * inc.
     */
    private void drawTextLines(String[] strs, int x, int y, int anchor, int size, int inc, int numlines) {
        for (int i = 0; i < numlines; i++) {
            drawText(graphics, strs[i], x, y + (i * inc), size, anchor);
        }
    }

    // Reads a length-prefixed image from the data file, starting at the given offset.
    public static Image loadImage(long l) {
        byte[] by = null;
        int len = 0;
        try {
            // "/d.dat".getClass() is String.class. The leading slash makes the lookup absolute, so
            // the file must sit at the resource root.
            InputStream inputstream = "/d.dat".getClass().getResourceAsStream("/d.dat");
            inputstream.skip(l);
            len = (inputstream.read() & 0xff) << 24 | (inputstream.read() & 0xff) << 16 |
                    (inputstream.read() & 0xff) << 8 | inputstream.read() & 0xff;
            by = new byte[len];
            inputstream.read(by, 0, len);
            inputstream.close();
            System.gc();
        } catch (Exception exception1) {
            exception1.printStackTrace();
            System.gc();
            return null;
        }
        // createImage runs outside the try, so undecodable data throws to the caller instead of
        // returning null.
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

    /**
     * Returns the array index of the n-th occupied slot, counting from 0. With charges starting
     * {0, 3, 0, 5}, n = 0 gives 1 and n = 1 gives 3. Callers pass n below countOccupiedSlots().
     */
    private static int findOccupiedSlot(int n) {
        int n2 = -1;
        for (int i = 0; i < 9; i++) {
            if (charges[i] != 0) {
                n2++;
            }
            // The check runs right after the count is updated. The break therefore fires on the
            // same iteration that finds the n-th occupied slot.
            if (n2 == n) {
                n2 = i;
                break;
            }
        }
        return n2;
    }

    private static void releaseResources() {
        // Only references are dropped here so the collector can reclaim them. Fonts, graphics, the
        // sound player and bossTiles survive.
        background = null;
        cursorImage = null;
        dialogLines = null;
        cursor = null;
        bannerImage = null;
        effectImages = null;
        hpBarImages = null;
        iconImage = null;
        imageBanner = null;
        effectImages = null;
        hpBarImages = null;
        map = null;
        player = null;
        System.gc();
    }

    public final void showNotify() {
        // paused is true while the canvas is hidden by the system and cleared when it is shown
        // again.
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
            // Right-aligned text is shifted one pixel left of x.
            x--;
        }

        // save the previous clipping region of the buffer
        int pCX = g.getClipWidth(); // save clip width
        int pCY = g.getClipHeight(); // save clip height
        int pCW = 0;
        int pCH = 0;

        int startX = x;
        // This first pass measures the total advance width of the string without drawing anything.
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
                // Text is centred on startX. "Hi" in the small font is 6 + 5 = 11 pixels wide and
                // starts at startX - 5.
                x = startX - ((x - startX) / 2);
                break;
            }
            default: { // RIGHT
                // For right alignment, the text ends exactly at startX.
                x = startX - (x - startX); // RIGHT
                break;
            }
        }

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int index = charIndex(ch);
            int w = charWidth(s.charAt(i), size);

            if (size == 1) {
                // The clip is one glyph cell: 5 x 5 tiny, 7 x 7 small, 13 x 10 large. Drawing the
                // whole font sheet shifted through this window shows just one glyph.
                g.setClip(x, y, 5, 5);
            } else if (size == 2) {
                g.setClip(x, y, 7, 7);
            } else {
                g.setClip(x, y, 13, 10);
            }

            // Sheets hold ten glyphs per line. Here col is the sheet line and row the position
            // within it, so 'K' (index 10) gives col 1 and row 0.
            int col = index / 10;
            int row = index - (col * 10);
            if (size == 1) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The sheet is moved left and up so the
                // wanted cell lands at x, y.
                g.drawImage(fontTiny, x - (row * 5), y - (col * 5), 20);
            } else if (size == 2) {
                g.drawImage(fontSmall, x - (row * 7), y - (col * 7), 20);
            } else {
                g.drawImage(fontLarge, x - (row * 13), y - (col * 10), 20);
            }
            // The pen advances by the glyph's own width, which can be narrower than its cell. The
            // next clip then draws over the spare part of the cell.
            x += w;
        }

        // reset the clipping region of the buffer
        g.setClip(0, 0, pCX, pCY);
    }

    /**
     * Widths are in pixels per font. They must agree with drawText's cell sizes, or measured text
     * and drawn text drift apart.
     */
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
        // Any size other than 1, 2 or 3 gets an advance of 0, even though drawText draws such
        // sizes with the large font.
        return 0;
    }

    /**
     * Both letter cases share one glyph, so the fonts render upper case only.
     */
    private static int charIndex(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }

        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }

        // '1'-'9' map to 26-34 and '0' follows at 35. For example, '5' gives 30.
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

        // Double and single quotes share one glyph.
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
