/*
 * Holds one row of string columns in insertion order, keeping repeated column names as suffixed
 * keys instead of overwriting, so values can also be read by position.
 */
package com.ixdavex.commons.aider.sql;

import java.util.LinkedHashMap;

public class DataRow extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    // Duplicate keys are stored under key_0, key_1, ... instead of replacing the existing value.
    @Override
    public String put(String key, String value) {
        int i = 0;
        String _key = key;
        // Each clash tries the next suffix, so putting "id" three times stores "id", "id_0",
        // "id_1".
        while (containsKey(_key)) {
            _key = key + "_" + i++;
        }
        return super.put(_key, value);
    }

    protected void setValue(int index, String key, String value) {
        put(key, value);
    }

    protected String getAt(int index) {
        // Positions follow insertion order, and an index at or past the size returns null.
        if (values().size() > index)
            return (String) values().toArray()[index];

        return null;
    }

}
