/*
 * Forwards app log entries to Crashlytics. A throwable is sent as a logged exception; otherwise
 * the message text is sent. Any failure is reported back through AppLog.
 */
package com.JalnoVo.Android.Tools;

import util.core.AppLog;

public class CrashlyticsLogListener
    implements AppLog.LogListener
{

  @Override
  public void onLog(String tag, String msg, Throwable t)
  {
    try
    {
      if (t != null)
        com.crashlytics.android.Crashlytics.logException(t);
      else if (msg != null)
        com.crashlytics.android.Crashlytics.log(msg);
    }
    catch (Exception e)
    {
      AppLog.errorWithThrowable(tag, msg, e);
    }
  }


  @Override
  public void setEnabled(boolean enable)
  {
  }

}
