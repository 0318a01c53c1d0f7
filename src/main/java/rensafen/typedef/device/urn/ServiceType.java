/*
 * Narrows the general URN parse to service URNs of one fixed domain, and lets class and sub-type
 * be set from the enums as their text forms.
 */
package rensafen.typedef.device.urn;

public class ServiceType extends Urn {
   /**
    * Returns null rather than a half-parsed object when the string is not an accepted service URN.
    */
   public static ServiceType create(String string) {
      ServiceType thiz = new ServiceType();
      
      if(thiz.parse(string) == false) {
         thiz = null;
      }
      
      return thiz;
   }
   
   public boolean parse(String string)
   {
      boolean ret;
      
      ret = super.parse(string);
      
      if ((ret == true)
            && (super.getDomain().equals("schemas-mi-com") == true)
            && (super.getMainType() == MainType.SERVICE)) {
         ret = true;
      } else {
         ret = false;
      }
      
      return ret;
   }
   
   public void setClassType(ServiceClassType classType)
   {
      super.setClassType(classType.toString());
   }
   
   
   public  void setSubType(ServiceSubType subType)
   {
      super.setSubType(subType.toString());
   }
}
