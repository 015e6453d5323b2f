// Stand-in for the mail API that MailService posts to, which can't be reached from here.
// Usage: java stubs/server/mailserver/MailApiServer.java PORT OUTBOX_FILE
// It listens on 127.0.0.1:PORT for POST /send, answers 401 when no Basic authorization is sent
// (the credentials are neither decoded nor checked), and appends each accepted mail's to, subject
// and message to OUTBOX_FILE, printing it too.
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class MailApiServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path outbox = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/send", exchange -> {
            try {
                handle(exchange, outbox);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Mail API stand-in on http://127.0.0.1:" + port + "/, outbox " + outbox);
    }

    private static void handle(HttpExchange exchange, Path outbox) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String to = field(body, "to");
        if (to == null || to.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"no recipient\"}");
            return;
        }
        String mail = "to: " + to + "\nsubject: " + field(body, "subject") + "\nmessage: " + field(body, "message") + "\n\n";
        synchronized (MailApiServer.class) {
            Files.write(outbox, mail.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.print(mail);
        reply(exchange, 200, "{\"status\":\"sent\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The string value of a top-level key of a JSON object, with its escapes undone; null if absent
    static String field(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == '"') {
                StringBuilder name = new StringBuilder();
                i = readString(json, i, name);
                int colon = i + 1;
                while (colon < json.length() && Character.isWhitespace(json.charAt(colon))) colon++;
                if (depth != 1 || colon >= json.length() || json.charAt(colon) != ':') {
                    continue;
                }
                int value = colon + 1;
                while (value < json.length() && Character.isWhitespace(json.charAt(value))) value++;
                if (name.toString().equals(key) && value < json.length() && json.charAt(value) == '"') {
                    StringBuilder text = new StringBuilder();
                    readString(json, value, text);
                    return text.toString();
                }
                i = colon;
            }
        }
        return null;
    }

    // Reads the string literal that opens at start into out; returns the index of its closing quote
    private static int readString(String json, int start, StringBuilder out) {
        int i = start + 1;
        while (i < json.length() && json.charAt(i) != '"') {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
            i++;
        }
        return i;
    }
}
