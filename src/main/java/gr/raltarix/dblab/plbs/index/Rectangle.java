/*
 * Axis-aligned area in longitude and latitude, stored as a minimum corner plus width and height.
 * Every constructor and setter recomputes the cached center, so the getters stay consistent. It
 * tests whether a point lies in the half-open rectangle or in the inscribed circle, and whether it
 * overlaps another rectangle.
 */
package gr.raltarix.dblab.plbs.index;

public class Rectangle {
	private double minLongitude;
	private double minLatitude;

	private double height;
	private double width;
	
	private double centerLongitude;
	private double centerLatitude;
	
	
	public Rectangle(Rectangle r) {
		minLongitude = r.minLongitude;
		minLatitude = r.minLatitude;
		width = r.width;
		height = r.height;
		centerLongitude = r.centerLongitude;
		centerLatitude = r.centerLatitude;
	}
	
	/**
	 * Rectangle anchored at the origin. For example, 10 by 4 gets center (5, 2).
	 */
	public Rectangle(double width, double height) {
		minLongitude = 0.0;
		minLatitude = 0.0;
		this.width = width;
		this.height = height;
		centerLongitude = width/2.0;
		centerLatitude = height/2.0;
	}
	
	public Rectangle(double minLongitude, double minLatitude, double width, double height) {
		this.minLongitude = minLongitude;
		this.minLatitude = minLatitude;
		this.width = width;
		this.height = height;
		centerLongitude = minLongitude + width/2.0;
		centerLatitude = minLatitude + height/2.0;
	}
	
	/**
	 * Half-open test. With min 0 and width 10, a point at 0 is inside and one at 10 is not, so a
	 * point on an edge shared by two adjacent rectangles falls only in the one that starts there.
	 */
	public boolean isPointIn(double longitude, double latitude) {
		double lonDif = longitude-minLongitude;
		double latDif = latitude-minLatitude;
		return (lonDif >= 0 &&  lonDif < width && latDif >= 0 && latDif < height);
	}
	
	
	public boolean isPointIn(double longitude, double latitude, IndexTree.DocumentAreaShape shape) {
		
		if(shape == IndexTree.DocumentAreaShape.RECTANGLE) {
			double lonDif = longitude-minLongitude;
			double latDif = latitude-minLatitude;
			return (lonDif >= 0 &&  lonDif < width && latDif >= 0 && latDif < height);
		} else if (shape == IndexTree.DocumentAreaShape.CIRCLE) {
			
			double centerLongitude = minLongitude + width/2;
			double centerLatitude = minLatitude + height/2;
			// The circle's radius comes from the width alone. Width 10 at min 0 gives center 5 and
			// radius 5, and a point exactly 5 away is outside.
			double radius = width/2;

			double lonDif = longitude - centerLongitude;
			double latDif = latitude - centerLatitude;
			return (lonDif*lonDif + latDif*latDif < radius*radius);
		} else {
			return false;
		}
		
		
	}
	
	
	/**
	 * Rectangles touching along an edge count as overlapping. This rectangle at min 5 against r at
	 * min 0 with width 5 gives lonDif 5, which is not beyond r.width, so the test goes on to
	 * latitude.
	 */
	public boolean overlaps(Rectangle r) {
		double lonDif = minLongitude - r.minLongitude;
		
		if(lonDif>=0)  {
			if(r.width < lonDif) {
				return false;
			}
		} else {
			if(width < -lonDif) {
				return false;
			}
		}
		
		double latDif = minLatitude - r.minLatitude;
		
		if(latDif>0) {
			if(r.height < latDif) {
				return false;
			}
		} else {
			if(height < -latDif) {
				return false;
			}
		}
		
		return true;
	}
	
	
	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
		centerLongitude = minLongitude + width/2.0;
	}
	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
		centerLatitude = minLatitude + height/2.0;
	}
	public void setHeight(double height) {
		this.height = height;
		centerLatitude = minLatitude + height/2.0;
	}
	public void setWidth(double width) {
		this.width = width;
		centerLongitude = minLongitude + width/2.0;
	}
	
	public void setMembers(double minLongitude, double minLatitude, double width, double height) {
		this.minLongitude = minLongitude;
		this.minLatitude = minLatitude;
		this.width = width;
		this.height = height;
		centerLongitude = minLongitude + width/2.0;
		centerLatitude = minLatitude + height/2.0;
	}

	public double getMinLongitude(){
		return minLongitude;
	}
	public double getMinLatitude(){
		return minLatitude;
	}
	public double getHeight(){
		return height;
	}
	public double getWidth(){
		return width;
	}
	public double getCenterLongitude() {
		return centerLongitude;
	}
	public double getCenterLatitude() {
		return centerLatitude;
	}
	
	
	


}
