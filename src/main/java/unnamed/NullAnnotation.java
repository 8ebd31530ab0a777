/*
 * A singleton implementation of MarkerAnnotation, with a helper that puts it at the front of an
 * annotation array unless the array already contains one.
 */
package unnamed;

import java.lang.annotation.Annotation;

public final class NullAnnotation implements MarkerAnnotation {
    public static final MarkerAnnotation INSTANCE = new NullAnnotation();

    /**
     * Returns the same array when a MarkerAnnotation is present. Otherwise it builds a new array
     * one element longer with INSTANCE at index 0; for example, [A, B] becomes [INSTANCE, A, B].
     */
    public static Annotation[] prepend(Annotation[] baseArray) {
        if (TypeUtils.isAnnotationPresent(baseArray, MarkerAnnotation.class)) {
            return baseArray;
        }

        Annotation[] result = new Annotation[baseArray.length + 1];
        result[0] = INSTANCE;
        System.arraycopy(baseArray, 0, result, 1, baseArray.length);
        return result;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return MarkerAnnotation.class;
    }

    @Override
    public boolean equals(Object o) {
        // Equals any MarkerAnnotation and returns a constant hash, so every marker instance counts
        // as the same in sets and maps.
        return o instanceof MarkerAnnotation;
    }

    @Override
    public int hashCode() {
        return 0x0;
    }

    @Override
    public String toString() {
        return "@" + MarkerAnnotation.class.getName() + "()";
    }
}
