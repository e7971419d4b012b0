/*
 * Copies the bound record into a category and then offers an undo dialog whose undo action opens
 * the new copy in ActivityEasyKnotenEdit. If slot 1 of the record's vault is already a category,
 * the copy is made and shown at once. Otherwise a PickTask opens ActivityEasyList so the user can
 * choose a category. A copy made from the picker is only stored and flagged, so commitPending must
 * be called later to show its dialog.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.content.res.Resources;

import com.JalnoVo.Android.Tools.UndoDialogFragment;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

public class KnotenActionHelper {
	private final ParoleActivity activity;
	private final Knoten knoten;
	/**
	 * The most recent copy made by duplicate. It is kept so that commitPending can show it after
	 * the picker has returned.
	 */
	private Knoten pendingKnoten;
	private boolean pendingCommit;

	public KnotenActionHelper(ParoleActivity activity, Knoten knoten) {
		this.activity = activity;
		this.knoten = knoten;
	}

	private Resources getResources() {
		return activity.getResources();
	}

	public boolean isValid() {
		return activity != null && knoten != null && knoten.exists();
	}

	/**
	 * The dialog is shown at most once for each deferred copy, because the flag is cleared whether
	 * or not it was set.
	 */
	public void commitPending() {
		if (pendingCommit) {
			showCreatedDialog(pendingKnoten);
		}
		pendingCommit = false;
	}

	public void showCreatedDialog(final Knoten newObject) {
		// Null objects and objects whose isNew is false get no dialog.
		if (newObject == null || !newObject.isNew()) return;
		final UndoDialogFragment eulaFragment = new UndoDialogFragment();
		eulaFragment.setMessage(getResources().getString(R.string.aek_msgRecordCreated));
		eulaFragment.setLayoutId(R.layout.show_record_dialog);
		eulaFragment.setListener(new UndoDialogFragment.UndoListener() {
			@Override
			public void onUndo() {
				ParoleActivity.startCall(activity, ActivityEasyKnotenEdit.class, newObject);
			}

			@Override
			public void onTimeout() {
			}
		});
		eulaFragment.show(activity);
	}

	/**
	 * Returns false without copying when there is no source record or when idx is not a category.
	 * The copy goes under idx at Placement.Hinten, and it takes the source title if its own title
	 * is empty after copyFrom.
	 */
	private boolean duplicate(Knoten idx, boolean firstTime) {
		boolean ret = false;
		if (knoten == null) return ret;
		if (CardFactory.isCategory(idx)) {
			Knoten newKn = new Knoten(idx, Placement.Hinten);
			newKn.copyFrom(knoten);
			if (StringUtils.isEmpty(newKn.getTitle())) {
				String name = knoten.getTitle();
				newKn.setTitle(name);
			}
			pendingKnoten = newKn;
			ret = true;
			if (firstTime) {
				showCreatedDialog(newKn);
			} else {
				pendingCommit= true;
			}
		}
		return ret;
	}

	/**
	 * Returns this only when the picker was started, so the caller can keep the helper for
	 * commitPending. Every other path returns null, including the path that copies at once.
	 */
	public KnotenActionHelper chooseCategory() {
		if (!isValid()) return null;
		SyncVault folder = knoten.getVault();
		if (folder == null) return null;
		Knoten prf = folder.getSlot(1);
		if (prf == null) return null;
		if (CardFactory.isCategory(prf)) {
			duplicate(prf,true);
			return null;
		}
		PickTask task = new PickTask() {
			@Override
			protected void onInit(boolean stillThere) {
				if (stillThere && item != null) {
					duplicate(item,false);
				}
			}

			@Override
			public String describe() {
				return KnotenActionHelper.this.getResources().getString(R.string.task_selectKategorie);
			}

			@Override
			protected boolean acceptsItem(Knoten item) {
				// Every item is accepted, but only a category is stored as item and passed to
				// init(true). onInit then copies into item with the dialog deferred.
				if (CardFactory.isCategory(item)) {
					this.item = item;
					init(true);
				}
				return true;
			}
		};
		ParoleActivity.startCall(activity, ActivityEasyList.class, task);
		return this;
	}
}
