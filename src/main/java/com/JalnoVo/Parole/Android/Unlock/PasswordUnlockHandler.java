/*
 * Answers the watch's unlock request on WearPaths.PATH_UNLOCK. handle checks that any vault id
 * sent with the request equals the id of the document currently held by BaumHandler. It then asks
 * BaumHandler to release the watch and, on success, clears the b38Requested setting.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Context;

import app.hydrate.Primitives;

import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.wear.link.WearPaths;
import com.JalnoVo.Parole.wear.link.WearUnlockHandler;
import com.google.android.gms.wearable.DataMap;

import util.core.ArrayUtil;

/** Verarbeitet die Entsperranfrage der Smartwatch.
 */
public class PasswordUnlockHandler extends WearUnlockHandler {

  public PasswordUnlockHandler() {
    super(WearPaths.PATH_UNLOCK,true);
  }

  @Override
  protected boolean handle(Context context, DataMap sent, DataMap received) {
    // Ist die Anfrage für unser SyncVault bestimmt?
    byte[] challenge = sent.getByteArray(WearPaths.KEY_DATA);
    // A request without data skips the id check and applies to whatever document is open.
    if (challenge != null) {
      SyncVault syncer = BaumHandler.instance.document;
      if (syncer == null)
        return false;
      byte[] uuid = Primitives.toBytes(syncer.getId());
      if (!ArrayUtil.equal(uuid,challenge))
        return false;
    }
    // A refused release returns false before b38Requested is touched.
    if (!BaumHandler.instance.releaseWatch(context))
      return false;
    ParoleSettings.instance.b38Requested.setValue(false);
    return true;
  }
}
