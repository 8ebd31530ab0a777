package unnamed;

public final class Progress {

  public final int total;

  public final int done;

  public Progress(int total, int done) {
    this.total = total;
    this.done = done;
  }

  /** Returns done / total, or 0 if total is 0. */
  public final float getProgress() {
    // Avoids dividing by zero. Done is not clamped, so the result can exceed 1.
    if (total == 0) {
      return 0;
    } else {
      return (float) done / total;
    }
  }
}
