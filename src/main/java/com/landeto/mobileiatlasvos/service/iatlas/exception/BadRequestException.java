package com.landeto.mobileiatlasvos.service.iatlas.exception;

/**
 * {@link DataException} signalling that a request is not well formed.
 */
public class BadRequestException extends DataException
{

   /**
    * No message and no cause.
    */
   public BadRequestException(){}

   public BadRequestException( String message )
   {
      super( message );
   }

   public BadRequestException( String message, Throwable cause )
   {
      super( message, cause );
   }

   public BadRequestException( Throwable cause )
   {
      super( cause );
   }
   
}
