package com.dalroren.hisn.almuslim.kamilan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: Amazon's store on Amazon devices, the build's alternate store when one is set,
 * Google Play otherwise.
 */
final class MarketHelper {

    /**
     * The build's setting for the store it is for: the link that a store sublink (such as
     * "details?id=...") is appended to. Empty, the default, means Google Play.
     */
    static String alternateMarketLink = "";

    private MarketHelper() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id that a "details?id=..." sublink names, "" when it names none. */
    static String getAmazonId(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    static boolean isAlternateMarket() {
        return alternateMarketLink != null && alternateMarketLink.length() > 0;
    }

    static String resolveLink(Context context, String sublink) {
        return isAlternateMarket() ? alternateMarketLink + sublink : "market://" + sublink;
    }

    /** Views the URI, or the fallback when no app takes it; a toast tells when neither opens. */
    static void openLink(Context context, String uri, String fallbackUri) {
        if (!view(context, uri) && !view(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
