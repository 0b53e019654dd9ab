import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.graphics.ui.UiPainter;
import engine.util.TextUtils;

/**
 * 游戏场景
 */
public class GameView {
    // 生命 气力 怒气 颜色; 第一个也是文字高亮色
    public static final int[] BAR_COLORS = {0xFFCC00, 0xE02020, 0x2060E0, 0xE08020};
    // 0 游戏中, 1 角色信息, 2 系统菜单, 4 道具栏
    public static byte screenState;

    private GameCanvas game;
    public byte level;
    public int enemyCount;
    public byte[] spawnCounts = new byte[2];
    public byte gold;
    public int playMode;
    public boolean HAS_SAVE;
    public boolean gameOver;
    public boolean paused;
    public boolean initScreen;
    public boolean showLoadingBar;
    public boolean transitionActive;
    public boolean isShowingBlood;
    public boolean showBoss;
    public int comboCount;
    public boolean cameraLocked;
    public int cameraTimer;
    public int bobOffset;
    public int offsetY;
    private int shakeTick;
    public Image mapImage;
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
        uiImages = TextUtils.loadImages("/da/ui2.dat");
        try {
            uiPanel = new UiPainter(uiImages, "/ui2.bin");
        } catch (IOException e) {
        }
        mapImage = uiImages[73];
    }

    // 标题与箭头的轻微浮动
    public void updateShake() {
        shakeTick = (shakeTick + 1) % 16;
        offsetY = shakeTick < 8 ? shakeTick / 2 : (16 - shakeTick) / 2;
        bobOffset = offsetY;
    }

    // 影像与其镜像
    public void drawSprite(Image img, Graphics g, int transform, int x, int y, int dx, int anchor) {
        g.drawImage(img, x, y, anchor);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + dx, y, anchor);
    }

    public static void drawRegionSprite(Image img, Graphics g, int transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    // 两个按钮 (-1 无)
    public void drawButtons(Graphics g, byte left, byte right, int x, int y, int width, UiPainter painter, int style) {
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
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 半透明黑色
    public void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
        if (alpha <= 0 || w <= 0) {
            return;
        }
        int[] row = new int[w];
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
    public void drawMarker(Graphics g, int x, int y) {
    }

    public void load() {
    }

    public void resetScreen() {
    }

    public void reload() {
    }

    public void unloadGame() {
    }

    public void release() {
    }

    public void dispose() {
    }

    public void startLevel(int level, int entry) {
    }

    public void paintFrame(Graphics g) {
    }

    public void paintState(Graphics g) {
    }

    public void showMessage(String text) {
    }

    public void addDamageNumber(int who, int value, int crit) {
    }

    public void onTick() {
    }

    public void setState(int timer, int state) {
    }

    public void pause() {
    }

    public void onKeyPressed(int k) {
    }

    public void onKeyReleased(int k) {
    }

    public void onKeyCommand(int k) {
    }

    public void onPointerA(int k) {
    }

    public void onPointerB(int x, int y) {
    }

    public void onPointerC(int x, int y) {
    }

    public void onPointerD(int x, int y) {
    }

    public void onPointerE(int x, int y) {
    }
}
