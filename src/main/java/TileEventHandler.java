/*
 * Drives the effect slots kept by the PanelView base. update runs once per slot: it first ends
 * slots whose animation has stopped, then applies per-id behaviour, then applies contact damage to
 * object 0 of game.stage, and finally advances the animation. handleEvent holds the per-id actions
 * taken when a slot terminates, including releasing the camera lock that id 58 sets in update.
 * spawnEffect adds a slot through addEffect, and update uses it to place hit effects.
 */
import engine.res.text.table.MessageTable;
import engine.world.Camera;
import engine.view.PanelView;

public class TileEventHandler extends PanelView {
    private GameCanvas game;

    // ----------------------------------------------------------------------
    // 构造方法
    // ----------------------------------------------------------------------
    public TileEventHandler(boolean visible, GameCanvas game) {
        super(visible);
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
     * @param slot 特效索引
     */
    public void update(int slot) {
        // 休止 特效框架
        if (!isAnimating(slot) && getId(slot) != 125 && getId(slot) != 55) {
            // Ids 125 and 55 are kept alive when their animation ends; any other id is marked
            // finished once it stops animating.
            setFinished(slot, true);
        }
        // 动作
        switch (getId(slot)) {
            case 50: {
                // A nonzero argX takes the velocity from the hud entry at that index; otherwise a
                // nonzero argY takes it from game.stage, and with both zero the velocity is
                // unchanged. The hit effects spawned below use argY 1, so they take stage entry
                // 1's velocity.
                if (getArgX(slot) != 0) {
                    setVelocity(slot,
                            game.hud.getVelocityX(getArgX(slot)),
                            game.hud.getVelocityY(getArgX(slot)));

                } else if (getArgY(slot) != 0) {
                    setVelocity(slot,
                            game.stage.getVelocityX(getArgY(slot)),
                            game.stage.getVelocityY(getArgY(slot)));

                }
                break;
            }

            case 54: {
                // Ends when stage object 0 has a hit width but no hit height, or when its type
                // differs from argX.
                if (game.stage.getHitWidth(0) != 0 && game.stage.getHitHeight(0) == 0) {
                    setFinished(slot, true);
                }
                if (game.stage.getType(0) != getArgX(slot)) {
                    setFinished(slot, true);
                }
                break;
            }
            case 55: {
                // Types 8 and 10 follow stage object 0. Other types stay in place; once their box
                // overlaps that object's box, they show message row 1 for the type, add one of the
                // type to skillGrid and end.
                if (getType(slot) != 8 && getType(slot) != 10) {
                    if (GameUtils.boxesOverlap(
                            getX(slot) + getBoxX(slot),
                            getY(slot) + getBoxY(slot),
                            getBoxWidth(slot), // 底
                            getBoxHeight(slot), // 高
                            game.stage.getX(0) + game.stage.getBoxX(0),
                            game.stage.getY(0) + game.stage.getBoxY(0),
                            game.stage.getBoxWidth(0), // 底
                            game.stage.getBoxHeight(0) // 高
                    )) {
                        game.scene.showMessage(MessageTable.get(getType(slot), 1));
                        game.scene.skillGrid.addItem(getType(slot), 1);
                        setFinished(slot, true);
                        game.stage.checkTutorial();
                    }
                    break;
                }
                setPosition(slot,
                        game.stage.getX(0),
                        game.stage.getY(0));
                break;
            }
            case 58: {
                // While this effect lives the camera stays locked, cameraTimer counts frames, and
                // the effect sits at the screen centre in world coordinates; handleEvent undoes
                // the lock and the timer.
                game.scene.cameraLocked = true;
                game.scene.cameraTimer++;
                setPosition(slot,
                        Camera.getX() + GameCanvas.screenWidth / 2,
                        Camera.getY() + GameCanvas.screenHeight / 2);
                break;
            }
            case 125: {
                // Follows stage object 0 at the offset held in argX/argY.
                setPosition(slot,
                        game.stage.getX(0) + getArgX(slot),
                        game.stage.getY(0) + getArgY(slot));
                break;
            }
            case 202: {
                if (game.stage.getType(0) == 7) {
                    // While stage object 0 has type 7, the effect is parked off-screen at
                    // (-100,-100) instead of following it.
                    setPosition(slot, -100, -100); // 隐藏
                } else {
                    setPosition(slot,
                            game.stage.getX(0),
                            game.stage.getY(0));
                }
                // Lasts until 10 seconds after game.stage.lastSkillTime, the same window the
                // damage code below checks.
                if (GameUtils.hasElapsed(game.stage.lastSkillTime, 10000)) {
                    setFinished(slot, true);
                }
                break;
            }
            case 203: {
                setPosition(slot,
                        game.stage.getX(0),
                        game.stage.getY(0) - 40);
                break;
            }
        }
        // 持续伤害
        if (game.stage.getBoxWidth(0) != 0 && game.stage.getBoxHeight(0) != 0
                && !StoryScene.running) {
            // Contact damage needs a nonzero box on stage object 0 and no running story scene.
            short hitW = getHitWidth(slot);
            short hitH = getHitHeight(slot);
            // A slot with zero hit width and height has no hit area, and the hit counts only while
            // idleTicks is 0.
            if ((hitW | hitH) != 0
                    && GameUtils.boxesOverlap(
                    getX(slot) + getHitX(slot),
                    getY(slot) + getHitY(slot),
                    hitW,
                    hitH,
                    game.stage.getX(0) + game.stage.getBoxX(0),
                    game.stage.getY(0) + game.stage.getBoxY(0),
                    game.stage.getBoxWidth(0), // 底
                    game.stage.getBoxHeight(0) // 高
            ) && game.stage.idleTicks == 0
            ) {
                // 实际值
                final int dmg = getArgX(slot) + GameUtils.approachValue(-10, 10); // 修正
                // Damage is argX varied by approachValue(-10, 10), so -10 to +9; argX 30 deals 20
                // to 39. It only hurts once 10 seconds have passed since lastSkillTime. Inside
                // that window, half of it is added to health instead.
                if (GameUtils.hasElapsed(game.stage.lastSkillTime, 10000)) {
                    // 主参数
                    game.stage.health -= dmg;

                    // Each damaging hit adds charge, shows the damage number and spawns hit effect
                    // 50 at a random point inside the box of stage object 0, flipped about half
                    // the time.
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

                    // Splits on whether health fell to 0 or below. On survival, the reaction
                    // action depends on the effect id (and on the type for 120), and stage object
                    // 0 turns to the effect's flip state.
                    switch (game.stage.health <= 0 ? 1 : 0) { // 死亡作为条件判定
                        case 0:
                            switch (getId(slot)) {
                                case 102: {
                                    game.stage.resetAction(13);
                                    setFinished(slot, true);
                                    break;
                                }
                                case 120: {
                                    switch (getType(slot)) {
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
                            if (isFlipped(slot)) {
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
                    // Integer halving: dmg 25 restores 12, capped at maxHealth.
                    game.stage.health += dmg / 2;
                    if (game.stage.health > game.stage.maxHealth) {
                        game.stage.health = game.stage.maxHealth;
                    }
                }
            }
        }
        // 播放影像更新
        updateAnimation(slot);
    }

    // 终止时
    public void handleEvent(int slot) {
        // Ids listed here end on termination; 55 ends only for the following types 8 and 10, and
        // 122 only for type 2.
        switch (getId(slot)) {
            case 50:
            case 51:
            case 53:
            case 121:
            case 126:
            case 203:
            case 205:
                setFinished(slot, true);
                break;
            case 55: {
                if (getType(slot) == 8 || getType(slot) == 10) {
                    setFinished(slot, true);
                }
                break;
            }
            case 58: {
                game.scene.cameraLocked = false;
                game.scene.cameraTimer = 0;
                setFinished(slot, true);
                break;
            }
            case 122: {
                if (getType(slot) == 2) {
                    setFinished(slot, true);
                }
                // Variant 1 moves the slot up by 10 and variant 2 down by 30, whether or not it
                // was marked finished above.
                if (getVariant(slot) == 1) {
                    setY(slot, getY(slot) - 10);
                } else if (getVariant(slot) == 2) {
                    setY(slot, getY(slot) + 30);
                }
                break;
            }
        }
    }

    // 生成特效
    public void spawnEffect(
            int x,
            int y,
            int id,
            int variant,
            int phase,
            boolean flip,
            String text,
            int argX,
            int argY,
            int action,
            int level
    ) {
        // addEffect takes argX as a byte, so the full value is written again as a short on the new
        // slot; 200, for example, would otherwise wrap to -56.
        setArgX(
                addEffect(x, y, (short) id, (byte) variant, (byte) phase, flip, text, (byte) argX, (byte) argY, (byte) action, (short) level),
                (short) argX);
    }
}
