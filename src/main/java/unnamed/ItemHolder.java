package unnamed;

/**
 * One item (spine page) of a book's package, as HolderProvider lists them.
 */
public interface ItemHolder {
}
