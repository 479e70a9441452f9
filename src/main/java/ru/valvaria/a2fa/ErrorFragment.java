/*
 * Shows an error described by the Error.Info in its arguments: a title, a message, an optional
 * retry button and a help button chosen from the help that Error.getHelp finds for the details.
 * Non-fatal errors get a back button. Both that button and hardware back (via BackPressedListener)
 * go through navigateInfo, which restores the toolbar and follows navResId when one is set, or
 * else lets the screen be popped.
 */
package ru.valvaria.a2fa;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.navigation.fragment.NavHostFragment;

import java.text.MessageFormat;
import java.util.Objects;

import ru.valvaria.a2fa.tools.Error;

public class ErrorFragment extends BaseFragment implements BackPressedListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Starts cleared; onCreateView then picks the final mode.
		clearBackToolbarButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		boolean enableBackButton = false;
		View view = inflater.inflate(R.layout.fragment_error_help, container, false);

		// Описание ошибки
		errorInfo = Error.Info.fromBundle(getArguments());
		if(errorInfo != null)
		{
			FrameLayout FLhelpButton = view.findViewById(R.id.help_button);
			FrameLayout FLRetryButton = view.findViewById(R.id.retry_button);

			ConstraintLayout rootLayout = view.findViewById(R.id.rootLayout);

			TextView errMessageTitle = view.findViewById(R.id.error_title_textView);
			TextView errMessage = view.findViewById(R.id.error_message_textView);

			Error.Help helpStr = Error.getHelp(errorInfo.details);

			// A fatal error gets no back button and stays in cleared mode.
			enableBackButton = !errorInfo.fatal;
			if (errorInfo.message != null)
				errMessageTitle.setText(errorInfo.message);
			if(errorInfo.subMessage != null)
			{
				errMessage.setText(errorInfo.subMessage);

				// An "account already activated" message gets a red restyled title and message
				// plus a back button, and the early return skips the retry and help setup below.
				if (errorInfo.subMessage.startsWith(getString(R.string.account_already_activated)))
				{
					final Typeface montserratBoldFont = ResourcesCompat.getFont(requireContext(), R.font.montserrat_bold);
					final Typeface montserratMediumFont = ResourcesCompat.getFont(requireContext(), R.font.montserrat_medium);

					view.findViewById(R.id.error_message_textView).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.error_title_textView)).setTypeface(montserratBoldFont, Typeface.BOLD);
					((TextView) view.findViewById(R.id.error_title_textView)).setTextColor(Color.parseColor("#BD0400"));
					((TextView) view.findViewById(R.id.error_title_textView)).setText(MessageFormat.format("{0}\n", "Ошибка"));
					((TextView) view.findViewById(R.id.error_message_textView)).setTypeface(montserratMediumFont, Typeface.BOLD);
					((TextView) view.findViewById(R.id.error_message_textView)).setTextColor(Color.parseColor("#BD0400"));
					enableBackToolbarButton((v) -> { if(!navigateInfo()) NavHostFragment.findNavController(this).popBackStack(); });
					return view;
				}
			}
			// A retryNavResId of -1 means there is no retry target, so the button stays hidden.
			if(errorInfo.retryNavResId != -1)
			{
				FLRetryButton.setVisibility(View.VISIBLE);
				FLRetryButton.findViewById(R.id.retry_button).setOnClickListener((v) -> NavHostFragment.findNavController(this).navigate(errorInfo.retryNavResId, errorInfo.retryNavArgs));
			}

			// When the help address equals this exact root, the help button opens the quick help
			// dialog. The dialog carries a mail text built from device information and the error
			// details. The page shrinks to 95% while the dialog is open and scales back in its
			// dismiss callback.
			if(Objects.equals(helpStr.url, "https://kb.vendor.example/"))
            {
				((TextView)view.findViewById(R.id.help_button_textView)).setText(R.string.quick_help);
				FLhelpButton.setOnClickListener((v) ->
				{
					FastHelpDialogFragment.newInstance(getString(R.string.mail_text, "1.3.1.188", "Android " + Build.VERSION.RELEASE, Build.BRAND + " " + Build.MODEL, errorInfo.details), () ->
							rootLayout.animate().scaleX(1.0f).scaleY(1.0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)))
							.show(getParentFragmentManager(), "helpDialog" + "_requestCode");


					rootLayout.animate().scaleX(0.95f).scaleY(0.95f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
				});
            }
			else if(helpStr.url.startsWith("https://kb.vendor.example/"))
			{
				// Other addresses under the same root open in a browser; any other address leaves
				// the help button without a handler.
				FLhelpButton.setOnClickListener((v) ->
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(helpStr.url));
					startActivity(intent);
				});
			}

			// Help details replace the title and message; without them a non-empty sub message is
			// copied into details, and otherwise the details are shown as the message.
			if(!helpStr.details.isEmpty())
			{
				errMessage.setText(helpStr.details);
				errMessageTitle.setText(helpStr.title);
			}
			else if((errorInfo.subMessage != null) && !errorInfo.subMessage.isEmpty())
				errorInfo.details = errorInfo.subMessage;
			else
				errMessage.setText(errorInfo.details);
		}

		if(enableBackButton)
			enableBackToolbarButton((v) -> { if(!navigateInfo()) NavHostFragment.findNavController(this).popBackStack(); });
		else
			clearBackToolbarButton();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// After the view is gone, navigateInfo finds no info and returns false.
		errorInfo = null;
	}

	@Override
	public boolean onBackPressed()
	{
		return navigateInfo();
	}

	/**
	 * Returns false when there is no navResId, so the caller pops instead; the toolbar is restored
	 * in either case.
	 */
	private boolean navigateInfo()
	{
		restoreToolbarState();
		if(errorInfo != null && errorInfo.navResId != -1)
		{
			NavHostFragment.findNavController(this).navigate(errorInfo.navResId, errorInfo.navArgs);
			return true;
		}

		return false;
	}

	private Error.Info errorInfo = null;
}
