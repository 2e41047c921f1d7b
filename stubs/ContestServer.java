// Stand-in for the contest's submission server that dravaza.Mailer posts paintings to, on this
// machine only. It takes the form that DravaZa.submitPage posts, writes DIR/N.png with the painting
// and DIR/N.txt with the other fields, and answers one line naming the file.
// Run: java stubs/ContestServer.java PORT DIR, then start the applet with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT so that Mailer's post comes here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContestServer {
  static final String CGISCRIPT = "/cgi-bin/apps.dll/global/submit.dll"; // Mailer.CGISCRIPT
  static final int BASE64 = 1; // IPSPServer.BASE64

  public static void main(String[] args) throws IOException {
    File dir = new File(args[1]);
    dir.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext(CGISCRIPT, ex -> answer(ex, dir));
    server.start();
    System.out.println("Contest server stand-in on port " + args[0] + ", writing to " + dir);
  }

  static synchronized void answer(HttpExchange ex, File dir) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new LinkedHashMap<>();
    for (String kv : body.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0)
        fields.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
    }
    String image = fields.remove("image");
    String reply;
    int status = 200;
    if (!"POST".equals(ex.getRequestMethod()) || image == null || image.isEmpty()) {
      status = 400;
      reply = "No image in the submission.";
    } else {
      byte[] png = ("" + BASE64).equals(fields.get("type")) ? Base64.getMimeDecoder().decode(image)
          : image.getBytes(StandardCharsets.ISO_8859_1);
      int n = 1;
      while (new File(dir, n + ".png").exists())
        n++;
      Files.write(new File(dir, n + ".png").toPath(), png);
      StringBuilder txt = new StringBuilder();
      fields.forEach((k, v) -> txt.append(k).append(": ").append(v).append('\n'));
      Files.write(new File(dir, n + ".txt").toPath(), txt.toString().getBytes(StandardCharsets.ISO_8859_1));
      reply = "Saved " + n + ".png";
    }
    System.out.println(reply);
    byte[] out = (reply + "\n").getBytes(StandardCharsets.ISO_8859_1);
    ex.sendResponseHeaders(status, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }
}
