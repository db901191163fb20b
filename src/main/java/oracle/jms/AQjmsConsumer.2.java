package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.aq.AQAgent;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.jdbc.util.RepConversion;
import oracle.sql.ANYDATA;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;

/**
 * This class is used to receive JMS messages from JMS queues and topics using the
 * javax.jms.MessageConsumer interface.
 *
 * It also implements the AQjms extension interfaces, which contain
 * additional methods.
 * 
 */

public class AQjmsConsumer extends AQjmsObject
  implements AQjmsQueueReceiver,AQjmsTopicSubscriber,AQjmsTopicReceiver
{

  /**
   * Owning session: supplies the database connection, the dequeue statements, the close-check
   * interval and the session-level listener that blocks direct receives; closeConsumerResources
   * sets it to null.
   */
  AQjmsSession                jms_sess;
  /**
   * Optional selector; its type decides which single dequeue filter is filled: 30 supplies a
   * message id, 20 a correlation id and 50 a rule used as a dequeue condition. purgeSeen swaps it
   * out for the length of its loop.
   */
  AQjmsSelector               selector;
  /**
   * Destination being read, cast from the Destination argument in the constructor; it is the
   * dequeue source and becomes the JMSDestination of received messages.
   */
  AQjmsDestination            cons_dest;
  /**
   * Only 10 (queue) and 20 (topic) are branched on: getQueue and getTopic return the destination
   * only for their own value, a topic consumer must carry a name, and the no-data, signature and
   * bulk receives pass cons_name only for 20.
   */
  int                         dest_type;      // QUEUE/TOPIC
  /**
   * Checked to lie in 1 through 5 by the constructor; receiveFromAQ and bulkReceiveFromAQ dequeue
   * with it, and browse and browseNoWait overwrite it with 2 or 1, which then stays in force for
   * later receives.
   */
  int                         deq_mode;
  /**
   * Navigation mode used from the second receive on; the first receive after construction or
   * restart always uses 1. setNavigationMode changes it.
   */
  int                         navig_mode;
  /**
   * Passed as the visibility for ordinary and bulk receives; buffered receives pass 1 instead.
   */
  int                         visibility;
  /**
   * Required when dest_type is 20 (error 116 otherwise); passed as the consumer name on topic
   * dequeues and used with client_id to deactivate the client subscriber on close.
   */
  String                      cons_name;      // Used for multi-consumer Topics
  /**
   * True until the next receive of any kind uses navigation mode 1 and clears it; volatile so that
   * a reset by restart on another thread is visible to the receiving thread.
   */
  volatile boolean            first_receive;
  /**
   * Returned by getNoLocal for topic subscribers.
   */
  boolean                     nolocal;
  /**
   * Handed to every AQjmsObjectMessage built from a typed object payload and to the native
   * dequeue; set through setXmlReceive.
   */
  boolean                     xml_receive;

  /**
   * At most one of these two factories is non-null, and only for payloads that are neither a JMS
   * type nor SYS.ANYDATA; dequeue and jdbcDequeue use it to build the AQjmsAdtMessage payload.
   */
  CustomDatumFactory cd_factory;
  ORADataFactory     od_factory;

  /**
   * Callable statement borrowed from the session by each PL/SQL dequeue and rebound every time;
   * afterwards it is destroyed unless the session caches dequeue statements, and on any failure it
   * is destroyed unconditionally.
   */
  private OracleCallableStatement deq_stmt;
  /**
   * Transformation name; when set, the payload type that selects factories, out-parameter types
   * and message classes is the target type of this transformation rather than the destination's
   * own ADT type.
   */
  private String                  transfxm;
  /**
   * Client id taken once at construction; closeConsumerResources uses it with cons_name to
   * deactivate the subscriber entry.
   */
  private String                  client_id;
  /**
   * False makes getMessageSelector and getNoLocal fail with error 233 and skips subscriber
   * deactivation on close; only the ten-argument constructor can set it.
   */
  private boolean                 hasInfo = true;
  /**
   * Read through isDurable on close: a durable consumer of a compliant session deactivates its
   * client subscriber entry.
   */
  private boolean                 durable = true;

  /**
   * Worker that delivers messages to a per-consumer listener; null when none is set, and dropped
   * when a null listener is set on an existing worker.
   */
  AQjmsListenerWorker         m_lsnrWorker = null;

  //--------------------------------------------------------------------------
  // The jms_sess args is used for connection info and error checking.
  // The destination must be an AQjmsDestination and it contains
  // the metadata of the queue/topic.
  //--------------------------------------------------------------------------

  AQjmsConsumer( AQjmsSession jms_sess, Destination dest, int dest_type,
                 int deq_mode, String cons_name, Object payload_fact )
    throws JMSException
  {
     // Plain consumer: no selector, no transformation, nolocal false.
     this( jms_sess, dest, dest_type, deq_mode, cons_name, payload_fact, null, null, false );
  }

  AQjmsConsumer( AQjmsSession jms_sess, Destination dest, int dest_type,
                 int deq_mode, String cons_name, Object payload_fact,
                 AQjmsSelector selector, String transfxm )
    throws JMSException
  {
     // Selector and transformation given, nolocal false.
     this( jms_sess, dest, dest_type, deq_mode, cons_name, payload_fact, selector, transfxm, false);
  }

  /**
   * Validates in order: destination present, a temporary destination owned by this session's
   * connection, a dequeue mode from 1 to 5, a name for topic consumers, and a payload factory that
   * fits the payload type. It then stores the settings, registers the consumer with the session
   * and, for a temporary destination, with that destination.
   */
  AQjmsConsumer( AQjmsSession jms_sess, Destination dest, int dest_type,
                 int deq_mode, String cons_name, Object payload_fact,
                 AQjmsSelector selector, String transfxm, boolean nolocal) throws JMSException
  {
    super("MessageConsumer", jms_sess);

    String p_type = null;
    Map    map = null;

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer-constructor", "entry");
    //------------------------------------------
    // Check args.
    //------------------------------------------

    if (dest == null)
      AQjmsError.throwEx( 200 );

    this.jms_sess  = jms_sess;
    cons_dest  = (AQjmsDestination) dest;
    this.dest_type = dest_type;

    // No statement is held until a PL/SQL dequeue borrows one from the session.
    this.deq_stmt = null;

    // A temporary destination must belong to the same JMS connection as this session
    if (dest instanceof AQjmsDestination &&
        (((AQjmsDestination)dest).isTemp()) &&
        (jms_sess.getJmsConnection() !=
         AQjmsConnection.getJmsConnection((AQjmsDestination)dest)))
      AQjmsError.throwEx( 231 );

    // Any value outside 1 to 5 raises error 124.
    if (deq_mode == 1 ||
        deq_mode == 2 ||
        deq_mode == 3 ||
        deq_mode == 4 ||
        deq_mode == 5 )
      this.deq_mode  = deq_mode;
    else
      AQjmsError.throwEx( 124 );

    // Navigation starts from the library-wide default held by AQjmsConstants and is only used
    // after the first receive.
    this.navig_mode = AQjmsConstants.getNavigationMode();
    // hard code to the visibility option on commit
    this.visibility = 2;

    // A topic consumer (20) needs a subscriber name; error 116 otherwise.
    if (dest_type == 20 && cons_name == null)
      AQjmsError.throwEx( 116 );

    this.cons_name = cons_name;

    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer-constructor",
                            "dest_type: " + dest_type );
    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer-constructor", 
                            "cons_dest: " + cons_dest.getCompleteName() );
    if (cons_name != null)
      AQjmsOracleDebug.trace( 5, 
                              "AQjmsConsumer-constructor",
                              "consumer_name: " + cons_name );

    // Standard JMS payload types take no payload factory,
    // other ADT payloads require one.

    p_type = cons_dest.getAdtType();
    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer-constructor",
                            "p_type: " + p_type );
    // The six standard JMS ADT types are decoded with this package's own factories, so a
    // caller-supplied factory is rejected with error 136.
    if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") )
    {
      if (payload_fact != null)
         AQjmsError.throwEx( 136 );
      cd_factory = null;
      od_factory = null;
    }
    else if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
    {
      // ANYDATA queues also refuse a factory (error 223); instead the JMS payload classes are
      // entered in the session type map for convertAnydataToMessage to work with.
      if (payload_fact != null)
         AQjmsError.throwEx( 223 );
      // Register the JMS payload classes in the session type map
      map = jms_sess.getTypeMap();
      // A class that cannot be loaded is only traced; the consumer is still created.
      try
      {
        map.put("SYS.AQ$_JMS_TEXT_MESSAGE",
                Class.forName("oracle.jms.AQjmsTextMessage_C"));
        map.put("SYS.AQ$_JMS_BYTES_MESSAGE",
                Class.forName("oracle.jms.AQjmsBytesMessage_C"));
        map.put("SYS.AQ$_JMS_STREAM_MESSAGE",
                Class.forName("oracle.jms.AQjmsStreamMessage_C"));
        map.put("SYS.AQ$_JMS_MAP_MESSAGE",
                Class.forName("oracle.jms.AQjmsMapMessage_C"));
        map.put("SYS.AQ$_JMS_OBJECT_MESSAGE",
                Class.forName("oracle.jms.AQjmsObjectMessage_C"));
      }
      catch(Exception ex)
      {
            AQjmsOracleDebug.traceEx( 5, 
                            "AQjmsConsumer-constructor-typemap-ex", ex );
      }
    }
    else
    {
      // Any other payload type is a custom ADT and needs a factory (error 137) of one of the two
      // supported kinds (error 222 otherwise); exactly one of cd_factory and od_factory ends up
      // non-null.
      if (payload_fact == null)
         AQjmsError.throwEx( 137 );

      this.cd_factory = null;
      this.od_factory = null;

      if (payload_fact instanceof CustomDatumFactory)
        this.cd_factory = (CustomDatumFactory) payload_fact;
      else if (payload_fact instanceof ORADataFactory)
        this.od_factory = (ORADataFactory) payload_fact;
      else
        AQjmsError.throwEx( 222 );
    }

    // The selector is kept as parsed by the caller; dequeue and jdbcDequeue read its type and
    // values on every call.
    this.selector = selector;
    if (selector != null)
      AQjmsOracleDebug.trace( 5, 
                              "AQjmsConsumer-constructor",
                              "selector: " + selector.getSelectorString() );
    
    this.nolocal  = nolocal;
    // The first receive will use navigation mode 1.
    this.first_receive = true;
    this.transfxm = transfxm;

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer-constructor",
                            "exit");
    // Forced client id of the connection, kept for subscriber deactivation on close.
    client_id = this.jms_sess.jms_conn.getClientIDForce();

    // make this consumer visible to the session for followup session calls
    jms_sess.attach(this);

    // for temp destination: add this consumer to consumer list so it can detect cons on destroyed temp dest
    if (cons_dest.isTemp())
      cons_dest.addConsForTempDest();
  }

  /**
   * Same as the nine-argument constructor, plus hasInfo, which controls whether the selector and
   * nolocal may be queried and whether close deactivates the subscriber.
   */
  AQjmsConsumer( AQjmsSession jms_sess, Destination dest, int dest_type,
      int deq_mode, String cons_name, Object payload_fact,
      AQjmsSelector selector, String transfxm,
      boolean nolocal, boolean hasInfo )
    throws JMSException
  {
    this(jms_sess, dest, dest_type, deq_mode, cons_name, payload_fact, selector, transfxm, nolocal);
    // Set only after delegation, so the default true is in force while the delegated constructor
    // runs.
    this.hasInfo = hasInfo;
  }

  /**
   * Native dequeue through the session's OCI handles; called only from syncedOCIDeq, which
   * serializes it on the connection returned by _getPC.
   */
  private native AQjmsMessage ocideq(
      String qname, String consname, int mtype, boolean gen_pload,
                     int nav_mode, int deq_mode, String corr_id,
                     String deq_cond, byte[] deq_msg_id, int visib,
                     int deliveryMode,
                     long wait_time, boolean xml_recv,
                     long[] ocihandles, long context,
                     String transformation, AQjmsSession s )
    throws Exception;

  //--------------------------------------------------------------------------
  // Methods from javax.jms.MessageConsumer
  //--------------------------------------------------------------------------

  //--------------------------------------------------------------------------
  // getMessageSelector
  //--------------------------------------------------------------------------

  public synchronized String getMessageSelector()
    throws JMSException
  {
    // Fails on a closed consumer, and with error 233 when the consumer was built without info;
    // null means no selector.
    checkClosed("getMessageSelector");

    if (!hasInfo) 
       AQjmsError.throwEx( 233 );
    if (selector != null)
      return selector.getSelectorString();
    else
      return null;
  }

  //--------------------------------------------------------------------------
  // getMessageListener
  //--------------------------------------------------------------------------

  public synchronized MessageListener getMessageListener()
    throws JMSException
  {
    checkClosed("getMessageListener");

    // A session-level listener excludes per-consumer listeners, so even reading this one fails
    // with error 198.
    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx( 198 );

    // Without a worker no listener is set.
    if ( m_lsnrWorker != null )
      return m_lsnrWorker.getMessageListener();
    return null;
  }

  //--------------------------------------------------------------------------
  // receiveForListener - receive message for Listener.
  //--------------------------------------------------------------------------

  Message receiveForListener()
    throws JMSException
  {
    Message	ret_message = null;

    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.receiveForListener", "entry" );
    // Listener delivery: no wait (timeout 0), navigation 1, dequeue mode 3, no signature, and
    // in_listener true so this call does not commit. It goes straight to dequeue, so the JDBC thin
    // path, lockReceive and first_receive are not involved.
    ret_message = dequeue( cons_dest, 0, cons_name,
					1, 3, null, true );
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.receiveForListener", "exit" );
    return ret_message;
  }

  // sync dequeue commit with listener close
  private void doCommit(AQjmsSession sess)  throws JMSException {
    // Acknowledges by committing the whole database transaction, but only under AUTO_ACKNOWLEDGE
    // and DUPS_OK_ACKNOWLEDGE; under any other acknowledge mode the dequeue stays uncommitted
    // here.
    boolean needCommit = false;
    try {
	int ackMode = sess.getAcknowledgeMode();
	if ( (ackMode == javax.jms.Session.AUTO_ACKNOWLEDGE) ||
	     (ackMode == javax.jms.Session.DUPS_OK_ACKNOWLEDGE) )
	{
	    needCommit = true;
	}

	if (needCommit) {
	    sess.commitNoCheck();
	    AQjmsOracleDebug.trace(
		3, 
		"AQjmsConsumer.doCommit", 
		"acknowledged one message received by committing the database connection");
	}
    } catch (Exception ex) {
	// Any failure, including one from the commit, surfaces as error 120 wrapping the cause.
	AQjmsError.throwEx( 120, ex );
    }
  }

  //--------------------------------------------------------------------------
  // setMessageListener - set message listener for same dispatchScheduler as
  //                      the one used by session.
  //--------------------------------------------------------------------------

  public synchronized void setMessageListener( MessageListener myListener )
    throws JMSException
  {
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "entry" );
    checkClosed("setMessageListener(MessageListener)");

    // Per-consumer listeners cannot be combined with a session listener (error 198).
    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx( 198 );

    // An existing worker just swaps listeners; setting null also drops the reference to that
    // worker, so the next non-null listener starts a new one.
    if ( m_lsnrWorker != null ) {
       m_lsnrWorker.setMessageListener( myListener );
       if (myListener == null)
         m_lsnrWorker = null;
    }
    else {
      // First listener: a new worker bound to this session and consumer is created and started.
      m_lsnrWorker = new AQjmsListenerWorker( jms_sess, this, myListener);
      m_lsnrWorker.launch();
    }
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "exit" );
    return;
  }

  // Same as setMessageListener(), but package-private and without the
  // check '(jms_sess.getMessageListener() != null)'.
  synchronized void setPrivilegedMessageListener( MessageListener myListener )
    throws JMSException
  {
    // Same worker handling as setMessageListener without the error 198 check, so it also works
    // while the session has a listener.
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "entry" );
    checkClosed("setPrivilegedMessageListener(MessageListener)");

    if ( m_lsnrWorker != null ) {
       m_lsnrWorker.setMessageListener( myListener );
       if (myListener == null)
         m_lsnrWorker = null;
    }
    else {
      m_lsnrWorker = new AQjmsListenerWorker( jms_sess, this, myListener);
      m_lsnrWorker.launch();
    }
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "exit" );
    return;
  }


  //--------------------------------------------------------------------------
  // setMessageListener(MessageListener, DispatchScheduler, ThreadProxy)
  // This function can be used to set a different DispatchScheduler than the
  // one used by the session. A ThreadProxy can also be specified.
  //--------------------------------------------------------------------------

  public synchronized void setMessageListener( MessageListener    myListener,
					       DispatchScheduler  scheduler,
					       ThreadProxy        proxy )
    throws JMSException
  {
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "entry" );
    checkClosed("setMessageListener(MessageListener, DispatchScheduler");

    if (jms_sess.getMessageListener() != null)
       AQjmsError.throwEx( 198 );

    // The scheduler is forwarded to an existing worker as well; the thread proxy is only used when
    // a new worker is launched.
    if ( m_lsnrWorker != null ) {
       m_lsnrWorker.setMessageListener( myListener, scheduler );
       if (myListener == null)
         m_lsnrWorker = null;
    }
    else {
      m_lsnrWorker = new AQjmsListenerWorker( jms_sess, this, myListener, scheduler );
      m_lsnrWorker.launch(proxy);
    }
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.setMessageListener", "exit" );
    return;
  }

  //--------------------------------------------------------------------------
  // getListenerWorkerThread - return the thread object of listener worker.
  //--------------------------------------------------------------------------

  public synchronized Thread getListenerWorkerThread()
  {
    // Null when no listener worker exists.
    if ( m_lsnrWorker != null )
      return m_lsnrWorker.getListenerWorkerThread();
    return null;
  }

  //--------------------------------------------------------------------------
  // receive()
  //--------------------------------------------------------------------------

  public Message receive()
    throws JMSException
  {
    // -1 is the AQ value for waiting without limit.
    return receiveFromAQ( -1 );
  }

  //--------------------------------------------------------------------------
  // receiveNoWait()
  //--------------------------------------------------------------------------

  public Message receiveNoWait()
    throws JMSException
  {
    // 0 reaches AQ unchanged, so the dequeue does not wait.
    return receiveFromAQ( 0 );
  }

  //--------------------------------------------------------------------------
  // receive( timeout )
  //--------------------------------------------------------------------------

  public Message receive( long timeout )
    throws JMSException
  {
    // So receive(0) waits forever while receiveNoWait passes 0 through.
    if (timeout == 0)
    {
      // JMS spec requires that 0 be interpreted as "forever"
      // But in AQ, -1 means forever and 0 means don't wait.
      timeout  = -1;
    }

    return receiveFromAQ( timeout );
  }

  // --------------------------------------------------------
  // Interface for receive with Signature information passed in
  // --------------------------------------------------------

  public Message receive( AQjmsSignature sig )
    throws JMSException
  {
    // Signature-carrying receive without a time limit; the signature is bound only on the PL/SQL
    // path of sessions where is82compatible is true, and the JDBC thin path does not receive it.
    return receiveFromAQ( -1, sig );
  }

 public Message receive( long timeout, AQjmsSignature sig )
    throws JMSException
  {
    if (timeout == 0)
    {
      // JMS spec requires that 0 be interpreted as "forever"
      // But in AQ, -1 means forever and 0 means don't wait.
      timeout  = -1;
    }

    return receiveFromAQ( timeout, sig );
  }

  // --------------------------------------------------------
  // Buffered receive: dequeue with visibility mode 1 and
  // delivery mode 3.
  // --------------------------------------------------------

  public Message bufferReceive() throws JMSException
  {
    // Buffered receive: visibility 1 and delivery mode 3 instead of the consumer's visibility and
    // delivery mode 1, waiting without limit.
    return  receiveFromAQ(-1, null, 1, 3);
  }

  public Message bufferReceiveNoWait() throws JMSException
  {
    // Buffered receive with no wait.
    return  receiveFromAQ(0, null, 1, 3);
  }

  public Message bufferReceive(long timeout) throws JMSException
  {
    // Delegates with no signature, so the rule that 0 means forever applies here too.
    return  bufferReceive(timeout, null);
  }

  public Message bufferReceive(long timeout, AQjmsSignature sig) throws JMSException
  {
    if (timeout == 0)
    {
      // JMS spec requires that 0 be interpreted as "forever"
      // But in AQ, -1 means forever and 0 means don't wait.
      timeout  = -1;
    }
    return  receiveFromAQ( timeout, sig, 1, 3);
  }

  Message receiveFromAQ( long timeout )
    throws JMSException
  {
    return receiveFromAQ(timeout, null );
  }

  Message receiveFromAQ( long timeout, AQjmsSignature sig )
    throws JMSException
  {
    // Ordinary receive: the consumer's fixed visibility and delivery mode 1.
    return receiveFromAQ(timeout, sig, visibility, 1);
  }

  // internal receive which allows to pass the visibility and
  // the delivery mode of the dequeue
  Message receiveFromAQ( long timeout, AQjmsSignature sig, int visib, int deliveryMode )
    throws JMSException
  {
    Message       ret_message = null;
    AQjmsConnection jms_conn  = null;

    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.receive-2", "entry" );

    // Order matters: closed check, listener check, then lockReceive; the global-transaction check
    // and the navigation choice happen only once the lock is held.
    checkClosed("receiveFromAQ");

    jms_conn = jms_sess.getJmsConnection();

    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx( 198 );

    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.receive-2",
                            "timeout(millisecs): " + timeout );

    // When lockReceive reports failure the receive returns null without dequeuing.
    if (!lockReceive("receiveFromAQ(sig)", timeout))
      return(ret_message);

    try
    {
      // Inside the try, so the finally releases the lock even when this check throws.
      jms_sess.checkForGlobalTxn();

      int navigation_mode;

      // Navigation 1 for the first receive, then navig_mode for every later one; restart starts
      // the sequence over.
      if (first_receive)
      {
        navigation_mode = 1;
        first_receive = false;
      }
      else
        navigation_mode = this.navig_mode;

      // Navigation is also forced to 1 for a topic when diffSubName reports true for this consumer
      // name, and inside a WebLogic global transaction once an earlier 25242 retry has set
      // wlsXaTopicNextDisabled on the session.
      if ((cons_dest.isTopic() && jms_sess.diffSubName(cons_name)) ||
          (WebLogicHelper.runningInWLServer() &&
            jms_sess.isInGlobalTransaction() &&
            jms_sess.wlsXaTopicNextDisabled))
        navigation_mode = 1;

      // On JDBC thin, check if the queue payload is XMLType.
      // If payload is XMLType, take the PL/SQL dequeue code path
      if(AQjmsConstants.useJdbcAQ() && jms_sess.getDriver().equalsIgnoreCase("thin") &&
           !returnXMLType(this.cons_dest))
      {
           AQjmsOracleDebug.trace(2,
				  "AQjmsConsumer.receiveFromAQ",
				  "taking jdbc AQ dequeue code path");
           // JDBC thin AQ path: used when AQjmsConstants enables JDBC AQ, the driver is thin and
           // the delivered payload type, after any transformation, is not SYS.XMLTYPE; the
           // signature is not passed on.
           ret_message = jdbcDequeue( this.cons_dest, timeout, cons_name,
                                      navigation_mode, deq_mode, false, visib, deliveryMode);
      }
      else
      {
           AQjmsOracleDebug.trace(2,
				  "AQjmsConsumer.receiveFromAQ",
				  "taking PL/SQL dequeue code path");


           // Otherwise the OCI or PL/SQL path, which also carries the signature, visibility and
           // delivery mode.
           ret_message = dequeue( this.cons_dest, timeout, cons_name,
                                  navigation_mode, deq_mode, sig, false, visib, deliveryMode);
      }
    }
    finally
    {
      // Released on every exit, including when the dequeue throws.
      unlock("receiveFromAQ(sig)");
    }

    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.receive-2", "exit" );

    return( ret_message );
  }

  // Determine if the payload returned from the queue is 'SYS.XMLTYPE'
  private boolean returnXMLType(AQjmsDestination dest) throws JMSException
  {
      // The delivered type is the destination ADT type, or the target type of transfxm looked up
      // through AQjmsUtil with the session's connection when a transformation is set.
      String returnType =  transfxm == null ?
                dest.getAdtType():
                AQjmsUtil.getTransType(
                                  jms_sess.getDBConnection(),
                                  dest, transfxm ).getDestType();
      return ("SYS.XMLTYPE".equalsIgnoreCase(returnType) );
  }

  // JDBC version of dequeue()
  // Dequeues through the JDBC AQ interface of OracleConnection
  Message jdbcDequeue(AQjmsDestination dest,
                   long timeout,
                   String consumerName,
                   int navigationMode,
                   int dequeueMode,
		   boolean inListener,
                   int visibility,
                   int deliveryMode)
    throws JMSException  {

      // Dequeues one message through OracleConnection.dequeue, builds the JMS message class that
      // matches the delivered payload type, and copies the AQ message properties into JMS headers.
      // Returns null when nothing arrives in time, for remove-no-data mode 4, for code 1013, and
      // when a retryable code finds the consumer closed; other failures become error 120.
      AQjmsOracleDebug.trace(4,
			     "AQjmsConsumer.jdbcDequeue",
			     "entry");
      /* check if the consumer is closed. */
      checkClosed("jdbcDequeue");

      // Obtain the DbConnection
      OracleConnection dbConn = null;
      try {
	  // A failure to get the connection becomes error 112.
	  dbConn = (OracleConnection)jms_sess.getDBConnection();
      }
      catch (Exception ex) {
	  AQjmsOracleDebug.traceEx( 
				   3,
				   "AQjmsConsumer.jdbcDequeue",
				   ex);
	  AQjmsError.throwEx(
			     112,
			     ex);
      }
      AQjmsOracleDebug.trace(5,
			     "AQjmsConsumer.jdbcDequeue",
			     "After getDbConnection");

      Object ret_message = null;
      try {
	  // construct AQ Dequeue Option
	  AQDequeueOptions deqopt = new AQDequeueOptions();
	  // Asks AQ to return the message id, which becomes JMSMessageID further down.
	  deqopt.setRetrieveMessageId(true);
	  if (dest == null || dest.getCompleteName() == null)
	      AQjmsError.throwEx( 200 );
	  // Payload type AQ should deliver: the transformation target type when transfxm is set, else
	  // the queue ADT type; the same string selects the JMS message class below.
	  String returnDataType =  transfxm == null ?
	      dest.getAdtType():
	      AQjmsUtil.getTransType(
					 jms_sess.getDBConnection(),
					 dest, transfxm ).getDestType();
	  String destName = dest.getCompleteName();


	  AQjmsOracleDebug.trace( 5,
                         "AQjmsConsumer.jdbcDequeue",
 			 "destination name: " + destName +
		         "  destination data type: " + returnDataType);

	  // Consumer name passed as given, whereas the OCI path in dequeue upper-cases it.
	  deqopt.setConsumerName(consumerName);
          AQjmsOracleDebug.trace( 5,
				  "AQjmsConsumer.jdbcDequeue",
				  "consumer name: " + consumerName );

	  if( selector != null){
	      AQjmsOracleDebug.trace( 5,
				      "AQjmsConsumer.jdbcDequeue",
				      "selector: " + selector);
	      // One option is set per selector type: message id (30), correlation (20) or a dequeue
	      // condition from the rule (50); any other selector type adds no filter here.
	      if (selector.getSelectorType() == 30)
	      {
	  	  deqopt.setDequeueMessageId(selector.getSelectorMessageId());
		  AQjmsOracleDebug.trace( 5,
				      "AQjmsConsumer.jdbcDequeue",
				      "selector msgid: " +
				      RepConversion.bArray2String
				      (selector.getSelectorMessageId()));
	      }
	      else if (selector.getSelectorType() == 20) {
	          deqopt.setCorrelation(selector.getSelectorCorrelationId());
		  AQjmsOracleDebug.trace( 5,
				      "AQjmsConsumer.jdbcDequeue",
				      "selector correlation: " +
				      selector.getSelectorCorrelationId());
	      }
	      else if (selector.getSelectorType() == 50) {
	          deqopt.setCondition(selector.getRule());
		  AQjmsOracleDebug.trace( 5,
				      "AQjmsConsumer.jdbcDequeue",
				      "selector dequeue condition: " +
		                       selector.getRule());
	      }
	  } // selector!=null

	  AQjmsOracleDebug.trace( 5,
			     "AQjmsConsumer.jdbcDequeue",
			     "dequeue mode: " + dequeueMode + " navigation: " + navigationMode );

	  // Numeric modes are mapped to the JDBC enums by AQjmsConstants.
	  deqopt.setDequeueMode(AQjmsConstants.toDequeueModeEnum(dequeueMode));
	  deqopt.setNavigation(AQjmsConstants.toNavigationEnum(navigationMode));

          // Any visibility other than 1 forces delivery mode 1, so only a visibility-1 dequeue can
          // ask for another delivery filter; e.g. bufferReceive passes 1 and 3 and keeps 3.
          if (visibility != 1)
            deliveryMode = 1;

          AQjmsOracleDebug.trace( 5,
				  "AQjmsConsumer.jdbcDequeue",
				  "visibility : " + visibility + "\n" +
				  "AQ deliveryMode: " + deliveryMode );

	  deqopt.setVisibility(AQjmsConstants. toDequeueVisibilityEnum(visibility));
	
	  deqopt.setDeliveryFilter((AQjmsConstants.toDeliveryFilterEnum(deliveryMode)));
	  deqopt.setTransformation(transfxm);

	  // convert to seconds wait
	  long timeoutInSecond = 0;
	  // Milliseconds become whole seconds, truncated but raised to at least 1 for any positive
	  // value: 2500 ms gives 2 s and 300 ms gives 1 s; 0 stays 0 and any negative value means wait
	  // forever (-1).
	  if(timeout == 0){ // no wait
	      timeoutInSecond = 0;
	  }
	  else if(timeout > 0 ){
	      timeoutInSecond = timeout/1000L;
	      if (timeoutInSecond == 0) // less than a second
		  timeoutInSecond = 1;
	  }
	  else // wait forever
	      timeoutInSecond = -1;

	  // Calculate if we need multiple wait iterations and determine
	  // the wait interval for each iteration
	  long interval = jms_sess.getCloseCheckInterval();
	  // The wait is cut into slices no longer than the session's close-check interval so that a
	  // closed consumer is noticed between slices.
	  long iterations = 0;
	  long lastInterval   = 0;

	  if (timeoutInSecond != -1)
	  {
	      // Example with interval 5: 12 s gives 12 / 5 = 2 full slices plus remainder 2, so 3
	      // slices of 5, 5 and 2; 10 s gives 2 slices with the last one 5; 3 s or 0 s give one
	      // slice of that length.
	      if (timeoutInSecond > interval) { // need to iterate
		  iterations = timeoutInSecond/interval;
		  lastInterval = timeoutInSecond % interval;
		  if(lastInterval > 0)
		      iterations++;
		  else
		      lastInterval = interval;
	      }
	      else { // time is very short
		  iterations = 1;
		  lastInterval = timeoutInSecond;
	      }
	  }

	  AQjmsOracleDebug.trace(5,
				 "AQjmsConsumer.jdbcDequeue",
				 "Timeout: " + timeoutInSecond + " seconds. " +
				 " Iterations: " + iterations +
				 " Interval: " + interval +
				 " Last interval: " + lastInterval);

	  // Every slice but the last waits the full interval.
	  deqopt.setWait((int)interval);
	  AQMessage aqMessage = null;
	  int idx=0;

	  // Unbounded wait: interval-long dequeues repeat until a message arrives; codes 25228 and
	  // 25263 end the loop only when the consumer has been closed, and any other SQL error leaves
	  // through the outer handler.
	  if (timeoutInSecond == -1) { // repeat forever
	    for (;;) {
	      try{
		AQjmsOracleDebug.trace( 5,
				    "AQjmsConsumer.jdbcDequeue",
				    "wait time: " + interval );
              aqMessage = jdbcConnectionDequeueCheck25242( dbConn, destName, deqopt, returnDataType );
	      if (aqMessage != null) break;
	      }catch( SQLException sqlExp){
		  AQjmsOracleDebug.traceEx(
					   3,
				            "AQjmsConsumer.jdbcDequeue",
				            sqlExp);
		  if ((sqlExp.getErrorCode() == 25228) || (sqlExp.getErrorCode() == 25263)){
		      if (this.isClosed())
			  return null;
		  }
		  else throw sqlExp;
	      } // sqlExp
	    } // for-forever
	  }
	  else {
	    // Bounded wait: the last slice (idx equal to iterations - 1) switches the wait to
	    // lastInterval; a retryable code on any slice just moves on, and running out of slices
	    // ends the loop with no message, which returns null.
	    for(;;){
	      try {
		// For last iteration use specified last wait interval
		if(idx == (iterations -1))
		    deqopt.setWait((int)lastInterval);
		AQjmsOracleDebug.trace( 5,
				    "AQjmsConsumer.jdbcDequeue",
				    "wait time: " + lastInterval);
                aqMessage = jdbcConnectionDequeueCheck25242( dbConn, destName, deqopt, returnDataType );
		if (aqMessage != null) break;
	      } catch (SQLException sqlExp) {
		AQjmsOracleDebug.traceEx(
					 3,
				         "AQjmsConsumer.jdbcDequeue",
				         sqlExp);
		if ((sqlExp.getErrorCode() == 25228) || (sqlExp.getErrorCode() == 25263)) {
		  if (this.isClosed())
		    return null;
		}
		else
                  throw sqlExp;
	      }
	      // iterations is at least 1 on this branch, so at least one dequeue call is made.
	      idx++;
	      if(idx >= iterations)
		  break;
	    } // for
	  }
	  // No message, or remove-no-data mode 4 where nothing is returned: null comes back before any
	  // commit.
	  if( aqMessage == null || dequeueMode == 4 ) {
         // no message
	    AQjmsOracleDebug.trace(4,
				   "AQjmsConsumer.jdbcDequeue",
				   "remove no data");
	    return null;
	  }

    // ANYDATA / STRUCT variables
    ANYDATA anydata = null;
    STRUCT payloadStruct = null;
    int payloadTypeCode = 0;
    // The driver hands back either an ANYDATA or a STRUCT payload; the STRUCT's type code is
    // passed to the factories below. Anything else is error 122, which the outer handler rewraps
    // as 120.
    if (aqMessage.isANYDATAPayload()) {
      anydata = aqMessage.getANYDATAPayload();
    }
    else if (aqMessage.isSTRUCTPayload()){
      payloadStruct = aqMessage.getSTRUCTPayload();
      StructDescriptor payloadDesc = payloadStruct.getDescriptor();
      payloadTypeCode = payloadDesc.getTypeCode();
    }
    else {
      AQjmsError.throwEx(
        122,
        "invalid message payload type");      
    }

	    AQjmsOracleDebug.trace( 4,
				    "AQjmsConsumer.jdbcDequeue",
				    "payload type:" + returnDataType + 
				    "payload type code:" + payloadTypeCode);


	    // construct JMS message from the dequeued message
    if ( returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")) {
		  // SYS.AQ$_JMS_MESSAGE holds any JMS body; its message type picks the class: 0 text, 1
		  // bytes, 2 stream, 3 map, 4 object, and any other value is error 108.
		  AQjmsGenMessage_C gen_msg_c =
                        (AQjmsGenMessage_C)
                        AQjmsGenMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
      int msgType = gen_msg_c.getMessageType();

		  switch(msgType) {
		  case 0:
	               ret_message = new AQjmsTextMessage( jms_sess, gen_msg_c);
		      break;
		  case 1:
		      ret_message = new AQjmsBytesMessage( jms_sess, gen_msg_c );
		      break;
		  case 2:
		      ret_message = new AQjmsStreamMessage( jms_sess, gen_msg_c);
		      break;
		  case 3:
		      ret_message = new AQjmsMapMessage( jms_sess, gen_msg_c);
		      break;
		  case 4:
		      ret_message = new AQjmsObjectMessage( jms_sess, gen_msg_c);
		      break;
		  default:
		      AQjmsError.throwEx(
					 108,
					 "The message_type within aq$_jms_message ADT "+
					 msgType+" is not valid JMS message type");
		      break;
		  }
		  AQjmsOracleDebug.trace(5,
					 "AQjmsConsumer.jdbcDequeue",
					 "general payload messaeg retrieved");
	      }
	      else if (returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")) {
		  // Each typed JMS payload maps one-to-one onto a message class built from the matching _C
		  // factory.
		  AQjmsTextMessage_C text_msg_c = 
                    (AQjmsTextMessage_C)
                      AQjmsTextMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
		  ret_message = new AQjmsTextMessage( jms_sess, text_msg_c );
		  AQjmsOracleDebug.trace(5,
                                         "AQjmsConsumer.jdbcDequeue",
                                         "text_message retrieved");
	      } // TextMessage
	      else if (returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")){
		    AQjmsBytesMessage_C bytes_msg_c = 
                      (AQjmsBytesMessage_C)
                        AQjmsBytesMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
	
		  ret_message = new AQjmsBytesMessage( jms_sess, bytes_msg_c);
		  AQjmsOracleDebug.trace(5,
					 "AQjmsConsumer.jdbcDequeue",
					 "bytes_message retrieved");
	      }
	      else if (returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")){
		    AQjmsMapMessage_C map_msg_c = 
                    (AQjmsMapMessage_C)
                      AQjmsMapMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
		  ret_message = new AQjmsMapMessage( jms_sess, map_msg_c);
		  AQjmsOracleDebug.trace(5,
					 "AQjmsConsumer.jdbcDequeue",
					 "map_message retrieved");
	      }
	      else if (returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")){
		    AQjmsObjectMessage_C obj_msg_c = 
		  (AQjmsObjectMessage_C)
                      AQjmsObjectMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
		  // Object messages also get the xml_receive flag.
		  ret_message = 	new AQjmsObjectMessage( jms_sess, obj_msg_c, xml_receive );
		  AQjmsOracleDebug.trace(5,
					 "AQjmsConsumer.jdbcDequeue",
					 "object_message retrieved");
	      }
	      else if (returnDataType.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")){
		    AQjmsStreamMessage_C stream_msg_c = 
                        (AQjmsStreamMessage_C)
                          AQjmsStreamMessage_C.getFactory().create(payloadStruct, payloadTypeCode);
		  ret_message = new AQjmsStreamMessage( jms_sess, stream_msg_c);
		  AQjmsOracleDebug.trace(5,
					 "AQjmsConsumer.jdbcDequeue",
					 "stream_message retrieved");
	      }

	     // ANYDATA payload
	    else if (returnDataType.equalsIgnoreCase("SYS.ANYDATA")){
              // ANYDATA payloads are unwrapped by convertAnydataToMessage, which picks the message
              // class from the wrapped value.
              ret_message = convertAnydataToMessage(anydata);
            }

            else {
              // Custom ADT payload: the ORAData factory is tried first, then the CustomDatum one;
              // with neither set the result is error 129.
              if ( od_factory != null) {
                ORAData oraData = od_factory.create(payloadStruct, payloadTypeCode);
                ret_message = new AQjmsAdtMessage( oraData);
              }
	      else if (cd_factory != null) { 
                CustomDatum custDatum = cd_factory.create(payloadStruct, payloadTypeCode); 
                ret_message = new AQjmsAdtMessage( custDatum);
              }
  	      else { // Invalid payload type
                AQjmsError.throwEx( 129 );
	      }
	      AQjmsOracleDebug.trace(5,
				     "AQjmsConsumer.jdbcDequeue",
				     "adt message retrieved");
            }
    
	    // From here the AQ message properties become JMS headers on whichever class was built.
	    AQMessageProperties msgProps = aqMessage.getMessageProperties();
	      
	    // Enqueue time in epoch milliseconds via getTime.
	    long enqTime =  msgProps.getEnqueueTime().getTime();

	    ((AQjmsMessage)ret_message).setEnqueueTime(enqTime);
	    AQjmsOracleDebug.trace(5,
				   "AQjmsConsumer.jdbcDequeue",
				   "set AQ enqueue time as " + enqTime);
	    
	    ((AQjmsMessage)ret_message).setMessageState(msgProps.getState().getCode());
	    // The AQ message id bytes become the JMSMessageID.
	    byte[] msgId = aqMessage.getMessageId();

	    ((AQjmsMessage)ret_message).setJMSMessageID(msgId);

	    String corrId = msgProps.getCorrelation();
	    ((AQjmsMessage)ret_message).setJMSCorrelationID(corrId);

	    int priority = msgProps.getPriority();
	    ((AQjmsMessage)ret_message).setJMSPriority(priority);

            AQjmsOracleDebug.trace(5,
				   "AQjmsConsumer.jdbcDequeue",
				   "msg_id: " + 
				   RepConversion.bArray2String(msgId) + 
				   " corrid: " + corrId +
				   " priority: " + priority);

	    // Delay and expiration are stored as delivered (the traces label them seconds); expiration
	    // is made absolute further down.
	    int msgDelay = msgProps.getDelay();
	    ((AQjmsMessage)ret_message).setDelay(msgDelay);
	    AQjmsOracleDebug.trace(5,
				   "AQjmsConsumer.jdbcDequeue",
				   "msg_delay(secs): " + msgDelay);

	    int expTime = msgProps.getExpiration();
	    ((AQjmsMessage)ret_message).setJMSExpiration(expTime);

            AQjmsOracleDebug.trace( 5,
				    "AQjmsConsumer.jdbcDequeue",
				    "exptime(secs): " + expTime);

		// Dequeue attempts also drive JMSRedelivered: any count above 0 marks the message
		// redelivered.
		int attempts = msgProps.getDequeueAttemptsCount();
		((AQjmsMessage)ret_message).setAttempts(attempts);
		AQjmsOracleDebug.trace( 5,
					"AQjmsConsumer.jdbcDequeue",
					"attempts: " + attempts );
		if (attempts > 0)
		((AQjmsMessage)ret_message).setJMSRedelivered(true);
		else
		((AQjmsMessage)ret_message).setJMSRedelivered(false);

	     
	    // Exception queue name is copied unchanged.
	    String exceptionQueue = msgProps.getExceptionQueue();
	    ((AQjmsMessage)ret_message).setExceptionQueue(exceptionQueue);
	    AQjmsOracleDebug.trace(5,
				   "AQjmsConsumer.jdbcDequeue",
				   "exception queue: " + exceptionQueue);
	    AQAgent jdbcAQAgent = msgProps.getSender();

	    // A sender id is set only when the sender agent has a non-empty name.
	    if (jdbcAQAgent != null && jdbcAQAgent.getName() != null &&
		  !jdbcAQAgent.getName().equals("")) {
	        AQjmsAgent sender = new AQjmsAgent(jdbcAQAgent.getName(),
						     jdbcAQAgent.getAddress(),
						     jdbcAQAgent.getProtocol());
		((AQjmsMessage)ret_message).setSenderID(sender);
		AQjmsOracleDebug.trace( 5,
					"AQjmsConsumer.jdbcDequeue",
					"Sender" + sender );
	    }

	    ((AQjmsMessage)ret_message).setOriginalMessageId(
                          msgProps.getPreviousQueueMessageId() );

	    // Convert the priority for JMS compliant sessions
	   if (((AQjmsMessage)ret_message).isJMSBody() &&
		jms_sess.getCompliant())
		((AQjmsMessage)ret_message).setJMSPriority(
				AQjmsMessage.toJMSPriority(
				((AQjmsMessage)ret_message).getJMSPriority()));

	    // Get MessagePropertyList and convert it to local hash table

	    if (!(ret_message instanceof AQjmsAdtMessage))
	    {
	      // ADT messages carry no JMS property list, so only JMS-bodied messages get a properties
	      // table; a missing header extension or property list yields an empty table.
	      AQjmsMessageHeaderExt header_ext =
		((AQjmsMessage)ret_message).getMessageHeaderExt();
	      
	      AQjmsPropertyList prop_list = header_ext == null ? null : header_ext.getProperties();

	      Hashtable props_ht = null;
	      if (prop_list == null)
		props_ht = new Hashtable();
	      else
		props_ht =
		  AQjmsMessage.convertPropertyListToHashtable(prop_list);
	      
	      ((AQjmsMessage)ret_message).setPropertiesHashtable(props_ht);
	      
	      // When the JMS_OracleHeaderOnly property is present, the typed message is copied into a
	      // plain AQjmsMessage marked header-only, so the caller no longer gets the typed
	      // subclass.
	      if (props_ht != null  &&  props_ht.get("JMS_OracleHeaderOnly") != null)
	      {
		AQjmsOracleDebug.trace( 5,
					"AQjmsConsumer.jdbcDequeue",
					" Header only, Copying to generic msg" );
		ret_message = new AQjmsMessage((AQjmsMessage)ret_message);
		((AQjmsMessage)ret_message).setHeaderOnly();
	      }
	      // A JMS_OracleDeliveryMode property overrides the JMS delivery mode, read as an int on
	      // this path.
	      if (props_ht != null  &&
		  props_ht.get("JMS_OracleDeliveryMode") != null)
		((AQjmsMessage)ret_message).setJMSDeliveryMode(
		   ((AQjmsMessage)ret_message).getIntProperty("JMS_OracleDeliveryMode"));
	    }

	    // Expiration becomes an absolute millisecond time: e.g. 30 with JMSTimestamp 1,000,000
	    // gives 30 * 1000 + 1,000,000 = 1,030,000; zero or negative becomes 0, the JMS value for
	    // never expiring.
	    if (((AQjmsMessage)ret_message).getJMSExpiration() <= 0)
		    ((AQjmsMessage)ret_message).setJMSExpiration(0);
		  else
		((AQjmsMessage)ret_message).setJMSExpiration(
		    ((AQjmsMessage)ret_message).getJMSExpiration() *
		    1000L + ((AQjmsMessage)ret_message).getJMSTimestamp());

	    // Receive time is stamped after all header conversion; properties are then made read-only,
	    // the access mode is set to 0, and the destination and session are attached.
	    long recv_time = System.currentTimeMillis();
	    ((AQjmsMessage)ret_message).setReceiveTime(recv_time);
	    AQjmsOracleDebug.trace( 5,
				    "AQjmsConsumer.jdbcDequeue",
				    "recv_time: " + recv_time );
	    ((AQjmsMessage)ret_message).setPropReadOnly(true);
	    ((AQjmsMessage)ret_message).setAccessMode(0);
	    ((AQjmsMessage)ret_message).setJMSDestination(dest);
	    ((AQjmsMessage)ret_message).session = jms_sess;

	    // sync dequeue commit with listener close 
	    if (!inListener)
	        doCommit(jms_sess);

	}// try-1
       catch (SQLException sqlExp) {
	   // Code 1013 ends the receive with null and no commit.
	   if ( sqlExp.getErrorCode() == 1013) { // user requested a break
	       return null;
	   }
	   else {
	     // Every other SQL failure, including non-retryable codes rethrown from the wait loops,
	     // becomes error 120.
	     AQjmsError.throwEx( 120, sqlExp );
	   }
       }catch (Exception exp){
	 // Non-SQL failures, including JMS errors raised while building the message, are traced and
	 // rewrapped as error 120.
	 AQjmsOracleDebug.traceEx(3,"AQjmsConsumer.jdbcDequeue", exp);
	   AQjmsError.throwEx( 120, exp );
       }

      AQjmsOracleDebug.trace(4,
			     "AQjmsConsumer.jdbcDequeue",
			     "exit");
      return((Message)ret_message);
   }


  // Helper method added to retry getting the message upon ORA-25242
  // Error code thrown if the queue is TOPIC and the session is a part 
  // of XA transaction managed by WebLogic Server
  private ResultSet executeDequeueSqlCheck25242(int navigationParamPos) throws SQLException
  {
    // Runs deq_stmt, which the caller must have fully bound. On code 25242 for a topic consumer
    // inside a WebLogic global transaction, the first time for this session, it sets
    // wlsXaTopicNextDisabled, rebinds the navigation parameter at navigationParamPos to 1 and runs
    // once more; any other failure, or a failure of the retry, propagates.
    try
    {
      return deq_stmt.executeQuery();
    }
    catch(SQLException e)
    {
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) &&
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          (e.getErrorCode() == 25242))
      {
        // The flag lives on the session, so later receives from any consumer of that session start
        // with navigation 1 through the check in receiveFromAQ, and this retry is not made again.
        jms_sess.wlsXaTopicNextDisabled = true;

        AQjmsOracleDebug.trace( 5,
            "AQjmsConsumer.executeDequeueSqlCheck25242",
            "handling ORA-25242 error -> retry with the navigation mode FIRST_MESSAGE" );
        // The rebinding stays on the statement, so later wait slices of the same call also use
        // navigation 1; callers pass 6 for the single dequeue statement and 5 for the array
        // dequeue statement.
        deq_stmt.setObject(navigationParamPos, 1, OracleTypes.INTEGER);
        return deq_stmt.executeQuery();
      }
      else
        throw e;
    }
  }


  // Helper method added to retry getting the message upon ORA-25242
  // Error code thrown if the queue is TOPIC and the session is a part 
  // of XA transaction managed by WebLogic Server
  private AQjmsMessage executeOciDequeueCheck25242( String qname, String consname, int mtype,
                   boolean gen_pload, int[] ociNavigationMode, int deq_mode,
                   String corr_id, String deq_cond,
                   byte[] deq_msg_id, int visib, int deliveryMode, long wait_time,
                   long[] ocihandles, long context)
    throws Exception
  {
    // OCI counterpart: the navigation mode travels in a one-element array, so the caller's
    // remaining slices see the switch to 1 made on retry.
    try
    {
      return syncedOCIDeq(  qname, consname, mtype,gen_pload, ociNavigationMode[0], deq_mode,
                  corr_id, deq_cond, deq_msg_id, visib, deliveryMode, wait_time, xml_receive,
                  ocihandles, context, transfxm, jms_sess );
    }
    catch(SQLException e)
    {
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) &&
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          (e.getErrorCode() == 25242))
      {
        jms_sess.wlsXaTopicNextDisabled = true;

        AQjmsOracleDebug.trace( 5,
             "AQjmsConsumer.executeOciDequeueCheck25242",
             "handling ORA-25242 error -> retry with the navigation mode FIRST_MESSAGE" );
        ociNavigationMode[0] = 1;
        return syncedOCIDeq(  qname, consname, mtype,gen_pload, ociNavigationMode[0], deq_mode,
                 corr_id, deq_cond, deq_msg_id, visib, deliveryMode,
                 wait_time, xml_receive,
                 ocihandles, context, 
                 transfxm, jms_sess );
      }
      else
        throw e;
    }
  }


  // Helper method added to retry getting the message upon ORA-25242
  // Error code thrown if the queue is TOPIC and the session is a part 
  // of XA transaction managed by WebLogic Server
  private AQMessage jdbcConnectionDequeueCheck25242(
        OracleConnection dbConn,
        String destName,
        AQDequeueOptions deqopt,
        String returnDataType) throws SQLException
  {
    // JDBC thin counterpart: the switch to FIRST_MESSAGE is made on deqopt itself, which
    // jdbcDequeue reuses for its remaining slices.
    try
    {
      return dbConn.dequeue( destName, deqopt, returnDataType );
    }
    catch(SQLException e)
    {
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) &&
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          (e.getErrorCode() == 25242))
      {
        jms_sess.wlsXaTopicNextDisabled = true;

        AQjmsOracleDebug.trace( 5,
            "AQjmsConsumer.jdbcConnectionDequeueCheck25242",
              "handling ORA-25242 error -> retry with the navigation mode FIRST_MESSAGE" );
        deqopt.setNavigation(AQDequeueOptions.NavigationOption.FIRST_MESSAGE);
        return dbConn.dequeue( destName, deqopt, returnDataType );
      }
      else
        throw e;
    }
  }


  /**
   * Turns an ANYDATA payload into a message: the wrapped datum is converted with toJdbc, and the
   * class of the result picks the JMS message type, any other ORAData becoming an AQjmsAdtMessage.
   * For ANYDATA queues the constructor enters the JMS _C classes in the session type map. An empty
   * ANYDATA or a value that is not ORAData is error 224.
   */
  private AQjmsMessage convertAnydataToMessage(ANYDATA anydata)
    throws JMSException, SQLException
  {
    AQjmsOracleDebug.trace( 3, "AQjmsConsumer.convertAnydataToMessage", "entry" );
     
    Datum              datum;
    Object             ora_data = null;
    AQjmsMessage       message  = null;
    AQjmsTextMessage   tmsg;
    AQjmsBytesMessage  bmsg;
    AQjmsMapMessage    mmsg;
    AQjmsObjectMessage omsg;
    AQjmsStreamMessage smsg;

    datum = anydata.accessDatum();

    if (datum == null)
      AQjmsError.throwEx( 224 );

    ora_data = datum.toJdbc();

    if (ora_data instanceof ORAData)
    {
      // JMS payloads become JMS messages, any other ORAData an ADT message
      if (ora_data instanceof AQjmsTextMessage_C)
      {
        AQjmsOracleDebug.trace( 5, "AQjmsConsumer.convertAnydataToMessage", "text_message retrieved from anydata" );
        tmsg = new AQjmsTextMessage(jms_sess, (AQjmsTextMessage_C)ora_data);
        message = tmsg;
      }
      else if (ora_data instanceof AQjmsBytesMessage_C)
      {
        AQjmsOracleDebug.trace( 5, "AQjmsConsumer.convertAnydataToMessage", "bytes_message retrieved from anydata" );
        bmsg = new AQjmsBytesMessage(jms_sess, (AQjmsBytesMessage_C)ora_data);
        message = bmsg;
      }
      else if (ora_data instanceof AQjmsMapMessage_C)
      {
        AQjmsOracleDebug.trace( 5, "AQjmsConsumer.convertAnydataToMessage", "map_message retrieved from anydata" );
        mmsg = new AQjmsMapMessage(jms_sess, (AQjmsMapMessage_C)ora_data );
        message = mmsg;
      }
      else if (ora_data instanceof AQjmsObjectMessage_C)
      {
        AQjmsOracleDebug.trace( 5, "AQjmsConsumer.convertAnydataToMessage", "object_message retrieved from anydata" );
        omsg = new AQjmsObjectMessage(jms_sess,(AQjmsObjectMessage_C)ora_data,
            xml_receive);
        message = omsg;
      }
      else if (ora_data instanceof AQjmsStreamMessage_C)
      {
        AQjmsOracleDebug.trace( 5, "AQjmsConsumer.convertAnydataToMessage", "stream_message retrieved from anydata" );
        smsg = new AQjmsStreamMessage(jms_sess,(AQjmsStreamMessage_C)ora_data );
        message = smsg;
      }
      else
        message = new AQjmsAdtMessage( (ORAData)ora_data );
    }
    else
    {
      AQjmsOracleDebug.trace( 3, "AQjmsConsumer.convertAnydataToMessage", "anydata-invalid obj");
      if( ora_data != null ) AQjmsOracleDebug.trace(3,  "AQjmsConsumer.dequeue",
						    "anydata-invalid obj class:" + ora_data.getClass().getName());
      
      AQjmsError.throwEx( 224 );
    }

    AQjmsOracleDebug.trace( 3, "AQjmsConsumer.convertAnydataToMessage", "exit" );
    return message;
  }


/**
 * Removes the messages with the given message ids from the destination
 * without returning their data.
 */
synchronized void purgeSeen( Hashtable msgIds, int dest_pload_type)
  throws JMSException
{
  // Removes each listed message without fetching its body: for every value in msgIds it installs a
  // temporary selector on JMSMessageID and calls receiveNoData with no wait. The original selector
  // and dequeue mode are restored whether or not a call failed; the first failure stops the loop
  // and is rethrown after the restore.
  AQjmsOracleDebug.trace( 4, 
                          "AQjmsConsumer.purgeSeen",
                          "entry");
  if (msgIds != null)
  {
    AQjmsSelector old_sel  = selector;
    int           old_deq  = deq_mode;
    JMSException  ex       = null;

    // The dequeue mode is set to 3 for the length of the loop and restored afterwards.
    deq_mode = 3;
    for (Enumeration me = msgIds.elements(); me.hasMoreElements();)
    {
      try
      {
        String id  = (String)me.nextElement();
        // Example: a value X gives the selector text JMSMessageID = 'X'.
        String sel = "JMSMessageID = '" + id + "'";                

        // Selector kind 10 with the caller's payload type and the session's compatibility and
        // compliance flags.
        selector = new AQjmsSelector(sel, 10,
            dest_pload_type,
            jms_sess.is82compatible(), jms_sess.getCompliant());
        // receiveNoData is synchronized like this method, so the re-entrant call is allowed; it
        // needs a started connection, otherwise error 113 stops the purge.
        receiveNoData(0L);
      }
      catch(JMSException ex1)
      {
        AQjmsOracleDebug.traceEx( 3, "AQjmsConsumer.purgeSeen", ex1 );
        ex = ex1;
        break;
      }
    }
    selector = old_sel;
    deq_mode = old_deq;
    if (ex != null)
      throw ex;
  }
  AQjmsOracleDebug.trace( 4, 
                          "AQjmsConsumer.purgeSeen",
                          "exit");
}


  //--------------------------------------------------------------------------
  // dequeue - dequeue message through the OCI AQ library or the PL/SQL
  //           dequeue statement, with visibility and delivery mode
  //--------------------------------------------------------------------------  
  Message  dequeue( AQjmsDestination  dest_queue,
        long              timeout,
        String            consumer_name,
        int               navigation_mode,
        int               msg_dequeue_mode,
        AQjmsSignature    signature,
        boolean           in_listener)
    throws JMSException
  {
     // Consumer's fixed visibility and delivery mode 1; used by the listener, no-data and
     // signature receives.
     return dequeue( dest_queue, timeout, consumer_name, navigation_mode,
 	              msg_dequeue_mode, signature, in_listener, visibility, 1 );
 }

  /**
   * Dequeues one message through the OCI library or the session's PL/SQL dequeue statement and
   * builds the JMS message. The OCI library is used when the session has an OCI AQ context, no
   * custom factory is set and the payload is not ANYDATA. Returns null for mode 4, for codes 25228
   * or 25263 that end the wait in other modes, for code 1013, and when a retryable code finds the
   * consumer closed; everything else becomes error 120.
   */
  Message  dequeue( AQjmsDestination  dest_queue,
        long              timeout,
        String            consumer_name,
        int               navigation_mode,
        int               msg_dequeue_mode,
        AQjmsSignature    signature,
        boolean           in_listener,
        int                 visib,
        int                 deliveryMode)
    throws JMSException
  {
    Object             payload_fact = null;
    Connection         db_conn  = null;
    AQjmsConnection    jms_conn = null;

    String     q_name      = "";
    ResultSet  deq_rset    = null;

    AQjmsGenMessage_C  gen_msg_c   = null;
    AQjmsTextMessage_C text_msg_c   = null;
    AQjmsTextMessage   text_msg     = null;
    AQjmsBytesMessage_C bytes_msg_c  = null;
    AQjmsBytesMessage  bytes_msg    = null;
    AQjmsMapMessage_C  map_msg_c    = null;
    AQjmsMapMessage    map_msg      = null;
    AQjmsObjectMessage_C obj_msg_c    = null;
    AQjmsObjectMessage obj_msg      = null;
    AQjmsStreamMessage_C stream_msg_c  = null;
    AQjmsStreamMessage stream_msg   = null;
    Object              ret_message = null;

    ORAData            ora_data    = null;
    CustomDatum        cust_data   = null;

    AQjmsAdtMessage  adt_msg    = null;
    AQjmsPropertyList  prop_list   = null;
    AQjmsMessageHeaderExt header_ext   = null;
    Hashtable          props_ht    = null;
    Map                map         = null;
    byte[]             msg_id      = null;
    byte[]             sel_msg_id  = null;
    String             sel_deq_cnd = null;
    String             sel_corr_id = null;
    String             s_name      = null;
    AQjmsAgent         sender      = null;

    TIMESTAMP          ts           = null;
    Timestamp          etime        = null;
    int                msg_delay    = 0;
    int                interval        = 0;
    long               iterations      = 1;
    long               last_interval   = 0;
    int                idx             = 0;
    boolean            retry           = false;
    long               sec_timeout     = 0;
    long               exp_time        = 0;
    int                attempts        = 0;

    int                mtype = -1;
    boolean            gen_pload = false;

    long[]             oci_handles = null;
    int[]              oci_navig_mode = null;
    boolean            use_ociaq_lib = false;
    long               cntxt         = 0;    // oci context for callback.

    // Convert the consumer name to uppercase
    String consumerNameInCaps = (consumer_name==null)?null:consumer_name.toUpperCase();

    AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.dequeue",
                            "entry");
    // The timeout below rounds up to whole seconds as (timeout + 999) / 1000: 2500 ms gives 3 s, 1
    // ms gives 1 s and 0 stays 0, while jdbcDequeue truncates instead; a negative timeout means
    // wait forever (-1).
    checkClosed( "dequeue" );

    // Convert timeout to seconds
    if (timeout >= 0)
      sec_timeout = (timeout + 999L) / 1000L;
    else
      sec_timeout = -1;

     // Only BUFFERED dequeue is a visibility IMMEDIATE
     if (visib != 1)
       deliveryMode = 1;

     AQjmsOracleDebug.trace( 5,
                            "AQjmsConsumer.dequeue",
                             "visibility : " + visib + "\n" +
 		             "AQ deliveryMode: " + deliveryMode );

    interval = jms_sess.getCloseCheckInterval();
    AQjmsOracleDebug.trace( 5,
                            "AQjmsConsumer.dequeue",
                            "sec_timeout: " + sec_timeout +
                            "  close_check_interval: " + interval);
    // Same slicing as jdbcDequeue: with interval 5, a 12 s timeout becomes slices of 5, 5 and 2,
    // and 10 s becomes 5 and 5. A forever wait gives one slice of -1 here, which the unbounded
    // loop ignores in favour of wt_time.
    if (sec_timeout > interval) { // need to iterate
	iterations = sec_timeout/interval;
	last_interval = sec_timeout % interval;
	if(last_interval > 0)
		iterations++;
	else
		last_interval = interval;
    }
    else { // time is very short

        iterations = 1;
	last_interval = sec_timeout;

    }

    AQjmsOracleDebug.println(
        "Timeout: " + sec_timeout +
        " Iterations: " + iterations +
        " Interval: " + interval + 
      " Last_interval: " + last_interval);

    // Bound as the wait for every slice except, in the bounded loop, the last.
    long wt_time = interval; // first iteration uses the interval

    // Checked only after the slicing arithmetic; a missing destination or name is error 200.
    if (dest_queue == null || dest_queue.getCompleteName() == null )
      AQjmsError.throwEx( 200 );

    jms_conn = this.jms_sess.getJmsConnection();

    try
    {
      // get db_conn from the session so that the session's type map is used
      db_conn  = this.jms_sess.getDBConnection();
      // The session's own connection supplies the type map that receives the agent mapping below;
      // failures here become error 112.
      map = db_conn.getTypeMap();
    }
    catch (Exception ex)
    {
        AQjmsOracleDebug.traceEx( 
                                3,
                                "AQjmsConsumer.dequeue",
				ex );
      AQjmsError.throwEx( 112, ex );
    }
    
    AQjmsOracleDebug.trace( 5,
                            "AQjmsConsumer.dequeue",
                            "After getDbConnection" );
      
    //--------------------------------------------------------
    // Set up type map so that we can deq msg using the correct type
    //--------------------------------------------------------

    try
    {
			// SYS.AQ$_AGENT maps to oracle.AQ.AQOracleAgent in that type map; failing to load the
			// class is error 146.
			map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
    }
    catch(Exception ex)
    {
      AQjmsError.throwEx( 146 );
    }

    //--------------------------------------------------------
    // Determine the payload type of the queue and either use
    // the payload factory set during consumer creation or
    // the factory of the JMS payload type
    //--------------------------------------------------------  

    try
    {
      String p_data_type;

      // Payload type: transformation target type when transfxm is set, else the queue ADT type.
      if ( transfxm == null )
        p_data_type =  dest_queue.getAdtType();
      else
        p_data_type =  AQjmsUtil.getTransType(
                                  jms_sess.getDBConnection(),
                                  dest_queue, transfxm ).getDestType();

      q_name = dest_queue.getCompleteName();

      AQjmsOracleDebug.trace( 5,
                              "AQjmsConsumer.dequeue",
                              "q_name: " + q_name + "  p_data_type: " + p_data_type );

      // Each JMS payload type selects its factory and an mtype for the OCI library (0 text, 1
      // bytes, 2 stream, 3 map, 4 object, with gen_pload marking the general type); ANYDATA uses
      // no factory, and any other type needs the consumer's custom factory or fails with error
      // 129.
      if ( p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))                 
      {
          gen_pload = true;
          payload_fact = AQjmsGenMessage_C.getFactory();
	  mtype = 0;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))                 
      {
          payload_fact = AQjmsTextMessage_C.getFactory();
	  mtype = 0;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))                 
      {
          payload_fact = AQjmsBytesMessage_C.getFactory();
	  mtype = 1;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))                 
      {
          payload_fact = AQjmsStreamMessage_C.getFactory();
	  mtype = 2;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))                 
      {
          payload_fact = AQjmsMapMessage_C.getFactory();
	  mtype = 3;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))                 
      {
         payload_fact = AQjmsObjectMessage_C.getFactory();
	 mtype = 4;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))                 
	  payload_fact = null;
      else if ( cd_factory == null && od_factory == null)
        AQjmsError.throwEx( 129, p_data_type );
      else
        payload_fact = ( cd_factory != null ? cd_factory : od_factory);

      AQjmsOracleDebug.trace( 5,
 			      "AQjmsConsumer.dequeue",
			      "Payload type" + mtype);
      // Selector values are extracted once here for the OCI call; the PL/SQL branch binds them
      // into the statement.
      if (selector != null) {

	AQjmsOracleDebug.println( "AQjmsConsumer selector: " + selector );
 
	if(selector.getSelectorType() == 30 ){
	  sel_msg_id = selector.getSelectorMessageId();
	  AQjmsOracleDebug.println(
				   "AQjmsConsumer selector-msgid: " +
				   RepConversion.bArray2String
				   (selector.getSelectorMessageId()));
	}
	else if (selector.getSelectorType() == 20) {
	  sel_corr_id = selector.getSelectorCorrelationId();
	  AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " + sel_corr_id); 
	}
	else if (selector.getSelectorType() == 50) {
	  sel_deq_cnd = selector.getRule();
	  AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " +sel_deq_cnd );
	}

      }// selector!=null

      // Use the OCI AQ library when the session has an OCI AQ context, no
      // custom payload factory is set and the payload is not ANYDATA.
      // Otherwise use the PL/SQL dequeue statement.
      if (jms_sess.hasOciAQContext() &&
		   cd_factory==null &&
		   od_factory==null &&
                   !p_data_type.equalsIgnoreCase("SYS.ANYDATA")) {// not anydata payload
        // OCI branch: handles and the callback context come from the session.
        oci_handles = jms_sess.getOCIHandles();
        cntxt       = jms_sess.oci_aq_cntxt; // obtained the context for callback.
        // One-element array so a 25242 retry in executeOciDequeueCheck25242 can switch navigation
        // to 1 for the remaining slices.
        oci_navig_mode = new int[1];
        oci_navig_mode[0] = navigation_mode;
	use_ociaq_lib = true;
	AQjmsOracleDebug.trace( 5, "AQjmsConsumer.dequeue","use_ociaq_lib = true");
      }
      else {
	use_ociaq_lib = false;
	AQjmsOracleDebug.trace(
			       5,
			       "AQjmsConsumer.dequeue",
			       "use_ociaq_lib = false" );
	// PL/SQL branch: the statement is borrowed from the session and every parameter is bound on
	// every call.
	deq_stmt = jms_sess.getDequeueStmt();
      
	// setString deqstmt
	deq_stmt.setString(1, q_name);
	// Parameter 2 gets the consumer name as given; only the OCI call uses the upper-cased copy.
	deq_stmt.setString(2, consumer_name);

	AQjmsOracleDebug.trace( 5, 
			  "AQjmsConsumer.dequeue",
			  "consumer_name: " + consumer_name );
      
	// Parameters 3 (message id), 4 (correlation) and, when is82compatible, 26 (dequeue condition)
	// are bound so that only the one matching the selector type is non-null; no selector, or
	// another type, binds all of them to null.
	if(selector != null){
	    AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector );
 
	    if(selector.getSelectorType() == 30){
		sel_msg_id = selector.getSelectorMessageId();
		deq_stmt.setBytes( 3, sel_msg_id );
		deq_stmt.setString( 4, null );
		if (jms_sess.is82compatible())
		  deq_stmt.setString( 26, null );
		
		AQjmsOracleDebug.println(
					 "AQjmsConsumer selector-msgid: " + 
					 RepConversion.bArray2String
					 (selector.getSelectorMessageId()));
	    }
	    else if(selector.getSelectorType() == 20){
		deq_stmt.setNull( 3, OracleTypes.RAW );
		deq_stmt.setString( 4, sel_corr_id );
		if (jms_sess.is82compatible())
		  deq_stmt.setString( 26, null );
		AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + sel_corr_id); 
	    }
	    else if(selector.getSelectorType() == 50){
		deq_stmt.setNull( 3, OracleTypes.RAW );
		deq_stmt.setString( 4, null );
		if (jms_sess.is82compatible())
		  deq_stmt.setString( 26, sel_deq_cnd );
		AQjmsOracleDebug.println("AQjmsConsumer selector-condition: "  + sel_deq_cnd );
	    }
	    else {
		deq_stmt.setNull( 3, OracleTypes.RAW );
		deq_stmt.setString( 4, null );
		if (jms_sess.is82compatible())
		    deq_stmt.setString( 26, null );
	    }
	}
	else {
	    deq_stmt.setNull( 3, OracleTypes.RAW );
	    deq_stmt.setString( 4, null );
	    if (jms_sess.is82compatible())
	      deq_stmt.setString( 26, null );
	}
	// 5 is the dequeue mode, 6 the navigation (rebound to 1 by executeDequeueSqlCheck25242 on a
	// 25242 retry), 7 the visibility.
	deq_stmt.setObject( 5, msg_dequeue_mode, OracleTypes.INTEGER );
	deq_stmt.setObject( 6, navigation_mode, OracleTypes.INTEGER );
	deq_stmt.setObject( 7, visib, OracleTypes.INTEGER );

	AQjmsOracleDebug.trace( 5, 
		      "AQjmsConsumer.dequeue",
			"dq_mode: " + msg_dequeue_mode + 
		" navig: " + navigation_mode +
		" visibility: " + visib);

	// 8 is the wait in seconds; the bounded loop rebinds it only for the last slice.
	deq_stmt.setLong( 8,wt_time);

	// Out parameters read back after a successful dequeue: 9 enqueue time, 10 state, 11 message
	// id, 12 correlation, 13 priority, 14 delay, 15 expiration, 16 attempts, 17 exception queue,
	// 19 to 21 sender name, address and protocol, 22 original message id, and 25 the payload.
	deq_stmt.registerOutParameter( 9, OracleTypes.TIMESTAMP );
	deq_stmt.registerOutParameter( 10, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 11, OracleTypes.RAW );
	deq_stmt.registerOutParameter( 12, OracleTypes.VARCHAR );
	deq_stmt.registerOutParameter( 13, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 14, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 15, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 16, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 17, OracleTypes.VARCHAR );
	deq_stmt.registerOutParameter( 18, OracleTypes.ARRAY, 
			   "SYS.AQ$_RECIPIENTS" );
	deq_stmt.registerOutParameter( 19, OracleTypes.VARCHAR );
	deq_stmt.registerOutParameter( 20, OracleTypes.VARCHAR );
	deq_stmt.registerOutParameter( 21, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 22, OracleTypes.RAW );
	// 23 is an input fixed at 1.
	deq_stmt.setObject( 23, 1, OracleTypes.INTEGER );
	deq_stmt.registerOutParameter( 24, OracleTypes.RAW );
	// 25 is registered as OPAQUE for SYS.XMLTYPE and SYS.ANYDATA, and as a STRUCT of the payload
	// type otherwise.
	if (p_data_type.equalsIgnoreCase("SYS.XMLTYPE") || p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
	  deq_stmt.registerOutParameter( 25, OracleTypes.OPAQUE, p_data_type );
	else
	  deq_stmt.registerOutParameter( 25, OracleTypes.STRUCT, p_data_type );

	// Sessions where is82compatible is true also bind 27 (signature in, or a null
	// SYS.AQ$_SIG_PROP), 28 (signature out) and 29 (transformation).
	if (jms_sess.is82compatible())
	{
	  if (signature != null)
	    deq_stmt.setORAData(27, signature);
	  else
	    deq_stmt.setNull(27, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");
	  deq_stmt.registerOutParameter(28, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP" );
	  deq_stmt.setString(29, transfxm);
	}
        // Sessions where is102compatible is true also bind the delivery mode at 30 and register
        // 31.
        if (jms_sess.is102compatible()) {
          deq_stmt.setObject( 30, deliveryMode, OracleTypes.INTEGER );
          deq_stmt.registerOutParameter( 31, OracleTypes.INTEGER );
        }
      }
      // forever
      if(sec_timeout == -1) {
	// Unbounded wait: each attempt waits wt_time, which stays the full interval. Codes 25228 and
	// 25263 mean another attempt, or null when the consumer is closed; any other SQL error goes to
	// the outer handler.
	for (;;) {

	  retry = false;

	  try
          {
 	    // wt_time is the same every time
	    AQjmsOracleDebug.println(
        "AQjmsConsumer.dequeue: wt_time: " + wt_time);
	    if (use_ociaq_lib) {
	      ret_message = executeOciDequeueCheck25242(  q_name, consumerNameInCaps, mtype,gen_pload, oci_navig_mode,
                        msg_dequeue_mode, sel_corr_id, sel_deq_cnd, sel_msg_id,
                        visib, deliveryMode, 
                        wt_time, 
                        oci_handles, cntxt );
	    }
	    else
	      deq_rset = executeDequeueSqlCheck25242(6);
          }
          catch ( SQLException sql_ex )
          {
	    AQjmsOracleDebug.println( "SQL excpetion-1:" + sql_ex.getErrorCode() );
            if ((sql_ex.getErrorCode() == 25228) ||
                (sql_ex.getErrorCode() == 25263) )
            {
              if (this.isClosed())
                return null;
              // Before retrying, a result set left by the failed attempt is closed, ignoring any
              // error.
              retry = true;
              try{
                if (deq_rset != null)
                  deq_rset.close();
              }
              catch(Exception clex) {  }
            }
            else
            {
              AQjmsOracleDebug.traceEx(
                                    3,
	                "AQjmsConsumer.dequeue-sqlex",
				sql_ex);

              throw sql_ex;
            }
          }

	  AQjmsOracleDebug.println(
        "Checking if session is closed: retry: " + retry );

	  if (!retry)
            break;

	  Thread.yield();
	}
      }
      else {
	// Bounded wait: one attempt per slice with wt_time set to the interval, or to last_interval on
	// the last slice. A retryable code before the last slice moves on to the next slice, or
	// returns null if closed; on the last slice it is rethrown to the outer handler, which gives a
	// null result outside mode 4.
	for(idx = 0; idx < iterations; idx++)
	{
	  retry = false;

	  try
	  {
	      // For last time it is the last interval
	      if(idx == (iterations-1))
		  wt_time = last_interval;
	      else
		  wt_time = interval;
	      
	      AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: " + wt_time);
	      if (use_ociaq_lib)
	      {
		    ret_message = executeOciDequeueCheck25242( q_name, consumerNameInCaps, mtype,gen_pload, oci_navig_mode,
                        msg_dequeue_mode, sel_corr_id, sel_deq_cnd, sel_msg_id,
                        visib, deliveryMode, 
                       wt_time,
                       oci_handles, cntxt );
	      }
	      else
	      {   // last iteration waits the last interval
		  // Only the last slice needs rebinding, since parameter 8 already holds the interval.
		  if(idx == (iterations-1)) 
		    deq_stmt.setLong( 8, wt_time );
		  deq_rset = executeDequeueSqlCheck25242(6);
	      }
          }
          catch ( SQLException sql_ex )
	  {
 		AQjmsOracleDebug.println( "SQL excpetion-2:" + sql_ex.getErrorCode() );
		if ((idx < (iterations-1)) &&
		    ((sql_ex.getErrorCode() == 25228) || (sql_ex.getErrorCode() == 25263) ))
		{
		    if (this.isClosed())
		      return null;
		    retry = true;
		    try{
			if (deq_rset != null)
			    deq_rset.close();
		    }
		    catch(Exception clex) {  }
		}
		else
		{
                  throw sql_ex;
		}
          }

          AQjmsOracleDebug.println(
	     "Checking if session is closed: retry: " + retry );

	  if (!retry)
            break;

	  Thread.yield();
	}
      }

      // Mode 4 removes the message without data, so nothing is built and nothing is committed; the
      // statement is destroyed unless the session caches it.
      if(msg_dequeue_mode == 4)
      {
	AQjmsOracleDebug.trace(
			       4,
			       "AQjmsConsumer.dequeue",
			       "exit-1" );
	if (!jms_sess.isDeqStmtCachingEnabled() &&
	    deq_stmt != null)
	  jms_sess.destroyStmt(deq_stmt);

        return null;
      }

      // The OCI library returns the message already built, and attempts is read from it. A null
      // result, which syncedOCIDeq gives for a closed connection or a swallowed
      // IllegalStateException, is error 122, rewrapped as 120 by the outer handler.
      if (use_ociaq_lib) {
        if (ret_message == null) {
	  AQjmsOracleDebug.trace( 1, 
			       "AQjmsConsumer.dequeue",
			 "Encounter null message and the dequeue mode is not DEQUEUE_REMOVE_NODATA" );
	 throw new AQjmsException("Encounter null message with dequeue mode not DEQUEUE_REMOVE_NODATA",
						    122);
        }

        attempts = ((AQjmsMessage)ret_message).getAttempts();
      }
      else {
        // PL/SQL result: the payload at parameter 25 is decoded with the factory chosen above,
        // using the same type-to-class mapping as jdbcDequeue.
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {
          gen_msg_c = (AQjmsGenMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
          int msg_type = gen_msg_c.getMessageType();
          switch(msg_type)
          {
            case 0:
              ret_message = new AQjmsTextMessage( jms_sess, gen_msg_c);
              break;
            case 1:
              ret_message = new AQjmsBytesMessage( jms_sess, gen_msg_c );
              break;
            case 2:
              ret_message = new AQjmsStreamMessage( jms_sess, gen_msg_c);
              break;
            case 3:
              ret_message = new AQjmsMapMessage( jms_sess, gen_msg_c);
              break;
            case 4:
              ret_message = new AQjmsObjectMessage( jms_sess, gen_msg_c);
              break;
            default:
              AQjmsError.throwEx(
                108,
                "The message_type within aq$_jms_message ADT "+
                  msg_type+" is not valid JMS message type");
              break;
          }
          AQjmsOracleDebug.trace(
                  5,
		  "AQjmsConsumer.dequeue",
		  "general payload messaeg retrieved" );
        } // GenMessage
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {
          text_msg_c = (AQjmsTextMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
          text_msg = new AQjmsTextMessage( jms_sess, text_msg_c );
          ret_message = text_msg;

          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "text_message retrieved" );
        } // TextMessage
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        {
          bytes_msg_c = (AQjmsBytesMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
          bytes_msg   = new AQjmsBytesMessage( jms_sess, bytes_msg_c);
          ret_message = bytes_msg;

          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "bytes_message retrieved" );
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
           map_msg_c = (AQjmsMapMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
           map_msg   = new AQjmsMapMessage( jms_sess, map_msg_c);
           ret_message = map_msg;

          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "map_message retrieved" );
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          obj_msg_c = (AQjmsObjectMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);

          obj_msg   = new AQjmsObjectMessage( jms_sess, obj_msg_c,
              xml_receive);
          ret_message = obj_msg;

          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "object_message retrieved" );
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          stream_msg_c = (AQjmsStreamMessage_C)
            deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
          stream_msg   = new AQjmsStreamMessage( jms_sess, stream_msg_c);
          ret_message = stream_msg;

          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "stream_message retrieved" );
        }

          // ANYDATA payload
          else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
          {
            AQjmsOracleDebug.trace( 5, 
                              "AQjmsConsumer.dequeue",
                              "before receiving anydata message" );
                
            // ANYDATA comes back as an opaque object and is converted by convertAnydataToMessage.
            ANYDATA payload = (ANYDATA)deq_stmt.getObject( 25 );
            ret_message = convertAnydataToMessage(payload);
          }

          else
          {
            // Custom ADT payloads use whichever custom factory the consumer holds.
            if ( payload_fact instanceof CustomDatumFactory)
            {
              cust_data = (CustomDatum)
                deq_stmt.getCustomDatum(25, (CustomDatumFactory)payload_fact);
              adt_msg = new AQjmsAdtMessage( cust_data);
            }
            else
            {
              ora_data = (ORAData)
                deq_stmt.getORAData(25, (ORADataFactory)payload_fact);
              adt_msg = new AQjmsAdtMessage( ora_data);
            }
            ret_message = adt_msg;

            AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.dequeue",
                            "adt_message retrieved" );
          }

        // Header values are copied from the out parameters registered above; the enqueue TIMESTAMP
        // becomes epoch milliseconds.
        ts = deq_stmt.getTIMESTAMP( 9 );
        etime = ts.timestampValue();
        long secs = etime.getTime();
        ((AQjmsMessage)ret_message).setEnqueueTime(secs);
        AQjmsOracleDebug.trace(  5, 
		                  "AQjmsConsumer.dequeue",
				  "set AQ enqueue_time as " + secs); 

        ((AQjmsMessage)ret_message).setMessageState(deq_stmt.getInt(10));

        msg_id = deq_stmt.getBytes(11);
        ((AQjmsMessage)ret_message).setJMSMessageID(msg_id);

        ((AQjmsMessage)ret_message).setJMSCorrelationID(deq_stmt.getString(12));
        ((AQjmsMessage)ret_message).setJMSPriority(deq_stmt.getInt(13));
        AQjmsOracleDebug.trace( 5, 
                        "AQjmsConsumer.dequeue",
                        "msg_id: " + 
                        RepConversion.bArray2String(msg_id) +
                        " corrid: " + deq_stmt.getString(12) +
                        " priority: " + deq_stmt.getInt(13) );

        msg_delay = deq_stmt.getInt(14);
        ((AQjmsMessage)ret_message).setDelay(msg_delay);
        AQjmsOracleDebug.trace( 5,
                        "AQjmsConsumer.dequeue",
                        "msg_delay(secs): " + msg_delay );

        // Expiration is read as a long and made absolute below.
        exp_time = deq_stmt.getLong(15);
        ((AQjmsMessage)ret_message).setJMSExpiration(exp_time);

        AQjmsOracleDebug.trace( 5,
                        "AQjmsConsumer.dequeue",
                        "exptime(secs): " + exp_time );

        attempts = deq_stmt.getInt(16);
        ((AQjmsMessage)ret_message).setAttempts(attempts);
        AQjmsOracleDebug.trace( 5,
                        "AQjmsConsumer.dequeue",
                        "attempts: " + attempts );

        ((AQjmsMessage)ret_message).setExceptionQueue(deq_stmt.getString(17));

        AQjmsOracleDebug.trace( 5,
                        "AQjmsConsumer.dequeue",
                        "excp_q: " + deq_stmt.getString(17) );

        // senderID
        s_name = deq_stmt.getString(19);
        // A sender id is set only for a non-empty sender name.
        if (s_name != null && !s_name.equals(""))
        {
          sender = new AQjmsAgent();
          sender.setName(s_name);
          sender.setAddress(deq_stmt.getString(20));
          sender.setProtocol(deq_stmt.getInt(21));

          ((AQjmsMessage)ret_message).setSenderID(sender);
          AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "Sender" + sender );
        }

        ((AQjmsMessage)ret_message).setOriginalMessageId(deq_stmt.getBytes(22));

        // Signature out parameter 28 is read only on sessions where it was registered.
        if (jms_sess.is82compatible())
          ((AQjmsMessage)ret_message).setSignature(
              (AQjmsSignature) deq_stmt.getORAData(28, AQjmsSignature.getFactory()));
      }

      //-------------------------------------------------------------
      // Header and property handling common to both dequeue paths;
      // ADT messages carry no JMS property list.
      //-------------------------------------------------------------

      if(((AQjmsMessage)ret_message).isJMSBody() && jms_sess.getCompliant())
	((AQjmsMessage)ret_message).setJMSPriority(AQjmsMessage.toJMSPriority(((AQjmsMessage)ret_message).getJMSPriority()));

      // Get MessagePropertyList and convert it to local hash table
      if (!(ret_message instanceof AQjmsAdtMessage))
      {
	AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.dequeue",
                      "after receive-0 " + ret_message );

	header_ext = ((AQjmsMessage)ret_message).getMessageHeaderExt();

	AQjmsOracleDebug.trace( 5, "AQjmsConsumer.dequeue", "after receive-1" );

	prop_list = header_ext.getProperties();

	AQjmsOracleDebug.trace( 5, "AQjmsConsumer.dequeue", "after receive-2" );

	// No property list gives an empty table; props_ht stays null for ADT messages, which skips the
	// two property checks below.
	if (prop_list == null)
	  props_ht = new Hashtable();
	else
	  props_ht =
	    AQjmsMessage.convertPropertyListToHashtable(prop_list);

	((AQjmsMessage)ret_message).setPropertiesHashtable(props_ht);
      }
      // Header-only messages are copied into a plain AQjmsMessage, as in jdbcDequeue.
      if (props_ht != null  &&  props_ht.get("JMS_OracleHeaderOnly") != null) {
	AQjmsOracleDebug.trace( 5, 
		                "AQjmsConsumer.dequeue",
				" Header only, Copying to generic msg");
	// Copy to generic message
	ret_message = new AQjmsMessage((AQjmsMessage)ret_message);
	((AQjmsMessage)ret_message).setHeaderOnly();
      }

      // The delivery mode property is parsed from its string form on this path, e.g. "2" gives 2.
      if (props_ht != null  &&
	  props_ht.get("JMS_OracleDeliveryMode") != null)
	((AQjmsMessage)ret_message).setJMSDeliveryMode(Integer.parseInt(((AQjmsMessage)ret_message).getStringProperty("JMS_OracleDeliveryMode")));

      // Expiration is made absolute as in jdbcDequeue: value * 1000 + JMSTimestamp, or 0 when not
      // positive.
      if (((AQjmsMessage)ret_message).getJMSExpiration() <= 0)
	((AQjmsMessage)ret_message).setJMSExpiration(0);
      else
	((AQjmsMessage)ret_message).setJMSExpiration(((AQjmsMessage)ret_message).getJMSExpiration() * 1000L + ((AQjmsMessage)ret_message).getJMSTimestamp());

      Date recv_tm = new java.util.Date();
      ((AQjmsMessage)ret_message).setReceiveTime(recv_tm.getTime());
      // attempts comes from out parameter 16, or on the OCI path from the built message.
      if (attempts > 0)
	((AQjmsMessage)ret_message).setJMSRedelivered(true);
      else
	((AQjmsMessage)ret_message).setJMSRedelivered(false);
      AQjmsOracleDebug.trace( 5, 
                          "AQjmsConsumer.dequeue",
                          "recv_time: " + recv_tm );
      ((AQjmsMessage)ret_message).setPropReadOnly(true);
      ((AQjmsMessage)ret_message).setAccessMode(0);                          
      ((AQjmsMessage)ret_message).setJMSDestination(dest_queue);
      ((AQjmsMessage)ret_message).session = jms_sess;
      // sync dequeue commit with listener close 
      if (!in_listener) 
	  doCommit(jms_sess);

      // On success the commit (skipped in a listener) comes before the statement is released.
      if (!jms_sess.isDeqStmtCachingEnabled())
        if (deq_stmt != null)
          jms_sess.destroyStmt(deq_stmt);
    }// end try
    catch (SQLException sql_ex)
    {
      // On any failure the statement is destroyed whether or not the session caches it.
      jms_sess.destroyStmt(deq_stmt);
      // Codes 25228 and 25263 outside mode 4, and code 1013, give a null result; everything else,
      // including those two codes in mode 4, becomes error 120.
      if (((sql_ex.getErrorCode() == 25228) || 
          (sql_ex.getErrorCode() == 25263) ) &&
	  (msg_dequeue_mode != 4))
      {
        // not a dequeue_no_data case
        ret_message = null;
      }
      else if (sql_ex.getErrorCode() == 1013) {
       // user called break
        ret_message = null;
      }
      else
      {
        AQjmsError.throwEx( 120, sql_ex);
      }
    }
    catch (JMSException ex3) {
       // JMS errors raised inside, e.g. 122 or 129, are rewrapped as 120.
       jms_sess.destroyStmt(deq_stmt);
	AQjmsOracleDebug.traceEx( 3, "AQjmsConsumer.dequeue-ex3", ex3);
       AQjmsError.throwEx( 120,
			   ex3);
    }
    catch (Exception ex3) {
	jms_sess.destroyStmt(deq_stmt);
	AQjmsOracleDebug.traceEx( 3, "AQjmsConsumer.dequeue-ex3", ex3);
       AQjmsError.throwEx( 120,ex3);
    }

    AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.dequeue",
                            "exit-2" );
    return (Message)ret_message;
  }

  //--------------------------------------------------------------------------
  // close - close message consumer.
  //--------------------------------------------------------------------------

  public void close()
    throws JMSException
  {
    // Closing is handled by the base class.
    super.close();
  }

  /**
   * Besides the base-class marking, a consumer for which isInUse is true asks the session to
   * cancel its blocking receive; the dequeue loops check isClosed after retryable codes and return
   * null.
   */
  void markClosed() {
     super.markClosed();

     if (jms_sess != null && isInUse())
         jms_sess.cancelBlockingReceive();

  }

  /**
   * Releases this consumer's resources while holding the consumer's lock.
   */
  protected synchronized void localClose() throws JMSException
  {
    AQjmsOracleDebug.trace( 4,
			    "AQjmsConsumer.localClose",
                            "entry" );
    closeConsumerResources();
    AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.close",
                            "exit" );

  }

  /**
   * Detaches from the session, deactivates the durable client subscriber where it applies, leaves
   * a temporary destination's consumer list, then drops the references; the order matters because
   * the middle steps still read jms_sess and cons_dest.
   */
  synchronized void closeConsumerResources()
  {
    AQjmsOracleDebug.trace( 4,
                   "AQjmsConsumer.closeConsumerResources",
                   "entry" );
    jms_sess.removeConsumer(this);
    AQjmsOracleDebug.trace( 5,
                    "AQjmsConsumer.close",
                   "deq_stmt closed" );

    // Deactivation needs all of: durable, a compliant session, hasInfo, a non-empty consumer name
    // and a client id; a missing map entry is only traced.
    if (isDurable() && jms_sess.getCompliant()
        && hasInfo && cons_name != null
        && !cons_name.equals("") && client_id != null) {

        boolean succ = AQjmsClientSubscriberMap.deactivateClientSubscriber(client_id, cons_name);
        if (succ) {
            AQjmsOracleDebug.trace(5,
                    "AQjmsConsumer.close",
                    "deactivate subscriber " + cons_name + " success.");
        } else {
            AQjmsOracleDebug.trace(5,
                    "AQjmsConsumer.close",
                    "deactivate subscriber, " + cons_name + " not found.");
        }
    }

    // for temp destination: remove this consumer from the consumer list of the temp dest
    if (cons_dest.isTemp())
      cons_dest.removeConsForTempDest();

        // After this the consumer holds no session, destination, selector, factories or statement.
        selector  = null;
            cons_dest = null;
        cd_factory = null;
        od_factory = null;

    // Remove from session associations
        jms_sess  = null;
        deq_stmt  = null;

        AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.localClose",
                            "exit-2" );
  }

  //--------------------------------------------------------------------------
  // getQueue - return destination queue.
  //--------------------------------------------------------------------------

  public synchronized Queue getQueue()
    throws JMSException
  {
    checkClosed("getQueue");

    // Only a queue receiver (10) has a queue; other consumers get error 107 naming
    // TopicSubscriber.
    if (dest_type == 10)
      return cons_dest;
    else
      AQjmsError.throwEx( 107,
                                      "TopicSubscriber" );
    return null;
  }

  //--------------------------------------------------------------------------
  // getTopic - return destination topic.
  //--------------------------------------------------------------------------

  public synchronized Topic getTopic()
    throws JMSException
  {
    checkClosed("getTopic");

    // Only a topic consumer (20) has a topic; other consumers get error 107 naming QueueReceiver.
    if (dest_type == 20)
      return cons_dest;
    else
      AQjmsError.throwEx( 107,
                                      "QueueReceiver" );

    return null;
  }

  //--------------------------------------------------------------------------
  // getNoLocal - get no local boolean value.
  //--------------------------------------------------------------------------

  public synchronized boolean getNoLocal()
    throws JMSException
  {
    checkClosed("getNoLocal");

    // Queue receivers have no nolocal setting (error 107); consumers built without info get error
    // 233.
    if( dest_type == 10 )
      AQjmsError.throwEx( 107,
                                      "QueueReceiver" );

    if (!hasInfo)
       AQjmsError.throwEx( 233 );

    return( nolocal );
  }

  //--------------------------------------------------------------------------
  // getNavigationMode - get navigation mode.
  //--------------------------------------------------------------------------

  public synchronized int getNavigationMode()
    throws JMSException
  {
    checkClosed("getNavigationMode");

    return( navig_mode );
  }

  //--------------------------------------------------------------------------
  // setNavigationMode - set navigation mode.
  //--------------------------------------------------------------------------

  public synchronized void setNavigationMode( int mode )
    throws JMSException
  {
    checkClosed("setNavigationMode");

    // Accepts 1, 2 or 3, else error 128; it takes effect from the next receive that is not a first
    // receive.
    if ( mode == 1 ||
         mode == 3 || 
         mode == 2 )
      this.navig_mode = mode;
    else
      AQjmsError.throwEx( 128 );

    AQjmsOracleDebug.trace( 5,
                            "AQjmsConsumer.setNavigationMode",
                            "navig_mode: " + mode );
  }

  //--------------------------------------------------------------------------
  // setTransformation - set transformation for the receive/dequeue.
  //--------------------------------------------------------------------------

  public synchronized void setTransformation(String trans) {
      // Affects later receives only: each dequeue derives the payload type from this value again.
      this.transfxm = trans;
  }

  //--------------------------------------------------------------------------
  // getTransformation - return transformation used for the receive/dequeue
  //--------------------------------------------------------------------------

  public synchronized String getTransformation() {
      return( transfxm );
  }

  /**
   * Read on close to decide on subscriber deactivation.
   */
  boolean isDurable() {
     return durable;
  }

  void setDurable(boolean durable) {
     this.durable = durable;
  }

  //--------------------------------------------------------------------------
  // receiveNoData - receive with dequeue_remove_nodata mode.
  //--------------------------------------------------------------------------

  public synchronized void receiveNoData()
    throws JMSException
  {
    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveNoData-1",
                            "entry");
    // -1 waits without limit.
    receiveNoData( -1 );
    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveNoData-1",
                            "exit" );
  }

  //--------------------------------------------------------------------------
  // receiveNoData( time_out ) - receive with dequeue_remove_nodata mode.
  //--------------------------------------------------------------------------

  public synchronized void receiveNoData( long time_out )
    throws JMSException
  {
    Message       ret_message = null;
    AQjmsConnection jms_conn  = null;

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveNoData-2",
                            "entry" );

    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.receiveNoData", 
                            "timeout: " + time_out );

    // Unlike receiveFromAQ, this requires a started connection (error 113) and does not reject a
    // session listener. It picks the navigation mode before lockReceive, so a call that returns
    // early on a failed lock has still cleared first_receive.
    checkClosed("receiveNoData");

    jms_conn = this.jms_sess.getJmsConnection();

    if (!jms_conn.isStarted())
      AQjmsError.throwEx( 113 );

    jms_sess.checkForGlobalTxn();

    int navigation_mode;

    if (first_receive)
    {
        navigation_mode = 1;
        first_receive = false;
    }
    else
      navigation_mode = this.navig_mode;

   if (!lockReceive("receiveNoData", time_out))
      return;

    try
    {
      // Queue receivers dequeue without a consumer name and topic consumers pass cons_name, in
      // mode 4, which removes without returning data; any other dest_type dequeues nothing. The
      // timeout reaches dequeue unchanged, so 0 means no wait.
      if( this.dest_type == 10) {
        ret_message =
              dequeue( this.cons_dest, time_out, null, navigation_mode,
                                         4, null, false );
      }
      else if (this.dest_type == 20) {
        ret_message =
                dequeue( this.cons_dest, time_out, this.cons_name,
                                         navigation_mode, 4, null, false );
      }
    }
    finally
    {
      unlock("receiveNoData");
    }

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveNoData-2", 
                            "exit" );
  }

  public Message receiveSignature() throws JMSException
  {
    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveSignature-1", 
                            "entry" );
    // -1 waits without limit.
    return (receiveSignature(-1));
  }

  //--------------------------------------------------------------------------
  // receiveSignature - blocking receive to return only Signature information 
  //--------------------------------------------------------------------------

  public synchronized Message receiveSignature( long time_out )
    throws JMSException
  {
    Message       ret_message = null;
    AQjmsConnection jms_conn  = null;

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveSignature-2",
                            "entry" );

    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.receiveSignature-2",
                            "timeout: " + time_out );

    // Same checks and navigation handling as receiveNoData.
    checkClosed("receiveSignature");

    jms_conn = this.jms_sess.getJmsConnection();

    if (!jms_conn.isStarted())
      AQjmsError.throwEx( 113 );

    jms_sess.checkForGlobalTxn();

    int navigation_mode;

    if (first_receive)
    {
        navigation_mode = 1;
        first_receive = false;
    }
    else
      navigation_mode = this.navig_mode;

   if (!lockReceive("receiveSignature", time_out))
      return(null);

    try
    {
      // Mode 5, with the same consumer-name rule as receiveNoData; returns what dequeue builds, or
      // null.
      if( this.dest_type == 10) {
        ret_message =
              dequeue( this.cons_dest, time_out, null, navigation_mode,
                                         5, null, false );
      }
      else if (this.dest_type == 20) {
        ret_message =
                dequeue( this.cons_dest, time_out, this.cons_name,
                                         navigation_mode, 5, null, false );
      }
    }
    finally
    {
      unlock("receiveSignature");
    }

    AQjmsOracleDebug.trace( 4, 
                            "AQjmsConsumer.receiveSignature-2", 
                            "exit" );

    return( ret_message );
  }

  /**
   * Affects messages built after this call.
   */
  public void setXmlReceive(boolean xml_receive) {
    this.xml_receive = xml_receive;
  }


 // Browse a message; 'locked' selects the locked browse dequeue mode
 public Message browse(long timeout, boolean locked) throws JMSException 
 {
    if (timeout == 0)
    {
      // JMS spec requires that 0 be interpreted as "forever"
      // But in AQ, -1 means forever and 0 means don't wait.
      timeout  = -1;
    }
    // browse rewrites deq_mode for good: locked gives 2, otherwise 1, and later receive calls keep
    // that mode until another browse call changes it.
    if(locked)
	this.deq_mode = 2;
    else
	this.deq_mode = 1;
    
    // Goes through receiveFromAQ, so lockReceive, navigation and path choice apply as for receive.
    return receiveFromAQ( timeout );
 }

 public Message browseNoWait(boolean locked) throws JMSException 
 {
    if(locked)
	this.deq_mode = 2;
    else
	this.deq_mode = 1;
    
    // 0 reaches AQ unchanged: no wait.
    return receiveFromAQ( 0 );
 }

 void restart() {
   // The next receive will use navigation 1 again.
   first_receive = true;
 }

 public void finalize() {
    // Only traces; nothing is released here.
    AQjmsOracleDebug.println("AQjmsConsumer.finalize");
 }


/**
 * Runs the native dequeue while holding the monitor of the connection returned by _getPC, so
 * concurrent calls through this method on the same underlying connection run one at a time.
 */
private AQjmsMessage syncedOCIDeq(
    String qname, String consname, int mtype,boolean gen_pload,
                   int nav_mode, int deq_mode,
                   String corr_id, String deq_cond, byte[] deq_msg_id,
                   int visib, int deliveryMode,
                   long wait_time, boolean xml_recv,
                   long[] ocihandles, long context, String transformation,
                   AQjmsSession s)
   throws Exception {

     AQjmsOracleDebug.trace(
                     5,
		     "AQjmsConsumer.syncedOCIDeq",
		     "Calling Native Deq-2");

       AQjmsOracleDebug.println( "Context: " + context);
       AQjmsOracleDebug.trace(
		     5,
		     "AQjmsConsumer.syncedOCIDeq",
		     "msg_dequeue_mode: " + deq_mode);
       AQjmsOracleDebug.trace(
		     5,
		     "AQjmsConsumer.syncedOCIDeq",
		     "consumer_name: " + consname);

     // Native dequeue is serialized on the physical connection
     AQjmsSession aqsess = jms_sess;

     AQjmsMessage retmsg = null;
     AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "ENTRY");

     try {
       Connection db_conn = aqsess.getDBConnection();
       // When _getPC returns null, a closed logical connection is error 112 and an open one
       // dequeues without synchronization.
       Connection pconn = ((OracleConnection) db_conn)._getPC();
       if (pconn == null) {
         if (db_conn.isClosed()) {
           AQjmsOracleDebug.trace(1, "AQjmsConsumer.syncedOCIDeq", "WARNING!!: Physical connection is null");
           AQjmsError.throwEx( 112, "db connection is closed" );
         }
         else {
           return (retmsg = ocideq(qname, consname, mtype,gen_pload, nav_mode, deq_mode,
		     corr_id, deq_cond, deq_msg_id,
		     visib, deliveryMode,
		     wait_time, xml_recv, ocihandles, context, transformation, s));
         }
       }
       else {
         synchronized(pconn) {
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "in connection sync block, conn= "+db_conn+", pc-conn="+pconn);
           // A connection found closed once the lock is held gives null, which dequeue reports as
           // error 122.
           if (! pconn.isClosed()) {
                  return (retmsg = ocideq(qname, consname, mtype, gen_pload, nav_mode, deq_mode,
		       corr_id, deq_cond, deq_msg_id,
		       visib, deliveryMode,
		       wait_time, xml_recv, ocihandles, context, transformation, s));
             }
           else
             return null;
         }
       }
     }
     catch (javax.jms.IllegalStateException jsex) {
       // This is harmless
     }
     finally {
       AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "EXIT: retmsg="+retmsg);
     }
     // Reached only after a swallowed IllegalStateException; retmsg is still null then.
     return retmsg;
 }

//-------------------- Bulk Receive functions 

  public Message[] bulkReceive(int batchsize) throws JMSException {
     // wait forever
     return bulkReceiveFromAQ(-1,batchsize,null);
  }

  /**
   * Unlike the single receives, a timeout of 0 is not turned into -1, so 0 here means no wait.
   */
  public Message[] bulkReceive(int batchsize,long timeout) throws JMSException {
     // wait with timeout
     return bulkReceiveFromAQ(timeout,batchsize,null);
  }

  public Message[] bulkReceiveNoWait(int batchsize) throws JMSException {
    // no wait
     return bulkReceiveFromAQ(0,batchsize,null);
  }

  /**
   * Returns null when the connection is not started, when lockReceive fails, when the consumer is
   * found closed after an attempt, or when nothing is dequeued; the dequeue mode is the consumer's
   * deq_mode.
   */
  Message[] bulkReceiveFromAQ( long timeout, int batchsize, AQjmsSignature sig )
    throws JMSException
  {
    Message[]       ret_messages = null;
    AQjmsConnection jms_conn  = null;

    AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.batchReceivefromAQ",
                            "entry" );

    checkClosed("bulkReceiveFromAQ");

    jms_conn = this.jms_sess.getJmsConnection();

    // A stopped connection gives null, not error 113 as in receiveNoData.
    if (!jms_conn.isStarted())
      return null;

    // A session listener still excludes direct receives (error 198).
    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx( 198 );

    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.batchReceiveFromAQ",
                            "timeout(millisecs): " + timeout );

    jms_sess.checkForGlobalTxn();

    int navigation_mode;

    // Navigation is chosen before the lock, as in receiveNoData.
    if (first_receive)
    {
      navigation_mode = 1;
      first_receive = false;
    }
    else
      navigation_mode = this.navig_mode;

    if (!lockReceive("batchReceiveFromAQ(sig)", timeout))
      return(null);

    try
    {
	// Same consumer-name rule as the other receives; any other dest_type dequeues nothing and
	// returns null.
	if( this.dest_type == 10)
	    ret_messages = bulkDequeue( this.cons_dest, timeout,batchsize, null,
				    navigation_mode,this.deq_mode,
				    sig,
				    false);
      else if (this.dest_type == 20) {
	ret_messages =
	  bulkDequeue( this.cons_dest, timeout, batchsize, this.cons_name,
		   navigation_mode, this.deq_mode, sig, false);
      }
    }
    finally
    {
      unlock("bulkReceiveFromAQ(sig)");
    }
    
    AQjmsOracleDebug.trace( 4, "AQjmsConsumer.receive-2", "exit" );

    return( ret_messages );
  }

  // Array dequeue through the PL/SQL array dequeue statement
  Message[]  bulkDequeue( AQjmsDestination destq,
                          long timeout, 
			  int batchsize,
			  String consumer_name,
			  int navigation_mode,
			  int msg_dequeue_mode,
			  AQjmsSignature sig,
			  boolean in_listener )

    throws JMSException {

    // Dequeues up to batchsize messages in one call of the session's array dequeue statement for
    // the payload type and builds one JMS message per returned element. Only the six JMS payload
    // types are supported (error 127 otherwise, rewrapped as 120). The consumer's fixed visibility
    // is always used, and no delivery mode is bound.
    int             num_dequeued   = 0;
    Connection         db_conn  = null;
    AQjmsConnection    jms_conn = null;

    String     q_name      = "";
    ResultSet  deq_rset    = null;

    AQjmsGenMessages_C gen_msgs_c     = null;
    AQjmsGenMessage_C[] gen_msgs       = null;

    AQjmsTextMessages_C text_msgs_c     = null;
    AQjmsTextMessage_C[] text_msgs       = null;

    AQjmsBytesMessages_C bytes_msgs_c    = null;
    AQjmsBytesMessage_C[] bytes_msgs      = null;

    AQjmsMapMessages_C  map_msgs_c      = null;
    AQjmsMapMessage_C[]    map_msgs        = null;

    AQjmsObjectMessages_C obj_msgs_c      = null;
    AQjmsObjectMessage_C[] obj_msgs        = null;

    AQjmsStreamMessages_C stream_msgs_c    = null;
    AQjmsStreamMessage_C[] stream_msgs      = null;
    
    Message[]   messages     = null;

    AQjmsMessageProperty[] msgprops          = null;
    
    AQjmsPropertyList  prop_list   = null;
    AQjmsMessageHeaderExt header_ext   = null;
    Hashtable          props_ht    = null;
    Map                map         = null;

    byte[][]          msgids = null;
    byte[]             sel_msg_id  = null;
    String             sel_deq_cnd = null;
    String             sel_corr_id = null;

    Timestamp          etime        = null;
    int                msg_delay    = 0;
    int                interval        = 0;
    long               iterations      = 1;
    long               last_interval   = 0;
    int                idx             = 0;
    boolean            retry           = false;
    long               sec_timeout     = 0;
    long               exp_time        = 0;
    int                attempts        = 0;

    Object              anyd_msg       = null;
    boolean             anyd_jms       = false;
     
    AQjmsMessageProperties msgprops_c       = null;
    ARRAY msgids_array                   = null;

    AQjmsOracleDebug.trace( 4,
                            "AQjmsConsumer.bulkDequeue",
                            "entry");

    // Timeout rounding and slicing match dequeue: 2500 ms becomes 3 s, and with interval 5 a 12 s
    // wait becomes slices of 5, 5 and 2.
    checkClosed( "bulkDequeue" );

    // Convert timeout to seconds
    if (timeout >= 0)
      sec_timeout = (timeout + 999L) / 1000L;
    else
      sec_timeout = -1;

    interval = jms_sess.getCloseCheckInterval();
    AQjmsOracleDebug.trace( 5,
                            "AQjmsConsumer.bulkDequeue",
                            "sec_timeout: " + sec_timeout +
                            "  close_check_interval: " + interval);

    if (sec_timeout > interval) { // need to iterate
      iterations = sec_timeout/interval;
      last_interval = sec_timeout % interval;
      if(last_interval > 0)
	iterations++;
      else
	last_interval = interval;
    }
    else { // time is very short
      
      iterations = 1;
      last_interval = sec_timeout;
      
    }

    AQjmsOracleDebug.println(
			     "Timeout: " + sec_timeout +
			     " Iterations: " + iterations +
			     " Interval: " + interval + 
			     " Last_interval: " + last_interval);


    if (destq == null || destq.getCompleteName() == null )
      AQjmsError.throwEx( 200 );


    jms_conn = this.jms_sess.getJmsConnection();
    
    try
    {
      // get db_conn from the session so that the session's type map is used
      db_conn  = this.jms_sess.getDBConnection();
      map = db_conn.getTypeMap();
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx( 112, ex );
    }
      
    AQjmsOracleDebug.trace( 5, 
                            "AQjmsConsumer.bulkDequeue",
                            "After getDbConnection" );
      
    //--------------------------------------------------------
    // Set up type map so that we can deq msg using the correct type
    //--------------------------------------------------------

    try
    {
      // The type map gets the agent, signature, recipients, property and all JMS payload classes;
      // any class that fails to load is error 146.
      map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      map.put("SYS.AQ$_SIG_PROP", Class.forName("oracle.jms.AQjmsSignature"));
      map.put("SYS.AQ$_RECIPIENTS", Class.forName("oracle.jms.AQjmsRecipients"));
      map.put("SYS.AQ$_JMS_MESSAGE_PROPERTY", Class.forName("oracle.jms.AQjmsMessageProperty"));
      map.put("SYS.AQ$_JMS_TEXT_MESSAGE", Class.forName("oracle.jms.AQjmsTextMessage_C"));
      map.put("SYS.AQ$_JMS_BYTES_MESSAGE", Class.forName("oracle.jms.AQjmsBytesMessage_C"));
      map.put("SYS.AQ$_JMS_STREAM_MESSAGE", Class.forName("oracle.jms.AQjmsStreamMessage_C"));
      map.put("SYS.AQ$_JMS_MAP_MESSAGE", Class.forName("oracle.jms.AQjmsMapMessage_C"));
      map.put("SYS.AQ$_JMS_OBJECT_MESSAGE", Class.forName("oracle.jms.AQjmsObjectMessage_C"));
      map.put("SYS.AQ$_JMS_MESSAGE", Class.forName("oracle.jms.AQjmsGenMessage_C"));
    }
    catch(Exception ex)
    {
      AQjmsError.throwEx( 146 );
    }

    //--------------------------------------------------------
    // Determine the payload type of the queue
    //--------------------------------------------------------  

    try
    {
      String p_data_type;

      if ( transfxm == null )
	p_data_type =  destq.getAdtType();
      else
	p_data_type =  AQjmsUtil.getTransType(
					      jms_sess.getDBConnection(),
					      destq, transfxm ).getDestType();
      
      q_name = destq.getCompleteName();

      AQjmsOracleDebug.trace( 5,
			      "AQjmsConsumer.bulkDequeue",
			      "q_name: " + q_name + "  p_data_type: " + p_data_type );

      // Selector values are extracted as in dequeue.
      if(selector != null)
	  {
	      
	      AQjmsOracleDebug.println( "AQjmsConsumer selector: " + selector );
	      
	      if(selector.getSelectorType() == 30) {
		  sel_msg_id = selector.getSelectorMessageId();
		  AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " + RepConversion.bArray2String(selector.getSelectorMessageId())); 
	      }
	      else if( selector.getSelectorType() == 20) {
		  sel_corr_id = selector.getSelectorCorrelationId();
 		  AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " + sel_corr_id); 
	      }
	      else if(selector.getSelectorType() == 50) {
		  sel_deq_cnd = selector.getRule();
		  AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " +sel_deq_cnd );
	      }
	  }// selector!=null
	  // this dequeue always goes through the PL/SQL statement
	  AQjmsOracleDebug.trace(
			   5,
			   "AQjmsConsumer.bulkDequeue",
			   "use_ociaq_lib = false" );
	  // Statement chosen by payload type. Inputs: 1 queue, 2 batch size, 3 consumer, 4 dequeue
	  // mode, 5 navigation, 6 visibility, 7 wait seconds, 8 correlation, 9 condition, 10
	  // signature, 11 transformation; outputs: 12 properties array, 13 payload array, 14 message
	  // ids, 15 count.
	  deq_stmt = jms_sess.getArrayDequeueStmt(p_data_type);

	  // setString deqstmt
	  deq_stmt.setString(1, q_name);
	  deq_stmt.setObject(2,batchsize,OracleTypes.INTEGER);
	  deq_stmt.setString(3, consumer_name);
	  
	  AQjmsOracleDebug.trace( 5, 
				  "AQjmsConsumer.bulkDequeue",
				  "consumer_name: " + consumer_name );
	  
	  // Correlation selectors bind 8, rule selectors bind 9, and every other case leaves both
	  // null.
	  if(selector != null){
	      AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector );
	      
	      if(selector.getSelectorType() == 20){
		  deq_stmt.setString( 8, sel_corr_id );
		  deq_stmt.setString( 9, null );
		  AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + sel_corr_id); 
	      }
	      else if(selector.getSelectorType() == 50){
		  deq_stmt.setString( 8, null );
		  deq_stmt.setString( 9, sel_deq_cnd );
		  AQjmsOracleDebug.println("AQjmsConsumer selector-condition: "  + sel_deq_cnd );
	      }
	      else {
		  deq_stmt.setString( 8, null );
		  deq_stmt.setString( 9, null );
	      }
	  }else {
	      deq_stmt.setString( 8, null );
	      deq_stmt.setString( 9, null );
	  }
	  deq_stmt.setObject( 4, msg_dequeue_mode, OracleTypes.INTEGER );
	  deq_stmt.setObject( 5, navigation_mode, OracleTypes.INTEGER );
	  // Visibility comes from the consumer field, not from a parameter of this method.
	  deq_stmt.setObject( 6, visibility, OracleTypes.INTEGER );
	  
	  AQjmsOracleDebug.trace( 5, 
				  "AQjmsConsumer.bulkDequeue",
				  "dq_mode: " + msg_dequeue_mode + "navig: " + navigation_mode +
				  "visibility: " + visibility);


	  deq_stmt.registerOutParameter( 12, OracleTypes.ARRAY, "SYS.AQ$_JMS_MESSAGE_PROPERTIES" );

	  // The payload array type at 13 follows the payload type; e.g. SYS.AQ$_JMS_TEXT_MESSAGE uses
	  // SYS.AQ$_JMS_TEXT_MESSAGES.
	  if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_MESSAGES" );
	  else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_TEXT_MESSAGES" );
	  else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_BYTES_MESSAGES" );
	  else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_STREAM_MESSAGES" );
	  else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_MAP_MESSAGES" );
	  else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))                 
	      deq_stmt.registerOutParameter( 13, OracleTypes.ARRAY, "SYS.AQ$_JMS_OBJECT_MESSAGES" );	  
	  else	    
	      AQjmsError.throwInvalidDestEx(
					    127);
	  deq_stmt.registerOutParameter( 14, OracleTypes.ARRAY, "SYS.AQ$_JMS_ARRAY_MSGIDS" );	  
	  deq_stmt.registerOutParameter( 15, OracleTypes.INTEGER );
	 
	  // The signature at 10 is bound for every session, unlike the single dequeue, and is a null
	  // SYS.AQ$_SIG_PROP when absent.
	  if(sig != null)
	      deq_stmt.setORAData(10, sig );
	  else
	    deq_stmt.setNull(10, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");
	  
	  deq_stmt.setString(11, transfxm);

      // forever
      if(sec_timeout == -1) {
	// Unbounded wait: each attempt binds the full interval at 7; retryable codes repeat the
	// attempt and other SQL errors go to the outer handler.
	for (;;) {

	  retry = false;

	  try
          {
 	    // wt_time is the same every time
	    long wt_time = interval;
	    AQjmsOracleDebug.println(
        "AQjmsConsumer.bulkDequeue: wt_time: " + wt_time);
            deq_stmt.setLong( 7,wt_time);
	    deq_rset = executeDequeueSqlCheck25242(5);
          }
          catch ( SQLException sql_ex )
          {
	    AQjmsOracleDebug.println( "SQL excpetion-1:" + sql_ex.getErrorCode() );
            if ((sql_ex.getErrorCode() == 25228) ||
                (sql_ex.getErrorCode() == 25263) )
            {
              retry = true;
              try{
                if (deq_rset != null)
                  deq_rset.close();
              }
              catch(Exception clex) {  }
            }
            else
            {
              AQjmsOracleDebug.traceEx(
                                    3,
	                "AQjmsConsumer.bulkDequeue-sqlex",
				sql_ex);

              throw sql_ex;
            }
          }

          AQjmsOracleDebug.println(
	     "Checking if session is closed: retry: " + retry );

          // The closed check runs after every attempt, a successful one included, and then returns
          // null; the statement is destroyed unless cached.
          if (this.isClosed())
          {
	    AQjmsOracleDebug.println( "Session closed: return" );
              if (!jms_sess.isDeqStmtCachingEnabled())
                if (deq_stmt != null)
                  jms_sess.destroyStmt(deq_stmt);

            return null;
          }

	  if (!retry)
            break;

	  Thread.yield();
	}
      }
      else {
	// Bounded wait: parameter 7 is the interval, or last_interval on the last slice; a retryable
	// code on the last slice is rethrown and becomes a null result outside mode 4.
	for(idx = 0; idx < iterations; idx++) {
	  
	  retry = false;
	  
	  try {
	    long wt_time = interval;
	    // For last time it is the last interval
	    if(idx == (iterations-1)) 
	      wt_time = last_interval;

	    AQjmsOracleDebug.println("AQjmsConsumer.bulkDequeue: wt_time: " +
                              wt_time);
	    deq_stmt.setLong( 7, wt_time );

            deq_rset = executeDequeueSqlCheck25242(5);
	  }
	  catch ( SQLException sql_ex ) {
	    AQjmsOracleDebug.println( "SQL excpetion-2:" + sql_ex.getErrorCode() );
	    if ((idx < (iterations-1)) &&
		((sql_ex.getErrorCode() == 25228) || (sql_ex.getErrorCode() == 25263) ))
	    {
	      retry = true;
	      try{
		if (deq_rset != null)
		  deq_rset.close();
	      }
	      catch(Exception clex) {  }
	    }
	    else {
	      throw sql_ex;
	    }
          }

          AQjmsOracleDebug.println(
	      "Checking if session is closed: retry: " + retry );

          if (this.isClosed())
          {
		AQjmsOracleDebug.println( "Session closed: return" );
              if (!jms_sess.isDeqStmtCachingEnabled())
                if (deq_stmt != null)
                  jms_sess.destroyStmt(deq_stmt);

		return null;
	  }

	  if (!retry)
            break;

	  Thread.yield();
	}
      }

      // Mode 4 returns null right after the dequeue, without reading results or committing.
      if(msg_dequeue_mode == 4)
      {
	AQjmsOracleDebug.trace(
			       4,
			       "AQjmsConsumer.bulkDequeue",
			       "exit-1" );

	// clean up the statement
	if (!jms_sess.isDeqStmtCachingEnabled())
	  if (deq_stmt != null)
	    jms_sess.destroyStmt(deq_stmt);
        return null;
      }
      // Out parameter 15 holds how many messages came back; 0 leaves messages null, and the commit
      // below still runs.
      num_dequeued = deq_stmt.getInt(15);
      if(num_dequeued > 0)
	  {
	      // General payloads pick each element's class by its message type (0 text through 4
	      // object, else error 108); typed payloads build one class for all elements.
	      if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))                 
		  {
		      gen_msgs_c = (AQjmsGenMessages_C)
			  deq_stmt.getORAData(13, AQjmsGenMessages_C.getORADataFactory());
		      gen_msgs = gen_msgs_c.getArray();
		      messages = new Message[gen_msgs.length];
		      for(int i = 0 ; i < gen_msgs.length ; i++){
			  int msg_type = gen_msgs[i].getMessageType();
			  switch(msg_type)
			      {
			      case 0:
				  messages[i] = new AQjmsTextMessage( jms_sess, gen_msgs[i]);
				  break;
			      case 1:
				  messages[i] = new AQjmsBytesMessage( jms_sess, gen_msgs[i] );
				  break;
			      case 2:
				  messages[i] = new AQjmsStreamMessage( jms_sess, gen_msgs[i]);
				  break;
			      case 3:
				  messages[i] = new AQjmsMapMessage( jms_sess, gen_msgs[i]);
				  break;
			      case 4:
				  messages[i] = new AQjmsObjectMessage( jms_sess, gen_msgs[i]);
				  break;
			      default:
				  AQjmsError.throwEx(
						     108,
						     "The message_type within aq$_jms_message ADT "+
						     msg_type+" is not valid JMS message type");
				  break;
			      }
		      }
		      AQjmsOracleDebug.trace(
					     5,
					     "AQjmsConsumer.bulkDequeue",
					     "general payload messaeg retrieved" );
		  } // GenMessage
		else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
		    {
		    
			text_msgs_c = (AQjmsTextMessages_C)
			    deq_stmt.getORAData(13, AQjmsTextMessages_C.getORADataFactory());
			text_msgs = text_msgs_c.getArray();
			messages  = new Message[text_msgs.length];
			for(int i = 0 ; i < text_msgs.length ; i++)
			    messages[i] =  new AQjmsTextMessage( jms_sess, text_msgs[i] );
		    
			AQjmsOracleDebug.trace( 5, 
						"AQjmsConsumer.bulkDequeue",
						"text_message retrieved" );
		    } // TextMessage
		else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
		    {
			bytes_msgs_c = (AQjmsBytesMessages_C)
			    deq_stmt.getORAData(13, AQjmsBytesMessages_C.getORADataFactory());
			bytes_msgs = bytes_msgs_c.getArray();
			messages   = new Message[bytes_msgs.length];
			for(int i  = 0; i < bytes_msgs.length; i++)
			    messages[i] = new AQjmsBytesMessage( jms_sess, bytes_msgs[i]);
		    
			AQjmsOracleDebug.trace( 5, 
						"AQjmsConsumer.bulkDequeue",
						"bytes_message retrieved" );
		    
		    }
		else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
		    {
			map_msgs_c = (AQjmsMapMessages_C)
			    deq_stmt.getORAData(13,AQjmsMapMessages_C.getORADataFactory());
			map_msgs = map_msgs_c.getArray();
			messages   = new Message[map_msgs.length];	    
			for(int i = 0; i < map_msgs.length ; i++)
			    messages[i] = new AQjmsMapMessage( jms_sess, map_msgs[i]);
		    
			AQjmsOracleDebug.trace( 5, 
						"AQjmsConsumer.bulkDequeue",
						"map_message retrieved" );
		    }
		else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
		    {
			obj_msgs_c = (AQjmsObjectMessages_C)
			    deq_stmt.getORAData(13, AQjmsObjectMessages_C.getORADataFactory());
			obj_msgs = obj_msgs_c.getArray();
			messages = new Message[obj_msgs.length];
			for(int i =0; i < obj_msgs.length ; i ++)
			    messages[i] = new AQjmsObjectMessage( jms_sess, obj_msgs[i],xml_receive);
			
			AQjmsOracleDebug.trace( 5, 
						"AQjmsConsumer.bulkDequeue",
						"object_message retrieved" );
		    }
		else if(p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
		    {
			stream_msgs_c = (AQjmsStreamMessages_C)
			    deq_stmt.getORAData(13, AQjmsStreamMessages_C.getORADataFactory());
			stream_msgs  = stream_msgs_c.getArray();
			messages     = new Message[stream_msgs.length];
			for(int i = 0 ; i < stream_msgs.length ; i++)
			    messages[i]=  new AQjmsStreamMessage( jms_sess, stream_msgs[i]);
			
			AQjmsOracleDebug.trace( 5, 
						"AQjmsConsumer.bulkDequeue",
						"stream_message retrieved" );
		    }
		else
		    AQjmsError.throwInvalidDestEx(
						  127);
		// The properties array (12) and the message ids (14) are indexed in step with the payload
		// array: element i of each describes message i.
		msgprops_c = (AQjmsMessageProperties)
		    deq_stmt.getORAData(12, AQjmsMessageProperties.getORADataFactory());
		msgprops = msgprops_c.getArray();
		
	    msgids_array = deq_stmt.getARRAY(14);
	    if(msgids_array != null)
		msgids = (byte[][])msgids_array.getArray();
	    
		int i = 0;
		
		// Set the headers of each message from its message properties
		for(i = 0; i < messages.length; i++) {

		  // Per-message headers are filled as in dequeue: enqueue time, state, id, correlation,
		  // priority, delay, expiration, attempts, exception queue, sender, original id and
		  // signature.
		  etime    = msgprops[i].getEnqueueTime();
		  
		  long secs = etime.getTime();
		  ((AQjmsMessage)messages[i]).setEnqueueTime(secs);
		  AQjmsOracleDebug.trace(  5, 
			  "AQjmsConsumer.bulkDequeue",
			  "set AQ enqueue_time as " + secs); 
		  ((AQjmsMessage)messages[i]).setMessageState(msgprops[i].getState());

		  ((AQjmsMessage)messages[i]).setJMSMessageID(msgids[i]);

		  messages[i].setJMSCorrelationID(msgprops[i].getCorrelation());
		  messages[i].setJMSPriority(msgprops[i].getPriority());

		  AQjmsOracleDebug.trace( 5,
					  "AQjmsConsumer.bulkDequeue",
					  "msg_id: " + 
				  (messages[i]).getJMSMessageID() +
					  " corrid: " + msgprops[i].getCorrelation() +
					  " priority: " + msgprops[i].getPriority() );
		  
		  ((AQjmsMessage)messages[i]).setDelay(msgprops[i].getDelay());
		  AQjmsOracleDebug.trace( 5, 
		                          "AQjmsConsumer.bulkDequeue",
		                          "msg_delay(secs): " + msg_delay );

		  messages[i].setJMSExpiration(msgprops[i].getExpiration().longValue());

		  AQjmsOracleDebug.trace( 5,
					  "AQjmsConsumer.bulkDequeue",
					  "exptime(secs): " + exp_time );

		  ((AQjmsMessage)messages[i]).setAttempts(msgprops[i].getAttempts());
		  
		  AQjmsOracleDebug.trace( 5,
					  "AQjmsConsumer.bulkDequeue",
					  "attempts: " + msgprops[i].getAttempts().intValue() );
		  // attempts is refreshed for each message before JMSRedelivered is set from it below.
		  attempts = msgprops[i].getAttempts().intValue();
		  
		  ((AQjmsMessage)messages[i]).setExceptionQueue(msgprops[i].getExceptionQueue());

		  AQjmsOracleDebug.trace( 5,
					  "AQjmsConsumer.bulkDequeue",
					  "excp_q: " + msgprops[i].getExceptionQueue() );
		  
		  
		  ((AQjmsMessage)messages[i]).setSenderID(msgprops[i].getSenderId());
	      AQjmsOracleDebug.trace( 5, 
	                          "AQjmsConsumer.bulkDequeue",
				  "Sender" + msgprops[i].getSenderId() );
		  ((AQjmsMessage)messages[i]).setOriginalMessageId(msgprops[i].getOriginalMsgid());

		  ((AQjmsMessage)messages[i]).setSignature(msgprops[i].getSignature());
		  
		  // Convert the priority for JMS compliant sessions
		  if(((AQjmsMessage)messages[i]).isJMSBody() && jms_sess.getCompliant())
		      messages[i].setJMSPriority(AQjmsMessage.toJMSPriority(messages[i].getJMSPriority()));
		  
		  // When the consumer has no custom factory, each message's property list becomes its
		  // properties table, empty if there is none.
		  if((cd_factory == null && od_factory == null && anyd_msg == null) || anyd_jms)
		      {
			  // Get MessagePropertyList and convert it to local hash table
			  header_ext = ((AQjmsMessage)messages[i]).getMessageHeaderExt();
			  prop_list = header_ext.getProperties();
			  if (prop_list == null)
			      props_ht = new Hashtable();
			  else
			      props_ht =
				  AQjmsMessage.convertPropertyListToHashtable(prop_list);
			  
			  ((AQjmsMessage)messages[i]).setPropertiesHashtable(props_ht);
		      }
		  // Header-only and delivery-mode properties are handled as in dequeue.
		  if (props_ht != null  &&  props_ht.get("JMS_OracleHeaderOnly") != null){
		      AQjmsOracleDebug.trace( 5, 
		                          "AQjmsConsumer.bulkDequeue",
		                          " Header only, Copying to generic msg");
		      // Copy to generic message
		      messages[i] = new AQjmsMessage((AQjmsMessage)messages[i]);
		      ((AQjmsMessage)messages[i]).setHeaderOnly();
		  }

		  if (props_ht != null  &&  props_ht.get("JMS_OracleDeliveryMode") != null)
		      messages[i].setJMSDeliveryMode(Integer.parseInt(messages[i].getStringProperty("JMS_OracleDeliveryMode")));
		  // Expiration becomes absolute as in dequeue, e.g. 30 with timestamp 1,000,000 gives
		  // 1,030,000.
		  if (messages[i].getJMSExpiration() <= 0)
		      messages[i].setJMSExpiration(0);
		  else
		    messages[i].setJMSExpiration(messages[i].getJMSExpiration() * 1000L + messages[i].getJMSTimestamp());

		  Date recv_time = new java.util.Date();
		  ((AQjmsMessage)messages[i]).setReceiveTime(recv_time.getTime());

		  if (attempts > 0)
		      messages[i].setJMSRedelivered(true);
		  else
		    messages[i].setJMSRedelivered(false);
		  AQjmsOracleDebug.trace( 5,  "AQjmsConsumer.bulkDequeue","recv_time: " + recv_time );
		  ((AQjmsMessage)messages[i]).setPropReadOnly(true);
		  ((AQjmsMessage)messages[i]).setAccessMode(0);
		  // Destination set last; properties are read-only from here.
		  messages[i].setJMSDestination(destq);
		  
		  
		}// end of for loop over the dequeued messages
	    }
	// One commit for the whole batch under AUTO or DUPS_OK acknowledgement, skipped in a listener.
	if(!in_listener) 
	    doCommit(jms_sess);
	    
      if (!jms_sess.isDeqStmtCachingEnabled())
        if (deq_stmt != null)
          jms_sess.destroyStmt(deq_stmt);
    }// end try
    catch (SQLException sql_ex)
    {
      // As in dequeue, the statement is destroyed and codes 25228 and 25263 outside mode 4 give
      // null; code 1013 is not singled out here, so it becomes error 120 like the rest.
      jms_sess.destroyStmt(deq_stmt);
      if (((sql_ex.getErrorCode() == 25228) || 
          (sql_ex.getErrorCode() == 25263) ) &&
	  (msg_dequeue_mode != 4))
      {
        // not a dequeue_no_data case
        messages = null;
      }
      else
      {
        AQjmsError.throwEx( 120, sql_ex);
      }
    }

    catch (Exception ex3)
    {
      // Other failures, including errors 108 and 127, become error 120.
      jms_sess.destroyStmt(deq_stmt);
      AQjmsOracleDebug.traceEx( 3, "AQjmsConsumer.bulkDequeue-ex3", ex3);
      AQjmsError.throwEx( 120, ex3 );
    }


	AQjmsOracleDebug.trace( 4,
		                    "AQjmsConsumer.bulkDequeue",
				    "exit-2" );

	// Null when nothing came back; otherwise one message per dequeued element.
	return(messages);

    }

}
