/*
 * Runs the real applet inside AppletHost, feeds AWT events to handleEvent, and reads results from
 * its fields and from the engine's drawing. start waits for loading to finish before any test
 * runs. page draws the engine through serverRedraw into an applet-sized image, so pixels can be
 * checked in applet coordinates. After each test the host is disposed.
 */
package paintcenter;

import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import dravaza.PostCatcher;
import dravaza.DravaZa;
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
    // Polls up to 400 times at 50 ms, about 20 seconds, for the splash to go away.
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
    // Presses the centre of the button's rectangle.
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
    // The drag from (200, 150) to (300, 200) passes through its midpoint (250, 175), which must
    // turn black, while (250, 190), off the line, keeps its colour.
    send(Event.MOUSE_DOWN, 200, 150);
    send(Event.MOUSE_DRAG, 300, 200);
    assertNotEquals(before, at(250, 175));
    assertEquals(0xFF000000, at(250, 175));
    assertEquals(before, at(250, 190));
  }

  @Test
  public void rainbowButtonSelectsRainbowAndTurnsStaticAgain() {
    click(m_pc._rainbow);
    assertTrue(m_pc.m_dravaza.inRainbowModifier());
    assertEquals(PaintCenter.ACTIVE, m_pc.btnState[m_pc._rainbow]);
    // Choosing a colour turns the rainbow button back to STATIC.
    click(m_pc._color4);
    assertEquals(PaintCenter.STATIC, m_pc.btnState[m_pc._rainbow]);
  }

  @Test
  public void largeBrushButtonSelectsTheLargeBrush() {
    click(m_pc._largeBrush);
    assertEquals(DravaZa.LARGE_BRUSH, m_pc.m_dravaza.getCurrStaticBrush());
  }

  @Test
  public void typedKeyShowsOnThePage() {
    int[] before = page();
    // A key is drawn where the pen last moved, so the mouse is first moved onto the page.
    send(Event.MOUSE_MOVE, 300, 200);
    m_pc.handleEvent(new Event(m_pc, 0, Event.KEY_PRESS, 0, 0, 'K', 0));
    assertFalse(Arrays.equals(before, page()));
  }

  // dark pixels that the help shows in its rectangle
  int helpInk() {
    Rectangle r = m_pc.m_helpRect;
    int[] pix = new int[r.width * r.height];
    DravaZa.grabPixels("help", m_pc.m_offI, r.x, r.y, r.width, r.height, pix, 0, r.width);
    // Counts pixels whose low byte, the blue channel, is below 128.
    return (int) Arrays.stream(pix).filter(p -> (p & 0xFF) < 128).count();
  }

  @Test
  public void helpShowsEachButtonsTextAndScrollsTheInstructions() {
    click(m_pc._help);
    // With help on, clicking the eraser must show helpText2.
    click(m_pc._eraser);
    assertEquals(m_pc.getParameter("helpText2"), m_pc.m_helpStr);
    int ink = helpInk();
    assertTrue(ink > 0);
    click(m_pc._helpdn);
    assertEquals(m_pc.getParameter("helpText3"), m_pc.m_helpStr);
    assertNotEquals(ink, helpInk());
    click(m_pc._helpup);
    assertEquals(m_pc.getParameter("helpText2"), m_pc.m_helpStr);
    click(m_pc._print);
    // last is the first line at which the final lines of the print instructions fill the visible
    // area. Clicking down one more time than needed checks that scrolling stops there.
    int last = m_pc.m_printInst.length - m_pc.m_linesVis;
    assertTrue(last > 0);
    for (int i = 0; i <= last; i++)
      click(m_pc._helpdn);
    assertEquals(last, m_pc.m_currLine);
    assertTrue(helpInk() > 0);
    click(m_pc._helpexit);
    assertFalse(m_pc.m_helpMode);
  }

  @Test
  public void submitPostsThePaintingAndShowsTheResult() throws Exception {
    send(Event.MOUSE_DOWN, 200, 150);
    click(m_pc._submit);
    assertTrue(m_pc.m_tf.isVisible());
    m_pc.m_tf.setText("kid@example.org");
    try (PostCatcher server = new PostCatcher()) {
      // The first dialog button sends the painting, and the posted image must match the rendered
      // page's core rectangle pixel for pixel.
      click(m_pc._dlgBtn1);
      assertEquals(PaintCenter.SUBMIT_SUCCESS, m_pc.m_dialogType);
      assertTrue(m_pc.m_strDlgMesg.contains("kid@example.org"));
      Map<String, String> f = server.fields();
      assertEquals("kid@example.org", f.get("email"));
      int[] posted = PostCatcher.pixels(f);
      int[] page = page();
      Rectangle r = m_pc.m_coreRect;
      for (int y = 0; y < r.height; y++)
        for (int x = 0; x < r.width; x++)
          assertEquals(page[(r.y + y) * m_pc.m_w + r.x + x], posted[y * r.width + x]);
    }
    // The second button closes the dialog and hides the text field.
    click(m_pc._dlgBtn2);
    assertFalse(m_pc.m_dialog);
    assertFalse(m_pc.m_tf.isVisible());
  }
}
