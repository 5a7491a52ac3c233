/*
 * Shows the app's version code in one text view, under a title resource the host reads through
 * onAttachGetInfo. onCreateView injects the view, reads the package info for the app's own package
 * and writes "version " followed by the code, for example "version 12". The remaining lifecycle
 * overrides only call through to the base class.
 */
package com.lanralio.freebee.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.IBluetoothSession;

import java.util.HashMap;

public class VersionFragment extends Fragment implements IFragmentInfoProvider {

	private final static String TAG = VersionFragment.class.getName();
	/**
	 * Holds the title string resource returned by onAttachGetInfo.
	 */
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

	private IBluetoothSession mBTSession;
	private Handler mHandler;
	private Handler mUIHandler;

	@InjectView(R.id.textViewVersion) TextView tvVersion;

	public static VersionFragment newInstance() {
		return new VersionFragment();
	}

	public VersionFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.account_version);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_version, container,
				false);

        // Must precede setText below, because tvVersion stays null until injected.
        ButterKnife.inject(this, rootView);
		getActivity().getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);

        try {
			// Flags 0 ask for basic package info only; the numeric version code, not the version
			// name, is shown, and on NameNotFoundException the text view keeps its layout text.
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			tvVersion.setText("version "+pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		return rootView;
	}

	@Override
	public HashMap<Integer, Object> onAttachGetInfo() {
		return mInfo;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
