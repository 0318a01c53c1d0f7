package rensafen.typedef.device;

parcelable Device;
