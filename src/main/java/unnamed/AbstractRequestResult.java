/*
 * Empty abstract base combining ReflectiveObject with the ResultType contract.
 */
package unnamed;

public abstract class AbstractRequestResult extends ReflectiveObject implements ResultType
{
}
