package unnamed;

/**
 * One page file of a package: its name, which gives the page order, and its native index.
 */
public class StorageFile implements Comparable<StorageFile> {
    public final String name;
    public final int index;

    public StorageFile(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(StorageFile other) {
        return name.compareTo(other.name);
    }
}
