import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/* The on-screen keypad under the 260 px game area: a tap in each zone is that key, at the three screen widths. */
public class BenTouchTest extends BenRun {
	/**
	 * These are the bits of GameCanvas2.pressedKeys, one for each key.
	 */
	private static final int LSK_ = 65536, RSK_ = 131072, UP_ = 2048, DOWN_ = 4096, LEFT_ = 16384, RIGHT_ = 8192, FIRE_ = 32768;

	@Test
	public void keypadZonesAt240And360And480() throws Exception {
		start(null, null);
		key(FIRE);
		key(FIRE); // on to the logo, where keys do nothing else
		waitState(65, 2000);
		// width, height, then x, y below the game area, key for LSK, RSK, 2, 8, 4, 6, 5
		int[][] layouts = {
				{ 240, 320, 33, 25, 210, 25, 87, 27, 87, 70, 36, 70, 138, 70, 210, 70 },
				{ 360, 640, 49, 38, 316, 38, 132, 40, 132, 107, 54, 104, 209, 104, 316, 104 },
				{ 480, 800, 66, 38, 421, 38, 175, 40, 175, 107, 72, 104, 277, 104, 421, 104 } };
		int[] actions = { LSK_, RSK_, UP_, DOWN_, LEFT_, RIGHT_, FIRE_ };
		for (int[] l : layouts) {
			((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, l[0], l[1]));
			display.sizeChanged();
			assertEquals(l[0], ((Canvas) canvas).getWidth());
			assertEquals("sizeChanged reached the game", l[0], get("GameEngine", "screenWidth"));
			for (int k = 0; k < actions.length; k++) {
				set("GameCanvas2", "pressedKeys", 0);
				// Zone points are given as offsets below the 260 px game area. For example, the
				// 240 px LSK is at 33, 285.
				display.pointerPressed(l[2 + 2 * k], 260 + l[3 + 2 * k]);
				Thread.sleep(100);
				assertEquals(l[0] + " zone " + k, actions[k], get("GameCanvas2", "pressedKeys"));
				// The release comes after the check, so pressedKeys is read while the zone is
				// still held.
				display.pointerReleased(l[2 + 2 * k], 260 + l[3 + 2 * k]);
			}
			set("GameCanvas2", "pressedKeys", 0);
			// The middle of the screen at y 100 is inside the game area.
			display.pointerPressed(l[0] / 2, 100);
			Thread.sleep(100);
			assertEquals("the game area is no key", 0, get("GameCanvas2", "pressedKeys"));
		}
	}
}
