/*
 * Boots the game, takes its stage and panel pools from the canvas and loads map 0, then drives the
 * pool and Camera methods directly by reflection. The stage tests use slot 0 only. The panel tests
 * clear the pool before filling it, because JUnit sets no test order here.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The actor engine under the game's own pools: actions, combos, boxes, tile blocking, camera, exits, slots.
public class EngineTest extends MidletHarness {
    static Object stage, panel;

    @BeforeClass
    public static void boot() {
        start();
        waitFor(() -> canvas().getClass().getName().equals("GameCanvas"), 5000);
        stage = get(canvas(), "stage");
        panel = get(canvas(), "panel");
        call(cls("engine.world.Camera"), "loadMap", 0);
    }

    /**
     * Fills the first free slot with the given id and action, the other arguments zero, false or
     * empty; returns the slot, or -1 when the pool is full.
     */
    static Object add(Object pool, int x, int y, int id, int action) {
        return call(pool, "addEffect", x, y, (short) id, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) action, (short) 0);
    }

    // plays slot 0 of the stage until its action is no longer this one; the action that follows
    static int playOut(int action) {
        // At most 50 updates, so an action that ends held stops the loop and returns the same
        // action number.
        for (int n = 0; n < 50 && ((Number) call(stage, "getType", 0)).intValue() == action; n++) {
            call(stage, "updateAnimation", 0);
        }
        return ((Number) call(stage, "getType", 0)).intValue();
    }

    @Test
    public void anEndedActionCallsHandleEventThenChainsOrHolds() {
        // Writes slot 0 directly, so each stage test restarts it whatever earlier tests left
        // there.
        call(stage, "addEffect", 0, 100, 100, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13, (short) 0);
        set(stage, "idleTicks", (byte) 0);
        // Action 13 ends, the stage's handleEvent sets idleTicks to 15, and the action chains to
        // 0. Action 12 instead holds on its last frame, position 1.
        assertEquals(0, playOut(13));
        assertEquals((byte) 15, get(stage, "idleTicks"));
        call(stage, "setMode", 0, 12, 0);
        assertEquals(12, playOut(12));
        assertEquals(false, call(stage, "isAnimating", 0));
        assertEquals(1, call(stage, "getFrame", 0));
    }

    @Test
    public void aComboKeyReplacesTheNextAction() {
        call(stage, "addEffect", 0, 100, 100, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
        // The queued key 3 replaces whatever action 2 would chain to; 3 then chains to 0 on its
        // own.
        call(stage, "setComboKey", 0, 3);
        assertEquals(3, playOut(2));
        assertEquals(0, playOut(3));
    }

    @Test
    public void aFlippedSlotMirrorsItsBoxes() {
        call(stage, "addEffect", 0, 100, 100, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
        // Frame position 1 of action 2 has a hit box to the right of x, so mirroring yields -x -
        // width while the widths stay the same.
        call(stage, "setMode", 0, 2, 1);
        int hitX = ((Number) call(stage, "getHitX", 0)).intValue(), hitW = ((Number) call(stage, "getHitWidth", 0)).intValue();
        int boxX = ((Number) call(stage, "getBoxX", 0)).intValue(), boxW = ((Number) call(stage, "getBoxWidth", 0)).intValue();
        assertTrue(hitW > 0 && hitX > 0);
        call(stage, "setFlipped", 0, true);
        assertEquals(-hitX - hitW, ((Number) call(stage, "getHitX", 0)).intValue());
        assertEquals(-boxX - boxW, ((Number) call(stage, "getBoxX", 0)).intValue());
        assertEquals(hitW, ((Number) call(stage, "getHitWidth", 0)).intValue());
    }

    /**
     * Passes a box (l, t, r, u), a velocity and two blocking tile codes to GameUtils, then reads
     * back slot 0's velocity; 1 and 3 are the map format's wall and water codes.
     */
    static int[] walk(int l, int t, int r, int u, int vx, int vy, int tileA, int tileB) {
        add(panel, 0, 0, 0, 0);
        call(cls("GameUtils"), "applyTileWalkBlock", panel, 0, l, t, r, u, vx, vy, tileA, tileB);
        return new int[]{((Number) call(panel, "getVelocityX", 0)).intValue(), ((Number) call(panel, "getVelocityY", 0)).intValue()};
    }

    @Test
    public void wallsAndWaterStopWalkersAndFliersCrossWater() {
        call(panel, "clearSession");
        assertArrayEquals(new int[]{0, 0}, walk(18, 100, 38, 120, -4, 0, 1, 3));
        assertArrayEquals(new int[]{-4, 0}, walk(60, 100, 80, 120, -4, 0, 1, 3));
        assertArrayEquals(new int[]{0, 0}, walk(130, 200, 150, 210, -4, 0, 1, 3));
        // With the water code replaced by 1, the box over water keeps its velocity, as a flier
        // would.
        assertArrayEquals(new int[]{-4, 0}, walk(130, 200, 150, 210, -4, 0, 1, 1));
        assertArrayEquals(new int[]{0, 0}, walk(90, 170, 110, 190, 0, 4, 1, 3));
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        Class<?> cam = cls("engine.world.Camera");
        int mapW = (Integer) call(cam, "mapWidth"), mapH = (Integer) call(cam, "mapHeight");
        int viewW = (Integer) get(cam, "viewWidth"), viewH = (Integer) get(cam, "viewHeight");
        // -50 clamps to 0 and 9999 to the last full view position; a speed of 1000 then pushes x
        // to the right edge.
        call(cam, "setPosition", -50, 9999);
        assertEquals(0, call(cam, "getX"));
        assertEquals(mapH - viewH, call(cam, "getY"));
        call(cam, "setSpeedX", 1000);
        call(cam, "update");
        call(cam, "setSpeedX", 0);
        assertEquals(mapW - viewW, call(cam, "getX"));
    }

    @Test
    public void findExitFindsTheExitUnderAPoint() {
        Class<?> cam = cls("engine.world.Camera");
        // Pixel 468, 162 is tile column 29, row 10, inside an exit to level 1, entry 0; column 27
        // of the same row is in no exit.
        assertArrayEquals(new short[]{1, 0}, (short[]) call(cam, "findExit", 29 * 16 + 4, 10 * 16 + 2));
        assertArrayEquals(new short[]{-1, -1}, (short[]) call(cam, "findExit", 27 * 16 + 15, 10 * 16 + 2));
    }

    @Test
    public void aFullPoolRefusesAndIndexOfFindsAnId() {
        call(panel, "clearSession");
        // 30 slots fill in order 0..29, with slot 17 alone given id 2; a 31st add is refused.
        for (int n = 0; n < 30; n++) {
            assertEquals(n, add(panel, n, 0, n == 17 ? 2 : 1, 0));
        }
        assertEquals(-1, add(panel, 0, 0, 1, 0));
        assertEquals(17, call(panel, "indexOf", (short) 2));
        call(panel, "setFinished", 17, true);
        assertEquals(-1, call(panel, "indexOf", (short) 2));
        // Leaves the pool empty for the other tests.
        call(panel, "clearSession");
    }
}
