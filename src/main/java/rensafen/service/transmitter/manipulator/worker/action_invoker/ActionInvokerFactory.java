/*
 * getInvoker builds a new ActionInvokerImpl on every call, so it never returns null and no
 * instance is shared.
 */
package rensafen.service.transmitter.manipulator.worker.action_invoker;

import rensafen.service.transmitter.manipulator.worker.action_invoker.impl.ActionInvokerImpl;

public class ActionInvokerFactory {
    public static ActionInvoker getInvoker() {
        return new ActionInvokerImpl();
    }

}
