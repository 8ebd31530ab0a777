/*
 * Appends each collected meta text to a list kept under its key in the parser's shared meta map.
 * The list is created the first time a key is seen, so a repeated key keeps every value in
 * document order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MetaCollector extends OpfParser.MetaPropertyHandler {
	public MetaCollector(OpfParser owner) {
		owner.super();
		 this.owner = owner;
	}
	private final OpfParser owner;

	@Override
	public void storeMeta(String key, String value) {
		List values;
		if (OpfParser.getMetaValues(this.owner).containsKey(key))
			values = Objects.requireNonNull((List)OpfParser.getMetaValues(this.owner).get(key));
		else
			values = new ArrayList();
		values.add(value);
		OpfParser.getMetaValues(this.owner).put(key, values);
	}
}
