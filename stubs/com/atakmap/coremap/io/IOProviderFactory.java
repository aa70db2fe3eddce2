// Stand-in for the host: its file-system facade, handing every call on to java.io.File.
package com.atakmap.coremap.io;

import java.io.File;

/**
 * Static file operations of the host, done directly on the local file system.
 */
public final class IOProviderFactory {

    private IOProviderFactory() {
    }

    /** Same as {@link File#exists()}. */
    public static boolean exists(File file) {
        return file.exists();
    }

    /** Same as {@link File#mkdir()}: creates one directory level. */
    public static boolean mkdir(File file) {
        return file.mkdir();
    }
}
