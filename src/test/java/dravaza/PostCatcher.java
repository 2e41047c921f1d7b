/*
 * Runs a local HTTP server that captures the form bodies Mailer posts and decodes them for the
 * assertions. The constructor binds port 0 so the system picks a free port, registers
 * Mailer.CGISCRIPT, and points Java's HTTP proxy properties at that port. close stops the server
 * and clears those properties so that later connections go direct. Each request body is queued,
 * and fields() takes the next one, waiting up to 20 seconds.
 */
package dravaza;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

// The test's own contest server: Java's proxy setting brings Mailer's posts to it.
public class PostCatcher implements AutoCloseable {
  final HttpServer m_server;
  final BlockingQueue<String> m_bodies = new LinkedBlockingQueue<>();

  public PostCatcher() throws Exception {
    m_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    m_server.createContext(Mailer.CGISCRIPT, ex -> {
      // ISO-8859-1 maps each byte to exactly one char, so binary image data in the body survives
      // intact.
      m_bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
      // Length -1 answers 200 with no response body.
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    m_server.start();
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + m_server.getAddress().getPort());
  }

  // the next post's form fields
  public Map<String, String> fields() throws Exception {
    String body = m_bodies.poll(20, TimeUnit.SECONDS);
    Map<String, String> f = new HashMap<>();
    for (String kv : body.split("&"))
      f.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.ISO_8859_1));
    return f;
  }

  // the ARGB pixels of the posted image
  public static int[] pixels(Map<String, String> f) throws Exception {
    String image = f.get("image");
    // For BASE64 the image field is decoded text; otherwise its chars are the PNG bytes
    // themselves.
    byte[] png = f.get("type").equals("" + IPSPServer.BASE64) ? Base64.getDecoder().decode(image)
        : image.getBytes(StandardCharsets.ISO_8859_1);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  public void close() {
    m_server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }
}
