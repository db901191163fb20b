// Stand-in for the database's XML value type: a small working replacement for this project's tests
// and example. An XML value held as its text.
package oracle.xdb;

public class XMLType
{
	private final String m_xml;

	/** Creates the value from its XML text. */
	public XMLType(String xml)
	{
		m_xml = xml;
	}

	/** Returns the XML text. */
	public String getStringVal()
	{
		return m_xml;
	}
}
