/*
 * Turns a Call into a CompletableFuture for methods declared to return CompletableFuture. create
 * inspects the type argument: Response<T> gets a ResponseAdapter, which completes with the whole
 * Response, and anything else gets a BodyAdapter, which completes with the body only. Both
 * adapters wrap the call in a CallFuture, enqueue it, and return the future at once, so the
 * callback completes it later. Cancelling that future with interruption also cancels the call.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;

import retrofit2.HttpException;

/** A {@link Call} adapter which adapts to a {@link CompletableFuture}. */
public final class CompletableFutureCallAdapterFactory extends Converter.Factory {
  public static final Converter.Factory INSTANCE = new CompletableFutureCallAdapterFactory();

  @Override
  public Converter create(
      Type returnType, Annotation[] annotations, Retrofit retrofit) {
    // Any return type whose raw class is not CompletableFuture yields null, meaning this factory
    // declines it.
    if (getRawType(returnType) != CompletableFuture.class) {
      return null;
    }
    // A raw CompletableFuture names no element type, so there is nothing to adapt to and it is
    // rejected.
    if (!(returnType instanceof ParameterizedType)) {
      throw new IllegalStateException(
          "CompletableFuture return type must be parameterized"
              + " as CompletableFuture<Foo> or CompletableFuture<? extends Foo>");
    }
    Type innerType = getTypeArgument(0, (ParameterizedType) returnType);

    // For CompletableFuture<User> the inner type is User and the body adapter is chosen; for
    // CompletableFuture<Response<User>> the branch below extracts User.
    if (getRawType(innerType) != Response.class) {
      // Generic type is not Response<T>. Use it for body-only adapter.
      return new BodyAdapter(innerType);
    }

    // Generic type is Response<T>. Extract T and create the Response version of the adapter.
    if (!(innerType instanceof ParameterizedType)) {
      throw new IllegalStateException(
          "Response must be parameterized" + " as Response<Foo> or Response<? extends Foo>");
    }
    Type responseType = Converter.Factory.getTypeArgument(0, (ParameterizedType) innerType);
    return new ResponseAdapter(responseType);
  }

  public static final class CallFuture extends CompletableFuture {
    public final Call call;

    public CallFuture(Call call) {
      this.call = call;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Only an interrupting cancel stops the underlying call; cancel(false) marks the future
      // cancelled but leaves the request running.
      if (mayInterruptIfRunning) {
        call.cancel();
      }
      return super.cancel(mayInterruptIfRunning);
    }
  }

  public static final class BodyAdapter implements Converter {
    public final Type responseType;

    public BodyAdapter(Type responseType) {
      this.responseType = responseType;
    }

    @Override
    public Type getType() {
      return responseType;
    }

    @Override
    public CompletableFuture<Object> convert(final Call call) {
      final CompletableFuture<Object> future = new CallFuture(call);
      call.enqueue(new BodyCallback(future));
      return future;
    }

    public class BodyCallback implements Callback {
      public final CompletableFuture<Object> future;

      public BodyCallback(CompletableFuture<Object> future) {
        this.future = future;
      }

      @Override
      public void onResponse(Call call, Response response) {
        // A non-success response fails the future with an HttpException that holds the response,
        // so callers get a body only from successful responses.
        if (response.isSuccessful()) {
          future.complete(response.body());
        } else {
          future.completeExceptionally(new HttpException(response));
        }
      }

      @Override
      public void onFailure(Call call, Throwable t) {
        future.completeExceptionally(t);
      }
    }
  }

  public static final class ResponseAdapter implements Converter {
    public final Type responseType;

    public ResponseAdapter(Type responseType) {
      this.responseType = responseType;
    }

    @Override
    public Type getType() {
      return responseType;
    }

    @Override
    public CompletableFuture<Response> convert(final Call call) {
      final CompletableFuture<Response> future = new CallFuture(call);
      call.enqueue(new ResponseCallback(future));
      return future;
    }

    public class ResponseCallback implements Callback {
      public final CompletableFuture<Response> future;

      public ResponseCallback(CompletableFuture<Response> future) {
        this.future = future;
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Every response, successful or not, completes the future normally, leaving status checks
        // to the caller; only onFailure completes it exceptionally.
        future.complete(response);
      }

      @Override
      public void onFailure(Call call, Throwable t) {
        future.completeExceptionally(t);
      }
    }
  }
}
