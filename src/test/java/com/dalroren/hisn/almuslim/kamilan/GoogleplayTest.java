/*
 * Checks the store links that three Googleplay_ classes open through runIntent. Each is expected
 * to start an ACTION_VIEW activity with FLAG_ACTIVITY_NEW_TASK and a store URI as its data, to
 * fall back to a web URL when no app takes that URI, and to show a toast when nothing can open the
 * link. MarketHelper.alternateMarketLink and the build manufacturer change which link is built.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // AlternateMarketLink is static, so it is reset after each test to keep one test's store
        // link out of the next.
        MarketHelper.alternateMarketLink = "";
    }

    /**
     * Takes the next started activity, or returns null when none was started; the new-task flag is
     * checked because the activity is started from the application context rather than from an
     * activity.
     */
    private String viewed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    @Test
    public void opensEachStoreLinkInGooglePlay() {
        new Googleplay_1587266929_4bf8a9c439().runIntent(app);
        assertEquals("market://details?id=com.dalroren.hisn.almuslim.kamilan", viewed());
        new Googleplay_1587268004_45767f264f().runIntent(app);
        assertEquals("market://developer?id=Dalroren", viewed());
        new Googleplay_1587268272_5d9806f408().runIntent(app);
        assertEquals("market://search?q=Dalroren", viewed());
    }

    @Test
    public void fallsBackToTheWebLinkAndTellsWhenNothingOpens() {
        // With checkActivities on, startActivity fails when no registered activity matches, so the
        // market link cannot open here.
        shadowOf(app).checkActivities(true);
        new Googleplay_1587268004_45767f264f().runIntent(app);
        // No http handler exists yet either, so nothing starts and the toast is shown.
        assertNull(viewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Registers a browser activity that handles http VIEW intents, so the web links have a
        // taker while the market scheme still has none.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        new Googleplay_1587266929_4bf8a9c439().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.dalroren.hisn.almuslim.kamilan", viewed());
        new Googleplay_1587268272_5d9806f408().runIntent(app);
        assertEquals("http://play.google.com/store/search?q=Dalroren", viewed());
    }

    @Test
    public void amazonDevicesOpenAmazonsStoreOrTellWhenTheLinkNamesNoApp() {
        // With this manufacturer set, the app link uses the amzn scheme, and the developer link
        // opens nothing and shows the toast.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1587266929_4bf8a9c439().runIntent(app);
        assertEquals("amzn://apps/com.dalroren.hisn.almuslim.kamilan", viewed());
        new Googleplay_1587268004_45767f264f().runIntent(app);
        assertNull(viewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlternateStoreGetsItsOwnLink() {
        // The alternate link serves as a prefix, followed by the same path and query as the web
        // fallback links.
        MarketHelper.alternateMarketLink = "https://apps.example.org/store/";
        new Googleplay_1587268272_5d9806f408().runIntent(app);
        assertEquals("https://apps.example.org/store/search?q=Dalroren", viewed());
        new Googleplay_1587266929_4bf8a9c439().runIntent(app);
        assertEquals("https://apps.example.org/store/details?id=com.dalroren.hisn.almuslim.kamilan", viewed());
    }
}
