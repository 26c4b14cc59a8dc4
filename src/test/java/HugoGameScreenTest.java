/*
 * Runs GameScreen outside the emulator: after Main.update() takes a fire hit, menu state 1 returns
 * 2 with continueChosen false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HugoGameScreenTest {
	@Test
	public void startEntryOfTheMenuAsksForPlay() {
		GameScreen menu = new GameScreen();
		menu.setState(1);
		Main.keysHit[Main.keyFire] = true;
		Main.update();
		assertEquals(2, menu.update(true));
		assertFalse(GameScreen.continueChosen);
	}
}
