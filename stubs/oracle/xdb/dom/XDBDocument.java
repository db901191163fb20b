// Stand-in for the XML database's DOM document: a small working replacement for this project's tests
// and example. A stand-in XMLDocument that writes itself to a stream.
package oracle.xdb.dom;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xml.parser.v2.XMLDocument;

public interface XDBDocument extends XMLDocument
{
	/** Writes the document as XML to out. */
	void writeToOutputStream(OutputStream out) throws IOException;

	/** Parses XML text into a document. */
	static XDBDocument parse(String xml) throws Exception
	{
		return (XDBDocument)XMLDocument.Dom.wrap(XMLDocument.Dom.build(xml), XDBDocument.class);
	}
}
