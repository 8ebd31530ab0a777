package unnamed;

/**
 * The parsed data of a book's publication file: how its pages pair into spreads.
 */
public interface PublicationData {
    PageSettings.ScreenOrientation getPageSpread();
}
