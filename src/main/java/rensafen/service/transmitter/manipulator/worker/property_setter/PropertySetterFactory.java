/*
 * Callers receive the setter only as the PropertySetter interface and never refer to
 * PropertySetterImpl directly.
 */
package rensafen.service.transmitter.manipulator.worker.property_setter;

import rensafen.service.transmitter.manipulator.worker.property_setter.impl.PropertySetterImpl;

public class PropertySetterFactory {
    /**
     * Returns a new instance on every call and never null.
     */
    public static PropertySetter getSetter() {
        return new PropertySetterImpl();
    }
}
