package unnamed;

/**
 * Font family choices: the default family, serif or sans-serif.
 */
public enum FontFamily {
    DEFAULT,  // Uses the default font family
    SERIF,
    SANS_SERIF,
}
