/*
 * Creates stubs through a runner and always tags the call options as a BLOCKING stub type. The
 * two-argument form uses the default call options, and the result is cast unchecked to the
 * caller's type.
 */
package unnamed;

import io.grpc.CallOptions;

public abstract class GrpcStubBase extends DataPublisher {
	public static <T extends DataPublisher> T newStub(DataPublisher.ActionRunner callRunner, StreamFactory channel) {
		return newStub(callRunner, channel, CallOptions.DEFAULT);
	}

	public static <T extends DataPublisher> T newStub(DataPublisher.ActionRunner callRunner, StreamFactory channel, CallOptions callOptions) {
		return (T) callRunner.newStub(channel, callOptions.withOption(StubCalls.STUB_TYPE_OPTION, StubCalls.StubType.BLOCKING));
	}

	public GrpcStubBase(StreamFactory channel, CallOptions callOptions) {
		super(channel, callOptions);
	}
}
