package unnamed;

/**
 * The body of a request that carries nothing, such as the status request.
 */
public class EmptyRequestBody extends RequestMessage {
}
