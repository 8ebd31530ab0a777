/*
 * Parses the matching meta element's text as a scroll value and records it as the parser's
 * document-wide scroll mode.
 */
package unnamed;

public class ScrollModeHandler extends OpfParser.PrefixedMetaHandler {
	  private final OpfParser owner;
	public ScrollModeHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}
	@Override
	public void onText(String text) {
		OpfParser.setScrollMode(this.owner, PageSettings.Scroll.parse(text));

	}
}
