package rensafen.api.transmitter;

import rensafen.typedef.device.Device;

interface IDiscoveryListener {
    void onDeviceFound(in Device device);
    void onDeviceLost(in Device device);
    void onDeviceUpdate(in Device device);
}
