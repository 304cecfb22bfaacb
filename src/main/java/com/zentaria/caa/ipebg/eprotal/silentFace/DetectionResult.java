package com.zentaria.caa.ipebg.eprotal.silentFace;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.zentaria.caa.ipebg.eprotal.BR;

/**
 * Result of one preview frame, bound to activity_main_cermera: the face box in view coordinates,
 * the confidence and the threshold it is held against, the time the frame took, and whether a
 * face was found at all. time and threshold are not observed; they show on the next setResult.
 */
public class DetectionResult extends BaseObservable {
    private long time;
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private float confidence;
    private float threshold;
    private boolean showResult;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Bindable
    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
        notifyPropertyChanged(BR.x1);
    }

    @Bindable
    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
        notifyPropertyChanged(BR.y1);
    }

    @Bindable
    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
        notifyPropertyChanged(BR.x2);
    }

    @Bindable
    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
        notifyPropertyChanged(BR.y2);
    }

    @Bindable
    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
        notifyPropertyChanged(BR.confidence);
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Bindable
    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
        notifyPropertyChanged(BR.showResult);
    }
}
