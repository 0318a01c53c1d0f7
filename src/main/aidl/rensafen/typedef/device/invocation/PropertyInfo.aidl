package rensafen.typedef.device.invocation;

parcelable PropertyInfo;
