package com.landeto.mobileiatlasvos.service.iatlas;

import com.landeto.mobileiatlasvos.service.iatlas.exception.DataException;

import java.io.Serializable;

/**
 * Base Value Object for Value Objects that have a unique id and
 * sequence number.
 * <br><br>
 * <b>Value Object.  Bean that represents a Value Object</b> 
 */
public class VObase implements Serializable, Cloneable
{

   /**
    * Changing this value makes previously serialized instances fail to deserialize.
    */
   protected static final long serialVersionUID = 1L;
   /**
    * Left null when never set; the setter boxes an int, so once set it cannot be cleared back to
    * null.
    */
   private Integer errorCode;
   private String errorMsg;

   /**
    * Unique ID of the object.
    */
   protected String id;

   /**
    * Sequence of the object.
    */
   protected Integer sequence;
   
   /**
    * Additional error code (normally null).
    * @return
    *    The integer error code.  Null if none.
    */
   public Integer getErrorCode()
   {
      return errorCode;
   }

   /**
    * Set the additional error code.
    * @param errorCode
    *    The error code.
    */
   public void setErrorCode( int errorCode )
   {
      this.errorCode = errorCode;
   }

   /**
    * Additional error message (normally null).
    * @return
    *    The error message string.  Null if none.
    */
   public String getErrorMsg()
   {
      return errorMsg;
   }

   /**
    * Set the additional error message.
    * @param errorMsg
    *    The error message.
    */
   public void setErrorMsg( String errorMsg )
   {
      this.errorMsg = errorMsg;
   }

   /**
    * Accessor for ID property.
    * @return
    *    The unique ID value.
    */
   public String idValue()
   {
      return id;
   }

   /**
    * Accessor for sequence property.
    * <br>
    * The sequence property.
    * @return
    *    The sequence.
    */
   public Integer seqValue()
   {
      return sequence;
   }

   /** 
    * Identifies the class and unique ID property.
    * @return
    *    identifier string
    */
   @Override
   public String toString() 
   {
      // Shows only the class name and id, for example "UserVO(42)"; subclasses override it for
      // full detail.
      return getClass().getSimpleName() + "(" + id + ")";
   }

   /**
    * Creates a copy of this object.
    * @return
    *    A clone of this object.
    */
   @Override
   public Object clone()
   {
      // The copy is shallow: the clone shares every field object with the original.
      try
      {
         return super.clone();
      }
      catch (CloneNotSupportedException ex)
      {
         // Wraps the checked exception so that callers of clone need no try block.
         throw new DataException("Unable to clone a VO", ex);
      }
   }

   /**
    * Sequence is not used, so objects differing only in sequence hash alike and compare equal.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( errorCode == null )?0:errorCode.hashCode() );
      result = prime * result + ( ( errorMsg == null )?0:errorMsg.hashCode() );
      result = prime * result + ( ( id == null )?0:id.hashCode() );
      return result;
   }

   @Override
   public boolean equals( Object obj )
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Exact class match, not instanceof, so instances of different subclasses are never equal.
      if (getClass() != obj.getClass())
         return false;
      VObase other = (VObase) obj;
      if (errorCode == null)
      {
         if (other.errorCode != null)
            return false;
      }
      else if (!errorCode.equals( other.errorCode ))
         return false;
      if (errorMsg == null)
      {
         if (other.errorMsg != null)
            return false;
      }
      else if (!errorMsg.equals( other.errorMsg ))
         return false;
      if (id == null)
      {
         if (other.id != null)
            return false;
      }
      else if (!id.equals( other.id ))
         return false;
      return true;
   }
   
}
