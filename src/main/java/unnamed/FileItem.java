/*
 * Holds one immutable row of a folder listing, with a name, a data line, a date, a path and an
 * image name, all set once in the constructor. Rows sort by name without regard to case, so
 * "Android", "empty" and "Music" come out in that order.
 */
package unnamed;

/**
 * One row of a folder listing. The image name tells the rows apart and picks their drawable.
 */
public class FileItem implements Comparable<FileItem> {
    private final String name;
    private final String data;
    private final String date;
    private final String path;
    private final String image;

    public FileItem(final String name, final String data, final String date, final String path, final String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getName, because the title of a row is its name.
     */
    public String getTitle() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the same value as getImage; the tests read image names such as directory_icon1,
     * arrow or select_button through this method.
     */
    public String getIcon() {
        return image;
    }

    @Override
    public int compareTo(final FileItem other) {
        // toLowerCase uses the default locale. A null name in either row throws
        // NullPointerException.
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
