/*
 * Shows a one-button message dialog built from the dialog_msg layout. One variant takes plain
 * strings and the other takes string resource ids, and the button cancels the dialog in both.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvotec.walkiiapp.R;

public class AlertView {

    public static void MsgOnlyWithString(String titleRes, String descRes, Context context, boolean removeHiddenDesc) {
        final Dialog dialog = new Dialog(context, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button button = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        TextView desc = (TextView) dialog.findViewById(R.id.desc);
        content.setText(titleRes);
        // When removeHiddenDesc is true, the description view is left as the layout defines it
        // rather than hidden as in MsgOnly.
        if (removeHiddenDesc == false) {
            desc.setText(descRes);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public static void MsgOnly(int titleRes, int descRes, Context context, boolean removeHiddenDesc) {
        final Dialog dialog = new Dialog(context, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button button = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        TextView desc = (TextView) dialog.findViewById(R.id.desc);
        // titleRes must be a string resource id here, because setText(int) looks the text up from
        // resources.
        content.setText(titleRes);
        // The description is hidden with GONE, which frees its space, when removeHiddenDesc is
        // true or descRes is 0.
        if (removeHiddenDesc == false && descRes != 0) {
            desc.setText(descRes);
        } else {
            desc.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
