/*
 * Carries the details of an HTTP error as a business-object event: the request and response it
 * happened on, a message, a detail message and the causing exception. The producer, database name
 * and session go to the base event class. Each getter returns exactly the value passed to the
 * constructor, which checks none of them, so any of them may be null.
 */
package com.syrorio.srv.busobj;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.srv.api.AgiSession;

/**
 * Encapsulates an HTTP error.
 */
public class AgoHttpErrorEvent extends AgoBusinessObjectEvent
{
   /**
    * Request and response are held as given so a handler of the event can still inspect the
    * request or write to the response.
    */
   private AgiHttpServletRequest   m_request;
   private AgiHttpServletResponse   m_response;
   private String            m_errorMessage;
   /**
    * Kept apart from the main message so the two texts can be shown separately.
    */
   private String            m_detailMessage;
   /**
    * The cause, if any; a message-only error passes null.
    */
   private Throwable         m_exception;

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent Constructor
   //------------------------------------------------------------------------------
   public AgoHttpErrorEvent(    AgiServerEventProducer producer,
                  String dbName,
                   AgiSession session,
                  AgiHttpServletRequest request,
                   AgiHttpServletResponse response,
                   String message,
                  String detail,
                 Throwable exception )
   {
      super( producer, dbName, session );
      m_request = request;
      m_response = response;
      m_errorMessage = message;
      m_detailMessage = detail;
      m_exception = exception;
   }

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent.getRequest
   //------------------------------------------------------------------------------
   /**
    * Gets the current HTTP request
    */
   public AgiHttpServletRequest getRequest()
   {
      return m_request;
   }

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent.getResponse
   //------------------------------------------------------------------------------
   /**
    * Gets the current HTTP response
    */
   public AgiHttpServletResponse getResponse()
   {
      return m_response;
   }

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent.getErrorMessage
   //------------------------------------------------------------------------------
   /**
    * Get the error message for this event
    */
   public String getErrorMessage()
   {
      return m_errorMessage;
   }

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent.getDetailMessage
   //------------------------------------------------------------------------------
   /**
    * Get the detail message for this event
    */
   public String getDetailMessage()
   {
      return m_detailMessage;
   }

   //------------------------------------------------------------------------------
   // AgoHttpErrorEvent.getException
   //------------------------------------------------------------------------------
   /**
    * Get the exception for this event
    */
   public Throwable getException()
   {
      return m_exception;
   }
}
