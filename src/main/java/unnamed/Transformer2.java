/*
 * Builds an ItemLoader from a Registry2 in a single transform call.
 */
package unnamed;

public interface Transformer2 {
    ItemLoader transform(Registry2 registry);
}
