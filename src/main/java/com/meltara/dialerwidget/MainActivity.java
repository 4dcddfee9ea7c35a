/*
 * Hosts the settings screen for the dialer widgets and its in-app purchase. onCreate sets the
 * theme, asks for missing permissions, wires the panel buttons and registers a receiver for the
 * updatemain action. onResume restarts the background effect and rebuilds one button per owned
 * widget. A purchase starts in launchPurchaseFlow, which calls queryProductDetails when the
 * billing client is already ready. Results arrive in onPurchasesUpdated, which sets the shared
 * unlocked and premium flags in GridWidgetService and refreshes the widgets and this screen.
 */
package com.meltara.dialerwidget;

import ui.ViewSwapListener;
import common.BillingCallbackWrapper;

import compat.BillingStateHolder;

import app.dialer.widget.ClickHandler;
import app.dialer.widget.ContactWidgetStore;
import app.dialer.widget.DialerUtils;
import app.dialer.widget.PurchaseLauncher;
import app.dialer.widget.UpdateReceiver;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.e_2;
import com.google.android.gms.internal.play_billing.o_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import n.a;
import billing.BillingClient;
import billing.BillingResult;
import billing.BillingBroadcastCallback;
import n.j_2;
import n.k;
import n.l;
import billing.BillingResultFactory;
import billing.BillingErrors;

import org.json.JSONObject;

public class MainActivity extends Activity implements BillingBroadcastCallback, a {
    public BillingClient billingClient;
    public MainActivity mainInstance = null;
    public MainActivity context;
    public final IntentFilter updateFilter = new IntentFilter();
    /**
     * Panel buttons that get clickListener in onCreate.
     */
    public final int[] buttonIds = { R.id.help, R.id.mngContactsBtn, R.id.buy, R.id.pinBtn };
    public final ClickHandler clickListener = new ClickHandler(this, 4);
    public final UpdateReceiver updateReceiver = new UpdateReceiver(this);
    public View panelView;
    public EffectsLinearLayout effectsLayout;
    /**
     * Pixel count for 1 dp from DialerUtils.dpToPx, used to scale the list button margins.
     */
    public int density;
    /**
     * When set, the next onResume recreates the activity instead of rebuilding the list.
     */
    public boolean needsRecreate;

    /**
     * Acts only on response code 0 with a list, or on code 1, which shows the cancellation toast;
     * other codes are ignored. Each non-pending purchase whose a() contains full_version unlocks
     * premium, refreshes the widgets and the panel, and is acknowledged if needed.
     */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List list) {
        int code = billingResult.responseCode;
        
        if(code == 0 && list != null){
            for (Object obj : list) {
                Purchase purchase = ((Purchase) obj);
                
                // purchase state 4 marks a pending purchase
                if (purchase.c.optInt("purchaseState", 1) != 4) {
                    if (purchase.a().contains("full_version")) {
                        GridWidgetService.unlocked = true;
                        GridWidgetService.premium = true;
                        DialerUtils.sendWidgetUpdate(context, -1, false);
                        updateVisibility();
                        
                        JSONObject jsonObject = purchase.c;

                        // A missing acknowledged key defaults to true, so only purchases
                        // explicitly marked unacknowledged are acknowledged; the token comes from
                        // token, falling back to purchaseToken.
                        if(!jsonObject.optBoolean("acknowledged", true)){
                            String purchaseToken = jsonObject.optString("token", jsonObject.optString("purchaseToken"));
            
                            if(purchaseToken == null)
                                throw new IllegalArgumentException("Purchase token must be set");
                            
                            ViewSwapListener acknowledgeParams = new ViewSwapListener(9, false);
                            acknowledgeParams.purchaseToken = purchaseToken;
                            billingClient.acknowledgePurchase(acknowledgeParams, this);
                        }
                    }
                }
            }
        }else if(code == 1){
            Toast.makeText(context, R.string.dw_user_cancelled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void b(BillingResult billingResult){
        String msg = billingResult.debugMessage;
    }

    /**
     * Builds a query from a one-entry list and hands it to the billing client. The list holds
     * exactly one entry, so the emptiness check passes and the type set ends with only inapp. If
     * the client is not ready, lacks product-details support, or submitTask returns null, the
     * failure is logged through BillingResultFactory. On each of these paths, launchBillingFlow
     * still receives an empty list.
     */
    public final void queryProductDetails(){
        k product = new k();

        ArrayList productsList = new ArrayList();
        productsList.add(product);
        j_2 queryParams = new j_2();
        
        if(productsList.isEmpty())
            throw new IllegalArgumentException("Product list cannot be empty.");
        
        HashSet productTypesSet = new HashSet();

        for (Object obj : productsList) {
            ((k) obj).getClass();
            productTypesSet.add("inapp");
        }
        
        if(productTypesSet.size() > 1)
            throw new IllegalArgumentException("All products should be of the same product type.");
        
        queryParams.a = e_2.l(productsList);
        j_2 queryParamsCopy = new j_2();
        queryParamsCopy.a = queryParams.a;
        BillingClient client = billingClient;
        PurchaseLauncher launcher = new PurchaseLauncher(this);
        
        if(!client.isReady()) {
            client.logEvent(BillingResultFactory.create(2, 7, BillingErrors.genericError));
            launcher.launchBillingFlow(new ArrayList());
            return;
        }

        if(!client.productDetailsSupported) {
            o_2.e("BillingClient", "Querying product details is not supported.");
            client.logEvent(BillingResultFactory.create(20, 7, BillingErrors.productDetailsUnsupported));
            launcher.launchBillingFlow(new ArrayList());
            return;
        }
        
        if(client.submitTask(new l(client, queryParamsCopy, launcher, 0), 30000L, new BillingCallbackWrapper(client, launcher, 3, false), client.executor) == null) {
            client.logEvent(BillingResultFactory.create(25, 7, client.connectionError()));
            launcher.launchBillingFlow(new ArrayList());
        }
    }

    /**
     * Creates the billing client on first use, with this activity as listener; this requires a
     * non-null activity. If the client is not ready, it only starts a connection with a
     * PurchaseLauncher, and the product query runs here only when the client is already ready.
     * Anything the inner handler does not catch, including the null-activity
     * IllegalArgumentException, leaves unchanged through rethrowUnchecked.
     */
    public final void launchPurchaseFlow(MainActivity activity){
        try{
            if(billingClient == null){
                BillingStateHolder stateHolder = new BillingStateHolder();

                if(activity == null)
                    throw new IllegalArgumentException("Please provide a valid Context.");

                billingClient = new BillingClient(stateHolder, activity, this);
            }

            if(!billingClient.isReady()){
                try{
                    billingClient.startConnection(new PurchaseLauncher(this));
                }catch(Exception x){
                    // The toast shows the error format filled with 255, plus the exception message
                    // on a new line. If the resource lookup fails, the format stays empty and only
                    // the message appears, for example a newline followed by timeout.
                    String caught = x.getMessage() == null ? "" : "\n" + x.getMessage();
                    String format = "";

                    try{
                        format = context.getResources().getString(R.string.dw_bill_init_error);
                    }catch(Exception ignored){}

                    Toast.makeText(context, String.format(format, Integer.valueOf(255)) + caught, Toast.LENGTH_LONG).show();
                }
            }else{
                queryProductDetails();
            }
        }catch(Throwable throwable){
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Keeps exactly one of buyLayout and userMessage visible: the buy section without premium, the
     * user message with it.
     */
    public final void updateVisibility(){
        DialerUtils.setChildrenVisibility(panelView, new int[]{R.id.buyLayout}, GridWidgetService.premium ? View.GONE : View.VISIBLE);
        DialerUtils.setChildrenVisibility(panelView, new int[]{R.id.userMessage}, !GridWidgetService.premium ? View.GONE : View.VISIBLE);
    }

    /**
     * Request code 1 closes the activity; any other result is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case 1:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        // The theme must be set and the title feature requested before super.onCreate and
        // setContentView build the window's views.
        setTheme(DialerUtils.isDarkMode(this) ? R.style.MainTheme : R.style.MainTheme_Light);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        super.onCreate(savedInstanceState);
        context = this;
        mainInstance = this;
        density = DialerUtils.dpToPx(this, 1f);
        // Cleared on every creation; onPurchasesUpdated sets it again when a matching purchase is
        // reported.
        GridWidgetService.unlocked = false;
        
        Window window = getWindow();
        if(window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        new ContactWidgetStore(this, 0, false);
        
        // Checks the first two required permissions and, at the first missing one, requests the
        // whole requiredPermissions array once with code 1; the results handler does nothing.
        for(int i = 0; i < 2; i++){
            if(checkSelfPermission(Preferences.requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(Preferences.requiredPermissions, 1);
                break;
            }
        }
        
        setContentView(R.layout.main);
        panelView = findViewById(R.id.panel);
        effectsLayout = (EffectsLinearLayout) findViewById(R.id.linearLayout);
        DialerUtils.setClickListeners(panelView, buttonIds, clickListener);

        IntentFilter updateFilter = this.updateFilter;
        updateFilter.addAction("com.meltara.dialerwidget.updatemain");

        // From API 33, the receiver is registered with an explicit export flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(updateReceiver, updateFilter, RECEIVER_EXPORTED);
        }else{
            registerReceiver(updateReceiver, updateFilter);
        }
        
        updateVisibility();
        Intent intent = getIntent();

        // A TOASTID extra names a string resource that is shown as a long toast.
        if(intent.getIntExtra("TOASTID", -1) != -1)
            Toast.makeText(MainActivity.this, getString(intent.getIntExtra("TOASTID", -1)), Toast.LENGTH_LONG).show();

        // BUY is removed from the stored launch intent before the purchase starts, so later reads
        // of getIntent do not launch it again; premium users never reach the flow.
        if(intent.getBooleanExtra("BUY", false) && !GridWidgetService.premium){
            Intent intent_1 = getIntent();
            intent_1.removeExtra("BUY");
            setIntent(intent_1);
            launchPurchaseFlow(context);
        }
    }
    
    @Override
    public final void onDestroy(){
        // Pairs with the registration in onCreate, which runs on every create.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
    
    @Override
    public final void onNewIntent(Intent intent){
        // Same BUY handling as onCreate, for an intent delivered to the running activity; the new
        // intent is not stored with setIntent.
        if(intent.getBooleanExtra("BUY", false) && !GridWidgetService.premium){
            intent.removeExtra("BUY");
            launchPurchaseFlow(context);
        }
        
        super.onNewIntent(intent);
    }

    @Override
    public final void onPause(){
        super.onPause();

        // Stops the particle animation while the screen is not in the foreground; onResume
        // restarts it.
        if(effectsLayout != null)
            effectsLayout.setEffectEnabled(false);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}

    @Override
    public final void onResume(){
        super.onResume();

        if(effectsLayout != null)
            effectsLayout.setEffectEnabled(true);
        
        // recreate rebuilds the activity, so the flag is cleared and the rest of this refresh is
        // skipped; the new instance runs its own onResume.
        if(needsRecreate){
            recreate();
            needsRecreate = false;
            return;
        }
        
        // The pin button shows only where the widget host supports pinning widgets on request.
        DialerUtils.setChildrenVisibility(panelView, new int[]{R.id.pinBtn}, context.getSystemService(AppWidgetManager.class).isRequestPinAppWidgetSupported() ? View.VISIBLE : View.GONE);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
        
        if(appWidgetManager != null){
            LinearLayout list = (LinearLayout) findViewById(R.id.list);
            
            if(list != null){
                list.removeAllViews();
                long widgetNumber = 1;
                ComponentName componentName = new ComponentName(getApplication(), MainWidgetProvider.class);
                // Lists only widgets whose preferences file DIALERWIDGETPREFS-<id> has OWN set,
                // numbered from 1 in the returned order. Each button gets id 1000 plus the widget
                // id, tag 0 and clickListener. With ids 12 and 40 and only 40 owned, one button
                // labeled 1. followed by its name appears with id 1040, and widgetNumber ends at
                // 2.
                final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                if(allWidgetIds != null){
                    for(int id : allWidgetIds){
                        SharedPreferences prefs = getSharedPreferences("DIALERWIDGETPREFS-" + id, Context.MODE_PRIVATE);
            
                        if(prefs != null && prefs.getBoolean("OWN", false)){
                            String widgetName = prefs.getString("widgetname", "");
                            String buttonLabel = Long.toString(widgetNumber) + ". " + widgetName;
                            Button button = new Button(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // 8 dp vertical margins, built from the pixel count of 1 dp.
                            layoutParams.setMargins(0, 8 * density, 0, 8 * density);
                            button.setLayoutParams(layoutParams);
                            button.setId(1000 + id);
                            button.setText(buttonLabel);
                            button.setGravity(Gravity.CENTER);
                            button.setAllCaps(false);
                            button.setEllipsize(TextUtils.TruncateAt.END);
                            button.setOnClickListener(clickListener);
                            button.setTag(0);
                            list.addView(button);
                            widgetNumber++;
                        }
                    }
                }
            
                // If widgetNumber is still 1, no owned widget was listed, so the empty label
                // shows.
                DialerUtils.setChildrenVisibility(panelView, new int[]{R.id.emptyLabel}, widgetNumber > 1 ? View.GONE : View.VISIBLE);
            }
        }
        
        updateVisibility();
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
