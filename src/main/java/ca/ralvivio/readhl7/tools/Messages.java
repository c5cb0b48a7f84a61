package ca.ralvivio.readhl7.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Gestion des préférences de messages (avec les locales).<br/> 
 * La locale courante est fournie par LocaleProvider<br/>
 * @see LocaleProvider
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
     * The locale is read from LocaleProvider, so LocaleProvider.setLocale changes these messages.
     */
    private static ResourceBundle getResourceBundle() {
        if (LocaleProvider.isFrench())
            return FR;
        if (LocaleProvider.isEnglish())
            return EN;
        if (LocaleProvider.isSpanish())
            return ES;
        logger.log(Level.WARNING, "No ressource bundle for locale "
                + LocaleProvider.getLocale() + ". Use default FR");
        // Any unsupported locale gets French text, with one warning logged for each lookup.
        return FR;
    }

}
