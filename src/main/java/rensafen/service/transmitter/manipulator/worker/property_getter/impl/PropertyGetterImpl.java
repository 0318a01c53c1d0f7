/*
 * Answers every property read with result code 6 and the description "not support", and ignores
 * the context, property and tag it is given.
 */
package rensafen.service.transmitter.manipulator.worker.property_getter.impl;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.service.transmitter.manipulator.worker.property_getter.PropertyGetter;
import rensafen.typedef.device.invocation.PropertyInfo;

public class PropertyGetterImpl implements PropertyGetter {

    @Override
    public ExecuteResult doGet(Context context, PropertyInfo property, String tag) {
        // Code 6 always goes with "not support", so callers get this failure for every property.
        int ret = 6;
        String description = "not support";
        return new ExecuteResult(ret, description);
    }
}
