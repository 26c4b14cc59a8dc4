/*
 * The name-entry field. UP/DOWN put a letter at the end of the text and turn it
 * through A..Z; FIRE, or two seconds without a key, fixes it and moves the caret
 * after the text (mode 1). A key that is itself a letter is added as it is.
 */
public class Label {
	public int mode = 1;
	private String text;
	private long time;
	private long keyTime;

	public Label(String initialText) {
		text = initialText;
	}

	public String getText() {
		return text;
	}

	public void setText(String newText) {
		text = newText;
		mode = 1;
	}

	/**
	 * keyTime takes the time given by the last setTime, so the two-second limit counts from the
	 * last key.
	 */
	public void typeKey(int keyCode, int action) {
		keyTime = time;
		if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z') {
			text += String.valueOf((char) keyCode).toUpperCase();
			mode = 1;
		} else if (action == 2048 || action == 4096) {
			// In mode 1 a new A is appended and mode 0 begins, in which UP/DOWN turn the last
			// letter.
			if (mode == 1) {
				text += "A";
				mode = 0;
			} else {
				char c = (char) (text.charAt(text.length() - 1) + (action == 2048 ? 1 : -1));
				// Wraps Z+1 to A and A-1 to Z.
				c = c > 'Z' ? 'A' : c < 'A' ? 'Z' : c;
				text = text.substring(0, text.length() - 1) + c;
			}
		} else if (action == 32768) {
			mode = 1;
		}
	}

	public void clear() {
		setText("");
	}

	public void deleteChar() {
		if (text.length() > 0) {
			setText(text.substring(0, text.length() - 1));
		}
	}

	public void setTime(long now) {
		time = now;
		// Strictly more than 2000 ms since the last key ends mode 0.
		if (mode == 0 && now - keyTime > 2000) {
			mode = 1;
		}
	}
}
