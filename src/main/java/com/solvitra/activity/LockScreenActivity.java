package com.solvitra.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.textfield.TextInputEditText;

import com.ixmenix.R;
import com.ixmenix.admin.LockAdminReceiver;
import com.ixmenix.databinding.ActivityLockScreenBinding;
import com.solvitra.util.AlarmReceiver;
import com.solvitra.util.CommonUtil;
import com.solvitra.vo.TimeVO;

import java.text.DateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Timer screen that schedules a screen lock after an entered delay. Device admin must be active
 * before any content is shown, because only an active admin can lock the device.
 */
public class LockScreenActivity extends AppCompatActivity {

    private final int ADMIN_ACCESS_REQUEST_CODE = 100;

    private final int ALARM_REQUEST_CODE = 101;

    private TimeVO timeVO;

    private ActivityLockScreenBinding activityLockScreenBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without admin access the content is left unset; the disclosure dialog is shown instead
        // and onActivityResult fills the screen once access is granted.
        if (checkHasAdminAccess()) {
            setContents();
        }
    }

    /**
     * Check the admin access.
     *
     * @return true if admin access is given, otherwise false
     */
    private boolean checkHasAdminAccess() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = LockAdminReceiver.Companion.componentName(this);

        // A null DevicePolicyManager counts as having access, so the screen is still built.
        if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)) {
            final AlertDialog dialog = CommonUtil.createInfoAlertDialog(this, getString(R.string.disclosure_bind_device_admin));
            dialog.setOnShowListener(dialogInterface -> {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The click listener is replaced once the dialog is shown, so the positive button
                // opens the system admin request instead of only closing the dialog.
                button.setOnClickListener(view -> {
                    dialog.dismiss();

                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getString(R.string.msg_admin_access_explanation));
                    startActivityForResult(intent, ADMIN_ACCESS_REQUEST_CODE);
                });
            });
            dialog.show();
            // Returns false even though the user may grant access later; callers must wait for
            // onActivityResult rather than retry right away.
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case ADMIN_ACCESS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    setContents();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Declining admin access closes the activity, because nothing here works
                    // without it.
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which also covers the first start after onCreate. This rebuilds
        // the layout, so any unsaved entries in the time fields are dropped. Only a screen that
        // passed the admin gate in onCreate or onActivityResult has a binding and is rebuilt.
        if (activityLockScreenBinding != null) {
            setContents();
        }
    }

    /**
     * Set the content as per requirement.
     * If count down timer already started, count down details will be shown,
     * otherwise input boxes will be shown.
     */
    private void setContents() {
        // The binding is recreated on every call, so older TimeVO references no longer reach the
        // views.
        activityLockScreenBinding = DataBindingUtil.setContentView(this, R.layout.activity_lock_screen);
        Calendar calendar = CommonUtil.readTimeFromSharedPreference(this);
        // A stored time means a lock is already scheduled, so the details and stop button are
        // shown instead of the entry fields.
        if (calendar != null) {
            showOrHideTimeDetails(true);
            TextView timeDetails = findViewById(R.id.text_view_time_details);
            timeDetails.setText(DateFormat.getDateTimeInstance().format(calendar.getTime()));
        } else {
            showOrHideTimeDetails(false);
            // A fresh TimeVO clears any earlier entries; resetValues relies on this.
            timeVO = new TimeVO(this);
            TextInputEditText hourEditText = findViewById(R.id.edit_text_hour);
            TextInputEditText minuteEditText = findViewById(R.id.edit_text_minute);
            TextInputEditText secondEditText = findViewById(R.id.edit_text_second);
            addTextChangedListener(hourEditText);
            addTextChangedListener(minuteEditText);
            addTextChangedListener(secondEditText);
            activityLockScreenBinding.setTimeVO(timeVO);
        }
    }

    /**
     * Show / Hide the count down details.
     *
     * @param show
     */
    private void showOrHideTimeDetails(boolean show) {
        LinearLayout timeDetailsRow = findViewById(R.id.time_details_row);
        LinearLayout timeEntryRow = findViewById(R.id.time_entry_row);
        LinearLayout stopButtonRow = findViewById(R.id.button_stop_row);
        LinearLayout saveButtonRow = findViewById(R.id.button_save_row);
        TextView pageDescription = findViewById(R.id.text_view_page_description);
        if (show) {
            timeDetailsRow.setVisibility(View.VISIBLE);
            stopButtonRow.setVisibility(View.VISIBLE);
            timeEntryRow.setVisibility(View.GONE);
            saveButtonRow.setVisibility(View.GONE);
            pageDescription.setText(getString(R.string.time_description_2));
        } else {
            timeEntryRow.setVisibility(View.VISIBLE);
            saveButtonRow.setVisibility(View.VISIBLE);
            timeDetailsRow.setVisibility(View.GONE);
            stopButtonRow.setVisibility(View.GONE);
            pageDescription.setText(getString(R.string.time_description_1));
        }
    }

    /**
     * Add text change listener to the views.
     *
     * @param view
     */
    private void addTextChangedListener(final TextInputEditText view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            // Blank fields are filled with the default value only when focus leaves them, so the
            // user can clear a field while typing.
            if (!hasFocus) {
                checkTimeIsBlank();
            }
        });
    }

    /**
     * Check the input values for hour, minute and second are empty or not.
     * If empty, sets the default time value.
     */
    private void checkTimeIsBlank() {
        // Reads back from the binding so edits made through two-way binding are included.
        timeVO = activityLockScreenBinding.getTimeVO();
        if (timeVO != null) {
            if (StringUtils.isEmpty(timeVO.getHour())) {
                timeVO.setHour(getString(R.string.default_time_value));
            }
            if (StringUtils.isEmpty(timeVO.getMinute())) {
                timeVO.setMinute(getString(R.string.default_time_value));
            }
            if (StringUtils.isEmpty(timeVO.getSecond())) {
                timeVO.setSecond(getString(R.string.default_time_value));
            }
            activityLockScreenBinding.setTimeVO(timeVO);
        }
    }

    /**
     * Reset above entered values.
     *
     * @param view
     */
    public void resetValues(View view) {
        setContents();
    }

    /**
     * Start the count down.
     *
     * @param view
     */
    public void startCounting(View view) {
        if (checkHasAdminAccess()) {
            timeVO = activityLockScreenBinding.getTimeVO();
            if (timeVO != null) {
                // Refuses to start when all three fields are blank or hold the default value, so a
                // zero delay is never scheduled.
                if (isTimeIsBlank(timeVO.getHour()) && isTimeIsBlank(timeVO.getMinute()) && isTimeIsBlank(timeVO.getSecond())) {
                    Toast.makeText(this, getString(R.string.msg_no_value), Toast.LENGTH_SHORT).show();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    // One field can still be empty here if it never lost focus while another field
                    // holds a value; toInt reads it as 0, like the default value. Calendar.add
                    // carries overflow, so 90 minutes adds 1 h 30 min.
                    calendar.add(Calendar.HOUR_OF_DAY, NumberUtils.toInt(timeVO.getHour()));
                    calendar.add(Calendar.MINUTE, NumberUtils.toInt(timeVO.getMinute()));
                    calendar.add(Calendar.SECOND, NumberUtils.toInt(timeVO.getSecond()));
                    createAlarm(calendar.getTimeInMillis());
                    Toast.makeText(this, populateSuccessMessage(calendar), Toast.LENGTH_LONG).show();
                    // Finishes right after scheduling; the stored time brings back the countdown
                    // details the next time the screen opens.
                    finish();
                }
            }
        }
    }

    /**
     * Check given input is blank or not.
     *
     * @param timeValue
     * @return true if blank, otherwise false
     */
    private boolean isTimeIsBlank(String timeValue) {
        String defaultTimeValue = getString(R.string.default_time_value);
        return StringUtils.isEmpty(timeValue) || defaultTimeValue.equals(timeValue);
    }

    /**
     * Populate success message.
     *
     * @param calendar
     * @return string
     */
    private String populateSuccessMessage(Calendar calendar) {
        return getString(R.string.msg_count_down_started) + " " + DateFormat.getDateTimeInstance().format(calendar.getTime());
    }

    /**
     * Create the alarm.
     * Schedules lock screen task on the given time.
     *
     * @param timeInMillis
     */
    private void createAlarm(long timeInMillis) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager != null) {
            // The fixed request code and FLAG_UPDATE_CURRENT make a new start replace any earlier
            // alarm rather than add a second one.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis,
                    PendingIntent.getBroadcast(this,
                            ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The time is stored only when an alarm was actually set; setContents uses it to
            // decide which rows to show.
            CommonUtil.writeTimeIntoSharedPreference(this, timeInMillis);
        }
    }

    /**
     * Stops a count down if already started.
     *
     * @param view
     */
    public void stopCounting(View view) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // The intent and request code must match createAlarm so the same pending broadcast is
            // matched and cancelled.
            alarmManager.cancel(PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            CommonUtil.removeTimeFromSharedPreference(this);
            setContents();
        }
    }
}
