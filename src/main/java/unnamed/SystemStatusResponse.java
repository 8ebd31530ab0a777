package unnamed;

/**
 * Reply of the licence server to a status request.
 */
public class SystemStatusResponse extends PublicKeyInfo {

}
