package ru.valvaria.a2fa.accountCard.viewHolders;

import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountAdapter;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.MidLineProgressBar;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.data.AccountItemData;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.databinding.AccountCardBinding;
import ru.valvaria.a2fa.databinding.EditLabelViewBinding;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;

/**
 * Base holder of an account_card. It keeps the card's views, the edit menu shown while the list
 * menu is open (edit button, long-press drag) and the swipe actions edit and delete. Subclasses
 * fill the card for their account type.
 */
public abstract class AccountViewHolder extends RecyclerView.ViewHolder {

    /**
     * Width of one action button of the card, in pixels (56 dp).
     */
    public static final int ACCOUNT_ACTION_BUTTON_WIDTH = Math.round(56 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Width of the swipe menu (edit and delete buttons), in pixels.
     */
    public static final int SWIPE_MENU_WIDTH = 2 * ACCOUNT_ACTION_BUTTON_WIDTH;

    /**
     * Label icons are drawables named label_icon_1, label_icon_2 ... in the order of the buttons of
     * edit_label_view (top row first).
     */
    private static final String LABEL_ICON_PREFIX = "label_icon_";
    /**
     * Text size in dp of the main card's code. Subclasses recognise a main-styled card by it.
     */
    protected static final float MAIN_TEXT_SIZE_DP = 42.0F;

    public AccountItem accountItem;
    public AccountItemData accountItemData;
    protected AccountAdapter.AccountListListener accountListListener;

    public final ConstraintLayout accountCardView;
    public final ConstraintLayout foregroundAccountLayout;
    public final TextView mainTextView;
    public final TextView labelTextView;
    public final TextView issuerTextView;
    public final TextView userTextView;
    public final FrameLayout editButtonLayout;
    public final FrameLayout leftButtonLayout;
    public final ImageView leftButtonImageView;
    public final FrameLayout rightButtonLayout;
    public final ImageView rightButtonImageView;
    public final MidLineProgressBar visualToUpdateProgressBar;

    /**
     * Size in pixels of the code as the layout draws it, restored by setAsOther.
     */
    private final float otherTextSize;

    public AccountViewHolder(View itemView) {
        super(itemView);
        AccountCardBinding binding = AccountCardBinding.bind(itemView);
        accountCardView = binding.accountCardView;
        foregroundAccountLayout = binding.foregroundAccountLayout;
        mainTextView = binding.mainTextView;
        labelTextView = binding.labelTextView;
        issuerTextView = binding.issuerTextView;
        userTextView = binding.userTextView;
        editButtonLayout = binding.editButtonLayout;
        leftButtonLayout = binding.leftButtonLayout;
        leftButtonImageView = binding.leftButtonImageView;
        rightButtonLayout = binding.rightButtonLayout;
        rightButtonImageView = binding.rightButtonImageView;
        visualToUpdateProgressBar = binding.visualToUpdateProgressBar;
        otherTextSize = mainTextView.getTextSize();

        // The edit button of the open menu edits the label and icon.
        editButtonLayout.setOnClickListener(v -> edit());
        // A long press opens the menus of all cards; with the menus open it picks the card up to
        // drag it to another place.
        foregroundAccountLayout.setOnLongClickListener(v -> {
            if (accountListListener == null)
                return false;
            if (AccountListState.menuState == AccountListState.MENU_CLOSED) {
                accountListListener.openMenu();
            } else {
                accountListListener.onStartDrag(this);
            }
            return true;
        });
    }

    public void setAccountListListener(AccountAdapter.AccountListListener accountListListener) {
        this.accountListListener = accountListListener;
    }

    public abstract void bindItem(AccountItem accountItem);

    public abstract void update();

    public abstract void expandMenu();

    public abstract void hideMenu();

    /**
     * Called when the list fragment starts again; redraws the card if its item changed meanwhile.
     */
    public void onStarted() {
        if (accountItem != null && accountItem.update())
            update();
    }

    /**
     * The first card of the list shows its code larger.
     */
    public void setAsMain() {
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MAIN_TEXT_SIZE_DP);
    }

    public void setAsOther() {
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
    }

    /**
     * Slides the edit button in once the card's own buttons have moved out. With the menus open
     * the card cannot be swiped, and the list ends one button height higher, so that the bottom
     * bar does not cover the last card's edit button.
     */
    public void animateExpandMenuButtons() {
        accountItem.menuState = AccountListState.MENU_OPEN;
        editButtonLayout.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofObject(editButtonLayout, "translationX", new FloatEvaluator(),
                SWIPE_MENU_WIDTH, 0);
        animator.setDuration(200);
        animator.start();
        accountListListener.setPadding(ACCOUNT_ACTION_BUTTON_WIDTH);
    }

    /**
     * Returns, not yet started, the animation that slides the edit button out. The caller adds its
     * listener and starts it. Swiping is allowed again.
     */
    public AnimatorSet animateHideMenuButtons() {
        boolean wasOpen = accountItem.menuState == AccountListState.MENU_OPEN;
        accountItem.menuState = AccountListState.MENU_CLOSED;
        ObjectAnimator animator = ObjectAnimator.ofObject(editButtonLayout, "translationX", new FloatEvaluator(),
                editButtonLayout.getTranslationX(), SWIPE_MENU_WIDTH);
        animator.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        accountListListener.onSwipeAttach();
        if (wasOpen)
            accountListListener.setPadding(0);
        return animatorSet;
    }

    /**
     * Hands the card's account to the list, which asks for confirmation before deleting it.
     */
    public void delete() {
        if (accountItem == null)
            return;
        accountListListener.onAccountDelete(accountItem.account);
    }

    /**
     * Shows edit_label_view for the card's label and icon. Saving writes both to the account file.
     */
    public void edit() {
        if (accountItem == null)
            return;
        // The file may hold a newer copy of the card's account (a HOTP counter saved since); put
        // keeps the label of the one it holds, so that one is edited.
        Account held = accountItem.account;
        for (Account a : App.instance().accountsLiveData().accounts().getValue())
            if (a.id == held.id)
                held = a;
        final Account account = held;
        final Context context = itemView.getContext();
        final EditLabelViewBinding binding = EditLabelViewBinding.inflate(LayoutInflater.from(context));

        binding.labelEditText.setText(account.label);
        final int iconNumber = labelIconNumber(account.labelIconName);
        binding.labelEditText.setCompoundDrawablesWithIntrinsicBounds(drawableByName(account.labelIconName), 0, 0, 0);
        // Number of the chosen icon; 0 keeps the icon the account has.
        final AtomicInteger selectedIcon = new AtomicInteger(iconNumber);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Choosing an icon ends the typing, so the keyboard no longer covers the icons.
        final Runnable hideKeyboard = () -> {
            binding.labelEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(binding.labelEditText.getWindowToken(), 0);
        };

        int topCount = binding.topRow.getChildCount();
        wireLabelIcons(binding.topRow, binding.bottomRow, 1, binding.labelEditText, selectedIcon, handler, hideKeyboard);
        wireLabelIcons(binding.bottomRow, binding.topRow, topCount + 1, binding.labelEditText, selectedIcon, handler, hideKeyboard);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                .setView(binding.getRoot())
                .create();
        dialog.setOnDismissListener(d -> handler.removeCallbacks(hideKeyboard));
        binding.saveChangesTextView.setOnClickListener(v -> {
            final String oldLabel = account.label;
            final String oldLabelIconName = account.labelIconName;
            CharSequence text = binding.labelEditText.getText();
            // The account is the one the account file holds, so put stores it as changed here
            // (an empty label becomes the type's default there).
            account.label = text == null ? "" : text.toString().trim();
            if (selectedIcon.get() > 0)
                account.labelIconName = LABEL_ICON_PREFIX + selectedIcon.get();

            App.instance().accountsLiveData().put(account, RH.error(error -> {
                // Not saved: the card keeps what the file holds.
                account.label = oldLabel;
                account.labelIconName = oldLabelIconName;
                Error.showToast(Error.builder().setMessageID(R.string.errorSaveData).build(error));
            }));
            labelTextView.setText(account.label);
            labelTextView.setCompoundDrawablesWithIntrinsicBounds(drawableByName(account.labelIconName), 0, 0, 0);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Makes each icon of row a button numbered from firstNumber on.
     */
    private void wireLabelIcons(TableRow row, TableRow otherRow, int firstNumber, TextView preview,
                                AtomicInteger selectedIcon, Handler handler, Runnable runnable) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View icon = row.getChildAt(i);
            int number = firstNumber + i;
            int resource = labelIconResource(number);
            if (icon instanceof ImageView && resource != 0)
                ((ImageView) icon).setImageResource(resource);
            icon.setSelected(number == selectedIcon.get());
            icon.setOnClickListener(new AccountViewHolderClickListener(this, number, preview, selectedIcon,
                    row, otherRow, handler, runnable));
        }
    }

    /**
     * Click on a label icon (see AccountViewHolderClickListener): remembers it as the chosen one,
     * marks it among the icons of both rows and shows it beside the label being edited.
     */
    static void selectLabelIcon(AccountViewHolder holder, int number, TextView textView,
                                AtomicInteger selectedIcon, TableRow row, TableRow otherRow,
                                Handler handler, Runnable runnable, View v) {
        selectedIcon.set(number);
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setSelected(row.getChildAt(i) == v);
        for (int i = 0; i < otherRow.getChildCount(); i++)
            otherRow.getChildAt(i).setSelected(false);
        textView.setCompoundDrawablesWithIntrinsicBounds(labelIconResource(number), 0, 0, 0);
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    /**
     * 3 for "label_icon_3"; 0 for a name of another form.
     */
    private static int labelIconNumber(String labelIconName) {
        if (labelIconName == null || !labelIconName.startsWith(LABEL_ICON_PREFIX))
            return 0;
        try {
            return Integer.parseInt(labelIconName.substring(LABEL_ICON_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int labelIconResource(int number) {
        return drawableByName(LABEL_ICON_PREFIX + number);
    }

    /**
     * 0 (no icon) for an unknown name, as the subclasses draw the label.
     */
    @SuppressLint("DiscouragedApi")
    private static int drawableByName(String name) {
        if (name == null)
            return 0;
        return App.instance().getResources().getIdentifier(name, "drawable", App.instance().getPackageName());
    }
}
