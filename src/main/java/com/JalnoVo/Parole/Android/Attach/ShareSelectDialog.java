/*
 * Shows a dialog listing the apps that can send or view an attachment of the content kind chosen
 * in a spinner. Picking a kind saves it in the settings and restarts a ShareLoader. That loader
 * runs sendLoader, which queries the package manager for SEND and VIEW handlers, then rankLoader,
 * which ranks apps from the saved recent list and sorts. Tapping a row records the choice, moves
 * its component to the front of the saved list and dismisses the dialog. createIntent then builds
 * the intent for the loaded kind and aims it at that component.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.ArrayShadowList;
import core.app.threads.Step;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareSelectDialog extends Dialog {
	/**
	 * Ranked targets (rank >= 0) come first by ascending rank, then unranked ones by component
	 * name ignoring case. Example: ranks 2, -1, 0 sort as 0, 2, -1.
	 */
	protected static final Comparator<ShareTarget> TARGET_ORDER=new Comparator<ShareTarget>(){
		@Override
		public int compare(ShareTarget o1, ShareTarget o2) {
			if (o1.rank>=0) {
				if (o2.rank < 0) return -1;
				return o1.rank-o2.rank;
			}
			if (o2.rank >= 0) return 1;
			return o1.componentName.compareToIgnoreCase(o2.componentName);
		}
	};

	private ShareLoader<ShareTarget> targetLoader;
	/**
	 * kind follows the spinner; sharedKind is copied from it when loading starts, so createIntent
	 * uses the kind the listed targets were queried for.
	 */
	private int kind,sharedKind;
	private LazyListView list;
	private Spinner kindSpinner;
	/**
	 * Null until a row is tapped, and createIntent returns null while it is.
	 */
	private ShareTarget selected;

	private ArrayShadowList<ShareTarget> targets =new ArrayShadowList<ShareTarget>();
	private PackageManager packageManager;
	private Resources resources;
    private AnhangProvider.Attachment intentFactory;
	public final DialogManager activityHost;

	public ShareSelectDialog(DialogManager parent, AnhangProvider.Attachment intentFactory){
		super(parent.getThemedContext(), R.style.ShareSelectTheme);
		this.activityHost =parent;
		setContentView(R.layout.sharewith_select_dialog);
		setTitle(R.string.txt_shareTitle);
		packageManager=parent.activity.getPackageManager();
		this.intentFactory =intentFactory;
		resources=parent.activity.getResources();
		list=(LazyListView)findViewById(R.id.ssd_apps);
		findViewById(R.id.ssd_root);
		kindSpinner=(Spinner)findViewById(R.id.ssd_kind);
		// Liste der Inhaltstypen
		CharSequence[] data=getContext().getResources().getTextArray(R.array.share_kind);
		// Both the collapsed view and the dropdown rows get black text, whatever the dialog theme.
		ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>(getContext(),android.R.layout.simple_spinner_item,data){
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view=super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView)
					((TextView)view).setTextColor(Color.BLACK);
				return view;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=super.getView(position, convertView, parent);
				if (view instanceof TextView)
					((TextView)view).setTextColor(Color.BLACK);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		kindSpinner.setAdapter(adapter);
		kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// neuer Typ
				kind=position;
				ParoleSettings.instance.shareKind.setValue(position);
				targetLoader.start();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// letzte Auswahl wählen
		kind= ParoleSettings.instance.shareKind.getValue();
		kindSpinner.setSelection(kind);

		LazyListAdapter<ShareTarget,ShareRowView> shareList = new ShareAdapter();
		list.setItems(shareList);
		shareList.setSource(targets);

		targetLoader = new ShareLoader<ShareTarget>(targets) {
			@Override
			protected void onFinished() {
				ShareSelectDialog.this.list.post(new Runnable() {
					@Override
					public void run() {
						ShareSelectDialog.this.list.setShowLeere(false);
					}
				});
			}
			@Override
			protected Step createTask() {
				return sendLoader;
			}
		};
		targetLoader.start();
	}
	public int getKind() {
		return kind;
	}
    /**
     * Keeps the saved list most-recent-first. A name not present is inserted at index 0, one
     * already at index 0 stays, and any other is moved to the front. Example: [A,B,C], choosing C
     * gives [C,A,B].
     */
    private void choose(ShareTarget target) {
		selected=target;
		/* Spitzenliste */
		ArrayList<String> shareApps= ParoleSettings.instance.shareApps.getValue();
		if (shareApps==null) {
			shareApps=new ArrayList<String>();
			shareApps.add(target.componentName);
		} else {
			int pos=shareApps.indexOf(target.componentName);
			if (pos>0) {
				shareApps.remove(pos);
				shareApps.add(0, target.componentName);
			} else if (pos<0) {
				shareApps.add(0, target.componentName);
			}
		}
		ParoleSettings.instance.shareApps.setValue(shareApps);
        dismiss();
	}
	/**
	 * Builds the intent for sharedKind and the chosen target's action, then applyTo sets that
	 * target's component and action on it.
	 */
	public Intent createIntent() {
		if (selected==null) return null;
		Intent intent=intentFactory.buildIntent(sharedKind,selected.action,true);
		selected.applyTo(intent);
		return intent;
	}
	/*--------------- Kanditat in der Liste -------------*/
	private class ShareTarget {
		/**
		 * -1 means not in the saved list; rankLoader replaces it with the index there.
		 */
		public int rank=-1;
		public String componentName,packageLabel;
		public CharSequence title;
		public Drawable iconDrawable;
		private String action;

		public ShareTarget(ResolveInfo info, String action) {
			this.action=action;
			// If the activity label equals its class name, the application label is shown instead.
			packageLabel=info.activityInfo.loadLabel(packageManager).toString();
			if (StringUtils.equal(packageLabel, info.activityInfo.name))
				packageLabel=info.activityInfo.applicationInfo.loadLabel(packageManager).toString();
			iconDrawable=info.activityInfo.loadIcon(packageManager);
			componentName=new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString();
			// Title is a SEND or VIEW prefix, a space, then the label; the bold span starts at pos
			// and covers only the label.
			SpannableStringBuilder stringBuilder=new SpannableStringBuilder();
			if (Intent.ACTION_SEND.equals(action))
				stringBuilder.append(resources.getString(R.string.txt_shareSend));
			else if (Intent.ACTION_VIEW.equals(action))
				stringBuilder.append(resources.getString(R.string.txt_shareView));
			if (stringBuilder.length()>0)
				stringBuilder.append(' ');
			int pos=stringBuilder.length();
			stringBuilder.append(packageLabel);
			stringBuilder.setSpan(new StyleSpan(Typeface.BOLD),pos,pos+packageLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			title=stringBuilder;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ShareTarget)) return false;
			ShareTarget other=(ShareTarget)o;
			return StringUtils.equal(componentName, other.componentName) && StringUtils.equal(action, other.action);
		}
		public void applyTo(Intent intent) {
			if (intent==null) return;
			intent.setComponent(ComponentName.unflattenFromString(componentName));
			intent.setAction(action);
		}
	}
	/*-------------- Laden der Kandidaten ------------*/
	private final Step sendLoader=new Step() {

		@Override
		public Step next() {
			// Reads kind once per load, so both queries and the later createIntent use the same
			// value.
			sharedKind=kind;
			Intent intent=intentFactory.buildIntent(sharedKind,Intent.ACTION_SEND,true);
			addIntentTargets(intent,false);
			intent=intentFactory.buildIntent(sharedKind,Intent.ACTION_VIEW,false);
			// VIEW handlers are added only when their component is not already listed from SEND,
			// so an app handling both appears once, as SEND.
			addIntentTargets(intent,true);
			return rankLoader;
		}
		private void addIntentTargets(Intent intent, boolean rightUp) {
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
			List<ResolveInfo> infos=packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
			for (ResolveInfo info: infos) {
				ShareTarget target=new ShareTarget(info,intent.getAction());
				addTarget(target,rightUp);
			}
		}
		private void addTarget(ShareTarget target, boolean rightUp) {
			// Targets with an empty label are dropped.
			if (StringUtils.isEmpty(target.packageLabel)) return;
			if (rightUp) {
				// nur ergänzen, wenn nicht schon da!
				for (ShareTarget target2: targetLoader.list)
					if (StringUtils.equal(target2.componentName,target.componentName)) return;
			}
			targetLoader.list.add(target);
		}

	};
	private final Step rankLoader=new Step() {
		@Override
		public Step next() {
			// gemerkte Liste übernehmen
			ArrayList<String> apps= ParoleSettings.instance.shareApps.getValue();
			applyRanking(apps);
			// Sorting must follow applyRanking, because TARGET_ORDER reads rank.
			Collections.sort(targetLoader.list, TARGET_ORDER);
			return null;
		}
		// Rank equals position in the saved list, so the latest choice gets 0; saved names that
		// match no target are skipped.
		private void applyRanking(ArrayList<String> apps) {
			if (apps==null) return;
			int rank=0;
			for (String component: apps) {
				setRank(component, rank);
				rank++;
			}
		}
		private void setRank(String component, int tank) {
			// wenn in Targetliste enthalten, dann Rang setzen
			for (ShareTarget target: targetLoader.list) {
				if (StringUtils.equal(component,target.componentName))
					target.rank=tank;
			}
		}
	};
	/**
	 * Zeichnen einer Zeile
	 */
	private class ShareRowView extends LinearLayout {
		TextView label;
		ImageView icon;
		MeasureSpecs helper=new MeasureSpecs();
		private ShareTarget target;
		
		public ShareRowView() {
			super(activityHost.activity);
			activityHost.activity.getLayoutInflater().inflate(R.layout.sharewith_select_line,this,true);
			icon=(ImageView)findViewById(R.id.ssd_appIcon);
			label=(TextView)findViewById(R.id.ssd_appLabel);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// target is whatever bind set last, so a reused row reports its current item.
					choose(target);
				}
			});
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			helper.setSpecs(widthMeasureSpec, widthMeasureSpec);
			if (helper.heightSpec.getSize()>0)
				icon.measure(heightMeasureSpec, heightMeasureSpec);
		}
		public void bind(ShareTarget target) {
			this.target=target;
			// A null target leaves the previous icon and label in place.
			if (this.target==null) return;
            icon.setImageDrawable(this.target.iconDrawable);
			label.setText(this.target.title);
		}
        public ShareTarget getTarget() {
            return target;
        }
    }
	/** Container für Zeilen aus ShareTargets */
	private class ShareAdapter extends LazyListAdapter<ShareTarget,ShareRowView> {

        @Override
        protected ShareTarget getItem(ShareRowView view) {
            // The adapter reads the item back from the row, where bind stored it.
            return view.getTarget();
        }

        @Override
		protected void bind(ShareRowView view, ShareTarget newObj) {
            view.bind(newObj);
		}

        @Override
		protected ShareRowView createView(ShareTarget group) {
			// Each row inflates the same line layout that getLayoutId reports.
			return new ShareRowView();
		}
        @Override
		protected int getLayoutId(ShareTarget newObj) {
			return R.layout.sharewith_select_line;
		}
    }
}
