package unnamed;

/**
 * Where an advertisement page is placed in a book (BookPageView lists none).
 */
public interface AdvertisementDeployment {
}
