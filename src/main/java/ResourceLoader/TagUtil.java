package ResourceLoader;

final public class TagUtil {

  private static boolean enabled;

  static public boolean getEnabled() {
    return enabled;
  }

  // Stores the flag for later getEnabled() calls, then returns the prefixed tag.
  static public String tagWithEnabled(String tag, boolean enabled) {
    TagUtil.enabled = enabled;
    return "ah82b_" + tag;
  }

  static public String slashPrefix(String s) {
    return "/z" + s;
  }

};
