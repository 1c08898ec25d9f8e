/*
 * A full-screen game canvas that owns a background thread, a state machine and a pop-up menu. The
 * constructor starts `run`, which paces ticks at `frameDelay` ms and calls `updateScene`. That
 * method moves `state` from a loading splash to a menu screen and then into play in `IslandWorld`.
 * `paint` draws whichever screen `state` names and lays the menu over it. Key presses go first to
 * the menu, whose choice becomes an action number (1 to 6). Keys the menu does not consume go to
 * the scene as an index into `keyCodes`. `keyPressed` and the menu-screen branch of `updateScene`
 * both lock on this canvas, so the menu state they share changes in one step.
 */
package SelmeTro;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class IslandGameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final byte ACTION_CONTINUE = 1;
    public static final byte ACTION_NEW_GAME = 2;
    public static final byte ACTION_HELP = 3;
    public static final byte ACTION_SAVE = 4;
    public static final byte ACTION_CREDITS = 5;
    public static final int ACTION_QUIT = 6;

    /**
     * The order must match the ACTION_ constants, because `toggleMenu` returns the selected index
     * plus one: index 0 gives ACTION_CONTINUE and index 5 gives ACTION_QUIT.
     */
    private String[] menuItems = {"继续游戏", "新游戏", "帮助", "保存游戏", "制作组", "退出"};
    // arrow and soft key codes followed by keys 1, 2 and *; the index is passed to the scene
    private int[] keyCodes = {-3, -4, -1, -2, -6, -7, 49, 50, 42};
    private int menuPageIndex = 0;
    private IslandWorld gameScene;
    private Image tileImage;
    private Image arrowImage;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * These screen states (21 to 23) are kept apart from ACTION_CONTINUE and ACTION_NEW_GAME (1
     * and 2), since `state` also holds those two for one tick after a menu choice.
     */
    private final int STATE_SPLASH = 21;
    private final int STATE_GAME = 22;
    private final int STATE_LOADING = 23;
    private int state = STATE_LOADING;
    private int pendingDelay;
    private short savedKey = 0;
    private short savedIndex = 0;
    private boolean isClosing = false;
    public static boolean fullRepaint = true;
    // read by IslandWorld.playMusic; the * key in game is the tune's only switch
    public static boolean soundEnabled = true;
    private Command backCommand;
    private TextField nameField;
    private int unusedScore = 0;
    private int unusedRank = 0;
    private String[] headerLabels = {"昵称", "积分", "排名"};
    private String[] buttonLabels = {"好啦", "修改", "完成"};
    private String keyboardConfigTitle = "键盘配置";
    private Image splashImage = null;
    /**
     * Counts loading ticks down; at 60 ms per tick, 60 ticks give about 3.6 seconds unless a key
     * cuts it short.
     */
    private int splashCountdown = 60;
    private Thread gameThread = null;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PAUSED = 2;
    public static final byte STATE_READY = 3;
    public static final byte STATE_LOADED = 4;
    public static final byte STATE_EXIT = 5;
    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 208;
    /**
     * Loop state: IDLE until `beginLoad`, MENU while scene updates run, PAUSED and IDLE stop
     * updates, and EXIT ends `run`.
     */
    private byte threadState = STATE_IDLE;
    private int frameDelay = 0;
    private boolean paused = false;
    private CatMID midlet;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight = 0;
    /**
     * Used as both the width and the height of one cell in the arrow strip image, so the cells are
     * taken to be square.
     */
    private int arrowSize;
    static final int SLOT_ZERO = 0;
    static final int SLOT_ONE = 1;
    static final int SLOT_TWO = 2;
    static final int SLOT_THREE = 3;
    static final int SLOT_FOUR = 4;
    private int itemHeight;
    private int selectedItem = 0;
    /**
     * Nine per-tick offsets that move the selection arrows outward by up to 4 pixels and back.
     */
    private int[] arrowOffsets = {0, -1, -2, -3, -4, -3, -2, -1, 0};
    private int arrowFrame = 0;
    private boolean menuOpen = false;
    private boolean showExtraArrow = true;
    /**
     * Set by every `toggleMenu`, so the frame after opening or closing the menu is redrawn whole;
     * after that, only the menu rectangle is redrawn.
     */
    private boolean needsFullRepaint = true;

    void repaintDirty() {
        if (needsFullRepaint) {
            repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            needsFullRepaint = false;
        } else {
            repaint(menuX, menuY, menuWidth, menuHeight);
        }
    }

    /**
     * Needs `arrowImage` loaded first. The width is the widest label plus room for an arrow and 8
     * pixels on each side, plus 2. For example, a 48-pixel label with 10-pixel arrows gives
     * 48+36+2=86. With a 12-pixel font, each item is 18 high and six items give 112. On a 176x208
     * screen the menu then sits at (45, 48). A non-zero `menuHeight` also tells `run` that the
     * menu is ready.
     */
    private void layoutMenu() {
        arrowSize = arrowImage.getHeight();
        int maxWidth = 0;
        int index = 0;
        while (index < menuItems.length) {
            int itemWidth = menuItems[index].length() > 0 ? font.stringWidth(menuItems[index]) : 0;
            if (maxWidth < itemWidth) {
                maxWidth = itemWidth;
            }
            index++;
        }
        menuWidth = maxWidth + (arrowSize + 8) * 2 + 2;
        itemHeight = font.getHeight() + 6;
        menuHeight = (itemHeight * menuItems.length) + 4;
        menuX = (SCREEN_WIDTH - menuWidth) >> 1;
        menuY = (SCREEN_HEIGHT - menuHeight) >> 1;
    }

    /**
     * Opening returns -1, meaning the key was consumed. Closing returns the chosen action, 1 to 6.
     * `selectedItem` is kept between openings, so the menu reopens on the last choice.
     */
    private int toggleMenu() {
        needsFullRepaint = true;
        if (menuOpen) {
            menuOpen = false;
            return selectedItem + 1;
        } else {
            menuOpen = true;
            return -1;
        }
    }

    /**
     * Wraps from the first item to the last.
     */
    private void selectPrevious() {
        selectedItem--;
        if (selectedItem < 0) {
            selectedItem = menuItems.length - 1;
        }
    }

    /**
     * Wraps from the last item to the first.
     */
    private void selectNext() {
        selectedItem++;
        if (selectedItem >= menuItems.length) {
            selectedItem = 0;
        }
    }

    private void advanceArrow() {
        if (menuOpen) {
            if (arrowFrame + 1 < arrowOffsets.length) {
                arrowFrame++;
            } else {
                arrowFrame = 0;
            }
        }
    }

    /**
     * Returns -1 when the menu consumed the key, 0 when the menu is closed and the key is free, or
     * an action 1 to 6. Codes -10 and -6 close the menu with a choice, and -6 also opens it. Code
     * -7 closes without a choice, and -2 and -1 move down and up. While the menu is open, every
     * other key is swallowed.
     */
    private int handleKey(int key) {
        switch (key) {
            case -10:
                if (menuOpen) {
                    return toggleMenu();
                }
                break;

            case -7:
                if (menuOpen) {
                    toggleMenu();
                    return -1;
                }
                break;

            case -6:
                return toggleMenu();

            case -2:
                if (menuOpen) {
                    selectNext();
                    return -1;
                }
                break;

            case -1:
                if (menuOpen) {
                    selectPrevious();
                    return -1;
                }
                break;
        }
        return menuOpen ? -1 : 0;
    }

    /**
     * The arrow image is a strip of cells; clipping to one cell and drawing the strip shifted left
     * by k cells shows cell k. `style` is 0 on the menu screen and `threadState` in play. With the
     * menu closed, the screen corners show hint cells: cell 2 on the left, and cell 0 or cell 3 on
     * the right depending on style. With it open, they show cells 0 and 1, then the panel and its
     * items. The clip is reset to the full screen after each cell so later drawing is not cut off.
     */
    private void drawMenuFrame(Graphics graphics, int style) {
        int arrow = arrowSize;
        int rightX = SCREEN_WIDTH - arrow;
        int bottomY = SCREEN_HEIGHT - arrow;
        if (!menuOpen) {
            graphics.setClip(1, bottomY, arrow, arrow);
            // The left cell is hidden while a GameState menu is up, because that menu takes the
            // keys.
            if (!GameState.menuOpen) {
                graphics.drawImage(arrowImage, (1 - (2 * arrowSize)), bottomY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(rightX, bottomY, arrow, arrow);
            switch (style) {
                case 0:
                case 2:
                    graphics.drawImage(arrowImage, (rightX - (0 * arrow)), bottomY, Graphics.TOP | Graphics.LEFT);
                    break;

                case 1:
                    if (showExtraArrow) {
                        graphics.drawImage(arrowImage, (rightX - (3 * arrow)), bottomY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            return;
        }
        graphics.setClip(1, bottomY, arrow, arrow);
        graphics.drawImage(arrowImage, (1 - (0 * arrow)), bottomY, Graphics.TOP | Graphics.LEFT);
        if (style != 0) {
            graphics.setClip(rightX, bottomY, arrow, arrow);
            graphics.drawImage(arrowImage, (rightX - (1 * arrow)), bottomY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The dark fill is shifted 2 pixels right and down from the black outline, which gives the
        // panel an offset edge.
        graphics.setColor(0x3f3f3f);
        graphics.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
        graphics.setColor(0);
        graphics.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);
        int itemX = menuX + 1;
        int itemY = menuY + 1;
        graphics.setFont(font);
        int index = 0;
        while (index < menuItems.length) {
            drawMenuItem(itemX, itemY, menuWidth - 4, itemHeight, graphics, index == selectedItem, menuItems[index]);
            itemY += itemHeight;
            index++;
        }
    }

    /**
     * The selected item is drawn in red without the bevel, and gets cell 4 of the arrow strip on
     * both sides of its centred label. Because one arrow adds `arrowOffsets` and the other
     * subtracts them, the pair moves apart and back together as `arrowFrame` advances.
     */
    private void drawMenuItem(int x, int y, int w, int h, Graphics graphics, boolean selected, String label) {
        drawButton(x, y, w, h, graphics, label, (selected ? 16711680 : 0), selected);
        if (selected) {
            int stringWidth = font.stringWidth(label);
            int textX = (x + ((w - stringWidth) >> 1)) - arrowSize - 2 + arrowOffsets[arrowFrame];
            int arrowY = y + (h >> 1) - (arrowSize >> 1);
            graphics.setClip(textX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(arrowImage, (textX - (4 * arrowSize)), arrowY, Graphics.TOP | Graphics.LEFT);
            int rightArrowX = (x + ((w - stringWidth) >> 1)) + stringWidth + 2 - arrowOffsets[arrowFrame];
            graphics.setClip(rightArrowX, arrowY, arrowSize, arrowSize);
            graphics.drawImage(arrowImage, (rightArrowX - (4 * arrowSize)), arrowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Compares only the clip's origin, so it is true whenever the clip starts at the menu's
     * corner, such as during the menu-only repaint from `repaintDirty`.
     */
    boolean isClipAtMenu(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        if (clipX == menuX && clipY == menuY) {
            return true;
        }
        return false;
    }

    void switchTo(Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    /**
     * Each tick does three things. While paused it only polls every 10 ms. While the menu is open
     * it animates the arrows and skips `updateScene`, so play is frozen. When `threadState` is not
     * MENU it just sleeps. After an update it sleeps the rest of `frameDelay`: an update that took
     * 15 ms with a 60 ms delay sleeps 45 ms. A `frameDelay` of 0 or less ends the loop. Exceptions
     * are printed and the loop goes on.
     */
    public void run() {
        long frameStart = System.currentTimeMillis();
        while (threadState != STATE_EXIT) {
            try {
                if (paused) {
                    Thread.sleep(10);
                    continue;
                }
                if (menuHeight > 0) {
                    if (menuOpen) {
                        advanceArrow();
                        repaintDirty();
                    } else if (needsFullRepaint) {
                        repaintDirty();
                    }
                }
                if (menuHeight > 0 && menuOpen) {
                    // skip updateScene while menu is open
                } else {
                    if (threadState != STATE_MENU) {
                        if (frameDelay > 0) {
                            Thread.sleep(frameDelay);
                        } else {
                            Thread.sleep(50);
                        }
                        continue;
                    }
                    updateScene();
                }
                if (frameDelay <= 0) {
                    threadState = STATE_EXIT;
                    break;
                }
                long now = System.currentTimeMillis();
                if (now - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (now - frameStart));
                }
                frameStart = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gameThread = null;
    }

    /**
     * Succeeds only from IDLE, which is what starts scene updates in `run`.
     */
    private boolean beginLoad() {
        if (threadState != STATE_IDLE) {
            return false;
        }
        threadState = STATE_MENU;
        return true;
    }

    private int handleKeyIfMenu(int key) {
        if (menuHeight <= 0) {
            return 0;
        }
        return handleKey(key);
    }

    /**
     * Targets it does not list, such as MENU or EXIT, are always allowed; the others need the one
     * source state named in their case.
     */
    private boolean canEnterState(byte target) {
        switch (target) {
            case STATE_IDLE:
                if (threadState != STATE_MENU && threadState != STATE_PAUSED) {
                    return false;
                }
                break;

            case STATE_PAUSED:
                if (threadState != STATE_MENU) {
                    return false;
                }
                break;

            case STATE_READY:
                if (threadState != STATE_IDLE) {
                    return false;
                }
                break;

            case STATE_LOADED:
                if (threadState != STATE_PAUSED) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Only PAUSED can go back to MENU; from any other state it returns false and changes nothing.
     */
    private boolean resumeFromPause() {
        if (threadState != STATE_PAUSED) {
            return false;
        }
        threadState = STATE_MENU;
        return true;
    }

    private boolean resetLoop() {
        if (threadState == STATE_IDLE) {
            return false;
        }
        threadState = STATE_IDLE;
        return true;
    }

    private boolean pauseLoop() {
        if (threadState != STATE_MENU) {
            return false;
        }
        threadState = STATE_PAUSED;
        return true;
    }

    /**
     * `run` sees EXIT at its next loop check and stops after finishing the current tick.
     */
    void shutdown() {
        threadState = STATE_EXIT;
        gameThread = null;
    }

    private void pauseRendering() {
        paused = true;
    }

    /**
     * The platform calls this when the canvas is hidden, for example by the help form, and
     * `showNotify` when it is shown again; the `paused` flag makes `run` idle in between.
     */
    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Each countdown tick repaints the splash. When the count reaches 0, the second image is
     * loaded. On the next tick the tone sequence plays once at gain 240, and the game assets load.
     * A failed image load is swallowed, and the previous image stays.
     */
    private void updateLoading() {
        if (splashCountdown > 0) {
            try {
                splashCountdown--;
                if (splashCountdown == 0) {
                    splashImage = Image.createImage("/st.png");
                }
                repaint();
                return;
            } catch (Exception e) {
                return;
            }
        }
        byte[] tune = {2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13, 33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119, 88, -109, 72, 0};
        Sound sound = new Sound(tune, Sound.FORMAT_TONE);
        sound.setGain(240);
        sound.play(1);
        loadGameAssets();
    }

    /**
     * While counting down, the background is white and the label shows the count divided by 6 (59
     * shows 9). Once the count is done, the background is black and the label reads as loading.
     * For counts above 40, a black overlay fades out. Its alpha, ((count-40)*256)/20, goes in the
     * top byte, so a count of 50 gives alpha 128 (half-transparent) and 41 gives 12.
     */
    private void drawSplash(Graphics graphics) {
        int screenW = SCREEN_WIDTH;
        int screenH = SCREEN_HEIGHT;
        if (splashImage != null) {
            if (splashCountdown <= 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenW, screenH);
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenW, screenH);
                graphics.setColor(0);
            }
            graphics.drawImage(splashImage, screenW / 2, screenH / 2, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int labelOffset = font.getHeight() + 5;
            if (splashCountdown <= 0) {
                drawShadowText("载入中，请等待....", 4, screenH - labelOffset, graphics, 0);
            } else {
                drawShadowText("按键继续(" + splashCountdown / 6 + ")", 4, screenH - labelOffset, graphics, 0);
            }
            if (splashCountdown > 40) {
                int alpha = ((splashCountdown - 40) * 256) / 20;
                DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{0, screenW, screenW, 0}, 0, new int[]{0, 0, screenH, screenH}, 0, 4, alpha << 24);
            }
        }
    }

    /**
     * The screen size is read from the canvas into the static fields used elsewhere. `frameDelay`
     * is set before the thread starts, because `run` stops on a delay of 0 or less. The thread may
     * tick before `beginLoad`; until then it only sleeps, because `threadState` is not MENU yet.
     * Exceptions are swallowed.
     */
    public IslandGameCanvas(CatMID midlet) {
        super();
        try {
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();
            frameDelay = 60;
            splashImage = Image.createImage("/mt.png");
            this.midlet = midlet;
            gameThread = new Thread(this);
            gameThread.start();
            beginLoad();
        } catch (Exception e) {
        }
    }

    /**
     * `serviceRepaints` blocks until the full-screen repaint has been painted, so the frame is on
     * screen when this returns.
     */
    void flushFrame() {
        repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        serviceRepaints();
    }

    /**
     * `layoutMenu` must follow loading of `arrowImage`. `state` becomes SPLASH only after every
     * step succeeds; on any exception `state` stays LOADING.
     */
    private void loadGameAssets() {
        try {
            tileImage = Image.createImage("/mbk.png");
            arrowImage = Image.createImage("/mmm.png");
            layoutMenu();
            gameScene = new IslandWorld(font);
            state = STATE_SPLASH;
        } catch (Exception e) {
        }
    }

    /**
     * `state` is one of the three screen states, or ACTION_CONTINUE or ACTION_NEW_GAME set by
     * `keyPressed` for a single tick. That tick sets the scene up again and moves to STATE_GAME.
     * When `gameScene.update` returns true, play returns to the menu screen with the second image
     * behind it.
     */
    protected void updateScene() {
        try {
            switch (state) {
                case STATE_LOADING:
                    updateLoading();
                    break;

                case STATE_SPLASH:
                    // On the menu screen the menu is reopened every tick, so it stays open there.
                    // The lock keeps it from reopening between a key's choice and its new state.
                    synchronized (this) {
                        if (!menuOpen && state == STATE_SPLASH) {
                            handleKeyIfMenu(-6);
                        }
                    }
                    break;

                case STATE_GAME:
                    if (gameScene.update(this)) {
                        try {
                            splashImage = Image.createImage("/st.png");
                        } catch (Exception e) {
                        }
                        state = STATE_SPLASH;
                    }
                    break;

                case ACTION_CONTINUE:
                    splashImage = null;
                    gameScene.restartGame();
                    repaint();
                    state = STATE_GAME;
                    break;

                case ACTION_NEW_GAME:
                    splashImage = null;
                    gameScene.resetGame();
                    repaint();
                    state = STATE_GAME;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns everything before the first space, or the whole string if there is none, so an empty
     * string gives an empty string.
     */
    private String firstWord(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * Draws nothing in the one-tick action states; the previous frame stays until the next
     * repaint.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (state) {
            case STATE_SPLASH:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(splashImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
                drawMenuFrame(graphics, 0);
                break;

            case STATE_GAME:
                gameScene.render(graphics);
                drawMenuFrame(graphics, threadState);
                break;

            case STATE_LOADING:
                drawSplash(graphics);
                break;
        }
    }

    /**
     * The only commands belong to the help and credits forms, so any command brings this canvas
     * back, and `showNotify` then unpauses the loop.
     */
    public void commandAction(Command command, Displayable displayable) {
        switchTo(this);
    }

    /**
     * Pauses the loop before switching, so no scene update runs while the form is shown.
     */
    private void showHelpForm() {
        pauseRendering();
        Form form = new Form("帮助");
        form.append(new StringItem("", "【描述】\n蛋头任职郑和物资船的船长，负责郑和船队的物资调用工作，一次公务中物资船在海上意外失事，蛋头因此流落荒岛。\n【规则】\n尽一切可能找到可用资源生存下去并逃离该岛，玩家需搜索原材料来制作道具，打猎，烹饪，寻找水源等等工作来维持日常生活。\n【操作】\n左功能键弹出游戏主菜单，右功能键弹出操作菜单。操作菜单可进行制作，烹饪，休息，查看工具，材料，食物等行动。方向键控制人物移动。数字键“1”和“2”表示动作和调查。（*键）打开关闭/背景音。游戏画面上方表示已经过的天数和现在的时间。游戏画面下方从左到右分别表示生命值，疲劳度，饥饿度，口渴度。\n【提示】\n游戏中制作的环节尤为重要：如薄石片，木材，藤条，小刀可以做出石斧。火石，石斧，木材可以做出生火器。木材，铁钉，麻线可以做出钓鱼杆等，都需要玩家一一去发现。获取游戏攻略，查找更多信息请用手机访问：http://wap.developer.example\n【客服】\n示例网络集团明日在线 今日再现 www.publisher.example客服电话：000-00000000，E-mail：service@publisher.example内容提供：示例开发商"));
        form.setCommandListener(this);
        form.addCommand(new Command("了解", Command.CANCEL, 1));
        switchTo(form);
    }

    private void showCreditsForm() {
        pauseRendering();
        Form form = new Form("制作组");
        form.append(new StringItem("", "示例工作室\n【策划】\n张三\n【设计】\n 李四\n【美工】\n 王五\n【测试】小明， 小红"));
        form.setCommandListener(this);
        form.addCommand(new Command("了解", Command.CANCEL, 1));
        switchTo(form);
    }

    /**
     * Synchronized with `updateScene`'s lock, so a choice and its new `state` are set together.
     * During loading, any key cuts the countdown to 1, so the next tick ends the splash. On the
     * menu screen, -7 is ignored, and other keys fall through to the default handling. A canvas
     * menu opened by `GameState` takes priority, and then this menu is not consulted.
     */
    protected synchronized void keyPressed(int key) {
        int action = 0;
        switch (state) {
            case STATE_LOADING:
                if (splashCountdown > 1) {
                    splashCountdown = 1;
                }
                break;
            case STATE_SPLASH:
                if (key == -7) {
                    return;
                }

            default:
                if (!GameState.menuOpen) {
                    action = handleKeyIfMenu(key);
                }
                switch (action) {
                    case ACTION_CONTINUE:
                        // The next updateScene restarts the scene and switches to STATE_GAME.
                        state = ACTION_CONTINUE;
                        resumeFromPause();
                        break;

                    case ACTION_NEW_GAME:
                        // The next updateScene resets the scene.
                        state = ACTION_NEW_GAME;
                        resumeFromPause();
                        break;

                    case ACTION_HELP:
                        showHelpForm();
                        break;

                    case ACTION_SAVE:
                        if (state == STATE_SPLASH) {
                            return;
                        }
                        if (gameScene != null) {
                            gameScene.saveGame();
                        }
                        break;

                    case ACTION_CREDITS:
                        showCreditsForm();
                        break;

                    // On the menu screen, Quit ends the loop and the application. In play, it
                    // hands over to `GameState` by setting mode 6 and its menu flag.
                    case ACTION_QUIT:
                        if (state == STATE_SPLASH) {
                            shutdown();
                            CatMID.exitGame();
                            break;
                        }
                        GameState.mode = 6;
                        GameState.menuOpen = true;
                        break;
                }
                // Any non-zero result, including -1 for a key the menu consumed, stops the key
                // here.
                if (action != 0) {
                    return;
                }

                // Keys in `keyCodes` reach the scene as their index, for example 49 becomes 6.
                // Other keys are dropped.
                for (int index = 0; index < keyCodes.length; index++) {
                    if (keyCodes[index] == key) {
                        gameScene.handleKey(index);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * In play, any key release stops the scene's movement.
     */
    protected void keyReleased(int key) {
        if (state == STATE_GAME) {
            gameScene.stopMovement();
        }
    }

    /**
     * Draws the text in white one pixel down and to the right, then in `color` on top.
     */
    static void drawShadowText(String text, int x, int y, Graphics graphics, int color) {
        graphics.setColor(0xffffff);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Estimates the line count from the total width over `width-4`, then centres that block
     * vertically, keeping at least 2 pixels from the top. Text 150 wide in an 84-wide box gives 2
     * lines; with a 12-pixel font the block is 26 high. In an 18-high box that would start at y-4,
     * so it is clamped to y+2. Lines break per character at the last one that fits. At most the
     * estimated number of lines is drawn, and each line is centred horizontally.
     */
    static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        if (text == null) {
            return;
        }
        Font font = graphics.getFont();
        if (text == null || text.length() <= 0) {
            return;
        }
        int lineCount = (font.stringWidth(text) / (width - 4)) + 1;
        int lineY = y + (height - ((font.getHeight() + 1) * lineCount) >> 1);
        if (lineY < y + 2) {
            lineY = y + 2;
        }
        String line;
        while (lineCount > 0 && text.length() > 0) {
            int stringWidth = font.stringWidth(text);
            if (stringWidth + 4 > width) {
                stringWidth = 0;
                line = "";
                int charIndex = 0;
                while (stringWidth < width && charIndex < text.length()) {
                    char charAt = text.charAt(charIndex);
                    int charWidth = font.charWidth(charAt);
                    if (stringWidth + charWidth + 4 > width) {
                        break;
                    }
                    line += charAt;
                    stringWidth += charWidth;
                    charIndex++;
                }
                text = text.substring(charIndex);
            } else {
                line = text;
                lineCount = 0;
            }
            drawShadowText(line, x + (width - stringWidth >> 1), lineY, graphics, color);
            lineY += font.getHeight() + 1;
            lineCount--;
        }
    }

    /**
     * Fills the rectangle and then tiles `tileImage` over it with a one-pixel gap, so the fill
     * shows through as grid lines. The black outline sits one pixel outside the rectangle. When
     * `framed` is false, a bevel is added: light on the top and left edges, dark on the bottom and
     * right.
     */
    void drawButton(int x, int y, int w, int h, Graphics graphics, String text, int color, boolean framed) {
        graphics.setColor(218, 172, 154);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(x, y, w, h);
        int tileW = tileImage.getWidth() + 1;
        int tileH = tileImage.getHeight() + 1;
        int right = x + w;
        int bottom = y + h;
        for (int ty = y; ty < bottom; ty += tileH) {
            for (int tx = x; tx < right; tx += tileW) {
                graphics.drawImage(tileImage, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        drawWrappedText(graphics, text, x, y, w, h, color);
        if (!framed) {
            graphics.setColor(255, 230, 230);
            graphics.drawLine(x, y + 1, x, (y + h) - 2);
            graphics.drawLine(x + 1, y, (x + w) - 2, y);
            graphics.setColor(120, 90, 90);
            graphics.drawLine(x + 1, (y + h) - 1, (x + w) - 2, (y + h) - 1);
            graphics.drawLine((x + w) - 1, y + 1, (x + w) - 1, (y + h) - 2);
        }
    }

}
