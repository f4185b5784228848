/*
 * Declares an interface without methods, so implementing it requires no code.
 */
package unnamed;

public interface DialogButtonListener {
}
