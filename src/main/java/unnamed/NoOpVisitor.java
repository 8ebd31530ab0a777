/*
 * Shared singleton visitor whose accept passes each node to Utils.visit.
 */
package unnamed;

public final class NoOpVisitor extends Visitor {
    public static final Visitor INSTANCE = new NoOpVisitor();

    @Override
    public void accept(Node2 node) {
        Utils.visit(node);
    }
}
