/*
 * Runs every per-slot entity on this panel each tick: enemies (ids 101–103), bosses (110–112) and
 * objects (ids 10 and 11). Their hp, damage and reach come from a stat table that onLoad reads.
 * update(i) runs the id-specific AI first, then tests hits both ways against the stage's player
 * slot 0 and its extra slots 3–5, then moves and animates the slot. Per-slot state sits in
 * parallel arrays indexed by slot, but moveDir and pendingDrop are single fields shared by all
 * slots. Kills feed wave counters, achievements, experience and story triggers on the shared
 * GameCanvas.
 */
import engine.core.data.SaveStore;
import engine.data.table.stats.StatTable;
import engine.world.Camera;
import engine.view.PanelView;

/**
 * A panel whose slots are entities: the inherited per-slot getters (getX, getType, getId and the
 * rest) are read by slot index, and the arrays below add combat and timing data per slot.
 */
public class HudPanel extends PanelView {
    private GameCanvas G;
    
    /**
     * Rows are stat templates; it is null until onLoad runs, so onCreate and every getter at the
     * bottom need onLoad to have run first.
     */
    public StatTable stats = null;
    /**
     * Per-slot columns as used here: 0 is the Y saved at launch (landing height), 1 the box bottom
     * at launch, 2 horizontal reach, 3 vertical reach, 4 hp, 5 damage dealt. An hp of -1000 marks
     * a blinking slot and -2000 a finished blink.
     */
    public int[][] data;
    /**
     * Time in ms of each slot's last decision in chasePlayer; updateMovement also restamps it when
     * a walker stops.
     */
    public long[] lastMoveTime;
    /**
     * Length of the current decision window, which also tags the behaviour: 1000 (defaultDelay) or
     * 2000 idle or attack cadence, 3000 walk toward the player, 4000 walk in moveDir.
     */
    public long[] moveDelay;
    /**
     * Visibility phase, flipped on each updateBlink call while the slot's hp holds -1000.
     */
    public boolean[] blinkOn;
    /**
     * Start of the blink; updateBlink ends it 1000 ms later.
     */
    public long[] blinkTime;
    private final long defaultDelay = 1000;
    /**
     * Direction code for 4000 ms wanders: 1 is negative Y, 2 positive Y, 3 negative X, 4 positive
     * X. One field serves all slots, so the last slot to pick a direction sets it for every
     * wanderer.
     */
    private byte moveDir;
    /**
     * Largest Y difference between player and slot at which the player's own slot 0 hitbox can
     * land a hit, unless the slot is in type 7.
     */
    private final byte maxVerticalGap = 40;
    /**
     * castRing sets it to 1; handleEvent consumes it for boss 112 in type 6.
     */
    private byte pendingDrop;
    /**
     * Kills counted toward achievement tiers; resetState does not clear it.
     */
    public int killCount;

    public HudPanel(boolean active, GameCanvas g) {
        super(active);
        // Kept so every routine can reach the stage, scene, controls and resource manager.
        G = g;
    }

    public void onLoad() {
        stats = new StatTable("/stats.txt");
    }

    /**
     * Clears the per-slot arrays and moveDir but keeps stats, killCount and pendingDrop. The
     * arrays must be set again before update, handleEvent, onCreate or updateBlink index them.
     */
    public void resetState() {
        data = null;
        lastMoveTime = null;
        moveDelay = null;
        blinkOn = null;
        blinkTime = null;
        moveDir = 0;
    }

    public void onUnload() {
    }

    /**
     * Per-tick entry for slot i. AI is skipped while StoryScene.running, but updateState and the
     * four common steps still run, so hits, movement and animation go on during story scenes.
     */
    public void update(int i) {
        switch (getId(i)) {
            case 101:
                if (!StoryScene.running) {
                    updateAttack(i);
                }
                break;
            case 102:
                if (!StoryScene.running) {
                    updateAttack(i);
                    // Type 2 is what updateAttack requests after a chase ends in reach; while its
                    // hitbox has height, id 102 also spawns effect 102 each tick, carrying its
                    // column 5 damage.
                    if (getType(i) == 2 && getHitHeight(i) != 0) {
                        G.controls.spawnEffect(getX(i), getY(i), 102, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 8, 0);
                    }
                }
                break;
            case 103:
                if (!StoryScene.running) {
                    updateAttack(i);
                }
                break;
            case 110:
                if (!StoryScene.running) {
                    castSpread(i);
                }
                // Runs even during story scenes, so a boss at zero hp still settles into its final
                // mode.
                updateState(i);
                break;
            case 111:
                if (!StoryScene.running) {
                    castBurst(i);
                }
                updateState(i);
                break;
            case 112:
                if (!StoryScene.running) {
                    castRing(i);
                }
                updateState(i);
                break;
        }

        // Hits are resolved in both directions before updateMovement, so collision uses the
        // positions held at the start of this step.
        tryHeroAttack(i);
        tryEnemyAttack(i);
        updateMovement(i);
        updateAnimation(i);
    }

    /**
     * Player-to-slot damage. Only a living slot (hp above 0) with a non-empty body box can be hit.
     * Stage slot 0 also needs the Y gap under maxVerticalGap unless the slot is type 7; slots 3–5
     * are tested only while not free, and without the Y test. hp is checked again before each
     * source, so a slot killed by one source is not hit by the next in the same tick.
     */
    private void tryHeroAttack(int i) {
        if (data[i][4] > 0) {
            if (getBoxWidth(i) != 0 && getBoxHeight(i) != 0) {
                short w = G.stage.getHitWidth(0);
                short h = G.stage.getHitHeight(0);
                // Example: player Y 200 and slot Y 230 give a gap of 30, under 40, so the boxes
                // are tested; at slot Y 245 the gap is 45 and no hit lands unless the slot is type
                // 7.
                if (w != 0 && h != 0 && (Math.abs(G.stage.getY(0) - getY(i)) < maxVerticalGap || getType(i) == 7) &&
                        GameUtils.boxesOverlap(G.stage.getX(0) + G.stage.getHitX(0), G.stage.getY(0) + G.stage.getHitY(0), w, h,
                        getX(i) + getBoxX(i), getY(i) + getBoxY(i), getBoxWidth(i), getBoxHeight(i))) {
                    applyHit(i);
                }
                if (data[i][4] > 0 && !G.stage.isFree(3)) {
                    w = G.stage.getHitWidth(3);
                    h = G.stage.getHitHeight(3);
                    if (GameUtils.boxesOverlap(G.stage.getX(3) + G.stage.getHitX(3), G.stage.getY(3) + G.stage.getHitY(3), w, h,
                            getX(i) + getBoxX(i), getY(i) + getBoxY(i), getBoxWidth(i), getBoxHeight(i))) {
                        applyHit(i);
                        // Only slot 3 is marked finished after connecting; slots 4 and 5 are not
                        // marked here and can overlap again on later ticks.
                        G.stage.setFinished(3, true);
                    }
                }
                if (data[i][4] > 0 && !G.stage.isFree(4)) {
                    w = G.stage.getHitWidth(4);
                    h = G.stage.getHitHeight(4);
                    if (GameUtils.boxesOverlap(G.stage.getX(4) + G.stage.getHitX(4), G.stage.getY(4) + G.stage.getHitY(4), w, h,
                            getX(i) + getBoxX(i), getY(i) + getBoxY(i), getBoxWidth(i), getBoxHeight(i))) {
                        applyHit(i);
                    }
                }
                if (data[i][4] > 0 && !G.stage.isFree(5)) {
                    w = G.stage.getHitWidth(5);
                    h = G.stage.getHitHeight(5);
                    if (GameUtils.boxesOverlap(G.stage.getX(5) + G.stage.getHitX(5), G.stage.getY(5) + G.stage.getHitY(5), w, h,
                            getX(i) + getBoxX(i), getY(i) + getBoxY(i), getBoxWidth(i), getBoxHeight(i))) {
                        applyHit(i);
                    }
                }
            }
        }
    }

    /**
     * Slot-to-player damage: the slot's hit box must overlap the player's body box, and the
     * player's idleTicks must be 0.
     */
    private void tryEnemyAttack(int i) {
        if (G.stage.getBoxWidth(0) != 0 && G.stage.getBoxHeight(0) != 0) {
            short w = getHitWidth(i);
            short h = getHitHeight(i);
            if (w != 0 && h != 0 && GameUtils.boxesOverlap(getX(i) + getHitX(i), getY(i) + getHitY(i), w, h,
                    G.stage.getX(0) + G.stage.getBoxX(0), G.stage.getY(0) + G.stage.getBoxY(0), G.stage.getBoxWidth(0), G.stage.getBoxHeight(0)) && G.stage.idleTicks == 0) {
                // Damage is column 5 plus approachValue(-10, 10); for example 30 with an offset of
                // -4 gives 26.
                int dmg = G.hud.data[i][5] + GameUtils.approachValue(-10, 10);
                // Within 10000 ms of lastSkillTime the blow heals the player by half instead,
                // capped at maxHealth: 26 damage heals 13 with integer division.
                if (!GameUtils.hasElapsed(G.stage.lastSkillTime, 10000)) {
                    G.stage.health += dmg / 2;
                    if (G.stage.health > G.stage.maxHealth) {
                        G.stage.health = G.stage.maxHealth;
                    }
                } else {
                    G.stage.health -= dmg;
                    G.stage.addCharge();
                    G.scene.addDamageNumber(100, dmg, 0);                   // 100 - player
                    G.controls.spawnEffect(G.stage.getX(0) + G.stage.getBoxX(0) + GameUtils.approachValue(0, G.stage.getBoxWidth(0)), G.stage.getY(0) + G.stage.getBoxY(0) + GameUtils.approachValue(0, G.stage.getBoxHeight(0)),
                            50, 0, 0, GameUtils.approachValue(0, 2) == 0, "", 0, 1, 0, 0);
                    if (G.stage.health <= 0) {
                        // At zero health the player takes action 12; otherwise only player types
                        // below 6 react, with action 10 when approachValue(0, 100) is under 20 and
                        // action 13 otherwise.
                        G.stage.resetAction(12);
                    } else if (G.stage.getType(0) < 6) {
                        if (GameUtils.approachValue(0, 100) < 20) {
                            G.stage.resetAction(10);
                        } else {
                            G.stage.resetAction(13);
                        }
                        // Turns the player toward the attacker; equal X leaves the facing
                        // unchanged.
                        if (getX(i) > G.stage.getX(0)) {
                            G.stage.setFlipped(0, false);
                        } else if (getX(i) < G.stage.getX(0)) {
                            G.stage.setFlipped(0, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one player hit to slot i, picks the slot's reaction, and pays out kill rewards when
     * hp drops to 0 or below.
     */
    private void applyHit(int i) {
        G.scene.addHit();
        G.stage.addCharge();
        // Base damage is the player's attack plus approachValue(-10, 10).
        int dmg = G.stage.attack + GameUtils.approachValue(-10, 10);
        data[i][4] -= dmg;
        G.controls.spawnEffect(getX(i) + getBoxX(i) + GameUtils.approachValue(0, getBoxWidth(i)), getY(i) + getBoxY(i) + GameUtils.approachValue(0, getBoxHeight(i)),
                50, 0, 0, GameUtils.approachValue(0, 2) == 0, "", i, 0, 0, 0);
        boolean crit = false;
        // A crit subtracts the same damage a second time and reports the doubled figure: attack 50
        // with an offset of +3 removes 53, then 53 more, and shows 106.
        if (GameUtils.approachValue(0, 100) < G.stage.critChance) {
            G.startShake(2);
            crit = true;
            data[i][4] -= dmg;
            dmg = 2 * dmg;
            G.scene.critCount++;
        }
        G.scene.addDamageNumber(i, dmg, crit ? 1 : 0);
        // Ids 110 and up are bosses. Death sets bossDefeated and starts a story chosen by id, and
        // for 111 by level; 111 on levels other than 7 and 20 starts none.
        if (getId(i) >= 110) {
            if (data[i][4] <= 0) {
                G.scene.bossDefeated = true;
                G.controls.spawnEffect(getX(i), getY(i) + getBoxY(i) + getBoxHeight(i) / 2, 53, 0, 0, isFlipped(i), "", 0, 0, 0, 0);
                switch (getId(i)) {
                    case 110:
                        G.resourceManager.startStory("win");
                        break;
                    case 111:
                        switch (G.scene.level) {
                            case 7:
                                G.resourceManager.startStory("boss111");
                                break;
                            case 20:
                                G.resourceManager.startStory("boss20");
                                break;
                        }
                        break;
                    case 112:
                        G.resourceManager.startStory("boss25");
                        break;
                }
            }
            if (getType(i) != 2) {
                setMode(i, 3, 0);
            }
            // On level 3 the water story starts once boss hp is at or under a third of template
            // 15's hp; for example, an hp of 900 gives a threshold of 300.
            if (G.scene.level == 3 && data[i][4] <= getHp(15) / 3 && !StoryScene.running) {
                G.resourceManager.startStory("water");
            }
        } else if (getId(i) > 100) {
            // Regular enemies: a living type 7 slot stays in mode 7 with argument 1; otherwise the
            // player's type decides. Player types 6 and 8 launch a living enemy only when stage
            // slot 1 has a box. Types 4 and 7 launch it even at zero hp. Launching saves the
            // current Y in column 0 and the box bottom in column 1 for updateMovement.
            if (getType(i) == 7) {
                if (data[i][4] > 0) {
                    setMode(i, 7, 1);
                }
            } else if (G.stage.getType(0) == 6 || G.stage.getType(0) == 8) {
                if (data[i][4] <= 0) {
                    setMode(i, 4, 0);
                } else if (G.stage.getBoxWidth(1) != 0) {
                    data[i][0] = getY(i);
                    data[i][1] = getY(i) + getBoxY(i) + getBoxHeight(i);
                    setMode(i, 7, 0);
                } else {
                    setMode(i, 3, 0);
                }
            } else if (G.stage.getType(0) == 4 || G.stage.getType(0) == 7) {
                data[i][0] = getY(i);
                data[i][1] = getY(i) + getBoxY(i) + getBoxHeight(i);
                setMode(i, 7, 0);
            } else if (data[i][4] <= 0) {
                setMode(i, 4, 0);
            } else {
                setMode(i, 3, 0);
            }
        }

        // Kill handling runs after the reaction above, so a launched enemy at zero hp is rewarded
        // now and lands later.
        if (data[i][4] <= 0) {
            if (getId(i) > 100) {
                // The loop then moves enemyCount past each wave whose count is zero, never beyond
                // 2, so one kill can skip several emptied waves; the go arrow appears only outside
                // story scenes.
                G.scene.spawnCounts[G.scene.enemyCount]--;                                        //  removes one enemy of the current wave
                for (int j = G.scene.enemyCount; j < 2; j++) {
                    if (G.scene.spawnCounts[G.scene.enemyCount] == 0) {
                        G.scene.enemyCount++;
                        if (!StoryScene.running) {
                            G.scene.showGoArrow = true;
                        }
                    }
                }

                // An enemyCount of 2 means all waves are cleared; levels 16 and 12 then start
                // their end story.
                if (G.scene.enemyCount == 2) {
                    if (G.scene.level == 16) {
                        G.resourceManager.startStory("deathAll16");
                    } else if (G.scene.level == 12) {
                        G.resourceManager.startStory("deathAll12");
                    }
                }

                // Achievement tiers are skipped during story scenes and once achievement 8 is
                // held. 10 kills grant achievement 0; 100 grant 3 once 2 is held; 1000 grant 8
                // once 7 is held. Each grant sets pendingReward or adds a bonus and shows a
                // message.
                if (!StoryScene.running) {
                    G.stage.checkAchievements();
                    if (G.stage.achievements[8] == 0) {
                        killCount++;
                        if (G.stage.achievements[0] == 0) {
                            if (killCount >= 10) {
                                G.stage.achievements[0] = 1;
                                G.stage.pendingReward = 1;
                                G.scene.showMessage("获得奖励#r#t赤焰#r获得成就#r#t初入江湖");
                            }
                        } else if (G.stage.achievements[2] == 1 && G.stage.achievements[3] == 0) {
                            if (killCount >= 100) {
                                G.stage.achievements[3] = 1;
                                G.stage.pendingReward = 2;
                                G.scene.showMessage("获得奖励#r#t妖火枪#r获得成就#r#t技艺精湛");
                            }
                        } else if (G.stage.achievements[7] == 1 && killCount >= 1000) {
                            G.stage.achievements[8] = 1;
                            G.stage.addBonus(20);
                            G.scene.showMessage("获得成就#r#t五虎上将");
                        }
                    }
                }

                checkTipFor(i);
                int exp = 0;
                // Experience by slot level: 0 or 1 give 10, 2 gives 20, 3 gives 40, 4 gives 80, 5
                // gives 100, and any other level 0.
                switch (getLevel(i)) {
                    case 0:
                    case 1:
                        exp = 10;
                        break;
                    case 2:
                        exp = 20;
                        break;
                    case 3:
                        exp = 40;
                        break;
                    case 4:
                        exp = 80;
                        break;
                    case 5:
                        exp = 100;
                        break;
                }
                G.stage.addExp(exp);
            } else if (getId(i) == 10) {                          // spawn box 
                int skillId = -1;
                switch (getType(i)) {
                    case 3:
                        setMode(i, 4, 0);
                        skillId = 35;
                        break;
                    case 5:
                        setMode(i, 6, 0);
                        skillId = 27;
                        break;
                    case 11:
                        clearTiles(i);
                        setMode(i, 13, 0);
                        break;
                    case 15:
                        clearTiles(i);
                        setMode(i, 16, 0);
                        break;
                }
                if (skillId != -1) {
                    // The drop id is column 8 of row base plus level; for example, type 5 at level
                    // 2 reads row 29.
                    int dropId = getAttrA(skillId + getLevel(i), 0);            //returns items from boxes
                    G.controls.spawnEffect(getX(i), getY(i), 55, 0, 0, false, "", 0, 0, dropId, 0);            // spawns drop 
                }
            }
        }
    }

    /**
     * Walks the body box in tile-size steps from its top-left corner and sets each tile of value 1
     * to 0. setTile takes row then column, hence y before x. A box with width and height above
     * zero but under one tile is still probed once, at its corner.
     */
    private void clearTiles(int i) {
        for (int x = getX(i) + getBoxX(i); x < getX(i) + getBoxX(i) + getBoxWidth(i); x += GameCanvas.tileSize) {
            for (int y = getY(i) + getBoxY(i); y < getY(i) + getBoxY(i) + getBoxHeight(i); y += GameCanvas.tileSize) {
                if (Camera.getTileAt(x, y) == 1) {
                    Camera.setTile(y / GameCanvas.tileSize, x / GameCanvas.tileSize, (byte) 0);
                }
            }
        }
    }

    /**
     * Type 7 enemies probe only the line at the saved bottom edge (column 1). They land once Y
     * passes the saved launch Y (column 0): Y is clamped back, velocity is zeroed, and mode 4 or 6
     * follows by hp.
     */
    private void updateMovement(int i) {
        if (getType(i) == 7 && getId(i) > 100) {
            GameUtils.applyTileWalkBlock(this, i, getX(i) + getBoxX(i), data[i][1], getBoxWidth(i) + getX(i) + getBoxX(i), data[i][1], getVelocityX(i), getVelocityY(i), 1, 1);
            if (getY(i) > data[i][0]) {
                setY(i, data[i][0]);
                if (data[i][4] <= 0) {
                    setMode(i, 4, 0);
                } else {
                    setMode(i, 6, 0);
                }
                setVelocity(i, (byte) 0, (byte) 0);
            }
        } else {
            GameUtils.applyTileWalkBlock(this, i, getX(i) + getBoxX(i), getY(i) + getBoxY(i), getBoxWidth(i) + getX(i) + getBoxX(i), getBoxHeight(i) + getY(i) + getBoxY(i), getVelocityX(i), getVelocityY(i), 1, 3);
        }
        // A walker (type 1) that has stopped returns to mode 0 and starts a fresh 1000 ms window,
        // so chasePlayer waits before choosing again.
        if (getType(i) == 1 && getVelocityX(i) == 0 && getVelocityY(i) == 0) {
            setMode(i, 0, 0);
            lastMoveTime[i] = System.currentTimeMillis();
            moveDelay[i] = defaultDelay;
        }
    }

    /**
     * The checks are independent, so one call can apply more than one of them.
     */
    public void handleEvent(int i) {
        if (pendingDrop == 1 && getId(i) == 112 && getType(i) == 6) {
            setMode(i, 5, 0);
            pendingDrop = 0;
        }
        // Type 4 starts a blink: hp is set to the -1000 value that updateBlink scans for, timed
        // from now.
        if (getType(i) == 4) {   //        -------- blink begin
            data[i][4] = -1000;
            blinkTime[i] = System.currentTimeMillis();
        }
        if (getId(i) == 10) {
            switch (getType(i)) {
                case 4:
                case 6:
                case 12:
                case 16:
                    setVisible(i, true);
                    break;
                case 18:
                case 20:
                case 21:
                    // Types 18, 20 and 21 move to an X of approachValue(100, mapWidth - 100) and
                    // keep their Y.
                    setPosition(i, GameUtils.approachValue(100, Camera.mapWidth() - 100), getY(i));
                    break;
            }
        }
    }

    /**
     * Scans slots 0–29, so the arrays need at least 30 rows. Each call flips the visibility of
     * blinking slots. After 1000 ms hp becomes -2000, which stops the match and leaves the slot
     * visible.
     */
    public void updateBlink() {
        for (int i = 0; i < 30; i++) {
            if (data[i][4] == -1000) {
                blinkOn[i] = !blinkOn[i];
                if (blinkOn[i]) {
                    setVisible(i, true);
                } else {
                    setVisible(i, false);
                }
                if (GameUtils.hasElapsed(blinkTime[i], 1000)) {
                    data[i][4] = -2000;
                    setVisible(i, true);
                }

            }
        }
    }

    /**
     * Activation rule shared with the casters: an active slot whose group equals the current wave
     * index (enemyCount) moves from phase 0 to 1. Slots still in phase 0 do nothing else.
     */
    private void updateAttack(int i) {
        if (isActive(i) && G.scene.enemyCount == getGroup(i) && getPhase(i) == 0) {
            activate(i, (byte) 1);
        }
        if (getPhase(i) == 0) {
            return;
        }

        // chasePlayer returns true only for types 0 and 1, so both branches request mode 2
        // whenever the chase ends in reach.
        if (chasePlayer(i, data[i][2], data[i][3])) {
            if (getType(i) == 0) {                          //attack
                setMode(i, 2, 0);
            } else if (getType(i) != 2) {
                setMode(i, 2, 0);
            }
        }
    }

    /**
     * Boss 110, skipped while the player is type 6 or 8. approachValue(0, 3) selects one of three
     * options: mode 2 or 5 with no effect, mode 6 with effects 120 and 51, or mode 5 with the same
     * effects at other offsets. Effect X offsets change sign with the boss's facing.
     */
    private void castSpread(int i) {
        if (isActive(i) && G.scene.enemyCount == getGroup(i) && getPhase(i) == 0) {
            activate(i, (byte) 1);
        }
        if (getPhase(i) == 0) {
            return;
        }

        if (chasePlayer(i, data[i][2], data[i][3]) && G.stage.getType(0) != 6 && G.stage.getType(0) != 8) {
            int rand0 = GameUtils.approachValue(0, 3);
            int rand1;
            switch (rand0) {
                case 0:
                    rand1 = GameUtils.approachValue(0, 2);
                    switch (rand1) {
                        case 0:
                            setMode(i, 2, 0);
                            break;
                        case 1:
                            setMode(i, 5, 0);
                            break;
                    }
                    break;
                case 1:
                    setMode(i, 6, 0);
                    // Effects carry the boss's column 5 damage; an unflipped boss at X 300 places
                    // effect 120 at X 320, 80 above its Y.
                    G.controls.spawnEffect(getX(i) + (isFlipped(i) ? -20 : 20), getY(i) - 80, 120, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
                    G.controls.spawnEffect(getX(i), getY(i) - 68, 51, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
                    break;
                case 2:
                    setMode(i, 5, 0);
                    G.controls.spawnEffect(getX(i) + (isFlipped(i) ? 71 : -71), getY(i) - 42, 120, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 2, 0);
                    G.controls.spawnEffect(getX(i) + (isFlipped(i) ? -23 : 23), getY(i) - 74, 51, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Boss 111: once in reach it takes mode 2, and when approachValue(0, 2) is 0 it spawns effect
     * 121 at Y + 30 and effect 51 at Y - 41.
     */
    private void castBurst(int i) {
        if (isActive(i) && G.scene.enemyCount == getGroup(i) && getPhase(i) == 0) {
            activate(i, (byte) 1);
        }
        if (getPhase(i) == 0) {
            return;
        }

        if (chasePlayer(i, data[i][2], data[i][3]) && G.stage.getType(0) != 6 && G.stage.getType(0) != 8) {
            setMode(i, 2, 0);
            if (GameUtils.approachValue(0, 2) == 0) {
                G.controls.spawnEffect(getX(i) + (isFlipped(i) ? 60 : -60), getY(i) + 30, 121, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
                G.controls.spawnEffect(getX(i) + (isFlipped(i) ? -21 : 21), getY(i) - 41, 51, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
            }
        }
    }

    /**
     * Same pattern with effect 122; it also sets pendingDrop, which handleEvent later turns into
     * mode 5.
     */
    private void castRing(int i) {
        if (isActive(i) && G.scene.enemyCount == getGroup(i) && getPhase(i) == 0) {
            activate(i, (byte) 1);
        }
        if (getPhase(i) == 0) {
            return;
        }

        if (chasePlayer(i, data[i][2], data[i][3]) && G.stage.getType(0) != 6 && G.stage.getType(0) != 8) {
            setMode(i, 2, 0);
            if (GameUtils.approachValue(0, 2) == 0) {
                pendingDrop = 1;
                G.controls.spawnEffect(getX(i) + (isFlipped(i) ? 30 : -30), getY(i) - 25, 122, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
                G.controls.spawnEffect(getX(i) + (isFlipped(i) ? -18 : 18), getY(i) - 28, 51, 0, 0, isFlipped(i), "", G.hud.data[i][5], 0, 0, 0);
            }
        }
    }

    /**
     * Boss end pose: at hp 0 or below it takes mode 3 once bossDefeated is set, or mode 4 before
     * that; the type checks avoid requesting a mode again once the slot's type already matches it.
     */
    private void updateState(int i) {
        if (data[i][4] <= 0) {
            if (G.scene.bossDefeated) {
                if (getType(i) != 3) {
                    setMode(i, 3, 0);
                }
            } else if (getType(i) != 4) {
                setMode(i, 4, 0);
            }
        }
    }

    /**
     * Returns true when the slot should attack. Only types 0 and 1 decide. Inside the current
     * moveDelay window it only steers: in reach it faces the player, idles, and resets the delay
     * to 2000 for bosses or 1000 for enemies. Out of reach, a 3000 window walks toward the player,
     * 4000 walks in moveDir, and 1000 or 2000 idle. When the window ends it restamps lastMoveTime,
     * then either reports reach or picks the next delay.
     */
    private boolean chasePlayer(int i, int tolerateX, int tolerateY) {                  // returns if chasing done
        if (getType(i) > 1) {                    // only walk and idle chase
            return false;
        }
        if (!GameUtils.hasElapsed(lastMoveTime[i], moveDelay[i])) {
            int distance = G.stage.getX(0) - getX(i);
            int yDist = G.stage.getY(0) - getY(i);
            // Reach is a box: with reach 40 by 10, a player 35 to the right and 8 away in Y is in
            // reach, while one 45 to the right is not. The slot is flipped when the player is to
            // its right.
            if (Math.abs(distance) <= tolerateX && Math.abs(yDist) <= tolerateY) {
                if (distance > 0) {
                    if (!isFlipped(i)) {
                        setFlipped(i, true);
                    }
                } else if (isFlipped(i)) {
                    setFlipped(i, false);
                }
                if (getType(i) != 0) {
                    setMode(i, 0, 0);
                }
                if (getId(i) >= 110) {
                    if (moveDelay[i] != 2000) {
                        moveDelay[i] = 2000;
                    }
                } else if (getId(i) > 100 && getId(i) < 110) {
                    if (moveDelay[i] != defaultDelay) {
                        moveDelay[i] = defaultDelay;
                    }
                }
                return false;
            }
            if (moveDelay[i] != defaultDelay && moveDelay[i] != 2000) {
                if (moveDelay[i] == 3000) {
                    if (distance > 0) {
                        if (!isFlipped(i)) {
                            setFlipped(i, true);
                        }
                    } else if (isFlipped(i)) {
                        setFlipped(i, false);
                    }
                    // Closes the X gap first at velocity 4 and only then the Y gap, so the path is
                    // L-shaped.
                    if (Math.abs(distance) > tolerateX) {
                        if (getType(i) != 1) {
                            setMode(i, 1, 0);
                        }
                        if (distance > 0) {
                            setVelocity(i, (byte) 4, (byte) 0);
                        } else {
                            setVelocity(i, (byte) -4, (byte) 0);
                        }
                    } else if (Math.abs(yDist) > tolerateY) {
                        if (getType(i) != 1) {
                            setMode(i, 1, 0);
                        }
                        if (yDist > 0) {
                            setVelocity(i, (byte) 0, (byte) 4);
                        } else {
                            setVelocity(i, (byte) 0, (byte) -4);
                        }
                    }
                    return false;
                } else if (moveDelay[i] == 4000) {
                    if (getType(i) != 1) {
                        setMode(i, 1, 0);
                    }
                    if (distance > 0) {
                        if (!isFlipped(i)) {
                            setFlipped(i, true);
                        }
                        setVelocity(i, (byte) 4, (byte) 0);
                    } else {
                        if (isFlipped(i)) {
                            setFlipped(i, false);
                        }
                        setVelocity(i, (byte) -4, (byte) 0);
                    }
                    // A nonzero moveDir replaces the velocity toward the player set just above,
                    // keeping only the facing; a moveDir of 0 keeps walking toward the player.
                    switch (moveDir) {
                        case 1:
                            setVelocity(i, (byte) 0, (byte) -4);
                            break;
                        case 2:
                            setVelocity(i, (byte) 0, (byte) 4);
                            break;
                        case 3:
                            setVelocity(i, (byte) -4, (byte) 0);
                            break;
                        case 4:
                            setVelocity(i, (byte) 4, (byte) 0);
                            break;
                    }
                }
                return false;
            } else {
                if (getType(i) != 0) {
                    setMode(i, 0, 0);  //idle
                }
            }
            return false;
        }
        lastMoveTime[i] = System.currentTimeMillis();
        int distance = G.stage.getX(0) - getX(i);
        int yDist = G.stage.getY(0) - getY(i);
        if (Math.abs(distance) <= tolerateX && Math.abs(yDist) <= tolerateY) {
            if (distance > 0) {
                if (!isFlipped(i)) {
                    setFlipped(i, true);
                }
            } else if (isFlipped(i)) {
                setFlipped(i, false);
            }
            if (getId(i) >= 110) {
                moveDelay[i] = 2000;
            } else if (getId(i) > 100 && getId(i) < 110) {
                moveDelay[i] = defaultDelay;
            }
            return true;
        }
        // An inactive slot always picks the 3000 walk. An active one picks a 1000 idle, a 3000
        // walk, or a 4000 wander whose direction comes from approachValue(0, 4); directions 3 and
        // 4 also set the facing.
        int rand = isActive(i) ? GameUtils.approachValue(0, 3) : 1;
        switch (rand) {
            case 0:
                moveDelay[i] = defaultDelay;
                break;
            case 1:
                moveDelay[i] = 3000;
                break;
            case 2:
                switch (GameUtils.approachValue(0, 4)) {
                    case 0:
                        moveDir = 1;
                        break;
                    case 1:
                        moveDir = 2;
                        break;
                    case 2:
                        moveDir = 3;
                        setFlipped(i, false);
                        break;
                    case 3:
                        setFlipped(i, true);
                        moveDir = 4;
                        break;
                }
                moveDelay[i] = 4000;
                break;
        }
        return false;
    }

    /**
     * Ids 101–103 map to tip keys 0–2, other ids are used as they are; a tip shows when
     * SaveStore.indexOf finds the key.
     */
    private void checkTipFor(int i) {
        int tipId = getId(i);
        if (tipId >= 101 && tipId <= 103) {
            tipId -= 101;
        }
        if (SaveStore.indexOf(tipId) != -1) {
            G.stage.showTip();
        }
    }

    /**
     * Fills a slot's stat columns from a template row chosen by id and level. Enemies treat level
     * 0 as 1: ids 101, 102 and 103 use rows 0–4, 5–9 and 10–14 for levels 1–5, so 102 at level 3
     * uses row 7. Boss 110 uses row 19, 111 uses 15 + level, and 112 uses 18.
     */
    public void onCreate(int i) {
        short level = getLevel(i);
        int statTemplateId = 0;
        short id = getId(i);
        if (id > 100) {
            if (level == 0) {
                level = 1;
            }
            switch (id) {
                case 101:
                    statTemplateId = level - 1;
                    break;
                case 102:
                    statTemplateId = (level - 1) + 5;
                    break;
                case 103:
                    statTemplateId = (level - 1) + 10;
                    break;
                case 110:
                    statTemplateId = 19;
                    break;
                case 111:
                    statTemplateId = 15 + level;
                    break;
                case 112:
                    statTemplateId = 18;
                    break;
            }
            data[i][5] = getDamage(statTemplateId);
            // Reach gets an offset of approachValue(-5, 5) in X and approachValue(-2, 2) in Y on
            // top of the template values.
            data[i][2] = getRangeX(statTemplateId) + GameUtils.approachValue(-5, 5);
            data[i][3] = getRangeY(statTemplateId) + GameUtils.approachValue(-2, 2);
        } else {
            if (id == 10) {
                // Id 10 objects choose rows by base type and level; types 18, 20 and 21 only take
                // damage from row 38 and leave the row at 0.
                switch (getBaseType(i)) {
                    case 3:
                        statTemplateId = 33 + level;
                        break;
                    case 5:
                        statTemplateId = 27 + level;
                        break;
                    case 11:
                        statTemplateId = 20 + level;
                        data[i][5] = getDamage(statTemplateId);
                        break;
                    case 15:
                        statTemplateId = 24 + level;
                        break;
                    case 18:
                    case 20:
                    case 21:
                        data[i][5] = getDamage(38);
                        break;
                }
            }
            if (id == 11) {
                data[i][5] = getDamage(39);
            }
        }

        // hp is always read from the chosen row; slots that never set one (id 11, id 10 types
        // 18–21 and any other id) read row 0.
        data[i][4] = getHp(statTemplateId);
    }

    /**
     * Column 0 of a template row is read as a string.
     */
    public String getName(int templateId) {
        return stats.getString(templateId, 0);
    }

    public int getStat1(int templateId) {
        return stats.getInt(templateId, 1);
    }

    public int getHp(int templateId) {
        return stats.getInt(templateId, 2);
    }

    public int getDamage(int templateId) {
        return stats.getInt(templateId, 3);
    }

    public int getRangeX(int templateId) {
        return stats.getInt(templateId, 4);
    }

    public int getRangeY(int templateId) {
        return stats.getInt(templateId, 5);
    }

    public int getStat7(int templateId) {
        return stats.getInt(templateId, 7);
    }

    /**
     * Attribute pairs start at column 8: attrType k reads column 8 + 2k here and 9 + 2k in
     * getAttrB, so attrType 1 gives columns 10 and 11.
     */
    public int getAttrA(int templateId, int attrType) {
        return stats.getInt(templateId, 8 + attrType * 2);
    }

    public int getAttrB(int templateId, int attrType) {
        return stats.getInt(templateId, 9 + attrType * 2);
    }
}
