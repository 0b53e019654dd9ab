/*
 * Drives the story script machine of a running game through the game's own scripts. Each test
 * starts or queues a script, steps it one update at a time with frame, and checks the dialog box
 * and the story flags it changes. The static fields are taken once in boot from the live canvas
 * and shared by every test, so stop empties the machine and the dialog after each one.
 * Name-ascending order runs the z_ test last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// StoryScene's script machine on the game's own scripts, and the tips of /mission.dat.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends MidletHarness {
    static Object game, story, vm, text;
    static Graphics g;

    @BeforeClass
    public static void boot() {
        start();
        // Waits up to 5000 ms for the canvas to become GameCanvas, since every field read below
        // comes from that canvas.
        waitFor(() -> canvas().getClass().getName().equals("GameCanvas"), 5000);
        game = canvas();
        story = get(game, "resourceManager");
        vm = get(story, "vm");
        text = get(game, "renderer");
        // An off-screen 240x320 surface, so readLine can draw the dialog without a display.
        g = Image.createImage(240, 320).getGraphics();
    }

    @After
    public void stop() {
        // Without these, a script left half-way would go on running into the next test.
        call(vm, "clear");
        call(text, "clear");
    }

    // one frame of the script machine, as StoryScene.render runs it
    static void frame() {
        call(vm, "update");
    }

    static boolean shown() {
        return !(Boolean) call(text, "isEmpty");
    }

    // shows the whole dialog line, then key 0 goes on
    static void readLine() {
        assertTrue(shown());
        // 48 is the MIDP key code for 0; the first press must not close a line that is still being
        // shown.
        call(story, "onKey", 48);
        frame();
        assertTrue("key 0 before the end of the line", shown());
        // Capped at 200 draws so the loop ends even if isAtEnd never turns true.
        for (int n = 0; n < 200 && !(Boolean) call(text, "isAtEnd"); n++) {
            call(text, "draw", g, 8, 8);
        }
        call(story, "onKey", 48);
        frame();
    }

    @Test
    public void commandsRunInOrderAndWaitUntilDone() {
        call(story, "startStory", "win");
        for (int n = 0; n < 20; n++) {
            // For 20 frames nothing is shown and the line appears only on the 21st, so a command
            // keeps the next one waiting until it is done.
            frame();
        }
        assertFalse(shown());
        frame();
        assertTrue(shown());
        assertFalse((Boolean) get(story, "showEnding"));
        readLine();
        // showEnding is still false while the line is up and true only after it is read, so the
        // commands ran in order.
        assertTrue((Boolean) get(story, "showEnding"));
        assertFalse(shown());
    }

    @Test
    public void z_ifTakesItsBranchOnTheConditionElseOtherwise() {
        set(story, "chapterCount", (byte) 2);
        call(story, "startStory", "SelectMission");
        frame();
        assertTrue((Boolean) get(story, "chapterSelect"));
        assertNotNull(get(vm, "lines"));
        call(vm, "clear");
        set(story, "chapterSelect", false);
        set(story, "chapterCount", (byte) 1);
        call(story, "startStory", "SelectMission");
        frame();
        assertFalse((Boolean) get(story, "chapterSelect"));
        assertEquals(1, get(get(game, "scene"), "nextLevel"));
    }

    @Test
    public void aQueuedScriptRunsWhenTheCurrentEnds() {
        Object scene = get(game, "scene");
        set(scene, "enemyCount", 0);
        call(story, "startStory", "tools");
        // Queued behind tools, so camp runs only when tools ends. Key 42 (star) gives screenState
        // 4, and key 35 (pound) returns it to 0 with enemyCount raised from 0 to 2.
        call(vm, "queue", "camp");
        frame();
        readLine();
        assertTrue((Boolean) get(story, "waitStar"));
        call(story, "onKey", 42);
        frame();
        assertEquals((byte) 4, getStatic("GameView", "screenState"));
        readLine();
        assertEquals(0, get(scene, "enemyCount"));
        call(story, "onKey", 35);
        frame();
        assertEquals((byte) 0, getStatic("GameView", "screenState"));
        assertEquals(2, get(scene, "enemyCount"));
    }

    @Test
    public void tipsTriggerUntilMarkedDoneAndTheirStatesAreKept() {
        Class<?> tips = cls("engine.core.data.SaveStore");
        reopen(tips);
        // The query 0, 0, 12, 15 finds tip 0, while 13 in the third place finds none.
        assertEquals(0, call(tips, "findTipIndex", 0, 0, 12, 15));
        assertEquals(-1, call(tips, "findTipIndex", 0, 0, 13, 15));
        assertEquals(1, call(tips, "indexOf", 0));
        assertEquals(-1, call(tips, "indexOf", 1));
        assertEquals(0, call(tips, "findTipIndex", 0, 0, 12, 15));
        call(get(game, "stage"), "showTip");
        frame();
        readLine();
        // Once the tip's line is read, no lines are left in the machine.
        assertNull(get(vm, "lines"));
        reopen(tips);
        // After a fresh reopen the same query finds nothing, while indexOf(0) still gives 1, so
        // the tip's done state outlasts the reload.
        assertEquals(-1, call(tips, "findTipIndex", 0, 0, 12, 15));
        assertEquals(1, call(tips, "indexOf", 0));
    }

    /**
     * Used twice in the tips test: the second run shows which tip state outlasts reset, open and
     * loading both missions again.
     */
    static void reopen(Class<?> tips) {
        call(tips, "reset");
        call(tips, "open", 40, 1, 1);
        call(tips, "loadMission", "/mission.dat", 0);
        call(tips, "loadMission", "/mission.dat", 1);
    }
}
