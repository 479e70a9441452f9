/*
 * Collects a PIN for a ticket on an on-screen keypad. Unless disabled by its arguments, it asks
 * the server to send the PIN by SMS while a waiting dialog is shown. Each digit or backspace
 * rebuilds the display, which shows the digits typed so far followed by placeholders up to the
 * ticket's pinLen. Once pinLen digits are entered, it navigates to activation with the ticket and
 * PIN.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class EnterJasTicketPinFragment extends BaseFragment
{
	/**
	 * The short form leaves the SMS request enabled.
	 */
	public static Bundle makeArgs(JasAccountTicket ticket)
	{
		return makeArgs(ticket, false);
	}

	public static Bundle makeArgs(JasAccountTicket ticket, boolean disableRequestPin)
	{
		Bundle args = new Bundle();
		// The ticket travels as its toString form and is rebuilt with JasAccountTicket.fromString
		// in onCreateView, so the two must round-trip.
		args.putString("jasAccountTicket", ticket.toString());
		args.putBoolean("disableRequestPin", disableRequestPin);
		return args;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_enter_jas_ticket_pin, container, false);

		// The toolbar back action simply pops this screen.
		enableBackToolbarButton((v) -> NavHostFragment.findNavController(this).popBackStack());

		// Учетная запись JasAccountTicket
		Bundle args = getArguments();
		if (args != null)
			m_ticket = JasAccountTicket.fromString(args.getString("jasAccountTicket"));

		// The PIN is reset each time the view is built, so coming back to this screen starts
		// empty.
		m_pin = "";
		textPinCode = view.findViewById(R.id.textPinCode);

		// Регулируем размер клавиатуры
		TableLayoutMaxHalfHeight layout = view.findViewById(R.id.tableEnterPin);
		layout.init(getActivity());

		// Цифровые кнопки
		view.findViewById(R.id.buttonPin0).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin1).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin2).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin3).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin4).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin5).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin6).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin7).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin8).setOnClickListener(this::onPinButton);
		view.findViewById(R.id.buttonPin9).setOnClickListener(this::onPinButton);

		// BACKSPACE
		view.findViewById(R.id.buttonPinBackSpace).setOnClickListener(this::onBackSpace);

		updateCode();

		// A missing flag defaults to false, so the SMS request is sent.
		boolean disableRequestPin = (args != null) && args.getBoolean("disableRequestPin", false);
		if(!disableRequestPin)
		{
			WaitingDialog.startWaiting(this, getString(R.string.textSendingJasTicketPinRequest));
			// On success only the waiting dialog closes; on failure it also opens the error screen
			// with the errorRequestPinCode message built from the exception.
			App.instance().httpClient().sendPINBySMS(null, m_ticket, RH.live(this, RH.consumer(
				(v) -> WaitingDialog.stopWaiting(),
				(e) ->
				{
					WaitingDialog.stopWaiting();
					NavHostFragment.findNavController(this).navigate(R.id.action_enterJasTicketPinFragment_to_fragmentError, Error.info(Error.builder().setMessageID(R.string.errorRequestPinCode).build(e)).toBundle());
				}))
			);
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	private void onPinButton(View v)
	{
		// Presses beyond pinLen digits are ignored.
		if(m_pin.length() >= m_ticket.pinLen)
			return;

		// The digit is the last character of the button's resource entry name, e.g. buttonPin7
		// gives '7', so every digit button id must end in its digit.
		String id_name = getResources().getResourceEntryName(v.getId());
		char ch = id_name.charAt(id_name.length() - 1);

		m_pin += ch;
		updateCode();
	}

	private void onBackSpace(View v)
	{
		if(m_pin.length() == 0)
			return;

		m_pin = m_pin.substring(0, m_pin.length() - 1);
		updateCode();
	}

	/**
	 * Example with pinLen 4 and PIN "12": the first loop writes "1 2", the second adds two
	 * CHAR_EMPTY marks, giving "1 2 E E" with E standing for CHAR_EMPTY.
	 */
	private void updateCode()
	{
		StringBuilder builder = new StringBuilder();
		int i = 0;
		for(; i != m_pin.length(); i++)
		{
			if(builder.length() > 0)
				builder.append(STRING_SPACE);
			builder.append(m_pin.charAt(i));
		}

		for(; i < m_ticket.pinLen; i++)
		{
			if(builder.length() > 0)
				builder.append(STRING_SPACE);
			builder.append(CHAR_EMPTY);
		}

		textPinCode.setText(builder.toString());

		// This runs after every change, so the screen navigates on the last digit with no confirm
		// button.
		if(m_pin.length() == m_ticket.pinLen)
		{
			Bundle args = ActivateJasAccountTicketFragment.makeArgs(m_ticket, m_pin);
			NavHostFragment.findNavController(this).navigate(R.id.action_enterJasTicketPinFragment_to_activateJasAccountTicketFragment, args);
		}
	}

	private JasAccountTicket m_ticket;
	private String m_pin;
	private TextView textPinCode;

	private static final String STRING_SPACE = " ";
	private static final char CHAR_EMPTY = 0x25CB;
}
