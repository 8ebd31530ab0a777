package unnamed;

/**
 * BaseComponent with no overrides, so base behaviour applies as is.
 */
public class DefaultComponent extends BaseComponent {
}
