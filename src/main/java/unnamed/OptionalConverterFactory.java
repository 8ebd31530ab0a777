/*
 * Lets response bodies be read as Optional<T>: for an Optional target the factory fetches the
 * registry's converter for T and wraps it, so a null conversion result becomes Optional.empty().
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

public final class OptionalConverterFactory extends BodyConverter.Factory {
  public static final BodyConverter.Factory INSTANCE = new OptionalConverterFactory();

  @Override
  public BodyConverter<ResponseBody, ?> responseBodyConverter(
          Type type, Annotation[] annotations, ConverterRegistry retrofit) {
    // Any type other than Optional gets null, declining to convert it.
    if (BodyConverter.Factory.getRawType(type) != Optional.class) {
      return null;
    }

    // Takes T out of Optional<T>; the cast requires a parameterized type.
    Type innerType = BodyConverter.Factory.getTypeArgument(0, (ParameterizedType) type);
    final BodyConverter<ResponseBody, Object> delegate = retrofit.converterFor(innerType, annotations);
    return new OptionalConverter<Object>(delegate);
  }

  public static final class OptionalConverter<T> implements BodyConverter<ResponseBody, Optional<T>> {
    public final BodyConverter<ResponseBody, T> delegate;

    public OptionalConverter(BodyConverter<ResponseBody, T> delegate) {
      this.delegate = delegate;
    }

    @Override
    public Optional<T> convert(ResponseBody body) {
      return Optional.ofNullable(delegate.convert(body));
    }
  }
}
