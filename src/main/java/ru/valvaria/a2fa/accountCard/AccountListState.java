/*
 * Static state shared across the account list: whether the menu is open or closed, whether it is
 * blocked, and the main account's id.
 */
package ru.valvaria.a2fa.accountCard;

public class AccountListState
{
    public static boolean   menuBlocked = false;
    public static long      mainId = -1;

    public static final int MENU_OPEN   = 0;
    public static final int MENU_CLOSED = 1;

    public static int menuState = MENU_CLOSED;
}
