package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailFilter;
import com.JalnoVo.Parole.SearchLoader;
import com.JalnoVo.Video.R;

/**
 * The mail of the vault: the conversations and mail folders below the mail boxes node it is
 * called with (slot 28), newest state on each resume; a row opens its mail, the menu starts a new
 * mail or a search.
 */
public class ActivityMailMain extends ActivityMailList {
	private SearchLoader model;

	/**
	 * The rows listed; all conversations and mail folders.
	 */
	protected MailFilter getFilter() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (currentKnoten == null || isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_mail_local);
		emptyView.setText(R.string.ams_leer);
		showMenuItem(R.menu.activity_mail_thread);
		new MenuBinder().bindFile().bindHelp();
		new MenuActions().addExecuteItem().addMarkAllReadItem();
		menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return ParoleActivity.settings.allowEdit;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				return addKnoten(currentKnoten);
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				startCall(ActivityMailSuche.class, currentKnoten);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		model = null;
	}

	@Override
	protected void onResumeHook() {
		model = new SearchLoader(currentKnoten);
		setSelectionRefresher(model);
		MailRowAdapter adapter = new MailRowAdapter();
		adapter.setSource(model.getItems());
		listView.setItems(adapter);
		model.setFilter(getFilter());
		emptyView.setVisibility(model.getItems().isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class MailRow extends ClickableMailListItem {
		MailRow() {
			super(ActivityMailMain.this, R.layout.mail_zeile);
		}
	}

	private class MailRowAdapter extends LazyListAdapter<Knoten, MailRow> {
		@Override
		protected MailRow createView(Knoten mail) {
			return new MailRow();
		}

		@Override
		protected void bind(MailRow view, Knoten mail) {
			view.setKnoten(mail);
		}

		@Override
		protected Knoten getItem(MailRow view) {
			return view.getKnoten();
		}

		@Override
		protected int getLayoutId(Knoten mail) {
			return R.layout.mail_zeile;
		}
	}
}
