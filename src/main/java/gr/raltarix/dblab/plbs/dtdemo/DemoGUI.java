/*
 * Builds a demo over an index of the area 0..512 on both axes and shows it in a window. main
 * registers 100 users, each with a profile path from the DTD, and places each at a random point.
 * It then starts the movers and the document sender and builds the window last, on the Swing event
 * thread. The window's timer redraws the index image from the live tree and refreshes the
 * stopped-mover count, while the button only sets killAll for the other threads to read.
 */
package gr.raltarix.dblab.plbs.dtdemo;

import gr.raltarix.dblab.plbs.index.IndexImage;
import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.index.MoveOutOfBoundsException;
import gr.raltarix.dblab.plbs.yfilterplus.querygenerator.PathGenerator;

import java.awt.BorderLayout;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The demo's main window: the index's leaves and users, redrawn while the demo threads move users
 * and send documents, and a Stop button that tells the movers to stop.
 */
public class DemoGUI extends JFrame
{
	/**
	 * Volatile, so a write made by the button on the event thread is seen by threads that read it
	 * without a lock.
	 */
	public static volatile boolean killAll = false;
	public static Integer killedThreads = 0;
	
	private static final int USERS = 100;
	private static final int CLIENT_MOVERS = 10;
	
	public DemoGUI(IndexTree index)
	{
		super("Location-based publish/subscribe demo");
		IndexImage image = new IndexImage(index.getRoot());
		JLabel picture = new JLabel(new ImageIcon(image.getImage()));
		JLabel stoppedLabel = new JLabel("Stopped movers: 0");
		JButton stopButton = new JButton("Stop");
		stopButton.addActionListener(e -> killAll = true);
		
		JPanel controls = new JPanel();
		controls.add(stopButton);
		controls.add(stoppedLabel);
		add(picture, BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);
		
		// A Swing Timer fires on the event thread, so the redraw and the label update run there,
		// five times a second at 200 ms.
		new Timer(200, e ->
		{
			image.redraw(index.getRoot());
			picture.repaint();
			stoppedLabel.setText("Stopped movers: " + killedThreads);
		}).start();
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	public static void main(String[] args)
	{
		// The random points below are scaled by 512 to fit this area; the tree is 15 levels high
		// with 10 users per leaf.
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		PathGenerator pg = new PathGenerator("nitf-2-5.dtd", 0);
		Random randomDoubleGenerator = new Random();
		for (int id = 1; id <= USERS; id++)
		{
			index.registerUser(id, pg.generateSingleQuery(0, 0));
			try
			{
				// nextDouble is in [0, 1), so each coordinate falls in [0, 512); an out-of-bounds
				// move is only printed and the loop goes on.
				index.moveIn(id, randomDoubleGenerator.nextDouble() * 512, randomDoubleGenerator.nextDouble() * 512);
			}
			catch(MoveOutOfBoundsException e)
			{
				System.out.println("User " + id + ": " + e.getMessage());
			}
		}
		
		for (int i = 0; i < CLIENT_MOVERS; i++)
		{
			new DemoClientMover(index, 0, USERS);
		}
		new DemoDocumentSender(index, "xmldocs");
		// Built after the threads start, so the first redraw already sees them running.
		SwingUtilities.invokeLater(() -> new DemoGUI(index));
	}
}
