package gr.raltarix.dblab.plbs.benchmark;

/**
 * One queued move: the user's id and the point it moves to.
 */
public class UserMove
{
	private int id;
	private double longitude;
	private double latitude;
	
	public UserMove(int id, double longitude, double latitude)
	{
		this.id = id;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public int getId()
	{
		return id;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}
}
