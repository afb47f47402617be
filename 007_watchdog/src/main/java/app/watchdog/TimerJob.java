/*
 * When a java.util.Timer runs this task, it asks the controller to show alert 9 on the timer's
 * thread.
 */
package app.watchdog;

final class TimerJob extends java.util.TimerTask{
	final private GameController controller;
	
	TimerJob(GameController controller) {
		this.controller = controller;
	}
	
	public final void run() {
		controller.showAlert(9);
	}
}
