/*
 * Base type for JSON values: the is* checks test the runtime subclass with instanceof, the getAs*
 * methods cast only after that check, and toString serializes the element as JSON text.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;

public abstract class JsonElement2 {


    public boolean isJsonObject() {
        return this instanceof JsonObjectValue;
    }


    public boolean isJsonArray() {
        return this instanceof JsonArrayValue;
    }


    public boolean isJsonNull() {
        return this instanceof JsonNullValue;
    }


    public boolean isJsonPrimitive() {
        return this instanceof JsonPrimitiveValue;
    }



    public JsonObjectValue getAsJsonObject() {
        if (isJsonObject()) {
            return (JsonObjectValue) this;
        }
        // The message embeds this element's toString, so building it serializes the whole element.
        throw new IllegalStateException("Not a JSON Object: " + this);
    }


    public JsonArrayValue getAsJsonArray() {
        if (isJsonArray()) {
            return (JsonArrayValue) this;
        }
        throw new IllegalStateException("Not a JSON Array: " + this);
    }




    public JsonPrimitiveValue getAsJsonPrimitive() {
        if (isJsonPrimitive()) {
            return (JsonPrimitiveValue) this;
        }
        throw new IllegalStateException("Not a JSON Primitive: " + this);
    }


    @Override
    public String toString() {
        try {
            StringWriter stringWriter = new StringWriter();
            DerValue jsonWriter = new DerValue(stringWriter);
            // Lenient strictness is set before writing. Any IOException is rethrown as an
            // AssertionError, so toString never declares a checked exception.
            jsonWriter.setStrictness(Strictness.LENIENT);
            AppendableWriters.writeTo(this, jsonWriter);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
