/*
 * Robolectric tests for GameActivity, reached through the same one-tap entry that MainActivityTest
 * drives and inspected through its WebView's shadow. They check that the page loads from the
 * chosen server and shows only when it has finished, that requests for cdn.delta.example files are
 * answered from assets, that the login reply reaches the page's h5_loginCallBack, and that
 * purchase results appear in tishiwenzi. chooseServer writes InitController's private serverName
 * by reflection, so a test can switch servers after the activity has started. game() goes through
 * MainActivity's real entry, so these tests wait on its network replies.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import static free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi.MainActivityTest.clickToGame;
import static free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi.MainActivityTest.start;
import static free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi.MainActivityTest.text;
import static free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Logs in with one tap on a fresh MainActivity and opens the game it starts. */
    private static GameActivity game() {
        // R.id.rightBtn is the one-tap entry; the fresh prefs leave both fields empty, so each
        // call makes a new guest account.
        return open(clickToGame(start(), R.id.rightBtn));
    }

    private static GameActivity open(Intent intent) {
        // setup() runs create, start, resume and visible, so the WebView has its settings, client
        // and first URL before the test looks at them.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(GameActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.gggView));
    }

    /** The page's request for a URL, as the WebView hands it to shouldInterceptRequest. */
    private static WebResourceResponse request(GameActivity activity, String url) {
        WebView view = activity.findViewById(R.id.gggView);
        // The activity's WebViewClient is called directly because Robolectric's WebView never
        // fetches anything; a null return means the WebView would fetch the URL from the network
        // itself.
        return web(activity).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Only getUrl carries data; the other answers are fixed so the request reads as a
            // plain subresource GET.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private static void chooseServer(String serverName) throws Exception {
        // Sets the private field on the shared instance, so every later InitController read,
        // including the activity's request checks, sees the new server.
        Field field = InitController.class.getDeclaredField("serverName");
        field.setAccessible(true);
        field.set(InitController.getInstance(), serverName);
    }

    @Test
    public void gamePageLoadsFromChosenServerAndShowsWhenFinished() {
        GameActivity activity = game();
        String server = InitController.getInstance().cdnUrl();
        WebView view = activity.findViewById(R.id.gggView);
        assertEquals("https://dhz." + server + "/index.html", web(activity).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        // The page reaches the activity's own methods under the name CYEventCenter.
        assertSame(activity, web(activity).getJavascriptInterface("CYEventCenter"));
        // The WebView stays hidden until onPageFinished; the test fires that callback by hand
        // because the shadow never loads the page.
        assertEquals(View.INVISIBLE, view.getVisibility());

        WebViewClient client = web(activity).getWebViewClient();
        client.onPageFinished(view, web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        // tishiview, the same overlay the start screen hides after its probe, is hidden once the
        // page is up.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tishiview).getVisibility());
    }

    @Test
    public void cdnFilesComeFromAssets() throws Exception {
        GameActivity activity = game();
        // The server is changed after the activity has started, which works because the prefix
        // check reads the current server on each request.
        chooseServer("gamma.example");
        // The request for Game-Main.js?v=3 is answered with the asset js/game_main.js.txt: the
        // same path in lower case, with "_" for "-", ".txt" added, and the query not used.
        WebResourceResponse js = request(activity, "https://dhz.gamma.example/cdn.delta.example/js/Game-Main.js?v=3");
        assertEquals("application/javascript", js.getResponseHeaders().get("Content-Type"));
        assertEquals("*", js.getResponseHeaders().get("Access-Control-Allow-Origin"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = js.getData(); InputStream asset = activity.getAssets().open("js/game_main.js.txt")) {
            // InputStream.transferTo and readAllBytes need Java 9 or later on the test JVM.
            in.transferTo(body);
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), body.toString("UTF-8"));
        }
    }

    @Test
    public void cdnPrefixFollowsChosenServerAndMissingFilesGoToNetwork() throws Exception {
        GameActivity activity = game();
        String path = "js/game-main.js";
        chooseServer("alpha.example");
        // With alpha.example chosen, the dhz.alpha.example/ prefix in front of cdn.delta.example
        // is served from assets, while the bare cdn.delta.example address falls through.
        assertTrue(request(activity, "https://dhz.alpha.example/cdn.delta.example/" + path) != null);
        assertNull(request(activity, "https://cdn.delta.example/" + path));
        chooseServer("beta.example");
        assertTrue(request(activity, "https://cdn.delta.example/" + path) != null);
        // Each null falls through to the network: a file with no asset, a name with no extension,
        // and a host other than cdn.delta.example.
        assertNull(request(activity, "https://cdn.delta.example/js/missing.js"));
        assertNull(request(activity, "https://cdn.delta.example/js/nodot"));
        assertNull(request(activity, "https://other.example/" + path));
    }

    @Test
    public void pageLoginCallbackGetsTheLoginReply() {
        // The Intent is kept so the expected reply is exactly what MainActivity put in the tent
        // extra.
        Intent intent = clickToGame(start(), R.id.rightBtn);
        GameActivity activity = open(intent);
        activity.callLogin();
        // The JSON object reply is placed in the call unquoted, so the page receives an object
        // literal.
        assertEquals("javascript:h5_loginCallBack(" + intent.getStringExtra("tent") + ")",
                web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void loginReplyThatIsNotAnObjectIsQuotedOrNull() {
        GameActivity activity = open(new Intent().putExtra("tent", "abc"));
        activity.callLogin();
        // A reply that is not an object is passed as a JS string, so abc becomes "abc", and a
        // missing extra becomes null.
        assertEquals("javascript:h5_loginCallBack(\"abc\")", web(activity).getLastEvaluatedJavascript());
        activity = open(new Intent());
        activity.callLogin();
        assertEquals("javascript:h5_loginCallBack(null)", web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void paidPurchaseIsVerifiedAndShowsPaySuccess() {
        GameActivity activity = game();
        // The BillingClient used in these tests cancels every flow unless payNextFlow() was called
        // first; one call covers one flow.
        BillingClient.payNextFlow();
        activity.callPay("{\"info\":\"role=1\",\"productId\":\"gold_60\",\"token\":\"t1\"}");
        // The result arrives after server round trips on OkHttp threads, so the test polls
        // tishiwenzi instead of asserting at once.
        waitFor(() -> text(activity, R.id.tishiwenzi).equals("支付成功"));
    }

    @Test
    public void unpaidFlowAndBadPayInfoShowTheirErrors() {
        GameActivity activity = game();
        activity.callPay("{\"info\":\"role=1\",\"productId\":\"gold_60\",\"token\":\"t1\"}");
        // With no payNextFlow the flow is cancelled, which shows 购买失败.
        waitFor(() -> text(activity, R.id.tishiwenzi).equals("购买失败"));
        activity.callPay("not json");
        // Text that is not JSON is refused without any request, so 数据请求失败 is already there with no
        // waiting.
        assertEquals("数据请求失败", text(activity, R.id.tishiwenzi));
    }
}
