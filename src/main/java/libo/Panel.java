package libo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that DownLoadView draws on. It has no Commands, so both soft keys reach
 * keyPressed as -6 and -7.
 */
public class Panel extends Canvas {
    static Font font = Font.getDefaultFont();
    /**
     * True while the download manager is shown; its Back key clears it.
     */
    boolean managerShown = true;
    private final Displayable mainScreen;

    Panel(Displayable mainScreen) {
        this.mainScreen = mainScreen;
        setFullScreenMode(true);
        DownLoadView.instance.setSize(getWidth(), getHeight());
    }

    protected void sizeChanged(int width, int height) {
        DownLoadView.instance.setSize(width, height);
    }

    protected void paint(Graphics graphics) {
        if (this.managerShown) {
            DownLoadView.instance.paint(graphics);
        }
    }

    protected void keyPressed(int keyCode) {
        if (this.managerShown) {
            DownLoadView.instance.keyPressed(keyCode, this);
            if (!this.managerShown) {
                MIDlet.display.setCurrent(this.mainScreen);
            }
        }
    }
}
