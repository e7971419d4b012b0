package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.View;

import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailFilter;
import com.JalnoVo.Parole.SearchLoader;
import com.JalnoVo.Video.R;

/**
 * The unread conversations and mail folders below the mail boxes node it is called with; a row
 * opens its mail, and the list is loaded again on each resume.
 */
public class ActivityMailUnread extends ActivityMailList {
	private SearchLoader model;

	private static final MailFilter unread = new MailFilter() {
		@Override
		public boolean accepts(Knoten node, boolean deep) {
			return node != null && node.isUnread();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (currentKnoten == null || isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_mail_suche);
		emptyView.setText(R.string.ams_leer);
		emptyView.setVisibility(View.VISIBLE);
		showMenuItem(R.menu.activity_mail_suche);
		new MenuActions().addMarkAllReadItem();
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
		UnreadAdapter adapter = new UnreadAdapter();
		adapter.setSource(model.getItems());
		listView.setItems(adapter);
		model.setFilter(unread);
		emptyView.setVisibility(model.getItems().isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class UnreadRow extends ClickableMailListItem {
		UnreadRow() {
			super(ActivityMailUnread.this, R.layout.mail_zeile);
		}
	}

	private class UnreadAdapter extends LazyListAdapter<Knoten, UnreadRow> {
		@Override
		protected UnreadRow createView(Knoten mail) {
			return new UnreadRow();
		}

		@Override
		protected void bind(UnreadRow view, Knoten mail) {
			view.setKnoten(mail);
		}

		@Override
		protected Knoten getItem(UnreadRow view) {
			return view.getKnoten();
		}

		@Override
		protected int getLayoutId(Knoten mail) {
			return R.layout.mail_zeile;
		}
	}
}
