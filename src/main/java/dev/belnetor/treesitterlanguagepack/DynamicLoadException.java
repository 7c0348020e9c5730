/*
 * Dynamic load error, a subtype of ErrorException; both constructors pass the message and optional
 * cause straight to it.
 */
package dev.belnetor.treesitterlanguagepack;

/**
 * Exception for Dynamic Load errors.
 */
public class DynamicLoadException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public DynamicLoadException(String message) {
        super(message);
    }

    public DynamicLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
