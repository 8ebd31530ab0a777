/*
 * Turns values into a target type that getType reports. The nested Factory builds a converter from
 * a type and its annotations, and its static helpers delegate to TypeUtils for type arguments and
 * raw types.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface Converter
{
    abstract class Factory
    {
        public static Type getTypeArgument(int numberOfArgument, ParameterizedType c)
        {
            return TypeUtils.getTypeArgument(numberOfArgument, c);
        }

        public static Class<?> getRawType(Type type)
        {
            return TypeUtils.getRawType(type);
        }

        public abstract Converter create(Type type, Annotation[] annotations, RestClient retrofit);
    }

    Object convert(Convertible value);

    Type getType();
}
