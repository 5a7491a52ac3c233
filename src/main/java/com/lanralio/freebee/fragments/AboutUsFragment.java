/*
 * Shows the About Us screen, supplies its title through the info map the host reads, and lets the
 * user send feedback by email. onCreateView inflates the layout and injects views before touching
 * mTvMailTitle, and under a German default locale it sets that label to a fixed width of 70 dp.
 * Tapping the feedback button builds a send intent addressed to the email_eu string and offers it
 * through an app chooser.
 */
package com.lanralio.freebee.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.IBluetoothSession;

import java.util.HashMap;
import java.util.Locale;

public class AboutUsFragment extends Fragment implements
		IFragmentInfoProvider {

	private static final String TAG = AboutUsFragment.class.getName();

	private Handler mHandler;
	private Handler mUIHandler;
	private IBluetoothSession mBTSession;
	@InjectView(R.id.but_feedback) Button mButFeedback;
	@InjectView(R.id.textView4) TextView mTvMailTitle;
	/**
	 * Keys are IFragmentInfoProvider constants; the constructor fills the title entry so it exists
	 * before the host calls onAttachGetInfo.
	 */
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

	public AboutUsFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.about_us);
	}

	public static AboutUsFragment newInstance() {
		return new AboutUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about_us, container,
				false);
		ButterKnife.inject(this, rootView);
		 // Injection has to come first, since mTvMailTitle stays null until ButterKnife.inject
		 // assigns it.
		 if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
			 ViewGroup.LayoutParams rlparams = mTvMailTitle.getLayoutParams();
			 rlparams.width = (int)convertDpToPixel(70,getActivity());
			 mTvMailTitle.setLayoutParams(rlparams);
		 }

		return rootView;
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi against the 160 dpi baseline: 70 dp at 320 dpi gives 70 × 2 = 140
	    // pixels, and at 240 dpi 105 pixels; the caller's int cast drops any fraction.
	    return dp * (metrics.densityDpi / 160f);
	}

	@OnClick(R.id.but_feedback)
	protected void feedbackOnClick() {
		String[] recipients = { getResources().getString(R.string.email_eu) };
		Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, "Freebee Feedback");
		// If no app can take the chooser, startActivity throws ActivityNotFoundException, which is
		// turned into a long toast instead of a crash.
		try {
		    startActivity(Intent.createChooser(email, "Choose an email client"));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(getActivity(), "No email client installed.",
		            Toast.LENGTH_LONG).show();
		}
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
