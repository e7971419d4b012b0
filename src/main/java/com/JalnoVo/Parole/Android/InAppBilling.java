package com.JalnoVo.Parole.Android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import billing.vending.api.aidl.InAppBillingService;
import util.core.FileNames;
import util.core.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	private Context context;
	private InAppBillingService billingService;

	public static class Inventory {
		public ArrayList<Product> products = new ArrayList<>();
		public ArrayList<Purchase> purchases = new ArrayList<>();
		public boolean detailsLoaded;

		/** find or add product to inventory for productId */
		public Product productFor(String productId) {
			if(StringUtils.isEmpty(productId)) return null;
			Product p = findProduct(productId);
			if(p != null) return p;
			p = new Product(productId);
			products.add(p); // no price.
			return p;
		}
		
		/** find product of productId or null */
		public Product findProduct(String productId) {
			if(StringUtils.isEmpty(productId)) return null;
			for(Product p : products) {
				if(StringUtils.equal(p.productId,productId)) return p;				
			}
			return null;
		}

		/** find Purchase of p or null */
		public Purchase purchaseFor(Product p) {
			if(p == null) return null;
			for(Purchase pur : purchases) {
				if(pur.product == p) return pur;
			}
			return null;
		}

		public void setProductIcon(String skuId, Drawable icon) {
			Product p = productFor(skuId);
			if(p == null) return;
			if(icon != null) p.icon = icon;
		}

		/** load products from client */
		public void loadIcons(Resources r, int txtID, int drawableID) {
			if(r == null) return;
			try {
				String txt[] = r.getStringArray(txtID);
				TypedArray idList = r.obtainTypedArray(drawableID);
				int blen = idList.length();
				for (int i = 0; i < txt.length; i++) {
					Product p = productFor(txt[i]);
					if(p == null) continue;
					if(p.icon != null) continue; // already done.
					if(i < blen) {
						try {
							p.icon = idList.getDrawable(i);
						} catch (Exception e1) {
							Log.e("Billing", "icon " + i, e1);
						}
					}
				}
				if(idList != null) idList.recycle();
			} catch (Exception e2) {
				Log.e("Billing", "add prods", e2);
				return;
			}
		}

		/** 
		 * add purchased product to purchases. 
		 * set purchase to possess,
		 * return p if purchase json points to product p. */
		private Purchase addPurchase(String productId, String json, boolean forceOwned) {
			if (StringUtils.isEmpty(productId)) 
				return null;
			if (StringUtils.isEmpty(json)) 
				return null;
			Product p = findProduct(productId);
			boolean alreadyThere = (p != null);
			if(!alreadyThere) {
				p = new Product(productId);
			}
			Purchase purchase = new Purchase(p);
			purchase.parseJson(json);
			if(!(forceOwned || purchase.purchased)) 
				return null;
			
			p.alreadyOwned = true;
			if(purchase.purchased) {
				Purchase oldPurchase = purchaseFor(p);
				if(oldPurchase != null) { // discard older version
					purchases.remove(oldPurchase); 
				} 				
				purchases.add(purchase); 
				p.setPurchase(purchase); // just to be sure
			}
			if(!alreadyThere) products.add(p);
			return !purchase.purchased ? null : purchase;
		}
		
		/** parse result, add to purchases, set owned 
		 * @return null or Purchase parsed */
		public Purchase parsePurchaseResult(Intent data) {
			if(data == null) return null; // no call!
			if(!data.hasExtra("RESPONSE_CODE")) return null; // no body home

			boolean forceOwned = false;
			int resp = data.getIntExtra("RESPONSE_CODE", 0);
			switch (resp) {
			case 0: // success 
				break;
			case 7: // already owned
				forceOwned = true;
				break;
			default:
				return null;
			}
			
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if(!Purchase.isDataPresent(json, signature)) { 
				return null;
			}
			String productId = null;
			try {
				JSONObject obj = new JSONObject(json);
				productId = obj.getString("productId");
			} catch (JSONException e) {
				Log.e("Billing", "purchase data", e);
				return null;
			}
			Purchase purchase = this.addPurchase(productId, json, forceOwned);
			if(purchase != null) {
				purchase.signature = signature;
			}
			return purchase;
		}
	}

	/** product to be won (or lost :-(
	 *        fill product id as product to protect it!
	 * inventory shall contain a memento of products! */	
	public static class Product {
		public String productId, sku, price, priceCurrencyCode, description, paramSuffix;
		public boolean purchased, alreadyOwned;
		public Drawable icon;
		private Purchase purchase;
		
		public Product(String id) {
			this.productId = id;
		}
		
		/** get purchase to {@link #productId} or maybe null 
		 *  @see {@link #alreadyOwned} */
		public Purchase getPurchase() {
			return purchase;
		}
		
		/** set purchase for this product. Only for product <em>inventory</em> */
		void setPurchase(Purchase purchase) {
			this.purchase = purchase;
		}

		/** analyse product title into sku, paramSuffix 
		 * @param skuTitle given title format 'Taschenlampe (Parole I)'*/
		public void parseSku(String skuTitle) {
			if(StringUtils.isEmpty(skuTitle)) {
				sku = paramSuffix = null;
			} else {
				int pi = skuTitle.indexOf('(');
				if(pi < 1) {
					sku = skuTitle;
					paramSuffix = null;
				} else {
					sku = skuTitle.substring(0, pi).trim();
					paramSuffix = skuTitle.substring(pi + 1);
					if(paramSuffix.endsWith(")")) paramSuffix = paramSuffix.substring(0, paramSuffix.length() - 1);}}
		}
	}
	
	/** purchase object */
	public static class Purchase {
		/** this product in realm */
		public final Product product;
		public boolean purchased;
		public boolean launched;
		String payload;
		public String json;
		public String signature;
		public String purchaseToken;
		
		public Purchase(Product product) {
			this.product = product;
			this.payload = FileNames.generateName().toString();
		}

		private static boolean isDataPresent(String json, String signature) {
			return !StringUtils.isEmpty(json);
		}

		/** {@link Product#sku} */
		public String getSku() {
			return (product == null) ? null : product.sku;
		}

		/** forget purchase */
		public void reset() {
			this.purchased = false;
			if(product.getPurchase() == this) {
				// poss had forced purchase with alreadyOwned
				product.alreadyOwned = false;
				product.setPurchase(null);
			}
		}

		/** parse result.
		 * @param json ugly content, server says
		 **/
		private void parseJson(String json) {
			JSONObject obj;
			try {
				obj = new JSONObject(json);
				if(!StringUtils.equal(obj.getString("productId"),product.productId)) 
					return; // wrong product
				this.payload = obj.getString("developerPayload");
				if(obj.getInt("purchaseState") != 0)
					return;
				this.purchaseToken = obj.getString("purchaseToken");
				obj.getString("orderId");
			} catch (JSONException e) {
				Log.e("Billing", "purchase data", e);
				return;
			}
			this.purchased = true;
			this.json = json;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			InAppBilling.this.billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			InAppBilling.this.billingService = InAppBillingService.Stub.asInterface(service);
		}
	};

	public InAppBilling(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean isBillingSupported () {
		try {
			int response = billingService.isBillingSupported(3, context.getPackageName(),"inapp");
			if(response == 0)
				return true;
			Log.w("Billing", "supported code " + response);
			return false;
		} catch (RemoteException e) {
			return false;
		}
	}

	public void unbind() {
		context.unbindService(serviceConnection);
	}

	/** returns <em>inventory</em> or a new empty one */
	private Inventory orEmptyInventory(Inventory inventory) {
		if(inventory == null) inventory = new Inventory();
		return inventory;
	}

	/** bind service */
	public void bind() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/** callee shall provide a Product with productId for each sku 
	 * 
	 * @throws JSONException */
	public Inventory loadProductDetails(Inventory inventory) throws RemoteException, JSONException {
		inventory = orEmptyInventory(inventory);
		
		ArrayList<String> skuList = new ArrayList<String> ();
		for(int i = 0; i < inventory.products.size(); i++) {
			Product p = inventory.products.get(i);
			if(p.purchased)
				continue;
			skuList.add(p.productId); 
		}
		if (skuList.size() < 1) return inventory;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
		int response = getResponseCodeFromBundle(skuDetails);
		if (response != 0)
			return inventory;

		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		if(responseList == null) return inventory; // no details there
		inventory.detailsLoaded = true;
		for (String thisResponse : responseList) {
			JSONObject object = new JSONObject(thisResponse);
			try {
				Product p = inventory.productFor(object.getString("productId"));
				if(p == null) continue;
				p.purchased = true;
				p.price = object.getString("price");
				p.description = object.getString("description");
				p.priceCurrencyCode = object.getString("price_currency_code");
				p.parseSku(object.getString("title"));
				
			} catch (Exception e){
				Log.e("Billing", "add", e);
			}
		}
		return inventory;
	}
	
	/** wait for connection up to timeOut (milliseconds) until connected
	 * 
	 * @return true if connected else false on timeout */
	public boolean waitForConnection(long timeOut) {
		if (billingService != null) return true;
		long abort = SystemClock.elapsedRealtime() + timeOut;
		while (true) {
			if(billingService != null) break;
			if(SystemClock.elapsedRealtime() >= abort) 
				return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		return billingService != null;
	}
	
	public static int getResponseCode(Intent data) {
		if (data == null) return -1;
		if(!data.hasExtra("RESPONSE_CODE")) return -1;
		return data.getIntExtra("RESPONSE_CODE", -1);
	}

	public static int getResponseCodeFromBundle(Bundle skuDetails) {
		if (skuDetails == null) return -1;
		if(!skuDetails.containsKey("RESPONSE_CODE")) return -1;
		Object resp = skuDetails.get("RESPONSE_CODE");
		if (resp instanceof Integer) {
			return ((Integer) resp).intValue();
		} else if (resp instanceof Long) {
			return (int) ((Long) resp).longValue();
		}
		return -1;
	}
	
	/** get owned items 
	 * @param inventory 
	 * @return inventory with purchase */
	public Inventory loadOwnedPurchases(Inventory inventory) {
		inventory = orEmptyInventory(inventory);
		if(billingService == null) return inventory;
		
		Bundle ownedItems;
		try {
			ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			Log.e("Billing", "owned", e);
			return inventory;
		}
		if(ownedItems == null) return inventory;
		if(!ownedItems.containsKey("RESPONSE_CODE"))
			return inventory;

		int response = getResponseCodeFromBundle(ownedItems);
		if (response != 0)
			return inventory;
		ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

		for (int i = 0; i < purchaseDataList.size(); ++i) {
			try {
				String sku = ownedSkus.get(i);
				Log.i("Billing", "own " + sku);
				String purchaseData = purchaseDataList != null ? purchaseDataList.get(i) : null;
				// purchase data holds the purchase token, so only its presence is logged
				Log.i("Billing", "data " + (purchaseData != null));
				String signature = signatureList != null ? signatureList.get(i) : null;
				Log.i("Billing", "signature " + signature);
				Purchase p = inventory.addPurchase(sku, purchaseData, false);
				if(p != null)
					p.signature = signature;
			} catch (Exception e) {
				Log.e("Billing", "get Owned sku "+i, e);
			}
		}
		return inventory;
	}

	/** request purchase. 
 	 * @param activity calling activity 
	 * @param p chosen product to buy
	 * @return purchase. maybe null like consumed or activity */
	public Purchase startPurchaseFlow(Activity activity, Product p) {
		if(p == null) return null; // no product!
		if(activity == null) return null; // no consumer 
		Purchase purchase = new Purchase(p);
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), p.productId, "inapp", purchase.payload);
		} catch (RemoteException e) {
			Log.e("Billing", "buy", e);
			return purchase;
		}
		if(buyIntentBundle == null)
			return purchase;
		int response = getResponseCodeFromBundle(buyIntentBundle);
		switch (response) {
		case 0: break;
		case 7:
			p.alreadyOwned = true;
			return null;
		default:
			return null;
		}
		
		if(response != 0) 
			return purchase;
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					13109,  new Intent(), 0, 0, 0);
		} catch (final IntentSender.SendIntentException e) {
			Log.e("Billing", "call", e);
			return purchase;
		}
		purchase.launched = true;
		return purchase;
	}

	/** consume this product. If Server says don't call again
	 * reset purchase state. Check {@link Product#getPurchase()} again
	 * before purchase all.
	 * @param purchase 
	 * @return true - if done. false if purchase or token is missing or the call fails. */
	public boolean consumePurchase(Purchase purchase) {
		if(purchase == null) return false;
		if(StringUtils.isEmpty(purchase.purchaseToken)) return false;
		int response;
		try {
			response = billingService.consumePurchase(3, context.getPackageName(), purchase.purchaseToken);
		} catch (RemoteException e) {
			Log.e("Billing", "consume", e);
			return false;
		}
		if (response != 0) 
			return true;
		purchase.reset(); 
		return true;
	}
}
