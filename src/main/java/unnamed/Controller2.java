/*
 * Declares a readiness check and a reset operation for implementers.
 */
package unnamed;

public interface Controller2
{
	boolean isReady();

	void reset();

}
