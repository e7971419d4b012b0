package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

// Sync von startSync; zeichnet danach die Zeilen neu
class RowRefresher extends ParoleActivity.PublishFlow {

  final ActivitySetupCompleted owner ;

  RowRefresher(ActivitySetupCompleted toOwn) {
    toOwn.super( );
    this .owner = toOwn ;
  }

  @Override
  protected void onPublished() {
    boolean ok = owner .findRecoveryToken() != null;
    // Reaching onPublished means the sync has finished, so the synced row is always set done.
    owner .setRowState(true , R .id .asc_imgSynced, R .id .asc_txtSynced);
    owner .setRowState(ok, R .id .asc_imgRecoveryToken, R .id .asc_txtRecoveryToken);
  }
}
