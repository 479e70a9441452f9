/*
 * Handles drag events on account card views. Entering a card shows its selection icon, while
 * leaving the card or ending the drag hides it. Location events scroll the parent RecyclerView to
 * the card's position, read from the view tag. A drop on an account card, when both the target's
 * parent and the dragged view's parent have AccountAdapters, hides the target holder's icon,
 * closes all menus and shows the dragged view again. After every event, until the first drop, the
 * dragged view passed as local state is made visible.
 */
package ru.valvaria.a2fa.accountCard.dragAndSwipe;

import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountAdapter;

public class DragListener implements View.OnDragListener {

    /**
     * Once set by a drop it stays true for this listener instance, so later events skip the
     * visibility reset at the end of onDrag.
     */
    boolean isDropped = false;

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                v.findViewById(R.id.select_acc_imageView).setVisibility(View.VISIBLE);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                View view = (View) v.getParent();
                v.findViewById(R.id.select_acc_imageView).setVisibility(View.INVISIBLE);
                break;

            case DragEvent.ACTION_DROP:
                isDropped = true;
                // The local state must be the dragged card view, and both view tags must hold
                // Integer positions; the casts throw otherwise.
                View draggedView = (View) event.getLocalState();
                if (v.getId() == R.id.account_card_view) {
                    RecyclerView owner = (RecyclerView) draggedView.getParent();
                    RecyclerView container = (RecyclerView) v.getParent();
                    AccountAdapter draggedAdapter = (AccountAdapter) owner.getAdapter();
                    AccountAdapter allAdapter = (AccountAdapter) container.getAdapter();
                    if (draggedAdapter != null && allAdapter != null) {
                        int draggedId = owner.getId();
                        int allAccountsId = container.getId();
                        int indexMovedItem = (int) draggedView.getTag();

                        // Finds the target card's holder by the adapter position stored in its
                        // tag, so the icon is hidden on the holder currently bound there.
                        View selectedItem = container.findViewHolderForAdapterPosition((int) v.getTag()).itemView;
                        View passwordIconView = selectedItem.findViewById(R.id.select_acc_imageView);
                        passwordIconView.setVisibility(View.INVISIBLE);

                        // Закрываем все меню
                        allAdapter.accountListListener.closeMenu();

                        // Показываем перемещаемый объект
                        draggedView.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // Posted to the view's message queue, so the icon is hidden after this event's
                // dispatch returns.
                v.post(() -> {
                    View imageView = v.findViewById(R.id.select_acc_imageView);
                    imageView.setVisibility(View.INVISIBLE);
                });
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                // Вызывается, когда фиксируется движение объекта
                RecyclerView parentRecyclerView = (RecyclerView) v.getParent();
                int position = (int) v.getTag();
                parentRecyclerView.scrollToPosition(position);
                break;
        }
        // Keeps the dragged card visible on each event until a drop occurs.
        if (!isDropped) {
            View view = (View) event.getLocalState();
            view.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
