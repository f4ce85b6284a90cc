/*
 * Declares an interface with no methods; any class can implement it.
 */
package meta;

public interface Tag {
}
