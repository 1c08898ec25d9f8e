package SelmeTro;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real CatMID in MicroEmulator's headless mode once per JVM, presses keys
 * on its canvas, and reads or sets the game's private fields.
 */
class Island {

    static IslandGameCanvas canvas;
    /** How long the title took to come after the key that skips the splash. */
    static long skipMillis;

    /** Starts the MIDlet and skips the splash with a key, as a player does. */
    static IslandGameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "SelmeTro.CatMID"});
            await(() -> CatMID.game != null);
            canvas = CatMID.game;
            long pressed = System.currentTimeMillis();
            press(-6);
            await(() -> (Integer) get(canvas, "state") == 21 && (Boolean) get(canvas, "menuOpen"));
            skipMillis = System.currentTimeMillis() - pressed;
        }
        return canvas;
    }

    /** Picks an entry of the canvas main menu (0 继续游戏 .. 5 退出) with the soft key and arrows. */
    static void choose(int item) throws Exception {
        if (!(Boolean) get(canvas, "menuOpen")) {
            press(-6);
        }
        while ((Integer) get(canvas, "selectedItem") != item) {
            press(-2);
        }
        press(-6);
    }

    /** A world built and started as the canvas does for 新游戏, its story message closed. */
    static IslandWorld newWorld() throws Exception {
        start();
        IslandWorld world = new IslandWorld(Font.getFont(0, 0, 8));
        world.resetGame();
        close(world);
        return world;
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Keys as the canvas hands them to the world: 0-3 arrows, 4/5 soft keys, 6 key 1, 7 key 2, 8 *. */
    static void keys(IslandWorld world, int... keys) {
        for (int key : keys) {
            world.handleKey(key);
        }
    }

    static void tick(IslandWorld world, int updates) {
        for (int i = 0; i < updates; i++) {
            world.update(canvas);
        }
    }

    /** Walks one tile the way the player faces, the key released at once. */
    static void step(IslandWorld world, int direction) {
        world.handleKey(direction);
        world.stopMovement();
        tick(world, 8);
    }

    /** The id of the message on screen, or -1. */
    static int message(IslandWorld world) {
        return world.dialogBox.isIdle() ? -1 : (Integer) get(world.dialogBox, "returnState");
    }

    static void close(IslandWorld world) {
        while (!world.dialogBox.isIdle()) {
            world.handleKey(5);
        }
    }

    /** Puts the player on tile (column, row) of the current map, facing the given way. */
    static void place(IslandWorld world, int column, int row, int facing) {
        set(world, "playerX", column * 24 + 12);
        set(world, "playerY", row * 24 + 12);
        set(world, "facing", facing);
        world.centerCameraOn(world.getPlayerX(), world.getPlayerY());
    }

    static int tile(IslandWorld world, int column, int row) {
        return ((int[][]) get(world, "currentTiles"))[row][column];
    }

    static int food(IslandWorld world, int index) {
        return ((int[][]) get(world.inventory, "foodStock"))[index][0];
    }

    static int gauge(IslandWorld world, int index) {
        return ((StatusGauges) get(world, "statusBar")).getValue(index);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
