/*
 * Lock-poisoned error, a subtype of ErrorException; both constructors pass the message and
 * optional cause straight to the parent.
 */
package dev.belnetor.treesitterlanguagepack;

/**
 * Exception for Lock Poisoned errors.
 */
public class LockPoisonedException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public LockPoisonedException(String message) {
        super(message);
    }

    public LockPoisonedException(String message, Throwable cause) {
        super(message, cause);
    }
}
