/*
 * One URL-matching rule used by ConfigurationSingleton.match, with the tipo and stack name
 * returned on a match.
 */
package it.onit.servizisanita.data;

import java.util.ArrayList;

public class LinkInternoDto {

    public final static int TIPO_STACK = 0;
    public final static int TIPO_ESTERNO = 1;

    public int tipo;

    public String nomeStack;

    public ArrayList<String> iniziaPer;
    public ArrayList<String> finiscePer;
    public ArrayList<String> matchEsatti;





}
