package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ReflectiveFactory
{
	int getId();
	String getName();
	/**
	 * Reflection failures reach the caller as the declared checked exceptions.
	 */
	ReflectiveObject create( List encodable )
		throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
