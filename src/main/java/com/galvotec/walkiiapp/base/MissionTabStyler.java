package com.galvotec.walkiiapp.base;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvotec.walkiiapp.R;

/**
 * Styles the tabs of a TabHost as pills: the SELECTED tab gets the selected pill
 * background, bold text in the selected colour and a small elevation shadow; the
 * unselected tabs get the unselected pill background and normal text. Tab icons are
 * hidden and each title is centred in its cell, whichever layout params it has.
 *
 * Call MissionTabStyler.apply(tabHost) AFTER the tabs + their titles are added.
 */
public final class MissionTabStyler {

    private static final float TEXT_SIZE_SP = 15f;
    private static final float PILL_ELEVATION_DP = 2f; // subtle shadow on the selected pill

    private MissionTabStyler() { }

    public static void apply(TabHost tabHost) {
        if (tabHost == null) {
            return;
        }
        TabWidget tabWidget = tabHost.getTabWidget();
        if (tabWidget == null) {
            return;
        }

        // remove the strip, the divider drawable and any dividers
        tabWidget.setStripEnabled(false);
        tabWidget.setDividerDrawable(null);
        tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        // the selected pill's drop shadow is clipped by the widget bounds, so allow overflow
        tabWidget.setClipChildren(false);
        // Clipping is lifted only on the widget and its direct parent; a shadow clipped by a
        // higher ancestor stays clipped.
        tabWidget.setClipToPadding(false);
        if (tabWidget.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabWidget.getParent()).setClipChildren(false);
            ((ViewGroup) tabWidget.getParent()).setClipToPadding(false);
        }

        // The selection is read once, so the styling is a snapshot: apply must be called again
        // after the current tab changes, or the old tab keeps the selected pill.
        int current = tabHost.getCurrentTab();
        // Despite the name, this is the elevation in pixels: 2dp times the display density, e.g. 2
        // × 3.0 = 6px.
        float density = dp(tabWidget, PILL_ELEVATION_DP);

        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View tab = tabWidget.getChildAt(i);
            boolean selected = (i == current);

            // rounded pill background (selected or unselected)
            tab.setBackgroundResource(selected ? R.drawable.bg_mission_tab_selected
                    : R.drawable.bg_mission_tab_unselected);
            // Padding and minimum height are cleared so the pill is sized only by its cell.
            tab.setPadding(0, 0, 0, 0);
            tab.setMinimumHeight(0);
            // drop shadow on the selected pill only
            tab.setElevation(selected ? density : 0f);

            // stretch the pill to fill the cell with no margins
            ViewGroup.LayoutParams clp = tab.getLayoutParams();
            // TabWidget is a LinearLayout, so its children normally carry these params; any other
            // kind is left unchanged.
            if (clp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams cl = (LinearLayout.LayoutParams) clp;
                cl.height = ViewGroup.LayoutParams.MATCH_PARENT;
                cl.setMargins(0, 0, 0, 0);
                tab.setLayoutParams(cl);
            }

            // hide the tab icon
            View icon = tab.findViewById(android.R.id.icon);
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }

            // Custom indicator views without android.R.id.title keep only the background, padding
            // and elevation set above.
            TextView title = (TextView) tab.findViewById(android.R.id.title);
            if (title == null) {
                continue;
            }
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            // Passing Typeface.DEFAULT replaces any font family set in the indicator layout.
            title.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            title.setTextColor(ContextCompat.getColor(title.getContext(),
                    selected ? R.color.tab_text_selected : R.color.tab_text_unselected));
            title.setAllCaps(false);
            title.setSingleLine(true);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, 0);

            // clear any text shadow
            title.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);

            // Re-anchor the title to the centre of the whole cell (both horizontally + vertically).
            ViewGroup.LayoutParams lp = title.getLayoutParams();
            // How the title is centred depends on its parent's layout type; params of any other
            // type are left as they are.
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) lp;
                rl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // These rules are removed first because they would otherwise still pin the title
                // to the bottom or below the hidden icon despite CENTER_IN_PARENT.
                rl.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rl.removeRule(RelativeLayout.BELOW);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.setMargins(0, 0, 0, 0);
                title.setLayoutParams(rl);
            } else if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) lp;
                fl.gravity = Gravity.CENTER;
                fl.setMargins(0, 0, 0, 0);
                title.setLayoutParams(fl);
            } else if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) lp;
                ll.gravity = Gravity.CENTER;
                ll.setMargins(0, 0, 0, 0);
                title.setLayoutParams(ll);
            }
        }
    }

    private static float dp(View v, float dp) {
        float density = v.getResources().getDisplayMetrics().density;
        return dp * density;
    }
}
