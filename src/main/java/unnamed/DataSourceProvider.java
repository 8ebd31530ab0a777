/*
 * Single-method interface that supplies a SourceData object on request.
 */
package unnamed;

public interface DataSourceProvider {
    SourceData getDataSource();
}
