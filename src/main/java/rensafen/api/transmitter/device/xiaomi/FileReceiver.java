/*
 * Wraps a device whose type is receiver/FileReceiver and exposes its receiver service through the
 * nested Receiver class. The create factory checks the device type, then init binds the service
 * and stores the device; if either step fails, no instance is returned. Receiver keeps a local
 * property list holding a message and three status strings, and exposes the statuses as enums. It
 * runs the getStatus, connect, disconnect and send actions and the change subscriptions through
 * the manipulator from TransmitterManager, reporting results through callback interfaces. Both
 * classes can be written to a Parcel and rebuilt from it in a fixed field order.
 */
package rensafen.api.transmitter.device.xiaomi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

import rensafen.api.transmitter.DeviceManipulator;
import rensafen.api.transmitter.TransmitterManager;
import rensafen.api.transmitter.device.AbstractDevice;
import rensafen.api.transmitter.device.AbstractService;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.Service;
import rensafen.typedef.device.invocation.ActionInfo;
import rensafen.typedef.device.invocation.ActionInfoFactory;
import rensafen.typedef.device.invocation.PropertyInfo;
import rensafen.typedef.device.invocation.PropertyInfoFactory;
import rensafen.typedef.property.Property;
import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;

/**
 * Both constructors are private, so an instance exists only after create succeeds or after CREATOR
 * rebuilds one from a Parcel.
 */
public class FileReceiver extends AbstractDevice {
    /**
     * The Constant DEVICE_CLASS_TYPE.
     */
    private static final String DEVICE_CLASS_TYPE = "receiver";

    /**
     * The Constant DEVICE_SUB_TYPE.
     */
    private static final String DEVICE_SUB_TYPE = "FileReceiver";

    /** The Constant TAG. */
    private static final String TAG = "FileReceiver";

    /** The Constant SERVICE_RECEIVER. */
    private static final String SERVICE_RECEIVER = "urn:schemas-mi-com:service:general:Receiver:1";

    /**
     * The lock.
     */
    private static Object classLock = FileReceiver.class;

    /**
     * Instantiates a new file receiver device.
     *
     * @return the file receiver device
     */
    public static FileReceiver create(Device device) {
        // Creation is serialized on the class object, so concurrent create calls run one at a
        // time. The device must not be null, and neither may its type, class type or sub type,
        // because they are dereferenced here before init's own null check.
        synchronized (classLock) {
            FileReceiver thiz = null;
            // Both type strings must match exactly and case-sensitively; any other device yields
            // null without init being called.
            if (device.getType().getClassType().equals(DEVICE_CLASS_TYPE) &&
                    device.getType().getSubType().equals(DEVICE_SUB_TYPE)) {
                thiz = new FileReceiver();
                // A device of the right type that lacks the receiver service still yields null, so
                // callers must null-check the result.
                if (thiz.init(device) == false) {
                    thiz = null;
                }
            }
            return thiz;
        }
    }

    /**
     * Instantiates a new file receiver device.
     */
    private FileReceiver() {
        // file receiver device has only one Service for one
    }

    /**
     * Binds the service into myReceiver before storing the device. On failure nothing is stored
     * and false is returned.
     */
    private boolean init(Device device) {
        boolean ret = false;
        if (device != null) {
            // A null result means the device does not declare a service under SERVICE_RECEIVER.
            Service generalReceiver = device.getService(SERVICE_RECEIVER);
            if (generalReceiver != null) {
                myReceiver.setService(generalReceiver);
                setDevice(device);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The public service object callers use for properties and actions. readFromParcel replaces it
     * with the instance read from the Parcel.
     */
    public Receiver myReceiver = new Receiver();

    //receiveData is read only for client
    private ReceiveData mReceiveData = new ReceiveData();

    /**
     * Returns the field itself, not a copy; the field is replaced when the instance is rebuilt
     * from a Parcel.
     */
    public ReceiveData getReceiveData() {
        return mReceiveData;
    }

    /**
     * FileReceiver's Service
     */
    public static class Receiver extends AbstractService implements Parcelable {

        /**
         * The Constant TAG.
         */
        private static final String TAG = "BpReceiver";

        //properties
        /**
         * The Constant PROPERTY_DownloadStatus.
         */
        private static final String PROPERTY_DownloadStatus = "DownloadStatus";
        /**
         * The Constant PROPERTY_ConnectionStatus.
         */
        private static final String PROPERTY_ConnectionStatus = "ConnectionStatus";
        /**
         * The Constant PROPERTY_ReceptionStatus.
         */
        private static final String PROPERTY_ReceptionStatus = "ReceptionStatus";
        /**
         * The Constant PROPERTY_Status.
         */
        private static final String PROPERTY_Status = "Status";
        /**
         * The Constant PROPERTY_Message.
         */
        private static final String PROPERTY_Message = "Message";

        //actions
        /**
         * The Constant ACTION_getStatus.
         */
        private static final String ACTION_getStatus = "getStatus";
        /**
         * The Constant ACTION_connect.
         */
        private static final String ACTION_connect = "connect";
        /**
         * The Constant ACTION_disconnect.
         */
        private static final String ACTION_disconnect = "disconnect";
        /**
         * The Constant ACTION_send.
         */
        private static final String ACTION_send = "send";


        /**
         * The properties.
         */
        private PropertyList properties = null;

        /**
         * Every instance, including one built from a Parcel, starts from the defaults set by
         * initProperty. The service is attached afterwards by FileReceiver.init.
         */
        public Receiver() {
            initProperty();
        }

        /**
         * Replaces the whole property list. Calling it again resets Message to null and each
         * status to "undefined", discarding earlier values.
         */
        public void initProperty() {
            properties = new PropertyList();

            properties.initProperty(new PropertyDefinition(PROPERTY_Message, String.class), null);
            // The statuses start as the string "undefined" rather than null, so the enum getters
            // can decode them right after construction.
            properties.initProperty(new PropertyDefinition(PROPERTY_ConnectionStatus, String.class), ConnectionStatus.undefined.getValue());
            properties.initProperty(new PropertyDefinition(PROPERTY_ReceptionStatus, String.class), ReceptionStatus.undefined.getValue());
            properties.initProperty(new PropertyDefinition(PROPERTY_DownloadStatus, String.class), DownloadStatus.undefined.getValue());
        }

        //properties
        public String getMessage() {
            // The cast assumes a String value. The lookup relies on initProperty having registered
            // the name.
            String currentValue = (String) properties.getProperty(PROPERTY_Message).getCurrentValue();
            return currentValue;
        }

        /**
         * Changes only the local value; send takes its message as a parameter and does not read
         * this property.
         */
        public void setMessage(String message) {
            Property p = properties.getProperty(PROPERTY_Message);
            properties.setPropertyDataValue(p.getDefinition(), message);
        }

        public ConnectionStatus getConnectionStatus() {
            String currentValue = (String) properties.getProperty(PROPERTY_ConnectionStatus).getCurrentValue();
            // Any string outside the enum's list, including "undefined", decodes to
            // ConnectionStatus.undefined.
            return ConnectionStatus.retrieveType(currentValue);
        }

        public boolean isConnected() {
            // True after a successful connect reply, after setConnectionStatus(V_Connected), or
            // after reading "Connected" from a Parcel. Connection changes reported by a
            // subscription are not stored locally.
            return ConnectionStatus.V_Connected.equals(getConnectionStatus());
        }

        /**
         * Reflects the last locally known download status. That value follows the device once
         * DownloadStatusChanged is subscribed, because incoming download changes are written into
         * the local list.
         */
        public boolean isDownloading() {
            return DownloadStatus.V_Downloading.equals(getDownloadStatus());
        }

        /**
         * status must not be null, since getValue is called on it; the enum is stored by its
         * string form.
         */
        public void setConnectionStatus(ConnectionStatus status) {
            Property p = properties.getProperty(PROPERTY_ConnectionStatus);
            properties.setPropertyDataValue(p.getDefinition(), status.getValue());
        }

        public void setDownloadStatus(DownloadStatus status) {
            Property p = properties.getProperty(PROPERTY_DownloadStatus);
            properties.setPropertyDataValue(p.getDefinition(), status.getValue());
        }

        public void setReceptionStatus(ReceptionStatus status) {
            Property p = properties.getProperty(PROPERTY_ReceptionStatus);
            properties.setPropertyDataValue(p.getDefinition(), status.getValue());
        }

        public ReceptionStatus getReceptionStatus() {
            String currentValue = (String) properties.getProperty(PROPERTY_ReceptionStatus).getCurrentValue();
            return ReceptionStatus.retrieveType(currentValue);
        }

        public DownloadStatus getDownloadStatus() {
            String currentValue = (String) properties.getProperty(PROPERTY_DownloadStatus).getCurrentValue();
            return DownloadStatus.retrieveType(currentValue);
        }

        //property listener
        public enum NotificationType {
            Unknown,
            ConnectionStatusChanged,
            ReceptionStatusChanged,
            DownloadStatusChanged;

            /**
             * Maps a property name to a change type; for example "ReceptionStatus" gives
             * ReceptionStatusChanged, while "Message" or "Status" gives Unknown. propertyName must
             * not be null.
             */
            public static NotificationType retrieveType(String propertyName) {
                NotificationType t = propertyName.equals(PROPERTY_ConnectionStatus) ? ConnectionStatusChanged
                        : propertyName.equals(PROPERTY_ReceptionStatus) ? ReceptionStatusChanged
                        : propertyName.equals(PROPERTY_DownloadStatus) ? DownloadStatusChanged : Unknown;
                return t;
            }

            /**
             * The inverse of retrieveType for the three change types. Unknown returns null, which
             * both subscription methods skip.
             */
            public String toPropertyName() {
                String s = null;
                if (this == ConnectionStatusChanged) {
                    s = PROPERTY_ConnectionStatus;
                } else if (this == ReceptionStatusChanged) {
                    s = PROPERTY_ReceptionStatus;
                } else if (this == DownloadStatusChanged) {
                    s = PROPERTY_DownloadStatus;
                }
                return s;
            }
        }

        public interface CompletionHandler {
            void onSucceed();

            void onFailed(int errCode, String description);
        }

        public interface PropertyNotificationListener {
            void onConnectionStatusChanged(ConnectionStatus oldValue, ConnectionStatus currentValue);

            void onReceptionStatusChanged(ReceptionStatus oldValue, ReceptionStatus currentValue);

            void onDownloadStatusChanged(DownloadStatus oldValue, DownloadStatus currentValue);
        }

        /**
         * Builds a property set for the requested types, registers it with the manipulator, and
         * routes each reported change to the matching listener method. Returns 1 without doing
         * anything when notifications or handler is null; otherwise it returns what
         * addPropertyChangedListener returns. listener may be null, in which case reception and
         * download changes are still mirrored locally.
         */
        public int subscribeNotifications(List<NotificationType> notifications, final CompletionHandler handler, final PropertyNotificationListener listener) {
            int ret = 1;
            if (notifications == null) {
                //IllegalParameters
            } else if (handler == null) {
                //IllegalParameters
            } else {
                // The property set is tied to the bound service, so FileReceiver.init must have
                // succeeded before subscribing.
                PropertyInfo info = PropertyInfoFactory.create(getService());
                for (NotificationType n : notifications) {
                    String name = n.toPropertyName();
                    if (name == null) {
                        Log.e(TAG, "property is not found");
                        continue;
                    }
                    // Names that the remote service does not declare are logged and skipped rather
                    // than failing the whole call. An empty result still registers an empty set.
                    PropertyDefinition definition = getService().getPropertyDefinition(name);
                    if (definition == null) {
                        Log.d(TAG, String.format("PropertyDefinition not found: %s", name));
                        continue;
                    }

                    // Added with this receiver's own value, which the watch starts from, so the
                    // first change already has an old value.
                    info.getPropertyList().initProperty(definition, properties.getPropertyDataValue(name));
                }

                // Both callbacks below only forward to the caller's objects. handler receives the
                // registration result, and each later change goes to listener.
                DeviceManipulator op = TransmitterManager.getManipulator();
                ret = op.addPropertyChangedListener(info, new DeviceManipulator.CompletionHandler() {
                            @Override
                            public void onSucceed() {
                                handler.onSucceed();
                            }

                            @Override
                            public void onFailed(int errCode, String description) {
                                handler.onFailed(errCode, description);
                            }

                        }, new DeviceManipulator.PropertyChangedListener() {
                            @Override
                            public void onPropertyChanged(Property p) {
                                // The case is chosen by the property's friendly name, so only the
                                // three status names reach a case; any other property falls to
                                // default and is ignored.
                                NotificationType t = NotificationType.retrieveType(p.getDefinition().getFriendlyName());
                                switch (t) {
                                    case ConnectionStatusChanged:
                                        // Connection changes are only passed on; unlike the other
                                        // two cases, the local connection status is not updated
                                        // here.
                                        ConnectionStatus oldValue = ConnectionStatus.retrieveType((String) p.getOldValue());
                                        ConnectionStatus currentValue = ConnectionStatus.retrieveType((String) p.getCurrentValue());
                                        if (listener != null) {
                                            listener.onConnectionStatusChanged(oldValue, currentValue);
                                        }
                                        break;

                                    case ReceptionStatusChanged:
                                        ReceptionStatus oldReceptionStatus = ReceptionStatus.retrieveType((String) p.getOldValue());
                                        ReceptionStatus currentReceptionStatus = ReceptionStatus.retrieveType((String) p.getCurrentValue());
                                        // The local copy is updated before the listener runs, so
                                        // getReceptionStatus inside the callback already returns
                                        // the new value. An unrecognized string is stored as
                                        // "undefined".
                                        properties.setPropertyDataValue(p.getDefinition(), currentReceptionStatus.getValue());
                                        if (listener != null) {
                                            listener.onReceptionStatusChanged(oldReceptionStatus, currentReceptionStatus);
                                        }
                                        break;

                                    case DownloadStatusChanged:
                                        DownloadStatus oldDownloadStatus = DownloadStatus.retrieveType((String) p.getOldValue());
                                        DownloadStatus currentDownloadStatus = DownloadStatus.retrieveType((String) p.getCurrentValue());
                                        // As with reception, the local download status, and so
                                        // isDownloading, already shows the new value when the
                                        // listener is called.
                                        properties.setPropertyDataValue(p.getDefinition(), currentDownloadStatus.getValue());
                                        if (listener != null) {
                                            listener.onDownloadStatusChanged(oldDownloadStatus, currentDownloadStatus);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }
                );
            }
            return ret;
        }

        /**
         * Builds the same kind of property set as subscribeNotifications, but with null values,
         * and removes it from the manipulator. Returns 1 when an argument is null; otherwise it
         * returns the manipulator's result.
         */
        public int unsubscribeNotifications(List<NotificationType> notifications, final CompletionHandler handler) {
            int ret = 1;
            if (notifications == null) {
                //IllegalParameters
            } else if (handler == null) {
                //IllegalParameters
            } else {
                PropertyInfo info = PropertyInfoFactory.create(getService());
                for (NotificationType n : notifications) {
                    String name = n.toPropertyName();
                    if (name == null) {
                        continue;
                    }
                    PropertyDefinition definition = getService().getPropertyDefinition(name);
                    if (definition == null) {
                        Log.d(TAG, String.format("PropertyDefinition not found: %s", name));
                        continue;
                    }

                    info.getPropertyList().initProperty(definition, null);
                }

                DeviceManipulator op = TransmitterManager.getManipulator();
                ret = op.removePropertyChangedListener(info, new DeviceManipulator.CompletionHandler() {
                            @Override
                            public void onSucceed() {
                                if (handler != null) {
                                    handler.onSucceed();
                                }
                            }

                            @Override
                            public void onFailed(int errCode, String description) {
                                if (handler != null) {
                                    handler.onFailed(errCode, description);
                                }
                            }

                        }
                );
            }
            return ret;
        }

        /**
         * Status is not kept in the local property list; it only decodes the value returned by the
         * getStatus action.
         */
        public enum Status {
            undefined,
            V_Ready,  //  Ready
            V_Busy;  //  Busy

            private static final String CONST_undefined = "undefined";
            private static final String CONST_Ready = "Ready";
            private static final String CONST_Busy = "Busy";

            public String getValue() {
                String value = null;
                switch (this) {
                    case V_Ready:
                        value = CONST_Ready;
                        break;
                    case V_Busy:
                        value = CONST_Busy;
                        break;
                    default:
                        value = CONST_undefined;
                        break;
                }
                return value;
            }

            /**
             * Any value other than "Ready" or "Busy", including "undefined", maps to undefined.
             * value must not be null.
             */
            public static Status retrieveType(String value) {
                Status type = value.equals(CONST_Ready) ? V_Ready
                        : value.equals(CONST_Busy) ? V_Busy : undefined;
                return type;
            }
        }

        public enum ReceptionStatus {
            undefined,
            V_Ready,  //  Ready
            V_Accept,  //  Accept
            V_Reject,  //  Reject
            V_RejectKickOff,  //  RejectKickOff
            V_InsufficientStorage;  //  InsufficientStorage

            private static final String CONST_undefined = "undefined";
            private static final String CONST_Ready = "Ready";
            private static final String CONST_Accept = "Accept";
            private static final String CONST_Reject = "Reject";
            private static final String CONST_RejectKickOff = "RejectKickOff";
            private static final String CONST_InsufficientStorage = "InsufficientStorage";

            public String getValue() {
                String value = null;
                switch (this) {
                    case V_Ready:
                        value = CONST_Ready;
                        break;
                    case V_Accept:
                        value = CONST_Accept;
                        break;
                    case V_Reject:
                        value = CONST_Reject;
                        break;
                    case V_RejectKickOff:
                        value = CONST_RejectKickOff;
                        break;
                    case V_InsufficientStorage:
                        value = CONST_InsufficientStorage;
                        break;
                    default:
                        value = CONST_undefined;
                        break;
                }
                return value;
            }

            /**
             * Each getValue string maps back to its own constant, and unmatched strings give
             * undefined, so undefined round-trips to undefined.
             */
            public static ReceptionStatus retrieveType(String value) {
                ReceptionStatus type = value.equals(CONST_Ready) ? V_Ready
                        : value.equals(CONST_Accept) ? V_Accept
                        : value.equals(CONST_Reject) ? V_Reject
                        : value.equals(CONST_RejectKickOff) ? V_RejectKickOff
                        : value.equals(CONST_InsufficientStorage) ? V_InsufficientStorage : undefined;
                return type;
            }
        }

        public enum DownloadStatus {
            undefined,
            V_Ready,  //  Ready
            V_Downloading,  //  Downloading
            V_DownloadPerFileFinished,  //  DownloadPerFileFinished
            V_DownloadFinished,  //  DownloadFinished
            V_DownloadFailed,  //  DownloadFailed
            V_DownloadCancelled;  //DownloadCancelled

            private static final String CONST_undefined = "undefined";
            private static final String CONST_Ready = "Ready";
            private static final String CONST_Downloading = "Downloading";
            private static final String CONST_DownloadFinished = "DownloadFinished";
            private static final String CONST_DownloadPerFileFinished = "DownloadPerFileFinished";
            private static final String CONST_DownloadFailed = "DownloadFailed";
            private static final String CONST_DownloadCancelled = "DownloadCancelled";

            public String getValue() {
                String value = null;
                switch (this) {
                    case V_Ready:
                        value = CONST_Ready;
                        break;
                    case V_Downloading:
                        value = CONST_Downloading;
                        break;
                    case V_DownloadFinished:
                        value = CONST_DownloadFinished;
                        break;
                    case V_DownloadPerFileFinished:
                        value = CONST_DownloadPerFileFinished;
                        break;
                    case V_DownloadFailed:
                        value = CONST_DownloadFailed;
                        break;
                    case V_DownloadCancelled:
                        value = CONST_DownloadCancelled;
                        break;
                    default:
                        value = CONST_undefined;
                        break;
                }
                return value;
            }

            /**
             * For example, "DownloadPerFileFinished" gives V_DownloadPerFileFinished. value must
             * not be null.
             */
            public static DownloadStatus retrieveType(String value) {
                DownloadStatus type = value.equals(CONST_Ready) ? V_Ready
                        : value.equals(CONST_Downloading) ? V_Downloading
                        : value.equals(CONST_DownloadFinished) ? V_DownloadFinished
                        : value.equals(CONST_DownloadPerFileFinished) ? V_DownloadPerFileFinished
                        : value.equals(CONST_DownloadFailed) ? V_DownloadFailed
                        : value.equals(CONST_DownloadCancelled) ? V_DownloadCancelled : undefined;
                return type;
            }
        }

        public enum ConnectionStatus {
            undefined,
            V_InWaitQueue,  //  InWaitQueue
            V_WaitConnect,  //  WaitConnect
            V_Connected,  //  Connected
            V_ConnectFailed,  //  ConnectFailed
            V_Disconnected;  //  Disconnected

            private static final String CONST_undefined = "undefined";
            private static final String CONST_IN_WAIT_QUEUE = "InWaitQueue";
            private static final String CONST_WAIT_CONNECT = "WaitConnect";
            private static final String CONST_Connected = "Connected";
            private static final String CONST_ConnectFailed = "ConnectFailed";
            private static final String CONST_Disconnected = "Disconnected";

            public String getValue() {
                String value = null;
                switch (this) {
                    case V_InWaitQueue:
                        value = CONST_IN_WAIT_QUEUE;
                        break;
                    case V_WaitConnect:
                        value = CONST_WAIT_CONNECT;
                        break;
                    case V_Connected:
                        value = CONST_Connected;
                        break;
                    case V_ConnectFailed:
                        value = CONST_ConnectFailed;
                        break;
                    case V_Disconnected:
                        value = CONST_Disconnected;
                        break;
                    default:
                        value = CONST_undefined;
                        break;
                }
                return value;
            }

            /**
             * For example, "WaitConnect" gives V_WaitConnect, and an unmatched string such as
             * "undefined" gives undefined.
             */
            public static ConnectionStatus retrieveType(String value) {
                ConnectionStatus type = value.equals(CONST_Connected) ? V_Connected
                        : value.equals(CONST_IN_WAIT_QUEUE) ? V_InWaitQueue
                        : value.equals(CONST_WAIT_CONNECT) ? V_WaitConnect
                        : value.equals(CONST_ConnectFailed) ? V_ConnectFailed
                        : value.equals(CONST_Disconnected) ? V_Disconnected : undefined;
                return type;
            }
        }

        //action getStatus : *
        public interface getStatus_CompletedHandler {
            void onSucceed(Status ret);

            void onFailed(int errCode, String description);
        }

        /**
         * Returns 6 without invoking anything when no getStatus action can be built from the bound
         * service; otherwise it returns the manipulator's result. The handler receives the decoded
         * Status later.
         */
        public int getStatus(final getStatus_CompletedHandler handler) {
            ActionInfo _info = ActionInfoFactory.create(getService(), ACTION_getStatus);
            int ret = 1;
            if (_info == null) {
                ret = 6;
            } else {
                DeviceManipulator _m = TransmitterManager.getManipulator();
                ret = _m.invoke(_info, new DeviceManipulator.InvokeCompletionHandler() {
                    @Override
                    public void onSucceed(PropertyList properties) {
                        // Status is read from the reply's property list, not from the local one,
                        // and is expected to be a string.
                        String v = (String) properties.getPropertyDataValue(PROPERTY_Status);
                        handler.onSucceed(Status.retrieveType(v));
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        handler.onFailed(errCode, description);
                    }
                });
            }
            return ret;
        }

        //action connect : *
        public interface connect_CompletedHandler {
            void onSucceed();

            void onFailed(int errCode, String description);
        }

        /**
         * Both outcomes update the local connection status before the handler runs, so handlers
         * see V_Connected or V_ConnectFailed. Returns 6 when the action cannot be built.
         */
        public int connect(final connect_CompletedHandler handler) {
            ActionInfo _info = ActionInfoFactory.create(getService(), ACTION_connect);
            int ret = 1;
            if (_info == null) {
                ret = 6;
            } else {
                DeviceManipulator _m = TransmitterManager.getManipulator();
                ret = _m.invoke(_info, new DeviceManipulator.InvokeCompletionHandler() {
                    @Override
                    public void onSucceed(PropertyList properties) {
                        setConnectionStatus(ConnectionStatus.V_Connected);
                        handler.onSucceed();
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        setConnectionStatus(ConnectionStatus.V_ConnectFailed);
                        handler.onFailed(errCode, description);
                    }
                });
            }
            return ret;
        }

        //action disconnect : *
        public interface disconnect_CompletedHandler {
            void onSucceed();

            void onFailed(int errCode, String description);
        }

        /**
         * Only success changes local state, to V_Disconnected; a failure leaves the previous
         * connection status in place.
         */
        public int disconnect(final disconnect_CompletedHandler handler) {
            ActionInfo _info = ActionInfoFactory.create(getService(), ACTION_disconnect);
            int ret = 1;
            if (_info == null) {
                ret = 6;
            } else {
                DeviceManipulator _m = TransmitterManager.getManipulator();
                ret = _m.invoke(_info, new DeviceManipulator.InvokeCompletionHandler() {
                    @Override
                    public void onSucceed(PropertyList properties) {
                        setConnectionStatus(ConnectionStatus.V_Disconnected);
                        handler.onSucceed();
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        handler.onFailed(errCode, description);
                    }
                });
            }
            return ret;
        }

        //action send : *
        public interface send_CompletedHandler {
            void onSucceed();

            void onFailed(int errCode, String description);
        }

        /**
         * Returns 6 when the send action cannot be built and 7 when setArgumentValue rejects the
         * message. In both cases no request is made and the handler is never called.
         */
        public int send(final String message, final send_CompletedHandler handler) {
            ActionInfo _info = ActionInfoFactory.create(getService(), ACTION_send);
            int ret = 1;
            if (_info == null) {
                ret = 6;
            } else {

                //Input Argument : Message
                if (!_info.setArgumentValue(PROPERTY_Message, message)) {
                    ret = 7;
                } else {

                    DeviceManipulator _transmitter = TransmitterManager.getManipulator();
                    ret = _transmitter.invoke(_info, new DeviceManipulator.InvokeCompletionHandler() {
                        @Override
                        public void onSucceed(PropertyList properties) {
                            // The reply's properties are ignored, and sending does not change the
                            // local Message property.
                            handler.onSucceed();
                        }

                        @Override
                        public void onFailed(int errCode, String description) {
                            handler.onFailed(errCode, description);
                        }
                    });
                }
            }
            return ret;
        }


        /**
         * Instantiates a new general receiver.
         */
        private Receiver(Parcel in) {
            // Used by CREATOR. The Parcel carries only the three statuses, so Message comes back
            // null.
            readFromParcel(in);
        }

        /**
         * Reads the statuses in the order writeToParcel writes them: connection, reception,
         * download. initProperty runs first so that the setters find their properties.
         */
        public void readFromParcel(Parcel in) {
            initProperty();
            setConnectionStatus(ConnectionStatus.retrieveType(in.readString()));
            setReceptionStatus(ReceptionStatus.retrieveType(in.readString()));
            setDownloadStatus(DownloadStatus.retrieveType(in.readString()));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Each status travels as its string form and is rebuilt through retrieveType on the
            // reading side.
            String connectStatus = getConnectionStatus().getValue();
            String receptionStatus = getReceptionStatus().getValue();
            String downloadStatus = getDownloadStatus().getValue();

            if (connectStatus == null) {
                connectStatus = ConnectionStatus.undefined.getValue();
            }
            out.writeString(connectStatus);

            if (receptionStatus == null) {
                receptionStatus = ReceptionStatus.undefined.getValue();
            }
            out.writeString(receptionStatus);

            if (downloadStatus == null) {
                downloadStatus = DownloadStatus.undefined.getValue();
            }
            out.writeString(downloadStatus);
        }

        /**
         * The platform looks up this static CREATOR when reading a Receiver from a Parcel, which
         * is how FileReceiver.readFromParcel restores myReceiver.
         */
        public static final Parcelable.Creator<Receiver> CREATOR = new Creator<Receiver>() {
            @Override
            public Receiver createFromParcel(Parcel source) {
                return new Receiver(source);
            }

            @Override
            public Receiver[] newArray(int size) {
                return new Receiver[size];
            }
        };
    }//end of FileReceiver.Receiver

    /**
     * Rebuilds without create's type check or init, taking the device, receive data and receiver
     * straight from the Parcel.
     */
    private FileReceiver(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Reads must follow writeToParcel's order exactly: device, receive data, receiver. A
        // change on one side needs the same change on the other.
        Device device = in.readParcelable(Device.class.getClassLoader());
        setDevice(device);
        mReceiveData = in.readParcelable(ReceiveData.class.getClassLoader());
        myReceiver  = in.readParcelable(Receiver.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here is the order readFromParcel expects.
        out.writeParcelable(getDevice(), flags);
        out.writeParcelable(mReceiveData, flags);
        out.writeParcelable(myReceiver, flags);
    }

    /**
     * Lets the platform rebuild a FileReceiver from a Parcel through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<FileReceiver> CREATOR = new Creator<FileReceiver>() {
        @Override
        public FileReceiver createFromParcel(Parcel source) {
            return new FileReceiver(source);
        }

        @Override
        public FileReceiver[] newArray(int size) {
            return new FileReceiver[size];
        }
    };
}
