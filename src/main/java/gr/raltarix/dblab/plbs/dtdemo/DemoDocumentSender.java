/*
 * Demo load generator. It loads XML trees from a file or from every directory entry ending in
 * "xml". Then, about every 100 ms, it sends a random document to a random point inside the index
 * bounds and prints the running average time of sendDocument.
 */
package gr.raltarix.dblab.plbs.dtdemo;

import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class DemoDocumentSender implements Runnable
{	
	private static Random randomGenerator = new Random();
	private String fileName;
	private IndexTree index;
	private ArrayList<XMLTree> docs;
	private double minLongitude, maxLongitude, minLatitude, maxLatitude;
	private Thread runner;
		
	public DemoDocumentSender(IndexTree index, String fileName)
	{
		this.index = index; 
		this.fileName = fileName;
		
		minLongitude = index.getMinLongitude();
		maxLongitude = index.getMaxLongitude();
		minLatitude = index.getMinLatitude();
		maxLatitude = index.getMaxLatitude();
			
		File tmp = new File(fileName);
		docs = new ArrayList<XMLTree>();
		docs.clear();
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
		double deltaLat = maxLatitude - minLatitude;
		double deltaLong = maxLongitude - minLongitude;
		long endTime, startTime, totalTime = 0;
		long totalDocs = 0;
		XMLTree currentDoc;
		double longitude, latitude, radius, average; 
		while(true)
		{
			try
			{
				Thread.sleep(100);
				// An empty docs list leaves no index to draw, while n documents give indexes 0 to
				// n-1.
				currentDoc = docs.get((int) (randomGenerator.nextDouble()*docs.size()));
				longitude = randomGenerator.nextDouble() * deltaLong + minLongitude;
				latitude = randomGenerator.nextDouble() * deltaLat + minLatitude;
				// The radius is uniform up to half the diagonal of the bounds; for a 512-by-512
				// area that is about 362.04.
				radius = randomGenerator.nextDouble() * Math.sqrt(deltaLat*deltaLat + deltaLong*deltaLong) * 0.5;
				startTime = System.nanoTime();
				index.sendDocument(currentDoc,longitude,latitude,radius);
				endTime = System.nanoTime();
				// Times add up in nanoseconds, and the printed average is converted to
				// milliseconds: 3 documents in 4,500,000 ns print 1.5.
				totalTime += Math.abs(endTime - startTime);
				totalDocs++;
				average = ((double) totalTime / totalDocs) / 1000000;
				System.out.println(totalDocs + " in " + totalTime + " nanoseconds -> " + average + " milliseconds average.");
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is printed and the loop goes on with the next document.
				e.printStackTrace();
			}
		}
	}
}
