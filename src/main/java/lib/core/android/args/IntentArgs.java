package lib.core.android.args;

import android.content.Intent;
import android.os.Bundle;

import app.dto.Dto;

/**
 * Arguments or results that travel in an intent as one bundle extra. After readFrom, valid tells
 * whether the intent carried them.
 */
public class IntentArgs extends Dto {
    private static final String EXTRA = "IntentArgs";

    public boolean valid = false;

    public void readFrom(Intent intent) {
        valid = false;
        Bundle data = (intent == null) ? null : intent.getBundleExtra(EXTRA);
        if (data == null)
            return;
        restoreFrom(data);
        valid = true;
    }

    public void writeTo(Intent intent) {
        if (intent != null)
            intent.putExtra(EXTRA, toBundle());
    }
}
