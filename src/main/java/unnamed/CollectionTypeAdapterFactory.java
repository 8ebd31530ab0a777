/*
 * Builds adapters for any Collection type. It finds the element type, gets that element's adapter
 * from the options object, and wraps it in an ElementTypeAdapter. It pairs that with an
 * ObjectConstructor obtained for the whole collection type. Non-collection types get null. The
 * adapter writes a null collection as a null value and any other collection as an array of its
 * elements.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;

public final class CollectionTypeAdapterFactory implements ProviderFactory {

	public final ConstructorConstructor constructorConstructor;

	public CollectionTypeAdapterFactory(final ConstructorConstructor constructorConstructor) {
		this.constructorConstructor = constructorConstructor;
	}

	@Override
	public TypeAdapter create(final SerializationOptions gson, final TypeToken typeToken) {

		final Type type = typeToken.getType();
		final Class<Collection> collectionClass = Collection.class;
		final Class rawType = typeToken.getRawType();

		// Matches any Collection subtype. For example, a List of String gives String as the
		// element type.
		if (collectionClass.isAssignableFrom(rawType)) {

			final Type elementType = AuthDataStore.getCollectionElementType(type, rawType);
			final TypeToken elementTypeToken = TypeToken.get(elementType);
			final TypeAdapter elementTypeAdapter = gson.getAdapter(elementTypeToken);
			final ElementTypeAdapter typeAdapter = new ElementTypeAdapter(gson, elementTypeAdapter, elementType);
			final ObjectConstructor objectConstructor = this.constructorConstructor.get(typeToken);
			final CollectionTypeAdapter result = new CollectionTypeAdapter(typeAdapter, objectConstructor);

			return result;
		} else {
			return null;
		}
	}

	public static final class CollectionTypeAdapter extends TypeAdapter {

		public final ObjectConstructor constructor;
		public final TypeAdapter elementAdapter;

		//コンストラクタ
		public CollectionTypeAdapter(final TypeAdapter elementAdapter, final ObjectConstructor objectConstructor) {
			this.elementAdapter = elementAdapter;
			this.constructor = objectConstructor;
		}

		@Override
		public void write(final DerValue out, final Object value) throws IOException {

			// The cast means a non-Collection value fails with ClassCastException before anything
			// is written.
			this.write(out, (Collection) value);
		}

		//コレクションの書き込み
		public void write(final DerValue out, final Collection collection) throws IOException {

			if (collection != null) {

				// Elements are written in the collection's iteration order, between beginArray and
				// endArray.
				out.beginArray();

				//コレクションの書き込み
				for (final Object element : collection) {
					this.elementAdapter.write(out, element);
				}

				out.endArray();
			} else {
				out.nullValue();
			}
		}
	}
}
