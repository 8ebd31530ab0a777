/*
 * Holds a license server reply as two parts: a status part (code, status text, message, error
 * message, body) and a data part whose device info carries the id, revision and alias. Every
 * accessor delegates to one of these parts. The constructor builds the data part from the device
 * id first, then builds the status part from that same data object.
 */
package unnamed;

public class LicenseResponse
        implements Response
{
    public ResponseData2 data = null;
    public ResponseStatus status = null;

    public LicenseResponse(String deviceId)
    {
        this.data = new ResponseData2(deviceId);
        this.status = new ResponseStatus(this.data);
    }

    public String getAlias()
    {
        return this.data.getDeviceInfo().getAlias();
    }

    public void setStatusCode(int statusCode)
    {
        this.status.setStatusCode(statusCode);
    }

    public void setBody(XmlElementHandler xmlElementHandler, byte[] body)
    {
        this.status.setBody(xmlElementHandler, body);
    }

    public void setAlias(String alias)
    {
        this.data.getDeviceInfo().setAlias(alias);
    }

    public int getStatusCode()
    {
        return this.status.getStatusCode();
    }

    public void setDeviceId(String deviceId)
    {
        this.data.getDeviceInfo().setDeviceId(deviceId);
    }

    public String getDeviceId()
    {
        return this.data.getDeviceInfo().getDeviceId();
    }

    public void setStatus(String status)
    {
        this.status.setStatus(status);
    }

    public String getStatus()
    {
        return this.status.getStatus();
    }

    public void setMessage(String message)
    {
        this.status.setMessage(message);
    }

    public String getRevision()
    {
        return this.data.getDeviceInfo().getRevision();
    }

    public void setErrorMessage(String errorMessage)
    {
        this.status.setErrorMessage(errorMessage);
    }

    public void setRevision(String revision)
    {
        this.data.getDeviceInfo().setRevision(revision);
    }

    /**
     * Compares the status text to "error" with exact, case-sensitive equality; any other text
     * counts as not an error.
     */
    public boolean isError()
    {
        return this.status.getStatus().equals("error");
    }
}
