/*
 * Plain white canvas that draws a logo centred on a point. In mode 1 a separate thread slides the
 * logo in from the left. startAnimation starts that thread, which waits until the canvas is on
 * screen and then moves the logo's x position in 12 frames about 40 ms apart. Pressing FIRE
 * forwards fireCommand to the listener kept by setCommandListener.
 */
package app.watchdog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas implements Runnable {

	private Image image;
	private Thread animationThread;
	private boolean running = false;
	int mode = -1; // 1 slides the logo in from the left
	private int[] position = { 0, 0 };
	private CommandListener listener;

	public IntroCanvas(Image image) {
		super();
		this.image = image;
		// position defines the point where the image's center is painted
		this.position[0] = -1000;
		this.position[1] = 0;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			graphics.drawImage(image, position[0], position[1],
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void run() {
		// wait, until this screen is active
		int retries = 0;
		boolean showing = false;
		// Checks isShown every 100 ms for up to 10 tries, about one second. This covers the delay
		// ScreenManager.showDisplayable may add before the canvas becomes current. If the canvas
		// is still hidden, the thread ends without animating.
		while (retries < 10) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isShown()) {
				showing = true;
				break;
			}
			retries++;
		}
		if (!showing) {
			return;
		}
		this.running = true;
		switch (mode) {
		case 1:
			// from left to center, halving the distance in every step
			getWidth();
			int height = getHeight();
			Thread current = Thread.currentThread();
			long sleep = 40; // 40 ms per frame => 25/s
			position[0] = -powerOfTwo(2, 12) + getWidth() / 2;
			position[1] = height / 2;
			int steps = 12;
			// A later startAnimation replaces animationThread, which ends this loop on its next
			// pass.
			while (animationThread == current) {
				long time = System.currentTimeMillis();
				// powerOfTwo(2, n) gives 2^n. With a width of 176 the x position goes -4008,
				// -1960, -936 and so on, down to 86 at steps 1. The loop then stops.
				position[0] = -powerOfTwo(2, steps) + getWidth() / 2;
				repaint();
				if (--steps == 0) {
					break;
				}
				long elapsedTime = System.currentTimeMillis() - time;
				if (elapsedTime < sleep) {
					try {
						Thread.sleep(sleep - elapsedTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
		running = false; // animation finished
		return;
	}

	/**
	 * Starts at 2 and shifts left power-1 times, so power 3 gives 8. Power 0 gives 1.
	 */
	private static int powerOfTwo(int index, int power) {
		if (power == 0) return 1;
		int result = 2;
		for (int i = 1; i < power; i++) {
			result = result << 1;
		}
		return result;
	}
	
	public final void startAnimation() {
		if (running) {
			return;
		}
		animationThread = new Thread(this);
		animationThread.start();
	}

	Command fireCommand;

	public final void setCommandListener(CommandListener commandListener) {
		super.setCommandListener(commandListener);
		this.listener = commandListener;
	}

	/**
	 * getGameAction can throw for a key code it does not map, and such keys are ignored.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception dummy) {
			return;
		}
		if (gameAction == FIRE) {
			listener.commandAction(fireCommand, this);
		}
	}
}
