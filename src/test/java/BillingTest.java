/*
 * Drives the running game through keys, pointer events and reflection to check the purchase flow
 * of the system menu. The tests run in name order and share one booted game. a checks that an
 * unpaid purchase leaves the exp multiplier at 1. b sets the engine paid and checks that a doubled
 * growth rate is written to the record store and doubles achievement progress. c plays level 8's
 * script to a doubled exp multiplier that survives a new game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Billing through the SDK stand-in: unpaid it grants nothing; paid (set by the test) it doubles and is kept.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest extends MidletHarness {
    /**
     * Shared by all tests and read once from the game that PlayTest has booted.
     */
    static Object game, scene, engine;

    @BeforeClass
    public static void boot() {
        PlayTest.boot();
        game = PlayTest.game;
        scene = PlayTest.scene;
        engine = get(game, "engine");
        PlayTest.newGame();
    }

    static Object stage() {
        return get(game, "stage");
    }

    static int engineState() {
        return (Integer) get(engine, "state");
    }

    // 系统菜单的第 item 项
    static void menuItem(int item) {
        // Forces the screen state the system menu needs, selects the item, then presses key 53,
        // KEY_NUM5.
        setStatic("GameView", "screenState", (byte) 2);
        set(scene, "menuIndex", item);
        tap(53);
    }

    @Test
    public void a_unpaidThePurchaseFailsAndGrantsNothing() {
        menuItem(3);
        assertEquals(4, PlayTest.state());
        assertEquals(3, engineState());
        call(game, "hideNotify");
        assertEquals(4, PlayTest.state());
        // A press and release 5 pixels inside the bottom-right corner of the screen.
        int w = (Integer) getStatic("GameCanvas", "screenWidth"), h = (Integer) getStatic("GameCanvas", "screenHeight");
        call(game, "pointerPressed", w - 5, h - 5);
        call(game, "pointerReleased", w - 5, h - 5);
        assertEquals(3, PlayTest.state());
        assertEquals(0, engineState());
        menuItem(3);
        tap(53);
        assertEquals(5, engineState());
        tap(53);
        assertEquals(3, PlayTest.state());
        assertEquals((byte) 1, get(stage(), "expMultiplier"));
        tap(-7);
    }

    @Test
    public void b_paidDoubleKillValueCountsDoubleAndIsSaved() {
        set(engine, "paid", true);
        menuItem(4);
        tap(53);
        tap(53);
        assertEquals((byte) 2, get(stage(), "growthRate"));
        // The stored copy, record 2, 3 at byte 2, must hold the doubled rate as well.
        assertEquals(2, ((byte[]) call(cls("RecordArchive"), "readArchiveRecord", (byte) 2, 3))[2]);
        int[] progress = (int[]) get(stage(), "stageProgress");
        int before = progress[0];
        call(stage(), "checkAchievements");
        assertEquals(before + 2, progress[0]);
        tap(-7);
    }

    @Test
    public void c_level8sScriptOffersDoubleExpWhichAddExpCountsAndANewGameKeeps() {
        call(scene, "startLevel", 8, 0);
        // Waits up to 40 seconds for the resource manager to report itself blocked.
        PlayTest.readUntil(() -> (Boolean) get(get(game, "resourceManager"), "blocked"), 40000);
        tap(49);
        waitFor(() -> PlayTest.state() == 4, 3000);
        tap(-6);
        tap(-6);
        waitFor(() -> !(Boolean) getStatic("StoryScene", "running"), 3000);
        assertEquals((byte) 2, get(stage(), "expMultiplier"));
        set(stage(), "exp", 0);
        call(stage(), "addExp", 10);
        assertEquals(20, get(stage(), "exp"));
        // Going back to the main menu and starting over must keep both doubled values.
        call(cls("GameCanvas"), "beginTransition", (byte) 2);
        waitFor(() -> PlayTest.state() == 2 && get(MainMenuTest.dialog(), "uiPainter") != null, 10000);
        PlayTest.newGame();
        assertEquals((byte) 2, get(stage(), "expMultiplier"));
        assertEquals((byte) 2, get(stage(), "growthRate"));
    }
}
