import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator without a window, as a phone starts it from the JAD, and
 * drives it by key codes. The game's classes live in the emulator's MIDlet class loader, so what
 * the game keeps is read by reflection.
 */
public final class Phone {
    public static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56;

    public final MIDlet midlet;
    private final Class engine;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** Runs the MIDlet and waits for the title screen (11) behind the splash. */
    public static Phone start() throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("game.classes"),
                "MainMidlet", "--propertiesjad", System.getProperty("game.jad")});
        long end = System.currentTimeMillis() + 20000;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        while ((m == null || m == before || !m.getClass().getName().equals("MainMidlet"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            m = MIDletBridge.getCurrentMIDlet();
        }
        final Phone phone = new Phone(m);
        phone.waitFor("the title screen", new Check() {
            public boolean ok() throws Exception {
                return phone.midletField("game") != null && phone.num("screenId") == 11
                        && phone.display().getCurrent() == phone.game();
            }
        });
        // MicroEmulator's MIDletTimer looks for due tasks and then waits for new ones under two
        // separate locks, so a task scheduled in between is not seen: the game's tick, scheduled as
        // its timer starts, then never runs. Wake the timer, as a later schedule would.
        final Object timer = phone.get("timer");
        final Field tasks = timer.getClass().getDeclaredField("tasks");
        tasks.setAccessible(true);
        phone.waitFor("the game's tick", new Check() {
            public boolean ok() throws Exception {
                Object lock = tasks.get(timer);
                synchronized (lock) {
                    lock.notifyAll();
                }
                return phone.num("animFrame") > 0;
            }
        });
        return phone;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void waitScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean ok() throws Exception {
                return num("screenId") == id;
            }
        });
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** A press and its release, each handled before the next key, as a player taps a key. */
    public void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        handled();
        settle();
    }

    /** Waits until the event thread has handled the events queued so far, keys included. */
    public void handled() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(15, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the event thread");
        }
    }

    public static int[] of(int... values) {
        return values;
    }

    /** Lets the event thread and a game tick catch up. */
    public void settle() throws Exception {
        Thread.sleep(120);
    }

    public Object game() throws Exception {
        return midletField("game");
    }

    public Object midletField(String name) throws Exception {
        return midlet.getClass().getField(name).get(midlet);
    }

    public Object get(String name) throws Exception {
        Field f = engine.getField(name);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game());
    }

    public void set(String name, Object value) throws Exception {
        Field f = engine.getField(name);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game(), value);
    }

    public int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    public int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    public boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Calls a method of the game's own code (a static one, or one of the running GameEngine). */
    public Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        Class c = midlet.getClass().getClassLoader().loadClass(cls);
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : game(), args);
    }

    /** Reads a field of the HighScore that the game keeps as highScore. */
    public Object score(String name) throws Exception {
        Object hs = get("highScore");
        return hs.getClass().getField(name).get(hs);
    }

    public int x() throws Exception {
        Object p = get("player");
        return p.getClass().getField("x").getInt(p);
    }

    public int y() throws Exception {
        Object p = get("player");
        return p.getClass().getField("y").getInt(p);
    }

    /** Taps a direction key n times, each time until the player stands still again. */
    public void walk(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(key);
            waitStill();
        }
    }

    public void waitStill() throws Exception {
        waitFor("the player to stop", new Check() {
            public boolean ok() throws Exception {
                if (num("screenId") != 90 || flag("stageChanged")) {
                    return true;
                }
                Object p = get("player");
                return p.getClass().getField("dx").getInt(p) == 0 && p.getClass().getField("dy").getInt(p) == 0;
            }
        });
    }

    /** Writes a saved game the way the game saves one (HighScore.saveStats after deleteDatabase). */
    public void save(int[] hero, int[] ally, int[] items, int gold, int encounterId, int stage, int[] storyFlags,
            int time) throws Exception {
        call("HighScore", "deleteDatabase", new Class[0], new Object[0]);
        call("HighScore", "saveStats", new Class[] {int[].class, int[].class, int[].class, int.class, int.class,
                int.class, int[].class, int.class}, new Object[] {hero, ally, items, Integer.valueOf(gold),
                Integer.valueOf(encounterId), Integer.valueOf(stage), storyFlags, Integer.valueOf(time)});
    }

    /** From the title screen: opens the menu and loads the saved game. */
    public void loadGame() throws Exception {
        press(K5);
        waitScreen(12);
        if (num("selectedIndex") != 0) {
            throw new AssertionError("Load Game is not offered");
        }
        press(K5);
        waitScreen(90);
    }

    /** Keeps random battles out of a walk: the field's encounter roll then never comes up. */
    public void noRandomBattles() throws Exception {
        set("encounterRandom", new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        });
    }

    public byte tile(int row, int column) throws Exception {
        Object map = get("map");
        return ((byte[][]) map.getClass().getField("tiles").get(map))[row][column];
    }

    public String dialog() throws Exception {
        return ((String[]) get("dialogLines"))[0];
    }

    /** Waits until the loading screen has built stage n. */
    public void waitStage(final int n, final Object oldPlayer) throws Exception {
        waitFor("stage " + n, new Check() {
            public boolean ok() throws Exception {
                Object p = get("player");
                return p != null && p != oldPlayer && num("screenId") == 90 && num("backgroundType") == n;
            }
        });
    }

    /** Starts a new game from the title and waits for stage 1. */
    public void newGame() throws Exception {
        press(K5);
        waitScreen(12);
        press(K5);
        waitScreen(61);
        press(SOFT1);
        waitScreen(90);
    }

    public void stop() {
        try {
            access().destroyApp(true);
            // As the emulator does once a MIDlet is destroyed: its event thread stops.
            display().clean();
        } catch (Throwable ignore) {
        }
    }
}
