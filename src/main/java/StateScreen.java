/*
 * Runs the front-end screens (splash, music prompt, title, main menu and the dialogs reached from
 * it) as one state machine keyed by the byte field state. paint draws the current state each
 * frame, and handleKey and its helpers change state or start gameplay through
 * GameCanvas.beginTransition. Images and the UI painter load lazily on first paint and are dropped
 * when their screen is left or in release. setup must run before paint or handleKey, because both
 * use game and midlet. The paged text screens share game.renderer: it is cleared on the way in,
 * and the next paint lays out fresh text.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.graphics.ui.UiPainter;
import engine.util.TextUtils;

public class StateScreen {
    private GameCanvas game;
    private CMidlet midlet;
    private Image logoImage;
    private final byte stateSplash;    // 0: 启动画面
    private final byte stateMusic;     // 1: 音乐选择
    private final byte stateTitle;     // 2: 标题画面
    private final byte stateMainMenu;  // 3: 主菜单
    private final byte stateMusicSetting; // 4: 音乐设置
    private final byte stateHelp;      // 5: 帮助
    private final byte stateInfo;      // 6: 关于信息
    private final byte stateMoreGames; // 7: 更多游戏
    private final byte stateAnimation; // 8: 动画
    private final byte stateNoArchive; // 9: 无存档提示
    private final byte stateRestart;   // 10: 重新开始提示
    private final byte stateExitConfirm; // 11: 退出确认
    private final byte stateUnused;    // 12: 未使用
    private final byte stateBlank;     // 13: 空白界面
    private final byte stateCopyright; // 14: 版权声明界面
    private final boolean unusedFlag;
    private byte state;
    /**
     * Menu entries in display order, as option ids that handleMenuKey maps to target states and
     * drawMenuBase uses as UI frame indices.
     */
    private byte[] menuOrder;
    /**
     * Index into menuOrder, not an option id; handleMenuKey wraps it at both ends.
     */
    private byte menuIndex;
    private Image musicIconOn;
    private Image musicIconOff;
    private Image backgroundImage;
    private Image menuImage1;
    private Image menuImage2;
    private Image decorImage9;
    private Image decorImage6;
    private Image decorImage8;
    private Image decorImage7;
    private Image moreImage;
    private byte splashStage;        // 启动画面阶段
    /**
     * Frame counter shared by the splash stages and reset when the animation hands over to the
     * title.
     */
    private int frameCount;
    /**
     * Static, so only the first StateScreen built while the class stays loaded starts at the
     * splash; later instances open on the main menu.
     */
    private static boolean firstRun = true;
    
    /**
     * Laid out by game.renderer only when the help screen is painted with an empty renderer, so
     * the menu clears the renderer before switching here.
     */
    static final String HELP_TEXT = "帮助：#r向右行走：数字键“6”或方向键右#r向左行走：数字键“4”或方向键左#r向上行走：数字键“2”或方向键上#r 向下行走：数字键“8”或方向键下#r攻击键：开火键或数字键“5”#r技能键：数字键“1”、“3”、“7”、“9”#r 对话键：数字键“0”#r呼出道具栏：“*键”#r施放道具：“#键”#r道具栏道具选择：方向键“上”、“下”、“左”、“右”或数字键“2”、“4”、“6”、“8”#r角色信息菜单：“右软键”#r系统菜单：“左软键”#r确定键：“左软键”#r返回键：“右软键”#r 武器升级：武器通过累计杀值进行升级，每击杀一名敌兵可累计一点杀值，当杀值满足武器升级要求时，武器自动升级，升级后的武器爆击及伤害值提高，武器最高等级为四级。#r成就：游戏中完成一些特定的要求后获得成就奖励，可获得武器奖励。角色属性列表中的成就菜单可查看每项成就的完成条件。#r 气力值：施放气力技能时消耗，游戏中可自动回复，也可使用道具进行恢复。#r怒气值：游戏中通过积攒怒气值可获得怒技点，使用普通攻击或气力技攻击敌人时自动获得。#r怒技点：施放怒技技能时消耗，通过怒气值累计获得，角色每提升10级会增加额外一个怒技点，最多为9点。#r技能消耗：游戏中的技能消耗可以到角色属性菜单中的技能菜单查看。";

    /**
     * 设置游戏画布和主类引用，并初始化菜单顺序
     * @param gameCanvas 游戏画布实例
     * @param midlet 主类实例
     */
    public void setup(GameCanvas gameCanvas, CMidlet midlet) {
        this.game = gameCanvas;
        this.midlet = midlet;
        // The order is built only once; release nulls it, so the next setup rebuilds it from the
        // current showMoreGames flag.
        if (menuOrder == null) {
            // Option ids: 2 new game, 1 continue, 0 more games, 7 music, 4 about, 3 help, 8 exit;
            // without more games the list has six entries and id 0 is never shown.
            if (game.showMoreGames) {
                menuOrder = new byte[]{2, 1, 0, 7, 4, 3, 8};
            } else {
                menuOrder = new byte[]{2, 1, 7, 4, 3, 8};
            }
        }
    }

    /**
     * 释放游戏画布和主类引用，以及图像资源
     */
    public void release() {
        // After this, paint and handleKey would dereference null game and uiPainter, so setup has
        // to run again before the screen is used.
        this.game = null;
        this.midlet = null;
        this.backgroundImage = null;
        this.decorImage9 = null;
        this.decorImage6 = null;
        this.decorImage8 = null;
        this.decorImage7 = null;
        this.uiImages = null;
        this.uiPainter = null;
        this.menuOrder = null;
    }

    /**
     * 绘制启动画面
     * @param graphics 图形对象
     */
    private void drawSplash(Graphics graphics) {
        // On the first call frameCount becomes 1; on the 46th it reaches 46, resets to 0 and
        // advances the stage. Stage 0 is therefore drawn for calls 1–45, stage 1 for calls 46–91,
        // and call 92 draws only black and switches to the music prompt.
        this.frameCount++;
        if (this.frameCount > 45) {// 每阶段显示的帧数
            // The logo is no longer needed once its stage ends; at the first stage change it is
            // still null, so this only matters when leaving stage 1.
            logoImage = null;// 释放图像资源
            this.frameCount = 0;
            this.splashStage++;// 进入下一阶段
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 全屏黑色背景
        if (this.splashStage == 0) {
            graphics.setColor(game.splashRed, game.splashGreen, game.splashBlue);// 背景色
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(game.datImage, (GameCanvas.screenWidth - game.datImage.getWidth()) / 2, (GameCanvas.screenHeight - game.datImage.getHeight()) / 2, 0);// 居中显示
        } else if (this.splashStage == 1) {
            if (logoImage == null) {
                logoImage = GameUtils.loadImage("img/sphinx");// 加载公司Logo
            }
            graphics.drawImage(logoImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);// 居中显示公司Logo (锚点为HCENTER|VCENTER)
        } else {// 显示完成，进入音乐选择
            // The state changes mid-paint, so the music prompt appears from the next frame.
            this.state = 1;
        }
    }

    /**
     * 绘制音乐选择画面
     * @param graphics 图形对象
     */
    private void drawMusic(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        if (musicIconOn == null) {
            musicIconOn = GameUtils.loadImage("img/music0");
        }
        if (musicIconOff == null) {
            musicIconOff = GameUtils.loadImage("img/music1");
        }
        // Anchor 33 is HCENTER|BOTTOM and 17 below is HCENTER|TOP, so the two icons stack
        // vertically and meet at the screen's middle row.
        graphics.drawImage(musicIconOn, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);// 锚点为HCENTER|BOTTOM
        graphics.drawImage(musicIconOff, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);// 锚点为HCENTER|TOP
        graphics.setColor(16777215);
        GameCanvas.drawSoftKeys(graphics, GameCanvas.LABEL_YES, GameCanvas.LABEL_NO, 16777215);// 显示软按键提示
    }

    /**
     * 绘制标题画面
     * @param graphics 图形对象
     */
    private void drawTitle(Graphics graphics) {
        handleMenuKeyStub();
        if (backgroundImage == null) {
            backgroundImage = GameUtils.loadImage("flash/m5");
        }
        if (menuImage1 == null) {
            menuImage1 = GameUtils.loadImage("img/main1");
        }
        if (menuImage2 == null) {
            menuImage2 = GameUtils.loadImage("img/main2");
        }
        if (this.decorImage9 == null) {
            this.decorImage9 = GameUtils.loadImage("flash/m9");
        }
        if (this.decorImage6 == null) {
            this.decorImage6 = GameUtils.loadImage("flash/m6");
        }
        if (this.decorImage8 == null) {
            this.decorImage8 = GameUtils.loadImage("flash/m8");
        }
        if (this.decorImage7 == null) {
            this.decorImage7 = GameUtils.loadImage("flash/m7");
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);// 背景
        // All four layers share the x derived from decorImage9's width and are drawn at y 0 in
        // this order, so later layers cover earlier ones.
        int decorX = (GameCanvas.screenWidth - this.decorImage9.getWidth()) / 2;// 装饰层水平居中
        graphics.drawImage(decorImage6, decorX, 0, 0);
        graphics.drawImage(decorImage8, decorX, 0, 0);
        graphics.drawImage(decorImage7, decorX, 0, 0);
        graphics.drawImage(decorImage9, decorX, 0, 0);
        graphics.setColor(16777215);
        // Adding game.scene.offsetY to the y makes this image bob with the scene each frame, while
        // menuImage2 below stays fixed 2 pixels above the bottom edge.
        graphics.drawImage(menuImage1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 20 + game.scene.offsetY, 33);// 底部居中（底部对齐）
        graphics.drawImage(menuImage2, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 33);// 底部居中（底部对齐）
        game.scene.updateBob();// 更新上下浮动效果
    }

    private Image[] uiImages;
    private UiPainter uiPainter;

    /**
     * 绘制主菜单（按需加载UI资源）
     * @param graphics 图形对象
     */
    private void drawMainMenu(Graphics graphics) {
        // The first main-menu paint drops the title-only image; drawTitle reloads it if the title
        // is shown again.
        if (menuImage1 != null) {
            menuImage1 = null;// 释放图像资源
        }
        // The image set and painter load once and persist until release; UiPainter's constructor
        // can throw IOException, which leaves uiPainter null.
        if (uiImages == null) {
            uiImages = TextUtils.loadImages("/da/ui1.dat");// 加载UI图像集
        }
        if (uiPainter == null) {
            try {
                uiPainter = new UiPainter(uiImages, "/ui1.bin");// 初始化UI绘制器
            } catch (IOException e) {
            }
        }
        // The base is painted before the bob update, so this frame uses the previous offsetY.
        drawMenuBase(graphics);// 绘制菜单基础
        game.scene.updateBob();// 更新上下浮动
    }

    /**
     * 绘制菜单基础框架
     * @param graphics 图形对象
     */
    private void drawMenuBase(Graphics graphics) {
        if (backgroundImage == null) {
            backgroundImage = GameUtils.loadImage("flash/m5");
        }
        if (menuImage2 == null) {
            menuImage2 = GameUtils.loadImage("img/main2");
        }
        if (decorImage9 == null) {
            decorImage9 = GameUtils.loadImage("flash/m9");
        }
        if (decorImage6 == null) {
            decorImage6 = GameUtils.loadImage("flash/m6");
        }
        if (decorImage8 == null) {
            decorImage8 = GameUtils.loadImage("flash/m8");
        }
        if (decorImage7 == null) {
            decorImage7 = GameUtils.loadImage("flash/m7");
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);// 背景
        // Unlike the title, these layers are drawn at y offsetY, so the whole decoration bobs on
        // the menu.
        int decorX = (GameCanvas.screenWidth - decorImage9.getWidth()) / 2;// 居中
        graphics.drawImage(decorImage6, decorX, game.scene.offsetY, 0);
        graphics.drawImage(decorImage8, decorX, game.scene.offsetY, 0);
        graphics.drawImage(decorImage7, decorX, game.scene.offsetY, 0);
        graphics.drawImage(decorImage9, decorX, game.scene.offsetY, 0);
        // With a 240x320 screen, centerX = 88 and centerY = 280, and the frame-11 backdrop below
        // sits at (68, 270).
        int centerX = GameCanvas.screenWidth / 2 - 32;
        int centerY = GameCanvas.screenHeight - 40;
        int arrowWidth = game.scene.arrowImage.getWidth();
        uiPainter.paintFrame(graphics, 11, null, GameCanvas.screenWidth / 2 - 52, centerY - 10);
        // Option id 0 is drawn as a separate image with its bottom 15 pixels below centerY; every
        // other id is painted as the UI frame with that same number.
        if (menuOrder[menuIndex] == 0) {
            if (moreImage == null) {
                moreImage = GameUtils.loadImage("img/more");
            }
            graphics.drawImage(moreImage, GameCanvas.screenWidth / 2, centerY + 15, 33);
        } else {
            // moreImage is dropped as soon as another entry is selected and reloaded when id 0
            // comes back.
            if (moreImage != null) {
                moreImage = null;
            }
            uiPainter.paintFrame(graphics, menuOrder[menuIndex], null, centerX, centerY);// 当前菜单项
        }
        // Starts one arrow width left of centerX with a span of 64 plus that width; with a
        // 10-pixel arrow and centerX 88 that is x 78 and span 74.
        game.scene.drawSprite(game.scene.arrowImage, graphics, 2, centerX - arrowWidth, centerY, 64 + arrowWidth, 0);
        graphics.drawImage(menuImage2, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 33);
    }

    /**
     * 绘制更多游戏页面
     * @param graphics 图形对象
     */
    private void drawMoreGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        graphics.setColor(16777215);
        graphics.drawString("更多游戏", GameCanvas.screenWidth >> 1, 10, 17);// 标题
        graphics.fillRect((GameCanvas.screenWidth >> 1) - 40, 40, 80, 2);// 分割线
        graphics.drawString("请访问：" + GameCanvas.dataStrings[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
        GameCanvas.drawSoftKeys(graphics, GameCanvas.LABEL_YES, GameCanvas.LABEL_NO, 16777215);
    }

    /**
     * 绘制音乐设置对话框
     * @param graphics 图形对象
     */
    private void drawMusicSetting(Graphics graphics) {
        drawMenuBase(graphics);
        drawPanel(graphics, GameCanvas.LABEL_YES, GameCanvas.LABEL_NO, 124);
        int centerY = GameCanvas.screenHeight / 2 - 20;
        uiPainter.paintFrame(graphics, 10, null, GameCanvas.screenWidth / 2 - 44, centerY);
        // uiImages entry 6 marks music on and entry 12 marks it off, drawn 30 pixels right of the
        // screen centre on the frame-10 label's row.
        graphics.drawImage(uiImages[GameCanvas.musicWanted ? 6 : 12], GameCanvas.screenWidth / 2 + 30, centerY, 0);// 音乐开关状态
    }

    /**
     * 绘制帮助内容页面
     * @param graphics 图形对象
     */
    private void drawHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        GameView scene = game.scene;
        scene.drawButtons(graphics, GameCanvas.LABEL_CHANGE, GameCanvas.LABEL_NO, 0, GameCanvas.screenHeight - 22, GameCanvas.screenWidth - 42, uiPainter, 1);// 绘制按钮
        // The text area is 16 pixels narrower than the screen and 38 pixels shorter (16 margin
        // plus the 22-pixel button bar); a non-empty renderer is kept, so the current page
        // survives repaints.
        if (game.renderer.isEmpty()) {
            game.renderer.setText(HELP_TEXT, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16 - 22, false, 0, 16777215);
        }
        game.renderer.draw(graphics, 8, 8);// 帮助详细内容
        // The page indicator sits at screenHeight - 25, just above the button bar, and only
        // appears for text longer than one page.
        if (game.renderer.getPageCount() > 1) {
            graphics.drawString((game.renderer.getPage() + " / " + game.renderer.getPageCount()), GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - 25), 17);
        }
    }

    /**
     * 绘制关于信息页面
     * @param graphics 图形对象
     */
    private void drawInfo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        GameView scene = game.scene;

        scene.drawButtons(graphics, GameCanvas.LABEL_CHANGE, GameCanvas.LABEL_NO, 0, GameCanvas.screenHeight - 22, GameCanvas.screenWidth - 42, uiPainter, 1);// 绘制按钮
        if (game.renderer.isEmpty()) {
            String infoText = game.aboutText;//关于信息
            game.renderer.setText(infoText, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16 - 22, false, 0, 16777215);
        }
        game.renderer.draw(graphics, 8, 8);// 绘制信息文本
        if (game.renderer.getPageCount() > 1) {// 多页文本才显示页码
            graphics.drawString((game.renderer.getPage() + " / " + game.renderer.getPageCount()), GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - 25), 17);
        }
    }

    /**
     * 绘制中心面板（含按钮）
     * @param graphics 图形对象
     * @param leftLabel 左按钮文字
     * @param rightLabel 右按钮文字
     * @param buttonSpan 两按钮间距
     */
    private void drawPanel(Graphics graphics, byte leftLabel, byte rightLabel, int buttonSpan) {
        // Centres a 167x100 panel; on 240x320 it lands at (36, 110) and its buttons at (40, 188),
        // with buttonSpan between them (124 for music, 138 for exit).
        int centerX = (GameCanvas.screenWidth - 167) / 2;// 167像素宽
        int centerY = (GameCanvas.screenHeight - 100) / 2;// 100像素高
        uiPainter.paintFrame(graphics, 0, null, centerX, centerY);// 背景
        game.scene.drawButtons(graphics, leftLabel, rightLabel, centerX + 4, centerY + 78, buttonSpan, uiPainter, 1);// 底部按钮
    }

    private Animation animation;

    /**
     * 绘制动画
     * @param graphics 图形对象
     */
    private void drawAnimation(Graphics graphics) {
        if (this.animation == null) {
            onStart();
        }
        if (this.animation != null) {
            int centerX = GameCanvas.screenWidth / 2;
            int centerY = GameCanvas.screenHeight / 2;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.animation.draw(graphics, centerX, centerY);
            // Reaching frame 89 hands over to the title and resets frameCount, whatever frames the
            // animation still has left.
            if (this.animation.getFrame() == 89) {// 动画播放到指定帧后进入下一状态
                this.state = 2;
                this.frameCount = 0;
            }
            if (this.animation.isFinished()) {
            }
        }
    }

    /**
     * 绘制重新开始提示
     * @param graphics 图形对象
     */
    private void drawRestartPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        graphics.setColor(16777215);
        // Anchor 33 puts the bottom of the first line on the centre row and anchor 17 hangs the
        // second line from it, so the two lines meet at the middle.
        graphics.drawString("重新开始游戏将", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);// 上方提示
        graphics.drawString("覆盖存档是否继续", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);// 下方提示
        GameCanvas.drawSoftKeys(graphics, GameCanvas.LABEL_YES, GameCanvas.LABEL_NO, 16777215);// 显示软按键提示
    }

    /**
     * 空白绘制方法（占位用）
     * @param graphics 图形对象
     */
    private void drawBlank(Graphics graphics) {
        // 不执行任何绘制操作
    }

    /**
     * 绘制退出确认
     * @param graphics 图形对象
     */
    private void drawExitConfirm(Graphics graphics) {
        drawMenuBase(graphics);
        drawPanel(graphics, GameCanvas.LABEL_OK, GameCanvas.LABEL_BACK, 138);
        uiPainter.paintFrame(graphics, 9, null, (GameCanvas.screenWidth - 115) / 2, GameCanvas.screenHeight / 2 - 20);
    }

    /**
     * 绘制无存档提示
     * @param graphics 图形对象
     */
    private void drawNoArchive(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        graphics.setColor(16777215);
        graphics.drawString("无存档", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);// 居中提示
        GameCanvas.drawSoftKeys(graphics, GameCanvas.LABEL_NONE, GameCanvas.LABEL_BACK, 16777215);
    }

    public void onStart() {
    }

    public void handleMenuKeyStub() {
    }

    /**
     * 处理按键事件
     * @param key 按键码
     */
    public void handleKey(int key) {
        // Each case handles one state and returns; -6 and -7 act as confirm and back, as noted
        // above handleMusicKey.
        switch (state) {
            case 11: // 退出确认
                // Confirm exits the MIDlet directly and back returns to the main menu.
                if (key == -6) {
                    midlet.exit();// 退出应用
                } else if (key == -7) {
                    state = 3;// 返回主菜单
                }
                return;
            case 10: // 重新开始确认
                if (key == -6) {
                    // Archive slot 1 is cleared before play starts, and continueGame false tells
                    // the scene to start fresh rather than load.
                    RecordArchive.clearArchiveRecord((byte) 1);// 清除存档
                    game.scene.continueGame = false;// 新游戏
                    game.renderer.clear();
                    GameCanvas.beginTransition(GameCanvas.STATE_PLAY);// 切换
                } else if (key == -7) {
                    state = 3;// 返回主菜单
                    game.renderer.clear();
                }
                return;
            case 9: // 无存档提示
                if (key == -7) {
                    state = 3;// 返回主菜单
                }
                return;
            case 8: // 动画
                if (key == -7) {
                    state = 2;// 返回标题画面
                }
                return;
            case 7: // 更多游戏
                if (key == -7) {
                    state = 3;// 返回主菜单
                } else if (key == -6) {
                    midlet.openLink(GameCanvas.dataStrings[1]);
                    midlet.exit();// 退出应用
                }
                return;
            case 6: // 关于信息
                if (key == -7) {
                    state = 3;
                } else if (key == 50 || key == 1) {
                    game.renderer.prevPage();// 上一页
                } else if (key == 56 || key == 6) {
                    game.renderer.nextPage();// 下一页
                }
                return;
            case 5: // 帮助文档
                if (key == -7) {
                    state = 3;
                } else if (key == 50 || key == 1) {
                    game.renderer.prevPage();
                } else if (key == 56 || key == 6) {
                    game.renderer.nextPage();
                }
                return;
            case 4: // 音乐设置
                if (key == -7) {
                    state = 3;
                } else if (key == -6) {
                    // Only the flag flips here; drawMusicSetting shows the new value on the next
                    // paint.
                    GameCanvas.musicWanted = !GameCanvas.musicWanted;// 切换音乐开关
                }
                return;
            case 3: // 主菜单
                handleMenuKey(key);// 按键处理主菜单
                return;
            case 2: // 标题画面，任意键进入主菜单
                state = 3;
                // Slot 1's first byte equal to -1 means no save, so the cursor starts on index 0
                // (new game); otherwise it starts on index 1 (continue); both indices hold those
                // options in either menuOrder.
                if (RecordArchive.readArchiveRecord((byte) 1, 1)[0] == -1) {
                    menuIndex = 0;// 无存档时默认选中第一项
                } else {
                    menuIndex = 1;
                }
                return;
            case 1: // 音乐选择
                handleMusicKey(key);
                return;
            case 14: // 版权声明界面
                handleCopyrightKey(key);
            default:
                return;
        }
    }

    /**
     * 处理菜单按键事件
     * @param key 按键码
     */
    private void handleMenuKey(int key) {
        byte selectedOption;
        // 52 is '4' and 2 is Canvas.LEFT; 54 ('6') and 5 (Canvas.RIGHT) move forward. With seven
        // entries, stepping back from index 0 goes to index 6.
        if (key == 52 || key == 2) {// 上一个
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (menuOrder.length - 1);
            }
            return;
        } else if (key == 54 || key == 5) {// 下一个
            menuIndex++;
            if (menuIndex >= menuOrder.length) {
                menuIndex = 0;
            }
            return;
        }
        // Confirm accepts '5' (53), Canvas.FIRE (8) or the left soft key (-6); any other key is
        // ignored.
        if (key == 53 || key == 8 || key == -6) {
            selectedOption = menuOrder[menuIndex];
            switch (selectedOption) {
                case 0: // 更多游戏
                    state = 7;
                    break;
                case 1:// 继续游戏
                    // The same -1 test as on the title screen decides between the no-save prompt
                    // and a transition with continueGame true.
                    byte[] record = RecordArchive.readArchiveRecord((byte) 1, 1);// 读取存档
                    if (record[0] == -1) {
                        state = 9;// 跳到无存档提示
                    } else {
                        game.scene.continueGame = true;// 继续游戏
                        game.renderer.clear();
                        GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
                    }
                    record = null;
                    break;
                case 2:// 新游戏
                    state = 10;
                    // Clearing here makes the next text screen lay out its own text instead of
                    // reusing the previous pages.
                    game.renderer.clear();
                    break;
                case 3:// 帮助
                    state = 5;
                    game.renderer.clear();
                    break;
                case 4:// 关于
                    state = 6;
                    game.renderer.clear();
                    break;
                case 7: // 音乐
                    state = 4;
                    break;
                case 8: // 退出
                    state = 11;
                    break;
                default:
                    break;
            }
        }
    }
    
    // key -6 左软键/确认 key -7 右软键/返回
    // 处理音乐选择界面的按键
    private void handleMusicKey(int key) {
        // Both answers set the music flag, drop the two prompt icons and go to the title; any
        // other key leaves the prompt up.
        if (key == -6) {
            GameCanvas.musicWanted = true;
            musicIconOn = null;// 释放图像资源
            musicIconOff = null;
            state = 2;
        } else if (key == -7) {
            GameCanvas.musicWanted = false;
            musicIconOn = null;
            musicIconOff = null;
            state = 2;
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * The numeric state fields mirror the literal values used by paint and handleKey; state is set
     * to 0 first, then chosen again below from firstRun.
     */
    public StateScreen() {
        unusedFlag = false;
        state = 0;
        frameCount = 0;
        stateSplash = 0;
        stateMusic = 1;
        stateTitle = 2;
        stateMainMenu = 3;
        stateMusicSetting = 4;
        stateHelp = 5;
        stateInfo = 6;
        stateMoreGames = 7;
        stateAnimation = 8;
        stateNoArchive = 9;
        stateRestart = 10;
        stateExitConfirm = 11;
        stateUnused = 12;
        this.stateBlank = 13;
        this.stateCopyright = 14;

        if (firstRun) {
            state = 0;// 启动画面
            firstRun = false;
        } else {
            state = 3;// 主菜单
        }
    }

    /**
     * 绘制当前状态对应的界面
     * @param graphics 图形对象
     */
    public void paint(Graphics graphics) {
        // Dispatches on state without changing it, except where a draw method advances it
        // mid-frame (splash, animation).
        switch (state) {
            case 0: // 启动画面
                drawSplash(graphics); 
                break;
            case 1: // 音乐选择
                drawMusic(graphics);
                break;
            case 2: // 标题画面
                drawTitle(graphics);
                break;
            case 3: // 主菜单
                drawMainMenu(graphics);
                break;
            case 4: // 音乐设置
                drawMusicSetting(graphics);
                break;
            case 5: // 帮助
                drawHelp(graphics);
                break;
            case 6: // 关于
                drawInfo(graphics);
               break;
            case 7: // 更多游戏
                drawMoreGames(graphics);
                break;
            case 8: // 动画
                drawAnimation(graphics);
                break;
            case 9: // 无存档
                drawNoArchive(graphics);
                break;
            case 10: // 重新开始提示
                drawRestartPrompt(graphics);
                break;
            case 11: // 退出确认
                drawExitConfirm(graphics);
                break;
            case 13: // 空白界面
                drawBlank(graphics);
                break;
            case 14: // 版权声明界面
                this.drawCopyright(graphics);
            default:
                break;
        }
    }

    public void drawCopyright(Graphics graphics) {
        String rights;

        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);// 黑色背景
        graphics.setColor(16777215);
        graphics.drawString("版权声明", (GameCanvas.screenWidth >> 1), 10, 17);// 标题
        rights = "您正在使用的应用程序由星河互动工作室开"
                + "发，并拥有其全部知识产权和版权。此应用程序"
                + "为演示版本，只提供于合作伙伴演示使用，任何"
                + "未经本公司授权的传播和使用行为，本公司都将"
                + "追究其相关的法律责任。";

        // 文本区高度取25的整数倍
        if (game.renderer.isEmpty()) {
           // Height is rounded down to a multiple of 25: on a 320-pixel screen (320 - 50) / 25 *
           // 25 = 10 * 25 = 250.
           game.renderer.setText(
                    rights, GameCanvas.screenWidth - 20,
                    (GameCanvas.screenHeight - 50) / 25 * 25, false, 0, 16777215);
        }

        // 绘制文本
        game.renderer.draw(graphics, 10, 30);

        // 显示页码
        if (game.renderer.getPageCount() > 1) {
            int currentSeq = game.renderer.getPage();
            int totalSeqs = game.renderer.getPageCount();
             graphics.drawString(currentSeq + " / " + totalSeqs,
                    GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
        }

        GameCanvas.drawSoftKeys(graphics, GameCanvas.LABEL_YES, GameCanvas.LABEL_NO, 16777215);
    }

    public void handleCopyrightKey(int key) {
        // Page keys match the help screen; confirm clears the renderer and moves to the music
        // prompt, and back exits the MIDlet.
        if (key == 50 || key == 1) {
            game.renderer.prevPage();// 上一页
        } else if (key == 56 || key == 6) {
            game.renderer.nextPage();// 下一页
        } else if (key == -6 || key == 8 || key == 53) {// 确定
            state = 1;// 进入音乐选择
            game.renderer.clear();
        } else if (key == -7) {
            midlet.exit();// 退出应用
        }
    }
}
