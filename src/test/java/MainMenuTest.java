/*
 * Walks through the screens before play by sending key taps and reading the dialog's state field
 * to see which screen is up. Methods run in name order: a_ reaches screen 3, the main menu, each
 * later test returns there before ending, and g_ finishes by destroying the MIDlet. screen and
 * choose are also used by PlayTest, MenuSaveTest and MoreGamesTest to read and drive the same
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The screens before the game: start, main menu, help, about, music, no save, new game, pause, exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends MidletHarness {
    /**
     * Codes sent for the left and right soft keys, passed unchanged to keyPressed.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void boot() {
        start();
    }

    static Object dialog() {
        // canvas() is read on every call, so it always follows the current Displayable.
        return get(canvas(), "dialog");
    }

    static int screen() {
        return ((Number) get(dialog(), "state")).intValue();
    }

    // moves the menu cursor to the item with this number of menuOrder, then chooses it
    static void choose(int item) {
        byte[] order = (byte[]) get(dialog(), "menuOrder");
        // Taps key 6 until the entry under menuIndex equals item, at most once per entry; e.g.
        // choose(3) from index 0 over {2,1,0,7,4,3,8} taps 5 times. If item is absent, it chooses
        // whatever the cursor ends on.
        for (int n = 0; n < order.length && order[((Number) get(dialog(), "menuIndex")).intValue()] != item; n++) {
            tap(54);
        }
        tap(53);
    }

    @Test
    public void a_startShowsSplashLogoMusicQuestionTitleThenMenu() {
        Object game = canvas();
        assertEquals(120, ((javax.microedition.lcdui.Image) get(game, "datImage")).getWidth());
        assertEquals(255, get(game, "splashRed"));
        waitFor(() -> ((Number) get(dialog(), "splashStage")).intValue() == 1, 10000);
        waitFor(() -> screen() == 1, 10000);
        // The left soft key answers the question on screen 1 and must turn musicWanted on.
        tap(LEFT_SOFT);
        assertEquals(true, getStatic("GameCanvas", "musicWanted"));
        assertEquals(2, screen());
        tap(49);
        assertEquals(3, screen());
        // uiPainter must exist before the later tests and the other classes choose from the menu;
        // they wait for it the same way.
        waitFor(() -> get(dialog(), "uiPainter") != null, 2000);
    }

    @Test
    public void b_menuCyclesBothWays() {
        byte[] order = (byte[]) get(dialog(), "menuOrder");
        assertArrayEquals(new byte[]{2, 1, 0, 7, 4, 3, 8}, order);
        set(dialog(), "menuIndex", (byte) 0);
        // Key 4 from index 0 wraps to the last index, 6.
        tap(52);
        assertEquals(order.length - 1, ((Number) get(dialog(), "menuIndex")).intValue());
        tap(54);
        // Two key 6 taps go 6 → 0 → 1, wrapping forward.
        tap(54);
        assertEquals(1, ((Number) get(dialog(), "menuIndex")).intValue());
    }

    @Test
    public void c_helpAndAboutArePagedText() {
        choose(3);
        assertEquals(5, screen());
        waitFor(() -> !(Boolean) call(get(canvas(), "renderer"), "isEmpty"), 2000);
        Object text = get(canvas(), "renderer");
        assertTrue((Integer) call(text, "getPageCount") > 1);
        // Key 8 moves to the next page and key 2 back.
        tap(56);
        assertEquals(2, call(text, "getPage"));
        tap(50);
        assertEquals(1, call(text, "getPage"));
        tap(RIGHT_SOFT);
        assertEquals(3, screen());

        choose(4);
        assertEquals(6, screen());
        String about = (String) get(canvas(), "aboutText");
        assertTrue(about.contains("示例发行公司") && about.contains("4000000000") && about.contains("service@example.com"));
        tap(RIGHT_SOFT);
        assertEquals(3, screen());
    }

    @Test
    public void d_musicPlaysWhileOnAndStopsWhenOff() {
        waitFor(() -> (Boolean) getStatic("GameCanvas", "musicPlaying"), 3000);
        assertNotNull(getStatic("GameCanvas", "musicPlayer"));
        // Entry 7 opens screen 4, where the left soft key switches music off and playback stops
        // within 3 s.
        choose(7);
        assertEquals(4, screen());
        tap(LEFT_SOFT);
        assertEquals(false, getStatic("GameCanvas", "musicWanted"));
        waitFor(() -> !(Boolean) getStatic("GameCanvas", "musicPlaying"), 3000);
        tap(RIGHT_SOFT);
        assertEquals(3, screen());
    }

    @Test
    public void e_continueWithoutSaveAndNewGameQuestion() {
        choose(1);
        assertEquals(9, screen());
        tap(RIGHT_SOFT);
        assertEquals(3, screen());
        choose(2);
        assertEquals(10, screen());
        tap(RIGHT_SOFT);
        assertEquals(3, screen());
    }

    @Test
    public void f_pauseWhenHiddenThenAKeyReturns() {
        Object game = canvas();
        // While hidden, currentState is 0 and key 5 is ignored; after showNotify the same key
        // brings back state 2 on screen 3.
        call(game, "hideNotify");
        assertEquals((byte) 0, getStatic("GameCanvas", "currentState"));
        tap(53);
        assertEquals((byte) 0, getStatic("GameCanvas", "currentState"));
        call(game, "showNotify");
        tap(53);
        assertEquals((byte) 2, getStatic("GameCanvas", "currentState"));
        assertEquals(3, screen());
    }

    @Test
    public void g_exitQuestionReturnsOrExits() {
        choose(8);
        assertEquals(11, screen());
        tap(RIGHT_SOFT);
        assertEquals(3, screen());
        choose(8);
        // Only a press is sent; the MIDlet must already be destroyed after it.
        press(LEFT_SOFT);
        assertTrue(destroyed());
    }
}
