/*
 * Bean holding a user's profile strings, built on VObase, whose protected id serves as the user ID
 * through getUserID and setUserID. Its equals and hashCode first defer to VObase, which compares
 * error code, error message and id, then fold in the eight string fields of this class. Neither
 * userSequence nor the inherited sequence takes part, so two users that differ only in those
 * values compare equal and hash alike. toString lists every field, both sequences included.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * User Value Object.  Bean that represents an User.
 *
 * @see VObase
 */
public class UserVO extends VObase
{

   private String userEMail;
   private String userFamilyName;
   private String userGivenName;
   private String userGradeLevel;
   private String userLMSEMail;
   private String userLMSExternalID;
   private String userLMSInternalID;
   private String userLoginID;
   /**
    * Primitive int, so an unset sequence reads as 0 rather than null, unlike the Integer sequence
    * inherited from VObase.
    */
   private int userSequence;

   public String getUserEMail()
   {
      return userEMail;
   }

   public void setUserEMail( String userEMail )
   {
      this.userEMail = userEMail;
   }

   public String getUserFamilyName()
   {
      return userFamilyName;
   }

   public void setUserFamilyName( String userFamilyName )
   {
      this.userFamilyName = userFamilyName;
   }

   public String getUserGivenName()
   {
      return userGivenName;
   }

   public void setUserGivenName( String userGivenName )
   {
      this.userGivenName = userGivenName;
   }

   public String getUserGradeLevel()
   {
      return userGradeLevel;
   }

   public void setUserGradeLevel( String userGradeLevel )
   {
      this.userGradeLevel = userGradeLevel;
   }

   /**
    * Reads and writes the inherited id field, so a value set here is what idValue returns and what
    * the VObase equality and hash compare.
    */
   public String getUserID()
   {
      return id;
   }

   public void setUserID( String userID )
   {
      this.id = userID;
   }

   public String getUserLMSEMail()
   {
      return userLMSEMail;
   }

   public void setUserLMSEMail( String userLMSEMail )
   {
      this.userLMSEMail = userLMSEMail;
   }

   public String getUserLMSExternalID()
   {
      return userLMSExternalID;
   }

   public void setUserLMSExternalID( String userLMSExternalID )
   {
      this.userLMSExternalID = userLMSExternalID;
   }

   public String getUserLMSInternalID()
   {
      return userLMSInternalID;
   }

   public void setUserLMSInternalID( String userLMSInternalID )
   {
      this.userLMSInternalID = userLMSInternalID;
   }

   public String getUserLoginID()
   {
      return userLoginID;
   }

   public void setUserLoginID( String userLoginID )
   {
      this.userLoginID = userLoginID;
   }

   public int getUserSequence()
   {
      return userSequence;
   }

   public void setUserSequence( int userSequence )
   {
      this.userSequence = userSequence;
   }

   /**
    * Replaces the base form of class name plus id with the full field list, including the
    * inherited id and sequence.
    */
   @Override
   public String toString()
   {
      return "UserVO [userEMail=" + userEMail + ", userFamilyName=" + userFamilyName + ", userGivenName="
         + userGivenName + ", userGradeLevel=" + userGradeLevel + ", userLMSEMail=" + userLMSEMail
         + ", userLMSExternalID=" + userLMSExternalID + ", userLMSInternalID=" + userLMSInternalID + ", userLoginID="
         + userLoginID + ", userSequence=" + userSequence + ", id=" + id + ", sequence=" + sequence + "]";
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      // Seeding with super.hashCode mixes in error code, error message and id; each later step
      // multiplies by 31 and adds the field's hash, or 0 for null, with int overflow simply
      // wrapping around.
      int result = super.hashCode();
      result = prime * result + ( ( userEMail == null )?0:userEMail.hashCode() );
      result = prime * result + ( ( userFamilyName == null )?0:userFamilyName.hashCode() );
      result = prime * result + ( ( userGivenName == null )?0:userGivenName.hashCode() );
      result = prime * result + ( ( userGradeLevel == null )?0:userGradeLevel.hashCode() );
      result = prime * result + ( ( userLMSEMail == null )?0:userLMSEMail.hashCode() );
      result = prime * result + ( ( userLMSExternalID == null )?0:userLMSExternalID.hashCode() );
      result = prime * result + ( ( userLMSInternalID == null )?0:userLMSInternalID.hashCode() );
      // Example: with all eight strings null, the result is super.hashCode() multiplied by 31
      // eight times, wrapped to int.
      result = prime * result + ( ( userLoginID == null )?0:userLoginID.hashCode() );
      return result;
   }

   @Override
   public boolean equals( Object obj )
   {
      if (this == obj)
         return true;
      // super.equals must run first: it returns false for a null argument or a different class, so
      // the getClass call and the cast below never receive null.
      if (!super.equals( obj ))
         return false;
      if (getClass() != obj.getClass())
         return false;
      // Each field pair matches when both are null or when String.equals holds; the first mismatch
      // returns false at once.
      UserVO other = (UserVO) obj;
      if (userEMail == null)
      {
         if (other.userEMail != null)
            return false;
      }
      else if (!userEMail.equals( other.userEMail ))
         return false;
      if (userFamilyName == null)
      {
         if (other.userFamilyName != null)
            return false;
      }
      else if (!userFamilyName.equals( other.userFamilyName ))
         return false;
      if (userGivenName == null)
      {
         if (other.userGivenName != null)
            return false;
      }
      else if (!userGivenName.equals( other.userGivenName ))
         return false;
      if (userGradeLevel == null)
      {
         if (other.userGradeLevel != null)
            return false;
      }
      else if (!userGradeLevel.equals( other.userGradeLevel ))
         return false;
      if (userLMSEMail == null)
      {
         if (other.userLMSEMail != null)
            return false;
      }
      else if (!userLMSEMail.equals( other.userLMSEMail ))
         return false;
      if (userLMSExternalID == null)
      {
         if (other.userLMSExternalID != null)
            return false;
      }
      else if (!userLMSExternalID.equals( other.userLMSExternalID ))
         return false;
      if (userLMSInternalID == null)
      {
         if (other.userLMSInternalID != null)
            return false;
      }
      else if (!userLMSInternalID.equals( other.userLMSInternalID ))
         return false;
      if (userLoginID == null)
      {
         if (other.userLoginID != null)
            return false;
      }
      else if (!userLoginID.equals( other.userLoginID ))
         return false;
      return true;
   }

}
