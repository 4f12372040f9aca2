package unnamed;

import com.netease.livestreamingFilter.gles.TextureProgram;

public final class FilterUtil {

    /**
     * Gives the drawer the program of filter type f (the ProgramType ordinal); unknown types draw unfiltered.
     * Must run on the thread whose GL context owns the drawer.
     */
    public static void applyFilter(TextureDrawer drawer, int f) {
        TextureProgram.ProgramType[] types = TextureProgram.ProgramType.values();
        drawer.setProgram(new TextureProgram(f > 0 && f < types.length ? types[f] : types[0]));
    }
}
