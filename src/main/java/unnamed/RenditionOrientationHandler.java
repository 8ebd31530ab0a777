/*
 * Parses the matching meta element's text as an orientation value and records it as the parser's
 * document-wide rendition orientation.
 */
package unnamed;

public class RenditionOrientationHandler extends OpfParser.PrefixedMetaHandler {
	private final OpfParser owner;

	public RenditionOrientationHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}

	@Override
	public void onText(String text) {
		OpfParser.setRenditionOrientation(this.owner, PageSettings.Orientation.parse(text));

	}
}
