package unnamed;

/**
 * The settings of one page of an image book: its position in the publication's page list.
 */
public class PageConfigImpl implements LocationConfig {
    public final int index;

    public PageConfigImpl(int index) {
        this.index = index;
    }
}
