package gr.raltarix.dblab.plbs.index;

import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The quadtree index over a rectangular area: it keeps the registered users by id, places them in
 * the tree and sends documents to the users of an area.
 */
public class IndexTree {

	public static boolean DEBUG = false;
	public static int TOTAL_FILTERS = 0;
	
	public enum DocumentAreaShape {RECTANGLE, CIRCLE}
	
	int maxHeight;
	
	// Filled by IndexLeaf.sendDocGetImage: the leaves a document reached and the users that got it
	Stack<Rectangle> docRectangles = new Stack<Rectangle>();
	Stack<EndUser> docWinners = new Stack<EndUser>();
	
	private IndexInternalNode root;
	private Map<Integer, EndUser> users = new ConcurrentHashMap<Integer, EndUser>();
	private double minLongitude, maxLongitude, minLatitude, maxLatitude;
	
	public IndexTree(double minLongitude, double maxLongitude, double minLatitude, double maxLatitude, int maxHeight, int leafCapacity) {
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.maxHeight = maxHeight;
		IndexLeaf.MAX_NODE_USERS = leafCapacity;
		root = new IndexInternalNode(this, new Rectangle(minLongitude, minLatitude, maxLongitude - minLongitude, maxLatitude - minLatitude));
	}
	
	/**
	 * Registers a new user, or gives the profile to the user already registered under id, under
	 * the user's lock as a move or a moveIn through LBSServer holds it
	 */
	public void registerUser(int id, String profileString) {
		EndUser user = users.putIfAbsent(id, new EndUser(id, profileString));
		if (user != null) {
			synchronized (user) {
				user.setProfileString(profileString);
			}
		}
	}
	
	/** Returns the registered user, or null for an unknown id */
	public EndUser getUser(int id) {
		return users.get(id);
	}
	
	/** Places a registered user in the index for the first time */
	public void moveIn(int id, double longitude, double latitude) throws MoveOutOfBoundsException {
		if (!root.isPointIn(longitude, latitude)) {
			throw new MoveOutOfBoundsException(longitude, latitude);
		}
		EndUser user = users.get(id);
		user.setLongitude(longitude);
		user.setLatitude(latitude);
		root.insertUser(user);
	}
	
	/** Moves a given user one move at a time, since EndUser.move is not made for two at once */
	public void move(int id, double longitude, double latitude) throws MoveOutOfBoundsException {
		EndUser user = users.get(id);
		synchronized (user) {
			user.move(longitude, latitude);
		}
	}
	
	/** Sends doc to the users in the circle whose profiles match it, and returns them */
	public Stack<EndUser> sendDocument(XMLTree doc, double longitude, double latitude, double radius) {
		Stack<EndUser> resultUsers = new Stack<EndUser>();
		root.lock();
		root.sendDocument(doc, getBoundingSquare(longitude, latitude, radius), DocumentAreaShape.CIRCLE, resultUsers);
		return resultUsers;
	}
	
	/**
	 * Sends doc as sendDocument does and draws the index with the reached leaves that hold users
	 * and the users that got it. One call at a time, since the two stacks are shared.
	 */
	public synchronized IndexImage sendDocGetImage(XMLTree doc, double longitude, double latitude, double radius) {
		docRectangles.clear();
		docWinners.clear();
		root.lock();
		root.sendDocGetImage(doc, getBoundingSquare(longitude, latitude, radius));
		return new IndexImage(root, docRectangles, docWinners);
	}
	
	private Rectangle getBoundingSquare(double longitude, double latitude, double radius) {
		return new Rectangle(longitude - radius, latitude - radius, 2*radius, 2*radius);
	}
	
	public IndexInternalNode getRoot() {
		return root;
	}
	
	public double getMinLongitude() {
		return minLongitude;
	}
	
	public double getMaxLongitude() {
		return maxLongitude;
	}
	
	public double getMinLatitude() {
		return minLatitude;
	}
	
	public double getMaxLatitude() {
		return maxLatitude;
	}
	
}
