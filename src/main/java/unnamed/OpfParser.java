/*
 * Reads an OPF package document from a stream in a single SAX pass and keeps what it finds as
 * public state: metadata strings and a date, namespace prefixes, manifest items by id, spine items
 * in order, and document-wide rendition settings. The constructor sends every SAX event to a chain
 * of handlers in registration order, and each handler watches for its own elements and writes into
 * the enclosing parser. A spine item's page settings are fixed when its itemref is seen, from its
 * own properties and the document-level values gathered so far. After construction, the query
 * methods follow manifest fallback chains and expand property strings into full URIs.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import unnamed.PageSettings.Alignment;
import unnamed.PageSettings.Layout2;
import unnamed.PageSettings.Orientation;
import unnamed.PageSettings.PageOrientation;
import unnamed.PageSettings.ScreenOrientation;
import unnamed.PageSettings.Scroll;
import unnamed.PageSettings.Spread;

public class OpfParser implements PublicationData {
	/**
	 * Passes the document start and end, element starts and ends, and character data to every
	 * registered handler in the order they were added. A handler therefore sees any parser state
	 * that earlier handlers changed while handling the same event.
	 */
	public static class HandlerChain extends DefaultHandler {
		public List handlers = new ArrayList();

		/**
		 * Same as addHandler, offered as a static call.
		 */
		public static void register(HandlerChain chain, DefaultHandler handler) {
			chain.addHandler(handler);
		}

		public void startDocument() throws SAXException {
			for (Iterator i = handlers.iterator(); i.hasNext(); ) {
				((DefaultHandler) i.next()).startDocument();
			}
		}

		public void endDocument() throws SAXException {
			for (Iterator i = handlers.iterator(); i.hasNext(); ) {
				((DefaultHandler) i.next()).endDocument();
			}
		}

		public void startElement(String uri, String lname, String qname,
		                         Attributes attrs) throws SAXException {
			for (Iterator i = handlers.iterator(); i.hasNext(); ) {
				DefaultHandler handler = (DefaultHandler) i.next();
				handler.startElement(uri, lname, qname, attrs);
			}
		}

		public void endElement(String uri, String lname, String qname)
				throws SAXException {
			for (Iterator i = handlers.iterator(); i.hasNext(); ) {
				DefaultHandler handler = (DefaultHandler) i.next();
				handler.endElement(uri, lname, qname);
			}
		}

		public void characters(char[] text, int off, int len) throws SAXException {
			for (Iterator i = handlers.iterator(); i.hasNext(); ) {
				DefaultHandler handler = (DefaultHandler) i.next();
				handler.characters(text, off, len);
			}
		}

		public final void addHandler(DefaultHandler handler) {
			handlers.add(handler);
		}
	}

	/**
	 * Base for meta elements picked by their name attribute, where the value comes from the
	 * content attribute rather than from element text.
	 */
	public static abstract class NamedMetaHandler extends DefaultHandler {
		public final String name;
		public String content;

		public NamedMetaHandler(String name) {
			this.name = name;
		}

		public void startElement(String uri, String lname, String qname,
		                         Attributes attrs) {
			// Only a meta element whose name attribute equals this handler's name is captured, and
			// its content attribute is held until the element closes.
			if (!"meta".equals(lname))
				return;
			String val = attrs.getValue("name");
			if (!name.equals(val))
				return;
			content = attrs.getValue("content");
		}

		public void endElement(String uri, String lname, String qname) {
			// Fires at most once per matching meta element and then clears content; a missing
			// content attribute leaves content null, so no callback happens.
			if ("meta".equals(lname) && content != null) {
				onContent(content);
				content = null;
			}
		}

		public abstract void onContent(String content);
	}

	/**
	 * Base for handlers that gather the text of elements with one local name and report it trimmed
	 * through onText. The namespace is not checked, so any element with that local name matches.
	 */
	public static abstract class TextElementHandler extends DefaultHandler {
		public final String elementName;
		public StringBuffer text;
		public boolean collecting;

		public TextElementHandler(String elementName) {
			this.elementName = elementName;
			collecting = true;
		}

		public void stopCollecting() {
			collecting = false;
		}

		public void startElement(String uri, String lname, String qname,
		                         Attributes attrs) {
			// A non-null buffer means collection is already under way, so a nested element with
			// the same name neither restarts nor clears it. Once collecting is off, no new element
			// is started, but one that is already open still completes.
			if (!collecting || !lname.equals(elementName) || text != null)
				return;
			text = new StringBuffer();
		}

		/**
		 * Text inside child elements of the collected element is appended as well, because only
		 * the presence of the buffer is checked.
		 */
		public void characters(char[] chunk, int off, int len) {
			if (text != null)
				text.append(chunk, off, len);
		}

		public void endElement(String uri, String lname, String qname) {
			if (!lname.equals(elementName) || text == null)
				return;
			String s = text.toString();
			// Strips only spaces, newlines, carriage returns and tabs at both ends; for example
			// "\n  Moby Dick \t" becomes "Moby Dick", and whitespace inside the text is kept.
			s = s.replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
			onText(s);
			// Clearing the buffer lets the next element with the same name be collected.
			text = null;
		}

		public abstract void onText(String text);
	}

	/**
	 * An inner class, so each instance is created against a parser (owner.super()) and resolves
	 * prefixes through that parser's namespace map. It collects meta elements whose property
	 * belongs to one of the two namespace URIs tested below and passes the property's local name
	 * to storeMeta as the key.
	 */
	public abstract class MetaPropertyHandler extends TextElementHandler {
		public String property = null;

		public MetaPropertyHandler() {
			super("meta");
		}

		public abstract void storeMeta(String key, String value);

		public void startElement(String uri, String lname, String qname,
		                         Attributes attrs) {
			String property = attrs.getValue("property");
			if (property == null)
				return;
			// The local name is recorded before the namespace test; for example "access:scroll"
			// gives the key "scroll". An unprefixed property resolves to the package vocabulary
			// and is never accepted here, and an undeclared prefix gives a null namespace.
			this.property = localName(property);
			String namespace = namespaceUri(property);
			if (namespace == null)
				return;
			if (namespace.contentEquals("http://www.access-company.com/2012/layout#") ||
			    namespace.contentEquals("http://www.access-company.com/2014/media#"))
				super.startElement(uri, lname, qname, attrs);
		}

		public void onText(String text) {
			// onText runs only after super.startElement opened a buffer, which happens only on the
			// same start that set property, so each stored value is paired with its own element's
			// key.
			if (property == null)
				return;
			// Only the local name is kept as the key, so the same name from both accepted
			// namespaces ends up under one key.
			storeMeta(property, text);
			property = null;
		}
	}

	/**
	 * Matches meta elements whose property, expanded to a full URI, equals expectedProperty
	 * exactly. With the default prefix map, "rendition:layout" expands to the rendition vocabulary
	 * URI followed by "layout". Subclasses supply onText.
	 */
	public abstract class PrefixedMetaHandler extends TextElementHandler {
		public final String expectedProperty;

		public PrefixedMetaHandler(String property) {
			super("meta");
			expectedProperty = property;
		}

		public void startElement(String uri, String lname, String qname,
		                         Attributes attrs) {
			String property = attrs.getValue("property");
			if (property == null)
				return;
			// An undeclared prefix makes the expansion null, and the element is skipped.
			property = expandProperty(property);
			if (property == null)
				return;
			if (property.contentEquals(expectedProperty))
				super.startElement(uri, lname, qname, attrs);
		}
	}

	/**
	 * Describes one spine itemref, and is also used for the item named by the spine's toc
	 * attribute. idref names a manifest item, ref is set only for items with the insert-item
	 * property, and settings are fixed when the item is built.
	 */
	public static class SpineItem implements Identified {
		public final String id;
		public final String idref;
		public final TaggedVersion ref;
		public final boolean linear;
		public final PageSettings settings;

		/**
		 * The shorter constructors default linear to false, ref to null and settings to the
		 * default page settings. The spine handler, by contrast, sets linear to true when the
		 * attribute is missing.
		 */
		public SpineItem(String id, String idref) {
			this(id, idref, false);
		}

		public SpineItem(String id, String idref, boolean linear) {
			this(id, idref, null, linear, PageSettings.DEFAULT_SETTINGS);
		}

		public SpineItem(String id, String idref, TaggedVersion ref,
		                 boolean linear, PageSettings settings) {
			this.id = id;
			this.idref = idref;
			this.ref = ref;
			this.linear = linear;
			this.settings = settings;
		}

		/**
		 * Returns idref, the manifest id, not this itemref's own id; manifest lookups use this
		 * value.
		 */
		public String getItemId() {
			return idref;
		}

		public TaggedVersion getRef() {
			return ref;
		}

		public String getId() {
			return id;
		}

		public boolean isLinear() {
			return linear;
		}

		public PageSettings getSettings() {
			return settings;
		}
	}

	/** Walks a manifest item and its fallback chain, stopping at the first repeated id. */
	public class ManifestIterator implements Iterator {
		/**
		 * Ids already returned or queued; a fallback that points back into this set ends the walk.
		 */
		public final Set visited = new HashSet();
		public boolean cyclic;
		public ManifestItem current;

		public ManifestIterator(String id) {
			visited.add(id);
			cyclic = false;
			// If the start id is not in the manifest, current is null and hasNext is false at
			// once.
			current = (ManifestItem) manifestById.get(id);
		}

		/**
		 * Returns the pending item and moves on to its fallback. For the chain a→b→a it returns a,
		 * then b, and then stops with cyclic set to true. A fallback id missing from the manifest
		 * also ends the walk. Once the walk has ended it returns null rather than throwing.
		 */
		public ManifestItem next() {
			if (current == null)
				return null;
			ManifestItem cur = current;
			String id = ManifestItem.fallbackOf(cur);
			cyclic = visited.contains(id);
			if (id == null || cyclic) {
				current = null;
			} else {
				current = (ManifestItem) manifestById.get(id);
				visited.add(id);
			}
			return cur;
		}

		public boolean hasNext() {
			return (current != null);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Maps a prefix to its namespace URI. The map is seeded in the constructor and extended from
	 * the package element's prefix attribute.
	 */
	public final Map namespaces   = new HashMap();
	/**
	 * Manifest items keyed by id; a repeated id replaces the earlier item.
	 */
	public final Map manifestById = new HashMap();
	/**
	 * SpineItem objects in document order.
	 */
	public final List spineItems  = new ArrayList();
	/**
	 * Maps a meta local name to a List of every text value collected for it; MetaCollector fills
	 * it.
	 */
	public final Map metaValues   = new HashMap();

	/**
	 * The empty arrays are passed as typed arguments to toArray at the end of the document. The
	 * fields then hold String arrays sized to the collected values, and stay empty when nothing
	 * was found.
	 */
	public String[] titles = new String[0];
	public String[] creators = new String[0];
	public Date publicationDate;
	public String[] languages = new String[0];
	public String description = null;
	public String guideVersion = null;

	public SpineItem tocItem         = null;
	public ManifestItem navItem      = null;
	public ManifestItem metadataItem = null;
	public String coverHref          = null;

	/**
	 * Null when the spine has no page-progression-direction attribute, or when its value is
	 * neither ltr nor rtl.
	 */
	public PageDirection pageProgression = null;

	/**
	 * Document-wide values start as UNDEFINED, and the resolve methods treat UNDEFINED as unset
	 * and fall through to the next source.
	 */
	public PageSettings.Scroll scrollMode = PageSettings.Scroll.UNDEFINED;
	public PageSettings.PageOrientation orientationLock = PageSettings.PageOrientation.UNDEFINED;
	public PageSettings.Orientation renditionOrientation = PageSettings.Orientation.UNDEFINED;
	public PageSettings.Orientation defaultOrientation = PageSettings.Orientation.UNDEFINED;

	public PageSettings.Layout2 renditionLayout = PageSettings.Layout2.UNDEFINED;
	public PageSettings.ScreenOrientation renditionSpread = PageSettings.ScreenOrientation.UNDEFINED;

	/**
	 * In buildRendition, a FULL or DOUBLE policy changes the default screen spread, and AUTO
	 * leaves it alone.
	 */
	public Spread spreadPolicy = Spread.AUTO;
	/**
	 * When true, items that would otherwise default to reflowable default to pre-paginated.
	 */
	public boolean forcePrepaginated = false;
	/**
	 * When true, buildRendition uses the fixed-layout defaults for every item.
	 */
	public boolean prepaginatedDocument = false;

	/**
	 * When set, it is parsed with LayoutOptions for each spine item, and a positive width or
	 * height there makes pre-paginated the default layout.
	 */
	public String pageMapId = null;

	/** Publication date formats, tried in this order. */
	public static final DateFormat[] DATE_FORMATS = {
			new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US),
			new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US),
			new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US),
			new java.text.SimpleDateFormat("yyyy", java.util.Locale.US),
	};

	/**
	 * Within the constructor, this is set only when a meta named scroll-direction has the content
	 * "ttb"; otherwise it stays null.
	 */
	public PageDirection scrollDirection = null;

	public PageDirection getScrollDirection() {
		return scrollDirection;
	}

	/**
	 * The stream is closed in every case. A malformed document throws nothing here and leaves
	 * whatever was filled in before the failure, while a parser configuration failure is rethrown
	 * as an Error.
	 */
	public OpfParser(InputStream bytes) throws IOException {
		// Default prefixes. A prefix attribute on the package element can override any of them,
		// except that rendition cannot be mapped to the rendition URI without its trailing '#'.
		namespaces.put("dcterms",
				"http://purl.org/dc/terms/");
		namespaces.put("epubsc",
				"http://idpf.org/epub/vocab/sc/#");
		namespaces.put("marc",
				"http://id.loc.gov/vocabulary/");
		namespaces.put("media",
				"http://www.idpf.org/epub/vocab/overlays/#");
		namespaces.put("onix",
				"http://www.editeur.org/ONIX/book/codelists/current.html#");
		namespaces.put("rendition",
				"http://www.idpf.org/vocab/rendition/#");
		namespaces.put("schema",
				"http://schema.org/");
		namespaces.put("xsd",
				"http://www.w3.org/2001/XMLSchema#");
		namespaces.put("access",
				"http://www.access-company.com/2012/layout#");

		try {
			SAXParserFactory factory;
			factory = SAXParserFactory.newInstance();
			// Every handler matches on local names, which SAX reports reliably only when the
			// parser is namespace aware.
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// The parser does not support turning off external entities.
			}
			SAXParser parser;
			parser = factory.newSAXParser();
			// Registration order matters: the prefix handler is added first, so namespaces
			// declared on the package element are in place before any other handler sees that
			// element.
			HandlerChain handlers = new HandlerChain();

			// Pre-process steps, to figure out namespace declarations.
			handlers.addHandler(
				new DefaultHandler() {
					public void startElement(String uri, String lname, String qname,
					                         Attributes attrs) {
						// Prefixes come from the package element's prefix attribute.
						if ("package".equals(lname))
							addNamespaces(attrs.getValue("prefix"));
					}
				});

			// Collect metadata
			handlers.addHandler(
				new TextElementHandler("title") {
					// One entry per title element, in document order.
					public final List values = new ArrayList();
					public void onText(String text) {
						values.add(text);
					}
					public void endDocument() {
						// Runs at the end of the document, after every title has been reported.
						titles = (String[])values.toArray(titles);
					}
				});
			handlers.addHandler(
				new TextElementHandler("creator") {
					public final List values = new ArrayList();
					public void onText(String text) {
						values.add(text);
					}
					public void endDocument() {
						creators = (String[])values.toArray(creators);
					}
				});
			handlers.addHandler(
				new TextElementHandler("date") {
					public void onText(String text) {
						// Only the first date element is used, because stopCollecting stops later
						// ones from starting. Text that no format accepts leaves publicationDate
						// null.
						publicationDate = parseDate(text);
						stopCollecting();
					}
				});
			handlers.addHandler(
				new TextElementHandler("language") {
					public final List values = new ArrayList();
					public void onText(String text) {
						values.add(text);
					}
					public void endDocument() {
						languages = (String[])values.toArray(languages);
					}
				});
			handlers.addHandler(
				new TextElementHandler("description") {
					public void onText(String text) {
						description = text;
					}
					public void startElement(String uri, String lname, String qname,
					                         Attributes attrs) {
						// Only a description element with this exact id is collected; when several
						// match, the last one wins.
						String id = attrs.getValue("id");
						if (id == null)
							return;
						if ("ebpaj-guide".equals(id))
							super.startElement(uri, lname, qname, attrs);
					}
				});
			// These handlers set the document-level rendition and layout values. Each one
			// overwrites its field, so the last matching meta element wins.
			handlers.addHandler(
				new RenditionLayoutHandler(this, "http://www.idpf.org/vocab/rendition/#layout"));
			handlers.addHandler(
				new RenditionSpreadHandler(this, "http://www.idpf.org/vocab/rendition/#spread"));
			handlers.addHandler(
				new GuideVersionHandler(this, "http://www.ebpaj.jp/guide-version"));
			handlers.addHandler(
				new ScrollModeHandler(this, "http://www.access-company.com/2012/layout#scroll"));
			handlers.addHandler(
				new OrientationLockHandler(this, "http://www.access-company.com/2012/layout#orientation"));
			handlers.addHandler(
				new RenditionOrientationHandler(this, "http://www.idpf.org/vocab/rendition/#orientation"));
			handlers.addHandler(
				new NamedMetaHandler("scroll-direction") {
					public void onContent(String value) {
					  // Any other value leaves scrollDirection as it was.
					  if ("ttb".equals(value))
						 setScrollDirection(OpfParser.this, PageDirection.TOP_TO_BOTTOM);
					}
				});
			handlers.addHandler(
				new MetaCollector(this));

			// Collect manifest
			handlers.addHandler(
				new DefaultHandler() {
					public void startElement(String uri, String lname, String qname,
							                     Attributes attrs) {
						if (!"item".equals(lname))
							return;
						String id = attrs.getValue("id");
						String mediaType = attrs.getValue("media-type");
						String href = attrs.getValue("href");
						String fallback = attrs.getValue("fallback");
						// An item that lacks any of id, media-type or href is not recorded, so
						// fallbacks and spine references to it resolve to nothing.
						if (id == null | mediaType == null | href == null) {
							return;
						}
						ManifestItem item =
							new ManifestItem(id, mediaType, href, fallback);
						manifestById.put(id, item);
						String properties = attrs.getValue("properties");
						// The nav test comes first, so an item marked nav is never tested for the
						// metadata property. The cover test runs on its own, and in every case a
						// later match replaces an earlier one.
						if (hasProperty("http://idpf.org/epub/vocab/package/#nav", properties))
							navItem = item;
						else if (hasProperty("http://www.access-company.com/2012/layout#metadata", properties))
							metadataItem = item;
						if (hasProperty("http://idpf.org/epub/vocab/package/#cover-image", properties))
							coverHref = ManifestItem.hrefOf(item);
					}
				});

			// Collect spine
			handlers.addHandler(
				new DefaultHandler() {
					public void startElement(String uri, String lname, String qname,
					                         Attributes attrs) {
						if (! "itemref".equals(lname))
							return;
						String id = attrs.getValue("id");
						String idref = attrs.getValue("idref");
						String linear = attrs.getValue("linear");
						String properties = attrs.getValue("properties");
						String pageMapId = getPageMapId(OpfParser.this);
						// linear is true when the attribute is absent or equals "yes"; "no" or any
						// other value gives false.
						boolean isLinear = (linear == null || "yes".equals(linear));
						if (idref != null) {
							LayoutOptions pageMap = null;
							// pageMapId is read from the parser at each itemref, so whatever value
							// it holds at that moment applies.
							if (pageMapId != null)
								pageMap = LayoutOptions.parse(pageMapId);
							// Follows the fallback chain to the first document or image item. The
							// result may be null, and a SpineItem is still created.
							ManifestItem item = findDocumentItem(idref);
							TaggedVersion ref = null;
							if (checkInsertItem(OpfParser.this, properties)) {
								ref = new TaggedVersion(idref);
							}
							// Settings combine this itemref's properties with the document-level
							// values set so far, so rendition meta elements that appear after the
							// spine do not affect it.
							PageSettings settings = buildRenditionOf(OpfParser.this, properties, item, pageMap);
							SpineItem itemref =
								new SpineItem(id, idref, ref, isLinear, settings);
							getSpineItems(OpfParser.this).add(itemref);
						}
					}
				});

			// Collect toc, page progression
			handlers.addHandler(
				new DefaultHandler() {
					public final PageDirection parseDirection(String direction) {
						if ("ltr".equals(direction))
							return PageDirection.LEFT_TO_RIGHT;
						else if ("rtl".equals(direction))
							return PageDirection.RIGHT_TO_LEFT;
						else
							return null;
					}

					public void startElement(String uri, String lname, String qname,
					                         Attributes attrs) {
						if (! "spine".equals(lname))
							return;
						String toc = attrs.getValue("toc");
						if (toc != null)
							tocItem = new SpineItem(null, toc);
						String direction = attrs.getValue("page-progression-direction");
						if (direction != null)
							pageProgression = parseDirection(direction);
					}
				});

			parser.parse(bytes, handlers);
		} catch (ParserConfigurationException e) {
			throw new Error(e);
		} catch (SAXException e) {
			// A malformed document keeps whatever was collected before the error.
		} finally {
			bytes.close();
		}
	}

	/**
	 * These static accessors let the separate handler classes and the anonymous handlers read and
	 * write parser state, and each setter returns the value it stored.
	 */
	public static String setDescription(OpfParser parser, String value) {
		parser.description = value;
		return value;
	}

	public static PageSettings.Layout2 setRenditionLayout(OpfParser parser, PageSettings.Layout2 value) {
		parser.renditionLayout = value;
		return value;
	}

	public static PageSettings.ScreenOrientation setRenditionSpread(OpfParser parser,
			PageSettings.ScreenOrientation value) {
		parser.renditionSpread = value;
		return value;
	}

	public static String setGuideVersion(OpfParser parser, String value) {
		parser.guideVersion = value;
		return value;
	}

	public static PageSettings.Scroll setScrollMode(OpfParser parser, PageSettings.Scroll value) {
		parser.scrollMode = value;
		return value;
	}

	public static PageSettings.PageOrientation setOrientationLock(OpfParser parser,
			PageSettings.PageOrientation value) {
		parser.orientationLock = value;
		return value;
	}

	public static PageSettings.Orientation setRenditionOrientation(OpfParser parser,
			PageSettings.Orientation value) {
		parser.renditionOrientation = value;
		return value;
	}

	public static PageDirection setScrollDirection(OpfParser parser, PageDirection value) {
		parser.scrollDirection = value;
		return value;
	}

	public static Map getMetaValues(OpfParser parser) {
		return parser.metaValues;
	}

	public static Map getManifestById(OpfParser parser) {
		return parser.manifestById;
	}

	public static ManifestItem setNavItem(OpfParser parser, ManifestItem value) {
		parser.navItem = value;
		return value;
	}

	public static ManifestItem setMetadataItem(OpfParser parser, ManifestItem value) {
		parser.metadataItem = value;
		return value;
	}

	public static String setCoverHref(OpfParser parser, String value) {
		parser.coverHref = value;
		return value;
	}

	public static String getPageMapId(OpfParser parser) {
		return parser.pageMapId;
	}

	public static boolean checkInsertItem(OpfParser parser, String properties) {
		return parser.hasInsertItem(properties);
	}

	public static PageSettings buildRenditionOf(OpfParser parser, String properties, ManifestItem item,
			LayoutOptions pageMap) {
		return parser.buildRendition(properties, item, pageMap);
	}

	public static List getSpineItems(OpfParser parser) {
		return parser.spineItems;
	}

	public static SpineItem setTocItem(OpfParser parser, SpineItem value) {
		parser.tocItem = value;
		return value;
	}

	public static PageDirection setPageProgression(OpfParser parser, PageDirection value) {
		parser.pageProgression = value;
		return value;
	}

	public static String[] getTitles(OpfParser parser) {
		return parser.titles;
	}

	public static String[] setTitles(OpfParser parser, String[] value) {
		parser.titles = value;
		return value;
	}

	public static String[] getCreators(OpfParser parser) {
		return parser.creators;
	}

	public static String[] setCreators(OpfParser parser, String[] value) {
		parser.creators = value;
		return value;
	}

	public static Date setPublicationDate(OpfParser parser, Date value) {
		parser.publicationDate = value;
		return value;
	}

	public static Date parsePublicationDate(OpfParser parser, String dateStr) {
		return parser.parseDate(dateStr);
	}

	public static String[] getLanguages(OpfParser parser) {
		return parser.languages;
	}

	public static String[] setLanguages(OpfParser parser, String[] value) {
		parser.languages = value;
		return value;
	}

	/**
	 * Reads pairs written as "prefix: uri" with one or more spaces after the colon; for example
	 * "ex: urn:ex#" maps ex to "urn:ex#". Text that does not fit that shape is skipped, and for a
	 * repeated prefix the last URI is kept.
	 */
	public void addNamespaces(String attrs) {
		if (attrs == null)
			return;
		Pattern re = Pattern.compile("(\\S+): +(\\S+)");
		Matcher match = re.matcher(attrs);
		while (match.find()) {
			String prefix = match.group(1);
			String ns = match.group(2);
			if (!isAllowedPrefix(prefix, ns))
				continue;
			namespaces.put(prefix, ns);
		}
	}

	/**
	 * Rejects only the pair that maps rendition to the rendition vocabulary URI without its
	 * trailing '#', so the seeded URI stays. Every other pair is accepted.
	 */
	public boolean isAllowedPrefix(String prefix, String ns) {
		return !"rendition".equals(prefix) ||
			! ns.equals("http://www.idpf.org/vocab/rendition/");
	}

	/**
	 * For example, "rendition:spread" becomes the rendition URI followed by "spread", "nav"
	 * becomes the package vocabulary URI followed by "nav", and an undeclared prefix gives null.
	 */
	public String expandProperty(String prop) {
		String uri = namespaceUri(prop);
		if (uri == null)
			return null;
		return uri + localName(prop);
	}

	public String localName(String prop) {
		// Splits at the first colon only, so "a:b:c" has prefix "a" and local name "b:c".
		int colon = prop.indexOf(':');
		if (colon < 0)
			return prop;
		else
			return prop.substring(colon+1);
	}

	public String namespaceUri(String prop) {
		int colon = prop.indexOf(':');
		if (colon < 0)
			return "http://idpf.org/epub/vocab/package/#";
		String prefix = prop.substring(0, colon);
		return (String) namespaces.get(prefix);
	}

	/**
	 * Each whitespace-separated token is expanded and compared exactly with the full URI; a null
	 * properties string gives false.
	 */
	public boolean hasProperty(String expected, String properties) {
		if (properties != null) {
			String[] splitprops = properties.split("\\s+");
			for (int i = 0; i < splitprops.length; i++) {
				String p = splitprops[i];
				p = expandProperty(p);
				if (p != null && p.contentEquals(expected))
					return true;
			}
		}
		return false;
	}

	/**
	 * For layout, spread, scroll and orientation lock, the item's own properties override the
	 * document values, which override the defaults passed in. The page spread comes only from the
	 * item's properties.
	 */
	public final PageSettings buildRenditionWith(String properties, LayoutOptions pageMap, Layout2 defLayout,
			ScreenOrientation defSpread, Scroll scroll, PageOrientation orientationLock) {
		Alignment spread = resolvePageSpread(properties);
		Orientation orientation = resolveRenditionOrientation(properties);
		Layout2 layout = resolveRenditionLayout(properties, defLayout);
		ScreenOrientation screenspread = resolveRenditionSpread(properties, defSpread);
		Scroll scrollmode = resolveScrollMode(properties, scroll);
		PageOrientation lock = resolveOrientationLock(properties, orientationLock);
		// spreadPolicy and the document-level renditionLayout are passed along with the resolved
		// values.
		return new PageSettings(spreadPolicy, spread, orientation, pageMap, layout, screenspread,
				scrollmode, lock, renditionLayout);
	}

	/**
	 * Only picks defaults; explicit item or document values still override them in
	 * buildRenditionWith.
	 */
	public final PageSettings buildRendition(String properties, ManifestItem item, LayoutOptions pageMap) {
		if (prepaginatedDocument) {
			return buildRenditionWith(properties, pageMap, PageSettings.Layout2.PREPAGINATED,
								PageSettings.ScreenOrientation.NONE, PageSettings.Scroll.BOTH,
								PageSettings.PageOrientation.BOTH);
		}
		Layout2 layout = PageSettings.Layout2.REFLOWABLE;
		ScreenOrientation screenspread = PageSettings.ScreenOrientation.AUTO;
		Scroll scrollmode = PageSettings.Scroll.NONE;
		PageOrientation lock = PageSettings.PageOrientation.BOTH;
		// For example, a page map with width 0 and height 768 makes the default pre-paginated, and
		// so does a JPEG, PNG, GIF or SVG item.
		if (pageMap != null && (pageMap.getWidth() > 0 || pageMap.getHeight() > 0))
			layout = PageSettings.Layout2.PREPAGINATED;
		else if (item != null && isImageMediaType(item.getMediaType()))
			layout = PageSettings.Layout2.PREPAGINATED;
		else if (forcePrepaginated)
			layout = PageSettings.Layout2.PREPAGINATED;
		// FULL gives NONE, DOUBLE gives BOTH, and any other policy keeps AUTO.
		switch (spreadPolicy) {
		case FULL:
			screenspread = ScreenOrientation.NONE;
			break;
		case DOUBLE:
			screenspread = ScreenOrientation.BOTH;
			break;
		default:
			break;
		}
		return buildRenditionWith(properties, pageMap, layout, screenspread, scrollmode, lock);
	}

	public final boolean isImageMediaType(String mediaType) {
		// Exact, case-sensitive matches; null gives false.
		if ("image/jpeg".equals(mediaType))
			return true;
		else if ("image/png".equals(mediaType))
			return true;
		else if ("image/gif".equals(mediaType))
			return true;
		else if ("image/svg+xml".equals(mediaType))
			return true;
		else
			return false;
	}

	public final boolean hasInsertItem(String properties) {
		// True when any token in properties expands to the insert-item property URI.
		return hasProperty("https://mw-pf.jp/insert-item", properties);
	}

	/**
	 * Returns the spine items whose manifest entry resolves to a displayable
	 * document.
	 */
	public List getReadableSpine() {
		// Keeps spine order in a new list and leaves out items whose fallback chain reaches no
		// document or image.
		List result = new ArrayList();
		for (Iterator i = spineItems.iterator(); i.hasNext(); ) {
			SpineItem item = (SpineItem) i.next();
			if (manifestItemOf(item) == null)
				continue;
			result.add(item);
		}
		return result;
	}

	public Iterator iterateManifestFrom(String startId) {
		return new ManifestIterator(startId);
	}

	public ManifestItem manifestItemOf(Identified idref) {
		// Looks up the item's manifest id, not its own id.
		return findDocumentItem(idref.getItemId());
	}

	public ManifestItem findDocumentItem(String startId) {
		// Returns the first item in the chain whose media type is a document or an image, or null
		// when the start id is unknown or none qualifies.
		ManifestIterator i = new ManifestIterator(startId);
		while (i.hasNext()) {
			ManifestItem item = i.next();
			if (isDocumentMediaType(item.getMediaType()))
				return item;
		}
		return null;
	}

	public ManifestItem getNavItem() {
		return this.navItem;
	}

	public Scroll resolveScrollMode(String properties, Scroll defaultValue) {
		// The item's scroll token is tried first, then the document's scrollMode, then
		// defaultValue.
		String scrollValue = extractPropertyValue("http://www.access-company.com/2012/layout#scroll", properties);
		Scroll scrollMode = PageSettings.Scroll.parse(scrollValue);
		if (scrollMode != Scroll.UNDEFINED)
			return scrollMode;
		if (this.scrollMode != Scroll.UNDEFINED)
			return this.scrollMode;
		return defaultValue;
	}

	public PageOrientation resolveOrientationLock(String properties,
			PageOrientation defaultValue) {
		// The item's orientation token is tried first, then the document's orientationLock, then
		// defaultValue.
		String orientationValue = extractPropertyValue("http://www.access-company.com/2012/layout#orientation",
				properties);
		PageOrientation result = PageSettings.PageOrientation.parse(orientationValue);
		if (result != PageOrientation.UNDEFINED)
			return result;
		if (orientationLock != PageOrientation.UNDEFINED)
			return orientationLock;
		return defaultValue;
	}

	public String extractPropertyValue(String prefix, String properties) {
		// Returns whatever follows prefix plus '-' in the first expanded token that starts with
		// it. For example, the rendition layout URI and the token "rendition:layout-pre-paginated"
		// give "pre-paginated". A null properties string or no match gives null.
		prefix = prefix + "-";
		String value = null;
		if (properties == null)
			return value;
		String[] splitprops = properties.split("\\s+");
		for (int i = 0; i < splitprops.length; i++) {
			String p = splitprops[i];
			p = expandProperty(p);
			if (p == null)
				continue;
			if (p.startsWith(prefix)) {
				value = p.substring(prefix.length());
				return value;
			}
		}
		return value;
	}

	public PageDirection getPageProgression() {
		return pageProgression;
	}

	public PageSettings.Alignment resolvePageSpread(String properties) {
		// Left takes precedence over right, and right over center. Left and right are looked up in
		// the package vocabulary, center in the rendition vocabulary.
		if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left", properties))
			return PageSettings.Alignment.LEFT;
		else if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right", properties))
			return PageSettings.Alignment.RIGHT;
		else if (hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center", properties))
			return PageSettings.Alignment.CENTER;
		else
			return PageSettings.Alignment.DEFAULT;
	}

	public Orientation resolveRenditionOrientation(String properties) {
		// Falls back from the item's value to the document's renditionOrientation, then to
		// defaultOrientation, then to BOTH.
		String orientationName = extractPropertyValue("http://www.idpf.org/vocab/rendition/#orientation",
				properties);
		Orientation orientation = PageSettings.Orientation.parse(orientationName);
		if (orientation != Orientation.UNDEFINED)
			return orientation;
		if (renditionOrientation != Orientation.UNDEFINED)
			return renditionOrientation;
		if (defaultOrientation != Orientation.UNDEFINED)
			return defaultOrientation;
		return Orientation.BOTH;
	}

	public Layout2 resolveRenditionLayout(String properties, Layout2 defaultValue) {
		String layoutName = extractPropertyValue("http://www.idpf.org/vocab/rendition/#layout", properties);
		Layout2 layout = PageSettings.Layout2.parse(layoutName);
		if (layout != Layout2.UNDEFINED)
			return layout;
		if (renditionLayout != Layout2.UNDEFINED)
			return renditionLayout;
		return defaultValue;
	}

	public ScreenOrientation resolveRenditionSpread(String properties, ScreenOrientation defaultValue) {
		String spreadName = extractPropertyValue("http://www.idpf.org/vocab/rendition/#spread", properties);
		ScreenOrientation spread = PageSettings.ScreenOrientation.parse(spreadName);
		if (spread != ScreenOrientation.UNDEFINED)
			return spread;
		if (renditionSpread != ScreenOrientation.UNDEFINED)
			return renditionSpread;
		return defaultValue;
	}

	public final boolean isDocumentMediaType(String mediaType) {
		// Accepts XHTML, DTBook, OEB1 documents, PDF, and any type isImageMediaType accepts.
		if ("application/xhtml+xml".equals(mediaType))
			return true;
		else if ("application/x-dtbook+xml".equals(mediaType))
			return true;
		else if ("text/x-oeb1-document".equals(mediaType))
			return true;
		else if ("application/pdf".equals(mediaType))
			return true;
		else
			return isImageMediaType(mediaType);
	}

	@Override
	public ScreenOrientation getPageSpread() {
		// Returns the document-level spread from the rendition spread meta, not any per-item
		// value.
		return renditionSpread;
	}

	public List metaValuesOf(String key) {
		// Returns null for a key that was never seen, otherwise the list stored in the map.
		return (List)metaValues.get(key);
	}

	public final Date parseDate(String dateStr) {
		// Tries the formats in order and returns the first success. "2012-05-01T10:00:00Z" matches
		// the first format, "2012-05" fails the first two and matches "yyyy-MM", and text that no
		// format accepts gives null.
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			DateFormat format = DATE_FORMATS[i];
			try {
				return format.parse(dateStr);
			} catch (ParseException ignored) {
				// Try the next format.
			}
		}
		return null;
	}

	/**
	 * A manifest entry whose fields are fixed at construction; fallback names another manifest id
	 * or is null.
	 */
	public static class ManifestItem {
		public final String id;
		public final String mediaType;
		public final String href;
		public final String fallback;

		public ManifestItem(String id, String mediaType, String href,
		                    String fallback) {
			this.id = id;
			this.mediaType = mediaType;
			this.href = href;
			this.fallback = fallback;
		}

		public static String fallbackOf(ManifestItem cur) {
			return cur.fallback;
		}

		public static String hrefOf(ManifestItem item) {
			return item.href;
		}

		public String getHref() {
			return href;
		}

		public String getId() {
			return id;
		}

		public String getMediaType() {
			return mediaType;
		}
	}

}
