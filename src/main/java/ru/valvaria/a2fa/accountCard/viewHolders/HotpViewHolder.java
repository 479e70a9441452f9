/*
 * Binds an account item to an HOTP card and keeps it current by polling. bindItem resets a local
 * AccountItemData copy, fills the texts and label icon, and wires the copy and refresh buttons
 * while the shared menu is closed. It then syncs the menu and main/other text size and calls
 * update. update compares the local copy against accountItem.data, redraws only what changed, and
 * schedules hotpGeneratorUpdater on hotpGeneratorHandler; that callback calls accountItem.update
 * and either redraws or rechecks the refresh button. expandMenu and hideMenu slide both action
 * buttons with 200 ms animations according to AccountListState.menuState.
 */
package ru.valvaria.a2fa.accountCard.viewHolders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.data.AccountItemData;
import ru.valvaria.a2fa.data.BaseAccount;

public class HotpViewHolder extends AccountViewHolder
{
    /**
     * Created with the creating thread's Looper, so every poll runs on that thread.
     */
    Handler hotpGeneratorHandler = new Handler();
    /**
     * Redraws only when the item reports a change. Further polls are scheduled by update or by
     * updateRefreshButton, which also keeps polling while the button waits to be enabled.
     */
    Runnable hotpGeneratorUpdater = () ->
    {
        if (accountItem.update()) update();
        else if (!accountItem.data.hotpGenerateEnabled) updateRefreshButton();
    };
    public HotpViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void bindItem(AccountItem item)
    {
        accountItem = item;
        // Only accountAdded survives a rebind. The fresh copy makes update treat the item's code
        // and flag as new and redraw them.
        AccountItemData oldData = accountItemData;
        accountItemData = new AccountItemData();
        if (oldData!= null) accountItemData.accountAdded = oldData.accountAdded;

        // Shows one dash per digit, for example "------" for 6 digits, until a code exists.
        char[] str = new char[accountItem.otp.digits()];
        Arrays.fill(str, '-');
        mainTextView.setText(new String(str));

        if(null == accountItem.account.label)
            labelTextView.setText(" HOTP");
        else
            labelTextView.setText(accountItem.account.label);

        String packageName = App.instance().getPackageName();
        Resources res = App.instance().getResources();
        // getIdentifier returns 0 when no drawable has that name, and 0 here means no icon is
        // drawn.
        int resource = res.getIdentifier(accountItem.account.labelIconName, "drawable", packageName);
        labelTextView.setCompoundDrawablesWithIntrinsicBounds(
                resource,
                0,
                0,
                0
        );

        issuerTextView.setText(accountItem.account.issuer);
        userTextView.setText(accountItem.account.login);

        // The buttons are rewired only while the shared menu is closed; with it open they are left
        // as they are.
        if(AccountListState.menuState == AccountListState.MENU_CLOSED)
        {

            if (editButtonLayout.getVisibility() == View.VISIBLE)
                hideMenu();

            rightButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(),
                    R.drawable.copy_card, App.instance().getTheme()));
            rightButtonImageView.setColorFilter(App.instance().getResources()
                    .getColor(R.color.colorAccountActionActive));
            rightButtonLayout.setVisibility(View.VISIBLE);
            rightButtonLayout.setOnClickListener(v -> accountItem.copyOtpCodeToClipboard());

            leftButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(),
                    R.drawable.refresh_card, App.instance().getTheme()));
            // The refresh button starts grey; update calls updateRefreshButton to tint it when
            // generation is allowed.
            leftButtonImageView.setColorFilter(App.instance().getResources()
                    .getColor(android.R.color.darker_gray));
            leftButtonLayout.setVisibility(View.VISIBLE);
            leftButtonLayout.setOnClickListener(v ->
            {
                if (accountItem.account.type== BaseAccount.Type.OTP)
                    accountItem.generateHotpCode(this.getAdapterPosition());
            });

        }

        // When the item's menuState differs from the shared state, the card animates to match the
        // shared one.
        if (accountItem.menuState != AccountListState.menuState)
        {
            if (AccountListState.menuState == AccountListState.MENU_CLOSED)
                hideMenu();
            else if (AccountListState.menuState == AccountListState.MENU_OPEN)
                expandMenu();
        }
        if (AccountListState.mainId == accountItem.account.id)
        {
            setAsMain();
        }
        else if ( mainTextView.getTextSize() / App.instance().getResources().getDisplayMetrics().density == MAIN_TEXT_SIZE_DP)
        {
            setAsOther();
        }

        update();
    }

    @Override
    public void expandMenu()
    {
        accountListListener.onSwipeDetach();
        // The right button slides right by SWIPE_MENU_WIDTH while the left slides left by one
        // button width, both over 200 ms together.
        ObjectAnimator rAnimator = ObjectAnimator.ofObject(rightButtonLayout,
                "translationX",
                new FloatEvaluator(),
                0, SWIPE_MENU_WIDTH);
        rAnimator.setDuration(200);

        ObjectAnimator lAnimator = ObjectAnimator.ofObject(leftButtonLayout,
                "translationX",
                new FloatEvaluator(),
                0, - ACCOUNT_ACTION_BUTTON_WIDTH);
        lAnimator.setDuration(200);
        AnimatorSet as = new AnimatorSet();
        as.play(rAnimator).with(lAnimator);

        // The edit buttons start shifted by the menu width. animateExpandMenuButtons runs at the
        // end only if the menu is still not closed, so closing within the 200 ms skips it.
        editButtonLayout.setTranslationX(SWIPE_MENU_WIDTH);

        as.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if( AccountListState.menuState != AccountListState.MENU_CLOSED)
                    animateExpandMenuButtons();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        as.start();
    }

    @Override
    public void hideMenu()
    {
        // Runs the base hide animation first. Its end listener hides the edit buttons, restores
        // both action buttons and slides them back from one button width to 0.
        AnimatorSet as = animateHideMenuButtons();

        as.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                editButtonLayout.setVisibility(View.GONE);

                rightButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(),
                        R.drawable.copy_card, App.instance().getTheme()));
                rightButtonImageView.setColorFilter(App.instance().getResources()
                        .getColor(R.color.colorAccountActionActive));

                // Resolves the theme's selectableItemBackground so both buttons get the standard
                // touch feedback.
                TypedValue outValue = new TypedValue();
                App.instance()
                        .getTheme()
                        .resolveAttribute( android.R.attr.selectableItemBackground, outValue, true);

                rightButtonLayout.setBackgroundResource(outValue.resourceId);
                rightButtonLayout.setVisibility(View.VISIBLE);

                // Replaces any earlier touch listener with one that passes events to the view's
                // own handling, so taps reach the click listener.
                rightButtonLayout.setOnTouchListener((view, motionEvent) ->
                {
                    return view.onTouchEvent(motionEvent);
                });
                rightButtonLayout.setOnClickListener( view -> accountItem.copyOtpCodeToClipboard());

                leftButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(),
                        R.drawable.refresh_card, App.instance().getTheme()));
                // The tint follows the local copy of the flag: the active colour when generation
                // is allowed, grey otherwise.
                leftButtonImageView.setColorFilter(
                        App.instance().getResources().getColor(accountItemData.hotpGenerateEnabled? R.color.colorAccountActionActive: android.R.color.darker_gray),
                        PorterDuff.Mode.SRC_IN
                );

                leftButtonLayout.setBackgroundResource(outValue.resourceId);
                leftButtonLayout.setVisibility(View.VISIBLE);

                // This listener stays set even while disabled; generateHotpCode itself ignores
                // clicks in the delay window.
                leftButtonLayout.setOnClickListener(v ->
                {
                    accountItem.generateHotpCode(HotpViewHolder.this.getAdapterPosition());
                });

                ObjectAnimator rAnimator = ObjectAnimator.ofObject(rightButtonLayout,
                        "translationX",
                        new FloatEvaluator(),
                        ACCOUNT_ACTION_BUTTON_WIDTH, 0);
                rAnimator.setDuration(200);

                ObjectAnimator lAnimator = ObjectAnimator.ofObject(leftButtonLayout,
                        "translationX",
                        new FloatEvaluator(),
                        -ACCOUNT_ACTION_BUTTON_WIDTH, 0);
                lAnimator.setDuration(200);
                AnimatorSet as = new AnimatorSet();
                as.play(rAnimator).with(lAnimator);
                as.start();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        as.start();
    }

    @Override
    public void update()
    {
        if( accountItem.menuState != AccountListState.menuState)
        {
            if(AccountListState.menuState == AccountListState.MENU_CLOSED)
                hideMenu();

            else if(AccountListState.menuState == AccountListState.MENU_OPEN)
                expandMenu();
        }

        // Stores the current adapter position; DragListener reads this tag to scroll and to find
        // the drop target.
        accountCardView.setTag(getAdapterPosition());

        // Without an HOTP generator nothing more is drawn and no poll is scheduled.
        if (accountItem.otp.hotp() == null) return;
        // Objects.equals tolerates null on either side; a null code is shown as dashes.
        if (!Objects.equals(accountItemData.hotpCode, accountItem.data.hotpCode))
        {
            accountItemData.hotpCode = accountItem.data.hotpCode;
            if (accountItemData.hotpCode == null)
            {
                char[] str = new char[accountItem.otp.digits()];
                Arrays.fill(str, '-');
                mainTextView.setText(new String(str));
            }
            else
            {
                mainTextView.setText(accountItemData.hotpCode);
            }
        }

        // On a flag change, updateRefreshButton recolours the button and schedules the next poll
        // itself; otherwise the next poll is scheduled in 5 s.
        if (accountItemData.hotpGenerateEnabled != accountItem.data.hotpGenerateEnabled)
        {
            accountItemData.hotpGenerateEnabled = accountItem.data.hotpGenerateEnabled;
            updateRefreshButton();
        }
        else
        {
            hotpGeneratorHandler.postDelayed(hotpGeneratorUpdater, 5000L);
        }
    }

    private void updateRefreshButton()
    {
        // With the menu open, the buttons are left untouched and only a 1 s recheck is scheduled.
        if(AccountListState.menuState == AccountListState.MENU_CLOSED)
        {
            if (accountItem.data.hotpGenerateEnabled)
            {
                leftButtonImageView.setColorFilter(
                        App.instance().getResources().getColor(R.color.colorAccountActionActive),
                        PorterDuff.Mode.SRC_IN
                );
                leftButtonLayout.setOnClickListener(v ->
                {
                    accountItem.generateHotpCode(HotpViewHolder.this.getAdapterPosition());
                    // Polls again in 5 s so the button greys out now and is re-enabled after the
                    // delay.
                    hotpGeneratorHandler.postDelayed(hotpGeneratorUpdater, 5000L);
                });
            }
            else
            {
                leftButtonImageView.setColorFilter(
                        App.instance().getResources().getColor(android.R.color.darker_gray),
                        PorterDuff.Mode.SRC_IN
                );
                // Removing the listener makes the grey button inert until a later poll sees
                // generation allowed.
                leftButtonLayout.setOnClickListener(null);
                hotpGeneratorHandler.postDelayed(hotpGeneratorUpdater, 5000L);
            }
        }
        else
        {
            hotpGeneratorHandler.postDelayed(hotpGeneratorUpdater, 1000L);
        }
    }
}
