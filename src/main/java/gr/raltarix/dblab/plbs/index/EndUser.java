package gr.raltarix.dblab.plbs.index;

import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Query;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.XPQuery;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

public class EndUser {
	
	// A counter keeping track of the total number of moves, used for determining the
	// next node to be emptied for test purposes
	static int moveCounter = 0;

	private double longitude;
	private double latitude;
	int id;
	private IndexLeaf fatherLeaf;
	private String profileString;
	private String name;
	
	// Instantiation of the query profile
	private Query profile;
	
	public EndUser(int id, String profileString) {
		this.id = id;
		this.profileString = profileString;
		
		if (profileString != null) {
			this.profile = XPQuery.parseQuery(profileString,-1);
			
			// Set the query.user field so as to enable hook to user's data in executeOnDocument()
			profile.setUser(this);
		}
		this.fatherLeaf = null;
	}
	
	public EndUser(int id, String profileString, String name) {
		this.id = id;
		this.profileString = profileString;
		this.name = name;
		if (profileString != null) {
			this.profile = XPQuery.parseQuery(profileString,-1);
			
			// Set the query.user field so as to enable hook to user's data in executeOnDocument()
			profile.setUser(this);
		}
		this.fatherLeaf = null;
	}
	
	/**
	 * Registers the user with the given leaf. A null old profile means there is no earlier profile
	 * to replace.
	 */
	public EndUser(int id, String profileString, IndexLeaf fatherLeaf) {
		this(id, profileString);
		
		this.fatherLeaf = fatherLeaf;
		if (fatherLeaf != null) {
			fatherLeaf.updateProfile(this,null);
		}		
	}
	
	/**
	 * Shares the parsed profile object with the source user, so that profile's user link still
	 * refers to the source. The copy is not registered with any leaf.
	 */
	public EndUser(EndUser user) {
		this.id = user.id;
		this.name = user.name;
		this.profileString = user.profileString;
		this.profile = user.profile;
		this.fatherLeaf = user.fatherLeaf;
	}
	
	
	/**
	 * fatherLeaf can change between the read and the lock, so this loops, unlocking a leaf that is
	 * no longer the father, until the leaf it locked is still the father. The caller then owns that
	 * leaf's lock. Returns null when there is no father.
	 */
	public IndexLeaf getFatherLeafLocked() {
		IndexLeaf initialFatherLeaf = null;
		
		do {
			if (initialFatherLeaf != null) {
				initialFatherLeaf.unlock();
			}
			initialFatherLeaf = this.fatherLeaf;
			if (initialFatherLeaf == null) {
				return null;
			}
			initialFatherLeaf.lock();
			
		} while (initialFatherLeaf != this.fatherLeaf);
		
		return initialFatherLeaf;
	}
	
	/**
	 * Requires a non-null fatherLeaf, which is dereferenced below. If the new point is outside the
	 * index, the user is removed first and then the exception is thrown.
	 */
	public void move(double longitude, double latitude) throws MoveOutOfBoundsException {
		
		// for debugging
		if (this.fatherLeaf == null) {
			System.out.println(this.id + " has no father!!");
		}
		
		// The least common node is the father of the following:
		// 1. The zombie node. If the leaf is to stay in the same place, the zombie node will
		// not be modified, and its son leaf will still not be in the new fatherNode,
		// so the node to be locked will still be the zombie node
		// 2. The lowest (commmon) node that completely includes both locations. For the same
		// reason as above, this node will not be modified so we will have to lower
		// to one of its descendants
		IndexNode commonNode = this.fatherLeaf.getLowerCommonNode(longitude, latitude);
		
		// If the new node is outside the index bounds, delete the user and return
		if (commonNode == null) {
			fatherLeaf.removeUser(this, true, /*locked by tree*/false, /*updateFather*/true);
			throw new MoveOutOfBoundsException(longitude, latitude);
		}
		commonNode.lock();
		
		// if the new location is still under the same leaf, just modify
		// longitude and latitude
		if (commonNode == this.fatherLeaf) {
			this.longitude = longitude;
			this.latitude = latitude;
			//fatherLeaf is still locked at this point
			commonNode.unlock();
			return;
		}
		
		// dealing with a zombie node
		IndexNode zombieNode = null;
		if (commonNode.isZombieNode) {
			zombieNode = commonNode;
			commonNode = commonNode.replacingNode;
			commonNode.lock();
			zombieNode.unlock();
			
			// The commonNode now might no longer be the lowest common node
			commonNode = ((IndexInternalNode)commonNode).getContainingDescendantNode(
					this.longitude, this.latitude, longitude, latitude);
			// The returned node is already locked
		}

		// Dealing with an IndexLeaf result. In this case the user will anyway have to
		// change leaves, so lowering is superfluous. The node is already locked.
		if (commonNode instanceof IndexLeaf) {
			this.longitude = longitude;
			this.latitude = latitude;
			commonNode.unlock();
			return;
		}
		
		/* Furthermore, there is a race condition between use of fatherLeaf.removeUser() from outside
		 * threads (possibly the jobThreadPool) and user.move() (from within the simulator). To resolve
		 * this issue, the move is done in two parts:
		 * 1. First, the leaf is removed from the former fatherLeaf
		 * 2. Then it is inserted in the to-be fatherLeaf
		 */
		
		// The following are necessary because if a zombie node is locked then the node where
		// the user will be must be locked too, otherwise the latter leaf might be deleted
		// while the user is moving to it
		((IndexInternalNode)commonNode).moveUser(this,longitude, latitude);
	}
	
	public void remove() {
		fatherLeaf.removeUser(this, true, false, true);
	}
	
	public void sendDocument(XMLTree doc) {
		
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setFatherLeaf(IndexLeaf fatherLeaf) {
		this.fatherLeaf = fatherLeaf;
	}
	
	public void setProfileString(String profileString) {
		this.profileString = profileString;
		// The old profile is kept so the leaf can swap it for the new one. A null string clears
		// the profile.
		Query oldProfile = this.profile;
		
		if (profileString != null) {
			this.profile = XPQuery.parseQuery(profileString,-1);
			
			// Set the query.user field so as to enable hook to user's data in executeOnDocument()
			this.profile.setUser(this);
		}
		else {
			this.profile = null;
		}
		
		if (this.fatherLeaf != null) {
			this.fatherLeaf.updateProfile(this, oldProfile);
		}
	}
	
	public int getId() {
		return id;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public IndexLeaf getFatherLeaf() {
		return fatherLeaf;
	}
	
	/** Gets the profile's xpath as a String */
	public String getProfileString() {
		return profileString;
	}
	
	/** Gets the profile as a Query object */
	public Query getProfile() {
		return profile;
	}
	
	public String getName() {
		return name;
	}
	
}
