/*
 * Runs a full-screen MIDP canvas that drives the game's screen state machine. A thread started by
 * startThread works each frame: it starts or stops MIDI music according to the state, repaints,
 * and waits until about 55 ms have passed since the frame began. Screens change through
 * beginTransition, which parks the canvas in the loading state while updateTransition, one step
 * per frame, leaves the old screen, enters the new one and fills a progress bar. paint and the key
 * and pointer handlers read the shared static currentState and forward to the menu dialog, the
 * game view or its billing screen. hideNotify drops into STATE_PAUSE, and a key or tap after
 * showNotify returns to the state saved in pausedState.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import engine.world.Camera;
import engine.gfx.InputUtils;
import engine.view.PanelView;
import engine.util.TextUtils;
import lib.ui.text.TextRenderer;

public class GameCanvas extends Canvas implements Runnable {

	private Thread thread;
	/**
	 * Loop flag for run; cleared by stopThread, so the thread ends after its current frame.
	 */
	private static boolean running;
	/**
	 * Minimum frame length in milliseconds; 55 ms caps the loop at roughly 18 frames per second.
	 */
	private byte frameDelay = 55;
	private static long lastSecondMillis;
	private static long frameStartMillis;

	/**
	 * frameCounter counts frames within the current second and lastFps keeps the previous second's
	 * total.
	 */
	private static byte frameCounter, lastFps;
	public static int screenWidth, screenHeight;
	public static byte currentState;
	public static byte pausedState;
	private static final byte STATE_PAUSE = 0;
	private static final byte STATE_LOADING = 1;
	public static final byte STATE_MENU = 2;
	public static final byte STATE_PLAY = 3;
	public static final byte STATE_BILLING = 4;
	/**
	 * Step of updateTransition, from 0 to 4; beginTransition resets it to 0.
	 */
	private static byte transitionPhase;

	private static byte leavingState;
	private static byte targetState;
	private static byte progress;
	/**
	 * Full value of the loading bar; tickProgress stops at progressMax - 5 so the final steps of
	 * updateTransition complete it.
	 */
	private static byte progressMax = 50;
	public static byte tileSize = 16;
	public static Font font = Font.getFont(Font.FONT_STATIC_TEXT, 0,
			Font.SIZE_SMALL);
	private static boolean firstRun = true;
	private boolean paused = false;
	// Indices into buttonLabels
	public static final byte LABEL_OK = 0;
	public static final byte LABEL_BACK = 1;
	public static final byte LABEL_YES = 2;
	public static final byte LABEL_NO = 3;
	public static final byte LABEL_SKIP = 4;
	public static final byte LABEL_EXIT = 5;
	public static final byte LABEL_CHANGE = 6;
	public static final byte LABEL_BUY = 7;
	public static final byte LABEL_NONE = -1;
	public static final int EDGE_OFFSET = 20;

	static String[] buttonLabels = { "确认", "返回", "是", "否", "跳过",
			"退出", "变更", "点播" };
	private static Image splashImage = null;
	public static Random random;
	public TextRenderer renderer;
	public StoryScene resourceManager;
	public StateScreen dialog;
	public CMidlet midlet;
	public GameView scene;
	public PlayerProgress stage;
	public PanelView panel;
	public SplashScreen menu;
	public HudPanel hud;
	public TileEventHandler controls;
	public OverlayView overlay;
	public TileRenderer toolbar;
	public boolean shaking = false;
	/**
	 * shakeIndex walks the offset table in applyShake, shakeStep counts finished passes over the
	 * table, and shakeTotal is the limit set by startShake.
	 */
	private byte shakeIndex = 0, shakeStep = 0, shakeTotal = 0;
	public GameEngine engine;
	public boolean showMoreGames;
	public Image datImage;
	public String gameName;
	public String aboutText = "";
	public int splashRed = 0, splashGreen = 0, splashBlue = 0;
	public static boolean musicOn = false;
	public static String servicePhone = "";
	public static int gameId = 0;
	public static int engineFlags = GameEngine.DEFAULT_FLAGS;
	/**
	 * Single slot filled by saveState; a second saveState before restoreState would overwrite it
	 * with STATE_BILLING.
	 */
	private byte savedState = 0;
	private boolean transitionDone = false;
	public static boolean musicWanted = false;
	public static Player musicPlayer = null;
	private static boolean musicPlaying;
	private static boolean musicRetried;
	public static byte volumeLevel = 4;
	public static String midiFileName = "s.mid";
	public static String[] dataStrings;
	public static byte[] dataFlags;

	/**
	 * currentState is still 0 here, so the transition records STATE_PAUSE as the state being left,
	 * and leaveState does nothing for it; run applies the transition once startThread is called.
	 */
	public GameCanvas(CMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		random = new Random();
		renderer = new TextRenderer(font, 0, 0);
		TextRenderer.setColors(GameView.BAR_COLORS);
		resourceManager = new StoryScene(this);

		this.initGame();
		beginTransition(STATE_MENU);
	}

	/**
	 * Builds every view and sets up the engine; each tickProgress repaints so the loading bar
	 * advances during the slow setup.
	 */
	private void initGame() {
		TextUtils.loadPalette("pt.plte");

		InputUtils.init(30, 15);
		this.tickProgress();
		this.toolbar = new TileRenderer(4, 20, screenWidth, screenHeight,
				this);
		this.menu = new SplashScreen(true, this);
		this.tickProgress();
		this.hud = new HudPanel(true, this);
		this.tickProgress();
		this.panel = new PanelView(true);
		this.tickProgress();
		this.controls = new TileEventHandler(true, this);
		this.tickProgress();
		this.menu.setup(40, (byte) 0);
		this.tickProgress();
		this.hud.setup(30, (byte) 1);
		this.tickProgress();
		this.panel.setup(30, (byte) 2);
		this.tickProgress();
		this.controls.setup(30, (byte) 4);
		this.tickProgress();
		this.stage = new PlayerProgress(this);
		this.tickProgress();
		this.scene = new GameView(this);
		Camera.init();
		RecordArchive.setArchiveName("sg");
		RecordArchive.setArchiveAmount((byte) 3, true);

		// Fills dataStrings and dataFlags as a side effect; the lines below read indices 0 to 8
		// and both flags, so the data file must hold all nine strings, or Integer.parseInt meets a
		// null string and throws NumberFormatException.
		this.datImage = loadDataFile("/zyz.dat");

		// A flag byte of 0 turns the feature on and any other value turns it off.
		if (dataFlags[0] == 0)
			showMoreGames = true;
		else
			showMoreGames = false;
		if (dataFlags[1] == 0)
			musicOn = true;
		else
			musicOn = false;

		gameName = dataStrings[0];
		servicePhone = dataStrings[3];
		gameId = Integer.parseInt(dataStrings[4]);

		this.engine = new GameEngine();
		this.engine
				.init(this.midlet, "000", "N73", "zyz.smc2", "zyz.smt2",
						servicePhone, musicOn, gameId, engineFlags,
						screenWidth, screenHeight);
		this.engine.setColor(16777215);

		// midlet.exit is called without a return, so the rest of this method still runs after it.
		if (this.engine.isFinished()) {
			this.midlet.exit();
		}

		this.aboutText = (new StringBuffer())
				.append("游戏名称：#r五虎上将子龙传#r")
				.append("代理发行：#r")
				.append(dataStrings[2])
				.append("#r内容提供：#r示例游戏工作室#r客服电话：")
				.append(dataStrings[3]).append("#r客服邮箱：")
				.append(dataStrings[8]).toString();
		// Indices 5 to 7 of the data file hold the splash colour's red, green and blue as decimal
		// text.
		this.splashRed = Integer.parseInt(dataStrings[5]);
		this.splashGreen = Integer.parseInt(dataStrings[6]);
		this.splashBlue = Integer.parseInt(dataStrings[7]);
		this.scene.prepare();
	}

	/**
	 * Requires that loadGame has run, because overlay is only created there; scene is disposed
	 * last and is not nulled.
	 */
	public void unloadResources() {
		this.scene.release();
		this.stage.release();
		this.panel.release();
		this.menu.release();
		this.hud.release();
		this.controls.release();
		this.overlay.release();
		this.toolbar.reset();
		Camera.release();
		this.stage = null;
		this.panel = null;
		this.menu = null;
		this.hud = null;
		this.controls = null;
		this.toolbar = null;
		this.overlay = null;
		splashImage = null;
		this.scene.dispose();
		InputUtils.release();
	}

	/**
	 * Synchronized and guarded by the null check, so repeated calls start at most one loop thread.
	 */
	synchronized void startThread() {
		if (this.thread == null) {
			running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public void stopThread() {
		running = false;
	}

	/**
	 * Billing keeps its state when the canvas is hidden. A second hide while already paused keeps
	 * the earlier pausedState instead of overwriting it with STATE_PAUSE.
	 */
	protected void hideNotify() {
		if (currentState == STATE_BILLING)
			return;
		if (currentState != STATE_PAUSE)
			pausedState = currentState;
		if (currentState == STATE_PLAY)
			this.scene.pause();
		currentState = STATE_PAUSE;
		this.paused = true;
	}

	protected void showNotify() {
		this.paused = false;
	}

	/**
	 * Each frame does work by state, draws synchronously through serviceRepaints, then spins with
	 * Thread.yield until frameDelay has elapsed.
	 */
	public void run() {
		lastSecondMillis = System.currentTimeMillis();

		while (running) {
			frameStartMillis = System.currentTimeMillis();

			switch (currentState) {
			case 0:
				stopMusic();
				break;
			case 1:
				updateTransition();
				stopMusic();
				break;
			case 2:
			case 3:
				// A loop count of -1 asks the player to repeat without end; playMusic returns at
				// once while music is already playing.
				playMusic((byte) -1);
				break;
			case 4:
				stopMusic();
				break;
			}
			this.repaint();
			this.serviceRepaints();

			while (System.currentTimeMillis() - frameStartMillis < frameDelay) {
				Thread.yield();
			}

			// The frame that closes a one-second window resets the counter instead of counting
			// itself, so lastFps is one less than the frames actually run in that window.
			if (System.currentTimeMillis() - lastSecondMillis >= 1000L) {
				lastFps = frameCounter;
				frameCounter = 0;
				lastSecondMillis = System.currentTimeMillis();
			} else {
				frameCounter++;
			}
		}
	}

	/**
	 * Static so any screen can request a change; the actual leave and enter work happens later on
	 * the loop thread.
	 */
	public static void beginTransition(byte state) {
		leavingState = currentState;
		targetState = state;
		transitionPhase = 0;
		progress = 0;
		currentState = STATE_LOADING;
	}

	/**
	 * Only the menu and play states need setup; the dialog object is reused if it already exists.
	 */
	public void enterState(byte state) {

		switch (state) {
		case 2:
			if (this.dialog == null)
				this.dialog = new StateScreen();
			this.dialog.setup(this, this.midlet);
			break;
		case 3:
			this.enterPlay();
			break;
		}
	}

	public void leaveState(byte state) {

		switch (state) {
		case 2:
			this.dialog.release();
			this.dialog = null;
			break;
		case 3:
			this.leavePlay();
			break;
		}
	}

	/**
	 * Stops at progressMax - 5, which is 45, so setup work that ticks many times cannot fill the
	 * bar before the transition finishes.
	 */
	public void tickProgress() {
		if (progress < progressMax - 5) {
			progress++;
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Called once per frame while loading. Trace from progress 0: phases 0 to 2 each add 1, plus
	 * any tickProgress calls made by leaving and entering; phase 3 then adds progressMax / 10 (5)
	 * plus the trailing 1, so 6 per frame, capped at 50; phase 4 then switches to targetState.
	 */
	private void updateTransition() {

		if (transitionPhase == 0) {
			this.stopMusic();
			transitionPhase++;
		} else if (transitionPhase == 1) {
			this.leaveState(leavingState);
			// Collects garbage between releasing the old screen and building the new one, so both
			// screens need not fit in memory at once.
			System.gc();
			transitionPhase++;
		} else if (transitionPhase == 2) {

			this.enterState(targetState);
			System.gc();
			transitionPhase++;
		} else if (transitionPhase == 3) {

			progress += progressMax / 10;
			if (progress >= progressMax)
				transitionPhase++;
		} else if (progress >= progressMax && transitionPhase == 4) {
			currentState = targetState;
			this.transitionDone = true;
		}

		progress++;
		if (progress > progressMax)
			progress = progressMax;
	}

	/**
	 * firstRun chooses between a full load and a quick level reset. unloadGame sets it back to
	 * true, so leaving to the menu forces a full load on the next play.
	 */
	private void enterPlay() {
		if (firstRun)
			this.loadGame();
		else
			this.beginLevel();
	}

	/**
	 * Play to menu unloads all game data; play to play reloads the level in place.
	 */
	private void leavePlay() {
		if (targetState == STATE_MENU)
			this.unloadGame();
		else if (targetState == STATE_PLAY)
			this.reloadLevel();
	}

	private void loadGame() {
		firstRun = false;
		this.tickProgress();
		this.overlay = new OverlayView(screenWidth, screenHeight, tileSize,
				true, this);
		this.tickProgress();
		Camera.reset(false);
		this.tickProgress();
		this.scene.load();
		this.tickProgress();
		this.stage.load();
		this.tickProgress();
		this.hud.load();
		this.tickProgress();
		this.menu.load();
		this.tickProgress();
		this.controls.load();
		this.tickProgress();
		this.beginLevel();
		this.tickProgress();
	}

	private void unloadGame() {
		firstRun = true;
		this.resetSession();
		this.tickProgress();
		this.menu.reset();
		this.tickProgress();
		this.hud.reset();
		this.tickProgress();
		this.panel.reset();
		this.tickProgress();
		this.stage.reset();
		this.tickProgress();
		this.controls.reset();
		this.tickProgress();
		this.hud.unload();
		this.tickProgress();
		this.stage.unload();
		this.tickProgress();
		this.menu.unload();
		this.tickProgress();
		this.controls.unload();
		this.tickProgress();
		this.scene.unloadGame();
		this.tickProgress();
		this.overlay.release();
		this.tickProgress();
		InputUtils.reset(true);
		this.tickProgress();
	}

	private void beginLevel() {
		this.toolbar.resetLayer();
		this.tickProgress();
		this.resetSession();
		this.tickProgress();
		GameView.screenState = 0;
		this.tickProgress();
		this.scene.resetScreen();
		this.tickProgress();
	}

	private void reloadLevel() {
		this.menu.reset();
		this.tickProgress();
		this.hud.reset();
		this.tickProgress();
		this.panel.reset();
		this.tickProgress();
		this.controls.reset();
		this.tickProgress();
		this.scene.reload();
		this.tickProgress();
	}

	/**
	 * Clears per-session data in the story manager and every view, stops any shake, and drops the
	 * data-file image.
	 */
	private void resetSession() {
		this.resourceManager.vm.clear();
		this.resourceManager.reset();
		this.stage.clearSession();
		this.hud.clearSession();
		this.controls.clearSession();
		this.menu.clearSession();
		this.shaking = false;
		this.shakeIndex = 0;
		this.shakeStep = 0;
		this.shakeTotal = 0;
		if (this.datImage != null)
			this.datImage = null;
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		g.translate(0, 0);

		switch (currentState) {
		case 0:
			this.paintPauseScreen(g);
			break;
		case 1:
			// transitionDone only becomes true after the first transition completes, so no loading
			// screen is drawn during the very first transition; after that it stays true.
			if (!this.transitionDone) {
				return;
			}

			this.scene.drawLoading(g, progress, progressMax);
			break;
		case 2:
			this.dialog.paint(g);
			break;
		case 3:
			this.scene.paintFrame(g);
			break;
		case 4:
			this.scene.paintBilling(g);
		}
	}

	private void paintPauseScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		// Anchor 17 is HCENTER | TOP, so the text is centred horizontally just above mid-screen.
		g.drawString("暂停", GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight / 2 - 10, 17);
		drawSoftKeys(g, LABEL_OK, LABEL_NONE, 16777215);
	}

	protected void keyPressed(int keyCode) {
		keyCode = this.mapKeyCode(keyCode);

		switch (currentState) {
		case 0:
			// paused stays true until showNotify clears it, so keys pressed while still hidden do
			// not resume the game.
			if (this.paused != true) {
				currentState = pausedState;
				return;
			}

			return;
		case 1:
			return;
		case 2:
			this.dialog.handleKey(keyCode);
			break;
		case 3:
			this.scene.onKeyPressed(keyCode);
			break;
		case 4:
			this.scene.onBillingKeyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		keyCode = this.mapKeyCode(keyCode);

		switch (currentState) {
		case 0:
		case 1:
		default:
			break;
		case 2:
			this.dialog.onKeyReleased(keyCode);
			break;
		case 3:
			this.scene.onKeyReleased(keyCode);
			break;
		case 4:
			this.scene.onBillingKeyReleased(keyCode);
		}
	}

	// Digits, '#', '*' and the soft keys pass through; other keys become game actions.
	public int mapKeyCode(int keyCode) {
		return keyCode != 48 && keyCode != 49 && keyCode != 50 && keyCode != 51
				&& keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 55
				&& keyCode != 56 && keyCode != 57 && keyCode != 35 && keyCode != 42
				&& keyCode != -6 && keyCode != -7 ? this
				.getGameAction(keyCode) : keyCode;
	}

	protected void pointerPressed(int x, int y) {

		switch (currentState) {
		case 0:
			if (this.paused != true) {
				currentState = pausedState;
				return;
			}

			return;
		case 1:
			return;
		case 2:
		default:
			break;
		case 3:
			this.scene.onPointerPressed(x, y);
			break;
		case 4:
			this.scene.onBillingPointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {

		switch (currentState) {
		case 0:
		case 1:
		case 2:
		default:
			break;
		case 3:
			this.scene.onPointerReleased(x, y);
			break;
		case 4:
			this.scene.onBillingPointerReleased(x, y);
		}
	}

	/**
	 * Must be called once per painted frame; each call shifts the drawing vertically by the next
	 * table entry. Example: startShake(2) gives three passes of eight frames, 24 frames in all,
	 * because shaking stops only when shakeStep exceeds shakeTotal.
	 */
	public void applyShake(Graphics g) {
		if (!this.shaking)
			return;
		int[][] offsets = { { 0, -2 }, { 0, 2 }, { 0, -1 }, { 0, 1 }, { 0, -2 },
				{ 0, 2 }, { 0, 1 }, { 0, -1 } };
		int dx = 0 + offsets[this.shakeIndex][0];
		int dy = 0 + offsets[this.shakeIndex][1];
		g.translate(dx, dy);
		++this.shakeIndex;
		if (this.shakeIndex > offsets.length - 1) {
			++this.shakeStep;
			this.shakeIndex = 0;
			if (this.shakeStep > this.shakeTotal) {
				this.shakeStep = 0;
				this.shaking = false;
			}
		}
	}

	/**
	 * Ignored while a shake is running, so a new request neither restarts nor lengthens it; rounds
	 * is cast to byte.
	 */
	public void startShake(int rounds) {
		if (this.shaking)
			return;
		this.shaking = true;
		this.shakeIndex = 0;
		this.shakeTotal = (byte) rounds;
		this.shakeStep = 0;
	}

	/**
	 * A label of -1 (LABEL_NONE) leaves that corner blank; other values must be valid indices into
	 * buttonLabels.
	 */
	public static void drawSoftKeys(Graphics g, byte leftLabel, byte rightLabel,
			int color) {
		if (leftLabel != -1) {
			drawLabel(g, buttonLabels[leftLabel], true, color);
		}

		if (rightLabel != -1) {
			drawLabel(g, buttonLabels[rightLabel], false, color);
		}

	}

	private static void drawLabel(Graphics g, String text, boolean left,
			int color) {
		g.setColor(color);
		if (left) {
			g.drawString(text, 5, screenHeight - 5, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			g.drawString(text, screenWidth - 5, screenHeight - 5,
					Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Clips a 24 by 12 strip at the bottom-left only for a left label other than LABEL_YES or
	 * LABEL_NO; otherwise the clip is left unchanged.
	 */
	private static void clipSoftKey(Graphics g, byte label, boolean left) {
		byte clipX = 0;
		int clipY = screenHeight - 12;
		if (left) {

			if (label != 2 && label != 3) {
				g.setClip(clipX, clipY, 24, 12);
			}
		}
	}

	/**
	 * Levels 0 to 4 map to player volumes 0 to 40 in steps of 10; any other level is stored but
	 * leaves the volume unchanged. Requires that musicPlayer exists.
	 */
	public static void setVolume(int level) {
		VolumeControl control = (VolumeControl) musicPlayer
				.getControl("VolumeControl");

		volumeLevel = (byte) level;

		switch (volumeLevel) {
		case 0:
			control.setLevel(0);
			break;
		case 1:
			control.setLevel(10);
			break;
		case 2:
			control.setLevel(20);
			break;
		case 3:
			control.setLevel(30);
			break;
		case 4:
			control.setLevel(40);
			break;
		}
	}

	/**
	 * Opens /mid/ plus midiFileName as a MIDI player only when music is wanted and not already
	 * playing, and stops it when it is playing but no longer wanted.
	 */
	public static void playMusic(byte loopCount) {
		if (musicWanted && !musicPlaying) {
			Object stream = null;
			Object anchor = new Object();

			try {
				String path = (new StringBuffer())
						.append("/mid/").append(midiFileName).toString();
				stream = anchor.getClass().getResourceAsStream(path);
				musicPlayer = Manager.createPlayer((InputStream) stream,
						"audio/midi");
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.prefetch();
				setVolume(volumeLevel);
				musicPlayer.start();
				musicPlaying = true;
			} catch (Exception ex) {
				System.out
						.println((new StringBuffer()).append("Open mid Err ")
								.append(ex).append(" FileName:")
								.append(midiFileName).toString());
				// The retry is guarded by musicRetried, so the recursive call cannot retry again;
				// the flag is cleared afterwards so a later failure may retry once more.
				if (!musicRetried && ex
						.toString()
						.equals("javax.microedition.media.MediaException: -18")) {
					// 设备忙: 关闭失败的播放器, 只重试一次
					musicRetried = true;
					if (musicPlayer != null) {
						musicPlayer.close();
					}
					stopMusic();
					playMusic(loopCount);
					musicRetried = false;
				}
			}
		} else if (!musicWanted && musicPlaying) {
			stopMusic();
		}

	}

	/**
	 * realize runs before close; if either throws, musicPlaying stays true and the next call tries
	 * again.
	 */
	public static void stopMusic() {
		try {
			if (musicPlaying) {
				musicPlayer.realize();
				musicPlayer.close();
				musicPlaying = false;
			}
		} catch (Exception ex) {
			System.out.println((new StringBuffer()).append("Close Mid Err ")
					.append(ex).toString());
		}

	}

	// Layout: two flag bytes, nine length-prefixed UTF-8 strings, then an optional length-prefixed image.
	public static Image loadDataFile(String path) {
		Image image = null;
		byte stringCount = 9;
		byte flagCount = 2;
		dataStrings = new String[stringCount];
		dataFlags = new byte[flagCount];
		Object anchor = new Object();

		try {
			DataInputStream in = new DataInputStream(anchor.getClass().getResourceAsStream(path));
			byte[] oneByte = new byte[1];
			in.readFully(oneByte);
			dataFlags[0] = oneByte[0];
			in.readFully(oneByte);
			dataFlags[1] = oneByte[0];

			for (int index = 0; index < stringCount; ++index) {
				byte[] lengthBytes = new byte[2];
				in.readFully(lengthBytes);
				int length = readLittleEndianShort(lengthBytes);
				byte[] textBytes = new byte[length];
				in.readFully(textBytes);
				dataStrings[index] = readUtf8String(textBytes);
				System.out.println((new StringBuffer()).append("data=")
						.append(dataStrings[index]).toString());
			}

			byte[] imageLengthBytes = new byte[2];
			in.readFully(imageLengthBytes);
			short imageLength = readLittleEndianShort(imageLengthBytes);
			// An image length of 0 means no image, and null is returned.
			if (imageLength != 0) {
				byte[] imageBytes = new byte[imageLength];
				in.readFully(imageBytes);
				image = Image.createImage(imageBytes, 0, imageBytes.length);
			}

			in.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println((new StringBuffer()).append("LoadData:")
					.append(ex.toString()).toString());
			ex.printStackTrace();
		}

		return image;
	}

	/**
	 * Combines the low byte and the high byte shifted left by 8; for example bytes 0x34 and 0x12
	 * give 0x1234, which is 4660.
	 */
	public static short readLittleEndianShort(byte[] bytes) {
		short value = 0;
		value = (short) ((short) (bytes[0] & 255) | (short) ((bytes[1] & 255) << 8));
		return value;
	}

	/**
	 * Returns the decoded text with leading and trailing whitespace trimmed, or the empty string
	 * if decoding throws.
	 */
	public static String readUtf8String(byte[] bytes) {
		String text = "";

		try {
			text = (new String(bytes, "UTF-8")).trim();
		} catch (Exception ex) {
			System.out.println((new StringBuffer()).append("getString:")
					.append(ex.toString()).toString());
		}

		return text;
	}

	/**
	 * Enters billing and remembers the current state; hideNotify leaves billing untouched so this
	 * saved state survives the canvas being hidden.
	 */
	public void saveState() {
		this.savedState = currentState;
		currentState = STATE_BILLING;
	}

	public void restoreState() {
		currentState = this.savedState;
	}

	/**
	 * Handles keys by the engine's state: in state 1 the left soft key (-6) restores returnState;
	 * in state 3 the left soft key, backspace (8) or '5' (53) calls proceed and the right soft key
	 * (-7) closes the engine. It returns true for the right soft key in states 1 and 3 and for the
	 * confirm keys in state 5, and false for everything else.
	 */
	public boolean handleMenuKey(int keyCode) {
		switch (this.engine.state) {
		case 1:
			if (keyCode == -6) {
				this.engine.state = this.engine.returnState;
				return false;
			}

			if (keyCode == -7) {
				return true;
			}
			break;
		case 3:
			if (keyCode == -6 || keyCode == '\b' || keyCode == 53) {
				this.engine.proceed();
				return false;
			}

			if (keyCode == -7) {
				this.engine.close();
				return true;
			}
			break;
		case 5:
			if (keyCode == -6 || keyCode == '\b' || keyCode == 53) {
				return true;
			}
		}

		return false;
	}
}
