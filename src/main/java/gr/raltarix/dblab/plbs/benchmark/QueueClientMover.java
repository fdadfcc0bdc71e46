/*
 * Consumer thread for user moves. Each instance waits for a permit on
 * UserArrivalEmulator.moveMutex, takes the head of the shared move list and applies it with
 * IndexTree.move. It then raises SERVED_MOVES, a static counter that every mover shares under
 * counter_lock.
 */
package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.index.MoveOutOfBoundsException;

import java.util.List;

public class QueueClientMover implements Runnable
{
	private static int CLIENT_MOVERS_NO = 0;
	public static int SERVED_MOVES = 0;
	public static Object counter_lock = new Object();
	public static Object time_lock = new Object();
	public static long startTime = System.nanoTime();

	private IndexTree index;
	
	private List<UserMove> moveList;
	
	private int clientMoverThreadId;
	private Thread runner;
	private double minLongitude, maxLongitude, minLatitude, maxLatitude;
		
	public QueueClientMover(IndexTree index, List<UserMove> moveList)
	{
		this.index = index;
		this.moveList = moveList;
		
		clientMoverThreadId = CLIENT_MOVERS_NO++;
		
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{	
		UserMove move = null;
		int id = 0;
		double newLongitude, newLatitude;
		
		
		while(true)
		{
			move = null;
			try
			{
				// moveMutex is created in the UserArrivalEmulator constructor, so that emulator
				// must exist before any mover starts. The semaphore starts with one permit and
				// gains one per queued move, so remove(0) can still find the list empty. The
				// caught IndexOutOfBoundsException then leaves move null, and the loop goes round
				// again.
				UserArrivalEmulator.moveMutex.acquire();
				move = moveList.remove(0);
			}
			catch (InterruptedException e)
			{
			}
			catch (IndexOutOfBoundsException e)
			{
			}
			if(move!=null)
			{
				id = move.getId();
				newLongitude = move.getLongitude();
				newLatitude = move.getLatitude();
				try
				{
					index.move(id, newLongitude, newLatitude); 
				}
				catch (MoveOutOfBoundsException e)
				{
					System.out.println("User " + id + ": " + e.getMessage());
				}
				synchronized(counter_lock)
				{
					SERVED_MOVES++;
				}
			}
		}
	}
}
