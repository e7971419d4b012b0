package com.JalnoVo.Parole.Android.Hilfe;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.ActivityTimer;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Parole.Android.DrawInformerView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Random;

import util.core.StringUtils;

/**
 * Fills info bar with quick info blocks.
 */
public class QuickInfoController implements InfoBar.OnSlotsChangedListener {

	private InfoBar infoBar;
	private ArrayList<QuickInfoSlot> slots = new ArrayList<QuickInfoSlot>();

	private ActivityTimer activityHelper;
	/** timer switching through views */
	private RefreshTimer timer = new RefreshTimer();
	/** random number generator */
	private Random random = new Random();

	/** help texts for views */
	private String[] preTexts;
	/** basic time interval for rotating views */
	private final int refreshMillis;
	private int cardIndex;

	/** currently active quick help card being filled/animated in */
	private QuickInfoCard card;
	/** html snippets that can be displayed - may be null */
	private ArrayList<QuickInfoLoader.Block> entries;
	/** string describing last loaded activity */
	private String activityKey;

	public QuickInfoController(ParoleActivity activity) {
		int halfTime = activity.getResources().getInteger(R.integer.qib_refreshHalbZeit);
		// Floored at 500 ms so a small resource value cannot make the timer spin.
		refreshMillis = Math.max(halfTime, 500);

		activityHelper = new ActivityTimer(activity, refreshMillis) {
			@Override
			public void fire() {
				timer.tick();
			}
		};
	}

	/** The screen is in front again: the cards rotate, the entries follow its current status. */
	public void onResume() {
		activityHelper.resume();
		if (entries == null || infoBar == null)
			return;
		refreshQuickInfo();
		for (QuickInfoSlot slot : slots)
			slot.refreshSlot();
	}

	/** The screen went to the background: the cards stop rotating. */
	public void onPause(boolean finishing) {
		activityHelper.pause();
	}

	/** The screen is hidden; when it finishes, the cards' pages are not kept loading. */
	public void onStop(boolean finishing) {
		activityHelper.pause();
		if (!finishing)
			return;
		for (QuickInfoSlot slot : slots)
			if (slot.slotCard != null)
				slot.slotCard.browser.stopLoading();
		if (card != null)
			card.browser.stopLoading();
	}

	/**
	 * Looks up the current activity.
	 * 
	 * @return current activity
	 */
	private ParoleActivity getActivity() {
		return (ParoleActivity) activityHelper.getActivity();
	}

	/**
	 * Refreshes the prefix of info slots.
	 */
	private void fillPreTexts() {
		DialogActivity dialogAct = getActivity();
		if (dialogAct == null)
			return;

		// load the texts shown before the slots
		preTexts = dialogAct.getResources().getStringArray(R.array.ib_preText);

		// eliminate empty strings and add an empty one if none are left
		ArrayList<String> filtered = new ArrayList<String>();
		for (int i = 0; i < preTexts.length; i++)
			if (!StringUtils.isEmpty(preTexts[i]))
				filtered.add(preTexts[i]);
		// Keeps at least one entry so preTexts[pos % length] never divides by zero.
		if (filtered.size() < 1)
			filtered.add("");

		// shuffle strings
		int count = filtered.size();
		// Each step moves a random entry from the first count positions to the end, 2*count times;
		// the size stays count.
		if (count > 1)
			for (int i = 0; i < 2 * count; i++)
				filtered.add(filtered.remove(random.nextInt(count)));

		// add activity name in debug mode
		if (ParoleActivity.appState.isDebugMode()) {
			String name = dialogAct.getClass().getName();
			int pkgPos = name.lastIndexOf(".");
			// For example a.b.Foo becomes "Foo (a.b)".
			if (pkgPos > 0)
				name = name.substring(pkgPos + 1) + " (" + name.substring(0, pkgPos) + ")";
			// Put first so slot 0 shows the class name in debug mode.
			filtered.add(0, name);
		}

		preTexts = filtered.toArray(new String[0]);
	}

	/**
	 * Loads the quickinfo index if needed. At the end calls back to main
	 * thread.
	 */
	private void loadQuickInfoAsync() {
		Thread loader = new Thread() {
			@Override
			public void run() {
				// The activity may be gone by the time the thread runs.
				ParoleActivity activity = getActivity();
				if (activity == null)
					return; // disposed while in this thread

				// make sure the web server is started and the quick infos are loaded
				WebServer host = activity.getNotifier();
				// The server must be running before its resources can be looked up for loading.
				host.ensureStarted();
				QuickInfoPage.loadFromApp(host.getServer());

				// back to UI thread
				infoBar.post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		};

		loader.start();
	}

	/**
	 * Loads another quick help card.
	 */
	private void rotateCard() {
		if (card == null) // ensure exists
			card = new QuickInfoCard();
		// Assumes at least one slot exists.
		card.block.setSlot(slots.get(0).slotPreBlock);
		card.loadNextEntry();
	}

	/**
	 * Reloads all entries and cards.
	 */
	private void refresh() {
		// Without premium or trial no cards are created and the bar keeps its pre texts.
		if (!ParoleActivity.isPremiumOrTrial())
			return;

		refreshQuickInfo();

		for (QuickInfoSlot slot : slots)
			slot.ensureCard();

		// A fresh rotating card replaces the old one; slot cards are kept.
		card = new QuickInfoCard();
		card.block.setSlot(slots.get(0).slotPreBlock);
		timer.reset();
	}

	private boolean isUiClass(Class<?> clazz) {
		if (clazz == null)
			return false;
		return Activity.class.isAssignableFrom(clazz) || Dialog.class.isAssignableFrom(clazz);
	}

	@Override
	public void onSlotsChanged(InfoBar source, int firstSlot, int slotCount) {
		if (infoBar == null) {
			infoBar = source;
			fillPreTexts();
		}

		// Only slots that already exist are refreshed; the loop ends at slotCount, not firstSlot +
		// slotCount.
		for (int i = firstSlot; i < slotCount; i++) {
			if (i < slots.size()) {
				QuickInfoSlot slot = slots.get(i);
				slot.refreshSlot();
			}
		}

		// Slots are only ever added, never removed, so slots can outnumber the bar's slots.
		for (int i = slots.size(); i < slotCount; i++)
			slots.add(new QuickInfoSlot(i));

		timer.reset();
	}

	/**
	 * Collects the quick info entries of the current activity if it has
	 * changed.
	 */
	private void refreshQuickInfo() {
		ParoleActivity act = getActivity();
		if (act == null)
			return;

		// invalidate cached quickinfo texts if active activity has changed
		String actKey = act.getSubtitle();
		if (entries != null) {
			if (StringUtils.equal(activityKey, actKey))
				return;
			entries.clear();
		}
		else {
			// A non-null entries list marks loading as done; ensureCard and tick depend on it.
			entries = new ArrayList<QuickInfoLoader.Block>();
		}
		activityKey = actKey;

		// make sure quickinfo.xml is loaded
		WebServer server = act.getNotifier();
		QuickInfoPage.loadFromApp(server.getServer());

		collectEntries(act.getClass());
	}

	private void addEntries(QuickInfoLoader.Status state) {
		if (state == null)
			return;
		for (QuickInfoLoader.Block block : state.getBlocks()) {
			// Duplicates are skipped so a block shared by class and superclass is not picked more
			// often.
			if (!entries.contains(block))
				entries.add(block);
		}
	}

	private void collectEntries(Class<?> clazz) {
		if (!isUiClass(clazz))
			return;
		// Superclass first, so base class entries come before subclass ones.
		collectEntries(clazz.getSuperclass());
		QuickInfoLoader.ActivityStatuses actEntry = QuickInfoPage.quickInfos.getActivity(clazz.getSimpleName());
		if (actEntry == null)
			return;

		addEntries(actEntry.findStatus(activityKey));
		// With a non-empty key the default status is added too; with an empty key the findStatus
		// above already returned it.
		if (!StringUtils.isEmpty(activityKey))
			addEntries(actEntry.findStatus(""));
	}

	private String entryUrl(QuickInfoLoader.Block entry) {
		if (entry == null)
			return null;
		ParoleActivity act = getActivity();
		if (act == null)
			return null;
		WebServer server = act.getNotifier();
		return server.getQuickInfoUrl(entry);

	}

	private void bindClickHandler(View panel) {
		if (panel == null)
			return;
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the activity is still attached when clicked.
				getActivity().showHelp();
			}

		});
	}

	/**
	 * A single slot that holds one html card at a time. Creates the text block
	 * to go before it and, once entries are loaded, the html card.
	 */
	private class QuickInfoSlot {

		public final int index;

		/** slot while not chosen */
		private InfoBar.Slot slotPreBlock;

		/** block with the label the user sees before a quick help card */
		private InfoBar.Block slotBlock;

		private QuickInfoCard slotCard;

		/**
		 * Creates the text block at the appropriate position. If quick info
		 * entries have already been loaded creates the corresponding card.
		 * 
		 * @param pos
		 *            slot position
		 */
		public QuickInfoSlot(int pos) {
			index = pos;

			slotBlock = infoBar.inflateBlock(R.layout.infoblock_pre);
			TextView txtPre = (TextView) slotBlock.view.findViewById(R.id.ib_preText);
			// Wraps around when there are more slots than pre texts.
			txtPre.setText(preTexts[pos % preTexts.length]);
			slotPreBlock = slotBlock.moveToSlot(pos);

			// Only slot 0 carries the loader; its finished animation starts the async load.
			if (pos < 1) {
				// add "loading" animation to first slot
				DrawInformerView loader = (DrawInformerView) //
				slotBlock.view.findViewById(R.id.ib_loader);
				loader.setOnAllDone(new Runnable() {
					@Override
					public void run() {
						loadQuickInfoAsync();
					}
				});
			}

			if (entries != null)
				ensureCard();

			bindClickHandler(slotBlock.view);
		}

		/**
		 * Swaps the card of this slot with the currently rotating card.
		 */
		public void swapCard() {
			// timer is final in practice and never null, so the swap always happens.
			if (timer == null)
				return;
			QuickInfoCard tmp = slotCard;
			slotCard = card;
			card = tmp;
		}

		/**
		 * Creates a quick info card in the slot.
		 */
		public void ensureCard() {
			if (slotCard == null && entries != null) {
				slotCard = new QuickInfoCard();
				slotCard.block.setSlot(slotPreBlock);
				slotCard.loadNextEntry();
			}
		}

		/**
		 * Reloads the slot or creates it.
		 */
		public void refreshSlot() {
			if (slotCard == null) {
				ensureCard();
				return;
			}
			// does it still show a valid entry?
			if (index >= infoBar.getSlots().size())
				return; // removed
			slotCard.reloadIfStale();
		}

	}

	/**
	 * A quick info card showing one entry in a web view.
	 */
	private class QuickInfoCard {

		/** The block and its browser */
		public InfoBar.Block block;
		public WebView browser;

		/** information entry shown in the browser */
		private QuickInfoLoader.Block currentEntry;
		private CardWebClient client;
		private boolean loadFailed;
		private boolean firstShow = true;

		public QuickInfoCard() {
			this.block = infoBar.inflateBlock(R.layout.infoblock_quick);
			this.browser = (WebView) //
			block.view.findViewById(R.id.ib_browser);
			initClient();

			// add event handlers to show the main help (ParoleActivity.showHelp())
			bindClickHandler(block.view);
			bindClickHandler(browser);
			bindClickHandler(block.view.findViewById(R.id.ib_browser_over));		
		}

		private void initClient() {
			client = new CardWebClient();
			browser.setWebViewClient(client);
		}

		/** Page loaded/error callback. Errors are handled when the page is done. */
		private class CardWebClient extends WebViewClient {

			@Override
			public void onPageFinished(WebView view, String url) {
				onPageDone();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				loadFailed = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		private void onPageDone() {
			// After a failed load a retry happens only when the server was stopped and now starts;
			// if it was already running the card stays hidden.
			if (loadFailed) {
				ParoleActivity act = ParoleActivity.getActiveActivity();
				if (act == null)
					return;
				if (act.getNotifier().isRunning())
					return;
				if (act.getNotifier().ensureStarted())
					loadNextEntry();
				return;
			}
			// A slot's own card is simply shown; only the rotating card is moved into a slot.
			if (card != this) {
				// card ready
				block.setShown(true);
			}
			else {
				// animate card into slot and out of slot
				int slotCount = infoBar.getSlots().size();
				if (slotCount < 1)
					return;

				// choose a slot for rotating the card
				int slotIndex;
				if (slotCount < 2)
					slotIndex = 0;
				else
					slotIndex = cardIndex % slotCount;
				// Advances round robin, for example with 3 slots: 0, 1, 2, 0.
				cardIndex = slotIndex + 1;

				// animate moving card into slot
				block.moveToSlot(slotIndex);
				// After the swap the slot owns this card and its former card becomes the next
				// rotating one.
				slots.get(slotIndex).swapCard();
				block.setShown(true);
			}
			// The first display forces a relayout so the web view gets its real size.
			if (!firstShow)
				return;
			firstShow = false;
			block.view.requestLayout();
			block.view.invalidate();
			browser.getParent().requestLayout();
		}

		public void loadNextEntry() {
			// Hidden until the page finishes; with no entries it stays hidden.
			block.setShown(false);
			if (entries == null || entries.size() < 1)
				return;
			int pos = random.nextInt(entries.size());
			currentEntry = entries.get(pos);
			loadFailed = false;
			browser.loadUrl(entryUrl(currentEntry));
		}

		public void reloadIfStale() {
			if (currentEntry == null)
				return;
			if (entries == null)
				return;
			// Reloads only if the entry vanished when entries were rebuilt.
			if (entries.contains(currentEntry))
				return;
			loadNextEntry();
		}

	}

	/**
	 * Loads the next info card after a given time interval. The interval
	 * consists of a base time plus the base time divided by slot count.
	 */
	private class RefreshTimer {

		/** absolute time when to reload next card */
		private long nextRefreshTime;

		/**
		 * Checks whether it is time to rotate the cards.
		 */
		private void tick() {
			if (infoBar == null || entries == null)
				return;
			if (infoBar.getSlots().size() < 1)
				return;
			if (!ParoleActivity.isPremiumOrTrial())
				return;

			long now = SystemClock.elapsedRealtime();
			// Zero means not yet scheduled, so the first tick rotates at once.
			if (nextRefreshTime > 0 && now < nextRefreshTime)
				return;
			nextRefreshTime = now + computeInterval();
			rotateCard();
		}

		private int computeInterval() {
			int slotCount = infoBar.getSlots().size();
			if (slotCount < 1)
				return 4 * refreshMillis;
			// For example 1000 ms with 4 slots gives 1250 ms; with no slots it is 4000 ms.
			return refreshMillis + refreshMillis / slotCount;
		}

		/**
		 * Reschedules next refresh.
		 */
		public void reset() {
			nextRefreshTime = SystemClock.elapsedRealtime() + computeInterval();
		}
	}

}
