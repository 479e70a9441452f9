package ru.valvaria.a2fa.accountCard.viewHolders;

import android.os.Handler;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Слушатель нажатия, передающий сохранённые значения в AccountViewHolder.
 */
public final class AccountViewHolderClickListener implements View.OnClickListener {
    public final AccountViewHolder holder;
    public final int number;
    public final TextView textView;
    public final AtomicInteger selectedIcon;
    public final TableRow row;
    public final TableRow otherRow;
    public final Handler handler;
    public final Runnable runnable;

    public AccountViewHolderClickListener(AccountViewHolder holder, int number,
                                          TextView textView, AtomicInteger selectedIcon,
                                          TableRow row, TableRow otherRow,
                                          Handler handler, Runnable runnable) {

        this.holder = holder;
        this.number = number;
        this.textView = textView;
        this.selectedIcon = selectedIcon;
        this.row = row;
        this.otherRow = otherRow;
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View v) {
        // Forwards the values captured at construction, plus the clicked view, to
        // AccountViewHolder.selectLabelIcon. The same AtomicInteger is
        // passed on every click, so changes to selectedIcon carry over between clicks.
        AccountViewHolder.selectLabelIcon(holder, number, textView, selectedIcon, row, otherRow, handler, runnable, v);
    }
}
