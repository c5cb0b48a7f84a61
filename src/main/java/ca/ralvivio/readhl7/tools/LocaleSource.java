package ca.ralvivio.readhl7.tools;

import java.util.Locale;

/**
 * Defini une strategie de gestion de locale
 */
public interface LocaleSource {
    /**
     * Permet d'obtenir la locale
     * 
     * @return la locale
     */
    Locale get();
    /**
     * Permet d'assigner la locale
     * 
     * @param locale la locale à assigner
     */
    void set(Locale locale);
    /**
     * Permet de reinitialiser la gestion de la locale
     */
    void reset();
}
