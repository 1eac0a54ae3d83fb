/*
 * Shows a two-image splash on a white screen, then starts the game. The constructor loads "/0.png"
 * and "/1.png" and starts a thread. The thread repaints about once a second for five ticks, and
 * paint switches to the second image once tick passes 2. On the sixth pass the thread drops the
 * images, calls showGame and exits.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {
	private MIDlet midlet;
	private Image[] frames = new Image[2];
	private int tick;

	public SplashCanvas(MIDlet midlet) {
		super();
		this.midlet = midlet;
		try {
			for (int i = 0; i < frames.length; i++) {
				frames[i] = Image.createImage("/" + i + ".png");
			}
		}
		catch (IOException e) {
			// A failed load leaves later entries null, and paint then skips drawing those frames.
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			long t = System.currentTimeMillis();
			if (tick < 5) {
				repaint();
				tick++;
			}
			else {
				frames = null;
				try {
					((Disciple) midlet).showGame();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			// Sleeps the rest of a one-second period, at least 1 ms; work taking 200 ms leaves an
			// 800 ms sleep.
			long delay = 1000 - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(delay > 0 ? delay : 1);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void paint(Graphics g) {
		int frame = (tick > 2 ? 1 : 0);
		// A local copy is needed because run may null the field on its own thread between the
		// check and the draw.
		Image[] frames = this.frames;
		if ((frames != null) && (frames[frame]!=null)) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Disciple.SCREEN_WIDTH, Disciple.SCREEN_HEIGHT);
			g.drawImage(frames[frame], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
