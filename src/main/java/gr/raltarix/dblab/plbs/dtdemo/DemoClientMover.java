/*
 * Demo worker that moves random users forever. After a random pause of up to 10 seconds it picks
 * an id, shifts that user's position within the index bounds read at construction, and applies the
 * move with IndexTree.move. An interrupt or a MoveOutOfBoundsException ends the loop with a
 * printed message.
 */
package gr.raltarix.dblab.plbs.dtdemo;

import gr.raltarix.dblab.plbs.index.EndUser;
import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.index.MoveOutOfBoundsException;

import java.util.Date;
import java.util.Random;

public class DemoClientMover implements Runnable
{
	private static Random randomGenerator = new Random();
	private static int CLIENT_MOVERS_NO = 0;
	
	private IndexTree index;
	private int minUserId, maxUserId;
	
	private int clientMoverThreadId;
	private Thread runner;
	private double minLongitude, maxLongitude, minLatitude, maxLatitude;
	
	
	public DemoClientMover(IndexTree index, int minUserId, int maxUserId)
	{
		this.index = index;
		this.minUserId = minUserId;
		this.maxUserId = maxUserId;
		
		clientMoverThreadId = CLIENT_MOVERS_NO++;
		
		minLongitude = index.getMinLongitude();
		maxLongitude = index.getMaxLongitude();
		minLatitude = index.getMinLatitude();
		maxLatitude = index.getMaxLatitude();
		
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{	
		int id = 0;
		double longitude, latitude;
		double newLongitude, newLatitude;
		
		try
		{
			while(true)
			{	
				Thread.sleep((long) (randomGenerator.nextDouble() * 10000));
				// Ids run from minUserId+1 to maxUserId. With 0 and 100, a draw of 0.999 gives
				// 99+0+1 = 100, and a draw of 0 gives 1.
				id = (int) (randomGenerator.nextDouble()*(maxUserId - minUserId)) + minUserId + 1;
				EndUser user = index.getUser(id);
				longitude = user.getLongitude();
				latitude = user.getLatitude();
				newLongitude = getRandomCoord(longitude, minLongitude, maxLongitude, id);
				// Latitude passes id+1, so the divisible-by-4 test can differ between axes. For id
				// 4, longitude keeps the clock sign and latitude takes the opposite; for id 3 it
				// is the reverse.
				newLatitude = getRandomCoord(latitude, minLatitude, maxLatitude, id+1);
				if (IndexTree.DEBUG)
				{
					System.out.println("Client " + id + ": moved by thread " + Thread.currentThread().getName() + " to x = " + newLongitude + ", y = " + newLatitude);
					System.out.flush();
				}
				index.move(id, newLongitude, newLatitude);
				// killAll is checked only after a move, so a thread may sleep and move once more
				// before it adds itself to DemoGUI.killedThreads and stops.
				if (DemoGUI.killAll)
				{
					synchronized(DemoGUI.class)
					{
						DemoGUI.killedThreads = DemoGUI.killedThreads + 1;
					}
					System.out.println("Thread " + runner.getName() + " stopped.");
					break;
				}
			}
		}
		catch (InterruptedException e)
		{
			System.out.println("ClientMover Thread " + clientMoverThreadId + " terminated " +
				"due to the following exception:\n" + e.getMessage());
		}
		catch (MoveOutOfBoundsException e)
		{
			System.out.println("User " + id + ": " + e.getMessage());
		}
	}
	
	private double getRandomCoord(double coord, double minCoord, double maxCoord, int id)
	{
		double coordDif = maxCoord - minCoord;
		Date currentDate = new Date();
		// Direction flips every 5 seconds and is opposite for ids not divisible by 4
		int deltaCoordSign = (currentDate.getSeconds() / 5 % 2 == 0)? 1 : -1;
		deltaCoordSign = (id % 4 == 0) ? deltaCoordSign : -deltaCoordSign; 
		// At second 12, 12/5 = 2 is even, so the clock sign is +1. The step is up to a hundredth
		// of the range: bounds 0..512 give at most 5.12. Past the top, the result is 511.488, one
		// thousandth of the range below the maximum.
		double deltaCoord = deltaCoordSign * randomGenerator.nextDouble() * coordDif / 100.0;
		if (coord + deltaCoord < minCoord)
			return minCoord;
		else if (coord + deltaCoord > maxCoord)
			return maxCoord - (coordDif / 1000.0);
		else
			return coord + deltaCoord;
	}
}
