package librarymanager;

import librarymanager.data.Library;

/**
 * Callback that SourcesProcessor.forEachLibrary hands each library to.
 */
public interface Exec {

    void execute(Library library);
}
