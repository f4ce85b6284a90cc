/*
 * An empty interface; implementers take on no methods or state.
 */
package filter;

public interface Filter {
}
