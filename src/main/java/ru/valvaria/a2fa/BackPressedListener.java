/*
 * Single-method interface for back presses that returns a boolean.
 */
package ru.valvaria.a2fa;

public interface BackPressedListener
{
  boolean onBackPressed();
}
