/*
 * Implements QrCamera with CameraX. open waits for the process camera provider, then binds a
 * preview, an image capture and an image analysis use case to the activity's lifecycle. Analysis
 * frames reach the listener through QrCodeAnalysis on a dedicated background thread. startPreview
 * and stopPreview only track a flag and notify the listener; the camera itself starts and stops
 * with the activity lifecycle.
 */
package ru.valvaria.a2fa.qr;

import android.annotation.SuppressLint;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QrCameraX extends QrCamera {

    private final AppCompatActivity activity;
    private final QrCameraListener listener;
    private final PreviewView view;
    private final ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private final boolean isBackCamera;
    private boolean m_preview;
    /**
     * A single thread handles frames one at a time and in order, off the main thread, so
     * onCameraFrame runs on this thread.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();

    public QrCameraX(QrCameraListener listener, AppCompatActivity activity, PreviewView view, boolean isBackCamera) {
        cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        this.isBackCamera = isBackCamera;
        this.listener = listener;
        this.activity = activity;
        this.view = view;
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void open(){
         // The callback runs on the main thread once the provider future completes; CameraX
         // binding must happen on the main thread.
         cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    CameraSelector cameraSelector = isBackCamera ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
                    Preview.Builder previewBuilder = new Preview.Builder();
                    Preview preview = previewBuilder.build();
                    ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();

                    ImageCapture imageCapture = imageCaptureBuilder.build();

                    ImageAnalysis analysis =
                            new ImageAnalysis.Builder()
                                    .setTargetResolution(new Size(view.getWidth(), view.getHeight()))
                                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build();

                    analysis.setAnalyzer(analysisExecutor,
                                            new QrCodeAnalysis(listener::onCameraFrame)
                                    );
                    // Unbinding everything first lets open run again without two bindings
                    // competing for the camera.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageCapture,
                            analysis);
                    preview.setSurfaceProvider(view.getSurfaceProvider());
                    // As with the legacy camera, preview start is reported only while the activity
                    // is resumed.
                    if(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                        startPreview();
                    }
                } catch (ExecutionException | InterruptedException | IllegalArgumentException ignored) {
                }
            }
            , ContextCompat.getMainExecutor(activity));
    }

    @Override
    public void close() {
        // Only the preview flag and the listener event change here; the use cases stay bound to
        // the activity lifecycle.
        stopPreview();
    }

    @Override
    public void startPreview() {
        // Repeated calls return early, keeping start and stop events paired.
        if(m_preview){
            return;
        }
        m_preview = true;
        listener.onCameraStartPreview();
    }

    @Override
    public void stopPreview() {
        if(!m_preview){
            return;
        }
        m_preview = false;
        listener.onCameraStopPreview();
    }

}
