/*
 * Unlike a public HTTPS server, whose certificate the default trust store accepts, this one is
 * trusted only by sockets from trustingFactory, and it listens on a free loopback port that only
 * url reports; every request, whatever its method, gets the whole file or a 404.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the update server: an HTTPS static file server on loopback that serves the files of
 * one folder, under a self-signed certificate for localhost that the JDK's keytool makes at start.
 * It writes nothing of its own: the update manifest and the file it names are put in the folder.
 */
public final class HttpsFileServer implements Closeable {
  private static final String PASSWORD = "stand-in";
  private final HttpsServer server;
  private final KeyStore keys;

  public HttpsFileServer(Path folder) throws Exception {
    Path store = folder.resolveSibling(folder.getFileName() + ".p12");
    Files.deleteIfExists(store);
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", store.toString(),
        "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file, out);
        }
      }
      exchange.close();
    });
    server.start();
  }

  /** Sockets that trust this server's certificate and nothing else. */
  public SSLSocketFactory trustingFactory() throws Exception {
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    return tls.getSocketFactory();
  }

  public String url(String name) {
    return "https://localhost:" + server.getAddress().getPort() + "/" + name;
  }

  @Override public void close() {
    server.stop(0);
  }
}
