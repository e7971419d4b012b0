package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.view.View;

import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * Row of a plain folder in a mail list: its title, date and number of entries.
 */
public class SubjectMailLine extends MailLineBase {

    public SubjectMailLine(Context context, Knoten folder) {
        super(context, folder);
    }

    @Override
    public CharSequence getSubject() {
        return item == null ? "" : item.getTitle();
    }

    @Override
    public boolean applyBackground(View backgroundView, boolean isParoleView) {
        if (backgroundView == null || item == null) {
            return false;
        }
        backgroundView.setBackgroundResource(R.drawable.easy_thread_zeile_background);
        return true;
    }

    public boolean applyTo(View backgroundView) {
        return applyBackground(backgroundView, true);
    }

    @Override
    public boolean applyImage(ImageFitView imageView, boolean isParoleView) {
        if (imageView == null) {
            return false;
        }
        imageView.setImageDrawable(null);
        return true;
    }
}
