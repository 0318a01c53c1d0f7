/*
 * Writes a device's identity fields to the Android debug log. It then walks each service in turn,
 * logging its type, each action with its arguments, and each property definition with its data
 * type. All lines go under this class's simple name as the tag. Leading spaces in the messages
 * show how deep each line sits.
 */
package rensafen.typedef.device;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import rensafen.typedef.property.PropertyDefinition;

public class PrintLog {
    private static String TAG = PrintLog.class.getSimpleName();

    public static void printDevice(Device device) {
        // String.format with %s prints the text "null" for a missing value, so absent fields still
        // produce a line.
        Log.d(TAG, String.format("name: %s", device.getName()));
        Log.d(TAG, String.format("type: %s", device.getType()));
        Log.d(TAG, String.format("udn: %s", device.getDeviceId()));

        Log.d(TAG, String.format("modelName: %s", device.getModelName()));
        Log.d(TAG, String.format("modelNumber: %s", device.getModelNumber()));
        Log.d(TAG, String.format("modelDescription: %s", device.getModelDescription()));
        Log.d(TAG, String.format("manufacturer: %s", device.getManufacturer()));
        Log.d(TAG, String.format("manufacturerUrl: %s", device.getManufacturerUrl()));

        Iterator iter;
        // Services are visited in whatever order the map's values() returns, so log order can
        // differ between runs or map types.
        Map<String, Service> ss = device.getServices();
        iter = ss.values().iterator();
        for (; iter.hasNext(); ) {
            // The iterator is raw, so each element is cast back to Service.
            Service service = (Service) iter.next();

            Log.d(TAG, String.format("  type: %s", service.getType()));
            // The count is logged before the action names so the number of following action lines
            // is known up front.
            Log.d(TAG, String.format("ActionList is %d", service.getActions().size()));
            for (Map.Entry<String, Action> entry : service.getActions().entrySet()) {
                String actionName = entry.getKey();
                Action action = entry.getValue();
                Log.d(TAG, String.format("    Action Name: %s", actionName));

                Iterator iack;
                iack = action.getArguments().iterator();
                for (; iack.hasNext(); ) {
                    Argument arg = (Argument) iack.next();
                    // Each argument line shows name, direction text and related property in that
                    // order.
                    Log.d(TAG, String.format("      arg: %s (%s) (%s)", arg.getName(), arg.getDirection().toString(), arg.getRelatedProperty()));
                }
            }

            // Property definitions are listed after all actions of the same service, each with its
            // name and the string form of its data type.
            Log.d(TAG, String.format("PropertyList is %d", service.getPropertyDefinitions().size()));
            for (PropertyDefinition def : service.getPropertyDefinitions().values()) {
                Log.d(TAG, String.format("    Property Name: %s", def.getName()));
                Log.d(TAG, String.format("      type: %s", def.getDataType().getStringType()));
            }
        }
    }

}
