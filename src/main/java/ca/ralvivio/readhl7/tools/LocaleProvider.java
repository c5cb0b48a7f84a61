package ca.ralvivio.readhl7.tools;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Permet une gestion facile des locales
 */
public final class LocaleProvider {
    /**
     * Any LocaleSource can be plugged in; by default each thread keeps its own locale, starting
     * from the JVM default.
     */
    private static final Logger logger = Logger.getLogger(LocaleProvider.class.getName());
    
    public static final Locale FRENCH = Locale.FRENCH;
    public static final Locale ENGLISH = Locale.ENGLISH;
    public static final Locale SPANISH = new Locale("es");
    
    /**
     * Not instanciable
     */
    private LocaleProvider() {
        throw new UnsupportedOperationException();
    }
    private static LocaleSource localeSource = new PerThreadLocaleStrategy();

    /**
     * Permet de définir la stratégie de gestion de la locale
     * 
     * @param source la stratégie de gestion de la locale
     */
    public static synchronized void setLocaleSource(LocaleSource source) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        // The source is replaced under a lock, but getLocale reads it without one, so other
        // threads may keep seeing the old source for a while.
        localeSource = source;
    }
    
    /**
     * Retourne la locale courante
     * 
     * @return la locale courante
     */
    public static Locale getLocale() {
        return localeSource.get();
    }
    
    
    /**
     * Modifie la locale courrante.
     * Cette méthode s'assure qu'elle contient une valeur valide.
     * 
     * @param locale la locale à utiliser
     */
    public static void setLocale(Locale locale) {
        // Only French, English and Spanish are accepted, any country included; any other locale,
        // and null, falls back to French.
        if (!isSupported(locale)) {
            logger.log(Level.WARNING, "locale " + locale + " is not supported. Use default french locale");
            locale = Locale.FRENCH;
        }
        localeSource.set(locale);
    }
    /**
     * Modification de la locale à partir d'une chaine de caractère.
     * Si la chaine n'est pas valide, la locale française est utilisée
     * 
     * @param nl le code de la locale (sous la forme [language_area_variant]). NotNull
     */
    public static void setLocale(String nl) {
        Locale locale = parseLocale(nl);
        // An invalid string is logged here and then logged again as unsupported before falling
        // back to French.
        if (locale == null) {
            logger.log(Level.WARNING, nl + " is not a valid locale");
        }
        setLocale(locale);
    }
    /**
     * Permet de transformer une chaine de caractère en locale.
     * Si la chaine n'est pas valide, la méthode retourne <code>null</code>
     * 
     * @param nl la chaine de définition de la locale.
     * @return la représentation de la chaine sous format de locale ou <code>null</code>
     */
    public static Locale parseLocale(String nl) {
        Locale locale = null;
        
        if (nl != null) {
            // Expected format is language[_COUNTRY[_variant]], for example "fr_CA" gives French
            // and CA. Any other number of parts gives null.
            String[] iso = nl.split("_");
            String language = "";
            String country = "";
            String variant = "";
            switch(iso.length) {
            // The cases fall through on purpose, so a three-part string also fills country and
            // language.
            case 3:
                variant = iso[2];
            case 2:
                    
                // Binary search works because the JDK returns these code lists in sorted order;
                // the search is case-sensitive, so "CA" matches but "ca" does not.
                boolean isValidISOCountry = Arrays.binarySearch(
                        Locale.getISOCountries(), iso[1]) >= 0;
                // An unknown country is dropped without error, so "fr_XX" parses as plain French.
                if (isValidISOCountry) {
                    country = iso[1];
                }
            case 1:
                boolean isValidISOLanguage = Arrays.binarySearch(
                        Locale.getISOLanguages(), iso[0]) >= 0;
                if (isValidISOLanguage) {
                    // The result is null unless the language is a known ISO code; "FR" is rejected
                    // because the codes are lower case.
                    language = iso[0];
                    locale = new Locale(language, country, variant);
                }
                break;
            }
        }
        return locale;
    }
    /**
     * Evalue si la locale est supportée.
     * Support signifie qu'une traduction en espagnol, anglais ou français est disponible
     * 
     * @param locale la locale à tester
     * @return <code>true</code> si elle est traduite, <code>false</code> sinon
     */
    public static boolean isSupported(Locale locale) {
        return locale != null && (isFrench(locale) || isEnglish(locale) || isSpanish(locale));
    }
    /**
     * Vérifie si la locale est de langue espagnole
     * @param locale la locale à tester
     * @return <code>true</code> si la locale est espagnole (y compris les variantes propres à chaque pays), 
     *         <code>false</code> autrement
     */
    public static boolean isSpanish(Locale locale) {
        return locale != null && locale.getLanguage().equalsIgnoreCase("es");
    }
    /**
     * Vérifie si la locale est de langue anglaise
     * @param locale la locale à tester
     * @return <code>true</code> si la locale est anglaise (y compris les variantes propres à chaque pays), 
     *         <code>false</code> autrement
     */
    public static boolean isEnglish(Locale locale) {
        return locale != null && locale.getLanguage().equalsIgnoreCase(ENGLISH.getLanguage());
    }
    /**
     * Verifie si la locale est de langue francaise
     * @param locale la locale à tester
     * @return <code>true</code> si la locale est francaise (y compris les variantes propres à chaque pays), 
     *         <code>false</code> autrement
     */
    public static boolean isFrench(Locale locale) {
        return locale != null && locale.getLanguage().equalsIgnoreCase(FRENCH.getLanguage());
    }
    /**
     * Verifie si la locale est la locale anglaise
     * @return <code>true</code> si la locale (<code>getLocale()</code>) est anglaise
     *         <code>false</code> autrement
     */
    public static boolean isEnglish() {
        return isEnglish(getLocale());
    }
    
    /**
     * Verifie si la locale est la locale espagnole
     * @return <code>true</code> si la locale (<code>getLocale()</code>) est espagnole
     *         <code>false</code> autrement
     */
    public static boolean isSpanish() {
        return isSpanish(getLocale());
    }
    
    /**
     * Verifie si la locale est la locale francaise
     * @return <code>true</code> si la locale (<code>getLocale()</code>) est francaise
     *         <code>false</code> autrement
     */
    public static boolean isFrench() {
        return isFrench(getLocale());
    }
    /**
     * Reinitialise la gestion de la locale.
     */
    public static void reset() {
        // With the default strategy this clears only the calling thread's value, which then
        // returns to the default.
        localeSource.reset();
    }
}
