/*
 * Fallback channel where every operation does nothing and the getters return fixed strings, so
 * callers always get a usable object with no SDK involved.
 */
package com.solritra;

import android.app.Activity;

public class SolriTraCommon extends SolriTra {
    public void onCreate(Activity activity) {}
    public void pay(int productId) {}
    public void exitgame() {}
    public String getZYKey() { return "YOUR_ZY_KEY"; }
    public String getUmengChannel() { return "Baidu"; }
    public String getUmengKey() { return "YOUR_UMENG_KEY"; }
    public void initZYAG() {}
    public void onPause() {}
    public void onResume() {}
}
