/*
 * Builder collects the terms in mutable fields, and build() passes itself to the constructor,
 * which copies each into a final field of the result.
 */
package unnamed;

import java.util.Date;

/**
 * Licence terms of content that was opened, and whether the licence was just obtained.
 */
public class ReadResult {
    /**
     * Dates are shared with the Builder by reference, so mutating one after build() alters this
     * result too.
     */
    public final Date endContractDate;
    public final Date startDate;
    public final int licensiblePC;
    public final int licensibleIssue;
    public final boolean gathered;

    public ReadResult(Builder b) {
        this.endContractDate = b.endContractDate;
        this.startDate = b.startDate;
        this.licensiblePC = b.licensiblePC;
        this.licensibleIssue = b.licensibleIssue;
        this.gathered = b.gathered;
    }

    /**
     * Unset values stay at their defaults: null dates, 0 counts and false for gathered.
     */
    public static class Builder {
        public Date endContractDate;
        public Date startDate;
        public int licensiblePC;
        public int licensibleIssue;
        public boolean gathered;

        public Builder setEndContractDate(Date endContractDate) {
            this.endContractDate = endContractDate;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setLicensiblePC(int licensiblePC) {
            this.licensiblePC = licensiblePC;
            return this;
        }

        public Builder setLicensibleIssue(int licensibleIssue) {
            this.licensibleIssue = licensibleIssue;
            return this;
        }

        public Builder setGathered(boolean gathered) {
            this.gathered = gathered;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new result; later setter calls
         * leave results already built unchanged.
         */
        public ReadResult build() {
            return new ReadResult(this);
        }
    }
}
