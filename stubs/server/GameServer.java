// Stand-in game server for the tests and the README's start command: HTTPS on port 443 of this
// machine, answering for every name in the hosts file beside this file. It answers from what it is
// sent: checks each sign as AladeTools.getDigest makes it, keeps accounts and orders in memory, and
// refuses with a status that is not 2xx and a readable reason.
// Run: java stubs/server/GameServer.java target/stubs/server.p12 (prepare.sh makes the keystore).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    private static final Map<String, String> accounts = new HashMap<>(); // 用户名 -> 密码
    private static final Map<String, String> orders = new HashMap<>(); // 订单号 -> 商品id
    private static int ids;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GameServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        } catch (Refused e) {
            status = e.status;
            reply = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            reply = "参数错误";
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String answer(String path, Map<String, String> f) {
        switch (path) {
            case "/": // 测速
                return "ok";
            case "/Home/Login/login":
                checkSign(f, "SIGN_KEY_PLACEHOLDER");
                if (!f.get("password").equals(accounts.get(f.get("username")))) {
                    throw new Refused(403, "用户名或密码错误");
                }
                return loginReply(f.get("username"));
            case "/Home/Login/postRegister":
                checkSign(f, "SIGN_KEY_PLACEHOLDER");
                if (accounts.putIfAbsent(f.get("username"), f.get("password")) != null) {
                    throw new Refused(409, "用户名已存在");
                }
                return loginReply(f.get("username"));
            case "/Home/Login/getName": {
                checkSign(f, "SIGN_KEY_PLACEHOLDER");
                String name, password = UUID.randomUUID().toString().substring(0, 8);
                do {
                    name = "guest" + ++ids;
                } while (accounts.putIfAbsent(name, password) != null);
                return message("{\"loginName\":" + quote(name) + ",\"password\":" + quote(password) + "}");
            }
            case "/Android/Google/pay": {
                checkSign(f, "YOUR_SIGN_KEY");
                String orderId = "order" + ++ids;
                orders.put(orderId, f.get("productId"));
                return message("{\"orderId\":" + quote(orderId) + ",\"productId\":" + quote(f.get("productId")) + "}");
            }
            case "/pay.php": {
                checkSign(f, "YOUR_SIGN_KEY");
                String productId = orders.get(f.get("orderId"));
                String purchase = URLDecoder.decode(f.get("originalJson"), UTF_8);
                boolean paid = productId != null && productId.equals(f.get("productId"))
                        && purchase.contains("\"productId\":" + quote(productId));
                return "{\"state\":" + (paid ? 1 : 0) + "}";
            }
            default:
                throw new Refused(404, "没有这个接口");
        }
    }

    private static void checkSign(Map<String, String> f, String key) {
        TreeMap<String, String> signed = new TreeMap<>(f);
        String sign = signed.remove("sign");
        StringBuilder text = new StringBuilder();
        signed.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        if (!md5(text.append("key=").append(key).toString()).equals(sign)) {
            throw new Refused(403, "签名错误");
        }
    }

    private static String loginReply(String name) {
        return "{\"loginName\":" + quote(name) + ",\"token\":" + quote(UUID.randomUUID().toString()) + "}";
    }

    private static String message(String json) {
        return "{\"message\":" + quote(json) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                f.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return f;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
