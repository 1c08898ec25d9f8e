package SelmeTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Games started from the title after a game over, driven through the canvas's keys while its own
 * game thread runs.
 */
public class NewGameTest {

    static IslandWorld world;

    /** Chooses 新游戏 (1) or 继续游戏 (0) on the menu and closes the messages the game opens with. */
    static void play(int item) throws Exception {
        Island.start();
        Island.choose(item);
        Island.await(() -> (Integer) Island.get(Island.canvas, "state") == 22);
        world = (IslandWorld) Island.get(Island.canvas, "gameScene");
        while (!world.dialogBox.isIdle()) {
            Island.press(-7);
        }
    }

    /** Empties the health gauge and fills another, then closes every message up to the title. */
    static void dieThenBackToTitle(int fullGauge) throws Exception {
        Object statusBar = Island.get(world, "statusBar");
        int[] values = (int[]) Island.get(statusBar, "values");
        values[0] = 0;
        values[fullGauge] = 100;
        Island.set(statusBar, "counter", 2);
        Island.await(() -> {
            if ((Integer) Island.get(Island.canvas, "state") == 21) {
                return true;
            }
            if (!world.dialogBox.isIdle()) {
                Island.press(-7);
            }
            return false;
        });
    }

    /** Brings wood to the ship's mast through its action menu, the axe in hand. */
    static int deliver(int wood) throws Exception {
        // the open main menu holds the scene still while the test changes it
        Island.press(-6);
        Island.set(world, "currentMap", 2);
        world.rebuildTileView();
        Island.place(world, 12, 1, 1);
        world.inventory.addMaterial(2, wood);
        Island.press(-7);
        Island.press(50);
        while (Island.message(world) == 110) {
            Island.press(-7);
        }
        GameState.equippedSlot = 1;
        Island.press(-6);
        Island.await(() -> Island.message(world) != -1);
        return Island.message(world);
    }

    @Test
    public void newGameAfterGameOverStartsTheShipAgain() throws Exception {
        play(1);
        assertEquals(22, deliver(8));
        dieThenBackToTitle(2);
        play(1);
        assertEquals(0, ((int[][]) Island.get(world, "sellProgress"))[0][1]);
        assertEquals(44, deliver(2));
    }

    @Test
    public void gamesStartedAfterDyingMidStepStandStill() throws Exception {
        play(1);
        Island.choose(3);
        for (int item = 0; item < 2; item++) {
            // held, the key turns up and walks; the player dies as the first tile ends
            Island.canvas.keyPressed(-1);
            dieThenBackToTitle(1);
            Island.canvas.keyReleased(-1);
            play(item);
            int ticks = (Integer) Island.get(world, "tickCounter");
            Island.await(() -> (Integer) Island.get(world, "tickCounter") != ticks);
            assertEquals(9 * 24 + 12, world.getPlayerX());
            assertEquals(13 * 24 + 12, world.getPlayerY());
        }
    }
}
