import static org.junit.Assert.*;

import org.junit.Test;

/* The name-entry field as LevelMapScreen state 6 drives it: typeKey(keyCode, action), then delete/clear. */
public class BenLabelTest {
	/**
	 * The action codes Label reacts to. Key codes that are not letters only pass through.
	 */
	private static final int UP = 2048, DOWN = 4096, FIRE = 32768;

	@Test
	public void labelTypesAndDeletesLetters() {
		Label name = new Label("");
		name.typeKey(50, UP); // a new letter A at the end
		name.typeKey(50, UP); // turned to B
		name.typeKey(50, UP); // C
		assertEquals(0, name.mode);
		name.typeKey(53, FIRE); // fixed; the caret moves after it
		assertEquals(1, name.mode);
		name.typeKey(56, DOWN); // a new letter A
		name.typeKey(56, DOWN); // turned back to Z
		assertEquals("CZ", name.getText());
		// No setTime before this, so keyTime is 0, and 2500 - 0 > 2000 ends mode 0.
		name.setTime(0);
		name.setTime(2500); // two seconds without a key fix the letter too
		assertEquals(1, name.mode);
		// Action 0 with a letter key code: only the letter counts, upper-cased.
		name.typeKey('k', 0); // a letter key adds itself
		assertEquals("CZK", name.getText());
		name.deleteChar();
		assertEquals("CZ", name.getText());
		name.clear();
		assertEquals("", name.getText());
	}
}
