/*
 * Drives battles through a Phone harness that is started before each test and stopped after it.
 * Each test writes a save, loads it, and then opens a battle, either by fixing the field's
 * encounter roll or by walking onto a story trigger. The helpers build on each other: key waits
 * through ready() before every press, command turns the wheel with key, and fightToTheEnd repeats
 * Attack until the battleOver flag. Assertions read game fields by name, and some tests overwrite
 * fields or swap the "random" generator after the battle opens so that rolls come out fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13–19 and 25: battles, from a saved game, with the battle's own rolls as they come. */
public class BattleTest {
    /**
     * A fresh harness per test, so fields a test overwrites never reach the next test.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Loads a game saved on stage 3 (restored at 528,534) with the party at the given levels. */
    private void loadStageThree(int heroLevel, int allyLevel, int encounterId, int[] items) throws Exception {
        // Stats follow the level: hero HP h*h+30 and MP h*h/2+10, ally HP a*a/2+15 and MP a*a+30,
        // both with experience h*(h-1)*5. At level 20 the hero has 430 HP, 210 MP and 1900
        // experience, the figures later asserts subtract from. The remaining save arguments are
        // the charges, gold 100, the encounter id, stage 3, the story flags and the play time.
        int h = heroLevel, a = allyLevel;
        phone.save(Phone.of(h * h + 30, h * h / 2 + 10, h * (h - 1) * 5, h), Phone.of(a * a / 2 + 15, a * a + 30,
                a * (a - 1) * 5, a), items, 100, encounterId, 3, Phone.of(1, 1, 2, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
    }

    /** The field's encounter roll comes up on the next key: a random battle starts. */
    private void forceBattle() throws Exception {
        // Only nextInt is overridden, and it always gives 99, which the field takes as an
        // encounter on the next step.
        phone.set("encounterRandom", new Random() {
            public int nextInt() {
                return 99;
            }
        });
        phone.press(Phone.K4);
        // Screen 91 is the battle screen, so this returns only once the battle is up.
        phone.waitScreen(91);
    }

    /** Waits until the party may act again (or the battle is over). */
    private void ready() throws Exception {
        phone.waitFor("the party's turn", new Phone.Check() {
            public boolean ok() throws Exception {
                // && binds tighter than ||, so an ended battle is enough. Otherwise the animation
                // must be idle, frameLimit at least 10 and turnState 0 (the hero) or 1 (Ling).
                return phone.flag("battleOver") || phone.num("animTimer") == 0 && phone.num("frameLimit") >= 10
                        && (phone.num("turnState") == 0 || phone.num("turnState") == 1);
            }
        });
    }

    private void key(int key) throws Exception {
        // Waiting before each press keeps a key from landing during enemy turns or animations.
        ready();
        phone.press(key);
    }

    /** Turns the command wheel to Attack (0), Special (1), Item (2) or Run (3) and picks it. */
    private void command(int which) throws Exception {
        // K6 steps the wheel one place; K5 then confirms whatever the cursor rests on.
        while (phone.num("menuCursor") != which) {
            key(Phone.K6);
        }
        key(Phone.K5);
    }

    private int[] enemies() throws Exception {
        // Pairs per slot: the monsterData row at 2*slot and the current HP at 2*slot+1.
        return phone.ints("enemySlots");
    }

    /** Attacks the first standing enemy until the battle is over. */
    private void fightToTheEnd() throws Exception {
        // Each round picks Attack and confirms the first target. After 200 rounds without the
        // battleOver flag the test fails rather than hanging.
        for (int i = 0; i < 200; i++) {
            ready();
            if (phone.flag("battleOver")) {
                return;
            }
            command(0);
            key(Phone.K5);
        }
        throw new AssertionError("the battle did not end");
    }

    @Test
    public void walkingOnStageThreeMeetsThreeMonstersOfLevelTwo() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        // Alternating K4 and K6 paces back and forth while screenId stays 90 (the field), for at
        // most 400 presses, until the real encounter roll starts a battle.
        for (int i = 0; i < 400 && phone.num("screenId") == 90; i++) {
            phone.press(i % 2 == 0 ? Phone.K4 : Phone.K6);
        }
        phone.waitScreen(91);
        // battleResult 2 marks a random battle; aStoryBattleCannotBeEscaped uses 1 for a story
        // one.
        assertEquals(2, phone.num("battleResult"));
        int[][] table = (int[][]) phone.get("monsterData");
        assertEquals("the level 2 line of b.a", 10, table[0][0]);
        for (int slot = 0; slot < 3; slot++) {
            // Each slot's row must be one of the first three, and its HP must equal column 1 of
            // that row, so monsters start at full HP.
            int row = enemies()[slot * 2];
            assertTrue(row >= 0 && row <= 2);
            assertEquals(table[row][1], enemies()[slot * 2 + 1]);
        }
    }

    @Test
    public void attackingLowersTheEnemysHpAndTheEnemiesAnswer() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        int before = enemies()[1];
        command(0);
        // Target indices start at 1, so 1 is the first slot.
        assertEquals(1, phone.num("targetIndex"));
        key(Phone.K5);
        int hit = phone.num("lastDamage");
        assertTrue(hit >= 1);
        // HP stops at zero: 30 HP hit for 45 reads 0, not -15.
        assertEquals(Math.max(0, before - hit), enemies()[1]);
        assertEquals("Ling's turn", 1, phone.num("turnState"));
        command(0);
        key(Phone.K5);
        // The sum is final so the anonymous Check can read it; any drop in either member's HP
        // counts as the enemies' answer.
        final int party = phone.ints("stats")[0] + phone.ints("allyStats")[0];
        phone.waitFor("the enemies' answer", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.ints("stats")[0] + phone.ints("allyStats")[0] < party || phone.flag("battleOver");
            }
        });
    }

    /** The battle's own rolls come out as this value (criticals, escapes, enemy moves). */
    private void battleRolls(final int value) throws Exception {
        phone.set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    private void waitField() throws Exception {
        phone.waitFor("the field", new Phone.Check() {
            public boolean ok() throws Exception {
                // The field is back only when screenId is 90 and a player object exists again.
                return phone.num("screenId") == 90 && phone.get("player") != null;
            }
        });
    }

    @Test
    public void theFlowersStartTheirStoryBattle() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        // Random battles are switched off so the walk to the flowers is not cut short.
        phone.noRandomBattles();
        phone.walk(Phone.UP, 12);
        phone.walk(Phone.LEFT, 13);
        phone.walk(Phone.UP, 1);
        assertEquals("  ", phone.dialog());
        assertEquals("Death Flower Received", 5, phone.num("eventId"));
        phone.press(Phone.K5);
        phone.waitScreen(91);
        // This story battle reports battleResult 4, and all three slots hold row 2.
        assertEquals(4, phone.num("battleResult"));
        assertEquals(2, enemies()[0]);
        assertEquals(2, enemies()[2]);
        assertEquals(2, enemies()[4]);
    }

    @Test
    public void skillsSpendManaAndAnswerWhenTheyCannotBeUsed() throws Exception {
        // Ling at level 36 has 36*36+30 = 1326 MP, enough for Heal.
        loadStageThree(20, 36, 45, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        battleRolls(0);
        ready();
        assertEquals(0, phone.num("turnState"));
        command(1);
        assertEquals(1, phone.num("pageMode"));
        key(Phone.K5);
        assertEquals("Bone Crusher costs 70", 210 - 70, phone.ints("stats")[1]);
        int target = phone.num("targetIndex");
        // targetIndex starts at 1, so the slot's row sits at (target-1)*2.
        int row = enemies()[target * 2 - 2];
        key(Phone.K5);
        int[][] table = (int[][]) phone.get("monsterData");
        assertEquals("twice the attack less the defence", 2 * 143 - table[row][3], phone.num("lastDamage"));

        assertEquals(1, phone.num("turnState"));
        command(1);
        // K8 moves down Ling's list to the revive skill. With no one fallen, picking it shows
        // message 3, and the next K5 closes it.
        key(Phone.K8);
        key(Phone.K5);
        assertEquals("No One Need To be revive", 3, phone.num("cursorPos"));
        key(Phone.K5);
        assertEquals(0, phone.num("cursorPos"));
        key(Phone.K2);
        // The hero loses 100 HP first so Heal has something to restore. Writing into the returned
        // array changes the game's stats here.
        int hp = phone.ints("stats")[0] - 100;
        phone.ints("stats")[0] = hp;
        key(Phone.K5);
        // 1326 - 150 = 1176 MP left.
        assertEquals("Heal costs 150", 36 * 36 + 30 - 150, phone.ints("allyStats")[1]);
        // Target 4 is the hero.
        assertEquals(4, phone.num("targetIndex"));
        key(Phone.K5);
        // 430 * 20 / 100 = 86 HP back.
        assertEquals("20% of 430 healed", hp + 86, phone.ints("stats")[0]);

        ready();
        // 10 MP is below Bone Crusher's 70, so the skill is refused and the MP stays at 10.
        phone.ints("stats")[1] = 10;
        command(1);
        key(Phone.K5);
        assertEquals("Not Enough Mana", 2, phone.num("cursorPos"));
        assertEquals(10, phone.ints("stats")[1]);
    }

    @Test
    public void skillsUnlockWithTheStoryAndLingsLevel() throws Exception {
        loadStageThree(20, 10, 4, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        battleRolls(0);
        ready();
        command(1);
        key(Phone.K5);
        // The MP stays at 210 because the first pick learnt nothing at encounter 4.
        assertEquals("nothing learnt before encounter 5", 210, phone.ints("stats")[1]);
        assertEquals(1, phone.num("pageMode"));
        // SOFT2 leaves the skill page (pageMode 1) for the wheel (pageMode 0).
        key(Phone.SOFT2);
        assertEquals(0, phone.num("pageMode"));
        // Raising encounterId mid-battle is enough to unlock Wolf Fang on the next page.
        phone.set("encounterId", Integer.valueOf(30));
        command(1);
        key(Phone.K8);
        assertEquals("Wolf Fang from encounter 30", 1, phone.num("listCursor"));
        key(Phone.K8);
        // From 1, K8 comes back to 0, so only two entries can be chosen while Stone Skin is
        // locked.
        assertEquals("Stone Skin needs 31", 0, phone.num("listCursor"));
        key(Phone.K8);
        key(Phone.K5);
        // 210 - 100 = 110.
        assertEquals("Wolf Fang costs 100", 110, phone.ints("stats")[1]);
        assertEquals(14, phone.num("actionType"));
        ready();
        command(1);
        key(Phone.K5);
        // Ling at level 10 keeps her 10*10+30 = 130 MP because Heal is refused.
        assertEquals("Ling's Heal needs level 11", 130, phone.ints("allyStats")[1]);
    }

    @Test
    public void itemsHealAndReviveOnlyAFallenMember() throws Exception {
        // The hero has 100 HP and 50 MP, Ling has 200 HP and 100 MP, and both are at level 20.
        // Charges are 2 in slot 0, 1 in slot 3 and 1 in slot 7.
        phone.save(Phone.of(100, 50, 20 * 19 * 5, 20), Phone.of(200, 100, 20 * 19 * 5, 20), Phone.of(2, 0, 0, 1, 0, 0, 0, 1, 0),
                100, 22, 3, Phone.of(1, 1, 2, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        forceBattle();
        battleRolls(0);
        ready();
        assertEquals(0, phone.num("turnState"));
        int hp = phone.ints("stats")[0];
        command(2);
        assertEquals(2, phone.num("pageMode"));
        key(Phone.K5);
        assertEquals(4, phone.num("targetIndex"));
        key(Phone.K5);
        assertEquals("a Potion gives 100 HP (the enemies may have struck first)", hp + 100, phone.ints("stats")[0]);
        // One of the two Potions is spent.
        assertEquals(1, phone.ints("charges")[0]);

        command(2);
        key(Phone.K8);
        key(Phone.K8);
        key(Phone.K5);
        // Using the slot-7 item with no one fallen shows message 1 and keeps its charge.
        assertEquals("No One Need To be revive", 1, phone.num("cursorPos"));
        assertEquals(1, phone.ints("charges")[7]);
        key(Phone.K5);
        key(Phone.SOFT2);
        ready();
        // Ling is knocked out by hand. The loop then attacks on her turns until the hero's turn
        // (0) comes round for the revive.
        phone.ints("allyStats")[0] = 0;
        while (phone.num("turnState") != 0) {
            ready();
            if (phone.num("turnState") == 1) {
                command(0);
                key(Phone.K5);
            }
        }
        command(2);
        key(Phone.K8);
        key(Phone.K8);
        key(Phone.K5);
        assertEquals(0, phone.ints("charges")[7]);
        phone.waitFor("Ling back on her feet", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.ints("allyStats")[0] > 0;
            }
        });
        // The revive gives back at most 20% of Ling's 215 max HP, that is 43.
        assertTrue(phone.ints("allyStats")[0] <= (20 * 20 / 2 + 15) * 20 / 100);
    }

    @Test
    public void runEscapesARandomBattleOnlySometimes() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        // Switched off after the battle opens, so no new battle starts on the return to the field.
        phone.noRandomBattles();
        // The escape roll is the real generator here, so Run is tried up to 60 times.
        for (int i = 0; i < 60 && !phone.flag("battleOver"); i++) {
            ready();
            if (phone.flag("battleOver")) {
                break;
            }
            command(3);
        }
        assertTrue(phone.flag("battleOver"));
        waitField();
        // Escaping puts the party back on stage 3 at the saved spot.
        assertEquals(3, phone.num("backgroundType"));
        assertEquals(528, phone.x());
        assertEquals(534, phone.y());
    }

    @Test
    public void aStoryBattleCannotBeEscaped() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        battleRolls(0);
        // battleResult 1 marks a story battle, in which Run fails even on a roll of 0.
        phone.set("battleResult", Integer.valueOf(1));
        ready();
        command(3);
        assertTrue(!phone.flag("battleOver"));
        assertEquals("the turn passes to Ling", 1, phone.num("turnState"));
        phone.set("battleResult", Integer.valueOf(2));
        command(3);
        assertTrue("a random battle is left on the same roll", phone.flag("battleOver"));
    }

    @Test
    public void winningPaysExperienceAndGoldAndLevelsUp() throws Exception {
        // The hero starts 500 HP short of 1711 with 7809 experience at level 40. Winning must
        // raise both members to 41 and fill their HP and MP to the new level's values.
        phone.save(Phone.of(1711 - 500, 800, 7809, 40), Phone.of(815, 1630, 7809, 40), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100,
                22, 3, Phone.of(1, 1, 2, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        forceBattle();
        phone.noRandomBattles();
        // The battle's rewards are read when it opens and checked once it ends.
        int exp = phone.num("expGain");
        int gold = phone.num("goldGain");
        assertTrue(gold > 0);
        fightToTheEnd();
        waitField();
        assertEquals(100 + gold, phone.num("gold"));
        assertEquals(7809 + exp, phone.ints("stats")[2]);
        assertEquals(41, phone.ints("stats")[3]);
        // The level-up restores the hero's missing 500 HP as well.
        assertEquals("41 * 41 + 30", 1711, phone.ints("stats")[0]);
        assertEquals("41 * 41 / 2 + 10", 850, phone.ints("stats")[1]);
        assertEquals(41, phone.ints("allyStats")[3]);
        assertEquals("41 * 41 / 2 + 15", 855, phone.ints("allyStats")[0]);
        assertEquals("41 * 41 + 30", 1711, phone.ints("allyStats")[1]);
        assertEquals("a random battle leaves the story alone", 22, phone.num("encounterId"));
    }

    @Test
    public void losingEndsOnTheHighScoreScreen() throws Exception {
        // A level-1 party (stats as on a new game) on stage 6, encounter 31, is expected to lose
        // the fight.
        phone.save(Phone.of(31, 10, 0, 1), Phone.of(15, 31, 0, 1), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 50, 31, 6,
                Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        forceBattle();
        fightToTheEnd();
        // Screen 50 is the high-score screen.
        phone.waitScreen(50);
    }

    @Test
    public void theBossOfStageFiveGivesALevelAndOpensTheWay() throws Exception {
        int h = 30;
        // Level 30 party on stage 5, encounter 30, with tile (2,6) still closed (1).
        phone.save(Phone.of(h * h + 30, h * h / 2 + 10, h * (h - 1) * 5, h), Phone.of(h * h / 2 + 15, h * h + 30,
                h * (h - 1) * 5, h), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 30, 5, Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        phone.noRandomBattles();
        assertEquals(1, phone.tile(2, 6));
        phone.walk(Phone.DOWN, 7);
        phone.walk(Phone.LEFT, 2);
        assertEquals("BOSS", phone.dialog());
        phone.press(Phone.K5);
        phone.waitScreen(91);
        assertEquals(1, phone.num("battleResult"));
        assertEquals("two escorts and the boss", 3, enemies()[4]);
        fightToTheEnd();
        waitField();
        // Beating the boss advances encounterId 30 to 31, adds 1000 gold to the 100 held and
        // raises the level from 30 to 31.
        assertEquals(31, phone.num("encounterId"));
        assertEquals(1100, phone.num("gold"));
        assertEquals(31, phone.ints("stats")[3]);
        assertEquals("the way to stage 6", 0, phone.tile(2, 6));
    }

    @Test
    public void beatingTheFinalBossSavesThePlayTimeAsTheScore() throws Exception {
        int h = 100;
        // Play time starts at 1000 so the saved score can be checked against it.
        phone.save(Phone.of(h * h + 30, h * h / 2 + 10, 49510, h), Phone.of(h * h / 2 + 15, h * h + 30, 49510, h),
                Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 54, 6, Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 1000);
        phone.loadGame();
        phone.noRandomBattles();
        phone.walk(Phone.UP, 1);
        phone.walk(Phone.LEFT, 1);
        Object stageSix = phone.get("player");
        phone.walk(Phone.UP, 31);
        // Passing the old player object lets waitStage tell the new stage's player apart from it.
        phone.waitStage(7, stageSix);
        phone.noRandomBattles();
        phone.walk(Phone.LEFT, 2);
        phone.walk(Phone.UP, 12);
        phone.walk(Phone.RIGHT, 14);
        phone.walk(Phone.UP, 1);
        phone.press(Phone.K5);
        phone.walk(Phone.LEFT, 9);
        phone.walk(Phone.UP, 8);
        assertEquals("BOSS", phone.dialog());
        phone.press(Phone.K5);
        phone.waitScreen(91);
        assertEquals(10, phone.num("battleResult"));
        assertEquals(500, ((int[][]) phone.get("monsterData"))[enemies()[4]][0]);
        // While the third slot still has HP, K6 moves the target from 1 to 3 so the boss is hit
        // first.
        while (enemies()[5] > 0 && !phone.flag("battleOver")) {
            command(0);
            key(Phone.K6);
            assertEquals("the final boss first", 3, phone.num("targetIndex"));
            key(Phone.K5);
            ready();
        }
        fightToTheEnd();
        phone.waitScreen(50);
        short[] scores = (short[]) phone.score("scores");
        // The score is at least the 1000 already played, and both entries hold the same value.
        assertTrue(scores[1] >= 1000);
        assertEquals(scores[1], scores[0]);
    }

    @Test
    public void enemyHitsLoseTheDefenceHaveAFloorAndHalveUnderStoneSkin() throws Exception {
        // At level 4 the hero's defence is 4*4/8+5 = 7.
        loadStageThree(4, 4, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        // The game is paused, so only the direct resolveTurn calls below move the battle.
        phone.set("paused", Boolean.TRUE);
        battleRolls(0);
        // Column 2 is a monster's attack: 20 for row 0 and 3 for row 1.
        phone.set("monsterData", new int[][] {{1, 50, 20, 0}, {1, 50, 3, 0}});
        phone.set("enemySlots", Phone.of(0, 50, 1, 50, 0, 50));
        phone.ints("stats")[0] = 46;
        // turnState 2 lets slot 0 strike (row 0, attack 20), and 3 lets slot 1 strike (row 1,
        // attack 3).
        phone.set("turnState", Integer.valueOf(2));
        resolve(1);
        assertEquals("20 less the defence 4*4/8+5", 13, phone.num("lastDamage"));
        phone.set("heroGuard", Integer.valueOf(1));
        // With heroGuard set, 13 is halved to 6 by integer division, and the guard is used up by
        // that one hit.
        resolve(1);
        assertEquals("halved by Stone Skin", 6, phone.num("lastDamage"));
        assertEquals(0, phone.num("heroGuard"));
        phone.set("turnState", Integer.valueOf(3));
        resolve(1);
        assertEquals("3 less 7 is raised to 1", 1, phone.num("lastDamage"));
        // 46 - 13 - 6 - 1 = 26.
        assertEquals(46 - 13 - 6 - 1, phone.ints("stats")[0]);
    }

    private void resolve(int side) throws Exception {
        // Calls GameEngine.resolveTurn(int) by reflection with the acting side.
        phone.call("GameEngine", "resolveTurn", new Class[] {int.class}, new Object[] {Integer.valueOf(side)});
    }

    @Test
    public void anEnemyShieldHalvesTheHeroesHits() throws Exception {
        loadStageThree(20, 20, 22, Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0));
        forceBattle();
        battleRolls(0);
        ready();
        // With three shield charges, the hero's hit is halved and one charge is spent.
        phone.set("armorCharges", Integer.valueOf(3));
        int target = enemies()[0];
        command(0);
        key(Phone.K5);
        int[][] table = (int[][]) phone.get("monsterData");
        assertEquals((143 - table[target][3]) / 2, phone.num("lastDamage"));
        assertEquals(2, phone.num("armorCharges"));
    }
}
