/*
 * Declares a marker-style interface with no members to implement.
 */
package id;

public interface Chapter {
}
