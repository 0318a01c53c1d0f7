/*
 * Builds an ActionInfo from the device model. It copies an action's names and description, its
 * service's type and internal name and the owning device's id, then declares each action argument
 * as an input or a result. The two lookup overloads resolve a service and action by name and
 * return null with a debug log when either is missing. The Action overload does the actual
 * building.
 */
package rensafen.typedef.device.invocation;

import android.util.Log;

import rensafen.typedef.device.Action;
import rensafen.typedef.device.Argument;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.Service;
import rensafen.typedef.property.PropertyDefinition;

public class ActionInfoFactory {
	private static final String TAG = "ActionInfoFactory";
	
	/**
	 * service must be non-null; only the action name is looked up, and a missing action yields
	 * null.
	 */
	public static ActionInfo create(Service service, String actionName) {
	    ActionInfo info = null;
	    
	    final Action action = service.getActions().get(actionName);
	    if(action == null) {
	        Log.d(TAG, String.format("Action not found: %s", actionName));
	    }
	    else {
	        info = create(action);
	    }
	    
	    return info;
	}
	
	/**
	 * Resolves the service on the device by its type string first, then the action inside it; a
	 * miss at either step returns null.
	 */
	public static ActionInfo create(Device device, String serviceType, String actionName) {
	    ActionInfo info = null;
	    
	    final Service service = device.getService(serviceType);
	    if(service == null) {
	        Log.d(TAG, String.format("Service not found: %s", serviceType));
	    }
	    else {
	        final Action action = service.getActions().get(actionName);
	        if(action == null) {
	            Log.d(TAG, String.format("Action not found: %s", actionName));
	        }
	        else {
	            info = create(action);
	        }
	    }
	    
	    return info;
	}
	
	public static ActionInfo create(Action action) {
	    ActionInfo info = null;
	    
		if(action == null) {
            Log.d(TAG, "action is null");
        }
		else {
            // The action must be attached to a service that belongs to a device, since both are
            // dereferenced without checks.
            final Service service = action.getService();
            final Device device = service.getDevice();
            
			info = new ActionInfo();
			info.setFriendlyName(action.getFriendlyName());
			info.setInternalName(action.getInternalName());
			info.setDescription(action.getDescription());
			info.setServiceType(service.getType().toString());
			info.setServiceInternalName(service.getInternalName());
			info.setDeviceId(device.getDeviceId());
			
			for(Argument arg : action.getArguments()) {
				// The argument's related property name is resolved on the service; an argument
				// whose definition is not found is logged and left out of both lists.
				final PropertyDefinition p = service.getPropertyDefinition(arg.getRelatedProperty());
				
				if(p == null) {
				    Log.e(TAG, String.format("PropertyDefinition is null: %s", arg.getRelatedProperty()));
				}
				else {
				    // IN arguments go to the argument list and OUT arguments to the results, both
				    // with null values; an action with IN argument A and OUT argument B yields
				    // arguments {A} and results {B}.
				    if(arg.getDirection() == Argument.Direction.IN) {
	                    info.initArgument(p, null);
	                }
				    else if(arg.getDirection() == Argument.Direction.OUT) {
				        info.initResult(p, null);
				    }
				    else {
				        Log.e(TAG, "Argument direction is invalid!!!");
				        // Ends the loop, so arguments after one with any other direction are never
				        // declared, yet the partly built info is still returned.
				        break;
				    }
				}
			}
		}
		
		return info;
	}
}
