/*
 * Login screen for a game client. It fills the login form from saved preferences and hides its
 * loading overlay once InitController reports the game server info. It offers login, registration
 * and one-tap entry. Each action builds a TreeMap of request fields, signs it with
 * AladeTools.getDigest, shows the loading overlay and posts the map through InitController. On
 * success the username and password are saved to the "login" preferences and GameActivity opens
 * with the raw response; on failure the overlay hides and the error shows for 1.5 seconds. view1
 * holds the login form and view2 the registration form.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity {
    private Button registerBtn; // 跳转注册按钮
    private Button loginBtn; // 登陆按钮
    private View tishiview; // 主界面提示视图
    private GifImageView gifImageView;

    private String TAG = "MainActivity";
    private Button rightBtn;

    // ************************* 生命周期函数 ************************* //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // settingCreate must run before settingEvent and InitWithServer, because the listeners and
        // the server callback both use the views it looks up; a field still null there would
        // throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 加载继承views
        settingCreate();
        // 设置继承events
        settingEvent();
        // 从服务端获取游戏信息
        InitWithServer();
    }

    // ************************* 获取服务数据 ************************* //
    // 从服务端获取游戏信息
    private void InitWithServer() {
        // Only a success callback exists, so the loading overlay stays up until it fires, and its
        // time argument is ignored. runOnUiThread puts the view change on the main thread
        // whichever thread delivers the callback.
        InitController.getInstance().getGameServer(new NetDataCallBack() {
            @Override
            public void successCallback(String response, long time) {
                // 获取成功后隐藏加载提示
                runOnUiThread(()->{
                    yincangLoadingView();
                });
            }
        });
    }

    // ************************* UI处理函数 ************************* //
    private View view1;
    private View view2;
    private EditText userEditText;
    private EditText passEditText;
    private EditText r_userEditText;
    private EditText r_passEditText;
    private Button r_registerBtn;
    private Button fanhuiBtn;
    // 加载继承views
    private void settingCreate() {
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        loginBtn = findViewById(R.id.loginBtn);
        registerBtn = findViewById(R.id.registerBtn);
        rightBtn = findViewById(R.id.rightBtn);
        fanhuiBtn = findViewById(R.id.fanhuiBtn);
        r_userEditText = findViewById(R.id.r_userEditText);
        r_passEditText = findViewById(R.id.r_passEditText);
        r_registerBtn = findViewById(R.id.r_registerBtn);
        userEditText = findViewById(R.id.userEditText);
        passEditText = findViewById(R.id.passEditText);
        gifImageView = findViewById(R.id.gifTextView);
        // The cast assumes the layout gives gifTextView a GifDrawable; starting it here animates
        // the overlay from launch.
        GifDrawable gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifDrawable.start();
        tishiview = findViewById(R.id.tishiview);
        // getData must follow the lookups of userEditText and passEditText, which it fills with
        // saved credentials, or with empty strings when nothing was saved.
        getData();
    }
    // 设置继承event
    private void settingEvent() {
        // 登陆按钮
        loginBtn.setOnClickListener((View v) -> {
            loginBtnClick();
        });
        // 一键进入按钮
        rightBtn.setOnClickListener((View v) -> {
            rightBtnClick();
        });
        // 注册按钮
        r_registerBtn.setOnClickListener((View v) -> {
            registerBtnClick();
        });

        // 修改布局
        registerBtn.setOnClickListener((View v) -> {
            // INVISIBLE keeps the hidden form's layout space, so the two forms can share one area.
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
           });

        fanhuiBtn.setOnClickListener((View v) -> {
            view2.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.VISIBLE);
        });
    }

    // 一键进入
    private void rightBtnClick() {
        // With either login field empty it asks getName for a new account, so this map carries no
        // username or password; with both filled it does exactly what the login button does.
        if(userEditText.getText().toString().equals("") || passEditText.getText().toString().equals("")){
            Map<String, String> map = new TreeMap<>();
            map.put("appid", AladeTools.gameAppid());
            map.put("currentAppBuild", "");
            map.put("currentDeviceIdfa", "");
            map.put("deviceId", AladeTools.userId());
            map.put("eventType", "1");
            map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            // The digest is computed before the sign entry exists, so it covers every other field,
            // which the TreeMap keeps in key order: appid, currentAppBuild, currentDeviceIdfa,
            // deviceId, eventType, time. time is in whole seconds, e.g. 12345 ms becomes "12".
            map.put("sign", AladeTools.getDigest(map, "SIGN_KEY_PLACEHOLDER"));
            zhanshiLoadingView("正在请求登陆服务器");
            InitController.getInstance().requestPostData("/Home/Login/getName", map, new PostDataCallBack() {
                @Override
                public void successCallback(String response) {
                    // 登陆成功，保存数据，并且跳转游戏
                    runOnUiThread(()->{
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // message holds a JSON object encoded as a string, hence the second
                            // parse; its loginName and password become the saved credentials that
                            // prefill the form on the next launch.
                            JSONObject data = new JSONObject(jsonObject.getString("message"));
                            Map<String, String> response_map = new HashMap<>();
                            response_map.put("username", data.getString("loginName"));
                            response_map.put("password", data.getString("password"));
                            saveData(response_map);
                            // The loading overlay is not hidden on success; GameActivity gets the
                            // whole response string.
                            startGameIntent(response);
                        } catch (JSONException e) {
                            // code-解析异常
                            yincangLoadingView();
                            // A missing key or malformed message ends here, before anything is
                            // saved or the game starts.
                            zhanshiCuowuView("数据存储失败，退出重试");
                        }
                    });
                }
                @Override
                public void errorCallBack(String error_msg) {
                    // code-错误回调
                    runOnUiThread(()->{
                        // code-错误回调
                        yincangLoadingView();
                        zhanshiCuowuView(error_msg);
                    });
                }
            });
        }else{
            loginBtnClick();
        }
    }

    // 注册按钮点击
    private void registerBtnClick() {
        // Both checks return before any request; the username is checked first, so only one
        // message shows.
        if(r_userEditText.getText().toString().equals("")){
            zhanshiCuowuView("用户名不能为空");
            return;
        }else if(r_passEditText.getText().toString().equals("")){
            zhanshiCuowuView("密码不能为空");
            return;
        }
        Map<String, String> map = new TreeMap<>();
        map.put("username", r_userEditText.getText().toString());
        map.put("password", r_passEditText.getText().toString());
        map.put("appid", AladeTools.gameAppid());
        map.put("currentAppBuild", "");
        map.put("currentDeviceIdfa", "");
        map.put("deviceId", AladeTools.userId());
        map.put("eventType", "1");
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // Same signing as the one-tap entry, but the digest now also covers username and password.
        map.put("sign", AladeTools.getDigest(map, "SIGN_KEY_PLACEHOLDER"));
        zhanshiLoadingView("正在请求登陆服务器");
        // On success the submitted map itself is saved, so the stored credentials are what the
        // user typed; the response body is only passed on to the game.
        InitController.getInstance().requestPostData("/Home/Login/postRegister", map, new PostDataCallBack() {
            @Override
            public void successCallback(String response) {
                // 注册成功，保存数据，并且跳转游戏
                runOnUiThread(()->{
                    // 保存数据
                    saveData(map);
                    // 开始跳转
                    startGameIntent(response);
                });
            }
            @Override
            public void errorCallBack(String error_msg) {
                // code-错误回调
                runOnUiThread(()->{
                    // code-错误回调
                    yincangLoadingView();
                    zhanshiCuowuView(error_msg);
                });
            }
        });
    }

    // ************************* 按钮点击处理 ************************* //
    private void loginBtnClick() {
        // Same validation as registration, using the login form's fields.
        if (userEditText.getText().toString().equals("")) {
            zhanshiCuowuView("用户名不能为空");
            return;
        } else if (passEditText.getText().toString().equals("")) {
            zhanshiCuowuView("密码不能为空");
            return;
        }
        Map<String, String> map = new TreeMap<>();
        map.put("username", userEditText.getText().toString());
        map.put("password", passEditText.getText().toString());
        map.put("appid", AladeTools.gameAppid());
        map.put("currentAppBuild", "");
        map.put("currentDeviceIdfa", "");
        map.put("deviceId", AladeTools.userId());
        map.put("eventType", "1");
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("sign", AladeTools.getDigest(map, "SIGN_KEY_PLACEHOLDER"));
        zhanshiLoadingView("正在请求登陆服务器");
        InitController.getInstance().requestPostData("/Home/Login/login", map, new PostDataCallBack() {
                    @Override
                    public void successCallback(String response) {
                        // 登陆成功，保存数据，并且跳转游戏
                        runOnUiThread(()->{
                            // The credentials saved come from the request map, not from the
                            // response.
                            saveData(map);
                            startGameIntent(response);
                        });
                    }
                    @Override
                    public void errorCallBack(String error_msg) {
                        // code-错误回调
                        runOnUiThread(()->{
                            // code-错误回调
                            yincangLoadingView();
                            zhanshiCuowuView(error_msg);
                        });
                    }
                });
    }

    // 跳转游戏
    private void startGameIntent(String response) {
        // The "tent" extra carries the raw server response to GameActivity.
        Intent intent = new Intent(this, GameActivity.class);
                intent.putExtra("tent", response);
        startActivity(intent);
    }

    // 隐藏加载提示
    private void yincangLoadingView() {
        // The visibility checks make repeated calls harmless; stopping the GIF and clearing the
        // text happen on every call.
        if(tishiview.getVisibility() == View.VISIBLE)
            tishiview.setVisibility(View.INVISIBLE); // 隐藏提示view
        if(gifImageView.getVisibility() == View.VISIBLE)
            gifImageView.setVisibility(View.INVISIBLE); // 隐藏提示gif
        GifDrawable gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifDrawable.stop();
        TextView textView = findViewById(R.id.tishiwenzi);
        textView.setText("");
    }

    // 显示加载提示
    private void zhanshiLoadingView(String msg) {
        if(tishiview.getVisibility() == View.INVISIBLE)
            tishiview.setVisibility(View.VISIBLE); // 显示提示view
        if(gifImageView.getVisibility() == View.INVISIBLE)
            gifImageView.setVisibility(View.VISIBLE); // 显示提示gif
        GifDrawable gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifDrawable.start();
        TextView textView = findViewById(R.id.tishiwenzi);
        textView.setText(msg);

    }

    // 显示错误提示（1.5秒）
    private void zhanshiCuowuView(String msg) {
        // The error view moves the dark backdrop from the whole overlay onto the text box; the
        // delayed task swaps it back and hides the overlay, leaving it ready for
        // zhanshiLoadingView. Color.alpha(0) evaluates to 0, a fully transparent color.
        if(tishiview.getVisibility() == View.INVISIBLE)
            tishiview.setVisibility(View.VISIBLE); // 显示提示view
        tishiview.setBackgroundColor(Color.alpha(0)); // 隐藏底部阴影
        if(gifImageView.getVisibility() == View.VISIBLE)
            gifImageView.setVisibility(View.INVISIBLE); // 隐藏提示gif
        TextView textView = findViewById(R.id.tishiwenzi);
        textView.setBackgroundColor(Color.argb(150,0,0,0)); // 显示文字框阴影
        textView.setText(msg);
        // 定时器(1.5秒)
        Handler handler = new Handler();
        handler.postDelayed(()->{
            tishiview.setBackgroundColor(Color.argb(150,0,0,0)); // 显示底部阴影
            textView.setBackgroundColor(Color.alpha(0)); // 隐藏文字框阴影
            tishiview.setVisibility(View.INVISIBLE); // 隐藏提示view
        }, 1500);
    }

    // 隐藏键盘
    public void yincangjianpan(View v) {
        // Works from any view in the window; the null check covers an absent input method service.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // ************************* 数据持久化 ************************* //
    // 保存数据
    public void saveData(Map<String, String> map){
        // commit writes synchronously, so both values are stored before startGameIntent runs right
        // after.
        SharedPreferences sharedPreferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", map.get("username"));
        editor.putString("password", map.get("password"));
        editor.commit();
    }

    // 获取保存的数据
    public void getData(){
        // The "" defaults make a first launch look like having no account, which sends the one-tap
        // button to getName.
        SharedPreferences sharedPreferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
        userEditText.setText(sharedPreferences.getString("username", ""));
        passEditText.setText(sharedPreferences.getString("password", ""));
    }
}
