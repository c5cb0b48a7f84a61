/*
 * Holds one locale per thread. Each thread starts with the locale given at construction, or the
 * JVM default for the no-argument constructor, and may replace it with set.
 */
package ca.ralvivio.readhl7.tools;

import java.util.Locale;

/**
 * Permet une gestion par thread de la locale courrante.
 * @see LocaleSource 
 */
public class PerThreadLocaleStrategy implements LocaleSource {
    private ThreadLocal<Locale> locale;
    private final Locale _default;

    public PerThreadLocaleStrategy() {
        this(Locale.getDefault());
    }
    public PerThreadLocaleStrategy(Locale locale) {
        super();
        if (locale == null) {
            throw new IllegalArgumentException("locale is null");
        }
        this._default = locale;
        
        // initialValue supplies the default the first time a thread calls get, and again after
        // remove.
        this.locale = new ThreadLocal<Locale>() {
            @Override
            protected Locale initialValue() {
                return _default;
            }
        };
    }
    
    @Override
    public Locale get() {
        return this.locale.get();
    }

    @Override
    public void set(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException();
        }
        this.locale.set(locale);
    }

    @Override
    public void reset() {
        // Dropping this thread's value makes its next get return the default again.
        locale.remove();
    }

    
}
