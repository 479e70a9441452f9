/*
 * Shows a time-based code card: label, issuer, login, the current code, a copy button on the
 * right, and a progress bar that drains until the code expires. bindItem resets the cached
 * AccountItemData and ViewData, fills the views and calls update(). update() compares the cache
 * with accountItem.data, redraws only what changed, and restarts the drain animation when the end
 * time changes. Each time the animation repeats it calls accountItem.update() and, if that returns
 * true, this update(), which keeps the code refreshing. The swipe menu slides the copy button out
 * and back, with the menu buttons run by the base class.
 */
package ru.valvaria.a2fa.accountCard.viewHolders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.data.AccountItemData;

public class TotpViewHolder extends AccountViewHolder {
	/**
	 * Holds per-binding view state: the running drain animator, which is replaced on each bind.
	 */
	private static class ViewData {
		ValueAnimator progressAnimation = null;
	}

	private ViewData viewData = null;

	public TotpViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void bindItem(AccountItem accountItem) {
		this.accountItem = accountItem;

		AccountItemData itemDataToUpdateOld = accountItemData;
		accountItemData = new AccountItemData();
		if(itemDataToUpdateOld != null) accountItemData.accountAdded = itemDataToUpdateOld.accountAdded;

		// A recycled holder may still run the previous item's animator, so it is stopped.
		// Cancelling also fires its onAnimationCancel, which calls update() on the item now held
		// in the accountItem field.
		if(viewData != null && viewData.progressAnimation != null) {
			viewData.progressAnimation.cancel();
			viewData.progressAnimation = null;
		}
		// A fresh ViewData has no animator, so update() builds a new one.
		viewData = new ViewData();

		// A null label falls back to " TOTP".
		if(this.accountItem.account.label == null) labelTextView.setText(" TOTP");
		else labelTextView.setText(this.accountItem.account.label);
		@SuppressLint("DiscouragedApi") int imageId = App.instance().getResources().getIdentifier(this.accountItem.account.labelIconName, "drawable", App.instance().getPackageName());
		labelTextView.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);

		issuerTextView.setText(this.accountItem.account.issuer);
		userTextView.setText(this.accountItem.account.login);

		// With the menu closed, a leftover edit button is hidden and the copy button is set up to
		// copy the code.
		if(AccountListState.menuState == AccountListState.MENU_CLOSED) {
			if(editButtonLayout.getVisibility() == View.VISIBLE) hideMenu();

			rightButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.copy_card, App.instance().getTheme()));
			rightButtonImageView.setColorFilter(App.instance().getResources().getColor(R.color.colorAccountActionActive));
			rightButtonLayout.setVisibility(View.VISIBLE);
			rightButtonLayout.setOnClickListener(v -> {
				this.accountItem.copyOtpCodeToClipboard();
			});
		}

		if(AccountListState.mainId == this.accountItem.account.id) setAsMain();
		else if(mainTextView.getTextSize()/App.instance().getResources().getDisplayMetrics().density == MAIN_TEXT_SIZE_DP) setAsOther();

		// Because the cache was just cleared, this update() draws the code and starts the timer at
		// once.
		update();
	}

	public void expandMenu() {
		accountListListener.onSwipeDetach();
		// The copy button slides right by SWIPE_MENU_WIDTH over 200 ms; the left and edit buttons
		// are first placed off their resting spots for the base expansion.
		ObjectAnimator rightAnimator = ObjectAnimator.ofObject(rightButtonLayout, "translationX", new FloatEvaluator(),
			0, AccountViewHolder.SWIPE_MENU_WIDTH
		);
		rightAnimator.setDuration(200);
		leftButtonLayout.setTranslationX(-AccountViewHolder.ACCOUNT_ACTION_BUTTON_WIDTH);
		editButtonLayout.setTranslationX(AccountViewHolder.SWIPE_MENU_WIDTH);

		rightAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// A menu closed during the slide skips the button expansion.
				if(AccountListState.menuState != AccountListState.MENU_CLOSED) {
					animateExpandMenuButtons();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});

		rightAnimator.start();
	}

	public void hideMenu() {
		AnimatorSet animatorSet = animateHideMenuButtons();

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// After the hide, the copy button gets its icon, active tint, selectable
				// background and copy action back.
				editButtonLayout.setVisibility(View.GONE);
				leftButtonLayout.setVisibility(View.GONE);

				rightButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.copy_card, App.instance().getTheme()));
				rightButtonImageView.setColorFilter(App.instance().getResources().getColor(R.color.colorAccountActionActive));

				TypedValue typedValue = new TypedValue();
				App.instance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
				rightButtonLayout.setBackgroundResource(typedValue.resourceId);
				rightButtonLayout.setVisibility(View.VISIBLE);
				// Any earlier touch listener is replaced by one that passes events to the view's
				// own handling, so the click listener below still fires.
				rightButtonLayout.setOnTouchListener((v, event) -> {
					return v.onTouchEvent(event);
				});
				rightButtonLayout.setOnClickListener(v -> {
					accountItem.copyOtpCodeToClipboard();
				});

				// Slides back from one button width to 0.
				ObjectAnimator rightAnimator = ObjectAnimator.ofObject(rightButtonLayout, "translationX", new FloatEvaluator(),
					AccountViewHolder.ACCOUNT_ACTION_BUTTON_WIDTH, 0
				);
				rightAnimator.setDuration(200);
				rightAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});

		animatorSet.start();
	}

	public void update() {
		if(accountItem.menuState != AccountListState.menuState) {
			if     (AccountListState.menuState == AccountListState.MENU_CLOSED) hideMenu();
			else if(AccountListState.menuState == AccountListState.MENU_OPEN) expandMenu();
		}

		accountCardView.setTag(getAdapterPosition());

		// Without a TOTP part there is no code or timer to show, so only the menu and tag are
		// handled.
		if(accountItem.otp.totp() == null) return;

		// Compares by reference, so any new code object causes a redraw.
		if(accountItemData.totpCode != accountItem.data.totpCode) {
			accountItemData.totpCode = accountItem.data.totpCode;

			if(accountItemData.totpCode == null) {
				// With no code yet, one dash per digit is shown; 6 digits give "------".
				char[] chars = new char[accountItem.otp.digits()];
				Arrays.fill(chars, '-');
				mainTextView.setText(new String(chars));
			}
			else mainTextView.setText(accountItemData.totpCode.code);
		}

		// The remaining seconds are only cached here; they are read when the end time changes
		// below.
		if(accountItemData.totpLiveSeconds != accountItem.data.totpLiveSeconds) {
			accountItemData.totpLiveSeconds = accountItem.data.totpLiveSeconds;
		}

		if(accountItemData.totpEndSeconds != accountItem.data.totpEndSeconds) {
			accountItemData.totpEndSeconds = accountItem.data.totpEndSeconds;

			// выключение показа таймера
			if(accountItemData.totpEndSeconds == -1) {
				if(viewData.progressAnimation != null) {
					viewData.progressAnimation.cancel();
					viewData.progressAnimation = null;
					visualToUpdateProgressBar.setProgress(0.0F);
				}
			}
			// включение показа таймера с обновлением кода
			else {
				if(accountItem.account.otp != null) {
					// The bar starts at the remaining share of the period: 12 s left of 30 gives
					// (12/30)*100 = 40.
					visualToUpdateProgressBar.setProgress((int) (((float)accountItemData.totpLiveSeconds/(float)accountItem.account.otp.t.period)*100));
				}

				// анимация запускается первый раз
				if(viewData.progressAnimation == null) {
					// The animator runs from the current bar value down to 0, linearly, restarting
					// without end.
					viewData.progressAnimation = ValueAnimator.ofObject(new FloatEvaluator(),
						visualToUpdateProgressBar.getProgress(), 0
					);
					viewData.progressAnimation.setRepeatMode(ValueAnimator.RESTART);
					viewData.progressAnimation.setRepeatCount(ValueAnimator.INFINITE);
					viewData.progressAnimation.setInterpolator(new LinearInterpolator());
					viewData.progressAnimation.addUpdateListener(animator -> {
						float progress = (float)animator.getAnimatedValue();
						visualToUpdateProgressBar.setProgress(progress);
					});
					viewData.progressAnimation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {}

						@Override
						public void onAnimationEnd(Animator animator) {}

						@Override
						public void onAnimationCancel(Animator animator) {
							// Asks the item to refresh its data when the animation is cancelled.
							accountItem.update();
						}

						@Override
						public void onAnimationRepeat(Animator animator) {
							// At each restart, the view redraws only if the item reports new data.
							if (accountItem.update()) update();
						}
					});
				}
				else {
					// The existing animator is reused: cancelling fires onAnimationCancel, then
					// its range is reset to the current bar value down to 0.
					viewData.progressAnimation.cancel();
					viewData.progressAnimation.setFloatValues(visualToUpdateProgressBar.getProgress(), 0.0F);
				}

				// The duration is the remaining time in ms: 12 s gives 12000 ms, and 1000L keeps
				// the product a long.
				viewData.progressAnimation.setDuration(accountItemData.totpLiveSeconds*1000L);
				viewData.progressAnimation.start();
			}
		}
	}
}
