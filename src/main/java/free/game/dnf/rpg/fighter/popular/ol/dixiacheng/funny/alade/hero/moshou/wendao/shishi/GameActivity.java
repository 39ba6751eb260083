/*
 * Runs the game as a web page in a WebView and connects it to Google Play in-app billing, keeping
 * the screen on while it is open. The page URL comes from InitController; requests to the CDN host
 * are answered from files packaged in the app's assets, and fall back to the network when no asset
 * matches. The page calls callLogin and callPay through the CYEventCenter bridge. A payment runs
 * as the chain req, googlePay, verGoogle, each stage starting the next from its success callback
 * on the UI thread, with orderId and productId passed between stages in fields. One overlay with a
 * GIF spinner and a text line reports progress and errors throughout.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GameActivity extends AppCompatActivity {

    private GifImageView gifImageView;
    private View tishiview;
    private WebView gggView;
    /**
     * googlePay sets these from the order server's reply and verGoogle reads them later, so
     * starting another payment in between overwrites them.
     */
    private String orderId;
    private String productId;
    private String TAG="GameActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        setContentView(R.layout.game);
        // Must run before settingGGGView, which dereferences the gggView field assigned here.
        settingLoadUI();//设置加载UI
        settingGGGView();//设置网页加载

        // GooglePay keeps the context from its first settingBill call, so this activity stays its
        // billing context.
        GooglePay.getInstance().settingBill(this);//初始化谷歌支付
    }


    private void settingGGGView() {
        //设置web视图
        WebSettings webSettings = gggView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Exposes this activity's @JavascriptInterface methods, callLogin and callPay, to page
        // scripts as window.CYEventCenter.
        gggView.addJavascriptInterface(this, "CYEventCenter"); //网页调用的接口
        gggView.setWebChromeClient(new WebChromeClient() {
        });
        gggView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //WebView：加载完成
                view.setVisibility(View.VISIBLE);//显示webView
                // The loading overlay stays up until a page finishes loading, then the WebView is
                // shown in its place.
                yincangLoadingView();//隐藏加载界面
            }

            //监听网页的请求
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //获取CDN服务器
                String host;
                // Host prefix by server: alpha.example gives dhz.alpha.example/cdn.delta.example/,
                // gamma.example gives dhz.gamma.example/cdn.delta.example/ through the second
                // check below, and any other server gives cdn.delta.example/.
                if (InitController.getInstance().cdnUrl().equals("alpha.example")) {
                    host = "dhz.alpha.example/cdn.delta.example/";
                } else {
                    host = "cdn.delta.example/";
                }
                if(InitController.getInstance().cdnUrl().equals("gamma.example")){
                    host="dhz.gamma.example/"+host;
                }

                //加载CDN资源
                if (request.getUrl().toString().contains("https://" + host)) {
                    Log.e("请求地址", "捕获到网址");
                    //截取资源地址
                    String cdniurl = request.getUrl().toString().substring(("https://" + host).length());
                    //去掉版本戳
                    if (cdniurl.contains("?")) {
                        cdniurl = cdniurl.substring(0, cdniurl.indexOf("?"));
                    }
                    //取得文件后缀名
                    String houzhui;
                    if (cdniurl.contains(".")) {
                        houzhui = cdniurl.substring(cdniurl.lastIndexOf("."));
                    } else {
                        // A path with no dot has no suffix to pick an asset name from, so it goes
                        // to the network.
                        return null;
                    }
                    if(houzhui.equals(".js")){
                        // Script assets are stored with an extra .txt ending, so res/Map-01.js is
                        // looked up as res/Map-01.js.txt.
                        cdniurl=cdniurl+".txt";
                    }
                    Log.e("center", cdniurl);
                    String MIME = "text/html";//返回格式
                    //替换名称，拼接地址
                    String tihuano = cdniurl.toLowerCase().replace("-", "_");

                    try {
                        //打开本地资源，返回服务器响应
                        InputStream open = getAssets().open(tihuano);
                        Map<String, String> headers = new HashMap<>();
                        // These CORS headers let page scripts read the local response as if the
                        // CDN had served it cross-origin.
                        headers.put("Access-Control-Allow-Headers", "X-Requested-With");
                        headers.put("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
                        headers.put("Access-Control-Allow-Origin", "*");
                        headers.put("Timing-Allow-Origin", "*");
                        if(houzhui.equals(".js")){
                            headers.put("Content-Type", "application/javascript");
                        }else if(houzhui.equals("json")){
                            headers.put("Content-Type", "application/json");
                        }else{
                            headers.put("Content-Type", "application/json");
                        }

                        WebResourceResponse webResourceResponse = new WebResourceResponse(MIME, "utf-8", 200, "OK", headers, open);
                        open.reset();
                        return webResourceResponse;
                    } catch (IOException e) {
                        Log.e(tihuano, e.getMessage());
                        return null;
                    }

                }

                return null;
            }
        });
        // aladeUrl replaces gamma.example in the game URL with the server InitController selected.
        gggView.loadUrl(InitController.getInstance().aladeUrl(AladeTools.gameInfo()));
    }

    /**
     * Bridge methods are called off the UI thread, so the WebView call is posted with
     * runOnUiThread. The "tent" intent extra goes to the page's h5_loginCallBack, and nothing is
     * sent below API 19.
     */
    @JavascriptInterface
    public void callLogin() {
        //网页登录回调
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                gggView.evaluateJavascript("javascript:h5_loginCallBack("+toJsLiteral(getIntent().getStringExtra("tent"))+")", null);
            }
        });
    }

    /**
     * Turns intent text into a JavaScript argument. Null gives the literal null. Text that parses
     * as a JSON number, boolean, object or array is passed in JSON form, so "42" stays 42. A
     * parsed JSON string, or text that fails to parse, is quoted and escaped by JSONObject.quote.
     */
    private static String toJsLiteral(String value) {
        if (value == null) {
            return "null";
        }
        if (value.trim().isEmpty()) {
            // Blank text leaves the call's argument list empty, so the page function receives no
            // argument.
            return "";
        }
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) {
                return JSONObject.quote((String) parsed);
            }
            return String.valueOf(parsed);
        } catch (JSONException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * payInfo must be a JSON object with string fields info, productId and token. A parse failure
     * or missing key, whether here or inside req, replaces the spinner with the error text.
     */
    @JavascriptInterface
    public void callPay(String payInfo) {
        Log.e(TAG, payInfo);//输出日志
        //网页发起支付回调
        runOnUiThread(() -> {
            zhanshiLoadingView("正在请求游戏数据");
            try {
                JSONObject payS=new JSONObject(payInfo);
                req(payS);
            } catch (Exception e) {
                yincangLoadingView();
                zhanshiCuowuView("数据请求失败");
            }
        });
    }

    /**
     * First stage: sends the page's order data to the order server, signed.
     */
    private void req(JSONObject payS) throws JSONException {
        // TreeMap iterates in sorted key order, so getDigest sees the entries in the same order on
        // every call.
        TreeMap<String,String> data=new TreeMap<>();
        data.put("CPsendInfo",payS.getString("info"));
        data.put("bundle","com.google.aldkx");
        data.put("productId",payS.getString("productId"));
        data.put("token",payS.getString("token"));
        // Unix time in seconds.
        data.put("time",String.valueOf(System.currentTimeMillis()/1000L));
        // The digest covers the five entries put before it; sign is added afterwards, so it is not
        // part of its own input.
        data.put("sign", AladeTools.getDigest(data,"YOUR_SIGN_KEY"));
        zhanshiLoadingView("获取到游戏数据，正在请求订单");
        InitController.getInstance().requestPostData("/Android/Google/pay", data, new PostDataCallBack() {
            @Override
            public void successCallback(String result) {

                Log.e(TAG,result);

               GameActivity.this.runOnUiThread(()->{
                   zhanshiLoadingView("发起Google支付");
                   try {
                       JSONObject msg = new JSONObject(result);
                       // The reply's message field holds JSON text, so it is parsed a second time.
                       // That inner object needs orderId and productId for googlePay.
                       JSONObject dataS = new JSONObject(msg.getString("message"));
                       googlePay(dataS);
                   }catch (Exception E){
                       yincangLoadingView();
                       zhanshiCuowuView("数据请求失败");
                   }
               });
            }

            @Override
            public void errorCallBack(String msg) {

                GameActivity.this.runOnUiThread(()->{
                    yincangLoadingView();
                    zhanshiCuowuView(msg);
                });

            }
        });
    }

    /**
     * Second stage: stores the server's orderId and productId for verGoogle, then starts the Play
     * purchase for that product.
     */
    private void googlePay(JSONObject dataS) throws JSONException {
        orderId=dataS.getString("orderId");
        productId=dataS.getString("productId");
        GooglePay.getInstance().requestPay(dataS.getString("productId"), this, new PayCallBack() {
            @Override
            public void successCallback(Purchase purchase) {
                GameActivity.this.runOnUiThread(()->{
                    zhanshiLoadingView("正在验证订单");
                    // verGoogle reads the fields set by googlePay above, so it must only run after
                    // a purchase that googlePay started.
                    verGoogle(purchase);
                });
            }
            @Override
            public void errorCallback(String msg) {
                GameActivity.this.runOnUiThread(()->{
                    yincangLoadingView();
                    zhanshiCuowuView(msg);
                });
            }
        });
    }

    /**
     * Third stage: sends the Play purchase and its signature to the verification endpoint, signed
     * the same way as req.
     */
    private void verGoogle(Purchase purchase) {
        TreeMap<String,String> data=new TreeMap<>();
        data.put("orderId", orderId);
        data.put("bundle","com.google.aldkx");
        // The purchase JSON is URL-encoded before signing, so the digest covers the encoded form.
        data.put("originalJson", AladeTools.toURLEncoded(purchase.getOriginalJson()));
        data.put("signature",purchase.getSignature());
        data.put("productId", productId);
        data.put("time",String.valueOf(System.currentTimeMillis()/1000L));
        data.put("sign", AladeTools.getDigest(data,"YOUR_SIGN_KEY"));
        zhanshiLoadingView("获取到游戏数据，正在请求订单");
        // InitController routes /pay.php to the sdk. host instead of lt.
        InitController.getInstance().requestPostData("/pay.php", data, new PostDataCallBack() {
            @Override
            public void successCallback(String result) {

                Log.e(TAG,result);

                GameActivity.this.runOnUiThread(()->{
                    zhanshiLoadingView("发起Google支付");
                    try{
                        JSONObject msg = new JSONObject(result);
                        // A state of 0 means rejected and any other integer means paid. A missing
                        // or non-numeric state throws and shows the same failure text.
                        if(msg.getInt("state")==0){
                            yincangLoadingView();
                            zhanshiCuowuView("数据验证失败，请联系客服");
                        }else{
                            yincangLoadingView();
                            zhanshiCuowuView("支付成功");
                        }
                    }catch (Exception e){
                        yincangLoadingView();
                        zhanshiCuowuView("数据验证失败，请联系客服");
                    }
                });
            }

            @Override
            public void errorCallBack(String msg) {
                GameActivity.this.runOnUiThread(()->{
                    yincangLoadingView();
                    zhanshiCuowuView(msg);
                });

            }
        });
    }

    /**
     * Caches the overlay, spinner and WebView, which every other method uses.
     */
    private void settingLoadUI() {
        //设置加载UI
        gifImageView = findViewById(R.id.gifTextView);
        tishiview = findViewById(R.id.tishiview);
        gggView = findViewById(R.id.gggView);
    }

    //显示加载view
    private void zhanshiLoadingView(String string) {
        if(tishiview.getVisibility()==View.INVISIBLE){
            tishiview.setVisibility(View.VISIBLE);
        }
        if(gifImageView.getVisibility()==View.INVISIBLE){
            gifImageView.setVisibility(View.VISIBLE);
        }
        // The cast requires the layout to give gifTextView a GifDrawable.
        GifDrawable gifDrawable=(GifDrawable)gifImageView.getDrawable();
        gifDrawable.start();
        TextView tishiText = findViewById(R.id.tishiwenzi);
        tishiText.setText(string);
    }

    //显示错误view
    private void zhanshiCuowuView(String string){
        if(tishiview.getVisibility()==View.INVISIBLE){
            tishiview.setVisibility(View.VISIBLE);
        }
        // Color.alpha(0) returns 0, which as a color is fully transparent; the dark backing moves
        // to the text while the message is up.
        tishiview.setBackgroundColor(Color.alpha(0));
        if(gifImageView.getVisibility()==View.VISIBLE){
            gifImageView.setVisibility(View.INVISIBLE);
        }
        TextView tishiText = findViewById(R.id.tishiwenzi);
        tishiText.setBackgroundColor(Color.argb(150,0,0,0));
        tishiText.setText(string);
        // After 1.5 seconds the overlay gets back its dark ARGB 150,0,0,0 backing for the next
        // loading state and is hidden. Handler() binds to the calling thread's looper, and every
        // caller here runs on the UI thread.
        new Handler().postDelayed(()->{
            tishiview.setBackgroundColor(Color.argb(150,0,0,0));
            tishiText.setBackgroundColor(Color.alpha(0));
            tishiview.setVisibility(View.INVISIBLE);
        },1500);
    }

    //隐藏加载view

    private void yincangLoadingView() {
        if(tishiview.getVisibility()==View.VISIBLE){
            tishiview.setVisibility(View.INVISIBLE);
        }
        if(gifImageView.getVisibility()==View.VISIBLE){
            gifImageView.setVisibility(View.INVISIBLE);
        }
        GifDrawable gifDrawable=(GifDrawable)gifImageView.getDrawable();
        // Stops the spinner animation while hidden; zhanshiLoadingView starts it again.
        gifDrawable.stop();
        TextView tishiText = findViewById(R.id.tishiwenzi);
        tishiText.setText("");

    }
}
