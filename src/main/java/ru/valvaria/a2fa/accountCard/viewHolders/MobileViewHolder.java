/*
 * Binds a push-confirmation account card: label, icon, issuer and login, plus a left status button
 * tinted by the account's confirm state. Tapping that button opens the confirm screen or an error
 * view, depending on the state. Menu and main-card state come from the static AccountListState,
 * which every card reads. Opening the swipe menu slides the status button out and then runs the
 * base class's button expansion. Hiding it reverses this, re-arms the status button and calls
 * update(), which catches up on menu state and recolours the icon when the confirm state or error
 * changed.
 */
package ru.valvaria.a2fa.accountCard.viewHolders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.data.AccountItemData;
import ru.valvaria.a2fa.data.AccountsLiveData;

public class MobileViewHolder extends AccountViewHolder {

	public MobileViewHolder(View itemView) {
		super(itemView);
	}

	/** Заполняет элемент данными аккаунта */
	@Override
	public void bindItem(final AccountItem accountItem) {
		this.accountItem = accountItem;

		AccountItemData itemDataToUpdateOld = accountItemData;
		// A fresh AccountItemData clears cached values from the previous item, so update() treats
		// everything as changed; only accountAdded carries over.
		accountItemData = new AccountItemData();
		if(itemDataToUpdateOld != null) accountItemData.accountAdded = itemDataToUpdateOld.accountAdded;

		mainTextView.setText(R.string.push_auth_text);

		// A null label falls back to the fixed text " PUSH".
		if(this.accountItem.account.label == null) labelTextView.setText(" PUSH");
		else labelTextView.setText(this.accountItem.account.label);
		// getIdentifier looks the icon up by name at runtime and returns 0 when no drawable
		// matches; passing 0 below then shows no icon.
		@SuppressLint("DiscouragedApi") int imageId = App.instance().getResources().getIdentifier(this.accountItem.account.labelIconName, "drawable", App.instance().getPackageName());
		labelTextView.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);

		issuerTextView.setText(this.accountItem.account.issuer);
		userTextView.setText(this.accountItem.account.login);

		// Only with the menu closed: a recycled holder may still show its edit button, so it is
		// hidden, and the cached state and status icon are reset.
		if(AccountListState.menuState == AccountListState.MENU_CLOSED) {
			if(editButtonLayout.getVisibility() == View.VISIBLE) hideMenu();

			accountItemData.confirmState = this.accountItem.data.confirmState;
			accountItemData.error = this.accountItem.data.error;
			leftButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.status_card, App.instance().getTheme()));
		}

		// This tints nothing while the menu is open, because updateMobileConfirmState returns
		// early then.
		updateMobileConfirmState(this.accountItem.data.confirmState);
		leftButtonLayout.setVisibility(View.VISIBLE);
		leftButtonLayout.setOnClickListener(v -> {
			// The state is read at tap time from this.accountItem, so the action follows data
			// changes made after binding; states other than AVAILABLE, and AVAILABLE_ERROR with no
			// error, do nothing.
			if(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE.equals(this.accountItem.data.confirmState)) {
				accountListListener.showConfirmFragment(this.accountItem.account.id, null, -1L, -1);
			}
			else if(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR.equals(this.accountItem.data.confirmState) && this.accountItem.data.error != null) {
				accountListListener.navToErrorFragment(this.accountItem.data.error);
			}
		});

		// The item's own menuState is compared with the list-wide one, and the card animates only
		// when they differ.
		if(this.accountItem.menuState != AccountListState.menuState) {
			if     (AccountListState.menuState == AccountListState.MENU_OPEN) expandMenu();
			else if(AccountListState.menuState == AccountListState.MENU_CLOSED) hideMenu();
		}

		if(AccountListState.mainId == this.accountItem.account.id) setAsMain();
		else if(mainTextView.getTextSize()/App.instance().getResources().getDisplayMetrics().density == MAIN_TEXT_SIZE_DP) setAsOther();
	}

	@Override
	public void expandMenu() {
		accountListListener.onSwipeDetach();
		// The status button slides left by one button width over 200 ms; the right and edit
		// buttons are first moved SWIPE_MENU_WIDTH away so the base expansion starts from there.
		ObjectAnimator leftAnimator = ObjectAnimator.ofObject(leftButtonLayout, "translationX", new FloatEvaluator(),
			0, -AccountViewHolder.ACCOUNT_ACTION_BUTTON_WIDTH
		);
		leftAnimator.setDuration(200);
		rightButtonLayout.setTranslationX(AccountViewHolder.SWIPE_MENU_WIDTH);
		editButtonLayout.setTranslationX(AccountViewHolder.SWIPE_MENU_WIDTH);

		leftAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// If the menu was closed while the slide played, the menu buttons are not
				// expanded.
				if(AccountListState.menuState != AccountListState.MENU_CLOSED) {
					animateExpandMenuButtons();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});

		leftAnimator.start();
	}

	@Override
	public void hideMenu() {
		// The listener is attached before start() so onAnimationEnd is sure to run when the hide
		// finishes.
		AnimatorSet animatorSet = super.animateHideMenuButtons();

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Once the menu buttons are hidden, the status button gets the theme's selectable
				// background, its icon and tint, and a click action that shows the error message
				// in a window.
				editButtonLayout.setVisibility(View.GONE);
				rightButtonLayout.setVisibility(View.GONE);

				TypedValue typedValue = new TypedValue();
				App.instance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
				leftButtonLayout.setBackgroundResource(typedValue.resourceId);
				leftButtonLayout.setVisibility(View.VISIBLE);
				leftButtonLayout.setOnClickListener(v -> accountItem.generateHotpCode(getAdapterPosition()));
				leftButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.status_card, App.instance().getTheme()));
				updateMobileConfirmState(accountItem.data.confirmState);
				leftButtonLayout.setOnClickListener(v -> {
					if(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE.equals(accountItem.data.confirmState)) {
						accountListListener.showConfirmFragment(accountItem.account.id, null, -1L, -1);
					}
					else if(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR.equals(accountItem.data.confirmState) && accountItem.data.error != null) {
						accountListListener.showErrorWindow(accountItem.data.error.message);
					}
				});

				// The button slides back from minus one button width to 0.
				ObjectAnimator leftAnimator = ObjectAnimator.ofObject(leftButtonLayout, "translationX", new FloatEvaluator(),
					-AccountViewHolder.ACCOUNT_ACTION_BUTTON_WIDTH, 0
				);
				leftAnimator.setDuration(200);
				leftAnimator.start();
				// Re-checks the list-wide menu state, so a change made while the hide played is
				// applied now.
				update();
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});

		animatorSet.start();
	}

	public void update() {
		if (accountItem.menuState != AccountListState.menuState) {
			if     (AccountListState.menuState == AccountListState.MENU_CLOSED) hideMenu();
			else if(AccountListState.menuState == AccountListState.MENU_OPEN) expandMenu();
		}

		accountCardView.setTag(getAdapterPosition());

		// Enum states compare by identity; a non-null error forces a redraw on every call, even if
		// the state did not change.
		if(accountItemData.confirmState != accountItem.data.confirmState || accountItemData.error != null) {
			accountItemData.confirmState = accountItem.data.confirmState;
			accountItemData.error = accountItem.data.error;
			updateMobileConfirmState(accountItem.data.confirmState);
		}
	}

	private void updateMobileConfirmState(AccountsLiveData.JasAccountState.ConfirmState confirmState) {
		// While the menu is open the button shows menu content, so the status tint is left alone.
		if(AccountListState.menuState == AccountListState.MENU_OPEN) return;

		int statusCardImageColor;
		// null and NONE share the inactive colour, AVAILABLE and UNAVAILABLE share the active
		// colour, UPDATING and CONFIRM_PROGRESS get fixed opaque colours, and any other state gets
		// the final fixed colour.
		if(confirmState == null || confirmState == AccountsLiveData.JasAccountState.ConfirmState.NONE) {
			statusCardImageColor = App.instance().getResources().getColor(R.color.colorAccountActionInactive);
		}
		else if(confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
			statusCardImageColor = App.instance().getResources().getColor(R.color.colorAccountActionActive);
		}
		else if(confirmState == AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE) {
			statusCardImageColor = App.instance().getResources().getColor(R.color.colorAccountActionActive);
		}
		else if(confirmState == AccountsLiveData.JasAccountState.ConfirmState.UPDATING) {
			statusCardImageColor = Color.argb(255, 0xDD, 0xDD, 0xDD);
		}
		else if(confirmState == AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS) {
			statusCardImageColor = Color.argb(255, 0xAA, 0xAA, 0xFF);
		}
		else {
			statusCardImageColor = Color.argb(255, 0xF8, 0x00, 0x00);
		}

		// SRC_IN paints the colour only where the drawable is opaque, so the icon keeps its shape
		// and takes the new colour.
		leftButtonImageView.setColorFilter(statusCardImageColor, PorterDuff.Mode.SRC_IN);
	}
}
