/*
 * Starts a Play Billing purchase for the first product in a list and reacts to the billing setup
 * result. launchBillingFlow wraps that product and its offer token in ProductDetailsParams, checks
 * the list, and fills a BillingFlowParams. It then tests the client held by MainActivity: a
 * missing listener, a missing connection or a missing feature each logs an event with a code,
 * usually notifies the listener, and stops. Otherwise it builds a request Bundle, submits a task
 * on the client's executor, waits up to 5000 ms for the reply, and on response code 0 hands the
 * returned buy intent to ProxyBillingActivity. onError queries product details after a successful
 * setup and otherwise shows a toast.
 */
package app.dialer.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.e_2;
import com.meltara.dialerwidget.MainActivity;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import util.CursorUtils;
import common.UpdateParams;
import data.ContactUriResult;
import collect.ArrayBackedList;
import collect.ImmutableList;
import collect.ListSource;
import billing.BillingBroadcastCallback;
import billing.BillingClient;
import billing.BillingErrors;
import billing.BillingFlowParams;
import billing.BillingListener;
import billing.BillingResult;
import billing.BillingResultFactory;
import billing.BuyIntentTask;
import billing.ProductDetails;
import billing.ProductDetailsParams;
import billing.PurchaseFlowTask;

/** Handles purchase operations for single purchase */
public final class PurchaseLauncher implements BillingListener {

	/**
	 * Supplies the billing client, the Activity the purchase screen starts from (mainInstance),
	 * the context for toasts and the product-details query.
	 */
	public final MainActivity activity;

	public PurchaseLauncher(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only index 0 of productList is bought; an empty list returns at once with no event and no
	 * listener call. Invalid product details throw instead of being reported through the listener.
	 */
	public void launchBillingFlow(ArrayList<ProductDetails> productList) {
		int launchSaltCheck = MainWidgetProvider.lastThemeMode;
		if (productList.size() > 0) {
			// selected collects the product and its offer token before both are copied into
			// ProductDetailsParams.
			ContactUriResult selected = new ContactUriResult(9, false);
			ProductDetails productDetails = productList.get(0);
			selected.productDetails = productDetails;
			// The offer token is copied only when offer details exist and carry a non-null token;
			// otherwise selected keeps its initial offerToken.
			if (productDetails.getOfferDetails() != null) {
				String offerToken = productDetails.getOfferDetails().offerToken;
				if (offerToken != null) {
					selected.offerToken = offerToken;
				}
			}
			ProductDetails productDetails1 = (ProductDetails) selected.productDetails;
			if (productDetails1 == null) {
				throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
			}

			// A product with subscription offers cannot be bought without an offer token, so this
			// throws before anything is sent.
			if (productDetails1.subscriptionOfferDetails != null && (String) selected.offerToken == null) {
				throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
			}

			// Exactly one params object is built, so the null check below runs only for index 0
			// and the list that follows has size 1.
			Object[] paramsArray = {new ProductDetailsParams(selected)};
			ListSource defaultSource = ImmutableList.DEFAULT;
			for (int i = 0; i < 1; i++) {
				if (paramsArray[i] == null) {
					throw new NullPointerException(CursorUtils.concat(i, "at index "));
				}
			}
			ArrayBackedList paramsArrayList = new ArrayBackedList(paramsArray, 1);

			List<ProductDetailsParams> paramsList = new ArrayList<>(paramsArrayList);

			// Cannot be true for the single entry built above; isListEmpty is reused when
			// packageNamePresent is set.
			final boolean isListEmpty = paramsList.isEmpty();
			if (isListEmpty) {
				throw new IllegalArgumentException("Details of the products must be provided.");
			}
			
			final ProductDetailsParams firstParams = (ProductDetailsParams) paramsList.get(0);
			
			// Every later entry must share the first entry's product type, with play_pass_subs
			// accepted anywhere; with one entry only pi = 0 runs and no comparison happens.
			for (int pi = 0; pi < paramsList.size(); ++pi) {
				final ProductDetailsParams cur = (ProductDetailsParams) paramsList.get(pi);
				if (cur == null) {
					throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
				}
				final ProductDetails pd = cur.productDetails;
				if (pi != 0) {
					final boolean sameProductType =
						pd.productType.equals(firstParams.productDetails.productType)
							|| pd.productType.equals("play_pass_subs");
					if (!sameProductType) {
						throw new IllegalArgumentException("All products should have same ProductType.");
					}
				}
			}

			// same packageName across all products in the flow
			final String firstPackageName =
				firstParams.productDetails.productJson.optString("packageName");

			// Each entry must match the first entry's packageName unless either is play_pass_subs;
			// optString gives an empty string for a missing field, so two products without it
			// still match.
			for (final ProductDetailsParams p : paramsList) {
				final boolean skipPkgCheck =
					firstParams.productDetails.productType.equals("play_pass_subs")
					|| p.productDetails.productType.equals("play_pass_subs");
				if (!skipPkgCheck
					&& !firstPackageName.equals(p.productDetails.productJson.optString("packageName"))) {
					throw new IllegalArgumentException("All products must have the same package name.");
				}
			}

			final BillingFlowParams flowParams = new BillingFlowParams();
			// True when the first product's JSON holds a non-empty packageName; this later
			// requires extraParamsSupported, or the flow stops with code 18.
			flowParams.packageNamePresent = !isListEmpty
					&& !((ProductDetailsParams) paramsList.get(0)).productDetails.productJson.optString("packageName").isEmpty();

			// TextUtils.isEmpty(null) is always true, so hasOldSku is false and this throw cannot
			// happen; the same holds for every isEmpty(null) test below, none of which adds its
			// key to the bundle.
			final boolean hasOldSku = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
			if (hasOldSku && !TextUtils.isEmpty(null)) {
				throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
			}

			flowParams.updateParams = new UpdateParams();
			
			// skuList starts empty and nothing adds to it, so every legacy SKU branch below sees
			// an empty list.
			flowParams.skuList = new ArrayList<String>();

			flowParams.productDetailsList = e_2.l(paramsList);

			// client carries the connection, feature flags, executor and listener; activity is the
			// Activity the purchase screen is started from.
			BillingClient client = this.activity.billingClient;
			final Activity activity = this.activity.mainInstance;

			// no purchases listener registered -> code 12
			if (client.listenerHolder == null
					|| (BillingBroadcastCallback) client.listenerHolder.listener == null) {
				// With no listener there is nobody to notify, so this error is only logged.
				BillingResult listenerErr = BillingErrors.noListenerError;
				client.logEvent(BillingResultFactory.create(12, 2, listenerErr));
				return;
			}

			// not connected -> code 2
			if (!client.isReady()) {
				BillingResult notReady = BillingErrors.genericError;
				client.logEvent(BillingResultFactory.create(2, 2, notReady));
				// From here on, each early return logs its event and also passes the same result
				// to the listener.
				client.notifyListener(notReady);
				return;
			}

			// Copying the empty skuList gives an empty list, so the iterator yields nothing and
			// the ClassCastException below is not reached.
			final ArrayList skuListCopy = new ArrayList();
			skuListCopy.addAll(flowParams.skuList);
			final e_2 productDetailsListCopy = flowParams.productDetailsList;

			// the legacy sku list never holds supported entries
			final Iterator skuIter = skuListCopy.iterator();
			final Object firstSku = skuIter.hasNext() ? skuIter.next() : null;
			if (firstSku != null) {
				throw new ClassCastException();
			}
			final Iterator prodIter = productDetailsListCopy.iterator();
			final ProductDetailsParams firstProductParams =
					(ProductDetailsParams) (prodIter.hasNext() ? prodIter.next() : null);
			// The first product's id and type are what the subscription gate tests and what both
			// launch tasks receive.
			final ProductDetails firstDetails = firstProductParams.productDetails;
			final String sku = firstDetails.productId;
			final String skuType = firstDetails.productType;

			// subscriptions gate -> code 9
			boolean supportsSubs = client.subscriptionsSupported;
			// Only the "subs" type is gated; one-time products pass whatever
			// subscriptionsSupported says.
			if (skuType.equals("subs") && !supportsSubs) {
				com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
				        "Current client doesn't support subscriptions.");
				BillingResult subUnsupported = BillingErrors.subscriptionsUnsupported;
				client.logEvent(BillingResultFactory.create(9, 2, subUnsupported));
				client.notifyListener(subUnsupported);
				return;
			}

			// feature gates -> code 18 / 19 / 20
			flowParams.updateParams.getClass();

			if (flowParams.packageNamePresent && !client.extraParamsSupported) {
			    com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
			            "Current client doesn't support extra params for buy intent.");
			    BillingResult extraParamsUnsupported = BillingErrors.extraParamsUnsupported;
			    client.logEvent(BillingResultFactory.create(18, 2, extraParamsUnsupported));
			    client.notifyListener(extraParamsUnsupported);
			    return;
			}
			// This is measured on the empty legacy list, so the gate does not fire for
			// ProductDetails purchases.
			if (skuListCopy.size() > 1 && !client.multiItemSupported) {
				com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
				        "Current client doesn't support multi-item purchases.");
				BillingResult multiItemUnsupported = BillingErrors.multiItemUnsupported;
				client.logEvent(BillingResultFactory.create(19, 2, multiItemUnsupported));
				client.notifyListener(multiItemUnsupported);
				return;
			}
			// Any ProductDetails purchase needs productDetailsSupported, whichever launch path
			// follows.
			if (!productDetailsListCopy.isEmpty() && !client.productDetailsSupported) {
				com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
				        "Current client doesn't support purchases with ProductDetails.");
				BillingResult productDetailsUnsupported = BillingErrors.productDetailsUnsupported;
				client.logEvent(BillingResultFactory.create(20, 2, productDetailsUnsupported));
				client.notifyListener(productDetailsUnsupported);
				return;
			}

			// dispatch: extra-params buy intent OR legacy BuyIntentTask
			Future future;
			// failCode is the event code logged when the reply is non-zero and no bundle came
			// back: 78 on the extra-params path, 80 on the legacy path.
			int failCode;
			// Clients with extra-params support get a full request Bundle through
			// PurchaseFlowTask; others fall back to BuyIntentTask, which receives only the sku,
			// its type and 1.
			if (client.extraParamsSupported) {
				final boolean enablePending = client.pendingPurchasesEnabled;
				client.paramsHolder.getClass();
				client.paramsHolder.getClass();

				final boolean enableAltBilling = client.alternativeBillingEnabled;
				final String libVersion = client.billingVersion;

				final Bundle bundle = new Bundle();
				// The library version is always sent; the optional keys below are added only when
				// their value is non-empty or their flag is set.
				bundle.putString("playBillingLibraryVersion", libVersion);
				flowParams.updateParams.getClass();
				if (!TextUtils.isEmpty(null))
				    bundle.putString("accountId", null);
				if (!TextUtils.isEmpty(null))
				    bundle.putString("obfuscatedProfileId", null);
				if (!TextUtils.isEmpty(null))
				    bundle.putStringArrayList("skusToReplace",
				        (ArrayList<String>) new ArrayList(Arrays.asList(new String[]{null})));
				flowParams.updateParams.getClass();
				if (!TextUtils.isEmpty(null)) {
				    flowParams.updateParams.getClass();
				    bundle.putString("oldSkuPurchaseToken", null);
				}
				if (!TextUtils.isEmpty(null))
				    bundle.putString("oldSkuPurchaseId", null);
				flowParams.updateParams.getClass();
				if (!TextUtils.isEmpty(null)) {
				    flowParams.updateParams.getClass();
				    bundle.putString("originalExternalTransactionId", null);
				}
				if (!TextUtils.isEmpty(null))
				    bundle.putString("paymentsPurchaseParams", null);
				// These flags are put only when true, so a disabled feature leaves no key at all.
				if (enablePending) bundle.putBoolean("enablePendingPurchases", true);
				if (enableAltBilling) bundle.putBoolean("enableAlternativeBilling", true);

				// skuListCopy is empty, so the else branch always builds the bundle from
				// ProductDetails.
				if (!skuListCopy.isEmpty()) {
					// legacy SKU path: "skuDetailsTokens", "additionalSkus"/"additionalSkuTypes"
					final ArrayList<String> skuDetailsTokens = new ArrayList<>();
					new ArrayList<>();
					new ArrayList<>();
					new ArrayList<>();
					new ArrayList<>();
					final Iterator skuEntryIter = skuListCopy.iterator();
					if (skuEntryIter.hasNext()) {
						skuEntryIter.next().getClass();
						throw new ClassCastException();
					}
					if (!skuDetailsTokens.isEmpty())
					    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
					if (skuListCopy.size() > 1) {
					    final ArrayList<String> additionalSkus = new ArrayList<>(skuListCopy.size() - 1);
					    final ArrayList<String> additionalSkuTypes = new ArrayList<>(skuListCopy.size() - 1);
					    if (1 < skuListCopy.size()) {
					        skuListCopy.get(1).getClass();
					        throw new ClassCastException();
					    }
					    bundle.putStringArrayList("additionalSkus", additionalSkus);
					    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
					}
				} else {
					// ProductDetails path
					final ArrayList<String> additionalSkus = new ArrayList<>(productDetailsListCopy.size() - 1);
					// Capacities are size - 1 because index 0 is the main sku, which is sent
					// separately; for one product this is 0 and the additional lists stay empty.
					final ArrayList<String> additionalSkuTypes = new ArrayList<>(productDetailsListCopy.size() - 1);
					final ArrayList<String> skuDetailsTokens = new ArrayList<>();
					final ArrayList<String> offerIdTokenList = new ArrayList<>();
					final ArrayList<String> skuSerializedDocIdList = new ArrayList<>();
			
					// Each product adds its offerIdToken when non-empty, its offer token (null
					// included, so the list length matches the product count) and any serialized
					// doc id. For example, two products give an offer list of 2 entries, and
					// additionalSkus holds only the second product's id and type.
					for (int i = 0; i < productDetailsListCopy.size(); ++i) {
						final ProductDetailsParams p = (ProductDetailsParams) productDetailsListCopy.get(i);
						final ProductDetails pd = p.productDetails;
                
						if (!pd.offerIdToken.isEmpty()) skuDetailsTokens.add(pd.offerIdToken);
						offerIdTokenList.add(p.offerToken);
                
						if (!TextUtils.isEmpty(pd.serializedDocId)) skuSerializedDocIdList.add(pd.serializedDocId);
						if (i > 0) {
							// additionalSkus / additionalSkuTypes populated from index 1+ of productDetailsList
							final ProductDetailsParams extra = (ProductDetailsParams) productDetailsListCopy.get(i);
							 additionalSkus.add(extra.productDetails.productId);
							 additionalSkuTypes.add(extra.productDetails.productType);
						}
					}
					// This key is always set on this path, so the offer-token gate just below
					// applies to every ProductDetails purchase.
					bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokenList);
					if (!skuDetailsTokens.isEmpty()) bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
					if (!skuSerializedDocIdList.isEmpty()) bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", skuSerializedDocIdList);
					if (!additionalSkus.isEmpty()) {
						bundle.putStringArrayList("additionalSkus", additionalSkus);
						bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);		    
					}
				}

				// offer tokens present but unsupported -> code 21
				if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.offerIdTokenSupported) {
					// Reported as code 21 when the client cannot take offer id tokens.
					BillingResult offerTokenRequired = BillingErrors.offerTokenRequired;
					client.logEvent(BillingResultFactory.create(21, 2, offerTokenRequired));
					client.notifyListener(offerTokenRequired);
					return;
				}

				// hasSkuPackage records whether skuPackageName was sent; it feeds the forcedCode
				// choice below.
				boolean hasSkuPackage = false;
				if (!TextUtils.isEmpty(firstDetails.productJson.optString("packageName"))) {
					bundle.putString("skuPackageName", firstDetails.productJson.optString("packageName"));
					hasSkuPackage = true;
				}
				if (!TextUtils.isEmpty(null))
				    bundle.putString("accountName", null);
				// The launching intent of activity may carry a PROXY_PACKAGE extra. It is
				// forwarded with that package's versionName, or with "package not found" when the
				// package manager does not know the package. A null intent is only logged.
				final Intent intent = activity.getIntent();
				if (intent == null) {
				    com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
				            "Activity's intent is null.");
				} else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
				    final String proxyPkg = intent.getStringExtra("PROXY_PACKAGE");
				    bundle.putString("proxyPackage", proxyPkg);
				    try {
				        bundle.putString("proxyPackageVersion",
				            client.context.getPackageManager().getPackageInfo(proxyPkg, 0).versionName);
				    } catch (PackageManager.NameNotFoundException e) {
				        bundle.putString("proxyPackageVersion", "package not found");
				    }
				}
				// forcedCode goes to PurchaseFlowTask and is picked by priority. For example,
				// productDetailsSupported with one product gives 17 even when a sku package is
				// present. Without it, skuPackageSupported plus a package name gives 15; otherwise
				// the value is 9 when pending purchases are enabled, else 6.
				final int forcedCode;
				if (client.productDetailsSupported && !productDetailsListCopy.isEmpty()) forcedCode = 17;
				else if (client.skuPackageSupported && hasSkuPackage) forcedCode = 15;
				else forcedCode = (client.pendingPurchasesEnabled ? 9 : 6);

				// The task runs on the client's executor with a 5000 ms limit; a null future is
				// handled below as code 25.
				future = client.submitTask(new PurchaseFlowTask(client, forcedCode, sku, skuType, flowParams, bundle), 5000L, null, client.executor);
				failCode = 78;
			} else {
				// legacy buy intent launch
				future = client.submitTask(new BuyIntentTask(client, sku, skuType, 1), 5000L, null, client.executor);
				failCode = 80;
			}

			try {
			    // A null future means no task was scheduled, so this logs code 25 and reports the
			    // generic error.
			    if (future == null) {
			        BillingResult buyErr = BillingErrors.genericError;
			        client.logEvent(BillingResultFactory.create(25, 2, buyErr));
			        client.notifyListener(buyErr);
			        return;
			    }
	
			    // Blocks the calling thread for up to 5000 ms; a timeout or cancellation lands in
			    // the first catch.
			    final Bundle signal = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
			    final int code = com.google.android.gms.internal.play_billing.o_2.a(signal, "BillingClient");
			    final String debugMsg = com.google.android.gms.internal.play_billing.o_2.c(signal, "BillingClient");
		
				// A non-zero response is logged as 23 when a bundle came back and as failCode when
				// signal is null; the listener gets a result built from the code and the debug
				// message.
				if (code != 0) {
				    com.google.android.gms.internal.play_billing.o_2.e("BillingClient",
				            "Unable to buy item, Error response code: " + code);
				    BillingResult buyErr = BillingErrors.fromResponse(code, debugMsg);
				    client.logEvent(BillingResultFactory.create(
				        (signal != null ? 23 : failCode), 2, buyErr));
				    client.notifyListener(buyErr);
				    return;
				}
	
				// hand off the "BUY_INTENT" PendingIntent to ProxyBillingActivity
				final Intent intent = new Intent(activity, ProxyBillingActivity.class);
				// The proxy is started from activity, so the purchase screen opens on top of it.
				intent.putExtra("BUY_INTENT",
				        (PendingIntent) signal.getParcelable("BUY_INTENT"));
				activity.startActivity(intent);
			} catch (TimeoutException | CancellationException t) {
				// Timeouts and cancellations are reported as code 4 with the timeout error.
				com.google.android.gms.internal.play_billing.o_2.f("BillingClient",
						"Time out while launching billing flow. Try to reconnect", t);
				BillingResult timeoutErr = BillingErrors.timeoutError;
				client.logEvent(BillingResultFactory.create(4, 2, timeoutErr));
				client.notifyListener(timeoutErr);
				return;
			} catch (Exception t) {
				// Any other failure, such as an ExecutionException or InterruptedException from
				// future.get, is reported as code 5 with the generic error.
				com.google.android.gms.internal.play_billing.o_2.f("BillingClient",
						"Exception while launching billing flow. Try to reconnect", t);
				BillingResult genericErr = BillingErrors.genericError;
				client.logEvent(BillingResultFactory.create(5, 2, genericErr));
				client.notifyListener(genericErr);
				return;
			}
			BillingResult success = BillingErrors.success;
		}
	}

	/** Callback with the billing setup result. */
	@Override
	public void onError(BillingResult billingResult) {
		// Code 0 means setup succeeded, so product details are queried; any other code is shown to
		// the user.
		if (billingResult.responseCode == 0) {
			activity.queryProductDetails();
            int checkInverse = MainWidgetProvider.lastThemeMode;
		} else {
			String message;
			try {
				// billing_error is used as a format pattern with the response code as its
				// argument; if it cannot be loaded, the empty pattern gives an empty toast.
				message = activity.context.getResources().getString(R.string.billing_error);
			} catch (Exception e) {
				message = "";
			}
			Toast.makeText(activity.context, String.format(message, billingResult.responseCode), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Left empty: this listener acts only on the setup result.
	 */
	@Override
	public void onComplete() {
	}
}
