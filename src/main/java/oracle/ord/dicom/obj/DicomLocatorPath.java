package oracle.ord.dicom.obj;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Tuple2;

/**
 * 	Represents a locator path of an attribute. The locator path has the following
 *  syntax:
 *  <br>
 *  <br>
 *  <locpath>   ::=   attr_tag ( '(' "definer" ")" )? ( '[' item_no ']' )? (
 * 			"." <locpath> )? <br>
 *  
 * @see DicomAttrTag
 * 
 */
public class DicomLocatorPath {

	protected Vector m_attr_tags	= null;
	boolean	m_is_simple			= true;
	DicomAttrTag m_1st_tag		= null;

	/**
	 * Creates a DicomLocatorPath object with locator path. The locator path
	 * will be verified against the following criterion:
	 * <ul>
	 * <li> Every attribute of the path except the tail attribute has to be
	 *      of container type (or a macro).
	 * </ul>
	 * This constructur is equivalent to DicomLocatorPath(locatorPath, true)
	 * 
	 * @param locatorPath DICOM locator path
	 * @throws DicomException if any parsing error occurred
	 * @see #DicomLocatorPath(String, boolean)
	 */
	public DicomLocatorPath(String locatorPath) throws DicomException {
		this(locatorPath, true);
	}
	/**
	 * Creates a DicomLocatorPath object with locator path. If requested, the
	 * locator path will be verified against the following criterion:
	 * <ul>
	 * <li> Every attribute of the path except the tail attribute has to be
	 *      of container type (or a macro).
	 * </ul>
	 * @param locatorPath DICOM locator path
	 * @param verifyPath specifies if the locator paht should be verified
	 * @throws DicomException if a parsing error occurs
	 * @see #DicomLocatorPath(String, boolean, boolean)
	 */
	public DicomLocatorPath(String locatorPath, boolean verifyPath) throws DicomException {
		if (locatorPath == null || locatorPath.trim().length() == 0)
			throw new DicomException(
					"null or empty locator path",
					DicomException.DICOM_EXCEPTION_NULL_VALUE);

		parse(locatorPath, false);
		if (verifyPath)
			verify();
	}
  /**
   * Creates a locator path which may contain macro names.
   * Macro can appear in a locator path in the following places:
   *  <ul>
   *  <li> @a attr_tag </li>
   *  <li> @a definer_name </li>
   *  <li> @a item_no </li>
   *  <li> a trailing '#' part of an attribute </li>
   *  </ul>
   * <p>
   * Macro definition syntax:
   * <blockquote>
   * <pre>    macro ::= '$' '{' name '}'
   * </pre>
   * </blockquote>
   * @param locatorPath DICOM locator path with macro definitions
   * @param verifyPath true for verifying the locator path
   * @param macroMode  not used; macro processing is always enabled here
   * @throws DicomException if an error occurs
   */
	public DicomLocatorPath(String locatorPath, boolean verifyPath, boolean macroMode) throws DicomException {
		if (locatorPath == null || locatorPath.trim().length() == 0)
			throw new DicomException(
					"null or empty locator path",
					DicomException.DICOM_EXCEPTION_NULL_VALUE);

		parse(locatorPath, true);
		if (verifyPath)
			verify();
	}

	/**
	 * 	Returns true if the locator path is just a simple DICOM attribute tag,
	 *  which is combination of group number and element number, optionally with
	 *  a definer name and item number.
	 *  
	 * @return true if the path consists of a single attribute tag
	 */
	public boolean isSimpleTag() {
		return m_is_simple;
	}
	/**
	 * 	Converts the locator path to an attribute tag. This is only valid if 
	 * the locator path is not a nested locator path.
	 * 
	 * @return the corresponding attribute tag of the locator path if the locator
	 *         path is just a simple attribute tag, null otherwise
	 * @see #isSimpleTag()
	 */
	public DicomAttrTag convertToAttrTag() {
		if (m_is_simple)
			return m_1st_tag;
		return null;
	}
	/**
	 *  Returns the first attribute tag of the locator path.
	 *  
	 * @return attribute tag which is at the root of the nested locator path,
	 *  apparently, if the locator path is just a simple attribute tag, the 
	 *  returning attribute tag is just the locator path itself.
	 */
	public DicomAttrTag getFirstAttrTag() {
		return m_1st_tag;
	}
	/**
	 * return the tail attribute of the locator path
	 * 
	 * @return the last attribute tag of the path
	 */
	public DicomAttrTag getTailAttrTag() {
		if (m_is_simple)
			return m_1st_tag;
		return (DicomAttrTag) m_attr_tags.lastElement();
	}
	/**
	 * Converts the locator path to a list of attribute tags. The first
	 * attribute is the root of the locator path, whereas the last one is its
	 * tail attribute.
	 * 
	 * @return list of attribute tags (copies)
	 */
	public List convertToAttrTags() {
		// Each tag is copied, so changing the returned list or its tags does not alter this path.
		Vector copyOfPath = null;
		if (m_is_simple) {
			copyOfPath = new Vector(2);
			copyOfPath.add(new DicomAttrTag(m_1st_tag));
		}
		else
			copyOfPath = deepCopy();		
		return copyOfPath;
	}
	/**
	 *  Converts the locator path to the list of daIDs. This is a convenient
	 *  method for mapping a locator path to a sequence of dictionary attribute
	 *  IDs.
	 *  
	 * @return List<Integer> if the attribute tag cannot be found in the
	 *         dictionary, a special @k unknown attribute ID will be used for 
	 *         it.
	 */
	public List<Integer> getDaIds() {
		Vector daIDs = null;
		if (m_is_simple) {
			daIDs= new Vector(2);
			int daID = getDaID(m_1st_tag);
			daIDs.add(new Integer(daID));
		} else {
			daIDs = new Vector(m_attr_tags.size()+1);
			Iterator itr = m_attr_tags.iterator();
			while (itr.hasNext()) {
				int daID = getDaID((DicomAttrTag)itr.next());
				daIDs.add(new Integer(daID));
			}
		}
		return daIDs;
	}
	/**
	 *  Returns the trailing locator path. For example if the locator path is
	 *  00080000.00100000.00200000, then the trailing part will be
	 *  00100000.00200000 which is also a DicomLocatorPath. If the locator 
	 *  path is just a simple attribute tag, then it returns null.
	 *  
	 * @return the trailing locator path. If is is simple, returns null
	 */
	public DicomLocatorPath getTrailingPath() {
		DicomLocatorPath result = null;
		if (!m_is_simple) {
			// Copies the tags before dropping the root, so this path is left unchanged. A two-tag
			// path yields a simple path holding only its tail.
			Vector path = deepCopy();
			path.remove(0);
			result = new DicomLocatorPath(path);
		}
		return result;
	}
	/**
	 *  Returns the string representation of the locator path. If it is a simple
	 *  attribute, then the attribute tag will be returned, otherwise the string
	 *  representations of all attribute tags joined by '.' are returned.
	 *  
	 * @return string representation of the locator path
	 */
	@Override
	public String toString() {
		String result = m_1st_tag.toString();
		if (m_is_simple)
			return result;
		Iterator itr = m_attr_tags.iterator();
		// skip the 1st attribute since it was already included in result
		itr.next();
		while (itr.hasNext()) {
			result = result.concat(".").concat(((DicomAttrTag)itr.next()).toString());
		}
		return result;
	}
  @Override
	public boolean equals(Object o) {
		// Two paths are equal when they agree on simplicity, root tag and the full tag list.
		DicomLocatorPath other = (DicomLocatorPath) o;

		return
			(m_is_simple == other.m_is_simple) &&
			(m_1st_tag == null ? other.m_1st_tag == null :
			                     m_1st_tag.equals(other.m_1st_tag)) &&
			(m_attr_tags == null ? other.m_attr_tags == null :
				                     m_attr_tags.equals(other.m_attr_tags));
	}
  @Override
	public int hashCode()
  {
    // Only the root tag feeds the hash, which stays consistent with equals because equal paths
    // share their root.
    if ( m_1st_tag == null )
      throw new DicomAssertion("wrong code path, uninitialized locator path value", DicomException.DICOM_EXCEPTION_ASSERTION);
    
    return m_1st_tag.hashCode();
  }
  /**
   * Retrieve the macro type of the locator path: attribute datatype or
   *   macro datatype.
   *   
   * @param pathWithMacro locator path with macro names
   * @return 0 if the tail is a macro, otherwise the datatype of the tail
   *         attribute.
   */
  public static int getLocatorPathMacroType(final String pathWithMacro)
    throws DicomException
  {
    DicomLocatorPath pathMacro = getLocatorPathMacro(pathWithMacro);
    //  for a locator path containing multiple macro's currently
    //  the type of the last portion is returned.
    DicomAttrTag tail = pathMacro.getTailAttrTag();
    // A macro placeholder at the tail reports type 0 instead of an attribute datatype.
    return (tail instanceof DicomMacroTag) ? 0 :
      tail.getDataType();
  }
  /**
   * Retrieve the equivalent locator path with attribute tags
   *   for macro references.
   *
   * @param pathWithMacro locator path with macro names
   * @return DicomLocatorPath with macro represented by DicomAttrTag
   */
  public static DicomLocatorPath getLocatorPathMacro(
    final String pathWithMacro) throws DicomException
  {
    return new DicomLocatorPath(pathWithMacro, true, true);
  }
	/**
	 * 	Creates a nested attribute path
	 */
	protected DicomLocatorPath(Vector attrTags) {
		if (attrTags.size() == 1) {
			m_is_simple = true;
			m_1st_tag = (DicomAttrTag)attrTags.firstElement();
			m_attr_tags = null;
		} else {
			m_is_simple = false;
			m_1st_tag = (DicomAttrTag)attrTags.firstElement();
			m_attr_tags = attrTags;
		}
	}

	/**
	 * Tags missing from the dictionary map to the daID of the dictionary's unknown attribute. That
	 * entry is looked up once and cached in a static field.
	 */
	private int getDaID(DicomAttrTag attrTag) {
		// if the attribute tag is not in the dictionary, the dictionary
		// attribute of the unknown attribute tag is used instead
		DicomDictAttr dictAttr = DicomContext.getContext().getDictAttr(attrTag);
		if (dictAttr == null) {
			if (s_unknown_dict_attr == null)
				s_unknown_dict_attr =
					DicomContext.getContext().getDictAttr(DicomAttrTag.UNKNOWN_ATTR_TAG);
			dictAttr = s_unknown_dict_attr;
      DicomUtil.assertNull(dictAttr, "DicomDictionary Attribute"
        + " for unknown attr", DicomException.DICOM_EXCEPTION_ASSERTION);
    }
		return dictAttr.getDaId();
	}

	/**
	 * Parses segments left to right, each being an eight-character tag or a macro, then an
	 * optional "(definer)", an optional "[item]" and an optional '#' part. Segments are separated
	 * by '.', and the first segment becomes the root tag.
	 */
	private void parse(String locatorPath, boolean macroMode) throws DicomException {

		String unparsedPath = locatorPath;
		int nSep = 0;
		while (unparsedPath.length() > 0) {
			DicomAttrTag node = null;
			DicomMacroTag macroNode = new DicomMacroTag();
			Tuple2<String, Integer> skipMacroResult = null;
			String attrTag = null;
			// Fewer than eight characters cannot hold a hexadecimal tag, so in macro mode the
			// remainder must be a macro and otherwise the path is rejected.
			if (unparsedPath.length() < 8) { // not enough to form a valid attr tag
				if (macroMode && containsMacroEsc(unparsedPath)) {
					skipMacroResult = skipMacro(unparsedPath);
        	attrTag = unparsedPath;
					macroNode.addMacroName(skipMacroResult.getElem1());
					// skipMacro reports the index of '}' in the string it was given, so adding one
					// resumes parsing right after the macro.
					unparsedPath = unparsedPath.substring(skipMacroResult.getElem2().intValue()+1);
				}
				else
					throw new DicomException(
						"invalid locator path, incomplete hexadecimal tag",
						DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
			} else {
				attrTag = unparsedPath.substring(0, 8);
				// A macro in tag position is recognised only when its unescaped '$' lies within
				// the first eight characters; the tag then ends at the matching '}' rather than
				// after eight characters.
				if (macroMode && containsMacroEsc(attrTag)) {
					skipMacroResult = skipMacro(unparsedPath);
					macroNode.addMacroName(skipMacroResult.getElem1());
					unparsedPath = unparsedPath.substring(skipMacroResult.getElem2().intValue()+1);
				}
				else
					unparsedPath = unparsedPath.substring(8);
			}
			String definer = null;
			if ((unparsedPath.length() > 0) && (unparsedPath.charAt(0) == '(')) {
				// Uses the escape-aware search so that an escaped ')' inside the definer name does
				// not end it.
				int closeParenPos = EscapedString.indexOf(unparsedPath,')');
				if (closeParenPos==-1)
					throw new DicomException(
						"invalid locator path, missing right parenthesis",
						DicomException.DICOM_EXCEPTION_LOCATOR_PATH);
				definer = unparsedPath.substring(1, closeParenPos);
				if (definer.length() == 0)
					throw new DicomException(
						"invalid locator path, empty definer name",
						DicomException.DICOM_EXCEPTION_LOCATOR_PATH);
				// Surrounding double quotes are stripped, and an opening quote without a closing
				// quote is an error.
				if (definer.charAt(0) == '"') {
					if (definer.length() == 1 || definer.charAt(definer.length() - 1) != '"')
						throw new DicomException(
							"invalid locator path, open quote in definer name",
							DicomException.DICOM_EXCEPTION_LOCATOR_PATH);
					definer = definer.substring(1, definer.length() - 1);
				}
				String unescapedDefiner = definer;
				definer = EscapedString.unescape(definer);
				// The macro test looks at the text before unescaping, so an escaped "#$" in a
				// definer is not taken for a macro.
				if (macroMode && containsMacroEsc(unescapedDefiner))
					macroNode.addMacroName(skipMacro(definer).getElem1());
				unparsedPath = unparsedPath.substring(closeParenPos + 1);
			}

				int itemNumber = 0;
			if ((unparsedPath.length() > 0)&&(unparsedPath.charAt(0) == '[')) {
				int closeSquarePos = unparsedPath.indexOf(']');
				if (closeSquarePos==-1)
					throw new DicomException(
						"invalid locator path, missing item right square bracket",
						DicomException.DICOM_EXCEPTION_LOCATOR_PATH);

				String inum = unparsedPath.substring(1, closeSquarePos);
				try {
					// A non-numeric item number leaves itemNumber at 0, so the check below either
					// takes it as a macro or rejects it.
					itemNumber = Integer.valueOf(inum).intValue();
				}
				catch(NumberFormatException e) { }
				// Item numbers are 1-based; 0 and negative values are accepted only as macro
				// references.
				if (itemNumber < 1) {
					if (macroMode && containsMacroEsc(inum))
						macroNode.addMacroName(skipMacro(inum).getElem1());
					else
						throw new DicomException(
							"invalid locator path, item number should be a positive integer",
							DicomException.DICOM_EXCEPTION_LOCATOR_PATH_INUM);
        }
				unparsedPath = unparsedPath.substring(closeSquarePos + 1);
			}
			// The '#' part runs up to the next '.' or to the end of the path and is consumed here.
			// Only a macro found in it is kept.
			if ((unparsedPath.length() > 0) && (unparsedPath.charAt(0) == '#')) {
				int dotPos = unparsedPath.indexOf('.');
				String invoke = null;
				if (dotPos == -1)
				{
					invoke = unparsedPath.substring(1);
					unparsedPath = "";
				}
				else invoke = unparsedPath.substring(1, dotPos);
				if (macroMode && containsMacroEsc(invoke))
					macroNode.addMacroName(skipMacro(invoke).getElem1());
				if (dotPos >= 0)
					unparsedPath = unparsedPath.substring(dotPos);
			}

			// If any part of this segment named a macro, the whole segment is stored as a
			// DicomMacroTag, and its tag, definer and item number are not kept.
			if (macroNode.getMacroNames() == null)
			{
				macroNode = null;
				if (definer == null) {
					node = new DicomAttrTag(attrTag);
				}
				else {
					node = new DicomAttrTag(attrTag, definer);
				}
				if (itemNumber > 0) {
					node.setItemNum(itemNumber);
				}
				// nSep counts segments, so only the first call passes true and sets the root tag.
				addTag(node, (nSep++)==0);
			}
			else
				addTag(macroNode, (nSep++)==0);
			// After each segment, either nothing remains or the next character must be the '.'
			// separator.
			if (unparsedPath.length() == 0)
				break;
			else if (unparsedPath.charAt(0) != '.')
				throw new DicomException(
						"invalid locator path, miss attribute dot separator",
						DicomException.DICOM_EXCEPTION_LOCATOR_PATH);
			// skip the dot separator
			unparsedPath = unparsedPath.substring(1);
		}
	}
  private static Tuple2<String, Integer> skipMacro(String locatorPath)
    throws DicomException
  {
    Tuple2<String, Integer> macroName = null;
    // dollarPos is the index just past '$'. Example: for "${a}.x", '$' is at 0, '}' is at index 2
    // of "{a}.x", and the returned end index is 1 + 2 = 3, the position of '}' in the input.
    int dollarPos = EscapedString.indexOf(locatorPath, '$')+1;
    locatorPath = locatorPath.substring(dollarPos);
    if (locatorPath.charAt(0) == '{') {
      int closeInvokePos = EscapedString.indexOf(locatorPath, '}');
      if (closeInvokePos != -1) {
        String name = locatorPath.substring(1,closeInvokePos);
        macroName = new Tuple2(name, new Integer(dollarPos+closeInvokePos));
      }
      else
        throw new DicomException("invalid macro string missing }",
          DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
    else
      throw new DicomException("invalid macro string missing {",
        DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    return macroName;
  }
  private static boolean containsMacro(String invoke)
  {
    return invoke.indexOf('$') > -1;
  }
  private static boolean containsMacroEsc(String invoke)
  {
    return EscapedString.indexOf(invoke, '$') > -1;
  }
	private void verify() throws DicomException {
		if (m_is_simple) return;
		// The tail is exempt, and every earlier segment must be able to hold items or must be a
		// macro placeholder.
		for (int i=0; i < m_attr_tags.size()-1; i++) {
			DicomAttrTag tag = (DicomAttrTag)m_attr_tags.elementAt(i);
			if (!tag.isContainerType() && !(tag instanceof DicomMacroTag))
				throw new DicomException(
					"Non container type in an attribute path: " + tag.toString(),
					DicomException.DICOM_EXCEPTION_LOCATOR_PATH_SQ);
		}
	}

	/**
	 * Invariant: m_attr_tags is null while the path is simple. Once a second tag arrives, it holds
	 * every tag in order, with the root repeated at index 0 next to m_1st_tag.
	 */
	private void addTag(DicomAttrTag node, boolean isFirstTag)
      {
          if (isFirstTag)
          {
              m_1st_tag = node;
              m_is_simple = true;
          }
          else if (m_is_simple)
          {
              m_attr_tags = new Vector(DEFAULT_SIZE);
              m_is_simple = false;

              // include the first tag again
              m_attr_tags.add(m_1st_tag);
              m_attr_tags.add(node);
          }
          else
            m_attr_tags.add(node);
      }

	private Vector deepCopy() {
		Vector copyOfPath = new Vector(m_attr_tags.size() + 1);
		Iterator itr = m_attr_tags.iterator();
		while (itr.hasNext()) {
			copyOfPath.add(new DicomAttrTag((DicomAttrTag)itr.next()));
		}		
		return copyOfPath;
	}
	public static class EscapedString
	{
		/**
		 * '#' escapes the next character, and '#' itself is in the escaped set, so a literal '#'
		 * is written "##".
		 */
		private static final Character escape = '#';
		private static final char[] escapedArr = new char[]
		{
				'(',  ')',  '[',  ']',  '{',  '}',  '$',  '*',  '#'
		};
		private static  Set<Character> escapedChars  = null;
		private EscapedString()
		{
		}
		static
		{
			escapedChars = new HashSet<Character>(escapedArr.length);
			for (int i = 0; i < escapedArr.length; i++)
				escapedChars.add(escapedArr[i]);
		}

		public static String escape(String unescapedStr)
		{
			return DicomUtil.escape(unescapedStr, escape, escapedChars);
		}
		public static String unescape(String escapedStr)
		{
			return DicomUtil.unescape(escapedStr, escape, escapedChars);
		}
		public static int indexOf(String escapedStr, char unescapedChar)
		{
			return DicomUtil.indexOfUnescaped(escapedStr, unescapedChar, escape, escapedChars);
		}
		public static int indexOf(String escapedStr, char unescapedChar, int fromIndex)
		{
		    String substr = null;
		    try
		    {
			    // A fromIndex beyond the string length, or a negative one, makes substring throw,
			    // and that is reported as not found.
			    substr = escapedStr.substring(fromIndex);
		    }
		    catch (IndexOutOfBoundsException e)
		    {
		        return -1;
		    }
			int substrIndex = indexOf(substr, unescapedChar);
			// Shifts the match back to an index in the full string. Example: in "ab)c)" from index
			// 3, ')' is found at 1 in "c)", giving 4.
			return (substrIndex==-1) ? -1 : substrIndex + fromIndex;
		}
	}

	/**
	 * Logger handle.
	 */
	 private static Logger s_log = Logger
	  .getLogger("oracle.ord.dicom.obj.DicomLocatorPath");

	/**
	 *  A dummy dicom tag with macro name
	 */
	public class DicomMacroTag extends DicomAttrTag
	{
		Vector<String> m_macro_names;
		
		DicomMacroTag() {
		  // Every macro segment uses this same fixed tag and definer as a placeholder, and its
		  // macro names are held separately.
		  super("FFFF1001", "ORACLE");
			m_macro_names = null;
		}
      public Vector<String> getMacroNames() {
        return m_macro_names;
      }
      void addMacroName(String seg) {
        if (m_macro_names == null)
          m_macro_names = new Vector<String>();
        m_macro_names.add(seg);
      }
			@Override
			protected String getEscapedDefiner()
			{
					// Returns the definer as stored, without escaping it.
					return getDefiner();
			}
	}
 /**
  *      The dictionary attr tag of unknown attribute
  */
 private static DicomDictAttr s_unknown_dict_attr = null;

 protected static int DEFAULT_SIZE = 4;
}
