/*
 * Sends HTTP calls on one shared OkHttp client and hands each result to the caller's callback on
 * OkHttp's own threads, never the main thread. get times a bare GET of a host, and post sends a
 * form and splits the reply into success text and error text. The two methods share only the
 * client, so calls may run at the same time and in any order.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKHttpRequestIns {
    /**
     * A single client for every call shares its connection pool and dispatcher threads, so the
     * probe times are measured under the same setup.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Times one GET of https://host/. A failed probe reports 999999, so it never wins but still
     * counts. Reports of one instance are delivered one at a time.
     */
    public void get(String host, NetDataCallBack callBack) {
        // The clock starts before enqueue, so the time includes waiting in the dispatcher, DNS,
        // TLS and the wait for the response headers.
        long start = System.currentTimeMillis();
        client.newCall(new Request.Builder().url("https://" + host + "/").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(999999);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, only closed to free the connection; any status counts as
                // an answer, so a host replying 404 still reports its time.
                response.close();
                report(System.currentTimeMillis() - start);
            }

            private void report(long time) {
                // The lock is the outer OKHttpRequestIns, not the callback; "this" here would be
                // the anonymous Callback, which is new for each call and would exclude nothing.
                synchronized (OKHttpRequestIns.this) {
                    callBack.successCallback(host, time);
                }
            }
        });
    }

    /**
     * Form POST. A 2xx body goes to successCallback as it is; a failure or any other reply goes to
     * errorCallBack with a reason the user can read.
     */
    public void post(String url, Map<String, String> map, PostDataCallBack callBack) {
        // Fields go into the body in the map's iteration order; an empty map sends an empty form.
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.errorCallBack("网络连接失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // If reading the body throws, the exception leaves onResponse before either caller
                // callback runs, so the caller hears nothing for this call.
                String text = response.body().string();
                if (response.isSuccessful()) {
                    callBack.successCallback(text);
                } else {
                    // An empty error body becomes, for a 500, "服务器错误500"; a non-empty one is
                    // passed on as the server's own reason.
                    callBack.errorCallBack(text.isEmpty() ? "服务器错误" + response.code() : text);
                }
            }
        });
    }
}
