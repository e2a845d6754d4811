/*
 * Stand-in for the mail manager's subscribe form, which these machines can't reach: a small
 * HTTP server on 127.0.0.1. It takes the form that DrawerActionBarActivity posts (groups[],
 * confirmationUrl, name, email, f_1) on /ccm/subscribe/index/form/FORM_ID, records the
 * subscription and answers with the confirmation page, which links to http://mailrelay.com, or
 * with an error page when the e-mail is missing. The app's URL stays as it is: point Java's
 * http.proxyHost and http.proxyPort at this server.
 *
 * Start it with: java stubs/mailmanager/MailManagerServer.java [port]   (8025 by default)
 */
package mailmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailManagerServer {

    private static final String FORM_PATH = "/ccm/subscribe/index/form/";

    private final HttpServer mServer;
    private final List<Map<String, String>> mSubscriptions = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public MailManagerServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(FORM_PATH, this::subscribe);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The subscriptions taken, each the posted form plus its form id. */
    public List<Map<String, String>> getSubscriptions() {
        return new ArrayList<>(mSubscriptions);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void subscribe(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        form.put("form", path.substring(path.lastIndexOf('/') + 1));

        int status;
        String page;
        String email = form.get("email");
        if (!"POST".equals(exchange.getRequestMethod()) || email == null || email.isEmpty()) {
            status = 400;
            page = "<html><body><h1>Subscription failed</h1><p>The e-mail address is missing.</p></body></html>";
        } else {
            mSubscriptions.add(form);
            System.out.println("subscribed: " + form);
            status = 200;
            page = "<html><body><h1>Thank you for subscribing</h1><p>Check " + escape(email)
                    + " to confirm your subscription.</p>"
                    + "<p><a href=\"http://mailrelay.com\">Mail manager</a></p></body></html>";
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        MailManagerServer server = new MailManagerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
        System.out.println("Mail manager stand-in on 127.0.0.1:" + server.getPort());
    }
}
