/*
 * Declares access to an array of ItemHolder items and a primary PageDirection.
 */
package unnamed;

public interface HolderProvider {
    ItemHolder[] getItems();
    PageDirection getPrimary();
}
