// Stand-in for the Google Drive Android API's Filters: builds filters that the stand-in
// DriveResourceClient evaluates over the stored files. Nothing in an app folder is shared, so
// sharedWithMe matches nothing.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                Object actual = field.valueOf(metadata);
                return actual == null ? value == null : actual.equals(value);
            }
        };
    }

    /** Case-sensitive substring match. */
    public static Filter contains(final SearchableField<String> field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                Object actual = field.valueOf(metadata);
                return actual != null && value != null && ((String) actual).contains(value);
            }
        };
    }

    /**
     * With no filters this matches every file, while the real method takes a first filter and so
     * cannot be called empty.
     */
    public static Filter and(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : filters) {
                    if (!filter.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * With no filters this matches no file, while the real method takes a first filter and so
     * cannot be called empty.
     */
    public static Filter or(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : filters) {
                    if (filter.matches(metadata)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static Filter not(final Filter filter) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return !filter.matches(metadata);
            }
        };
    }

    public static Filter sharedWithMe() {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return false;
            }
        };
    }
}
