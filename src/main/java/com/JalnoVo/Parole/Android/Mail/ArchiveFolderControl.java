/*
 * Lists archive folders in a lazy list and opens a FolderListView session only while the fragment
 * is both resumed and visible. setSelectedFolder records a pending folder and closes the current
 * session; refreshPending then opens a new one once every condition holds. The selected folder is
 * kept as a reference in folderCache, which FolderSelector writes and the item views read to set
 * their selected state. Row size is saved through ListSizeSaver, and the add button dispatches
 * through the static dialogLauncher.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.graphics.RgbColor;
import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazyScrollItem;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.FolderListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class ArchiveFolderControl extends Fragment {
	private View rootView;
	private LazyListView folderList;
	/**
	 * Package-visible so ListSizeSaver can read the current base item size.
	 */
	LazyListView.ScalingUnitResizer listResizer;
	private FolderAdapter folderAdapter;
	private View addButton;
	private LazyListView.Selector folderSelector;
	/**
	 * Package-visible because FolderSelector records a selection only while this is non-null.
	 */
	BaseListView activeSelection;
	private boolean visible;
	private boolean resumed;
	/**
	 * Survives sessions being closed, so refreshPending can reopen the requested folder later.
	 */
	private ObjectDomain.Ref<Knoten> pendingFolder;
	ObjectDomain.Ref<Knoten> folderCache;

	/**
	 * Returns null when no document is loaded, otherwise the factory's folder of kind 34.
	 */
	private Knoten getDefaultFolder() {
		SyncVault vault=BaumHandler.instance.document;
		if (vault==null) return null;
		CardFactory factory=new CardFactory(vault);
		return factory.findByKind(34);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.archive_folder_control, container, false);
		folderList = (LazyListView) rootView.findViewById(R.id.afc_felderList);

		listResizer = new ListSizeSaver(this, Objects.requireNonNull(folderList), 50f, 250f, true);
		int v=ParoleSettings.instance.zeileSizeArchiveFolder.getValue();
		// Only a positive saved size is applied; zero or less keeps the resizer's own default.
		if (v>0) listResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeArchiveFolder.getValue());
		folderList.setUnitResizer(listResizer);

		folderSelector = new FolderSelector(this, Objects.requireNonNull(folderList));
		folderList.setSelector(folderSelector);
		folderAdapter = new FolderAdapter();
		folderList.setItems(folderAdapter);

		addButton=rootView.findViewById(R.id.afc_btnAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passes the root view with a null payload to whatever handlers dialogLauncher
				// holds.
				dialogLauncher.dispatch(rootView,null);
			}
		});

		// fading edge in the archive colour blended with the theme background
		RgbColor archiveColor=RgbColor.of(getResources().getColor(R.color.ms_archive));
		// colorBackground falls back to 0 if the theme lacks it, and recycle releases the
		// TypedArray once the colour is read.
		TypedArray ta=getActivity().getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		RgbColor background=RgbColor.of(ta.getColor(0,0));
		ta.recycle();
		RgbColor fadeColor=archiveColor.blend(background);
		folderList.setFadingEdgeColor(fadeColor.toArgb());
		return rootView;
	}


	@Override public void onDestroy() {
		super.onDestroy();
		resumed=false;
		setActiveSession(null);
	}

	@Override public void onPause() {
		super.onPause();
		resumed=false;
		// Pausing closes the session, so none stays open outside the resumed state.
		setActiveSession(null);
	}

	@Override public void onResume() {
		super.onResume();
		resumed=true;
		refreshPending();
	}

	private void refreshPending() {
		// Opens a session only when none is active, the fragment is resumed and visible, and the
		// pending reference still resolves.
		if (activeSelection!=null) return;
		if (!resumed) return;
		if (!visible) return;
		Knoten folder = ObjectDomain.resolve(pendingFolder);
		if (folder==null) return;
		applySelection();
		setActiveSession(new FolderListView(folder));
	}

	/**
	 * When folderCache is not the default folder, it is reset to the default; when it already is,
	 * it is kept. Either way the cache ends up referring to the default folder, or to nothing if
	 * none is found.
	 */
	private void applySelection() {
		Knoten cache;
		if (!hasDefaultFolder()) {
			cache = getDefaultFolder();
			folderCache=ObjectDomain.refOf(cache);
		} else
			cache=ObjectDomain.resolve(folderCache);
		folderSelector.setValue(cache);
	}

	public void setVisible(boolean visibility) {
		// A repeated value does nothing; becoming visible while resumed tries to open the pending
		// folder, and any other change closes the session.
		if (visibility==visible) return;
		visible=visibility;
		if (visible&&resumed)
			refreshPending();
		else
			setActiveSession(null);
	}

	/**
	 * Passing the current session does nothing; null releases and resets the previous session and
	 * clears the selector, and a new session feeds its items to the adapter and refreshes.
	 */
	private void setActiveSession(BaseListView session) {
		BaseListView previous=activeSelection;
		if (previous==session) return;
		if (session==null) {
			previous.release();
			activeSelection=null;
			folderSelector.setValue(null);
			if (previous!=null)
				previous.reset();
		} else {
			activeSelection=session;
			applySelection();
			folderSelector.setValue(ObjectDomain.resolve(folderCache));
			folderAdapter.setSource(activeSelection.getItems());
			activeSelection.refresh();
		}
	}

	/**
	 * True only when a document, its default folder and the cached folder all exist, and the
	 * cached folder is that same object.
	 */
	private boolean hasDefaultFolder() {
		SyncVault vault=BaumHandler.instance.document;
		if (vault==null) return false;
		CardFactory factory=new CardFactory(vault);
		Knoten dft = factory.findByKind(34);
		if (dft==null) return false;
		Knoten cached = ObjectDomain.resolve(folderCache);
		if (cached==null) return false;
		return cached == dft;
	}

	public Knoten getSelectedFolder() {
		return ObjectDomain.resolve(folderCache);
	}

	public void setSelectedFolder(Knoten selection) {
		// Asking for the already pending folder returns early, leaving the open session alone.
		if (ObjectDomain.refersTo(selection,pendingFolder))
			return;
		pendingFolder=ObjectDomain.refOf(selection);
		// Closes the active session so refreshPending can open the new folder.
		setActiveSession(null);
		refreshPending();
	}

	public void refreshFolders(boolean force) {
		// Refreshes the open session if there is one, then reapplies the default-folder selection.
		if (activeSelection!= null) activeSelection.refresh();
		applySelection();
	}

	private class FolderAdapter extends LazyListAdapter<Knoten,FolderItemView> {

		@Override protected FolderItemView createView(Knoten data) {
			return new FolderItemView();
		}
		@Override protected int getLayoutId(Knoten item) {
			return R.layout.archive_folder;
		}
		@Override protected Knoten getItem(FolderItemView view) {
			return view.getFolder();
		}
		@Override protected void bind(FolderItemView view, Knoten data) {
			view.setFolder(data);
		}
	}


	/**
	 * Inflating into this view does not trigger onFinishInflate for it, so the constructor calls
	 * it to find nameView.
	 */
	private class FolderItemView extends LinearLayout implements LazySelectable, LazyScrollItem {
		private Knoten folder;
		private TextView nameView;

		private String getFolderName() {
			return folder==null?null:folder.getName();
		}

		private boolean isSelectedFolder() {
			// False for a missing folder or an empty cache; otherwise it is true when the cache
			// refers to this folder.
			return folder==null||ObjectDomain.isEmptyRef(folderCache)?false:ObjectDomain.refersTo(folder,folderCache);
		}

		private void updateSelected() {
			setSelected(isSelectedFolder());
		}

		public FolderItemView() {
			super(getActivity());
			getActivity().getLayoutInflater().inflate(R.layout.archive_folder,this);
			onFinishInflate();
		}
		public Knoten getFolder() {
			return folder;
		}


		@Override protected void onFinishInflate() {
			super.onFinishInflate();
			nameView = (TextView) findViewById(R.id.afc_folderName);
		}
		@Override public void setScroll(int pos) {
		}

		/**
		 * The passed value is ignored: the selected state always comes from folderCache.
		 */
		@Override public void setLazySelected(boolean value) {
			updateSelected();
		}
		public void setFolder(Knoten data) {
			// Rebinding the same object skips the text refresh.
			if (folder == data) return;
			folder = data;
			refresh(true);
			updateSelected();
		}
		@Override public void refresh(boolean async) {
			nameView.setText(getFolderName());
			updateSelected();

		}
		@Override public float applyScroll(float delta) {
			return 0f;
		}
	}







	/**
	 * Handlers of the panel that shows this fragment; the add button's event is accepted by the
	 * panel of its activity.
	 */
	public static final AcceptEvent acceptEvent=new AcceptEvent();

	/**
	 * Starts out as acceptEvent; the add button dispatches through this field, so reassigning it
	 * changes who receives those clicks.
	 */
	public static ClickHandlerList<Object> dialogLauncher=acceptEvent;

	public static class AcceptEvent extends ClickHandlerList<Object> {
		/** Registers for the panel view; onAccept runs for an event from the panel's activity. */
		public abstract class PanelCallback extends ClickHandler {
			public PanelCallback(View panel) {
				super(panel);
			}

			/**
			 * Forwards each click to onAccept, whose result becomes the click's result.
			 */
			@Override public boolean onClick(Object selected) {
				return onAccept(selected);
			}

			public abstract boolean onAccept(Object selected);
		}
	}



}
