/*
 * Callbacks that the drawing code uses to report progress, submission progress and status text,
 * redraw an image region, and request UI updates.
 */
package dravaza;

import java.awt.Image;
import java.awt.Rectangle;

public interface IPSPClient {
    public void onProgress(String msg, int val, int max);

    public void onSubmitProgress(int val, String msg);

    public void showStatus(String msg);

    public void clientRedraw(Image img, Rectangle r);

    public boolean updateUI(int event);

}
