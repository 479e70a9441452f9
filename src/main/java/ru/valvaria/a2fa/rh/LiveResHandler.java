/*
 * Wraps a ResHandler so its result is delivered on the main thread according to a LifecycleOwner's
 * state. While the owner is started the result passes straight through; otherwise handleFlags
 * decide whether to deliver it, decline it, or hold it until onStart calls activated. Every path
 * unregisters from the owner and clears, so the wrapped handler gets at most one result and is
 * otherwise closed as unhandled. A destroyed owner, at construction or later, closes the wrapped
 * handler without delivery.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

public class LiveResHandler<T> extends LiveResHandlerBase implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    /**
     * Bits per result kind: INACTIVE delivers while the owner is not started, ONLY_ACTIVE
     * declines; with neither bit set for a kind, the result is held until activation.
     */
    public static int H_DATA_ONLY_ACTIVE=1;
    public static int H_DATA_INACTIVE=1 << 1;
    public static int H_ERR_ONLY_ACTIVE=1 << 2;
    public static int H_ERR_INACTIVE=1 << 3;

    public static int H_ONLY_ACTIVE=H_DATA_ONLY_ACTIVE | H_ERR_ONLY_ACTIVE;
    public static int H_INACTIVE=H_DATA_INACTIVE | H_ERR_INACTIVE;
    public static int H_DATA_POST_ACTIVE;
    public static int H_ERR_POST_ACTIVE;
    public static int H_POST_ACTIVE;

    public static int DEFAULT_FLAGS;

    private ResHandler<T> m_handler;
    private final int m_handleFlags;
    /**
     * Once set, later results are refused with a false confirmation, so the first held result is
     * the one delivered.
     */
    private boolean m_hasInactiveResult=false;
    private T m_data;
    private Exception m_exception;

    public LiveResHandler(LifecycleOwner owner, ResHandler<T> handler, int handleFlags)
    {
        super(owner);
        m_handleFlags=handleFlags;
        // registerHandler returns null for an owner that is already destroyed.
        if(m_owner==null)
        {
            // уже уничтожен presenter
            ResHandlerCore.closeUnhandled(handler);
            return;
        }
        m_handler=handler;
    }


    @Override
    public void handle(T data, Exception e)
    {
        handleWithConfirm(data, e, null);
    }

    /**
     * Runs on the main thread; the consumer gets false whenever the result is not delivered now.
     */
    @Override
    public void handleWithConfirm(T data, Exception e, Consumer<Boolean> handledConsumer)
    {
        LiveResHandlerHolder.instance().runOnMainThread(() ->
        {
            // если presenter уничтожен или результат уже отложен
            if(m_owner==null || m_hasInactiveResult)
            {
                ResHandlerCore.confirm(handledConsumer, false);
                return;
            }
            // если presenter в активном/неактивном состоянии
            if(m_owner.isActive())
            {
                transmitResult(data, e, handledConsumer);
                return;
            }
            if(e==null)
            {
                // INACTIVE is tested before ONLY_ACTIVE, so flags 3 (both data bits) deliver data
                // while the owner is inactive.
                if((m_handleFlags & H_DATA_INACTIVE)==H_DATA_INACTIVE)
                {
                    transmitResult(data, e, handledConsumer);
                    return;
                }
                if((m_handleFlags & H_DATA_ONLY_ACTIVE)==H_DATA_ONLY_ACTIVE)
                {
                    decline(handledConsumer);
                    return;
                }
            }
            else
            {
                if((m_handleFlags & H_ERR_INACTIVE)==H_ERR_INACTIVE)
                {
                    transmitResult(data, e, handledConsumer);
                    return;
                }
                if((m_handleFlags & H_ERR_ONLY_ACTIVE)==H_ERR_ONLY_ACTIVE)
                {
                    decline(handledConsumer);
                    return;
                }
            }
            // The held result is confirmed false at once; activated later delivers it with no
            // consumer.
            ResHandlerCore.confirm(handledConsumer, false);
            m_hasInactiveResult=true;
            m_data=data;
            m_exception=e;
        });
    }

    /**
     * The owner guard makes a second call do nothing; the wrapped handler is closed only if
     * transmitResult has not already taken it.
     */
    @Override
    void clear(boolean onDestroy)
    {
        if(m_owner == null)
            return;
        super.clear(onDestroy);
        if(m_handler!=null)
        {
            ResHandlerCore.closeUnhandled(m_handler);
            m_handler=null;
        }
        m_data=null;
        m_exception=null;
    }

    @Override
    void activated()
    {
        // Called from the owner's onStart; it delivers only a held result.
        if(m_owner==null || !m_hasInactiveResult)
            return;
        transmitResult(m_data, m_exception, null);
    }
    private void transmitResult(T data, Exception e, Consumer<Boolean> handledConsumer)
    {
        if(m_owner==null)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        // The handler is taken before clear so clear does not close it, and the owner is
        // unregistered before delivery.
        ResHandler<T> h=m_handler;
        m_handler=null;
        m_owner.handled(this);
        clear(false);
        ResHandlerCore.handleWithConfirm(h, data, e, handledConsumer);
    }
    /**
     * clear closes the wrapped handler as unhandled before the false confirmation.
     */
    private void decline(Consumer<Boolean> handledConsumer)
    {
        m_owner.handled(this);
        clear(false);
        ResHandlerCore.confirm(handledConsumer, false);
    }
    /**
     * Posted to the main thread, so it is ordered with results posted there.
     */
    @Override
    public void closeUnhandled()
    {
        LiveResHandlerHolder.instance().runOnMainThread(() ->
        {
            if(m_owner==null)
                return;
            m_owner.handled(this);
            clear(false);
        });
    }
}
