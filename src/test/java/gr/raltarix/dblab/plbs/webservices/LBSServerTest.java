/*
 * Starts the server on a free port and looks up its remote interface in the RMI registry. Through
 * that interface it drives registration, moves, profile updates and document sends, then reads the
 * returned image to see which positions are drawn green as receivers.
 */
package gr.raltarix.dblab.plbs.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.raltarix.dblab.plbs.index.IndexImage;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;

class LBSServerTest {

	private static final int GREEN = 0x00FF00;
	
	private static int pixel(IndexImage image, int longitude, int latitude) {
		BufferedImage picture = image.getImage();
		// Latitude is flipped because image rows count down from the top: on a picture of height
		// h, latitude 100 is row h minus 101. The mask drops alpha so the value compares with
		// GREEN.
		return picture.getRGB(longitude, picture.getHeight() - latitude - 1) & 0xFFFFFF;
	}
	
	@Test
	void roundTripThroughTheRegistry() throws Exception {
		// Set before the server starts so exported remote objects advertise localhost to the
		// lookup.
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		// Binding to port 0 and closing the socket yields a port that was free a moment ago for
		// the registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LBSServer.main(new String[] {String.valueOf(port)});
		ClientInterface server = (ClientInterface) LocateRegistry.getRegistry("localhost", port).lookup("ClientInterface");
		
		server.registerUser(1, "/nitf/head/title");
		server.registerUser(2, "/nitf/head/hl1");
		server.registerUser(3, "//p");
		assertTrue(server.moveIn(1, 100, 100));
		assertTrue(server.moveIn(2, 120, 110));
		// moveIn fails outside the area and for an unregistered id, and move and updateProfile
		// also fail for an unregistered id.
		assertFalse(server.moveIn(3, 600, 100));
		assertFalse(server.moveIn(4, 10, 10));
		assertFalse(server.move(4, 10, 10));
		assertFalse(server.updateProfile(4, "/nitf"));
		server.registerUser(5, "//title");
		// move fails for a user not yet placed, and a second moveIn fails once the user is in, so
		// user 5 stays at (10,10).
		assertFalse(server.move(5, 10, 10));
		assertTrue(server.moveIn(5, 10, 10));
		assertFalse(server.moveIn(5, 110, 90));
		server.sendNNDocument(99, new XMLTree("xmldocs/outFile1.xml"));
		
		// Around (100,100) with radius 50, only user 1 at the centre is green. User 2's hl1
		// profile does not match, and (110,90) is empty because user 5's second moveIn failed.
		IndexImage image = server.sendDocGetImage(1, new XMLTree("xmldocs/outFile1.xml"), 100, 100, 50, null);
		assertEquals(GREEN, pixel(image, 100, 100));
		assertNotEquals(GREEN, pixel(image, 120, 110));
		assertNotEquals(GREEN, pixel(image, 110, 90));
		
		assertTrue(server.moveOut(1));
		// A second moveOut of the same user returns false, and afterwards the centre is no longer
		// drawn green.
		assertFalse(server.moveOut(1));
		image = server.sendDocGetImage(2, new XMLTree("xmldocs/outFile1.xml"), 100, 100, 50, null);
		assertNotEquals(GREEN, pixel(image, 100, 100));
	}
	
}
