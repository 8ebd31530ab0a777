package unnamed;

/**
 * Contract for resolving and looking up RecyclableResource values by BindingKey. It also lets
 * callers register Callback instances, set a priority and release the controller.
 */
public interface PlaybackController {
	public abstract static interface Callback {
		public abstract void onResult(RecyclableResource cre);
	}

	public abstract RecyclableResource resolve(BindingKey key, RecyclableResource cre);

	public abstract RecyclableResource lookup(BindingKey key);

	public abstract void addCallback(Callback cb);

	public abstract void release();

	public abstract void setPriority(int priority);
}
