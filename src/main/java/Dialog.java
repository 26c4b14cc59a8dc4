import javax.microedition.lcdui.Graphics;

/* Hugo's speech bubble: wrapped text that scrolls, closed with fire or a soft key. */
public final class Dialog {
	public static int scrollY;
	public static int scrollMax;
	private static String text;

	public static void reset() {
		text = null;
		scrollY = 0;
	}

	// the callers pass four more numbers whose meaning the code does not show; they are not used
	public static void show(int speaker, String message, int a, int b, int c, int d) {
		text = message;
		scrollY = 0;
	}

	public static boolean isOpen() {
		return text != null;
	}

	public static void update() {
		if (Main.isKeyPressed(Main.keyFire) || Main.isKeyPressed(Main.keySoftLeft) || Main.isKeyPressed(Main.keySoftRight)) {
			reset();
		}
		if (Main.isKeyPressed(Main.keyUp)) {
			scrollY += Localizer.lineHeight;
		}
		if (Main.isKeyPressed(Main.keyDown)) {
			scrollY -= Localizer.lineHeight;
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
		if (scrollY < -scrollMax) {
			scrollY = -scrollMax;
		}
	}

	public static void paint(Graphics g) {
		Sprite hugo = SpriteBank.findSprite("introHugo.kspr");
		int areaHeight = Main.height - hugo.height - 16;
		g.setColor(0x000040);
		g.fillRoundRect(2, 2, Main.width - 4, areaHeight + 12, 16, 16);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(2, 2, Main.width - 4, areaHeight + 12, 16, 16);
		// lines scrolled out at the top fall off the screen; the height passed ends the text at the bubble's bottom
		Localizer.drawWrapped(text, 0, 8 + scrollY, Main.width, areaHeight - scrollY, 1, g);
		g.setClip(0, 0, Main.width, Main.height);
		scrollMax = Math.max(0, Localizer.lineCount * Localizer.lineHeight - areaHeight);
		hugo.frame = 0;
		hugo.setPosition(4, Main.height - hugo.height);
		hugo.draw(g);
	}
}
