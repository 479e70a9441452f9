/*
 * Manages the toolbar and, when one is set, a bottom app bar with a docked FAB. It switches them
 * between three modes that fragments request through BaseFragment.Listener. Back mode shows a back
 * icon on the toolbar, or with a bottom bar moves the FAB to the end as a back button. Cleared
 * mode removes the toolbar icon and returns the FAB to its centered add form. Restore mode shows
 * the settings menu icon. m_backButtonListener and m_drawerEnabled record the current mode so
 * repeated requests are skipped. The mode methods use m_toolbar, so setToolbar has to run before
 * any fragment asks for a mode.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BaseAppCompatActivity extends AppCompatActivity implements BaseFragment.Listener
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}	

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * baseFabListener is the click handler that restoreBottomFab puts back on the FAB whenever it
	 * leaves its back form.
	 */
	protected void setBottomBar(BottomAppBar bottomBar, FloatingActionButton bottomFab, View.OnClickListener baseFabListener)
	{
		m_bottomBar = bottomBar;
		m_bottomFab = bottomFab;
		m_baseFabListener = baseFabListener;
	}

	protected void setToolbar(@NonNull final Toolbar toolbar)
	{
		m_toolbar = toolbar;
		m_toolbar.setTitleTextColor(ResourcesCompat.getColor(App.instance().getResources(), R.color.titleColor, App.instance().getTheme()));
		setSupportActionBar(m_toolbar);
	}

	/**
	 * Hardware back is offered first to closeDrawer, then to the first fragment in the nav host's
	 * child manager if it implements BackPressedListener; only when neither consumes it does the
	 * default back run.
	 */
	public void onBackPressed()
	{
		if(closeDrawer())
			return;

		Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
		if(navHostFragment != null)
		{
			Fragment fragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
			if(fragment instanceof BackPressedListener)
			{
				if(((BackPressedListener)fragment).onBackPressed())
					return;
			}
		}

		super.onBackPressed();
	}

	// Вызов из поддерживающих Fragment для обработки нажатия кнопки BACK вместо стандартной
	public void enableBackToolbarButton(View.OnClickListener listener)
	{
		// Passing the listener that is already installed returns early, so the icon is not set
		// again and the FAB is not realigned.
		if(m_backButtonListener == listener)
			return;

		if(m_bottomBar == null)
		{
			// The icon is set only when coming from cleared or restore mode; replacing one back
			// listener with another keeps the icon already shown.
			if(m_backButtonListener == null || m_drawerEnabled)
				m_toolbar.setNavigationIcon(R.drawable.ic_back);

			m_backButtonListener = listener;
			m_toolbar.setNavigationOnClickListener(listener);
		}
		else
		{
			// With a bottom bar, back moves to the FAB docked at the end and the toolbar icon is
			// removed; swapping one back listener for another keeps the icon.
			if(m_backButtonListener == null || m_drawerEnabled)
			{
				m_toolbar.setNavigationIcon(null);
				m_bottomBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END);

				// Иконка FAB устанавливается отложенно через Handler
				new Handler().post(() -> m_bottomFab.setImageDrawable(AppCompatResources.getDrawable(BaseAppCompatActivity.this, R.drawable.ic_fab_back)));
			}

			m_backButtonListener = listener;
			m_bottomFab.setOnClickListener(listener);
		}
	}

	public void clearBackToolbarButton()
	{
		// Already cleared (no back listener and not in restore mode) returns early, so repeated
		// clears do nothing.
		if(m_backButtonListener == null && !m_drawerEnabled)
			return;
		m_backButtonListener = null;
		m_toolbar.setNavigationIcon(null);
		m_toolbar.setNavigationOnClickListener(null);

		// With a bottom bar the FAB leaves its back form for the one restoreToolbarState gives.
		restoreBottomFab();

		// Leaving restore mode here makes the next restoreToolbarState call install the settings
		// icon again instead of returning early.
		if(m_drawerEnabled)
			m_drawerEnabled = false;
	}

	public void restoreToolbarState()
	{
		if (m_drawerEnabled)
			return;
		m_drawerEnabled = true;

		m_backButtonListener = null;

		restoreBottomFab();

		m_toolbar.setNavigationIcon(R.drawable.ic_settings_menu);
		// From the account list, the click follows that screen's settings action; if the lookup or
		// navigation throws, the activity's nav controller takes the other settings action
		// instead.
		m_toolbar.setNavigationOnClickListener( (view) ->
		{
			try
			{
				Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
				Fragment fragment = (navHostFragment != null) ? navHostFragment.getChildFragmentManager().getFragments().get(0) : null;
				if (fragment instanceof AccountListFragment)
					NavHostFragment.findNavController(fragment).navigate(R.id.action_fragmentAccountList_to_settingsFragment);
			}
			catch (Exception e)
			{
				Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_settingFragment);
			}
		});
	}

	/**
	 * Without setBottomBar, m_bottomFab stays null and this does nothing; it also uses
	 * m_bottomBar, so both have to be set together.
	 */
	private void restoreBottomFab()
	{
		if(m_bottomFab != null)
		{
			m_bottomFab.setOnClickListener(m_baseFabListener);
			m_bottomFab.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_add));
			m_bottomBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_CENTER);
		}
	}

	/**
	 * The base activity has no drawer; a subclass returns true when it closed one, which ends back
	 * handling.
	 */
	protected boolean closeDrawer()
	{
		return false;
	}

	protected FloatingActionButton m_bottomFab;
	protected Toolbar m_toolbar;
	protected BottomAppBar m_bottomBar;

	private View.OnClickListener m_backButtonListener = null;
	private View.OnClickListener m_baseFabListener = null;
	/**
	 * True while the settings menu icon (restore mode) is shown.
	 */
	private boolean m_drawerEnabled = false;
}
