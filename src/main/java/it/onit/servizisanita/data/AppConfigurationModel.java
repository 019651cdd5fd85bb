/*
 * Cached link rules and menu entries, with the creation date that decides freshness.
 */
package it.onit.servizisanita.data;

import java.util.ArrayList;
import java.util.Date;

public class AppConfigurationModel {

    public Date dataCreazione;
    public ArrayList<LinkInternoDto> linkInterni;
    public ArrayList<MenuItemDto> menuItems;

}
