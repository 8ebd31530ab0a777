/*
 * Builds a map adapter from adapters for the key and value types, each wrapped for runtime type
 * lookup, plus an object factory for the map itself. Output goes through MapAdapter.writeMap.
 * Without complex key mode, keys become strings directly. With it, every key is first turned into
 * a tree, and the output shape depends on whether any tree is an array or object.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapts maps to JSON objects. When complex map key serialization is enabled and a key serializes
 * to an array or object, the map is written as an array of key/value pairs instead.
 */
public final class MapTypeAdapterFactory implements ProviderFactory {
  public final ConstructorLookup constructorFactory;
  /**
   * When false, key adapters play no part in output, and keys are written with String.valueOf.
   */
  public final boolean complexMapKeySerialization;

  public MapTypeAdapterFactory(ConstructorLookup constructorFactory, boolean complexMapKeySerialization) {
    this.constructorFactory = constructorFactory;
    this.complexMapKeySerialization = complexMapKeySerialization;
  }

  @Override public ValueAdapter create(SerializationOptions gson, TypeKey type) {
    Type mapType = type.getType();
    Class rawType = type.getRawType();

    // Non-map types get null rather than an adapter.
    if (!Map.class.isAssignableFrom(rawType)) {
      return null;
    }

     // Index 0 holds the key type and index 1 the value type.
     Type[] keyAndValueTypes = AuthDataStore.getMapKeyAndValueTypes(mapType, rawType);
     Type keyType = keyAndValueTypes[0];
     ValueAdapter keyAdapter = getKeyAdapter(gson, keyType);
     RuntimeAdapterWrapper keyTypeAdapter = new RuntimeAdapterWrapper(gson, keyAdapter, keyType);
     ValueAdapter valueAdapter = gson.getAdapter(TypeKey.get(keyAndValueTypes[1]));
     RuntimeAdapterWrapper valueTypeAdapter = new RuntimeAdapterWrapper(gson, valueAdapter, keyAndValueTypes[1]);
     ObjectFactory constructor = constructorFactory.get(type);

     ValueAdapter result = new MapAdapter(keyTypeAdapter, valueTypeAdapter, constructor);
    return result;
  }

  /**
   * Returns the adapter used for map keys.
   */
  public final ValueAdapter getKeyAdapter(SerializationOptions context, Type keyType) {
    // Boolean keys, primitive or boxed, use the boolean-as-string adapter; every other key type
    // gets the context's adapter for that type.
    return (keyType == boolean.class || keyType == Boolean.class)
        ? DerEncoder.BOOLEAN_AS_STRING : context.getAdapter(TypeKey.get(keyType));
  }

  public final class MapAdapter extends ValueAdapter {
    public final ValueAdapter keyTypeAdapter;
    public final ValueAdapter valueTypeAdapter;
    public final ObjectFactory constructor;

    public MapAdapter(ValueAdapter keyTypeAdapter, ValueAdapter valueTypeAdapter,
        ObjectFactory constructor) {
      this.keyTypeAdapter = keyTypeAdapter;
      this.valueTypeAdapter = valueTypeAdapter;
      this.constructor = constructor;
    }

    @Override
    public void write(DerValue writer, Object value) throws IOException {
      writeMap(writer, (Map) value);
    }

    public void writeMap(DerValue writer, Map map) throws IOException {
      if (map == null) {
        writer.nullValue();
        return;
      }

      // In this mode a null key becomes the name "null" and a key such as 7 becomes "7", with no
      // key adapter involved.
      if (!complexMapKeySerialization) {
        writer.beginObject();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
          writer.name(String.valueOf(entry.getKey()));
          valueTypeAdapter.write(writer, entry.getValue());
        }
        writer.endObject();
        return;
      }

      // If the keys are all serialized as JSON primitives, serialize as a JSON object. Otherwise
      // serialize as a JSON array of key/value pairs.
      boolean hasComplexKeys = false;
      // Keys and values are collected in parallel lists so the whole map is scanned before the
      // output shape is chosen.
      List<JsonElement2> keys = new ArrayList<JsonElement2>(map.size());

      List<Object> values = new ArrayList<Object>(map.size());
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
        JsonElement2 keyElement = keyTypeAdapter.toTree(entry.getKey());
        keys.add(keyElement);
        values.add(entry.getValue());
        // A single array or object key is enough to switch the entire map to array form.
        hasComplexKeys |= keyElement.isJsonArray() || keyElement.isJsonObject();
      }

      // For example, a key serialized as {"x":1} with value "a" gives [[{"x":1},"a"]], one
      // two-element array per entry.
      if (hasComplexKeys) {
        writer.beginArray();
        for (int i = 0, size = keys.size(); i < size; i++) {
          writer.beginArray(); // entry array
          AppendableWriters.writeTo(keys.get(i), writer);
          valueTypeAdapter.write(writer, values.get(i));
          writer.endArray();
        }
        writer.endArray();
      } else {
        writer.beginObject();
        for (int i = 0, size = keys.size(); i < size; i++) {
          JsonElement2 keyElement = keys.get(i);
          // Here every key tree is a primitive or null, so each one becomes a plain property name.
          writer.name(getKeyString(keyElement));
          valueTypeAdapter.write(writer, values.get(i));
        }
        writer.endObject();
      }
    }

    /**
     * Turns a primitive or null key tree into a name: number 1.5 gives "1.5", true gives "true", a
     * string is used as is, and null gives "null".
     */
    public final String getKeyString(JsonElement2 keyElement) {
      if (keyElement.isJsonPrimitive()) {
        PrimitiveValue primitive = keyElement.getAsJsonPrimitive();
        if (primitive.isNumber()) {
          return String.valueOf(primitive.getAsNumber());
        } else if (primitive.isBoolean()) {
          return Boolean.toString(primitive.getAsBoolean());
        } else if (primitive.isString()) {
          return primitive.getAsString();
        } else {
          throw new AssertionError();
        }
      } else if (keyElement.isJsonNull()) {
        return "null";
      } else {
        // Reaching here means an array or object key, which writeMap routes to array form instead.
        throw new AssertionError();
      }
    }
  }
}
