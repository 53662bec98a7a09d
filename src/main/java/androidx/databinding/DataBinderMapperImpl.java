/*
 * Maps the single layout activity_lock_screen to its binding class. A layout id plus a root view
 * tagged "layout/activity_lock_screen_0" yields an ActivityLockScreenBinding, that same tag maps
 * back to the layout id, and BR ids 0 to 4 map to property names.
 */
package androidx.databinding;

import android.view.View;

import com.ixmenix.R;
import com.ixmenix.databinding.ActivityLockScreenBinding;

class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Only activity_lock_screen is known here; any other layout id returns null rather than
    // throwing.
    if (layoutId != R.layout.activity_lock_screen) {
      return null;
    }
    final Object tag = view.getTag();
    if(tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if ("layout/activity_lock_screen_0".equals(tag)) {
      return new ActivityLockScreenBinding(bindingComponent, view);
    }
    // A right layout id with a wrong tag is an error, unlike an unknown layout id, which returns
    // null.
    throw new IllegalArgumentException("The tag for activity_lock_screen is invalid. Received: " + tag);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Always returns null, so no layout here is bound from several root views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The switch on the hash narrows the match cheaply, and equals confirms it, so a string with a
    // colliding hash still returns 0.
    final int code = tag.hashCode();
    switch(code) {
      case -1246468858: {
        if(tag.equals("layout/activity_lock_screen_0")) {
          return R.layout.activity_lock_screen;
        }
        break;
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Example: id 4 returns "timeVO", the id that ActivityLockScreenBinding.setVariable accepts;
    // negative or too-large ids return null.
    if (localId >= 0 && localId < InnerBrLookup.sKeys.length) {
      return InnerBrLookup.sKeys[localId];
    }
    return null;
  }

  private static class InnerBrLookup {
    static String[] sKeys = new String[]{
        "_all",
        "hour",
        "minute",
        "second",
        "timeVO"};
  }
}
