/*
 * Runs the actions named getStatus, connect, disconnect and send against a device found in
 * DeviceManager by the ActionInfo's device id, through a DeviceConnector from
 * DeviceConnectorFactory. getStatus and connect take a connector from getNewConnector and then
 * register the PropertySubscriberImpl singleton as its listener. disconnect and send use
 * getOldConnector and register no listener.
 */
package rensafen.service.transmitter.manipulator.worker.action_invoker.impl;

import android.content.Context;
import android.util.Log;

import rensafen.device.connector.DeviceConnector;
import rensafen.device.connector.DeviceConnectorFactory;
import rensafen.service.transmitter.manipulator.discovery.DeviceManager;
import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.service.transmitter.manipulator.worker.action_invoker.ActionInvoker;
import rensafen.service.transmitter.manipulator.worker.property_subscriber.impl.PropertySubscriberImpl;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.invocation.ActionInfo;

public class ActionInvokerImpl implements ActionInvoker {

    private static final String TAG = "ActionInvokerImpl";

    private static final String ACTION_GETSTATUS = "getStatus";
    private static final String ACTION_SEND = "send";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DISCONNECT = "disconnect";

    private static final String PROPERTY_MESSAGE = "Message";
    private static final String PROPERTY_STATUS = "Status";

    @Override
    public ExecuteResult doAction(Context context, ActionInfo actionInfo, String caller)  {
        // 6 is the code returned when the device is unknown, the internal name matches none of the
        // four actions, or no connector is found. description is never reassigned, so every result
        // carries this text, including those with code 0; ActionInvocationWorker passes it on only
        // with non-zero codes.
        int ret = 6;
        String description = "action not support";
        Log.d(TAG, "doAction");
        Device device = DeviceManager.getInstance().getDevice(actionInfo.getDeviceId());
        if (device == null) {
            Log.d(TAG, "device is null");
        } else {
            // Names are compared with equals, so matching is case-sensitive, and a null internal
            // name throws NullPointerException.
            if (actionInfo.getInternalName().equals(ACTION_GETSTATUS)) {
                DeviceConnector connector = DeviceConnectorFactory.getNewConnector(context, device);
                if (connector != null) {
                    String status = connector.doGetStatus(device);
                    // 0 on success, 5 when no status could be read
                    if (status != null) {
                        ret = 0;
                    } else {
                        ret = 5;
                    }
                    // The status is stored under "Status" even when it is null, so a failed read
                    // clears any earlier value.
                    actionInfo.getResults().setPropertyDataValue(PROPERTY_STATUS, status);
                    // The listener is attached after the status call, whether or not a status came
                    // back.
                    connector.setListener(PropertySubscriberImpl.getInstance(context));
                }
            } else if (actionInfo.getInternalName().equals(ACTION_CONNECT)) {
                DeviceConnector connector = DeviceConnectorFactory.getNewConnector(context, device);
                if (connector != null) {
                    // The connector's own return value becomes the result code; for example, a
                    // connect returning 0 yields ExecuteResult(0, "action not support"), which the
                    // worker reports as success.
                    ret = connector.doConnect(device);
                    connector.setListener(PropertySubscriberImpl.getInstance(context));
                }
            } else if (actionInfo.getInternalName().equals(ACTION_DISCONNECT)) {
                DeviceConnector connector = DeviceConnectorFactory.getOldConnector(device);
                if (connector != null) {
                    ret = connector.doDisconnect(device);
                }
            } else if (actionInfo.getInternalName().equals(ACTION_SEND)) {
                DeviceConnector connector = DeviceConnectorFactory.getOldConnector(device);
                if (connector != null) {
                    // The Message argument must be a String, or this cast throws
                    // ClassCastException.
                    String message = (String) actionInfo.getArguments().getPropertyDataValue(PROPERTY_MESSAGE);
                    ret = connector.doSend(device, message);
                }
            }
        }
        return new ExecuteResult(ret, description);
    }

}
