/*
 * Takes the same inputs as PropertyGetter (context, PropertyInfo and tag), and its result likewise
 * carries only a code and a description.
 */
package rensafen.service.transmitter.manipulator.worker.property_setter;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.typedef.device.invocation.PropertyInfo;

/**
 * Writes a property of a device; code 0 means success.
 */
public interface PropertySetter {
    ExecuteResult doSet(Context context, PropertyInfo property, String tag);
}
