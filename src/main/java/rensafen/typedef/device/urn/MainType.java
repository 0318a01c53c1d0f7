/*
 * Converts the main-type part of a Urn between its lower-case text and an enum value, so device
 * and service survive a parse-and-print round trip.
 */
package rensafen.typedef.device.urn;

public enum MainType {
   UNDEFINED,
   DEVICE,
   SERVICE
   ;

   private static final String STR_UNDEFINED = "undefined";
   private static final String STR_DEVICE    = "device";
   private static final String STR_SERVICE   = "service";

   /**
    * Matching is exact and case-sensitive; any other string maps to UNDEFINED.
    */
   public static MainType retrieveType(String value) {
      if (STR_DEVICE.equals(value)) {
         return DEVICE;
      }
      else if (STR_SERVICE.equals(value)) {
         return SERVICE;
      }
      else {
         return UNDEFINED;
      }
   }

   /**
    * UNDEFINED prints as "undefined", so a Urn whose main type was unknown prints that word rather
    * than the text it was parsed from.
    */
   public String toString() {
      switch (this) {
      case DEVICE: return STR_DEVICE;
      case SERVICE: return STR_SERVICE;
      default: return STR_UNDEFINED;
      }
   }
}
