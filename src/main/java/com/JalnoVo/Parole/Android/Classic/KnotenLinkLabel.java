package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.JalnoVo.Video.R;

/**
 * Label of a linked Knoten: shows the Knoten's name, optionally underlined and
 * clickable, and a remove button.
 */
public class KnotenLinkLabel extends RelativeLayout {
	private boolean canLink = false;
	private boolean canRemove = true;
	private View removeButton;
	private TextView nameText;
	private ColorStateList defaultTextColors;
	private LinkListener linkListener;
	private RemoveListener removeListener;
 
	public KnotenLinkLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinkListener getLinkListener() {
		return linkListener;
	}

	public RemoveListener getRemoveListener() {
		return removeListener;
	}

	public String getText() {
		return nameText.getText().toString();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		removeButton = findViewById(R.id.kll_remove);
		nameText = (TextView) findViewById(R.id.kll_name);

		// In the layout editor no listeners are attached, and the default colors are not captured.
		if (isInEditMode()) {
			return;
		}
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With removal disabled the hidden button ignores clicks even with a listener set.
				if (canRemove && removeListener != null) {
					removeListener.onRemove();
				}
			}
		});

		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canLink && linkListener != null) {
					linkListener.onLink();
				}
			}
		});
		// The inflated colors are kept so setCanLink(false) can restore them after the link color.
		defaultTextColors = nameText.getTextColors();
	}

	/**
	 * If set to <code>true</code>, the Knoten name is underlined, shown in link color
	 * and clicking it notifies the link listener. Default is <code>false</code>.
	 * 
	 * @param canLink
	 */
	public void setCanLink(boolean canLink) {
		// Repeating the same value returns early, so the text is not re-spanned twice.
		if (this.canLink == canLink) {
			return;
		}
		this.canLink = canLink;
		// Converting to String drops any earlier underline, so turning linking off gives plain
		// text.
		CharSequence text = nameText.getText().toString();

		if (this.canLink) {
			SpannableString link = new SpannableString(text);
			link.setSpan(new UnderlineSpan(), 0, text.length(), 0);
			text = link;
		}
		nameText.setText(text);
		ColorStateList colors = this.canLink ? getResources().getColorStateList(R.color.textColorLink) : defaultTextColors;
		nameText.setTextColor(colors);
	}

	/**
	 * If set to true, the control is shown with "X" delete button. Default is
	 * true. If set to false, the button is just hidden, not removed
	 * 
	 * @param canRemove
	 */
	public void setCanRemove(boolean canRemove) {
		if (this.canRemove == canRemove) {
			return;
		}
		this.canRemove = canRemove;
		// INVISIBLE keeps the button's space in the layout, so the name does not shift when
		// removal toggles.
		removeButton.setVisibility(this.canRemove ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Assign a notifiable listener. Its onLink method is called when user
	 * activates visible label. If no listener is assigned, click does nothing.
	 * 
	 * @param listener
	 */
	public void setLinkListener(LinkListener listener) {
		linkListener = listener;
	}

	/**
	 * Assign a notifiable listener. Its onRemove method is called when user
	 * clicks the remove button. If no listener is assigned, click does nothing.
	 * 
	 * @param listener
	 */
	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setText(String text) {
		nameText.setText(text);
	}

	public interface RemoveListener {
		void onRemove();
	}

	public interface LinkListener {
		/* called when the label is pressed */
		void onLink();
	}
	
	public KnotenLinkLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KnotenLinkLabel(Context context) {
		super(context);
	}

}
