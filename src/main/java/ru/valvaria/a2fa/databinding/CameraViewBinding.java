/*
 * Wraps the camera_view layout, whose root is itself a PreviewView, so getRoot and the cameraView
 * field return the same view and no child lookup is done.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the CameraView layout.
 */
public final class CameraViewBinding implements ViewBinding {
    private final PreviewView rootView;
    public final PreviewView cameraView;

    private CameraViewBinding(PreviewView rootView, PreviewView cameraView) {
        this.rootView = rootView;
        this.cameraView = cameraView;
    }

    @Override
    public PreviewView getRoot() {
        return rootView;
    }

    public static CameraViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CameraViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value the layout root rather than the parent, which the
        // cast in bind depends on.
        View root = inflater.inflate(R.layout.camera_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CameraViewBinding bind(View rootView) {
        // The casts below accept null, so this check is what keeps bind from returning a binding
        // with null fields.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the root is not a PreviewView.
        PreviewView cameraView = (PreviewView) rootView;
        return new CameraViewBinding((PreviewView) rootView, cameraView);
    }
}
