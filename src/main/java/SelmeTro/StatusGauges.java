/*
 * Tracks four survival gauges, health, fatigue, hunger and thirst, and draws them as icons with
 * numbers. update, called regularly, raises hunger and thirst every third call and drains health
 * while either is full; addWalkingFatigue does the same for fatigue. adjust clamps a gauge to
 * 0..100. Crossing a warning threshold shows a message through the world once, until the gauge
 * moves back. save and load write and read the four values in index order.
 */
package SelmeTro;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class StatusGauges {

    public static final int HEALTH = 0;
    public static final int FATIGUE = 1;
    public static final int HUNGER = 2;
    public static final int THIRST = 3;
    
    /**
     * Indexed by the HEALTH..THIRST constants; health starts full, the others empty.
     */
    private int[] values = new int[]{100, 0, 0, 0};
    /**
     * tick and counter count calls; the action happens on the call after they reach their limit of
     * 2, so on every third call.
     */
    private int tick = 0;
    private int tickInterval = 2;
    private int counter = 0;
    private int counterLimit = 2;
    /**
     * Clip rectangles in the objects image for the four gauge icons, in gauge order; DialogBox
     * also draws entry 0 on its frame.
     */
    public static short iconRegions[][] = {
        {125, 111, 11, 11},
        {122, 133, 10, 10},
        {123, 123, 10, 10},
        {111, 134, 10, 10}
    };
    private IslandWorld game;
    /**
     * One flag per gauge so its warning message shows once per crossing.
     */
    private boolean alerted[] = new boolean[]{false, false, false, false};

    public StatusGauges(IslandWorld game) {
        this.game = game;
    }

    /**
     * Sets fixed values that differ from the field defaults; alert flags are left unchanged.
     */
    void resetValues() {
        this.values[0] = 60;
        this.values[1] = 50;
        this.values[2] = 40;
        this.values[3] = 30;
    }

    /**
     * Writes the four values in index order, matching load; a write error ends saving silently.
     */
    void save(DataOutputStream output) {
        try {
            for (int i = 0; i < this.values.length; ++i) {
                output.writeInt(this.values[i]);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * A read error stops the loop, keeping the old values for gauges not yet read.
     */
    void load(DataInputStream input) {
        try {
            for (int i = 0; i < this.values.length; ++i) {
                this.values[i] = input.readInt();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Alerts test the value before amount is applied, so a crossing is reported on the following
     * call. A flag re-arms only once the value is strictly back past 20 or 80.
     */
    void adjust(int gauge, int amount) {
        switch (gauge) {
            case 0: {
                if (this.values[0] < 20 && !this.alerted[0]) {
                    this.alerted[0] = true;
                    this.game.showMessages(57);
                }
                if (this.values[0] > 20 && this.alerted[0]) {
                    this.alerted[0] = false;
                }
                break;
            }
            case 1: {
                if (this.values[1] > 80 && !this.alerted[1]) {
                    this.alerted[1] = true;
                    this.game.showMessages(58);
                }
                if (this.values[1] < 80 && this.alerted[1]) {
                    this.alerted[1] = false;
                }
                break;
            }
            case 2: {
                if (this.values[2] > 80 && !this.alerted[2]) {
                    this.alerted[2] = true;
                    this.game.showMessages(59);
                }
                if (this.values[2] < 80 && this.alerted[2]) {
                    this.alerted[2] = false;
                }
                break;
            }
            case 3: {
                if (this.values[3] > 80 && !this.alerted[3]) {
                    this.alerted[3] = true;
                    this.game.showMessages(60);
                }
                if (this.values[3] < 80 && this.alerted[3]) {
                    this.alerted[3] = false;
                }
                break;
            }
        }
        this.values[gauge] = this.values[gauge] + amount;
        if (this.values[gauge] > 100) {
            this.values[gauge] = 100;
        }
        if (this.values[gauge] < 0) {
            this.values[gauge] = 0;
        }
    }

    int getValue(int gauge) {
        return this.values[gauge];
    }

    /**
     * Refuses an amount that would bring fatigue to 100 or more: it returns true and changes
     * nothing, so with fatigue 95 and amount 5 the value stays 95.
     */
    boolean addFatigue(int amount) {
        if (this.values[1] + amount >= 100) {
            return true;
        }
        this.values[1] = this.values[1] + amount;
        if (this.values[1] > 80 && !this.alerted[1]) {
            this.alerted[1] = true;
            this.game.showMessages(58);
        }
        return false;
    }

    /**
     * Fatigue rises only every third call; when fatigue, hunger or thirst is at 100, health drops
     * by 1. Returns false only when health is already 0 at that point.
     */
    boolean addWalkingFatigue(int amount) {
        if (this.counter < this.counterLimit) {
            ++this.counter;
        } else {
            this.counter = 0;
            this.values[1] = this.values[1] + amount;
            if (this.values[1] > 80 && !this.alerted[1]) {
                this.alerted[1] = true;
                this.game.showMessages(58);
            }
            if (this.values[1] > 100) {
                this.values[1] = 100;
            }
            if (this.values[1] == 100 || this.values[2] == 100 || this.values[3] == 100) {
                if (this.values[0] <= 0) {
                    return false;
                }
                if (this.values[0] < 20 && !this.alerted[0]) {
                    this.alerted[0] = true;
                    this.game.showMessages(57);
                }
                this.values[0] = this.values[0] - 1;
            }
        }
        return true;
    }

    /**
     * Returns false only when a full hunger or thirst finds health already at 0.
     */
    boolean update() {
        if (this.tick < this.tickInterval) {
            ++this.tick;
        } else {
            this.tick = 0;
            // i runs 1..2, so only gauges 2 and 3 rise here. Gauge 1 rises only through
            // addWalkingFatigue and addFatigue.
            for (int i = 1; i < this.values.length - 1; ++i) {
                this.adjust(i + 1, 1);
            }
            // Checked after the rise, so a gauge reaching 100 on this call costs health at once.
            if (this.values[2] == 100 || this.values[3] == 100) {
                if (this.values[0] <= 0) {
                    return false;
                }
                this.values[0] = this.values[0] - 1;
                if (this.values[0] < 20 && !this.alerted[0]) {
                    this.alerted[0] = true;
                    this.game.showMessages(57);
                }
            }
        }
        return true;
    }

    /**
     * Each gauge takes a quarter of the screen width, icon at 4 + i * width / 4 and number 22
     * pixels to its right, so a 176-pixel screen puts icons at 4, 48, 92 and 136.
     */
    void paint(Graphics g) {
        int left = 4;
        g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
        int i = 0;
        while (i < this.values.length) {
            IslandWorld.drawSprite(g, IslandWorld.objectsImage, left + i * IslandGameCanvas.SCREEN_WIDTH / 4, IslandGameCanvas.SCREEN_HEIGHT - 8, -1, StatusGauges.iconRegions[i], false);
            IslandWorld.drawNumber(left + i * IslandGameCanvas.SCREEN_WIDTH / 4 + 22, IslandGameCanvas.SCREEN_HEIGHT - 12, g, Integer.toString(this.values[i]), 8);
            ++i;
        }
        g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
    }
}
