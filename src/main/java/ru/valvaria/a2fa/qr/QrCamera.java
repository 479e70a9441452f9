package ru.valvaria.a2fa.qr;

/**
 * Base for the two camera back ends, which report frames and preview changes through
 * QrCameraListener.
 */
public abstract class QrCamera
{
    // Информация о камере
    public static class CamInfo {
        /**
         * Package-private, so subclasses and the analyzer fill them directly.
         */
        int width;
        int height;
        int previewFormat;
        int orientation;
        int facing;
    }

    // Информационное исключение - камера не найдена
    static public class NoCameraError extends Exception {
    }

    // Обертка для прослушки событий камеры
    public interface QrCameraListener
    {
        // Событие - камера начала выводить поток
        void onCameraStartPreview();

        // Событие - камера перестала выводить поток
        void onCameraStopPreview();

        // Событие - камера отправила кадр.
        // data - пиксели кадра
        // param - информация о камере (ширина, высота, формат кадра, ориентация)
        void onCameraFrame(byte[] data, CamInfo param);
    }

    /**
     * Filled by QrCameraOld in open and passed, as the same object, with every frame. A listener
     * that keeps it beyond the call must copy it.
     */
    CamInfo m_camInfo = new CamInfo();

    // Открыть камеру.
    // EN: Open camera in try-catch section
    // RU: Запуск камеры, учитывая, что действие выполнятеся. внутри try catch
    public abstract void open()
        throws NoCameraError; // камера не обнаружена

    // Закрыть камеру.
    // EN:Safe closing the camera, if it has not been created, nothing will happen
    // RU: Безопасно для жизненного цикла закрыть камеру, если её не создавали, то закрывать ничего не будет
    public abstract void close();

    // Начать прием изображения с камеры
    public abstract void startPreview();

    // Остановить прием изображения с камеры
    public abstract void stopPreview();
}
