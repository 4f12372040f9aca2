/*
 * Holds a process-wide rule for which log tags are enabled: all of them, or an explicit list.
 */
package unnamed;

public final class LogTags {

    private volatile static String[] enabledTags;
    private static volatile boolean allTagsEnabled;

    /**
     * Setting a list also turns off the all-tags flag, so afterwards only the listed tags pass.
     */
    public static void setEnabledTags(String... tags) {
        enabledTags = tags;
        allTagsEnabled = false;
    }

    public static void setEnableAllTags(boolean allTagsEnabled) {
        LogTags.allTagsEnabled = allTagsEnabled;
    }

    /**
     * The all-tags flag wins; otherwise the tag must equal a listed name exactly, so a null tag or
     * an empty list gives false.
     */
    public static boolean isTagEnabled(String tag) {
        boolean tagEnabled = allTagsEnabled;
        if (!tagEnabled) {
            String[] tags = enabledTags;
            if (tags != null && tags.length != 0) {
                for (int i = 0; i < tags.length; i++) {
                    if (tags[i].equals(tag)) {
                        return true;
                    }
                }
            }
        }
        return tagEnabled;
    }

    public static boolean areAllTagsEnabled() {
        return allTagsEnabled;
    }

}
