/*
 * Builds a list of strings and joins them with a fixed separator in toString. Each add goes
 * through evaluate, which drops null or blank values unless allowBlank is set. It then goes
 * through internAdd, which applies the prefix, suffix, trim and duplicate rules, in that order,
 * before storing. These settings are read at add time, so changing them affects only later
 * additions. Items passed to a constructor are stored under the defaults: blanks dropped, no trim,
 * no duplicate check and no affixes.
 */
package ca.ralvivio.readhl7.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JoinList {
    private final ArrayList<String> list;
    private final String sep;
    /**
     * Cached length of the joined text, used as the builder capacity in toString; -1 means it must
     * be recomputed.
     */
    private int sizeHint;
    private boolean noDuplicate;
    private boolean trim;
    private boolean allowBlank;
    
    private String prefix;
    private String suffix;
    
    public JoinList(String sep, Collection<?> c) {
        this(sep, c == null ? 0 : c.size());
        if (c != null) {
            for (Object e: c) {
                genericAdd(e);
            }
        }
    }

    public JoinList(String sep, int[] c) {
        this(sep, c == null ? 0 : c.length);
        if (c != null) {
            // Each int is boxed and added through its decimal string.
            for (Object e: c) {
                genericAdd(e);
            }
        }
    }

    public JoinList(String sep, Object... items) {
        this(sep, items.length);
        addArray(items);
    }

    public JoinList(String sep) {
        super();
        if (sep == null) {
            throw new NullPointerException("sep");
        }
        this.sep = sep;
        list = new ArrayList<>();
        sizeHint = -1;
    }
    
    public JoinList(String sep, int size) {
        super();
        if (sep == null) {
            throw new NullPointerException("sep");
        }
        this.sep = sep;
        list = new ArrayList<>(size);
        sizeHint = -1;
    }

    public JoinList setNoDuplicate(boolean b) {
        this.noDuplicate = b;
        return this;
    }

    public JoinList setTrim(boolean b) {
        this.trim = b;
        return this;
    }
    
    private boolean evaluate(String s) {
        // Duplicates are checked in internAdd, against the value as it is stored.
        if (!allowBlank && StringUtils.isBlank(s) ) {
            return false;
        }
        return true;
    }
    
    public JoinList addUpperCase(String s) {
        if (s != null) {
            add(s.toUpperCase());
        }
        return this;
    }

    
    public JoinList add(JoinList list) {
        if (list != null) {
            for (String s: list.iterable()) {
                add(s);
            }
        }
        return this;
    }
    
    /**
     * With noDuplicate set only the first copy is kept; an n of zero or less adds nothing.
     */
    public JoinList addNTimes(String s, int n) {
        for (int i = 0; i < n; i++) {
            add(s);
        }
        return this;
    }
    public JoinList add(int s) {
        return add(String.valueOf(s));
    }

    public JoinList addAll(Collection<String> c) {
        for (String s: c) {
            add(s);
        }
        return this;
    }

    public JoinList add(String s) {
        if (evaluate(s)) {
            internAdd(s);
        }
        return this;
    }
    
    /**
     * The prefix argument is joined before the prefix field is applied, so setPrefix("<") followed
     * by add("a=", "1") stores "<a=1".
     */
    public JoinList add(String prefix, String s) {
        // Only s is checked for blanks, so a blank s is dropped even with a non-blank prefix.
        if (evaluate(s)) {
            internAdd(prefix + s);
        }
        return this;
    }
    
    public JoinList add(Class<?> c) {
        if (c != null) {
            return add(c.getSimpleName());
        }
        return this;
    }
    
    public JoinList addArray(Object...items) {
        for(Object i : items) {
            genericAdd(i);
        }
        return this;
    }

    public JoinList addArray2(Object[] items) {
        for(Object i : items) {
            genericAdd(i);
        }
        return this;
    }

    /**
     * A Class goes through getSimpleName and any other non-string through toString. Null reaches
     * add(String) as null, where it is dropped unless blanks are allowed.
     */
    private void genericAdd(Object object) {
        
        if (object instanceof String) {
            add((String) object);
        }else if (object instanceof Class) {
            add((Class)object);
        }else {
            add(object == null ? null : object.toString());
        }
    }

    private boolean internAdd(String s) {
        // Any stored change invalidates the cached length.
        sizeHint = -1;
        if (prefix != null) {
            s = prefix + s;
        }
        if (suffix != null) {
            s = s + suffix;
        }
        // Trimming comes after the affixes, so whitespace at the outer ends of a prefix or suffix
        // is removed too.
        if (trim && s != null) {
            s = s.trim();
        }
        // The check compares the final stored form, so " a" and "a" count as the same value when
        // trim is on.
        if (noDuplicate && list.contains(s)) {
            return false;
        }
        return list.add(s);
    }
    
    public int size() {
        return list.size();
    }
    
    @Override
    public String toString() {
        computeSizeHint();
        StringBuilder builder = new StringBuilder(sizeHint);
        for(Iterator<String> iterator = list.iterator();iterator.hasNext(); ) {
            String next = iterator.next();
            // A null element is stored only with allowBlank set and no prefix or suffix; it
            // renders as an empty string.
            builder.append(next == null ? "" : next);
            if (iterator.hasNext()) {
                builder.append(sep);
            }
        }
        return builder.toString();
    }

    private void computeSizeHint() {
        if (sizeHint == -1) {
            // With separator "," and items "a" and "bc": 1×2 = 2, minus one gives 1, plus 1 and 2
            // gives 4, the length of "a,bc". An empty list or empty separator gives 0, and nothing
            // is subtracted.
            sizeHint = this.sep.length() * list.size();
            if (sizeHint != 0) {//On enleve le dernier separateur
                --sizeHint;
            }
            for(String s : list) {
                if (s != null) {
                    sizeHint += s.length();
                }
            }
        }
    }

    public boolean isAllowBlank() {
        return allowBlank;
    }

    public void setAllowBlank(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }

    public String getPrefix() {
        return prefix;
    }

    public JoinList setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String getSuffix() {
        return suffix;
    }

    public JoinList setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public List<String> toList() {
        // This is a shallow copy, so later adds do not show in the returned list.
        return (List<String>) list.clone();
    }

    /**
     * Returns the backing list itself, so it reflects later additions.
     */
    public Iterable<String> iterable() {
        return list;
    }
    
    
}
