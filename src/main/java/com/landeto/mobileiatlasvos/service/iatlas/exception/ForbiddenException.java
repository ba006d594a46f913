/*
 * Subtype of DataException for forbidden access; its four constructors pass message and cause
 * straight to the parent, so it stays unchecked.
 */
package com.landeto.mobileiatlasvos.service.iatlas.exception;

/**
 * {@link DataException} signalling that access is forbidden.
 */
public class ForbiddenException extends DataException
{

   public ForbiddenException(){}

   public ForbiddenException( String message )
   {
      super( message );
   }

   public ForbiddenException( String message, Throwable cause )
   {
      super( message, cause );
   }

   public ForbiddenException( Throwable cause )
   {
      super( cause );
   }
   
}
