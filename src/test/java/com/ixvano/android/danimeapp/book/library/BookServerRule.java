package com.ixvano.android.danimeapp.book.library;

import com.ixvano.android.danimeapp.AccessPoint;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import bookserver.BookApiServer;

/** Book tests' class rule: a book API server started for the class, filled with its data, and the app pointed at it. */
public class BookServerRule extends BookApiServer implements TestRule {
    /** The class's volumes and content, put in once the server has started. */
    public interface Data {
        void fill(BookApiServer server) throws Exception;
    }

    private final Data data;

    public BookServerRule(Data data) {
        this.data = data;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    System.setProperty(AccessPoint.SERVER_PROPERTY, start());
                    data.fill(BookServerRule.this);
                    base.evaluate();
                } finally {
                    stop();
                    System.clearProperty(AccessPoint.SERVER_PROPERTY);
                }
            }
        };
    }

    /** A comic's configuration_pack.json: one jpeg content "a" of the given page count. */
    public static byte[] comicPack(int pageCount) {
        return ("{\"configuration\":{\"contents\":[{\"file\":\"a\",\"type\":\"jpeg\"}]},"
                + "\"a\":{\"FileLinkInfo\":{\"PageCount\":" + pageCount + "},\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":0,"
                + "\"DeviceOrientation\":0,\"RenditionSpread\":0,\"AccessOrientation\":0,\"AccessScroll\":0}}}").getBytes();
    }
}
