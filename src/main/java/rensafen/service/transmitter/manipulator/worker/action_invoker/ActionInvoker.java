/*
 * Contract for running one named action on a device: given a context, the ActionInfo and the
 * caller name, an implementation returns an ExecuteResult, which the workers treat as success when
 * its code is 0.
 */
package rensafen.service.transmitter.manipulator.worker.action_invoker;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.typedef.device.invocation.ActionInfo;

public interface ActionInvoker {
    ExecuteResult doAction(
            Context context,
            ActionInfo actionInfo,
            String caller);

}
