package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;

import java.util.List;

/**
 * A <code>PacletCollection</code> is an interface for a data collection that
 * can contain a set of IPaclet objects.  
 * 
 */
public interface PacletCollection {
	/**
	 * Adds the paclet to the collection.
	 * 
	 * @param	p	Paclet to insert into the collection
	 */
	public void add(IPaclet p);
	
	/**
	 * Removes the paclet from the collection.
	 * 
	 * @return	true if the paclet was present in the collection, false otherwise
	 */
	public boolean remove(IPaclet p);
	/**
	 * Given a paclet key, this method returns the paclet.
	 * 
	 * @param	qualifiedNameAndLocationKey	The paclet key
	 * @return	<code>IPaclet</code>	The paclet object
	 */
	public IPaclet get(String qualifiedNameAndLocationKey);
	
	/**
	 * Returns the paclet for the given qualified name.
	 */
	public IPaclet getQualifiedName(String qualifiedName);		

	/**
	 * Places the expressions found in the paclets of this collection in the given list.
	 * 
	 * @param	list	list to be populated
	 */
	public void getExpressions(List list);
	
	/**
	 * Returns true if the collection contains no paclets.
	 * 
	 * @return	boolean	 True if the collection is empty, false otherwise
	 */
	public boolean isEmpty();
	
	/**
	 * Finds all paclets that match the specified property values and places them in the paclets list.
	 *
	 * @param	matchingPaclets	List to be populated with the matching paclets
	 * @param	pacletName	Name of the paclet
	 * @param	pacletVersion	Version of the paclet
	 * @param	context	Context of the paclet
	 * @param	kernelVersion	Kernel version the paclet must support
	 * @param	systemID	System ID the paclet must support
	 * @param	extensionType	Type of extension the paclet must have
	 * @param	extensionLanguage	Language of that extension
	 * @param	creator	Creator of the paclet
	 * @param	publisher	Publisher of the paclet
	 * @param	internal	Internal flag of the paclet
	 * @param	location	Location of the paclet
	 */
	public void findMatching(List matchingPaclets, String pacletName, String pacletVersion, String context, 
						 String kernelVersion, String systemID, String extensionType, 
						 String extensionLanguage, String creator, String publisher,
						 Boolean internal, String location);

	/**
	 * Method to get all paclets supplying the given doc resource, and place them on the provided list
	 * @param matchingPaclets list to be populated
	 * @param linkBase the link base
	 * @param context the context
	 * @param resourceName the resource name
	 * @param language the language
	 * @param ignoreCase whether to ignore case when matching
	 * @param kernelVersion the kernel version the paclet must support
	 * @param systemID the system ID the paclet must support
	 */
	public void findForDocResource(List matchingPaclets, String linkBase, String context, String resourceName, String language, boolean ignoreCase, String kernelVersion, String systemID);
}
