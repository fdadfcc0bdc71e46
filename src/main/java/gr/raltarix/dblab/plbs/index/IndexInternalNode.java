package gr.raltarix.dblab.plbs.index;

import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.Stack;

/**
 * Quadtree internal node with one child per NodeLocation, stored by ordinal.
 */
public class IndexInternalNode extends IndexNode {

	 private IndexNode[] childNodes;
	 /**
	  * Indicates the number of node's children occupied by users. 
	  * Range: 0 - 4
	  */
	 private byte noOfOccupiedChildren;
	
 /**
  * Takes over a leaf's area, depth, location, father and path. It starts locked, with empty leaves
  * as children and a count of 0, and the caller must unlock it.
  */
 public IndexInternalNode(IndexLeaf sourceLeaf) {
		 
	 this.quadrant = new Rectangle(sourceLeaf.quadrant);
	 this.depth = sourceLeaf.getDepth();
	 this.nodeLocation = sourceLeaf.getNodeLocation();
	 this.fatherNode = sourceLeaf.getFatherNode();
	 this.nodePath = sourceLeaf.nodePath;
	 
	 lock();
		 
	 this.childNodes = new IndexNode[IndexNode.NODE_LOCATIONS.length];
		 
	 for(NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		 this.childNodes[loc.ordinal()] = new IndexLeaf(loc, this);
	 }
		 
	 noOfOccupiedChildren = 0;
		 
 }
 
 /**
  * Root node: it sets the tree reference that all nodes share, and it has depth 0 and no location.
  */
 public IndexInternalNode(IndexTree indexTree,Rectangle quadrant) {
	 
	 IndexNode.indexTree = indexTree;
	 
	 this.quadrant = quadrant;
	 this.depth = 0;
	 nodeLocation = null;
	 this.childNodes = new IndexNode[IndexNode.NODE_LOCATIONS.length];
	 nodePath = "0";
	 noOfOccupiedChildren = 0;
	 
	 for(NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		 childNodes[loc.ordinal()] = new IndexLeaf(loc, this);
	 }
	 
 }
 
 // Inserts the user without using node locks
 public void insertUserNonLock(EndUser user) {
	 IndexLeaf containingLeaf = this.getContainingNode(user);
	 if(containingLeaf != null) {
		 containingLeaf.insertUser(user);
	 }
 }
 
 @Override
 public void insertUser(EndUser user) { 
	 lock();

	 IndexNode[] zombieNode = new IndexNode[1];
	 IndexLeaf containingLeaf = getContainingLeaf(user.getLongitude(), user.getLatitude(),
			 /*isNodeLocked*/true,
			 /*modifyNodeLocking*/true,
			 /*keepFatherLocked*/true,
			 /*containingZombieNode*/zombieNode);
	 
	 if(containingLeaf != null) {
		 containingLeaf.insertUser(user);
		 containingLeaf.unlock();
		 if (zombieNode[0] != null) {
			 zombieNode[0].unlock();
		 }
		 if (containingLeaf.getFatherNode() != null) {
			 containingLeaf.getFatherNode().unlock();
		 }
	 }
 }
 
 @Override
 public void insertUser(EndUser user, boolean modifyNodeLocking) {
 
	 double longitude = user.getLongitude();
	 double latitude = user.getLatitude();
	 
	 /* this.getContainingLeaf() is necessary to make sure that user can still be inserted into this node */
	 IndexNode[] zombieNode = new IndexNode[1];
	 IndexLeaf destinationLeaf = this.getContainingLeaf(longitude, latitude, 
			 /*isNodeLocked*/false, 
			 /*modifyNodeLocking*/modifyNodeLocking,
			 /*keepFatherLocked*/true,
			 zombieNode);
	 
	 IndexInternalNode tmpFatherNode = null;
	 if ( destinationLeaf != null) {
				destinationLeaf.insertUser(user);
		 
			tmpFatherNode = destinationLeaf.getFatherNode();
			
			destinationLeaf.unlock();
			
			if ( zombieNode[0] != null) {
				zombieNode[0].unlock();
			}
			if (tmpFatherNode != null && tmpFatherNode != this) {
				tmpFatherNode.unlock();
			}
	 }
	 // For debugging purposes
	 else {
		 System.out.println("O xrhsths exei metakinhthei apo allou..:");
		 System.out.println("Node Path = " + nodePath + "\nx = " + longitude + "\t" +"y = " + latitude);
	 }
	 if (tmpFatherNode == this && modifyNodeLocking) {
		 this.unlock();
	 }
	 
}

 /** Moves the user to the new location, updating all relevant info */
 public void moveUser(EndUser user, double longitudeTo, double latitudeTo) {
	 
	 double longitudeFrom = user.getLongitude();
	 double latitudeFrom = user.getLatitude();
	 
	 IndexLeaf sourceLeaf;
	 IndexLeaf destinationLeaf;
	 IndexNode[] zombieNode;

	 zombieNode = new IndexNode[1];
	 sourceLeaf = this.getContainingLeaf(longitudeFrom, latitudeFrom, 
			 /*isNodeLocked*/true, 
			 /*modifyNodeLocking*/false, 
			 /*keepFatherLocked*/false,
			 zombieNode);
	 // Reset so that only the destination path's zombie is released below.
	 zombieNode[0] = null;
	 destinationLeaf = this.getContainingLeaf(longitudeTo, latitudeTo, 
			 /*isNodeLocked*/true, 
			 /*modifyNodeLocking*/true, 
			 /*keepFatherLocked*/true,
			 zombieNode);
	 
	 IndexInternalNode fatherToUpdate = null;
	 
	 if ( sourceLeaf != null) {
		 fatherToUpdate = sourceLeaf.removeUser(user, 
				 /*sourceLeaf might be evicted*/true, 
				 /*locked by caller*/true, 
				 /*updateFather*/false);
	 }
	 
	 // The coordinates change only after the user has left the source leaf and before it enters
	 // the destination leaf.
	 user.setLongitude(longitudeTo);
	 user.setLatitude(latitudeTo);
	 
	 if ( destinationLeaf != null) {
			destinationLeaf.insertUser(user);
			
			destinationLeaf.unlock();
			
			if ( zombieNode[0] != null) {
				zombieNode[0].unlock();
			}
			
			destinationLeaf.getFatherNode().unlock();
		}
	 // This runs last because it locks the father and may cascade upward.
	 if (fatherToUpdate !=null) {
		 fatherToUpdate.decrOccupiedChildren();
	 }
 }

 /** Increases noOfOccupiedChildren by one and returns the new value */
 public byte incrOccupiedChildren() {
 	return ++noOfOccupiedChildren;
 }
 
 /** Decreases noOfOccupiedChildren by one and if it reaches 0 replaces the node with an IndexLeaf */
 public void decrOccupiedChildren() {
	 this.lock();
	 
	 noOfOccupiedChildren--;
	 
	 if ( noOfOccupiedChildren == 0 && depth > 0) {
		 IndexLeaf replacingLeaf = new IndexLeaf(this.nodeLocation, this.fatherNode);
		 this.replacingNode = replacingLeaf;
		 this.fatherNode.setChildNode(this.nodeLocation, replacingLeaf);
		 this.isZombieNode = true;
		 
		 this.unlock();
		 
		 this.fatherNode.decrOccupiedChildren();
	 }
	 else {
		 this.unlock();
	 }

 }
 
 /** Returns the leaf containing the given point, locked, or null if no child contains it.
  * A zombie node met on the way is stored in zombieNode[0]. */
 public IndexLeaf getContainingLeaf(double longitude, double latitude,
		 boolean isNodeLocked,
		 boolean modifyNodeLocking,
		 boolean keepFatherLocked,
		 IndexNode[]/*out*/ zombieNode) {
	 
	 // Initialize with this node
	 IndexNode tmpFatherNode = this;
	 IndexNode tmpChildNode = null;
	 boolean containingChildNodeFound = false;
	 
	 if (modifyNodeLocking && !isNodeLocked) {
		 lock();
	 }
	 
	 // Checking whether this node is a zombie node means that we don't start with handling
	 // a zombie node but when searching leaves
	 if ( isZombieNode) {
		 if (modifyNodeLocking) {
			 unlock();
		 }
		 // Notice: false for isNodeLocked, true for modifyNodeLocking so that the father gets locked
		 return fatherNode.getContainingLeaf(longitude, latitude, false, true, keepFatherLocked, zombieNode);
	 }
	 
	 do {
		 containingChildNodeFound = false;
		 for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
			 tmpChildNode = ((IndexInternalNode)tmpFatherNode).childNodes[loc.ordinal()];
			 if (tmpChildNode.isPointIn(longitude, latitude)) {
				 tmpChildNode.lock();
				 
				 containingChildNodeFound = true;
				 
				 if ( tmpChildNode instanceof IndexLeaf == false) {
					 // The zombie stays locked and is reported to the caller. Its replacement
					 // hangs under the same father, so tmpFatherNode is kept.
					 if (tmpChildNode.isZombieNode && tmpChildNode instanceof IndexInternalNode) {
						 zombieNode[0] = tmpChildNode;
						 tmpChildNode = tmpChildNode.replacingNode;
						 tmpChildNode.lock();
					 }
					 else {
						 // This node is released on descent only when the caller let this method
						 // manage its lock.
						 if (tmpFatherNode != this || modifyNodeLocking) {
							 tmpFatherNode.unlock();
						 }
						 tmpFatherNode = tmpChildNode;
					 }
				 }
				 break;
			 }
		 }
	 }
	 while (tmpChildNode instanceof IndexInternalNode && containingChildNodeFound);
	 
	 if (containingChildNodeFound) {
		 if (!keepFatherLocked) {
			 if ( zombieNode[0] != null && (zombieNode[0] != this || modifyNodeLocking)) {
				 zombieNode[0].unlock();
			 }
			 if (tmpFatherNode != this || modifyNodeLocking) {
				 tmpFatherNode.unlock();
			 }
		 }
		 // With keepFatherLocked the caller must release the leaf, tmpFatherNode and
		 // zombieNode[0].
		 return (IndexLeaf)tmpChildNode;
	 }
	 else {
		 if (tmpFatherNode != this || modifyNodeLocking) {
			 tmpFatherNode.unlock();
		 }
		 return null;
	 }
 }

@Override
// TODO: This should never return null unless user is not inside the indexTree bounds
 public IndexLeaf getContainingNode(EndUser user) {

	 
	 double userLongitude = user.getLongitude();
	 double userLatitude = user.getLatitude();
	 
	 if (!this.isPointIn(userLongitude, userLatitude)) {
		 if (this.fatherNode == null) {	// i.e. we are at the root node
			 return null;	// We shouldn't be here
		 }
		 return this.fatherNode.getContainingNode(user);
	 }
	 
	 // Descend into the child quadrant containing the user
	 if ( userLongitude < quadrant.getCenterLongitude() ) {
		 if ( userLatitude < quadrant.getCenterLatitude() ) {
			 return childNodes[NodeLocation.BOTTOM_LEFT.ordinal()].getContainingNode(user);
		 }
		 else {
			 return childNodes[NodeLocation.UP_LEFT.ordinal()].getContainingNode(user);
		 }
	 }
	 else {
		 if ( userLatitude < quadrant.getCenterLatitude() ) {
			 return childNodes[NodeLocation.BOTTOM_RIGHT.ordinal()].getContainingNode(user);
		 }
		 else {
			 return childNodes[NodeLocation.UP_RIGHT.ordinal()].getContainingNode(user);
		 }
	 }
 }

 // if successful, continues to lock the descendant
 public IndexNode getContainingDescendantNode(double lon1, double lat1, double lon2, double lat2) {
	 for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		 IndexNode tmpChildNode = childNodes[loc.ordinal()];
		 if (tmpChildNode.isPointIn(lon1, lat1) && tmpChildNode.isPointIn(lon2, lat2)) {
			 tmpChildNode.lock();
			 this.unlock();
			 if (tmpChildNode instanceof IndexLeaf) {
				 return tmpChildNode;
			 }
			 else {
				 return ((IndexInternalNode)tmpChildNode).getContainingDescendantNode(lon1, lat1, lon2, lat2);
			 }
		 }
	 }
	 return this;
 }
 
 public IndexNode getChildNode(NodeLocation childLocation) {
	 return childNodes[childLocation.ordinal()];
 }
 
 public void setChildNode(NodeLocation childLocation, IndexNode childNode) {
	 this.childNodes[childLocation.ordinal()] = childNode;
 }
 
 @Override
 /** When reaching an internal node, this locks the children that overlap with
  * boundingRectangle and passes sendDocument() to them */
 public void sendDocument(XMLTree doc, Rectangle boundingRectangle, IndexTree.DocumentAreaShape shape, Stack<EndUser> resultUsers) {
	 
	// Lock the overlapping children before releasing this node
	for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		IndexNode child = childNodes[loc.ordinal()];
		if (boundingRectangle.overlaps(child.getQuadrant())) {
			child.lock();
		}
	}
	unlock();
	
	for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
        IndexNode child = childNodes[loc.ordinal()];
        if (boundingRectangle.overlaps(child.getQuadrant())) {
            child.sendDocument(doc, boundingRectangle, shape, resultUsers);
        }
	
    }
 }
 
 @Override
 /** When reaching an internal node, this locks the children that overlap with
  * boundingRectangle and passes sendDocGetImage() to them */
 public void sendDocGetImage(XMLTree doc, Rectangle boundingRectangle) {
	 
	 // Lock the overlapping children before releasing this node
	 for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		 IndexNode child = childNodes[loc.ordinal()];
		 if (boundingRectangle.overlaps(child.getQuadrant())) {
			 child.lock();
		 }
	 }
	 unlock();
	 
	 for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		 IndexNode child = childNodes[loc.ordinal()];
		 if (boundingRectangle.overlaps(child.getQuadrant())) {
			 child.sendDocGetImage(doc, boundingRectangle);
		 }
		 
	 }
 }
 
 /** Searches the children in order, locking each one while it is searched,
  * and returns the first neighbor found, or null */
 @Override
 public EndUser findNeighbor(XMLTree doc) {
	 
	 EndUser returnUser = null;
	 
	for (NodeLocation loc : IndexNode.NODE_LOCATIONS) {
		IndexNode child = childNodes[loc.ordinal()];
		child.lock();
		returnUser = child.findNeighbor(doc);
		if(returnUser != null) {
			child.unlock();
			return returnUser;
		}
		child.unlock();
	}
	return null;
 }
}
