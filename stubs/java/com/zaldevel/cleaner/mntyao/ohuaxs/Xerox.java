/*
 * Stand-in for the app's ad layer, which is not part of this build. It shows no ad: showAd runs
 * the first callback (the "go on" action) at once and never the second.
 */
package com.zaldevel.cleaner.mntyao.ohuaxs;

import android.app.Activity;

public class Xerox {

    private static final Xerox IMPL = new Xerox();

    public static Xerox getImpl() {
        return IMPL;
    }

    public void showAd(Activity activity, Runnable onDone, Runnable onOther) {
        onDone.run();
    }
}
