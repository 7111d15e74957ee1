// Stand-in for com.bigkoo.pickerview.MyOptionsPickerView, a customised option picker of the
// Android-PickerView family that no published release contains and that is not in this tree.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.view.BasePickerView;

import java.util.ArrayList;

/**
 * An option picker with one wheel, or two side by side (for example whole kilograms and a decimal
 * ".0" to ".9"). On submit the listener gets the position of each wheel (0 for a missing one).
 */
public class MyOptionsPickerView<T> extends BasePickerView {
    /** Told the chosen positions when the choice is confirmed. */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private ArrayList<T> items1;
    private ArrayList<?> items2;
    private boolean cyclic;
    private int selected1;
    private int selected2;
    private OnOptionsSelectListener listener;
    private NumberPicker wheel1;
    private NumberPicker wheel2;

    public MyOptionsPickerView(Context context) {
        super(context);
    }

    /** One wheel; the list is read each time the picker is shown. */
    public void setPicker(ArrayList<T> options1Items) {
        items1 = options1Items;
        items2 = null;
    }

    /**
     * Two wheels. The callers pass a flat second list that applies to every first choice
     * (linkage false), so the second wheel never depends on the first.
     */
    public void setPicker(ArrayList<T> options1Items, ArrayList<?> options2Items, boolean linkage) {
        items1 = options1Items;
        items2 = options2Items;
    }

    public void setTitle(String title) {
        setTitleText(title);
    }

    public void setCancelButtonText(int resId) {
        setCancelText(context.getText(resId));
    }

    public void setSubmitButtonText(int resId) {
        setSubmitText(context.getText(resId));
    }

    /** Whether the wheels wrap around from the last item to the first. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setSelectOptions(int option1) {
        selected1 = option1;
    }

    public void setSelectOptions(int option1, int option2) {
        selected1 = option1;
        selected2 = option2;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createWheels() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        wheel1 = wheel(context, items1, selected1, cyclic);
        row.addView(wheel1, half);
        wheel2 = null;
        if (items2 != null) {
            wheel2 = wheel(context, items2, selected2, cyclic);
            row.addView(wheel2, new LinearLayout.LayoutParams(half));
        }
        return row;
    }

    /** Nothing is chosen from an empty list, so the listener is only told about a real choice. */
    @Override
    protected void onSubmit(View submitButton) {
        if (items1 == null || items1.isEmpty()) return;
        if (items2 != null && items2.isEmpty()) return;
        selected1 = wheel1.getValue();
        selected2 = wheel2 == null ? 0 : wheel2.getValue();
        if (listener != null) listener.onOptionsSelect(selected1, selected2, 0);
    }
}
