import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {
    public Thread gameThread;
    public static boolean[] toggles = new boolean[2];
    public int frameCounter = 0;
    public static int armorCharges; // Shield turns; set to 3 when the shield is cast
    public static Graphics graphics;
    public static int plotStep;
    /**
     * 2 to 4 are the turns of enemy slots 0 to 2. After them comes 5 when stats[0] is nonzero,
     * otherwise 6.
     */
    public static int turnState;
    public static int altShieldCount;
    // Image Storage
    public static Image background;
    public static Image cursorImage;
    public static Image cursor;
    public static Image bannerImage;
    public static Image imageBanner;
    public static Image iconImage;
    public static Image[] effectImages;
    public static Image[] hpBarImages;
    public Random random = new Random(System.currentTimeMillis());
    public int counter;
    public static int backgroundType;
    public static int pageMode;
    public static boolean battleOver;
    public static int enemyAttack;
    public static int enemyHp;
    public static boolean paused;
    public static int enemyMp;
    public static int battleResult;
    public static boolean[] flags = new boolean[3];
    public static int menuCursor = 0;
    public static int battleRound;
    public static int frameDelay;
    public static int animTimer;
    public static int cursorPos;
    public static int lastState;
    public static int animKind;
    public static int cursor2;
    public static int[] stats;
    /**
     * initGame sets this to 3 and uses it as the enemy count.
     */
    public static int scrollOffset;
    public static int actionType;
    public static int[] allyStats;
    public static int[] charges;
    /**
     * One pair per enemy: the even slot is the monsterData row, the odd slot is its current HP.
     */
    public static int[] enemyFlags;
    /**
     * Column 0 is the key used for sprites, behavior, attack and HP rolls. Column 1 is the HP
     * maximum, and column 2 is base damage.
     */
    public static int[][] monsterData; // per-level monster table
    public static int frameLimit;
    public static int lastDamage;

    // Initializes enemy data and battle state
    private void initGame() {
        flags[2] = false;
        flags[1] = false;
        flags[0] = false;
        frameLimit = 15;
        enemyMp = 0;
        altShieldCount = 0;
        battleRound = 0;
        frameDelay = 30;
        pageMode = 0;
        armorCharges = 0;
        menuCursor = 0;
        battleOver = false;
        cursorPos = 0;
        animTimer = 0;
        // A roll of 1 starts in state 0. A roll of 2 starts in state 2, with the first enemy turn.
        cursor2 = Math.abs(random.nextInt() % 2) + 1;
        if (cursor2 == 1) {
            turnState = 0;
        } else {
            turnState = 2;
        }
        enemyFlags = new int[]{0, 0, 0, 0, 0, 0};
        // Level lines by backgroundType: 2 gives 1, 3 and 4 give 2, 5 gives 3, 6 gives 4, 7 gives
        // 5. Any other value keeps the previous monsterData.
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
            scrollOffset = 3;
            for (int i = 0; i < scrollOffset * 2; i += 2) {
                // Rolls 6 to 10 pick row 0, 3 to 5 pick row 1, and 1 to 2 pick row 2, roughly 50,
                // 30 and 20 percent. Each enemy starts at its row's column 1.
                cursor2 = Math.abs(random.nextInt() % 10) + 1;
                if (cursor2 > 5) {
                    enemyFlags[i] = 0;
                    enemyFlags[i + 1] = monsterData[0][1];
                } else if (cursor2 > 2) {
                    enemyFlags[i] = 1;
                    enemyFlags[i + 1] = monsterData[1][1];
                } else {
                    enemyFlags[i] = 2;
                    enemyFlags[i + 1] = monsterData[2][1];
                }
            }
        } else {
            // Fixed enemy sets depending on backgroundType and battleResult
            scrollOffset = 3;
            // && binds tighter than ||. backgroundType 3 always gets three row-2 enemies; 4 and 6
            // get them only when battleResult is 3.
            if ((backgroundType == 4 || backgroundType == 6) && battleResult == 3
                    || backgroundType == 3) {
                enemyFlags[0] = 2;
                enemyFlags[1] = monsterData[2][1];
                enemyFlags[2] = 2;
                enemyFlags[3] = monsterData[2][1];
                enemyFlags[4] = 2;
                enemyFlags[5] = monsterData[2][1];
            } else if (backgroundType == 4 || backgroundType == 5
                    || backgroundType == 2 || backgroundType == 6) {
                enemyFlags[0] = 2;
                enemyFlags[1] = monsterData[2][1];
                enemyFlags[2] = 2;
                enemyFlags[3] = monsterData[2][1];
                enemyFlags[4] = 3;
                enemyFlags[5] = monsterData[3][1];
            } else if (backgroundType == 7) {
                enemyFlags[0] = 3;
                enemyFlags[1] = monsterData[3][1];
                enemyFlags[2] = 3;
                enemyFlags[3] = monsterData[3][1];
                enemyFlags[4] = 4;
                enemyFlags[5] = monsterData[4][1];
                battleResult = 10;
            }
        }
        // A backgroundType matched by no branch above leaves all six slots at 0, giving three
        // row-0 enemies at 0 HP.
        int[] spriteIds = new int[3];
        int[] spriteParams = new int[3];
        for (int i = 0; i < 3; i++) {
            // A column-0 key not listed here leaves id 0, the same id loaded as background below.
            switch (monsterData[enemyFlags[i * 2]][0]) {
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
        // The first failing load ends the block, so later images keep their values from before or
        // stay null.
        try {
            cursor = loadImage(17525L);
            hpBarImages = new Image[3];
            hpBarImages[0] = loadImage(spriteIds[0]);
            hpBarImages[1] = loadImage(spriteIds[1]);
            hpBarImages[2] = loadImage(spriteIds[2]);
            background = loadImage(0L);
            bannerImage = loadImage(16288L);
            iconImage = loadImage(18734L);
            cursorImage = loadImage(15235L);
            imageBanner = loadImage(16425L);
            effectImages = new Image[3];
            effectImages[0] = loadImage(16993L);
            effectImages[1] = loadImage(16855L);
            effectImages[2] = loadImage(16689L);
        } catch (Exception ignored) {
        }
        enemyHp = 0;
        enemyAttack = 0;
        for (int i = 0; i < scrollOffset * 2; i += 2) {
            // The total doubles after each add. For example, keys 10, 10 and 20 give 20, then 60,
            // then 160.
            enemyAttack = (enemyAttack + monsterData[enemyFlags[i]][0]) * 2;
            // Each enemy adds 1 to key * 10 HP. A key of 0 would throw on the modulo.
            enemyHp = enemyHp + Math.abs(random.nextInt() % (monsterData[enemyFlags[i]][0] * 10)) + 1;
        }
        // plotStep 12 overrides the computed value.
        if (plotStep == 12) {
            enemyAttack = 500;
        }
        paused = false;
    }

    // Returns the index of the targetPos-th nonzero slot in charges
    private static int findNthActiveSlot(final int targetPos) {
        int activeCount = -1;
        for (int i = 0; i < 9; i++) {
            if (charges[i] != 0) activeCount++;

            // The check also runs on zero slots, so the break fires only on the nonzero slot that
            // brings the count to targetPos. targetPos is 1-based: with charges {0, 5, 0, 7, ...}
            // and targetPos 2, this returns 3.
            if (activeCount + 1 == targetPos) {
                activeCount = i;
                break;
            }
        }
        // When fewer than targetPos of the first nine slots are nonzero, this is the count of
        // nonzero slots minus one, not a slot index.
        return activeCount;
    }

    // Moves to the next unit and decides what they do
    public final void advanceState() {
        // States 2, 3 and 4 are enemy turns. The chosen target stays in cursor2 and is copied to
        // animKind below.
        if (turnState == 2) {
            cursor2 = chooseAttack();
            resolveTurn(cursor2);
        } else if (turnState == 3) {
            cursor2 = chooseAttack();
            resolveTurn(cursor2);
        } else if (turnState == 4) {
            cursor2 = chooseAttack();
            resolveTurn(cursor2);
        }
        lastState = turnState;
        animKind = cursor2;
        // initGame sets scrollOffset to 3, so only states 0 to 3 may step to a later enemy. State
        // 4 goes straight to 5 or 6.
        if (turnState < 1 + scrollOffset) {
            // Only enemy slots 1 and 2 have their HP checked before getting a turn. State 2 runs
            // whenever it is reached.
            if (turnState == 2 && enemyFlags[3] != 0) {
                turnState = 3;
            } else if (turnState != 2 || enemyFlags[3] != 0 || enemyFlags[5] == 0) {
                if (turnState == 3 && enemyFlags[5] != 0) {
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
    private void resolveTurn(int mode) {
        boolean usedMagic = false;
        boolean usedAbility = false;
        // Slot (turnState - 1) * 2 - 2 holds the acting enemy's table row, and the next slot holds
        // its HP. turnState 2, 3 and 4 read slots 0/1, 2/3 and 4/5. Any other turnState indexes
        // outside enemyFlags.
        int damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2];
        switch (monsterData[enemyFlags[(turnState - 1) * 2 - 2]][0]) {
            case 1:
            case 3:
            case 5:
            case 8:
            case 25:
            case 45: {
                // hitRoll is 1 to 10, each value about one chance in ten. Math.abs keeps the
                // remainder non-negative before the 1 is added.
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 9) {
                    // A critical is 1.5 times base with integer division, e.g. base 10 gives 15.
                    // Here only a roll of 10 triggers it.
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                }
                break;
            }
            case 10:
            case 20:
            case 51: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                // Rolls 9 to 10 give a critical, a roll of 8 gives a double hit at twice base, and
                // 1 to 7 give base damage.
                if (hitRoll > 8) {
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                } else if (hitRoll > 7) {
                    actionType = 3;
                    animTimer = 8;
                    playSound(5);
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2];
                }
                break;
            }
            case 30:
            case 40:
            case 60: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                // Rolls 7 to 8 cast magic, which keeps base damage but hits both sides.
                if (hitRoll > 8) {
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                } else if (hitRoll > 6) {
                    usedMagic = true;
                    actionType = 4;
                    animTimer = 8;
                    playSound(5);
                }
                break;
            }
            case 50:
            case 100: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                if (hitRoll > 8) {
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                } else if (hitRoll > 6) {
                    // With a shield already up, this branch changes neither damage nor actionType,
                    // so the turn falls through to a base-damage hit.
                    if (armorCharges == 0) {
                        damage = 0; // No damage when the shield is cast
                        animTimer = 8;
                        actionType = 5;
                        armorCharges = 3;
                    }
                    playSound(5);
                }
                break;
            }
            case 75:
            case 150: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                // Rolls 7 to 8 heal the acting enemy and still attack at base damage.
                if (hitRoll > 8) {
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                } else if (hitRoll > 6) {
                    usedAbility = true;
                    actionType = 6;
                    animTimer = 8;
                    playSound(5);
                }
                break;
            }
            case 500: {
                int hitRoll = Math.abs(random.nextInt() % 10) + 1;
                // Rolls for this key: 9 to 10 critical, 8 heal, 7 shield, 6 magic, 5 double, 4 a
                // 9999 hit, and 1 to 3 base damage.
                if (hitRoll > 8) {
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] / 2;
                    actionType = 2;
                    animTimer = 4;
                    playSound(3);
                } else if (hitRoll > 7) {
                    usedAbility = true;
                    actionType = 6;
                    animTimer = 8;
                    playSound(5);
                } else if (hitRoll > 6) { // Shielding spell
                    if (armorCharges == 0) {
                        damage = 0; // No damage when the shield is cast
                        animTimer = 8;
                        actionType = 5;
                        armorCharges = 3;
                    }
                    playSound(5);
                } else if (hitRoll > 5) {
                    usedMagic = true;
                    actionType = 4;
                    animTimer = 8;
                    playSound(5);
                } else if (hitRoll > 4) {
                    actionType = 3;
                    animTimer = 8;
                    playSound(5);
                    damage = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] + monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2];
                } else if (hitRoll > 3) {
                    actionType = 7;
                    animTimer = 8;
                    playSound(5);
                    damage = 9999;
                }
                break;
            }
        }
        // Magic hits every side still above zero. Otherwise only the side named by mode is hit: 1
        // for stats, 2 for allyStats.
        if (stats[0] != 0 && (usedMagic || mode == 1)) {
            // The defense term grows with the square of stats[3]. For example, stats[3] = 6 gives
            // 36 / 8 + 5 = 9, so a 15-point hit deals 6.
            int dealt = damage - (stats[3] * stats[3] / 8 + 5);
            if (usedMagic) toggles[0] = true;
            // A hit left at base damage, with no magic or ability, is shown as a plain hit. A
            // critical, a double hit or a shield cast keeps its own actionType.
            if (damage == monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] && !usedMagic && !usedAbility) {
                actionType = 1;
                animTimer = 4;
                playSound(3);
            }
            // Every hit that gets here costs at least 1 HP. This includes a shield cast, whose
            // damage is 0, and a hit where defense exceeds damage.
            if (dealt < 1) {
                dealt = 1;
            }
            // Halving comes after the floor, so a 1-point hit becomes 0. It is skipped while
            // actionType is 5, and each halved hit uses up one enemyMp count.
            if (enemyMp != 0 && actionType != 5) {
                dealt /= 2;
                enemyMp--;
            }
            lastDamage = dealt;
            stats[0] -= dealt;
            if (stats[0] < 0) {
                stats[0] = 0;
            }
        }
        if (allyStats[0] != 0 && (usedMagic || mode == 2)) {
            // The ally's term is smaller: allyStats[3] = 6 gives 36 / 10 + 2 = 5.
            int dealt = damage - (allyStats[3] * allyStats[3] / 10 + 2);
            if (usedMagic) toggles[1] = true;
            if (damage == monsterData[enemyFlags[(turnState - 1) * 2 - 2]][2] && !usedMagic && !usedAbility) {
                actionType = 1;
                animTimer = 4;
                playSound(3);
            }
            if (dealt < 1) {
                dealt = 1;
            }
            if (altShieldCount != 0 && actionType != 5) {
                dealt /= 2;
                altShieldCount--;
            }
            lastDamage = dealt;
            allyStats[0] -= dealt;
            if (allyStats[0] < 0) {
                allyStats[0] = 0;
            }
        }
        // The battle ends only when both sides are at zero.
        if (allyStats[0] == 0 && stats[0] == 0) {
            battleOver = true;
        }
        // Heals the acting enemy by half the damage, capped at its maximum
        if (usedAbility) {
            // damage is still base here, because the heal branches never change it. For example,
            // base 10 heals 5.
            enemyFlags[(turnState - 1) * 2 - 1] = enemyFlags[(turnState - 1) * 2 - 1] + damage / 2;
            if (enemyFlags[(turnState - 1) * 2 - 1] > monsterData[enemyFlags[(turnState - 1) * 2 - 2]][1]) {
                enemyFlags[(turnState - 1) * 2 - 1] = monsterData[enemyFlags[(turnState - 1) * 2 - 2]][1];
            }
        }
    }

    // Sets the drawing color from type and tile index
    private static void setTileColor(int type, int tile) {
        // Each type owns a block of 20 keys, e.g. type 3, tile 7 gives 47. tile must stay below 20
        // so it does not collide with the next type. A key not listed here leaves the current
        // color unchanged.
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
        // With both sides at zero this returns 2. The random draw comes before the checks, so the
        // sequence advances on every call.
        if (stats[0] == 0) return 2;
        if (allyStats[0] == 0) return 1;
        return i;
    }

    /**
     * Reads line levelIndex (1-based) of resource "b.a". Each field ends with 'x', and four fields
     * make a row.
     */
    private void loadLevelData(int levelIndex) {
        if (levelIndex != 5) {
            // Only level 5 gets a fifth row.
            monsterData = new int[4][4];
        } else {
            monsterData = new int[5][4];
        }
        InputStream resourceAsStream = this.getClass().getResourceAsStream("b.a");
        StringBuffer buffer = new StringBuffer();
        try {
            // Without the resource, the newly allocated table stays zero-filled.
            if (resourceAsStream != null) {
                int currentLevel = 0;
                int row = 0;
                int col = 0;
                int byteRead;
                while ((byteRead = resourceAsStream.read()) != -1) {
                    if (byteRead == '\n') {
                        // Reaching the newline that ends the wanted line stops the read. Earlier
                        // lines are parsed into the same array first, so each must also fit its
                        // row count. Cells the wanted line does not reach keep the earlier values.
                        if (++currentLevel == levelIndex) {
                            break;
                        }
                        col = 0;
                        row = 0;
                        buffer = new StringBuffer();
                    } else if (byteRead == 'x') {
                        // The text before each 'x' must parse as an int. A NumberFormatException,
                        // or a line with too many rows, is not caught here.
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
}
