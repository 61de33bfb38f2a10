package qbot;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The bot as its operator runs it: qbot.Qbot in a JVM of its own, in a working folder made from
 * example/, against the Telegram stand-in of stubs/telegram, which runs once in the test JVM. The
 * console is the process's standard input and output; the people in the chats use the stand-in's
 * control port.
 */
final class BotProcess implements AutoCloseable {

    /**
     * Folder holding the TelegramStandIn keystore and hosts file; the bot process is pointed at
     * both in start().
     */
    static final String STUBS = System.getProperty("stubs.dir");
    /**
     * Fixed port, so every bot of every test class talks to the one TelegramStandIn.
     */
    static final int CONTROL = 18081;
    /**
     * Milliseconds that awaitOutput and expect wait before failing.
     */
    static final long WAIT = 20_000;
    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // A static initializer runs once per JVM, so the control port is opened once and shared by
        // all tests. The call is reflective because a class in the unnamed package cannot be
        // imported from a named one.
        try {
            Class.forName("TelegramStandIn").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {Integer.toString(CONTROL), STUBS + "/standin.p12"});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    final Path dir;
    private Process process;
    private Writer console;
    /**
     * A StringBuffer because the reader thread appends while the test thread searches it.
     */
    private final StringBuffer output = new StringBuffer();
    private int outputSeen;
    /**
     * Per chat, the index just past the last line expect returned. Later expects look only beyond
     * it.
     */
    private final Map<Long, Integer> seen = new HashMap<>();

    /** A working folder target/work/NAME holding example/, the scenario changed by the pairs given. */
    BotProcess(String name, String... scenarioChanges) throws IOException {
        dir = Path.of(System.getProperty("work.dir"), name);
        if (Files.exists(dir)) try (Stream<Path> all = Files.walk(dir)) {
            // Reverse order puts every path after its children, so files and subfolders go before
            // the folder holding them.
            all.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
        Path example = Path.of(System.getProperty("example.dir"));
        try (Stream<Path> all = Files.walk(example)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // what the bot writes is left behind: saves/, logs/, game_files/fids.bin
                String relative = example.relativize(p).toString();
                // Prefix tests, so these folders and everything in them are skipped and each run
                // starts without saves, logs or stored file ids.
                if (relative.startsWith("saves") || relative.startsWith("logs") || relative.endsWith("fids.bin")) continue;
                // Files.walk gives a folder before its contents, so the folder exists before
                // anything is copied into it. The root itself is the empty path, which creates
                // dir.
                if (Files.isDirectory(p)) Files.createDirectories(dir.resolve(relative));
                else Files.copy(p, dir.resolve(relative));
            }
        }
        changeScenario(scenarioChanges);
    }

    void changeScenario(String... pairs) throws IOException {
        Path script = dir.resolve("game_script.cfg");
        String text = Files.readString(script);
        // The arguments are old/new pairs; an odd count overruns the array.
        for (int i = 0; i < pairs.length; i += 2) {
            // An edit whose old text is gone from example/ fails here instead of silently changing
            // nothing. replace changes every occurrence.
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(script, text);
    }

    /** Starts the bot and waits until it is connected. */
    BotProcess start() throws IOException {
        return start("Бот подключен к серверу Telegram");
    }

    BotProcess start(String awaited) throws IOException {
        // A restart starts a fresh transcript, so awaits never match the previous run.
        output.setLength(0);
        outputSeen = 0;
        // The hosts file sends the bot's Telegram host name to the local server. The trust store
        // lets its certificate pass TLS. Standard error is merged, so errors show up in output().
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + STUBS + "/hosts",
                "-Djavax.net.ssl.trustStore=" + STUBS + "/standin.p12",
                "-Djavax.net.ssl.trustStorePassword=standin",
                "-cp", System.getProperty("java.class.path"), "qbot.Qbot")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        InputStream in = process.getInputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0;) output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        // A daemon, so a bot left running never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        awaitOutput(awaited);
        return this;
    }

    /** All that the console printed since the bot started. */
    String output() {
        return output.toString();
    }

    void console(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits for the console to print text after what was already awaited; returns what it printed up to it. */
    String awaitOutput(String text) {
        long until = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < until) {
            // The search starts past the last awaited text, so text printed twice must be awaited
            // twice.
            int at = output.indexOf(text, outputSeen);
            if (at >= 0) {
                String printed = output.substring(outputSeen, at + text.length());
                outputSeen = at + text.length();
                return printed;
            }
            pause(100);
        }
        return fail("the console did not print '" + text + "'; it printed:\n" + output.substring(outputSeen));
    }

    int awaitExit() throws InterruptedException {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the bot did not exit");
        return process.exitValue();
    }

    // ---------------------------------------------------------------- the chats

    /** A person writes in a chat; returns the id of the message. */
    int say(long chat, String from, String text) {
        // The control port answers with the new message id as plain text.
        return Integer.parseInt(post("/message?chat=" + chat + "&from=" + encode(from), text.getBytes(StandardCharsets.UTF_8)));
    }

    int sendDocument(long chat, String from, String name, byte[] data) {
        return Integer.parseInt(post("/document?chat=" + chat + "&from=" + encode(from) + "&name=" + encode(name), data));
    }

    void press(long chat, int message, String data) {
        post("/press?chat=" + chat + "&message=" + message + "&data=" + encode(data), new byte[0]);
    }

    /** Everything the bot did in a chat, one JSON object each. */
    static List<JsonNode> sent(long chat) {
        List<JsonNode> lines = new ArrayList<>();
        try {
            for (String line : get("/sent?chat=" + chat).split("\n")) if (!line.isEmpty()) lines.add(JSON.readTree(line));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /**
     * Waits for the next thing the bot does in a chat whose text holds every one of the texts given,
     * and returns it; what came before it is passed over.
     */
    JsonNode expect(long chat, String... texts) {
        // Lines without a text field count as empty, so they only match when no texts are given.
        return expect(chat, line -> Stream.of(texts).allMatch(line.path("text").asText("")::contains), List.of(texts));
    }

    /** Waits for the next call of a Bot API method in a chat. */
    JsonNode expectMethod(long chat, String method) {
        return expect(chat, line -> line.get("method").asText().equals(method), method);
    }

    private JsonNode expect(long chat, java.util.function.Predicate<JsonNode> wanted, Object what) {
        long until = System.currentTimeMillis() + WAIT;
        // expect and expectMethod share this position per chat; lines passed over on the way to a
        // match are never looked at again.
        int from = seen.getOrDefault(chat, 0);
        while (System.currentTimeMillis() < until) {
            List<JsonNode> lines = sent(chat);
            for (int i = from; i < lines.size(); i++) {
                if (wanted.test(lines.get(i))) {
                    seen.put(chat, i + 1);
                    return lines.get(i);
                }
            }
            pause(200);
        }
        return fail("chat " + chat + " got no message with " + what + "; it got:\n" + sent(chat).subList(from, sent(chat).size()));
    }

    /** A player enters the game code and creates a team of his own. */
    void createTeam(long chat, String player, String team) {
        say(chat, player, "ПРИМЕР");
        expect(chat, "Вы вошли в игру");
        say(chat, player, "Создать 🔦");
        expect(chat, "Введите название новой команды");
        say(chat, player, team);
        expect(chat, "Команда \"" + team + "\" принята в игру!");
    }

    /** The organizer logs in with ADMIN_PASSWORD. */
    JsonNode loginOrganizer(long chat) {
        say(chat, "org", "org-2026");
        return expect(chat, "Главное меню организатора");
    }

    /** The labels of a reply keyboard or the callback data of an inline one, row by row, joined by spaces. */
    static String buttons(JsonNode message) {
        StringBuilder sb = new StringBuilder();
        JsonNode markup = message.path("reply_markup");
        // An inline keyboard is preferred when both are present. A message without markup yields
        // "". Each entry is followed by a space, trailing one included, which the tests compare
        // against.
        for (JsonNode row : markup.has("inline_keyboard") ? markup.get("inline_keyboard") : markup.path("keyboard"))
            for (JsonNode button : row) sb.append(button.has("callback_data") ? button.get("callback_data").asText() : button.get("text").asText()).append(' ');
        return sb.toString();
    }

    @Override
    public void close() {
        // A forced kill, so close() never saves the game; tests wanting a save send "stop" first.
        if (process != null) process.destroyForcibly();
    }

    // ---------------------------------------------------------------- helpers

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String post(String path, byte[] body) {
        return call(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CONTROL + path)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private static String get(String path) {
        return call(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CONTROL + path)).GET());
    }

    private static String call(HttpRequest.Builder request) {
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status but 200 becomes an exception carrying the body the control port sent.
            if (response.statusCode() != 200) throw new IllegalStateException(response.body());
            return response.body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
