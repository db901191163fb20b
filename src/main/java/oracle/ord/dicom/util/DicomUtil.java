/*
 * Static helpers shared across the DICOM code: formatting numbers and strings, argument
 * assertions, bounded reads and copies of BLOBs and files, W3C DOM and Oracle XDK tree queries,
 * XML serialization to files or streams, base64 delegation, conversion between long arrays and
 * vectors, and generic escape/unescape of character sequences. Holds no state, so every method can
 * be called on its own. The string `escape`, `unescape` and `indexOfUnescaped` methods turn a
 * string into a character iterator and feed it to the generic iterator-based versions. Those
 * versions write into a list iterator whose `add` either appends to a `StringBuilder` or, for
 * `indexOfUnescaped`, tracks positions and aborts with an Error once a match is found.
 */
package oracle.ord.dicom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomUtil {
	//
	//  logger
	//
	private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.util.DicomUtil");
	
	// Convert a number to 4 uppercase hexadecimal character;
	// pad 0 to the left if needed
	public static String toHex4(final int i) {
	    // Prefixing four zeros means even 0 yields at least four digits. For example, 0x1A gives
	    // "00001a", whose last four characters become "001A".
	    final String s = "0000" + Integer.toHexString(i);
	    final int len  = s.length();
	    // Only the low four hex digits are kept, so 0x12345 gives "2345" and -1 (toHexString
	    // "ffffffff") gives "FFFF". The US locale keeps upper-casing independent of the default
	    // locale.
	    return s.substring(len-4,len).toUpperCase(Locale.US);
	}
	//-----------------------------------------------------------------------
	// return true if the string is null or it has a length 0
	//-----------------------------------------------------------------------
	public static boolean nullOrEmpty(final String v) {
		return (v == null || v.length() == 0);
	}
  //-----------------------------------------------------------------------
  // return true if the string is null or has a length 0 or consists
  // only of spaces (I.e. > 0 characters, all of which are spaces
  //-----------------------------------------------------------------------
  public static boolean isNullOrSpaces( final String v )
  {
    // String.trim strips every character at or below the space character, so tabs and newlines
    // also count as blank here.
    return ( v == null || v.trim().length() == 0);
  }

	//----------------------------------------------------------------------------
	// if param is null, it means fatal or stoppable error depending on code path
	//----------------------------------------------------------------------------
	public static void assertNull(final Object v, final String name, final int errCode) {
		if (v == null) {
			// The name is used only to build the message; the caller's error code travels with the
			// DicomAssertion.
			throw new DicomAssertion(name + " is null", errCode);
		}
	}
	//----------------------------------------------------------------------------
	// if param is null or empty, it means fatal or stoppable error depending on code path
	//----------------------------------------------------------------------------
	public static void assertNullOrSpaces(final String v, final String name, final int errCode) {
		if (isNullOrSpaces(v)) {
			throw new DicomAssertion(name + " is null or empty(spaces)", errCode);
		}
	}

	//----------------------------------------------------------------------------
	// if param is zero, it means fatal or stoppable error depending on code path
	//----------------------------------------------------------------------------
	public static void assertZero(final int v, final String name, final int errCode) {
		if (v == 0) {
			throw new DicomAssertion(name + " is zero", errCode);
		}
	}

	//---------------------------------------------------------------------------
	// copy a Blob into another one
	//---------------------------------------------------------------------------
	public static void copyBlob(Blob src, Blob dest) throws SQLException {
		final int errCode = DicomException.DICOM_EXCEPTION_ASSERTION;
    // sanity checks
		assertNull(src,  "source BLOB",      errCode);
		assertNull(dest, "destination BLOB", errCode);
    // Copies in chunks of at most 32768 bytes. For a 70000-byte source, three reads of 32768,
    // 32768 and 4464 bytes go to the same offsets in dest.
    final int bufSize = 32768;
		long size   = 0;
        byte buf[]  = null;
		long offset = 0;
		size = src.length();
		while (offset < size) {
			// JDBC Blob positions start at 1, so the 0-based running offset is shifted by one for
			// both getBytes and setBytes.
			buf = src.getBytes(offset + 1, (int) Math.min(bufSize, size - offset));
			assertNull(buf, "buffer from getBytes", errCode);
			if (buf.length > 0) {
			  dest.setBytes(offset + 1, buf);
				offset += buf.length;
			}
			// A chunk shorter than the buffer means the end was reached. A source that is an exact
			// multiple of 32768 instead ends through the offset < size test.
			if (buf.length < bufSize) break;
		}
	}
	//---------------------------------------------------------------------------
	// take a string and remove all occurrence of certain character
	//---------------------------------------------------------------------------
	public static String delChar(final String tag, final char ch) {
		if (tag == null) return tag;
		String s = tag;
		int i;
		// Scans from the end and rebuilds the string after each hit until no occurrence is left,
		// so "a,b,c" with ',' becomes "abc". A null input is returned as null.
		for (i = s.lastIndexOf(ch); i >= 0; i = s.lastIndexOf(ch)) {
			s = s.substring(0, i) + s.substring(i+1);
		}
		return s;
	}
  //---------------------------------------------------------------------------
  // read at most max bytes from blob, starting from offset
  //---------------------------------------------------------------------------
  public static byte[] getAllBytes(Blob blob, long offset, long max) throws DicomException
  {
	  try {
		  long lLeft = blob.length();
		  //
		  // don't know how to handle large blob (size > 2G)
		  //
		  if (lLeft > Integer.MAX_VALUE) {
			  // Lengths over Integer.MAX_VALUE are refused, because the result is a single byte
			  // array indexed by int.
			  throw new DicomAssertion("Cannot handle large Blob", DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE);
		  }
		  // Here offset is a 1-based Blob position, so the count of bytes from it to the end
		  // includes the byte at offset. Length 10 with offset 1 gives 10, and with offset 10
		  // gives 1.
		  int nLeft    = (int)(lLeft - offset + 1);
		  int maxBytes = nLeft < max ? nLeft : (int)max;
		  byte[] b     = null;
        
		  // An offset past the end, or a max of zero or less, returns null rather than an empty
		  // array.
		  if (maxBytes <= 0) {
			  return (b);
		  }
        
		  b = new byte[maxBytes];
    
		  int nRead      = 0;
		  int k          = 0;
		  long curOffset = offset;
    
		  while (nRead < maxBytes) {
			  // Requests only the bytes still missing and advances the position by what was
			  // returned, so short reads from the driver are stitched together into b.
			  byte[] buf = blob.getBytes(curOffset, maxBytes-nRead);
			  k          = buf.length;
			  curOffset += k;
			  for (int i=0; i<k; i++) b[nRead++] = buf[i];
		  }
		  return b;
	  }
	  catch (SQLException e) {
		  throw new DicomException("Blob read error", e, DicomException.DICOM_EXCEPTION_SQL);
	  }      
  }
  //---------------------------------------------------------------------------
  // read at most max bytes from File, starting from offset
  //---------------------------------------------------------------------------
  public static byte[] getAllBytes(File file, long offset, long max) throws DicomException
  {
	  try {
		  long lLeft = file.length();
		  if (lLeft > Integer.MAX_VALUE) {
			  throw new DicomAssertion("Cannot handle large File", DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE);
		  }
      
		  // Unlike the Blob overload, offset here is 0-based: a 10-byte file read from offset 4
		  // has 6 bytes left.
		  int nLeft    = (int)(lLeft - offset);
		  int maxBytes = nLeft < max ? nLeft : (int)max;
		  byte[] b     = null;
        
		  // When no bytes are available b stays null. The file is still opened and closed, and
		  // null is returned because the read loop never runs.
		  if (maxBytes > 0) {
			  b = new byte[maxBytes];
		  }
      
		  int nRead      = 0;
		  int k          = 0;
		  long curOffset = offset;
      
		  FileInputStream f = new FileInputStream(file);
		  try {
			  // The readability check runs after the stream is opened, so the finally block still
			  // closes it when this exception is thrown.
			  if (!file.canRead()) {
				  throw new DicomException("Cannot read from File", DicomException.DICOM_EXCEPTION_IO_READ);
			  }
			  //
			  // skip to the requested offset before reading
			  //
			  while (curOffset > 0) {
				  long skipped = f.skip(curOffset);
				  if (skipped <= 0) break;
				  curOffset -= skipped;
			  }
			  int o = 0; // o is the index used to store the current byte
			  while (o < maxBytes) {
				  k = f.read(b, o, maxBytes - o);
				  // A file shorter than the computed count surfaces as an assertion rather than a
				  // truncated array.
				  if (k < 0) {
					  throw new DicomAssertion("wrong code path,  get EOF when reading from a file", DicomException.DICOM_EXCEPTION_ASSERTION);
				  }
				  o += k;
			  }
			  return b;
		  }
		  finally {
			  f.close();
		  }
	  }
	  catch (IOException e) {
		  // Any IOException, including one thrown by open, skip, read or close, is wrapped with
		  // the IO read code. DicomException and DicomAssertion pass through untouched.
		  throw new DicomException("IO erorr when reading from a file", e, DicomException.DICOM_EXCEPTION_IO_READ);
	  }      
  }

  //---------------------------------------------------------------------------
  // helper function to get text from a node
  //---------------------------------------------------------------------------
  public static String getTextNodeValue(Node node)
  {
	  // Joins only the direct TEXT_NODE children, with no separator. CDATA sections and nested
	  // elements are ignored, and a node without text yields "" rather than null.
	  String result = "";
	  if (node.hasChildNodes()) {
		  NodeList list        = node.getChildNodes();
		  for (int k=0; k<list.getLength(); k++) {
			  Node n = list.item(k);
			  if (n.getNodeType() == Node.TEXT_NODE) {
				  result += n.getNodeValue();
			  }
		  }
	  }
	  return result;
  }
  
  public static String getRootElemNS( Document doc ) {
      Element elem = doc.getDocumentElement();
      if( elem == null ) {
          return null;
      }
      // Null is returned both for a document without a root element and for a root element with no
      // namespace.
      return (elem.getNamespaceURI());
  }

  public static void write( XMLType xmlObj, String fileName ) 
		throws DicomException {
      // The file stream is closed by try-with-resources. Any failure, including a DicomException
      // from the inner write, is wrapped again with the file name.
      try (FileOutputStream os = new FileOutputStream(fileName)) {
          write( xmlObj.getStringVal(), os );
      } catch (Exception e) {
          throw new DicomException( "error writing XMLType to file " + fileName, e, DicomException.DICOM_EXCEPTION_XML_WRITE );
      }
  }

  public static void write( Document xmlObj, String fileName ) 
		throws DicomException {
      try (FileOutputStream os = new FileOutputStream(fileName)) {
          write( xmlObj, os );
      } catch (Exception e) {
          throw new DicomException( "error writing XML document to file " + fileName, e, DicomException.DICOM_EXCEPTION_XML_WRITE );
      }
  }

  public static void write( String xmlObj, OutputStream os )
		throws DicomException {
      try {
          // No charset is given, so characters are encoded with the platform default charset.
          OutputStreamWriter osw = new OutputStreamWriter( os );
          osw.write( xmlObj, 0, xmlObj.length() );
          // The writer is flushed but not closed, leaving the caller's stream open; the file
          // overloads close it themselves.
          osw.flush();
      } catch( Exception e ) {
          throw new DicomException( "error writing XML document string", e, DicomException.DICOM_EXCEPTION_XML_WRITE );
      }
  }

  public static void write( Document xmlObj, OutputStream os )
    throws DicomException 
  {
      // XDBDocument is tested first, so an object of both types is written with
      // writeToOutputStream. XMLDocument is written with print.
      if ( xmlObj instanceof XDBDocument ) {
          try {
              ((XDBDocument)xmlObj).writeToOutputStream( os );
          } catch( Exception e ) {
              throw new DicomException( 
                                       "error writing XML document", e, 
				  DicomException.DICOM_EXCEPTION_XML_WRITE );
          }
      }
      else if ( xmlObj instanceof XMLDocument ) {
        try {
          ((XMLDocument)xmlObj).print(os);
        }
        catch( Exception e ) {
          throw new DicomException( "error writing XML document", e, DicomException.DICOM_EXCEPTION_XML_WRITE );
        }
      }
      else {
          // Any other DOM implementation is rejected, because only the two Oracle document classes
          // know how to serialize themselves here.
          throw new DicomAssertion( "wrong code path, not implemented", DicomException.DICOM_EXCEPTION_ASSERTION );
      }
  }
  public static String toString(XMLNode node) throws java.io.IOException {
    StringWriter sw = new StringWriter( );
    // The node is serialized through XMLNode.print into the StringWriter, whose buffer is returned
    // as the text.
    node.print(new PrintWriter(sw));
    sw.flush();
    return sw.toString();
  }

  public static Element getFirstElementChild(Element parent) 
  {
      // Returns the first direct child of element type, skipping text, comments and other nodes.
      // Null is returned when there is none.
      NodeList children = parent.getChildNodes();
      if( children == null ) return null;
      for( int i = 0; i < children.getLength(); i++ ) {
          if( children.item(i).getNodeType() == Node.ELEMENT_NODE ) {
              return( (Element) children.item(i) );
          }
      }
      return null;
  }
  //
  // xmlNode is the xdk node
  //
  public static String getText( XMLNode xmlNode )
  {
    // Builds the text of a subtree recursively: each child's non-empty text is joined with single
    // spaces. For <a>x<b>y</b></a> the result is "x y".
    String acc = "";
    XMLNode child = (XMLNode)xmlNode.getFirstChild();
    StringBuffer value = null;
	if( child != null ) {
	  while( child != null ) {
		short childType = child.getNodeType();
    // Comments and processing instructions add nothing to the text.
    if(childType == Node.COMMENT_NODE || childType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      child = (XMLNode)child.getNextSibling();
	    continue;
    }

		// Recursion ends at nodes without children, which answer with their own getText.
		String childText = getText( child );
		if( childText != null && childText.length() > 0 ) {
		  if( acc.length() == 0 ) {
        acc = childText;
		  } else {
			  if( value == null ) {
				value = new StringBuffer();
				value.append( acc );
			  }
        // The StringBuffer is created only once a second non-empty piece appears; until then acc
        // holds the single piece.
        value.append( ' ' + childText );
        }
      }
	    child = (XMLNode)child.getNextSibling();
      }
      if( value != null ) {
		  return( value.toString() );
	  } else {
		  return( acc );
	  }
    } else {
	  // A node without children is a leaf, and its own getText value is the result.
	  return( xmlNode.getText() );
  }
}
  
  public static void checkNodeName(Node n, String name) throws DicomException
  {
      String curNodeName = n.getNodeName();
      // Compares the full node name, so a prefixed name such as "x:item" does not match "item".
      if (curNodeName.equals(name) == false) {
          throw new DicomException("Expecting node <" + name + ">, get <" + curNodeName + "instead", DicomException.DICOM_EXCEPTION_ASSERTION);
      }
  }
  public static String textNodeToString(Node n)throws DicomException
  {
      // Returns the value of the only direct text child, or null when there is none. A second text
      // child is an error rather than being concatenated.
      NodeList children = n.getChildNodes();
      String result     = null;
      for (int i = 0; i < children.getLength(); i++) {
          Node child = children.item(i);
          if (child.getNodeType() == Node.TEXT_NODE) {
              if (result == null) {
                  result = child.getNodeValue();
              }
              else {
                  throw new DicomException("found multiple text nodes", DicomException.DICOM_EXCEPTION_ASSERTION);
              }
          }
      }
      return result;
  }

  /*
   * the XML document has the following kind of nodes:
   *
   *     Attr, CDATA_Section, Comment,Document, DocumentFragment, DocumentType,
   *  Element,Entity, EntityReference, Notation, ProcessingInstruction, Text
   *
   *   A text node is defined here to non-token and have one and only one text node. This
   *   function returns true if that is the case, otherwise it returns false
   */
  public static boolean isTextNode(Node n)
  {
      // True only when exactly one direct child is text. Attribute, processing instruction,
      // comment and notation children are ignored, and any other child type gives false. A node
      // with no children also gives false.
      NodeList children = n.getChildNodes();
      boolean textFound = false;
      for (int i = 0; i < children.getLength(); i++) {
          Node         child = children.item(i);
          final short  type  = child.getNodeType();
          switch (type) {
            case  Node.ATTRIBUTE_NODE: 
            case  Node.PROCESSING_INSTRUCTION_NODE:
            case  Node.COMMENT_NODE:
            case  Node.NOTATION_NODE:
                break;
            case  Node.TEXT_NODE:
                if (textFound) {
                    return false;
                }
                else {
                    textFound = true;
                }
                break;
            default:
                // Elements, CDATA sections, entity references and every other unlisted type make
                // the node non-text.
                return false;
          }
      }
      return textFound;
  }
  public static Element getOnlyChildElement(Node n)
  {
      // Returns the single direct element child, or null when there is none. Non-element children
      // are ignored, and a second element child throws an unchecked DicomRuntimeException.
      Element  result   = null;
      NodeList children = n.getChildNodes();
      boolean  got      = false;
      for (int i = 0; i < children.getLength(); i++) {
          Node         child = children.item(i);
          final short  type  = child.getNodeType();
          
          switch (type) {
            case Node.ELEMENT_NODE: 
                if (got) {
                    throw new DicomRuntimeException("cur node has more than one child element", DicomException.DICOM_EXCEPTION_ASSERTION);
                }
                else {
                    result = (Element)children.item(i);
                    got    = true;
                }
                break;
            default:
                break;
          }
      }
      return result;
  }

  public static Class getPrimitiveClass(String tag)
  {
    Class c;
    // Names are trimmed but matched case-sensitively, so " int " resolves while "Int" does not. A
    // null tag fails at trim.
    String _tag = tag.trim();
    if (_tag.equals("byte")) c = byte.class;
    else if (_tag.equals("int")) c = int.class;
    else if (_tag.equals("short")) c = short.class;
    else if (_tag.equals("long")) c = long.class;
    else if (_tag.equals("float")) c = float.class;
    else if (_tag.equals("double")) c = double.class;
    else if (_tag.equals("char")) c = char.class;
    else if (_tag.equals("void")) c = void.class;
    else if (_tag.equals("boolean")) c = boolean.class;
    else if (_tag.equals("String")) c = String.class;
    else c = null;
    // "String" maps to String.class, so it resolves even though it is not a primitive. Any
    // unrecognized name gives null.
    return c;
  }

  public static Class getWrapperClass(String tag)
  {
    Class c;
    String _tag = tag.trim();
    // Accepts the same names as getPrimitiveClass but returns the boxed type, such as
    // Integer.class for "int" and Void.class for "void".
    if (_tag.equals("byte")) c = Byte.class;
    else if (_tag.equals("int")) c = Integer.class;
    else if (_tag.equals("short")) c = Short.class;
    else if (_tag.equals("long")) c = Long.class;
    else if (_tag.equals("float")) c = Float.class;
    else if (_tag.equals("double")) c = Double.class;
    else if (_tag.equals("char")) c = Character.class;
    else if (_tag.equals("void")) c = Void.class;
    else if (_tag.equals("boolean")) c = Boolean.class;
    else if (_tag.equals("String")) c = String.class;
    else c = null;
    return c;
  }
  //-----------------------------------------------------------------------
  // base64 encoding function
  //-----------------------------------------------------------------------
  public static String encodeBase64( byte[] buf ) throws DicomException {
	  // Each call uses a fresh encoder instance, so no encoder state is shared between calls.
	  DicomBase64Encoder enc = new DicomBase64Encoder( );
	  return( enc.encodeBase64( buf ) );
  }
  //
  // base64 decoding function
  //
  public static byte[] decodeBase64( byte[] encoded ) throws DicomException {
	  DicomBase64Decoder dec = new DicomBase64Decoder( );
	  return( dec.decodeBase64( encoded ) );
  }
  public static byte[] decodeBase64( String encoded ) throws DicomException {
	  DicomBase64Decoder dec = new DicomBase64Decoder( );
	  return( dec.decodeBase64( encoded ) );
  }

   /**
    * A null vector gives null. Unboxing into the primitive array throws NullPointerException if
    * the vector holds a null element.
    */
   public static long[] castToLongArray(Vector<Long> v) {
       if (v == null) return null;
       long[] result = new long[v.size()];
       int i=0;
       for (Long l: v) {
           result[i++] = l;
       }
       return result;
   }
   public static Vector<Long> castToLongVector(long[] v) {
       if (v == null) return null;
       int len = v.length;
       // The vector is pre-sized to the array length. A null array gives null.
       Vector<Long> result = new Vector<Long>(len);
       for (int i=0; i<len; i++) {
           result.add(new Long(v[i]));
       }
       return result;
   }


   public static void checkNodes(XMLDocument doc, String name) {
      // Debug dump to standard output of every element with the given tag name, followed by its
      // direct children and its attributes.
      NodeList nodeList = doc.getElementsByTagName(name);
      for (int i = 0; i < nodeList.getLength(); i++) {
        System.out.println("Node " + i);
        System.out.println(
           "name=" + nodeList.item(i).getNodeName() + " " +
             "type=" + nodeList.item(i).getNodeType() + " " +
             "value=" + nodeList.item(i).getNodeValue() + " " +
             "hasChildNodes=" + nodeList.item(i).hasChildNodes() + " " +
             "baseURI = " + nodeList.item(i).getBaseURI() + " " +
             "hasAttributes=" + nodeList.item(i).hasAttributes()
           );
        if (nodeList.item(i).hasChildNodes()) {
          NodeList childList = nodeList.item(i).getChildNodes();
          for (int j = 0; j < childList.getLength(); j++ ) {
            System.out.println(
               "name=" + childList.item(j).getNodeName() + " " +
                 "type=" + childList.item(j).getNodeType() + " " +
                 "value=" + childList.item(j).getNodeValue() + " " +
                 "hasChildNodes=" + childList.item(j).hasChildNodes() +
                 "namespace uri: " + childList.item(j).getNamespaceURI()
               );
          }
        }
        // Only element nodes are returned by getElementsByTagName, so getAttributes yields a map
        // here rather than null.
        NamedNodeMap attrMap = nodeList.item(i).getAttributes();
        if (attrMap.getLength() > 0 ) {
          for (int k = 0; k < attrMap.getLength(); k++ ) {
            Node n = attrMap.item(k);
            System.out.println(
               "name=" + n.getNodeName() + " " +
                 "type=" + n.getNodeType() + " " +
                 "value=" + n.getNodeValue() + " " +
                 " " +
                 "baseURI = " + n.getBaseURI() + " " + 
		 "namespaceURI=" + n.getNamespaceURI()
                 );
          }
        }
      }
  }

    public static <T> void escape(Iterator<T> in, ListIterator<T> out,
	    T escapeChar, Set<T> toEscape) {
	// The escape character must be in the set so that it is itself doubled. Otherwise a literal
	// escape character in the input could not be told apart from an escape on the way back.
	if ( ! toEscape.contains( escapeChar ) ) {
	    throw new IllegalArgumentException(
		    "The set of characters to escape must include" +
		    " the escape character." );
	}
	while ( in.hasNext() ) {
	    T val = in.next();
	    // Each member of the set is preceded by the escape character. With '\' and {',', '\'}, the
	    // input a,b\ becomes a\,b\\.
	    if ( toEscape.contains( val ) ) {
		out.add( escapeChar );
	    }
	    out.add( val );
	}
    }

    /**
     * Same as the private overload without an error handler. It only reports through its return
     * value whether any input was malformed.
     */
    public static <T> boolean unescape(Iterator<T> in, ListIterator<T> out,
	    T escapeChar, Set<T> toUnescape) {
	return unescape( in, out, escapeChar, toUnescape, null );
    }

    /**
     * Reverses escape: an escape character followed by a set member outputs just that member.
     * Malformed input is copied through unchanged and makes the result true, and ueh, when not
     * null, is told about each case.
     */
    private static <T> boolean unescape(Iterator<T> in, ListIterator<T> out,
	    T escapeChar, Set<T> toUnescape, UnescapeErrorHandler<T> ueh) {
	if ( ! toUnescape.contains( escapeChar ) ) {
	    throw new IllegalArgumentException(
		    "The set of characters to unescape must include" +
		    " the escape character." );
	}
	boolean change = false;
	boolean unescape = false;
	while ( in.hasNext() ) {
	    T val = in.next();
	    // The previous element was the escape character, so this element decides whether the
	    // sequence was valid.
	    if ( unescape ) {
		unescape = false;
		if ( ! toUnescape.contains( val ) ) {
		    change = true;
		    if ( ueh != null ) {
			ueh.notifyInvalidEscapeSequence( val );
		    }
		    // The escaped element is not in the set, so the escape character is written back.
		    // Invalid sequences are kept literally instead of being dropped.
		    out.add( escapeChar );
		}
		out.add( val );
	    } else {
		// The identity comparison covers a null escape character, for which equals cannot be
		// called.
		if ( ( escapeChar != null && escapeChar.equals( val ) ) ||
			escapeChar == val ) {
		    unescape = true;
		} else {
		    // A set member appearing without a preceding escape is reported, but it is still
		    // copied to the output.
		    if ( toUnescape.contains( val ) ) {
			change = true;
			if ( ueh != null ) {
			    ueh.notifyMissingEscapeElement( val );
			}
		    }
		    out.add( val );
		}
	    }
	}
	// Input ending in a lone escape character is invalid; the handler receives null and the escape
	// character is kept.
	if ( unescape ) {
	    change = true;
	    if ( ueh != null ) {
		ueh.notifyInvalidEscapeSequence( null );
	    }
	    out.add( escapeChar );
	}
	return change;
    }
    
    // Return the index of the first un-escaped instance of the given
    // character. Return -1 if not found.
    public static int indexOfUnescaped(String in, char val,
	    Character escapeChar, Set<Character> toUnescape) {
	// One-element arrays let the anonymous classes below change values that the method reads
	// afterwards.
	final int[] ret = new int[1];
	// Use an array since the value needs to be final in the anonymous
	// class but still needs to be changeable
	final boolean[] disableSet = new boolean[1];
	ret[0] = -1;
	try {
	    // Runs the full unescape while counting positions in the original string. With '\' and
	    // {',', '\'}, looking for ',' in a\,b,c skips the escaped comma and returns 4.
	    unescape( new StringIterator( in ),
		    new AppendableIterator<Character>() {
		private int index = -1;
		@Override
		public void add(Character ch) {
		    // Index positions are in the original string. For a validly escaped element, the first
		    // increment lands on the escape character and the second on the element itself, and
		    // such elements never match.
		    index++;
		    if ( ! disableSet[0] && toUnescape.contains( ch ) ) {
			index++;  //next character is escaped
		    } else {
			// The match compares against val; in the trace, the unescaped ',' at position 4
			// records 4 and aborts the scan.
			if ( val == ch.charValue() ) {
			    ret[0] = index;
			    throw new IndexFoundException();
			}
		    }
		    // The flag covers only the single add that follows a handler notification. Because of
		    // it, literally copied escape characters and bare set members take one position each
		    // and can match.
		    disableSet[0] = false;
		}
	    }, escapeChar,toUnescape,
	    new UnescapeErrorHandler<Character>() {
		@Override
		public void notifyInvalidEscapeSequence(Character val) {
		    // After an invalid sequence the escape character is written back as an ordinary
		    // element, so the next add must not apply the escaped-pair double step.
		    disableSet[0] = true;
		}
		@Override
		public void notifyMissingEscapeElement(Character val) {
		    disableSet[0] = true;
		}
	    } );
	} catch ( IndexFoundException e ) { /* nothing to do */ }
	// Stays -1 when the whole input is consumed without a match.
	return ret[0];
    }
    
    public static String escape(String in, Character escapeChar,
	    Set<Character> toEscape) {
	// Capacity starts at the input length, which is the result length when nothing needs escaping.
	StringBuilder b = new StringBuilder( in.length() );
	escape( new StringIterator( in ),
		new StringBuilderIterator( b ),
		escapeChar, toEscape );
	return b.toString();
    }

    public static String unescape(String in, Character escapeChar,
	    Set<Character> toUnescape) {
	// The boolean result of the generic unescape is dropped; malformed input simply comes back
	// with its text unchanged.
	StringBuilder b = new StringBuilder( in.length() );
	unescape( new StringIterator( in ),
		new StringBuilderIterator( b ),
		escapeChar, toUnescape );
	return b.toString();
    }

    /**
     * Write-only list iterator for the generic escape methods: every operation but add throws, and
     * subclasses supply add.
     */
    private static abstract class AppendableIterator<T> implements
	    ListIterator<T> {
	@Override
	public boolean hasNext() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPrevious() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public T next() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public T previous() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public int nextIndex() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public int previousIndex() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void set(T e) {
	    throw new UnsupportedOperationException();
	}
    }

    /**
     * Appends each element passed to add to the wrapped StringBuilder.
     */
    private final static class StringBuilderIterator extends
	    AppendableIterator<Character> {
	private final StringBuilder b;

	private StringBuilderIterator(StringBuilder b) {
	    this.b = b;
	}

	@Override
	public void add(Character val) {
	    b.append( val.charValue() );
	}
    }

    /**
     * Iterates the characters of a string in order; remove is not supported.
     */
    private final static class StringIterator implements Iterator<Character> {
	private final String in;
	private final int length;
	/**
	 * Starts before the first character, so the first next returns index 0.
	 */
	private int pos = -1;

	private StringIterator(String in) {
	    this.in = in;
	    this.length = in.length();
	}

	@Override
	public boolean hasNext() {
	    // True while a character follows the current position; an empty string has none.
	    return pos < length - 1;
	}

	@Override
	public Character next() {
	    if ( ! hasNext() ) {
		throw new NoSuchElementException();
	    }
	    pos++;
	    return in.charAt( pos );
	}

	@Override
	public void remove() {
	    throw new UnsupportedOperationException();
	}

    }

    /**
     * Callbacks from the private unescape: an escape followed by a non-member or by end of input
     * (null), or a set member without a preceding escape.
     */
    private static interface UnescapeErrorHandler<T> {
	void notifyInvalidEscapeSequence(T val);
	void notifyMissingEscapeElement(T val);
    }

    /**
     * Thrown from inside add to stop the scan once the index is found. As an Error it needs no
     * throws clause on ListIterator.add.
     */
    private static class IndexFoundException extends Error { }

}
