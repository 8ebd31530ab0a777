/*
 * A mutable holder for a status code, title, name and description, each with a plain getter and
 * setter. status starts at 0 and the strings start as null.
 */
package unnamed;

public class ResultRecord implements Response{
    public String description;
    public String name;
    public String title;
    public int status;

    /**
     * No range check; any int is stored.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
