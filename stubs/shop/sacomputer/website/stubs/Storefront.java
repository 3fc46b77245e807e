/*
 * Stand-in for the shop's website, https://storefront.example/ (a server that can't be had here): a small
 * HTTPS file server on port 443 of this machine that serves one folder. The JVM resolves storefront.example
 * to 127.0.0.1 through -Djdk.net.hosts.file, and the PKCS12 store given as -Djavax.net.ssl.trustStore
 * holds the server's self-signed key entry, so it serves as both key store and trust store.
 */
package shop.sacomputer.website.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Storefront {
  private static HttpsServer server;
  private static volatile Path root;

  private Storefront() {}

  /** Serves the files under folder from now on, starting the server on the first call. */
  public static synchronized void serve(Path folder) throws Exception {
    root = folder.toAbsolutePath().normalize();
    if (server != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Storefront::answer);
    server.start();
  }

  private static void answer(HttpExchange exchange) throws IOException {
    Path base = root;
    Path file = base.resolve("." + exchange.getRequestURI().getPath()).normalize();
    boolean found = file.startsWith(base) && Files.isRegularFile(file);
    byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
    String name = file.getFileName() == null ? "" : file.getFileName().toString();
    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
      : name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "application/octet-stream");
    exchange.sendResponseHeaders(found ? 200 : 404, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
