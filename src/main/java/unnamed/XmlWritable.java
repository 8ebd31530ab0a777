/*
 * Writes an object's XML form by appending it to a caller's StringBuilder.
 */
package unnamed;

public interface XmlWritable {
    void appendTo(StringBuilder sb);
}
