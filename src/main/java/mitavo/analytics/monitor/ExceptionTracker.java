package mitavo.analytics.monitor;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Counts exceptions per id, where the id is the method name passed to recordException. Access to
 * the map goes through lock. The contents are stored as an "Internal" element holding one
 * "Exception" child per id.
 */
class ExceptionTracker {

    /**
     * The maximum length of the exception messages tracked
     */
    private static int maxMessageLength = 200;

    /**
     * Synchronization object to ensure that the methods in ExceptionTracker are thread safe
     */
    private Object lock = new Object();

    /**
     * Dictionary which maps from the exception id as key to ExceptionRecord instances as values
     */
    private Map<String, ExceptionRecord> exceptions = new HashMap<String, ExceptionRecord>();


    /**
     * Removes a set of exceptions that are already uploaded
     */
    void removeExceptionsFrom(ExceptionTracker current)
    {
        // A null or empty tracker leaves this one unchanged.
        if(current == null || !current.hasExceptions())
        {
            return;
        }

        synchronized(this.lock)
        {
            // Only the ids of current matter. Each shared id is dropped entirely, whatever its
            // count is here.
            for(String key : current.exceptions.keySet())
            {
                this.exceptions.remove(key);
            }
        }
    }

    /**
     * Reads "Internal/Exception" elements and skips any without an id. A missing count means 1. A
     * later element with the same id overwrites an earlier one. Nothing is thrown; any failure
     * leaves a "SelfAnalytics.LoadFromXML" entry with count 1.
     */
    public void readFrom(XmlDocument doc, Node session)
    {
        try
        {	
            // access the nodes and deserialize
            NodeList exceptionNodes = doc.selectNodesFrom("Internal/Exception", session);
            if(exceptionNodes != null)
            {
                for(int i=0; i < exceptionNodes.getLength(); i++)
                {	
                    Node exceptionNode = exceptionNodes.item(i);

                    if(exceptionNode.getNodeType()!=Node.ELEMENT_NODE||!"Exception".equals(exceptionNode.getNodeName()))
                    {
                        continue;
                    }
                    try
                    {
                        Element exceptionElement = (Element)exceptionNode;

                        // find exception message in id attribute
                        ExceptionRecord e = new ExceptionRecord();
                        String key = exceptionElement.getAttribute("id");
                        if(Strings.isNullOrEmpty(key))
                        {
                            continue;
                        }

                        // count may default to 1
                        String count = exceptionElement.getAttribute("count");
                        // A non-numeric count throws here, so this node becomes the self-analytics
                        // entry and loading moves on to the next node.
                        e.count = Strings.isNullOrEmpty(count)? 1 : Integer.parseInt(count);

                        // add an exception record
                        e.info = exceptionElement.getAttribute("info");
                        this.exceptions.put(key, e);
                    }
                    catch(Exception ex)
                    {
                        try
                        {
                            // whoops - nothing to be done if anything goes wrong - pretend we logged something
                            ExceptionRecord e = new ExceptionRecord();
                            e.count = 1;
                            // This put replaces any earlier marker, so the count stays 1 however
                            // many nodes fail.
                            this.exceptions.put("SelfAnalytics.LoadFromXML", e);
                        }
                        catch(Exception ee)
                        {
                        }				
                    }
                }
            }
        }
        catch(Exception ex)
        {
            try
            {
                // whoops - nothing to be done if anything goes wrong - pretend we logged something
                ExceptionRecord e = new ExceptionRecord();
                e.count = 1;
                this.exceptions.put("SelfAnalytics.LoadFromXML", e);
            }
            catch(Exception ee)
            {
            }		
        }	
    }

    /**
     * Writes nothing when there are no exceptions. A count of 1 or less is left out, and
     * readFrom reads a missing count back as 1. So a count of 3 gives count="3", and a count of
     * 1 gives no attribute.
     */
    public void writeTo(XmlWriter writer)
    {
        // take a local lock to ensure that a writeTo does not interfere with any state changes while writing
        boolean createdXmlNode = false;

        synchronized(this.lock)
        {
            // if we are to write any exception records
            if(hasExceptions())
            {
                try
                {
                    // top element
                    XmlWriters.writeElement(writer, "Internal", "none", null);
                    createdXmlNode = true;									            

                    for(String key : this.exceptions.keySet())
                    {
                        // A record that fails to write is skipped, and the remaining ids are still
                        // written.
                        try
                        {
                            ExceptionRecord record = this.exceptions.get(key);
                            XmlWriters.writeFullElement(writer, "Exception", "id", key, "count" ,  record.count > 1 ?  Integer.toString(record.count) : null, "info", record.info);
                        }
                        catch(Exception ex1)
                        {
                        }
                    }
                }
                catch(Exception ex)
                {
                    // whoops - nothing to be done if anything goes wrong
                }

                finally
                {
                    try
                    {										
                        // "Internal" is ended only once it was started.
                        if(createdXmlNode)
                        {
                            writer.endElement();
                        }
                    }
                    catch(Exception ex2)
                    {
                    }
                }	
            }
        }
    }


    /**
     * Track exception with the message. If the exception is known, it will only track the times occured.
     * @param message - the exception with message to be tracked
     */
    public void trackException(String methodName, String message)
    {
        // Never throws. If recording fails, the failure is recorded under
        // "SelfAnalytics.TrackExceptionMessageInternal", with the method name as its info.
        try
        {
            recordException(methodName, message);
        }
        catch(Exception ex)
        {
            safeRecordException("SelfAnalytics.TrackExceptionMessageInternal",methodName);
        }
    }

    /**
     * Generate a message describing the throwable and track the exception
     * @param e - the throwable exception instance.
     */
    public void add(String methodName, Throwable e)
    {
        // Swallow ThreadDeath exception
        if(e == null || ThreadDeath.class.isInstance(e))
            return;

        // The message is trimmed and joined to the class name with ':', e.g.
        // "java.io.IOException:disk full", followed by the stack trace part.
        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append(e.getClass().getName());
        }
        catch(Exception ex)
        {
            sb.append("?");
        }

        if(!Strings.isNullOrEmpty(e.getMessage()))
        {
            try
            {
                sb.append(":" + e.getMessage().trim());
            }
            catch(Exception ex)
            {
                sb.append(":?");
            }
        }

        try
        {
            for (StackTraceElement frame : e.getStackTrace())
            {
                sb.append(" at ").append(frame);
            }
        }
        catch(Exception ex)
        {
            sb.append(" at ?");
        }			

        trackException(methodName, sb.toString());
    }

    boolean hasExceptions()
    {
        synchronized(this.lock)
        {
            return this.exceptions.size() > 0;
        }
    }

    /**
     * The records are copied, so later count changes in either tracker do not reach the other.
     */
    ExceptionTracker copy()
    {
        ExceptionTracker result = new ExceptionTracker();

        synchronized(this.lock)
        {
            for(String key : this.exceptions.keySet())
            {
                ExceptionRecord value = this.exceptions.get(key);

                ExceptionRecord record = new ExceptionRecord();
                record.count = value.count;
                record.info = value.info;

                result.exceptions.put(key, record);
            }
        }

        return result;
    }


    /**
     * Records the exception as an exception record
     */
    void recordException(String methodName, String fullMessage)
    {
        // The first call for a method name stores the message, and later calls only raise the
        // count. A new record starts at 0 and is incremented to 1 below. A null fullMessage throws
        // on the first call for a name. A 250-char message is stored as its first 200 chars plus "
        // [+50]".
        synchronized(this.lock)
        {
            if(!this.exceptions.containsKey(methodName))
            {
                String message = fullMessage.length() > ExceptionTracker.maxMessageLength ?
                        String.format("%s [+%d]", fullMessage.substring(0, ExceptionTracker.maxMessageLength), fullMessage.length() - ExceptionTracker.maxMessageLength) :
                            fullMessage;

                        // to ensure that the exception info which is stored in XML does
                        // not have any line feeds or carriage returns
                        message = message.replace("\n", " ").replace("\r", " ");

                        this.exceptions.put(methodName, new ExceptionRecord());
                        this.exceptions.get(methodName).info =  message;
            }

            this.exceptions.get(methodName).count++;
        }
    }

    /**
     * Records the exception in a safe way to ensure nothing fails in the process of recording the exception
     */
    void safeRecordException(String methodName, String fullMessage)
    {		
        // All exceptions from recording are swallowed.
        try
        {
            recordException(methodName, fullMessage);
        }
        catch(Exception ex)
        {
        }
    }
}
