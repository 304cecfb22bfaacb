/*
 * Maps this module's two data-binding layouts to their generated binding classes. A layout
 * resource id is turned into a local number 1 or 2, the root view's tag is checked against that
 * layout's expected tag, and the matching binding is built. Lookups from tag to layout id and from
 * binding id to property name use the two nested tables. The base-adapters mapper is listed as a
 * dependency.
 */
package com.zentaria.caa.ipebg.eprotal;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zentaria.caa.ipebg.eprotal.databinding.ActivityMainCermeraBindingImpl;
import com.zentaria.caa.ipebg.eprotal.databinding.DialogSetThresholdBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps a layout resource id to its local number; SparseIntArray.get returns 0 for layouts not
   * listed here, and every caller treats 0 as unknown.
   */
  public static final SparseIntArray layoutIdMap = new SparseIntArray(2);

  static {
    layoutIdMap.put(R.layout.activity_main_cermera, 1);
    layoutIdMap.put(R.layout.dialog_set_threshold, 2);
  }

  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, the id of dialog_set_threshold gives 2, so the tag must equal
    // "layout/dialog_set_threshold_0"; an unknown layout gives 0 and falls through to null.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      } else {
        switch(localizedLayoutId) {
        case 1:
          if("layout/activity_main_cermera_0".equals(tag)) {
            return new ActivityMainCermeraBindingImpl(bindingComponent, view);
          }

          throw new IllegalArgumentException("The tag for activity_main_cermera is invalid. Received: " + tag);
        case 2:
          if("layout/dialog_set_threshold_0".equals(tag)) {
            return new DialogSetThresholdBindingImpl(bindingComponent, view);
          }

          throw new IllegalArgumentException("The tag for dialog_set_threshold is invalid. Received: " + tag);
        }
      }
    }

    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views != null && views.length != 0) {
      int localizedLayoutId = layoutIdMap.get(layoutId);
      if(localizedLayoutId > 0) {
        Object tag = views[0].getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null or unknown tags yield 0, the same "no layout" value that layoutIdMap uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList result = new ArrayList(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Holds binding property ids and their names; SparseArray.get returns null for an id not
     * listed.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(10);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "y2");
      sKeys.put(2, "confidence");
      sKeys.put(3, "showResult");
      sKeys.put(4, "x1");
      sKeys.put(5, "result");
      sKeys.put(6, "x2");
      sKeys.put(7, "value");
      sKeys.put(8, "threshold");
      sKeys.put(9, "y1");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_main_cermera_0", R.layout.activity_main_cermera);
      sKeys.put("layout/dialog_set_threshold_0", R.layout.dialog_set_threshold);
    }
  }
}
