/*
 * Timer task that, once the splash delay passes, switches its canvas from the splash screen to the
 * main view.
 */
import java.util.TimerTask;

public final class SplashTask extends TimerTask {

	private final MainCanvas outer;

	SplashTask(MainCanvas outer) {
		this.outer = outer;
	}

	public final void run() {
		MainCanvas.onSplashDone(outer);
	}

}
