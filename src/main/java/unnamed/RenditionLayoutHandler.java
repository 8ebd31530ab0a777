/*
 * Parses the matching meta element's text as a layout value and records it as the parser's
 * document-wide rendition layout.
 */
package unnamed;

public class RenditionLayoutHandler extends OpfParser.PrefixedMetaHandler {
	public RenditionLayoutHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}
	 private final OpfParser owner;
	 
	@Override
	public void onText(String text) {
		OpfParser.setRenditionLayout(this.owner, PageSettings.Layout2.parse(text));

	}
}
