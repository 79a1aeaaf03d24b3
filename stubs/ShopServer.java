/*
 * Stand-in for the shop's server: answers, over HTTPS on this machine's port 443, only the calls
 * that NativeNotices makes to https://shop.example/notifications.php, from sessions, device tokens
 * and messages kept in memory. The shop's sign-in is not rebuilt: signIn() hands out a session
 * cookie for an account. The TLS key comes from javax.net.ssl.keyStore, and stubs/hosts points
 * shop.example at this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
  private static ShopServer started;
  private record Message(long id, int account, String title, String body, String url) {}
  private final Map<String, Integer> sessions = new HashMap<>(); private final Map<String, String> csrf = new HashMap<>(); private final Map<String, Integer> tokens = new HashMap<>(); private final Map<String, String> installations = new HashMap<>(); private final List<Message> messages = new ArrayList<>();
  /** Starts the one server of this process on its first call. */
  public static synchronized ShopServer start() throws Exception {
    if (started != null) return started; char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) { store.load(input, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password); SSLContext context = SSLContext.getInstance("TLS"); context.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(context)); ShopServer shop = new ShopServer();
    server.createContext("/notifications.php", exchange -> { try { shop.handle(exchange); } catch (Exception failure) { exchange.sendResponseHeaders(500, -1); } finally { exchange.close(); } }); server.start(); return started = shop;
  }
  /** Signs an account in and returns the session cookie that the site would set. */
  public synchronized String signIn(int account) { String session = UUID.randomUUID().toString(); sessions.put(session, account); csrf.put(session, UUID.randomUUID().toString()); return "session=" + session; }
  /** Publishes a private message to one account, or to everyone with account 0; returns its id. */
  public synchronized long publish(int account, String title, String body, String url) { long id = messages.size() + 1; messages.add(new Message(id, account, title, body, url)); return id; }
  private synchronized void handle(HttpExchange exchange) throws Exception {
    boolean post = "POST".equals(exchange.getRequestMethod()); Map<String, String> form = form(post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
    String session = null; String cookies = exchange.getRequestHeaders().getFirst("Cookie"); if (cookies != null) for (String cookie : cookies.split(";")) if (cookie.trim().startsWith("session=")) session = cookie.trim().substring(8);
    Integer account = form.containsKey("after") ? tokens.get(exchange.getRequestHeaders().getFirst("X-Sarlak-Device")) : sessions.get(session); JSONObject answer = new JSONObject().put("ok", true).put("account_id", account); int status = 200;
    if (account == null) status = 401;
    else if (form.containsKey("after")) { JSONArray items = new JSONArray(); long after = Long.parseLong(form.get("after")); for (Message message : messages) if (message.id > after && (message.account == 0 || message.account == account) && items.length() < 20) items.put(new JSONObject().put("id", message.id).put("title", message.title).put("body", message.body).put("url", message.url)); answer.put("items", items); }
    else if (!post && "json".equals(form.get("format"))) answer.put("csrf", csrf.get(session));
    else if (!"register_device".equals(form.get("action")) || !csrf.get(session).equals(form.get("csrf")) || !account.toString().equals(form.get("account_id"))) status = 403;
    else { String token = UUID.randomUUID().toString(); tokens.remove(installations.put(form.get("installation"), token)); tokens.put(token, account); answer.put("device_token", token).put("endpoint", "https://shop.example/notifications.php").put("expires_at", System.currentTimeMillis() / 1000 + 30 * 86400).put("latest_id", messages.size()); }
    byte[] body = (status == 200 ? answer : new JSONObject().put("ok", false)).toString().getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(status, body.length); try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
  private static Map<String, String> form(String text) { Map<String, String> values = new HashMap<>(); if (text != null) for (String pair : text.split("&")) { int equals = pair.indexOf('='); if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8)); } return values; }
}
