package gr.raltarix.dblab.plbs.benchmark;

/**
 * Thread, started from the constructor, that every period prints the moves and documents served
 * per second since the last print, resetting the counters and the start time.
 */
public class TimeKeeper implements Runnable
{
	private long periodMillis;
	private Thread runner;
	
	public TimeKeeper(long periodMillis)
	{
		this.periodMillis = periodMillis;
		
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{
		int moves, docs;
		long now, elapsed;
		while(true)
		{
			try
			{
				Thread.sleep(periodMillis);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			synchronized(QueueClientMover.counter_lock)
			{
				moves = QueueClientMover.SERVED_MOVES;
				QueueClientMover.SERVED_MOVES = 0;
			}
			synchronized(QueueDocumentSender.counter_lock)
			{
				docs = QueueDocumentSender.SERVED_DOCS;
				QueueDocumentSender.SERVED_DOCS = 0;
			}
			synchronized(QueueClientMover.time_lock)
			{
				now = System.nanoTime();
				elapsed = now - QueueClientMover.startTime;
				QueueClientMover.startTime = now;
			}
			double seconds = elapsed / 1000000000.0;
			System.out.println("Moves per second: " + (moves / seconds));
			System.out.println("Documents per second: " + (docs / seconds));
		}
	}
}
