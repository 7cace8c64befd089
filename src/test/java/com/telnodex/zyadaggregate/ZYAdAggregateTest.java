/*
 * Exercises the ad aggregator end to end against a local web server: loading the default config,
 * merging and versioning remote configs, saving them encrypted, falling back across platforms
 * inside a zone, sending analytics, and showing banner and interstitial ads. The dispatcher in
 * setUp routes requests by path, and configAnswer, which each test may swap, is what the remote
 * config request receives. startLibrary wires up the online parameters, the ZYAGPlatformMi
 * platform, a RecordingDelegate and the default config. Every delegate callback becomes one string
 * in events, and most tests assert the exact sequence of those strings.
 */
package com.telnodex.zyadaggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telnodex.zylib.ZYServerTestBase.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnodex.paopaolong170801.paopaolong;
import com.telnodex.zyadaggregate.zyagmi.ZYAGPlatformMi;
import com.telnodex.zylib.ZYParamOnline;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZYAdAggregateTest {
    /**
     * This is the template for one platform entry: platform_id takes either a quoted type name or
     * a bare number, followed by the zone id and the priority.
     */
    private static final String MI = "{\"platform_id\":%s,\"app_id\":\"app\",\"zone_id\":\"%s\",\"priority\":%d}";
    /**
     * Version 2 with use_umeng 1 and two zones, Banner and Interstitial, each on one platform with
     * zone ids b and i; tests compare remote configs against these values.
     */
    private static final String DEFAULT_CONFIG = "{\"config_version\":2,\"use_umeng\":1,\"zone_configs\":["
            + "{\"zone_name\":\"Banner\",\"zone_type\":\"ZYAGAdZoneTypeBanner\",\"platform_confgs\":[" + String.format(MI, "\"ZYAGAdPlatformTypeMi\"", "b", 1) + "]},"
            + "{\"zone_name\":\"Interstitial\",\"zone_type\":\"ZYAGAdZoneTypeInterstitial\",\"platform_confgs\":[" + String.format(MI, "\"ZYAGAdPlatformTypeMi\"", "i", 1) + "]}]}";

    private MockWebServer server;
    /**
     * The field is volatile because the test thread sets it while the server's dispatch thread
     * reads it.
     */
    private volatile MockResponse configAnswer;
    /**
     * The server thread fills this list under its own lock.
     */
    private final List<RecordedRequest> analytics = new ArrayList<>();
    /**
     * RecordingDelegate fills this list, and tests that care only about later events clear it.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The aggregator is a singleton that outlives a test's activity; each test starts anew.
        java.lang.reflect.Field instance = ZYAdAggregate.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // POST requests under /ZYConvergeServer/ are kept as analytics uploads for
                // inspection and acknowledged with code 0.
                if (request.getPath().startsWith("/ZYConvergeServer/") && "POST".equals(request.getMethod())) {
                    synchronized (analytics) {
                        analytics.add(request);
                    }
                    return new MockResponse().setBody("{\"code\":0}");
                }
                // Any other request under /ZYConvergeServer/ is the remote config fetch.
                if (request.getPath().startsWith("/ZYConvergeServer/")) {
                    return configAnswer;
                }
                if (request.getPath().startsWith("/ZYGameServer/app/v1/gameParam/")) {
                    return new MockResponse().setBody("{\"code\":0,\"dataList\":[{\"name\":\"InterstitalSwitch\",\"value\":\"1\"}]}");
                }
                // Every other request, such as the game list request, gets a nonzero code.
                return new MockResponse().setBody("{\"code\":1,\"message\":\"none\"}");
            }
        });
        server.start();
        System.setProperty("zy.host", server.url("/").toString().replaceAll("/$", ""));
        // Until a test sets its own answer, the config fetch gets a 404.
        configAnswer = new MockResponse().setResponseCode(404);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the library as a caller does: online params, the Mi platform, the default config. */
    private void startLibrary() {
        activity = Robolectric.setupActivity(Activity.class);
        new ZYParamOnline(activity, "TESTKEY");
        ZYAdAggregate aggregate = ZYAdAggregate.instance();
        aggregate.registerPlatform(ZYAGPlatformMi.instance());
        aggregate.delegate = new RecordingDelegate();
        aggregate.loadDefaultConfig(DEFAULT_CONFIG);
        // configHost is set last, so the refreshes that follow use the local server.
        aggregate.configHost = server.url("/").toString();
    }

    private static MockResponse encrypted(String json) {
        // The body is the raw output of ZYAGSecurity.encryptData, which is the form a successful
        // config answer takes.
        return new MockResponse().setBody(new Buffer().write(ZYAGSecurity.encryptData(json.getBytes())));
    }

    private static String remote(int version, int useUmeng, String domain, String zones) {
        return "{\"code\":0,\"config_version\":" + version + ",\"use_umeng\":" + useUmeng + ",\"domain_url\":\"" + domain + "\",\"zone_configs\":[" + zones + "]}";
    }

    private static String zone(String name, String type, String platforms) {
        // zone_type gets a prefix, so type Banner becomes ZYAGAdZoneTypeBanner.
        return "{\"zone_name\":\"" + name + "\",\"zone_type\":\"ZYAGAdZoneType" + type + "\",\"platform_confgs\":[" + platforms + "]}";
    }

    private void refresh() {
        // This refreshes only the Interstitial zone and then blocks until the delegate reports
        // either success or failure.
        ZYAdAggregate.instance().refreshRemoteConfig(new ZYAdAggregate.ZoneType[]{ZYAdAggregate.ZoneType.Interstitial});
        await(() -> events.stream().anyMatch(e -> e.startsWith("refresh")));
    }

    private File localConfigFile() {
        // A saved remote config lives here, and tests check whether the file exists to see whether
        // a config was kept.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ZYAGConfig.dat");
    }

    @Test
    public void loadMergesDefaultZonesIntoTheGivenConfig() throws Exception {
        startLibrary();
        ZYAdAggregate aggregate = ZYAdAggregate.instance();
        assertEquals(2, aggregate.getGlobalConfig().configVersion);
        assertTrue(aggregate.getAdZoneByName("Banner") instanceof ZYAGAdZoneBanner);
        // The quoted type name in DEFAULT_CONFIG resolves to platform id 202.
        assertEquals(202, aggregate.getAdZoneByName("Interstitial").zoneConfig.platformConfigs.get(0).platformId);

        ZYAGGlobalConfig given = new ZYAGGlobalConfig();
        given.decode(new org.json.JSONObject(remote(3, 2, "", zone("Banner", "Banner", String.format(MI, 101, "x", 1))
                + ",{\"zone_name\":\"Interstitial\",\"use_default_configs\":true,\"platform_confgs\":[]}," + zone("Only", "Banner", ""))));
        // In the given config, Banner brings its own platform 101, and Interstitial asks for
        // default configs with an empty list, so it takes zone id i from DEFAULT_CONFIG. The test
        // also expects that no zone named Only exists after loading.
        aggregate.load(given);
        assertEquals(101, aggregate.getAdZoneByName("Banner").zoneConfig.platformConfigs.get(0).platformId);
        assertEquals("i", aggregate.getAdZoneByName("Interstitial").zoneConfig.platformConfigs.get(0).zoneId);
        assertNull(aggregate.getAdZoneByName("Only"));
    }

    @Test
    public void newerRemoteConfigIsSavedEncryptedAndApplied() throws Exception {
        startLibrary();
        // Version 5 is newer than the loaded version 2, so it is expected to be applied and saved.
        configAnswer = encrypted(remote(5, 2, "http://d/", zone("Interstitial", "Interstitial", String.format(MI, 202, "remote", 1))));
        refresh();

        assertEquals("[refreshSuccess]", events.toString());
        assertEquals("remote", ZYAdAggregate.instance().getAdZoneByName("Interstitial").zoneConfig.platformConfigs.get(0).zoneId);
        byte[] saved = Files.readAllBytes(localConfigFile().toPath());
        // The file holds encrypted bytes that decrypt back to JSON with version 5, while plain
        // bytes decrypt to null.
        assertTrue(new String(ZYAGSecurity.decryptData(saved)).contains("\"config_version\":5"));
        assertNull(ZYAGSecurity.decryptData("{}".getBytes()));

        // The next start reads the saved config instead of the default one.
        ZYAdAggregate.instance().loadDefaultConfig(DEFAULT_CONFIG);
        assertEquals(5, ZYAdAggregate.instance().getGlobalConfig().configVersion);
    }

    @Test
    public void olderRemoteConfigKeepsLocalZonesButTakesAnalyticsSettings() {
        startLibrary();
        // Version 1 is older than version 2, so the zones and the version stay local and nothing
        // is saved; use_umeng and domain_url are still taken from the answer.
        configAnswer = encrypted(remote(1, 2, "http://d/", zone("Interstitial", "Interstitial", String.format(MI, 202, "remote", 1))));
        refresh();

        ZYAGGlobalConfig config = ZYAdAggregate.instance().getGlobalConfig();
        assertEquals(2, config.configVersion);
        assertEquals(2, config.useUmeng);
        assertEquals("http://d/", config.domainUrl);
        assertEquals("i", ZYAdAggregate.instance().getAdZoneByName("Interstitial").zoneConfig.platformConfigs.get(0).zoneId);
        assertFalse(localConfigFile().exists());
    }

    @Test
    public void failedRefreshesFallBackToTheLocalConfigAndTellTheDelegateOnce() {
        // Four ways a refresh can fail: a nonzero code, a body that is not encrypted, a dropped
        // connection, and an encrypted config that has no code.
        MockResponse[] failures = {
                encrypted("{\"code\":3,\"message\":\"no game\"}"),
                new MockResponse().setBody("not encrypted"),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
                encrypted("{\"config_version\":9}"),
        };
        for (MockResponse failure : failures) {
            // The singleton is not reset between rounds; instead, each round reloads the default
            // config on a new activity.
            startLibrary();
            events.clear();
            configAnswer = failure;
            refresh();
            // Each refresh produces exactly one failure report, with the local version 2 still in
            // force and no file written.
            assertEquals(1, events.size());
            assertTrue(events.get(0), events.get(0).startsWith("refreshFailed"));
            assertEquals(2, ZYAdAggregate.instance().getGlobalConfig().configVersion);
            assertFalse(localConfigFile().exists());
        }
    }

    @Test
    public void unreadableDefaultConfigLoadsNothingOrKeepsTheEarlierOne() {
        activity = Robolectric.setupActivity(Activity.class);
        new ZYParamOnline(activity, "TESTKEY");
        ZYAdAggregate aggregate = ZYAdAggregate.instance();
        aggregate.delegate = new RecordingDelegate();
        aggregate.configHost = server.url("/").toString();
        // Neither null nor unparsable text loads anything, so the later refresh fails with the
        // message no default config.
        aggregate.loadDefaultConfig(null);
        aggregate.loadDefaultConfig("not json");
        assertNull(aggregate.getGlobalConfig());
        refresh();
        assertEquals("[refreshFailed no default config]", events.toString());

        aggregate.registerPlatform(ZYAGPlatformMi.instance());
        aggregate.loadDefaultConfig(DEFAULT_CONFIG);
        // A bad default config that follows a good one leaves the good one loaded.
        aggregate.loadDefaultConfig("not json");
        assertEquals(2, aggregate.getGlobalConfig().configVersion);
    }

    @Test
    public void zoneFallsBackAcrossPlatformsAndSendsAnalyticsForUseUmengTwo() {
        startLibrary();
        String domain = server.url("/").toString();
        // Priorities are 3, 1 and 2, and the expected events show the lowest number tried first.
        // So platform 999 fails as unrecognized, then the 202 entry with an empty zone id fails,
        // and then the 202 entry with zone i is received.
        configAnswer = encrypted(remote(5, 2, domain, zone("Interstitial", "Interstitial",
                String.format(MI, 202, "i", 3) + "," + String.format(MI, 999, "x", 1) + "," + String.format(MI, 202, "", 2))));
        refresh();
        events.clear();

        ZYAGAdZoneInterstitial zone = (ZYAGAdZoneInterstitial) ZYAdAggregate.instance().getAdZoneByName("Interstitial");
        zone.loadAd();
        await(zone::isAdAvailable);
        assertEquals("[request 999, fail 999 UnrecognizedPlatform, request 202, fail 202 AdZoneIdEmpty, request 202, received 202]", events.toString());
        // With use_umeng 2 and domain_url pointing at the local server, three uploads arrive.
        await(() -> analytics.size() == 3);
        List<String> kinds = new ArrayList<>();
        for (RecordedRequest request : analytics) {
            String body = request.getBody().readUtf8();
            // Only the digit after st= is kept; sorted, the three bodies give 1, 2 and 2, and
            // every body carries zn=TESTKEY.
            kinds.add(body.replaceAll(".*st=(\\d).*", "$1"));
            assertTrue(body.contains("zn=TESTKEY"));
        }
        kinds.sort(null);
        assertEquals("[1, 2, 2]", kinds.toString());
    }

    @Test
    public void noAnalyticsForUseUmengOne() throws Exception {
        startLibrary();
        // The analytics target points at the local server, so any upload would be seen.
        ZYAdAggregate.instance().getGlobalConfig().domainUrl = server.url("/").toString();
        ZYAGAdZone zone = ZYAdAggregate.instance().getAdZoneByName("Interstitial");
        zone.loadAd();
        await(() -> events.contains("received 202"));
        // After the first load under the default value 1, useUmeng 0 is tried as well.
        ZYAdAggregate.instance().getGlobalConfig().useUmeng = 0;
        zone.loadAd();
        await(() -> events.lastIndexOf("received 202") > events.indexOf("received 202"));
        // This gives any late upload time to arrive before the test asserts that none came.
        Thread.sleep(300);
        assertTrue(analytics.isEmpty());
    }

    @Test
    public void miBannerShowsItsPlaceholderAndReportsOneAd() {
        startLibrary();
        ZYAGAdZoneBanner zone = (ZYAGAdZoneBanner) ZYAdAggregate.instance().getAdZoneByName("Banner");
        zone.loadAd();
        await(() -> zone.getBannerView() != null && ((ViewGroup) zone.getBannerView()).getChildCount() > 0);
        // One second of looper time lets the banner report completion after the ad is received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[request 202, received 202, complete 202]", events.toString());
    }

    @Test
    public void miInterstitialLoadsAndShowsOnArrivalThenCompletesOnClose() {
        startLibrary();
        ZYAGAdZoneInterstitial zone = (ZYAGAdZoneInterstitial) ZYAdAggregate.instance().getAdZoneByName("Interstitial");
        // showAd is called before any load, and the test expects a request followed by display as
        // soon as the ad arrives.
        zone.showAd();
        await(() -> events.contains("display 202"));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View close = findText(decor, "X");
        assertNotNull(close);
        // Clicking the close view removes it and reports completion.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(decor, "X"));
        assertEquals("[request 202, received 202, display 202, complete 202]", events.toString());
    }

    @Test
    public void showInterstitialFromTheGameShowsTheInterstitialZone() {
        paopaolong game = Robolectric.buildActivity(paopaolong.class).setup().get();
        // The dispatcher supplies InterstitalSwitch=1, and the test waits for it before asking the
        // game to show an ad.
        await(() -> "1".equals(ZYParamOnline.getInstance().getParamOf("InterstitalSwitch")));
        // This delegate is installed after launch and replaces whatever delegate the game set.
        ZYAdAggregate.instance().delegate = new RecordingDelegate();
        paopaolong.ShowInterstitial();
        await(() -> events.contains("display 202"));
        // A view with the text Ad must sit in the game's window.
        assertNotNull(findText((ViewGroup) game.getWindow().getDecorView(), "Ad"));
    }

    private static View findText(ViewGroup group, String text) {
        // The search is depth-first over the children and returns the first TextView whose text
        // equals the target, or null if none matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
            View found = child instanceof ViewGroup ? findText((ViewGroup) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each callback appends one short string made of the event name and platform id, plus the
     * error type for failures.
     */
    private class RecordingDelegate implements IZYAdAggregateDelegate {
        public void onRefreshRemoteConfigSuccess() { events.add("refreshSuccess"); }
        public void onRefreshRemoteConfigFailed(String errorMessage) { events.add("refreshFailed " + errorMessage); }
        public void onAdDisplay(ZYAGAdPlatformConfig c) { events.add("display " + c.platformId); }
        public void onAdRequest(ZYAGAdPlatformConfig c) { events.add("request " + c.platformId); }
        public void onAdComplete(ZYAGAdPlatformConfig c) { events.add("complete " + c.platformId); }
        public void onAdSkipped(ZYAGAdPlatformConfig c) { events.add("skipped " + c.platformId); }
        public void onAdReceived(ZYAGAdPlatformConfig c) { events.add("received " + c.platformId); }
        public void onAdClick(ZYAGAdPlatformConfig c) { events.add("click " + c.platformId); }
        public void onFailToReceiveAd(ZYAGAdPlatformConfig c, ZYAdAggregate.ErrorType t) { events.add("fail " + c.platformId + " " + t); }
    }
}
