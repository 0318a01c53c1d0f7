package rensafen.api.transmitter;

import rensafen.typedef.property.Property;

interface IPropertyChangedListener {
    void onPropertyChanged(in Property property);
}
