/*
 * Wraps a ResHandler so its result or its closing runs on the main thread through the app thread
 * pool. Whichever of handleWithConfirm or closeUnhandled reaches the main thread first takes the
 * handler; later calls confirm false or do nothing.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

import ru.valvaria.a2fa.App;

public class MainThreadResHandler<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    private ResHandler<T> m_handler;
    MainThreadResHandler(ResHandler<T> handler)
    {
        m_handler=handler;
    }
    @Override
    public void handle(T data, Exception e)
    {
        handleWithConfirm(data, e, null);
    }
    @Override
    public void handleWithConfirm(T data, Exception e, Consumer<Boolean> handledConsumer)
    {
        App.instance().threadPool().runOnMainThread(() ->
        {
            ResHandler<T> h=m_handler;
            // Cleared before delivery, so a nested call sees no handler.
            clear();
            if(h==null)
            {
                ResHandlerCore.confirm(handledConsumer, false);
                return;
            }
            ResHandlerCore.handleWithConfirm(h, data, e, handledConsumer);
        });
    }
    @Override
    public void closeUnhandled()
    {
        App.instance().threadPool().runOnMainThread(() ->
        {
            ResHandler<T> h=m_handler;
            if(h==null)
                return;
            clear();
            ResHandlerCore.closeUnhandled(h);
        });
    }
    private void clear()
    {
        m_handler=null;
    }
}
