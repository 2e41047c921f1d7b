package dravaza;

import java.awt.Color;

/**
 * Scanline flood fill over a packed ARGB buffer of m_w by m_h pixels. Painted colors come from a
 * per-row or per-column table (m_array) or from a tiled sticker, chosen by m_mode. Coordinates are
 * passed as shorts, so both dimensions must fit in a short.
 */
public class FloodFill {
  static final boolean VERBOSE = false;
  // alpha plus the top bit of each color channel; pixels equal under this mask match the seed
  final int _tmask = 0xFF808080;

  protected int[] m_buff;
  protected int m_w;
  protected int m_h;
  protected int m_InitPixel;
  protected short[] m_Done = null;
  private int m_toWriteIntoDone;
  private int m_DoneSize;
  private short[] m_Q = null;
  private int m_nRequests;
  private int m_first;
  private int m_last;
  private int m_maxIx;
  private boolean m_OverFlag;

  private int[] m_mask;
  private int[] m_array;
  private int[] m_starray;
  private int m_size;
  private int m_mode;
  private int m_hSt;
  private int m_wSt;
  private int m_stsize;

  public FloodFill(int[] mask, int[] buff, int w, int h) {
    m_mask = mask;
    m_buff = buff;
    m_w = w;
    m_h = h;
    // Sized for the larger dimension because rainbow mode indexes m_array by x, while paint and
    // water modes index it by y.
    m_array = new int[Math.max(m_w, m_h)];
    m_size = m_w*m_h;
  }

  /**
   * Paints the run, then records it as a triple (xStart, xEnd, y) so ToQ skips segments already
   * filled. The list grows by half once the written count reaches m_DoneSize, e.g. 300 -> 450.
   */
  protected final void AddToDone(short xStart, short xEnd, short y) {
    HorLine(xStart, xEnd, y);
    if (m_toWriteIntoDone>=m_DoneSize) {
      ReAllocDone((m_DoneSize >> 1) * 3);
    }
    m_Done[m_toWriteIntoDone++] = xStart;
    m_Done[m_toWriteIntoDone++] = xEnd;
    m_Done[m_toWriteIntoDone++] = y;
  }

  /**
   * True when (x,y) stops the fill. That happens when its color differs from the seed under
   * _tmask, when its mask entry is not all ones, or when it already holds the color this mode
   * would paint there.
   */
  public boolean Border(short x , short y) {
    int coord = y * m_w + x;
    int colIn = m_buff[coord];
    // Only alpha and each channel's top bit are compared, e.g. 0xFF7F0000 and 0xFF000000 both
    // reduce to 0xFF000000 and match.
    if ( (colIn & _tmask) == (m_InitPixel & _tmask) ) {
      int mask = m_mask[coord];
      if (mask == 0xFFFFFFFF ) {
        if (m_mode == IPSPServer.PAINT_MODIFIER) {
            if ( (colIn == m_array[y]) || (x<0 || x>=m_w || y<0 || y>m_h) ) {
              return true;
            } else {
              return false;
            }
        } else if (m_mode == IPSPServer.RAINBOW_MODIFIER && colIn == m_array[x]) {
          return true;
        } else if (m_mode == IPSPServer.STICKER_MODE) {
            // The sticker tile repeats every m_hSt rows, so row y reads tile row y % m_hSt.
            int index = (y % m_hSt) * m_w + x;
            int colIn2 = m_starray[ index ];
            if (colIn == colIn2) {
                return true;
            }
        }
        return false;
      } else {
        return true;
      }
    } else {
      return true;  
    }
  }

  public final int GetPixel(short x , short y) {
    return m_buff[x+m_w*y];
  }

  public void HorLine(short xStart , short xEnd , short y) {
      //Set pixel colors for an horizontal line . Called by AddToDone . 
    xEnd++;
    if (m_mode == IPSPServer.RAINBOW_MODIFIER || m_mode == IPSPServer.PAINT_MODIFIER) {
        // Rainbow colors vary by column, so the slice is taken at the same x. The paint table
        // holds one color throughout, so any slice works.
        System.arraycopy(m_array,xStart,m_buff,y*m_w+xStart,xEnd-xStart);
    } else if (m_mode == IPSPServer.WATER_MODIFIER) {
        int start = y*m_w + xStart;
        int end = start + (xEnd-xStart);
        for (int pos = start; pos < end; pos++) {
          // Water mode uses one color per row.
          m_buff[pos] = m_array[y];
        } 
    } else if (m_mode == IPSPServer.STICKER_MODE) {
        int start = (y % m_hSt) * m_w + xStart;
        int end = start + (xEnd-xStart);
        int dst = y*m_w + xStart;
        for (int pos = start; pos < end; pos++,dst++) {
            int pix = m_starray[pos];
            // copy only fully opaque sticker pixels
            if ( (pix&0xFF<<24  | 0xFF<<16 | 0xFF<<8 | 0xFF) == (0xFF<<24  | 0xFF<<16 | 0xFF<<8 | 0xFF) ) {
                  m_buff[dst] = pix;
            }
        } 
    }
  }

  public final boolean MayAdd() {
      // The ring is full when last sits directly before first, wrapping at m_maxIx.
      return ((m_last == m_maxIx) ? m_first != 0 : m_first != (m_last + 1));
  }

  public final void QDeQ() {
    // Each entry is 4 shorts: x1, x2, y, dir. Taking the only entry leaves m_last at -1, which
    // marks the queue empty.
    int q = (m_first << 2) ; 
    // get first element.
    if (m_first == m_last)  m_last = -1;
    m_first++;
    // If next member would be (m_maxIx+1)...
    if (m_first > m_maxIx)  m_first = 0; // ...first is zero.
    Request(m_Q[q++] , m_Q[q++] , m_Q[q++] , m_Q[q]) ; // get area project.
  }

  public final void QEnQ(short x1 , short x2 , short y , short dir) {
    if(QIsEmpty ())
        m_first = 0 ;           // Reset pointers.
    else if (!MayAdd()) {
      ReAlloc() ; // Increase Q array size.
    }
    //  Go to next entry
    if (++m_last > m_maxIx)
        m_last = 0 ;  // If Q end hit , last will be zero .
    {
      int q = (m_last << 2) ; // 4 values for each line .
      m_Q[q++] = x1 ;  // Add line to Q
      m_Q[q++] = x2 ;
      m_Q[q++] = y ;
      m_Q[q] = dir ;
    }
  }

  public final boolean QIsEmpty() {
    return m_last<0;
  }
 
  /**
   * Grows to 2*m_maxIx+1 slots and unrolls a wrapped queue so the oldest entry lands at slot 0.
   * E.g. with h=100, doFloodFill sets m_maxIx to 200, giving 401 slots.
   */
  public final void ReAlloc() { 
    //  Allocate Q in larger size
    int m = m_maxIx*2 ;
    short[] tmp = new short[(m+1) << 2] ;
    if (m_Q != null) {
      int n = 0;
      int wrapped = (m_first<=m_last) ? 0: 1; 
      // Called only on a full queue, so an unwrapped one has first 0 and last m_maxIx, and copying
      // through m_maxIx takes every entry.
      int last = Math.max(m_last,m_maxIx)+1;
      for (int i=m_first<<2; i<last<<2;) {
          tmp[n++] = m_Q[i++]; // Get all the values
      }
      if (wrapped>0) {
        for (int i=0; i<(m_last+1)<<2;) {
          tmp[n++] = m_Q[i++];
        }
      }
      // n counts shorts, so n/4 entries were kept.
      m_last = (n >> 2) - 1;
    } else {
        m_last = -1 ;
    }
    m_Q = tmp ;
    m_first = 0 ;
    m_maxIx = m ;
  }

  public final void ReAllocDone(int DoneSize) {
    short[] temp = new short[DoneSize*3];
    if (m_Done != null) {
      for(int i=0;i<m_toWriteIntoDone;i++) {
        temp[i] = m_Done[i];
      }
    }
    else
      m_toWriteIntoDone = 0;
    m_Done = temp;
    m_DoneSize = DoneSize;
  }

  //Request area filling. This function first fills pixels to
  //the right and to the left of (xStart,y) and then scans
  //these are for new segments . xStart and xEnd mark the
  //leftmost and rightmost pixel of an already filled area
  //near row y-dir or y+dir .
  private final void Request(short xStart , short xEnd , short y , short dir) {
    // look for leftmost border of the new area
    short x1, x2;
    // Skip border pixels rightward from xStart to the first fillable x1, then walk left from there
    // to the run's left end.
    for(x1=xStart ; x1<m_w && Border(x1 , y) ;x1++) ;
    for(x2=(short)(x1-1) ;x2>=0 && !Border(x2 , y) ;x2--) ;
    // Reaching column 0 means the fill touched the image edge.
    if (x2<0)  m_OverFlag = true ;
    x1 = (short)(x2+1);
    //start running on the left end of the segment (at x1) which equals x2.
    if (x1 > xEnd)
      return;
    // Scanning starts at whichever is further right, the run's left end or xStart.
    short x = (x1 > xStart ? x1 : xStart);
    boolean InArea = x1 < xStart ; // Is x1 inside the area?
    while (true) {
      if (!InArea) {
        if (x >= m_w)
          return;
        if (!Border(x , y)) {
          // Last was outside but x is inside => new pixel (x,y)
          // starts a segment , and it becomes the definition of x1 .
          InArea = true;
          x1 = x;
          if (x == xEnd)
            continue; // examine x again as an inside pixel
        }
        if (x >= xEnd)
          return;
      } else {
        if (x >= m_w) {
          m_OverFlag = true ;
        }
        if (x >= m_w || Border(x , y)) {
          //  (x-1) is inside and x is out of new area .
          InArea = false;
          // The run just ended: continue on the next row in the same direction.
          ToQ(x1 ,(short)(x-1), (short)(y+dir) , dir) ;
          // The first request is one of two seed requests on the same row, so only the second
          // paints it.
          if (m_nRequests > 0)
            AddToDone(x1 , (short)(x-1) , y) ;
          // Besides the seeds, parts of the run that stick out past the parent span [xStart, xEnd]
          // may leak around a corner, so they are also queued back toward the previous row.
          if (m_nRequests > 1) {
            ToQ(x1 ,(short)(xStart-2) ,(short)(y-dir) , (short)-dir) ;
            ToQ((short)(xEnd+1) ,(short)(x-1),(short)(y-dir) ,(short)-dir) ;
          }
          if (x >= xEnd)
            return;
        }
      }
      x++;
    }
  }

  private final void ToQ(short x1, short x2, short y, short dir) {
      //exit quickly for illegal segments
      if(x1 > x2 || y<0 || y >= m_h)
          return ;
      // make sure segment is not included in one from
      // the m_Done list .
      int i;
      for (i=0 ; i< m_toWriteIntoDone; i+=3) {
          if (m_Done[i+2] == y && x1<=m_Done[i+1] && x2>=m_Done[i] )
          {
            /*  currently requested segment is taken care of . */
            break ;
          }
      }
      if (i < m_toWriteIntoDone)
          return ;
      //If above point was no reached, request paint into the area
      QEnQ(x1 ,x2 ,y ,dir) ;
  }
    
  public final boolean doFloodFill(short x,short y) { 
    // The seed color every other pixel is compared against under _tmask.
    m_InitPixel = m_buff[y*m_w + x];
    m_maxIx = m_h*2;
    m_Q = null;
    ReAlloc();
    m_OverFlag = false;
    m_Done = null;
    ReAllocDone(m_h * 3);
    // Start flood fill with the seed given. Later requests are performed by
    // the Request method.
    // Use ToQ method to set a request for running on a line below and above
    // the run in point. ToQ ignores a request whose line is already on the
    // done list.
    ToQ(x,x,y,(short)-1);
    ToQ(x,x,y,(short)1);
    // Request reads this count to tell the seed requests apart from later ones.
    m_nRequests=0;
    while(!QIsEmpty()) { 
      QDeQ() ;
      m_nRequests++;
    }
    m_Q = null; // Clear Q array to save space.
    // A run reaching column 0 or the right edge sets m_OverFlag.
    return !m_OverFlag ; // false when the fill ran into the image edge.
  }

  // mode=11 paint modifier
  // mode=12 spectrum modifier
  // mode=13 for water modifer
  public void fill(int x, int y, int color, int mode) {
      m_mode = mode; 
      if (m_mode == IPSPServer.RAINBOW_MODIFIER) {
        // Hue moves 0.004 per column away from the seed x, wrapping within [0,1], so 250 columns
        // span one full cycle.
        float[] hsb = Color.RGBtoHSB((color>>16)&0xFF,(color>>8)&0xFF,color&0xFF,null);
        float hue = hsb[0];
        float sat = hsb[1];
        float bri = hsb[2];
        for (int i=x; i>=0; i--) {
            hue -= 0.004f;
            if (hue < 0) 
                hue = 1+hue;
            m_array[i] = Color.HSBtoRGB(hue,sat,bri);
        }
        hue = hsb[0];
        for (int i=x+1; i<m_w; i++) {
            hue += 0.004f;
            if (hue > 1) 
                hue = hue-1;
            m_array[i] = Color.HSBtoRGB(hue,sat,bri);
        }
      } else if (m_mode == IPSPServer.PAINT_MODIFIER) { 
        float[] hsb = Color.RGBtoHSB((color>>16)&0xFF,(color>>8)&0xFF,color&0xFF,null);
        float sat = hsb[1];
        float bri = hsb[2];
        float hue = hsb[0];
        // Every entry gets the same color, so any index into the table paints alike.
        for (int i=0; i<m_array.length; i++) {
          m_array[i] = Color.HSBtoRGB(hue,sat,bri);
        }
      } else if (m_mode == IPSPServer.WATER_MODIFIER) {
            float[] hsb = Color.RGBtoHSB((color>>16)&0xFF,(color>>8)&0xFF,color&0xFF,null);
            float hue = hsb[0];
            float sat = hsb[1];
            float bri = hsb[2];
            // Saturation drops 0.004 per row from the seed row upward. Below it, brightness drops
            // 0.005 per row. Both stop at 0.
            for (int i=y; i>=0; i--) {
                sat -= 0.004f;
                if (sat < 0.0f) 
                    sat = 0.0f;
                m_array[i] = Color.HSBtoRGB(hue,sat,bri);
            }
            sat = hsb[1]; 
            for (int i=y+1; i<m_h; i++) {
                bri -= 0.005f;
                if (bri < 0) 
                    bri = 0;
                m_array[i] = Color.HSBtoRGB(hue,sat,bri);
            }
      } 
      doFloodFill((short)x,(short)y);
  }

  public void fillSticker(int x, int y, int[] st, int wSt, int hSt) {
      m_mode = IPSPServer.STICKER_MODE;
      // The tile buffer is m_w wide and m_hSt tall, and is reused while the sticker size is
      // unchanged.
      if (m_wSt != wSt || m_hSt != hSt || m_starray == null) {
          m_wSt = wSt;
          m_hSt = hSt;
          m_stsize = m_w*m_hSt;
          m_starray = new int[m_stsize];
      }
      // tile the sticker horizontally across the full width
      for (int h=0; h<m_hSt; h++) {
          int stloc = (h * m_w) ;
          int st2 = (h * m_wSt) ; 
          for (int w=0; w<m_w; w++) {
            // Repeats each sticker row across the full width, so column w reads w % m_wSt.
            m_starray[stloc++] = st[st2+(w % m_wSt)];
          }
      }
      doFloodFill((short)x,(short)y);
  }
};
