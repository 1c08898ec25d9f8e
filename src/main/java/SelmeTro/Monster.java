/*
 * A creature on a 24-pixel tile grid that idles, wanders or chases, with per-type stats, speed and
 * sprite animation. spawn places it and sets its hit points and step deltas. updateAI, called each
 * tick, switches between idle and moving, walking one tile at a time in stepSize-pixel moves and
 * asking the world whether the tile ahead is walkable. Aggressive types turn toward a nearby
 * player, and sharing a tile hurts the player. takeDamage kills it and hands out food through the
 * world, and paint draws the current frame offset by the camera.
 */
package SelmeTro;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Monster {

    private Random random = new Random();
    // sprite clip rectangles per monster type
    private short[][][] spriteFrames = new short[][][]{
        {
            {74, 18, 21, 14}, {53, 16, 21, 16}, {53, 0, 21, 14}, {74, 0, 21, 16},
            {76, 32, 13, 16}, {48, 52, 13, 25}, {48, 32, 13 + 2, 20}, {63, 32, 13, 16}
        },
        {
            {61, 65, 18, 19}, {79, 64, 18, 20}, {97, 65, 17, 19},
            {63, 85, 18, 19}, {81, 84, 18, 20}, {63, 106, 18, 19},
            {114, 64, 11, 22}, {125, 64, 11, 22},
            {100, 86, 11, 22}, {111, 86, 11, 22}
        },
        {
            {0, 81, 20, 14}, {20, 81, 21, 14}, {41, 81, 22, 14},
            {0, 111, 22, 15}, {21, 111, 22, 14}, {42, 111, 22, 14},
            {30, 95, 21 - 6, 16}, {51 - 6, 95, 21 - 6, 16},
            {0, 95, 15, 16}, {15, 95, 15, 16}

        },
        {
            {63, 48, 18 + 1, 16}, {100, 49, 18, 15}, {118, 49, 18, 15},
            {82, 48, 18, 15}, {89, 33, 18, 15}, {107, 33, 18 + 1, 16},
            {96, 16, 11, 17}, {107, 16, 11 + 2, 17}, {120, 16, 11, 17},
            {95, 0, 13, 16}, {108, 0, 13, 16}, {121, 0, 13, 16}
        }
    };
    /**
     * Index into spriteFrames[type], set by nextFrame from animFrames; paint skips any index out
     * of range.
     */
    private int frame = 0;
    /**
     * Position within the current direction's animation sequence.
     */
    private int frameStep = 0;
    // frame sequences per monster type and direction
    private int[][][] animFrames = new int[][][]{
        {{0, 1}, {2, 3}, {4, 5}, {6, 7}
        },
        {{0, 1, 2, 1},
        {3, 4, 5, 4},
        {6, 7},
        {8, 9}
        },
        {{0, 1, 2, 1},
        {3, 4, 5, 4},
        {6, 7},
        {8, 9}
        },
        {{0, 1, 2, 1},
        {3, 4, 5, 4},
        {6, 7, 8, 7},
        {9, 10, 11, 10}
        }
    };
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MOVING = 1;
    public static final byte STATE_DEAD = 2;
    /**
     * A monster stays dead and undrawn until spawn is called.
     */
    private int state = STATE_DEAD;
    private int type = 0;
    private int direction = 0;
    private byte[][] typeData = new byte[][]{
        // damageOnContact, hp, meatReward, aggressive
        {1, 20, 1, 0},
        {5, 60, 2, 0},
        {30, 120, 4, 1},
        {10, 60, 1, 1},};
    private int posX;
    private int posY;
    private int stepSize = 6;
    /**
     * Direction index 0 moves left, 1 right, 2 up, 3 down; spawn rewrites these with the type's
     * speed.
     */
    private int[] dirDx = new int[]{-this.stepSize, this.stepSize, 0, 0};
    private int[] dirDy = new int[]{0, 0, -this.stepSize, this.stepSize};
    private int stepProgress = 0;
    private int tileSize = 24;
    private int idleCounter = 0;
    private IslandWorld game;
    /**
     * Idle ticks before random wandering starts; a negative value means wander at once.
     */
    private int idleTimer = 360;
    private int hp = 0;
    private int lastX;
    private int lastY;
    /**
     * Distance in pixels from lastX/lastY after which a move ends and the monster goes idle.
     */
    private int reachDistance;
    /**
     * Pixels per move by type; each divides the 24-pixel tile, so a tile takes 3, 4, 6 or 6 moves.
     */
    private int[] speedByType = new int[]{8, 6, 4, 4};

    public Monster(IslandWorld game) {
        this.game = game;
    }

    void spawn(int type, int x, int y, int reach) {
        this.type = type;
        // Tile coordinates become pixels, with y offset by half a tile, so tile (2, 3) gives (48,
        // 84).
        this.lastX = this.posX = x * this.tileSize;
        this.lastY = this.posY = y * this.tileSize + this.tileSize/2;
        this.reachDistance = reach * this.tileSize;
        this.state = STATE_IDLE;
        this.idleTimer = 360;
        this.hp = this.typeData[this.type][1];
        this.stepSize = this.speedByType[this.type];
        this.dirDx[0] = -this.stepSize;
        this.dirDx[1] = this.stepSize;
        this.dirDy[2] = -this.stepSize;
        this.dirDy[3] = this.stepSize;
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return this.state;
    }

    int getX() {
        return this.posX;
    }

    int getY() {
        return this.posY;
    }

    /**
     * When a direction change leaves frameStep at or past the new sequence's last index, the else
     * branch restarts it at 0.
     */
    void nextFrame() {
        if (this.frameStep < this.animFrames[this.type][this.direction].length - 1) {
            ++this.frameStep;
        } else {
            this.frameStep = 0;
        }
        this.frame = this.animFrames[this.type][this.direction][this.frameStep];
    }

    void takeDamage(int damage) {
        if (this.state == STATE_IDLE) {
            // Being hit ends the idle wait, so the next updateAI picks a random direction.
            this.idleTimer = -1;
        }
        this.hp -= damage;
        System.out.println("hurt:" + String.valueOf(damage));
        if (this.hp <= 0) {
            this.state = STATE_DEAD;
            // Meat goes to the inventory only if it has room for one item; otherwise the world
            // drops it.
            if (this.game.inventory.hasRoom(1)) {
                this.game.showMessages(32 + this.type);
                this.game.addFood(0, this.typeData[this.type][2]);
                System.out.println("meat:" + String.valueOf(this.typeData[this.type][2]));
                if (this.type == 2) {
                    this.game.addTusk(7);
                }
            } else {
                this.game.dropMeat();
            }
        }
    }

    void touchPlayer() {
        int playerX = this.game.getPlayerX();
        int playerY = this.game.getPlayerY();
        // Same tile by integer division: x 50 and x 60 are both tile 2.
        if (playerX / this.tileSize == this.posX / this.tileSize && playerY / this.tileSize == this.posY / this.tileSize) {
            this.game.hurtPlayer(this.typeData[this.type][0]);
        }
    }

    /**
     * Only aggressive types near the player chase: the larger axis gap picks the direction, and
     * lastX/lastY reset so reach is measured from here.
     */
    boolean tryChasePlayer() {
        if (this.typeData[this.type][3] != 1 || !this.game.isNearPlayer(this.posX, this.posY)) {
            return false;
        }
        int playerX = this.game.getPlayerX();
        int playerY = this.game.getPlayerY();
        this.state = STATE_MOVING;
        if (Math.abs(this.posX - playerX) > Math.abs(this.posY - playerY)) {
            this.direction = this.posX > playerX ? 0 : 1;
        } else {
            this.direction = this.posY > playerY ? 2 : 3;
        }
        this.lastX = this.posX;
        this.lastY = this.posY;
        return true;
    }

    /**
     * True once either axis has moved reachDistance pixels or more from lastX/lastY.
     */
    boolean hasMovedFar() {
        if (Math.abs(this.lastX - this.posX) < this.reachDistance && Math.abs(this.lastY - this.posY) < this.reachDistance) {
            return false;
        }
        return true;
    }

    void updateAI() {
        switch (this.state) {
            case STATE_IDLE: {
                // A move that starts from rest measures its reach from here, as a chase does.
                this.lastX = this.posX;
                this.lastY = this.posY;
                if (this.tryChasePlayer()) {
                    return;
                }
                if (this.idleTimer < 0) {
                    // Math.abs of nextInt() % 4 gives 0 to 3, one of the four directions.
                    this.direction = Math.abs(this.random.nextInt() % 4);
                    // The check looks one whole tile ahead: tileSize * dirDx / stepSize is ±24
                    // whatever the speed, for example 24 * -6 / 6 = -24.
                    if (this.game.isWalkable(this.posX + this.tileSize * this.dirDx[this.direction] / this.stepSize, this.posY + this.tileSize * this.dirDy[this.direction] / this.stepSize)) {
                        this.state = STATE_MOVING;
                        return;
                    }
                } else {
                    --this.idleTimer;
                }
                // Near the player a random step is tried even while the idle timer still runs.
                if (this.game.isNearPlayer(this.posX, this.posY)) {
                    this.direction = Math.abs(this.random.nextInt() % 4);
                    if (this.game.isWalkable(this.posX + this.tileSize * this.dirDx[this.direction] / this.stepSize, this.posY + this.tileSize * this.dirDy[this.direction] / this.stepSize)) {
                        this.state = STATE_MOVING;
                    }
                }
                this.tryChasePlayer();
                return;
            }
            case STATE_MOVING: {
                if (this.hasMovedFar()) {
                    this.state = STATE_IDLE;
                    return;
                }
                this.nextFrame();
                // Mid-tile: keep sliding by stepSize until stepProgress reaches a full tile.
                if (this.stepProgress < this.tileSize) {
                    this.posX += this.dirDx[this.direction];
                    this.posY += this.dirDy[this.direction];
                    this.stepProgress += this.stepSize;
                    return;
                }
                // On a tile boundary, contact, chase and reach are checked before the next tile
                // begins.
                this.stepProgress = 0;
                this.touchPlayer();
                if (this.tryChasePlayer()) {
                    return;
                }
                if (this.hasMovedFar()) {
                    this.state = STATE_IDLE;
                    return;
                }
                int nextX = this.posX + this.tileSize * this.dirDx[this.direction] / this.stepSize;
                int nextY = this.posY + this.tileSize * this.dirDy[this.direction] / this.stepSize;
                if (this.game.isWalkable(nextX, nextY)) {
                    // A remainder of 96 to 99 out of 0 to 99, about 4 boundaries in 100, stops the
                    // walk in a new direction.
                    if (Math.abs(this.random.nextInt() % 100) > 95) {
                        this.direction = Math.abs(this.random.nextInt() % 4);
                        this.state = STATE_IDLE;
                        return;
                    }
                    // This move already counts toward the new tile, so stepProgress restarts at
                    // stepSize, not 0.
                    this.posX += this.dirDx[this.direction];
                    this.posY += this.dirDy[this.direction];
                    this.stepProgress += this.stepSize;
                    return;
                }
                this.state = STATE_IDLE;
                // After a blocked tile, about 9 times in 100 the idle wait is set to 50 to 99
                // ticks.
                if (Math.abs(this.random.nextInt() % 100) > 90) {
                    this.idleTimer = 50 + Math.abs(this.random.nextInt() % 50);
                }
                return;
            }
        }
    }

    void paint(Graphics g) {
        if (this.state != STATE_DEAD && IslandWorld.objectsImage != null && this.frame < this.spriteFrames[this.type].length) {
            // World pixels are shifted by the camera offset to get screen pixels.
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, this.posX + this.game.getCameraX(), this.posY + this.game.getCameraY(), -1, this.spriteFrames[this.type][this.frame], false);
        }
    }
}
