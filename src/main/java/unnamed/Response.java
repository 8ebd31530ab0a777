package unnamed;

/**
 * A parsed reply of the licence or authentication server.
 */
public interface Response {
}
