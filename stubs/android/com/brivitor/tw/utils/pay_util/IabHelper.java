// In-app billing stand-in (Google Play billing can't be had here), with only the members the shop
// calls. It answers like a device that has paid for nothing: setup succeeds, no purchase is
// owned, every purchase ends cancelled by the user (-1005), consuming fails (nothing is owned).
// Only a test's own call to setAnswers may make it answer anything else. Listeners are called on
// the main thread.
package com.brivitor.tw.utils.pay_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static class IabException extends Exception {
        private final IabResult result;

        public IabException(IabResult result) {
            super(result.getMessage());
            this.result = result;
        }

        public IabResult getResult() {
            return result;
        }
    }

    public interface SetupFinishedListener {
        void setupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void queryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void purchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void consumeFinished(Purchase purchase, IabResult result);
    }

    public interface ConsumeMultiListener {
        void consumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** What the stand-in answers; by default that of a device that has paid for nothing. */
    public static final class Answers {
        /** Result of startSetup. */
        public IabResult setup = new IabResult(BILLING_RESPONSE_RESULT_OK, ": Setup successful.");
        /** Result of a purchase, and the purchase handed back with it (null = none). */
        public IabResult purchase = new IabResult(IABHELPER_USER_CANCELLED, ": User canceled.");
        public Purchase purchased;
        /** Purchases owned, reported by queryInventory. */
        public List<Purchase> owned = Collections.emptyList();
        /** Result of consume. */
        public IabResult consume = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, ": Item not owned.");
    }

    private static Answers answers = new Answers();

    /** For a test's own use only: what every helper answers from now on (null = unpaid again). */
    public static void setAnswers(Answers testAnswers) {
        answers = testAnswers == null ? new Answers() : testAnswers;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean logging;
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableLogging(boolean enable) {
        logging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        final IabResult result = answers.setup;
        log("startSetup -> " + result);
        post(new Runnable() {
            @Override
            public void run() {
                setupDone = result.isSuccess();
                listener.setupFinished(result);
            }
        });
    }

    public void queryInventory(final QueryInventoryListener listener) throws IabException {
        checkReady("queryInventory");
        final Inventory inventory = new Inventory(answers.owned);
        log("queryInventory -> " + inventory.getAllPurchases().size() + " owned");
        post(new Runnable() {
            @Override
            public void run() {
                listener.queryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, ": Inventory refresh successful."), inventory);
            }
        });
    }

    public void purchase(Activity act, String sku, int requestCode, final PurchaseFinishedListener listener) {
        final IabResult result = setupDone && !disposed ? answers.purchase
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, ": Billing service unavailable.");
        final Purchase purchase = result.isSuccess() ? answers.purchased : null;
        log("purchase " + sku + " -> " + result);
        post(new Runnable() {
            @Override
            public void run() {
                listener.purchaseFinished(result, purchase);
            }
        });
    }

    public void consume(final Purchase purchase, final ConsumeFinishedListener listener) throws IabException {
        checkReady("consume");
        final IabResult result = answers.owned.contains(purchase) || purchase == answers.purchased && purchase != null
                ? answers.consume : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, ": Item not owned.");
        log("consume " + purchase + " -> " + result);
        post(new Runnable() {
            @Override
            public void run() {
                listener.consumeFinished(purchase, result);
            }
        });
    }

    /** No Play purchase screen is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkReady(String operation) throws IabException {
        if (!setupDone || disposed) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    ": Billing not set up, cannot " + operation + "."));
        }
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    private void log(String text) {
        if (logging) {
            Log.d("IabHelper", text);
        }
    }
}
