/*
 * Binds the lock-screen layout's views to a TimeVO in both directions. The constructor maps the
 * view tree into fields and calls invalidateAll. setTimeVO, or a property change on the observed
 * TimeVO, sets bits in mDirtyFlags and requests a rebind, and executeBindings later copies hour,
 * minute and second into the three edit texts, only for the bits set. Edits flow back through
 * three InverseBindingListener fields, each reading its edit text and calling the matching TimeVO
 * setter. Every access to mDirtyFlags after construction happens inside synchronized(this).
 */
package com.ixmenix.databinding;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmenix.R;
import com.solvitra.vo.TimeVO;

public class ActivityLockScreenBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.text_view_page_description, 4);
    sViewsWithIds.put(R.id.time_entry_row, 5);
    sViewsWithIds.put(R.id.text_layout_hour, 6);
    sViewsWithIds.put(R.id.text_layout_minute, 7);
    sViewsWithIds.put(R.id.text_layout_second, 8);
    sViewsWithIds.put(R.id.button_save_row, 9);
    sViewsWithIds.put(R.id.button_save, 10);
    sViewsWithIds.put(R.id.button_clear, 11);
    sViewsWithIds.put(R.id.time_details_row, 12);
    sViewsWithIds.put(R.id.text_view_time_details, 13);
    sViewsWithIds.put(R.id.button_stop_row, 14);
    sViewsWithIds.put(R.id.button_stop, 15);
  }
  // views
  @NonNull
  public final Button buttonClear;
  @NonNull
  public final Button buttonSave;
  @NonNull
  public final LinearLayout buttonSaveRow;
  @NonNull
  public final Button buttonStop;
  @NonNull
  public final LinearLayout buttonStopRow;
  @NonNull
  public final TextInputEditText editTextHour;
  @NonNull
  public final TextInputEditText editTextMinute;
  @NonNull
  public final TextInputEditText editTextSecond;
  @NonNull
  private final RelativeLayout mboundView0;
  @NonNull
  public final TextInputLayout textLayoutHour;
  @NonNull
  public final TextInputLayout textLayoutMinute;
  @NonNull
  public final TextInputLayout textLayoutSecond;
  @NonNull
  public final TextView textViewPageDescription;
  @NonNull
  public final TextView textViewTimeDetails;
  @NonNull
  public final LinearLayout timeDetailsRow;
  @NonNull
  public final LinearLayout timeEntryRow;
  // variables
  @Nullable
  private TimeVO mTimeVO;
  // listeners
  private androidx.databinding.InverseBindingListener editTextHourandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of timeVO.hour
      //         is timeVO.setHour(((java.lang.String) callbackArg_0))
      java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(editTextHour);
      // localize variables for thread safety
      // timeVO
      TimeVO timeVO = mTimeVO;
      // timeVO != null
      boolean timeVOJavaLangObjectNull = false;



      timeVOJavaLangObjectNull = (timeVO) != (null);
      if (timeVOJavaLangObjectNull) {




        timeVO.setHour(((java.lang.String) callbackArg_0));
      }
    }
  };
  /**
   * Same as the hour listener, writing into setMinute.
   */
  private androidx.databinding.InverseBindingListener editTextMinuteandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of timeVO.minute
      //         is timeVO.setMinute(((java.lang.String) callbackArg_0))
      java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(editTextMinute);
      // localize variables for thread safety
      // timeVO
      TimeVO timeVO = mTimeVO;
      // timeVO != null
      boolean timeVOJavaLangObjectNull = false;



      timeVOJavaLangObjectNull = (timeVO) != (null);
      if (timeVOJavaLangObjectNull) {




        timeVO.setMinute(((java.lang.String) callbackArg_0));
      }
    }
  };
  /**
   * Same as the hour listener, writing into setSecond.
   */
  private androidx.databinding.InverseBindingListener editTextSecondandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of timeVO.second
      //         is timeVO.setSecond(((java.lang.String) callbackArg_0))
      java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(editTextSecond);
      // localize variables for thread safety
      // timeVO
      TimeVO timeVO = mTimeVO;
      // timeVO != null
      boolean timeVOJavaLangObjectNull = false;



      timeVOJavaLangObjectNull = (timeVO) != (null);
      if (timeVOJavaLangObjectNull) {




        timeVO.setSecond(((java.lang.String) callbackArg_0));
      }
    }
  };

  public ActivityLockScreenBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 1 is the number of observed local fields; the TimeVO is field 0, matching
    // updateRegistration(0, ...) and case 0 of onFieldChange.
    super(bindingComponent, root, 1);
    // 16 slots, indices 0 to 15, as read below.
    final Object[] bindings = mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds);
    this.buttonClear = (Button) bindings[11];
    this.buttonSave = (Button) bindings[10];
    this.buttonSaveRow = (LinearLayout) bindings[9];
    this.buttonStop = (Button) bindings[15];
    this.buttonStopRow = (LinearLayout) bindings[14];
    this.editTextHour = (TextInputEditText) bindings[1];
    // The tags on the views in slots 0 to 3 are cleared once they are mapped, and setRootTag below
    // associates this binding with the root.
    this.editTextHour.setTag(null);
    this.editTextMinute = (TextInputEditText) bindings[2];
    this.editTextMinute.setTag(null);
    this.editTextSecond = (TextInputEditText) bindings[3];
    this.editTextSecond.setTag(null);
    this.mboundView0 = (RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.textLayoutHour = (TextInputLayout) bindings[6];
    this.textLayoutMinute = (TextInputLayout) bindings[7];
    this.textLayoutSecond = (TextInputLayout) bindings[8];
    this.textViewPageDescription = (TextView) bindings[4];
    this.textViewTimeDetails = (TextView) bindings[13];
    this.timeDetailsRow = (LinearLayout) bindings[12];
    this.timeEntryRow = (LinearLayout) bindings[5];
    setRootTag(root);
    // Leaves flag 0x10 set, so the first executeBindings fills all three texts and installs the
    // watchers.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigned rather than OR-ed: 0x10 alone already selects every update, since 0x13, 0x15,
        // 0x19 and 0x1f all contain it.
        mDirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 4 is the BR id that the mapper's lookup names "timeVO"; any other id returns false to report
    // that the variable was not taken.
    if (4 == variableId) {
      setTimeVO((com.solvitra.vo.TimeVO) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setTimeVO(@Nullable TimeVO TimeVO) {
    // Moves observation to this object as local field 0, so its later property changes reach
    // onFieldChange.
    updateRegistration(0, TimeVO);
    this.mTimeVO = TimeVO;
    synchronized(this) {
      // Bit 0x1 is in 0x13, 0x15 and 0x19, so all three edit texts are refreshed from the new
      // object, or set to null when it is null.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }
  @Nullable
  public TimeVO getTimeVO() {
    return mTimeVO;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeTimeVO((TimeVO) object, fieldId);
    }
    return false;
  }
  /**
   * fieldId is the BR id of the changed property: 0 (_all) marks the whole object, and 1, 2 and 3
   * mark hour, minute and second, each with its own dirty bit; true reports that the change
   * affects this binding.
   */
  private boolean onChangeTimeVO(TimeVO TimeVO, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 1) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == 2) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == 3) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    // Other property ids leave the flags as they are.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Snapshot and reset under the lock, so a change that arrives while bindings run sets fresh
    // bits for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String timeVOMinute = null;
    java.lang.String timeVOSecond = null;
    java.lang.String timeVOHour = null;
    com.solvitra.vo.TimeVO timeVO = mTimeVO;

    // 0x1f is the union of all five flags; a getter is called only when its edit text will be set
    // below.
    if ((dirtyFlags & 0x1fL) != 0) {
        // Example: a change to second alone gives dirtyFlags 0x8, which matches 0x19 but not 0x15
        // or 0x13, so only getSecond is called and only editTextSecond is rewritten.
        if ((dirtyFlags & 0x15L) != 0) {



                if (timeVO != null) {
                    // read timeVO.minute
                    timeVOMinute = timeVO.getMinute();
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {



                if (timeVO != null) {
                    // read timeVO.second
                    timeVOSecond = timeVO.getSecond();
                }
        }
        if ((dirtyFlags & 0x13L) != 0) {



                if (timeVO != null) {
                    // read timeVO.hour
                    timeVOHour = timeVO.getHour();
                }
        }
    }
    // With a null TimeVO, timeVOHour stays null and the text is set to null.
    if ((dirtyFlags & 0x13L) != 0) {

        TextViewBindingAdapter.setText(this.editTextHour, timeVOHour);
    }
    // Watchers are installed only on a full invalidation, not each time the TimeVO is replaced.
    if ((dirtyFlags & 0x10L) != 0) {

        TextViewBindingAdapter.setTextWatcher(this.editTextHour, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, editTextHourandroidTextAttrChanged);
        TextViewBindingAdapter.setTextWatcher(this.editTextMinute, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, editTextMinuteandroidTextAttrChanged);
        TextViewBindingAdapter.setTextWatcher(this.editTextSecond, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, editTextSecondandroidTextAttrChanged);
    }
    if ((dirtyFlags & 0x15L) != 0) {

        TextViewBindingAdapter.setText(this.editTextMinute, timeVOMinute);
    }
    if ((dirtyFlags & 0x19L) != 0) {

        TextViewBindingAdapter.setText(this.editTextSecond, timeVOSecond);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): timeVO
      flag 1 (0x2L): timeVO.hour
      flag 2 (0x4L): timeVO.minute
      flag 3 (0x8L): timeVO.second
      flag 4 (0x10L): null
    flag mapping end*/

  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // DataBindingUtil creates the binding from the layout id, so the cast holds for this layout.
    return (ActivityLockScreenBinding) DataBindingUtil.inflate(inflater, R.layout.activity_lock_screen, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
    // Inflates with no parent and without attaching, then lets bind check the root tag.
    return bind(inflater.inflate(R.layout.activity_lock_screen, null, false), bindingComponent);
  }

  @NonNull
  public static ActivityLockScreenBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLockScreenBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
    // A view that was not inflated from this layout, or whose root tag has changed, throws instead
    // of being bound to the wrong views.
    if (!"layout/activity_lock_screen_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ActivityLockScreenBinding(bindingComponent, view);
  }
}
