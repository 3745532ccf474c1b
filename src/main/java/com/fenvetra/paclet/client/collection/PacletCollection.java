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
	public IPaclet getQualifiedName(String entryname);		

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
	 * @param	paclets	List to be populated with the matching paclets
	 * @param	name	Name of the paclet
	 * @param	version	Version of the paclet
	 * @param	language	Language of the paclet
	 * @param	creator	Creator of the paclet
	 * @param	keyword	Keyword associated with the paclet
	 * @param	description	Description of the paclet
	 * @param	category	Category name
	 * @param	contributor	Contributor of the paclet
	 * @param	platform	Platform of the paclet
	 * @param	isActive	Active state of the paclet
	 * @param	userCode	The user code
	 */
	public void findMatching(List paclets, String name, String version, String language, 
						 String creator, String keyword, String description, 
						 String category, String contributor, String platform,
						 Boolean isActive, String userCode);

	/**
	 * Method to get all applications for the given parameters, and place them on the provided list
	 * @param list to be populated
	 * @param application the docResourceApplication name
	 * @param version the Application version
	 * @param language the Application language code
	 * @param docresource the Application designation
	 * @param exact whether to match exactly
	 * @param people the people parameter
	 * @param userCode the user code
	 */
	public void findForDocResource(List list, String application, String version, String language, String docresource, boolean exact, String people, String userCode);
}
