/*
 * Checks the in-game menus and a save round trip, building on PlayTest's boot and new game.
 * GameView.screenState shows which menu is open. Tests run a_ to d_ in name order: c_ saves,
 * returns to the main menu and continues, ca_ reads the restored pages, and d_ starts a new game
 * and then deletes the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The item bar, the character page, the system menu, and a save that 继续游戏 brings back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest extends MidletHarness {
    /**
     * stage is read again after each reload in c_ and d_; grid is kept from boot.
     */
    static Object game, scene, stage, grid;

    @BeforeClass
    public static void boot() {
        PlayTest.boot();
        game = PlayTest.game;
        scene = PlayTest.scene;
        PlayTest.newGame();
        stage = get(game, "stage");
        grid = get(scene, "skillGrid");
    }

    static int screen() {
        return ((Number) getStatic("GameView", "screenState")).intValue();
    }

    static byte[] counts() {
        // Fetches the grid from the scene on every call, so after a continue it reads the grid
        // currently in use.
        return (byte[]) get(get(scene, "skillGrid"), "counts");
    }

    @Test
    public void a_theItemBarChoosesAndUsesItems() {
        // Two of item kind 0 and one of kind 5 are added; key * opens the item bar, screen 4.
        call(grid, "addItem", 0, 2);
        call(grid, "addItem", 5, 1);
        tap(42);
        assertEquals(4, screen());
        tap(54);
        tap(52);
        tap(35);
        // Key # uses the item under the cursor: kind 0 goes from 2 to 1.
        assertEquals(1, counts()[0]);
        tap(56);
        tap(54);
        assertEquals(5, get(grid, "cursor"));
        tap(35);
        assertEquals(0, counts()[5]);
        // Using kind 5 must occupy stage slot 3; pressing # again with none left keeps the count
        // at 0.
        assertFalse((Boolean) call(stage, "isFree", 3));
        tap(35);
        assertEquals(0, counts()[5]);
        tap(42);
        assertEquals(0, screen());
    }

    @Test
    public void b_theCharacterPageChoosesAmongTheWeaponsWon() {
        set(stage, "pendingReward", (byte) 1);
        // pendingReward 1 makes a second weapon available on the character page opened with the
        // right soft key.
        tap(-7);
        assertEquals(1, screen());
        int range = (Integer) get(stage, "attack");
        tap(54);
        assertEquals((byte) 1, get(stage, "stage"));
        // Switching to weapon 1 takes 50 off attack and adds 100; a second key 6 goes back to
        // weapon 0.
        assertEquals(range - 50 + 100, get(stage, "attack"));
        tap(54);
        assertEquals((byte) 0, get(stage, "stage"));
        tap(-7);
        assertEquals(0, screen());
    }

    @Test
    public void c_saveThenContinueBringsEverythingBack() {
        set(stage, "level", (byte) 5);
        call(stage, "recalcStats");
        set(stage, "exp", 123);
        set(stage, "charges", (byte) 2);
        ((byte[]) get(stage, "stageLevels"))[1] = 2;
        ((byte[]) get(stage, "achievements"))[0] = 1;
        ((byte[]) get(stage, "toolUnlocks"))[0] = 1;
        set(get(game, "resourceManager"), "chapterCount", (byte) 3);
        counts()[3] = 4;
        // Centre of tile column 20, near the bottom of tile row 12, so the restored x can be
        // checked exactly.
        call(stage, "setPosition", 0, 20 * 16 + 8, 12 * 16 + 15);
        tap(-6);
        assertEquals(2, screen());
        tap(56);
        // Key 8 then 5 in the system menu saves: the menu closes and a panel opens, which the next
        // key 5 closes.
        tap(53);
        assertEquals(0, screen());
        assertTrue((Boolean) get(get(game, "resourceManager"), "panelOpen"));
        tap(53);
        tap(-6);
        tap(56);
        boolean music = (Boolean) getStatic("GameCanvas", "musicWanted");
        // From the reopened menu, a single key 8 and 5 must toggle musicWanted.
        tap(53);
        assertEquals(!music, getStatic("GameCanvas", "musicWanted"));
        tap(56);
        tap(56);
        tap(56);
        tap(53);
        // Three more key 8 taps reach the entry that returns to the main menu through loading
        // state 1.
        assertEquals(1, PlayTest.state());
        waitFor(() -> PlayTest.state() == 2 && MainMenuTest.screen() == 3, 10000);
        waitFor(() -> get(MainMenuTest.dialog(), "uiPainter") != null, 2000);
        // Entry 1 continues from the save; entered(0) waits for the camp to load.
        MainMenuTest.choose(1);
        PlayTest.entered(0);
        stage = get(game, "stage");
        assertEquals(20 * 16 + 8, PlayTest.x());
        assertEquals((byte) 5, get(stage, "level"));
        assertEquals(123, get(stage, "exp"));
        assertEquals((byte) 2, get(stage, "charges"));
        assertEquals((byte) 2, ((byte[]) get(stage, "stageLevels"))[1]);
        assertEquals((byte) 1, ((byte[]) get(stage, "achievements"))[0]);
        assertEquals((byte) 3, get(get(game, "resourceManager"), "chapterCount"));
        assertEquals(4, counts()[3]);
        // The kind 0 count of 1 left by a_ is part of the save too.
        assertEquals(1, counts()[0]);
    }

    // what the open menu draws, a line each
    static String shown() {
        StringBuilder lines = new StringBuilder();
        // A Graphics whose only effect is to record each drawString text as one line, so the
        // menu's text can be compared as a string.
        call(scene, "drawMenu", new Graphics() {
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                lines.append(text).append('\n');
            }
        });
        return lines.toString();
    }

    @Test
    public void ca_theCharacterPagesShowTheSkillsAndAchievementsSaved() {
        // The right soft key opens the character page; key 8 moves to the next page and key 2
        // back.
        tap(-7);
        assertTrue(shown().contains("等级 5"));
        tap(56);
        assertTrue(shown().contains("1键 已习得\n消耗 气力10\n3键 未习得"));
        tap(56);
        assertTrue(shown().startsWith("初入江湖 已完成\n条件 杀敌10人\n奖励 赤焰\n单骑救主 未完成"));
        tap(50);
        assertTrue(shown().startsWith("1键"));
        tap(-7);
        assertEquals(0, screen());
        // Reopened after closing, the page starts again from the first one.
        tap(-7);
        assertTrue(shown().startsWith("等级"));
        tap(-7);
    }

    @Test
    public void d_aNewGameStartsClean() {
        // beginTransition(2) returns to the main menu without using the system menu.
        call(cls("GameCanvas"), "beginTransition", (byte) 2);
        waitFor(() -> PlayTest.state() == 2 && get(MainMenuTest.dialog(), "uiPainter") != null, 10000);
        PlayTest.newGame();
        stage = get(game, "stage");
        assertEquals((byte) 1, get(stage, "level"));
        assertEquals((byte) 0, ((byte[]) get(stage, "stageLevels"))[1]);
        assertEquals((byte) 1, get(get(game, "resourceManager"), "chapterCount"));
        assertEquals(0, counts()[3]);
        // reading past the cleared record fails and leaves the archive closed
        assertNull(call(cls("RecordArchive"), "readArchiveRecord", (byte) 1, 4));
        // Deleting store "sg" means no save is left behind for a later run.
        call(cls("javax.microedition.rms.RecordStore"), "deleteRecordStore", "sg");
    }
}
