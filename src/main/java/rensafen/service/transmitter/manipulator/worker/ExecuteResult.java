/*
 * Immutable once built: both fields are final and set only in the constructor, so a result can be
 * handed between threads as it is.
 */
package rensafen.service.transmitter.manipulator.worker;

/**
 * Outcome of one executed job: code 0 means success, any other code comes with a description.
 */
public class ExecuteResult {
    private final int code;
    private final String description;

    public ExecuteResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
