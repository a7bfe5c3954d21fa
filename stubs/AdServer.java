/*
 * Stand-in for the ad server (an ad service is not rebuilt here): a small HTTP server on the
 * JDK's com.sun.net.httpserver, answering the SDK's POST <server>ad_request with the JSON that
 * MBSRequestHandler reads, and any GET (landing pages, tracking URLs) with a small HTML page.
 * Run: java stubs/AdServer.java PORT    In-process: AdServer.start(0) takes a free loopback port.
 */
package stubs;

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

public class AdServer {

    /** The form parameters of each ad request, in the order they came. */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** The path and query of each GET, in the order they came. */
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ad server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        if ("POST".equals(ex.getRequestMethod())) {
            if (!"/ad_request".equals(ex.getRequestURI().getPath())) {
                System.out.println("POST " + ex.getRequestURI() + ": not found");
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(form);
            System.out.println("POST ad_request " + form);
            reply(ex, "application/json", adResponse(form, self));
        } else {
            String target = ex.getRequestURI().toString();
            hits.add(target);
            System.out.println(ex.getRequestMethod() + " " + target);
            reply(ex, "text/html", "<html><head><title>Landing</title></head><body><p>Page " + target + "</p></body></html>");
        }
    }

    static String adResponse(Map<String, String> form, String self) {
        if (form.getOrDefault("pub", "").isEmpty() || form.getOrDefault("app", "").isEmpty()) {
            return "{\"status\":\"error\",\"reason\":\"pub and app are required\"}";
        }
        String api = form.getOrDefault("adid", "rfm");
        String text = "Ad " + form.get("sze") + " for " + form.get("app");
        String landing = self + "landing?app=" + form.get("app");
        String code;
        switch (api) {
            case "rfm":
            case "html":
                code = "<html><head><title>" + api + " ad</title></head><body><a href='" + landing + "'>" + text + "</a>"
                        + ("rfm".equals(api) ? " <a href='mbsjs::event::bannerclick'>More</a>" : "") + "</body></html>";
                break;
            case "MRAID":
                code = mraidCreative(text, landing);
                break;
            case "RevvSmartTag":
                code = "<html><head><meta name='rtbcapi' content='MRAID'><meta name='cTyp' content='html'></head>"
                        + "<body><div id='rtbad'>" + mraidCreative(text, landing) + "</div></body></html>";
                break;
            default:
                return "{\"status\":\"no-ads\",\"reason\":\"no ad for " + api + "\"}";
        }
        return "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"" + api
                + "\",\"type\":\"html\",\"creativeCode\":\"" + jsonEscape(code) + "\"}]}";
    }

    private static String mraidCreative(String text, String landing) {
        return "<div onclick=\"mraid.expand()\">" + text + "</div>"
                + "<a href='#' onclick=\"mraid.open('" + landing + "');return false;\">Open</a>";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
