package com.JalnoVo.Parole.Android.Classic;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;

/** A role of the vault (one of its slots): its id, its title resource and the node it holds. */
public class KnotenRolle {
   /** The vault that keeps the role's node. */
   final SyncVault provider;
   final int rolleId;
   /** The slot index of the role in its vault. */
   final int index;
   final int nameRes;
   Knoten knoten;

   public KnotenRolle(SyncVault provider, int rolleId, int nameRes)
   {
      this.provider = provider;
      this.rolleId = rolleId;
      this.index = rolleId;
      this.nameRes = nameRes;
      this.knoten = provider == null ? null : provider.getSlot(rolleId);
   }
}
