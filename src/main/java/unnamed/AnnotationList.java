/*
 * Holds annotations as a list of JSON objects and converts between those objects and
 * TextAnnotation values. Entries come from a JSONArray in the constructor or from addAnnotation,
 * which drops any entry with the same id and then adds an object carrying format 1, id, type,
 * text, an rgba color string and a one-element ranges array. toJsonArray and toString serialize
 * the entries. toAnnotationList reads them back and skips entries it cannot rebuild. Colors are
 * stored as "rgba(r,g,b,a)" strings, with alpha written as a 0–1 fraction.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of annotations.
 */
public final class AnnotationList
{

    /**
     * Raw list whose elements removeById and toAnnotationList cast to JSONObject, so anything
     * added here must be a JSONObject or those methods throw ClassCastException.
     */
    public final List entries = new ArrayList();

    public AnnotationList()
    {
    }

    public AnnotationList(JSONArray list)
    {
        this();
        // Array elements that are not JSON objects make optJSONObject return null and are skipped.
        // A null array throws NullPointerException.
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject annotation = list.optJSONObject(i);
            if (annotation != null)
            {
                addEntry(annotation);
            }
        }
    }

    /**
     * convert a string of the format: "rgba(72,128,96,0.250000)" to a color.
     */
    public static Integer parseRgba(String acolor)
    {
        try
        {
            // Spaces are stripped first, so "rgba(72, 128, 96, 0.25)" parses the same as the
            // compact form. A null argument throws NullPointerException, which is not caught.
            String color = acolor.replaceAll(" ", "");
            int s = color.indexOf("(");
            int e = color.indexOf(")");
            // With no parentheses both indexOf calls return -1, and substring(0, -1) throws an
            // IndexOutOfBoundsException that is caught and yields null. Fewer than four parts fail
            // the same way at the array access.
            String[] cparts = color.substring(s + 1, e).split(",");
            int red = Integer.parseInt(cparts[0]);
            int green = Integer.parseInt(cparts[1]);
            int blue = Integer.parseInt(cparts[2]);
            // The fraction is scaled and truncated, not rounded: 0.25 * 255 = 63.75 gives alpha
            // 63.
            int alpha = (int) (Double.parseDouble(cparts[3]) * 255);
            return Color.argb(alpha, red, green, blue);
        } catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * convert a color to a string of the format: "rgba(72,128,96,0.250000)"
     */
    public static String toRgbaString(int color)
    {
        // Locale.US keeps the decimal point a dot, so the comma split in parseRgba still finds
        // four parts. Alpha 63 gives 63/255 = 0.247059 with %f, and parsing that back gives
        // 0.247059 * 255 = 63.00004, truncated to 63, so the value round-trips.
        return String.format(Locale.US, "rgba(%d,%d,%d,%f)",
                Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color) / 255.0f);
    }

    public void addAnnotation(TextAnnotation ann, String text)
    {
        // Removing first keeps ids unique for entries added through this method. A re-added
        // annotation also moves to the end of the list.
        removeById(ann.id);
        JSONArray ranges = new JSONArray();
        try
        {
            JSONObject json = new JSONObject();
            json.put("format", 1);
            json.put("id", ann.id);
            json.put("type", ann.note);
            json.put("text", text);
            json.put("color", toRgbaString(ann.color));
            ranges.put(ann.location);
            json.put("ranges", ranges);
            addEntry(json);
        } catch (JSONException e)
        {
            // The checked JSONException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Records an annotation again at a new location (with no text). */
    public void addLocation(TextAnnotation ann, String location)
    {
        // Because addAnnotation first removes by id, the earlier entry is replaced and its text is
        // lost.
        addAnnotation(new TextAnnotation(ann.id, location, ann.note, ann.color), "");
    }

    public final void addEntry(JSONObject entry)
    {
        entries.add(entry);
    }

    public void removeById(String id)
    {
        Iterator it = entries.iterator();
        while (it.hasNext())
        {
            Object entry = it.next();
            // An entry without an id reads as "" and never matches a non-empty id. A null id
            // throws NullPointerException. Every matching entry is removed through the iterator,
            // which is how removal during the loop is allowed.
            if (!id.contentEquals(((JSONObject) entry).optString("id")))
                continue;
            it.remove();
        }
    }

    public final JSONArray toJsonArray()
    {
        JSONArray arr = new JSONArray();
        Iterator it = entries.iterator();
        while (it.hasNext())
        {
            arr.put(it.next());
        }
        return arr;
    }

    public ArrayList toAnnotationList()
    {
        ArrayList annlist = new ArrayList();
        Iterator it = entries.iterator();
        while (it.hasNext())
        {
            JSONObject elem = (JSONObject) it.next();
            String id = elem.optString("id");
            // Entries without a type read back as "normal".
            String type = elem.optString("type", "normal");
            String color = elem.optString("color");
            JSONArray ranges = elem.optJSONArray("ranges");
            if (ranges == null)
                continue;
            // Only the first range is used. An empty array gives "", and the next check then skips
            // the entry.
            String range = ranges.optString(0);
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(color) || TextUtils.isEmpty(range))
            {
                continue;
            }
            // An unparseable color silently drops the entry rather than failing the whole
            // conversion.
            Integer icolor = parseRgba(color);
            if (icolor != null)
            {
                annlist.add(new TextAnnotation(id, range, type, icolor.intValue()));
            }
        }
        return annlist;
    }

    @Override
    public String toString()
    {
        return toJsonArray().toString();
    }
}
