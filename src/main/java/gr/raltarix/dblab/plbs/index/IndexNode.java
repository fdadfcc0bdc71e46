package gr.raltarix.dblab.plbs.index;

import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Common part of the quadtree's nodes: the quadrant a node covers, its place in the tree and a
 * reentrant lock. A zombie node has been replaced in its father by replacingNode.
 */
public abstract class IndexNode {

	public enum NodeLocation {BOTTOM_LEFT, UP_LEFT, BOTTOM_RIGHT, UP_RIGHT}
	
	public static final NodeLocation[] NODE_LOCATIONS = NodeLocation.values();
	
	// The tree that all nodes share, set by the root's constructor
	static IndexTree indexTree;
	
	Rectangle quadrant;
	int depth;
	NodeLocation nodeLocation;
	IndexInternalNode fatherNode;
	String nodePath;
	boolean isZombieNode = false;
	IndexNode replacingNode = null;
	
	private final ReentrantLock nodeLock = new ReentrantLock();
	
	IndexNode() {
	}
	
	/**
	 * Takes the father's quarter at the given location, split at the father's centre the same way
	 * IndexInternalNode.getContainingNode descends.
	 */
	IndexNode(NodeLocation nodeLocation, IndexInternalNode fatherNode) {
		Rectangle fatherQuadrant = fatherNode.getQuadrant();
		double halfWidth = fatherQuadrant.getWidth()/2.0;
		double halfHeight = fatherQuadrant.getHeight()/2.0;
		boolean isLeft = nodeLocation == NodeLocation.BOTTOM_LEFT || nodeLocation == NodeLocation.UP_LEFT;
		boolean isBottom = nodeLocation == NodeLocation.BOTTOM_LEFT || nodeLocation == NodeLocation.BOTTOM_RIGHT;
		
		this.quadrant = new Rectangle(isLeft ? fatherQuadrant.getMinLongitude() : fatherQuadrant.getCenterLongitude(),
				isBottom ? fatherQuadrant.getMinLatitude() : fatherQuadrant.getCenterLatitude(),
				halfWidth, halfHeight);
		this.depth = fatherNode.getDepth() + 1;
		this.nodeLocation = nodeLocation;
		this.fatherNode = fatherNode;
		this.nodePath = fatherNode.nodePath + nodeLocation.ordinal();
	}
	
	public void lock() {
		nodeLock.lock();
	}
	
	public void unlock() {
		nodeLock.unlock();
	}
	
	public Rectangle getQuadrant() {
		return quadrant;
	}
	
	public int getDepth() {
		return depth;
	}
	
	public NodeLocation getNodeLocation() {
		return nodeLocation;
	}
	
	public IndexInternalNode getFatherNode() {
		return fatherNode;
	}
	
	public boolean isPointIn(double longitude, double latitude) {
		return quadrant.isPointIn(longitude, latitude);
	}
	
	/**
	 * Returns this node or its nearest ancestor whose quadrant holds the point, or null when even
	 * the root does not.
	 */
	public IndexNode getLowerCommonNode(double longitude, double latitude) {
		IndexNode node = this;
		while (node != null && !node.isPointIn(longitude, latitude)) {
			node = node.fatherNode;
		}
		return node;
	}
	
	public abstract void insertUser(EndUser user);
	
	public abstract void insertUser(EndUser user, boolean modifyNodeLocking);
	
	public abstract IndexLeaf getContainingNode(EndUser user);
	
	public abstract void sendDocument(XMLTree doc, Rectangle boundingRectangle, IndexTree.DocumentAreaShape shape, Stack<EndUser> resultUsers);
	
	public abstract void sendDocGetImage(XMLTree doc, Rectangle boundingRectangle);
	
	public abstract EndUser findNeighbor(XMLTree doc);
	
}
