/*
 * Checked exception signalling a position outside the indexed area, optionally naming its
 * coordinates.
 */
package gr.raltarix.dblab.plbs.index;

public class MoveOutOfBoundsException extends Exception {

	public MoveOutOfBoundsException(double longitude, double latitude) {
		super("Coordinates out of indexing bounds: lon = " + longitude + ", lat = " + latitude);
	}

	public MoveOutOfBoundsException() {
		super();
	}

}
