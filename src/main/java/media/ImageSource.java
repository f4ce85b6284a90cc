/*
 * An interface without members, so implementing it requires no code.
 */
package media;

public interface ImageSource {
}
