/*
 * Renders a snapshot of the spatial index into an RGB image. The constructors size the canvas from
 * the root quadrant or from given dimensions, clear it white, and walk the tree to draw each
 * leaf's outline and users, and optionally document areas and winners. All drawing methods share
 * the one Graphics2D field, so a color set by one call stays in effect until another call sets a
 * new one. The image and its graphics are transient; custom serialization writes them as PNG bytes
 * and readObject rebuilds both.
 */
package gr.raltarix.dblab.plbs.index;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;

import javax.imageio.ImageIO;

/**
 * Draws users in raw index coordinates, one unit per pixel. Image rows grow downward while
 * latitude grows upward, so y is height minus the top edge. For example, with height 100 a 2-pixel
 * marker at latitude 10 starts at row 100 - 12 = 88. Serialized, the image travels as PNG bytes.
 */
public class IndexImage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient because BufferedImage is not Serializable; writeObject and readObject carry it
	 * instead.
	 */
	private transient BufferedImage image;
	private int width;
	private int height;
	
	private transient IndexTree indexTree;
	
	// Default main class colors
	private static Color userColor = Color.RED;
	private static Color docColor = Color.GRAY;
	private static Color winnerColor = Color.GREEN;
	
	private transient Graphics2D graphics;
	
	public IndexImage(IndexNode root) {
		// The casts truncate, so a quadrant 100.7 wide gives a 100-pixel canvas.
		width = (int)root.getQuadrant().getWidth();
		height = (int)root.getQuadrant().getHeight();
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = (Graphics2D) image.getGraphics();
		
		redraw(root);
	}
	
	public IndexImage(IndexNode root, Stack<Rectangle> docRectangles, Stack<EndUser> docWinners) {
		width = (int)root.getQuadrant().getWidth();
		height = (int)root.getQuadrant().getHeight();
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = (Graphics2D) image.getGraphics();
		
		graphics.setBackground(Color.WHITE);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		
		// Copies the static tree reference that the root IndexInternalNode constructor stores.
		indexTree = IndexNode.indexTree;
		
		// Document areas are painted first, so the leaf outlines and users drawn by traverse, and
		// then the winners, appear on top of them; a winner's green marker covers the red marker
		// of the same user.
		for (Rectangle rect : docRectangles) {
			graphics.setColor(docColor);
			graphics.fillRect((int)rect.getMinLongitude(), height - (int) (rect.getMinLatitude() + rect.getHeight()), (int)rect.getWidth(), (int)rect.getHeight());
		}
		
		traverse(root);
		
		for (EndUser winner : docWinners) {
			addWinner(winner);
		}
		
	}
	
	public IndexImage(int width, int height) {
		this.width = width;
		this.height = height;
		
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = (Graphics2D) image.getGraphics();
		
		graphics.setBackground(Color.WHITE);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0,0, image.getWidth(),image.getHeight());		
	}
	
	public void redraw(IndexNode root) {
		graphics.setBackground(Color.WHITE);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0,0,width, height);
		
		indexTree = IndexNode.indexTree;

		traverse(root);
	}
	
	public void addCircle(int longitude, int latitude, int radius) {
		// drawOval takes the top-left corner of the bounding box, so with height 100 a circle
		// centered at (50, 10) with radius 8 gets a box at (42, 82), 16 pixels wide.
		graphics.drawOval(longitude - radius, height - (latitude + radius), 2*radius, 2*radius);
	}
	
	public void addRect(Rectangle rect) {
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.drawRect((int)rect.getMinLongitude(), height - (int) (rect.getMinLatitude() + rect.getHeight()), (int)rect.getWidth(), (int)rect.getHeight());
	}
	
	public void addNNPair(EndUser sender, EndUser nn) {
		graphics.setColor(Color.BLACK);
		// The sender gets a 3-pixel marker, larger than the 2-pixel user markers, so it stays
		// visible beside its circle.
		graphics.fillRect((int)sender.getLongitude(), height - (int) (sender.getLatitude() + 3), 3, 3);
		addCircle((int)sender.getLongitude(), (int)sender.getLatitude(), 8);
		
		graphics.setColor(Color.GREEN);
		graphics.fillRect((int)nn.getLongitude(), height - (int) (nn.getLatitude() + 3), 3, 3);
		addCircle((int)nn.getLongitude(), (int)nn.getLatitude(), 8);
	}
	
	public void traverse(IndexNode node) {
		if (node instanceof IndexInternalNode) {
			// Internal nodes draw nothing themselves; only the leaves reached by recursion draw
			// outlines and users.
			for (IndexNode.NodeLocation loc : IndexNode.NODE_LOCATIONS) {
				traverse(((IndexInternalNode)node).getChildNode(loc));
			}
		}
		else {
			this.addRect(node.getQuadrant());
			IndexLeaf theLeaf = (IndexLeaf) node;
			
			// An exception while iterating a leaf's users stops drawing that leaf's users, but
			// traversal still goes on to the next leaf.
			try{
				for (EndUser user : theLeaf.nodeUsers) {
					addUser(user);
				}
			}
			catch (Exception ex) {
			}

		}
	}
		
	public void addUser(EndUser user) {
		
		graphics.setColor(userColor);
		graphics.fillRect((int)user.getLongitude(), height - (int) (user.getLatitude() + 2), 2, 2);
	}
	
	public void addWinner(EndUser winner) {
		graphics.setColor(winnerColor);
		graphics.fillRect((int)winner.getLongitude(), height - (int) (winner.getLatitude() + 2), 2, 2);
	}
	
	public void removeUser(double x, double y) {
		graphics.setColor(Color.WHITE);
		// Painting white also erases any outline or document area under the marker.
		graphics.fillRect((int)x, height - (int) (y +2), 2, 2);
	}
	
	public void writeFile(String extension) throws IOException {
		// The extension is also the ImageIO format name; the file goes to the working directory
		// and replaces any earlier one.
		ImageIO.write(image, extension, new File("QuadTree."+ extension));
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// defaultWriteObject stores only width and height, because the colors are static and the
		// rest is transient.
		out.defaultWriteObject();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		out.writeObject(png.toByteArray());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		image = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
		// Graphics are recreated so drawing can continue, but indexTree stays null after
		// deserialization.
		graphics = (Graphics2D) image.getGraphics();
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public Graphics2D getGraphics() {
		return graphics;
	}
	
}
