/*
 * Parses the matching meta element's text as a page orientation and records it as the parser's
 * document-wide orientation lock.
 */
package unnamed;

public class OrientationLockHandler extends OpfParser.PrefixedMetaHandler {
	public OrientationLockHandler(OpfParser owner, String property) {
		owner.super(property);
		 this.owner = owner;
	}
	private final OpfParser owner;
	
	@Override
	public void onText(String text) {
		OpfParser.setOrientationLock(this.owner, PageSettings.PageOrientation.parse(text));

	}
}
