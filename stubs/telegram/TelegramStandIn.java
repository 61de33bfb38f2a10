// Stand-in for Telegram's Bot API (api.telegram.org), which can't be reached from here: the Bot API
// methods the bot calls, done on this program's own state, over HTTPS on 127.0.0.1:443, and a
// plain-HTTP control port (127.0.0.1:8081) through which people write, send documents and press
// buttons in the chats, and read what the bot sent there.
// Start: java -cp "target/lib/*" stubs/telegram/TelegramStandIn.java [controlPort] [keystore]
// The bot reaches it with -Djdk.net.hosts.file=stubs/telegram/hosts and the keystore as its trust
// store (-Djavax.net.ssl.trustStore=stubs/telegram/standin.p12 -Djavax.net.ssl.trustStorePassword=standin).

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TelegramStandIn {

    static final ObjectMapper json = new ObjectMapper();
    static final String PASSWORD = "standin";

    // a chat: its message ids count up; every message in it by id; what the bot did there
    static final class Chat {
        int lastId;
        final Map<Integer, ObjectNode> messages = new HashMap<>();
        final List<String> sent = new ArrayList<>();
    }

    // a file someone sent or the bot uploaded
    static final class StoredFile {
        final String name;
        final byte[] data;
        StoredFile(String name, byte[] data) { this.name = name; this.data = data; }
    }

    static final Map<Long, Chat> chats = new HashMap<>();
    static final Map<String, StoredFile> files = new HashMap<>();
    static final List<ObjectNode> updates = new ArrayList<>();
    static int lastUpdateId, lastFileId;

    public static void main(String[] args) throws Exception {
        int controlPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File keystore = new File(args.length > 1 ? args[1] : "stubs/telegram/standin.p12");
        if (!keystore.exists()) makeKeystore(keystore);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", TelegramStandIn::api);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", controlPort), 0);
        control.createContext("/", TelegramStandIn::control);
        control.setExecutor(Executors.newCachedThreadPool());
        control.start();
        System.out.println("Telegram Bot API stand-in: https://127.0.0.1:443, control http://127.0.0.1:" + controlPort);
    }

    // a self-signed certificate for api.telegram.org, made once
    static void makeKeystore(File keystore) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api.telegram.org", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.telegram.org",
                "-ext", "SAN=dns:api.telegram.org", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    // ---------------------------------------------------------------- Bot API

    static void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The bot token in the path is never checked here, neither for files nor for methods,
            // while Telegram answers an invalid token with 401 Unauthorized.
            if (path.startsWith("/file/bot")) {
                String filePath = path.substring(path.indexOf('/', 9) + 1);
                StoredFile f;
                synchronized (TelegramStandIn.class) { f = files.get(filePath.split("/")[1]); }
                if (f == null) reply(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, f.data);
                return;
            }
            String method = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            Map<String, Object> params = params(ex);
            ObjectNode answer = json.createObjectNode();
            try {
                JsonNode result = call(method, params);
                answer.put("ok", true);
                answer.set("result", result);
            } catch (IllegalArgumentException e) {
                answer.put("ok", false);
                answer.put("error_code", 400);
                answer.put("description", "Bad Request: " + e.getMessage());
            }
            reply(ex, answer.get("ok").asBoolean() ? 200 : 400, json.writeValueAsBytes(answer));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static JsonNode call(String method, Map<String, Object> p) throws Exception {
        switch (method) {
            case "getupdates":
                return getUpdates(p);
            case "getme":
                // getMe always returns id 1 and the name qbot here, whereas Telegram returns the
                // bot that the token belongs to.
                return user(1, "qbot", true);
            case "getfile": {
                String id = text(p, "file_id");
                synchronized (TelegramStandIn.class) {
                    StoredFile f = files.get(id);
                    if (f == null) throw new IllegalArgumentException("wrong file_id specified");
                    ObjectNode file = json.createObjectNode();
                    file.put("file_id", id);
                    file.put("file_size", f.data.length);
                    file.put("file_path", "documents/" + id + "/" + f.name);
                    return file;
                }
            }
            case "sendmessage":
                return botMessage(method, p, "text", null);
            case "forwardmessage": {
                ObjectNode original;
                synchronized (TelegramStandIn.class) {
                    original = chat(Long.parseLong(text(p, "from_chat_id"))).messages.get(Integer.parseInt(text(p, "message_id")));
                }
                if (original == null) throw new IllegalArgumentException("message to forward not found");
                // Only the text is copied, so a forwarded photo or document arrives without its
                // file or caption, and with no forward origin fields, unlike Telegram, which
                // forwards the whole message.
                p.put("text", original.path("text").asText(null));
                return botMessage(method, p, "text", null);
            }
            case "sendphoto": return media(method, p, "photo");
            case "sendaudio": return media(method, p, "audio");
            case "sendvoice": return media(method, p, "voice");
            case "sendvideo": return media(method, p, "video");
            case "senddocument": return media(method, p, "document");
            case "editmessagetext": {
                long chatId = Long.parseLong(text(p, "chat_id"));
                int id = Integer.parseInt(text(p, "message_id"));
                synchronized (TelegramStandIn.class) {
                    ObjectNode m = chat(chatId).messages.get(id);
                    if (m == null) throw new IllegalArgumentException("message to edit not found");
                    // An edit that changes nothing still succeeds here, while Telegram refuses it
                    // with 400, message is not modified.
                    m.put("text", shown(p, text(p, "text")));
                    if (p.get("reply_markup") != null) m.set("reply_markup", markup(p)); else m.remove("reply_markup");
                    record(chatId, method, id, p, m.get("text").asText(), null);
                    return m;
                }
            }
            default:
                // sendchataction, deletemessage, answercallbackquery, setwebhook and the like: done
                if (p.get("chat_id") != null) {
                    synchronized (TelegramStandIn.class) {
                        String id = text(p, "message_id");
                        long chatId = Long.parseLong(text(p, "chat_id"));
                        if (id != null && method.equals("deletemessage")) chat(chatId).messages.remove(Integer.parseInt(id));
                        record(chatId, method, id == null ? null : Integer.parseInt(id), p, text(p, "action"), null);
                    }
                }
                // Any method name, including one Telegram lacks, answers true here, as does
                // deleting a message that is gone. Telegram answers an unknown method with 404 Not
                // Found.
                return json.getNodeFactory().booleanNode(true);
        }
    }

    static JsonNode getUpdates(Map<String, Object> p) throws InterruptedException {
        int offset = p.get("offset") == null ? 0 : Integer.parseInt(text(p, "offset"));
        long wait = p.get("timeout") == null ? 0 : Long.parseLong(text(p, "timeout")) * 1000L;
        // answered within 2 s at most, as Telegram may, so that a stopping bot is not held long
        long until = System.currentTimeMillis() + Math.min(wait, 2000L);
        synchronized (TelegramStandIn.class) {
            updates.removeIf(u -> u.get("update_id").asInt() < offset);
            while (updates.isEmpty() && System.currentTimeMillis() < until)
                TelegramStandIn.class.wait(Math.max(1, until - System.currentTimeMillis()));
            // The limit parameter is ignored and every pending update comes back at once, whereas
            // Telegram returns at most 100 per call.
            ArrayNode result = json.createArrayNode();
            updates.forEach(result::add);
            return result;
        }
    }

    // a message the bot sends: the next id of its chat, kept as a client shows it
    static ObjectNode botMessage(String method, Map<String, Object> p, String textField, String file) {
        long chatId = Long.parseLong(text(p, "chat_id"));
        synchronized (TelegramStandIn.class) {
            Chat chat = chat(chatId);
            ObjectNode m = message(chatId, ++chat.lastId, user(1, "qbot", true));
            String text = shown(p, text(p, textField));
            if (text != null) m.put(textField, text);
            if (p.get("reply_markup") != null) m.set("reply_markup", markup(p));
            String reply = text(p, "reply_to_message_id");
            // A reply to a missing message is sent here without reply_to_message, while Telegram
            // refuses it with 400 unless sending without a reply is allowed.
            if (reply != null && chat.messages.containsKey(Integer.parseInt(reply)))
                m.set("reply_to_message", chat.messages.get(Integer.parseInt(reply)));
            chat.messages.put(chat.lastId, m);
            record(chatId, method, chat.lastId, p, text, file);
            return m;
        }
    }

    // photo, audio, voice, video or document: an upload or a file id issued here; a new file id back
    static ObjectNode media(String method, Map<String, Object> p, String field) {
        Object value = p.get(field);
        // an upload is a part of its own, named by attach://
        if (String.valueOf(value).startsWith("attach://")) value = p.get(String.valueOf(value).substring(9));
        StoredFile f;
        String shownName;
        synchronized (TelegramStandIn.class) {
            if (value instanceof StoredFile) {
                f = (StoredFile) value;
                shownName = f.name;
            } else {
                // Any value that is not a known file id is refused, including an HTTP URL, which
                // Telegram would fetch and send.
                f = files.get(String.valueOf(value));
                if (f == null) throw new IllegalArgumentException("wrong file identifier/HTTP URL specified");
                shownName = String.valueOf(value);
            }
            String fileId = "F" + (++lastFileId);
            files.put(fileId, f);
            ObjectNode m = botMessage(method, p, "caption", shownName);
            ObjectNode file = json.createObjectNode();
            file.put("file_id", fileId);
            file.put("file_size", f.data.length);
            if (field.equals("photo")) {
                // A photo has one 1×1 size here, while Telegram returns several sizes with the
                // real dimensions.
                file.put("width", 1);
                file.put("height", 1);
                m.putArray("photo").add(file);
            } else {
                if (field.equals("document")) file.put("file_name", f.name);
                else file.put("duration", 1);
                m.set(field, file);
            }
            return m;
        }
    }

    // one line of /sent
    static void record(long chatId, String method, Integer messageId, Map<String, Object> p, String text, String file) {
        ObjectNode line = json.createObjectNode();
        line.put("method", method);
        if (messageId != null) line.put("message_id", messageId);
        if (text != null) line.put("text", text);
        if (p.get("reply_to_message_id") != null) line.put("reply_to_message_id", Integer.parseInt(text(p, "reply_to_message_id")));
        if (p.get("reply_markup") != null) line.set("reply_markup", markup(p));
        if (file != null) line.put("file", file);
        chat(chatId).sent.add(line.toString());
    }

    // ---------------------------------------------------------------- control port

    static void control(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            long chatId = Long.parseLong(q.get("chat"));
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer;
            synchronized (TelegramStandIn.class) {
                Chat chat = chat(chatId);
                switch (path) {
                    case "/message": {
                        ObjectNode m = message(chatId, ++chat.lastId, user(chatId, q.get("from"), false));
                        m.put("text", new String(body, StandardCharsets.UTF_8));
                        chat.messages.put(chat.lastId, m);
                        update("message", m);
                        answer = Integer.toString(chat.lastId);
                        break;
                    }
                    case "/document": {
                        String fileId = "F" + (++lastFileId);
                        files.put(fileId, new StoredFile(q.get("name"), body));
                        ObjectNode m = message(chatId, ++chat.lastId, user(chatId, q.get("from"), false));
                        ObjectNode doc = m.putObject("document");
                        doc.put("file_id", fileId);
                        doc.put("file_name", q.get("name"));
                        doc.put("file_size", body.length);
                        chat.messages.put(chat.lastId, m);
                        update("message", m);
                        answer = Integer.toString(chat.lastId);
                        break;
                    }
                    case "/press": {
                        ObjectNode m = chat.messages.get(Integer.parseInt(q.get("message")));
                        if (m == null) { reply(ex, 404, "no such message".getBytes(StandardCharsets.UTF_8)); return; }
                        ObjectNode cb = json.createObjectNode();
                        cb.put("id", "Q" + (lastUpdateId + 1));
                        cb.set("from", user(chatId, "user" + chatId, false));
                        cb.set("message", m.deepCopy());
                        cb.put("chat_instance", Long.toString(chatId));
                        cb.put("data", q.get("data"));
                        update("callback_query", cb);
                        answer = cb.get("id").asText();
                        break;
                    }
                    case "/sent":
                        answer = String.join("\n", chat.sent) + (chat.sent.isEmpty() ? "" : "\n");
                        break;
                    default:
                        reply(ex, 404, "unknown".getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
            reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void update(String kind, ObjectNode content) {
        ObjectNode u = json.createObjectNode();
        u.put("update_id", ++lastUpdateId);
        u.set(kind, content);
        updates.add(u);
        TelegramStandIn.class.notifyAll();
    }

    // ---------------------------------------------------------------- helpers

    static Chat chat(long id) {
        return chats.computeIfAbsent(id, k -> new Chat());
    }

    static ObjectNode message(long chatId, int id, ObjectNode from) {
        ObjectNode m = json.createObjectNode();
        m.put("message_id", id);
        m.set("from", from);
        m.put("date", System.currentTimeMillis() / 1000);
        ObjectNode chat = m.putObject("chat");
        chat.put("id", chatId);
        chat.put("type", "private");
        return m;
    }

    static ObjectNode user(long id, String name, boolean bot) {
        ObjectNode u = json.createObjectNode();
        u.put("id", id);
        u.put("is_bot", bot);
        u.put("first_name", name);
        u.put("username", name);
        return u;
    }

    // the text as a client shows it: with parse_mode HTML, tags removed and entities decoded
    static String shown(Map<String, Object> p, String text) {
        // Only HTML is rendered here. Markdown markup stays in the text, and numeric entities are
        // left undecoded, while Telegram renders both.
        if (text == null || !"HTML".equalsIgnoreCase(text(p, "parse_mode"))) return text;
        return text.replaceAll("<[^>]*>", "").replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    static JsonNode markup(Map<String, Object> p) {
        Object m = p.get("reply_markup");
        return m instanceof JsonNode ? (JsonNode) m : readTree(String.valueOf(m));
    }

    static JsonNode readTree(String s) {
        try { return json.readTree(s); } catch (IOException e) { throw new IllegalArgumentException(e.getMessage()); }
    }

    static String text(Map<String, Object> p, String name) {
        Object v = p.get(name);
        if (v == null) return null;
        if (v instanceof JsonNode) return ((JsonNode) v).isValueNode() ? ((JsonNode) v).asText() : v.toString();
        return v.toString();
    }

    // the request's parameters: a JSON object, a form, or multipart/form-data with files
    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/json")) {
            if (body.length > 0) json.readTree(body).fields().forEachRemaining(e -> p.put(e.getKey(), e.getValue()));
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            for (byte[] part : split(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
                int headEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (headEnd < 0) continue;
                String head = new String(part, 0, headEnd, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(part, headEnd + 4, part.length);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (name == null) continue;
                p.put(name, filename != null ? new StoredFile(filename, data) : new String(data, StandardCharsets.UTF_8));
            }
        } else {
            p.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        p.putAll(query(ex.getRequestURI().getRawQuery()));
        return p;
    }

    static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static List<byte[]> split(byte[] body, byte[] sep) {
        List<byte[]> parts = new ArrayList<>();
        // the body starts with the boundary itself, without the line break before it
        int from = indexOf(body, java.util.Arrays.copyOfRange(sep, 2, sep.length), 0);
        if (from < 0) return parts;
        from += sep.length - 2;
        int next;
        while ((next = indexOf(body, sep, from)) >= 0) {
            // each part begins after the line break that ends the boundary line
            parts.add(java.util.Arrays.copyOfRange(body, from + 2, next));
            from = next + sep.length;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, byte[] data) {
        ex.getResponseHeaders().set("Content-Type", data.length > 0 && data[0] == '{' ? "application/json" : "text/plain; charset=utf-8");
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            out.write(data);
        } catch (IOException gone) {
            // the client went away, as a stopped bot does in the middle of a long poll
        }
    }
}
