/*
 * Shared constants and the operation set for the drawing side of a client-server pair. Byte action
 * ids name input and setting events. Int constants cover paint modes and modifiers, resource ids,
 * file and post formats, result states, rendering phases, brushes, line widths, defaults and UI
 * hints. The methods are grouped as page load and save, pen and key input, setters with matching
 * in-mode queries, page commands such as erase, undo and submit, and getters for the current
 * state. FloodFill reads the modifier and sticker values to choose how it colors each filled run.
 */
package dravaza;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

// to handle transactions between server, client
public interface IPSPServer {
    static public final byte _aIdNoAction = 0;
    static public final byte _aIdMouseDown = 1;
    static public final byte _aIdMouseUp = 2;
    static public final byte _aIdMouseDrag = 3;
    static public final byte _aIdKeyPress = 4;
    static public final byte _aIdSetStaticPenColor = 5;
    static public final byte _aIdSetStaticBrush = 6;
    static public final byte _aIdSetPaintMode = 7;
    static public final byte _aIdSetPaintModeModifier = 8; 
    static public final byte _aIdSetSticker = 9;
    static public final byte _aIdSubmitPage = 10;
    static public final byte _aIdSetStaticLine = 14;
    // paint mode constants
    static public final int PAINT_MODE = 0;
    static public final int ERASE_MODE = 1;
    static public final int FLOOD_FILL_MODE = 4;
    /**
     * FloodFill.fillSticker sets this mode, and FloodFill then tiles the sticker across the image
     * width, copying only fully opaque sticker pixels into the filled runs.
     */
    static public final int STICKER_MODE = 8;

    /**
     * FloodFill.fill reads these three values. With 11 it fills with one color. With 12 the hue
     * shifts by 0.004 per column on either side of the seed column, wrapping around 0 and 1. With
     * 13 saturation drops by 0.004 per row from the seed row upward, and brightness drops by 0.005
     * per row below it, both clamped at zero.
     */
    static public final int PAINT_MODIFIER = 11;
    static public final int RAINBOW_MODIFIER = 12;
    static public final int WATER_MODIFIER = 13;

    // resource id's
    static public final int LINE_ART = 1;
    static public final int STICKERS = 8;
    static public final int TEXTURE = 4;
    static public final int PAPER_MASK = 2;
    static public final int ALL_RESOURCES = 16;
    // load/save formats
    static public final int IMAGE = 0;
    static public final int PIXELS = 1;
    // state
    static public final int SUCCESS = 0;
    static public final int STATUS = 1;
    static public final int FAILURE = 2;
    // post formats
    static public final int BINARY = 0;
    static public final int BASE64 = 1;
    // Book domain constants
    static public final int PRE_RENDER = 0;
    static public final int RENDERING = 1;
    static public final int POST_RENDER = 2;
    /**
     * Brush, line and render-phase groups all reuse small values starting at 0, so a number only
     * has meaning together with its group.
     */
    static public final int BRUSH = 0;
    static public final int CRAYON = 1;
    static public final int LARGE_BRUSH = 2;
    static public final int LINE_1 = 0;
    static public final int LINE_2 = 1;
    static public final int LINE_3 = 2;
    static public final int LINE_4 = 3;
    static public final int LINE_5 = 4;
    static public final int LINE_6 = 5;
    // default
    static public final int DEF_LINE = 2;
    static public final int DEF_COLOR = 2;
    /**
     * Twelve entries written as plain 0xRRGGBB values, with the alpha byte left at zero.
     */
    static public final int[] DEF_PALETTE = { 0xFFFFFF,0x666666,0,0xFF0000,0xFFCC00,0xFEFE00,0x339900,0x0000FF,0x6600FF,0xFF66CC,0xEFD889,0x996600  }; 

    void init();
    // export/load page
    void save(String fname, int fmt) throws IOException; 
    void load(String fname, int fmt) throws IOException; 
    // actions
    void onPenDown(int x, int y);
    void onPenDrag(int x, int y);
    void onPenMove(int x, int y, boolean penIsDown);
    void onPenUp(int x, int y);
    void onKeyPress(int key);
    void serverRedraw(Graphics g, Rectangle r);
    void setStaticPenColor(int color);
    void setStaticBrush(int width);
    void setSticker(int resid);
    void setPaintMode();
    void setPaintModifier();
    void setRainbowModifier();
    void setWaterModifier();
    void setEraseMode();
    void setFloodFillMode();
    void setStickerMode();
    boolean inPaintMode();
    boolean inPaintModifier();
    boolean inRainbowModifier();
    boolean inWaterModifier();
    boolean inEraseMode();
    boolean inFloodFillMode();
    boolean inStickerMode();
    // commands
    void erasePage();
    void undo();
    /**
     * Every submission field is passed as a separate string, and an I/O failure is reported as
     * IOException.
     */
    void submitPage(String pageDate, int type, String name, String age, String city, String state, String email, String keywords, String resPath, String hintTxt, String host) throws IOException;
    // meta/state
    int getCurrStaticPenColor();
    int getCurrStaticBrush(); 
    int getSticker();
    boolean canUndo();
    /**
     * Interface fields are implicitly public, static and final, so these four hints are constants
     * like those above, even without modifiers.
     */
    int UI_HINT_UNDO = 0;
    int UI_HINT_SWATCHES = 1;
    int UI_HINT_PENS = 2;
    int UI_HINT_ALL = 3;
}
