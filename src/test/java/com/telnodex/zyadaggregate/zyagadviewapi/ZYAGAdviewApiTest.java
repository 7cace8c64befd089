/*
 * Drives the ad platform adapters through the aggregator's factory against a MockWebServer, whose
 * dispatcher records every requested URL and answers each path from the answers map, or with 404
 * when nothing is mapped. Each test puts the /adview reply, creates an adapter with platform id
 * 101 and app id APP1, and loads it. It then polls with waitFor, which idles the Robolectric main
 * looper between checks, until the delegate has recorded an event. It then checks the view tree,
 * started activities and services, toasts, and the recorded URLs. Two system properties hold the
 * server's base address and /adview URL during each test and are cleared after it.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnodex.paopaolong170801.paopaolong;
import com.telnodex.zyadaggregate.IZYAGAdPlatformAdapterDelegate;
import com.telnodex.zyadaggregate.ZYAGAdPlatformAdapter;
import com.telnodex.zyadaggregate.ZYAGAdPlatformBannerAdapter;
import com.telnodex.zyadaggregate.ZYAGAdPlatformConfig;
import com.telnodex.zyadaggregate.ZYAGAdPlatformInterstitialAdapter;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zyadaggregate.ZYAdAggregate.ZoneType;
import com.telnodex.zyadaggregate.zyagapiutils.ApkDownloadService;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The AdView adapters as the aggregator drives them, against a MockWebServer standing in for the ad server. */
@RunWith(RobolectricTestRunner.class)
public class ZYAGAdviewApiTest {
    // a 3x2 PNG for ad images; the close button asset is 48x48
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==", 0);
    /**
     * Matches only an ImageView whose drawable is a bitmap 3 pixels wide, which tells the ad image
     * apart from the 48-wide close button and any other bitmap in the tree.
     */
    private static final Predicate<View> AD_IMAGE = v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 3;

    /**
     * As a JUnit rule the server is started before and shut down after every test, so each test
     * gets a fresh port and an empty request log.
     */
    @Rule public MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path without the query, so a request such as /ec?c=...&u=... is answered by
     * the "/ec" entry; a concurrent map because the dispatcher runs on server threads while tests
     * put entries.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Server threads append while the test thread iterates in waitFor and last, so a copy-on-write
     * list keeps iteration from failing mid-append.
     */
    private final List<HttpUrl> requested = new CopyOnWriteArrayList<>();
    /**
     * Filled only by the delegate below and emptied by adapter(), so each load sees just its own
     * callbacks.
     */
    private final List<String> events = new ArrayList<>();
    private String base;
    private Activity activity;

    /**
     * Records each callback as a string so tests can compare whole sequences, e.g. ["receive",
     * "complete"]; the three-argument failure form adds ":" and the message, which is how a
     * message-bearing failure is told apart from a bare "fail:AdZoneIdEmpty".
     */
    private final IZYAGAdPlatformAdapterDelegate delegate = new IZYAGAdPlatformAdapterDelegate() {
        public void onReceiveAd(ZYAGAdPlatformAdapter a) { events.add("receive"); }
        public void onFailToReceiveAd(ZYAGAdPlatformAdapter a, ZYAdAggregate.ErrorType t) { events.add("fail:" + t); }
        public void onFailToReceiveAd(ZYAGAdPlatformAdapter a, ZYAdAggregate.ErrorType t, String m) { events.add("fail:" + t + ":" + m); }
        public void onComplete(ZYAGAdPlatformAdapter a) { events.add("complete"); }
        public void onClicked(ZYAGAdPlatformAdapter a) { events.add("clicked"); }
    };

    @Before
    public void launch() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getRequestUrl());
                // Requests for unmapped paths such as /logo.png, /icon.png or the tracking URLs
                // still get recorded before the 404, which is all the waits on those paths need.
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Every ad built by ad() has its IMG placeholders replaced by this URL, so all ad images
        // are this small PNG.
        answers.put("/img.png", new MockResponse().setBody(new Buffer().write(PNG)));
        base = "http://" + server.getHostName() + ":" + server.getPort();
        System.setProperty("zy.host", base);
        System.setProperty("zyag.adview.url", base + "/adview");
        // The properties are set above before the activity is built and before the platform is
        // registered.
        activity = Robolectric.buildActivity(paopaolong.class).setup().get();
        // The {UUID} macro in tracking URLs is expected to expand to this value, as the /ec and
        // /es1 checks assert.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // Registers the platform on the aggregator singleton, whose createPlatformAdapter is what
        // adapter() calls for platform id 101.
        ZYAdAggregate.instance().registerPlatform(ZYAGAdPlatformAdviewApi.instance());
    }

    @After
    public void clearSettings() {
        // Clearing keeps one test's server address from leaking into the next, whose server has a
        // different port.
        System.clearProperty("zy.host");
        System.clearProperty("zyag.adview.url");
    }

    @Test
    public void rendersEachAdTypeInBannerAndInterstitial() throws Exception {
        // ad fields -> what the player sees
        String[][] types = {{"'at':0,'api':['IMG']", "img"}, {"'at':3,'api':['IMG']", "img"}, {"'at':1,'ati':'Title','ast':'Sub'", "Title"},
                {"'at':2,'ati':'Title','ast':'Sub','aic':'IMG','abi':'IMG'", "img Title"}, {"'at':4,'xs':'<b>hi</b>'", "web"}};
        // Runs all five ad types in both zones, so ten loads in all; each pair is the ad's fields
        // and the words to find, where "img" means AD_IMAGE, "web" any WebView, and any other word
        // a TextView with exactly that text.
        for (ZoneType zone : new ZoneType[]{ZoneType.Banner, ZoneType.Interstitial}) {
            for (String[] type : types) {
                ZYAGAdPlatformAdapter adapter = load(zone, ad(type[0]));
                // The ad fields are the assertion message, so a failure names the ad type that
                // broke.
                assertEquals(type[0], Arrays.asList("receive"), events);
                View root;
                if (zone == ZoneType.Banner) {
                    root = bannerView(adapter);
                } else {
                    ((ZYAGAdPlatformInterstitialAdapter) adapter).showAd();
                    // Interstitials draw into the activity's content view, so the search starts
                    // there rather than at an adapter view.
                    root = activity.findViewById(android.R.id.content);
                }
                for (String what : type[1].split(" ")) {
                    // "img Title" splits into two words, so the native ad with icon must show both
                    // an ad image and the title text.
                    Predicate<View> p = what.equals("img") ? AD_IMAGE : what.equals("web") ? v -> v instanceof WebView
                            : v -> v instanceof TextView && what.equals(((TextView) v).getText().toString());
                    // Images arrive asynchronously from the server, so each element is polled for
                    // rather than checked once.
                    waitFor(() -> find(root, p) != null);
                }
                adapter.unload();
                // For a banner the first operand is false and the assertion always holds; for an
                // interstitial it checks that unload drops availability.
                assertFalse(adapter instanceof ZYAGAdPlatformInterstitialAdapter && ((ZYAGAdPlatformInterstitialAdapter) adapter).isAdAvailable());
            }
            // the request carries the app id, the ad type and the signed token
            HttpUrl r = last("/adview");
            assertEquals("APP1", r.queryParameter("appid"));
            // pt is "0" for a banner and "1" for an interstitial.
            assertEquals(zone == ZoneType.Banner ? "0" : "1", r.queryParameter("pt"));
            // The signed string concatenates app id, sn, a literal "0", nop, pack, time and the
            // secret, in that order; changing the order on either side breaks the token.
            String signed = "APP1" + r.queryParameter("sn") + "0" + r.queryParameter("nop") + r.queryParameter("pack") + r.queryParameter("time") + "YOUR_ADVIEW_SECRET_KEY";
            // %032x restores leading zeros that BigInteger drops, e.g. a digest starting with byte
            // 0x0a would otherwise print as 31 hex digits.
            assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8)))), r.queryParameter("token"));
        }
    }

    @Test
    public void interstitialShowsDimmedOverlayAndItsCloseButtonEndsInComplete() throws Exception {
        ZYAGAdPlatformInterstitialAdapter adapter = (ZYAGAdPlatformInterstitialAdapter) load(ZoneType.Interstitial, ad("'at':1,'ati':'Title'"));
        assertTrue(adapter.isAdAvailable());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is expected to be appended as the next child, so its index is the old child
        // count.
        int before = content.getChildCount();
        adapter.showAd();
        View overlay = content.getChildAt(before);
        // 0x88000000 is ARGB: alpha 0x88 over black, i.e. a half-transparent dim.
        assertEquals(0x88000000, ((ColorDrawable) overlay.getBackground()).getColor());
        // The close button is the first ImageView in the overlay with a click listener, searched
        // depth first.
        View close = find(overlay, v -> v instanceof ImageView && v.hasOnClickListeners());
        assertTrue(((ImageView) close).getDrawable() instanceof BitmapDrawable);
        close.performClick();
        assertEquals(before, content.getChildCount());
        // Only "complete" follows "receive", so closing is not reported as a click.
        assertEquals(Arrays.asList("receive", "complete"), events);
        assertFalse(adapter.isAdAvailable());
    }

    @Test
    public void clickOpensDeepLinkOrLinkOrGdtLinkAndReportsTheClick() throws Exception {
        // First case: a deep link wins over the landing link. Second: the touch macros become the
        // coordinates from touch(), down (10,20) and up (12,22). Third: with altype 1 the link is
        // still opened with the down x substituted.
        String[][] cases = {{"'dl':'game://open','al':'http://land/x'", "game://open"},
                {"'al':'http://land/x?d=__DOWN_X__,__DOWN_Y__&u=__UP_X__,__UP_Y__'", "http://land/x?d=10,20&u=12,22"},
                {"'altype':1,'al':'http://gdt/c?d=__DOWN_X__'", "http://gdt/c?d=10"}};
        for (String[] c : cases) {
            // act 1 makes the tap open a link, and the ec tracker carries the coordinate and UUID
            // macros.
            touch(loadImageAd("'act':1,'ec':['" + base + "/ec?c={ABSOLUTE_COORD}&u={UUID}']," + c[0]));
            // getNextStartedActivity removes the intent it returns, so each case sees only the
            // activity its own tap started.
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // One /ec report per tap, so three taps must yield exactly three.
        waitFor(() -> requested.stream().filter(u -> u.encodedPath().equals("/ec")).count() == 3);
        // The {ABSOLUTE_COORD} expansion is compared character for character, including its uneven
        // spacing after commas.
        assertEquals("{\"down_x\":\"10\", \"down_y\":\"20\",\"up_x\":\"12\",\"up_y\":\"22\"}", last("/ec").queryParameter("c"));
        assertEquals("a1", last("/ec").queryParameter("u"));
    }

    @Test
    public void downloadClickInstallsThroughFileProviderAndReportsEachStep() throws Exception {
        // act 2 makes the tap fetch the al URL, whose JSON gives the APK link and the click id
        // that the conversion link's __CLICK_ID__ becomes.
        answers.put("/dl", json("{'ret':0,'data':{'dstlink':'" + base + "/f/game.apk','clickid':'C9'}}"));
        touch(loadImageAd("'act':2,'al':'" + base + "/dl','surl':['" + base + "/surl'],'furl':['" + base + "/furl'],'iurl':['" + base + "/iurl'],"
                + "'ourl':['" + base + "/ourl'],'gdt_conversion_link':'" + base + "/gdt?a=__ACTION_ID__&c=__CLICK_ID__'"));
        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent with create and startCommand(flags 0, startId 1).
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        ServiceController<ApkDownloadService> controller = Robolectric.buildService(ApkDownloadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        ApkDownloadService service = controller.get();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The toast is the APK name followed by 开始下载; action 5 with click id C9 and the /surl
        // report must also have arrived.
        waitFor(() -> "game.apk开始下载".equals(ShadowToast.getTextOfLatestToast()) && requested.contains(HttpUrl.get(base + "/gdt?a=5&c=C9")) && last("/surl") != null);
        // The enqueued download points at the dstlink from the /dl reply.
        assertEquals(base + "/f/game.apk", shadowOf(downloads.getRequest(0)).getUri().toString());

        Intent install = completeDownload(downloads, 0, "com.game.x");
        // The install URI uses the FileProvider authority and the zyag_download path, ending in
        // the APK name.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.telnodex.zyadaggregate.zyagapiutils.installapk/zyag_download/")
                && install.getDataString().endsWith("/zyag_download/game.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant the package installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the downloaded game is installed and has a launcher activity
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName("com.game.x", "com.game.x.Main");
        // Gives com.game.x a launcher activity so the install can be followed by opening the game.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // another app installed meanwhile is not the downloaded game
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        shadowOf(Looper.getMainLooper()).idle();
        // Checked only after idling, so any receiver work for the broadcast has already run.
        assertFalse(shadowOf(service).isStoppedBySelf());
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.x")));
        shadowOf(Looper.getMainLooper()).idle();
        // The success toast is 安装成功 followed by the package name, and the game's launcher activity
        // is started.
        assertEquals("安装成功com.game.x", ShadowToast.getTextOfLatestToast());
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After install, the furl, iurl and ourl reports and conversion actions 7 and 6 with click
        // id C9 are all expected.
        waitFor(() -> last("/furl") != null && last("/iurl") != null && last("/ourl") != null
                && requested.contains(HttpUrl.get(base + "/gdt?a=7&c=C9")) && requested.contains(HttpUrl.get(base + "/gdt?a=6&c=C9")));
        // the stopped service leaves no receiver behind
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))).isEmpty());

        // a download that no listener follows lands in the download folder too; a game without a launcher is not opened
        Intent start = new Intent(activity, ApkDownloadService.class).putExtra(ApkDownloadService.KEY_DOWNLOAD_URL, base + "/f/g.apk")
                .putExtra(ApkDownloadService.KEY_APK_NAME, "g.apk").putExtra(ApkDownloadService.KEY_NOTIF_TAG, "no listener");
        // Starting the service directly, with only URL, name and tag extras, checks the path taken
        // when no tracking listener is attached.
        service = Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> downloads.getRequestCount() == 2);
        // The file lands in the app's external downloads folder under zyag_download.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/zyag_download/g.apk", shadowOf(downloads.getRequest(1)).getDestination().getPath());
        assertTrue(completeDownload(downloads, 1, "com.game.y").getDataString().endsWith("/zyag_download/g.apk"));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.y")));
        shadowOf(Looper.getMainLooper()).idle();
        // com.game.y was given no launcher activity: the service still stops, but the null check
        // shows nothing is opened.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Finishes the download, an APK of the package, and returns the install intent it starts. */
    private Intent completeDownload(ShadowDownloadManager downloads, long id, String packageName) {
        // The archive info is keyed by the destination path, so the service reading the downloaded
        // file finds this package name.
        PackageInfo apk = new PackageInfo();
        apk.packageName = packageName;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(shadowOf(downloads.getRequest(id)).getDestination().getPath(), apk);
        // on a device getExternalFilesDir lies under the external storage root, as the FileProvider's external-path expects
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(activity.getExternalFilesDir(null).getPath().split("/Android/data/")[0]));
        // Marking the request successful before the broadcast lets the service's status query see
        // a finished download.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent is read from the application, where the service starts it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void displayTimersFireAfterTheirSecondsOfVisibleTime() throws Exception {
        // es maps seconds of visible time to URLs: es1 after one second, es3 after three.
        View view = bannerView(load(ZoneType.Banner, ad("'at':1,'ati':'Title','es':{'1':['" + base + "/es1?u={UUID}'],'3':['" + base + "/es3']}")));
        // the window showing and hiding the banner (Robolectric's own window never turns visible)
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        // One visible second fires es1, whose {UUID} is checked to be the ANDROID_ID set in
        // launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> last("/es1") != null);
        assertEquals("a1", last("/es1").queryParameter("u"));

        view.dispatchWindowVisibilityChanged(View.GONE);
        // Five hidden seconds must not count toward the timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Visible time now totals 1 + 1.9 = 2.9 s, short of es3's three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // Real time for any request already sent to reach the server before the absence check.
        Thread.sleep(300);
        assertNull(last("/es3"));
        // 0.1 s more brings visible time to exactly 3.0 s, so es3 must now fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> last("/es3") != null);
    }

    @Test
    public void failuresReachTheDelegateWithTheirReason() throws Exception {
        // Four failing replies: res 0 passes mg as the message; an unparsable body gives a message
        // containing it; res 1 with an empty ad list gives "ad number not equal 1"; a dropped
        // connection only needs the ":" separator.
        Object[][] cases = {{json("{'res':0,'mg':'no fill'}"), ":no fill"}, {json("oops"), "oops"},
                {json("{'res':1,'ad':[]}"), ":ad number not equal 1"}, {new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST), ":"}};
        for (ZoneType zone : new ZoneType[]{ZoneType.Banner, ZoneType.Interstitial}) {
            for (Object[] c : cases) {
                ZYAGAdPlatformAdapter adapter = load(zone, (MockResponse) c[0]);
                // Exactly one event: a failure is reported once, with no "receive" before it.
                assertEquals(1, events.size());
                assertTrue(events.get(0), events.get(0).startsWith("fail:PlatformAdFailed:") && events.get(0).contains((String) c[1]));
                if (adapter instanceof ZYAGAdPlatformInterstitialAdapter) {
                    assertFalse(((ZYAGAdPlatformInterstitialAdapter) adapter).isAdAvailable());
                }
            }
            // no app id: it fails at once, and unloading what never loaded is harmless
            ZYAGAdPlatformAdapter adapter = adapter(zone, null);
            adapter.loadAd();
            assertEquals(Arrays.asList("fail:AdZoneIdEmpty"), events);
            adapter.unload();
        }
    }

    /** Loads an adapter of the zone through the aggregator and waits for its answer (and its logo/close views). */
    private ZYAGAdPlatformAdapter load(ZoneType zone, MockResponse answer) throws Exception {
        // Every load reads its reply from this entry, so the previous load's answer is replaced.
        answers.put("/adview", answer);
        // Baseline count of logo requests; a success is treated as settled only once this count
        // rises.
        int logos = (int) requested.stream().filter(u -> u.encodedPath().equals("/logo.png")).count();
        ZYAGAdPlatformAdapter adapter = adapter(zone, "APP1");
        adapter.loadAd();
        // A failure ends the wait at once; a success needs both an event and a new logo request,
        // so the ad's extra views have been requested before tests inspect them.
        waitFor(() -> !events.isEmpty() && (events.get(0).startsWith("fail")
                || requested.stream().filter(u -> u.encodedPath().equals("/logo.png")).count() > logos));
        return adapter;
    }

    /** The aggregator's AdView adapter for the zone and app id, reporting to this test; events cleared. */
    private ZYAGAdPlatformAdapter adapter(ZoneType zone, String appId) {
        // Cleared before the adapter exists, so no earlier load's callbacks leak into this one's
        // events.
        events.clear();
        ZYAGAdPlatformConfig config = new ZYAGAdPlatformConfig();
        config.platformId = 101;
        config.zoneType = zone;
        config.appId = appId;
        ZYAGAdPlatformAdapter adapter = ZYAdAggregate.instance().createPlatformAdapter(config);
        adapter.setDelegate(delegate);
        return adapter;
    }

    /** A banner image ad with the extra fields; returns its image once loaded. */
    private View loadImageAd(String fields) throws Exception {
        View root = bannerView(load(ZoneType.Banner, ad("'at':0,'api':['IMG']," + fields)));
        waitFor(() -> find(root, AD_IMAGE) != null);
        return find(root, AD_IMAGE);
    }

    /** The banner adapter's view, which only the aggregator's own package reads. */
    private static View bannerView(ZYAGAdPlatformAdapter adapter) throws Exception {
        // Reads the field by name through reflection, so renaming bannerView in the adapter breaks
        // every banner test here.
        Field field = ZYAGAdPlatformBannerAdapter.class.getDeclaredField("bannerView");
        field.setAccessible(true);
        return (View) field.get(adapter);
    }

    private MockResponse ad(String fields) {
        // Wraps the fields as the single ad of a res 1 reply, with logo and icon at server paths
        // that answer 404, and replaces every IMG with the image URL.
        return json("{'res':1,'ad':[{'adLogo':'" + base + "/logo.png','adIcon':'" + base + "/icon.png'," + fields.replace("IMG", base + "/img.png") + "}]}");
    }

    private static MockResponse json(String body) {
        // Tests write JSON with single quotes; every single quote becomes a double quote,
        // including any inside a value.
        return new MockResponse().setBody(body.replace('\'', '"'));
    }

    /**
     * Scans the whole log so the latest matching URL wins; returns null if the path was never
     * requested.
     */
    private HttpUrl last(String path) {
        HttpUrl found = null;
        for (HttpUrl u : requested) {
            found = u.encodedPath().equals(path) ? u : found;
        }
        return found;
    }

    /**
     * Depth-first, pre-order: the view itself is tested before its children, and the first match
     * ends the search.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(View v) {
        // Down at (10,20) and up at (12,22), both at event time 0; the click tests assert these
        // exact coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each idle, so a condition already true returns without
        // idling; otherwise the looper is idled and the loop sleeps 20 ms per round, up to ten
        // seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
