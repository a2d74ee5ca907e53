// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager), not the real library: no push
// service; initialize registers this install once with a generated client id that is kept.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String PREFS = "getui_standin";
    private static final String KEY_CID = "clientid";
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Registers this install: a client id is made the first time and kept from then on. */
    public void initialize(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_CID, null) == null) {
            // The id is a random UUID without dashes, made locally, whereas the real SDK receives
            // its client id from Getui's service.
            String cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CID, cid).apply();
        }
    }

    /** The client id of this install, or null before initialize has run. */
    public String getClientid(Context context) {
        return prefs(context).getString(KEY_CID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
