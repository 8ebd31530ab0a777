package unnamed;

/**
 * Collects the authentication server's reply into a ResultRecord: status 0 is success, name holds
 * the server's message.
 */
public class AuthResponseHandler extends XmlElementHandler {

    public AuthResponseHandler() {
        value = new ResultRecord();
    }

    @Override
    public void onElementEnd(String localName) {
        String s = buffer.toString();
        ResultRecord r = (ResultRecord) value;
        if (localName.equals("status")) {
            r.setStatus(parseInt(s));
        } else if (localName.equals("title")) {
            r.setTitle(s);
        } else if (localName.equals("message")) {
            r.setName(s);
        } else if (localName.equals("hash")) {
            r.setDescription(s);
        }
    }
}
