/*
 * Plays the field through the Phone harness. Each test starts from a new game or a written save,
 * walks by direction and step count, and then checks position, tiles, dialog titles, story
 * counters and gold by field name. Menus are driven by key presses only. itemKind and cursorPos
 * show which menu page or message is open, and the tests compare them with the number each page
 * sets. Stage changes are caught by waitStage given the previous player object, and tests that
 * walk far call noRandomBattles after a load or a stage change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4, 10–12 and 20–24: the field, from a new game or a saved one. */
public class FieldTest {
    /**
     * A fresh harness per test, started and stopped around it.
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

    @Test
    public void newGameShowsTheStoryThenStageOne() throws Exception {
        phone.press(Phone.K5);
        // K5 on the title leads to screen 12, and K5 again to the story screen 61.
        phone.waitScreen(12);
        phone.press(Phone.K5);
        phone.waitScreen(61);
        assertEquals("After travelling", phone.dialog());
        phone.press(Phone.K8);
        // K8 scrolls the story text to -80, and K2 brings it back to 0.
        assertEquals(-80, phone.num("scrollY"));
        phone.press(Phone.K2);
        assertEquals(0, phone.num("scrollY"));
        // SOFT1 skips the rest of the story and opens the field (screen 90).
        phone.press(Phone.SOFT1);
        phone.waitScreen(90);
        assertEquals(1, phone.num("backgroundType"));
        assertEquals(32, phone.x());
        assertEquals(26, phone.y());
        // These are the level-1 values of the level formula: hero 1*1+30 = 31 HP and 1/2+10 = 10
        // MP, ally 1/2+15 = 15 HP and 1+30 = 31 MP.
        assertArrayEquals(Phone.of(31, 10, 0, 1), phone.ints("stats"));
        assertArrayEquals(Phone.of(15, 31, 0, 1), phone.ints("allyStats"));
        assertEquals(50, phone.num("gold"));
        assertEquals(1, phone.ints("charges")[0]);
    }

    @Test
    public void loadGameRestoresTheSavedGame() throws Exception {
        // Save arguments: hero stats, ally stats, charges, gold, encounter id, stage, story flags
        // and play time.
        phone.save(Phone.of(40, 20, 300, 4), Phone.of(30, 60, 300, 4), Phone.of(3, 0, 1, 0, 0, 0, 0, 2, 0), 777, 22, 3,
                Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 3725);
        phone.loadGame();
        assertEquals(3, phone.num("backgroundType"));
        assertEquals(528, phone.x());
        assertEquals(534, phone.y());
        assertArrayEquals(Phone.of(40, 20, 300, 4), phone.ints("stats"));
        assertArrayEquals(Phone.of(30, 60, 300, 4), phone.ints("allyStats"));
        assertArrayEquals(Phone.of(3, 0, 1, 0, 0, 0, 0, 2, 0), phone.ints("charges"));
        assertArrayEquals(Phone.of(1, 1, 4, 0, 0, 0, 0, 0), phone.ints("storyFlags"));
        assertEquals(777, phone.num("gold"));
        assertEquals(22, phone.num("encounterId"));
        // At least the saved time, because play time keeps counting after the load.
        assertTrue(phone.num("playTime") >= 3725);
        // Tile 0 at (4,25) is open ground, because encounter 22 is past the gate.
        assertEquals("the gate that encounterId 22 opened", 0, phone.tile(4, 25));
    }

    @Test
    public void walkingMovesTurnsAndStopsAtWalls() throws Exception {
        phone.newGame();
        phone.walk(Phone.K6, 1);
        // K6 steps right like RIGHT: 32 + 16 = 48, so one step is 16 px.
        assertEquals(48, phone.x());
        // frame/2*2 drops the low bit, so both animation frames of a facing read the same: 4 or 5
        // gives 4.
        assertEquals(4, frame() / 2 * 2);
        phone.walk(Phone.LEFT, 3);
        // Three steps left from 48 would reach 0, but the wall stops the walk at 16.
        assertEquals("the wall at column 0 stops it", 16, phone.x());
        assertEquals(0, frame() / 2 * 2);
        phone.walk(Phone.DOWN, 1);
        // One step down from 26 lands at 38, a spot where y+10 is a multiple of 16.
        assertEquals("stops on the grid", 38, phone.y());
        // Pressing and repeating on the display itself holds the key down without releasing it.
        phone.display().keyPressed(Phone.K8);
        phone.display().keyRepeated(Phone.K8);
        phone.settle();
        Object p = phone.get("player");
        assertEquals("held, it moves 8 px a tick", 8, p.getClass().getField("dy").getInt(p));
        phone.display().keyReleased(Phone.K8);
        phone.waitStill();
        // After the release the player stops only on the grid, where (y+10)%16 is 0.
        assertEquals(0, (phone.y() + 10) % 16);
    }

    @Test
    public void theLeftSoftKeyClosesADialogWithoutOpeningTheMenu() throws Exception {
        phone.newGame();
        phone.walk(Phone.RIGHT, 5);
        assertTrue(phone.flag("dialogOpen"));
        phone.press(Phone.SOFT1);
        assertFalse(phone.flag("dialogOpen"));
        // SOFT1 shuts the dialog, and its release opens no menu (cursorPos stays 0).
        assertEquals("no menu on the release", 0, phone.num("cursorPos"));
    }

    private int frame() throws Exception {
        Object p = phone.get("player");
        // frame is read as a public field of the player by reflection.
        return p.getClass().getField("frame").getInt(p);
    }

    @Test
    public void theWiseManOpensTheGateAndTheExitLeadsToStageTwo() throws Exception {
        phone.newGame();
        phone.walk(Phone.RIGHT, 1);
        phone.walk(Phone.UP, 1);
        // Tile 1 at (1,9) is the closed gate. Talking to the wise man sets encounterId to 2 and
        // turns the tile to 0.
        assertEquals("the gate is closed", 1, phone.tile(1, 9));
        phone.walk(Phone.RIGHT, 1);
        phone.walk(Phone.DOWN, 6);
        phone.walk(Phone.LEFT, 1);
        assertTrue(phone.flag("dialogOpen"));
        assertEquals("Old Wise Man", phone.dialog());
        assertEquals(2, phone.num("encounterId"));
        assertEquals(0, phone.tile(1, 9));
        phone.press(Phone.K5);
        assertFalse(phone.flag("dialogOpen"));
        phone.walk(Phone.RIGHT, 5);
        Object stageOne = phone.get("player");
        phone.walk(Phone.UP, 8);
        // Going north leads to stage 2 at (48,438), and one step down from there returns to stage
        // 1 at (144,10).
        phone.waitStage(2, stageOne);
        assertEquals(48, phone.x());
        assertEquals(438, phone.y());
        phone.noRandomBattles();
        Object stageTwo = phone.get("player");
        phone.walk(Phone.DOWN, 1);
        phone.waitStage(1, stageTwo);
        assertEquals(144, phone.x());
        assertEquals(10, phone.y());
    }

    @Test
    public void theWiseManAndTheHoleKeepLaterStoryProgress() throws Exception {
        // Saved at encounter 22 on stage 1, past the wise man and the hole.
        phone.save(Phone.of(100, 60, 2000, 8), Phone.of(60, 100, 2000, 8), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 22, 1,
                Phone.of(1, 1, 0, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        phone.noRandomBattles();
        phone.walk(Phone.UP, 3);
        phone.walk(Phone.LEFT, 1);
        assertEquals("Old Wise Man", phone.dialog());
        // The wise man leaves the later encounterId 22 as it is instead of resetting it to 2.
        assertEquals(22, phone.num("encounterId"));
        phone.press(Phone.K5);
        phone.walk(Phone.RIGHT, 5);
        Object stageOne = phone.get("player");
        phone.walk(Phone.UP, 8);
        phone.waitStage(2, stageOne);
        phone.walk(Phone.RIGHT, 17);
        phone.walk(Phone.UP, 18);
        assertEquals("Something opens", ((String[]) phone.get("dialogLines"))[2]);
        assertEquals(22, phone.num("encounterId"));
    }

    @Test
    public void francisGivesAPotionOnlyOnce() throws Exception {
        phone.newGame();
        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.RIGHT, 13);
        phone.walk(Phone.DOWN, 7);
        phone.walk(Phone.RIGHT, 1);
        assertEquals("Francis", phone.dialog());
        // Francis raises the Potion count from the new game's 1 to 2 and sets eventId 1 and
        // plotStep 1.
        assertEquals(2, phone.ints("charges")[0]);
        assertEquals(1, phone.num("eventId"));
        assertTrue(phone.num("actionTimer") > 0);
        assertEquals(1, phone.num("plotStep"));
        phone.press(Phone.K5);
        phone.walk(Phone.RIGHT, 1);
        assertEquals("Go Away!", ((String[]) phone.get("dialogLines"))[2]);
        // Talking again only says "Go Away!" and gives no third Potion.
        assertEquals(2, phone.ints("charges")[0]);
    }

    @Test
    public void shopBuysWithGoldAndSellsAtHalfPrice() throws Exception {
        phone.newGame();
        phone.walk(Phone.DOWN, 14);
        phone.walk(Phone.LEFT, 1);
        assertEquals("SHOP KEEPER", phone.dialog());
        phone.press(Phone.SOFT1);
        // SOFT1 at the shop opens its menu (cursorPos 2, page 20).
        assertEquals(2, phone.num("cursorPos"));
        assertEquals(20, phone.num("itemKind"));
        phone.press(Phone.K5);
        phone.press(Phone.K5);
        assertEquals(24, phone.num("itemKind"));
        phone.press(Phone.K6);
        phone.press(Phone.K5);
        assertEquals("Item Bought", 28, phone.num("itemKind"));
        // Buying a Potion takes gold from 50 to 20, so it costs 30.
        assertEquals(20, phone.num("gold"));
        assertEquals(2, phone.ints("charges")[0]);
        phone.press(Phone.K5);
        phone.press(Phone.K5);
        phone.press(Phone.K8);
        phone.press(Phone.K5);
        phone.press(Phone.K6);
        phone.press(Phone.K5);
        // A Mi-Potion costs more than the 20 gold left, so the buy is refused and nothing changes.
        assertEquals("not enough gold for a Mi-Potion", 30, phone.num("itemKind"));
        assertEquals(20, phone.num("gold"));
        assertEquals(0, phone.ints("charges")[1]);
        phone.press(Phone.K5);
        phone.press(Phone.K6);
        assertEquals(21, phone.num("itemKind"));
        phone.press(Phone.K5);
        phone.press(Phone.K5);
        phone.press(Phone.K6);
        phone.press(Phone.K6);
        phone.press(Phone.K6);
        // K6 raises the sell quantity but stops at the 2 Potions held; K4 then lowers it to 1.
        assertEquals("no more than is held", 2, phone.num("quantity"));
        phone.press(Phone.K4);
        phone.press(Phone.K5);
        assertEquals("Item Sold", 29, phone.num("itemKind"));
        // Selling one Potion at half of 30 adds 15: 20 + 15 = 35.
        assertEquals(35, phone.num("gold"));
        assertEquals(1, phone.ints("charges")[0]);
        phone.press(Phone.K5);
        phone.press(Phone.SOFT2);
        // SOFT2 closes the shop and unpauses the field.
        assertEquals(0, phone.num("cursorPos"));
        assertFalse(phone.flag("paused"));
    }

    @Test
    public void savePointRefillsAndSavesWhileSaveElsewhereIsRefused() throws Exception {
        phone.newGame();
        phone.press(Phone.SOFT1);
        menuDown(3);
        phone.press(Phone.K5);
        // Save from the menu away from a save point is refused with page 12.
        assertEquals("Please Save At Save Point", 12, phone.num("itemKind"));
        phone.press(Phone.K5);
        phone.press(Phone.SOFT2);
        phone.walk(Phone.DOWN, 7);
        // HP and MP are lowered before the save point so the refill is visible.
        phone.ints("stats")[0] = 5;
        phone.ints("allyStats")[1] = 1;
        phone.walk(Phone.LEFT, 1);
        assertEquals("Save Point NPC", phone.dialog());
        // Reaching the save point refills the hero's HP and Ling's MP to their level-1 maximum of
        // 31.
        assertEquals(31, phone.ints("stats")[0]);
        assertEquals(31, phone.ints("allyStats")[1]);
        phone.press(Phone.SOFT1);
        assertEquals(1, phone.num("cursorPos"));
        menuDown(3);
        phone.press(Phone.K5);
        assertEquals("Data Save", 11, phone.num("itemKind"));
        Object record = phone.get("highScore");
        // loadStats fills the record's public stats array from the stored save, which is then read
        // by reflection.
        record.getClass().getMethod("loadStats").invoke(record);
        int[] saved = (int[]) record.getClass().getField("stats").get(record);
        assertEquals(31, saved[0]);
        assertEquals(1, saved[18]);
        assertEquals(1, saved[19]);
    }

    private void menuDown(int n) throws Exception {
        // Each K8 moves the menu cursor down one entry.
        for (int i = 0; i < n; i++) {
            phone.press(Phone.K8);
        }
    }

    @Test
    public void inGameMenuShowsTheMapUsesItemsAndAsksBeforeLeaving() throws Exception {
        phone.newGame();
        phone.press(Phone.SOFT1);
        assertEquals(1, phone.num("cursorPos"));
        assertEquals(0, phone.num("itemKind"));
        phone.press(Phone.K5);
        assertEquals("the map", 4, phone.num("itemKind"));
        phone.press(Phone.SOFT2);
        assertEquals(0, phone.num("cursorPos"));

        // The hero is at 10 of 31 HP before the Potion.
        phone.ints("stats")[0] = 10;
        phone.press(Phone.SOFT1);
        menuDown(2);
        phone.press(Phone.K5);
        phone.press(Phone.K5);
        assertEquals("the item list", 9, phone.num("itemKind"));
        phone.press(Phone.K5);
        // The Potion is capped at the 31 maximum rather than giving 10 + 100, and it uses up the
        // only charge.
        assertEquals(31, phone.ints("stats")[0]);
        assertEquals(0, phone.ints("charges")[0]);
        phone.press(Phone.SOFT2);
        assertEquals(0, phone.num("itemKind"));

        menuDown(4);
        phone.press(Phone.K5);
        // The Sound entry shows "Sound On", and K5 leaves it for page 0.
        assertEquals("Sound On", ((String[]) phone.get("menuLabels"))[2]);
        phone.press(Phone.K5);
        assertEquals(0, phone.num("itemKind"));

        phone.press(Phone.K8);
        phone.press(Phone.K5);
        // Exit opens a confirmation (page 2). NO returns to page 0, and picking YES (page 1) goes
        // back to the title screen 12.
        assertEquals("Exit asks first", 2, phone.num("itemKind"));
        phone.press(Phone.K5);
        assertEquals("NO goes back", 0, phone.num("itemKind"));
        phone.press(Phone.K2);
        phone.press(Phone.K2);
        phone.press(Phone.K5);
        phone.press(Phone.K6);
        assertEquals(1, phone.num("itemKind"));
        phone.press(Phone.K5);
        phone.waitScreen(12);
    }

    @Test
    public void skillsInTheFieldHealOnlyWithLingsMana() throws Exception {
        // The hero is at level 4 with 10 of 46 HP; Ling is at level 12 with 200 MP. Encounter 5 on
        // stage 1 loads at (64,154).
        phone.save(Phone.of(10, 20, 100, 4), Phone.of(40, 200, 600, 12), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 5, 1,
                Phone.of(1, 1, 0, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        assertEquals(64, phone.x());
        assertEquals(154, phone.y());
        phone.press(Phone.SOFT1);
        menuDown(1);
        phone.press(Phone.K5);
        phone.press(Phone.K5);
        assertEquals(10, phone.num("itemKind"));
        phone.press(Phone.K5);
        assertEquals("Oitar's skills: Can only use in battle", 14, phone.num("itemKind"));
        phone.press(Phone.K5);
        phone.press(Phone.SOFT2);
        phone.press(Phone.K5);
        phone.press(Phone.K8);
        phone.press(Phone.K5);
        // The second character, Ling, is chosen for her skills.
        assertEquals(2, phone.num("activeCharacter"));
        phone.press(Phone.K5);
        assertEquals("Choose Target", 15, phone.num("itemKind"));
        phone.press(Phone.K5);
        // 46 * 40 / 100 = 18 by integer division: 10 + 18 = 28 HP, for 150 of Ling's MP (200 to
        // 50).
        assertEquals("40% of 46 healed", 28, phone.ints("stats")[0]);
        assertEquals(50, phone.ints("allyStats")[1]);
        phone.press(Phone.K5);
        // 50 MP is less than Heal's 150, so page 17 is shown.
        assertEquals("Not Enough MP", 17, phone.num("itemKind"));
    }

    @Test
    public void aPadOfStageFiveTeleports() throws Exception {
        phone.save(Phone.of(100, 60, 2000, 8), Phone.of(60, 100, 2000, 8), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 30, 5,
                Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        phone.noRandomBattles();
        assertEquals(432, phone.x());
        assertEquals(38, phone.y());
        phone.walk(Phone.DOWN, 2);
        phone.walk(Phone.RIGHT, 1);
        phone.press(Phone.K5);
        phone.settle();
        // K5 on the pad and settle() move the player from the pad to (240,22).
        assertEquals("the release leaves it on the pad's pair", 240, phone.x());
        assertEquals(22, phone.y());
    }

    @Test
    public void rocksOfStageThreeMoveTheStoryOnlyForward() throws Exception {
        // Saved at encounter 6 on stage 3.
        phone.save(Phone.of(100, 60, 2000, 8), Phone.of(60, 100, 2000, 8), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 6, 3,
                Phone.of(1, 1, 0, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        phone.noRandomBattles();
        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.RIGHT, 11);
        phone.walk(Phone.DOWN, 5);
        phone.walk(Phone.RIGHT, 1);
        // The first rock raises encounterId to 10 and shows event 4.
        assertEquals(10, phone.num("encounterId"));
        assertEquals("Element Stone Received", 4, phone.num("eventId"));
        phone.press(Phone.K5);
        phone.walk(Phone.RIGHT, 1);
        // The second rock leaves encounterId at 10 rather than setting a lower value.
        assertEquals(10, phone.num("encounterId"));
    }

    @Test
    public void stageSevenSwitchesMoveWallsAndThePostsOpenTheWay() throws Exception {
        // Saved at encounter 52 on stage 6.
        phone.save(Phone.of(100, 60, 2000, 8), Phone.of(60, 100, 2000, 8), Phone.of(0, 0, 0, 0, 0, 0, 0, 0, 0), 100, 52, 6,
                Phone.of(1, 1, 4, 0, 0, 0, 0, 0), 0);
        phone.loadGame();
        phone.noRandomBattles();
        phone.walk(Phone.UP, 1);
        phone.walk(Phone.LEFT, 1);
        Object stageSix = phone.get("player");
        phone.walk(Phone.UP, 31);
        phone.waitStage(7, stageSix);
        phone.noRandomBattles();
        assertEquals(192, phone.x());
        assertEquals(438, phone.y());
        // Post 51 already lit shows tile 11 at (6,19), while (21,24) still shows 8.
        assertEquals("post 51 lit", 11, phone.tile(6, 19));
        assertEquals(8, phone.tile(21, 24));

        phone.walk(Phone.RIGHT, 5);
        phone.walk(Phone.UP, 2);
        assertEquals("Something changes", ((String[]) phone.get("dialogLines"))[2]);
        // The first switch turns the wall tile at (23,24) to 0, and the other switch sets it back
        // to 7.
        assertEquals("one switch opens the wall", 0, phone.tile(23, 24));
        phone.press(Phone.K5);
        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.LEFT, 2);
        phone.walk(Phone.UP, 2);
        assertEquals("the other closes it", 7, phone.tile(23, 24));
        phone.press(Phone.K5);

        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.RIGHT, 3);
        phone.walk(Phone.UP, 6);
        phone.walk(Phone.RIGHT, 6);
        phone.walk(Phone.UP, 1);
        // The next post raises encounterId to 53 and lights (21,24) as tile 11.
        assertEquals(53, phone.num("encounterId"));
        assertEquals(11, phone.tile(21, 24));
        phone.press(Phone.K5);

        phone.walk(Phone.LEFT, 14);
        phone.walk(Phone.UP, 15);
        phone.walk(Phone.RIGHT, 1);
        assertEquals(1, phone.tile(9, 15));
        phone.walk(Phone.UP, 1);
        assertEquals(54, phone.num("encounterId"));
        assertEquals(11, phone.tile(6, 11));
        // The last post raises encounterId to 54, lights (6,11) and clears the block at (9,15).
        assertEquals("the way to the final boss", 0, phone.tile(9, 15));
        phone.press(Phone.K5);

        phone.walk(Phone.LEFT, 1);
        phone.walk(Phone.DOWN, 9);
        phone.walk(Phone.RIGHT, 14);
        assertEquals(7, phone.tile(12, 15));
        phone.walk(Phone.UP, 1);
        // Stepping up clears tile 7 at (12,15) to 0, opening the final approach to the boss.
        assertEquals(0, phone.tile(12, 15));
        phone.press(Phone.K5);
        phone.walk(Phone.LEFT, 9);
        phone.walk(Phone.UP, 8);
        assertEquals("BOSS", phone.dialog());
    }
}
