/*
 * Supplies the collection factory for the widgets and does process-wide setup on bind. The first
 * bind registers one ConfigChangeReceiver on the application context for configuration changes and
 * the updatelist action. Each bind compares the current dark-mode state with
 * MainWidgetProvider.lastThemeMode and asks for a widget update when they differ. MainActivity
 * sets the static unlocked and premium flags, and EffectsLinearLayout reads premium.
 */
package com.meltara.dialerwidget;

import helpers.ConfigChangeReceiver;
import app.dialer.widget.ContactsRemoteViewsFactory;
import app.dialer.widget.DialerUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class GridWidgetService extends RemoteViewsService {
    public static final String[] keypadLetters = {
        " 0",
        "1",
        "abc2\u0430\u0431\u0432\u0433\u05d3\u05d4\u05d5",
        "def3\u0434\u0435\u0451\u0436\u0437\u05d0\u05d1\u05d2",
        "ghi4\u0438\u0439\u043a\u043b\u05de\u05e0\u05dd\u05df",
        "jkl5\u043c\u043d\u043e\u043f\u05da\u05d9\u05db\u05dc\u05da",
        "mno6\u0440\u0441\u0442\u0443\u05d6\u05d7\u05d8\u05dd\u05e0",
        "pqrs7\u0444\u0445\u0446\u0447\u05e8\u05e9\u05ea",
        "tuv8\u0448\u0449\u044a\u044b\u05e5\u05e6\u05e7\u05e5",
        "wxyz9\u044c\u044d\u044e\u044f\u05e3\u05e1\u05e2\u05e4\u05e3"
    };
    public static boolean unlocked = false;
    public static boolean debugMode = false;
    public static boolean premium = false;
    // One receiver per process, on the application context, which outlives each service.
    public static boolean receiverRegistered = false;
    
    @Override
    public final IBinder onBind(Intent intent){
        // 1 for dark and 0 for light, compared with lastThemeMode below.
        int mode = DialerUtils.isDarkMode(GridWidgetService.this) ? 1 : 0;

        if(!receiverRegistered){
            IntentFilter f = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            f.addAction("com.meltara.dialerwidget.updatelist");
            Context ctx = getApplicationContext();
            ConfigChangeReceiver r = new ConfigChangeReceiver();
        
            // The overload taking an export flag exists only from API 33; earlier versions use the
            // two-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
            }else{
                ctx.registerReceiver(r, f);
            }
            
            receiverRegistered = true;
        }
        
        if(mode != MainWidgetProvider.lastThemeMode)
            DialerUtils.sendWidgetUpdate(getApplicationContext(), -1, false);
         
        return super.onBind(intent);
    }

    @Override
    public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent){
        // -1 is a value onBind's mode never takes, so a factory request with no recorded theme
        // also triggers a widget update first.
        if(MainWidgetProvider.lastThemeMode == -1)
            DialerUtils.sendWidgetUpdate(getApplicationContext(), -1, false);
        
        return new ContactsRemoteViewsFactory(GridWidgetService.this, getApplicationContext(), intent);
    }
}
