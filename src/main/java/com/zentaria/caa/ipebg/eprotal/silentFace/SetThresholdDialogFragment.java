/*
 * Shows a data-bound input seeded with the hosting activity's threshold, then on confirm parses
 * the edited text and hands the number back to the activity. Threshold is the binding's model, and
 * its setter notifies the binding through BR.value. The host must be MainCarmeraActivity, because
 * both the read and the write cast requireActivity() to it.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.zentaria.caa.ipebg.eprotal.BR;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.databinding.DialogSetThresholdBinding;

/**
 * Lets the user change the threshold of MainCarmeraActivity: the input starts at the current
 * threshold and the confirm button hands the typed number back to the activity.
 */
public class SetThresholdDialogFragment extends DialogFragment {

    /**
     * Holds the input as a string, so parsing waits until confirm and text that is not a number
     * can still sit in the field.
     */
    public static class Threshold extends BaseObservable {
        private String value;

        @Bindable
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
            // Notifies views bound to getValue under BR.value so that they refresh.
            notifyPropertyChanged(BR.value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DialogSetThresholdBinding binding = DataBindingUtil.inflate(inflater, R.layout.dialog_set_threshold, container, false);
        final Threshold threshold = new Threshold();
        // The value is seeded before binding, so the input starts at the threshold exactly as
        // String.valueOf prints it, e.g. 0.915 or 1.0E-4.
        threshold.setValue(String.valueOf(((MainCarmeraActivity) requireActivity()).getThreshold()));
        binding.setThreshold(threshold);
        binding.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Float.parseFloat accepts text such as "0.9", " 0.9 " or "1e-1", and empty or
                // non-numeric text throws NumberFormatException.
                try {
                    ((MainCarmeraActivity) requireActivity()).setThreshold(Float.parseFloat(threshold.getValue()));
                    // The dialog closes only after the threshold was set, so bad input leaves it
                    // open.
                    dismiss();
                } catch (NumberFormatException e) {
                    // Shows the parser's message on the input field and keeps the dialog open for
                    // another try.
                    binding.thresholdInput.setError(e.getMessage());
                }
            }
        });
        return binding.getRoot();
    }
}
