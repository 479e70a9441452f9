/*
 * Routes one result to one of two handlers, depending on whether an error is present, and closes
 * the other one unhandled. The handled flag, the cleared fields and the lock make the first handle
 * or close call final; later calls confirm false or just return.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

public  class ResHandlerSplitter<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable {

    private ResHandler<T> m_handlerData;
    private ResHandler<T> m_handlerError;
    private boolean m_handled = false;

    ResHandlerSplitter(final ResHandler<T> handlerData, final ResHandler<T> handlerError)
    {
        m_handlerData = handlerData;
        m_handlerError = handlerError;
    }

    @Override
    public void handle(final T data, final Exception error) {
        handleWithConfirm(data, error, null);
    }

    @Override
    public void handleWithConfirm(final T data, final Exception error, final Consumer<Boolean> handledConsumer) {
        final ResHandler<T> handlerData, handlerError;
        final boolean handled;
        synchronized (this) {
            handlerData = m_handlerData;
            handlerError = m_handlerError;
            handled = m_handled;
            clear();
        }
        // Second and later calls end up here and confirm false.
        if(handled)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        if(error != null)
        {
            // The data handler is closed before the error handler runs. Closing acts only on
            // handlers that implement Closable.
            ResHandlerCore.closeUnhandled(handlerData);
            // With no error handler, the error counts as not handled, so the confirmation is
            // false.
            if(handlerError != null)
                ResHandlerCore.handleWithConfirm(handlerError, data, error, handledConsumer);
            else
                ResHandlerCore.confirm(handledConsumer, false);
        }
        else
        {
            ResHandlerCore.closeUnhandled(handlerError);
            // Mirrors the error branch: a missing data handler confirms false.
            if(handlerData != null)
                ResHandlerCore.handleWithConfirm(handlerData, data, null, handledConsumer);
            else
                ResHandlerCore.confirm(handledConsumer, false);
        }
    }

    @Override
    public void closeUnhandled() {
        final ResHandler<T> handlerData, handlerError;
        synchronized (this) {
            if(m_handled)
                return;
            handlerData = m_handlerData;
            handlerError = m_handlerError;
            clear();
        }
        ResHandlerCore.closeUnhandled(handlerData);
        ResHandlerCore.closeUnhandled(handlerError);
    }

    private void clear()
    {
        m_handlerData = null;
        m_handlerError = null;
        m_handled = true;
    }
}
