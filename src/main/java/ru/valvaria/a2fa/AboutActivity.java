package ru.valvaria.a2fa;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import ru.valvaria.a2fa.databinding.ActivityAboutBinding;
import ru.valvaria.a2fa.databinding.FragmentAboutBinding;
import ru.valvaria.a2fa.databinding.FragmentAboutExternalLicensesBinding;

/**
 * About the app: its version, the licence agreement, the privacy policy and the notices of the
 * third-party software it ships. Back from the notices returns to the About page, and back from
 * there to the screen that opened it.
 */
public class AboutActivity extends BaseAppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final ActivityAboutBinding binding = ActivityAboutBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setToolbar(binding.toolbar);

		// The pages are shown below the toolbar.
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.about_content);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
		binding.getRoot().addView(content, params);

		// A recreated activity gets its pages back from the fragment manager.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.about_content, new AboutFragment())
					.commit();
		}
	}

	private void showExternalLicenses()
	{
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.about_content, new ExternalLicensesFragment())
				.addToBackStack(null)
				.commit();
	}

	/**
	 * fragment_about: the version and the three documents.
	 */
	public static class AboutFragment extends BaseFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			FragmentAboutBinding binding = FragmentAboutBinding.inflate(inflater, container, false);

			enableBackToolbarButton((v) -> requireActivity().finish());

			try
			{
				binding.textBuildVersion.setText(requireContext().getPackageManager()
						.getPackageInfo(requireContext().getPackageName(), 0).versionName);
			}
			catch(PackageManager.NameNotFoundException ignored)
			{
			}

			binding.button3dPartySoftware.setOnClickListener((v) -> ((AboutActivity) requireActivity()).showExternalLicenses());
			binding.buttonLicenseAgreement.setOnClickListener((v) -> openDocument(R.string.about_license_agreement_url));
			binding.buttonPrivatePolicy.setOnClickListener((v) -> openDocument(R.string.about_privacy_policy_url));

			return binding.getRoot();
		}

		private void openDocument(int urlId)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlId)));
			startActivity(intent);
		}
	}

	/**
	 * fragment_about_external_licenses: the licence notices of the libraries in the app.
	 */
	public static class ExternalLicensesFragment extends BaseFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			FragmentAboutExternalLicensesBinding binding = FragmentAboutExternalLicensesBinding.inflate(inflater, container, false);

			enableBackToolbarButton((v) -> getParentFragmentManager().popBackStack());

			binding.text3dSoftFragment.setText(R.string.about_third_party_notices);

			return binding.getRoot();
		}
	}
}
