package lib.core.android.args;

import android.content.Intent;
import android.os.Bundle;

import app.dto.Dto;

/**
 * Arguments or results that travel in an intent as one bundle extra, named after the args class
 * just below IntentArgs: a class and its subclasses read what each other wrote, no other class
 * does. After readFrom, valid tells whether the intent carried them.
 */
public class IntentArgs extends Dto {
    public boolean valid = false;

    public void readFrom(Intent intent) {
        valid = false;
        Bundle data = (intent == null) ? null : intent.getBundleExtra(extra());
        if (data == null)
            return;
        restoreFrom(data);
        valid = true;
    }

    public void writeTo(Intent intent) {
        if (intent != null)
            intent.putExtra(extra(), toBundle());
    }

    private String extra() {
        Class<?> type = getClass();
        while ((type != IntentArgs.class) && (type.getSuperclass() != IntentArgs.class))
            type = type.getSuperclass();
        return type.getName();
    }
}
