// Stand-in for Android-PickerView 4.x (com.contrarywind:Android-PickerView, not served here): OnOptionsSelectListener.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Told the chosen position of each wheel (0 for a wheel not shown) when the choice is confirmed. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
