/*
 * Adds no state of its own to Urn; callers of create must check the result for null before using
 * it.
 */
package rensafen.typedef.device.urn;

public class DeviceType extends Urn {
   /**
    * Returns null rather than a half-filled instance when parse rejects the string.
    */
   public static DeviceType create(String string) {
      DeviceType thiz = new DeviceType();
      if (thiz.parse(string) == false) {
         thiz = null;
      }
      return thiz;
   }
}
