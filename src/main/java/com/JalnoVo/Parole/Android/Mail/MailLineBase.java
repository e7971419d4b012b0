package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import app.hydrate.Timestamp;

import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Video.R;

/**
 * One row of a mail list (a conversation, a thread or a folder): fills the row's views from the
 * node. expanded and compact are the row's display modes, showSentDate picks the sent date
 * instead of the received one.
 */
public abstract class MailLineBase {
    protected final Context context;
    protected final Knoten item;
    public boolean expanded;
    public boolean compact;
    public boolean showSentDate;

    protected MailLineBase(Context context, Knoten item) {
        this.context = context;
        this.item = item;
    }

    public abstract CharSequence getSubject();

    public abstract boolean applyBackground(View backgroundView, boolean isParoleView);

    public abstract boolean applyImage(ImageFitView imageView, boolean isParoleView);

    public boolean applyTo(View backgroundView, boolean isParoleView) {
        return applyBackground(backgroundView, isParoleView);
    }

    public boolean applyTo(ImageFitView imageView, boolean isParoleView) {
        return applyImage(imageView, isParoleView);
    }

    public void applyContent(AutoSizeText target) {
        if (target != null) {
            target.setText(getSubject());
        }
    }

    public void applyDate(TextTarget target) {
        if (target != null) {
            bindDate(target);
        }
    }

    /**
     * Shows the number of messages (of a conversation) or entries (of a folder) when there is
     * more than one; returns whether the count is shown.
     */
    public boolean applyCount(AutoSizeText target) {
        int count = getCount();
        boolean shown = count > 1 && !compact;
        if (target != null) {
            target.setText(shown ? String.valueOf(count) : "");
            target.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        return shown;
    }

    protected int getCount() {
        if (item instanceof MailConversation) {
            return ((MailConversation) item).getMessageArray().length;
        }
        return item == null ? 0 : item.getChildren().size();
    }

    public void bindDate(TextTarget target) {
        bindDateText(target, item == null ? null : item.getLastModified());
    }

    protected void bindDateText(TextTarget target, Timestamp time) {
        if (target == null) {
            return;
        }
        target.setText(Timestamp.isNullOrZero(time) ? "" : formatDate(time, context));
    }

    /**
     * The time for today's dates, the date otherwise; the long form in expanded rows is left to
     * the callers.
     */
    public static String formatDate(Timestamp time, Context context) {
        if (Timestamp.isNullOrZero(time) || context == null) {
            return "";
        }
        long millis = time.getMillis();
        int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME
                : (context.getResources().getBoolean(R.bool.vz_datumLang)
                        ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
