package dev.belnetor.treesitterlanguagepack;

/**
 * Exception for general errors; the more specific DynamicLoadException and LockPoisonedException
 * extend it.
 */
public class ErrorException extends TreeSitterLanguagePackRsException {
    private static final long serialVersionUID = 1L;

    public ErrorException(String message) {
        super(message, null);
    }

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
