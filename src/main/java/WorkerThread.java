final class WorkerThread extends Thread {

	// Runs loading steps until the progress reaches 100
	public final void run() {
		try {
			while (Game.getLoadProgress() < 100) {
				Game.loadStep();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
