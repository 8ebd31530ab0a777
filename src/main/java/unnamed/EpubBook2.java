/*
 * Reads a packaged book through its Container. META-INF/container.xml is parsed once with SAX into
 * SpineItem entries, one per package rootfile. The selected entry, or else the first, supplies the
 * current Resource, whose package document is then read lazily into PackageMetadata and may
 * override the reading direction. While parsing, XML comments are checked to flag books from old
 * converter releases. The FileProvider from createFileProvider uses that flag to rewrite XHTML so
 * that a lone alternate stylesheet link becomes the regular one. Subclasses supply file sizes.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public abstract class EpubBook2 implements BookSource, StreamOpener {
    
    public final Container container;

    
    /**
     * Null until parseContainer runs. After that it is non-null even when parsing failed, so the
     * container is not parsed a second time.
     */
    public List<SpineItem> spine;

    
    /**
     * When null, the first rootfile is current; otherwise it is the rootfile whose idref equals
     * this id.
     */
    public String selectedId;

    
    public PageDirection readingDirection;

    
    public PageDisplayMode pageDisplayMode;

    
    /**
     * Set from the comments in container.xml; each comment overwrites it, so the last comment seen
     * decides.
     */
    public boolean oldConverter;

    public PackageMetadata metadata;

    /**
     * Both patterns need rel to be the first attribute after "<link", with its value in double
     * quotes; the second also captures the word alternate.
     */
    public static final Pattern STYLESHEET_LINK_PATTERN =
            Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"",
                            Pattern.DOTALL);
    public static final Pattern ALTERNATE_STYLESHEET_LINK_PATTERN =
            Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"",
                            Pattern.DOTALL);

    
    public EpubBook2() {
        this.container = new Container(this);
        this.spine = null;
        this.selectedId = null;
        this.readingDirection = PageDirection.LEFT_TO_RIGHT;
        this.pageDisplayMode = PageDisplayMode.SHOWN_AS_NORMAL_PAGES;
        this.oldConverter = false;
    }

    
    public abstract long getSize(String path);

    
    /**
     * The provider reads oldConverter at each open, so it only sees the flag once parseContainer
     * has run.
     */
    public FileProvider createFileProvider(FileScrambleListener file) {
        return new FileProvider() {
            @Override
            public boolean isScrambled(String resource) {
                // A case-insensitive match on names ending in .jpg or .jpeg: "cover.JPEG" matches
                // once lowercased, "cover.png" does not.
                return resource.toLowerCase().matches("^.*\\.jpe?g$");
            }

            @Override
            public InputStream getInputStream(String resource) throws IOException {
                // A missing resource gives null rather than an exception; other I/O errors still
                // propagate.
                try {
                    InputStream stream = EpubBook2.this.container.open(resource);

                    if (EpubBook2.this.oldConverter &&
                        resource.endsWith("xhtml")) {
                        // readStream consumes and closes the original stream, so the in-memory
                        // stream built below must replace it.
                        String text = readStream(stream);

                        // Without a regular stylesheet link, the first alternate one becomes regular.
                        if (isAlternateStylesheet(text)) {
                            Matcher matcher = ALTERNATE_STYLESHEET_LINK_PATTERN.matcher(text);
                            // Only the matched prefix is replaced: a tag starting <link
                            // rel="alternate stylesheet" becomes <link rel="stylesheet" and keeps
                            // its other attributes.
                            text = matcher.replaceFirst("<link rel=\"stylesheet\"");
                        }

                        // The text is encoded as UTF-8, with every line ending now a single
                        // newline because readStream rebuilt the lines.
                        stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                    }

                    return stream;
                } catch (FileNotFoundException e) {
                    return null;
                }
            }

            @Override
            public long getContentSize(String resource) {
                return EpubBook2.this.getSize(resource);
            }
        };
    }

    
    /**
     * The package document of the selected rendition, read once; null when the container has no
     * rendition or its package cannot be read.
     */
    public PackageMetadata getMetadata() {
        // A failed read leaves metadata null, so the next call tries again; only a successful read
        // is cached.
        if (this.metadata == null) {
            Resource resource = getCurrentResource();
            if (!(resource instanceof EpubBook3)) {
                return null;
            }
            String href = ((EpubBook3) resource).href;
            // The directory part of href, with its trailing slash, is passed as the base:
            // "OEBPS/content.opf" gives "OEBPS/", and a bare file name gives no prefix.
            String base = href.lastIndexOf('/') >= 0 ? href.substring(0, href.lastIndexOf('/') + 1) : "";
            try (InputStream in = this.container.open(href)) {
                this.metadata = new PackageMetadata(in, base);
            } catch (IOException e) {
                return null;
            }
            // A primary direction declared by the package replaces the left-to-right default;
            // without one, readingDirection keeps its value.
            if (this.metadata.getPrimary() != null) {
                this.readingDirection = this.metadata.getPrimary();
            }
        }
        return this.metadata;
    }

    public PageSettings.Layout2 getRenditionLayout() {
        PackageMetadata metadata = getMetadata();
        // Falls back to reflowable when no package metadata can be read.
        return metadata != null ? metadata.getRenditionLayout() : PageSettings.Layout2.REFLOWABLE;
    }

    public PageDirection getReadingDirection() {
        // Changes from its constructor default only through getMetadata or direct assignment of
        // the public field.
        return this.readingDirection;
    }

    
    public PageDisplayMode getPageDisplayMode() {
        return this.pageDisplayMode;
    }

    
    /**
     * With no selection, parses the container if needed and returns the first rootfile's resource,
     * or null when no rootfile was found or creation failed.
     */
    public Resource getCurrentResource() {
        if (this.selectedId != null) {
            return getResourceById(this.selectedId);
        }

        parseContainer();

        if (this.spine.isEmpty()) {
            return null;
        }

        try {
            return this.spine.get(0).getResource();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null id throws here, whereas getCurrentResource treats a null selection as "use the first
     * entry". Rootfiles without an xml:id have a null idref and never match.
     */
    public Resource getResourceById(String id) {
        if (id == null) {
            throw new IllegalArgumentException();
        }

        parseContainer();

        for (SpineItem item: this.spine) {
            if (id.equals(item.idref)) {
                try {
                    return item.getResource();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        return null;
    }

    
    /**
     * Returns 0 with no selection, the list position of the matching rootfile otherwise, and -1
     * when the selected id is not in the list; selecting the second rootfile's id gives 1.
     */
    public int getCurrentIndex() {
        if (this.selectedId == null) {
            return 0;
        }

        parseContainer();

        for (SpineItem item: this.spine) {
            if (item.idref != null &&
                item.idref.equals(this.selectedId)) {
                return this.spine.indexOf(item);
            }
        }

        return -1;
    }

    
    public final Resource createResource(String href) {
        return new EpubBook3(this.container, href);
    }

    
    public final void parseContainer() {
        if (this.spine != null) {
            return;
        }

        // Assigned before parsing so that the handler can append to it and a failed parse is not
        // retried.
        this.spine = new ArrayList<>();

        DefaultHandler2 handler = new DefaultHandler2() {
            @Override
            public void comment(char[] chars, int start, int length)
                    throws SAXException {
                super.comment(chars, start, length);

                String comment = new String(chars, start, length);

                oldConverter = isOldConverterRelease(comment);
            }

            @Override
            public InputSource resolveEntity(String name,
                                             String publicId,
                                             String baseURI,
                                             String systemId)
                    throws SAXException, IOException {
                // External entities are never loaded.
                return new InputSource(new StringReader(""));
            }

            @Override
            public void startElement(String uri,
                                     String localName,
                                     String qName,
                                     Attributes attrs)
                    throws SAXException {
                super.startElement(uri,
                                   localName,
                                   qName,
                                   attrs);

                // Only namespace-aware parsing fills uri and localName, so this filter depends on
                // setNamespaceAware(true) below.
                if (!uri.equals("urn:oasis:names:tc:opendocument:xmlns:container")) {
                    return;
                }

                
                if (!"rootfile".equals(localName)) {
                    return;
                }

                String fullPathAttr = attrs.getValue("full-path");
                String mediaType = attrs.getValue("media-type");

                // Rootfiles without full-path or with another media type are skipped, so the list
                // holds package documents only.
                if (fullPathAttr != null) {
                    if (!"application/oebps-package+xml".equals(mediaType)) {
                        return;
                    }

                    final String XML_DEFAULT_NS = "http://www.w3.org/XML/1998/namespace";

                    // The id comes from the XML namespace, that is xml:id; when it is absent the
                    // idref is null.
                    String id = attrs.getValue(XML_DEFAULT_NS, "id");

                    spine.add(new SpineItem(id, fullPathAttr));
                }
            }
        };

        // Try-with-resources closes the container stream whether parsing succeeds or fails.
        try (InputStream in = openStream("META-INF/container.xml")) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Registering the handler as lexical handler is what delivers comments to comment();
            // without it oldConverter would stay false.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            parser.parse(in, handler);
        } catch (SAXException e) {
            // A malformed container leaves the spine as parsed so far.
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as unrecoverable rather than as a bad
            // book.
            throw new Error(e);
        } catch (IOException e) {
            // A missing or unreadable container leaves the spine as parsed so far.
        }
    }

    /**
     * Decodes with the platform default charset, line by line, adding a newline after each line,
     * so a last line without one gains it. Closing the reader also closes the given stream, and a
     * failure to close is ignored.
     */
    public static String readStream(InputStream stream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream));

        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = in.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        try {
            in.close();
        } catch (IOException e) {
            
        }

        return sb.toString();
    }

    public static boolean isAlternateStylesheet(String text) {
        

        // True only when there is no regular stylesheet link and at least one alternate link; a
        // page with both returns false and is left as it is.
        if (STYLESHEET_LINK_PATTERN.matcher(text).find()) {
            return false;
        }

        return ALTERNATE_STYLESHEET_LINK_PATTERN.matcher(text).find();
    }

    // Converter releases dated 20121122 or earlier count as old.
    public static boolean isOldConverterRelease(String comment) {
        // The comment must be a space, "Converter: release_", eight digits not starting with zero,
        // another space, then anything.
        if (comment.matches(" Converter: release_[1-9][0-9]{7} .*")) {
            // The fixed prefix before the digits is 20 characters long, so characters 20 to 27 are
            // exactly the eight digits.
            int date = Integer.parseInt(comment.substring(20, 28));

            if (date <= 20121122) {
                return true;
            }
        }

        return false;
    }

    
    /**
     * A non-static inner class, so getResource can call the book's createResource; there is one
     * entry per package rootfile.
     */
    public final class SpineItem {
        public final String idref;
        public final String href;

        public Resource resource;

        public SpineItem(String idref,
                  String href) {
            this.idref = idref;
            this.href = href;
        }

        /**
         * Creates the resource on the first call and returns the same instance afterwards.
         */
        public Resource getResource() throws IOException {
            if (this.resource == null) {
                this.resource = createResource(this.href);
            }
            return this.resource;
        }
    }
}
