package paintcenter;

import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.AppletHost;

// PaintCenter as its host starts it from web/paintcenter.html.
public class PaintCenterTest {
  AppletHost m_host;
  PaintCenter m_pc;

  @Before
  public void start() throws Exception {
    m_host = new AppletHost("web/paintcenter.html");
    m_pc = (PaintCenter) m_host.m_applet;
    for (int i = 0; i < 400 && m_pc.m_showSplash; i++)
      Thread.sleep(50);
    assertFalse("loaded", m_pc.m_showSplash);
  }

  @After
  public void close() {
    m_host.dispose();
  }

  void send(int id, int x, int y) {
    m_pc.handleEvent(new Event(m_pc, 0, id, x, y, 0, 0));
  }

  void click(int button) {
    Rectangle r = m_pc.m_rcButton[button];
    send(Event.MOUSE_DOWN, r.x + r.width / 2, r.y + r.height / 2);
  }

  // the page as the engine draws it, in the applet's coordinates
  int[] page() {
    BufferedImage img = new BufferedImage(m_pc.m_w, m_pc.m_h, BufferedImage.TYPE_INT_ARGB);
    m_pc.m_dravaza.serverRedraw(img.getGraphics(), m_pc.m_coreRect);
    return img.getRGB(0, 0, m_pc.m_w, m_pc.m_h, null, 0, m_pc.m_w);
  }

  int at(int x, int y) {
    return page()[y * m_pc.m_w + x];
  }

  @Test
  public void dragOverThePagePaints() {
    int before = at(250, 175);
    send(Event.MOUSE_DOWN, 200, 150);
    send(Event.MOUSE_DRAG, 300, 200);
    assertNotEquals(before, at(250, 175));
    assertEquals(0xFF000000, at(250, 175));
    assertEquals(before, at(250, 190));
  }
}
