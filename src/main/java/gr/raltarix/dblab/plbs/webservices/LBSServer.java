package gr.raltarix.dblab.plbs.webservices;

import gr.raltarix.dblab.plbs.index.EndUser;
import gr.raltarix.dblab.plbs.index.IndexImage;
import gr.raltarix.dblab.plbs.index.IndexInternalNode;
import gr.raltarix.dblab.plbs.index.IndexLeaf;
import gr.raltarix.dblab.plbs.index.IndexNode;
import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.index.MoveOutOfBoundsException;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.stream.Collectors;

/**
 * Serves ClientInterface over one index of the area 0..512 on both axes. main binds it as
 * "ClientInterface" in an RMI registry on port 1099, or on the port given as the first argument.
 */
public class LBSServer extends UnicastRemoteObject implements ClientInterface {

    private static final long serialVersionUID = 1L;
    
    private IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
    
    public LBSServer() throws RemoteException {
    }
    
    public void registerUser(int userID, String profile) {
        index.registerUser(userID, profile);
    }
    
    /**
     * Sends the document to the first matching user found in the sender's leaf, or else in the
     * nearest ancestor that holds one.
     */
    public void sendNNDocument(int userID, XMLTree xmlTree) {
        EndUser neighbor = null;
        EndUser user = index.getUser(userID);
        IndexLeaf leaf = user == null ? null : user.getFatherLeafLocked();
        if (leaf != null) {
            neighbor = leaf.findNeighbor(xmlTree);
            leaf.unlock();
            for (IndexNode node = leaf.getFatherNode(); neighbor == null && node != null; node = node.getFatherNode()) {
                neighbor = node.findNeighbor(xmlTree);
            }
        }
        if (neighbor != null) {
            neighbor.sendDocument(xmlTree);
        }
        System.out.println("User " + userID + " sent a document to its nearest neighbour: " + (neighbor == null ? "none" : neighbor.getId()));
    }
    
    /** Returns false for an unknown user */
    public boolean updateProfile(int userID, String profile) {
        EndUser user = index.getUser(userID);
        if (user == null) {
            return false;
        }
        user.setProfileString(profile);
        return true;
    }
    
    /** Returns false for an unknown user, one already in the index or a point outside the area */
    public boolean moveIn(int userID, double x, double y) {
        EndUser user = index.getUser(userID);
        if (user == null) {
            return false;
        }
        // On the user, as IndexTree.move, so that a check and the move it allows are one step
        synchronized (user) {
            if (user.getFatherLeaf() != null) {
                return false;
            }
            try {
                index.moveIn(userID, x, y);
                return true;
            } catch (MoveOutOfBoundsException ex) {
                return false;
            }
        }
    }
    
    /** Returns false for an unknown user or one that is not in the index */
    public boolean moveOut(int userID) {
        EndUser user = index.getUser(userID);
        if (user == null || user.getFatherLeaf() == null) {
            return false;
        }
        user.remove();
        return true;
    }
    
    /**
     * Returns false for an unknown user, one that is not in the index, or when the move leaves the
     * area and so the index
     */
    public boolean move(int userID, double x, double y) {
        EndUser user = index.getUser(userID);
        if (user == null) {
            return false;
        }
        synchronized (user) {
            if (user.getFatherLeaf() == null) {
                return false;
            }
            try {
                index.move(userID, x, y);
                return true;
            } catch (MoveOutOfBoundsException ex) {
                return false;
            }
        }
    }
    
    public void sendDocument(int userID, XMLTree xmlTree, double x, double y, double e) {
        String receivers = index.sendDocument(xmlTree, x, y, e).stream()
                .map(EndUser::getId).sorted().map(String::valueOf).collect(Collectors.joining(", "));
        System.out.println("User " + userID + " sent a document to users: [" + receivers + "]");
    }
    
    /** selectionMethod and policy are not used */
    public IndexImage sendNNDocGetImage(XMLTree xmlTree, int selectionMethod, String policy) {
        IndexInternalNode root = index.getRoot();
        EndUser neighbor = root.findNeighbor(xmlTree);
        IndexImage image = new IndexImage(root);
        if (neighbor != null) {
            image.addWinner(neighbor);
        }
        return image;
    }
    
    /** policy is not used */
    public IndexImage sendDocGetImage(int userID, XMLTree xmlTree, double x, double y, double e, String policy) {
        return index.sendDocGetImage(xmlTree, x, y, e);
    }
    
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        LocateRegistry.createRegistry(port).rebind("ClientInterface", new LBSServer());
        System.out.println("LBSServer ready: ClientInterface on port " + port);
    }
}
