/*
 * Lists the stored records of the current master's record store and offers menu actions that
 * create, replace or prune tokens. TokenAdapter reads the entries from currentMaster and reloads
 * them on resume, when content is shown, after list clicks routed through TokenRefreshHandler, and
 * after background token work. Most menu actions start ActivityCreateToken with a different start
 * argument. The recover action gathers existing records, asks whether to drop them, then runs
 * deleteTokens. deleteTokens creates one new token, may register it as a recover token, and
 * invalidates the chosen records.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.hydrate.Timestamp;
import app.hydrate.WrappedList;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Verwalten von Token
 */
public class ActivityManageToken extends ParoleActivity {

	/**
	 * Adapter over the record bindings of the current master; entries is never null once
	 * loadEntries has run, so the count and position lookups need no null check.
	 */
	class TokenAdapter extends BaseAdapter implements ListAdapter {

		/**
		 * The entries shown in the list
		 */
		private WrappedList<RecordStore.RecordBinding> entries;

		/**
		 * The empty view is not updated here; onCreate hides it and the first reload from onResume
		 * sets its real visibility.
		 */
		public TokenAdapter() {
			loadEntries();
		}

		private void updateEmptyView() {
			// Shows the empty view only when there are no entries; the null check covers the case
			// where the view has not been looked up yet.
			if (emptyView != null) emptyView.setVisibility(entries.size() > 0 ? View.GONE : View.VISIBLE);
		}

		private void loadEntries() {
			// A missing master or record store yields null, which is replaced by an empty list so
			// an empty screen still works.
			entries = fetchEntries();
			if (entries == null) {
				entries = new WrappedList<>();
			}
		}

		/**
		 * Reads the entries of the current master.
		 * @return the entries, or null if there is no master or no record store
		 */
		WrappedList<RecordStore.RecordBinding> fetchEntries() {
			if (currentMaster == null) {
				return null;
			}
			RecordStore records = currentMaster.getRecordStore();
			if (records != null) {
				return records.getEntries();
			}
			return null;
		}

		/**
		 * Re-reads the entries, toggles the empty view and tells the ListView to redraw; every
		 * refresh path in this screen goes through here.
		 */
		public void reload() {
			loadEntries();
			updateEmptyView();
			super.notifyDataSetChanged();
		}

		/**
		 * Returns true only when pruneExpired removed something, and reloads the list only in that
		 * case; without a master or record store nothing is pruned and false is returned.
		 */
		public boolean refreshIfChanged() {
			if (currentMaster == null) {
				return false;
			}
			RecordStore records = currentMaster.getRecordStore();
			if (records == null) {
				return false;
			}
			boolean didPrune = records.pruneExpired();
			if (didPrune) {
				reload();
			}
			return didPrune;
		}
		
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return getToken(position);
		}

		@Override
		public long getItemId(int position) {
			// The record's object id serves as the stable row id.
			return entries.get(position).getObjectId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a TokenLineView; any other view type is
			// discarded and a new line is built.
			TokenLineView view = convertView instanceof TokenLineView ? (TokenLineView)convertView : new TokenLineView(ActivityManageToken.this);
			view.setToken(entries.get(position));
			return view;
		}

		/**
		 * Liefert das Token an der Position.
		 * @param position die Position in der Liste
		 * @return das Token oder null
		 */
		private RecordStore.StoredRecord getToken(int position) {
			// Any exception from syncRecord is swallowed, so getItem returns null for a record
			// that cannot be read.
			try { return entries.get(position).syncRecord(); } catch(Exception ignore) { return null; }
		}
	}

	/**
	 * The display of all token values
	 */
	private ListView tokenList;
	private View emptyView;

	/**
	 * The data adapter, that adds token descriptors as list elements to the list view
	 */
	TokenAdapter adapter;
	
	/**
	 * Provide menu settings
	 */
	private void setupMenu() {
		// Every controller below decides enablement from the current master on each query, so
		// items follow state changes without being rebound.
		showMenuItem(R.menu.activity_manage_token);
		
		ParoleActivity.MenuBinder m = new ParoleActivity.MenuBinder();
		m.bindFile();
		m.bindHelp();
		menuHelper.addMenuListener(R.id.menuItem_token_repl, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
                return currentMaster != null
                        && currentMaster.getActiveList() != null
                        && settings.syncOnExit;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				// Replacing needs a master with an active list and syncOnExit; the start argument
				// 1 chooses the mode of ActivityCreateToken.
				startCall(ActivityCreateToken.class, new ActivityCreateToken.StartArgs((byte) 1) );
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_token_recover, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
                return currentMaster != null
                        && currentMaster.getActiveList() != null
                        && settings.syncOnExit;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				confirmRecover();
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_token_mail, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				// The mail and permanent actions need a master whose operations report a
				// credential, plus syncOnExit.
				return currentMaster != null
						&& currentMaster.operations.hasCredential()
						&& settings.syncOnExit;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				startCall(ActivityCreateToken.class, new ActivityCreateToken.StartArgs((byte) 2) );
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_token_perma, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return currentMaster != null
						&& currentMaster.operations.hasCredential()
						&& settings.syncOnExit;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				startCall(ActivityCreateMailIdentity.class, null);
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_token_konto, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (currentMaster == null) {
					return false;
				}
				Note card = currentMaster.findSelectedNote();
				// Enabled only when the selected note carries flag 16.
				return card != null && card.hasFlag(16);				
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				startCall(ActivityCreateToken.class, new ActivityCreateToken.StartArgs((byte) 3) );
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_token_clearExpired, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				// Reads adapter.isEmpty, so setupMenu must run after the adapter is created in
				// onCreate.
				return currentMaster != null 
						&& settings.syncOnExit
				        && !adapter.isEmpty();
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				adapter.refreshIfChanged();
				return true;
			}
		});
	}
	
	/**
	 * Anmelden der Klick Handler.
	 */
	private void initTokenList() {
		// The handler is not kept in a field; it is built as an inner ClickHandler of
		// TokenLineView.tokenListeners, and requireNonNull throws if that list is not set.
		new TokenRefreshHandler(this, Objects.requireNonNull(TokenLineView.tokenListeners), tokenList);
	}

	/**
	 * Creates a new recover token and offers to delete the old recover tokens
	 */
	private void confirmRecover() {
		// Without a master or record store there is nothing to offer, and no token is created.
		WrappedList<RecordStore.RecordBinding> list = adapter.fetchEntries();
		if (list == null) {
			return;
		}
		final ArrayList<RecordStore.StoredRecord> tokens = new ArrayList<>();
		for (RecordStore.RecordBinding tmp : list) {
			RecordStore.StoredRecord entry = tmp.syncRecord();
			// Only readable records of type 1 whose owner is valid are candidates for removal.
			if (entry == null || entry.getType() != 1 || !entry.isOwnerValid()) {
				continue;
			}
			tokens.add(entry);
		}
		if (tokens.size() < 1) {
			// With no candidates the new token is created directly, without asking.
			deleteTokens(null);
			return;
		}
		// Yes deletes the collected records, No only creates the new token; cancelling the dialog
		// does neither, so no token is created.
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setMessage(R.string.amt_msg_delete_Old)
			.setPositiveButton(R.string.amt_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteTokens(tokens);
				}} 
			).setNegativeButton(R.string.amt_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteTokens(null);
				}} 
			).create().show();
	}
	
	@Override
	protected void onCallResult(CallResult result) {
		super.onCallResult(result);
		// This screen needs a synced master, so it closes when the complete sync was left while
		// the file still waits for it.
		if (result.target == ActivityCompleteSync.class && currentMaster != null && currentMaster.hasPendingFlag())
			finish();
	}
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.activity_manage_token);
		emptyView = findViewById(R.id.amt_leer);
		tokenList = findViewById(R.id.amt_tokenList);
		adapter = new TokenAdapter();
		tokenList.setAdapter(adapter);
		// Hidden until the first reload knows whether the list is empty.
		emptyView.setVisibility(View.GONE);
		
		setupMenu();
		
		initTokenList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A finishing screen, for example one closed from onCallResult, skips the reload.
		if(isFinishing()) {
			return;
		}
		setTitle(R.string.amt_header);
		new DialogActivity.IconController().setIconResource(R.drawable.btn_managetoken);
		adapter.reload();
	}

	@Override
	protected void onContentShown(boolean busy) {
		super.onContentShown(busy);
		adapter.reload();
	}
	
	/**
	 * Erzeugt ein neues Recover-Token und loescht die uebergebenen Token
	 */
	private void deleteTokens(final ArrayList<RecordStore.StoredRecord> list) {
		// doWork fills the three fields and onAutoDismiss reads them to decide the user feedback
		// and the refresh.
		new ReportTask(menuHelper, R.string.act_taskCreate) {
			private boolean added;
			private boolean notifyRecover;
			private String token;
			
			@Override
			protected void onAutoDismiss() {
				if (notifyRecover) {
					Toast.makeText(ActivityManageToken.this, R.string.amt_msg_added_recover_to_master, Toast.LENGTH_SHORT).show();
				}
				// A created token changed the record store, so the entries are read again; if only
				// invalidation happened, a redraw of the current entries is requested.
				if (token != null) {
					adapter.reload();
				}
				if (added) {
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			protected void doWork() {
				if (currentMaster == null) {
					return;
				}
				VaultItem store = currentMaster.getActiveList();
				if (store == null) {
					return; 
				}
				TokenCreator creator = new TokenCreator(store);
				// The token is created with the maximum timestamp and maximum count; a null result
				// posts an error and skips the recover registration and invalidation.
				token = creator.createToken(Timestamp.MAX, Integer.MAX_VALUE, (byte) 2);
				if (token == null) {
					TaskManager.postError(R.string.act_error, null);
					return;
				}
				// The new token is registered as a recover token unless recover is disabled in the
				// settings; notifyRecover is set only if registration succeeds.
				if (!ParoleActivity.settings.isRecoverDisabled()) {
					if (new ParoleActivity.MasterSync().addRecoverToken(token)) {
						notifyRecover = true;
					}
				}
				if (list == null || list.size() < 1) {
					return;
				}
				for (RecordStore.StoredRecord entry : list) {
					// Each chosen record is invalidated by type and name; added turns true if at
					// least one call returns a non-null result.
					if (creator.invalidate(entry.getType(), entry.getName()) != null) {
						added = true;
					}
				}
			}
		}.start();
	}

}
