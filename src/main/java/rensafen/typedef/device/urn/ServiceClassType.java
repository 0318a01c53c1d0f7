/*
 * Maps service class names to enum constants and back. retrieveType matches a lowercase name
 * exactly, and toString gives back the same name, so each defined constant round-trips.
 */
package rensafen.typedef.device.urn;

public enum ServiceClassType {
   UNDEFINED,
   AP,
   BP,
   BONJOUR,
   GENERAL
   ;
   
   
   private static final String STR_UNDEFINED       = "undefined";
   private static final String STR_AP                 = "ap";
   private static final String STR_BP            = "bp";
   private static final String STR_BONJOUR   = "bonjour";
   private static final String STR_GENERAL   = "general";
   
   /**
    * value must not be null, since value.equals is called on it. Matching is case-sensitive, so
    * "AP" or any unknown name yields UNDEFINED.
    */
   public static ServiceClassType retrieveType(String value) {
      if(value.equals(STR_AP)) {
         return AP;
      }
      else if(value.equals(STR_BP)) {
         return BP;
      }
      else if(value.equals(STR_BONJOUR)) {
         return BONJOUR;
      }
      else if(value.equals(STR_GENERAL)) {
         return GENERAL;
      }
      else {
         return UNDEFINED;
      }
   }
   
   public String toString() {
      String value;
      
      switch(this) {
      case AP: value = STR_AP; break;
      case BP: value = STR_BP; break;
      case BONJOUR: value = STR_BONJOUR; break;
      case GENERAL: value = STR_GENERAL; break;
      default: value = STR_UNDEFINED; break;
      }
      
      return value;
   }
 }
