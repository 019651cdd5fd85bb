/*
 * Describes one menu entry read from configuration and maps short icon keys to fully qualified
 * drawable resource names. getResourceString looks a key up in a fixed table filled once by the
 * static initializer and returns the home icon name for any key it does not know.
 */
package it.onit.servizisanita.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MenuItemDto {

    /**
     * Constant values for the azione string.
     */
    public static final String AZIONE_LINK = "Link";
    public static final String AZIONE_GESTIONEACCESSO = "GestioneAccesso";

    public int tipo;

    public String testo;
    public String nomeImmagine;
    public boolean disabilitato;

    public String azione;
    public String link;

    /**
     * Fallback for unknown or null names.
     */
    private static final String RESOURCE_NAME_DEFAULT = "it.onit.servizisanita.romanomedica:drawable/ic_home";
    private static final Map<String, String> RESOURCE_NAME_MAPPING;
    /**
     * A null source also gets the default, since HashMap.containsKey accepts null and no null key
     * is stored. For example, "news" yields the ic_notizie_home name, but "News" yields the
     * default because the lookup is case-sensitive.
     */
    public static String getResourceString(String source) {
        if(RESOURCE_NAME_MAPPING.containsKey(source))
            return RESOURCE_NAME_MAPPING.get(source);
        else
            return RESOURCE_NAME_DEFAULT;
    }

    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("home", "it.onit.servizisanita.romanomedica:drawable/ic_home");
        aMap.put("servizi", "it.onit.servizisanita.romanomedica:drawable/ic_servizi_home");
        aMap.put("strutture", "it.onit.servizisanita.romanomedica:drawable/ic_sedi_home");
        aMap.put("ingresso", "it.onit.servizisanita.romanomedica:drawable/ic_accesso_home");
        aMap.put("utente", "it.onit.servizisanita.romanomedica:drawable/ic_utente");
        aMap.put("news", "it.onit.servizisanita.romanomedica:drawable/ic_notizie_home");
        aMap.put("pagamenti", "it.onit.servizisanita.romanomedica:drawable/ic_payments_home");
        aMap.put("cerca", "it.onit.servizisanita.romanomedica:drawable/ic_cerca_home");
        aMap.put("appuntamenti", "it.onit.servizisanita.romanomedica:drawable/ic_appuntamenti_home");
        aMap.put("referti", "it.onit.servizisanita.romanomedica:drawable/ic_referti_home");
        aMap.put("comment", "it.onit.servizisanita.romanomedica:drawable/comment_solid");

        // Made unmodifiable so the shared table cannot change after class initialization.
        RESOURCE_NAME_MAPPING = Collections.unmodifiableMap(aMap);
    }
}
