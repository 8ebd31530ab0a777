package unnamed;

/**
 * One step of an EPUB CFI path: "/index" with an optional "[assertion]".
 */
public final class CfiStep {
    public final int index;
    public final String assertion;

    public CfiStep(int index, String assertion) {
        this.index = index;
        this.assertion = assertion;
    }
}
