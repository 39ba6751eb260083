/*
 * Robolectric tests for MainActivity's start screen, plus the helpers GameActivityTest reuses.
 * Each test launches the activity, lets the host probe finish, then drives the login, register and
 * one-tap buttons and checks the GameActivity started, its tent extra and the login saved in
 * SharedPreferences "login". Replies come on OkHttp threads, so each step that waits on the
 * network goes through waitFor, which idles the main looper until a condition holds or 20 seconds
 * pass. Account names carry System.nanoTime(), so repeated runs against one running server never
 * ask for a name it already holds.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that is already true returns without
        // touching the looper; otherwise the loop idles the main looper so posted UI updates run,
        // then sleeps 20 ms to give OkHttp threads time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Launches MainActivity as the launcher does and waits for the server probe to end. */
    static MainActivity start() {
        // setup() creates and resumes the activity, which starts the probe; the overlay tishiview
        // turns INVISIBLE when the probe ends.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.tishiview).getVisibility() == View.INVISIBLE);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the button and waits for the activity it starts. */
    static Intent clickToGame(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Polling with peek leaves the intent queued, and getNextStartedActivity then takes it;
        // the class check fails the test if anything other than GameActivity was started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the button and waits for the error message it shows. */
    static void clickToError(Activity activity, int button, String error) {
        activity.findViewById(button).performClick();
        waitFor(() -> text(activity, R.id.tishiwenzi).equals(error));
        // getNextStartedActivity also empties the queue; null shows that the refusal started no
        // activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The app's saved login (SharedPreferences "login"). */
    static SharedPreferences prefs() {
        // Robolectric gives each test a fresh application, so these prefs start empty unless the
        // test writes them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    static String saved(String key) {
        return prefs().getString(key, null);
    }

    @Test
    public void startPutsSavedLoginBackAndHidesOverlayAfterProbe() throws Exception {
        prefs().edit()
                .putString("username", "zhangsan").putString("password", "mima123").commit();
        MainActivity activity = start();
        assertEquals("zhangsan", text(activity, R.id.userEditText));
        assertEquals("mima123", text(activity, R.id.passEditText));
        // Which host wins depends on timing, so only the form of the chosen name is checked.
        assertTrue(InitController.getInstance().cdnUrl().matches("(alpha|beta|gamma)\\.example"));

        // 再次启动（如旋转屏幕）时，上一轮更快的结果不能留下
        Field minTime = InitController.class.getDeclaredField("minTime");
        minTime.setAccessible(true);
        // Left at 0, minTime could never be beaten, so a value above 0 after the second start()
        // shows that a new probe resets it rather than keeping the old best.
        minTime.set(InitController.getInstance(), 0L);
        start();
        assertTrue((long) minTime.get(InitController.getInstance()) > 0);
    }

    /** Registers a new account through the register form, as a user does. */
    static Intent register(MainActivity activity, String name, String password) {
        // registerBtn only switches to the register form; r_registerBtn is what sends it.
        activity.findViewById(R.id.registerBtn).performClick();
        type(activity, R.id.r_userEditText, name);
        type(activity, R.id.r_passEditText, password);
        return clickToGame(activity, R.id.r_registerBtn);
    }

    @Test
    public void loginSavesAccountAndStartsGameWithReply() throws Exception {
        String name = "user" + System.nanoTime();
        // The account is registered on one MainActivity and logged into on a second, so the login
        // goes through the account the server stored.
        register(start(), name, "pw1");
        MainActivity activity = start();
        type(activity, R.id.userEditText, name);
        type(activity, R.id.passEditText, "pw1");
        // Clearing what registration saved means the username and password read after the click
        // can only come from this login.
        prefs().edit().clear().commit();
        Intent game = clickToGame(activity, R.id.loginBtn);
        // tent holds the server's login reply as JSON text, and its loginName is the typed name.
        assertEquals(name, new JSONObject(game.getStringExtra("tent")).getString("loginName"));
        assertEquals(name, saved("username"));
        assertEquals("pw1", saved("password"));
    }

    @Test
    public void registerFormMakesAccountAndStartsGame() throws Exception {
        MainActivity activity = start();
        View view1 = activity.findViewById(R.id.view1), view2 = activity.findViewById(R.id.view2);
        activity.findViewById(R.id.registerBtn).performClick();
        // registerBtn and fanhuiBtn swap view1 and view2, and each click leaves one shown and the
        // other INVISIBLE.
        assertEquals(View.INVISIBLE, view1.getVisibility());
        assertEquals(View.VISIBLE, view2.getVisibility());
        activity.findViewById(R.id.fanhuiBtn).performClick();
        assertEquals(View.VISIBLE, view1.getVisibility());
        assertEquals(View.INVISIBLE, view2.getVisibility());

        String name = "user" + System.nanoTime();
        Intent game = register(activity, name, "pw2");
        assertEquals(name, new JSONObject(game.getStringExtra("tent")).getString("loginName"));
        assertEquals(name, saved("username"));
        assertEquals("pw2", saved("password"));
    }

    @Test
    public void oneTapEntryMakesAccountThatTheNextStartShows() throws Exception {
        // With both fields empty, rightBtn gets a new guest account from the server and saves its
        // name and password.
        clickToGame(start(), R.id.rightBtn);
        String name = saved("username"), password = saved("password");
        assertTrue(name.startsWith("guest"));

        // The next start reads the saved pair back into the two fields.
        MainActivity next = start();
        assertEquals(name, text(next, R.id.userEditText));
        assertEquals(password, text(next, R.id.passEditText));
        // 两栏都有内容时，一键进入按登录处理
        Intent game = clickToGame(next, R.id.rightBtn);
        // The same loginName shows the second tap logged into the saved guest account rather than
        // making a new one.
        assertEquals(name, new JSONObject(game.getStringExtra("tent")).getString("loginName"));
    }

    @Test
    public void tapOnBackgroundHidesKeyboard() {
        MainActivity activity = start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's InputMethodManager shadow records whether the keyboard is shown, so the
        // test can check it without a real window.
        imm.showSoftInput(activity.findViewById(R.id.userEditText), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The tap on the content view's first child, the root of the activity's layout, is what
        // hid the keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void emptyFieldsWrongPasswordAndTakenNameAreRefused() {
        MainActivity activity = start();
        // The name is checked before the password: with both fields empty only 用户名不能为空 shows.
        clickToError(activity, R.id.loginBtn, "用户名不能为空");
        type(activity, R.id.userEditText, "someone");
        clickToError(activity, R.id.loginBtn, "密码不能为空");
        // The register form checks its own r_ fields, so the name typed into the login form does
        // not count here.
        clickToError(activity, R.id.r_registerBtn, "用户名不能为空");
        type(activity, R.id.r_userEditText, "someone");
        clickToError(activity, R.id.r_registerBtn, "密码不能为空");

        String name = "user" + System.nanoTime();
        register(activity, name, "right");
        type(activity, R.id.userEditText, name);
        type(activity, R.id.passEditText, "wrong");
        // GameServer answers a wrong password and an unknown name with this same message.
        clickToError(activity, R.id.loginBtn, "用户名或密码错误");
        // The r_ fields still hold the name and "right" from register(), so this second
        // registration meets the taken name.
        clickToError(activity, R.id.r_registerBtn, "用户名已存在");
    }
}
