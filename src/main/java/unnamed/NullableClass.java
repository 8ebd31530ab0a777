package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets reflection read the annotation while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NullableClass
{
	/**
	 * Return target Class 
	 * @return target Class
	 */
    Class value();
   
    /**
     * Default value is {@code true}.
     */
    boolean nullSafe() default true;
}
