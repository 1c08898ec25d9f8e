/*
 * Keeps the player's inventory and runs the in-game menu for crafting, cooking, eating, equipping,
 * drinking and resting. The inventory covers raw and cooked food stamped with the world hour,
 * materials, tools and weapons. handleKey opens the menu and hands each key to one handler per
 * screen, chosen by the static mode, and drawScreen renders the screen for that same mode. Each
 * list screen is first filled into the shared rows table by a build method, then moved through
 * with cursor and scrollTop, and read by the matching draw method and key handler. Recipes are
 * encoded tables matched against the rows the player has flagged. save and load must keep the same
 * field order.
 */
package SelmeTro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

   /**
    * Static, so other classes see the same flag. handleKey sets it with key 5, and resting,
    * equipping and the key-5 close path clear it.
    */
   public static boolean menuOpen = false;
   /**
    * Set when startCraft matches a recipe. While it is true, drawScreen lays drawCraftPreview over
    * the list, and the next key 4 in handleCraftKey performs the craft.
    */
   private boolean crafting;
   /**
    * Set by findRecipe. While it is true, drawCookList lays drawRecipeInfo over the list, and the
    * next key 4 in handleCookKey cooks selectedRecipe.
    */
   private boolean confirming;
   /**
    * Static screen selector read by drawScreen and handleKey: -1 closed, 0 option list, 1 craft, 2
    * cook, 3 food, 4 tools, 5 materials, 6 save prompt.
    */
   public static byte mode = -1;

   private static final byte SUB_FIRST = 0;
   private static final byte SUB_SECOND = 1;
   private static final byte SUB_THIRD = 2;
   private static final byte SUB_FOURTH = 3;
   /**
    * Ten raw foods. The food and cook lists stop before index 9, which is only reached through
    * drinking in handleToolKey, addFood's special case and the water check in findRecipe.
    */
   public String[] foodNames;
   /**
    * One {count, hour} pair per food, where hour is world.totalHours() at the latest addFood. Any
    * addition therefore restarts the spoilage clock for the whole stack.
    */
   private int[][] foodStock;
   /**
    * Column 0 set to 1 lets handleEatKey eat the raw food, and columns 2 to 5 are the deltas
    * passed to stats.adjust for stats 0 to 3. Row 9 is also applied when the random roll
    * substitutes it for food 8.
    */
   private short[][] foodEffects;
   private String[] cookedNames;
   /**
    * Same {count, hour} layout as foodStock. checkSpoilage discards a dish 54 hours after its
    * hour.
    */
   private int[][] cookedStock;
   /**
    * Four stat deltas per dish, columns 0 to 3. Row 10 is only reached when handleEatKey's roll
    * replaces dish 9.
    */
   private short[][] cookedEffects;
   /**
    * The row index is the cooked dish produced. Each row holds {encoded food ingredients, tool
    * indices that must be flagged, weapon indices that must be flagged}.
    */
   private int[][][] recipes;
   private String[] materialNames;
   private static final byte SUB_SIXTH = 5;
   private static final byte SUB_SEVENTH = 6;
   private String[] toolNames;
   /**
    * Each row holds {encoded materials, weapon indices that must be flagged, product slots
    * {weapon, tool, material}}. In every row exactly one product slot is not -1, and its position
    * tells which table receives the product.
    */
   private short[][][] craftRecipes;
   private static final byte KIND_NONE = 0;
   private static final byte KIND_ITEM = 1;
   private static final byte KIND_FOOD = 2;
   private static final byte KIND_MATERIAL = 3;
   private static final byte KIND_TOOL = 4;
   private static final byte KIND_WATER = 4;
   /**
    * Counts per toolNames index. Tool 6 raises hasRoom's capacity, tools 3, 4, 7 and 8 are offered
    * as cooking utensils, and tool 4 also drinks stored water.
    */
   private int[] toolCount;
   private String[] weaponNames;
   /**
    * Column captions drawn by drawLines at the top of every list screen.
    */
   private String[] headers;
   /**
    * Counts per weaponNames index. Only weapons 0 and 1 can be equipped, weapon 0 serves as a
    * cooking tool, and all three can be required by craftRecipes.
    */
   private int[] weaponCount;
   private int[] materialCount;
   private Random random;
   private Font font;
   /**
    * Pixel pitch of one text row, computed in the constructor once the font is known.
    */
   private int lineHeight;
   /**
    * Left and right button captions on the craft and cook lists, drawn with align 2.
    */
   private String[] actionLabels;
   private String[] menuItems;
   /**
    * Highlighted entry of menuItems. It keeps its value between menu openings, and handleMenuKey
    * wraps it at both ends.
    */
   private int menuIndex;
   /**
    * {x, y, w, h} region of IslandWorld.objectsImage that drawCursor shows as the selection and
    * equip mark.
    */
   public static short[][] cursorRect = new short[][]{{129, 100, 7, 6}};
   /**
    * Two sprite regions on objectsImage. drawScrollArrows picks one or both depending on where the
    * selected row sits.
    */
   private short[][] scrollArrows;
   // each row: item index, item kind, selected flag
   private int[][] rows;
   /**
    * Offset inside the visible window, from 0 to visibleRows - 1. The selected row is
    * rows[scrollTop + cursor].
    */
   private int cursor;
   /**
    * Number of filled entries at the front of rows. Each build method counts it up as it fills the
    * table.
    */
   private int rowCount;
   /**
    * Height of the drawn window. Build methods lower it to rowCount, so a short or empty list
    * never draws unfilled rows.
    */
   private int visibleRows;
   /**
    * Index of the first drawn row. moveDown raises it only while rows remain below the window.
    */
   private int scrollTop;
   /**
    * craftRecipes row chosen by startCraft and used again when the craft is confirmed.
    */
   private int recipeIndex;
   private int ingredientStep;
   /**
    * Static, -1 until something is equipped. handleToolKey stores 0 or 1 for weapons 0 or 1, and 2
    * to 4 for tools 0 to 2.
    */
   public static int equippedSlot = -1;
   /**
    * recipes row chosen by findRecipe. drawRecipeInfo and the confirm step of handleCookKey read
    * it.
    */
   private int selectedRecipe;
   private StatusGauges stats;
   private IslandWorld world;


   /**
    * Fills the fixed name, effect and recipe tables and sizes each count array to its name table,
    * so every inventory count starts at zero. The same font supplies lineHeight and all text
    * measuring.
    */
   public GameState(Font font, StatusGauges stats, IslandWorld world) {
      this.foodNames = new String[]{"生肉", "小鱼", "大鱼", "虾", "海贝", "香蕉", "木瓜", "椰子", "蘑菇", "淡水"};
      this.foodStock = new int[this.foodNames.length][2];
      this.foodEffects = new short[][]{{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {1, 0, 5, -1, -10, -5}, {1, 0, 10, -5, -10, -15}, {1, 0, 5, -5, -5, -20}, {1, 0, 2, -2, -2, -2}, {1, 1, -20, 10, -2, -2}, {1, 0, 0, -2, 0, -100}};
      this.cookedNames = new String[]{"烤肉", "烤小鱼", "烤大鱼", "烤虾", "烤海贝", "小鱼海鲜汤", "大鱼海鲜汤", "水果拼盘", "鲜肉汤", "蘑菇汤"};
      this.cookedStock = new int[this.cookedNames.length][2];
      this.cookedEffects = new short[][]{{2, -3, -70, 0}, {2, -3, -20, 0}, {2, -3, -50, 0}, {2, -3, -20, 0}, {2, -3, -20, 0}, {50, -30, -60, -40}, {60, -40, -60, -40}, {30, -20, -50, -50}, {40, -20, -60, -60}, {20, -10, -40, -30}, {-60, 50, -10, -10}};
      // ingredient entries are encoded as index * 256 + amount
      this.recipes = new int[][][]{{{1}, {7}, new int[0]}, {{257}, {7}, new int[0]}, {{513}, {7}, new int[0]}, {{769}, {7}, new int[0]}, {{1025}, {7}, new int[0]}, {{257, 1025, 769}, {3, 7, 4}, new int[0]}, {{513, 1025, 769}, {3, 7, 4}, new int[0]}, {{1281, 1537, 1793}, {8}, {0}}, {{2}, {3, 7, 4}, new int[0]}, {{2049}, {3, 7, 4}, new int[0]}};
      this.materialNames = new String[]{"橡木", "树皮", "木材", "藤条", "大鱼骨", "羽毛", "天然麻", "獠牙", "铁钉", "薄石片", "火石", "麻线", "麻布", "船体", "桅杆", "帆", "旧船"};
      this.toolNames = new String[]{"弓", "箭", "钓鱼杆", "锅", "水壶", "书包", "大背包", "生火器", "石盘", "木筏", "船"};
      // Trace of row 9 {522, 2058, 771}: 522 = 2*256 + 10, 2058 = 8*256 + 10 and 771 = 3*256 + 3.
      // So it takes 10 of material 2, 10 of material 8 and 3 of material 3, needs weapon 1
      // flagged, and yields tool 9.
      this.craftRecipes = new short[][][]{{{513, 769}, {0}, {-1, 0, -1}}, {{513, 1281, 1793}, {0}, {-1, 1, -1}}, {{2305, 513, 769}, {0}, {1, -1, -1}}, {{513, 2049, 2817}, {0}, {-1, 2, -1}}, {{1025}, {0}, {2, -1, -1}}, {{1537}, {0}, {-1, -1, 11}}, {{2916}, {0}, {-1, -1, 12}}, {{3073, 2818}, {2}, {-1, 6, -1}}, {{513, 2561}, {1}, {-1, 7, -1}}, {{522, 2058, 771}, {1}, {-1, 9, -1}}};
      this.toolCount = new int[this.toolNames.length];
      this.weaponNames = new String[]{"小刀", "石斧", "鱼骨针"};
      this.headers = new String[]{"  名 称     ", "    数  量 "};
      this.weaponCount = new int[this.weaponNames.length];
      this.materialCount = new int[this.materialNames.length];
      this.random = new Random();
      this.lineHeight = 0;
      this.actionLabels = new String[]{"制 作", "离 开"};
      this.menuItems = new String[]{"制作", "烹饪", "工具", "材料", "食物", "休息"};
      this.menuIndex = 0;
      this.scrollArrows = new short[][]{{19, 0, 5, 3}, {19, 3, 5, 3}};
      // 24 rows covers the longest list, 17 materials + 3 weapons in buildCraftRows.
      this.rows = new int[24][3];
      this.cursor = 0;
      this.rowCount = 0;
      this.visibleRows = 5;
      this.scrollTop = 0;
      this.recipeIndex = 0;
      this.ingredientStep = 0;
      this.selectedRecipe = 0;
      this.stats = stats;
      this.font = font;
      // Depends on the font, so it must follow the assignment above.
      this.lineHeight = this.font.getHeight() + 3;
      this.world = world;
   }

   /**
    * Clears the row table and restores the default window of 5 rows.
    */
   void reset() {
      this.setupRows(0);
   }

   /**
    * Returns true when carried food, materials 3 and 6, and the requested amount add up to less
    * than the capacity. Capacity is 10, or 30 once any tool 6 is owned.
    */
   boolean hasRoom(int requested) {
      int foodWeight = 0;
      int capacity = 10;
      if(this.toolCount[6] > 0) {
         capacity += 20;
      }

      int index;
      // Sums foods 1 to 8 here. Food 0 is added separately below, and food 9 is never counted.
      for(index = 1; index < 9; ++index) {
         if(this.foodStock[index][0] > 0) {
            foodWeight += this.foodStock[index][0];
         }
      }

      // The test is strict. Example: with no tool 6, 4 food, 2 of material 6, 1 of material 3,
      // none of food 0 and 3 requested gives 4+2+1+0+3 = 10, which is not below 10, so the result
      // is false.
      if(foodWeight + this.materialCount[6] + this.materialCount[3] + this.foodStock[0][0] + requested < capacity) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Discards the first raw food and the first cooked dish that have gone too long since their
    * last addition, each with a dialog message. At most one of each is discarded per call.
    */
   void checkSpoilage() {
      // One dialog array serves both loops. If a raw and a cooked item expire in the same call,
      // the second message repeats the first name and startAgain runs twice.
      String[] dialog = new String[]{"[P][F]“"};
      int i = 0;

      while(i < this.foodStock.length) {
         // Example: food added at hour 10 is discarded at any check at hour 46 or later.
         if(this.foodStock[i][0] > 0 && this.world.totalHours() - this.foodStock[i][1] >= 36) {
            this.foodStock[i][0] = 0;
            dialog[0] += this.foodNames[i] + "”过了保质期了，不能吃了！";
            this.world.dialogBox.startAgain(dialog, 50);
            break;
         }

         ++i;
      }

      for(i = 0; i < this.cookedStock.length; ++i) {
         // Cooked dishes last 54 hours instead of 36.
         if(this.cookedStock[i][0] > 0 && this.world.totalHours() - this.cookedStock[i][1] >= 54) {
            this.cookedStock[i][0] = 0;
            dialog[0] += this.cookedNames[i] + "”过了保质期了，不能吃了！";
            this.world.dialogBox.startAgain(dialog, 50);
            return;
         }
      }

   }

   /**
    * Zeroes every count and hour and closes the screen by setting mode to -1. menuOpen and
    * equippedSlot are left unchanged.
    */
   void resetCounts() {
      mode = -1;

      int i;
      for(i = 0; i < this.foodStock.length; ++i) {
         this.foodStock[i][0] = 0;
         this.foodStock[i][1] = 0;
      }

      for(i = 0; i < this.cookedStock.length; ++i) {
         this.cookedStock[i][0] = 0;
         this.cookedStock[i][1] = 0;
      }

      for(i = 0; i < this.materialCount.length; ++i) {
         this.materialCount[i] = 0;
      }

      for(i = 0; i < this.toolCount.length; ++i) {
         this.toolCount[i] = 0;
      }

      for(i = 0; i < this.weaponCount.length; ++i) {
         this.weaponCount[i] = 0;
      }

   }

   /**
    * Writes 71 ints in order: 10 food pairs, 10 cooked pairs, 17 materials, 11 tools and 3
    * weapons. Any exception is swallowed, so a failed write simply stops early.
    */
   void save(DataOutputStream out) {
      try {
         int i;
         for(i = 0; i < this.foodStock.length; ++i) {
            out.writeInt(this.foodStock[i][0]);
            out.writeInt(this.foodStock[i][1]);
         }

         for(i = 0; i < this.cookedStock.length; ++i) {
            out.writeInt(this.cookedStock[i][0]);
            out.writeInt(this.cookedStock[i][1]);
         }

         for(i = 0; i < this.materialCount.length; ++i) {
            out.writeInt(this.materialCount[i]);
         }

         for(i = 0; i < this.toolCount.length; ++i) {
            out.writeInt(this.toolCount[i]);
         }

         for(i = 0; i < this.weaponCount.length; ++i) {
            out.writeInt(this.weaponCount[i]);
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Must read in the same order save writes. On an exception, fields already read keep their new
    * values and the rest keep their old ones.
    */
   void load(DataInputStream in) {
      try {
         int i;
         for(i = 0; i < this.foodStock.length; ++i) {
            this.foodStock[i][0] = in.readInt();
            this.foodStock[i][1] = in.readInt();
         }

         for(i = 0; i < this.cookedStock.length; ++i) {
            this.cookedStock[i][0] = in.readInt();
            this.cookedStock[i][1] = in.readInt();
         }

         for(i = 0; i < this.materialCount.length; ++i) {
            this.materialCount[i] = in.readInt();
         }

         for(i = 0; i < this.toolCount.length; ++i) {
            this.toolCount[i] = in.readInt();
         }

         for(i = 0; i < this.weaponCount.length; ++i) {
            this.weaponCount[i] = in.readInt();
         }
      } catch (Exception ignored) {
         ;
      }

   }

   int getWeaponCount(int index) {
      return this.weaponCount[index];
   }

   void addWeapon(int index) {
      ++this.weaponCount[index];
   }

   void addTool(int index) {
      ++this.toolCount[index];
   }

   int getToolCount(int index) {
      return this.toolCount[index];
   }

   int getCookedCount(int index) {
      return this.cookedStock[index][0];
   }

   void consumeCooked(int index) {
      --this.cookedStock[index][0];
   }

   /**
    * Index 9 is set to exactly 3 whatever amount is given. Every call restamps the item's hour.
    */
   void addFood(int index, int amount) {
      if(index == 9) {
         this.foodStock[index][0] = 3;
      } else {
         this.foodStock[index][0] += amount;
      }

      this.foodStock[index][1] = this.world.totalHours();
   }

   void addMaterial(int index, int amount) {
      this.materialCount[index] += amount;
   }

   /**
    * Takes one weapon 2, 20 of material 11 and 10 of material 12 without checking the counts.
    * Callers must make sure they are sufficient, since nothing here stops at zero.
    */
   void giveSewingSupplies() {
      --this.weaponCount[2];
      this.materialCount[11] -= 20;
      this.materialCount[12] -= 10;
   }

   int getMaterialCount(int index) {
      return this.materialCount[index];
   }

   /**
    * Sets every row to -1 so that no stale entry can match the has/count scans or the kind
    * switches. It also resets the cursor and scroll, and sets the window to size, or to 5 when
    * size is 0.
    */
   void setupRows(int size) {
      int i;
      for(i = 0; i < this.rows.length; ++i) {
         this.rows[i][0] = -1;
         this.rows[i][1] = -1;
         this.rows[i][2] = -1;
      }

      this.cursor = 0;
      this.rowCount = 0;
      if(size == 0) {
         this.visibleRows = 5;
      } else {
         this.visibleRows = size;
      }

      this.scrollTop = 0;
   }

   /**
    * Lists every material with a positive count as kind 0. Up to 17 rows.
    */
   void buildMaterialRows() {
      this.setupRows(0);

      for(int i = 0; i < this.materialCount.length; ++i) {
         if(this.materialCount[i] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 0;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      if(this.rowCount < this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

   }

   /**
    * Uses a 4-row window and lists raw foods 0 to 8 as kind 2, then cooked dishes as kind 4. The
    * same index can appear under both kinds.
    */
   void buildFoodRows() {
      this.setupRows(4);
      int i = 0;

      while(i < this.foodStock.length - 1) {
         if(this.foodStock[i][0] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 2;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }

         ++i;
      }

      for(i = 0; i < this.cookedStock.length; ++i) {
         if(this.cookedStock[i][0] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 4;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      if(this.rowCount < this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

   }

   /**
    * Lists raw foods as kind 2, owned utensils 3, 4, 7 and 8 as kind 3, and weapon 0 as kind 1.
    * These are exactly the tool and weapon indices that the recipes table refers to.
    */
   void buildCookRows() {
      this.setupRows(0);

      for(int i = 0; i < this.foodStock.length - 1; ++i) {
         if(this.foodStock[i][0] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 2;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      if(this.toolCount[3] > 0) {
         this.rows[this.rowCount][0] = 3;
         this.rows[this.rowCount][1] = 3;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.toolCount[4] > 0) {
         this.rows[this.rowCount][0] = 4;
         this.rows[this.rowCount][1] = 3;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.toolCount[7] > 0) {
         this.rows[this.rowCount][0] = 7;
         this.rows[this.rowCount][1] = 3;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.toolCount[8] > 0) {
         this.rows[this.rowCount][0] = 8;
         this.rows[this.rowCount][1] = 3;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.weaponCount[0] > 0) {
         this.rows[this.rowCount][0] = 0;
         this.rows[this.rowCount][1] = 1;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.rowCount < this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

   }

   /**
    * Lists materials as kind 0 and then weapons as kind 1. This is the longest list, with at most
    * 20 rows.
    */
   void buildCraftRows() {
      this.setupRows(0);

      int i;
      for(i = 0; i < this.materialCount.length; ++i) {
         if(this.materialCount[i] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 0;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      for(i = 0; i < this.weaponCount.length; ++i) {
         if(this.weaponCount[i] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 1;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      if(this.rowCount < this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

   }

   /**
    * Puts weapons 0 and 1 first, then every owned tool, then weapon 2 last. All rows are ordered
    * so before handleToolKey.
    */
   void buildToolRows() {
      this.setupRows(0);
      int i = 0;
      if(this.weaponCount[0] > 0) {
         this.rows[this.rowCount][0] = 0;
         this.rows[this.rowCount][1] = 1;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.weaponCount[1] > 0) {
         this.rows[this.rowCount][0] = 1;
         this.rows[this.rowCount][1] = 1;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      for(i = 0; i < this.toolCount.length; ++i) {
         if(this.toolCount[i] > 0) {
            this.rows[this.rowCount][0] = i;
            this.rows[this.rowCount][1] = 3;
            this.rows[this.rowCount][2] = 0;
            ++this.rowCount;
         }
      }

      if(this.weaponCount[2] > 0) {
         this.rows[this.rowCount][0] = 2;
         this.rows[this.rowCount][1] = 1;
         this.rows[this.rowCount][2] = 0;
         ++this.rowCount;
      }

      if(this.rowCount < this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

   }

   /**
    * Half-height confirm box for mode 6. It shows a left confirm button and a right cancel button,
    * which handleKey maps to keys 4 and 5.
    */
   void drawSaveDialog(Graphics g) {
      int width = IslandGameCanvas.SCREEN_WIDTH - 4;
      int height = IslandGameCanvas.SCREEN_HEIGHT / 2;
      this.drawFrame(g, width, height);
      int text1X = (IslandGameCanvas.SCREEN_WIDTH - this.font.stringWidth("是否保存游戏！")) / 2;
      g.setColor(255, 255, 0);
      g.drawString("是否保存游戏！", text1X, height - this.lineHeight, Graphics.LEFT | Graphics.TOP);
      // drawButtons draws only one side for align 0 or 1, so the two calls together give both
      // buttons.
      this.drawButtons(g, "确定", null, 0, height - 2 + height / 2, width);
      this.drawButtons(g, null, "取消", 1, height - 2 + height / 2, width);
   }

   /**
    * Mode 1 and mode 2 draw their confirm panel inside the list method or right after it, so the
    * panel ends up over the list.
    */
   void drawScreen(Graphics g) {
      switch(mode) {
      case 0:
         this.drawOptionBox(g, this.menuItems);
         break;
      case 1:
         this.drawCraftList(g);
         if(this.crafting) {
            this.drawCraftPreview(g);
         }
         break;
      case 2:
         this.drawCookList(g);
         break;
      case 3:
         this.drawFoodList(g);
         break;
      case 4:
         this.drawToolList(g);
         break;
      case 5:
         this.drawMaterials(g);
         break;
      case 6:
         this.drawSaveDialog(g);
      }

   }

   void drawMaterials(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, x2, y2);
      int startX = 8;
      int y = 6;
      this.drawButtons(g, "", "离 开", 1, y2, x2);
      this.drawLines(g, startX, y, this.headers);
      int countX = 72;
      int yCursor = y + this.lineHeight;
      g.setColor(68, 37, 6);
      // Highlight bar for the cursor row. It sits one lineHeight below the headers plus cursor
      // rows further down.
      g.fillRect(startX, yCursor + this.cursor * this.lineHeight, IslandGameCanvas.SCREEN_WIDTH - 2 * startX, this.lineHeight - 1);

      for(int i = this.scrollTop; i < this.scrollTop + this.visibleRows; ++i) {
         int item = this.rows[i][0];
         switch(this.rows[i][1]) {
         // Case 0 falls through to default, so every row, drawn or not, advances yCursor by one
         // line.
         case 0:
            g.setColor(255, 255, 0);
            g.drawString(this.materialNames[item], startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.materialCount[item]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
         case 1:
         case 2:
         case 3:
         default:
            yCursor += this.lineHeight;
         }
      }

      this.drawScrollArrows(g, IslandGameCanvas.SCREEN_HEIGHT);
   }

   void drawFoodList(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, x2, y2);
      int startX = 8;
      int y = 6;
      this.drawButtons(g, "", "离 开", 1, y2, x2);
      this.drawLines(g, startX, y, this.headers);
      int countX = 72;
      int row = y + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(startX, row + this.cursor * this.lineHeight, IslandGameCanvas.SCREEN_WIDTH - 2 * startX, this.lineHeight - 1);

      for(int i = this.scrollTop; i < this.scrollTop + this.visibleRows; ++i) {
         int item = this.rows[i][0];
         switch(this.rows[i][1]) {
         case 0:
         case 1:
         case 3:
         default:
            break;
         case 2:
            g.setColor(255, 255, 0);
            g.drawString(this.foodNames[item], startX + 4, row, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.foodStock[item][0]), startX + 4 + countX, row, Graphics.LEFT | Graphics.TOP);
            break;
         case 4:
            g.setColor(255, 255, 0);
            g.drawString(this.cookedNames[item], startX + 4, row, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.cookedStock[item][0]), startX + 4 + countX, row, Graphics.LEFT | Graphics.TOP);
         }

         row += this.lineHeight;
      }

      // Shows the eat button only for a raw food whose effect column 0 is 1, or for any cooked
      // dish. The same test is used in handleEatKey.
      int idx = this.scrollTop + this.cursor;
      if(this.rows[idx][1] == 2 && this.foodEffects[this.rows[idx][0]][0] == 1 || this.rows[idx][1] == 4) {
         this.drawButtons(g, "食用", "", 0, y2, x2);
      }

      this.drawScrollArrows(g, IslandGameCanvas.SCREEN_HEIGHT);
   }

   void drawToolList(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, x2, y2);
      int startX = 8;
      int y = 6;
      this.drawButtons(g, "", "离 开", 1, y2, x2);
      this.drawLines(g, startX, y, this.headers);
      int countX = 72;
      int row = y + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(startX, row + this.cursor * this.lineHeight, IslandGameCanvas.SCREEN_WIDTH - 2 * startX, this.lineHeight - 1);

      for(int i = this.scrollTop; i < this.scrollTop + this.visibleRows; ++i) {
         int item = this.rows[i][0];
         switch(this.rows[i][1]) {
         case 0:
         case 2:
         default:
            break;
         case 1:
            g.setColor(255, 255, 0);
            g.drawString(this.weaponNames[item], startX + 4, row, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.weaponCount[item]), startX + 4 + countX, row, Graphics.LEFT | Graphics.TOP);
            break;
         case 3:
            g.setColor(255, 255, 0);
            g.drawString(this.toolNames[item], startX + 4, row, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.toolCount[item]), startX + 4 + countX, row, Graphics.LEFT | Graphics.TOP);
         }

         // Only weapons 0..1 and tools 0..2 can be equipped. The marker goes next to the row whose
         // slot matches equippedSlot, using the same mapping as handleToolKey.
         if(this.rows[i][1] == 1 && this.rows[i][0] < 2 || this.rows[i][1] == 3 && this.rows[i][0] < 3) {
            if(this.rows[i][1] == 1 && this.rows[i][0] < 2 && equippedSlot == this.rows[i][0]) {
               this.drawCursor(startX + countX + 24, row, cursorRect[0], g, IslandWorld.objectsImage);
            }

            if(this.rows[i][1] == 3 && this.rows[i][0] < 3 && equippedSlot == this.rows[i][0] + 2) {
               this.drawCursor(startX + countX + 24, row, cursorRect[0], g, IslandWorld.objectsImage);
            }
         }

         row += this.lineHeight;
      }

      // The equip button appears for the same rows handleToolKey can equip.
      if(this.rows[this.cursor + this.scrollTop][1] == 1 && this.rows[this.cursor + this.scrollTop][0] < 2 || this.rows[this.cursor + this.scrollTop][1] == 3 && this.rows[this.cursor + this.scrollTop][0] < 3) {
         this.drawButtons(g, "装 备", "", 0, y2, x2);
      }

      // Tool 4 gets a drink button instead. It uses key 4, like equipping.
      if(this.rows[this.cursor + this.scrollTop][1] == 3 && this.rows[this.scrollTop + this.cursor][0] == 4) {
         this.drawButtons(g, "饮 水", "", 0, y2, x2);
      }

      this.drawScrollArrows(g, IslandGameCanvas.SCREEN_HEIGHT);
   }

   /**
    * Only drawn when there are two or more rows. At the last row only the first region is shown,
    * at the first row only the second, and anywhere in between both.
    */
   void drawScrollArrows(Graphics g, int screenHeight) {
      int x = IslandGameCanvas.SCREEN_WIDTH / 2 - 2;
      int y1 = screenHeight - 16;
      int arrows = 0;
      if(this.rowCount > 1) {
         if(this.scrollTop + this.cursor > 0 && this.scrollTop + this.cursor < this.rowCount - 1) {
            arrows = 2;
         } else if(this.scrollTop + this.cursor == 0) {
            arrows = 1;
         } else if(this.scrollTop + this.cursor == this.rowCount - 1) {
            arrows = 0;
         }

         switch(arrows) {
         case 0:
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, x, y1, -1, this.scrollArrows[0], false);
            break;
         case 1: {
            // The second region sits below the first by its own height plus 2 pixels.
            int y = y1 + (this.scrollArrows[1][3] + 2);
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, x, y, -1, this.scrollArrows[1], false);
            break;
         }
         case 2: {
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, x, y1, -1, this.scrollArrows[0], false);
            int y = y1 + (this.scrollArrows[1][3] + 2);
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, x, y, -1, this.scrollArrows[1], false);
            break;
         }
         default:
            break;
         }

         // Puts the clip back to the full screen for whatever is drawn next.
         g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
      }
   }

   /**
    * Shows the dish selectedRecipe produces, its ingredient names, then its tools and weapons
    * together under one caption. Amounts are not shown.
    */
   void drawRecipeInfo(Graphics g) {
      int width = IslandGameCanvas.SCREEN_WIDTH - 4;
      int height = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, width, height);
      int indentX = 8;
      int titleY = 4;
      this.drawButtons(g, "确定", null, 0, height, width);
      this.drawButtons(g, null, "取消", 1, height, width);
      String cookedName = this.cookedNames[this.selectedRecipe];
      g.setColor(255, 255, 0);
      titleY += 4;
      // The label and the name are centered as one string. The name starts where the label's
      // measured width ends.
      g.drawString("生成：", (IslandGameCanvas.SCREEN_WIDTH - this.font.stringWidth("生成：" + cookedName)) / 2, titleY, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);
      g.drawString(cookedName, (IslandGameCanvas.SCREEN_WIDTH - this.font.stringWidth("生成：" + cookedName)) / 2 + this.font.stringWidth("生成："), titleY, Graphics.LEFT | Graphics.TOP);
      int y = titleY + (this.lineHeight + 8);
      g.setColor(255, 255, 0);
      g.drawString("原料：", indentX, y, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);

      int row;
      for(row = 0; row < this.recipes[this.selectedRecipe][0].length; ++row) {
         // Dividing by 256 drops the amount and leaves the food index, for example 1025 / 256 = 4.
         g.drawString(this.foodNames[this.recipes[this.selectedRecipe][0][row] / 256], indentX + 36, y, Graphics.LEFT | Graphics.TOP);
         y += this.lineHeight;
      }

      g.setColor(255, 255, 0);
      g.drawString("工具：", indentX, y, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);

      for(row = 0; row < this.recipes[this.selectedRecipe][1].length; ++row) {
         g.drawString(this.toolNames[this.recipes[this.selectedRecipe][1][row]], indentX + 36, y, Graphics.LEFT | Graphics.TOP);
         y += this.lineHeight;
      }

      for(row = 0; row < this.recipes[this.selectedRecipe][2].length; ++row) {
         g.drawString(this.weaponNames[this.recipes[this.selectedRecipe][2][row]], indentX + 36, y, Graphics.LEFT | Graphics.TOP);
         y += this.lineHeight;
      }

   }

   void drawCookList(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, x2, y2);
      int startX = 8;
      int y = 6;
      // Align 2 draws the cook and leave labels together.
      this.drawButtons(g, this.actionLabels[0], this.actionLabels[1], 2, y2, x2);
      this.drawLines(g, startX, y, this.headers);
      int countX = 72;
      int yCursor = y + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(startX, yCursor + this.cursor * this.lineHeight, IslandGameCanvas.SCREEN_WIDTH - 2 * startX, this.lineHeight - 1);

      for(int i = this.scrollTop; i < this.scrollTop + this.visibleRows; ++i) {
         int item = this.rows[i][0];
         switch(this.rows[i][1]) {
         case 0:
         default:
            break;
         case 1:
            g.setColor(255, 255, 0);
            g.drawString(this.weaponNames[item] + "(工具)", startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.weaponCount[item]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
            break;
         case 2:
            g.setColor(255, 255, 0);
            g.drawString(this.foodNames[item], startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.foodStock[item][0]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
            break;
         case 3:
            g.setColor(255, 255, 0);
            g.drawString(this.toolNames[item] + "(工具)", startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.toolCount[item]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
         }

         // Rows the player flagged with key 0 or 1 get the cursor sprite beside their count.
         if(this.rows[i][2] == 1) {
            this.drawCursor(startX + countX + 24, yCursor + 2, cursorRect[0], g, IslandWorld.objectsImage);
         }

         yCursor += this.lineHeight;
      }

      if(this.confirming) {
         this.drawRecipeInfo(g);
      }

   }

   /**
    * Shows the product of recipeIndex and the names of its materials and required weapons.
    * ingredientStep picks whether the product name comes from weapons, tools or materials.
    */
   void drawCraftPreview(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      this.drawFrame(g, x2, y2);
      int indentX = 8;
      int lineStartY = 8;
      this.drawButtons(g, "确定", null, 0, y2, x2);
      this.drawButtons(g, null, "取消", 1, y2, x2);
      String productName = null;
      switch(this.ingredientStep) {
      case 0:
         // Example: recipe 2 has slots {1, -1, -1}, so step 0 names weapon 1.
         productName = this.weaponNames[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
         break;
      case 1:
         productName = this.toolNames[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
         break;
      case 2:
         productName = this.materialNames[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
      }

      g.setColor(255, 255, 0);
      int titleY = lineStartY + this.lineHeight;
      g.drawString("生成：", (IslandGameCanvas.SCREEN_WIDTH - this.font.stringWidth("生成：" + productName)) / 2, titleY, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);
      g.drawString(productName, (IslandGameCanvas.SCREEN_WIDTH - this.font.stringWidth("生成：" + productName)) / 2 + this.font.stringWidth("生成："), titleY, Graphics.LEFT | Graphics.TOP);
      int y = titleY + (this.lineHeight + 8);
      g.setColor(255, 255, 0);
      g.drawString("材料：", indentX, y, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);

      int i;
      for(i = 0; i < this.craftRecipes[this.recipeIndex][0].length; ++i) {
         g.drawString(this.materialNames[this.craftRecipes[this.recipeIndex][0][i] / 256], indentX + 36, y, Graphics.LEFT | Graphics.TOP);
         y += this.lineHeight;
      }

      g.setColor(255, 255, 0);
      g.drawString("工具：", indentX, y, Graphics.LEFT | Graphics.TOP);
      g.setColor(255, 255, 255);

      for(i = 0; i < this.craftRecipes[this.recipeIndex][1].length; ++i) {
         // Craft requirements are weapons, listed under the tool caption.
         g.drawString(this.weaponNames[this.craftRecipes[this.recipeIndex][1][i]], indentX + 36, y, Graphics.LEFT | Graphics.TOP);
         y += this.lineHeight;
      }

   }

   /**
    * Draws text in a filled box lineHeight + 3 pixels tall, with a light outline and a dark line
    * on the bottom and right edges.
    */
   void drawLabel(int x, int y, String text, Graphics g) {
      int width = this.font.stringWidth(text) + 4;
      int height = this.lineHeight;
      g.setColor(152, 79, 6);
      g.fillRect(x - 1, y - 1, width + 1, height + 3);
      g.setColor(183, 144, 105);
      g.drawRect(x, y, width, height + 2);
      g.setColor(61, 38, 16);
      g.drawLine(x, y - 1 + height + 3, x + width, y - 1 + height + 3);
      g.drawLine(x + width, y - 1, x + width, y - 1 + height + 3);
      g.setColor(255, 255, 255);
      g.drawString(text, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Align 0 draws left at the left edge, 1 draws right at the right edge, and 2 draws both.
    * Example: with width SCREEN_WIDTH - 4, indent is 2 + 8 = 10. The right label then starts at
    * SCREEN_WIDTH - 10 - textWidth - 2, and its box, being textWidth + 4 wide, ends at
    * SCREEN_WIDTH - 8.
    */
   void drawButtons(Graphics g, String left, String right, int align, int y, int width) {
      int indent = (IslandGameCanvas.SCREEN_WIDTH - width) / 2 + 8;
      int yPos = y - this.lineHeight - 4;
      switch(align) {
      case 0:
         this.drawLabel(indent, yPos, left, g);
         break;
      case 1:
         this.drawLabel(IslandGameCanvas.SCREEN_WIDTH - indent - this.font.stringWidth(right) - 2, yPos, right, g);
         break;
      case 2:
         this.drawLabel(indent, yPos, left, g);
         this.drawLabel(IslandGameCanvas.SCREEN_WIDTH - indent - this.font.stringWidth(right) - 2, yPos, right, g);
      }

   }

   /**
    * region is {x, y, w, h} on the sheet. The clip is set to w × h at the target, and the whole
    * image is shifted so only that region shows. For example cursorRect shows the 7 × 6 area at
    * 129,100.
    */
   void drawCursor(int x, int y, short[] region, Graphics g, Image image) {
      g.setClip(x, y, region[2], region[3]);
      if(image != null) {
         g.drawImage(image, x - region[0], y - region[1], Graphics.LEFT | Graphics.TOP);
      }

      g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
   }

   /**
    * Same layout as drawCookList for materials and weapons. Only kinds 0 and 1 are drawn, which
    * are the kinds buildCraftRows produces.
    */
   void drawCraftList(Graphics g) {
      int x2 = IslandGameCanvas.SCREEN_WIDTH - 4;
      int y2 = IslandGameCanvas.SCREEN_HEIGHT - 4;
      int startX = 8;
      int y = 6;
      this.drawFrame(g, x2, y2);
      this.drawButtons(g, this.actionLabels[0], this.actionLabels[1], 2, y2, x2);
      this.drawLines(g, startX, y, this.headers);
      int countX = 72;
      int yCursor = y + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(startX, yCursor + this.cursor * this.lineHeight, IslandGameCanvas.SCREEN_WIDTH - 2 * startX, this.lineHeight - 1);

      for(int i = this.scrollTop; i < this.scrollTop + this.visibleRows; ++i) {
         int item = this.rows[i][0];
         switch(this.rows[i][1]) {
         case 0:
            g.setColor(255, 255, 0);
            g.drawString(this.materialNames[item], startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.materialCount[item]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
            break;
         case 1:
            g.setColor(255, 255, 0);
            g.drawString(this.weaponNames[item] + "(工具)", startX + 4, yCursor, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.weaponCount[item]), startX + 4 + countX, yCursor, Graphics.LEFT | Graphics.TOP);
            break;
         default:
            break;
         }

         if(this.rows[i][2] == 1) {
            this.drawCursor(startX + countX + 24, yCursor + 2, cursorRect[0], g, IslandWorld.objectsImage);
         }

         yCursor += this.lineHeight;
      }

      this.drawScrollArrows(g, IslandGameCanvas.SCREEN_HEIGHT);
   }

   /**
    * Centers a w by h panel on the screen and draws its beveled border, fill, corner blocks and
    * inner rules. Example: w = SCREEN_WIDTH - 4 gives x = 2.
    */
   void drawFrame(Graphics g, int w, int h) {
      int x = (IslandGameCanvas.SCREEN_WIDTH - w) / 2;
      int y = (IslandGameCanvas.SCREEN_HEIGHT - h) / 2;
      int corner = 4;
      g.setColor(174, 128, 94);
      g.drawLine(x - 1, y - 1, x - 1 + w + 2, y - 1);
      g.setColor(151, 117, 82);
      g.drawLine(x - 1, y - 1, x - 1, y - 1 + h + 2);
      g.setColor(49, 24, 0);
      g.drawLine(x - 1, y - 1 + h + 2, x - 1 + w + 2, y - 1 + h + 2);
      g.setColor(65, 33, 8);
      g.drawLine(x - 1 + w + 2, y - 1, x - 1 + w + 2, y - 1 + h + 2);
      g.setColor(102, 51, 0);
      g.fillRect(x, y, w, h);
      g.setColor(138, 84, 31);
      g.drawRect(x, y, w, h);
      g.drawRect(x + 1, y + 1, w - 2, h - 2);
      g.setColor(150, 85, 19);
      g.fillRect(x, y, corner, corner);
      g.fillRect(x + w - corner, y, corner, corner);
      g.fillRect(x, y + h - corner, corner, corner);
      g.fillRect(x + w - corner, y + h - corner, corner, corner);
      g.setColor(83, 42, 1);
      g.fillRect(x + corner, y + corner / 2, w - 2 * corner, 2);
      g.fillRect(x + corner / 2, y + corner, 2, h - 2 * corner);
      g.fillRect(x + corner, y + corner, 2, 2);
      g.setColor(202, 242, 13);
      g.fillRect(x + 1, y + 1, 2, 2);
      g.fillRect(x + w - 3, y + 1, 2, 2);
      g.fillRect(x + 1, y + h - 3, 2, 2);
      g.fillRect(x + w - 3, y + h - 3, 2, 2);
   }

   /**
    * Centers a half-width box sized to the option count plus 4 pixels of padding top and bottom,
    * and highlights menuIndex.
    */
   void drawOptionBox(Graphics g, String[] options) {
      int padding = 4;
      int margin = 4;
      int width = IslandGameCanvas.SCREEN_WIDTH / 2;
      int height = options.length * this.lineHeight + 2 * padding;
      int left = (IslandGameCanvas.SCREEN_WIDTH - width) / 2;
      int py = (IslandGameCanvas.SCREEN_HEIGHT - height) / 2;
      this.drawFrame(g, width, height);
      int textX = left + margin * 6;
      int yPos = py + padding;

      for(int i = 0; i < options.length; ++i) {
         g.setColor(255, 255, 0);
         if(i == this.menuIndex) {
            g.setColor(68, 37, 6);
            g.fillRect(left + margin, yPos, width - margin * 2 + 2, this.lineHeight);
            // The pointer sprite shifts sideways by world.animIndex, so it moves as that value
            // changes.
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, textX - 8 + this.world.animIndex, yPos + 6, -1, StatusGauges.iconRegions[2], false);
            g.setColor(255, 255, 255);
         }

         g.drawString(options[i], textX, yPos, Graphics.LEFT | Graphics.TOP);
         yPos += this.lineHeight;
      }

   }

   /**
    * Draws the strings on one line left to right, each one 2 pixels after the previous string's
    * measured width.
    */
   void drawLines(Graphics g, int x, int y, String[] lines) {
      int xPos = x;
      g.setColor(255, 255, 255);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], xPos, y, Graphics.LEFT | Graphics.TOP);
         xPos += this.font.stringWidth(lines[i]) + 2;
      }

   }

   /**
    * Key 2 moves up and key 3 moves down, each wrapping around, and key 4 opens the highlighted
    * entry. Each list entry builds its rows before switching mode, so the draw method never reads
    * a stale table.
    */
   void handleMenuKey(int key) {
      switch(key) {
      case 0:
      case 1:
      case 5:
      default:
         break;
      case 2:
         if(this.menuIndex > 0) {
            --this.menuIndex;
         } else {
            this.menuIndex = this.menuItems.length - 1;
         }
         break;
      case 3:
         if(this.menuIndex < this.menuItems.length - 1) {
            ++this.menuIndex;
         } else {
            this.menuIndex = 0;
         }
         break;
      case 4:
         switch(this.menuIndex) {
         case 0:
            this.buildCraftRows();
            mode = 1;
            break;
         case 1:
            this.buildCookRows();
            mode = 2;
            break;
         case 2:
            this.buildToolRows();
            mode = 4;
            break;
         case 3:
            this.buildMaterialRows();
            mode = 5;
            break;
         case 4:
            this.buildFoodRows();
            mode = 3;
            break;
         // Resting takes effect at once: it advances the clock one hour, applies the fixed
         // fatigue, hunger and thirst changes, and closes the menu.
         case 5:
            this.world.addHours(1);
            this.stats.adjust(StatusGauges.FATIGUE, -20);
            this.stats.adjust(StatusGauges.HUNGER, 10);
            this.stats.adjust(StatusGauges.THIRST, 10);
            mode = -1;
            menuOpen = false;
            this.world.showMessages(41);
         }
      }

   }

   /**
    * Handles navigation, equipping, drinking and the return to the option list on key 5.
    */
   void handleToolKey(int key) {
      switch(key) {
      case 0:
      case 1:
      default:
         break;
      case 2:
         this.moveUp();
         break;
      case 3:
         this.moveDown();
         break;
      case 4:
         // Weapons 0 and 1 become slots 0 and 1, and tools 0 to 2 become slots 2 to 4 below. The
         // message number is 48 plus the slot.
         if(this.rows[this.cursor + this.scrollTop][1] == 1 && this.rows[this.cursor + this.scrollTop][0] < 2) {
            equippedSlot = this.rows[this.cursor + this.scrollTop][0];
            this.world.showMessages(48 + equippedSlot);
            menuOpen = false;
            mode = -1;
         }

         if(this.rows[this.cursor + this.scrollTop][1] == 3 && this.rows[this.cursor + this.scrollTop][0] < 3) {
            equippedSlot = 2 + this.rows[this.cursor + this.scrollTop][0];
            this.world.showMessages(48 + equippedSlot);
            menuOpen = false;
            mode = -1;
         }

         // Drinking uses one unit of food 9 and changes stat THIRST by -50. The menu stays open.
         if(this.rows[this.cursor + this.scrollTop][1] == 3 && this.rows[this.cursor + this.scrollTop][0] == 4) {
            if(this.foodStock[9][0] > 0) {
               --this.foodStock[9][0];
               this.stats.adjust(StatusGauges.THIRST, -50);
               this.world.showMessages(54);
            } else {
               this.world.showMessages(19);
            }
         }
         break;
      case 5:
         mode = 0;
      }

   }

   /**
    * Keys 0 and 1 toggle the flag on the cursor row. Key 4 searches for a recipe, and a second key
    * 4 cooks it. Key 5 cancels the confirm step, or goes back to the option list.
    */
   void handleCookKey(int key) {
      switch(key) {
      case 0:
      case 1:
         // Flags start at 0, so 1 - flag alternates between 0 and 1.
         this.rows[this.cursor + this.scrollTop][2] = 1 - this.rows[this.cursor + this.scrollTop][2];
         break;
      case 2:
         this.moveUp();
         break;
      case 3:
         this.moveDown();
         break;
      default:
         break;
      case 4:
         if(!this.confirming) {
            this.findRecipe();
         } else {
            // Cooking adds one dish and restamps the dish's hour, which restarts the age of the
            // whole stack.
            ++this.cookedStock[this.selectedRecipe][0];
            this.cookedStock[this.selectedRecipe][1] = this.world.totalHours();
            this.confirming = false;
            mode = 2;

            // Example: recipe 5 holds 257, 1025 and 769, so one each of foods 1, 4 and 3 is
            // removed.
            for(int ingredient = 0; ingredient < this.recipes[this.selectedRecipe][0].length; ++ingredient) {
               int foodIdx = this.recipes[this.selectedRecipe][0][ingredient] / 256;
               int amount = this.recipes[this.selectedRecipe][0][ingredient] % 256;
               this.foodStock[foodIdx][0] -= amount;
            }

            // Rebuilding clears all flags, so the next dish needs a fresh selection.
            this.buildCookRows();
         }
         break;
      case 5:
         if(this.confirming) {
            this.confirming = false;
            this.buildCookRows();
            mode = 2;
         } else {
            mode = 0;
         }
         break;
      }

   }

   /**
    * Same flow as handleCookKey, but against craftRecipes and materials. The product goes to the
    * weapon, tool or material count chosen by ingredientStep.
    */
   void handleCraftKey(int key) {
      switch(key) {
      case 0:
      case 1:
         this.rows[this.cursor + this.scrollTop][2] = 1 - this.rows[this.cursor + this.scrollTop][2];
         break;
      case 2:
         this.moveUp();
         break;
      case 3:
         this.moveDown();
         break;
      default:
         break;
      case 4:
         if(!this.crafting) {
            this.startCraft();
         } else {
            mode = 1;
            this.crafting = false;
            int row;
            switch(this.ingredientStep) {
            case 0:
               ++this.weaponCount[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
               break;
            case 1:
               ++this.toolCount[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
               if(this.craftRecipes[this.recipeIndex][2][this.ingredientStep] == 6) {
                  // Making tool 6 triggers the world's special hint. Owning tool 6 also raises
                  // hasRoom's capacity.
                  this.world.showSpecialHint();
               }
               break;
            case 2:
               // Producing material 11 adds 20 at once, and any other material adds 1.
               if(this.craftRecipes[this.recipeIndex][2][this.ingredientStep] == 11) {
                  this.materialCount[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]] += 20;
               } else {
                  ++this.materialCount[this.craftRecipes[this.recipeIndex][2][this.ingredientStep]];
               }
            }

            // Example: recipe 6 holds 2916 = 11*256 + 100, so 100 of material 11 is used up.
            for(row = 0; row < this.craftRecipes[this.recipeIndex][0].length; ++row) {
               int materialIdx = this.craftRecipes[this.recipeIndex][0][row] / 256;
               int amount = this.craftRecipes[this.recipeIndex][0][row] % 256;
               this.materialCount[materialIdx] -= amount;
            }

            this.buildCraftRows();
            mode = 1;
         }
         break;
      case 5:
         if(this.crafting) {
            this.crafting = false;
            mode = 1;
            this.buildCraftRows();
         } else {
            mode = 0;
         }
         break;
      }

   }

   /**
    * Takes the first recipe whose foods are all flagged with enough stock, whose tools are all
    * flagged, and whose flagged-weapon and flagged-tool counts match exactly. Extra flagged foods
    * do not block a match. Example: flagging food 0 (with at least 1 in stock) and tool 7 alone
    * matches recipe 0.
    */
   void findRecipe() {
      for(int i = 0; i < this.recipes.length; ++i) {
         if(this.hasFoodAll(i) && this.hasTools(i) && this.countSelectedWeapons() == this.recipes[i][2].length && this.countSelectedTools() == this.recipes[i][1].length) {
            // Recipes 5, 6, 8 and 9 also need at least 3 of food 9. If there is less, the search
            // stops with message 19 rather than trying later recipes.
            if(i != 5 && i != 6 && i != 8 && i != 9 || this.foodStock[9][0] >= 3) {
               this.selectedRecipe = i;
               this.confirming = true;
               return;
            }

            this.world.showMessages(19);
            return;
         }
      }

      // Message 17 is shown when no recipe matches.
      this.world.showMessages(17);
   }

   boolean hasTools(int recipeIdx) {
      for(int i = 0; i < this.recipes[recipeIdx][1].length; ++i) {
         if(!this.hasTool(this.recipes[recipeIdx][1][i])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Scans the whole table. Cleared rows hold -1 and never match.
    */
   boolean hasTool(int toolIdx) {
      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 3 && this.rows[i][0] == toolIdx) {
            return true;
         }
      }

      return false;
   }

   boolean hasFoodAll(int recipeIdx) {
      for(int i = 0; i < this.recipes[recipeIdx][0].length; ++i) {
         if(!this.hasFoodStock(this.recipes[recipeIdx][0][i] / 256, this.recipes[recipeIdx][0][i] % 256)) {
            return false;
         }
      }

      return true;
   }

   /**
    * The stock check uses the live count, so the row's flag alone is not enough.
    */
   boolean hasFoodStock(int foodIdx, int amount) {
      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 2 && this.rows[i][0] == foodIdx && this.foodStock[foodIdx][0] >= amount) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same flagged-row scan as hasFoodStock, for materials of kind 0.
    */
   boolean hasMaterial(int materialIdx, int amount) {
      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 0 && this.rows[i][0] == materialIdx && this.materialCount[materialIdx] >= amount) {
            return true;
         }
      }

      return false;
   }

   boolean hasWeapon(int weaponIdx) {
      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 1 && this.rows[i][0] == weaponIdx) {
            return true;
         }
      }

      return false;
   }

   boolean hasCraftIngredients(int recipeIdx) {
      for(int i = 0; i < this.craftRecipes[recipeIdx][0].length; ++i) {
         if(!this.hasMaterial(this.craftRecipes[recipeIdx][0][i] / 256, this.craftRecipes[recipeIdx][0][i] % 256)) {
            return false;
         }
      }

      return true;
   }

   boolean hasCraftTools(int recipeIdx) {
      for(int i = 0; i < this.craftRecipes[recipeIdx][1].length; ++i) {
         if(!this.hasWeapon(this.craftRecipes[recipeIdx][1][i])) {
            return false;
         }
      }

      return true;
   }

   /**
    * The three counters below feed the exact-count tests in findRecipe and startCraft.
    */
   int countSelectedMaterials() {
      int count = 0;

      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 0) {
            ++count;
         }
      }

      return count;
   }

   int countSelectedWeapons() {
      int count = 0;

      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 1) {
            ++count;
         }
      }

      return count;
   }

   int countSelectedTools() {
      int count = 0;

      for(int i = 0; i < this.rows.length; ++i) {
         if(this.rows[i][2] == 1 && this.rows[i][1] == 3) {
            ++count;
         }
      }

      return count;
   }

   boolean startCraft() {
      for(int i = 0; i < this.craftRecipes.length; ++i) {
         // Uses the non-short-circuit &, so all three left-hand checks run. The recipe needs
         // exactly as many flagged materials as it lists, each with enough stock, plus exactly its
         // listed weapons.
         if(this.hasCraftIngredients(i) & this.countSelectedMaterials() == this.craftRecipes[i][0].length & this.hasCraftTools(i) && this.countSelectedWeapons() == this.craftRecipes[i][1].length) {
            int step = 0;

            // skip to the first product slot that is set
            while(step < this.craftRecipes[i][2].length && this.craftRecipes[i][2][step] == -1) {
               ++step;
            }

            this.crafting = true;
            this.recipeIndex = i;
            // ingredientStep is the product slot: 0 weapon, 1 tool, 2 material. drawCraftPreview
            // and handleCraftKey pick the name table and count array by it.
            this.ingredientStep = step;
            return true;
         }
      }

      // Message 18 is shown when no craft recipe matches. crafting stays false.
      this.world.showMessages(18);
      return false;
   }

   /**
    * Moves the cursor within the window first, and scrolls only when the cursor is already at the
    * top.
    */
   void moveUp() {
      if(this.cursor > 0) {
         --this.cursor;
      } else if(this.scrollTop > 0) {
         --this.scrollTop;
      }

   }

   /**
    * Example: with 7 rows and a 5-row window, the cursor runs 0 to 4, then scrollTop rises to 2 so
    * that row 6 is the last one reachable. With visibleRows 0 nothing moves.
    */
   void moveDown() {
      if(this.cursor + 1 < this.visibleRows) {
         ++this.cursor;
      } else if(this.scrollTop + this.visibleRows < this.rowCount) {
         ++this.scrollTop;
      }

   }

   /**
    * Key 4 eats the selected row, raw or cooked, applies its four stat deltas and rebuilds the
    * list. Rebuilding returns the cursor to the top.
    */
   void handleEatKey(int key) {
      switch(key) {
      case 0:
      case 1:
      default:
         break;
      case 2:
         this.moveUp();
         break;
      case 3:
         this.moveDown();
         break;
      case 4:
         int index = this.scrollTop + this.cursor;
         if(this.rows[index][1] == 2 && this.foodEffects[this.rows[index][0]][0] == 1) {
            int food = this.rows[index][0];
            // abs(nextInt() % 100) lies in 0 to 99. Above 50, food 8 takes row 9's effects and
            // message 13 is shown.
            if(food == 8 && Math.abs(this.random.nextInt() % 100) > 50) {
               ++food;
               this.world.showMessages(13);
            }

            for(int stat = 0; stat < 4; ++stat) {
               this.stats.adjust(stat, this.foodEffects[food][2 + stat]);
            }

            // Decrements the listed item, not the substituted effect row.
            --this.foodStock[this.rows[index][0]][0];
            this.buildFoodRows();
            break;
         }

         if(this.rows[index][1] == 4) {
            int dish = this.rows[index][0];
            // The same roll can swap dish 9 for effect row 10, with message 14.
            if(dish == 9 && Math.abs(this.random.nextInt() % 100) > 50) {
               ++dish;
               this.world.showMessages(14);
            }

            for(int stat = 0; stat < 4; ++stat) {
               this.stats.adjust(stat, this.cookedEffects[dish][stat]);
            }

            --this.cookedStock[this.rows[index][0]][0];
            this.buildFoodRows();
         }
         break;
      case 5:
         mode = 0;
      }

   }

   /**
    * Used for the read-only materials list, where only scrolling and key 5 back to the option list
    * have any effect.
    */
   void handleSimpleKey(int key) {
      switch(key) {
      case 0:
      case 1:
      case 4:
      default:
         break;
      case 2:
         this.moveUp();
         break;
      case 3:
         this.moveDown();
         break;
      case 5:
         mode = 0;
      }

   }

   /**
    * With the menu closed, key 5 opens the option list and nothing else happens on that key. Any
    * other key still goes to the handler for the current mode, so a mode set elsewhere, such as 6,
    * receives keys.
    */
   void handleKey(int key) {
      if(key == 5 && !menuOpen) {
         menuOpen = true;
         mode = 0;
      } else {
         // In the option list key 5 closes the menu. The switch then sees mode -1 and does
         // nothing.
         if(menuOpen && key == 5 && mode == 0) {
            menuOpen = false;
            mode = -1;
         }

         switch(mode) {
         case 0:
            this.handleMenuKey(key);
            break;
         case 1:
            this.handleCraftKey(key);
            break;
         case 2:
            this.handleCookKey(key);
            break;
         case 3:
            this.handleEatKey(key);
            break;
         case 4:
            this.handleToolKey(key);
            break;
         case 5:
            this.handleSimpleKey(key);
            break;
         case 6:
            // On the save prompt, key 5 exits without saving, and key 4 saves through the world
            // and then exits.
            switch(key) {
            case 5:
               CatMID.exitGame();
               return;
            case 4:
               this.world.saveGame();
               CatMID.exitGame();
               return;
            }
         }

      }
   }
}
