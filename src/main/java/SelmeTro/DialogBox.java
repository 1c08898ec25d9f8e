/*
 * Draws a framed text panel and pages a list of text lines through it. start loads the lines and
 * calls wrapText, which fills up to maxRows rows from charIndex onward. advance with key 5 shows
 * the next page, then the next line, and after the last line clears the box and acts on the return
 * state given to start. Bracketed three-character tags in the text either move the box (P, Q) or
 * pick a colour from swatches while painting. The box sets and clears the shared
 * GameState.menuOpen flag.
 */
package SelmeTro;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DialogBox {

    /**
     * RGB triples picked by colour tags: the letter after '[' minus 'A' is the index, so "[C]"
     * gives 2; the last row is the colour each paint starts with.
     */
    private short swatches[][] = {
        {255, 255, 255}, 
        {127, 127, 127},
        {255, 0, 0},
        {0, 255, 0}, 
        {0, 0, 255}, 
        {255, 255, 0}
    };
    private String[] lines = null;
    private boolean idle = true;
    private int topPad = 6;
    private int margin = 4;
    private int boxWidth;
    private int boxHeight;
    private Font font;
    private int lineHeight = 0;
    private int boxX = 0;
    private int textY = 0;
    /**
     * Position in the current line where the next page starts; wrapText leaves it after the last
     * character it placed, so each call continues from there.
     */
    private int charIndex = 0;
    private int lineLength = 0;
    private int maxRows = 0;
    private StringBuffer[] rows = null;
    /**
     * 0 puts the box at the bottom of the screen, any other value near the top.
     */
    private int mode = 0;
    private int lineIndex = 0;
    private int lineCount = 0;
    private int scrollX = -IslandGameCanvas.SCREEN_WIDTH;
    private int scrollStep = 0;
    /**
     * Value given to start, used by advance once the last line is dismissed to choose a follow-up
     * action.
     */
    private int returnState = 0;
    private IslandWorld game;
    private boolean wasBusy = false;

    public DialogBox(Font font, IslandWorld game) {
        this.boxWidth = IslandGameCanvas.SCREEN_WIDTH - 4;
        this.boxHeight = IslandGameCanvas.SCREEN_HEIGHT / 3;
        this.game = game;
        this.font = font;
        this.lineHeight = this.font.getHeight() + 2;
        this.boxX = (IslandGameCanvas.SCREEN_WIDTH - this.boxWidth) / 2;
        this.textY = IslandGameCanvas.SCREEN_HEIGHT - this.boxHeight - 2 + 4;
        // Rows that fit after the top and bottom margins: with a screen height of 180 and a font
        // height of 12, boxHeight is 60, lineHeight 14 and maxRows (60 - 8) / 14 = 3.
        this.maxRows = (this.boxHeight - this.margin * 2) / this.lineHeight;
    }

    boolean isIdle() {
        return this.idle;
    }

    void setMode(int mode) {
        this.mode = mode;
        this.layoutByMode();
    }

    void layoutByMode() {
        if (this.mode == 0) {
            this.textY = IslandGameCanvas.SCREEN_HEIGHT - this.boxHeight - 2;
        } else {
            this.textY = this.margin - 2;
        }
    }

    /**
     * Needs a non-empty text array, since the first line's length is read at once. wasBusy records
     * whether menuOpen was already set before this dialog set it.
     */
    void start(String[] text, int returnState) {
        this.returnState = returnState;
        this.scrollX = 0;
        this.scrollStep = 0;
        if (GameState.menuOpen) {
            this.wasBusy = true;
        }
        GameState.menuOpen = true;
        this.idle = false;
        this.lines = text;
        this.charIndex = 0;
        this.lineIndex = 0;
        this.lineCount = this.lines.length;
        this.lineLength = this.lines[this.lineIndex].length();
        this.wrapText();
    }

    void startAgain(String[] text, int returnState) {
        this.returnState = returnState;
        this.scrollX = 0;
        this.scrollStep = 0;
        if (GameState.menuOpen) {
            this.wasBusy = true;
        }
        GameState.menuOpen = true;
        this.idle = false;
        this.lines = text;
        this.charIndex = 0;
        this.lineIndex = 0;
        this.lineCount = this.lines.length;
        this.lineLength = this.lines[this.lineIndex].length();
        this.wrapText();
    }

    /**
     * Brings a negative scrollX toward 0 with a step that grows by one each call: from -10 it goes
     * -10, -9, -7, -4, then 0 once the next step would reach or pass 0. start sets scrollX to 0,
     * so after it nothing moves.
     */
    void scrollText() {
        if (!this.idle) {
            if (this.scrollX + this.scrollStep < 0) {
                this.scrollX += this.scrollStep;
                ++this.scrollStep;
            } else {
                this.scrollX = 0;
            }
        }
    }

    /**
     * rows is null once the last line is dismissed, so this should only run while isIdle() is
     * false.
     */
    void paint(Graphics g) {
        g.setFont(this.font);
        this.drawFrame(g, this.boxX, this.boxWidth, this.boxHeight);
        int swatch = this.swatches.length - 1;
        g.setColor(this.swatches[swatch][0], this.swatches[swatch][1], this.swatches[swatch][2]);
        for (int i = 0; i < this.rows.length; ++i) {
            int x = this.boxX + this.margin;
            String string = this.rows[i].toString();
            for (int j = 0; j < string.length(); ++j) {
                int code;
                // "[A]".."[F]" switch the text colour
                if (string.charAt(j) == '[' && string.charAt(j + 2) == ']') {
					code = string.charAt(j + 1) - 'A';
                    // Letters past the last swatch fall back to swatch 0, so "[Z]" gives 25 and
                    // draws in the first colour.
                    if (code > this.swatches.length - 1) {
                        code = 0;
                    }
                    g.setColor(this.swatches[code][0], this.swatches[code][1], this.swatches[code][2]);
                    // Skips the letter and closing bracket; the loop's own increment then steps
                    // past the tag.
                    j += 2;
                    continue;
                }
                code = string.charAt(j);
                // Each character sits at its own x, advanced by the font's width of that
                // character, and is shifted by scrollX together with the frame.
                g.drawChar((char)code, x + this.scrollX, this.textY + this.lineHeight * i + this.topPad + 2, Graphics.LEFT | Graphics.TOP);
                x += this.font.charWidth((char)code);
            }
        }
    }

    /**
     * Rebuilds maxRows empty rows and fills them from charIndex, starting a new row when the
     * running width passes the inner width; words may be split across rows. It stops when the line
     * ends or the rows are full.
     */
    void wrapText() {
        char ch;
        if (this.rows != null) {
            for (int i = 0; i < this.rows.length; ++i) {
                this.rows[i] = null;
            }
            this.rows = null;
        }
        this.rows = new StringBuffer[this.maxRows];
        int index = 0;
        while (index < this.maxRows) {
            this.rows[index] = new StringBuffer();
            ++index;
        }
        int lineEnd = this.lines[this.lineIndex].length();
        int row = 0;
        // Width starts at 8 instead of 0, which takes 8 pixels off the room counted for each row.
        int width = 8;
        while (this.charIndex < lineEnd) {
            if (this.lines[this.lineIndex].charAt(this.charIndex) == '[' && this.lines[this.lineIndex].charAt(this.charIndex + 2) == ']') {
                // "[P]" and "[Q]" place the box at the bottom or the top, other tags are kept for paint
                if (this.lines[this.lineIndex].charAt(this.charIndex + 1) == 'P' || this.lines[this.lineIndex].charAt(this.charIndex + 1) == 'Q') {
                    if (this.lines[this.lineIndex].charAt(this.charIndex + 1) == 'P') {
                        this.setMode(0);
                    } else {
                        this.setMode(1);
                    }
                    this.charIndex += 3;
                    continue;
                }
                // Colour tags are copied whole and add no width, since paint draws nothing for
                // them.
                for (int i = 0; i < 3; ++i) {
                    ch = this.lines[this.lineIndex].charAt(this.charIndex);
                    this.rows[row].append(ch);
                    ++this.charIndex;
                }
                continue;
            }
            // A character is added while the width so far is within the inner width, so the last
            // one on a row may reach past it by up to its own width.
            if (width <= this.boxWidth - this.margin * 2) {
                ch = this.lines[this.lineIndex].charAt(this.charIndex);
                this.rows[row].append(ch);
                width += this.font.charWidth(ch);
                ++this.charIndex;
                continue;
            }
            // The current character is not consumed here; it is retried on the next row.
            width = 8;
            // Leaving with the rows full keeps charIndex below the line's length, which advance
            // reads as another page remaining.
            if (++row >= this.maxRows) break;
        }
    }

    void clear() {
        this.lines = null;
        this.idle = true;
    }

    /**
     * Only key 5 does anything; every other value, including 0, is ignored.
     */
    void advance(int key) {
        switch (key) {
            case 0: {
                break;
            }
            case 5: {
                // Text is left on the current line, so wrapText continues from charIndex to build
                // the next page.
                if (this.charIndex < this.lineLength) {
                    this.wrapText();
                    break;
                }
                if (this.lineIndex < this.lineCount - 1) {
                    ++this.lineIndex;
                    this.lineLength = this.lines[this.lineIndex].length();
                    this.charIndex = 0;
                    this.wrapText();
                    break;
                }
                if (this.rows != null) {
                    for (int i = 0; i < this.rows.length; ++i) {
                        this.rows[i] = null;
                    }
                    this.rows = null;
                }
                this.lines = null;
                this.idle = true;
                // menuOpen and GameState.mode stay set when an item is pending while the menu is
                // open, or for return states 17 and 18.
                if ((IslandWorld.pendingItem == -1 || !GameState.menuOpen) && this.returnState != 17 && this.returnState != 18) {
                    GameState.menuOpen = false;
                    GameState.mode = -1;
                }
                this.wasBusy = false;
                // Runs after the flags above, so cases that set menuOpen to true keep the menu
                // open.
                switch (this.returnState) {
                    case 22: 
                    case 23: {
                        if (this.game.allQuestsDone()) {
                            this.game.showMessages(42);
                        }
                        break;
                    }
                    case 24: {
                        this.game.carryCastawayToHut();
                        break;
                    }
                    case 31: {
                        if (this.game.allQuestsDone()) {
                            this.game.showMessages(43);
                        }
                        break;
                    }
                    case 39: {
                        IslandWorld.sceneDone = true;
                        break;
                    }
                    case 42: 
                    case 43: {
                        IslandWorld.titleScreen = true;
                        GameState.menuOpen = true;
                        break;
                    }
                    case 61: 
                    case 62: {
                        IslandWorld.sceneDone = true;
                        break;
                    }
                    case 100: 
                    case 101: 
                    case 102: 
                    case 103: 
                    case 104: 
                    case 105: 
                    case 106: 
                    case 107: 
                    case 108: 
                    case 109: 
                    case 110: {
                        // Return states 100 to 110 map to pending item 0 to 10; for example 104
                        // gives item 4.
                        IslandWorld.pendingItem = (byte)(this.returnState - 100);
                        GameState.menuOpen = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the panel at textY, shifted by scrollX like the text: a one-pixel bevel outside the
     * rectangle, a filled body with a double border, margin-sized corner squares, inner strips, a
     * corner icon from StatusGauges.iconRegions[0] and small corner dots.
     */
    void drawFrame(Graphics g, int x, int width, int height) {
        x += this.scrollX;
        g.setColor(174, 128, 94);
        g.drawLine(x - 1, this.textY - 1, x - 1 + width + 2, this.textY - 1);
        g.setColor(151, 117, 82);
        g.drawLine(x - 1, this.textY - 1, x - 1, this.textY - 1 + height + 2);
        g.setColor(49, 24, 0);
        g.drawLine(x - 1, this.textY - 1 + height + 2, x - 1 + width + 2, this.textY - 1 + height + 2);
        g.setColor(65, 33, 8);
        g.drawLine(x - 1 + width + 2, this.textY - 1, x - 1 + width + 2, this.textY - 1 + height + 2);
        g.setColor(102, 51, 0);
        g.fillRect(x, this.textY, width, height);
        g.setColor(138, 84, 31);
        g.drawRect(x, this.textY, width, height);
        g.drawRect(x + 1, this.textY + 1, width - 2, height - 2);
        g.setColor(150, 85, 19);
        g.fillRect(x, this.textY, this.margin, this.margin);
        g.fillRect(x + width - this.margin, this.textY, this.margin, this.margin);
        g.fillRect(x, this.textY + height - this.margin, this.margin, this.margin);
        g.fillRect(x + width - this.margin, this.textY + height - this.margin, this.margin, this.margin);
        g.setColor(83, 42, 1);
        g.fillRect(x + this.margin, this.textY + this.margin / 2, width - 2 * this.margin, 2);
        g.fillRect(x + this.margin / 2, this.textY + this.margin, 2, height - 2 * this.margin);
        g.fillRect(x + this.margin, this.textY + this.margin, 2, 2);
        IslandWorld.drawSprite(g, IslandWorld.objectsImage, x + width + this.margin / 2 - 8, this.textY + height + this.margin / 2 - 8, -1, StatusGauges.iconRegions[0], false);
        g.setColor(202, 242, 13);
        g.fillRect(x + 1, this.textY + 1, 2, 2);
        g.fillRect(x + width - 3, this.textY + 1, 2, 2);
        g.fillRect(x + 1, this.textY + height - 3, 2, 2);
        g.fillRect(x + width - 3, this.textY + height - 3, 2, 2);
    }
}
