/*
 * Drives DravaZa through the same calls its client makes and checks the result by reading m_page
 * directly, a row-major W*H array of ARGB pixels. setUp writes four generated PNGs to a temporary
 * folder and hands their URLs to setResource. It then calls loadResources and init in that order
 * and keeps a copy of the resulting page. The test class is itself the IPSPClient, so its
 * callbacks record the last redraw rectangle, the undo hints and the submit status for the
 * assertions to check. Pen positions are given in page coordinates and shifted by (X, Y) into the
 * client's.
 */
package dravaza;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The engine as PaintCenter drives it, on a 40x30 page at (5, 7) in its client: a line art with a
// closed rectangle, a paper mask whose 4x4 top-left corner is not paper, a sheet of two 4x4 stickers.
public class DravaZaTest implements IPSPClient {
  static final int W = 40, H = 30, X = 5, Y = 7;
  static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();
  DravaZa m_eng;
  int[] m_initial;
  /**
   * Last rectangle the engine asked the client to redraw, in client coordinates.
   */
  Rectangle m_redrawn;
  int m_undoHints;
  int m_submitStatus = -1;
  String m_submitText;

  public void onProgress(String msg, int val, int max) {}
  public void onSubmitProgress(int val, String msg) { m_submitStatus = val; m_submitText = msg; }
  public void showStatus(String msg) {}
  public void clientRedraw(Image img, Rectangle r) { m_redrawn = r; }
  public boolean updateUI(int event) { m_undoHints += (event == IPSPServer.UI_HINT_UNDO) ? 1 : 0; return true; }

  URL image(String name, int w, int h, int[] pix) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, w, h, pix, 0, w);
    File f = m_dir.newFile(name);
    ImageIO.write(img, "png", f);
    return f.toURI().toURL();
  }

  @Before
  public void setUp() throws IOException {
    // The sticker sheet is 4 wide and 8 tall, so it holds two 4x4 stickers stacked; the texture is
    // one white pixel.
    int[] line = new int[W * H], mask = new int[W * H], st = new int[4 * 8], tex = { WHITE };
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++) {
        // A one-pixel outline with corners (10, 8) and (29, 21), which leaves an 18x12 interior
        // from (11, 9) to (28, 20).
        boolean border = (x == 10 || x == 29) && y >= 8 && y <= 21 || (y == 8 || y == 21) && x >= 10 && x <= 29;
        line[y * W + x] = border ? BLACK : WHITE;
        // Alpha 0 marks the 4x4 corner as off the paper; every other pixel is opaque white.
        mask[y * W + x] = (x < 4 && y < 4) ? 0 : WHITE;
      }
    for (int i = 0; i < st.length; i++)
      st[i] = (i < 16) ? ((i % 2 == 0) ? 0xFF0000FF : 0xFF00FF00) : 0xFFFFFF00;
    m_eng = new DravaZa(this, X, Y, W, H, true, true);
    m_eng.setResource(image("line.png", W, H, line), IPSPServer.LINE_ART);
    m_eng.setResource(image("mask.png", W, H, mask), IPSPServer.PAPER_MASK);
    m_eng.setResource(image("stickers.png", 4, 8, st), IPSPServer.STICKERS);
    m_eng.setResource(image("texture.png", 1, 1, tex), IPSPServer.TEXTURE);
    m_eng.loadResources();
    m_eng.init();
    // The page as init leaves it, which the eraser and erasePage are expected to give back.
    m_initial = m_eng.m_page.clone();
  }

  int at(int x, int y) {
    return m_eng.m_page[y * W + x];
  }

  // page coordinates to the client's
  void down(int x, int y) { m_eng.onPenDown(X + x, Y + y); }
  void drag(int x, int y) { m_eng.onPenDrag(X + x, Y + y); }

  /**
   * Colours found in the outline's interior, against which fill results are checked.
   */
  Set<Integer> insideShape() {
    Set<Integer> colors = new HashSet<>();
    for (int y = 9; y < 21; y++)
      for (int x = 11; x < 29; x++)
        colors.add(at(x, y));
    return colors;
  }

  // a white page taller than wide, filled from (1, 1)
  static int[] fillTall(int color, int modifier) {
    int[] tall = new int[4 * 9];
    Arrays.fill(tall, WHITE);
    // tall is both the fill's second argument and the returned array, so the assertions see what
    // the fill writes there; the first argument gets its own copy of the white page.
    new FloodFill(tall.clone(), tall, 4, 9).fill(1, 1, color, modifier);
    return tall;
  }

  @Test
  public void resourcesLoadWithoutTouchingThePainting() throws IOException {
    assertEquals(W, ((Image) m_eng.getResource(IPSPServer.PAPER_MASK, IPSPServer.IMAGE)).getWidth(null));
    // Pixel 0 lies in the mask's transparent corner, so PIXELS hands back ARGB with alpha 0 there.
    assertEquals(0, ((int[]) m_eng.getResource(IPSPServer.PAPER_MASK, IPSPServer.PIXELS))[0]);
    assertEquals("off the paper the page is transparent", 0, at(0, 0));
    assertEquals(BLACK, at(10, 8));
    down(20, 15);
    int[] painted = m_eng.m_page.clone();
    // Loading a different mask after painting must leave every painted pixel as it was.
    m_eng.setResource(image("help.png", W, H, new int[W * H]), IPSPServer.PAPER_MASK);
    m_eng.loadResources();
    assertArrayEquals(painted, m_eng.m_page);
    // A URL in the temporary folder that was never written, so loading fails and the message must
    // name it.
    URL missing = new URL(m_dir.getRoot().toURI().toURL(), "missing.gif");
    m_eng.setResource(missing, IPSPServer.LINE_ART);
    try {
      m_eng.loadResources();
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().contains(missing.toString()));
    }
  }

  @Test
  public void choosingToolsFollowsTheModeRules() {
    assertTrue(m_eng.inPaintMode() && m_eng.inPaintModifier());
    assertEquals(IPSPServer.DEF_COLOR, m_eng.getCurrStaticPenColor());
    // Each step checks one transition. A colour chosen while erasing returns to painting, and the
    // water modifier survives entering fill mode. Choosing a colour in fill mode resets the
    // modifier to paint but keeps fill. A sticker enters sticker mode, and both rainbow and a
    // brush switch back to painting.
    m_eng.setEraseMode();
    m_eng.setStaticPenColor(5);
    assertTrue(m_eng.inPaintMode());
    m_eng.setWaterModifier();
    m_eng.setFloodFillMode();
    assertTrue("fill with water", m_eng.inFloodFillMode() && m_eng.inWaterModifier());
    m_eng.setStaticPenColor(3);
    assertTrue(m_eng.inFloodFillMode() && m_eng.inPaintModifier());
    m_eng.setSticker(1);
    assertTrue(m_eng.inStickerMode());
    m_eng.setRainbowModifier();
    assertTrue(m_eng.inPaintMode() && m_eng.inRainbowModifier());
    m_eng.setFloodFillMode();
    m_eng.setStaticBrush(IPSPServer.CRAYON);
    assertTrue(m_eng.inPaintMode());
  }

  @Test
  public void brushStrokeColoursAlongItAndStaysOnThePaper() {
    m_eng.setStaticPenColor(3);
    m_eng.setStaticLine(IPSPServer.LINE_1);
    down(1, 2);
    drag(35, 2);
    assertEquals(RED, at(20, 2));
    assertEquals(RED, at(35, 2));
    assertEquals(WHITE, at(20, 5));
    // (1, 2) lies in the 4x4 corner, so it stays transparent although the stroke crossed it.
    assertEquals(0, at(1, 2));
    // Worked example: the LINE_1 dab reaches one pixel either side of the path, so it spans x 4
    // (where the paper starts) to 36 and y 1 to 3. That is 33x3, shifted by (X, Y).
    assertEquals(new Rectangle(X + 4, Y + 1, 33, 3), m_redrawn);
    m_eng.setStaticBrush(IPSPServer.LARGE_BRUSH);
    // A large brush pressed at row 27 must reach row 25, two pixels up, where LINE_1 reached only
    // one.
    down(20, 27);
    assertEquals("twice as wide", RED, at(20, 25));
  }

  @Test
  public void eraserGivesBackTheLineArt() {
    m_eng.setStaticLine(IPSPServer.LINE_6);
    // Row 8 is the outline's top edge, so this wide stroke covers black line-art pixels as well as
    // white ones.
    down(5, 8);
    drag(35, 8);
    assertNotEquals(WHITE, at(20, 5));
    m_eng.setEraseMode();
    down(5, 8);
    drag(35, 8);
    // Erasing along the same path must restore every pixel, line art included, to what init
    // produced.
    assertArrayEquals(m_initial, m_eng.m_page);
  }

  @Test
  public void fillStaysInsideTheShape() {
    m_eng.setFloodFillMode();
    m_eng.setStaticPenColor(3);
    down(20, 15);
    assertEquals(Set.of(RED), insideShape());
    // The black outline stops the fill, and the white outside at (5, 15) stays untouched.
    assertEquals(BLACK, at(10, 15));
    assertEquals(WHITE, at(5, 15));
    // The redraw covers exactly the interior: x 11 to 28 and y 9 to 20 give 18x12, offset by (X,
    // Y).
    assertEquals(new Rectangle(X + 11, Y + 9, 18, 12), m_redrawn);
    // On a 4x9 page with no outline, the fill must reach every pixel.
    for (int c : fillTall(RED, IPSPServer.PAINT_MODIFIER))
      assertEquals(RED, c);
  }

  @Test
  public void stickerFillTilesTheStickerAndStaysOnTop() {
    m_eng.setSticker(0);
    down(20, 15);
    for (int y = 9; y < 21; y++)
      for (int x = 11; x < 29; x++)
        assertEquals(((x % 2 == 0) ? 0xFF0000FF : 0xFF00FF00), at(x, y));
    m_eng.setStaticPenColor(3);
    m_eng.setStaticLine(IPSPServer.LINE_6);
    // After the sticker fill, a press with a red pen in paint mode must leave the sticker pixel at
    // (20, 15) on top.
    down(20, 15);
    assertEquals(0xFF0000FF, at(20, 15));
    assertEquals(RED, at(20, 5));
    m_eng.setEraseMode();
    down(20, 15);
    assertEquals("the eraser takes stickers off", WHITE, at(20, 15));
  }

  @Test
  public void rainbowChangesColourAlongTheStrokeAndInTheFill() {
    m_eng.setStaticPenColor(6);
    m_eng.setRainbowModifier();
    down(1, 26);
    drag(39, 26);
    assertNotEquals(at(5, 26), at(39, 26));
    m_eng.setFloodFillMode();
    down(20, 15);
    // A rainbow fill must produce more than one colour inside the outline.
    assertTrue(insideShape().size() > 1);
    for (int c : insideShape())
      assertEquals("the pen colour's saturation", 1f, Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null)[1], 0.01f);
  }

  @Test
  public void waterMixesThePenColourWithThePage() {
    m_eng.setFloodFillMode();
    m_eng.setStaticPenColor(3);
    // The interior is first filled red so that the water brush has a page colour to mix with.
    down(20, 15);
    m_eng.setStaticPenColor(7);
    // Water is set after the colour because choosing a colour resets the modifier to paint.
    m_eng.setWaterModifier();
    m_eng.setStaticBrush(IPSPServer.BRUSH);
    down(20, 15);
    // The expected value mixes 0xFF0000FF, which the test takes as pen colour 7, with the red
    // already at (20, 15).
    assertEquals(DravaZa.mix(0xFF0000FF, RED), at(20, 15));
    m_eng.setStaticPenColor(3);
    m_eng.setWaterModifier();
    m_eng.setFloodFillMode();
    // (5, 25) is below and left of the outline, so the water fill spreads over the white region
    // around it.
    down(5, 25);
    Set<Integer> outside = new HashSet<>();
    for (int y = 22; y < H; y++)
      outside.add(at(5, y));
    // Down column 5 from row 22 to the bottom, the water fill must vary and never leave plain red.
    assertTrue(outside.size() > 1 && !outside.contains(RED));
    // Index 8 * 4 + 3 is row 8, column 3, the last pixel of the 4x9 page.
    assertNotEquals("a page taller than wide fills to its foot", WHITE, fillTall(RED, IPSPServer.WATER_MODIFIER)[8 * 4 + 3]);
  }

  @Test
  public void typedKeysDrawAtThePenAndMoveOn() {
    m_eng.onPenMove(X + 2, Y + 28, false);
    // A newline draws nothing and leaves nothing to undo.
    m_eng.onKeyPress('\n');
    assertFalse(m_eng.canUndo());
    m_eng.onKeyPress('W');
    assertFalse(Arrays.equals(m_initial, m_eng.m_page));
    int x = m_eng.m_penX;
    assertTrue(x > 4);
    m_eng.onKeyPress('W');
    // Worked example: the pen starts at 2. If the first glyph leaves it at 12, it advanced 10, and
    // a second equal glyph moves it to 22, which is 2 * 12 - 2.
    assertEquals(2 * x - 2, m_eng.m_penX);
  }

  @Test
  public void undoTakesBackTheLastAction() {
    assertFalse(m_eng.canUndo());
    // A stroke, then a fill at (15, 12) inside the outline, make two actions.
    down(20, 15);
    drag(25, 15);
    int[] first = m_eng.m_page.clone();
    m_eng.setFloodFillMode();
    down(15, 12);
    assertTrue(m_eng.canUndo());
    // The client hears one undo hint across both actions and one more once undo is used.
    assertEquals(1, m_undoHints);
    m_eng.undo();
    assertArrayEquals(first, m_eng.m_page);
    // Only the last action is kept, so after one undo nothing more can be undone.
    assertFalse(m_eng.canUndo());
    assertEquals(2, m_undoHints);
    down(15, 12);
    m_eng.erasePage();
    assertFalse(m_eng.canUndo());
    assertArrayEquals(m_initial, m_eng.m_page);
  }

  @Test
  public void saveThenLoadGivesBackThePageInBothFormats() throws IOException {
    down(20, 15);
    int[] painted = m_eng.m_page.clone();
    // Each format is saved, the page erased and the file loaded back; the reload itself counts as
    // an undoable action.
    for (int fmt : new int[] { IPSPServer.IMAGE, IPSPServer.PIXELS }) {
      String f = new File(m_dir.getRoot(), "page" + fmt).getPath();
      m_eng.save(f, fmt);
      m_eng.erasePage();
      m_eng.load(f, fmt);
      assertArrayEquals(painted, m_eng.m_page);
      assertTrue(m_eng.canUndo());
    }
    File small = new File(m_dir.getRoot(), "small");
    // A PIXELS file whose header is one column narrower than the page, and a PNG one row shorter.
    // Loading either must throw IOException and leave the page as painted.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(small))) {
      out.writeInt(W - 1);
      out.writeInt(H);
    }
    ImageIO.write(new BufferedImage(W, H - 1, BufferedImage.TYPE_INT_ARGB), "png", new File(small + ".png"));
    for (String f : new String[] { small.getPath(), small + ".png" }) {
      try {
        m_eng.load(f, f.endsWith(".png") ? IPSPServer.IMAGE : IPSPServer.PIXELS);
        fail(f);
      } catch (IOException e) {
        assertArrayEquals(painted, m_eng.m_page);
      }
    }
  }

  @Test
  public void submitPagePostsThePageThroughMailer() throws Exception {
    down(20, 15);
    try (PostCatcher server = new PostCatcher()) {
      for (int type : new int[] { IPSPServer.BINARY, IPSPServer.BASE64 }) {
        // The email and resource-path arguments must come back as the email and resPath form
        // fields, and the image field must decode to the page.
        m_eng.submitPage("2026-12-11", type, "Ann", "7", "Oslo", "", "ann@example.org", "", "art/page0.gif", "", "host");
        assertEquals(IPSPServer.SUCCESS, m_submitStatus);
        Map<String, String> f = server.fields();
        assertEquals("ann@example.org", f.get("email"));
        assertEquals("art/page0.gif", f.get("resPath"));
        assertArrayEquals(m_eng.m_page, PostCatcher.pixels(f));
      }
      try {
        // Type 7 with every field empty must make the call throw IOException after reporting
        // FAILURE.
        m_eng.submitPage("", 7, "", "", "", "", "", "", "", "", "");
        fail();
      } catch (IOException e) {
        assertEquals(IPSPServer.FAILURE, m_submitStatus);
      }
    }
  }
}
