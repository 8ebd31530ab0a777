package unnamed;

/**
 * One entry of a table of contents or navigation list.
 */
public interface Item {
}
