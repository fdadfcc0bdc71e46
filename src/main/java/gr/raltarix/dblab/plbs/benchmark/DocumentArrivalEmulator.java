/*
 * Keeps a shared list of document queries filled. The constructor loads XML trees and then starts
 * this instance's thread. The loop waits an exponentially distributed time, picks a random loaded
 * document, a random centre in the size-by-size square and a random radius, and appends a
 * DocumentQuery for QueueDocumentSender threads to drain.
 */
package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DocumentArrivalEmulator implements Runnable
{	
	private List<DocumentQuery> queryList;
	private double meanTime;
	private Thread runner;
	private int size;
	private IndexTree index;
	private ArrayList<XMLTree> docs;
	private Random intervalGenerator, docGenerator;
	public static int MAX_QUEUE_SIZE = 1000;
		
	public DocumentArrivalEmulator(List<DocumentQuery> queryList, double meanTime, IndexTree index, int users, int size, String fileName)
	{
		this.queryList = queryList;
		this.meanTime = meanTime;
		this.index = index; 
		this.size = size;
		File tmp = new File(fileName);
		docs = new ArrayList<XMLTree>();
		docs.clear();
		// A plain file yields one tree, and a directory yields one tree per entry whose path ends
		// in "xml". Any other path leaves docs empty.
		if(tmp.isFile())
		{
			docs.add(new XMLTree(tmp.getAbsolutePath()));
		}
		else if(tmp.isDirectory())
		{
			File[] files = tmp.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				String strFile = files[i].getAbsolutePath();
				if(strFile.endsWith("xml"))
					docs.add(new XMLTree(strFile));
			}
		}
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{
		intervalGenerator = new Random();
		docGenerator = new Random();
		while(true)
		{
			if(queryList.size() >= MAX_QUEUE_SIZE)
				continue;
			// Exponentially distributed inter-arrival time
			double interval = -meanTime * Math.log(intervalGenerator.nextDouble());
			try
			{
				Thread.sleep((long) interval);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// Scaling a uniform [0,1) draw by docs.size() gives an index from 0 to size-1; with 4
			// documents, a draw of 0.8 gives 3.2, which picks index 3.
			XMLTree currentDoc = docs.get((int) (docGenerator.nextDouble()*docs.size()));			
		
			double longitude = docGenerator.nextDouble() * size;
			double latitude = docGenerator.nextDouble() * size;
			// size*0.7071 is just under half the diagonal of the square, so for size 512 the
			// radius stays below about 362.
			double radius = docGenerator.nextDouble() * (size*0.7071);

			queryList.add(new DocumentQuery(currentDoc,longitude,latitude,radius));
		}
	}
}
