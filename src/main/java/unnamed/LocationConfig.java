package unnamed;

/**
 * Per-page settings that a page location carries (see ChogazoLocation.getConfig).
 */
public interface LocationConfig {
}
