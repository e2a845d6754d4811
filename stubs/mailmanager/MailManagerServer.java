/*
 * Stand-in for the mail manager's subscribe form, which these machines can't reach: a small
 * HTTPS server on 127.0.0.1. It takes the form that DrawerActionBarActivity posts (groups[],
 * confirmationUrl, name, email, f_1) on /ccm/subscribe/index/form/FORM_ID, records the
 * subscription and answers with the confirmation page, which links to http://mailrelay.com, or
 * with an error page when the e-mail is missing. The app's URL stays as it is: the server also
 * serves as the proxy that tunnels it (CONNECT), so point Java's https.proxyHost and
 * https.proxyPort at it, and javax.net.ssl.trustStore at its key store (password "changeit"),
 * a certificate for mail-manager.example made with the JDK's keytool at each start.
 *
 * Start it with: java stubs/mailmanager/MailManagerServer.java [port]   (8025 by default)
 */
package mailmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MailManagerServer {

    private static final String FORM_PATH = "/ccm/subscribe/index/form/";

    public static final String KEY_STORE_PASSWORD = "changeit";

    private final File mKeyStore;
    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    private final List<Map<String, String>> mSubscriptions = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public MailManagerServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        mKeyStore = new File(System.getProperty("java.io.tmpdir"), "mail-manager.p12");
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(mKeyStore)));
        mServer.createContext(FORM_PATH, this::subscribe);
        mServer.start();
        mProxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    public int getPort() {
        return mProxy.getLocalPort();
    }

    /** The key store holding the server's certificate, to be trusted by the app. */
    public File getKeyStore() {
        return mKeyStore;
    }

    /** The subscriptions taken, each the posted form plus its form id. */
    public List<Map<String, String>> getSubscriptions() {
        return new ArrayList<>(mSubscriptions);
    }

    public void stop() {
        try {
            mProxy.close();
        } catch (IOException ignored) {
        }
        mServer.stop(0);
    }

    private static SSLContext sslContext(File keyStore) throws IOException, GeneralSecurityException, InterruptedException {
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "mail-manager", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=mail-manager.example", "-ext", "san=dns:mail-manager.example",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", KEY_STORE_PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the key store");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Each CONNECT is answered and its bytes piped both ways to the HTTPS server. */
    private void acceptTunnels() {
        while (!mProxy.isClosed()) {
            try {
                Socket client = mProxy.accept();
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c == -1) break;
                    head.append((char) c);
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                daemon(() -> pipe(client, server));
                daemon(() -> pipe(server, client));
            } catch (IOException e) {
                if (!mProxy.isClosed()) System.err.println("tunnel failed: " + e);
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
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

    public static void main(String[] args) throws Exception {
        MailManagerServer server = new MailManagerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
        System.out.println("Mail manager stand-in on 127.0.0.1:" + server.getPort() + "; run the app with"
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.getPort()
                + " -Djavax.net.ssl.trustStore=" + server.getKeyStore()
                + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD);
    }
}
