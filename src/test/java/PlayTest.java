/*
 * Boots the emulator to the main menu once and holds the canvas and scene for its own tests and
 * for FightTest and MenuSaveTest, which reuse boot, newGame, entered, state and x. Tests run a_ to
 * f_ in name order on one game: a_ starts the game the rest play in, and f_ returns to the main
 * menu. readUntil taps key 0 whenever a panel is open or the text renderer has reached its end, so
 * scripted dialogs move on without a player.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Entering the game: new game into the camp, walking, walls and water, the group edge, soft keys, exits.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletHarness {
    /**
     * stage is refreshed by entered after each level load.
     */
    static Object game, scene, stage;

    @BeforeClass
    public static void boot() {
        start();
        waitFor(() -> MainMenuTest.screen() == 1, 20000);
        // Answers the screen-1 question with the right soft key, where MainMenuTest uses the left,
        // then key 1 reaches the menu.
        tap(-7);
        tap(49);
        waitFor(() -> get(MainMenuTest.dialog(), "uiPainter") != null, 2000);
        game = canvas();
        scene = get(game, "scene");
    }

    /**
     * Values the tests rely on: 0 while hidden, 1 while loading, 2 at the main menu and 3 in a
     * level.
     */
    static int state() {
        return ((Number) getStatic("GameCanvas", "currentState")).intValue();
    }

    static int x() {
        return (Integer) call(get(game, "stage"), "getX", 0);
    }

    // the loading bar, then the level; then its tip (if any) read through
    static void entered(int level) {
        // Ready once state is 3, the scene's level matches and the loading bar is gone; the tip
        // may then take up to 40 s to read through.
        waitFor(() -> state() == 3 && ((Number) get(scene, "level")).intValue() == level && !(Boolean) get(scene, "showLoadingBar"), 10000);
        readUntil(() -> !(Boolean) getStatic("StoryScene", "running"), 40000);
        stage = get(game, "stage");
    }

    // key 0 at the end of each dialog line, and on each message, until this holds
    static void readUntil(java.util.function.BooleanSupplier done, long ms) {
        Object text = get(game, "renderer");
        waitFor(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            // && binds tighter than ||: key 0 is tapped when a panel is open, or when the renderer
            // holds text and is at its end.
            if ((Boolean) get(get(game, "resourceManager"), "panelOpen") || !(Boolean) call(text, "isEmpty") && (Boolean) call(text, "isAtEnd")) {
                tap(48);
            }
            return false;
        }, ms);
    }

    // 新游戏 → 是: the loading bar, the intro (skipped), its dialog and the camp's tip
    static void newGame() {
        MainMenuTest.choose(2);
        // The left soft key confirms the new game, which must enter loading state 1 at once.
        tap(-6);
        assertEquals(1, state());
        Object story = get(game, "resourceManager");
        waitFor(() -> ((Number) get(story, "introState")).intValue() == 1, 10000);
        // The right soft key skips the intro once introState reaches 1.
        tap(-7);
        readUntil(() -> ((byte[]) getStatic("engine.core.data.SaveStore", "states"))[0] == 2 && !(Boolean) getStatic("StoryScene", "running"), 15000);
        entered(0);
    }

    /**
     * Holds the key for ms, then waits 120 ms after release for movement to stop.
     */
    static void walk(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
        sleep(120);
    }

    @Test
    public void a_newGameLoadsTheCamp() {
        newGame();
        assertEquals((short) 0, call(stage, "getId", 0));
        assertEquals((short) 1, call(stage, "getId", 1));
        assertEquals((short) 2, call(stage, "getId", 2));
        // 12 * 16 + 8 = 200, the centre of tile column 12.
        assertEquals(12 * 16 + 8, x());
        assertEquals(((Number) get(stage, "maxHealth")).intValue(), get(stage, "health"));
    }

    @Test
    public void b_keysWalkWallsAndWaterStopTheCameraFollows() {
        int x0 = x();
        walk(54, 400);
        assertTrue(x() > x0);
        assertTrue((Integer) call(cls("engine.world.Camera"), "getX") > 0);
        call(stage, "setPosition", 0, 16 + 11, 15 * 16 + 15);
        // Key 4 walks left; at x 27 the player must not move.
        walk(52, 300);
        assertEquals(16 + 11, x());
        call(stage, "setPosition", 0, 8 * 16 + 11, 13 * 16 + 15);
        walk(52, 300);
        assertEquals(8 * 16 + 11, x());
        int y = (Integer) call(stage, "getY", 0);
        // getKeyCode(1) is the key for the Canvas UP game action, so walking with it must lower y.
        walk((Integer) call(game, "getKeyCode", 1), 300);
        assertTrue((Integer) call(stage, "getY", 0) < y);
    }

    @Test
    public void c_theGroupAreaEdgeHoldsUntilTheGroupIsCleared() {
        // The player starts 30 pixels short of the map's middle. With enemyCount 0 it must stay
        // more than 10 short after walking right; with 2 it must cross.
        int half = (Integer) call(cls("engine.world.Camera"), "mapWidth") / 2;
        call(stage, "setPosition", 0, half - 30, 12 * 16);
        set(scene, "enemyCount", 0);
        walk(54, 500);
        assertTrue(x() + 10 < half);
        set(scene, "enemyCount", 2);
        walk(54, 500);
        assertTrue(x() > half);
    }

    @Test
    public void d_softKeysOpenTheMenusAndHidingPauses() {
        // Left soft opens screen 2 and right soft closes it; right soft on its own opens screen 1
        // and key * opens screen 4.
        tap(-6);
        assertEquals((byte) 2, getStatic("GameView", "screenState"));
        tap(-7);
        assertEquals((byte) 0, getStatic("GameView", "screenState"));
        tap(-7);
        assertEquals((byte) 1, getStatic("GameView", "screenState"));
        tap(-7);
        tap(42);
        assertEquals((byte) 4, getStatic("GameView", "screenState"));
        tap(-7);
        // Hiding sets state 0 and opens screen 2; after showNotify, key 5 brings back state 3.
        call(game, "hideNotify");
        assertEquals(0, state());
        assertEquals((byte) 2, getStatic("GameView", "screenState"));
        call(game, "showNotify");
        tap(53);
        assertEquals(3, state());
        tap(-7);
        int h = (Integer) getStatic("GameCanvas", "screenHeight"), w = (Integer) getStatic("GameCanvas", "screenWidth");
        // A tap in the bottom-right corner opens screen 1, like the right soft key.
        call(game, "pointerPressed", w - 5, h - 5);
        call(game, "pointerReleased", w - 5, h - 5);
        assertEquals((byte) 1, getStatic("GameView", "screenState"));
        tap(-7);
        call(game, "pointerPressed", 30, h - 5);
        assertEquals((byte) 0, getStatic("GameView", "screenState"));
        call(game, "startShake", 1);
        assertTrue((Boolean) get(game, "shaking"));
        waitFor(() -> !(Boolean) get(game, "shaking"), 3000);
    }

    @Test
    public void e_exitsLoadTheirLevelAtTheirEntry() {
        // Stepping onto the tile at (28, 9) loads level 1, with the player placed at x 56, the
        // centre of tile column 3.
        call(stage, "setPosition", 0, 28 * 16 + 8, 9 * 16 + 8);
        entered(1);
        assertEquals(3 * 16 + 8, x());
        set(scene, "enemyCount", 2);
        call(stage, "setPosition", 0, 38 * 16 + 8, 7 * 16 + 8);
        entered(3);
        assertEquals(3 * 16 + 8, x());
    }

    @Test
    public void f_backToTheMainMenuThroughTheLoadingBar() {
        // Loading state 1 must begin at once; state 2 with menu screen 3 follows.
        call(cls("GameCanvas"), "beginTransition", (byte) 2);
        assertEquals(1, state());
        waitFor(() -> state() == 2, 10000);
        assertEquals(3, MainMenuTest.screen());
    }
}
