package unnamed;

/**
 * Implementations report their data source and whether the activity is still active.
 */
public interface ActivityHandle
{
    public ChildHandle getDataSource() ;

    /**
     * @return whether the activity is active.
     */
    public boolean isActive();
}
