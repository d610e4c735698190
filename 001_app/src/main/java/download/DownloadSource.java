/*
 * Declares a store that acts on one download and lists all downloads.
 */
package download;

import java.util.List;

import model.SettingDataSource;

public interface DownloadSource {
    boolean exists(SettingDataSource download);

    List list();
}
