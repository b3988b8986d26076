package ixrilix.ebuff.com.ixrilix.data;

/**
 * One note: its id in the notes table, its unique title and its HTML content.
 */
public class Note {
    private String id;
    private String title;
    private String content;

    public Note() {
    }

    public Note(String title) {
        this.title = title;
    }

    public Note(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
