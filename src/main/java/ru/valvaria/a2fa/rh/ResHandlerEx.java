/*
 * Wraps one inner handler and forwards at most one outcome to it. The first handle or close call
 * takes the handler and nulls the field, so later calls find nothing.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

/**
 * - простейший обработчик результата - он однократно передает результат вложенному обработчику
 */
public class ResHandlerEx<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable {

    private ResHandler<T> m_handler;

    ResHandlerEx(final ResHandler<T> handler) {
        m_handler = handler;
    }

    @Override
    public void handle(final T data, final Exception error) {
        handleWithConfirm(data, error, null);
    }

    @Override
    public void handleWithConfirm(final T data, final Exception error, final Consumer<Boolean> handledConsumer) {
        final ResHandler<T> handler;
        synchronized (this) {
            handler = m_handler;
            clear();
        }
        // Null here means an earlier call already used the handler, or none was given. Confirming
        // false lets a caller such as a barrier pass the result elsewhere.
        if(handler == null)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        ResHandlerCore.handleWithConfirm(handler, data, error, handledConsumer);
    }

    @Override
    public void closeUnhandled() {
        final ResHandler<T> handler;
        synchronized (this) {
            handler = m_handler;
            // Already used: closing twice, or closing after handling, does nothing.
            if(handler == null)
                return;
            clear();
        }
        ResHandlerCore.closeUnhandled(handler);
    }

    private void clear()
    {
        m_handler = null;
    }
}
