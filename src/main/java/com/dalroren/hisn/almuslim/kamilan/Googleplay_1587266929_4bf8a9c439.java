/*
 * Opens the store link named by a string resource, building the link by which store the device
 * uses: an Amazon id, a resolved alternate-store link, or Play market and web URLs.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1587266929_4bf8a9c439 {

    public void runIntent(Context context) {
        String gotoStr = context.getApplicationContext().getResources().getString(R.string.Googleplay_1587266929_4bf8a9c439_sublink);
        if (MarketHelper.isAmazonDevice()) {
            String amazonId = MarketHelper.getAmazonId(gotoStr);
            // An empty Amazon id opens nothing and shows a toast instead.
            if (amazonId.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isAlternateMarket()) {
            String url = MarketHelper.resolveLink(context, gotoStr);
            // A null or empty resolved link opens nothing, silently.
            if (url != null && !url.equals("")) {
                MarketHelper.openLink(context, url, url);
            }
        }
        else {
            String gotoUrl1 = "market://" + gotoStr;
            String gotoUrl2 = "http://play.google.com/store/";
            if (gotoStr.startsWith("details?") || gotoStr.startsWith("developer?")) {
                gotoUrl2 = "http://play.google.com/store/apps/";
            }
            else if (gotoStr.startsWith("dev?")) {
                gotoUrl2 = "https://play.google.com/store/apps/";
            }
            gotoUrl2 += gotoStr;
            MarketHelper.openLink(context, gotoUrl1, gotoUrl2);
        }
    }
}
