/*
 * Stores the trimmed text of the meta element whose expanded property equals the given URI as the
 * parser's guide version.
 */
package unnamed;

public class GuideVersionHandler extends OpfParser.PrefixedMetaHandler {
	public GuideVersionHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}
	private final OpfParser owner;

	@Override
	public void onText(String text) {
		OpfParser.setGuideVersion(this.owner, text);
	}
}
