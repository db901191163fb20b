// Stand-in for the XML parser's DOM document: a small working replacement for this project's tests
// and example. It is the JDK's DOM with every node wrapped in a proxy that is an XMLNode.
package oracle.xml.parser.v2;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

public interface XMLDocument extends Document, XMLNode
{
	/** Writes the document as XML. */
	void print(OutputStream out) throws IOException;

	/** Parses XML text into a document. */
	static XMLDocument parse(String xml) throws Exception
	{
		return (XMLDocument)Dom.wrap(Dom.build(xml), XMLDocument.class);
	}

	/** The proxy behind each node: calls go to the JDK's node, and nodes that come back are wrapped. */
	final class Dom implements InvocationHandler
	{
		private static final Class<?>[] TYPES = {null, Element.class, Attr.class, Text.class,
			CDATASection.class, EntityReference.class, Entity.class, ProcessingInstruction.class,
			Comment.class, null, DocumentType.class, DocumentFragment.class, Notation.class};
		private final Object m_target;
		private final Class<?> m_doc_type;

		private Dom(Object target, Class<?> docType)
		{
			m_target = target;
			m_doc_type = docType;
		}

		/** Parses XML text with the JDK's parser (namespace aware). */
		public static Document build(String xml) throws Exception
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}

		/** Wraps a JDK document as docType (XMLDocument or a subtype). */
		public static Object wrap(Document doc, Class<?> docType)
		{
			return wrap(Document.class, doc, docType);
		}

		private static Object wrap(Class<?> type, Object o, Class<?> docType)
		{
			Class<?>[] faces;
			if (o == null || !(Node.class.isAssignableFrom(type) || type == NodeList.class || type == NamedNodeMap.class))
				return o;
			if (!Node.class.isAssignableFrom(type))
				faces = new Class<?>[] {type};
			else if (((Node)o).getNodeType() == Node.DOCUMENT_NODE)
				faces = new Class<?>[] {docType};
			else
				faces = new Class<?>[] {XMLNode.class, TYPES[((Node)o).getNodeType()]};
			// A new proxy is made on every call, so the same node read twice gives two objects
			// that are not ==, unlike the parser's own DOM, where a node is one object; equals
			// still reaches the JDK node. The proxies are not the parser's classes such as
			// XMLElement, so instanceof checks on those fail.
			return Proxy.newProxyInstance(XMLDocument.class.getClassLoader(), faces, new Dom(o, docType));
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
		{
			for (int i = 0; args != null && i < args.length; i++)
				if (args[i] != null && Proxy.isProxyClass(args[i].getClass()))
					args[i] = ((Dom)Proxy.getInvocationHandler(args[i])).m_target;
			String name = m.getName();
			if (name.equals("getText"))
				return ((Node)m_target).getTextContent();
			if (name.equals("print") || name.equals("writeToOutputStream"))
			{
				Transformer t = TransformerFactory.newInstance().newTransformer();
				if (!(m_target instanceof Document))
					t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				t.transform(new DOMSource((Node)m_target), (args[0] instanceof Writer)
					? new StreamResult((Writer)args[0]) : new StreamResult((OutputStream)args[0]));
				((Flushable)args[0]).flush();
				return null;
			}
			try
			{
				return wrap(m.getReturnType(), m.invoke(m_target, args), m_doc_type);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		}
	}
}
