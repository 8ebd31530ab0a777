package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the licence server to a licence list request.
 */
public class LicenseListResponse extends ResponseStatus implements Response {

    public List<License2> licenses = new ArrayList<License2>();

    public void addLicense(License2 license) {
        licenses.add(license);
    }

    public List<License2> getLicenses() {
        return licenses;
    }
}
