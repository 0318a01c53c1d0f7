// Stand-in for the platform's miui.net.exception.MiCloudServerException: a cloud server answer with a failing HTTP status.
package miui.net.exception;

public class MiCloudServerException extends Exception {
    public final int statusCode;

    public MiCloudServerException(int statusCode) {
        super("cloud server returned status " + statusCode);
        this.statusCode = statusCode;
    }
}
