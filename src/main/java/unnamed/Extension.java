/*
 * Marker interface that adds no members to ParentContext.
 */
package unnamed;

public interface Extension extends ParentContext {}
