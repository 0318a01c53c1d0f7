// Stand-in declaration of the framework Parcelable android.os.ResultReceiver for aidl (the SDK ships it, Debian's aidl has no SDK).
package android.os;

parcelable ResultReceiver;
