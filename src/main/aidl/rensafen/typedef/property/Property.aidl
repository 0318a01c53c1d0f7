package rensafen.typedef.property;

parcelable Property;
