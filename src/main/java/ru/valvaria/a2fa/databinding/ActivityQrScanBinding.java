/*
 * Inflates the activity_qr_scan layout and exposes its camera-switch button, five guidelines,
 * detection-state frame and two text views as typed fields. The inflate overloads inflate the
 * layout without attaching it, optionally add it to a parent, and then call bind. bind looks up
 * each view by id in a fixed order and passes all of them to the private constructor. Instances
 * are created only through bind, so every field of an instance is set to a found view.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

public final class ActivityQrScanBinding implements ViewBinding {
    /**
     * The root view given to bind; it is private and is reached through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FloatingActionButton changeCamera;

    /**
     * Each of the five guideline fields is a required lookup in bind. A layout that drops any one
     * of them makes bind throw with that guideline's id.
     */
    @NonNull
    public final Guideline guideline;

    @NonNull
    public final Guideline guideline1;

    @NonNull
    public final Guideline guideline3;

    @NonNull
    public final Guideline guideline4;

    @NonNull
    public final Guideline guideline5;

    /**
     * The frame and textDetectionState are found separately by id on the root, not one through the
     * other.
     */
    @NonNull
    public final FrameLayout layoutDetectionState;

    @NonNull
    public final TextView textDetectionState;

    @NonNull
    public final TextView textPointCamQR;

    private ActivityQrScanBinding(@NonNull ConstraintLayout rootView,
            @NonNull FloatingActionButton changeCamera, @NonNull Guideline guideline,
            @NonNull Guideline guideline1, @NonNull Guideline guideline3,
            @NonNull Guideline guideline4, @NonNull Guideline guideline5,
            @NonNull FrameLayout layoutDetectionState, @NonNull TextView textDetectionState,
            @NonNull TextView textPointCamQR) {
        this.rootView = rootView;
        this.changeCamera = changeCamera;
        this.guideline = guideline;
        this.guideline1 = guideline1;
        this.guideline3 = guideline3;
        this.guideline4 = guideline4;
        this.guideline5 = guideline5;
        this.layoutDetectionState = layoutDetectionState;
        this.textDetectionState = textDetectionState;
        this.textPointCamQR = textPointCamQR;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching and then added by hand. When attachToParent is
        // true, a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.activity_qr_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityQrScanBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The order of the lookups decides which id the error reports. change_camera is checked
        // first and textPointCamQR last, and the first miss ends the search.
        missingId: {
            id = R.id.change_camera;
            FloatingActionButton changeCamera = ViewBindings.findChildViewById(rootView, id);
            if (changeCamera == null) {
                break missingId;
            }

            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.guideline1;
            Guideline guideline1 = ViewBindings.findChildViewById(rootView, id);
            if (guideline1 == null) {
                break missingId;
            }

            // For example, if both guideline3 and textDetectionState are absent, the break here
            // fires first and the message names guideline3 only.
            id = R.id.guideline3;
            Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
            if (guideline3 == null) {
                break missingId;
            }

            id = R.id.guideline4;
            Guideline guideline4 = ViewBindings.findChildViewById(rootView, id);
            if (guideline4 == null) {
                break missingId;
            }

            id = R.id.guideline5;
            Guideline guideline5 = ViewBindings.findChildViewById(rootView, id);
            if (guideline5 == null) {
                break missingId;
            }

            id = R.id.layoutDetectionState;
            FrameLayout layoutDetectionState = ViewBindings.findChildViewById(rootView, id);
            if (layoutDetectionState == null) {
                break missingId;
            }

            id = R.id.textDetectionState;
            TextView textDetectionState = ViewBindings.findChildViewById(rootView, id);
            if (textDetectionState == null) {
                break missingId;
            }

            id = R.id.textPointCamQR;
            TextView textPointCamQR = ViewBindings.findChildViewById(rootView, id);
            if (textPointCamQR == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout only after all nine lookups succeed. A root of
            // the wrong type therefore throws ClassCastException here, not the missing-view error.
            return new ActivityQrScanBinding((ConstraintLayout) rootView, changeCamera, guideline,
                    guideline1, guideline3, guideline4, guideline5, layoutDetectionState,
                    textDetectionState, textPointCamQR);
        }
        // The id left from the failed lookup is turned into its resource name so the message says
        // which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
