/*
 * Draws and drives the play screen. Once per frame, paintFrame steps the player and the other
 * actor pools while no menu, message panel or game over is up, and moves the camera onto the
 * player. It then paints the map, the actors by layer, the HUD bars, floating damage numbers, the
 * message panel, the story layer, the fade-in and any open menu. resetScreen sets up a level from
 * one of three starting points and fills the pools from Camera.actors; startLevel only records the
 * level and entry it should use. Key and pointer input follows the same precedence: game over,
 * message panel, running story, open menu (the static screenState), then the player. The billing
 * screens read the GameEngine's state together with the chosen purchase.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.data.SaveStore;
import engine.gfx.InputUtils;
import engine.graphics.ui.UiPainter;
import engine.res.text.table.MessageTable;
import engine.util.TextUtils;
import engine.view.PanelView;
import engine.world.Camera;
import lib.ui.text.TextRenderer;

/**
 * 游戏场景
 */
public class GameView {
    // 生命 气力 怒气 颜色; 第一个也是文字高亮色
    public static final int[] BAR_COLORS = {0xFFCC00, 0xE02020, 0x2060E0, 0xE08020};
    // 0 游戏中, 1 角色信息, 2 系统菜单, 4 道具栏
    public static byte screenState;

    private GameCanvas game;
    /**
     * Map index passed to Camera.loadMap; reload sets it from nextLevel, and a new game forces it
     * to 0.
     */
    public byte level;
    public int enemyCount;
    public byte[] spawnCounts = new byte[2];
    public byte gold;
    public int playMode;
    public boolean continueGame;
    public boolean gameOver;
    public boolean paused;
    public boolean initScreen;
    public boolean showLoadingBar;
    public boolean transitionActive;
    public boolean showGoArrow;
    public boolean bossDefeated;
    public int critCount;
    public boolean cameraLocked;
    public int cameraTimer;
    /**
     * bobOffset and offsetY are both set by updateBob to the same value, 0 to 4.
     */
    public int bobOffset;
    public int offsetY;
    /**
     * Cycles 0 to 15, one step per updateBob call.
     */
    private int bobTick;
    /**
     * Shared counter: the loading bar uses frames 1 to 8 and the fade-in uses frames 9 to 16;
     * setState can also overwrite it.
     */
    private int frame;
    private static final String[] MENU = {"继续游戏", "保存游戏", "音乐", "双倍经验", "双倍杀值", "返回菜单"};
    private static final String[] WEAPONS = {"涯角枪", "赤焰", "妖火枪", "银冥", "金煜", "青釭剑"};
    // 技能: 按键, PlayerProgress 所扣的消耗
    private static final String[][] SKILLS = {{"1键", "气力10"}, {"3键", "气力40"}, {"7键", "怒技点1"}, {"9键", "怒技点2，10秒一次"}};
    // 成就: 名称, 条件, 奖励 (HudPanel 的杀敌数, checkAchievements, 剧情的 48), 依次达成
    private static final String[][] ACHIEVEMENTS = {{"初入江湖", "杀敌10人", "赤焰"}, {"单骑救主", "完成第一章", "无"},
            {"声名鹊起", "完成第二章", "无"}, {"技艺精湛", "杀敌100人", "妖火枪"}, {"炉火纯青", "赤焰4级", "银冥"},
            {"兵刃大师", "银冥3级，等级20", "金煜"}, {"常胜将军", "金煜3级，六章全开", "等级提升10级"},
            {"功成名就", "凯旋", "无"}, {"五虎上将", "杀敌1000人", "积分20"}};
    /**
     * Selected row of MENU; it wraps at both ends.
     */
    private int menuIndex;
    // 角色信息的一页: 0 属性, 1 技能, 2–4 成就
    private int page;
    // 点播的项目: 0 双倍经验, 1 双倍杀值
    private int purchase;
    // 章节标题已开始
    private boolean titleShown;
    // 伤害数字: x, y, value, colour, frames left
    private int[][] numbers = new int[8][5];
    private int numberNext;
    /**
     * hits is the combo count, shown while hitTimer is above zero; both counts are cleared once
     * the timer runs out.
     */
    private int hits, hitTimer;
    /**
     * Paged text of the message panel. drawMessage lays it out on first use, and it is cleared
     * whenever the panel closes or a new message arrives.
     */
    private TextRenderer message = new TextRenderer(GameCanvas.font, 0, 0);
    private int nextLevel;
    /**
     * Entry row in Camera.entries chosen by startLevel; -1 means no level change is pending.
     */
    private int nextEntry = -1;
    public Image arrowImage;
    public Image[] uiImages;
    public UiPainter uiPanel;
    public SkillGrid skillGrid;

    public GameView(GameCanvas game) {
        this.game = game;
        skillGrid = new SkillGrid();
    }

    // ----------------------------------------------------------------------
    // 菜单共用
    // ----------------------------------------------------------------------
    // 载入菜单与对话框共用的资源
    public void prepare() {
        // The same ui2 image set feeds both the panel painter and arrowImage, which is image 73
        // (also the go arrow drawn in paintFrame).
        uiImages = TextUtils.loadImages("/da/ui2.dat");
        // If the layout file fails to load, uiPanel is not assigned and stays at its previous
        // value, which is null on the first call.
        try {
            uiPanel = new UiPainter(uiImages, "/ui2.bin");
        } catch (IOException e) {
        }
        arrowImage = uiImages[73];
    }

    // 标题与箭头的轻微浮动
    public void updateBob() {
        // Over one 16-step cycle, offsetY runs 0,0,1,1,2,2,3,3,4,3,3,2,2,1,1,0, a small
        // up-and-down drift.
        bobTick = (bobTick + 1) % 16;
        offsetY = bobTick < 8 ? bobTick / 2 : (16 - bobTick) / 2;
        bobOffset = offsetY;
    }

    // 影像与其镜像
    public void drawSprite(Image img, Graphics g, int transform, int x, int y, int dx, int anchor) {
        g.drawImage(img, x, y, anchor);
        // The second copy uses the given transform (for example a mirror) and is shifted dx pixels
        // to the right of the plain copy.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + dx, y, anchor);
    }

    public static void drawRegionSprite(Image img, Graphics g, int transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    // 两个按钮 (-1 无)
    public void drawButtons(Graphics g, byte left, byte right, int x, int y, int width, UiPainter painter, int style) {
        // -1 leaves that button out; style is added to frame 20 to pick the button frame.
        if (left != -1) {
            painter.paintFrame(g, 20 + style, GameCanvas.buttonLabels[left], x, y);
        }
        if (right != -1) {
            painter.paintFrame(g, 20 + style, GameCanvas.buttonLabels[right], x + width, y);
        }
    }

    // 对话框
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202840);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0A060);
        // w - 1 and h - 1 keep the border inside the filled w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 半透明黑色
    public void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
        // Nothing is drawn for a non-positive alpha or width, and alpha is clamped to 255.
        if (alpha <= 0 || w <= 0) {
            return;
        }
        int[] row = new int[w];
        // Only the alpha byte is set, so the colour is black; for example, alpha 128 gives
        // 0x80000000. One row buffer is drawn h times with processAlpha on.
        int argb = (alpha > 255 ? 255 : alpha) << 24;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // 读取进度条
    public void drawLoading(Graphics g, int progress, int max) {
        // The bar is two thirds of the screen width and centred. On a 240-pixel screen, w is 160
        // and progress 4 of 8 fills 157 * 4 / 8 = 78 pixels; max must not be zero.
        int w = GameCanvas.screenWidth * 2 / 3;
        int x = (GameCanvas.screenWidth - w) / 2;
        int y = GameCanvas.screenHeight / 2;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("读取中", GameCanvas.screenWidth / 2, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(x, y, w, 6);
        g.setColor(BAR_COLORS[0]);
        g.fillRect(x + 2, y + 2, (w - 3) * progress / max, 3);
    }

    // ----------------------------------------------------------------------
    // 游戏场景
    // ----------------------------------------------------------------------
    // 角色的影子
    public void drawMarker(Graphics g, int x, int y) {
        g.setColor(0x303030);
        // A 20 by 6 dark ellipse centred on x, spanning y - 3 to y + 3.
        g.fillArc(x - 10, y - 3, 20, 6, 0, 360);
    }

    // 从主菜单进入: 新的角色资料, 然后读取设定
    public void load() {
        // Fresh player data and item grid each time; only a new game also resets the chapter count
        // to 1 and the kill count to 0.
        game.stage = new PlayerProgress(game);
        game.stage.loadPrefs();
        skillGrid = new SkillGrid();
        if (!continueGame) {
            game.resourceManager.chapterCount = 1;
            game.hud.killCount = 0;
        }
    }

    // 关卡开始: 继续游戏在存档的位置, 新游戏在大营, 换关在 startLevel 给的入口
    public void resetScreen() {
        int col, row;
        String script = null;
        // Order of precedence: first a pending entry from startLevel, then a continued game at the
        // saved tile, otherwise a new game at entry 0 of level 0 with the intro script.
        if (nextEntry >= 0) {
            Camera.loadMap(level);
            col = Camera.entries[nextEntry][0];
            row = Camera.entries[nextEntry][1];
            // Cleared here so that a later resetScreen does not reuse the same entry.
            nextEntry = -1;
        } else if (continueGame) {
            Camera.loadMap(level);
            col = game.stage.savedColumn;
            row = game.stage.savedRow;
        } else {
            level = 0;
            Camera.loadMap(level);
            col = Camera.entries[0][0];
            row = Camera.entries[0][1];
            script = "intro";
        }
        HudPanel hud = game.hud;
        // Rebuilding the HUD arrays with 30 slots drops every per-enemy value from the previous
        // level.
        hud.data = new int[30][6];
        hud.lastMoveTime = new long[30];
        hud.moveDelay = new long[30];
        hud.blinkOn = new boolean[30];
        hud.blinkTime = new long[30];
        // a[0] picks the pool through pool(), a[1] is the id, a[2] and a[3] are the tile column
        // and row, and a[4] and a[5] are passed on. If tileSize were 16, column 3 would give x = 3
        // * 16 + 8 = 56.
        for (int i = 0; i < Camera.actors.length; i++) {
            int[] a = Camera.actors[i];
            pool(a[0]).addEffect(a[2] * GameCanvas.tileSize + 8, a[3] * GameCanvas.tileSize + 15, (short) a[1], (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) a[4], (short) a[5]);
        }
        PlayerProgress stage = game.stage;
        // Slots 0 to 2 of the player get ids 0 to 2 and all stand on the same start tile.
        for (int i = 0; i < 3; i++) {
            stage.addEffect(i, col * GameCanvas.tileSize + 8, row * GameCanvas.tileSize + 15, (short) i, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        stage.resetAction(0);
        stage.recalcStats();
        // Health and energy are refilled only for a new game; a continued or changed level keeps
        // the values from recalcStats.
        if (script != null) {
            stage.health = stage.maxHealth;
            stage.energy = stage.maxEnergy;
        }
        // The tip table is rebuilt for 40 tips from record 1 with version 1. An IOException is
        // ignored, and the tip states then stay as zeros.
        SaveStore.reset();
        try {
            SaveStore.open(40, 1, 1);
        } catch (IOException e) {
        }
        // Only the mission rows listed in Camera.tips for this map are loaded.
        for (int i = 0; i < Camera.tips.length; i++) {
            SaveStore.loadMission("/mission.dat", Camera.tips[i]);
        }
        game.overlay.centerOn(col, row, GameCanvas.tileSize);
        gameOver = false;
        paused = false;
        showGoArrow = false;
        bossDefeated = false;
        cameraLocked = false;
        // With frame at 0, the next paintFrame calls show the loading bar for frames 1 to 8 and
        // then fade in over frames 9 to 16.
        showLoadingBar = true;
        transitionActive = true;
        frame = 0;
        // A new game plays the intro; any other start plays the map's own script.
        game.resourceManager.startStory(script != null ? script : Camera.script);
    }

    // 换关: 放下上一关的精灵
    public void reload() {
        // Takes the level recorded by startLevel and empties InputUtils' cached sprite sets and
        // images.
        level = (byte) nextLevel;
        InputUtils.reset(false);
    }

    public void unloadGame() {
        Camera.release();
        screenState = 0;
    }

    public void release() {
        arrowImage = null;
        uiImages = null;
        uiPanel = null;
    }

    public void dispose() {
        skillGrid = null;
    }

    /**
     * Only records the target; reload and resetScreen read nextLevel and nextEntry.
     */
    public void startLevel(int level, int entry) {
        nextLevel = level;
        nextEntry = entry;
        GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
    }

    /**
     * Kinds 0 to 3 map to menu, hud, panel and stage, and every other kind maps to controls. Actor
     * rows and drawActors share this numbering.
     */
    private PanelView pool(int kind) {
        switch (kind) {
            case 0:
                return game.menu;
            case 1:
                return game.hud;
            case 2:
                return game.panel;
            case 3:
                return game.stage;
            default:
                return game.controls;
        }
    }

    // 每帧: 更新角色, 镜头跟随, 绘制地图、角色、界面
    public void paintFrame(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        // frame is incremented before drawing, so the bar fills over 8 frames. The early return
        // freezes the world during that time.
        if (showLoadingBar) {
            drawLoading(g, ++frame, 8);
            showLoadingBar = frame < 8;
            return;
        }
        game.applyShake(g);
        PlayerProgress stage = game.stage;
        // The player steps whenever play is on screen, but pause stops only the other four pools;
        // the blink update runs either way.
        if (screenState == 0 && !game.resourceManager.panelOpen && !gameOver) {
            stage.step();
            if (!paused) {
                game.hud.step();
                game.menu.step();
                game.panel.step();
                game.controls.step();
            }
            game.hud.updateBlink();
            // idleTicks counts down by one per frame and stops at zero.
            if (stage.idleTicks > 0) {
                stage.idleTicks--;
            }
        }
        // The camera centres player slot 0, 24 pixels higher, unless it is locked or a story is
        // running.
        if (!cameraLocked && !StoryScene.running) {
            Camera.setPosition(stage.getX(0) - w / 2, stage.getY(0) - h / 2 - 24);
        }
        game.overlay.paint(g);
        drawActors(g);
        drawHud(g, stage);
        drawNumbers(g);
        if (showGoArrow) {
            g.drawImage(uiImages[73], w - 16 + bobOffset, h / 2, 0);
            updateBob();
            // The arrow stays until the player's x reaches enemyCount * mapWidth / 2; with
            // enemyCount 1 and mapWidth 960 that is x 480.
            showGoArrow = stage.getX(0) < enemyCount * Camera.mapWidth() / 2;
        }
        if (game.resourceManager.panelOpen) {
            drawMessage(g);
        } else if (!message.isEmpty()) {
            message.clear();
        }
        // On the first frame the title flash starts; initScreen ends only after the story layer
        // has cleared flashing.
        if (initScreen) {
            if (!titleShown) {
                game.resourceManager.flashing = true;
                titleShown = true;
            } else if (!game.resourceManager.flashing) {
                initScreen = false;
                titleShown = false;
            }
        }
        game.resourceManager.render(g);
        if (transitionActive) {
            frame++;
            // The alpha drops by 32 per frame: at frame 9 it is 255 - 32 = 223, and at frame 16 it
            // is -1, so nothing is drawn and the fade ends.
            fillAlphaRect(g, 0, 0, w, h, 255 - (frame - 8) * 32);
            transitionActive = frame < 16;
        }
        if (screenState != 0) {
            drawMenu(g);
        }
        if (gameOver) {
            g.setColor(0xFFFFFF);
            g.drawString("游戏结束", w / 2, h / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // 按 TileLayer 的次序绘制角色: 0 场景, 1 人物, 2 特效, 3 横幅
    private void drawActors(Graphics g) {
        TileRenderer layers = game.toolbar;
        layers.resetLayer();
        for (int kind = 0; kind < 5; kind++) {
            PanelView p = pool(kind);
            // the pools' sizes, as GameCanvas sets them up
            for (int i = 0; i < (kind == 0 ? 40 : kind == 3 ? 6 : 30); i++) {
                // Free slots and those more than 80 pixels left or right of the view are skipped;
                // vertical position is not checked.
                if (p.isFree(i) || p.getX(i) < Camera.getX() - 80 || p.getX(i) > Camera.getX() + GameCanvas.screenWidth + 80) {
                    continue;
                }
                // Panel actors go to layer 0, controls and stage slots above 2 go to layer 2, and
                // others go to layer 1. Controls with id 58, or id 55 of type 8 or 10, are raised
                // to layer 3.
                int layer = 1;
                if (kind == 2) {
                    layer = 0;
                } else if (kind == 4 || (kind == 3 && i > 2)) {
                    layer = 2;
                    short id = p.getId(i);
                    if (kind == 4 && ((id == 55 && (p.getType(i) == 8 || p.getType(i) == 10)) || id == 58)) {
                        layer = 3;
                    }
                }
                layers.addTile(layer, kind, i, p.getY(i));
            }
        }
        for (int layer = 0; layer < 4; layer++) {
            // Each layer's list ends at a type of -1. For each entry, the icons are painted, then
            // the slot's own pool draws it, then the overlay.
            for (int k = 0; layers.getTileType(layer, k) != -1; k++) {
                layers.paintTileIcons(g, layer, k);
                pool(layers.getTileType(layer, k)).draw(g, layers.getTileFlag(layer, k));
                layers.paintTileOverlay(g, layer, k);
            }
        }
    }

    // 伤害数字与连击数
    private void drawNumbers(Graphics g) {
        for (int k = 0; k < numbers.length; k++) {
            int[] n = numbers[k];
            // Each number lives 15 frames and rises 2 pixels per frame: after the first decrement
            // it sits 2 pixels up, and on the last frame 30 pixels up.
            if (n[4] > 0) {
                n[4]--;
                g.setColor(n[3]);
                g.drawString(String.valueOf(n[2]), n[0] - Camera.getX(), n[1] - Camera.getY() - (15 - n[4]) * 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // Each addHit restarts the 30-frame window, so hits keep adding up only while they come
        // less than 30 frames apart.
        if (hitTimer > 0) {
            hitTimer--;
            g.setColor(BAR_COLORS[0]);
            g.drawString(hits + " 连击  暴击 " + critCount, GameCanvas.screenWidth - 4, 30, Graphics.TOP | Graphics.RIGHT);
        } else {
            hits = 0;
            critCount = 0;
        }
    }

    // 信息面板
    private void drawMessage(Graphics g) {
        int w = GameCanvas.screenWidth - 40;
        // The text is laid out once per panel at 16 pixels less than the panel width.
        if (message.isEmpty()) {
            message.setText(game.resourceManager.panelText, w - 16, 60, false, 0, 0xFFFFFF);
        }
        drawPanel(g, 20, 60, w, 84);
        message.draw(g, 28, 68);
    }

    // 生命、气力、怒气、等级与怒技点
    private void drawHud(Graphics g, PlayerProgress stage) {
        // The three bars are health, energy and charge progress, each drawn against its own
        // maximum.
        int[] values = {stage.health, stage.energy, stage.chargeProgress};
        int[] max = {stage.maxHealth, stage.maxEnergy, stage.chargeNeeded};
        for (int i = 0; i < 3; i++) {
            g.setColor(0);
            g.fillRect(4, 4 + i * 7, 82, 6);
            g.setColor(BAR_COLORS[i + 1]);
            // A negative value is drawn as an empty bar; GameUtils.scaleByRatio scales the rest
            // into 80 pixels.
            g.fillRect(5, 5 + i * 7, GameUtils.scaleByRatio(values[i] < 0 ? 0 : values[i], max[i], 80), 4);
        }
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + stage.level + " 怒" + stage.charges, 90, 2, Graphics.TOP | Graphics.LEFT);
    }

    // 计费: 购买的确认, 然后结果
    public void paintBilling(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, dy = GameCanvas.font.getHeight() + 4;
        GameEngine engine = game.engine;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        drawPanel(g, 10, h / 2 - 50, w - 20, 100);
        g.setColor(engine.color);
        // State 3 is the confirm page, naming MENU[3 + purchase]; any other state shows the result
        // from engine.paid.
        if (engine.state == 3) {
            g.drawString("开通" + MENU[3 + purchase] + "，", 20, h / 2 - 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("确认购买吗？", 20, h / 2 - 40 + dy, Graphics.TOP | Graphics.LEFT);
            g.drawString("客服电话：" + engine.phone, 20, h / 2 - 40 + 2 * dy, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_OK, GameCanvas.LABEL_BACK, engine.color);
        } else {
            g.drawString(engine.paid ? "购买成功" : "购买失败", w / 2, h / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_OK, GameCanvas.LABEL_NONE, engine.color);
        }
    }

    // 信息面板, 5、开火或 0 关闭
    public void showMessage(String text) {
        StoryScene story = game.resourceManager;
        story.panelOpen = true;
        story.panelText = text;
        // Clearing the old text makes drawMessage lay out the new text.
        message.clear();
    }

    // 伤害数字: who 为敌人的槽, 100 为玩家
    public void addDamageNumber(int who, int value, int crit) {
        // who 100 means player slot 0 in stage; any other value is an enemy slot in hud.
        PanelView p = who == 100 ? (PanelView) game.stage : game.hud;
        int i = who == 100 ? 0 : who;
        int k = numberNext;
        numberNext = (numberNext + 1) % numbers.length;
        numbers[k][0] = p.getX(i);
        numbers[k][1] = p.getY(i) - 50;
        numbers[k][2] = value;
        // Player damage uses the second bar colour, an enemy crit (crit 1) uses the first, and
        // other hits are white.
        numbers[k][3] = who == 100 ? BAR_COLORS[1] : crit == 1 ? BAR_COLORS[0] : 0xFFFFFF;
        numbers[k][4] = 15;
    }

    // 连击数
    public void addHit() {
        hits++;
        hitTimer = 30;
    }

    // 场景状态: 0 游戏中, 3 游戏结束, 4 计费
    public void setState(int timer, int state) {
        // State 3 sets game over, state 4 opens billing for double experience, and any other state
        // only resets the timer.
        frame = timer;
        gameOver = state == 3;
        if (state == 4) {
            openBilling(0);
        }
    }

    // 计费: 点播 item (0 双倍经验, 1 双倍杀值), the SDK asks to confirm
    private void openBilling(int item) {
        purchase = item;
        // The canvas state is saved and the engine's current state stored as returnState before
        // the confirm page (state 3) shows.
        game.saveState();
        game.engine.returnState = game.engine.state;
        game.engine.state = 3;
    }

    // 手机隐藏游戏时打开系统菜单
    public void pause() {
        // Only play opens the system menu; an already open menu is kept.
        if (screenState == 0) {
            screenState = 2;
        }
    }

    public void onKeyPressed(int k) {
        // After game over, any key leads back to the main menu.
        if (gameOver) {
            GameCanvas.beginTransition(GameCanvas.STATE_MENU);
        } else if (game.resourceManager.panelOpen) {
            // 53 and 48 are the codes of keys 5 and 0. The text shows its next page while one is
            // left; otherwise the panel closes.
            if (k == 53 || k == 8 || k == 48) {
                if (!message.isEmpty() && message.getPage() < message.getPageCount()) {
                    message.nextPage();
                } else {
                    game.resourceManager.panelOpen = false;
                    game.resourceManager.panelText = null;
                }
            }
        } else if (StoryScene.running) {
            game.resourceManager.onKey(k);
        } else if (screenState != 0) {
            onMenuKey(k);
        } else {
            game.stage.onKeyPressed(k);
        }
    }

    public void onKeyReleased(int k) {
        if (screenState == 0) {
            game.stage.onKeyReleased(k);
        }
    }

    // 菜单按键: 上下 (左右) 选择, 5、开火或左软键执行, 右软键关闭
    private void onMenuKey(int k) {
        // Keys 2 and 4, or game actions 1 (up) and 2 (left), give -1; keys 8 and 6, or actions 6
        // (down) and 5 (right), give +1. Key 5, action 8 (fire) or -6 selects.
        int step = k == 50 || k == 1 || k == 52 || k == 2 ? -1 : k == 56 || k == 6 || k == 54 || k == 5 ? 1 : 0;
        boolean take = k == 53 || k == 8 || k == -6;
        PlayerProgress stage = game.stage;
        // -7 closes any menu, and 42 (the * key) also closes the item grid; page returns to 0.
        if (k == -7 || (screenState == 4 && k == 42)) {
            screenState = 0;
            page = 0;
        } else if (screenState == 2) {
            // The index wraps, so moving up from 0 lands on 5.
            menuIndex = (menuIndex + step + MENU.length) % MENU.length;
            if (take) {
                takeMenuItem(stage);
            }
        } else if (screenState == 1 && (k == 50 || k == 1 || k == 56 || k == 6)) {
            page = (page + step + 5) % 5;
        } else if (screenState == 1 && page == 0 && (k == 52 || k == 2 || k == 54 || k == 5)) {
            // Left or right on the attribute page cycles the weapon over pendingReward + 1
            // choices; with pendingReward 2, moving left from 0 gives (0 - 1 + 3) % 3 = 2.
            stage.stage = (byte) ((stage.stage + step + stage.pendingReward + 1) % (stage.pendingReward + 1));
            stage.updateStageStats();
        } else if (screenState == 4) {
            // 35 is the # key.
            if (k == 35) {
                stage.useItem();
            } else if (step != 0) {
                // The grid is 4 wide and 2 high: up and down move 4 cells, left and right move 1,
                // and everything wraps mod 8. From cursor 1, up gives 1 - 4 + 8 = 5.
                int n = skillGrid.cursor + (k == 50 || k == 1 || k == 56 || k == 6 ? step * 4 : step);
                skillGrid.setSelection((n + 8) % 8);
            }
        }
    }

    // 系统菜单的一项
    private void takeMenuItem(PlayerProgress stage) {
        // Item 0 closes the menu and item 1 saves; music toggles without closing. Items 3 and 4
        // buy purchase 0 or 1, and the last item returns to the main menu.
        switch (menuIndex) {
            case 0:
                screenState = 0;
                break;
            case 1:
                stage.save();
                stage.savePrefs();
                screenState = 0;
                showMessage("游戏已保存");
                break;
            case 2:
                GameCanvas.musicWanted = !GameCanvas.musicWanted;
                break;
            case 3:
            case 4:
                openBilling(menuIndex - 3);
                break;
            default:
                GameCanvas.beginTransition(GameCanvas.STATE_MENU);
        }
    }

    // 打开的菜单: 1 角色信息 (属性、技能、成就), 2 系统菜单, 4 道具栏
    private void drawMenu(Graphics g) {
        int w = GameCanvas.screenWidth, x = 20, y = 40, dy = GameCanvas.font.getHeight() + 4;
        PlayerProgress stage = game.stage;
        // One panel, 9 text rows high, serves every menu page.
        drawPanel(g, x, y, w - 40, 9 * dy + 16);
        g.setColor(0xFFFFFF);
        x += 10;
        y += 8;
        if (screenState == 2) {
            for (int i = 0; i < MENU.length; i++) {
                String item = i == 2 ? MENU[i] + (GameCanvas.musicWanted ? " 开" : " 关") : MENU[i];
                g.setColor(i == menuIndex ? BAR_COLORS[0] : 0xFFFFFF);
                g.drawString(item, x + 10, y + i * dy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 1 && page == 1) {
            for (int i = 0; i < 4; i++) {
                g.setColor(stage.toolUnlocks[i] == 1 ? BAR_COLORS[0] : 0xFFFFFF);
                g.drawString(SKILLS[i][0] + (stage.toolUnlocks[i] == 1 ? " 已习得" : " 未习得"), x, y + 2 * i * dy, Graphics.TOP | Graphics.LEFT);
                g.drawString("消耗 " + SKILLS[i][1], x, y + (2 * i + 1) * dy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 1 && page > 1) {
            // Pages 2 to 4 show three achievements each, indices 0 to 8; page 3 shows 3, 4 and 5.
            for (int i = 0; i < 3; i++) {
                int n = (page - 2) * 3 + i;
                g.setColor(stage.achievements[n] == 1 ? BAR_COLORS[0] : 0xFFFFFF);
                g.drawString(ACHIEVEMENTS[n][0] + (stage.achievements[n] == 1 ? " 已完成" : " 未完成"), x, y + 3 * i * dy, Graphics.TOP | Graphics.LEFT);
                g.drawString("条件 " + ACHIEVEMENTS[n][1], x, y + (3 * i + 1) * dy, Graphics.TOP | Graphics.LEFT);
                g.drawString("奖励 " + ACHIEVEMENTS[n][2], x, y + (3 * i + 2) * dy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 1) {
            // lv indexes the upgrade table and is shown as lv + 1; column 2 of that row is the
            // kill value needed.
            int lv = stage.stageLevels[stage.stage];
            String[] lines = {"等级 " + stage.level, "经验 " + stage.exp + "/" + stage.expNeeded, "生命 " + stage.health + "/" + stage.maxHealth,
                    "气力 " + stage.energy + "/" + stage.maxEnergy, "怒技点 " + stage.charges + "/" + stage.maxCharges, "攻击 " + stage.attack,
                    "爆击 " + stage.critChance + "%", "< " + WEAPONS[stage.stage] + " " + (lv + 1) + "级 >", "杀值 " + stage.stageProgress[stage.stage] + "/" + stage.upgradeTable[stage.stage][lv][2]};
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y + i * dy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 4) {
            for (int k = 0; k < 8; k++) {
                // The 8 cells sit in 4 columns 47 pixels apart and 2 rows 3 text rows apart; the
                // item name comes from MessageTable row k.
                int cx = x + (k % 4) * 47, cy = y + (k / 4) * 3 * dy;
                g.setColor(k == skillGrid.cursor ? BAR_COLORS[0] : 0x808080);
                g.drawRect(cx, cy, 45, 2 * dy);
                g.setColor(skillGrid.counts[k] > 0 ? 0xFFFFFF : 0x808080);
                g.drawString(MessageTable.get(k, 0), cx + 2, cy + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("x" + skillGrid.counts[k], cx + 2, cy + 2 + dy, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xFFFFFF);
            g.drawString("#键使用  *键关闭", x, y + 6 * dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 软键角落 (24x12) 的点击
    private int softKeyAt(int x, int y) {
        // Only the bottom 12 pixels count: the left 24 pixels give -6 and the right 24 give -7;
        // anything else gives 0 and is ignored.
        if (y < GameCanvas.screenHeight - 12) {
            return 0;
        }
        return x < 24 ? -6 : x >= GameCanvas.screenWidth - 24 ? -7 : 0;
    }

    // 计费的按键: 确认后付费成功时给予双倍经验或双倍杀值
    public void onBillingKeyPressed(int k) {
        GameEngine engine = game.engine;
        // When the engine's menu handling reports done, the saved canvas state is restored. Only a
        // paid result in state 5 grants the doubling: purchase 0 sets expMultiplier and purchase 1
        // sets growthRate. The preference is then saved.
        if (game.handleMenuKey(k)) {
            game.restoreState();
            if (engine.state == 5 && engine.paid) {
                if (purchase == 0) {
                    game.stage.expMultiplier = 2;
                } else {
                    game.stage.growthRate = 2;
                }
                game.stage.savePrefs();
            }
        }
    }

    // 计费时放开按键: 按下时已处理
    public void onBillingKeyReleased(int k) {
    }

    public void onPointerPressed(int x, int y) {
        if (softKeyAt(x, y) != 0) {
            onKeyPressed(softKeyAt(x, y));
        }
    }

    public void onPointerReleased(int x, int y) {
        if (softKeyAt(x, y) != 0) {
            onKeyReleased(softKeyAt(x, y));
        }
    }

    public void onBillingPointerPressed(int x, int y) {
        if (softKeyAt(x, y) != 0) {
            onBillingKeyPressed(softKeyAt(x, y));
        }
    }

    public void onBillingPointerReleased(int x, int y) {
        if (softKeyAt(x, y) != 0) {
            onBillingKeyReleased(softKeyAt(x, y));
        }
    }
}
