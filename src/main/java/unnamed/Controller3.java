/*
 * Contract for something that can be toggled active or stopped.
 */
package unnamed;

public interface Controller3{
    void setActive(boolean active);
    void stop();
}
