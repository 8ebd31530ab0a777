/*
 * Holds the licence server's reply to an issue request: three scalar fields set through setters,
 * and three lists (licenses, policies, contents) that the add methods fill one item at a time. The
 * getters return the same list objects the class holds, not copies, so anything a caller adds to
 * or removes from them changes this reply.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reply of the licence server to an issue request: the licences, policies and contents it carries.
 */
public class LicenseParser extends ResponseStatus implements Response {
    public int allowableTimeLag;
    public String clientSpecInfoGetId;
    public Date issueDate;

    public int getAllowableTimeLag() {
        return allowableTimeLag;
    }

    public void setAllowableTimeLag(int allowableTimeLag) {
        this.allowableTimeLag = allowableTimeLag;
    }

    public String getClientSpecInfoGetId() {
        return clientSpecInfoGetId;
    }

    public void setClientSpecInfoGetId(String clientSpecInfoGetId) {
        this.clientSpecInfoGetId = clientSpecInfoGetId;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * Each list starts empty and keeps its items in the order they were added, duplicates
     * included.
     */
    public List<License2> licenses = new ArrayList<License2>();
    public List<Policy2> policies = new ArrayList<Policy2>();
    public List<Content2> contents = new ArrayList<Content2>();

    public void addLicense(License2 license) {
        licenses.add(license);
    }

    public void addPolicy(Policy2 policy) {
        policies.add(policy);
    }

    public void addContent(Content2 content) {
        contents.add(content);
    }

    public List<License2> getLicenses() {
        return licenses;
    }

    public List<Policy2> getPolicies() {
        return policies;
    }

    public List<Content2> getContents() {
        return contents;
    }
}
