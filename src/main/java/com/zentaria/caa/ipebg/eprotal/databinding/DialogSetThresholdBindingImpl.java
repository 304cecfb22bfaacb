/*
 * setThreshold registers the Threshold at local id 0 and marks it dirty, field changes it reports
 * come back through onFieldChange as bit 0x1 or 0x2, and requestRebind then runs executeBindings.
 * That pass copies getValue() into the EditText whenever any of the three bits is set. It attaches
 * the text watcher only on the full-rebind bit 0x4, which the constructor's invalidateAll sets.
 * Each method touching mDirtyFlags holds the object's lock while doing so.
 */
package com.zentaria.caa.ipebg.eprotal.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zentaria.caa.ipebg.eprotal.R;

/**
 * Keeps the input text and the threshold's value in step both ways. The value is written into the
 * text in executeBindings(); edits flow back into the value through the listener below.
 */
public class DialogSetThresholdBindingImpl extends DialogSetThresholdBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // mapBindings fills a 3-slot array; the confirm button is found by id into slot 2, and the
        // constructor reads the EditText from slot 1 and the root layout from slot 0.
        sViewsWithIds.put(R.id.threshold_dialog_confirm, 2);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;
    // writes the edited text back into the threshold
    public androidx.databinding.InverseBindingListener thresholdInputandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Reads the field's current text as a String; each text change ends up here once the
            // watcher is attached.
            java.lang.String callbackArg0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(thresholdInput);
            // localize variables for thread safety
            // threshold != null
            boolean thresholdJavaLangObjectNull = false;
            // threshold
            com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold threshold = mThreshold;
            // threshold != null
            thresholdJavaLangObjectNull = (threshold) != (null);
            // With no threshold set, the edit is dropped, and nothing is stored.
            if (thresholdJavaLangObjectNull) {
                threshold.setValue(callbackArg0);
            }
        }
    };

    public DialogSetThresholdBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    public DialogSetThresholdBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[2]
            , (android.widget.EditText) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.thresholdInput.setTag(null);
        setRootTag(root);
        // Called last, so the first pass finds thresholdInput and the listener field already
        // assigned.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 is in both masks checked in executeBindings(), so this pass sets the text and also
                // attaches the text watcher.
                mDirtyFlags = 0x4L;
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
    public void setThreshold(@Nullable com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold Threshold) {
        // Moves observation to the new Threshold so its later notifications reach
        // onChangeThreshold; bit 0x1 then makes the next pass reload the text from it.
        updateRegistration(0, Threshold);
        this.mThreshold = Threshold;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.zentaria.caa.ipebg.eprotal.BR.threshold);
        super.requestRebind();
    }

    /**
     * Returns false for any id except BR.threshold, so a caller can tell this layout has no such
     * variable.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (com.zentaria.caa.ipebg.eprotal.BR.threshold == variableId) {
            setThreshold((com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeThreshold((com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 marks the whole object changed, and fieldId 7 sets 0x2. Both fall inside mask 0x7,
     * so either reloads the text, while other ids return false and cause no rebind.
     */
    public final boolean onChangeThreshold(com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold Threshold, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Bits are taken and cleared in one locked step, so a change arriving mid-pass
            // schedules its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.zentaria.caa.ipebg.eprotal.silentFace.SetThresholdDialogFragment.Threshold threshold = mThreshold;
        java.lang.String thresholdValue = null;

        if ((dirtyFlags & 0x7L) != 0) {

                    if (threshold != null) {
                        // A null threshold leaves thresholdValue null, and setText with null then
                        // shows an empty field.
                        thresholdValue = threshold.getValue();
                    }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // setText leaves the field untouched when its text already matches, so a value that
            // arrived through the watcher does not echo back and move the cursor.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.thresholdInput, thresholdValue);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Only the inverse listener is wired, and the three nulls mean no before-, on- or
            // after-change callbacks are added.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.thresholdInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, thresholdInputandroidTextAttrChanged);
        }
    }
    // dirty bits: 0x1 threshold, 0x2 its value, 0x4 full rebind
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
