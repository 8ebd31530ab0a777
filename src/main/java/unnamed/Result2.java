package unnamed;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Represents a result of a call. It is either OK or an error, with a {@link GrpcStatus} and possible
 * value.
 */
public class Result2 {
  /**
   * Null means success and non-null means error; isOk tests for null rather than asking the
   * status.
   */
  public final GrpcStatus status;
  public final Object value;

  public Result2(GrpcStatus status, Object value) {
    this.status = status;
    this.value = value;
  }

  /**
   * Creates a new successful result.
   *
   * @param value value
   * @return a new result
   */
  public static Result2 ok(Object value) {
    return new Result2(null, value);
  }

  /**
   * Creates a new failed result.
   *
   * @param error the status
   * @return a new result
   */
  public static Result2 error(GrpcStatus error) {
    // The null check runs first, so a null error fails with the "status" message before isOk is
    // called on it.
    Result2 result = new Result2(Preconditions.checkNotNull(error, "status"), null);
    // An OK status is refused, because success is represented only by a null status.
    Preconditions.checkArgument(!error.isOk(), "cannot use OK status: %s", error);
    return result;
  }

  /**
   * Returns the status.
   *
   * @return the status, will be OK if the result was successful
   */
  public GrpcStatus getStatus() {
    return status != null ? status : GrpcStatus.OK;
  }

  /**
   * Returns the value.
   *
   * @return the value
   * @throws IllegalStateException if the result was not successful
   */
  public Object getValue() {
    if (status != null) {
      throw new IllegalStateException("No value present.");
    }
    return value;
  }

  /**
   * Checks if the result was successful.
   *
   * @return true if successful
   */
  public boolean isOk() {
    return status == null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Result2)) {
      return false;
    }
    Result2 r = (Result2) o;
    // A success never equals an error; two successes compare only their values, and two errors
    // compare only their statuses.
    if (isOk() != r.isOk()) {
      return false;
    }
    if (isOk()) {
      return Objects.equal(value, r.value);
    }
    return Objects.equal(status, r.status);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(status, value);
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    if (status == null) {
      helper.add("value", value);
    } else {
      helper.add("error", status);
    }
    return helper.toString();
  }
}
