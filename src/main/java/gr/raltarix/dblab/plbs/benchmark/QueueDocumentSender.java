/*
 * Consumer thread for document queries. It polls the shared list without blocking and forwards
 * each query's document, centre and radius to IndexTree.sendDocument. It then counts the query in
 * SERVED_DOCS, which every sender shares under counter_lock.
 */
package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.index.IndexTree;
import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.util.List;

public class QueueDocumentSender implements Runnable
{
	public static int SERVED_DOCS = 0;
	public static Object counter_lock = new Object();

	private IndexTree index;
	
	private List<DocumentQuery> queryList;
	
	private DocumentQuery query;
	private Thread runner;
		
	public QueueDocumentSender(IndexTree index, List<DocumentQuery> queryList)
	{
		this.index = index;
		this.queryList = queryList;
		
		if(runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void run()
	{	
		XMLTree doc;
		double longitude, latitude, radius;
		while(true)
		{
			query = null;
			try
			{
				// On an empty list remove(0) throws, the exception is swallowed and the loop
				// retries at once.
				query = queryList.remove(0);
			}
			catch (IndexOutOfBoundsException e)
			{ }
			if(query!=null)
			{
				doc = query.getDocument();
				longitude = query.getLongitude();
				latitude = query.getLatitude();
				radius = query.getRadius();
				index.sendDocument(doc,longitude,latitude,radius);
				synchronized(counter_lock)
				{
					SERVED_DOCS++;
				}
			}
		}
	}
}
