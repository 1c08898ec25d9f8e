package SelmeTro;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The maps of data.png and the messages of message.png, as the world plays them.
 */
public class IslandDataTest {

    /** Walks until the map changes, returning the tile the player lands on. */
    static int[] walkThroughWarp(IslandWorld world, int direction) {
        int map = (Integer) Island.get(world, "currentMap");
        world.handleKey(direction);
        world.stopMovement();
        for (int i = 0; i < 8 && (Integer) Island.get(world, "currentMap") == map; i++) {
            Island.tick(world, 1);
        }
        return new int[]{(Integer) Island.get(world, "currentMap"), world.getPlayerX() / 24, world.getPlayerY() / 24};
    }

    @Test
    public void warpsLeadToArrivalTilesAndBack() throws Exception {
        IslandWorld world = Island.newWorld();
        Island.place(world, 14, 6, 1);
        assertEquals("[2, 0, 7]", Arrays.toString(walkThroughWarp(world, 1)));
        Island.tick(world, 8);
        Island.keys(world, 0);
        assertEquals("[0, 15, 6]", Arrays.toString(walkThroughWarp(world, 0)));

        Island.place(world, 11, 3, 2);
        assertEquals("[3, 2, 6]", Arrays.toString(walkThroughWarp(world, 2)));
        Island.place(world, 7, 1, 2);
        assertEquals("[1, 2, 0]", Arrays.toString(walkThroughWarp(world, 2)));
        Island.place(world, 14, 4, 1);
        assertEquals("[0, 6, 0]", Arrays.toString(walkThroughWarp(world, 1)));
        Island.place(world, 2, 9, 2);
        assertEquals("[4, 2, 4]", Arrays.toString(walkThroughWarp(world, 2)));
        Island.tick(world, 8);
        Island.keys(world, 3);
        Island.place(world, 2, 4, 3);
        assertEquals("[0, 2, 8]", Arrays.toString(walkThroughWarp(world, 3)));
    }

    @Test
    public void gatheringFillsItsStockUntilTheBagIsFull() throws Exception {
        IslandWorld world = Island.newWorld();
        // a vine at (5,4) on the beach: the first look gives its hint, then its action menu
        Island.place(world, 6, 4, 0);
        Island.keys(world, 7);
        assertEquals(105, Island.message(world));
        Island.keys(world, 5, 4);
        assertEquals(1, world.inventory.getMaterialCount(3));
        assertEquals(0, Island.tile(world, 5, 4) & 0xFF00);

        // a mushroom at (8,4) with nine shells in the bag
        world.inventory.addFood(4, 9);
        Island.place(world, 7, 4, 1);
        Island.keys(world, 7, 5, 4);
        assertEquals(46, Island.message(world));
        assertEquals(6 * 256, Island.tile(world, 8, 4) & 0xFF00);
    }
}
