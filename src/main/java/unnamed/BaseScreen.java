/*
 * Abstract screen contract: subclasses supply loading, per-frame update and drawing, reset, and
 * handling of key presses, releases and commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public abstract void update();

    public abstract boolean load();

    public abstract void draw(Graphics graphics);

    public abstract void reset();

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void commandAction(Command command);
}
