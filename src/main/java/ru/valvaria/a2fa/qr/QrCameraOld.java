/*
 * Drives the legacy android.hardware.Camera for QR scanning and forwards each preview frame, with
 * cached camera info, to a QrCameraListener. open acquires the camera and fills m_camInfo. The
 * inner HolderCallback attaches the camera to the SurfaceHolder whenever both exist, and
 * startPreview and stopPreview switch frame delivery on and off. The surface may appear before or
 * after the camera opens; whichever comes second starts the display. Frame delivery starts only
 * while the activity is resumed.
 */
package ru.valvaria.a2fa.qr;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import ru.valvaria.a2fa.App;

@SuppressWarnings("deprecation")
public class QrCameraOld
    extends QrCamera
    implements Camera.PreviewCallback
{
    // 0 - back camera, 1 - front camera
    private final int m_cameraID;
    private Camera m_camera = null;
    private final AppCompatActivity m_activity;
    private final QrCameraListener m_listener;
    /**
     * True between startPreview and stopPreview. Both return early on a repeated call, so listener
     * start and stop events come in strict pairs.
     */
    private boolean m_preview = false;
    private final HolderCallback m_holderCallback;

    /*
        listener - объект, принимающий данные от класса
        surfaceHolder - холдер camera view
        activity - активити камеры
        isBackCamera - тип камеры задняя/передняя
     */
    public QrCameraOld(@NonNull QrCameraListener listener, @NonNull SurfaceHolder surfaceHolder,
                       @NonNull AppCompatActivity activity, boolean isBackCamera)
    {
        m_listener = listener;
        m_activity = activity;
        m_cameraID = isBackCamera ? 0 : 1;
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        m_holderCallback = new HolderCallback();
        surfaceHolder.addCallback(m_holderCallback);
    }

    @RequiresPermission("android.permission.CAMERA")
    @Override public void open()
        throws NoCameraError // камера не обнаружена
    {
        // Releases any camera from an earlier call, so open can run again without keeping two
        // devices.
        close();
        if (Camera.getNumberOfCameras() == 0) {
            throw new NoCameraError();
        }
        try {
            m_camera = Camera.open(m_cameraID);
            Camera.Parameters params = m_camera.getParameters();
            // Continuous focus is set only when listed as supported, because setParameters rejects
            // unsupported values.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                m_camera.setParameters(params);
            }

            // The preview size is not changed afterwards, so these values describe every frame
            // passed to onCameraFrame.
            m_camInfo.width = params.getPreviewSize().width;
            m_camInfo.height = params.getPreviewSize().height;
            m_camInfo.previewFormat = params.getPreviewFormat();
            Camera.CameraInfo camParam = new Camera.CameraInfo();
            Camera.getCameraInfo(m_cameraID, camParam);
            m_camInfo.orientation = camParam.orientation;
            m_camInfo.facing = camParam.facing;
        } catch (Exception e) {
            // On any failure the partly opened camera is released and the error propagates.
            // m_camera is left null, so close and startPreview stay no-ops.
            if (m_camera != null) {
                m_camera.release();
                m_camera = null;
            }
            throw e;
        }
        // Attaches to the surface if it already exists; otherwise surfaceCreated does it later.
        m_holderCallback.cameraOpened();
        if(m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
            // запускаем поток и отображание, если App в foreground
            startPreview();
        }
    }

    @Override public void close()
    {
        if (m_camera == null) return;
        // Stopping first makes the listener receive onCameraStopPreview before the device is
        // released.
        stopPreview();
        m_camera.release();
        m_camera = null;
    }

    @Override public void startPreview()
    {
        // ожидание открытия камеры. будет вызвано в open.
        if (m_camera == null || m_preview) return;
        // Registers the frame callback; cameraOpened starts the camera preview again after
        // stopPreview.
        m_preview = true;
        m_camera.setPreviewCallback(this);
        m_holderCallback.cameraOpened();
        m_listener.onCameraStartPreview();
    }

    @Override public void stopPreview()
    {
        if (m_camera == null || !m_preview) return;
        m_preview = false;
        // Stops the camera preview as well; startPreview starts it again through cameraOpened.
        m_camera.stopPreview();
        // Clearing the callback ends onPreviewFrame calls until startPreview sets it again.
        m_camera.setPreviewCallback(null);
        m_listener.onCameraStopPreview();
    }

    @Override public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The same m_camInfo object goes with every frame.
        m_listener.onCameraFrame(data, m_camInfo);
    }

    class HolderCallback
        implements SurfaceHolder.Callback
    {
        private SurfaceHolder m_holder = null;
        /**
         * True once surfaceChanged has run for the current surface; only then is the display
         * orientation recomputed.
         */
        private boolean m_changed = false;

        @Override public void surfaceCreated(@NonNull SurfaceHolder holder)
        {
            m_holder = holder;
            m_changed = false;
            if (m_camera == null) return;
            cameraOpened();
        }

        @Override public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height)
        {
            m_holder = holder;
            m_changed = true;
            if (m_camera == null) return;
            // The preview is stopped before the surface or orientation changes; cameraOpened
            // starts it again.
            m_camera.stopPreview();
            cameraOpened();
        }

        @Override public void surfaceDestroyed(@NonNull SurfaceHolder holder)
        {
            // Without a holder, cameraOpened returns early until a new surface is created.
            m_holder = null;
            m_changed = false;
        }

        void cameraOpened()
        {
            // With no surface there is nothing to draw on; surfaceCreated repeats this call later.
            if (m_holder == null) return;
            if (m_changed) setCameraDisplayOrientation();
            try {
                m_camera.setPreviewDisplay(m_holder);
                if(m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                    // устанавливаем callback на onpreview frame, если App в foreground
                    m_camera.setPreviewCallback(QrCameraOld.this);
                }
                // в любом случае стартуем превью
                m_camera.startPreview();
            } catch (Exception e) {
                // Errors are shown as a short toast with the exception message and not rethrown,
                // so the camera stays open without a running preview.
                Toast.makeText(App.instance(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        void setCameraDisplayOrientation()
        {
            // Maps the display's quarter-turn rotation constant to degrees.
            int rotation = m_activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result = 0;
            if (m_camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // For the back camera: with orientation 90 and display rotation 0 the result is
                // 360 - 0 + 90 = 450, which becomes 90 after the modulo. With rotation 90 it is
                // 360, which becomes 0.
                result = (360 - degrees + m_camInfo.orientation);
            } else if (m_camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For the front camera both angles are subtracted, and the extra 360 keeps the sum
                // non-negative. With orientation 270 and rotation 0 the result is 720 - 270 = 450,
                // which becomes 90. With rotation 90 it is 360, which becomes 0.
                result = ((360 - degrees - m_camInfo.orientation) + 360);
            }
            // Any other facing value leaves the result at 0.
            result %= 360;

            m_camera.setDisplayOrientation(result);
        }
    }
}
