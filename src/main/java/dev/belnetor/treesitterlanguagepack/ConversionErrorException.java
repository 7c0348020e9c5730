package dev.belnetor.treesitterlanguagepack;

/**
 * Exception for Conversion Error errors (a JSON argument the native side cannot read).
 */
public class ConversionErrorException extends TreeSitterLanguagePackRsException {
    private static final long serialVersionUID = 1L;

    /**
     * Only this form sets error code 2; the cause form goes through the message-and-cause
     * constructor.
     */
    public ConversionErrorException(String message) {
        super(2, message);
    }

    public ConversionErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
