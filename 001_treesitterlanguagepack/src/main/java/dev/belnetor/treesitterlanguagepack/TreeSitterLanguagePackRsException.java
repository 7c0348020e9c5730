/*
 * Checked exception carrying an integer error code with its message; one constructor takes an
 * explicit code, the other wraps a cause.
 */
package dev.belnetor.treesitterlanguagepack;

/** Exception type for TreeSitterLanguagePackRs. */
public class TreeSitterLanguagePackRsException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public TreeSitterLanguagePackRsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TreeSitterLanguagePackRsException(String message, Throwable cause) {
        super(message, cause);
        // A wrapped cause has no code of its own, so it gets -1.
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
