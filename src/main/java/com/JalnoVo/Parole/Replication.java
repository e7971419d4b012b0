package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The replicas of a vault: each list of the vault that syncs with a server is a copy of the vault
 * kept there, which another file can be made from.
 */
public final class Replication {

	/** One replica: the list, its name and the server that keeps it. */
	public static class Target {
		private final UUID key;
		private final String displayName;
		private final String location;

		public Target( VaultItem list ) {
			this.key = list.getUuid();
			this.displayName = list.getName();
			this.location = list.getServerName();
		}

		public UUID getKey() {
			return key;
		}

		public String getDisplayName() {
			return displayName;
		}

		/** The server name of the replica. */
		public String getLocation() {
			return location;
		}
	}

	/** The replicas of vault: its active lists that name a server, but those taken off its track view. */
	public static Target[] of( SyncVault vault ) {
		ArrayList<Target> found = new ArrayList<>();
		if( vault != null )
			for( VaultItem list : vault.getLists() )
				if( list != null && list.isActive() && list.getServerName() != null && ! list.getServerName().isEmpty() && ! vault.getLink( list.getUuid() ).isTaken() )
					found.add( new Target( list ) );
		return found.toArray( new Target[found.size()] );
	}

	private Replication() {
	}
}
