/*
 * Value that DocumentArrivalEmulator hands to QueueDocumentSender: one parsed XML document plus
 * the centre coordinates and radius that go with it to IndexTree.sendDocument.
 */
package gr.raltarix.dblab.plbs.benchmark;

import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

public class DocumentQuery
{
	private XMLTree document;
	private double longitude;
	private double latitude;
	private double radius;
	
	public DocumentQuery(XMLTree document, double longitude, double latitude, double radius)
	{
		this.document = document;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	public XMLTree getDocument()
	{
		return document;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getRadius()
	{
		return radius;
	}
}
