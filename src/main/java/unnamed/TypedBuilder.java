/*
 * Static entry points that each create a fresh builder and set its target through one BaseBuilder
 * method. The cast assumes that method returns this builder; otherwise it throws
 * ClassCastException.
 */
package unnamed;

public class TypedBuilder extends BaseBuilder
{
    public static TypedBuilder forClass(Class clazz)
    {
        return (TypedBuilder) new TypedBuilder().withClass(clazz);
    }

    public static TypedBuilder forTypeToken(TypeToken2 typeToken)
    {
        return (TypedBuilder) new TypedBuilder().withTypeToken(typeToken);
    }

    public static TypedBuilder forKey(BindingKey key)
    {
        return (TypedBuilder) new TypedBuilder().withKey(key);
    }
}
