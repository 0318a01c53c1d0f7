package rensafen.api.transmitter;

interface IFileListener {
    void onSent(String file, long sentBytes, long size, String fromAddress, int port);
}
