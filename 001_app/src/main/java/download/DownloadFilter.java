/*
 * Declares removal, listing and keyword search of SettingDataSource download entries.
 */
package download;

import java.util.List;

import model.SettingDataSource;

public interface DownloadFilter {

    boolean remove(SettingDataSource download);

    List list(boolean bool);

    List search(String str);
}
