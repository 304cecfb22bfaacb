/*
 * Pushes a DetectionResult into the screen's views. setResult stores the result and marks it
 * dirty, and changes inside the result arrive through onFieldChange and onChangeResult as further
 * dirty bits. requestRebind later runs executeBindings, which calls only the getters each set bit
 * needs and updates only the matching views. One bit per result field lets a single changed field,
 * such as one corner coordinate, refresh just its own RectView setter. Comparing confidence with
 * threshold chooses between the real and fake resource sets for color, icon, text and background,
 * and each method touching mDirtyFlags holds the object's lock while doing so.
 */
package com.zentaria.caa.ipebg.eprotal.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zentaria.caa.ipebg.eprotal.R;

public class ActivityMainCermeraBindingImpl extends ActivityMainCermeraBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // mapBindings fills an 8-slot array, and views found by id go to slots 6 and 7, which the
        // constructor below casts back to the SurfaceView and the scan view.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.surface, 6);
        sViewsWithIds.put(R.id.scan, 7);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout mboundView0;
    @NonNull
    public final android.widget.LinearLayout mboundView1;
    @NonNull
    public final android.widget.TextView mboundView2;
    @NonNull
    public final android.widget.LinearLayout mboundView4;
    @NonNull
    public final android.widget.TextView mboundView5;

    public ActivityMainCermeraBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    /**
     * Slot indices must match the layout: 3 is the RectView, 6 the SurfaceView, 7 the scan view,
     * and 0, 1, 2, 4 and 5 the containers and texts bound below. The 1 passed up is the count of
     * observed objects, the result at local id 0.
     */
    public ActivityMainCermeraBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (com.zentaria.caa.ipebg.eprotal.silentFace.RectView) bindings[3]
            , (android.view.View) bindings[7]
            , (android.view.SurfaceView) bindings[6]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (android.widget.LinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.rectView.setTag(null);
        setRootTag(root);
        // Called last, after every field is assigned, because the pass it schedules writes to all
        // of them.
        invalidateAll();
    }

    public void invalidateAll() {
        // Bit 0x80 is in every mask checked in executeBindings(), so a single pass rewrites every view, even
        // with no result set.
        synchronized(this) {
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work while any dirty bit remains. executeBindings() clears all of them at once.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setResult(@Nullable com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult Result) {
        // Moves the change listener to the new result at local id 0, so later field changes of
        // this object reach onFieldChange; passing null just stops observing.
        updateRegistration(0, Result);
        this.mResult = Result;
        synchronized(this) {
            // Bit 0x1 is in every mask in executeBindings, so a new result refreshes all views,
            // not only one field's.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.zentaria.caa.ipebg.eprotal.BR.result);
        // Schedules executeBindings rather than running it now, so several setters in a row share
        // one pass.
        super.requestRebind();
    }

    /**
     * Returns false for any id except BR.result, telling the caller that the variable doesn't
     * belong to this layout.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (com.zentaria.caa.ipebg.eprotal.BR.result == variableId) {
            setResult((com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only local id 0, the result registered in setResult, is observed; any other id returns false
     * and no rebind follows.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeResult((com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a field id reported by the result into one dirty bit; true asks for a rebind, and
     * false for an unknown id leaves the views alone. Example: fieldId 1 sets 0x40, which only
     * mask 0xc1 tests, so the next pass calls just setY2.
     */
    public final boolean onChangeResult(com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult Result, int fieldId) {
        // fieldId 0 means the whole object changed, so it sets the same bit as setResult and every
        // view is rewritten.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 3) {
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
        else if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the bits in one locked step, so a change arriving mid-pass sets
            // fresh bits and gets its own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String resultTimeJavaLangStringMs = null;
        long resultTime = 0L;
        boolean resultRealFace = false;
        boolean resultShowResult = false;
        int androidxDatabindingViewDataBindingSafeUnboxResultX1 = 0;
        float resultConfidence = 0f;
        int resultRealFaceViewColorRealFaceAndroidColorResultRealFaceColorFakeFa = 0;
        // Read once so the whole pass works from one result even if setResult runs meanwhile; when
        // it is null every getter is skipped and the zero and null defaults declared here are
        // bound.
        com.zentaria.caa.ipebg.eprotal.silentFace.DetectionResult result = mResult;
        int androidxDatabindingViewDataBindingSafeUnboxResultY1 = 0;
        int androidxDatabindingViewDataBindingSafeUnboxResultY2 = 0;
        android.graphics.drawable.Drawable resultRealFaceIntegerResultLayoutResultRealFaceShapeIntegerResultLayoutResultFakeFaceShape = null;
        int androidxDatabindingViewDataBindingSafeUnboxResultX2 = 0;
        android.graphics.drawable.Drawable resultRealFaceIntegerResultRealFaceSuccessIconIntegerResultFakeFailIcon = null;
        int resultShowResultViewVISIBLEViewGONE = 0;
        float resultThreshold = 0f;
        java.lang.String resultRealFaceResultRealFaceResultRealFace = null;
        int resultRealFacePaintColorResultRealFaceColorPaintColorResultFakeFaceColor = 0;

        // 0xff covers every bit that setResult, onChangeResult and invalidateAll can set, and the
        // values below are computed only then.
        if ((dirtyFlags & 0xffL) != 0) {


            if ((dirtyFlags & 0x81L) != 0) {

                    if (result != null) {
                        resultTime = result.getTime();
                    }


                    // Runs even with no result, so the text then reads "0ms"; a time of 42 gives
                    // "42ms".
                    resultTimeJavaLangStringMs = java.lang.String.valueOf(resultTime) + "ms";
            }
            if ((dirtyFlags & 0xa1L) != 0) {

                    if (result != null) {
                        androidxDatabindingViewDataBindingSafeUnboxResultY1 = result.getY1();
                    }
            }
            // Threshold and confidence are re-read together because the real-face choice needs
            // both, whichever of them changed.
            if ((dirtyFlags & 0x85L) != 0) {

                    if (result != null) {
                        resultThreshold = result.getThreshold();
                        resultConfidence = result.getConfidence();
                    }


                    // a confidence at or above the threshold counts as a real face
                    resultRealFace = (resultConfidence) >= (resultThreshold);
                if((dirtyFlags & 0x85L) != 0) {
                    if(resultRealFace) {
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x8000L;
                            dirtyFlags |= 0x20000L;
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x4000L;
                            dirtyFlags |= 0x10000L;
                            dirtyFlags |= 0x40000L;
                    }
                }


                    // Example: confidence 0.8 with threshold 0.9 gives false, so the fake color,
                    // fake background, fail icon and fake text are chosen; with no result both are
                    // 0, and 0 >= 0 picks the real set.
                    resultRealFaceViewColorRealFaceAndroidColorResultRealFaceColorFakeFa = ((resultRealFace) ? (androidx.databinding.ViewDataBinding.getColorFromResource(mboundView5, R.color.real_face_color)) : (androidx.databinding.ViewDataBinding.getColorFromResource(mboundView5, R.color.fake_face_color)));
                    resultRealFaceIntegerResultLayoutResultRealFaceShapeIntegerResultLayoutResultFakeFaceShape = ((resultRealFace) ? (androidx.databinding.ViewDataBinding.getDrawableFromResource(mboundView4, R.drawable.result_real_face_shape)) : (androidx.databinding.ViewDataBinding.getDrawableFromResource(mboundView4, R.drawable.result_fake_face_shape)));
                    resultRealFaceIntegerResultRealFaceSuccessIconIntegerResultFakeFailIcon = ((resultRealFace) ? (androidx.databinding.ViewDataBinding.getDrawableFromResource(mboundView5, R.drawable.success_icon)) : (androidx.databinding.ViewDataBinding.getDrawableFromResource(mboundView5, R.drawable.fail_icon)));
                    resultRealFaceResultRealFaceResultRealFace = ((resultRealFace) ? (mboundView5.getResources().getString(R.string.real_face)) : (mboundView5.getResources().getString(R.string.fake_face)));
                    // The same color resource is resolved here through rectView and above through
                    // mboundView5, each with its own view's resources.
                    resultRealFacePaintColorResultRealFaceColorPaintColorResultFakeFaceColor = ((resultRealFace) ? (androidx.databinding.ViewDataBinding.getColorFromResource(rectView, R.color.real_face_color)) : (androidx.databinding.ViewDataBinding.getColorFromResource(rectView, R.color.fake_face_color)));
            }
            if ((dirtyFlags & 0x89L) != 0) {

                    if (result != null) {
                        androidxDatabindingViewDataBindingSafeUnboxResultX1 = result.getX1();
                    }
            }
            if ((dirtyFlags & 0xc1L) != 0) {

                    if (result != null) {
                        androidxDatabindingViewDataBindingSafeUnboxResultY2 = result.getY2();
                    }
            }
            if ((dirtyFlags & 0x83L) != 0) {

                    if (result != null) {
                        resultShowResult = result.isShowResult();
                    }
                if((dirtyFlags & 0x83L) != 0) {
                    if(resultShowResult) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }


                    // GONE rather than INVISIBLE, so hidden panels take no space; with no result
                    // showResult stays false and both panels are hidden.
                    resultShowResultViewVISIBLEViewGONE = ((resultShowResult) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x91L) != 0) {

                    if (result != null) {
                        androidxDatabindingViewDataBindingSafeUnboxResultX2 = result.getX2();
                    }
            }
        }
        // The write phase tests the same masks as the read phase, so each view is set only when
        // the values it shows were recomputed above.
        if ((dirtyFlags & 0x83L) != 0) {

            // Both containers always share one visibility.
            this.mboundView1.setVisibility(resultShowResultViewVISIBLEViewGONE);
            this.mboundView4.setVisibility(resultShowResultViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x81L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, resultTimeJavaLangStringMs);
        }
        // All real/fake resources and the confidence go out together, keeping color, icon, text
        // and box consistent with a single comparison.
        if ((dirtyFlags & 0x85L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView4, resultRealFaceIntegerResultLayoutResultRealFaceShapeIntegerResultLayoutResultFakeFaceShape);
            androidx.databinding.adapters.TextViewBindingAdapter.setDrawableStart(this.mboundView5, resultRealFaceIntegerResultRealFaceSuccessIconIntegerResultFakeFailIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, resultRealFaceResultRealFaceResultRealFace);
            this.mboundView5.setTextColor(resultRealFaceViewColorRealFaceAndroidColorResultRealFaceColorFakeFa);
            this.rectView.setColor(resultRealFacePaintColorResultRealFaceColorPaintColorResultFakeFaceColor);
            this.rectView.setConfidence(resultConfidence);
        }
        if ((dirtyFlags & 0x89L) != 0) {

            this.rectView.setX1(androidxDatabindingViewDataBindingSafeUnboxResultX1);
        }
        if ((dirtyFlags & 0x91L) != 0) {

            this.rectView.setX2(androidxDatabindingViewDataBindingSafeUnboxResultX2);
        }
        if ((dirtyFlags & 0xa1L) != 0) {

            this.rectView.setY1(androidxDatabindingViewDataBindingSafeUnboxResultY1);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            this.rectView.setY2(androidxDatabindingViewDataBindingSafeUnboxResultY2);
        }
    }
    // dirty bits: 0x1 result, 0x2 to 0x40 its fields, 0x80 full rebind
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
