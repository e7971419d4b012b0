// Stand-in for the Play in-app billing service (API 3), which is not served here: only the members
// the app calls. It plays a store where nothing was bought: products are listed from what the app
// asks, no purchase is owned, a purchase flow ends unpaid (the user cancelled). Only a test's own
// call to Store.recordPurchase may record a purchase.
package billing.vending.api.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface InAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements InAppBillingService {
        static final String DESCRIPTOR = "billing.vending.api.aidl.InAppBillingService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or the device's store (the stand-in) when none is bound. */
        public static InAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof InAppBillingService) {
                    return (InAppBillingService) local;
                }
            }
            return Store.INSTANCE;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The store of this device: response codes as in billing API 3 (0 ok, 1 cancelled, 7 owned, 8 not owned). */
    final class Store extends Stub {
        public static final Store INSTANCE = new Store();

        /** Purchase data (JSON) by product id; only recordPurchase adds to it. */
        private final Map<String, String> owned = new LinkedHashMap<>();

        /** For tests: records a purchase of productId as the store would after a paid flow. */
        public static String recordPurchase(String packageName, String productId, String developerPayload) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "order." + UUID.randomUUID());
                purchase.put("packageName", packageName);
                purchase.put("productId", productId);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            synchronized (INSTANCE) {
                INSTANCE.owned.put(productId, purchase.toString());
            }
            return purchase.toString();
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                return response(5);
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                JSONObject item = new JSONObject();
                try {
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("title", sku);
                    item.put("description", sku);
                    item.put("price", "");
                    item.put("price_currency_code", "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(item.toString());
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            return response(owned.containsKey(sku) ? 7 : 1);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(owned.keySet());
            ArrayList<String> data = new ArrayList<>(owned.values());
            ArrayList<String> signatures = new ArrayList<>();
            for (int i = 0; i < skus.size(); i++) {
                signatures.add("");
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
            return bundle;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                try {
                    if (new JSONObject(entry.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                        owned.remove(entry.getKey());
                        return 0;
                    }
                } catch (JSONException e) {
                    return 6;
                }
            }
            return 8;
        }
    }
}
