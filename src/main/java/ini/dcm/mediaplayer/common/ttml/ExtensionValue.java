/*
 * Same three constants as Feature.FeatureValue: OPTIONAL, REQUIRED, USE.
 */
package ini.dcm.mediaplayer.common.ttml;

enum ExtensionValue {
    OPTIONAL, REQUIRED, USE
}
