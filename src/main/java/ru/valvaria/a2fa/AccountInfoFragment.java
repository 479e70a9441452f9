package ru.valvaria.a2fa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import java.text.DateFormat;
import java.util.List;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.databinding.FragmentAccountInfoBinding;

/**
 * Shows one account's name, issuer, label, registration date and serial number (the server's
 * token UID), and copies them to the clipboard.
 */
public class AccountInfoFragment extends BaseFragment
{
	private static final String ARG_ACCOUNT_ID = "accountId";
	private static final String ARG_LABEL = "label";
	private static final String NO_VALUE = "-";

	/**
	 * label is the one the card shows.
	 */
	public static Bundle makeBundle(long accountId, String label)
	{
		Bundle args = new Bundle();
		args.putLong(ARG_ACCOUNT_ID, accountId);
		args.putString(ARG_LABEL, label);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FragmentAccountInfoBinding binding = FragmentAccountInfoBinding.inflate(inflater, container, false);

		enableBackToolbarButton((v) -> NavHostFragment.findNavController(this).popBackStack());

		Bundle args = getArguments();
		long accountId = (args != null) ? args.getLong(ARG_ACCOUNT_ID, Account.INVALID_ID) : Account.INVALID_ID;
		Account account = findAccount(accountId);

		binding.infoLabelTextView.setText(args != null ? args.getString(ARG_LABEL) : null);
		if(account != null)
		{
			binding.infoNameTextView.setText(valueOrNone(account.name));
			binding.infoIssuerTextView.setText(valueOrNone(account.issuer));
			binding.infoRegisterDateTextView.setText(account.date != null
					? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(account.date)
					: NO_VALUE);
			binding.infoSnTextView.setText(account.jas != null ? valueOrNone(account.jas.tokenUID) : NO_VALUE);
		}

		binding.infoCopyDataButton.setOnClickListener((v) ->
		{
			String data = binding.infoNameTextView.getText() + "\n"
					+ binding.infoIssuerTextView.getText() + "\n"
					+ binding.infoLabelTextView.getText() + "\n"
					+ binding.infoRegisterDateTextView.getText() + "\n"
					+ binding.infoSnTextView.getText();
			ClipboardManager clipboard = (ClipboardManager) App.instance().getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboard == null)
				return;
			clipboard.setPrimaryClip(ClipData.newPlainText("Account info", data));
			App.instance().showInfoToast(R.string.messageCopiedToClipboard);
		});

		return binding.getRoot();
	}

	private static Account findAccount(long accountId)
	{
		List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
		if(accounts == null)
			return null;
		for(Account account : accounts)
		{
			if(account.id == accountId)
				return account;
		}
		return null;
	}

	private static String valueOrNone(String value)
	{
		return (value == null || value.isEmpty()) ? NO_VALUE : value;
	}
}
