/*
 * Sends one result to each handler in list order, starting the next only after the previous one
 * confirms, and reports whether any of them handled it. The list is taken once under a lock, so
 * only the first call delivers, and later calls confirm false.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

import java.util.List;

public class ResHandleList<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    private List<ResHandler<T>> m_handlers;
    ResHandleList(List<ResHandler<T>> handlers)
    {
        m_handlers=handlers;
    }
    @Override
    public void handle(T data, Exception e)
    {
        handleWithConfirm(data, e, null);
    }
    @Override
    public void handleWithConfirm(T data, Exception e, Consumer<Boolean> handledConsumer)
    {
        List<ResHandler<T>> handlers;
        synchronized (this)
        {
            handlers=m_handlers;
            clear();
        }
        if(handlers==null)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        handleHandlerWithConfirm(handlers, 0, false, data, e, handledConsumer);
    }
    /**
     * Recurses once per confirmation and ORs the flags, so handlers confirming false, true, false
     * report true; an empty list reports false.
     */
    private void handleHandlerWithConfirm(List<ResHandler<T>> handlers, int pos, boolean handled, T data, Exception e, Consumer<Boolean> handledConsumer)
    {
        if(pos>=handlers.size())
        {
            clear();
            ResHandlerCore.confirm(handledConsumer, handled);
            return;
        }
        ResHandlerCore.handleWithConfirm(handlers.get(pos), data, e, b ->
        {
            handleHandlerWithConfirm(handlers, pos+1, handled || b, data, e, handledConsumer);
        });
    }
    @Override
    public void closeUnhandled()
    {
        List<ResHandler<T>> handlers;
        synchronized(this)
        {
            handlers=m_handlers;
            if(handlers==null)
                return;
            clear();
        }
        // Each handler is closed outside the lock.
        for(ResHandler<T> h : handlers)
            ResHandlerCore.closeUnhandled(h);
    }
    private void clear()
    {
        m_handlers=null;
    }
}
