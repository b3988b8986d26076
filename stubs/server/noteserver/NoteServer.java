/*
 * Stand-in for the app's sync and update server (noteio/addnote.php, fetchnotes.php, report.php and
 * information_android.php), which can't be had here. It runs on the JDK's own HTTP server, on a port
 * of this machine's loopback address, and keeps each account's notes in memory, an account being
 * the token t that the app sends.
 *
 * Start: java stubs/server/noteserver/NoteServer.java PORT VERSION PACKAGE_ID
 * (VERSION and PACKAGE_ID are what information_android.php offers as the newest app.)
 */
package noteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NoteServer {
    /** Each account's notes by id, each note a {title, content} pair. */
    private final Map<String, TreeMap<Integer, String[]>> accounts = new HashMap<>();
    private int nextId = 1;
    private final HttpServer http;

    public NoteServer(int port, String version, String packageId) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/noteio/addnote.php", ex -> {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<String> titles = strings(form.get("title"));
            List<String> contents = strings(form.get("content"));
            for (int i = 0; i < titles.size(); i++) {
                store(form.get("t"), titles.get(i), i < contents.size() ? contents.get(i) : "");
            }
            answer(ex, "{\"completed\":\"1\"}");
        });
        http.createContext("/noteio/fetchnotes.php", ex -> {
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            StringBuilder notes = new StringBuilder();
            synchronized (this) {
                TreeMap<Integer, String[]> account = accounts.getOrDefault(query.get("t"), new TreeMap<>());
                int last = query.containsKey("last") ? Integer.parseInt(query.get("last")) : Integer.MAX_VALUE;
                for (Map.Entry<Integer, String[]> note : account.headMap(last, true).descendingMap().entrySet()) {
                    if (limit-- == 0) {
                        break;
                    }
                    notes.append(notes.length() == 0 ? "" : ",").append("{\"noteId\":").append(note.getKey())
                            .append(",\"title\":").append(quote(note.getValue()[0]))
                            .append(",\"content\":").append(quote(note.getValue()[1])).append('}');
                }
            }
            answer(ex, notes.length() == 0 ? "{\"success\":\"0\"}" : "{\"success\":\"1\",\"notes\":[" + notes + "]}");
        });
        http.createContext("/noteio/report.php", ex -> {
            String token = params(ex.getRequestURI().getRawQuery()).get("t");
            if (token != null) {
                System.out.println("synced: " + token);
            }
            answer(ex, "{\"success\":" + (token == null ? 0 : 1) + "}");
        });
        http.createContext("/noteio/information_android.php", ex ->
                answer(ex, "{\"version\":" + quote(version) + ",\"url\":" + quote(packageId) + "}"));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Stores a note in the account; a title that the account already has gets the new content. */
    public synchronized void store(String token, String title, String content) {
        TreeMap<Integer, String[]> account = accounts.computeIfAbsent(token, t -> new TreeMap<>());
        for (String[] note : account.values()) {
            if (note[0].equals(title)) {
                note[1] = content;
                return;
            }
        }
        account.put(nextId++, new String[]{title, content});
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** Reads a JSON array of strings, such as the app's titles or contents. */
    static List<String> strings(String json) {
        if (json == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        int i = json.indexOf('[') + 1;
        while (i > 0 && i < json.length()) {
            char c = json.charAt(i);
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (i++; json.charAt(i) != '"'; i++) {
                    char d = json.charAt(i);
                    if (d == '\\') {
                        d = json.charAt(++i);
                        switch (d) {
                            case 'b': d = '\b'; break;
                            case 'f': d = '\f'; break;
                            case 'n': d = '\n'; break;
                            case 'r': d = '\r'; break;
                            case 't': d = '\t'; break;
                            case 'u': d = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                            default: break;
                        }
                    }
                    s.append(d);
                }
                list.add(s.toString());
                i++;
            } else if (c == ']') {
                break;
            } else {
                i++;
            }
        }
        return list;
    }

    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20) {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        NoteServer server = new NoteServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Note server stand-in on http://127.0.0.1:" + server.port() + "/noteio/");
    }
}
