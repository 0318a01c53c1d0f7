/*
 * Splits a urn type name into the five fields after the prefix and rebuilds the text from them
 * when asked. Equality and hashing both use that rebuilt text, so two Urns match exactly when they
 * print alike. Only the class type and the sub type have setters.
 */
package rensafen.typedef.device.urn;

/**
 * A type name of the form urn:DOMAIN:MAINTYPE:CLASSTYPE:SUBTYPE:VERSION, for example
 * urn:schemas-mi-com:service:general:Receiver:1. Identity is the full string form.
 */
public class Urn {
   private static final String PREFIX = "urn";
   private static final String SEPARATOR = ":";

   private String domain;
   private MainType mainType = MainType.UNDEFINED;
   private String classType;
   private String subType;
   private String version;

   /**
    * Returns false, leaving this object unchanged, for null or for a string without the six
    * colon-separated parts.
    */
   public boolean parse(String string) {
      if (string == null) {
         return false;
      }
      // String.split drops trailing empty strings, so "urn:d:device:c:s:" yields five parts and
      // fails the length check; one extra colon anywhere else gives seven parts and fails too.
      String[] a = string.split(SEPARATOR);
      if (a.length != 6 || !a[0].equals(PREFIX)) {
         return false;
      }
      domain = a[1];
      // An unknown main type is stored as UNDEFINED instead of being rejected, so it prints back
      // as "undefined".
      mainType = MainType.retrieveType(a[2]);
      classType = a[3];
      subType = a[4];
      version = a[5];
      return true;
   }

   public String getDomain() {
      return domain;
   }

   public MainType getMainType() {
      return mainType;
   }

   public String getClassType() {
      return classType;
   }

   public void setClassType(String classType) {
      this.classType = classType;
   }

   public String getSubType() {
      return subType;
   }

   public void setSubType(String subType) {
      this.subType = subType;
   }

   public String getVersion() {
      return version;
   }

   @Override
   public String toString() {
      // Fields that were never set print as "null", so a fresh Urn gives
      // urn:null:undefined:null:null:null.
      return PREFIX + SEPARATOR + domain + SEPARATOR + mainType + SEPARATOR + classType + SEPARATOR + subType + SEPARATOR + version;
   }

   @Override
   public int hashCode() {
      // Hashing the same string that equals compares keeps hashCode consistent with equals.
      return toString().hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      return toString().equals(obj.toString());
   }
}
