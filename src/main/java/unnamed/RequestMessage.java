package unnamed;

/**
 * One message to the licence server. get() gives the form value: "data=" and the message XML
 * (LicenseServerClient posts what follows those five characters).
 */
public class RequestMessage implements StringSupplier {
    public RequestMessage body;

    public void setBody(RequestMessage body) {
        this.body = body;
    }

    /** The inner elements of this message; an empty message has none. */
    public String toMessageString() {
        return "";
    }

    @Override
    public String get() {
        String inner = body != null ? body.toMessageString() : toMessageString();
        return "data=<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ArcDeviceUtils.toXmlElement("message", inner);
    }
}
