package ca.ralvivio.readhl7.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Gestion des préférences de messages (avec les locales).<br/> 
 * La locale courante est fournie par ca.ralvivio.util1.date.LocaleProvider<br/>
 * @see ca.ralvivio.util1.date.LocaleProvider
 */
public final class Messages {

    private static final Logger logger;

    static {
        logger = Logger.getLogger(Messages.class.getName());
    }

    private static final String BUNDLE_NAME = "ca.ralvivio.readhl7.tools.messages";

    /**
     * All three bundles are loaded when the class initialises, so a missing base bundle fails
     * there with MissingResourceException.
     */
    public static final ResourceBundle EN = ResourceBundle.getBundle(
            BUNDLE_NAME, Locale.ENGLISH);
    public static final ResourceBundle FR = ResourceBundle.getBundle(
            BUNDLE_NAME, Locale.FRENCH);
    public static final ResourceBundle ES = ResourceBundle.getBundle(
            BUNDLE_NAME, new Locale("es"));

    /**
     * Cette classe n'est pas instanciable
     */
    private Messages() {
        throw new UnsupportedOperationException();
    }

    public static String getString(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key never throws; it returns the key between exclamation marks, for
            // example "!title!", so the gap shows up in the output.
            return '!' + key + '!';
        }
    }

    /**
     * Retourne la valeur associée à une clef donnée.
     * 
     * @param key
     *            la clef dont on veut la valeur
     * @return la valeur associée à la clef ou !key! si aucune valeur n'a été
     *         trouvée après consultation du bundle
     */
    public static String getString(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * The locale is read from ca.ralvivio.util1.date.LocaleProvider, not the LocaleProvider in
     * this package, so setting the locale there does not affect these messages.
     */
    private static ResourceBundle getResourceBundle() {
        if (ca.ralvivio.util1.date.LocaleProvider.isFrench())
            return FR;
        if (ca.ralvivio.util1.date.LocaleProvider.isEnglish())
            return EN;
        if (ca.ralvivio.util1.date.LocaleProvider.isSpanish())
            return ES;
        logger.log(Level.WARNING, "No ressource bundle for locale "
                + ca.ralvivio.util1.date.LocaleProvider.getLocale() + ". Use default FR");
        // Any unsupported locale gets French text, with one warning logged for each lookup.
        return FR;
    }

}
