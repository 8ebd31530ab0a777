package unnamed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses sections and their items from JSON.
 *
 */
public class SectionParser {
	
	/**
	 * Both builders are reused, and reset before each section or item.
	 */
	public final SectionBuilder sectionBuilder = new SectionBuilder();
	
	public final TextBuilder itemBuilder = new TextBuilder();
	
	/**
	 * Never cleared, so each call to parseSections appends and returns earlier results too.
	 */
	public final List sections = new ArrayList();
	
	/**
	 * Parses a JSON array of sections, adding each built section to the
	 * sections list. Parsing stops at the first malformed entry.
	 *
	 * @param jsonArray The JSON array of sections.
	 * @return The sections list.
	 */
	public List parseSections(JSONArray jsonArray) {
		// A JSONException ends the whole parse. Sections already added stay in the list, and the
		// section being built is dropped.
		try {
			int numSections = jsonArray.length();
			for (int i = 0; i < numSections; i++) {
				sectionBuilder.reset();
				JSONObject obj = jsonArray.getJSONObject(i);
				JSONArray items = obj.getJSONArray("items");
				int numItems = items.length();
				for (int j = 0; j < numItems; j++) {
					Item item = parseItem(items.getJSONObject(j));
					sectionBuilder.addItem(item);
				}
				String[] sectionTypes = optStringArray(obj, "types");
				sectionBuilder.setTypes(sectionTypes);
				sections.add(sectionBuilder.build());
			}
		} catch (JSONException ignore) {}
		return sections;
	}
	
	/**
	 * A missing or non-boolean value gives false.
	 */
	public final boolean optBoolean(JSONObject obj, String name) {
		try {
			return obj.getBoolean(name);
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * A missing or non-numeric value gives 0.
	 */
	public final int optInt(JSONObject obj, String name) {
		try {
			return obj.getInt(name);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * Parses a JSON object as a section item
	 *
	 * @param obj The JSON object.
	 * @return The section item.
	 */
	public Item parseItem(JSONObject obj) {
		String href = optString(obj, "href");
		String label = optString(obj, "label");
		int offset = optInt(obj, "nest");
		String[] types = optStringArray(obj, "types");
		boolean trimWhitespace = optBoolean(obj, "hidden");
		itemBuilder.reset();
		if (href != null)
			itemBuilder.setBaseUri(URI.create(href));
		itemBuilder.append(label);
		itemBuilder.setOffset(offset);
		itemBuilder.setTagNames(types);
		itemBuilder.setTrimWhitespace(trimWhitespace);
		return itemBuilder.build();
	}

	
	public final String optString(JSONObject obj, String name) {
		try {
			return obj.getString(name);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns an empty array, never null, when the key is missing. A bad element keeps the strings
	 * read before it.
	 */
	public final String[] optStringArray(JSONObject obj, String name) {
		List list = new ArrayList();
		try {
			JSONArray array = obj.getJSONArray(name);
			for (int i =0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
			// ignore
		}
		String[] arr = new String[list.size()];
		list.toArray(arr);
		return arr;
	}
}
