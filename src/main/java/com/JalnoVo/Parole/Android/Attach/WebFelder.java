/*
 * Shows a collapsible panel listing selected tags of a Knoten, each as a row whose tap passes the
 * tag's name text to a SendTextListener. setKnoten or reloadFelder rebuilds the FeldItem list and
 * clears feldContainer, so onFinishInflate must have found the views first. Rows are inflated only
 * on the first open after each rebuild. setShowFelder drives the show button, the panel and an
 * optional Freiraum whose height follows the open panel. sendFelderText sends every non-blank name
 * as one tab-separated line.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.core.StringUtils;

import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public class WebFelder extends ViewGroup {
	/**
	 * Receives each piece of text as it is sent; sendFelderText calls it several times per line.
	 */
	public interface SendTextListener {
		void send(String text);
	}

	private View showButton;
	private View feldPanel;
	private View closeButton;
	private ViewGroup feldContainer;
	private ArrayList<FeldItem> feldViews = new ArrayList<>();
	private Knoten knoten;
	private SendTextListener sendTextListener;
	private ViewGroup rootLayout;
	private LayoutInflater layoutInflater;
	/**
	 * Set once rows are inflated for the current list; a rebuild clears it so the next open
	 * inflates the new rows.
	 */
	private boolean feldsLoaded = false;
	/**
	 * Optional; its height is kept at this view's height while the panel is open and at 0
	 * otherwise.
	 */
	private Freiraum raum;

	public WebFelder(Context context) {
		this(context, null);
	}

	public WebFelder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebFelder(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * One qualifying tag: label is the text shown by default, and feld supplies the name that is
	 * sent.
	 */
	private class FeldItem {
		public final TagList.TagEntry feld;
		private String label;
		private View itemView;
		private TextView contentView;
		private BarButton toggleButton;

		public FeldItem(String label, TagList.TagEntry feld) {
			this.feld = feld;
			this.label = label;
		}

		public String getFeldText() {
			return feld.getNameOrNull();
		}

		public void inflateView() {
			// Without an Activity inflater, or with the row already inflated, this does nothing,
			// so calling it again never adds a duplicate row.
			if (layoutInflater == null || itemView != null)
				return;

			itemView = layoutInflater.inflate(R.layout.webfeld, feldContainer, false);
			feldContainer.addView(itemView);
			contentView = itemView.findViewById(R.id.wf_inhalt);
			toggleButton = itemView.findViewById(R.id.wf_showInhalt);
			contentView.setText(label);
			contentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = feld.getNameOrNull();
					if (text != null)
						sendText(text);
				}
			});
			// Checking the toggle shows the name in place of the label; unchecking restores the
			// label.
			toggleButton.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(BarButton barButton, boolean checked) {
					contentView.setText(toggleButton.isChecked() ?
						feld.getNameOrNull() :
						label);
				}
			});
			requestLayout();
		}
	}

	private void getKnotenFelder() {
		feldViews.clear();
		// Removing the rows and resetting feldsLoaded together make the next open inflate rows for
		// the new list only.
		feldContainer.removeAllViews();
		this.feldsLoaded = false;

		TagList tags = (knoten == null) ? null : knoten.getTagList();
		if (tags == null)
			return;

		// A tag is kept only if its field has that flag and its name is non-blank; a blank label
		// falls back to the wf_noLabel string, then to "?".
		for (TagList.TagEntry fi : tags) {
			CardField f = fi.getTag();
			if (!f.hasFlag((short) 512))
				continue;
			String label = f.getText();
			if (StringUtils.isBlank(label))
				label = getResources().getString(R.string.wf_noLabel);
			if (StringUtils.isBlank(label))
				label = "?";

			// An exception while reading the name drops just that tag instead of ending the
			// rebuild.
			try {
				if (StringUtils.isBlank(fi.getNameOrNull()))
					continue;
				feldViews.add(new FeldItem(label, fi));
			} catch (Exception x) {
			}
		}
	}

	public boolean hasFelder() {
		return feldViews.size() > 0;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children declared in XML are discarded, so the content always comes from the webfelder
		// layout.
		removeAllViews();

		Context context = getContext();
		// Only an Activity context yields an inflater; otherwise nothing is inflated and the view
		// measures as 0 by 0.
		layoutInflater = context instanceof Activity ?
			((Activity) context).getLayoutInflater() :
			null;
		if (layoutInflater == null)
			return;
		rootLayout = (ViewGroup) layoutInflater.inflate(
			R.layout.webfelder, this, false);
		addView(rootLayout);
		showButton = rootLayout.findViewById(R.id.wf_show);
		closeButton = rootLayout.findViewById(R.id.wf_close);
		feldPanel = rootLayout.findViewById(R.id.wf_felder);
		feldContainer = rootLayout.findViewById(R.id.wf_felderContainer);

		feldPanel.setVisibility(GONE);
		showButton.setVisibility(GONE);

		showButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowFelder(!isShowingFelder());
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowFelder(false);
			}
		});
	}

	public boolean isShowingFelder() {
		// With no fields this reports closed, whatever the panel's visibility.
		if (feldViews.size() < 1)
			return false;
		return feldPanel.getVisibility() == VISIBLE;
	}

	public void reloadFelder() {
		// Keeps the open state across the rebuild; reopening inflates rows again because the
		// rebuild reset feldsLoaded.
		boolean show = isShowingFelder();
		getKnotenFelder();
		setShowFelder(show);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (rootLayout != null) {
			rootLayout.measure(widthMeasureSpec, heightMeasureSpec);
			width = rootLayout.getMeasuredWidth();
			height = rootLayout.getMeasuredHeight();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (rootLayout == null)
			return;
		rootLayout.layout(0, 0, right - left, bottom - top);
	}

	public Knoten getKnoten() {
		return knoten;
	}

	public void setKnoten(Knoten k) {
		knoten = k;
		getKnotenFelder();
		setShowFelder(false);
	}

	public SendTextListener getOnSendTextListener() {
		return sendTextListener;
	}

	public void setOnSendTextListener(SendTextListener onSendTextListener) {
		sendTextListener = onSendTextListener;
	}

	public void setRaum(Freiraum raum) {
		this.raum = raum;
	}

	public void setShowFelder(boolean show) {
		boolean hasFelder = feldViews.size() > 0;
		boolean showFelder = hasFelder && show;

		// The show button appears only when there are fields and the panel is being closed; it is
		// hidden while the panel is open and when there are no fields.
		showButton.setVisibility(hasFelder && !show ? VISIBLE : GONE);
		if (raum != null)
			raum.setRaumHeight(showFelder ? getHeight() : 0);

		// Rows are inflated on the first open after a rebuild; later calls only toggle visibility.
		if (showFelder && !feldsLoaded) {
			this.feldsLoaded = true;
			for (FeldItem fi : feldViews)
				fi.inflateView();
			feldPanel.setVisibility(VISIBLE);
		} else
			feldPanel.setVisibility(showFelder ? VISIBLE : GONE);
	}

	protected void sendText(String name) {
		if (name != null && sendTextListener != null)
			sendTextListener.send(name);
	}

	public boolean sendFelderText() {
		if (feldViews.size() < 1)
			return false;
		// fc counts the names sent, so a tab goes only between names. Example: names "a", blank,
		// "b" send "a", "\t", "b", "\n" and return true. If every name is blank, nothing is sent
		// and the method returns false.
		int fc = 0;
		for (FeldItem f : feldViews) {
			String text = f.getFeldText();
			if (StringUtils.isBlank(text))
				continue;
			if (fc++ > 0)
				sendText("\t");
			sendText(text);
		}
		if (fc < 1)
			return false;
		sendText("\n");
		return true;
	}
}
