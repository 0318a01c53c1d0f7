/*
 * Implementations receive the context and a tag from the caller; the returned result holds only a
 * code and a description, not the value that was read.
 */
package rensafen.service.transmitter.manipulator.worker.property_getter;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.typedef.device.invocation.PropertyInfo;

/**
 * Reads a property of a device; code 0 means the read was started.
 */
public interface PropertyGetter {
    ExecuteResult doGet(Context context, PropertyInfo property, String tag);
}
