/*
 * Static shortcuts that build the handler wrappers and combinators.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.List;

public class RH
{
    public static <T>
    ResHandlerEx<T>
    handler(ResHandler<T> handler)
    { return new ResHandlerEx<>(handler); }

    /**
     * Uses LiveResHandler.DEFAULT_FLAGS as the handle flags.
     */
    public static <T>
    LiveResHandler<T>
    live(LifecycleOwner lifecycleOwner, ResHandler<T> handler)
    { return new LiveResHandler<>(lifecycleOwner, handler, LiveResHandler.DEFAULT_FLAGS); }

    public static <T>
    LiveResHandler<T>
    live(int handleFlags, LifecycleOwner lifecycleOwner, ResHandler<T> handler)
    { return new LiveResHandler<>(lifecycleOwner, handler, handleFlags); }

    public static <T>
    MainThreadResHandler<T>
    mt(ResHandler<T> handler)
    { return new MainThreadResHandler<>(handler); }

    public static <T>
    ResHandleList<T>
    list(List<ResHandler<T>> lst)
    { return new ResHandleList<>(lst); }

    /**
     * Arrays.asList wraps the given array in a fixed-size list.
     */
    @SafeVarargs
    public static <T>
    ResHandleList<T>
    list(ResHandler<T>... lst)
    { return new ResHandleList<>(Arrays.asList(lst)); }

    public static <T>
    ResHandlerSplitter<T>
    splitter(ResHandler<T> dataHandler, ResHandler<T> errorHandler)
    { return new ResHandlerSplitter<>(dataHandler, errorHandler); }

    /**
     * from must be both a ResHandler and Confirmable; the forward type is
     * ResHandlerBarrier.DEFAULT_FORWARD_TYPE.
     */
    public static <T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>>
    ResHandlerBarrier<T, TFrom>
    barrier(TFrom from, ResHandler<T> to)
    { return new ResHandlerBarrier<>(ResHandlerBarrier.DEFAULT_FORWARD_TYPE, from, to); }
    public static <T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>>
    ResHandlerBarrier<T, TFrom>
    barrier(ResHandlerBarrier.ForwardType forwardType, TFrom from, ResHandler<T> to)
    { return new ResHandlerBarrier<>(forwardType, from, to); }

    public static <T> ResHandlerConsumer<T> consumer(Consumer<T> dataConsumer, Consumer<Exception> errorConsumer)
    { return new ResHandlerConsumer<>(dataConsumer, errorConsumer); }
    /**
     * The unused consumer is passed as null.
     */
    public static <T> ResHandlerConsumer<T> data(Consumer<T> dataConsumer)
    { return new ResHandlerConsumer<T>(dataConsumer, null); }
    public static <T> ResHandlerConsumer<T> error(Consumer<Exception> errorConsumer)
    { return new ResHandlerConsumer<T>(null, errorConsumer); }


    /**
     * Closes the handler as unhandled without a result.
     */
    public static <T>
    void
    close(ResHandler<T> handler)
    { ResHandlerCore.closeUnhandled(handler); }
}
