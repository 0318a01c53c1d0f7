package rensafen.typedef.device.invocation;

parcelable ActionInfo;
