package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.index.MoveOutOfBoundsException;
import gr.raltarix.dblab.plbs.yfilterplus.querygenerator.PathGenerator;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Benchmark entry point; the static fields are defaults that parseArguments may replace before the
 * index is built.
 */
public class Program
{
	private static int size = 512; // In length units
	private static int users = 10000;
	private static int user_threads = 1; // Concurrent user moving threads
	private static int bucket_size = 10; // Leaf node capacity
	private static int max_tree_height = 15;  // Maximum allowed tree height
	private static int doc_threads = 1; // Concurrent document submitting threads
	/**
	 * Read by UserArrivalEmulator as the step limit per axis; with size 512 and 0.00001 a step is
	 * at most 0.00512 units.
	 */
	public static double distance = 0.00001;  // Maximum move as a fraction of the area side
	public static double radius = 0.001;
	private static IndexTree index;
	
	public static void main(String[] args)
	{
		/**
		 * Parse command line arguments
		 */
		
		try
		{
			// Too few or non-numeric arguments end the program with exit status 1.
			parseArguments(args);
		}
		catch (Exception ex)
		{
			System.out.println("Invalid Arguments");
			System.out.println("Syntax: ");
			System.exit(1);
		}
		
		/**
		 * Redirect System.out to a file if IndexTree.DEBUG is set to true
		 */
		
		if (IndexTree.DEBUG)
		{
			try
			{
				System.setOut(new PrintStream("C:\\output.txt"));
			}
			catch(FileNotFoundException e)
			{
				
			}
		}

		/**
		 * Create the index
		 */
		
		index = new IndexTree(0, size, 0, size, max_tree_height, bucket_size);
		// Users are registered and placed before any benchmark thread is created.
		populateTree(index);
		
		/**
		 * Start benchmarking
		 */
		
		List<UserMove> moveList = Collections.synchronizedList(new LinkedList<UserMove>());
		List<DocumentQuery> queryList = Collections.synchronizedList(new LinkedList<DocumentQuery>());
		// The emulator creates the moveMutex that the movers wait on, so it comes first.
		new UserArrivalEmulator(moveList, 0, index, users, size);
		new DocumentArrivalEmulator(queryList, 0, index, users, size, "xmldocs");
		for (int i = 0; i < user_threads; i++)
		{
			new QueueClientMover(index, moveList);
		}
		for (int i = 0; i < doc_threads; i++)
		{
			new QueueDocumentSender(index, queryList);
		}
		new TimeKeeper(5000);
	}

	/**
	 * @param args
	 * @throws NumberFormatException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	private static void parseArguments(String[] args)
		throws NumberFormatException, ArrayIndexOutOfBoundsException
	{
		// With any arguments, all eight must be given in the listed order; with none, the defaults
		// stay and only the usage list is printed.
		if (args.length > 0)
		{
			size = Integer.parseInt(args[0]);
			System.out.println("Size #: " + args[0]);
			users = Integer.parseInt(args[1]);
			System.out.println("Users #: " + args[1]);
			bucket_size = Integer.parseInt(args[2]);
			System.out.println("Leaf Capacity #: " + args[2]);
			max_tree_height = Integer.parseInt(args[3]);
			System.out.println("Maximum Tree Height #: " + args[3]);
			user_threads = Integer.parseInt(args[4]);
			System.out.println("User Moving Threads #: " + args[4]);
			doc_threads = Integer.parseInt(args[5]);
			System.out.println("Document Submitting Threads #: " + args[5]);
			distance = Double.parseDouble(args[6]);
			System.out.println("Maximum Move Distance #: " + args[6]);
			radius = Double.parseDouble(args[7]);
			System.out.println("Maximum Query Radius #: " + args[7]);
		}
		else
		{
			System.out.println("Arguments (in the following order) :");
			System.out.println("Size"); // In length units
			System.out.println("Users");
			System.out.println("Leaf Capacity"); // Tree leaf capacity
			System.out.println("Maximum Tree Height");  // Maximum allowed tree height
			System.out.println("User Moving Threads"); // Concurrent user moving threads
			System.out.println("Document Submitting Threads"); // Concurrent document submitting threads
			System.out.println("Maximum Move Distance");
			System.out.println("Maximum Query Radius");
		}
	}

	/**
	 * Registers ids 1..users, each with one generated profile, and places each at a uniform random
	 * point in [0, size) on both axes.
	 */
	private static void populateTree(IndexTree index)
	{
		PathGenerator pg = new PathGenerator("nitf-2-5.dtd", 0);
		Random randomDoubleGenerator = new Random();
		String profileString = null;
		for (int id = 1; id <= users; id++)
		{
			profileString = pg.generateSingleQuery(0, 0);
			index.registerUser(id, profileString);
			double x = randomDoubleGenerator.nextDouble() * size;
			double y = randomDoubleGenerator.nextDouble() * size;
			try
			{
				// If moveIn throws, the user stays registered and the loop goes on to the next id.
				index.moveIn(id, x, y);
			}
			catch(MoveOutOfBoundsException e)
			{
			}
		}
		System.out.println("Created " + IndexTree.TOTAL_FILTERS + " NFA's in total.");
	}

}
