/*
 * Creates an object and processes an argument into a result.
 */
package unnamed;

public interface Processor {
  Object create();

  Object process(Object args);
}
