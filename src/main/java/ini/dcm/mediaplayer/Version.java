/*
 * Holds the library's version name and source revision as string constants.
 */
package ini.dcm.mediaplayer;

public class Version {
    public static final String REVISION = "18dd24b722e34ac0fa0555ce6b276f8b197b2b98 Mon, 9 Jun 2025 17:29:40 +0900";
    public static final String VERSION = "5.1.0";
}
