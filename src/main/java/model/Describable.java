/*
 * An interface with an empty body that requires nothing from its implementers.
 */
package model;

public interface Describable {
}
