/*
 * Delivers a result once to one of two plain consumers: the data consumer when no error is given,
 * the error consumer otherwise. It then reports through the optional confirmation callback whether
 * this call did the handling.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

/**
 * - обработчик результата - обычный - потребитель (для обычного результата/ошибки)
 * - для удобства одному consumer'у передается результат, другому ошибка
 */
public class ResHandlerConsumer<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T> {

    private Consumer<T> m_dataConsumer;
    private Consumer<Exception> m_errorConsumer;

    /**
     * Set by clear() on the first call, so every later call sees it and confirms false without
     * touching the consumers.
     */
    private boolean m_handled = false;

    public ResHandlerConsumer(final Consumer<T> dataConsumer, final Consumer<Exception> errorConsumer) {
        m_dataConsumer = dataConsumer;
        m_errorConsumer = errorConsumer;
    }

    @Override
    public void handle(final T data, final Exception error) {
        handleWithConfirm(data, error, null);
    }

    @Override
    public void handleWithConfirm(final T data, final Exception error, final Consumer<Boolean> handledConsumer) {
        final Consumer<T> dataConsumer;
        final Consumer<Exception> errorConsumer;
        final boolean handled;
        // The fields are read and cleared under the lock, so two concurrent calls cannot both get
        // past the check; the consumers then run outside the lock.
        synchronized (this) {
            dataConsumer = m_dataConsumer;
            errorConsumer = m_errorConsumer;
            handled = m_handled;
            clear();
        }
        if(handled == true)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        if(error == null)
        {
            // A null consumer for the chosen branch drops the value, but the call still confirms
            // true below.
            if(dataConsumer != null)
                dataConsumer.accept(data);
        }
        else
        {
            if(errorConsumer != null)
                errorConsumer.accept(error);
        }
        ResHandlerCore.confirm(handledConsumer, true);
    }

    private void clear()
    {
        m_dataConsumer = null;
        m_errorConsumer = null;
        m_handled = true;
    }
}
