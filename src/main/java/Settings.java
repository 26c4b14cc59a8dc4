/**
 * Holds one static flag, which starts false like every Java boolean field.
 */
public final class Settings {
	public static boolean welcomeShown;
}
