package ru.valvaria.a2fa.accountCard.dragAndSwipe;

import android.view.MotionEvent;

/**
 * Слушатель касаний, получающий событие касания экрана.
 */
public interface OnActivityTouchListener {
    /**
     * @param event событие касания
     */
    void getTouchCoordinates(MotionEvent event);
}
