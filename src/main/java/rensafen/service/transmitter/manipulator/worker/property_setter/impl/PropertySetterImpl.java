/*
 * Answers every property write with result code 6 and the description "not support", and ignores
 * the context, property and tag it is given.
 */
package rensafen.service.transmitter.manipulator.worker.property_setter.impl;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.service.transmitter.manipulator.worker.property_setter.PropertySetter;
import rensafen.typedef.device.invocation.PropertyInfo;

public class PropertySetterImpl implements PropertySetter {

    @Override
    public ExecuteResult doSet(Context context, PropertyInfo property, String tag) {
        // The same code 6 and text as the getter, so reads and writes fail the same way.
        int ret = 6;
        String description = "not support";
        return new ExecuteResult(ret, description);
    }
}
