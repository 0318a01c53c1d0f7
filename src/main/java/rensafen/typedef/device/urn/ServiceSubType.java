/*
 * Converts between the text form of a service sub-type and its enum constant; only "Receiver",
 * capitalised exactly so, is recognised, and everything else reads as UNDEFINED.
 */
package rensafen.typedef.device.urn;

public enum ServiceSubType {
   UNDEFINED
 , RECEIVER
 ;
 
 
   private static final String STR_UNDEFINED  = "undefined";
   private static final String STR_RECEIVER    = "Receiver";
   
   /**
    * Needs a non-null value; "receiver" in lowercase gives UNDEFINED.
    */
   public static ServiceSubType retrieveType(String value) {
      if (value.equals(STR_RECEIVER)) {
         return RECEIVER;
      } else {
         return UNDEFINED;
      }
   }
   
   @Override
   public String toString() {
      String value;
      
      switch (this) {
         case RECEIVER:
            value = STR_RECEIVER;
            break;
            
         default:
            value = STR_UNDEFINED;
            break;
      }
      
      return value;
   }
}
