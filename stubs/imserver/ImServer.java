// Stand-in for the IM server, JDK only: its HTTP API (JSON {resultCode, resultMsg, data}, 1 = success) and a small
// XMPP service (SASL PLAIN with the user id and the token of the HTTP login, resource binding, routing by bare JID).
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ImServer {
    private static final String DOMAIN = "im", INVALID_PHONE = "The phone number is not valid";
    private static final SecureRandom random = new SecureRandom();
    // segments a..g of each digit: captchas are drawn without fonts
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    // keyed by area code + telephone
    public final Map<String, String> captchas = new ConcurrentHashMap<>(), smsCodes = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Map<String, Writer> online = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(10000);
    private final HttpServer http;
    private final ServerSocket xmpp;

    public ImServer(int httpPort, int xmppPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        xmpp = new ServerSocket(xmppPort, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop);
    }

    public static void main(String[] args) throws IOException {
        ImServer server = new ImServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("HTTP on port " + server.httpPort() + ", XMPP on port " + server.xmppPort());
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int xmppPort() {
        return xmpp.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        xmpp.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String part : (query + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        String key = p.get("areaCode") + p.get("telephone"), reply;
        boolean validPhone = p.getOrDefault("telephone", "").matches("\\d{5,15}");
        switch (ex.getRequestURI().getPath()) {
            case "/getImgCode":
                String captcha = String.format("%04d", random.nextInt(10000));
                captchas.put(p.getOrDefault("telephone", ""), captcha);
                reply(ex, "image/png", png(captcha, 0xFFFFFF));
                return;
            case "/avatar":
                reply(ex, "image/png", png("", Objects.hashCode(p.get("userId"))));
                return;
            case "/agreement/user.html":
            case "/agreement/privacy.html":
                reply(ex, "text/html", (ex.getRequestURI().getPath().contains("user") ? "<h1>User agreement</h1>"
                        : "<h1>Privacy policy</h1>").getBytes(UTF_8));
                return;
            case "/verify/telephone":
                reply = validPhone ? ok("null") : fail(INVALID_PHONE);
                break;
            case "/basic/randcode/sendSms":
                if (!validPhone) {
                    reply = fail(INVALID_PHONE);
                } else if (!p.getOrDefault("imgCode", "").equalsIgnoreCase(captchas.get(key))) {
                    reply = fail("The picture code is wrong");
                } else {
                    captchas.remove(key);
                    String code = String.format("%06d", random.nextInt(1000000));
                    smsCodes.put(key, code);
                    System.out.println("SMS to +" + p.get("areaCode") + " " + p.get("telephone") + ": your code is " + code);
                    reply = ok("{\"code\":" + q(code) + "}");
                }
                break;
            case "/user/register":
                reply = register(p, key);
                break;
            case "/friends/list":
                reply = friends(p.get("access_token"));
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        reply(ex, "application/json; charset=utf-8", reply.getBytes(UTF_8));
    }

    /** Register-or-login by SMS code. */
    private String register(Map<String, String> p, String key) {
        if (!p.getOrDefault("smsCode", "").equals(smsCodes.get(key))) {
            return fail("The SMS code is wrong");
        }
        smsCodes.remove(key);
        Map<String, String> user = users.computeIfAbsent(key, k -> new ConcurrentHashMap<>(Map.of("userId",
                String.valueOf(nextUserId.getAndIncrement()), "nickName", p.getOrDefault("nickname", p.get("telephone")))));
        String lastSerial = user.get("serial");
        user.put("token", new BigInteger(128, random).toString(16));
        for (String k : new String[]{"serial", "thirdToken", "thirdTokenType", "latitude", "longitude", "location"}) {
            if (p.containsKey(k)) {
                user.put(k, p.get(k));
            }
        }
        return ok(String.format("{\"userId\":%s,\"nickName\":%s,\"access_token\":%s,\"isupdate\":%d,\"payPassword\":0,"
                        + "\"login\":{\"serial\":%s},\"settings\":{\"friendsVerify\":0,\"multipleDevices\":1}}",
                q(user.get("userId")), q(user.get("nickName")), q(user.get("token")),
                Objects.equals(lastSerial, p.get("serial")) ? 0 : 1, q(lastSerial)));
    }

    /** Every other user is a friend. */
    private String friends(String token) {
        Map<String, String> self = userWith("token", token);
        if (self == null) {
            return fail("Please log in again");
        }
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Map<String, String> user : users.values()) {
            if (user != self) {
                list.add("{\"userId\":" + q(user.get("userId")) + ",\"nickName\":" + q(user.get("nickName")) + "}");
            }
        }
        return ok(list.toString());
    }

    private Map<String, String> userWith(String field, String value) {
        return users.values().stream().filter(u -> value != null && value.equals(u.get(field))).findFirst().orElse(null);
    }

    private static String ok(String data) {
        return "{\"resultCode\":1,\"data\":" + data + "}";
    }

    private static String fail(String message) {
        return "{\"resultCode\":0,\"resultMsg\":" + q(message) + "}";
    }

    private static String q(String s) {
        return s == null ? "null" : '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + '"';
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Digits as seven segments on the colour, or an avatar: a square of the colour. */
    private static byte[] png(String digits, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(digits.isEmpty() ? 64 : 100, digits.isEmpty() ? 64 : 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 100, 64);
        g.setColor(Color.DARK_GRAY);
        for (int n = 0; n < digits.length(); n++) {
            int segments = SEGMENTS[digits.charAt(n) - '0'], x = 8 + n * 23;
            int[][] r = {{x, 6, 14, 3}, {x + 12, 6, 3, 15}, {x + 12, 20, 3, 15}, {x, 32, 14, 3}, {x, 20, 3, 15},
                    {x, 6, 3, 15}, {x, 19, 14, 3}};
            for (int k = 0; k < 7; k++) {
                if ((segments >> k & 1) != 0) {
                    g.fillRect(r[k][0], r[k][1], r[k][2], r[k][3]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = xmpp.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Splits the stream into stanzas by counting tags (clients escape '<' and '>' in text and values). */
    private void serve(Socket socket) {
        String userId = null, jid = null;
        Writer out = null;
        try (socket) {
            Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
            out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            StringBuilder buf = new StringBuilder();
            for (int c, depth = 0; (c = in.read()) != -1; ) {
                buf.append((char) c);
                String tag = c == '>' ? buf.substring(buf.lastIndexOf("<")) : "";
                if (tag.startsWith("<?") || tag.startsWith("<stream:stream")) {
                    buf.setLength(0);
                    if (tag.startsWith("<stream:stream")) {
                        // The features offer PLAIN but never STARTTLS, which the XMPP standard
                        // requires servers to support; once sign-in has set userId, the client's
                        // new stream header gets the bind feature instead.
                        send(out, "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                                + new BigInteger(64, random).toString(16) + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
                                + (userId == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                                : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
                    }
                } else if (tag.startsWith("</stream")) {
                    return;
                } else if (!tag.isEmpty() && (depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1) == 0) {
                    String stanza = buf.toString().trim(), to = attribute(stanza, "to");
                    buf.setLength(0);
                    // After sign-in, a stanza that has no to holding '@' and is neither a bind nor
                    // an iq, such as presence, is dropped: this stub keeps no roster and
                    // broadcasts no presence, which an XMPP server does to subscribers.
                    if (userId == null) {
                        // SASL PLAIN: authzid NUL authcid NUL password
                        String[] plain = new String(Base64.getDecoder().decode(text(stanza)), UTF_8).split("\0", -1);
                        Map<String, String> user = plain.length == 3 ? userWith("userId", plain[1]) : null;
                        if (user == null || !plain[2].equals(user.get("token"))) {
                            // One failed PLAIN attempt ends the stream at once, whereas the XMPP
                            // standard has the server allow a few retries.
                            send(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
                            return;
                        }
                        userId = plain[1];
                        send(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    } else if (to != null && to.contains("@")) {
                        // Routing uses only the part of the to before '@', and each user has one
                        // connection, the one bound last, so a resource in the to is ignored,
                        // unlike an XMPP server, which routes a full JID to that resource.
                        Writer peer = online.get(to.substring(0, to.indexOf('@')));
                        if (peer != null) {
                            send(peer, stanza.replaceFirst("^<(\\w+)", "<$1 from='" + jid + "'"));
                        }
                    } else if (stanza.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
                        String resource = stanza.contains("<resource>") ? text(stanza.substring(stanza.indexOf("<resource>"))) : "app";
                        jid = userId + "@" + DOMAIN + "/" + resource;
                        online.put(userId, out);
                        send(out, "<iq type='result' id='" + attribute(stanza, "id") + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                                + jid + "</jid></bind></iq>");
                    } else if (stanza.startsWith("<iq")) {
                        // a get is answered with its query element, empty
                        Matcher query = Pattern.compile("^<iq[^>]*>\\s*<([\\w:-]+)[^>]*?xmlns=['\"]([^'\"]*)").matcher(stanza);
                        // Every iq get or set is answered with a result, never an error, so an
                        // unknown namespace succeeds with an empty query; an XMPP server answers
                        // such a request with an error stanza.
                        send(out, "<iq type='result' id='" + attribute(stanza, "id") + "'>" + ("get".equals(attribute(stanza, "type"))
                                && query.find() ? "<" + query.group(1) + " xmlns='" + query.group(2) + "'/>" : "") + "</iq>");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("XMPP: " + userId + " left: " + e);
        } finally {
            if (userId != null) {
                online.remove(userId, out);
            }
        }
    }

    /** An attribute of the stanza's first tag. */
    private static String attribute(String stanza, String name) {
        Matcher m = Pattern.compile(" " + name + "=['\"]([^'\"]*)").matcher(stanza.substring(0, stanza.indexOf('>')));
        return m.find() ? m.group(1) : null;
    }

    private static String text(String xml) {
        return xml.substring(xml.indexOf('>') + 1, xml.indexOf('<', 1)).trim();
    }

    private static void send(Writer out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }
}
