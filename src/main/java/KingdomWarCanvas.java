/*
 * Runs a turn-based strategy game on a MIDP FullCanvas. A thread started by the constructor ticks
 * about every 100 ms, advancing game logic only while state is 游戏, and then repaints; paintScreen
 * and keyPressed dispatch on state and, inside the game, on subState. Castles, villages and combat
 * units sit in six sorted Vectors in unitLists, each slot chosen by class and by whether side
 * equals currentSide. A player turn goes reach flood, path walk, action menu, attack; ending it
 * runs the computer loop of updateAiTurn, planAiMove, updateComputerWalk and finishAiTurn. Games
 * are saved to three records of one RecordStore.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas and game thread in one object; the Runnable is this canvas, so run() and the key
 * callbacks share every field below.
 */
public class KingdomWarCanvas extends FullCanvas implements Runnable {
    /**
     * Screen ids held in state; paintScreen and keyPressed switch on these values, and any other
     * value draws only the black clear and ignores keys.
     */
    private static final int 封面 = 0;
    private static final int 开始菜单 = 1;
    private static final int 帮助 = 2;
    private static final int 存储 = 3;
    private static final int 读取 = 9;
    private static final int 故事 = 4;
    private static final int 选边 = 5;
    private static final int 游戏 = 7;
    private static final int 游戏结束 = 10;
    private static final int 音效 = 12;
    private static final int 关于 = 13;
    /**
     * Starts on the cover screen; the first key press of any kind moves to the start menu.
     */
    private int state = 封面;
    private Image coverImage;
    private Random random = new Random();
    /**
     * Target frame period in milliseconds: run sleeps for whatever part of it the tick and the
     * repaint request did not use.
     */
    private long frameDelay = 100;
    private MIDlet midlet;
    /**
     * Loop flag for run; set true when the thread starts and cleared only by the start menu's last
     * entry.
     */
    private boolean running;

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; wrapText measures
     * with this same font, so changing it changes where help, about and story lines break.
     */
    private final Font font = Font.getFont(0, 0, 8);

    /**
     * Highlighted row, shared by the start menu, the in-game menu, the action menu and the buy
     * panel; each entry point resets it to 0 before switching screens.
     */
    private int menuIndex = 0;
    private Image backgroundImage;
    private Image crossImage;
    private static final String[] menuItems = {"开始游戏", "继续游戏", "游戏帮助", "关于", "游戏音效", "退出游戏"};
    /**
     * Blink palette for drawBlinkRect; its length of 5 is also the number of inset steps the
     * blinking frame cycles through.
     */
    private final int[] flashColors = {0xf1fa, 0xc0c8, 0x9176, 0x0c34, 0x061a};
    private final String introText = "游戏采用回合制，开始新游戏后，在人类、精灵及兽人三个种族中任意选择一方。蓝色方块表示人类，绿色方块表示精灵，褐色的方块表示兽人。"
            + "选定区域后，展开对该区域的攻击。在地图上有城堡和村落，在完全占领的情况下可以每个回合增加己方的金钱数，使用金钱可以在己方的城堡上招募兵种。"
            + "占领敌方的全部城堡以及村落即获得该地图的胜利，如果己方的全部城堡全部被敌方占领即失败。\n"
            + "游戏操作：\n"
            + "方向键上(或数字键2)：光标向右上方移动一格(游戏中)/ 向上切换菜单中选项(游戏中菜单界面)\n"
            + "方向键下(或数字键8)：光标向左下方移动一格(游戏中)/ 向下切换菜单中选项(游戏中菜单界面)\n"
            + "方向键左(或数字键4)：光标向左上方移动一格(游戏中)/ 向左切换菜单选项(游戏中菜单界面)\n"
            + "方向键右(或数字键6)：光标向右下方移动一格(游戏中)/ 向右切换菜单选项(游戏中菜单界面)\n"
            + "数字键5：确定\n"
            + "右侧软键：返回\n"
            + "左侧软键：确认或调出菜单\n";
    /**
     * Current page for the help and about screens; a page holds itemsPerPage wrapped lines.
     */
    private int pageIndex = 0;
    private Vector helpLines;
    /**
     * Lines per page for the help, about and story screens; page counts are the ceiling of the
     * line count divided by this.
     */
    private final int itemsPerPage = 6;
    private int sectionIndex;

    private String[] aboutSections = {
            "蓝鲸游戏中国地区独家发行,蓝鲸游戏是示例传媒旗下知名手机游戏品牌。\n示例传媒(Nasdaq: XMPL)是中国手机娱乐先锋门户和中国领先的2.5G无线增值服务提供商。\nwww.publisher.example\n客服电话：000-00000000\nservice@publisher.example",
            "游戏开发：示例工作室\n网址：\nwww.developer.example\n客服电话：000-00000001\n邮箱：\nservice@developer.example"};

    /**
     * Wrapped lines for each about section, one Vector per entry of aboutSections, filled by
     * loadAboutPages before the about screen is shown.
     */
    private Vector[] aboutPages = new Vector[aboutSections.length];

    private final String recordStoreName = "record";
    /**
     * Save time of each of the three slots in milliseconds, 0 meaning empty; null until
     * loadRecords first runs, after which it is kept and updated by saveGame.
     */
    public long[] savedTimes;
    /**
     * Slot cursor 0 to 2, shared by the save and load screens; slot n is stored in record n + 1.
     */
    private int saveSlot;
    private final Date dateBuffer = new Date();
    private String storyText = "在一块鲜为人知的大陆上，生活着人类、精灵和半兽人三大种族，"
            + "三大种族都分别建立了自己的王国，有着自己的领土划分，三大种族都相安无事的共同生活了很多年。"
            + "随着人类老国王的去世，新国王的登基，他认为人类必须取得这块大陆的支配权，获得更大的土地；"
            + "而与此同时，兽人们经过了漫长的学习和准备，他们的侵略本性也渐渐的显露出来；"
            + "原本作为中立的精灵，也拿起了武器进行了反击，在反击过程中，他们中立的立场发生了改变，"
            + "认识到自己的种族是高贵的，而其他两个种族必须向他们称臣。\n"
            + "一场大战拉开了序幕，而后事一切都是未知数！";
    private int storyPage;
    private Vector storyLines;
    private int storyScroll;
    /**
     * Player's side, 0 to 2, indexing sideColors and sideNames; unitListIndex compares each
     * object's side with it to decide which lists are the player's.
     */
    private int currentSide;
    private final int[] sideColors = {0x281df2, 0x6bad29, 0xb87b11};
    private final String[] sideNames = {"人类", "精灵", "兽人"};
    private Image flagImage;
    private int mapIndex = 0;
    /**
     * Tile bytes indexed [y][x], loaded by MapLoader for mapIndex; a value picks the 26-pixel
     * column of tile.png to draw and is tested by isWalkable.
     */
    private byte[][] map;

    private int cursorX;
    private int cursorY;
    /**
     * Where the selected unit stood before moving; used to undo the move and by markUnitActed to
     * reset capture progress on the tile it left.
     */
    private int moveFromX;
    private int moveFromY;
    /**
     * Output of findSpawnSpot, read right after it returns true.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Incremented once per run loop; drives the blinking frame and the bobbing hand.
     */
    private int frameCounter = 0;
    /**
     * Either a Recruit castle while the buy panel is open, or a UnitType while the player moves,
     * attacks or heals; the casts below rely on which subState set it.
     */
    private Tile selectedUnit;
    /**
     * Unit the player's attack or heal lands on, set on confirm and resolved in updateGameTick.
     */
    private UnitType actionTarget;
    /**
     * Computer unit currently acting, and the player unit it will hit; pendingTarget is cleared at
     * the start of each updateAiTurn.
     */
    private UnitType pendingUnit;
    private UnitType pendingTarget;
    /**
     * Attack clock: set to -20, incremented once per tick, damage resolved when it reaches 3 and
     * the action ends at 5, so 23 ticks pass before damage lands.
     */
    private int animCounter;
    /**
     * Result of floodReach; element 0 is the unit's own tile and every other element has a parent
     * chain back to it.
     */
    private Vector reachableTiles = new Vector();
    /**
     * Steps to walk, stored target first; pathIndex starts at the last element and counts down, so
     * the step next to the start is taken first.
     */
    private Vector path = new Vector();
    private int pathIndex;
    /**
     * Player funds; startNewLevel sets 1500, finishAiTurn adds income and buying a unit subtracts
     * its cost.
     */
    private int gold = 5000;
    private int turnNumber = 1;
    private int killCount = 0;
    private int producedCount = 0;

    /**
     * Side numbers compared in resolveAttack, buildPath and computeReach to give each side its own
     * bonus once a unit has been healed.
     */
    private final int SIDE_HUMAN = 0;
    private final int SIDE_SPIRIT = 1;
    private final int SIDE_BEAST = 2;
    private final int SIDE_3 = 3;
    private final int SIDE_4 = 4;
    private final int SIDE_5 = 5;

    /**
     * Six lists kept sorted by Tile.compareTo: 0 player castles, 1 opposing castles, 2 player
     * villages, 3 opposing villages, 4 player units, 5 opposing units, as unitListIndex assigns
     * them.
     */
    private Vector[] unitLists = new Vector[6];

    /**
     * Game sub-screens held in subState while state is 游戏; handleGameKey, drawGame and
     * updateGameTick each switch on them.
     */
    private static final int SUB_STATE_MAP = 0;
    private static final int SUB_STATE_REACH = 1;
    private static final int SUB_STATE_WALK = 2;
    private static final int SUB_STATE_GAME_MENU = 3;
    private static final int SUB_STATE_ACTION_MENU = 4;
    private static final int SUB_STATE_BUY_NAMES = 5;
    private static final int SUB_STATE_BUY = 17;
    private static final int SUB_STATE_ATTACK_TARGET = 6;
    private static final int SUB_STATE_SUPPORT_TARGET = 7;
    private static final int SUB_STATE_PLAYER_ACTION = 8;
    private static final int SUB_STATE_COMPUTER_WALK = 9;
    private static final int SUB_STATE_COMPUTER_ATTACK = 10;
    private static final int SUB_STATE_11 = 11;
    private static final int SUB_STATE_WON = 12;
    private static final int SUB_STATE_LOST = 13;
    private static final int SUB_STATE_STATS = 20;
    private static final int SUB_STATE_HELP = 14;
    private static final int SUB_STATE_SAVE = 15;
    private static final int SUB_STATE_LOAD = 16;
    private static final int SUB_STATE_SOUND = 18;
    private static final int SUB_STATE_19 = 19;
    private static final int SUB_STATE_COMPUTER_TURN = 21;

    /**
     * Set back to SUB_STATE_MAP whenever a level starts or a game is loaded.
     */
    private int subState = SUB_STATE_MAP;

    private static final int SUB_STATE_26 = 26;

    private static final int SUB_STATE_14_ALT = 14;
    /**
     * Order matches the cases of handleGameMenuKey: entry i runs case i.
     */
    private static final String[] gameMenuItems = {"存储游戏", "读取游戏", "帮助", "回合结束", "游戏音效", "游戏结束"};
    /**
     * Index in this array is the type index passed to new UnitType and used in the UnitType stat
     * arrays.
     */
    private static final String[] unitNames = {"剑士", "长枪兵", "骑士", "重骑士", "弓箭手", "大法师", "大祭司"};
    /**
     * Order matches the parameters array built in drawBuyPanel.
     */
    private static final String[] statLabels = {"攻击", "防御", "生命", "移动", "射程", "价格"};
    /**
     * Order matches the cases of handleActionMenuKey.
     */
    private static final String[] actionLabels = {"攻击", "辅助", "取消", "终了"};

    /**
     * First unit name shown in the five-row buy list; handleBuyKey moves it so menuIndex stays
     * visible.
     */
    private int panelScroll;

    private final int maxSideIndex = 5;
    private Image handImage;
    private Image tileImage;
    private Image castleImage;
    private Image selectorImage;
    private Image gridImage;
    private Image shadowImage;
    private Image fireImage;
    /**
     * Unit sprite sheets indexed by UnitType.sheet; loadImages allocates eight slots and fills 0,
     * 2, 4, 6 and 7.
     */
    private Image[] unitImages;

    /**
     * Loads the cover before the thread starts, so the first repaint can already draw it.
     */
    public KingdomWarCanvas(MIDlet midlet) {
        this.midlet = midlet;
        loadCover();
        new Thread(this).start();
    }

    /**
     * On failure coverImage stays null and the cover screen shows only black.
     */
    private void loadCover() {
        try {
            coverImage = Disciple.loadImage("cover.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One tick of logic while in state 游戏, a repaint request, then a sleep so each pass takes at
     * least frameDelay: a pass taking 30 ms sleeps 70 ms, one taking 120 ms does not sleep.
     * Exceptions from a tick are printed and the loop carries on.
     */
    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            try {
                switch (state) {
                    case 游戏 :
                        updateGameTick();
                        break;
                    default :
                        break;
                }
                frameCounter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // repaint only queues a paint request; paintScreen runs later on the UI thread.
            repaint();
            long end = System.currentTimeMillis();
            if (end - start < frameDelay) {
                try {
                    Thread.sleep(frameDelay - (end - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any exception while drawing is printed and swallowed, so one bad frame does not stop later
     * paints.
     */
    protected void paint(Graphics g) {
        try {
            paintScreen(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears to black with the shared font, then draws the screen for state.
     */
    private void paintScreen(Graphics g) {
        g.setColor(0x000000);
        g.setFont(font);
        g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        switch (state) {
            case 封面 :
                if (coverImage != null) {
                    g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 开始菜单 :
                drawStartMenu(g);
                break;
            case 帮助 :
                drawHelpList(g);
                break;
            case 存储 :
                drawSaveScreen(g);
                break;
            case 故事 :
                drawStory(g);
                break;
            case 选边 :
                drawSideSelect(g);
                break;
            case 游戏 :
                drawGame(g);
                break;
            case 读取 :
                drawLoadScreen(g);
                break;
            case 游戏结束 :
                g.setColor(0x000000);
                g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
                g.setColor(0xffffff);
                g.drawString("游戏结束", 64, 64,
                        Graphics.HCENTER | Graphics.BASELINE);
                break;
            case 音效 :
                drawSoundMenu(g);
                break;
            case 关于 :
                drawAboutScreen(g);
                break;
        }
    }

    /**
     * Key entry point; synchronized on the canvas, the same lock saveGame takes while it reads
     * game state.
     */
    protected synchronized void keyPressed(int keyCode) {
        switch (state) {
            // Any key leaves the cover: background and cross images load here because every later
            // menu draws them, and the cover reference is dropped for the garbage collector.
            case 封面 :
                loadBackgroundImages();
                menuIndex = 0;
                state = 开始菜单;
                coverImage = null;
                System.gc();
                break;
            case 开始菜单 :
                handleStartMenuKey(keyCode);
                break;
            case 帮助 :
                handleHelpKey(keyCode);
                break;
            case 存储 :
                // loadRecords does nothing once savedTimes exists, so calling it on every key
                // costs only the null check.
                loadRecords();
                handleSaveKey(keyCode);
                break;
            case 故事 :
                handleStoryKey(keyCode);
                break;
            case 选边 :
                handleSideSelectKey(keyCode);
                break;
            case 游戏 :
                handleGameKey(keyCode);
                break;
            case 读取 :
                handleLoadKey(keyCode);
                break;
            // Any key returns to the cover, reloading the image that was released when the cover
            // was left.
            case 游戏结束 :
                try {
                    coverImage = Disciple.loadImage("cover.png");
                } catch (IOException e) {
                }
                state = 封面;
                break;
            case 音效 :
                handleSoundKey(keyCode);
                break;
            case 关于 :
                handleAboutKey(keyCode);
                break;
        }
    }

    /**
     * Key code -6 confirms the highlighted entry; FIRE is routed through the same path by calling
     * this method again with -6.
     */
    private void handleStartMenuKey(int keyCode) {
        if (keyCode == -6) {
            switch (menuIndex) {
                // New game: the story is wrapped and campaign counters reset before the story
                // screen shows.
                case 0 :
                    initStory();
                    resetCampaign();
                    state = 故事;
                    break;
                case 1 :
                    loadRecords();
                    state = 读取;
                    break;
                case 2 :
                    pageIndex = 0;
                    loadHelpText();
                    state = 帮助;
                    break;
                case 3 :
                    sectionIndex = 0;
                    pageIndex = 0;
                    loadAboutPages();
                    state = 关于;
                    break;
                case 4 :
                    state = 音效;
                    break;
                // Stops the loop before notifying the MIDlet, so run exits on its next check.
                case 5 :
                    running = false;
                    midlet.notifyDestroyed();
                    break;
            }
            return;
        }
        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.UP :
                // Adding the length before subtracting keeps the modulo non-negative: from 0 this
                // gives (0 + 6 - 1) % 6 = 5, the last entry.
                menuIndex = (menuIndex + menuItems.length - 1)
                        % menuItems.length;
                break;
            case Canvas.DOWN :
                menuIndex = (menuIndex + 1) % menuItems.length;
                break;
            case Canvas.FIRE :
                handleStartMenuKey(-6);
                break;
        }
    }

    /**
     * Loads only images not yet held; an IOException ends the block, leaving any later image null.
     */
    private void loadBackgroundImages() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Disciple.loadImage("bg.png");
            }
            if (crossImage == null) {
                crossImage = Disciple.loadImage("cross.png");
            }
        } catch (IOException e) {
        }
    }

    private void unusedHook() {
    }

    /**
     * Tiles the background over the whole screen; needs backgroundImage loaded, which the first
     * key on the cover does.
     */
    private void drawBackground(Graphics g) {
        for (int y = 0; y < Disciple.SCREEN_HEIGHT; y += backgroundImage.getHeight()) {
            for (int x = 0; x < Disciple.SCREEN_WIDTH; x += backgroundImage.getWidth()) {
                g.drawImage(backgroundImage, x, y, Graphics.TOP
                        | Graphics.LEFT);
            }
        }
    }

    /**
     * Entries are 20 pixels apart from y 10; the blink box sits 4 pixels above the entry and two
     * crosses flank it 78 pixels apart. For menuIndex 2 the entry is at y 50 and the box at y 46.
     */
    private void drawStartMenu(Graphics g) {
        drawBackground(g);
        int crossX = 20;
        int crossY = 10 + menuIndex * 20;
        drawBlinkRect(g, 36, crossY - 4, 60, 20);
        g.setColor(0xcccccc);
        for (int i = 0; i < menuItems.length; i++) {
            g.drawString(menuItems[i], 42, 10 + i * 20,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(crossImage, crossX, crossY, Graphics.TOP
                | Graphics.LEFT);
        g.drawImage(crossImage, crossX + 78,
                crossY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSelector(Graphics g, int x, int y) {
        drawBlinkRect(g, x, y, 69, 21);
    }

    /**
     * Draws a rectangle that shrinks inward and changes colour each frame, cycling through
     * flashColors.
     */
    private void drawBlinkRect(Graphics g, int x, int y, int width, int height) {
        // inset steps 0 to 4: at frameCounter 7 it is 2, so the colour is flashColors[2] and the
        // box is 2 pixels in on each side, 4 pixels smaller in width and height.
        int inset = frameCounter % flashColors.length;
        g.setColor(flashColors[inset]);
        g.drawRect(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
    }

    private void loadHelpText() {
        helpLines = wrapText(introText, 118);
    }

    /**
     * -7 leaves help; UP and DOWN step pages, clamped to the first and last page. Used from the
     * start menu and inside the game, where handleGameKey catches -7 first.
     */
    private void handleHelpKey(int keyCode) {
        if (keyCode == -7) {
            state = 开始菜单;
        } else {
            int action = getGameAction(keyCode);
            switch (action) {
                case UP :
                    pageIndex = Math.max(0, pageIndex - 1);
                    break;
                case DOWN :
                    // Last page index is ceil(lines / 6) - 1: 14 lines give 3 pages, so pageIndex
                    // stops at 2.
                    pageIndex = Math.min(
                            (helpLines.size() + itemsPerPage - 1)
                                    / itemsPerPage - 1,
                            pageIndex + 1);
                    break;
            }
        }
    }

    /**
     * Shows one page of helpLines from y 20, each line font height plus 2 pixels below the last,
     * with arrows when earlier or later pages exist.
     */
    private void drawHelpList(Graphics g) {
        drawBackground(g);
        g.setColor(0xfffee7);
        if (pageIndex > 0) {
            g.drawString("↑", 64, 5, Graphics.TOP | Graphics.HCENTER);
        }
        int lineHeight = font.getHeight() + 2;
        int y = 20;
        int first = pageIndex * itemsPerPage;
        // The last page may hold fewer than itemsPerPage lines; the min stops at the end of the
        // list.
        int last = Math.min((1 + pageIndex) * itemsPerPage, helpLines.size());
        int i = first;
        while (i < last) {
            g.drawString((String) helpLines.elementAt(i), 5, y, Graphics.TOP
                    | Graphics.LEFT);
            y += lineHeight;
            i++;
        }
        // i stops at last, so the down arrow appears only when lines remain after this page.
        if (i < helpLines.size()) {
            g.drawString("↓", 64, 123, Graphics.BOTTOM
                    | Graphics.HCENTER);
        }
        g.drawString("返回", 100, 110, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same page layout as the help list, but pages run across sections: arrows show whenever a
     * later or earlier page exists in this or another section.
     */
    private void drawAboutScreen(Graphics g) {
        for (int y = 0; y < Disciple.SCREEN_HEIGHT; y += backgroundImage.getHeight()) {
            for (int x = 0; x < Disciple.SCREEN_WIDTH; x += backgroundImage.getWidth()) {
                g.drawImage(backgroundImage, x, y, Graphics.TOP
                        | Graphics.LEFT);
            }
        }

        g.setColor(0xfffee7);
        g.drawString("=== 关 于 ===", 64, 5, Graphics.TOP
                | Graphics.HCENTER);
        int y = 20;
        int lineHeight = font.getHeight() + 2;
        int first = pageIndex * itemsPerPage;
        int last = Math.min((1 + pageIndex) * itemsPerPage,
                aboutPages[sectionIndex].size());

        int i = first;
        while (i < last) {
            g.drawString((String) aboutPages[sectionIndex].elementAt(i), 5,
                    y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            i++;
        }

        if (sectionIndex < aboutSections.length - 1
                || first + itemsPerPage < aboutPages[sectionIndex].size()) {
            g.drawString("↓", 74, 110,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (sectionIndex > 0 || pageIndex > 0) {
            g.drawString("↑", 54, 110,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.drawString("返回", 100, 110, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * UP on page 0 goes to the last page of the previous section, DOWN on a section's last page
     * goes to page 0 of the next; at the very first or very last page the key does nothing.
     */
    private void handleAboutKey(int keyCode) {
        if (keyCode == -7) {
            state = 开始菜单;
        } else {
            int action = getGameAction(keyCode);
            switch (action) {
                case UP :
                    if (pageIndex == 0) {
                        if (sectionIndex > 0) {
                            sectionIndex--;
                            pageIndex = (aboutPages[sectionIndex].size()
                                    + itemsPerPage - 1)
                                    / itemsPerPage - 1;
                        }
                    } else {
                        pageIndex--;
                    }
                    break;
                case DOWN :
                    // Ceiling division: 7 lines give (7 + 5) / 6 = 2 pages.
                    int pageCount = (aboutPages[sectionIndex].size()
                            + itemsPerPage - 1)
                            / itemsPerPage;
                    if (pageIndex == pageCount - 1) {
                        if (sectionIndex < aboutSections.length - 1) {
                            sectionIndex++;
                            pageIndex = 0;
                        }
                    } else {
                        pageIndex++;
                    }
                    break;
            }
        }
    }

    /**
     * Both sections are wrapped at 118 pixels, the same width as help and story.
     */
    private void loadAboutPages() {
        aboutPages[0] = wrapText(aboutSections[0], 118);
        aboutPages[1] = wrapText(aboutSections[1], 118);
    }

    /**
     * Fills savedTimes once per canvas. A store with fewer than three records is padded with
     * one-byte records and nothing is read, so every slot shows empty; otherwise the leading long
     * of records 1 to 3 becomes each slot's save time.
     */
    private void loadRecords() {
        if (savedTimes == null) {
            savedTimes = new long[3];
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName,
                        true);
                if (recordStore.getNumRecords() < 3) {
                    while (recordStore.getNumRecords() < 3) {
                        byte[] record = new byte[1];
                        recordStore.addRecord(record, 0, record.length);
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        byte[] record = recordStore.getRecord(i + 1);
                        if (record != null) {
                            DataInputStream dis = null;
                            try {
                                dis = new DataInputStream(
                                        new ByteArrayInputStream(record));
                                // A one-byte padding record has no full long, so readLong throws
                                // and that slot keeps 0, which the slot list shows as empty.
                                savedTimes[i] = dis.readLong();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (dis != null) {
                                    try {
                                        dis.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
            }
        }
    }

    /**
     * Works on the slot under the cursor: -6 or FIRE writes it and returns to the map, -7 returns
     * without writing, UP and DOWN move over three slots with wrap-around. A failed write is
     * printed and the game still returns to the map.
     */
    private void handleSaveKey(int keyCode) {
        if (keyCode == -7) {
            subState = SUB_STATE_MAP;
        } else if (keyCode == -6) {
            try {
                saveGame(saveSlot);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
            subState = SUB_STATE_MAP;
        } else {
            int a = getGameAction(keyCode);
            switch (a) {
                case UP :
                    // Adding 3 keeps the value non-negative: slot 0 goes to 2.
                    saveSlot = (saveSlot - 1 + 3) % 3;
                    break;
                case DOWN :
                    saveSlot = (saveSlot + 1) % 3;
                    break;
                case FIRE :
                    handleSaveKey(-6);
                    break;
            }
        }
    }

    /**
     * Loads the highlighted slot only if it has a save time. Lists must exist before loadGame
     * clears and refills them, and the map loads after loadGame has set mapIndex. Other keys reach
     * handleSaveKey, which here can only move the slot cursor.
     */
    private void handleLoadKey(int keyCode) {
        if (keyCode == -7) {
            state = 开始菜单;
        } else if (getGameAction(keyCode) == FIRE || keyCode == -6) {
            // An empty slot, time 0, ignores the confirm.
            if (savedTimes[saveSlot] > 0) {
                ensureUnitLists();
                loadImages();
                try {
                    loadGame(saveSlot);
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                map = MapLoader.loadMap(mapIndex);
                selectNextUnit();
                subState = SUB_STATE_MAP;
                state = 游戏;
            }
        } else {
            handleSaveKey(keyCode);
        }
    }

    /**
     * Lists the three slots and frames the one at index; each line shows month.day, two spaces,
     * then hour:minute, every field zero-padded to two digits, in the device's default time zone.
     */
    public void drawSlotList(Graphics g, int index) {
        drawBackground(g);

        g.setColor(0xabf9ff);
        g.drawRect(18, 25 + index * 20, 85, 16);

        g.setColor(0xfffee7);
        int y = 28;
        StringBuffer sb = new StringBuffer();
        int anchor = Graphics.HCENTER | Graphics.TOP;
        int i = 0;
        while (i < savedTimes.length) {
            sb.setLength(0);
            if (savedTimes[i] > 0) {
                Calendar cal = Calendar.getInstance();
                dateBuffer.setTime(savedTimes[i]);
                cal.setTime(dateBuffer);
                // Calendar.MONTH counts from 0, hence the + 1.
                int month = cal.get(Calendar.MONTH) + 1;
                if (month < 10) {
                    sb.append(0);
                }
                sb.append(month).append('.');
                int day = cal.get(Calendar.DAY_OF_MONTH);
                if (day < 10) {
                    sb.append(0);
                }
                // A second space is appended just below, so date and time are separated by two
                // spaces.
                sb.append(day).append(' ');
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                sb.append(' ');
                if (hour < 10) {
                    sb.append(0);
                }
                sb.append(hour).append(':');
                int minute = cal.get(Calendar.MINUTE);
                if (minute < 10) {
                    sb.append(0);
                }
                sb.append(minute);
            } else {
                sb.append("<无记录>");
            }
            g.drawString(sb.toString(), 64, y, anchor);
            y += 20;
            i++;
        }

        g.drawString("返回", 100, 110, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Slot list titled for saving; the layout is shared with drawLoadScreen.
     */
    private void drawSaveScreen(Graphics g) {
        drawSlotList(g, saveSlot);
        g.drawString("存储游戏", 64, 12, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawLoadScreen(Graphics g) {
        drawSlotList(g, saveSlot);
        g.drawString("读取游戏", 64, 12, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Story restarts at page 0 with freshly wrapped lines; handleStoryKey drops them when the
     * story ends.
     */
    private void initStory() {
        storyPage = 0;
        storyLines = wrapText(storyText, 118);
    }

    /**
     * Only the map and kill count reset here; gold, turn and produced count reset in
     * startNewLevel.
     */
    private void resetCampaign() {
        mapIndex = 0;
        killCount = 0;
    }

    /**
     * Greedy line breaker: each line grows one char at a time while the font width of the line
     * plus the next char fits widthLimit pixels; a newline ends the line and is skipped. With 118
     * pixels and 12-pixel glyphs, 9 chars fit (108) and the tenth (120) starts a new line.
     */
    private Vector wrapText(String text, int widthLimit) {
        char[] chars = text.toCharArray();
        Vector v = new Vector();
        int start = 0;
        int length = 0;
        while (start < chars.length) {
            while (true) {
                // Reaching the end of the text also falls through to emit the final partial line.
                if (start + length < chars.length) {
                    if (chars[start + length] == '\n') {
                        v.addElement(new String(chars, start, length));
                        start += length + 1;
                        length = 0;
                        break;
                    }
                    if (font.charsWidth(chars, start, length + 1) <= widthLimit) {
                        length++;
                        continue;
                    }
                }
                v.addElement(new String(chars, start, length));
                start += length;
                length = 0;
                break;
            }
        }
        return v;
    }

    private void drawStory(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        g.setColor(0xfffee7);
        int lineHeight = font.getHeight() + 2;
        int y = 10;
        int first = storyPage * itemsPerPage;
        int last = Math.min((1 + storyPage) * itemsPerPage, storyLines.size());
        int i = first;
        while (i < last) {
            g.drawString((String) storyLines.elementAt(i), 5, y, Graphics.TOP
                    | Graphics.LEFT);
            y += lineHeight;
            i++;
        }
        g.drawString("继续", 100, 110, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves the story up 3 pixels per call and switches to side selection once it has scrolled
     * past 18 pixels per line; handleStoryKey makes the same switch when paging past the end.
     */
    private void scrollStory() {
        storyScroll -= 3;
        if (storyScroll <= -storyLines.size() * 18) {
            loadFlagImage();
            state = 选边;
            storyLines = null;
        }
    }

    /**
     * Only -7 turns the page; after the last page the flag image loads, side selection starts and
     * the story lines are released.
     */
    private void handleStoryKey(int keyCode) {
        if (keyCode == -7) {
            storyPage++;
            // With 13 lines, the third press makes storyPage 3 and 18 >= 13 ends the story.
            if (storyPage * itemsPerPage >= storyLines.size()) {
                loadFlagImage();
                state = 选边;
                storyLines = null;
            }
        }
    }

    /**
     * Three rows 35 pixels apart from y 23; each shows one third of flag.png through a clip, the
     * side name and a swatch of sideColors. The chosen row gets a yellow frame.
     */
    private void drawSideSelect(Graphics g) {
        drawBackground(g);
        int y = 23;
        int xl = 19;
        // flag.png holds three equal columns; row i shifts the image left by i columns so only
        // column i shows inside the clip.
        int sideWidth = flagImage.getWidth() / 3;
        for (int i = 0; i < 3; i++) {
            if (currentSide == i) {
                g.setColor(0xffd200);
                g.drawRect(xl, y, 90, 16);
            }
            g.setClip(xl + 2, y - 4, sideWidth, flagImage.getHeight());
            if (flagImage != null) {
                g.drawImage(flagImage, xl + 2 - i * sideWidth, y - 4,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);

            g.setColor(0xfffee7);
            g.drawString(sideNames[i], xl + 37, y + 2, Graphics.TOP | Graphics.LEFT);

            g.setColor(sideColors[i]);
            g.fillRect(xl + 71, y + 2, 10, 12);
            y += 35;
        }
    }

    /**
     * Confirming starts the campaign: the flag is dropped, lists are created before startNewLevel
     * clears and fills them for currentSide, the cursor goes to a ready unit and game images load
     * before state becomes 游戏.
     */
    private void handleSideSelectKey(int keyCode) {
        if (keyCode == -6) {
            releaseFlagImage();
            ensureUnitLists();
            startNewLevel();
            selectNextUnit();
            loadImages();
            state = 游戏;
            return;
        }
        int a = getGameAction(keyCode);
        switch (a) {
            case UP :
                currentSide = (currentSide + sideNames.length - 1)
                        % sideNames.length;
                break;
            case DOWN :
                currentSide = (currentSide + 1) % sideNames.length;
                break;
            case FIRE :
                handleSideSelectKey(-6);
                break;
        }
    }

    private void loadFlagImage() {
        if (flagImage == null) {
            try {
                flagImage = Disciple.loadImage("flag.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseFlagImage() {
        flagImage = null;
    }

    /**
     * Full-screen sub-screens replace the map; every other subState draws the map with an optional
     * overlay and the gold total.
     */
    private void drawGame(Graphics g) {
        if (subState == SUB_STATE_WON || subState == SUB_STATE_LOST) {
            drawResult(g);
        } else if (subState == SUB_STATE_STATS) {
            drawStats(g);
        } else if (subState == SUB_STATE_HELP) {
            drawHelpList(g);
        } else if (subState == SUB_STATE_SOUND) {
            drawSoundMenu(g);
        } else if (subState == SUB_STATE_SAVE) {
            drawSaveScreen(g);
        } else if (subState == SUB_STATE_LOAD) {
            drawLoadScreen(g);
        } else if (subState == SUB_STATE_GAME_MENU) {
            drawBackground(g);
            int crossY = 10 + menuIndex * 20;
            drawBlinkRect(g, 36, crossY - 4, 60, 20);
            g.setColor(0xcccccc);
            for (int i = 0; i < gameMenuItems.length; i++) {
                g.drawString(gameMenuItems[i], 42, 10 + i * 20,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("返回", 100, 110, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);

            drawMap(g);
            if (subState == SUB_STATE_ACTION_MENU) {
                drawActionMenu(g);
            } else if (subState == SUB_STATE_BUY_NAMES || subState == SUB_STATE_BUY) {
                drawBuyPanel(g);
            } else if (subState == SUB_STATE_MAP) {
                // On the plain map the label at the lower left marks key -6, which opens the game
                // menu.
                int x = 10;
                int y = 110;
                g.setColor(0x7b6147);
                String text = "菜单";
                g.fillRect(x, y, font.stringWidth(text), font.getHeight());
                g.setColor(0xfffffe);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (subState == SUB_STATE_REACH || subState == SUB_STATE_ATTACK_TARGET) {
            }

            // Overlays may leave a clip set, so it is reset before the gold text at the
            // bottom-right corner.
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
            g.drawString("金钱" + gold, 123, 123,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawMemory(Graphics g) {
        g.setColor(0xfffee7);
        g.drawString("free: " + Runtime.getRuntime().freeMemory(), 0, 0,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("total: " + Runtime.getRuntime().totalMemory(), 0, 20,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Four action labels 13 pixels apart; the hand points at menuIndex.
     */
    private void drawActionMenu(Graphics g) {
        g.setColor(0x785e3b);
        g.fillRect(54, 0, 74, 103);
        g.setColor(0xffffff);
        for (int i = 0; i < 4; i++) {
            g.drawString(actionLabels[i], 90, 11 + i * 13, Graphics.TOP
                    | Graphics.LEFT);
        }
        // The hand sits 2 pixels right for 5 of every 7 frames, which makes it bob.
        int shift = frameCounter % 7 < 5 ? 2 : 0;
        g.drawImage(handImage, 64 + shift, 11 + menuIndex * 13,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left column: five unit names from panelScroll with the blink box on the selection. Right
     * column: stats of the selected type, hidden in SUB_STATE_BUY_NAMES; handleGameKey opens the
     * panel as SUB_STATE_BUY, so the stats show.
     */
    private void drawBuyPanel(Graphics g) {
        g.setColor(0x785e3b);
        g.fillRect(3, 0, 49, 120);

        g.setColor(0x000000);
        if (panelScroll > 0) {
            g.drawChar('↑', 22, 6, Graphics.TOP | Graphics.LEFT);
        }
        // Down arrow while names remain below the five shown: with 7 names, panelScroll 0 or 1
        // shows it.
        if (panelScroll + 5 < unitNames.length) {
            g.drawChar('↓', 22, 110, Graphics.TOP | Graphics.LEFT);
        }
        int index = panelScroll;
        for (int i = 0; i < 5; i++) {
            g.drawString(unitNames[index], 9, 20 + 15 * i, Graphics.TOP
                    | Graphics.LEFT);
            index++;
        }
        // The box row is the selection's position inside the window: menuIndex 5 with panelScroll
        // 2 boxes row 3.
        drawBlinkRect(g, 6, 16 + 15 * (menuIndex - panelScroll), 42, 21);

        g.setColor(0x785e3b);
        g.fillRect(54, 0, 74, 103);
        if (subState != SUB_STATE_BUY_NAMES) {
            int[] parameters = new int[]{
                    UnitType.damage[menuIndex],
                    UnitType.defences[menuIndex],
                    UnitType.maxHps[menuIndex],
                    UnitType.moveSpeed[menuIndex],
                    UnitType.attackRanges[menuIndex],
                    UnitType.costs[menuIndex]};
            int i1 = 0;
            while (i1 < parameters.length) {
                g.setColor(0x000000);
                g.drawString(statLabels[i1], 64, 11 + 13 * i1, Graphics.TOP
                        | Graphics.LEFT);
                g.setColor(0xff9900);
                g.drawString(Integer.toString(parameters[i1]), 97,
                        13 + 13 * i1, Graphics.TOP | Graphics.LEFT);
                i1++;
            }
        }
    }

    /**
     * Draws the isometric view around one tile: terrain within 7 tiles each way, then range
     * overlays and the cursor in choosing substates, then every building and unit back to front.
     */
    private void drawMap(Graphics g) {
        int baseX = 0;
        int baseY = 0;
        // The view follows the cursor, the walking player unit or the acting computer unit. Each
        // +1 in x moves a tile 13 px right and 7 down, each +1 in y 13 left and 7 down; viewing
        // (5, 3) gives baseX 25 and baseY 1, placing that tile at (51, 57).
        int viewX = cursorX;
        int viewY = cursorY;
        if (subState == SUB_STATE_WALK) {
            viewX = selectedUnit.x;
            viewY = selectedUnit.y;
        } else if (subState == SUB_STATE_COMPUTER_WALK || subState == SUB_STATE_COMPUTER_ATTACK
                || subState == SUB_STATE_COMPUTER_TURN) {
            viewX = pendingUnit.x;
            viewY = pendingUnit.y;
        }
        // isometric origin chosen so that the viewed tile lands near the screen centre
        baseX = 51 - (viewX - viewY) * 26 / 2;
        baseY = 57 - (viewY + viewX) * 14 / 2;
        // Only tiles within 7 of the viewed tile on each axis are drawn, clamped to the map.
        int startY = Math.max(0, viewY - 7);
        int endY = Math.min(map.length - 1, viewY + 7);
        int startX = Math.max(0, viewX - 7);
        int endX = Math.min(map[0].length - 1, viewX + 7);
        int y = startY;
        while (y <= endY) {
            int x = startX;
            while (x <= endX) {
                int sx = baseX + (x - y) * 26 / 2;
                int sy = baseY + (y + x) * 14 / 2;
                // tile.png holds one 26 by 14 frame per tile value in a row; the clip shows frame
                // number tile.
                int tile = map[y][x];
                g.setClip(sx, sy, 26, 14);
                g.drawImage(tileImage, sx - 26 * tile, sy, Graphics.TOP
                        | Graphics.LEFT);
                x++;
            }
            y++;
        }
        // Overlays and the cursor appear only while the player is choosing something.
        if (subState == SUB_STATE_MAP || subState == SUB_STATE_REACH
                || subState == SUB_STATE_ATTACK_TARGET || subState == SUB_STATE_SUPPORT_TARGET) {
            if (subState == SUB_STATE_REACH) {
                int i1 = 0;
                while (i1 < reachableTiles.size()) {
                    ScoredTile tile = (ScoredTile) reachableTiles.elementAt(i1);
                    int sx = baseX + (tile.x - tile.y) * 26 / 2;
                    int sy = baseY + (tile.x + tile.y) * 14 / 2;
                    g.setClip(sx, sy, 26, 14);
                    g.drawImage(gridImage, sx - 78, sy, Graphics.TOP
                            | Graphics.LEFT);
                    i1++;
                }
            } else if (subState == SUB_STATE_ATTACK_TARGET) {
                // The attack overlay is a diamond: rows within attackRange of the unit, each
                // spanning attackRange minus the row distance to either side. With range 2 the
                // unit's row spans 5 tiles and the rows 2 away only 1.
                UnitType attacker = (UnitType) selectedUnit;
                int startRow = Math.max(0, attacker.y - attacker.attackRange);
                int endRow = Math.min(map.length - 2, attacker.y
                        + attacker.attackRange);
                for (int row = startRow; row <= endRow; row++) {
                    int range = attacker.attackRange
                            - Math.abs(attacker.y - row);
                    int fromX = Math.max(0, attacker.x - range);
                    int toX = Math.min(map[row].length - 2, attacker.x + range);
                    for (int col = fromX; col <= toX; col++) {
                        int sx = baseX + (col - row) * 26 / 2;
                        int sy = baseY + (row + col) * 14 / 2;
                        g.setClip(sx, sy, 26, 14);
                        g.drawImage(gridImage, sx - 104, sy, Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            } else if (subState == SUB_STATE_SUPPORT_TARGET) {
                UnitType attacker = (UnitType) selectedUnit;
                int startRow = Math.max(0, attacker.y - attacker.attackRange);
                int endRow = Math.min(map.length - 1, attacker.y
                        + attacker.attackRange);
                for (int row = startRow; row <= endRow; row++) {
                    int range = attacker.attackRange
                            - Math.abs(attacker.y - row);
                    int fromX = Math.max(0, attacker.x - range);
                    int toX = Math.min(map[row].length - 1, attacker.x + range);
                    for (int col = fromX; col <= toX; col++) {
                        int sx = baseX + (col - row) * 26 / 2;
                        int sy = baseY + (row + col) * 14 / 2;
                        g.setClip(sx, sy, 26, 14);
                        g.drawImage(gridImage, sx - 104, sy, Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
            // The selector image is centred in the 26 by 14 tile footprint.
            int cursorScreenX = baseX + (cursorX - cursorY) * 26 / 2 + (26 - selectorImage.getWidth()) / 2;
            int cursorScreenY = baseY + (cursorY + cursorX) * 14 / 2 + (14 - selectorImage.getHeight()) / 2;
            g.drawImage(selectorImage, cursorScreenX, cursorScreenY, Graphics.TOP | Graphics.LEFT);
        }
        // merge the sorted lists so everything is drawn back to front
        int[] indices = new int[unitLists.length];
        // Scans the six list heads for the smallest element by compareTo, draws it, advances that
        // list and restarts from list 0; the loop ends once every index reaches its list's end, so
        // each element is drawn exactly once.
        for (int i1 = 0; i1 < indices.length;) {
            if (indices[i1] < unitLists[i1].size()) {
                Tile unit = (Tile) unitLists[i1].elementAt(indices[i1]);
                int firstIndex = i1;
                int j1 = i1 + 1;
                while (true) {
                    if (j1 >= indices.length) {
                        break;
                    }
                    if (indices[j1] < unitLists[j1].size()) {
                        Tile other = (Tile) unitLists[j1].elementAt(indices[j1]);
                        // On ties the earlier list wins, since only a strictly greater candidate
                        // is replaced.
                        if (unit.compareTo(other) > 0) {
                            unit = other;
                            firstIndex = j1;
                        }
                    }
                    j1++;
                }
                drawUnit(g, unit, baseX, baseY);
                indices[firstIndex]++;
                i1 = 0;
            } else {
                i1++;
            }
        }
        g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
    }

    /**
     * Combat units draw their sprite and buildings a castle.png frame; a Tile that is neither
     * draws nothing.
     */
    private void drawUnit(Graphics g, Tile unit, int baseX, int baseY) {
        if (unit instanceof UnitType) {
            UnitType unitType = (UnitType) unit;
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
            drawCombatUnit(g, unitType, baseX, baseY);
        } else if (unit instanceof Unit) {
            int sx = baseX + (unit.x - unit.y) * 26 / 2;
            int sy = baseY + (unit.y + unit.x) * 14 / 2;
            int frameWidth = castleImage.getWidth() / 3;
            int frameHeight = castleImage.getHeight() / 2;
            int clipY = sy + 14 - frameHeight;
            g.setClip(sx, clipY, frameWidth, frameHeight);
            // castle.png has 3 columns and 2 rows. The column is the owning side; row 0
            // is for castles (Recruit), row 1 for villages. The frame sits on the tile's bottom
            // edge (clipY = sy + 14 - frameHeight).
            g.drawImage(castleImage, sx - frameWidth * ((Unit) unit).side, clipY - (unit instanceof Recruit ? 0 : frameHeight),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a unit's side marker or shadow, its current animation frame standing on the tile's
     * centre, an HP bar when the cursor is on it, and the hit effect during an attack.
     */
    private void drawCombatUnit(Graphics g, UnitType unit, int baseX, int baseY) {
        int sx = baseX + (unit.x - unit.y) * 26 / 2;
        int sy = baseY + (unit.y + unit.x) * 14 / 2;
        if (unit.side != currentSide) {
            g.setClip(sx, sy, 26, 14);
            // Units not on the player's side get grid frame `side` (0 to 2) under them as a side
            // marker. The player's units get a shadow instead.
            g.drawImage(gridImage, sx - unit.side * 26, sy, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        } else {
            g.drawImage(shadowImage, sx + 13, sy + 7, Graphics.HCENTER | Graphics.VCENTER);
        }
        try {
            // Each sheet is split into UnitType.rowLengths[sheet] frames of equal width.
            int frameWidth = unitImages[unit.sheet].getWidth() / UnitType.rowLengths[unit.sheet];
            int frameHeight = unitImages[unit.sheet].getHeight();
            // The frame is centred horizontally on the tile with its bottom at the tile's middle
            // row, sy + 7.
            sx += (26 - frameWidth) / 2;
            sy += 7 - frameHeight;
            int imageIndex = unit.getFrames()[unit.getFrameIndex()];
            drawFrame(g, unitImages[unit.sheet], imageIndex * frameWidth, 0, frameWidth, frameHeight, unit.direction, sx, sy,
                    Graphics.TOP | Graphics.LEFT);
            if (cursorX == unit.x && cursorY == unit.y) {
                g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
                g.setColor(0x00d50a);
                // Bar width is proportional to HP: a 20-pixel frame with 6 of 10 HP fills 12
                // pixels.
                g.fillRect(sx, sy - 4, frameWidth * unit.currentHp / UnitType.maxHps[unit.typeIndex], 4);
                g.setColor(0x000000);
                g.drawRect(sx, sy - 4, frameWidth, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hit effect shows on the player's or the computer's target while animCounter is below
        // 3, that is before resolveAttack runs.
        if ((subState == SUB_STATE_PLAYER_ACTION && actionTarget == unit
                || subState == SUB_STATE_COMPUTER_ATTACK && pendingTarget == unit)
                && animCounter < 3) {
            int effectWidth = fireImage.getWidth() / 2;
            g.setClip(sx, sy, effectWidth, fireImage.getHeight());
            g.drawImage(fireImage, sx - animCounter * effectWidth, sy,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        }
    }

    /**
     * Clips to the frame's screen rectangle and shifts the sheet so frame x lands there. Direction
     * 2 uses DirectGraphics flag 8192, FLIP_HORIZONTAL, where frame x appears at image width - x -
     * width, hence the offset. Directions other than 0 and 2 only set and reset the clip.
     */
    private void drawFrame(Graphics g, Image image, int x, int y, int width,
                                int height, int direction, int clipX, int clipY, int anchor) {
        g.setClip(clipX, clipY, width, height);
        if (direction == 0) {
            g.drawImage(image, clipX - x, clipY, anchor);
        } else if (direction == 2) {
            DirectUtils.getDirectGraphics(g).drawImage(image,
                    clipX - image.getWidth() + width + x, clipY, anchor, 8192);
        }
        g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
    }

    /**
     * Three counters right-aligned at x 92, their labels at x 12.
     */
    private void drawStats(Graphics g) {
        drawBackground(g);
        g.drawString(Integer.toString(killCount), 92, 23,
                Graphics.TOP | Graphics.RIGHT);
        g.drawString(Integer.toString(producedCount), 92, 51,
                Graphics.TOP | Graphics.RIGHT);
        g.drawString(Integer.toString(turnNumber), 92, 89,
                Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        g.setColor(0xff570f);
        g.drawString("歼灭地方部队", 12, 22, Graphics.TOP
                | Graphics.LEFT);
        g.setColor(0x7a7a7a);
        g.drawString("所生产部队", 12, 50, Graphics.TOP
                | Graphics.LEFT);
        g.drawString("所用回合数", 12, 88, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Runs on the key after the stats screen. If every opposing building is taken the next map
     * starts, or after the final map the game ends; otherwise the game ends and game images are
     * released.
     */
    private void finishMap(int keyCode) {
        if (allOpposingBuildingsTaken()) {
            mapIndex++;
            if (wasLastMap()) {
                onGameOver();
                state = 游戏结束;
            } else {
                ensureUnitLists();
                startNewLevel();
                selectNextUnit();
                state = 游戏;
            }
        } else {
            state = 游戏结束;
            releaseImages();
            onGameOver();
        }
    }

    private void drawResult(Graphics g) {
        drawBackground(g);

        g.setColor(0x000000);
        g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
        g.setColor(0xfffffe);
        g.drawString(subState == SUB_STATE_LOST ? "游戏失败" : "游戏结束", 64,
                64, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Maps 0 to 14 are played; finishing map 14 raises mapIndex to 15 and ends the game.
     */
    private boolean wasLastMap() {
        return mapIndex == 15;
    }

    /**
     * In-game key handler: -6 opens or confirms, -7 backs out, FIRE selects, other keys move the
     * cursor or menu selection, each depending on subState.
     */
    private void handleGameKey(int keyCode) {
        switch (subState) {
            case SUB_STATE_MAP :
                if (keyCode == -6) {
                    menuIndex = 0;
                    subState = SUB_STATE_GAME_MENU;
                    break;
                }
                if (getGameAction(keyCode) == FIRE) {
                    selectedUnit = null;
                    // A ready player unit under the cursor takes priority; otherwise a player
                    // castle with no unit on it opens the buy panel.
                    UnitType unit = findPlayerUnit(cursorX, cursorY);
                    if (unit != null && unit.isReady()) {
                        selectedUnit = unit;
                        computeReach(unit);
                        subState = SUB_STATE_REACH;
                        return;
                    }

                    // List 0 holds the player's castles; a castle occupied by any unit cannot
                    // recruit.
                    for (int i = 0; i < unitLists[0].size(); i++) {
                        Recruit u = (Recruit) unitLists[0].elementAt(i);
                        if (u.x == cursorX
                                && u.y == cursorY
                                && findUnitAt(cursorX, cursorY) == null) {
                            selectedUnit = u;
                            menuIndex = 0;
                            panelScroll = 0;
                            subState = SUB_STATE_BUY;
                            return;
                        }
                    }
                    break;
                }
                moveCursor(keyCode);
                break;
            // Choosing the unit's own tile opens the action menu without moving; choosing an empty
            // reachable tile builds a path from the reach tree and starts walking. Any other tile
            // is ignored.
            case SUB_STATE_REACH :
                if (keyCode == -7) {
                    subState = SUB_STATE_MAP;
                    break;
                }
                if (getGameAction(keyCode) == FIRE) {
                    if (cursorX == selectedUnit.x && cursorY == selectedUnit.y) {
                        moveFromX = selectedUnit.x;
                        moveFromY = selectedUnit.y;
                        menuIndex = 0;
                        subState = SUB_STATE_ACTION_MENU;
                        break;
                    }
                    for (int i = 0; i < reachableTiles.size(); i++) {
                        ScoredTile tile = (ScoredTile) reachableTiles.elementAt(i);
                        if (tile.y == cursorY && tile.x == cursorX
                                && findUnitAt(cursorX, cursorY) == null) {
                            UnitType unit = (UnitType) selectedUnit;
                            moveFromX = selectedUnit.x;
                            moveFromY = selectedUnit.y;
                            // findReachableTile returns the floodReach node for the cursor tile,
                            // whose parent chain rebuildPath turns into the walk.
                            path = rebuildPath(moveFromX, moveFromY,
                                    findReachableTile(unit.side, moveFromX,
                                            moveFromY, cursorX, cursorY));
                            pathIndex = path.size() - 1;
                            subState = SUB_STATE_WALK;
                            return;
                        }
                    }
                    return;
                }
                moveCursor(keyCode);
                break;
            case SUB_STATE_GAME_MENU :
                handleGameMenuKey(keyCode);
                break;
            case SUB_STATE_ACTION_MENU :
                handleActionMenuKey(keyCode);
                break;
            case SUB_STATE_BUY_NAMES :
            case SUB_STATE_BUY :
                handleBuyKey(keyCode);
                break;
            // The target must lie in the range diamond and hold an opposing unit; then the
            // animation starts and the attacker loses its action.
            case SUB_STATE_ATTACK_TARGET :
                if (keyCode == -7) {
                    subState = SUB_STATE_ACTION_MENU;
                }
                if (getGameAction(keyCode) == FIRE) {
                    UnitType attacker = (UnitType) selectedUnit;
                    // Manhattan distance against attackRange, so the target must lie inside the
                    // diamond drawn for subState 6.
                    if (Math.abs(attacker.x - cursorX)
                            + Math.abs(attacker.y - cursorY) <= attacker.attackRange) {
                        UnitType target = findOpposingUnit(cursorX, cursorY);
                        if (target != null) {
                            actionTarget = target;
                            // -20 gives the lead-in before damage lands at 3.
                            animCounter = -20;
                            markUnitActed(attacker);
                            subState = SUB_STATE_PLAYER_ACTION;
                        }
                    }
                    break;
                }
                moveCursor(keyCode);
                break;
            // Same as attack targeting, but a healer picks one of the player's own units.
            case SUB_STATE_SUPPORT_TARGET :
                if (keyCode == -7) {
                    subState = SUB_STATE_ACTION_MENU;
                }
                if (getGameAction(keyCode) == FIRE) {
                    UnitType attacker = (UnitType) selectedUnit;
                    if (Math.abs(attacker.x - cursorX)
                            + Math.abs(attacker.y - cursorY) <= attacker.attackRange) {
                        UnitType target = findPlayerUnit(cursorX, cursorY);
                        if (target != null) {
                            actionTarget = target;
                            animCounter = -20;
                            markUnitActed(attacker);
                            subState = SUB_STATE_PLAYER_ACTION;
                        }
                    }
                    break;
                }
                moveCursor(keyCode);
                break;
            case SUB_STATE_WON :
            case SUB_STATE_LOST :
                // Any key on the result screen shows the stats, and the next key calls finishMap.
                subState = SUB_STATE_STATS;
                break;
            case SUB_STATE_HELP :
                if (keyCode == -7) {
                    subState = SUB_STATE_GAME_MENU;
                    break;
                }
                handleHelpKey(keyCode);
                break;
            case SUB_STATE_SAVE :
                handleSaveKey(keyCode);
                break;
            case SUB_STATE_LOAD :
                if (keyCode == -7) {
                    subState = SUB_STATE_MAP;
                    break;
                }
                handleLoadKey(keyCode);
                break;
            case SUB_STATE_SOUND :
                if (keyCode == -7) {
                    subState = SUB_STATE_MAP;
                    break;
                }
                handleSoundKey(keyCode);
                break;
            case SUB_STATE_STATS :
                finishMap(keyCode);
                break;
        }
    }

    /**
     * -7 closes the menu, FIRE or -6 runs the entry at menuIndex, other keys move the selection
     * over six entries.
     */
    private void handleGameMenuKey(int keyCode) {
        if (keyCode == -7) {
            subState = SUB_STATE_MAP;
        } else if (getGameAction(keyCode) == FIRE || keyCode == -6) {
            switch (menuIndex) {
                case 0 :
                    loadRecords();
                    subState = SUB_STATE_SAVE;
                    break;
                case 1 :
                    loadRecords();
                    subState = SUB_STATE_LOAD;
                    break;
                case 2 :
                    loadHelpText();
                    subState = SUB_STATE_HELP;
                    break;
                case 3 : // end the turn and let the enemy move
                    subState = SUB_STATE_COMPUTER_TURN;
                    break;
                case 4 :
                    subState = SUB_STATE_SOUND;
                    break;
                // Leaves for the start menu and drops game images; lists and map stay until a new
                // game or a load replaces them.
                case 5 :
                    menuIndex = 0;
                    state = 开始菜单;
                    releaseImages();
                    return;
            }
        } else {
            moveMenuSelection(keyCode);
        }
    }

    /**
     * Shown after moving: -7 puts the unit back on its start tile, FIRE runs the highlighted
     * action, other keys cycle four entries.
     */
    private void handleActionMenuKey(int keyCode) {
        if (keyCode == -7) {
            cursorX = moveFromX;
            cursorY = moveFromY;
            selectedUnit.x = cursorX;
            selectedUnit.y = cursorY;
            subState = SUB_STATE_MAP;
        } else if (getGameAction(keyCode) == FIRE) {
            // Attack is refused for healers and heal for every other type; the key then does
            // nothing.
            switch (menuIndex) {
                case 0 : // Attack
                    if (((UnitType) selectedUnit).typeIndex != UnitType.TYPE_HEALER) {
                        subState = SUB_STATE_ATTACK_TARGET;
                    }
                    break;
                case 1 :
                    if (((UnitType) selectedUnit).typeIndex == UnitType.TYPE_HEALER) {
                        subState = SUB_STATE_SUPPORT_TARGET;
                    }
                    break;
                case 2 : // Cancel move
                    // Cancel writes the start tile back into cursor and unit, then reinsertUnit
                    // restores its sorted place; the unit keeps its action.
                    selectedUnit.x = cursorX = moveFromX;
                    selectedUnit.y = cursorY = moveFromY;
                    reinsertUnit(selectedUnit);
                    selectNextUnit();
                    subState = SUB_STATE_MAP;
                    break;
                case 3 : // Stop
                    markUnitActed((UnitType) selectedUnit);
                    selectNextUnit();
                    subState = SUB_STATE_MAP;
                    break;
            }
        } else {
            moveMenuSelection(keyCode);
        }
    }

    /**
     * -7 closes the panel, UP and DOWN move through unit types with the visible window following,
     * FIRE buys the type if gold covers its cost.
     */
    private void handleBuyKey(int keyCode) {
        if (keyCode == -7) {
            subState = SUB_STATE_MAP;
        } else {
            int a = getGameAction(keyCode);
            switch (a) {
                case UP :
                    menuIndex = Math.max(0, menuIndex - 1);
                    if (menuIndex < panelScroll) {
                        panelScroll = menuIndex;
                    }
                    break;
                case DOWN :
                    menuIndex = Math.min(unitNames.length - 1, menuIndex + 1);
                    // Keeps the selection in the last visible row: moving down to 5 with
                    // panelScroll 0 sets panelScroll to 1.
                    if (menuIndex > panelScroll + 5 - 1) {
                        panelScroll = menuIndex
                                - 5 + 1;
                    }
                    break;
                case FIRE :
                    // Without enough gold the key does nothing and the panel stays open.
                    if (gold >= UnitType.costs[menuIndex]) {
                        UnitType unit = new UnitType(menuIndex);
                        unit.x = cursorX;
                        unit.y = cursorY;
                        unit.side = currentSide;

                        // A bought unit appears on the castle tile but cannot act until
                        // refreshUnits at the next turn.
                        unit.setReady(false);
                        insertPlayerUnit(unit);
                        producedCount++;
                        gold -= UnitType.costs[menuIndex];
                        selectNextUnit();
                        subState = SUB_STATE_MAP;
                    }
                    break;
                default :
                    moveMenuSelection(keyCode);
                    break;
            }
        }
    }

    /**
     * Each step wraps modulo the row or column count minus 1: with 12 columns, RIGHT from 10 gives
     * 0 and LEFT from 0 gives 10.
     */
    private void moveCursor(int keyCode) {
        int a = getGameAction(keyCode);
        switch (a) {
            case UP :
                cursorY = (cursorY + map.length - 2)
                        % (map[cursorX].length - 1);
                break;
            case LEFT :
                cursorX = (cursorX + map[cursorY].length - 2)
                        % (map[cursorY].length - 1);
                break;
            case RIGHT :
                cursorX = (cursorX + 1) % (map[cursorY].length - 1);
                break;
            case DOWN :
                cursorY = (cursorY + 1) % (map.length - 1);
                break;
        }
    }

    private void moveMenuSelection(int keyCode) {
        // Entry counts are 6 in the game menu (subState 3), 4 in the action menu (subState 4) and
        // 8 otherwise.
        int count = subState == SUB_STATE_GAME_MENU ? 6 : (subState == SUB_STATE_ACTION_MENU ? 4 : 8);
        int a = getGameAction(keyCode);
        switch (a) {
            case UP :
                menuIndex = (menuIndex + count - 1) % count;
                break;
            case DOWN :
                menuIndex = (menuIndex + 1) % count;
                break;
        }
    }

    /**
     * Capture progress on an opposing building at the start tile is cleared when the unit has
     * left that tile. After that the unit loses its action for this turn.
     */
    private void markUnitActed(UnitType unit) {
        Unit building = findOpposingBuilding(moveFromX, moveFromY);
        // Progress is cleared only if the unit moved off the building; a unit that acts where it
        // stands keeps capturing.
        if ((moveFromX != unit.x || moveFromY != unit.y) && building != null) {
            building.level = 0;
        }
        unit.setReady(false);
    }

    /**
     * Runs each tick while a computer unit walks; once the path is used up the unit loses its
     * action and attacks a player unit in range if there is one, or the turn moves on to the next
     * computer unit.
     */
    private void updateComputerWalk() {
        if (subState == SUB_STATE_COMPUTER_WALK && stepUnitAlongPath(pendingUnit)) {
            pendingUnit.setReady(false);
            if (pendingTarget == null) {
                pendingTarget = findPlayerTarget(pendingUnit);
            }
            if (pendingTarget != null) {
                animCounter = -20;
                subState = SUB_STATE_COMPUTER_ATTACK;
            } else {
                subState = SUB_STATE_COMPUTER_TURN;
            }
        }
    }

    /**
     * Advances whichever animation subState is active by one step per run-loop tick.
     */
    private void updateGameTick() {
        if (subState == SUB_STATE_WALK) {
            try {
                // One tile per tick; on arrival the player gets the action menu.
                if (stepUnitAlongPath((UnitType) selectedUnit)) {
                    menuIndex = 0;
                    subState = SUB_STATE_ACTION_MENU;
                }
            } catch (Throwable e) {
                // A failure while walking is shown as an Alert over this canvas, which becomes
                // current again once the alert is dismissed.
                Alert a = new Alert("battle task", e.getMessage(), null, AlertType.WARNING);
                Display.getDisplay(midlet).setCurrent(a, this);
            }
        } else if (subState == SUB_STATE_PLAYER_ACTION) {
            animCounter++;
            UnitType attacker = (UnitType) selectedUnit;
            // Damage lands on the tick that reaches 3; from 5 the cursor moves to the next ready
            // unit and control returns to the map.
            if (animCounter == 3) {
                resolveAttack(attacker, actionTarget);
            } else if (animCounter >= 5) {
                selectNextUnit();
                subState = SUB_STATE_MAP;
            }
        } else if (subState == SUB_STATE_COMPUTER_WALK) {
            updateComputerWalk();
        } else if (subState == SUB_STATE_COMPUTER_ATTACK) {
            // After the computer's attack, SUB_STATE_COMPUTER_TURN picks the next ready computer
            // unit.
            animCounter++;
            if (animCounter == 3) {
                resolveAttack(pendingUnit, pendingTarget);
            } else if (animCounter == 5) {
                subState = SUB_STATE_COMPUTER_TURN;
            }
        } else if (subState == SUB_STATE_19) {
        } else if (subState == SUB_STATE_COMPUTER_TURN) {
            updateAiTurn();
        }
    }

    /**
     * Computer units act in the order of list 5.
     */
    private UnitType findReadyOpposingUnit() {
        for (int i = 0; i < unitLists[5].size(); i++) {
            UnitType unit = (UnitType) unitLists[5].elementAt(i);
            if (unit.isReady()) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Unit of the camp opposite the building's owner standing on it, or null.
     */
    public UnitType findCapturer(Unit unit) {
        return (unit.side == currentSide) ? findOpposingUnit(
                unit.x, unit.y) : findPlayerUnit(unit.x, unit.y);
    }

    /**
     * Building of the other camp under the unit, or null.
     */
    private Unit findBuildingToCapture(UnitType unit) {
        return unit.side == currentSide ? findOpposingBuilding(unit.x, unit.y) : findPlayerBuilding(unit.x, unit.y);
    }

    /**
     * Unit of the building owner's camp standing on it, or null.
     */
    public UnitType findDefender(Unit unit) {
        return (unit.side == currentSide) ? findPlayerUnit(
                unit.x, unit.y) : findOpposingUnit(unit.x, unit.y);
    }

    /**
     * True when the unit stands on a castle or village of its own camp; this gives +2 defence in
     * resolveAttack and +2 HP per turn in refreshUnits.
     */
    public boolean isOnOwnBuilding(UnitType unit) {
        return (unit.side == currentSide ? findPlayerBuilding(
                unit.x, unit.y) : findOpposingBuilding(unit.x, unit.y)) != null;
    }

    /**
     * Handles one computer unit per call: the first ready one plans a move, and once none is ready
     * the turn ends.
     */
    private void updateAiTurn() {
        pendingTarget = null;
        pendingUnit = findReadyOpposingUnit();
        if (pendingUnit != null) {
            planAiMove(pendingUnit);
        } else {
            finishAiTurn();
        }
    }

    /**
     * Heads for the player castle or village closest by distanceToTile, castles winning ties, then
     * picks the free reachable tile closest to it by the same measure.
     */
    private void planAiMove(UnitType mover) {
        int[] playerLists = {0, 2};
        Tile target = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int s = 0; s < playerLists.length; s++) {
            for (int i = 0; i < unitLists[playerLists[s]].size(); i++) {
                Unit building = (Unit) unitLists[playerLists[s]].elementAt(i);
                int distance = mover.distanceToTile(building);
                if (distance < bestDistance) {
                    target = building;
                    bestDistance = distance;
                }
            }
        }
        if (target != null) {
            computeReach(mover);
            int bestScore = Integer.MAX_VALUE;
            ScoredTile bestTile = null;
            // Occupied tiles are skipped; computeReach has just replaced reachableTiles with this
            // unit's reach.
            for (int i = 0; i < reachableTiles.size(); i++) {
                ScoredTile tile = (ScoredTile) reachableTiles.elementAt(i);
                if (findUnitAt(tile.x, tile.y) == null) {
                    int score = tile.distanceToTile(target);
                    if (score < bestScore) {
                        bestTile = tile;
                        bestScore = score;
                    }
                }
            }
            // If every reachable tile is occupied, element 0, the unit's own tile, is used, which
            // gives an empty path so the unit stays.
            if (bestTile == null) {
                bestTile = (ScoredTile) reachableTiles.elementAt(0);
            }
            path = rebuildPath(mover.x, mover.y, bestTile);
            pathIndex = path.size() - 1;
            // subState 9 walks the path. updateComputerWalk then attacks from the new tile, or
            // moves on to the next computer unit.
            subState = SUB_STATE_COMPUTER_WALK;
        } else {
            // With no player buildings left the unit just loses its action.
            mover.setReady(false);
            subState = SUB_STATE_COMPUTER_TURN;
        }
    }

    /**
     * Difference between the absolute x and y offsets: from (0, 0) to (3, 1) it is |3 - 1| = 2.
     */
    private int distanceDiff(Tile a, Tile b) {
        return Math.abs(Math.abs(a.x - b.x) - Math.abs(a.y - b.y));
    }

    /**
     * End of the computer turn: new computer units may spawn, captures are settled, then win or
     * loss is checked; otherwise a new player turn starts.
     */
    private void finishAiTurn() {
        ensureEnemyReserve();
        resolveCaptures();
        if (allOpposingBuildingsTaken()) {
            subState = SUB_STATE_WON;
        } else if (allPlayerBuildingsTaken()) {
            subState = SUB_STATE_LOST;
        } else {
            turnNumber++;
            refreshUnits();
            selectNextUnit();
            // Income is 300 per player castle and 500 per player village, so one castle and two
            // villages add 1300.
            gold += 300 * unitLists[0].size() + 500 * unitLists[2].size();
            subState = SUB_STATE_MAP;
        }
    }

    /**
     * Points the cursor at the first ready player unit, else at the first player castle with no
     * unit on it; if neither exists the cursor stays.
     */
    private void selectNextUnit() {
        for (int i = 0; i < unitLists[4].size(); i++) {
            UnitType unit = (UnitType) unitLists[4].elementAt(i);
            if (unit.isReady()) {
                cursorX = unit.x;
                cursorY = unit.y;
                return;
            }
        }
        for (int i = 0; i < unitLists[0].size(); i++) {
            Recruit u = (Recruit) unitLists[0].elementAt(i);
            if (findUnitAt(u.x, u.y) == null) {
                cursorX = u.x;
                cursorY = u.y;
                return;
            }
        }
    }

    /**
     * True when every opposing castle and village has level 2; empty lists count as taken, so
     * capturing them all qualifies.
     */
    private boolean allOpposingBuildingsTaken() {
        boolean done = true;
        for (int i = 0; i < unitLists[1].size(); i++) {
            if (((Unit) unitLists[1].elementAt(i)).level != 2) {
                done = false;
                break;
            }
        }
        for (int i = 0; i < unitLists[3].size(); i++) {
            if (((Unit) unitLists[3].elementAt(i)).level != 2) {
                done = false;
                break;
            }
        }
        return done;
    }

    /**
     * Same test over the player's castles and villages, deciding the loss.
     */
    private boolean allPlayerBuildingsTaken() {
        for (int i = 0; i < unitLists[0].size(); i++) {
            if (((Unit) unitLists[0].elementAt(i)).level != 2) {
                return false;
            }
        }
        for (int i = 0; i < unitLists[2].size(); i++) {
            if (((Unit) unitLists[2].elementAt(i)).level != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-healers deal their attack minus the defender's defence, at least 1. Attack 7 against
     * defence 4 takes 3 HP, and attack 3 against defence 5 still takes 1. The stat arrays follow
     * the stat panel's order: damage, defences, maxHps, moveSpeed, attackRanges, costs.
     */
    private void resolveAttack(UnitType attacker, UnitType defender) {
        if (attacker.typeIndex != UnitType.TYPE_HEALER) {
            int damage = UnitType.damage[attacker.typeIndex];
            int defence = UnitType.defences[defender.typeIndex];
            // A healed attacker gets its side's bonus: for side 0 the defence used here goes up by
            // 1, for side 2 damage goes up by 2 unless the defender is a healer.
            if (attacker.healedTurns > 0) {
                if (attacker.side == SIDE_HUMAN) {
                    defence++;
                } else if (attacker.side == SIDE_BEAST && defender.typeIndex != UnitType.TYPE_HEALER) {
                    damage += 2;
                }
            }

            // Standing on its own building adds 2 defence: attack 7 against defence 4 then deals 1
            // instead of 3.
            if (isOnOwnBuilding(defender)) {
                defence += 2;
            }

            defender.currentHp -= Math.max(1, damage
                    - defence);
            // Dead units leave their list; only opposing deaths count toward killCount.
            if (defender.currentHp <= 0) {
                if (defender.side == currentSide) {
                    unitLists[4].removeElement(defender);
                } else {
                    unitLists[5].removeElement(defender);
                    killCount++;
                }
                if (attacker.healedTurns > 0 && attacker.side == SIDE_BEAST) {
                    // Bounty for a healed side-2 attacker: 10% of the victim's cost plus a random
                    // part below a further 5%; a cost of 200 gives 20 to 29 gold. The >>> 1 makes
                    // the random value non-negative.
                    int cost = UnitType.costs[defender.typeIndex];
                    int l = cost * 10 / 100;
                    int h = cost * 15 / 100;
                    gold += l + (random.nextInt() >>> 1) % (h - l);
                }
            }
        } else {
            // Type 7 heals instead: 4, 5 or 3 HP depending on the healer's side, capped at maximum
            // HP. The target also gets the heal's effect for two turns (healedTurns).
            int heal = attacker.side == SIDE_HUMAN ? 4 : (attacker.side == SIDE_SPIRIT ? 5
                    : 3);
            defender.currentHp = Math
                    .min(UnitType.maxHps[defender.typeIndex],
                            defender.currentHp + heal);
            defender.healedTurns = 2;
        }
    }

    /**
     * Buildings with an enemy unit on them gain one level per call, and the second consecutive
     * call hands them to that unit's side. Lists run in the order 0, 2, 1, 3.
     */
    private void resolveCaptures() {
        int[] order = new int[]{0, 2, 1, 3};
        for (int i = 0; i < order.length; i++) {
            for (int j = 0; j < unitLists[order[i]].size(); j++) {
                Unit unit = (Unit) unitLists[order[i]].elementAt(j);
                UnitType other = findCapturer(unit);
                // A building with no enemy on it keeps its level this turn.
                if (other != null) {
                    unit.level++;
                    if (unit.level == 2) {
                        // The old list index is read before `side` changes, because unitListIndex
                        // decides the list from `side`.
                        int ci = unitListIndex(unit);
                        unit.side = other.side;
                        unit.level = 0;
                        unitListIndex(unit);
                        unitLists[ci].removeElement(unit);
                        addUnit(unit);
                        // The next building has moved up into index j.
                        j--;
                    }
                }
            }
        }
    }

    /**
     * Moves the unit one tile toward path[pathIndex], comparing that node with its parent to
     * choose the axis and facing; returns true only on the call after the last step, when it
     * resets the unit's frame.
     */
    private boolean stepUnitAlongPath(UnitType unit) {
        if (pathIndex < 0) {
            unit.resetFrame();
            return true;
        }
        ScoredTile tile = (ScoredTile) path.elementAt(pathIndex);
        Tile prev = tile.parent;
        int direction = 0;
        // One axis changes per step; a node at the same tile as its parent leaves the unit in
        // place with direction 0.
        if (prev.x < tile.x) {
            unit.x++;
            direction = 5;
        } else if (prev.x > tile.x) {
            unit.x--;
            direction = 2;
        } else if (prev.y > tile.y) {
            unit.y--;
            direction = 1;
        } else if (prev.y < tile.y) {
            unit.y++;
            direction = 6;
        }
        unit.setState(direction);
        unit.nextFrame();
        // Re-sorts the unit in its list after the position change so the merge in drawMap keeps
        // its order.
        reinsertUnit(unit);
        pathIndex--;
        return false;
    }

    /**
     * Builds a fresh level for mapIndex: clears all six lists, loads the map, places both castles
     * and villages, and gives each castle its starting units.
     */
    private void startNewLevel() {
        for (int i = 0; i < unitLists.length; i++) {
            unitLists[i].setSize(0);
        }
        map = MapLoader.loadMap(mapIndex);

        Recruit castle = new Recruit();
        castle.side = currentSide;
        // buildingPositions[mapIndex] rows 0 to 3 hold the positions of the player castle, player
        // village, opposing castle and opposing village, in that order.
        castle.x = MapLoader.buildingPositions[mapIndex][0][0];
        castle.y = MapLoader.buildingPositions[mapIndex][0][1];
        addUnit(castle);
        // Units placed here take their side from the castle passed in, since spawnUnit copies
        // castle.side. This call therefore gives the player up to four starting units around the
        // player's own castle.
        placeStartUnits(castle);

        Unit village = new Unit();
        village.side = currentSide;
        village.x = MapLoader.buildingPositions[mapIndex][1][0];
        village.y = MapLoader.buildingPositions[mapIndex][1][1];
        addUnit(village);

        Recruit nextCastle = new Recruit();
        // The opposing side is currentSide plus 1 or 2, modulo 3, so it always differs from the
        // player's: for side 1 it is 2 or 0.
        int nextSide = (currentSide + ((random.nextInt() >>> 1) % 2) + 1) % 3;
        nextCastle.side = nextSide;
        nextCastle.x = MapLoader.buildingPositions[mapIndex][2][0];
        nextCastle.y = MapLoader.buildingPositions[mapIndex][2][1];
        addUnit(nextCastle);
        placeOpposingStartUnits(nextCastle);

        Unit nextVillage = new Unit();
        nextVillage.side = nextSide;
        nextVillage.x = MapLoader.buildingPositions[mapIndex][3][0];
        nextVillage.y = MapLoader.buildingPositions[mapIndex][3][1];
        addUnit(nextVillage);

        turnNumber = 1;
        producedCount = 0;
        // Each level starts with 1500 gold, replacing whatever was left.
        gold = 1500;
        subState = SUB_STATE_MAP;
    }

    /**
     * Up to four units on the castle tile or next to it; stops early when findSpawnSpot finds no
     * free tile.
     */
    private void placeStartUnits(Recruit castle) {
        int count = 0;
        while (findSpawnSpot(castle) && count++ < 4) {
            // Random type 0 to 6 with 5 skipped: 5 becomes 6 and 6 becomes 7, giving types 0 to 4,
            // 6 and 7.
            int type = (random.nextInt() >>> 1) % 7;
            if (type >= 5) {
                type++;
            }
            spawnUnitAt(castle, type, spawnX, spawnY);
        }
    }

    /**
     * Computer start: up to two units drawn from 0 to 5 with 5 mapped to 6, so types 0 to 4 and 6.
     */
    private void placeOpposingStartUnits(Recruit castle) {
        int count = 0;
        while (findSpawnSpot(castle) && count++ < 2) {
            int type = (random.nextInt() >>> 1) % 6;
            if (type >= 5) {
                type++;
            }
            spawnUnitAt(castle, type, spawnX, spawnY);
        }
    }

    /**
     * Start of a new turn. isReady() is used everywhere as "may still act this turn", so every
     * unit gets its action back, and the heal's effect (healedTurns) counts down by one turn.
     */
    private void refreshUnits() {
        for (int i = 0; i < unitLists[4].size(); i++) {
            UnitType unit = (UnitType) unitLists[4].elementAt(i);
            unit.setReady(true);
            if (unit.healedTurns > 0) {
                unit.healedTurns--;
            }

            // A unit resting on a building of its own camp heals 2 HP, capped at the maximum HP
            // held in UnitType.maxHps.
            if (isOnOwnBuilding(unit)) {
                unit.currentHp = Math
                        .min(UnitType.maxHps[unit.typeIndex],
                                unit.currentHp + 2);
            }
        }
        for (int i = 0; i < unitLists[5].size(); i++) {
            UnitType unit = (UnitType) unitLists[5].elementAt(i);
            unit.setReady(true);
            if (unit.healedTurns > 0) {
                unit.healedTurns--;
            }

            if (isOnOwnBuilding(unit)) {
                unit.currentHp = Math
                        .min(UnitType.maxHps[unit.typeIndex],
                                unit.currentHp + 2);
            }
        }
    }

    private UnitType findPlayerUnit(int x, int y) {
        for (int i = 0; i < unitLists[4].size(); i++) {
            UnitType unit = (UnitType) unitLists[4].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        return null;
    }

    private UnitType findOpposingUnit(int x, int y) {
        for (int i = 0; i < unitLists[5].size(); i++) {
            UnitType unit = (UnitType) unitLists[5].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        return null;
    }

    private UnitType findUnitAt(int x, int y) {
        UnitType result = findPlayerUnit(x, y);
        return result != null ? result : findOpposingUnit(x, y);
    }

    private UnitType findBlockingUnit(int side, int x, int y) {
        return currentSide == side ? findOpposingUnit(x, y)
                : findPlayerUnit(x, y);
    }

    private Unit findOpposingBuilding(int x, int y) {
        for (int i = 0; i < unitLists[3].size(); i++) {
            Unit unit = (Unit) unitLists[3].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        for (int i = 0; i < unitLists[1].size(); i++) {
            Unit unit = (Unit) unitLists[1].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        return null;
    }

    private Unit findPlayerBuilding(int x, int y) {
        for (int i = 0; i < unitLists[2].size(); i++) {
            Unit unit = (Unit) unitLists[2].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        for (int i = 0; i < unitLists[0].size(); i++) {
            Unit unit = (Unit) unitLists[0].elementAt(i);
            if (unit.x == x && unit.y == y) {
                return unit;
            }
        }
        return null;
    }

    /**
     * A player unit within attackRange must be picked first, and a later replacement must be no
     * farther away, so any unit returned is within range. Preference goes to the closer unit, then
     * the one with less HP, then the higher UnitType.targetPreference entry for the two sides.
     * Returns null when the player has no units.
     */
    private UnitType findPlayerTarget(UnitType unit) {
        if (unitLists[4].size() > 0 && unit.side != 7) {
            UnitType nearest = null;
            int i = 0;
            while (i < unitLists[4].size()) {
                UnitType candidate = (UnitType) unitLists[4].elementAt(i);
                if (unit.distanceToTile(candidate) > unit.attackRange) {
                    i++;
                    continue;
                }
                nearest = candidate;
                int bestDistance = unit.distanceToTile(nearest);
                for (int j = i + 1; j < unitLists[4].size(); j++) {
                    UnitType other = (UnitType) unitLists[4].elementAt(j);
                    int distance = unit.distanceToTile(other);
                    if (distance < bestDistance) {
                        nearest = other;
                        bestDistance = distance;
                    } else if (distance == bestDistance) {
                        if (other.currentHp < nearest.currentHp) {
                            nearest = other;
                        } else if (other.currentHp == nearest.currentHp) {
                            int preferenceDiff = UnitType.targetPreference[unit.side][other.side]
                                    - UnitType.targetPreference[unit.side][nearest.side];
                            if (preferenceDiff > 0) {
                                nearest = other;
                            } else if (preferenceDiff == 0 && nearest.side != 7
                                    && other.side != 7) {
                                nearest = other;
                            }
                        }
                    }
                }
                break;
            }
            return nearest;
        }
        return null;
    }

    /**
     * Reinforcements come only while the computer has fewer than 25 units.
     */
    private void ensureEnemyReserve() {
        if (unitLists[5].size() < 25) {
            spawnTurnUnits();
        }
    }

    /**
     * No spawns on turn 1; later odd turns spawn units with bonus 0, even turns with bonus 1. Maps
     * 0 to 9 allow one unit per turn, later maps two; each unit comes from a freshly picked free
     * castle.
     */
    private void spawnTurnUnits() {
        int count = 0;
        if ((turnNumber & 1) == 1 && turnNumber > 1) {
            int maxSpawn = mapIndex <= 9 ? 1 : 2;
            Recruit castle;
            while ((castle = pickFreeSpawnPoint()) != null
                    && findSpawnSpot(castle) && count++ < maxSpawn) {
                int type = (random.nextInt() >>> 1) % 6;
                if (type >= 5) {
                    type++;
                }
                spawnUnit(castle, type, 0, spawnX, spawnY);
            }
        } else if ((turnNumber & 1) == 0) {
            int maxSpawn = mapIndex <= 9 ? 1 : 2;
            Recruit castle;
            while ((castle = pickFreeSpawnPoint()) != null
                    && findSpawnSpot(castle) && count++ < maxSpawn) {
                int type = (random.nextInt() >>> 1) % 6;
                if (type >= 5) {
                    type++;
                }
                spawnUnit(castle, type, 1, spawnX, spawnY);
            }
        }
    }

    /**
     * Random opposing castle without a player unit on it, or null if none; >>> 1 keeps the index
     * non-negative.
     */
    private Recruit pickFreeSpawnPoint() {
        int size = unitLists[1].size();
        Vector freeCastle = new Vector();
        for (int i = 0; i < size; i++) {
            Recruit castle = (Recruit) unitLists[1].elementAt(i);
            if (findPlayerUnit(castle.x, castle.y) == null) {
                freeCastle.addElement(castle);
            }
        }
        int freeSize = freeCastle.size();
        return freeSize == 0 ? null : (Recruit) freeCastle
                .elementAt((random.nextInt() >>> 1) % freeSize);
    }

    /**
     * Tries the castle tile first, then its eight neighbours in a fixed order, within 0 to length
     * - 2 on each axis; the first tile without a unit goes to spawnX and spawnY.
     */
    private boolean findSpawnSpot(Recruit castle) {
        int[] dx = {0, -1, 0, 1, -1, 1, -1, 0, 1};
        int[] dy = {0, -1, -1, -1, 0, 0, 1, 1, 1};
        int baseX = castle.x;
        int baseY = castle.y;
        for (int i = 0; i < dx.length; i++) {
            int sx = baseX + dx[i];
            int sy = baseY + dy[i];
            if (0 <= sy && sy < map.length - 1) {
                if (0 <= sx && sx < map[sy].length - 1) {
                    if (findUnitAt(sx, sy) == null) {
                        spawnX = sx;
                        spawnY = sy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void spawnUnit(Recruit castle, int typeIndex, int bonus, int x, int y) {
        UnitType unit = new UnitType(typeIndex);
        unit.x = x;
        unit.y = y;
        unit.side = castle.side;
        unit.bonus = bonus;
        addUnit(unit);
    }

    private void spawnUnitAt(Recruit castle, int typeIndex, int tileX, int tileY) {
        spawnUnit(castle, typeIndex, 0, tileX, tileY);
    }

    /**
     * Villages first, then castles, skipping any held by a computer unit; a building at distance 0
     * returns at once. The start value is rows plus columns minus 2, so only buildings closer than
     * that count.
     */
    private Unit findNearestPlayerBuilding(UnitType unit) {
        int best = map.length - 1 + map[cursorY].length - 1;
        Unit nearest = null;
        for (int i = 0; i < unitLists[2].size(); i++) {
            Unit castle = (Unit) unitLists[2].elementAt(i);
            if (findOpposingUnit(castle.x, castle.y) == null) {
                int distance = unit.distanceToTile(castle);
                if (distance < best) {
                    best = distance;
                    nearest = castle;
                    if (distance == 0) {
                        return nearest;
                    }
                }
            }
        }
        for (int i = 0; i < unitLists[0].size(); i++) {
            Unit castle = (Unit) unitLists[0].elementAt(i);
            if (findOpposingUnit(castle.x, castle.y) == null) {
                int distance = unit.distanceToTile(castle);
                if (distance < best) {
                    best = distance;
                    nearest = castle;
                    if (distance == 0) {
                        return nearest;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Applies the healed side-1 bonus of 2 extra steps, then runs A* with blocking judged relative
     * to currentSide.
     */
    private ScoredTile buildPath(UnitType unit, int targetX, int targetY) {
        int moveRange = unit.moveRange;
        if (unit.healedTurns > 0 && unit.side == SIDE_SPIRIT) {
            moveRange += 2;
        }
        return findPathAStar(currentSide, unit.x, unit.y, moveRange, targetX, targetY);
    }

    /**
     * A* over four neighbours: each round takes the open node with the lowest score, depth plus
     * estimate, moves it to closed and scores its neighbours. The target is returned as soon as it
     * is a neighbour, before any blocking check on it; null once open runs empty.
     */
    private ScoredTile findPathAStar(int side, int startX, int startY, int moveRange,
                                     int targetX, int targetY) {
        Vector open = new Vector();
        Vector closed = new Vector();
        ScoredTile start = new ScoredTile();
        start.estimate = start.distanceTo(targetX, targetY);
        start.score = start.estimate;
        start.x = startX;
        start.y = startY;
        open.addElement(start);
        int[][] dirs = new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        while (open.size() != 0) {
            System.out.println("open: " + open.size() + ", close: " + closed.size());
            // Linear scan for the lowest score; on ties the earlier node stays.
            ScoredTile current = (ScoredTile) open.elementAt(0);
            for (int i = 1; i < open.size(); i++) {
                ScoredTile tile = (ScoredTile) open.elementAt(i);
                if (current.score > tile.score) {
                    current = tile;
                }
            }
            open.removeElement(current);
            closed.addElement(current);
            boolean currentWalkable = isWalkable(current.x, current.y);
            for (int i = 0; i < dirs.length; i++) {
                int nx = current.x + dirs[i][1];
                int ny = current.y + dirs[i][0];
                if (0 <= nx && nx < map[startY].length - 1) {
                    if (0 <= ny && ny < map.length - 1) {
                        ScoredTile next = new ScoredTile();
                        next.x = nx;
                        next.y = ny;
                        if (nx == targetX && ny == targetY) {
                            open.addElement(next);
                            next.parent = current;
                            return next;
                        }
                        // Units of the camp opposed to side block; friendly units can be passed.
                        if (findBlockingUnit(side, nx, ny) != null) {
                            continue;
                        }
                        // contains and indexOf compare with equals, so matching nodes follow
                        // whatever ScoredTile.equals defines.
                        if (closed.contains(next)) {
                            continue;
                        }
                        int index = open.indexOf(next);
                        boolean nextWalkable = isWalkable(nx, ny);
                        // Rough ground rounds depth up to the next multiple of moveRange: with
                        // moveRange 4, depth 2 becomes 4 and depth 5 becomes 8.
                        next.depth = current.depth + 1;
                        // entering or leaving rough ground uses up the rest of a turn's move
                        if (!(currentWalkable && nextWalkable)) {
                            next.depth = (next.depth + moveRange - 1) / moveRange
                                    * moveRange;
                        }
                        if (index < 0) {
                            next.estimate = next.distanceTo(targetX, targetY);
                            next.score = next.depth + next.estimate;
                            next.parent = current;
                            open.addElement(next);
                        } else {
                            ScoredTile existing = (ScoredTile) open.elementAt(index);
                            if (existing.depth > next.depth) {
                                existing.depth = next.depth;
                                existing.estimate = existing.distanceTo(targetX, targetY);
                                existing.score = existing.depth + existing.estimate;
                                existing.parent = current;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the reach node at the target, parent chain included, or null if that tile is outside
     * the reach.
     */
    private ScoredTile findReachableTile(int side, int fromX, int fromY, int targetX, int targetY) {
        ScoredTile found = null;
        int i = 0;
        while (i < reachableTiles.size()) {
            ScoredTile tile = (ScoredTile) reachableTiles.elementAt(i);
            if (tile.x == targetX && tile.y == targetY) {
                found = tile;
                break;
            }
            i++;
        }
        return found;
    }

    /**
     * Follows parent links from tile back to the start, keeping every node but the start: start
     * (2, 2) and target (2, 4) via (2, 3) give [(2, 4), (2, 3)], walked from the end.
     */
    private Vector rebuildPath(int startX, int startY, ScoredTile tile) {
        Vector path = new Vector();
        ScoredTile current = tile;
        ScoredTile next = current.parent;
        if (current != null) {
            while (current.x != startX || current.y != startY) {
                path.addElement(current);
                current = next;
                next = current.parent;
            }
            return path;
        }
        return path;
    }

    /**
     * Healed units of side 1 move 2 extra steps.
     */
    private void computeReach(UnitType unit) {
        int moveRange = unit.moveRange;
        if (unit.healedTurns > 0 && unit.side == SIDE_SPIRIT) {
            moveRange += 2;
        }
        computeReachFor(unit, moveRange);
    }

    private void computeReachFor(UnitType unit, int steps) {
        floodReach(unit.side, unit.x, unit.y, steps);
    }

    /**
     * Breadth-first flood from the unit's tile, with reachableTiles doubling as the queue. A new
     * neighbour is added if its depth fits moveRange; a tile already listed takes the shorter
     * depth and new parent when one is found.
     */
    private void floodReach(int side, int centerX, int centerY, int moveRange) {
        reachableTiles.setSize(0);
        ScoredTile start = new ScoredTile();
        start.x = centerX;
        start.y = centerY;
        reachableTiles.addElement(start);
        int[][] dirs = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < reachableTiles.size(); i++) {
            ScoredTile current = (ScoredTile) reachableTiles.elementAt(i);
            boolean currentWalkable = isWalkable(current.x, current.y);
            for (int j = 0; j < dirs.length; j++) {
                int nx = current.x + dirs[j][1];
                int ny = current.y + dirs[j][0];
                if (0 <= nx && nx < map[centerY].length - 1) {
                    if (0 <= ny && ny < map.length - 1) {
                        // Tiles with a unit of the opposing camp are never entered; tiles with
                        // friendly units may be passed and are filtered only when a destination is
                        // chosen.
                        if (findBlockingUnit(side, nx, ny) != null) {
                            continue;
                        }
                        ScoredTile next = new ScoredTile();
                        next.x = nx;
                        next.y = ny;
                        boolean nextWalkable = isWalkable(nx, ny);
                        next.depth = current.depth + 1;
                        // Rough ground ends the move: with moveRange 3, a first step into rough
                        // ground costs 3 and is allowed, but a step out of it costs 6 and is
                        // rejected.
                        if (!(currentWalkable && nextWalkable)) {
                            next.depth = (next.depth + moveRange - 1) / moveRange
                                    * moveRange;
                        }
                        int index = reachableTiles.indexOf(next);
                        if (index < 0) {
                            if (next.depth <= moveRange) {
                                next.parent = current;
                                reachableTiles.addElement(next);
                            }
                        } else {
                            ScoredTile existing = (ScoredTile) reachableTiles.elementAt(index);
                            if (existing.depth > next.depth) {
                                existing.depth = next.depth;
                                existing.parent = current;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * First unit of the camp opposite the unit's own within range, in list order, or null.
     */
    private UnitType findTargetWithin(UnitType unit, int range) {
        int sideIndex = unit.side == currentSide ? 5 : 4;
        for (int i = 0; i < unitLists[sideIndex].size(); i++) {
            UnitType candidate = (UnitType) unitLists[sideIndex].elementAt(i);
            if (unit.distanceToTile(candidate) <= range) {
                return candidate;
            }
        }
        return null;
    }

    private UnitType findTargetInRange(UnitType unit) {
        return findTargetWithin(unit, unit.attackRange);
    }

    /**
     * Closest player unit by distanceToTile; ties keep the earlier unit; null with no player
     * units.
     */
    private UnitType findClosestPlayerUnit(UnitType unit) {
        UnitType closest = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < unitLists[4].size(); i++) {
            UnitType candidate = (UnitType) unitLists[4].elementAt(i);
            int distance = unit.distanceToTile(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Values 0, 13 to 52 and 65 upward count as open ground; any other value makes a step end the
     * move. map holds bytes, so stored values above 127 read as negative and are not open.
     */
    private boolean isWalkable(int x, int y) {
        byte tile = map[y][x];
        return tile == 0 || 13 <= tile && tile <= 52 || 65 <= tile;
    }

    /**
     * Inserts before the first element that compares greater, so equal elements keep insertion
     * order and the list stays sorted.
     */
    private void addUnit(Tile tile) {
        int listIndex = unitListIndex(tile);
        int i = 0;
        while (i < unitLists[listIndex].size()) {
            Tile other = (Tile) unitLists[listIndex].elementAt(i);
            if (tile.compareTo(other) < 0) {
                break;
            }
            i++;
        }
        unitLists[listIndex].insertElementAt(tile, i);
    }

    /**
     * The list depends on currentSide, so currentSide must be set before anything is added. A
     * building whose owner changes has to be removed from its old list before its `side` is changed.
     */
    private int unitListIndex(Tile tile) {
        int index = 0;
        // Recruit is tested before Unit because a Recruit is also a Unit (loadGame stores one in a
        // Unit variable); swapping the branches would file castles as villages.
        if (tile instanceof Recruit) {
            index = ((Recruit) tile).side == currentSide ? 0 : 1;
        } else if (tile instanceof Unit) {
            index = ((Unit) tile).side == currentSide ? 2 : 3;
        } else if (tile instanceof UnitType) {
            index = ((UnitType) tile).side == currentSide ? 4 : 5;
        }
        return index;
    }

    /**
     * Like addUnit, but always into list 4, the player's units.
     */
    private void insertPlayerUnit(UnitType unit) {
        int i = 0;
        while (i < unitLists[4].size()) {
            UnitType other = (UnitType) unitLists[4].elementAt(i);
            if (unit.compareTo(other) < 0) {
                break;
            }
            i++;
        }
        unitLists[4].insertElementAt(unit, i);
    }

    /**
     * Removes the object from the list unitListIndex gives now and adds it back at its sorted
     * place; used after a position change.
     */
    private void reinsertUnit(Tile unit) {
        int listIndex = unitListIndex(unit);
        unitLists[listIndex].removeElement(unit);
        addUnit(unit);
    }

    /**
     * Creates missing lists only, so existing contents survive until startNewLevel or loadGame
     * clears them.
     */
    private void ensureUnitLists() {
        for (int i = 0; i < unitLists.length; i++) {
            if (unitLists[i] == null) {
                unitLists[i] = new Vector();
            }
        }
    }

    /**
     * Shared game images load only if missing; the unit sheets reload on every call. The first
     * IOException skips every load after it.
     */
    private void loadImages() {
        try {
            if (handImage == null) {
                handImage = Disciple.loadImage("hand.png");
            }
            if (tileImage == null) {
                tileImage = Disciple.loadImage("tile.png");
            }
            if (castleImage == null) {
                castleImage = Disciple.loadImage("castle.png");
            }
            if (selectorImage == null) {
                selectorImage = Disciple.loadImage("cursor.png");
            }
            if (gridImage == null) {
                gridImage = Disciple.loadImage("grid.png");
            }
            if (shadowImage == null) {
                shadowImage = Disciple.loadImage("shadow.png");
            }
            if (fireImage == null) {
                fireImage = Disciple.loadImage("fire.png");
            }
            boolean[] loaded = new boolean[8];
            if (unitImages == null) {
                unitImages = new Image[8];
            } else {
                for (int i = 0; i < unitImages.length; i++) {
                    unitImages[i] = null;
                }
            }
            // Only sheets 0, 2, 4, 6 and 7 are filled; the other slots stay null.
            unitImages[0] = Disciple.loadImage("m0.png");
            unitImages[2] = Disciple.loadImage("m2.png");
            unitImages[4] = Disciple.loadImage("m4.png");
            unitImages[6] = Disciple.loadImage("m6.png");
            unitImages[7] = Disciple.loadImage("m7.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops game image references so their memory can be reclaimed; background and cross images
     * stay for the menus.
     */
    private void releaseImages() {
        tileImage = null;
        handImage = null;
        fireImage = null;
        shadowImage = null;
        gridImage = null;
        selectorImage = null;
        castleImage = null;
        unitImages = null;
    }

    /**
     * Record layout: save time as a long, then currentSide, mapIndex, producedCount, killCount,
     * turnNumber and gold as ints, then for each of the six lists its size and entries. Buildings
     * are tag 1 castle or 2 village with x, y, side, level; units are tag 3 with type, x, y, side,
     * HP, ready flag, bonus, healedTurns.
     */
    private void saveGame(int index) throws RecordStoreException, IOException {
        RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(bos);
            // Holds the canvas lock while reading state; keyPressed, the caller, already holds the
            // same lock.
            synchronized (this) {
                savedTimes[index] = System.currentTimeMillis();
                dos.writeLong(savedTimes[index]);
                dos.writeInt(currentSide);
                dos.writeInt(mapIndex);
                dos.writeInt(producedCount);
                dos.writeInt(killCount);
                dos.writeInt(turnNumber);
                dos.writeInt(gold);
                for (int i = 0; i < unitLists.length; i++) {
                    int size = unitLists[i].size();
                    dos.writeInt(size);
                    for (int j = 0; j < size; j++) {
                        Tile unit = (Tile) unitLists[i].elementAt(j);
                        if (unit instanceof Unit) {
                            dos.writeInt(unit instanceof Recruit ? 1 : 2);
                            Unit u = (Unit) unit;
                            dos.writeInt(u.x);
                            dos.writeInt(u.y);
                            dos.writeInt(u.side);
                            dos.writeInt(u.level);
                        } else if (unit instanceof UnitType) {
                            dos.writeInt(3);
                            UnitType u = (UnitType) unit;
                            dos.writeInt(u.typeIndex);
                            dos.writeInt(u.x);
                            dos.writeInt(u.y);
                            dos.writeInt(u.side);
                            dos.writeInt(u.currentHp);
                            dos.writeBoolean(u.isReady());
                            dos.writeInt(u.bonus);
                            dos.writeInt(u.healedTurns);
                        }
                    }
                }
                dos.flush();
                // Overwrites record index + 1, which loadRecords created; savedTimes was updated
                // first, so the slot list shows the new time at once.
                recordStore.setRecord(index + 1, bos.toByteArray(), 0, bos.size());
            }
        } finally {
            recordStore.closeRecordStore();
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the layout saveGame writes, in the same order. currentSide is read before any entry
     * because addUnit files each entry by comparing its side with currentSide.
     */
    private void loadGame(int saveSlot) throws RecordStoreException,
            IOException {
        RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
        byte[] record;
        try {
            // The record is fetched and the store closed before parsing begins.
            record = recordStore.getRecord(saveSlot + 1);
        } finally {
            recordStore.closeRecordStore();
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
        dis.readLong();
        currentSide = dis.readInt();
        mapIndex = dis.readInt();
        producedCount = dis.readInt();
        killCount = dis.readInt();
        turnNumber = dis.readInt();
        gold = dis.readInt();
        for (int i = 0; i < unitLists.length; i++) {
            // unitLists must already exist; handleLoadKey calls ensureUnitLists before this.
            unitLists[i].setSize(0);
            int size = dis.readInt();
            for (int j = 0; j < size; j++) {
                int type = dis.readInt();
                if (type == 1 || type == 2) {
                    Unit u = type == 1 ? new Recruit()
                            : new Unit();
                    u.x = dis.readInt();
                    u.y = dis.readInt();
                    u.side = dis.readInt();
                    u.level = dis.readInt();
                    // Entries go through addUnit, so each lands in the list its class and side
                    // select, sorted again.
                    addUnit(u);
                } else if (type == 3) {
                    UnitType u = new UnitType(dis
                            .readInt());
                    u.x = dis.readInt();
                    u.y = dis.readInt();
                    u.side = dis.readInt();
                    u.currentHp = dis.readInt();
                    u.setReady(dis.readBoolean());
                    u.bonus = dis.readInt();
                    u.healedTurns = dis.readInt();
                    addUnit(u);
                }
            }
        }
    }

    /**
     * FIRE, LEFT or RIGHT toggle the MIDlet's pause flag; -7 returns to the start menu. In the
     * game, handleGameKey catches -7 first and returns to the map.
     */
    private void handleSoundKey(int keyCode) {
        if (keyCode == -7) {
            state = 开始菜单;
        } else {
            int ga = getGameAction(keyCode);
            if (ga == FIRE || ga == LEFT || ga == RIGHT) {
                Disciple m = (Disciple) midlet;
                m.setPaused(!m.isPaused());
            }
        }
    }

    /**
     * Shows both options with the current one in light blue: when paused the second option is
     * highlighted, otherwise the first.
     */
    private void drawSoundMenu(Graphics g) {
        drawBackground(g);
        g.setColor(0xfffee7);
        g.drawString("游戏音效", 38, 43, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 100, 110, Graphics.TOP | Graphics.LEFT);
        g.drawChar('/', 111, 43, Graphics.TOP | Graphics.LEFT);
        boolean paused = ((Disciple) midlet).isPaused();
        g.setColor(paused ? 0xfffee7 : 0x86bcff);
        g.drawString("开", 96, 43, Graphics.TOP | Graphics.LEFT);
        g.setColor(!paused ? 0xfffee7 : 0x86bcff);
        g.drawString("关", 120, 43, Graphics.TOP | Graphics.LEFT);
    }

    private void onGameOver() {
    }
}
