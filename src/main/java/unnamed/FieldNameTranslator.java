/*
 * Maps a reflected Field to a name string, per implementation.
 */
package unnamed;

import java.lang.reflect.Field;

public interface FieldNameTranslator {

    public String translateName(Field field);
}
