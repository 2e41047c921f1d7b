// Stand-in for the web browser's applet host, which no current Java has: it reads the page's
// <applet> and <param> tags, puts the applet in a window of the tag's size, and serves the
// applet's calls to its host. Run: java -cp target/classes stubs/AppletHost.java web/paintcenter.html
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost extends Frame implements AppletStub, AppletContext {
  final Map<String, String> m_params = new HashMap<>();
  final URL m_page;
  public final Applet m_applet;

  public AppletHost(String page) throws Exception {
    super("Paint Center");
    File file = new File(page);
    m_page = file.toURI().toURL();
    String html = Files.readString(file.toPath());
    Matcher tag = Pattern.compile("<applet\\s+code=\"([\\w.]+?)(\\.class)?\"\\s+width=\"(\\d+)\"\\s+height=\"(\\d+)\"").matcher(html);
    if (!tag.find())
      throw new IllegalArgumentException("No <applet code=... width=... height=...> tag in " + page);
    Matcher param = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(html);
    while (param.find())
      m_params.put(param.group(1).toLowerCase(), param.group(2));

    m_applet = (Applet) Class.forName(tag.group(1)).getDeclaredConstructor().newInstance();
    m_applet.setStub(this);
    m_applet.setSize(Integer.parseInt(tag.group(3)), Integer.parseInt(tag.group(4)));
    m_applet.init();
    m_applet.setPreferredSize(m_applet.getSize());
    add(m_applet);
    pack();
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        m_applet.stop();
        m_applet.destroy();
        System.exit(0);
      }
    });
    setVisible(true);
    m_applet.start();
  }

  public static void main(String[] args) throws Exception {
    new AppletHost(args[0]);
  }

  // AppletStub
  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return m_page;
  }

  public URL getCodeBase() {
    try {
      return new URL(m_page, ".");
    } catch (Exception e) {
      return m_page;
    }
  }

  public String getParameter(String name) {
    return m_params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  /**
   * Always null here, while a browser's applet context returns the applet of that name on the
   * page.
   */
  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singleton(m_applet));
  }

  public void showDocument(URL url) {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target) {
    // Only prints; a browser would show the document in the target frame.
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String status) {
    System.out.println("status: " + status);
  }

  /**
   * Streams are dropped here, so getStream always gives null, unlike a browser context, which
   * keeps them per key.
   */
  public void setStream(String key, InputStream stream) {}

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}
