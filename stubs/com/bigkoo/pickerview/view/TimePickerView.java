// Stand-in for Android-PickerView 4.x (com.contrarywind:Android-PickerView, not served here): TimePickerView.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/** A day picker made by TimePickerBuilder, limited to its range and opening at setDate's day. */
public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private final Calendar start;
    private final Calendar end;
    private Calendar date = Calendar.getInstance();
    private DatePicker picker;

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar start, Calendar end,
                          CharSequence cancelText, CharSequence submitText) {
        super(context);
        this.listener = listener;
        this.start = start;
        this.end = end;
        setCancelText(cancelText);
        setSubmitText(submitText);
    }

    /** The day the picker opens at. */
    public void setDate(Calendar date) {
        if (date != null) this.date = (Calendar) date.clone();
    }

    @Override
    protected View createWheels() {
        // The stub shows Android's own DatePicker, unlike the library, which builds its own
        // scrolling wheel views for the year, month and day.
        picker = new DatePicker(context);
        if (start != null) picker.setMinDate(start.getTimeInMillis());
        if (end != null) picker.setMaxDate(end.getTimeInMillis());
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    @Override
    protected void onSubmit(View submitButton) {
        Calendar chosen = Calendar.getInstance();
        chosen.clear();
        chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        date = chosen;
        if (listener != null) listener.onTimeSelect(chosen.getTime(), submitButton);
    }
}
