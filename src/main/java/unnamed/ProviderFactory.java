/*
 * Factory contract that builds a Provider from serialization options and a context.
 */
package unnamed;

public interface ProviderFactory {
    Provider create(SerializationOptions options, ProviderContext context);
}
