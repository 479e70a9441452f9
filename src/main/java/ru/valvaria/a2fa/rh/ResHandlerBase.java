package ru.valvaria.a2fa.rh;

/**
 * Базовый интерфейс обработчиков результата
 */
public interface ResHandlerBase {
}
