/*
 * Logs the user out by clearing the cached user data, then finishes the activity with result code
 * 2002 for the caller to act on.
 */
package com.miririx.baodai.helper;

import android.app.Activity;

import com.miririx.baodai.util.CacheUtil;

public class SessionExit {

    public static void finishWithLogout(Activity activity) {
        CacheUtil.clearUserCache();
        activity.setResult(2002);
        activity.finish();
    }
}
