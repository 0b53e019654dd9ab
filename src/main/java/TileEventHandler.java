import engine.res.text.table.MessageTable;
import engine.world.Camera;
import engine.view.PanelView;

public class TileEventHandler extends PanelView {
    private GameCanvas game;

    // ----------------------------------------------------------------------
    // 构造方法
    // ----------------------------------------------------------------------
    public TileEventHandler(boolean set, GameCanvas game) {
        super(set);
        this.game = game;
    }

    // ----------------------------------------------------------------------
    // 面板视觉事件
    // ----------------------------------------------------------------------
    public void onShow() {

    }

    public void onHide() {

    }

    // ----------------------------------------------------------------------
    // 事件
    // ----------------------------------------------------------------------
    public void onUpdate() {
    }

    /**
     * 更新特效动作
     *
     * @param M 特效索引
     */
    public void update(int M) {
        // 休止 特效框架
        if (!isAnimating(M) && getId(M) != 125 && getId(M) != 55) {
            setFinished(M, true);
        }
        // 动作
        switch (getId(M)) {
            case 50: {
                if (getArgX(M) != 0) {
                    setVelocity(M,
                            (byte) game.hud.getVelocityX(getArgX(M)),
                            (byte) game.hud.getVelocityY(getArgX(M)));

                } else if (getArgY(M) != 0) {
                    setVelocity(M,
                            (byte) game.stage.getVelocityX(getArgY(M)),
                            (byte) game.stage.getVelocityY(getArgY(M)));

                }
                break;
            }

            case 54: {
                if (game.stage.getHitWidth(0) != 0 && game.stage.getHitHeight(0) == 0) {
                    setFinished(M, true);
                }
                if (game.stage.getType(0) != getArgX(M)) {
                    setFinished(M, true);
                }
                break;
            }
            case 55: {
                if (getType(M) != 8 && getType(M) != 10) {
                    if (GameUtils.boxesOverlap(
                            getX(M) + getBoxX(M),
                            getY(M) + getBoxY(M),
                            getBoxWidth(M), // 底
                            getBoxHeight(M), // 高
                            game.stage.getX(0) + game.stage.getBoxX(0),
                            game.stage.getY(0) + game.stage.getBoxY(0),
                            game.stage.getBoxWidth(0), // 底
                            game.stage.getBoxHeight(0) // 高
                    )) {
                        game.scene.showMessage(MessageTable.get(getType(M), 1));
                        game.scene.skillGrid.addItem(getType(M), 1);
                        setFinished(M, true);
                        game.stage.checkTutorial();
                    }
                    break;
                }
                setPosition(M,
                        game.stage.getX(0),
                        game.stage.getY(0));
                break;
            }
            case 58: {
                game.scene.cameraLocked = true;
                game.scene.cameraTimer++;
                setPosition(M,
                        Camera.getX() + GameCanvas.screenWidth / 2,
                        Camera.getY() + GameCanvas.screenHeight / 2);
                break;
            }
            case 125: {
                setPosition(M,
                        game.stage.getX(0) + getArgX(M),
                        game.stage.getY(0) + getArgY(M));
                break;
            }
            case 202: {
                if (game.stage.getType(0) == 7) {
                    setPosition(M, -100, -100); // 隐藏
                } else {
                    setPosition(M,
                            game.stage.getX(0),
                            game.stage.getY(0));
                }
                if (GameUtils.hasElapsed(game.stage.lastSkillTime, 10000)) {
                    setFinished(M, true);
                }
                break;
            }
            case 203: {
                setPosition(M,
                        game.stage.getX(0),
                        game.stage.getY(0) - 40);
                break;
            }
        }
        // 持续伤害
        if (game.stage.getBoxWidth(0) != 0 && game.stage.getBoxHeight(0) != 0
                && !StoryScene.running) {
            short hitW = getHitWidth(M);
            short hitH = getHitHeight(M);
            if ((hitW | hitH) != 0
                    && GameUtils.boxesOverlap(
                    getX(M) + getHitX(M),
                    getY(M) + getHitY(M),
                    hitW,
                    hitH,
                    game.stage.getX(0) + game.stage.getBoxX(0),
                    game.stage.getY(0) + game.stage.getBoxY(0),
                    game.stage.getBoxWidth(0), // 底
                    game.stage.getBoxHeight(0) // 高
            ) && game.stage.idleTicks == 0
            ) {
                // 实际值
                final int dmg = getArgX(M) + GameUtils.approachValue(-10, 10); // 修正
                if (GameUtils.hasElapsed(game.stage.lastSkillTime, 10000)) {
                    // 主参数
                    game.stage.health -= dmg;

                    game.stage.addCharge();
                    // 效果参数
                    game.scene.addDamageNumber(
                            100,
                            dmg,
                            0x000000);
                    // 伤害特效
                    spawnEffect(
                            game.stage.getX(0) + game.stage.getBoxX(0) + GameUtils.approachValue(0, game.stage.getBoxWidth(0)),
                            game.stage.getY(0) + game.stage.getBoxY(0) + GameUtils.approachValue(0, game.stage.getBoxHeight(0)),
                            50,
                            0,
                            0,
                            GameUtils.approachValue(0, 2) == 0,
                            "",
                            0,
                            1,
                            0,
                            0);

                    switch (game.stage.health <= 0 ? 1 : 0) { // 死亡作为条件判定
                        case 0:
                            switch (getId(M)) {
                                case 102: {
                                    game.stage.resetAction(13);
                                    setFinished(M, true);
                                    break;
                                }
                                case 120: {
                                    switch (getType(M)) {
                                        default: {
                                            break;
                                        }
                                        case 1:
                                            game.stage.resetAction(13);
                                            break;
                                        case 2:
                                            game.stage.resetAction(10);
                                            break;
                                    }
                                    break;
                                }
                                case 121: {
                                    game.stage.resetAction(10);
                                    break;
                                }
                                case 122: {
                                    game.stage.resetAction(10);
                                    break;
                                }
                            }
                            if (isFlipped(M)) {
                                game.stage.setFlipped(0, true);
                            } else {
                                game.stage.setFlipped(0, false);
                            }
                            break;
                        case 1: {
                            if (StoryScene.running == true) {
                                // 不会死亡
                                game.stage.health = 1;
                            } else {
                                game.stage.resetAction(12);
                            }
                            break;
                        }
                    }
                } else {
                    game.stage.health += dmg / 2;
                    if (game.stage.health > game.stage.maxHealth) {
                        game.stage.health = game.stage.maxHealth;
                    }
                }
            }
        }
        // 播放影像更新
        updateAnimation(M);
    }

    // 终止时
    public void handleEvent(int M) {
        switch (getId(M)) {
            case 50:
            case 51:
            case 53:
            case 121:
            case 126:
            case 203:
            case 205:
                setFinished(M, true);
                break;
            case 55: {
                if (getType(M) == 8 || getType(M) == 10) {
                    setFinished(M, true);
                }
                break;
            }
            case 58: {
                game.scene.cameraLocked = false;
                game.scene.cameraTimer = 0;
                setFinished(M, true);
                break;
            }
            case 122: {
                if (getType(M) == 2) {
                    setFinished(M, true);
                }
                if (getVariant(M) == 1) {
                    setY(M, getY(M) - 10);
                } else if (getVariant(M) == 2) {
                    setY(M, getY(M) + 30);
                }
                break;
            }
        }
    }

    // 生成特效
    public void spawnEffect(
            int eid,
            int layer,
            int life,
            int side,
            int animX,
            boolean fadeout,
            String text,
            int color,
            int size,
            int time,
            int shock
    ) {
        setEffectColor(
                addEffect(eid, layer, (short) life, (byte) side, (byte) animX, fadeout, text, (byte) color, (byte) size, (byte) time, (short) shock),
                (short) color);
    }
}
