import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// FullCanvas game loop. Holds a static flag array and the shared Graphics handle, and draws
// bevelled box borders in several styles.
public final class GameEngine extends FullCanvas implements Runnable {
    public static boolean[] flags = new boolean[3];
    public static Graphics graphics;

    // Draws a framed box at (x, y) of the given size; style selects the colour scheme and bevel depth.
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        // Resets the clip on the static shared handle to the full 128x128 screen before anything
        // is drawn.
        GameEngine.graphics.setClip(0, 0, 128, 128);
        // Each style paints nested rectangles in order, so every later fill covers the middle of
        // the one before and leaves a border ring.
        if (style == 1) {
            graphics.setColor(120, 104, 75);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(160, 140, 105);
            // Styles 1 and 2 keep x and width, so the bands appear only at the top and bottom;
            // height 10 gives the darkest rows at y and y+9.
            graphics.fillRect(x, y + 1, width, height - 2);
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y + 2, width, height - 4);
        } else if (style == 2) {
            graphics.setColor(216, 195, 158);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(219, 199, 170);
            graphics.fillRect(x, y + 1, width, height - 2);
        } else if (style >= 3 && style <= 9) {
            if (style == 3) {
                graphics.setColor(101, 86, 63);
            } else {
                graphics.setColor(240, 240, 240);
            }
            graphics.fillRect(x, y, width, height);
            switch (style) {
                case 3:
                case 8: {
                    graphics.setColor(189, 169, 140);
                    break;
                }
                case 4:
                case 5:
                case 7:
                case 9: {
                    graphics.setColor(101, 86, 63);
                    break;
                }
                case 6: {
                    graphics.setColor(219, 199, 170);
                    break;
                }
            }
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            switch (style) {
                case 3:
                case 4:
                case 5:
                case 7: {
                    graphics.setColor(219, 199, 170);
                    break;
                }
                case 6:
                case 8: {
                    graphics.setColor(101, 86, 63);
                    break;
                }
                case 9: {
                    graphics.setColor(189, 169, 140);
                    break;
                }
            }
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        } else if (style == 20) {
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(189, 169, 140);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        } else if (style >= 30 && style <= 31) {
            graphics.setColor(240, 240, 240);
            graphics.fillRect(x, y, width, height);
            if (style == 30) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(219, 199, 170);
            }
            // Shrinking by 1 rather than 2 leaves a light edge only on the top and left; the fill
            // reaches the right and bottom edges.
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        } else if (style == 10 || style == 11) {
            if (style == 10) {
                graphics.setColor(120, 104, 75);
            } else {
                graphics.setColor(8, 81, 156);
            }
            graphics.fillRect(x, y, width, height);
            if (style == 10) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(66, 134, 198);
            }
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            if (style == 10) {
                graphics.setColor(160, 140, 105);
            } else {
                graphics.setColor(132, 186, 247);
            }
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
            if (style == 10) {
                graphics.setColor(189, 169, 140);
            } else {
                graphics.setColor(66, 134, 198);
            }
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
            if (style == 10) {
                graphics.setColor(120, 104, 75);
            } else {
                graphics.setColor(8, 81, 156);
            }
            // Any style not listed draws nothing, though the clip is still reset.
            graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        }
    }
}
