/*
 * Decides whether ads should be shown from in-app billing purchases and pushes that flag to the
 * hosting activity. start creates the helper and runs setup; a successful setup queries inventory,
 * and the inventory listener turns ads off if any product in PRODUCTS has an accepted purchase.
 * buyRemoveAds and buySubscription start a purchase flow on the UI thread, and the purchase
 * listener logs the sale to analytics and turns ads off. The activity must pass its activity
 * results to handleActivityResult. dispose nulls the helper so that late callbacks return early.
 */
package com.dalmeria.cattorrent.ct;

import android.content.Intent;
import android.support.v7.app.d;
import android.util.Log;

import com.google.common.collect.ag;
import com.dalmeria.cattorrent.ak.Analytics;
import com.dalmeria.cattorrent.ak.PurchaseEvent;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.billing.util.BillingError;
import com.dalmeria.piratecat.billing.util.IabHelper;
import com.dalmeria.piratecat.billing.util.Inventory;
import com.dalmeria.piratecat.billing.util.Purchase;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class BillingManager
{
    /**
     * Used to post work to the UI thread, to launch purchase flows and to receive the ads flag
     * through setAdsEnabled.
     */
    private final Main activity;

    /**
     * MAKE SURE TO ADD ALL IMPORTANT PRODUCTS HERE!!!!
     */
    private static final List<ProductSku> PRODUCTS = ag.a(new ProductSku("remove_ads", 2),
            new ProductSku("remove_ads_subscription", 1));

    /**
     * Starts true and is only ever set to false, so once a purchase is seen, later applyAdsSetting
     * calls keep ads off.
     */
    private Boolean adsEnabled = true;
    /**
     * Passed unchanged to every launchPurchaseFlow call.
     */
    private String developerPayload = "";
    /**
     * Null before start and after dispose; every listener checks it first and returns if it is
     * null.
     */
    private IabHelper helper;

    /** request code for the purchase flow */
    private static final int RC_REQUEST = 10111;

    /**
     * On a failed query this returns before applyAdsSetting, so the activity keeps whatever
     * setting it already had.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingError result, Inventory inventory) {
            Log.d("Billing", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("Billing", "Query inventory was successful.");

            // Scans the products in list order and stops at the first one that has an accepted
            // purchase, because one is enough to disable ads.
            for (ProductSku value : PRODUCTS) {
                Purchase purchase = inventory.getPurchase(value.getSku());
                if (null != purchase && verifyPurchase(purchase)) {
                    adsEnabled = false;
                    break;
                }
            }

            // Runs even when nothing was found, which pushes the initial true to the activity.
            applyAdsSetting();
            Log.d("Billing", "User has " + (adsEnabled ? "ADS ENABLED" : "ADS DISABLED"));

        }
    };

    private IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(BillingError result, Purchase purchase)
        {
            Log.d("Billing", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            if (result.isFailure()) {
                return;
            }
            // A rejected purchase goes through logError, which both logs it and shows the message
            // to the user.
            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d("Billing", "Purchase successful.");
            // There is no break here, and a SKU that matches no entry logs nothing and leaves ads
            // unchanged. For example, "remove_ads" is logged with a price of 2 USD.
            for (ProductSku value : PRODUCTS) {
                if (value.getSku().equals(purchase.getSku())) {
                    Analytics.getInstance().logPurchase(new PurchaseEvent()
                            .setCurrency(Currency.getInstance("USD"))
                            .setItemPrice(BigDecimal.valueOf(value.getPrice()))
                            .setItemName(value.getSku())
                            .setItemId(value.getSku())
                            .setOrderId(purchase.getOrderId()));

                    adsEnabled = false;
                    applyAdsSetting();
                }
            }
        }
    };

    /**
     * Both listeners depend on this result: the inventory scan skips a rejected purchase, and the
     * purchase listener shows an error.
     */
    boolean verifyPurchase(Purchase purchase)
    {
        // the developer payload is read but not checked; every purchase is accepted
        purchase.getDeveloperPayload();

        return true;
    }

    /**
     * Posted to the UI thread. If another helper operation is still running, the user gets an
     * alert instead of a second flow.
     */
    public void buyRemoveAds()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    helper.launchPurchaseFlow(activity, "remove_ads", RC_REQUEST, purchaseListener, developerPayload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showAlert("Error launching purchase flow. Another async operation in progress.");
                } catch(IllegalStateException ex)
                {
                    showAlert("Error. Unable to purchase");
                    com.crashlytics.android.a.a(ex);
                }
            }
        });
    }

    /**
     * Same as buyRemoveAds but for the subscription SKU, sharing the request code and listener.
     */
    public void buySubscription()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    helper.launchPurchaseFlow(activity, "remove_ads_subscription", RC_REQUEST, purchaseListener, developerPayload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showAlert("Error launching purchase flow. Another async operation in progress.");
                } catch(IllegalStateException ex)
                {
                    showAlert("Error. Unable to purchase");
                    com.crashlytics.android.a.a(ex);
                }
            }
        });
    }

    /**
     * Only stores the activity; start must run before the buy methods or handleActivityResult can
     * reach the helper.
     */
    public BillingManager(Main activity)
    {
        this.activity = activity;
    }

    private void logError(String msg) {
        Log.e("Billing", "**** TrivialDrive Error: " + msg);
        showAlert("Error: " + msg);
    }

    /**
     * Builds and shows the dialog inside a UI-thread runnable, so listeners and purchase code can
     * call it from any thread.
     */
    private void showAlert(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                d.a bld = new d.a(activity);
                bld.b(message);
                bld.c("OK", null);
                Log.d("Billing", "Showing alert dialog: " + message);
                bld.b().show();
            }
        });
    }

    private void applyAdsSetting()
    {
        activity.setAdsEnabled(adsEnabled);
    }

    /**
     * Each call creates a new helper. If setup fails or startSetup throws, the current flag is
     * still applied so the activity is not left waiting.
     */
    public void start()
    {
        Log.d("Billing", "Creating IAB helper.");
        helper = new IabHelper(activity,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper.enableDebugLogging(false);
        Log.d("Billing", "Starting setup.");
        try
        {
            helper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingError result) {
                    Log.d("Billing", "Setup finished.");

                    // This check comes before the helper null check, so a failed setup applies the
                    // flag even after dispose.
                    if (!result.isSuccess()) {
                        Log.d("Billing", "Setup finished with no success");
                        applyAdsSetting();
                        return;
                    }

                    if (helper == null) return;

                    Log.d("Billing", "Setup successful. Querying inventory.");
                    try {
                        // If another async operation is in progress, the inventory is not queried
                        // and no flag is applied from this path.
                        helper.queryInventoryAsync(inventoryListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException e) {
                        com.crashlytics.android.a.a(e);
                    }
                }
            });
        }
        catch(Throwable e)
        {
            applyAdsSetting();
            com.crashlytics.android.a.a(e);
        }
    }

    /**
     * Returns false when there is no helper; otherwise the helper decides whether the result
     * belonged to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Billing", String.format("onActivityResult(%d,%d,%s", requestCode, resultCode, data));
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Can be called more than once; after the first call it only logs.
     */
    public void dispose()
    {
        Log.d("Billing", "Destroying helper.");
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Pairs a SKU with a whole-number price that is reported in USD when the purchase is logged to
     * analytics.
     */
    private static class ProductSku {
        private final String sku;
        private final int price;

        ProductSku(String sku, int price) {
            this.sku = sku;
            this.price = price;
        }

        String getSku() {
            return sku;
        }

        int getPrice() {
            return price;
        }
    }
}
