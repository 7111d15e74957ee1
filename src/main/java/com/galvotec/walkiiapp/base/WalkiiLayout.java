package com.galvotec.walkiiapp.base;

/**
 * Shared layout constants so screens can be sized from the same design ratio.
 *
 * The design ratio = screen height / screen width (2.0, a tall portrait screen).
 * A screen multiplies its WIDTH by this constant to get the matching design height.
 */
public final class WalkiiLayout {

    /** screen height / screen width of the design screen. */
    public static final double DESIGN_ASPECT = 2.0;

    private WalkiiLayout() {
    }

    /** The design-tall screen height for a given screen width. */
    public static int designScreenHeight(int screenWidthPx) {
        // The cast truncates toward zero; with a ratio of 2.0 the result is exact, e.g. 1080 gives
        // 2160.
        return (int) (screenWidthPx * DESIGN_ASPECT);
    }
}
