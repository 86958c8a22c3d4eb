/*
 * Abstract MIDlet base that adds nothing, so subclasses implement startApp, pauseApp and
 * destroyApp themselves.
 */
package game.engine;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

}
