/*
 * Plays the story of a new game up to its ending, each test going on from where the one before
 * left the game: the intro and camp, choosing a chapter at the camp exit, level 3's boss, the
 * chapter end after level 7, level 16's ending, camera and placement scripts, and level 30's
 * ending. It reuses PlayTest's game and scene and waits in real time with waitFor and
 * PlayTest.readUntil. To skip fights it sets fields directly: hit puts the player beside an actor
 * with chosen hit points and strikes it. idle and enter make sure the shown level and its story
 * are over before another level starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The story from a new game to the ending: intro, chapter choice, level scripts, boss stories, chapter ends.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends MidletHarness {
    static Object game, scene, story, text;

    @BeforeClass
    public static void boot() {
        // Takes the game and scene from PlayTest after its boot, so both classes drive one running
        // game.
        PlayTest.boot();
        game = PlayTest.game;
        scene = PlayTest.scene;
        story = get(game, "resourceManager");
        text = get(game, "renderer");
    }

    static boolean running() {
        return (Boolean) getStatic("StoryScene", "running");
    }

    static String script() {
        return (String) get(get(story, "vm"), "name");
    }

    // the level shown and its story over
    static void idle() {
        // Waits up to 10 s for state 3 with no loading bar, then up to 30 s for the story to stop.
        waitFor(() -> PlayTest.state() == 3 && !(Boolean) get(scene, "showLoadingBar"), 10000);
        PlayTest.readUntil(() -> !running(), 30000);
    }

    static void enter(int level) {
        idle();
        // Started only after idle, so the new level's story does not overlap one still running.
        call(scene, "startLevel", level, 0);
        PlayTest.entered(level);
    }

    static void killBoss(int id) {
        // Leaves one hit point, so a single strike ends the actor.
        hit(id, 1);
    }

    // strikes the first actor of this id, given these hit points
    static void hit(int id, int hp) {
        Object hud = get(game, "hud");
        int i = (Integer) call(hud, "indexOf", (short) id);
        set(scene, "enemyCount", 1);
        ((int[][]) get(hud, "data"))[i][4] = hp;
        // The player stands 30 pixels left of the actor at the same height, facing right, before
        // key 53 (the 5 key) strikes.
        call(get(game, "stage"), "setPosition", 0, (Integer) call(hud, "getX", i) - 30, call(hud, "getY", i));
        call(get(game, "stage"), "setFlipped", 0, false);
        tap(53);
    }

    @Test
    public void a_newGamePlaysTheIntroThenTheCamp() {
        MainMenuTest.choose(2);
        tap(-6);
        waitFor(() -> (Boolean) get(story, "introActive") && ((Number) get(story, "introState")).intValue() == 1, 10000);
        tap(-7);
        // The first soft-key press sets introState 2.
        assertEquals((byte) 2, get(story, "introState"));
        waitFor(() -> !(Boolean) get(story, "introActive"), 10000);
        waitFor(() -> get(story, "portrait") != null, 5000);
        // The camp's first line starts with the expected speaker's name.
        assertTrue(((String[]) get(text, "lines"))[0].startsWith("诸葛亮："));
        PlayTest.readUntil(() -> "tip0".equals(script()), 10000);
        PlayTest.readUntil(() -> !running(), 5000);
        // The camp is level 0.
        assertEquals((byte) 0, get(scene, "level"));
    }

    @Test
    public void b_theCampExitOffersTheChaptersOpened() {
        set(story, "chapterCount", (byte) 2);
        // Tile centres of 16-pixel tiles: tile (28, 9) is at 456, 152, the camp exit.
        call(get(game, "stage"), "setPosition", 0, 28 * 16 + 8, 9 * 16 + 8);
        waitFor(() -> (Boolean) get(story, "chapterSelect"), 3000);
        // Key 56 (the 8 key) moves the choice to chapter index 1, and the soft key confirms it,
        // which loads level 8.
        tap(56);
        assertEquals((byte) 1, get(story, "chapterIndex"));
        tap(-6);
        waitFor(() -> ((Number) get(scene, "level")).intValue() == 8, 10000);
        waitFor(() -> (Boolean) get(story, "flashing"), 5000);
        assertTrue((Boolean) get(scene, "initScreen"));
        waitFor(() -> !(Boolean) get(scene, "initScreen"), 30000);
        waitFor(() -> (Integer) call(get(game, "controls"), "indexOf", (short) 58) >= 0, 3000);
        // Reads until the story blocks, then key 49 (the 1 key) leads to state 4.
        PlayTest.readUntil(() -> (Boolean) get(story, "blocked"), 5000);
        tap(49);
        waitFor(() -> PlayTest.state() == 4, 3000);
        tap(-7);
        waitFor(() -> !running(), 3000);
        // Tile (5, 9) is at 88, 152, where the tip2 script starts.
        call(get(game, "stage"), "setPosition", 0, 5 * 16 + 8, 9 * 16 + 8);
        PlayTest.readUntil(() -> "tip2".equals(script()), 3000);
        PlayTest.readUntil(() -> !running(), 3000);
        sleep(300);
        // After 300 ms the story is still stopped, so the tip did not run again.
        assertFalse(running());
    }

    @Test
    public void c_level3sBossCallsTheWaterThenFleesToLevel7() {
        enter(3);
        Object hud = get(game, "hud");
        int boss = (Integer) call(hud, "indexOf", (short) 110);
        hit(110, 1050);
        waitFor(() -> "water".equals(script()), 3000);
        PlayTest.readUntil(() -> (Boolean) get(story, "scrolling"), 5000);
        set(story, "slideX", (byte) 110);
        PlayTest.readUntil(() -> !running(), 30000);
        // The water story leaves the boss alive at 1 hit point.
        assertEquals(1, ((int[][]) get(hud, "data"))[boss][4]);
        killBoss(110);
        waitFor(() -> "win".equals(script()), 3000);
        assertTrue((Boolean) get(scene, "bossDefeated"));
        PlayTest.readUntil(() -> (Boolean) get(story, "showEnding"), 5000);
        waitFor(() -> get(story, "image") != null, 2000);
        waitFor(() -> (Boolean) get(story, "fadeEnabled"), 10000);
        waitFor(() -> ((Number) get(scene, "level")).intValue() == 7, 15000);
        // Once level 7 is reached, the fade is off again.
        assertFalse((Boolean) get(story, "fadeEnabled"));
    }

    @Test
    public void d_aChapterEndTeachesASkillGivesAnAchievementOpensTheNextSavesAndReturnsToTheCamp() {
        enter(7);
        killBoss(111);
        PlayTest.readUntil(() -> (Boolean) get(story, "panelOpen"), 15000);
        assertTrue(((String) get(story, "panelText")).contains("单骑救主"));
        PlayTest.readUntil(() -> ((Number) get(scene, "level")).intValue() == 0, 15000);
        assertTrue(((Number) get(story, "chapterCount")).intValue() >= 2);
        Object stage = get(game, "stage");
        int size = (Integer) call(stage, "getStateSize");
        byte[] saved = (byte[]) call(cls("RecordArchive"), "readArchiveRecord", (byte) 1, size);
        assertEquals(1, saved[size - 3]);
        // size - 4 - 9 + 1 is size - 12; like size - 3, that byte of save record 1 must be 1 after
        // the chapter end.
        assertEquals(1, saved[size - 4 - 9 + 1]);
        assertEquals((byte) 1, ((byte[]) get(stage, "toolUnlocks"))[1]);
    }

    @Test
    public void e_level16EndsWithItsPictureWhenAllSoldiersFall() {
        enter(16);
        Object hud = get(game, "hud");
        for (int i = 0; i < 30; i++) {
            // Marks every actor with an id above 100 in the first 30 slots finished, so actor 101,
            // added next, is the only one left to fall.
            if (!(Boolean) call(hud, "isFree", i) && ((Number) call(hud, "getId", i)).intValue() > 100) {
                call(hud, "setFinished", i, true);
            }
        }
        set(scene, "spawnCounts", new byte[]{0, 1});
        int i = (Integer) call(hud, "addEffect", 300, 160, (short) 101, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 1);
        killBoss(101);
        waitFor(() -> "deathAll16".equals(script()), 3000);
        waitFor(() -> (Boolean) get(story, "showEnding") && get(story, "image") != null, 3000);
        PlayTest.readUntil(() -> ((Number) get(scene, "level")).intValue() == 0, 15000);
        // Level 16's ending raises the chapter count to 4 and unlocks tool 3.
        assertEquals((byte) 4, get(story, "chapterCount"));
        assertEquals((byte) 1, ((byte[]) get(get(game, "stage"), "toolUnlocks"))[3]);
    }

    @Test
    public void ez_levelScriptsPanTheCameraAndMoveThePlayerAndSoldiers() {
        idle();
        call(scene, "startLevel", 1, 0);
        // Level 1's script pans the camera to x 300 or more within 30 s.
        waitFor(() -> ((Number) get(scene, "level")).intValue() == 1 && (Integer) call(cls("engine.world.Camera"), "getX") >= 300, 30000);
        enter(17);
        Object hud = get(game, "hud");
        int soldier = (Integer) call(hud, "indexOf", (short) 101);
        assertEquals(400, call(hud, "getX", soldier));
        assertEquals(200, call(hud, "getY", soldier));
        assertEquals((byte) 0, call(hud, "getType", soldier));
        // The level script moved the player past 3 * 16 + 8 + 40, that is x 96.
        assertTrue(PlayTest.x() > 3 * 16 + 8 + 40);
        enter(13);
        assertTrue((Integer) call(hud, "indexOf", (short) 11) >= 0);
        enter(21);
        // In level 21 the player stands at x 48, tile 3.
        assertEquals(3 * 16, PlayTest.x());
    }

    @Test
    public void f_level30sEndingReturnsToTheMainMenu() {
        idle();
        call(scene, "startLevel", 30, 0);
        PlayTest.readUntil(() -> (Boolean) get(story, "showEnding"), 10000);
        waitFor(() -> !(Boolean) call(text, "isEmpty"), 3000);
        set(text, "scroll", -1000);
        waitFor(() -> ((Number) get(story, "endingState")).intValue() == 1, 3000);
        waitFor(() -> PlayTest.state() == 2, 15000);
        assertEquals((byte) 1, ((byte[]) get(get(game, "stage"), "achievements"))[7]);
    }
}
