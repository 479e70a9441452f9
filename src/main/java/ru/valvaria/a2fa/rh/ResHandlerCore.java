package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

/**
 * Вспомогательные функции для разных реализаций
 */
class ResHandlerCore {

    // интерфейс для обработчика результата, который позволяет завершить его работу
    // без обработки результата
    public interface Closable
    {
        void closeUnhandled();
    }

    // интерфейс для обработчика результата, который позволяет сообщить, обработан ли переданный ему результат
    public interface Confirmable<T> {
        void handleWithConfirm(final T data, final Exception error, final Consumer<Boolean> handledConsumer);
    }

    static void closeUnhandled(final ResHandlerBase resHandlerBase)
    {
        // Null and handlers that are not Closable are ignored.
        if(resHandlerBase instanceof Closable)
            ((Closable)resHandlerBase).closeUnhandled();
    }

    static void confirm(final Consumer<Boolean> handledConsumer, final boolean b){
        if(handledConsumer != null)
            handledConsumer.accept(b);
    }

    static <T> void handle(final ResHandler<T> resHandler, final T data, final Exception error)
    {
        if(resHandler != null)
            resHandler.handle(data, error);
    }

    /**
     * A handler that is not Confirmable counts as handled. It is sent true after handle, even when
     * resHandler is null and nothing ran.
     */
    static <T> void handleWithConfirm(final ResHandler<T> resHandler, final T data, final Exception error, final Consumer<Boolean> handledConsumer){
        if(resHandler instanceof Confirmable)
            ((Confirmable<T>)resHandler).handleWithConfirm(data, error, handledConsumer);
        else
        {
            handle(resHandler, data, error);
            confirm(handledConsumer, true);
        }
    }
}
