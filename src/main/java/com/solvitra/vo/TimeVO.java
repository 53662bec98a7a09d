package com.solvitra.vo;

import android.content.Context;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

/**
 * The delay typed on the timer screen, bound two ways to its hour, minute and second fields. A new
 * one has every field empty. Setters notify the BR ids that DataBinderMapperImpl lists.
 */
public class TimeVO extends BaseObservable {

    private static final int BR_HOUR = 1;

    private static final int BR_MINUTE = 2;

    private static final int BR_SECOND = 3;

    private String hour;

    private String minute;

    private String second;

    public TimeVO(Context context) {
    }

    @Bindable
    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
        notifyPropertyChanged(BR_HOUR);
    }

    @Bindable
    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
        notifyPropertyChanged(BR_MINUTE);
    }

    @Bindable
    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
        notifyPropertyChanged(BR_SECOND);
    }
}
