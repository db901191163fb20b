/*
 * Attaches a numeric error code to each exception and decides, through the shared runtime
 * preferences, whether a reported problem is only logged or is raised. getMappedVal first folds a
 * detailed code into a group code, using a static map filled at class load. The group code is then
 * resolved through DicomPref.IGNORE_EXPS and passed to the runtime preference's
 * canIgnoreException. If the group may be ignored, the handle methods log a warning and return.
 * Otherwise they log at severe level and throw either this checked exception or
 * DicomRuntimeException. canIgnoreException runs the same test without logging or throwing, and
 * DicomDtUI uses it to decide whether to validate UIDs.
 */
package oracle.ord.dicom.engine;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomPref;

public class DicomException extends Exception
{
	/**
	 * Most codes are public static but not final, so they can be reassigned at run time; the DT_
	 * codes are final. The aliases and the group map copy the values present at class
	 * initialisation and would not follow a later change.
	 */
	public static int DICOM_EXCEPTION_NONE = 0;

	/* 53000s  Dicom error code */   

	/******** Command Tool codes *********/
	public static int DICOM_EXCEPTION_ITEM_NOT_FOUND = 53013;
	public static int DICOM_EXCEPTION_NULL_VALUE = 53016;

	public static int DICOM_EXCEPTION_CT = 53024;
	public static int DICOM_EXCEPTION_CT_INVALID_INPUT = 53025;
	public static int DICOM_EXCEPTION_CT_INSFAIL = 53026;

	/*******  Repository codes *********/
	public static int DICOM_EX_REPOS_INVALID = 53100;
	public static int DICOM_EX_REPOS_NOT_LOADED = 53111;
	public static int DICOM_EX_REPOS_LOAD = 53112;
	/**
	 * Takes DICOM_EX_REPOS_LOAD's value, as does the code at 355, so these three cannot be told
	 * apart by code.
	 */
	public static int DICOM_EX_REPOS_SQL = DICOM_EX_REPOS_LOAD;
	public static int DICOM_EX_REPOS_ANON_ATTR = 53114;
	public static int DICOM_EX_REPOS_STD_ATTR_COLLIDE = 53115;
	public static int DICOM_EX_REPOS_STD_ATTR_TYPE = 53116;
	public static int DICOM_EX_REPOS_PRV_ATTR_COLLIDE = 53117;

	public static int DICOM_EX_REPOS_BAD_ANON_ACTION_VALUE = DICOM_EX_REPOS_LOAD;
	public static int DICOM_EX_REPOS_BAD_RULE_TYPE = 53119;
	public static int DICOM_EX_REPOS_BAD_ANON_ACTION = 53120;
	public static int DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION = 53018;

	public static int DICOM_EX_REPOS_BAD_DOC_TYPE_ID = 53122;

	public static int DICOM_EX_REPOS_INVALID_VM_STR = 53123;
	public static int DICOM_EX_REPOS_DTNAME_NOT_FOUND = 53124; 
	public static int DICOM_EX_REPOS_INVALID_RANGE_TAG = 53125;
	public static int DICOM_EX_REPOS_ASSERTION = 53126;
	public static int DICOM_EXCEPTION_MAPPING_DOC_NONEXIST = 53250;
	public static int DICOM_EXCEPTION_ANONYMITY_DOC_NONEXIST = 53251;
	public static int DICOM_EX_CT_RULE_NOT_FOUND = 53252;
	/*******  XSLT exception codes *********/
	public static int DICOM_EXCEPTION_XSLT_INVALID = 53259;

	/******** Entity exception codes **********/
	public static int DICOM_EXCEPTION_MISSING_MAGIC = 53400;
	public static int DICOM_EXCEPTION_MISSING_HEADER = 53402;
	public static int DICOM_EXCEPTION_MISSING_ATTR = 53404;
	public static int DICOM_EXCEPTION_INVALID_VALUE = 53406;
	public static int DICOM_EXCEPTION_INVALID_VM = 53410;
	public static int DICOM_EXCEPTION_INVALID_VR = 53412;
	public static int DICOM_EXCEPTION_UNDEFINED_VALUE = 53414;
	public static int DICOM_EXCEPTION_UNSUPPORTED_VALUE = 53430;
	public static int DICOM_EXCEPTION_ATTR_TAG_DEFINER = 53432;
	public static int DICOM_EXCEPTION_NOT_DICOM = 53434;
	public static int DICOM_EXCEPTION_MISMATCHING_VR = 53440;
	public static int DICOM_EXCEPTION_PARSE_ERR = 53408;

	/******** Parser exception codes **********/
	public static int DICOM_EXCEPTION_FAULT_VALUE = 53450;
	public static int DICOM_EXCEPTION_INVALID_LENGTH = 53452;
	public static int DICOM_EXCEPTION_NOT_STD_TAG = 53454;
	public static int DICOM_EXCEPTION_MISMATCHING_DATATYPE = 53460;

	/******** Datatype exception codes **********/
	public static final int DT_INVALID_LENGTH = 53470;
	public static final int DT_INVALID_VALUE = 53472;
	public static final int DT_OUT_OF_RANGE = 53474;
	public static final int DT_ILLEGAL_CHARACTER = 53476;
	public static final int DT_INVALID_VALUE_LENGTH = 53478;
	public static final int DT_IO_READ = 53480;
	public static final int DT_IO_WRITE = 53482;
	/**
	 * Has the same value, 53990, as DICOM_EXCEPTION_INTERNAL, so code comparisons and the ignore
	 * lookup treat the two alike; it is not a map key and is looked up as itself.
	 */
	public static final int DT_NULL_VALUE = 53990;
	public static final int DT_ASSERTION_ERROR = 53592;
	public static final int DT_INVALID_OBJECT = 53594;
	public static final int DT_CLASS_CAST_EXCEPTION = 53596;

	/******** Image conversion codes **********/
	public static int DICOM_EXCEPTION_NOT_AN_IMAGE = 53500;
	public static int DICOM_EXCEPTION_IMAGE_PROCESSING = 53502;

	/******** Core (CT) exception codes **********/
	public static int DICOM_EX_CT_ATTR_NOT_FOUND = 53800;
	public static int DICOM_EX_CT_LOG_WRITE_ERR = 53810;

	/*******  Dicom locator exception codes *******/
	public static int DICOM_EXCEPTION_LOCATOR_PATH = 53820;
	public static int DICOM_EXCEPTION_BAD_LOCATOR_PATH = 53822;
	public static int DICOM_EXCEPTION_LOCATOR_PATH_INUM = 53824;
	public static int DICOM_EXCEPTION_LOCATOR_PATH_SQ = 53826;

	/*******  I/O codes *********/
	public static int DICOM_EXCEPTION_IO = 53900;
	public static int DICOM_EXCEPTION_IO_WRITE_FAILURE = 53902;
	public static int DICOM_EXCEPTION_IO_CREATE = 53904;
	public static int DICOM_EXCEPTION_IO_READ = 53906;

	/*******  Database codes *********/
	public static int DICOM_EXCEPTION_SQL = 53910;

	/*******  XML codes ********/
	public static int DICOM_EXCEPTION_XML = 53920;
	public static int DICOM_EXCEPTION_XML_WRITE = 53922;
	public static int DICOM_EXCEPTION_XML_METADATA = 53924;

	/*******  XSLT codes *******/
	public static int DICOM_EXCEPTION_XSLT = 53930;
	public static int DICOM_EXCEPTION_XSLT_GENERATE = 53934;
	public static int DICOM_EXCEPTION_XSLT_TRANSFORM = 53936;

	/*******  Anonymity codes *******/
	public static int DICOM_EXCEPTION_ANONYMOUS = 53940;

	/******* External BLOB codes ******/
	public static int DICOM_EXCEPTION_UNIMPLEMENTED =  53980;
	public static int DICOM_EXCEPTION_EXT_BLOB = 53942;

	/******* Internal error codes ******/
	public static int DICOM_EXCEPTION_UNKNOWN_REC_ID = 53944;
	public static int DICOM_EXCEPTION_BAD_REC = 53946;
	public static int DICOM_EXCEPTION_INTERNAL = 53990;
	public static int DICOM_EXCEPTION_ASSERTION = 53599;

	/**
	 * Set by each constructor and read through getErrorCode; it holds the detailed code passed in,
	 * not the mapped group.
	 */
	protected int m_err_code;

	/**
	 * Maps specific error codes to the group code that is looked up
	 * in the runtime preferences when deciding whether an exception
	 * can be ignored. Codes not in the map stand for themselves.
	 */
	private static HashMap<Integer, Integer> s_exp_map;

	/**
	 * Each entry folds a detailed code into its group. For example, DT_INVALID_VALUE (53472) maps
	 * to DICOM_EXCEPTION_PARSE_ERR (53408), and DT_IO_READ (53480) maps to DICOM_EXCEPTION_IO
	 * (53900). Group codes are not keys themselves, so they map to themselves.
	 */
	static
	{
		s_exp_map =  new HashMap<Integer, Integer>(35);
		s_exp_map.put(new Integer(DICOM_EXCEPTION_MISMATCHING_VR), new Integer(DICOM_EXCEPTION_INVALID_VR));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_FAULT_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_NOT_STD_TAG), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_INVALID_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_OUT_OF_RANGE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_ILLEGAL_CHARACTER), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_INVALID_VALUE_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
		s_exp_map.put(new Integer(DT_ASSERTION_ERROR), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DT_INVALID_OBJECT), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DT_CLASS_CAST_EXCEPTION), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_EXT_BLOB), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_UNKNOWN_REC_ID), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_REC), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_ASSERTION), new Integer(DICOM_EXCEPTION_INTERNAL));
		s_exp_map.put(new Integer(DT_IO_READ), new Integer(DICOM_EXCEPTION_IO));
		s_exp_map.put(new Integer(DT_IO_WRITE), new Integer(DICOM_EXCEPTION_IO));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_CREATE), new Integer(DICOM_EXCEPTION_IO));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_READ), new Integer(DICOM_EXCEPTION_IO));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_WRITE_FAILURE), new Integer(DICOM_EXCEPTION_IO));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_LOCATOR_PATH), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_INUM), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_SQ), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_METADATA), new Integer(DICOM_EXCEPTION_XML));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_WRITE), new Integer(DICOM_EXCEPTION_XML));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_GENERATE), new Integer(DICOM_EXCEPTION_XSLT));
		s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_TRANSFORM), new Integer(DICOM_EXCEPTION_XSLT));
		// Item-not-found, which DicomDtUI raises for unknown UIDs, is grouped with internal
		// errors.
		s_exp_map.put(new Integer(DICOM_EXCEPTION_ITEM_NOT_FOUND), new Integer(DICOM_EXCEPTION_INTERNAL));
	}

	/**
	 * The three constructors differ only in which Throwable constructor they call; each stores the
	 * given code unchanged, without mapping.
	 */
	public DicomException (
			String err_msg, 
			Throwable e, 
			int err_code
	)
	{
		super(err_msg, e);
		m_err_code = err_code;
	}

	public DicomException (
			Throwable e, 
			int err_code
	)
	{
		super(e);
		m_err_code = err_code;
	}

	public DicomException (
			String err_msg, 
			int err_code
	)
	{
		super(err_msg);
		m_err_code = err_code;
	}

	/**
	 * To handle specified exception.
	 * 
	 * @param message
	 * @param errorCode
	 * @throws DicomException
	 */
	public static void handleException(
			String message,
			int errorCode,
			Logger logger
	) throws DicomException
	{
		// The mapped code, not errorCode, decides. For example, 53452 maps to 53408, so the
		// parse-error preference governs it. When the code can be ignored, the message is only
		// logged as a warning and the method returns normally, so callers must be ready to
		// continue past the problem.
		if(DicomContext.getContext().getRuntimePref().canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(errorCode))))
			logger.warning(message);
		else
		{
			logger.severe(message);
			// The thrown exception keeps the detailed code, so getErrorCode reports 53452 rather
			// than the group 53408.
			throw new DicomException(message, errorCode);
		}
	}

	/**
	 * To handle specified exception.
	 * 
	 * @param message
	 * @param errorCode
	 */
	public static void handleRuntimeException(
			String message,
			int errorCode,
			Logger logger
	)
	{
		// Makes the same decision as the checked variant, but the failure is unchecked, so callers
		// need no throws clause.
		if(DicomContext.getContext().getRuntimePref().canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(errorCode))))
			logger.warning(message);
		else
		{
			logger.severe(message);
			throw new DicomRuntimeException(message, errorCode);
		}
	}

	/**
	 * To handle specified exception.
	 * 
	 * @param message
	 * @param cause
	 * @param errorCode
	 * @throws DicomException
	 */
	public static void handleException(
			String message,
			Throwable cause,
			int errorCode,
			Logger logger
	) throws DicomException
	{
		if(DicomContext.getContext().getRuntimePref().canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(errorCode))))
			logger.warning(message);
		else
		{
			// The cause is logged only on the severe path; the warning path logs the message
			// alone.
			logger.log(Level.SEVERE, message, cause);
			throw new DicomException(message, cause, errorCode);
		}
	}

	/**
	 * To handle specified exception.
	 * 
	 * @param message
	 * @param cause
	 * @param errorCode
	 */
	public static void handleRuntimeException(
			String message,
			Throwable cause,
			int errorCode,
			Logger logger
	)
	{
		if(DicomContext.getContext().getRuntimePref().canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(errorCode))))
			logger.warning(message);
		else
		{
			logger.log(Level.SEVERE, message, cause);
			throw new DicomRuntimeException(message, cause, errorCode);
		}
	}

	/**
	 * Returns the exception error code.
	 * 
	 * @return error code
	 */
	public int getErrorCode()
	{
		return m_err_code;
	}

	public static boolean canIgnoreException(int errorCode)
	{
		// Performs the same lookup as the handle methods without logging; the if/else simply
		// passes on the preference's answer.
		if(DicomContext.getContext().getRuntimePref().canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(errorCode))))
			return true;
		else
			return false;
	}
	
	/**
	 * Codes absent from the map come back unchanged, so 53400 returns 53400, while 53013 returns
	 * 53990.
	 */
	public static int getMappedVal(int key)
	{
		if(s_exp_map.containsKey(new Integer(key)))
			return s_exp_map.get(new Integer(key)).intValue();
		else
			return key;
	}
}
