package unnamed;

import java.util.List;

/**
 * A book's publication: its page progression, resources by type, scroll direction, parsed data,
 * spine pages and table of contents.
 */
public interface Publication {
    PageDirection getMetadata();

    List getResources(String typeName);

    PageDirection getSpine();

    PublicationData getParser();

    Page[] getSpineItems();

    Item[] getTocEntries();
}
