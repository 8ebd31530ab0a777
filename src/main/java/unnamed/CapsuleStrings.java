/*
 * Resolves display strings for dialog keys by first reading a value taken from the capsule service
 * info and, only when that is null, falling back to entries stored per locale and per key. The
 * constructor copies selected service info strings into an InfoEntry and four flags from the
 * config. The set methods fill a two-level map (locale, then key), which findEntryWithFallback
 * reads using the device language. Most lookups pass their result through cleanValue, which drops
 * an ampersand accelerator marker and one trailing colon. Every lookup dereferences serviceInfo,
 * so the object must be built with non-null service info.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;

public class CapsuleStrings {
    /**
     * Maps a locale string to a HashMap from key to InfoEntry; putEntry creates each inner table
     * on first use.
     */
    public HashMap localeTables = new HashMap();
    /**
     * Stays null when the constructor gets null service info; each lookup method would then throw
     * a NullPointerException.
     */
    public InfoEntry serviceInfo = null;

    /**
     * Regex character class for one word character, dot or at sign, used as the single accelerator
     * character after an ampersand.
     */
    public final String allowedTokenPattern = "[\\w\\.@]";

    public boolean optionA = false;
    public boolean optionB = false;
    public boolean optionC = false;
    public boolean optionD = false;

    /**
     * The id field is never filled from service info, only by setA, so lookupA's fallback is the
     * only reader of a value written there.
     */
    public class InfoEntry implements Cloneable {
        public String id = null;
        public String title = null;
        public String description = null;
        public String shortDescription = null;
        public String url = null;
        public String iconUrl = null;
        public String thumbnailUrl = null;
        public String copyright = null;
        public String category = null;

        public InfoEntry() {
        }

        /**
         * description and shortDescription are read from the same id, so lookupC and lookupD start
         * from the same capsule text, while lookupA takes the part of it after the first line.
         */
        public InfoEntry(CapsuleServiceInfo serviceInfo) {
            this.title = serviceInfo.getInfoStringWithId(7);

            this.description = serviceInfo.getInfoStringWithId(10);
            this.shortDescription = serviceInfo.getInfoStringWithId(10);
            this.url = serviceInfo.getInfoStringWithId(11);

            this.iconUrl = serviceInfo.getInfoStringWithId(8);
            this.thumbnailUrl = serviceInfo.getInfoStringWithId(9);

            this.copyright = serviceInfo.getInfoStringWithId(3);
            this.category = serviceInfo.getInfoStringWithId(6);
        }

        /**
         * Shallow copy that shares the String fields; the catch cannot run because the class
         * implements Cloneable, so null is not returned in practice.
         */
        @Override
        public InfoEntry clone() {
            InfoEntry entry = null;
            try {
                entry = (InfoEntry)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return entry;
        }
    }

    /**
     * Either argument may be null; a null config leaves all four flags false.
     */
    public CapsuleStrings(CapsuleServiceInfo serviceInfo, CapsuleConfig config) {
        if (serviceInfo != null) {
            this.serviceInfo = new InfoEntry(serviceInfo);
        }
        if (config != null) {
            this.optionA = config.isOptionA();
            this.optionB = config.isOptionB();
            this.optionC = config.isOptionC();
            this.optionD = config.isOptionD();
        }
    }

    /**
     * Exact lookup with no fallback, returning null when the locale has no table or the key is
     * absent; the setters use it to update an existing entry in place.
     */
    public final InfoEntry findEntry(String parts, String locale) {
        HashMap localeTable = (HashMap)localeTables.get(locale);
        if (localeTable == null) {
            return null;
        }
        return (InfoEntry)(localeTable.get(parts));
    }

    /**
     * Tries the device language, then "_default", then "en" only for languages other than "ja" and
     * "en". For example, with language "fr" and neither "fr" nor "_default" stored, the "en" table
     * is returned; with language "ja" and neither stored, null is returned.
     */
    public final Map getLocaleTable() {
        String language = Locale.getDefault().getLanguage();

        HashMap localeTable = (HashMap)localeTables.get(language);
        if (localeTable != null) {
            return localeTable;
        }

        localeTable = (HashMap)localeTables.get("_default");
        if (localeTable != null) {
            return localeTable;
        }

        if (!language.equals("ja") && !language.equals("en")) {
            localeTable = (HashMap)localeTables.get("en"); // use English as a fallback
            if (localeTable != null) {
                return localeTable;
            }
        }

        return null;
    }

    /**
     * Within the one chosen locale table tries the key, then the "_default" key, then "_common";
     * it never moves on to another locale table when all three are absent.
     */
    public final InfoEntry findEntryWithFallback(String parts) {
        Map localeTable = getLocaleTable();
        if (localeTable == null) {
            return null;
        }

        InfoEntry infoEntry = (InfoEntry)(localeTable.get(parts));
        if (infoEntry != null) {
            return infoEntry;
        }

        infoEntry = (InfoEntry)(localeTable.get("_default"));
        if (infoEntry != null) {
            return infoEntry;
        }

        infoEntry = (InfoEntry)(localeTable.get("_common"));
        if (infoEntry != null) {
            return infoEntry;
        }

        return null;
    }

    /**
     * Replaces any entry already stored for the same key; putting an existing table back into
     * localeTables leaves the map unchanged.
     */
    public final void putEntry(InfoEntry entry, String parts, String locale) {
        HashMap localeTable = (HashMap)(localeTables.get(locale));
        if (localeTable == null) {
            localeTable = new HashMap();
        }
        localeTable.put(parts, entry);
        localeTables.put(locale, localeTable);
    }

    /**
     * "&File" gives true, "Tom & Jerry" is false because of "& ", "a&lt;b" is false as an entity,
     * and "x?a=1&b=2" is false as a query string.
     */
    public final boolean isAmpersandEscape(String s) {
        return s.contains("&")
                && !s.contains("& ")
                && !s.contains("&&&")
                && !containsXmlEntity(s)
                && !containsQueryParam(s);
    }

    /**
     * The contains check is a cheap pre-filter before the regex; (?s) lets the dots span newlines,
     * so "Save (&S)" matches even inside multi-line text.
     */
    public final boolean hasParenAmpersand(String s) {
        return s.contains("(&")
                && s.matches("(?s)^.*?\\(\\&" + allowedTokenPattern + "\\).*$");
    }

    /**
     * The isEmpty check is required: for "", lastIndexOf returns -1 and length()-1 is also -1, so
     * the comparison would pass and substring(0, -1) would throw. Only one colon is removed, so
     * "Name::" becomes "Name:".
     */
    public final String stripTrailingColon(String s) {
        if (!s.isEmpty() && s.lastIndexOf(":") == s.length()-1) {
            return s.substring(0, s.length()-1);
        }
        return s;
    }

    public final boolean containsXmlEntity(String s) {
        return (s.contains("&lt;")
                || s.contains("&gt;")
                || s.contains("&amp;")
                || s.contains("&quot;")
                || s.contains("&yen;")
                || s.contains("&nbsp;")
        );
    }

    /**
     * "page?id=1&x=2" gives true, while "What? a=1&b" gives false because of "? ".
     */
    public final boolean containsQueryParam(String s) {
        return !s.contains("? ")
                && !s.contains("?=")
                && s.contains("?")
                && s.contains("=")
                && s.contains("&");
    }

    /**
     * Removes only the first ampersand followed by an allowed character, keeping that character:
     * "&Open" becomes "Open" and "a&b&c" becomes "ab&c".
     */
    public final String unescapeAmpersand(String s) {
        return s.replaceFirst("\\&(" + allowedTokenPattern + ")", "$1");
    }

    /**
     * "Save (&S)" becomes "Save " with the space kept; cleanValue only calls this after
     * hasParenAmpersand matched, so a lone "(&)" is removed only when a lettered marker was also
     * present.
     */
    public final String stripParenAmpersand(String s) {
        return s.replaceFirst("\\(\\&" + allowedTokenPattern + "\\)", "")
                .replaceFirst("\\(\\&\\)", ""); // Edge-case: treat (&) as (&a).
    }

    /**
     * The regex matches a literal backslash followed by n, so each such two-character sequence
     * becomes a single newline character.
     */
    public final String unescapeNewlines(String v) {
        if (v == null) {
            return null;
        }
        return v.replaceAll("\\\\n", "\n"); // replace "\n" (escaped new line) with "\n" (new line)
    }

    /**
     * The else-if makes the parenthesised form win and ensures that at most one ampersand rule
     * runs before the colon is stripped: "Open (&O):" becomes "Open :" and then "Open ".
     */
    public final String cleanValue(String v) {
        if (v == null) {
            return null;
        }

        if (hasParenAmpersand(v)) {
            v = stripParenAmpersand(v);
        }
        else if (isAmpersandEscape(v)) {
            v = unescapeAmpersand(v);
        }

        return stripTrailingColon(v);
    }

    /**
     * Returns the whole string when it has no newline: "Title\nBody" gives "Title", and "\nBody"
     * gives null.
     */
    public final String getFirstLine(String v) {
        if (v == null) {
            return null;
        }

        int index = v.indexOf('\n');
        if (index > -1) {
            v = v.substring(0, index);
            if (v.isEmpty()) {
                return null;
            }
        }

        return v;
    }

    /**
     * Complements getFirstLine so that one description yields two values: "Title\nBody" gives
     * "Body", while "Title\n" and "Title" both give null.
     */
    public final String getLineAfterFirst(String v) {
        if (v == null) {
            return null;
        }

        int index = v.indexOf('\n');
        if (index > -1) {
            v = v.substring(index + 1);
            if (v.isEmpty()) {
                return null;
            }
        } else {
            return null;
        }

        return v;
    }

    /**
     * Unlike lookupC through lookupG, the result is returned without cleanValue.
     */
    public String lookupA(String parts) {
        // load from capsule
        String value = getLineAfterFirst(this.serviceInfo.description);

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.id;
            }
        }

        return value;
    }

    /**
     * This is the only lookup that converts escaped newlines, and that conversion also applies to
     * the fallback value.
     */
    public String lookupB(String parts) {
        // load from capsule
        String value = this.serviceInfo.title;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.title;
            }
        }

        return unescapeNewlines(value);
    }

    /**
     * Both the capsule's first line and the fallback description go through cleanValue.
     */
    public String lookupC(String parts) {
        // load from capsule
        String value = getFirstLine(this.serviceInfo.description);

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.description;
            }
        }

        return cleanValue(value);
    }

    public String lookupD(String parts) {
        // load from capsule
        String value = getFirstLine(this.serviceInfo.shortDescription);

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.shortDescription;
            }
        }

        return cleanValue(value);
    }

    /**
     * lookupE, lookupF and lookupG use the capsule field whole, not just its first line, then
     * clean it.
     */
    public String lookupE(String parts) {
        // load from capsule
        String value = this.serviceInfo.url;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.url;
            }
        }

        return cleanValue(value);
    }

    public String lookupF(String parts) {
        // load from capsule
        String value = this.serviceInfo.iconUrl;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.iconUrl;
            }
        }

        return cleanValue(value);
    }

    public String lookupG(String parts) {
        // load from capsule
        String value = this.serviceInfo.thumbnailUrl;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.thumbnailUrl;
            }
        }

        return cleanValue(value);
    }

    /**
     * lookupH and lookupI return the value raw, with no cleaning or newline handling.
     */
    public String lookupH(String parts) {
        // load from capsule
        String value = this.serviceInfo.copyright;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.copyright;
            }
        }

        return value;
    }

    public String lookupI(String parts) {
        // load from capsule
        String value = this.serviceInfo.category;

        // fall back
        if (value == null) {
            InfoEntry infoEntry = findEntryWithFallback(parts);
            if (infoEntry != null) {
                value = infoEntry.category;
            }
        }

        return value;
    }

    /**
     * Setting one field keeps the other fields already stored for the same locale and key; lookups
     * read these only when the capsule value is null.
     */
    public void setA(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.id = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setB(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.title = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setC(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.description = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setD(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.shortDescription = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setE(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.url = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setF(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.iconUrl = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setG(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.thumbnailUrl = value;
        putEntry(infoEntry, parts, locale);
    }
    public void setH(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.copyright = value;
        putEntry(infoEntry, parts, locale);
    }

    public void setI(String value, String parts, String locale) {
        InfoEntry infoEntry = findEntry(parts, locale);
        if (infoEntry == null) {
            infoEntry = new InfoEntry();
        }
        infoEntry.category = value;
        putEntry(infoEntry, parts, locale);
    }

    /**
     * The flags are assigned only in the constructor, so these getters reflect the config given at
     * construction.
     */
    public boolean isOptionA() {
        return this.optionA;
    }

    public boolean isOptionB() {
        return this.optionB;
    }

    public boolean isOptionC() {
        return this.optionC;
    }

    public boolean isOptionD() {
        return this.optionD;
    }

    // Labels and links of the licence dialogs, by dialog key.

    public String getUserIdLabel(String key) {
        // Each dialog getter delegates to one lookup, matched in letter order from lookupA to
        // lookupI.
        return lookupA(key);
    }

    public String getTitle(String key) {
        return lookupB(key);
    }

    public String getDescription(String key) {
        return lookupC(key);
    }

    public String getPurchaseLabel(String key) {
        return lookupD(key);
    }

    public String getSupportLabel(String key) {
        return lookupE(key);
    }

    public String getPasswordName(String key) {
        return lookupF(key);
    }

    public String getLicenseName(String key) {
        return lookupG(key);
    }

    public String getPurchaseUrl(String key) {
        return lookupH(key);
    }

    public String getSupportUrl(String key) {
        return lookupI(key);
    }
}
