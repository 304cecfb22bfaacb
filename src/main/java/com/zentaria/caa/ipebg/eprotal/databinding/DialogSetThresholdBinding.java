/*
 * Holds the threshold dialog's confirm Button and input EditText for code to reach directly, plus
 * the SetThresholdDialogFragment.Threshold that the generated subclass binds into the input.
 */
package com.zentaria.caa.ipebg.eprotal.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment;

public abstract class DialogSetThresholdBinding extends ViewDataBinding {
  @NonNull
  public final Button confirmButton;

  @NonNull
  public final EditText thresholdInput;

  /**
   * The value last passed to setThreshold; the subclass's text listener writes edits into it and
   * does nothing while it is null.
   */
  public SetThresholdDialogFragment.Threshold mThreshold;

  public DialogSetThresholdBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button confirmButton, EditText thresholdInput) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmButton = confirmButton;
    this.thresholdInput = thresholdInput;
  }

  public abstract void setThreshold(@Nullable SetThresholdDialogFragment.Threshold threshold);
}
