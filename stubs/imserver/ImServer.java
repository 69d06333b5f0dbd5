// Stand-in for the IM server (its HTTP API and a small XMPP service), JDK only.
// Run it by itself: java stubs/imserver/ImServer.java [httpPort=8092] [xmppPort=5222]; the tests start it in-process.
// HTTP replies are JSON {resultCode, resultMsg, data}, resultCode 1 meaning success. XMPP: SASL PLAIN with the
// user id and the token that the HTTP log-in issued, resource binding, and routing of stanzas by bare JID.
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ImServer {
    public static final String DOMAIN = "im";
    private static final SecureRandom random = new SecureRandom();
    // the seven segments a..g of each digit, for captcha images drawn without fonts
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** keyed by area code + telephone */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Writer> online = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextUserId = new AtomicInteger(10000);
    private final HttpServer http;
    private final ServerSocket xmpp;

    public ImServer(int httpPort, int xmppPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        xmpp = new ServerSocket(xmppPort, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException {
        ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092,
                args.length > 1 ? Integer.parseInt(args[1]) : 5222);
        System.out.println("IM server: HTTP on port " + server.httpPort() + ", XMPP on port " + server.xmppPort());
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
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    // ---- HTTP API ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            switch (ex.getRequestURI().getPath()) {
                case "/getImgCode":
                    String captcha = String.format("%04d", random.nextInt(10000));
                    captchas.put(p.getOrDefault("telephone", ""), captcha);
                    reply(ex, "image/png", captchaPng(captcha));
                    break;
                case "/avatar":
                    reply(ex, "image/png", avatarPng(p.get("userId")));
                    break;
                case "/agreement/user.html":
                    reply(ex, "text/html", page("User agreement", "By using this service you agree to use it lawfully."));
                    break;
                case "/agreement/privacy.html":
                    reply(ex, "text/html", page("Privacy policy", "We keep your phone number, friends and messages to run the service."));
                    break;
                case "/verify/telephone":
                    json(ex, validPhone(p) ? ok(null) : fail("The phone number is not valid"));
                    break;
                case "/basic/randcode/sendSms":
                    json(ex, sendSms(p));
                    break;
                case "/user/register":
                    json(ex, register(p));
                    break;
                case "/friends/list":
                    json(ex, friends(p.get("access_token")));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static boolean validPhone(Map<String, String> p) {
        return p.getOrDefault("telephone", "").matches("\\d{5,15}");
    }

    private Map<String, Object> sendSms(Map<String, String> p) {
        String key = p.get("areaCode") + p.get("telephone");
        if (!validPhone(p)) {
            return fail("The phone number is not valid");
        }
        String captcha = captchas.get(key);
        if (captcha == null || !captcha.equalsIgnoreCase(p.get("imgCode"))) {
            return fail("The picture code is wrong");
        }
        captchas.remove(key);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(key, code);
        System.out.println("SMS to +" + p.get("areaCode") + " " + p.get("telephone") + ": your code is " + code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        return ok(data);
    }

    /** Registers a new telephone or logs an existing one in, by SMS code. */
    private Map<String, Object> register(Map<String, String> p) {
        String key = p.get("areaCode") + p.get("telephone");
        String code = smsCodes.get(key);
        if (code == null || !code.equals(p.get("smsCode"))) {
            return fail("The SMS code is wrong");
        }
        smsCodes.remove(key);
        Map<String, Object> user = users.computeIfAbsent(key, k -> {
            Map<String, Object> u = new ConcurrentHashMap<>();
            u.put("userId", String.valueOf(nextUserId.getAndIncrement()));
            u.put("nickName", p.getOrDefault("nickname", p.get("telephone")));
            return u;
        });
        String token = token();
        String lastSerial = (String) user.get("serial");
        user.put("token", token);
        for (String k : new String[]{"serial", "thirdToken", "thirdTokenType", "latitude", "longitude", "location"}) {
            if (p.get(k) != null) {
                user.put(k, p.get(k));
            }
        }
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("serial", lastSerial);
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("friendsVerify", 0);
        settings.put("multipleDevices", 1);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", user.get("userId"));
        data.put("nickName", user.get("nickName"));
        data.put("access_token", token);
        data.put("isupdate", Objects.equals(lastSerial, p.get("serial")) ? 0 : 1);
        data.put("login", login);
        data.put("payPassword", 0);
        data.put("settings", settings);
        return ok(data);
    }

    /** Every other user is a friend. */
    private Map<String, Object> friends(String token) {
        Map<String, Object> self = userWith("token", token);
        if (self == null) {
            return fail("Please log in again");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> user : users.values()) {
            if (user != self) {
                Map<String, Object> friend = new LinkedHashMap<>();
                friend.put("userId", user.get("userId"));
                friend.put("nickName", user.get("nickName"));
                list.add(friend);
            }
        }
        return ok(list);
    }

    private Map<String, Object> userWith(String field, String value) {
        for (Map<String, Object> user : users.values()) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultCode", 1);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultCode", 0);
        result.put("resultMsg", message);
        return result;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static String toJson(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                j.add(toJson(e.getKey().toString()) + ":" + toJson(e.getValue()));
            }
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) {
                j.add(toJson(v));
            }
            return j.toString();
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] page(String title, String text) {
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] captchaPng(String digits) throws IOException {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        for (int n = 0; n < digits.length(); n++) {
            int segments = SEGMENTS[digits.charAt(n) - '0'];
            int x = 8 + n * 23, y = 6;
            int[][] rects = {{x, y, 14, 3}, {x + 12, y, 3, 15}, {x + 12, y + 14, 3, 15}, {x, y + 26, 14, 3},
                    {x, y + 14, 3, 15}, {x, y, 3, 15}, {x, y + 13, 14, 3}};
            for (int k = 0; k < 7; k++) {
                if ((segments >> k & 1) != 0) {
                    g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
                }
            }
        }
        return png(image);
    }

    /** A square in a colour of the user's own. */
    private static byte[] avatarPng(String userId) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Objects.hashCode(userId) & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- XMPP ----

    private void acceptLoop() {
        while (!xmpp.isClosed()) {
            try {
                Socket socket = xmpp.accept();
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "xmpp-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String userId = null;
        Writer out = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            XMLInputFactory factory = XMLInputFactory.newFactory();
            XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");
            openStream(reader, out, "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
            Stanza auth = readStanza(reader, null);
            // PLAIN: authzid NUL authcid NUL password
            String[] plain = auth == null ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
            Map<String, Object> user = plain.length == 3 ? userWith("userId", plain[1]) : null;
            if (user == null || !plain[2].equals(user.get("token"))) {
                send(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
                return;
            }
            userId = plain[1];
            send(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            reader = factory.createXMLStreamReader(in, "UTF-8");
            openStream(reader, out, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>");
            String jid = userId + "@" + DOMAIN + "/app";
            for (Stanza st; (st = readStanza(reader, jid)) != null; ) {
                if (st.to != null && st.to.contains("@")) {
                    Writer peer = online.get(st.to.substring(0, st.to.indexOf('@')));
                    if (peer != null) {
                        send(peer, st.xml.toString());
                    }
                } else if (st.name.equals("iq") && "bind".equals(st.child)) {
                    String resource = st.text.toString().trim();
                    jid = userId + "@" + DOMAIN + "/" + (resource.isEmpty() ? "app" : resource);
                    online.put(userId, out);
                    send(out, "<iq type='result' id='" + st.id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                            + jid + "</jid></bind></iq>");
                } else if (st.name.equals("iq") && ("get".equals(st.type) || "set".equals(st.type))) {
                    // a get is answered with its query element, empty
                    send(out, "<iq type='result' id='" + st.id + "'>" + ("get".equals(st.type) && st.child != null
                            ? "<" + st.child + " xmlns='" + st.childNs + "'/>" : "") + "</iq>");
                }
            }
        } catch (IOException | XMLStreamException | IllegalArgumentException e) {
            System.out.println("XMPP connection of " + userId + " ended: " + e);
        } finally {
            sockets.remove(socket);
            if (userId != null) {
                online.remove(userId, out);
            }
        }
    }

    private static void openStream(XMLStreamReader reader, Writer out, String features) throws XMLStreamException, IOException {
        while (reader.next() != XMLStreamConstants.START_ELEMENT) {
            // the XML declaration, white space
        }
        send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " id='" + token() + "' from='" + DOMAIN + "' version='1.0' xml:lang='en'><stream:features>" + features
                + "</stream:features>");
    }

    private static void send(Writer out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    /** A top-level element of the stream; its XML is written again with 'from' set to the sender. */
    private static class Stanza {
        String name, id, type, to, child, childNs;
        final StringBuilder text = new StringBuilder();
        final StringBuilder xml = new StringBuilder();
    }

    /** Reads one stanza, or null at the end of the stream. */
    private static Stanza readStanza(XMLStreamReader r, String from) throws XMLStreamException {
        Stanza st = null;
        int depth = 0;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                if (st == null) {
                    st = new Stanza();
                    st.name = r.getLocalName();
                    st.id = r.getAttributeValue(null, "id");
                    st.type = r.getAttributeValue(null, "type");
                    st.to = r.getAttributeValue(null, "to");
                } else if (depth == 2 && st.child == null) {
                    st.child = r.getLocalName();
                    st.childNs = r.getNamespaceURI();
                }
                st.xml.append('<').append(qName(r.getPrefix(), r.getLocalName()));
                for (int k = 0; k < r.getNamespaceCount(); k++) {
                    String prefix = r.getNamespacePrefix(k);
                    st.xml.append(' ').append(prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix)
                            .append("='").append(escape(r.getNamespaceURI(k))).append('\'');
                }
                for (int k = 0; k < r.getAttributeCount(); k++) {
                    if (depth == 1 && r.getAttributeLocalName(k).equals("from")) {
                        continue;
                    }
                    st.xml.append(' ').append(qName(r.getAttributePrefix(k), r.getAttributeLocalName(k)))
                            .append("='").append(escape(r.getAttributeValue(k))).append('\'');
                }
                if (depth == 1 && from != null) {
                    st.xml.append(" from='").append(escape(from)).append('\'');
                }
                st.xml.append('>');
            } else if (event == XMLStreamConstants.CHARACTERS && st != null) {
                st.text.append(r.getText());
                st.xml.append(escape(r.getText()));
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (st == null) {
                    return null;
                }
                st.xml.append("</").append(qName(r.getPrefix(), r.getLocalName())).append('>');
                if (--depth == 0) {
                    return st;
                }
            }
        }
        return null;
    }

    private static String qName(String prefix, String local) {
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
