/*
 * Static helpers for the game client: a fixed app id, a device id hashed from build properties, a
 * signing digest over form fields, the game page address and UTF-8 URL encoding. userId and
 * getDigest both end in the private md5, so each gives 32 lower-case hex digits.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AladeTools {

    // 游戏appid
    public static String gameAppid() {
        return "APPID_PLACEHOLDER";
    }

    // 设备id，由设备信息算出，同一台设备不变
    public static String userId() {
        // The three values are joined with no separator, so the id changes only when their joined
        // text changes; it is the same on every run on one device.
        return md5(Build.BRAND + Build.MODEL + Build.FINGERPRINT);
    }

    /**
     * Lower-case MD5 hex of "k1=v1&k2=v2&...&key=" + key, in the map's own order.
     */
    public static String getDigest(Map<String, String> map, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // With an empty map the hashed text is just "key=" followed by the key.
        return md5(sb.append("key=").append(key).toString());
    }

    // 游戏网页地址，gamma.example由InitController.aladeUrl换成选中的服务器
    public static String gameInfo() {
        return "https://dhz.gamma.example/index.html";
    }

    public static String toURLEncoded(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String str) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
                // Masking with 0xff keeps a negative byte from printing as ffffff.., and %02x
                // pads, so byte 0x0a gives "0a" and the result always has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
