package unnamed;

/**
 * The plain body of a request before it is encrypted: the service info (the licence server URL the
 * request is for). Subclasses add their own elements in toXml.
 */
public class RequestBody {
    public String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceInfo() {
        return ArcDeviceUtils.toXmlElement("url", url);
    }

    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ArcDeviceUtils.toXmlElement("reqbody", getServiceInfo());
    }
}
