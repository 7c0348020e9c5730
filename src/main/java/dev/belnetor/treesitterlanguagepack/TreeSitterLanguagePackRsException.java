package dev.belnetor.treesitterlanguagepack;

/**
 * Base exception for TreeSitterLanguagePackRs errors.
 *
 * <p>Checked exception that wraps FFI errors from the native library.
 * Error codes match the C FFI layer.
 *
 */
public class TreeSitterLanguagePackRsException extends Exception {

    /**
     * Fixed serial version for the Serializable contract inherited from Exception.
     */
    private static final long serialVersionUID = 1L;
    private final int code;

    /**
     * Create a new exception with an error code and message.
     *
     * @param code    The numeric error code from the FFI layer
     * @param message The error message
     */
    public TreeSitterLanguagePackRsException(int code, String message) {
        // When the exception is built by checkLastError, the message is the native error context.
        super(message);
        this.code = code;
    }

    /**
     * Create a new exception with a cause.
     *
     * @param message The error message
     * @param cause   The underlying cause
     */
    public TreeSitterLanguagePackRsException(String message, Throwable cause) {
        super(message, cause);
        // -1 marks an exception that did not come from a native error code, such as a wrapped Java
        // failure.
        this.code = -1;
    }

    /**
     * Get the numeric error code from the FFI layer.
     *
     * @return Error code matching C FFI conventions
     */
    public int getCode() {
        return code;
    }
}
