/*
 * Wraps one title identifier string as a read-only property.
 */
package unnamed

class TitleId2 (val titleId : String)
