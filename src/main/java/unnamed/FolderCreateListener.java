package unnamed;

/**
 * Implemented by the folder choosers: makes a folder of the given name in the current folder.
 */
public interface FolderCreateListener {
    void onCreateFolder(String name);
}
