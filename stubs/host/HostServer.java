// Stand-in for the app's host server, which can't be had here: answers each path the app calls, from what it is sent.
// Start: java stubs/host/HostServer.java 8089 (the port of configuration_global_host_default).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves HTTP on the loopback address: a page whose scripts log each callback they receive, a
 * token path that stores a form's TokenId and ApnTokenId pair and answers 1 (or 0 when either is
 * empty), an error path that records the Error field, and two upload paths that store the raw body
 * under a random UUID key they return.
 */
public class HostServer {

    public final Map<String, String> apnTokens = new ConcurrentHashMap<>();
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HostServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/CustomMobile/Home/Index", exchange -> answer(exchange, "<html><body><p id='log'></p><script>"
                + "function log(t){document.getElementById('log').append(t+' ');}"
                + "function PageLoaded(){log('loaded');} function HandleBack(){log('back');}"
                + "function PreviewUploadedTempFileFromDevice(k,t,s){log('file '+k+' '+t+' '+s);}"
                + "function ReciveMessage(v){log('message '+v);} function ReloadConversation(v){log('reload '+v);}"
                + "</script></body></html>"));
        server.createContext("/Mobile/Account/SetApnTokenNew", exchange -> {
            Map<String, String> form = form(exchange);
            String user = form.getOrDefault("TokenId", ""), token = form.getOrDefault("ApnTokenId", "");
            boolean complete = !user.isEmpty() && !token.isEmpty();
            if (complete) {
                apnTokens.put(user, token);
            }
            answer(exchange, complete ? "1" : "0");
        });
        server.createContext("/Mobile/Error/Report", exchange -> {
            String error = form(exchange).get("Error");
            errors.add(error);
            System.out.println("error report: " + error);
            answer(exchange, "1");
        });
        HttpHandler upload = exchange -> {
            String key = UUID.randomUUID().toString();
            files.put(key, exchange.getRequestBody().readAllBytes());
            answer(exchange, key);
        };
        server.createContext("/Mobile/Messaging", upload);
        server.createContext("/Mobile/File/Upload", upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new HostServer(Integer.parseInt(args[0]));
        System.out.println("host server on http://localhost:" + args[0]);
    }
}
