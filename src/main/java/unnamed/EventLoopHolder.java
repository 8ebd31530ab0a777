/*
 * Holds one event loop per thread in a ThreadLocal. getOrCreateEventLoop creates a scheduler the
 * first time a thread asks and stores it for that thread's later calls. resetEventLoop and
 * setEventLoop replace it only for the calling thread.
 */
package unnamed;

public final class EventLoopHolder {
    
    public static final EventLoopHolder INSTANCE = new EventLoopHolder();

    public static final ThreadLocal eventLoop;
	
	static {
        eventLoop = ThreadLocalFactory.create(new Label("ThreadLocalEventLoop"));
	}
	
	public final EventLoop getEventLoopOrNull() {
		
        return (EventLoop)eventLoop.get();
	}
	
	public final EventLoop getOrCreateEventLoop() {
		
        EventLoop value = (EventLoop)eventLoop.get();
		
		// Only a thread with no stored loop gets a new one. A later reset makes the next call
		// create another.
		if (value == null) {
			value = CurrentThreadSchedulers.createScheduler();
            eventLoop.set(value);
		}
		
		return value;
	}
	
	public final void resetEventLoop() {
		
        eventLoop.set(null);
	}
	
	public final void setEventLoop(EventLoop newEventLoop) {
		
        eventLoop.set(newEventLoop);
	}
}
