package app.settings2;

import java.util.List;

/**
 * The settings table of MenuItem rows.
 */
public interface SettingDataSource {
    boolean deleteById(int id);

    boolean updateById(int id, MenuItem item);

    List<MenuItem> listByType(int type);

    MenuItem getById(int id);

    List<MenuItem> listAll();

    MenuItem findByContent(String content, int type);

    boolean saveAll(List<MenuItem> items);

    int insertOne(MenuItem item);
}
