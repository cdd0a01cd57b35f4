/*
 * Checked exception whose message reports the invalid HTTP request method string it was given.
 */
package ro.ralvator.okhttp;

class InvalidMethodException extends Exception {
    public InvalidMethodException(String method) {
        super("Invalid HTTP request method: " + method);
    }
}
