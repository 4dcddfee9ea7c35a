/*
 * Applies the results of Play Billing purchase queries to app-wide state held in GridWidgetService
 * static flags and in the ContactWidgetStore. Purchase updates and errors both start a fresh
 * product query through the store, and errors also close the billing connection. handlePurchases
 * first resets the premium flag after a successful query. It sets the flag again for any
 * full-version purchase that is not pending, then persists the store, refreshes widgets and
 * acknowledges the purchase if needed. It ends by closing the connection.
 */
package app.dialer.widget;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.meltara.dialerwidget.GridWidgetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import common.UpdateParams;
import ui.ViewSwapListener;
import billing.BillingBroadcastCallback;
import billing.BillingListener;
import billing.BillingResult;

/** Billing callbacks that unlock the full version once it is purchased. */
public final class PurchaseCallbacks implements BillingBroadcastCallback, BillingListener {

	/**
	 * Owns the billing client, the pendingSync and listFlag flags, the purchase timestamp and the
	 * persisted state that handlePurchases updates.
	 */
	public final ContactWidgetStore mainController;
	public final Context context;

	public PurchaseCallbacks(ContactWidgetStore mainController, Context context) {
		this.mainController = mainController;
		this.context = context;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		mainController.queryProducts(context, billingResult);
	}

	@Override
	public void onError(BillingResult result) {
		Context context = this.context;
		ContactWidgetStore mainController = this.mainController;
		// The product query runs before the connection is closed, using the failing result.
		mainController.queryProducts(context, result);
		mainController.billingClient.endConnection();
	}

	@Override
	public void onComplete() {
		GridWidgetService.debugMode = false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void handlePurchases(BillingResult purchasesResult, List purchasesList) {
		// Only a successful query (code 0) clears premium first, so a failed query keeps the
		// earlier premium value; the loop below sets it back when a full-version purchase is
		// found.
		if (purchasesResult.responseCode == 0) {
			GridWidgetService.premium = false;
			mainController.pendingSync = false;
			GridWidgetService.unlocked = true;
		}
		Context context = this.context;
		if (purchasesList != null) {
			for (Object obj : purchasesList) {
				Purchase purchase = (Purchase) obj;
				ArrayList skus = purchase.a();
				JSONObject json = purchase.c;
				// a pending purchase (purchaseState 4) is not paid yet
				if (skus.contains("full_version") && json.optInt("purchaseState", 1) != 4) {
					// Tells MainActivity, through UpdateReceiver, to refresh its visibility.
					context.sendBroadcast(new Intent("com.meltara.dialerwidget.updatemain"));

					mainController.fvtTimestamp = System.currentTimeMillis();
					GridWidgetService.premium = true;
					mainController.pendingSync = true;
					mainController.persistState(context);
					// Widgets are refreshed here only while listFlag is off.
					if (!mainController.listFlag) {
						DialerUtils.sendWidgetUpdate(context, -1, true);
					}

					// acknowledge a purchase that is not acknowledged yet
					if (!json.optBoolean("acknowledged", true)) {
						// The token is read from "token", falling back to "purchaseToken".
						String purchaseToken = json.optString("token", json.optString("purchaseToken"));
						if (purchaseToken == null) {
							throw new IllegalArgumentException("Purchase token must be set");
						}
						ViewSwapListener params = new ViewSwapListener(9, false);
						params.purchaseToken = purchaseToken;
						// The acknowledgement result goes to a fresh UpdateParams, so nothing here
						// waits for it.
						mainController.billingClient.acknowledgePurchase(params, new UpdateParams());
					}
				}
			}
		}
		// The connection is closed and state persisted even when the list is null, so each call
		// ends the billing session.
		mainController.billingClient.endConnection();

		GridWidgetService.debugMode = false;
		mainController.persistState(context);
	}
}
