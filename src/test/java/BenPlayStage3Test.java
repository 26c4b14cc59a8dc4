import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/* Save slot 1 at stage 3, continued from the menu: the reversed stage played as Kevin, to its exit and the next stage. */
public class BenPlayStage3Test extends BenPlay {
	@BeforeClass
	public static void start() throws Exception {
		continueGame(3);
	}

	@Test
	public void kevinPlaysTheMirroredStageLeftwardsToItsExit_andTheSlotHoldsStage4() throws Exception {
		assertEquals(3, ((int[]) get("GameEngine", "playerStats"))[1]);
		assertEquals(true, get("GameScreen3", "reversed"));
		assertEquals("Kevin, facing left", 1, num(player(), "facing"));
		// worldX / 1024 gives pixels and / 64 gives the tile: 15 is the last of 16.
		assertEquals("at the right end", 15, num(player(), "worldX") / 1024 / 64);
		// Mirroring maps file tile t to 16 - t: 14, 9, 3, 1 become 2, 7, 13, 15, so the route runs
		// from the right end.
		assertArrayEquals("file tiles 14, 9, 3, 1 mirrored, the first at the end", new short[] { 2, 7, 13, 15 }, (short[]) get("GameScreen3", "routeTiles"));
		// Tile 8 becomes 8 * 64 = 512 px and tile 12 becomes (16 - 12) * 64 = 256 px, so the first
		// bound is the larger one.
		assertArrayEquals("wave 1 on tiles 8..12 mirrored", new int[] { 1, 1, 512, 256 }, ((int[][]) get("GameScreen3", "routes"))[1]);
		String cams = "";
		for (int t = 0; t < 400 && screen() == 0; t++) { // 110 to 160 rounds on a 2-core machine, more where frames run slower
			if (t % 3 == 0) { // forward twice: Kevin's dash (24), the only way past the barrier
				key('4');
				hold('4', 400);
			} else {
				hold('4', 300);
				key('5'); // and punch: the crate stands in the way
			}
			// Each camera window is added once, when it changes.
			String cam = num("GameScreen3", "camMin") + ".." + num("GameScreen3", "camMax") + " ";
			cams += cams.endsWith(" " + cam) ? "" : cam;
			// Only while a wave is on (routeIdx above 0). Types above 17, such as the plant (21),
			// are left standing.
			for (int k = 1; k < 7 && num("GameScreen3", "routeIdx") > 0; k++) { // the waves' foes fall
				if (alive(actor(k)) && num(actor(k), "type") <= 17) {
					kill(actor(k));
				}
			}
		}
		assertTrue(cams, (" " + cams).contains(" 0..1024 640..960 0..960 256..512 0..512 "));
		assertTrue("the exit ends the stage", waitFor(() -> screen() != 0, 1000));
		toStage();
		assertEquals("the next stage", 4, ((int[]) get("GameEngine", "playerStats"))[1]);
		assertEquals(false, get("GameScreen3", "reversed"));
		RecordStore rs = RecordStore.openRecordStore("gamerec", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		// Slot 1 starts at byte 72, and its stage is the little-endian int 12 bytes in, as
		// savedGame lays it out.
		assertEquals("slot 1 holds it", 4, record[72 + 12]);
	}
}
