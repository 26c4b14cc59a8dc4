import static org.junit.Assert.*;

import org.junit.Test;

/* After stage 4 (and its picture) the bonus stage: every smashed barrel adds 2 s; all smashed shows "Well done", then stage 5. */
public class BenStoryBonusTest extends BenStoryRun {
	@Test
	public void bonusStageAfterStage4() throws Exception {
		// Each test starts from its own temporary home, so the first-run screens show again.
		newGame();
		play();
		// Leaving a stage moves the counter on by one, so the next stage played is stage 4.
		stats()[1] = 3;
		exit();
		play();
		exit(); // stage 4 ends: picture, then the bonus stage
		play();
		// Id 14 is the bonus stage, the same id the share test sees before stage 2.
		assertEquals(14, num("GameScreen3", "stageId"));
		assertEquals(6, num("GameScreen3", "itemsLeft"));
		for (Object a : (Object[]) get("Actor2", null, "actors")) {
			byte type = ((Byte) get("Actor2", a, "type")).byteValue();
			if (type == 37 || type == 38) {
				int left = num("GameScreen3", "itemsLeft");
				int before = num("GameScreen3", "countdown");
				long start = System.currentTimeMillis();
				if (Boolean.TRUE.equals(get("Actor2", a, "alive"))) {
					a.getClass().getMethod("setState", int.class).invoke(a, 20); // smashed
					until(() -> num("GameScreen3", "itemsLeft") < left, 0, 5000);
					long took = System.currentTimeMillis() - start;
					// The countdown runs on for took ms meanwhile, and the smash must still add
					// 2000 ms, with 200 ms slack. For example, before 10000 and took 500 need at
					// least 11300.
					assertTrue(num("GameScreen3", "countdown") >= before - took + 2000 - 200);
				}
			}
		}
		assertEquals(0, num("GameScreen3", "itemsLeft"));
		until(() -> num("GameScreen3", "bonusResult") == 370, 0, 2000);
		assertEquals(370, num("GameScreen3", "bonusResult"));
		// Fire (-5) goes through the result screen until stage 5 is set.
		until(() -> stats()[1] == 5, -5, 5000);
		play();
		assertEquals(5, num("GameScreen3", "stageId"));
	}
}
