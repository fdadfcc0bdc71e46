/*
 * Leaf of a spatial index tree that holds users and keeps their profile queries in one filter
 * shared by the leaf. An insert past the user threshold splits the leaf. An internal node takes
 * its place under the father, and the leaf is marked as a zombie, so later locked inserts and
 * removes on it are sent to the replacement. Documents are run through the filter, and matched
 * users whose position lies in the document's area receive them. sendDocument and sendDocGetImage
 * release the node lock before they return, so callers must take it first.
 */
package gr.raltarix.dblab.plbs.index;

import gr.raltarix.dblab.plbs.yfilter.filter.EXfilterBasic;
import gr.raltarix.dblab.plbs.yfilterplus.queryparser.Query;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class IndexLeaf extends IndexNode {
	/**
	 * Split threshold. Once a leaf holds this many users, the next insert splits it, unless the
	 * leaf is already deeper than the tree's maximum height.
	 */
	public static int MAX_NODE_USERS = 10;
	public static int TOTAL_FILTERS = 0;
	
	/**
	 * Users kept in this leaf. nodeUsersNo tracks the list's size and decides when the filter is
	 * created or dropped and when the leaf splits.
	 */
	List<EndUser> nodeUsers;
	private int nodeUsersNo;
	/**
	 * Holds the profile queries of this leaf's users. It is null while the leaf is empty and is
	 * created by the first insert.
	 */
	EXfilterBasic nodeFilter;
	
	public IndexLeaf(IndexNode.NodeLocation nodeLocation, IndexInternalNode fatherNode) {
		super(nodeLocation,fatherNode);
		nodeUsers = Collections.synchronizedList(new LinkedList<EndUser>());
		nodeUsersNo = 0;
		nodeFilter = null;
	}

	/**
	 * Unlocked insert. The caller must hold the node lock, as the locking overload does.
	 */
	public void insertUser(EndUser user) {

		// Example: with MAX_NODE_USERS at 10, the eleventh user triggers the split. A leaf deeper
		// than the maximum height instead keeps taking users beyond 10.
		if(nodeUsersNo>=MAX_NODE_USERS && depth<=indexTree.maxHeight) {
			if(IndexTree.DEBUG){System.out.println(nodePath+"=========================== diaspash apo"+user.getId());System.out.flush();}
			replacingNode = new IndexInternalNode(this);
			// The father points to the new internal node before any user is moved. The
			// isZombieNode flag makes concurrent locked calls on this leaf go to the replacement.
			fatherNode.setChildNode(nodeLocation, replacingNode);
			isZombieNode = true;

			Iterator<EndUser> userItr = nodeUsers.iterator();
			EndUser userIter;
			while(userItr.hasNext()) {
				userIter = userItr.next();
				if(IndexTree.DEBUG){System.out.println("Client "+userIter.id+": is being moved by user "+user.id);System.out.flush();}
				// Each reinsert goes through the new node, which assigns the user a new father
				// leaf.
				replacingNode.insertUser(userIter,false);
			}
			replacingNode.insertUser(user,false);
			if(IndexTree.DEBUG){System.out.println("O pateras tou "+user.getId()+" einai o "+user.getFatherLeaf());System.out.println(nodePath+"=========================== telos diaspashs"+user.getId());System.out.flush();}
			replacingNode.unlock();

		   
		} else {
			// The first user marks this child as occupied in the father and creates the filter
			// that later profiles are added to.
			if(nodeUsersNo==0) {
				fatherNode.incrOccupiedChildren();
				nodeFilter = new EXfilterBasic();
				IndexTree.TOTAL_FILTERS++;
			}
			user.setFatherLeaf(this);
			nodeUsers.add(user);
			// A null old profile means nothing is deleted; only the new user's query is added.
			updateProfile(user, null);
			
			nodeUsersNo++;
			
		}
		
		
	}
	
	/**
	 * Locking entry point. If another thread split this leaf after the caller found it, the user
	 * goes to the replacing node instead.
	 */
	public void insertUser(EndUser user, boolean modifyNodeLocking) {
		lock();
		if(isZombieNode) {
			replacingNode.insertUser(user,false);
		} else {
			insertUser(user);
		}

		unlock();

	}
	

	/**
	 * Returns the father only when the leaf became empty and updateFather is false, so the caller
	 * can lower the father's occupied-children count itself. Every other path returns null. When
	 * isNodeLocked is true, the caller already holds the lock, and each path through the removal
	 * releases it.
	 */
	public IndexInternalNode removeUser(EndUser user, boolean setFatherToNull, boolean isNodeLocked, boolean updateFather) {

		if(!isNodeLocked) {
			lock();
			
			// A split leaf no longer holds the user, so the removal is retried on the leaf the
			// user now points to, after this lock is released.
			if(isZombieNode) {
				unlock();
				if(user.getFatherLeaf()!=null) {
					user.getFatherLeaf().removeUser(user,setFatherToNull,false,true);
				}
				return null;
			}
		}
		
	
		boolean hasFound = nodeUsers.remove(user);
		if(hasFound) {
			nodeUsersNo--;
			if(setFatherToNull) user.setFatherLeaf(null);

			Query userProfile = user.getProfile();
			synchronized(nodeFilter) {
				if(userProfile!=null){
					nodeFilter.deleteQuery(userProfile,userProfile.getQueryId());
				}
				// Dropping the filter when the last user leaves lets the next insert create it
				// again and count it again.
				if(nodeUsersNo==0) {
					nodeFilter=null;
				}
			}
			
			if(nodeUsersNo==0) {
				unlock();
				if(!updateFather) return fatherNode;
				fatherNode.decrOccupiedChildren();
			} else {
				unlock();
			}
		} else {
			unlock();
			System.out.println("Client- "+user.getId()+": Den brethike ston kombo "+nodePath+(isZombieNode?"zombie":"nozombie"));System.out.flush();

		}
		
		return null;
	}

	/**
	 * Swaps a user's query in the filter. The old query is deleted by its query id, then the
	 * current profile is added, and a null on either side skips that half. The filter must exist,
	 * so call this only once the leaf has a user.
	 */
	public void updateProfile(EndUser user,Query oldProfile) {

		synchronized(nodeFilter) {
			if(oldProfile != null){
				nodeFilter.deleteQuery(oldProfile,oldProfile.getQueryId());
			}
		
			Query newProfile = user.getProfile();
			if(newProfile != null) {
				nodeFilter.addQuery(newProfile);
			}
		}
		
	}

	/**
	 * Walks upward. If the user has moved outside this node's area, the father resolves the
	 * lookup; otherwise this leaf still contains the user.
	 */
	public IndexLeaf getContainingNode(EndUser user) {
		double userLongitude = user.getLongitude();
		double userLatitude = user.getLatitude();

		if(!isPointIn(userLongitude, userLatitude)) {
			return fatherNode.getContainingNode(user);
		} else {
			return this;
		}

	}

	/**
	 * Filters the document against the leaf's profiles, then keeps only the matched users inside
	 * the bounding area for the given shape. Each kept user is sent the document and, when
	 * resultUsers is given, pushed onto it. A leaf with no filter only releases the lock.
	 */
	public void sendDocument(XMLTree doc, Rectangle boundingRectangle, IndexTree.DocumentAreaShape shape, Stack<EndUser> resultUsers) {
		int queryId;
		ArrayList<Integer> matchedQueries;
		Iterator<Integer> matchedQueriesiter;
		
		Query q;
		
		if(nodeFilter != null) {
			synchronized(nodeFilter) { 	
				// The same filter object serves every document, so it is cleared and loaded again
				// for each run.
				nodeFilter.clear();	
				nodeFilter.setXMLTree(doc);
				nodeFilter.allocateStreams();

				nodeFilter.startParsing();
				
				matchedQueries = nodeFilter.getMatchedQueries();
				
				if(matchedQueries.size()>0) {
					matchedQueriesiter = matchedQueries.iterator();
					while(matchedQueriesiter.hasNext()) {

						queryId = matchedQueriesiter.next().intValue();
						q = nodeFilter.getQuery(queryId);
						
						EndUser user = q.getUser();
						
						if(boundingRectangle.isPointIn(user.getLongitude(), user.getLatitude(), shape)) {
							if(resultUsers != null) {
								resultUsers.add(user);
							}
							user.sendDocument(doc);

						}
					}
				}
			}
		} 
		
		
		unlock();
		
	}

	/**
	 * Returns the user of the first matched query, with no check on location, or null when the
	 * leaf has no filter or nothing matches. Unlike the send methods, it does not release the node
	 * lock.
	 */
	public EndUser findNeighbor(XMLTree doc) {
		int queryId;
		ArrayList<Integer> matchedQueries;
		Query q;
		
		if(nodeFilter != null) {
			synchronized(nodeFilter) { 	
				nodeFilter.clear();	
				nodeFilter.setXMLTree(doc);
				nodeFilter.allocateStreams();

				nodeFilter.startParsing();
				
				matchedQueries = nodeFilter.getMatchedQueries();
				
				if(matchedQueries.size()>0) {
						queryId = matchedQueries.get(0).intValue();
						q = nodeFilter.getQuery(queryId);
						return q.getUser();
				}
				

			}
		}

		return null;
	}
	
	
	/**
	 * Works like sendDocument with a circular area. After parsing it also records this leaf's
	 * quadrant in docRectangles, even when nothing matches, and pushes each user sent the document
	 * onto docWinners.
	 */
	@Override
	public void sendDocGetImage(XMLTree doc, Rectangle boundingRectangle) {
		

		int queryId;
		ArrayList<Integer> matchedQueries;
		Iterator<Integer> matchedQueriesiter;
		
		Query q;
		
			if(nodeFilter != null) {
				synchronized(nodeFilter) { 	
					nodeFilter.clear();	
					nodeFilter.setXMLTree(doc);
					nodeFilter.allocateStreams();
					
					nodeFilter.startParsing();
					indexTree.docRectangles.push(getQuadrant());
					
					matchedQueries = nodeFilter.getMatchedQueries();
					
					if(matchedQueries.size()>0) {
						matchedQueriesiter = matchedQueries.iterator();
						while(matchedQueriesiter.hasNext()) {

							queryId = matchedQueriesiter.next().intValue();
							q = nodeFilter.getQuery(queryId);
							
							EndUser user = q.getUser();

							if(boundingRectangle.isPointIn(user.getLongitude(), user.getLatitude(), IndexTree.DocumentAreaShape.CIRCLE)) {

								user.sendDocument(doc);
								indexTree.docWinners.push(user);

							}
						}
					}
				}
			} 
			
			
			unlock();
		
		
	}
	

}
