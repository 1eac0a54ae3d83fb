/*
 * Runs the game as a MIDlet that shows one of two canvases at a time. startApp shows the splash on
 * first start, and the splash later calls showGame. Each switch drops the reference to the other
 * canvas and requests garbage collection. readImageResource pulls a named image out of the packed
 * "/res.o" archive. setPaused stores the flag and then either calls onPause or reapplies the
 * stored size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Disciple extends MIDlet {
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 128;
	Displayable screen;

	private boolean paused = true;
	private byte[][] resources = new  byte[10][];
	private int width;
	private int height;
	private KingdomWarCanvas gameScreen;
	private SplashCanvas splashScreen;

	public Disciple() {
	}

	public void destroyApp(boolean b) {
	}

	protected void pauseApp() {
		setPaused(false);
	}

	protected void startApp() {
		// A displayable that is already current, as on resume, is set again rather than rebuilding
		// the splash.
		Displayable c = Display.getDisplay(this).getCurrent();
		if (c != null)
			Display.getDisplay(this).setCurrent(c);
		else
			showSplash();
	}

	public void showSplash() {
		splashScreen = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(splashScreen);
		// Only one canvas is referenced at a time, so the old one's images can be reclaimed by the
		// gc call that follows.
		gameScreen = null;
		System.gc();
	}

	public void showGame() {
		gameScreen = new KingdomWarCanvas(this);
		Display.getDisplay(this).setCurrent(gameScreen);
		splashScreen = null;
		System.gc();
	}

	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public void onPause() {
	}

	public void setPaused(boolean b) {
		paused = b;
		if (!paused)
			onPause();
		else
			setSize(width, height);
	}

	public boolean isPaused() {
		return paused;
	}

	public static Image loadImage(String file) throws IOException {
		return readImageResource(file);
	}

	// Scans the packed resource archive for the named entry and decodes its bytes as an image.
	public static Image readImageResource(String file) throws IOException {
		DataInputStream ds = null;
		try {
			// The leading slash makes the lookup absolute, so it does not depend on String's
			// package.
			ds = new DataInputStream(file.getClass().getResourceAsStream("/res.o"));
			// Each entry is a UTF name, a long length and that many bytes, and entries whose name
			// does not match are read and discarded. If the name is absent, readUTF reaches the
			// end of the stream and throws EOFException.
			while (!file.equals(ds.readUTF()))
				ds.readFully(new byte[(int) ds.readLong()]);
			int len = (int) ds.readLong();
			byte[] bytes = new byte[len];
			ds.readFully(bytes);
			return Image.createImage(bytes, 0, bytes.length);
		}
		finally {
			if (ds != null)
				try {
					ds.close();
				}
				catch (IOException e) {
				}
		}
	}
}
