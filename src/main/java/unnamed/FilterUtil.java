package unnamed;

import com.netease.livestreamingFilter.gles.TextureProgram;

public final class FilterUtil {

    /**
     * Gives the drawer the program of filterType (the ProgramType ordinal); unknown types draw unfiltered.
     * Must run on the thread whose GL context owns the drawer.
     */
    public static void applyFilter(TextureDrawer drawer, int filterType) {
        TextureProgram.ProgramType[] types = TextureProgram.ProgramType.values();
        drawer.setProgram(new TextureProgram(filterType > 0 && filterType < types.length ? types[filterType] : types[0]));
    }
}
