// Stand-in for the XML parser's DOM node type: a small working replacement for this project's tests
// and example. Every node of a stand-in XMLDocument is one.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public interface XMLNode extends Node
{
	/** The node's text content. */
	String getText();

	/** Writes the node as XML. */
	void print(PrintWriter out) throws IOException;
}
