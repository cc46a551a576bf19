/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game only keeps
 * one; none of its members are called.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
