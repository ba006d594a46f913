/*
 * Unchecked DataException subtype for unauthorized callers that adds no state: each of its four
 * constructors forwards its message and cause arguments unchanged to the parent.
 */
package com.landeto.mobileiatlasvos.service.iatlas.exception;

/**
 * {@link DataException} signalling that the caller is not authorized.
 */
public class UnauthorizedException extends DataException
{

   public UnauthorizedException(){}

   public UnauthorizedException( String message )
   {
      super( message );
   }

   public UnauthorizedException( String message, Throwable cause )
   {
      super( message, cause );
   }

   public UnauthorizedException( Throwable cause )
   {
      super( cause );
   }
   
}
