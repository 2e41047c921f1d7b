/*
 * Runs a painting applet that reads its layout, button rectangles, page list and texts from applet
 * parameters in init, then loads artwork and a DravaZa drawing core on a background thread in run.
 * Mouse and key events go either to buttons, found by testing the parameter rectangles, or to the
 * DravaZa core as pen input on the page area. All screen output passes through an offscreen image.
 * redraw rebuilds a rectangle from m_pixInterface, where zero marks paintable canvas, adds help
 * text, core drawing or a dialog on top, and copies the result to the screen. Two overlay modes,
 * help and a modal dialog, share the page area and block pen input while they are active.
 */
package paintcenter;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import dravaza.IPSPClient;
import dravaza.DravaZa;

/**
 * Keeps all interface state in package-visible fields shared by the loader thread and the event
 * methods. run must finish before event handling makes sense, and m_showSplash enforces this by
 * swallowing events until then.
 */
public class PaintCenter extends Applet implements Runnable, IPSPClient {

  // parameter variables
  boolean VERBOSE = false;
  /**
   * INITMSG switches the loading progress text from percentage strings to step names; a positive
   * "debug" parameter turns it on together with VERBOSE.
   */
  boolean INITMSG = false;
  String debugMode;
  DravaZa m_dravaza;
  String[] m_helpText;
  String[] m_hintText;

  /**
   * Button indexes. Each constant selects a slot in m_rcButton, btnState, the image and pixel
   * arrays and m_helpText, so parameter "buttonN" belongs to the constant with value N. Colour,
   * brush, line and sticker groups are consecutive, which lets onButtonPressed turn an index into
   * a zero-based choice by subtracting the first constant of its group.
   */
  final int _water = 0;
  final int _undo = 1;
  final int _eraser = 2;
  final int _paintcan = 3;
  final int _color1 = 4;
  final int _color2 = 5;
  final int _color3 = 6;
  final int _color4 = 7;
  final int _color5 = 8;
  final int _color6 = 9;
  final int _color7 = 10;
  final int _color8 = 11;
  final int _color9 = 12;
  final int _color10 = 13;
  final int _color11 = 14;
  final int _color12 = 15;
  final int _brush = 16;
  final int _crayon = 17;
  final int _largeBrush = 18;
  final int _line1 = 19;
  final int _line2 = 20;
  final int _line3 = 21;
  final int _line4 = 22;
  final int _line5 = 23;
  final int _line6 = 24;
  final int _clear = 25;
  final int _blank = 26;
  final int _nextPage = 27;
  final int _help = 28;
  final int _back = 29;
  final int _sticker1 = 30;
  final int _sticker2 = 31;
  final int _sticker3 = 32;
  final int _sticker4 = 33;
  final int _sticker5 = 34;
  final int _sticker6 = 35;
  final int _sticker7 = 36;
  final int _sticker8 = 37;
  final int _sticker9 = 38;
  final int _helpexit = 39;
  final int _helpup = 40;
  final int _helpdn = 41;
  final int _dlgBtn1 = 42;
  final int _dlgBtn2 = 43;
  final int _dlgBtn3 = 44;
  final int _mail = 45;
  final int _print = 46;
  final int _trouble = 47;
  final int _submit = 48;
  final int _rainbow = 49;
  /**
   * Highest sticker button index; loops over the regular buttons run from 0 up to this value, and
   * help navigation wraps at it.
   */
  int _laststicker = _sticker9;
  /**
   * Capacity of m_rcButton and m_helpText; button and help parameters are read into arrays of this
   * length.
   */
  int _totalrects = 54;

  String m_strSmtpServer;
  String m_strHttpServer;
  int m_intHttpPort;
  String m_strBackURL = "./";
  String m_strBackTarget = "_self";

  String m_strClear =
    "Are you sure you want to clear the work area? You will lose your current painting.";
  String m_strBlank =
    "Are you sure you want to clear the work area? You will lose your current painting.";
  String m_strNext =
    "Are you sure you want to change the page? You will lose your current painting.";
  String m_strClearC = "Clear This Page?";
  String m_strBlankC = "Go To Blank Page?";
  String m_strNextC = "Change The Page?";
  String m_strYes = "Yes";
  String m_strNo = "No";
  String m_strLoaded = "Have Fun!";
  String m_strProgMsg = "Please wait while Paint Center loads...";

  String undo_au="audio/undo.au";
  String color_au="audio/color.au";
  String main_au="audio/main.au";
  String rainbow_au="audio/rainbow.au";

  /**
   * Button display states kept in btnState; the last three also serve as the flag argument of
   * scaleSticker. INACTIVE matches none of the others, so the next setStatic, setActive or setRoll
   * always pastes pixels.
   */
  static final int INACTIVE = -1;
  static final int STATIC = 0;
  static final int ACTIVE = 1;
  static final int ROLL = 2;

  /**
   * Button rectangles in applet coordinates, read from the "buttonN" parameters; slots that are
   * never given stay null.
   */
  Rectangle [] m_rcButton;
  int [] btnState;
  Image [] imgStat;
  Image [] imgAct;
  Image [] imgRoll;
  /**
   * Per-button pixel copies for each state, width times height ints in row order, which copyBits
   * pastes into m_pixInterface.
   */
  int [][] pixAct;
  int [][] pixStat;
  int [][] pixRoll;

  boolean m_btnNow;
  boolean m_false = false;
  boolean m_true = true;

  String [] m_strPaperMask;
  String [] m_strLineArt;
  String m_strMasterInterface = "art/background.gif";
  String m_strStickers = "art/stickers.gif";
  String m_strTexture = "art/crayontexture.gif";
  String m_strSplash = "art/title.gif";
  String m_strHelpBanner = "art/help.gif";
  String m_strHelpMask = "art/helpmask.gif";
  String m_strDialogBox = "art/adlg.gif";
  String m_strDialogBtn = "art/abtn.gif";

  URL m_urlLineArt;
  URL m_urlBlankPage;
  URL m_urlPaperMask;
  URL m_urlTexture;
  URL m_urlStickers;
  URL m_urlHelpMask;

  Image m_imgMasterInterface;
  Image m_imgStickers;
  Image m_imgPaperMask;
  Image m_imgSplash;
  Image m_imgHelpBanner;
  Image m_imgHelpMask;
  Image m_imgDialogBox;
  Image m_imgDialogBtn;

  /**
   * Grabbed master image, m_w wide and 3*m_h tall. Rows 0 to m_h-1 hold the active look, the next
   * m_h rows the rollover look, and the last m_h rows the static look of the whole interface.
   */
  int [] m_pixMasterInterface;
  /**
   * Current composed screen pixels, m_w*m_h in row order; a value of exactly 0 marks a paintable
   * canvas pixel, which makeInterface sets and isCanvas tests.
   */
  int [] m_pixInterface;
  int [] m_pixPaperMask;
  int [] m_pixStickers;
  int [] m_pixSticker;

  /**
   * ARGB colours; the hexadecimal parameters "bkgColor" and "txtColor" can override the first two.
   */
  int m_bkgColor = 0xffffffff;
  int m_txtColor = 0xff000000;
  int m_prgColor = 0xff0000ff;

  int m_w;
  int m_h;
  int m_wStickers;
  int m_hStickers;
  int m_wSticker;
  int m_hSticker;
  int m_nButtons;
  int m_nStickers;
  int m_xPage;
  int m_yPage;
  int m_wPage;
  int m_hPage;

  /**
   * Sticker selection: m_stickerNum is the visible slot, m_stickerPage the page of visible
   * stickers, and m_currSticker the resulting index into the whole sheet that is passed to
   * m_dravaza.
   */
  int m_currSticker = 0;
  int m_nVisStickers = 0;
  int m_nStickerPages = 0;
  int m_stickerNum = 0;
  int m_stickerPage = 0;
  /**
   * Button currently drawn in its rollover look by onMouseMove, or -1 for none. It is kept so the
   * same button is not redrawn on every move and so the old one can be restored.
   */
  int m_prevRollButton = -1;

  /**
   * Enclosing Frame, found once by setAWTCursor and reused for every cursor change.
   */
  Object m_frame;

  /**
   * While true, paint shows the splash and progress text and handleEvent swallows all input; run
   * clears it when loading is done.
   */
  boolean m_showSplash = false;
  long m_tSplash;
  Graphics m_offG;
  Image m_offI;
  MediaTracker m_mt;

  Rectangle m_bndRect;
  Rectangle m_coreRect;
  Rectangle m_dlgRect;
  Rectangle m_helpRect;
  /**
   * One rectangle per painting from "safeRectN", falling back to the page rectangle when the
   * parameter is missing.
   */
  Rectangle [] m_safeCoreRect;

  String m_progressMesg;
  int m_itemNum;
  int m_totalItems;

  /**
   * Values of m_helpState: HELP_BTNS shows per-button help text, and the other two scroll the
   * wrapped print or save instructions.
   */
  static final int HELP_BTNS = 0;
  static final int HELP_PRINT = 1;
  static final int HELP_SEND = 2;

  boolean m_helpMode = false;
  int m_helpState;
  int m_currLine;
  int m_linesVis;
  String m_printStr = "Print String";
  String m_saveStr = "Save String";
  /**
   * Wrapped lines of m_printStr and m_saveStr, built in run and scrolled through m_currLine.
   */
  String [] m_printInst;
  String [] m_saveInst;
  String m_helpStr = "Help String";
  /**
   * Button whose help text is shown; help up and down step from this index.
   */
  int m_helpButton = -1;

  /**
   * Dialog kinds held in m_dialogType. SUBMIT_STATUS, SUBMIT_SUCCESS and SUBMIT_FAILURE must stay
   * consecutive, because setDialogType subtracts SUBMIT_STATUS to index its caption and message
   * arrays.
   */
  static final int ERASE = 0;
  static final int SUBMIT = 1;
  static final int SUBMIT_GETINFO = 2;
  static final int SUBMIT_STATUS = 3;
  static final int SUBMIT_SUCCESS = 4;
  static final int SUBMIT_FAILURE = 5;
  static final int BLANK_PAINTING = 6;
  static final int NEXT_PAINTING = 7;

  boolean m_dialog = false;
  int m_dialogType;
  String m_strDlgCaption;
  String m_strDlgMesg;
  String m_strDlgBtn1;
  String m_strDlgBtn2;
  String m_strDlgBtn3;

  Font m_fnt;
  Font m_fnt2;
  Font m_fntProgress;
  Font m_fntTitleBar;

  FontMetrics m_fm;
  FontMetrics m_fm2;
  FontMetrics m_fmProgress;
  FontMetrics m_fmTitleBar;

  Thread m_motor;
  boolean m_initError;
  /**
   * Per-button flags set by setActive, setStatic and setRoll during one redrawButtons call, so
   * only those rectangles are repainted.
   */
  boolean [] m_chgBtn;
  Image m_imgPatch;
  long m_tRestart;
  int m_currPainting;
  int m_numPaintings;
  int m_numStickers;
  boolean m_hasBack;
  boolean m_hasSubmit;
  /**
   * True when the "browser" parameter is missing or equals "NS". redraw then zeroes the patch's
   * first pixel while the patch image is built and restores it afterwards.
   */
  boolean m_ns;
  /**
   * True unless the "optimize" parameter is positive. When it is false, redraw may skip copying
   * interface pixels for rectangles whose corner values add up to zero.
   */
  boolean m_drawAll = true;
  boolean m_stickersOnTop = true;
  /**
   * Set only when a press lands on the page with no button under it, so drags that start on a
   * button or outside the page never reach the pen.
   */
  boolean m_dragOk = false;

  /**
   * Single text field for the e-mail address. It is added to the applet on the first submit dialog
   * and shown only while that dialog is open.
   */
  TextField m_tf = new TextField("");

  /**
   * Copies a region drawn elsewhere into the offscreen buffer and then onto the screen, both
   * clipped to rc so the rest of the display stays as it is. img is drawn with its top-left corner
   * at rc's corner. A fresh Graphics is taken each time because clipRect only narrows the current
   * clip, so a reused context would keep earlier clips.
   */
  public void clientRedraw(Image img, Rectangle rc) {
    if (VERBOSE)
      System.out.println("clientRedraw rc=" + rc);

    m_offG = m_offI.getGraphics();
    m_offG.clipRect(rc.x, rc.y, rc.width, rc.height);
    m_offG.drawImage(img, rc.x, rc.y, null);

    Graphics g = getGraphics();
    g.clipRect(rc.x, rc.y, rc.width, rc.height);
    g.drawImage(m_offI, 0, 0, null);
  }

  /**
   * Pastes a button's pixel block into m_pixInterface one row at a time, since the block is packed
   * at the button width while interface rows are m_w apart. For a 3-pixel-wide button at (10,5)
   * with m_w 100, the rows go to offsets 510, 610, 710 and so on. bits must hold at least
   * width*height values.
   */
  private void copyBits(int [] bits, int i) {
    int nDst = m_rcButton[i].x + m_rcButton[i].y * m_w;
    int nSrc = 0;

    for (int y = 0; y < m_rcButton[i].height; y++) {
      System.arraycopy(bits, nSrc, m_pixInterface, nDst, m_rcButton[i].width);
      nSrc += m_rcButton[i].width;
      nDst += m_w;
    }
  }

  /**
   * Builds the three state images of sticker button nbtn from sticker ns of the sheet. The sheet
   * is numbered down each column first, so in a sheet three stickers tall, ns 4 gives row 4 % 3 =
   * 1 and column 4 / 3 = 1. The state is reset to INACTIVE so the next setStatic or setActive
   * pastes the new pixels even if the state itself did not change.
   */
  private void createStickerBtn(int ns, int nbtn) {
    int w = m_rcButton[nbtn].width;
    int h = m_rcButton[nbtn].height;
    btnState[nbtn] = INACTIVE;

    int stickersDown = m_hStickers / m_hSticker;
    int row = ns % stickersDown;
    int col = ns / stickersDown;
    int ns0x = m_wSticker * col;
    int ns0y = m_hSticker * row;

    // Cuts the sticker cell out of the sheet row by row; sheet rows are m_wStickers apart and cell
    // rows m_wSticker apart.
    int[] sticker0 = new int[m_wSticker * m_hSticker];
    int nDst = 0;
    int nSrc = ns0x + ns0y * m_wStickers;
    for (int y = 0; y < m_hSticker; y++) {
      System.arraycopy(m_pixStickers, nSrc, sticker0, nDst, m_wSticker);
      nSrc += m_wStickers;
      nDst += m_wSticker;
    }

    // The buffers match the button rectangle, not the sticker cell; scaleSticker fits the cell
    // into them.
    pixStat[nbtn] = new int[w * h];
    pixAct[nbtn] = new int[w * h];
    pixRoll[nbtn] = new int[w * h];


    scaleSticker(pixStat[nbtn], w, h, sticker0, m_wSticker, m_hSticker, STATIC);
    imgStat[nbtn] =
      createImage(new MemoryImageSource(w, h, pixStat[nbtn], 0, w));

    scaleSticker(pixAct[nbtn], w, h, sticker0, m_wSticker, m_hSticker, ACTIVE);
    imgAct[nbtn] =
      createImage(new MemoryImageSource(w, h, pixAct[nbtn], 0, w));

    scaleSticker(pixRoll[nbtn], w, h, sticker0, m_wSticker, m_hSticker, ROLL);
    imgRoll[nbtn] =
      createImage(new MemoryImageSource(w, h, pixRoll[nbtn], 0, w));
  }

  /**
   * drawActive, drawRoll and drawStatic paint straight to the screen and leave m_pixInterface and
   * the offscreen buffer untouched, so the next redraw of that area shows whatever m_pixInterface
   * holds.
   */
  public void drawActive(int n) {
    Graphics g = getGraphics();
    g.drawImage(imgAct[n], m_rcButton[n].x, m_rcButton[n].y, null);
  }

  /**
   * Paints the current dialog into g: the background image, a yellow caption centred in the title
   * bar, the message wrapped into a 190 by 60 box, and a button image with a centred label for
   * each non-null button caption. Button positions come from the _dlgBtn rectangles, so those
   * parameters must be set for any dialog to show its buttons.
   */
  public void drawDialogBox(Graphics g) {
    int titleY = 16;
    int textXInset = 15;
    int textYInset = 40;
    int textXDim = 190;
    int textYDim = 60;
    // The e-mail field is visible only for the submit question; every other dialog hides it.
    m_tf.show(m_dialogType == SUBMIT);
    g.drawImage(m_imgDialogBox, m_dlgRect.x, m_dlgRect.y, null);

    if (m_strDlgCaption != null) {
      g.setColor(Color.yellow);
      // The caption width is measured with the title font so the caption can be centred on half
      // the dialog width.
      int x = m_fmTitleBar.stringWidth(m_strDlgCaption);
      g.setFont(m_fntTitleBar);
      g.drawString(m_strDlgCaption,
                   m_dlgRect.x + m_dlgRect.width / 2 - x / 2,
          m_dlgRect.y + titleY + m_fm.getAscent() / 2);
    }

    if (m_strDlgMesg != null) {
      g.setColor(Color.black);
      // The message box starts one text line plus 40 pixels below the dialog top. getLines fits as
      // many lines as the box height allows and drops the rest.
      Rectangle textRC = new Rectangle(m_dlgRect.x + textXInset,
                                       m_dlgRect.y + m_fm.getHeight() + textYInset,
                                       textXDim, textYDim);
      String[] text = getLines(m_strDlgMesg, m_fm, textRC);
      g.setFont(m_fnt);
      for (int i = 0; i < text.length; i++)
        if (text[i] != null) {
          g.drawString(text[i], textRC.x, textRC.y + i * m_fm.getHeight());
        }
    }

    // Labels are centred: x adds half the spare width, and the baseline is placed so the ascent
    // sits in the middle of the button height.
    if (m_strDlgBtn1 != null) {
      g.drawImage(m_imgDialogBtn, m_rcButton[_dlgBtn1].x,
                  m_rcButton[_dlgBtn1].y, null);
      int btnX = m_fm.stringWidth(m_strDlgBtn1);
      g.setFont(m_fnt);
      g.drawString(m_strDlgBtn1,
                   m_rcButton[_dlgBtn1].x + ( (m_rcButton[_dlgBtn1].width - btnX)) / 2,
                   m_rcButton[_dlgBtn1].y +
                   ( (m_rcButton[_dlgBtn1].height + m_fm.getAscent())) / 2);
    }

    if (m_strDlgBtn2 != null) {
      g.drawImage(m_imgDialogBtn, m_rcButton[_dlgBtn2].x,
                  m_rcButton[_dlgBtn2].y, null);
      int btnX = m_fm.stringWidth(m_strDlgBtn2);
      g.setFont(m_fnt);
      g.drawString(m_strDlgBtn2,
                   m_rcButton[_dlgBtn2].x + ( (m_rcButton[_dlgBtn2].width - btnX)) / 2,
                   m_rcButton[_dlgBtn2].y +
                   ( (m_rcButton[_dlgBtn2].height + m_fm.getAscent())) / 2);
    }

    if (m_strDlgBtn3 != null) {
      g.drawImage(m_imgDialogBtn, m_rcButton[_dlgBtn3].x,
                  m_rcButton[_dlgBtn3].y, null);
      int btnX = m_fm.stringWidth(m_strDlgBtn3);
      g.setFont(m_fnt);
      g.drawString(m_strDlgBtn3,
              m_rcButton[_dlgBtn3].x + ( (m_rcButton[_dlgBtn3].width - btnX)) / 2,
                   m_rcButton[_dlgBtn3].y +
                   ( (m_rcButton[_dlgBtn3].height + m_fm.getAscent())) / 2);
    }
  }

  public void drawRoll(int n) {
    Graphics g = getGraphics();
    g.drawImage(imgRoll[n], m_rcButton[n].x, m_rcButton[n].y, null);
  }

  public void drawStatic(int n) {
    Graphics g = getGraphics();
    g.drawImage(imgStat[n], m_rcButton[n].x, m_rcButton[n].y, null);
  }

  /**
   * Returns the "helpTextN" parameter for button n, or an empty string when it was not given.
   */
  public String getHelpText(int n) {
    return m_helpText[n];
  }

  /**
   * Loads an image, waits for it to finish, then copies its pixels into a new in-memory image, so
   * later width, height and pixel reads do not depend on asynchronous loading. Returns null when
   * the base getImage does; interruptions and grab errors are caught and ignored.
   */
  public Image getImage(URL url) {
    Image img = null;

    if ( (img = super.getImage(url)) == null)
      return null;

    MediaTracker mt = new MediaTracker(this);
    mt.addImage(img, 0);
    try {
      mt.waitForID(0);
    }
    catch (InterruptedException err) {}
    int w = img.getWidth(this);
    int h = img.getHeight(this);
    int[] pix = new int[w * h];
    PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
    try {
      pg.grabPixels();
    }
    catch (Exception err) {}
    img = createImage(new MemoryImageSource(w, h, pix, 0, w));
    return img;
  }

  /**
   * Resolves name against url; a malformed combination yields null instead of an exception.
   */
  public Image getImage(URL url, String name) {
    try {
      return getImage(new URL(url, name));
    }
    catch (MalformedURLException e) {
      return (null);
    }
  }

  /**
   * Reads an integer parameter in the given radix, for example radix 16 for the colour parameters.
   * A missing parameter gives def, while malformed text throws NumberFormatException, which
   * readParameters turns into a false result.
   */
  private int getInt(String name, int radix, int def) {
    String val = getParameter(name);
    return (val != null) ? Integer.parseInt(val, radix) : def;
  }

  /**
   * Word-wraps str into at most iRows lines no wider than dx pixels. Characters are added until
   * the width reaches dx, a newline or the end. If a space was seen and text remains, the line is
   * cut just after the last space. With 6-pixel characters, dx 30 and "ab cd ef", the first pass
   * stops after "ab cd" and backs up to "ab ", and the second pass returns "cd ef". str must not
   * be empty, since its first character is read before any length check.
   */
  private String[] getLines(String str, FontMetrics fm, int dx, int iRows) {
    int debug = 0;
    if (debug != 0)
      System.out.println("==========================maxWidth/numLines="
                         + str + "/" + dx + "/" + iRows);
    // The result starts with iRows slots and is trimmed below to the lines actually produced; text
    // beyond iRows lines is dropped.
    String[] line = new String[iRows];
    int iLines = 0;
    int strWidth = 0;
    int j = 0;
    char ch = 0;
    int ich;
    int lastSpace = -1;

    while (iLines < line.length) {
      // Width is tested before each character is added, so the character that reaches or passes dx
      // still becomes part of the candidate line.
      while (strWidth < dx) {
        ch = str.charAt(j);
        ich = ch;
        strWidth += fm.charWidth(ch);
        if (debug != 0)
          System.out.println("ch/ich/width/maxWidth=" + ch + "/-" + ich + "-/" +
                             strWidth + "/" + dx);
        if (ch == ' ') {
          lastSpace = j;
          if (debug != 0)
            System.out.println("..lastspace=" + lastSpace);
        }
        j++;
        if (debug != 0)
          System.out.println("..cntr=" + j);
        // A newline ends the line at once and discards any earlier break point; j already points
        // past it.
        if (ch == '\n') {
          lastSpace = -1;
          if (debug != 0)
            System.out.println("..ch==\\n");
          break;
        }
        if (j == str.length()) {
          if (debug != 0)
            System.out.println("..cntr==strlen");
          break;
        }
      }
      // Backing up to the last space is skipped when the whole remainder fit, so the final line
      // keeps all its text.
      if ( (lastSpace != -1) && (j != str.length())) {
        j = lastSpace + 1;
        lastSpace = -1;
      }
      String st = str.substring(0, j);
      // Only the line's last character can be a newline here, so removing one character strips it.
      if (st.indexOf("\n") == -1) {
        line[iLines++] = st;
      }
      else {
        line[iLines++] = st.substring(0, st.length() - 1);
      }
      if (j == str.length())
        break;
      if (debug != 0)
        System.out.println("line=[" + line[iLines - 1] + "]");
      // The consumed text is cut off and the counters are reset, so each outer pass works on the
      // remainder from index 0.
      str = str.substring(j);
      j = 0;
      strWidth = 0;
    }

    // Trims the unused slots so callers can use length as the line count.
    if (iLines != line.length) {
      String[] lineTemp = new String[iLines];
      System.arraycopy(line, 0, lineTemp, 0, iLines);
      line = lineTemp;
    }
    if (debug != 0)
      System.out.println("==========================");
    return line;
  }

  /**
   * The row count is the rectangle height divided by the line height; for example 60 / 13 gives 4
   * rows.
   */
  private String[] getLines(String text, FontMetrics fm, Rectangle rc) {
    return getLines(text, fm, rc.width, rc.height / fm.getHeight());
  }

  /**
   * Waits in turn for each MediaTracker id from min to max, then reports any load error in the
   * status bar and the splash progress line. An interrupt is reported and the loop moves on to the
   * next id.
   */
  private void getMedia(int min, int max) {
    for (int i = min; i <= max; i++) {
      try {
        m_mt.waitForID(i);
      }
      catch (InterruptedException ex) {
        showStatus("The loading process was interrupted.");
        System.out.println("The loading process was interrupted.");
      }
    }
    if (m_mt.isErrorAny()) {
      showStatus("Error loading images! -- Try to reload ");
      progressMesg("Error loading images! -- Try to reload ");
    }
  }

  /**
   * Parses a parameter of the form "a,b,c,d" into Rectangle(a,b,c,d); callers that give corners
   * fix up the size themselves. Returns null when the parameter is missing or has fewer than three
   * commas, and non-numeric parts throw NumberFormatException.
   */
  private Rectangle getRect(String s) {
    String val = getParameter(s);
    int comma1;
    int comma2;
    int comma3;
    int x;
    int y;
    int w;
    int h;

    if (VERBOSE)
      System.out.println("s=" + s);
    if (val != null) {
      // Each comma search starts after the previous comma, so the fourth field is everything after
      // the third comma.
      if ( (comma1 = val.indexOf(",")) != -1 &&
          (comma2 = val.indexOf(",", comma1 + 1)) != -1 &&
          (comma3 = val.indexOf(",", comma2 + 1)) != -1) {
        x = Integer.parseInt(val.substring(0, comma1));
        y = Integer.parseInt(val.substring(comma1 + 1, comma2));
        w = Integer.parseInt(val.substring(comma2 + 1, comma3));
        h = Integer.parseInt(val.substring(comma3 + 1));

        Rectangle rc = new Rectangle(x, y, w, h);
        if (VERBOSE)
          System.out.println(x + "," + y + "," + w + "," + h + "/" +
                             rc);

        return rc;
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Sends mouse moves, drags, presses, releases and key presses to the onX methods and reports
   * them handled; other events get the default handling. During the splash every event is
   * swallowed.
   */
  public boolean handleEvent(Event e) {
    if (m_showSplash) {
      return true;
    }
    switch (e.id) {
      case Event.MOUSE_MOVE:
      	onMouseMove(e.x,e.y);
        break;
      case Event.MOUSE_DRAG:
      	onMouseDrag(e.x,e.y);
        break;
      case Event.MOUSE_DOWN:
        onMouseDown(e.x, e.y);
        break;
      case Event.MOUSE_UP:
        onMouseUp(e.x, e.y);
        break;
      case Event.KEY_PRESS:
        onKeyPress(e.key);
        break;
      default:
        return super.handleEvent(e);
    }
    return true;
  }

  /**
   * Sets up fonts and size and reads the parameters; the loading itself happens later in run. A
   * parameter error sets m_initError, which stops start from launching the loader and leaves the
   * error text for paint.
   */
  public void init() {
    // With no layout manager, the e-mail field keeps the bounds that setDialogType gives it.
    setLayout(null);
    m_showSplash = true;
    m_fntTitleBar = new Font("helvetica", Font.BOLD, 14);
    m_fmTitleBar = getFontMetrics(m_fntTitleBar);
    m_fntProgress = new Font("helvetica", Font.BOLD, 12);
    m_fmProgress = getFontMetrics(m_fntProgress);
    m_fnt = new Font("helvetica", Font.PLAIN, 11);
    m_fm = getFontMetrics(m_fnt);
    m_fnt2 = new Font("helvetica", Font.BOLD, 16);
    m_fm2 = getFontMetrics(m_fnt2);
    // The applet size fixes m_w and m_h, which every pixel index in the class relies on; the
    // master image must be m_w wide and 3*m_h tall to match.
    m_w = size().width;
    m_h = size().height;
    if (! (readParameters())) {
      m_progressMesg =
        "Incorrect applet parameter(s), please reconfigure the HTML page.";
      m_initError = true;
    }
    else {
      setBackground(new Color(m_bkgColor));
      URL codeBase = getCodeBase();
      m_strHttpServer = codeBase.getHost();
      m_intHttpPort = codeBase.getPort();
      // A URL without an explicit port reports -1, so the HTTP default port 80 is used.
      if (m_intHttpPort == -1) {
        m_intHttpPort = 80;
      }
    }
  }

  /**
   * True only for pixels that makeInterface set to 0, the paintable area of the page.
   */
  private boolean isCanvas(int x, int y) {
    return (m_pixInterface[x + y * m_w] == 0x00000000);
  }

  /**
   * Tests whether the low byte of the ARGB value, the blue channel, is fully set.
   */
  private boolean isInterface(int x, int y) {
    return (m_pixInterface[x + y * m_w] & 0xff) == 0xff;
  }

  /**
   * Creates the state arrays for every button, then builds images and pixel copies from the master
   * interface for button indexes 0 through _back plus _rainbow. Sticker, help and dialog slots are
   * left null here; stickers are filled later by createStickerBtn. Buttons with zero width or
   * height are skipped.
   */
  private void makeButtons() {

    btnState = new int[m_nButtons];
    imgAct = new Image[m_nButtons];
    imgStat = new Image[m_nButtons];
    imgRoll = new Image[m_nButtons];
    pixAct = new int[m_nButtons][0];
    pixStat = new int[m_nButtons][0];
    pixRoll = new int[m_nButtons][0];

    for (int i = 0; i < m_nButtons; i++) {
      btnState[i] = INACTIVE;
      imgAct[i] = null;
      imgStat[i] = null;
      imgRoll[i] = null;
      pixAct[i] = null;
      pixStat[i] = null;
      pixRoll[i] = null;
    }

    // After _back (29) the index jumps to _rainbow (49), and the loop ends after that one, so 31
    // indexes are visited.
    for (int i = 0; i <= _rainbow; i = (i == _back) ? _rainbow : i + 1) {
      if ( (m_rcButton[i].width > 0) && (m_rcButton[i].height > 0)) {
        // Each state image reads the same rectangle from a different band of the master. With m_w
        // 600, m_h 400 and a button at (10,20), active starts at offset 12010, rollover at 252010
        // and static at 492010.
        imgAct[i] =
          createImage(new MemoryImageSource(m_rcButton[i].width,
                                            m_rcButton[i].height, m_pixMasterInterface,
                                            m_rcButton[i].y * m_w + m_rcButton[i].x, m_w));
        imgRoll[i] =
          createImage(new MemoryImageSource(m_rcButton[i].width,
                                            m_rcButton[i].height, m_pixMasterInterface,
                                            (m_rcButton[i].y + m_h) * m_w + m_rcButton[i].x, m_w));
        imgStat[i] =
          createImage(new MemoryImageSource(m_rcButton[i].width,
                                            m_rcButton[i].height, m_pixMasterInterface,
                                            (m_rcButton[i].y + m_h * 2) * m_w + m_rcButton[i].x, m_w));

        pixStat[i] =
          new int[m_rcButton[i].width * m_rcButton[i].height];
        pixAct[i] =
          new int[m_rcButton[i].width * m_rcButton[i].height];
        pixRoll[i] =
          new int[m_rcButton[i].width * m_rcButton[i].height];

        // Row-by-row copy of the active band. The static copy below is the same with the source
        // moved down 2*m_h rows.
        int nSrc = m_rcButton[i].x + ( (m_rcButton[i].y)) * m_w;
        int nDst = 0;
        for (int y = 0; y < m_rcButton[i].height; y++) {
          System.arraycopy(m_pixMasterInterface, nSrc, pixAct[i], nDst,
                           m_rcButton[i].width);
          nSrc += m_w;
          nDst += m_rcButton[i].width;
        }
        nSrc =
          m_rcButton[i].x + ( (m_rcButton[i].y + m_h * 2)) * m_w;
        nDst = 0;
        for (int y = 0; y < m_rcButton[i].height; y++) {
          System.arraycopy(m_pixMasterInterface, nSrc, pixStat[i], nDst,
                           m_rcButton[i].width);
          nSrc += m_w;
          nDst += m_rcButton[i].width;
        }
      } // if (m_rcButton[i].width>0)
    } // for
  } // makeButtons

  /**
   * Rebuilds m_pixInterface from scratch. Inside the page rectangle, pixels where the paper mask
   * is opaque white become 0 (canvas); every other pixel takes the static band of the master.
   * Button states pasted earlier are lost, so callers reset or redraw the buttons afterwards.
   */
  private void makeInterface() {
    int nPixMask = 0;
    int nPixPage = 0;
    m_pixInterface = new int[m_w * m_h];
    for (int y = 0; y < m_h; y++) {
      for (int x = 0; x < m_w; x++) {

        // The mask is indexed relative to the page corner with a row width of m_wPage, so it must
        // cover the whole page rectangle.
        if (m_coreRect.inside(x, y) &&
            m_pixPaperMask[x - m_xPage + (y - m_yPage) * m_wPage] == 0xffffffff)
          m_pixInterface[x + y * m_w] = 0x00000000;
        else
          m_pixInterface[x + y * m_w] = m_pixMasterInterface[x + (y + m_h * 2) * m_w];
      }
    }
  }

  /**
   * Fills the nine sticker buttons with consecutive sticker indexes, starting at the current page
   * and wrapping around the sheet. With 9 visible, page 1 and 12 stickers, the buttons get 9, 10,
   * 11, 0, 1, 2, 3, 4, 5.
   */
  private void makeStickers() {
    int n0 = (m_nVisStickers * m_stickerPage) % m_nStickers;
    int n1 = (m_nStickers + n0 + 1) % m_nStickers;
    int n2 = (m_nStickers + n1 + 1) % m_nStickers;
    int n3 = (m_nStickers + n2 + 1) % m_nStickers;
    int n4 = (m_nStickers + n3 + 1) % m_nStickers;
    int n5 = (m_nStickers + n4 + 1) % m_nStickers;
    int n6 = (m_nStickers + n5 + 1) % m_nStickers;
    int n7 = (m_nStickers + n6 + 1) % m_nStickers;
    int n8 = (m_nStickers + n7 + 1) % m_nStickers;

    createStickerBtn(n0, _sticker1);
    createStickerBtn(n1, _sticker2);
    createStickerBtn(n2, _sticker3);
    createStickerBtn(n3, _sticker4);
    createStickerBtn(n4, _sticker5);
    createStickerBtn(n5, _sticker6);
    createStickerBtn(n6, _sticker7);
    createStickerBtn(n7, _sticker8);
    createStickerBtn(n8, _sticker9);
  }

  /**
   * Acts on a pressed button according to the mode. In help mode buttons select help text or
   * scroll the instructions. In a dialog only the three dialog buttons act. Otherwise the button
   * sets m_dravaza's tool, colour, brush, line or sticker, or opens a dialog.
   */
  private void onButtonPressed(int n) {

    if (VERBOSE)
      System.out.println("onButtonPressed n=" + n);
    if (m_helpMode) {
      if (n == _helpexit) {
        m_helpMode = false;
        m_helpButton = -1;
        m_helpState = HELP_BTNS;
        m_currLine = 0;
        m_helpStr = "";
        // Leaving help restores the painting's mask only if help swapped in a different one.
        // makeInterface then discards the pasted button pixels, so sticker states are reset to
        // INACTIVE to force redrawButtons to paste them again.
        if (! (m_urlPaperMask.sameFile(m_urlHelpMask))) {
          if (VERBOSE)
            System.out.println("Loading new mask...");
          m_dravaza.setResource(m_urlPaperMask, DravaZa.PAPER_MASK);
          try {
            m_dravaza.loadResources();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);
          makeInterface();
          for (int i = _sticker1; i <= _laststicker; i++)
            btnState[i] = INACTIVE;
        }
        redrawButtons(false);
        redraw(m_bndRect);
      }
      else if (n == _helpup) {
        if (m_helpState == HELP_BTNS) {
          m_helpButton--;
          if (VERBOSE)
            System.out.println("_helpup "+m_helpButton);


          if (!(m_hasBack) && m_helpButton == _back)
          {
            m_helpButton--;
          }
          if (!(m_hasSubmit) && m_helpButton == _submit)
          {
            m_helpButton--;
          }

          if (m_helpButton < 0)
            m_helpButton = _laststicker;
          m_helpStr = getHelpText(m_helpButton);
        }
        else {
          m_currLine--;
          if (m_currLine < 0)
            m_currLine = 0;
        }
        redraw(m_coreRect);
      }
      else if (n == _helpdn) {
        if (m_helpState == HELP_BTNS) {
          // Stepping forward wraps past _laststicker to 0 and skips _back and _submit when they
          // are absent.
          m_helpButton = (m_helpButton + 1) % (_laststicker + 1);

          if (!(m_hasBack) && m_helpButton == _back)
          {
            m_helpButton++;
          }

          if (!(m_hasSubmit) && m_helpButton == _submit)
          {
            m_helpButton++;
          }
          m_helpButton %= 34;

          m_helpStr = getHelpText(m_helpButton);
        }
        else {
          m_currLine++;
          if (m_helpState == HELP_PRINT) {
            // Scrolling stops when the last line reaches the bottom of the view; 10 lines with 4
            // visible allow m_currLine up to 6.
            if (m_currLine > (m_printInst.length - m_linesVis))
              m_currLine = m_printInst.length - m_linesVis;
          }
          else if (m_helpState == HELP_SEND) {
            if (m_currLine > (m_saveInst.length - m_linesVis))
              m_currLine = m_saveInst.length - m_linesVis;
          }
        }
        redraw(m_coreRect);
      }
      else if (n == _print) {
        m_helpState = HELP_PRINT;
        m_currLine = 0;
        redraw(m_coreRect);
      }
      else if (n == _trouble) {
        m_helpState = HELP_SEND;
        m_currLine = 0;
        redraw(m_coreRect);
      }
      else {
        m_helpState = HELP_BTNS;
        m_helpStr = getHelpText(n);
        m_helpButton = n;
        redraw(m_coreRect);
      }

    }
    else if (m_dialog) {
      // A button whose caption is null is not drawn, so a click on its rectangle is ignored.
      if (n == _dlgBtn1) {
        if (m_strDlgBtn1 == null)
          return;

        if (m_dialog) {
          // Erase keeps the current painting but reloads its line art and mask, rebuilds the
          // interface, clears the page and returns to the first sticker page.
          if (m_dialogType == ERASE) {
            m_dialog = false;
            setAWTCursor(Frame.WAIT_CURSOR);
            // Keeps the index inside the painting list before it selects file names.
            m_currPainting %= m_numPaintings;
            try {
              m_urlLineArt =
                new URL(getCodeBase(), m_strLineArt[m_currPainting]);
              m_urlPaperMask =
                new URL(getCodeBase(), m_strPaperMask[m_currPainting]);
            }
            catch (MalformedURLException err) {
              err.printStackTrace();
            }

            m_dravaza.setResource(m_urlLineArt, DravaZa.LINE_ART);
            m_dravaza.setResource(m_urlPaperMask, DravaZa.PAPER_MASK);
            try {
              m_dravaza.loadResources();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
            // The new mask pixels must be in m_pixPaperMask before makeInterface reads them.
            m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);
            makeInterface();

            // Sticker selection returns to slot 0 of page 0, and the core is told only if it is
            // currently in sticker mode.
            m_dravaza.erasePage();
            m_stickerPage = 0;
            m_stickerNum = 0;
            m_currSticker = 0;
            if (m_dravaza.inStickerMode()) {
              m_dravaza.setSticker(m_currSticker);
            }
            makeStickers();
            play(getCodeBase(), undo_au);
            setAWTCursor(Frame.CROSSHAIR_CURSOR);

            redrawButtons(false);
            redraw(m_bndRect);
          }
          else if (m_dialogType == BLANK_PAINTING) {
            m_dialog = false;
            setAWTCursor(Frame.WAIT_CURSOR);
            // The blank page is the last entry of the painting list.
            m_currPainting = m_numPaintings - 1;
            m_currPainting %= m_numPaintings;
            try {
              m_urlLineArt =
                new URL(getCodeBase(), m_strLineArt[m_currPainting]);
              m_urlPaperMask =
                new URL(getCodeBase(), m_strPaperMask[m_currPainting]);
            }
            catch (MalformedURLException err) {
              err.printStackTrace();
            }

            m_dravaza.setResource(m_urlLineArt, DravaZa.LINE_ART);
            m_dravaza.setResource(m_urlPaperMask, DravaZa.PAPER_MASK);
            try {
              m_dravaza.loadResources();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
            m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);
            makeInterface();

            m_dravaza.erasePage();
            m_stickerPage = 0;
            m_stickerNum = 0;
            m_currSticker = 0;
            if (m_dravaza.inStickerMode()) {
              m_dravaza.setSticker(m_currSticker);
            }
            makeStickers();

            play(getCodeBase(), undo_au);
            setAWTCursor(Frame.CROSSHAIR_CURSOR);
            redrawButtons(false);
            redraw(m_bndRect);
          }
          else if (m_dialogType == NEXT_PAINTING) {
            m_dialog = false;
            setAWTCursor(Frame.WAIT_CURSOR);

            // the last painting is the blank page and is skipped here
            m_currPainting++;
            // The index wraps before the last entry, so with 4 paintings Next cycles 0, 1, 2, 0,
            // and index 3 is reached only through the blank page button.
            if (m_currPainting >= m_numPaintings - 1)
              m_currPainting = 0;
            m_currPainting %= m_numPaintings;
            try {
              m_urlLineArt =
                new URL(getCodeBase(), m_strLineArt[m_currPainting]);
              m_urlPaperMask =
                new URL(getCodeBase(), m_strPaperMask[m_currPainting]);
            }
            catch (MalformedURLException err) {
              err.printStackTrace();
            }

            m_dravaza.setResource(m_urlLineArt, DravaZa.LINE_ART);
            m_dravaza.setResource(m_urlPaperMask, DravaZa.PAPER_MASK);
            try {
              m_dravaza.loadResources();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
            m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);
            makeInterface();

            m_dravaza.erasePage();
            m_stickerPage = 0;
            m_stickerNum = 0;
            m_currSticker = 0;
            if (m_dravaza.inStickerMode()) {
              m_dravaza.setSticker(m_currSticker);
            }
            makeStickers();

            play(getCodeBase(), undo_au);

            setAWTCursor(Frame.CROSSHAIR_CURSOR);
            redrawButtons(false);
            redraw(m_bndRect);

          }
          else if (m_dialogType == SUBMIT) {
            // Passes today's date in ISO form, the encoding choice, the typed e-mail text, the
            // current line art name and the HTTP host. An IOException is shown at once as a
            // failure dialog.
            try {
              m_dravaza.submitPage(java.time.LocalDate.now().toString(), DravaZa.BASE64, "", "", "", "",
                                   m_tf.getText(), "", m_strLineArt[m_currPainting], "", m_strHttpServer);
            }
            catch (IOException e) {
              onSubmitProgress(DravaZa.FAILURE, e.getMessage());
            }
          }
        }
      }
      else if (n == _dlgBtn2) {
        if (m_strDlgBtn2 == null)
          return;
        if (m_dialog) {
          // Both branches hide the e-mail field, close the dialog and redraw the page.
          if (m_dialogType == SUBMIT_SUCCESS || m_dialogType == SUBMIT_FAILURE) {
        	if (m_tf != null)
        		{m_tf.hide();
        		redraw(m_coreRect);
        		}
            m_dialog = false;
            redraw(m_coreRect);

          }
          else {m_tf.hide();m_dialog = false;redraw(m_coreRect);}
        }
      }
      else if (n == _dlgBtn3) {
        if (m_strDlgBtn3 == null)
          return;
        if (m_dialog) {
          m_dialog = false;
          redraw(m_coreRect);
        }
      }
    }
    else {

      // Normal mode. Grouped cases turn the button index into a zero-based choice, for example
      // _color3 - _color1 = 2.
      switch (n) {
        case _water:
          play(getCodeBase(), main_au);
          // Selects the current brush again before turning on the water modifier.
          m_dravaza.setStaticBrush(m_dravaza.getCurrStaticBrush());
          m_dravaza.setWaterModifier();
          redrawButtons(true);
          break;
        case _undo:
          if (m_dravaza.canUndo()) {
            setAWTCursor(Frame.WAIT_CURSOR);
            play(getCodeBase(), undo_au);
            m_dravaza.undo();
            redraw(m_bndRect);
            setAWTCursor(Frame.CROSSHAIR_CURSOR);
          }
          break;
        case _eraser:
          play(getCodeBase(), main_au);
          m_dravaza.setEraseMode();
          redrawButtons(true);
          break;
        case _paintcan:
          play(getCodeBase(), main_au);
          m_dravaza.setFloodFillMode();
          redrawButtons(true);
          break;
        case _color1:
        case _color2:
        case _color3:
        case _color4:
        case _color5:
        case _color6:
        case _color7:
        case _color8:
        case _color9:
        case _color10:
        case _color11:
        case _color12:
          play(getCodeBase(), color_au);
          m_dravaza.setStaticPenColor(n - _color1);
          redrawButtons(true);
          break;
        case _brush:
        case _crayon:
        case _largeBrush:
          play(getCodeBase(), main_au);
          m_dravaza.setStaticBrush(n - _brush);
          // The current pen colour is set again after the brush changes.
          int nColor = m_dravaza.getCurrStaticPenColor();
          m_dravaza.setStaticPenColor(nColor);
          redrawButtons(true);
          break;
        case _line1:
        case _line2:
        case _line3:
        case _line4:
        case _line5:
        case _line6:
          play(getCodeBase(), main_au);
          m_dravaza.setStaticLine(n - _line1);
          redrawButtons(true);
          break;
        // Clear, Blank, Next and Submit only open a question; the work is done when the first
        // dialog button is pressed.
        case _clear:
          m_dialog = true;
          setDialogType(ERASE);
          redraw(m_coreRect);
          break;

        case _blank:
          m_dialog = true;
          setDialogType(BLANK_PAINTING);
          redraw(m_coreRect);
          break;

        case _rainbow:
          play(getCodeBase(), rainbow_au);
          m_dravaza.setRainbowModifier();
          redrawButtons(true);
          break;

        case _nextPage:
          m_dialog = true;
          setDialogType(NEXT_PAINTING);
          redraw(m_coreRect);
          break;
        // Help starts on button 0 and swaps in the help mask only when it differs from the
        // painting's mask.
        case _help:
          m_helpMode = true;
          m_helpButton = 0;
          m_helpStr = getHelpText(0);
          if (! (m_urlHelpMask.sameFile(m_urlPaperMask))) {
            System.out.println("Loading new mask...");
            m_dravaza.setResource(m_urlHelpMask, DravaZa.PAPER_MASK);
            try {
              m_dravaza.loadResources();
            }
            catch (Exception e) {
              e.printStackTrace();
            };
            m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);
            makeInterface();
            for (int i = _sticker1; i <= _laststicker; i++)
              btnState[i] = INACTIVE;
          }
          redrawButtons(false);
          redraw(m_bndRect);
          break;
        case _back:
        {
          URL url = null;
          URL theDocBase = getDocumentBase();
          try
          {
            // The back link uses the http scheme on the page's host and port with the "backURL"
            // path; a malformed URL leaves url null, and then nothing is shown.
            url = new URL("http",theDocBase.getHost(), theDocBase.getPort(), m_strBackURL );
          }
          catch(MalformedURLException err)
          {
            err.printStackTrace();
          }
          if (url != null)
            if (m_strBackTarget != null) getAppletContext().showDocument(url,m_strBackTarget);
            else getAppletContext().showDocument(url);
        }
        break;

        case _sticker1:
        case _sticker2:
        case _sticker3:
        case _sticker4:
        case _sticker5:
        case _sticker6:
        case _sticker7:
        case _sticker8:
        case _sticker9:
          play(getCodeBase(), main_au);
          drawActive(n);
          // Sticker buttons are numbered from 0 within the visible page; setStickerNum adds the
          // page offset.
          setStickerNum(n - _sticker1);
          redrawButtons(true);
          break;
        case _submit:
          { m_dialog = true;
            setDialogType(SUBMIT);
            redraw(m_coreRect);
          }
          break;
      } // switch n
    } // else if
    if (VERBOSE)
      System.out.println("onButtonPressed n=" + n);
  }

  /**
   * Shows the key code in the status bar and passes the key to the core unless help or a dialog is
   * open.
   */
  public void onKeyPress(int keyCode) {
	showStatus("key="+keyCode);
    if (m_helpMode || m_dialog)
      return;
    m_dravaza.onKeyPress(keyCode);
  }

  /**
   * A press on a button is handled as a button press even in help or dialog mode. Otherwise only a
   * press inside the page rectangle starts a stroke and allows drags.
   */
  public void onMouseDown(int x, int y) {
    int n;
    if ( (n = whatButton(x, y)) == -1) {
      if (m_helpMode || m_dialog)
        return;
      if (m_coreRect.inside(x, y)) {
        if (VERBOSE) showStatus("onMouseDown!"+System.currentTimeMillis());
		m_dragOk=true;
        m_dravaza.onPenDown(x, y);
      }
      else{
      	m_dragOk=false;
      }
    }
    else {
      onButtonPressed(n);
  	  m_dragOk=false;
    }
  }

  /**
   * Drags reach the pen only after a stroke has been started, and only over canvas pixels, so
   * painting stops over interface parts of the page.
   */
  public void onMouseDrag(int x, int y) {
    if (!m_dragOk) return;
    if (m_helpMode || m_dialog)
      return;
    if (m_bndRect.inside(x, y) && isCanvas(x,y)) {
      m_dravaza.onPenDrag(x, y);
    }
  }

  /**
   * Tracks the pointer for the core and for rollover feedback. Over canvas or plain interface, the
   * previous rollover button is restored if it is static. Over a button, the rollover image is
   * shown for static buttons, and for undo only when nothing can be undone.
   */
  public void onMouseMove(int x, int y) {
    int n = -1;

    if (m_helpMode || m_dialog)
      return;
    // isCanvas is checked before whatButton, so a canvas pixel inside a button rectangle counts as
    // canvas.
    if (isCanvas(x,y)) {
      m_dravaza.onPenMove(x, y, false);

      if (m_prevRollButton >= 0) {
        if (btnState[m_prevRollButton] == STATIC)
          drawStatic(m_prevRollButton);
        m_prevRollButton = -1;
      }

    }
    else if ( (n = whatButton(x, y)) != -1) {
      m_dravaza.onPenMove(x, y, true);
      // Moving within the same button does nothing more, which avoids drawing it again on every
      // move.
      if (m_prevRollButton == n)
        return;
      if (m_prevRollButton >= 0)
        if (btnState[m_prevRollButton] == STATIC) {
          drawStatic(m_prevRollButton);

        }
      if (n >= 0) {
        if ( (n != _undo && btnState[n] == STATIC) ||
            (n == _undo && !m_dravaza.canUndo())) {
          drawRoll(n);
        }
      }
      m_prevRollButton = n;
    }
    else { // not canvas not button
      if (m_prevRollButton >= 0)
        if (btnState[m_prevRollButton] == STATIC) {
          drawStatic(m_prevRollButton);
        }
      m_prevRollButton = -1;
    }
  }

  /**
   * Releases are accepted but do nothing here; m_dragOk stays as the last press set it.
   */
  public void onMouseUp(int x, int y) {

  };

  /**
   * Progress reports are ignored; loading progress is shown by the progressMesg calls in run.
   */
  public void onProgress(String msg, int i, int iMax) {}

  /**
   * Opens the result dialog for a submission status: success, failure, or the sending dialog for
   * any other value. The given text is appended to the message, for example after "Your painting
   * could not be sent: ".
   */
  public void onSubmitProgress(int status, String email) {
    m_dialog = true;
    setDialogType((status == DravaZa.SUCCESS) ? SUBMIT_SUCCESS :
                  (status == DravaZa.FAILURE) ? SUBMIT_FAILURE : SUBMIT_STATUS);
    m_strDlgMesg += email;
    redraw(m_coreRect);
  }

  /**
   * During the splash, draws the background, the centred splash image and the progress text into
   * the offscreen buffer when it exists, or straight onto g before it exists. After the splash it
   * only copies the offscreen buffer, which redraw keeps current.
   */
  public void paint(Graphics g) {
    if (m_showSplash) {
      if (m_offG != null) {
        m_offG.setColor(new Color(m_bkgColor));
        m_offG.fillRect(0, 0, m_w, m_h);

        if (m_imgSplash != null) {
          m_offG.drawImage(m_imgSplash, (m_w - m_imgSplash.getWidth(null)) / 2,
                           (m_h - m_imgSplash.getHeight(null)) / 2 - 15, null);

          if (m_progressMesg != null) {
            m_offG.setColor(new Color(m_prgColor));
            m_offG.setFont(m_fntProgress);

            // The progress text sits 35 pixels below the splash image, which is itself lifted 15
            // pixels above centre.
            int progFN = m_fm.stringWidth(m_progressMesg);
            m_offG.drawString(m_progressMesg, (m_w - progFN) / 2,
                              (m_h + m_imgSplash.getHeight(null)) / 2 + 35);
          }
        }
        g.drawImage(m_offI, 0, 0, this);
      }
      else {
        g.setColor(new Color(m_bkgColor));
        g.fillRect(0, 0, m_w, m_h);

        if (m_progressMesg != null) {
          g.setColor(new Color(m_txtColor));
          g.setFont(m_fnt);

          int progFN = m_fm.stringWidth(m_progressMesg);
          g.drawString(m_progressMesg, (m_w - progFN) / 2,
                       (m_h - m_fm.getAscent()) / 2);
        }
      }
    }
    else {
      g.drawImage(m_offI, 0, 0, null);
    }
  }

  /**
   * Draws text starting at baseline yOrig. It wraps at spaces once a line would exceed maxLength
   * pixels and breaks at every '#'. Wrapped lines advance 14 pixels and '#' breaks advance 24.
   * With centered, xOrig is the centre of each line; otherwise it is the left edge.
   */
  public void placeText(int xOrig, int yOrig, int maxLength, String text,
                        boolean centered,
                        Graphics g,
                        Font font) {
    int sp = -1;
    int cntr = 0;
    int baseline = yOrig;
    int textToFit = text.length();

    for (int i = 0; i < textToFit; i++) {
      // At each space the text since the line start is measured; when it is too wide, the line is
      // drawn up to the previous space and the next line starts after that space.
      if (text.charAt(i) == ' ') {
        String tempText = text.substring(cntr, i - 1);
        if (getFontMetrics(font).stringWidth(tempText) > maxLength) {
          tempText = text.substring(cntr, sp);
          cntr = sp + 1;
          if (centered)
            g.drawString(tempText,
                         xOrig -
                         (getFontMetrics(font).stringWidth(tempText)) / 2,
                         baseline);
          else
            g.drawString(tempText, xOrig, baseline);
          baseline += 14;
        }
        sp = i;
      }
      else if (text.charAt(i) == '#') {
        // A '#' ends the line without being drawn, and the next line starts after it.
        String tempText = text.substring(cntr, i);
        if (centered)
          g.drawString(tempText,
                       xOrig -
                       (getFontMetrics(font).stringWidth(tempText)) / 2,
                       baseline);
        else
          g.drawString(tempText, xOrig, baseline);
        baseline += 24;
        sp = i;
        cntr = i + 1;
      }
    }
    // Whatever remains after the last break is drawn on the current baseline.
    String tempText = text.substring(cntr, text.length());
    if (centered) {
      g.drawString(tempText,
                   xOrig - (getFontMetrics(font).stringWidth(tempText)) / 2,
                   baseline);
    }
    else
      g.drawString(tempText, xOrig, baseline);
  }

  /**
   * Stores the message for paint and asks for a repaint, so the splash shows it.
   */
  public void progressMesg(String s) {
    m_progressMesg = s;
    repaint();
  }

  /**
   * Reads every applet parameter into fields and keeps the defaults for missing optional ones. Any
   * exception, such as a missing required rectangle or a non-numeric value, is printed and turned
   * into false, which init reports as a configuration error.
   */
  private boolean readParameters() {
    m_rcButton = new Rectangle[_totalrects];
    String sParam = null;
    try {
      sParam = getParameter("dialogClear");
      if (sParam != null)
        m_strClear = getParameter("dialogClear");
      sParam = getParameter("dialogBlank");
      if (sParam != null)
        m_strBlank = getParameter("dialogBlank");
      sParam = getParameter("dialogNext");
      if (sParam != null)
        m_strNext = getParameter("dialogNext");
      sParam = getParameter("dialogClearC");
      if (sParam != null)
        m_strClearC = getParameter("dialogClearC");
      sParam = getParameter("dialogBlankC");
      if (sParam != null)
        m_strBlankC = getParameter("dialogBlankC");
      sParam = getParameter("dialogNextC");
      if (sParam != null)
        m_strNextC = getParameter("dialogNextC");

      sParam = getParameter("progMsg");
      if (sParam != null)
        m_strProgMsg = getParameter("progMsg");

      sParam = getParameter("loadFinished");
      if (sParam != null)
        m_strLoaded = getParameter("loadFinished");

      sParam = getParameter("yes");
      if (sParam != null)
        m_strYes = getParameter("yes");
      sParam = getParameter("no");
      if (sParam != null)
        m_strNo = getParameter("no");

      // A '*' in the help instructions stands for a line break, which getLines honours.
      sParam = getParameter("printHelp");
      if (sParam != null) {
        m_printStr = getParameter("printHelp");
        m_printStr = m_printStr.replace('*', '\n');
      }
      sParam = getParameter("saveHelp");
      if (sParam != null) {
        m_saveStr = getParameter("saveHelp");
        m_saveStr = m_saveStr.replace('*', '\n');
      }

      // helpTextN is read for every index below _totalrects; missing entries become empty strings.
      m_helpText = new String[_totalrects];
      for (int i = 0; i < _totalrects; i++)
        m_helpText[i] = (getParameter("helpText" + i) != null) ? getParameter("helpText" + i) : "";

      sParam = getParameter("backURL");
      if (sParam != null)
        m_strBackURL = getParameter("backURL");
      sParam = getParameter("backTarget");
      if (sParam != null)
        m_strBackTarget = getParameter("backTarget");

      if (getInt("debug", 10, 0) > 0) {
        VERBOSE = true;
        INITMSG = true;
        System.out.println("Debug parameter = " + getParameter("debug"));
      }

      String browser = getParameter("browser");
      // Any value other than "NS" turns m_ns off.
      m_ns = ( (browser == null) || browser.equals("NS"));

      // Colours are given in hexadecimal.
      m_bkgColor = getInt("bkgColor", 16, 0xffffffff);
      m_txtColor = getInt("txtColor", 16, 0xff000000);
      sParam = getParameter("title");
      if (sParam != null)
        m_strSplash = getParameter("title");
      sParam = getParameter("bkgImage");
      if (sParam != null)
        m_strMasterInterface = getParameter("bkgImage");
      sParam = getParameter("helpBanner");
      if (sParam != null)
        m_strHelpBanner = getParameter("helpBanner");
      sParam = getParameter("helpMask");
      if (sParam != null)
        m_strHelpMask = getParameter("helpMask");
      sParam = getParameter("dialogBox");
      if (sParam != null)
        m_strDialogBox = getParameter("dialogBox");
      sParam = getParameter("dialogBtn");
      if (sParam != null)
        m_strDialogBtn = getParameter("dialogBtn");

      try {
        m_urlHelpMask = new URL(getCodeBase(), m_strHelpMask);
      }
      catch (MalformedURLException err) {
        err.printStackTrace();
      }
      m_nVisStickers = getInt("visStickers", 10, 9);
      switch (m_nVisStickers) {
        case 1:
          _laststicker = _sticker1;
        case 2:
          _laststicker = _sticker2;
        case 3:
          _laststicker = _sticker3;
        case 4:
          _laststicker = _sticker4;
        case 5:
          _laststicker = _sticker5;
        case 6:
          _laststicker = _sticker6;
        case 7:
          _laststicker = _sticker7;
        case 8:
          _laststicker = _sticker8;
        case 9:
          _laststicker = _sticker9;
      }
      // Page and sticker counts default to one painting and nine stickers.
      m_numPaintings = getInt("pages", 10, 1);
      m_numStickers = getInt("stickers", 10, 9);

      // helpRect is given as two corners and turned into x, y, width and height, so "10,20,110,80"
      // becomes width 100 and height 60. It must be present, otherwise the resize call throws and
      // the method returns false.
      m_helpRect = getRect("helpRect");
      m_helpRect.resize(m_helpRect.width - m_helpRect.x,
                        m_helpRect.height - m_helpRect.y);

      // stickerSize and pagePos use their third and fourth fields directly as width and height,
      // and both are required.
      Rectangle rcStickerDim = getRect("stickerSize");
      m_wSticker = rcStickerDim.width;
      m_hSticker = rcStickerDim.height;

      Rectangle rcPage = getRect("pagePos");
      m_xPage = rcPage.x;
      m_yPage = rcPage.y;
      m_wPage = rcPage.width;
      m_hPage = rcPage.height;
      m_coreRect = new Rectangle(m_xPage, m_yPage, m_wPage, m_hPage);
      m_strLineArt = new String[m_numPaintings];
      m_strPaperMask = new String[m_numPaintings];
      m_safeCoreRect = new Rectangle[m_numPaintings];

      int paperCntr = 0;
      String strLine = null;
      // lineArtN and paperMaskN are read from 0 upward until one is missing or m_numPaintings is
      // reached; slots that are not filled stay null.
      while ( ( (strLine = getParameter("lineArt" + paperCntr)) != null) &&
             paperCntr < m_numPaintings) {
        m_strLineArt[paperCntr++] = strLine;
      }
      paperCntr = 0;
      String strPaperMask;
      while ( ( (strPaperMask =
                 getParameter("paperMask" + paperCntr)) != null) &&
             paperCntr < m_numPaintings) {
        m_strPaperMask[paperCntr++] = strPaperMask;
      }
      paperCntr = 0;
      while (paperCntr < m_numPaintings) {
        Rectangle safeRC = getRect("safeRect" + paperCntr);
        if (safeRC == null) {
          safeRC = m_coreRect;
        }
        m_safeCoreRect[paperCntr++] = safeRC;
      }

      sParam = getParameter("stickersImage");
      if (sParam != null)
        m_strStickers = getParameter("stickersImage");
      sParam = getParameter("textureImage");
      if (sParam != null)
        m_strTexture = getParameter("textureImage");

      // Buttons are read from button0 upward until the first missing one, each given as corners
      // and converted like helpRect. More than _totalrects entries would overflow the array and
      // fail the whole read.
      m_nButtons = 0;
      Rectangle rcBtn;
      while ( (rcBtn = getRect("button" + m_nButtons)) != null) {
        rcBtn.resize(rcBtn.width - rcBtn.x, rcBtn.height - rcBtn.y);
        m_rcButton[m_nButtons] = rcBtn;
        m_nButtons++;
      }
      if (VERBOSE)
        System.out.println("Buttons = " + m_nButtons);
      // A back or submit button given as all zeros is treated as absent. Slots _back and _submit
      // must be filled, since equals is called on them.
      Rectangle rcBack = new Rectangle(0, 0, 0, 0);
      m_hasBack = !m_rcButton[_back].equals(rcBack);
      m_hasSubmit = !m_rcButton[_submit].equals(rcBack);
      // optimize > 0 turns off m_drawAll; stickersOnTop defaults to on.
      m_drawAll = getInt("optimize", 10, 0) <= 0;
      m_stickersOnTop = getInt("stickersOnTop", 10, 1) > 0;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false; // error parsing string
    }

    return true;
  }

  /**
   * Repaints rectangle rc. It copies the rectangle's interface pixels into the offscreen buffer,
   * adds help text, the core's page drawing or the dialog on top, then copies the buffer to the
   * screen clipped to rc. rc must lie inside the applet, since its corners index m_pixInterface
   * directly.
   */
  private void redraw(Rectangle rc) {

    int topLeft = m_pixInterface[rc.x + m_w * rc.y];
    int topRight = m_pixInterface[rc.x + rc.width - 1 + m_w * rc.y];
    int btmLeft =
      m_pixInterface[rc.x + m_w * ((rc.y + rc.height - 1))];
    int btmRight =
      m_pixInterface[rc.x + rc.width - 1 + m_w * (rc.y + rc.height - 1)];

    // With optimization on, the pixel copy is skipped when the four corner values add up to zero,
    // as when all four are canvas pixels.
    if (m_drawAll || (topLeft + topRight + btmLeft + btmRight != 0)) {
      m_offG = m_offI.getGraphics();
      m_offG.clipRect(rc.x, rc.y, rc.width, rc.height);
      // The patch image reads m_pixInterface in place, starting at refPixel with a row stride of
      // m_w.
      int refPixel = rc.x + rc.y * m_w;
      int witness=m_pixInterface[refPixel];
      if (m_ns) m_pixInterface[refPixel]=0;
      m_imgPatch = createImage(new MemoryImageSource(rc.width, rc.height,
                                                m_pixInterface, refPixel, m_w));

      m_offG.drawImage(m_imgPatch, rc.x, rc.y, this);
      m_imgPatch.flush();
      m_imgPatch = null; /* allow gc 		 */
      if (m_ns) m_pixInterface[refPixel]=witness;
    }

    // A clipped context is fetched again so the overlays below are clipped to rc whether or not
    // the pixel copy ran.
    m_offG = m_offI.getGraphics();
    m_offG.clipRect(rc.x, rc.y, rc.width, rc.height);

    if (m_helpMode) {
      m_offG.drawImage(m_imgHelpBanner, m_xPage, m_yPage, null);
      m_offG.setColor(new Color(m_txtColor));
      m_offG.setFont(m_fnt);
      int baseline = m_helpRect.y + m_fm.getAscent();
      if (m_helpState == HELP_BTNS)
        placeText(m_helpRect.x, baseline, m_helpRect.width, m_helpStr, false, m_offG, m_fnt);
      else {
        String[] lines = (m_helpState == HELP_PRINT) ? m_printInst : m_saveInst;
        for (int i = Math.max(m_currLine, 0); i < Math.min(m_currLine + m_linesVis, lines.length); i++)
          m_offG.drawString(lines[i], m_helpRect.x, baseline + (i - m_currLine) * m_fm.getHeight());
      }
    }
    // Core drawing is requested only when rc touches the page and no overlay covers it.
    if (! (m_helpMode || m_dialog)) {
      if (rc.intersects(m_coreRect))
        m_dravaza.serverRedraw(m_offG, rc); // force redraw
    }
    if (m_dialog)
      drawDialogBox(m_offG);

    Graphics g = getGraphics();
    g.clipRect(rc.x, rc.y, rc.width, rc.height);
    g.drawImage(m_offI, 0, 0, null);
  }

  /**
   * Recomputes every button state from the core's current mode. All regular buttons and rainbow
   * are first set static, then the tool, brush, line, colour, modifier and undo buttons that match
   * the mode are set active. The changes are written into m_pixInterface. With bChangedOnly the
   * changed rectangles are also redrawn; otherwise the caller redraws.
   */
  private void redrawButtons(boolean bChangedOnly) {
    if (VERBOSE)
      System.out.println("redrawButtons()...");
    // A new flag array is made for each call, so only changes made in this call are redrawn.
    m_chgBtn = new boolean[m_nButtons];

    // The core's choices are zero-based and become button indexes by adding the first button of
    // their group.
    int nColor = m_dravaza.getCurrStaticPenColor() + _color1;
    int nBrush = m_dravaza.getCurrStaticBrush() + _brush;
    int nLine = m_dravaza.getCurrStaticLine() + _line1;

    for (int i = 0; i <= _laststicker; i++)
      setStatic(i);
    setStatic(_rainbow);
    // In help mode only undo is marked active, and nothing is redrawn here.
    if (m_helpMode) {
      setActive(_undo);
      return;
    }
    if (m_dravaza.canUndo())
      setActive(_undo);
    if (m_dravaza.inPaintMode()) {
      setActive(nBrush);
      setActive(nLine);
      if (m_dravaza.inRainbowModifier())
        setActive(_rainbow);
      else if (m_dravaza.inWaterModifier())
        setActive(_water);
      else
        setActive(nColor);
    }
    else if (m_dravaza.inFloodFillMode()) {
      // In flood fill with water, both the water button and the colour button show as active.
      setActive(_paintcan);

      if (m_dravaza.inRainbowModifier())
        setActive(_rainbow);
      else if (m_dravaza.inWaterModifier()) {
        setActive(_water);
        setActive(nColor);
      }
      else
        setActive(nColor);
    }
    else if (m_dravaza.inEraseMode())
      setActive(_eraser);
    else if (m_dravaza.inStickerMode())
      setActive(_sticker1 + m_stickerNum);

    // Checks buttons 0 to _laststicker and rainbow, the range this method sets.
    if (bChangedOnly)
      for (int i = 0; i <= _laststicker; i++)
        if (m_chgBtn[i])
          redraw(m_rcButton[i]);
    if (bChangedOnly && m_chgBtn[_rainbow])
      redraw(m_rcButton[_rainbow]);

  }

  /**
   * Loading sequence on m_motor. It shows the splash, wraps the help instructions, creates the
   * DravaZa core and loads its resources and the interface images. It then builds the buttons,
   * interface and stickers, keeps the splash up for at least two seconds, and draws the full
   * interface. Progress text advances through fixed percentages or, with INITMSG, through step
   * names.
   */
  public void run() {
    m_offI = DravaZa.createOffScreenBuffer(this, m_w, m_h);
    if (m_offI != null) { m_offG = m_offI.getGraphics(); }

    // All images share MediaTracker id 0, so each getMedia(0, 0) waits for every image added so
    // far.
    m_mt = new MediaTracker(this);
    m_mt.addImage(m_imgSplash = getImage(getCodeBase(), m_strSplash), 0);
    getMedia(0, 0);

    m_tSplash = System.currentTimeMillis();
    m_progressMesg = m_strProgMsg;
    repaint();

    // Up to 1000 wrapped lines each; m_linesVis is how many lines fit in the help box.
    m_printInst = getLines(m_printStr, m_fm, m_helpRect.width, 1000);
    m_saveInst = getLines(m_saveStr, m_fm, m_helpRect.width, 1000);
    m_currLine = 0;
    m_linesVis = m_helpRect.height / m_fm.getHeight();
    m_bndRect = new Rectangle(0, 0, m_w, m_h);

    // The core receives the page rectangle, so its coordinates line up with m_coreRect.
    m_dravaza = new DravaZa(this, m_xPage, m_yPage, m_wPage, m_hPage,
                            m_stickersOnTop, true);

    if (INITMSG)
      progressMesg("Loading settings...");
    else
      progressMesg(m_strProgMsg + " 05%");

    m_currPainting = 0;
    try {
      m_urlLineArt = new URL(getCodeBase(), m_strLineArt[m_currPainting]);
      m_urlPaperMask = new URL(getCodeBase(), m_strPaperMask[m_currPainting]);
      m_urlTexture = new URL(getCodeBase(), m_strTexture);
      m_urlStickers = new URL(getCodeBase(), m_strStickers);
    }
    catch (MalformedURLException err) {
      err.printStackTrace();
      progressMesg(err.getMessage());
    }

    // All four resources are registered before a single loadResources call.
    m_dravaza.setResource(m_urlLineArt, DravaZa.LINE_ART);
    m_dravaza.setResource(m_urlPaperMask, DravaZa.PAPER_MASK);
    m_dravaza.setResource(m_urlTexture, DravaZa.TEXTURE);
    m_dravaza.setResource(m_urlStickers, DravaZa.STICKERS);
    try {
      m_dravaza.loadResources();
    }
    catch (IOException err1) {
      err1.printStackTrace();
      progressMesg(err1.getMessage());
    }

    if (INITMSG)
      progressMesg("Initializing core...");
    else
      progressMesg(m_strProgMsg + " 12%");
    m_dravaza.init();
    if (INITMSG)
      progressMesg("Initializing core...Done.");
    else
      progressMesg(m_strProgMsg + " 18%");

    if (INITMSG)
      progressMesg("Loading artwork...");
    else
      progressMesg(m_strProgMsg + " 27%");

    // The mask and sticker sheet are taken from the core in both image and pixel form; the sheet
    // size sets the grid that createStickerBtn cuts from.
    m_imgPaperMask = (Image)m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.IMAGE);
    m_imgStickers = (Image)m_dravaza.getResource(DravaZa.STICKERS, DravaZa.IMAGE);
    m_pixPaperMask = (int[])m_dravaza.getResource(DravaZa.PAPER_MASK, DravaZa.PIXELS);

    m_pixStickers = (int[])m_dravaza.getResource(DravaZa.STICKERS, DravaZa.PIXELS);
    m_wStickers = m_imgStickers.getWidth(null);
    m_hStickers = m_imgStickers.getHeight(null);
    m_nStickers = m_numStickers;
    // Integer division, so 20 stickers with 9 visible give 2 pages.
    m_nStickerPages = m_nStickers / m_nVisStickers;

    if (INITMSG)
      progressMesg("Getting master interface...");
    else
      progressMesg(m_strProgMsg + " 35%");
    m_mt.addImage(m_imgMasterInterface =
                  getImage(getCodeBase(), m_strMasterInterface), 0);
    if (INITMSG)
      progressMesg("Getting help banner...");
    else
      progressMesg(m_strProgMsg + " 42%");
    m_mt.addImage(m_imgHelpBanner = getImage(getCodeBase(), m_strHelpBanner), 0);
    if (INITMSG)
      progressMesg("Getting help mask...");
    else
      progressMesg(m_strProgMsg + " 50%");
    m_mt.addImage(m_imgHelpMask = getImage(getCodeBase(), m_strHelpMask), 0);
    if (INITMSG)
      progressMesg("Getting dialog box...");
    else
      progressMesg(m_strProgMsg + " 58%");
    m_mt.addImage(m_imgDialogBox = getImage(getCodeBase(), m_strDialogBox), 0);
    if (INITMSG)
      progressMesg("Getting dialog button...");
    else
      progressMesg(m_strProgMsg + " 64%");
    m_mt.addImage(m_imgDialogBtn = getImage(getCodeBase(), m_strDialogBtn), 0);

    getMedia(0, 0);

    if (INITMSG)
      progressMesg("Allocating memory...");
    else
      progressMesg(m_strProgMsg + " 72%");
    // Grabs all three bands of the master into one buffer of m_w by 3*m_h.
    m_pixMasterInterface = new int[m_w * (m_h * 3)];
    DravaZa.grabPixels("m_pixMasterInterface", m_imgMasterInterface, 0, 0, m_w,
                       m_h * 3, m_pixMasterInterface, 0, m_w);

    if (INITMSG)
      progressMesg("Allocating memory...Done.");
    else
      progressMesg(m_strProgMsg + " 79%");

    // The dialog is centred on the page rectangle.
    m_dlgRect =
      new Rectangle(m_xPage +
                    m_wPage / 2 - m_imgDialogBox.getWidth(null) / 2,
                    m_yPage +
                    m_hPage / 2 - m_imgDialogBox.getHeight(null) / 2,
                    m_imgDialogBox.getWidth(null),
                    m_imgDialogBox.getHeight(null));

    if (INITMSG)
      progressMesg("Making interface... almost done!");
    else
      progressMesg(m_strProgMsg + " 88%");
    // Order matters: makeButtons creates the arrays that makeStickers fills, and makeInterface
    // must allocate m_pixInterface before redrawButtons pastes button pixels into it.
    makeButtons();
    makeInterface();
    makeStickers();

    if (INITMSG)
      progressMesg("Making interface... done!");
    else
      progressMesg(m_strProgMsg + " 99%");

    DravaZa.flush(m_imgMasterInterface);
    DravaZa.flush(m_imgPaperMask);
    DravaZa.flush(m_imgStickers);
    progressMesg(m_strLoaded);
    setAWTCursor(Frame.CROSSHAIR_CURSOR);

    // Holds the splash until at least 2000 ms after it first appeared.
    while ( (System.currentTimeMillis() - m_tSplash) < 2000)
      try {
        Thread.sleep(250);
      }
      catch (InterruptedException err) {}

    // Clearing m_showSplash lets events through and makes paint copy the offscreen buffer.
    m_showSplash = false;

    DravaZa.flush(m_imgSplash);

    m_offG.setColor(Color.white);
    m_offG.fillRect(0, 0, m_w, m_h);

    // This first redrawButtons pastes every button state, since all buttons start INACTIVE, and
    // the full redraw then paints everything.
    redrawButtons(false);
    redraw(m_bndRect);
  }


  /**
   * Scales src (sw by sh) into dst (dw by dh) by nearest neighbour on a white background. It
   * leaves a margin of raggedEdge columns and topBottom rows: 2 for STATIC, 4 for ACTIVE and 0 for
   * ROLL. ACTIVE also draws a one-pixel red frame around the edge. Source pixels with zero alpha
   * are skipped, so the white shows through.
   */
  private void scaleSticker(int [] dst, int  dw, int dh,
                            int [] src, int sw,  int sh,  int flag) {

    // dst is cleared to opaque white by copying from a scratch array filled with white.
    int size = dw*dh;
    int [] sticker0=new int[size];
    for (int i=0; i<size; i++) sticker0[i]=0xffffffff;
    int raggedEdge = 0;
    int topBottom = 0;

    System.arraycopy(sticker0,0,dst,0,size);

    if (flag == STATIC) {
      raggedEdge = 2;
      topBottom = 2;
    }
    else if (flag == ACTIVE) {
      raggedEdge = 4;
      topBottom = 4;
      // Draws the top and bottom rows first, then the left and right columns of the frame.
      int start = 0;
      int end = (dh - 1) * dw;
      for (int x = 0; x < dw; x++) {
        dst[end] = 0xffff0000;
        dst[start] = 0xffff0000;
        start++;
        end++;
      }
      start = 0;
      end = dw - 1;
      for (int y = 0; y < dh; y++) {
        dst[end] = 0xffff0000;
        dst[start] = 0xffff0000;
        start += dw;
        end += dw;
      }

    }
    else if (flag == ROLL) {
      raggedEdge = 0;
      topBottom = 0;
    }

    int jDstCurr;

    // Source step per destination pixel: a 40-pixel-wide sticker in a 44-pixel STATIC button gives
    // 40 / (44 - 4) = 1.0.
    float xRatio = (float)sw/(float) (dw-raggedEdge*2);
    float yRatio = (float)sh/(float) (dh-topBottom*2);
    float xc = 0;
    float yc = 0;
    // Rows run from topBottom up to, but not including, dh - 2*topBottom, and columns likewise;
    // the source position is truncated to a whole pixel.
    for (int j=topBottom; j<dh-topBottom*2; j++) {
      jDstCurr = j*dw;
      int indexRow = (int)(yc)*sw;
      yc += yRatio;
      int iDst = jDstCurr+raggedEdge;
      xc = 0f;
      for (int i=raggedEdge; i<dw-raggedEdge*2; i++) {
        int indexCol = (int)(xc);
        xc += xRatio;
        int targetPix = src[indexRow+indexCol];
        // copy only pixels that are not fully transparent
        if ((targetPix & 0xff000000)!=0)
        dst[iDst] = targetPix;
        iDst++;
      }
    }
  }


  /**
   * Walks up the parents once to find the enclosing Frame and caches it in m_frame. The cursor is
   * changed only when it differs from the current one.
   */
  private void setAWTCursor(int nCursor) {

    if (m_frame == null) {
      m_frame = getParent();
      while (! (m_frame instanceof Frame))
        m_frame = ( (Component) (m_frame)).getParent();
    }
    if (nCursor != ( ( (Frame)m_frame)).getCursorType())
      ( (Frame) (m_frame)).setCursor(nCursor);
  }

  /**
   * setActive, setRoll and setStatic follow one pattern: if the button is not already in that
   * state, record the state, paste that state's pixels into m_pixInterface and flag the button in
   * m_chgBtn. They return whether anything changed, and they need m_chgBtn to have been allocated
   * by redrawButtons first.
   */
  public boolean setActive(int i) {

    boolean bChanged = false;
    if (btnState[i] != ACTIVE) {
      btnState[i] = ACTIVE;
      copyBits(pixAct[i], i);
      m_chgBtn[i] = true;
      bChanged = true;
    }
    return bChanged;
  }

  /**
   * Sets the caption, message and button captions for the dialog kind; a null button caption hides
   * that button.
   */
  public void setDialogType(int type) {
    m_dialogType = type;
    if (m_dialogType == ERASE) {
      m_strDlgCaption = m_strClearC;
      m_strDlgMesg = m_strClear;
      m_strDlgBtn1 = m_strYes;
      m_strDlgBtn2 = m_strNo;
      m_strDlgBtn3 = null;
    }
    if (m_dialogType == NEXT_PAINTING) {
      m_strDlgCaption = m_strNextC;
      m_strDlgMesg = m_strNext;
      m_strDlgBtn1 = m_strYes;
      m_strDlgBtn2 = m_strNo;
      m_strDlgBtn3 = null;
    }
    if (m_dialogType == SUBMIT) {
      m_strDlgCaption = "Submit This Page?";
      m_strDlgMesg = "To send your painting to the contest, type your e-mail address and press " + m_strYes + ".";
      m_strDlgBtn1 = m_strYes;
      m_strDlgBtn2 = m_strNo;
      m_strDlgBtn3 = null;
      // The field is added to the applet only once, and it is positioned 110 pixels down into the
      // dialog.
      if (m_tf.getParent() == null)
        add(m_tf);
      m_tf.setBounds(m_dlgRect.x + 15, m_dlgRect.y + 110, m_dlgRect.width - 30, 24);
    }
    if (m_dialogType >= SUBMIT_STATUS && m_dialogType <= SUBMIT_FAILURE) {
      String[] caption = { "Sending...", "Thank You!", "Not Sent" };
      String[] mesg = { "", "Your painting was sent for ", "Your painting could not be sent: " };
      // Status kinds 3 to 5 index the arrays as 0 to 2; only OK is offered, as the second button.
      m_strDlgCaption = caption[m_dialogType - SUBMIT_STATUS];
      m_strDlgMesg = mesg[m_dialogType - SUBMIT_STATUS];
      m_strDlgBtn1 = null;
      m_strDlgBtn2 = "OK";
      m_strDlgBtn3 = null;
    }
    if (m_dialogType == BLANK_PAINTING) {
      m_strDlgCaption = m_strBlankC;
      m_strDlgMesg = m_strBlank;
      m_strDlgBtn1 = m_strYes;
      m_strDlgBtn2 = m_strNo;
      m_strDlgBtn3 = null;
    }
  }

  public boolean setRoll(int i) {

    boolean bChanged = false;
    if (btnState[i] != ROLL) {
      btnState[i] = ROLL;
      copyBits(pixRoll[i], i);
      m_chgBtn[i] = true;
      bChanged = true;
    }
    return bChanged;
  }

  public boolean setStatic(int i) {

    boolean bChanged = false;
    if (btnState[i] != STATIC) {
      btnState[i] = STATIC;
      copyBits(pixStat[i], i);
      m_chgBtn[i] = true;
      bChanged = true;
    }

    return bChanged;
  }

  /**
   * Combines the visible slot and the page into a sheet index: slot 2 on page 1, with 9 visible
   * and 12 stickers, gives 11.
   */
  private void setStickerNum(int nSticker) {
    m_stickerNum = nSticker;
    m_currSticker = (m_stickerNum + m_nVisStickers * m_stickerPage) % m_nStickers;
    m_dravaza.setSticker(m_currSticker);
  }

  /**
   * Wraps the page number, so -1 with 3 pages becomes 2.
   */
  private void setStickerPage(int nPage) {
    m_stickerPage = (m_nStickerPages + nPage) % m_nStickerPages;
    m_currSticker = (m_stickerNum + m_nVisStickers * m_stickerPage) % m_nStickers;
    m_dravaza.setSticker(m_currSticker);
  }

  /**
   * Records the start time and launches the loader only once, and only while the splash is pending
   * and init succeeded.
   */
  public void start() {
    m_tRestart = System.currentTimeMillis();

    if ( (m_showSplash) && (!m_initError) && (m_motor == null)) {
      m_motor = new Thread(this);
      m_motor.start();
    }
  }

  /**
   * A stop within one second of the last start is ignored, so the loader keeps running; otherwise
   * the loader thread is stopped and dropped.
   */
  public void stop() {
    if (System.currentTimeMillis() - m_tRestart < 1000)
      return;

    if (m_motor != null) {
      m_motor.stop();
      m_motor = null;
    }
  }

  /**
   * Calls paint directly instead of letting the default update clear the area first.
   */
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Reacts only to the undo hint, and only after the splash: the undo button is set active or
   * static to match the core, and its rectangle is redrawn. Always returns true.
   */
  public boolean updateUI(int event) {

    if ( (! (m_showSplash)) && (event == DravaZa.UI_HINT_UNDO)) {
      if (m_dravaza.canUndo()) {
        setActive(_undo);
      }
      else
        setStatic(_undo);
      redraw(m_rcButton[_undo]);

    }
    return true;
  }

  /**
   * Returns the first button, in index order, whose rectangle contains the point and which is
   * usable now; otherwise returns -1.
   */
  private int whatButton(int x, int y) {

    int n;
    for (n = 0; n < m_nButtons; n++) {
      if (m_rcButton[n].inside(x, y)) {
        // A hit on a hidden or mode-restricted button returns -1 at once without trying later
        // rectangles, so it also masks any overlapping button with a higher index.
        if ( ( (n == _back && !m_hasBack)) || ( (n == _submit && !m_hasSubmit))) {
          return -1;
        }
        // Dialog buttons count only while a dialog is open.
        if ( (!m_dialog && (n == _dlgBtn1 || n == _dlgBtn2 || n == _dlgBtn3))) {
          return -1;
        }
        // Mail, print, trouble and the help navigation buttons count only in help mode.
        if ( (!m_helpMode && (n == _mail || n == _print || n == _trouble ||
                              n == _helpexit || n == _helpdn || n == _helpup))) {
          return -1;
        }
        return n;
      }
    } // for
    return -1;
  }

} // PaintCenter
