/*
 * Invalid-input error; the message-only constructor tags it with code 1, while the cause-taking
 * constructor uses the parent's message-and-cause form.
 */
package dev.belnetor.treesitterlanguagepack;

/**
 * Exception for Invalid Input errors.
 */
public class InvalidInputException extends TreeSitterLanguagePackRsException {
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(1, message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
