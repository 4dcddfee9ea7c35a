// Stand-in for Google Play Billing's client: answers unpaid; no billing service is reached.
package billing;

import android.content.Context;

import compat.BillingStateHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import n.a;
import ui.ViewSwapListener;

public class BillingClient {

    public final Context context;
    public final BillingStateHolder paramsHolder;
    public final ListenerHolder listenerHolder;
    public final Executor executor = Runnable::run;
    public final String billingVersion = "stand-in";

    // Features a connected client learns from the billing service; this one never connects.
    public boolean subscriptionsSupported;
    public boolean extraParamsSupported;
    public boolean multiItemSupported;
    public boolean productDetailsSupported;
    public boolean offerIdTokenSupported;
    public boolean skuPackageSupported;
    public boolean pendingPurchasesEnabled;
    public boolean alternativeBillingEnabled;

    public boolean closed;

    public BillingClient(BillingStateHolder paramsHolder, Context context, BillingBroadcastCallback listener) {
        this.paramsHolder = paramsHolder;
        this.context = context;
        this.listenerHolder = new ListenerHolder(listener);
    }

    /**
     * A fixed false; the library's client reports true once connected, which never happens here.
     */
    public boolean isReady() {
        return false;
    }

    /** There is no billing service: the set-up result is BILLING_UNAVAILABLE. */
    public void startConnection(BillingListener listener) {
        listener.onError(BillingErrors.billingUnavailable);
    }

    public void endConnection() {
        closed = true;
    }

    public void acknowledgePurchase(ViewSwapListener params, a listener) {
        logEvent(BillingResultFactory.create(2, 3, BillingErrors.genericError));
        listener.b(BillingErrors.genericError);
    }

    public void logEvent(String event) {
        android.util.Log.i("BillingClient", event);
    }

    public void notifyListener(BillingResult result) {
        listenerHolder.listener.onPurchasesUpdated(result, null);
    }

    /** The stand-in has no service to wait on: the task runs at once on the calling thread, so nothing times out. */
    public Future submitTask(Callable task, long timeoutMillis, Runnable onTimeout, Executor executor) {
        FutureTask future = new FutureTask(task);
        executor.execute(future);
        return future;
    }

    /** The result for a request that could not be scheduled: the client is not connected. */
    public BillingResult connectionError() {
        return BillingErrors.genericError;
    }
}
