/*
 * Receives messages for one queue receiver or topic subscriber by dequeuing from the database and
 * turning each payload into a JMS message object. The public receive and browse methods normalise
 * the timeout, check the session state and take the lock from lockReceive. They then use either
 * the JDBC AQ API on the thin driver (jdbcDequeue) or dequeue, which calls the native OCI dequeue
 * or a callable statement from the session; bulkDequeue uses an array form of that statement. Each
 * path waits in slices of the session's close-check interval so a closed consumer stops waiting,
 * and retries once from the first message when error 25242 occurs in a global transaction. The
 * paths then fill in header fields, properties, absolute expiration and the redelivered flag, and
 * call doCommit unless the caller passes noCommit. The shared state is first_receive, which makes
 * the first dequeue navigate with 1, and deq_stmt, which holds the statement for the dequeue in
 * progress.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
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

//
// AQjmsConsumer class
//

/**
   *
   * The <code>AQjmsConsumer</code> interface allows a client to
   * receive messages from a queue or subscribe to messages published
   * to a topic. The methods <code>receive</code>
   * or <code>bufferReceive</code> are called to 
   * receive a message from the queue.
   * <p> A consumer can filter its messages based on a selector,
   * which is stored as an <code>oracle.jms.AQjmsSelector</code>.
   */
public class AQjmsConsumer extends AQjmsObject
       implements AQjmsQueueReceiver, AQjmsTopicSubscriber, AQjmsTopicReceiver
{
  /**
   * The owning session, which supplies the database connection, the dequeue statements, the type
   * map and the acknowledge mode. closeConsumerResources sets it to null, so no dequeue path may
   * run after close.
   */
  AQjmsSession jms_sess;
  /**
   * Filter applied at dequeue time. Its type picks the filter: 30 passes a message id, 20 a
   * correlation id and 50 a rule condition, and any other type adds no filter. purgeSeen replaces
   * it for the length of its loop and then puts it back.
   */
  AQjmsSelector selector;
  /**
   * Destination read by every dequeue. The constructor casts the argument, so a Destination that
   * is not an AQjmsDestination fails there with a ClassCastException.
   */
  AQjmsDestination cons_dest;
  /**
   * With 10, getQueue returns the destination, and receiveNoData, receiveSignature and
   * bulkReceiveFromAQ dequeue with no consumer name. With 20, a consumer name is required and
   * getTopic returns the destination. With any other value those three methods dequeue nothing.
   */
  int dest_type;
  /**
   * The constructor accepts only 1 through 5. browse and browseNoWait overwrite it with 2 when
   * locking and 1 otherwise, and the new value stays for later receives. purgeSeen sets it to 3
   * only while its loop runs.
   */
  int deq_mode;
  /**
   * Navigation used by every receive after the first one. setNavigationMode accepts only 1, 2 and
   * 3.
   */
  int navig_mode;
  /**
   * Set to 2 in the constructor and not changed afterwards. The plain receives pass it on, while
   * the buffered receives pass 1 instead. Visibility 1 is the only value that lets a delivery mode
   * other than 1 reach the dequeue.
   */
  int visibility;                      // dequeue visibility mode
  String cons_name;                    // string to store consumer name
  /**
   * True until a receive starts, so the first dequeue navigates with 1, which the retry code
   * treats as starting from the first message. restart sets it back to true, so the next receive
   * starts over.
   */
  volatile boolean first_receive;
  /**
   * Returned by getNoLocal; no dequeue path in this class reads it.
   */
  boolean nolocal;                     // nolocal flag (= true => block
                                       // local messages)
  boolean xml_receive;

  /**
   * Set only when the destination payload is neither one of the six JMS types nor ANYDATA, and
   * then exactly one of the pair is non-null. dequeue uses it to build AQjmsAdtMessage objects,
   * and any non-null factory keeps dequeue off the native route.
   */
  CustomDatumFactory cd_factory;
  ORADataFactory od_factory;

  /**
   * Statement taken from the session for the dequeue in progress and shared with
   * executeDequeueSqlCheck25242. dequeue and bulkDequeue destroy it after use when statement
   * caching is off, and on every error path.
   */
  private OracleCallableStatement deq_stmt;

  /**
   * Transformation applied on dequeue. When set, the payload type comes from the transformation's
   * destination type rather than the destination's ADT. That type picks the message factory in
   * every dequeue path and decides the XMLType test in returnXMLType.
   */
  private String transfxm;
  /**
   * Read once from the connection at construction. closeConsumerResources uses this copy, paired
   * with cons_name, as the key for deactivating the subscriber.
   */
  private String client_id;

  /**
   * When false, getMessageSelector and getNoLocal raise error 233 and close skips subscriber
   * deactivation. Only the ten-argument constructor sets it.
   */
  private boolean hasInfo = true;

  /**
   * Read through isDurable during close; it stays true unless setDurable(false) is called.
   */
  private boolean durable = true;

  /**
   * Forwards to the full constructor with no selector, no transformation and noLocal false.
   */
  AQjmsConsumer(AQjmsSession session,
                                       Destination dest, 
                                       int dest_type,
                                       int deq_mode,
                                       String consumer_name,
                                       Object factory)
         throws JMSException
  {
      this(session, dest, dest_type, deq_mode, consumer_name, factory, null, null, false);
  }
  
  /**
   * Forwards to the full constructor with noLocal false.
   */
  AQjmsConsumer(AQjmsSession session,
                                       Destination dest, 
                                       int dest_type,
                                       int deq_mode,
                                       String consumer_name,
                                       Object factory,
                                       AQjmsSelector selector,
                                       String transformation)
         throws JMSException
  {
      this(session, dest, dest_type, deq_mode, consumer_name, factory,
        selector, transformation, false);
  }  

  /**
   * Validates the arguments against the destination's payload type, stores them, and attaches the
   * consumer to its session. Every check runs before session.attach, so a consumer rejected by a
   * check is never attached and never counted on a temporary destination.
   */
  AQjmsConsumer(AQjmsSession    session,
                                       Destination     dest, 
                                       int             dest_type,
                                       int             deq_mode,
                                       String          consumer_name,
                                       Object          factory,
                                       AQjmsSelector   selector,
                                       String          transformation,
                                       boolean         noLocal)
          throws JMSException
  {
     super("MessageConsumer", session);

     String           p_type = null;
    
     AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "entry");

     // A null destination is reported as error 200 before any method is called on it.
     if(dest == null)
       AQjmsError.throwEx(200);
   
     jms_sess = session;
     cons_dest = (AQjmsDestination) dest;
     this.dest_type = dest_type;
     this.deq_stmt = null;

// check the temp destination for consumer cannot be created in
// another jms connection
    if ((dest instanceof AQjmsDestination)&&
        ((AQjmsDestination)dest).isTemp() &&
        (jms_sess.getJmsConnection()!=
           AQjmsConnection.getJmsConnection((AQjmsDestination)dest)))
      AQjmsError.throwEx(231);
      
     // Only dequeue modes 1 to 5 are accepted; any other value is reported as error 124.
     if (   deq_mode != 1
         && deq_mode != 2
         && deq_mode != 3
         && deq_mode != 4
         && deq_mode != 5)
       AQjmsError.throwEx(124);
     else
       this.deq_mode = deq_mode;
     // Every consumer starts with the process-wide navigation setting from AQjmsConstants until
     // setNavigationMode changes it.
     navig_mode = AQjmsConstants.getNavigationMode();

     visibility = 2;
     
     // A dest_type 20 consumer passes cons_name as the subscriber on every dequeue, so a null name
     // is error 116.
     if (dest_type == 20 && consumer_name == null)
         AQjmsError.throwEx(116);
     this.cons_name = consumer_name;

     AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
                            "dest_type: "+dest_type);
     AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
                            "cons_dest: "+cons_dest.getCompleteName());

     if (this.cons_name != null)
       AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
                              "consumer_name: "+this.cons_name);

     // The payload ADT decides which factory argument is legal. The six JMS message types take
     // none (error 136), and ANYDATA takes none (error 223). Any other type needs a
     // CustomDatumFactory or an ORADataFactory: null is error 137 and any other class is error
     // 222. The type name must be non-null, as equalsIgnoreCase is called on it directly.
     p_type = cons_dest.getAdtType();  

     AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
				            "p_type: "+p_type);

     //Check if known jms types

     if (!p_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") &&       
          !p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") && 
          !p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") &&
          !p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") &&  
          !p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") &&
          !p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")
         )
     { 
         if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
         {
             if(factory != null)
               AQjmsError.throwEx(223);

             // For ANYDATA destinations the five JMS message classes are added to the session's
             // type map, and convertAnydataToMessage later tests the unwrapped objects against
             // these classes. A failure while loading a class is only traced, and construction
             // continues.
             Map typemap = jms_sess.getTypeMap(); 

             try
             {
               typemap.put("SYS.AQ$_JMS_TEXT_MESSAGE",
                            Class.forName("oracle.jms.AQjmsTextMessage_C"));
               typemap.put("SYS.AQ$_JMS_BYTES_MESSAGE",
                            Class.forName("oracle.jms.AQjmsBytesMessage_C"));
               typemap.put("SYS.AQ$_JMS_STREAM_MESSAGE",
                            Class.forName("oracle.jms.AQjmsStreamMessage_C"));
               typemap.put("SYS.AQ$_JMS_MAP_MESSAGE", 
                            Class.forName("oracle.jms.AQjmsMapMessage_C"));
               typemap.put("SYS.AQ$_JMS_OBJECT_MESSAGE", 
                            Class.forName("oracle.jms.AQjmsObjectMessage_C"));
             }
             catch (Exception ce) 
             { 
                AQjmsOracleDebug.traceEx(5, "AQjmsConsumer-constructor-typemap-ex",  ce);
             }

         }
         else  
         { 
           if(factory == null)
             AQjmsError.throwEx(137);

           cd_factory = null; 
           od_factory = null; 

           if (factory instanceof CustomDatumFactory) 
             cd_factory = (CustomDatumFactory)factory;  
           else 
           if (factory instanceof ORADataFactory) 
             od_factory = (ORADataFactory)factory;
           else
             AQjmsError.throwEx(222); 
         }
     }
     else  
     {  
         if(factory != null)
           AQjmsError.throwEx(136);
         cd_factory = null; 
         od_factory = null; 
     }            

     this.selector = selector;

     if (selector != null)
       AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
                              "selector: "+selector.getSelectorString());  
     
     this.nolocal = noLocal;
     first_receive = true;
     this.transfxm = transformation;

     AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "exit");

     // The client id is fixed now; close uses this copy rather than asking the connection again.
     this.client_id = jms_sess.jms_conn.getClientIDForce();
     // Attaching registers the consumer with the session; closeConsumerResources undoes it through
     // removeConsumer.
     session.attach(this);
     // Temporary destinations count their consumers; closeConsumerResources lowers the count again
     // with removeConsForTempDest.
     if(cons_dest.isTemp())
       cons_dest.addConsForTempDest();
     
  }  

  AQjmsConsumer(AQjmsSession    sess,
                                       Destination     dest, 
                                       int             dest_type,
                                       int             deq_mode,
                                       String          cons_name,
                                       Object          factory,
                                       AQjmsSelector   selector,
                                       String          transformation,
                                       boolean         nolocal,
			      boolean		  hasInfo)
         throws JMSException
  {
     // The consumer is fully built and attached by the called constructor before hasInfo is
     // overridden, so during that constructor hasInfo is still true.
     this(sess, dest, dest_type, deq_mode, cons_name, factory,
	selector, transformation, nolocal);
     this.hasInfo = hasInfo;
  }

  /**
   * Native dequeue. Its only caller is syncedOCIDeq, which checks the connection and, when a
   * physical connection exists, holds its monitor around the call.
   */
  private native AQjmsMessage ocideq(String qname,
                                     String consumer_name,
                                     int payload_type,
                                     boolean generic_payload,
                                     int dnav, 
                                     int dmode,
                                     String corr_id,
                                     String deq_cond,
                                     byte[] msgid,
                                     int visibility,
                                     int deliveryMode, 
                                     long timeout,
                                     boolean xml_receive,
                                     long[] ocilibhdl,
                                     long ociaqctx, 
                                     String transformation, 
                                     AQjmsSession jms_sess)
          throws Exception;
  
  /**
   * Gets the message selector for this <code>AQjmsConsumer</code>
   *
   * @return the message selector for this <code>AQjmsConsumer</code>
   * @exception JMSException thrown on internal error
   */  
  public synchronized String getMessageSelector() throws JMSException
  {     
      checkClosed("getMessageSelector");
	  // A consumer built with hasInfo false raises error 233 here instead of revealing its
	  // selector.
	  if (!hasInfo) {
		  AQjmsError.throwEx(233);
	  }
      if(selector != null)
          return selector.getSelectorString();
      else
          return null;
  }

  public synchronized MessageListener getMessageListener() throws JMSException
  {      
      checkClosed("getMessageListener");

      // A listener on the whole session rules out consumer listeners, so asking for one then is
      // error 198 rather than a null result.
      if(jms_sess.getMessageListener() != null)
		  AQjmsError.throwEx(198);

      // The listener lives in the worker, so null means no worker was started or
      // setMessageListener(null) dropped it.
      if(m_lsnrWorker != null)
        return m_lsnrWorker.getMessageListener();
      else
        return null;    
  }
  
  /**
   * Dequeues with timeout 0, navigation 1 and mode 3, whatever deq_mode and navig_mode hold.
   * noCommit is true, so doCommit is skipped and committing is left to the caller. It takes no
   * receive lock and calls dequeue directly, so the JDBC AQ route is never used here.
   */
  Message receiveForListener()
      throws JMSException
      {
          Message msg = null;
	      AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveForListener", "entry");
          // ignore deq_mode, always dequeue with mode 3
          msg =  dequeue(cons_dest,0, cons_name, 
                  1, 3, 
                  null,true); 
	      AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveForListener", "exit");
          return msg;           
      }

    /**
     * Commits the session only in AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE mode, making the
     * dequeue permanent as the message is handed out. In any other acknowledge mode nothing is
     * committed here. Any failure, including one from getAcknowledgeMode, becomes error 120.
     */
    private void doCommit(AQjmsSession jms_sess)
      throws JMSException
    {
       try {
	    int amode = jms_sess.getAcknowledgeMode();
        if (amode == Session.AUTO_ACKNOWLEDGE || 
		    amode == Session.DUPS_OK_ACKNOWLEDGE)
	      {
		    jms_sess.commitNoCheck();
		    AQjmsOracleDebug.trace(3,
		               "AQjmsConsumer.doCommit",
			           "acknowledged one message received by committing the database connection");
        }
       } catch (Exception e)
         { AQjmsError.throwEx(120, e); }
    }

    
    //Implementation using Sync listener Thread
    AQjmsListenerWorker  m_lsnrWorker = null;
    /**
     * Sets the message consumer's <code>MessageListener</code>.
     *
     * <P>Setting the message listener to null is equivalent to unsetting the
     * message listener for the message consumer.
     *
     * @param listener the listener to which the messages are to be
     * delivered
     *
     * @exception JMSException if the consumer is closed or the session
     * already has a message listener
     */

    public synchronized void setMessageListener(MessageListener listener)
        throws JMSException
    {
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "entry");
        checkClosed("setMessageListener(MessageListener)");

        // A session-level listener excludes consumer listeners, so this is error 198.
        if (jms_sess.getMessageListener() != null) {
	    AQjmsError.throwEx(198);
        }

        // An existing worker is reused and handed the new listener. A null listener also drops the
        // worker reference, so the next non-null listener creates and launches a fresh worker.
        if(m_lsnrWorker != null)
        {
            m_lsnrWorker.setMessageListener(listener);	    
            if(listener == null)
            {
       	        m_lsnrWorker = null;
            }
        }
        else
        {
            // With no worker yet, a new one is created for this session and consumer and launched
            // at once.
            m_lsnrWorker = new AQjmsListenerWorker(this.jms_sess, this, listener);
            m_lsnrWorker.launch();
        }
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "exit");
    }

    /*
     * Sets the message listener without checking for a session listener
     */        
    synchronized void setPrivilegedMessageListener(MessageListener listener)
        throws JMSException
    {
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "entry");
        // Same worker handling as setMessageListener, but it skips the session-listener check, so
        // it also succeeds while the session has a listener.
        checkClosed("setPrivilegedMessageListener(MessageListener)");

        if(m_lsnrWorker != null)
        {
            m_lsnrWorker.setMessageListener(listener);	    
            if(listener == null)
            {
       	        m_lsnrWorker = null;
            }
        }
        else
        {
            m_lsnrWorker = new AQjmsListenerWorker(this.jms_sess, this, listener);
            m_lsnrWorker.launch();
        }
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "exit");
    }

    /**
     * Variant that passes a DispatchScheduler to the worker and launches a new worker through the
     * given ThreadProxy. An existing worker only gets the new listener and scheduler, so threadp
     * is used only when a worker is created.
     */
    public synchronized void setMessageListener(
                           MessageListener listener, 
                           DispatchScheduler sch,
                           ThreadProxy       threadp)
         throws JMSException
    {
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "entry");
        checkClosed("setMessageListener(MessageListener, DispatchScheduler");

        if (jms_sess.getMessageListener() != null) {
	    AQjmsError.throwEx(198);
		}

        if(m_lsnrWorker != null)
        {
            m_lsnrWorker.setMessageListener(listener, sch);	    
            if(listener == null)
                m_lsnrWorker = null;
        }
        else
        {
            m_lsnrWorker = new AQjmsListenerWorker(jms_sess,this, listener, sch);
            m_lsnrWorker.launch(threadp);
        }
	AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "exit");
    }       
    

    public synchronized Thread getListenerWorkerThread()
    {
        // null when no listener worker exists.
        if(m_lsnrWorker == null)
            return null;
        else
            return m_lsnrWorker.getListenerWorkerThread();

    }

    /**
     * -1 means no time limit in every dequeue path below.
     */
    public Message receive()
       throws JMSException
    { return receiveFromAQ(-1L); }

    /*
     * Receives a message only if one is immediately available.
     */
    public Message receiveNoWait()
	throws javax.jms.JMSException
    { return receiveFromAQ(0L); }


    /*
     * Receives a message from the queue with in a specified time out period this 
     * method is called to receive
     * a message from the queue specified in the AQjmsConsumer's environment.
     *
     * @param timeout specifies the duration in m.secs to wait.
     *
     * @exception javax.jms.JMSException if the <code>receive</code> operation
     * fails.
     */
    public Message receive(long timeout)
       throws JMSException
    { 
      // 0 is interpreted specially for the receive method. It should
      // only be used with receiveNoWait, otherwise we infer that
      // it is equivalent to -1.
      if (timeout == 0L)   
        timeout = -1L;
      // So receive(0) blocks like receive(), while receiveNoWait passes a real 0 and makes a
      // single zero-length wait.
      return receiveFromAQ(timeout); 
    }

    /*
     * Receives a message from the queue specified in the
     * AQjmsConsumer's envir, waiting indefinitely.
     *
     * @exception javax.jms.JMSException if the <code>receive</code> operation
     * fails.
     */
    public Message receive(AQjmsSignature sig)
       throws JMSException
    { return receiveFromAQ(-1L, sig); }

    /**
     * Receives a message from the queue with in a specified time out period this 
     * method is called to receive
     * a message from the queue specified in the AQjmsConsumer's envir.

     * @exception javax.jms.JMSException if the <code>receive</code> operation
     * fails.
     */
    public Message receive(long timeout, AQjmsSignature sig)
       throws JMSException
    { 
      // 0 is interpreted specially for the receive method. It should
      // only be used with receiveNoWait.
      if (timeout == 0L)   
        timeout = -1L;
      return receiveFromAQ(timeout, sig); 
    }

  /**
   * Receives a buffered message from the queue specified in the
   * AQjmsConsumer's envir, waiting indefinitely.
   *
   * @return Message object - or null if no message arrived
   * @exception JMSException if the <code>receive</code> operation
   * fails.
   */
  public Message bufferReceive()
     throws JMSException
  { return receiveFromAQ(-1L, null, 1, 3); }

  /**
   * Receives a buffered message from the queue with a no wait time out period,
   * this  method is called to receive
   * a message from the queue specified in the AQjmsConsumer's envir.
   *
   * @return Message object - or null if no message is ready
   * @exception JMSException if the <code>receive</code> operation
   * fails.
   */
  public Message bufferReceiveNoWait()
     throws JMSException
  { return receiveFromAQ(0L, null, 1, 3); } 

  /**
   * Receives a buffered message from the queue with in a specified 
   * time out period this  method is called to receive
   * a message from the queue specified in the AQjmsConsumer's envir.
   *
   * @return Message object - or null if no message arrived before timeout
   * @exception JMSException if the <code>receive</code> operation
   * fails.
   */
  public Message bufferReceive(long timeout)
     throws JMSException
  { return bufferReceive(timeout, null);  }

  /**
   * Receives a buffered message from the queue with in a specified 
   * time out period this  method is called to receive
   * a message from the queue specified in the AQjmsConsumer's envir.
   *
   * @return Message object - or null if no message arrived before timeout
   * @exception JMSException if the <code>receive</code> operation
   * fails.
   */
  public Message bufferReceive(long timeout, AQjmsSignature sig)
     throws JMSException
  { 
    // 0 is interpreted specially for the receive method. It should
    // only be used with receiveNoWait. Otherwise, it is equivalent to -1.
    if (timeout == 0)
      timeout = -1L;
    // Buffered receives pass visibility 1 and delivery mode 3 explicitly, bypassing the visibility
    // field. Visibility 1 is what keeps delivery mode 3 from being forced back to 1 in dequeue and
    // jdbcDequeue.
    return receiveFromAQ(timeout, sig, 1, 3); }

    /**
     * Plain receives carry no signature.
     */
    Message receiveFromAQ(long timeout)
       throws JMSException
    { 
      return receiveFromAQ(timeout, null);
    }
    
    /**
     * Uses the consumer's visibility field with delivery mode 1, so plain receives never pass a
     * buffered delivery mode.
     */
    Message receiveFromAQ(long timeout, AQjmsSignature sig)
       throws JMSException
    { return receiveFromAQ(timeout, sig, visibility, 1); }

  /**
   * This method is called to receive
   * a message from the queue specified in the AQjmsConsumer's environment.
   *
   * @return Message object - or null if no message was received.
   * @exception JMSException if the <code>receive</code> operation
   * fails.
   */
  Message receiveFromAQ(long timeout, AQjmsSignature sig, 
                        int visibility, int deliveryMode)
      throws JMSException
  {
    Message msg = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "entry");

    checkClosed("receiveFromAQ");

    jms_sess.getJmsConnection();
    MessageListener ms = jms_sess.getMessageListener();
      
    // A synchronous receive is refused with error 198 while the session has a listener; this check
    // runs before the lock is taken.
    if (ms != null) {
	  AQjmsError.throwEx(198);
    }

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receive-2", 
                         "timeout(millisecs): "+timeout); 

    // When lockReceive does not grant the lock, the call returns null without dequeuing anything.
    // The unlock in the finally block below runs only once the lock has been granted.
    if (!lockReceive("receiveFromAQ(sig)", timeout))
      return null;

    try
    {
      // Runs inside the locked region, so a failure here still reaches the unlock in finally.
      jms_sess.checkForGlobalTxn();

      int navig;

      // The first receive, or the first after restart, navigates with 1, and later ones use
      // navig_mode. The flag is cleared before the dequeue runs, so a first receive that times out
      // or fails still leaves later receives on navig_mode.
      if (first_receive)
      {
        navig = 1;  
        first_receive = false;
      }
      else
        navig = navig_mode;

      // For topic, if subscriber is different from the last
      // receive, start from the first message.
      if (cons_dest.isTopic() && jms_sess.diffSubName(cons_name))
        navig = 1;

      // Within a WebLogic global transaction, once next-message navigation
      // has been disabled, always start from the first message.
      if (WebLogicHelper.runningInWLServer() &&
          jms_sess.isInGlobalTransaction() &&
          (jms_sess.wlsXaTopicNextDisabled))
        navig = 1;

      // The JDBC AQ route is taken only when AQjmsConstants enables it, the session driver is
      // "thin", and the payload type after any transformation is not SYS.XMLTYPE. Everything else
      // goes through dequeue, which may still choose the native route.
      if (AQjmsConstants.useJdbcAQ() && 
          jms_sess.getDriver().equalsIgnoreCase("thin") && 
          !returnXMLType(cons_dest))
      {
        AQjmsOracleDebug.trace(2, "AQjmsConsumer.receiveFromAQ", 
                               "taking jdbc AQ dequeue code path"); 

        // sig is not passed to jdbcDequeue, so a signature has no effect on this route.
        msg =  jdbcDequeue(cons_dest, timeout, cons_name, navig, deq_mode,
                           false, visibility, deliveryMode);
      }
      else
      {
        AQjmsOracleDebug.trace(2, "AQjmsConsumer.receiveFromAQ", 
                               "taking PL/SQL dequeue code path"); 

        // noCommit is false, so dequeue commits through doCommit when the acknowledge mode calls
        // for it.
        msg = dequeue(cons_dest, timeout, cons_name, 
                      navig, deq_mode, sig, false, visibility, deliveryMode);
      }
    }
    finally
    {
      unlock("receiveFromAQ(sig)");
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "exit");
    return msg;
  }

  /**
   * Returns true only for SYS.XMLTYPE, compared without case. With a transformation set, the type
   * is looked up through AQjmsUtil.getTransType on every call.
   */
  private boolean returnXMLType(AQjmsDestination cons_dest)
    throws JMSException
  {
    boolean ret = false;
    String type;

    if (transfxm == null)
      type = cons_dest.getAdtType();
    else
    {
      AQjmsTransform transform;
  
      transform = AQjmsUtil.getTransType(jms_sess.getDBConnection(), 
                                         cons_dest, transfxm);

      type = transform.getDestType();
    }
                                    
    if("SYS.XMLTYPE".equalsIgnoreCase(type)) 
      ret = true;

    return ret; 
  }

  /* 
   * This function is used for the JDBC thin driver
   */
  Message jdbcDequeue(AQjmsDestination dest, long timeout, 
                      String cons_name, int navig, int del_mode,
		      boolean noCommit, int visibility, int deliveryMode)
       throws JMSException
  {
    // Builds AQDequeueOptions from the selector, the modes, the transformation and the timeout,
    // and waits in close-check slices through jdbcConnectionDequeueCheck25242. It then converts
    // the payload and copies the message properties onto the JMS message. It returns null for mode
    // 4, for an expired wait, for a closed consumer and for SQL error 1013.
    OracleConnection conn = null;
    ANYDATA anydata = null;
    STRUCT payloadStruct = null;

    Message msg= null;
    
    AQjmsGenMessage_C  genPayload = null;
    AQjmsTextMessage_C textPayload = null;
    AQjmsBytesMessage_C bytesPayload = null;
    AQjmsMapMessage_C mapPayload = null;
    AQjmsObjectMessage_C objPayload = null;
    AQjmsStreamMessage_C streamPayload = null;
    
    AQjmsPropertyList plist = null;

    int type_code = 0; 
    Hashtable hashtable = null;
		AQjmsMessageHeaderExt hdr = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.jdbcDequeue", "entry");
   
    long int_timeout;

    checkClosed("jdbcDequeue");

    try
    {
    // A failure to obtain the connection is reported as error 112.
    conn = (OracleConnection)jms_sess.getDBConnection();
    }catch (Exception ce)
    {
       AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.jdbcDequeue", ce);
       AQjmsError.throwEx(112, ce);
    }

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "After getDbConnection");
      
    try
    {
      // Message ids are requested so that setJMSMessageID below has a value to copy.
      AQDequeueOptions dequeueOptions = new AQDequeueOptions();
      dequeueOptions.setRetrieveMessageId(true);      

      if (dest == null || dest.getCompleteName() == null)
        AQjmsError.throwEx(200);

      String q_name = null;
      String p_data_type = null;

      // With a transformation, the type used to pick the converter is the transformation's target
      // type, not the queue's own ADT.
      if(transfxm == null)
	p_data_type = dest.getAdtType();  
      else 
      {  
	AQjmsTransform transform;

	transform = AQjmsUtil.getTransType(jms_sess.getDBConnection(), 
                                           dest, transfxm);
						   
	p_data_type = transform.getDestType();
      }

      q_name = dest.getCompleteName();

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "destination name: "
                             +q_name+"  destination data type: "+
                             p_data_type);
      
      // Set consumer name
      dequeueOptions.setConsumerName(cons_name);

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "consumer name: "+
                                cons_name);

      if (selector != null)
      {
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "selector: "
                                +selector);

        // At most one filter is set, chosen by the selector type. A message-id selector uses
        // setDequeueMessageId, a correlation selector setCorrelation and a rule selector
        // setCondition; other types set none.
        if (selector.getSelectorType() == 30)
        {
          // Set Msgid  
          dequeueOptions.setDequeueMessageId(selector.getSelectorMessageId());

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "selector msgid: "+
                               RepConversion.bArray2String(selector.getSelectorMessageId()));
        }
        else if (selector.getSelectorType() == 20)
        {
          // Set correlation
          dequeueOptions.setCorrelation(selector.getSelectorCorrelationId());

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "selector correlation: "+
                               selector.getSelectorCorrelationId()); 
        }
        else if (selector.getSelectorType() == 50)
        {
          // Set deq cond
          dequeueOptions.setCondition(selector.getRule());

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", 
                                 "selector dequeue condition: "+
                                  selector.getRule()); 
        }
      }

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "dequeue mode: "+
                                  del_mode + " navigation: " + navig); 

      // Set dequeue mode
      dequeueOptions.setDequeueMode(AQjmsConstants.
                                    toDequeueModeEnum(del_mode));

      // Set navigation 
      dequeueOptions.setNavigation(AQjmsConstants.
                                    toNavigationEnum(navig));

      // The delivery mode is forced to 1 unless the visibility is 1
      if (visibility != 1)
        deliveryMode = 1;

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", 
                               "visibility : "+visibility+ "\n" +
                               "AQ deliveryMode: "+deliveryMode);

      // Set visibility 
      dequeueOptions.setVisibility(AQjmsConstants.
                                    toDequeueVisibilityEnum(visibility));

      // Set delivery mode
      dequeueOptions.setDeliveryFilter(AQjmsConstants.
                                    toDeliveryFilterEnum(deliveryMode));
      
      // Set transformation if applicable
      dequeueOptions.setTransformation(this.transfxm);      

      // Convert the timeout to seconds; -1 waits forever
      if (timeout == 0)
        int_timeout = 0L;
      else if (timeout > 0)
      {
        // Worked example: 1500 ms becomes 1 second and 500 ms becomes 0, which is raised to 1, so
        // any positive timeout waits at least one second. A timeout of 0 stays a single attempt
        // with no wait.
        int_timeout = (timeout/1000L);
        if (int_timeout == 0)
          int_timeout = 1L;
      }
      else
        int_timeout = -1L;
      
      long close_check_interval = jms_sess.getCloseCheckInterval();

      long iterations = 0L;
      long interval = 0L;
      long tmp_timeout = int_timeout;      

      // The wait is split into slices of close_check_interval so the consumer can notice a close
      // between passes. 25 with an interval of 10 gives 2 with remainder 5, so 3 passes with the
      // last waiting 5. 20 gives 2 with remainder 0, so 2 passes of 10, because the zero remainder
      // is replaced by a full interval.
      if (tmp_timeout != -1L)
      {
        if (tmp_timeout > close_check_interval)
        {
          iterations = (tmp_timeout / close_check_interval);
          interval = tmp_timeout % close_check_interval;

          if (interval > 0)
            iterations++;
          else
            interval = close_check_interval;
        }
        else
        {
          // A timeout no longer than one interval is a single pass of exactly that length,
          // including 0.
          iterations = 1;
          interval = tmp_timeout;
        }
      }
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "Timeout: "+int_timeout + " seconds. "+                             
                            " Iterations: "+iterations+
                            " Interval: "+close_check_interval+
                            " Last interval: "+interval);

      // Set the default interval and wait for close.
      dequeueOptions.setWait((int)close_check_interval);
      long wait;

      AQMessage message = null;

      // With no limit, every pass waits close_check_interval. Only a message, an expired pass on a
      // closed consumer, or another SQL error ends the loop.
      if (int_timeout == -1L)
      {
        do
        {
          try
          {
            // Wait forever only breaks out the loop once there is a message
            wait = close_check_interval;

            AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "wait time: "+wait);

            // The 25242 helper may switch the shared dequeueOptions to FIRST_MESSAGE, and that
            // setting then holds for all later passes of this loop.
            message = jdbcConnectionDequeueCheck25242(conn,
                                                      q_name, 
                                                      dequeueOptions,  
                                                      p_data_type);
    
            if (message != null)
              break;
          }
          catch (SQLException e)
          {
            AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.jdbcDequeue", e);

            // Errors 25228 and 25263 are treated as an expired wait, and the loop goes on unless
            // the consumer is closed. Any other SQL error leaves the loop and reaches the outer
            // SQLException catch.
            if ((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263))
            {
              if (isClosed())
                return null;
            }
            else
              throw e;
          }
        } while (true); // the exception case will be caught in the catch blk
      }
      else
      {
        for (int i = 0; i < iterations; i++)
        {
          try
          {
            // Only the final pass shortens the wait to the remainder; earlier passes keep the
            // close_check_interval set before the loop.
            if (i == iterations - 1)
              dequeueOptions.setWait((int)interval);
            
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "wait time: "+interval);

            message = jdbcConnectionDequeueCheck25242(conn, 
                                                      q_name, dequeueOptions,
                                                      p_data_type);

            if (message != null)
              break;
          }
          catch (SQLException e)
          {
            AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.jdbcDequeue", e);

            // An expired wait is never rethrown here, even on the last pass, so the loop ends with
            // message null and the method returns null below.
            if ((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263))
            {
              if (isClosed())
                return null;
            }
            else
              throw e;
          }
        }
      }
     
      // Mode 4 returns null even when a message was dequeued, the same as when no message arrived,
      // and no commit is made on that path.
      if (message != null && del_mode != 4)
      {
        int jmsMsgType = 0;
        // Only ANYDATA and STRUCT payloads are accepted. type_code is read only from STRUCT
        // payloads and stays 0 for ANYDATA, where it is not used.
        if (message.isANYDATAPayload())
        {
          anydata = message.getANYDATAPayload();
        }
        else if (message.isSTRUCTPayload())
        {
          payloadStruct = message.getSTRUCTPayload();
          type_code = payloadStruct.getDescriptor().getTypeCode();
        } 
        else
          AQjmsError.throwEx(122,"invalid message payload type");
            
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.jdbcDequeue", "payload type:"
                               +p_data_type+ "payload type code:"+type_code);
        
        // The converter is chosen by the expected payload type name. For SYS.AQ$_JMS_MESSAGE the
        // concrete JMS class comes from the payload's own message type field.
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {
         
          genPayload = (AQjmsGenMessage_C) (AQjmsGenMessage_C.getFactory().create(payloadStruct, type_code));

          jmsMsgType = genPayload.getMessageType(); 
          // The codes are the same ones dequeue assigns as payload_type: 0 text, 1 bytes, 2
          // stream, 3 map and 4 object. Any other value is error 108, which the outer Exception
          // catch reports again as error 120.
          switch (jmsMsgType)
          {
            case 0:
              msg = new AQjmsTextMessage(jms_sess, genPayload);
              break;

            case 1: 
              msg = new AQjmsBytesMessage(jms_sess, genPayload);
              break;

            case 2: 
              msg = new AQjmsStreamMessage(jms_sess, genPayload);
              break;

            case 3: 
              msg = new AQjmsMapMessage(jms_sess, genPayload);
              break;

            case 4: 
              msg = new AQjmsObjectMessage(jms_sess, genPayload);
              break;

            default:
            {
              String msg_error = "The message_type within aq$_jms_message ADT "+ jmsMsgType +
                                 " is not valid JMS message type";
              AQjmsError.throwEx(108, msg_error);
            }
          }

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "general payload messaeg retrieved");
        }

        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {

          textPayload = (AQjmsTextMessage_C) (AQjmsTextMessage_C.getFactory().create(payloadStruct, type_code));

          msg = new AQjmsTextMessage(jms_sess, textPayload);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "text_message retrieved");
        }

        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        {
          bytesPayload = (AQjmsBytesMessage_C) (AQjmsBytesMessage_C.getFactory().create(payloadStruct, type_code));

          msg = new AQjmsBytesMessage(jms_sess, bytesPayload);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "bytes_message retrieved");
        }
        
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
          mapPayload = (AQjmsMapMessage_C) (AQjmsMapMessage_C.getFactory().create(payloadStruct, type_code));

          msg = new AQjmsMapMessage(jms_sess, mapPayload);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "map_message retrieved");
        }
        
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          objPayload =
          (AQjmsObjectMessage_C) (AQjmsObjectMessage_C.getFactory().create(payloadStruct, type_code));

          msg = new AQjmsObjectMessage(jms_sess, objPayload, xml_receive);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "object_message retrieved");
        }
        
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          streamPayload =
          (AQjmsStreamMessage_C) (AQjmsStreamMessage_C.getFactory().create(payloadStruct, type_code));

          msg = new AQjmsStreamMessage(jms_sess, streamPayload);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "stream_message retrieved");
        }

        else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
        {
          // ANYDATA payloads are unwrapped by convertAnydataToMessage, which depends on the type
          // map entries added in the constructor.
          msg = convertAnydataToMessage(anydata);
        }
        else
        {
          // Any other type is built with the consumer's own factory, checking the ORAData factory
          // first. With neither factory set this is error 129.
          AQjmsAdtMessage adt_msg = null;

          if (od_factory != null) 
          {
            ORAData oraData = 
              od_factory.create(payloadStruct, type_code);  
            adt_msg = new AQjmsAdtMessage(oraData);
          }
          else if (cd_factory != null) 
          {
            CustomDatum customDatum = 
              cd_factory.create(payloadStruct, type_code);  
            adt_msg = new AQjmsAdtMessage(customDatum);
          }
          else
            AQjmsError.throwEx(129);

          msg = adt_msg;
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "adt message retrieved");
        } 

        // Deal with time stamps
        AQMessageProperties msgprop = message.getMessageProperties();

        // Set EnqueueTime    
        long enq_time = msgprop.getEnqueueTime().getTime();
        ((AQjmsMessage)msg).setEnqueueTime(enq_time);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "set AQ enqueue time as "+
                              enq_time);    

        // Set the message status 
        ((AQjmsMessage)msg).setMessageState(msgprop.getState().getCode());

        // Set JMSMessageId
        byte[] msg_id = message.getMessageId();
        ((AQjmsMessage)msg).setJMSMessageID(msg_id);

        // Set JMSCorrelationId
        String msg_corr_id = msgprop.getCorrelation();
        ((AQjmsMessage)msg).setJMSCorrelationID(msg_corr_id);

        // Set JMSPriority
        int msg_priority = msgprop.getPriority();
        ((AQjmsMessage)msg).setJMSPriority(msg_priority);
   
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "msg_id: "+
                               RepConversion.bArray2String(msg_id)+
                               " corrid: "+msg_corr_id+
                               " priority: "+msg_priority);

        // Set Delay
        int delay = msgprop.getDelay();
        ((AQjmsMessage)msg).setDelay(delay);
        
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "msg_delay(secs): "+
                               delay);
        
        // Set Expiration
        long expiration = msgprop.getExpiration();
        ((AQjmsMessage)msg).setJMSExpiration(expiration);
        
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "exptime(secs): "+expiration);
        
        // Set Attempts
        int attempts = msgprop.getDequeueAttemptsCount();
        ((AQjmsMessage)msg).setAttempts(attempts);
        
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "attempts: "+
                               attempts);

        // The redelivered flag is true exactly when the dequeue attempt count is above 0.
        if (attempts > 0)
          ((AQjmsMessage)msg).setJMSRedelivered(true);
        else
          ((AQjmsMessage)msg).setJMSRedelivered(false);

        // Set Exception Queue      
        String exceptionQueue = msgprop.getExceptionQueue();
          
        ((AQjmsMessage)msg).setExceptionQueue(exceptionQueue);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", 
                               "exception queue: "+
                               exceptionQueue);
 

        // Set Sender Id
        AQAgent aqagent = msgprop.getSender();
      
        // A sender id is recorded only when the agent exists and has a non-empty name; otherwise
        // the message keeps no sender.
        if (aqagent != null)
        {
          String name = aqagent.getName();
          if (name != null)
          {
            if (!name.equals(""))
            {
              AQjmsAgent sender = new AQjmsAgent(name,
                                                       aqagent.getAddress(), 
                                                       aqagent.getProtocol());

              ((AQjmsMessage)msg).setSenderID(sender);
              AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "Sender"+sender);
            }
          }
        }    

        // Set original message Id
        ((AQjmsMessage)msg).setOriginalMessageId(msgprop.getPreviousQueueMessageId());
	
	// In compliant sessions, JMS-bodied messages have the raw queue priority set above mapped
	// through toJMSPriority.
	if (((AQjmsMessage)msg).isJMSBody() && jms_sess.getCompliant())
          ((AQjmsMessage)msg).setJMSPriority(AQjmsMessage.toJMSPriority(((AQjmsMessage)msg).getJMSPriority()));

        // ADT messages carry no JMS property list, so the property table and the two special
        // properties are handled only for other messages.
        if (!(msg instanceof AQjmsAdtMessage))
        {
          hdr = ((AQjmsMessage)msg).getMessageHeaderExt();
          plist = (hdr == null) ? null : hdr.getProperties();
          hashtable = null;
          // A missing header or property list yields an empty table, so every non-ADT message gets
          // a properties table.
          if (plist == null) 
            hashtable = new Hashtable();
          else
            hashtable = AQjmsMessage.convertPropertyListToHashtable(plist);
          ((AQjmsMessage)msg).setPropertiesHashtable(hashtable);
          // Header only Messages are normalized to be generic messages
          if ((hashtable != null) &&
              (hashtable.get("JMS_OracleHeaderOnly") 
               != null))
          {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", 
                                    " Header only, Copying to generic msg");
            // A message carrying JMS_OracleHeaderOnly is replaced by a plain AQjmsMessage copy, so
            // the caller gets a generic message whatever the payload class was.
            msg = new AQjmsMessage((AQjmsMessage)msg);
            ((AQjmsMessage)msg).setHeaderOnly();
          }
          // If delivery mode is set in message property
          if ((hashtable != null) &&
              (hashtable.get("JMS_OracleDeliveryMode")
               != null))
          {
            // On this route the property is read as an int. dequeue and bulkDequeue read the same
            // property as a string and parse it.
            int delivery_mod = ((AQjmsMessage)msg).
                               getIntProperty("JMS_OracleDeliveryMode");
            ((AQjmsMessage)msg).setJMSDeliveryMode(delivery_mod);
          }
        }

        // Convert the expiration in seconds to an absolute time
        // based on the message timestamp
        
        if (((AQjmsMessage)msg).getJMSExpiration() <= 0)
          ((AQjmsMessage)msg).setJMSExpiration(0L);
        else
          ((AQjmsMessage)msg).setJMSExpiration
                              (((AQjmsMessage)msg).getJMSExpiration()*1000L+ 
                               ((AQjmsMessage)msg).getJMSTimestamp());

        // By this point the expiration is absolute. For example, 60 seconds on a message with
        // timestamp T became T + 60000 ms, while 0 or a negative value became 0. The receive time
        // is the local clock at this moment.
        long recv_time = System.currentTimeMillis();
        ((AQjmsMessage)msg).setReceiveTime(recv_time);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcDequeue", "recv_time: "+
                               recv_time);

        // Set props_read_only
        ((AQjmsMessage)msg).setPropReadOnly(true);

        // Set the access mode
        ((AQjmsMessage)msg).setAccessMode(0);
  
        // Set the destination
        ((AQjmsMessage)msg).setJMSDestination(dest);
        ((AQjmsMessage)msg).session = jms_sess;

        // The commit comes only after every field is set, so an exception while building the
        // message means doCommit is never called for it.
        if(!noCommit)
          doCommit(jms_sess);
        } 

      else
      {
        AQjmsOracleDebug.trace(4, "AQjmsConsumer.jdbcDequeue", "remove no data");
        return null;
      }
    }
  
    catch (SQLException e)
    {
      // SQL error 1013 returns null instead of raising; every other SQL error becomes error 120.
      if (e.getErrorCode() == 1013)
      {
        return null;
      }
      else
      {
        AQjmsError.throwEx(120, e);
      }
    }

    catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.jdbcDequeue", e);
      AQjmsError.throwEx(120, e);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.jdbcDequeue", "exit");

    return msg;
 }

  /**
   * Runs deq_stmt once. On error 25242, it retries once only if WebLogicHelper.runningInWLServer()
   * holds, dest_type is 20, the session is in a global transaction and the session flag is still
   * clear. The retry rebinds the navigation parameter at navigIndex to 1 and runs the statement
   * again. navigIndex is 6 for dequeue's statement and 5 for bulkDequeue's array statement.
   */
  private ResultSet executeDequeueSqlCheck25242(int navigIndex) throws SQLException
  {
    ResultSet rs = null;

    try
    {
      rs = deq_stmt.executeQuery();
    }
    catch (SQLException e)
    {
      // On ORA-25242 inside a WebLogic global transaction on a topic,
      // disable next-message navigation and retry from the first message.
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) && 
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          e.getErrorCode() == 25242)
      {
        // Setting the session flag blocks a second retry in any of the three helpers. It also
        // makes receiveFromAQ start later receives in the global transaction from navigation 1.
        jms_sess.wlsXaTopicNextDisabled = true;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.executeDequeueSqlCheck25242", 
                               "handling ORA-25242 error -> "+
                               "retry with the navigation mode FIRST_MESSAGE");
        deq_stmt.setObject(navigIndex, 1, Types.INTEGER);
        // Errors from the retry, 25242 included, go to the caller unchanged.
        rs = deq_stmt.executeQuery();
      }
      else
        throw e;
    }

    return rs;
  }

  /**
   * Native-route counterpart of executeDequeueSqlCheck25242 with the same retry conditions. Any
   * error other than the handled 25242 is rethrown.
   */
  private AQjmsMessage executeOciDequeueCheck25242(String qname,
                                                   String consumer_name,
                                                   int payload_type,
                                                   boolean generic_payload,
                                                   int[] oci_navig_mode,
                                                   int del_mode,
                                                   String corr_id,
                                                   String deq_cond,
                                                   byte[] msgid,
                                                   int visibility,
                                                   int deliveryMode,
                                                   long timeout,
                                                   long[] ocilibhdl,
                                                   long ociaqctx)
    throws Exception
  {
    try
    {
      // oci_navig_mode[0] is read at call time, so any value rewritten by an earlier retry is the
      // one sent.
      return syncedOCIDeq(qname, consumer_name, payload_type, generic_payload,
                          oci_navig_mode[0], del_mode, corr_id, deq_cond, msgid,
                          visibility, deliveryMode, timeout, xml_receive,
                          ocilibhdl, ociaqctx, transfxm, jms_sess);
    }
    catch (SQLException e)
    {
      // On ORA-25242 inside a WebLogic global transaction on a topic,
      // disable next-message navigation and retry from the first message.
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) && 
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          e.getErrorCode() == 25242)
      {
        jms_sess.wlsXaTopicNextDisabled = true;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.executeOciDequeueCheck25242", 
                               "handling ORA-25242 error -> "+
                               "retry with the navigation mode FIRST_MESSAGE");
        // Writing into the shared one-element array instead of a local keeps the switch to
        // navigation 1 in effect for the caller. dequeue passes the same oci_navig_mode on every
        // wait pass, so all passes after this retry also start from the first message.
        oci_navig_mode[0] = 1;
        return syncedOCIDeq(qname, consumer_name, payload_type, generic_payload,
                            oci_navig_mode[0], del_mode, corr_id, deq_cond, msgid,
                            visibility, deliveryMode, timeout, xml_receive,
                            ocilibhdl, ociaqctx, transfxm, jms_sess);
      }
      throw e;
    }
  }

  /**
   * JDBC AQ counterpart. The retry rewrites the navigation in the caller's AQDequeueOptions
   * object, so the later passes of jdbcDequeue's wait loop also start from the first message.
   */
  private AQMessage jdbcConnectionDequeueCheck25242(OracleConnection conn,
                                                    String q_name,
                                                    AQDequeueOptions dequeueOptions,
                                                    String p_data_type)
    throws SQLException
  {
    try
    {
      return conn.dequeue(q_name, dequeueOptions, p_data_type);
    }
    catch (SQLException e)
    {
      // On ORA-25242 inside a WebLogic global transaction on a topic,
      // disable next-message navigation and retry from the first message.
      if (WebLogicHelper.runningInWLServer() &&
          (dest_type == 20) && 
          jms_sess.isInGlobalTransaction() &&
          !jms_sess.wlsXaTopicNextDisabled &&
          e.getErrorCode() == 25242)
      {
        jms_sess.wlsXaTopicNextDisabled = true;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.jdbcConnectionDequeueCheck25242", 
                               "handling ORA-25242 error -> "+
                               "retry with the navigation mode FIRST_MESSAGE");
        dequeueOptions.setNavigation(AQDequeueOptions.NavigationOption.FIRST_MESSAGE);
        return conn.dequeue(q_name, dequeueOptions, p_data_type);
      }
      throw e;
    }
  }

  /**
   * convert any data to message object
   */

  private AQjmsMessage convertAnydataToMessage(ANYDATA anydata)
                  throws JMSException, SQLException
  {

    AQjmsOracleDebug.trace(3, "AQjmsConsumer.convertAnydataToMessage", "entry");
    AQjmsMessage msg = null;

    // An ANYDATA holding no datum is error 224.
    Datum datum = anydata.accessDatum();

    if (datum  == null)
    {
	AQjmsError.throwEx(224);
    }

    Object ora_data = datum.toJdbc();

    // The class of the JDBC object decides the message type. ORAData objects that are none of the
    // five JMS payload classes become AQjmsAdtMessage objects.
    if (ora_data instanceof ORAData)
    {
        if (ora_data instanceof AQjmsTextMessage_C)
        {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.convertAnydataToMessage",
                                 "text_message retrieved from anydata");

            AQjmsTextMessage_C as_textMsg = (AQjmsTextMessage_C)ora_data;
            msg = new AQjmsTextMessage(jms_sess, as_textMsg);
        }

        else if (ora_data instanceof AQjmsBytesMessage_C)
        {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.convertAnydataToMessage",
                                 "bytes_message retrieved from anydata");

            AQjmsBytesMessage_C as_byteMsg = (AQjmsBytesMessage_C)ora_data;
            msg = new AQjmsBytesMessage(jms_sess, as_byteMsg);
        }

        else if (ora_data instanceof AQjmsMapMessage_C)
        {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.convertAnydataToMessage", "map_message retrieved from anydata");
            AQjmsMapMessage_C as_mapMsg = (AQjmsMapMessage_C)ora_data;
            msg = new AQjmsMapMessage(jms_sess, as_mapMsg);
        }

        else if (ora_data instanceof AQjmsObjectMessage_C)
        {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.convertAnydataToMessage",
                                    "object_message retrieved from anydata");
            AQjmsObjectMessage_C as_objMsg = (AQjmsObjectMessage_C)ora_data;
            msg = new AQjmsObjectMessage(jms_sess, as_objMsg, xml_receive);
        }

        else if (ora_data instanceof AQjmsStreamMessage_C)
        {
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.convertAnydataToMessage",
                                    "stream_message retrieved from anydata");
            AQjmsStreamMessage_C as_streamMsg =
                                 (AQjmsStreamMessage_C)ora_data;
            msg = new AQjmsStreamMessage(jms_sess, as_streamMsg);
        }
        else
        {
          AQjmsAdtMessage adt_msg = new
                              AQjmsAdtMessage((ORAData)ora_data);
           msg = adt_msg;
        }
  
    }
    else 
    {
      AQjmsOracleDebug.trace(3, "AQjmsConsumer.convertAnydataToMessage", "anydata-invalid obj");
      if (ora_data != null)
        AQjmsOracleDebug.trace(3, "AQjmsConsumer.dequeue", "anydata-invalid obj class:"+ora_data.getClass().getName());

      // Anything that is not ORAData, including null, is error 224.
      AQjmsError.throwEx(224);
    }
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.convertAnydataToMessage", "exit");
    return msg;
  }

  /**
   * For each message ID in the given seen table, select that message
   * by its ID and remove it without returning its data.
   */
  synchronized void purgeSeen(Hashtable seen, int selectorOption)
    throws JMSException
  {
    // Discards each listed message by id through receiveNoData, temporarily swapping in a per-id
    // selector and dequeue mode 3.
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.purgeSeen", "entry");
    if (seen != null)
    {
      AQjmsSelector oldSelect = selector; 
      int           oldMode = deq_mode;  

      String selector_condition = null;

      // deq_mode and selector are restored after the loop whether or not a purge fails, so the
      // consumer's own settings survive the purge.
      deq_mode = 3;

      JMSException exception  = null;
      Enumeration elements = seen.elements();
      String msgId = null;
      while (elements.hasMoreElements())
      {
        try {
          // The ids are the table's values, not its keys, and each is cast to String.
          msgId = (String)elements.nextElement();
          selector_condition = "JMSMessageID = '"+msgId+"'";
          // A new selector string is built for each id, for example JMSMessageID = 'X' for id X.
          // It is built with selector type 10, the caller's option and the session's compatibility
          // flags.
          selector = new AQjmsSelector(selector_condition, 
                                            10, 
                                            selectorOption,
                                            jms_sess.is82compatible(),
                                            jms_sess.getCompliant());
          // Timeout 0 gives each id one no-wait attempt. receiveNoData raises error 113 when the
          // connection is not started, and it takes the receive lock once per id.
          receiveNoData(0L);
        } catch (JMSException e) 
          { 
            AQjmsOracleDebug.traceEx(3,"AQjmsConsumer.purgeSeen", e);
            exception = e;
            // The first failure stops the loop, so later ids are not purged. The exception is
            // rethrown only after the fields are restored.
            break;
          }
      }
      selector = oldSelect;
      deq_mode = oldMode;   

      if (exception != null)
        throw exception; 
    }

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.purgeSeen", "exit");
  }

  /**
   * Dequeues a message from the queue using the consumer's visibility
   * and persistent delivery.
   */
  Message dequeue(AQjmsDestination dest, long timeout, 
                  String cons_name, int navig, int del_mode,
                  AQjmsSignature sig, boolean noCommit)
       throws JMSException
  {
       // Uses the visibility field and delivery mode 1, for callers that have no buffered delivery
       // mode.
       return dequeue(dest, timeout, cons_name, navig, del_mode, sig, noCommit,
                      visibility, 1);
  }

  /**
   * Single-message dequeue shared by the receive methods. It picks the native route or the
   * session's callable statement, waits in close-check slices with the 25242 retry, and builds the
   * message from the payload and the output parameters. It returns null for mode 4, for an expired
   * wait, for a closed consumer and for SQL error 1013.
   */
  Message dequeue(AQjmsDestination dest, long timeout, 
                  String cons_name, int navig, int del_mode,
		              AQjmsSignature sig, boolean noCommit, int visibility, 
                      int deliveryMode)
       throws JMSException
  {
    ResultSet rs = null;

    Message msg= null;

    AQjmsBytesMessage_C as_bytesMsg = null;
    AQjmsTextMessage_C as_textMsg = null;
    AQjmsMapMessage_C as_mapMsg = null;
    AQjmsObjectMessage_C as_objMsg = null;
    AQjmsStreamMessage_C as_streamMsg = null;
    AQjmsPropertyList plist = null;

    // column indexes of the dequeue statement's out parameters
    int ienq_time_o = 9;
    int istatus_o = 10;
    int imsg_id_o = 11;
    int icorr_id_o = 12;
    int ipriority_o = 13;
    int idelay_o = 14;
    int iexpiry_o = 15;
    int iattempts_o = 16;
    int iexcep_o = 17;
    int isender_o = 19;
    int istype_addr_o = 20;   
    int istype_prot_o = 21;   
    Map map = null;
    Hashtable hashtable = null;
    AQjmsMessageHeaderExt hdr = null;
    int payload_type =  -1;

    long int_timeout;
    // Only the native route gets the upper-cased name; the statement route binds cons_name exactly
    // as given.
    String consumer_name = (cons_name == null ? null : cons_name.toUpperCase());
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "entry");

    checkClosed("dequeue");

    // Milliseconds round up to whole seconds: 1 ms and 1000 ms both give 1, and 1001 ms gives 2. A
    // timeout of 0 stays 0 for a single no-wait pass, and any negative timeout means no limit.
    if (timeout >= 0)
      int_timeout = (timeout+999L)/1000L; // round up to the next second
    else
      int_timeout = -1L;

    // Only visibility 1 keeps the requested delivery mode; any other visibility sends delivery
    // mode 1.
    if (visibility != 1)
      deliveryMode = 1;

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                               "visibility : "+visibility+ "\n" +
                               "AQ deliveryMode: "+deliveryMode);

    long close_check_interval = jms_sess.getCloseCheckInterval();

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "sec_timeout: "+
                           int_timeout+"  close_check_interval: "+
                           close_check_interval);

    long iterations;
    long interval;
    long tmp_timeout = int_timeout;
    
    // The slicing is the same as in jdbcDequeue: 25 with an interval of 10 gives 3 passes waiting
    // 10, 10 and 5. With no limit (-1) this computes 1 pass of -1, which the unlimited loop below
    // never reads.
    if (tmp_timeout > close_check_interval)
    {
      iterations = (tmp_timeout /  close_check_interval);
      interval = tmp_timeout % close_check_interval;

      if (interval > 0)
        iterations++;
      else
        interval = close_check_interval;
    }
    else
    {
      iterations = 1;
      interval = tmp_timeout;
    }
    
    AQjmsOracleDebug.println("Timeout: "+int_timeout + " Iterations: "+iterations+
                             " Interval: "+close_check_interval+
                             " Last_interval: "+ interval);


    // Every pass except the last waits a full close_check_interval.
    long wt_time = close_check_interval;

    if (dest == null || dest.getCompleteName() == null)
      AQjmsError.throwEx(200);

    jms_sess.getJmsConnection();

    try
    {
      // A failure to reach the connection or its type map is reported as error 112.
      map = jms_sess.getDBConnection().getTypeMap(); 
    }
    catch (Exception ce)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue", ce);
      AQjmsError.throwEx(112, ce);
    }

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "After getDbConnection");

    try
    {    
      // The agent type is mapped before the dequeue runs; a class that cannot be loaded is error
      // 146.
      map.put("SYS.AQ$_AGENT", 
                     Class.forName("oracle.AQ.AQOracleAgent"));
    }
    catch (Exception ce)
    {
      AQjmsError.throwEx(146);
    }

      try
      {
	String q_name = null;
        String p_data_type = null;
	Object factory = null;
	boolean use_ociaq_lib = false;
	long[] ocilibhdl = null;
	long ociaqctx = 0L;
	int[] oci_navig_mode = null;
        boolean generic_payload = false;
        int attempts;

        String deq_cond = null;

         if(transfxm == null)
	   p_data_type = dest.getAdtType();  
	 else 
         {  
	   AQjmsTransform transform;

           transform = AQjmsUtil.getTransType(jms_sess.getDBConnection(), 
                                              dest, transfxm);
	   p_data_type = transform.getDestType();
         }

        q_name = dest.getCompleteName();
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "q_name: "+q_name+
                               "  p_data_type: "+p_data_type);

        // The generic and text types both use code 0, then 1 is bytes, 2 stream, 3 map and 4
        // object, the codes the generic switch below maps to classes. ANYDATA and ADT payloads
        // keep -1. generic_payload tells the native call to read the type from the payload.
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {
	  generic_payload = true;
          factory =  AQjmsGenMessage_C.getFactory();
          payload_type = 0;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {
          factory =  AQjmsTextMessage_C.getFactory();
          payload_type = 0;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        {
          factory = AQjmsBytesMessage_C.getFactory();
          payload_type = 1;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          factory = AQjmsStreamMessage_C.getFactory();
          payload_type = 2;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
          factory = AQjmsMapMessage_C.getFactory();
          payload_type = 3;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          factory = AQjmsObjectMessage_C.getFactory();
          payload_type = 4;
        }
        else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
        {
          factory = null;
        }
       else if (cd_factory == null && od_factory == null)
       {
          // An unknown ADT with no factory is error 129, which the JMSException catch below
          // reports again as error 120.
          AQjmsError.throwEx(129, p_data_type);
       }
       else
       {
          if (cd_factory != null)
             factory = cd_factory;
          else
             factory = od_factory;
       }

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Payload type"+payload_type);

        // Extract message id, correlation id or condition from the selector
        byte[] msg_id = null;
        String corr_id = null;

        // msg_id, corr_id and deq_cond feed the native call. corr_id and deq_cond are also bound
        // on the statement route, which reads the message id from the selector again.
        if (selector != null)
          {
              AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);

              if (selector.getSelectorType() == 30)
              {
                msg_id = selector.getSelectorMessageId();
		AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: "
                                             + RepConversion.bArray2String(selector.getSelectorMessageId()));
              }
              else if (selector.getSelectorType() == 20)
              {
                corr_id = selector.getSelectorCorrelationId();
                AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " + corr_id);
              }
              else if (selector.getSelectorType() == 50)
              {
                deq_cond = selector.getRule();
                AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " + deq_cond);
              }
          }

        // The native route needs an OCI context on the session and a payload built by the JMS
        // factories. Any custom factory or an ANYDATA payload forces the statement route.
        if (jms_sess.hasOciAQContext() && cd_factory == null &&
            od_factory == null && !p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
        {
	    ocilibhdl = jms_sess.getOCIHandles();
	    ociaqctx = jms_sess.oci_aq_cntxt;
            use_ociaq_lib = true;
	    // Navigation is kept in a one-element array so that executeOciDequeueCheck25242 can switch
	    // it to 1 for all remaining passes.
	    oci_navig_mode = new int[1];
            oci_navig_mode[0] = navig;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                "use_ociaq_lib = true");
        }
        else
	{
            use_ociaq_lib = false;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                "use_ociaq_lib = false");
	    // Statement layout: 1 queue, 2 consumer, 3 message id, 4 correlation, 5 mode, 6
	    // navigation, 7 visibility and 8 wait. Parameters 9 to 22 and 24 carry header outputs, 23
	    // is bound to 1, and 25 is the payload. Parameters 26 to 31 are bound only when the
	    // session reports the matching compatibility.
	    deq_stmt = jms_sess.getDequeueStmt();
	    deq_stmt.setString(1, q_name);
	    deq_stmt.setString(2, cons_name);
	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "consumer_name: "+
				   cons_name);
	    if (selector != null)
	      {
		AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);

		// At most one of parameters 3, 4 and 26 carries the selector's filter. The others are
		// bound null so a value left from an earlier use of the statement is not sent again.
		if (selector.getSelectorType() == 30)
		  {
		    msg_id = selector.getSelectorMessageId();
		    deq_stmt.setBytes(3, msg_id);
		    deq_stmt.setString(4, null);
                    if (jms_sess.is82compatible())
                      deq_stmt.setString(26, null); 
		    AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: "
					     + RepConversion.bArray2String(selector.getSelectorMessageId()));
		  }
		else if (selector.getSelectorType() == 20)
		  {
		    deq_stmt.setNull(3, Types.BINARY);
		    deq_stmt.setString(4, corr_id);
                    if (jms_sess.is82compatible())
                      deq_stmt.setString(26, null); 
		    AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + corr_id);
		  }
                else if (selector.getSelectorType() == 50)
                {
                    deq_stmt.setNull(3, Types.BINARY);
                    deq_stmt.setString(4, null);
                    if (jms_sess.is82compatible())
                      deq_stmt.setString(26, deq_cond); 

                    AQjmsOracleDebug.println("AQjmsConsumer selector-condition: " + deq_cond);
                }
		else
		  {
		    deq_stmt.setNull(3, Types.BINARY);
		    deq_stmt.setString(4, null);
                    if (jms_sess.is82compatible())
                      deq_stmt.setString(26, null); 
		  }
	      }
	    else
	      {
		deq_stmt.setNull(3, Types.BINARY);
		deq_stmt.setString(4, null);
                if (jms_sess.is82compatible())
                  deq_stmt.setString(26, null); 
	      }
	    deq_stmt.setObject(5, del_mode, Types.INTEGER);
	    deq_stmt.setObject(6, navig, Types.INTEGER);
            deq_stmt.setObject(7, visibility, Types.INTEGER);

	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "dq_mode: "+
				   del_mode + " navig: " + navig +
                                   " visibility: "+visibility); 
	    // The wait starts as a full close_check_interval; the timed loop rebinds it only for the
	    // final pass.
	    deq_stmt.setLong(8, wt_time);
	    deq_stmt.registerOutParameter(9, Types.TIMESTAMP);
	    deq_stmt.registerOutParameter(10, Types.INTEGER);  
	    deq_stmt.registerOutParameter(11, Types.BINARY);
	    deq_stmt.registerOutParameter(12, Types.VARCHAR);  
	    deq_stmt.registerOutParameter(13, Types.INTEGER);  
	    deq_stmt.registerOutParameter(14, Types.INTEGER);  
	    deq_stmt.registerOutParameter(15, Types.INTEGER);  
	    deq_stmt.registerOutParameter(16, Types.INTEGER);  
	    deq_stmt.registerOutParameter(17, Types.VARCHAR);  
	    deq_stmt.registerOutParameter(18, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
	    deq_stmt.registerOutParameter(19, Types.VARCHAR);  
	    deq_stmt.registerOutParameter(20, Types.VARCHAR);  
	    deq_stmt.registerOutParameter(21, Types.INTEGER);  
	    deq_stmt.registerOutParameter(22, Types.BINARY);
            deq_stmt.setObject(23, 1, Types.INTEGER);    
            deq_stmt.registerOutParameter(24, Types.BINARY); 

            // XMLTYPE and ANYDATA payloads are registered with type code 2007 instead of
            // Types.STRUCT; every other type is registered as a STRUCT of p_data_type.
            if (!p_data_type.equalsIgnoreCase("SYS.XMLTYPE") &&
                !p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
	       deq_stmt.registerOutParameter(25, Types.STRUCT, p_data_type);
	    else 
               deq_stmt.registerOutParameter(25, 2007, p_data_type);

            // Condition, signature and transformation parameters exist only when is82compatible()
            // is true. A null signature is bound as a typed SQL null of SYS.AQ$_SIG_PROP.
            if (jms_sess.is82compatible())
            {
              if (sig != null)
                deq_stmt.setORAData(27, sig);
              else
                deq_stmt.setNull(27, Types.STRUCT, "SYS.AQ$_SIG_PROP");
              
              deq_stmt.registerOutParameter(28, Types.STRUCT, "SYS.AQ$_SIG_PROP");
              deq_stmt.setString(29, transfxm);
            }

            // The delivery-mode parameters 30 and 31 exist only when is102compatible() is true. On
            // other sessions this route does not send the delivery mode.
            if (jms_sess.is102compatible())
            {
              deq_stmt.setObject(30, deliveryMode, Types.INTEGER);
              deq_stmt.registerOutParameter(31, Types.INTEGER);
            }
	}

        // Unlimited wait: each pass waits close_check_interval and repeats after an expired pass
        // unless the consumer has been closed. Any other SQL error is rethrown to the outer catch.
        if (int_timeout == -1L)
        {
            while (true)
            {
             boolean retry = false;

                  try
                    {
		      
                    AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: " + wt_time);		      
                    if(use_ociaq_lib)
                    {
                        msg = executeOciDequeueCheck25242(q_name, consumer_name, payload_type, generic_payload,
							   oci_navig_mode, del_mode, corr_id, deq_cond, msg_id, visibility, deliveryMode,
							   wt_time, ocilibhdl, ociaqctx);
                    }
                    else
                    {
			// Index 6 is the navigation parameter, which the helper rebinds to 1 if error 25242
			// triggers its retry.
			rs = executeDequeueSqlCheck25242(6);
                    }		        				
		    } catch (SQLException e)
		    {
		       AQjmsOracleDebug.println("SQL excpetion-1:"+e.getErrorCode());

                       if ((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263))
                       {
                          if (isClosed())
                            return null;

                          retry = true;

			  try
			  {
                            if (rs != null)
                              rs.close();
                          } catch (Exception ee) {}
		       }
                       else
                       {
                           AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-sqlex", e);
                           throw e;
		       }
                   }

                AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);

                if (retry)
                {
                  // After an expired pass the thread yields before the next attempt; the loop ends
                  // only through break, return or an exception.
                  Thread.yield();
                  continue;
		}
		break;
            }
        }
        else // Non-forever cases.
        {
          // Timed wait: an expired pass before the last one is retried. On the last pass the error
          // is rethrown, and the outer catch turns it into a null result.
          for (int i = 0; i < iterations; i++) 
    	    {
		boolean retry = false;

	       try
	        {
		   // Both routes shorten only the final pass to the remainder. The native route passes
		   // wt_time directly, and the statement route rebinds parameter 8 below.
		   if (i == iterations - 1)
                     wt_time = interval;

                   AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: " + wt_time);

	           if(use_ociaq_lib)
                   {
                       msg = executeOciDequeueCheck25242(q_name, consumer_name, payload_type, generic_payload,
                                                      oci_navig_mode, del_mode, corr_id, deq_cond, msg_id, visibility, deliveryMode, 
                                                      wt_time, ocilibhdl, ociaqctx);
		   }
                   else
                   {
		       // only the wait time changes on the last iteration
		       if (i == iterations - 1)
		         deq_stmt.setLong(8, wt_time);
		       rs = executeDequeueSqlCheck25242(6);
		   }
		} catch (SQLException e)
		{
                   AQjmsOracleDebug.println("SQL excpetion-2:"+e.getErrorCode());
		   if ((i < (iterations - 1L)) &&
		       ((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263)))
		     {
		       if (isClosed())
		         return null;

		       retry = true;
		       try
			{ 
                        if (rs != null) rs.close(); 
                        } 
                       catch (Exception ee) {}		       
		     }
		   else 
		     throw e;
		}

                AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);

		if (retry)
		  {
		    Thread.yield();
		    continue;
		  }
		
		break;
            }
        }

	// A mode 4 call stops here without reading any payload and returns null, after releasing the
	// statement when caching is off.
	if (del_mode == 4)
	{
	   AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit-1");
           if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
             jms_sess.destroyStmt(deq_stmt);
           return null;
        }

	// The native route has already built the message and its header fields, so only attempts is
	// read back for the redelivered flag. A null result here, for example when syncedOCIDeq found
	// the connection closed, raises an exception with code 122, which the catches below report
	// again as error 120.
	if (use_ociaq_lib)
	{
            // the message was already created by the native dequeue
	    if(msg != null)
	      attempts = ((AQjmsMessage)msg).getAttempts();
            else
	    {
		AQjmsOracleDebug.trace(1, "AQjmsConsumer.dequeue", 
			 "Encounter null message and the dequeue mode is not DEQUEUE_REMOVE_NODATA");
		throw new AQjmsException("Encounter null message with dequeue mode not DEQUEUE_REMOVE_NODATA"
			, 122);
	    }
	}
	else
	{
        // Statement route: the payload is read from parameter 25 with the factory chosen above,
        // and the header fields come from the output parameters at the index variables declared at
        // the top.
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {
          AQjmsGenMessage_C    genMsg = null; 
          
          genMsg= (AQjmsGenMessage_C) deq_stmt.getORAData(25, 
                                          (ORADataFactory)factory);

          int jmsMsgType = genMsg.getMessageType(); 

          switch (jmsMsgType)
          {
            case 0:
              msg = new AQjmsTextMessage(jms_sess, genMsg);
              break;

            case 1: 
              msg = new AQjmsBytesMessage(jms_sess, genMsg);
              break;

            case 2: 
              msg = new AQjmsStreamMessage(jms_sess, genMsg);
              break;

            case 3: 
              msg = new AQjmsMapMessage(jms_sess, genMsg);
              break;

            case 4: 
              msg = new AQjmsObjectMessage(jms_sess, genMsg);
              break;

            default:
            {
              String msgErr = "The message_type within aq$_jms_message ADT " + jmsMsgType +
                              " is not valid JMS message type";
              AQjmsError.throwEx(108, msgErr);
            }
          }

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "general payload messaeg retrieved");
        }

        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {
          as_textMsg = (AQjmsTextMessage_C) deq_stmt.getORAData(
                                                             25, 
                                                             (ORADataFactory)
                                                             factory);
          msg = new AQjmsTextMessage(jms_sess, as_textMsg);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "text_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        {
          as_bytesMsg=(AQjmsBytesMessage_C)deq_stmt.getORAData(
                                             25,
                                             (ORADataFactory)factory);
          msg = new AQjmsBytesMessage(jms_sess, as_bytesMsg);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "bytes_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
          as_mapMsg = (AQjmsMapMessage_C) deq_stmt.getORAData(
                                                            25, 
                                                            (ORADataFactory)
                                                              factory);
          msg = new AQjmsMapMessage(jms_sess, as_mapMsg);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "map_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          as_objMsg = (AQjmsObjectMessage_C) deq_stmt.getORAData(
                                                            25, 
                                                            (ORADataFactory)
                                                              factory);
          msg = new AQjmsObjectMessage(jms_sess, as_objMsg, xml_receive);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "object_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          as_streamMsg = (AQjmsStreamMessage_C) deq_stmt.getORAData(25, (ORADataFactory)factory);
          msg = new AQjmsStreamMessage(jms_sess, as_streamMsg);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "stream_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
        {
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "before receiving anydata message");
          // ANYDATA is read with getObject instead of a factory and then unwrapped by
          // convertAnydataToMessage.
          ANYDATA any = (ANYDATA)deq_stmt.getObject(25);

          msg = convertAnydataToMessage(any);
        }
        else 
        {
          AQjmsAdtMessage adt_msg = null;

          // A CustomDatumFactory is read with getCustomDatum; every other factory is cast to
          // ORADataFactory and read with getORAData.
          if (factory instanceof CustomDatumFactory) 
          {
             CustomDatum customDatum = 
                         (CustomDatum) deq_stmt.getCustomDatum(25, (CustomDatumFactory)factory);  
             adt_msg = new AQjmsAdtMessage(customDatum);
          }
          else
          {
             ORAData oraData = 
                 (ORAData) deq_stmt.getORAData(25, (ORADataFactory)factory);
             adt_msg = new AQjmsAdtMessage(oraData);
          }
          msg = adt_msg;
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "adt_message retrieved");
        }

	// Set EnqueueTime    
	long enq_time = deq_stmt.getTIMESTAMP(ienq_time_o).timestampValue().getTime();
	((AQjmsMessage)msg).setEnqueueTime(enq_time);
	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "set AQ enqueue_time as "+
			       enq_time);	
	
	// Set the message status 
	((AQjmsMessage)msg).setMessageState(deq_stmt.getInt(istatus_o));
	
	// Set JMSMessageId
	byte[] recv_msg_id = deq_stmt.getBytes(imsg_id_o);
	((AQjmsMessage)msg).setJMSMessageID(recv_msg_id);

	// Set JMSCorrelationId
	String msg_corr_id = deq_stmt.getString(icorr_id_o);
	((AQjmsMessage)msg).setJMSCorrelationID(msg_corr_id);

	// Set JMSPriority
	int msg_priority = deq_stmt.getInt(ipriority_o);
	((AQjmsMessage)msg).setJMSPriority(msg_priority);
   
	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "msg_id: "+
			       RepConversion.bArray2String(recv_msg_id)+
			       " corrid: "+deq_stmt.getString(icorr_id_o)+
			       " priority: "+deq_stmt.getInt(ipriority_o));

	// Set Delay
	int delay = deq_stmt.getInt(idelay_o);
	((AQjmsMessage)msg).setDelay(delay);
	
	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "msg_delay(secs): "+
			       delay);
	
	// Set Expiration
	long expiration = deq_stmt.getLong(iexpiry_o);
	((AQjmsMessage)msg).setJMSExpiration(expiration);
	
	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "exptime(secs): "+expiration);
	
	// Set Attempts
	attempts = deq_stmt.getInt(iattempts_o);
	((AQjmsMessage)msg).setAttempts(attempts);

	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "attempts: "+
			       attempts);

	// Set Exception Queue      
	((AQjmsMessage)msg).setExceptionQueue(deq_stmt.getString(iexcep_o));

	AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "excp_q: "
			       +deq_stmt.getString(iexcep_o));
 
	// Set Sender Id
        String senderName = deq_stmt.getString(isender_o);

        // Sender parameters 19 to 21 become a sender id only when the name is non-empty.
        if (senderName != null && !senderName.equals(""))
        {
          AQjmsAgent sender = new AQjmsAgent();
          sender.setName(senderName); 
          sender.setAddress(deq_stmt.getString(istype_addr_o));
          sender.setProtocol(deq_stmt.getInt(istype_prot_o));
          ((AQjmsMessage)msg).setSenderID(sender);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Sender"+sender);
        }

	// Set original message Id
	((AQjmsMessage)msg).setOriginalMessageId(deq_stmt.getBytes(22));
	// The updated signature is read from output 28, which was registered only on is82compatible()
	// sessions.
	if (jms_sess.is82compatible())
	{
	  AQjmsSignature new_sig = (AQjmsSignature)
                                   deq_stmt.getORAData(28, AQjmsSignature.getFactory());
  
          ((AQjmsMessage)msg).setSignature(new_sig);
        }
        }
 
        // From here the native and statement routes share the same post-processing.
        if (((AQjmsMessage)msg).isJMSBody() && jms_sess.getCompliant())
          ((AQjmsMessage)msg).setJMSPriority(AQjmsMessage.toJMSPriority(((AQjmsMessage)msg).getJMSPriority()));

 
	  // Process user properties for non-ADT messages
	  if (!(msg instanceof AQjmsAdtMessage))
	    {
	      // Non-ADT messages get their property list converted into a table, which is empty when
	      // the header has no list.
	      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-0 "+msg);
	      hdr = ((AQjmsMessage)msg).getMessageHeaderExt();
	      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-1");
	      plist = hdr.getProperties();
	      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-2");
	      hashtable = null;
	      if (plist == null)
		{
		  hashtable = new Hashtable();
		}
	      else
		{
		  hashtable = AQjmsMessage.convertPropertyListToHashtable(plist);
		}
	      ((AQjmsMessage)msg).setPropertiesHashtable(hashtable);
	    }
      
          // Header only Messages are normalized to be generic messages
	  if ((hashtable != null) &&
	      (hashtable.get("JMS_OracleHeaderOnly") 
	       != null))
	    {
	      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", " Header only, Copying to generic msg");
	      msg = new AQjmsMessage((AQjmsMessage)msg);
              ((AQjmsMessage)msg).setHeaderOnly();
	    }

	  // If delivery mode is set in message property
	  if ((hashtable != null) &&
	      (hashtable.get("JMS_OracleDeliveryMode")
	       != null))
	    {
	      // The delivery mode property is read as a string and parsed. A value that is not a
	      // decimal integer throws NumberFormatException, which is reported as error 120.
	      String deliveryMods = ((AQjmsMessage)msg).
		getStringProperty("JMS_OracleDeliveryMode");
	      ((AQjmsMessage)msg).setJMSDeliveryMode(Integer.parseInt(deliveryMods));
	    }

        // Convert the expiration in seconds to an absolute time
        // based on the message timestamp
        
        if (((AQjmsMessage)msg).getJMSExpiration() <= 0)
          ((AQjmsMessage)msg).setJMSExpiration(0L);
        else
          ((AQjmsMessage)msg).setJMSExpiration
                              (((AQjmsMessage)msg).getJMSExpiration()*1000L+ 
                               ((AQjmsMessage)msg).getJMSTimestamp());

          // The expiration is now absolute, as in jdbcDequeue: a positive number of seconds is
          // multiplied by 1000 and added to the timestamp. The receive time is the local clock.
          Date rt = new Date(); 
          ((AQjmsMessage)msg).setReceiveTime(rt.getTime());
	  if (attempts > 0)
	    ((AQjmsMessage)msg).setJMSRedelivered(true);
	  else
	    ((AQjmsMessage)msg).setJMSRedelivered(false);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "recv_time: "+
                                 rt);

          // Set props_read_only
          ((AQjmsMessage)msg).setPropReadOnly(true);

          // Set the access mode
          ((AQjmsMessage)msg).setAccessMode(0);

	  // Set the destination
          ((AQjmsMessage)msg).setJMSDestination(dest);
          ((AQjmsMessage)msg).session = jms_sess;

	  // noCommit is true for receiveForListener, so only its callers skip the commit here.
	  if (!noCommit)
	    {
	      doCommit(jms_sess);
	    }
  	  // On success, an uncached statement is released here; the error paths below release it
  	  // unconditionally.
  	  if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
		jms_sess.destroyStmt(deq_stmt);           
	}
  
      catch (SQLException e)
      {
	jms_sess.destroyStmt(deq_stmt);
	// An expired wait that reaches this catch, such as one rethrown from the last timed pass,
	// yields null. In mode 4 the same error codes are reported as error 120 instead.
	if ((e.getErrorCode() == 25228 || e.getErrorCode() == 25263)
	    && (del_mode != 4))
	{
	  // 25228 and 25263 are time-out errors
	  msg = null;
	}
	else if (e.getErrorCode() == 1013)
	{
	  // 1013 is thrown by user-cancel
	  msg = null;
	}
	else
	  AQjmsError.throwEx(120, e);
      }
    catch (JMSException e) 
    {
       jms_sess.destroyStmt(deq_stmt);
       AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-ex3",  e);
      AQjmsError.throwEx(120, e);
    }
    catch (Exception e) {
       jms_sess.destroyStmt(deq_stmt);
       AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-ex3",  e);
      AQjmsError.throwEx(120, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit-2");
    return msg;
  }


  @Override
  public void close() throws JMSException
  {
      // Delegates to the inherited close. That path calls markClosed and localClose below, which
      // cancels a waiting receive and releases the consumer's resources.
      super.close();
  }
  
  /*
   * Also cancels a blocking receive in progress when the consumer
   * is marked closed.
   */
  @Override
  void markClosed()
  {
      super.markClosed();
      // A receive in progress is cancelled through the session only when isInUse reports one. A
      // consumer with no active receive just changes state.
      if (jms_sess != null && isInUse())
          jms_sess.cancelBlockingReceive();
  }


  /*
   * Releases the consumer's resources.
   */
  @Override
  protected synchronized void localClose() throws JMSException
  {
     AQjmsOracleDebug.trace(4, "AQjmsConsumer.localClose", "entry");

     // All release work is in closeConsumerResources, which needs the session and destination
     // fields before it clears them.
     closeConsumerResources();

     AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit");
  }

  synchronized void closeConsumerResources()
  {
     AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeConsumerResources", "entry");
     jms_sess.removeConsumer(this);  // Remove itself from the session list
     AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deq_stmt closed");

     // IF the subscriber is durable, then set the active status to false
     if(isDurable() && this.jms_sess.getCompliant() && hasInfo && 
	  cons_name != null && !cons_name.equals("") &&
	  this.client_id != null)
 	{
	  // Deactivation happens only for a durable consumer in a compliant session with hasInfo true,
	  // a non-empty name and a client id. A missing map entry is only traced.
	  if (AQjmsClientSubscriberMap.deactivateClientSubscriber( 
		client_id, cons_name) )
	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deactivate subscriber "
					+ cons_name + " success.");
	  else 
	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deactivate subscriber, "
					+ cons_name + " not found.");
	}
  
    
    // Lowers the consumer count on a temporary destination, balancing addConsForTempDest in the
    // constructor.
    if(cons_dest.isTemp())
      cons_dest.removeConsForTempDest();

     // References are cleared only after the session and destination have been used to deregister
     // the consumer.
     selector = null;
     cons_dest = null;
     cd_factory = null;
     od_factory = null;
     jms_sess = null;


     deq_stmt = null;
     AQjmsOracleDebug.trace(4, "AQjmsConsumer.localClose", "exit-2");
  }

  /**
   * @return The Queue associated with this queue receiver.
   * @exception IllegalStateException thrown on internal error
   */   
  public synchronized Queue getQueue() throws JMSException
  {      
     checkClosed("getQueue");
  
     // Only dest_type 10 has a queue; other consumers get error 107.
     if (dest_type == 10)
       return cons_dest;
     else
       AQjmsError.throwEx(107, "TopicSubscriber");

     return null;
  }

  /**
   * @return the Topic associated with the subscriber
   */   
  public synchronized Topic getTopic() throws JMSException
  {
      
     checkClosed("getTopic");

     // Only dest_type 20 has a topic; other consumers get error 107.
     if (dest_type == 20)
       return cons_dest;
     else
       AQjmsError.throwEx(107, "QueueReceiver");

     return null;
  }

  /** 
   * Return the NoLocal Boolean Attribute of a JMS Consummer
   */
  public synchronized boolean getNoLocal() throws JMSException
  {
      checkClosed("getNoLocal");
      // Queue receivers have no noLocal attribute, so asking for it is error 107, checked before
      // the hasInfo check.
      if(dest_type == 10)
	AQjmsError.throwEx(107, "QueueReceiver");

      if (!hasInfo) {
	    AQjmsError.throwEx(233);
	  }

      return nolocal;
  }

  /**
   * Returns the navigation mode of the consumer.
   */
  public synchronized int getNavigationMode() throws JMSException
  {
     checkClosed("getNavigationMode");
     return navig_mode;
  }

  /**
   * Sets the navigation mode of the consumer.
   *@param navig_mode the navigation mode to be set
   */
  public synchronized void setNavigationMode(int navig_mode) throws JMSException
  {
     checkClosed("setNavigationMode");
     // Only 1, 2 and 3 are accepted, and an invalid value is error 128. The new mode applies from
     // the next receive after the first.
     if (navig_mode != 1
	 && navig_mode != 3
	 && navig_mode != 2)
       AQjmsError.throwEx(128);
     else
       this.navig_mode = navig_mode;

     AQjmsOracleDebug.trace(5, "AQjmsConsumer.setNavigationMode", "navig_mode: "+
                            navig_mode);
  }

  /**
   * There is no closed check. Every dequeue path reads transfxm, so a new name applies from the
   * next dequeue.
   */
  public synchronized void setTransformation(String trans_name) { 
    transfxm = trans_name; 
  }  

  public synchronized String getTransformation() { return transfxm; }  

  boolean isDurable() {return durable; }
  void setDurable(boolean flag ) {durable = flag;} 

  /* Receive and discard
   * The timeout period is default to FOREVER
   */

  public synchronized void receiveNoData()
   throws JMSException
  { 
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "entry"); 
    // A timeout of -1 discards the next message without a time limit.
    receiveNoData(-1L);
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "exit"); 
  }

  /**
   * Receive and discard
   */
    
  public synchronized void receiveNoData(long timeout)
   throws JMSException
  {
    AQjmsConnection jms_conn = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveNoData", "timeout: "+timeout); 

    checkClosed("receiveNoData");

    // Unlike receiveFromAQ, this raises error 113 when the connection is not started.
    jms_conn = jms_sess.getJmsConnection();
    if (!jms_conn.isStarted())
      AQjmsError.throwEx(113);

    jms_sess.checkForGlobalTxn();

    int navig;

    // The navigation is chosen before the lock is taken, so first_receive is cleared even when
    // lockReceive refuses the call.
    if (first_receive)
    {
      navig = 1;  
      first_receive = false;
    }
    else
      navig = navig_mode;

    if (!lockReceive("receiveNoData", timeout))
      return;

      try
      {
        // Queues dequeue with no consumer name and topics with cons_name, both in mode 4, which
        // makes dequeue return without reading a payload.
        if (dest_type == 10) 
          dequeue(cons_dest, timeout, null, 
                      navig, 4, null, false);
        else if (dest_type == 20)
          dequeue(cons_dest, timeout, cons_name, 
                      navig, 4, null, false);
      }
      finally
      {
        unlock("receiveNoData");
      }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "exit");
  } 

  /*
   * The timeout period is default to FOREVER
   */
  public Message receiveSignature()
   throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-1", "entry"); 
    // A timeout of -1 waits without a limit for the signature.
    return receiveSignature(-1L);
  }

  // Receive and return just the update signature associated with message body
  public synchronized Message receiveSignature(long timeout)
   throws JMSException
  {
    AQjmsConnection jms_conn = null;
    Message msg = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveSignature-2", "timeout: "+timeout); 

    checkClosed("receiveSignature");

    jms_conn = jms_sess.getJmsConnection();
    // Like receiveNoData, this raises error 113 when the connection is not started.
    if (!jms_conn.isStarted())
    AQjmsError.throwEx(113);

    jms_sess.checkForGlobalTxn();

    int navig;

    if (first_receive)
    {
      navig = 1;  
      first_receive = false;
    }
    else
      navig = navig_mode;

    if (!lockReceive("receiveSignature", timeout))
      return null;

      try
      {
        // Dequeues in mode 5. On the statement route the returned message carries the signature
        // read from output 28 when is82compatible() is true.
        if (dest_type == 10)
        
          msg = dequeue(cons_dest, timeout, null, 
                      navig, 5, null, false);
        else if (dest_type == 20)
  
          msg = dequeue(cons_dest, timeout, cons_name, 
                      navig, 5, null, false);
      }
      finally
      {
        unlock("receiveSignature");
      }

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "exit"); 
    return msg;

  } 

  public void setXmlReceive(boolean flag)
  {
    // Read by the object message constructors and passed to the native dequeue in later receives.
    xml_receive = flag;
  }

  public Message browse(long timeout, boolean set_lock)
	throws javax.jms.JMSException
  {
      // A timeout of 0 becomes -1, so browse(0) waits without a limit; browseNoWait is the
      // zero-wait form.
      if(timeout == 0)
        timeout = -1;  //0 is special and should only be for receiveNoWait
      
      // deq_mode keeps 1 or 2 after this call, so later receive calls on this consumer also use it
      // until deq_mode changes again.
      if(set_lock)
        deq_mode = 2;
      else
        deq_mode = 1;

      return receiveFromAQ(timeout);
  }
  
  public Message browseNoWait(boolean set_lock)
	throws javax.jms.JMSException
  {
      // Same lasting change to deq_mode as browse, followed by a single no-wait attempt.
      if(set_lock)
        deq_mode = 2;
      else
        deq_mode = 1;

      return receiveFromAQ(0L);
  }


  /**
   * Restart delivery of messages sent to this consumer.
   *
   */
  void restart()
  {
    // The next receive, receiveNoData, receiveSignature or bulk receive navigates with 1 again.
    first_receive = true;
  }

    @Override
    public void finalize()
    {
	// Only traces; it releases nothing.
	AQjmsOracleDebug.println("AQjmsConsumer.finalize");
    }

    /**
     * Runs ocideq after checking that the connection is open. When the DB connection wraps a
     * physical connection, the call runs under that connection's monitor.
     */
    private AQjmsMessage syncedOCIDeq(String qname,
                                             String consumer_name,
                                             int payload_type,
                                             boolean generic_payload,
                                             int dnav,
                                             int del_mode,
                                             String corr_id,
                                             String deq_cond,
                                             byte[] msgid,
                                             int visibility,
                                             int deliveryMode,
                                             long timeout,
                                             boolean xml_receive,
                                             long[] ocilibhdl,
                                             long ociaqctx, 
                                             String transformation,
                                             AQjmsSession jms_sess) 
	            throws Exception
    {

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", 
                                 "Calling Native Deq-2");
	AQjmsOracleDebug.println("Context: "+ociaqctx);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", 
                                 "msg_dequeue_mode: "+del_mode);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", 
                                 "consumer_name: "+consumer_name);

	// The connection comes from the consumer's own session field, while the jms_sess argument is
	// what is forwarded to ocideq.
	AQjmsSession jsess = this.jms_sess;
        AQjmsMessage retmsg = null;

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "ENTRY");
        try
        {              
	    Connection c = jsess.getDBConnection();

	    // The DB connection may wrap a physical connection that is
	    // used for native calls; if there is none, the DB connection
	    // itself is the physical connection
	    Connection pc = ((OracleConnection)c)._getPC();
	    // With a physical connection, the native call runs while holding its monitor, so it is
	    // serialised with any other code synchronising on that object. A closed physical
	    // connection returns null without calling ocideq.
	    if (pc != null)
	    {
		synchronized(pc)
		    {
			AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", 
					       "in connection sync block, conn= "+ c +
					       ", pc-conn="+pc);
			if (!pc.isClosed())
			    {
			      retmsg = ocideq(qname, consumer_name, payload_type,
								 generic_payload, dnav, 
								 del_mode, corr_id, 
								 deq_cond, msgid, visibility, 
								 deliveryMode, timeout, 
								 xml_receive, 
								 ocilibhdl,
								 ociaqctx, transformation, jms_sess);
			    } 
		    }
	    }
	    else 
	    {
		// Without a physical connection the DB connection itself is checked, and a closed one is
		// error 112.
		if (!c.isClosed())
		    retmsg = ocideq(qname, consumer_name, payload_type, generic_payload, dnav, 
                                    del_mode, corr_id, deq_cond, msgid, visibility, deliveryMode, 
                                    timeout, xml_receive, ocilibhdl, ociaqctx, transformation, jms_sess);
                else
		{
		  AQjmsOracleDebug.trace(1, "AQjmsConsumer.syncedOCIDeq", "WARNING!!: Physical " +
		          "connection is null");
		  AQjmsError.throwEx(112, "db connection is closed");
		}
	    }
	}
      catch (javax.jms.IllegalStateException ise)
	{
	  // return whatever was received so far
	}
      finally {AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "EXIT: retmsg="+retmsg); }
	// null when the physical connection was closed or an IllegalStateException was caught.
	return retmsg;
    }
 
    /*
     * Receive a bunch of messages using AQ dequeue and return an array
     * of Message objects
     */
   public Message[] bulkReceive(int batchSize)
   throws JMSException
  { return bulkReceiveFromAQ(-1L, batchSize, null); }

    /*
     * Receive a bunch of messages using AQ dequeue and return an array
     * of Message objects
     */
   public Message[] bulkReceive(int batchSize, long timeout)
   throws JMSException
  { return bulkReceiveFromAQ(timeout, batchSize, null); }

    /*
     * Receive a bunch of messages with no wait
     */
   public Message[] bulkReceiveNoWait(int batchSize)
	throws javax.jms.JMSException
  { return bulkReceiveFromAQ(0L, batchSize, null); }

  /**
   * Bulk Receive Messages using AQ Dequeue operations
   * 
   * A queue must be specified in the AQjmsConsumer's envir.
   * <p> At most batchSize messages are returned.
   * <params> timeout specifies the duration in m.secs to wait
   */


  Message[] bulkReceiveFromAQ(long timeout, int batchSize, AQjmsSignature sig)
       throws JMSException
  {
    // Returns null when the connection is not started, where receiveNoData raises error 113
    // instead. Otherwise it applies the same session-listener, global transaction and
    // first-receive handling as the single receives, then runs bulkDequeue under the receive lock.
    Message msg[] = null;
    AQjmsConnection jms_conn = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.batchReceivefromAQ", "entry");

    checkClosed("bulkReceiveFromAQ");

    jms_conn = jms_sess.getJmsConnection();
    if (!jms_conn.isStarted())
    {  
      return null;
    }

      MessageListener ms = jms_sess.getMessageListener();
      
      if (ms != null)
		 AQjmsError.throwEx(198);

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.batchReceiveFromAQ", 
                         "timeout(millisecs): "+timeout); 

    jms_sess.checkForGlobalTxn();

    int navig;

    // As in the single receives, the first bulk call navigates with 1 and clears first_receive
    // before the lock is taken.
    if (first_receive)
    {
      navig = 1;  
      first_receive = false;
    }
    else
      navig = navig_mode;

    if (!lockReceive("batchReceiveFromAQ(sig)", timeout))
      return null;

      try
      {
        // Queues pass no consumer name and topics pass cons_name; any other dest_type returns
        // null.
        if(dest_type == 10)
          msg = bulkDequeue(cons_dest, timeout,
                        batchSize, null,
                        navig, deq_mode, sig, false);
        else if (dest_type == 20)
          msg = bulkDequeue(cons_dest, timeout,
                        batchSize, cons_name,
                        navig, deq_mode, sig, false);
      }
      finally
      {
        unlock("bulkReceiveFromAQ(sig)");
      }

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "exit");
    return msg;
  }

  /**
   * Bulk Dequeues Messages using AQ Dequeue operations
   * 
   * A queue must be specified in the AQjmsConsumer's envir.
   * <params> timeout specifies the duration in m.secs to wait
   *
   * @param maxNumMsgs Maximum number of messages to dequeue
   *
   * @exception JMSException if <code>dequeue</code> fails.
   */

  Message[] bulkDequeue(AQjmsDestination dest, long timeout,
                        int maxNumMsgs, String cons_name, int navig, int del_mode,
			AQjmsSignature sig, boolean noCommit)
     throws JMSException
  {

    // Dequeues up to maxNumMsgs messages in one array statement call, always on the statement
    // route and only for the six JMS payload types; other types are error 127. It returns null for
    // mode 4, for a closed consumer, when no messages came back and for an expired wait.
    ResultSet rs = null;

    Message msg[] = null;

    AQjmsGenMessages_C      genMsgs = null;
    AQjmsGenMessage_C       genMsg[] = null;
    AQjmsTextMessages_C     txtMsgs = null;
    AQjmsTextMessage_C      txtMsg[] = null;
    AQjmsBytesMessages_C    byteMsgs = null;
    AQjmsBytesMessage_C     byteMsg[] = null;
    AQjmsMapMessages_C      mapMsgs = null;
    AQjmsMapMessage_C       mapMsg[] = null;
    AQjmsObjectMessages_C   objMsgs = null;
    AQjmsObjectMessage_C    objMsg[] = null;
    AQjmsStreamMessages_C   streamMsgs = null;
    AQjmsStreamMessage_C    streamMsg[] = null;
    AQjmsMessageProperties  msgProp = null;
    AQjmsMessageProperty    prop[] = null;
     
    AQjmsPropertyList   plist = null;

    Map map = null;
    Hashtable hashtable = null;
    AQjmsMessageHeaderExt hdr = null;
    byte [][]msgidarray = null;
    String deq_cond = null;
    String corr_id = null;

    long int_timeout;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.bulkDequeue", "entry");

    checkClosed("bulkDequeue");

    // Milliseconds round up to whole seconds, as in dequeue: 1500 ms gives 2, and 0 stays a single
    // no-wait pass.
    if (timeout >= 0)
      int_timeout = (timeout+999L)/1000L; // round up to the next second
    else
      int_timeout = -1L;

    long close_check_interval = jms_sess.getCloseCheckInterval();

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "sec_timeout: "+
                           int_timeout+"  close_check_interval: "+
                           close_check_interval);

    long iterations;
    long interval;
    long tmp_timeout = int_timeout;
    
    // The same slicing as dequeue: 25 with an interval of 10 gives 3 passes waiting 10, 10 and 5.
    if (tmp_timeout > close_check_interval)
    {
      iterations = (tmp_timeout /  close_check_interval);
      interval = tmp_timeout % close_check_interval;

      if (interval > 0)
        iterations++;
      else
        interval = close_check_interval;
    }
    else
    {
      iterations = 1;
      interval = tmp_timeout;
    }
    AQjmsOracleDebug.println("Timeout: "+int_timeout + " Iterations: "+iterations+
                             " Interval: "+close_check_interval+
                             " Last_interval: "+ interval);

    long wt_time = close_check_interval;

    if (dest == null || dest.getCompleteName() == null)
      AQjmsError.throwEx(200);

    jms_sess.getJmsConnection();

    try
    {
      map = jms_sess.getDBConnection().getTypeMap(); 
    }
    catch (Exception ce)
    {
      AQjmsError.throwEx(112, ce);
    }

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "After getDbConnection");

    try
    {    
      // Registers the agent, signature, recipient, property and JMS message types on the
      // connection's type map before the call. A class that cannot be loaded is error 146.
      map.put("SYS.AQ$_AGENT", 
                     Class.forName("oracle.AQ.AQOracleAgent")); 
      map.put("SYS.AQ$_SIG_PROP", 
                     Class.forName("oracle.jms.AQjmsSignature")); 

      map.put("SYS.AQ$_RECIPIENTS", 
                     Class.forName("oracle.jms.AQjmsRecipients")); 

      map.put("SYS.AQ$_JMS_MESSAGE_PROPERTY", 
                     Class.forName("oracle.jms.AQjmsMessageProperty")); 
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
      map.put("SYS.AQ$_JMS_MESSAGE", 
                     Class.forName("oracle.jms.AQjmsGenMessage_C"));
    }
    catch (Exception ce)
    {
      AQjmsError.throwEx(146);
    }

      try
     {
	String q_name = null;
        String p_data_type = null;
	AQjmsMessage m = null;


        if(transfxm == null)
	  p_data_type = dest.getAdtType(); 
	else 
        {  
	  AQjmsTransform transform;

	  transform = AQjmsUtil.getTransType(jms_sess.getDBConnection(),
                                             dest, transfxm);
	  p_data_type = transform.getDestType();

        }

       q_name = dest.getCompleteName();

       AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "q_name: "+q_name+
                               "  p_data_type: "+p_data_type);


        // Extract correlation id or condition from the selector
        if (selector != null)
          {
              AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);

              // Only correlation and rule selectors are bound on this statement; a message-id
              // selector is traced but adds no filter.
              if (selector.getSelectorType() == 30)
              {
		AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: "
                                             + RepConversion.bArray2String(selector.getSelectorMessageId()));
              }
              else if (selector.getSelectorType() == 20)
              {
                corr_id = selector.getSelectorCorrelationId();
                AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " + corr_id);
              }
              else if (selector.getSelectorType() == 50)
              {
                deq_cond = selector.getRule();
                AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " + deq_cond);
              }
	  }
	  
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", 
                                 "use_ociaq_lib = false");
	    // Array statement layout: 1 queue, 2 batch size, 3 consumer, 4 mode, 5 navigation, 6
	    // visibility, 7 wait, 8 correlation, 9 condition, 10 signature and 11 transformation. The
	    // outputs are 12 properties, 13 messages, 14 message ids and 15 the count.
	    deq_stmt = jms_sess.getArrayDequeueStmt(p_data_type);
	    deq_stmt.setString(1, q_name);
            // At most maxNumMsgs messages come back from one call.
            deq_stmt.setObject(2, maxNumMsgs, Types.INTEGER);
	    deq_stmt.setString(3, cons_name);
	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "consumer_name: "+
				   cons_name);
	    if (selector != null)
	      {
		AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);

		if (selector.getSelectorType() == 20)
		  {
		    deq_stmt.setString(8, corr_id);
		    deq_stmt.setString(9, null);
		    AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + corr_id);
		  }
                else if (selector.getSelectorType() == 50)
                {
                    deq_stmt.setString(8, null);
                    deq_stmt.setString(9, deq_cond);
                    AQjmsOracleDebug.println("AQjmsConsumer selector-condition: " + deq_cond);
                }
		else
		  {
		    deq_stmt.setString(8, null);
		    deq_stmt.setString(9, null);
		  }
	      }
	    else
	      {
		deq_stmt.setString(8, null);
		deq_stmt.setString(9, null);
	      }
	    deq_stmt.setObject(4, del_mode, Types.INTEGER);
	    deq_stmt.setObject(5, navig, Types.INTEGER);
            deq_stmt.setObject(6, visibility, Types.INTEGER);

	    AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "dq_mode: "+
				   del_mode + "navig: " + navig +
                                   "visibility: "+visibility); 

	    deq_stmt.registerOutParameter(12, Types.ARRAY, 
                                             "SYS.AQ$_JMS_MESSAGE_PROPERTIES");

            // The collection type for output 13 follows the payload type. Any payload type other
            // than the six JMS types is error 127 before the statement runs.
            if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_MESSAGES");
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_TEXT_MESSAGES");
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_BYTES_MESSAGES");
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_STREAM_MESSAGES");
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_MAP_MESSAGES");
            else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
	       deq_stmt.registerOutParameter(13, Types.ARRAY, 
                                             "SYS.AQ$_JMS_OBJECT_MESSAGES");
            else
                       AQjmsError.throwInvalidDestEx(127); 

            deq_stmt.registerOutParameter(14, Types.ARRAY, 
                                             "SYS.AQ$_JMS_ARRAY_MSGIDS");
            deq_stmt.registerOutParameter(15, Types.INTEGER);
  
            if (sig != null)
              deq_stmt.setORAData(10, sig);
            else
              deq_stmt.setNull(10, Types.STRUCT, "SYS.AQ$_SIG_PROP");

            deq_stmt.setString(11, this.transfxm);

        if (int_timeout == -1L)
        {
            while(true)
            {
             boolean retry = false;

                  try
                    {
		      
                    // Every unlimited pass rebinds the wait to a full close_check_interval.
                    wt_time = close_check_interval;
                    AQjmsOracleDebug.println("AQjmsConsumer.bulkDequeue: wt_time: " + wt_time);		      
  	            deq_stmt.setLong(7, wt_time);
		    rs = executeDequeueSqlCheck25242(5);
		    } catch (SQLException e)
		    {
		       AQjmsOracleDebug.println("SQL excpetion-1:"+e.getErrorCode());

                   // Expired passes are retried without a closed check here; the closed check
                   // after each pass below ends the loop instead.
                   if (((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263)))
                   {
                          retry = true;
			  try
			  {
                            if (rs != null)
                              rs.close();
                          } catch (Exception ee) {}
		       }
                       else
                       {
                           AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.bulkDequeue-sqlex", e);
                           throw e;
		       }
                   }

                AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);

                // After every pass, successful or not, a closed consumer returns null before any
                // results are read or committed.
                if (isClosed())
                {
                  AQjmsOracleDebug.println("Session closed: return");
                  if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
		    jms_sess.destroyStmt(deq_stmt);
                  return null;
                }

                if (retry)
                {
                  Thread.yield();
                  continue;
		}
		break;
            }
        }
        else // Non-forever cases.
        {
          for (int i = 0; i < iterations; i++) 
    	    {
		boolean retry = false;

	       try
	        {
                   // The wait is rebound on every pass: close_check_interval for all passes except
                   // the last, which waits the remainder.
                   if (i == iterations - 1)
                     wt_time = interval;
                   else
                     wt_time = close_check_interval;

		   AQjmsOracleDebug.println("AQjmsConsumer.bulkDequeue: wt_time: " + wt_time);

                       deq_stmt.setLong(7, wt_time);
                       rs = executeDequeueSqlCheck25242(5);
		} catch (SQLException e)
		{
                   AQjmsOracleDebug.println("SQL excpetion-2:"+e.getErrorCode());
		   // An expired pass before the last one is retried. On the last pass it is rethrown, and
		   // the outer catch returns null.
		   if ((i < (iterations - 1)) &&
		       ((e.getErrorCode() == 25228) || (e.getErrorCode() == 25263)))
		     {
		       retry = true;
		       try
			{ 
                        if (rs != null) rs.close(); 
                        } 
                       catch (Exception ee) {}		       
		     }
		   else 
		     throw e;
		}

                AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);

                if (isClosed())
                {
                 AQjmsOracleDebug.println("Session closed: return");
                 if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
                     jms_sess.destroyStmt(deq_stmt);
                 return null;
                }

		if (retry)
		  {
		    Thread.yield();
		    continue;
		  }
		
		break;
            }
        }

 	// Mode 4 returns null without reading the output arrays.
 	if (del_mode == 4)
	{
           AQjmsOracleDebug.trace(4, "AQjmsConsumer.bulkDequeue", "exit-1");
           if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
             jms_sess.destroyStmt(deq_stmt);
           return null;
        }

       // Output 15 is the number of messages dequeued. A count of 0 leaves msg null, but the
       // commit below still runs.
       if (deq_stmt.getInt(15) > 0)

       {
        if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {

          // Each collection is read with its own ORAData factory and unpacked with getArray; msg
          // gets one slot per element.
          genMsgs= (AQjmsGenMessages_C) deq_stmt.getORAData(13, 
                                          AQjmsGenMessages_C.getORADataFactory());
            genMsg = genMsgs.getArray();
          
            msg = new Message[genMsg.length];

            int jmsMsgType = 0;

            for (int j=0; j<genMsg.length; j++)
            {
                // The same message type codes as the single dequeue: 0 text, 1 bytes, 2 stream, 3
                // map and 4 object. Any other value is error 108, reported as error 120.
                jmsMsgType = genMsg[j].getMessageType();

                 switch (jmsMsgType)
                 {
                   case 0:
                     msg[j] = new AQjmsTextMessage(jms_sess, genMsg[j]);
                     break;

                   case 1: 
                     msg[j] = new AQjmsBytesMessage(jms_sess, genMsg[j]);
                     break;

                   case 2: 
                     msg[j] = new AQjmsStreamMessage(jms_sess, genMsg[j]);
                     break;

                   case 3: 
                     msg[j] = new AQjmsMapMessage(jms_sess, genMsg[j]);
                     break;

                   case 4: 
                     msg[j] = new AQjmsObjectMessage(jms_sess, genMsg[j]);
                     break;

                   default:
                   {
                     String msgErr = "The message_type within aq$_jms_message ADT "+ jmsMsgType +
                                     " is not valid JMS message type";
                     AQjmsError.throwEx(108, msgErr);
                   }
	         }
             }

             AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "general payload messaeg retrieved");
        }

        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {
          txtMsgs= (AQjmsTextMessages_C) deq_stmt.getORAData(13, 
                                          AQjmsTextMessages_C.getORADataFactory());
          txtMsg = txtMsgs.getArray();
          
          msg = new Message[txtMsg.length];

          for (int j=0; j<txtMsg.length; j++)
          {
            msg[j] = new AQjmsTextMessage(jms_sess, txtMsg[j]);
          }
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "text_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        { 
          byteMsgs=(AQjmsBytesMessages_C) deq_stmt.getORAData(13,
                                             AQjmsBytesMessages_C.getORADataFactory());
          byteMsg = byteMsgs.getArray();
          
          msg = new Message[byteMsg.length];

          for (int j=0; j<byteMsg.length; j++)
          {
            msg[j] = new AQjmsBytesMessage(jms_sess, byteMsg[j]);
          }
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "bytes_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
          mapMsgs = (AQjmsMapMessages_C) deq_stmt.getORAData(13, 
                                               AQjmsMapMessages_C.getORADataFactory());
          mapMsg = mapMsgs.getArray();
          
          msg = new Message[mapMsg.length];

          for (int j=0; j<mapMsg.length; j++)
          {
            msg[j] = new AQjmsMapMessage(jms_sess, mapMsg[j]);
          }

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "map_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          objMsgs = (AQjmsObjectMessages_C) deq_stmt.getORAData(13, 
                                               AQjmsObjectMessages_C.getORADataFactory());
          objMsg = objMsgs.getArray();
          
          msg = new Message[objMsg.length];

          for (int j=0; j<objMsg.length; j++)
          {
            msg[j] = new AQjmsObjectMessage(jms_sess, objMsg[j], xml_receive);
          }

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "object_message retrieved");
        }
        else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          streamMsgs = (AQjmsStreamMessages_C) deq_stmt.getORAData(13, 
                                               AQjmsStreamMessages_C.getORADataFactory());
          streamMsg = streamMsgs.getArray();
          
          msg = new Message[streamMsg.length];

          for (int j=0; j<streamMsg.length; j++)
          {
            msg[j] = new AQjmsStreamMessage(jms_sess, streamMsg[j]);
          }

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "stream_message retrieved");
        }
        else
                AQjmsError.throwInvalidDestEx(127); 

        // Fetch the message properties and message ids
        
        msgProp = (AQjmsMessageProperties)
                  deq_stmt.getORAData(12, AQjmsMessageProperties.getORADataFactory());

        // Properties, ids and messages are matched by position j, and msg.length bounds the loop,
        // so prop and the id array must be at least as long as msg.
        prop = msgProp.getArray();

        // The ids come back as a SQL array and are unpacked as a two-dimensional byte array, one
        // row per message.
        ARRAY msgIDArray = deq_stmt.getARRAY(14);
           
        if (msgIDArray != null) {
          msgidarray = (byte[][])msgIDArray.getArray();
        }

        // Every message gets the same header treatment as in dequeue, with values taken from its
        // own property element instead of output parameters.
        for(int j=0; j< msg.length; j++)
        {
          // Set EnqueueTime    
     
 	  long enq_time = prop[j].getEnqueueTime().getTime();
          ((AQjmsMessage)msg[j]).setEnqueueTime(enq_time);
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "set AQ enqueue_time as "+
                               enq_time);	

          // Set the message status 
          ((AQjmsMessage)msg[j]).setMessageState(prop[j].getState());
	
	  // Set JMSMessageId
  
          ((AQjmsMessage)msg[j]).setJMSMessageID(msgidarray[j]);

          // Set JMSCorrelationId
          msg[j].setJMSCorrelationID(prop[j].getCorrelation());

          // Set JMSPriority
          msg[j].setJMSPriority(prop[j].getPriority());
   
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "msg_id: "+
                         msg[j].getJMSMessageID()+
                         " corrid: "+
                         prop[j].getCorrelation()+
                         " priority: "+
                         prop[j].getPriority());
  
          // Set Delay
          ((AQjmsMessage)msg[j]).setDelay(prop[j].getDelay());
        
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "msg_delay(secs): "+
                               prop[j].getDelay());
        
          // Set Expiration
          msg[j].setJMSExpiration(prop[j].getExpiration().longValue());
        
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "exptime(secs): "+
                               prop[j].getExpiration());
        
          // Set Attempts
          ((AQjmsMessage)msg[j]).setAttempts(prop[j].getAttempts());

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "attempts: "+
                               prop[j].getAttempts().intValue());

          // Set Exception Queue      
          ((AQjmsMessage)msg[j]).setExceptionQueue(prop[j].getExceptionQueue());

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "excp_q: "+
			       prop[j].getExceptionQueue());
 
          // Set Sender Id
          ((AQjmsMessage)msg[j]).setSenderID(prop[j].getSenderId());

           AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "Sender"+prop[j].getSenderId());

	  // Set original message Id
	  ((AQjmsMessage)msg[j]).setOriginalMessageId(prop[j].getOriginalMsgid());

    	  ((AQjmsMessage)msg[j]).setSignature(prop[j].getSignature());

          if (((AQjmsMessage)msg[j]).isJMSBody() && jms_sess.getCompliant())
            msg[j].setJMSPriority(AQjmsMessage.toJMSPriority(msg[j].getJMSPriority()));
  
  	  // Process user properties unless an ADT factory is in use
	  if (cd_factory == null && od_factory == null)
	  {
	      // The property table is built only when no ADT factory is set. Otherwise the table from
	      // the previous message, or null, is what the header-only and delivery-mode checks below
	      // see.
	      hdr = ((AQjmsMessage)msg[j]).getMessageHeaderExt();
      
	      plist = hdr.getProperties();
	      hashtable = null;
	      if (plist == null)
	      {  
		  hashtable = new Hashtable();
	      }
	      else 
	      {
		  hashtable = AQjmsMessage.convertPropertyListToHashtable(plist);
	      }
	      ((AQjmsMessage)msg[j]).setPropertiesHashtable(hashtable);
	  }
      
          // Header only Messages are normalized to be generic messages
	  if ((hashtable != null) &&
	      (hashtable.get("JMS_OracleHeaderOnly") 
	       != null))
	  {
	      // A header-only message replaces its array slot with a plain AQjmsMessage copy.
	      AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", " Header only, Copying to generic msg");
	      m = new AQjmsMessage((AQjmsMessage)msg[j]);
	      msg[j] = m;
	      ((AQjmsMessage)msg[j]).setHeaderOnly();
	  }

	  // If delivery mode is set in message property
	  if ((hashtable != null) &&
	      (hashtable.get("JMS_OracleDeliveryMode")
	       != null))
	  {
	      String deliveryMods = msg[j].
		getStringProperty("JMS_OracleDeliveryMode");
	      msg[j].setJMSDeliveryMode(Integer.parseInt(deliveryMods));
	  }

        // Convert the expiration in seconds to an absolute time
        // based on the message timestamp
        
        if (msg[j].getJMSExpiration() <= 0)
          msg[j].setJMSExpiration(0L);
        else
          msg[j].setJMSExpiration(msg[j].getJMSExpiration()*1000L+ 
                               msg[j].getJMSTimestamp());

        // The expiration is now absolute, the positive number of seconds times 1000 plus the
        // timestamp. The receive time is taken per message.
        Date rt = new Date(); 
        ((AQjmsMessage)msg[j]).setReceiveTime(rt.getTime());
	
	// A message is marked redelivered exactly when its attempt count is above 0.
	if (prop[j].getAttempts().intValue() > 0)
	  msg[j].setJMSRedelivered(true);
	else
	  msg[j].setJMSRedelivered(false);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.bulkDequeue", "recv_time: "+
                               rt);
	  // Set props_read_only
	  ((AQjmsMessage)msg[j]).setPropReadOnly(true);

	  // Set the access mode
	  ((AQjmsMessage)msg[j]).setAccessMode(0);
  
	  // Set the destination
	  msg[j].setJMSDestination(dest);
	}

       }

       // The commit runs whenever noCommit is false, including when zero messages came back.
       if(!noCommit)
       {
          doCommit(jms_sess);
       }

       // On success, an uncached statement is released here; error paths release it
       // unconditionally.
       if (!jms_sess.isDeqStmtCachingEnabled() && deq_stmt != null) 
          jms_sess.destroyStmt(deq_stmt);
	}
  
        catch (SQLException e)
	{
	  jms_sess.destroyStmt(deq_stmt);
	  // An expired wait, such as one rethrown from the last timed pass, yields null outside mode
	  // 4. Every other SQL error, 1013 included, becomes error 120.
	  if ((e.getErrorCode() == 25228 || e.getErrorCode() == 25263)
	      && (del_mode != 4))
	    {  
              // 25228 and 25263 are time-out errors
	      msg = null;
	    }
	  else
	    AQjmsError.throwEx(120, e);
	}
       
        catch (Exception e)
	{
          // Any other failure, including JMS errors such as 108, is reported as error 120 after
          // the statement is released.
          jms_sess.destroyStmt(deq_stmt);
          AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.bulkDequeue-ex3",  e);
          AQjmsError.throwEx(120, e);
	}
  
     AQjmsOracleDebug.trace(4, "AQjmsConsumer.bulkDequeue", "exit-2");
     return msg;
  }

}
