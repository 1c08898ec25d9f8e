/*
 * Drives the running game through canvas key presses. The tests run in name order because all
 * three share one world and one running game: the first checks a fresh game, the second saves,
 * changes the state and then continues, and the third quits from the game. newGame starts the game
 * only once per JVM, and each later test relies on it still running.
 */
package SelmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu in game, driven through the canvas's keys while its own game thread runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    static IslandWorld world;

    /**
     * Waits for canvas state 22, the state a started game reaches, before reading gameScene, so
     * the world is built by then.
     */
    static void newGame() throws Exception {
        if (world == null) {
            Island.start();
            Island.choose(1);
            Island.await(() -> (Integer) Island.get(Island.canvas, "state") == 22);
            world = (IslandWorld) Island.get(Island.canvas, "gameScene");
        }
    }

    @Test
    public void a_newGameStartsOnBeachWithStory() throws Exception {
        newGame();
        assertEquals(0, Island.get(world, "currentMap"));
        assertEquals(9, world.getPlayerX() / 24);
        assertEquals(13, world.getPlayerY() / 24);
        assertEquals(47, Island.message(world));
    }

    @Test
    public void b_saveThenContinueRestoresTheGame() throws Exception {
        newGame();
        Island.press(-7);
        Island.press(-7);
        Island.await(() -> world.dialogBox.isIdle());
        // the open main menu holds the scene still while the test changes it
        Island.press(-6);
        world.inventory.addMaterial(2, 2);
        Island.set(world, "day", 7);
        ((boolean[]) Island.get(world, "questDone"))[0] = true;
        ((int[][][]) Island.get(world, "mapLayers"))[0][13][8] = 1;
        Island.place(world, 10, 10, 3);
        Island.choose(3);

        Island.press(-6);
        world.inventory.addMaterial(2, 5);
        Island.set(world, "day", 9);
        ((boolean[]) Island.get(world, "questDone"))[0] = false;
        Island.place(world, 5, 5, 3);
        Island.choose(0);
        // Loading runs on the game thread, so state 22 alone could be seen too early; waiting for
        // day 7 as well makes sure the saved values are in.
        Island.await(() -> (Integer) Island.get(Island.canvas, "state") == 22 && (Integer) Island.get(world, "day") == 7);
        // Two, not seven, shows the saved bag replaced the current one instead of being added to
        // it.
        assertEquals(2, world.inventory.getMaterialCount(2));
        assertTrue(((boolean[]) Island.get(world, "questDone"))[0]);
        // mapLayers is indexed map, row, column, so the write to [0][13][8] is read back here as
        // column 8, row 13.
        assertEquals(1, Island.tile(world, 8, 13));
        assertEquals(10, world.getPlayerX() / 24);
        assertEquals(10, world.getPlayerY() / 24);
    }

    @Test
    public void c_quitInGameAsksToSaveThenExits() throws Exception {
        newGame();
        // Deleting the store first means any record found after quitting was written by this quit.
        RecordStore.deleteRecordStore("selmeTroDB");
        Island.choose(5);
        assertEquals(6, GameState.mode);
        Island.press(-6);
        assertNull(CatMID.instance);
        RecordStore saved = RecordStore.openRecordStore("selmeTroDB", false);
        assertTrue(saved.getRecordSize(1) > 0);
    }
}
