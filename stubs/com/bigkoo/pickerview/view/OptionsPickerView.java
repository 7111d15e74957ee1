// Stand-in for Android-PickerView 4.x (com.contrarywind:Android-PickerView, not served here): OptionsPickerView.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/** A one-wheel option picker made by OptionsPickerBuilder; the choices come from setPicker. */
public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final boolean cyclic;
    private List<T> items;
    private int selected;
    private NumberPicker wheel;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, CharSequence cancelText,
                             CharSequence submitText, boolean cyclic, int selected) {
        super(context);
        this.listener = listener;
        this.cyclic = cyclic;
        this.selected = selected;
        setCancelText(cancelText);
        setSubmitText(submitText);
    }

    /** The choices; the list is read each time the picker is shown. */
    public void setPicker(List<T> items) {
        this.items = items;
    }

    /** The position the wheel opens at. */
    public void setSelectOptions(int option1) {
        selected = option1;
    }

    @Override
    protected View createWheels() {
        wheel = wheel(context, items, selected, cyclic);
        return wheel;
    }

    /** Nothing is chosen from an empty list, so the listener is only told about a real choice. */
    @Override
    protected void onSubmit(View submitButton) {
        if (items == null || items.isEmpty()) return;
        selected = wheel.getValue();
        if (listener != null) listener.onOptionsSelect(selected, 0, 0, submitButton);
    }
}
