/*
 * Plays stage 0 of a new game in name order a to f, each test picking up the player, score and
 * waves where the last left them. It first checks the stage data loaded into GameScreen3 and
 * Actor2. It then walks, punches a combo, collects pickups, clears the first wave and burns the
 * plant as Swampfire. place takes world pixels, while worldX and worldY read back in 1/1024 px,
 * and waitFor polls in 50 ms steps.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Stage 0 of a new game, played through Main, GameCanvas2 and GameScreen3 in the order a player meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BenPlayStageTest extends BenPlay {
	@BeforeClass
	public static void start() throws Exception {
		newGame();
	}

	@Test
	public void a_mapzGivesStage0ItsTilesRoutesAndActors() throws Exception {
		assertEquals(0, ((int[]) get("GameEngine", "playerStats"))[1]);
		// The map is 16 tiles of 64 px.
		assertEquals(16 * 64, num("GameScreen3", "mapPixelW"));
		// routeTiles lists the tiles where routes begin. Each routes entry holds a kind first, 1
		// for the wave at index 1 and 2 for the exit at index 4.
		assertArrayEquals(new short[] { 1, 3, 6, 9, 14 }, (short[]) get("GameScreen3", "routeTiles"));
		int[][] routes = (int[][]) get("GameScreen3", "routes");
		assertArrayEquals(new int[] { 1, 0, 64, 6 * 64, 1 }, routes[1]); // wave 0, camera tiles 1..6 in px, dialog 1
		assertEquals(2, routes[4][0]); // the exit
		Object reserve = actor(4);
		assertEquals(3, num(reserve, "type"));
		// The reserve's traits byte 1 reads 101 here and -1 in test e, once its wave has started.
		assertArrayEquals(new byte[] { 0, 101, 0 }, (byte[]) field(reserve.getClass(), "traits").get(reserve));
		assertFalse("enemies sleep until their wave", alive(reserve));
		assertEquals(21, num(actor(5), "type")); // the plant only Swampfire burns
	}

	@Test
	public void b_arrowsWalkInAllDirections() throws Exception {
		Object p = player();
		int x = num(p, "worldX"), y = num(p, "worldY");
		hold('6', 400);
		assertTrue("right", num(p, "worldX") > x);
		x = num(p, "worldX");
		hold('4', 300);
		assertTrue("left", num(p, "worldX") < x);
		hold('8', 300);
		assertTrue("down, deeper", num(p, "worldY") > y);
		y = num(p, "worldY");
		hold('2', 300);
		assertTrue("up", num(p, "worldY") < y);
	}

	@Test
	public void c_punchesChainIntoACombo_andACrateDropsAPickup() throws Exception {
		place(100, 20);
		String states = " ";
		// Fire is tapped every 120 ms within a 20 ms sampling loop of up to 1.2 s, until state 14
		// shows. Distinct states are kept in order, so " 12 13 14 " means the three punches
		// followed one another.
		for (int t = 0; t < 1200 && !states.contains(" 14 "); t += 20) { // fire mashed: each punch chains into the next
			if (t % 120 == 0) {
				display.keyPressed('5');
				display.keyReleased('5');
			}
			String st = num(player(), "state") + " ";
			states += states.endsWith(" " + st) ? "" : st;
			Thread.sleep(20);
		}
		assertTrue(states, states.contains(" 12 13 14 "));
		assertTrue(waitFor(() -> num(player(), "state") < 12 || num(player(), "state") > 15, 2000)); // the chain is over
		place(160, 80); // left of the crate (actor 9, x 200)
		hold('6', 60);
		int score = num("GameEngine", "score");
		int hits = 0;
		for (int k = 0; k < 6 && alive(actor(9)); k++) {
			key('5');
			// comboHits is sampled every 25 ms after each punch and its peak kept, since it
			// returns to 0 when the combo ends.
			for (int t = 0; t < 10; t++) {
				Thread.sleep(25);
				hits = Math.max(hits, num("Actor2", "comboHits"));
			}
		}
		assertTrue("the combo counts hits", hits >= 3);
		// Three hits at 10 points each give at least 30.
		assertTrue("10 points a hit", num("GameEngine", "score") >= score + 30);
		assertTrue("the crate breaks", waitFor(() -> !alive(actor(9)), 1500));
		assertTrue("and drops a pickup", num("Actor2", "particleCount") > 0);
		assertTrue("the combo ends after 2 s", waitFor(() -> num("Actor2", "comboHits") == 0, 3000));
	}

	@Test
	public void d_pickupsGiveEnergyHealthPointsDoubleDamageInvulnerability_andEvery5000PointsALife() throws Exception {
		// Waits for the crate's pickup to be gone, so the particle slots are free for the seven
		// built below.
		waitFor(() -> num("Actor2", "particleCount") == 0, 5000);
		Object p = player();
		set("Actor2", "rage", 1000);
		set(p, "health", (short) 10);
		set("GameEngine", "score", 4950);
		Thread.sleep(200);
		long t0 = System.currentTimeMillis();
		int lives = num("Actor2", "lives");
		int[][] parts = (int[][]) get("Actor2", "particles");
		for (int kind = 0; kind <= 6; kind++) { // flying to the player (step 5), next to him
			// Each row holds the kind, x, a y 30000 units above the player, four zeros, step 5 and
			// 300. Kinds 0 to 6 fill slots 0 to 6.
			parts[kind] = new int[] { kind, num(p, "worldX"), num(p, "worldY") - 30000, 0, 0, 0, 0, 5, 300 };
		}
		set("Actor2", "particleCount", 7);
		assertTrue(waitFor(() -> num("Actor2", "particleCount") == 0, 3000));
		// The expected energy is 1000 to start, plus 1280 and twice 1280 from the pickups, plus 2
		// per ms of refill since t0, within a tolerance of 1000.
		int refill = 2 * (int) (System.currentTimeMillis() - t0); // Ben's energy refills 2 a ms
		assertEquals(1000 + 1280 + 2 * 1280 + refill, num("Actor2", "rage"), 1000);
		// Health gains three times 100 >> 5 = 3, so 10 + 9 = 19.
		assertEquals(10 + 3 * (100 >> 5), num(p, "health"));
		// 4950 + 100 = 5050 crosses 5000, and that crossing gives the extra life checked last.
		assertTrue("100 points", num("GameEngine", "score") >= 5050);
		assertEquals(1, num("GameScreen3", "doubleDamageOn"));
		assertEquals(1, num("GameScreen3", "invulnerableOn"));
		assertEquals("an extra life at 5000", lives + 1, num("Actor2", "lives"));
	}

	@Test
	public void e_aWaveLocksTheCameraAttacksInOrderAndItsReserveComesLast() throws Exception {
		place(230, 64); // tile 3: wave 0
		// Entering tile 3 locks the camera between 64 and 384 px, tiles 1 to 6.
		assertTrue(waitFor(() -> num("GameScreen3", "camMax") == 6 * 64, 1000));
		assertEquals(64, num("GameScreen3", "camMin"));
		// maxThreat is the attack order now allowed. Killing the order-3 foe lowers it to 2, and
		// once the other two are gone it reads -1 as the reserve enters.
		assertEquals("the highest attack order first", 3, num("GameScreen3", "maxThreat"));
		Object reserve = actor(4);
		assertEquals(-1, ((byte[]) field(reserve.getClass(), "traits").get(reserve))[1]);
		assertFalse(alive(reserve));
		kill(actor(3)); // order 3
		assertTrue(waitFor(() -> num("GameScreen3", "maxThreat") == 2, 4000));
		kill(actor(1));
		kill(actor(2));
		assertTrue("the reserve enters", waitFor(() -> alive(reserve) && num("GameScreen3", "maxThreat") == -1, 4000));
		assertEquals("the wave goes on", 6 * 64, num("GameScreen3", "camMax"));
		kill(reserve);
		// After the reserve dies, the camera's upper bound returns to the full 1024 px map.
		assertTrue("the camera is free", waitFor(() -> num("GameScreen3", "camMax") == 16 * 64, 4000));
	}

	@Test
	public void f_onlySwampfireBurnsThePlant_afterTheHintAndTheSelector() throws Exception {
		place(400, 62);
		assertTrue("the hint bubble", waitFor(() -> num("GameScreen3", "iconId") == 36, 1000));
		Object plant = actor(5);
		for (int k = 0; k < 3; k++) {
			key('6');
			key('5');
		}
		Thread.sleep(800);
		assertTrue("Ben's punches leave it", alive(plant));
		// The selector's modeBase reads 1 after one press of the left soft key and 0 after three.
		key(-6); // the selector: Echo Echo
		assertEquals(1, num("Actor2", "modeBase"));
		key(-6);
		key(-6); // round to Swampfire
		assertEquals(0, num("Actor2", "modeBase"));
		hold('5', 1500); // hold fire: transform
		// The transformation runs through its own screen, so screen 0 with mode 1 means Swampfire
		// is in play.
		assertTrue(waitFor(() -> screen() == 0 && num("Actor2", "mode") == 1, 6000));
		int rage = num("Actor2", "rage");
		for (int k = 0; k < 8 && alive(plant); k++) {
			key('6');
			key('5');
			Thread.sleep(400);
		}
		assertFalse("Swampfire burns it", alive(plant));
		assertTrue("an alien's energy runs down", num("Actor2", "rage") < rage);
		set("Actor2", "rage", 0);
		assertTrue("at 0 energy he is Ben again", waitFor(() -> num("Actor2", "mode") == 0, 2000));
	}
}
