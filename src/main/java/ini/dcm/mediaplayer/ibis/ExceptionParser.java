/*
 * Turns any throwable into a ParsedException, holding a type, category, error code and cause, by
 * trying each registered Parser in order and then falling back to generic JDK exception types.
 * After one level is parsed, it recurses into the cause chain and keeps the deeper result when
 * that result has a higher type, unless the current type is already 3. The parser list is shared
 * static state guarded by one lock.
 */
package ini.dcm.mediaplayer.ibis;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public abstract class ExceptionParser {
    private static final Object lock = new Object();

    private static ArrayList<Parser> parsers = new ArrayList<>();

    /**
     * Skips a parser that is already registered by identity, so registering the same instance
     * twice keeps one entry.
     */
    public static void addParser(Parser parser) {
        synchronized (lock) {
            for (Parser p : parsers) {
                if (p == parser)
                    return;
            }
            parsers.add(parser);
        }
    }

    public static ParsedException parse(Throwable t) {

        int type = 0;
        int category = 1;
        int errorCode = Integer.MIN_VALUE;
        Throwable cause = t;

        try {
            synchronized (lock) {
                ParsedException result = null;
                for (Parser parser : parsers) {
                    // The first parser that returns non-null wins, so registration order sets
                    // priority.
                    if ((result = parser.parse(t)) != null)
                        break;
                }

                if (result != null) {
                    type = result.type;
                    category = result.category;
                    errorCode = result.errorCode;
                    cause = result.cause;
                } else {
                    // Rethrowing sends unrecognised throwables to the generic catches below;
                    // MalformedURLException and UnknownHostException must come before IOException,
                    // which they extend.
                    throw t;
                }
            }
        } catch (MalformedURLException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_MALFORMED
            errorCode = -1007;
            type = 2;
        } catch (UnknownHostException e) {
            errorCode = -1002;
            type = 2;
        } catch (IOException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_IO
            errorCode = -1004;
            type = 1;
        } catch (IllegalStateException e) {
            errorCode = -38;
            type = 1;
        } catch (IndexOutOfBoundsException e) {
            errorCode = -100874;
            type = 2;
        } catch (RuntimeException e) {
            // keeps the default values
        } catch (Throwable t1) {
            MediaLog.debug("ExceptionParser", "unregistered exception: " + t1.toString());
        }

        ParsedException parsed = new ParsedException(type,
                category,
                errorCode,
                cause);

        // get more detail
        if (parsed.type != 3 && cause.getCause() != null) {
            // The recursion runs outside the lock and replaces the result only on a strictly
            // higher type. For example, a type 0 ExoPlaybackException whose cause parses to type 3
            // yields the cause's result.
            ParsedException causeParsed = parse(cause.getCause());
            if (parsed.type < causeParsed.type) {
                // better to use the child exception
                parsed = causeParsed;
            }
        }
        return parsed;
    }

    public interface Parser {
        ParsedException parse(Throwable e);
    }

    public static class ParsedException {
        /** Higher values take precedence; 3 ends the search through the causes. */
        public final int type;
        public final int category;
        public final int errorCode;
        public final Throwable cause;

        public ParsedException(int type,
                               int category,
                               int errorCode,
                               Throwable cause) {
            this.type = type;
            this.category = category;
            this.errorCode = errorCode;
            this.cause = cause;
        }
    }
}
