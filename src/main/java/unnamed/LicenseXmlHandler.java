/*
 * Builds a LicenseParser result from a SAX-parsed license response. startElement creates a fresh
 * License2, Policy2 or Content2 at each license, policy or content tag. endElement first passes
 * the element's collected text to onElementEnd, which routes it into the current license, policy,
 * content or the parser result itself. It then hands a finished license, policy or content object
 * to the parser and resets the text buffer. Dates and integers go through parseDate and parseInt,
 * and each iv or encrypteddata element ends with a call to decrypt using the key given to the
 * constructor.
 */
package unnamed;

import org.xml.sax.Attributes;

public class LicenseXmlHandler extends XmlElementHandler {
    /**
     * Key from the constructor, passed to LicenseParser.decrypt after each iv or encrypteddata
     * element.
     */
    public byte[] keyBytes;
    /**
     * Object filled by the current license section; it is replaced at each license start tag and
     * not cleared when the tag closes, and the same holds for policy and content.
     */
    public License2 license;
    public Policy2 policy;
    public Content2 content;

    /**
     * Tag names are compared with equals, so matching is exact and case-sensitive, and a
     * differently cased element falls through every branch.
     */
    public final String resultTag = "result";
    public final String descriptionTag = "description";
    public final String ivTag = "iv";
    public final String encryptedDataTag = "encrypteddata";
    public final String serverTimeTag = "servertime";
    public final String allowableTimeLagTag = "allowabletimelag";
    public final String issueDateTag = "issuedate";
    public final String licenseTag = "license";
    public final String contentIdTag = "contentid";
    public final String policyIdTag = "policyid";
    public final String licenseIdTag = "licenseid";
    public final String userIdTag = "userid";
    public final String commodityIdTag = "commodityid";
    public final String salesIdTag = "salesid";
    public final String startDateTag = "startdate";
    public final String endContractDateTag = "endcontractdate";
    public final String creditsLeftTag = "creditsleft";
    public final String licensiblePcTag = "licensiblepc";
    public final String licensibleIssueTag = "licensibleissue";
    public final String errorTag = "error";
    public final String timeTag = "time";
    public final String uniqueMachineIdTag = "uniquemachineidfordmm";
    public final String policyTag = "policy";
    public final String policyNameTag = "policyname";
    public final String policyFlgTag = "policyflg";
    public final String invalidFlgTag = "invalidflg";
    public final String effectiveDateTag = "effectivedate";
    public final String expiryDateTag = "expirydate";
    public final String validTermTag = "validterm";
    public final String accessLimitTag = "accesslimit";
    public final String contentTag = "content";
    public final String contentNameTag = "contentname";
    public final String vendorNameTag = "vendorname";
    public final String contentKeyTag = "contentkey";
    public final String clientSpecInfogetIdTag = "clientspecinfogetid";

    @Override
    public void onElementEnd(String localName) {
        // Text of the element just closed, taken from the buffer that endElement replaces after
        // this call returns.
        String elementData = buffer.toString();

        if (localName.equals(licenseIdTag)) {
            license.setLicenseId(elementData);
        } else if (localName.equals(policyIdTag)) {
            // policyid and contentid occur in more than one section: a non-null license takes
            // precedence, and only when there is none does the policy side receive the value.
            if (license != null)
                license.setPolicyId(elementData);
            else if (policy != null)
                policy.setPolicyId(elementData);
        } else if (localName.equals(contentIdTag)) {
            if (license != null)
                license.setContentId(elementData);
            else if (policy != null) {
                content.setContentId(elementData);
            }
        } else if (localName.equals(commodityIdTag)) {
            license.setCommodityId(elementData);
        } else if (localName.equals(salesIdTag)) {
            license.setSalesId(elementData);
        } else if (localName.equals(startDateTag)) {
            // Dates are converted with parseDate and counters with parseInt before being stored.
            license.setStartDate(parseDate(elementData));
        } else if (localName.equals(endContractDateTag)) {
            license.setEndContractDate(parseDate(elementData));
        } else if (localName.equals(creditsLeftTag)) {
            license.setCreditsLeft(parseInt(elementData));
        } else if (localName.equals(userIdTag)) {
            license.setUserId(elementData);
        } else if (localName.equals(licensiblePcTag)) {
            license.setLicensiblePc(parseInt(elementData));
        } else if (localName.equals(licensibleIssueTag)) {
            license.setLicensibleIssue(parseInt(elementData));
        } else if (localName.equals(errorTag)) {
            license.setError(parseInt(elementData));
        } else if (localName.equals(uniqueMachineIdTag)) {
            license.setUniqueMachineId(elementData);
        } else if (localName.equals(timeTag)) {
            // The time element's value is not stored.
        } else if (localName.equals(policyNameTag)) {
            // Policy fields go to the object created by the most recent policy start tag.
            policy.setPolicyName(elementData);
        } else if (localName.equals(policyFlgTag)) {
            policy.setPolicyFlag(parseInt(elementData));
        } else if (localName.equals(invalidFlgTag)) {
            policy.setInvalidFlag(parseInt(elementData));
        } else if (localName.equals(effectiveDateTag)) {
            policy.setEffectiveDate(parseDate(elementData));
        } else if (localName.equals(expiryDateTag)) {
            policy.setExpiryDate(parseDate(elementData));
        } else if (localName.equals(validTermTag)) {
            this.policy.setValidTerm(parseInt(elementData));
        } else if (localName.equals(accessLimitTag)) {
            this.policy.setAccessLimit(parseInt(elementData));
        } else if (localName.equals(contentNameTag)) {
            // Content fields go to the object created by the most recent content start tag.
            this.content.setContentName(elementData);
        } else if (localName.equals(contentNameTag)) {
            this.content.setContentName(elementData);
        } else if (localName.equals(vendorNameTag)) {
            this.content.setVendorName(elementData);
        } else if (localName.equals(contentKeyTag)) {
            this.content.setContentKey(elementData);
        } else if (localName.equals(serverTimeTag)) {
            ((LicenseParser) value).setServerTime(parseDate(elementData));
        } else if (localName.equals(allowableTimeLagTag)) {
            ((LicenseParser) value).setAllowableTimeLag(parseInt(elementData));
        } else if (localName.equals(clientSpecInfogetIdTag)) {
            ((LicenseParser) value).setClientSpecInfoGetId(elementData);
        } else if (localName.equals(issueDateTag)) {
            ((LicenseParser) value).setIssueDate(parseDate(elementData));
        } else if (localName.equals(resultTag)) {
            // result and description must pass checkNotEmpty before being stored; description is
            // stored as an integer.
            this.checkNotEmpty(elementData, resultTag);
            ((LicenseParser) value).setResult(elementData);
        } else if (localName.equals(descriptionTag)) {
            this.checkNotEmpty(elementData, descriptionTag);
            ((LicenseParser) value).setDescription(parseInt(elementData));
        } else if (localName.equals(ivTag)) {
            ((LicenseParser) value).setIv(elementData);
            ((LicenseParser) value).decrypt(this, keyBytes);
        } else if (localName.equals(encryptedDataTag)) {
            ((LicenseParser) value).setEncryptedData(elementData);
            ((LicenseParser) value).decrypt(this, keyBytes);
        }
    }

    /**
     * value must hold a LicenseParser, because every branch that fills parser-level fields casts
     * it to that type.
     */
    public LicenseXmlHandler(byte[] keyBytes) {
        this.keyBytes = keyBytes;
        value = new LicenseParser();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Base handling runs first; then a new model object replaces the previous one when the
        // qualified name is license, policy or content.
        super.startElement(uri, localName, qName, attributes);

        if (qName.equals(licenseTag))
            license = new License2();
        else if (qName.equals(policyTag))
            policy = new Policy2();
        else if (qName.equals(contentTag))
            content = new Content2();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Child elements close before their parent, so by the time a section's own end tag arrives
        // its object is fully filled and can be added to the parser.
        onElementEnd(localName);

        if (localName.equals(licenseTag))
            ((LicenseParser) value).addLicense(license);
        else if (localName.equals(policyTag))
            ((LicenseParser) value).addPolicy(policy);
        else if (localName.equals(contentTag))
            ((LicenseParser) value).addContent(content);

        // A fresh buffer for each element keeps one element's text out of the next element's
        // value.
        buffer = new StringBuilder();
    }

}
