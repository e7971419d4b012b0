/*
 * Shows a title-less dialog without background dimming that closes itself 2.5 seconds after its
 * view is created, or on any touch the dialog receives. The inner dialog records a back-button
 * press in a shared flag. onDismiss reads that flag, so only a back-press dismissal calls
 * requestRestart on the ParoleActivity.
 */
package com.JalnoVo.Parole.Android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Video.R;

public class ExitDialogFragment extends DialogFragment
{
	/**
	 * Set only by the inner dialog's back handler. Timed and touch dismissals leave it false, so
	 * onDismiss returns early for them.
	 */
	boolean dismissedByBack;
	private View dialogView;

	/**
	 * Falls back to the host activity when no ParoleActivity is found for it.
	 */
	private Context getDialogContext() {
		DialogActivity parole = ParoleActivity.fromContext(getActivity());
		if (parole != null)
			return parole.getNaviContext();
		return getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new ExitDialog(getDialogContext(), R.style.UndoDialog);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.exit_dialog, null);
		// The delay is in milliseconds. dismissDialog tolerates the dialog already being gone by
		// then.
		dialogView.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
			}
		}, 2500);
		return dialogView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!dismissedByBack)
			return;
		ParoleActivity parole = ParoleActivity.fromContext(getActivity());
		if (parole != null)
			parole.requestRestart();

	}

	private void dismissDialog() {
		Dialog dialog = getDialog();
		// getDialog is null when no dialog exists, for example after the delayed run outlives it.
		if (dialog == null)
			return;
		dialog.dismiss();
	}

	/** overwriter to intercept back button */
	private class ExitDialog extends Dialog {
		public ExitDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onBackPressed() {
			dismissedByBack = true;
			super.onBackPressed();
		}

		@Override public boolean onTouchEvent(MotionEvent e) {
			dismiss();
			return super.onTouchEvent(e);
		}
	}


}
