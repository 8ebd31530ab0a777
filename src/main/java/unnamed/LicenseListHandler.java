/*
 * Fills a LicenseListResponse from a licence list reply. Status elements set the response
 * directly. Id elements inside a license element go to the License2 opened at its start tag, and
 * that record is added to the response when its end tag arrives.
 */
package unnamed;

/**
 * Collects a licence list reply into a LicenseListResponse.
 */
public class LicenseListHandler extends XmlElementHandler {
    /**
     * The licence being read. It is null outside a license element, so id elements found there are
     * ignored.
     */
    public License2 license;

    public LicenseListHandler() {
        value = new LicenseListResponse();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, org.xml.sax.Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        if (localName.equals("license")) {
            license = new License2();
        }
    }

    @Override
    public void onElementEnd(String localName) {
        String s = buffer.toString();
        LicenseListResponse response = (LicenseListResponse) value;
        // result, description and servertime are read wherever they occur, even inside a license
        // element.
        if (localName.equals("result")) {
            response.setResult(s);
        } else if (localName.equals("description")) {
            response.setDescription(parseInt(s));
        } else if (localName.equals("servertime")) {
            response.setServerTime(parseDate(s));
        } else if (license != null) {
            if (localName.equals("licenseid")) {
                license.setLicenseId(s);
            } else if (localName.equals("contentid")) {
                license.setContentId(s);
            } else if (localName.equals("policyid")) {
                license.setPolicyId(s);
            } else if (localName.equals("license")) {
                response.addLicense(license);
                license = null;
            }
        }
    }
}
