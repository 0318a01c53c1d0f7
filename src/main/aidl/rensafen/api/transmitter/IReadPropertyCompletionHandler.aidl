package rensafen.api.transmitter;

import rensafen.typedef.property.Property;

interface IReadPropertyCompletionHandler {
    void onSucceed(in Property property);
    void onFailed(int errCode, String description);
}
