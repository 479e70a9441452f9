/*
 * Receives camera frames from a QrCamera, keeps at most one pending frame, and decodes it with
 * ZXing on a pool thread, passing any decoded text to the caller's TextProcessor. A value returned
 * by the processor stops the loop and is posted to resultData. A DetectionState returned instead
 * is shown through detectionStateData on the UI thread, and a once-a-second timer clears it once
 * it has stood for 3 seconds. open starts the camera and a worker bound to a session number; close
 * lowers m_working so that worker leaves its loop. Four fractional coefficients choose the part of
 * each frame to scan, adjusted for the camera's rotation.
 */
package ru.valvaria.a2fa.qr;

import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.valvaria.a2fa.App;

@SuppressWarnings("WeakerAccess")
public class QrDetector<TResult> implements QrCamera.QrCameraListener
{
    /**
     * Outcomes a TextProcessor may report instead of a value; each reaches detectionStateData
     * through setDetectionState.
     */
    public enum DetectionState
    {
        UNSUPPORTED_FORMAT,
        ILLEGAL_ARG,
        ERROR;
    }
    /**
     * Each constructor fills one field and leaves the other null; setAnalyzeQrResult checks res
     * before detectionState.
     */
    public static class Result<TResult>
    {
        public final TResult res;
        public final DetectionState detectionState;
        public Result(TResult res)
        {
            this.res=res;
            this.detectionState=null;
        }
        public Result(DetectionState detectionState)
        {
            this.res=null;
            this.detectionState=detectionState;
        }
    }
    @FunctionalInterface
    public interface TextProcessor<TResult>
    {
        /**
         * Called on the worker thread with each non-null decoded text; a thrown exception is
         * treated like a failed decode, and a null return ignores the frame.
         */
        Result<TResult> processQrText(String qrCode);
    }

    private final AppCompatActivity m_activity;
    /**
     * Gets the first value a processor returns, through postValue, after which the worker stops.
     */
    public final MutableLiveData<TResult> resultData;
    /**
     * Set only on the UI thread; null means no state is shown.
     */
    public final MutableLiveData<DetectionState> detectionStateData;
    private final QrCamera m_camera;
    private final QRCodeReader m_qrCodeReader;
    /**
     * Stays empty, so every decode runs without hints.
     */
    private final Map<DecodeHintType, Object> m_decodeHints;
    /**
     * True from open until close or the first accepted result; the worker loop, frame intake and
     * the UI-thread callbacks all check it.
     */
    private boolean m_working;
    /**
     * Raised by each open; a worker exits once its captured number no longer matches, so a reopen
     * retires the old worker even though m_working is true again.
     */
    private volatile int m_session;
    private final @NonNull TextProcessor<TResult> m_textProcessor;
    /**
     * Fractions of the frame; the short constructor passes top 0, height 1, left 0, width 1, which
     * is the whole frame.
     */
    private final float topKoeff;
    private final float heightKoeff;
    private final float leftKoeff;
    private final float widthKoeff;

    /**
     * Single slot between the camera callback and the worker: a frame is taken only while it is
     * empty, and the worker empties it after each analysis.
     */
    private ImageData m_imageData;

    public QrDetector(View view, boolean useBackCamera, AppCompatActivity activity, @NonNull TextProcessor<TResult> textProcessor, float top, float height, float left, float width)
    {
        resultData=new MutableLiveData<>();
        detectionStateData=new MutableLiveData<>();
        m_decodeHints=new HashMap<>();
        m_working=false;
        m_imageData=null;
        m_detectionState=null;
        m_detectionStateTime=-1;
        m_timerDetectionState=null;
        m_activity = activity;
        m_textProcessor=textProcessor;
        topKoeff=top;
        heightKoeff=height;
        leftKoeff=left;
        widthKoeff=width;
        view.setVisibility(View.VISIBLE);
        // The view must be a PreviewView, or this cast throws ClassCastException.
        m_camera=new QrCameraX(this, activity, (PreviewView) view,useBackCamera);
        m_qrCodeReader=new QRCodeReader();
    }
    public QrDetector(View view, AppCompatActivity activity, @NonNull TextProcessor<TResult> textProcessor)
    {
        // Back camera, whole frame.
        this(view, true, activity, textProcessor,0,1,0,1);
    }
    /**
     * If m_camera.open throws NoCameraError, no worker is started and m_working stays false from
     * the close call.
     */
    public void open() throws QrCamera.NoCameraError
    {
        // Stops the camera and the loop flag before reopening; m_imageData is cleared so a frame
        // from the previous session is not analyzed, and a previous worker ends on the new session.
        close();
        m_camera.open();
        m_imageData=null;
        m_working = true;
        // The worker captures this new number and runs only while it remains current.
        final int session = ++m_session;
        App.instance().threadPool().execute(() -> analyzeQrThread(session));
    }
    /**
     * Does not wait for a decode in progress; the worker notices the flag on its next loop check.
     */
    public void close()
    {
        m_working = false;
        m_camera.close();
    }
    public void startPreview() { m_camera.startPreview(); }
    public void stopPreview()
    {
        m_camera.stopPreview();
    }
    private Timer m_timerDetectionState;
    private DetectionState m_detectionState;
    private long m_detectionStateTime;
    /**
     * Runs on the UI thread once per timer tick and clears a state shown for 3000 ms or more; with
     * a state set at 10000 ms, a tick at 12500 keeps it and a tick at 13500 clears it.
     */
    private void detectionStateTimer()
    {
        // -1 means no state time is recorded; while stopped, a shown state is left as it is.
        if(m_working && m_detectionStateTime!=-1 && m_detectionState!=null)
        {
            long dt=SystemClock.elapsedRealtime()-m_detectionStateTime;
            if(dt<3000)
                return;
            m_detectionState=null;
            detectionStateData.setValue(null);
        }
    }
    /**
     * Polls the slot every 10 ms while it is empty; after each analysis it sleeps 20 ms before
     * emptying the slot, which caps the rate of analysed frames. Interrupts are ignored.
     */
    private void analyzeQrThread(int session)
    {
        while ( m_working && session == m_session )
        {
            ImageData imageData;
            synchronized(this)
            {
                imageData=m_imageData;
            }
            if(imageData==null)
            {
                try
                {
                    //noinspection BusyWait
                    Thread.sleep(10);
                }
                catch(Exception e)
                {
                }
                continue;
            }
            analyzeQr(imageData);
            try
            {
                //noinspection BusyWait
                Thread.sleep(20);
            }
            catch(Exception e)
            {
            }
            // Only after this can onCameraFrame store a new frame.
            m_imageData=null;
        }
    }
    /**
     * Raw frame bytes paired with the CamInfo giving their size and orientation.
     */
    private static class ImageData
    {
        final byte[] bytes;
        final QrCamera.CamInfo camInfo;
        private ImageData(byte[] bytes, QrCamera.CamInfo camInfo) { this.bytes = bytes; this.camInfo = camInfo; }
    }
    private void analyzeQr(ImageData imageData)
    {
        // область кадра для распознавания с учётом поворота камеры
        int width, height;
        int left, top;
        // For 0 and 180 the width fraction scales the frame width; otherwise the axes swap, so a
        // 640x480 frame at 90 with width 0.5 and height 0.25 gets a 160-wide, 240-high crop.
        if(imageData.camInfo.orientation==0 || imageData.camInfo.orientation==180)
        {
            width=(int)(imageData.camInfo.width*widthKoeff);
            height=(int)(imageData.camInfo.height*heightKoeff);
            left=(int)(imageData.camInfo.width*leftKoeff);
            top=0;
        }
        else
        {
            width=(int)(imageData.camInfo.width*heightKoeff);
            height=(int)(imageData.camInfo.height*widthKoeff);
            left=0;
            top=(int)(imageData.camInfo.height*leftKoeff);
        }
        // At 180 the top is measured from the opposite edge: height 0.25 and top 0.1 give top =
        // 0.65 of the frame height.
        if(imageData.camInfo.orientation==0)
        {
            top=(int)(imageData.camInfo.height*topKoeff);
        }
        else if(imageData.camInfo.orientation==180)
        {
            top=(int)(imageData.camInfo.height*(1-heightKoeff-topKoeff));
        }
        else
        {
            // 90 takes topKoeff along the frame width directly; every other orientation uses the
            // mirrored form.
            left=(int)((imageData.camInfo.orientation==90) ?
                    imageData.camInfo.width*topKoeff :
                    imageData.camInfo.width*(1-heightKoeff-topKoeff));
        }
        // формируем Bitmap
        PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(
                imageData.bytes, imageData.camInfo.width, imageData.camInfo.height,
                left, top,
                width, height,
                false);
        // HybridBinarizer turns the cropped luminance into black and white using local thresholds.
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        try
        {
            // A frame with no code makes decode throw, and the catch below reports it as an
            // exception, which ends in setDetectionState(null), a call that changes nothing.
            com.google.zxing.Result qrresult=m_qrCodeReader.decode(bitmap, m_decodeHints);
            String qrCodeText=qrresult.getText();
            if(qrCodeText!=null)
            {
                Result<TResult> res;
                try
                {
                    res=m_textProcessor.processQrText(qrCodeText);
                }
                catch(Exception e)
                {
                    // A processor failure is reported like a decode failure; the return prevents a
                    // second report.
                    setAnalyzeQrResult(null, e);
                    return;
                }
                setAnalyzeQrResult(res, null);
            }
        }
        catch(Exception e)
        {
            setAnalyzeQrResult(null, e);
        }
    }
    /**
     * Called on the worker thread; a value goes through postValue, while states hop to the UI
     * thread because setDetectionState uses setValue, and each hop re-checks m_working so late
     * frames after close or a result are dropped.
     */
    private void setAnalyzeQrResult(Result<TResult> res, Exception exception)
    {
        if(exception!=null)
            m_activity.runOnUiThread(() ->
            {
                if(!m_working)
                    return;
                setDetectionState(null);
            });
        else if(res==null)
            return;
        else if(res.res!=null)
        {
            // The worker is stopped before posting, so no later frame can follow the result.
            m_working=false;
            resultData.postValue(res.res);
        }
        else if(res.detectionState!=null)
            m_activity.runOnUiThread(() ->
            {
                if(!m_working)
                    return;
                setDetectionState(res.detectionState);
            });
    }
    /**
     * Repeats of the current state keep their original time, so a state reported on every frame
     * still clears 3 s after its first report; null is ignored, leaving clearing to the timer and
     * to a preview stop.
     */
    private void setDetectionState(QrDetector.DetectionState detectionState)
    {
        if(detectionState==m_detectionState)
            return;
        if(detectionState==null)
            return;
        m_detectionStateTime=SystemClock.elapsedRealtime();
        m_detectionState=detectionState;
        detectionStateData.setValue(detectionState);
    }
    @Override
    public void onCameraStartPreview()
    {
        // The first tick comes after 1 s, then one every second, each moved to the UI thread.
        m_timerDetectionState=new Timer();
        m_timerDetectionState.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                m_activity.runOnUiThread(QrDetector.this::detectionStateTimer);
            }
        },1000,1000);
    }
    @Override
    public void onCameraStopPreview()
    {
        // Cancels the timer and clears any shown state at once, resetting the recorded time to -1.
        if(m_timerDetectionState!=null)
        {
            m_timerDetectionState.cancel();
            m_timerDetectionState=null;
        }
        if(m_detectionState!=null)
        {
            m_detectionStateTime=-1;
            m_detectionState=null;
            detectionStateData.setValue(null);
        }
    }
    /**
     * Drops the frame while stopped or while the previous one is still pending; the array
     * reference is stored as given.
     */
    @Override
    public void onCameraFrame(byte[] bytes, QrCamera.CamInfo camInfo)
    {
        synchronized(this)
        {
            if(!m_working)
                return;
            if(m_imageData!=null)
                return;
        }
        m_imageData=new ImageData(bytes, camInfo);
    }
}
