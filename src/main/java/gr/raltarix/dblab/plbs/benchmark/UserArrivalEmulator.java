/*
 * Producer of user moves. Its thread sleeps for an exponentially drawn number of nanoseconds,
 * picks a random user id and nudges that user's current position by a small random step. It
 * appends a UserMove and releases one permit of the static moveMutex that QueueClientMover threads
 * acquire.
 */
package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.index.EndUser;
import gr.raltarix.dblab.plbs.index.IndexTree;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class UserArrivalEmulator implements Runnable
{
	public static int MAX_QUEUE_SIZE = 1000;
	public static Semaphore moveMutex;
	
	private List<UserMove> moveList;
	private double meanTime;
	private Thread runner;
	private int users, size;
	private IndexTree index;
	private Random intervalGenerator, userGenerator;
	
	public UserArrivalEmulator(List<UserMove> moveList, double meanTime, IndexTree index, int users, int size)
	{
		this.moveList = moveList;
		this.meanTime = meanTime;
		this.index = index; 
		this.users = users;
		this.size = size;
		
		moveMutex = new Semaphore(1);
		
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{
		double longitude, latitude;
		double newLongitude, newLatitude;
		int id = 0;
		intervalGenerator = new Random();
		userGenerator = new Random();
		while(true)
		{
			if (moveList.size() >= MAX_QUEUE_SIZE)
				continue;
			try
			{
				double interval = -meanTime * Math.log(intervalGenerator.nextDouble());
				Thread.sleep(0, (int) interval);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Ids run from 0 to users-1. An id for which getUser returns null is skipped, so it
			// queues no move and releases no permit.
			id = (int) (userGenerator.nextDouble() * users);
			EndUser user = index.getUser(id);
			if (user!=null)
			{
				longitude = user.getLongitude();
				latitude = user.getLatitude();
				newLongitude = getRandomCoord(longitude, 0, size, id);
				newLatitude = getRandomCoord(latitude, 0, size, id+1);
				moveList.add(new UserMove(id,newLongitude,newLatitude));
				// Releasing only after the add means the permit granted for this move never comes
				// before the move is in the list.
				moveMutex.release();
			}
		}
	}
	
	private double getRandomCoord(double coord, double minCoord, double maxCoord, int id)
	{
		double coordDif = maxCoord - minCoord;
		// The sign is +1 or -1 with equal odds, and the step is uniform up to
		// coordDif*Program.distance. With bounds 0..512 and distance 0.00001 a step is under
		// 0.00512, and an overshoot above 512 returns 511.488.
		int deltaCoordSign = userGenerator.nextDouble()>0.5 ? 1 : -1; 
		double deltaCoord = deltaCoordSign * userGenerator.nextDouble() * coordDif * Program.distance;
		if (coord + deltaCoord < minCoord)
			return minCoord;
		else if (coord + deltaCoord > maxCoord)
			return maxCoord - (coordDif / 1000.0);
		else
			return coord + deltaCoord;
	}
}
