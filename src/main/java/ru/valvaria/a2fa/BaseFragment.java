/*
 * Base for screens that drive the host activity's toolbar through Listener. Each setter records
 * which of the three toolbar modes the fragment asked for, then forwards it if a listener is
 * attached. onStart replays the recorded mode, so the toolbar is set right again each time the
 * fragment becomes visible, as when it returns from the back stack. A request made while detached
 * is stored and applied at the next start.
 */
package ru.valvaria.a2fa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
	public interface Listener
	{
		void enableBackToolbarButton(View.OnClickListener listener);
		void clearBackToolbarButton();
		void restoreToolbarState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Обобщенные действия
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// A host that does not implement Listener leaves m_listener null, so requests are only
		// recorded.
		if(context instanceof Listener)
			m_listener = (Listener)context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		m_listener = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// With both fields reset, a recreated view starts in cleared mode unless it requests
		// another one.
		m_backButtonListener = null;
		m_restoreToolbarEnabled = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(m_listener == null)
			return;

		// Устанавливаем список состояний при старте фрагмента
		if(m_backButtonListener != null)
			m_listener.enableBackToolbarButton(m_backButtonListener);
		else if(m_restoreToolbarEnabled)
			m_listener.restoreToolbarState();
		else
			m_listener.clearBackToolbarButton();
	}

	/**
	 * The three setters keep m_backButtonListener and m_restoreToolbarEnabled exclusive, so at
	 * most one of them is active.
	 */
	protected void enableBackToolbarButton(View.OnClickListener listener)
	{
		m_backButtonListener = listener;
		m_restoreToolbarEnabled = false;

		if(m_listener == null)
			return;
		m_listener.enableBackToolbarButton(listener);
	}

	protected void clearBackToolbarButton()
	{
		m_backButtonListener = null;
		m_restoreToolbarEnabled = false;

		if(m_listener == null)
			return;
		m_listener.clearBackToolbarButton();
	}

	protected void restoreToolbarState()
	{
		m_restoreToolbarEnabled = true;
		m_backButtonListener = null;

		if(m_listener == null)
			return;
		m_listener.restoreToolbarState();
	}

	private Listener m_listener = null;
	private View.OnClickListener m_backButtonListener = null;
	private boolean m_restoreToolbarEnabled = false;
}
