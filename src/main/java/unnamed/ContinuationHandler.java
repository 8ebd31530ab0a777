/*
 * A BaseHandler built on a ParentContext whose shouldPropagate returns false for every error.
 */
package unnamed;

public final class ContinuationHandler extends BaseHandler {

  public ContinuationHandler(ParentContext parentContext) {
    super(parentContext);
  }

  @Override
  public boolean shouldPropagate(Throwable error) {
    return false;
  }
}
