/*
 * Parses a dash-separated version string into a number, a tag and a revision.
 */
package unnamed;

public class TaggedVersion {
    public final int revision;
    public final String tag;
    public final int number;

    public TaggedVersion(String version) {
        // The -1 limit keeps trailing empty parts, so "x-1-" gives an empty tag instead of null.
        String[] parts = version.split("-", -1);
        int number = 0;
        String tag = null;
        int revision = 0;

        // The first part is skipped; parts 1 to 3 hold number, tag and revision.
        for(int i = 0; i < parts.length; ++i) {
            try {
                switch(i) {
                    case 1:
                        // For example, "v-12-beta-3" gives number 12, tag "beta" and revision 3;
                        // any fifth or later part is ignored.
                        number = Integer.parseInt(parts[i]);
                        break;
                    case 2:
                        tag = parts[i];
                        break;
                    case 3:
                        revision = Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException ignored) {
                // Non-numeric parts keep their default value.
            }
        }

        this.revision = revision;
        this.tag = tag;
        this.number = number;
    }
}
