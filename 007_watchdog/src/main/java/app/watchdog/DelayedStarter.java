package app.watchdog;

// Waits a few seconds, then loads the session and switches the controller to the next state
final class DelayedStarter extends Thread{
	final private GameController controller;
	
	DelayedStarter(GameController controller) {
		this.controller = controller;
	}
	
	public final void run() {
		try{			
			Thread.sleep(4000);
			// A failed load is only printed, so the state stays unchanged and the game is not
			// aborted.
			try {
				controller.session.computeScores();
				controller.goToState(6);
			} catch(Exception e){
				e.printStackTrace();
			}
		} catch(InterruptedException e){
			e.printStackTrace();
			controller.abortGame();
		}
	}
}
