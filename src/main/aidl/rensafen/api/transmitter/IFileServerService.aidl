package rensafen.api.transmitter;

import rensafen.api.transmitter.IFileListener;

interface IFileServerService {
    int registerListener(IFileListener listener);
    int unregisterListener(IFileListener listener);
    int start();
    int stop();
    String addFile(String name, String fileUri);
    int removeFile(String fileUri);
    int removeAll();
}
