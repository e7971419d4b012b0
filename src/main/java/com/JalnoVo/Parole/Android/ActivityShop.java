/*
 * Runs a shop screen that merges products from a sync server and the in-app billing service into
 * one inventory, lists them, starts purchase flows and books completed purchases as tokens.
 * setContentVisible loads the inventory in a headless background task and then calls
 * refreshProducts, which rebuilds the product rows, picks the selected and owned products and
 * toggles panels through updateListState. A successful billing result is kept in pendingPurchase
 * and booked by processPurchase on the following onResume. bookPurchase consumes the purchase and
 * finishes the activity when token creation reports status 1 or 2.
 */
package com.JalnoVo.Parole.Android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser.BrowserArgs;
import com.JalnoVo.Parole.Android.File.AccountInfoView;
import com.JalnoVo.Parole.Android.File.AttachedFile;
import com.JalnoVo.Parole.Android.InAppBilling.Inventory;
import com.JalnoVo.Parole.Android.InAppBilling.Product;
import com.JalnoVo.Parole.Android.InAppBilling.Purchase;
import com.JalnoVo.Parole.Android.Sync.SyncClient;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.shop.ProductCatalog;
import com.JalnoVo.Parole.shop.ProductEntry;
import com.JalnoVo.Video.R;

import app.ui.poster.ReportTask;
import util.core.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONException;

public class ActivityShop extends ParoleActivity {
	/**
	 * Static, so one client outlives activity instances; syncInventory replaces it whenever the
	 * server URL changes.
	 */
	private static SyncClient syncClient;
	private CheckBox selectAllCheck;
	private AttachedFile attachment;
	private Note account;
	private TextViewLinks webLink;
	private ViewGroup productPanel;
	/**
	 * Set by refreshProducts to the first product flagged purchased; the buy-now button acts on
	 * it.
	 */
	private Product selectedProduct;
	private InAppBilling billing;
	private Inventory inventory;
	/**
	 * Holds the purchase from a successful billing result or from the last product click; onResume
	 * hands it to processPurchase.
	 */
	private Purchase pendingPurchase;
	private TextView priceView;
	private TextView descriptionView;
	private View simpleView;
	private View detailsView;
	private View noInAppView;
	private View alreadyPurchasedView;
	private TextView dedicationView;
	private View buyNowButton;
	/**
	 * Starts as the dev-build flag; updateListState sets it to true when the list is hidden and an
	 * attachment exists.
	 */
	private boolean webLinkEnabled;
	private CompoundButton createAccountSwitch;
	private CompoundButton activateAccountSwitch;
	private TextView accountNameView;
	/**
	 * When true, syncInventory skips the server load and returns the inventory unchanged.
	 */
	private boolean pendingSync;

	@Override
	protected boolean isDialogAllowed() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 13109 with RESULT_OK are handled here. Anything else, and
		// code 4 with no pending purchase, falls through to the superclass.
		if (requestCode == 13109 &&
			resultCode == Activity.RESULT_OK) {
			final int code = InAppBilling.getResponseCode(data);
			switch (code) {
			// Keeps the parsed purchase so that onResume, which runs after this callback, books
			// it.
			case 0:
				pendingPurchase = inventory.parsePurchaseResult(data);
				refreshProducts(false);
				break;
			// Parses into the inventory without keeping a pending purchase, so the list updates
			// but nothing is booked automatically.
			case 7:
				inventory.parsePurchaseResult(data);
				refreshProducts(false);
				return;
			case 3:
				Toast.makeText(this, R.string.as_billingUnavailable, Toast.LENGTH_LONG).show();
				return;
			case 4:
				Toast.makeText(this, R.string.as_itemUnavailable, Toast.LENGTH_LONG).show();
				// Clears the pending product's purchased flag so the rebuilt list no longer
				// selects it.
				if (pendingPurchase != null) {
					pendingPurchase.product.purchased = false;
					refreshProducts(false);
					return;
				}
				break;
			default:
				Toast.makeText(this, R.string.as_returnedError, Toast.LENGTH_LONG).show();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		// Note passed by the caller; bookPurchase links the token to it, or to the master's
		// selected note when it is null.
		account = (Note) getCallArgument(Note.class);
		billing = new InAppBilling(this);
		// Bind failures are only logged, so the screen still opens; doWork then skips billing
		// loads when no connection arrives within a second.
		try {
			billing.bind();
		} catch (Exception E) {
			Log.e("parole", "bind billing", E);
		}
		webLink = (TextViewLinks) findViewById(R.id.as_webLink);
		noInAppView = findViewById(R.id.as_noInApp);
		alreadyPurchasedView = findViewById(R.id.as_alreadyPurchased);
		productPanel = (ViewGroup) findViewById(R.id.as_produktePanel);
		createAccountSwitch = (CompoundButton) findViewById(R.id.as_createKonto);
		activateAccountSwitch = (CompoundButton) findViewById(R.id.as_activateKonto);
		accountNameView = (TextView) findViewById(R.id.as_kontoName);
		dedicationView = (TextView) findViewById(R.id.as_widmung);
		selectAllCheck = (CheckBox) findViewById(R.id.as_all);
		simpleView = findViewById(R.id.as_simple);
		detailsView = findViewById(R.id.as_details);
		buyNowButton = findViewById(R.id.as_buyNow);
		priceView = (TextView) findViewById(R.id.as_prodPreis);
		descriptionView = (TextView) findViewById(R.id.as_prodDescription);
		// Panels start hidden; refreshProducts and updateListState decide what shows once the
		// inventory loads.
		noInAppView.setVisibility(View.GONE);
		alreadyPurchasedView.setVisibility(View.GONE);
		// A fresh inventory, so result handling and refreshProducts have an object before the
		// first background load replaces it.
		inventory = new InAppBilling.Inventory();
		Button btnList = (Button) findViewById(R.id.as_btnList);
		btnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setContentVisible(false);
			}
		});
		// Dev-panel button that reports whether billing is supported, then reloads the list
		// without auto-booking.
		Button testButton = (Button) findViewById(R.id.as_btnTest);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean supported = billing.isBillingSupported();
				Toast.makeText(ActivityShop.this, supported ? "supported" : "NEIN", Toast.LENGTH_SHORT).show();
				setContentVisible(false);
			}
		});
		final View devPanel = findViewById(R.id.as_devPanel);
		View paroleLogo = findViewById(R.id.as_einkauf);
		if (!appState.isDevBuild()) {
			devPanel.setVisibility(View.GONE);
		}
		// Tapping the logo opens the attachment's remote URL, which checkPendingPrompt allows only
		// in dev builds.
		paroleLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPendingPrompt();
			}
		});
		webLinkEnabled = appState.isDevBuild();
		if (!webLinkEnabled) {
			webLink.setVisibility(View.GONE);
		}
		webLink.setOnLinkClickListener(new TextViewLinks.OnLinkClickListener() {
			@Override
			public boolean onLinkClick(Uri url) {
				hasOpenMaster();
				return true;
			}
		});
		activateAccountSwitch.setVisibility(View.GONE);
		accountNameView.setVisibility(View.GONE);
		// The account name and activation options show only while account creation is checked,
		// which is when bookPurchase reads them.
		createAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				activateAccountSwitch.setVisibility(checked ? View.VISIBLE : View.GONE);
				accountNameView.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
		buyNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedProduct != null) {
					buyProduct(selectedProduct);
				}
			}
		});
		findViewById(R.id.as_showDetails).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails(false);
			}
		});
		simpleView.setVisibility(View.GONE);
		detailsView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billing != null) {
			billing.unbind();
		}
	}

	/**
	 * Builds browser arguments whose quit pattern is taken from the attachment's cookies; returns
	 * null when there is no attachment.
	 */
	private BrowserArgs isSecureWindowRequired() {
		if (attachment == null) {
			return null;
		}
		BrowserArgs bs = new BrowserArgs();
		bs.quitRegEx.set(attachment.cookies);
		return bs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stops early when isB38Ended reports true or the activity is finishing, so no link or
		// purchase work starts.
		if (isB38Ended()) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		// Rebuilt on each resume, so the web link and its visibility follow the current master and
		// account.
		attachment = AccountInfoView.buildShopLink(currentMaster, account);
		webLink.setVisibility(attachment != null && webLinkEnabled ? View.VISIBLE : View.GONE);
		// processPurchase ignores a null purchase or one not marked purchased, so this is a no-op
		// unless a purchase is pending.
		processPurchase(pendingPurchase);
		// Only the first resume starts a load with auto-booking, because setContentVisible and
		// processPurchase both set listLoaded.
		if (!listLoaded) {
			setContentVisible(true);
		}
	}

	/**
	 * Switches between the product list and the no-in-app message and returns its argument, which
	 * refreshProducts returns as its own result.
	 */
	private boolean updateListState(final boolean visible) {
		noInAppView.setVisibility(visible ? View.GONE : View.VISIBLE);
		// Hiding resets account creation and hides both product views; with an attachment the web
		// link is shown in their place.
		if (!visible) {
			alreadyPurchasedView.setVisibility(View.GONE);
			createAccountSwitch.setChecked(false);
			if (attachment != null) {
				webLinkEnabled = true;
				webLink.setVisibility(View.VISIBLE);
			}
			detailsView.setVisibility(View.GONE);
			simpleView.setVisibility(View.GONE);
		} else if (detailsView.getVisibility() == View.GONE &&
				   detailsView.getVisibility() == View.GONE && selectedProduct != null) {
			// showDetails(true) shows the simple view, not the details view.
			showDetails(true);
		}
		dedicationView.setVisibility(visible ? View.VISIBLE : View.GONE);
		dedicationView.setVisibility(visible ? View.VISIBLE : View.GONE);
		createAccountSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
		return visible;
	}

	/**
	 * Rebuilds the panel and returns true when details are loaded or at least one product is
	 * purchased. Example: three products, one purchased and two already owned, give purchased 1
	 * and available 2, so the already-purchased hint shows and the first owned product becomes
	 * unbooked.
	 */
	private boolean refreshProducts(boolean autoBook) {
		productPanel.removeAllViews();
		if (inventory == null) {
			updateListState(false);
			return false;
		}
		final boolean full = selectAllCheck.isChecked();
		int available = 0, purchased = 0;
		Product unbooked = null;
		selectedProduct = null;
		// The first purchased product becomes the selection and the first owned one becomes
		// unbooked; with select-all unchecked, only purchased products get a row.
		for (Product each : inventory.products) {
			if (each.purchased) {
				if (selectedProduct == null) {
					selectedProduct = each;
				}
				purchased++;
			}
			if (each.alreadyOwned) {
				if (unbooked == null) {
					unbooked = each;
				}
				available++;
			}
			if (!full && !each.purchased) {
				continue;
			}
			new ProductView(each);
		}
		alreadyPurchasedView.setVisibility(available > 0 ? View.VISIBLE : View.GONE);
		// An owned product other than the selection opens the details view; with autoBook its
		// purchase is also booked.
		if (unbooked != null) {
			if (unbooked != selectedProduct) {
				showDetails(false);
			}
			if (autoBook) {
				processPurchase(unbooked.getPurchase());
			}
		}
		if (selectedProduct != null) {
			descriptionView.setText(getResources().getString(R.string.as_prodDescription,
				selectedProduct.description));
			priceView.setText(getResources().getString(R.string.as_prodPreis,
				selectedProduct.price));
		}
		return updateListState(inventory.detailsLoaded || purchased > 0);
	}

	/**
	 * True shows the simple view and hides details; false does the reverse.
	 */
	private void showDetails(boolean hide) {
		simpleView.setVisibility(hide ? View.VISIBLE : View.GONE);
		detailsView.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Set as soon as a load or booking task starts; onResume auto-loads only while it is false.
	 */
	private boolean listLoaded = false;

	/**
	 * Returns a token creator for the current master's active list, or null when there is no
	 * master or no active list; without it bookPurchase books nothing.
	 */
	private TokenCreator isMainActivity() {
		SyncVault pages = ParoleActivity.currentMaster;
		if (pages == null) {
			return null;
		}
		VaultItem active = pages.getActiveList();
		if (active != null) {
			return new TokenCreator(active);
		}
		return null;
	}

	/**
	 * Prefers the active list's tag and falls back to the sync server's name; returns null only when
	 * there is no current master.
	 */
	private String installDecorListener() {
		SyncVault pages = ParoleActivity.currentMaster;
		if (pages == null) {
			return null;
		}
		VaultItem active = pages.getActiveList();
		String title = active != null ? active.getTag() : null;
		return title != null ? title : ParoleActivity.getServerName();
	}

	@Override
	protected boolean needsCompleteSync() {
		return false;
	}

	/**
	 * Builds a token record from the purchase JSON, signature, SKU and dedication text. The token
	 * links to the caller's note, else the selected note, or to no note when an account is
	 * created; activation sets type 4. Only status 1 or 2 consumes the purchase and finishes with
	 * RESULT_OK; any other outcome returns false and leaves the purchase unconsumed.
	 */
	private boolean bookPurchase(Purchase purchase) {
		if (purchase == null || !purchase.purchased) {
			return false;
		}
		TokenCreator creator = isMainActivity();
		if (creator != null) {
			MessageHandler.ProfileRecord addRecord = new MessageHandler.ProfileRecord();
			addRecord.name = purchase.json;
			addRecord.address = purchase.signature;
			addRecord.phone = dedicationView.getText().toString();
			addRecord.code = purchase.getSku();
			Note linkAnchor = account;
			if (linkAnchor == null) {
				linkAnchor = currentMaster.findSelectedNote();
			}
			if (createAccountSwitch.isChecked()) {
				linkAnchor = null;
				addRecord.email = accountNameView.getText().toString();
				if (activateAccountSwitch.isChecked()) {
					addRecord.type = 4;
				}
			}
			MessageHandler.ProfileRecord result = creator.createToken(addRecord, linkAnchor);
			if (result == null) {
				return false;
			}
			switch (result.status) {
			case 1:
			case 2:
				billing.consumePurchase(purchase);
				setResult(Activity.RESULT_OK);
				finish();
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * When the flow does not launch, the list is refreshed instead. The returned purchase,
	 * possibly null, becomes pendingPurchase when a product row was clicked.
	 */
	private Purchase buyProduct(Product product) {
		Purchase p = billing.startPurchaseFlow(ActivityShop.this, product);
		if (p != null && p.launched) {
			Toast.makeText(ActivityShop.this, "shop " + product.sku, Toast.LENGTH_SHORT).show();
		} else {
			refreshProducts(false);
		}
		return p;
	}

	/**
	 * Dev builds only: opens the attachment's remote URL in the attach browser, whose result
	 * onCallResult handles.
	 */
	private void checkPendingPrompt() {
		if (!appState.isDevBuild()) {
			return;
		}
		if (attachment == null) {
			return;
		}
		Uri attachUri = Uri.parse(attachment.remoteUrl);
		if (attachUri == null) {
			return;
		}
		startCall(ActivityAttachBrowser.class, null, isSecureWindowRequired(), attachUri);
	}

	/**
	 * Opens the attachment's local URI in the attach browser with the same quit arguments; web
	 * link clicks call it.
	 */
	private void hasOpenMaster() {
		if (attachment == null) {
			return;
		}
		Uri attachUri = Uri.parse(attachment.localUri);
		if (attachUri == null) {
			return;
		}
		startCall(ActivityAttachBrowser.class, null, isSecureWindowRequired(), attachUri);
	}

	/**
	 * Inflates one product row into productPanel and wires its click handlers.
	 */
	private class ProductView {
		private Product product;

		public ProductView(Product product) {
			// A null product adds no row, and the click handlers are never attached.
			if (product == null) {
				return;
			}
			this.product = product;
			View view = getLayoutInflater().inflate(R.layout.produkt_view, productPanel, false);
			productPanel.addView(view);
			ImageView icon = (ImageView) view.findViewById(R.id.pv_icon);
			final Drawable drawable = product.icon;
			if (drawable == null) {
				icon.setImageResource(R.drawable.paroleicon);
			} else {
				icon.setImageDrawable(drawable);
			}
			((TextView) view.findViewById(R.id.pv_title)).setText(product.sku);
			((TextView) view.findViewById(R.id.pv_description)).setText(product.description);
			((TextView) view.findViewById(R.id.pv_preis)).setText(
				product.price + " (" + product.priceCurrencyCode + ")");
			Purchase purchase = product.getPurchase();
			// Owned products, or ones with a completed purchase, are marked checked, or by
			// background level 1 when the row is not Checkable; otherwise a product with its
			// purchased flag false gets a yellow icon background.
			if (product.alreadyOwned || purchase != null && purchase.purchased) {
				if (view instanceof Checkable) {
					((Checkable) view).setChecked(true);
				} else {
					final Drawable background = view.getBackground();
					if (background != null) {
						background.setLevel(1);
					}
				}
			} else if (!product.purchased) {
				icon.setBackgroundColor(Color.YELLOW);
			}
			// A click first books the product's completed purchase, if there is one, then starts
			// the purchase flow and stores its result as pendingPurchase.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ProductView.this.product == null) {
						return;
					}
					Purchase purchase = ProductView.this.product.getPurchase();
					if (purchase != null && purchase.purchased) {
						processPurchase(purchase);
					}
					pendingPurchase = buyProduct(ProductView.this.product);
				}
			});
			// Dev builds only: a long click on an owned product consumes its purchase and
			// refreshes the list.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (ProductView.this.product == null || !ProductView.this.product.alreadyOwned) {
						return false;
					}
					if (!appState.isDevBuild()) {
						return false;
					}
					billing.consumePurchase(ProductView.this.product.getPurchase());
					refreshProducts(false);
					return true;
				}
			});
		}
	}

	/**
	 * doWork merges server icons, then, if billing connects within one second, owned purchases and
	 * product details. Both outcomes end in refreshProducts, but only success passes autoBook, so
	 * an owned but unbooked purchase gets booked.
	 */
	private void setContentVisible(final boolean autoBook) {
		new ReportTask(menuHelper, R.string.as_taskList) {
			@Override
			protected void onDetailsToggled(boolean expanded) {
				refreshProducts(false);
			}

			@Override
			protected void onAutoDismiss() {
				refreshProducts(autoBook);
			}

			// Started headless: the end comes here, on the UI thread.
			@Override
			protected void onShown(Context context, boolean failed, boolean expanded) {
				if (failed) {
					onDetailsToggled(expanded);
				} else {
					onAutoDismiss();
				}
			}

			@Override
			protected void doWork() throws RemoteException, JSONException {
				inventory = syncInventory(inventory);
				if (appState.isDevBuild()) {
					// Lade Testprodukte
					inventory.loadIcons(ActivityShop.this.getResources(), R.array.produkte_id_test,
						R.array.produkte_icons_test);
				}
				if (!billing.waitForConnection(1000L)) {
					return;
				}
				inventory = billing.loadOwnedPurchases(inventory);
				inventory = billing.loadProductDetails(inventory);
			}
		}.startHeadless();
		// Set right after starting rather than when the task ends, so a later onResume starts no
		// second load.
		listLoaded = true;
	}

	/**
	 * Books the purchase in a headless task, and booked stores bookPurchase's result. A failure
	 * calls onDetailsToggled(false), which shows the no-booking message. When nothing was booked,
	 * the details view reopens; a success that booked sets RESULT_OK. Either way the list
	 * refreshes.
	 */
	private void processPurchase(final Purchase purchase) {
		if (purchase == null || !purchase.purchased) {
			return;
		}
		new ReportTask(menuHelper, R.string.as_taskBook) {
			private boolean booked;

			@Override
			protected void onDetailsToggled(boolean canceled) {
				if (canceled) {
					Toast.makeText(ActivityShop.this, R.string.as_msgBookCanceled, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityShop.this, R.string.as_msgNoBook, Toast.LENGTH_SHORT).show();
				}
				if (!booked) {
					showDetails(false);
				}
				refreshProducts(false);
			}

			@Override
			protected void onAutoDismiss() {
				if (!booked) {
					Toast.makeText(ActivityShop.this, R.string.as_msgNoBook, Toast.LENGTH_SHORT).show();
					showDetails(false);
				} else {
					ActivityShop.this.setResult(Activity.RESULT_OK);
				}
				refreshProducts(false);
			}

			@Override
			protected void onShown(Context context, boolean failed, boolean expanded) {
				if (failed) {
					onDetailsToggled(false);
				} else {
					onAutoDismiss();
				}
			}

			@Override
			protected void doWork() {
				booked = bookPurchase(purchase);
			}
		}.startHeadless();
		listLoaded = true;
	}

	/**
	 * Adds server product icons to the inventory and returns it; every early exit or error returns
	 * the inventory as passed. The server name comes from installDecorListener.
	 */
	private Inventory syncInventory(Inventory inventory) {
		if (pendingSync) {
			return inventory;
		}
		String serverUrl = installDecorListener();
		if (serverUrl == null) {
			return inventory;
		}
		if (syncClient != null && !StringUtils.equal(syncClient.baseUrl, serverUrl)) {
			syncClient = null;
		}
		if (syncClient == null) {
			syncClient = new SyncClient(serverUrl);
		}
		ProductCatalog bundle = null;
		try {
			bundle = syncClient.loadProducts(this);
			if (bundle == null) {
				return inventory;
			}
			final Resources resources = getResources();
			final float density = getResources().getDisplayMetrics().scaledDensity;
			for (ProductEntry entry : bundle.getEntries()) {
				BitmapDrawable icon;
				try {
					final byte[] bytes = entry.getIconBytes();
					if (bytes == null) {
						icon = null;
					} else {
						icon = new BitmapDrawable(resources,
							new ByteArrayInputStream(bytes));
						// Icons are scaled by scaledDensity: a 48x48 bitmap at 2.0 becomes 96x96;
						// a failed scale keeps the unscaled icon and a failed decode stores null.
						if (density != 1f) {
							try {
								final Bitmap bitmap = icon.getBitmap();
								int wx = (int) (bitmap.getWidth() * density);
								int wy = (int) (bitmap.getHeight() * density);
								icon = new BitmapDrawable(getResources(),
									Bitmap.createScaledBitmap(bitmap, wx, wy, false));
							} catch (Exception E) {
								// unskaliertes Icon behalten
							}
						}
					}
				} catch (Exception E) {
					// Ignoriere Icon-Fehler
					icon = null;
				}
				inventory.setProductIcon(entry.getSku(), icon);
			}
		} catch (Exception E) {
			Log.e("parole", "open produkte", E);
		} finally {
			// Closes the catalog's storage whenever a catalog was loaded, even after an error
			// while reading icons.
			if (bundle != null) {
				try {
					bundle.getStorage().close(true);
				} catch (IOException IGNORED) {
				}
			}
		}
		return inventory;
	}

	@Override
	protected void onCallResult(CallResult result) {
		// Result code 1 from the attach browser finishes the shop with RESULT_OK; every result
		// still reaches the superclass.
		if (result.target == ActivityAttachBrowser.class) {
			// Attach Browser beendet
			if (result.resultCode == 1) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		super.onCallResult(result);
	}
}
