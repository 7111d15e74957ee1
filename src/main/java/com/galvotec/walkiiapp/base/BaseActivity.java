package com.galvotec.walkiiapp.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvotec.walkiiapp.R;

/**
 * Walkii edge-to-edge base Activity.
 *
 * Every setContentView call hands the new layout to {@link EdgeToEdgeCompat}, which
 * pads the root content view by the system-bar insets, paints a coloured scrim over
 * the status-bar and navigation-bar areas and sets the bar icon appearance.
 *
 * Override {@link #applyEdgeToEdgeInsets()} and return {@code false} in any
 * Activity that should not get this treatment.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ── setContentView overrides ──────────────────────────────────────────────

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The insets are hooked only after super has attached the layout, because
        // EdgeToEdgeCompat.apply takes the first child of android.R.id.content and does nothing
        // while that child is missing.
        maybeApplyRestore();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        maybeApplyRestore();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        maybeApplyRestore();
    }

    // ── internals ────────────────────────────────────────────────────────────

    private void maybeApplyRestore() {
        // The hooks are read at every setContentView call, so overrides must already return their
        // final values by then; changing what they return later has no effect until setContentView
        // runs again.
        if (applyEdgeToEdgeInsets()) {
            EdgeToEdgeCompat.apply(this, statusBarScrimColor(), navBarScrimColor(), lightStatusBarIcons(), lightNavBarIcons());
        }
    }

    // ── overridable hooks ─────────────────────────────────────────────────────

    /**
     * Override to return {@code false} in Activities that must not be padded
     * or get system-bar scrims.
     */
    protected boolean applyEdgeToEdgeInsets() {
        return true;
    }

    /**
     * The colour painted behind the STATUS BAR (top of screen).
     *
     * Default = {@link R.color#colorPrimaryDark} (app brand dark).
     */
    protected int statusBarScrimColor() {
        return ContextCompat.getColor(this, R.color.colorPrimaryDark);
    }

    /**
     * The colour painted behind the NAVIGATION BAR (bottom of screen).
     *
     * Default = {@link android.graphics.Color#WHITE}.
     */
    protected int navBarScrimColor() {
        return Color.WHITE;
    }

    /**
     * Whether the status-bar icons should be DARK (visible on a light
     * background).  Default {@code false} = light/white icons (for use on the
     * brand-dark status colour).
     */
    protected boolean lightStatusBarIcons() {
        return false;
    }

    /**
     * Whether the navigation-bar icons should be DARK (readable on the white
     * nav-bar scrim).
     *
     * Default {@code true} = dark icons.
     */
    protected boolean lightNavBarIcons() {
        return true;
    }
}
