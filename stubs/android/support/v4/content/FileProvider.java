/*
 * Stand-in for the support library's FileProvider: only its public no-arg constructor is called
 * (a new instance has no effect on the caller).
 */
package android.support.v4.content;

/**
 * Unlike the library class, no ContentProvider.
 */
public class FileProvider {

    public FileProvider() {
        super();
    }
}
