/*
 * Declares an empty, non-extendable class with no members or behavior.
 */
package ru.valvaria.a2fa.data;

public final class AccountsLiveDataBackport {
}
