/*
 * Parses the matching meta element's text as a screen orientation and records it as the parser's
 * document-wide rendition spread.
 */
package unnamed;

public class RenditionSpreadHandler extends OpfParser.PrefixedMetaHandler {
	public RenditionSpreadHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}
	private final OpfParser owner;

	@Override
	public void onText(String text) {
		OpfParser.setRenditionSpread(this.owner, PageSettings.ScreenOrientation.parse(text));

	}
}
