import static org.junit.Assert.*;

import org.junit.Test;

// 更多游戏: the address of zyz.dat; right soft returns, left soft opens the link and exits.
public class MoreGamesTest extends MidletHarness {
    @Test
    public void moreGamesOpensTheLinkAndExits() {
        start();
        waitFor(() -> MainMenuTest.screen() == 1, 20000);
        // Right soft declines music, and key 1 leaves the title for the menu.
        tap(-7);
        tap(49);
        waitFor(() -> get(MainMenuTest.dialog(), "uiPainter") != null, 2000);
        MainMenuTest.choose(0);
        assertEquals(7, MainMenuTest.screen());
        tap(-7);
        assertEquals(3, MainMenuTest.screen());
        MainMenuTest.choose(0);
        // Only press: left soft requests the link and destroys the MIDlet.
        press(-6);
        waitFor(() -> lastPlatformRequest() != null, 2000);
        assertEquals("http://localhost/more", lastPlatformRequest());
        assertTrue(destroyed());
    }
}
