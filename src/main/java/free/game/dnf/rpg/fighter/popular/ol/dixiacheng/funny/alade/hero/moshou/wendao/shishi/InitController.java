/*
 * Picks the fastest of three game servers and builds every server URL from that choice.
 * getGameServer probes each server and keeps the quickest in serverName. requestPostData, aladeUrl
 * and cdnUrl all read serverName, so they depend on a finished getGameServer.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InitController {
    private static InitController initController;
    private String TAG="InitController";
    private int index=0;
    private String serverName="";
    private long minTime=999999;


    public static InitController getInstance() {
        if(initController==null){
            initController=new InitController();
        }
        return initController;
    }

    public void getGameServer(NetDataCallBack customCallBack){
        List<String> serverList = new LinkedList<String>(){{
            add("alpha.example");
            add("beta.example");
            add("gamma.example");
        }};
        // The counter and best time are reset so each call starts a fresh round of probes.
        index=0;
        minTime=999999;
        OKHttpRequestIns okHttpRequestIns=new OKHttpRequestIns();
        for (int i = 0; i < serverList.size(); i++) {
            okHttpRequestIns.get(serverList.get(i), new NetDataCallBack() {
                @Override
                public void successCallback(String url, long time) {
                    Log.e(TAG,url+":"+time);
                    // The lowest time wins. With times alpha 120, beta 80 and gamma 200,
                    // serverName ends as beta.example and minTime as 80. A time of 999999 or more
                    // never replaces the current choice.
                    if(time<minTime){
                        serverName=url;
                        minTime=time;
                    }
                    index++;
                    // customCallBack fires once, after the last of the three probes reports
                    // success.
                    if(index==serverList.size()){
                        customCallBack.successCallback(serverName,minTime);
                    }
                }
            });
        }
    }

    public void requestPostData(String path, Map<String, String> requestInfo, PostDataCallBack back) {

        String url="https://lt."+serverName;
        if(path.equals("/pay.php")){
            url="https://sdk."+serverName;
            // When beta.example is selected, /pay.php goes to the sdk host of gamma.example
            // instead.
            if("beta.example".equals(serverName)){
                url="https://sdk.gamma.example";
            }
        }

        new OKHttpRequestIns().post(url+path,requestInfo,back);
    }

    public String aladeUrl(String url) {

        return url.replace("gamma.example",serverName);
    }

    public String cdnUrl() {
        return serverName;
    }
}
