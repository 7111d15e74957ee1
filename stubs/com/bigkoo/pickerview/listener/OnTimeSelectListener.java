// Stand-in for Android-PickerView 4.x (com.contrarywind:Android-PickerView, not served here): OnTimeSelectListener.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Told the chosen day (at midnight, local time) when the choice is confirmed. */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
