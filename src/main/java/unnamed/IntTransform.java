package unnamed;

/**
 * Defines a transform for an int from one int to another.
 */
public interface IntTransform extends BaseFunction {

    /**
     * Returns the transformed value for the given input.
     *
     * @param value An int to transform.
     * @return the transformed value.
     */
    public int apply(int value);
    
}
