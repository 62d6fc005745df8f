/*
 * Moves two counters, position and step, back and forth between zero and their maxima, and asks
 * the owning Slider to redraw after every move. It pauses longer at each end of the sweep. The
 * loop runs only while the public running flag is true, so a caller sets running before starting
 * the thread and clears it to stop. finished then becomes true.
 */
package unnamed;

public final class AnimationThread implements Runnable {

	public int step, delay, maxStep;
	public int position, maxPosition;
	public boolean refresh, running, finished;
	private int direction;
	private final Slider owner;
	
	public AnimationThread(Slider owner) {
		this.owner = owner;
	}
	
	private void setDelay(int delay) {
		this.delay = delay;
		this.refresh = true;
	}
	
	public void run() {
		delay = 1000;
		position = 0;
		step = 0;
		refresh = false;
		finished = false;
		
		while (running) {
			try {
				Thread.sleep(delay);
				
				// When setDelay has set refresh, the long delay is slept a second time and kept
				// for the next loop. Otherwise the delay drops to 50 ms after this sleep. Any
				// exception from sleep is swallowed, so the loop goes on.
				if (!refresh) delay = 50;
				else {
					Thread.sleep(delay);
					refresh = false;
				}
			} catch (Exception ignore) {
			}
			
			if (direction == 0) {
				position++;
				if (position >= maxPosition) position = maxPosition;
				
				step++;
				if (step >= maxStep) step = maxStep;
				
				// The direction only turns once both counters are at their limits: with maxStep 3
				// and maxPosition 5, step stops at 3 while position keeps climbing to 5.
				if (step >= maxStep && position >= maxPosition) {
					direction = 1;
					setDelay(1000);
				}
			}
			else {
				position--;
				if (position <= 0) position = 0;
				
				step--;
				if (step <= 0) step = 0;
				
				if (position <= 0 && step <= 0) {
					direction = 0;
					setDelay(1000);
				}
			}
			
			owner.redraw();
		}
		
		running = false;
		finished = true;
	}
}
