/*
 * Gson-read server payload holding internal link rules and menu entries.
 */
package it.onit.servizisanita.data;

import java.util.ArrayList;

public class AppConfigurationDto {

    public ArrayList<LinkInternoDto> linkInterni;
    public ArrayList<MenuItemDto> menuItems;

}
