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
    public final int position;
    public final TextView textView;
    public final AtomicInteger counter;
    public final TableRow row;
    public final TableRow otherRow;
    public final Handler handler;
    public final Runnable runnable;

    public AccountViewHolderClickListener(AccountViewHolder holder, int position,
                                          TextView textView, AtomicInteger counter,
                                          TableRow row, TableRow otherRow,
                                          Handler handler, Runnable runnable) {

        this.holder = holder;
        this.position = position;
        this.textView = textView;
        this.counter = counter;
        this.row = row;
        this.otherRow = otherRow;
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View v) {
        // Forwards the values captured at construction, plus the clicked view, to
        // AccountViewHolder.$r8$lambda$7qBexC3lOuRFh6GuNGCvKvFtejA. The same AtomicInteger is
        // passed on every click, so changes to counter carry over between clicks.
        AccountViewHolder.$r8$lambda$7qBexC3lOuRFh6GuNGCvKvFtejA(holder, position, textView, counter, row, otherRow, handler, runnable, v);
    }
}
