/*
 * Holds the views of the camera layout that code reaches directly (a RectView, a scan View and a
 * SurfaceView) and the DetectionResult that the generated subclass binds into them.
 */
package com.zentaria.caa.ipebg.eprotal.databinding;

import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult;
import com.zentaria.caa.ipebg.eprotal.silentFace.RectView;

public abstract class ActivityMainCermeraBinding extends ViewDataBinding {
  @NonNull
  public final RectView rectView;

  @NonNull
  public final View scan;

  @NonNull
  public final SurfaceView surface;

  /**
   * The result last passed to setResult. Every binding pass reads it, and it stays null until one
   * is set.
   */
  public DetectionResult mResult;

  public ActivityMainCermeraBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RectView rectView, View scan, SurfaceView surface) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rectView = rectView;
    this.scan = scan;
    this.surface = surface;
  }

  public abstract void setResult(@Nullable DetectionResult result);
}
