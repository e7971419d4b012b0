/*
 * Shows a rate-the-app prompt whose progress is stored in ParoleSettings.rateAppStatus: 0 not
 * asked yet, 1 the first question, 2 after a yes, 3 after a no, and 4 to 6 ended. onResume decides
 * whether the prompt is shown and draws the question for the stored status. Each answer goes
 * through handleAnswer, which moves the status on through setRating or through the store and mail
 * actions. setRating also records the time of the change, sends an analytics event and hides the
 * fragment once the status leaves 1 to 3.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import app.hydrate.Timestamp;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Tools.AnalyticsEvents;
import com.JalnoVo.Video.R;
import util.core.AppLog;

public class FragmentRateApp extends Fragment {

	private Button yesButton;
	private Button noButton;

	private View rootView;
	private View questionView1;
	private View questionViewYes;
	private View questionViewNo;

	private View[] questionViews;

	/** Panel that is animated when the fragment appears. */
	private View panel;

	private int[] yesLabels = new int[]{
			R.string.fra_btnY_1,
			R.string.fra_btnY_Y,
			R.string.fra_btnY_N,
	};

	private int[] noLabels = new int[]{
			R.string.fra_btnN_1,
			R.string.fra_btnN_Y,
			R.string.fra_btnN_N,
	};

	/**
	 * Whether the prompt was shown at the last resume; it starts false, so the first visible
	 * resume animates.
	 */
	private boolean wasVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rate_app, container, false);
		panel = rootView.findViewById(R.id.fra_panel);
        noButton = (Button) rootView.findViewById(R.id.fra_btnNo);
        yesButton = (Button) rootView.findViewById(R.id.fra_btnYes);

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAnswer(false);
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAnswer(true);
			}
		});

        questionView1 = rootView.findViewById(R.id.fra_Q1);
        questionViewNo = rootView.findViewById(R.id.fra_QN);
        questionViewYes = rootView.findViewById(R.id.fra_QY);

		questionViews = new View[] {
				questionView1,
				questionViewYes,
				questionViewNo,
		};

		return rootView;
	}

	/** Called when view is resumed. */
	@Override
	public void onResume() {
		super.onResume();

		boolean shouldShow = shouldShowRateApp();
		rootView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

		// The entry animation plays only when the prompt goes from hidden to shown, not on every
		// resume.
		if (shouldShow && !wasVisible) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rateapp_ein);
			panel.startAnimation(anim);
		}

		wasVisible = shouldShow;
	}

	/**
	 * Callback for Yes/No button answers.
	 */
	private boolean handleAnswer(boolean isYes) {
		// stage 1: first question, 2: after yes, 3: after no
		switch (ParoleSettings.instance.rateAppStatus.getValue()) {
			// At stage 1, yes goes to 2 and no to 3. At stage 2, yes opens the store (5) and no
			// gives 6. At stage 3, yes sends mail (4) and no gives 4. Any other status ignores the
			// answer.
			case 1:
				if (isYes) {
					setRating(2);
				} else {
					setRating(3);
				}
				break;

			case 2:
				if (isYes) {
					openStore();
				} else {
					setRating(6);
				}
				break;

			case 3:
				if (isYes) {
					sendFeedback();
				} else {
					setRating(4);
				}
				break;
		}
		// Redraws the question and button labels for the new status, or gives false once the
		// prompt has ended.
		return shouldShowRateApp();
	}

	/** Request to show the app in the store. */
	private void openStore() {
		// The status is set before launching, so the prompt is gone even when no app can open the
		// store.
		setRating(5);

		String appName = getActivity().getPackageName();
		Uri uri = Uri.parse("market://details?id=" + appName);

		Intent i = new Intent(Intent.ACTION_VIEW, uri);

		try {
			ParoleActivity.startExternal(getActivity(), i);
		} catch (ActivityNotFoundException e) {
			// When no app handles the market: scheme, the web store page is tried instead; a
			// second failure is ignored.
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
			try {
				ParoleActivity.startExternal(getActivity(), i);
			} catch (Exception ignored) {}
		}
	}

	/** Request to send feedback by email. */
	private void sendFeedback() {
		// Status 4 is set first, so the prompt closes whether or not a mail app is found.
		setRating(4);
		try {
			Intent intent = new Intent(
					Intent.ACTION_SENDTO,
					Uri.fromParts( "mailto", getString(R.string.app_email), null));

			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fra_mail_subject));

			Intent chooser = Intent.createChooser(intent,
					getString(R.string.fra_choose_email_client));

			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(chooser);
			}

		} catch (Exception ex) {
            AppLog.errorWithThrowable("RateApp", "feedback", ex);
		}
	}

	/**
	 * Switches to a new set of question/button sets. Only 1 view is
	 * visible at a time.
	 *
	 * @param newView  set of views which is to be made visible.
	 * @return true if the new view is not null.
	 */
	private boolean showQuestionView(View newView) {
		for (View view : questionViews) {
			// The other views become INVISIBLE rather than GONE, so they keep their space in the
			// layout.
			view.setVisibility(view == newView ? View.VISIBLE : View.INVISIBLE);
		}
		return newView != null;
	}

	private boolean showRatingStage(int nr) {
		View[] views = questionViews;
		// Only stages 1 to 3 have views. They map to indices 0 to 2 of questionViews (first, after
		// yes, after no) and of both label arrays.
		if (nr < 1 || nr >= 4) {
			return false;
		}
	
		showQuestionView(views[nr - 1]);
    	yesButton.setText(yesLabels[nr - 1]);
    	noButton.setText(noLabels[nr - 1]);

    	return true;
	}

	private boolean shouldShowRateApp() {
		// While loadIcon returns true, the status is reset to 0 on every call, so the prompt
		// restarts from the ad manager's decision.
		if (ParoleActivity.appState.cryptPlugin.loadIcon()) {
        	ParoleSettings.instance.rateAppStatus.setValue(0);
		}
		switch (ParoleSettings.instance.rateAppStatus.getValue()) {
			case 0:
				if (!com.JalnoVo.Parole.Android.ads.AdManager.getInstance().shouldAskRating()) {
					return false;
				}
				// Status 0 moves to 1 only when the ad manager asks for a rating; statuses 4 and
				// above fall through to false.
				ParoleSettings.instance.rateAppStatus.setValue(1);
				return showRatingStage(1);

			case 1:
	    		return showRatingStage(1);
	    		
			case 2:
	    		return showRatingStage(2);
	    		
			case 3:
	    		return showRatingStage(3);
		}
		return false;
	}

	private boolean setRating(int newRating) {
		Timestamp now = Timestamp.now();
		ParoleSettings.instance.rateAppStatus.setValue(newRating);
		ParoleSettings.instance.rateAppStatusChanged.setValue(now.getMillis());
		
		// Example: 2 keeps the fragment visible, while 5 gives hide true and GONE.
		boolean hide = !(newRating >= 1 && newRating < 4);
		rootView.setVisibility(hide ? View.GONE : View.VISIBLE);

		AnalyticsEvents.sendRateProgress(getActivity(), newRating);
		return true;
	}

}
