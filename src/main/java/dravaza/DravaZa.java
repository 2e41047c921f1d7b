/*
 * Paints on a page of w by h ARGB pixels for a client that sends pen and key events in its own
 * coordinates, which are shifted by (m_x, m_y) into page coordinates. Each pen down, key press and
 * load first copies the page into m_undo. The action then writes into m_page, and settle()
 * compares against that copy to put back pixels off the paper and, when stickers stay on top,
 * sticker pixels. It returns the changed rectangle for redraw() to hand to the client. The paper
 * mask and line art must be loaded before init() or erasePage(), which read them pixel by pixel.
 */
package dravaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.ImageIO;

// the paint engine: holds the page and paints on it for its client
public class DravaZa implements IPSPServer {
  /**
   * A paper-mask pixel equal to this value is on the paper; any other value is off it and never
   * changes.
   */
  static final int PAPER = 0xFFFFFFFF;
  /**
   * Indexed by m_line; stroke() uses half the width as its radius, doubled for the large brush, so
   * index 2 gives r 4, or 8 with the large brush.
   */
  static final int[] LINE_WIDTH = { 2, 4, 8, 12, 18, 26 };

  IPSPClient m_client;
  int m_x;
  int m_y;
  int m_w;
  int m_h;
  boolean m_stickersOnTop;
  /**
   * When false, snapshot() still copies the page, because settle() and the water modifier need the
   * copy, but undo is never offered.
   */
  boolean m_undoBuffer;

  /**
   * Indexed by resource id; m_loaded keeps the URL string last read, so loadResources() skips ids
   * whose URL has not changed.
   */
  URL[] m_url = new URL[ALL_RESOURCES];
  String[] m_loaded = new String[ALL_RESOURCES];
  BufferedImage[] m_img = new BufferedImage[ALL_RESOURCES];
  /**
   * ARGB pixels of each loaded image, row by row at the image's width; the paper mask and line art
   * are read with page indexes, so they must match the page's size.
   */
  int[][] m_pix = new int[ALL_RESOURCES][];

  /**
   * Row-major, pixel (x, y) at y * m_w + x, in page coordinates.
   */
  int[] m_page;
  /**
   * Also the baseline that settle() compares with and that the water modifier blends with, so it
   * must be taken before an action writes.
   */
  int[] m_undo; // the page before the last action
  /**
   * Cleared by erasing and loading; only settle() in sticker mode sets it.
   */
  boolean[] m_top; // the pixels that a sticker put down
  boolean[] m_undoTop;
  boolean m_canUndo;

  int m_mode;
  int m_modifier;
  /**
   * Index into DEF_PALETTE, not a colour.
   */
  int m_color;
  int m_brush;
  int m_line;
  int m_sticker;
  int m_penX; // pen position, page coordinates
  int m_penY;
  /**
   * True only from a pen down in paint or erase mode until pen up; onPenDrag() does nothing
   * otherwise.
   */
  boolean m_inStroke;
  /**
   * Rainbow hue, advanced along the stroke by 0.01 per pixel of length.
   */
  float m_hue;

  /**
   * The page buffers start all zero; init() fills the page with the line art.
   */
  public DravaZa(IPSPClient client, int x, int y, int w, int h, boolean stickersOnTop, boolean undoBuffer) {
    m_client = client;
    m_x = x;
    m_y = y;
    m_w = w;
    m_h = h;
    m_stickersOnTop = stickersOnTop;
    m_undoBuffer = undoBuffer;
    m_page = new int[w * h];
    m_undo = new int[w * h];
    m_top = new boolean[w * h];
    m_undoTop = new boolean[w * h];
  }

  public static Image createOffScreenBuffer(Component c, int w, int h) {
    return c.createImage(w, h);
  }

  /**
   * On failure or interrupt it only prints the name: the caller gets no signal, and pix keeps
   * whatever it held.
   */
  public static void grabPixels(String name, Image img, int x, int y, int w, int h, int[] pix, int off, int scansize) {
    PixelGrabber pg = new PixelGrabber(img, x, y, w, h, pix, off, scansize);
    try {
      if (pg.grabPixels())
        return;
    } catch (InterruptedException e) {}
    System.out.println("grabPixels failed: " + name);
  }

  public static void flush(Image img) {
    if (img != null)
      img.flush();
  }

  // resources
  public void setResource(URL url, int resid) {
    m_url[resid] = url;
  }

  /**
   * Stops at the first image that cannot be read, whether by an error or by ImageIO finding no
   * reader (null). Ids before it stay loaded and are skipped on the next call.
   */
  public void loadResources() throws IOException {
    for (int id = 0; id < ALL_RESOURCES; id++) {
      if (m_url[id] == null || m_url[id].toString().equals(m_loaded[id]))
        continue;
      BufferedImage img = null;
      try {
        img = ImageIO.read(m_url[id]);
      } catch (IOException e) {}
      if (img == null)
        throw new IOException("Can't load " + m_url[id]);
      m_img[id] = img;
      m_pix[id] = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
      m_loaded[id] = m_url[id].toString();
    }
  }

  /**
   * Any fmt other than IMAGE gives the int[] pixels; an id never loaded gives null.
   */
  public Object getResource(int resid, int fmt) {
    return (fmt == IMAGE) ? (Object) m_img[resid] : m_pix[resid];
  }

  public void init() {
    m_color = DEF_COLOR;
    m_line = DEF_LINE;
    m_brush = BRUSH;
    m_mode = PAINT_MODE;
    m_modifier = PAINT_MODIFIER;
    erasePage();
  }

  // the line art's pixel on the paper, nothing off it
  private int lineArt(int i) {
    return (m_pix[PAPER_MASK][i] == PAPER) ? m_pix[LINE_ART][i] : 0;
  }

  /**
   * Also drops the undo copy, so erasing cannot be undone.
   */
  public void erasePage() {
    for (int i = 0; i < m_page.length; i++)
      m_page[i] = lineArt(i);
    Arrays.fill(m_top, false);
    setCanUndo(false);
  }

  // state
  public void setStaticPenColor(int color) {
    // Picking a colour also resets the modifier to plain paint and leaves erase or sticker mode
    // for paint mode.
    m_color = color;
    setPaintModifier();
  }

  public int getCurrStaticPenColor() {
    return m_color;
  }

  public void setStaticBrush(int brush) {
    m_brush = brush;
    m_mode = PAINT_MODE;
  }

  public int getCurrStaticBrush() {
    return m_brush;
  }

  public void setStaticLine(int line) {
    m_line = line;
  }

  public int getCurrStaticLine() {
    return m_line;
  }

  public void setSticker(int n) {
    m_sticker = n;
    m_mode = STICKER_MODE;
  }

  public int getSticker() {
    return m_sticker;
  }

  public void setPaintMode() {
    m_mode = PAINT_MODE;
  }

  public void setEraseMode() {
    m_mode = ERASE_MODE;
  }

  public void setFloodFillMode() {
    m_mode = FLOOD_FILL_MODE;
  }

  public void setStickerMode() {
    m_mode = STICKER_MODE;
  }

  /**
   * Modifiers act on painting and flood fill, so choosing one from erase or sticker mode switches
   * to paint, while flood-fill mode stays.
   */
  private void setModifier(int modifier) {
    m_modifier = modifier;
    if (m_mode == ERASE_MODE || m_mode == STICKER_MODE)
      m_mode = PAINT_MODE;
  }

  public void setPaintModifier() {
    setModifier(PAINT_MODIFIER);
  }

  public void setRainbowModifier() {
    setModifier(RAINBOW_MODIFIER);
  }

  public void setWaterModifier() {
    setModifier(WATER_MODIFIER);
  }

  public boolean inPaintMode() {
    return m_mode == PAINT_MODE;
  }

  public boolean inEraseMode() {
    return m_mode == ERASE_MODE;
  }

  public boolean inFloodFillMode() {
    return m_mode == FLOOD_FILL_MODE;
  }

  public boolean inStickerMode() {
    return m_mode == STICKER_MODE;
  }

  public boolean inPaintModifier() {
    return m_modifier == PAINT_MODIFIER;
  }

  public boolean inRainbowModifier() {
    return m_modifier == RAINBOW_MODIFIER;
  }

  public boolean inWaterModifier() {
    return m_modifier == WATER_MODIFIER;
  }

  // undo, one level
  public boolean canUndo() {
    return m_canUndo;
  }

  /**
   * The client is told only when the value changes, so repeated snapshots send no extra updates.
   */
  private void setCanUndo(boolean can) {
    if (can == m_canUndo)
      return;
    m_canUndo = can;
    m_client.updateUI(UI_HINT_UNDO);
  }

  // keeps the page as it is before an action
  private void snapshot() {
    System.arraycopy(m_page, 0, m_undo, 0, m_page.length);
    System.arraycopy(m_top, 0, m_undoTop, 0, m_top.length);
    setCanUndo(m_undoBuffer);
  }

  /**
   * One level only: after undoing, canUndo() is false until the next action.
   */
  public void undo() {
    if (!m_canUndo)
      return;
    System.arraycopy(m_undo, 0, m_page, 0, m_page.length);
    System.arraycopy(m_undoTop, 0, m_top, 0, m_top.length);
    setCanUndo(false);
    redraw(new Rectangle(0, 0, m_w, m_h));
  }

  // actions
  public void onPenMove(int x, int y, boolean penIsDown) {
    m_penX = x - m_x;
    m_penY = y - m_y;
  }

  /**
   * The snapshot comes before any write, since stroke() and settle() read m_undo. Paint and erase
   * start a stroke with a single dot; other modes fill once.
   */
  public void onPenDown(int x, int y) {
    onPenMove(x, y, true);
    snapshot();
    m_inStroke = (m_mode == PAINT_MODE || m_mode == ERASE_MODE);
    if (m_inStroke) {
      int c = DEF_PALETTE[m_color];
      // RGBtoHSB takes 0–255 components; element 0 is the hue in 0..1.
      m_hue = Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null)[0];
      stroke(m_penX, m_penY, m_penX, m_penY);
      return;
    }
    FloodFill ff = new FloodFill(m_pix[PAPER_MASK], m_page, m_w, m_h);
    if (m_mode == STICKER_MODE) {
      // The sticker image is a strip of square stickers as wide as the image, so with a side of
      // 32, sticker 3 starts at pixel 3 * 32 * 32 = 3072.
      int side = m_img[STICKERS].getWidth();
      int[] st = new int[side * side];
      System.arraycopy(m_pix[STICKERS], m_sticker * side * side, st, 0, st.length);
      ff.fillSticker(m_penX, m_penY, st, side, side);
    } else {
      ff.fill(m_penX, m_penY, DEF_PALETTE[m_color], m_modifier);
    }
    // The whole page is settled, as the fill's extent is not known here.
    redraw(settle(new Rectangle(0, 0, m_w, m_h)));
  }

  public void onPenDrag(int x, int y) {
    if (!m_inStroke)
      return;
    // The stroke starts at the last pen position, so successive drags join into one continuous
    // line.
    int x0 = m_penX;
    int y0 = m_penY;
    onPenMove(x, y, true);
    stroke(x0, y0, m_penX, m_penY);
  }

  public void onPenUp(int x, int y) {
    onPenMove(x, y, false);
    m_inStroke = false;
  }

  // paints the line from (x0, y0) to (x1, y1), page coordinates
  private void stroke(int x0, int y0, int x1, int y1) {
    int r = LINE_WIDTH[m_line] * ((m_brush == LARGE_BRUSH) ? 2 : 1) / 2;
    Rectangle box = new Rectangle(Math.min(x0, x1) - r, Math.min(y0, y1) - r,
        Math.abs(x1 - x0) + 2 * r + 1, Math.abs(y1 - y0) + 2 * r + 1).intersection(new Rectangle(0, 0, m_w, m_h));
    int dx = x1 - x0;
    int dy = y1 - y0;
    int len2 = dx * dx + dy * dy;
    float len = (float) Math.sqrt(len2);
    int color = DEF_PALETTE[m_color] | 0xFF000000;
    for (int y = box.y; y < box.y + box.height; y++) {
      for (int x = box.x; x < box.x + box.width; x++) {
        // t is the clamped position of the nearest point along the segment; a zero-length segment
        // is a single dot, so t stays 0 instead of dividing by zero.
        float t = (len2 == 0) ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / (float) len2));
        float ex = x0 + t * dx - x;
        float ey = y0 + t * dy - y;
        if (ex * ex + ey * ey > r * r)
          continue;
        int i = y * m_w + x;
        if (m_modifier == RAINBOW_MODIFIER)
          color = Color.HSBtoRGB(m_hue + t * len * 0.01f, 1f, 1f);
        if (m_mode == ERASE_MODE) {
          // Erasing restores the line art and clears the sticker mark. settle() then sees no mark,
          // so erasing removes sticker pixels even when stickers stay on top.
          m_page[i] = lineArt(i);
          m_top[i] = false;
        } else if (m_brush != CRAYON || light(x, y)) {
          // Water blends with the page as it was at pen down, not the current page, so passing
          // twice within one stroke gives the same half-and-half.
          m_page[i] = (m_modifier == WATER_MODIFIER) ? mix(color, m_undo[i]) : color;
        }
      }
    }
    // Carries the hue over to the next segment, so the rainbow runs on without a jump.
    m_hue += len * 0.01f;
    redraw(settle(box));
  }

  // whether the crayon's texture, tiled over the page, is light at (x, y)
  private boolean light(int x, int y) {
    int tw = m_img[TEXTURE].getWidth();
    // Page coordinates are never negative, so the modulo tiles the texture from the top left.
    int p = m_pix[TEXTURE][(y % m_img[TEXTURE].getHeight()) * tw + x % tw];
    // The channel sum ranges from 0 to 765; mid grey 128, 128, 128 sums to 384 and counts as
    // light.
    return ((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF) >= 384;
  }

  // half the one colour, half the other
  static int mix(int a, int b) {
    // Each channel is halved and masked so no bit spills into the next channel; each half is at
    // most 127, so the sum cannot carry. 0xFF0000 and 0x0000FF give 0xFF7F007F; the low bits are
    // dropped, so results round down, and the result is always opaque.
    return 0xFF000000 | (((a >> 1) & 0x7F7F7F) + ((b >> 1) & 0x7F7F7F));
  }

  // Within r, puts back what the action may not change: the pixels off the paper, and a sticker's
  // when stickers stay on top; a sticker marks its pixels. Returns the part of r that changed.
  private Rectangle settle(Rectangle r) {
    // The bounds start inverted, so if nothing changed the width is negative and redraw() skips
    // the empty rectangle.
    int x0 = m_w;
    int y0 = m_h;
    int x1 = -1;
    int y1 = -1;
    for (int y = r.y; y < r.y + r.height; y++) {
      for (int x = r.x; x < r.x + r.width; x++) {
        int i = y * m_w + x;
        if (m_page[i] == m_undo[i])
          continue;
        if (m_pix[PAPER_MASK][i] != PAPER || (m_mode != STICKER_MODE && m_stickersOnTop && m_top[i])) {
          m_page[i] = m_undo[i];
          continue;
        }
        m_top[i] |= (m_mode == STICKER_MODE);
        x0 = Math.min(x0, x);
        y0 = Math.min(y0, y);
        x1 = Math.max(x1, x);
        y1 = Math.max(y1, y);
      }
    }
    return new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
  }

  /**
   * Control and undefined characters are ignored and take no snapshot.
   */
  public void onKeyPress(int key) {
    if (Character.isISOControl(key) || !Character.isDefined(key))
      return;
    snapshot();
    BufferedImage img = pageImage();
    Graphics g = img.getGraphics();
    g.setFont(new Font("helvetica", Font.BOLD, 10 + 4 * m_line));
    g.setColor(new Color(DEF_PALETTE[m_color]));
    String s = String.valueOf((char) key);
    // The pen is the text baseline; advancing it by the glyph's width lets successive keys type
    // along a line.
    g.drawString(s, m_penX, m_penY);
    m_penX += g.getFontMetrics().stringWidth(s);
    g.dispose();
    // Reading the image back puts the text into the page, where settle() masks it like any action.
    img.getRGB(0, 0, m_w, m_h, m_page, 0, m_w);
    redraw(settle(new Rectangle(0, 0, m_w, m_h)));
  }

  // drawing
  private Image image(Rectangle c) {
    // c is in client coordinates; the offset subtracts (m_x, m_y) to find its first page pixel,
    // and m_w is the scan width.
    return Toolkit.getDefaultToolkit().createImage(
        new MemoryImageSource(c.width, c.height, m_page, (c.y - m_y) * m_w + c.x - m_x, m_w));
  }

  // hands the client the page's rectangle r
  private void redraw(Rectangle r) {
    if (r.isEmpty())
      return;
    Rectangle c = new Rectangle(r.x + m_x, r.y + m_y, r.width, r.height);
    m_client.clientRedraw(image(c), c);
  }

  /**
   * r is in client coordinates and is clipped to where the page sits.
   */
  public void serverRedraw(Graphics g, Rectangle r) {
    Rectangle c = r.intersection(new Rectangle(m_x, m_y, m_w, m_h));
    if (!c.isEmpty())
      g.drawImage(image(c), c.x, c.y, null);
  }

  private BufferedImage pageImage() {
    BufferedImage img = new BufferedImage(m_w, m_h, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, m_w, m_h, m_page, 0, m_w);
    return img;
  }

  // export/load page
  public void save(String fname, int fmt) throws IOException {
    // Any fmt but IMAGE writes width, height, then every pixel as big-endian ints.
    if (fmt == IMAGE) {
      ImageIO.write(pageImage(), "png", new File(fname));
      return;
    }
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname)))) {
      out.writeInt(m_w);
      out.writeInt(m_h);
      for (int p : m_page)
        out.writeInt(p);
    }
  }

  public void load(String fname, int fmt) throws IOException {
    // The file is read fully into pix before the page is touched, so a wrong size or short file
    // leaves the page as it was.
    int[] pix = new int[m_page.length];
    IOException wrongSize = new IOException(fname + " is not a page of " + m_w + "x" + m_h);
    if (fmt == IMAGE) {
      BufferedImage img = ImageIO.read(new File(fname));
      if (img == null || img.getWidth() != m_w || img.getHeight() != m_h)
        throw wrongSize;
      img.getRGB(0, 0, m_w, m_h, pix, 0, m_w);
    } else {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)))) {
        if (in.readInt() != m_w || in.readInt() != m_h)
          throw wrongSize;
        for (int i = 0; i < pix.length; i++)
          pix[i] = in.readInt();
      }
    }
    // Loading can be undone; the loaded pixels bypass the paper mask, as settle() is not called.
    snapshot();
    System.arraycopy(pix, 0, m_page, 0, pix.length);
    Arrays.fill(m_top, false);
    redraw(new Rectangle(0, 0, m_w, m_h));
  }

  public void submitPage(String pageDate, int type, String name, String age, String city, String state, String email,
      String keywords, String resPath, String hintTxt, String host) throws IOException {
    m_client.onSubmitProgress(STATUS, "Sending the page...");
    // Builds a form-encoded body: the page as PNG, then the named fields.
    StringBuilder body = new StringBuilder("type=" + type + "&image=");
    try {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(pageImage(), "png", png);
      if (type == BASE64) {
        body.append(URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), StandardCharsets.UTF_8));
      } else if (type == BINARY) {
        // Each byte becomes %hh in lowercase hex: byte 0x89 (-119) gives "%89".
        for (byte b : png.toByteArray())
          body.append('%').append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      } else {
        throw new IOException("Unknown post format " + type);
      }
    } catch (IOException e) {
      // Encoding failures are reported to the client before being rethrown; an exception from the
      // mail() call below passes out without this report.
      m_client.onSubmitProgress(FAILURE, e.getMessage());
      throw e;
    }
    String[] fields = { "pageDate", pageDate, "name", name, "age", age, "city", city, "state", state, "email", email,
        "keywords", keywords, "resPath", resPath, "hintTxt", hintTxt, "host", host };
    for (int i = 0; i < fields.length; i += 2)
      body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
    new Mailer(name, age, city, state, email, body.toString()).mail();
    m_client.onSubmitProgress(SUCCESS, email);
  }
}
