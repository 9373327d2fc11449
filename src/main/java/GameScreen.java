/*
 * Runs the game's front end as a full-screen canvas. A background thread repaints in a loop, and
 * paint picks one draw method from the current screen byte, handing the playing field to
 * GameWorld. Screens run logo, logo, asset loading and title menu, and from the menu go to the
 * story, save loading, settings, help, about or exit. Every screen change goes through setScreen,
 * which resets frameCount, stops sound and loads that screen's resources; several draw methods act
 * as timers and call it themselves. keyPressed changes the same fields from the event thread, and
 * dialogue is wrapped into textLines for the world to show.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The repaint thread and the key callbacks share fields such as screen, frameCount, menuIndex,
 * loadStep and textLines. Each draw method reads state that setScreen or keyPressed prepared for
 * it.
 */
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Replaced with a new GameWorld on New Game, on Load and on quitting from the pause menu. It
     * stays null until one of these happens, yet the story, game-loading, play and ending screens
     * all dereference it.
     */
    private GameWorld world;
    Date now;
    protected Font font;
    protected int fontHeight;
    protected int frameCount;
    /**
     * Current screen id, one of the constants below. Changes should go through setScreen so that
     * the per-screen reset and resource loading happen; keyPressed's logo skip also routes through
     * setScreen.
     */
    public byte screen = 0;
    /** Screen ids. */
    public final byte screenLogoA = 0;
    public final byte screenLogoB = 1;
    public final byte screenLogoC = 2;
    public final byte screenTitle = 3;
    public final byte screenLoading = 4;
    public final byte screenPlay = 5;
    public final byte screenAbout = 6;
    /**
     * The ids are not contiguous: no constant uses 7 or 12.
     */
    public final byte screenHelp = 8;
    public final byte screenSettings = 9;
    public final byte screenExit = 10;
    public final byte screenStory = 11;
    public final byte screenEnding = 13;
    /**
     * Eight slots are filled across loadSoundStep steps 3, 5 and 7: 0 title, 1 end, 2 to 4 the
     * three background tracks, 5 game over, 6 and 7 from fire.ott and boss.ott. A slot stays null
     * if its resource fails to load, and playSound and stopSound both check for null.
     */
    private Sound[] sounds;
    /**
     * Index into sounds of the clip last requested, or -1 when none is current. stopSound returns
     * it to -1 only when that slot actually holds a Sound.
     */
    private int currentSound;
    /**
     * The last {soundId, loopCount} passed to playSound. stopSound leaves it alone, so showNotify
     * and the sound option can restart the same clip. It starts as {-1, 1}, which playSound
     * ignores because the id is -1.
     */
    private int[] soundState;
    /**
     * Replaced wholesale by the array loadImages returns. Slots 8 and 9 are drawn alternately as
     * an animated cursor, and a null sprites[0] is the test for whether the set still has to be
     * loaded.
     */
    protected Image[] sprites;
    protected int width;
    protected int height;
    private Thread thread;
    /**
     * Pause between frames in run, on top of however long paint takes.
     */
    private long sleepMillis;
    /**
     * Volatile because hideNotify, showNotify and keyPressed write it on the event thread while
     * run reads it. False stops repainting but leaves the thread alive.
     */
    private volatile boolean running;
    /**
     * While screen is screenPlay, true makes paint draw the pause menu instead of the world and
     * routes keys to the menu handling in keyPressed.
     */
    protected boolean paused;
    private boolean inGame;
    /**
     * Step counter shared by both loading screens. Each call of loadSoundStep or loadNextAsset
     * does the work for the current value and then increments it. The bar is loadStep * 8 pixels
     * wide, so step 10 fills its 80 pixels.
     */
    private int loadStep;
    /**
     * Selected row. Its range depends on the screen: 0 to 5 on the title, 0 to 3 in the pause
     * menu, 0 to 1 in settings. The DOWN handling clamps to these limits and UP stops at 0.
     */
    private int menuIndex;
    /**
     * Text of whichever screen is showing: a dialogue entry, the story, the about text or the help
     * text. During play, null means there is no dialogue for a key press to advance.
     */
    protected String[] textLines;
    protected int textIndex;
    /**
     * While true, FIRE in play advances the dialogue and the world gets no key presses. It is set
     * when victory is detected at the end of loading and cleared when a chapter's entries run out.
     */
    boolean autoScroll;
    /**
     * 1-based. It selects the case in loadDialogue and indexes chapterLimits at chapter - 1.
     */
    protected int chapter;
    /**
     * Number of dialogue entries per chapter, matching the textIndex cases in loadDialogue. For
     * example, chapter 3 has 13 entries, numbered 0 to 12. Chapters 6 to 16 have a single entry.
     */
    private int[] chapterLimits;
    /**
     * Y of the first line in drawText, chosen so that a full page is centred vertically.
     */
    private int textTop;
    /**
     * Current y of the first story line. It starts at height and moves up one pixel per frame.
     */
    private int scrollY;
    private int scrollHeight;
    /**
     * Half-open window [lineStart, lineEnd) of textLines shown by drawText. lineStart moves by
     * whole pages.
     */
    private int lineStart;
    private int lineEnd;
    private int linesPerPage;
    /**
     * Shared slot for each logo and then the title picture. It is set to null on the loading and
     * story screens to free memory, and drawMainMenu skips drawing while it is null.
     */
    private Image logoImage;
    /**
     * Selection marker for the title and pause menus, drawn with a small random sideways jitter.
     */
    private Image flashImage;
    private static final String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u8bfb  \u53d6", "\u8bbe  \u5b9a", "\u5e2e  \u52a9",
            "\u5173  \u4e8e", "\u9000  \u51fa" }; // 新游戏 - 读 取 - 设 定 - 帮 助 - 关 于 - 退 出
    private static final String[][] optionItems = {
            { "\u97f3\u6548:  ", "\u5f00\u542f", "\u5173\u95ed" }, // 音效: - 开启 - 关闭
            { "\u80cc\u5149\u706f:  ", "\u9ad8\u4eae", "\u4f4e\u4eae" } }; // 背光灯:  - 高亮 - 低亮
    /**
     * Index 0 is sound, index 1 is backlight. Value 0 picks the first label of the row (on, high)
     * and 1 the second; drawOptions reads column value + 1 of optionItems.
     */
    private int[] optionValues;
    private static final String[] pauseMenuItems = { "\u7ee7  \u7eed", "\u8bbe  \u5b9a", "\u5e2e  \u52a9", // 继 续 - 设 定 - 帮 助
            "\u9000  \u51fa" }; // 退 出
    /**
     * Temporary holders filled by loadNextAsset. Parts are copied into the world's arrays, and the
     * holders are then emptied and set to null.
     */
    Image[] enemyImages;
    Image[] groundImages;
    Image[] itemImages;
    Image[] effectImages;
    Image[] extraImages;
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public Random random;
    /**
     * True while screenLoading is restoring a save rather than starting a new chapter.
     */
    boolean loadingRecord;
    /**
     * Result of readSave: true means no save data could be read.
     */
    boolean noRecord;
    private static final int spriteSlots = 16;
    private static final int bufferSize = 16;
    /**
     * Stage number taken from world.getStage at load step 1. Value 6 selects the upper tile range
     * and background track 4; anything else selects the lower range and track 2.
     */
    private int mapType;
    int offsetY;

    /**
     * Sets defaults, applies the backlight level, enters the first logo screen and only then
     * starts the repaint thread. Because of that order, logoImage is already loaded when the first
     * paint runs.
     */
    public GameScreen() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();

        this.frameCount = 0;
        this.soundState = new int[] { -1, 1 };
        this.sprites = null;

        this.thread = null;
        this.sleepMillis = 10L;
        this.running = false;

        this.paused = false;
        this.inGame = false;
        this.menuIndex = 0;

        this.textLines = null;
        this.textIndex = 0;
        this.autoScroll = false;
        this.chapter = 1;

        this.chapterLimits = new int[] { 7, 6, 13, 10, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

        this.textTop = 0;
        this.scrollY = 0;
        this.scrollHeight = 0;
        this.lineStart = 0;
        this.lineEnd = 0;

        this.optionValues = new int[] { 0, 0 };
        this.noRecord = true;
        this.mapType = -1;
        this.offsetY = -100;

        this.frameCount = 0;
        // Screen size is read once here; all layout below uses these cached values.
        this.width = getWidth();
        this.height = getHeight();

        this.sounds = new Sound[8];
        this.sprites = new Image[spriteSlots];
        this.currentSound = -1;
        this.sleepMillis = 10L;

        // optionValues was just set to {0, 0}, so this takes the full-level branch at start-up.
        if (this.optionValues[1] == 0) {
            DeviceControl.setLights(0, 100);
        } else {
            DeviceControl.setLights(0, 50);
        }

        this.random = new Random();
        this.loadingRecord = false;

        setScreen(screenLogoA);

        this.thread = new Thread(this);
        this.running = true;
        this.thread.start();
    }

    /**
     * Runs on the repaint thread through run's repaint and serviceRepaints calls. Draw methods
     * that call setScreen from here take effect on the next frame. frameCount counts frames since
     * the last setScreen, which resets it, and several screens use it as their timer.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(this.font);
        switch (screen) {
            case screenTitle: {
                this.drawMainMenu(graphics);
                break;
            }
            case screenLoading: {
                this.drawGameLoading(graphics);
                break;
            }
            case screenPlay: {
                if (!this.paused) {
                    // World time advances only from paint, so game speed follows the frame rate
                    // set by sleepMillis and paint's own cost.
                    if (this.world.playing) {
                        this.world.advanceTime();
                    }
                    this.world.paint(graphics);
                } else {
                    this.drawPauseMenu(graphics);
                }
                break;
            }
            case screenLogoA:
            case screenLogoB: {
                this.drawLogo(graphics);
                break;
            }
            case screenStory: {
                this.drawStory(graphics);
                break;
            }
            case screenAbout:
            case screenHelp: {
                this.drawText(graphics);
                break;
            }
            case screenSettings: {
                this.drawOptions(graphics);
                break;
            }
            case screenExit: {
                this.drawThanks(graphics);
                break;
            }
            case screenLogoC: {
                this.drawLoading(graphics);
                break;
            }
        }
        frameCount++;
        if (frameCount > Integer.MAX_VALUE) {
            frameCount = 0;
        }
    }

    /**
     * Exit screen. It draws four centred lines (anchor 0x11 is HCENTER | TOP) starting 40 pixels
     * above mid-height, spaced 20 pixels apart. Once more than 20 frames have passed since
     * setScreen, it asks the midlet to end.
     */
    private void drawThanks(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(this.font);
        int startY = height / 2 - 40;
        graphics.drawString("\u611f\u8c22\u4f7f\u7528\u84dd\u6d77\u79d1", width / 2, startY, 0x11);
        graphics.drawString("\u6280\u4ea7\u54c1\uff01", width / 2, startY + 20, 0x11);
        graphics.drawString("\u8bf7\u8bbf\u95ee", width / 2, startY + 40, 0x11);
        graphics.drawString("game.bluesea.example", width / 2, startY + 60, 0x11);
        if (frameCount > 20) {
            Atalandia.instance.destroyApp(true);
        }
    }

    /**
     * Draws logoImage centred (anchor 3 is HCENTER | VCENTER) on white. At frame 30 the first logo
     * gives way to the second and the second to the loading screen. setScreen loads the next
     * image, and keyPressed can skip ahead sooner.
     */
    private void drawLogo(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.width, this.height);
        if (screen == screenLogoB) {
            graphics.drawImage(this.logoImage, this.width / 2, this.height / 2, 3);
        } else {
            graphics.drawImage(this.logoImage, this.width / 2, this.height / 2, 3);
        }
        if (this.frameCount >= 30) {
            if (screen == screenLogoA) {
                setScreen(screenLogoB);
            } else {
                setScreen(screenLogoC);
            }
        }
    }

    /**
     * The title shows one menu entry at a time: the entry at menuIndex, drawn as black text with a
     * white outline, over the flash image near the bottom. Java's % keeps the sign of nextInt, so
     * the jitter lies between -2 and 2 pixels.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        // loadImage returns null when Title.gif cannot be read; the screen then stays black with
        // no menu text.
        if (this.logoImage == null) {
            return;
        }
        graphics.drawImage(this.logoImage, 0, 0, 20);
        graphics.drawImage(this.flashImage,
                (this.width - this.flashImage.getWidth()) / 2 + this.random.nextInt() % 3,
                this.height - 30, 20);
        drawOutlinedText(graphics, mainMenuItems[this.menuIndex], this.width / 2, this.height - 30, 17, 16777215, 0);
    }

    /**
     * Story scroll for screenStory. It moves up one pixel per frame, from scrollY = height until
     * the whole block is above the top. Example: height 208, 8 lines at fontHeight 12 gives
     * scrollHeight 8 * 15 = 120, which takes 328 frames. After that it loads chapter dialogue and
     * switches to screenLoading.
     */
    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(16777215);

        for (int i = 0; i < this.textLines.length; i++) {
            graphics.drawString(this.textLines[i], this.width / 2, this.scrollY + (i * (this.fontHeight + 3)), 17);
        }
        // The test uses >, so the block is still drawn once at scrollY == -scrollHeight before the
        // switch happens.
        if (this.scrollY > -this.scrollHeight) {
            this.scrollY--;
        } else {
            // loadDialogue sets textLines again, and with textIndex at 0 it loads the chapter's
            // first entry.
            this.textLines = null;
            this.textIndex = 0;
            loadDialogue(this.chapter);
            setScreen(screenLoading);
        }
    }

    /**
     * Loading screen after the logos. Each frame first runs one loadSoundStep, then draws, so the
     * bar already shows the step just taken. startY centres the logo plus the 50 pixels of text
     * and bar below it. After the tenth call loadStep is 10 and the title screen follows.
     */
    private void drawLoading(Graphics graphics) {
        int startY = (this.height - this.logoImage.getHeight() - 50) / 2;
        loadSoundStep();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.drawImage(this.logoImage, this.width / 2, startY, 17);
        int rowY = startY + (this.logoImage.getHeight() + 5);
        graphics.setColor(29372);
        graphics.fillRect(20, rowY, this.width - 40, 2);
        rowY += 4;
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.drawString("www.bluesea.example", this.width / 2, rowY, 17);
        rowY += 20;
        graphics.setColor(29372);
        graphics.drawString("\u52a0\u8f7d\u4e2d...", this.width / 2, rowY, 17);
        rowY += 20;
        graphics.setColor(29372);
        // Fill width grows by 8 pixels per step, up to 80 pixels inside the 80-pixel outline drawn
        // next.
        graphics.fillRect((this.width / 2) - 40, rowY, this.loadStep * 8, 5);
        graphics.setColor(0);
        graphics.drawRect((this.width / 2) - 40, rowY, 80, 5);
        if (this.loadStep == 10) {
            setScreen(screenTitle);
        }
    }

    /**
     * Loading screen between the menu or story and play. It runs one loadNextAsset step per frame,
     * so play begins on the tenth frame. When restoring a save, readSave runs on every frame until
     * frame 8 or until the no-save message ends at frame 10.
     */
    private void drawGameLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        if (this.loadingRecord) {
            this.noRecord = readSave();
            // With no save, this returns before loadNextAsset, so no assets load. The message
            // stays up until frame 10, then the title returns.
            if (this.noRecord) {
                if (this.frameCount == 10) {
                    this.loadingRecord = false;
                    setScreen(screenTitle);
                }
                graphics.setColor(16777215);
                graphics.drawString("\u6ca1\u6709\u7eaa\u5f55!", 30, 55, 20);
                return;
            }
            // Both counters start at 0 in setScreen. On frame 8 this runs before loadNextAsset
            // does step 8, so chapter 16 is set up two frames before step 10 switches to play.
            if (this.frameCount == 8) {
                this.loadingRecord = false;
                this.textIndex = 0;
                this.world.setPendingScreen(16);
                setChapter(16);
                this.world.startChapter();
            }
        }
        loadNextAsset();
        // Slots 8 and 9 alternate every frame, and the sprite moves 8 pixels right per step so
        // that it rides the growing bar.
        graphics.drawImage(this.sprites[8 + this.frameCount % 2], (this.width - 80) / 2 + this.loadStep * 8,
                this.height / 2, 20);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.fillRect((this.width - 80) / 2, this.height / 2 + 10, this.loadStep * 8, 8);
        graphics.setColor(255);
        // Inner stripe inset 2 pixels on each side of the outer bar.
        graphics.fillRect((this.width - 80) / 2 + 2, this.height / 2 + 12, this.loadStep * 8 - 4, 4);
    }

    /**
     * Draws all four entries, each centred by measuring its own width, starting at y 30 and
     * stepping fontHeight + 7. The jittering flash image marks the row at menuIndex.
     */
    private void drawPauseMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setFont(this.font);
        graphics.drawImage(this.flashImage,
                (this.width - this.flashImage.getWidth()) / 2 + this.random.nextInt() % 3,
                30 + (this.menuIndex * (this.fontHeight + 8)), 20);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            drawOutlinedText(graphics, pauseMenuItems[i], (this.width - this.font.stringWidth(pauseMenuItems[i])) / 2,
                    30 + (i * (this.fontHeight + 7)), 20, 0xFFFFFF, 0);
        }
    }

    /**
     * Draws lines lineStart to lineEnd - 1 at x 5, stepping fontHeight + 6 from textTop. Anchor 0
     * is treated as TOP | LEFT.
     */
    private void drawText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(16777215);

        for (int i = this.lineStart; i < this.lineEnd; i++) {
            graphics.drawString(this.textLines[i], 5, this.textTop + ((i - this.lineStart) * (this.fontHeight + 6)), 0);
        }
    }

    /**
     * One row per option, the label joined to the current value's label, each row fontHeight + 20
     * below the last. The selected row is white, and sprites 8 and 9 swap every 16 frames as its
     * cursor.
     */
    private void drawOptions(Graphics graphics) {
        int y = 12;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        for (int i = 0; i < optionItems.length; i++) {
            if (this.menuIndex == i) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0xBBBBBB);
            }
            graphics.drawString(optionItems[i][0] + optionItems[i][this.optionValues[i] + 1], 26, y, 20);
            y += this.fontHeight + 20;
        }
        graphics.drawImage(this.sprites[8 + (this.frameCount / 16) % 2], 5, 10 + (this.menuIndex * (this.fontHeight + 20)), 20);
    }

    /**
     * Sets textLines to the wrapped text of entry textIndex in the given chapter and sets
     * world.textPage for that entry. An index past the chapter's entries leaves textLines null,
     * which keyPressed treats as no dialogue. Wrapping to width - 10 leaves 10 pixels of the
     * screen width free.
     */
    protected void loadDialogue(int chapter) {
        this.textLines = null;
        // Reset first, so chapters 6 to 15, which never set it, leave it at 0.
        this.world.textPage = 0;
        System.gc();

        switch (chapter) {
            case 1: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText(
                            "阿哈比：喂，喂，小孩，那里不能进去，那里是被封印的米帝萨城，没看见结界吗？\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 1) {
                    this.textLines = wrapText("安德鲁：我不是小孩，我叫安德鲁。我是来这里找我父亲的。他叫赛德斯…\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 2) {
                    this.textLines = wrapText("阿哈比：赛德斯？圣十字骑士团团长-赛德斯？\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 3) {
                    this.textLines = wrapText("安德鲁：嗯？你知道我的父亲？快告诉我他在哪里。\n", this.width - 10, this.font);
                } else if (this.textIndex == 4) {
                    this.textLines = wrapText(
                            "阿哈比：我是米亚那的阿哈比库德哈恩。我劝你还是回家去，离米帝萨越远越好，你的父亲已经不在人世了！\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 5) {
                    this.textLines = wrapText(
                            "安德鲁：不会的!!我的父亲不会死的~他一定还在城里,他一定还活着...\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 6) {
                    this.textLines = wrapText(
                            "阿哈比：不要进去，安德鲁！！！危险!\n" +
                                    "他~~他进入结界了?这道魔法屏障是普通人无法穿越的,这么说来~~这孩子~~~他手中的剑似乎是费雷司的格罗~~~难道~~他就是命运之人?驾驭米那亚未来的天选之人??" +
                                    " \n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // Entries alternate between two speakers, so parity picks the page: in chapter 1
                // entry 4 gets 2 and entry 5 gets 0.
                if (this.textIndex % 2 == 0) {
                    this.world.textPage = 2;
                } else {
                    this.world.textPage = 0;
                }
                break;
            }
            case 2: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("阿哈比：醒醒，醒醒，安德鲁…\n", this.width - 10, this.font);
                } else if (this.textIndex == 1) {
                    this.textLines = wrapText("安德鲁:我在哪里？我死了吗？这是地狱吗？\n", this.width - 10, this.font);
                } else if (this.textIndex == 2) {
                    this.textLines = wrapText(
                            "阿哈比：比起米帝萨，地狱也算是个不错的地方吧。你闯进结界，我救你出来的时候你已经昏死过去了。现在好了，你总算醒了。\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 3) {
                    this.textLines = wrapText("安德鲁:可我父亲...\n", this.width - 10, this.font);
                } else if (this.textIndex == 4) {
                    this.textLines = wrapText(
                            "阿哈比：米帝萨早在4年前就被魔物攻占了,你的父亲赛德斯也参加了那次战斗,我想他已经牺牲了~好了,孩子回家吧,你要好好的生活下去啊~~~那样你的父亲才会高兴!!\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 5) {
                    this.textLines = wrapText(
                            "阿哈比：（望着远去的安德鲁）看来他还是太年轻了,希望他可以快点成长起来,相信不久战争就会到来,阿特兰德的命运之轮又要开始转动了!!\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // An explicit switch is used because entries 4 and 5 come from the same speaker
                // and both get page 2, which breaks the parity pattern.
                switch (this.textIndex) {
                    case 0: {
                        this.world.textPage = 2;
                        break;
                    }
                    case 1: {
                        this.world.textPage = 0;
                        break;
                    }
                    case 2: {
                        this.world.textPage = 2;
                        break;
                    }
                    case 3: {
                        this.world.textPage = 0;
                        break;
                    }
                    case 4: {
                        this.world.textPage = 2;
                        break;
                    }
                    case 5: {
                        this.world.textPage = 2;
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("安德鲁：米帝萨城里还会有人活着!!!。刚才的老爷爷还对我说城里的人全死了呢~\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 1) {
                    this.textLines = wrapText("希斯：人？可惜我只是个亡灵而已。你好，我叫希斯。\n", this.width - 10, this.font);
                } else if (this.textIndex == 2) {
                    this.textLines = wrapText("安德鲁：对不起，希斯，我叫安德鲁。我不是有意的...\n", this.width - 10, this.font);
                } else if (this.textIndex == 3) {
                    this.textLines = wrapText("希斯：没关系，过去这么久了。我也不介意我是个亡灵了。\n", this.width - 10, this.font);
                } else if (this.textIndex == 4) {
                    this.textLines = wrapText(
                            "安德鲁：米帝萨城到底发生了什么事？整个城市到处是魔物...居民呢？士兵呢？你又为什么会在这里?\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 5) {
                    this.textLines = wrapText(
                            "希斯：在阿特兰德大陆上，米帝萨城是个重要的城市，城主提达大公偏偏想图独霸一方。千年战争中失去肉体的帕拉目笛夺取了提达的身体禁锢了他的灵魂,他的到来使魔界之门洞开,魔物汹涌而来,他们在城内肆意杀戮，士兵都不是他们的对手，人们四散逃亡！逃离不及的人们一个个成为了他们的食物。\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 6) {
                    this.textLines = wrapText(
                            "安德鲁：那你知道圣十字军骑士团团长赛德斯吗？他是我父亲，我来这里就是来找他的。\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 7) {
                    this.textLines = wrapText("希斯：对不起，我帮不了你。可你却帮我了。\n", this.width - 10, this.font);
                } else if (this.textIndex == 8) {
                    this.textLines = wrapText("安德鲁：帮了你？\n", this.width - 10, this.font);
                } else if (this.textIndex == 9) {
                    this.textLines = wrapText(
                            "希斯：我受神的委托来这里等待进入米帝萨的人,他们告诉我这个人可以决定王国的命运。现在你来了,那么我的任务也完成了~~~\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 10) {
                    this.textLines = wrapText("安德鲁：???\n", this.width - 10, this.font);
                } else if (this.textIndex == 11) {
                    this.textLines = wrapText(
                            "希斯：现在的米帝萨十分危险,到处游荡着怪物,你要入城的话可要小心了,!希望你可以找到你的父亲!\n"
                                    + "为了感谢你，告诉你个秘密，请听清楚我的话：“在太阳还没落山，月亮还没升起的时刻\n"
                                    + "在人类踏上那个世界之前的最后一站，\n" + "神把它的愤怒留在了那里。\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 12) {
                    this.textLines = wrapText("安德鲁：什么意思呢??...", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // Parity again, with page values 0 and 1 for this chapter's two speakers.
                if (this.textIndex % 2 == 0) {
                    this.world.textPage = 0;
                } else {
                    this.world.textPage = 1;
                }
                break;
            }
            case 4: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("提达：可以来到这里，看来你不是个简单的人类！\n", this.width - 10, this.font);
                } else if (this.textIndex == 1) {
                    this.textLines = wrapText("安德鲁：我是来找父亲的~~~快告诉我他在哪里?\n", this.width - 10, this.font);
                } else if (this.textIndex == 2) {
                    this.textLines = wrapText(
                            "提达:你的父亲??哈哈~~这里有很多尸体,不知道哪一个是你要找的?\n", this.width - 10, this.font);
                } else if (this.textIndex == 3) {
                    this.textLines = wrapText("安德鲁：赛德斯!! 圣十字军骑士团团长赛德斯~!! \n", this.width - 10, this.font);
                } else if (this.textIndex == 4) {
                    this.textLines = wrapText(
                            "提达：原来塞德斯是你的父亲!!!都不是简单的人类啊！不过结果都是一样！人类毕竟是人类！终究无法和魔之一族对抗！\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 5) {
                    this.textLines = wrapText("安德鲁：你把我父亲怎么了？\n", this.width - 10, this.font);
                } else if (this.textIndex == 6) {
                    this.textLines = wrapText("提达：哈哈哈哈～很遗憾！你亲爱的父亲已经不在人世了！呃~!!!\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 7) {
                    this.textLines = wrapText(
                            "帕拉目笛:人类~用你的力量帮我打开这结界吧!我可以饶你一死!!不然你就会像那些尸骨一样!!\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 8) {
                    this.textLines = wrapText("安德鲁:不要做梦了,你这个怪物,我要为父亲报仇,为全米帝萨的死难者报仇!!\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 9) {
                    this.textLines = wrapText("帕拉目笛:不识时务的人啊~~~死吧!(战斗)\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // Even entries get 3 and odd entries 0, including the later entries from a
                // different speaker.
                if (this.textIndex % 2 == 0) {
                    this.world.textPage = 3;
                } else {
                    this.world.textPage = 0;
                }
                break;
            }
            case 5: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("帕拉目笛:我竟然败在你的手里!!不可思议啊~~看来命运之轮又开始转动了!!\n", this.width - 10,
                            this.font);
                } else if (this.textIndex == 1) {
                    this.textLines = wrapText("安德鲁: ... ...!!\n", this.width - 10, this.font);
                } else if (this.textIndex == 2) {
                    this.textLines = wrapText(
                            "安德鲁:我不知道我的父亲是不是真的死了,不过他永远会活在我的心中,我要像父亲那样勇敢地拿起我的长剑与魔鬼战斗,我决不允许它们破坏米亚那的和平!!!帕拉目笛一定还会回来,到那时我决不会让他的阴谋得逞!!\n",
                            this.width - 10, this.font);
                } else if (this.textIndex == 3) {
                    this.textLines = wrapText(
                            "阿哈比:我没有看错啊!塞德斯的儿子—天选之人安德鲁,你将背负起影响米亚那未来的命运!!破碎的命运之轮再次的开始转动了,不知这次会把阿特兰德带向何方~~\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // Entries 1 and 2 come from the same speaker and both get page 0, so parity cannot
                // be used here.
                switch (this.textIndex) {
                    case 0: {
                        this.world.textPage = 4;
                        break;
                    }
                    case 1: {
                        this.world.textPage = 0;
                        break;
                    }
                    case 2: {
                        this.world.textPage = 0;
                        break;
                    }
                    case 3: {
                        this.world.textPage = 2;
                        break;
                    }
                }
                break;
            }
            case 6: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText(
                            "安德鲁（有一封家信）：\n" +
                                    "亲爱的妈妈：\n" +
                                    "我随赛德斯团长一起已经来到了米帝萨，按照众议院的众长老们的命令，要罢免城主提达爵位，收回米帝萨自治权利，收编入公国的直系管理并收押提达返回公国受审。虽然我们遭到了提达猛烈的抵抗，不过我们可是赛德斯团长的骑士，不过战场上出现了些奇怪的事(以下都被烧毁了)…\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 7: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText(
                            "安德鲁：（有一本日记）：\n" +
                                    "...\n" +
                                    "公国历187年11月2日 天气 晴\n" +
                                    "虽然是晴天，但是冬天的寒冷还是来临了。城主决定让黑法师提塞拜斯对城池施加魔法结界，以摆脱公国的控制。可是公国怎么会同意呢？真不知道城主怎么想的。那个提塞拜斯怎么看都不是个让人放心的人。这个冬天够冷的。\n"
                                    +
                                    "…\n" +
                                    "公国历187年11月24日 天气 雪\n" +
                                    "圣十字骑士团到了，也带来了众议院的众长老们的决定：罢免城主提达爵位，收回米帝萨自治权利，收编入公国的直系管理。一场大战迫在眉睫…\n" +
                                    "…\n" +
                                    "公国历187年11月25日 天气 雪\n" +
                                    "城里竟然出现了魔物，人们开始四散逃亡！逃离不及的人们一个个成为了魔物的食物。我就这样眼睁睁看伙伴邻居一个个死去。现在整座米帝萨就像一座死城，散发的腐尸气，所有出路都被魔物控制了。圣十字骑士团和一些城中士兵在赛德斯团长号召下汇合在一起保护剩下的居民，所有能拿起的武器的人都要自己保护自己和其他人\n" +
                                    "…\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 8: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("这里什么也没有!!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 9: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("哇,有一个生命之魂!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 10: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText(
                            "安德鲁：（墓碑下亮闪闪的，拨开草丛，发现铁火炮）“在太阳还没落山，月亮还没升起的时刻，在人类踏上那个世界之前的最后一站，神把它的愤怒留在了那里。”去往那个世界的最后一站原来就是指墓地啊!!那么神的怒火就是这个了吧~看起来丑丑的\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 11: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("哇,我感到精力充沛~原来这蓝色的结晶可以疗伤!!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 12: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("哇,我感到充满斗志~原来这红色的结晶可以使我更强壮!!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 13: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("我感觉到了小刀在震动!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 14: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("哇!爸爸送我的小刀变化了,原来,这黄色的结晶可以使小刀变的更加强大!!\n",
                            this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 15: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("希斯:很高兴又见到你了安德鲁,要纪录吗?\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                break;
            }
            case 16: {
                if (this.textIndex == 0) {
                    this.textLines = wrapText("希斯:准备好了吗?祝你好运!\n", this.width - 10, this.font);
                } else {
                    this.textLines = null;
                }
                // Set whatever the value of textIndex.
                this.world.textPage = 1;
                break;
            }
        }
    }

    protected void setChapter(int chapter) {
        this.chapter = chapter;
    }

    /**
     * Resets frameCount, which screens use as a timer, and stops the current sound while leaving
     * soundState intact. Then it prepares the new screen. Screens with no case here, such as exit,
     * get only this common reset.
     */
    protected void setScreen(byte screenId) {
        screen = screenId;
        this.frameCount = 0;
        stopSound();
        System.gc();
        switch (screenId) {
            case screenLogoA: {
                loadScreenImage(screenId);
                break;
            }
            case screenLogoB: {
                loadScreenImage(screenId);
                break;
            }
            case screenLogoC: {
                loadScreenImage(screenLogoC);
                // Restarts the asset bar for drawLoading's ten steps.
                this.loadStep = 0;
                break;
            }
            case screenTitle: {
                loadScreenImage(screenTitle);
                playSound(0, 0);
                this.menuIndex = 0;
                // Resetting chapter and textIndex here means New Game always starts at chapter 1,
                // entry 0.
                this.chapter = 1;
                this.textIndex = 0;
                break;
            }
            case screenLoading: {
                // The title image is released before the game assets are loaded.
                this.logoImage = null;
                System.gc();
                this.loadStep = 0;
                break;
            }
            case screenPlay: {
                this.menuIndex = 0;
                // inGame lets the right soft key on help or settings go back to the paused game
                // instead of the title.
                this.inGame = true;
                break;
            }
            case screenAbout: {
                this.menuIndex = 0;
                this.textLines = wrapText(
                        "应用程序名称:\n云帆-阿特兰德战记\n版本号:1.0\n云帆游戏盒\n更多精彩请访问\nhttp://games.yunfan.example\n客服电话：\n000-00000000\n客服MAIL：\nsupport@yunfan.example\n\n内容提供：\n蓝海科技\n网址:\nwww.bluesea.example",
                        this.width - 10, this.font);
                this.lineStart = 0;
                // Example: height 208 and fontHeight 12 give 198 / 18 = 11 lines per page, and
                // textTop = (208 - 198) / 2 + 1 = 6.
                this.linesPerPage = (this.height - 10) / (this.fontHeight + 6);
                this.textTop = (this.height - (this.linesPerPage * (this.fontHeight + 6))) / 2 + 1;
                // If the whole text fits on one page, show all of it; otherwise show the first
                // page.
                if (this.linesPerPage >= this.textLines.length) {
                    this.lineEnd = this.textLines.length;
                } else {
                    this.lineEnd = this.lineStart + this.linesPerPage;
                }
                break;
            }
            case screenSettings: {
                this.menuIndex = 0;
                break;
            }
            case screenHelp: {
                this.menuIndex = 0;
                this.textLines = wrapText(
                        "左功能键：确认键或游戏菜单\n右功能键：取消\n数字键5： 确认键和攻击\n方向键上、数字键2:\n角色向前移动\n方向键下、数字键8:\n角色向后移动\n方向键左、数字键4:\n角色向左移动\n方向键右、数字键6:\n角色向右移动\n#键：切换武器*键：调查/对话(第一关npc处可存档)",
                        this.width - 10, this.font);
                this.lineStart = 0;
                this.linesPerPage = (this.height - 10) / (this.fontHeight + 6);
                this.textTop = (this.height - (this.linesPerPage * (this.fontHeight + 6))) / 2 + 1;
                if (this.linesPerPage >= this.textLines.length) {
                    this.lineEnd = this.textLines.length;
                } else {
                    this.lineEnd = this.lineStart + this.linesPerPage;
                }
                break;
            }
            case screenEnding: {
                // This screen has no case in paint. It plays track 1 with loop count 0 and places
                // the world's player, which assumes world is not null.
                playSound(1, 0);
                this.world.player.posY = 48;
                this.world.player.posX = 96;
                this.world.player.direction = 4;
                break;
            }
            case screenStory: {
                this.logoImage = null;
                this.textLines = wrapText(
                        "米亚那公国圣十字骑士团团长赛德斯\n4年前讨伐意图谋反的米帝萨大公提达,\n不知为什么米帝萨突然出现邪恶力量,\n魔物控制整个城市，圣十字骑士团也被困在城内。\n有人传说圣十字骑士团已经全军覆灭，\n也有人说圣十字骑士团已经成为魔物了…\n而赛德斯之子18岁的安德鲁一直认为强壮的父亲尚未死去～\n于是他带着父亲留给他的长剑踏上寻找父亲的旅途～！！\n",
                        this.width - 10, this.font);
                // Starts just below the bottom edge. scrollHeight is the full block at fontHeight
                // + 3 per line, so drawStory scrolls until the last line has passed the top.
                this.scrollY = this.height;
                this.scrollHeight = (this.fontHeight + 3) * this.textLines.length;
                break;
            }
        }
    }

    /**
     * Spreads start-up loading across drawLoading's frames: player sprites at step 1, sounds at
     * steps 3, 5 and 7; other steps only count. The sprites load only while sprites[0] is null, so
     * the empty array from the constructor triggers the first load.
     */
    private void loadSoundStep() {
        switch (this.loadStep) {
            case 1: {
                if (this.sprites[0] == null) {
                    this.sprites = new Image[spriteSlots];
                    this.sprites = Atalandia.instance.loadImages("playerImgs.msr");
                }
                break;
            }
            case 3: {
                this.sounds[0] = loadSound("/title.ott", 1);
                this.sounds[1] = loadSound("/end.ott", 1);
                this.sounds[2] = loadSound("/bgm1.ott", 1);
                break;
            }
            case 5: {
                this.sounds[3] = loadSound("/bgm2.ott", 1);
                this.sounds[4] = loadSound("/bgm3.ott", 1);
                this.sounds[5] = loadSound("/gameover.ott", 1);
                break;
            }
            case 7: {
                this.sounds[6] = loadSound("/fire.ott", 1);
                this.sounds[7] = loadSound("/boss.ott", 1);
                break;
            }
        }
        this.loadStep++;
    }

    /**
     * Maps each screen to its .gif name through loadImage. Any image that fails to load becomes
     * null, and the title also loads the flash marker.
     */
    private void loadScreenImage(byte screenId) {
        switch (screenId) {
            case screenLogoA: {
                this.logoImage = null;
                this.logoImage = loadImage("MSPLogo");
                break;
            }
            case screenLogoB: {
                this.logoImage = null;
                this.logoImage = loadImage("SPLogo");
                break;
            }
            case screenLogoC: {
                this.logoImage = null;
                this.logoImage = loadImage("CPLogo");
                break;
            }
            case screenTitle: {
                this.logoImage = null;
                this.logoImage = loadImage("Title");
                this.flashImage = loadImage("flash");
                break;
            }
        }
    }

    /**
     * Whole hours since the epoch, modulo 24. No time-zone offset is applied, so this is the UTC
     * hour. Example: 90,000,000 ms is 25 hours, which gives 1.
     */
    protected int getHour() {
        this.now = new Date();
        return (int) (this.now.getTime() / 1000L / 60L / 60L % 24L);
    }

    /**
     * Any exception, including a missing resource, yields null, and callers must allow for that.
     */
    private Image loadImage(String name) {
        Image image;
        try {
            image = Image.createImage("/" + name + ".gif");
        } catch (Exception exception) {
            image = null;
        }
        return image;
    }

    /**
     * Clears the slots of the given array in place, so a world array passed here is emptied for
     * every holder of it, then asks for garbage collection. A null array is ignored.
     */
    protected void releaseImages(Image[] images) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        System.gc();
    }

    /**
     * A held key acts as a stream of separate presses, which is how menu rows and text pages
     * repeat.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * The checks run in a fixed order. First, a stopped loop is restarted and the key is consumed.
     * Next, in active play with no pause, dialog, autoScroll or flashing, the key goes to the
     * world. Logos skip ahead. Otherwise key codes -6 and -7 and the game actions UP, DOWN, LEFT,
     * RIGHT and FIRE are handled per screen.
     */
    protected void keyPressed(int keyCode) {
        // The first key after hideNotify only resumes repainting.
        if (!this.running) {
            this.running = true;
            return;
        }
        if (screen == screenPlay && !this.paused && !this.world.inDialog && !this.autoScroll && !this.world.flashing) {
            this.world.keyPressed(keyCode);
            return;
        }
        if (screen == screenLogoB || screen == screenLogoA) {
            // ++screen turns the first logo into the second or the second into the loading screen,
            // and setScreen loads the matching image.
            setScreen(++screen);
            return;
        }
        int gameAction = getGameAction(keyCode);
        if (keyCode == -6) {
            switch (screen) {
                case screenTitle:
                case screenPlay: {
                    // Handled exactly as FIRE by calling this method again with FIRE's key code.
                    keyPressed(getKeyCode(FIRE));
                    break;
                }
                case screenSettings: {
                    // Flips the selected option between 0 and 1 and applies it at once.
                    this.optionValues[this.menuIndex] = this.optionValues[this.menuIndex] == 1 ? 0 : 1;
                    switch (this.menuIndex) {
                        case 0: {
                            if (this.optionValues[0] == 0) {
                                // Turning sound back on restarts the last requested clip from
                                // soundState.
                                playSound(this.soundState[0], this.soundState[1]);
                            } else {
                                stopSound();
                            }
                            break;
                        }
                        case 1: {
                            // If setLights throws, the error is ignored and the option value stays
                            // flipped.
                            try {
                                if (this.optionValues[1] == 0) {
                                    DeviceControl.setLights(0, 100);
                                } else {
                                    DeviceControl.setLights(0, 50);
                                }
                            } catch (Exception exception) {
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (keyCode == -7) {
            // In play this key only resumes from pause, the story skips as on FIRE, and about goes
            // straight to the title. Help and settings fall through to the return choice below.
            switch (screen) {
                case screenPlay: {
                    if (this.paused) {
                        this.paused = false;
                    }
                    return;
                }
                case screenStory: {
                    keyPressed(getKeyCode(FIRE));
                    return;
                }
                case screenAbout: {
                    setScreen(screenTitle);
                    this.sleepMillis = 10L;
                    this.textLines = null;
                    return;
                }
                case screenHelp: {
                    this.textLines = null;
                    break;
                }
                case screenSettings: {
                    break;
                }
                default: {
                    return;
                }
            }
            // Help and settings return to the pause menu if a game is paused. paused stays true,
            // so screenPlay shows the pause menu again.
            if (this.inGame && this.paused) {
                setScreen(screenPlay);
            } else {
                setScreen(screenTitle);
            }
        } else if (gameAction == 1 || gameAction == 50) {
            switch (screen) {
                case screenTitle:
                case screenSettings:
                case screenPlay: {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    }
                    break;
                }
                case screenHelp:
                case screenAbout: {
                    if (this.lineStart >= this.linesPerPage) {
                        this.lineStart -= this.linesPerPage;
                        this.lineEnd = this.lineStart + this.linesPerPage;
                    }
                    break;
                }
            }
        } else if (gameAction == 6 || gameAction == 56) {
            switch (screen) {
                case screenTitle: {
                    if (this.menuIndex < mainMenuItems.length - 1) {
                        this.menuIndex++;
                    }
                    break;
                }
                case screenPlay: {
                    if (this.menuIndex < pauseMenuItems.length - 1) {
                        this.menuIndex++;
                    }
                    break;
                }
                case screenSettings: {
                    if (this.menuIndex < optionItems.length - 1) {
                        this.menuIndex++;
                    }
                    break;
                }
                case screenHelp:
                case screenAbout: {
                    if (this.textLines.length > this.lineStart + this.linesPerPage) {
                        this.lineStart += this.linesPerPage;
                        if (this.textLines.length > this.lineStart + this.linesPerPage) {
                            this.lineEnd = this.lineStart + this.linesPerPage;
                        } else {
                            this.lineEnd = this.textLines.length;
                        }
                    }
                    break;
                }
            }
        } else if (gameAction == 2 || gameAction == 50) {
            if (this.chapter == 15) {
                this.world.alertFlag = true;
                this.world.selectedOption = 0;
            }
        } else if (gameAction == 5 || gameAction == 54) {
            if (this.chapter == 15) {
                this.world.alertFlag = false;
                this.world.selectedOption = 1;
            }
        } else if (gameAction == 8 || gameAction == 53) {
            switch (screen) {
                case screenTitle: {
                    if (this.menuIndex == 0) {
                        // A new world is created for each New Game. inDialog keeps it from taking
                        // keys while the story runs.
                        this.world = new GameWorld(this);
                        this.world.inDialog = true;
                        this.noRecord = true;
                        setScreen(screenStory);
                        break;
                    }
                    if (this.menuIndex == 1) {
                        // The new world is filled by readSave on the game-loading screen.
                        this.world = new GameWorld(this);
                        this.loadingRecord = true;
                        setScreen(screenLoading);
                        break;
                    }
                    if (this.menuIndex == 2) {
                        setScreen(screenSettings);
                        break;
                    }
                    if (this.menuIndex == 3) {
                        setScreen(screenHelp);
                        break;
                    }
                    if (this.menuIndex == 4) {
                        setScreen(screenAbout);
                        this.sleepMillis = 10L;
                        break;
                    }
                    setScreen(screenExit);
                    break;
                }
                case screenPlay: {
                    // Pause menu rows: 0 resumes, 1 opens settings, 2 opens help, 3 quits to the
                    // title with a new world. The press then continues into the dialogue handling
                    // below.
                    if (this.paused) {
                        if (this.menuIndex == 0) {
                            this.paused = false;
                        } else if (this.menuIndex == 1) {
                            setScreen(screenSettings);
                        } else if (this.menuIndex == 2) {
                            setScreen(screenHelp);
                        } else if (this.menuIndex == 3) {
                            setScreen(screenTitle);
                            this.inGame = false;
                            this.world = null;
                            this.paused = false;
                            this.world = new GameWorld(this);
                            this.noRecord = false;
                        }
                    }
                    // Set by the chapter 15 left-key choice; FIRE then starts the world's flashing
                    // and writes the save once.
                    if (this.world.alertFlag) {
                        this.world.flashing = true;
                        writeSave();
                        this.world.alertFlag = false;
                    }
                    if (this.textLines == null) {
                        return;
                    }
                    // The world shows three lines from textScroll. Example: with 7 lines and
                    // autoScroll on, textScroll goes 0, 3, 6, then wraps to 0 and moves to the
                    // next entry.
                    if (this.world.textScroll + 3 < this.textLines.length) {
                        if (this.autoScroll) {
                            this.world.textScroll += 3;
                        }
                    } else {
                        this.world.textScroll = 0;
                        if (this.autoScroll) {
                            this.textIndex++;
                        }
                        if (this.chapter == 1) {
                            // Chapter 1 stops automatic advance at entry 5 and returns before
                            // loading it. Any other entry sets playing, which lets paint advance
                            // world time.
                            if (this.textIndex == 5) {
                                this.autoScroll = false;
                                return;
                            } else {
                                this.world.playing = true;
                            }
                        }
                        // The next entry loads only while below the chapter's limit. Example:
                        // chapter 2 has limit 6, so after entry 5 autoScroll turns off and
                        // textLines keeps the last entry.
                        if (this.textIndex < this.chapterLimits[this.chapter - 1]) {
                            loadDialogue(this.chapter);
                        } else {
                            this.autoScroll = false;
                        }
                    }
                    break;
                }
                case screenHelp:
                case screenSettings:
                case screenAbout: {
                    // FIRE here acts as key -6, which toggles the selected option in settings and
                    // does nothing in help or about.
                    keyPressed(-6);
                    break;
                }
                case screenStory: {
                    // Skips the story scroll, with the same hand-off that drawStory performs when
                    // the scroll ends.
                    this.textIndex = 0;
                    loadDialogue(this.chapter);
                    setScreen(screenLoading);
                }
            }
        }
    }

    /**
     * Releases reach the world only during play, so movement started by world key presses can end
     * there.
     */
    public void keyReleased(int keyCode) {
        if (screen == screenPlay) {
            this.world.keyReleased(keyCode);
        }
    }

    /**
     * Stops repainting, clears the player's moveX and moveY, and silences sound. soundState is
     * kept for showNotify.
     */
    protected void hideNotify() {
        this.running = false;
        if (this.world != null && this.world.player != null) {
            this.world.player.moveY = 0;
            this.world.player.moveX = 0;
        }
        stopSound();
    }

    /**
     * Resumes repainting and restarts the remembered clip, except on the about, help and settings
     * screens.
     */
    protected void showNotify() {
        if (!this.running) {
            this.running = true;
        }
        if (screen != screenAbout && screen != screenHelp && screen != screenSettings) {
            playSound(this.soundState[0], this.soundState[1]);
        }
    }

    /**
     * serviceRepaints waits for paint to finish, so one frame is drawn at a time, and each frame
     * lasts paint time plus sleepMillis. Exceptions from a frame are printed and the loop goes on.
     */
    public void run() {
        while (true) {
            try {
                if (this.running) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(this.sleepMillis);
                    } catch (Exception exception) {
                    }
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * Draws the text eight times, shifted one pixel toward each neighbouring position, in
     * outlineColor, then once on top at x, y in textColor. The result is a one-pixel outline.
     */
    protected void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor,
            int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 0, anchor);
        graphics.drawString(text, x - 0, y - 1, anchor);
        graphics.drawString(text, x - 0, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 0, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x - 0, y - 0, anchor);
    }

    /**
     * Plays only while sound is on, and only if the id differs from currentSound or a loop count
     * is given. A repeat request for the current clip with loop count 0 is ignored. Id -1 is a
     * no-op.
     */
    protected void playSound(int soundId, int loopCount) {
        if (soundId == -1) {
            return;
        }
        if (this.optionValues[0] == 0 && (this.currentSound != soundId || loopCount != 0)) {
            if (this.currentSound != -1) {
                stopSound();
            }
            if (this.sounds[soundId] != null) {
                this.sounds[soundId].setGain(100);
                this.sounds[soundId].play(loopCount);
            }
        }
        // Recorded even when muted, so turning sound on or calling showNotify later plays what was
        // last asked for.
        this.currentSound = soundId;
        this.soundState[0] = this.currentSound;
        this.soundState[1] = loopCount;
    }

    /**
     * Stops the clip only when its state is 0, and clears currentSound only if the slot holds a
     * Sound.
     */
    protected void stopSound() {
        if (this.currentSound == -1) {
            return;
        }
        if (this.sounds[this.currentSound] != null) {
            if (this.sounds[this.currentSound].getState() == 0) {
                this.sounds[this.currentSound].stop();
            }
            this.currentSound = -1;
        }
    }

    // Splits text into lines no wider than maxWidth, also breaking at '\n'.
    public String[] wrapText(String text, int maxWidth, Font font) {
        // Width of the current line so far, summed one character at a time; it is reset to 0 for
        // each line.
        int currentX = 0;
        String[] wrappedLines = null;
        Vector lines = new Vector();
        // Counts the lines produced; it sizes the result array.
        int startIndex = 0;
        int stringLength = text.length();
        boolean lineBreakRequired = false;
        int currentLineLength = 0;
        do {
            int lineStartIndex = currentLineLength;
            lineBreakRequired = false;
            // Adds characters until a newline or until the next character would push the width
            // past maxWidth. That character is not consumed and starts the next line. Example:
            // maxWidth 20 with 12-pixel characters gives 12, then 24 > 20, so each line holds one
            // character.
            while (currentLineLength < stringLength) {
                // The newline is consumed here and left out of the line; a final newline adds no
                // empty line after it.
                if (text.charAt(currentLineLength) == '\n') {
                    lineBreakRequired = true;
                    currentLineLength++;
                    break;
                }
                currentX = font.stringWidth("" + text.charAt(currentLineLength)) + currentX;
                if (currentX > maxWidth) {
                    break;
                }
                currentLineLength++;
            }
            while (true) {
                startIndex++;
                if (!lineBreakRequired) {
                    lines.addElement(text.substring(lineStartIndex, currentLineLength));
                    break;
                }
                // currentLineLength - 1 drops the newline just consumed.
                lines.addElement(text.substring(lineStartIndex, currentLineLength - 1));
                break;
            }
            currentX = 0;
        } while (currentLineLength < stringLength);

        wrappedLines = new String[startIndex];
        lines.copyInto(wrappedLines);
        return wrappedLines;
    }

    /**
     * Called once per frame by drawGameLoading. Steps 1 to 9 load stage, tile, item, effect and
     * enemy images into the world, and step 10 enters play and picks the music. Step 0 only
     * counts.
     */
    public void loadNextAsset() {
        switch (this.loadStep) {
            case 1: {
                this.mapType = this.world.getStage();
                // Day is 7:00 up to 18:00 by getHour.
                if (getHour() >= 7 && getHour() < 18) {
                    this.world.daytime = true;
                } else {
                    this.world.daytime = false;
                }
                if (this.sprites[0] == null) {
                    this.sprites = new Image[spriteSlots];
                    this.sprites = Atalandia.instance.loadImages("playerImgs.msr");
                }
                break;
            }
            case 2: {
                // Empties the world's tile array first, then copies into it the ground images for
                // this stage: slots 11 to 25 for stage 6, slots 0 to 10 otherwise.
                releaseImages(this.world.tileImages);
                this.groundImages = new Image[26];
                this.groundImages = Atalandia.instance.loadImages("groundImgs.msr");
                if (this.mapType != 6) {
                    for (int i = 0; i < 11; i++) {
                        this.world.tileImages[i] = this.groundImages[i];
                    }
                } else {
                    for (int i = 11; i < 26; i++) {
                        this.world.tileImages[i] = this.groundImages[i];
                    }
                }
                // Clears the temporary array only; the world's array keeps the copied references.
                releaseImages(this.groundImages);
                this.groundImages = null;
                System.gc();
                break;
            }
            case 3: {
                releaseImages(this.world.overlayTiles);
                this.itemImages = new Image[54];
                this.itemImages = Atalandia.instance.loadImages("itemImgs.msr");
                break;
            }
            case 4: {
                System.gc();
                break;
            }
            case 5: {
                // Loaded once per world: slots 0 to 19 go to hudImages and slots 20 to 72 to
                // effectImages[0..52]. At night, HUD slot 18 takes image 17 instead.
                if (this.world.effectImages[0] == null) {
                    this.effectImages = new Image[73];
                    this.effectImages = Atalandia.instance.loadImages("effectImgs.msr");
                    for (int i = 0; i < 20; i++) {
                        this.world.hudImages[i] = this.effectImages[i];
                    }
                    if (!this.world.daytime) {
                        this.world.hudImages[18] = this.effectImages[17];
                    }
                    for (int i = 20; i < 73; i++) {
                        this.world.effectImages[i - 20] = this.effectImages[i];
                    }
                    releaseImages(this.effectImages);
                    this.effectImages = null;
                }
                break;
            }
            case 6: {
                // Empties the world's frame array before the enemy images load. They stay in this
                // field until step 8, so reloadStage at step 7 runs while they and the item images
                // are still loaded.
                releaseImages(this.world.spriteFrames);
                this.enemyImages = new Image[63];
                this.enemyImages = Atalandia.instance.loadImages("enemyImgs.msr");
                System.gc();
                break;
            }
            case 7: {
                this.world.reloadStage();
                break;
            }
            case 8: {
                releaseImages(this.itemImages);
                this.itemImages = null;
                releaseImages(this.enemyImages);
                this.enemyImages = null;
                System.gc();
                break;
            }
            case 9: {
                System.gc();
                break;
            }
            case 10: {
                // setScreen stops the current sound, so it comes before the music starts.
                setScreen(screenPlay);
                // Victory turns on autoScroll with track 1, game over restarts the chapter with
                // track 5, stage 6 gets track 4 and other stages track 2. Every case uses loop
                // count 1.
                if (this.world.victory) {
                    this.autoScroll = true;
                    playSound(1, 1);
                } else if (this.world.gameOver) {
                    this.world.startChapter();
                    playSound(5, 1);
                } else if (this.mapType != 6) {
                    playSound(2, 1);
                } else {
                    playSound(4, 1);
                }
                this.noRecord = false;
                break;
            }
        }
        this.loadStep++;
    }

    /**
     * Reads the whole resource into memory in 1024-byte chunks before building the Sound. Any
     * failure returns null, including a missing resource, where the stream is null and read
     * throws.
     */
    private Sound loadSound(String path, int type) {
        Sound sound = null;
        try {
            InputStream input = getClass().getResourceAsStream(path);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = input.read(buffer)) != -1) {
                byteOutput.write(buffer, 0, length);
            }
            input.close();
            sound = new Sound(byteOutput.toByteArray(), type);
            byteOutput.close();
            input = null;
            byteOutput = null;
        } catch (Exception exception) {
        }
        return sound;
    }

    /**
     * Returns true when there is no usable save: the store cannot be opened without creating it,
     * it holds no records, or readState throws. It returns false once world.readState has taken
     * the data. Only record 1 is read.
     */
    private boolean readSave() {
        RecordStore recordStore;
        byte[] saveData = null;
        try {
            // Passing false means a missing store throws instead of being created; the catch
            // leaves saveData null.
            recordStore = RecordStore.openRecordStore("atelandia", false);
            if (recordStore.getNumRecords() != 0) {
                saveData = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        if (saveData != null) {
            try {
                ByteArrayInputStream byteInput = new ByteArrayInputStream(saveData);
                this.world.readState(new DataInputStream(new ByteArrayInputStream(saveData)));
                byteInput.close();
                return false;
            } catch (Exception exception2) {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Serialises the world into memory first, then opens or creates the store. An empty store gets
     * the data as a new record, which RMS numbers 1; otherwise record 1 is overwritten, so the
     * store keeps one save.
     */
    protected void writeSave() {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            this.world.writeState(new DataOutputStream(byteOutput));
            byte[] saveData = byteOutput.toByteArray();
            recordStore = RecordStore.openRecordStore("atelandia", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            byteOutput.close();
            byteOutput = null;
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) {
            // A failed write still closes the store it opened.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
    }
}
