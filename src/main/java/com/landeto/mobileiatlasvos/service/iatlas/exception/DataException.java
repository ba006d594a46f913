package com.landeto.mobileiatlasvos.service.iatlas.exception;

/**
 * Custom exception class.  This is a runtime exception that can be thrown by the
 * application when a more specific exception is not available.
 *
 */
public class DataException extends RuntimeException
{

   /** Creates a new instance of DataException. */
   public DataException(){}

   /** 
    * Creates a new instance of DataException with the given message.
    * @param message The message.
    */
   public DataException( String message )
   {
      // DataException is unchecked, so methods can throw it without declaring it.
      super( message );
   }

   /**
    * Simple overloaded constructor.
    * @param message
    *    A user defined message string.
    * @param cause
    *    Exception
    */
   public DataException( String message, Throwable cause )
   {
      // Keeps the cause so its stack trace stays attached, as clone does in VObase.
      super( message, cause );
   }

   /**
    * Simple overloaded constructor.
    * @param cause
    *    Exception
    */
   public DataException( Throwable cause )
   {
      super( cause );
   }
   
}
