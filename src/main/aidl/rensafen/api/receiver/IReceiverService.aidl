package rensafen.api.receiver;

interface IReceiverService {
    int start();
    int stop();
}
