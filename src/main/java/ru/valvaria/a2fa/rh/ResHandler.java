/*
 * Callback that receives a result as data or as an exception.
 */
package ru.valvaria.a2fa.rh;

@FunctionalInterface
public interface ResHandler<T> extends ResHandlerBase
{
    void handle(T data, Exception e);
}
