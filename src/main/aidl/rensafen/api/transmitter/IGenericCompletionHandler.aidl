package rensafen.api.transmitter;

interface IGenericCompletionHandler {
    void onSucceed();
    void onFailed(int errCode, String description);
}
