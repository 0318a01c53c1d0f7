package com.miui.backup.usb;

/**
 * Implemented by tab fragments that UsbBaseActivity notifies when the USB mount state flips.
 */
public interface IUsbStatusControl {

    /**
     * op when usb status changed
     *
     * @param isUsbConnected if usb is connected
     */
    void onUsbStatusChanged(boolean isUsbConnected);
}
