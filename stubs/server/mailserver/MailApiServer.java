// Stand-in for the mail API that MailService posts to, which can't be reached from here.
// Usage: java -cp GSON_JAR stubs/server/mailserver/MailApiServer.java PORT OUTBOX_FILE
// It listens on 127.0.0.1:PORT for POST /send, answers 401 when no Basic authorization is sent
// (the credentials are neither decoded nor checked), and appends each accepted mail's to, subject
// and message to OUTBOX_FILE, printing it too.
package mailserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
        JsonObject json = new JsonParser().parse(body).getAsJsonObject();
        String to = field(json, "to");
        if (to == null || to.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"no recipient\"}");
            return;
        }
        String mail = "to: " + to + "\nsubject: " + field(json, "subject") + "\nmessage: " + field(json, "message") + "\n\n";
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

    // The string value of a top-level key; null if absent
    private static String field(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
