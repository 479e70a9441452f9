package ru.valvaria.a2fa.accountCard.dragAndSwipe;

/**
 * Implemented by the list adapter to receive item moves while an item is being dragged.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition Начальная позиция
     * @param toPosition   Конечная позиция
     */
    void onItemMove(int fromPosition, int toPosition);
}
