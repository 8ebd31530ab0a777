package unnamed;

/**
 * The OCSP cache's name for the OCSP {@link Tracer}: OcspLogger.trace is Tracer.trace.
 */
public abstract class OcspLogger extends Tracer {
}
