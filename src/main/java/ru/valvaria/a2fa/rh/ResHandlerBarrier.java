package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

/**
 * Связывает обработчик результата from с обработчиком to: результат сначала передается from,
 * а затем, в зависимости от подтверждения from и типа перенаправления, передается в to или to закрывается
 */
public class ResHandlerBarrier<T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable {

    /**
     * Shared mutable default. NONE means to is closed whenever from confirms handling.
     */
    public static ForwardType DEFAULT_FORWARD_TYPE = ForwardType.NONE;

    /**
     * Тип перенаправления результата в обработчик to, если обработчик from подтвердил обработку
     */
    public enum ForwardType {
        DATA, // передать в to, если нет ошибки
        ERROR, // передать в to, если есть ошибка
        NONE // не передавать в to
    }

    private final ForwardType m_forwardType;
    private TFrom m_from;
    private ResHandler<T> m_to;

    /**
     * @param forwardType - тип перенаправления
     * @param from - обработчик результата, который запускается первым
     * @param to - дополнительный обработчик, запускаемый после from
     */
    public ResHandlerBarrier(final ForwardType forwardType, final TFrom from, final ResHandler<T> to) {
        m_forwardType = forwardType;
        m_from = from;
        m_to = to;
    }

    @Override
    public void handle(final T data, final Exception error) {
        handleWithConfirm(data, error, null);
    }

    @Override
    public void handleWithConfirm(final T data, final Exception error, final Consumer<Boolean> handledConsumer) {
        final TFrom from;
        final ResHandler<T> to;
        // Both handlers are taken and cleared under the lock, so only the first handle or
        // closeUnhandled call gets them. Later calls see null from and confirm false.
        synchronized (this) {
            from = m_from;
            to = m_to;
            clear();
        }
        if(from == null)
        {
            ResHandlerCore.confirm(handledConsumer, false);
            return;
        }
        // The forward decision runs inside from's confirmation callback, so it happens on whatever
        // thread from confirms on, possibly later than this call.
        from.handleWithConfirm(data, error, (final Boolean b) -> {
            // If from declined the result, the result always goes to to, whatever the forward
            // type.
            if(!b)
            {
                handleTo(to, data, error, handledConsumer);
                return;
            }
            if (m_forwardType == ForwardType.NONE)
            {
                cancelTo(to, handledConsumer);
                return;
            }
            if(m_forwardType == ForwardType.DATA) // "data"
            {
                if(error == null)
                    handleTo(to, data, error, handledConsumer);
                else
                    cancelTo(to, handledConsumer);
            }
            else // "error"
            {
                if(error != null)
                    handleTo(to, data, error, handledConsumer);
                else
                    cancelTo(to, handledConsumer);
            }
        });
    }

    /**
     * Does nothing once the handlers were taken by handle or an earlier close. Otherwise it closes
     * from, then to.
     */
    @Override
    public void closeUnhandled() {
        final ResHandler<T> from, to;
        synchronized (this) {
            from = m_from;
            if(from == null)
                return;
            to = m_to;
            clear();
        }
        ResHandlerCore.closeUnhandled(from);
        ResHandlerCore.closeUnhandled(to);
    }

    private void handleTo(final ResHandler<T> second, final T data, final Exception error, final Consumer<Boolean> handledConsumer) {
        ResHandlerCore.handleWithConfirm(second, data, error, handledConsumer);
    }

    /**
     * Closing to still counts as handled, so the caller gets true.
     */
    private void cancelTo(final ResHandler<T> second, final Consumer<Boolean> handledConsumer) {
        ResHandlerCore.closeUnhandled(second);
        ResHandlerCore.confirm(handledConsumer, true);
    }

    private void clear()
    {
        m_from = null;
        m_to = null;
    }
}
