/*
 * Callers receive the getter only as the PropertyGetter interface and never depend on
 * PropertyGetterImpl directly.
 */
package rensafen.service.transmitter.manipulator.worker.property_getter;

import rensafen.service.transmitter.manipulator.worker.property_getter.impl.PropertyGetterImpl;

public class PropertyGetterFactory {
    /**
     * Returns a new instance on every call and never null.
     */
    public static PropertyGetter getGetter() {
        return new PropertyGetterImpl();
    }
}
