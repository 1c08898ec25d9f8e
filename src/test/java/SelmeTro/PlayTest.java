/*
 * Checks play on a fresh world from Island.newWorld for each test, feeding keys straight to
 * handleKey and reading message ids, stocks, gauges and tiles back by reflection. Outcomes that
 * hang on chance are pinned by swapping the world's or a creature's random field for rolling().
 * The equipped tool is the static GameState.equippedSlot, set directly rather than through the
 * menu, so each test that uses a tool sets it first.
 */
package SelmeTro;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * In-game play on a world built as the canvas builds it: the operation menu (right soft key 5,
 * confirm 4, arrows 2/3, selection 0), the equipped tool (key 6), creatures and time.
 */
public class PlayTest {

    /** A roll that always lands on the given value. */
    static Random rolling(final int value) {
        // Only the no-argument nextInt is overridden, so code drawing through it always sees the
        // given value.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void newGameClearsTheLastGamesStocks() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addMaterial(2, 2);
        world.inventory.addWeapon(0);
        // Resetting the same world must clear what the earlier game held, not just build a new
        // map.
        world.resetGame();
        assertEquals(0, world.inventory.getMaterialCount(2));
        assertEquals(0, world.inventory.getWeaponCount(0));
    }

    @Test
    public void makingTakesTheSelectedMaterials() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addMaterial(2, 1);
        world.inventory.addMaterial(3, 1);
        world.inventory.addWeapon(0);
        // 制作 lists wood, vine and the knife; wood alone makes nothing
        Island.keys(world, 5, 4, 0, 4);
        assertEquals(18, Island.message(world));
        Island.close(world);
        // Each 3 then 0 moves down a row and selects it. The knife is still counted afterwards, so
        // it is used but not consumed.
        Island.keys(world, 3, 0, 3, 0, 4, 4);
        assertEquals(1, world.inventory.getToolCount(0));
        assertEquals(0, world.inventory.getMaterialCount(2));
        assertEquals(0, world.inventory.getMaterialCount(3));
        assertEquals(1, world.inventory.getWeaponCount(0));
    }

    @Test
    public void cookingNeedsItsToolsAndSoupsNeedWater() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addFood(1, 1);
        world.inventory.addTool(7);
        // 烹饪 with nothing selected fits no recipe
        Island.keys(world, 5, 3, 4, 4);
        assertEquals(17, Island.message(world));
        Island.close(world);
        Island.keys(world, 0, 3, 0, 4, 4);
        assertEquals(1, world.inventory.getCookedCount(1));
        assertEquals(0, Island.food(world, 1));

        // small fish, shrimp and shell with pot, kettle and fire starter: a soup
        world.inventory.addFood(1, 1);
        world.inventory.addFood(3, 1);
        world.inventory.addFood(4, 1);
        world.inventory.addTool(3);
        world.inventory.addTool(4);
        // Selects the six listed rows: three foods, then three tools. Message 19 is the same one
        // the kettle gives with no food 9, which is why three of food 9 are added before trying
        // again.
        int[] allSix = {5, 4, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 4};
        Island.keys(world, allSix);
        assertEquals(19, Island.message(world));
        Island.close(world);
        world.inventory.addFood(9, 3);
        Island.keys(world, allSix);
        Island.keys(world, 4);
        assertEquals(1, world.inventory.getCookedCount(5));
    }

    @Test
    public void toolsEquipAndTheKettleDrinks() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addWeapon(0);
        world.inventory.addTool(4);
        // The third entry lists the gear. Confirming the weapon equips it into slot 0 with message
        // 48.
        Island.keys(world, 5, 3, 3, 4, 4);
        assertEquals(0, GameState.equippedSlot);
        assertEquals(48, Island.message(world));
        Island.close(world);
        Island.keys(world, 5, 4, 3, 4);
        assertEquals(19, Island.message(world));
        Island.close(world);
        world.inventory.addFood(9, 3);
        Island.keys(world, 5, 4, 3, 4);
        // Drinking uses one of the three food 9, leaving 2, and takes gauge 3 down to 0.
        assertEquals(54, Island.message(world));
        assertEquals(2, Island.food(world, 9));
        assertEquals(0, Island.gauge(world, 3));
    }

    @Test
    public void listsEatingAndRestingChangeTheGauges() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addMaterial(2, 1);
        world.inventory.addMaterial(9, 1);
        // The fourth entry lists materials. Two kinds are held, so two rows.
        Island.keys(world, 5, 3, 3, 3, 4);
        assertEquals(2, Island.get(world.inventory, "rowCount"));
        // 食物: a coconut gives health 5 and quenches 20 thirst
        world.inventory.addFood(7, 1);
        Island.keys(world, 5, 3, 4, 4);
        // Health goes from 60 to 65 and gauge 3 from 30 to 10.
        assertEquals(65, Island.gauge(world, 0));
        assertEquals(10, Island.gauge(world, 3));
        assertEquals(0, Island.food(world, 7));
        // 休息: an hour passes, fatigue falls 20, hunger and thirst rise 10
        Island.keys(world, 5, 3, 4);
        assertEquals(41, Island.message(world));
        // Resting moves the hour from 16 to 17.
        assertEquals(17, Island.get(world, "hour"));
        assertEquals(25, Island.gauge(world, 1));
        assertEquals(45, Island.gauge(world, 2));
        assertEquals(20, Island.gauge(world, 3));
    }

    @Test
    public void stoneAxeFellsAnOakIntoWood() throws Exception {
        IslandWorld world = Island.newWorld();
        // the oak at (4,2) on the beach
        Island.place(world, 4, 3, 2);
        // a look gives its hint, then its action menu strips bark
        Island.keys(world, 7);
        assertEquals(107, Island.message(world));
        Island.keys(world, 5, 4);
        assertEquals(1, world.inventory.getMaterialCount(1));
        GameState.equippedSlot = 0;
        // The knife in slot 0 gives message 4 and leaves the oak standing. The 8 ticks let that
        // swing finish before the axe is tried.
        Island.keys(world, 6);
        assertEquals(4, Island.message(world));
        Island.close(world);
        Island.tick(world, 8);
        GameState.equippedSlot = 1;
        Island.keys(world, 6);
        // The & 0xFF00 mask keeps the object part of the tile; 16 * 256 is what the oak becomes
        // once felled, and the next confirm turns it into wood and clears the tile.
        assertEquals(16 * 256, Island.tile(world, 4, 2) & 0xFF00);
        Island.keys(world, 4);
        assertEquals(1, world.inventory.getMaterialCount(2));
        assertEquals(0, Island.tile(world, 4, 2) & 0xFF00);
    }

    @Test
    public void knifeCutsANestForAFeather() throws Exception {
        IslandWorld world = Island.newWorld();
        // the nest at (7,3) on the beach
        Island.place(world, 7, 4, 2);
        Island.keys(world, 6);
        assertEquals(2, Island.message(world));
        Island.close(world);
        GameState.equippedSlot = 0;
        // A roll of 99 makes the feather drop, so the result does not vary between runs.
        Island.set(world, "random", rolling(99));
        Island.keys(world, 6);
        assertEquals(7, Island.message(world));
        assertEquals(1, world.inventory.getMaterialCount(5));
        assertEquals(0, Island.tile(world, 7, 3) & 0xFF00);
    }

    @Test
    public void fishingRodCatchesFacingTheSea() throws Exception {
        IslandWorld world = Island.newWorld();
        // Tile (1,9) facing 0 looks at the sea. Without the rod, the world answers with message 5.
        Island.place(world, 1, 9, 0);
        Island.keys(world, 6);
        assertEquals(5, Island.message(world));
        Island.close(world);
        GameState.equippedSlot = 4;
        // A roll of 60 does not beat the odds, and message 12 is a miss.
        Island.set(world, "random", rolling(60));
        Island.keys(world, 6);
        assertEquals(12, Island.message(world));
        Island.close(world);
        // 97 beats the odds; 97 % 3 = 1 is the big fish, which leaves its bone
        Island.set(world, "random", rolling(97));
        Island.keys(world, 6);
        assertEquals(10, Island.message(world));
        assertEquals(1, Island.food(world, 2));
        assertEquals(1, world.inventory.getMaterialCount(4));
        Island.close(world);
        world.inventory.addFood(4, 8);
        // Eight more shells fill the bag, so the catch gives message 64 and the big-fish count
        // stays 1.
        Island.keys(world, 6);
        assertEquals(64, Island.message(world));
        assertEquals(1, Island.food(world, 2));
        // a new game's odds are the first catch's again: 61 beats 60
        world.resetGame();
        Island.close(world);
        // resetGame puts the player back at the start, so the tile and tool are set again.
        Island.place(world, 1, 9, 0);
        GameState.equippedSlot = 4;
        Island.set(world, "random", rolling(61));
        Island.keys(world, 6);
        assertEquals(10, Island.message(world));
    }

    @Test
    public void bowShootsAnArrowThatKillsACreature() throws Exception {
        IslandWorld world = Island.newWorld();
        // sprites[0] is the creature of the current map, kept so its state can be read after the
        // shot.
        Monster rabbit = ((Monster[]) Island.get(world, "sprites"))[0];
        // the creature of the beach spawns at (1,2); the player stands three tiles below
        Island.place(world, 1, 5, 2);
        GameState.equippedSlot = 2;
        world.inventory.addTool(0);
        // The bow with only tool 0 gives message 37 and no shot; adding tool 1 lets it fire. The
        // 12 ticks cover the arrow's three tiles.
        Island.keys(world, 6);
        assertEquals(37, Island.message(world));
        Island.close(world);
        world.inventory.addTool(1);
        Island.keys(world, 6);
        Island.tick(world, 12);
        assertEquals(Monster.STATE_DEAD, rabbit.getState());
        assertEquals(32, Island.message(world));
        assertEquals(1, Island.food(world, 0));
    }

    @Test
    public void creatureTouchCostsHealthAndAKillGivesMeat() throws Exception {
        IslandWorld world = Island.newWorld();
        Monster rabbit = ((Monster[]) Island.get(world, "sprites"))[0];
        // the stone axe hits 30, past the rabbit's 20 hp
        Island.place(world, 1, 3, 2);
        GameState.equippedSlot = 1;
        Island.keys(world, 6);
        assertEquals(Monster.STATE_DEAD, rabbit.getState());
        assertEquals(1, Island.food(world, 0));
        Island.close(world);
        // The 8 ticks let the swing end; rebuildTileView then brings the creature back, since the
        // second blow kills it again.
        Island.tick(world, 8);
        // with a full bag the meat drops on the player's tile
        world.rebuildTileView();
        world.inventory.addFood(4, 8);
        Island.keys(world, 6);
        assertEquals(Monster.STATE_DEAD, rabbit.getState());
        // The meat lands as object 19 on the player's own tile, (1,3).
        assertEquals(19 * 256, Island.tile(world, 1, 3) & 0xFF00);

        // a boar of the forest chases the player and hits for 30
        Island.set(world, "currentMap", 1);
        world.rebuildTileView();
        Island.place(world, 11, 2, 0);
        // At most 30 ticks, stopping as soon as health leaves 60; one boar hit takes it from 60 to
        // 30.
        for (int i = 0; i < 30 && Island.gauge(world, 0) == 60; i++) {
            Island.tick(world, 1);
        }
        assertEquals(30, Island.gauge(world, 0));
    }

    @Test
    public void creatureWandersOnPastItsReach() throws Exception {
        IslandWorld world = Island.newWorld();
        Island.set(world, "currentMap", 1);
        world.rebuildTileView();
        Island.place(world, 14, 13, 0);
        // the boar of (10,2) reaches 8 tiles; done waiting, it keeps turning left along row 2
        Monster boar = ((Monster[]) Island.get(world, "sprites"))[0];
        // A roll of 0 fixes every choice the boar makes, and an idleTimer of -1 ends its wait at
        // once. After 80 ticks it stands at x 0.
        Island.set(boar, "random", rolling(0));
        Island.set(boar, "idleTimer", -1);
        Island.tick(world, 80);
        assertEquals(0, boar.getX());
    }

    @Test
    public void clockRunsAndNightDarkensTheEdge() throws Exception {
        IslandWorld world = Island.newWorld();
        // 102 ticks advance the clock 30 minutes. From 18 o'clock, 102 more reach 19, when
        // viewMargin becomes 24 and message 12 appears.
        Island.tick(world, 102);
        assertEquals(30, Island.get(world, "minute"));
        Island.set(world, "hour", 18);
        Island.tick(world, 102);
        assertEquals(19, Island.get(world, "hour"));
        assertEquals(24, Island.get(world, "viewMargin"));
        assertEquals(12, Island.message(world));
    }

    @Test
    public void sleepingOnTheBedPassesEightHours() throws Exception {
        IslandWorld world = Island.newWorld();
        // the bed of the hut at (1,1)
        Island.set(world, "currentMap", 4);
        world.rebuildTileView();
        Island.place(world, 1, 1, 2);
        // Key 7 looks at the bed and 4 sleeps. Eight hours from 16 reach hour 0 of day 2, with
        // fatigue at 0, hunger 60 and thirst 50.
        Island.keys(world, 7, 4);
        assertEquals(40, Island.message(world));
        assertEquals(0, Island.get(world, "hour"));
        assertEquals(2, Island.get(world, "day"));
        assertEquals(0, Island.gauge(world, 1));
        assertEquals(60, Island.gauge(world, 2));
        assertEquals(50, Island.gauge(world, 3));
    }

    @Test
    public void rawFoodSpoilsAfter36HoursAndCookedAfter54() throws Exception {
        IslandWorld world = Island.newWorld();
        world.inventory.addFood(5, 1);
        ((int[][]) Island.get(world.inventory, "cookedStock"))[0] = new int[]{1, world.totalHours()};
        Island.set(world, "hour", 3);
        Island.set(world, "day", 3);
        // At day 3, hour 3 plus one hour, the raw food 5 is gone but the cooked one stays. Moving
        // to hour 21 and adding one more hour spoils the cooked one as well.
        world.addHours(1);
        assertEquals(0, Island.food(world, 5));
        assertEquals(1, world.inventory.getCookedCount(0));
        Island.close(world);
        Island.set(world, "hour", 21);
        world.addHours(1);
        assertEquals(0, world.inventory.getCookedCount(0));
    }
}
