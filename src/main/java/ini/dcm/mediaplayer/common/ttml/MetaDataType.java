package ini.dcm.mediaplayer.common.ttml;

/** The kinds of TTML metadata elements (ttm:title, ttm:desc, ttm:copyright, ttm:agent and its children). */
enum MetaDataType {
    TITLE, DESC, COPYRIGHT, AGENT, NAME, ACTOR
}
