/*
 * Runs a scripted story layer on top of the game: a ScriptInterpreter calls back into
 * evalCondition to answer queries and runCommand to execute numbered commands, and both read their
 * arguments in order through the index-based helpers. Commands start dialogue, camera moves, unit
 * and effect changes, saves, chapter selection and full-screen sequences (intro, slide-in scroll,
 * chapter flash, ending). The commands mostly just set flags such as introActive, scrolling,
 * chapterSelect or the wait flags. render then animates those modes frame by frame and clears each
 * flag when its sequence ends, and onKey clears the wait flags. A command that returns false
 * reports itself unfinished, which is how scripts wait on those flags. The shared image field and
 * fadeAlpha are reused by several of these modes, each of which nulls or resets them when it
 * finishes so the next mode lazy-loads its own picture.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.data.SaveStore;
import engine.core.script.Screen;
import engine.core.script.ScriptInterpreter;
import engine.world.Camera;
import engine.gfx.InputUtils;

/**
 * Implemented as a Screen so the interpreter can call evalCondition and runCommand on this object;
 * render must run every frame because it also advances the interpreter.
 */
public class StoryScene implements Screen {

    /**
     * Created in the constructor with this scene as its callback target and left disabled until a
     * script is started.
     */
    public ScriptInterpreter vm;
    int frame = 0;
    boolean ready = false;
    /**
     * Set by command 56 and cleared by command 79; while true, render paints a black ending screen
     * chosen by the current level.
     */
    public boolean showEnding;
    /**
     * Chosen by showSpeaker; picks the speaker label and which portrait render loads and on which
     * side it draws.
     */
    private int charId = 0;
    public Image portrait;
    GameCanvas game;
    public boolean fadeEnabled;
    /**
     * Shared by several effects: the overlay fade (fadeEnabled), the intro fade-in and fade-out,
     * and also a plain frame counter in intro state 3.
     */
    public int fadeAlpha;
    /**
     * Eight-frame cycle, four renders of each value, so the dialog indicator changes frame every
     * four renders.
     */
    private final byte[] blinkFrames = new byte[]{10, 10, 10, 10, 11, 11, 11, 11};
    private byte blinkIndex;
    /**
     * Set by command 26, cleared by the '1' key (49), and polled by command 27.
     */
    private boolean blocked;
    /**
     * waitStar, waitHash and waitSoftKey are each set by a command and cleared only by the
     * matching key in onKey, letting a script pause until the player presses it.
     */
    private boolean waitStar;
    private boolean waitHash;
    private boolean waitSoftKey;
    /**
     * Number of chapters the chapter screen can cycle through; command 44 only ever raises it, and
     * condition 70 reports whether it is still 1.
     */
    public byte chapterCount = 1;
    /**
     * Ranges 0 to chapterCount - 1; indexes chapterLevels and builds the "img/m", "img/z" and
     * "img/mm" image names.
     */
    public byte chapterIndex;
    /**
     * Start level for each chapter, used by command 42; for example chapterIndex 2 starts level
     * 13.
     */
    private final byte[] chapterLevels = new byte[]{1, 8, 13, 17, 21, 26};
    /**
     * While true, render draws the chapter picker and onKey uses the keys to change chapter;
     * command 41 waits until it is cleared.
     */
    private boolean chapterSelect;
    /**
     * panelImage, heroImage and frameImage are loaded lazily when null and set back to null to
     * force a reload or to free them once a sequence ends.
     */
    private Image panelImage;
    private Image heroImage;
    private Image frameImage;
    public boolean selectDone;
    /**
     * flashing, timer, flashPhase and flashHeight drive the chapter title reveal in render; all
     * are reset to 0 when the reveal finishes.
     */
    public boolean flashing;
    public int timer;
    public int flashPhase;
    public int flashHeight;
    private boolean introActive;
    /**
     * Intro step 0 to 4: fade in picture, scrolling text, fade in two images, hold, fade out.
     */
    private byte introState;
    private boolean scrolling;
    /**
     * Scroll sequence step: 0 slides a picture between growing black bars, 1 plays the frameTable
     * animation.
     */
    private byte scrollState;
    /**
     * Reused by both scroll steps: frame counter in step 0 and index into frameTable in step 1.
     */
    private byte animCounter;
    private byte slideX;
    /**
     * Eighteen animation frame numbers played once per render in scroll step 1, each shown for two
     * to four renders.
     */
    private final byte[] frameTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4};
    /**
     * 0 shows the final text, 1 shows the closing caption, 2 means the ending is done and lets
     * command 66 finish.
     */
    private byte endingState;
    private byte endingTimer;
    /**
     * One picture slot shared by the scroll, intro, chapter select, flash and ending modes; each
     * mode nulls it when done so the next mode loads its own image.
     */
    public Image image;

    /**
     * Position of the next condition argument; evalCondition resets it to 0 for every query.
     */
    int argIndex = 0;

    /**
     * Position of the next command argument; runCommand resets it to 0 on every call, so a command
     * polled across several frames reads the same arguments again each frame.
     */
    int readIndex = 0;
    /**
     * Static, so it is shared by all instances; render only draws the dialog layer while it is
     * true.
     */
    static boolean running = false;

    /**
     * Frame counter for the wait command 1, returned to 0 when the wait ends.
     */
    int loopCount = 0;

    /**
     * Last command code seen, used to log a command only when it changes.
     */
    int lastCmd = 0;

    /**
     * Static; true once the current line of dialog has been handed to the renderer, cleared by the
     * '0' key when the text has reached its end.
     */
    static boolean dialogShown = false;

    /**
     * Kept between 0 and 60 by scrollUp and scrollDown, moving 2 per call.
     */
    int scrollOffset;

    /**
     * Height of the dialog bar; render and the scroll commands use the same value as the literal
     * 60.
     */
    public final int barHeight = 60;

    /**
     * Command 39 waits until this is false.
     */
    public boolean panelOpen;
    public String panelText;
    public int panelIndex, panelLine, panelScroll;

    /**
     * Closes the interpreter, clears the shared running flag and drops the canvas reference, so no
     * other method may run afterwards.
     */
    public void release() {
        this.vm.close();
        running = false;
        this.game = null;
    }

    public StoryScene(GameCanvas canvas) {
        // The interpreter receives this scene as its callback target and is then disabled until a
        // script is started.
        this.vm = new ScriptInterpreter(this, false, 3, 5, 5);
        this.game = canvas;
        this.vm.setEnabled(false);
        running = false;
    }

    public void loadScript(String name) {
        try {
            // A load failure is only printed, so startStory still goes on to run the script name.
            this.vm.load(name);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startScript(String name) {
        this.vm.start(name);
    }

    public void queueScript(String name) {
        this.vm.queue(name);
    }

    public boolean runScript(String name) {
        // Always returns true, whatever run does.
        this.vm.run(name);
        return true;
    }

    private int nextInt() {
        // Post-increment hands out condition arguments in script order, starting at 0 for each
        // query.
        return this.vm.conditionInt(this.argIndex++);
    }

    private String nextString() {
        return this.vm.conditionString(this.argIndex++);
    }

    // Answers a condition query issued by the script
    public int evalCondition(int factor) {
        // Reset first so nextInt reads from the first argument of this query.
        this.argIndex = 0;
        switch (factor) {
            case 33:
                return 0;
            case 34:
                return 1;
            case 35:
                // 1 when the scene's playMode is 0, else 0.
                return this.game.scene.playMode == 0 ? 1 : 0;
            case 43:
                return this.chapterIndex;
            case 68:
                // Reads one argument, an achievement index i, which the check below compares with
                // the entry before it.
                int i = this.nextInt();

                // True only when achievement i is unset and i - 1 is set; for example with
                // achievements[4] = 0 and [3] = 1, i = 4 returns 1. Index 6 also needs
                // stageLevels[4] of at least 2.
                if (this.game.stage.achievements[i] == 0 && this.game.stage.achievements[i - 1] == 1) {
                    if (i != 6) {
                        return 1;
                    }

                    if (this.game.stage.stageLevels[4] >= 2) {
                        return 1;
                    }
                }

                return 0;
            case 70:
                return this.chapterCount == 1 ? 1 : 0;
            case 75:
                return this.game.stage.dungeonFlag;
            default:
                return 0;
        }
    }

    private int nextArg() {
        // Same sequential reading as nextInt, but over the current command's arguments.
        return this.vm.commandInt(this.readIndex++);
    }

    private String nextText() {
        return this.vm.commandString(this.readIndex++);
    }

    // Executes a script command; returns true once the command has finished
    public boolean runCommand(int cmd) {
        // Logs a command only when its code differs from the previous one, so a command polled
        // every frame is printed once.
        if (this.lastCmd != cmd) {
            this.lastCmd = (byte) cmd;
            System.out.println("\u53d1\u5e03\u547d\u4ee4 runCmd\uff1a" + this.lastCmd);
        }

        // Stays true unless a command needs more frames; only commands that break out of the
        // switch read it after the switch.
        boolean done = true;

        // Arguments are read from index 0 again on each call, so a polled command sees identical
        // arguments every frame.
        this.readIndex = 0;
        switch (cmd) {
            case 0:
                // Command 0 ends the script: clears the shared running flag and tells the
                // interpreter to stop.
                running = false;
                this.vm.end();
                return true;
            case 1:
                ++this.loopCount;
                // Waits a number of frames given by the argument: with argument 30, calls 1 to 30
                // return false and call 31 returns true and resets the counter.
                if (this.loopCount > this.nextArg()) {
                    this.loopCount = 0;
                } else {
                    done = false;
                }

                return done;
            case 2:
                // Java evaluates the four nextArg calls left to right, so the script's arguments
                // reach startAction in order.
                this.game.stage.startAction(this.nextArg(), this.nextArg(), this.nextArg(), this.nextArg());
                return true;
            case 3: {
                int i = this.nextArg();
                int j = this.nextArg();

                // Arguments are tile coordinates; the stage position is in pixels, while the
                // overlay is centred on the tile.
                this.game.stage.setPosition(0, i * GameCanvas.tileSize, j * GameCanvas.tileSize);
                this.game.overlay.centerOn(i, j, GameCanvas.tileSize);
                return true;
            }
            case 4:
                this.startStory(this.nextText());
                return true;
            case 5:
                return this.showSpeaker();
            case 6:
                // Looks up the HUD slot by script id, then sets its mode from the second argument.
                this.game.hud.setMode(this.game.hud.indexOf((short) this.nextArg()), this.nextArg(), 0);
                return true;
            case 7: {
                int k = this.game.hud.indexOf((short) this.nextArg());

                // Spawns an effect offset from a HUD unit: the horizontal offset is added when the
                // unit is flipped and subtracted otherwise, and the vertical offset is always
                // subtracted. The unit's data[k][5] value and flip state are passed through.
                this.game.controls.spawnEffect(this.game.hud.getX(k) + (this.game.hud.isFlipped(k) ? this.nextArg() : -this.nextArg()), this.game.hud.getY(k) - this.nextArg(), this.nextArg(), 0, 0, this.game.hud.isFlipped(k), "", this.game.hud.data[k][5], 0, this.nextArg(), 0);
                return true;
            }
            case 8:
                this.game.scene.startLevel(this.nextArg(), this.nextArg());
                return true;
            case 9:
                this.game.stage.resetAction(this.nextArg());
                return true;
            case 10:
                return this.scrollUp();
            case 11:
                return this.scrollDown();
            case 12:
                return this.saveMission();
            case 13:
                return this.createSave();
            case 14:
                this.fadeEnabled = false;
                this.fadeAlpha = 0;
                return true;
            case 15:
                this.fadeEnabled = true;
                return true;
            case 16:
                return this.moveCamera();
            case 17:
                switch (this.nextArg()) {
                    case 0:
                        this.game.scene.paused = false;
                        break;
                    case 1:
                        this.game.scene.paused = true;
                }

                return true;
            case 18:
                // Same handling as command 6: sets the mode of the HUD slot with the given id.
                this.game.hud.setMode(this.game.hud.indexOf((short) this.nextArg()), this.nextArg(), 0);
                return true;
            case 19:
                this.game.scene.enemyCount = 0;
                GameView scene = this.game.scene;

                // Two counters, one per horizontal half of the map.
                scene.spawnCounts = new byte[2];

                // Sort the active units into the left and right halves of the map
                for (int k = 0; k < 30; k++) {
                    // Only occupied slots are looked at; ids above 100 are counted into the half
                    // that holds their x and given that half as their group.
                    if (!this.game.hud.isFree(k)) {
                        for (int i1 = 0; i1 < scene.spawnCounts.length; i1++) {
                            if (this.game.hud.getId(k) > 100 && this.game.hud.getX(k) >= Camera.mapWidth() / 2 * i1 && this.game.hud.getX(k) < Camera.mapWidth() / 2 * (i1 + 1)) {
                                scene.spawnCounts[i1] = (byte) (scene.spawnCounts[i1] + 1);
                                this.game.hud.setGroup(k, (byte) i1);
                            }
                        }

                        // Every occupied slot is activated with 0, whether or not it was counted.
                        this.game.hud.activate(k, (byte) 0);
                    }
                }

                // Counts how many halves are empty before the first non-empty one: counts {0, 3}
                // give enemyCount 1, {2, 0} give 0, {0, 0} give 2.
                for (int l = 0; l < scene.spawnCounts.length && scene.spawnCounts[l] == 0; l++) {
                    this.game.scene.enemyCount++;
                }

                return true;
            case 20:
                this.game.hud.setVisible(this.game.hud.indexOf((short) this.nextArg()), this.nextArg() != 0);
                return true;
            case 21:
                this.game.controls.spawnEffect(this.nextArg(), this.nextArg(), this.nextArg(), 0, 0, this.nextArg() != 0, "", this.nextArg(), this.nextArg(), this.nextArg(), this.nextArg());
                return true;
            case 22:
                this.game.controls.setFinished(this.game.controls.indexOf((short) this.nextArg()), true);
                return true;
            case 23:
                this.game.stage.setVisible(0, this.nextArg() != 0);
                return true;
            case 24:
                // Adds a HUD effect from four arguments, then activates the new slot with 1.
                int j1 = this.game.hud.addEffect(this.nextArg(), this.nextArg(), (short) this.nextArg(), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) this.nextArg());

                this.game.hud.activate(j1, (byte) 1);
                return true;
            case 25:
                // The argument indexes the unlock table directly; the entry is set to 1.
                this.game.stage.toolUnlocks[this.nextArg()] = 1;
                return true;
            case 26:
                this.blocked = true;
                return true;
            case 27:
                // Waits until the '1' key clears the block set by command 26.
                return !this.blocked;
            case 28:
                this.game.stage.charging = true;
                return true;
            case 29:
                // Writes the second argument into field 4 of the HUD slot found by id.
                this.game.hud.data[this.game.hud.indexOf((short) this.nextArg())][4] = this.nextArg();
                return true;
            case 30:
                this.game.hud.setPosition(this.game.hud.indexOf((short) this.nextArg()), this.nextArg(), this.nextArg());
                return true;
            case 31:
                this.game.hud.setFinished(this.game.hud.indexOf((short) this.nextArg()), true);
                return true;
            case 32:
                this.game.menu.setMode(this.game.menu.indexOf((short) this.nextArg()), this.nextArg(), 0);
                return true;
            case 33:
            case 34:
            case 35:
            case 43:
            case 68:
            case 70:
            case 75:
            // Condition codes and unknown codes fall through to the common end of the switch and
            // report the command as finished.
            default:
                break;
            case 36:
                this.game.scene.setState(0, this.nextArg());
                this.game.renderer.clear();
                return true;
            case 37:
                // Waits while the canvas is in its billing state.
                return GameCanvas.currentState != GameCanvas.STATE_BILLING;
            case 38:
                // Marks the given save slot with status 2.
                SaveStore.setStatus(this.nextArg(), (byte) 2);
                return true;
            case 39:
                return !this.panelOpen;
            case 40:
                this.chapterSelect = true;
                return true;
            case 41:
                return !this.chapterSelect;
            case 42:
                // Starts the first level of the chosen chapter at entry point 0.
                this.game.scene.startLevel(this.chapterLevels[this.chapterIndex], 0);
                return true;
            case 44:
                byte b = (byte) this.nextArg();

                // Only raises the chapter count, then saves the stage, so a lower argument still
                // triggers a save.
                if (this.chapterCount < b) {
                    this.chapterCount = b;
                }

                this.game.stage.save();
                return true;
            case 45:
                this.game.panel.setMode(this.game.panel.indexOf((short) this.nextArg()), this.nextArg(), 0);
                return true;
            case 46:
                this.game.menu.setVisible(this.game.menu.indexOf((short) this.nextArg()), this.nextArg() != 0);
                return true;
            case 47:
                this.game.panel.setVisible(this.game.panel.indexOf((short) this.nextArg()), this.nextArg() != 0);
                return true;
            case 48:
                this.game.stage.achievements[this.nextArg()] = 1;
                return true;
            case 49:
                this.introActive = true;
                return true;
            case 50:
                return !this.introActive;
            case 51:
                this.game.scene.showMessage(this.nextText());
                return true;
            case 52:
                return !this.game.scene.showLoadingBar;
            case 53:
                this.game.scene.initScreen = true;
                return true;
            case 54:
                return !this.game.scene.initScreen;
            case 55:
                this.game.renderer.clear();
                // Clears any dialog, then routes by the argument: 0 begins a transition to the
                // menu, 1 sets screen state 4, 2 resets the skill grid selection and sets screen
                // state 0.
                switch (this.nextArg()) {
                    case 0:
                        GameCanvas.beginTransition(GameCanvas.STATE_MENU);
                        break;
                    case 1:
                        GameView.screenState = 4;
                        break;
                    case 2:
                        this.game.scene.skillGrid.setSelection(0);
                        GameView.screenState = 0;
                        break;
                }

                return true;
            case 56:
                this.showEnding = true;
                return true;
            case 57:
                this.scrolling = true;
                return true;
            case 58:
                return !this.scrolling;
            case 59:
                for (int k = 0; k < 30; k++) {
                    // Returns every occupied HUD slot of type 1 or 2 to mode 0.
                    if (!this.game.hud.isFree(k) && (this.game.hud.getType(k) == 1 || this.game.hud.getType(k) == 2)) {
                        this.game.hud.setMode(k, 0, 0);
                    }
                }

                return true;
            case 60:
                this.waitStar = true;
                // Unlike the other wait flags, this leaves by break, so it runs the end-of-switch
                // code and still reports done.
                break;
            case 61:
                return !this.waitStar;
            case 62:
                this.waitHash = true;
                return true;
            case 63:
                // The item is used only once the '#' key has cleared waitHash, so the script waits
                // on this command until then.
                if (!this.waitHash) {
                    this.game.stage.useItem();
                    return true;
                } else {
                    return false;
                }
            case 64:
                this.waitSoftKey = true;
                return true;
            case 65:
                return !this.waitSoftKey;
            case 66:
                // Finishes only after render has played the level-30 ending through to state 2,
                // and returns that state to 0 for next time.
                if (this.endingState == 2) {
                    this.endingState = 0;
                    return true;
                } else {
                    return false;
                }
            case 67:
                this.game.stage.health = this.game.stage.maxHealth;
                return true;
            case 69:
                // Raises the level by 10, capped at 99: 95 becomes 99. Crossing 40 for the first
                // time also unlocks the extra content and adds a bonus of 20, so 35 becoming 45
                // does both.
                this.game.stage.level += 10;
                if (this.game.stage.level > 99) {
                    this.game.stage.level = 99;
                }

                if (this.game.stage.extraUnlocked == 0 && this.game.stage.level >= 40) {
                    this.game.stage.extraUnlocked = 1;
                    this.game.stage.addBonus(20);
                }

                this.game.stage.recalcStats();
                return true;
            case 71:
                // Resets the save store and reopens it with the same parameters as saveMission; an
                // IOException from open is ignored.
                SaveStore.reset();

                try {
                    SaveStore.open(40, 1, 1);
                } catch (IOException e) {
                }

                return true;
            case 72:
                this.game.stage.save();
                return true;
            case 73:
                this.game.stage.pendingReward = (byte) this.nextArg();
                return true;
            case 74:
                this.game.stage.addBonus(this.nextArg());
                return true;
            case 79:
                this.showEnding = false;
                return true;
        }
        // Only commands that break out of the switch reach here, and setting lastCmd to -1 makes
        // the next command log even if its code repeats.
        if (done) {
            this.lastCmd = -1;
        }

        return done;
    }

    // Scrolls the camera toward a tile position at the given speeds; true once it has arrived
    private boolean moveCamera() {
        // Arguments are target tile x, tile y, then horizontal and vertical speed in pixels per
        // frame.
        int i = this.nextArg();
        int j = this.nextArg();
        int k = this.nextArg();
        int l = this.nextArg();
        int i1 = GameCanvas.screenWidth;
        int j1 = GameCanvas.screenHeight;
        int k1 = i * GameCanvas.tileSize;
        int l1 = j * GameCanvas.tileSize;
        // Aims to centre the target on screen: on a 240-pixel-wide screen, a target at pixel 100
        // gives 100 - 120 = -20, which the next check clamps to 0.
        int i2 = k1 - i1 / 2;
        int j2 = l1 - j1 / 2;

        if (i2 < 0) {
            i2 = 0;
        }

        if (j2 < 0) {
            j2 = 0;
        }

        // Keeps the view inside the map; for example on an 800-pixel map with a 240-pixel screen a
        // left edge of 700 becomes 560.
        if (i2 + i1 > Camera.mapWidth()) {
            i2 = Camera.mapWidth() - i1;
        }

        if (j2 + j1 > Camera.mapHeight()) {
            j2 = Camera.mapHeight() - j1;
        }

        // Moves toward the target at the given speed, with the sign set by the side the target is
        // on.
        if (Camera.getX() != i2) {
            if (Camera.getX() > i2) {
                Camera.setSpeedX(-k);
            } else if (Camera.getX() < i2) {
                Camera.setSpeedX(k);
            }
        }

        // Within one step of the target the speed drops to 0, so the camera does not overshoot
        // back and forth.
        if (Math.abs(Camera.getX() - i2) <= k) {
            Camera.setSpeedX(0);
        }

        if (Camera.getY() != j2) {
            if (Camera.getY() > j2) {
                Camera.setSpeedY(-l);
            } else if (Camera.getY() < j2) {
                Camera.setSpeedY(l);
            }
        }

        if (Math.abs(Camera.getY() - j2) <= l) {
            Camera.setSpeedY(0);
        }

        // The camera moves once per call, so the command is polled over several frames until both
        // axes are within one step.
        Camera.update();
        if (Math.abs(Camera.getX() - i2) <= k && Math.abs(Camera.getY() - j2) <= l) {
            Camera.setSpeedX(0);
            Camera.setSpeedY(0);
            // Snaps to the exact clamped target so the final position does not depend on the step
            // size.
            Camera.setPosition(i2, j2);
            Camera.update();
            return true;
        } else {
            return false;
        }
    }

    public void startStory(String s) {
        // Marks the story as running and resets stage action 0 before loading and running the
        // named script.
        running = true;
        this.game.stage.resetAction(0);
        this.loadScript(s);
        this.runScript(s);
    }

    private boolean showSpeaker() {
        // First argument picks the speaker; each id from 0 to 7 adds its own label before the
        // text, and any other id adds no label.
        this.charId = this.nextArg();
        String s = "";

        switch (this.charId) {
            case 0:
                s = "\u8d75\u4e91\uff1a";
                break;
            case 1:
                s = "\u8bf8\u845b\u4eae\uff1a";
                break;
            case 2:
                s = "\u66f9\u64cd\uff1a";
                break;
            case 3:
                s = "\u590f\u4faf\u60c7\uff1a";
                break;
            case 4:
                s = "\u526f\u5b98\uff1a";
                break;
            case 5:
                s = "\u5343\u592b\u957f\uff1a";
                break;
            case 6:
                s = "\u5f20\u8fbd\uff1a";
                break;
            case 7:
                s = "\u7cfb\u7edf\u63d0\u793a\uff1a";
        }

        // Second argument is the line of dialog.
        s = s + this.nextText();
        // The text is handed to the renderer once per line; later polls return false until the '0'
        // key clears dialogShown.
        if (!dialogShown) {
            if (this.game.renderer.isEmpty()) {
                // Wraps the text to the screen width minus 46 pixels, drawn in white.
                this.game.renderer.setText(s, GameCanvas.screenWidth - 16 - 30, 44, true, 0, 16777215);
                dialogShown = true;
            } else {
                // After the key press the renderer still holds the old line, so it is cleared and
                // the portrait dropped so the next speaker's portrait loads, and the command
                // reports done.
                this.game.renderer.clear();
                this.portrait = null;
                return true;
            }
        }

        // Still showing the line, so the script keeps waiting.
        return false;
    }

    private boolean scrollUp() {
        // Grows by 2 per call; starting from 0 it reaches 60 on the 30th call and the command
        // finishes.
        this.scrollOffset += 2;
        if (this.scrollOffset >= 60) {
            return true;
        } else {
            return false;
        }
    }

    private boolean scrollDown() {
        // Shrinks by 2 per call and finishes once it reaches 0 or below.
        this.scrollOffset -= 2;
        if (this.scrollOffset <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean saveMission() {
        // Reopens the save store before loading; an IOException from open is ignored and the steps
        // below still run.
        SaveStore.reset();

        try {
            SaveStore.open(40, 1, 1);
        } catch (IOException e) {
        }

        int i = this.nextArg();

        // The argument is the mission slot: it is loaded from the mission file, made current,
        // marked with status 2 and committed.
        SaveStore.loadMission("/mission.dat", i);
        SaveStore.setCurrent(i);
        SaveStore.setStatus(i, (byte) 2);
        SaveStore.commit();
        return true;
    }

    public boolean createSave() {
        // Creates the save slot given by the script argument.
        SaveStore.create(this.nextArg());
        return true;
    }

    public void render(Graphics g) {
        // Advances the interpreter once per frame before drawing, so commands polled this frame
        // see flags changed by the previous frame's keys.
        this.vm.update();
        // The story layer is drawn only while a script runs and something is on screen (dialog
        // text or one of the three full-screen modes), and never during a loading bar.
        if (running && (!this.game.renderer.isEmpty() || this.chapterSelect || this.introActive || this.scrolling) && !this.game.scene.showLoadingBar) {
            int i;

            if (this.scrolling) {
                switch (this.scrollState) {
                    case 0:
                        if (this.image == null) {
                            this.image = GameUtils.loadImage("img/h1");
                        }

                        // Horizontal position that would centre the picture; the slide stops 10
                        // pixels past it.
                        i = (GameCanvas.screenWidth - this.image.getWidth()) / 2;
                        g.drawImage(this.image, this.slideX, GameCanvas.screenHeight - 60 - this.image.getHeight(), 0);
                        g.setColor(0);
                        // Black bars start 60 pixels tall at top and bottom and grow by one pixel
                        // per frame for the first 40 frames, to 100.
                        g.fillRect(0, 0, GameCanvas.screenWidth, 60 + this.animCounter);
                        g.fillRect(0, GameCanvas.screenHeight - 60 - this.animCounter, GameCanvas.screenWidth, 60 + this.animCounter);
                        if (this.animCounter < 40) {
                            ++this.animCounter;
                        } else {
                            // After the bars reach full size the picture slides right one pixel
                            // per frame, and the bars keep growing until the picture is within 10
                            // pixels of centre.
                            if (this.slideX < i - 10) {
                                ++this.animCounter;
                            }

                            ++this.slideX;
                            // Once past centre by more than 10 pixels, the picture is freed and
                            // the sequence moves to the animation step.
                            if (this.slideX > i + 10) {
                                this.image = null;
                                this.animCounter = 0;
                                this.scrollState = 1;
                                this.slideX = 0;
                            }
                        }
                        break;
                    case 1:
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // Draws the current frameTable frame centred on screen, offset by the
                        // camera position that drawFrame expects.
                        InputUtils.drawFrame(g, GameCanvas.screenWidth / 2 + Camera.getX(), GameCanvas.screenHeight / 2 + 8 + Camera.getY(), (short) 92, this.frameTable[this.animCounter], false);
                        ++this.animCounter;
                        // After all eighteen table entries the scroll mode ends, which lets
                        // command 58 finish.
                        if (this.animCounter >= this.frameTable.length) {
                            this.animCounter = 0;
                            this.scrollState = 0;
                            this.scrolling = false;
                        }
                }
            } else {
                if (this.introActive) {
                    // Fade in: the overlay starts at 255 and drops by 10 per frame, but only while
                    // no scene transition is running.
                    if (this.introState == 0) {
                        if (this.image == null) {
                            this.image = GameUtils.loadImage("img/s");
                            this.fadeAlpha = 255;
                        }

                        g.drawImage(this.image, 0, 0, 0);
                        this.game.scene.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeAlpha);
                        if (!this.game.scene.transitionActive) {
                            if (this.fadeAlpha > 0) {
                                this.fadeAlpha -= 10;
                            }

                            // From 255 the alpha reaches 5 after 25 steps and -5 on the 26th; that
                            // is clamped to 0 and the text step begins.
                            if (this.fadeAlpha < 0) {
                                this.fadeAlpha = 0;
                                this.introState = 1;
                            }
                        }
                    } else if (this.introState == 1) {
                        g.drawImage(this.image, 0, 0, 0);
                        // Sets the long intro text once, in yellow, then scrolls it a page at a
                        // time; the skip soft key in onKey can also end this step.
                        if (this.game.renderer.isEmpty()) {
                            this.game.renderer.setText("\u8d75\u4e91\uff1a\u4e09\u56fd\u5e38\u5c71\u771f\u5b9a\uff08\u4eca\u6cb3\u5317\u6b63\u5b9a\u5357\uff09\u4eba\uff0c\u5b57\u5b50\u9f99\u3002\u521d\u4ece\u516c\u5b59\u74d2\uff0c\u540e\u5f52\u5218\u5907\u3002\u66f9\u64cd\u53d6\u8346\u5dde\uff0c\u5218\u5907\u8d25\u4e8e\u5f53\u9633\u957f\u962a\uff0c\u4ed6\u529b\u6218\u6551\u62a4\u7518\u592b\u4eba\u548c\u5907\u5b50\u5218\u7985\u3002\u5218\u5907\u5f97\u76ca\u5dde\uff0c\u4efb\u4e3a\u7fca\u519b\u5c06\u519b\uff0c\u4ece\u653b\u6c49\u4e2d\u3002\u5efa\u5174\u516d\u5e74\uff08\u516c\u5143228\u5e74\uff09\uff0c\u4ece\u8bf8\u845b\u4eae\u653b\u5173\u4e2d\uff0c\u5206\u5175\u62d2\u66f9\u771f\u4e3b\u529b\uff0c\u4ee5\u4f17\u5be1\u4e0d\u654c\uff0c\u9000\u56de\u6c49\u4e2d\uff0c\u6b21\u5e74\u5352\u3002\u4ed6\u66fe\u4ee5\u6570\u5341\u9a91\u62d2\u66f9\u64cd\u5927\u519b\uff0c\u88ab\u5218\u5907\u8a89\u4e3a\u201c\u4e00\u8eab\u662f\u80c6\u201d\u3002\u6211\u4eec\u4e3a\u60a8\u4ecb\u7ecd\u7684\u5219\u662f\u8d75\u4e91\u9c9c\u4e3a\u4eba\u77e5\u7684\u4e00\u4e9b\u4e8b\u8ff9\u3002", GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 50, false, GameCanvas.screenHeight - 50, 16776960);
                        }

                        GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_NONE, GameCanvas.LABEL_SKIP, 16777215);
                        this.game.renderer.drawPage(g, 20, 20, -2, 0, false);
                        // When the text has run out, the picture and text are dropped and the
                        // two-image step starts.
                        if (this.game.renderer.isFinished()) {
                            this.introState = 2;
                            this.image = null;
                            this.game.renderer.clear();
                        }
                    } else if (this.introState == 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // Two images are loaded side by side; resetting fadeAlpha to 255 with the
                        // second load starts a fresh fade in.
                        if (this.panelImage == null) {
                            this.panelImage = GameUtils.loadImage("img/zx");
                        }

                        if (this.heroImage == null) {
                            this.heroImage = GameUtils.loadImage("img/zz");
                            this.fadeAlpha = 255;
                        }

                        int i1 = GameCanvas.screenWidth / 2;
                        int j1 = GameCanvas.screenHeight / 2;
                        int k1 = this.panelImage.getWidth();
                        int l1 = this.panelImage.getHeight();

                        g.drawImage(this.panelImage, i1 - 20 - k1, j1 - l1, 0);
                        g.drawImage(this.heroImage, i1 + 20, j1 - l1, 0);
                        g.setColor(16777215);
                        // White 2-pixel underline spanning both images plus the 40-pixel gap
                        // between them.
                        g.fillRect(i1 - 20 - k1, j1 + 2, 40 + k1 * 2, 2);
                        g.setColor(0);
                        this.game.scene.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeAlpha);
                        if (this.fadeAlpha > 0) {
                            this.fadeAlpha -= 10;
                        }

                        if (this.fadeAlpha < 0) {
                            this.fadeAlpha = 0;
                            this.introState = 3;
                        }
                    } else if (this.introState == 3) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        i = GameCanvas.screenWidth / 2;
                        int i2 = GameCanvas.screenHeight / 2;
                        int j2 = this.panelImage.getWidth();
                        int k2 = this.panelImage.getHeight();

                        g.drawImage(this.panelImage, i - 20 - j2, i2 - k2, 0);
                        g.drawImage(this.heroImage, i + 20, i2 - k2, 0);
                        g.setColor(16777215);
                        g.fillRect(i - 20 - j2, i2 + 2, 40 + j2 * 2, 2);
                        // fadeAlpha, left at 0 by the fade in, counts hold frames here; after 46
                        // frames it goes back to 0 for the fade out.
                        ++this.fadeAlpha;
                        if (this.fadeAlpha > 45) {
                            this.fadeAlpha = 0;
                            this.introState = 4;
                        }
                    } else if (this.introState == 4) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        i = GameCanvas.screenWidth / 2;
                        int l2 = GameCanvas.screenHeight / 2;
                        int i3 = this.panelImage.getWidth();
                        int j3 = this.panelImage.getHeight();

                        g.drawImage(this.panelImage, i - 20 - i3, l2 - j3, 0);
                        g.drawImage(this.heroImage, i + 20, l2 - j3, 0);
                        g.setColor(16777215);
                        g.fillRect(i - 20 - i3, l2 + 2, 40 + i3 * 2, 2);
                        g.setColor(0);
                        this.game.scene.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeAlpha);
                        // Fade out from 0 by 10 per frame; at 260 the intro resets to state 0,
                        // frees its images and ends, which lets command 50 finish.
                        if (this.fadeAlpha < 255) {
                            this.fadeAlpha += 10;
                        }

                        if (this.fadeAlpha > 255) {
                            this.fadeAlpha = 0;
                            this.introState = 0;
                            this.panelImage = null;
                            this.heroImage = null;
                            this.introActive = false;
                        }
                    }
                    // While the intro runs, the flash, ending, dialog text and fade overlay below
                    // are not drawn.
                    return;
                } else {
                    if (this.chapterSelect) {
                        // The chapter box is 170 by 200 pixels, centred on screen; the image row
                        // sits 34 pixels below its top.
                        i = (GameCanvas.screenWidth - 170) / 2;
                        int i4 = (GameCanvas.screenHeight - 200) / 2;
                        int j4 = i4 + 34;

                        this.game.scene.uiPanel.paintFrame(g, 7, null, i, i4);
                        g.drawImage(this.game.scene.uiImages[73], i + 80, i4 + 85 + this.game.scene.bobOffset, 0);
                        GameView.drawRegionSprite(this.game.scene.uiImages[73], g, 3, i + 80, i4 + 85 - this.game.scene.bobOffset - 68);
                        // Chapter-specific pictures are keyed by chapterIndex; onKey nulls them on
                        // a chapter change so they reload here.
                        if (this.image == null) {
                            this.image = GameUtils.loadImage("img/m" + this.chapterIndex);
                        }

                        if (this.panelImage == null) {
                            this.panelImage = GameUtils.loadImage("img/zd");
                        }

                        if (this.heroImage == null) {
                            this.heroImage = GameUtils.loadImage("img/z" + this.chapterIndex);
                        }

                        if (this.frameImage == null) {
                            this.frameImage = GameUtils.loadImage("img/zz");
                        }

                        g.drawImage(this.image, i + 13, i4 + 31, 0);
                        g.drawImage(this.panelImage, i + 44, j4, 0);
                        g.drawImage(this.heroImage, i + 74, j4, 0);
                        g.drawImage(this.frameImage, i + 104, j4, 0);
                        // Draws the confirm and change button labels, then advances the scene's
                        // bob offset used for the sprite above.
                        this.game.scene.drawButtons(g, GameCanvas.LABEL_YES, GameCanvas.LABEL_CHANGE, i + 4, i4 + 174, 120, this.game.scene.uiPanel, 0);
                        this.game.scene.updateBob();
                    } else {
                        // Dialog bar along the bottom 60 pixels of the screen.
                        this.game.scene.drawPanel(g, 0, GameCanvas.screenHeight - 60, GameCanvas.screenWidth, 60);
                        // Speaker 0's portrait sits at the right edge above the bar; speakers 1,
                        // 2, 3 and 6 sit at the left; other speakers have none.
                        if (this.charId == 0) {
                            if (this.portrait == null) {
                                this.portrait = GameUtils.loadImage("img/h" + this.charId);
                            }

                            g.drawImage(this.portrait, GameCanvas.screenWidth - this.portrait.getWidth(), GameCanvas.screenHeight - 60 - this.portrait.getHeight(), 0);
                        } else if (this.charId == 1 || this.charId == 2 || this.charId == 3 || this.charId == 6) {
                            if (this.portrait == null) {
                                this.portrait = GameUtils.loadImage("img/h" + this.charId);
                            }

                            g.drawImage(this.portrait, 0, GameCanvas.screenHeight - 60 - this.portrait.getHeight(), 0);
                        }

                        // Animated indicator in the bottom-right corner, cycling through
                        // blinkFrames one entry per frame.
                        InputUtils.drawFrame(g, GameCanvas.screenWidth - 15 + Camera.getX(), GameCanvas.screenHeight - 15 + Camera.getY(), (short) 125, this.chapterSelect ? this.blinkFrames[this.blinkIndex] - 2 : this.blinkFrames[this.blinkIndex], false);
                        ++this.blinkIndex;
                        if (this.blinkIndex > this.blinkFrames.length - 1) {
                            this.blinkIndex = 0;
                        }
                    }
                }
            }
        }

        // The flash title reveal is drawn whatever the dialog state, on top of it.
        if (this.flashing) {
            if (this.image == null) {
                this.image = GameUtils.loadImage("img/mm" + this.chapterIndex);
            }

            int i = this.image.getWidth();
            int k3 = this.image.getHeight();
            int l4 = (GameCanvas.screenWidth - i) / 2;
            int k5 = GameCanvas.screenHeight / 2 - 60;

            // The clip rectangle's bottom edge is fixed 2 pixels below the baseline, so raising
            // flashHeight reveals the title upward from its white line.
            g.setClip(l4, k5 - k3 + (k3 + 2 - this.flashHeight), i, this.flashHeight);
            g.drawImage(this.image, l4, k5 - k3, 0);
            g.setColor(16777215);
            g.fillRect(l4, k5, i, 2);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Phases: wait 31 frames, grow the reveal to the picture height plus 2, wait another
            // 31 frames, shrink back to 0, then reset everything.
            if (this.flashPhase == 0) {
                ++this.timer;
                if (this.timer > 30) {
                    ++this.flashPhase;
                    this.timer = 0;
                }
            } else if (this.flashPhase == 1) {
                ++this.flashHeight;
                if (this.flashHeight >= k3 + 2) {
                    ++this.flashPhase;
                }
            } else if (this.flashPhase == 2) {
                ++this.timer;
                if (this.timer > 30) {
                    ++this.flashPhase;
                }
            } else if (this.flashPhase == 3) {
                --this.flashHeight;
                if (this.flashHeight <= 0) {
                    ++this.flashPhase;
                }
            } else if (this.flashPhase == 4) {
                // Frees the shared picture and resets all flash fields so the next reveal starts
                // from the first phase.
                this.flashing = false;
                this.image = null;
                this.timer = 0;
                this.flashPhase = 0;
                this.flashHeight = 0;
            }
        }

        // The ending screen paints black over everything drawn before; levels 3 and 16 show a
        // picture centred with anchor 3, and level 30 plays text then a caption.
        if (this.showEnding) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.game.scene.level == 3) {
                if (this.image == null) {
                    this.image = GameUtils.loadImage("img/w");
                }

                g.drawImage(this.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
            } else if (this.game.scene.level == 16) {
                if (this.image == null) {
                    this.image = GameUtils.loadImage("img/f");
                }

                g.drawImage(this.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
            } else if (this.game.scene.level == 30) {
                // Level 30 first sets its closing text once, turns off the overlay fade, and pages
                // through the text until it runs out.
                if (this.endingState == 0) {
                    if (this.game.renderer.isEmpty()) {
                        this.game.renderer.setText("\u5e38\u5c71\u8d75\u5b50\u9f99\uff0c\u4e3a\u5218\u5907\u7acb\u4e0b\u6c57\u9a6c\u529f\u52b3\uff0c\u5f81\u6218\u65e0\u6570\uff0c\u6240\u5411\u62ab\u9761\u3002\u4e0e\u5173\u7fbd\u3001\u5f20\u98de\u3001\u9a6c\u8d85\u3001\u9ec4\u5fe0\u5171\u79f0\u4e3a\u4e94\u864e\u5c06\uff0c\u4e43\u5176\u4e2d\u4e4b\u9547\u4e1c\u5c06\u519b\u4e5f\u3002", GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 50, false, GameCanvas.screenHeight - 50, 16777215);
                        this.fadeEnabled = false;
                        this.fadeAlpha = 0;
                    }

                    this.game.renderer.drawPage(g, 20, 20, -2, 0, false);
                    if (this.game.renderer.isFinished()) {
                        this.game.renderer.clear();
                        this.endingState = 1;
                    }
                } else if (this.endingState == 1) {
                    g.setColor(16777215);
                    // Anchor 33 centres the caption horizontally with its bottom on the screen's
                    // middle line; it stays for 45 frames before state 2.
                    g.drawString("\u6e38\u620f\u7ed3\u675f", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33);
                    ++this.endingTimer;
                    if (this.endingTimer >= 45) {
                        this.endingTimer = 0;
                        this.endingState = 2;
                    }
                }

                // For level 30 the normal dialog text and fade overlay are skipped.
                return;
            }
        }

        // Draws the current dialog text inside the bar, 8 pixels in from its left and top edges.
        if (!this.game.scene.showLoadingBar) {
            this.game.renderer.draw(g, 8, GameCanvas.screenHeight - 60 + 8);
        }

        // The overlay darkens by 20 per frame up to 255, reaching full black on the 13th frame;
        // command 14 clears it.
        if (this.fadeEnabled) {
            if (this.fadeAlpha < 255) {
                this.fadeAlpha += 20;
            }

            if (this.fadeAlpha > 255) {
                this.fadeAlpha = 255;
            }

            this.game.scene.fillAlphaRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeAlpha);
        }
    }

    public void onKey(int key) {
    	// '0' and '1' are handled before any mode. '0' advances dialog only when text is showing
    	// and has reached its end, which lets showSpeaker finish on its next poll.
    	if (key == 48) {
    	    if (!this.game.renderer.isEmpty() && this.game.renderer.isAtEnd()) {
    	        dialogShown = false;
    	    }
    	} else if (key == 49) {
    	    if (this.blocked) {
                this.blocked = false;
            }
    	} else if (this.chapterSelect) {
    	    // Confirming a chapter frees the picker images and sets selectDone, which also lets
    	    // command 41 finish.
    	    if (key == -6) {
                this.chapterSelect = false;
                this.image = null;
                this.panelImage = null;
                this.heroImage = null;
                this.frameImage = null;
                this.selectDone = true;
            } else if (key != 50 && key != 1) {
                // Steps forward and wraps to 0; with chapterCount 3, index 2 becomes 0. Images are
                // nulled so render reloads them for the new chapter.
                if (key == 56 || key == 6) {
                    ++this.chapterIndex;
                    if (this.chapterIndex >= this.chapterCount) {
                        this.chapterIndex = 0;
                    }

                    this.image = null;
                    this.panelImage = null;
                    this.heroImage = null;
                    this.frameImage = null;
                }
            } else {
                // Keys 50 and 1 step back and wrap to the last chapter; with chapterCount 3, index
                // 0 becomes 2.
                --this.chapterIndex;
                if (this.chapterIndex < 0) {
                    this.chapterIndex = (byte) (this.chapterCount - 1);
                }

                this.image = null;
                this.panelImage = null;
                this.heroImage = null;
                this.frameImage = null;
            }
        } else if (this.introActive) {
            // The skip key only works while the intro text is scrolling, jumping straight to the
            // two-image step.
            if (key == -7 && this.introState == 1) {
                this.introState = 2;
                this.image = null;
                this.game.renderer.clear();
            }
        } else if (this.waitHash) {
            // The '#' key clears the text and releases command 63, which then uses the item.
            if (key == 35) {
                this.game.renderer.clear();
                this.waitHash = false;
            }
        } else if (this.waitStar) {
            // The '*' key clears the text and releases command 61.
            if (key == 42) {
                this.game.renderer.clear();
                this.waitStar = false;
            }
        } else if (this.waitSoftKey && key == -6) {
            this.waitSoftKey = false;
        }
    }

    /**
     * Resets only the interpreter bookkeeping and the shared running flag; the wait flags, mode
     * flags and images keep their values.
     */
    public void reset() {
        this.argIndex = 0;
        this.lastCmd = 0;
        this.readIndex = 0;
        running = false;
        this.loopCount = 0;
    }
    
}
