/*
 * Link-aware text view that first offers a clicked link uri to Channels.contentUri and uses the
 * base class's link handling only when that dispatch returns false.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

public class TextViewLinks extends com.JalnoVo.Android.Widget.TextViewLinks {

    @Override
    protected boolean onLinkClick(Uri uri) {
        // A true result means a receiver took the link, so the base handling is skipped.
        if (Channels.contentUri.dispatch(this, uri)) {
            return true;
        }

        /* Fall back to the default handling. */
        return super.onLinkClick(uri);
    }

    public TextViewLinks(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewLinks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewLinks(Context context) {
        super(context);
    }
}
