/*
 * Drives level 1 combat in the running game entirely through MidletHarness reflection. boot reuses
 * PlayTest's started canvas, begins a new game, jumps to level 1 and puts all 30 hud slots in
 * group 5. Before each test, fresh clears the story machine and renderer, resets spawn counters
 * and skill time, and puts the player idle at (100, 160). slot, data and strike find a living hud
 * actor, expose its int record (index 4 is its hit points) and land one blow on it. Methods run in
 * name order, and the z_ prefix puts the game-ending test last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Fighting in level 1: strikes and combos, soldiers, skills, growth, boxes, traps, obstacles, bosses, groups.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends MidletHarness {
    /**
     * stage is fetched again in fresh before every test; the other fields are fixed once boot has
     * run.
     */
    static Object game, scene, hud, stage, controls, story;

    @BeforeClass
    public static void boot() {
        // start inside PlayTest.boot returns at once when an earlier test class already launched
        // the MIDlet.
        PlayTest.boot();
        game = PlayTest.game;
        scene = PlayTest.scene;
        PlayTest.newGame();
        // Jumps straight to level 1 rather than walking there from the camp; entered(1) then waits
        // out the loading bar and reads through the level's tip.
        call(scene, "startLevel", 1, 0);
        PlayTest.entered(1);
        hud = get(game, "hud");
        controls = get(game, "controls");
        story = get(game, "resourceManager");
        // Tests that need an actor to come at the player later move it into group 0.
        for (int i = 0; i < 30; i++) {
            call(hud, "setGroup", i, (byte) 5);
        }
    }

    @Before
    public void fresh() {
        stage = get(game, "stage");
        // Clearing the script machine and resetting the story stops a script started by an earlier
        // test, such as the boss's, from running into this one.
        call(get(story, "vm"), "clear");
        call(story, "reset");
        set(story, "waitStar", false);
        set(story, "panelOpen", false);
        call(get(game, "renderer"), "clear");
        set(stage, "idleTicks", (byte) 100);
        set(scene, "enemyCount", 0);
        set(scene, "spawnCounts", new byte[]{5, 5});
        set(stage, "lastSkillTime", 0L);
        // Key 5 is released in case an earlier test left it held, for example when a wait inside
        // strike failed before its own release.
        release(53);
        call(stage, "resetAction", 0);
        call(stage, "setPosition", 0, 100, 160);
    }

    // a living actor of this id
    static int slot(int id) {
        // Returns the first occupied slot with this id and positive hit points, or -1 when none
        // qualifies; callers pass -1 on to the hud unchecked.
        for (int i = 0; i < 30; i++) {
            if (!(Boolean) call(hud, "isFree", i) && ((Number) call(hud, "getId", i)).intValue() == id && data(i)[4] > 0) {
                return i;
            }
        }
        return -1;
    }

    static int[] data(int i) {
        // Returns the live row, so a write such as data(i)[4] = hp changes the actor itself.
        return ((int[][]) get(hud, "data"))[i];
    }

    static int num(Object o, String f) {
        // Reads any boxed numeric field (byte, short or int) as an int.
        return ((Number) get(o, f)).intValue();
    }

    // puts the player, idle, just left of hud slot i and gives it these hit points; then strikes until they change
    static void strike(int i, int hp) {
        // The attack begins from action type 0, which the comment above calls idle.
        waitFor(() -> ((Number) call(stage, "getType", 0)).intValue() == 0, 3000);
        call(stage, "setFlipped", 0, false);
        // Facing right (not flipped), 30 pixels to the left of the target on the same row.
        call(stage, "setPosition", 0, (Integer) call(hud, "getX", i) - 30, call(hud, "getY", i));
        data(i)[4] = hp;
        press(53);
        // Any change counts as a hit; with hp 1 a single blow takes the target to zero or below,
        // which is how other tests kill.
        waitFor(() -> data(i)[4] != hp, 3000);
        release(53);
        // Leaves the game time to process the hit's effects before the caller checks them.
        sleep(120);
    }

    @Test
    public void holdingFireChainsTheComboAndAHitShowsSparkAndDamage() {
        int i = slot(101);
        call(stage, "setPosition", 0, (Integer) call(hud, "getX", i) - 30, call(hud, "getY", i));
        // 100000 hit points keep the target alive for the whole combo.
        data(i)[4] = 100000;
        press(53);
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 2500;
        // Records each new action type once per run of equal values, until a 5 appears or 2.5 s
        // pass; for example 0,0,2,3,3,0,4,5 gives "023045".
        while (System.currentTimeMillis() < end && seen.indexOf("5") < 0) {
            String a = String.valueOf(call(stage, "getType", 0));
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != a.charAt(0)) {
                seen.append(a);
            }
            sleep(5);
        }
        release(53);
        // Idle 0s between blows are dropped, so "023045" becomes "2345" and passes.
        assertTrue(seen.toString(), seen.toString().replace("0", "").startsWith("2345"));
        assertTrue(num(scene, "hits") > 0);
        assertTrue(100000 - data(i)[4] > 0);
    }

    @Test
    public void aCriticalHitDoublesTheDamageShakesAndCounts() {
        set(stage, "critChance", 1000);
        set(stage, "attack", 500);
        // critCount and numberNext are taken before the strike so both can be compared with their
        // values afterwards.
        int critical = num(scene, "critCount"), next = num(scene, "numberNext"), i = slot(101);
        strike(i, 100000);
        set(stage, "critChance", 5);
        int[][] shown = (int[][]) get(scene, "numbers");
        // numbers is a ring of 8; (numberNext + 7) % 8 is the newest entry, e.g. numberNext 3
        // gives entry 2. Its column 2 must be at least 980, close to twice the attack of 500.
        assertTrue(shown[(num(scene, "numberNext") + 7) % 8][2] >= 980);
        // the health lost is the damage shown
        int lost = 100000 - data(i)[4];
        // Subtracts every number written since the strike began, walking the ring from the old
        // write index to the new one with wraparound.
        for (int k = next; k != num(scene, "numberNext"); k = (k + 1) % 8) {
            lost -= shown[k][2];
        }
        assertEquals(0, lost);
        assertTrue(num(scene, "critCount") > critical);
        assertTrue((Boolean) get(game, "shaking"));
    }

    @Test
    public void z_aSoldierWakesOnScreenChasesStrikesAndTheLastHitEndsTheGame() {
        set(stage, "idleTicks", (byte) 0);
        // Slot 102's actor is put in group 0, 40 pixels to the player's right.
        int i = slot(102);
        call(hud, "setGroup", i, (byte) 0);
        call(hud, "setPosition", i, 140, 162);
        set(scene, "enemyCount", 0);
        int health = num(stage, "health"), charge = num(stage, "chargeProgress");
        // Waits up to 8 s for the actor to reach the player and land a hit.
        waitFor(() -> num(stage, "health") < health, 8000);
        assertEquals((byte) 1, call(hud, "getPhase", i));
        int action = ((Number) call(stage, "getType", 0)).intValue();
        assertTrue(action == 10 || action == 13);
        assertEquals(false, call(stage, "isFlipped", 0));
        // Taking a hit must raise chargeProgress.
        assertTrue(num(stage, "chargeProgress") > charge);
        waitFor(() -> num(stage, "idleTicks") > 0, 3000);
        set(stage, "health", 1);
        waitFor(() -> (Boolean) get(scene, "gameOver"), 10000);
        assertEquals((byte) 12, call(stage, "getType", 0));
        tap(53);
        // State 2 is the one PlayTest.f_ waits for when returning to the main menu.
        waitFor(() -> PlayTest.state() == 2, 10000);
    }

    @Test
    public void skillsNeedUnlockingAndPayEnergyOrCharges() {
        set(stage, "energy", 100);
        // Key 3 does nothing while its unlock is unset: the action stays 0 even with 100 energy.
        tap(51);
        assertEquals((byte) 0, call(stage, "getType", 0));
        // key 1 from level 1's script; keys 7 and 9 come at the chapters' ends
        byte[] unlocks = (byte[]) get(stage, "toolUnlocks");
        unlocks[2] = 1;
        unlocks[3] = 1;
        tap(49);
        assertEquals((byte) 7, call(stage, "getType", 0));
        // Key 1 costs 10 energy: 100 drops to 90, and the next wait sees it refill past 90.
        assertEquals(90, num(stage, "energy"));
        waitFor(() -> ((Number) call(stage, "getType", 0)).intValue() == 0, 3000);
        waitFor(() -> num(stage, "energy") > 90, 3000);
        set(stage, "charges", (byte) 3);
        tap(55);
        assertEquals((byte) 8, call(stage, "getType", 0));
        // Key 7 uses one charge, 3 to 2; key 9 then uses the remaining 2 and leaves 0.
        assertEquals(2, num(stage, "charges"));
        waitFor(() -> ((Number) call(stage, "getType", 0)).intValue() == 0, 3000);
        tap(57);
        assertEquals(0, num(stage, "charges"));
        // Key 9 must also have placed an item with id 202 in controls.
        assertTrue((Integer) call(controls, "indexOf", (short) 202) >= 0);
        set(stage, "idleTicks", (byte) 0);
        set(stage, "health", 100);
        int i = slot(101);
        call(hud, "setPosition", i, 130, 160);
        call(hud, "setGroup", i, (byte) 0);
        set(scene, "enemyCount", 0);
        // Health is set to 100 with slot 101's actor in group 0 at (130, 160), beside the player,
        // and it must rise above 100 within 8 s.
        waitFor(() -> num(stage, "health") > 100, 8000);
        call(hud, "setFinished", i, true);
    }

    @Test
    public void aKillGivesExpLevelsUpGrowsTheWeaponAndCountsAchievements() {
        set(stage, "exp", num(stage, "expNeeded") - 5);
        ((int[]) get(stage, "stageProgress"))[0] = 29;
        set(hud, "killCount", 9);
        set(stage, "health", 10);
        ((byte[]) get(stage, "stageLevels"))[5] = 3;
        // bonusPoints is recorded here and must be unchanged after the kill.
        int bonus = num(stage, "bonusPoints");
        strike(slot(101), 1);
        assertEquals(bonus, num(stage, "bonusPoints"));
        ((byte[]) get(stage, "stageLevels"))[5] = 0;
        assertEquals((byte) 2, get(stage, "level"));
        // Starting 5 short of expNeeded and ending at level 2 with 5 exp means the kill overshot
        // by 5 and the excess carried into the new level.
        assertEquals(5, get(stage, "exp"));
        assertEquals(num(stage, "maxHealth"), num(stage, "health"));
        // stageProgress[0] was set to 29, one short of a value that this kill must push
        // stageLevels[0] to 1.
        assertEquals((byte) 1, ((byte[]) get(stage, "stageLevels"))[0]);
        // killCount was set to 9, so this kill is the tenth and must set the first achievement.
        assertEquals((byte) 1, ((byte[]) get(stage, "achievements"))[0]);
        assertEquals((byte) 1, get(stage, "pendingReward"));
        assertTrue((Boolean) get(story, "panelOpen"));
        assertTrue(((String) get(story, "panelText")).contains("初入江湖"));
        // Key 5 closes the reward panel.
        tap(53);
        assertFalse((Boolean) get(story, "panelOpen"));
    }

    @Test
    public void twoItemsHittingInOneFrameKillOnce() {
        int kills = num(hud, "killCount");
        set(story, "panelOpen", true);
        call(stage, "setPosition", 0, 20, 160);
        // A fresh actor with id 101 is added at (20, 160), where the player also stands, and given
        // 1 hit point.
        int i = (Integer) call(hud, "addEffect", 20, 160, (short) 101, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        data(i)[4] = 1;
        // the pools wait behind the open panel; the camera settles at the left edge, where item 7 starts
        sleep(200);
        Object grid = get(scene, "skillGrid");
        for (int kind = 6; kind < 8; kind++) {
            // Item kinds 6 and 7 are each added, selected and used, both aimed at the
            // one-hit-point actor.
            call(grid, "addItem", kind, 1);
            call(grid, "setSelection", kind);
            call(stage, "useItem");
        }
        set(story, "panelOpen", false);
        // Waits until stage slots 4 and 5 are free again, which is when both items have finished.
        waitFor(() -> (Boolean) call(stage, "isFree", 4) && (Boolean) call(stage, "isFree", 5), 5000);
        assertEquals(kills + 1, num(hud, "killCount"));
        // fresh set spawnCounts[0] to 5; the single kill lowers it to 4.
        assertEquals(4, ((byte[]) get(scene, "spawnCounts"))[0]);
    }

    @Test
    public void aBrokenBoxDropsAnItemThatIsPickedUp() {
        int crate = -1;
        // Keeps the last occupied slot whose base type is 3; if there is none, crate stays -1.
        for (int i = 0; i < 30; i++) {
            if (!(Boolean) call(hud, "isFree", i) && ((Number) call(hud, "getBaseType", i)).intValue() == 3) {
                crate = i;
            }
        }
        strike(crate, 1);
        assertEquals((byte) 4, call(hud, "getType", crate));
        // The dropped item is found in controls by id 55, and its type is the item kind.
        int drop = (Integer) call(controls, "indexOf", (short) 55);
        int kind = ((Number) call(controls, "getType", drop)).intValue();
        call(stage, "setPosition", 0, call(controls, "getX", drop), call(controls, "getY", drop));
        // Standing on the drop picks it up, which frees its controls slot.
        waitFor(() -> (Boolean) call(controls, "isFree", drop), 3000);
        assertEquals((byte) 1, ((byte[]) get(get(scene, "skillGrid"), "counts"))[kind]);
        // The panel text must contain message table entry (kind, 0).
        assertTrue(((String) get(story, "panelText")).contains((String) call(cls("engine.res.text.table.MessageTable"), "get", kind, 0)));
        assertEquals((byte) 1, get(stage, "tutorialStep"));
        assertEquals("tools", get(get(story, "vm"), "name"));
    }

    @Test
    public void trapsMoveAndObstaclesClearTheirWalls() {
        Class<?> cam = cls("engine.world.Camera");
        int trap = -1, stakes = -1;
        // Keeps the last slot of base type 18 as the trap and of base type 11 as the stakes,
        // reading every slot whether occupied or not.
        for (int i = 0; i < 30; i++) {
            int base = ((Number) call(hud, "getBaseType", i)).intValue();
            trap = base == 18 ? i : trap;
            stakes = base == 11 ? i : stakes;
        }
        int t = trap, x = (Integer) call(hud, "getX", trap);
        waitFor(() -> (Integer) call(hud, "getX", t) != x, 5000);
        assertTrue((Integer) call(hud, "getX", t) >= 100);
        // getTileAt takes pixels; 20 * 16 and 3 * 16 are tile column 20, row 3 with 16-pixel
        // tiles. It must read 1 before the stakes break and 0 after.
        assertEquals((byte) 1, call(cam, "getTileAt", 20 * 16, 3 * 16));
        strike(stakes, 1);
        assertEquals((byte) 13, call(hud, "getType", stakes));
        assertEquals((byte) 0, call(cam, "getTileAt", 20 * 16, 3 * 16));
    }

    @Test
    public void aFallenBossStartsItsStory() {
        set(scene, "enemyCount", 2);
        // A boss with id 110 is added at (300, 160) with enemyCount 2.
        int boss = (Integer) call(hud, "addEffect", 300, 160, (short) 110, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        strike(boss, 1);
        assertTrue((Boolean) get(scene, "bossDefeated"));
        assertEquals("win", get(get(story, "vm"), "name"));
        // setFinished removes the boss only after it reaches type 3, so it doesn't linger into
        // later tests.
        waitFor(() -> ((Number) call(hud, "getType", boss)).intValue() == 3, 2000);
        call(hud, "setFinished", boss, true);
    }

    @Test
    public void clearingAGroupShowsTheArrowAndOpensTheNextArea() {
        // Key 0 passed to the story closes any panel left from the previous test.
        call(story, "onKey", 48);
        set(scene, "enemyCount", 0);
        byte[] counts = (byte[]) get(scene, "spawnCounts");
        counts[0] = 1;
        counts[1] = 1;
        strike(slot(101), 1);
        // With both spawn counts at 1 and enemyCount 0, one kill must raise enemyCount to 1 and
        // show the go arrow.
        assertEquals(1, num(scene, "enemyCount"));
        assertTrue((Boolean) get(scene, "showGoArrow"));
    }
}
