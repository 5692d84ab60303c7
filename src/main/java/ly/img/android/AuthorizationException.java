/*
 * Unchecked exception for authorization failures that carries only a message.
 */
package ly.img.android;

public class AuthorizationException extends RuntimeException {
    public AuthorizationException(String detailMessage) {
        super(detailMessage);
    }
}
