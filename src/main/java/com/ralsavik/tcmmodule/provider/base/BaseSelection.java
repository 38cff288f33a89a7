package com.ralsavik.tcmmodule.provider.base;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for query selections.
 *
 * @param <T> Concrete implementation of subclass
 */
public abstract class BaseSelection<T extends BaseSelection<?>> {
    /**
     * Each ? appended to selection has exactly one entry in selectionArgs, in the same order.
     * Every where method keeps the two in step.
     */
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>(5);
    private final StringBuilder sortOrder = new StringBuilder();
    private Boolean distinct;
    private String groupBy;
    private String having;
    private Integer limit;

    protected abstract Uri getContentUri();

    /**
     * Matches rows whose column equals any of the given values.
     */
    protected void whereIn(String column, Object[] values) {
        // The column and its placeholders are appended directly, so a preceding condition needs
        // and() or or() in between.
        selection.append(column);

        // A null array, or a single null element, matches with IS NULL and binds no argument.
        if (values == null) {
            selection.append(" IS NULL");
        } else if (values.length > 1) {
            selection.append(" IN (");

            for (int i = 0; i < values.length; i++) {
                selection.append("?");

                if (i < values.length - 1) {
                    selection.append(",");
                }

                selectionArgs.add(toSqlValue(values[i]));
            }

            selection.append(")");
        } else if (values[0] == null) {
            selection.append(" IS NULL");
        } else {
            selection.append("=?");
            selectionArgs.add(toSqlValue(values[0]));
        }
    }

    /**
     * Matches rows whose column equals none of the given values.
     */
    protected void whereNotIn(String column, Object[] values) {
        selection.append(column);

        // Mirror of whereIn: null gives IS NOT NULL, several values give NOT IN, and one value
        // gives <>?.
        if (values == null) {
            selection.append(" IS NOT NULL");
        } else if (values.length > 1) {
            selection.append(" NOT IN (");

            for (int i = 0; i < values.length; i++) {
                selection.append("?");

                if (i < values.length - 1) {
                    selection.append(",");
                }

                selectionArgs.add(toSqlValue(values[i]));
            }

            selection.append(")");
        } else if (values[0] == null) {
            selection.append(" IS NOT NULL");
        } else {
            selection.append("<>?");
            selectionArgs.add(toSqlValue(values[0]));
        }
    }

    /**
     * Matches rows that have columns greater than the given value.
     */
    protected void whereGreaterThan(String column, Object value) {
        selection.append(column);
        selection.append(">?");
        selectionArgs.add(toSqlValue(value));
    }

    /**
     * Matches rows that have columns greater than or equal to the given value.
     */
    protected void whereGreaterOrEqual(String column, Object value) {
        selection.append(column);
        selection.append(">=?");
        selectionArgs.add(toSqlValue(value));
    }

    /**
     * Matches rows that have columns less than the given value.
     */
    protected void whereLessThan(String column, Object value) {
        selection.append(column);
        selection.append("<?");
        selectionArgs.add(toSqlValue(value));
    }

    /**
     * Matches rows that have columns less than or equal to the given value.
     */
    protected void whereLessOrEqual(String column, Object value) {
        selection.append(column);
        selection.append("<=?");
        selectionArgs.add(toSqlValue(value));
    }

    @SuppressWarnings("unchecked")
    private String toSqlValue(Object input) {
        // Converts a bound value to the string the resolver receives. A Date becomes epoch
        // milliseconds, a Boolean becomes 1 or 0, an Enum becomes its ordinal, and anything else
        // goes through String.valueOf. For example, an enum's third constant binds "2".
        final String result;

        if (input instanceof Date) {
            result = String.valueOf(((Date) input).getTime());
        } else if (input instanceof Boolean) {
            result = ((Boolean) input) ? "1" : "0";
        } else if (input instanceof Enum) {
            result = String.valueOf(((Enum<?>) input).ordinal());
        } else {
            result = String.valueOf(input);
        }

        return result;
    }

    /**
     * Group rows to combine and then apply an SQL AND clause.
     */
    public T and() {
        // Conditions are joined in call order with no grouping parentheses, so SQL precedence
        // applies and AND binds tighter than OR.
        selection.append(" AND ");
        return (T) this;
    }

    /**
     * Group rows to combine and then apply an SQL OR clause.
     */
    public T or() {
        selection.append(" OR ");
        return (T) this;
    }

    /**
     * Boxes each primitive so whereIn can bind it. The result keeps the same length and order.
     */
    protected Object[] toObjectArray(int... values) {
        Object[] results = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            results[i] = values[i];
        }

        return results;
    }

    protected Object[] toObjectArray(long... values) {
        Object[] results = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            results[i] = values[i];
        }

        return results;
    }

    /**
     * Wraps one Boolean. A null value yields a one-element array, which whereIn turns into IS
     * NULL.
     */
    protected Object[] wrap(Boolean value) {
        return new Object[]{value};
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        final String[] res;
        final int size = selectionArgs.size();
        // Returns null rather than an empty array when nothing was bound.
        if (size == 0) {
            res = null;
        } else {
            res = selectionArgs.toArray(new String[size]);
        }

        return res;
    }

    public String getSortOrder() {
        // Null when no ordering was added.
        return sortOrder.length() > 0 ? sortOrder.toString() : null;
    }

    public Uri buildUri() {
        // Each modifier is appended to the URI only when set. With none set, the plain content URI
        // is returned.
        Uri baseUri = getContentUri();
        if (distinct != null) {
            baseUri = BaseContentProvider.appendDistinct(baseUri, distinct);
        }
        if (groupBy != null) {
            baseUri = BaseContentProvider.appendGroupBy(baseUri, groupBy);
        }
        if (having != null) {
            baseUri = BaseContentProvider.appendHaving(baseUri, having);
        }
        if (limit != null) {
            baseUri = BaseContentProvider.appendLimit(baseUri, String.valueOf(limit));
        }

        return baseUri;
    }

    /**
     * Delete the selected rows.
     *
     * @param contentResolver The content resolver to query.
     * @return The number of rows deleted.
     */
    public int delete(ContentResolver contentResolver) {
        return contentResolver.delete(buildUri(), getSelection(), getSelectionArgs());
    }

    /**
     * Delete the selected rows.
     *
     * @return The number of rows deleted.
     */
    public int delete(Context context) {
        return context.getContentResolver().delete(buildUri(), getSelection(), getSelectionArgs());
    }

    /**
     * Only stored here; it reaches the query through buildUri.
     */
    public T limit(int n) {
        limit = n;
        return (T) this;
    }

    /**
     * Specify sort order.
     */
    public T orderBy(String order, boolean desc) {
        // Repeated orderBy calls are joined with commas in call order. For example, orderBy("a",
        // true) then orderBy("b") gives "a DESC,b".
        if (sortOrder.length() > 0) {
            sortOrder.append(",");
        }

        sortOrder.append(order);

        if (desc) {
            sortOrder.append(" DESC");
        }

        return (T) this;
    }

    public T orderBy(String s) {
        return orderBy(s, false);
    }
}
