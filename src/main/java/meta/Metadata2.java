/*
 * Empty interface: it declares no methods, constants or type parameters.
 */
package meta;

public interface Metadata2 {
}
