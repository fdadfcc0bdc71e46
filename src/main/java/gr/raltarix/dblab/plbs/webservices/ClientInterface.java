/*
 * Declares the remote calls, each throwing RemoteException as RMI requires, that a client makes
 * through a stub: registering a user and updating their profile by int userID, entering, moving
 * and leaving at x and y, and sending an XMLTree document. Two of the send calls return an
 * IndexImage.
 */
package gr.raltarix.dblab.plbs.webservices;

import gr.raltarix.dblab.plbs.index.IndexImage;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientInterface extends Remote {
    
    public void registerUser(int userID, String profile) throws RemoteException;

    public void sendNNDocument(int userID, XMLTree xmlTree) throws RemoteException;

    public boolean updateProfile(int userID, String profile)  throws RemoteException;

    public boolean moveIn(int userID, double x, double y) throws RemoteException;

    public boolean moveOut(int userID) throws RemoteException;

    public boolean move(int userID, double x, double y) throws RemoteException;
    
    public void sendDocument(int userID, XMLTree xmlTree, double x, double y, double e)  throws RemoteException;

    /**
     * Unlike the other send calls, this one takes no userID; the caller instead passes a selection
     * method number and a policy string.
     */
    public IndexImage sendNNDocGetImage(XMLTree xmlTree, int selectionMethod, String policy)  throws RemoteException;

    public IndexImage sendDocGetImage(int userID, XMLTree xmlTree, double x, double y, double e, String policy) throws RemoteException;

}
