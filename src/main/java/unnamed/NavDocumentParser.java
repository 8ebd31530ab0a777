package unnamed;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** OPS navigation document SAX parser. */
public class NavDocumentParser {
  /** SAX handler that collects nav items. */
  public static final class NavHandler extends DefaultHandler {
    /** Collects text. */
    public final SectionBuilder textBuffer = new SectionBuilder();

    /** Collects link data for {@link #textBuffer}. */
    public final TextBuilder linkBuilder = new TextBuilder();

    /** Tracks if we are inside a hidden element. */
    public final HiddenElementFilter hiddenFilter = new HiddenElementFilter();

    /** Whether we are inside a {@code nav} element. */
    public boolean inNav = false;

    /** Whether we are inside a {@code hN} element. */
    public boolean inHeading = false;

    /** The depth of nested {@code ol} elements we are inside. */
    public int listDepth = 0;

    /** The depth of nested {@code rp} elements. */
    public int rubyParenDepth = 0;

    /** The depth of nested {@code rt} elements. */
    public int rubyTextDepth = 0;

    /** The depth of nested {@code a} elements. */
    public int linkDepth = 0;

    /** Resolves nav relative URIs. */
    public final UriResolver resolver;

    /** Nav items. */
    public final List navItems;

    /**
     * The handler appends one NavItem to navItems per closed nav element.
     */
    public NavHandler(UriResolver resolver, List navItems) {
      this.resolver = resolver;
      this.navItems = navItems;
    }

    public final void endHeading() {
      inHeading = false;
    }

    public final void endLink() {
      // A stray end tag at depth 0 is ignored, so the depth never goes negative.
      if (linkDepth <= 0) {
        return;
      }
      --linkDepth;
      // Only the outermost link's end builds an item; nested links merge into it.
      if (linkDepth != 0) {
        return;
      }

      final Item item = linkBuilder.build();
      textBuffer.addItem(item);
    }

    public final void endNav() {
      if (!inNav) {
        return;
      }
      inNav = false;

      final NavList item = textBuffer.build();
      navItems.add(item);
    }

    public final void endRubyParen() {
      if (rubyParenDepth > 0) {
        --rubyParenDepth;
      }
    }

    public final void endRubyText() {
      if (rubyTextDepth > 0) {
        --rubyTextDepth;
      }
    }

    public final void endList() {
      --listDepth;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // Ruby annotation text is dropped so it does not end up in titles.
      if (rubyParenDepth > 0 || rubyTextDepth > 0) {
        // discard ruby markup text
        return;
      }
      // Text outside a heading and outside any link is ignored.
      if (inHeading) {
        textBuffer.appendChars(ch, start, length);
      } else if (linkDepth > 0) {
        linkBuilder.appendChars(ch, start, length);
      }
    }

    /** The element end tag action. */
    @Override
    public void endElement(String uri, String localName, String qName) {
      // The hidden filter sees every element, whatever its namespace, so its depth stays balanced.
      hiddenFilter.endElement(uri, localName, qName);
      // Only XHTML elements count; this needs the namespace-aware parser set up in the
      // constructor.
      if (uri.contentEquals("http://www.w3.org/1999/xhtml")) {
        if (isHeadingTag(localName)) {
          endHeading();
        } else if (localName.contentEquals("a")) {
          endLink();
        } else if (localName.contentEquals("nav")) {
          endNav();
        } else if (localName.contentEquals("ol")) {
          endList();
        } else if (localName.contentEquals("rp")) {
          endRubyParen();
        } else if (localName.contentEquals("rt")) {
          endRubyText();
        } else if (localName.contentEquals("span")) {
          endLink();
        }
      }
    }

    public final void startHeading(Attributes attrs) {
      if (!inNav) {
        return;
      }
      inHeading = true;

      // Separate nav items by newlines.
      textBuffer.append("\n");
    }

    public final void startImage(Attributes attrs) {
      // Images add their alt text along the same route as character data.
      final String alt = attrs.getValue("alt");
      if (alt == null) {
        return;
      }

      if (rubyParenDepth > 0 || rubyTextDepth > 0) {
        // discard ruby markup text
        return;
      }

      if (inHeading) {
        textBuffer.append(alt);
      } else if (linkDepth > 0) {
        linkBuilder.append(alt);
      }
    }

    public final void startLink(Attributes attrs) {
      if (!inNav) {
        return;
      }
      // Post-increment: currentDepth is the depth before this element, so 0 means the outermost
      // link.
      final int currentDepth = linkDepth++;
      if (currentDepth > 0) {
        // nested link: only take its href when the outer one had none
        if (!linkBuilder.hasBaseUri()) {
          linkBuilder.setBaseUri(
              resolveUri(
                  attrs.getValue("href")));
        }
        return;
      }

      // The builder is reset only for an outermost link, so nested links keep adding to it.
      linkBuilder.reset();

      String[] tags = splitTypes(attrs.getValue("http://www.idpf.org/2007/ops", "type"));
      linkBuilder.setTagNames(tags);

      linkBuilder.setBaseUri(
          resolveUri(
              attrs.getValue("href")));

      // An offset of list depth minus one, floored at 0: a link in a top-level ol gets 0, in an ol
      // nested once gets 1, and outside any ol also 0.
      linkBuilder.setOffset(Math.max(listDepth - 1, 0));
      // Whitespace trimming is switched on for links that start inside a hidden element.
      linkBuilder.setTrimWhitespace(hiddenFilter.isHidden());
    }

    public final void startNav(Attributes attrs) {
      // Starting a nav discards any state left over from an earlier nav.
      inNav = true;
      inHeading = false;
      listDepth = 0;
      linkDepth = 0;

      textBuffer.reset();

      String[] types = splitTypes(attrs.getValue("http://www.idpf.org/2007/ops", "type"));
      textBuffer.setTypes(types);
    }

    public final void startList(Attributes attrs) {
      if (!inNav) {
        return;
      }
      ++listDepth;
    }

    public final void startRubyParen(Attributes attrs) {
      if (!inNav) {
        return;
      }
      ++rubyParenDepth;
    }

    public final void startRubyText(Attributes attrs) {
      if (!inNav) {
        return;
      }
      ++rubyTextDepth;
    }

    /**
     * Resolves a URI reference.
     *
     * @param uriRef URI reference as written in the resource markup
     * @return the resolved URI, the empty URI when it cannot be resolved, or null for a null
     *     reference
     */
    public final URI resolveUri(String uriRef) {
      if (uriRef == null) {
        return null;
      }

      // An unresolvable reference gives the empty URI, which keeps it apart from a missing href,
      // which gives null.
      final URI key = resolver.resolve(uriRef, null);
      if (key == null) {
        return emptyUri();
      }
      return key;
    }

    /** The element start tag action. */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
      hiddenFilter.startElement(uri, localName, qName, attrs);
      if (uri.contentEquals("http://www.w3.org/1999/xhtml")) {
        if (isHeadingTag(localName)) {
          startHeading(attrs);
        } else if (localName.contentEquals("a")) {
          startLink(attrs);
        } else if (localName.contentEquals("img")) {
          startImage(attrs);
        } else if (localName.contentEquals("nav")) {
          startNav(attrs);
        } else if (localName.contentEquals("ol")) {
          startList(attrs);
        } else if (localName.contentEquals("rp")) {
          startRubyParen(attrs);
        } else if (localName.contentEquals("rt")) {
          startRubyText(attrs);
        } else if (localName.contentEquals("span")) {
          startLink(attrs);
        }
      }
    }
  }

  /** SAX document filter that tracks hidden elements. */
  public static final class HiddenElementFilter extends DefaultHandler {
    /** Whether we are inside a hidden element. */
    public boolean hidden = false;

    /**
     * The nesting depth of elements within the hidden element, counting the hidden element itself.
     */
    public int depth = 0;

    /** Constructs a hidden element filter. */
    public HiddenElementFilter() {
    }

    /**
     * @return whether the parser is currently inside a hidden element
     */
    public boolean isHidden() {
      return hidden;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (!hidden) {
        return;
      }

      // The depth counts the hidden element itself, so it reaches 0 exactly at that element's end
      // tag.
      --depth;
      if (depth == 0) {
        hidden = false;
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
      if (hidden) {
        ++depth;
      } else if (attrs.getValue("hidden") != null) {
        hidden = true;
        depth = 1;
      }
    }
  }

  public static boolean isHeadingLevel(String s) {
    // Only "h1" to "h6" match; "H1", "h7" and "h10" do not.
    return s.length() == 2 && s.charAt(0) == 'h' && '1' <= s.charAt(1) && s.charAt(1) <= '6';
  }

  /** Matches collapsable whitespace characters. */
  public static final Pattern WHITESPACE = Pattern.compile("\\s+");

  public final SAXParser parser;

  /** Constructs a nav document parser. Create once, and reuse multiple times. */
  public NavDocumentParser() throws SAXException {
    final SAXParserFactory fac = SAXParserFactory.newInstance();
    fac.setNamespaceAware(true);
    try {
      // Keep external entities from being resolved where the parser supports it.
      fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
      fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXException e) {
      // The parser does not support these features.
    }
    try {
      parser = fac.newSAXParser();
    } catch (ParserConfigurationException e) {
      // A parser that cannot be built is treated as unrecoverable, not as a checked failure.
      throw new AssertionError(e);
    }
  }

  public static final URI EMPTY_URI = URI.create("");

  /** Returns the empty URI. */
  public static URI emptyUri() {
    return EMPTY_URI;
  }

  /** Determines if the given tag is a heading. */
  public static boolean isHeadingTag(String localName) {
    return isHeadingLevel(localName);
  }

  /** Splits a string into whitespace separated tokens. */
  public static String[] splitTypes(String types) {
    return splitWhitespace(types);
  }

  /** Splits a string into whitespace separated tokens. */
  public static String[] splitWhitespace(String s) {
    if (s == null) {
      return null;
    }
    // Trimming first avoids an empty leading token: " a  b " splits to ["a", "b"], while an empty
    // or blank string gives one empty token.
    return WHITESPACE.split(s.trim());
  }

  /**
   * Parses the navigation document resolving target URIs with the given resolver.
   *
   * @param resolver Resolves nav relative URIs.
   * @param navSrc Navigation document XML source.
   * @return Immutable list of parsed nav items.
   * @throws IOException Error reading input.
   * @throws SAXException Document is not parseable.
   */
  public List parse(UriResolver resolver, InputSource navSrc)
      throws IOException, SAXException {
    final ArrayList navItems = new ArrayList();
    final NavHandler navHandler = new NavHandler(resolver, navItems);
    // The shared parser is used here with no synchronization, so parse calls are not meant to
    // overlap.
    parser.parse(navSrc, navHandler);

    // make sure the returned list is actually immutable.
    return Collections.unmodifiableList(navItems);
  }
}
