/*
 * Pads the layout root set by setContentView by the system-bar insets, lays coloured strips over
 * the top and bottom inset areas, and sets the bar icon appearance. apply() finds the root and
 * records its own padding. It then installs an insets listener that re-pads the root from that
 * record and calls paintScrim once per bar, and asks for an inset pass. paintScrim looks up each
 * strip by tag and reuses it, so later inset passes resize the same two views instead of stacking
 * new ones.
 */
package com.galvotec.walkiiapp.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galvotec.walkiiapp.R;

/**
 * Makes an Activity's content edge-to-edge safe:
 *   - the root content view is padded by the system-bar insets,
 *   - a coloured strip is painted over the status-bar and nav-bar areas,
 *   - the status-bar / nav-bar icon appearance is set as requested.
 */
public final class EdgeToEdgeCompat {

    /**
     * These tags are how paintScrim finds an existing strip, so each bar keeps a single scrim view
     * across inset passes.
     */
    private static final String TAG_STATUS_SCRIM = "wk_status_scrim";
    private static final String TAG_NAV_SCRIM = "wk_nav_scrim";

    private EdgeToEdgeCompat() { }

    /** Default: brand-dark status scrim, white nav scrim, light status icons, dark nav icons. */
    public static void apply(Activity activity) {
        // Same values as the default hooks in BaseActivity.
        apply(activity, ContextCompat.getColor(activity, R.color.colorPrimaryDark), Color.WHITE, false, true);
    }

    public static void apply(Activity activity, int statusScrimColor, int navScrimColor,
                              boolean lightStatusIcons, boolean lightNavIcons) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup contentParent = (ViewGroup) content;
        // Must run after setContentView: before that there is no child, and nothing is done. Index
        // 0 stays the layout root because the strips are added after it and bringToFront keeps
        // them at the end.
        final View root = contentParent.getChildAt(0);
        if (root == null) {
            return;
        }

        // Read once, before any inset pass, so each pass adds the insets to the layout's own
        // padding and never to its own earlier result. For example, XML top padding 16 with a 63
        // px status bar gives 79 on every pass, not 142 on the second.
        final int paddingLeft = root.getPaddingLeft();
        final int paddingTop = root.getPaddingTop();
        final int paddingRight = root.getPaddingRight();
        final int paddingBottom = root.getPaddingBottom();

        // Replaces any listener already on root. The insets are returned unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    paddingLeft + bars.left,
                    paddingTop + bars.top,
                    paddingRight + bars.right,
                    paddingBottom + bars.bottom);

            // Only the top and bottom insets get strips. Side insets (landscape bars, cutouts) are
            // padded but left unpainted.
            paintScrim(activity, contentParent, bars.top, true, statusScrimColor);
            paintScrim(activity, contentParent, bars.bottom, false, navScrimColor);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);

        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        if (ctrl != null) {
            // In WindowInsetsControllerCompat, true means a light bar with dark icons, so the
            // defaults give light status icons and dark nav icons.
            ctrl.setAppearanceLightStatusBars(lightStatusIcons);
            ctrl.setAppearanceLightNavigationBars(lightNavIcons);
        }
    }

    /** Paints a solid strip of `height` px at the top or bottom of the content. */
    private static void paintScrim(Activity activity, ViewGroup parent, int height,
                                    boolean isStatus, int color) {
        String tag = isStatus ? TAG_STATUS_SCRIM : TAG_NAV_SCRIM;
        View scrim = parent.findViewWithTag(tag);
        if (scrim == null) {
            scrim = new View(activity);
            scrim.setTag(tag);
            scrim.setClickable(false);
            scrim.setFocusable(false);
            parent.addView(scrim);
        }
        // A negative height is clamped to 0. The gravity only takes effect under a FrameLayout
        // parent, which places the strip at the top or bottom edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(height, 0));
        lp.gravity = isStatus ? Gravity.TOP : Gravity.BOTTOM;
        scrim.setLayoutParams(lp);
        scrim.setBackgroundColor(color);
        // A zero inset hides the strip, for example a bottom inset of 0 removes the nav strip.
        scrim.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
        // Moves the strip after root in draw order, so it covers the part of root that extends
        // under the bar.
        scrim.bringToFront();
    }
}
