/*
 * Plays through the ship repair, the castaway, the endings and the music on a fresh world each
 * test. The helpers stand the player by the ship and wait out each delivery's swing. next closes
 * the message shown and runs frames until another appears, returning 0 once update reports the
 * scene over. Deliveries pick their menu entry by writing menuIndex rather than pressing arrows.
 */
package SelmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/**
 * The ship, the castaway, the endings and the music, on a world built as the canvas builds it.
 */
public class QuestTest {

    /**
     * Map 2 at tile (12,1), facing 1, puts the ship in front of the player.
     */
    static IslandWorld atTheShip() throws Exception {
        IslandWorld world = Island.newWorld();
        Island.set(world, "currentMap", 2);
        world.rebuildTileView();
        Island.place(world, 12, 1, 1);
        return world;
    }

    /** Delivers the wood carried through action menu 10 (0 mast, 1 hull) and waits out the swing. */
    static int deliver(IslandWorld world, int wood, int entry) {
        // rested before each delivery
        ((int[]) Island.get(Island.get(world, "statusBar"), "values"))[1] = 0;
        world.inventory.addMaterial(2, wood);
        Island.keys(world, 7);
        // Writing menuIndex picks the mast or hull entry without depending on how many arrow
        // presses reach it.
        Island.set(world, "menuIndex", entry);
        Island.keys(world, 4);
        Island.tick(world, 8);
        return Island.message(world);
    }

    /** Closes the message on screen and runs frames until the next one or the end of the scene. */
    static int next(IslandWorld world) {
        // Presses 5 until the shown id changes, so a message spanning several strings is fully
        // closed. It does nothing when no message is up.
        for (int shown = Island.message(world); shown != -1 && Island.message(world) == shown; ) {
            Island.keys(world, 5);
        }
        // At most 200 frames while the box stays idle. A true from update ends the scene, reported
        // as 0.
        for (int i = 0; i < 200 && world.dialogBox.isIdle(); i++) {
            if (world.update(Island.canvas)) {
                return 0;
            }
        }
        return Island.message(world);
    }

    @Test
    public void shipTakesWoodForMastAndHull() throws Exception {
        IslandWorld world = atTheShip();
        Island.keys(world, 7);
        // The first look gives hint 110 and hands over 150 of material 8 and tool 3.
        assertEquals(110, Island.message(world));
        assertEquals(150, world.inventory.getMaterialCount(8));
        assertEquals(1, world.inventory.getToolCount(3));
        Island.close(world);
        Island.keys(world, 4);
        assertEquals(45, Island.message(world));
        Island.close(world);
        GameState.equippedSlot = 1;
        assertEquals(20, deliver(world, 0, 0));
        Island.close(world);
        // Two wood is too little for the mast (44). With 7 more, nine are held, the mast takes 8
        // and leaves 1 (message 22). A later delivery gives 55.
        assertEquals(44, deliver(world, 2, 0));
        Island.close(world);
        assertEquals(22, deliver(world, 7, 0));
        assertEquals(1, world.inventory.getMaterialCount(2));
        Island.close(world);
        assertEquals(55, deliver(world, 0, 0));
        Island.close(world);
        // The remaining wood is taken back to 0, so the hull answers 21. With 42 wood it is built
        // (23), taking 100 of material 8, from 150 to 50. After that it answers 56.
        assertEquals(21, deliver(world, -1, 1));
        Island.close(world);
        assertEquals(23, deliver(world, 42, 1));
        assertEquals(50, world.inventory.getMaterialCount(8));
        Island.close(world);
        assertEquals(56, deliver(world, 0, 1));
    }

    @Test
    public void castawayIsNursedAndSewsTheSail() throws Exception {
        IslandWorld world = Island.newWorld();
        // after day 10 he lies at (4,14) on the beach when the player comes back to it
        Island.set(world, "day", 11);
        Island.set(world, "currentMap", 2);
        world.rebuildTileView();
        Island.place(world, 1, 7, 0);
        Island.step(world, 0);
        // Stepping back onto the beach after day 10 puts object 17 at (4,14).
        assertEquals(17 * 256, Island.tile(world, 4, 14) & 0xFF00);
        Island.place(world, 5, 14, 0);
        Island.keys(world, 7);
        assertEquals(24, Island.message(world));
        Island.keys(world, 5);
        // Closing message 24 moves the scene to the hut, map 4, with message 25.
        assertEquals(4, Island.get(world, "currentMap"));
        assertEquals(25, Island.message(world));
        Island.close(world);

        Island.keys(world, 7);
        assertEquals(26, Island.message(world));
        Island.close(world);
        ((int[][]) Island.get(world.inventory, "cookedStock"))[8][0] = 1;
        Island.keys(world, 7);
        assertEquals(27, Island.message(world));
        assertEquals(0, world.inventory.getCookedCount(8));
        Island.close(world);
        world.inventory.addWeapon(2);
        world.inventory.addMaterial(11, 25);
        world.inventory.addMaterial(12, 9);
        Island.keys(world, 7);
        assertEquals(28, Island.message(world));
        Island.close(world);
        world.inventory.addMaterial(12, 3);
        Island.keys(world, 7);
        // 25 of material 11 and 9 of material 12 get 28. One more set of 3 makes 12, and the
        // sewing takes 20 and 10, leaving 5 and 2.
        assertEquals(29, Island.message(world));
        assertEquals(5, world.inventory.getMaterialCount(11));
        assertEquals(2, world.inventory.getMaterialCount(12));
        Island.close(world);
        Island.set(world, "day", 14);
        Island.keys(world, 7);
        assertEquals(30, Island.message(world));
        Island.close(world);
        Island.set(world, "day", 15);
        Island.keys(world, 7);
        assertEquals(31, Island.message(world));
        // Day 14 gives 30; day 15 gives 31 and one of material 15.
        assertEquals(1, world.inventory.getMaterialCount(15));
    }

    @Test
    public void repairedBoatEndsTheGameBackToTheTitle() throws Exception {
        IslandWorld world = atTheShip();
        boolean[] questDone = (boolean[]) Island.get(world, "questDone");
        // With quests 0 and 2 marked done, building the hull starts the ending: 42, then 62, then
        // the title screen flag and the end of the scene.
        questDone[0] = true;
        questDone[2] = true;
        Island.keys(world, 7);
        Island.close(world);
        GameState.equippedSlot = 1;
        assertEquals(23, deliver(world, 42, 1));
        assertEquals(42, next(world));
        assertEquals(62, next(world));
        assertTrue(IslandWorld.titleScreen);
        assertEquals(0, next(world));
    }

    @Test
    public void exhaustionOrDay60EndsTheGame() throws Exception {
        IslandWorld world = Island.newWorld();
        int[] gauges = (int[]) Island.get(Island.get(world, "statusBar"), "values");
        // Empty health with gauge 2 full ends the game with message 39. Day 60 at 23:30 runs out
        // the time with message 61.
        gauges[0] = 0;
        gauges[2] = 100;
        assertEquals(39, next(world));
        assertEquals(0, next(world));

        world.resetGame();
        Island.close(world);
        Island.set(world, "day", 60);
        Island.set(world, "hour", 23);
        Island.set(world, "minute", 30);
        assertEquals(61, next(world));
        assertEquals(0, next(world));
    }

    @Test
    public void starKeySwitchesTheTune() throws Exception {
        IslandWorld world = Island.newWorld();
        Sound tune = (Sound) Island.get(world, "musicSound");
        Island.keys(world, 8);
        // One tick after the star key starts the tune; a second press stops it.
        Island.tick(world, 1);
        assertEquals(Sound.SOUND_PLAYING, tune.getState());
        Island.keys(world, 8);
        assertFalse(tune.getState() == Sound.SOUND_PLAYING);
    }
}
