/*
 * Adapts CameraX ImageAnalysis frames to the listener interface used by QrCamera. Each YUV frame's
 * size, rotation and format go into a reused CamInfo. Its pixels go into a new byte array: NV21
 * when the underlying Image is reachable, otherwise the first plane only. The listener is called
 * synchronously on the analysis thread, before the frame is closed.
 */
package ru.valvaria.a2fa.qr;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;

public class QrCodeAnalysis implements ImageAnalysis.Analyzer{
    private final ArrayList<Integer> yuvFormats = new ArrayList<>();
    AnalyzerListener listener;
    QrCamera.CamInfo camInfo = new QrCamera.CamInfo();

    public QrCodeAnalysis(AnalyzerListener listener) {
        // как Camera.CameraInfo.CAMERA_FACING_BACK
        camInfo.facing = 0;

        this.listener=listener;

        yuvFormats.add(ImageFormat.YUV_420_888);

        // The YUV_422_888 constant exists from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            yuvFormats.add(ImageFormat.YUV_422_888);
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(@NonNull ImageProxy image) {
        //image.getFormat()虽然是int类型，但实际上是imageFormat，format是imageProxy存储像素的方式，imageFormat是像素格式，二者为多对一的关系, imageFormat是imageProxy的子集
        camInfo.previewFormat = image.getFormat();

        // Non-YUV frames are logged and skipped without calling the listener.
        if(!yuvFormats.contains(camInfo.previewFormat)){
            Log.e("QRCodeAnalyzer", "Expected YUV, now = " + image.getFormat());
            return;
        }
        camInfo.width = image.getWidth();
        camInfo.height = image.getHeight();
        // The rotation needed to show the frame upright is stored as orientation, which is the
        // same field the legacy camera fills with the sensor angle.
        camInfo.orientation = image.getImageInfo().getRotationDegrees();
        byte[] data;
        Image img = image.getImage();
        if(img != null){
            data = YUV_420_888toNV21(img);
        }
        else {
            // Without a backing Image only plane 0, the full-resolution luminance, is copied.
            data = ByteBufferToBytes(image.getPlanes()[0].getBuffer());
        }
        // data is a fresh array the listener may keep, but camInfo is the same object for every
        // frame and is overwritten by the next one.
        listener.onCodeDetected(data,camInfo);
        // Closing returns the buffer to CameraX; with keep-only-latest, no newer frame arrives
        // until this happens.
        image.close();
    }


        private byte[] ByteBufferToBytes(ByteBuffer buffer){
            // rewind sets the position to 0, so the whole buffer up to its limit is copied
            // regardless of earlier reads.
            buffer.rewind();
            byte[] result = new byte[buffer.remaining()];
            buffer.get(result);
            return result;
        }


    /**
     * Builds NV21: the full Y plane followed by interleaved V,U pairs at half resolution in both
     * directions. For a 640x480 frame, ySize is 307200, uvSize is 76800, and the array holds
     * 460800 bytes.
     */
    private static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int rowStride = image.getPlanes()[0].getRowStride();
        // The assertion runs only when assertions are enabled; the copy assumes Y bytes within a
        // row are adjacent.
        assert (image.getPlanes()[0].getPixelStride() == 1);

        int pos = 0;

        if (rowStride == width) { // 与width相等
            yBuffer.get(nv21, 0, ySize);
            pos += ySize;
        } else {
            // Строки Y выровнены по rowStride - копируем построчно по width байт
            int yBufferPos = -rowStride;
            // With width 640 and rowStride 704, rows are read from offsets 0, 704, 1408 and so on,
            // taking 640 bytes each and leaving out 64 padding bytes per row.
            for (int i=0; i<ySize; i+=width) {
                yBufferPos += rowStride;
                yBuffer.position(yBufferPos);
                yBuffer.get(nv21, pos, width);
                pos += width;
            }
        }

        rowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // U and V must share row and pixel stride, since the loop below uses one index for both
        // planes.
        assert(rowStride == image.getPlanes()[1].getRowStride());
        assert(pixelStride == image.getPlanes()[1].getPixelStride());

        if (pixelStride == 2 && rowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            // Проверяем, что буферы V и U перекрываются (V на байт раньше U):
            // тогда данные уже лежат в порядке VU и их можно скопировать целиком
            byte savedByte = vBuffer.get(1);
            try {
                // Inverting the V byte and seeing the change through U proves both buffers view
                // the same memory.
                vBuffer.put(1, (byte)~savedByte);
                if (uBuffer.get(0) == (byte)~savedByte) {
                    vBuffer.put(1, savedByte);
                    vBuffer.position(0);
                    uBuffer.position(0);
                    // Copies the first V byte, then the whole U buffer from ySize + 1. In shared
                    // memory U runs U0,V1,U1,V2..., so the output reads V0,U0,V1,U1..., which is
                    // NV21 order.
                    vBuffer.get(nv21, ySize, 1);
                    uBuffer.get(nv21, ySize + 1, uBuffer.remaining());

                    return nv21;
                }
            } catch (ReadOnlyBufferException ignored) {
            }
            // Восстанавливаем исходный байт
            vBuffer.put(1, savedByte);
        }

        // Общий случай: собираем чередующиеся V и U побайтно
        for (int row=0; row<height/2; row++) {
            for (int col=0; col<width/2; col++) {
                // With pixelStride 2 and rowStride 640, row 1, column 3 reads offset 3*2 + 640 =
                // 646. pos continues right after the Y bytes.
                int vuPos = col*pixelStride + row*rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }

        return nv21;
    }

    public interface AnalyzerListener {
        void onCodeDetected(byte[] barcode, QrCamera.CamInfo camInfo);
    }
}
