/*
 * Runs the title screen. Until the first sound choice it shows only a two-row sound menu on black.
 * After that it shows a main menu over a sky of scrolling clouds, two birds and two title sprites
 * that follow scripted keyframes. update counts frames and lets handleStart hold everything until
 * that choice is made, then moves the scene and acts on menu input. render draws the same state,
 * and drawItem, isSelectable and paintCellExtra supply drawing for menu rows, depths and save-slot
 * cells. onStateChanged(true) must run before the scene is shown, since it loads the sprites and
 * builds the animation arrays; onStateChanged(false) frees them and sets unloaded, which stops
 * update and render.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen with an animated sky scene and multi-level menu system.
 * 带动画天空场景和多级菜单系统的标题画面
 */
public final class TitleScreen extends BaseScreen {

    // ==================== Menu | 菜单数据 ====================
    private Vector mainMenuItems;
    /**
     * List 1 of menu: three save-slot rows. Loading uses the row index plus one as the slot
     * number.
     */
    private Vector archiveSlots;
    /**
     * List 2 of menu holds only noneOption, whose id is set to -1. While this list is at the
     * current depth, the scrolling help text is drawn instead of rows.
     */
    private Vector emptyOptions;
    private Vector volumeOptions;
    private Vector netOptions;
    private Item noneOption;
    /**
     * Holds five lists in the order main, save slots, help, volume, net options. handleMenuInput
     * switches on these positions, so reordering the array changes which branch runs for a list.
     */
    private ListMenu menu;
    private String helpText;
    /**
     * Zero or negative. Its negation is the first help line drawn, and renderScrollList keeps it
     * in range.
     */
    private int scrollOffset;
    private int scrollSpeed;
    /**
     * Becomes 4 when a scroll key starts a step. renderScrollList applies one scrollSpeed step
     * once it exceeds 3 and drops it to 1.
     */
    private int scrollHold;
    /**
     * renderScrollList decrements this after each help-panel draw.
     */
    private int pendingRedraw;
    /**
     * Static, so once a sound choice is made, later title screens skip the sound menu and
     * onStateChanged restarts the music itself.
     */
    public static boolean musicStarted;
    private static boolean showBackground = true;
    /**
     * Incremented on every update, even under the sound menu. It drives the timeline, the cloud
     * step periods and the arrow nudge.
     */
    private int frameCount;

    // ==================== Sound Menu | 声音菜单 ====================
    private Vector soundOptions;
    /**
     * A single list of two rows: row 0 turns sound on and row 1 turns it off.
     */
    private ListMenu soundMenu;

    // ==================== Animation | 动画 ====================
    private String[] slotTimes;
    /**
     * Each cloud layer moves by its speed once every period frames: back -1 every 2 frames, mid -1
     * every frame, front -2 every frame.
     */
    private int backCloudSpeed;
    private int midCloudSpeed;
    private int frontCloudSpeed;
    /**
     * Read once the sprites load. Mid clouds reuse cloud1Width because they draw the same image as
     * the back clouds.
     */
    private int cloud1Width;
    private int cloud2Width;
    private int backCloudY;
    private int midCloudY;
    private int frontCloudY;
    private int arrowPeriod;
    private int[] birds;
    private int birdBaseY;
    private int birdBaseSpeed;
    private boolean birdsActive;
    /**
     * A bird's tile step is (tick - frameBase) / frameDivisor. With frameBase equal to fps, each
     * cycle holds its first tile for about fps ticks, then steps every 2 ticks.
     */
    private int frameDivisor;
    private int frameBase;
    private int birdCellLength;
    /**
     * Bird index, not array offset, of the bird placed most recently at the left. It is -1 until
     * initBirds sets it to 1.
     */
    private int lastReset;
    private int[] fly1;
    private int[] glide2;
    /**
     * Pairs of x and y, four clouds per layer. Null until initClouds and again after resetState.
     */
    private int[] cloudPos1;
    private int[] cloudPos2;
    private int[] cloudPos3;
    /**
     * Pair index of the cloud placed furthest right, used as the spacing reference for the next
     * recycled cloud.
     */
    private int cloudIndex1;
    private int cloudIndex2;
    private int cloudIndex3;
    private int backCloudPeriod;
    private int midCloudPeriod;
    private int frontCloudPeriod;
    /**
     * Timeline updates run only while frameCount is below this value.
     */
    private int timeLine;
    /**
     * Width of a keyframe in timelines and of a sprite's record in timelineStates; both are 5 and
     * must stay equal to the shapes built in initTimeline.
     */
    private int timelineStep;
    private int timelineCell;
    private int[][] timelines;
    private int[] timelineStates;
    private static final int SLOT_Y = 0x3;
    private static final int SLOT_DONE = 0x4;
    /**
     * True once music runs. It guards updateScene and the sky draw, both of which read arrays
     * built in onStateChanged.
     */
    private boolean loaded = false;
    /**
     * Set on unload or after a save slot loads. update and render return at once while it is true.
     */
    private boolean unloaded = false;

    /**
     * Constructs the title screen with all menu data initialized.
     * 构造标题画面，初始化所有菜单数据
     */
    public TitleScreen(GameCanvas canvas) {
        super(canvas);

        // ==================== Menu Init | 菜单初始化 ====================
        this.mainMenuItems = new Vector();
        this.archiveSlots = new Vector();
        this.emptyOptions = new Vector();
        this.volumeOptions = new Vector();
        this.netOptions = new Vector();
        // The label passed here comes from the escaped string as written.
        this.noneOption = new Item(0, (byte) 0, "\u65e0", "", (short) 0, null, null);

        this.menu = new ListMenu(new Vector[]{mainMenuItems, archiveSlots, emptyOptions, volumeOptions, netOptions},
                new short[][]{{70, 3, 0, 1, 1, -1, -1}, {104, 3, 0, 1, 0, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {48, 3, 0, 1, 1, -1, -1}, {48, 2, 0, 1, 1, -1, -1}});

        this.helpText = GameConfig.helpText;
        this.soundOptions = new Vector();
        this.soundMenu = new ListMenu(new Vector[]{soundOptions},
                new short[][]{{80, 2, 0, 1, 1, -1, -1}});
        this.slotTimes = new String[3];

        // ==================== Animation Init | 动画初始化 ====================
        this.backCloudSpeed = -1;
        this.midCloudSpeed = -1;
        this.frontCloudSpeed = -2;
        this.backCloudY = 210;
        this.midCloudY = 240;
        this.frontCloudY = 270;
        this.birdBaseY = 180;
        this.birdBaseSpeed = 1;
        this.birds = null;
        this.birdsActive = false;
        this.birdCellLength = 5;
        this.lastReset = -1;
        this.fly1 = new int[]{0, 1, 2, 1, 0};
        this.glide2 = new int[]{0, 2, 1, 0, 2, 1, 0};
        this.frameDivisor = 2;
        this.frameBase = Screen.fps;
        this.arrowPeriod = Screen.fps;
        this.cloudIndex1 = 0;
        this.cloudIndex2 = 0;
        this.cloudIndex3 = 0;
        this.backCloudPeriod = 2;
        this.midCloudPeriod = 1;
        this.frontCloudPeriod = 1;
        this.timelineStep = 5;
        this.timelineCell = 5;

        // ==================== Initialize | 初始化 ====================
        GameUtils.fillMenuItems(this.mainMenuItems, GameConfig.entryNames, null, GameConfig.entryLists);
        // Three slot labels, three volume labels for levels 0 to 2, and two labels each for net
        // and sound. Row order gives the index each handler reads.
        GameUtils.fillMenuItems(this.archiveSlots, new String[]{"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"}, null, null);
        this.noneOption.id = -1;
        this.emptyOptions.addElement(this.noneOption);
        GameUtils.fillMenuItems(this.volumeOptions, new String[]{"\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927"}, null, null);
        GameUtils.fillMenuItems(this.netOptions, new String[]{"\u76f4\u8fde", "\u4ee3\u7406"}, null, null);
        GameUtils.fillMenuItems(this.soundOptions, new String[]{"\u5f00\u542f\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3"}, null, null);
        // The sound menu preselects row 1 when volumeLevel is 0, and row 0 otherwise.
        int n = (GameCanvas2.volumeLevel == 0) ? 1 : 0;
        this.soundMenu.setItemIndex(0, n);
        // renderScrollList derives its panel, text and scroll-bar positions from this padding.
        this.menu.padding = 5;
        // Slot times are formatted once, here, from counters 1 to 3, matching save slots 1 to 3.
        this.slotTimes[0] = GameUtils.formatTime(canvas.counters[1]);
        this.slotTimes[1] = GameUtils.formatTime(canvas.counters[2]);
        this.slotTimes[2] = GameUtils.formatTime(canvas.counters[3]);
    }

    /**
     * Loads scene assets and starts the background music, or unloads them.
     * 加载场景资源并启动背景音乐，或卸载资源
     */
    public final void onStateChanged(boolean state) {
        if (state) {
            Assets.loadSprite("/other/3.png", "titleSelectBar");
            Assets.loadSprite("/other/4.png", "titleBack");
            Assets.loadSprite("/other/9.png", "titleArrow", 2);
            Assets.loadSprite("/other/5.png", "title1");
            Assets.loadSprite("/other/7.png", "title2");
            Assets.loadSprite("/other/13.png", "titleCloud1");
            Assets.loadSprite("/other/12.png", "titleCloud2");
            Assets.loadSprite("/other/6.png", "titleBrids", 3);
            Assets.loadSprite("/other/8.png", "titleItem", 12);
            // Widths are read after loading because updateClouds needs them to tell when a cloud
            // has left the screen.
            this.cloud2Width = Assets.getSprite("titleCloud2").getWidth();
            this.cloud1Width = Assets.getSprite("titleCloud1").getWidth();
            // Builds the cloud and timeline arrays before loaded can become true, since
            // updateScene and renderClouds read them without null checks.
            initAnimation();
            // On a return visit after the sound choice, music restarts and the scene runs at once;
            // on a first visit, handleStart does this instead.
            if (musicStarted) {
                SoundPlayer.play("0.mid", -1);
                this.loaded = true;
            }
            // If any of the three records exists, the main menu preselects row 1 instead of row 0.
            if (GameUtils.loadRecord("record1") != null || GameUtils.loadRecord("record2") != null || GameUtils.loadRecord("record3") != null) {
                this.menu.setItemIndex(0, 1);
            }
            // Drops keys pressed before the screen appeared.
            KeyInput.consume();
            this.unloaded = false;
        } else {
            SoundPlayer.stop();
            Assets.unload("titleSelectBar");
            Assets.unload("titleBack");
            Assets.unload("titleArrow");
            Assets.unload("title1");
            Assets.unload("title2");
            Assets.unload("titleCloud1");
            Assets.unload("titleCloud2");
            Assets.unload("titleBrids");
            Assets.unload("titleItem");
            // resetState clears loaded and the arrays, so nothing reads the freed sprites until
            // the next load.
            resetState();
            this.unloaded = true;
        }
    }

    /**
     * Restores cloud speeds and periods, drops the cloud, bird and timeline arrays, and clears
     * loaded. The next load then rebuilds the clouds and timeline, and the birds return once the
     * timeline window ends.
     */
    private void resetState() {
        // ==================== Animation Reset | 动画重置 ====================
        this.backCloudSpeed = -1;
        this.midCloudSpeed = -1;
        this.frontCloudSpeed = -2;
        this.cloudPos1 = null;
        this.cloudPos2 = null;
        this.cloudPos3 = null;
        this.cloudIndex1 = 0;
        this.cloudIndex2 = 0;
        this.cloudIndex3 = 0;
        this.backCloudPeriod = 2;
        this.midCloudPeriod = 1;
        this.frontCloudPeriod = 1;
        this.birds = null;
        this.birdsActive = false;
        this.lastReset = -1;
        this.timelines = null;
        this.loaded = false;
    }

    // ==================== Update | 更新 ====================

    /**
     * Main update tick — delegates to scene updates and input handling.
     * 主更新 tick——委托给场景更新和输入处理
     */
    public final void update() {
        if (this.unloaded) {
            return;
        }
        this.frameCount++;
        // While handleStart returns true, nothing else runs, including on the tick the sound
        // choice is made.
        if (handleStart()) {
            return;
        }
        updateScene();
        handleMenuInput();
    }

    /**
     * Updates all animated scene elements (timeline, cloud, bird).
     * 更新所有动画场景元素（时间线、云、鸟）
     */
    private void updateScene() {
        if (!this.loaded || this.unloaded) {
            return;
        }
        updateClouds();
        updateBirds();
        updateTimeline();
    }

    /**
     * Advances the scripted timeline of the two title sprites.
     * 推进两个标题精灵的剧本时间线
     */
    private void updateTimeline() {
        // Per sprite, timelineStates holds started, keyframe offset, x, y and finished. A sprite
        // starts only on the frame equal to its row's first value. After that, each frame either
        // jumps to the next keyframe's x and y when that keyframe's frame arrives, or adds the
        // current keyframe's dx and dy. Sprite 0 trace: frame 6 places it at (241, 74); frames 7
        // to 9 add -50, giving 191, 141, 91; frame 10 jumps to (-9, 74).
        if (this.frameCount < this.timeLine) {
            for (int i = 0; i < 2; i++) {
                int base = i * this.timelineCell;
                if (this.timelineStates[base + 4] == 1) {
                    continue;
                }
                int[] row = this.timelines[i];
                if (this.timelineStates[base] == 0) {
                    if (row[0] == this.frameCount) {
                        this.timelineStates[base] = 1;
                        this.timelineStates[base + 1] = 0;
                        this.timelineStates[base + 2] = row[1];
                        this.timelineStates[base + 3] = row[2];
                    }
                    continue;
                }
                // The last keyframe sits at offset 20, where 20 + 5 >= 25 marks the sprite
                // finished. It stays drawn where it stopped.
                if (this.timelineStates[base + 1] + this.timelineStep >= row.length) {
                    this.timelineStates[base + 4] = 1;
                    continue;
                }
                if (row[this.timelineStates[base + 1] + this.timelineStep] == this.frameCount) {
                    this.timelineStates[base + 1] += this.timelineStep;
                    this.timelineStates[base + 2] = row[this.timelineStates[base + 1] + 1];
                    this.timelineStates[base + 3] = row[this.timelineStates[base + 1] + 2];
                    continue;
                }
                this.timelineStates[base + 2] += row[this.timelineStates[base + 1] + 3];
                this.timelineStates[base + 3] += row[this.timelineStates[base + 1] + 4];
            }
        } else if (!this.birdsActive && this.frameCount >= 30) {
            this.birdsActive = true;
            initBirds();
        }
    }

    /**
     * Moves birds across the sky; respawns them off-screen when they exit.
     * 移动鸟穿过天空；飞出屏幕后重新生成
     */
    private void updateBirds() {
        if (!this.birdsActive) {
            return;
        }
        // Each bird uses birdCellLength ints: x, y, speed, an animation tick (SLOT_Y) and a flap
        // flag (SLOT_DONE).
        for (int i = 0; i < this.birds.length; i += this.birdCellLength) {
            int j = i;
            this.birds[j] = this.birds[j] + this.birds[i + 2];
            int[] birdData = this.birds;
            j = i + SLOT_Y;
            birdData[j]++;
            // A bird past the right edge respawns to the left at -52 minus a random amount, pushed
            // further left so it stays at least 100 pixels behind the last respawned bird. For
            // example, last at -80 and k = -120 give a gap of 40, so k becomes -180.
            if (this.birds[i] > Screen.cachedWidth) {
                int k = -GameUtils.randomInt(150) - 52;
                if (this.birds[this.lastReset * this.birdCellLength] - k <= 100) {
                    k = this.birds[this.lastReset * this.birdCellLength] - 100;
                }
                this.birds[i] = k;
                this.birds[i + 1] = this.birdBaseY + GameUtils.randomSignedInt(50);
                // A respawned bird gets a new speed and restarts its tick with the flapping
                // sequence.
                this.birds[i + 2] = this.birdBaseSpeed + GameUtils.randomSignedInt(1);
                this.birds[i + SLOT_Y] = 0;
                this.birds[i + SLOT_DONE] = 1;
                // lastReset stores a bird index, not an array offset, which is why it is
                // multiplied by birdCellLength above.
                this.lastReset = i / this.birdCellLength;
            }
        }
    }


    // ==================== User Input | 用户输入 ====================

    /**
     * Handles the initial sound on/off menu and starts the music.
     * 处理初始的声音开关菜单并启动音乐
     */
    private boolean handleStart() {
        // The sound menu blocks everything until musicStarted is true. Returning true keeps update
        // from moving the scene or reading the main menu.
        if (!musicStarted) {
            if (game.dialog.isClosed()) {
                int action = this.soundMenu.handleInput();
                int choice = this.soundMenu.getItemIndex(0);
                // Actions 0 and 1 leave the choice open. Action 2 on row 0 turns sound on; any
                // other action turns sound off at level 0.
                if (action == 1 || action == 0) {
                    return true;
                } else if (action == 2 && choice == 0) {
                    if (GameCanvas2.volumeLevel == 0) {
                        // Turning sound on with level 0 raises it to 1, so the volume is
                        // volumeLevel * 33, e.g. level 1 gives 33.
                        GameCanvas2.volumeLevel = 1;
                    }
                    SoundPlayer.setLevel(GameCanvas2.volumeLevel * 33);
                } else {
                    SoundPlayer.setLevel(0);
                    GameCanvas2.volumeLevel = 0;
                }
                musicStarted = true;
                SoundPlayer.play("0.mid", -1);
                KeyInput.consume();
                // -1 becomes 0 on the next update, so the title timeline starts from its first
                // frame after the sound choice.
                this.frameCount = -1;
                this.loaded = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Handles menu input and triggers game transitions.
     * 处理菜单输入并触发游戏场景切换
     */
    private void handleMenuInput() {
        // Menu input waits while a dialog is open.
        if (!game.dialog.isClosed()) {
            return;
        }
        int action = this.menu.handleInput();
        int listIndex = this.menu.getListIndex(this.menu.depth);
        int itemIndex = this.menu.getItemIndex(this.menu.depth);
        if (listIndex == 0) {
            this.menu.noBorder = true;
            this.menu.turbo = true;
        } else {
            this.menu.noBorder = false;
            this.menu.turbo = false;
        }
        switch (listIndex) {
            case 0:
                if (action == 2) {
                    // Main entries act on their entryActions code, not on their position, so
                    // reordering entryNames keeps each action.
                    switch (GameConfig.entryActions[itemIndex]) {
                        // Only codes 1, 2, 3, 9, 10 and 11 act; any other code does nothing.
                        case 1:
                            GameUtils.setElapsedTime(0L);
                            game.changeScene(new String[]{"trigger", "0"}, false);
                            return;
                        case 2:
                            // Preselects save row counters[0] - 1; for example, a counter of 2
                            // selects row 1.
                            this.menu.setItemIndex(1, (int) game.counters[0] - 1);
                            return;
                        case 3:
                            // The volume row equals volumeLevel, 0 to 2.
                            this.menu.setItemIndex(3, GameCanvas2.volumeLevel);
                            return;
                        case 9:
                            this.pendingRedraw = 1;
                            return;
                        case 10:
                            // Quits only when showDialog returns true, after a one-second pause;
                            // any exception from the sleep is ignored.
                            if (game.showDialog(GameConfig.outroText)) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception exception) {
                                }
                                game.quit();
                            }
                            return;
                        case 11:
                            game.quit();
                            return;
                    }
                    return;
                }
                return;
            case 1:
                if (action == 2) {
                    String loadError;
                    // Row 0 loads slot 1. A non-null result is an error message shown through
                    // showMessage, and the title stays active; on success, unloaded stops this
                    // screen.
                    if ((loadError = game.loadSlot(itemIndex + 1, null)) != null) {
                        game.showMessage(-1, 0, loadError, null, true);
                        return;
                    }
                    this.unloaded = true;
                    return;
                }
                return;
            case 2:
                // Keys 2 and 3 request steps of +1 and -1. A step starts only when scrollHold is
                // 0, and the next pass finds it non-zero and clears it, so a held key requests a
                // step every other pass.
                if (KeyInput.isHeld(2) && this.scrollHold == 0) {
                    this.scrollSpeed = 1;
                    this.scrollHold = 3;
                } else if (KeyInput.isHeld(3) && this.scrollHold == 0) {
                    this.scrollSpeed = -1;
                    this.scrollHold = 3;
                } else {
                    this.scrollSpeed = 0;
                }
                if (this.scrollSpeed != 0) {
                    this.scrollHold++;
                    this.pendingRedraw = 2;
                } else {
                    this.scrollHold = 0;
                }
                if (action == 2) {
                    this.menu.pendingSteps = 1;
                }
                return;
            case 3:
                if (action == 2) {
                    // The volume choice sets the sound level to index * 33 (0, 33 or 66) and
                    // restarts the music so it takes effect.
                    SoundPlayer.setLevel(itemIndex * 33);
                    SoundPlayer.play("0.mid", -1);
                    GameCanvas2.volumeLevel = itemIndex;
                    this.menu.pendingSteps = 1;
                }
                return;
        }
    }

    // ==================== Render | 渲染 ====================

    /**
     * Dispatches rendering to the sound menu or main title view.
     * 分发渲染到声音菜单或主标题视图
     */
    public final void render(Graphics g) {
        if (this.unloaded) {
            return;
        }
        g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
        // Until the sound choice, only the sound menu is drawn, on black.
        if (!musicStarted && showBackground) {
            g.setColor(0);
            g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            if (Screen.fixedSize) {
                Screen.translateToCanvas(g);
            } else if (Screen.fullScreen) {
                g.translate(Screen.marginX, Screen.marginY);
            }
            this.soundMenu.paintList(this, g);
            if (Screen.fixedSize) {
                Screen.drawLetterbox(g);
            } else if (Screen.fullScreen) {
                g.translate(-Screen.marginX, -Screen.marginY);
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            if (Screen.fixedSize) {
                Screen.translateToCanvas(g);
            }
            // The sky is drawn before the fullScreen margin translate, so it sits at the canvas
            // origin while the menu is shifted. Each translate is undone after painting, so the
            // origin is unchanged for the next frame.
            if (this.loaded) {
                renderBackground(g);
            }
            if (Screen.fullScreen) {
                g.translate(Screen.marginX, Screen.marginY);
            }
            this.menu.paintList(this, g);
            if (Screen.fixedSize) {
                Screen.drawLetterbox(g);
            } else if (Screen.fullScreen) {
                g.translate(-Screen.marginX, -Screen.marginY);
            }
        }
    }

    /**
     * Draws the sky background with clouds, birds, and timeline sprites.
     * 绘制天空背景，包含云、鸟和时间线精灵
     */
    private void renderBackground(Graphics g) {
        // The help list fills the whole view, so the sky is skipped while it is shown.
        if (this.menu.getListIndex(this.menu.depth) == 2) {
            return;
        }
        g.setColor(15391915);
        g.fillRect(0, 0, Screen.cachedWidth, Screen.cachedHeight);
        Assets.getSprite("titleBack").draw(g, 0, 0);
        renderClouds(g);
    }

    /**
     * Draws layered clouds and animated sprites in painter's order.
     * 按画家顺序绘制分层云和动画精灵
     */
    private void renderClouds(Graphics g) {
        // Drawing order is back clouds, birds, mid clouds, front clouds, then the title sprites,
        // so birds pass behind the two nearer cloud layers.
        TiledImage image = Assets.getSprite("titleCloud1");
        int i;
        for (i = 0; i < this.cloudPos1.length; i += 2) {
            image.draw(g, this.cloudPos1[i], this.cloudPos1[i + 1]);
        }
        renderBirds(g);
        for (i = 0; i < this.cloudPos2.length; i += 2) {
            image.draw(g, this.cloudPos2[i], this.cloudPos2[i + 1]);
        }
        image = Assets.getSprite("titleCloud2");
        for (i = 0; i < this.cloudPos3.length; i += 2) {
            image.draw(g, this.cloudPos3[i], this.cloudPos3[i + 1]);
        }
        // Sprites title1 and title2 are drawn from their start frame onward, including after their
        // timeline finishes.
        for (i = 0; i < 2; i++) {
            image = Assets.getSprite(new StringBuffer().append("title").append(i + 1).toString());
            int base = i * this.timelineCell;
            if (this.timelineStates[base] != 0) {
                image.draw(g, this.timelineStates[base + 2], this.timelineStates[base + 3]);
            }
        }
    }

    /**
     * Renders flying birds, switching between flap and glide animations.
     * 渲染飞鸟，在扇翅和滑翔动画之间切换
     */
    private void renderBirds(Graphics g) {
        int j;
        if (!this.birdsActive) {
            return;
        }
        TiledImage image = Assets.getSprite("titleBrids");
        j = 0;
        boolean cycleDone = false;
        for (int i = 0; i < this.birds.length; i += this.birdCellLength) {
            // With fps 20: ticks below 20 give a negative value, clamped to step 0; tick 28 gives
            // (28 - 20) / 2 = 4, the last fly1 entry; tick 30 gives 5, past the end, which ends
            // the cycle.
            if ((j = (this.birds[i + SLOT_Y] - this.frameBase) / this.frameDivisor) < 0) {
                j = 0;
            }
            // Flag 1 plays fly1 (5 entries) and flag 0 plays glide2 (7 entries); the entries are
            // tile numbers.
            if (this.birds[i + SLOT_DONE] == 1) {
                if (j >= this.fly1.length) {
                    j = 0;
                    cycleDone = true;
                } else {
                    j = this.fly1[j];
                }
            } else if (j >= this.glide2.length) {
                j = 0;
                cycleDone = true;
            } else {
                j = this.glide2[j];
            }
            image.drawTile(g, j, this.birds[i], this.birds[i + 1]);
            // A finished cycle restarts the tick. A flapping bird switches to gliding when
            // randomInt(100) exceeds 50, and a gliding bird always returns to flapping. This state
            // changes during drawing, not in updateBirds.
            if (cycleDone) {
                this.birds[i + SLOT_Y] = 0;
                if (GameUtils.randomInt(100) > 50 && this.birds[i + SLOT_DONE] == 1) {
                    this.birds[i + SLOT_DONE] = 0;
                } else {
                    this.birds[i + SLOT_DONE] = 1;
                }
            }
        }
    }

    /**
     * Draws the title-specific item list with an animated arrow selector.
     * 绘制带动画箭头的标题物品列表
     */
    public final boolean drawItem(Graphics g, int depth) {
        // Returns true after drawing the main list once music has started, or the help list;
        // returns false for any other list.
        int listIndex = this.menu.getListIndex(depth);
        if (musicStarted && listIndex == 0) {
            int selected = this.menu.getItemIndex(0);
            TiledImage selectBar = Assets.getSprite("titleSelectBar");
            TiledImage itemImage = Assets.getSprite("titleItem");
            int first = this.menu.getWindowStart(0);
            // Three entries are shown, starting from the window start and wrapping past the list
            // end; the selected entry uses the even tile and others use the odd tile.
            for (int i = 0; i < 3; i++) {
                int item;
                if ((item = first + i) >= this.mainMenuItems.size()) {
                    item -= this.mainMenuItems.size();
                }
                if (selected == item) {
                    // The three entries sit at x 49, 77 and 105, from 77 + (i - 1) * 28.
                    selectBar.draw(g, 77 + (i - 1) * 28, 141);
                    itemImage.drawTile(g, item * 2, 77 + (i - 1) * 28, 156);
                } else {
                    itemImage.drawTile(g, item * 2 + 1, 77 + (i - 1) * 28, 156);
                }
            }
            TiledImage arrow = Assets.getSprite("titleArrow");
            int offset;
            // Each arrow cycle is arrowPeriod + 3 frames. For example, fps 20 gives a 23-frame
            // cycle with offset 0 for frames 0 to 19 (negatives clamped), then 0, 1, 2, nudging
            // the two arrows outward by up to 2 pixels.
            if ((offset = this.frameCount % (this.arrowPeriod + 3) - this.arrowPeriod) < 0) {
                offset = 0;
            }
            arrow.drawTile(g, 0, 23 - offset, 181);
            arrow.drawTile(g, 1, 134 + offset, 181);
            return true;
        }
        if (listIndex == 2) {

            renderScrollList(g);
            return true;
        }
        return false;
    }

    /**
     * Draws the scrollable help text panel with its scroll bar.
     * 绘制带滚动条的可滚动介绍文字面板
     */
    private void renderScrollList(Graphics g) {
        // Drawn in unshifted coordinates: the margin translate applied by render is removed here
        // and restored at the end.
        if (Screen.fullScreen) {
            g.translate(-Screen.marginX, -Screen.marginY);
        }
        // With padding 5, the text column is viewWidth - 17 wide and starts at x 11 and y 7, and
        // the bar is drawn 5 pixels left of barX.
        int width = Screen.viewWidth - 7 - this.menu.padding * 2;
        int height = Screen.viewHeight - 3 - this.menu.padding * 2;
        int textX = this.menu.padding + 6;
        int textY = this.menu.padding + 2;
        int barX = textX + width + 2;
        int visibleLines = height / Screen.lineHeight;
        // Forced to 1, so the panel, text and scroll bar are repainted on every draw.
        this.pendingRedraw = 1;
        int lineCount;
        if (this.pendingRedraw == 1) {
            g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
            g.setColor(0);
            g.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            GameUtils.drawPanel(g, 4, 2, Screen.viewWidth - 8, Screen.viewHeight - 5, 0);
            // Text starts at line -scrollOffset. drawText's return value is the total line count
            // used for clamping and for the bar.
            lineCount = GameUtils.drawText(this.helpText, width - 4, -this.scrollOffset, 16, g, textX, textY + 4);
        } else {
            lineCount = GameUtils.drawText(this.helpText, width - 4, 99, 16, g, textX, textY + 4);
        }
        if (this.scrollHold > 3) {
            this.scrollOffset += this.scrollSpeed;
            if (this.scrollOffset < visibleLines - lineCount) {
                this.scrollOffset = visibleLines - lineCount;
            }
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            this.scrollHold = 1;
        }
        if (this.pendingRedraw == 1) {
            g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
            g.setColor(5136000);
            g.fillRect(barX - 5, textY, 3, height);
            g.setColor(9279140);
            // Thumb position and size scale by height / lineCount. Height 300, 25 lines, 10
            // visible and offset -15 give thumbY 180 and thumbHeight 120, ending at 300. A thumb
            // ending within 2 pixels of the bottom after integer rounding is stretched to it.
            int thumbY = -this.scrollOffset * height / lineCount;
            int thumbHeight = visibleLines * height / lineCount;
            if (Math.abs(thumbY + thumbHeight - height) < 2) {
                thumbHeight = height - thumbY;
            }
            g.fillRect(barX - 5, textY + thumbY, 3, thumbHeight);
        }
        GameUtils.drawFancyBorder(g, 4, 2, Screen.viewWidth - 8, Screen.viewHeight - 5, 0, 0);
        if (this.pendingRedraw > 0) {
            this.pendingRedraw--;
        }
        if (Screen.fullScreen) {
            g.translate(Screen.marginX, Screen.marginY);
        }
    }

    /**
     * Returns selectable state for item index 0 or the active list depth.
     * 返回项索引0或当前列表深度的可选中状态
     */
    public final boolean isSelectable(int depth) {
        return (depth != 0 && depth != this.menu.depth) ? false : true;
    }

    /**
     * Draws record labels next to the save-slot items.
     * 在存档项旁绘制记录标签
     */
    public final void paintCellExtra(Graphics g, int cellIndex, Object item, int itemIndex, int x, int y) {
        int listIndex;
        if ((listIndex = this.menu.getListIndex(this.menu.depth)) != 1) {
            return;
        }
        // Only save-slot cells get a time, and only when the slot's counter is above 0. Row
        // itemIndex reads counters[itemIndex + 1] and slotTimes[itemIndex].
        if (game.counters[itemIndex + 1] > 0L) {
            GameUtils.drawText(this.slotTimes[itemIndex], 104, 0, 9, g, x + 65, y);
        }
    }

    // ==================== Animation | 动画 ====================

    /**
     * Sets up the cloud positions and the title sprite timeline.
     * 初始化云的位置和标题精灵时间线
     */
    private void initAnimation() {
        initClouds();
        initTimeline();
    }

    /**
     * Each row holds five keyframes of five ints each: frame, x, y, then dx and dy, which are
     * added every frame until the next keyframe. Row 0 drives title1 and row 1 drives title2. The
     * last keyframe frame is 20, below timeLine 21. timelineStates starts all zero, so neither
     * sprite is started or drawn until its first frame.
     */
    private void initTimeline() {
        this.timelines = new int[][]{{6, 241, 74, -50, 0, 10, -9, 74, 0, 0, 11, 15, 74, 0, 0, 12, 4, 74, 0, 0, 13, 9, 74, 0, 0},
                {14, 56, -55, 0, 28, 17, 56, 60, 0, 0, 18, 56, 47, 0, 0, 19, 56, 53, 0, 0, 20, 56, 52, 0, 0}};
        this.timeLine = 21;
        this.timelineStates = new int[this.timelineCell * 2];
    }

    private void initClouds() {
        this.cloudPos1 = new int[8];
        this.cloudPos2 = new int[8];
        this.cloudPos3 = new int[8];
        // Clouds in a layer are spaced by the offset j (0, 2, 4, 6) times a factor, about 100
        // pixels apart for back, 120 for mid and 160 for front, each jittered randomly. Each
        // layer's start shifts a little from the previous one.
        int i = -20 + GameUtils.randomSignedInt(20);
        int j;
        for (j = 0; j < this.cloudPos1.length; j += 2) {
            this.cloudPos1[j] = i + j * 50 + GameUtils.randomSignedInt(20);
            this.cloudPos1[j + 1] = this.backCloudY + GameUtils.randomSignedInt(10);
        }
        // The last cloud starts furthest right, so it is the first spacing reference.
        this.cloudIndex1 = this.cloudPos1.length / 2 - 1;
        i += 20 + GameUtils.randomSignedInt(20);
        for (j = 0; j < this.cloudPos2.length; j += 2) {
            this.cloudPos2[j] = i + j * 60 + GameUtils.randomSignedInt(30);
            this.cloudPos2[j + 1] = this.midCloudY + GameUtils.randomSignedInt(10);
        }
        this.cloudIndex2 = this.cloudPos2.length / 2 - 1;
        i += GameUtils.randomSignedInt(20);
        for (j = 0; j < this.cloudPos3.length; j += 2) {
            this.cloudPos3[j] = i + j * 80 + GameUtils.randomInt(50);
            this.cloudPos3[j + 1] = this.frontCloudY + GameUtils.randomInt(5);
        }
        this.cloudIndex3 = this.cloudPos3.length / 2 - 1;
    }

    /**
     * Moves multi-layer clouds across the screen; recycles them to the right once they leave on the left.
     * 移动多层云横穿屏幕；从左侧离开后回收到右侧
     */
    private void updateClouds() {
        int k;
        for (int i = 0; i < this.cloudPos1.length; i += 2) {
            if (this.frameCount % this.backCloudPeriod == 0) {
                this.cloudPos1[i] = this.cloudPos1[i] + this.backCloudSpeed;
            }
            // A cloud whose right edge has passed x 0 moves to the right. Its new x aims for the
            // screen width plus a random amount, but must lie half to one width right of the
            // rightmost cloud; otherwise it is placed half a width after it. It is never placed
            // below the screen width. For example, width 80, screen 240, rightmost at 100: k = 250
            // is 150 away, so k = 140, then raised to 240.
            if (this.cloudPos1[i] + this.cloud1Width <= 0) {
                if ((k = Screen.cachedWidth + GameUtils.randomInt(2 * 10)) - this.cloudPos1[this.cloudIndex1 * 2] < this.cloud1Width / 2 || k - this.cloudPos1[this.cloudIndex1 * 2] > this.cloud1Width) {
                    k = this.cloudPos1[this.cloudIndex1 * 2] + this.cloud1Width / 2;
                }
                if (k < Screen.cachedWidth) {
                    k = Screen.cachedWidth;
                }
                // The recycled cloud becomes the new rightmost reference.
                this.cloudIndex1 = i / 2;
                this.cloudPos1[i] = k;
                this.cloudPos1[i + 1] = this.backCloudY + GameUtils.randomSignedInt(10);
            }
        }
        for (int i = 0; i < this.cloudPos2.length; i += 2) {
            if (this.frameCount % this.midCloudPeriod == 0) {
                this.cloudPos2[i] = this.cloudPos2[i] + this.midCloudSpeed;
            }
            // The mid layer repeats this with cloud1Width.
            if (this.cloudPos2[i] + this.cloud1Width <= 0) {
                if ((k = Screen.cachedWidth + GameUtils.randomInt(2 * 10)) - this.cloudPos2[this.cloudIndex2 * 2] < this.cloud1Width / 2 || k - this.cloudPos2[this.cloudIndex2 * 2] > this.cloud1Width) {
                    k = this.cloudPos2[this.cloudIndex2 * 2] + this.cloud1Width / 2;
                }
                if (k < Screen.cachedWidth) {
                    k = Screen.cachedWidth;
                }
                this.cloudIndex2 = i / 2;
                this.cloudPos2[i] = k;
                this.cloudPos2[i + 1] = this.midCloudY + GameUtils.randomSignedInt(10);
            }
        }
        for (int i = 0; i < this.cloudPos3.length; i += 2) {
            if (this.frameCount % this.frontCloudPeriod == 0) {
                this.cloudPos3[i] = this.cloudPos3[i] + this.frontCloudSpeed;
            }
            // The front layer repeats this with cloud2Width and a y jitter from randomInt(5).
            if (this.cloudPos3[i] + this.cloud2Width <= 0) {
                if ((k = Screen.cachedWidth + GameUtils.randomInt(2 * 10)) - this.cloudPos3[this.cloudIndex3 * 2] < this.cloud2Width / 2 || k - this.cloudPos3[this.cloudIndex3 * 2] > this.cloud2Width) {
                    k = this.cloudPos3[this.cloudIndex3 * 2] + this.cloud2Width / 2;
                }
                if (k < Screen.cachedWidth) {
                    k = Screen.cachedWidth;
                }
                this.cloudIndex3 = i / 2;
                this.cloudPos3[i] = k;
                this.cloudPos3[i + 1] = this.frontCloudY + GameUtils.randomInt(5);
            }
        }
    }

    private void initBirds() {
        // birdBaseY is recomputed from the screen height, replacing the constructor's 180; for
        // example, height 320 gives 192.
        this.birdBaseY = Screen.cachedHeight * 3 / 5;
        this.birds = new int[2 * this.birdCellLength];
        for (int i = 0; i < this.birds.length; i += this.birdCellLength) {
            // i is an array offset, 0 or 5, so the second bird starts 250 pixels further left than
            // the first, and lastReset names it as the leftmost.
            this.birds[i] = -52 - GameUtils.randomInt(25) - i * 50;
            this.birds[i + 1] = this.birdBaseY + GameUtils.randomSignedInt(50);
            this.birds[i + 2] = this.birdBaseSpeed + GameUtils.randomSignedInt(1);
            this.birds[i + SLOT_Y] = 0;
            this.birds[i + SLOT_DONE] = 1;
        }
        this.lastReset = 1;
        this.birdsActive = true;
    }
}
